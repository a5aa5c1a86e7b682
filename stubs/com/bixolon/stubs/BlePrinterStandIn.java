/*
 * Stand-in for a BLE label printer, for tests: the printer's side of Robolectric's GATT shadow.
 * When the library opens GATT to the device, it offers a service with a characteristic that takes
 * writes and one that notifies, and connects. It hands what is written to a PrinterStandIn and
 * sends the printer's answers back, on a thread of its own, as notifications.
 */
package com.bixolon.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class BlePrinterStandIn {

	private static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final ExecutorService notifier = Executors.newSingleThreadExecutor();
	public volatile BluetoothGatt gatt;

	public BlePrinterStandIn(BluetoothDevice device, PrinterStandIn printer) {
		shadowOf(device).setGattConnectionInterceptor(newGatt -> {
			gatt = newGatt;
			ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
			BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
			BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
					BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
			notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(notify);
			service.addCharacteristic(write);
			shadowGatt.addDiscoverableService(service);
			shadowGatt.allowCharacteristicNotification(notify);

			BluetoothGattCallback library = shadowGatt.getGattCallback();
			shadowGatt.setGattCallback(new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
					library.onConnectionStateChange(g, status, newState);
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt g, int status) {
					library.onServicesDiscovered(g, status);
				}

				@Override
				public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
					library.onDescriptorWrite(g, descriptor, status);
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
					byte[] answer = printer.receive(characteristic.getValue(), characteristic.getValue().length);
					library.onCharacteristicWrite(g, characteristic, status);
					// one notification carries at most 20 bytes at the default MTU
					for (int offset = 0; offset < answer.length; offset += 20) {
						byte[] piece = Arrays.copyOfRange(answer, offset, Math.min(answer.length, offset + 20));
						notifier.execute(() -> library.onCharacteristicChanged(g, notify, piece));
					}
				}
			});
			shadowGatt.notifyConnection(device.getAddress());
		});
	}
}
