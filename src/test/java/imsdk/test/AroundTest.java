/*
 * Robolectric tests that drive the public nearby-users, customer-service and service-number APIs
 * against the server StubEnv provides. They check both the returned values and the cached state
 * the APIs keep afterwards. Outcome is the single listener every asynchronous call here reports
 * to, and its await and awaitFailure turn callbacks into assertions. placeUser puts other users on
 * the map over a raw socket, so paging and distance order can be checked. The tests share one
 * server, so their assertions tolerate users left behind by other tests; within a test, a register
 * or login comes before each API call, and awaitSettled comes before a logout.
 */
package imsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.imsdk.api.AroundApi;
import am.imsdk.audio.SessionManager;
import am.imsdk.command.CommandType;
import am.imsdk.t.DTTool;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.IMUserLocation;
import imsdk.data.around.IMMyselfAround;
import imsdk.data.customerservice.IMSDKCustomerService;
import imsdk.data.customerservice.IMServiceNumberInfo;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** Nearby users, customer service and service numbers through the public API against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AroundTest {

	/** Records the outcome of an around, result or service-number call: the value on success, else the failure text. */
	private static final class Outcome implements IMMyselfAround.OnAroundActionListener, IMMyself.OnActionResultListener,
			IMSDKCustomerService.OnGetServiceNumberInfoListener, IMSDKCustomerService.OnGetBatchServiceNumberInfoListener {
		/**
		 * done is written by a callback and read by the polling test thread. value and error are
		 * written before done, so once the volatile done reads true, they are visible too.
		 */
		volatile boolean done;
		volatile Object value;
		volatile String error;

		/**
		 * Each onSuccess overload serves one of the implemented listener interfaces and stores its
		 * result the same way, so the caller casts value to the type it expects.
		 */
		public void onSuccess(ArrayList uids) {
			value = uids;
			done = true;
		}

		public void onSuccess(Object rst) {
			value = rst;
			done = true;
		}

		public void onSuccess(IMServiceNumberInfo info) {
			value = info;
			done = true;
		}

		public void onSuccess(List infos) {
			value = infos;
			done = true;
		}

		/**
		 * String.valueOf turns a null message into the text "null", so even a failure without a
		 * message leaves error non-null and awaitFailure passes.
		 */
		public void onFailure(String e) {
			error = String.valueOf(e);
			done = true;
		}

		/**
		 * Fails the test if the call reported a failure; otherwise returns the success value for
		 * the caller to cast.
		 */
		Object await() {
			StubEnv.await(() -> done, 20000);
			assertNull(error);
			return value;
		}

		String awaitFailure() {
			StubEnv.await(() -> done, 20000);
			assertNotNull(error);
			return error;
		}
	}

	@Test
	public void updateFromLocationManagerThenPagesToTheEnd() throws Exception {
		// Before the 30 below are placed, at most the three users of another test are around: a short first page is the end.
		StubEnv.register("around_me", "pw1");
		Outcome alone = new Outcome(), more = new Outcome();
		// The explicit-coordinate update runs before this test places anyone, so the result can
		// only hold users left by other tests.
		IMMyselfAround.update(52, 13, alone);
		assertTrue(((List) alone.await()).size() < 28);
		// Paging past a short page reports exactly this failure text.
		IMMyselfAround.nextPage(more);
		assertEquals("Already Reach The End.", more.awaitFailure());

		// 30 others around (52, 13): one very near, one far, 28 in between; a page holds 28.
		placeUser("around_near", 52.0005, 13.0005);
		placeUser("around_far", 52.9, 13.9);
		for (int i = 0; i < 28; i++) {
			// Latitudes run from 52.10 to 52.37 in 0.01 steps, putting every mid user between near
			// and far, so the distance order is near, mid0 to mid27, far.
			placeUser("around_mid" + i, 52.1 + i * 0.01, 13.1);
		}

		// A GPS fix at (52, 13) is set as the last known location, so the update without
		// coordinates below can take its position from LocationManager.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.0);
		here.setLongitude(13.0);
		ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Outcome first = new Outcome();
		IMMyselfAround.update(first);
		// The wait loop feeds the same fix to each provider that has a registered update listener,
		// so the request can go on whether the SDK reads the last known location or waits for a
		// fresh update.
		StubEnv.await(() -> {
			for (String p : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
				if (!locations.getLocationUpdateListeners(p).isEmpty()) locations.simulateLocation(p, here);
			}
			return first.done;
		}, 20000);
		List page1 = (List) first.await();
		// A full page is 28 entries: around_near plus around_mid0 to around_mid26, so around_far
		// cannot be on it.
		assertEquals(28, page1.size());
		assertEquals("around_near", page1.get(0));
		assertFalse(page1.contains("around_far"));
		// A full page leaves the state Normal; only the short page below switches it to ReachEnd.
		assertEquals(IMMyselfAround.State.Normal, IMMyselfAround.getState());
		assertEquals(52.0, IMMyselfAround.getLastKnownLocation().getLatitude(), 1e-9);
		assertEquals(13.0, IMMyselfAround.getLastKnownLocation().getLongitude(), 1e-9);

		// The short second page ends the paging (users placed far away by the other tests come after ours).
		Outcome second = new Outcome();
		IMMyselfAround.nextPage(second);
		List page2 = (List) second.await();
		assertEquals(Arrays.asList("around_mid27", "around_far"), page2.subList(0, 2));
		assertEquals(IMMyselfAround.State.ReachEnd, IMMyselfAround.getState());
		// Counts add up across pages: 28 from page one plus page two's size. That makes index 29
		// around_far (0 is near, 1 to 28 the mid users, 29 far).
		assertEquals(28 + page2.size(), IMMyselfAround.getUsersCount());
		assertEquals("around_far", IMMyselfAround.getAllUsers().get(29));
		assertEquals("around_near", IMMyselfAround.getUser(0));
		assertEquals("around_far", IMMyselfAround.getUser(29));
		// An index equal to the count is past the end and gives "" rather than null or an
		// exception.
		assertEquals("", IMMyselfAround.getUser(28 + page2.size()));
		// The location list runs parallel to the id list, with the same order and count and the
		// coordinates placeUser reported.
		List all = IMMyselfAround.getAllUserLocations();
		assertEquals(28 + page2.size(), all.size());
		assertEquals("around_far", ((IMUserLocation) all.get(29)).getCustomUserID());
		assertEquals(52.9, ((IMUserLocation) all.get(29)).getLatitude(), 1e-9);

		// Once the state is ReachEnd, every further nextPage call fails with the same text.
		Outcome third = new Outcome();
		IMMyselfAround.nextPage(third);
		assertEquals("Already Reach The End.", third.awaitFailure());
	}

	@Test
	public void aroundApiAtCoordinatesShortPageEndsPaging() throws Exception {
		// Both users are placed before this test's user registers. near is about 0.014 degrees
		// from the query point and far about 0.7, so near sorts first.
		placeUser("aroundapi_far", -33.5, 151.5);
		placeUser("aroundapi_near", -33.01, 151.01);
		StubEnv.register("aroundapi_me", "pw1");

		Outcome first = new Outcome();
		// requestAroundAt takes the coordinates directly, so no location provider is involved.
		AroundApi.requestAroundAt(-33.0, 151.0, first);
		List page = (List) first.await();
		assertEquals("aroundapi_near", page.get(0));
		assertEquals("aroundapi_far", page.get(1));
		// AroundApi keeps the result: the id at index 0, an info list as long as the page, and the
		// requested position as the last location.
		assertEquals("aroundapi_near", AroundApi.getAroundUserId(0));
		assertEquals(page.size(), AroundApi.getAroundUserInfos().size());
		assertEquals(-33.0, AroundApi.getLastLocation().getLatitude(), 1e-9);

		// The users of the other tests (placed far away) may fill further pages; a short page ends the paging.
		for (int pages = 0; AroundApi.getAroundState() != IMMyselfAround.State.ReachEnd; pages++) {
			// The bound of three extra pages stops a paging state that never reaches ReachEnd from
			// looping forever.
			assertTrue(pages < 3);
			Outcome next = new Outcome();
			AroundApi.loadMoreAround(next);
			next.await();
		}
		Outcome again = new Outcome();
		AroundApi.loadMoreAround(again);
		assertEquals("Already Reach The End.", again.awaitFailure());
	}

	@Test
	public void userReachesCustomerServiceAndTheyExchangeMessages() throws Exception {
		// A one-element array lets the lambda set a flag, since captured locals must be
		// effectively final.
		boolean[] initialized = new boolean[1];
		IMSDKCustomerService.setOnInitializedListener(() -> initialized[0] = true);
		StubEnv.register("around_client", "pw1");
		// Waits for both the listener and isInitialized, then for the login modules, before the
		// customer-service list is read.
		StubEnv.await(() -> initialized[0] && IMSDKCustomerService.isInitialized(), 15000);
		awaitSettled();
		assertTrue(IMSDKCustomerService.getList().contains("kefu_01"));
		IMSDKCustomerService.IMCustomerServiceInfo info = IMSDKCustomerService.getCustomerServiceInfo("kefu_01");
		assertEquals("Support", info.getNickName());
		assertEquals("support@example.com", info.getEmail());
		// A customer-service record without a uid is dropped.
		assertNull(am.imsdk.customerservice.CustomerServiceManager.getInstance().updateInfo(new JSONObject().put("cid", "kefu_02")));

		Outcome request = new Outcome();
		IMSDKCustomerService.request("kefu_01", 10, request);
		assertEquals("kefu_01", ((IMSDKCustomerService.IMCustomerServiceInfo) request.await()).getID());
		StubEnv.Result sent = StubEnv.result();
		// The test expects text addressed to "#CustomerService" after the request to reach kefu_01
		// once that agent logs in.
		IMMyself.sendText("I need help", "#CustomerService", 10, sent);
		assertNull(sent.await());

		List<String> received = new ArrayList<>();
		// The listener is set before the agent logs in, so it catches the pending text delivered
		// at that login.
		IMMyself.setOnReceiveTextListener(new IMMyself.OnReceiveTextListener() {
			public void onReceiveText(String customUserID, String content, long serverSendTime) {
				received.add(customUserID + ":" + content);
			}

			public void onReceiveSystemText(String content, long serverSendTime) {
			}
		});
		IMMyself.logout();
		// The SDK is initialized again after logout before it switches identity to the agent and
		// logs in with loginCS.
		IMSDK.init(RuntimeEnvironment.getApplication(), StubEnv.APP_KEY);
		IMMyself.setCustomUserID("kefu_01");
		IMMyself.setPassword("kefu123");
		StubEnv.Result cs = StubEnv.result();
		IMMyself.loginCS(10, cs);
		assertNull(cs.await());
		StubEnv.await(() -> received.contains("around_client:I need help"), 15000);
		// Waits until the send limit allows another text before the agent replies.
		StubEnv.awaitSendAllowed();
		StubEnv.Result reply = StubEnv.result();
		IMMyself.sendText("How can I help?", "around_client", 10, reply);
		assertNull(reply.await());

		// Logging back in as the client delivers the agent's reply to the same listener, which
		// records kefu_01 as the sender.
		StubEnv.login("around_client", "pw1");
		StubEnv.await(() -> received.contains("kefu_01:How can I help?"), 15000);
		// The test ends only after the modules are ready, for the reason given at awaitSettled.
		awaitSettled();
	}

	@Test
	public void serviceNumberInfoOneBatchAndUnknown() {
		StubEnv.register("around_sn", "pw1");
		Outcome one = new Outcome();
		IMSDKCustomerService.getServiceNumberInfo("news_01", one);
		IMServiceNumberInfo info = (IMServiceNumberInfo) one.await();
		assertEquals("news_01", info.getServiceId());
		assertEquals("News", info.getServiceName());
		assertEquals("Notices of the stand-in server", info.getServiceDesc());
		// Only the low four bits of the uid are fixed, at 8; the rest is whatever the server
		// assigned.
		assertEquals(8, info.getUid() & 0xF);
		// The one-argument overload returns at once, from the info the earlier request stored,
		// with the same name and uid.
		IMServiceNumberInfo cached = IMSDKCustomerService.getServiceNumberInfo("news_01");
		assertEquals("News", cached.getServiceName());
		assertEquals(info.getUid(), cached.getUid());

		Outcome batch = new Outcome();
		// A batch of one id returns a list whose element is the same kind of info object.
		IMSDKCustomerService.getBatchServiceNumberInfo(Arrays.asList("news_01"), batch);
		List infos = (List) batch.await();
		assertEquals("news_01", ((IMServiceNumberInfo) infos.get(0)).getServiceId());

		Outcome unknown = new Outcome();
		// An id nobody registered and an ordinary user's id fail with the same text: only service
		// numbers resolve.
		IMSDKCustomerService.getServiceNumberInfo("around_nosuch", unknown);
		assertEquals("ServiceID don't Exist", unknown.awaitFailure());
		Outcome notService = new Outcome();
		IMSDKCustomerService.getServiceNumberInfo("around_sn", notService);
		assertEquals("ServiceID don't Exist", notService.awaitFailure());
	}

	/**
	 * Waits until the modules a login starts are ready: a logout while they are still loading lets their retries
	 * disturb the next login's connection (a session-layer fault, not of this issue).
	 */
	private static void awaitSettled() {
		StubEnv.await(() -> SessionManager.getInstance().isCustomUserReady() && SessionManager.getInstance().isGroupReady()
				&& SessionManager.getInstance().isRelationsReady() && SessionManager.getInstance().isAppInfoReady(), 15000);
	}

	/** Registers a user on a raw connection, as another device would, and reports its position there. */
	private static void placeUser(String customUserID, double latitude, double longitude) throws IOException {
		// Each call opens its own socket to the IM port and try-with-resources closes it; the
		// reported position stays on the server, as the later around queries show.
		try (Socket socket = new Socket("127.0.0.1", StubEnv.server().getImPort())) {
			// The password goes out as the MD5 of the same password the tests pass to register,
			// and the user's id is inserted into the JSON as it is.
			StubEnv.request(socket, CommandType.IM_CMD_USER_PURE, "{\"login\":0,\"platform\":\"a\",\"cid\":\"" + customUserID
					+ "\",\"password\":\"" + DTTool.getMD5String("pw1") + "\",\"appkey\":\"" + StubEnv.APP_KEY + "\",\"ntype\":0}");
			// xpos carries the longitude and ypos the latitude, the reverse of this method's
			// parameter order.
			StubEnv.request(socket, CommandType.IM_CMD_AROUND_GET_AROUND_USER_LOCATION,
					"{\"xpos\":" + longitude + ",\"ypos\":" + latitude + ",\"mode\":0}");
		}
	}
}
