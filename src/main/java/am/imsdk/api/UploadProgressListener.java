package am.imsdk.api;

import am.imsdk.action.Action.ProgressListener;

import imsdk.data.file.IMSDKFile.onUploadFileListener;

final class UploadProgressListener implements ProgressListener {

    private final onUploadFileListener listener;
    
    UploadProgressListener(final onUploadFileListener listener) {
        this.listener = listener;
    }
    
    /**
     * Passes the task's progress value through unchanged and drops it when no listener is set.
     */
    @Override
    public void onProgress(double progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }
    
}
