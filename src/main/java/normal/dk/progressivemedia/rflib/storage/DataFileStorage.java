/*
 * Saves and loads a single private app file named "PMDATA" through the activity's file API. save
 * replaces the file's contents with the given bytes, and load reads the whole file back, giving
 * null when the read fails.
 */
package normal.dk.progressivemedia.rflib.storage;

import android.content.Context;

import dk.torlatro.android.PMActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DataFileStorage {

    private static String fileName = "PMDATA";

    public static void save(final byte[] data){
        String file = fileName;
        try {
            // MODE_PRIVATE truncates any existing file, so each save replaces the previous data
            // entirely.
            FileOutputStream os = PMActivity.instance.openFileOutput(file, Context.MODE_PRIVATE);
            os.write(data);
            os.close();
        } catch (IOException e) {
            String s = "PMStorage: could not save file \""+file+"\" "+e.getMessage();
        }
    }

    public static byte[] load(){
        return readFile(fileName);
    }

    /**
     * Copies the file in 512-byte chunks until read returns -1. An empty file yields an empty
     * array, while a missing file raises an IOException and yields null.
     */
    private static byte[] readFile(final String file){
        try {
            FileInputStream is = PMActivity.instance.openFileInput(file);
            byte[] temp = new byte[512];
            int bytes;
            ByteArrayOutputStream os = new ByteArrayOutputStream(512);
            while ((bytes = is.read(temp)) >= 0) {
                os.write(temp, 0, bytes);
            }
            is.close();
            return os.toByteArray();
        } catch (IOException e) {
            String s = "PMStorage: could not load saved file \""+file+"\" "+e.getMessage();
            return null;
        }
    }
}
