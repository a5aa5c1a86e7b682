package com.bixolon.labelprinter.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's UI handler in the tests: it keeps a copy of each message that it gets.
 */
public class UiRecorder extends Handler {

	private final List<Message> messages = new CopyOnWriteArrayList<>();

	public UiRecorder() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		messages.add(Message.obtain(msg));
	}

	/**
	 * Runs the main looper until a message of this kind arrives, and takes the first one.
	 */
	public Message await(int what) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message message : messages) {
				if (message.what == what) {
					messages.remove(message);
					return message;
				}
			}
			Thread.sleep(10);
		}
		fail("no message " + what);
		return null;
	}

	/**
	 * The messages that a connection made brings: the model name, then state 2 with the inch.
	 */
	public void assertConnected(String modelName, int inch) throws InterruptedException {
		assertEquals(modelName, await(4).getData().getString("device_name"));
		Message state = await(1);
		assertEquals(2, state.arg1);
		assertEquals(inch, state.arg2);
	}

	/**
	 * Each kind of query through ServiceManager, answered by the stand-in, in send order.
	 */
	public void assertCommandsAnswered(ServiceManager serviceManager) throws InterruptedException {
		serviceManager.addRequestQueue(3);
		serviceManager.executeCommand(3, 0);
		assertReply(2, new byte[]{(byte) 0x85});
		serviceManager.addRequestQueue(4);
		serviceManager.executeCommand(4, 0);
		assertReply(2, new byte[]{(byte) 0x85, (byte) 0xC1});
		serviceManager.addRequestQueue(5);
		serviceManager.executeCommand(5, 0);
		assertReply(5, "SPP-L3000");
		serviceManager.addRequestQueue(6);
		serviceManager.executeCommand(6, 0);
		assertReply(6, "FIRMWARE V1.10");
		serviceManager.setResponseLength(3);
		serviceManager.addRequestQueue(7);
		serviceManager.executeCommand(7, "^PI0");
		assertReply(7, "SPP");
	}

	private void assertReply(int kind, Object value) throws InterruptedException {
		Message reply = await(2);
		assertEquals(kind, reply.arg1);
		if (value instanceof byte[])
			assertArrayEquals((byte[]) value, (byte[]) reply.obj);
		else
			assertEquals(value, reply.obj);
	}
}
