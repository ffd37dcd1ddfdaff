/*
 * Sets up the SDK environment and keeps the IM connection alive by logging in again with stored
 * credentials. initialize must run first. It stores the context and start time, checks the app
 * key, and sets server addresses from properties or built-in values. It then prepares the stored
 * settings and reconnects unless already connected. Connectivity and screen broadcasts, and
 * refreshConnection, all go through reconnectIfNeeded. The shared static fields initTime,
 * isLogining and lastRefreshTime decide whether a trigger starts a new login.
 */
package am.imsdk.api;

import am.client.core.app.env.AppEnv;
import am.client.core.config.ServerConfig;
import im.socket.DTSocket;
import app.persist.json.DeviceInfo;
import am.dt.lib.io.file.JsonStore;
import am.imsdk.audio.AppSettings;
import am.imsdk.audio.ParamJudge;
import am.imsdk.audio.SessionManager;
import am.imsdk.user.UserManager;
import am.imsdk.command.CommandFactory;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import imsdk.data.IMMyself;

import java.util.Properties;

public final class ConnectionManager
{
  /**
   * Assigned before any validation in initialize, so even a failed initialize replaces it. While
   * it is null, refreshConnection does nothing.
   */
  private static Context context;
  /**
   * Stamped on every initialize call, including ones that fail validation. reconnectIfNeeded
   * ignores triggers for 120000 ms after this time.
   */
  private static long initTime = 0L;
  /**
   * Set when reconnectIfNeeded commits to a login. It is cleared when the stored credentials are
   * missing, or in either login callback, so later triggers can retry.
   */
  private static boolean isLogining = false;
  private static BroadcastReceiver connectivityReceiver = null;
  private static BroadcastReceiver screenReceiver = null;
  /**
   * Time of the last screen-on refresh. Starting at 0, the first screen-on always passes the
   * three-minute check.
   */
  private static long lastRefreshTime = 0L;

  public static void initialize(Context appContext, String appKey)
  {
    context = appContext;
    initTime = System.currentTimeMillis();
    if (appContext == null)
    {
      ParamJudge.setLastError("context couldn't be null");
      DTLog.w("context couldn't be null");
      return;
    }
    if (!ParamJudge.isAppKeyLegal(appKey))
    {
      ParamJudge.setLastError("appKey is illegal");
      DTLog.w("appKey is error");
      return;
    }
    // Server addresses are configured only when AppEnv holds a different context. Calling
    // initialize again with the same context skips this block but still runs the settings steps
    // and the connection check below.
    if (AppEnv.getContext() != appContext)
    {
      AppEnv.setContext(appContext);
      AppEnv.setAppName("IMSDK.im");
      ServerConfig.init();
      Properties properties = AppEnv.getProperties();
      String imDomain = (String)properties.get("im_domain");
      String imIp = (String)properties.get("im_ip");
      String imPort = (String)properties.get("im_port");
      // The override needs both im_ip and im_port. The sis_* entries apply only if all three are
      // present.
      if ((imIp != null) && (imPort != null))
      {
        // server addresses overridden by properties
        String sisDomain = (String)properties.get("sis_domain");
        String sisIp = (String)properties.get("sis_ip");
        String sisPort = (String)properties.get("sis_port");
        if ((sisDomain != null) && (sisIp != null) && (sisPort != null))
        {
          CommandFactory.getInstance().setSisDomainName(sisDomain);
          CommandFactory.getInstance().setSisDefaultAddress(sisIp + ":" + sisPort);
        }
        if (imDomain != null)
          CommandFactory.getInstance().setDomainName(imDomain);
        // The host and the port are joined with a colon into a single "ip:port" string.
        String imAddress = imIp + ":" + imPort;
        CommandFactory.getInstance().setDefaultIMAddress(imAddress);
        CommandFactory.getInstance().setIpAddressOverride(appKey);
        CommandFactory.getInstance().runPrivateSIS();
      }
      else
      {
        // Without both im_ip and im_port, the built-in SIS and IM domains and addresses are used,
        // and runSIS runs instead of runPrivateSIS.
        CommandFactory.getInstance().setSisDomainName("sis.chat-service.example");
        CommandFactory.getInstance().setSisDefaultAddress("203.0.113.10:18000");
        CommandFactory.getInstance().setDomainName("im.chat-service.example");
        CommandFactory.getInstance().setDefaultIMAddress("203.0.113.20:443");
        CommandFactory.getInstance().setIpAddressOverride(appKey);
        CommandFactory.getInstance().runSIS();
      }
    }
    AppSettings.getInstance().load();
    // A different app key from the persisted one causes the stored files to be wiped, AppSettings to
    // be reset and reloaded, and the new key to be stored.
    if (!AppSettings.getInstance().getAppKey().equals(appKey))
    {
      JsonStore.init(AppEnv.getRootDir());
      AppSettings.resetInstance();
      AppSettings.getInstance().load();
      AppSettings.getInstance().setAppKey(appKey);
      AppSettings.getInstance().save();
    }
    // The version check runs after the app-key check, so a store just wiped there is prepared here
    // too. Once 1 is saved, later calls skip this block until the version is again 0 or less.
    if (AppSettings.getInstance().getClientDataVersion() <= 0)
    {
      JsonStore.init(AppEnv.getRootDir());
      UserManager.resetInstance();
      AppSettings.getInstance().setClientDataVersion(1);
      AppSettings.getInstance().save();
    }
    // Only a Connected socket is left alone; any other status, Connecting included, leads to
    // reconnect.
    if (CommandFactory.getInstance().getStatus() == DTSocket.Status.Connected)
      return;
    CommandFactory.getInstance().reconnect();
  }

