package com.bixolon.commonlib.connectivity;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * An RFCOMM link, over the serial port profile, to the Bluetooth printer with the given MAC
 * address; the port and timeout are not used.
 */
public class BluetoothService extends ConnectivityManager {

	private static final String TAG = "BluetoothService";
	private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Context context;

	public BluetoothService(Context context) {
		this.context = context;
	}

	@Override
	public int connect(String address, int port, int timeout, boolean option) {
		connectionState = 1;
		BluetoothSocket socket = null;
		try {
			BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			socket = bluetoothManager.getAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
			socket.connect();
			openStreams(socket.getInputStream(), socket.getOutputStream(), socket);
			return 0;
		} catch (IOException | IllegalArgumentException e) {
			return connectFailed(TAG, e, socket);
		}
	}
}
