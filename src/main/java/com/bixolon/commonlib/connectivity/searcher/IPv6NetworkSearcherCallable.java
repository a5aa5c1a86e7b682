/*
 * Searches for IPv6 printers by multicast on the local link and collects their replies. A receive
 * socket on localPort joins the group through wlan0 before any request goes out, so early replies
 * are not missed. The COMMAND datagram is then sent to the group at remotePort from every
 * interface that is up, not loopback and multicast-capable. Replies are read until the time limit
 * passes, and each one that parses becomes an IPv6SearchResponse appended to the caller's list.
 */
package com.bixolon.commonlib.connectivity.searcher;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;

class IPv6NetworkSearcherCallable implements Callable<Void> {

    /**
     * Request payload; IPv6SearchResponse expects a reply to begin with these same six characters.
     */
    private static final byte[] COMMAND = "bX_Sv6".getBytes();
    private final int localPort;

    private final int remotePort;
    private final int timeout;
    private final InetAddress group;
    /**
     * Supplied by the caller and filled by call(), so it is complete only once call() has
     * returned.
     */
    private final List<IPv6SearchResponse> searchResponseList;

    IPv6NetworkSearcherCallable(int localPort, int remotePort, int timeout, InetAddress group, List<IPv6SearchResponse> searchResponseList) {
        this.localPort = localPort;
        this.remotePort = remotePort;
        this.timeout = timeout;
        this.group = group;
        this.searchResponseList = searchResponseList;
    }

    @Override
    public Void call() throws Exception {
        MulticastSocket receiveSocket = null;
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName("wlan0");

            receiveSocket = new MulticastSocket(localPort);
            receiveSocket.joinGroup(new InetSocketAddress(group, localPort), networkInterface);
            // A time-to-live of 1 keeps the multicast traffic on the local link.
            receiveSocket.setTimeToLive(1);
            // Each receive waits at most timeout ms. If nothing arrives in that time, a
            // SocketTimeoutException ends the loop through the outer catch.
            receiveSocket.setSoTimeout(timeout);

            List<NetworkInterface> networkInterfaces = availableInterfaces();
            DatagramPacket sendRequestDatagramPackage = new DatagramPacket(COMMAND, COMMAND.length, group, remotePort);
            for (NetworkInterface sendNetworkInterface : networkInterfaces) {
                // A separate socket per interface lets each send be bound to its own interface. A
                // send that fails skips only its interface.
                try (MulticastSocket sendSocket = new MulticastSocket()) {
                    sendSocket.joinGroup(group);
                    sendSocket.setNetworkInterface(sendNetworkInterface);
                    sendSocket.setTimeToLive(1);
                    sendSocket.send(sendRequestDatagramPackage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Elapsed time is checked only after a packet arrives. With timeout 3000 and a reply
            // at 2900 ms, the loop runs again and the next receive may wait up to 3000 ms more, so
            // the search can take almost 5900 ms.
            long sTime = System.currentTimeMillis();
            long eTime;
            do {
                // Datagrams longer than 1024 bytes are cut to 1024.
                byte[] receiveData = new byte[1024];
                DatagramPacket datagramPacket = new DatagramPacket(receiveData, receiveData.length);
                receiveSocket.receive(datagramPacket);
                // Only the received bytes are copied, because the parser checks the exact length.
                byte[] dataBytes = Arrays.copyOfRange(datagramPacket.getData(), 0, datagramPacket.getLength());

                IPv6SearchResponse response = new IPv6SearchResponse();
                // Replies that fail to parse are dropped without ending the search.
                if (response.parser(dataBytes)) {
                    searchResponseList.add(response);
                }

                eTime = System.currentTimeMillis();
            } while (eTime - sTime < timeout);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(receiveSocket != null) {
                receiveSocket.close();
            }
        }
        return null;
    }

    /**
     * Keeps interfaces that are up, not loopback and support multicast; an empty result means no
     * request is sent.
     */
    private List<NetworkInterface> availableInterfaces() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        ArrayList<NetworkInterface> availableInterfaces = new ArrayList<>();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            boolean multicastAvailableInterface = networkInterface.isUp() &&
                    !networkInterface.isLoopback() &&
                    networkInterface.supportsMulticast();
            if (multicastAvailableInterface) {
                availableInterfaces.add(networkInterface);
            }
        }
        return availableInterfaces;
    }

}
