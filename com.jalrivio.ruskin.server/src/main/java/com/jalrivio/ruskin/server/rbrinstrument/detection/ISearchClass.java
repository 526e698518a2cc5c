package com.jalrivio.ruskin.server.rbrinstrument.detection;

import com.jalrivio.ruskin.server.common.IProtocol;

public interface ISearchClass {
	
	/**
	 * returns the IProtocol of the RBR device found by isConnected, or null
	 * 
	 * @return the instrument found
	 */
	public IProtocol getInstrument();
	
	/* 
	* Sends the detection command and, when an instrument answers, creates its protocol 
	* @param withoutCR true to send the detection command without a carriage return
	* @return true if an instrument was detected
	* */ 
	public boolean isConnected(Boolean withoutCR);


	
	/**
	 * Parses an identification response and returns true only when model, firmware version and
	 * serial number could all be read from it.
	 */
	public boolean readInstrumentNameDetails(String response);

	
}
