package com.bixolon.commonlib.parser;

/**
 * The parser settings that a connection is given: the mode it is created with and whether
 * automatic status back (ASB) is on.
 */
public class BXLParser {

	private final int mode;
	private boolean asbMode;

	public BXLParser(int mode) {
		this.mode = mode;
	}

	public void SetAsbMode(boolean asbMode) {
		this.asbMode = asbMode;
	}
}
