/*
 * Keeps one full-size image in memory as both its encoded bytes and a decoded Bitmap, and reads
 * and writes it as a file in the JsonFileStore layout. Both forms are held by soft references, so
 * the garbage collector may drop them and they are rebuilt from disk when needed. save prefers the
 * held bytes and writes them unchanged; if no bytes are held, it encodes the bitmap as JPEG. load
 * reads the whole file, caches the bytes, decodes them and records width and height. getBitmap,
 * getWidth and getHeight call load lazily when nothing usable is cached, and the JSON hooks stay
 * empty because the image file itself is the stored content.
 */
package am.imsdk.photo.cache;

import am.imsdk.persist.JsonFileStore;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

import org.json.JSONObject;

public final class ImagePhoto extends JsonFileStore {
	/**
	 * Both getFileSuffix and getFileBase are derived from this id, so changing it with setFileId
	 * changes which file save, load and exists refer to.
	 */
	private String fileId = "";

	/**
	 * Soft references can be cleared by the garbage collector at any time, so every reader checks
	 * get() for null and falls back to the bytes or to disk.
	 */
	private SoftReference bitmapRef = new SoftReference(null);

	private SoftReference bytesRef = new SoftReference(null);

	/**
	 * Width and height stay 0 until a bitmap is decoded or set; getWidth and getHeight treat 0 as
	 * unknown and reload.
	 */
	private int width = 0;

	private int height = 0;

	@Override
	public final String[] getDirNames() {
		return new String[] { "II" };
	}

	@Override
	public final String[] getKeyParts() {
		return new String[] { "IMImage" };
	}

	@Override
	public final String getFileSuffix() {
		return DTTool.getMD5String(fileId);
	}

	@Override
	public final String getFileBase() {
		// Sets the file name to ".jpg" as a side effect before returning the id as the base.
		setFileName(".jpg");
		return fileId;
	}

	@Override
	public final String toJson() {
		return null;
	}

	@Override
	public final void fromJson(final JSONObject jsonObj) {
	}

	@Override
	public final void reset() {
	}

	@Override
	public final boolean save() {
		String localFullPath = ensureFilePath();

		FileOutputStream fileOutputStream = null;
		// Held bytes take priority over the bitmap and are written without re-encoding; for
		// example, bytes from PhotoCache.addBitmap are already JPEG data.
		byte[] bytes = (byte[]) bytesRef.get();
		if (bytes != null) {
			try {
				fileOutputStream = new FileOutputStream(localFullPath);
				fileOutputStream.write(bytes);
				fileOutputStream.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				DTLog.w("FileOutputStream error! localFullPath="
						+ localFullPath);
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.w("fileOutputStream.write error! ");
				return false;
			} finally {
				try {
					if (fileOutputStream != null)
						fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					DTLog.w("fileOutputStream.close error!");
					return false;
				}
			}
			return true;
		}
		Bitmap bitmap = (Bitmap) bitmapRef.get();
		if (bitmap == null) {
			DTLog.e("bitmap == null");
			return false;
		}

		// 再保存图片本地
		try {
			fileOutputStream = new FileOutputStream(localFullPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			DTLog
					.e("FileOutputStream FileNotFoundException  getLocalFullPath()="
							+ getFilePath());
			return false;
		}

		// Encodes as JPEG at quality 50. The boolean from compress is not checked, so success
		// depends only on flush and close.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
		try {
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			DTLog.e("outputSteam.flush");
			return false;
		}
		return true;
	}

	@Override
	public final boolean load() {
		// If the file is missing, returns false and leaves the cached references as they were.
		if (!exists())
			return false;

		File file = new File(getFilePath());
		byte[] buffer = null;
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			DTLog.e("FileInputStream FileNotFoundException  file=" + file);
			return false;
		}

		// 读图片原图buffer
		try {
			// Sizes the buffer from available() and fills it with a single read call.
			buffer = new byte[fileInputStream.available()];
			fileInputStream.read(buffer);
			fileInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// The bytes are cached before decoding, so getBytes and getSize reflect the file even if
		// it is not a valid image.
		bytesRef = new SoftReference(buffer);
		Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		if (bitmap != null) {
			bitmapRef = new SoftReference(bitmap);
			this.width = bitmap.getWidth();
			this.height = bitmap.getHeight();
		} else {
			// On a failed decode the bitmap reference is cleared but the bytes stay cached, so the
			// return value reports only whether a bitmap is now held.
			bitmapRef.clear();
		}
		if (bitmapRef.get() != null) {
			return true;
		} else {
			return false;
		}
	}

	public final void setBitmap(Bitmap bitmap) {
		// Passing the bitmap that is already held does nothing. Otherwise the dimensions are read
		// from the new bitmap, so a null argument throws here.
		if (bitmapRef.get() == bitmap) {
			return;
		}
		bitmapRef = new SoftReference(bitmap);
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
	}

	public final Bitmap getBitmap() {
		// Goes to disk only when both caches are empty. If the bitmap was collected but the bytes
		// remain, it decodes the bytes in memory instead.
		if (bitmapRef.get() == null && bytesRef.get() == null) {
			load();
		}
		if (bitmapRef.get() == null && bytesRef.get() != null
				&& ((byte[]) bytesRef.get()).length != 0) {
			Bitmap bitmap = BitmapFactory.decodeByteArray((byte[]) bytesRef
					.get(), 0, ((byte[]) bytesRef.get()).length);
			// The result is stored even when decoding returns null; because the bytes are still
			// held, the next call tries decoding again.
			bitmapRef = new SoftReference(bitmap);
			if (bitmap != null) {
				this.width = bitmap.getWidth();
				this.height = bitmap.getHeight();
			}
		}
		return (Bitmap) bitmapRef.get();
	}

	public final void setBytes(byte[] bytes) {
		if (bytesRef.get() == bytes) {
			return;
		}
		bytesRef = new SoftReference(bytes);
	}

	public final byte[] getBytes() {
		if (bytesRef.get() == null) {
			// Never returns null. An empty array means no bytes are held.
			return new byte[0];
		}
		return (byte[]) bytesRef.get();
	}

	public final long getSize() {
		// Returns the length of the encoded bytes held in memory, or 0 when they have been
		// cleared. It does not measure the file on disk.
		if (bytesRef.get() == null)
			return 0;
		else
			return ((byte[]) bytesRef.get()).length;
	}

	public final Uri getUri() {
		// Builds a file URI from the storage path without checking that the file exists.
		File file = new File(getFilePath());
		return Uri.fromFile(file);
	}

	public final int getWidth() {
		// When width is 0, this logs an error and reloads from disk; if the file is missing or
		// cannot be decoded, width stays 0.
		if (width > 0) {
			return width;
		}
		if (bitmapRef != null && width == 0) {
			DTLog.e("mBitmapReference != null && mWidth == 0");
		}

		load();
		return width;
	}

	public final int getHeight() {
		if (height > 0) {
			return height;
		}
		if (bitmapRef != null && height == 0) {
			DTLog.e("mBitmapReference != null && mHeight == 0");
		}

		load();
		return height;
	}

	public final String getFileId() {
		return fileId;
	}

	public final void setFileId(String fileId) {
		// Changing the id keeps the cached bitmap and bytes, so the next save writes the same
		// image under the new id.
		this.fileId = fileId;
	}

}
