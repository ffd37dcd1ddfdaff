/*
 * A one-step Action that posts data as the raw request body to the file server and takes "fileid"
 * from the JSON answer into fileId. Its newRequest builds every file server request, downloads
 * included, from the file_url property and the last login's http token.
 */
package am.imsdk.action.file;

import am.client.core.app.env.AppEnv;
import am.imsdk.action.Action;
import am.imsdk.audio.AppSettings;
import am.imsdk.net.http.HttpHelper;
import am.imsdk.net.http.HttpResult;
import am.lib.core.net.http.RootHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads data to the file server (POST {file_url}/upload); when done, fileId holds the id the
 * server gave it.
 */
public final class FileUploadRequest extends Action {
	public byte[] data;
	public String fileId;

	public FileUploadRequest() {
		stepCount = 1;
	}

	public long getSize() {
		// 0 when no data is set yet.
		return data == null ? 0 : data.length;
	}

	@Override
	public void checkParams() {
		// Missing data fails before any request is made; an empty array passes.
		if (data == null) {
			failWithSdkError();
		}
	}

	@Override
	public void runStep(int step) {
		RootHttpRequest request = newRequest("/upload");
		request.setBody(data);
		HttpHelper.executeAsync(request, this, new HttpHelper.ResultListener() {
			@Override
			public void onResult(HttpResult result) {
				try {
					// An answer that is not JSON or lacks fileid fails as a server error, and
					// nextStep is skipped.
					fileId = new JSONObject(result.getBody()).getString("fileid");
				} catch (JSONException e) {
					failWithServerError();
					return;
				}
				nextStep();
			}
		});
	}

	/** A request to the file server carrying the http token of the last login. */
	static RootHttpRequest newRequest(String path) {
		RootHttpRequest request = new RootHttpRequest(
				AppEnv.getProperties().getProperty("file_url") + path);
		request.addHeader("httptoken", AppSettings.getInstance().getLastLoginHttptoken());
		return request;
	}
}
