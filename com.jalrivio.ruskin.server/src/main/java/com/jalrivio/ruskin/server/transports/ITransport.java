package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.detection.IRBRIntrumentDetection;
import com.jalrivio.ruskin.server.rbrinstrument.detection.ISearchClass;

import java.util.Date;

/**
 * Contract for a channel that finds and holds one instrument. AbstractTransport implements the
 * flag, status, instrument and search-class parts.
 */
public interface ITransport {
	
	/**
	 * Tells the transport to search for instruments
	 */
	public void enable();
	
	/**
	 * Tells the transport to sleep
	 */
	public void disable();
	
	/**
	 * @return true if the transport is enabled
	 */
	public boolean isEnabled();
	
	/**
	 * Starts searching for instruments
	 */
	public void startSearch();
	
	/**
	 * Stops searching for instruments
	 */
	public void stopSearch();
	
	/**
	 * Sets whether the search service is a repeating one
	 * 
	 */
	public void setRepeatSearch(boolean repeat);
	
	/**
	 * 
	 * @return true if the search service is a repeating one
	 */
	public boolean isRepeatSearch();
	
	/**
	 * @return True if there is an instrument connected to this transport
	 */
	public boolean isInstrumentConnected();
	
	/**
	 * Sets the instrument on the transport, also sets transport status to connected
	 * @param r
	 */
	public void connectInstrument(IProtocol r);
	
	/**
	 * Alerts the transport to remove the current instrument and sets the status to enabled
	 */
	public void disconnectInstrument();
	
	/**
	 * 
	 * @return a representation of the connected Instrument
	 */
	public IProtocol getInstrument();
	
	/**
	 * @return Name of the transport as a string
	 */
	public String getName();
	
	
	/**
	 * Should be used to indicate the current state of affairs
	 */
	public void setStatus(TransportEnum te);
	/**
	 * Like setStatus(te), with title added after the status. AbstractTransport joins them with no
	 * separator.
	 */
	public void setStatus(TransportEnum te,String title);
	
	/**
	 * 
	 * @return the current status of the transport
	 */
	public String getStatus();
	
	public void setPublic(boolean ispublic);
	public boolean isPublic();
	
	public void setBlackListed(boolean isblacklisted);
	public boolean isBlacklisted();
	
	/**
	 * AbstractTransport leaves this, the two dates and the methods after getSearchClass abstract,
	 * so each concrete transport supplies them.
	 */
	public IPortIO getPortIO();
	
	public java.util.Date getLastHeardFrom();
	public Date getLastSpokenTo();

	public ISearchClass getSearchClass();
	
	/**
	 * Separate from setBlackListed(false), which in AbstractTransport only clears the flag.
	 */
	public void removeFromBlacklist();
	public boolean supportsVariableBaud();
	public boolean isConnectedViaNetwork();
	public void setAttachedServer(IRBRIntrumentDetection server);
	public void shutdown();
	
}
