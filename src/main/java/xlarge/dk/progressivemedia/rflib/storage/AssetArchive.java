/*
 * Reads packed game resources by numeric id from numbered bank files, using a directory loaded
 * once from head_xlarge.bfc. initialize fills parallel tables of id, flag, 24-bit offset, bank and
 * 24-bit length. openFile finds an id and then either selects an array already in memory, or
 * reopens the bank stream and skips to the offset, caching the whole file when its flag is
 * non-negative. All read methods share one static cursor: they take bytes from
 * cacheData[currentIndex] at cacheOffset when inCache is set, and from the stream otherwise. So
 * only one file is open at a time, openFile must come before any read, and multi-byte values are
 * big-endian.
 */
package xlarge.dk.progressivemedia.rflib.storage;

import dk.torlatro.android.PMActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class AssetArchive {

    private static short[] fileIds;        // file ids
    private static byte[] fileFlags;        // a non-negative flag means the file is cached into RAM when opened

    private static int[] fileOffsets;    // the offset of the resource in the package
    private static byte[] fileBanks;        // index of the file bank the resource is stored in
    private static int[] fileLengths;    // the size of the resource
    /**
     * Number of directory entries; stays 0 if the header could not be opened, so openFile then
     * finds no id.
     */
    private static int fileCount;
    private static DataInputStream stream = null;    // the stream
    public static boolean initialized = false;

    private static int position = -1;
    /**
     * Directory index of the open file, or -1; cached reads index cacheData with it.
     */
    private static int currentIndex = -1;
    /**
     * Length in bytes of the open file, set by openFile and used as the size by readFile,
     * cacheFile and the array readers.
     */
    private static int currentLength;
    /**
     * Read cursor into the cached array; it is not checked against the array length, so reading
     * past the end throws ArrayIndexOutOfBoundsException.
     */
    private static int cacheOffset = 0;

    private static boolean inCache;        // whether the current file is read from memory

    /**
     * Per-entry cached contents, null until cached; entries with the same bank and offset can
     * point at one shared array.
     */
    private static byte[][] cacheData;

    
    /**
     * Builds the CRC table, then reads the directory: a 2-byte entry count followed by 10-byte
     * records (2 id, 1 flag, 3 offset, 1 bank, 3 length). Exceptions are caught, so a missing or
     * short header leaves the tables as far as they got. The header stream stays in stream until
     * the first openFile closes it.
     */
    public static void initialize() {
    	int crc = 0;
        int c;

        position = 0;

        // Build the CRC-16 lookup table
        for (int i = 0; i < 256; i++) {
            crc = 0;
            c = i << 8;
            for (int j = 0; j < 8; j++) {

                // Bit 15 of crc XOR the input byte, held in bits 8 to 15 of c, decides whether the
                // shifted crc is XORed with CRC_POLYNOMIAL.
                int mask = crc ^ c;
                
                crc = ((mask & 0x8000) != 0) ? (crc << 1) ^ CRC_POLYNOMIAL : crc << 1;

                c <<= 1;
                // Shifting left can carry into bit 16, so each round cuts the value back to 16
                // bits.
                crc &= 0xffff;
            }

            crcTable[i] = crc;
        }


        int i;
        try {

            // Open main file
            stream = new DataInputStream(new BufferedInputStream(
            		PMActivity.instance.openReadAsset("head_xlarge.bfc"), 8192));
            
            // Read header information
            fileCount = stream.readUnsignedShort();

            // Allocate file tables
            fileIds = new short[fileCount];
            fileFlags = new byte[fileCount];
            fileOffsets = new int[fileCount];
            fileBanks = new byte[fileCount];
            fileLengths = new int[fileCount];

            for (i = 0; i < fileCount; i++) {
                // Ids are read unsigned but stored as short, so an id of 40000 is held as -25536;
                // openFile compares shorts, so callers must cast the same way.
                fileIds[i] = (short) stream.readUnsignedShort();
                // Kept signed: openFile caches the file when this is 0..127 and streams it when
                // negative.
                fileFlags[i] = (byte) stream.readByte();

                // Three bytes form a 24-bit big-endian offset, e.g. 0x01 0x02 0x03 gives 0x010203
                // = 66051; the largest is 16777215.
                fileOffsets[i] = (stream.readUnsignedByte() << 16) |
                        (stream.readUnsignedByte() << 8) |
                        stream.readUnsignedByte();

                fileBanks[i] = (byte) stream.readUnsignedByte();
                currentLength = fileLengths[i] = (stream.readUnsignedByte() << 16) |
                        (stream.readUnsignedByte() << 8) |
                        stream.readUnsignedByte();

            }

        } catch (Exception e) {
            String ERROR = "PMFile.initBFC failed: " + e.getClass().getName() + " " + e;
        }

        // Allocated after the try so it exists even when the header fails, with one slot per
        // directory entry read.
        cacheData = new byte[fileCount][];
        inCache = false;

    }

    /**
     * Moves the cursor n bytes forward. On the stream, position grows by n at once and skip is
     * repeated because one call may skip fewer bytes than asked; in memory only cacheOffset moves.
     */
    public static void skipBytes(int n) {
        if (!inCache) {
            position += n;
            while (n > 0) {
                try {
                    n -= stream.skip(n);
                } catch (Exception e) {
                    String ERROR = "PMFile.skip failed: " + e.getClass().getName() + " " + e.getMessage();
                    return;
                }
            }
        } else {
            cacheOffset += n;
        }
    }

    /**
     * Copies all currentLength bytes of the file into a new array; null when the id is unknown or
     * its bank could not be opened.
     */
    public static byte[] readFile(short id) {
        if (!openFile(id)) {
            return null;
        } else {

            byte[] file = new byte[currentLength];
            readBytes(file, 0, currentLength);

            return file;
        }
    }

    /**
     * Fills buffer from offset with n bytes of the open file and returns the same buffer. Stream
     * reads loop because read may return fewer than n bytes; an I/O exception returns null.
     */
    public static byte[] readBytes(byte[] buffer, int offset, int n) {
        if (!inCache) {
            position += n;
            while (n > 0) {
                try {
                    int read = stream.read(buffer, offset, n);
                    offset += read;
                    n -= read;
                } catch (Exception e) {
                    String ERROR = "PMFile.read failed: " + e.getClass().getName() + " " + e.getMessage();
                    return null;
                }
            }
            return buffer;
        } else {
            System.arraycopy(cacheData[currentIndex], cacheOffset, buffer, offset, n);
            cacheOffset += n;
            return buffer;
        }
    }

    private static int CRC_POLYNOMIAL = 0x1021;
    private static int[] crcTable = new int[256];

    /**
     * Reads two bytes big-endian, e.g. 0x12 0x34 gives 0x1234 = 4660; a stream error gives -1,
     * outside the valid 0..65535 range.
     */
    public static int readUnsignedShort() {
        int result = -1;

        if (inCache) {
            result = ((cacheData[currentIndex][cacheOffset] & 0xff) << 8) |
                    (cacheData[currentIndex][cacheOffset + 1] & 0xff);
            cacheOffset += 2;

        } else {
            position += 2;
            try {
                result = stream.readUnsignedShort();
            } catch (Exception e) {
                String ERROR = "PMFile.readUnsignedShort failed: " + e.getClass().getName() + " " + e.getMessage();
                result = -1;
            }

        }

        return result;
    }

    /**
     * Called by openFile with the bank stream already at the file's offset and currentLength set;
     * loads the whole file and switches reads to memory from offset 0.
     */
    private static void cacheFile(int index) {
        try {
            currentIndex = index;
            inCache = true;
            cacheOffset = 0;

            cacheData[index] = new byte[currentLength];
            int total = currentLength;
            int offset = 0;
            // Loops because read may return fewer bytes than asked.
            while (total > 0) {
                int read = stream.read(cacheData[index], offset, total);
                total -= read;
                offset += read;
            }

            // share the cached array with files stored at the same place
            for (int i = 0; i < fileCount; i++) {
                if (i == index) continue;

                if (fileOffsets[i] == fileOffsets[index] && fileBanks[i] == fileBanks[index]) {
                    cacheData[i] = cacheData[index];
                }
            }

            position += currentLength;

        } catch (Exception e) {
            String ERROR = "PMFile.cacheFile failed: " + e.getClass().getName() + " " + e + " file id: " + index;
        }

    }

    /**
     * Decodes the file as big-endian shorts, length/2 of them, so 7 bytes give 3 shorts and the
     * last byte is left. null if open fails; on a read error the partly filled array is still
     * returned.
     */
    public static short[] readShortArray(short id) {
        if (!openFile(id)) {
            return null;
        }

        short[] result = new short[currentLength / 2];
        try {
            if (inCache) {
                // Wraps the cached bytes from cacheOffset so DataInputStream can decode them;
                // cacheOffset then moves past the whole file.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(cacheData[currentIndex], cacheOffset, currentLength));

                for (int i = 0; i < result.length; ++i) {
                    result[i] = in.readShort();
                }

                cacheOffset += currentLength;
                in.close();

            } else {
                for (int i = 0; i < result.length; ++i) {
                    result[i] = stream.readShort();
                }
            }

        } catch (Exception e) {
            String ERROR = "PMFile.fileToShortArray failed: " + e.getClass().getName() + " " + e.getMessage();
        }

        return result;
    }

    /**
     * The high byte is not masked, so its sign carries: 0xFF 0xFE gives -2. The error value -1 is
     * also a valid result here.
     */
    public static short readShort() {
        short result = -1;

        if (inCache) {
            result = (short) ((cacheData[currentIndex][cacheOffset] << 8) | (cacheData[currentIndex][cacheOffset + 1] & 0xff));
            cacheOffset += 2;

        } else {
            position += 2;
            try {
                result = stream.readShort();
            } catch (Exception e) {
                String ERROR = "PMFile.readShort failed: " + e.getClass().getName() + " " + e.getMessage();
                result = -1;
            }
        }

        return result;
    }

    /**
     * Same as readShortArray with 4-byte ints: length/4 values, so 10 bytes give 2.
     */
    public static int[] readIntArray(short id) {
        if (!openFile(id)) {
            return null;
        }

        int[] result = new int[currentLength / 4];
        try {
            if (inCache) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(cacheData[currentIndex], cacheOffset, currentLength));

                for (int i = 0; i < result.length; ++i) {
                    result[i] = in.readInt();
                }

                in.close();
                cacheOffset += currentLength;

            } else {
                for (int i = 0; i < result.length; ++i) {
                    result[i] = stream.readInt();
                }
            }

        } catch (Exception e) {
            String ERROR = "PMFile.fileToIntArray failed: " + e.getClass().getName() + " " + e.getMessage();
        }

        return result;
    }

    public static int readUnsignedByte() {
        int result = -1;

        if (inCache) {
            result = cacheData[currentIndex][cacheOffset++] & 0xff;

        } else {
            position++;
            try {
                result = stream.readUnsignedByte();
            } catch (Exception e) {
                String ERROR = "PMFile.readUnsignedByte failed: " + e.getClass().getName() + " " + e.getMessage();
                result = -1;
            }
        }

        return result;
    }

    /**
     * Linear search takes the first entry with this id, so a duplicate id resolves to the earlier
     * entry. Returns false when the id is unknown or the bank cannot be opened.
     */
    public static boolean openFile(short id) {
        int fileIndex = -1;
        for (int i = 0; i < fileCount; i++) {
            if (fileIds[i] == id) {
                fileIndex = i;
                break;
            }
        }

        // The shared cursor is reset before either branch, so an unknown id leaves currentIndex at
        // -1.
        currentIndex = fileIndex;
        cacheOffset = 0;
        inCache = false;

        if (fileIndex < 0 || cacheData[fileIndex] == null) {
            // Close file
            if (fileIndex != -1) {
                // Set before caching since cacheFile sizes its array from currentLength.
                currentLength = fileLengths[fileIndex];

                try {
                    if (stream != null) {
                        try {
                            // The earlier bank or header stream is closed first, keeping a single
                            // stream open.
                            stream.close();
                            currentIndex = -1;

                        } catch (Exception e) {
                            String ERROR = "PMFile.forceClose failed: " + e.getClass().getName() + " " + e.getMessage();
                        }
                        stream = null;
                    }

                    // Open segment
                    stream = new DataInputStream(new BufferedInputStream(
                    		PMActivity.instance.openReadAsset((0xff & fileBanks[fileIndex]) + ".bfc"), 8192));

                    // Skip to file
                    skipBytes(fileOffsets[fileIndex]);
                    // skipBytes added the offset to the old position, so position is set to the
                    // offset directly.
                    position = fileOffsets[fileIndex];

                    // Files with negative flags stay on the stream, so each later open reopens the
                    // bank and skips again.
                    if (fileFlags[fileIndex] >= 0 && cacheData[fileIndex] == null) {
                        cacheFile(fileIndex);
                    }

                    return true;

                } catch (Exception e) {
                    String ERROR = "PMFile.openFile failed: " + e.getClass().getName() + " " + e.getMessage();
                }
            }
        } else {
            // Only length and inCache change; the stream is left where it was.
            currentLength = fileLengths[fileIndex];
            inCache = true;
            return true;
        }

        return false;
    }

    public static byte readByte() {
        byte b = -1;

        if (inCache) {
            b = cacheData[currentIndex][cacheOffset++];

        } else {
            position++;
            try {
                b = stream.readByte();
            } catch (Exception e) {
                String ERROR = "PMFile.readByte failed: " + e.getClass().getName() + " " + e.getMessage();
                b = -1;
            }
        }

        return b;
    }


    /**
     * Swaps the two bytes, e.g. 0x1234 becomes 0x3412 and 0x00FF becomes (short) 0xFF00 = -256.
     */
    public static short swapShortBytes(short ret) {
        return (short) (((ret & 0xff) << 8) + ((ret & 0xff00) >>> 8));
    }

    /**
     * Reads four bytes big-endian, e.g. 00 00 01 00 gives 256; -1 on a stream error is also a
     * valid value.
     */
    public static int readInt() {
        int result = -1;

        if (inCache) {
            result = ((cacheData[currentIndex][cacheOffset] & 0xff) << 24) |
                    ((cacheData[currentIndex][cacheOffset + 1] & 0xff) << 16) |
                    ((cacheData[currentIndex][cacheOffset + 2] & 0xff) << 8) |
                    (cacheData[currentIndex][cacheOffset + 3] & 0xff);

            cacheOffset += 4;
        } else {
            position += 4;
            try {
                result = stream.readInt();
            } catch (Exception e) {
                String ERROR = "PMFile.readInt failed: " + e.getClass().getName() + " " + e.getMessage();
                result = -1;
            }
        }

        return result;
    }

}
