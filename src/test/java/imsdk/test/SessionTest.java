package imsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import am.imsdk.command.CommandFactory;
import android.content.ContextWrapper;
import im.socket.DTSocket;
import imsdk.data.IMMyself;
import imsdk.data.IMMyself.LoginStatus;
import imsdk.data.IMSDK;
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
		StubEnv.server();
		IMSDK.init(RuntimeEnvironment.getApplication(), "short");
		assertEquals("appKey is illegal", IMSDK.getLastError());
		IMSDK.init(RuntimeEnvironment.getApplication(), StubEnv.APP_KEY);
		StubEnv.await(() -> CommandFactory.checkAlive().getStatus() == DTSocket.Status.Connected, 10000);
	}

	@Test
	public void registerThenSameIdFails() {
		StubEnv.register("sess_reg", "pw1");
		StubEnv.Result again = StubEnv.result();
		IMMyself.register(10, again);
		assertEquals("CustomUserID Already Exist", again.await());
	}

	@Test
	public void loginReportsStatusAndRefusesWrongPassword() {
		StubEnv.register("sess_login", "pw1");
		IMMyself.logout();
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
		assertEquals(DTSocket.Status.None, CommandFactory.checkAlive().getStatus());

		List<LoginStatus[]> changes = new ArrayList<>();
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
		assertEquals(LoginStatus.None, last[1]);

		StubEnv.Result cs = StubEnv.result();
		IMMyself.loginCS(10, cs);
		assertFalse(cs.await() == null);
	}

	@Test
	public void modifyPasswordChangesWhatLogsIn() {
		StubEnv.register("sess_pw", "old1");
		StubEnv.Result bad = StubEnv.result();
		IMMyself.modifyPassword("nope", "new1", bad);
		assertFalse(bad.await() == null);
		StubEnv.Result ok = StubEnv.result();
		IMMyself.modifyPassword("old1", "new1", ok);
		assertEquals(null, ok.await());

		IMMyself.logout();
		IMMyself.setPassword("old1");
		StubEnv.Result old = StubEnv.result();
		IMMyself.login(false, 10, old);
		assertEquals("Wrong Password", old.await());
		IMMyself.setPassword("new1");
		StubEnv.Result fresh = StubEnv.result();
		IMMyself.login(false, 10, fresh);
		assertEquals(null, fresh.await());
	}

	@Test
	public void autoLoginWithStoredCredentials() {
		StubEnv.register("sess_auto", "pw1");
		// The app starts again (a new context) with the credentials stored by the last login.
		boolean[] success = new boolean[1];
		IMMyself.init(new ContextWrapper(RuntimeEnvironment.getApplication()), StubEnv.APP_KEY, new IMMyself.OnAutoLoginListener() {
			public void onAutoLoginBegan() {
			}

			public void onAutoLoginSuccess() {
				success[0] = true;
			}

			public void onAutoLoginFailure(boolean shouldLogin) {
			}
		});
		StubEnv.await(() -> success[0], 15000);
		assertTrue(IMMyself.isLogined());
	}

	@Test
	public void secondLoginElsewhereIsAConflict() throws Exception {
		StubEnv.register("sess_conf", "pw1");
		boolean[] dropped = new boolean[1];
		IMMyself.setOnConnectionChangedListener(new IMMyself.OnConnectionChangedListener() {
			public void onDisconnected(boolean continueToReconnect) {
				dropped[0] = continueToReconnect;
			}

			public void onReconnected() {
			}
		});
		StubEnv.loginElsewhere("sess_conf", "pw1");
		StubEnv.await(() -> dropped[0], 10000);
		assertFalse(IMMyself.isLogined());
	}
}
