/*
 * Runs on a looper, receiving numbered messages from the connection side and relaying most of them
 * to a UI handler that changeHandler can replace. State 2 requests the model name with a global
 * flag set. State 1 starts a 10-second timer that disconnects if no name arrives. Read messages
 * are parsed in dispatchMessage according to mCurrentProcess, which names the request whose answer
 * is awaited and returns to 0 after each complete answer. A received model name is reposted to
 * this handler as message 4, which tells the UI the device name and a state-2 change.
 */
package com.bixolon.labelprinter.service;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bixolon.labelprinter.BixolonLabelPrinter;
import com.bixolon.labelprinter.utility.Utility;

import java.util.Arrays;

public class PrinterHandler extends Handler {

	private static final boolean D = true;
	private static final String TAG = "PrinterHandler";

	private ServiceManager mServiceManager;
	private Handler mUiHandler;

	/**
	 * Process code of the awaited reply; dispatchMessage handles codes 3 to 7 and ignores reads
	 * while it is 0 or any other value.
	 */
	private int mCurrentProcess;

	/**
	 * Started by a state-1 change while no model name is known; dispatchMessage cancels and clears
	 * it once a name line is parsed.
	 */
	private CountDownTimer countDownTimer = null;
	private boolean isConnected = false;
	/**
	 * Collects read chunks for processes 5 and 6 until a chunk ends in a line feed; tempPos is the
	 * next free index, and bytes beyond 1024 are dropped.
	 */
	public byte[] tempBuffer = new byte[1024];
	public int tempPos = 0;

	public PrinterHandler(ServiceManager manager, Context context, Handler handler) {
		this.mServiceManager = manager;
		mUiHandler = handler;
		mCurrentProcess = 0;
	}

	/**
	 * Like the other constructor, but messages are handled on the given looper's thread instead of
	 * the calling thread's looper.
	 */
	public PrinterHandler(ServiceManager manager, Context context, Handler handler, Looper serviceLooper) {
		super(serviceLooper);
		this.mServiceManager = manager;
		mUiHandler = handler;
		mCurrentProcess = 0;
	}

	public int getCurrentProcess() {
		return mCurrentProcess;
	}

	public void setCurrentProcess(int process) {
		mCurrentProcess = process;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1: // state change
			if (D)
				android.util.Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);

