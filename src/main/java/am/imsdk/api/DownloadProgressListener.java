package am.imsdk.api;

import am.imsdk.action.Action.ProgressListener;

import imsdk.data.file.IMSDKFile.onDownloadFileListener;

final class DownloadProgressListener implements ProgressListener {

    private final onDownloadFileListener listener;
    
    DownloadProgressListener(final onDownloadFileListener listener) {
        this.listener = listener;
    }
    
    /**
     * Forwards progress unchanged and drops it when no listener is set.
     */
    @Override
    public void onProgress(double progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }
    
}
