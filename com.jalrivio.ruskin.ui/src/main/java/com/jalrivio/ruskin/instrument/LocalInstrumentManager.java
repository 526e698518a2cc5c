package com.jalrivio.ruskin.instrument;

import com.jalrivio.ruskin.instrument.interfaces.ILocalInstrumentManager;
import com.jalrivio.ruskin.ui.Activator;

/**
 * Singleton instrument manager for locally attached instruments.
 * The continuous search setting is initialised from the preference store.
 */
public final class LocalInstrumentManager extends AbstractInstrumentManager implements ILocalInstrumentManager {

	private boolean isAutoSearch;
	private static ILocalInstrumentManager singleton = null;
	
	/**
	 * Singleton constructor
	 */
	private LocalInstrumentManager() {
		super();
		// Starts from the stored continuous-search preference; getBoolean yields false when the
		// key has neither a value nor a default.
		setAutoSearch(Activator.getDefault().getPreferenceStore().getBoolean("LOCALSERVER_CONTINUOUSSEARCH_KEY"));
	}

	/**
	 * Returns the singleton
	 */
	public static ILocalInstrumentManager getSingleton() {
		// Created on the first request, and only that first call reads the preference store.
		if (singleton == null) {
			singleton = new LocalInstrumentManager();
		}
		return singleton;
	}

	public boolean isAutoSearch() {
		return isAutoSearch;
	}

	public void setAutoSearch(boolean isAutoSearch) {
		this.isAutoSearch = isAutoSearch;
	}
	

	
	
}
