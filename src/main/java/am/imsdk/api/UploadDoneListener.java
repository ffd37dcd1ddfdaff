/*
 * Reports a finished upload by passing the task's fileId to the caller's listener. It keeps the
 * task because that id is read only when completion is signalled.
 */
package am.imsdk.api;

import am.imsdk.action.Action.DoneEndListener;
import am.imsdk.action.file.FileUploadRequest;

import imsdk.data.file.IMSDKFile.onUploadFileListener;

final class UploadDoneListener implements DoneEndListener {

    private final onUploadFileListener listener;
    private final FileUploadRequest uploadTask;
    
    UploadDoneListener(final onUploadFileListener listener, final FileUploadRequest task) {
        this.listener = listener;
        this.uploadTask = task;
    }
    
    @Override
    public void onActionDoneEnd() {
        if (listener != null) {
            listener.onSuccess(uploadTask.fileId);
        }
    }
    
}
