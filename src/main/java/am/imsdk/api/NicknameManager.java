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
  private static String lastError = "";
  private static IMMyself.OnInitializedListener initializedListener;

  static
  {
    // The initialized listener fires only if the session is logged in when
    // "NicknameModuleInitialized" is posted. Otherwise that event is dropped and never replayed.
    DTNotificationCenter.getInstance().addObserver("NicknameModuleInitialized", new Observer()
    {
      @Override
      public final void update(Observable paramObservable, Object paramObject)
      {
        if (!SessionManager.getInstance().isLogined())
          return;
        if (initializedListener != null)
          initializedListener.onInitialized();
      }
    });
  }

  public static boolean isLoggedIn()
  {
    return SessionManager.getInstance().isCustomUserReady();
  }

  /**
   * Only one listener is held: a later call replaces it, and passing null turns the callback off.
   */
  public static void setOnInitializedListener(IMMyself.OnInitializedListener paramOnInitializedListener)
  {
    initializedListener = paramOnInitializedListener;
  }

  /**
   * Reads local user state. Returns null for an invalid ID, a UID of 0, or an empty nickname, and
   * sets lastError in each case.
   */
  public static String getNickname(String paramString)
  {
    if (!ParamJudge.isCustomUserIDLegal(paramString))
    {
      lastError = ParamJudge.getLastError();
      return null;
    }
    long l = UserManager.getInstance().getUIDByCustomID(paramString);
    if (l == 0L)
    {
      lastError = "uid is 0";
      return null;
    }
    UserInfo localUserInfo = UserManager.getInstance().getOrCreateUser(l);
    if ((localUserInfo != null) && (!TextUtils.isEmpty(localUserInfo.getNickname())))
      return localUserInfo.getNickname();
    lastError = "userInfo.mNickname is null";
    DTLog.d("userInfo.mNickname is null");
    return null;
  }

  /**
   * The listener may be null. An invalid ID is reported through onFailure before returning, and no
   * task is started.
   */
  public static void setNickname(String paramString, long paramLong, IMMyself.OnActionResultListener paramOnActionResultListener)
  {
    final String str = paramString;
    if (!ParamJudge.isCustomUserIDLegal(paramString))
    {
      if (paramOnActionResultListener != null)
        paramOnActionResultListener.onFailure(ParamJudge.getLastError());
      return;
    }
    final IMMyself.OnActionResultListener localOnActionResultListener = paramOnActionResultListener;
    AvatarLoadTask localAvatarLoadTask = new AvatarLoadTask();
    localAvatarLoadTask.customUserId = paramString;
    localAvatarLoadTask.failedListener = new Action.FailedListener()
    {
      @Override
      public final void onActionFailed(String paramString)
      {
        if (localOnActionResultListener != null)
          localOnActionResultListener.onFailure(paramString);
      }
    };
    localAvatarLoadTask.progressListener = new Action.ProgressListener()
    {
      @Override
      public final void onProgress(double paramDouble)
      {
      }
    };
    // onSuccess receives the nickname stored for this ID at completion. "MainPhotoUpdated" is then
    // posted, which notifies UserMainPhotoManager listeners for the same ID.
    localAvatarLoadTask.doneEndListener = new Action.DoneEndListener()
    {
      @Override
      public final void onActionDoneEnd()
      {
        if (localOnActionResultListener != null)
        {
          UserInfo localUserInfo = UserManager.getInstance().getUserByCustomID(str);
          localOnActionResultListener.onSuccess(localUserInfo.getNickname());
        }
        DTNotificationCenter.getInstance().postNotification("MainPhotoUpdated", str);
      }
    };
    localAvatarLoadTask.timeoutSeconds = paramLong;
    localAvatarLoadTask.start();
  }

  /**
   * Starts a NicknameUpdateTask that carries paramString as the nickname. The string is not
   * validated, progress is not reported, and the listener may be null.
   */
  public static void syncUserInfo(String paramString, long paramLong, IMMyself.OnActionListener paramOnActionListener)
  {
    final NicknameUpdateTask localNicknameUpdateTask = new NicknameUpdateTask();
    localNicknameUpdateTask.nickname = paramString;
    localNicknameUpdateTask.timeoutSeconds = paramLong;
    final IMMyself.OnActionListener localOnActionListener = paramOnActionListener;
    localNicknameUpdateTask.failedListener = new Action.FailedListener()
    {
      @Override
      public final void onActionFailed(String paramString)
      {
        if (localOnActionListener != null)
          localOnActionListener.onFailure(paramString);
      }
    };
    localNicknameUpdateTask.doneEndListener = new Action.DoneEndListener()
    {
      @Override
      public final void onActionDoneEnd()
      {
        if (localOnActionListener != null)
          localOnActionListener.onSuccess();
      }
    };
    localNicknameUpdateTask.start();
  }

  public static String getLastError()
  {
    return lastError;
  }
}
