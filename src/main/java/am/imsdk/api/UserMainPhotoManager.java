/*
 * Serves users' main photos, looked up by custom user ID. The synchronous getters turn the ID into
 * a UID through UserManager, read the file ID from that user's UserInfo, and then read PhotoCache.
 * requestMainPhoto and requestMainPhotoThumbnail run a load task and, on success, post
 * "MainPhotoUpdated". The static initializer subscribes to that same notification and passes it on
 * to the listeners kept per custom user ID, so one finished request reaches both the caller's
 * listener and every listener registered through addListener. The listener map and lastError are
 * static and shared by all calls, while downloadMainPhoto works by file ID and never touches
 * UserManager.
 */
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
  private static HashMap listenersByCustomUserId = new HashMap();

  /**
   * Runs on first use of the class, so it is in place before addListener can store anything, and
   * the observer it installs is never removed.
   */
  static
  {
    // Passes a "MainPhotoUpdated" notification on to the listeners registered for that custom user
    // ID. The payload must be the ID string. Any other payload, or an ID that fails validation, is
    // logged and dropped.
    DTNotificationCenter.getInstance().addObserver("MainPhotoUpdated", new Observer()
    {
      @Override
      public final void update(Observable observable, Object data)
      {
        if (!(data instanceof String))
        {
          DTLog.e("!(data instanceof String)");
          return;
        }
        String customUserID = (String)data;
        if (!ParamJudge.isCustomUserIDLegal(customUserID))
        {
          DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID)");
          return;
        }
        // There is no list when addListener never accepted a registration for this ID.
        ArrayList listeners = (ArrayList)listenersByCustomUserId.get(customUserID);
        if (listeners == null)
          return;
        // This case is reached when removeListener has emptied a list, since emptied lists stay in
        // the map.
        if (listeners.size() == 0)
          return;
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext())
        {
          // Entries whose listener has been garbage-collected are skipped but stay in the list;
          // this loop never removes them.
          WeakReference reference = (WeakReference)iterator.next();
          if (reference.get() != null)
            ((IMSDK.OnDataChangedListener)reference.get()).onDataChanged();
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
  public static void addListener(String customUserId, IMSDK.OnDataChangedListener listener)
  {
    if (!ParamJudge.isCustomUserIDLegal(customUserId))
    {
      lastError = ParamJudge.getLastError();
      return;
    }
    // Lists are created lazily on the first valid registration for an ID.
    ArrayList listeners = (ArrayList)listenersByCustomUserId.get(customUserId);
    if (listeners == null)
    {
      listeners = new ArrayList();
      listenersByCustomUserId.put(customUserId, listeners);
    }
    Iterator iterator = listeners.iterator();
    while (iterator.hasNext())
    {
      // Compared by identity, so an equal but distinct listener object is added as a new entry.
      WeakReference reference = (WeakReference)iterator.next();
      // already registered
      if (reference.get() == listener)
        return;
    }
    listeners.add(new WeakReference(listener));
  }

  /**
   * Removes the listener from every custom user ID it was registered under. At most one entry is
   * removed per ID, and emptied lists stay in the map.
   */
  public static void removeListener(IMSDK.OnDataChangedListener listener)
  {
    // The map is keyed by ID rather than by listener, so every ID's list has to be searched to
    // find all registrations of one listener.
    Iterator entryIterator = listenersByCustomUserId.entrySet().iterator();
    while (entryIterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)entryIterator.next();
      ArrayList listeners = (ArrayList)entry.getValue();
      Iterator iterator = listeners.iterator();
      while (iterator.hasNext())
      {
        WeakReference reference = (WeakReference)iterator.next();
        if (reference.get() != listener)
          continue;
        // WeakReference does not override equals, so this removes exactly the entry that matched,
        // even if two entries wrapped the same listener.
        listeners.remove(reference);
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
  public static long requestMainPhoto(final String customUserId, long timeoutSeconds, IMSDKMainPhoto.OnBitmapRequestProgressListener listener)
  {
    // Taken before validation so that every path returns the same kind of value.
    long startTime = System.currentTimeMillis() / 1000L;
    // An invalid ID never creates a task, and on this path only the listener hears of it:
    // lastError is not set.
    if (!ParamJudge.isCustomUserIDLegal(customUserId))
    {
      if (listener != null)
        listener.onFailure(ParamJudge.getLastError());
      return startTime;
    }
    final AvatarLoadTask task = new AvatarLoadTask();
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
    task.progressListener = new Action.ProgressListener()
    {
      @Override
      public final void onProgress(double progress)
      {
        if (listener != null)
          listener.onProgress(progress / 100.0D);
      }
    };
    task.doneEndListener = new Action.DoneEndListener()
    {
      @Override
      public final void onActionDoneEnd()
      {
        // The caller's listener hears of success first; then listeners registered through
        // addListener for this ID are notified via "MainPhotoUpdated".
        if (listener != null)
          listener.onSuccess(task.avatar, task.avatarBytes);
        DTNotificationCenter.getInstance().postNotification("MainPhotoUpdated", customUserId);
      }
    };
    // The timeout is passed to the task unchanged, so 0 or a negative value is not rejected here.
    task.timeoutSeconds = timeoutSeconds;
    task.start();
    return startTime;
  }

  /**
   * Same contract as requestMainPhoto, but loads a thumbnail of width by height. No timeout is set,
   * so the task's timeoutSeconds stays as constructed.
   */
  public static long requestMainPhotoThumbnail(final String customUserId, int width, int height, IMSDKMainPhoto.OnBitmapRequestProgressListener listener)
  {
    long startTime = System.currentTimeMillis() / 1000L;
    if (!ParamJudge.isCustomUserIDLegal(customUserId))
    {
      if (listener != null)
        listener.onFailure(ParamJudge.getLastError());
      return startTime;
    }
    final ThumbnailLoadTask task = new ThumbnailLoadTask();
    task.customUserId = customUserId;
    // Width and height go to the task unchanged, with no range check in this method.
    task.width = width;
    task.height = height;
    task.failedListener = new Action.FailedListener()
    {
      @Override
      public final void onActionFailed(String failedInfo)
      {
        if (listener != null)
          listener.onFailure(failedInfo);
      }
    };
    task.progressListener = new Action.ProgressListener()
    {
      @Override
      public final void onProgress(double progress)
      {
        if (listener != null)
          listener.onProgress(progress / 100.0D);
      }
    };
    task.doneEndListener = new Action.DoneEndListener()
    {
      @Override
      public final void onActionDoneEnd()
      {
        if (listener != null)
          listener.onSuccess(task.thumbnail, task.thumbnailBytes);
        // The same notification as for a full photo is posted, so listeners registered through
        // addListener cannot tell which size was loaded.
        DTNotificationCenter.getInstance().postNotification("MainPhotoUpdated", customUserId);
      }
    };
    task.start();
    return startTime;
  }

  /**
   * Answers from UserManager's state only. Returns null if the ID is invalid, maps to UID 0, or
   * has no file ID recorded; each case sets its own lastError.
   */
  public static String getMainPhotoFileId(String customUserId)
  {
    if (!ParamJudge.isCustomUserIDLegal(customUserId))
    {
      lastError = ParamJudge.getLastError();
      return null;
    }
    // A UID of 0 means the custom ID has no mapping, so getOrCreateUser is only reached with a
    // nonzero UID.
    long uid = UserManager.getInstance().getUIDByCustomID(customUserId);
    if (uid == 0L)
    {
      lastError = "uid is 0";
      return null;
    }
    UserInfo userInfo = UserManager.getInstance().getOrCreateUser(uid);
    // TextUtils.isEmpty treats an empty file ID the same as null, so both give the same lastError.
    if ((userInfo != null) && (!TextUtils.isEmpty(userInfo.getMainPhotoFileID())))
      return userInfo.getMainPhotoFileID();
    lastError = "userInfo.mMainPhotoFileID is null";
    return null;
  }

  /**
   * Returns the full-size photo from PhotoCache. A cache miss is only logged and leaves lastError
   * unchanged, so getLastError may then describe an earlier call.
   */
  public static Bitmap getMainPhoto(String customUserId)
  {
    if (!ParamJudge.isCustomUserIDLegal(customUserId))
    {
      lastError = ParamJudge.getLastError();
      return null;
    }
    long uid = UserManager.getInstance().getUIDByCustomID(customUserId);
    if (uid == 0L)
    {
      lastError = "uid is 0";
      return null;
    }
    UserInfo userInfo = UserManager.getInstance().getOrCreateUser(uid);
    if ((userInfo == null) || (TextUtils.isEmpty(userInfo.getMainPhotoFileID())))
    {
      lastError = "userInfo.mMainPhotoFileID is null";
      return null;
    }
    // This method starts no load task; requestMainPhoto is the asynchronous path.
    ImagePhoto photo = PhotoCache.getInstance().getPhoto(userInfo.getMainPhotoFileID());
    if (photo == null)
    {
      DTLog.e("photo == null");
      return null;
    }
    return photo.getBitmap();
  }

  /**
   * Same lookup as getMainPhoto, but asks PhotoCache for a thumbnail of the given width and
   * height.
   */
  public static Bitmap getMainPhotoThumbnail(String customUserId, int width, int height)
  {
    if (!ParamJudge.isCustomUserIDLegal(customUserId))
    {
      lastError = ParamJudge.getLastError();
      return null;
    }
    long uid = UserManager.getInstance().getUIDByCustomID(customUserId);
    if (uid == 0L)
    {
      lastError = "uid is 0";
      return null;
    }
    UserInfo userInfo = UserManager.getInstance().getOrCreateUser(uid);
    if ((userInfo == null) || (TextUtils.isEmpty(userInfo.getMainPhotoFileID())))
    {
      lastError = "userInfo.mMainPhotoFileID is null";
      return null;
    }
    // The requested size is passed to the cache unchanged.
    ImageThumbnail thumbnail = PhotoCache.getInstance().getThumbnail(userInfo.getMainPhotoFileID(), width, height);
    if (thumbnail == null)
    {
      DTLog.e("thumbnail == null");
      return null;
    }
    return thumbnail.getBitmap();
  }

  /**
   * Unlike the other getters, a missing file ID returns null without touching lastError, and UID 0
   * records a generic message.
   */
  public static Uri getMainPhotoUri(String customUserId)
  {
    if (!ParamJudge.isCustomUserIDLegal(customUserId))
    {
      lastError = ParamJudge.getLastError();
      return null;
    }
    long uid = UserManager.getInstance().getUIDByCustomID(customUserId);
    if (uid == 0L)
    {
      lastError = "IMSDK Error";
      return null;
    }
    UserInfo userInfo = UserManager.getInstance().getOrCreateUser(uid);
    if ((userInfo == null) || (TextUtils.isEmpty(userInfo.getMainPhotoFileID())))
      return null;
    ImagePhoto photo = PhotoCache.getInstance().getPhoto(userInfo.getMainPhotoFileID());
    // Uri.fromFile yields a file URI for the cached photo's path.
    return Uri.fromFile(new File(photo.getFilePath()));
  }

  /**
   * Same checks and lastError messages as getMainPhoto, but returns the cached photo's raw bytes
   * instead of a Bitmap.
   */
  public static byte[] getMainPhotoBytes(String customUserId)
  {
    if (!ParamJudge.isCustomUserIDLegal(customUserId))
    {
      lastError = ParamJudge.getLastError();
      return null;
    }
    long uid = UserManager.getInstance().getUIDByCustomID(customUserId);
    if (uid == 0L)
    {
      lastError = "uid is 0";
      return null;
    }
    UserInfo userInfo = UserManager.getInstance().getOrCreateUser(uid);
    if ((userInfo == null) || (TextUtils.isEmpty(userInfo.getMainPhotoFileID())))
    {
      lastError = "userInfo.mMainPhotoFileID is null";
      return null;
    }
    ImagePhoto photo = PhotoCache.getInstance().getPhoto(userInfo.getMainPhotoFileID());
    return photo.getBytes();
  }

  /**
   * Thumbnail version of getMainPhotoUri. Unlike that method, it keeps the specific lastError
   * messages of the other getters and logs a cache miss.
   */
  public static Uri getMainPhotoThumbnailUri(String customUserId, int width, int height)
  {
    if (!ParamJudge.isCustomUserIDLegal(customUserId))
    {
      lastError = ParamJudge.getLastError();
      return null;
    }
    long uid = UserManager.getInstance().getUIDByCustomID(customUserId);
    if (uid == 0L)
    {
      lastError = "uid is 0";
      return null;
    }
    UserInfo userInfo = UserManager.getInstance().getOrCreateUser(uid);
    if ((userInfo == null) || (TextUtils.isEmpty(userInfo.getMainPhotoFileID())))
    {
      lastError = "userInfo.mMainPhotoFileID is null";
      return null;
    }
    ImageThumbnail thumbnail = PhotoCache.getInstance().getThumbnail(userInfo.getMainPhotoFileID(), width, height);
    if (thumbnail == null)
    {
      DTLog.e("thumbnail == null");
      return null;
    }
    return Uri.fromFile(new File(thumbnail.getFilePath()));
  }

  /**
   * Same lookup as getMainPhotoThumbnail, but returns the thumbnail's bytes.
   */
  public static byte[] getMainPhotoThumbnailBytes(String customUserId, int width, int height)
  {
    if (!ParamJudge.isCustomUserIDLegal(customUserId))
    {
      lastError = ParamJudge.getLastError();
      return null;
    }
    long uid = UserManager.getInstance().getUIDByCustomID(customUserId);
    if (uid == 0L)
    {
      lastError = "uid is 0";
      return null;
    }
    UserInfo userInfo = UserManager.getInstance().getOrCreateUser(uid);
    if ((userInfo == null) || (TextUtils.isEmpty(userInfo.getMainPhotoFileID())))
    {
      lastError = "userInfo.mMainPhotoFileID is null";
      return null;
    }
    ImageThumbnail thumbnail = PhotoCache.getInstance().getThumbnail(userInfo.getMainPhotoFileID(), width, height);
    if (thumbnail == null)
    {
      DTLog.e("thumbnail == null");
      return null;
    }
    return thumbnail.getBytes();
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
  public static void downloadMainPhoto(final String fileId, int width, int height, IMSDKMainPhoto.onDownloadImageListener listener)
  {
    // The file ID is not validated here, unlike the custom user IDs in the other methods, and
    // lastError is never set by this method.
    Bitmap bitmap = MediaHelper.loadBitmapSized(fileId, width, height);
    if (bitmap != null)
    {
      listener.onProgress(100.0D);
      listener.onSuccess(fileId, bitmap);
      return;
    }
    final ImageDownloadRequest request = new ImageDownloadRequest();
    request.fileId = fileId;
    request.width = width;
    request.height = height;
    request.timeoutSeconds = 60L;
    request.failedListener = new Action.FailedListener()
    {
      @Override
      public final void onActionFailed(String failedInfo)
      {
        listener.onFailure(1001, failedInfo);
      }
    };
    request.progressListener = new Action.ProgressListener()
    {
      @Override
      public final void onProgress(double progress)
      {
        // Progress is forwarded as the request reports it, not divided by 100 as in
        // requestMainPhoto, so the two listener types see different scales.
        listener.onProgress(progress);
      }
    };
    request.doneEndListener = new Action.DoneEndListener()
    {
      @Override
      public final void onActionDoneEnd()
      {
        // No "MainPhotoUpdated" is posted here, so listeners registered through addListener are
        // not told about downloads by file ID.
        listener.onSuccess(fileId, request.bitmap);
      }
    };
    request.start();
  }
}
