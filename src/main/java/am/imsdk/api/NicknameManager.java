/*
 * Nicknames are read from the local user cache, fetched from the server with a load task, or
 * committed for the current user. getNickname records why it returned null in lastError; the two
 * async methods report through their listeners instead. A static observer forwards the
 * nickname-module initialization notice to a single registered listener, but only while a user is
 * logged in.
 */
package am.imsdk.api;

import am.imsdk.action.Action;
import am.imsdk.avatar.AvatarLoadTask;
import am.imsdk.profile.NicknameUpdateTask;
import am.imsdk.audio.ParamJudge;
import am.imsdk.audio.SessionManager;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.text.TextUtils;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

/**
 * Static access to nicknames and to the nickname-module initialization callback. Its lastError is
 * separate from the one in UserMainPhotoManager.
 */
public final class NicknameManager
{
  /**
   * Written only by getNickname failures. A successful lookup leaves the previous message in
   * place.
   */
  private static String lastError = "";
  /**
   * A single slot: setting a new listener replaces the old one, and null silences the forwarding.
   */
  private static IMMyself.OnInitializedListener initializedListener;

  /**
   * The observer is registered when the class is first loaded. A notification posted before then
   * is not received.
   */
  static
  {
    DTNotificationCenter.getInstance().addObserver("NicknameModuleInitialized", new Observer()
    {
      @Override
      public final void update(Observable observable, Object data)
      {
        // Notices that arrive while not logged in are dropped and not replayed later.
        if (!SessionManager.getInstance().isLogined())
          return;
        if (initializedListener != null)
          initializedListener.onInitialized();
      }
    });
  }

  /**
   * The answer comes from SessionManager's custom-user readiness; initializedListener plays no
   * part.
   */
  public static boolean isInitialized()
  {
    return SessionManager.getInstance().isCustomUserReady();
  }

  public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
  {
    initializedListener = listener;
  }

  public static String getNickname(String customUserId)
  {
    if (!ParamJudge.isCustomUserIDLegal(customUserId))
    {
      lastError = ParamJudge.getLastError();
      return null;
    }
    // A UID of 0 means no mapping is cached for this ID. No network request is made here.
    long uid = UserManager.getInstance().getUIDByCustomID(customUserId);
    if (uid == 0L)
    {
      lastError = "uid is 0";
      return null;
    }
    UserInfo userInfo = UserManager.getInstance().getOrCreateUser(uid);
    // A null entry and an empty nickname both end in the same null result.
    if ((userInfo != null) && (!TextUtils.isEmpty(userInfo.getNickname())))
      return userInfo.getNickname();
    lastError = "userInfo.mNickname is null";
    DTLog.d("userInfo.mNickname is null");
    return null;
  }

  public static void requestNickname(final String customUserId, long timeoutSeconds, final IMMyself.OnActionResultListener listener)
  {
    if (!ParamJudge.isCustomUserIDLegal(customUserId))
    {
      if (listener != null)
        listener.onFailure(ParamJudge.getLastError());
      return;
    }
    // An illegal ID fails synchronously through the listener before any task is created.
    AvatarLoadTask task = new AvatarLoadTask();
    task.customUserId = customUserId;
    task.failedListener = new Action.FailedListener()
    {
      @Override
      public final void onActionFailed(String failedInfo)
      {
        if (listener != null)
          listener.onFailure(failedInfo);
      }
    };
    // Progress is received and ignored.
    task.progressListener = new Action.ProgressListener()
    {
      @Override
      public final void onProgress(double progress)
      {
      }
    };
    // onSuccess receives the nickname stored for this ID at completion. "MainPhotoUpdated" is then
    // posted, which notifies UserMainPhotoManager listeners for the same ID.
    task.doneEndListener = new Action.DoneEndListener()
    {
      @Override
      public final void onActionDoneEnd()
      {
        if (listener != null)
        {
          UserInfo userInfo = UserManager.getInstance().getUserByCustomID(customUserId);
          listener.onSuccess(userInfo.getNickname());
        }
        DTNotificationCenter.getInstance().postNotification("MainPhotoUpdated", customUserId);
      }
    };
    // The timeout is passed to the task unchanged, and no check is made on its value.
    task.timeoutSeconds = timeoutSeconds;
    task.start();
  }

  /**
   * Starts a NicknameUpdateTask that carries the nickname. The string is not
   * validated, progress is not reported, and the listener may be null.
   */
  public static void commitNickname(String nickname, long timeoutSeconds, final IMMyself.OnActionListener listener)
  {
    final NicknameUpdateTask task = new NicknameUpdateTask();
    task.nickname = nickname;
    task.timeoutSeconds = timeoutSeconds;
    task.failedListener = new Action.FailedListener()
    {
      @Override
      public final void onActionFailed(String failedInfo)
      {
        if (listener != null)
          listener.onFailure(failedInfo);
      }
    };
    task.doneEndListener = new Action.DoneEndListener()
    {
      @Override
      public final void onActionDoneEnd()
      {
        if (listener != null)
          listener.onSuccess();
      }
    };
    task.start();
  }

  public static String getLastError()
  {
    return lastError;
  }
}
