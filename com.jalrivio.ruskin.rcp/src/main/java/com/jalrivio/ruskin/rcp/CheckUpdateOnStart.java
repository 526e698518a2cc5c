package com.jalrivio.ruskin.rcp;

import org.eclipse.ui.IStartup;

/**
 * This class simply executes some code on start up of the Ruskin system
 * In this case triggers the update check
 *
 */
public class CheckUpdateOnStart implements IStartup {
	
	
	/**
	 * This method triggers the update check
	 */
	public void earlyStartup() {
		
		// Called by the workbench off the UI thread after startup, on every launch.
		P2Util.checkForUpdates(false);
		
		
	}

}
