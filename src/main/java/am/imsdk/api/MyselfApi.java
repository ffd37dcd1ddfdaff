/*
 * Acts as a static front end for the signed-in user of an IM client. It keeps the current custom
 * user id, the password, the last-send timestamp and a set of app listeners, and it turns
 * DTNotificationCenter notifications into listener callbacks. The static initializer registers
 * observers for login-status changes, incoming text, system text and bitmaps, login conflicts and
 * audio-send results. initAndAutoLogin must run first, because it sets the context, server
 * endpoints and app key that the login, register and setter methods check. Login and send methods
 * build a LoginTask or MessageSendTask and report results through the caller's listener and then
 * through myselfListener.
 */
package am.imsdk.api;

import am.client.core.app.env.AppEnv;
import am.client.core.config.ServerConfig;
import am.dt.lib.io.file.JsonStore;
import im.socket.DTSocket;
import am.imsdk.action.Action;
import am.imsdk.action.ChangePasswordAction;
import am.imsdk.login.LoginTask;
import am.imsdk.action.task.MessageSendTask;
import am.imsdk.command.CommandFactory;
import am.imsdk.audio.AppSettings;
import am.imsdk.audio.AudioRecorderManager;
import am.imsdk.audio.ParamJudge;
import am.imsdk.audio.SessionManager;
import am.imsdk.history.ChatHistoryManager;
import am.imsdk.history.RecentContacts;
import am.imsdk.history.UserChatHistory;
import am.imsdk.audio2.AudioItem;
import am.imsdk.audio2.AudioManager;
import am.imsdk.photo.cache.ImagePhoto;
import am.imsdk.photo.cache.PhotoCache;
import am.imsdk.message.user.PrivateMsgManager;
import am.imsdk.message.user.UserMessage;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import imsdk.data.IMMyself;
import imsdk.data.IMSystemMessage;

