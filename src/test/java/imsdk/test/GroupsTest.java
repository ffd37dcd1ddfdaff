/*
 * Drives the group API of IMMyselfGroup, IMSDKGroup and IMMyselfRecentGroups end to end against
 * the server that StubEnv exposes. It switches between registered users with StubEnv.login so that
 * both sides of each group action can be checked. Each test registers its users and waits for
 * group initialization. It then builds groups through the create and add helpers, which block
 * until the result listener fires. Raw opens a separate socket as another device of a user and
 * sends framed requests directly, making server-side changes the SDK learns of only by push or at
 * its next login.
 */
package imsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import am.imsdk.command.CommandType;
import am.imsdk.t.DTTool;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.group.IMSDKGroup;
import imsdk.data.recentgroups.IMGroupChatMessage;
import imsdk.data.recentgroups.IMMyselfRecentGroups;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Group jobs through the public API against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	@Test
	public void createListRelogAndDelete() throws Exception {
		StubEnv.register("grp_del_b", "pw");
		StubEnv.register("grp_del_a", "pw");
		boolean[] inited = new boolean[1];
		// The one-element array lets the lambda write a flag the test can reset later; a plain
		// local would have to be effectively final.
		IMMyselfGroup.setOnInitializedListener(() -> inited[0] = true);
		// Group calls below need the group list loaded for the user registered last, grp_del_a,
		// who becomes the owner.
		StubEnv.await(IMMyselfGroup::isInitialized, 10000);
		String g = create("team one");
		assertTrue(IMMyselfGroup.getMyGroupsList().contains(g));
		assertTrue(IMMyselfGroup.getMyOwnGroupIDList().contains(g));
		assertTrue(IMMyselfGroup.isGroupInMyList(g));
		assertTrue(IMMyselfGroup.isMyOwnGroup(g));
		IMGroupInfo info = IMSDKGroup.getGroupInfo(g);
		assertEquals("team one", info.getGroupName());
		assertEquals("grp_del_a", info.getOwnerCustomUserID());
		assertEquals(Arrays.asList("grp_del_a"), info.getMemberList());
		// The lookup takes only a group ID: a group name yields null and sets the last error,
		// which the next line reads.
		assertNull(IMSDKGroup.getGroupInfo("team one")); // a name is no group ID
		assertEquals("非法groupID", IMSDKGroup.getLastError());
		// Adds grp_del_b while grp_del_a is still current, so the new team created below has a
		// known member to add grp_del_a back from.
		add(g, "grp_del_b");
		// Another app puts this user in a team of a type this SDK does not know.
		long other;
		try (Raw b = new Raw("grp_del_b", "pw")) {
			// Raw's call asserts a zero reply code, so the team ID is read from a successful
			// create reply.
			other = b.call(CommandType.IM_CMD_TEAM_CREATE, new JSONObject().put("teamtype", 7).put("teamname", "other")).getLong("teamid");
			b.call(CommandType.IM_CMD_TEAM_ADD_MEMBER, new JSONObject().put("teamid", other)
					.put("uid", StubEnv.server().getUid(StubEnv.APP_KEY, "grp_del_a")));
		}

		// The next login syncs the groups from the server.
		StubEnv.login("grp_del_a", "pw");
		// Clearing the flag after the login makes the wait below require a fresh initialization
		// callback, not the one from the first login.
		inited[0] = false;
		StubEnv.await(() -> inited[0] && IMMyselfGroup.isInitialized(), 10000);
		assertTrue(IMMyselfGroup.isMyOwnGroup(g));
		// Only g is listed, although the server also has grp_del_a in the team of type 7; that
		// team is left out of the synced list.
		assertEquals(Arrays.asList(g), IMMyselfGroup.getMyGroupsList());
		StubEnv.Result del = StubEnv.result();
		// Deleting resolves the result with null on success, and the group leaves the local list
		// at once, before any other member hears of it.
		IMMyselfGroup.deleteGroup(g, del);
		assertNull(del.await());
		assertFalse(IMMyselfGroup.getMyGroupsList().contains(g));

		List<String> deleted = new ArrayList<>();
		// Installed before the login so the deletion notice pending for grp_del_b is caught as it
		// arrives.
		IMMyselfGroup.setOnGroupEventsListener(new Events() {
			@Override
			public void onGroupDeletedByUser(String groupID, String customUserID, long timeStamp) {
				deleted.add(groupID + "/" + customUserID);
			}
		});
		StubEnv.login("grp_del_b", "pw");
		// The event carries the group ID and the deleting user, joined here as "g/grp_del_a".
		StubEnv.await(() -> deleted.contains(g + "/grp_del_a"), 10000);
		assertFalse(IMMyselfGroup.isGroupInMyList(g));
	}

	@Test
	public void membersChangeOnBothSides() {
		StubEnv.register("grp_mem_b", "pw");
		StubEnv.register("grp_mem_c", "pw");
		StubEnv.register("grp_mem_a", "pw");
		// The current user is grp_mem_a, the one registered last; that user owns the group created
		// below.
		StubEnv.await(IMMyselfGroup::isInitialized, 10000);
		String g = create("members");
		add(g, "grp_mem_b");
		add(g, "grp_mem_c");

		List<String> events = new ArrayList<>();
		IMMyselfGroup.setOnGroupEventsListener(new Events() {
			@Override
			public void onAddedToGroup(String groupID, long timeStamp) {
				events.add("added " + groupID);
			}

			@Override
			public void onRemovedFromGroup(String groupID, String creator, long timeStamp) {
				events.add("removed " + groupID + " by " + creator);
			}

			@Override
			public void onGroupMemberUpdated(ArrayList members, String groupID, long timeStamp) {
				events.add("members " + groupID + " " + members);
			}
		});
		StubEnv.login("grp_mem_b", "pw");
		// grp_mem_b was added while offline, so the added event arrives on this login together
		// with group initialization.
		StubEnv.await(() -> events.contains("added " + g) && IMMyselfGroup.isInitialized(), 10000);
		assertTrue(IMMyselfGroup.isGroupInMyList(g));
		// A member who is not the owner sees the group listed but not as an own group; this is
		// what lets the quit below succeed.
		assertFalse(IMMyselfGroup.isMyOwnGroup(g));
		StubEnv.Result quit = StubEnv.result();
		IMMyselfGroup.quitGroup(g, quit);
		assertNull(quit.await());
		assertFalse(IMMyselfGroup.isGroupInMyList(g));

		// Cleared so the wait below cannot be met by the event already recorded for grp_mem_b.
		events.clear();
		StubEnv.login("grp_mem_c", "pw");
		StubEnv.await(() -> events.contains("added " + g) && IMMyselfGroup.isInitialized(), 10000);
		assertTrue(IMMyselfGroup.isGroupInMyList(g));

		StubEnv.login("grp_mem_a", "pw");
		// The member event after grp_mem_b quit lists the owner and grp_mem_c in that order; the
		// string form is ArrayList's toString.
		StubEnv.await(() -> events.contains("members " + g + " [grp_mem_a, grp_mem_c]") && IMMyselfGroup.isInitialized(), 10000);
		StubEnv.Result rm = StubEnv.result();
		IMMyselfGroup.removeMember(g, "grp_mem_c", rm);
		assertNull(rm.await());
		// Removing a member updates the locally cached member list without a separate request.
		assertEquals(Arrays.asList("grp_mem_a"), IMSDKGroup.getGroupInfo(g).getMemberList());

		StubEnv.login("grp_mem_c", "pw");
		// The removed event names the user who removed this member, here the owner grp_mem_a.
		StubEnv.await(() -> events.contains("removed " + g + " by grp_mem_a") && IMMyselfGroup.isInitialized(), 10000);
		assertFalse(IMMyselfGroup.isGroupInMyList(g));
	}

	@Test
	public void memberRulesReportTheirError() {
		StubEnv.register("grp_rule_b", "pw");
		StubEnv.register("grp_rule_a", "pw");
		// grp_rule_a, registered last, is the current user and owns the group.
		StubEnv.await(IMMyselfGroup::isInitialized, 10000);
		String g = create("rules");
		add(g, "grp_rule_b");
		StubEnv.Result again = StubEnv.result();
		IMMyselfGroup.addMember(g, "grp_rule_b", again);
		// A duplicate add is rejected, and the result carries the error text rather than null.
		assertEquals("Group already contain this member.", again.await());
		StubEnv.Result quit = StubEnv.result();
		IMMyselfGroup.quitGroup(g, quit);
		assertEquals("Couldn't quit your owner Group.", quit.await());
		// A failed quit also stores its message as the last error, so both ways of reading the
		// failure agree.
		assertEquals("Couldn't quit your owner Group.", IMMyselfGroup.getLastError());
	}

	@Test
	public void groupInfoCommitAndRequestsReachMembers() throws Exception {
		StubEnv.register("grp_info_b", "pw");
		StubEnv.register("grp_info_c", "pw");
		StubEnv.register("grp_info_a", "pw");
		// grp_info_a, registered last, owns the group and is the one allowed to commit its info.
		StubEnv.await(IMMyselfGroup::isInitialized, 10000);
		String g = create("before");
		add(g, "grp_info_b");
		IMGroupInfo info = IMSDKGroup.getGroupInfo(g);
		// The setters only change the local object; nothing reaches the server until
		// commitGroupInfo.
		info.setGroupName("after");
		info.setCustomGroupInfo("{\"topic\":1}");
		StubEnv.Result commit = StubEnv.result();
		info.commitGroupInfo(commit);
		assertNull(commit.await());

		List<String> events = new ArrayList<>();
		IMMyselfGroup.setOnGroupEventsListener(new Events() {
			@Override
			public void onGroupNameUpdated(String groupID, String groupName, long timeStamp) {
				events.add("name " + groupID + " " + groupName);
			}

			@Override
			public void onCustomGroupInfoUpdated(String groupID, String customGroupInfo, long timeStamp) {
				events.add("info " + groupID + " " + customGroupInfo);
			}
		});
		StubEnv.login("grp_info_b", "pw");
		// Waits for the custom info event, the second change; the name change has its own event,
		// which this wait does not check.
		StubEnv.await(() -> events.contains("info " + g + " {\"topic\":1}") && IMMyselfGroup.isInitialized(), 10000);
		IMGroupInfo seen = IMSDKGroup.getGroupInfo(g);
		assertEquals("after", seen.getGroupName());
		assertEquals("grp_info_a", seen.getOwnerCustomUserID());

		// The owner renames the group and adds a member from another device while this member is online.
		try (Raw a = new Raw("grp_info_a", "pw")) {
			// Long.parseLong works because group IDs handed out by create are decimal team IDs.
			a.call(CommandType.IM_CMD_TEAM_SET_INFO, new JSONObject().put("teamid", Long.parseLong(g)).put("teamname", "renamed"));
			a.call(CommandType.IM_CMD_TEAM_ADD_MEMBER, new JSONObject().put("teamid", Long.parseLong(g))
					.put("uid", StubEnv.server().getUid(StubEnv.APP_KEY, "grp_info_c")));
		}
		StubEnv.Result update = StubEnv.result();
		// The rename reached the server from the Raw device, so this member's copy keeps the old
		// name until it asks for it.
		seen.requestUpdateGroupInfo(update);
		assertNull(update.await());
		assertEquals("renamed", IMSDKGroup.getGroupInfo(g).getGroupName());
		StubEnv.Result members = StubEnv.result();
		seen.requestUpdateMemberList(members);
		assertNull(members.await());
		// Member order is grp_info_a, grp_info_b, grp_info_c, the order in which they joined.
		assertEquals(Arrays.asList("grp_info_a", "grp_info_b", "grp_info_c"), IMSDKGroup.getGroupInfo(g).getMemberList());
	}

	@Test
	public void groupMessagesReachOtherMembers() throws Exception {
		StubEnv.register("grp_msg_b", "pw");
		StubEnv.register("grp_msg_c", "pw");
		StubEnv.register("grp_msg_a", "pw");
		StubEnv.await(IMMyselfGroup::isInitialized, 10000);
		String g = create("chat");
		add(g, "grp_msg_b");
		add(g, "grp_msg_c");

		// The throttle counts from the start of the send's whole second: send early in a second.
		StubEnv.await(() -> System.currentTimeMillis() % 1000 < 500, 2000);
		// Floors to the whole second, since the recorded send time is kept at second precision.
		// For example, waiting until 10 200 ms gives before = 10 000, and a send inside the same
		// second records 10 000. The wait above leaves at least 500 ms for the send to land in
		// that second.
		long before = System.currentTimeMillis() / 1000 * 1000;
		StubEnv.Result text = StubEnv.result(), tooSoon = StubEnv.result();
		IMMyselfGroup.sendText("hello group", g, text);
		// Sent straight after the first, in the same second, so the throttle rejects it with its
		// error text.
		IMMyselfGroup.sendText("again", g, tooSoon);
		assertEquals("发送频率太快", tooSoon.await());
		assertNull(text.await());
		assertEquals(before, IMMyselfGroup.getLastSendTextTimeMillis());

		// Waits until more than a second has passed since the recorded send second before sending
		// more.
		StubEnv.await(() -> System.currentTimeMillis() - IMMyselfGroup.getLastSendTextTimeMillis() > 1000, 3000);
		Bitmap bmp = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		FilesTest.Progress photo = new FilesTest.Progress();
		// FilesTest.Progress collects the outcome of a send that reports progress; await returns
		// null on success.
		IMMyselfGroup.sendBitmap(bmp, g, 10, photo);
		assertNull(photo.await());

		FilesTest.Progress audio = new FilesTest.Progress();
		// The bytes start with the AMR file header, followed by three payload bytes; 1500 is
		// passed as the duration.
		IMMyselfGroup.sendAudio(new byte[] {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3}, g, 1500, "AMR_NB", 10, audio);
		assertNull(audio.await());

		// Another member's app sends a custom message and a picture that is not on this device.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encodes a 4 by 2 PNG so the picture message below refers to a real uploaded image whose
		// size can be checked on receipt.
		Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String fileID = FilesTest.upload(png.toByteArray());
		try (Raw c = new Raw("grp_msg_c", "pw")) {
			// A message of a type this SDK does not know is passed over.
			c.call(CommandType.IM_CMD_IM_SEND_TEAM_MSG, new JSONObject().put("toteamid", Long.parseLong(g)).put("msgtype", 50)
					.put("msgcontent", "later kind"));
			// Per the assertions below, type 100 arrives as a custom message with its content
			// unchanged.
			c.call(CommandType.IM_CMD_IM_SEND_TEAM_MSG, new JSONObject().put("toteamid", Long.parseLong(g)).put("msgtype", 100)
					.put("msgcontent", "{\"kind\":\"poke\"}"));
			// Per the assertions below, type 3 carries JSON naming an uploaded file; receivers
			// download it and report a 4 by 2 bitmap.
			c.call(CommandType.IM_CMD_IM_SEND_TEAM_MSG, new JSONObject().put("toteamid", Long.parseLong(g)).put("msgtype", 3)
					.put("msgcontent", new JSONObject().put("fileID", fileID).put("width", 4).put("height", 2).toString()));
		}

		List<String> got = new ArrayList<>(), picture = new ArrayList<>();
		// Bitmap receipt is split: the message callback and progress go to picture, and the
		// decoded bitmap goes to got, so the count in got is not raised by progress calls.
		IMMyselfGroup.setOnGroupMessageListener(new IMMyselfGroup.OnGroupMessageListener() {
			public void onReceiveText(String groupID, String sender, String content, long t) {
				got.add("text " + groupID + " " + sender + " " + content);
			}

			public void onReceiveCustomMessage(String groupID, String sender, String content, long t) {
				got.add("custom " + groupID + " " + sender + " " + content);
			}

			public void onReceiveBitmapMessage(String fileURL, String groupID, String sender, long t) {
				picture.add("message " + groupID + " " + sender);
			}

			public void onReceiveBitmap(Bitmap bitmap, String groupID, String sender, long t) {
				got.add("bitmap " + groupID + " " + sender + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
			}

			public void onReceiveBitmapProgress(double progress, String groupID, String sender, long t) {
				picture.add("progress " + groupID + " " + sender + " " + progress);
			}
		});
		StubEnv.login("grp_msg_b", "pw");
		// Four entries are expected in got: the text and bitmap from grp_msg_a, and the custom
		// message and bitmap from grp_msg_c. Audio has no callback here, and the type-50 message
		// is passed over.
		StubEnv.await(() -> got.size() >= 4, 15000);
		assertTrue(got.toString(), got.contains("text " + g + " grp_msg_a hello group"));
		assertTrue(got.toString(), got.contains("bitmap " + g + " grp_msg_a 8x6"));
		assertTrue(got.toString(), got.contains("custom " + g + " grp_msg_c {\"kind\":\"poke\"}"));
		assertTrue(got.toString(), got.contains("bitmap " + g + " grp_msg_c 4x2"));
		assertTrue(picture.toString(), picture.contains("message " + g + " grp_msg_a"));
		assertTrue(picture.toString(), picture.contains("message " + g + " grp_msg_c"));
		// Progress is reported as a percentage, ending at 100.0 for the downloaded picture.
		assertTrue(picture.toString(), picture.contains("progress " + g + " grp_msg_c 100.0"));
		// Five recorded messages: three successful sends from grp_msg_a (text, bitmap, audio) and
		// the two known-type messages from grp_msg_c. The throttled text and the type-50 message
		// add nothing.
		StubEnv.await(() -> IMMyselfRecentGroups.getChatMessageCount(g) == 5, 10000);
	}

	@Test
	public void textsNotTakenInComeAgainAtLogin() throws Exception {
		StubEnv.register("grp_again_a", "pw");
		StubEnv.register("grp_again_b", "pw");
		// grp_again_b, registered last, stays logged in as the group is built from the Raw device.
		StubEnv.await(IMMyselfGroup::isInitialized, 10000);
		// The uploaded file holds the Base64 form of the text, and the receiver expects "a long
		// text" back once it can fetch the file.
		String fileID = FilesTest.upload(DTTool.getBase64EncodedString("a long text").getBytes(StandardCharsets.UTF_8));
		// The owner adds this online user from another device and writes at once, before the group is loaded
		// here; then sends a long text while the file server is out of reach.
		long g;
		try (Raw a = new Raw("grp_again_a", "pw")) {
			// This team is created by Raw, not by create, so this device has no local record of it
			// when the first message arrives.
			g = a.call(CommandType.IM_CMD_TEAM_CREATE, new JSONObject().put("teamtype", 1).put("teamname", "again")).getLong("teamid");
			a.call(CommandType.IM_CMD_TEAM_ADD_MEMBER, new JSONObject().put("teamid", g)
					.put("uid", StubEnv.server().getUid(StubEnv.APP_KEY, "grp_again_b")));
			a.call(CommandType.IM_CMD_IM_SEND_TEAM_MSG, new JSONObject().put("toteamid", g).put("msgtype", 0).put("msgcontent", "early"));
			System.setProperty("imsdk.file_url", "http://127.0.0.1:1");
			a.call(CommandType.IM_CMD_IM_SEND_TEAM_MSG, new JSONObject().put("toteamid", g).put("msgtype", 4).put("msgcontent", fileID));
		}
		// A fixed two-second pause, expressed as a wait on the clock; the 5000 ms timeout only
		// bounds it.
		long until = System.currentTimeMillis() + 2000;
		StubEnv.await(() -> System.currentTimeMillis() > until, 5000);
		String group = String.valueOf(g);
		// Neither message has been kept yet: the early one arrived before the group was known
		// here, and the long one could not be fetched.
		assertEquals(0, IMMyselfRecentGroups.getChatMessageCount(group));

		// The long text comes again at the next login; the early one, at the first login after the group is loaded.
		StubEnv.login("grp_again_b", "pw");
		StubEnv.await(() -> IMMyselfRecentGroups.getChatMessageCount(group) >= 1 && IMMyselfGroup.isGroupInMyList(group), 15000);
		StubEnv.login("grp_again_b", "pw");
		StubEnv.await(() -> IMMyselfRecentGroups.getChatMessageCount(group) == 2, 15000);
		// Index order is not checked, only that both texts are present.
		List<String> texts = Arrays.asList(IMMyselfRecentGroups.getGroupChatMessage(group, 0).getText(),
				IMMyselfRecentGroups.getGroupChatMessage(group, 1).getText());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("early", "a long text")));
	}

	@Test
	@Config(shadows = Microphone.class)
	public void recordingSendsAudioUnlessCancelled() {
		StubEnv.register("grp_rec_listener", "pw");
		StubEnv.register("grp_rec_talker", "pw");
		StubEnv.await(IMMyselfGroup::isInitialized, 10000);
		String g = create("voice");
		add(g, "grp_rec_listener");
		assertTrue(IMMyselfGroup.startRecording(g));
		// Passing true cancels the recording; the null listener is allowed here because the test
		// expects no outcome from it.
		IMMyselfGroup.stopRecording(true, 10, null);
		assertTrue(IMMyselfGroup.startRecording(g));
		StubEnv.Result recorded = StubEnv.result();
		IMMyselfGroup.stopRecording(false, 10, recorded);
		assertNull(recorded.await());
		// Only the second, uncancelled recording counts; the cancelled one left no message.
		assertEquals(1, IMMyselfRecentGroups.getChatMessageCount(g));

		StubEnv.login("grp_rec_listener", "pw");
		// The listener sees exactly one audio message, so the cancelled recording was never sent.
		StubEnv.await(() -> IMMyselfRecentGroups.getChatMessageCount(g) == 1, 10000);
	}

	@Test
	public void recentGroupsCountAndClear() {
		StubEnv.register("grp_rec_b", "pw");
		StubEnv.register("grp_rec_a", "pw");
		StubEnv.await(IMMyselfGroup::isInitialized, 10000);
		String g = create("recent");
		add(g, "grp_rec_b");
		StubEnv.Result text = StubEnv.result();
		IMMyselfGroup.sendText("first", g, text);
		assertNull(text.await());
		// A sent text puts its group at index 0 of the recent-groups list.
		assertEquals(g, IMMyselfRecentGroups.getGroupsList().get(0));

		int[] changed = new int[1];
		// Counts data-change callbacks, so the test can show that receiving the text notified the
		// listener at least once.
		IMMyselfRecentGroups.setOnDataChangedListener(() -> changed[0]++);
		StubEnv.login("grp_rec_b", "pw");
		StubEnv.await(() -> IMMyselfRecentGroups.getChatMessageCount(g) == 1, 10000);
		assertTrue(changed[0] > 0);
		assertEquals(Arrays.asList(g), IMMyselfRecentGroups.getGroupsList());
		// The one received text is unread, and the unread total covers all recent groups.
		assertEquals(1, IMMyselfRecentGroups.getUnreadChatMessageCount());
		IMGroupChatMessage m = IMMyselfRecentGroups.getGroupChatMessage(g, 0);
		assertNotNull(m);
		assertEquals("first", m.getText());
		assertEquals("grp_rec_a", m.getFromCustomUserID());
		assertTrue(m.isReceivedMessage());
		// Returns true when there was something to clear.
		assertTrue(IMMyselfRecentGroups.clearUnreadChatMessage(g));
		assertEquals(0, IMMyselfRecentGroups.getUnreadChatMessageCount());
		assertTrue(IMMyselfRecentGroups.removeGroup(g));
		assertFalse(IMMyselfRecentGroups.getGroupsList().contains(g));

		// Writing to a listed group moves it to the front.
		StubEnv.await(IMMyselfGroup::isInitialized, 10000);
		String g2 = create("recent 2");
		// Send order g2, g, g2 gives list orders [g2], then [g, g2], then [g2, g], so the last
		// send decides the front. Re-sending to g also brings back the group removed above.
		for (String group : Arrays.asList(g2, g, g2)) {
			// Each send waits out the one-second throttle, or the second and third would be
			// rejected.
			StubEnv.await(() -> System.currentTimeMillis() - IMMyselfGroup.getLastSendTextTimeMillis() > 1000, 3000);
			// Reuses text with a fresh Result for each send, because a Result is awaited once.
			IMMyselfGroup.sendText("again", group, text = StubEnv.result());
			assertNull(text.await());
		}
		assertEquals(Arrays.asList(g2, g), IMMyselfRecentGroups.getGroupsList());
	}

	// ---- helpers ----

	static String create(String name) {
		// Single-element arrays let the anonymous listener hand its outcome back to this method.
		String[] id = new String[1];
		String[] error = new String[1];
		IMMyselfGroup.createGroup(name, new IMMyself.OnActionResultListener() {
			public void onSuccess(Object rst) {
				id[0] = (String) rst;
			}

			public void onFailure(String e) {
				// String.valueOf makes even a null error text non-null ("null"), so a failure
				// always ends the wait and fails the assertion below.
				error[0] = String.valueOf(e);
			}
		});
		// Up to 20 seconds, because group creation goes through the server before either callback
		// runs.
		StubEnv.await(() -> id[0] != null || error[0] != null, 20000);
		assertNull(error[0]);
		// On success the result object is the new group ID as a String.
		return id[0];
	}

	private static void add(String groupID, String cid) {
		StubEnv.Result r = StubEnv.result();
		IMMyselfGroup.addMember(groupID, cid, r);
		assertNull(r.await());
		// Checks that the local member list already holds the new member once the add reports
		// success.
		assertTrue(IMSDKGroup.getGroupInfo(groupID).getMemberList().contains(cid));
	}

	/** Group events listener that ignores what a test does not look at. */
	private static class Events implements IMMyselfGroup.OnGroupEventsListener {
		public void onInitialized() {
		}

		public void onGroupDeletedByUser(String groupID, String customUserID, long timeStamp) {
		}

		public void onGroupNameUpdated(String groupID, String groupName, long timeStamp) {
		}

		public void onCustomGroupInfoUpdated(String groupID, String customGroupInfo, long timeStamp) {
		}

		public void onGroupMemberUpdated(ArrayList memberCustomUserIDList, String groupID, long timeStamp) {
		}

		public void onAddedToGroup(String groupID, long timeStamp) {
		}

		public void onRemovedFromGroup(String groupID, String groupCreatorCustomUserID, long timeStamp) {
		}
	}

	/** Another device of a registered user on a raw connection: logs in, then sends requests and reads their replies. */
	private static final class Raw implements AutoCloseable {
		private final Socket socket;
		private final DataOutputStream out;
		private final DataInputStream in;
		/**
		 * Request sequence numbers start at 1 and rise per call; replies are matched on them.
		 */
		private int seq = 1;

		Raw(String cid, String password) throws Exception {
			socket = new Socket("127.0.0.1", StubEnv.server().getImPort());
			out = new DataOutputStream(socket.getOutputStream());
			in = new DataInputStream(socket.getInputStream());
			// The password is sent as its MD5 string; the login reply is awaited like any other
			// call, so a failed login fails the assertion in call.
			call(CommandType.IM_CMD_USER_LOGIN, new JSONObject().put("cid", cid).put("password", DTTool.getMD5String(password))
					.put("appkey", StubEnv.APP_KEY).put("ntype", 0));
		}

		/** Sends one request and returns its reply body; fails on an error code. Pushes in between are skipped. */
		JSONObject call(CommandType type, JSONObject body) throws Exception {
			// The length field is an unsigned 16-bit count that includes the 24-byte header, so
			// bodies must stay under 65 511 bytes.
			byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
			int s = seq++;
			// The header is four shorts (8 bytes), an int (4), a long (8) and an int (4), which
			// makes 24 bytes, followed by the UTF-8 body.
			out.writeShort(24 + b.length);
			out.writeShort(type.getValue());
			out.writeShort(1);
			out.writeShort(s);
			out.writeInt(0);
			out.writeLong(0);
			out.writeInt(0);
			out.write(b);
			out.flush();
			while (true) {
				// Replies use the same 24-byte layout: length, command, an unused short, sequence,
				// result code, then fields skipped here.
				int length = in.readUnsignedShort(), cmd = in.readUnsignedShort();
				in.readUnsignedShort();
				int rs = in.readUnsignedShort(), code = in.readInt();
				in.readLong();
				in.readInt();
				byte[] reply = new byte[length - 24];
				// The whole body is read even for frames that are skipped, which keeps the stream
				// aligned on the next header.
				in.readFully(reply);
				// A push, or a reply to a different request, has a different command or sequence
				// and is skipped, so the loop continues until the matching reply.
				if (cmd == type.getValue() && rs == s) {
					String text = new String(reply, StandardCharsets.UTF_8);
					// A nonzero code fails the test, and the reply text is used as the failure
					// message.
					assertEquals(text, 0, code);
					return new JSONObject(text);
				}
			}
		}

		public void close() throws Exception {
			// Closing the socket also ends both streams that wrap it.
			socket.close();
		}
	}
}
