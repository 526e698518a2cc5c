/*
 * Callback interface that receives InstrumentWarning objects carrying a title and message.
 */
package com.jalrivio.ruskin.core;

public interface InstrumentWarningListener {
	public void instrumentWarning(InstrumentWarning instrumentWarning);
}
