package com.jalrivio.ruskin.calibration;

import com.jalrivio.ruskin.instrument.interfaces.ITCalInstrumentManager;

public class TCalInstrumentManager implements ITCalInstrumentManager {

	/** The currently registered set of instruments */
	private ITCalRegistry registry;

	/** The objects singleton instance */
	private static ITCalInstrumentManager singleton;

	/**
	 * Retrieves the TCalRegistry, fetching it on first use.
	 * 
	 * @return the ITCalRegistry
	 */
	public ITCalRegistry getRegistry() {
		// The registry is fetched on first use rather than in the constructor.
		if (registry == null)
			registry = TCalRegistry.getSingleton();
		return registry;
	}

	/**
	 * Use getSingleton() to get the instance.
	 */
	protected TCalInstrumentManager() {

	}

	/**
	 * Retrieves the singleton instance of the object
	 * 
	 * @return the singleton instance of this manager
	 */
	public static ITCalInstrumentManager getSingleton() {
		// The check and creation are not synchronized. The protected constructor lets subclasses
		// create instances outside this method.
		if (singleton == null)
			singleton = new TCalInstrumentManager();

		return singleton;
	}

}
