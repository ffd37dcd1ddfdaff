/*
 * A one-step Action that downloads a photo through FileDownloadAction.download, saves the bytes
 * into the PhotoCache entry for the id, and exposes the decoded bitmap and bytes. checkParams and
 * runStep are final, so subclasses such as ImageDownloadRequest keep this flow unchanged.
 */
package am.imsdk.action.file;

import am.imsdk.action.Action;
import am.imsdk.audio.ParamJudge;
import am.imsdk.net.http.HttpHelper;
import am.imsdk.net.http.HttpResult;
import am.imsdk.photo.cache.ImagePhoto;
import am.imsdk.photo.cache.ImageThumbnail;
import am.imsdk.photo.cache.PhotoCache;

import android.graphics.Bitmap;

/**
 * Downloads the photo fileId and stores it in PhotoCache. With width and height set, bitmap and
 * bytes are the thumbnail of that size scaled from it; otherwise the photo itself.
 */
public class PhotoDownloadTask extends Action {
	public String fileId;
	public int width;
	public int height;
	public Bitmap bitmap;
	public byte[] bytes;

	public PhotoDownloadTask() {
		stepCount = 1;
	}

	@Override
	public final void checkParams() {
		if (!ParamJudge.isFileIDLegal(fileId)) {
			failWithSdkError();
		}
	}

	@Override
	public final void runStep(int step) {
		FileDownloadAction.download(this, fileId, new HttpHelper.ResultListener() {
			@Override
			public void onResult(HttpResult result) {
				// The full photo is always cached and saved first; the thumbnail is then taken
				// from the cache.
				final ImagePhoto photo = PhotoCache.getInstance().getPhoto(fileId);
				photo.setBytes(result.getBytes());
				photo.save();
				bitmap = photo.getBitmap();
				bytes = result.getBytes();

				// Both sizes must be positive: width 100 with height 0 keeps the full photo.
				if (width > 0 && height > 0) {
					final ImageThumbnail thumbnail = PhotoCache.getInstance().getThumbnail(fileId,
							width, height);
					bitmap = thumbnail.getBitmap();
					bytes = thumbnail.getBytes();
				}

				// A null bitmap, from either photo or thumbnail, fails the task even though the
				// downloaded bytes are already saved in the cache.
				if (bitmap == null) {
					fail("Not an image");
					return;
				}
				nextStep();
			}
		});
	}
}
