/*
 * Holds the shared state and lookups for chat messages stored through JsonFileStore: sender,
 * content, timestamps and message ID, plus helpers that read structured fields out of the content.
 * For audio, photo, file-text and group membership messages, the content string is itself a JSON
 * object. getExtraData parses it on first use and caches it, and getFileId, getAudioDuration,
 * getGroupId and the operation getters read their keys from that cache. Type checks branch on
 * whether this is a UserMessage or a TeamMsg. When a key is missing, each getter falls back to the
 * raw content or to UserManager lookups, and it returns 0 or an empty string when nothing valid is
 * found.
 */
package am.imsdk.message.base;

import am.imsdk.audio.ParamJudge;
import am.imsdk.persist.JsonFileStore;
import am.imsdk.teammsg.TeamMsg;
import am.imsdk.teammsg.TeamMsg.TeamMsgType;
import am.imsdk.message.user.UserMessage;
import am.imsdk.message.user.UserMessage.UserMsgType;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMessage extends JsonFileStore {

    public final boolean isReceived() {
        return received;
    }

    /**
     * 是否为收到的消息
     */
    private boolean received;

    public final void setReceived(boolean received) {
        this.received = received;
    }

    /**
     * 内容
     */
    private String content = "";

    /**
     * 发送方的自定义用户ID
     */
    private String fromCustomUserId = "";

    public final String getFromCustomUserId() {
        return fromCustomUserId;
    }

    public final void setFromCustomUserId(String fromCustomUserId) {
        this.fromCustomUserId = fromCustomUserId;
    }

    /**
     * 发送方的客户端发送时间
     */
    private long clientSendTime;

    public final long getClientSendTime() {
        return clientSendTime;
    }

    public final void setClientSendTime(long clientSendTime) {
        this.clientSendTime = clientSendTime;
    }

    /**
     * 服务器发送时间
     */
    private long serverSendTime;

    public final long getServerSendTime() {
        return serverSendTime;
    }

    public final void setServerSendTime(long serverSendTime) {
        this.serverSendTime = serverSendTime;
    }

    /**
     * 消息ID
     */
    private long msgId;

    public final String getContent() {
        return content;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final long getMsgId() {
        return msgId;
    }

    public final void setMsgId(long msgId) {
        this.msgId = msgId;
    }



    /**
     * Parsed form of content, built by loadExtraData on first access and reused afterwards;
     * setContent does not clear it, so it reflects the content present at the first read.
     */
    private JSONObject extraData;

    private void setExtraData(JSONObject extraData) {
        this.extraData = extraData;
    }

    /**
     * Never returns null, because loadExtraData assigns an empty JSONObject before any early
     * return; message types without structured content therefore get an empty object rather than
     * null.
     */
    public final JSONObject getExtraData() {
        if (extraData != null) {
            return extraData;
        }

        this.loadExtraData();
        return this.extraData;
    }

    /**
     * @return key
     */
    public abstract String getMessageKey();

    /**
     * @return 获取发送方UID
     */
    public long getFromUid() {
        // An illegal custom ID is rejected before the lookup and yields 0, the value callers get
        // for a sender that cannot be resolved; UserMessage overrides this with a lookup across
        // several managers.
        if (!ParamJudge.isCustomUserIDLegal(getFromCustomUserId())) {
            DTLog.e("!IMParamJudge.isCustomUserIDLegal(mFromCustomUserID) , mFromCustomUserID="
                    + getFromCustomUserId());
            return 0;
        }

        return UserManager.getInstance().getUIDByCustomID(getFromCustomUserId());
    }

    private void loadExtraData() {
        if (this.extraData != null) {
            return;
        }

        // Assigned before the type and parse checks so every exit leaves a non-null object; if
        // parsing fails below, this empty object stays, because the constructor throws before the
        // assignment happens.
        this.extraData = new JSONObject();

        // 只有音频、照片、文件文本、新成员、移除成员及群通知类型的消息才可能有扩展内容
        if (this instanceof TeamMsg) {
            TeamMsg teamMsg = (TeamMsg) this;
            // For a TeamMsg, new-user and user-removed notices also carry JSON; any other non-file
            // team type keeps the empty object.
            if (!isAudioType() && !isPhotoType() && !isFileTextType()
                    && teamMsg.getTeamMsgType() != TeamMsgType.IMSDKGroupNewUser
                    && teamMsg.getTeamMsgType() != TeamMsgType.IMSDKGroupUserRemoved) {
                return;
            }
        }

        // A UserMessage uses its own group notice types (added to or removed from a group) instead
        // of the team membership types; a message that is neither subclass passes both checks and
        // goes straight to parsing.
        if (this instanceof UserMessage) {
            UserMessage userMsg = (UserMessage) this;
            if (!isAudioType() && !isPhotoType() && !isFileTextType()
                    && userMsg.getUserMsgType() != UserMsgType.IMSDKGroupNoticeBeAdded
                    && userMsg.getUserMsgType() != UserMsgType.IMSDKGroupNoticeBeRemoved) {
                return;
            }
        }

        // Empty content leaves the empty object, so later getString calls throw JSONException and
        // each getter takes its fallback path.
        if (this.content == null || this.content.length() == 0) {
            DTLog.e("mContent == null");
            return;
        }

        try {
            this.extraData = new JSONObject(this.content);
        } catch (JSONException e) {
            e.printStackTrace();
            DTLog.e("new JSONObject JSONException ! mContent=" + this.content);
        }
    }

    /**
     * Compares against the subclass's own enum; for a message that is neither UserMessage nor
     * TeamMsg it logs and returns false, as the photo and file-text checks below also do.
     */
    private boolean isAudioType() {
        UserMsgType msgType;
        if (this instanceof UserMessage) {
            UserMessage userMsg = (UserMessage) this;
            msgType = userMsg.getUserMsgType();
            if (msgType == UserMsgType.Audio) {
                return true;
            } else {
                return false;
            }
        }

        if (this instanceof TeamMsg) {
            TeamMsg teamMsg = (TeamMsg) this;
            TeamMsgType teamMsgType = teamMsg.getTeamMsgType();
            if (teamMsgType == TeamMsgType.Audio) {
                return true;
            } else {
                return false;
            }
        }

        DTLog.e("!(this instanceof IMTeamMsg)");
        return false;
    }

    private boolean isPhotoType() {
        UserMsgType msgType;

        if (this instanceof UserMessage) {
            UserMessage userMsg = (UserMessage) this;
            msgType = userMsg.getUserMsgType();
            if (msgType == UserMsgType.Photo) {
                return true;
            } else {
                return false;
            }
        }

        if (this instanceof TeamMsg) {
            TeamMsg teamMsg = (TeamMsg) this;
            TeamMsgType teamMsgType = teamMsg.getTeamMsgType();
            if (teamMsgType == TeamMsgType.Photo) {
                return true;
            } else {
                return false;
            }
        }

        DTLog.e("!(this instanceof IMTeamMsg)");
        return false;
    }

    /**
     * The UserMessage set includes CustomViewFileText, while a TeamMsg counts only NormalFileText
     * and CustomFileText.
     */
    private boolean isFileTextType() {
        UserMsgType msgType;

        if (this instanceof UserMessage) {
            UserMessage userMsg = (UserMessage) this;
            msgType = userMsg.getUserMsgType();
            if (msgType == UserMsgType.NormalFileText
                    || msgType == UserMsgType.CustomFileText
                    || msgType == UserMsgType.CustomViewFileText) {
                return true;
            } else {
                return false;
            }
        }

        if (this instanceof TeamMsg) {
            TeamMsg teamMsg = (TeamMsg) this;
            TeamMsgType teamMsgType = teamMsg.getTeamMsgType();
            if (teamMsgType == TeamMsgType.NormalFileText
                    || teamMsgType == TeamMsgType.CustomFileText) {
                return true;
            } else {
                return false;
            }
        }

        DTLog.e("!(this instanceof IMTeamMsg)");
        return false;
    }

    /**
     * True for audio, photo and file-text messages, the types whose JSON content is expected to
     * hold a fileID.
     */
    private boolean isFileMessage() {
        return (isAudioType() || isPhotoType() || isFileTextType());
    }

    /**
     * @return 获取FileID
     */
    public final String getFileId() {
        // 判断消息是否应该有FileID
        if (!isFileMessage()) {
            DTLog.e("!shouldHasFileID()");
            return "";
        }

        String fileID;
        // If the fileID key is absent or the content is not JSON, the raw content itself is taken
        // as the file ID.
        try {
            fileID = getExtraData().getString("fileID");
        } catch (JSONException e) {
            e.printStackTrace();
            fileID = this.content;
        }

        // Both the parsed value and the fallback value must pass this check; anything else yields
        // an empty string.
        if (!ParamJudge.isFileIDLegal(fileID)) {
            DTLog.e("!IMParamJudge.isFileIDLegal(fileID) , fileID=" + fileID);
            return "";
        }

        return fileID;
    }

    /**
     * @param fileId FileID
     */
    public final void setFileId(String fileId) {
        // 判断一下FileID
        if (!ParamJudge.isFileIDLegal(fileId)) {
            DTLog.e("!IMParamJudge.isFileIDLegal(fileID), fileID=" + fileId);
            return;
        }

        try {
            // Writes into the cached extraData, so later getFileId calls see the new ID at once.
            getExtraData().put("fileID", fileId);

            // A copy is taken so the progress removal affects only the stored content: org.json's
            // put with a null value removes the key, so content loses progress while the cached
            // extraData keeps it.
            JSONObject newExtraData = new JSONObject(getExtraData().toString());
            newExtraData.put("progress", null);
            this.content = newExtraData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            DTLog.e("JSONException ! fileID=" + fileId + " getExtraData().toString()="
                    + getExtraData().toString());
        }
    }

    /**
     * 获取语音时长
     * @return 获取语音时长
     */
    public final long getAudioDuration() {
        // 判断消息是不是语音消息
        boolean isAudioMsg;
        // Only audio messages have a duration; UserMessage and TeamMsg of any other type log and
        // return 0, as does any other subclass.
        if (this instanceof UserMessage) {
            UserMessage userMsg = (UserMessage) this;
            isAudioMsg = (userMsg.getUserMsgType() == UserMsgType.Audio);
            if (!isAudioMsg) {
                DTLog.e("userMsg.mUserMsgType != UserMsgType.Audio "
                        + ", userMsg.mUserMsgType=" + userMsg.getUserMsgType());
                return 0L;
            }
        } else if (this instanceof TeamMsg) {
            TeamMsg teamMsg = (TeamMsg) this;
            isAudioMsg = (teamMsg.getTeamMsgType() == TeamMsgType.Audio);
            if (!isAudioMsg) {
                DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Audio "
                        + ", teamMsg.mTeamMsgType=" + teamMsg.getTeamMsgType());
                return 0L;
            }
        } else {
            DTLog.e("!(this instanceof IMTeamMsg)");
            return 0L;
        }

        if (this.extraData == null) {
            this.loadExtraData();
        }

        if (this.extraData == null) {
            DTLog.e("mExtraData == null");
            return 0L;
        }

        long duration = 0;
        try {
            // A missing durationInMilliSeconds key or a parse error leaves 0, which the rounding
            // below turns into 1 second.
            if (this.extraData.has("durationInMilliSeconds")) {
                duration = this.extraData.getLong("durationInMilliSeconds");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Rounds milliseconds to the nearest second, with halves rounding up: 1499 gives 1, 1500
        // gives 2, and 400 gives 0, which is raised to 1, so a short or missing duration reports
        // one second.
        duration = (duration + 500) / 1000;
        if (duration == 0) {
            duration = 1;
        }

        return duration;
    }

    /**
     * 获取群ID
     * @return 获取群ID
     */
    public final String getGroupId() {
        // 判断消息应该是什么类型
        boolean shouldHasGroupID = false;
        // For a UserMessage, only the added and removed group notices carry a group ID; every
        // other user type logs and returns an empty string.
        if (this instanceof UserMessage) {
            UserMessage userMsg = (UserMessage) this;
            if (userMsg.getUserMsgType() == UserMsgType.IMSDKGroupNoticeBeAdded
                    || userMsg.getUserMsgType() == UserMsgType.IMSDKGroupNoticeBeRemoved) {
                shouldHasGroupID = true;
            }

            if (!shouldHasGroupID) {
                DTLog.e("userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeAdded "
                        + "&& userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeRemoved "
                        + ",userMsg.mUserMsgType=" + userMsg.getUserMsgType());
                return "";
            }

            String groupID = "";
            // Tries the groupID key in the JSON content first, then falls back to the whole
            // content string if that string alone is a legal group ID.
            try {
                groupID = this.getExtraData().getString("groupID");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (ParamJudge.isGroupIDLegal(groupID)) {
                return groupID;
            }

            if (ParamJudge.isGroupIDLegal(this.content)) {
                return this.content;
            }

            DTLog.e("!IMParamJudge.isGroupIDLegal(mContent)");
            return "";
        } else if (this instanceof TeamMsg) {
            TeamMsg teamMsg = (TeamMsg) this;
            // A TeamMsg takes its group ID from its numeric team ID rendered in decimal, with no
            // legality check.
            return String.valueOf(teamMsg.getTeamId());
        } else {
            DTLog.e("!(this instanceof IMTeamMsg)");
            return "";
        }
    }

    /**
     * 触发新用户和删除用户的消息才会有这个属性
     * @return 获取操作uid
     */
    public final long getOperationUid() {
        // 先判断一下消息是不是“包含了新用户和删除用户”
        boolean shouldHasOperationUser = isOperationType();
        if (!shouldHasOperationUser) {
            DTLog.e("!shouldHasOperationUser()");
            return 0;
        }

        long operationUID = 0;
        // A nonzero uid key in the JSON wins; when it is missing or 0, the custom user ID from
        // getOperationCustomUserId is resolved through UserManager instead, e.g. content holding
        // customUserID u1 and no uid leads to a lookup of u1.
        try {
            operationUID = this.getExtraData().getLong("uid");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (operationUID != 0) {
            return operationUID;
        }

        String customUserID = this.getOperationCustomUserId();
        if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
            DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID) "
                    + ", customUserID=" + customUserID);
            return 0;
        }

        operationUID = UserManager.getInstance().getUIDByCustomID(customUserID);
        return operationUID;
    }

    /**
     * @return 消息是否有UID和CustomUserID
     */
    private boolean isOperationType() {
        // Only team membership changes (new user, user removed) carry an operation user; every
        // UserMessage returns false here.
        if (!(this instanceof TeamMsg)) {
            return false;
        }

        TeamMsg teamMsg = (TeamMsg) this;
        TeamMsgType teamMsgType = teamMsg.getTeamMsgType();
        if (teamMsgType == TeamMsgType.IMSDKGroupNewUser
                || teamMsgType == TeamMsgType.IMSDKGroupUserRemoved) {
            return true;
        }

        return false;
    }

    /**
     * 触发新用户和删除用户的消息才会有这个属性
     * @return 获取操作用户的CustomUserID
     */
    public final String getOperationCustomUserId() {
        // 先判断一下消息是不是“包含了新用户和删除用户”
        boolean shouldHasOperationUser = isOperationType();
        if (!shouldHasOperationUser) {
            DTLog.e("!shouldHasOperationUser()");
            return "";
        }

        String operationUser = "";
        try {
            // Same two-step lookup as getGroupId: the customUserID key first, then the whole
            // content if it is a legal custom user ID.
            operationUser = this.getExtraData().getString("customUserID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (ParamJudge.isCustomUserIDLegal(operationUser)) {
            return operationUser;
        }

        if (ParamJudge.isCustomUserIDLegal(this.content)) {
            return this.content;
        }

        DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID)");
        return "";
    }
}
