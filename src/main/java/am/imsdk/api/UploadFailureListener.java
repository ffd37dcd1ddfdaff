/*
 * Turns an upload task's failure into code 1001 with a fixed message for the caller. It logs the
 * task's real error text whether or not a listener is set.
 */
package am.imsdk.api;

import am.imsdk.action.Action.FailedListener;
import am.imsdk.t.DTLog;

import imsdk.data.file.IMSDKFile.onUploadFileListener;

final class UploadFailureListener implements FailedListener {

    private final onUploadFileListener listener;
    
    UploadFailureListener(final onUploadFileListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onActionFailed(String error) {
        if (listener != null) {
            listener.onFailure(1001, "upload file error!");
        }
        
        DTLog.e("upload file error! error=" + error);
    }
    
}
