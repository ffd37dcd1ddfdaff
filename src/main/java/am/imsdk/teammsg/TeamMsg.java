/*
 * Represents one group chat message and how it is stored: the team ID and message type sit on top
 * of base-class fields such as msgID, send times and content. getDirNames, getKeyParts,
 * getFileSuffix and getFileBase derive storage names from these fields, and toJson and fromJson
 * round-trip them under matching keys. parseRecvJson fills a received message from server JSON,
 * and getGroupChatMessage lazily wraps a Normal message in one IMGroupChatMessage that later calls
 * reuse.
 */
package am.imsdk.teammsg;

import am.imsdk.audio.ParamJudge;
import am.imsdk.message.base.BaseMessage;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import am.imsdk.user.UserManager;

import android.util.SparseArray;

import imsdk.data.recentgroups.IMGroupChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamMsg extends BaseMessage {
	private long mTeamID;
	private TeamMsgType mTeamMsgType = TeamMsgType.Normal;
	/**
	 * parseRecvJson sets 0 as the normal state; any other value comes only through setState.
	 */
	private int mState = 0;

	@Override
	public final String getMessageKey() {
		// Built from team ID and send time, not msgID: team 7 sent at 12345 gives "7_team_12345".
		return mTeamID + "_team_" + getClientSendTime();
	}

	/**
	 * Each constant carries the integer that arrives in the server's msgtype field; the codes are
	 * not contiguous (0 to 4, 9, 10 to 14, 20, 100, 104), so fromCode looks them up in a map
	 * instead of indexing values().
	 */
	public enum TeamMsgType {
		// 普通消息
		Normal(0),
		Unit(1),
		// 语音
		Audio(2), Photo(3),
		// 文本文件
		NormalFileText(4),
		// 系统消息
		System(9),
		// 视频
		Video(20),
		IMSDKGroupInfoUpdate(10), IMSDKGroupNewUser(11), IMSDKGroupUserRemoved(12), IMSDKGroupDeleted(13), IMSDKGroupQuit(14),
		// 自定义消息
		Custom(100),
		// 自定义的文本文件
		CustomFileText(104);

		private final int code;
		private static final SparseArray<TeamMsgType> codeMap;

		static {
			// Runs after every constant is built, so values() returns all of them; the constructor
			// could not fill the map itself.
			codeMap = new SparseArray<TeamMsgType>();
			for (TeamMsgType type : TeamMsgType.values()) {
				codeMap.put(type.code, type);
			}
		}

		private TeamMsgType(int code) {
			this.code = code;
		}

		public final int getCode() {
			return code;
		}

		/**
		 * An unknown code such as 5 is logged and yields null rather than throwing.
		 */
		public static TeamMsgType fromCode(int code) {
			TeamMsgType type = codeMap.get(code);
			if (type == null) {
				DTLog.e("type == null");
				return null;
			}
			return type;
		}
	}

	@Override
	public final void reset() {
	}

	@Override
	public final String[] getDirNames() {
		// The team ID is hashed as its decimal text, e.g. team 7 hashes the string "7", and the
		// current UID is encoded, so each user and team get separate directories.
		return new String[] { "ITM", DTTool.getEncodedString(UserManager.getInstance().getCurrentUID()),
		        DTTool.getMD5String(mTeamID + "") };
	}

	@Override
	public final String[] getKeyParts() {
		return new String[] { "IMTeamMsg", UserManager.getInstance().getCurrentUID() + "", this.mTeamID + "" };
	}

	/**
	 * Three cases: R_ plus the msgID when isReceived() is true (null while msgID is 0), S_ plus
	 * the msgID once a send is confirmed, and the send time before that.
	 */
	@Override
	public final String getFileSuffix() {
		if (isReceived()) {
			if (getMsgId() == 0L) {
				return null;
			}
			return "R_" + DTTool.getEncodedString(getMsgId());
		}
		else if (getMsgId() != 0L) {
			return "S_" + DTTool.getEncodedString(getMsgId());
		}
		else {
			// Before confirmation the encoded send time names the file, matching how the manager
			// keys unsent messages.
			return DTTool.getEncodedString(getClientSendTime());
		}
	}

	@Override
	public final String getFileBase() {
		// Same three cases as getFileSuffix but with plain decimal numbers: received msgID 42
		// gives "R_42", a confirmed send 42 gives "S_42", and an unsent message sent at 12345
		// gives "12345".
		if (isReceived()) {
			if (getMsgId() == 0L) {
				return null;
			}
			return "R_" + getMsgId();
		}
		else if (getMsgId() != 0L) {
			return "S_" + getMsgId();
		}
		else {
			return "" + getClientSendTime();
		}
	}

	@Override
	public final String toJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("mIsRecv", isReceived());
		object.put("mFromCustomUserID", getFromCustomUserId());
		object.put("mClientSendTime", getClientSendTime());
		object.put("mServerSendTime", getServerSendTime());
		object.put("mContent", getContent());
		object.put("mMsgID", getMsgId());
		object.put("mTeamID", mTeamID);
		// The type is stored by enum name and read back with valueOf, so renaming a constant makes
		// older saved JSON unreadable.
		object.put("mTeamMsgType", mTeamMsgType.name());
		// The key "showMsgTime" holds mShowMsgTime; fromJson reads it back under the same key.
		object.put("showMsgTime", mShowMsgTime);
		return object.toString();
	}

	@Override
	public final void fromJson(JSONObject jsonObj) throws JSONException {
		// Every key is optional, so partial JSON overwrites only the fields it holds and leaves
		// the rest as they were.
		if (jsonObj == null) {
			return;
		}
		if (jsonObj.has("mIsRecv")) {
			setReceived(jsonObj.getBoolean("mIsRecv"));
		}
		if (jsonObj.has("mFromCustomUserID")) {
			setFromCustomUserId(jsonObj.getString("mFromCustomUserID"));
		}
		if (jsonObj.has("mClientSendTime")) {
			setClientSendTime(jsonObj.getLong("mClientSendTime"));
		}
		if (jsonObj.has("mServerSendTime")) {
			setServerSendTime(jsonObj.getLong("mServerSendTime"));
		}
		if (jsonObj.has("mContent")) {
			setContent(jsonObj.getString("mContent"));
		}
		if (jsonObj.has("mMsgID")) {
			setMsgId(jsonObj.getLong("mMsgID"));
		}
		if (jsonObj.has("mTeamID")) {
			this.mTeamID = jsonObj.getLong("mTeamID");
		}
		if (jsonObj.has("mTeamMsgType")) {
			// valueOf throws IllegalArgumentException for an unknown name; fromJson does not catch
			// it.
			this.mTeamMsgType = TeamMsgType.valueOf(jsonObj.getString("mTeamMsgType"));
		}
		if (jsonObj.has("showMsgTime")) {
			this.mShowMsgTime = jsonObj.getBoolean("showMsgTime");
		}
	}

	/**
	 * A missing or non-numeric key throws JSONException, which is caught and logged, leaving the
	 * fields read so far in place; a zero team ID or sender, or an illegal sender ID, returns
	 * early before mState is reset.
	 */
	public final void parseRecvJson(JSONObject serverJsonObject) {
		try {
			DTLog.d("==IMTeamMsg init serverJsonObject=" + serverJsonObject);
			// 服务端数据
			setReceived(true);
			setServerSendTime(serverJsonObject.getLong("sendtime"));
			setContent(serverJsonObject.getString("msgcontent"));
			setMsgId(serverJsonObject.getLong("msgid"));

			this.mTeamMsgType = TeamMsgType.fromCode(serverJsonObject.getInt("msgtype"));
			this.mTeamID = serverJsonObject.getLong("toteamid");
			if (this.mTeamID == 0L) {
				DTLog.e("mTeamID == 0");
				return;
			}
			long fromUID = serverJsonObject.getLong("fromuid");
			if (fromUID == 0L) {
				DTLog.e("fromUID == 0");
				return;
			}
			// The sender's custom ID is resolved through UserManager from the numeric fromuid.
			setFromCustomUserId(UserManager.getInstance().getCustomUserID(fromUID));
			if (!ParamJudge.isCustomUserIDLegal(getFromCustomUserId())) {
				DTLog.e("!IMParamJudge.isCustomUserIDLegal(mFromCustomUserID)," + "mFromCustomUserID=" + getFromCustomUserId());
				return;
			}
			// 默认是正常状态
			this.mState = 0;
		}
		catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("serverJsonObject.get error!" + " serverJsonObject=" + serverJsonObject);
			return;
		}
	}

	/**
	 * A wrapper already built is returned even if the type has changed since; with none built,
	 * only a Normal message gets one, so an Audio message returns null.
	 */
	public final IMGroupChatMessage getGroupChatMessage() {
		// 如果内存中有则直接返回
		if (this.mGroupChatMessage != null) {
			if (this.mTeamMsgType != TeamMsgType.Normal) {
				DTLog.w("mGroupChatMessage exist, mTeamMsgType != TeamMsgType.Normal," + "mTeamMsgType=" + mTeamMsgType);
			}
			return this.mGroupChatMessage;
		}

		// 只有普通消息才创建群聊消息
		if (this.mTeamMsgType != TeamMsgType.Normal) {
			DTLog.d("mTeamMsgType != TeamMsgType.Normal," + "mTeamMsgType=" + mTeamMsgType);
			return null;
		}
		this.mGroupChatMessage = new IMGroupChatMessage(this);
		return this.mGroupChatMessage;
	}
	public final long getTeamId() {
		return this.mTeamID;
	}
	public final void setTeamID(long teamID) {
		this.mTeamID = teamID;
	}

	public final TeamMsgType getTeamMsgType() {
		return this.mTeamMsgType;
	}

	public final void setTeamMsgType(TeamMsgType teamMsgType) {
		this.mTeamMsgType = teamMsgType;
	}

	public final int getState() {
		return this.mState;
	}

	public final void setState(int state) {
		this.mState = state;
	}

	/**
	 * Built once by getGroupChatMessage and reused afterwards.
	 */
	private IMGroupChatMessage mGroupChatMessage;

	private void setGroupChatMessage(IMGroupChatMessage mGroupChatMessage) {
		this.mGroupChatMessage = mGroupChatMessage;
	}
	private boolean mShowMsgTime;

	public final boolean isShowMsgTime() {
		return mShowMsgTime;
	}

	public final void setShowMsgTime(boolean showMsgTime) {
		mShowMsgTime = showMsgTime;
	}
}
