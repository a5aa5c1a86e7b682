/*
 * Finds printers on the local network by sending UDP search datagrams and collecting the replies
 * that parse, and it also sends a network-settings command to one printer. The wired and wireless
 * searches use IPv4 broadcast, and the IPv6 search uses a multicast group. Each search method
 * builds one or more Callable tasks that write into shared result lists, runs them on a new
 * executor, and blocks until they finish before it reads the lists. BroadcastThread repeats a
 * send-then-receive loop until its own deadline passes. SendSetNetworkPrinterCallable sends once
 * and waits for a reply from the target printer. search() also passes the found addresses, ports
 * and inactivity times to BXLNetwork's setters.
 */
package com.bixolon.commonlib.connectivity.searcher;

import com.bixolon.commonlib.log.LogService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  검색 기능을 담당한다 <br>
 *  이더넷이 연결된 Printer, 와이파이가 연결된 Printer, IPv6 통신이 가능한 Printer를 통합 검색한다.
 */
public final class NetworkSearcher {

    /**
     * Bit flags that searchNetworkPrinter and search test with bitwise AND, so 3 selects Wi-Fi and
     * Ethernet and 7 selects all three. BroadcastThread and SendSetNetworkPrinterCallable compare
     * with ==, so they expect exactly one flag.
     */
    public static final byte SEARCH_WIFI = 1;
    public static final byte SEARCH_ETHERNET = 2;
    public static final byte SEARCH_IPV6 = 4;

    private static final String IPV6_MULTICAST_ADDRESS = "ff02::1";
    /**
     * The search request headers are broadcast by BroadcastThread. The set request headers are
     * placed before the body that mapToSendDataByteArray builds.
     */
    private static final String WIRELESS_SEARCH_REQUEST = "__[I_F]__[PRT_REG]";
    private static final String WIRELESS_SEARCH_RESPONSE = "__[I_F]__[REG_RSP]";
    private static final String WIRELESS_SET_REQUEST = "__[I_F]__[PRT_SET]";

    private static final String WIRED_SEARCH_REQUEST = "FIND";
    private static final String WIRED_SEARCH_RESPONSE = "IMIN";
    private static final String WIRED_SET_REQUEST = "SETT";

    /**
     * Each task binds its protocol's fixed local port. Wired and wireless use different ports, so
     * both tasks of one search can hold their sockets at the same time.
     */
    private static final int WIRELESS_LOCAL_PORT = 9000;
    private static final int WIRELESS_REMOTE_PORT = 3337;
    private static final int WIRED_LOCAL_PORT = 48780;
    private static final int WIRED_REMOTE_PORT = 48781;
    private static final int IPV6_LOCAL_PORT = 48782;
    private static final int IPV6_REMOTE_PORT = 48783;

    private static final int SET_BROADCAST_REPEAT_TIME = 5;
    private static final int SLEEP_TIME = 500;

    private static final String TAG = "NetworkSearcher";

    /**
     * Runs the broadcast search loop for one interface type. It returns nothing; its result is the
     * entries it adds to the list it was given.
     */
    public class BroadcastThread implements Callable<Void> {

        private final String localIp;
        private final int localPort;
        private final String remoteIp;
        private final int remotePort;
        private final int timeout;
        private final int searchType;
        /**
         * This list may be shared with a second BroadcastThread in the same search. Writers lock
         * on the list object itself.
         */
        List<SearchResponse> searchResponseList;
        byte[] searchResponse;

        /**
         * BroadcastThread Constructor <br>
         *
         * @param localIp            : broadcast socket의 바인딩 IP
         * @param localPort          : broadcast socket의 바인딩 Port
         * @param remoteIp           : broadcast message 전송 IP
         * @param remotePort         : broadcast message 전송 Port
         * @param timeout            : 최대 검색 시간 (ms)
         * @param searchType         : 어느 인터페이스를 검색할 지 설정
         * @param searchResponse     : 검색 응답 헤더
         * @param searchResponseList : 검색 결과를 저장할 리스트
         */
        public BroadcastThread(String localIp, int localPort, String remoteIp, int remotePort, int timeout, int searchType, byte[] searchResponse, List<SearchResponse> searchResponseList) {
            this.localIp = localIp;
            this.localPort = localPort;
            this.remoteIp = remoteIp;
            this.remotePort = remotePort;
            this.timeout = timeout;
            this.searchType = searchType;
            this.searchResponse = searchResponse;
            this.searchResponseList = searchResponseList;
        }

