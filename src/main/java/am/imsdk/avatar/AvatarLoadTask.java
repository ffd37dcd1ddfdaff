/*
 * Loads the main avatar of the user named by customUserId and leaves it in avatar and avatarBytes.
 * The Action base drives three steps: step 1 resolves the custom ID, step 2 gets the numeric uid
 * and calls fetchBaseInfo, and step 3 reads the user's main photo file ID and takes the image from
 * PhotoCache or downloads it. If the user has no main photo, the task completes with both results
 * still null.
 */
package am.imsdk.avatar;

import am.imsdk.action.Action;
import am.imsdk.action.file.PhotoDownloadTask;
import am.imsdk.audio.ParamJudge;
import am.imsdk.photo.cache.ImagePhoto;
import am.imsdk.photo.cache.PhotoCache;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;

import android.graphics.Bitmap;

public final class AvatarLoadTask extends Action {
	@Override
	public final void onPrepare() {

	}

	@Override
	public final void onFinish() {

	}

	@Override
	public final void onFailed(final String errorMessage) {
	}

	private long userId;

	public AvatarLoadTask() {
		// Matches runStep cases 1 to 3; any other step number falls to the empty default.
		stepCount = 3;
	}

	@Override
	public final void checkParams() {
		// 判断userID合法性
		if (!ParamJudge.isCustomUserIDLegal(customUserId)) {
			DTLog.w("doneWithIMSDKError!");
			failWithSdkError();
			return;
		}
	}

	@Override
	public final void runStep(final int nStep) {

		switch (nStep) {
		case 1:
			resolveUid(customUserId);
			break;

		case 2:
			if (userId == 0) {
				// 判断是否有uid
				userId = UserManager.getInstance().getUIDByCustomID(customUserId);
			}

			// 判断uid是否成功取到
			if (userId == 0) {
				DTLog.w("doneWithIMSDKError!");
				failWithSdkError();
				return;
			}

			// 拉取数据,主要是得到mainPhotoFileID
			fetchBaseInfo(userId);
			break;

		case 3:
			// 再次确认uid有效
			if (userId == 0) {
				DTLog.w("doneWithIMSDKError!");
				failWithSdkError();
				return;
			}

			final UserInfo user = UserManager.getInstance().getOrCreateUser(userId);
			final String mainPhotoFileID = user.getMainPhotoFileID();
			DTLog.d("mainPhotoFileID:" + mainPhotoFileID);

			// 判断主要图片ID是否存在
			if (mainPhotoFileID.length() == 0) {
				done();
				return;
			}

			// 本地缓存去尝试获取头像
			final ImagePhoto photo = PhotoCache.getInstance().getPhoto(
					mainPhotoFileID);
			// On a cache hit the bitmap and bytes come from the cached ImagePhoto and no download
			// starts.
			if (photo.getBitmap() != null) {
				avatar = photo.getBitmap();
				avatarBytes = photo.getBytes();
				done();
				return;
			}

			// 缓存没有头像，去下载下来
			final PhotoDownloadTask download = new PhotoDownloadTask();

			// The download's failure and progress are passed on as this task's own, so callers
			// watch only this task.
			download.failedListener = new FailedListener() {

				@Override
				public final void onActionFailed(final String errorMessage) {
					fail(errorMessage);
				}

			};

			download.progressListener = new ProgressListener() {

				@Override
				public final void onProgress(final double percentage) {
					setProgress(percentage);
				}
			};

			download.doneEndListener = new DoneEndListener() {

				@Override
				public final void onActionDoneEnd() {
					// The results are copied before done() so they are in place when this task
					// completes.
					avatar = download.bitmap;
					avatarBytes = download.bytes;
					done();
				}
			};

			download.fileId = mainPhotoFileID;
			download.start();
			break;

		default:
			break;
		}
	}

	public String customUserId = "";
	public Bitmap avatar = null;
	public byte[] avatarBytes = null;

}
