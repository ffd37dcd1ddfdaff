/*
 * Starts file uploads and downloads as background tasks and connects each task's failure, progress
 * and completion callbacks to small listener adapters in this package. Uploads send the raw bytes
 * with a 30-second timeout and report the new file id. Downloads fetch by id with a 60-second
 * timeout and report the received buffer.
 */
package am.imsdk.api;

import am.imsdk.action.file.FileDownloadAction;
import am.imsdk.action.file.FileUploadRequest;

import android.text.TextUtils;

import imsdk.data.file.IMSDKFile.onDownloadFileListener;
import imsdk.data.file.IMSDKFile.onUploadFileListener;

public final class FileTransfers {

    public static void uploadFile(final byte[] data, final onUploadFileListener callback) {
        final FileUploadRequest task = new FileUploadRequest();
        task.data = data;
        task.timeoutSeconds = 30L;
        
        task.failedListener = new UploadFailureListener(callback);
        task.progressListener = new UploadProgressListener(callback);
        // The done listener keeps the task itself so it can read the task's fileId once the upload
        // has finished.
        task.doneEndListener = new UploadDoneListener(callback, task);
        
        task.start();
    }
    
    public static void downloadFile(final String uuid, final onDownloadFileListener callback) {
        // When a callback is present, an empty id is refused with code 1003 before any task is
        // created.
        if (TextUtils.isEmpty(uuid) && callback != null) {
            callback.onFailure(1003, "params is null");
            return;
        }
        
        final FileDownloadAction task = new FileDownloadAction();
        task.fileId = uuid;
        task.timeoutSeconds = 60L;
        
        task.failedListener = new DownloadFailureListener(callback);
        task.progressListener = new DownloadProgressListener(callback);
        task.doneEndListener = new DownloadDoneListener(callback, task);
        
        task.start();
    }
    
}
