package am.imsdk.api;

import am.imsdk.action.Action;
import am.imsdk.avatar.AvatarLoadTask;
import am.imsdk.avatar.ThumbnailLoadTask;
import am.imsdk.action.file.ImageDownloadRequest;
import am.imsdk.audio.ParamJudge;
import am.imsdk.photo.cache.ImagePhoto;
import am.imsdk.photo.cache.ImageThumbnail;
import am.imsdk.photo.cache.PhotoCache;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.media.MediaHelper;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import imsdk.data.IMSDK;
import imsdk.data.mainphoto.IMSDKMainPhoto;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Static entry points for reading and refreshing users' main photos. The synchronous getters
 * return null on failure and leave the reason in lastError. The asynchronous calls report through
 * the supplied listener instead.
 */
public final class UserMainPhotoManager
{
  /**
   * Shared by every method in this class. Only failures overwrite it, so after a successful call
   * it still holds the previous failure's message.
   */
  private static String lastError = "";
  // custom user ID -> list of weak references to data-changed listeners
  private static HashMap listenersByUid = new HashMap();

  static
  {
    // Passes a "MainPhotoUpdated" notification on to the listeners registered for that custom user
    // ID. The payload must be the ID string. Any other payload, or an ID that fails validation, is
    // logged and dropped.
    DTNotificationCenter.getInstance().addObserver("MainPhotoUpdated", new Observer()
    {
      @Override
      public final void update(Observable paramObservable, Object paramObject)
      {
        if (!(paramObject instanceof String))
        {
          DTLog.e("!(data instanceof String)");
          return;
        }
        String str = (String)paramObject;
        if (!ParamJudge.isCustomUserIDLegal(str))
        {
          DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID)");
          return;
        }
        ArrayList localArrayList = (ArrayList)listenersByUid.get(str);
        if (localArrayList == null)
          return;
        if (localArrayList.size() == 0)
          return;
        Iterator localIterator = localArrayList.iterator();
        while (localIterator.hasNext())
        {
          // Entries whose listener has been garbage-collected are skipped but stay in the list;
          // this loop never removes them.
          WeakReference localWeakReference = (WeakReference)localIterator.next();
          if (localWeakReference.get() != null)
            ((IMSDK.OnDataChangedListener)localWeakReference.get()).onDataChanged();
        }
      }
    });
  }

  /**
   * Registers a listener for one custom user ID. Only a weak reference is kept, so the caller must
   * hold the listener strongly or it stops being called once collected. An invalid ID sets
   * lastError and registers nothing. Registering the same listener object twice for one ID keeps a
   * single entry.
   */
  public static void addListener(String paramString, IMSDK.OnDataChangedListener paramOnDataChangedListener)
  {
    if (!ParamJudge.isCustomUserIDLegal(paramString))
    {
      lastError = ParamJudge.getLastError();
      return;
    }
    ArrayList localArrayList = (ArrayList)listenersByUid.get(paramString);
    if (localArrayList == null)
    {
      localArrayList = new ArrayList();
      listenersByUid.put(paramString, localArrayList);
    }
    Iterator localIterator = localArrayList.iterator();
    while (localIterator.hasNext())
    {
      // Compared by identity, so an equal but distinct listener object is added as a new entry.
      WeakReference localWeakReference2 = (WeakReference)localIterator.next();
      // already registered
      if (localWeakReference2.get() == paramOnDataChangedListener)
        return;
    }
    localArrayList.add(new WeakReference(paramOnDataChangedListener));
  }

  /**
   * Removes the listener from every custom user ID it was registered under. At most one entry is
   * removed per ID, and emptied lists stay in the map.
   */
  public static void removeListener(IMSDK.OnDataChangedListener paramOnDataChangedListener)
  {
    Iterator localIterator1 = listenersByUid.entrySet().iterator();
    while (localIterator1.hasNext())
    {
      Map.Entry localEntry = (Map.Entry)localIterator1.next();
      ArrayList localArrayList = (ArrayList)localEntry.getValue();
      Iterator localIterator2 = localArrayList.iterator();
      while (localIterator2.hasNext())
      {
        WeakReference localWeakReference = (WeakReference)localIterator2.next();
        if (localWeakReference.get() != paramOnDataChangedListener)
          continue;
        localArrayList.remove(localWeakReference);
        // Leaving the loop right after ArrayList.remove is required: calling next() on this
        // iterator after the list changed would throw ConcurrentModificationException.
        break;
      }
    }
  }

  /**
   * Starts an asynchronous main-photo load for a custom user ID. Returns the start time in whole
   * seconds since the epoch, even for invalid input; in that case onFailure is called before
   * returning. The listener may be null.
   */
  public static long uploadMainPhoto(String paramString, long paramLong, IMSDKMainPhoto.OnBitmapRequestProgressListener paramOnBitmapRequestProgressListener)
  {
    final String str = paramString;
    // Taken before validation so that every path returns the same kind of value.
    long l = System.currentTimeMillis() / 1000L;
    if (!ParamJudge.isCustomUserIDLegal(paramString))
    {
      if (paramOnBitmapRequestProgressListener != null)
        paramOnBitmapRequestProgressListener.onFailure(ParamJudge.getLastError());
      return l;
    }
    final AvatarLoadTask localAvatarLoadTask = new AvatarLoadTask();
    localAvatarLoadTask.customUserId = str;
    localAvatarLoadTask.failedListener = new Action.FailedListener()
    {
      @Override
      public final void onActionFailed(String paramString)
      {
        if (paramOnBitmapRequestProgressListener != null)
          paramOnBitmapRequestProgressListener.onFailure(paramString);
      }
    };
    localAvatarLoadTask.progressListener = new Action.ProgressListener()
    {
      @Override
      public final void onProgress(double paramDouble)
      {
        if (paramOnBitmapRequestProgressListener != null)
          paramOnBitmapRequestProgressListener.onProgress(paramDouble / 100.0D);
      }
    };
    localAvatarLoadTask.doneEndListener = new Action.DoneEndListener()
    {
      @Override
      public final void onActionDoneEnd()
      {
        // The caller's listener hears of success first; then listeners registered through
        // addListener for this ID are notified via "MainPhotoUpdated".
        if (paramOnBitmapRequestProgressListener != null)
          paramOnBitmapRequestProgressListener.onSuccess(localAvatarLoadTask.avatar, localAvatarLoadTask.avatarBytes);
        DTNotificationCenter.getInstance().postNotification("MainPhotoUpdated", str);
      }
    };
    localAvatarLoadTask.timeoutSeconds = paramLong;
    localAvatarLoadTask.start();
    return l;
  }

  /**
   * Same contract as uploadMainPhoto, but loads a thumbnail of width by height. No timeout is set,
   * so the task's timeoutSeconds stays as constructed.
   */
  public static long uploadMainPhotoResized(String paramString, int paramInt1, int paramInt2, IMSDKMainPhoto.OnBitmapRequestProgressListener paramOnBitmapRequestProgressListener)
  {
    final String str = paramString;
    long l = System.currentTimeMillis() / 1000L;
    if (!ParamJudge.isCustomUserIDLegal(paramString))
    {
      if (paramOnBitmapRequestProgressListener != null)
        paramOnBitmapRequestProgressListener.onFailure(ParamJudge.getLastError());
      return l;
    }
    final ThumbnailLoadTask localThumbnailLoadTask = new ThumbnailLoadTask();
    localThumbnailLoadTask.customUserId = str;
    localThumbnailLoadTask.width = paramInt1;
    localThumbnailLoadTask.height = paramInt2;
    localThumbnailLoadTask.failedListener = new Action.FailedListener()
    {
      @Override
      public final void onActionFailed(String paramString)
      {
        if (paramOnBitmapRequestProgressListener != null)
          paramOnBitmapRequestProgressListener.onFailure(paramString);
      }
    };
    localThumbnailLoadTask.progressListener = new Action.ProgressListener()
    {
      @Override
      public final void onProgress(double paramDouble)
      {
        if (paramOnBitmapRequestProgressListener != null)
          paramOnBitmapRequestProgressListener.onProgress(paramDouble / 100.0D);
      }
    };
    localThumbnailLoadTask.doneEndListener = new Action.DoneEndListener()
    {
      @Override
      public final void onActionDoneEnd()
      {
        if (paramOnBitmapRequestProgressListener != null)
          paramOnBitmapRequestProgressListener.onSuccess(localThumbnailLoadTask.thumbnail, localThumbnailLoadTask.thumbnailBytes);
        DTNotificationCenter.getInstance().postNotification("MainPhotoUpdated", str);
      }
    };
    localThumbnailLoadTask.start();
    return l;
  }

  /**
   * Answers from UserManager's state only. Returns null if the ID is invalid, maps to UID 0, or
   * has no file ID recorded; each case sets its own lastError.
   */
  public static String getMainPhotoFileId(String paramString)
  {
    if (!ParamJudge.isCustomUserIDLegal(paramString))
    {
      lastError = ParamJudge.getLastError();
      return null;
    }
    // A UID of 0 means the custom ID has no mapping, so getOrCreateUser is only reached with a
    // nonzero UID.
    long l = UserManager.getInstance().getUIDByCustomID(paramString);
    if (l == 0L)
    {
      lastError = "uid is 0";
      return null;
    }
    UserInfo localUserInfo = UserManager.getInstance().getOrCreateUser(l);
    if ((localUserInfo != null) && (!TextUtils.isEmpty(localUserInfo.getMainPhotoFileID())))
      return localUserInfo.getMainPhotoFileID();
    lastError = "userInfo.mMainPhotoFileID is null";
    return null;
  }

  /**
   * Returns the full-size photo from PhotoCache. A cache miss is only logged and leaves lastError
   * unchanged, so getLastError may then describe an earlier call.
   */
  public static android.graphics.Bitmap getMainPhoto(String paramString)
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
    if ((localUserInfo == null) || (TextUtils.isEmpty(localUserInfo.getMainPhotoFileID())))
    {
      lastError = "userInfo.mMainPhotoFileID is null";
      return null;
    }
    ImagePhoto localImagePhoto = PhotoCache.getInstance().getPhoto(localUserInfo.getMainPhotoFileID());
    if (localImagePhoto == null)
    {
      DTLog.e("photo == null");
      return null;
    }
    return localImagePhoto.getBitmap();
  }

  /**
   * Same lookup as getMainPhoto, but asks PhotoCache for a thumbnail of the given width and
   * height.
   */
  public static android.graphics.Bitmap getMainPhotoThumbnail(String paramString, int paramInt1, int paramInt2)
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
    if ((localUserInfo == null) || (TextUtils.isEmpty(localUserInfo.getMainPhotoFileID())))
    {
      lastError = "userInfo.mMainPhotoFileID is null";
      return null;
    }
    ImageThumbnail localImageThumbnail = PhotoCache.getInstance().getThumbnail(localUserInfo.getMainPhotoFileID(), paramInt1, paramInt2);
    if (localImageThumbnail == null)
    {
      DTLog.e("thumbnail == null");
      return null;
    }
    return localImageThumbnail.getBitmap();
  }

  /**
   * Unlike the other getters, a missing file ID returns null without touching lastError, and UID 0
   * records a generic message.
   */
  public static Uri getMainPhotoUri(String paramString)
  {
    if (!ParamJudge.isCustomUserIDLegal(paramString))
    {
      lastError = ParamJudge.getLastError();
      return null;
    }
    long l = UserManager.getInstance().getUIDByCustomID(paramString);
    if (l == 0L)
    {
      lastError = "IMSDK Error";
      return null;
    }
    UserInfo localUserInfo = UserManager.getInstance().getOrCreateUser(l);
    if ((localUserInfo == null) || (TextUtils.isEmpty(localUserInfo.getMainPhotoFileID())))
      return null;
    ImagePhoto localImagePhoto = PhotoCache.getInstance().getPhoto(localUserInfo.getMainPhotoFileID());
    return Uri.fromFile(new File(localImagePhoto.getFilePath()));
  }

  public static byte[] getMainPhotoBytes(String paramString)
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
    if ((localUserInfo == null) || (TextUtils.isEmpty(localUserInfo.getMainPhotoFileID())))
    {
      lastError = "userInfo.mMainPhotoFileID is null";
      return null;
    }
    ImagePhoto localImagePhoto = PhotoCache.getInstance().getPhoto(localUserInfo.getMainPhotoFileID());
    return localImagePhoto.getBytes2();
  }

  public static Uri getMainPhotoThumbnailUri(String paramString, int paramInt1, int paramInt2)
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
    if ((localUserInfo == null) || (TextUtils.isEmpty(localUserInfo.getMainPhotoFileID())))
    {
      lastError = "userInfo.mMainPhotoFileID is null";
      return null;
    }
    ImageThumbnail localImageThumbnail = PhotoCache.getInstance().getThumbnail(localUserInfo.getMainPhotoFileID(), paramInt1, paramInt2);
    if (localImageThumbnail == null)
    {
      DTLog.e("thumbnail == null");
      return null;
    }
    return Uri.fromFile(new File(localImageThumbnail.getFilePath()));
  }

  public static byte[] getMainPhotoThumbnailBytes(String paramString, int paramInt1, int paramInt2)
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
    if ((localUserInfo == null) || (TextUtils.isEmpty(localUserInfo.getMainPhotoFileID())))
    {
      lastError = "userInfo.mMainPhotoFileID is null";
      return null;
    }
    ImageThumbnail localImageThumbnail = PhotoCache.getInstance().getThumbnail(localUserInfo.getMainPhotoFileID(), paramInt1, paramInt2);
    if (localImageThumbnail == null)
    {
      DTLog.e("thumbnail == null");
      return null;
    }
    return localImageThumbnail.getBytes3();
  }

  /**
   * Holds the message from the most recent failed call in this class, or an empty string if none
   * has failed yet. It is one static value shared by all threads.
   */
  public static String getLastError()
  {
    return lastError;
  }

  /**
   * If MediaHelper already has a bitmap for the key at that size (whole when the width is 0), this
   * reports progress 100.0 and then success synchronously. Otherwise it starts a download with a
   * fixed 60-second timeout. The listener is called without null checks, so it is required.
   * Failures always carry code 1001.
   */
  public static void downloadMainPhoto(String paramString, int paramInt1, int paramInt2, IMSDKMainPhoto.onDownloadImageListener paramOnDownloadImageListener)
  {
    Bitmap localBitmap = MediaHelper.loadBitmapSized(paramString, paramInt1, paramInt2);
    if (localBitmap != null)
    {
      paramOnDownloadImageListener.onProgress(100.0D);
      paramOnDownloadImageListener.onSuccess(paramString, localBitmap);
      return;
    }
    final String str = paramString;
    final ImageDownloadRequest localImageDownloadRequest = new ImageDownloadRequest();
    localImageDownloadRequest.fileId = paramString;
    localImageDownloadRequest.width = paramInt1;
    localImageDownloadRequest.height = paramInt2;
    localImageDownloadRequest.timeoutSeconds = 60L;
    localImageDownloadRequest.failedListener = new Action.FailedListener()
    {
      @Override
      public final void onActionFailed(String paramString)
      {
        paramOnDownloadImageListener.onFailure(1001, paramString);
      }
    };
    localImageDownloadRequest.progressListener = new Action.ProgressListener()
    {
      @Override
      public final void onProgress(double paramDouble)
      {
        paramOnDownloadImageListener.onProgress(paramDouble);
      }
    };
    localImageDownloadRequest.doneEndListener = new Action.DoneEndListener()
    {
      @Override
      public final void onActionDoneEnd()
      {
        paramOnDownloadImageListener.onSuccess(str, localImageDownloadRequest.bitmap);
      }
    };
    localImageDownloadRequest.start();
  }
}
