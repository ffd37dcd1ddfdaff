package am.core.jni;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The one TCP connection to the IM server. Sending and receiving run on different threads.
 */
public final class IMProtocol {
	private static volatile Socket sSocket = null;

	/** Closes any earlier socket, then connects. Returns 0 on success, -1 on failure. */
	public static int InitIMSDK(String host, int port) {
		CloseIMSDK();
		Socket socket = new Socket();
		sSocket = socket;
		try {
			socket.connect(new InetSocketAddress(host, port), 2500);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Blocks until data arrives. Returns the byte count, or -1 on end of stream or error. */
	public static int RecvIMSDK(byte[] buf, int off, int len) {
		Socket socket = sSocket;
		if (socket == null) {
			return -1;
		}
		try {
			return socket.getInputStream().read(buf, off, len);
		} catch (IOException e) {
			return -1;
		}
	}

	/** Returns 0 when all bytes were written, -1 otherwise. */
	public static int SendIMSDK(byte[] buf, int off, int len) {
		Socket socket = sSocket;
		if (socket == null) {
			return -1;
		}
		try {
			OutputStream out = socket.getOutputStream();
			out.write(buf, off, len);
			out.flush();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Closes the connection; a thread blocked in RecvIMSDK then gets -1. */
	public static void CloseIMSDK() {
		Socket socket = sSocket;
		sSocket = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
