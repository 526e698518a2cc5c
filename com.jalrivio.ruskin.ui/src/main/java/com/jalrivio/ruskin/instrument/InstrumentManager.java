package com.jalrivio.ruskin.instrument;

import com.jalrivio.ruskin.instrument.interfaces.IInstrumentManager;
import com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistry;

/**
 * Base class for managing connected instruments. The instrument registry is
 * created lazily on first access.
 * 
 */
public abstract class InstrumentManager implements IInstrumentManager{
	
	private IInstrumentRegistry registry;
	
	protected InstrumentManager(){
		
	}
	
	/**
	 * Each manager gets its own registry, created on the first call and returned by later calls.
	 */
	public IInstrumentRegistry getRegistry(){
		if (registry==null){
			registry=new InstrumentRegistry();
		}
		return registry;
	}
	
}
