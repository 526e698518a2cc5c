/*
 * Holds the state that every transport shares: enabled, connected and searching flags, the public,
 * repeat-search and blacklist settings, a status string, the connected instrument and a search
 * class. Subclasses supply the name, enable, disable and last-contact times. connectInstrument
 * stores the instrument, marks the transport connected and sets its status before initialising it.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.rbrinstrument.detection.ISearchClass;

import java.util.Date;

public abstract class AbstractTransport implements ITransport{

	/**
	 * Protected so subclasses can set them. No method here assigns isenabled, so isEnabled reports
	 * whatever a subclass sets.
	 */
	protected boolean isenabled,isconnected, issearching;
	
	private boolean ispublic,isrepeatsearch,isblacklisted;
	
	private String status;
	
	protected IProtocol instrument;
	
	private ISearchClass searchClass;
	
	public final boolean isEnabled() {
		return isenabled;
	}
	
	public final IProtocol getInstrument() {
		return instrument;
	}

	public abstract String getName();
	
	public void setStatus(TransportEnum te,String detail) {
		// The detail is appended directly, with no separator.
		this.status=te.toString()+detail;
	}
	
	public void setStatus(TransportEnum te) {
		this.status=te.toString();
	}

	public String getStatus() {
		return status;
	}
	
	public void connectInstrument(IProtocol r) {
		this.instrument=r;
		this.isconnected=true;
		setStatus(TransportEnum.CONNECTED,r.getInstrumentName());
		// Initialise runs last, so the connected flag and status are already set if it throws.
		r.initialise();
	}

	public void disconnectInstrument() {
		setStatus(TransportEnum.ENABLED);
		// The instrument field keeps its reference, so getInstrument still returns the last
		// instrument.
		this.isconnected=false;
	}

	public boolean isInstrumentConnected() {
		return isconnected;
	}

	public abstract void enable() ;

	public abstract void disable() ;

	public abstract Date getLastHeardFrom() ;

	public abstract Date getLastSpokenTo();

	public final void setBlackListed(boolean isblacklisted) {
		this.isblacklisted=isblacklisted;
	}

	public final boolean isBlacklisted() {
		return isblacklisted;
	}
	
	public final void setPublic(boolean ispublic) {
		this.ispublic=ispublic;
	}
	
	public final boolean isPublic() {
		return ispublic;
	}
	
	public final void setRepeatSearch(boolean isrepeatsearch) {
		this.isrepeatsearch=isrepeatsearch;
	}
	
	public final boolean isRepeatSearch() {
		return isrepeatsearch;
	}
	
	public void startSearch() {
		// Only sets the flag; nothing here begins a search.
		this.issearching=true;
	}
	
	public void stopSearch() {
		this.issearching=false;
	}
	
	public void setSearchClass(ISearchClass sc) {
		this.searchClass=sc;
	}
	
	public ISearchClass getSearchClass() {
		return searchClass;
	}
	
}
