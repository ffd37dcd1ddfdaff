package am.imsdk.api;

import im.socket.Command;
import am.imsdk.audio.ParamJudge;
import am.imsdk.audio.SessionManager;
import am.imsdk.command.user.SetUserInfo;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;
import imsdk.data.customuserinfo.IMSDKCustomUserInfo;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public final class CustomUserInfoManager {
    private static IMMyself.OnInitializedListener initializedListener = null;
    static {
        DTNotificationCenter.getInstance().addObserver("CustomUserInfoInitialized", new Observer() {
            @Override
            public final void update(Observable observable, Object data) {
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
        CustomUserInfoManager.initializedListener = initializedListener;
    }

    private static String lastError = "";

    public static String getCustomUserInfo() {
        // 判断CustomUserInfo模块是否已初始化
        if (!SessionManager.getInstance().isCustomUserReady()) {
            lastError = "CustomUserInfo Module Not Initialized Yet.";
            return "";
        }
        return IMSDKCustomUserInfo.get(IMMyself.getCustomUserID());
    }

    public static long commitCustomUserInfo(final String customUserInfo, final IMMyself.OnActionListener listener) {
        long startTime = System.currentTimeMillis() / 1000;

        // 判断参数是否合法
        if (!ParamJudge.isCustomUserInfoLegal(customUserInfo)) {
            if (listener != null) {
                listener.onFailure(ParamJudge.getLastError());
            }
            return startTime;
        }

        final SetUserInfo newSetUserInfoTask = new SetUserInfo();
        newSetUserInfoTask.customUserInfo = customUserInfo;

        newSetUserInfoTask.commonFailedListener = new Command.CommonFailedListener() {
            @Override
            public void onCommonFailed(Command.CommonErrorInfo type, long code, JSONObject result) {
                if (listener != null) {
                    listener.onFailure(result == null ? ("errorCode:" + code) : result.toString());
                }
            }
        };
        newSetUserInfoTask.recvEndListener = new Command.RecvEndListener() {
            @Override
            public void onRecvEnd(JSONObject result) {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };

        newSetUserInfoTask.send();

        return startTime;
    }

    public static String getLastError() {
        return lastError;
    }
}
