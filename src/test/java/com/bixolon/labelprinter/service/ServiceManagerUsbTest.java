package com.bixolon.labelprinter.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.bixolon.stubs.PrinterStandIn;
import com.bixolon.stubs.ShadowUsbPrinterConnection;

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
		serviceManager = new ServiceManager(RuntimeEnvironment.getApplication(), ui, null);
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
		UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
		usbInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x01, 2, 512, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
		configuration.setInterfaces(new UsbInterface[]{usbInterface});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1504, 0x0001, 0, 0, 0, "maker", "label printer",
				"1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
			@Override
			public String getSerial(String packageName) {
				return "1";
			}
		});
		UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
		return device;
	}

	@Test
	public void connectsToTheAttachedPrinterAndRunsCommands() throws Exception {
		attachPrinter();

		serviceManager.connect();

		ui.assertConnected("SPP-L3000", 3);
		ui.assertCommandsAnswered(serviceManager);
	}

	@Test
	public void connectsToAGivenDeviceOrAsTheSearch() throws Exception {
		UsbDevice device = attachPrinter();

		serviceManager.connect(device);
		ui.assertConnected("SPP-L3000", 3);
		serviceManager.disconnect();

		serviceManager.findUsbPrinters();
		ui.assertConnected("SPP-L3000", 3);
	}

	@Test
	public void reportsStateZeroWithNoPrinterAttached() throws Exception {
		serviceManager.connect();

		assertEquals(0, ui.await(1).arg1);
	}
}
