package am.imsdk.api;

import am.imsdk.action.Action.ProgressListener;

import imsdk.data.file.IMSDKFile.onDownloadFileListener;

final class DownloadProgressListener implements ProgressListener {

    private final onDownloadFileListener listener;
    
    DownloadProgressListener(final onDownloadFileListener listener) {
        this.listener = listener;
    }
    
    /**
     * Forwards the task's 0-100 progress as a 0-1.0 fraction and drops it when no listener is set.
     */
    @Override
    public void onProgress(double progress) {
        if (listener != null) {
            listener.onProgress(progress / 100);
        }
    }
    
}
