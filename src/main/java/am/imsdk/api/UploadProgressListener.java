package am.imsdk.api;

import am.imsdk.action.Action.ProgressListener;

import imsdk.data.file.IMSDKFile.onUploadFileListener;

final class UploadProgressListener implements ProgressListener {

    private final onUploadFileListener listener;
    
    UploadProgressListener(final onUploadFileListener listener) {
        this.listener = listener;
    }
    
    /**
     * Passes the task's 0-100 progress on as a 0-1.0 fraction and drops it when no listener is set.
     */
    @Override
    public void onProgress(double progress) {
        if (listener != null) {
            listener.onProgress(progress / 100);
        }
    }
    
}
