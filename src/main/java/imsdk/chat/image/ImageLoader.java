/*
 * Fills ImageViews with main photos. load tags the view and answers from an in-memory cache keyed
 * by id and size. Otherwise it asks IMSDKMainPhoto to download the photo, caches the result, and
 * sets it on the main thread only if the view still carries the same id. The instance is shared
 * through getInstance.
 */
package imsdk.chat.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import imsdk.data.mainphoto.IMSDKMainPhoto;

/**
 * Loads avatars by main-photo file id in the background and keeps the last ones in memory. The
 * view is tagged with the id, so a recycled row ignores a result meant for its earlier message.
 */
public final class ImageLoader {
	private static ImageLoader instance;
	/**
	 * With the default sizeOf, each bitmap counts as 1, so at most 64 bitmaps are kept and the
	 * least recently used one is dropped first.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/** A null or empty id leaves the view's current (placeholder) picture. */
	public void load(final ImageView view, final String fileId, int width, int height) {
		// The tag is set before the early returns. A recycled view given an empty id therefore no
		// longer matches a pending result for its old id.
		view.setTag(fileId);
		if (fileId == null || fileId.length() == 0) {
			return;
		}
		// The key includes the size, so one file is cached separately per size. For example,
		// "abc_80x80" and "abc_40x40" are different entries.
		final String key = fileId + "_" + width + "x" + height;
		Bitmap bitmap = cache.get(key);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		IMSDKMainPhoto.downloadImage(fileId, width, height, new IMSDKMainPhoto.onDownloadImageListener() {
			@Override
			public void onSuccess(String localFilePath, final Bitmap ret) {
				// A null result caches nothing and leaves the view as it was. Failures and
				// progress are ignored as well.
				if (ret == null) {
					return;
				}
				cache.put(key, ret);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been rebound to another message while the download
						// ran, so the bitmap is set only if the tag still holds this id.
						if (fileId.equals(view.getTag())) {
							view.setImageBitmap(ret);
						}
					}
				});
			}

			@Override
			public void onProgress(double progress) {
			}

			@Override
			public void onFailure(int errorCode, String errMessage) {
			}
		});
	}
}
