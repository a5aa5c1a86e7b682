/*
 * Opens a GATT connection to a BLE device and sends and receives bytes over it. connect starts
 * connectGatt with gattCallback and blocks on the ready latch. Three things happen on the way.
 * onConnectionStateChange starts service discovery. onServicesDiscovered picks a characteristic to
 * write to and one to take notifications from, then sets state 2. A drop sets state 0. Either of
 * the last two releases the latch. write sends one piece at a time and waits on the writeDone
 * semaphore, which onCharacteristicWrite releases, so only one write is pending at once. Each
 * notification's bytes go to the port-read listeners.
 */
package com.bixolon.commonlib.connectivity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.bixolon.commonlib.log.LogService;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A GATT link to the BLE printer with the given MAC address. Once its services are discovered,
 * bytes are written to the characteristic that takes writes, in pieces that fit the default MTU,
 * and read from the one that notifies. The connect timeout is in milliseconds; 0 waits 10 s.
 */
public class BluetoothLEService extends ConnectivityManager {

	private static final String TAG = "BluetoothLEService";
	/**
	 * onServicesDiscovered writes this descriptor to turn notifications on at the device.
	 * setCharacteristicNotification alone only routes them on the phone's side.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	// the default ATT MTU of 23 bytes, less the 3-byte write header
	private static final int WRITE_PIECE_LENGTH = 20;
	/**
	 * Milliseconds that write waits for each piece's onCharacteristicWrite before it gives up with
	 * -1.
	 */
	private static final int WRITE_TIMEOUT = 5000;
	private static final int DEFAULT_CONNECT_TIMEOUT = 10000;

	private final Context context;
	/**
	 * Counted down when discovery finishes or the link drops, so a drop ends connect's wait early
	 * instead of running to the timeout.
	 */
	private final CountDownLatch ready = new CountDownLatch(1);
	/**
	 * Starts with no permits. Each onCharacteristicWrite adds one, and write takes one per piece.
	 */
	private final Semaphore writeDone = new Semaphore(0);
	/**
	 * Null until connect runs, which is why disconnect checks it.
	 */
	private BluetoothGatt bluetoothGatt;
	/**
	 * Filled only while it is still null, so the first characteristic found with either write
	 * property is kept.
	 */
	private BluetoothGattCharacteristic writeCharacteristic;

	public BluetoothLEService(Context context) {
		this.context = context;
	}

	/**
	 * The Bluetooth stack calls these apart from connect's caller, so connect has to wait on the
	 * latch to learn the outcome.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// The state stays 1 here and only onServicesDiscovered raises it to 2.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// A drop at any time lands here. Counting down a latch that is already at zero has
				// no effect.
				connectionState = 0;
				ready.countDown();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Local, since it is needed only to switch notifications on during this discovery.
			BluetoothGattCharacteristic notifyCharacteristic = null;
			for (BluetoothGattService service : gatt.getServices()) {
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					int properties = characteristic.getProperties();
					// Either write type qualifies. For example, properties 0x18 (write 0x08 |
					// notify 0x10) match both tests, so one characteristic can serve for writing
					// and for notifications.
					if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
						writeCharacteristic = characteristic;
					if (notifyCharacteristic == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
						notifyCharacteristic = characteristic;
				}
			}
			// Unless both characteristics are found and notification is set locally, the state
			// stays 1, and connect takes that as a failure and disconnects.
			if (writeCharacteristic != null && notifyCharacteristic != null
					&& gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
				BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
				// Without the descriptor the state still becomes 2, with notifications enabled
				// only locally.
				if (descriptor != null)
					gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				connectionState = 2;
			} else {
				LogService.LogE(3, TAG, "no characteristics to write and notify");
			}
			// Counted down on both branches, so connect returns as soon as discovery ends rather
			// than at the timeout.
			ready.countDown();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Released whatever the status is, so write only learns that the write completed, not
			// whether it succeeded.
			writeDone.release();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			// Each listener event gets its own copy of the value.
			notifyPortRead(value.clone());
		}
	};

	@Override
	public int connect(String address, int port, int timeout, boolean option) {
		// Stays 1 until a callback sets it to 2 or 0.
		connectionState = 1;
		try {
			BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothGatt = bluetoothManager.getAdapter().getRemoteDevice(address).connectGatt(context, false, gattCallback);
			// A timeout of 0 or less waits 10000 ms. await's return value is ignored, and
			// connectionState alone decides the result.
			ready.await(timeout > 0 ? timeout : DEFAULT_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (IllegalArgumentException | InterruptedException e) {
			LogService.LogE(3, TAG, "connect: " + e);
		}
		if (connectionState == 2)
			return 0;
		// A failed attempt still closes the GATT client made above.
		disconnect();
		return -1;
	}

	@Override
	public void disconnect() {
		connectionState = 0;
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
			// close releases the client after the disconnect request.
			bluetoothGatt.close();
		}
	}

	@Override
	public int write(byte[] data) {
		try {
			// For example, 45 bytes go out as pieces at offsets 0, 20 and 40, of 20, 20 and 5
			// bytes. Empty data sends nothing and returns 0.
			for (int offset = 0; offset < data.length; offset += WRITE_PIECE_LENGTH) {
				byte[] piece = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + WRITE_PIECE_LENGTH));
				// Fails on the first piece that the stack refuses or that gets no write callback
				// within 5000 ms. Any pieces already sent stay sent.
				if (bluetoothGatt.writeCharacteristic(writeCharacteristic, piece, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothGatt.GATT_SUCCESS
						|| !writeDone.tryAcquire(WRITE_TIMEOUT, TimeUnit.MILLISECONDS))
					return -1;
			}
			return 0;
		} catch (InterruptedException e) {
			// An interrupt while waiting counts as a failed write.
			return -1;
		}
	}
}