        @Override
        public Void call() throws Exception {
            // Both times start at 0, so the end log shows 0 ms when socket setup fails before the
            // loop starts.
            DatagramSocket datagramSocket = null;
            long sTime = 0, eTime = 0;

            try {
                // A bind failure, such as the port already being in use, is caught by the outer
                // catch. The task then ends normally with no results.
                datagramSocket = new DatagramSocket(localPort);
                datagramSocket.setBroadcast(true);
                if (!datagramSocket.getReuseAddress()) {
                    datagramSocket.setReuseAddress(true);
                }
                // The 1000 ms limit on each receive lets the loop check its deadline and send
                // again about once a second when no replies arrive. With a 5000 ms timeout and a
                // silent network, that comes to about five requests.
                datagramSocket.setSoTimeout(1000);

                // Any searchType other than SEARCH_ETHERNET sends the wireless request.
                String message = WIRELESS_SEARCH_REQUEST;
                if (searchType == SEARCH_ETHERNET) {
                    message = WIRED_SEARCH_REQUEST;
                }
                // This 1024-byte buffer is reused for every receive. DatagramSocket.receive
                // truncates a longer datagram to the buffer size.
                byte[] recvData = new byte[1024];
                DatagramPacket sendPacket = new DatagramPacket(message.getBytes(), message.length(), InetAddress.getByName(remoteIp), remotePort);

                sTime = System.currentTimeMillis();

                // The loop runs at least once, and each pass sends one request before it waits for
                // one reply. A busy network therefore gets one request per reply received.
                do {
                    datagramSocket.send(sendPacket);

                    try {
                        DatagramPacket packet = new DatagramPacket(recvData, recvData.length);
                        datagramSocket.receive(packet);

                        int recvLen = packet.getLength();
                        if (recvLen > 0) {
                            // The label is "WI-FI" only for SEARCH_WIFI; every other type logs as
                            // "ETHERNET".
                            LogService.LogD(2, TAG, "RecvPacket : " + ((searchType == SEARCH_WIFI) ? "WI-FI" : "ETHERNET"));

                            byte[] buffer = new byte[recvLen];
                            // The parser gets an array of exactly the received length, not the
                            // whole reused 1024-byte buffer.
                            System.arraycopy(packet.getData(), packet.getOffset(), buffer, 0, recvLen);

                            boolean duplication = false;

                            SearchResponse object = new SearchResponse();
                            // Only replies the parser accepts are kept. A reply whose IP is
                            // already in the shared list is dropped, so the first reply per IP
                            // wins. This also holds across the Ethernet and Wi-Fi tasks when both
                            // write to the same list.
                            // The check and the add are one step on the shared list.
                            if (object.parser(buffer, searchType)) synchronized (searchResponseList) {
                                for (SearchResponse responseElement : searchResponseList) {
                                    //중복된 아이피가 있는지 검사
                                    if (responseElement.getIpAddress().equals(object.getIpAddress())) {
                                        duplication = true;
                                        break;
                                    }
                                }

                                if (duplication == false) {
                                    searchResponseList.add(object);
                                    LogService.LogD(2, TAG, "SearchResponse: " + object.getIpAddress() + ":" + object.getPort());
                                }
                            }
                        }
                    } catch (SocketTimeoutException e) {
                    }

                    eTime = System.currentTimeMillis();
                } while (eTime - sTime < timeout);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (datagramSocket != null) {
                    // Closing releases the fixed local port so a later search can bind it again.
                    datagramSocket.disconnect();
                    datagramSocket.close();
                }
            }

            LogService.LogD(2, TAG, "BroadcastThread END(" + searchType + ") : " + (eTime - sTime));

            return null;
        }

    }

