/*
 * Stand-in for a label printer, for tests: its own state, and the answers to the commands that
 * the library sends (each line ends in CR LF): "^PI0" its model name line, "^PI2" its other line,
 * "^cu" one status byte, "^cp" two. The network, Bluetooth, BLE and USB stand-ins all talk to it.
 */
package com.bixolon.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class PrinterStandIn {

	public String modelName = "SPP-L3000";
	public String informationLine = "FIRMWARE V1.10";
	public byte[] status = {(byte) 0x85, (byte) 0xC1};

	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	/**
	 * Takes bytes as the printer receives them and returns its answers to every line that they
	 * complete (none when no line is complete or the line is not a query).
	 */
	public synchronized byte[] receive(byte[] data, int length) {
		ByteArrayOutputStream answers = new ByteArrayOutputStream();
		for (int i = 0; i < length; i++) {
			pending.write(data[i]);
			byte[] line = pending.toByteArray();
			int end = line.length - 2;
			if (end >= 0 && line[end] == '\r' && line[end + 1] == '\n') {
				answers.writeBytes(answer(new String(line, 0, end, StandardCharsets.US_ASCII)));
				pending.reset();
			}
		}
		return answers.toByteArray();
	}

	private byte[] answer(String command) {
		switch (command) {
			case "^PI0":
				return (modelName + "\r\n").getBytes(StandardCharsets.US_ASCII);
			case "^PI2":
				return (informationLine + "\r\n").getBytes(StandardCharsets.US_ASCII);
			case "^cu":
				return new byte[]{status[0]};
			case "^cp":
				return status.clone();
			default:
				return new byte[0];
		}
	}
}
