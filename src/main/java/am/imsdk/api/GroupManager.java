/*
 * Connects the SDK's internal notification center and its group operations to the listeners an app
 * registers, using only static state. Loading the class runs the static block, which registers one
 * observer per notification key. Most observers check the payload and message type, sender, group
 * ID and server time, then forward to groupEventsListener or groupMessageListener; any failed
 * check logs a line and drops the event. Public methods check readiness and arguments, record
 * failures in lastError, then configure and start an Action whose callbacks report to the caller's
 * listener. sendText and sendBitmap share lastSendTime as a one-second throttle.
 */
package am.imsdk.api;

import am.client.core.app.env.AppEnv;
import am.imsdk.action.Action;
import am.imsdk.group.GroupDisband;
import am.imsdk.group.GroupUserTask;
import am.imsdk.group.GroupCreate;
import am.imsdk.action.task.SendFileMessageAction;
import am.imsdk.audio.AudioRecorderManager;
import am.imsdk.audio.ParamJudge;
import am.imsdk.audio.SessionManager;
import am.imsdk.audio2.AudioItem;
import am.imsdk.audio2.AudioManager;
import am.imsdk.photo.cache.ImagePhoto;
import am.imsdk.photo.cache.PhotoCache;
import am.imsdk.recent.RecentGroups;
import am.imsdk.team2.TeamInfo;
import am.imsdk.team2.TeamInfo.TeamType;
import am.imsdk.team2.TeamManager;
import am.imsdk.teamhistory.HistoryManager;
import am.imsdk.teamhistory.TeamChatMsgHistory;
import am.imsdk.teammsg.TeamMsg;
import am.imsdk.teammsg.TeamMsg.TeamMsgType;
import am.imsdk.teammsg.TeamMsgManager;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.message.user.UserMessage;
import am.imsdk.message.user.UserMessage.UserMsgType;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.graphics.Bitmap;
import android.text.TextUtils;

import imsdk.data.IMMyself;
import imsdk.data.IMMyself.OnActionListener;
import imsdk.data.IMMyself.OnActionProgressListener;
import imsdk.data.IMMyself.OnActionResultListener;
import imsdk.data.IMMyself.OnInitializedListener;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMMyselfGroup.OnGroupActionsListener;
import imsdk.data.group.IMMyselfGroup.OnGroupEventsListener;
import imsdk.data.group.IMMyselfGroup.OnGroupMessageListener;
import imsdk.data.group.IMSDKGroup;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实现群组相关接口的内部类
 * 
 */
public final class GroupManager {
    /**
     * Receives incoming text, custom, photo and picture-progress messages from the message
     * observers. While it is null, those observers still check the payload type but forward
     * nothing.
     */
    private static OnGroupMessageListener groupMessageListener;
    /**
     * Receives success and failure reports from the sendText throttle, from every sendBitmap
     * outcome, and from sendAudio through notifySuccess and notifyFailure. createGroup,
     * dismissGroup and the member operations never report to it.
     */
    private static OnGroupActionsListener groupActionsListener;
    /**
     * Called on "GroupInitialized" together with groupEventsListener. The events listener is
     * called first, so an app that sets both gets two onInitialized calls for one notification.
     */
    private static OnInitializedListener initializedListener;
    /**
     * The deletion, rename, custom-info, member, added and removed observers do nothing while this
     * is null, apart from their payload-type check. Every one of these events is lost until a
     * listener is set.
     */
    private static OnGroupEventsListener groupEventsListener;
    /**
     * Start time, in milliseconds (whole seconds x 1000), of the latest sendText or sendBitmap; 0
     * until one is made.
     */
    private static long lastSendTime;
    /**
     * Holds the message of the most recent failure from any public method. It is shared by all
     * callers and is never cleared on success. The posted failure runnables read this field when
     * they run on the main thread, not when they are posted, so a failure recorded in between
     * changes what an earlier listener sees.
     */
    private static String lastError;

    static {
        // The first use of any static member triggers this registration, even a getter or listener
        // setter. The observers are added once per class load, and nothing in this class removes
        // them.
        addGroupInitializedObserver();
        addGroupDeletedObserver();
        addGroupNameUpdatedObserver();
        addCustomGroupInfoUpdatedObserver();
        addGroupMemberUpdatedObserver();
        addAddedToGroupObserver();
        addRemovedFromGroupObserver();
        addIMReceiveTextFromGroupObserver();
        addIMReceiveCustomMessageFromGroupObserver();
        addIMReceiveBitmapFromGroupObserver();
        addIMReceiveBitmapMessageFromGroupObservers();
        // Zero here means the first sendText or sendBitmap is never throttled.
        lastSendTime = 0L;
        lastError = "";
    }

