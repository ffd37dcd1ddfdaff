package am.imsdk.api;

import am.imsdk.action.Action;
import am.imsdk.avatar.AvatarUploadTask;
import am.imsdk.audio.SessionManager;
import am.imsdk.t.DTNotificationCenter;

import android.graphics.Bitmap;
import android.net.Uri;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

import java.util.Observable;
import java.util.Observer;

public final class MainPhotoManager {
    private static IMMyself.OnInitializedListener initializedListener = null;
    static {
        DTNotificationCenter.getInstance().addObserver("MainPhotoModuleInitialized", new Observer() {
            @Override
            public final void update(Observable observable, Object data) {
                if (!SessionManager.getInstance().isLogined()) {
                    return;
                }

                if (initializedListener != null) {
                    initializedListener.onInitialized();
                }
            }
        });
    }

    public static boolean isInitialized() {
        return SessionManager.getInstance().isCustomUserReady();
    }

    public static void setInitializedListener(IMMyself.OnInitializedListener initializedListener) {
        MainPhotoManager.initializedListener = initializedListener;
    }

    public static void uploadMainPhoto(final Bitmap bitmap, final IMSDK.OnActionProgressListener listener) {
        if (bitmap == null) {
            if (listener != null) {
                listener.onFailure("bitmap shouldn't be null.");
            }

            return;
        }

        AvatarUploadTask avatarTask = new AvatarUploadTask();
        avatarTask.bitmap = bitmap;
        avatarTask.failedListener = new Action.FailedListener() {
            @Override
            public void onActionFailed(String failedInfo) {
                if (listener != null) {
                    listener.onFailure(failedInfo);
                }
            }
        };
        avatarTask.doneEndListener = new Action.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        avatarTask.progressListener = new Action.ProgressListener() {
            @Override
            public void onProgress(double progress) {
                if (listener != null) {
                    listener.onProgress(progress / 100);
                }
            }
        };

        avatarTask.start();
    }

    public static Bitmap getMainPhoto() {
        return UserMainPhotoManager.getMainPhoto(IMMyself.getCustomUserID());
    }

    public static Uri getMainPhotoUri() {
        return UserMainPhotoManager.getMainPhotoUri(IMMyself.getCustomUserID());
    }

    public static byte[] getMainPhotoBytes() {
        return UserMainPhotoManager.getMainPhotoBytes(IMMyself.getCustomUserID());
    }

    public static Bitmap getMainPhotoScaled(int desWidth, int desHeight) {
        return UserMainPhotoManager.getMainPhotoThumbnail(IMMyself.getCustomUserID(), desWidth, desHeight);
    }

    public static Uri getMainPhotoUriScaled(int desWidth, int desHeight) {
        return UserMainPhotoManager.getMainPhotoThumbnailUri(IMMyself.getCustomUserID(), desWidth, desHeight);
    }

    public static byte[] getMainPhotoBytesScaled(int desWidth, int desHeight) {
        return UserMainPhotoManager.getMainPhotoThumbnailBytes(IMMyself.getCustomUserID(), desWidth, desHeight);
    }

    public static String getLastError() {
        return UserMainPhotoManager.getLastError();
    }
}
