/*
 * Runs a background search on a TCP/IP transport. It asks the transport's search class whether an
 * instrument answers, and if one does, connects it and waits until it drops. With keeplooking set
 * it repeats every 50 ms until interruptSearchThread sets the volatile flag. Otherwise it makes
 * one pass.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.rbrinstrument.detection.ISearchClass;

import org.apache.log4j.Logger;

public class TCPIPSearchThread extends Thread
{
	private Logger debugLogger = Log4JLogger.getServerLogger();

	private TCPIPTransport tcpipTransport = null;
	private boolean keeplooking;
	private ISearchClass searchClass;
	private volatile Boolean interruptSearchThread = false;

	public TCPIPSearchThread(TCPIPTransport tcpipTransport, boolean keeplooking)
	{
		super("TCPIPSearchOnceThread");
		this.tcpipTransport = tcpipTransport;
		this.keeplooking = keeplooking;
		searchClass = tcpipTransport.getSearchClass();
	}

	public void interruptSearchThread() {
		interruptSearchThread = true;
	}

	@Override
	final public void run()
	{
		try
		{
			while (!interruptSearchThread) {
				debugLogger.info("Starting TCPIPSearchThread for " + tcpipTransport.getName());

				// Always passes false here, where the RS232 search passes the port's 485 setting.
				if (searchClass.isConnected(false)) {
					tcpipTransport.connectInstrument(searchClass.getInstrument());
					// This wait does not check the stop flag, so interruptSearchThread takes
					// effect only once the instrument has disconnected.
					while (tcpipTransport.isInstrumentConnected()) {
						sleep(200);
					}
					debugLogger.warn("Instrument no longer connected");
					// Returns the transport to ENABLED before the next probe.
					tcpipTransport.setStatus(TransportEnum.ENABLED);
				}
				if (keeplooking) {
					sleep(50);
				}
				else {
					break;
				}
			}
		}
		catch (InterruptedException e) {
			debugLogger.error("InterruptedException: " + e.getMessage());
		}
	}

}
