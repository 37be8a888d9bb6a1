/*
 * Reads named data entries out of bundle asset files, using an index loaded from a header asset.
 * init reads the index into parallel arrays, then openFile finds an entry by id, opens its bundle
 * at the entry's byte offset and either streams from it or copies the whole entry into memory. All
 * later reads go to whichever of the two is set up for the open entry, using shared static state
 * that openFile resets each time. Only one entry can be open at a time, and openFile must succeed
 * before any read or load call.
 */
package qhd.dk.progressivemedia.rflib.storage;

import dk.torlatro.android.PMActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class BundleFile
{
    /**
     * Byte size of the open entry, set by openFile and used by the load and caching methods to
     * size their buffers.
     */
    private static int length;
    /**
     * Picks the source for each read: true reads from cache[current] at offset, false reads from
     * stream.
     */
    private static boolean cached;
    /**
     * One buffer slot per index entry, null until that entry has been read into memory.
     */
    private static byte[][] cache;
    
    /**
     * Parallel arrays indexed by entry number, so ids[i], flags[i], offsets[i], bundleIds[i] and
     * sizes[i] all describe entry i.
     */
    private static short[] ids;
    private static byte[] flags;
    private static int[] offsets;
    private static byte[] bundleIds;
    private static int[] sizes;
    
    private static int count;
    
    private static DataInputStream stream = null;
    
    public static boolean enabled = false; 
    
    /**
     * Absolute byte position in the open stream, advanced by each uncached read or skip.
     */
    private static int position = -1;
    /**
     * Index of the open entry, or -1 when no entry was found or the stream was just closed.
     */
    private static int current = -1;
    private static int offset = 0;
    
    private static int crcPoly = 0x1021;
    /**
     * Lookup table with one 16-bit value per byte value, built by init from crcPoly.
     */
    private static int[] crcTable = new int[256];
    
    /**
     * Must run before any other call, since it allocates the index arrays and the cache that
     * openFile uses.
     */
    public static void init()
    {
        position = 0;
        
        // create crc table
        for (int i = 0; i < 256; i++)
        {
            // Shifts the byte value into the high 8 bits and feeds it through 8 polynomial steps;
            // masking to 16 bits after each shift keeps the value within 0..0xFFFF.
            int b = i << 8, crc = 0;
            for (int j = 0; j < 8; j++) {
                if (((crc ^ b) & 0x8000) != 0) {
                    crc = (crc << 1) ^ crcPoly;
                } else {
                    crc = (crc << 1);
                }
                crc &= 0xFFFF;
                b <<= 1;
            }
            crcTable[i] = crc;
        }
        
        try
        {
            // The header asset holds a 2-byte entry count followed by 11 bytes per entry: id,
            // flag, 3-byte offset, bundle id and 3-byte size.
            stream = new DataInputStream(new BufferedInputStream(PMActivity.instance.openReadAsset("head_qhd.bfc"), 8192));

            count = stream.readUnsignedShort();
            ids = new short[count];
            flags = new byte[count];
            offsets = new int[count];
            bundleIds = new byte[count];
            sizes = new int[count];

            for (int i = 0; i < count; i++)
            {
                ids[i] = (short)stream.readUnsignedShort();
                flags[i] = stream.readByte();
                // Three big-endian bytes form a 24-bit value, so 01 00 00 gives 65536, which
                // limits offsets and sizes to 0..16777215.
                offsets[i] = stream.readUnsignedByte() << 16 | 
                             stream.readUnsignedByte() << 8 | 
                             stream.readUnsignedByte();
                bundleIds[i] = (byte)stream.readUnsignedByte();
                sizes[i] = length = stream.readUnsignedByte() << 16 | 
                                    stream.readUnsignedByte() << 8 | 
                                    stream.readUnsignedByte();
            }
        }
        catch (Exception e)
        {
            String error = "PMFile.initBFC failed: " + e.getClass().getName() + " " + e;
        }
        
        // Allocated after the try block, so if reading the header fails partway the cache still
        // has one slot per declared entry.
        cache = new byte[count][];
        cached = false;
    }
    
    /**
     * Moves forward without returning data: uncached it drops bytes from the stream, cached it
     * only advances offset.
     */
    public static void skip(int num)
    {
        if (!cached)
        {
            position += num;
            try
            {
                // The stream's skip may skip fewer bytes than asked, so it is called again until
                // the full count is used up.
                while (num > 0)
                {
                    num -= (int)stream.skip(num);
                }
            }
            catch (Exception e)
            {
                String error = "PMFile.skip failed: " + e.getClass().getName() + " " + e.getMessage();
            }
        }
        else
        {
            offset += num;
        }
    }
    
    /**
     * Returns the whole open entry as a new array of length bytes, or null when the id is not in
     * the index.
     */
    public static byte[] loadFile(short id)
    {
        byte[] data;
        if (!openFile(id))
        {
            data = null;
        }
        else
        {
            data = new byte[length];
            read(data, 0, length);
        }
        return data;
    }
    
    /**
     * Fills data from index onward with count bytes and returns the same array, or null if the
     * stream read fails.
     */
    public static byte[] read(byte[] data, int index, int count)
    {
        if (!cached)
        {
            position += count;
            try
            {
                while (count > 0)
                {
                    int num = stream.read(data, index, count);
                    count -= num;
                    index += num;
                }
            }
            catch (Exception e)
            {
                String error = "PMFile.read failed: " + e.getClass().getName() + " " + e.getMessage();
                return null;
            }
            return data;
        }
        
        // The cached path copies straight from the entry buffer and moves offset past the copied
        // bytes.
        System.arraycopy(cache[current], offset, data, index, count);
        offset += count;
        return data;
    }
    
    public static int readUnsignedShort()
    {
        int num;
        
        if (!cached)
        {
            position += 2;
            try
            {
                num = stream.readUnsignedShort();
            }
            catch (Exception e)
            {
                String error = "PMFile.readUnsignedShort failed: " + e.getClass().getName() + " " + e.getMessage();
                num = -1;
            }
        }
        else
        {
            // Big-endian and masked, so bytes FF 80 give 65408.
            num = (cache[current][offset] & 255) << 8 | cache[current][offset + 1] & 255;
            offset += 2;
        }
        return num;
    }
    
    /**
     * Reads the next length bytes of the stream into a new buffer and switches reads to it from
     * offset 0.
     */
    private static void cacheFile(int fileId)
    {
        try
        {
            current = fileId;
            cached = true;
            offset = 0;
            cache[fileId] = new byte[length];
            int size = length;
            int index = 0;
            
            // One read call may return fewer bytes than asked, so it repeats until the whole entry
            // is in memory.
            while (size > 0)
            {
                int num = stream.read(cache[fileId], index, size);
                size -= num;
                index += num;
            }
            
            // entries pointing at the same data share one cached buffer
            for (int i = 0; i < count; i++)
            {
                if (i != fileId)
                {
                    if (offsets[i] == offsets[fileId] &&
                        bundleIds[i] == bundleIds[fileId])
                    {
                        cache[i] = cache[fileId];
                    }
                }
            }
            
            // Keeps position matching the stream after it was consumed by the caching loop.
            position += length;
        }
        catch (Exception e)
        {
            String error = "PMFile.cacheFile failed: " + e.getClass().getName() + " " + e + " file id: " + fileId;
        }
    }
    
    /**
     * Reads the open entry as big-endian 16-bit values; an odd final byte is left unread because
     * length is divided by 2.
     */
    public static short[] loadShortArray(short id)
    {
        short[] data;
        if (!openFile(id))
        {
            data = null;
        }
        else
        {
            data = new short[length / 2];
            try
            {
                if (!cached)
                {
                    for (int i = 0; i < data.length; i++)
                    {
                        data[i] = stream.readShort();
                    }
                }
                else
                {
                    // Wraps the cached bytes so DataInputStream can decode them the same way as
                    // the uncached branch.
                    DataInputStream s = new DataInputStream(new ByteArrayInputStream(cache[current], offset, length));
                    for (int i = 0; i < data.length; i++)
                    {
                        data[i] = s.readShort();
                    }
                    offset += length;
                    s.close();
                }
            }
            catch (Exception e)
            {
                String error = "PMFile.fileToShortArray failed: " + e.getClass().getName() + " " + e.getMessage();
            }
        }
        return data;
    }
    
    public static short readShort()
    {
        short num;
        
        if (!cached)
        {
            position += 2;
            try
            {
                num = stream.readShort();
            }
            catch (Exception e)
            {
                String error = "PMFile.readShort failed: " + e.getClass().getName() + " " + e.getMessage();
                num = -1;
            }
        }
        else
        {
            // The high byte is not masked, so its sign carries into the result: bytes FF 80 give
            // -128.
            num = (short)(cache[current][offset] << 8 | cache[current][offset + 1] & 0xFF);
            offset += 2;
        }
        return num;
    }
    
    public static int[] loadIntArray(short id)
    {   
        int[] data;
        if (!openFile(id))
        {
            data = null;
        }
        else
        {
            // Holds length / 4 big-endian 32-bit values; up to 3 trailing bytes are left unread.
            data = new int[length / 4];
            try
            {
                if (!cached)
                {
                    for (int i = 0; i < data.length; i++)
                    {
                        data[i] = stream.readInt();
                    }
                }
                else
                {
                    DataInputStream s = new DataInputStream(new ByteArrayInputStream(cache[current], offset, length));
                    for (int i = 0; i < data.length; i++)
                    {
                        data[i] = s.readInt();
                    }
                    s.close();
                    offset += length;
                }
            }
            catch (Exception e)
            {
                String error = "PMFile.fileToIntArray failed: " + e.getClass().getName() + " " + e.getMessage();
            }
        }
        return data;
    }
    
    public static int readUnsignedByte()
    {
        int num;
        
        if (!cached)
        {
            position++;
            try
            {
                num = stream.readUnsignedByte();
            }
            catch (Exception e)
            {
                String error = "PMFile.readUnsignedByte failed: " + e.getClass().getName() + " " + e.getMessage();
                num = -1;
            }
        }
        else
        {
            // Masked to 0..255, unlike readByte, which returns the same byte as signed.
            num = cache[current][offset];
            num &= 0xFF;
            offset++;
        }
        return num;
    }
    
    /**
     * Finds the first index entry whose id matches by linear search, then prepares reads from it;
     * returns false when the id is missing or the bundle can't be opened.
     */
    public static boolean openFile(short id)
    {
        int fileIndex;
        
        for (fileIndex = 0; fileIndex < count; fileIndex++)
        {
            if (ids[fileIndex] == id) break;
        }
        
        // A finished loop with no match leaves fileIndex equal to count, which is turned into -1
        // for "not found".
        if (fileIndex == count) fileIndex = -1;
        
        current = fileIndex;
        offset = 0;
        cached = false;
        
        // Entries already in memory skip reopening; everything else reopens a bundle stream from
        // the start.
        if (fileIndex < 0 || cache[fileIndex] == null)
        {
            if (fileIndex != -1)
            {
                length = sizes[fileIndex];
                try
                {
                    if (stream != null)
                    {
                        try
                        {
                            stream.close();
                            current = -1;
                        }
                        catch (Exception e)
                        {
                            String error = "PMFile.forceClose failed: " + e.getClass().getName() + " " + e.getMessage();
                        }
                        stream = null;
                    }
                    
                    // The bundle asset name is the unsigned bundle id followed by ".bfc", so
                    // bundle id 3 opens "3.bfc".
                    stream = new DataInputStream(new BufferedInputStream(PMActivity.instance.openReadAsset((bundleIds[fileIndex] & 255) + ".bfc"), 8192));
                    skip(offsets[fileIndex]);
                    // Set directly after skip because skip adds to whatever position held before,
                    // which came from the previously open stream.
                    position = offsets[fileIndex];
                    
                    // Entries whose flag byte has its high bit clear are read fully into memory;
                    // the rest stay streamed, and current remains -1 for them.
                    if (flags[fileIndex] >= 0 && cache[fileIndex] == null) cacheFile(fileIndex);
                    
                    return true;
                }
                catch (Exception e)
                {
                    String error = "PMFile.openFile failed: " + e.getClass().getName() + " " + e.getMessage();
                }
            }
            return false;
        }
        // An entry already in memory needs no stream, so reads start at offset 0 of its stored
        // buffer.
        length = sizes[fileIndex];
        cached = true;
        return true;
    }
    
    public static byte readByte()
    {
        byte num;
        
        if (!cached)
        {
            position++;
            try
            {
                num = stream.readByte();
            }
            catch (Exception e)
            {
                String error = "PMFile.readByte failed: " + e.getClass().getName() + " " + e.getMessage();
                num = -1;
            }
        }
        else
        {
            num = cache[current][offset];
            offset++;
        }
        
        return num;
    }
    
    /**
     * Exchanges the two bytes of a 16-bit value, so 0x1234 becomes 0x3412.
     */
    public static short swapBytes(short n)
    {
        return (short)(((n & 255) << 8) + ((n & 65280) >>> 8));
    }
    
    public static int readInt()
    {
        int num;
        
        if (!cached)
        {
            position += 4;
            try
            {
                num = stream.readInt();
            }
            catch (Exception e)
            {
                String error = "PMFile.readInt failed: " + e.getClass().getName() + " " + e.getMessage();
                num = -1;
            }
        }
        else
        {
            // Four bytes combined most significant first, so 00 00 01 02 gives 258.
            num = (cache[current][offset] & 0xFF) << 24 | 
                  (cache[current][offset + 1] & 0xFF) << 16 | 
                  (cache[current][offset + 2] & 0xFF) << 8 | 
                  cache[current][offset + 3] & 0xFF;
            offset += 4;
        }
        return num;
    }
}
