/*
 * Runs a two-step login action: step 1 connects the socket, and step 2 sends one of three auth
 * commands chosen by loginType. Every success handler stores the server reply in cmdResult and
 * calls done, which leads to onFinish. onFinish checks and registers uid and sid with
 * CommandFactory, binds the custom user id to the uid, and syncs the setup id. It then either only
 * refreshes login state for a resumed session, or reinitialises the session, saves last-login
 * settings and requests initialisation by account kind. Receive errors fail with a message mapped
 * from the server error code, while any other command failure reconnects and restarts at step 1.
 */
package am.imsdk.login;

import am.imsdk.action.Action;
import am.imsdk.command.CommandFactory;
import am.imsdk.command.user.GetSetupId;
import am.imsdk.command.user.Login;
import am.imsdk.command.user.PureLogin;
import am.imsdk.command.user.Register;
import am.imsdk.command.user.SetSetupId;
import am.imsdk.audio.AppSettings;
import am.imsdk.audio.ParamJudge;
import am.imsdk.audio.SessionManager;
import am.imsdk.api.MyselfApi;
import am.imsdk.customerservice.CustomerServiceManager;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import im.socket.Command;
import im.socket.DTSocket;

import imsdk.core.startup.StartupManager;
import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录：通过账号密码登录服务器，成功后将登录信息保存到AppSettings和UserManager。
 *
 * 两套登录系统：
 * 1. 一键登录，使用uid和密码登录；没有已保存的uid时先进行一键注册。
 * 2. 普通登录/普通注册，使用customUserId和密码。
 *
 * 服务器在登录成功后返回uid；若同时返回cid，则以服务器返回的cid为准。
 */
public final class LoginTask extends Action
{
    /**
     * Reply from the last successful auth command, written by every success handler and read only
     * in onFinish.
     */
    JSONObject cmdResult = null;

    /**
     * 只用在「一键登录」中
     */
    private long cachedUid;

    /**
     * Replaced by the server's cid in onFinish whenever the reply carries one.
     */
    public String customUserId;
    public String password;
    public String appKey;
    /**
     * Sent as netType by Login and PureLogin but not by Register. A value of 0 triggers the
     * customer-service check in checkParams, and the value is saved as the user's type.
     */
    public int accountType = 0;
    public LoginType loginType;
    /**
     * When false, onFinish only updates login status and the user record and posts a heartbeat. It
     * skips reinit, saved settings, init requests and startup.
     */
    public boolean isNewSession = true;

    public LoginTask() {
        super();
        // Matches the two cases handled in runStep.
        this.stepCount = 2;
    }

    @Override
    public final void checkParams() {
        // Required for every login type; an empty string is rejected the same way as null.
        if(this.password == null || this.password.length() == 0) {
            DTLog.w("Password is null");
            this.fail("Password is null");
            return;
        }

        // One-key login skips the account checks because its account id comes back from the
        // server.
        if (this.loginType != LoginType.OneKeyLogin)
        {
            // 普通登录时，账号不能是客服账号
            if (this.accountType == 0)
            {
                // A non-zero uid from CustomerServiceManager means the id is already bound as a
                // customer-service account, so a common login with it is refused.
                if (CustomerServiceManager.getInstance().getUidByCustomId(this.customUserId) != 0)
                {
                    this.fail("CustomUserID isn't Common-User Account");
                    return;
                }
            }

            // 一键登录不用检查账号，账号需要等待服务器的返回
            if (!ParamJudge.isCustomUserIDLegal(this.customUserId))
            {
                DTLog.w("doneWithIMSDKError!" + ParamJudge.getLastError());
                this.fail(ParamJudge.getLastError());
                return;
            }
        }

        // The app key is checked for all login types.
        if (!ParamJudge.isAppKeyLegal(this.appKey)) {
            DTLog.w("doneWithIMSDKError!" + ParamJudge.getLastError());
            this.fail(ParamJudge.getLastError());
            return;
        }
    }

