/*
 * Reads numbered entries out of packed asset archives. initArchive loads a header of parallel
 * per-entry arrays, and openFile looks up an id and selects where that entry's bytes come from.
 * Entries are served either from an in-memory copy or from a stream opened on the entry's archive
 * asset and skipped to the entry's offset. The read methods then consume the selected entry: the
 * static flag cached routes them to cache[currentIndex] at cursor or to the shared stream. All
 * state is static, so only one entry is open at a time, and initArchive then openFile must precede
 * any read.
 */
package zallavel.dk.progressivemedia.rflib.storage;

import dk.torlatro.android.PMActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class BfcFile
{
	/**
	 * Holds the header stream during initArchive, then the archive stream of the last entry opened
	 * uncached; openFile closes and replaces it.
	 */
	private static DataInputStream stream = null;
	public static boolean initialized = false;	
	/**
	 * Offset in the current archive of the stream's next byte; openFile sets it to the entry
	 * offset and uncached reads advance it.
	 */
	private static int position = -1;
	/**
	 * Index of the open entry in the header arrays, or -1 when the id was not found or the stream
	 * was just closed.
	 */
	private static int currentIndex = -1;
	
	// cached file data
	private static byte[][] cache; 
	/**
	 * True while reads are served from cache[currentIndex] rather than the stream; openFile resets
	 * it on every call.
	 */
	private static boolean cached;
	/**
	 * Read position inside the cached entry's array, restarted at 0 by openFile and cacheFile.
	 */
	private static int cursor = 0;
	
	
	
	/**
	 * Byte length of the open entry; loadFile, readShortArray and readIntArray size their results
	 * from it.
	 */
	private static int size;
	private static int count;
	/**
	 * These arrays are parallel, indexed by an entry's position in the header.
	 */
	private static short[] ids;
	private static byte[] priorities;
	private static int[] offsets;
	private static byte[] archiveIds;
	private static int[] sizes;
	
	public static void initArchive()
	{
		position = 0;

		// CRC16 lookup table
		for (int i = 0; i < crcTable.length; i++) 
		{
	        // Each CRC table entry places i in the high byte and runs eight shift steps, XORing in
	        // the polynomial whenever bit 15 was set. For i = 1, 0x0100 becomes 0x8000 after seven
	        // shifts, and the eighth gives 0x11021, masked to 0x1021.
	        int c = i << 8;
	        for (int j = 0; j < 8; j++) 
	        	c = (c & 0x8000) != 0 ? (c << 1) ^ crcPolynomial : c << 1;
	        crcTable[i] = c & 0xFFFF; 
	    }
		
		try{
			// The header is an unsigned 16-bit entry count followed by 9 bytes per entry: a 2-byte
			// id, a priority byte, a 3-byte big-endian offset, an archive byte and a 3-byte
			// big-endian size.
			stream = new DataInputStream(new BufferedInputStream(PMActivity.instance.openReadAsset("head_zallavel.bfc"),8192));
			count = stream.readUnsignedShort();
			ids = new short[count];
			priorities = new byte[count];
			offsets = new int[count];
			archiveIds = new byte[count];
			sizes = new int[count];
			for (int i=0;i<count;i++){
				ids[i] = (short) stream.readUnsignedShort();
				priorities[i] = stream.readByte();
				// The 24-bit value ranges from 0 to 16777215; bytes 0x01 0x02 0x03 give 65536 +
				// 512 + 3 = 66051.
				offsets[i] = (stream.readUnsignedByte()<<16) + (stream.readUnsignedByte()<<8) + stream.readUnsignedByte();
				archiveIds[i] = (byte) stream.readUnsignedByte();
				sizes[i] = size = (stream.readUnsignedByte()<<16) + (stream.readUnsignedByte()<<8) + stream.readUnsignedByte();
			}
		}
		catch (Exception e)
		{
			String text = "PMFile.initBFC failed: " + e.getClass().getName() + " " + e;
		}
		// Allocates one slot per entry, each null until that entry is cached. If the header fails
		// before the count is read, count stays 0.
		cache = new byte[count][];
		cached = false;
	}
	
	/**
	 * In uncached mode the skip loops, because DataInputStream.skip may skip fewer bytes than
	 * requested. In cached mode only the cursor moves.
	 */
	public static void skip( int skipAmount ) 
	{
		if(!cached){
			position += skipAmount;
			while( skipAmount > 0 )
			{
				try
				{ 
					skipAmount -= stream.skip( skipAmount ); 
				}
				catch (Exception e)
				{ 
					String text = "PMFile.skip failed: " + e.getClass().getName() + " " + e.getMessage();
					return; 
				}
			}
		}else{
			cursor+=skipAmount;
		}
	}
	/*
	 * Load file with given id
	 */
	public static byte[] loadFile( short id ) {
		// Returns the whole entry as a new array, which is empty when the entry's size is 0.
		byte[] data;
		if (openFile(id))
		{
			data = new byte[size];
			read( data, 0,  size );
		}
		else
		{
			data = null;
		}
		return data; // return - null if open failed.
	}

	/**
	 * In stream mode the read loops, since one read call may return fewer bytes than asked. In
	 * cached mode the bytes are copied out of the entry array, and System.arraycopy throws if
	 * cursor + length passes its end.
	 */
	public static byte[] read( byte[] buffer, int offset, int length )
	{
		if(!cached){
			position += length;
			while( length > 0 )
			{
				try
				{
					int read = stream.read(buffer, offset, length);
					length -= read; 
					offset += read;
				}
				catch (Exception e)
				{ 
					String text = "PMFile.read failed: " + e.getClass().getName() + " " + e.getMessage();
					return null; 
				}
			}
			return buffer;
		}else{
			System.arraycopy(cache[currentIndex], cursor, buffer, offset, length);
			cursor+=length;
			return buffer;
		}
	}

	/**
	 * Reads a big-endian unsigned value from 0 to 65535; bytes 0x12 0x34 give 4660. Returns -1
	 * when the stream read fails.
	 */
	public static int readUnsignedShort3()
	{
		int returnValue = -1;
		if(!cached){
			position+=2;
			try
			{ returnValue = stream.readUnsignedShort(); }
			catch (Exception e)
			{ 
				String text = "PMFile.readUnsignedShort failed: " + e.getClass().getName() + " " + e.getMessage();
			}
		}else{
			returnValue = (cache[currentIndex][cursor] & 0xff) << 8  | cache[currentIndex][cursor+1] & 0xff;
			cursor+=2;
		}
		return returnValue;
	}
	/**
	 * Copies size bytes from the stream's current position into a new cache slot and switches to
	 * cached mode at cursor 0. It relies on openFile having just positioned the stream at the
	 * entry's offset.
	 */
	private static void cacheFile(int openFileIndex){
		try{
			currentIndex = openFileIndex;
			cached = true;
			cursor = 0;
			cache[openFileIndex] = new byte[size];
			int readOffset = 0;
			int length = size;
			int read;
			while( length > 0 )
			{
				read = stream.read(cache[openFileIndex], readOffset, length);
				length -= read; 
				readOffset += read;
			}
			// files sharing the same archive and offset share the cached data
			for(int i=0 ; i < count ; i++){
				if (i!=openFileIndex && offsets[i] == offsets[openFileIndex] && archiveIds[i] == archiveIds[openFileIndex] ){
					// The same array object is stored, so a later openFile of that entry finds it
					// cached and does not reopen the archive.
					cache[i] = cache[openFileIndex];
				}
			}
			position += size;
		}catch (Exception e)
		{
			String text = "PMFile.cacheFile failed: " + e.getClass().getName() + " " + e + " file id: " + openFileIndex;
		}
	}
	/**
	 * Reads size/2 big-endian shorts and ignores an odd trailing byte, so a size of 7 gives 3
	 * shorts. The cached path reads a stream over the cache slice, then moves the cursor past the
	 * whole entry.
	 */
	public static short[] readShortArray( short id ) {
		short[] data;
		if (!openFile(id)){
			data = null;
		}else{
			data = new short[size/2];
			try
			{
				if(cached){
					DataInputStream tmpStream = new DataInputStream(new ByteArrayInputStream( cache[currentIndex] , cursor, size));
					for (int i=0; i<data.length; i++)
						data[i] = tmpStream.readShort();
					cursor+=size;
					tmpStream.close();
				}else{
					for (int i=0; i<data.length; i++)
						data[i] = stream.readShort();
				}
			}
			catch( Exception e )
			{
				String text = "PMFile.fileToShortArray failed: " + e.getClass().getName() + " " + e.getMessage();
			}
		}
		return data;
	}
	
	public static short readShort() 
	{
		short returnValue = -1;
		if(cached){
			// The high byte is not masked, so its sign carries into the result: bytes 0xFF 0xFE
			// give -2.
			returnValue = (short) (cache[currentIndex][cursor] << 8  | cache[currentIndex][cursor+1] & 0xff);
			cursor+=2;
		}else{
			position+=2;
			try
			{ returnValue = stream.readShort(); }
			catch (Exception e)
			{ 
				String text = "PMFile.readShort failed: " + e.getClass().getName() + " " + e.getMessage();
			}
		}
		return returnValue;
	}
	
	/**
	 * Reads size/4 big-endian ints; a size of 10 yields 2 ints and drops the last 2 bytes.
	 */
	public static int[] readIntArray( short id )
	{
		int[] data;
		if(!openFile(id)) {
			data = null;
		}else{
			data = new int[size/4];
			try
			{
				if(cached){
					DataInputStream tmpStream = new DataInputStream(new ByteArrayInputStream( cache[currentIndex] , cursor , size));
					for (int i=0; i<data.length; i++)
						data[i] = tmpStream.readInt();
					tmpStream.close();
					cursor+=size;
				}else{
					for (int i=0; i<data.length; i++)
						data[i] = stream.readInt();
				}
			}
			catch( Exception e )
			{
				String text = "PMFile.fileToIntArray failed: " + e.getClass().getName() + " " + e.getMessage();
			}
		}
		return data;
	}
	
	/**
	 * Returns a value from 0 to 255, or -1 when the stream read fails.
	 */
	public static int readUnsignedByte()
	{
		int returnValue = -1;
		if(cached){
			returnValue = (cache[currentIndex][cursor] & 0xff);
			cursor++;
		}else{
			position++;
			try
			{ returnValue = stream.readUnsignedByte(); }
			catch (Exception e)
			{ 
				String text = "PMFile.readUnsignedByte failed: " + e.getClass().getName() + " " + e.getMessage();
			}
		}
		return returnValue;
	}
	
    /**
     * Uses the first header entry whose id matches. It returns false when the id is absent or
     * opening the archive throws, and it leaves cursor at 0 in all cases.
     */
    public static boolean openFile(short id)
    {
        int openFileIndex = -1;
        for(int i=0 ; i<count ; i++){
        	if(ids[i] == id){
        		openFileIndex = i;
        		break;
        	}
        }
        currentIndex = openFileIndex; // currentIndex is used for caching
        cursor = 0;
        cached = false; // reset
        // check if file is cached.
        if(openFileIndex >= 0 && cache[openFileIndex] != null){
        	size = (int) sizes[openFileIndex];
        	cached = true;
        	return true;
        }
        // check assets (bfc file)
        if (openFileIndex != -1)
        {
        	size = (int) sizes[openFileIndex];
            try{
				if(stream != null){
					try
		            { 
						stream.close();
						currentIndex=-1;
		            }
		            catch (Exception e)
		            {
		                String text = "PMFile.forceClose failed: " + e.getClass().getName() + " " + e.getMessage();
		            }
	            	stream = null;
            	}
            	// The archive asset is named by the archive byte read as unsigned decimal, so a
            	// byte of -125 opens "131.bfc".
            	stream = new DataInputStream(new BufferedInputStream(PMActivity.instance.openReadAsset(((int)(archiveIds[openFileIndex] & 0xff)) + ".bfc"),8192)); // byte to int
            	// skip runs in stream mode here because cached was reset above. It adds to the old
            	// position, which is why the position is then set to the offset directly.
            	skip(offsets[openFileIndex]);
            	position=offsets[openFileIndex];
            	if(priorities[openFileIndex]>=0 && cache[openFileIndex] == null){ // files with a non-negative priority are cached
            		cacheFile(openFileIndex);
            	}
            }catch (Exception e)
            { 
            	String text = "PMFile.openFile failed: " + e.getClass().getName() + " " + e.getMessage(); 
            	return false; 
            }
            return true;
        }else{
        	return false;
        }
    }
	/**
	 * Returns a signed value from -128 to 127.
	 */
	public static byte readByte()
	{
		byte returnValue = -1;
		if(cached){
			returnValue = cache[currentIndex][cursor];
			cursor++;
		}else{
			position++;
			try
			{ returnValue = stream.readByte(); }
			catch (Exception e)
			{ 
				String text = "PMFile.readByte failed: " + e.getClass().getName() + " " + e.getMessage();
			}
		}
		return returnValue;
	}
	/**
	 * Exchanges the two bytes of a 16-bit value: 0x1234 becomes 0x3412.
	 */
	public static short swapBytes(short b){ return (short) (((b & 255) << 8) + ((b & 65280) >>> 8)); }
	
	/**
	 * Assembles a big-endian signed 32-bit value; bytes 0x00 0x00 0x01 0x00 give 256.
	 */
	public static int readInt() {
		int returnValue = -1;
		if(cached){
			returnValue = (cache[currentIndex][cursor] & 0xff) << 24 | (cache[currentIndex][cursor+1] & 0xff) << 16 | (cache[currentIndex][cursor+2] & 0xff) << 8 | cache[currentIndex][cursor+3] & 0xff;
			cursor+=4;
		}else{
			position+=4;
			try
			{ returnValue = stream.readInt(); }
			catch (Exception e)
			{ 
				String text = "PMFile.readInt failed: " + e.getClass().getName() + " " + e.getMessage();
			}
		}
		return returnValue;
	}
	
	 		/************************************
	 		 * CRC16
	 		 ***********************************/
	static private int[] crcTable = new int[256];   //lookup table
	/**
	 * The CCITT CRC-16 generator polynomial x^16 + x^12 + x^5 + 1.
	 */
	static private int crcPolynomial = 0x1021;
	}
