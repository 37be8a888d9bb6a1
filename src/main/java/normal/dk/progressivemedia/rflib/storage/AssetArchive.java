/*
 * Reads game assets from numbered bank files, guided by the header asset "head_normal.bfc", which
 * gives each entry an id, a cache flag, a 24-bit byte position, a bank number and a 24-bit size.
 * initialize must run first: it fills the parallel header arrays and the CRC-16 table. openFile
 * finds an entry by id and then either points at an in-memory copy or reopens that entry's bank,
 * skips to its position and, when the cache flag is non-negative, reads the whole entry into
 * memory. The read methods then share one static cursor. With cached set they take big-endian
 * values from cache[currentIndex] at cacheOffset; otherwise they read from the open stream and
 * advance position. Only one entry is open at a time.
 */
package normal.dk.progressivemedia.rflib.storage;

import dk.torlatro.android.PMActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class AssetArchive {

    /**
     * Parallel arrays indexed by header order. Ids are read as unsigned shorts but stored as
     * short, so the comparison with openFile's short argument still matches bit for bit.
     */
    private static short[] ids;
    /**
     * An entry with a non-negative flag is read whole into memory the first time openFile reaches
     * it.
     */
    private static byte[] cacheFlags;
    /**
     * Byte offset of each entry inside its bank file, read as 24 bits, so at most 16,777,215.
     */
    private static int[] positions;
    /**
     * The unsigned bank number names the file to open, e.g. 3 opens "3.bfc".
     */
    private static byte[] bankIds;
    private static int[] sizes;
    /**
     * One buffer per entry, null until cached. Entries with the same bank and position share one
     * array.
     */
    private static byte[][] cache;
    /**
     * Read cursor into cache[currentIndex]; openFile resets it to 0.
     */
    private static int cacheOffset = 0;
    private static int currentIndex = -1;
    private static int currentSize;
    private static boolean cached;
    private static DataInputStream stream = null;
    /**
     * Byte position in the current bank stream, advanced by skip and by the stream-path reads.
     */
    private static int position = -1;
    private static int count;
    /**
     * CRC-16 polynomial, processed most significant bit first.
     */
    private static int crcPolynomial = 0x1021;
    private static int[] crcTable = new int[256];
    public static boolean loaded = false;

    public static void initialize() {
        position = 0;
        int i, j, r;
        // Build the CRC-16 lookup table
        for (int b = 0; b < 256; b++) {
            r = 0;
            i = b << 8;
            for (j = 8; --j >= 0;) {
                if (((r ^ i) & 32768) != 0) {
                    r = (r << 1) ^ crcPolynomial;
                } else {
                    r <<= 1;
                }
                i <<= 1;
                r &= 65535;
            }
            crcTable[b] = r;
        }
        try {
            // Header layout is an unsigned short count, then 10 bytes per entry: id 2, flag 1,
            // position 3, bank 1, size 3.
            stream = new DataInputStream(new BufferedInputStream(PMActivity.instance.openReadAsset("head_normal.bfc"), 8192));
            count = stream.readUnsignedShort();
            ids = new short[count];
            cacheFlags = new byte[count];
            positions = new int[count];
            bankIds = new byte[count];
            sizes = new int[count];

            for (int a = 0; a < count; a++) {
                ids[a] = (short) stream.readUnsignedShort();
                cacheFlags[a] = stream.readByte();
                positions[a] = (stream.readUnsignedByte() << 16) | (stream.readUnsignedByte() << 8) | (stream.readUnsignedByte());
                bankIds[a] = (byte) stream.readUnsignedByte();
                sizes[a] = currentSize = (stream.readUnsignedByte() << 16) | (stream.readUnsignedByte() << 8) | (stream.readUnsignedByte());
            }
        } catch (Exception e) {
            // The error is only turned into a message and is not rethrown, so setup continues with
            // whatever count was read.
            String s = "PMFile.initBFC failed: " + e.getClass().getName() + " " + e;
        }
        // The cache is sized after the header so there is one null slot per entry, which forces
        // each entry's first open to go to its bank.
        cache = new byte[count][];
        cached = false;
    }

    /**
     * In stream mode this loops because InputStream.skip may skip fewer bytes than asked. In
     * cached mode it only moves cacheOffset.
     */
    public static void skip(final int amount) {
        // Seek
        if (!cached) {
            position += amount;
            int a = amount;
            while (a > 0) {
                try {
                    a -= (int) stream.skip(a);
                } catch (Exception e) {
                    String s = "PMFile.skip failed: " + e.getClass().getName() + " " + e.getMessage();
                    break;
                }
            }
        } else {
            cacheOffset += amount;
        }
    }

    /**
     * Returns the open entry's full currentSize bytes through readBytes, so it works in both
     * modes. Returns null if the id is unknown or the open fails.
     */
    public static byte[] readFile(short id) {
        byte[] b = null;
        if (openFile(id)) {
            b = new byte[currentSize];
            readBytes(b, 0, currentSize);
        }
        return b;
    }

    public static byte[] readBytes(final byte[] array, int offset, int length) {
        if (!cached) {
            // Read from the stream :(
            position += length;
            // Read the raw file
            int l = length;
            int ofs = offset;
            while (l > 0) {
                try {
                    // read may return fewer bytes than requested, so the loop advances the offset
                    // until length bytes have arrived.
                    int c = stream.read(array, ofs, l);
                    l -= c;
                    ofs += c;
                } catch (Exception e) {
                    String s = "PMFile.read failed: " + e.getClass().getName() + " " + e.getMessage();
                    return null;
                }
            }
        } else {
            // Read from the cache
            System.arraycopy(cache[currentIndex], cacheOffset, array, offset, length);
            cacheOffset += length;
        }
        return array;
    }

    /**
     * Big-endian and unsigned: bytes 0x12, 0x34 give 4660. The range is 0..65535, so the -1
     * returned on a stream error is distinct from data.
     */
    public static int readUnsignedShort4() {
        if (cached) {
            int ret = (((cache[currentIndex][cacheOffset]) & 255) << 8);
            ret |= (cache[currentIndex][cacheOffset + 1]) & 255;
            cacheOffset += 2;
            return ret;
        } else {
            // Read from the stream :(
            position += 2;
            try {
                return stream.readUnsignedShort();
            } catch (Exception e) {
                String s = "PMFile.readUnsignedShort failed: " + e.getClass().getName() + " " + e.getMessage();
                return -1;
            }
        }
    }

    /**
     * The parameter is used as an index into the header arrays, not as an entry id. openFile calls
     * this after positioning the stream at the entry's start; it then switches to cached mode at
     * offset 0.
     */
    private static void cacheFile(final int id) {
        try {
            currentIndex = id;
            cached = true;
            cacheOffset = 0;
            cache[id] = new byte[currentSize];
            int l = currentSize;
            int offs = 0;
            while (l > 0) {
                int b = stream.read(cache[id], offs, l);
                l -= b;
                offs += b;
            }
            // Make sure all other assets point to the same data if they share the same position
            for (int a = 0; a < count; a++) {
                if ((a != id) && (positions[a] == positions[id]) && (bankIds[a] == bankIds[id])) {
                    cache[a] = cache[id];
                }
            }
            // Moves position past the bytes just consumed, matching the stream's real place.
            position += currentSize;
        } catch (Exception e) {
            String s = "PMFile.cacheFile failed: " + e.getClass().getName() + " " + e + " file id: " + id;
        }
    }

    /**
     * Decodes currentSize/2 big-endian shorts, so an odd trailing byte is ignored: size 7 gives 3
     * shorts.
     */
    public static short[] readShortArray(short id) {
        short[] si = null;
        if (openFile(id)) {
            si = new short[currentSize / 2];
            try {
                if (cached) {
                    // The view covers exactly currentSize bytes starting at cacheOffset.
                    DataInputStream sr = new DataInputStream(new ByteArrayInputStream(cache[currentIndex], cacheOffset, currentSize));
                    for (int c = 0; c < si.length; c++) {
                        si[c] = sr.readShort();
                    }
                    cacheOffset += currentSize;
                    sr.close();
                } else {
                    for (int c = 0; c < si.length; c++) {
                        si[c] = stream.readShort();
                    }
                }
            } catch (Exception e) {
                String s = "PMFile.fileToShortArray failed: " + e.getClass().getName() + " " + e.getMessage();
            }
        }
        return si;
    }

    public static short readShort() {
        if (cached) {
            // The high byte is not masked, so its sign carries into the result: bytes 0xFF, 0xFE
            // give -2.
            short s = (short) (((cache[currentIndex][cacheOffset]) << 8) | (cache[currentIndex][cacheOffset + 1] & 255));
            cacheOffset += 2;
            return s;
        } else {
            // Read from the stream :(
            position += 2;
            try {
                return stream.readShort();
            } catch (Exception e) {
                String s = "PMFile.readShort failed: " + e.getClass().getName() + " " + e.getMessage();
                return -1;
            }
        }
    }

    /**
     * Decodes currentSize/4 big-endian ints, so size 10 gives 2 ints and 2 leftover bytes.
     */
    public static int[] readIntArray(short id) {
        int[] i = null;
        if (openFile(id)) {
            i = new int[currentSize / 4];
            try {
                if (cached) {
                    DataInputStream sr = new DataInputStream(new ByteArrayInputStream(cache[currentIndex], cacheOffset, currentSize));
                    for (int c = 0; c < i.length; c++) {
                        i[c] = sr.readInt();
                    }
                    sr.close();
                    cacheOffset += currentSize;
                } else {
                    for (int c = 0; c < i.length; c++) {
                        i[c] = stream.readInt();
                    }
                }
            } catch (Exception e) {
                String s = "PMFile.fileToIntArray failed: " + e.getClass().getName() + " " + e.getMessage();
            }
        }
        return i;
    }

    /**
     * Returns 0..255, or -1 on a stream error.
     */
    public static int readUnsignedByte() {
        if (cached) {
            int i = ((cache[currentIndex][cacheOffset]) & 255);
            cacheOffset++;
            return i;
        } else {
            // Read from the stream :(
            position++;
            try {
                return stream.readUnsignedByte();
            } catch (Exception e) {
                String s = "PMFile.readUnsignedByte failed: " + e.getClass().getName() + " " + e.getMessage();
                return -1;
            }
        }
    }

    /**
     * Linear search by id; with duplicate ids the first entry wins. cached and cacheOffset are
     * reset before any branch, so an unknown id leaves the stream path selected with currentIndex
     * at -1.
     */
    public static boolean openFile(short id) {
        int index = -1;
        int i = 0;
        while (i < count) {
            if (ids[i] == id) {
                index = i;
                break;
            }
            i++;
        }
        currentIndex = index;

        cacheOffset = 0;
        cached = false;
        // The index check comes first so that -1 never indexes cache.
        if ((index >= 0) && (cache[index] != null)) {
            currentSize = sizes[index];
            cached = true;
            return true;
        }
        if (index != -1) {
            currentSize = sizes[index];
            try {
                if (stream != null) {
                    try {
                        stream.close();
                        // Closing resets currentIndex to -1; cacheFile sets it again for cached
                        // entries, and stream-path reads never use it.
                        currentIndex = -1;
                    } catch (Exception e) {
                        String s = "PMFile.forceClose failed: " + e.getClass().getName() + " " + e.getMessage();
                    }
                    stream = null;
                }
                stream = new DataInputStream(new BufferedInputStream(PMActivity.instance.openReadAsset((bankIds[index] & 0xFF) + ".bfc"), 8192));
                // cached is false here, so skip takes the stream path. Because skip adds to the
                // old position, the next line overwrites position with the absolute offset.
                skip(positions[index]);
                position = positions[index];
                // A negative flag keeps the entry stream-only, so it is re-read from its bank on
                // every open.
                if ((cacheFlags[index] >= 0) && (cache[index] == null)) {
                    cacheFile(index);
                }
                return true;
            } catch (Exception e) {
                String s = "PMFile.openFile failed: " + e.getClass().getName() + " " + e.getMessage();
            }
        }
        return false;
    }

    /**
     * Signed byte; the -1 returned on a stream error is also a valid data value.
     */
    public static byte readByte() {
        if (cached) {
            byte b = cache[currentIndex][cacheOffset];
            cacheOffset++;
            return b;
        } else {
            // Read from the stream :(
            position++;
            try {
                return stream.readByte();
            } catch (Exception e) {
                String s = "PMFile.readByte failed: " + e.getClass().getName() + " " + e.getMessage();
                return -1;
            }
        }
    }

    /**
     * Exchanges the low and high bytes: 0x1234 becomes 0x3412, and (short)0xFF00 becomes 255.
     */
    public static short swapBytes(short v) {
        return (short) (((v & 0x000000FF) << 8)
                + ((v & 0x0000FF00) >>> 8));
    }

    /**
     * Big-endian 32-bit, built from the four cached bytes highest first.
     */
    public static int readInt() {
        if (cached) {
            int i = (((cache[currentIndex][cacheOffset]) & 255) << 24);
            i |= ((cache[currentIndex][cacheOffset + 1]) & 255) << 16;
            i |= ((cache[currentIndex][cacheOffset + 2]) & 255) << 8;
            i |= (cache[currentIndex][cacheOffset + 3]) & 255;
            cacheOffset += 4;
            return i;
        } else {
            // Read from the stream :(
            position += 4;
            try {
                return stream.readInt();
            } catch (Exception e) {
                String s = "PMFile.readInt failed: " + e.getClass().getName() + " " + e.getMessage();
                return -1;
            }
        }
    }
}
