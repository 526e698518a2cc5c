/*
 * Gives the UI one access point to the dataset registry, the local and remote instrument managers,
 * the TCal instrument manager and the CCal registry. The instance keeps no state of its own. Each
 * getter forwards to the shared instance of the component it names, so callers can fetch a
 * component on every use instead of holding it.
 */
package com.jalrivio.ruskin.navigator.controller;

import com.jalrivio.ruskin.calibration.CCalRegistry;
import com.jalrivio.ruskin.calibration.TCalInstrumentManager;
import com.jalrivio.ruskin.data.dataset.IDatasetRegistry;
import com.jalrivio.ruskin.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.instrument.RemoteInstrumentManager;
import com.jalrivio.ruskin.instrument.interfaces.ILocalInstrumentManager;
import com.jalrivio.ruskin.instrument.interfaces.IRemoteInstrumentManager;
import com.jalrivio.ruskin.instrument.interfaces.ITCalInstrumentManager;

public class ApplicationManager
{
	private static ApplicationManager singleton;

	private ApplicationManager()
	{	    
	}
	
	/**
	 * The instance is created on the first call and the same one is returned afterwards.
	 */
	public static ApplicationManager getSingleton()
	{
		if (singleton == null)
		{
			singleton = new ApplicationManager();
		}
		
		return singleton;
	}
	
	public IDatasetRegistry getDatasetRegistry()
	{
		return IDatasetRegistry.INSTANCE;
	}
	
	public ILocalInstrumentManager getLocalInstrumentManager()
	{
		return LocalInstrumentManager.getSingleton();
	}
	
	public IRemoteInstrumentManager getRemoteInstrumentManager()
	{
		return RemoteInstrumentManager.getSingleton();
	}
	
	public ITCalInstrumentManager getTCalManager()
	{
		return TCalInstrumentManager.getSingleton();
	}
	
	public CCalRegistry getCCalRegistry()
	{
		return CCalRegistry.getSingleton();
	}
}