import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyselfApi
{
	/**
	 * Filled from the last-login id in AppSettings by autoLogin and initAndAutoLogin, and changed
	 * by setCustomUserId and applyCustomUserId; getCustomUserId turns a null here into an empty
	 * string.
	 */
	private static String customUserId = "";
	/**
	 * Filled from the last-login password in AppSettings, replaced by setPassword, and updated to
	 * the new value once modifyPassword succeeds; loginInternal and pureRegister validate it and
	 * copy it into the task.
	 */
	private static  String password = "";
	/**
	 * Milliseconds of the last send or local save. Every assignment stores a whole second times
	 * 1000, and 0 means nothing has been sent yet, so the first send skips the one-second
	 * throttle.
	 */
	private static long sLastSendTime = 0;
	
	/**
	 * Catch-all listener that hears every event this class reports; each callback path calls it
	 * after the more specific listener, when one is set.
	 */
	private static IMMyself.IMMyselfListener myselfListener;
	private static IMMyself.OnReceiveTextListener receiveTextListener;
	private static IMMyself.OnReceiveBitmapListener receiveBitmapListener;
	private static IMMyself.OnConnectionChangedListener connectionChangedListener;
	private static IMMyself.OnLoginStatusChangedListener loginStatusChangedListener;
	
	private static Observer socketObserver;
	
	/**
	 * Runs once when the class loads, so the observers below stay registered for the life of the
	 * process; events that arrive before a listener is set are dropped by the null checks.
	 */
	static
	{
		// 该观察者只被创建，未被注册
		new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				DTLog.d("sSocketUpdatedObserver");
				DTLog.d("IMPrivateMyself.getInstance().getLoginStatus():"
						+ SessionManager.getInstance().getLoginStatus());
				DTLog.d("IMSocket.getInstance().getStatus():"
						+ CommandFactory.getInstance().getStatus());

				// Only the Logined branch does any work; the other login states break out at once.
				switch(SessionManager.getInstance().getLoginStatus())
				{
				case None:
				{
					break;
				}
				case Logining:
				{
					break;
				}
				case Reconnecting:
				{
					break;
				}
				case AutoLogining:
				{
					break;
				}
				case Logined:
				{		
					// When logged in but the socket is None or Connecting, tryReconnect runs and
					// moves the status to Reconnecting unless the socket has since connected.
					switch(CommandFactory.getInstance().getStatus())
					{
					case None:
					case Connecting:
					{
						tryReconnect();
						break;
					}
					case Connected:
					{
						DTLog.wi("IMSocket.getInstance().getStatus()=Connected");
						break;
					}
					default:
					{
						break;
					}
					}
					break;
				}
				default:
				{
					// 不处理
				}
				}
			}
		};
		
		// The notification's data is the status before the change, and SessionManager already
		// holds the new one.
		DTNotificationCenter.getInstance().addObserver(
				"IMLoginStatusUpdated", new Observer()
			{
				@Override
				public void update(Observable observable, Object data)
				{
					// Reconnecting is reported as a disconnect with false, meaning it was not
					// caused by a login elsewhere. It fires even when no status listener is set,
					// because the null check on loginStatusChangedListener comes after it.
					if(SessionManager.getInstance().getLoginStatus() == IMMyself.LoginStatus.Reconnecting)
					{
						if(connectionChangedListener != null)
							connectionChangedListener.onDisconnected(false);
						
						if(myselfListener != null)
							myselfListener.onDisconnected(false);
					}
					
					if(loginStatusChangedListener == null)	return;
					
					if(data instanceof IMMyself.LoginStatus)
					{
						IMMyself.LoginStatus oldStatus = (IMMyself.LoginStatus)data;
						// The notification carries the previous status; the new one is read from
						// SessionManager.
						loginStatusChangedListener.
							onLoginStatusChanged(getLoginStatus(), oldStatus);
					}
					else
					{
						DTLog.e("!(data instanceof LoginStatus)");
					}		
				}
			}
		);
		
		// The else-if chain stops at the first failed check: not received, not Normal type, not
		// logged in, no own UID, no target UID, or a target other than us. Only the final branch
		// delivers the text; the not-logged-in case is skipped without a log line.
		DTNotificationCenter.getInstance().addObserver("IMReceiveText",
			new Observer()
			{
				@Override
				public void update(Observable observable, Object data)
				{
					if(data instanceof UserMessage)
					{
						UserMessage userMsg = (UserMessage)data;

						// Messages this client sent itself also pass through this notification,
						// and they are rejected here.
						if(userMsg.isReceived() == false)
						{
							DTLog.e("!userMsg.mIsRecv");	
						}
						else if(userMsg.getUserMsgType() != UserMessage.UserMsgType.Normal)
						{
							DTLog.w("userMsg.mUserMsgType != UserMsgType.Normal");
						}
						else if(getLoginStatus() != IMMyself.LoginStatus.Logined)
						{
							// 未登录时不处理
						}
						else if(UserManager.getInstance().getCurrentUID() == 0)
						{
							DTLog.e("IMUsersMgr.getInstance().getMySelfUID() == 0");
						}
						else if(userMsg.getToUid() == 0)
						{
							DTLog.e("userMsg.getToUID() == 0");
						}
						else if(userMsg.getToUid() != UserManager.getInstance().getCurrentUID())
						{
							DTLog.e("userMsg.getToUID() != IMUsersMgr.getInstance().getMySelfUID() "
									+ ", userMsg.getToUID()=" + userMsg.getToUid()
									+ "IMUsersMgr.getInstance().getMySelfUID()="
									+ UserManager.getInstance().getCurrentUID());
						}
						else
						{
							// Both listeners get the same sender id, content and server send time,
							// with the specific listener called first.
							if(receiveTextListener != null)
								receiveTextListener.onReceiveText(userMsg.getFromCustomUserId(),
										userMsg.getContent(), userMsg.getServerSendTime());
							
							if(myselfListener != null)
								myselfListener.onReceiveText(userMsg.getFromCustomUserId(),
									userMsg.getContent(), userMsg.getServerSendTime());
						}
					}
					else
					{
						DTLog.e("!(data instanceof IMUserMsg)");
					}
				}
			}
		);
		
		// System messages carry no target UID, so only the login state and a nonzero own UID are
		// checked before delivery.
		DTNotificationCenter.getInstance().addObserver("IMReceiveSystemText",
			new Observer()
			{
				@Override
				public void update(Observable observable, Object data)
				{
					if(data instanceof IMSystemMessage)
					{
						IMSystemMessage systemMsg = (IMSystemMessage)data;
						
						if(getLoginStatus() != IMMyself.LoginStatus.Logined)
						{
							// 未登录时不处理
						}
						else if(UserManager.getInstance().getCurrentUID() == 0)
						{
							DTLog.e("IMUsersMgr.getInstance().getMySelfUID() == 0");
						}
						else
						{
							if(receiveTextListener != null)
							{
								DTLog.d("onReceiveText");
								receiveTextListener.onReceiveSystemText(systemMsg.mContent, systemMsg.mServerSendTime);
							}
							
							if(myselfListener != null)
							{
								DTLog.d("sListener onReceiveText");
								myselfListener.onReceiveSystemText(systemMsg.mContent, systemMsg.mServerSendTime);
							}
						}
					}
					else
					{
						DTLog.e("!(data instanceof IMSystemMessage)");
					}
				}
			}
		);
		
		// Acts only while logged in or auto-logging in, so a conflict that arrives after logout
		// does nothing.
		DTNotificationCenter.getInstance().addObserver("LoginConflict",
			new Observer()
			{
				@Override
				public void update(Observable o, Object arg)
				{
					if((SessionManager.getInstance().isLogined() || SessionManager.getInstance().getLoginStatus() ==
						IMMyself.LoginStatus.AutoLogining) == false)	return;

					// 这个账号在别的地方登录了
					AppSettings.getInstance().setLastLoginCustomUserId("");
					// Persisting the empty last-login id makes the auto-login condition in
					// initAndAutoLogin and autoLogin fail on the next start, so the displaced
					// account does not log itself back in.
					AppSettings.getInstance().save();
					// The status is set to None before the socket reconnects, so the connection
					// that follows is not treated as a logged-in session.
					SessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
					CommandFactory.getInstance().reconnect();

					// true tells both listeners that this disconnect came from a login elsewhere,
					// unlike the false sent for Reconnecting.
					if(connectionChangedListener != null)
						connectionChangedListener.onDisconnected(true);
					
					if(myselfListener != null)
						myselfListener.onDisconnected(true);
				}
			}
		);
		
		// Reports a finished audio send as a success, keyed by the message's client send time. The
		// report is made only on the UI thread and only for Audio-type messages.
		DTNotificationCenter.getInstance().addObserver("StopRecordingThenSendAudio"
				, new Observer()
				{
					@Override
					public void update(Observable observable,
							Object data)
					{
						if(data instanceof UserMessage)
						{
							UserMessage userMsg = (UserMessage)data;

							if(userMsg.getUserMsgType() != UserMessage.UserMsgType.Audio)
							{
								DTLog.e("userMsg.mUserMsgType != UserMsgType.Audio");
							}
							else if(AppEnv.isUIThread() == false)
							{
								DTLog.e("!DTAppEnv.isUIThread()");
							}
							else
							{
								if(myselfListener != null)
									myselfListener.onActionSuccess(
											"StopRecordingThenSendAudio", userMsg.getClientSendTime());
							}
						}
						else
						{
							DTLog.e("!(data instanceof IMUserMsg)");
						}
					}
				});
		
		// Failure counterpart of the observer above; the reason is empty and the action name is
		// the same, so listeners tell the two apart only by which callback runs.
		DTNotificationCenter.getInstance().addObserver("StopRecordingThenSendAudioFailed"
				, new Observer()
				{
					@Override
					public void update(Observable observable,
							Object data)
					{
						if(data instanceof UserMessage)
						{
							UserMessage userMsg = (UserMessage)data;
							
							if(userMsg.getUserMsgType() != UserMessage.UserMsgType.Audio)
							{
								DTLog.e("userMsg.mUserMsgType != UserMsgType.Audio");
							}
							else if(AppEnv.isUIThread() == false)
							{
								DTLog.e("!DTAppEnv.isUIThread()");
							}
							else
							{
								if(myselfListener != null)
									myselfListener.onActionFailure("StopRecordingThenSendAudio", "",
											userMsg.getClientSendTime());
							}
						}
						else
						{
							DTLog.e("!(data instanceof IMUserMsg)");
						}
					}
				});
		
		// Announces that a photo message has arrived, before its image data is available. The
		// msgId string passed here is the same one used by the progress and final-bitmap
		// callbacks, so listeners can match them.
		DTNotificationCenter.getInstance().addObserver("IMReceiveBitmapMessage",
				new Observer()
				{
					@Override
					public void update(Observable observable, Object data)
					{
						if(data instanceof UserMessage)
						{
							UserMessage userMsg = (UserMessage)data;
							
							if(userMsg.isReceived() == false)
							{
								DTLog.e("!userMsg.mIsRecv");
								
								return;
							}
							
							if(userMsg.getUserMsgType() != UserMessage.UserMsgType.Photo)
							{
								DTLog.e("userMsg.mUserMsgType != UserMsgType.Photo");
								
								return;
							}
							
							if(getLoginStatus() != IMMyself.LoginStatus.Logined)
							{
								// 未登录时不处理
								return;
							}
							
							if(UserManager.getInstance().getCurrentUID() == 0)
							{
								DTLog.e("IMUsersMgr.getInstance().getMySelfUID() == 0");
								
								return;
							}
							
							if(userMsg.getToUid() == 0)
							{
								DTLog.e("userMsg.getToUID() == 0");
									
								return;
							}
							
							if(userMsg.getToUid() != UserManager.getInstance().getCurrentUID())
							{
								DTLog.e("userMsg.getToUID() != IMUsersMgr.getInstance().getMySelfUID() "
										+ ",userMsg.getToUID()=" + userMsg.getToUid());
									
								return;
							}
							
							if(receiveBitmapListener != null)
								receiveBitmapListener.onReceiveBitmapMessage(
										String.valueOf(userMsg.getMsgId()), userMsg.getFromCustomUserId(),
										userMsg.getServerSendTime());
							
							if(myselfListener != null)
								myselfListener.onReceiveBitmapMessage(
										String.valueOf(userMsg.getMsgId()), userMsg.getFromCustomUserId(),
										userMsg.getServerSendTime());
						}
						else
						{
							DTLog.e("!(data instanceof IMUserMsg)");
						}
					}
				});
		
		// Reports download progress for an incoming photo. It runs the same receive checks as the
		// other observers and also requires the message's extra data.
		DTNotificationCenter.getInstance().addObserver("IMReceiveBitmapProgress",
				new Observer()
				{
					@Override
					public void update(Observable observable, Object data)
					{
						if(data instanceof UserMessage)
						{
							UserMessage userMsg = (UserMessage)data;
							
							if(userMsg.isReceived() == false)
							{
								DTLog.e("!userMsg.mIsRecv");	
							}
							else if(userMsg.getUserMsgType() != UserMessage.UserMsgType.Photo)
							{
								DTLog.e("userMsg.mUserMsgType != UserMsgType.Photo");
							}
							else if(getLoginStatus() != IMMyself.LoginStatus.Logined)
							{
								// 未登录时不处理
							}
							else if(UserManager.getInstance().getCurrentUID() == 0)
							{
								DTLog.e("IMUsersMgr.getInstance().getMySelfUID() == 0");
							}
							else if(userMsg.getToUid() == 0)
							{
								DTLog.e("userMsg.getToUID() == 0");
							}
							else if(userMsg.getToUid() !=
									UserManager.getInstance().getCurrentUID())
							{
								DTLog.e("userMsg.getToUID() != IMUsersMgr.getInstance()."
										+ "getMySelfUID() , userMsg.getToUID()=" + userMsg.getToUid());
							}
							else if(userMsg.getExtraData() == null)
							{
								DTLog.e("userMsg.mExtraData == null");
							}
							else
							{
								// Progress stays 0 when the extra data has no "progress" key or
								// when the value cannot be read as a double. It is passed on
								// unchanged, without the division by 100 that the send-side
								// progress callbacks apply.
								double progress = 0;
								try
								{
									if(userMsg.getExtraData().has("progress"))
									{
										progress = userMsg.getExtraData().getDouble("progress");
									}
								} catch(JSONException e)
								{
									e.printStackTrace();
								}
								
								if(receiveBitmapListener != null)
									receiveBitmapListener.onReceiveBitmapProgress(progress,
											String.valueOf(userMsg.getMsgId()), userMsg.getFromCustomUserId(),
											userMsg.getServerSendTime());
								
								if(myselfListener != null)
									myselfListener.onReceiveBitmapProgress(progress,
											String.valueOf(userMsg.getMsgId()), userMsg.getFromCustomUserId(),
											userMsg.getServerSendTime());
							}
						}
						else
						{
							DTLog.e("!(data instanceof IMUserMsg)");
						}
					}
				});
		
		// Delivers the finished photo. The file id in the message is looked up in PhotoCache, so
		// the cache must already hold the downloaded image.
		DTNotificationCenter.getInstance().addObserver("IMReceiveBitmap",
				new Observer()
				{
					@Override
					public void update(Observable observable, Object data)
					{
						if(data instanceof UserMessage)
						{
							UserMessage userMsg = (UserMessage)data;
							
							if(userMsg.isReceived() == false)
							{
								DTLog.e("!userMsg.mIsRecv");	
							}
							else if(userMsg.getUserMsgType() != UserMessage.UserMsgType.Photo)
							{
								DTLog.e("userMsg.mUserMsgType != UserMsgType.Photo");
							}
							else if(getLoginStatus() != IMMyself.LoginStatus.Logined)
							{
								// 未登录时不处理
							}
							else if(UserManager.getInstance().getCurrentUID() == 0)
							{
								DTLog.e("IMUsersMgr.getInstance().getMySelfUID() == 0");
							}
							else if(userMsg.getToUid() == 0)
							{
								DTLog.e("userMsg.getToUID() == 0");
							}
							else if(userMsg.getToUid()
									!= UserManager.getInstance().getCurrentUID())
							{
								DTLog.e("userMsg.getToUID() != IMUsersMgr.getInstance().getMySelfUID() "
										+ ", userMsg.getToUID()=" + userMsg.getToUid());
							}
							else
							{
								String fileID = userMsg.getFileId();
								
								// An illegal file id stops delivery before the cache is queried.
								if(ParamJudge.isFileIDLegal(fileID) == false)
								{
									DTLog.e("!IMParamJudge.isFileIDLegal(fileID)");
								}
								else
								{
									ImagePhoto photo = PhotoCache.getInstance().getPhoto(fileID);
									
									// The value from getBitmap() is what onReceiveBitmap
									// receives, and sendBitmap reads its width and height.
									if(photo.getBitmap() == null)
									{
										DTLog.e("photo.getBitmap() == null");
									}
									else
									{
										if(receiveBitmapListener != null)
											receiveBitmapListener.onReceiveBitmap(photo.getBitmap(),
												String.valueOf(userMsg.getMsgId()), userMsg.getFromCustomUserId(),
												userMsg.getServerSendTime());
										
										if(myselfListener != null)
											myselfListener.onReceiveBitmap(photo.getBitmap(),
												String.valueOf(userMsg.getMsgId()), userMsg.getFromCustomUserId(),
												userMsg.getServerSendTime());
									}
								}
							}
						}
						else
						{
							DTLog.e("!(data instanceof IMUserMsg)");
						}
					}
				});
	}
	
	/**
	 * Reloads the saved credentials and resets the session. It starts a OneKeyLogin only when
	 * auto-login is on, both the id and password are non-empty, and the setup id is nonzero. It
	 * returns true in every case; whether a login actually began shows only through
	 * onAutoLoginBegan.
	 */
	public static boolean autoLogin(final IMMyself.OnAutoLoginListener listener) 
	{
		customUserId = AppSettings.getInstance().getLastLoginCustomUserId();
		password = AppSettings.getInstance().getLastLoginPassword();
		SessionManager.getInstance().reinit();
		
		if(AppSettings.getInstance().isAutoLogin()
				&& (TextUtils.isEmpty(customUserId) == false)
				&& (TextUtils.isEmpty(password) == false)
				&& AppSettings.getInstance().getSetupId() != 0)
		{
			// Clears observers left by an earlier login attempt, so their callbacks cannot fire
			// for this one.
			removeLoginObservers();
			
			if(listener != null)
				listener.onAutoLoginBegan();
			
			// AutoLogining is set before the task starts, so the LoginConflict observer reacts
			// during the attempt; the failure path resets the status to None.
			SessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.AutoLogining);
			
			LoginTask task = new LoginTask();
			task.loginType = LoginTask.LoginType.OneKeyLogin;
			// Auto-login waits 20 seconds, whereas plain login uses 10.
			task.timeoutSeconds = 20;
			task.customUserId = IMMyself.getCustomUserID();
			task.password = password;
			task.appKey = AppSettings.getInstance().getAppKey();
			
			task.doneEndListener = new Action.DoneEndListener() 
			{
				@Override
				public void onActionDoneEnd() 
				{
					if(listener != null)
						listener.onAutoLoginSuccess();
				}
			};
			task.failedEndListener = new Action.FailedEndListener() 
			{
				@Override
				public void onActionFailedEnd(String reason) 
				{
					SessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
					if(listener != null)
						listener.onAutoLoginFailure(false);
				}
			};
			task.start();
		}
		
		return true;
	}
	
	/**
	 * Returns false only when the context is null or the key is illegal, with the reason stored in
	 * ParamJudge. Otherwise it configures the endpoints, reconciles the stored settings with the
	 * key, and may start auto-login. The method returns true even when no login starts.
	 */
	public static boolean initAndAutoLogin(
				final Context context, final String key, final IMMyself.OnAutoLoginListener listener)
	{
		if(context == null)
		{
			ParamJudge.setLastError("context couldn't be null");
			return false;
		}
		
		if(!ParamJudge.isAppKeyLegal(key))
		{
			ParamJudge.setLastError("appKey is illegal");
			return false;
		}
		
		// Compared by reference, so endpoint setup and the SIS run happen only the first time a
		// given Context object is passed; repeated calls with the same object skip straight to the
		// settings.
		if(AppEnv.getContext() != context)
		{
			AppEnv.setContext(context);

			AppEnv.setAppName("chat.example");
			ServerConfig.init();
			
			Properties properties = AppEnv.getProperties();
			String imDomain = (String)properties.get("im_domain");
			String imIp = (String)properties.get("im_ip");
			String imPort = (String)properties.get("im_port");
			
			// A private deployment is chosen only when the app properties supply both im_ip and
			// im_port. The SIS endpoint is overridden only when all three sis_ keys are present,
			// and im_domain is optional.
			if(imIp != null && imPort != null)
			{
				String sisDomain = (String)properties.get("sis_domain");
				String sisIp = (String)properties.get("sis_ip");
				String sisPort = (String)properties.get("sis_port");
				
				if(sisDomain != null && sisIp != null && sisPort != null)
				{
					CommandFactory.getInstance().setSisDomainName(sisDomain);
					CommandFactory.getInstance().setSisDefaultAddress(
							sisIp + ":" + sisPort);
				}
				
				// For example, im_ip "h" and im_port "9000" give the address "h:9000".
				if(imDomain != null)
				{
					CommandFactory.getInstance().setDomainName(imDomain);
				}
				
				CommandFactory.getInstance().setDefaultIMAddress(
						imIp + ":" + imPort);
				// The app key is handed to setIpAddressOverride on both branches.
				CommandFactory.getInstance().setIpAddressOverride(key);
				CommandFactory.getInstance().runPrivateSIS();
			}
			else
			{
				// Without im_ip and im_port in the properties, the built-in endpoints are used and
				// runSIS is called instead of runPrivateSIS.
				CommandFactory.getInstance().setSisDomainName("s.chat.example");
				CommandFactory.getInstance().setSisDefaultAddress("203.0.113.10:18000");
				CommandFactory.getInstance().setDomainName("im.chat.example");
				CommandFactory.getInstance().setDefaultIMAddress("203.0.113.20:443");
				CommandFactory.getInstance().setIpAddressOverride(key);
				CommandFactory.getInstance().runSIS();
			}
		}
		
		AppSettings.getInstance().load();
		
		// A key that differs from the stored one resets the JSON store on the data directory and
		// recreates AppSettings, then stamps and saves the new key. For example, a stored key "a"
		// and a passed key "b" reset the store, while passing "a" again keeps it.
		if(AppSettings.getInstance().getAppKey().equals(key) == false)
		{
			JsonStore.init(AppEnv.getDataDir());
			
			AppSettings.resetInstance();
			AppSettings.getInstance().load();
			AppSettings.getInstance().setAppKey(key);
			AppSettings.getInstance().save();
		}
		
		// 客户端数据版本过旧时清除本地数据
		if(AppSettings.getInstance().getClientDataVersion() <= 0)
		{
			JsonStore.init(AppEnv.getDataDir());
			
			// UserManager is reset, and the data version is then saved as 1, so this clean-up runs
			// once; at the next start the stored version is 1, the check "<= 0" fails, and the
			// step is skipped.
			UserManager.resetInstance();
			
			AppSettings.getInstance().setClientDataVersion(1);
			AppSettings.getInstance().save();
		}
		
		// Same reload and auto-login condition as autoLogin, applied after the settings have been
		// reconciled with the key.
		customUserId = AppSettings.getInstance().getLastLoginCustomUserId();
		password = AppSettings.getInstance().getLastLoginPassword();
		SessionManager.getInstance().reinit();
		
		if(AppSettings.getInstance().isAutoLogin()
			&& (TextUtils.isEmpty(customUserId) == false)
			&& (TextUtils.isEmpty(password) == false)
			&& AppSettings.getInstance().getSetupId() != 0)
		{
			// With no cached own UID there is no known user to resume, so the id is cleared and
			// the method returns without starting a login.
			if(UserManager.getInstance().getCurrentUID() == 0)
			{
				DTLog.w("IMUsersMgr.getInstance().getMySelfUID() == 0");
				customUserId = "";
				
				return true;
			}
			
			removeLoginObservers();
			
			// Seconds at the call; passed to myselfListener as the time of the autologin action.
			final long time = System.currentTimeMillis() / 1000;
			
			// Reports a successful login to the caller's listener and, through notifySuccess with
			// the "autologin" action name, to myselfListener.
			DTNotificationCenter.getInstance().addObserver(
					"IMActionLogin_done", new Observer()
				{
					@Override
					public void update(Observable observable, Object data)
					{
						if(listener != null)
							listener.onAutoLoginSuccess();
						
						notifySuccess(null, "autologin", time);
					}
				});
			
			DTNotificationCenter.getInstance().addObserver(
					"IMActionLogin_failed", new Observer()
				{
					@Override
					public void update(Observable observable,
							Object data)
					{
						// The failure notification carries a Boolean saying whether an auth code
						// must be entered, and that flag is passed on to the listener.
						if(!(data instanceof Boolean))
						{
							DTLog.e("!(data instanceof Boolean)");
							return;
						}
						
						boolean needInputAuthCode = (Boolean)data;
						
						if(listener != null)
							listener.onAutoLoginFailure(needInputAuthCode);
						
						notifyFailure(null, "autologin", time);
					}
				});
			
			// onAutoLoginBegan is queued through AppEnv.postDelayed with zero delay rather than
			// called inline. When it runs, it fires only if the current id and password are still
			// legal.
			if(listener != null)
				AppEnv.postDelayed(0, new Runnable()
				{
					@Override
					public void run()
					{
						if(ParamJudge.isCustomUserIDLegal(IMMyself.getCustomUserID()) == false)
						{
							DTLog.e("!IMParamJudge.isCustomUserIDLegal(IMMyself.getCustomUserID()), "
									+ "IMMyself.getCustomUserID()=" + IMMyself.getCustomUserID());
							
							return;
						}
						
						if(ParamJudge.isPasswordLegal(IMMyself.getPassword()) == false)
						{
							DTLog.e("!IMParamJudge.isPasswordLegal(IMMyself.getPassword())");
						
							return;
						}
						
						listener.onAutoLoginBegan();
					}
				});
			
			// The attempt below is built the same way as in autoLogin: status AutoLogining, a
			// 20-second OneKeyLogin, and a failure path that resets the status to None.
			SessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.AutoLogining);
			
			LoginTask task = new LoginTask();
			task.loginType = LoginTask.LoginType.OneKeyLogin;
			task.timeoutSeconds = 20;
			task.customUserId = IMMyself.getCustomUserID();
			task.password = password;
			task.appKey = AppSettings.getInstance().getAppKey();
			
			task.doneEndListener = new Action.DoneEndListener() 
			{
				@Override
				public void onActionDoneEnd() 
				{
					if(listener != null)
						listener.onAutoLoginSuccess();
				}
			};
			task.failedEndListener = new Action.FailedEndListener() 
			{
				@Override
				public void onActionFailedEnd(String reason) 
				{
					SessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
					if(listener != null)
						listener.onAutoLoginFailure(false);
				}
			};
			task.start();
		}
		
		return true;
	}
	
	/**
	 * 设置用户id<br/>
	 * 要先调用#initAndAutoLogin(Context, String, OnAutoLoginListener)后才可调用<br/>
	 * 如果登陆状态不是LoginStatus.None，会先调用IMMyself.logout()
	 * @param userId 用户id，可为空
	 * @return 设置成功返回true，否则返回false
	 */
	public static boolean setCustomUserId(String userId)
	{
		// The app key check enforces that initAndAutoLogin ran first; the reason goes to
		// ParamJudge's last error.
		if(ParamJudge.isAppKeyLegal(IMMyself.getAppKey()) == false)
		{
			ParamJudge.setLastError("You should init first!");
			return false;
		}
			
		// Rejects null, since null is not an instance of String.
		if(userId instanceof String == false)	return false;
		
		// An empty id is accepted without the legality check, while any non-empty id must pass it.
		if(ParamJudge.isCustomUserIDLegal(userId) == false && userId != null
				&& userId.length() != 0)	return false;

		// Setting the same id again returns early, so an active session is not logged out.
		if(TextUtils.equals(customUserId, userId))	return true;
		
		if(IMMyself.getLoginStatus() !=
				IMMyself.LoginStatus.None)
		{
			// The current session is logged out before the id changes, which also clears the saved
			// last-login credentials.
			IMMyself.logout();
		}

		customUserId = userId;
		
		SessionManager.getInstance().reinit();
		
		return true;
	}
	
	/**
	 * Same validation as setCustomUserId, but an active session is not logged out; the id is
	 * swapped and the session reset while the login status stays as it was.
	 */
	public static boolean applyCustomUserId(String userId)
	{
		if(ParamJudge.isAppKeyLegal(IMMyself.getAppKey()) == false)
		{
			ParamJudge.setLastError("You should init first!");
			return false;
		}
			
		if(userId instanceof String == false)	return false;
		
		if(ParamJudge.isCustomUserIDLegal(userId) == false && userId != null
				&& userId.length() != 0)	return false;

		if(TextUtils.equals(customUserId, userId))	return true;

		customUserId = userId;
		
		SessionManager.getInstance().reinit();
		
		return true;
	}
	
	/**
	 * 设置用户密码<br/>
	 * 如果登陆状态不是LoginStatus.None，会先调用IMMyself.logout()
	 * @param password 可为空
	 * @return 设置成功返回true，否则返回false
	 */
	public static boolean setPassword(String password)
	{
		// Null is rejected and an empty password is accepted. Any login status other than None
		// causes a logout, even when the password is the same as before.
		if(password instanceof String == false)	return false;
		
		if(ParamJudge.isPasswordLegal(password) == false && password != null
				&& password.length() != 0)	return false;
		
		if(IMMyself.getLoginStatus() != IMMyself.LoginStatus.None)
		{
			IMMyself.logout();
		}

		MyselfApi.password = password;
		
		return true;
	}
	
	public static void modifyPassword(String oldPassword, final String newPassword,
			final IMMyself.OnActionListener listener)
	{
		// Uses a fixed 15-second timeout.
		modifyPasswordWithTimeout(oldPassword, newPassword, 15, listener);
	}
	
	public static void modifyPasswordWithTimeout(String oldPassword,
			final String newPassword, long timeoutSeconds, final IMMyself.OnActionListener listener)
	{
		ChangePasswordAction action = new ChangePasswordAction();
		action.newPassword = newPassword;
		action.oldPassword = oldPassword;
		
		// Uses a FailedListener, and the action's reason is passed to the caller unchanged.
		action.failedListener = new Action.FailedListener()
		{
			@Override
			public void onActionFailed(String reason)
			{
				if(listener != null)
					listener.onFailure(reason);
			}
		};
		action.doneEndListener = new Action.DoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				// On success, the new password replaces the static field, the current user's
				// stored record and the saved last-login password, so later logins and auto-login
				// use it.
				password = newPassword;
				UserInfo userInfo = UserManager.getInstance().getCurrentUser();
				userInfo.setPassword(newPassword);
				userInfo.save();
				AppSettings.getInstance().setLastLoginPassword(newPassword);
				AppSettings.getInstance().save();
				
				if(listener != null)
					listener.onSuccess();
			}
		};
		action.timeoutSeconds = timeoutSeconds;
		action.start();
	}
	
	public static String getPassword()
	{
		return password;
	}
	
	public static boolean isLoggedIn()
	{
		// True only for Logined; AutoLogining and Reconnecting count as not logged in.
		return SessionManager.getInstance().getLoginStatus().equals(IMMyself.LoginStatus.Logined);
	}
	
	/**
	 * 注册<br/>
	 * 要先调用#initAndAutoLogin(Context, String, OnAutoLoginListener)后才可调用
	 * @param timeoutSeconds 超时时间（单位为秒）
	 * @param listener 结果回调
	 * @return 调用时的时间（单位为秒）
	 */
	public static long pureRegister(long timeoutSeconds, final IMMyself.OnActionListener listener)
	{
		// The returned seconds value is the same on early failures and after starting the task.
		// Each validation failure reports ParamJudge's last error, which the failed check set.
		final long time = System.currentTimeMillis() / 1000;
		
		if(ParamJudge.isCustomUserIDLegal(getCustomUserId()) == false)
		{
			if(listener != null)	listener.onFailure(ParamJudge.getLastError());
			
			return time;
		}
		
		if(ParamJudge.isPasswordLegal(password) == false)
		{
			if(listener != null)	listener.onFailure(ParamJudge.getLastError());
			
			return time;
		}
		
		if(getAppKey().length() == 0)
		{
			if(listener != null)	listener.onFailure("appKey不能为空");
			
			return time;
		}
		
		removeLoginObservers();
		
		LoginTask task = new LoginTask();
		// Register sets neither accountType nor isNewSession, so the LoginTask defaults apply.
		task.loginType = LoginTask.LoginType.PureRegister;
		task.timeoutSeconds = timeoutSeconds;
		task.customUserId = IMMyself.getCustomUserID();
		task.password = password;
		task.appKey = AppSettings.getInstance().getAppKey();
		
		task.doneEndListener = new Action.DoneEndListener() 
		{	
			@Override
			public void onActionDoneEnd() 
			{
				if(listener != null)	listener.onSuccess();
			}
		};
		task.failedEndListener = new Action.FailedEndListener() 
		{	
			@Override
			public void onActionFailedEnd(String reason) 
			{
				if(listener != null)	listener.onFailure(reason);
			}
		};
		task.start();
		
		return time;
	}
	
	/**
	 * 登录<br/>
	 * 要先调用#initAndAutoLogin(Context, String, OnAutoLoginListener)后才可调用
	 * @param timeoutSeconds 未使用，超时时间为10秒
	 * @param listener 结果回调
	 * @return 调用时的时间（单位为秒）
	 */
	public static long login(long timeoutSeconds, final IMMyself.OnActionListener listener)
	{
		// Account type 0, not a new session.
		return loginInternal(0, false, 10, listener, false);
	}
	
	public static long loginWithFlag(long timeoutSeconds, final IMMyself.OnActionListener listener)
	{
		// Account type 1 with a new session, and unlike login the caller's timeout is passed
		// through.
		return loginInternal(1, false, timeoutSeconds, listener, true);
	}
	
	/**
	 * With autoLogin false, the current id and password are validated. With it true, the saved
	 * last-login values drive setCustomUserId and setPassword, either of which can log out an
	 * active session. The task is then built from the resulting state.
	 */
	public static long loginInternal(int accountType, boolean autoLogin, long timeoutSeconds,
			final IMMyself.OnActionListener listener, boolean isNewSession)
	{
		final long time = System.currentTimeMillis() / 1000;
		
		if(autoLogin == false)
		{
			if(ParamJudge.isCustomUserIDLegal(getCustomUserId()) == false)
			{
				if(listener != null)	listener.onFailure(ParamJudge.getLastError());
				return time;
			}
			
			if(ParamJudge.isPasswordLegal(password) == false)
			{
				if(listener != null)	listener.onFailure(ParamJudge.getLastError());
				
				return time;
			}
		}
		else
		{
			String customUserId = AppSettings.getInstance()
					.getLastLoginCustomUserId();
			
			String lastCustomUserPassword = AppSettings.getInstance()
					.getLastLoginPassword();
			
			// The saved id is reapplied only when the saved password matches the fixed string used
			// below; otherwise the id is reset before the same password is applied.
			if(TextUtils.isEmpty(lastCustomUserPassword) == false
					&& lastCustomUserPassword.equals(
							"www.chat.example"))
			{
				setCustomUserId(customUserId);
				setPassword("www.chat.example");
			}
			else
			{
				setCustomUserId(null);
				setPassword("www.chat.example");
			}
		}
		
		// Checked after both branches, so auto-login also fails without an app key.
		if(getAppKey().length() == 0)
		{
			if(listener != null)	listener.onFailure("appKey is null");
			
			return time;
		}
		
		removeLoginObservers();
		LoginTask task = new LoginTask();
		// Auto-login uses OneKeyLogin and explicit login uses PureLogin; the other fields are the
		// same for both.
		if(autoLogin)
		{
			task.loginType = LoginTask.LoginType.OneKeyLogin;
		}
		else
		{
			task.loginType = LoginTask.LoginType.PureLogin;
		}
		task.isNewSession = isNewSession;
		task.timeoutSeconds = timeoutSeconds;
		task.customUserId = IMMyself.getCustomUserID();
		task.password = password;
		task.appKey = AppSettings.getInstance().getAppKey();
		task.accountType = accountType;
		
		task.doneEndListener = new Action.DoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				if(listener != null)	listener.onSuccess();
			}
		};
		task.failedEndListener = new Action.FailedEndListener()
		{
			@Override
			public void onActionFailedEnd(String reason)
			{
				if(listener != null)	listener.onFailure(reason);
			}
		};
		task.start();

		return time;
	}
	
	/**
	 * 退出<br/>
	 * 调用该方法后，登录状态LoginStatus变为LoginStatus.None
	 * @see IMMyself#getLoginStatus()
	 */
	public static void logout()
	{
		// Clears only the saved last-login credentials; the static id and password stay set, so
		// login can be called again without setting them. The auto-login condition fails on the
		// next start because the saved values are empty.
		AppSettings.getInstance().setLastLoginCustomUserId("");
		AppSettings.getInstance().setLastLoginPassword("");
		AppSettings.getInstance().save();
		
		// The status becomes None before the socket closes.
		SessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
		
		CommandFactory.getInstance().closeSocket();
	}
	
	public static long sendText(String text, String customUserId)
	{
		// There is no caller listener, so results reach only myselfListener under the "sendText"
		// action, with a 10-second timeout.
		return sendTextMessage(text, customUserId, 10, null);
	}
	
	/**
	 * 发送文本消息
	 * @param text 文本消息
	 * @param customUserId 消息接收方的用户id
	 * @param timeoutSeconds 超时时间（单位为秒）
	 * @param listener 结果回调
	 * @return 发送时间（单位为秒）
	 */
	public static long sendTextMessage(final String text, final String customUserId,
			long timeoutSeconds, final IMMyself.OnActionListener listener)
	{
		// Seconds at the call; it becomes the message's client send time, the history key and the
		// return value.
		final long time = System.currentTimeMillis() / 1000;
		
		// notifyFailure reports ParamJudge's last error, which the failed check just set.
		if(!ParamJudge.isCustomUserIDLegal(customUserId))
		{
			notifyFailure(listener, "sendText", time);
			return time;
		}
		
		if(!ParamJudge.isTextLegal(text))
		{
			notifyFailure(listener, "sendText", time);
			return time;
		}
		
		// The gap is measured from the start of the last send's second. A send at 5000.9 s stores
		// 5,000,000, so a send at 5000.95 s (gap 950) is refused, while one at 5001.05 s (gap
		// 1050) goes through.
		if(sLastSendTime != 0
				&& System.currentTimeMillis() - sLastSendTime < 1000)
		{
			notifyFailureWithReason(listener, "sendText", time, "发送频率太快");
			return time;
		}

		// The throttle is stamped before the message is created, so a failure further down still
		// blocks sends for the next second.
		sLastSendTime = time * 1000;
		
		final UserMessage userMsg = PrivateMsgManager
				.getInstance().createSendMsg(customUserId, time);
		
		if(userMsg == null)
		{
			DTLog.e("userMsg == null");
			return time;
		}
		
		userMsg.setToCustomUserId(customUserId);
		userMsg.setContent(text);
		userMsg.setMsgType(UserMessage.UserMsgType.Normal);
		// The message is saved before its key enters the history, so views that react to the
		// notification can load it.
		userMsg.save();
		
		UserChatHistory chatHistory = 
				ChatHistoryManager.getInstance().getChatHistory(customUserId);
		
		if(chatHistory == null)
		{
			DTLog.e("history == null");
			return time;
		}
		
		// The history is keyed by client send time. Its new-message key is the notification
		// name that refreshes views of this conversation.
		chatHistory.addClientTimeKey(userMsg.getClientSendTime());
		chatHistory.save();
		DTNotificationCenter.getInstance().postNotification(chatHistory.getNewMsgNotificationKey());
		
		final MessageSendTask task = new MessageSendTask();
		
		// The history is fetched again at completion time. On success the message is marked sent,
		// the contact moves into recent contacts, and both the contacts-changed and message-key
		// notifications are posted so lists and the message view refresh.
		task.doneEndListener = new Action.DoneEndListener() 
		{	
			@Override
			public void onActionDoneEnd() 
			{
				final UserChatHistory chatHistory = 
						ChatHistoryManager.getInstance().getChatHistory(customUserId);
				
				chatHistory.markSent(task.message);
				chatHistory.save();

				RecentContacts.getInstance().insertCustomUserID(customUserId);
				RecentContacts.getInstance().save();
				
				DTNotificationCenter.getInstance().postNotification(
						RecentContacts.getInstance().getChangedAction());
				DTNotificationCenter.getInstance().postNotification(userMsg.getMessageKey());
				
				notifySuccess(listener, "sendText", time);
			}
		};
		task.failedEndListener = new Action.FailedEndListener() 
		{	
			@Override
			public void onActionFailedEnd(String reason) 
			{
				// On failure only the message key is posted; the message stays in the history
				// unmarked and recent contacts are unchanged.
				DTNotificationCenter.getInstance().postNotification(userMsg.getMessageKey());
				
				notifyFailureWithReason(listener, "sendText", time, reason);
			}
		};
		
		// All fields, including the listeners, are set before start.
		task.message = userMsg;
		task.timeoutSeconds = timeoutSeconds;
		task.startTime = time;
		task.start();
		
		return time;
	}
	
	/**
	 * The current second, bumped so that consecutive local saves and audio sends never share a
	 * second. With sLastSendTime at 12,345,000 and the clock at 12,345 s, time becomes 12,346.
	 */
	private static long nextUniqueSendTime()
	{
		long time = System.currentTimeMillis() / 1000;
		
		// When the clock has already passed the last value, the current second is used unchanged.
		if(sLastSendTime >= time * 1000)
		{
			time = sLastSendTime / 1000 + 1;
		}
		
		// The send throttle reads this field too, so a sendText, sendBitmap or sendCustomViewText
		// within a second of a local save is refused.
		sLastSendTime = time * 1000;
		
		return time;
	}
	
	/**
	 * Stores a message as sent without any network task, throttle check or id validation. The
	 * unique time returned is its client send time, and it is returned even when creation or the
	 * history lookup fails.
	 */
	public static long saveSentMessage(UserMessage.UserMsgType type, String text, String customUserId)
	{
		long time = nextUniqueSendTime();
		
		final UserMessage userMsg = PrivateMsgManager
				.getInstance().createSendMsg(customUserId, time);
		
		if(userMsg == null)
		{
			DTLog.e("userMsg == null");
			return time;
		}
		
		userMsg.setToCustomUserId(customUserId);
		userMsg.setContent(text);
		userMsg.setMsgType(type);
		userMsg.save();
		
		final UserChatHistory chatHistory = 
				ChatHistoryManager.getInstance().getChatHistory(customUserId);
		
		if(chatHistory == null)
		{
			DTLog.e("history == null");
			return time;
		}
		
		chatHistory.addClientTimeKey(userMsg.getClientSendTime());
		chatHistory.save();
		DTNotificationCenter.getInstance().postNotification(chatHistory.getNewMsgNotificationKey());
		
		return time;
	}
	
	public static long saveReceivedMessage(UserMessage.UserMsgType type, String text, String fromUserId)
	{
		// The same bump as saveSentMessage, so received and sent local saves share one increasing
		// sequence of seconds and also move the send throttle forward.
		long time = nextUniqueSendTime();
		
		// The sender is used as the conversation peer, and the fields below then overwrite the
		// message so it reads as incoming.
		final UserMessage userMsg = PrivateMsgManager
				.getInstance().createSendMsg(fromUserId, time);
		
		if(userMsg == null)
		{
			DTLog.e("userMsg == null");
			return time;
		}
		
		userMsg.setReceived(true);
		userMsg.setClientSendTime(time);
		// There is no server, so the server send time is the local clock at save time.
		userMsg.setServerSendTime(System.currentTimeMillis() / 1000);
		userMsg.setFromCustomUserId(fromUserId);
		userMsg.setToCustomUserId(IMMyself.getCustomUserID());
		userMsg.setContent(text);
		// A local message has no server msgId; the unique local time names its file and key.
		userMsg.setMsgId(time);
		userMsg.setMsgType(type);
		userMsg.save();
		
		// Received messages are keyed by msgId rather than by client time. The unread count goes
		// up by one for each call, and the history lookup here is not null-checked.
		final UserChatHistory chatHistory =
				ChatHistoryManager.getInstance().getChatHistory(userMsg.getFromCustomUserId());
		chatHistory.addMsgIdKey(userMsg.getMsgId());
		chatHistory.setUnreadCount(chatHistory.getUnreadCount() + 1);
		chatHistory.save();
		
		DTNotificationCenter.getInstance().postNotification(chatHistory.getNewMsgNotificationKey());
		
		return time;
	}
	
	/**
	 * An illegal id returns false without starting the recorder.
	 */
	public static boolean startRecording(String customUserId)
	{
		if(ParamJudge.isCustomUserIDLegal(customUserId) == false)
		{
			return false;
		}
		
		return AudioRecorderManager.getInstance().startRecordingToUser(customUserId);
	}
	
	/**
	 * The recording started by startRecording is stopped and, when needSend is true, sent to the
	 * user given there. Success, failure and timeout are reported under "SendAudio", while a
	 * cancel produces no callback. If stopRecording itself returns false, only the caller's
	 * listener is told, with "IMSDK Error".
	 */
	public static long sendAudio(boolean needSend, long timeoutSeconds,
			final IMMyself.OnActionListener listener)
	{
		final long time = System.currentTimeMillis() / 1000;
		
		boolean success = AudioRecorderManager.getInstance().stopRecording(needSend,
					timeoutSeconds, new AudioRecorderManager.RecordCallback()
		{
			@Override
			public void onSuccess()
			{
				notifySuccess(listener, "SendAudio", time);
			}
			
			@Override
			public void onFailure()
			{
				notifyFailure(listener, "SendAudio", time);
			}
			
			@Override
			public void onCancel()
			{
			}
			
			@Override
			public void onTimeout()
			{
				notifyFailure(listener, "SendAudio", time);
			}
		}, time);
		
		if(success == false && listener != null)
		{
			listener.onFailure("IMSDK Error");
		}
		
		return time;
	}
	
	/**
	 * Early failures (bad id, throttle, JSON error) are reported to both listeners under the
	 * action name "sendBitmap", while the task's result uses "SendBitmap".
	 */
	public static void sendBitmap(Bitmap bitmap, final String customUserId, long timeoutSeconds,
			final IMMyself.OnActionProgressListener listener) 
	{
		final long time = System.currentTimeMillis() / 1000;
		
		if(!ParamJudge.isCustomUserIDLegal(customUserId))
		{
			if(listener != null)	listener.onFailure(ParamJudge.getLastError());
			if(myselfListener != null)	myselfListener.onActionFailure(
					"sendBitmap", ParamJudge.getLastError(), time);
			
			return;
		}
		
		if(sLastSendTime != 0
				&& System.currentTimeMillis() - sLastSendTime < 1000)
		{
			if(listener != null)	listener.onFailure("发送频率太快");
			if(myselfListener != null)	myselfListener.onActionFailure(
					"sendBitmap", "发送频率太快", time);
			
			return;
		}

		sLastSendTime = time * 1000;
		
		// The bitmap is cached and saved first, so its file id can go into the message content
		// before the message exists.
		ImagePhoto photo = PhotoCache.getInstance().addBitmap(bitmap);
		photo.save();
		
		final JSONObject jsonObject = new JSONObject();
        try
        {
        	// The content is JSON giving the cached file id and pixel size; a 640x480 bitmap
        	// yields width 640 and height 480 next to its fileID.
        	jsonObject.put("fileID", photo.getFileId());
			jsonObject.put("width", photo.getBitmap().getWidth());
			jsonObject.put("height", photo.getBitmap().getHeight());
		}
        catch (JSONException e)
		{
			e.printStackTrace();
			
			DTLog.e("jsonObject.put error! jsonObject=" + jsonObject.toString()
					+ " fileID=" + photo.getFileId()
					+ " width=" + photo.getBitmap().getWidth()
					+ " height=" + photo.getBitmap().getHeight());
			
			if(listener != null)	listener.onFailure("IMSDK Error");
			if(myselfListener != null)	myselfListener.onActionFailure(
					"sendBitmap", "IMSDK Error", time);
			return;
		}

		final UserMessage userMsg = PrivateMsgManager
				.getInstance().createSendMsg(customUserId, time);
		
		userMsg.setToCustomUserId(customUserId);
		userMsg.setContent(jsonObject.toString());
		userMsg.setMsgType(UserMessage.UserMsgType.Photo);
		userMsg.save();
		
		final UserChatHistory chatHistory =
				ChatHistoryManager.getInstance().getChatHistory(customUserId);
		chatHistory.addClientTimeKey(userMsg.getClientSendTime());
		chatHistory.save();
		
		DTNotificationCenter.getInstance().postNotification(chatHistory.getNewMsgNotificationKey());
		
		final MessageSendTask task = new MessageSendTask();
		
		task.doneEndListener = new Action.DoneEndListener() 
		{	
			@Override
			public void onActionDoneEnd() 
			{
				final UserChatHistory chatHistory =
						ChatHistoryManager.getInstance().getChatHistory(customUserId);
				chatHistory.markSent(task.message);
				chatHistory.save();
				RecentContacts.getInstance().insertCustomUserID(customUserId);
				RecentContacts.getInstance().save();
				DTNotificationCenter.getInstance().postNotification(
						RecentContacts.getInstance().getChangedAction());
				DTNotificationCenter.getInstance().postNotification(userMsg.getMessageKey());
					
				if(listener != null)	listener.onSuccess();
				
				if(myselfListener != null)	myselfListener.onActionSuccess(
						"SendBitmap", time);
			}
		};
		// The task reports progress on a 0 to 100 scale, and the listener receives it divided by
		// 100, so 45 becomes 0.45. The message key is posted on each step so its view can redraw.
		task.progressListener = new Action.ProgressListener()
		{
			@Override
			public void onProgress(double progress)
			{
				DTNotificationCenter.getInstance().postNotification(userMsg.getMessageKey());
				
				if(listener != null)	listener.onProgress(progress / 100);
			}
		};
		task.failedEndListener = new Action.FailedEndListener() 
		{	
			@Override
			public void onActionFailedEnd(String reason) 
			{
				if(listener != null)	listener.onFailure(reason);
				
				if(myselfListener != null)	myselfListener.onActionFailure(
						"SendBitmap", reason, time);
			}
		};
		task.message = userMsg;
		
		// A timeout of 0 or less keeps the task's default timeout.
		if(timeoutSeconds > 0)
		{
			task.timeoutSeconds = timeoutSeconds;
		}
		task.startTime = time;
		task.start();
	}
	
	public static void sendAudioBytes(byte[] audioData, String format, long durationInMilliSeconds,
			final String customUserId, long timeoutSeconds, final IMMyself.OnActionProgressListener listener)
	{
		// There is no id validation or throttle here; the send time is kept unique as in
		// saveSentMessage, since unconfirmed sends are keyed by it.
		AudioItem audio = AudioManager.getInstance().createAudio(audioData);
		// The audio is stored before the message so its key can be referenced in the content.
		audio.save();
		
		final JSONObject jsonObject = new JSONObject();
        try
        {
        	jsonObject.put("fileID", audio.getKey());
			jsonObject.put("durationInMilliSeconds", durationInMilliSeconds);
			// A null or empty format is recorded as AMR_NB.
			jsonObject.put("format", TextUtils.isEmpty(format) ? "AMR_NB" : format);
		}
        catch (JSONException e)
		{
			// On a JSON error the method carries on and sends whatever fields were already put.
			e.printStackTrace();
			
			DTLog.e("jsonObject.put error! fileID=" + audio.getKey()
					+ " durationInMilliSeconds=" + durationInMilliSeconds
					+ " format=AMR_NB");
		}
        
        // Taken after the audio is saved, through the same bump as saveSentMessage, so the
        // client-time key does not collide with an earlier send.
        long time = nextUniqueSendTime();
        
        final UserMessage userMsg = PrivateMsgManager
				.getInstance().createSendMsg(customUserId, time);
			
        userMsg.setToCustomUserId(customUserId);
        userMsg.setContent(jsonObject.toString());
        userMsg.setMsgType(UserMessage.UserMsgType.Audio);
        userMsg.save();
        
        final UserChatHistory chatHistory =
				ChatHistoryManager.getInstance().getChatHistory(customUserId);
        
        chatHistory.addClientTimeKey(userMsg.getClientSendTime());
        chatHistory.save();
        
        DTNotificationCenter.getInstance().postNotification(chatHistory.getNewMsgNotificationKey());
        
        // Recent contacts are updated as soon as the message is queued, before the send result,
        // unlike the text and bitmap sends.
        RecentContacts.getInstance().insertCustomUserID(customUserId);
		RecentContacts.getInstance().save();
		DTNotificationCenter.getInstance().postNotification(
				RecentContacts.getInstance().getChangedAction());
		
        final MessageSendTask task = new MessageSendTask();
		
		task.doneEndListener = new Action.DoneEndListener() 
		{	
			@Override
			public void onActionDoneEnd() 
			{
				final UserChatHistory chatHistory = 
						ChatHistoryManager.getInstance().getChatHistory(customUserId);
				
				chatHistory.markSent(task.message);
				chatHistory.save();
				
				DTNotificationCenter.getInstance().postNotification(userMsg.getMessageKey());
				
				if(listener != null)	listener.onSuccess();
			}
		};
		task.progressListener = new Action.ProgressListener()
		{
			@Override
			public void onProgress(double progress)
			{
				DTNotificationCenter.getInstance().postNotification(userMsg.getMessageKey());
				if(listener != null)	listener.onProgress(progress / 100);
			}
		};
		// Uses a FailedListener rather than the FailedEndListener that the other sends use; the
		// message key is posted so the view shows the failed state.
		task.failedListener = new Action.FailedListener() 
		{	
			@Override
			public void onActionFailed(String reason) 
			{
				DTNotificationCenter.getInstance().postNotification(userMsg.getMessageKey());
				
				if(listener != null)	listener.onFailure(reason);
			}
		};
		task.message = userMsg;
		// The timeout is applied even when it is 0 or negative, unlike sendBitmap and
		// sendCustomViewText.
		task.timeoutSeconds = timeoutSeconds;
		task.startTime = time;
		task.start();
	}
	
	/**
	 * Follows sendText's path with a CustomViewText type. The text is not validated, and results
	 * go only to the caller's listener, not to myselfListener.
	 */
	public static long sendCustomViewText(final String text, final String customUserId, long timeoutSeconds,
			final IMMyself.OnActionListener listener)
	{
		final long time = System.currentTimeMillis() / 1000;
		
		if(!ParamJudge.isCustomUserIDLegal(customUserId))
		{
			if(listener != null)	listener.onFailure(ParamJudge.getLastError());
			return time;
		}
		
		if(sLastSendTime != 0
				&& System.currentTimeMillis() - sLastSendTime < 1000)
		{
			if(listener != null)	listener.onFailure("发送频率太快");
			return time;
		}

		sLastSendTime = time * 1000;
		
		final UserMessage userMsg = PrivateMsgManager
				.getInstance().createSendMsg(customUserId, time);
		
		userMsg.setToCustomUserId(customUserId);
		userMsg.setContent(text);
		userMsg.setMsgType(UserMessage.UserMsgType.CustomViewText);
		userMsg.save();
		
		final UserChatHistory chatHistory =
				ChatHistoryManager.getInstance().getChatHistory(customUserId);
		
		chatHistory.addClientTimeKey(userMsg.getClientSendTime());
		chatHistory.save();
		DTNotificationCenter.getInstance().postNotification(chatHistory.getNewMsgNotificationKey());
		
		final MessageSendTask task = new MessageSendTask();
		
		task.doneEndListener = new Action.DoneEndListener() 
		{	
			@Override
			public void onActionDoneEnd() 
			{
				final UserChatHistory chatHistory = 
						ChatHistoryManager.getInstance().getChatHistory(customUserId);
				chatHistory.markSent(task.message);
				chatHistory.save();
				RecentContacts.getInstance().insertCustomUserID(customUserId);
				RecentContacts.getInstance().save();
				DTNotificationCenter.getInstance().postNotification(
						RecentContacts.getInstance().getChangedAction());
				DTNotificationCenter.getInstance().postNotification(userMsg.getMessageKey());
					
				if(listener != null)	listener.onSuccess();
			}
		};
		task.failedEndListener = new Action.FailedEndListener() 
		{	
			@Override
			public void onActionFailedEnd(String reason) 
			{
				DTNotificationCenter.getInstance().postNotification(userMsg.getMessageKey());
				
				if(listener != null)	listener.onFailure(reason);
			}
		};
		task.message = userMsg;
		
		if(timeoutSeconds > 0)
		{
			task.timeoutSeconds = timeoutSeconds;
		}
		task.startTime = time;
		task.start();

		return time;
	}

	public static void setMyselfListener(IMMyself.IMMyselfListener listener)
	{
		MyselfApi.myselfListener = listener;
	}
	
	/**
	 * 获得用户id
	 * @return 已设置的用户id，未设置时返回空字符串
	 */
	public static String getCustomUserId()
	{
		// Null is reported as an empty string, so callers can call length() without a null check.
		return (customUserId != null) ? customUserId : "";
	}
	
	/**
	 * 获得appkey
	 * @return 已设置的appkey，未设置时返回空字符串
	 */
	public static String getAppKey()
	{
		// A null key is replaced by an empty string in the in-memory settings (not saved), so
		// callers such as pureRegister can call length() on the result.
		if(AppSettings.getInstance().getAppKey() == null)
			AppSettings.getInstance().setAppKey("");
		
		return AppSettings.getInstance().getAppKey();
	}
	
	/**
	 * 获取登陆状态
	 * @return 当前的登陆状态LoginStatus
	 */
	public static IMMyself.LoginStatus getLoginStatus()
	{
		return SessionManager.getInstance().getLoginStatus();
	}
	
	/**
	 * The caller's listener is called first, then myselfListener with the action name and the time
	 * in seconds.
	 */
	protected static void notifySuccess(final IMMyself.OnActionListener listener, String cmd, long time)
	{
		if(listener != null)	listener.onSuccess();
		
		if(myselfListener != null)	myselfListener.onActionSuccess(
				cmd, time);
	}
	
	protected static void notifyFailure(final IMMyself.OnActionListener listener, String cmd, long time)
	{
		// The reason is ParamJudge's last error, so this must be called straight after the check
		// that failed, before another check overwrites it.
		notifyFailureWithReason(listener, cmd, time, ParamJudge.getLastError());
	}
	
	protected static void notifyFailureWithReason(final IMMyself.OnActionListener listener,
			String cmd, long time, String reason)
	{
		if(listener != null)	listener.onFailure(reason);
		
		if(myselfListener != null)	myselfListener.onActionFailure(
				cmd, reason, time);
	}
	
	public static void setReceiveTextListener(final IMMyself.OnReceiveTextListener listener)
	{
		receiveTextListener = listener;
	}
	
	public static void setReceiveBitmapListener(final IMMyself.OnReceiveBitmapListener listener)
	{
		receiveBitmapListener = listener;
	}
	
	public static void setConnectionChangedListener(final IMMyself.OnConnectionChangedListener listener)
	{
		connectionChangedListener = listener;
	}
	
	public static IMMyself.OnConnectionChangedListener getConnectionChangedListener()
	{
		return connectionChangedListener;
	}
	
	public static IMMyself.IMMyselfListener getMyselfListener()
	{
		return myselfListener;
	}
	
	/**
	 * Removes every observer registered under these three names, including any added outside this
	 * class.
	 */
	private static void removeLoginObservers()
	{
		DTNotificationCenter.getInstance().removeObservers("IMActionLogin_done");
		DTNotificationCenter.getInstance().removeObservers("IMActionUserLogin_failed");
		DTNotificationCenter.getInstance().removeObservers("IMActionLogin_failed");
	}
	
	/**
	 * Milliseconds of the last send, or 0 before any send.
	 */
	public static long getLastSendTime()
	{
		return sLastSendTime;
	}
	
	/**
	 * Runs only checks and logging. It stops quietly when auto-login is off, and logs an error
	 * when there is no own UID or the status is something other than None or AutoLogining. With a
	 * non-empty password it returns silently; an empty or null one is logged.
	 */
	private static void tryAutoLogin()
	{
		DTLog.d("tryAutoLogin");
		
		if(AppSettings.getInstance().isAutoLogin() == false)	return;
		
		if(UserManager.getInstance().getCurrentUID() == 0)
		{
			DTLog.e("IMUsersMgr.getInstance().getMySelfUID() == 0");
			return;
		}
		
		if(SessionManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.None &&
				SessionManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.AutoLogining)
		{
			DTLog.e("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.None && "
					+ "IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.AutoLogining");
			return;
		}
		
		if((MyselfApi.password == null || MyselfApi.password.length() == 0) == false)
		{
			return;
		}
		
		DTLog.e("IMPrivateMyself.getInstance().getPassword() == null || "
				+ "IMPrivateMyself.getInstance().getPassword().length() == 0");
	}
	
	/**
	 * A Logined session whose socket is not Connected moves to Reconnecting. The final check logs
	 * when the status is anything other than Reconnecting, such as None.
	 */
	private static void tryReconnect()
	{
		DTLog.d("tryReconnect");
		
		if(UserManager.getInstance().getCurrentUID() == 0)
		{
			DTLog.e("IMUsersMgr.getInstance().getMySelfUID() == 0");
			return;
		}
		
		if(SessionManager.getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined)
		{
			if(CommandFactory.getInstance().getStatus() ==
					DTSocket.Status.Connected)
			{
				DTLog.e("IMSocket.getInstance().getStatus() == DTSocketStatus.Connected");
				return;
			}
			
			SessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.Reconnecting);
		}
		
		if(SessionManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.Reconnecting)
		{
			DTLog.e("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Reconnecting");
			return;
		}
	}
	
	/**
	 * Called from the IMLoginStatusUpdated observer with the new and previous status; while it is
	 * null, only the disconnect callbacks from that observer fire.
	 */
	public static void setLoginStatusChangedListener(IMMyself.OnLoginStatusChangedListener listener)
	{
		loginStatusChangedListener = listener;
	}
}
