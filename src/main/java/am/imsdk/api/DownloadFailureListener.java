/*
 * Passes a download task's failure to the caller's listener as code 1001 with the task's own error
 * text, and does nothing when no listener is set.
 */
package am.imsdk.api;

import am.imsdk.action.Action.FailedListener;

import imsdk.data.file.IMSDKFile.onDownloadFileListener;

final class DownloadFailureListener implements FailedListener {

    private final onDownloadFileListener listener;
    
    DownloadFailureListener(final onDownloadFileListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onActionFailed(String error) {
        if (listener != null) {
            listener.onFailure(1001, error);
        }
    }

}
