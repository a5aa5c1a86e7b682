package com.bixolon.commonlib.connectivity.searcher;

import com.bixolon.commonlib.log.LogService;

import java.io.IOException;
import java.net.SocketException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Searches for network printers and configures their network settings.<br/>
 */
public final class BXLNetwork extends Thread {

	/**
	 * Do not search the network; return the previously searched addresses.
	 */
	public  static final int      SEARCH_WIFI_SETTINGS_NEVER = 0;
	
	/**
	 * Search the network only if no address was found before; otherwise ping the known addresses.
	 */
	public  static final int      SEARCH_WIFI_IF_NO_DEVICE  = 1;
	
	/**
	 * Always search the network.
	 */
	public  static final int      SEARCH_WIFI_ALWAYS        = 2;
	
	public  static int            timeout                   = 0;
	public static byte            mWire                     = 3;
	
	static Set<CharSequence>      searchedAddressSet        = new HashSet<CharSequence>();
	static           int[]        searchedPortSet           = null;
	static           int[]        searchedInactivityTimeSet = null;

	private static final String   TAG                       = "BXLNetwork";
	
	/**
	 * Timeout is lookupCount times the interval in whole milliseconds, e.g. 3 lookups at 0.5 s
	 * gives 1500 ms. Fractions below 1 ms are dropped, and a result of zero or less makes each
	 * search fall back to 3000 ms.
	 */
	public static void setWifiSearchOption(int lookupCount, float interval){
		LogService.LogI(2, TAG, "setWifiSearchOption("+lookupCount+", "+interval+")");
		
		int interval_Msec  = (int) (interval * 1000);
		
		timeout     = lookupCount * interval_Msec;
		// This overload always resets mWire to its initial value of 3.
		mWire       = 3;	
	}
	
	public static void setWifiSearchOption(int lookupCount, float interval, byte wire){
		LogService.LogI(2, TAG, "setWifiSearchOption("+lookupCount+", "+interval+")");
		
		int interval_Msec  = (int) (interval * 1000);
		
		timeout     = lookupCount * interval_Msec;
		mWire       = wire;	
	}
	/**
	 * {@hide}
	 *
	 */
	public static void setSearchedAddress(Set<CharSequence> addr) {
		LogService.LogW(2, TAG, "setSearchedAddress("+addr+")");
		searchedAddressSet = addr;
	}

	/**
	 * {@hide}
	 *
	 */
	public static Set<CharSequence> getSearchedAddress(){
		return searchedAddressSet;
	}

	/**
	 * {@hide}
	 *
	 */
	public static void setSearchedPort(final int[] port)
	{
		LogService.LogW(2, TAG, "setSearchedPort : " + port.length);
		searchedPortSet = port;
	}

	/**
	 * {@hide}
	 *
	 */
	public static int[] getSearchedPort()
	{
		return searchedPortSet;
	}

	/**
	 * {@hide}
	 *
	 */
	public static void setSearchedInactivityTime(final int[] inactivityTime)
	{
		LogService.LogW(2, TAG, "setSearchedInactivityTime : " + inactivityTime.length);
		searchedInactivityTimeSet = inactivityTime;
	}

	/**
	 * {@hide}
	 *
	 */
	public static int[] getSearchedInactivityTime()
	{
		return searchedInactivityTimeSet;
	}