    //이더넷 프린터 검색
    public List<SearchResponse> searchEthernetPrinter(int aTimeout) throws SocketException, InterruptedException {
        // Runs one wired BroadcastThread. invokeAll cancels it if it is still running when
        // aTimeout passes; get then throws CancellationException, which is logged, and the list
        // keeps whatever was already added.
        List<Callable<Void>> threads = new LinkedList<Callable<Void>>();
        List<SearchResponse> searchResponseList = new LinkedList<SearchResponse>();

        BroadcastThread wiredSearchThread = null;

        String localIp = "0.0.0.0";		//any IP
        int localport = WIRED_LOCAL_PORT;
        String remoteIp = "255.255.255.255";

        int remoteport = WIRED_REMOTE_PORT;
        int searchType = SEARCH_ETHERNET;
        byte[] searchResponse = WIRED_SEARCH_RESPONSE.getBytes();

        // A zero or negative timeout falls back to 5000 ms, here and in every other entry point of
        // this class.
        if (aTimeout <= 0) {	//default time 5sec
            aTimeout = 5000;
        }

        wiredSearchThread = new BroadcastThread(localIp, localport, remoteIp, remoteport, aTimeout, searchType, searchResponse, searchResponseList);
        threads.add(wiredSearchThread);

        // Each call creates its own pool and shuts it down before returning, so no threads outlive
        // the call except ones that are stuck.
        ExecutorService executorService = Executors.newCachedThreadPool();

        // InterruptedException from invokeAll is not caught here and reaches the caller.
        List<Future<Void>> tasks = executorService.invokeAll(threads, aTimeout, TimeUnit.MILLISECONDS);
        for (Future<Void> future : tasks) {
            try {
                future.get();
            } catch (CancellationException | ExecutionException e) {
                LogService.LogE(2, TAG, e.toString());
            }
        }

        executorService.shutdown();

        // Waits in steps of aTimeout until the pool's threads have ended. An interrupt stops the
        // wait, and the list is still returned.
        boolean terminated = false;
        while (!terminated) {
            try {
                terminated = executorService.awaitTermination(aTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                LogService.LogE(2, TAG, e.getMessage());
                break;	//to prevent infinite loop
            }
        }

        // Entries are in the order their replies arrived, with at most one entry per IP address.
        return searchResponseList;
    }

    /**
     * Works the same way as searchEthernetPrinter but uses the wireless ports, request header and
     * SEARCH_WIFI parsing.
     */
    public List<SearchResponse> searchWirelessPrinter(int aTimeout) throws SocketException, InterruptedException {
        List<Callable<Void>> threads = new LinkedList<Callable<Void>>();
        List<SearchResponse> searchResponseList = new LinkedList<SearchResponse>();
        BroadcastThread wirelessSearchThread = null;

        String localIp = "0.0.0.0";		//any IP
        int localport = WIRELESS_LOCAL_PORT;
        String remoteIp = "255.255.255.255";

        int remoteport = WIRELESS_REMOTE_PORT;
        int searchType = SEARCH_WIFI;
        byte[] searchResponse = WIRELESS_SEARCH_RESPONSE.getBytes();

        if (aTimeout <= 0) {	//default time 5sec
            aTimeout = 5000;
        }

        wirelessSearchThread = new BroadcastThread(localIp, localport, remoteIp, remoteport, aTimeout, searchType, searchResponse, searchResponseList);
        threads.add(wirelessSearchThread);

        ExecutorService executorService = Executors.newCachedThreadPool();

        List<Future<Void>> tasks = executorService.invokeAll(threads, aTimeout, TimeUnit.MILLISECONDS);
        for (Future<Void> future : tasks) {
            try {
                future.get();
            } catch (CancellationException | ExecutionException e) {
                LogService.LogE(2, TAG, e.toString());
            }
        }

        executorService.shutdown();
        boolean terminated = false;
        while (!terminated) {
            try {
                terminated = executorService.awaitTermination(aTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                LogService.LogE(2, TAG, e.getMessage());
                break;	//to prevent infinite loop
            }
        }
        return searchResponseList;

    }

    /**
     * 네트워크 프린터 검색 함수 <br>
     * 검색된 프린터 정보를 JSON 객체 문자열들을 콤마로 연결한 문자열로 반환한다.
     **/
    public String searchNetworkPrinter(int timeout, byte searchType) throws SocketException, InterruptedException {
        // Builds one task per selected flag. The Ethernet and Wi-Fi tasks share searchResponseList
        // and so remove duplicate IPs across each other. The IPv6 task fills its own list. If no
        // flag is set, no task runs and the result is an empty string.
        List<Callable<Void>> threads = new LinkedList<Callable<Void>>();
        List<SearchResponse> searchResponseList = new LinkedList<SearchResponse>();
        List<IPv6SearchResponse> ipv6SearchResponseList = new LinkedList<IPv6SearchResponse>();

        BroadcastThread ethernetSearchThread = null;
        BroadcastThread wirelessSearchThread = null;

        // These locals start with the wired values and are overwritten for Wi-Fi. That is safe
        // because the BroadcastThread constructor already copied the Ethernet values into its own
        // fields.
        String localIp = "0.0.0.0";		//any IP
        int localport = WIRED_LOCAL_PORT;
        String remoteIp = "255.255.255.255";
        int remoteport = WIRED_REMOTE_PORT;
        int searchResponseType = SEARCH_ETHERNET;
        byte[] searchResponse = WIRED_SEARCH_RESPONSE.getBytes();

        if (timeout <= 0) {	//default time 5sec
            timeout = 5000;
        }

        if ((searchType & SEARCH_ETHERNET) == SEARCH_ETHERNET) {
            ethernetSearchThread = new BroadcastThread(localIp, localport, remoteIp, remoteport, timeout, searchResponseType, searchResponse, searchResponseList);
            threads.add(ethernetSearchThread);
        }


        if ((searchType & SEARCH_WIFI) == SEARCH_WIFI) {
            localport = WIRELESS_LOCAL_PORT;
            remoteport = WIRELESS_REMOTE_PORT;
            searchResponseType = SEARCH_WIFI;
            searchResponse = WIRELESS_SEARCH_RESPONSE.getBytes();

            wirelessSearchThread = new BroadcastThread(localIp, localport, remoteIp, remoteport, timeout, searchResponseType, searchResponse, searchResponseList);
            threads.add(wirelessSearchThread);
        }


        if ((searchType & SEARCH_IPV6) == SEARCH_IPV6) {

            int ipv6LocalPort = IPV6_LOCAL_PORT;
            int ipv6RemotePort = IPV6_REMOTE_PORT;

            try {
                // If the multicast address cannot be resolved, only the IPv6 search is dropped,
                // with a warning; the IPv4 tasks still run.
                InetAddress group = InetAddress.getByName(IPV6_MULTICAST_ADDRESS);
                IPv6NetworkSearcherCallable ipv6Query = new IPv6NetworkSearcherCallable(ipv6LocalPort, ipv6RemotePort, timeout, group, ipv6SearchResponseList);

                threads.add(ipv6Query);
            } catch (UnknownHostException e) {
                LogService.LogW(2, TAG, e.toString());
            }

        }

        ExecutorService executorService = Executors.newCachedThreadPool();
        try {
            // Each task ends by its own timeout. The lists are read only once all have ended, so
            // no task still writes to them.
            List<Future<Void>> tasks = executorService.invokeAll(threads);

            JSONObject jsonobj = new JSONObject();
            for (Future<Void> future : tasks) {
                try {
                    future.get();
                } catch (CancellationException | ExecutionException e) {
                    LogService.LogE(2, TAG, e.toString());
                }
            }

            // Each IPv4 reply becomes a JSON object with macAddress, address, portNumber (the
            // short port as a decimal string) and systemName. The objects are joined with commas,
            // and no enclosing array brackets are added.
            JSONObject requestDataJsonObject = null;
            StringBuilder sb = new StringBuilder();

            //for IPv4
            for (int i = 0; i < searchResponseList.size(); i++) {
                try {
                    requestDataJsonObject = new JSONObject();
                    SearchResponse searchedData = searchResponseList.get(i);
                    requestDataJsonObject.put("macAddress", searchedData.getMacAddress());
                    requestDataJsonObject.put("address", searchedData.getIpAddress());
                    requestDataJsonObject.put("portNumber", Short.toString(searchedData.getPort()));
                    requestDataJsonObject.put("systemName", searchedData.getSystemName());
                    String data = requestDataJsonObject.toString();
                    // A record is skipped when its exact JSON text already occurs in the builder,
                    // so only fully identical records are dropped. Two replies that differ in any
                    // field are both kept.
                    if (sb.indexOf(data) == -1) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // An IPv6 reply can carry several addresses. Each address gets its own record, with
            // the same MAC, port and system name.
            for (IPv6SearchResponse element : ipv6SearchResponseList) {
                try {
                    for (String address : element.getIpAddresses()) {
                        requestDataJsonObject = new JSONObject();
                        requestDataJsonObject.put("macAddress", element.getMacAddress());
                        requestDataJsonObject.put("address", address);
                        requestDataJsonObject.put("portNumber", Short.toString(element.getPrinterPort()));
                        requestDataJsonObject.put("systemName", element.getSystemName());
                        String data = requestDataJsonObject.toString();
                        // Same exact-text duplicate check as for IPv4, so an IPv6 record identical
                        // to an earlier one is also skipped.
                        if (!sb.toString().contains(data)) {
                            if (sb.length() > 0) {
                                sb.append(",");
                            }
                            sb.append(data);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String result = sb.toString();
            return result;
        } finally {
            // This runs on both a normal return and an exception. The result string is already
            // computed, but the method returns only after the pool's threads have ended or an
            // interrupt stops the wait.
            executorService.shutdown();

            boolean terminated = false;
            while (!terminated) {
                try {
                    terminated = executorService.awaitTermination(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    LogService.LogE(2, TAG, e.getMessage());
                    break;	//to prevent infinite loop
                }
            }
        }
    }

    /**
     * 지정한 Printer의 네트워크 설정 변경 요청 함수 <br>
     * 전달받은 네트워크 설정 변경 정보를 브로드캐스트로 보내고,
     * 대상 프린터의 응답을 확인하여 결과 코드를 반환하는 함수
     **/

    public int sendSetNetWorkPrintersCmd(int timeout, byte searchType, SearchResponse networkPrinterSettingInfo) throws SocketException, InterruptedException {
        // Stays -1 when the task throws or is cancelled. Otherwise it holds the task's own code: 0
        // when the target replied, 1004 for unusable settings, -1 when no match arrived.
        int	 responseErrorCode = -1;

        if (timeout <= 0) {	//default time 5sec
            timeout = 5000;
        }

        // Any searchType other than SEARCH_ETHERNET is handled with the wireless ports and
        // headers.
        SendSetNetworkPrinterCallable sendSetNetworkPrinterCallable = new SendSetNetworkPrinterCallable(searchType, networkPrinterSettingInfo, timeout, TAG);

        ExecutorService executorService = Executors.newCachedThreadPool();
        Future<Integer> future = executorService.submit(sendSetNetworkPrinterCallable);

        try {
            // get has no time limit, so this call blocks until the task ends by its own receive
            // timeout. A receive timeout ends up here as an ExecutionException and leaves the
            // result at -1.
            responseErrorCode = future.get();
        } catch (CancellationException | ExecutionException e) {
            LogService.LogE(2, TAG, e.toString());
        } finally {
            // The pool is shut down without waiting, because get has already returned or failed.
            executorService.shutdown();
        }

        return responseErrorCode;
    }

    /**
     * Runs one IPv6 multicast task on a single thread and returns its list. A resolve failure or
     * task error is logged, and the list is returned as far as it was filled, possibly empty.
     * InterruptedException reaches the caller.
     */
    public List<IPv6SearchResponse> searchIPv6Printer(int timeout) throws InterruptedException {
        List<IPv6SearchResponse> ipv6SearchResponseList = new LinkedList<IPv6SearchResponse>();

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        try {
            if (timeout <= 0) {
                timeout = 5000;
            }

            int ipv6LocalPort = IPV6_LOCAL_PORT;
            int ipv6RemotePort = IPV6_REMOTE_PORT;
            Callable<Void> ipv6Query = new IPv6NetworkSearcherCallable(ipv6LocalPort, ipv6RemotePort, timeout, InetAddress.getByName(IPV6_MULTICAST_ADDRESS), ipv6SearchResponseList);
            executorService.submit(ipv6Query).get();
        } catch (UnknownHostException | ExecutionException e) {
            LogService.LogE(2, TAG, e.toString());
        } finally {
            executorService.shutdown();
        }
        return ipv6SearchResponseList;
    }


    /**
     * 네트워크 프린터 검색 함수 <br>
     * pc에 연결된 인터페이스(ethernet, wifi)에 브로드케스팅을 수행하여  네트워크에서 검색을 시도한다
     *
     * @param timeout    : 최대 검색 시간 (ms)
     * @param searchType : 검색을 수행할 디바이스를 설정한다 : WIFI, ETHERNET, IPV6
     * @throws InterruptedException
     * @throws SocketException
     */
    public Set<CharSequence> search(int timeout, byte searchType) throws SocketException, InterruptedException {
        // Runs the same tasks as searchNetworkPrinter, chosen by the same flags. Instead of JSON
        // it returns a read-only set of the distinct addresses found, and it hands per-address
        // port and inactivity-time arrays to BXLNetwork.
        List<Callable<Void>> threads = new LinkedList<Callable<Void>>();
        List<SearchResponse> searchResponseList = new LinkedList<SearchResponse>();
        List<IPv6SearchResponse> ipv6SearchResponseList = new LinkedList<IPv6SearchResponse>();

        BroadcastThread ethernetSearchThread = null;
        BroadcastThread wirelessSearchThread = null;

        String localIp = "0.0.0.0";        //any IP
        int localport = WIRED_LOCAL_PORT;
        String remoteIp = "255.255.255.255";
        int remoteport = WIRED_REMOTE_PORT;
        int searchResponseType = SEARCH_ETHERNET;
        byte[] searchResponse = WIRED_SEARCH_RESPONSE.getBytes();

        if (timeout <= 0) {    //default time 5sec
            timeout = 5000;
        }

        if ((searchType & SEARCH_ETHERNET) == SEARCH_ETHERNET) {
            ethernetSearchThread = new BroadcastThread(localIp, localport, remoteIp, remoteport, timeout, searchResponseType, searchResponse, searchResponseList);
            threads.add(ethernetSearchThread);
        }


        if ((searchType & SEARCH_WIFI) == SEARCH_WIFI) {
            localport = WIRELESS_LOCAL_PORT;
            remoteport = WIRELESS_REMOTE_PORT;
            searchResponseType = SEARCH_WIFI;
            searchResponse = WIRELESS_SEARCH_RESPONSE.getBytes();

            wirelessSearchThread = new BroadcastThread(localIp, localport, remoteIp, remoteport, timeout, searchResponseType, searchResponse, searchResponseList);
            threads.add(wirelessSearchThread);
        }


        if ((searchType & SEARCH_IPV6) == SEARCH_IPV6) {

            int ipv6LocalPort = IPV6_LOCAL_PORT;
            int ipv6RemotePort = IPV6_REMOTE_PORT;

            try {
                InetAddress group = InetAddress.getByName(IPV6_MULTICAST_ADDRESS);
                IPv6NetworkSearcherCallable ipv6Query = new IPv6NetworkSearcherCallable(ipv6LocalPort, ipv6RemotePort, timeout, group, ipv6SearchResponseList);

                threads.add(ipv6Query);
            } catch (UnknownHostException e) {
                LogService.LogW(2, TAG, e.toString());
            }

        }

        ExecutorService executorService = Executors.newCachedThreadPool();
        try {
            // Each task ends by its own timeout. The lists are read only once all have ended, so
            // no task still writes to them.
            List<Future<Void>> tasks = executorService.invokeAll(threads);
            // One set removes duplicate addresses across the IPv4 and IPv6 results. IPv4 entries
            // are added first, so an address reported by both keeps the IPv4 port and inactivity
            // time.
            Set<CharSequence> searchedIpAddressSet = new HashSet<>();
            for (Future<Void> future : tasks) {
                try {
                    future.get();
                } catch (CancellationException | ExecutionException e) {
                    // Failed or cancelled tasks are only logged as warnings, and the results of
                    // the other tasks are still used.
                    LogService.LogW(2, TAG, e.toString());
                }
            }

            // Sized for one entry per IPv4 response and per IPv6 address. Entries are filled in the
            // order addresses are first seen. Slots past index stay 0 when duplicate addresses are
            // skipped.
            int addressCount = searchResponseList.size();
            for (IPv6SearchResponse element : ipv6SearchResponseList)
                addressCount += element.getIpAddresses().size();
            // Example: two IPv4 replies plus one IPv6 reply with three addresses give arrays of
            // length 5. If one address repeats, index ends at 4 and the last slot stays 0.
            int[] searchedPort = new int[addressCount];
            int[] searchedInactivityTime = new int[addressCount];
            int index = 0;
            for (SearchResponse searchedData : searchResponseList) {
                if (searchedIpAddressSet.add(searchedData.getIpAddress())) {
                    searchedPort[index] = searchedData.getPort();
                    searchedInactivityTime[index] = searchedData.getInactivityTime();
                    index++;
                }
            }

            for (IPv6SearchResponse element : ipv6SearchResponseList) {
                for (String address : element.getIpAddresses()) {
                    if (searchedIpAddressSet.add(address)) {
                        searchedPort[index] = element.getPrinterPort();
                        searchedInactivityTime[index] = element.getInactivityTime();
                        index++;
                    }
                }
            }
            // BXLNetwork receives the full set and the arrays, including any unused trailing zero
            // slots.
            BXLNetwork.setSearchedAddress(searchedIpAddressSet);
            BXLNetwork.setSearchedPort(searchedPort);
            BXLNetwork.setSearchedInactivityTime(searchedInactivityTime);

            // The caller gets a read-only view, so the set cannot be changed through the returned
            // reference.
            return Collections.unmodifiableSet(searchedIpAddressSet);


        } finally {

            // Shuts down and waits in steps of timeout even when the try block throws. An
            // interrupt ends the wait early.
            executorService.shutdown();

            boolean terminated = false;
            while (!terminated) {
                try {
                    terminated = executorService.awaitTermination(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    LogService.LogW(2, TAG, e.getMessage());
                    break;    //to prevent infinite loop
                }
            }

        }
    }

    /**
     * 지정한 Printer의 네트워크 설정 변경 요청 static 클래스 <br>
     * 브로드캐스트 데이터그램을 전송하여 네트워크 설정을 수행한다.
     */

    private static class SendSetNetworkPrinterCallable implements Callable<Integer> {
        /**
         * Each instance handles one settings request. The ports are fixed in the constructor from
         * searchType.
         */
        final int searchType;
        final SearchResponse newNetworkInfo;
        final int timeout;
        final String logTag;
        final int remotePort;
        final int localPort;

        /**
         * Only SEARCH_ETHERNET selects the wired ports. Every other value, including SEARCH_IPV6
         * or combined flags, uses the wireless ports.
         */
        public SendSetNetworkPrinterCallable(int searchType, SearchResponse aNewNetworkInfo, int aTimeout, String logTag) {
            this.searchType = searchType;
            this.newNetworkInfo = aNewNetworkInfo;
            this.timeout = aTimeout;
            this.logTag = logTag;
            if (searchType == SEARCH_ETHERNET) {
                remotePort = WIRED_REMOTE_PORT;
                localPort = WIRED_LOCAL_PORT;
            } else {
                remotePort = WIRELESS_REMOTE_PORT;
                localPort = WIRELESS_LOCAL_PORT;
            }
        }

        @Override
        public Integer call() throws Exception {
            // Returns 1004 without opening a socket when the settings object reports it is not
            // available.
            if (!newNetworkInfo.available()) {
                return 1004;
            }
            DatagramSocket datagramSocket = null;
            // The target MAC is read once. Ethernet replies are matched against it below.
            String targetMacAddress = newNetworkInfo.getMacAddress();

            try {
                datagramSocket = new DatagramSocket(localPort);
                datagramSocket.setBroadcast(true);

                if (!datagramSocket.getReuseAddress()) {
                    datagramSocket.setReuseAddress(true);
                }

                // The datagram is the set request header followed by the Ethernet or wireless body
                // taken from the settings object.
                ByteBuffer sendData = mapToSendDataByteArray(newNetworkInfo);

                DatagramPacket sendPacket = new DatagramPacket(sendData.array(), sendData.array().length, InetAddress.getByName("255.255.255.255"), remotePort);

                // The request is sent once, with no resend while waiting for the reply.
                datagramSocket.send(sendPacket);

                long sTime = System.currentTimeMillis();
                long eTime = sTime;
                do {
                    // Each wait gets only the time left: with 3000 ms and 1200 ms elapsed, the
                    // next receive waits at most 1800 ms.
                    datagramSocket.setSoTimeout(timeout - (int) (eTime - sTime));

                    /*수신코드입력부분*/
                    byte[] recvData = new byte[1024];

                    DatagramPacket receivePacket = new DatagramPacket(recvData, recvData.length);
                    // When the remaining time runs out, receive throws SocketTimeoutException. It
                    // is not caught inside call, so it leaves the task and the caller sees an
                    // ExecutionException.
                    datagramSocket.receive(receivePacket);

                    int receiveDataLength = receivePacket.getLength();
                    if (receiveDataLength > 0) {

                        LogService.LogD(2, logTag, "RecvPacket : " + ((searchType == SEARCH_WIFI) ? "WI-FI" : "ETHERNET"));

                        byte[] buffer = new byte[receiveDataLength];
                        System.arraycopy(receivePacket.getData(), receivePacket.getOffset(), buffer, 0, receiveDataLength);

                        SetNetworkPrinterResponse networkPrinterResponse = new SetNetworkPrinterResponse();

                        boolean isResponseFormatMatched = networkPrinterResponse.parser(buffer, searchType);

                        // Ethernet replies are matched by the MAC inside the reply. Wi-Fi replies
                        // are matched by the sender's IP against the IP in the settings object.
                        // Replies that do not match are ignored, and the loop keeps waiting.
                        boolean isTargetDevice = ((searchType == SEARCH_ETHERNET && networkPrinterResponse.getMacAddress().equals(targetMacAddress))
                                || (searchType == SEARCH_WIFI && newNetworkInfo.getIpAddress().equals(receivePacket.getAddress().getHostAddress())));

                        if (isResponseFormatMatched && isTargetDevice) {
                            return 0;
                        }

                    }

                    eTime = System.currentTimeMillis();
                } while (eTime - sTime < timeout && !Thread.interrupted());
            } finally {
                if (datagramSocket != null) {
                    datagramSocket.disconnect();
                    datagramSocket.close();
                }
            }

            // Reached only when the deadline passes between receives without a matching reply, or
            // after an interrupt.
            return -1;
        }

        /**
         * Allocates exactly header length plus body capacity. Because the headers are ASCII,
         * header.length() equals their byte count. The body's backing array is copied from index 0
         * through its capacity, so its position and limit are ignored. The caller reads array()
         * directly, so the returned buffer's position does not matter.
         */
        private ByteBuffer mapToSendDataByteArray(SearchResponse networkPrinterSettingInfo) {

            String header = ((searchType == SEARCH_ETHERNET) ? WIRED_SET_REQUEST : WIRELESS_SET_REQUEST);
            ByteBuffer body = ((searchType == SEARCH_ETHERNET) ? networkPrinterSettingInfo.getEthernetInfoToByteBuffer() : networkPrinterSettingInfo.getWirelessInfoToByteBuffer());
            ByteBuffer sendData = ByteBuffer.allocate(header.length() + body.capacity());

            sendData.put(header.getBytes(), 0, header.length());
            sendData.put(body.array(), 0, body.capacity());

            return sendData;
        }
    }
}
