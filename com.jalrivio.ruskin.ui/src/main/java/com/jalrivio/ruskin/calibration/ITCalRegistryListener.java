package com.jalrivio.ruskin.calibration;

/**
 * Use this rather than ICCalRegistryListener to listen to an ITCalRegistry.
 */
public interface ITCalRegistryListener {

	/**
	 * Called when an ITCalInstrument is added or removed.
	 */
	public void instrumentAdded(ITCalInstrument ins);
	public void instrumentRemoved(ITCalInstrument ins);
	
}
