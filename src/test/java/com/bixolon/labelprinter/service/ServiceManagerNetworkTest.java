/*
 * Tests ServiceManager over TCP against a NetworkPrinterStandIn on wlan0. connect(host, 9100,
 * 1000) is expected to report the model, answer commands and refuse writes once disconnected. A
 * refused port should give state 0, and a search should post text with address and portNumber
 * fields as message 12. The last two tests call portReadOccurred directly to check that reply
 * bytes are split into CR LF lines and paired with queued requests in order. Each test gets a
 * fresh printer, which is closed with the ServiceManager afterwards.
 */
package com.bixolon.labelprinter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.bixolon.commonlib.listener.PortReadEvent;
import com.bixolon.stubs.NetworkPrinterStandIn;
import com.bixolon.stubs.PrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerNetworkTest {

	private NetworkPrinterStandIn standIn;
	private UiRecorder ui;
	private ServiceManager serviceManager;
	private String address;

	@Before
	public void start() throws Exception {
		standIn = new NetworkPrinterStandIn(new PrinterStandIn());
		// This is wlan0's IPv4 address, which the printer's TCP and UDP sockets serve.
		address = standIn.networkAddress.getHostAddress();
		ui = new UiRecorder();
		serviceManager = new ServiceManager(RuntimeEnvironment.getApplication(), ui, Looper.getMainLooper());
	}

	@After
	public void stop() throws Exception {
		serviceManager.disconnect();
		standIn.close();
	}

	@Test
	public void connectsOverTcpAndLearnsTheModel() throws Exception {
		serviceManager.connect(address, 9100, 1000);

		ui.assertConnected("SPP-L3000", 3);
		assertTrue(serviceManager.isConnected());
		// 2 is the value getmPrintDpi is expected to give for the SPP-L3000 name.
		assertEquals(2, serviceManager.getmPrintDpi());

		serviceManager.disconnect();
		assertFalse(serviceManager.isConnected());
		assertFalse(serviceManager.Write("^PI0\r\n"));
	}

	@Test
	public void runsOnTheLooperGivenOnAThreadThatHasNone() throws Exception {
		HandlerThread handlerThread = new HandlerThread("printer");
		handlerThread.start();
		ServiceManager[] created = new ServiceManager[1];
		// A plain Thread has no Looper, so ServiceManager has to use the HandlerThread's looper
		// passed in. join also makes created[0] visible to this thread before it is used.
		Thread thread = new Thread(() -> created[0] = new ServiceManager(RuntimeEnvironment.getApplication(), ui, handlerThread.getLooper()));
		thread.start();
		thread.join();
		serviceManager = created[0];

		serviceManager.connect(address, 9100, 1000);

		ui.assertConnected("SPP-L3000", 3);
		// quitSafely ends the HandlerThread after its queued messages. stop() still disconnects
		// this ServiceManager, since the field now refers to it.
		handlerThread.quitSafely();
	}

	@Test
	public void reportsStateZeroWhenTheConnectionIsRefused() throws Exception {
		// The printer binds only port 9100 for TCP, so a connection to 9101 is refused.
		serviceManager.connect(address, 9101, 1000);

		assertEquals(0, ui.await(1).arg1);
		assertFalse(serviceManager.Write("^PI0\r\n"));
	}

	@Test
	public void bringsTheAnswersToCommandsToTheUi() throws Exception {
		serviceManager.connect(address, 9100, 1000);
		ui.assertConnected("SPP-L3000", 3);

		ui.assertCommandsAnswered(serviceManager);
	}

	@Test
	public void postsTheNetworkSearchAsMessage12() throws Exception {
		serviceManager.findNetworkPrinters(1000);

		String printers = (String) ui.await(12).obj;
		// The list is used as the assertion message so that a failure shows what was found.
		assertTrue(printers, printers.contains("\"address\":\"" + address + "\""));
		assertTrue(printers, printers.contains("\"portNumber\":\"9100\""));
	}

	@Test
	public void joinsALineThatArrivesInTwoReads() throws Exception {
		// The kind is queued first because the tests expect each reply line to be paired with the
		// oldest queued kind. No connection is needed, since reads are injected directly.
		serviceManager.addRequestQueue(6);
		serviceManager.portReadOccurred(new PortReadEvent(this, "FIRMWARE".getBytes()));
		// The first piece has no CR LF, so the line is complete only after this second read.
		serviceManager.portReadOccurred(new PortReadEvent(this, " V1.10\r\n".getBytes()));

		// Message 2 carries the joined line without its CR LF.
		assertEquals("FIRMWARE V1.10", ui.await(2).obj);
	}

	@Test
	public void pairsEachLineOfOneReadWithItsOwnRequest() throws Exception {
		serviceManager.addRequestQueue(5);
		serviceManager.addRequestQueue(6);
		// One read carries two lines, and each is expected to go to its own request in queue
		// order: 5, then 6.
		serviceManager.portReadOccurred(new PortReadEvent(this, "SPP-L3000\r\nFIRMWARE V1.10\r\n".getBytes()));

		Message model = ui.await(2);
		assertEquals(5, model.arg1);
		assertEquals("SPP-L3000", model.obj);
		Message information = ui.await(2);
		assertEquals(6, information.arg1);
		assertEquals("FIRMWARE V1.10", information.obj);
	}
}
