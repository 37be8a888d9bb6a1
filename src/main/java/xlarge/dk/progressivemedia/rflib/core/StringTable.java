package xlarge.dk.progressivemedia.rflib.core;

import xlarge.dk.progressivemedia.rflib.storage.AssetArchive;

public final class StringTable
{
    private static String[] strings;

    private static short key;
    private static int tableIndex = -1;

    /**
     * The upper 16 bits of index pick the table and the lower 16 bits pick the string, e.g.
     * 0x20005 is string 5 of table 2. The file is read only when the table differs from the cached
     * one.
     */
    public static String getString( int index )
    {
        int table = (index >> 16);
        if( (tableIndex != table)
                && (table != tableIndex) )
        {
            boolean autoClose = AssetArchive.initialized;
            // The previous AssetArchive.initialized value is put back once openFile returns.
            AssetArchive.initialized = false;

            if( !AssetArchive.openFile(key) )
            {
                strings = null;
            }

            AssetArchive.initialized = autoClose;

            // Header layout: a flags byte, a table count byte, then one unsigned short offset per
            // table, counted from the end of that offset list.
            final int flags = AssetArchive.readUnsignedByte();      // Flags
            final int tableCount = AssetArchive.readUnsignedByte(); // Number of string tables

            // If the table number we've been asked for is out of bounds, return
            if( table >= tableCount )
            {
                return strings[ 0xffff & index ];
            }

            // Skip all tables before the requested one
            AssetArchive.skipBytes( table * 2 );

            // For example, with table 1 of 3, 2 bytes are skipped, this offset is read, and then 2
            // + offset bytes are skipped.
            final int tableOffset = AssetArchive.readUnsignedShort();      // Table offset relative to end of tables

            // Skip all tables up to the requested one and the table header
            AssetArchive.skipBytes( (tableCount-table - 1) * 2 + tableOffset );

            // Read number of strings in table
            final int count = AssetArchive.readUnsignedShort();
            final int lengths[] = new int[count];
            strings = new String[count];

            tableIndex = table;

            for( int i = 0; i < count; ++i )
            {
                // Only the lengths are kept; the string data follows the entries in order.
                lengths[i] = AssetArchive.readUnsignedShort();
                final int offset = AssetArchive.readUnsignedShort();
            }

            for( int i = 0; i < count; ++i )
            {
                // Read character array for string
                char[] chars = new char[lengths[i]];

                // With flags 1 each character is one byte; otherwise each character is an unsigned
                // 16-bit value.
                if( flags == 1 )
                {
                    for( int j = 0; j < lengths[i]; ++j )
                    {
                        chars[j] = (char)AssetArchive.readUnsignedByte();
                    }
                }
                else
                {
                    for( int j = 0; j < lengths[i]; ++j )
                    {
                        chars[j] = (char)AssetArchive.readUnsignedShort();
                    }
                }

                String str = String.valueOf( chars );
                strings[i] = str;
            }
        }

        return strings[ 0xffff & index ];
    }

    /**
     * Changing the key drops the cached table, so the next getString reloads it.
     */
    public static void setKey( short key )
    {
        strings = null;
        tableIndex = -1;
        StringTable.key = key;
    }
}
