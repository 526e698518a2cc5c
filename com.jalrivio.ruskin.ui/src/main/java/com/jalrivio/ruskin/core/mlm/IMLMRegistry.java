package com.jalrivio.ruskin.core.mlm;

import com.jalrivio.ruskin.core.logger.IInstrument;

/**
 * The registry is keyed by instrument id and also by service name.
 */
public interface IMLMRegistry {
	/**
	 * Add an instrument to the registry
	 * @param instrument
	 */
	public void addInstrument(IInstrument instrument);

	/**
	 * Remove an instrument from the registry
	 * @param instrument
	 */
	public void removeInstrument(IInstrument instrument);

	/**
	 * Get an instrument registered by id
	 * @param id
	 * @return instrument with key 'id' or null
	 */
	public IInstrument getInstrument(String id);

	/**
	 * Callers treat a null result as not registered.
	 */
	public IInstrument getInstrumentByServiceName(String serviceName);
	
	/**
	 * Adds a listener to this registry
	 * @param listener
	 */
	public void addRegistryListener(IMLMRegistryListener listener);
	
	/**
	 * Removes a listener from this registry
	 * @param listener
	 */
	public void removeRegistryListener(IMLMRegistryListener listener);
}
