package am.imsdk.api;

import am.imsdk.action.Action;

import imsdk.data.IMMyself;

final class DownloadProgressAdapter implements Action.ProgressListener {
    private final IMMyself.OnActionDownloadProgressListener listener;

    DownloadProgressAdapter(IMMyself.OnActionDownloadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgress(double progress) {
        this.listener.onProgress(progress);
    }
}
