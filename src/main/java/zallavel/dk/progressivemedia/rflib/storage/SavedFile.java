/*
 * Keeps a single byte blob in the app's private storage under a fixed file name. save replaces the
 * file's whole contents, and load reads them back, returning null when the file is missing or
 * cannot be read.
 */
package zallavel.dk.progressivemedia.rflib.storage;

import android.app.Activity;

import dk.torlatro.android.PMActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class SavedFile
{
	private static String fileName = "PMDATA";
		
	public static void save( byte[] data )
	{
		String path = fileName;
		try
		{
			// MODE_PRIVATE without the append flag truncates the file, so each save replaces the
			// previous data.
			FileOutputStream fos = PMActivity.instance.openFileOutput(path , Activity.MODE_PRIVATE);
			fos.write(data);
			fos.close();
		}
		catch (IOException e)
		{
			String text = "PMStorage: could not save file \"" + path + "\" " + e.getMessage();
		}
	}
	
	public static byte[] load()
	{
		byte[] stored = readFile( fileName );
		return stored;
	}
	
	private static byte[] readFile( String file )
	{	
		byte[] stored = null;
		
		try
		{
			FileInputStream fi = PMActivity.instance.openFileInput(file);
			
			byte[] chunk = new byte[512];
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
	        // Reads in 512-byte chunks until read returns a negative count, so a 1300-byte file
	        // arrives as 512, 512 and 276 bytes.
	        while (true) {
	            int length = fi.read(chunk);
	            if (length < 0) 
	            	break;
	            buffer.write(chunk, 0, length);
	        }
	        fi.close(); // remember to close the Stream
	        stored = buffer.toByteArray();
		}
		catch (IOException e)
		{
			String text = "PMStorage: could not load saved file \"" + file + "\" " + e.getMessage();
		}
		
		return stored;
	}
}
