/*
 * Stand-in for a USB label printer, for tests: a shadow of the USB device connection, registered
 * in robolectric.properties, whose bulk transfers go by the endpoint's direction. OUT transfers
 * go to the attached PrinterStandIn; IN transfers take its answers on the same connection, waiting
 * for one up to the timeout (0 waits without limit) and giving -1 when it runs out, as a device
 * does. Once the printer is unplugged every transfer fails at once. (Robolectric's own shadow
 * sends every bulk transfer out.)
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
	private static volatile boolean unplugged;
	private final LinkedBlockingDeque<byte[]> answers = new LinkedBlockingDeque<>();

	public static void attach(PrinterStandIn printerStandIn) {
		printer = printerStandIn;
		unplugged = false;
	}

	public static void unplug() {
		unplugged = true;
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (unplugged)
			return -1;
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			byte[] data = Arrays.copyOfRange(buffer, offset, offset + length);
			byte[] answer = printer.receive(data, data.length);
			if (answer.length > 0)
				answers.add(answer);
			return length;
		}
		try {
			byte[] answer = timeout > 0 ? answers.poll(timeout, TimeUnit.MILLISECONDS) : answers.take();
			if (answer == null)
				return -1;
			int count = Math.min(length, answer.length);
			System.arraycopy(answer, 0, buffer, offset, count);
			if (count < answer.length)
				answers.addFirst(Arrays.copyOfRange(answer, count, answer.length));
			return count;
		} catch (InterruptedException e) {
			return -1;
		}
	}
}
