package com.jalrivio.ruskin.server.rbrinstrument.detection;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

/**
 * Interface for classes that want to listen when a device is
 * detected (and lost)
 */
public interface IRBRIntrumentDetection {

	/**
	 * Use when found a new instrument
	 *
	 */
	public void instrumentFound() throws InstrCommException;
	
	/**
	 *  Use when instrument not connected anymore
	 */
	public void instrumentLost();
	
	/**
	 * Use to startup 
	 */
	public void startup() throws InstrCommException;
	
	
	
}
