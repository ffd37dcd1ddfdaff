/*
 * Sends a RootHttpRequest over HttpURLConnection and reads the whole response body into memory. A
 * body makes it a POST written in 8 KB chunks; without one, the connection's default GET is used.
 * execute blocks and returns the status and body, or null on an I/O failure. executeAsync does the
 * same work on a new thread and reports the outcome to an Action on the main thread.
 */
package am.imsdk.net.http;

import am.client.core.app.env.AppEnv;
import am.imsdk.action.Action;
import am.imsdk.t.DTLog;
import am.lib.core.net.http.RootHttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Runs RootHttpRequests over HttpURLConnection.
 */
public final class HttpHelper {
	public interface ResultListener {
		void onResult(HttpResult result);
	}

	/** Blocks the calling thread; returns null on an I/O failure. */
	public static HttpResult execute(RootHttpRequest request) {
		return execute(request, null);
	}

	/**
	 * Like execute, and reports to the action (if any) the percentage of the body sent, or of a
	 * GET's body received.
	 */
	private static HttpResult execute(RootHttpRequest request, Action action) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			// 15 s to connect and 30 s between reads; either timeout ends as an IOException and so
			// a null result.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}

			byte[] body = request.getBody();
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				// Fixed-length mode streams the body instead of buffering it, and sets
				// Content-Length.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				for (int offset = 0; offset < body.length; offset += 8192) {
					int count = Math.min(8192, body.length - offset);
					out.write(body, offset, count);
					if (action != null) {
						// Progress is reported after each chunk: a 20000-byte body reports 40.96,
						// 81.92 and 100.
						action.setProgress(100.0 * (offset + count) / body.length);
					}
				}
				out.close();
			}

			int code = connection.getResponseCode();
			// A status of 400 or higher is read from the error stream. That stream can be null
			// when there is no body, which leaves the body empty.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			long total = connection.getContentLength();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1;) {
					bytes.write(buffer, 0, count);
					// Download progress is reported only for GETs with a known length, and is
					// capped at 100 in case more bytes arrive than the declared length.
					if (action != null && body == null && total > 0) {
						action.setProgress(Math.min(100.0, 100.0 * bytes.size() / total));
					}
				}
				in.close();
			}
			return new HttpResult(code, bytes.toByteArray());
		} catch (IOException e) {
			DTLog.w("HttpHelper.execute error! url=" + request.getUrl() + " " + e);
			// null tells callers that the exchange failed before any status was known.
			return null;
		} finally {
			if (connection != null) {
				// Disconnecting on every path, failure included, releases the connection.
				connection.disconnect();
			}
		}
	}

	/**
	 * Runs the request on a background thread with its progress going to action.setProgress.
	 * Back on the main thread, an I/O failure fails the action with a network error, a status
	 * other than 200 fails it with the status, and a 200 result goes to listener. Nothing is
	 * reported once the action is over.
	 */
	public static void executeAsync(final RootHttpRequest request, final Action action,
			final ResultListener listener) {
		new Thread("HttpHelper") {
			@Override
			public void run() {
				final HttpResult result = execute(request, action);
				AppEnv.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						// An action that has already finished or failed gets nothing.
						if (action.isOver()) {
							return;
						}
						if (result == null) {
							action.failWithNetworkError();
						} else if (result.getCode() != 200) {
							// Any status other than 200, even 201 or 204, fails the action with
							// the code in the message.
							action.fail("HTTP error " + result.getCode());
						} else {
							listener.onResult(result);
						}
					}
				});
			}
		}.start();
	}
}
