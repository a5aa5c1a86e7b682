/*
 * Stand-in for a Bluetooth label printer, for tests: it joins Robolectric's Bluetooth socket
 * shadow (the same socket object is returned for every RFCOMM request) to a PrinterStandIn. What
 * the library writes to the socket goes to the printer, and its answers come back on the socket's
 * input.
 */
package com.bixolon.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPrinterBridge {

	private final OutputStream toLibrary;

	public BluetoothPrinterBridge(BluetoothDevice device, PrinterStandIn printer) throws IOException {
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		InputStream fromLibrary = shadowOf(socket).getOutputStreamSink();
		toLibrary = shadowOf(socket).getInputStreamFeeder();
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[1024];
			try {
				int length;
				while ((length = fromLibrary.read(buffer)) > 0) {
					toLibrary.write(printer.receive(buffer, length));
					toLibrary.flush();
				}
			} catch (IOException closed) {
				// the link is gone
			}
		}, "Bluetooth printer bridge");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The printer drops the link: the library's reads come to an end.
	 */
	public void dropLink() throws IOException {
		toLibrary.close();
	}
}
