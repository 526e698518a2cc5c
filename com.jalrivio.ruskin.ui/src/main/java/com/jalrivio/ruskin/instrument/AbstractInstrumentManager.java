package com.jalrivio.ruskin.instrument;

import com.jalrivio.ruskin.instrument.interfaces.IInstrumentManager;
import com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistry;

/**
 * Base class for managing connected instruments. The instrument registry is
 * created lazily on first access.
 * 
 */
public abstract class AbstractInstrumentManager implements IInstrumentManager{
	
	private IInstrumentRegistry registry;
	
	protected AbstractInstrumentManager(){
		
	}
	
	/**
	 * Each manager gets its own registry, created on the first call and returned on every later
	 * one.
	 */
	public IInstrumentRegistry getRegistry(){
		if (registry==null){
			registry=new InstrumentRegistry();
		}
		return registry;
	}
	
}
