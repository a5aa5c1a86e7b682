/*
 * BroadcastThread is started with a UiRecorder and a wait in milliseconds. It posts one message
 * whose obj is the set of addresses that answered, or null when none did. Its receivers keep UDP
 * ports 9000 and 48780 after posting, so @After waits until both can be bound again. The last test
 * checks that replies arriving after the post neither change it nor throw on any thread.
 */
package com.bixolon.labelprinter.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bixolon.labelprinter.service.UiRecorder;
import com.bixolon.stubs.NetworkPrinterStandIn;
import com.bixolon.stubs.PrinterStandIn;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadcastThreadTest {

	/**
	 * The receivers hold their ports until their own timeout, after the result is posted.
	 */
	@After
	public void awaitThePortsFreed() throws Exception {
		// Up to 100 tries, 100 ms apart, for each port. A successful bind means the port is free,
		// and try-with-resources closes it again.
		for (int port : new int[]{9000, 48780}) {
			for (int tries = 0; tries < 100; tries++) {
				try (DatagramSocket socket = new DatagramSocket(port)) {
					break;
				} catch (SocketException held) {
					Thread.sleep(100);
				}
			}
		}
	}

	@Test
	public void postsTheAddressesThatAnswered() throws Exception {
		try (NetworkPrinterStandIn standIn = new NetworkPrinterStandIn(new PrinterStandIn())) {
			UiRecorder ui = new UiRecorder();
			new BroadcastThread(ui, 1000).start();

			// The one posted address must be the printer's IPv4 address.
			assertEquals(Set.of(standIn.networkAddress.getHostAddress()), ui.await(12).obj);
		}
	}

	@Test
	public void postsNullWhenNoPrinterAnswers() throws Exception {
		UiRecorder ui = new UiRecorder();
		new BroadcastThread(ui, 500).start();

		assertNull(ui.await(12).obj);
	}

	/**
	 * A datagram to the LAN receiver's port: a printer's reply (IMIN, its address in bytes 10 to
	 * 13) when address is given, else one that is no reply. Either restarts the receiver's wait.
	 */
	private static void sendToReceiver(byte... address) throws Exception {
		byte[] data = new byte[14];
		// "NONE" keeps the same length but is not a reply header.
		System.arraycopy(address.length > 0 ? "IMIN".getBytes() : "NONE".getBytes(), 0, data, 0, 4);
		System.arraycopy(address, 0, data, 10, address.length);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 48780));
		}
	}

	@Test
	public void leavesThePostedResultAsItIsWhenRepliesComeLate() throws Exception {
		AtomicReference<Throwable> thrown = new AtomicReference<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Catches exceptions thrown on the receiver's thread, which the test could not see
		// otherwise. The previous handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.set(e));
		try {
			UiRecorder ui = new UiRecorder();
			new BroadcastThread(ui, 500).start();
			// Half the 500 ms wait, so the receiver is listening when the reply arrives.
			Thread.sleep(250);
			sendToReceiver(new byte[]{(byte) 169, (byte) 254, 10, 7});
			Set<?> posted = (Set<?>) ui.await(12).obj;
			sendToReceiver(new byte[]{(byte) 169, (byte) 254, 10, 8});
			awaitThePortsFreed();
			assertEquals(Set.of("169.254.10.7"), posted);

			// none answered in time, then a reply comes while the receiver still listens
			new BroadcastThread(ui, 500).start();
			Thread.sleep(250);
			// A non-reply restarts the wait but adds no address, so null is posted. The late reply
			// after it must not throw.
			sendToReceiver();
			assertNull(ui.await(12).obj);
			sendToReceiver(new byte[]{(byte) 169, (byte) 254, 10, 8});
			awaitThePortsFreed();
			assertNull(thrown.get());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
