/*
 * Gives read access to entries packed inside bank assets, using a header asset that initialize
 * loads once. openFile looks an id up in the header tables, opens the bank named by its bank
 * number and skips to the entry's offset. When the entry's flag byte is non-negative, it also
 * reads the whole entry into a per-entry byte array. Later whole-file and single-value reads come
 * from that array while inCache is set, and from the open stream otherwise. All state is static
 * and shared, so only one entry is open at a time, and initialize must run before any other call.
 */
package large.dk.progressivemedia.rflib.storage;

import dk.torlatro.android.PMActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class BfcFile {

	/**
	 * Stream on the asset being read; openFile closes it and replaces it with the stream of the
	 * next bank.
	 */
	static private DataInputStream stream = null;
	static public boolean initialized = false;
	static private int fileSize;
	/**
	 * Count of bytes consumed on the stream side; openFile sets it to the entry's offset, and
	 * streamed reads and skips add to it.
	 */
	static private int position = -1;

	/**
	 * Header index of the open entry, or -1 when no id matched; cachePos is the read cursor into
	 * that entry's cached array.
	 */
	static private int currentIndex = -1;
	static private int cachePos = 0;
	/**
	 * One slot per header entry, null until that entry is cached.
	 */
	static private byte[][] cache;
	static private boolean inCache;
	static private int crcPoly = 0x1021;
	static private int[] crcTable = new int[256];

	/**
	 * Parallel header tables, one slot per entry, filled in file order by initialize.
	 */
	static private short[] fileIds;
	static private byte[] flags;
	static private int[] offsets;
	static private byte[] bankIds;
	static private int[] sizes;

	static private int fileCount;

	public static void initialize() {
		position = 0;

		// Generate CRC table
		for (int i = 0; i < 256; i++) {
			int crc = 0;
			int c = i << 8;

			for (int j = 0; j < 8; j++) {
				if (((crc ^ c) & 0x8000) != 0) {
					crc = (crc << 1) ^ crcPoly;
				} else {
					crc = crc << 1;
				}

				c = c << 1;
				crc = crc & 0xffff;
			}

			crcTable[i] = crc;
		}

		try {

			// read the BFC header (file ids, flags, offsets, banks and sizes)
			stream = new DataInputStream(new BufferedInputStream(PMActivity.instance.openReadAsset("head_large.bfc"), 8192));

			// Header layout is an unsigned 16-bit entry count, then nine bytes per entry.
			fileCount = stream.readUnsignedShort();

			fileIds = new short[fileCount];
			flags = new byte[fileCount];
			offsets = new int[fileCount];
			bankIds = new byte[fileCount];
			sizes = new int[fileCount];

			for (int i = 0; i < fileCount; i++) {
				fileIds[i] = (short) stream.readUnsignedShort();
				flags[i] = stream.readByte();
				// Offsets and sizes are 24-bit big-endian values; bytes 0x01 0x02 0x03 give 65536
				// + 512 + 3 = 66051, and the largest possible value is 16777215.
				offsets[i] = (stream.readUnsignedByte() << 16) + (stream.readUnsignedByte() << 8) + stream.readUnsignedByte();
				bankIds[i] = (byte) stream.readUnsignedByte();
				sizes[i] = (stream.readUnsignedByte() << 16) + (stream.readUnsignedByte() << 8) + stream.readUnsignedByte();
				fileSize = sizes[i];
			}

		}
		catch (Exception e) {
			String message = "PMFile.initBFC failed: " + e.getClass().getName() + " " + e;
		}

		// Allocated outside the try, so the cache table exists even when the header read fails.
		cache = new byte[fileCount][];
		inCache = false;
	}

	public static void skip(int size) {
		if (!inCache) {
			position += size;
			// InputStream.skip may skip fewer bytes than asked, so it repeats until the whole
			// count is consumed.
			while (size > 0) {
				try {
					size -= stream.skip(size);
				}
				catch (Exception e) {
					String message = "PMFile.skip failed: " + e.getClass().getName() + " " + e.getMessage();
					return;
				}
			}
		}
		else {
			cachePos += size;
		}
	}

	// returns data as an array of signed bytes
	public static byte[] readFile(short fileId) {
		byte[] data = null;
		if (openFile(fileId)) {
			data = new byte[fileSize];
			readBytes(data, 0, fileSize);
		}
		return data;

	}

	/**
	 * Fills data from offset to offset + length from the cache or the stream, and returns data, or
	 * null if a stream read throws.
	 */
	public static byte[] readBytes(byte[] data, int offset, int length) {
		if (!inCache) {
			position += length;
			int i = offset;
			// read can return fewer bytes than requested, so the loop repeats until length reaches
			// 0.
			while (length > 0) {
				try {
					int read = stream.read(data, i, length);
					length -= read;
					i += read;
				}
				catch (Exception e) {
					String message = "PMFile.read failed: " + e.getClass().getName() + " " + e.getMessage();
					return null;
				}
			}
		}
		else {
			System.arraycopy(cache[currentIndex], cachePos, data, offset, length);
			cachePos += length;

		}
		return data;
	}

	/**
	 * Called by openFile once the stream sits at the entry's offset; reads fileSize bytes into a
	 * fresh array and switches to cache mode with the cursor at 0.
	 */
	private static void cacheFile(int index) {
		try {
			int size = fileSize;
			int pos = 0;
			currentIndex = index;
			inCache = true;
			cachePos = 0;

			cache[index] = new byte[size];

			while (size > 0) {

				int read = stream.read(cache[index], pos, size);
				size -= read;
				pos += read;
			}

			// Another entry with the same offset and bank describes the same bytes, so it shares
			// this array and its next openFile is served from memory.
			for (int i = 0; i < fileCount; i++) {
				if (i != index && offsets[i] == offsets[index] && bankIds[i] == bankIds[index]) {
					cache[i] = cache[index];
				}
			}

			position += fileSize;
		}
		catch (Exception ex) {
			String message = "PMFile.cacheFile failed: " + ex.getClass().getName() + " " + ex + " file id: " + index;
		}

	}

	/**
	 * Returns fileSize / 2 big-endian shorts, so an odd trailing byte is not read; returns null
	 * for an unknown id.
	 */
	public static short[] readShortArray(short fileId) {
		short[] shorts = null;
		if (openFile(fileId)) {

			shorts = new short[fileSize / 2];

			try {
				if (inCache) {
					// A DataInputStream over the cached slice decodes big-endian exactly like the
					// streamed branch.
					DataInputStream ms = new DataInputStream(new ByteArrayInputStream(cache[currentIndex], cachePos, fileSize));

					for (int i = 0; i < shorts.length; i++) {
						shorts[i] = ms.readShort();
					}
					cachePos += fileSize;
					ms.close();
				}
				else {
					for (int i = 0; i < shorts.length; i++) {
						shorts[i] = stream.readShort();
					}

				}
			}
			catch (Exception e) {
				String message = "PMFile.fileToShortArray failed: " + e.getClass().getName() + " " + e.getMessage();
			}
		}
		return shorts;

	}

	/**
	 * Reads one big-endian signed 16-bit value; in cache mode bytes 0xFF 0x10 give 0xFF10 = -240.
	 * Returns -1 if the stream read fails.
	 */
	public static short readShort() {
		short s = -1;
		if (!inCache) {
			position += 2;
			try {
				s = stream.readShort();
			}
			catch (Exception e) {
				String message = "PMFile.readShort failed: " + e.getClass().getName() + " " + e.getMessage();
			}
		}
		else {
			// big-endian, keeping the sign of the high byte
			s = (short) ((cache[currentIndex][cachePos] << 8) | ((cache[currentIndex][cachePos + 1]) & 0xFF));
			cachePos += 2;

		}

		return s;

	}

	/**
	 * Unsigned counterpart of readShort, giving 0 to 65535; bytes 0xFF 0x10 give 65296, and -1
	 * signals a failed stream read.
	 */
	public static int readUnsignedShort2() {
		int s = -1;
		if (!inCache) {
			position += 2;
			try {
				s = stream.readUnsignedShort();
			}
			catch (Exception e) {
				String message = "PMFile.readUnsignedShort failed: " + e.getClass().getName() + " " + e.getMessage();
			}
		}
		else {
			// big-endian, both bytes unsigned
			s = (((cache[currentIndex][cachePos] & 0xFF) << 8) | (cache[currentIndex][cachePos + 1] & 0xFF));
			cachePos += 2;

		}

		return s;

	}

	public static int[] readIntArray(short fileId) {
		int[] ints = null;
		if (openFile(fileId)) {
			ints = new int[fileSize / 4];

			try {
				if (inCache) {
					DataInputStream ms = new DataInputStream(new ByteArrayInputStream(cache[currentIndex], cachePos, fileSize));
					for (int i = 0; i < ints.length; i++) {
						ints[i] = ms.readInt();
					}
					ms.close();
					cachePos += fileSize;
				}
				else {
					for (int i = 0; i < ints.length; i++) {
						ints[i] = stream.readInt();
					}

				}
			}
			catch (Exception e) {
				String message = "PMFile.fileToIntArray failed: " + e.getClass().getName() + " " + e.getMessage();
			}
		}
		return ints;
	}

	public static int readInt() {
		int i = -1;
		if (!inCache) {
			position += 4;
			try {
				i = stream.readInt();
			}
			catch (Exception e) {
				String message = "PMFile.readInt failed: " + e.getClass().getName() + " " + e.getMessage();
			}
		}
		else {
			// Each byte is masked before shifting, so its sign does not spread into the higher
			// bits; 0x00 0x00 0x01 0x00 gives 256, the same as DataInputStream.readInt.
			i = ((cache[currentIndex][cachePos] & 0xFF) << 24) | ((cache[currentIndex][cachePos + 1] & 0xFF) << 16)
					| ((cache[currentIndex][cachePos + 2] & 0xFF) << 8) | (cache[currentIndex][cachePos + 3] & 0xFF);
			cachePos += 4;

		}
		return i;
	}

	public static byte readByte() {
		byte b = -1;
		if (!inCache) {
			position++;
			try {
				b = stream.readByte();
			}
			catch (Exception e) {
				String message = "PMFile.readByte failed: " + e.getClass().getName() + " " + e.getMessage();
			}
		}
		else {

			b = cache[currentIndex][cachePos];
			cachePos++;

		}

		return b;

	}

	public static int readUnsignedByte() {
		int b = -1;
		if (!inCache) {
			position++;
			try {
				b = stream.readUnsignedByte();
			}
			catch (Exception e) {
				String message = "PMFile.readUnsignedByte failed: " + e.getClass().getName() + " " + e.getMessage();
			}
		}
		else {
			b = (cache[currentIndex][cachePos] & 0xff);
			cachePos++;

		}
		return b;

	}

	/**
	 * 0x1234 becomes 0x3412; the masks and >>> on the promoted int keep the sign out of the
	 * result.
	 */
	public static short swapBytes(short v) {
		return (short) (((v & 0xFF) << 8) + ((v & 0xFF00) >>> 8));
	}

	public static boolean openFile(short fileId) {
		boolean opened = false;
		int index = -1;

		// Linear search, where the first entry with a matching id wins.
		for (int i = 0; i < fileCount; i++) {
			if (fileIds[i] == fileId) {
				index = i;
				break;
			}
		}

		// Reset before branching, so for an unknown id no entry is selected and reads go to the
		// stream side.
		currentIndex = index;
		cachePos = 0;
		inCache = false;

		// there is no cached copy of this file
		if (index < 0 || cache[index] == null) {
			if (index != -1) {
				fileSize = sizes[index];
				try {
					if (stream != null) {
						try {
							// Only one bank stream is kept open, and the previous one is always
							// closed before the next is opened.
							stream.close();
							currentIndex = -1;
						}
						catch (Exception e) {
							String message = "PMFile.forceClose failed: " + e.getClass().getName() + " " + e.getMessage();
						}
						stream = null;
					}
					// open our BFC bank
					stream = new DataInputStream(new BufferedInputStream(
							PMActivity.instance.openReadAsset((bankIds[index] & 0xff) + ".bfc"), 8192));
					// inCache was cleared above, so skip moves the new stream forward; position is
					// then set absolutely because skip added to the count left from the previous
					// bank.
					skip(offsets[index]);
					position = offsets[index];
					opened = true;
					int flag = flags[index];
					// A non-negative flag byte (high bit clear) has the entry cached; a negative
					// one is read from the stream each time it is opened.
					if (flag >= 0) {
						if (cache[index] == null) {
							// cache this file
							cacheFile(index);
						}
					}

				}
				catch (Exception ex) {
					String message = "PMFile.openFile failed: " + ex.getClass().getName() + " " + ex.getMessage();
				}

			}

		}
		else if (cache[index] != null) {
			fileSize = sizes[index];
			inCache = true;
			opened = true;
		}
		return opened;

	}

}
