package com.bixolon.commonlib.connectivity;

import com.bixolon.commonlib.listener.PortReadEvent;
import com.bixolon.commonlib.listener.PortReadListener;
import com.bixolon.commonlib.log.LogService;
import com.bixolon.commonlib.parser.BXLParser;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One link to a printer. The connection state is 0 when there is none, 1 while connecting and 2
 * once connected. Each chunk read from the printer goes to the listeners as a PortReadEvent.
 * Links that are a pair of streams hand them to openStreams and use the write and disconnect here.
 */
public abstract class ConnectivityManager {

	private static final String TAG = "ConnectivityManager";

	protected volatile int connectionState = 0;
	private final List<PortReadListener> portReadListeners = new CopyOnWriteArrayList<>();
	private BXLParser bxlParser;
	private OutputStream outputStream;
	private Closeable link;

	/**
	 * Returns 0 once connected, or -1. The last argument is passed as false by ServiceManager.
	 */
	public abstract int connect(String address, int port, int timeout, boolean option);

	public void disconnect() {
		connectionState = 0;
		try {
			if (link != null)
				link.close();
		} catch (IOException e) {
			LogService.LogE(3, TAG, "disconnect: " + e);
		}
	}

	/**
	 * Returns 0 when the bytes were sent, or -1.
	 */
	public int write(byte[] data) {
		try {
			outputStream.write(data);
			outputStream.flush();
			return 0;
		} catch (IOException e) {
			LogService.LogE(3, TAG, "write: " + e);
			return -1;
		}
	}

	public int write(String data) {
		return write(data.getBytes());
	}

	public int getConnectionState() {
		return connectionState;
	}

	public void setBxlParserEnable(BXLParser bxlParser) {
		this.bxlParser = bxlParser;
	}

	public void addPortReadListener(PortReadListener listener) {
		portReadListeners.add(listener);
	}

	protected void notifyPortRead(byte[] data) {
		for (PortReadListener listener : portReadListeners) {
			listener.portReadOccurred(new PortReadEvent(this, data));
		}
	}

	/**
	 * Logs a failed connect, closes the link if one was made, and returns -1 for connect.
	 */
	protected int connectFailed(String tag, Exception e, Closeable link) {
		LogService.LogE(3, tag, "connect: " + e);
		this.link = link;
		disconnect();
		return -1;
	}

	/**
	 * Takes the streams of a link that is open, and reads the input on a thread of its own, handing
	 * each chunk to the listeners, until it ends or fails; the state is then 0.
	 */
	protected void openStreams(final InputStream inputStream, OutputStream outputStream, Closeable link) {
		this.outputStream = outputStream;
		this.link = link;
		connectionState = 2;
		Thread reader = new Thread(getClass().getSimpleName() + " read") {
			@Override
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					int length;
					while ((length = inputStream.read(buffer)) > 0) {
						notifyPortRead(Arrays.copyOf(buffer, length));
					}
				} catch (IOException e) {
					// the link was closed or lost
				}
				connectionState = 0;
			}
		};
		reader.setDaemon(true);
		reader.start();
	}
}