	/**
	 * Search for printers and return a list of addresses.
	 * @param searchOption 
	 * Options for printing list of searching target
	 * <br/> 0 = SEARCH_WIFI_SETTINGS_NEVER
	 * <br/> 1 = SEARCH_WIFI_IF_NO_DEVICE
	 * <br/> 2 = SEARCH_WIFI_ALWAYS
	 * @return A set of IP addresses of devices found.
	 */
	public static Set<CharSequence> getNetworkPrinters(int searchOption) {
		
		LogService.LogI(2, TAG, "getNetworkPrinters("+timeout+")");
		
		// A timeout left at zero or set negative is replaced here and kept for all later calls.
		if(timeout <= 0)
			timeout = 3000;
		
		switch(searchOption) {
	    
	    case SEARCH_WIFI_SETTINGS_NEVER:
	    	
	    	// Returns whatever set was last stored, or null if none was stored.
	    	if(getSearchedAddress() != null)
	    		return getSearchedAddress();
	    	else
	    		return null;
	    	
	    case SEARCH_WIFI_IF_NO_DEVICE:
	    	
	    	if(getSearchedAddress().isEmpty()) {
	    		try {
	    			NetworkSearcher networkSearcher = new NetworkSearcher();
					Set<CharSequence> addressSet = networkSearcher.search(timeout, mWire);
					
					return addressSet;
				} catch (SocketException | InterruptedException e) {

					LogService.LogE(2, TAG, e.getMessage());
				}
	    	}
	    	else {
	    		// Each stored address is pinged in turn, so this branch can take up to 3 s per
	    		// address.
	    		int timeoutPing = 3; // seconds
	    		String[] item = getSearchedAddress().toArray(new String[getSearchedAddress().size()]);
	    		
	    		for(int i=0; i < getSearchedAddress().size(); i++){
	    			// A nonzero exit from ping means no reply, or that ping could not run, so the
	    			// address is dropped.
	    			if(testPing(item[i], timeoutPing) != 0)
	    	    		item[i] = null;
	    			LogService.LogI(2, TAG, "item["+i+"] = "+item[i]);
	    		}
	    		
	    		Set<CharSequence> set = new HashSet<>();
	    		for(int i=0; i< getSearchedAddress().size(); i++){
	    			if(item[i] != null)
	    				set.add(item[i]);
	    		}
	    		
	    		// The reachable subset replaces the stored set, so addresses that fail once are
	    		// forgotten.
	    		setSearchedAddress(set);
	    		
	    		return set;
	    	}
	    	// Reached only after a search failure has been logged; it falls through to return
	    	// null.
	    	break;
	    	
	    case SEARCH_WIFI_ALWAYS:
	    	try {
	    		NetworkSearcher networkSearcher = new NetworkSearcher();
				Set<CharSequence> addressSet = networkSearcher.search(timeout, mWire);
				
				return addressSet;
			} catch (SocketException | InterruptedException e) {

				LogService.LogE(2, TAG, e.getMessage());
			}
	    	break;
		}
		
		// Unknown search options and failed searches both return null.
		return null;
	}
	
	/**
	 * Sends the wireless settings to a printer.
	 * 
	 * @param networkPrintersSettingInfo Use the information in the object {@link SearchResponse}.
	 * @return The result of the setting command, or -1 in case of error.
	 */
	public static long setWirelessPrinterInfo(SearchResponse networkPrintersSettingInfo) {
		LogService.LogI(2, TAG, "setWirelessPrinterInfo()");
		
		if (timeout <= 0)
			timeout = 3000;

		int setComplete = 0;
		try {
			NetworkSearcher networkSearcher = new NetworkSearcher();
			setComplete = networkSearcher.sendSetNetWorkPrintersCmd(timeout, (byte) 1, networkPrintersSettingInfo);
		} catch (SocketException | InterruptedException e) {

			LogService.LogE(2, TAG, e.getMessage());
			
			return -1;
		}
		
		return setComplete;
	}
	
	/**
	 * Sends the wired (ethernet) settings to a printer.
	 * 
	 * @param networkPrintersSettingInfo Use the information in the object {@link SearchResponse}.
	 * @return The result of the setting command, or -1 in case of error.
	 */
	public static long setEthernetPrinterInfo(SearchResponse networkPrintersSettingInfo) {
		LogService.LogI(2, TAG, "setEthernetPrinterInfo()");
		
		if (timeout <= 0)
			timeout = 3000;

		int setComplete = 0;
		try {
			NetworkSearcher networkSearcher = new NetworkSearcher();
			setComplete = networkSearcher.sendSetNetWorkPrintersCmd(timeout, (byte) 2, networkPrintersSettingInfo);
		} catch (SocketException | InterruptedException e) {

			LogService.LogE(2, TAG, e.getMessage());
			
			return -1;
		}
		
		return setComplete;
	}
	
