package com.jalrivio.ruskin.calibration;

/**
 * getInstrument looks instruments up by service name, which ClientTCalModel documents as its
 * unique ID. Registry listeners must implement ITCalRegistryListener, not ICCalRegistryListener.
 */
public interface ITCalRegistry {

	/**
	 * Returns all TCal instruments in the working TCalRegistry.
	 * @return The registered TCal instruments.
	 */
	public ITCalInstrument[] getAllTCalInstances();

	/**
	 * Public call that adds a TCal to the working TCalRegistry.
	 * 
	 * @param newInstrument
	 *            The TCal to add to the working TCalRegistry.
	 */
	public void addTCal(ITCalInstrument newInstrument);
	
	/**
	 * Removes the TCal from the working TCalRegistry.
	 * @param toRemove A reference to the TCal we want to remove.
	 */
	public void removeTCal(ITCalInstrument toRemove);

	/**
	 * Public call that adds an instrument listener to the working registry.
	 * 
	 * @param listener
	 *            An object that listens to instruments being added or removed
	 *            from the register
	 */
	public void addRegistryListener(ITCalRegistryListener listener);

	/**
	 * Removes a registry listener
	 * 
	 * @param listener
	 *            The listener to remove
	 */
	public void removeRegistryListener(ITCalRegistryListener listener);

	/**
	 * Gets the instrument with the given service name.
	 * @param serviceName
	 * @return The matching instrument.
	 */
	public ITCalInstrument getInstrument(String serviceName);

}
