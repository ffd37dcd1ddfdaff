/*
 * Runs the given runnable on a daemon thread, so the thread never keeps the process alive.
 */
package im.socket;

final class RecvThread extends Thread {
	RecvThread(Runnable runnable) {
		super(runnable);
		setDaemon(true);
	}
}
