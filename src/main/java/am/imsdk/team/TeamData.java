/*
 * A plain mutable holder with no validation. The strings start empty and the member list starts as
 * an empty raw ArrayList, so the getters return null only after a setter is given null.
 */
package am.imsdk.team;

import java.util.ArrayList;

/**
 * One team as read from a TEAM_GET_INFO reply (teaminfolist entry) plus its member uids, held
 * until the sync actions store it into TeamInfo.
 */
public final class TeamData
{
	private long teamId;
	private String teamName = "";
	private long founderUid;
	private int teamType;
	private long maxCount;
	/**
	 * Has a setter only; no getter reads it back.
	 */
	private int recvPushMsg;
	private String coreInfo = "";
	private String exInfo = "";
	/**
	 * A raw list, so element types are not checked.
	 */
	private ArrayList memberIds = new ArrayList();

	public final long getTeamId() { return teamId; }
	public final void setTeamId(long teamId) { this.teamId = teamId; }

	public final String getTeamName() { return teamName; }
	public final void setTeamName(String teamName) { this.teamName = teamName; }

	public final long getFounderUid() { return founderUid; }
	public final void setFounderUid(long founderUid) { this.founderUid = founderUid; }

	public final int getTeamType() { return teamType; }
	public final void setTeamType(int teamType) { this.teamType = teamType; }

	public final long getMaxCount() { return maxCount; }
	public final void setMaxCount(long maxCount) { this.maxCount = maxCount; }

	public final void setRecvPushMsg(int recvPushMsg) { this.recvPushMsg = recvPushMsg; }

	public final String getCoreInfo() { return coreInfo; }
	public final void setCoreInfo(String coreInfo) { this.coreInfo = coreInfo; }

	public final String getExInfo() { return exInfo; }
	public final void setExInfo(String exInfo) { this.exInfo = exInfo; }

	/**
	 * Returns the held list itself, so changes made by the caller change this object.
	 */
	public final ArrayList getMemberIds() { return memberIds; }
	public final void setMemberIds(ArrayList memberIds) { this.memberIds = memberIds; }
}
