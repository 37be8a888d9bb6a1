/*
 * Writes a fixed set of static UnitFlags fields and two byte arrays into one little-endian record
 * kept by SaveStorage, and restores them from it. save and load share one layout: five 4-byte ints
 * at offsets 0 to 19, and two boolean bytes at 20 and 21. Next come a 4-byte cellData length at
 * 22, cellData from 26, then a 4-byte flags length and the flags bytes. Instances separately hold
 * an index, its dimensions rounded up to powers of two, and two values derived from them with
 * Label.fixedDivide.
 */
package large.dk.progressivemedia.rflib.storage;

import large.dk.progressivemedia.game.UnitFlags;
import large.dk.progressivemedia.gameui.Label;

public final class SaveState {

	public int index;
	public short widthPow2;
	public short heightPow2;
	public int texWidth;
	public int texHeight;
	public boolean dirty;
	public int counter;

	public SaveState() {

	}

	/**
	 * 100 x 64 becomes 128 x 64; both fixedDivide arguments carry 16 fractional bits, since 65536
	 * is 1 << 16.
	 */
	public SaveState(int index, short width, short height) {
		dirty = false;
		this.index = index;
		widthPow2 = nextPowerOfTwo(width);
		heightPow2 = nextPowerOfTwo(height);
		texWidth = Label.fixedDivide(65536, (widthPow2 << 16));
		texHeight = Label.fixedDivide(65536, (heightPow2 << 16));
	}

	/**
	 * Copies the highest set bit of value - 1 into every lower bit, then adds one. For 100 this
	 * gives 99, then 127, then 128; a power of two stays unchanged, and 0 returns 0.
	 */
	private static short nextPowerOfTwo(short value) {
		--value;
		value |= value >> 1;
		value |= value >> 2;
		value |= value >> 4;
		value |= value >> 8;
		value |= value >> 16;
		return ++value;
	}

	public static void save() {
		// 30 fixed bytes: 20 for the five ints, 2 for the booleans and 4 for each array length.
		int size = 30;
		if (UnitFlags.cellData != null) {
			size += UnitFlags.cellData.length;
		}
		if (UnitFlags.flags != null) {
			size += UnitFlags.flags.length;
		}
		byte[] data = new byte[size];
		// Each int is stored low byte first.
		data[0] = (byte) (UnitFlags.cursor & 0xff);
		data[1] = (byte) ((UnitFlags.cursor >> 8) & 0xff);
		data[2] = (byte) ((UnitFlags.cursor >> 16) & 0xff);
		data[3] = (byte) ((UnitFlags.cursor >> 24) & 0xff);
		data[4] = (byte) (UnitFlags.selectedIndex & 0xff);
		data[5] = (byte) ((UnitFlags.selectedIndex >> 8) & 0xff);
		data[6] = (byte) ((UnitFlags.selectedIndex >> 16) & 0xff);
		data[7] = (byte) ((UnitFlags.selectedIndex >> 24) & 0xff);
		data[8] = (byte) (UnitFlags.pendingCount & 0xff);
		data[9] = (byte) ((UnitFlags.pendingCount >> 8) & 0xff);
		data[10] = (byte) ((UnitFlags.pendingCount >> 16) & 0xff);
		data[11] = (byte) ((UnitFlags.pendingCount >> 24) & 0xff);
		data[12] = (byte) (UnitFlags.counter & 0xff);
		data[13] = (byte) ((UnitFlags.counter >> 8) & 0xff);
		data[14] = (byte) ((UnitFlags.counter >> 16) & 0xff);
		data[15] = (byte) ((UnitFlags.counter >> 24) & 0xff);
		data[16] = (byte) (UnitFlags.currentIndex & 0xff);
		data[17] = (byte) ((UnitFlags.currentIndex >> 8) & 0xff);
		data[18] = (byte) ((UnitFlags.currentIndex >> 16) & 0xff);
		data[19] = (byte) ((UnitFlags.currentIndex >> 24) & 0xff);
		// Written as 1 or 0, and load treats only 1 as true.
		data[20] = (byte) (UnitFlags.skipRender ? 1 : 0);
		data[21] = (byte) (UnitFlags.dirty ? 1 : 0);
		// A null array is stored as length 0, and load turns length 0 into null, so an empty array
		// also comes back as null.
		int cellDataSize = (UnitFlags.cellData == null ? 0 : UnitFlags.cellData.length);
		data[22] = (byte) (cellDataSize & 0xff);
		data[23] = (byte) ((cellDataSize >> 8) & 0xff);
		data[24] = (byte) ((cellDataSize >> 16) & 0xff);
		data[25] = (byte) ((cellDataSize >> 24) & 0xff);
		for (int i = 0; i < cellDataSize; i++) {
			data[i + 26] = UnitFlags.cellData[i];
		}

		int b = 26 + cellDataSize;
		int flagDataSize = (UnitFlags.flags == null ? 0 : UnitFlags.flags.length);
		// b starts right after the cellData bytes, so the flags length follows them directly.
		data[b++] = (byte) (flagDataSize & 0xff);
		data[b++] = (byte) ((flagDataSize >> 8) & 0xff);
		data[b++] = (byte) ((flagDataSize >> 16) & 0xff);
		data[b++] = (byte) ((flagDataSize >> 24) & 0xff);
		for (int i = 0; i < flagDataSize; i++) {
			data[b + i] = UnitFlags.flags[i];
		}
		SaveStorage.saveBytes(data);
	}

