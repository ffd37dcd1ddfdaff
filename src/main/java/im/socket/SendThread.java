/*
 * Daemon thread that carries a cancel flag and the receive thread paired with it, so its owner can
 * stop the thread and find its receiver.
 */
package im.socket;

/**
 * Connects and writes queued commands. getRecvThread gives the receive thread it started.
 */
final class SendThread extends Thread {
	/**
	 * Volatile so that a loop on this thread sees cancel() even when another thread calls it. The
	 * same holds for recvThread below.
	 */
	private volatile boolean canceled = false;
	private volatile RecvThread recvThread = null;

	SendThread(Runnable runnable) {
		super(runnable);
		setDaemon(true);
	}

	/** Interrupts too, so a thread waiting on the send queue does not take another command. */
	void cancel() {
		canceled = true;
		interrupt();
	}

	boolean isCanceled() {
		return canceled;
	}

	void setRecvThread(RecvThread thread) {
		recvThread = thread;
	}

	Thread getRecvThread() {
		return recvThread;
	}
}
