/*
 * One-to-one chat message that adds the recipient's custom user ID, a UserMsgType, a send status
 * and a lazily built IMChatMessage view to BaseMessage. parseRecvJson fills an instance from a
 * server payload and turns numeric UIDs into custom user IDs; toJson and fromJson round-trip the
 * fields for local storage. The storage overrides place each message under the current user's UID
 * and the conversation partner from getOppositeCustomUserId. The file name comes from the message
 * ID or, for an unsent message, its client send time. Several of these reads go through
 * UserManager, so results depend on who is logged in when they run.
 */
package am.imsdk.message.user;

import am.imsdk.message.base.BaseMessage;
import am.imsdk.customerservice.CustomerServiceManager;
import am.imsdk.servicenumber.ServiceNumberManager;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.util.SparseArray;

import imsdk.data.localchatmessagehistory.IMChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserMessage extends BaseMessage {
    private boolean showMsgTime;
    private String toCustomUserId;
    private UserMsgType msgType;
    /**
     * parseRecvJson resets this to 0 only after every step succeeds; other values arrive only
     * through setSendStatus.
     */
    private int sendStatus;
    private IMChatMessage chatMessage;

    public final boolean isShowMsgTime() {
        return showMsgTime;
    }

    public final void setShowMsgTime(boolean showMsgTime) {
        this.showMsgTime = showMsgTime;
    }

    public UserMessage() {
        this.toCustomUserId = "";
        this.msgType = UserMsgType.Normal;
        this.sendStatus = 0;
    }

    public final String getToCustomUserId() {
        return toCustomUserId;
    }

    public final void setToCustomUserId(String toCustomUserId) {
        this.toCustomUserId = toCustomUserId;
    }

    public final UserMsgType getUserMsgType() {
        return msgType;
    }

    public final void setMsgType(UserMsgType msgType) {
        this.msgType = msgType;
    }

    public final int getSendStatus() {
        return sendStatus;
    }

    public final void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    /**
     * Creates the IMChatMessage wrapper on the first call and returns that same instance
     * afterwards.
     */
    public final IMChatMessage getChatMessage() {
        if (chatMessage != null) {
            return chatMessage;
        }

        chatMessage = new IMChatMessage(this);
        return chatMessage;
    }

    private void setIMChatMessage(IMChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    // 用户消息类型，code 对应收到消息中的 msgtype
    public enum UserMsgType {
        Normal(0),

        Unit(1),

        Audio(2),

        Photo(3),

        NormalFileText(4),

        Video(5),

        File(6),

        System(9),

        IMSDKFriendRequest(10),

        IMSDKAgreeToFriendRequest(11),

        IMSDKRejectToFriendRequest(12),


        IMSDKBlacklist(13),

        IMSDKNotice(20),

        IMSDKNoticeFileText(24),

        IMSDKGroupNoticeBeAdded(31),

        IMSDKGroupNoticeBeRemoved(32),

        Custom(100),

        CustomFileText(104),

        CustomViewText(101),

        CustomViewFileText(105);

        private final int code;
        /**
         * Filled once by the static block below, mapping each numeric code to its constant so
         * fromCode can look up server msgtype values.
         */
        private static final SparseArray codeMap = new SparseArray();

        static {
            for (UserMsgType type : UserMsgType.values()) {
                codeMap.put(type.code, type);
            }
        }

        UserMsgType(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }

        /**
         * Returns null for a code without a constant, e.g. 7; parseRecvJson stores that result as
         * is.
         */
        public static UserMsgType fromCode(int code) {
            UserMsgType type = (UserMsgType) codeMap.get(code);
            if (type == null) {
                DTLog.e("type == null");
                return null;
            }

            return type;
        }
    }

    @Override
    public final String getMessageKey() {
        // Only outgoing messages have a key, formed by joining recipient ID and client send time
        // with no separator: recipient u1 at time 12345 gives u112345. Received messages get an
        // empty string.
        if (isReceived()) {
            DTLog.w("mIsRecv is true");
            return "";
        }

        return this.toCustomUserId + getClientSendTime();
    }

    @Override
    public final String[] getDirNames() {
        // The directory path is IUM, then the encoded current UID, then an MD5 of the partner's
        // ID, so all messages with one partner share a directory per logged-in user.
        long myUserUID = UserManager.getInstance().getCurrentUID();
        String dirNames[] = {
                "IUM",
                DTTool.getEncodedString(myUserUID),
                DTTool.getMD5String(getOppositeCustomUserId())
        };
        return dirNames;
    }

    @Override
    public final String[] getKeyParts() {
        // Same grouping as getDirNames, but with the plain UID and partner ID.
        long myUserUID = UserManager.getInstance().getCurrentUID();
        String keyParts[] = {
                "IMUserMsg",
                String.valueOf(myUserUID),
                getOppositeCustomUserId(),
        };
        return keyParts;
    }

    @Override
    public final String getFileSuffix() {
        // A received message without a server ID has no file name and returns null. A sent message
        // uses its client send time until a server ID is assigned, so its name changes then: ID 0
        // with send time 12345 gives encoded 12345, and a later ID 77 gives S_ plus encoded 77.
        if (isReceived()) {
            if (getMsgId() == 0) {
                return null;
            }
            return "R_" + DTTool.getEncodedString(getMsgId());
        }

        if (getMsgId() == 0) {
            return DTTool.getEncodedString(getClientSendTime());
        }
        return "S_" + DTTool.getEncodedString(getMsgId());
    }

    @Override
    public final String getFileBase() {
        // Same choices as getFileSuffix with plain decimal numbers: a sent message with ID 0 and
        // send time 12345 gives 12345, with ID 77 gives S_77, and a received one with ID 77 gives
        // R_77.
        if (isReceived()) {
            if (getMsgId() == 0) {
                return null;
            }
            return "R_" + getMsgId();
        }

        if (getMsgId() == 0) {
            return String.valueOf(getClientSendTime());
        }
        return "S_" + getMsgId();
    }

    @Override
    public final String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Keys use the m-prefixed names that fromJson reads back, and the type is stored by enum
        // name, not by numeric code.
        json.put("mIsRecv", isReceived());
        json.put("mFromCustomUserID", getFromCustomUserId());
        json.put("mClientSendTime", getClientSendTime());
        json.put("mServerSendTime", getServerSendTime());
        json.put("mContent", getContent());
        json.put("mMsgID", getMsgId());
        json.put("mToCustomUserID", this.toCustomUserId);
        json.put("mUserMsgType", this.msgType.name());
        json.put("showMsgTime", this.showMsgTime);
        return json.toString();
    }

    @Override
    public final void fromJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }

        // Only keys that are present overwrite fields, so a partial object leaves the other fields
        // as they were; an unknown type name makes valueOf throw IllegalArgumentException.
        if (jsonObject.has("mIsRecv")) {
            setReceived(jsonObject.getBoolean("mIsRecv"));
        }
        if (jsonObject.has("mFromCustomUserID")) {
            setFromCustomUserId(jsonObject.getString("mFromCustomUserID"));
        }
        if (jsonObject.has("mClientSendTime")) {
            setClientSendTime(jsonObject.getLong("mClientSendTime"));
        }
        if (jsonObject.has("mServerSendTime")) {
            setServerSendTime(jsonObject.getLong("mServerSendTime"));
        }
        if (jsonObject.has("mContent")) {
            setContent(jsonObject.getString("mContent"));
        }
        if (jsonObject.has("mMsgID")) {
            setMsgId(jsonObject.getLong("mMsgID"));
        }
        if (jsonObject.has("mToCustomUserID")) {
            this.toCustomUserId = jsonObject.getString("mToCustomUserID");
        }
        if (jsonObject.has("mUserMsgType")) {
            this.msgType = UserMsgType.valueOf(jsonObject.getString("mUserMsgType"));
        }
        if (jsonObject.has("showMsgTime")) {
            this.showMsgTime = jsonObject.getBoolean("showMsgTime");
        }
    }

    @Override
    public final void reset() {

    }

    public final void parseRecvJson(JSONObject recvJsonObject) {
        if (recvJsonObject == null) {
            DTLog.e("recvJsonObject == null");
            return;
        }

        try {
            // Received is set first and fields are filled in order; an early return on a zero UID,
            // an empty custom ID or a JSON error leaves the earlier fields set and skips the
            // sendStatus reset at the end.
            setReceived(true);
            setServerSendTime(recvJsonObject.getLong("sendtime"));
            setContent(recvJsonObject.getString("msgcontent"));
            setMsgId(recvJsonObject.getLong("msgid"));
            this.msgType = UserMsgType.fromCode(recvJsonObject.getInt("msgtype"));

            long toUid = recvJsonObject.getLong("touid");
            if (toUid == 0) {
                DTLog.e("uid == 0");
                return;
            }
            // uid 低4位标识账号类别：6 为客服，8 为服务号
            boolean isToCustomerService = (toUid & 0xF) == 6;
            boolean isToServiceNumber = (toUid & 0xF) == 8;
            // Example: toUid 0x1236 has low bits 6 and goes to CustomerServiceManager, 0x1238 goes
            // to ServiceNumberManager, and 0x1231 goes to UserManager.
            if (isToCustomerService) {
                this.toCustomUserId = CustomerServiceManager.getInstance().getCustomUserIdByUid(toUid);
            } else if (isToServiceNumber) {
                this.toCustomUserId = ServiceNumberManager.getInstance().getCustomUserId(toUid);
            } else {
                this.toCustomUserId = UserManager.getInstance().getCustomUserID(toUid);
            }
            if (this.toCustomUserId.length() == 0) {
                DTLog.e("mToCustomUserID.length() == 0, uid=" + toUid);
                return;
            }

            long fromUid = recvJsonObject.getLong("fromuid");
            if (fromUid == 0) {
                DTLog.e("uid == 0");
                return;
            }
            // The sender UID is classified by the same low-4-bit rule as the recipient above.
            boolean isFromCustomerService = (fromUid & 0xF) == 6;
            boolean isFromServiceNumber = (fromUid & 0xF) == 8;
            if (isFromCustomerService) {
                setFromCustomUserId(CustomerServiceManager.getInstance().getCustomUserIdByUid(fromUid));
            } else if (isFromServiceNumber) {
                setFromCustomUserId(ServiceNumberManager.getInstance().getCustomUserId(fromUid));
            } else {
                setFromCustomUserId(UserManager.getInstance().getCustomUserID(fromUid));
            }

            if (getFromCustomUserId().length() == 0) {
                DTLog.e("mFromCustomUserID.length() == 0, uid=" + fromUid);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            DTLog.e("recvJsonObject.get error! recvJsonObject=" + recvJsonObject);
            return;
        }

        sendStatus = 0;
    }

    // 会话对方的CustomUserID：收到的消息为发送方，发出的消息为接收方
    public final String getOppositeCustomUserId() {
        long myselfUID = UserManager.getInstance().getCurrentUID();
        // With no logged-in user there is no conversation side to decide, so the partner is
        // reported as an empty string.
        if (myselfUID == 0) {
            DTLog.w("IMUsersMgr.getInstance().getMySelfUID() == 0");
            return "";
        }

        if (isReceived()) {
            return getFromCustomUserId();
        }

        return this.toCustomUserId;
    }

    public final long getToUid() {
        // The recipient is looked up in UserManager alone, unlike getFromUid, which also tries the
        // customer service and service number managers.
        if (this.toCustomUserId.length() == 0) {
            return 0;
        }

        return UserManager.getInstance().getUIDByCustomID(this.toCustomUserId);
    }

    @Override
    public final long getFromUid() {
        // Checks only for emptiness, not the legality check of the base version. It then tries
        // UserManager, CustomerServiceManager and ServiceNumberManager in turn and keeps the first
        // nonzero UID; 0 means none of them knows the ID.
        if (getFromCustomUserId().length() == 0) {
            DTLog.e("mFromCustomUserID.length() == 0");
            return 0;
        }

        long fromUid = UserManager.getInstance().getUIDByCustomID(getFromCustomUserId());
        if (fromUid == 0) {
            fromUid = CustomerServiceManager.getInstance().getUidByCustomId(getFromCustomUserId());
        }
        if (fromUid == 0) {
            fromUid = ServiceNumberManager.getInstance().getUid(getFromCustomUserId());
        }

        return fromUid;
    }
}
