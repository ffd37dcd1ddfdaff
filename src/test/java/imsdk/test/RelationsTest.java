/*
 * Drives profile, nickname and friend/blacklist jobs through the SDK's public API against the
 * StubServer that StubEnv runs, often switching the logged-in user within one test to see what a
 * second account receives. Every asynchronous step is a StubEnv.Result or a small array filled by
 * a callback, and StubEnv.await runs the main looper until the callback has fired. Relation events
 * are only seen through an Events listener that must be installed before the login that brings
 * them, which is why loginWithRelations sets it first. Account names differ per test because the
 * server keeps its state for the whole JVM.
 */
package imsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import am.imsdk.api.UserCustomUserInfoManager;
import imsdk.data.IMMyself;
import imsdk.data.customuserinfo.IMMyselfCustomUserInfo;
import imsdk.data.customuserinfo.IMSDKCustomUserInfo;
import imsdk.data.customuserinfo.IMSDKUser;
import imsdk.data.customuserinfo.IMUser;
import imsdk.data.IMSDK;
import imsdk.data.nickname.IMSDKNickname;
import imsdk.data.relations.IMMyselfRelations;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Profile and relations jobs through the public API against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RelationsTest {

	/** Records the relation events as "kind:customUserID:comment". */
	static final class Events implements IMMyselfRelations.OnRelationsEventListener {
		/**
		 * Appended by the callbacks and read by await's polling; the order of entries is not
		 * checked, only membership.
		 */
		final List<String> got = new ArrayList<>();

		public void onInitialized() {
		}

		public void onReceiveFriendRequest(String customUserID, String comment, long time) {
			got.add("request:" + customUserID + ":" + comment);
		}

		public void onReceiveAgreeToFriendRequest(String customUserID, long time) {
			got.add("agree:" + customUserID);
		}

		public void onReceiveRejectToFriendRequest(String customUserID, String comment, long time) {
			got.add("reject:" + customUserID + ":" + comment);
		}

		public void onBuildFriendshipWithUser(String customUserID, long time) {
			got.add("built:" + customUserID);
		}

		void await(String event) {
			// Polls through StubEnv.await, which drives the main looper, so the SDK's queued
			// callbacks get to run; fails the test after 15 seconds.
			StubEnv.await(() -> got.contains(event), 15000);
		}
	}

	/** Logs in, with the relation events recorded from the start, and waits until the lists are synced. */
	private static Events loginWithRelations(String cid) {
		Events events = new Events();
		// Installed before login because events stored for this user (a request, an agreement, a
		// rejection) are delivered during the login; a listener set afterwards could miss them.
		IMMyselfRelations.setOnRelationsEventListener(events);
		StubEnv.login(cid, "pw");
		StubEnv.await(IMMyselfRelations::isInitialized, 15000);
		return events;
	}

	/** a asks b, b agrees; returns with b logged in. */
	private static void befriend(String a, String b) {
		// StubEnv.login logs out whoever is logged in first, so each of these calls switches the
		// session to the named user.
		loginWithRelations(a);
		StubEnv.Result sent = StubEnv.result();
		IMMyselfRelations.sendFriendRequest(b, "hello " + b, 10, sent);
		assertNull(sent.await());
		// b logs in after a's request was sent, so b gets the request during its own login; for
		// befriend("rel_fa", "rel_fb") the awaited event is "request:rel_fa:hello rel_fb".
		Events events = loginWithRelations(b);
		events.await("request:" + a + ":hello " + b);
		StubEnv.Result agreed = StubEnv.result();
		IMMyselfRelations.agreeToFriendRequest(a, 10, agreed);
		assertNull(agreed.await());
		// The agreement is only complete once b's side reports the friendship as built; the caller
		// continues with b still logged in.
		events.await("built:" + a);
	}

	@Test
	public void ownCustomInfoAndNickname() {
		StubEnv.register("rel_own", "pw");
		boolean[] ready = new boolean[1];
		// Set before login so the flag can't miss the initialization done during that login.
		IMMyselfCustomUserInfo.setOnInitializedListener(() -> ready[0] = true);
		StubEnv.login("rel_own", "pw");
		// register already logged rel_own in; this second login starts a fresh session whose
		// initialization is what the flag records.
		StubEnv.await(() -> ready[0] && IMMyselfCustomUserInfo.isInitialized(), 15000);

		StubEnv.Result info = StubEnv.result();
		IMMyselfCustomUserInfo.commit("sign of own", info);
		assertNull(info.await());
		assertEquals("sign of own", IMMyselfCustomUserInfo.get());
		// The value is readable both as the own profile and through the per-user lookup by
		// customUserID.
		assertEquals("sign of own", IMSDKCustomUserInfo.get("rel_own"));

		StubEnv.Result nick = StubEnv.result();
		IMSDKNickname.commit("Own Nick", 10, nick);
		assertNull(nick.await());
		assertEquals("Own Nick", IMSDKNickname.get());
	}

	@Test
	public void anotherUserReadsWhatACommitted() {
		StubEnv.register("rel_pa", "pw");
		StubEnv.Result info = StubEnv.result(), nick = StubEnv.result();
		IMMyselfCustomUserInfo.commit("sign of A", info);
		assertNull(info.await());
		IMSDKNickname.commit("Alice", 10, nick);
		assertNull(nick.await());

		// Registering rel_pb logs rel_pa out, so everything from here reads rel_pa's data as
		// another user would.
		StubEnv.register("rel_pb", "pw");
		boolean[] changed = new boolean[1];
		IMSDK.OnDataChangedListener listener = () -> changed[0] = true;
		// Added before the sync so the change notification that the sync causes is caught.
		UserCustomUserInfoManager.addDataChangedListener("rel_pa", listener);
		StubEnv.Result synced = StubEnv.result();
		UserCustomUserInfoManager.syncUserInfo("rel_pa", synced);
		assertNull(synced.await());
		StubEnv.await(() -> changed[0], 10000);
		// Removed so the listener does not keep firing in later steps or tests of the same JVM.
		UserCustomUserInfoManager.removeDataChangedListener(listener);
		assertEquals("sign of A", IMSDKCustomUserInfo.get("rel_pa"));

		StubEnv.Result one = StubEnv.result();
		IMSDKUser.requestUserInfo("rel_pa", one);
		assertNull(one.await());
		IMUser user = UserCustomUserInfoManager.getUserInfo("rel_pa");
		assertEquals("Alice", user.getNickname());
		assertEquals("Alice", IMSDKNickname.get("rel_pa"));

		// Holds either the result or an AssertionError, so the wait ends on both outcomes and a
		// failure shows its text in the assertEquals below.
		Object[] requested = new Object[1];
		IMSDKNickname.request("rel_pa", 10, new IMMyself.OnActionResultListener() {
			public void onSuccess(Object rst) {
				requested[0] = rst;
			}

			public void onFailure(String error) {
				requested[0] = new AssertionError(error);
			}
		});
		StubEnv.await(() -> requested[0] != null, 15000);
		assertEquals("Alice", requested[0]);

		StubEnv.Result many = StubEnv.result();
		IMSDKUser.requestUserInfo(Arrays.asList("rel_pa", "rel_pb"), many);
		assertNull(many.await());
		StubEnv.Result unknown = StubEnv.result();
		IMSDKUser.requestUserInfo("rel_nobody", unknown);
		// A customUserID that was never registered yields a failure text instead of success.
		assertNotNull(unknown.await());
	}

	@Test
	public void checkCustomUserIdsExist() {
		StubEnv.register("rel_chk", "pw");
		// one[1] is the done flag, set on success and on failure; on failure one[0] stays null and
		// the assertion below fails.
		Object[] one = new Object[2];
		UserCustomUserInfoManager.checkCustomUserIdExist("rel_chk", new IMMyself.OnCheckCIDExistActionListener() {
			public void onSuccess(String customUserID) {
				one[0] = customUserID;
				one[1] = true;
			}

			public void onFailure(String error) {
				one[1] = error;
			}
		});
		// Waits on one[1] only, since one[0] is never set on failure.
		StubEnv.await(() -> one[1] != null, 15000);
		assertEquals("rel_chk", one[0]);

		List<?>[] batch = new List<?>[1];
		UserCustomUserInfoManager.checkCustomUserIdsExist(Arrays.asList("rel_chk", "rel_none"), new IMMyself.OnBatchCheckCIDExistActionListener() {
			public void onSuccess(List cidInfos) {
				batch[0] = cidInfos;
			}

			public void onFailure(String error) {
				// A failure is stored as a one-element list so the wait ends and the comparison
				// below shows the error.
				batch[0] = Arrays.asList("failed: " + error);
			}
		});
		StubEnv.await(() -> batch[0] != null, 15000);
		// Only the existing id comes back; rel_none is left out of the list rather than reported
		// as missing.
		assertEquals(Arrays.asList("rel_chk"), batch[0]);
	}

	@Test
	public void friendRequestAgreedMakesBothFriends() {
		StubEnv.register("rel_fa", "pw");
		StubEnv.register("rel_fb", "pw");
		// befriend returns with rel_fb logged in, so the next two checks are rel_fb's view.
		befriend("rel_fa", "rel_fb");
		assertTrue(IMMyselfRelations.isMyFriend("rel_fa"));
		assertEquals(Arrays.asList("rel_fa"), IMMyselfRelations.getFriendsList());

		// rel_fa gets the agreement at its next login, because it was logged out when rel_fb
		// agreed.
		Events a = loginWithRelations("rel_fa");
		a.await("agree:rel_fb");
		assertTrue(IMMyselfRelations.isMyFriend("rel_fb"));
		assertEquals(Arrays.asList("rel_fb"), IMMyselfRelations.getFriendsList());
		StubEnv.Result again = StubEnv.result();
		IMMyselfRelations.sendFriendRequest("rel_fb", "again", 10, again);
		// A second request to an existing friend fails with this exact text.
		assertEquals("The User Is Already In Your FriendsList.", again.await());
	}

	@Test
	public void friendRequestRejectedReachesRequester() {
		StubEnv.register("rel_ra", "pw");
		StubEnv.register("rel_rb", "pw");
		loginWithRelations("rel_ra");
		StubEnv.Result sent = StubEnv.result();
		IMMyselfRelations.sendFriendRequest("rel_rb", "may I", 10, sent);
		assertNull(sent.await());

		// rel_rb receives the request at login, with the comment as rel_ra sent it.
		loginWithRelations("rel_rb").await("request:rel_ra:may I");
		StubEnv.Result rejected = StubEnv.result();
		IMMyselfRelations.rejectToFriendRequest("rel_ra", "no thanks", 10, rejected);
		assertNull(rejected.await());

		// The rejection, with its comment, reaches rel_ra at its next login, and no friendship
		// results.
		loginWithRelations("rel_ra").await("reject:rel_rb:no thanks");
		assertFalse(IMMyselfRelations.isMyFriend("rel_rb"));
	}

	@Test
	public void removedFriendIsGoneForBothAfterLogin() {
		StubEnv.register("rel_xa", "pw");
		StubEnv.register("rel_xb", "pw");
		befriend("rel_xa", "rel_xb");
		// Logging in as rel_xa first, so its stored list holds rel_xb before the removal below.
		loginWithRelations("rel_xa").await("agree:rel_xb");
		assertTrue(IMMyselfRelations.isMyFriend("rel_xb"));

		// The removal is made by rel_xb while rel_xa is logged out.
		loginWithRelations("rel_xb");
		StubEnv.Result removed = StubEnv.result();
		IMMyselfRelations.removeUserFromFriendsList("rel_xa", 10, removed);
		assertNull(removed.await());
		assertFalse(IMMyselfRelations.isMyFriend("rel_xa"));

		// rel_xa still has rel_xb in its stored list; the sync at login brings the server's list.
		loginWithRelations("rel_xa");
		// Empty only if the login sync replaced the stored list with the server's list.
		assertEquals(new ArrayList<>(), IMMyselfRelations.getFriendsList());
		StubEnv.Result again = StubEnv.result();
		IMMyselfRelations.removeUserFromFriendsList("rel_xb", 10, again);
		// Removing someone no longer in the list fails with this text.
		assertEquals("No In FriendsList.", again.await());
	}

	@Test
	public void blacklistMovesFriendAndSurvivesLogin() {
		StubEnv.register("rel_ba", "pw");
		StubEnv.register("rel_bb", "pw");
		befriend("rel_ba", "rel_bb");
		StubEnv.Result moved = StubEnv.result();
		// befriend left rel_bb logged in, so rel_bb blacklists rel_ba, which also takes rel_ba out
		// of the friends list.
		IMMyselfRelations.moveUserToBlacklist("rel_ba", 10, moved);
		assertNull(moved.await());
		assertTrue(IMMyselfRelations.isMyBlacklistUser("rel_ba"));
		assertFalse(IMMyselfRelations.isMyFriend("rel_ba"));

		// The blacklisted user's text and friend request no longer reach rel_bb.
		loginWithRelations("rel_ba");
		StubEnv.Result text = StubEnv.result(), request = StubEnv.result();
		// The SDK allows one text send a second, so without this wait sendText could fail for that
		// reason and the assertion would not test the blacklist.
		StubEnv.awaitSendAllowed();
		IMMyself.sendText("hi", "rel_bb", 10, text);
		assertNotNull(text.await());
		IMMyselfRelations.sendFriendRequest("rel_bb", "again", 10, request);
		assertNotNull(request.await());

		// After a new login the blacklist and the empty friends list come from the server, showing
		// the move was stored there.
		loginWithRelations("rel_bb");
		assertEquals(Arrays.asList("rel_ba"), IMMyselfRelations.getBlacklist());
		assertEquals(new ArrayList<>(), IMMyselfRelations.getFriendsList());
		StubEnv.Result back = StubEnv.result();
		IMMyselfRelations.removeUserFromBlacklist("rel_ba", 10, back);
		assertNull(back.await());
		assertFalse(IMMyselfRelations.isMyBlacklistUser("rel_ba"));

		// A fresh login confirms that the removal from the blacklist was stored on the server as
		// well.
		loginWithRelations("rel_bb");
		assertEquals(new ArrayList<>(), IMMyselfRelations.getBlacklist());
	}

	@Test
	public void relationsInitializedListenerFiresAtLogin() {
		StubEnv.register("rel_init", "pw");
		boolean[] ready = new boolean[1];
		// Set before login so the callback fired during that login is caught; the wait needs both
		// the callback and isInitialized.
		IMMyselfRelations.setOnInitializedListener(() -> ready[0] = true);
		StubEnv.login("rel_init", "pw");
		StubEnv.await(() -> ready[0] && IMMyselfRelations.isInitialized(), 15000);
	}
}
