/*
 * Keeps one connection to an IM server through the native IMProtocol calls, with the server
 * addresses stored in ServerConfig. connect or reconnect picks an address with selectIMAddress,
 * sets Connecting and starts a send thread running runConnection. That method connects, reports
 * Connected, starts a receive thread running recvLoop, then writes the commands that sendCommand
 * queues on the main thread. recvLoop splits incoming bytes into frames with 24-byte headers and
 * posts replies and pushes to the main thread. If Connected is not reached in time,
 * nextIMAddressTask moves to the next candidate address. closeSubThreads cancels the threads and
 * fails every queued and pending command.
 */
package im.socket;

import am.client.core.app.env.AppEnv;
import am.client.core.config.ServerConfig;
import am.core.jni.IMProtocol;
import am.imsdk.t.DTLog;

import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DTSocket {

	public static enum Status {
		None(0), Connecting(1), Connected(2);
		private final int code;

		private Status(int code) {
			this.code = code;
		}

		private int getCode() {
			return this.code;
		}
	}

	/**
	 * Assigned only by subclasses; until one does, getInstance logs and returns null.
	 */
	protected static volatile DTSocket sSingleton = null;

	public static DTSocket getInstance() {
		if (sSingleton == null) {
			DTLog.e("sSingleton is null");
		}
		return sSingleton;
	}

	private boolean mIsInitialized = false;
	private String mSISDomainName = "";
	private String mSISDefaultAddress = "";
	private String mDomainName = "";
	private String mDefaultIMAddress = "";
	private String mCurrentSISAddress = "";
	private String mCurrentIMAddress = "";
	private String mIpAddressOverride = "";
	private long mSessionId = 0;
	/**
	 * Compared with each command's sender UID before reply, timeout and SendFailureHandler
	 * callbacks run, so results for a previous user's commands are dropped.
	 */
	long mUID = 0;
	/**
	 * Seconds since the epoch when selectIMAddress last ran. retryWithNextIMAddress measures its
	 * 10-second wait from this value, and 0 means no address has been selected yet.
	 */
	private long mLastTryConnectTime = 0;
	/**
	 * Guards mStatus and mSendThread. A thread that also locks mSendQueue or mPendingCommands
	 * takes mLock first.
	 */
	Object mLock = new Object();
	/**
	 * Only the thread stored here may act. A thread that finds itself replaced or cancelled
	 * returns, and this is how closeSubThreads stops both loops.
	 */
	SendThread mSendThread = null;
	private Status mStatus = Status.None;
	/**
	 * 50 * 1024 = 51200 bytes. The 2-byte length field can reach 65535, so recvLoop rejects any
	 * frame longer than this.
	 */
	int mBufferCapacity = 50 * 1024;
	byte[] mRecvBuffer = new byte[mBufferCapacity];
	/**
	 * Count of unparsed bytes in mRecvBuffer, always starting at offset 0.
	 */
	int mRecvBufferContentSize = 0;
	/**
	 * Commands queued by sendCommand that the send thread has not yet taken. The send thread also
	 * waits on this list's monitor.
	 */
	private ArrayList<Command> mSendQueue = new ArrayList<Command>();
	/**
	 * Commands already written and waiting for a reply. Each is removed when a reply matches its
	 * command type and sequence ID, or when checkTimeouts expires it.
	 */
	ArrayList<Command> mPendingCommands = new ArrayList<Command>();

	private Listener mListener;
	/**
	 * Armed with a delay of 3 by startSendThread and ConnectRetryTask, and cancelled once the
	 * status becomes Connected.
	 */
	Runnable nextIMAddressTask = new Runnable() {
		public void run() {
			retryWithNextIMAddress();
		}
	};
	Runnable reconnectTask = new Runnable() {
		public void run() {
			reconnect();
		}
	};

	public final Status getStatus() {
		synchronized (mLock) {
			return mStatus;
		}
	}

	/**
	 * The status is read and written under mLock, but the side effects run outside it, and only
	 * Connected has any.
	 */
	public final void setStatus(final Status newStatus) {
		if (getStatus() == newStatus) {
			return;
		}
		synchronized (mLock) {
			mStatus = newStatus;
		}
		switch (newStatus) {
		case Connected:
			// Stores the address that has just connected in ServerConfig and saves it, then
			// cancels the pending move to the next address.
			ServerConfig.getInstance().setCurrentIMAddress(mCurrentIMAddress);
			ServerConfig.getInstance().save();
			AppEnv.removeCallbacks(nextIMAddressTask);
			break;
		}
		DTLog.d("newStatus:" + newStatus.toString());
	}

	private synchronized boolean checkAlive() {
		return false;
	}

	public final void setSisDefaultAddress(String sisAddress) {
		mSISDefaultAddress = sisAddress;
	}

	private String getSisDefaultAddress() {
		return mSISDefaultAddress;
	}

	public final void setSisDomainName(String sisDomainName) {
		mSISDomainName = sisDomainName;
	}

	private String getSisDomainName() {
		return mSISDomainName;
	}

	public final void setDomainName(String domainName) {
		mDomainName = domainName;
	}

	private String getDomainName() {
		return mDomainName;
	}

	public final void setDefaultIMAddress(String address) {
		mDefaultIMAddress = address;
	}

	public final String getDefaultIMAddress() {
		return mDefaultIMAddress;
	}

	private void setCurrentSISAddress(String address) {
		mCurrentSISAddress = address;
	}

	private String getCurrentSISAddress() {
		return mCurrentSISAddress;
	}

	private String getCurrentIMAddress() {
		return mCurrentIMAddress;
	}

	public final String getIpAddressOverride() {
		return mIpAddressOverride;
	}

	public final void setIpAddressOverride(String ipAddressOverride) {
		mIpAddressOverride = ipAddressOverride;
	}

	/**
	 * Both empty checks run on the caller's thread. The DNS lookups run on a new thread, which
	 * ends by calling runUdpSIS itself.
	 */
	public final void runSIS() {
		DTLog.d("===begin runSIS");

		if (mSISDomainName.length() == 0) {
			DTLog.e("mSISDomainName is null");
			return;
		}

		if (mSISDefaultAddress.length() == 0) {
			DTLog.e("mSISDefaultAddress is null");
			return;
		}
		
		Thread sisThread = new Thread(new Runnable() {
			public void run() {
				InetAddress inetSisAddress = null;
				try {
					inetSisAddress = InetAddress.getByName(mSISDomainName);
				} catch (UnknownHostException e) {
					e.printStackTrace();
					if (AppEnv.isNetworkAvailable()) {
						DTLog.d("sis==network is ok , but host is unknow "
								+ mSISDomainName);
					}
				}

				// A name that does not resolve leaves the saved SIS address unchanged.
				String sisAddress = inetSisAddress != null ? inetSisAddress
						.getHostAddress() : "";
				if (sisAddress.length() > 0) {
					// Stores the resolved IP with the fixed port 18000 and clears the current IM
					// address before saving.
					ServerConfig.getInstance().setSisAddress(sisAddress + ":18000");
					ServerConfig.getInstance().setCurrentIMAddress("");
					ServerConfig.getInstance().save();
					DTLog.d("sis==sis domain name " + mSISDomainName
							+ " to ip:"
							+ ServerConfig.getInstance().getSisAddress());
				} else {
					DTLog.d("sis==Failed transfer sis domain name "
							+ mSISDomainName + " to IP Address");
				}

				// With no IM domain name the thread stops here, so runUdpSIS is never reached.
				if (mDomainName.length() == 0) {
					DTLog.e("mDomainName is null");
					return;
				}
				InetAddress inetAddress = null;
				try {
					inetAddress = InetAddress.getByName(mDomainName);
				} catch (UnknownHostException e) {
					e.printStackTrace();
					if (AppEnv.isNetworkAvailable()) {
						DTLog.d("sis==network is ok , but host is unknow "
								+ mDomainName);
					}
				}

				String imAddress = inetAddress != null ? inetAddress
						.getHostAddress() : "";
				DTLog.d("sis==imAddress: " + imAddress);

				if (imAddress.length() > 0) {
					// Appends the fixed port 443 to the resolved IP.
					ServerConfig.getInstance().setImAddress(imAddress + ":443");
					ServerConfig.getInstance().save();
					DTLog.d("sis==domain name " + mDomainName + " to ip:"
							+ ServerConfig.getInstance().getImAddress());
				} else {
					DTLog.d("sis==Failed transfer sis domain name "
							+ mDomainName + " to IP Address");
				}

				runUdpSIS();
			}

		});
		sisThread.start();
	}

	public final void runUdpSIS() {
		String address = "";
		if (ServerConfig.getInstance().getSisAddress().length() > 0) {
			address = ServerConfig.getInstance().getSisAddress();
		} else {
			if (mSISDefaultAddress.length() == 0) {
				DTLog.e("mSISDefaultAddress is null");
				return;
			}
			address = mSISDefaultAddress;
		}
		if (address.length() == 0) {
			DTLog.e("currentSISAddress is null");
			return;
		}
		String[] hostAndPort = address.split(":");
		if (hostAndPort.length != 2) {
			DTLog.e("address.length != 2 , address=" + address);
			return;
		}
		String ipAddress = hostAndPort[0];
		int port = Integer.parseInt(hostAndPort[1]);
		if (ipAddress.length() == 0) {
			DTLog.e("ipAddress != null");
			return;
		}
		if (port == 0) {
			DTLog.e("port == 0");
			return;
		}

		// The UDP query runs on its own thread, and its answer replaces the IM address list on the
		// main thread.
		Thread sisThread = new Thread(new UdpSisQueryTask(this, ipAddress, port));
		sisThread.start();
	}

	/**
	 * Uses only mDomainName. If it is empty, the IM address, current address, SIS address and
	 * address list are all cleared, which leaves selectIMAddress with the override address or
	 * mDefaultIMAddress.
	 */
	public final void runPrivateSIS() {
		DTLog.d("===begin runPrivateSIS");
		Thread sisThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (mDomainName.length() == 0) {
					DTLog.d("mDomainName is null");
					ServerConfig.getInstance().setImAddress("");
					ServerConfig.getInstance().setCurrentIMAddress("");
					ServerConfig.getInstance().setSisAddress("");
					ServerConfig.getInstance().getIMAddressList().clear();
					ServerConfig.getInstance().save();
					return;
				}
				InetAddress inetAddress = null;
				try {
					inetAddress = InetAddress.getByName(mDomainName);
				} catch (UnknownHostException e) {
					e.printStackTrace();
					if (AppEnv.isNetworkAvailable()) {
						DTLog.d("sis==network is ok , but host is unknow "
								+ mDomainName);
					}
				}

				String imAddress = inetAddress != null ? inetAddress
						.getHostAddress() : "";
				DTLog.d("runPrivateSIS==imAddress: " + imAddress);

				if (imAddress.length() > 0) {
					if (getDefaultIMAddress().length() > 0) {
						String[] hostAndPort = getDefaultIMAddress().split(":");
						ServerConfig.getInstance().setImAddress(
								imAddress + ":" + hostAndPort[1]);
					} else {
						ServerConfig.getInstance().setImAddress(imAddress);
					}

					ServerConfig.getInstance().save();
					DTLog.d("runPrivateSIS==domain name " + mDomainName
							+ " to ip:"
							+ ServerConfig.getInstance().getImAddress());
				} else {
					DTLog.d("runPrivateSIS==Failed transfer sis domain name "
							+ mDomainName + " to IP Address");
				}

				// Clearing the SIS address and the list makes selectIMAddress fall through to the
				// override address or the address just stored.
				ServerConfig.getInstance().setCurrentIMAddress("");
				ServerConfig.getInstance().setSisAddress("");
				ServerConfig.getInstance().getIMAddressList().clear();
				ServerConfig.getInstance().save();
			}
		});
		sisThread.start();
	}

	public final void setSessionId(long sessionId) {
		mSessionId = sessionId;
	}

	public final long getSessionId() {
		return mSessionId;
	}

	public final void setUid(long userID) {
		mUID = userID;
	}

	public final long getUid() {
		return mUID;
	}

	/**
	 * Must be called on the main thread and only while Connected. Otherwise the command is dropped
	 * without any callback. A null cmd only runs the timeout sweep and wakes the send thread.
	 * getTimeout is in seconds: a timeout of 10 posts a second sweep after 11000 ms.
	 */
	public final void sendCommand(final Command cmd) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			DTLog.e("Looper.myLooper() != Looper.getMainLooper()");
			return;
		}

		if (getStatus() != Status.Connected) {
			DTLog.e("getStatus() != DTSocketStatus.Connected");
			return;
		}

		if (cmd != null) {
			synchronized (mSendQueue) {
				mSendQueue.add(cmd);
			}
		}

		// Expired commands are swept each time a command is queued, as well as by the delayed
		// sweep below.
		checkTimeouts();

		DTLog.d("notifyAll");
		synchronized (mSendQueue) {
			mSendQueue.notifyAll();
		}

		if (cmd != null) {
			AppEnv.getMainHandler().postDelayed(new Runnable() {
				public void run() {
					checkTimeouts();
				}
			}, (cmd.getTimeout() + 1) * 1000L);
		}
	}

	/**
	 * Walks the list backwards so that remove(i) does not shift entries still to be visited. Times
	 * are compared in whole seconds: a command sent at 1000 with timeout 10 expires at 1011 (11 >
	 * 10) but not at 1010, which is why the follow-up sweep runs at timeout + 1.
	 */
	private void checkTimeouts() {
		if (AppEnv.getContext() == null) {
			DTLog.e("DTAppEnv.getContext() == null");
			return;
		}
		synchronized (mPendingCommands) {
			for (int i = mPendingCommands.size() - 1; i >= 0; --i) {
				final Command cmd = mPendingCommands.get(i);
				long sentSeconds = (System.currentTimeMillis() / 1000)
						- cmd.getSendTime();
				if (sentSeconds > cmd.getTimeout()) {
					// The command leaves the list at once. Its callback runs later on the main
					// thread and is skipped if the user has changed since the command was sent.
					AppEnv.getMainHandler().post(new Runnable() {
						public void run() {
							DTLog.d("DTSocket NoRecv1:"
									+ cmd.getClass().getSimpleName());
							if (cmd.getSenderUID() != mUID) {
								DTLog.e("cmd.getSenderUID() != mUID，mUID="
										+ mUID);
								return;
							}

							if (cmd.commonFailedListener != null) {
								try {
									cmd.commonFailedListener.onCommonFailed(
											Command.CommonErrorInfo.NoRecv, 0,
											new JSONObject());
								} catch (JSONException e) {
									e.printStackTrace();
									DTLog.e("cmd.mOnCommonFailedListener.onCommonFailed error!");
								}
							} else {
								cmd.onRecvTimeout();
							}
						}
					});
					mPendingCommands.remove(i);
				}
			}
		}
	}

	/**
	 * Runs when the delay of 3 after startSendThread passes without reaching Connected, and acts
	 * only while Connecting. It restarts the send thread on the next candidate address. Candidates
	 * come from the ServerConfig list, then the override address, the ServerConfig IM address and
	 * mDefaultIMAddress; each of those last three is moved to the end so it appears only once.
	 */
	private void retryWithNextIMAddress() {
		if (getStatus() != Status.Connecting) {
			DTLog.w("getStatus() != DTSocketStatus.Connecting");
			return;
		}

		DTLog.d("reconnectWithNextIMAddress");
		AppEnv.removeCallbacks(reconnectTask);
		AppEnv.removeCallbacks(nextIMAddressTask);
		// The current attempt is cancelled first, because startSendThread returns without doing
		// anything while mSendThread is still set.
		closeSubThreads();

		ArrayList<String> array = new ArrayList<String>();
		for (String s : ServerConfig.getInstance().getIMAddressList()) {
			array.add(s);
		}
		if (ServerConfig.getInstance().getOverrideAddress().length() > 0) {
			array.remove(ServerConfig.getInstance().getOverrideAddress());
			array.add(ServerConfig.getInstance().getOverrideAddress());
		}
		if (ServerConfig.getInstance().getImAddress().length() > 0) {
			array.remove(ServerConfig.getInstance().getImAddress());
			array.add(ServerConfig.getInstance().getImAddress());
		}
		if (mDefaultIMAddress.length() > 0) {
			array.remove(mDefaultIMAddress);
			array.add(mDefaultIMAddress);
		}

		if (array.size() <= 0) {
			DTLog.e("array.size() <= 0");
		} else {
			// With candidates [A, B, C], a current address that is not in the list restarts at A,
			// A moves on to B, and C, the last one, becomes null.
			int index = array.indexOf(mCurrentIMAddress);
			if (index == -1) {
				mCurrentIMAddress = array.get(0);
			} else {
				index += 1;
				if (index == array.size()) {
					mCurrentIMAddress = null;
				} else if (index >= array.size()) {
					DTLog.e("index >= array.size()");
				} else {
					mCurrentIMAddress = array.get(index);

					if (mCurrentIMAddress.length() <= 0) {
						DTLog.e("mCurrentIMAddress.length() <= 0");
					} else if (!mCurrentIMAddress.contains(":")) {
						DTLog.e("!mCurrentIMAddress.contains(:) , mCurrentIMAddress="
								+ mCurrentIMAddress);
					}
				}
			}
		}

		if (mCurrentIMAddress != null) {
			startSendThread();
		} else {
			// A value of 0 means selectIMAddress has never run, and nothing is retried.
			if (mLastTryConnectTime == 0) {
				DTLog.e("mLastTryConnectTime == 0");
				return;
			}
			// Once the list is exhausted, a new round starts at once only if more than 10 seconds
			// have passed since selectIMAddress. With 4 elapsed, reconnectTask is posted with a
			// delay of 10 - 4 = 6.
			long nowTime = System.currentTimeMillis() / 1000;
			long interval = nowTime - mLastTryConnectTime;
			if (interval > 10) {
				selectIMAddress();
				if (mCurrentIMAddress == null) {
					DTLog.e("mCurrentIMAddress == null");
					return;
				}
				startSendThread();
			} else {
				AppEnv.postDelayed(10 - interval, reconnectTask);
			}
		}
	}

	/**
	 * Steps mCurrentIMAddress through the same candidate order as retryWithNextIMAddress without
	 * closing or starting any thread. A result of null means the last candidate has been passed.
	 */
	private void advanceIMAddress() {
		ArrayList<String> array = new ArrayList<String>();
		for (String s : ServerConfig.getInstance().getIMAddressList()) {
			array.add(s);
		}
		if (ServerConfig.getInstance().getOverrideAddress().length() > 0) {
			array.remove(ServerConfig.getInstance().getOverrideAddress());
			array.add(ServerConfig.getInstance().getOverrideAddress());
		}
		if (ServerConfig.getInstance().getImAddress().length() > 0) {
			array.remove(ServerConfig.getInstance().getImAddress());
			array.add(ServerConfig.getInstance().getImAddress());
		}
		if (mDefaultIMAddress.length() > 0) {
			array.remove(mDefaultIMAddress);
			array.add(mDefaultIMAddress);
		}

		if (array.size() <= 0) {
			DTLog.e("array.size() <= 0");
			return;
		}

		int index = array.indexOf(mCurrentIMAddress);
		if (index == -1) {
			mCurrentIMAddress = array.get(0);
		} else {
			index += 1;
			if (index == array.size()) {
				mCurrentIMAddress = null;
			} else {
				if (index >= array.size()) {
					DTLog.e("index >= array.size()");
					return;
				}
				mCurrentIMAddress = array.get(index);

				if (mCurrentIMAddress.length() <= 0) {
					DTLog.e("mCurrentIMAddress.length() <= 0");
					return;
				}
				if (!mCurrentIMAddress.contains(":")) {
					DTLog.e("!mCurrentIMAddress.contains(:) , mCurrentIMAddress="
							+ mCurrentIMAddress);
					return;
				}
			}
		}
	}
	
	/**
	 * Uses the same stepping and 10-second rule as retryWithNextIMAddress, but without requiring
	 * the Connecting status.
	 */
	private void reconnectWithNextIMAddress() {
		DTLog.d("reconnectWithNextIMAddress");
		AppEnv.removeCallbacks(reconnectTask);
		AppEnv.removeCallbacks(nextIMAddressTask);
		closeSubThreads();

		ArrayList<String> array = new ArrayList<String>();
		for (String s : ServerConfig.getInstance().getIMAddressList()) {
			array.add(s);
		}
		if (ServerConfig.getInstance().getOverrideAddress().length() > 0) {
			array.remove(ServerConfig.getInstance().getOverrideAddress());
			array.add(ServerConfig.getInstance().getOverrideAddress());
		}
		if (ServerConfig.getInstance().getImAddress().length() > 0) {
			array.remove(ServerConfig.getInstance().getImAddress());
			array.add(ServerConfig.getInstance().getImAddress());
		}
		if (mDefaultIMAddress.length() > 0) {
			array.remove(mDefaultIMAddress);
			array.add(mDefaultIMAddress);
		}

		if (array.size() <= 0) {
			DTLog.e("array.size() <= 0");
		} else {
			int index = array.indexOf(mCurrentIMAddress);
			if (index == -1) {
				mCurrentIMAddress = array.get(0);
			} else {
				index += 1;
				if (index == array.size()) {
					mCurrentIMAddress = null;
				} else if (index >= array.size()) {
					DTLog.e("index >= array.size()");
				} else {
					mCurrentIMAddress = array.get(index);

					if (mCurrentIMAddress.length() <= 0) {
						DTLog.e("mCurrentIMAddress.length() <= 0");
					} else if (!mCurrentIMAddress.contains(":")) {
						DTLog.e("!mCurrentIMAddress.contains(:) , mCurrentIMAddress="
								+ mCurrentIMAddress);
					}
				}
			}
		}

		if (mCurrentIMAddress != null) {
			startSendThread();
		} else {
			if (mLastTryConnectTime == 0) {
				DTLog.e("mLastTryConnectTime == 0");
				return;
			}
			long nowTime = System.currentTimeMillis() / 1000;
			long interval = nowTime - mLastTryConnectTime;
			if (interval > 10) {
				selectIMAddress();
				if (mCurrentIMAddress == null) {
					DTLog.e("mCurrentIMAddress == null");
					return;
				}
				startSendThread();
			} else {
				AppEnv.postDelayed(10 - interval, reconnectTask);
			}
		}
	}

	/**
	 * Empties the receive buffer and both queues as closeSubThreads does, but leaves the send
	 * thread and the native connection as they are. Queued commands get SendFailed and written
	 * ones get NoRecv, both on the main thread.
	 */
	private void failPendingCommands() {
		mRecvBuffer = new byte[mBufferCapacity];
		mRecvBufferContentSize = 0;

		synchronized (mSendQueue) {
			for (Command cmd : mSendQueue) {
				AppEnv.getMainHandler().post(new SendFailureNotifier(this, cmd));
			}
			mSendQueue.clear();
		}

		synchronized (mPendingCommands) {
			for (Command cmd : mPendingCommands) {
				AppEnv.getMainHandler().post(
						new RecvTimeoutNotifier(this, cmd));
			}
			mPendingCommands.clear();
		}
	}

	/**
	 * closeSocket must come first because it clears mSendThread; otherwise startSendThread would
	 * return without connecting. Connecting is set before the thread starts so that
	 * retryWithNextIMAddress accepts the timer armed afterwards.
	 */
	public final void reconnect() {
		DTLog.d("reconnect");
		AppEnv.removeCallbacks(reconnectTask);
		AppEnv.removeCallbacks(nextIMAddressTask);
		closeSocket();
		selectIMAddress();
		setStatus(Status.Connecting);
		startSendThread();
	}

	/**
	 * The listener is replaced between closeSocket and reconnect, so the new attempt reports to
	 * the new listener.
	 */
	public final void connect(Listener listener) {
		closeSocket();
		mListener = listener;
		reconnect();
	}

	/**
	 * Picks an address and starts a send thread without closing anything or changing the status;
	 * startSendThread returns if a thread already exists.
	 */
	private void resetConnection() {
		selectIMAddress();
		startSendThread();
	}

	/**
	 * Runs on the receive thread started by runConnection. The loop exits once mSendThread is
	 * null, is cancelled, or reports a different receive thread. That state is rechecked after every
	 * blocking read, since closeSubThreads may run meanwhile.
	 */
	void recvLoop() {
		DTLog.d("recvThread");

		while (true) {
			synchronized (mLock) {
				if (mSendThread == null
						|| mSendThread.getRecvThread() != Thread
								.currentThread()) {
					return;
				}
				if (mSendThread.isCanceled()) {
					return;
				}
			}

			// Reads into the space after the unparsed bytes, so a frame split across reads is
			// completed in place. The read size is whatever space is left free.
			int bytesLength = IMProtocol.RecvIMSDK(mRecvBuffer,
					mRecvBufferContentSize, mBufferCapacity
							- mRecvBufferContentSize);
			synchronized (mLock) {
				if (mSendThread == null
						|| mSendThread.getRecvThread() != Thread
								.currentThread()) {
					return;
				}
				if (mSendThread.isCanceled()) {
					return;
				}
			}
			// A negative result ends the connection: the threads are closed, the status becomes
			// None and this receive thread ends.
			if (bytesLength < 0) {
				synchronized (mLock) {
					if (getStatus() != Status.None) {
						closeSubThreads();
						setStatus(Status.None);
					}
				}
				return;
			}
			synchronized (mLock) {
				if (mSendThread == null
						|| mSendThread.getRecvThread() != Thread
								.currentThread()) {
					return;
				}
				if (mSendThread.isCanceled()) {
					return;
				}
			}
			mRecvBufferContentSize += bytesLength;

			// 24-byte header: length(2) cmdType(2) version(2) sequenceID(2) errorCode(4) uid(8) compress(4)
			while (mRecvBufferContentSize >= 24) {
				// Header fields are big-endian. For example, length bytes 0x01 0x2C give 1 * 256 +
				// 44 = 300.
				int length = 0;
				for (int i = 0; i < 2; ++i) {
					length = length << 8
					| (mRecvBuffer[i] & 0xff);
				}

				int cmdTypeValue = 0;
				for (int i = 0; i < 2; ++i) {
					cmdTypeValue = cmdTypeValue << 8
					| (mRecvBuffer[2 + i] & 0xff);
				}
				
				int version = 0;
				for (int i = 0; i < 2; ++i) {
					version = version << 8
					| (mRecvBuffer[4 + i] & 0xff);
				}
				
				int sequenceID = 0;
				for (int i = 0; i < 2; ++i) {
					sequenceID = sequenceID << 8
					| (mRecvBuffer[6 + i] & 0xff);
				}
				
				long errorCode = 0;
				for (int i = 0; i < 4; ++i) {
					errorCode = errorCode << 8
					| (mRecvBuffer[8 + i] & 0xff);
				}
				
				// uid and compress are decoded only for the log line.
				long uid = 0;
				for (int i = 0; i < 8; ++i) {
					uid = uid << 8
					| (mRecvBuffer[12 + i] & 0xff);
				}
				
				long compress = 0;
				for (int i = 0; i < 4; ++i) {
					compress = compress << 8
					| (mRecvBuffer[20 + i] & 0xff);
				}
				
				DTLog.d("===length:" + length + " cmdTypeValue:" + cmdTypeValue + " version:" + version + " sequenceID:" + sequenceID
						+ " errorCode:" + errorCode + " uid:" + uid + " compress:" + compress);

				// A header that fails any of the four checks below schedules reconnectTask at once
				// and stops parsing. The bad bytes stay in the buffer until reconnect replaces it
				// through closeSubThreads.
				if (length > mBufferCapacity) {
					DTLog.e(cmdTypeValue + " DTSocket recv error: length("
							+ length + ")>" + mBufferCapacity);
					AppEnv.removeCallbacks(reconnectTask);
					AppEnv.postDelayed(0, reconnectTask);
					break;
				}

				if(version > 10){
					DTLog.e(cmdTypeValue + " DTSocket recv error: version>10");
					AppEnv.removeCallbacks(reconnectTask);
					AppEnv.postDelayed(0, reconnectTask);
					break;
				}
				
				if (length < 24) {
					DTLog.e(cmdTypeValue + " DTSocket recv error: length("
							+ length + ")<24");
					AppEnv.removeCallbacks(reconnectTask);
					AppEnv.postDelayed(0, reconnectTask);
					break;
				}
				
				if (cmdTypeValue == 0) {
					DTLog.e(cmdTypeValue
							+ " DTSocket recv error: cmdTypeValue=0");
					AppEnv.removeCallbacks(reconnectTask);
					AppEnv.postDelayed(0, reconnectTask);
					break;
				}

				// An incomplete frame leaves the buffer as it is and returns to reading more
				// bytes.
				if (length > mRecvBufferContentSize) {
					DTLog.d(cmdTypeValue + "length(" + length
							+ ") > mRecvBufferContentSize("
							+ mRecvBufferContentSize + ")");
					break;
				}

				String json;
				try {
					// The body is everything after the header, so a 24-byte frame gives an empty
					// string.
					json = new String(mRecvBuffer, 24, length - 24, "UTF8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					DTLog.e(e.getMessage());
					DTLog.d(e.toString());
					break;
				}

				DTLog.d(cmdTypeValue + " DTSocket recv Code: " + errorCode
						+ " \n recv Json:" + json + " \n length:" + length
						+ " \n mRecvBufferContentSize:" + mRecvBufferContentSize);

				// A non-zero sequence ID marks a reply to a command, and zero marks a server push.
				if (sequenceID > 0) {
					Command foundCmd = null;
					synchronized (mPendingCommands) {
						// A reply with no matching pending command, such as one already expired by
						// checkTimeouts, is dropped.
						for (Command cmd : mPendingCommands) {
							if (cmd.getCmdTypeValue() == cmdTypeValue
									&& cmd.getSequenceID() == sequenceID) {
								foundCmd = cmd;
								mPendingCommands.remove(cmd);
								break;
							}
						}
					}

					if (foundCmd != null) {
						ResultHolder result = new ResultHolder();
						// An empty body leaves json null, so CommandResultTask passes a null
						// JSONObject.
						if (length > 24) {
							result.json = json;
						}
						result.errorCode = errorCode;
						result.command = foundCmd;
						AppEnv.getMainHandler().post(
								new CommandResultTask(this, result));
					}
				} else {
					BasePushHandler cmdPush = findPushCommand(cmdTypeValue);
					if (cmdPush == null) {
						DTLog.e("cmdPush == null");
					}

					// An empty push body becomes an empty JSONObject instead.
					JSONObject jsonObject = null;
					try {
						if (json.length() > 0) {
							jsonObject = new JSONObject(json);
						} else {
							jsonObject = new JSONObject();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DTLog.e(e.getMessage() + " json:" + json);
					}
					// An unknown push type or a bad body is skipped with its frame.
					if (cmdPush != null && jsonObject != null)
						AppEnv.getMainHandler().post(
							new PushTask(this, cmdPush, json, errorCode,
									jsonObject));
				}

				if (mRecvBufferContentSize < length) {
					DTLog.w("mRecvBufferContentSize < length");
					break;
				}
				// Moves the remaining bytes to the front. For example, 100 bytes held and a
				// 60-byte frame leave 40 bytes at offsets 0 to 39.
				int remainBytesLength = mRecvBufferContentSize - length;
				if (remainBytesLength > 0) {
					for (int i = 0; i < remainBytesLength; ++i) {
						mRecvBuffer[i] = mRecvBuffer[length + i];
					}
					mRecvBufferContentSize = remainBytesLength;
				} else {
					mRecvBufferContentSize = 0;
				}
			}

			synchronized (mLock) {
				if (mSendThread == null
						|| mSendThread.getRecvThread() != Thread
								.currentThread()) {
					return;
				}
				if (mSendThread.isCanceled()) {
					return;
				}
			}
		}
	}

	/**
	 * Runs on the send thread. After each blocking native call it rechecks under mLock that it is
	 * still mSendThread and not cancelled, because closeSubThreads may have replaced it meanwhile.
	 * A stale thread returns without touching the status, the queues or the listener.
	 */
	private void runConnection() {
		if (mCurrentIMAddress == null) {
			DTLog.e("mCurrentIMAddress == null");
			return;
		}

		if (!mCurrentIMAddress.contains(":")) {
			DTLog.e("!mCurrentIMAddress.contains(:),mCurrentIMAddress="
					+ mCurrentIMAddress);
			return;
		}
		String[] hostAndPort = mCurrentIMAddress.split(":");
		if (hostAndPort.length != 2) {
			DTLog.e("arrayStrings.length != 2");
			return;
		}
		int port = Integer.parseInt(hostAndPort[1]);
		if (port <= 0) {
			DTLog.e("port <= 0");
			return;
		}
		
		synchronized (mLock) {
			if (mSendThread == null || mSendThread.isCanceled()
					|| Thread.currentThread() != mSendThread) {
				DTLog.w("mSendThread.isCanceled");
				return;
			}
		}

		int code = IMProtocol.InitIMSDK(hostAndPort[0], port);
		synchronized (mLock) {
			if (mSendThread == null || mSendThread.isCanceled()
					|| Thread.currentThread() != mSendThread) {
				DTLog.w("mSendThread.isCanceled");
				return;
			}
		}
		// On failure, ConnectRetryTask restarts the delay-3 timer on the main thread while the
		// status stays Connecting, and onConnectFailed runs here on the send thread.
		if (code < 0) {
			AppEnv.getMainHandler().post(new ConnectRetryTask(this));
			DTLog.w("===connect imsdk fail " + hostAndPort[0] + ":" + port);
			if (mListener != null) {
				mListener.onConnectFailed();
			}
			return;
		}
		// The check, the status and the listener are taken together, so a thread cancelled meanwhile
		// neither reports Connected nor reaches the listener of a newer connect.
		Listener listener;
		synchronized (mLock) {
			if (mSendThread == null || mSendThread.isCanceled()
					|| Thread.currentThread() != mSendThread) {
				DTLog.w("mSendThread.isCanceled");
				return;
			}
			DTLog.i("connected success");
			setStatus(Status.Connected);
			listener = mListener;
		}
		// onConnected runs on the send thread, outside mLock.
		if (listener != null) {
			listener.onConnected();
		}
		// The receive thread is registered on this send thread before it starts, so the first
		// check in recvLoop finds itself there.
		RecvThread recvThread = new RecvThread(new RecvLoopTask(this));
		synchronized (mLock) {
			if (mSendThread == null || mSendThread.isCanceled()
					|| Thread.currentThread() != mSendThread) {
				return;
			}

			mSendThread.setRecvThread(recvThread);
		}
		recvThread.start();
		while (true) {
			Command cmd = null;
			// A cancelled thread woken by notifyAll must not take the new thread's command.
			synchronized (mLock) {
				if (mSendThread == null || mSendThread.isCanceled()
						|| mSendThread != Thread.currentThread()) {
					return;
				}
				synchronized (mSendQueue) {
					if (mSendQueue.size() > 0) {
						cmd = mSendQueue.get(0);
						mSendQueue.remove(0);
					}
				}
			}
			// With an empty queue the thread waits until sendCommand calls notifyAll. Cancellation
			// is checked before each wait, and the queue again under its monitor, so a command queued
			// since it was found empty is not left waiting.
			if (cmd == null) {
				synchronized (mLock) {
					if (mSendThread == null || mSendThread.isCanceled()
							|| mSendThread != Thread.currentThread()) {
						return;
					}
				}
				synchronized (mSendQueue) {
					try {
						if (mSendQueue.size() == 0)
							mSendQueue.wait();
					} catch (InterruptedException e) {
					}
				}
			} else {
				// A command with no buffer, an empty buffer or type 0 ends the send thread. That
				// command has already left the queue and is never added to mPendingCommands.
				byte[] buffer = cmd.getBuffer();
				if (buffer == null) {
					DTLog.e("buffer == null");
					return;
				}
				if (buffer.length == 0) {
					DTLog.e("buffer.length == 0");
					return;
				}
				if (cmd.getCmdTypeValue() == 0) {
					DTLog.e("cmd.getCmdTypeValue() == 0");
					return;
				}

				DTLog.d("TCP Send CmdType:" + cmd.getClass().getSimpleName()
						+ " " + cmd.getCmdTypeValue()
						+ "\n TCP Send Json:" + cmd.getJsonString());
				int length = cmd.getBufferLength();
				synchronized (mLock) {
					if (mSendThread == null || mSendThread.isCanceled()
							|| mSendThread != Thread.currentThread()) {
						// Taken from the queue but not sent: it fails like the queued ones.
						AppEnv.getMainHandler().post(new SendFailureNotifier(this, cmd));
						return;
					}
					// Pending before the write: a fast reply may arrive before SendIMSDK returns.
					synchronized (mPendingCommands) {
						mPendingCommands.add(cmd);
					}
				}
				int sendResult = IMProtocol.SendIMSDK(buffer, 0, length);
				DTLog.d("TCP length:" + length);
				DTLog.d("TCP Send Result:" + sendResult);

				synchronized (mLock) {
					if (mSendThread == null || mSendThread.isCanceled()
							|| mSendThread != Thread.currentThread()) {
						return;
					}
				}
				
				// A non-zero SendIMSDK result is a failure: it is reported and the send thread
				// ends. On success the command stays in mPendingCommands to wait for its reply.
				if (sendResult != 0) {
					synchronized (mPendingCommands) {
						mPendingCommands.remove(cmd);
					}
					AppEnv.getMainHandler().post(
							new SendFailureHandler(this, cmd));
					return;
				}
			}

		}
	}

	/**
	 * If a send thread already exists, it is left running and no timer is armed. Otherwise a new
	 * thread starts and nextIMAddressTask is armed with a delay of 3. Reaching Connected cancels
	 * that timer; if it fires first, retryWithNextIMAddress tries the next address.
	 */
	private void startSendThread() {
		DTLog.d("startSendThread");
		synchronized (mLock) {
			if (mSendThread != null) {
				DTLog.i("DTSocket.this.mSendThread != null");
				return;
			}
		}
		synchronized (mLock) {
			mSendThread = new SendThread(new Runnable() {
				public void run() {
					runConnection();
				}
			});
			mSendThread.start();
		}

		DTLog.d("======Try connect " + mCurrentIMAddress);
		AppEnv.removeCallbacks(nextIMAddressTask);
		AppEnv.postDelayed(3, nextIMAddressTask);
	}

	/**
	 * Posts a reply to the main thread the same way recvLoop does.
	 */
	private void postResult(final ResultHolder result) {
		AppEnv.getMainHandler().post(new CommandResultTask(this, result));
	}

	/**
	 * Parses frames the same way as the inner loop of recvLoop, but returns instead of breaking on
	 * a bad header or an encoding error, and makes no reads or cancellation checks.
	 */
	private void parseRecvBuffer() {
		// 24-byte header: length(2) cmdType(2) version(2) sequenceID(2) errorCode(4) uid(8) compress(4)
		while (mRecvBufferContentSize >= 24) {
			int length = 0;
			for (int i = 0; i < 2; ++i) {
				length = length << 8
						| (mRecvBuffer[i] & 0xff);
			}

			int cmdTypeValue = 0;
			for (int i = 0; i < 2; ++i) {
				cmdTypeValue = cmdTypeValue << 8
						| (mRecvBuffer[2 + i] & 0xff);
			}
			
			int version = 0;
			for (int i = 0; i < 2; ++i) {
				version = version << 8
						| (mRecvBuffer[4 + i] & 0xff);
			}
			
			int sequenceID = 0;
			for (int i = 0; i < 2; ++i) {
				sequenceID = sequenceID << 8
						| (mRecvBuffer[6 + i] & 0xff);
			}
			
			long errorCode = 0;
			for (int i = 0; i < 4; ++i) {
				errorCode = errorCode << 8
						| (mRecvBuffer[8 + i] & 0xff);
			}
			
			long uid = 0;
			for (int i = 0; i < 8; ++i) {
				uid = uid << 8
						| (mRecvBuffer[12 + i] & 0xff);
			}
			
			long compress = 0;
			for (int i = 0; i < 4; ++i) {
				compress = compress << 8
						| (mRecvBuffer[20 + i] & 0xff);
			}
			
			DTLog.d("===length:" + length + " cmdTypeValue:" + cmdTypeValue + " version:" + version + " sequenceID:" + sequenceID
					+ " errorCode:" + errorCode + " uid:" + uid + " compress:" + compress);

			if (length > mBufferCapacity) {
				DTLog.e(cmdTypeValue + " DTSocket recv error: length("
						+ length + ")>" + mBufferCapacity);
				AppEnv.removeCallbacks(reconnectTask);
				AppEnv.postDelayed(0, reconnectTask);
				return;
			}

			if(version > 10){
				DTLog.e(cmdTypeValue + " DTSocket recv error: version>10");
				AppEnv.removeCallbacks(reconnectTask);
				AppEnv.postDelayed(0, reconnectTask);
				return;
			}
			
			if (length < 24) {
				DTLog.e(cmdTypeValue + " DTSocket recv error: length("
						+ length + ")<24");
				AppEnv.removeCallbacks(reconnectTask);
				AppEnv.postDelayed(0, reconnectTask);
				return;
			}
			
			if (cmdTypeValue == 0) {
				DTLog.e(cmdTypeValue
						+ " DTSocket recv error: cmdTypeValue=0");
				AppEnv.removeCallbacks(reconnectTask);
				AppEnv.postDelayed(0, reconnectTask);
				return;
			}

			if (length > mRecvBufferContentSize) {
				DTLog.d(cmdTypeValue + "length(" + length
						+ ") > mRecvBufferContentSize("
						+ mRecvBufferContentSize + ")");
				break;
			}

			String json;
			try {
				json = new String(mRecvBuffer, 24, length - 24, "UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				DTLog.e(e.getMessage());
				DTLog.d(e.toString());
				return;
			}

			DTLog.d(cmdTypeValue + " DTSocket recv Code: " + errorCode
					+ " \n recv Json:" + json + " \n length:" + length
					+ " \n mRecvBufferContentSize:" + mRecvBufferContentSize);

			if (sequenceID > 0) {
				Command foundCmd = null;
				synchronized (mPendingCommands) {
					for (Command cmd : mPendingCommands) {
						if (cmd.getCmdTypeValue() == cmdTypeValue
								&& cmd.getSequenceID() == sequenceID) {
							foundCmd = cmd;
							mPendingCommands.remove(cmd);
							break;
						}
					}
				}

				if (foundCmd != null) {
					ResultHolder result = new ResultHolder();
					if (length > 24) {
						result.json = json;
					}
					result.errorCode = errorCode;
					result.command = foundCmd;
					AppEnv.getMainHandler().post(
							new CommandResultTask(this, result));
				}
			} else {
				BasePushHandler cmdPush = findPushCommand(cmdTypeValue);
				if (cmdPush == null) {
					DTLog.e("cmdPush == null");
				}

				JSONObject jsonObject = null;
				try {
					if (json.length() > 0) {
						jsonObject = new JSONObject(json);
					} else {
						jsonObject = new JSONObject();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					DTLog.e(e.getMessage() + " json:" + json);
				}
				// An unknown push type or a bad body is skipped with its frame.
				if (cmdPush != null && jsonObject != null)
					AppEnv.getMainHandler().post(
						new PushTask(this, cmdPush, json, errorCode,
								jsonObject));
			}

			if (mRecvBufferContentSize < length) {
				DTLog.w("mRecvBufferContentSize < length");
				break;
			}
			int remainBytesLength = mRecvBufferContentSize - length;
			if (remainBytesLength > 0) {
				for (int i = 0; i < remainBytesLength; ++i) {
					mRecvBuffer[i] = mRecvBuffer[length + i];
				}
				mRecvBufferContentSize = remainBytesLength;
			} else {
				mRecvBufferContentSize = 0;
			}
		}
	}

	/**
	 * Subclasses map a push command type to its handler. A null result means the push is skipped.
	 */
	public abstract BasePushHandler findPushCommand(int cmdTypeValue);

	/**
	 * Starts address selection over, taking the first source that has a value: the first entry of
	 * the ServerConfig list, then the override address, then the ServerConfig IM address, then
	 * mDefaultIMAddress. A chosen value that is empty or has no colon is logged but kept, and
	 * runConnection then declines it.
	 */
	private void selectIMAddress() {
		mCurrentIMAddress = null;
		mLastTryConnectTime = System.currentTimeMillis() / 1000;

		if (ServerConfig.getInstance().getIMAddressList().size() > 0) {
			mCurrentIMAddress = ServerConfig.getInstance().getIMAddressList()
					.get(0);
			if (mCurrentIMAddress.length() == 0) {
				DTLog.e("mCurrentIMAddress.length() == 0");
				return;
			}
			if (!mCurrentIMAddress.contains(":")) {
				DTLog.e("!mCurrentIMAddress.contains(:),mCurrentIMAddress="
						+ mCurrentIMAddress);
				return;
			}
		} else if (ServerConfig.getInstance().getOverrideAddress().length() > 0) {
			mCurrentIMAddress = ServerConfig.getInstance().getOverrideAddress();
			if (mCurrentIMAddress.length() == 0) {
				DTLog.e("mCurrentIMAddress.length() == 0");
				return;
			}
			if (!mCurrentIMAddress.contains(":")) {
				DTLog.e("!mCurrentIMAddress.contains(:),mCurrentIMAddress="
						+ mCurrentIMAddress);
				return;
			}
		} else if (ServerConfig.getInstance().getImAddress().length() > 0) {
			mCurrentIMAddress = ServerConfig.getInstance().getImAddress();
			if (mCurrentIMAddress.length() == 0) {
				DTLog.e("mCurrentIMAddress.length() == 0");
				return;
			}
			if (!mCurrentIMAddress.contains(":")) {
				DTLog.e("!mCurrentIMAddress.contains(:),mCurrentIMAddress="
						+ mCurrentIMAddress);
				return;
			}
		} else {
			mCurrentIMAddress = mDefaultIMAddress;
			if (mCurrentIMAddress.length() == 0) {
				DTLog.e("mCurrentIMAddress.length() == 0");
				return;
			}
			if (!mCurrentIMAddress.contains(":")) {
				DTLog.e("!mCurrentIMAddress.contains(:),mCurrentIMAddress="
						+ mCurrentIMAddress);
				return;
			}
		}
	}

	/**
	 * The status becomes None after the threads stop, so retryWithNextIMAddress, which acts only
	 * while Connecting, ignores any timer still queued.
	 */
	public final void closeSocket() {
		DTLog.d("checkCloseSocket");

		closeSubThreads();
		setStatus(Status.None);
	}

	/**
	 * Clearing mSendThread under mLock is what stops both loops at their next check. Queued
	 * commands are reported as SendFailed and written ones as NoRecv, posted to the main thread. A
	 * second call finds mSendThread null and returns without touching the queues.
	 */
	final void closeSubThreads() {
		DTLog.d("checkCloseSubThreads");

		synchronized (mLock) {
			if (mSendThread == null) {
				return;
			}
			mSendThread.cancel();
			mSendThread = null;
		}
		IMProtocol.CloseIMSDK();

		mRecvBufferContentSize = 0;
		mRecvBuffer = new byte[mBufferCapacity];

		synchronized (mSendQueue) {
			for (Command cmd : mSendQueue) {
				AppEnv.getMainHandler().post(new SendFailureNotifier(this, cmd));
			}
			mSendQueue.clear();
		}

		synchronized (mPendingCommands) {
			for (Command cmd : mPendingCommands) {
				AppEnv.getMainHandler().post(
						new RecvTimeoutNotifier(this, cmd));
			}
			mPendingCommands.clear();
		}
	}

	private void assignListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * Both callbacks are invoked from runConnection on the send thread, not the main thread.
	 */
	public static interface Listener {
		public void onConnected();

		public void onConnectFailed();
	}

	/**
	 * Carries one matched reply to CommandResultTask. An errorCode above 0 selects the error path.
	 */
	final class ResultHolder {
		public long errorCode;
		public Command command;
		public String json;
	}
}
