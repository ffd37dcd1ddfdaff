/*
 * Body of the receive thread: runs recvLoop on the given socket.
 */
package im.socket;

final class RecvLoopTask implements Runnable {
	private DTSocket owner;
	RecvLoopTask(DTSocket owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.recvLoop();
	}
}
