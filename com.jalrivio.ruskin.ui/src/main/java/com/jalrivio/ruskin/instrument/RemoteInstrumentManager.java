/*
 * Gives lazy single-instance access to the remote-instrument manager; all its behaviour comes from
 * AbstractInstrumentManager, and the private constructor makes getSingleton the only way to obtain
 * one.
 */
package com.jalrivio.ruskin.instrument;

import com.jalrivio.ruskin.instrument.interfaces.IRemoteInstrumentManager;

/**
 * Singleton instrument manager for remote instruments.
 */
public final class RemoteInstrumentManager extends AbstractInstrumentManager implements IRemoteInstrumentManager {

	private static IRemoteInstrumentManager singleton = null;
	
	/**
	 * Singleton constructor
	 */
	private RemoteInstrumentManager() {
		super();
	}

	/**
	 * Returns the singleton
	 */
	public static IRemoteInstrumentManager getSingleton() {
		if (singleton == null) {
			singleton = new RemoteInstrumentManager();
		}
		return singleton;
	}

	

	
	
}
