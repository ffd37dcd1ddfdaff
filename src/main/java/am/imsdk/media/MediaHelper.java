/*
 * Static shortcuts that forward to shared objects: the last login UID from AppSettings, a UID
 * lookup from UserManager, and image bitmaps from PhotoCache.
 */
package am.imsdk.media;

import am.imsdk.audio.AppSettings;
import am.imsdk.photo.cache.ImagePhoto;
import am.imsdk.photo.cache.ImageThumbnail;
import am.imsdk.photo.cache.PhotoCache;
import am.imsdk.user.UserManager;

import android.graphics.Bitmap;

public final class MediaHelper {

	private static long getLastLoginUid() {
		return AppSettings.getInstance().getLastLoginUid();
	}

	/**
 	 * 根据用户的CID，返回对应的UID。
	 */
	public static long getUIDByCustomID(String cid) {
		return UserManager.getInstance().getUIDByCustomID(cid);
	}
	
	/**
	 * A non-zero width asks PhotoCache for a width-by-height thumbnail and returns null if none
	 * exists, with no fallback to the full photo. A width of 0 ignores height and returns the full
	 * photo, so (id, 0, 100) gives the full-size bitmap.
	 */
	public static Bitmap loadBitmapSized(String imageId, int width, int height) {
		if (width != 0) {
			ImageThumbnail imageThumbnail = PhotoCache.getInstance().getThumbnail(imageId, width,
					height);
			if (imageThumbnail != null) {
				return imageThumbnail.getBitmap();
			} else {
				return null;
			}
		}

		ImagePhoto imagePhoto = PhotoCache.getInstance().getPhoto(imageId);
		if (imagePhoto == null) {
			return null;
		}

		return imagePhoto.getBitmap();
	}
	
	/**
	 * 根据头像文件ID，获取头像图片。
	 */
	public static Bitmap getBitmap(String imageId) {
		ImagePhoto imagePhoto = PhotoCache.getInstance().getPhoto(imageId);
		if (imagePhoto == null) {
			return null;
		}

		return imagePhoto.getBitmap();
	}
}