	/**
	 * Searches for wireless printers.
	 * 
	 * @return The information of the searched wireless printers is returned. The null value is returned in case of error.
	 */
	public static List<SearchResponse> getWirelessPrintersInfo() {
		LogService.LogI(2, TAG, "getWirelessPrintersInfo()");
		
		if(timeout <= 0)
			timeout = 3000;
		
		try {
    		NetworkSearcher networkSearcher = new NetworkSearcher();
			List<SearchResponse> list = networkSearcher.searchWirelessPrinter(timeout);
			
			return list;
			
		} catch (SocketException | InterruptedException e) {
			LogService.LogE(2, TAG, e.getMessage());
		}
		return null;
	}
	
	/**
	 * Searches for wired (ethernet) printers.
	 * 
	 * @return The information of the searched ethernet printers is returned. The null value is returned in case of error.
	 */
	public static List<SearchResponse> getEthernetPrintersInfo() {
		LogService.LogI(2, TAG, "getEthernetPrintersInfo()");
		
		if(timeout <= 0)
			timeout = 3000;
		
		try {
    		NetworkSearcher networkSearcher = new NetworkSearcher();
			List<SearchResponse> list = networkSearcher.searchEthernetPrinter(timeout);
			
			return list;
			
		} catch (SocketException | InterruptedException e) {
			LogService.LogE(2, TAG, e.getMessage());
		}
		return null;
	}
	
    /**
    * Perform the search. It returns a String of IP addresses.
    * @return String of IP addresses, Return null in case of error.
    */
	public static String getNetworkPrinters() {
		
		LogService.LogI(2, TAG, "getNetworkPrinters("+timeout+")");
		
		if(timeout <= 0)
			timeout = 3000;
		
		try {
    		NetworkSearcher networkSearcher = new NetworkSearcher();
			String addressString = networkSearcher.searchNetworkPrinter(timeout, mWire);
			
			return addressString;
			
		} catch (SocketException | InterruptedException e) {
			LogService.LogE(2, TAG, e.getMessage());
		}
		return null;
	}
	
	public static List<IPv6SearchResponse> getIPv6Printers(){
		
		LogService.LogI(2, TAG, "getIPv6Printers("+timeout+")");
		
		if(timeout <= 0)
			timeout = 3000;
		
		try {
    		NetworkSearcher networkSearcher = new NetworkSearcher();
			List<IPv6SearchResponse> list = networkSearcher.searchIPv6Printer(timeout);
			
			return list;
			
		} catch (InterruptedException e) {
			LogService.LogE(2, TAG, e.getMessage());
		}
		return null;
		
	}
	
	/**
	 * Returns the exit code of one ping, where 0 means a reply arrived within sec seconds. Returns
	 * -1 when the process cannot start or the wait is interrupted.
	 */
	public static int testPing(String ipDomain, int sec) {	
		LogService.LogI(2, TAG, "pinging to("+ipDomain+")");
		
    	Runtime runTime = Runtime.getRuntime();
    	// Arguments are passed separately so the address cannot add further options
    	String[] cmd = {"ping", "-c", "1", "-W", String.valueOf(sec), String.valueOf(ipDomain)};
    	try {
    	    Process proc = runTime.exec(cmd);
    	    proc.waitFor();
    	    int value = proc.exitValue();
    	    return value;
    	} catch (IOException | InterruptedException e) {
    		LogService.LogE(2, TAG, "runtime.exec() : " + e.getMessage());
    	} 
    	return -1;

    } 
}
