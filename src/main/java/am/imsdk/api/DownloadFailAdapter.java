package am.imsdk.api;

import am.imsdk.action.Action;

import imsdk.data.IMMyself;

final class DownloadFailAdapter implements Action.FailedListener {
    private final IMMyself.OnActionDownloadProgressListener listener;

    DownloadFailAdapter(IMMyself.OnActionDownloadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActionFailed(String failedInfo) {
        listener.onFailure(failedInfo);
    }
}
