package com.bixolon.commonlib.connectivity.searcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bixolon.stubs.NetworkPrinterStandIn;
import com.bixolon.stubs.PrinterStandIn;

import java.net.Inet6Address;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BXLNetworkTest {

	// an address in the test network that no host answers
	private static final String SILENT_ADDRESS = "169.254.10.2";

	/**
	 * Answers for one printer, at the IPv4 address below and at the IPv6 addresses in its
	 * ipv6Addresses list.
	 */
	private NetworkPrinterStandIn standIn;
	private String address;

	@Before
	public void start() throws Exception {
		standIn = new NetworkPrinterStandIn(new PrinterStandIn());
		address = standIn.networkAddress.getHostAddress();
		// Reset before every test because a test's own setWifiSearchOption call, made with a mask,
		// would otherwise carry over into the next test.
		BXLNetwork.setWifiSearchOption(1, 1.0f);
	}

	@After
	public void stop() throws Exception {
		standIn.close();
	}

	private List<String> ipv6Addresses() {
		// Drops the zone suffix from each text address, for example "fe80:0:0:0:0:0:0:1%2" becomes
		// "fe80:0:0:0:0:0:0:1", so the list compares with what the library reports.
		return standIn.ipv6Addresses.stream().map(Inet6Address::getHostAddress).map(a -> a.replaceAll("%.*", ""))
				.collect(Collectors.toList());
	}

	@Test
	public void searchesAndStoresTheAddressesFound() {
		// Searches now. The ports and inactivity times checked next are those recorded by this
		// search, one each for the single address found.
		Set<CharSequence> found = BXLNetwork.getNetworkPrinters(BXLNetwork.SEARCH_WIFI_ALWAYS);

		assertEquals(Set.of(address), found);
		assertArrayEquals(new int[]{9100}, BXLNetwork.getSearchedPort());
		assertArrayEquals(new int[]{300}, BXLNetwork.getSearchedInactivityTime());
		// This mode returns the stored addresses without searching again, so it must equal the
		// result just found.
		assertEquals(found, BXLNetwork.getNetworkPrinters(BXLNetwork.SEARCH_WIFI_SETTINGS_NEVER));
	}

	@Test
	public void searchesWhenNothingIsStoredAndElseKeepsTheAddressesThatAnswerAPing() {
		// With an empty stored set, this mode searches.
		BXLNetwork.setSearchedAddress(new HashSet<>());
		assertEquals(Set.of(address), BXLNetwork.getNetworkPrinters(BXLNetwork.SEARCH_WIFI_IF_NO_DEVICE));

		// With a stored set, this mode does not search. It pings each stored address instead, and
		// both the result and the stored set lose the silent one.
		BXLNetwork.setSearchedAddress(new HashSet<>(Arrays.asList(address, SILENT_ADDRESS)));
		assertEquals(Set.of(address), BXLNetwork.getNetworkPrinters(BXLNetwork.SEARCH_WIFI_IF_NO_DEVICE));
		assertEquals(Set.of(address), BXLNetwork.getSearchedAddress());
	}

	@Test
	public void pingsAnAddress() {
		assertEquals(0, BXLNetwork.testPing(address, 1));
		// Only the answering address gets 0. Any other value means no answer.
		assertNotEquals(0, BXLNetwork.testPing(SILENT_ADDRESS, 1));
	}

	@Test
	public void describesThePrintersFoundAsJsonText() throws Exception {
		BXLNetwork.setWifiSearchOption(1, 1.0f, (byte) 1);
		// Returns text that parses as one JSON object, since one printer answers.
		String text = BXLNetwork.getNetworkPrinters();

		JSONObject printer = new JSONObject(text);
		assertEquals("00:15:0e:10:20:30", printer.getString("macAddress"));
		assertEquals(address, printer.getString("address"));
		assertEquals("9100", printer.getString("portNumber"));
		// The system name is a zero-padded field, so only its start is compared.
		assertTrue(printer.getString("systemName").startsWith("LABEL-PRINTER\0"));
	}

	@Test
	public void searchesOnlyTheKindsInTheWireMask() throws Exception {
		// Mask 4 finds only IPv6 addresses. Mask 2 gets an Ethernet reply, and mask 6 combines the
		// two. With 6 the test expects the IPv4 address plus each IPv6 address, with the three
		// ports all 9100.
		BXLNetwork.setWifiSearchOption(1, 1.0f, (byte) 4);
		String ipv6Only = BXLNetwork.getNetworkPrinters();
		assertFalse(ipv6Only, ipv6Only.contains(address));
		assertTrue(ipv6Only, ipv6Only.contains(ipv6Addresses().get(0)));

		// an Ethernet reply carries no system name
		BXLNetwork.setWifiSearchOption(1, 1.0f, (byte) 2);
		assertTrue(new JSONObject(BXLNetwork.getNetworkPrinters()).getString("systemName").startsWith("\0"));

		BXLNetwork.setWifiSearchOption(1, 1.0f, (byte) 6);
		assertEquals(1 + ipv6Addresses().size(), BXLNetwork.getNetworkPrinters(BXLNetwork.SEARCH_WIFI_ALWAYS).size());
		assertArrayEquals(new int[]{9100, 9100, 9100}, BXLNetwork.getSearchedPort());
	}

	@Test
	public void readsTheSettingsOfWirelessAndEthernetPrinters() {
		// Wireless and Ethernet lookups each return the same printer's settings, which the loop
		// below compares field by field.
		SearchResponse wireless = BXLNetwork.getWirelessPrintersInfo().get(0);
		SearchResponse ethernet = BXLNetwork.getEthernetPrintersInfo().get(0);

		for (SearchResponse printer : Arrays.asList(wireless, ethernet)) {
			assertEquals("00:15:0e:10:20:30", printer.getMacAddress());
			assertEquals(address, printer.getIpAddress());
			assertEquals("255.255.0.0", printer.getSubnetMask());
			assertEquals(9100, printer.getPort());
			assertEquals(0x0110, printer.getVersion());
			assertEquals(300, printer.getInactivityTime());
		}
		// Only the wireless reply keeps its header as the response and carries a system name.
		assertEquals("__[I_F]__[REG_RSP]", wireless.getResponse());
		assertTrue(wireless.getSystemName().startsWith("LABEL-PRINTER\0"));
	}

	@Test
	public void findsIpv6PrintersAndTheirAddressesInAFullSearch() {
		IPv6SearchResponse printer = BXLNetwork.getIPv6Printers().get(0);
		assertEquals("00:15:0e:10:20:30", printer.getMacAddress());
		assertEquals(9100, printer.getPrinterPort());
		assertEquals(ipv6Addresses(), printer.getIpAddresses());

		// Mask 7 searches every kind. The port list is checked with >= because it may hold more
		// entries than distinct addresses.
		BXLNetwork.setWifiSearchOption(1, 1.0f, (byte) 7);
		Set<CharSequence> found = BXLNetwork.getNetworkPrinters(BXLNetwork.SEARCH_WIFI_ALWAYS);
		assertTrue(found.contains(address));
		assertTrue(found.containsAll(ipv6Addresses()));
		assertTrue(BXLNetwork.getSearchedPort().length >= found.size());
	}

	@Test
	public void changesAPrintersSettings() {
		SearchResponse wireless = BXLNetwork.getWirelessPrintersInfo().get(0);
		// A change sent through the wireless settings call returns 0 and reaches the printer.
		wireless.setSystemName("SHELF-2");
		assertEquals(0, BXLNetwork.setWirelessPrinterInfo(wireless));
		assertEquals("SHELF-2", standIn.systemName());

		SearchResponse ethernet = BXLNetwork.getEthernetPrintersInfo().get(0);
		// A later Ethernet change must leave the name set above in place, as the last assertion
		// checks.
		ethernet.setInactivityTime((short) 600);
		assertEquals(0, BXLNetwork.setEthernetPrinterInfo(ethernet));
		assertEquals(600, BXLNetwork.getEthernetPrintersInfo().get(0).getInactivityTime());
		assertTrue(BXLNetwork.getWirelessPrintersInfo().get(0).getSystemName().startsWith("SHELF-2\0"));
	}

	@Test
	public void refusesSettingsThatAreNotAvailableAndReportsNoAnswer() throws Exception {
		// A SearchResponse that nothing was read into is refused with 1004.
		assertEquals(1004, BXLNetwork.setEthernetPrinterInfo(new SearchResponse()));

		SearchResponse ethernet = BXLNetwork.getEthernetPrintersInfo().get(0);
		// With the printer closed there is no answer, and the call returns -1.
		standIn.close();
		assertEquals(-1, BXLNetwork.setEthernetPrinterInfo(ethernet));
		// a timeout of 0 waits the default time, not without end
		assertEquals(-1, (int) Executors.newSingleThreadExecutor()
				.submit(() -> new NetworkSearcher().sendSetNetWorkPrintersCmd(0, (byte) 2, ethernet)).get(15, TimeUnit.SECONDS));
	}
}
