package am.imsdk.api;

import am.imsdk.action.Action;
import am.imsdk.action.file.FileDownloadAction;

import imsdk.data.IMMyself;

final class DownloadDoneAdapter implements Action.DoneEndListener {
    private final IMMyself.OnActionDownloadProgressListener listener;
    private final FileDownloadAction downloadTask;

    DownloadDoneAdapter(IMMyself.OnActionDownloadProgressListener listener, FileDownloadAction downloadTask) {
        this.listener = listener;
        this.downloadTask = downloadTask;
    }

    @Override
    public void onActionDoneEnd() {
        listener.onSuccess(downloadTask.buffer);
    }
}
