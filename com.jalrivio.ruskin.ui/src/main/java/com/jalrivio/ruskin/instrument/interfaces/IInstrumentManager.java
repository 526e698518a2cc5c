package com.jalrivio.ruskin.instrument.interfaces;

/**
 * Base interface for all instrument managers
 */
public interface IInstrumentManager {


	
	/**
	 * Gets the registry.
	 * 
	 * @return the instrument registry.
	 */
	public IInstrumentRegistry getRegistry();

}
