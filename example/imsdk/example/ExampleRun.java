/*
 * A Robolectric test that drives ExampleActivity through three sign-ins to show one message round
 * trip. The first user signs in once so the id exists. The second signs in and sends text through
 * the chat view's own edit box and send button. Then the first signs in again and waits for both
 * the receive callback and a non-empty chat list. Each session ends with logout so the next start
 * signs in afresh, and every wait goes through StubEnv.await with the bound 20000.
 */
package imsdk.example;

import static org.junit.Assert.assertNull;

import am.imsdk.R;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import imsdk.data.IMMyself;
import imsdk.test.StubEnv;
import imsdk.views.IMChatView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs ExampleActivity against the stand-in (see README) as bob, then as alice, who types and sends a text in her chat
 * view, then as bob again, who receives it; prints what it did.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() {
		// The first start registers this id; every later start with it gets the already-exist
		// failure and logs in instead.
		start("bob", "alice").finish(); // bob exists from here on
		IMMyself.logout();

		ExampleActivity alice = start("alice", "bob");
		String text = "Hello bob, this is alice.";
		// A one-element array so the anonymous listener can store a result the lambda below reads;
		// null means nothing reported yet.
		String[] sent = new String[1];
		alice.chatView.setOnSendMessageListener(new IMChatView.OnSendMessageListener() {
			public void onSendTextSuccess(String t, long messageId, String customUserId, long serverSendTime) {
				sent[0] = "sent \"" + t + "\" to " + customUserId;
			}

			public void onSendBitmapSuccess(String fileId, long messageId, String customUserId, long serverSendTime) {
			}

			public void onSendRecordingSuccess(String fileId, long messageId, String customUserId, long serverSendTime) {
			}

			public void onSendError(String e) {
				sent[0] = "sending failed: " + e;
			}
		});
		((EditText) alice.findViewById(R.id.im_chat_edit)).setText(text);
		alice.findViewById(R.id.im_chat_send).performClick();
		StubEnv.await(() -> sent[0] != null, 20000);
		System.out.println(sent[0]);
		alice.finish();
		IMMyself.logout();

		String[] received = new String[1];
		// Set before the next start so the listener is already in place when that user logs in.
		IMMyself.setOnReceiveTextListener(new IMMyself.OnReceiveTextListener() {
			public void onReceiveText(String from, String content, long serverSendTime) {
				received[0] = "received \"" + content + "\" from " + from;
			}

			public void onReceiveSystemText(String content, long serverSendTime) {
			}
		});
		ListView bobsList = start("bob", "alice").findViewById(R.id.im_chat_list);
		// Waits for both the callback and a non-empty list, not just one of them.
		StubEnv.await(() -> received[0] != null && bobsList.getCount() > 0, 20000);
		System.out.println(received[0] + "; bob's chat view lists " + bobsList.getCount() + " message(s)");
	}

	/** Starts the Activity as user me chatting with other, and waits for its chat view. */
	private static ExampleActivity start(String me, String other) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class);
		ExampleActivity a = Robolectric.buildActivity(ExampleActivity.class, intent.putExtra("me", me).putExtra("other", other)).setup().get();
		// onSuccess sets chatView and onFailure sets error, so one of them turns non-null once the
		// register-or-login chain ends; assertNull then fails the test on any sign-in error.
		StubEnv.await(() -> a.chatView != null || a.error != null, 20000);
		assertNull(a.error);
		System.out.println("logged in as " + IMMyself.getCustomUserID() + ", chat view on screen, title \""
				+ ((TextView) a.findViewById(R.id.im_chat_title)).getText() + "\"");
		return a;
	}
}
