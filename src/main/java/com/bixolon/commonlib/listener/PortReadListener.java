package com.bixolon.commonlib.listener;

import java.util.EventListener;

/**
 * Receives each chunk of bytes that a connection reads from the printer.
 */
public interface PortReadListener extends EventListener {

	void portReadOccurred(PortReadEvent portReadEvent);
}