  public static Context getContext()
  {
    return context;
  }

  /**
   * Each call builds a new receiver and replaces the stored reference. Calling it twice registers
   * two receivers, and both react to every change.
   */
  public static void registerConnectivityReceiver(Context appContext)
  {
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    connectivityReceiver = new BroadcastReceiver()
    {
      public final void onReceive(Context context, Intent intent)
      {
        // Every connectivity change, including a loss of network, goes through reconnectIfNeeded,
        // which returns early when no network is available.
        reconnectIfNeeded(context);
      }
    };
    appContext.registerReceiver(connectivityReceiver, filter);
  }

  /**
   * Like the connectivity receiver, each call registers another receiver and overwrites
   * screenReceiver.
   */
  public static void registerScreenReceiver(Context appContext)
  {
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.intent.action.SCREEN_ON");
    filter.addAction("android.intent.action.SCREEN_OFF");
    filter.addAction("android.intent.action.USER_PRESENT");
    screenReceiver = new BroadcastReceiver()
    {
      // Holds only the action of the most recent broadcast.
      private String action = null;

      public final void onReceive(Context context, Intent intent)
      {
        String networkType = DeviceInfo.getNetworkType(context);
        boolean networkAvailable = DeviceInfo.isNetworkAvailable(context);
        IMMyself.LoginStatus loginStatus = IMMyself.getLoginStatus();
        DTSocket.Status socketStatus = CommandFactory.getInstance().getStatus();
        this.action = intent.getAction();
        if ("android.intent.action.SCREEN_ON".equals(this.action))
        {
          DTLog.i("===开屏：" + networkType + " 网络是否可用：" + networkAvailable + " 登录状态：" + loginStatus + " socket状态：" + socketStatus);
          // refresh at most once every three minutes on screen-on
          if (System.currentTimeMillis() - lastRefreshTime > 180000L)
          {
            // The timestamp is updated before reconnectIfNeeded runs, so the three-minute window
            // restarts even if that call returns early. For example, a screen-on 100000 ms after
            // the last refresh is skipped.
            lastRefreshTime = System.currentTimeMillis();
            reconnectIfNeeded(context);
          }
        }
        else if ("android.intent.action.SCREEN_OFF".equals(this.action))
        {
          DTLog.i("===锁屏：" + networkType + " 网络是否可用：" + networkAvailable + " 登录状态：" + loginStatus + " socket状态：" + socketStatus);
          // On screen-off, only an idle socket (status None) triggers a reconnect. Sockets that
          // are connecting or connected are left as they are.
          if (socketStatus == DTSocket.Status.None)
            reconnectIfNeeded(context);
        }
        else if ("android.intent.action.USER_PRESENT".equals(this.action))
        {
          // User-present events are only logged.
          DTLog.i("===解锁：" + networkType + " 网络是否可用：" + networkAvailable + " 登录状态：" + loginStatus + " socket状态：" + socketStatus);
        }
      }
    };
    appContext.registerReceiver(screenReceiver, filter);
  }

  /**
   * Public hook to request a reconnect check. It is a no-op until initialize has stored a context.
   */
  public static void refreshConnection()
  {
    if (context != null)
      reconnectIfNeeded(context);
  }

