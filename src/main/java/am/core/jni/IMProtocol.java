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
	/** The socket the calling thread connected, inherited by the receive thread it starts: a thread of an earlier connection must not take a newer one's bytes. */
	private static final InheritableThreadLocal<Socket> sThreadSocket = new InheritableThreadLocal<Socket>();

	/** Closes any earlier socket, then connects. Returns 0 on success, -1 on failure. */
	public static int InitIMSDK(String host, int port) {
		Socket socket = new Socket();
		Socket old;
		synchronized (IMProtocol.class) {
			old = sSocket;
			sSocket = socket;
		}
		sThreadSocket.set(socket);
		close(old);
		try {
			socket.connect(new InetSocketAddress(host, port), 2500);
			// A later attempt or a close replaced this socket meanwhile.
			return sSocket == socket ? 0 : -1;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Blocks until data arrives. Returns the byte count, or -1 on end of stream or error. */
	public static int RecvIMSDK(byte[] buf, int off, int len) {
		Socket socket = sThreadSocket.get();
		if (socket == null || socket != sSocket) {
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
		Socket socket;
		synchronized (IMProtocol.class) {
			socket = sSocket;
			sSocket = null;
		}
		close(socket);
	}

	private static void close(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
