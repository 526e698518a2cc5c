package com.jalrivio.ruskin.instrument.interfaces;

import com.jalrivio.ruskin.calibration.ITCalRegistry;

/**
 * This interface provides access to the TCal registry
 */
public interface ITCalInstrumentManager {
	/**
	 * Does not extend IInstrumentManager; returns the TCal registry instead.
	 */
	public ITCalRegistry getRegistry();

}
