/*
 * Holds a URL, headers kept in insertion order and an optional body; HttpHelper sends the headers
 * in that order.
 */
package am.lib.core.net.http;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request for HttpHelper.execute: a GET, or a POST once a body is set.
 */
public class RootHttpRequest {
	private final String url;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private byte[] body;

	public RootHttpRequest(String url) {
		this.url = url;
	}

	/** A null value is left out. */
	public void addHeader(String name, String value) {
		if (value != null) {
			// A repeated name replaces the earlier value and keeps its first position.
			headers.put(name, value);
		}
	}

	/** The body is sent as UTF-8. */
	public void setBody(String body) {
		this.body = body.getBytes(StandardCharsets.UTF_8);
	}

	public void setBody(byte[] body) {
		// The array is kept, not copied; null turns the request back into a GET.
		this.body = body;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public byte[] getBody() {
		return body;
	}
}
