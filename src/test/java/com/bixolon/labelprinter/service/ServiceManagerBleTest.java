/*
 * Tests ServiceManager over BLE on a Robolectric Bluetooth device. Each test first hooks the
 * device's GATT connection, either with a BlePrinterStandIn or with an interceptor of its own, and
 * then calls connect(address, 3). After a connection the UiRecorder is expected to get the model
 * name and state 2, and every command kind should be answered. A failed or lost link should give
 * state 0 and make Write return false.
 */
package com.bixolon.labelprinter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.bixolon.stubs.BlePrinterStandIn;
import com.bixolon.stubs.PrinterStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerBleTest {

	/**
	 * getRemoteDevice only accepts an address in this colon-separated form.
	 */
	private static final String ADDRESS = "00:15:0E:10:20:31";

	private UiRecorder ui;
	private ServiceManager serviceManager;
	private BluetoothDevice device;

	@Before
	public void create() {
		ui = new UiRecorder();
		// UI messages go to the UiRecorder, and its await idles the main looper, which is the
		// looper passed here.
		serviceManager = new ServiceManager(RuntimeEnvironment.getApplication(), ui, Looper.getMainLooper());
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
	}

	@Test
	public void connectsOverGattAndRunsCommands() throws Exception {
		// Its constructor sets the GATT interceptor on the device, so it has to run before connect
		// for the GATT that ServiceManager opens to find the service and connect.
		BlePrinterStandIn printer = new BlePrinterStandIn(device, new PrinterStandIn());

		// These tests use connect(address, 3) with a GATT printer, whereas the RFCOMM test uses
		// connect(address).
		serviceManager.connect(ADDRESS, 3);

		ui.assertConnected("SPP-L3000", 3);
		ui.assertCommandsAnswered(serviceManager);

		// written in pieces of 20 bytes: 20, 20 and 5
		assertTrue(serviceManager.Write(new byte[45]));
		// getLatestWrittenBytes holds only the last write, so a length of 5 is the remainder of 45
		// - 2 × 20.
		assertEquals(5, shadowOf(printer.gatt).getLatestWrittenBytes().length);
		serviceManager.disconnect();
	}

	@Test
	public void joinsAModelNameThatComesInThreeNotifications() throws Exception {
		PrinterStandIn standIn = new PrinterStandIn();
		// 42 bytes with CR LF: notifications of 20, 20 and 2
		standIn.modelName = "SPP-L3000 label printer, 3 inch, 203 dpi";
		// The object is not kept because its constructor has already hooked the device.
		new BlePrinterStandIn(device, standIn);

		serviceManager.connect(ADDRESS, 3);

		// The expected device_name is the whole line, so all three notifications have to be joined
		// before the CR LF ends it.
		ui.assertConnected(standIn.modelName, 3);
		serviceManager.disconnect();
	}

	@Test
	public void reportsStateZeroWhenTheDeviceDoesNotConnect() throws Exception {
		// No printer answers here. The interceptor reports a disconnect with a failure status
		// straight to the callback that ServiceManager registered, so GATT never connects.
		shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).getGattCallback()
				.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));

		serviceManager.connect(ADDRESS, 3);

		// Message 1 carries the connection state in arg1.
		assertEquals(0, ui.await(1).arg1);
	}

	@Test
	public void dropsToStateZeroWhenTheLinkIsLost() throws Exception {
		BlePrinterStandIn printer = new BlePrinterStandIn(device, new PrinterStandIn());
		serviceManager.connect(ADDRESS, 3);
		ui.assertConnected("SPP-L3000", 3);

		// The disconnect passes through BlePrinterStandIn's callback, which forwards it to
		// ServiceManager's callback.
		shadowOf(printer.gatt).notifyDisconnection(ADDRESS);

		// This is checked at once with no polling, so the change is expected to take effect during
		// notifyDisconnection.
		assertFalse(serviceManager.isConnected());
		assertFalse(serviceManager.Write("^PI0\r\n"));
	}
}
