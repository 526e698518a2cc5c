/*
 * Represents one serial port as a transport that owns a SerialPortIO for its CommPortIdentifier
 * and an RS232SearchThread that probes it. enable opens the port and disable releases any attached
 * instrument, blacklists the port, stops the search and closes the port. startSearch needs a
 * successful enable and a search class already set. Baud get and set pass straight to the
 * SerialPortIO, so they too need the port to have been opened by enable.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.portio.SerialPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.detection.IRBRIntrumentDetection;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

public class RS232Transport extends AbstractTransport {
	private Logger debugLogger = Log4JLogger.getServerLogger();

	private RS232SearchThread searchThread;

	private CommPortIdentifier commPortIdentifier;

	private boolean repeatsearch;
	private IPortIO portIO;
	private IRBRIntrumentDetection instrument;

	public RS232Transport(CommPortIdentifier commPortIdentifier){
		super();
		this.commPortIdentifier = commPortIdentifier;
		// Stays DISABLED until enable opens the port.
		setStatus(TransportEnum.DISABLED);
	}

	public CommPortIdentifier getCommPortIdentifier() {
		return commPortIdentifier;
	}

	@Override
	public void removeFromBlacklist() {
		setBlackListed(false);
	}

	public void enable()
	{
		setStatus(TransportEnum.ENABLED);
		try
		{
			setBlackListed(false);
			// Any port left from an earlier enable is closed first, so re-enabling never holds two
			// handles to the same device.
			if (portIO != null) {
				portIO.close();
				portIO = null;
			}
			portIO = new SerialPortIO(this);
			// Reached only after SerialPortIO opened without an IOException. startSearch checks
			// this flag.
			isenabled = true;
		}
		catch (IOException e)
		{
			// A port-in-use failure sets PORTINUSE and clears isenabled. Other IOExceptions
			// (SerialPortIO has logged them) set DISABLED and clear isenabled.
			if (e.getCause() instanceof PortInUseException) {
				setStatus(TransportEnum.PORTINUSE);
				isenabled = false;
			} else {
				setStatus(TransportEnum.DISABLED);
				isenabled = false;
			}
		}
	}

	public void disable()
	{
		if (instrument != null) {
			// The attached instrument is told it is lost before the port under it is closed.
			instrument.instrumentLost();
			instrument = null;
		}
		// Blacklisting here means SerialServer's rescans leave the port closed until
		// removeFromBlacklist clears the flag.
		setBlackListed(true);
		isenabled = false;
		setStatus(TransportEnum.DISABLED);
		isconnected = false;
		stopSearch();
		if (portIO != null) {
			portIO.close();
		}
	}


	public String getName()
	{
		return commPortIdentifier.getName();
	}


	@Override
	public void startSearch()
	{
		if (!isenabled) {
			return;
		}
		if (getSearchClass() == null) {
			debugLogger.error("Cannot startSearch without a specified search class");
			return;
		}
		super.startSearch();

		// The search always repeats, whatever repeat setting was given through setRepeatSearch.
		repeatsearch = true;
		searchThread = new RS232SearchThread(this, repeatsearch);
		searchThread.start();
	}

	public void stopSearch()
	{
		super.stopSearch();

		if (searchThread != null) {
			searchThread.interruptSearchThread();
		}

		// Wait for the search thread to finish
		while ((searchThread != null) && (searchThread).isAlive()) {
			// Polls every 50 ms until the search thread ends. An interrupt of the calling thread
			// is only logged, and the waiting goes on.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				debugLogger.error(e.getMessage());
			}
		}
	}

	public int getBaud() {
		// The cast holds because enable only ever stores a SerialPortIO, and portIO stays null
		// until enable succeeds.
		return ((SerialPortIO) portIO).getBaud();
	}

	public boolean supportsVariableBaud() {
		return true;
	}

	/**
	 * Called by the search thread for each baud it tries during a hunt.
	 */
	public void setBaud(int baud) throws UnsupportedCommOperationException {
		((SerialPortIO) portIO).setBaud(baud);
	}

	@Override
	public IPortIO getPortIO() {
		return portIO;
	}

	public Date getLastHeardFrom() {
		return portIO.getLastHeardFrom();
	}

	@Override
	public Date getLastSpokenTo() {
		return portIO.getLastSpokenTo();
	}

	@Override
	public boolean isConnectedViaNetwork() {
		return false;
	}

	@Override
	public void shutdown() {
		return;
	}

	@Override
	public void setAttachedServer(IRBRIntrumentDetection instrument) {
		// Kept so that disable can call instrumentLost on it.
		this.instrument = instrument;
	}

}
