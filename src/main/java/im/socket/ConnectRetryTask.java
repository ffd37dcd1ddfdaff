/*
 * After a failed connect, restarts the delay of 3 before nextIMAddressTask runs, dropping any
 * earlier schedule.
 */
package im.socket;

import am.client.core.app.env.AppEnv;

final class ConnectRetryTask implements Runnable {
	private DTSocket owner;

	ConnectRetryTask(DTSocket owner) {
		this.owner = owner;
	}

	public final void run() {
		AppEnv.removeCallbacks(owner.nextIMAddressTask);
		AppEnv.postDelayed(3, owner.nextIMAddressTask);
	}
}
