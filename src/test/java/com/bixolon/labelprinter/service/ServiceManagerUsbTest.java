/*
 * Tests ServiceManager over USB under Robolectric. Devices are built with UsbDevice.Builder and
 * added to the UsbManager shadow, and ShadowUsbPrinterConnection, set up before each test,
 * provides the printer's answers. connect() and findUsbPrinters are expected to reach the printer,
 * and connect(device) should use the given device even when another is listed first. With no
 * device, or only one without bulk endpoints, connect() should give state 0 without throwing on
 * any thread, and unplugging should drop to state 0. Each test disconnects afterwards.
 */
package com.bixolon.labelprinter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.bixolon.stubs.PrinterStandIn;
import com.bixolon.stubs.ShadowUsbPrinterConnection;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerUsbTest {

	private UiRecorder ui;
	private ServiceManager serviceManager;

	@Before
	public void create() {
		ui = new UiRecorder();
		serviceManager = new ServiceManager(RuntimeEnvironment.getApplication(), ui, Looper.getMainLooper());
		// Every test gets a new PrinterStandIn behind the USB connection.
		ShadowUsbPrinterConnection.attach(new PrinterStandIn());
	}

	@After
	public void disconnect() {
		serviceManager.disconnect();
	}

	/**
	 * A printer with one interface that holds a bulk IN and a bulk OUT endpoint.
	 */
	private UsbDevice attachPrinter() {
		// 0x81 is an IN endpoint (bit 7 set) and 0x01 is OUT. Both have attribute 2, the USB bulk
		// type, with 512-byte packets.
		return attach("/dev/bus/usb/001/003", new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x01, 2, 512, 0));
	}

	private UsbDevice attach(String deviceName, UsbEndpoint... endpoints) {
		// Class 7 is the USB printer class, with subclass 1 and protocol 2, bidirectional.
		UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
		usbInterface.setEndpoints(endpoints);
		UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
		configuration.setInterfaces(new UsbInterface[]{usbInterface});
		// UsbManager's device list is keyed by device name, so the name is what keeps devices
		// built here apart.
		UsbDevice device = new UsbDevice.Builder(deviceName, 0x1504, 0x0001, 0, 0, 0, "maker", "label printer",
				"1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
			@Override
			public String getSerial(String packageName) {
				return "1";
			}
		});
		// true grants permission in the shadow, so the device can be opened without a permission
		// request.
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
		return device;
	}

	private UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	@Test
	public void connectsToTheAttachedPrinterAndRunsCommands() throws Exception {
		attachPrinter();

		serviceManager.connect();

		ui.assertConnected("SPP-L3000", 3);
		ui.assertCommandsAnswered(serviceManager);
	}

	@Test
	public void connectsAsTheSearchOrToTheGivenDevice() throws Exception {
		UsbDevice printer = attachPrinter();

		// findUsbPrinters is expected to connect to the printer it finds, not only list it.
		serviceManager.findUsbPrinters();
		ui.assertConnected("SPP-L3000", 3);
		serviceManager.disconnect();

		// a device with one interrupt endpoint, listed before the printer
		UsbDevice keyboard = attach("/dev/bus/usb/001/002", new UsbEndpoint(0x81, 3, 8, 10));
		// This confirms the keyboard comes first in the list, so a connect that took the first
		// device would pick the wrong one.
		assertEquals(keyboard, usbManager().getDeviceList().values().iterator().next());
		// The given device is expected to be used even though it is not first.
		serviceManager.connect(printer);
		ui.assertConnected("SPP-L3000", 3);
	}

	@Test
	public void reportsStateZeroWithNoPrinterAttachedOrOneWithoutBulkEndpoints() throws Exception {
		serviceManager.connect();

		assertEquals(0, ui.await(1).arg1);

		// The connect work may fail on another thread. The default uncaught-exception handler
		// records any throw there so the test can see it, and finally restores the previous
		// handler for later tests.
		AtomicReference<Throwable> thrown = new AtomicReference<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.set(e));
		try {
			// Attribute 3 is an interrupt endpoint, so this device has no bulk pair.
			attach("/dev/bus/usb/001/002", new UsbEndpoint(0x81, 3, 8, 10));
			serviceManager.connect();

			assertEquals(0, ui.await(1).arg1);
			// Beyond state 0, the test requires that nothing was thrown on any thread.
			assertNull(thrown.get());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void dropsToStateZeroWhenThePrinterIsUnplugged() throws Exception {
		attachPrinter();
		serviceManager.connect();
		ui.assertConnected("SPP-L3000", 3);

		ShadowUsbPrinterConnection.unplug();
		// The unplug is noticed asynchronously, so the loop polls isConnected for up to 100 × 20
		// ms.
		for (int i = 0; i < 100 && serviceManager.isConnected(); i++)
			Thread.sleep(20);
		assertFalse(serviceManager.isConnected());
	}
}
