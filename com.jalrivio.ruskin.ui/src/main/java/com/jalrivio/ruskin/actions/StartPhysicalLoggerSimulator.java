/*
 * Menu action that, on each run, builds a new TCP/IP logger simulator and starts it.
 */
package com.jalrivio.ruskin.actions;

import com.jalrivio.ruskin.simulator.LoggerTCPIPSimulator;

import org.eclipse.jface.action.Action;

public class StartPhysicalLoggerSimulator extends Action {	
	// constants
	static private String SIMULATE_INSTRUMENT_MENU_ITEM = "Simulate physical logger";

	// constructor
	public StartPhysicalLoggerSimulator() {
		super(SIMULATE_INSTRUMENT_MENU_ITEM);
	}
	
	public void run() {
		// No reference is kept, so repeated runs start separate simulator instances.
		LoggerTCPIPSimulator logger = new LoggerTCPIPSimulator();
		logger.start();		
	}
}
