package am.imsdk.api;

import am.imsdk.action.Action;
import am.imsdk.action.file.FileDownloadAction;

import imsdk.data.IMMyself;

final class DownloadDoneAdapter implements Action.DoneEndListener {
    private final IMMyself.OnActionDownloadProgressListener listener;
    private final FileDownloadAction photoTask;

    DownloadDoneAdapter(IMMyself.OnActionDownloadProgressListener listener, FileDownloadAction photoTask) {
        this.listener = listener;
        this.photoTask = photoTask;
    }

    @Override
    public void onActionDoneEnd() {
        listener.onSuccess(photoTask.buffer);
    }
}
