/*
 * Loads a thumbnail of a user's main photo at the requested width and height into thumbnail and
 * thumbnailBytes. Step 1 resolves customUserId. Step 2 looks up the uid and asks the server for
 * that user's "baseinfo" with GetUserInfo, moving on when the reply arrives. Step 3 reads the main
 * photo file ID from the local UserInfo, checks the thumbnail cache under that ID and size, and
 * downloads at that size on a miss. If the user has no main photo, the task completes with both
 * results null.
 */
package am.imsdk.avatar;

import am.imsdk.action.Action;
import am.imsdk.action.file.PhotoDownloadTask;
import am.imsdk.command.user.GetUserInfo;
import am.imsdk.audio.ParamJudge;
import am.imsdk.photo.cache.ImageThumbnail;
import am.imsdk.photo.cache.PhotoCache;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;
import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;

import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONObject;

public final class ThumbnailLoadTask extends Action {
	private long userId;

	public ThumbnailLoadTask() {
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

		// 判断宽度是否合法
		if (width <= 0) {
			DTLog.w("doneWithIMSDKError!");
			failWithSdkError();
			return;
		}

		// 判断高度是否合法
		if (height <= 0) {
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
			// 判断是否有uid
			userId = UserManager.getInstance().getUIDByCustomID(customUserId);

			// 判断uid是否成功取到
			if (userId == 0) {
				DTLog.w("doneWithIMSDKError!");
				failWithSdkError();
				return;
			}

			// 拉取数据,主要是得到mainPhotoFileID
			final GetUserInfo remote = new GetUserInfo();
			remote.addUid(userId);
			remote.addProperty("baseinfo");

			remote.commonFailedListener = new CommonFailedListener() {

				@Override
				public final void onCommonFailed(
						final CommonErrorInfo errorInfo, final long errorCode,
						final JSONObject jsonObject) {
					// The failure message is the server's JSON when one came back, otherwise
					// "Error code:" followed by the code.
					fail(jsonObject != null ? jsonObject.toString()
							: "Error code:" + errorCode);
				}

			};

			remote.recvEndListener = new RecvEndListener() {

				@Override
				public final void onRecvEnd(final JSONObject jsonObject) {
					// The reply body is ignored; step 3 takes the file ID from the UserInfo held
					// by UserManager.
					nextStep();
				}

			};

			remote.send();
			break;

		case 3:

			final UserInfo user = UserManager.getInstance().getOrCreateUser(userId);
			final String mainPhotoFileID = user.getMainPhotoFileID();
			Log.e("IMSDK", mainPhotoFileID);
			DTLog.d("mainPhotoFileID:" + mainPhotoFileID);

			// 判断主要图片ID是否存在
			if (mainPhotoFileID.length() == 0) {
				done();
				return;
			}

			// 本地缓存去尝试获取缩略图
			final ImageThumbnail thumbnail = PhotoCache.getInstance().getThumbnail(
					mainPhotoFileID, width, height);

			// On a cache hit the task completes at once with the cached bitmap and bytes, and no
			// download starts.
			if (thumbnail.getBitmap() != null) {
				this.thumbnail = thumbnail.getBitmap();
				this.thumbnailBytes = thumbnail.getBytes();
				done();
				DTLog.d("mainPhotoFileID3:" + mainPhotoFileID);
				return;
			}

			// 缓存没有缩略图，去下载下来

			final PhotoDownloadTask download = new PhotoDownloadTask();

			download.fileId = mainPhotoFileID;
			download.width = width;
			download.height = height;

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
					// The qualifier is needed because the local ImageThumbnail named thumbnail
					// hides the field inside this listener.
					ThumbnailLoadTask.this.thumbnail = download.bitmap;
					thumbnailBytes = download.bytes;
					done();
				}
			};

			download.start();
			break;

		default:
			break;
		}

	}

	public String customUserId = "";
	public int width;
	public int height;
	public Bitmap thumbnail;
	public byte[] thumbnailBytes;

}