    @Override
    public final void runStep(int num) {
        switch ( num ) {
            case 1:
                // A successful connect advances to step 2 (authentication); a connect failure ends
                // the task with a network error.
                CommandFactory.getInstance().connect(new DTSocket.Listener()
                {
                    @Override
                    public final void onConnected()
                    {
                        LoginTask.this.nextStep();
                    }

                    @Override
                    public final void onConnectFailed()
                    {
                        LoginTask.this.failWithNetworkError();
                    }
                });
                break;
            case 2:
                switch ( this.loginType ) {
                    case PureLogin:
                        this.sendAuthRequest(true);
                        break;
                    case PureRegister:
                        this.sendAuthRequest(false);
                        break;
                    case OneKeyLogin:
                        // A zero uid means no saved account exists, so the task registers first
                        // instead of logging in.
                        this.cachedUid = UserManager.getInstance().getCurrentUID();
                        if(cachedUid == 0L) {
                            // 没有已保存的uid，先一键注册
                            if (this.customUserId == null)
                            {
                                // Register always receives a non-null id. If the server then
                                // returns no cid, this empty string is what gets bound to the uid
                                // in onFinish.
                                this.customUserId = "";
                            }

                            this.startRegisterRequest();
                        } else {
                            this.startOneKeyLoginRequest();
                        }
                        break;
                    default:
                        DTLog.w("IMActionLoginType is error , type=" + loginType);
                        fail("IMActionLoginType is error");
                        break;
                }
                break;
        }
    }

    /**
     * 一键注册：使用customUserId和密码向服务器注册。
     */
    private void startRegisterRequest() {
        Register register = new Register();
        register.customUserId = this.customUserId;
        register.password = this.password;
        register.appKey = this.appKey;

        register.commonFailedListener = new RegisterFailureHandler(this);

        // 如果有成功回调，说明登录成功，则保存结果并继续
        register.recvEndListener = new RegisterResultHandler(this);

        register.send();
    }

    /**
     * 一键登录：使用已保存的uid和密码登录。
     */
    private void startOneKeyLoginRequest() {
        Login login = new Login();
        login.uid = this.cachedUid;
        login.password = this.password;
        login.appKey = this.appKey;
        // One-key login sends the cached uid rather than customUserId.
        login.netType = this.accountType;

        login.commonFailedListener = new OneKeyLoginFailureHandler(this);

        // 如果有成功回调，说明登录成功，则保存结果并继续
        login.recvEndListener = new OneKeyLoginResultHandler(this);
        login.send();
    }

    /**
     * 普通登录或普通注册
     * @param login     true为普通登录，false为普通注册
     */
    private void sendAuthRequest(boolean login) {
        PureLogin pureLogin = new PureLogin();
        // One PureLogin command serves both login and register, selected by this flag.
        pureLogin.login = login;

        pureLogin.customUserId = this.customUserId;
        pureLogin.password = this.password;
        pureLogin.appKey = this.appKey;
        pureLogin.netType = this.accountType;

        pureLogin.commonFailedListener = new Command.CommonFailedListener()
        {
            @Override
            public void onCommonFailed( Command.CommonErrorInfo commonErrorInfo,
                    long errorCode, JSONObject data) {
                // RecvError means the server answered with an error code. Codes 100, 9, 108, 110
                // and 115 map to fixed messages; any other code reports the data JSON, or for
                // example "Error code:42" when errorCode is 42 and data is null.
                if (commonErrorInfo == Command.CommonErrorInfo.RecvError) {
                    if (100L == errorCode) {
                        LoginTask.this.fail("Wrong Password");
                    } else if (9L == errorCode) {
                        LoginTask.this.fail("CustomUserID Already Exist");
                    } else if (108L == errorCode) {
                        LoginTask.this.fail("CustomUserID don't Exist");
                    } else if (110L == errorCode) {
                        LoginTask.this.fail("CustomUserID isn't Common-User Account");
                    } else if (115L == errorCode) {
                        LoginTask.this.fail("CustomUserID isn't Customer-Service "
                                + "Account");
                    } else {
                        LoginTask.this.fail((data != null)
                                ? data.toString()
                                : "Error code:" + errorCode);

                    }
                } else {
                    // 重连并从第一步重试
                    CommandFactory.getInstance().reconnect();

                    // The whole connect-and-authenticate sequence is repeated from step 1 after
                    // reconnecting.
                    LoginTask.this.goToStep(1);
                }
            }
        };

        // 如果有成功回调，说明登录成功，则保存结果并继续
        pureLogin.recvEndListener = new Command.RecvEndListener(){
            @Override
            public void onRecvEnd(JSONObject data) {
                // The reply must be stored before done, since onFinish reads it.
                LoginTask.this.cmdResult = data;
                LoginTask.this.done();
            }
        };
        pureLogin.send();
    }

