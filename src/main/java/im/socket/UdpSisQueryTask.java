/*
 * Asks the SIS service over UDP for IM server addresses. It sends one 128-byte request built from
 * the device ID, operator code, IP override and SDK version. It then collects reply datagrams
 * until their combined text parses as JSON. The "ips" array of that reply replaces the
 * ServerConfig IM address list on the main thread, where the list is saved. Any failure along the
 * way is logged and ends the task without changing the list.
 */
package im.socket;

import am.client.core.app.env.AppEnv;
import am.client.core.config.ServerConfig;
import app.persist.json.DeviceInfo;
import am.imsdk.t.DTLog;

import imsdk.data.IMSDK;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UdpSisQueryTask implements Runnable {
	private DTSocket owner;
	private final String ip;
	private final int port;
	
	UdpSisQueryTask(DTSocket owner, String ip, final int port) {
		this.owner = owner;
		this.ip = ip;
		this.port = port;
	}

	public final void run() {
		DTLog.d("udp==udpThread begin");
		DatagramSocket udpSocket = null;
		try {
			udpSocket = new DatagramSocket();
			// Each receive waits at most 10000 ms; a timeout throws IOException and ends the task.
			udpSocket.setSoTimeout(10000);
		} catch (SocketException e1) {
			e1.printStackTrace();
			DTLog.e("udpSocket connect error!");
			DTLog.d("udp==" + e1.toString());
			return;
		}

		// 128-byte request: marker(2) "UA"(2) device id(30) operator code(4 at 34)
		// ip override(50 at 42) sdk version(10 at 92)
		byte[] bs = new byte[128];
		// Fields that are not written stay zero, since a new byte array is zero-filled.
		bs[0] = 0;
		bs[1] = (byte) 0x80;

		String string = "UA";
		int currentIndex = 2;
		byte[] stringBytes;
		try {
			stringBytes = string.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			DTLog.e("UnsupportedEncodingException ! string=" + string + "\n udp=="
					+ e.toString());
			return;
		}
		bs[currentIndex] = stringBytes[0];
		currentIndex += 1;
		bs[currentIndex] = stringBytes[1];
		currentIndex += 1;
		DTLog.d("send params==" + string);

		string = DeviceInfo.getDeviceId(AppEnv.getContext());
		DTLog.d("send params==" + string);

		try {
			stringBytes = string.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			DTLog.e("UnsupportedEncodingException ! string=" + string);
			DTLog.d("udp==" + e.toString());
			return;
		}
		int index = 0;
		// At most 30 bytes of the device ID are copied, filling offsets 4 to 33; a shorter ID
		// leaves the rest zero.
		for (; index < 30 && index < stringBytes.length; ++index) {
			bs[currentIndex] = stringBytes[index];
			currentIndex += 1;
		}

		string = DeviceInfo.getOperatorCode(AppEnv.getContext());

		if (string != null && string.length() != 0) {
			// An operator code of 1 to 3 characters ends the whole query before anything is sent.
			// A null or empty code leaves offsets 34 to 37 zero.
			if (string.length() < 4) {
				DTLog.w("operatorCode is error! operatorCode=" + string);
				return;
			}
			if (string.length() > 5) {
				string = string.substring(0, 5);
			}
			DTLog.d("send params==" + string);

			int mccMnc = 0;
			try {
				// The first three digits are scaled by 100 and the rest added. For example,
				// "12345" gives 123 * 100 + 45 = 12345, while "1234" gives 12300 + 4 = 12304. A
				// parse error leaves 0.
				mccMnc = Integer.parseInt(string.substring(0, 3)) * 100
						+ Integer.parseInt(string.substring(3));
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			currentIndex = 34;
			// Written big-endian into offsets 34 to 37.
			bs[currentIndex] = (byte) (mccMnc >> 24);
			currentIndex += 1;
			bs[currentIndex] = (byte) (mccMnc >> 16);
			currentIndex += 1;
			bs[currentIndex] = (byte) (mccMnc >> 8);
			currentIndex += 1;
			bs[currentIndex] = (byte) mccMnc;

			currentIndex += 1;
		}
		string = owner.getIpAddressOverride();
		currentIndex = 42;
		DTLog.d("send params==" + string);

		try {
			stringBytes = string.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			DTLog.e("UnsupportedEncodingException ! string=" + string);
			DTLog.d("udp==" + e.toString());
			return;
		}
		index = 0;
		// Copies up to 50 bytes into offsets 42 to 91; an empty override leaves them zero.
		for (; index < 50 && index < stringBytes.length; ++index) {
			bs[currentIndex] = stringBytes[index];
			currentIndex += 1;
		}

		string = IMSDK.getVersionName();
		currentIndex = 92;
		DTLog.d("send params==" + string);

		try {
			stringBytes = string.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			DTLog.e("UnsupportedEncodingException ! string=" + string);
			DTLog.d("udp==" + e.toString());
			return;
		}
		index = 0;
		// Copies up to 10 bytes into offsets 92 to 101; offsets 102 to 127 stay zero.
		for (; index < 10 && index < stringBytes.length; ++index) {
			bs[currentIndex] = stringBytes[index];
			currentIndex += 1;
		}

		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getByName(ip);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			DTLog.e("is unknow host , host=" + ip);
			DTLog.d("udp==" + e1.toString());
			return;
		}

		DTLog.d("send nds==" + ip + ":" + port);
		DatagramPacket udpPacket = new DatagramPacket(bs, 128, inetAddress,
				port);
		try {
			udpSocket.send(udpPacket);
		} catch (IOException e) {
			if (AppEnv.isNetworkAvailable()) {
				e.printStackTrace();
				DTLog.e("network is ok , but can't udpSocket.send , inetAddress="
						+ inetAddress + " port=" + port);
				DTLog.d("udp==" + e.toString());
			}
			return;
		}
		DTLog.d("udpSocket sent");

		byte[] itemBuffer = new byte[1024];
		byte[] streamBuffer = new byte[1024];
		int totalLength = 0;
		int emptyCount = 0;
		int invalidCount = 0;
		int parseFailures = 0;
		JSONObject json = null;
		// Datagrams are appended to streamBuffer until the whole text parses as JSON. The loop
		// stops after more than 3 empty datagrams in a row, more than 3 parse failures in total,
		// or more than 1024 bytes overall.
		while (true) {
			DatagramPacket udpRecvPacket = new DatagramPacket(itemBuffer, 1024);
			try {
				udpSocket.receive(udpRecvPacket);
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.e("udpSocket.receive error!");
				DTLog.d("udp==" + e.toString());
				return;
			}
			DTLog.d("udp==udpSocket recv Length:" + udpRecvPacket.getLength());
			if (udpRecvPacket.getLength() != 0) {
				emptyCount = 0;
			} else {
				emptyCount += 1;
				if (emptyCount > 3) {
					break;
				}
				continue;
			}
			if (totalLength + udpRecvPacket.getLength() > streamBuffer.length) {
				DTLog.e("udp==udpSocket recv length exceeds buffer, totalLength="
						+ totalLength + " recvLength=" + udpRecvPacket.getLength());
				break;
			}
			for (int i = 0; i < udpRecvPacket.getLength(); ++i) {
				streamBuffer[totalLength + i] = itemBuffer[i];
			}
			totalLength += udpRecvPacket.getLength();

			// Decoded with the platform default charset, unlike the request fields, which are
			// UTF-8.
			String itemString = new String(streamBuffer, 0, totalLength);
			DTLog.d("udp==udpSocket recv String:" + itemString);

			if (itemString.length() == 0) {
				invalidCount += 1;
				if (invalidCount > 3) {
					break;
				}
				continue;
			} else {
				invalidCount = 0;
			}

			try {
				json = new JSONObject(itemString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (json == null) {
				parseFailures += 1;
				if (parseFailures > 3) {
					break;
				}
				continue;
			}
			DTLog.d("udp==UDP Result:" + itemString);
			udpSocket.close();
			break;
		}

		if (json == null) {
			DTLog.d("udp==UDP Failed");
			return;
		}

		JSONArray jsonArray = null;
		try {
			// A reply without an "ips" array is treated as a failure.
			jsonArray = json.getJSONArray("ips");
			DTLog.d("udp==UDP Succeeded ips=" + jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("get ips error! jsonResult=" + json);
			DTLog.d("udp==" + e.toString());
			return;
		}

		final JSONArray finalArray = jsonArray;
		if (finalArray == null) {
			DTLog.e("array is null");
			return;
		}

		if (!(finalArray instanceof JSONArray)) {
			DTLog.e("array is not JSONArray");
			return;
		}

		AppEnv.getMainHandler().post(new Runnable() {
			public void run() {
				// The list is cleared before it is refilled. If an entry cannot be read as a
				// string, the entries added so far stay in the list but save is skipped.
				ServerConfig.getInstance().getIMAddressList().clear();
				for (int i = 0; i < finalArray.length(); ++i) {
					try {
						ServerConfig.getInstance().addIMAddress(
								finalArray.getString(i));
						DTLog.d("udp==mIMAddressListFromSIS:"
								+ finalArray.getString(i));
					} catch (JSONException e1) {
						e1.printStackTrace();
						DTLog.e("finalArray getString(i) error ! finalArray="
								+ finalArray + " i=" + i);
						DTLog.d("udp==" + e1.toString());
						return;
					}
				}

				ServerConfig.getInstance().save();
			}
		});
	}
}
