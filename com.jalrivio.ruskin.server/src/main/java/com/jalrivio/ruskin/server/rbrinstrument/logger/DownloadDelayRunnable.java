/*
 * Simulates a download by stepping the instrument's progress from 0 to 1.00 in 101 steps 100 ms
 * apart, about 10 s in all, unless stopDownloading is set.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.Log4JLogger;

import org.apache.log4j.Logger;

class DownloadDelayRunnable implements Runnable {

	// debugLogger is something we can use to write log messages to
	protected Logger debugLogger = Log4JLogger.getServerLogger();
	private RBRSimulatedLogger instrument;

	public DownloadDelayRunnable(RBRSimulatedLogger instrument) {
		this.instrument = instrument;
	}
	
	@Override
	public void run() {
		debugLogger.info("download progressing...");
		for (int i = 0; i < 101; i += 1) {
			if (!instrument.stopDownloading) {
				instrument.progress = (double) i/100;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					debugLogger.info("interrupted");
				}
			}
		}
		// After a stop, the remaining steps do nothing. Progress then returns to 0 and the flag is
		// cleared for the next download.
		if (instrument.stopDownloading) {
			instrument.progress = 0.0;
			debugLogger.info("Download was STOPPED");
			instrument.stopDownloading = false;
		} else {
			debugLogger.info("download finished NORMALLY");
		}
	}
}
