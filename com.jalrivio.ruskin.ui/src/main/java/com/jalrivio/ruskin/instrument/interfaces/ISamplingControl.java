package com.jalrivio.ruskin.instrument.interfaces;

/**
 * The interface for controlling the sampling
 */
public interface ISamplingControl {

	
	/**
	 * Updates the state
	 */
	public void updateState();

	
	/**
	 * Reverts the control
	 */
	public void revert();

	
	/**
	 * Causes the control to dispose any resources
	 */
	public void dispose();

	

}
