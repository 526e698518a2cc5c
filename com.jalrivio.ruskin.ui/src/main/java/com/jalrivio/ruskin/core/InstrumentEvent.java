/*
 * Event object whose only state is a public accessing flag.
 */
package com.jalrivio.ruskin.core;

public class InstrumentEvent {
	public boolean accessing = false;
}
