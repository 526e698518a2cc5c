package com.jalrivio.ruskin.calibration;

/**
 * Listens for ICCalInstrument. ITCalRegistry takes ITCalRegistryListener instead.
 */
public interface ICCalRegistryListener {

	/**
	 * Called when an ICCalInstrument is added or removed.
	 */
	public void instrumentAdded(ICCalInstrument ins);

	public void instrumentRemoved(ICCalInstrument ins);
}
