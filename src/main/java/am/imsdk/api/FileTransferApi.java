/*
 * Holds the static file upload and download entry points. An instance is also a progress listener
 * that relays progress values to an image-download listener, which is how
 * CommunityApi.downloadImage uses it. Each transfer builds an action, attaches failure, progress
 * and completion listeners, then starts it.
 */
package am.imsdk.api;

import am.imsdk.action.Action;
import am.imsdk.action.file.FileDownloadAction;
import am.imsdk.action.file.FileUploadRequest;

import android.text.TextUtils;

import imsdk.data.community.IMCommunity;
import imsdk.data.file.IMSDKFile;

public class FileTransferApi implements Action.ProgressListener
{

    private final IMCommunity.onDownloadImageListener listener;
    FileTransferApi(IMCommunity.onDownloadImageListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void onProgress(double progress) {
        listener.onProgress(progress);
    }

    public FileTransferApi()
    {
        this.listener = null;
    }

    /**
     * The 30-second timeout is fixed regardless of the byte array's length; the done listener
     * receives the request object.
     */
    public static void uploadFile(byte[] fileBytes, IMSDKFile.onUploadFileListener listener) {
        FileUploadRequest request = new FileUploadRequest();
        request.data = fileBytes;
        request.timeoutSeconds = 30L;

        request.failedListener = new UploadFailureListener(listener);
        request.progressListener = new UploadProgressListener(listener);
        request.doneEndListener = new UploadDoneListener(listener, request);

        request.start();
    }

    public static void downloadFile(String resourceId, IMSDKFile.onDownloadFileListener listener) {
    	// An empty or null id is reported with code 1003 only when a listener exists; with no
    	// listener the download still starts.
    	if (TextUtils.isEmpty(resourceId)) {
    		if (null != listener) {
    			listener.onFailure(1003, "params is null");
    			return;
    		}
    	}
    	
        FileDownloadAction action = new FileDownloadAction();
        action.fileId = resourceId;
        action.timeoutSeconds = 60L;

        action.failedListener = new DownloadFailureListener(listener);
        action.progressListener = new DownloadProgressListener(listener);
        action.doneEndListener = new DownloadDoneListener(listener, action);

        action.start();
    }
}
