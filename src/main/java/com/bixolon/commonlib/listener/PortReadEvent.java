package com.bixolon.commonlib.listener;

import java.util.EventObject;

/**
 * One chunk read from the printer; getObject() returns its bytes.
 */
public class PortReadEvent extends EventObject {

	private final byte[] data;

	public PortReadEvent(Object source, byte[] data) {
		super(source);
		this.data = data;
	}

	public Object getObject() {
		return data;
	}
}
