/*
 * Keeps one byte record in a private file named PMDATA in the app's internal storage, through the
 * activity's openFileOutput and openFileInput.
 */
package large.dk.progressivemedia.rflib.storage;

import android.content.Context;

import dk.torlatro.android.PMActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class SaveStorage {

	private static String fileName = "PMDATA";

	/**
	 * MODE_PRIVATE without append replaces any earlier contents, so only the latest record is
	 * kept.
	 */
	public static void saveBytes(byte[] encodedArr) {
		String fn = fileName;
		FileOutputStream fos;
		try {
			fos = PMActivity.instance.openFileOutput(fn, Context.MODE_PRIVATE);
			fos.write(encodedArr);
			fos.close();
		}
		catch (IOException e) {
			String message = "PMStorage: could not save file \"" + fn + "\" " + e.getMessage();
		}
	}

	public static byte[] loadBytes() {
		String fn = fileName;
		return readFileBytes(fn);
	}

	/**
	 * Reads 512-byte chunks until read returns -1, so a file of any length loads whole; returns
	 * null when the file is missing or a read fails.
	 */
	private static byte[] readFileBytes(String fileName) {

		FileInputStream openFileInput;
		try {
			openFileInput = PMActivity.instance.openFileInput(fileName);
			int i = 0;
			byte[] byteBuffer = new byte[512];
			ByteArrayOutputStream bab = new ByteArrayOutputStream(byteBuffer.length);

			while ((i = openFileInput.read(byteBuffer)) >= 0) {
				bab.write(byteBuffer, 0, i);
			}
			openFileInput.close();
			return bab.toByteArray();

		}
		catch (IOException e) {
			String message = "PMStorage: could not load saved file \"" + fileName + "\" " + e.getMessage();
			return null;
		}
	}
}
