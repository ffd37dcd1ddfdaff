/*
 * Holds a local view of one group, bound at construction to TeamManager's current team ID. The
 * constructor caches that TeamInfo, copies the name and custom info, and subscribes to
 * "TeamUpdated:<id>" so that each notification re-copies both strings through update(). The
 * setters change only these local copies, and commitGroupInfo sends them to the server through
 * GroupInfoCommit. The two request methods fetch group info or the member list and report through
 * an OnActionListener. When the current team ID is 0 the object stays empty, and its getters
 * return "", 0 or an empty list.
 */
package imsdk.data.group;

import am.client.core.app.env.AppEnv;
import im.socket.Command;

import am.imsdk.action.Action;
import am.imsdk.group.GroupInfoCommit;
import am.imsdk.group.GroupMemberLoader;
import am.imsdk.c.team.GroupInfoRequest;
import am.imsdk.audio.ParamJudge;
import am.imsdk.audio.SessionManager;
import am.imsdk.team2.TeamInfo;
import am.imsdk.team2.TeamManager;
import am.imsdk.user.UserManager;

import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * IMSDK群组信息管理类，提供群基本信息管理，群成员管理，管理自定义群信息功能
 */
public final class IMGroupInfo {

    //------------------------------------------------------------

    private long mTeamID; //群ID
    /**
     * These are the local copies returned by the getters and sent by commitGroupInfo. update()
     * overwrites both, so edits not yet committed are lost on the next TeamUpdated notification or
     * on a successful requestUpdateGroupInfo.
     */
    private String mGroupName = ""; //本地缓存值
    private String mCustomGroupInfo = "";//本地缓存值

    /**
     * Set once in the constructor and never reassigned. It stays null when no team is current,
     * which the getters check before use.
     */
    private TeamInfo mTeamInfo;

    public IMGroupInfo() {
        mTeamID = TeamManager.getInstance().getCurrentTeamId();
        // With no current team the constructor skips the lookup, the update and the observer
        // registration, leaving mTeamInfo null.
        if (mTeamID == 0) {
            return;
        }
        mTeamInfo = TeamManager.getInstance().getTeam(mTeamID);

        mGroupName = mTeamInfo.getTeamName();
        mCustomGroupInfo = mTeamInfo.getExInfo();

        // Re-reads the same name and custom info from a fresh TeamManager lookup right after the
        // copies above.
        update();

        { //注册更新事件
            // The key is per team, e.g. team 42 listens on "TeamUpdated:42", so updates to other
            // teams do not touch this instance.
            DTNotificationCenter.getInstance().addObserver(
                    "TeamUpdated:" + mTeamID,
                    new Observer() {
                @Override
                public void update(Observable observable, Object object) {
                    IMGroupInfo.this.update();
                }
            });
        }
    }

    private void update() {
        DTLog.d("GroupInfo update");
        DTLog.d("mTeamID:" + mTeamID);
        
        if (mTeamID == 0) {
            DTLog.e("mTeamID == 0");
            return;
        }

        // Fetches a fresh TeamInfo each time but copies only the two strings from it. mTeamInfo
        // keeps the constructor's object, so the ID, max count and member list come from that one.
        TeamInfo teamInfo = TeamManager.getInstance().getTeam(mTeamID);

        //更新TeamName
        mGroupName = teamInfo.getTeamName();

        //更新CustomInfo
        mCustomGroupInfo = teamInfo.getExInfo();

        DTLog.d("teamInfo.getUIDList():" + teamInfo.getUidList());
    }

    //----------------------------------------------------------------------------------------------------

    /**
     * 获取群ID
     */
    public final String getGroupID() {
        if (mTeamInfo == null) {
            DTLog.e("mTeamInfo == null");
            return "";
        }
        return String.valueOf(mTeamInfo.getTeamId());
    }

    /**
     * 获取群最大人数
     */
    public final int getMaxUserCount() {
        if (mTeamInfo == null) {
            DTLog.e("mTeamInfo == null");
            return 0;
        }
        return (int) mTeamInfo.getMaxCount();
    }

    /**
     * 获取群主ID
     */
    public final String getOwnerCustomUserID() {
        if (mTeamInfo == null) {
            DTLog.e("mTeamInfo == null");
            return "";
        }

        // Maps the owner's internal uid to a custom user ID, and returns "" when ParamJudge
        // rejects the mapped value.
        String result = UserManager.getInstance().getCustomUserID(mTeamInfo.getTeamOwnerUid());

        if (!ParamJudge.isCustomUserIDLegal(result)) {
            DTLog.e("!IMParamJudge.isCustomUserIDLegal(result) , result=" + result);
            return "";
        }
        return result;
    }

    /**
     * 获取群名称
     */
    public final String getGroupName() {
        return mGroupName;
    }

    /**
     * 设置群名称 (在commitGroupInfo提交后，才生效)
     * @param groupName 群名称
     */
    public final void setGroupName(String groupName) {
        // Takes effect on the server only after commitGroupInfo; until then a TeamUpdated
        // notification can replace it.
        mGroupName = groupName;
    }

    /**
     * 获取群其他信息 
     */
    public final String getCustomGroupInfo() {
        return mCustomGroupInfo;
    }

    /**
     * 设置群其他信息
     * @param customGroupInfo 群其他信息
     */
    public final void setCustomGroupInfo(String customGroupInfo) {
        mCustomGroupInfo = customGroupInfo;
    }

