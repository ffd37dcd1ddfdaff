package am.imsdk.api;

import am.imsdk.action.Action.DoneEndListener;
import am.imsdk.action.file.FileDownloadAction;

import imsdk.data.file.IMSDKFile.onDownloadFileListener;

/**
 * Keeps the task so its buffer is read only after the download has ended.
 */
final class DownloadDoneListener implements DoneEndListener {

    private final onDownloadFileListener listener;
    private final FileDownloadAction downloadTask;
    
    DownloadDoneListener(final onDownloadFileListener listener, final FileDownloadAction task) {
        this.listener = listener;
        this.downloadTask = task;
    }
    
    @Override
    public void onActionDoneEnd() {
        if (listener != null) {
            listener.onSuccess(downloadTask.buffer);
        }
    }
    
}
