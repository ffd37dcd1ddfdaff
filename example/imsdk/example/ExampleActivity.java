/*
 * Sets connection defaults, initializes the SDK and signs in the user named by the intent's "me"
 * extra. It tries register first and falls back to login when that id already exists. On success
 * it shows a chat view with the user in the "other" extra; any other failure message is kept in
 * error for the caller to inspect.
 */
package imsdk.example;

import android.app.Activity;
import android.os.Bundle;
import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.views.IMChatView;

/** A host app's Activity: points the SDK at the stand-in, logs in a user (registering at first) and shows the chat with another. */
public class ExampleActivity extends Activity implements IMMyself.OnActionListener {

	public static final String APP_KEY = "ExampleAppKey0123456789a", PASSWORD = "secret1";

	public IMChatView chatView;
	public String error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The properties setting: the asset imsdk.properties, overlaid by system properties imsdk.<key>.
		setDefault("im_ip", "127.0.0.1");
		setDefault("im_port", "9000");
		setDefault("file_url", "http://127.0.0.1:9001");
		IMSDK.init(getApplicationContext(), APP_KEY);
		IMMyself.setCustomUserID(getIntent().getStringExtra("me"));
		IMMyself.setPassword(PASSWORD);
		// The outcome arrives later through onSuccess or onFailure, so chatView is still null when
		// onCreate returns.
		IMMyself.register(10, this);
	}

	public void onSuccess() {
		chatView = new IMChatView(this, getIntent().getStringExtra("other"));
		setContentView(chatView);
	}

	public void onFailure(String e) {
		// Only this exact message triggers the login retry, which reports to the same listener; a
		// failure from that login then lands in error.
		if ("CustomUserID Already Exist".equals(e)) {
			IMMyself.login(false, 10, this);
		} else {
			error = e;
		}
	}

	private static void setDefault(String key, String value) {
		if (System.getProperty("imsdk." + key) == null) {
			System.setProperty("imsdk." + key, value);
		}
	}
}
