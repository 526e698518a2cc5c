/*
 * Per-tick callbacks for each time band, plus a display name.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

public interface FSMState {
	
	public void beforeStartTime();
	
	public void betweenStartAndEndTime();
	
	public void afterEndTime();
	
	public String getDescription();	
}
