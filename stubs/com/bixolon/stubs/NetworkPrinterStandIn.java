/*
 * Stand-in for a network label printer, for tests, on the test network's wlan0 (stubs/testnet).
 * It answers, from its own settings, the UDP search and set requests (Ethernet on 48781 with
 * replies to 48780, Wi-Fi on 3337 with replies to 9000, IPv6 on group ff02::1 port 48783 with
 * replies to the sender's port 48782), and takes commands on its TCP port (9100) for its
 * PrinterStandIn. Set requests for its MAC address change its settings.
 */
package com.bixolon.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NetworkPrinterStandIn implements Closeable {

	private static final String WIRED_SEARCH = "FIND", WIRED_SET = "SETT";
	private static final String WIRELESS_SEARCH = "__[I_F]__[PRT_REG]", WIRELESS_SET = "__[I_F]__[PRT_SET]";
	private static final String IPV6_SEARCH = "bX_Sv6";
	private static final int ETHERNET_BLOCK_LENGTH = 27, WIRELESS_BLOCK_LENGTH = 93;

	public final PrinterStandIn printer;
	public final InetAddress networkAddress;
	public final List<Inet6Address> ipv6Addresses = new ArrayList<>();

	private byte[] macAddress = {0x00, 0x15, 0x0e, 0x10, 0x20, 0x30};
	private byte[] ipAddress, subnetMask = {(byte) 255, (byte) 255, 0, 0}, gateway = new byte[4];
	private short port = 9100, version = 0x0110, inactivityTime = 300;
	private byte baudrate = 7, dhcp = 0, https = 0;
	private byte[] systemName = Arrays.copyOf("LABEL-PRINTER".getBytes(StandardCharsets.US_ASCII), 64);

	private final List<Closeable> sockets = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Starts the printer on wlan0's IPv4 address and IPv6 addresses.
	 */
	public NetworkPrinterStandIn(PrinterStandIn printer) throws IOException {
		this.printer = printer;
		NetworkInterface wlan = NetworkInterface.getByName("wlan0");
		if (wlan == null)
			throw new IllegalStateException("no wlan0: the tests run in the test network (stubs/testnet)");
		InetAddress ipv4 = null;
		for (InetAddress address : Collections.list(wlan.getInetAddresses())) {
			if (address instanceof Inet4Address)
				ipv4 = address;
			else
				ipv6Addresses.add((Inet6Address) address);
		}
		networkAddress = ipv4;
		ipAddress = ipv4.getAddress();

		DatagramSocket wired = open(new DatagramSocket(48781));
		DatagramSocket wireless = open(new DatagramSocket(3337));
		MulticastSocket ipv6 = open(new MulticastSocket(48783));
		ipv6.joinGroup(new InetSocketAddress(InetAddress.getByName("ff02::1"), 48783), wlan);
		ServerSocket commands = new ServerSocket();
		commands.setReuseAddress(true);
		commands.bind(new InetSocketAddress(port));
		open(commands);

		loop("wired", () -> answerUdp(wired, 48780, WIRED_SEARCH, WIRED_SET, "IMIN", "SETC", ETHERNET_BLOCK_LENGTH));
		loop("wireless", () -> answerUdp(wireless, 9000, WIRELESS_SEARCH, WIRELESS_SET,
				"__[I_F]__[REG_RSP]", "__[I_F]__[SET_RSP]", WIRELESS_BLOCK_LENGTH));
		loop("ipv6", () -> answerIpv6(ipv6));
		loop("commands", () -> {
			Socket client = open(commands.accept());
			new Thread(() -> talk(client), "stand-in connection").start();
		});
	}

	private interface Step {
		void run() throws IOException;
	}

	private void loop(String name, Step step) {
		Thread thread = new Thread(() -> {
			try {
				while (true)
					step.run();
			} catch (IOException closed) {
				// the stand-in was closed
			}
		}, "stand-in " + name);
		thread.setDaemon(true);
		thread.start();
	}

	private <T extends Closeable> T open(T socket) {
		sockets.add(socket);
		return socket;
	}

	private void answerUdp(DatagramSocket socket, int replyPort, String search, String set, String searchReply,
	                       String setReply, int blockLength) throws IOException {
		DatagramPacket request = new DatagramPacket(new byte[1024], 1024);
		socket.receive(request);
		String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.ISO_8859_1);
		InetSocketAddress requester = new InetSocketAddress(request.getAddress(), replyPort);
		if (text.equals(search)) {
			send(socket, searchReply, blockLength, requester);
		} else if (text.startsWith(set) && request.getLength() >= set.length() + blockLength) {
			byte[] block = Arrays.copyOfRange(request.getData(), set.length(), set.length() + blockLength);
			if (!apply(block))
				return;
			if (blockLength == WIRELESS_BLOCK_LENGTH) {
				// a Wi-Fi printer answers from its new address
				try (DatagramSocket fromNewAddress = new DatagramSocket(new InetSocketAddress(InetAddress.getByAddress(ipAddress), 0))) {
					send(fromNewAddress, setReply, blockLength, requester);
				}
			} else {
				send(socket, setReply, blockLength, requester);
			}
		}
	}

	private void send(DatagramSocket socket, String header, int blockLength, InetSocketAddress to) throws IOException {
		byte[] block = settings(blockLength);
		ByteBuffer reply = ByteBuffer.allocate(header.length() + block.length);
		reply.put(header.getBytes(StandardCharsets.US_ASCII)).put(block);
		socket.send(new DatagramPacket(reply.array(), reply.capacity(), to));
	}

	/**
	 * The settings block: MAC, address, mask, gateway, port, baud rate, version, DHCP, inactivity
	 * time, HTTPS, and for Wi-Fi two mask bytes and the 64-byte system name.
	 */
	private synchronized byte[] settings(int blockLength) {
		ByteBuffer block = ByteBuffer.allocate(blockLength);
		block.put(macAddress).put(ipAddress).put(subnetMask).put(gateway).putShort(port).put(baudrate)
				.putShort(version).put(dhcp).putShort(inactivityTime).put(https);
		if (blockLength == WIRELESS_BLOCK_LENGTH)
			block.put(new byte[2]).put(systemName);
		return block.array();
	}

	/**
	 * Takes new settings for this printer's MAC address; returns false for another printer's.
	 */
	private synchronized boolean apply(byte[] block) {
		ByteBuffer settings = ByteBuffer.wrap(block);
		byte[] mac = new byte[6];
		settings.get(mac);
		if (!Arrays.equals(mac, macAddress))
			return false;
		settings.get(ipAddress).get(subnetMask).get(gateway);
		port = settings.getShort();
		baudrate = settings.get();
		version = settings.getShort();
		dhcp = settings.get();
		inactivityTime = settings.getShort();
		https = settings.get();
		if (block.length == WIRELESS_BLOCK_LENGTH)
			settings.position(settings.position() + 2).get(systemName);
		return true;
	}

	private void answerIpv6(MulticastSocket socket) throws IOException {
		DatagramPacket request = new DatagramPacket(new byte[1024], 1024);
		socket.receive(request);
		if (!new String(request.getData(), 0, request.getLength(), StandardCharsets.ISO_8859_1).equals(IPV6_SEARCH))
			return;
		ByteBuffer reply = ByteBuffer.allocate(82 + 18 * ipv6Addresses.size());
		synchronized (this) {
			reply.put(IPV6_SEARCH.getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) 1).put(macAddress)
					.putShort(port).putShort(inactivityTime).put(systemName);
		}
		for (Inet6Address address : ipv6Addresses)
			reply.put((byte) 0x20).put((byte) 64).put(address.getAddress());
		socket.send(new DatagramPacket(reply.array(), reply.capacity(), request.getAddress(), 48782));
	}

	private void talk(Socket client) {
		try (InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(printer.receive(buffer, length));
				out.flush();
			}
		} catch (IOException closed) {
			// the library closed the connection
		}
	}

	public synchronized String systemName() {
		return new String(systemName, StandardCharsets.US_ASCII).trim();
	}

	public synchronized short inactivityTime() {
		return inactivityTime;
	}

	@Override
	public void close() throws IOException {
		synchronized (sockets) {
			for (Closeable socket : sockets)
				socket.close();
		}
	}
}
