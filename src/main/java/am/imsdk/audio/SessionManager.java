/*
 * Tracks login status and the start-up sync of a session across five modules: custom user info,
 * groups, relations, app info, and main photo with nickname. Each module has an inited flag and a
 * pending flag, and checkInitAllAndRetry starts every module with neither set. In the shown
 * actions, success marks the module done and calls checkInitAllAndRetry again; failure calls it
 * again only while the shared retryCount is below 3. Once the first four modules are done,
 * allInited is set and a heartbeat goes out at once. The heartbeat repeats every 60 seconds, and
 * while logged in it reruns checkInitAllAndRetry, which restarts any module left undone.
 */
package am.imsdk.audio;

import am.client.core.app.env.AppEnv;
import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;
import am.imsdk.action.Action;
import am.imsdk.action.ActionManager;
import am.imsdk.action.ExtraInfoAction;
import am.imsdk.action.SyncCsVersionAction;
import am.imsdk.relation.FriendSyncAction;
import am.imsdk.team.TeamSyncAction;
import am.imsdk.api.ConnectionManager;
import am.imsdk.api.UserMainPhotoManager;
import am.imsdk.history.ChatHistoryManager;
import am.imsdk.history.RecentContacts;
import am.imsdk.message.user.PrivateMsgManager;
import am.imsdk.recent.RecentGroups;
import am.imsdk.f.relation.Blacklist;
import am.imsdk.f.relation.FriendList;
import am.imsdk.teamhistory.HistoryManager;
import am.imsdk.teammsg.TeamMsgManager;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.command.user.Heartbeat;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.graphics.Bitmap;
import android.util.Log;

