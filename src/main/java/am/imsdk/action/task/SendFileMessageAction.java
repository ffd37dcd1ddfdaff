/*
 * Sends a team message, uploading its payload first when it has one. Step 1 chooses the bytes by
 * message type: long Normal or Custom text becomes a file text wrapped in a new file-text message,
 * while Audio and Photo use their cached bytes. After upload, the cached item is moved to the
 * server file id, and that id is set on the message to send. Step 2 hands that message to
 * SendTeamMsgAction. The state of message is saved as 1 on start, 0 on finish and -1 on failure.
 */
package am.imsdk.action.task;

import am.imsdk.action.Action;
import am.imsdk.action.file.FileUploadRequest;
import am.imsdk.audio.ParamJudge;
import am.imsdk.audio2.AudioItem;
import am.imsdk.audio2.AudioManager;
import am.imsdk.photo.cache.ImagePhoto;
import am.imsdk.photo.cache.PhotoCache;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;
import am.imsdk.teammsg.TeamMsg;
import am.imsdk.teammsg.TeamMsgManager;

import imsdk.data.IMMyself;

import java.io.UnsupportedEncodingException;

/**
 * Sends a team message whose payload may need an upload first: long text, audio or photo. Step 1
 * uploads, and step 2 sends through SendTeamMsgAction.
 */
public final class SendFileMessageAction extends Action {
    /**
     * Same 400-character limit as SendTeamMsgAction. Text at or below it is sent without upload.
     */
    static final int MAX_TEXT_LENGTH = 400;

    /**
     * The caller's message; its state is saved at each stage so progress is persisted.
     */
    public TeamMsg message;

    /**
     * Upload payload set in step 1: the Base64 text as UTF-8 bytes, or raw audio or photo bytes.
     */
    private byte[] encodedBytes;
    /**
     * Message sent in step 2 when set: a new file-text message for long text, or message itself
     * after an audio or photo upload; it stays null when nothing was uploaded.
     */
    private TeamMsg fileMessage;

    public SendFileMessageAction() {
        super();
        this.stepCount = 2;
    }

    @Override
    public final void start() {
        // Checked here as well as in checkParams, because the lines after super.start()
        // dereference message.
        if(this.message == null) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        super.start();

        this.message.setState(1);
        this.message.save();
    }

    @Override
    public final void onFinish() {
        // Uses the same length test as step 1. When it is true, fileMessage was sent in place of
        // message, so fileMessage is marked 0 and its server msg id and send time are copied onto
        // message. For example, 401 characters take this branch and 400 do not.
        if(this.message.getContent().length() > MAX_TEXT_LENGTH) {
            this.fileMessage.setState(0);
            this.fileMessage.save();

            this.message.setMsgId(this.fileMessage.getMsgId());
            this.message.setServerSendTime(this.fileMessage
                    .getServerSendTime());
        }

        // The message is confirmed with TeamMsgManager before its own state is set to 0.
        TeamMsgManager.getInstance().confirmSentMsg(this.message);

        this.message.setState(0);
        this.message.save();
    }

    @Override
    public final void onFailed(String errMsg) {
        // Failure at any stage, including upload or the inner send, marks the caller's message -1.
        this.message.setState(-1);
        this.message.save();
    }

