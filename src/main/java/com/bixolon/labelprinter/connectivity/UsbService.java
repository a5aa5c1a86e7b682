package com.bixolon.labelprinter.connectivity;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Holds at most one USB printer connection. State is 0 after start() or stop(), 1 while a
 * ConnectThread runs, and 2 once connected(). Handler messages: 1 carries the new state in arg1, 2
 * received bytes, 4 the device name, 5 a toast text.
 */
public final class UsbService {
	private static final String TAG = "UsbService";
	private static final boolean D = true;

	// Member object for the services
	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	// Usbinterface
	static final int PRINTER_INTERFACE_CLASS = 7;
	static final int PRINTER_INTERFACE_SUBCLASS = 1;
	static final int PRINTER_INTERFACE_PROTOCOL = 2;

	// Member fields
	private int mState = 0;

	public UsbService(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Posts message 1 on every call, even when the state does not change.
	 */
	private synchronized void setState(int state) {
		if (D) {
			Log.d(TAG, "setState() " + mState + " -> " + state);
		}
		mState = state;
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Cancel any running threads and reset the state to none.
	 */
	synchronized void start() {
		if (D) {
			Log.d(TAG, "start");
		}

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		setState(0);
	}

	/**
	 * Start the ConnectThread to initiate a connection to a USB device.
	 * 
	 * @param device The UsbDevice to connect, or null to try every attached device
	 */
	public synchronized void connect(UsbManager usbManager, UsbDevice device, String serial) {
		if (D) {
			Log.d(TAG, "connect");
		}

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		mConnectThread = new ConnectThread(usbManager, device);
		mConnectThread.start();
		setState(1);
	}

	/**
	 * Start the ConnectedThread to begin managing a USB connection
	 * 
	 * @param device The UsbDevice that has been connected
	 * @param usbDeviceConnection The open connection to the device
	 * @param usbInterface The claimed interface
	 */
	synchronized void connected(UsbDevice device, UsbDeviceConnection usbDeviceConnection, UsbInterface usbInterface) {
		if (D) {
			Log.d(TAG, "connected");
		}

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		mConnectedThread = new ConnectedThread(usbDeviceConnection, usbInterface);
		mConnectedThread.start();

		// The device name is posted before state 2 is announced.
		Message msg = mHandler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", device.getDeviceName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(2);
	}

	/**
	 * Stop all threads
	 */
	public synchronized void stop() {
		if (D) {
			Log.d(TAG, "stop");
		}

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		setState(0);
	}

	/**
	 * Write to the ConnectedThread in an unsynchronized manner
	 * 
	 * @param out The bytes to write
	 * @see ConnectedThread#write(byte[])
	 */
	public void write(byte[] out) {
		// Create temporary object
		ConnectedThread r;

		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			if (mState != 2)
				return;
			r = mConnectedThread;
		}

		// Perform the write unsynchronized
		r.write(out);
	}

	/**
	 * Indicate that the connection attempt failed and notify the UI Activity.
	 */
	private void connectionFailed() {
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", "Unable to connect device");
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		// Reset the service
		UsbService.this.start();
	}

	/**
	 * Indicate that the connection was lost and notify the UI Activity.
	 */
	private void connectionLost() {
		// Send a failure message back to the Activity
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", "Device connection was lost");
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		// Reset the service
		UsbService.this.start();
	}

	private class ConnectThread extends Thread {
		// Member fields
		UsbManager mmManager;
		UsbDevice mmDevice;
		UsbDeviceConnection mmDeviceConnection;
		UsbInterface mmInterface;

		ConnectThread(UsbManager usbManager, UsbDevice usbDevice) {
			mmManager = usbManager;
			mmDevice = usbDevice;
		}

		@Override
		public void run() {
			if (D) {
				Log.i(TAG, "BEGIN mConnectThread");
			}
			setName("ConnectThread");

			// With no device given, every attached device is tried. The first one whose interface
			// opens and claims successfully wins.
			if (mmDevice == null) {
				for (UsbDevice device : mmManager.getDeviceList().values()) {
					UsbInterface usbInterface = findUsbInterface(device);

					if (setUsbInterface(device, usbInterface)) {
						break;
					}
				}
			} else {
				UsbInterface usbInterface = findUsbInterface(mmDevice);
				setUsbInterface(mmDevice, usbInterface);
			}

			// Make a connection to the device
			if (mmDevice == null || mmDeviceConnection == null || mmInterface == null) {
				connectionFailed();
				return;
			}

			// Reset the ConnectThread because we're done
			synchronized (UsbService.this) {
				mConnectThread = null;
			}

			// Start the connected thread. An interface without a bulk endpoint each way is
			// released and the attempt reported as failed.
			try {
				connected(mmDevice, mmDeviceConnection, mmInterface);
			} catch (IllegalArgumentException e) {
				setUsbInterface(null, null);
				connectionFailed();
			}
		}

		void cancel() {
			setUsbInterface(null, null);
		}

		private UsbInterface findUsbInterface(UsbDevice usbDevice) {
			if (D) {
				Log.d(TAG, "findUsbInterface " + usbDevice);
			}

			// Use the first interface of the device, if any
			int count = usbDevice.getInterfaceCount();

			if (count > 0) {
				return usbDevice.getInterface(0);
			}

			return null;
		}

		/**
		 * Always releases and closes the previous connection first, so at most one is held.
		 * Returns true only when both the open and the claim succeed. Passing nulls just closes
		 * the current connection. The true flag lets the claim detach a kernel driver bound to the
		 * interface.
		 */
		private boolean setUsbInterface(UsbDevice usbDevice, UsbInterface usbInterface) {
			if (mmDeviceConnection != null) {
				if (mmInterface != null) {
					mmDeviceConnection.releaseInterface(mmInterface);
					mmInterface = null;
				}

				mmDeviceConnection.close();
				mmDevice = null;
				mmDeviceConnection = null;
			}

			if (usbDevice != null && usbInterface != null) {
				UsbDeviceConnection connection = mmManager.openDevice(usbDevice);

				if (connection != null) {
					if (D) {
						Log.d(TAG, "open succeeded");
					}

					if (connection.claimInterface(usbInterface, true)) {
						mmDevice = usbDevice;
						Log.d(TAG, "/********** UsbDevice **********/\n" + "DeviceClass: " + mmDevice.getDeviceClass() + "\n" + "DeviceID: " + mmDevice.getDeviceId() + "\n" + "DeviceName: "
								+ mmDevice.getDeviceName() + "\n" + "DeviceProtocol: " + mmDevice.getDeviceProtocol() + "\n" + "DeviceSubclass: " + mmDevice.getDeviceSubclass() + "\n"
								+ "InterfaceCount: " + mmDevice.getInterfaceCount() + "\n" + "ProduceId: " + mmDevice.getProductId() + "\n" + "VendorId: " + mmDevice.getVendorId() + "\n"
								+ "/******************************/\n");

						mmDeviceConnection = connection;
						Log.d(TAG, "/********** UsbDeviceConnection **********/\n" + "FileDescriptor: " + mmDeviceConnection.getFileDescriptor() + "\n" + "Serial: "
								+ mmDeviceConnection.getSerial() + "\n" + "/******************************/\n");

						mmInterface = usbInterface;
						Log.d(TAG, "/********** UsbInterface **********/\n" + "EndpointCount: " + mmInterface.getEndpointCount() + "\n" + "Id: " + mmInterface.getId() + "\n" + "InterfaceClass: "
								+ mmInterface.getInterfaceClass() + "\n" + "InterfaceProtocol: " + mmInterface.getInterfaceProtocol() + "\n" + "InterfaceSubClass: " + mmInterface.getInterfaceSubclass() + "\n"
								+ "/******************************/\n");

						Log.d(TAG, "call start");
						return true;
					} else {
						Log.d(TAG, "claim interface failed");
						connectionFailed();
						connection.close();
					}
				} else {
					Log.d(TAG, "open failed");
					connectionFailed();
				}
			}

			return false;
		}

	}

	/**
	 * This thread runs during a connection with a USB device. It handles all incoming and outgoing transmissions.
	 */
	private class ConnectedThread extends Thread {
		// Member fields
		final int TIMEOUT = 100;
		/**
		 * Writes are split into chunks of this size, e.g. 40000 bytes go out as 16384, 16384 and
		 * 7232.
		 */
		final int MAX_PACKET_SIZE = 16384;

		UsbDeviceConnection mmDeviceConnection;
		final UsbEndpoint mmEndpointOut;
		final UsbEndpoint mmEndpointIn;
		String mmSerial;

		ConnectedThread(UsbDeviceConnection usbDeviceConnection, UsbInterface usbInterface) {
			if (D) {
				Log.d(TAG, "create ConnectedThread");
			}

			mmDeviceConnection = usbDeviceConnection;
			mmSerial = usbDeviceConnection.getSerial();
			UsbEndpoint epIn = null;
			UsbEndpoint epOut = null;

			for (int i = 0, n = usbInterface.getEndpointCount(); i < n; i++) {
				UsbEndpoint ep = usbInterface.getEndpoint(i);

				// Only bulk endpoints count; with several in one direction, the last one found is
				// used. A missing direction throws out of connected(), to the ConnectThread.
				if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
						epOut = ep;
					} else {
						epIn = ep;
					}
				}
			}

			if (epOut == null || epIn == null) {
				throw new IllegalArgumentException("not all endpoints found");
			}

			mmEndpointOut = epOut;
			mmEndpointIn = epIn;

			if (D) {
				Log.d(TAG, "device online: " + getSerial() + "\n" + "/********** UsbEndpoint (USB_DIR_OUT) **********/\n" + "Address: " + mmEndpointOut.getAddress() + "\n"
						+ "Attributes: " + mmEndpointOut.getAttributes() + "\n" + "Direction: " + mmEndpointOut.getDirection() + "\n" + "EndpointNumber: " + mmEndpointOut.getEndpointNumber() + "\n"
						+ "Interval: " + mmEndpointOut.getInterval() + "\n" + "MaxPacketSize: " + mmEndpointOut.getMaxPacketSize() + "\n" + "Type: " + mmEndpointOut.getType() + "\n"
						+ "/******************************/\n\n" + "/********** UsbEndpoint (USB_DIR_IN) **********/\n" + "Address: " + mmEndpointIn.getAddress() + "\n"
						+ "Attributes: " + mmEndpointIn.getAttributes() + "\n" + "Direction: " + mmEndpointIn.getDirection() + "\n" + "EndpointNumber: " + mmEndpointIn.getEndpointNumber() + "\n"
						+ "Interval: " + mmEndpointIn.getInterval() + "\n" + "MaxPacketSize: " + mmEndpointIn.getMaxPacketSize() + "\n" + "Type: " + mmEndpointIn.getType() + "\n"
						+ "/******************************/\n");
			}
		}

