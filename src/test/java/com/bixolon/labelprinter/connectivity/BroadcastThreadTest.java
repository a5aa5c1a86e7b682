package com.bixolon.labelprinter.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bixolon.labelprinter.service.UiRecorder;
import com.bixolon.stubs.NetworkPrinterStandIn;
import com.bixolon.stubs.PrinterStandIn;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Set;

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

			assertEquals(Set.of(standIn.networkAddress.getHostAddress()), ui.await(12).obj);
		}
	}

	@Test
	public void postsNullWhenNoPrinterAnswers() throws Exception {
		UiRecorder ui = new UiRecorder();
		new BroadcastThread(ui, 500).start();

		assertNull(ui.await(12).obj);
	}
}
