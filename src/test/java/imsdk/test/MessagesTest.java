/*
 * Exercises one-to-one messaging through IMMyself, IMMyselfCustomMessage, the local chat history
 * and recent contacts, switching users with StubEnv.login. A sender is registered last and sends;
 * the receiver then logs in, and the text listener collects the pending messages as "from|content"
 * strings. The send helper waits for the one-second send throttle, and loginAndReceive clears the
 * collected texts before each login so that only that user's deliveries are compared. Listeners
 * installed on the static API for one test are reset in finally blocks where other tests could be
 * affected.
 */
package imsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import am.imsdk.history.ChatHistoryManager;
import android.graphics.Bitmap;
import imsdk.data.IMMyself;
import imsdk.data.custommessage.IMMyselfCustomMessage;
import imsdk.data.localchatmessagehistory.IMChatMessage;
import imsdk.data.localchatmessagehistory.IMMyselfLocalChatMessageHistory;
import imsdk.data.recentcontacts.IMMyselfRecentContacts;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One-to-one messaging jobs through the public API against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * All users in this class share one password, so loginAndReceive needs only the user ID.
	 */
	private static final String PW = "pw1";

	/** Texts received by the OnReceiveTextListener, as "from|content". */
	private final List<String> texts = new ArrayList<>();

	/**
	 * Both callbacks require a positive server time, which shows that delivered texts carry the
	 * server's send time.
	 */
	private final IMMyself.OnReceiveTextListener textListener = new IMMyself.OnReceiveTextListener() {
		public void onReceiveText(String customUserID, String content, long serverSendTime) {
			assertTrue(serverSendTime > 0);
			texts.add(customUserID + "|" + content);
		}

		public void onReceiveSystemText(String content, long serverSendTime) {
			assertTrue(serverSendTime > 0);
			texts.add("system|" + content);
		}
	};

	/** Sends a text and waits for the outcome; waits first until the one-second throttle lets it through. */
	private static void send(String text, String to) {
		// Without this wait, a send within a second of the previous one is rejected and the null
		// assertion below would fail.
		StubEnv.awaitSendAllowed();
		StubEnv.Result r = StubEnv.result();
		IMMyself.sendText(text, to, 10, r);
		assertNull(r.await());
	}

	/** Logs in as cid and waits until the texts pending for it have arrived. */
	private void loginAndReceive(String cid, String... expected) {
		// Cleared before the login so that texts from an earlier login in the same test are not
		// counted.
		texts.clear();
		IMMyself.setOnReceiveTextListener(textListener);
		StubEnv.login(cid, PW);
		StubEnv.await(() -> texts.size() >= expected.length, 10000);
		// Compares in arrival order, which the server keeps as the order of sending.
		assertEquals(List.of(expected), texts);
	}

	@Test
	public void sendTextReachesReceiverAndIsThrottled() {
		StubEnv.register("msg_text_b", PW);
		StubEnv.register("msg_text_a", PW);
		// The throttle counts from the start of the last send's second: begin early in a second.
		StubEnv.await(() -> System.currentTimeMillis() - IMMyself.getLastSendTextTimeMillis() >= 1000
				&& System.currentTimeMillis() % 1000 < 500, 5000);
		long before = System.currentTimeMillis();
		StubEnv.Result first = StubEnv.result(), tooSoon = StubEnv.result();
		IMMyself.sendText("hello b", "msg_text_b", 10, first);
		IMMyself.sendText("again", "msg_text_b", 10, tooSoon);
		assertNull(first.await());
		assertEquals("发送频率太快", tooSoon.await());
		// Example: before = 7 340 ms gives 7 000, the second in which the accepted send is
		// recorded.
		assertEquals(before / 1000 * 1000, IMMyself.getLastSendTextTimeMillis());

		StubEnv.Result empty = StubEnv.result();
		IMMyself.sendText("", "msg_text_b", 10, empty);
		// An empty text is rejected with a non-null error, whatever the throttle state.
		assertNotNull(empty.await());

		// Only "hello b" arrives, so neither the throttled text nor the empty one ever reached the
		// server.
		loginAndReceive("msg_text_b", "msg_text_a|hello b");
	}

	@Test
	public void systemTextReachesBothListeners() throws Exception {
		StubEnv.register("msg_sys", PW);
		texts.clear();
		IMMyself.setOnReceiveTextListener(textListener);
		List<String> viaListener = new ArrayList<>();
		// A second listener on the same event, to show that a system text goes to both the text
		// listener and the IMMyselfListener.
		IMMyself.setListener(new IMMyself.IMMyselfListener() {
			public void onDisconnected(boolean continueToReconnect) {
			}

			public void onReconnected() {
			}

			public void onReceiveText(String sendID, String content, long sendTime) {
			}

			public void onReceiveSystemText(String content, long sendTime) {
				viaListener.add(content);
			}

			public void onReceiveBitmapMessage(String sendID, String bitmapFilename, long sendTime) {
			}

			public void onReceiveBitmap(Bitmap bitmap, String sendID, String bitmapFilename, long sendTime) {
			}

			public void onReceiveBitmapProgress(double progress, String sendID, String bitmapFilename, long sendTime) {
			}

			public void onActionSuccess(String customUserID, long sendTime) {
			}

			public void onActionFailure(String customUserID, String errorDesc, long sendTime) {
			}
		});
		try {
			// The server pushes the system message to the user's server-side ID, looked up from
			// the app key and user name.
			StubEnv.server().sendSystemMessage(StubEnv.server().getUid(StubEnv.APP_KEY, "msg_sys"), "maintenance");
			StubEnv.await(() -> !viaListener.isEmpty() && !texts.isEmpty(), 10000);
		} finally {
			// Cleared in finally so the listener does not outlive the test, even when the wait
			// times out.
			IMMyself.setListener(null);
		}
		assertEquals(List.of("system|maintenance"), texts);
		assertEquals(List.of("maintenance"), viaListener);
	}

	@Test
	public void customMessagesReachOtherSide() {
		StubEnv.register("msg_cust_b", PW);
		StubEnv.register("msg_cust_a", PW);
		StubEnv.Result plain = StubEnv.result();
		IMMyselfCustomMessage.sendText("{\"k\":1}", "msg_cust_b", 10, plain);
		assertNull(plain.await());
		// The sent custom message is stored in the custom chat history with this peer, newest at
		// index 0.
		assertEquals("{\"k\":1}", ChatHistoryManager.getInstance().getCustomChatHistory("msg_cust_b").getMessage(0).getContent());
		StubEnv.Result tooSoon = StubEnv.result();
		IMMyselfCustomMessage.sendText("{\"k\":2}", "msg_cust_b", 10, tooSoon);
		// The second custom text comes within the same second and is rejected by the throttle.
		assertNotNull(tooSoon.await());
		StubEnv.awaitSendAllowed(); // custom-view texts share the one-second throttle of sendText
		StubEnv.Result view = StubEnv.result();
		// The variant with true is a custom-view text; it is still delivered as a custom message,
		// as the assertions below show.
		IMMyselfCustomMessage.sendText(true, "{\"v\":1}", "msg_cust_b", 10, view);
		assertNull(view.await());

		List<String> got = new ArrayList<>();
		IMMyselfCustomMessage.setOnReceiveCustomMessageListener((content, sendID, t) -> got.add(sendID + "|" + content));
		try {
			StubEnv.login("msg_cust_b", PW);
			StubEnv.await(() -> got.size() >= 2, 10000);
		} finally {
			IMMyselfCustomMessage.setOnReceiveCustomMessageListener(null);
		}
		assertTrue(got.contains("msg_cust_a|{\"k\":1}"));
		assertTrue(got.contains("msg_cust_a|{\"v\":1}"));
		// Exactly two arrive, so the throttled {"k":2} never reached the server.
		assertEquals(2, got.size());
	}

	@Test
	public void tipsAndLocalTextsAreStoredLocally() {
		StubEnv.register("msg_tips", PW);
		// Tips and local texts are stored without a server, which is why msg_tips_o is never
		// registered.
		IMMyselfCustomMessage.sendTipsText("a tip", "msg_tips_o");
		IMMyselfCustomMessage.sendSystemTipsText("a system tip", "msg_tips_o");
		IMMyselfCustomMessage.sendLocalText("from afar", "msg_tips_o");

		// History index 0 is the newest entry, so the local text added last comes first, then the
		// system tip, then the plain tip.
		IMChatMessage local = IMMyselfLocalChatMessageHistory.getChatMessage("msg_tips_o", 0);
		assertNotNull(local);
		assertEquals("from afar", local.getText());
		// A local text is stored as received from the peer, and it counts as unread.
		assertTrue(local.isReceivedMessage());
		assertEquals("msg_tips_o", local.getFromCustomUserID());
		// Only the local text is unread; the tips are stored as sent and do not add to the count.
		assertEquals(1, IMMyselfRecentContacts.getUnreadChatMessageCount("msg_tips_o"));
		IMChatMessage sysTip = IMMyselfLocalChatMessageHistory.getChatMessage("msg_tips_o", 1);
		assertEquals("a system tip", sysTip.getText());
		assertFalse(sysTip.isReceivedMessage());
		assertEquals("a tip", IMMyselfLocalChatMessageHistory.getChatMessage("msg_tips_o", 2).getText());
	}

	@Test
	public void historyReadsBackBothSidesNewestFirst() {
		StubEnv.register("msg_hist_b", PW);
		StubEnv.register("msg_hist_a", PW);
		send("one", "msg_hist_b");
		send("two", "msg_hist_b");
		loginAndReceive("msg_hist_b", "msg_hist_a|one", "msg_hist_a|two");
		// The receiver's history is keyed by the sender, and it holds both delivered texts.
		assertEquals(2, IMMyselfLocalChatMessageHistory.getChatMessageCount("msg_hist_a"));
		assertEquals("two", IMMyselfLocalChatMessageHistory.getLatestChatMessage("msg_hist_a").getText());
		send("three", "msg_hist_a");

		loginAndReceive("msg_hist_a", "msg_hist_b|three");
		// The history with msg_hist_b has three entries: the two sent from here before the switch
		// and the one just received.
		assertEquals(3, IMMyselfLocalChatMessageHistory.getChatMessageCount("msg_hist_b"));
		IMChatMessage newest = IMMyselfLocalChatMessageHistory.getChatMessage("msg_hist_b", 0);
		assertEquals("three", newest.getText());
		assertTrue(newest.isReceivedMessage());
		assertEquals("msg_hist_b", newest.getFromCustomUserID());
		assertEquals("two", IMMyselfLocalChatMessageHistory.getChatMessage("msg_hist_b", 1).getText());
		IMChatMessage oldest = IMMyselfLocalChatMessageHistory.getChatMessage("msg_hist_b", 2);
		assertEquals("one", oldest.getText());
		assertFalse(oldest.isReceivedMessage());
		// A sent entry records the peer as the recipient, and its sender is this user.
		assertEquals("msg_hist_b", oldest.getToCustomUserID());

		IMMyselfLocalChatMessageHistory.removeAllChatMessage("msg_hist_b");
		assertEquals(0, IMMyselfLocalChatMessageHistory.getChatMessageCount("msg_hist_b"));
		// Once the history is empty, the latest message is null rather than an exception.
		assertNull(IMMyselfLocalChatMessageHistory.getLatestChatMessage("msg_hist_b"));
	}

	@Test
	public void recentContactsCountUnreadAndRemove() {
		StubEnv.register("msg_rc_b", PW);
		StubEnv.register("msg_rc_c", PW);
		send("from c", "msg_rc_b");
		// grp_rc_a is registered after grp_rc_c has sent, so the two sends below come from
		// grp_rc_a.
		StubEnv.register("msg_rc_a", PW);
		send("from a 1", "msg_rc_b");
		send("from a 2", "msg_rc_b");

		int[] changes = new int[1];
		IMMyselfRecentContacts.setOnDataChangedListener(() -> changes[0]++);
		try {
			loginAndReceive("msg_rc_b", "msg_rc_c|from c", "msg_rc_a|from a 1", "msg_rc_a|from a 2");
			StubEnv.await(() -> changes[0] > 0, 5000);
		} finally {
			IMMyselfRecentContacts.setOnDataChangedListener(null);
		}
		// The contact who sent most recently is first, so msg_rc_a precedes msg_rc_c.
		assertEquals("msg_rc_a", IMMyselfRecentContacts.getUser(0));
		assertEquals(List.of("msg_rc_a", "msg_rc_c"), IMMyselfRecentContacts.getUsersList());
		assertEquals(2, IMMyselfRecentContacts.getUnreadChatMessageCount("msg_rc_a"));
		// The unread total spans contacts: two from msg_rc_a plus one from msg_rc_c.
		assertEquals(3, IMMyselfRecentContacts.getUnreadChatMessageCount());

		assertTrue(IMMyselfRecentContacts.clearUnreadChatMessage("msg_rc_a"));
		assertEquals(0, IMMyselfRecentContacts.getUnreadChatMessageCount("msg_rc_a"));
		assertEquals(1, IMMyselfRecentContacts.getUnreadChatMessageCount());
		assertTrue(IMMyselfRecentContacts.clearUnreadChatMessage());
		assertEquals(0, IMMyselfRecentContacts.getUnreadChatMessageCount());
		// Clearing when nothing is unread returns false.
		assertFalse(IMMyselfRecentContacts.clearUnreadChatMessage());

		// Removing a contact drops them from the list and returns true.
		assertTrue(IMMyselfRecentContacts.removeUser("msg_rc_c"));
		assertEquals(List.of("msg_rc_a"), IMMyselfRecentContacts.getUsersList());
	}
}
