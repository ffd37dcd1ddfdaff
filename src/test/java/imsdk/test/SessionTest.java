/*
 * Exercises the SDK's session lifecycle, registration, login with status reporting, password
 * change, auto-login from stored credentials, reconnect after a connectivity change and a login
 * conflict, against the StubServer that StubEnv starts. Tests change the logged-in user through
 * StubEnv helpers, and autoLogin simulates an app restart by initializing again with a new context
 * and waiting for the auto-login listener. Heartbeats are counted on the server side through
 * getHellos, with a request round trip first so earlier frames on the connection have been
 * handled. Each test uses its own customUserID because the server's accounts live for the whole
 * JVM.
 */
package imsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import am.imsdk.api.ConnectionManager;
import am.imsdk.audio.AppSettings;
import am.imsdk.audio.SessionManager;
import am.imsdk.command.CommandFactory;
import am.imsdk.t.DTNotificationCenter;
import android.content.ContextWrapper;
import android.content.Intent;
import im.socket.DTSocket;
import imsdk.data.IMMyself;
import imsdk.data.IMMyself.LoginStatus;
import imsdk.data.IMSDK;
import imsdk.data.customuserinfo.IMSDKUser;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Session jobs through the public API against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@Test
	public void initConnectsAndRefusesMalformedKey() {
		// Starts the server and sets the SDK's address system properties before init reads them.
		StubEnv.server();
		IMSDK.init(RuntimeEnvironment.getApplication(), "short");
		assertEquals("appKey is illegal", IMSDK.getLastError());
		// After the refused key, init with a valid key must still connect, showing the refusal
		// left no broken state.
		IMSDK.init(RuntimeEnvironment.getApplication(), StubEnv.APP_KEY);
		StubEnv.await(() -> CommandFactory.getInstance().getStatus() == DTSocket.Status.Connected, 10000);
	}

	@Test
	public void registerThenSameIdFails() {
		StubEnv.register("sess_reg", "pw1");
		StubEnv.Result again = StubEnv.result();
		// The customUserID set by StubEnv.register is still sess_reg, so this registers the same
		// id again.
		IMMyself.register(10, again);
		assertEquals("CustomUserID Already Exist", again.await());
	}

	@Test
	public void loginReportsStatusAndRefusesWrongPassword() {
		StubEnv.register("sess_login", "pw1");
		// Logout resets both the login status and the socket status to None.
		IMMyself.logout();
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
		assertEquals(DTSocket.Status.None, CommandFactory.getInstance().getStatus());

		List<LoginStatus[]> changes = new ArrayList<>();
		// Registered after logout, so only changes made by the logins below are recorded as {new
		// status, old status}.
		IMMyself.setOnLoginStatusChangedListener((now, old) -> changes.add(new LoginStatus[] {now, old}));
		IMMyself.setPassword("wrong");
		StubEnv.Result wrong = StubEnv.result();
		IMMyself.login(false, 10, wrong);
		assertEquals("Wrong Password", wrong.await());

		IMMyself.setPassword("pw1");
		StubEnv.Result ok = StubEnv.result();
		IMMyself.login(false, 10, ok);
		assertEquals(null, ok.await());
		assertEquals(LoginStatus.Logined, IMMyself.getLoginStatus());
		LoginStatus[] last = changes.get(changes.size() - 1);
		assertEquals(LoginStatus.Logined, last[0]);
		// The last recorded change goes from None straight to Logined, so the failed attempt
		// before it left the status at None.
		assertEquals(LoginStatus.None, last[1]);

		StubEnv.Result cs = StubEnv.result();
		IMMyself.loginCS(10, cs);
		// An ordinary user's account can't log in as customer service, so loginCS fails with some
		// text.
		assertFalse(cs.await() == null);
	}

	@Test
	public void modifyPasswordChangesWhatLogsIn() {
		StubEnv.register("sess_pw", "old1");
		StubEnv.Result bad = StubEnv.result();
		IMMyself.modifyPassword("nope", "new1", bad);
		// A wrong old password refuses the change, with any failure text.
		assertFalse(bad.await() == null);
		StubEnv.Result ok = StubEnv.result();
		IMMyself.modifyPassword("old1", "new1", ok);
		assertEquals(null, ok.await());

		IMMyself.logout();
		IMMyself.setPassword("old1");
		StubEnv.Result old = StubEnv.result();
		IMMyself.login(false, 10, old);
		// After the change only the new password logs in; the old one gives the same text as any
		// wrong password.
		assertEquals("Wrong Password", old.await());
		IMMyself.setPassword("new1");
		StubEnv.Result fresh = StubEnv.result();
		IMMyself.login(false, 10, fresh);
		assertEquals(null, fresh.await());
	}

	/** The app starts again (a new context) and auto-logs in with the stored credentials; returns whether it succeeded. */
	private static boolean autoLogin() {
		// Stays null until one of the two outcome callbacks fires, which is what the wait below
		// polls for; onAutoLoginBegan leaves it untouched.
		Boolean[] outcome = new Boolean[1];
		IMMyself.init(new ContextWrapper(RuntimeEnvironment.getApplication()), StubEnv.APP_KEY, new IMMyself.OnAutoLoginListener() {
			public void onAutoLoginBegan() {
			}

			public void onAutoLoginSuccess() {
				outcome[0] = true;
			}

			public void onAutoLoginFailure(boolean shouldLogin) {
				outcome[0] = false;
			}
		});
		StubEnv.await(() -> outcome[0] != null, 15000);
		return outcome[0];
	}

	@Test
	public void autoLoginWithStoredCredentials() {
		StubEnv.register("sess_auto", "pw1");
		assertTrue(autoLogin());
		assertTrue(IMMyself.isLogined());

		// The session the auto-login replaced sends no heartbeat of its own.
		SessionManager s = SessionManager.getInstance();
		// Waits until all parts of the session are ready, so startup traffic is over before
		// heartbeats are counted.
		StubEnv.await(() -> s.isCustomUserReady() && s.isGroupReady() && s.isRelationsReady() && s.isAppInfoReady(), 10000);
		int before = hellosAfterReply();
		DTNotificationCenter.getInstance().postNotification("heartbeat");
		// One posted notification must add exactly one heartbeat; a second live session answering
		// it too would add two.
		assertEquals(before + 1, hellosAfterReply());
	}

	/** sess_auto's heartbeats at the stand-in, counted once a request sent after them has its reply. */
	private static int hellosAfterReply() {
		// The server handles one connection's frames in order, so once this reply is in, earlier
		// heartbeats on the same connection have been counted.
		StubEnv.Result r = StubEnv.result();
		IMSDKUser.requestUserInfo("sess_auto", r);
		assertNull(r.await());
		return StubEnv.server().getHellos(StubEnv.APP_KEY, "sess_auto");
	}

	@Test
	public void changedPasswordIsStoredForAutoLogin() {
		StubEnv.register("sess_auto_pw", "old1");
		StubEnv.Result ok = StubEnv.result();
		IMMyself.modifyPassword("old1", "new1", ok);
		assertNull(ok.await());
		// Succeeds only if the new password, not the one used at registration, was stored for
		// auto-login.
		assertTrue(autoLogin());
	}

	@Test
	public void failedAutoLoginEndsTheLoginStatus() {
		StubEnv.register("sess_auto_bad", "pw1");
		// Saved so the next init reads the wrong password from storage.
		AppSettings.getInstance().setLastLoginPassword("wrong");
		AppSettings.getInstance().save();
		assertFalse(autoLogin());
		// A failed auto-login must not leave the status in a login-in-progress state.
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
	}

	@Test
	public void connectivityReloginTellsMyselfListener() throws Exception {
		StubEnv.register("sess_relog", "pw1");
		List<String> events = new ArrayList<>();
		// A dynamic proxy records the name of every listener method called, so this test needs no
		// full implementation; returning null suits the void callbacks.
		IMMyself.setListener((IMMyself.IMMyselfListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IMMyself.IMMyselfListener.class}, (proxy, method, args) -> {
					events.add(method.getName());
					return null;
				}));
		Field initTime = ConnectionManager.class.getDeclaredField("initTime");
		initTime.setAccessible(true);
		initTime.setLong(null, 0L); // as if the SDK had started over two minutes ago
		try {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
			StubEnv.await(() -> events.contains("onReconnected"), 15000);
		} finally {
			// Cleared in finally so the recording listener does not outlive this test, even when
			// the wait fails.
			IMMyself.setListener(null);
		}
		// The broadcast ends in a reconnect with the user still logged in.
		assertTrue(IMMyself.isLogined());
	}

	@Test
	public void secondLoginElsewhereIsAConflict() throws Exception {
		StubEnv.register("sess_conf", "pw1");
		boolean[] dropped = new boolean[1];
		IMMyself.setOnConnectionChangedListener(new IMMyself.OnConnectionChangedListener() {
			public void onDisconnected(boolean continueToReconnect) {
				// The flag is only set when onDisconnected reports continueToReconnect as true, so
				// the wait requires exactly that.
				dropped[0] = continueToReconnect;
			}

			public void onReconnected() {
			}
		});
		// The second login on a raw socket makes the server push a login conflict to the SDK's
		// connection.
		StubEnv.loginElsewhere("sess_conf", "pw1");
		StubEnv.await(() -> dropped[0], 10000);
		assertFalse(IMMyself.isLogined());
	}
}