    /**
     * "GroupInitialized" carries no data that this observer reads, so any posted argument is
     * ignored.
     */
    private static void addGroupInitializedObserver() {
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (groupEventsListener != null) {
                    groupEventsListener.onInitialized();
                }
                if (initializedListener != null) {
                    initializedListener.onInitialized();
                }
            }
        };
        // The key string must match the one the poster uses exactly. A mismatch compiles but means
        // the observer is never called.
        DTNotificationCenter.getInstance().addObserver(
                "GroupInitialized", observer);
    }

    /**
     * Forwards a group deletion with the group ID, the deleting user's custom ID and the server
     * time. The checks run in a fixed order and stop at the first failure, which is logged at
     * error level and never reaches the listener.
     */
    private static void addGroupDeletedObserver() {
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // The payload type is checked before the listener null check, so a wrong payload
                // is logged even when no events listener is registered.
                if (!(arg instanceof TeamMsg)) {
                    DTLog.e("!(data instanceof IMTeamMsg)");
                    return;
                }
                if (groupEventsListener != null) {
                    TeamMsg teamMsg = (TeamMsg) arg;
                    // The type tested here comes from getTeamMsgType(). The team ID comes from
                    // getTeamId(); it is rejected at zero and then turned into decimal text, so
                    // 42 becomes "42".
                    if (teamMsg.getTeamMsgType() != TeamMsg.TeamMsgType.IMSDKGroupDeleted) {
                        DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupDeleted");
                        return;
                    }
                    // The sender's custom ID is validated because it is passed on as the user who
                    // deleted the group.
                    if (!ParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserId())) {
                        DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),teamMsg.mFromCustomUserID="
                                + teamMsg.getFromCustomUserId());
                        return;
                    } else if (teamMsg.getTeamId() == 0) {
                        DTLog.e("teamMsg.mTeamID == 0");
                        return;
                    }
                    String groupID = String.valueOf(teamMsg.getTeamId());
                    if (!ParamJudge.isGroupIDLegal(groupID)) {
                        DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)");
                        return;
                    } else if (teamMsg.getServerSendTime() == 0) {
                        DTLog.e("teamMsg.mServerSendTime == 0");
                        return;
                    }
                    groupEventsListener.onGroupDeletedByUser(
                            groupID,
                            teamMsg.getFromCustomUserId(),
                            teamMsg.getServerSendTime());
                }
            }
        };
        DTNotificationCenter.getInstance().addObserver(
                "GroupDeletedByUser", observer);
    }

    /**
     * Handles "GroupNameUpdated", but the accepted message type is IMSDKGroupInfoUpdate, the same
     * type the custom-info observer accepts. The name sent to the listener does not come from the
     * message itself.
     */
    private static void addGroupNameUpdatedObserver() {
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (!(arg instanceof TeamMsg)) {
                    DTLog.e("!(data instanceof IMTeamMsg)");
                    return;
                }
                if (groupEventsListener != null) {
                    TeamMsg teamMsg = (TeamMsg) arg;
                    if (teamMsg.getTeamMsgType() != TeamMsgType.IMSDKGroupInfoUpdate) {
                        DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupInfoUpdate,"
                                + "teamMsg.mTeamMsgType=" + teamMsg.getTeamMsgType());
                        return;
                    }
                    if (!ParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserId())) {
                        DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),"
                                + "teamMsg.mFromCustomUserID=" + teamMsg.getFromCustomUserId());
                        return;
                    } else if (teamMsg.getTeamId() == 0) {
                        DTLog.e("teamMsg.mTeamID == 0");
                        return;
                    }
                    String groupID = String.valueOf(teamMsg.getTeamId());
                    if (!ParamJudge.isGroupIDLegal(groupID)) {
                        DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)," + "groupID=" + groupID);
                        return;
                    } else if (teamMsg.getServerSendTime() == 0) {
                        DTLog.e("teamMsg.mServerSendTime == 0");
                        return;
                    }
                    // The name is read from the group info held for this ID when the callback
                    // runs, so the listener sees whatever that lookup holds at that moment.
                    IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
                    groupEventsListener.onGroupNameUpdated(groupID, groupInfo.getGroupName(), teamMsg.getServerSendTime());
                }
            }
        };
        DTNotificationCenter.getInstance().addObserver(
                "GroupNameUpdated", observer);

    }

    /**
     * Follows the same validation chain as the name observer but is registered under
     * "CustomGroupInfoUpdated". It forwards the custom info string held for the group rather than
     * its name.
     */
    private static void addCustomGroupInfoUpdatedObserver() {
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (!(arg instanceof TeamMsg)) {
                    DTLog.e("!(data instanceof IMTeamMsg)");
                    return;
                }
                if (groupEventsListener != null) {
                    TeamMsg teamMsg = (TeamMsg) arg;
                    if (teamMsg.getTeamMsgType() != TeamMsgType.IMSDKGroupInfoUpdate) {
                        DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupInfoUpdate ,"
                                + "teamMsg.mTeamMsgType=" + teamMsg.getTeamMsgType());
                        return;
                    }
                    if (!ParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserId())) {
                        DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),"
                                + "teamMsg.mFromCustomUserID=" + teamMsg.getFromCustomUserId());
                        return;
                    } else if (teamMsg.getTeamId() == 0) {
                        DTLog.e("teamMsg.mTeamID == 0");
                        return;
                    }
                    String groupID = String.valueOf(teamMsg.getTeamId());
                    if (!ParamJudge.isGroupIDLegal(groupID)) {
                        DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)," + "groupID=" + groupID);
                        return;
                    } else if (teamMsg.getServerSendTime() == 0) {
                        DTLog.e("teamMsg.mServerSendTime == 0");
                        return;
                    }
                    IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
                    // The custom info comes from the group info lookup, not from
                    // teamMsg.getContent().
                    groupEventsListener.onCustomGroupInfoUpdated(groupID, groupInfo.getCustomGroupInfo(), teamMsg.getServerSendTime());
                }
            }
        };
        DTNotificationCenter.getInstance().addObserver(
                "CustomGroupInfoUpdated", observer);
    }

    /**
     * Accepts three message types, new user, user removed and quit, and rejects anything else. For
     * all three the listener receives the whole current member list rather than the single member
     * that changed.
     */
    private static void addGroupMemberUpdatedObserver() {
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (!(arg instanceof TeamMsg)) {
                    DTLog.e("!(data instanceof IMTeamMsg)");
                    return;
                }
                if (groupEventsListener != null) {
                    TeamMsg teamMsg = (TeamMsg) arg;
                    if (teamMsg.getTeamMsgType() != TeamMsgType.IMSDKGroupNewUser
                            && teamMsg.getTeamMsgType() != TeamMsgType.IMSDKGroupUserRemoved
                            && teamMsg.getTeamMsgType() != TeamMsgType.IMSDKGroupQuit) {
                        DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupNewUser"
                                + " && teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupUserRemoved"
                                + " && teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupQuit");
                        return;
                    }
                    if (!ParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserId())) {
                        DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),"
                                + "teamMsg.mFromCustomUserID=" + teamMsg.getFromCustomUserId());
                        return;
                    } else if (teamMsg.getTeamId() == 0) {
                        DTLog.e("teamMsg.mTeamID == 0");
                        return;
                    }
                    String groupID = String.valueOf(teamMsg.getTeamId());
                    if (!ParamJudge.isGroupIDLegal(groupID)) {
                        DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)," + "groupID=" + groupID);
                        return;
                    } else if (teamMsg.getServerSendTime() == 0) {
                        DTLog.e("teamMsg.mServerSendTime == 0");
                        return;
                    }
                    IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
                    // The member list is the first argument here, unlike the other event
                    // callbacks, which start with the group ID.
                    groupEventsListener.onGroupMemberUpdated(groupInfo.getMemberList(), groupID, teamMsg.getServerSendTime());
                }
            }
        };
        DTNotificationCenter.getInstance().addObserver(
                "GroupMemberUpdated", observer);
    }

    /**
     * A wrong payload type is logged at warning level here, where the other observers use error
     * level. The sender is validated but not forwarded.
     */
    private static void addAddedToGroupObserver() {
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (!(arg instanceof TeamMsg)) {
                    DTLog.w("!(data instanceof IMTeamMsg)");
                    return;
                }
                if (groupEventsListener != null) {
                    TeamMsg teamMsg = (TeamMsg) arg;
                    if (teamMsg.getTeamMsgType() != TeamMsgType.IMSDKGroupNewUser) {
                        DTLog.e("userMsg.mTeamMsgType != TeamMsgType.IMSDKGroupNewUser,"
                                + "userMsg.mTeamMsgType=" + teamMsg.getTeamMsgType());
                        return;
                    }
                    if (!ParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserId())) {
                        DTLog.e("!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID),"
                                + "userMsg.mFromCustomUserID=" + teamMsg.getFromCustomUserId());
                        return;
                    }
                    // Unlike the other team observers, no explicit zero test comes before this
                    // conversion. A team ID of 0 becomes "0" and is accepted or refused by
                    // isGroupIDLegal alone.
                    String groupID = String.valueOf(teamMsg.getTeamId());
                    if (!ParamJudge.isGroupIDLegal(groupID)) {
                        DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)," + "groupID=" + groupID);
                        return;
                    } else if (teamMsg.getServerSendTime() == 0) {
                        DTLog.e("userMsg.mServerSendTime == 0");
                        return;
                    }
                    // Only the group ID and server time reach the listener; the validated sender
                    // ID is not passed on.
                    groupEventsListener.onAddedToGroup(groupID, teamMsg.getServerSendTime());
                }
            }
        };
        DTNotificationCenter.getInstance().addObserver(
                "AddedToGroup",
                observer);
    }

    /**
     * This observer expects a UserMessage, a notice addressed to the current user, not a TeamMsg.
     * The group the user was removed from travels as the message content text.
     */
    private static void addRemovedFromGroupObserver() {
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (!(arg instanceof UserMessage)) {
                    DTLog.e("!(data instanceof IMUserMsg)");
                    return;
                }
                if (groupEventsListener != null) {
                    UserMessage userMsg = (UserMessage) arg;
                    if (userMsg.getUserMsgType() != UserMsgType.IMSDKGroupNoticeBeRemoved) {
                        DTLog.e("userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeRemoved,"
                                + "userMsg.mUserMsgType=" + userMsg.getUserMsgType());
                        return;
                    }
                    if (!ParamJudge.isCustomUserIDLegal(userMsg.getFromCustomUserId())) {
                        DTLog.e("!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID),"
                                + "userMsg.mFromCustomUserID=" + userMsg.getFromCustomUserId());
                        return;
                    }
                    // An empty content string is rejected before it is used as a group ID.
                    if (userMsg.getContent().length() == 0) {
                        DTLog.e("userMsg.mContent.length() == 0");
                        return;
                    }

                    // The content is the group ID as text, for example "42". It is not converted
                    // from a number the way the TeamMsg observers convert theirs.
                    String groupID = userMsg.getContent();
                    if (!ParamJudge.isGroupIDLegal(groupID)) {
                        DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)," + "groupID=" + groupID);
                        return;
                    } else if (userMsg.getServerSendTime() == 0) {
                        DTLog.e("userMsg.mServerSendTime == 0");
                        return;
                    }
                    // The sender is passed as the user who did the removal, followed by the server
                    // time.
                    groupEventsListener.onRemovedFromGroup(groupID, userMsg.getFromCustomUserId(), userMsg.getServerSendTime());
                }
            }
        };
        DTNotificationCenter.getInstance().addObserver(
                "RemovedFromGroup",
                observer);
    }

    /**
     * Forwards plain text group messages. Only TeamMsgType.Normal is accepted, and the content
     * string goes to the listener unchanged.
     */
    private static void addIMReceiveTextFromGroupObserver() {
        Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (!(data instanceof TeamMsg)) {
                    DTLog.e("!(data instanceof IMTeamMsg)");
                    return;
                }
                if (groupMessageListener != null) {
                    TeamMsg teamMsg = (TeamMsg) data;
                    if (teamMsg.getTeamMsgType() != TeamMsgType.Normal) {
                        DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Normal,"
                                + "teamMsg.mTeamMsgType=" + teamMsg.getTeamMsgType());
                        return;
                    }
                    if (!ParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserId())) {
                        DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),"
                                + "teamMsg.mFromCustomUserID=" + teamMsg.getFromCustomUserId());
                        return;
                    } else if (teamMsg.getTeamId() == 0) {
                        DTLog.e("teamMsg.mTeamID == 0");
                        return;
                    }
                    String groupID = String.valueOf(teamMsg.getTeamId());
                    if (!ParamJudge.isGroupIDLegal(groupID)) {
                        DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)," + "groupID=" + groupID);
                        return;
                    } else if (teamMsg.getServerSendTime() == 0) {
                        DTLog.e("teamMsg.mServerSendTime == 0");
                        return;
                    }
                    // The group ID passed here is the checked decimal string, not
                    // teamMsg.getGroupId().
                    groupMessageListener.onReceiveText(
                            groupID,
                            teamMsg.getFromCustomUserId(),
                            teamMsg.getContent(),
                            teamMsg.getServerSendTime());
                }
            }
        };
        DTNotificationCenter.getInstance().addObserver(
                "IMReceiveTextFromGroup",
                observer);
    }

    /**
     * Same chain as the text observer, but only TeamMsgType.Custom is accepted. The content goes
     * to onReceiveCustomMessage without any parsing.
     */
    private static void addIMReceiveCustomMessageFromGroupObserver() {
        Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (!(data instanceof TeamMsg)) {
                    DTLog.e("!(data instanceof IMTeamMsg)");
                    return;
                }
                if (groupMessageListener != null) {
                    TeamMsg teamMsg = (TeamMsg) data;
                    if (teamMsg.getTeamMsgType() != TeamMsgType.Custom) {
                        DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Custom,"
                                + "teamMsg.mTeamMsgType=" + teamMsg.getTeamMsgType());
                        return;
                    }
                    if (!ParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserId())) {
                        DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),"
                                + "teamMsg.mFromCustomUserID=" + teamMsg.getFromCustomUserId());
                        return;
                    } else if (teamMsg.getTeamId() == 0) {
                        DTLog.e("teamMsg.mTeamID == 0");
                        return;
                    }
                    String groupID = String.valueOf(teamMsg.getTeamId());
                    if (!ParamJudge.isGroupIDLegal(groupID)) {
                        DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)," + "groupID=" + groupID);
                        return;
                    } else if (teamMsg.getServerSendTime() == 0) {
                        DTLog.e("teamMsg.mServerSendTime == 0");
                        return;
                    }
                    groupMessageListener.onReceiveCustomMessage(
                            groupID,
                            teamMsg.getFromCustomUserId(),
                            teamMsg.getContent(),
                            teamMsg.getServerSendTime());
                }
            }
        };
        DTNotificationCenter.getInstance().addObserver(
                "IMReceiveCustomMessageFromGroup",
                observer);
    }

    /**
     * Delivers a received photo as a Bitmap. Beyond the usual chain, the message must carry a file
     * ID that ParamJudge accepts before the image is looked up in PhotoCache.
     */
    private static void addIMReceiveBitmapFromGroupObserver() {
        Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (!(data instanceof TeamMsg)) {
                    DTLog.e("!(data instanceof IMTeamMsg)");
                    return;
                }
                if (groupMessageListener != null) {
                    TeamMsg teamMsg = (TeamMsg) data;
                    if (teamMsg.getTeamMsgType() != TeamMsgType.Photo) {
                        DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Photo,"
                                + "teamMsg.mTeamMsgType=" + teamMsg.getTeamMsgType());
                        return;
                    }
                    if (!ParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserId())) {
                        DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),"
                                + "teamMsg.mFromCustomUserID=" + teamMsg.getFromCustomUserId());
                        return;
                    } else if (teamMsg.getTeamId() == 0) {
                        DTLog.e("teamMsg.mTeamID == 0");
                        return;
                    }
                    String groupID = String.valueOf(teamMsg.getTeamId());
                    if (!ParamJudge.isGroupIDLegal(groupID)) {
                        DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)," + "groupID=" + groupID);
                        return;
                    } else if (teamMsg.getServerSendTime() == 0) {
                        DTLog.e("teamMsg.mServerSendTime == 0");
                        return;
                    }
                    if (teamMsg.getTeamMsgType() != TeamMsgType.Photo) {
                        DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Photo,"
                                + "teamMsg.mTeamMsgType=" + teamMsg.getTeamMsgType());
                        return;
                    } else if (!ParamJudge.isFileIDLegal(teamMsg.getFileId())) {
                        DTLog.e("!IMParamJudge.isFileIDLegal(teamMsg.getFileID()),"
                                + "teamMsg.getFileID()=" + teamMsg.getFileId());
                        return;
                    }
                    // The bitmap comes from PhotoCache by file ID. The group argument comes from
                    // teamMsg.getGroupId(), while the checked groupID string serves only for
                    // validation.
                    ImagePhoto photo = PhotoCache.getInstance().getPhoto(teamMsg.getFileId());
                    groupMessageListener.onReceiveBitmap(
                            photo.getBitmap(),
                            teamMsg.getGroupId(),
                            teamMsg.getFromCustomUserId(),
                            teamMsg.getServerSendTime());
                }
            }
        };
        DTNotificationCenter.getInstance().addObserver(
                "IMReceiveBitmapFromGroup",
                observer);
    }

    /**
     * A group picture's message, then its download progress (carried in the message's extra data),
     * reach the group message listener.
     */
    private static void addIMReceiveBitmapMessageFromGroupObservers() {
        // These two observers check only the payload type and the listener. No sender, group or
        // time validation is applied before forwarding. The file ID, not a bitmap, is handed to
        // the app.
        DTNotificationCenter.getInstance().addObserver("IMReceiveBitmapMessageFromGroup", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (groupMessageListener != null && data instanceof TeamMsg) {
                    TeamMsg teamMsg = (TeamMsg) data;
                    groupMessageListener.onReceiveBitmapMessage(teamMsg.getFileId(), teamMsg.getGroupId(),
                            teamMsg.getFromCustomUserId(), teamMsg.getServerSendTime());
                }
            }
        });
        DTNotificationCenter.getInstance().addObserver("IMReceiveBitmapProgressFromGroup", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (groupMessageListener != null && data instanceof TeamMsg) {
                    TeamMsg teamMsg = (TeamMsg) data;
                    // optDouble returns 0 when "progress" is absent or not numeric. No scaling
                    // happens here, unlike sendBitmap, which divides its upload progress by 100.
                    groupMessageListener.onReceiveBitmapProgress(teamMsg.getExtraData().optDouble("progress", 0),
                            teamMsg.getGroupId(), teamMsg.getFromCustomUserId(), teamMsg.getServerSendTime());
                }
            }
        });
    }

    /**
     * The value is in milliseconds, and 0 means no text or bitmap send has been recorded.
     */
    public static long getLastSendTime() {
        // For example, a send that started at 12,345 ms since the epoch is stored and returned as
        // 12,000.
        return lastSendTime;
    }

    /**
     * 设置群组相关事件监听器
     * 
     * @param listener
     *            群组相关事件监听器
     */
    public static void setGroupEventsListener(OnGroupEventsListener listener) {
        // Only one listener is held, so each call replaces the previous one. Passing null stops
        // every group event callback.
        groupEventsListener = listener;
    }

    /**
     * 设置群组动作监听器
     * 
     * @param listener
     *            群组动作监听器
     */
    public static void setGroupActionsListener(OnGroupActionsListener listener) {
        // Replaces any earlier actions listener; null turns off the throttle, sendBitmap and audio
        // reports.
        groupActionsListener = listener;
    }

    /**
     * 设置群组消息监听器
     * 
     * @param listener
     *            群组消息监听器
     */
    public static void setGroupMessageListener(OnGroupMessageListener listener) {
        // Replaces any earlier message listener; null makes the message observers drop every
        // incoming group message.
        groupMessageListener = listener;
    }

    /**
     * 群组模块初始化监听器
     * 
     * @param listener
     *            初始化监听器
     */
    public static void setInitializedListener(OnInitializedListener listener) {
        // A single slot like the others. The listener is called only when "GroupInitialized" fires
        // after it is set, not for an initialization that already happened.
        initializedListener = listener;
    }

    /**
     * 判断群组(我的)操作需要的前置条件是否满足
     * 
     * @return 当前用户处于登录状态，且已完成群组模块的初始化
     */
    public static boolean isGroupModuleReady() {
        // Both login and group readiness must hold. addMember, removeMember, sendText and
        // quitGroup check only isGroupReady and skip the login test.
        if (SessionManager.getInstance().isLogined()
                && SessionManager.getInstance().isGroupReady()) {
            return true;
        }
        return false;
    }

    /**
     * 获取用户加入的群组列表
     * 
     * @return 群组ID列表
     */
    public static ArrayList getGroupIDList() {
        // When the module is not ready this returns an empty list, not null, and records
        // lastError. Callers that use contains on the result then fail with their own "not in
        // list" message.
        if (!GroupManager.isGroupModuleReady()) {
            lastError = "group module not initialized yet.";
            return new ArrayList();
        }
        ArrayList result = new ArrayList();
        UserInfo userInfo = UserManager.getInstance().getCurrentUser();
        // Each stored ID is a Long, turned into decimal text, so 42L becomes "42". One zero entry
        // discards the whole result and returns an empty list with lastError set to "IMSDK Error".
        for (int index = 0; index < userInfo.getGroupIDs().size(); index++) {
            long teamID = ((Long) userInfo.getGroupIDs().get(index)).longValue();
            if (teamID == 0) {
                DTLog.e("teamID == 0");
                lastError = "IMSDK Error";
                return new ArrayList();
            }
            result.add(String.valueOf(teamID));
        }
        return result;
    }

    /**
     * @return 当前用户拥有的群组 ID 列表
     */
    public static ArrayList getOwnedGroupIDList() {
        // Unlike getGroupIDList, this returns null both when the module is not ready and when an
        // entry is malformed. quitGroup depends on that null to report lastError.
        if (!GroupManager.isGroupModuleReady()) {
            lastError = "group module not initialized yet.";
            return null;
        }
        ArrayList result = new ArrayList();
        UserInfo userInfo = UserManager.getInstance().getCurrentUser();
        for (int index = 0; index < userInfo.getGroupIDs().size(); index++) {
            long teamID = ((Long) userInfo.getGroupIDs().get(index)).longValue();
            if (teamID == 0) {
                DTLog.e("teamID == 0");
                lastError = "IMSDK Error";
                return null;
            }
            // Every joined team must be of type Group. Any other type aborts the whole scan with
            // null, not just that entry.
            TeamInfo teamInfo = TeamManager.getInstance().getTeam(teamID);
            if (teamInfo.getTeamType() != TeamType.Group) {
                DTLog.e("teamInfo.mTeamType != TeamType.Group," + "teamInfo.mTeamType="
                        + teamInfo.getTeamType());
                lastError = "IMSDK Error";
                return null;
            }
            // Ownership needs two matches: the team's owner UID equals the current numeric UID,
            // and the group info's owner custom ID equals IMMyself's custom ID. A mismatch in the
            // second test only skips that group, through continue.
            long founderUID = teamInfo.getTeamOwnerUid();
            if (founderUID == UserManager.getInstance().getCurrentUID()) {
                IMGroupInfo groupInfo = TeamManager.getInstance().getGroupInfo(teamID);
                if (!groupInfo.getOwnerCustomUserID().equals(
                        IMMyself.getCustomUserID())) {
                    DTLog.e("!groupInfo.getOwnerCustomUserID().equals(IMMyself.getCustomUserID())"
                            + ",IMMyself.getCustomUserID()="
                            + IMMyself.getCustomUserID());
                    continue;
                }
                result.add(String.valueOf(teamID));
            }
        }
        DTLog.d("IMPrivateMyself.getInstance().getOwnGroupIDList():" + result);
        return result;
    }

    /**
     * 判断当前用户是否在群中
     * 
     * @param groupID
     *            被判断的群组ID
     * @return 指定群组在当前用户的群组列表中，返回true，否则返回false
     */
    public static boolean isInGroup(String groupID) {
        // Checks readiness and ID format, then looks the parsed number up in the current user's
        // group IDs. Unlike sendText, it does not consult the group's member list.
        if (!GroupManager.isGroupModuleReady()) {
            lastError = "group module not initialized yet.";
            return false;
        }
        if (!ParamJudge.isGroupIDLegal(groupID)) {
            lastError = ParamJudge.getLastError();
            return false;
        }
        long teamID = Long.parseLong(groupID);
        UserInfo userInfo = UserManager.getInstance().getCurrentUser();
        // teamID is boxed to Long for contains, matching the Long entries that getGroupIDList
        // casts. Long.equals only matches another Long.
        return userInfo.getGroupIDs().contains(teamID);
    }

    /**
     * 判断是否是当前用户所拥有的群
     * 
     * @param groupID
     *            被判断的群组ID
     * @return 指定群组是当前用户所拥有的群，返回true，否则返回false
     */
    public static boolean isOwnedGroup(String groupID) {
        // Both the owner UID match and membership in the current user's group list must hold. An
        // owner no longer listed in the group IDs gets false.
        if (!GroupManager.isGroupModuleReady()) {
            lastError = "group module not initialized yet.";
            return false;
        }
        if (!ParamJudge.isGroupIDLegal(groupID)) {
            lastError = ParamJudge.getLastError();
            return false;
        }
        long teamID = Long.parseLong(groupID);
        TeamInfo teamInfo = TeamManager.getInstance().getTeam(teamID);
        // The owner UID is logged on every call, whatever the outcome.
        DTLog.d("teamInfo.mOwnerUID:" + teamInfo.getTeamOwnerUid());
        if (teamInfo.getTeamOwnerUid() != UserManager.getInstance().getCurrentUID()) {
            return false;
        }
        UserInfo userInfo = UserManager.getInstance().getCurrentUser();
        return userInfo.getGroupIDs().contains(teamID);
    }

    /**
     * 功能：创建一个群组。
     * 
     * @param groupName
     *            群组名字
     * @param listener
     *            创建群组动作监听器
     * @return 本次创建群组操作的起始时间
     */
    public static long createGroup(
            final String groupName,
            final OnActionResultListener listener) {
        // The start time is whole seconds, so 12,345 ms gives 12. It is returned on every path,
        // including every failure.
        final long startDate = System.currentTimeMillis() / 1000;
        if (!GroupManager.isGroupModuleReady()) {
            lastError = "group module not initialized yet.";
            if (listener != null) {
                // Posting to the main handler means the failure callback runs after createGroup
                // has returned, and always on the main thread.
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startDate;
        }
        if (!ParamJudge.isGroupNameLegal(groupName)) {
            lastError = ParamJudge.getLastError();
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startDate;
        }
        // GroupCreate is one shared instance. While it is non-null a creation is still running,
        // so only one group creation can be in flight at a time.
        if (GroupCreate.getInstance() != null) {
            lastError = "正在创建群";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure("正在创建群");
                    }
                });
            }
            return startDate;
        }

        // createInstance must come before getInstance, and the listeners must be attached before
        // start. The check above prevents a second creation while this instance exists.
        GroupCreate.createInstance();
        GroupCreate action = GroupCreate.getInstance();
        action.groupName = groupName;
        action.doneEndListener = new Action.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                // If the action finishes without a legal team ID, the problem is only logged and
                // the caller's listener is never called.
                if (!ParamJudge.isTeamIDLegal(action.teamId)) {
                    DTLog.e("!IMParamJudge.isTeamIDLegal(action.mTeamID),"
                            + "action.mTeamID=" + action.teamId);
                    return;
                }
                if (listener != null) {
                    // The new group's ID reaches the caller as decimal text, for example 42
                    // becomes "42".
                    listener.onSuccess(String.valueOf(action.teamId));
                }
            }
        };
        action.failedEndListener = new Action.FailedEndListener() {
            @Override
            public void onActionFailedEnd(String errorInfo) {
                String finalErrorInfo;
                finalErrorInfo = errorInfo;
                // This is a substring test on the error text. Any failure message containing
                // "errorCode:5" is reported as "Has reached Limit", and a null message is passed
                // through unchanged.
                if (errorInfo != null && errorInfo.contains("errorCode:5")) {
                    finalErrorInfo = "Has reached Limit";
                }

                if (listener != null) {
                    listener.onFailure(finalErrorInfo);
                }
            }
        };
        // The action keeps the same seconds value that createGroup returns to the caller.
        action.startTime = startDate;
        action.start();
        return startDate;
    }

    /**
     * 功能：解散当前用户拥有的一个群组。如果不是自己的群，则调用会失败。
     * 
     * @param groupID
     *            群组ID
     * @param listener
     *            解散群组动作监听器
     * @return 本次解散群组操作的起始时间
     */
    public static long dismissGroup(
            final String groupID,
            final OnActionListener listener) {
        // Every early failure here is posted to the main handler, so the listener runs after
        // dismissGroup returns.
        final long startDate = System.currentTimeMillis() / 1000;
        if (!GroupManager.isGroupModuleReady()) {
            lastError = "group module not initialized yet.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startDate;
        }
        if (!ParamJudge.isGroupIDLegal(groupID)) {
            lastError = ParamJudge.getLastError();
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startDate;
        }
        // isOwnedGroup may set lastError itself, but its message is replaced here by "It is not
        // your own group".
        boolean isOwnedGroup = GroupManager.isOwnedGroup(groupID);
        if (!isOwnedGroup) {
            lastError = "It is not your own group";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startDate;
        }
        long teamID = Long.parseLong(groupID);
        // On this path the call returns without invoking the listener.
        if (teamID == 0) {
            DTLog.e("teamID == 0");
            return startDate;
        }
        // GroupDisband reports failure through failedListener, while createGroup and sendText use
        // failedEndListener.
        GroupDisband action = new GroupDisband();
        action.failedListener = new Action.FailedListener() {
            @Override
            public void onActionFailed(String errorMsg) {
                if (listener != null) {

                    listener.onFailure(errorMsg);
                }
            }
        };
        action.doneEndListener = new Action.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        action.groupId = teamID;
        action.start();
        return startDate;
    }

    /**
     * Validates the ID, then starts a GroupUserTask carrying the current user's custom ID with
     * removal left at its default. Failures go to the listener synchronously, on the calling
     * thread.
     */
    private static void quitGroupInner(
            final String groupID,
            final OnActionListener listener) {
        if (!ParamJudge.isGroupIDLegal(groupID)) {
            lastError = ParamJudge.getLastError();
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return;
        }
        long teamID = Long.parseLong(groupID);

        GroupUserTask action = new GroupUserTask();
        action.failedListener = new Action.FailedListener() {
            @Override
            public void onActionFailed(String errorMsg) {
                if (listener != null) {

                    listener.onFailure(errorMsg);
                }
            }
        };
        action.doneEndListener = new Action.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        action.customUserId = IMMyself.getCustomUserID();
        action.groupId = teamID;
        action.start();
    }

    /**
     * 功能：将指定用户拉入到该群中。
     * 
     * @param customUserID
     *            用户ID
     * @param groupID
     *            群组ID
     * @param listener
     *            新增群组成员动作监听器
     * @return 本次新增群组成员操作的起始时间
     */
    public static long addMember(
            final String customUserID,
            final String groupID,
            final OnActionListener listener) {
        // Every failure in this method calls the listener synchronously, before addMember returns,
        // unlike the posted failures in createGroup and dismissGroup.
        final long startDate = System.currentTimeMillis() / 1000;
        if (!SessionManager.getInstance().isGroupReady()) {
            lastError = "group module not initialized yet.";
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return startDate;
        }
        if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
            lastError = ParamJudge.getLastError();
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return startDate;
        }
        if (!ParamJudge.isGroupIDLegal(groupID)) {
            lastError = ParamJudge.getLastError();
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return startDate;
        }
        final long groupIDL = Long.parseLong(groupID);
        // A non-positive ID is refused with its own message, and lastError is not updated on this
        // path.
        if (groupIDL <= 0) {
            if (listener != null) {
                listener.onFailure("非法groupID");
            }
            return startDate;
        }
        IMGroupInfo groupInfo = TeamManager.getInstance().getGroupInfo(groupIDL);
        // An empty cached member list is treated as an internal error. A user already listed is
        // refused before any request is made.
        if (groupInfo.getMemberList().size() <= 0) {
            DTLog.e("groupInfo.getMemberList().size() <= 0");
            if (listener != null) {
                listener.onFailure("IMSDK Error");
            }
            return startDate;
        } else if (groupInfo.getMemberList().contains(customUserID)) {
            lastError = "Group already contain this member.";
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return startDate;
        }
        // The removal flag is not set here, while removeMember and quitGroup set it to true on the
        // same task class.
        GroupUserTask action = new GroupUserTask();
        action.failedListener = new Action.FailedListener() {
            @Override
            public void onActionFailed(String errorMsg) {
                if (listener != null) {
                    listener.onFailure(errorMsg);
                }
            }
        };
        action.doneEndListener = new Action.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        action.customUserId = customUserID;
        action.groupId = groupIDL;
        action.start();
        return startDate;
    }

    /**
     * 功能：将指定用户从群中移除。
     * 
     * @param customUserID
     *            用户ID
     * @param groupID
     *            群组ID
     * @param listener
     *            指定成员移出群组动作监听器
     * @return 此次移出操作的起始时间
     */
    public static long removeMember(
            final String customUserID,
            final String groupID,
            final OnActionListener listener) {
        // The checks run in order: readiness, user ID, group ID, presence in my group list,
        // positive ID, non-empty member list, target is a member, and target is not the current
        // user. The first failing check is reported synchronously.
        final long startDate = System.currentTimeMillis() / 1000;
        if (!SessionManager.getInstance().isGroupReady()) {
            lastError = "group module not initialized yet.";
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return startDate;
        }
        if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
            lastError = ParamJudge.getLastError();
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return startDate;
        }
        if (!ParamJudge.isGroupIDLegal(groupID)) {
            lastError = ParamJudge.getLastError();
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return startDate;
        }
        // The comparison uses decimal strings, so groupID must match the form getGroupIDList
        // produces, for example "42".
        if (!GroupManager.getGroupIDList().contains(groupID)) {
            lastError = "It is not a group in my list";
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return startDate;
        }
        final long fromTeamID = Long.parseLong(groupID);
        if (fromTeamID <= 0) {
            DTLog.e("fromTeamID <= 0");
            if (listener != null) {
                listener.onFailure("非法groupID");
            }
            return startDate;
        }
        IMGroupInfo groupInfo = TeamManager.getInstance().getGroupInfo(
                fromTeamID);
        if (groupInfo.getMemberList().size() == 0) {
            DTLog.e("groupInfo.getMemberList().size() == 0");
            if (listener != null) {
                listener.onFailure("IMSDK Error");
            }
            return startDate;
        } else if (!groupInfo.getMemberList().contains(customUserID)) {
            lastError = "The user is not a member of Group.";
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return startDate;
        }
        // The current user cannot remove themselves here. quitGroup starts the same removal task
        // with the user's own ID.
        if (customUserID.equals(IMMyself.getCustomUserID())) {
            lastError = "Couldn't remove yourself.";
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return startDate;
        }
        GroupUserTask action = new GroupUserTask();
        action.failedListener = new Action.FailedListener() {
            @Override
            public void onActionFailed(String errorMsg) {
                if (listener != null) {
                    listener.onFailure(errorMsg);
                }
            }
        };
        action.doneEndListener = new Action.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        action.groupId = fromTeamID;
        action.customUserId = customUserID;
        // Setting removal to true makes the same GroupUserTask remove a member instead of using
        // the default used by addMember.
        action.removal = true;
        action.start();
        return startDate;
    }

    /**
     * 功能：发送文本消息到群组中。
     * 
     * @param text
     *            文本内容
     * @param groupID
     *            群组ID
     * @param listener
     *            此次发送文本消息动作监听器
     * @return 此次发送操作的起始时间
     */
    public static long sendText(
            final String text,
            final String groupID,
            final OnActionListener listener) {
        // The start time is in seconds, and each early failure is posted to the main handler.
        final long startDate = System.currentTimeMillis() / 1000;
        if (!SessionManager.getInstance().isGroupReady()) {
            lastError = "group module not initialized yet.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startDate;
        }
        if (!ParamJudge.isTextLegal(text)) {
            lastError = ParamJudge.getLastError();
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startDate;
        }
        if (!ParamJudge.isGroupIDLegal(groupID)) {
            lastError = ParamJudge.getLastError();
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startDate;
        }
        if (!isInGroup(groupID)) {
            // The group list is logged only to help diagnose the membership failure.
            DTLog.d(getGroupIDList().toString());
            lastError = "It is not a group in my list.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startDate;
        }

        long teamID = Long.parseLong(groupID);
        // A zero ID returns without calling the listener.
        if (teamID == 0) {
            DTLog.e("teamID == 0");
            return startDate;
        }

        // Membership is checked twice: isInGroup uses the user's group IDs, and this check uses
        // the group's cached member list. Both must contain the current user.
        IMGroupInfo groupInfo = TeamManager.getInstance().getGroupInfo(teamID);
        if (!groupInfo.getMemberList().contains(IMMyself.getCustomUserID())) {
            TeamInfo teamInfo = TeamManager.getInstance().getTeam(teamID);
            DTLog.d(String.valueOf(teamInfo.getFounderUid()));
            DTLog.d(groupInfo.getMemberList().toString());
            lastError = "It is not a group in my list.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startDate;
        }

        // A lastSendTime of 0 means no send is recorded, so the first send is never throttled.
        // sendText and sendBitmap assign lastSendTime. A throttled send calls the listener
        // synchronously, before this method returns, and also reports to groupActionsListener.
        if (lastSendTime != 0) {
            // Worked example: a send at 10,700 ms stores 10,000, so a send at 10,950 ms gives 950
            // and is refused, while one at 11,000 ms gives exactly 1000 and passes.
            if (System.currentTimeMillis() - lastSendTime < 1000) {
                if (listener != null) {
                    listener.onFailure("发送频率太快");
                }
                if (groupActionsListener != null) {
                    groupActionsListener.onActionFailure(
                            "sendText",
                            "发送频率太快",
                            startDate);
                }
                return startDate;
            }
        }
        // The time is recorded before the message is built, so a send that later fails still holds
        // back the next sendText or sendBitmap for up to one second.
        lastSendTime = startDate * 1000;

        // The new message is keyed by team and start second, and its type, team and content are
        // set and saved before the history refers to it.
        TeamMsg teamMsg = TeamMsgManager.getInstance().createSendMsg(teamID,
                startDate);
        teamMsg.setTeamMsgType(TeamMsg.TeamMsgType.Normal);
        teamMsg.setTeamID(teamID);
        teamMsg.setContent(text);
        teamMsg.save();
        // A plain key for the pending message goes to the front of the history and is saved. The
        // history notification is then posted with the message attached, before the network send
        // starts.
        final TeamChatMsgHistory history = HistoryManager.getInstance()
                .findOrCreateHistory(teamID);
        history.prependPlainKey(startDate);
        history.save();
        DTNotificationCenter.getInstance().postNotification(
                history.getNotificationKey(), teamMsg);

        // The group moves to the front of the recent groups, which are saved before
        // "recentGroupsChanged" is posted.
        RecentGroups.getInstance().addGroupIdFirst(groupID);
        RecentGroups.getInstance().save();
        DTNotificationCenter.getInstance().postNotification("recentGroupsChanged");

        SendFileMessageAction action = new SendFileMessageAction();
        action.doneEndListener = new Action.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                // Only success swaps the plain key for the sent key. On failure the history keeps
                // the plain key, and only the message notification is posted.
                history.replaceWithSentKey(teamMsg);
                history.save();
                DTNotificationCenter.getInstance().postNotification(
                        teamMsg.getMessageKey());
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        action.failedEndListener = new Action.FailedEndListener() {
            @Override
            public void onActionFailedEnd(String errorInfo) {
                DTNotificationCenter.getInstance().postNotification(
                        teamMsg.getMessageKey());
                if (listener != null) {
                    // The action's own success and failure go only to the caller's listener;
                    // groupActionsListener hears from sendText only on the throttle path.
                    listener.onFailure(errorInfo);
                }
            }
        };

        action.message = teamMsg;
        action.start();
        return startDate;
    }

    /**
     * 功能：开始准备向指定群组发送语音
     * 
     * @param groupID
     *            群组ID
     * @return 成功返回true，否则返回false
     */
    public static boolean startRecording(String groupID) {
        // Only the group ID format is checked here; readiness and membership are left to
        // AudioRecorderManager.
        if (!ParamJudge.isGroupIDLegal(groupID)) {
            return false;
        }
        return AudioRecorderManager.getInstance().startRecordingToGroup(
                groupID);
    }

    /**
     * 功能：发送语音消息到群组中。
     * 
     * @param needCancel
     *            是否取消发送
     * @param timeoutSeconds
     *            发送动作超时断定时间
     * @param listener
     *            发送语音动作监听器
     * @return 本次发送操作的起始时间
     */
    public static long sendAudio(
            final boolean needCancel,
            long timeoutSeconds,
            final OnActionListener listener) {
        final long sendTime = System.currentTimeMillis() / 1000;
        // The first argument is true when the recording should be sent, so needCancel=true stops
        // the recording without sending it.
        boolean success = AudioRecorderManager.getInstance().stopRecording(
                !needCancel,
                timeoutSeconds,
                new AudioRecorderManager.RecordCallback() {
                    @Override
                    public void onSuccess() {
                        // notifySuccess and notifyFailure deliver only on the UI thread. A
                        // callback arriving on another thread is logged and reaches no listener.
                        notifySuccess(listener, "SendAudioToGroup", sendTime);
                    }

                    @Override
                    public void onFailure() {
                        notifyFailure(listener, "SendAudioToGroup", sendTime);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onTimeout() {
                        // A timeout is reported as a failure whose reason is
                        // ParamJudge.getLastError(), the same reason onFailure gives.
                        notifyFailure(listener, "SendAudioToGroup", sendTime);
                    }
                },
                sendTime);
        if (!success) {
            if (listener != null) {
                // This failure is delivered synchronously and goes only to the caller's listener,
                // not to groupActionsListener.
                listener.onFailure("IMSDK Error");
            }
        }
        return sendTime;
    }

    /**
     * 功能：发送图片消息到群组中。
     * 
     * @param bitmap
     *            图片数据
     * @param groupID
     *            群组ID
     * @param timeoutSeconds
     *            发送动作的超时时间
     * @param listener
     *            发送图片动作监听器
     * @return 本次发送操作的起始时间
     */
    public static long sendBitmap(
            Bitmap bitmap,
            String groupID,
            long timeoutSeconds,
            final OnActionProgressListener listener) {
        // Only the group ID format and the throttle are checked; there is no readiness or
        // membership check as in sendText. Early failures go synchronously to the listener and to
        // groupActionsListener.
        final long sendTime = System.currentTimeMillis() / 1000;
        if (!ParamJudge.isGroupIDLegal(groupID)) {
            if (listener != null) {
                listener.onFailure(ParamJudge.getLastError());
            }
            if (groupActionsListener != null) {
                groupActionsListener.onActionFailure("sendBitmap", ParamJudge.getLastError(), sendTime);
            }
            return sendTime;
        }
        // The throttle is shared with sendText, so a bitmap sent 500 ms after a text started,
        // counted from that text's whole-second start, is refused.
        if (lastSendTime != 0) {
            if (System.currentTimeMillis() - lastSendTime < 1000) {
                if (listener != null) {
                    listener.onFailure("发送频率太快");
                }
                if (groupActionsListener != null) {
                    groupActionsListener.onActionFailure("sendBitmap", "发送频率太快", sendTime);
                }
                return sendTime;
            }
        }
        // This records the start of this send, in milliseconds, for the throttle above. It is set
        // before the photo is stored, so a send that fails later still counts.
        GroupManager.lastSendTime = sendTime * 1000;
        // The bitmap is stored in PhotoCache and saved first. The content JSON holds its file ID
        // and pixel size, for example width 640 and height 480.
        final ImagePhoto photo = PhotoCache.getInstance().addBitmap(bitmap);
        photo.save();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fileID", photo.getFileId());
            jsonObject.put("width", photo.getBitmap().getWidth());
            jsonObject.put("height", photo.getBitmap().getHeight());
        } catch (JSONException e) {
            e.printStackTrace();
            DTLog.e("jsonObject.put error!" + "  fileID=" + photo.getFileId()
                    + " width=" + photo.getBitmap().getWidth()
                    + " height=" + photo.getBitmap().getHeight());
            // On this path the photo stays saved and lastSendTime is already set, but no message
            // is created.
            if (listener != null) {
                listener.onFailure("IMSDK Error");
            }
            if (groupActionsListener != null) {
                groupActionsListener.onActionFailure("sendBitmap", "IMSDK Error", sendTime);
            }
            return sendTime;
        }
        // The ID is parsed only after isGroupIDLegal has accepted it.
        long teamID = Long.parseLong(groupID);
        TeamMsg teamMsg = TeamMsgManager.getInstance().createSendMsg(teamID,
                sendTime);
        teamMsg.setTeamID(teamID);
        teamMsg.setContent(jsonObject.toString());
        teamMsg.setTeamMsgType(TeamMsgType.Photo);
        teamMsg.save();
        final TeamChatMsgHistory history = HistoryManager
                .getInstance().findOrCreateHistory(teamMsg.getTeamId());
        // The history key uses the message's client send time, and the history notification is
        // posted without the message attached, unlike sendText.
        history.prependPlainKey(teamMsg.getClientSendTime());
        history.save();
        DTNotificationCenter.getInstance().postNotification(history.getNotificationKey());

        RecentGroups.getInstance().addGroupIdFirst(groupID);
        RecentGroups.getInstance().save();
        DTNotificationCenter.getInstance().postNotification("recentGroupsChanged");

        SendFileMessageAction action = new SendFileMessageAction();
        action.doneEndListener = new Action.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                history.replaceWithSentKey(teamMsg);
                history.save();
                DTNotificationCenter.getInstance().postNotification(
                        teamMsg.getMessageKey());
                if (listener != null) {
                    listener.onSuccess();
                }
                if (groupActionsListener != null) {
                    // The early failures use the action name "sendBitmap", while these action
                    // callbacks use "SendBitmap". A listener matching by name must handle both
                    // spellings.
                    groupActionsListener.onActionSuccess("SendBitmap", sendTime);
                }
            }
        };
        action.progressListener = new Action.ProgressListener() {
            @Override
            public void onProgress(final double fraction) {
                if (listener != null) {
                    // The raw value is divided by 100, so 50 arrives as 0.5.
                    listener.onProgress(fraction / 100);
                }
            }
        };
        action.failedEndListener = new Action.FailedEndListener() {
            @Override
            public void onActionFailedEnd(String error) {
                DTNotificationCenter.getInstance().postNotification(
                        teamMsg.getMessageKey());
                if (listener != null) {
                    listener.onFailure(error);
                }
                if (groupActionsListener != null) {
                    groupActionsListener.onActionFailure("SendBitmap", error, sendTime);
                }
            }
        };
        action.message = teamMsg;
        // Zero or a negative timeout keeps the action's own default.
        if (timeoutSeconds > 0) {
            action.timeoutSeconds = timeoutSeconds;
        }
        action.startTime = sendTime;
        action.start();
        return sendTime;
    }

    /**
     * 功能：发送语音数据到群组中。
     * 
     * @param audioData
     *            语音数据
     * @param format
     *            语音数据的格式，为空时默认为 AMR_NB
     * @param audioDurationMillisecond
     *            语音时长，单位:毫秒
     * @param groupID
     *            群组ID
     * @param timeoutSeconds
     *            发送语音动作超时时间
     * @param listener
     *            发送语音动作监听器
     */
    public static void sendAudioBytes(
            byte[] audioData,
            String format,
            final long audioDurationMillisecond,
            String groupID,
            long timeoutSeconds,
            final OnActionProgressListener listener) {
        // There are no readiness, ID-format, membership or throttle checks here, and the audio is
        // stored before the group ID is parsed. Long.parseLong throws NumberFormatException for
        // text that is not a decimal number.
        final AudioItem audio = AudioManager.getInstance()
                .createAudio(audioData);
        audio.save();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fileID", audio.getKey());
            jsonObject.put("durationInMilliSeconds", audioDurationMillisecond);
            // A null or zero-length format is written as "AMR_NB".
            jsonObject.put("format",
                    TextUtils.isEmpty(format) ? "AMR_NB" : format);
        } catch (JSONException e) {
            // A JSON error is only logged, and the send goes on with whatever the object holds.
            e.printStackTrace();
            DTLog.e("jsonObject.put error!" + " fileID=" + audio.getKey()
                    + " durationInMilliSeconds=" + audioDurationMillisecond
                    + " format=" + "AMR_NB");
        }

        long teamID = Long.parseLong(groupID);
        // A zero ID returns without calling the listener, after the audio has already been saved.
        if (teamID == 0) {
            DTLog.e("teamID == 0");
            return;
        }

        // The time is taken after the audio is stored, whereas the other send methods take it
        // first.
        final long sendTime = System.currentTimeMillis() / 1000;
        TeamMsg teamMsg = TeamMsgManager.getInstance().createSendMsg(teamID,
                sendTime);
        teamMsg.setTeamID(teamID);
        teamMsg.setContent(jsonObject.toString());
        teamMsg.setTeamMsgType(TeamMsgType.Audio);
        teamMsg.save();

        final TeamChatMsgHistory history = HistoryManager
                .getInstance().findOrCreateHistory(teamID);
        history.prependPlainKey(teamMsg.getClientSendTime());
        history.save();
        DTNotificationCenter.getInstance().postNotification(history.getNotificationKey());
        RecentGroups.getInstance().addGroupIdFirst(groupID);
        RecentGroups.getInstance().save();
        DTNotificationCenter.getInstance().postNotification("recentGroupsChanged");

        SendFileMessageAction action = new SendFileMessageAction();
        action.doneEndListener = new Action.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                history.replaceWithSentKey(teamMsg);
                history.save();
                DTNotificationCenter.getInstance().postNotification(
                        teamMsg.getMessageKey());
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        action.progressListener = new Action.ProgressListener() {
            @Override
            public void onProgress(final double percent) {
                // Each progress tick posts the message notification before the listener gets the
                // value divided by 100, so 40 becomes 0.4.
                DTNotificationCenter.getInstance().postNotification(
                        teamMsg.getMessageKey());
                if (listener != null) {
                    listener.onProgress(percent / 100);
                }
            }
        };
        // Failure is wired through failedListener here, not failedEndListener as in sendText and
        // sendBitmap.
        action.failedListener = new Action.FailedListener() {
            @Override
            public void onActionFailed(String errorInfo) {
                DTNotificationCenter.getInstance().postNotification(
                        teamMsg.getMessageKey());
                if (listener != null) {
                    listener.onFailure(errorInfo);
                }
            }
        };
        action.message = teamMsg;
        // The timeout is assigned even when it is zero or negative, unlike sendBitmap, which keeps
        // the default in that case.
        action.timeoutSeconds = timeoutSeconds;
        action.startTime = sendTime;
        action.start();
    }

    /**
     * 功能：用户从群中退群。 群主不可以退群。
     * 
     * @param groupID
     *            群组ID
     * @param listener
     *            退出群组动作监听器
     * @return 本次退群操作的起始时间
     */
    public static long quitGroup(final String groupID,
                                    final OnActionListener listener) {
        final long startDate = System.currentTimeMillis() / 1000;
        if (!SessionManager.getInstance().isGroupReady()) {
            lastError = "group module not initialized yet.";
            if (listener != null) {
                // Only this readiness failure is posted to the main handler; every later failure
                // in quitGroup is reported synchronously.
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startDate;
        }
        if (!ParamJudge.isGroupIDLegal(groupID)) {
            lastError = ParamJudge.getLastError();
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return startDate;
        }
        // The owner check runs before the membership check, so an owner quitting their own group
        // always gets this message. Both lists hold decimal text such as "42". A malformed team
        // entry gives no owned list; its lastError is reported.
        ArrayList ownedGroupIDList = getOwnedGroupIDList();
        if (ownedGroupIDList == null) {
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return startDate;
        }
        if (ownedGroupIDList.contains(groupID)) {
            lastError = "Couldn't quit your owner Group.";
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return startDate;
        }
        // Membership is tested against the decimal strings from getGroupIDList.
        if (!getGroupIDList().contains(groupID)) {
            lastError = "It is not a group in my list.";
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return startDate;
        }
        IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
        // A null group info returns without calling the listener.
        if (groupInfo == null) {
            DTLog.e("groupInfo == null");
            return startDate;
        } else if (!groupInfo.getMemberList().contains(
                IMMyself.getCustomUserID())) {
            lastError = "It is not a group in my list.";
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return startDate;
        }

        long fromTeamID = Long.parseLong(groupID);
        if (fromTeamID <= 0) {
            // This path also returns without calling the listener.
            DTLog.e("teamID <= 0");
            return startDate;
        }
        GroupUserTask action = new GroupUserTask();
        action.failedListener = new Action.FailedListener() {
            @Override
            public void onActionFailed(String errorMsg) {
                if (listener != null) {
                    listener.onFailure(errorMsg);
                }
            }
        };
        action.doneEndListener = new Action.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        action.groupId = fromTeamID;
        // Quitting is the removal task applied to the user's own custom ID, the same task
        // removeMember uses for other users.
        action.customUserId = IMMyself.getCustomUserID();
        action.removal = true;
        action.start();
        return startDate;
    }

    /**
     * 获取最后一次发生的错误信息
     * 
     * @return 最近一次操作的错误信息
     */
    public static String getLastError() {
        // One value is shared by every method and caller, so it describes whichever failure was
        // recorded last, not necessarily the caller's own call.
        return lastError;
    }

    protected static void notifySuccess(
            final OnActionListener listener,
            final String action,
            final long startTime) {
        // Off the UI thread this only logs, and neither listener hears of the success.
        if (!AppEnv.isUIThread()) {
            DTLog.e("!DTAppEnv.isUIThread()");
            return;
        }
        if (listener != null) {
            listener.onSuccess();
        }
        // The per-call listener is told first, then groupActionsListener with the action name and
        // start time.
        if (GroupManager.groupActionsListener != null) {
            GroupManager.groupActionsListener.onActionSuccess(action, startTime);
        }
    }

    protected static void notifyFailure(
            final OnActionListener listener,
            final String action,
            final long startTime) {
        // The reason comes from ParamJudge.getLastError(), not from this class's lastError.
        notifyFailureWithReason(listener, action, startTime, ParamJudge.getLastError());
    }

    private static void notifyFailureWithReason(
            final OnActionListener listener,
            final String action,
            final long startTime,
            final String reason) {
        // The same UI-thread guard applies: a failure reported from another thread reaches neither
        // listener.
        if (!AppEnv.isUIThread()) {
            DTLog.e("!DTAppEnv.isUIThread()");
            return;
        }
        if (listener != null) {
            listener.onFailure(reason);
        }
        if (GroupManager.groupActionsListener != null) {
            GroupManager.groupActionsListener.onActionFailure(action, reason, startTime);
        }
    }
}