    /**
     * 获得群成员列表
     */
    public final ArrayList getMemberList() {
        if (mTeamInfo == null) {
            DTLog.e("mTeamInfo == null");
            return new ArrayList();
        }

        ArrayList result = mTeamInfo.getCustomUserIDList();
        // An empty list once the group module is initialized is only logged; the list is still
        // returned as is.
        if (IMMyselfGroup.isInitialized() && result.size() == 0) {
            DTLog.e("IMMyselfGroup.isInitialized() && result.size() == 0");
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------------

    /**
     * 请求更新群信息到本地缓存
     * @param actionListener 回调参数
     * @return 请求时间（秒）
     */
    public final long requestUpdateGroupInfo(final IMMyself.OnActionListener actionListener) {
        // The ticket is the call time in whole seconds, e.g. 12345678 ms gives 12345. It is
        // returned on every path, including early failures.
        final long ticket = System.currentTimeMillis() / 1000;

        if (!SessionManager.getInstance().isGroupReady()) {
            if (actionListener != null) {
                // The failure is posted to the main handler instead of being called inline, so the
                // listener runs on the main thread, and when this method is called from the main
                // thread it runs after the method has returned.
                AppEnv.getMainHandler().post(new Runnable() {
                    public void run() {
                        actionListener.onFailure("group module not initialized yet.");
                    }
                });
            }
            return ticket;
        }

        // Unlike requestUpdateMemberList and commitGroupInfo, this case only logs and calls no
        // listener.
        if (mTeamID == 0) {
            DTLog.e("mTeamID == 0");
            return ticket;
        }

        GroupInfoRequest cmd = new GroupInfoRequest();
        cmd.setTeamId(mTeamID);

        cmd.commonFailedListener = new Command.CommonFailedListener() {
            @Override
            public void onCommonFailed(Command.CommonErrorInfo errorInfo, long errorCode, JSONObject jsonObject) {
                if (actionListener != null) {

                    // SendFailed and NoRecv report the enum name. RecvError reports the response
                    // JSON, or "Error code:7" for errorCode 7 with no body. Other kinds are only
                    // logged, and the listener is not called.
                    switch (errorInfo) {
                        case SendFailed:
                        case NoRecv:
                            actionListener.onFailure(errorInfo.toString());
                            break;
                        case RecvError:
                            actionListener.onFailure(jsonObject != null ?
                                    jsonObject.toString() :
                                    "Error code:" + errorCode);
                            break;
                        default:
                            DTLog.e("onCommonFailed type=" + errorInfo);
                            break;
                    }
                }
            }
        };

        cmd.recvEndListener = new Command.RecvEndListener() {
            @Override
            public void onRecvEnd(JSONObject jsonObject) {
                // Re-copies the name and custom info from TeamManager before onSuccess, so getters
                // called inside onSuccess see the refreshed values and any pending local edits are
                // gone.
                update();
                if (actionListener != null) {
                    actionListener.onSuccess();
                }
            }
        };

        cmd.send();

        return ticket;
    }

    /**
     * 请求更新群成员列表到本地缓存
     * @param actionListener 回调参数
     * @return 请求时间（秒）
     */
    public final long requestUpdateMemberList(final IMMyself.OnActionListener actionListener) {
        final long ticket = System.currentTimeMillis() / 1000;

        if (!SessionManager.getInstance().isGroupReady()) {
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    public void run() {
                        actionListener.onFailure("group module not initialized yet.");
                    }
                });
            }
            return ticket;
        }

        if (mTeamID == 0) {
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    public void run() {
                        actionListener.onFailure("IMSDK Error");
                    }
                });
            }
            DTLog.e("mTeamID=0");
            return ticket;
        }

        GroupMemberLoader loader = new GroupMemberLoader();

        // The ID text comes from mTeamInfo through getGroupID(), not from mTeamID.
        loader.groupIdText = getGroupID();

        loader.failedListener = new Action.FailedListener() {
            @Override
            public void onActionFailed(String errorMessage) {
                if (actionListener != null) {
                    actionListener.onFailure(errorMessage);
                }
            }
        };

        // Success does not call update(); the refreshed members are read through getMemberList,
        // which reads the constructor's TeamInfo.
        loader.doneEndListener = new Action.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (actionListener != null) {
                    actionListener.onSuccess();
                }
            }
        };

        loader.start();
        return ticket;
    }

    /**
     * 提交群信息到服务器，不自动提交成员列表
     * @param actionListener 回调参数
     * @return 请求时间（秒）
     */
    public final long commitGroupInfo(final IMMyself.OnActionListener actionListener) {
        final long ticket = System.currentTimeMillis() / 1000;

        if (!SessionManager.getInstance().isGroupReady()) {
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    public void run() {
                        actionListener.onFailure("group module not initialized yet.");
                    }
                });
            }
            return ticket;
        }

        // Same guards as requestUpdateMemberList: module readiness first, then the team ID, each
        // posting onFailure to the main thread.
        if (mTeamID == 0) {
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    public void run() {
                        actionListener.onFailure("IMSDK Error");
                    }
                });
            }
            DTLog.e("mTeamID == 0");
            return ticket;
        }

        GroupInfoCommit action = new GroupInfoCommit();

        action.teamIdText = getGroupID();
        // Sends the local copies as they are, whether set by the setters or last copied by
        // update(); success does not re-read them.
        action.teamName = mGroupName;
        action.exInfo = mCustomGroupInfo;

        action.failedListener = new Action.FailedListener() {
            @Override
            public void onActionFailed(String errorMessage) {
                if (actionListener != null) {
                    actionListener.onFailure(errorMessage);
                }
            }
        };

        action.doneEndListener = new Action.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (actionListener != null) {
                    actionListener.onSuccess();
                }
            }
        };

        action.start();
        return ticket;
    }
}
