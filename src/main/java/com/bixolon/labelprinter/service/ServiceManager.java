/*
 * Manages one printer link for the label printer layer. PrinterConnect picks a Bluetooth, network,
 * USB or BLE connectivity object by type, connects it, attaches a BXLParser and registers this
 * object as the port reader. Outgoing commands go through Write, which sends only while the link
 * reports state 2, and the command helpers append Command.TERMINATER and tell the PrinterHandler
 * which process is pending. Incoming bytes arrive in portReadOccurred, which rebuilds lines split
 * across reads and pairs each line with the next process taken from requestQueue before posting it
 * to the handler. setPrinterModel turns a reported model name into model, width, DPI code and RFID
 * range fields that the getters expose.
 */
package com.bixolon.labelprinter.service;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bixolon.commonlib.connectivity.BluetoothLEService;
import com.bixolon.commonlib.connectivity.BluetoothService;
import com.bixolon.commonlib.connectivity.ConnectivityManager;
import com.bixolon.commonlib.connectivity.NetworkService;
import com.bixolon.commonlib.connectivity.USBService;
import com.bixolon.commonlib.connectivity.searcher.BXLBluetooth;
import com.bixolon.commonlib.connectivity.searcher.BXLNetwork;
import com.bixolon.commonlib.listener.PortReadEvent;
import com.bixolon.commonlib.listener.PortReadListener;
import com.bixolon.commonlib.log.LogService;
import com.bixolon.commonlib.parser.BXLParser;
import com.bixolon.labelprinter.BixolonLabelPrinter;
import com.bixolon.labelprinter.utility.Command;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class ServiceManager implements PortReadListener {

	public static final String TAG = "ServiceManager";
	/**
	 * Starts at 0, but disconnect sets it to -1.
	 */
	private int mCodePage = 0;
	private String mPrinterModel = "";
	private int mPrinterInch;
	private int mPrintDpi;
	private Context mContext;
	private PrinterHandler mPrinterHandler;
	private int mPrintSpeed;
	private int mPrintDensity;
	private int mResponseLength;
	public static final boolean D = true;
	private ConnectivityManager connectivityManager = null;
	private BXLParser bxlParser = null;
	/**
	 * Each value names the process for one expected reply line; portReadOccurred consumes them in
	 * order.
	 */
	public LinkedBlockingQueue<Integer> requestQueue = new LinkedBlockingQueue<>();
	private int minRFIDPosition = 0;
    private int maxRFIDPosition = 0;
    
    
	/**
	 * Results and read data from this object are posted as messages to the PrinterHandler built
	 * here, which gets this manager, the context, the UI handler and the looper.
	 */
	public ServiceManager(Context context, Handler uiHandler, Looper looper) {
		mContext = context;
		mPrinterHandler = new PrinterHandler(this, context, uiHandler, looper);
	}

	// connectType: 0 = Bluetooth, 1 = 네트워크, 2 = USB, 3 = BLE
	public boolean PrinterConnect(int connectType, String address, int portNum, int timeout) {
		// A link that still reports state 2 is left alone and the call fails.
		if(connectivityManager != null){
			if (connectivityManager.getConnectionState() == 2) {
				return false;
			}
		}

		switch (connectType) {
			case 0:
				connectivityManager = new BluetoothService(mContext);
				break;
			case 1:
				connectivityManager = new NetworkService(mContext);
				break;
			case 2:
				connectivityManager = new USBService(mContext);
				break;
			case 3:
				connectivityManager = new BluetoothLEService(mContext);
				break;
			// Types outside 0 to 3 fail before any connectivity object is created, so the earlier
			// manager stays in the field.
			default:
				return false;
		}

		// A return of 0 means connected; only then is a parser attached and this object registered
		// for reads. On failure the field is cleared, so isConnected and Write report no link.
		if (connectivityManager.connect(address, portNum, timeout, false) == 0) {
			bxlParser = new BXLParser(1);
			bxlParser.SetAsbMode(true);
			connectivityManager.setBxlParserEnable(bxlParser);
			connectivityManager.addPortReadListener(this);
			return true;
		} else {
			connectivityManager = null;
			return false;
		}
	}

	public void findBluetoothPrinters() {
		// The paired-device result is posted to the handler as message 7.
		mPrinterHandler.obtainMessage(7, BXLBluetooth.getPairedDevices()).sendToTarget();
	}

	public void findNetworkPrinters(int searchTimeout) {
		// The timeout is divided by 1000 with integer division, so 2500 becomes 2 and anything
		// under 1000 becomes 0; the search result is then posted as message 12.
		BXLNetwork.setWifiSearchOption(searchTimeout / 1000, (float)1.0, (byte) 3);
		mPrinterHandler.obtainMessage(12, BXLNetwork.getNetworkPrinters()).sendToTarget();
	}

	public void findUsbPrinters() {
		// No search is made here: this tries a USB connection with an empty address and posts the
		// result as message 1, like the connect overloads.
		connect();
	}

	public void connect(String address) {
		// Each connect overload posts message 1 with arg1 set to 2 on success and 0 on failure;
		// this one uses type 0 with port 9100 and timeout 0.
		mPrinterHandler.obtainMessage( 1,
				(PrinterConnect(0, address, 9100, 0)) ? 2 : 0, 0).sendToTarget();
	}
	
	public void connect(String target, int type ) {
		// The caller's type picks the transport, with the fixed port 9100 and timeout 0.
		mPrinterHandler.obtainMessage( 1,
				(PrinterConnect(type, target, 9100, 0)) ? 2 : 0, 0).sendToTarget();
	}

	public void connect(String address, int portNum, int timeout) {
		// This is the only overload that passes the caller's port and timeout through, always with
		// type 1.
		mPrinterHandler.obtainMessage( 1,
				(PrinterConnect(1, address, portNum, timeout)) ?
						2 : 0, 0).sendToTarget();
	}

	public void connect(UsbDevice usbDevice) {
		// USB is addressed by the device name of the given UsbDevice.
		mPrinterHandler.obtainMessage( 1,
				(PrinterConnect(2, usbDevice.getDeviceName(), 9100, 0)) ? 2 : 0, 0).sendToTarget();
	}

	public void connect() {
		mPrinterHandler.obtainMessage( 1,
				(PrinterConnect(2, "", 9100, 0)) ? 2 : 0, 0).sendToTarget();
	}

	public boolean isConnected() {
		if (connectivityManager == null)
			return false;
		// The raw state is logged at assert level on every call; only state 2, the value
		// PrinterConnect, Write and PrinterDisconnect also test, counts as connected.
		Log.println(Log.ASSERT, "CONNECT_STATE", connectivityManager.getConnectionState() + " ");
		if (connectivityManager.getConnectionState() == 2)
			return true;
		else
			return false;
	}

	public void disconnect() {
		PrinterDisconnect();
		// The code page becomes -1, unlike the 0 it starts with, and the handler's pending process
		// is reset to 0.
		mCodePage = -1;
		mPrinterHandler.setCurrentProcess(0);
	}

	public int getCodePage() {
		return mCodePage;
	}

	public void setCodePage(int codePage) {
		// The log shows the old value, since it is written before the field changes.
		Log.d(TAG, "setCodePage(" + mCodePage);
		mCodePage = codePage;
	}

	/**
	 * 수신 데이터를 '\n' 단위로 나누어 요청 큐의 프로세스와 함께 핸들러로 전달한다.
	 * '\n' 으로 끝나지 않은 데이터는 tmpData 에 보관한다.
	 */
	byte[] tmpData = null;
	/**
	 * Process the current reply belongs to; 0 means none is bound yet, so the next read takes one
	 * from requestQueue. It stays set across calls while a reply is still incomplete.
	 */
	int process=0;
	@Override
	public void portReadOccurred(PortReadEvent portReadEvent) {

		byte[] readBytes = (byte[]) portReadEvent.getObject();
		byte[] buffer = readBytes;
		ByteBuffer byteBuffer=null;
		// Leftover bytes from an earlier unterminated chunk go in front of the new chunk, in both
		// modes, so a reply split across reads is rebuilt before it is scanned.
		if (tmpData != null) {
			byteBuffer = ByteBuffer.allocate(readBytes.length + tmpData.length);
			byteBuffer.put(tmpData);
			byteBuffer.put(readBytes);
			tmpData = null;
		}
		if (byteBuffer != null)
			buffer = byteBuffer.array();

		// In this mode replies are neither split nor paired: a buffer is posted whole as message 2
		// once it ends in a newline, otherwise it waits in tmpData for the rest.
		if(BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME) {
			if (buffer[buffer.length - 1] != '\n')
			{
				tmpData = buffer;
			} else {
				mPrinterHandler.obtainMessage(2, buffer).sendToTarget();
			}
		}
		else{
			if(process==0) {
				try {
					// take blocks the reading thread until addRequestQueue supplies a process, so
					// a reply that arrives with nothing queued holds up every later read.
					process = requestQueue.take();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Each newline closes one line. The first line uses the process already bound, and
			// clearing process after posting makes the next line take the next queued one.
			// Example: "A\nB\n" with queue [3, 5] posts "A\n" with 3 and "B\n" with 5. Because the
			// buffer ends in a newline, no bytes are left over.
			if(buffer[buffer.length-1]=='\n'){//'\n' 로 끝난경우
				byte[] preBuffer=null;
				int startPos=0;
				int endPos = 0;
				// tmpByteBuffer holds the same bytes as buffer up to i, so each copied range
				// equals that slice of buffer.
				ByteBuffer tmpByteBuffer  = ByteBuffer.allocate(buffer.length);
				for(int i=0 ; i<buffer.length ; i++) {
					tmpByteBuffer.put(buffer[i]);
					if(buffer[i]=='\n'){
						if(process ==0)
						{
							try {
								process = requestQueue.take();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The line is posted with its process in arg1, so the handler reads this
						// line as the reply to that request.
						endPos = i+1;
						preBuffer = Arrays.copyOfRange(tmpByteBuffer.array(),startPos,endPos);
						mPrinterHandler.obtainMessage(2, process, 0, preBuffer).sendToTarget();
						startPos=endPos;
						process = 0;
					}
				}

			}
			else {
				// Replies for processes 3, 4 and 7 are passed on without waiting for a newline,
				// then process is cleared. For any other process the bytes wait in tmpData and
				// process stays bound, so the next read joins them without taking a new one.
				if (process == 3
						|| process == 4
						|| process == 7) {
					mPrinterHandler.obtainMessage(2, process, 0, buffer).sendToTarget();
					process = 0;
				} else
					tmpData = buffer;
			}

		}
	}

	public void setCurrentProcess(int currentProcess) {
		// Only forwards to the handler; requestQueue, which portReadOccurred uses to pair replies,
		// is not touched.
		mPrinterHandler.setCurrentProcess(currentProcess);
	}

	public boolean PrinterDisconnect() {
		if (connectivityManager != null){
			// Only a link in state 2 is closed and dropped; otherwise nothing is closed and an
			// error is logged. Both paths return false.
			if (connectivityManager.getConnectionState() ==  2) {
				connectivityManager.disconnect();
				connectivityManager = null;
				return false;
			}
		}
		LogService.LogE(3, TAG, "");
		return false;
	}

	public boolean Write(byte[] buffer) {
		boolean result = false;
		if (connectivityManager != null){
			if (connectivityManager.getConnectionState() ==  2) {
				// true only when the link is in state 2 and write returns 0; a closed or missing
				// link logs an error and returns false without sending.
				int ret = connectivityManager.write(buffer);
				if (ret == 0) {
					result = true;
				}
				return result;
			}
		}

		LogService.LogE(3, TAG, "");
		return false;
	}

	public boolean Write(String buffer) {
		boolean result = false;
		if (connectivityManager != null){
			if (connectivityManager.getConnectionState() ==  2) {
				int ret = connectivityManager.write(buffer);
				if (ret == 0) {
					result = true;
				}
				return result;
			}
		}

		LogService.LogE(3, TAG, "");
		return false;

	}

	public void setHandler(Handler handler) {
		mPrinterHandler.changeHandler(handler);
	}


	public void bytesWrite(byte[] message) {
		// The Write result is dropped, so a failed send is not reported to the caller.
		Write(message);
	}


	public void executeCommand(String message, boolean isSendBack) {
		// getBytes uses the platform default charset.
		executeCommand(message.getBytes(), isSendBack);

	}

	public void executeCommand(byte[] message, boolean isSendBack) {
		// The terminator goes after the message in one buffer, so both leave in a single Write; an
		// n-byte message becomes n plus the terminator length.
		int lf = Command.TERMINATER.getBytes().length;
		int charsLen = message.length;
		ByteBuffer byteBuffer = ByteBuffer.allocate(charsLen + lf);
		byteBuffer.put(message);
		byteBuffer.put(Command.TERMINATER.getBytes());
		Write(byteBuffer.array());
	}

	public void executeCommand(int process, String message) {
		executeCommand(process,message.getBytes());
	}

	public void executeCommand(int process, byte[] message) {
		// Only process 7 sends anything; other values return without writing. The pending process
		// is set before Write, so it is in place before any reply can arrive.
		if(process ==7) {
			int lf = Command.TERMINATER.getBytes().length;
			int charsLen = message.length;
			ByteBuffer byteBuffer = ByteBuffer.allocate(charsLen + lf);
			byteBuffer.put(message);
			byteBuffer.put(Command.TERMINATER.getBytes());
			mPrinterHandler.setCurrentProcess(process);
			Write(byteBuffer.array());
		}
	}

	public void executeCommand(int process, int len) {
		// Processes 3 to 6 each send one fixed command with the terminator, setting the pending
		// process first; any other value sends nothing. portReadOccurred pairs each reply with the
		// next value from requestQueue, so the order of addRequestQueue calls has to match the
		// order replies come back.
		switch (process) {
			case 3:
				mPrinterHandler.setCurrentProcess(process);
				Write("^cu" + Command.TERMINATER);
				break;
			case 4:
				mPrinterHandler.setCurrentProcess(process);
				Write("^cp" + Command.TERMINATER);
				break;
			case 5:
				mPrinterHandler.setCurrentProcess(process);
				Write("^PI0" + Command.TERMINATER);
				break;
			case 6:
				mPrinterHandler.setCurrentProcess(process);
				Write("^PI2" + Command.TERMINATER);
		}
	}


	/**
	 * 모델명으로 프린터 모델, 인치, DPI 및 RFID 위치 범위를 설정한다.
	 * */
	void setPrinterModel(String modelname) {
		// Models are matched by substring in this order, and the first match wins. For the same
		// reason, "XT5-40NR" is tested before "XT5-40N", and "SPP-L410" skips "SPP-L410II".
		if (modelname.indexOf("SLP-T400") >= 0) {

			mPrinterModel = "SLP-T400";
			mPrinterInch = 4;
			mPrintDpi = 2;
			Log.d(TAG, "SLP-T400");
		} else if (modelname.indexOf("SLP-D400") >= 0) {
			mPrinterModel = "SLP-D400";
			mPrinterInch = 4;
			mPrintDpi = 2;
			Log.d(TAG, "SLP-D400");
		} else if (modelname.indexOf("SLP-T403") >= 0) {
			mPrinterModel = "SLP-T403";
			mPrinterInch = 4;
			mPrintDpi = 3;
			Log.d(TAG, "SLP-T403");
		} else if (modelname.indexOf("SLP-D403") >= 0) {
			mPrinterModel = "SLP-D403";
			mPrinterInch = 4;
			mPrintDpi = 3;
			Log.d(TAG, "SLP-D403");
		} else if (modelname.indexOf("SLP-TX400") >= 0) {
			mPrinterModel = "SLP-TX400";
			mPrinterInch = 4;
			mPrintDpi = 2;
			Log.d(TAG, "SLP-TX400");
		} else if (modelname.indexOf("SLP-TX403") >= 0) {
			mPrinterModel = "SLP-TX403";
			mPrinterInch = 4;
			mPrintDpi = 3;
			Log.d(TAG, "SLP-TX403");
		} else if (modelname.indexOf("SLP-D220") >= 0) {
			mPrinterModel = "SLP-D220";
			mPrinterInch = 2;
			mPrintDpi = 2;
			Log.d(TAG, "SLP-D220");
		} else if (modelname.indexOf("SLP-D223") >= 0) {
			mPrinterModel = "SLP-D223";
			mPrinterInch = 2;
			mPrintDpi = 3;
			Log.d(TAG, "SLP-D223");
		} else if (modelname.indexOf("SLP-DX220") >= 0) {
			mPrinterModel = "SLP-DX220";
			mPrinterInch = 2;
			mPrintDpi = 2;
			Log.d(TAG, "SLP-DX220");
		} else if (modelname.indexOf("SLP-DX223") >= 0) {
			mPrinterModel = "SLP-DX223";
			mPrinterInch = 2;
			mPrintDpi = 3;
			Log.d(TAG, "SLP-DX223");
		} else if (modelname.indexOf("SLP-D420") >= 0) {
			mPrinterModel = "SLP-D420";
			mPrinterInch = 4;
			mPrintDpi = 2;
			Log.d(TAG, "SLP-D420");
		} else if (modelname.indexOf("SLP-D423") >= 0) {
			mPrinterModel = "SLP-D423";
			mPrinterInch = 4;
			mPrintDpi = 3;
			Log.d(TAG, "SLP-D423");
		} else if (modelname.indexOf("SLP-DX420") >= 0) {
			mPrinterModel = "SLP-DX420";
			mPrinterInch = 4;
			mPrintDpi = 2;
			Log.d(TAG, "SLP-DX420");
		} else if (modelname.indexOf("SLP-DX423") >= 0) {
			mPrinterModel = "SLP-DX423";
			mPrinterInch = 4;
			mPrintDpi = 3;
			Log.d(TAG, "SLP-DX423");
		} else if (modelname.indexOf("SRP-770") >= 0) {
			// Only the exact names SRP-770II and SRP-770III set fields. Any other name containing
			// SRP-770 leaves model, width and DPI as they were, and the later branches are not
			// tried because this branch already matched.
			if (modelname.equals("SRP-770II")) {
				mPrinterModel = "SRP-770II";
				mPrinterInch = 4;
				mPrintDpi = 2;
				Log.d(TAG, "SRP-770II");
			} else if (modelname.equals("SRP-770III")) {
				mPrinterModel = "SRP-770III";
				mPrinterInch = 4;
				mPrintDpi = 2;
				Log.d(TAG, "SRP-770III");
			}
		} else if (modelname.indexOf("SRP-E770III") >= 0) {
			mPrinterModel = "SRP-E770III";
			mPrinterInch = 4;
			mPrintDpi = 2;
			Log.d(TAG, "SRP-E770III");
		} else if (modelname.indexOf("SLP-TX420") >= 0) {
			mPrinterModel = "SLP-TX420";
			mPrinterInch = 4;
			mPrintDpi = 2;
			Log.d(TAG, "SLP-TX420");
		} else if (modelname.indexOf("SLP-TX423") >= 0) {
			mPrinterModel = "SLP-TX423";
			mPrinterInch = 4;
			mPrintDpi = 3;
			Log.d(TAG, "SLP-TX423");
		} else if (modelname.indexOf("SLP-TX220") >= 0) {
			mPrinterModel = "SLP-TX220";
			mPrinterInch = 2;
			mPrintDpi = 2;
			Log.d(TAG, "SLP-TX220");
		} else if (modelname.indexOf("SLP-TX223") >= 0) {
			mPrinterModel = "SLP-TX223";
			mPrinterInch = 2;
			mPrintDpi = 3;
			Log.d(TAG, "SLP-TX223");
		} else if (modelname.indexOf("SLP-DL410") >= 0) {
			mPrinterModel = "SLP-DL410";
			mPrinterInch = 4;
			mPrintDpi = 2;
			Log.d(TAG, "SLP-DL410");
		} else if (modelname.indexOf("SLP-DL413") >= 0) {
			mPrinterModel = "SLP-DL413";
			mPrinterInch = 4;
			mPrintDpi = 3;
			Log.d(TAG, "SLP-DL413");
		} else if (modelname.indexOf("SPP-L3000") >= 0) {
			mPrinterModel = "SPP-L3000";
			mPrinterInch = 3;
			mPrintDpi = 2;
			Log.d(TAG, "SPP-L3000");
		} else if( modelname.indexOf("XT5-40") >= 0) {
			if( modelname.indexOf("XT5-40NR") >= 0 ) {
				mPrinterModel = "XT5-40NR";
				// RFID limits are set only in the R branches. No other branch, the fallback
				// included, resets them, so they keep the values of an earlier R model.
				minRFIDPosition = -300;
				maxRFIDPosition = 32000;
			}
			else if( modelname.indexOf("XT5-40N") >= 0 )
				mPrinterModel = "XT5-40N";
			else
				mPrinterModel = "XT5-40";

			mPrinterInch = 4;
			mPrintDpi = 2;
			Log.d(TAG, "XT5-40");
		} else if( modelname.indexOf("XT5-43") >= 0) {
			if( modelname.indexOf("XT5-43NR") >= 0 ) {
				mPrinterModel = "XT5-43NR";
				minRFIDPosition = -450;
				maxRFIDPosition = 30000;
			}
			else if( modelname.indexOf("XT5-43N") >= 0 )
				mPrinterModel = "XT5-43N";
			else
				mPrinterModel = "XT5-43";

			mPrinterInch = 4;
			mPrintDpi = 3;
			Log.d(TAG, "XT5-43");
		} else if( modelname.indexOf("XT5-46") >= 0) {
			if( modelname.indexOf("XT5-46NR") >= 0 ) {
				mPrinterModel = "XT5-46NR";
				minRFIDPosition = -900;
				maxRFIDPosition = 24000;
			}
			else if( modelname.indexOf("XT5-46N") >= 0 )
				mPrinterModel = "XT5-46N";
			else
				mPrinterModel = "XT5-46";

			mPrinterInch = 4;
			mPrintDpi = 6;
			Log.d(TAG, "XT5-46");
		} else if (modelname.indexOf("SPP-L310") >= 0) {
			mPrinterModel = "SPP-L310";
			mPrinterInch = 3;
			mPrintDpi = 2;
			Log.d(TAG, "SPP-L310");
		} else if (modelname.indexOf("SPP-L410") >= 0 && modelname.indexOf("SPP-L410II") < 0) {
			mPrinterModel = "SPP-L410";
			mPrinterInch = 4;
			mPrintDpi = 2;
			Log.d(TAG, "SPP-L410");
		} else if (modelname.indexOf("XQ-840") >= 0) {
			mPrinterModel = "XQ-840";
			mPrinterInch = 4;
			mPrintDpi = 2;
		} else if (modelname.indexOf("XQ-843") >= 0) {
			mPrinterModel = "XQ-843";
			mPrinterInch = 4;
			mPrintDpi = 3;
		} else if (modelname.indexOf("XL5-40CT") >= 0) {
			mPrinterModel = "XL5-40CT";
			mPrinterInch = 4;
			mPrintDpi = 2;
		} else if (modelname.indexOf("XL5-43CT") >= 0) {
			mPrinterModel = "XL5-43CT";
			mPrinterInch = 4;
			mPrintDpi = 3;
		} else if (modelname.indexOf("XD5-40d") >= 0) {
			mPrinterModel = "XD5-40d";
			mPrinterInch = 4;
			mPrintDpi = 2;
		} else if (modelname.indexOf("XD5-43d") >= 0) {
			mPrinterModel = "XD5-43d";
			mPrinterInch = 4;
			mPrintDpi = 3;
		} else if( modelname.indexOf("XD5-40t") >= 0) {
			if( modelname.indexOf("XD5-40tR") >= 0) {
				mPrinterModel = "XD5-40tR";
				minRFIDPosition = -300;
				maxRFIDPosition = 8000;
			}
			else
				mPrinterModel = "XD5-40t";

			mPrinterInch = 4;
			mPrintDpi = 2;
		} else if( modelname.indexOf("XD5-43t") >= 0) {
			if( modelname.indexOf("XD5-43tR") >= 0) {
				mPrinterModel = "XD5-43tR";
				minRFIDPosition = -450;
				maxRFIDPosition = 12000;
			}
			else
				mPrinterModel = "XD5-43t";

			mPrinterInch = 4;
			mPrintDpi = 3;
		} else if (modelname.indexOf("XM7-40") >= 0) {
			mPrinterModel = "XM7-40";
			mPrinterInch = 4;
			mPrintDpi = 2;
		} else if (modelname.indexOf("SPP-L410II") >= 0) {
			mPrinterModel = "SPP-L410II";
			mPrinterInch = 4;
			mPrintDpi = 2;
		} else if (modelname.indexOf("XM7-20") >= 0) {
			mPrinterModel = "XM7-20";
			mPrinterInch = 2;
			mPrintDpi = 2;
		} else if (modelname.indexOf("SRP-S3000") >= 0) {
			mPrinterModel = "SRP-S3000";
			mPrinterInch = 3;
			mPrintDpi = 2;
		} else {
			// An unknown name clears model, width and DPI code to empty and 0.
			mPrinterModel = "";
			mPrinterInch = 0;
			mPrintDpi = 0;
		}
	}

	public int getPrinterInch() {
		return mPrinterInch;
	}

	/**
	 * Returns the code setPrinterModel stored: 2, 3 or 6 for a matched model, 0 when unmatched or
	 * never set.
	 */
	public int getmPrintDpi() {
		return mPrintDpi;
	}


	public String getPrinterModel() {
		return mPrinterModel;
	}


	int getPrintSpeed() {
		return mPrintSpeed;
	}


	void setPrintSpeed(int printSpeed) {
		mPrintSpeed = printSpeed;
	}


	int getPrintDensity() {
		return mPrintDensity;
	}


	void setPrintDenstiy(int printDenstiy) {
		mPrintDensity = printDenstiy;
	}


	public int getResponseLength() {
		return mResponseLength;
	}

	public void setResponseLength(int responseLength) {
		mResponseLength = responseLength;
	}

	public void addRequestQueue(int process){
		// Each value added here is consumed by one take in portReadOccurred and bound to one reply
		// line.
		requestQueue.add(process);
	}

	/**
	 * Stays 0 until an R model name has been set.
	 */
	public int getMaxRFIDPosition() { return maxRFIDPosition; }

	public int getMinRFIDPosition() { return minRFIDPosition; }

}
