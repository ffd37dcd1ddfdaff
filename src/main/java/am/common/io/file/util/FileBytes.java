/*
 * Reads a whole file into a byte array, and writes a byte array over a file, creating the missing
 * parent directories and the file as needed. Neither method throws: readBytes returns null, and
 * writeBytes logs a warning and returns.
 */
package am.common.io.file.util;

import am.imsdk.t.DTLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** Whole-file byte reads and writes. */
public final class FileBytes
{
	/**
	 * Returns null when the file is missing or cannot be opened or read; the array is sized from
	 * available() on the opened stream.
	 */
	public static byte[] readBytes(String fullPath) {
		File file = new File(fullPath);
		
		if(!file.exists()) {
			return null;
		}
		
		FileInputStream is;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return null;
		}
		
		try {
			int length = is.available();
			// 创建byte数组
			byte[] bytes = new byte[length];
			// 将文件中的内容读取到数组中
			is.read(bytes);
			is.close();
			return bytes;
		} catch (IOException e) {
			return null;
		}

	}
	
	/**
	 * Static synchronized, so concurrent calls to this method run one at a time.
	 */
	public static synchronized void writeBytes(byte[] bs, String localPath) {
		
		File file = new File(localPath);

		// Only a missing file goes through parent and file creation; an existing file is written
		// over in place.
		if (!file.exists()) {
			
			if(!file.getParentFile().exists()) {
				if(!file.getParentFile().mkdirs()) {
					DTLog.w("create localPath error:"+localPath);
					return;
				}
			}
			
			try {
				if(!file.createNewFile()) {
					DTLog.w("file createNewFile error! filepath="+file.toString());
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.w("file createNewFile error! filepath="+file.toString());
				return;
			}
		}
		file.setReadable(true);
		file.setWritable(true);

		FileOutputStream fileOutputStream;
		try {
			// Opening the stream truncates any existing file, so the new JSON replaces the old
			// content completely.
			fileOutputStream = new FileOutputStream(localPath);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			DTLog.w("FileOutputStream error! localFullPath=" + localPath);
			return;
		}

		try {
			fileOutputStream.write(bs);
			fileOutputStream.flush();

		} catch (IOException e) {
			e.printStackTrace();
			DTLog.w("fileOutputStream.write error! ");
		} finally {
			try {
				// Closing in finally releases the stream even when the write fails.
				fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.w("fileOutputStream.close error!");
				return;
			}
		}
	}
}