	public static boolean load() {

		byte[] data = SaveStorage.loadBytes();
		if (data == null) {
			return false;
		}
		boolean ok;

		try {
			// Masking each shifted byte keeps sign extension out of the higher bits; bytes 0x2C
			// 0x01 0x00 0x00 give 300.
			UnitFlags.cursor = ((data[0] & 0xff) + ((data[1] << 8) & 0xff00) + ((data[2] << 16) & 0xff0000) + ((data[3] << 24) & 0xff000000));
			UnitFlags.selectedIndex = ((data[4] & 0xff) + ((data[5] << 8) & 0xff00) + ((data[6] << 16) & 0xff0000) + ((data[7] << 24) & 0xff000000));
			UnitFlags.pendingCount = ((data[8] & 0xff) + ((data[9] << 8) & 0xff00) + ((data[10] << 16) & 0xff0000) + ((data[11] << 24) & 0xff000000));
			UnitFlags.counter = ((data[12] & 0xff) + ((data[13] << 8) & 0xff00) + ((data[14] << 16) & 0xff0000) + ((data[15] << 24) & 0xff000000));
			UnitFlags.currentIndex = ((data[16] & 0xff) + ((data[17] << 8) & 0xff00) + ((data[18] << 16) & 0xff0000) + ((data[19] << 24) & 0xff000000));
			int b = 0 + 4 + 4 + 4 + 4 + 4;
			UnitFlags.skipRender = (data[b++] == 1);
			UnitFlags.dirty = (data[b++] == 1);
			// The b++ operands are evaluated left to right, consuming bytes 22 to 25 in order.
			int cellDataSize = ((data[b++] & 0xff) + ((data[b++] << 8) & 0xff00) + ((data[b++] << 16) & 0xff0000) + ((data[b++] << 24) & 0xff000000));
			UnitFlags.cellData = null;
			if (cellDataSize > 0) {
				UnitFlags.cellData = new byte[cellDataSize];
				for (int i = 0; i < cellDataSize; i++) {
					UnitFlags.cellData[i] = data[i + 26];
				}
				// With no cellData, b is already 26 after the length bytes, so the flags length is
				// read from the right place either way.
				b = 26 + cellDataSize;
			}
			int flagDataSize = ((data[b++] & 0xff) + ((data[b++] << 8) & 0xff00) + ((data[b++] << 16) & 0xff0000) + ((data[b++] << 24) & 0xff000000));
			UnitFlags.flags = null;
			if (flagDataSize > 0) {
				UnitFlags.flags = new byte[flagDataSize];
				for (int i = 0; i < flagDataSize; i++) {
					UnitFlags.flags[i] = data[b + i];
				}
			}
			ok = true;
		}
		catch (Exception e) {

			// A record too short for its stated lengths throws an index error and ends here, so
			// load returns false.
			ok = false;
		}
		return ok;
	}
}
