/*
 * Runs connectToInstrument for one channel on a separate thread with a fixed 6000 ms timeout and
 * discards the Boolean it returns.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

public class ConnectToRBRInstrumentThread extends Thread {

	RBRPhysicalMLM instrument;
	String channel;
	private Integer loggerConnectTimeout=6000;

	ConnectToRBRInstrumentThread(RBRPhysicalMLM instrument,String channel) {
		this.instrument=instrument;
		this.channel=channel;
	}

	public void run() {
		instrument.connectToInstrument(channel, loggerConnectTimeout);
	}
}
