package com.jalrivio.ruskin.instrument.interfaces;

import com.jalrivio.ruskin.core.logger.IInstrument;

/**
 * Gets notified when instruments are added to or removed from the instrument registry  
 */
public interface IInstrumentRegistryListener  {
	
	/**
	 * This is called when an instrument is added to the registry
	 * 
	 * @param instrument
	 *            the added instrument.
	 */
	void instrumentAdded(IInstrument instrument);
	
	/**
	 * This is called when an instrument is removed from the registry
	 * 
	 * @param instrument
	 *            the removed instrument.
	 */
	void instrumentRemoved(IInstrument instrument);
}
