package com.jalrivio.ruskin.rcp;

import org.eclipse.ui.IStartup;

/**
 * Invokes the status report menu item during RUSKIN's startup
 */
public class StatusReportStartup implements IStartup {

	@Override
	public void earlyStartup() {
		// The report runs on its own thread, so the network lookup does not hold up earlyStartup.
		new StatusReportThread().start();
	}

}
