/*
 * A one-step Action that checks the file id, GETs the file from the file server using a request
 * built by FileUploadRequest.newRequest, which adds the login http token, and stores the response
 * bytes in buffer before finishing. PhotoDownloadTask reuses its static download.
 */
package am.imsdk.action.file;

import am.imsdk.action.Action;
import am.imsdk.audio.ParamJudge;
import am.imsdk.net.http.HttpHelper;
import am.imsdk.net.http.HttpResult;

import android.net.Uri;

/**
 * Downloads the bytes of fileId from the file server (GET {file_url}/download?fileid=...) into
 * buffer.
 */
public final class FileDownloadAction extends Action {
	public String fileId;
	/** Kept for the caller; the server needs only the id, so it is not sent. */
	public int fileType;
	public byte[] buffer;

	public FileDownloadAction() {
		stepCount = 1;
	}

	@Override
	public void checkParams() {
		if (!ParamJudge.isFileIDLegal(fileId)) {
			failWithSdkError();
		}
	}

	@Override
	public void runStep(int step) {
		download(this, fileId, new HttpHelper.ResultListener() {
			@Override
			public void onResult(HttpResult result) {
				// buffer is set before nextStep, so it is filled by the time the action finishes.
				buffer = result.getBytes();
				nextStep();
			}
		});
	}

	/** Downloads fileId for action; listener gets a 200 result on the main thread. */
	static void download(Action action, String fileId, HttpHelper.ResultListener listener) {
		// Uri.encode escapes the id so characters such as & or a space cannot break the query
		// string.
		HttpHelper.executeAsync(
				FileUploadRequest.newRequest("/download?fileid=" + Uri.encode(fileId)), action,
				listener);
	}
}
