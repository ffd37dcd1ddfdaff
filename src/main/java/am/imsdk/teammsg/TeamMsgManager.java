/*
 * Caches group chat messages for the current user, matching PrivateMsgManager but keyed by team ID
 * instead of peer ID. createSendMsg holds an outgoing TeamMsg in unsentMsgs under its send time,
 * and confirmSentMsg files it in sentMsgs under team ID and msgID. getSentMsg, getRecvMsg and
 * parseRecvMsg look up or build messages under that same team-and-msgID key. Each instance method
 * first requires a non-zero myUid equal to UserManager's current UID, and returns null or does
 * nothing otherwise.
 */
package am.imsdk.teammsg;

import am.imsdk.message.base.MessageCache;
import am.imsdk.t.DTLog;

import am.imsdk.user.UserManager;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamMsgManager extends MessageCache
{
  /**
   * volatile, so the unlocked read in getInstance never sees a partly built manager.
   */
  private static volatile TeamMsgManager instance;

  public static TeamMsgManager getInstance()
  {
    // The second check inside the lock stops two threads that both saw null from each creating a
    // manager.
    if (instance == null)
      synchronized (TeamMsgManager.class)
      {
        if (instance == null)
          instance = new TeamMsgManager();
      }
    return instance;
  }

  public static void resetInstance()
  {
    synchronized (TeamMsgManager.class)
    {
      // Later getInstance calls get this empty manager; callers holding the old one keep its
      // caches.
      instance = new TeamMsgManager();
    }
  }

  /**
   * The key is the send time alone, so teamID is not part of it: a second call with the same time
   * returns the first message even for another team.
   */
  public final TeamMsg createSendMsg(long teamID, long clientSendTime)
  {
    if (this.myUid == 0L) {
      DTLog.e("mUID == 0");
      return null;
    }if (this.myUid != UserManager.getInstance().getCurrentUID()) {
      DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID(),mUID=" + this.myUid + " IMUsersMgr.getInstance().getMySelfUID()=" + UserManager.getInstance().getCurrentUID());
      return null;
    }
    if (teamID == 0L) {
      DTLog.e("teamID == 0");
      return null;
    }

    String key = "" + clientSendTime;

    TeamMsg teamMsgObj = (TeamMsg)this.unsentMsgs.get(key);
    if (teamMsgObj != null)
    {
      return teamMsgObj;
    }

    teamMsgObj = new TeamMsg();
    teamMsgObj.setFromCustomUserId(IMMyself.getCustomUserID());
    teamMsgObj.setTeamID(teamID);

    teamMsgObj.setClientSendTime(clientSendTime);

    // load() is called once, before the message is cached.
    teamMsgObj.load();
    this.unsentMsgs.put(key, teamMsgObj);

    return teamMsgObj;
  }

  public final TeamMsg getSentMsg(long teamID, long msgID)
  {
    if (this.myUid == 0L) {
      DTLog.e("mUID == 0");
      return null;
    }if (this.myUid != UserManager.getInstance().getCurrentUID()) {
      DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID()"); return null;
    }if (teamID == 0L) {
      DTLog.e("teamID == 0");
      return null;
    }if (msgID == 0L) {
      DTLog.e("msgID == 0");
      return null;
    }

    TeamMsg teamMsgObj = null;
    // Team 7 with msgID 42 gives "7_42", the same form confirmSentMsg writes.
    String key = teamID + "_" + msgID;

    teamMsgObj = (TeamMsg)this.sentMsgs.get(key);
    if (teamMsgObj != null) {
      return teamMsgObj;
    }
    teamMsgObj = new TeamMsg();
    teamMsgObj.setFromCustomUserId(IMMyself.getCustomUserID());
    teamMsgObj.setTeamID(teamID);
    teamMsgObj.setMsgId(msgID);

    teamMsgObj.load();
    this.sentMsgs.put(key, teamMsgObj);

    return teamMsgObj;
  }

  /**
   * No sender is set here, only team, msgID and the received flag, which is set before load().
   */
  public final TeamMsg getRecvMsg(long teamID, long msgID)
  {
    if (this.myUid == 0L) {
      DTLog.e("mUID == 0");
      return null;
    }if (this.myUid != UserManager.getInstance().getCurrentUID()) {
      DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID() mUID=" + this.myUid + " IMUsersMgr.getInstance().getMySelfUID()=" + UserManager.getInstance().getCurrentUID());
      return null;
    }if (teamID == 0L) {
      DTLog.e("teamID == 0");
      return null;
    }if (msgID == 0L) {
      DTLog.e("msgID == 0");
      return null;
    }

    TeamMsg teamMsgObj = null;
    // Same key format as sends, but this lookup uses receivedMsgs, so a sent and a received
    // message with equal IDs stay apart.
    String key = teamID + "_" + msgID;

    teamMsgObj = (TeamMsg)this.receivedMsgs.get(key);
    if (teamMsgObj != null) {
      return teamMsgObj;
    }

    teamMsgObj = new TeamMsg();

    teamMsgObj.setTeamID(teamID);
    teamMsgObj.setMsgId(msgID);

    teamMsgObj.setReceived(true);

    teamMsgObj.load();
    this.receivedMsgs.put(key, teamMsgObj);

    return teamMsgObj;
  }

  public final TeamMsg parseRecvMsg(JSONObject jsonObject)
  {
    if (this.myUid == 0L) {
      DTLog.e("mUID == 0");
      return null;
    }if (this.myUid != UserManager.getInstance().getCurrentUID()) {
      DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID(),mUID=" + this.myUid + " IMUsersMgr.getInstance().getMySelfUID()=" + UserManager.getInstance().getCurrentUID());
      return null;
    }if (jsonObject == null) {
      DTLog.e("jsonObject == null");
      return null;
    }if (!(jsonObject instanceof JSONObject)) {
      DTLog.e("!(jsonObject instanceof JSONObject)");
      return null;
    }

    long teamID = 0L;
    long msgID = 0L;
    try {
      // Both keys are required; getLong throws when either is missing, and that path returns null.
      teamID = jsonObject.getLong("toteamid");
      msgID = jsonObject.getLong("msgid");
    } catch (JSONException e) {
      e.printStackTrace();
      DTLog.e("jsonObject.get JSONException, jsonObject=" + jsonObject);
      return null;
    }

    if (teamID == 0L) {
      DTLog.e("teamID == 0");
      return null;
    }if (msgID == 0L) {
      DTLog.e("msgID == 0");
      return null;
    }

    // Same form as getRecvMsg's key, so a message reached by either path is found by the other.
    String key = teamID + "_" + msgID;

    // A cache hit skips parseRecvJson, so this JSON is ignored for a message already held.
    TeamMsg teamMsgObj = (TeamMsg)this.receivedMsgs.get(key);
    if (teamMsgObj != null) {
      return teamMsgObj;
    }

    teamMsgObj = new TeamMsg();
    // The message is cached whatever parseRecvJson managed to fill, even if it returned early.
    teamMsgObj.parseRecvJson(jsonObject);

    this.receivedMsgs.put(key, teamMsgObj);

    return teamMsgObj;
  }

  /**
   * Requires a sent message with non-zero send time, msgID and team ID before it is filed under
   * its confirmed key.
   */
  public final void confirmSentMsg(TeamMsg teamMsg)
  {
    if (this.myUid == 0L) {
      DTLog.e("mUID == 0"); return;
    }if (this.myUid != UserManager.getInstance().getCurrentUID()) {
      DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID(), mUID=" + this.myUid + " IMUsersMgr.getInstance().getMySelfUID()=" + UserManager.getInstance().getCurrentUID()); return;
    }if (teamMsg == null) {
      DTLog.e("teamMsg == null");
      return;
    }

    if (teamMsg.isReceived()) {
      DTLog.e("teamMsg.mIsRecv"); return;
    }if (teamMsg.getClientSendTime() == 0L) {
      DTLog.e("teamMsg.mClientSendTime == 0"); return;
    }if (teamMsg.getMsgId() == 0L) {
      DTLog.e("teamMsg.mMsgID == 0"); return;
    }if (teamMsg.getTeamId() == 0L) {
      DTLog.e("teamMsg.mTeamID == 0");
      return;
    }

    String key = teamMsg.getClientSendTime() + "";

    // Team ID and msgID, so this matches getSentMsg's key.
    String customKey = teamMsg.getTeamId() + "_" + teamMsg.getMsgId();
    // E.g. team 7, msgID 42, sent at 12345: the message is stored under "7_42" and the "12345"
    // entry is overwritten.
    this.sentMsgs.put(customKey, teamMsg);
    this.unsentMsgs.put(key, null);
  }
}
