/*
 * Robolectric tests that build IMChatView and IMGroupChatView inside a bare Activity and drive
 * them as a user would. They cover typing and sending, emoticons, press-to-record voice, gallery
 * pictures, resending a failed text, host listeners, and views being let go. Peers act from other
 * devices through raw sockets (sendFromElsewhere) or by switching the SDK login with
 * StubEnv.login, so incoming messages reach the open view. The helpers find views by resource-id
 * name, read list rows whether or not they are on screen, and run throttled before every send, so
 * each send falls outside the SDK's one-per-second limit.
 */
package imsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.imsdk.command.CommandType;
import am.imsdk.t.DTTool;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import imsdk.chat.voice.BaseChatView;
import imsdk.data.IMMyself;
import imsdk.data.custommessage.IMMyselfCustomMessage;
import imsdk.data.group.IMMyselfGroup;
import imsdk.views.IMChatView;
import imsdk.views.IMGroupChatView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The chat views' jobs (issue 11) under Robolectric against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
public class ChatViewTest {

	private static <T extends View> T find(View root, String name) {
		// Looks the id up by name in the view's own package, so the tests need no R class;
		// getIdentifier returns 0 for an unknown name.
		return root.findViewById(root.getResources().getIdentifier(name, "id", root.getContext().getPackageName()));
	}

