/*
 * Runs a background hunt for an instrument on one RS232 port. It steps through baud rates and asks
 * the transport's search class whether an instrument answers. Once one does, it hands the
 * instrument to the transport and waits until the connection drops. Before each hunt it reads the
 * port's "485" preference and passes it to the search class, and a change to that preference
 * partway through a hunt restarts the hunt. The loop ends when interruptSearchThread sets the
 * volatile flag, after a single pass if keeplooking is false, or on any of the caught exceptions,
 * which are logged.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.detection.ISearchClass;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;

import gnu.io.UnsupportedCommOperationException;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;

    public class RS232SearchThread extends Thread
{
	/**
	 * One preference store is shared by every search thread, and each port's 485 setting is read
	 * under the key of its port name plus "485".
	 */
	private final static IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();

	private Logger debugLogger = Log4JLogger.getServerLogger();

	private RS232Transport rs232Transport = null;
	private boolean keeplooking;
	/**
	 * Volatile so that a flag set from another thread, such as RS232Transport.stopSearch, is seen
	 * by this loop on its next check.
	 */
	private volatile Boolean interruptSearchThread = false;

	private ISearchClass searchClass;

	public RS232SearchThread(RS232Transport rs232Transport, boolean keeplooking)
	{
		// The port name goes into the thread name, so threads for different ports can be told
		// apart in logs and thread dumps.
		super("RS232SearchThread " + rs232Transport.getCommPortIdentifier().getName());
		this.rs232Transport = rs232Transport;
		this.keeplooking = keeplooking;
		this.searchClass = rs232Transport.getSearchClass();
	}

	public void interruptSearchThread() {
		interruptSearchThread = true;
	}

	@Override
	final public void run()
	{
		try
		{
			boolean seenSomethingOnThisTransport = false;
			while (!interruptSearchThread) {

				debugLogger.debug("(re)Starting RS232SearchThread for " + rs232Transport.getName());

				// Read once at the start of each hunt, this value is passed to every probe and
				// compared against the store after each failed probe.
				Boolean serialModePreviousValueNowStored =
						dataStore.getBoolean(rs232Transport.getName() + "485");

				// Hunt through the first six baud rates, stopping early if the 485 mode setting changes
				for (Integer baud = 0; baud < 6 && !interruptSearchThread; baud++)
				{
					// Baudrates maps the indexes 0 to 5 to actual rates. A
					// RBRIllegalArgumentException from this mapping ends the thread through the
					// catch below.
					int baudRate =  Baudrates.indexToBaudrate(baud).getBaud();
					rs232Transport.setBaud(baudRate);
					// Pauses 50 ms between switching the baud and probing at it.
					sleep(50);
					if (searchClass.isConnected(serialModePreviousValueNowStored)) {
						debugLogger.info("Found instrument at  " + rs232Transport.getBaud() +
										   " baud [" + rs232Transport.getName());
						seenSomethingOnThisTransport = true;
						break;
					}
					else if((Boolean.valueOf(dataStore.getBoolean(rs232Transport.getName()+"485"))) != serialModePreviousValueNowStored) {
						// The 485 setting changed during the hunt, so leaving here makes the outer
						// loop re-read it and start again from index 0.
						break;
					}
				}
				if (!interruptSearchThread) {
					if (seenSomethingOnThisTransport) {
						rs232Transport.connectInstrument(searchClass.getInstrument());
						// Polls every 200 ms until the instrument is gone or the thread is told to
						// stop.
						while (!interruptSearchThread && rs232Transport.isInstrumentConnected()) {
							sleep(200);
						}
						debugLogger.warn("Instrument no longer connected");
						seenSomethingOnThisTransport = false;
						// Puts the transport back to ENABLED, meaning the port is open with no
						// instrument, before the next hunt.
						rs232Transport.setStatus(TransportEnum.ENABLED);
					}
					else {
						debugLogger.debug(rs232Transport.getName() + ": Nothing seen after complete baud hunt");
						// A full hunt with no answer leaves the port at the default baud rather
						// than the last rate tried.
						rs232Transport.setBaud(Baudrates.BAUD_DEFAULT.getBaud());
						debugLogger.debug("Nothing found after all bauds checked - reset to default");
					}
					// With keeplooking set, the thread pauses 50 ms and hunts again. Without it,
					// the first pass is the only one.
					if (keeplooking) {
						sleep(50);
					}
					else {
						break;
					}
				}
			}
		}
		catch (UnsupportedCommOperationException e) {
			debugLogger.error("UnsupportedCommOperationException: " + e.getMessage());
		} catch (InterruptedException e) {
			debugLogger.error("InterruptedException: " + e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			debugLogger.error("Code fault - attempting to use impossible baud");
		}
		// Logged on every exit, whether the loop ended normally or an exception stopped it.
		debugLogger.error("Exited search loop");
	}

}
