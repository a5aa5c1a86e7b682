package com.bixolon.commonlib.connectivity;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bixolon.labelprinter.connectivity.UsbService;

/**
 * A USB link through labelprinter.connectivity.UsbService, which finds, opens and reads the
 * printer among the attached devices. Its messages are handled on a thread of this link's own;
 * the bytes of message 2 go to the listeners. The address is the device's name, or empty to try
 * every attached device. The connect timeout is in milliseconds; 0 waits 10 s.
 */
public class USBService extends ConnectivityManager {

	private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
	private static final int STATE_POLL_INTERVAL = 10;

	private final UsbManager usbManager;
	private final HandlerThread handlerThread = new HandlerThread("USBService");
	private final UsbService usbService;

	public USBService(Context context) {
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		handlerThread.start();
		usbService = new UsbService(new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 2)
					notifyPortRead((byte[]) msg.obj);
			}
		});
	}

	@Override
	public int connect(String address, int port, int timeout, boolean option) {
		usbService.connect(usbManager, usbManager.getDeviceList().get(address), null);
		long deadline = System.currentTimeMillis() + (timeout > 0 ? timeout : DEFAULT_CONNECT_TIMEOUT);
		try {
			// UsbService leaves state 1 for 2 once the printer is open, or for 0 when it fails
			while (usbService.getState() == 1 && System.currentTimeMillis() < deadline)
				Thread.sleep(STATE_POLL_INTERVAL);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (usbService.getState() == 2)
			return 0;
		disconnect();
		return -1;
	}

	@Override
	public int getConnectionState() {
		return usbService.getState();
	}

	@Override
	public void disconnect() {
		usbService.stop();
		handlerThread.quitSafely();
	}

	@Override
	public int write(byte[] data) {
		if (usbService.getState() != 2)
			return -1;
		usbService.write(data);
		return 0;
	}
}
