/*
 * Saves a byte array to a private app file with a fixed name and reads that file back whole.
 * Writing replaces the earlier contents, and reading returns null when the file can't be opened or
 * read.
 */
package qhd.dk.progressivemedia.rflib.storage;

import dk.torlatro.android.PMActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileStorage
{
    private static String fileName = "PMDATA";
    
    public static void writeFile(byte[] data)
    {
        String filename = fileName;
        try
        {
            // MODE_PRIVATE creates the file or replaces its contents, so each write stores exactly
            // the given array.
            FileOutputStream file = PMActivity.instance.openFileOutput(filename, PMActivity.MODE_PRIVATE);
            file.write(data);
            file.close();
        }
        catch (IOException e)
        {
            String error = "PMStorage: could not save file \"" + filename + "\" " + e.getMessage();
        }
    }
    
    public static byte[] readSaved()
    {
        return readFile(fileName);
    }
    
    /**
     * Builds the result in 512-byte chunks until read returns -1, so a file of any length comes
     * back in full.
     */
    private static byte[] readFile(String filename)
    {   
        byte[] data;
        
        try
        {
            FileInputStream file = PMActivity.instance.openFileInput(filename);
            data = new byte[512];
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
            while (true)
            {
                int n = file.read(data);
                
                if (n < 0)
                {
                    break;
                }
                buffer.write(data, 0, n);
            }
            file.close();
            data = buffer.toByteArray();
        }
        catch (IOException e)
        {
            // A missing file ends up here too, because the file-not-found exception is a kind of
            // IOException.
            data = null;
            String error = "PMStorage: could not load saved file \"" + filename + "\" " + e.getMessage();
        }
        
        return data;
    }
}