			// With the flag set, the next line parsed for process 5 or 6 is stored as the model
			// name instead of being sent to the UI as a read result.
			if (msg.arg1 == 2) {
				BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = true;
				try {
					// The sleep blocks this handler's thread for 300 ms, so no other message is
					// handled before the model-name request goes out.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// ask the printer for its model name
				mServiceManager.executeCommand(5, 0);

			} else if (msg.arg1 == 1) {
				mUiHandler.obtainMessage(msg.what, msg.arg1, msg.arg2).sendToTarget();

				// An empty model name means none has arrived yet; after 10 seconds the timer
				// disconnects and reports state 0 only if it is still empty.
				if (mServiceManager.getPrinterModel().equals("")) {
					Log.d(TAG, "write, check printermodelname");

					// disconnect if no model name has arrived after 10 seconds
					countDownTimer = new CountDownTimer(10000, 10000) {

						@Override
						public void onTick(long millisUntilFinished) {

							Log.d(TAG, "onTick");
						}

						@Override
						public void onFinish() {
							Log.d(TAG, "onFinish");
							Log.d(TAG, "mServiceManager.getPrinterModel : " + mServiceManager.getPrinterModel());

							if (mServiceManager.getPrinterModel().equals(""))
							{
								mServiceManager.disconnect();
							
								mUiHandler.obtainMessage(1, 0, -1, null).sendToTarget();
							}

						}
					};
					countDownTimer.start();
				}

			} else {
				mUiHandler.obtainMessage(msg.what, msg.arg1, msg.arg2).sendToTarget();
			}

			break;

		case 2: // read
			// A read that carries its request's process in arg1 is parsed with that process.
			if (msg.arg1 != 0)
				mCurrentProcess = msg.arg1;
			byte[] readBuf = (byte[]) msg.obj;
			String readMessage = new String(readBuf);

			if (D) {
				android.util.Log.d(TAG, "MESSAGE_READ: " + readMessage);
				android.util.Log.d(TAG, "[" + Utility.toHexString(readBuf) + "]");
				android.util.Log.d(TAG, "readBuf = " + readBuf.length);
			}

			// Parsing follows mCurrentProcess, so a read with arg1 0 is parsed under whatever
			// process was set earlier.
			dispatchMessage(readBuf);

			break;

		case 3: // write
			byte[] writeBuf = (byte[]) msg.obj;
			if (D) {
				android.util.Log.d(TAG, "MESSAGE_WRITE: " + new String(writeBuf));
				android.util.Log.d(TAG, "[" + Utility.toHexString(writeBuf) + "]");
			}
			break;

		case 4: // device name
			// notify the ui thread of the connected device's name
			String DeviceName = msg.obj.toString();
			// The UI gets the name in a bundle, then a state-2 change whose arg2 is the printer's
			// inch value.
			Message message = obtainMessage(4);
			Bundle bundle = new Bundle();
			bundle.putString("device_name", DeviceName);
			message.setData(bundle);
			mUiHandler.sendMessage(message);
			mUiHandler.obtainMessage(1, 2, mServiceManager.getPrinterInch(),
					DeviceName).sendToTarget();
			break;

		case 5: // toast
			String toast = msg.getData().getString("toast");
			// deliver to handler
			message = obtainMessage(5);
			// Clearing the model name means the next state-1 change starts the 10-second name
			// check again.
			bundle = new Bundle();
			bundle.putString("toast", toast);
			message.setData(bundle);
			mUiHandler.sendMessage(message);
			// clear model name
			mServiceManager.setPrinterModel("");
			break;

		case 6: // log
			android.util.Log.d(TAG, (String) msg.obj);
			String log = msg.getData().getString("log");
			// deliver to handler
			message = obtainMessage(6);
			bundle = new Bundle();
			bundle.putString("log", log);
			message.setData(bundle);
			mUiHandler.sendMessage(message);
			break;

		case 7:
		case 10:
		case 12:
			// Only what and obj are relayed; arg1 and arg2 are dropped.
			mUiHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
			break;

		default:
			break;
		}
	}

	private void dispatchMessage(byte[] message) {
		String printerData = null;
		switch (mCurrentProcess) {
		// Process 3 returns the first byte and process 4 the first two bytes of the chunk, both as
		// what 2 with arg1 2.
		case 3:
			mCurrentProcess = 0;
			mUiHandler.obtainMessage(2, 2, -1, Arrays.copyOfRange(message, 0, 1))
					.sendToTarget();
			break;

		case 4:
			mCurrentProcess = 0;
			mUiHandler.obtainMessage(2, 2, -1,
					Arrays.copyOfRange(message, 0, 2)).sendToTarget();
			break;

		// responses terminated by a line feed, such as the model name
		case 5:
		case 6:

			int cnt = 0;
			
			for (int i = 0; ((message != null) && (i < message.length) && (tempPos < tempBuffer.length)); i++) {
				tempBuffer [tempPos++] = message[i];
			}
			// Only the last byte of the current chunk is tested, so a line feed inside a chunk
			// does not complete the line.
			if (message[message.length - 1] == 0x0A) {
				cnt = 0;
				// The text ends at the first carriage return; cnt stays 0, giving an empty string,
				// if a zero byte comes first. Example: chunks "AB" then "C\r\n" give A, B, C, CR,
				// LF; the scan stops at index 3 and printerData is "ABC".
				for (int i = 0; i < tempBuffer.length; i++) {
					if (tempBuffer[i] == 0x00)
						break;

					if (tempBuffer[i] == 0x0D) {
						cnt = i;
						break;
					}
				}

				printerData = new String(tempBuffer, 0, cnt);
				// Zero-filling is needed because the scan stops at the first zero byte; otherwise
				// bytes from a longer earlier line would remain after a shorter one.
				java.util.Arrays.fill (tempBuffer, (byte) (0));
				tempPos = 0;
			} else {
				return;
			}
			String modname = printerData;
			if (BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME) {
				mServiceManager.setPrinterModel(modname);

				// Reading the name back decides the outcome: an empty line sends state 0 to the
				// UI, a non-empty one is reposted here as message 4.
				if (mServiceManager.getPrinterModel().equals("")) {
					mUiHandler.obtainMessage(1, 0, -1, modname).sendToTarget();
					
					if (countDownTimer != null) { countDownTimer.cancel(); countDownTimer = null; }
					
				} else {
					
					this.obtainMessage(4, modname).sendToTarget();
					
					if (countDownTimer != null) { countDownTimer.cancel(); countDownTimer = null; }						
				}
				
				mCurrentProcess = 0;
				// With the flag cleared, later lines in process 5 or 6 reach the UI as read
				// results whose arg1 is the process.
				BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = false;
				return;
			}
			mUiHandler.obtainMessage(2, mCurrentProcess, -1, printerData).sendToTarget();
			mCurrentProcess = 0;
			break;

		case 7:

			int byteCount = mServiceManager.getResponseLength();
			// A positive response length shorter than the chunk cuts the text; for example, a
			// 10-byte chunk with length 4 yields its first 4 bytes.
			if (byteCount > 0 && byteCount < message.length)
				printerData = new String(message, 0, byteCount);
			else
				printerData = new String(message);
			mUiHandler.obtainMessage(2, 7, -1, printerData).sendToTarget();
			mCurrentProcess = 0;
			break;

		default:
			return;
		}
	}
	
	/**
	 * Later forwards, including the timer's disconnect notice, reach the new handler because each
	 * reads mUiHandler when it runs.
	 */
	public void changeHandler(Handler handler)
	{
		mUiHandler = handler;
	}
}
