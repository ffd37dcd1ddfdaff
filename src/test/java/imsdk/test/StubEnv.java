package imsdk.test;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import imsdk.stub.StubServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: one stand-in IM/file server per JVM (per Robolectric sandbox), and waiting on the main looper. */
public final class StubEnv {

	private static StubServer server;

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
		long start = System.currentTimeMillis(), advanced = 0;
		while (true) {
			long now = System.currentTimeMillis() - start;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - advanced));
			advanced = now;
			if (cond.getAsBoolean()) {
				return;
			}
			if (now > ms) {
				fail("condition not met within " + ms + " ms");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				fail("interrupted");
			}
		}
	}
}
