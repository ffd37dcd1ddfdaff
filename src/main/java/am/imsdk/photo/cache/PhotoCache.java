/*
 * Process-wide singleton that caches image objects in one HashMap: full photos under their fileId
 * and thumbnails under "fileId_width_height". Each lookup returns the cached object, or creates,
 * loads and stores a new one; the new object is stored even when load fails, so it may hold no
 * image. addBitmap registers an in-memory photo under the first free numeric id, and renamePhoto
 * moves a photo from one key to another.
 */
package am.imsdk.photo.cache;

import am.imsdk.audio.ParamJudge;
import am.imsdk.t.DTLog;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public final class PhotoCache {
	/**
	 * One map holds both types; the two key formats keep photos and thumbnails apart, for example
	 * "42" and "42_100_80".
	 */
	private HashMap photoMap = new HashMap();

	public final ImagePhoto getPhoto(String fileID) {
		if (!ParamJudge.isFileIDLegal(fileID)) {
			DTLog.w("!IMParamJudge.isFileIDLegal(fileID),fileID=" + fileID + ","
					+ ParamJudge.getLastError());
			// Returns null for any id that ParamJudge rejects.
			return null;
		}
		ImagePhoto photo = (ImagePhoto) photoMap.get(fileID);
		if (photo != null) {
			if (!(photo instanceof ImagePhoto)) {
				DTLog.e("!(photo instanceof IMImagePhoto)");
				return null;
			}
			return photo;
		}

		photo = new ImagePhoto();
		photo.setFileId(fileID);
		// The result of load is ignored, so a photo with no file on disk is still cached, and its
		// later getBitmap calls try loading again.
		photo.load();

		photoMap.put(fileID, photo);
		return photo;
	}

	public final ImagePhoto addBitmap(Bitmap bitmap) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Encodes once as JPEG at quality 50, so the photo holds matching bytes and bitmap, and
		// save writes those bytes unchanged.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
		byte[] buffer = outputStream.toByteArray();

		// pick the first numeric file id that has no file on disk yet
		ImagePhoto photo = new ImagePhoto();
		// Tries "0", "1", and so on, stopping at the first id with no file. If every id up to
		// "99999" exists, the photo keeps "99999".
		for (int i = 0; i < 100000; i++) {
			photo.setFileId(String.valueOf(i));
			if (!photo.exists()) {
				break;
			}
		}

		photo.setBitmap(bitmap);
		photo.setBytes(buffer);

		// Nothing is written to disk here; the file appears only after save is called on the
		// returned photo.
		photoMap.put(photo.getFileId(), photo);
		return photo;
	}

	public final ImageThumbnail getThumbnail(String fileID, int width, int height) {
		// Returns null for an empty id or a zero size; negative sizes are not rejected.
		if (fileID.length() == 0) {
			DTLog.e("fileID.length() == 0");
			return null;
		}
		if (width == 0) {
			DTLog.e("width == 0");
			return null;
		}
		if (height == 0) {
			DTLog.e("height == 0");
			return null;
		}
		String thumbnailKey = fileID + "_" + width + "_" + height;
		ImageThumbnail thumbnail = (ImageThumbnail) photoMap
				.get(thumbnailKey);
		if (thumbnail != null) {
			if (!(thumbnail instanceof ImageThumbnail)) {
				DTLog.e("!(thumbnail instanceof IMImageThumbnail)");
				return null;
			}
			return thumbnail;
		}

		thumbnail = new ImageThumbnail();
		// These fields are set before load because they form the thumbnail's file name.
		thumbnail.fileId = fileID;
		thumbnail.width = width;
		thumbnail.height = height;
		thumbnail.load();
		photoMap.put(thumbnailKey, thumbnail);
		return thumbnail;
	}

	@SuppressWarnings("unchecked")
	public final void renamePhoto(String oldFileID, String newFileID) {
		if (oldFileID == null || oldFileID.length() == 0) {
			DTLog.e("oldFileID == null || oldFileID.length() == 0");
			return;
		}
		
		if (!ParamJudge.isFileIDLegal(newFileID)) {
			DTLog.e("!IMParamJudge.isFileIDLegal(newFileID),newFileID=" + newFileID);
			return;
		}
		
		ImagePhoto photo = getPhoto(oldFileID);
		if (photo == null) {
			DTLog.e("photo == null");
			return;
		}
		
		// The old key is mapped to null instead of removed, so a later getPhoto with the old id
		// creates a fresh photo from disk. The file on disk is not renamed here; the in-memory
		// image moves with the object to the new id.
		photoMap.put(oldFileID, null);
		photo.setFileId(newFileID);
		photoMap.put(newFileID, photo);
	}

	private PhotoCache() {
	}

	private static volatile PhotoCache instance;

	/**
	 * The volatile field makes the fully built instance visible to other threads, and the lock is
	 * taken only while the instance is still null.
	 */
	public static PhotoCache getInstance() {
		if (instance == null) {
			synchronized (PhotoCache.class) {
				if (instance == null) {
					instance = new PhotoCache();
				}
			}
		}
		return instance;
	}
}
