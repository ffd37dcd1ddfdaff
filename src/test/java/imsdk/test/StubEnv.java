/*
 * Shared helpers for the Robolectric tests: start one StubServer per JVM and point the SDK at it
 * through system properties, drive the SDK's register and login flows, and wait for asynchronous
 * outcomes by running the main looper. Result collects one SDK action outcome and await is the
 * single waiting primitive every other helper uses, failing the test on timeout. register and
 * login both go through connectAs, which logs out, re-initializes and waits for the socket before
 * setting credentials. request writes raw protocol frames so a test can act as a second client
 * beside the SDK.
 */
package imsdk.test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import am.imsdk.audio.AppSettings;
import am.imsdk.command.CommandFactory;
import am.imsdk.command.CommandType;
import im.socket.DTSocket;
import am.imsdk.t.DTTool;
import android.os.Looper;
import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import org.robolectric.RuntimeEnvironment;
import imsdk.stub.StubServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: one stand-in IM/file server per JVM (per Robolectric sandbox), and waiting on the main looper. */
public final class StubEnv {

	public static final String APP_KEY = "TestAppKey0123456789abcd";

	/**
	 * Created on first use by server() and kept for the rest of the JVM, so accounts registered by
	 * one test are still there in later ones.
	 */
	private static StubServer server;

	/** An action listener that records null on success or the failure text. */
	public static final class Result implements IMMyself.OnActionListener {
		/**
		 * Volatile so writes made by a callback on any thread are seen by the polling loop in
		 * await.
		 */
		volatile boolean done;
		volatile String error;

		public void onSuccess() {
			done = true;
		}

		public void onFailure(String e) {
			// String.valueOf turns a null failure text into "null", so every failure reads as
			// non-null and is never taken for success.
			error = String.valueOf(e);
			done = true;
		}

		/** Waits for the outcome: null on success, else the failure text. */
		public String await() {
			// Returns null only when onSuccess came first and no failure was recorded; fails the
			// test after 20 seconds.
			StubEnv.await(() -> done, 20000);
			return error;
		}
	}

	public static Result result() {
		return new Result();
	}

	/** Starts the SDK against the stand-in and registers (and so logs in) a new user. */
	public static void register(String customUserID, String password) {
		connectAs(customUserID, password);
		Result r = result();
		IMMyself.register(10, r);
		assertNull(r.await());
		// Returns only once a setup id is stored, so the callers start from a session whose login
		// steps are done.
		await(() -> AppSettings.getInstance().getSetupId() != 0, 10000);
	}

	/** Waits out the SDK's one send a second, counted from its last send. */
	public static void awaitSendAllowed() {
		// With the last send at time t, this returns once the clock reaches t + 1000 ms, failing
		// if that takes over 5 seconds.
		await(() -> System.currentTimeMillis() - IMMyself.getLastSendTextTimeMillis() >= 1000, 5000);
	}

	/** Logs out whoever is logged in, then logs in an existing user. */
	public static void login(String customUserID, String password) {
		connectAs(customUserID, password);
		Result r = result();
		IMMyself.login(false, 10, r);
		assertNull(r.await());
	}

	private static void connectAs(String customUserID, String password) {
		server();
		// Logging out before init ends any earlier session, so a switch between users starts from
		// a logged-out state.
		IMMyself.logout();
		IMSDK.init(RuntimeEnvironment.getApplication(), APP_KEY);
		// The credentials are set only after the socket is connected; register or login follows
		// directly.
		await(() -> CommandFactory.getInstance().getStatus() == DTSocket.Status.Connected, 10000);
		IMMyself.setCustomUserID(customUserID);
		IMMyself.setPassword(password);
	}

	/** Logs the user in on a second, raw connection, as another device would; returns that connection. */
	public static Socket loginElsewhere(String customUserID, String password) throws IOException {
		// A separate socket, not the SDK's connection, so the server sees two connections for the
		// same user.
		Socket socket = new Socket("127.0.0.1", server().getImPort());
		// The password is sent MD5-hashed, as the SDK's own login sends it.
		request(socket, CommandType.IM_CMD_USER_PURE, "{\"login\":1,\"platform\":\"a\",\"cid\":\"" + customUserID + "\",\"password\":\""
				+ DTTool.getMD5String(password) + "\",\"appkey\":\"" + APP_KEY + "\",\"ntype\":0}");
		return socket;
	}

	/** Sends one request frame on a raw connection and returns the reply body. */
	public static String request(Socket socket, CommandType type, String json) throws IOException {
		byte[] body = json.getBytes("UTF-8");
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// Header of 24 bytes, all big-endian: length (24 plus the body), command type, version 1,
		// sequence 1, error code 0, sender uid 0, compress flag 0.
		out.writeShort(24 + body.length);
		out.writeShort(type.getValue());
		out.writeShort(1);
		out.writeShort(1);
		out.writeInt(0);
		out.writeLong(0);
		out.writeInt(0);
		out.write(body);
		out.flush();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// The length field counts itself, so only length - 2 bytes follow it.
		byte[] reply = new byte[in.readUnsignedShort() - 2];
		in.readFully(reply);
		// The body begins 22 bytes into what was read (24-byte header minus the 2 length bytes);
		// for a 10-byte body the length is 34, 32 bytes are read and the body is bytes 22 to 31.
		return new String(reply, 22, reply.length - 22, "UTF-8");
	}

	private StubEnv() {
	}

	/** Starts the stand-in server on free ports once, and points the SDK at it (AppEnv overlays "imsdk.*" system properties). */
	public static synchronized StubServer server() {
		if (server == null) {
			try {
				server = StubServer.start();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		// Set on every call, not only on start, so each init in every test reads the same server
		// address.
		System.setProperty("imsdk.im_ip", "127.0.0.1");
		System.setProperty("imsdk.im_port", String.valueOf(server.getImPort()));
		System.setProperty("imsdk.file_url", "http://127.0.0.1:" + server.getHttpPort());
		return server;
	}

	/**
	 * Runs the main looper until cond holds; fails after ms milliseconds. The looper clock is advanced with the
	 * real time that passes, so the SDK's delayed tasks (timeouts, retries) fire as they would on a device.
	 */
	public static void await(BooleanSupplier cond, long ms) {
		// advanced is how far the looper clock has been moved, kept apart from the real time
		// passed.
		long start = System.currentTimeMillis(), advanced = 0;
		while (true) {
			long now = System.currentTimeMillis() - start;
			// At most 100 ms a step: after the main thread stalled (e.g. loading classes), the replies
			// other threads posted meanwhile run before the clock reaches the SDK's timeouts.
			long step = Math.min(now - advanced, 100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			advanced += step;
			// Checked before the timeout test, so a condition that becomes true on the last pass
			// still counts.
			if (cond.getAsBoolean()) {
				return;
			}
			if (now > ms) {
				fail("condition not met within " + ms + " ms");
			}
			try {
				// The short sleep lets other threads deliver replies between passes.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// The interrupt flag is restored before failing, so the runner still sees it.
				Thread.currentThread().interrupt();
				fail("interrupted");
			}
		}
	}
}
