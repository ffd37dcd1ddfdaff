/*
 * Builds the face directory path under the app's internal files directory, as <files>/face.
 */
package imsdk.chat.util;

import java.io.File;

import imsdk.data.IMSDK;

public final class StoragePaths {
	/** Directory the emoticon set is copied to from assets/face. */
	public static String getFaceDir() {
		return new File(IMSDK.getApplicationContext().getFilesDir(), "face").getAbsolutePath();
	}
}
