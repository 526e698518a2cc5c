/*
 * Runs getSSMDetailsFromSSM for one channel on its own thread; on a null-return or unknown-command
 * failure it prints the stack trace and sets the instrument's ssmDescription to null.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

public class PopulateSSMDetailsThread extends Thread {
	RBRPhysicalMLM instrument;
	String channel;

	PopulateSSMDetailsThread(RBRPhysicalMLM instrument, String channel) {
		this.instrument=instrument;
		this.channel=channel;
	}
	public void run() {
		try {
			instrument.getSSMDetailsFromSSM(channel);
		} catch (InstrCommNullReturnException e) {
			e.printStackTrace();
			instrument.ssmDescription = null;
		} catch (InstrCommUnknownCommandException e) {
			e.printStackTrace();
			instrument.ssmDescription = null;
		} catch (RBRIllegalArgumentException e) {
			e.printStackTrace();
		} 
	}
}
