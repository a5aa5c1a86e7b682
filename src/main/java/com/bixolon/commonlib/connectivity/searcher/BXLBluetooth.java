package com.bixolon.commonlib.connectivity.searcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

public final class BXLBluetooth {

	/**
	 * The devices bonded to the default Bluetooth adapter.
	 */
	public static Set<BluetoothDevice> getPairedDevices() {
		return BluetoothAdapter.getDefaultAdapter().getBondedDevices();
	}
}
