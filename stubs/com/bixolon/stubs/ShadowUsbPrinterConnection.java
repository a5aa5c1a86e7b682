/*
 * Stand-in for a USB label printer, for tests: a shadow of the USB device connection, registered
 * in robolectric.properties, whose bulk transfers go by the endpoint's direction. OUT transfers
 * go to the attached PrinterStandIn; IN transfers take its answers, or give 0 after a short wait
 * when none is waiting. (Robolectric's own shadow sends every bulk transfer out.)
 */
package com.bixolon.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbPrinterConnection extends ShadowUsbDeviceConnection {

	private static volatile PrinterStandIn printer;
	private static final LinkedBlockingDeque<byte[]> answers = new LinkedBlockingDeque<>();

	public static void attach(PrinterStandIn printerStandIn) {
		answers.clear();
		printer = printerStandIn;
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			byte[] data = Arrays.copyOfRange(buffer, offset, offset + length);
			byte[] answer = printer.receive(data, data.length);
			if (answer.length > 0)
				answers.add(answer);
			return length;
		}
		try {
			byte[] answer = answers.poll(20, TimeUnit.MILLISECONDS);
			if (answer == null)
				return 0;
			int count = Math.min(length, answer.length);
			System.arraycopy(answer, 0, buffer, offset, count);
			if (count < answer.length)
				answers.addFirst(Arrays.copyOfRange(answer, count, answer.length));
			return count;
		} catch (InterruptedException e) {
			return 0;
		}
	}
}