  /**
   * Tries to restore the session with the last saved custom user ID and password. It returns at
   * once, and the outcome arrives through the login callbacks below.
   */
  private static void reconnectIfNeeded(Context appContext)
  {
    long now = System.currentTimeMillis();
    // skip while initialization is still recent
    if (now - initTime < 120000L)
    {
      DTLog.d("====imsdk is initing");
      return;
    }
    // AppEnv is pointed at the caller's context before network state and settings are read.
    AppEnv.setContext(appContext);
    String networkType = DeviceInfo.getNetworkType(appContext);
    boolean networkAvailable = DeviceInfo.isNetworkAvailable(appContext);
    IMMyself.LoginStatus loginStatus = IMMyself.getLoginStatus();
    DTSocket.Status socketStatus = CommandFactory.getInstance().getStatus();
    DTLog.i("===当前网络状态是:" + networkType + " 网络是否可用:" + networkAvailable + " 登录状态:" + loginStatus + " socket状态:" + socketStatus + " isLogining:" + isLogining);
    // Returns without acting if the network is down, a re-login from here is pending, IMMyself is
    // already logging in or reconnecting, or the socket is connecting.
    if ((!networkAvailable) || (isLogining) || (loginStatus == IMMyself.LoginStatus.AutoLogining) || (loginStatus == IMMyself.LoginStatus.Logining) || (loginStatus == IMMyself.LoginStatus.Reconnecting) || (socketStatus == DTSocket.Status.Connecting))
      return;
    isLogining = true;
    // Login and socket status are reset to None before the credentials are checked. The reset
    // happens even when no login follows.
    SessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
    CommandFactory.getInstance().setStatus(DTSocket.Status.None);
    AppSettings.getInstance().load();
    String lastCustomUserId = AppSettings.getInstance().getLastLoginCustomUserId();
    String lastPassword = AppSettings.getInstance().getLastLoginPassword();
    DTLog.i("===重新登录参数 cid:" + lastCustomUserId);
    // With either stored value empty, no login is tried, and the flag is released so a later
    // trigger can try again.
    if ((TextUtils.isEmpty(lastCustomUserId)) || (TextUtils.isEmpty(lastPassword)))
    {
      isLogining = false;
      return;
    }
    // With no custom ID set yet, IMMyself.login is used; otherwise MyselfApi.login. Both use a
    // 10-second timeout. Both callbacks inform the connection-changed listener and the
    // IMMyselfListener, each if set, and clear isLogining. On success they also post "heartbeat".
    if (TextUtils.isEmpty(IMMyself.getCustomUserID()))
    {
      IMMyself.setCustomUserID(lastCustomUserId);
      IMMyself.setPassword(lastPassword);
      IMMyself.login(false, 10L, new IMMyself.OnActionListener()
      {
        @Override
        public final void onSuccess()
        {
          if (MyselfApi.getConnectionChangedListener() != null)
            MyselfApi.getConnectionChangedListener().onReconnected();
          if (MyselfApi.getMyselfListener() != null)
            MyselfApi.getMyselfListener().onReconnected();
          isLogining = false;
          DTNotificationCenter.getInstance().postNotification("heartbeat");
          DTLog.wi("===重新登录成功");
        }

        @Override
        public final void onFailure(String reason)
        {
          if (MyselfApi.getConnectionChangedListener() != null)
            MyselfApi.getConnectionChangedListener().onDisconnected(false);
          if (MyselfApi.getMyselfListener() != null)
            MyselfApi.getMyselfListener().onDisconnected(false);
          isLogining = false;
          DTLog.wi("===重新登录失败：" + reason);
        }
      });
      return;
    }
    // The stored credentials are applied to IMMyself first, because MyselfApi.login is given only
    // a timeout and a listener.
    IMMyself.setCustomUserID(lastCustomUserId);
    IMMyself.setPassword(lastPassword);
    MyselfApi.login(10L, new IMMyself.OnActionListener()
    {
      @Override
      public final void onSuccess()
      {
        if (MyselfApi.getConnectionChangedListener() != null)
          MyselfApi.getConnectionChangedListener().onReconnected();
        if (MyselfApi.getMyselfListener() != null)
          MyselfApi.getMyselfListener().onReconnected();
        isLogining = false;
        DTNotificationCenter.getInstance().postNotification("heartbeat");
        DTLog.wi("===重新登录成功");
      }

      @Override
      public final void onFailure(String reason)
      {
        if (MyselfApi.getConnectionChangedListener() != null)
          MyselfApi.getConnectionChangedListener().onDisconnected(false);
        if (MyselfApi.getMyselfListener() != null)
          MyselfApi.getMyselfListener().onDisconnected(false);
        isLogining = false;
        DTLog.wi("===重新登录失败：" + reason);
      }
    });
  }
}
