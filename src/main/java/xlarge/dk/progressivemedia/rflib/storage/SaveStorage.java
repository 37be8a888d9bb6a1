/*
 * Keeps one save blob in a file named PMDATA, opened through PMActivity.instance: write hands the
 * bytes to openFileOutput, and read returns the whole file or null.
 */
package xlarge.dk.progressivemedia.rflib.storage;

import dk.torlatro.android.PMActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Handles saving and loading data
 * to the devices persistent store
 *
 */
public final class SaveStorage {
    private static String fileName = "PMDATA";

    /**
     * IOException is caught and dropped, so a failed save is not reported.
     */
    public static void write(byte[] data) {
        String name = fileName;

        try {
            FileOutputStream fos = PMActivity.instance.openFileOutput(name, 0);
            fos.write(data);
            fos.close();
        } catch (IOException e) {
            String ERROR = "PMStorage: could not save file \"" + name + "\" " + e.getMessage();
        }
    }

    public static byte[] read() {
        return readFile(fileName);
    }

    /**
     * Copies the file into memory in chunks of up to 512 bytes until read returns -1, so any size
     * works; a missing file or read error returns null.
     */
    private static byte[] readFile(String file) {
        try {
            FileInputStream fis = PMActivity.instance.openFileInput(file);

            byte[] data = new byte[512];
            ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
            int total = -1;
            while ((total = fis.read(data)) >= 0) {
                bos.write(data, 0, total);
            }

            fis.close();

            return bos.toByteArray();

        } catch (IOException e) {
            String ERROR = "PMStorage: could not load saved file \"" + file + "\" " + e.getMessage();
            return null;
        }
    }

}
