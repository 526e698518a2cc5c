/*
 * Callback interface that is handed an InstrumentEvent each time one occurs.
 */
package com.jalrivio.ruskin.core;

public interface InstrumentEventListener {
	public void instrumentEvent(InstrumentEvent instrumentEvent);
}
