/*
 * Keeps one scaled version of a photo at an exact width and height, stored as its own JPEG file,
 * and records each saved size in the ThumbInfo for that fileId. load tries three sources in order:
 * this size's own file, then the full-size ImagePhoto from PhotoCache scaled down, then a larger
 * recorded thumbnail scaled down. When the image comes from scaling, it is encoded to JPEG bytes
 * and saved, so later loads find the file directly. PhotoCache.getThumbnail sets the public
 * fileId, width and height fields before calling load.
 */
package am.imsdk.photo.cache;

import am.imsdk.persist.JsonFileStore;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Set;

import org.json.JSONObject;

public final class ImageThumbnail extends JsonFileStore {
	/**
	 * These three fields are part of the file name and of the ThumbInfo size key, so they must be
	 * set before load or save.
	 */
	public String fileId = "";
	public int width;
	public int height;
	private SoftReference bitmapRef = new SoftReference(null);
	private SoftReference bytesRef = new SoftReference(null);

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
		// Adding the size to the suffix gives each size its own file; for example, a 100x80
		// thumbnail ends in "_100_80".
		return DTTool.getMD5String(fileId) + "_" + width + "_" + height;
	}

	@Override
	public final String getFileBase() {
		setFileName(".jpg");
		// For fileId "42" at 100x80, the base is "42_100_80".
		return fileId + "_" + width + "_" + height;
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
			// After the write, loads the existing size record, adds this size and saves it, so the
			// result of save is the result of ThumbInfo.save.
			ThumbInfo thumbInfo = new ThumbInfo();
			thumbInfo.setFileId(fileId);
			thumbInfo.load();
			// The key uses the form "width_height", for example "100_80", which load later splits
			// on "_".
			thumbInfo.getThumbMap().put(width + "_" + height, true);
			return thumbInfo.save();
		}
		// This point is reached only when no bytes are held.
		if (bitmapRef.get() == null) {
			DTLog.e("mBitmapReference.get() == null");
			return false;
		}

		// 再保存图片本地
		try {
			fileOutputStream = new FileOutputStream(localFullPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			DTLog
					.e("FileOutputStream FileNotFoundException  getLocalFullPath()="
							+ localFullPath);
			return false;
		}

		((Bitmap) bitmapRef.get()).compress(Bitmap.CompressFormat.JPEG, 50,
				fileOutputStream);
		try {
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			DTLog.e("outputSteam.flush");
			return false;
		}
		ThumbInfo thumbInfo = new ThumbInfo();
		thumbInfo.setFileId(fileId);
		thumbInfo.load();
		String sizeKey = width + "_" + height;
		thumbInfo.getThumbMap().put(sizeKey, true);
		return thumbInfo.save();
	}

	@Override
	public final boolean load() {
		File file;
		FileInputStream fileInputStream;
		byte[] buffer = null;
		Bitmap bitmap;
		ImagePhoto photo;
		ByteArrayOutputStream outputStream;
		String localFullPath = getFilePath();
		// Source 1: the thumbnail's own file on disk.
		if (exists()) {
			file = new File(localFullPath);
			fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				DTLog.e("FileInputStream FileNotFoundException  file=" + file);
				return false;
			}

			try {
				buffer = new byte[fileInputStream.available()];
				fileInputStream.read(buffer);
				fileInputStream.close();
			} catch (IOException e) {
				DTLog.e("fileInputStream.read IOException");
				return false;
			}
			// The bytes are cached before decoding, so a decode failure returns false but leaves
			// the bytes in place.
			bytesRef = new SoftReference(buffer);

			bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			if (bitmap == null) {
				DTLog.e("bitmap == null");
				return false;
			}
			bitmapRef = new SoftReference(bitmap);
			return true;
		}

		// Source 2: the full-size photo. On first use, getPhoto creates it and loads it from disk.
		photo = PhotoCache.getInstance().getPhoto(fileId);
		if (photo.getBitmap() != null) {
			if (photo.getBytes() == null) {
				DTLog.e("photo.getBuffer() == null");
				return false;
			}

			// Scales to exactly width x height with filtering off, which means nearest-neighbour
			// sampling with no aspect-ratio correction.
			bitmap = Bitmap.createScaledBitmap(photo.getBitmap(), width, height,
					false);
			if (bitmap == null) {
				DTLog.e("bitmap == null");
				return false;
			}
			bitmapRef = new SoftReference(bitmap);

			outputStream = new ByteArrayOutputStream();
			// 图片,buffer为一一对应上的
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)) {
				DTLog
						.e("!bitmap.compress(CompressFormat.JPEG, 50, outputStream)");
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					DTLog.e("outputStream.close IOException");
				}
				return false;
			}
			buffer = outputStream.toByteArray();
			bytesRef = new SoftReference(buffer);
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.e("outputStream.close IOException");
				return false;
			}
			// The result of save is not checked; load returns true because the image is ready in
			// memory either way.
			save();
			return true;
		}

		// Source 3: an existing larger thumbnail recorded in ThumbInfo for this fileId.
		ThumbInfo thumbInfo = new ThumbInfo();
		thumbInfo.setFileId(fileId);
		if (!thumbInfo.load()) {
			return false;
		}
		if (thumbInfo.getThumbMap().keySet().size() == 0) {
			return false;
		}

		// take the first stored thumbnail that is at least as large as the requested size
		int thumbWidth = 0;
		int thumbHeight = 0;
		// HashMap iteration order is unspecified, so the match found is not necessarily the
		// smallest one. For a 50x40 request with recorded "100_80" and "200_160", either size may
		// be chosen.
		for (String key : (Set<String>) thumbInfo.getThumbMap().keySet()) {
			String[] strings = key.split("_");
			// A single malformed key stops the whole search instead of being skipped.
			if (strings.length != 2) {
				DTLog.e("strings.length != 2");
				return false;
			}

			int widthTemp = Integer.parseInt(strings[0]);
			int heightTemp = Integer.parseInt(strings[1]);
			if (widthTemp >= width && heightTemp >= height) {
				thumbWidth = widthTemp;
				thumbHeight = heightTemp;
				break;
			}
		}

		if (thumbWidth == 0) {
			return false;
		}
		// If the requested size is recorded but its file could not be loaded in source 1, this
		// returns false instead of fetching the same size again.
		if (thumbWidth == width && thumbHeight == height) {
			DTLog.e("thumbWidth == mWidth && thumbHeight == mHeight");
			return false;
		}

		// Returns the cached larger thumbnail, or creates one that loads that size from its own
		// file.
		ImageThumbnail thumbnail = PhotoCache.getInstance().getThumbnail(
				fileId, thumbWidth, thumbHeight);
		if (thumbnail.getBitmap() == null) {
			DTLog.e("thumbnail.getBitmap() == null");
			return false;
		}

		bitmap = Bitmap.createScaledBitmap(thumbnail.getBitmap(), width, height,
				false);
		// Only the encoded bytes of the scaled result are cached here, not the bitmap, so
		// getBitmap decodes them when asked.
		buffer = null;
		// 转化成流,获取buffer
		outputStream = new ByteArrayOutputStream();
		// 图片,buffer为一一对应上的
		if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)) {
			DTLog.e("!bitmap.compress(CompressFormat.JPEG, 50, outputStream)");
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.e("outputStream.close IOException");
			}
			return false;
		}
		buffer = outputStream.toByteArray();
		try {
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			DTLog.e("outputStream.close IOException");
			return false;
		}
		bytesRef = new SoftReference(buffer);
		save();
		return true;
	}

	public final Bitmap getBitmap() {
		// Reloads only when both caches are empty; otherwise it decodes the bytes still held in
		// memory.
		if (bitmapRef.get() == null && bytesRef.get() == null) {
			load();
		}
		if (bitmapRef.get() == null && bytesRef.get() != null
				&& ((byte[]) bytesRef.get()).length != 0) {
			Bitmap bitmap = BitmapFactory.decodeByteArray((byte[]) bytesRef
					.get(), 0, ((byte[]) bytesRef.get()).length);
			bitmapRef = new SoftReference(bitmap);
		}
		return (Bitmap) bitmapRef.get();
	}

	public final byte[] getBytes() {
		// Never returns null; an empty array means no bytes are held.
		byte[] bytes = (byte[]) bytesRef.get();
		if (bytes == null) {
			bytes = new byte[0];
		}
		return bytes;
	}

	@SuppressWarnings("unused")
	private long getSize() {
		if (bytesRef.get() != null) {
			return ((byte[]) bytesRef.get()).length;
		} else {
			return 0;
		}
	}

	public final void setBytes(byte[] bytes) {
		// Both setters replace the reference unconditionally and do not change width or height,
		// which decide the file name.
		bytesRef = new SoftReference(bytes);
	}

	public final void setBitmap(Bitmap bitmap) {
		bitmapRef = new SoftReference(bitmap);
	}

	public final Uri getUri() {
		File file = new File(getFilePath());
		return Uri.fromFile(file);
	}
}
