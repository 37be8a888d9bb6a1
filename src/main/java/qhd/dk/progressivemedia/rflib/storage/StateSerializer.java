/*
 * Stores the game state fields of ObjectFlags in one save file and restores them. save writes five
 * 32-bit ints, two boolean bytes and two arrays, each with a length in front of it, all integers
 * in little-endian order. load reads the same fields back in the same order, so both methods must
 * change together to keep the format in step.
 */
package qhd.dk.progressivemedia.rflib.storage;

import qhd.dk.progressivemedia.game.ObjectFlags;

public final class StateSerializer
{
    public static void save()
    {
        // 30 bytes cover the fixed part: five 4-byte ints, two boolean bytes and two 4-byte array
        // lengths.
        int size = 30;
        if (ObjectFlags.stateBuffer != null) size += ObjectFlags.stateBuffer.length;
        if (ObjectFlags.flags != null) size += ObjectFlags.flags.length;
        
        byte[] data = new byte[size];
        
        int index = 0;
        
        // Least significant byte first, so a slotIndex of 300 is written as 2C 01 00 00.
        data[index++] = (byte)(ObjectFlags.slotIndex & 255);
        data[index++] = (byte)((ObjectFlags.slotIndex >> 8) & 255);
        data[index++] = (byte)((ObjectFlags.slotIndex >> 16) & 255);
        data[index++] = (byte)((ObjectFlags.slotIndex >> 24) & 255);
        
        data[index++] = (byte)(ObjectFlags.count & 255);
        data[index++] = (byte)((ObjectFlags.count >> 8) & 255);
        data[index++] = (byte)((ObjectFlags.count >> 16) & 255);
        data[index++] = (byte)((ObjectFlags.count >> 24) & 255);
        
        data[index++] = (byte)(ObjectFlags.cursor & 255);
        data[index++] = (byte)((ObjectFlags.cursor >> 8) & 255);
        data[index++] = (byte)((ObjectFlags.cursor >> 16) & 255);
        data[index++] = (byte)((ObjectFlags.cursor >> 24) & 255);
        
        data[index++] = (byte)(ObjectFlags.phase & 255);
        data[index++] = (byte)((ObjectFlags.phase >> 8) & 255);
        data[index++] = (byte)((ObjectFlags.phase >> 16) & 255);
        data[index++] = (byte)((ObjectFlags.phase >> 24) & 255);
        
        data[index++] = (byte)(ObjectFlags.selected & 255);
        data[index++] = (byte)((ObjectFlags.selected >> 8) & 255);
        data[index++] = (byte)((ObjectFlags.selected >> 16) & 255);
        data[index++] = (byte)((ObjectFlags.selected >> 24) & 255);
        
        data[index++] = (byte)((ObjectFlags.dirty) ? 1 : 0);
        data[index++] = (byte)((ObjectFlags.paused) ? 1 : 0);
        
        // A null array is written with length 0, so it takes no bytes after its length field.
        int size2 = (ObjectFlags.stateBuffer == null) ? 0 : ObjectFlags.stateBuffer.length;
        
        data[index++] = (byte)(size2 & 255);
        data[index++] = (byte)((size2 >> 8) & 255);
        data[index++] = (byte)((size2 >> 16) & 255);
        data[index++] = (byte)((size2 >> 24) & 255);
        
        for (int i = 0; i < size2; i++)
        {
            data[index++] = ObjectFlags.stateBuffer[i];
        }
        
        size2 = (ObjectFlags.flags == null) ? 0 : ObjectFlags.flags.length;
        
        data[index++] = (byte)(size2 & 255);
        data[index++] = (byte)((size2 >> 8) & 255);
        data[index++] = (byte)((size2 >> 16) & 255);
        data[index++] = (byte)((size2 >> 24) & 255);
        
        for (int i = 0; i < size2; i++)
        {
            data[index++] = ObjectFlags.flags[i];
        }
        
        FileStorage.writeFile(data);
    }
    
    /**
     * Returns false if no save file can be read or its contents run out before all fields are
     * filled.
     */
    public static boolean load()
    {
        byte[] data = FileStorage.readSaved();
        if (data == null) 
        {
            return false;
        }
        
        boolean status = false;
        
        try
        {
            int index = 0;
            
            // The bytes are read left to right, which keeps index++ in order; 2C 01 00 00 gives
            // 0x2C + 0x100 = 300, and masking the top byte keeps its sign bit as bit 31.
            ObjectFlags.slotIndex = ((data[index++] & 255) + ((data[index++] << 8) & 65280) + ((data[index++] << 16) & 16711680) + ((data[index++] << 24) & -16777216));
            ObjectFlags.count = ((data[index++] & 255) + ((data[index++] << 8) & 65280) + ((data[index++] << 16) & 16711680) + ((data[index++] << 24) & -16777216));
            ObjectFlags.cursor = ((data[index++] & 255) + ((data[index++] << 8) & 65280) + ((data[index++] << 16) & 16711680) + ((data[index++] << 24) & -16777216));
            ObjectFlags.phase = ((data[index++] & 255) + ((data[index++] << 8) & 65280) + ((data[index++] << 16) & 16711680) + ((data[index++] << 24) & -16777216));
            ObjectFlags.selected = ((data[index++] & 255) + ((data[index++] << 8) & 65280) + ((data[index++] << 16) & 16711680) + ((data[index++] << 24) & -16777216));
            // Only the exact byte 1 counts as true; any other value reads as false.
            ObjectFlags.dirty = (data[index++] == 1);
            ObjectFlags.paused = (data[index++] == 1);
            
            int size = ((data[index++] & 255) + ((data[index++] << 8) & 65280) + ((data[index++] << 16) & 16711680) + ((data[index++] << 24) & -16777216));
            
            // A stored length of 0 leaves the array null, so an empty array that was saved comes
            // back as null.
            ObjectFlags.stateBuffer = null;
            if (size > 0)
            {
                ObjectFlags.stateBuffer = new byte[size];
                for (int i = 0; i < size; i++)
                {
                    ObjectFlags.stateBuffer[i] = data[index++];
                }
            }

            size = ((data[index++] & 255) + ((data[index++] << 8) & 65280) + ((data[index++] << 16) & 16711680) + ((data[index++] << 24) & -16777216));
            ObjectFlags.flags = null;
            if (size > 0)
            {
                ObjectFlags.flags = new byte[size];
                for (int i = 0; i < size; i++)
                {
                    ObjectFlags.flags[i] = data[index++];
                }
            }
            
            status = true;
        }
        catch (Exception e)
        {
            // Fields assigned before the failure, such as the ints read from a truncated file,
            // keep their new values.
            status = false;
        }
        
        return status;
    }
}