		String getSerial() {
			return mmSerial;
		}

		public void run() {
			Log.i(TAG, "BEGIN mConnectedThread");
			byte[] tempBuffer = new byte[1024];
			int bytes;

			String receivedText = "";

			// Keep reading from the IN endpoint while connected
			try {
				while (true) {
					// Each read waits at most TIMEOUT ms. Text gathered from positive reads is posted
					// as message 2 when a read returns zero or less, as one that times out does.
					// ISO-8859-1 maps each byte to one char and back, so the bytes and arg1, their
					// count, are those read.
					long readStart = System.currentTimeMillis();
					bytes = mmDeviceConnection.bulkTransfer(mmEndpointIn, tempBuffer, tempBuffer.length, TIMEOUT);
					if (bytes > 0) {
						byte[] buffer = new byte[bytes];
						System.arraycopy(tempBuffer, 0, buffer, 0, bytes);
						receivedText += new String(buffer, StandardCharsets.ISO_8859_1);
					} else {
						if (receivedText.length() > 0) {
							// Send the obtained bytes to the UI Activity
							mHandler.obtainMessage(2, receivedText.length(), -1, receivedText.getBytes(StandardCharsets.ISO_8859_1)).sendToTarget();
							receivedText = "";
						}
						// A read that fails before its timeout has run out means the device is gone.
						if (bytes < 0 && System.currentTimeMillis() - readStart < TIMEOUT) {
							synchronized (UsbService.this) {
								if (mConnectedThread == this)
									connectionLost();
							}
							return;
						}
						continue;
					}

				}
			} catch (NullPointerException e) {
				// The connection was closed by cancel(). A thread that connect(), stop() or start()
				// has already replaced reports nothing, so it leaves the new state alone.
				Log.e(TAG, "disconnected");
				synchronized (UsbService.this) {
					if (mConnectedThread == this) {
						connectionLost();
						UsbService.this.start();
					}
				}
			}
		}

