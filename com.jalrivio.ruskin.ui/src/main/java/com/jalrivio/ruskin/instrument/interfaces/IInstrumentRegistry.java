package com.jalrivio.ruskin.instrument.interfaces;

import com.jalrivio.ruskin.core.logger.IInstrument;

/**
 * Describes a public interface for accessing instruments without having to refer to the
 * InstrumentProvider directly.  An instrument consumer can listen for when instruments
 * are added or removed by adding itself to the registry.
 */
public interface IInstrumentRegistry {

	/**
	 * Puts an instrument into the registry.
	 * 
	 * @param instrument
	 *            the instrument.
	 */
	public void addInstrument(IInstrument instrument);

	/**
	 * Removes an instrument from the registry.
	 * 
	 * @param instrument
	 *            the instrument.
	 */
	public void removeInstrument(IInstrument instrument);

	/**
	 * returns an instrument from the registry.
	 * 
	 * @param instrumentName
	 *            the name of the instrument to look up.
	 * @return the instrument with the given name, or null if none exists.
	 */
	public IInstrument getInstrument(String instrumentName);

	/**
	 * Adds a log registry listener.
	 * 
	 * @param listener
	 *            a log registry listener.
	 */
	public void addRegistryListener(final IInstrumentRegistryListener listener);

	
	/**
	 * Adds a listener only if the given instrument exists in the registry 
	 * 
	 * @return whether the listener was added
	 */
	boolean addSpecificInstrumentRegistryListener(IInstrumentRegistryListener listener, IInstrument instrument);

	
	/**
	 * Removes a log registry listener.
	 * 
	 * @param listener
	 *            a log registry listener.
	 */
	public void removeRegistryListener(final IInstrumentRegistryListener listener);

	
	/**
	 * Removes a specific instrument registry listener  
	 */
	void removeSpecificInstrumentRegistryListener(IInstrumentRegistryListener listener);

}