    @Override
    public final void onFinish() {
        super.onFinish();


        long uid;
        long sid;
        String httpToken;
        String cid;
        try {
            // uid, sid and httptoken are all required. A missing key throws JSONException and
            // fails as a server error, and a zero uid or sid fails the same way.
            uid = cmdResult.getLong("uid");
            sid = cmdResult.getLong("sid");
            httpToken = cmdResult.getString("httptoken");
            if (uid == 0 || sid == 0) {
                this.failWithServerError();
                return;
            }
            // These are set only after both values are checked to be non-zero.
            CommandFactory.getInstance().setUid(uid);
            CommandFactory.getInstance().setSessionId(sid);
        } catch (JSONException e) {
            e.printStackTrace();
            DTLog.w("mCmdJsonObjectResult.get error!\n" + e.getMessage());
            this.fail("IMSDK Server error");
            return;
        }

        boolean hasCidReturned = false;
        // cid is optional. When present it overrides customUserId, is applied through MyselfApi,
        // and later causes the one-key credentials to be saved.
        if (this.cmdResult.has("cid")) {
            try {
                cid = this.cmdResult.getString("cid");
            } catch (JSONException e) {
                e.printStackTrace();
                DTLog.w("mCmdJsonObjectResult.get error!\n" + e.getMessage());
                this.fail("IMSDK Server error");
                return;
            }
            this.customUserId = cid;
            MyselfApi.applyCustomUserId(this.customUserId);
            hasCidReturned = true;
        }
        // 绑定UID和CID
        UserManager.getInstance().bindCustomUserID(this.customUserId, uid);
        // Persists the binding right away, before the session-dependent branches below.
        UserManager.getInstance().save();
        // uid低4位为6表示客服账号
        if ((uid & 0xfL) == 6L)
        {
            // The low four bits of the uid pick the account kind. For example, 0x1236 & 0xF is 6,
            // so that uid is also bound as a customer-service account, while 0x1235 gives 5 and is
            // skipped.
            CustomerServiceManager.getInstance().bindCustomUserId(this.customUserId, uid);
            CustomerServiceManager.getInstance().save();
        }

        // 向服务器获取或注册setup id
        if (AppSettings.getInstance().getSetupId() == 0)
        {
            // A setup id of 0 means none is stored, so the server is asked for one; otherwise the
            // stored id is sent back to the server.
            GetSetupId request = new GetSetupId();
            request.send();
        }
        else
        {
            // 注册过setup id，通知服务器
            SetSetupId request = new SetSetupId();
            request.setupId = AppSettings.getInstance().getSetupId();
            request.send();
        }

        if (!this.isNewSession) {
            // 非新会话：只更新登录状态和用户信息，然后通知心跳
            SessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.Logined);
            {
                // This user update matches the new-session path below; the braces let that path
                // declare user again.
                UserInfo user = UserManager.getInstance().getOrCreateUser(uid);
                user.setPassword(this.password);
                user.setUserType(this.accountType);
                user.save();
            }
            // Returning here skips reinit, the AppSettings writes, the init requests and the
            // startup check.
            DTNotificationCenter.getInstance().postNotification("heartbeat");
            return;
        }