		/**
		 * Write to the OUT endpoint in chunks of at most MAX_PACKET_SIZE bytes.
		 * 
		 * @param buffer The bytes to write
		 */
		void write(byte[] buffer) {
			// cancel() may null the field meanwhile; the write then ends on the closed connection.
			UsbDeviceConnection connection = mmDeviceConnection;
			if (connection == null)
				return;
			byte[] b;
			int transferedBytes = 0;

			// Advances by the count actually transferred, so a short transfer resends the rest. A
			// negative count stops the loop and the remaining bytes are dropped. An empty buffer
			// sends nothing.
			while (transferedBytes < buffer.length) {
				int length;

				if (buffer.length - transferedBytes > MAX_PACKET_SIZE) {
					length = MAX_PACKET_SIZE;
				} else {
					length = buffer.length - transferedBytes;
				}

				b = Arrays.copyOfRange(buffer, transferedBytes, transferedBytes + length);
				int bytes = connection.bulkTransfer(mmEndpointOut, b, length, 0);
				if (D) {
					Log.d(TAG, "[" + bytes + "] bulkTransfer(" + mmEndpointOut + ", " + b + ", " + length + ", 0)");
				}

				if (bytes < 0) {
					Log.d(TAG, "Exception during write");
					break;
				}

				transferedBytes += bytes;
			}
		}

		/**
		 * Once the connection is nulled, the read loop's next bulkTransfer throws
		 * NullPointerException, which ends run().
		 */
		void cancel() {
			mmDeviceConnection.close();
			mmDeviceConnection = null;
		}
	}
}
