/*
 * Holds a response's status code and raw body bytes; the array is kept and returned as given,
 * without copying.
 */
package am.imsdk.net.http;

import java.nio.charset.StandardCharsets;

/**
 * Status code and body of a completed HTTP exchange.
 */
public final class HttpResult {
	private final int code;
	private final byte[] bytes;

	public HttpResult(int code, byte[] bytes) {
		this.code = code;
		this.bytes = bytes;
	}

	public int getCode() {
		return code;
	}

	public byte[] getBytes() {
		return bytes;
	}

	/** The body decoded as UTF-8. */
	public String getBody() {
		// Decodes on each call; bytes that are not valid UTF-8 become replacement characters.
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
