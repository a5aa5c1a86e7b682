package com.bixolon.labelprinter.utility;

public class Command {

	/**
	 * Ends every command sent to the printer, and every line that it answers with.
	 */
	public static final String TERMINATER = "\r\n";
}
