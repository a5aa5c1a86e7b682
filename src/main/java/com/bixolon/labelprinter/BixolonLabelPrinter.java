package com.bixolon.labelprinter;

public class BixolonLabelPrinter {

	/**
	 * Set by PrinterHandler once a connection is made: while it is true, the next line that the
	 * printer sends is taken as its model name. Read by ServiceManager on the reading thread.
	 */
	public static volatile boolean MESSAGE_CHECKED_MODEL_NAME = false;
}