        // 重置并加载
        SessionManager.getInstance().reinit();
        SessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.Logined);

        // 添加User
        UserInfo user = UserManager.getInstance().getOrCreateUser(uid);
        user.setPassword(this.password);
        user.setUserType(this.accountType);
        user.save();

        // 保存上次登录用户的信息
        AppSettings.getInstance().setLastLoginCustomUserId(user.getCustomUserID());
        AppSettings.getInstance().setLastLoginPassword(user.getPassword());
        AppSettings.getInstance().setLastLoginUid(uid);
        AppSettings.getInstance().setLastLoginHttptoken(httpToken);


        if (hasCidReturned) {
            // 记录一键登录的账号信息
            AppSettings.getInstance().setOneKeyLoginCustomUserId(user.getCustomUserID());
            AppSettings.getInstance().setOneKeyLoginPassword(user.getPassword());
        }

        // 保存配置
        AppSettings.getInstance().save();

        // For login types, initialisation depends on uid & 0xF: 6 calls requestInit, 8 requests
        // nothing, and any other value calls onUserLoginInit. For example, uid 0x28 gives 8, so no
        // init is requested.
        if (this.loginType == LoginType.PureLogin ||
                this.loginType == LoginType.OneKeyLogin) {
            // 登录成功后，按账号类型请求初始化
            if ((uid & 0xfL) == 6L)
            {
                // 客服账号
                SessionManager.getInstance().requestInit();
            }
            else if((uid & 0xfL) == 8L)
            {
                // 机器人账号不请求初始化
            }
            else
            {
                SessionManager.getInstance().onUserLoginInit();
            }
        } else if (this.loginType == LoginType.PureRegister) {
            // A fresh registration marks everything as initialised instead of requesting
            // initialisation.
            SessionManager.getInstance().markAllInited();
        } else {
            // Reached only by a loginType other than the three checked above.
            SessionManager.getInstance().onMachineLoginInit();
        }

        // Startup runs only once an application context exists and it has not already started.
        if (IMSDK.getApplicationContext() != null && !StartupManager.isStarted()) {
            StartupManager.start(IMSDK.getApplicationContext());
        }
    }

    // 指定登录类型
    public enum LoginType
    {
        /**
         * Each constant carries an integer code in value.
         */
        PureLogin(1),
        PureRegister(2),
        OneKeyLogin(3);

        private final int value;
        private int getValue() {  return this.value; }
        private LoginType(int v) { this.value = v; }
    }

    /**
     * Register failures map only codes 100 and 9; other receive errors report the data or code,
     * and non-receive failures reconnect and restart at step 1.
     */
    private static final class RegisterFailureHandler implements Command.CommonFailedListener
    {
        private LoginTask task;

        RegisterFailureHandler(LoginTask task)
        {
            this.task = task;
        }

        @Override
        public void onCommonFailed(Command.CommonErrorInfo commonErrorInfo, long errorCode, JSONObject data)
        {
            if (commonErrorInfo == Command.CommonErrorInfo.RecvError)
            {
                if (100L == errorCode)
                {
                    this.task.fail("Wrong Password");
                }
                else if (9L == errorCode)
                {
                    this.task.fail("CustomUserID Already Exist");
                }
                else
                {
                    this.task.fail((data != null) ? data.toString() : "Error code:" + errorCode);
                }
            }
            else
            {
                // 重连并从第一步重试
                CommandFactory.getInstance().reconnect();

                this.task.goToStep(1);
            }
        }

    }

    /**
     * Stores the register reply and completes the task, so registration flows into the same
     * onFinish as a login.
     */
    private static final class RegisterResultHandler implements Command.RecvEndListener
    {
        private LoginTask task;

        RegisterResultHandler(LoginTask task)
        {
            this.task = task;
        }

        @Override
        public void onRecvEnd(JSONObject data)
        {
            this.task.cmdResult = data;
            this.task.done();
        }

    }

    /**
     * One-key login failures map codes 100, 108, 110 and 115 (not 9); non-receive failures
     * reconnect and restart at step 1.
     */
    private static final class OneKeyLoginFailureHandler implements Command.CommonFailedListener
    {
        private LoginTask task;

        OneKeyLoginFailureHandler(LoginTask task)
        {
            this.task = task;
        }

        @Override
        public void onCommonFailed(Command.CommonErrorInfo commonErrorInfo, long errorCode, JSONObject data)
        {
            if (commonErrorInfo == Command.CommonErrorInfo.RecvError)
            {
                if (100L == errorCode)
                {
                    this.task.fail("Wrong Password");
                }
                else if (108L == errorCode)
                {
                    this.task.fail("CustomUserID don't Exist");
                }
                else if (110L == errorCode)
                {
                    this.task.fail("CustomUserID isn't Common-User Account");
                }
                else if (115L == errorCode)
                {
                    this.task.fail("CustomUserID isn't Customer-Service Account");
                }
                else
                {
                    this.task.fail((data != null) ? data.toString() : "Error code:" + errorCode);
                }
            }
            else
            {
                // 重连并从第一步重试
                CommandFactory.getInstance().reconnect();

                this.task.goToStep(1);
            }
        }

    }

    /**
     * Stores the login reply before done so that onFinish can read uid, sid and the token from it.
     */
    private static final class OneKeyLoginResultHandler implements Command.RecvEndListener
    {
        private LoginTask task;

        OneKeyLoginResultHandler(LoginTask task)
        {
            this.task = task;
        }

        @Override
        public void onRecvEnd(JSONObject data)
        {
            this.task.cmdResult = data;
            this.task.done();
        }

    }
}
