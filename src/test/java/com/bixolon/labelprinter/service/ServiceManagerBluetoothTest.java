/*
 * Tests ServiceManager over RFCOMM with Robolectric's Bluetooth shadows, with a
 * BluetoothPrinterBridge answering on the socket. connect(address) is expected to report the model
 * and state 2 and to answer every command kind. Bonded devices are expected as message 7, and
 * Write should fail before any connection and after the link drops.
 */
package com.bixolon.labelprinter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.bixolon.stubs.BluetoothPrinterBridge;
import com.bixolon.stubs.PrinterStandIn;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerBluetoothTest {

	private static final String ADDRESS = "00:15:0E:10:20:30";

	private UiRecorder ui;
	private ServiceManager serviceManager;
	private BluetoothDevice device;

	@Before
	public void create() {
		ui = new UiRecorder();
		serviceManager = new ServiceManager(RuntimeEnvironment.getApplication(), ui, Looper.getMainLooper());
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
	}

	@Test
	public void connectsOverRfcommAndRunsCommands() throws Exception {
		// The bridge's thread has to be reading the socket before connect, so it is created first.
		new BluetoothPrinterBridge(device, new PrinterStandIn());

		serviceManager.connect(ADDRESS);

		ui.assertConnected("SPP-L3000", 3);
		ui.assertCommandsAnswered(serviceManager);
		serviceManager.disconnect();
	}

	@Test
	public void postsThePairedDevicesAsMessage7() throws Exception {
		// ServiceManager is expected to post this bonded set unchanged as the obj of message 7.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));

		serviceManager.findBluetoothPrinters();

		assertEquals(Set.of(device), ui.await(7).obj);
	}

	@Test
	public void refusesWritesBeforeConnectingAndAfterTheLinkIsLost() throws Exception {
		assertFalse(serviceManager.Write("^PI0\r\n"));

		BluetoothPrinterBridge bridge = new BluetoothPrinterBridge(device, new PrinterStandIn());
		serviceManager.connect(ADDRESS);
		ui.assertConnected("SPP-L3000", 3);

		// The link loss is noticed on another thread, so the loop polls isConnected for up to 100
		// × 20 ms, which is 2 seconds.
		bridge.dropLink();
		for (int i = 0; i < 100 && serviceManager.isConnected(); i++)
			Thread.sleep(20);
		assertFalse(serviceManager.isConnected());
		assertFalse(serviceManager.Write("^PI0\r\n"));
	}
}