import imsdk.data.IMMyself;
import imsdk.data.mainphoto.IMSDKMainPhoto;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public final class SessionManager
{
  /**
   * These done flags are cleared by onUserLoginInit, set by markAllInited and by each module's
   * success path, and cleared again when that module fails.
   */
  boolean customUserInfoInited = false;

  boolean groupInfoInited = false;

  boolean relationsInited = false;

  boolean appInfoInited = false;
  boolean mainPhotoInited = false;
  boolean nicknameInited = false;

  private IMMyself.LoginStatus loginStatus = IMMyself.LoginStatus.None;

  private boolean enabled = true;

  private boolean initRequested = false;

  private boolean allInited = false;

  /**
   * Counts heartbeats that failed since the last reply; any reply resets it to 0.
   */
  private int heartbeatFailures = 0;

  /**
   * A pending flag marks a request in flight, so a heartbeat or another callback won't start a
   * second one for the same module.
   */
  boolean customUserInfoPending = false;
  boolean groupInfoPending = false;
  boolean relationsPending = false;
  boolean appInfoPending = false;
  boolean mainPhotoPending = false;
  private boolean pendingUpdate = false;

  /**
   * Every failure callback shares this one counter and adds one while it is below 3. After three
   * failures in total, failures stop triggering retries, and only the heartbeat's
   * checkInitAllAndRetry restarts undone modules.
   */
  int retryCount = 0;

  public static SessionManager getInstance()
  {
    // Double-checked locking on the volatile field builds a single instance across threads.
    if (sSingleton == null) {
      synchronized (SessionManager.class) {
        if (sSingleton == null) {
          sSingleton = new SessionManager();
        }
      }
    }

    if (sSingleton == null) {
      DTLog.e("sSingleton == null");
    }

    return sSingleton;
  }

  private static void resetInstance() {
    synchronized (SessionManager.class) {
      sSingleton = new SessionManager();
    }
  }

  private SessionManager() {
    // loginStatus is still None here, so this call only schedules the repeating task. Field
    // initializers, heartbeatTask included, have already run before the constructor body.
    heartbeat();

    // Any code can force an immediate heartbeat by posting "heartbeat". reinit removes this
    // observer along with the instance.
    DTNotificationCenter.getInstance().addObserver("heartbeat", new Observer() {
      @Override
      public final void update(Observable observable, Object data) {
        SessionManager.this.heartbeat();
      }
    });
  }

  private void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  private boolean isEnabled() {
    return this.enabled;
  }

  public final boolean isCustomUserReady() {
    // Being ready needs both the done flag and a Logined status on the current singleton.
    return (customUserInfoInited) && (getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined);
  }

  public final boolean isAppInfoReady() {
    return (appInfoInited) && (getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined);
  }

  private void setAppInfoInited(boolean inited) {
    appInfoInited = inited;
  }

  public final boolean isRelationsReady() {
    return (relationsInited) && (getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined);
  }

  private void setCustomUserInfoInited(boolean inited)
  {
    customUserInfoInited = inited;
  }

  private void setRelationsInited(boolean inited) {
    relationsInited = inited;
  }

  private void setInitRequested(boolean requested) {
    this.initRequested = requested;
  }

  private boolean isInitRequested() {
    return this.initRequested;
  }

  private boolean isAllInfoInited() {
    return (customUserInfoInited) && (groupInfoInited) && (relationsInited) && (appInfoInited);
  }

  public static void reinit() {
    DTLog.d("reinit");
    // With no custom user ID, nothing is torn down and the existing singletons stay.
    if (IMMyself.getCustomUserID().length() == 0) {
      return;
    }

    // The session is replaced first, then each per-user singleton is rebuilt, and ActionManager
    // learns the new UID last. The old session's heartbeat task and observer go with it.
    synchronized (SessionManager.class) {
      AppEnv.removeCallbacks(getInstance().heartbeatTask);
      // Observers must be removed before the new SessionManager is built, because its constructor
      // registers its own "heartbeat" observer and a later removal would drop it too. Removing the
      // old callbacks stops the old instance's 60-second loop.
      DTNotificationCenter.getInstance().removeObservers("heartbeat");
      sSingleton = new SessionManager();
    }
    AroundUsers.resetInstance();
    FriendList.resetInstance();
    Blacklist.resetInstance();
    PrivateMsgManager.resetInstance();
    RecentContacts.resetInstance();
    RecentGroups.resetInstance();
    TeamMsgManager.resetInstance();
    ChatHistoryManager.resetInstance();
    HistoryManager.resetInstance();
    ActionManager.getInstance().onUidChanged(UserManager.getInstance().getCurrentUID());
  }

  private void initCustomUserInfo() {
    if (customUserInfoInited) {
      DTLog.i("mCustomUserInfoInited=true");
      return;
    }

    ExtraInfoAction action = new ExtraInfoAction();
    action.failedListener = new Action.FailedListener() {
      @Override
      public final void onActionFailed(String errMsg) {
        // Clearing both flags makes the module eligible again on the next checkInitAllAndRetry,
        // from the heartbeat if retries are used up.
        SessionManager.this.customUserInfoInited = false;
        SessionManager.this.customUserInfoPending = false;
        DTLog.w("======initCustomUserInfo faild:" + errMsg);

        if (SessionManager.this.retryCount < 3) {
          SessionManager.this.retryCount += 1;

          SessionManager.this.checkInitAllAndRetry();
        }
      }
    };
    action.doneEndListener = new Action.DoneEndListener() {
      @Override
      public final void onActionDoneEnd() {
        SessionManager.this.customUserInfoPending = false;
        // The notification fires only on the change from not done to done, so a repeated done
        // callback posts nothing.
        if (!SessionManager.this.customUserInfoInited) {
          SessionManager.this.customUserInfoInited = true;
          DTNotificationCenter.getInstance().postNotification("CustomUserInfoInitialized");
        }

        SessionManager.this.checkInitAllAndRetry();
      }
    };
    action.timeoutSeconds = 20L;
    action.customUserId = UserManager.getInstance().getCurrentCustomUserID();
    action.start();
  }

  private void initGroup() {
    DTLog.d("===========initGroup");
    if (groupInfoInited) {
      DTLog.d("mGroupInfoInited=true");
      return;
    }

    Log.i("imsdk", "=====initGroup");
    TeamSyncAction action = new TeamSyncAction();
    // Group sync gets 50 seconds, against 20 for the custom user info request.
    action.timeoutSeconds = 50L;
    action.failedListener = new Action.FailedListener() {
      @Override
      public final void onActionFailed(String errMsg) {
        SessionManager.this.groupInfoInited = false;
        SessionManager.this.groupInfoPending = false;

        if (SessionManager.this.retryCount < 3) {
          SessionManager.this.retryCount += 1;

          SessionManager.this.checkInitAllAndRetry();
        }

        DTLog.w("======IMActionTeamInit failed:" + errMsg);
      }
    };
    action.doneEndListener = new Action.DoneEndListener() {
      @Override
      public final void onActionDoneEnd() {
        DTLog.d("======IMActionTeamInit success");
        SessionManager.this.groupInfoInited = true;
        SessionManager.this.groupInfoPending = false;
        DTNotificationCenter.getInstance().postNotification("GroupInitialized");

        SessionManager.this.checkInitAllAndRetry();
      }
    };
    action.start();
  }

  private void initRelations() {
    if (relationsInited) {
      DTLog.e("mRelationsInited=true");
      return;
    }

    Log.i("imsdk", "=====initRelations");
    FriendSyncAction action = new FriendSyncAction();
    action.failedListener = new Action.FailedListener() {
      @Override
      public final void onActionFailed(String errMsg) {
        SessionManager.this.relationsInited = false;
        SessionManager.this.relationsPending = false;

        if (SessionManager.this.retryCount < 3) {
          SessionManager.this.retryCount += 1;

          SessionManager.this.checkInitAllAndRetry();
        }

        DTLog.w("======IMActionRelationInit faild:" + errMsg);
      }
    };
    action.doneEndListener = new Action.DoneEndListener() {
      @Override
      public final void onActionDoneEnd() {
        DTLog.d("======IMActionRelationInit success");
        SessionManager.this.relationsInited = true;
        SessionManager.this.relationsPending = false;
        DTNotificationCenter.getInstance().postNotification("RelationsInitialzed");

        SessionManager.this.checkInitAllAndRetry();
      }
    };
    action.start();
  }

  public final void requestInit() {
    this.initRequested = true;
  }

  public final void onUserLoginInit() {
    DTLog.d("===========onUserLoginInit");
    // Only the done flags are cleared; pending flags stay, so a request already running isn't
    // started twice.
    customUserInfoInited = false;
    groupInfoInited = false;
    relationsInited = false;
    appInfoInited = false;
    this.mainPhotoInited = false;
    this.nicknameInited = false;
    checkInitAllAndRetry();
  }

  public final void markAllInited() {
    // A new user has nothing to fetch, so these flags are set without running any action; the app
    // info is the app's, and checkInitAllAndRetry fetches it as after a login.
    customUserInfoInited = true;
    groupInfoInited = true;
    relationsInited = true;
    this.mainPhotoInited = true;
    this.nicknameInited = true;
    checkInitAllAndRetry();
  }

  public final void onMachineLoginInit() {
    DTLog.d("===========onMachineLoginInit");
    checkInitAllAndRetry();
  }

  // Starts every module initialization that is neither done nor already running
  final void checkInitAllAndRetry() {
    DTLog.i("===========checkInitAllAndRetry ismAllInited=" + this.allInited);

    // Pending is set before each init call, so a callback that runs during the call and re-enters
    // this method won't start the same module again.
    if ((!customUserInfoInited) && (!customUserInfoPending)) {
      customUserInfoPending = true;
      initCustomUserInfo();
    }

    if ((!groupInfoInited) && (!groupInfoPending)) {
      groupInfoPending = true;
      initGroup();
    }

    if ((!relationsInited) && (!relationsPending)) {
      relationsPending = true;
      initRelations();
    }

    if ((!appInfoInited) && (!appInfoPending)) {
      appInfoPending = true;
      initAppInfo();
    }

    // Photo and nickname share one request and one pending flag, and neither counts toward
    // checkAllInitDone.
    if (((!this.mainPhotoInited) || (!this.nicknameInited)) && (!this.mainPhotoPending)) {
      this.mainPhotoPending = true;
      initMainPhoto();
    }
    checkAllInitDone();
  }

  private void checkAllInitDone() {
    if ((!this.allInited) && (customUserInfoInited) && (groupInfoInited) && (relationsInited) && (appInfoInited)) {
      // allInited is set before heartbeat() because heartbeat calls checkInitAllAndRetry, which
      // calls back here. With the flag already true, that nested call does nothing.
      this.allInited = true;
      heartbeat();
      DTLog.wi("===imsdk all init successful");
    }
  }

  private void initMainPhoto() {
    if (this.mainPhotoInited) {
      DTLog.w("mMainPhotoInited=true");
      return;
    }
    if (!isLogined()) {
      DTLog.e("!isLogined()");
      // Pending is cleared so a later check, such as the next heartbeat after login, tries again.
      this.mainPhotoPending = false;
      return;
    }

    UserInfo user = UserManager.getInstance().getCurrentUser();
    // A user with a nickname but no photo file ID still counts as done for both, with no request
    // made. This path doesn't call checkInitAllAndRetry.
    if ((user != null) && ((user.getMainPhotoFileID().length() > 0) || (user.getNickname().length() > 0)))
    {
      this.mainPhotoPending = false;
      this.mainPhotoInited = true;
      DTNotificationCenter.getInstance().postNotification("MainPhotoModuleInitialized");
      this.nicknameInited = true;
      DTNotificationCenter.getInstance().postNotification("NicknameModuleInitialized");
      return;
    }

    UserMainPhotoManager.requestMainPhoto(IMMyself.getCustomUserID(), 20L, new IMSDKMainPhoto.OnBitmapRequestProgressListener()
    {
      @Override
      public final void onSuccess(Bitmap bitmap, byte[] buffer) {
        SessionManager.this.mainPhotoPending = false;
        // A success that arrives after the module is already done changes nothing and posts no
        // notification.
        if (SessionManager.this.mainPhotoInited) {
          return;
        }
        SessionManager.this.mainPhotoInited = true;
        DTNotificationCenter.getInstance().postNotification("MainPhotoModuleInitialized");
        SessionManager.this.nicknameInited = true;
        DTNotificationCenter.getInstance().postNotification("NicknameModuleInitialized");

        SessionManager.this.checkInitAllAndRetry();
      }

      @Override
      public final void onProgress(double progress) {
      }

      @Override
      public final void onFailure(String errMsg) {
        // mainPhotoInited stays false, so the next check starts another request.
        SessionManager.this.mainPhotoPending = false;

        if (SessionManager.this.retryCount < 3) {
          SessionManager.this.retryCount += 1;

          SessionManager.this.checkInitAllAndRetry();
        }
      }
    });
  }

  private void initAppInfo()
  {
    if (appInfoInited) {
      DTLog.i("mAppInfoInited=true");
      return;
    }

    if (IMMyself.getAppKey().length() == 0) {
      DTLog.e("IMMyself.getAppKey().length() == 0");
      // With no app key, the module stays undone, and every later check comes back here until a
      // key is set.
      appInfoPending = false;
      return;
    }

    SyncCsVersionAction action = new SyncCsVersionAction();
    action.failedEndListener = new InitFailureHandler(this);
    action.doneEndListener = new ParamJudge(this);
    action.start();
  }

  public final boolean isGroupReady()
  {
    return (groupInfoInited) && (this.loginStatus == IMMyself.LoginStatus.Logined);
  }

  private void setGroupInfoInited(boolean inited) {
    groupInfoInited = inited;
  }

  public final void setLoginStatus(IMMyself.LoginStatus status)
  {
    // Setting the same status again posts no notification.
    if (this.loginStatus == status) {
      return;
    }

    IMMyself.LoginStatus oldStatus = this.loginStatus;
    this.loginStatus = status;
    // The notification carries the old status; receivers read the new one with getLoginStatus.
    DTNotificationCenter.getInstance().postNotification("IMLoginStatusUpdated", oldStatus);

    DTLog.d("newLoginStatus:" + this.loginStatus);
  }

  public final IMMyself.LoginStatus getLoginStatus() {
    return this.loginStatus;
  }

  public final boolean isLogined() {
    return this.loginStatus == IMMyself.LoginStatus.Logined;
  }

  // Sends a heartbeat while logged in and schedules the next one in 60 seconds
  private void heartbeat()
  {
    if (this.loginStatus == IMMyself.LoginStatus.Logined)
    {
      Heartbeat request = new Heartbeat();
      request.commonFailedListener = new CommonFailedListener()
      {
        @Override
        public final void onCommonFailed(CommonErrorInfo errorInfo, long errorCode, JSONObject json)
        {
          SessionManager.this.heartbeatFailures += 1;
          // The first and second consecutive failures each refresh the connection; from the third
          // on, no refresh happens until a reply resets the count.
          if (SessionManager.this.heartbeatFailures < 3)
            ConnectionManager.refreshConnection();
        }
      };
      request.recvEndListener = new RecvEndListener()
      {
        @Override
        public final void onRecvEnd(JSONObject json)
        {
          SessionManager.this.heartbeatFailures = 0;
        }
      };
      request.send();
      DTLog.d("===========heartbeat");
      // Each heartbeat while logged in restarts any module that is neither done nor pending.
      checkInitAllAndRetry();
    }
    // Removing the callback first leaves a single scheduled task, even when heartbeat runs from
    // the constructor, the notification and checkAllInitDone.
    AppEnv.removeCallbacks(this.heartbeatTask);
    AppEnv.postDelayed(60L, this.heartbeatTask);
  }

  private Runnable heartbeatTask = new Runnable()
  {
    @Override
    public final void run()
    {
      SessionManager.this.heartbeat();
    }

  };

  private static volatile SessionManager sSingleton = null;
}
