package com.bixolon.labelprinter.connectivity;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

public final class BroadcastThread extends Thread {
	private static final String TAG = BroadcastThread.class.getSimpleName();
	private static final boolean D = true;

	/**
	 * The WLAN helper binds local port 9000 and sends to 3337. The LAN helper binds 48780 and
	 * sends to 48781.
	 */
	private static final int WLAN_LOCAL_PORT = 9000;
	private static final int LAN_LOCAL_PORT = 48780;
	private static final int WLAN_REMOTE_PORT = 3337;
	private static final int LAN_REMOTE_PORT = 48781;
	private static final String WLAN_SEARCH_REQUEST = "__[I_F]__[PRT_REG]";
	private static final String WLAN_SEARCH_RESPONSE = "__[I_F]__[REG_RSP]";
	private static final String LAN_SEARCH_REQUEST = "FIND";
	private static final String LAN_SEARCH_RESPONSE = "IMIN";
	private static final String REMOTE_HOST = "255.255.255.255";

	private final Handler mHandler;
	/**
	 * The set is shared by both helpers and run, and every access locks it. A printer that answers
	 * twice is still listed once.
	 */
	private final HashSet<String> mIpAdressSet;
	private final int mTimeout;
	private DatagramSocketThread mWlanDatagramSocketThread;
	private DatagramSocketThread mLanDatagramSocketThread;
	/**
	 * Helpers check this only between receives, so a blocked helper notices it only after a packet
	 * arrives or its timeout expires.
	 */
	boolean mStop;

	public BroadcastThread(Handler handler, int timeout) {
		mHandler = handler;
		mTimeout = timeout;
		mIpAdressSet = new HashSet<String>();
	}

	@Override
	public void run() {
		mWlanDatagramSocketThread = new DatagramSocketThread(true);
		mWlanDatagramSocketThread.setName("WLAN DatagramSocketThread");
		mWlanDatagramSocketThread.start();

		mLanDatagramSocketThread = new DatagramSocketThread(false);
		mLanDatagramSocketThread.setName("LAN DatagramSocketThread");
		mLanDatagramSocketThread.start();

		try {
			// If the sleep is interrupted, discovery is reported early.
			Thread.sleep(mTimeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Clearing these references does not stop the helpers; each one ends on its own receive
		// timeout.
		mWlanDatagramSocketThread = null;
		mLanDatagramSocketThread = null;

		// The handler gets a copy, so replies that come after this leave it as it is.
		HashSet<String> ipAddressSet;
		synchronized (mIpAdressSet) {
			ipAddressSet = new HashSet<String>(mIpAdressSet);
		}

		if (ipAddressSet.size() == 0) {
			ipAddressSet = null;
		}

		// 12: discovery finished
		mHandler.obtainMessage(12, ipAddressSet).sendToTarget();
	}

	private class DatagramSocketThread extends Thread {
		final int mLocalPort;
		final int mRemotePort;
		final String mSearchRequest;

		DatagramSocketThread(boolean connectWlan) {
			if (connectWlan) {
				mLocalPort = WLAN_LOCAL_PORT;
				mRemotePort = WLAN_REMOTE_PORT;
				mSearchRequest = WLAN_SEARCH_REQUEST;
			} else {
				mLocalPort = LAN_LOCAL_PORT;
				mRemotePort = LAN_REMOTE_PORT;
				mSearchRequest = LAN_SEARCH_REQUEST;
			}
		}

		void parseResponse(byte[] data) {
			String response = new String(data);

			if (D) {
				Log.d(TAG, "[" + getName() + "] " + response);
			}

			if (response.startsWith(WLAN_SEARCH_RESPONSE)) {
				StringBuffer sb = new StringBuffer();

				// IPv4 address is carried in bytes 24..27
				for (int i = 24; i < 28; i++) {
					sb.append(data[i] & 0xff);
					if (i < 27) {
						sb.append('.');
					}
				}

				synchronized (mIpAdressSet) {
					mIpAdressSet.add(sb.toString());
				}
			} else if (response.startsWith(LAN_SEARCH_RESPONSE)) {
				StringBuffer sb = new StringBuffer();

				// IPv4 address is carried in bytes 10..13
				for (int i = 10; i < 14; i++) {
					sb.append(data[i] & 0xff);
					if (i < 13) {
						sb.append('.');
					}
				}

				synchronized (mIpAdressSet) {
					mIpAdressSet.add(sb.toString());
				}
			}
		}

		@Override
		public void run() {
			DatagramSocket datagramSocket;

			try {
				// If this fixed port is already bound, the constructor throws and that protocol
				// finds nothing.
				datagramSocket = new DatagramSocket(mLocalPort);
			} catch (SocketException e) {
				if (D) {
					e.printStackTrace();
				}
				return;
			}

			InetAddress host;

			try {
				host = InetAddress.getByName(REMOTE_HOST);
			} catch (UnknownHostException e) {
				if (D) {
					e.printStackTrace();
				}
				datagramSocket.close();
				return;
			}

			DatagramPacket pack = new DatagramPacket(mSearchRequest.getBytes(), mSearchRequest.getBytes().length, host, mRemotePort);

			try {
				datagramSocket.send(pack);
			} catch (IOException e) {
				if (D) {
					e.printStackTrace();
				}
				datagramSocket.close();
				return;
			}

			try {
				// The timeout applies to each receive, so every reply restarts the wait, and a
				// helper can outlive the report made by run.
				datagramSocket.setSoTimeout(mTimeout);
			} catch (SocketException e1) {
				if (D) {
					e1.printStackTrace();
				}
			}

			while (!mStop) {
				// A fresh buffer is used for each reply. Replies longer than 128 bytes are
				// truncated.
				byte[] data = new byte[128];
				pack = new DatagramPacket(data, data.length);

				try {
					datagramSocket.receive(pack);
				} catch (IOException ioe) {
					if (D) {
						Log.w(TAG, ioe.toString());
					}
					// A receive timeout is an IOException, so it ends the loop here.
					break;
				}

				parseResponse(data);
			}

			datagramSocket.close();
		}

	}
}
