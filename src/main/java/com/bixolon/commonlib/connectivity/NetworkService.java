package com.bixolon.commonlib.connectivity;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP link to a network printer; the connect timeout is in milliseconds, 0 waiting without
 * limit.
 */
public class NetworkService extends ConnectivityManager {

	private static final String TAG = "NetworkService";

	public NetworkService(Context context) {
	}

	@Override
	public int connect(String address, int port, int timeout, boolean option) {
		connectionState = 1;
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(address, port), timeout);
			openStreams(socket.getInputStream(), socket.getOutputStream(), socket);
			return 0;
		} catch (IOException | IllegalArgumentException e) {
			return connectFailed(TAG, e, socket);
		}
	}
}