    @Override
    public final void checkParams() {
        if(this.message == null) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        if(this.message.getTeamMsgType() == null) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        if(this.message.getTeamMsgType() == TeamMsg.TeamMsgType.Unit) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        if(this.message.isReceived()) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        if(!ParamJudge.isTeamIDLegal(this.message.getTeamId())) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        // A null content becomes "", so the length tests in runStep and onFinish never get null.
        if(this.message.getContent() == null) {
            this.message.setContent("");
        }

        // A zero client send time is rejected here and again by SendTeamMsgAction.
        if(this.message.getClientSendTime() == 0L) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }
    }

    @Override
    public final void runStep(int stepIndex) {
        switch(stepIndex) {
        case 1: {
            switch(this.message.getTeamMsgType()) {
            case Normal: {
                /* falls through to Custom */
            }
            case Custom: {
                /*
                 * short text is sent as it is; longer text is stored as a file text and uploaded first
                 */

                if(this.message.getContent().length() <= MAX_TEXT_LENGTH) {
                    /* short enough, nothing to upload */
                    this.nextStep();
                    return;
                }

                // The file text is saved before upload; the done listener later loads it and moves
                // it to the server file id.
                FileText fileText = FileTextManager
                        .getInstance().createFileText(this.message.getContent());
                fileText.save();

                try {
                    // The uploaded bytes are the Base64 form of the text, encoded as UTF-8.
                    this.encodedBytes = DTTool.getBase64EncodedString(
                            fileText.getText()).getBytes("UTF8");
                }
                catch(UnsupportedEncodingException e) {
                    e.printStackTrace();
                    DTLog.w("doneWithIMSDKError!");
                    this.failWithSdkError();
                    return;
                }

                // fileMessage copies sender, team and client send time from message so it passes
                // the checks in SendTeamMsgAction.
                this.fileMessage = new TeamMsg();
                // The file-text message takes its sender from the current user, not from message.
                this.fileMessage.setFromCustomUserId(IMMyself.getCustomUserID());
                this.fileMessage.setTeamID(this.message.getTeamId());
                this.fileMessage.setClientSendTime(this.message
                        .getClientSendTime());

                // The file-text type follows the original: Normal gives NormalFileText and Custom
                // gives CustomFileText.
                if(this.message.getTeamMsgType() == TeamMsg.TeamMsgType.Normal) {
                    this.fileMessage
                            .setTeamMsgType(TeamMsg.TeamMsgType.NormalFileText);
                }
                else {
                    this.fileMessage
                            .setTeamMsgType(TeamMsg.TeamMsgType.CustomFileText);
                }

                // The sent content is the file text's file id, not the long text.
                this.fileMessage.setContent(fileText.getFileId());

                break;
            }
            case Audio: {
                AudioItem item = AudioManager.getInstance().getAudio(
                        this.message.getFileId());
                // Audio with missing or empty data is loaded first, then saved if it is not yet
                // stored, so the upload uses stored bytes.
                if((item.getData() == null) || (item.getData().length == 0)) {
                    item.load();
                }
                if(!item.exists()) {
                    item.save();
                }

                this.encodedBytes = item.getData();

                break;
            }
            case Photo: {
                ImagePhoto photo = PhotoCache.getInstance().getPhoto(
                        this.message.getFileId());
                // For a photo, a failed load ends the action with an SDK error before anything is
                // uploaded.
                if((photo.getBytes() == null) || (photo.getSize() == 0L)) {
                    if(!photo.load()) {
                        DTLog.w("doneWithIMSDKError!");
                        this.failWithSdkError();
                        return;
                    }
                }
                if(!photo.exists()) {
                    photo.save();
                }

                this.encodedBytes = photo.getBytes();

                break;
            }
            // Any type other than Normal, Custom, Audio or Photo has nothing to upload and goes
            // straight to step 2 with message itself.
            default: {
                this.nextStep();
                return;
            }
            }

            // Reached only for long text, audio and photo. An upload failure fails this action
            // with the upload's error message.
            FileUploadRequest upload = new FileUploadRequest();

            upload.failedEndListener = new FailedEndListener() {
                @Override
                public final void onActionFailedEnd(String errMsg) {
                    fail(errMsg);
                }
            };

            upload.doneEndListener = new DoneEndListener() {
                @Override
                public final void onActionDoneEnd() {
                    // After upload, the local cached copy is moved from its local key to
                    // upload.fileId, so later lookups by the server id find it.
                    switch(message.getTeamMsgType()) {
                    case Normal: {
                        /* falls through to Custom */
                    }
                    case Custom: {
                        if(fileMessage == null) {
                            DTLog.w("doneWithIMSDKError!");
                            failWithSdkError();
                            return;
                        }
                        FileText fileText = FileTextManager
                                .getInstance().getFileText(
                                        fileMessage.getFileId());
                        if(fileText == null) {
                            DTLog.w("doneWithIMSDKError!");
                            failWithSdkError();
                            return;
                        }
                        if(!fileText.exists()) {
                            DTLog.w("doneWithIMSDKError!");
                            failWithSdkError();
                            return;
                        }
                        // The file text is loaded, rekeyed in FileTextManager from its old id to
                        // the server id, and saved under the new id.
                        fileText.load();
                        FileTextManager.getInstance().rekeyFileText(
                                fileText.getFileId(), upload.fileId);
                        fileText.setFileId(upload.fileId);
                        fileText.save();

                        break;
                    }
                    case Audio: {
                        // For audio and photo, the original message itself becomes fileMessage, so
                        // step 2 sends it carrying the server file id.
                        fileMessage = message;

                        AudioItem item = AudioManager.getInstance().getAudio(
                                message.getFileId());
                        // The item is deleted under its old key, then renamed in AudioManager and
                        // saved again under upload.fileId.
                        item.delete();
                        AudioManager.getInstance().renameKey(
                                item.getKey(), upload.fileId);
                        item.setKey(upload.fileId);
                        item.save();

                        break;
                    }
                    case Photo: {
                        fileMessage = message;

                        ImagePhoto photo = PhotoCache.getInstance().getPhoto(
                                message.getFileId());
                        // Same move as for audio: delete under the old id, rename in PhotoCache,
                        // then save under upload.fileId.
                        photo.delete();
                        PhotoCache.getInstance().renamePhoto(
                                photo.getFileId(), upload.fileId);
                        photo.setFileId(upload.fileId);
                        photo.save();

                        break;
                    }
                    default: {
                        DTLog.w("doneWithIMSDKError!");
                        failWithSdkError();
                        return;
                    }
                    }

                    if(fileMessage == null) {
                        DTLog.w("doneWithIMSDKError!");
                        failWithSdkError();
                        return;
                    }

                    // The server file id goes on whichever message step 2 will send.
                    fileMessage.setFileId(upload.fileId);

                    nextStep();
                }
            };

            // encodedBytes was filled by the type branch above before the upload starts.
            upload.data = this.encodedBytes;
            upload.start();

            break;
        }
        case 2: {
            SendTeamMsgAction action = new SendTeamMsgAction();
            // fileMessage is null only when step 1 skipped the upload, so message is sent as it
            // is.
            if(this.fileMessage != null) {
                action.message = this.fileMessage;
            }
            else {
                action.message = this.message;
            }
            // The inner action's outcome is passed up: its done ends this action as done, and its
            // failure fails this action with the same message.
            action.doneEndListener = new DoneEndListener() {
                @Override
                public final void onActionDoneEnd() {
                    done();
                }
            };
            action.failedEndListener = new FailedEndListener() {
                @Override
                public final void onActionFailedEnd(String errMsg) {
                    fail(errMsg);
                }
            };
            action.start();
        }
        }
    }
}
