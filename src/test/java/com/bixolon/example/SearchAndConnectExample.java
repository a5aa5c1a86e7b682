/*
 * Searches, takes the first address found, and connects a ServiceManager to it on port 9100 with a
 * 3000 ms timeout. Messages posted to the ui handler run only when the test idles the main looper,
 * which the polling loop does between sleeps.
 */
package com.bixolon.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.bixolon.commonlib.connectivity.searcher.BXLNetwork;
import com.bixolon.labelprinter.service.ServiceManager;
import com.bixolon.stubs.NetworkPrinterStandIn;
import com.bixolon.stubs.PrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: search the network, connect to the printer found and print its model
 * name. It runs on Robolectric, against the printer stand-in on the test network.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAndConnectExample {

	@Test
	public void searchConnectAndPrintTheModelName() throws Exception {
		try (NetworkPrinterStandIn printer = new NetworkPrinterStandIn(new PrinterStandIn())) {
			BXLNetwork.setWifiSearchOption(2, 1.0f);
			String address = BXLNetwork.getNetworkPrinters(BXLNetwork.SEARCH_WIFI_ALWAYS).iterator().next().toString();
			System.out.println("Printer found at " + address);

			// Message 4 reports the connection, with the device name in its data bundle. Returning
			// true marks each message handled.
			Handler ui = new Handler(Looper.getMainLooper(), message -> {
				if (message.what == 4)
					System.out.println("Connected to " + message.getData().getString("device_name"));
				return true;
			});
			ServiceManager serviceManager = new ServiceManager(RuntimeEnvironment.getApplication(), ui, Looper.getMainLooper());
			serviceManager.connect(address, 9100, 3000);
			// At most 100 rounds of 50 ms, about 5 s. The loop ends early once a model name has
			// been read.
			for (int i = 0; i < 100 && serviceManager.getPrinterModel().isEmpty(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			// Delivers anything posted during the last sleep before the link is closed.
			shadowOf(Looper.getMainLooper()).idle();
			serviceManager.disconnect();
		}
	}
}
