/*
 * Serializes FlagTable's static fields to a byte array and back, storing it through
 * DataFileStorage. The layout is five little-endian 32-bit ints (offset, index, lastIndex,
 * turnCount, selected) at bytes 0–19, the ready and locked flags at bytes 20 and 21, then
 * slotFlags and unitFlags, each preceded by a 4-byte little-endian length. saveState and loadState
 * must keep this order in step: a null array is written as length 0 and read back as null.
 */
package normal.dk.progressivemedia.rflib.storage;

import normal.dk.progressivemedia.game.FlagTable;

public final class GameStateSaver {

    public static void saveState(){
        // 30 = 20 int bytes + 2 flag bytes + two 4-byte length prefixes. With 5 slot flags and 3
        // unit flags the buffer is 38 bytes: slot data at 26–30, the unit prefix at 31–34 and unit
        // data at 35–37.
        int size = 30;
        if(FlagTable.slotFlags!=null){
            size += FlagTable.slotFlags.length;
        }
        if(FlagTable.unitFlags!=null){
            size += FlagTable.unitFlags.length;
        }
        byte[] b = new byte[size];

        // Lowest byte first: an offset of 0x01020304 is stored as 04 03 02 01.
        b[0] = (byte)(FlagTable.offset&0xff);
        b[1] = (byte)((FlagTable.offset>>8)&0xff);
        b[2] = (byte)((FlagTable.offset>>16)&0xff);
        b[3] = (byte)((FlagTable.offset>>24)&0xff);

        b[4] = (byte)(FlagTable.index&0xff);
        b[5] = (byte)((FlagTable.index>>8)&0xff);
        b[6] = (byte)((FlagTable.index>>16)&0xff);
        b[7] = (byte)((FlagTable.index>>24)&0xff);

        b[8] = (byte)(FlagTable.lastIndex&0xff);
        b[9] = (byte)((FlagTable.lastIndex>>8)&0xff);
        b[10] = (byte)((FlagTable.lastIndex>>16)&0xff);
        b[11] = (byte)((FlagTable.lastIndex>>24)&0xff);

        b[12] = (byte)(FlagTable.turnCount&0xff);
        b[13] = (byte)((FlagTable.turnCount>>8)&0xff);
        b[14] = (byte)((FlagTable.turnCount>>16)&0xff);
        b[15] = (byte)((FlagTable.turnCount>>24)&0xff);

        b[16] = (byte)(FlagTable.selected&0xff);
        b[17] = (byte)((FlagTable.selected>>8)&0xff);
        b[18] = (byte)((FlagTable.selected>>16)&0xff);
        b[19] = (byte)((FlagTable.selected>>24)&0xff);

        b[20] = (byte)(FlagTable.ready?1:0);
        b[21] = (byte)(FlagTable.locked?1:0);

        int c = 22;

        int length = 0;
        if(FlagTable.slotFlags!=null){
            length = FlagTable.slotFlags.length;
        }
        b[c] = (byte)(length&0xff);
        b[c+1] = (byte)((length>>8)&0xff);
        b[c+2] = (byte)((length>>16)&0xff);
        b[c+3] = (byte)((length>>24)&0xff);
        c += 4;
        
        int a;
        
        for(a=0;a<length;a++){
            b[a+c] = FlagTable.slotFlags[a];
        }
        // After the loop a equals length, so c moves just past the slot data.
        c += a;

        length = 0;
        if(FlagTable.unitFlags!=null){
            length = FlagTable.unitFlags.length;
        }
        b[c] = (byte)(length&0xff);
        b[c+1] = (byte)((length>>8)&0xff);
        b[c+2] = (byte)((length>>16)&0xff);
        b[c+3] = (byte)((length>>24)&0xff);
        c += 4;

        for(a=0;a<length;a++){
            b[a+c] = FlagTable.unitFlags[a];
        }

        DataFileStorage.save(b);
    }

    /**
     * Returns false when no file exists or when a short buffer causes an index exception. Fields
     * decoded before such an exception keep their new values.
     */
    public static boolean loadState(){
        byte[] b = DataFileStorage.load();
        if(b==null){
            return false;
        }
        try {
            // Each shifted byte is masked to its own 8 bits and the parts are added, so bytes FF
            // FF FF FF rebuild -1 and negative values round-trip.
            FlagTable.offset = (b[0]&0xff)+((b[1]<<8)&0xFF00)+((b[2]<<16)&0xFF0000)+((b[3]<<24)&0xFF000000);
            FlagTable.index = (b[4]&0xff)+((b[5]<<8)&0xFF00)+((b[6]<<16)&0xFF0000)+((b[7]<<24)&0xFF000000);
            FlagTable.lastIndex = (b[8]&0xff)+((b[9]<<8)&0xFF00)+((b[10]<<16)&0xFF0000)+((b[11]<<24)&0xFF000000);
            FlagTable.turnCount = (b[12]&0xff)+((b[13]<<8)&0xFF00)+((b[14]<<16)&0xFF0000)+((b[15]<<24)&0xFF000000);
            FlagTable.selected = (b[16]&0xff)+((b[17]<<8)&0xFF00)+((b[18]<<16)&0xFF0000)+((b[19]<<24)&0xFF000000);
            int c = 20;
            
            // Only a byte of exactly 1 reads as true.
            FlagTable.ready = (b[20]==1);
            c++;
            FlagTable.locked = (b[21]==1);
            c++;
            
            int length = (b[22]&0xff)+((b[23]<<8)&0xFF00)+((b[24]<<16)&0xFF0000)+((b[25]<<24)&0xFF000000);
            c += 4;
            FlagTable.slotFlags = null;
            if(length>0){
                FlagTable.slotFlags = new byte[length];
                for(int a=0;a<length;a++){
                    // Slot data always starts at fixed byte 26, which c already equals here.
                    FlagTable.slotFlags[a] = b[a+26];
                }
                c += length;
            }

            length = (b[c]&0xff)+((b[c+1]<<8)&0xFF00)+((b[c+2]<<16)&0xFF0000)+((b[c+3]<<24)&0xFF000000);
            c += 4;
            // A zero or negative length leaves the array null, matching a null array at save time.
            FlagTable.unitFlags = null;
            if(length>0){
                FlagTable.unitFlags = new byte[length];
                for(int a=0;a<length;a++){
                    FlagTable.unitFlags[a] = b[a+c];
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
