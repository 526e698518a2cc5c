package com.jalrivio.ruskin.instrument.interfaces;

/**
 * Instrument manager for locally attached instruments, with a continuous search setting
 */
public interface ILocalInstrumentManager extends IInstrumentManager {

	/**
	 * True when attached instruments are searched for continuously.
	 */
	public boolean isAutoSearch();
	public void setAutoSearch(boolean isAutoSearch);
}
