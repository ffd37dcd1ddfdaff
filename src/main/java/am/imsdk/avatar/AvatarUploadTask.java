/*
 * Uploads a new avatar for the current user and makes it the user's main photo. Step 1 turns
 * bitmap into bytes with BitmapEncodeTask unless buffer is already filled. Step 2 uploads buffer
 * and keeps the returned fileID. Step 3 writes that ID under key "p" in the user's base-info JSON
 * and sends it with SetUserInfo. onFinish then caches the image under fileID and saves
 * newBaseInfo, which step 3 leaves for it, to the local profile.
 */
package am.imsdk.avatar;

import am.imsdk.action.Action;
import am.imsdk.action.file.FileUploadRequest;
import am.imsdk.command.user.SetUserInfo;
import am.imsdk.photo.cache.ImagePhoto;
import am.imsdk.photo.cache.PhotoCache;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;
import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;

import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class AvatarUploadTask extends Action {
	@Override
	public final void onFinish() {
		// The local cache write needs both forms of the image, so a task given only buffer leaves
		// bitmap null and returns here without caching or saving anything.
		if (bitmap == null) {
			DTLog.e("mBitmap == null");
			return;
		}

		if (buffer == null) {
			DTLog.e("mBuffer == null");
			return;
		}

		if (buffer.length == 0) {
			DTLog.e("mBuffer.length == 0");
			return;
		}

		// 把原图写入本地缓存
		final ImagePhoto photo = PhotoCache.getInstance().getPhoto(fileID);
		photo.setBitmap(bitmap);
		photo.setBytes(buffer);
		photo.save();

		// 将新的信息，写入本地资料
		final UserInfo user = UserManager.getInstance().getCurrentUser();
		user.setBaseInfo(newBaseInfo);
		user.save();
		Log.d("imsdk", "==mNewBaseInfo:" + newBaseInfo);

	}

	private String newBaseInfo;

	public AvatarUploadTask() {
		stepCount = 3;

		// 该操作需要上传头像
		timeoutSeconds = 40;
	}

	@Override
	public final void checkParams() {
		// One input is enough: a bitmap alone is encoded in step 1, and a buffer alone skips
		// encoding.
		if (bitmap == null && buffer == null) {
			DTLog.w("doneWithIMSDKError!");
			failWithSdkError();
			return;
		}
	}

	@Override
	public final void runStep(final int nStep) {

		switch (nStep) {
		case 1:

			if (buffer == null || buffer.length == 0) {
				// Encoding runs asynchronously and nextStep is not called here; the encode task,
				// given this action, is what lets step 2 begin.
				final BitmapEncodeTask encode = new BitmapEncodeTask(this);
				encode.execute(bitmap);
				break;
			} else {
				nextStep();
			}

			break;

		case 2:
			final FileUploadRequest upload = new FileUploadRequest();

			upload.data = buffer;

			upload.failedListener = new FailedListener() {

				@Override
				public final void onActionFailed(final String errorMessage) {
					fail(errorMessage);
				}

			};

			upload.progressListener = new ProgressListener() {

				@Override
				public final void onProgress(final double percentage) {
					// 按数据大小折算进度
					setProgress(percentage * upload.getSize()
							/ (upload.getSize() + 150));

					DTLog.d("percentage:" + percentage);
				}

			};

			upload.doneEndListener = new DoneEndListener() {

				@Override
				public final void onActionDoneEnd() {
					fileID = upload.fileId;
					nextStep();
				}
			};

			upload.start();

			break;

		case 3:

			// If a different user has logged in since the task started, the task ends without
			// changing that user's profile.
			if (UserManager.getInstance().getCurrentUID() != getStartUid()) {
				done();
				return;
			}

			if (fileID == null) {
				DTLog.w("doneWithIMSDKError!");
				failWithSdkError();
				return;
			}

			if (fileID.length() == 0) {
				DTLog.w("doneWithIMSDKError!");
				failWithSdkError();
				return;
			}

			// 更新主要头像ID
			final SetUserInfo remote = new SetUserInfo();

			final UserInfo user = UserManager.getInstance().getCurrentUser();
			String baseInfo = user.getBaseInfo();

			JSONObject jsonObject = null;
			try {
				// Base info that is not valid JSON is replaced by an empty object, so only the "p"
				// key is sent.
				jsonObject = new JSONObject(baseInfo);
			} catch (final JSONException e) {
				jsonObject = new JSONObject();
			}

			try {
				jsonObject.put("p", fileID);
			} catch (final JSONException e) {
				e.printStackTrace();
				DTLog.w("doneWithIMSDKError!");
				failWithSdkError();
				return;
			}

			DTLog.d("upload mFileID: " + fileID);

			// Kept so that onFinish saves locally the same JSON the server was sent.
			newBaseInfo = jsonObject.toString();

			remote.baseInfo = jsonObject.toString();

			remote.commonFailedListener = new CommonFailedListener() {

				@Override
				public final void onCommonFailed(
						final CommonErrorInfo errorInfo, final long errorCode,
						final JSONObject jsonObject) {
					DTLog.w("doneWithIMSDKError!");
					failWithSdkError();
				}

			};

			remote.recvEndListener = new RecvEndListener() {

				@Override
				public final void onRecvEnd(final JSONObject jsonObject) {
					setProgress(100);
					done();
				}

			};

			remote.send();
			break;

		default:
			break;
		}

	}

	public Bitmap bitmap;
	public byte[] buffer;
	public String fileID;
}