	private static Activity activity() {
		// Each call builds a new Activity; setup() takes it from create through to visible, so
		// setContentView lays out as on a device.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The row the list shows at pos (the one on screen, else a freshly bound one). */
	private static View row(ListView list, int pos) {
		// Example: first visible position 3 with 5 children covers positions 3 to 7, so pos 5 is
		// child 2. Outside that range the adapter binds a new row, which reflects the data but not
		// the on-screen state.
		int first = list.getFirstVisiblePosition();
		if (pos >= first && pos < first + list.getChildCount()) {
			return list.getChildAt(pos - first);
		}
		return list.getAdapter().getView(pos, null, list);
	}

	private static String text(View row, String name) {
		return ((TextView) find(row, name)).getText().toString();
	}

	private static boolean shown(View row, String name) {
		return find(row, name).getVisibility() == View.VISIBLE;
	}

	/** Another device of `from` (password "pw") sends one command, e.g. a user or team message. */
	private static void sendFromElsewhere(String from, CommandType type, String json) throws Exception {
		// loginElsewhere opens a second logged-in connection for from; try-with-resources closes
		// it after the single request.
		try (Socket socket = StubEnv.loginElsewhere(from, "pw")) {
			StubEnv.request(socket, type, json);
		}
	}

	/** `from` (password "pw") sends a text from another device; waits until the logged-in `to` has it. */
	private static void receiveFromElsewhere(String from, String to, String text) throws Exception {
		// Replaces the global receive listener; a test that sets its own afterwards replaces this
		// one in turn.
		String[] got = new String[1];
		IMMyself.setOnReceiveTextListener(new IMMyself.OnReceiveTextListener() {
			public void onReceiveText(String customUserID, String content, long serverSendTime) {
				got[0] = content;
			}

			public void onReceiveSystemText(String content, long serverSendTime) {
			}
		});
		// touid needs the numeric uid the server assigned to `to`. The text goes into the JSON
		// unescaped, so it must hold no quote or backslash.
		sendFromElsewhere(from, CommandType.IM_CMD_IM_SEND_USER_MSG, "{\"msgtype\":0,\"touid\":"
				+ StubEnv.server().getUid(StubEnv.APP_KEY, to) + ",\"msgcontent\":\"" + text + "\"}");
		// Waits for this exact content, so an earlier unrelated message does not end the wait.
		StubEnv.await(() -> text.equals(got[0]), 10000);
	}

	@Test
	public void openShowsTitleHistoryNewestAtBottomTimeAndTips() throws Exception {
		StubEnv.register("cv_open_peer", "pw");
		StubEnv.register("cv_open_me", "pw");
		// The peer's text arrives before the view exists, so the view can only show it from
		// history.
		receiveFromElsewhere("cv_open_peer", "cv_open_me", "older");
		StubEnv.Result sent = StubEnv.result();
		throttled(IMMyself::getLastSendTextTimeMillis);
		IMMyself.sendText("newer", "cv_open_peer", 10, sent);
		assertEquals(null, sent.await());
		// The system tip becomes a third row, shown in the tips slot rather than in a bubble.
		IMMyselfCustomMessage.sendSystemTipsText("a tip", "cv_open_peer");

		Activity activity = activity();
		IMChatView view = new IMChatView(activity, "cv_open_peer");
		activity.setContentView(view);
		// idle lets layout and posted work run, so the list is filled before it is read.
		idle();
		assertEquals("cv_open_peer", text(view, "im_chat_title"));
		ListView list = find(view, "im_chat_list");
		// Rows follow history order with the oldest first: received on the left, sent on the
		// right, the tip last, and the list scrolled so the newest row, 2, is visible.
		assertEquals(3, list.getCount());
		assertEquals("older", text(row(list, 0), "im_item_left_text"));
		assertTrue(shown(row(list, 0), "im_item_time"));
		assertEquals("newer", text(row(list, 1), "im_item_right_text"));
		assertTrue(shown(row(list, 2), "im_item_tips"));
		assertEquals("a tip", text(row(list, 2), "im_item_tips"));
		assertEquals(2, list.getLastVisiblePosition());
	}

	@Test
	public void sendTextAppearsAndReachesPeerAndIncomingTextAppears() throws Exception {
		StubEnv.register("cv_text_peer", "pw");
		StubEnv.register("cv_text_me", "pw");
		Activity activity = activity();
		IMChatView view = new IMChatView(activity, "cv_text_peer");
		activity.setContentView(view);
		ListView list = find(view, "im_chat_list");
		EditText edit = find(view, "im_chat_edit");
		edit.setText("hello peer");
		send(view, IMMyself::getLastSendTextTimeMillis);
		// The text box is expected to be empty right after the click, before the send completes.
		assertEquals("", edit.getText().toString());
		StubEnv.await(() -> list.getCount() == 1, 10000);
		assertEquals("hello peer", text(row(list, 0), "im_item_right_text"));
		// The sending mark hides when the send completes, and the missing resend mark shows it
		// succeeded.
		StubEnv.await(() -> !shown(row(list, 0), "im_item_sending"), 10000);
		assertFalse(shown(row(list, 0), "im_item_right_resend"));

		receiveFromElsewhere("cv_text_peer", "cv_text_me", "hello me");
		StubEnv.await(() -> list.getCount() == 2, 10000);
		assertEquals("hello me", text(row(list, 1), "im_item_left_text"));
		// The incoming text is appended as row 1, and the list scrolls to it.
		assertEquals(1, list.getLastVisiblePosition());

		String[] got = new String[1];
		IMMyself.setOnReceiveTextListener(new IMMyself.OnReceiveTextListener() {
			public void onReceiveText(String customUserID, String content, long serverSendTime) {
				got[0] = customUserID + ":" + content;
			}

			public void onReceiveSystemText(String content, long serverSendTime) {
			}
		});
		// Switching the SDK login to the peer lets the test see the earlier text arrive with
		// cv_text_me as the sender.
		StubEnv.login("cv_text_peer", "pw");
		StubEnv.await(() -> got[0] != null, 10000);
		assertEquals("cv_text_me:hello peer", got[0]);
	}

	@Test
	public void emoticonKeyGoesToTextBoxAndShowsAsPicture() throws Exception {
		StubEnv.register("cv_emo_peer", "pw");
		StubEnv.register("cv_emo_me", "pw");
		Activity activity = activity();
		IMChatView view = new IMChatView(activity, "cv_emo_peer");
		activity.setContentView(view);
		find(view, "im_chat_emotion_btn").performClick();
		idle();
		assertTrue(shown(view, "im_chat_emotion_panel"));
		ViewPager pager = find(view, "im_chat_emotion_pager");
		// The first pager page holds the emoticon keys; emo_1 is clicked there.
		find(pager.getChildAt(0), "emo_1").performClick();
		EditText edit = find(view, "im_chat_edit");
		StubEnv.await(() -> edit.getText().length() > 0, 5000);
		// The key inserts its code text into the box; once sent, the bubble renders that code as
		// one ImageSpan.
		assertEquals("{e01}", edit.getText().toString());

		send(view, IMMyself::getLastSendTextTimeMillis);
		ListView list = find(view, "im_chat_list");
		StubEnv.await(() -> list.getCount() == 1, 10000);
		CharSequence bubble = ((TextView) find(row(list, 0), "im_item_right_text")).getText();
		assertEquals(1, ((Spanned) bubble).getSpans(0, bubble.length(), ImageSpan.class).length);
	}

	/** Runs what is due on the main looper (layout, posted UI work). */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's send listener: keeps "customUserID:text" of a sent text, "error" on a failure. */
	private static final class SendReport implements IMChatView.OnSendMessageListener {
		/**
		 * volatile, because SDK callbacks may run off the test thread that polls last.
		 */
		volatile String last;

		public void onSendTextSuccess(String text, long messageId, String customUserId, long serverSendTime) {
			last = customUserId + ":" + text;
		}

		public void onSendBitmapSuccess(String fileId, long messageId, String customUserId, long serverSendTime) {
		}

		public void onSendRecordingSuccess(String fileId, long messageId, String customUserId, long serverSendTime) {
		}

		public void onSendError(String error) {
			last = "error";
		}
	}

	/** Waits until the last send is a second old: the SDK sends at most one text or picture a second. */
	private static void throttled(LongSupplier lastSendTimeMillis) {
		// Waits until the current time minus the last send time reaches 1000 ms. Example: a last
		// send at t=5000 lets the next one go at t>=6000; a last time of 0 passes at once.
		StubEnv.await(() -> System.currentTimeMillis() - lastSendTimeMillis.getAsLong() >= 1000, 3000);
	}

	private static void send(View view, LongSupplier lastSendTimeMillis) {
		// Uses the last-send getter of whichever API the view sends through (IMMyself or
		// IMMyselfGroup).
		throttled(lastSendTimeMillis);
		find(view, "im_chat_send").performClick();
	}

	/** Lets ms of real time pass while the main looper runs (the SDK's timers tick meanwhile). */
	private static void pass(long ms) {
		long start = System.currentTimeMillis();
		// The limit is ms plus one second, so the elapsed-time condition always ends the wait
		// first.
		StubEnv.await(() -> System.currentTimeMillis() - start >= ms, ms + 1000);
	}

	private static void touch(View v, int action, float x, float y) {
		// Each call obtains a new event with down time and event time 0 and no meta state; only
		// the action and the position vary.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void holdRecordSendsVoiceSlideOffCancelsAndBubblePlays() throws Exception {
		StubEnv.register("cv_voice_peer", "pw");
		StubEnv.register("cv_voice_me", "pw");
		// Every media source reports a 60000 ms duration, so the shadow player can start and
		// report that it is playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Activity activity = activity();
		IMChatView view = new IMChatView(activity, "cv_voice_peer");
		activity.setContentView(view);
		// Switches the input bar to voice mode, so the hold-to-record button is shown.
		find(view, "im_chat_voice_toggle").performClick();
		idle();
		View record = find(view, "im_chat_record_btn");
		View button = find(record, "im_cusbtn");
		assertTrue(button.isShown());

		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// While the button is held, its label and the dialog hint switch to their recording texts.
		assertEquals("松开 结束", text(record, "im_tv"));
		assertEquals("手指上滑，取消发送", text(dialog.getWindow().getDecorView(), "im_record_hint"));
		// Holding for two seconds gives a recording whose bubble reads 2".
		pass(2000);
		touch(button, MotionEvent.ACTION_UP, 5, 5);
		assertFalse(dialog.isShowing());
		assertEquals("按住 说话", text(record, "im_tv"));
		ListView list = find(view, "im_chat_list");
		StubEnv.await(() -> list.getCount() == 1 && shown(row(list, 0), "chatting_item_right_audio"), 10000);
		assertEquals("2\"", text(row(list, 0), "im_item_right_text"));

		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		find(row(list, 0), "right_content_p").performClick();
		StubEnv.await(() -> player[0] != null && player[0].isPlaying(), 5000);

		pass(500); // presses within 500 ms of a release are ignored
		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		// Moving the finger to y = -500, far above the button, switches the hint to the cancel
		// text. Releasing there drops the recording, so the count stays 1.
		touch(button, MotionEvent.ACTION_MOVE, 5, -500);
		assertTrue(dialog.isShowing());
		assertEquals("松开手指，取消发送", text(dialog.getWindow().getDecorView(), "im_record_hint"));
		touch(button, MotionEvent.ACTION_UP, 5, -500);
		pass(1000);
		assertEquals(1, list.getCount());

		touch(button, MotionEvent.ACTION_DOWN, 5, 5); // a parent takes the gesture: it is cancelled
		pass(1000);
		// ACTION_CANCEL hides the dialog, resets the label and sends nothing, which the unchanged
		// count checks a second later.
		touch(button, MotionEvent.ACTION_CANCEL, 5, 5);
		assertFalse(dialog.isShowing());
		assertEquals("按住 说话", text(record, "im_tv"));
		pass(1000);
		assertEquals(1, list.getCount());
	}

	/** The host picks a picture from the gallery and forwards the result to the view. */
	private static void pickPicture(Activity activity, View view, int color, LongSupplier lastSendTimeMillis) {
		throttled(lastSendTimeMillis);
		find(view, "im_chat_picture_btn").performClick();
		// The click starts a GET_CONTENT activity for result; its request code is needed to answer
		// it.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		// A 40x30 solid bitmap in the given color, encoded as PNG.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The URI is named after the color, so each call serves a distinct image. The view then
		// gets it as the host activity would pass it back through onActivityResult.
		Uri uri = Uri.parse("content://gallery/" + color);
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		((BaseChatView) view).onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
	}

	@Test
	public void sendPictureThenIncomingPictureShowsImageAndPreview() throws Exception {
		StubEnv.register("cv_pic_peer", "pw");
		StubEnv.register("cv_pic_me", "pw");
		Activity activity = activity();
		IMChatView view = new IMChatView(activity, "cv_pic_peer");
		activity.setContentView(view);
		ListView list = find(view, "im_chat_list");
		pickPicture(activity, view, Color.RED, IMMyself::getLastSendTextTimeMillis);
		// The outgoing picture appears in the right image box; the sending mark hiding shows the
		// upload finished.
		StubEnv.await(() -> list.getCount() == 1 && shown(row(list, 0), "im_item_right_image_box"), 10000);
		StubEnv.await(() -> !shown(row(list, 0), "im_item_sending"), 10000);
		assertFalse(shown(row(list, 0), "im_item_right_resend"));

		// The peer sends a picture back; it arrives at my next login, with the view still open.
		StubEnv.login("cv_pic_peer", "pw");
		Bitmap blue = Bitmap.createBitmap(60, 50, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		boolean[] sent = new boolean[1];
		throttled(IMMyself::getLastSendTextTimeMillis);
		// Only onSuccess is acted on. A failure leaves sent false, and the wait below then runs
		// out.
		IMMyself.sendBitmap(blue, "cv_pic_me", 10, new IMMyself.OnActionProgressListener() {
			public void onSuccess() {
				sent[0] = true;
			}

			public void onProgress(double percent) {
			}

			public void onFailure(String error) {
			}
		});
		StubEnv.await(() -> sent[0], 10000);
		StubEnv.login("cv_pic_me", "pw");
		// After the login back, the still-open view adds the picture as a left row.
		StubEnv.await(() -> list.getCount() == 2 && shown(row(list, 1), "im_item_left_image_box"), 10000);
		View incoming = row(list, 1);
		// Waits until the download has put a bitmap in place; after that, the progress indicator
		// and the mask must be hidden.
		StubEnv.await(() -> ((ImageView) find(incoming, "im_item_left_image")).getDrawable() instanceof BitmapDrawable, 10000);
		assertFalse(shown(incoming, "im_item_left_image_progress"));
		assertFalse(shown(incoming, "im_item_left_image_mask"));

		// Tapping the picture opens a PopupWindow preview that shows the same image.
		find(incoming, "im_item_left_image").performClick();
		PopupWindow preview = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(preview.isShowing());
		assertTrue(((ImageView) find(preview.getContentView(), "imimg_image")).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void failedTextShowsResendMarkAndTapSendsItAgain() throws Exception {
		StubEnv.register("cv_resend_me", "pw");
		Activity activity = activity();
		IMChatView view = new IMChatView(activity, "cv_resend_peer");
		activity.setContentView(view);
		SendReport reported = new SendReport();
		// The host listener records "error" on failure and "peer:text" on a text success.
		view.setOnSendMessageListener(reported);
		ListView list = find(view, "im_chat_list");
		((EditText) find(view, "im_chat_edit")).setText("are you there");
		send(view, IMMyself::getLastSendTextTimeMillis);
		// the peer has no account yet, so the send fails
		StubEnv.await(() -> "error".equals(reported.last), 10000);
		StubEnv.await(() -> shown(row(list, 0), "im_item_right_resend"), 10000);

		StubEnv.register("cv_resend_peer", "pw");
		// The peer now exists and cv_resend_me is logged in again, so tapping the resend mark
		// sends the same text.
		StubEnv.login("cv_resend_me", "pw");
		throttled(IMMyself::getLastSendTextTimeMillis);
		find(row(list, 0), "im_item_right_resend").performClick();
		StubEnv.await(() -> reported.last.startsWith("cv_resend_peer:"), 10000);
		assertEquals("cv_resend_peer:are you there", reported.last);
		// The resend reuses the failed row instead of adding one, so the count stays 1.
		StubEnv.await(() -> list.getCount() == 1 && !shown(row(list, 0), "im_item_sending"), 10000);
		assertFalse(shown(row(list, 0), "im_item_right_resend"));
		assertEquals("are you there", text(row(list, 0), "im_item_right_text"));
	}

	@Test
	public void avatarTapAndCustomRowsReachHostListeners() throws Exception {
		StubEnv.register("cv_host_peer", "pw");
		StubEnv.register("cv_host_me", "pw");
		receiveFromElsewhere("cv_host_peer", "cv_host_me", "hi");
		StubEnv.Result custom = StubEnv.result();
		throttled(IMMyself::getLastSendTextTimeMillis);
		IMMyselfCustomMessage.sendText(true, "a card", "cv_host_peer", 10, custom);
		assertEquals(null, custom.await());
		// The custom text and the custom tips become rows that the view fills through the host's
		// init listeners.
		IMMyselfCustomMessage.sendTipsText("a notice", "cv_host_peer");

		Activity activity = activity();
		IMChatView view = new IMChatView(activity, "cv_host_peer");
		List<String> calls = new ArrayList<>();
		// The listeners are set before setContentView, so they are in place when the rows are
		// first bound.
		view.setOnHeadPhotoClickListener((v, customUserID) -> calls.add("avatar " + customUserID));
		view.setOnChatCustomTipsViewInitListener((customView, content, received) -> calls.add("tips " + content));
		view.setOnChatCustomChatViewInitListener((customView, content, received) -> calls.add("card " + content));
		activity.setContentView(view);
		idle();
		ListView list = find(view, "im_chat_list");
		// Row 0 is the received text, row 1 the custom card and row 2 the custom tips row.
		assertEquals(3, list.getCount());
		assertTrue(shown(row(list, 1), "im_item_right_custom"));
		assertTrue(shown(row(list, 2), "im_item_custom_tips"));
		find(row(list, 0), "im_item_left_avatar").performClick();
		assertTrue(calls.toString(), calls.contains("avatar cv_host_peer"));
		assertTrue(calls.toString(), calls.contains("tips a notice"));
		assertTrue(calls.toString(), calls.contains("card a card"));
	}

	@Test
	public void groupViewShowsNameAndSendsAndReceives() throws Exception {
		StubEnv.register("cv_group_peer", "pw");
		StubEnv.register("cv_group_me", "pw");
		// The callback writes either the id or the error text into the same slot, so the wait ends
		// either way.
		Object[] groupID = new Object[1];
		IMMyselfGroup.createGroup("Team Alpha", new IMMyself.OnActionResultListener() {
			public void onSuccess(Object result) {
				groupID[0] = result;
			}

			public void onFailure(String error) {
				groupID[0] = error;
			}
		});
		StubEnv.await(() -> groupID[0] != null, 10000);
		String group = (String) groupID[0];
		StubEnv.Result added = StubEnv.result();
		IMMyselfGroup.addMember(group, "cv_group_peer", added);
		assertEquals(null, added.await());

		Activity activity = activity();
		IMGroupChatView view = new IMGroupChatView(activity, group);
		SendReport reported = new SendReport(); // a group view has no customUserID: a sent recording must not break it
		view.setOnSendMessageListener(reported);
		activity.setContentView(view);
		idle();
		assertEquals("Team Alpha", text(view, "im_chat_title"));
		ListView list = find(view, "im_chat_list");
		// The group view may already show history, so later rows are counted from before.
		int before = list.getCount();

		((EditText) find(view, "im_chat_edit")).setText("hello team");
		// Group sends are throttled on IMMyselfGroup's last send time, not on IMMyself's.
		send(view, IMMyselfGroup::getLastSendTextTimeMillis);
		StubEnv.await(() -> list.getCount() == before + 1, 10000);
		assertEquals("hello team", text(row(list, before), "im_item_right_text"));

		// toteamid carries the group id as a bare JSON number.
		sendFromElsewhere("cv_group_peer", CommandType.IM_CMD_IM_SEND_TEAM_MSG, "{\"msgtype\":0,\"toteamid\":" + group
				+ ",\"msgcontent\":\"hello all\"}");
		StubEnv.await(() -> list.getCount() == before + 2, 10000);
		assertEquals("hello all", text(row(list, before + 1), "im_item_left_text"));

		find(view, "im_chat_voice_toggle").performClick();
		idle();
		View button = find(find(view, "im_chat_record_btn"), "im_cusbtn");
		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		// Even a 300 ms hold sends a voice row; the host listener must stay silent, so last
		// remains null.
		pass(300);
		touch(button, MotionEvent.ACTION_UP, 5, 5);
		StubEnv.await(() -> list.getCount() == before + 3 && !shown(row(list, before + 2), "im_item_sending"), 10000);
		assertTrue(shown(row(list, before + 2), "chatting_item_right_audio"));
		assertFalse(shown(row(list, before + 2), "im_item_right_resend"));
		assertEquals(null, reported.last);

		// Picture sending from the group view goes through the same gallery flow.
		pickPicture(activity, view, Color.GREEN, IMMyselfGroup::getLastSendTextTimeMillis);
		StubEnv.await(() -> list.getCount() == before + 4 && !shown(row(list, before + 3), "im_item_sending"), 10000);
		assertTrue(shown(row(list, before + 3), "im_item_right_image_box"));
		assertFalse(shown(row(list, before + 3), "im_item_right_resend"));
	}

	/** Shows view in activity and sends a text from it, so that a sent row is bound; the view is then only weakly held. */
	private static WeakReference<BaseChatView> showAndSend(Activity activity, BaseChatView view, LongSupplier lastSendTimeMillis) {
		activity.setContentView(view);
		ListView list = find(view, "im_chat_list");
		((EditText) find(view, "im_chat_edit")).setText("bye");
		send(view, lastSendTimeMillis);
		StubEnv.await(() -> list.getCount() == 1 && !shown(row(list, 0), "im_item_sending"), 10000);
		return new WeakReference<>(view);
	}

	@Test
	public void leftViewsAreLetGoAndAViewBackOnScreenCatchesUp() throws Exception {
		StubEnv.register("cv_leave_peer", "pw");
		StubEnv.register("cv_leave_me", "pw");
		String group = GroupsTest.create("Team Leave");
		Activity activity = activity();
		// Each view sends once, so its rows are bound, and is then replaced by a third view.
		WeakReference<BaseChatView> chat = showAndSend(activity, new IMChatView(activity, "cv_leave_peer"), IMMyself::getLastSendTextTimeMillis);
		WeakReference<BaseChatView> team = showAndSend(activity, new IMGroupChatView(activity, group), IMMyselfGroup::getLastSendTextTimeMillis);
		IMChatView back = new IMChatView(activity, "cv_leave_peer"); // the host moves on to another chat view
		activity.setContentView(back);
		// Up to 50 rounds of gc and idle; the loop stops as soon as both references are cleared.
		for (int i = 0; i < 50 && (chat.get() != null || team.get() != null); i++) {
			System.gc();
			idle();
		}
		// Both replaced views must be collectable, so nothing the SDK keeps may hold them
		// strongly.
		assertNull(chat.get());
		assertNull(team.get());

		ListView list = find(back, "im_chat_list"); // off screen while a text comes, then back
		// Replacing the content detaches back while the text arrives.
		activity.setContentView(new View(activity));
		receiveFromElsewhere("cv_leave_peer", "cv_leave_me", "while away");
		activity.setContentView(back);
		idle();
		// Once shown again, the list has caught up: row 0 is the earlier "bye" sent from the first
		// view, and row 1 is the text received while detached.
		assertEquals(2, list.getCount());
		assertEquals("while away", text(row(list, 1), "im_item_left_text"));
	}
}
