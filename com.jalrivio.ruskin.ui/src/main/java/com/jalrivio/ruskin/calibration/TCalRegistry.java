/*
 * Holds the set of connected TCal instruments and tells registered listeners when one is added or
 * removed. addTCal keeps at most one instrument per service name and refuses any with a null name.
 * Both lookups walk the set comparing service names. Each event schedules one Eclipse Job per
 * listener, so listeners run on job threads, possibly concurrently. The set and the listener
 * manager are created on first use.
 */
package com.jalrivio.ruskin.calibration;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.instrument.ListenerManager;
import com.jalrivio.ruskin.instrument.interfaces.IListenerManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * The default implementation of the TCalRegistry.
 * 
 * 
 */
public class TCalRegistry implements ITCalRegistry {

	private Logger debugLogger = Log4JLogger.getClientLogger();
	private static ITCalRegistry singleton;
	private Set<ITCalInstrument> instruments;
	private Set<ITCalRegistryListener> listeners;
	private IListenerManager<ITCalRegistryListener> listenerManager;
		
	private TCalRegistry() {
		
	}
	
	public static ITCalRegistry getSingleton() {
		if (singleton == null) {
			singleton = new TCalRegistry();
		}
		return singleton;
	}
	
	/**
	 * Only adding, removing and listing create the set. The two lookups read the field directly
	 * and return null while it is unset.
	 */
	private Set<ITCalInstrument> getInstruments () {
		if (instruments == null) {
			instruments = new HashSet<ITCalInstrument>();
		}
		return instruments;
	}

	public synchronized void addTCal(final ITCalInstrument instrument) {
		// One instrument a service: a second client of a held service (the connect dialog's and the
		// listener's for the service it publishes) or one that never reached its service (no
		// name) is refused, so listeners hear only of new entries.
		if (instrument.getServiceName() != null && getInstrument(instrument.getServiceName()) == null && getInstruments().add(instrument) ) {
			debugLogger.info("TCal Instrument added to registry");
			for (final ITCalRegistryListener listener : getListenerManager().getListeners())
			{
				// The listener is called on a job thread, so it may run after the lock is released
				// and must not assume the caller's thread.
				Job job = new Job("Instrument Added") {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						listener.instrumentAdded(instrument);	
						return Status.OK_STATUS;
					}
				};
				job.schedule();
			}			
		} else {
			debugLogger.warn( "Instrument not added to registry - already present" );
			// a refused client stops its updates, as a removed one does
			if (!getInstruments().contains(instrument))
				instrument.killUpdates();
		}
	}
	
	public void addRegistryListener ( ITCalRegistryListener listener) {
		getListenerManager ().addListenerObject (listener);
	}

	public synchronized ITCalInstrument[] getAllTCalInstances()
	{
		// Returns a new array, so later adds and removes do not change an earlier result.
		return getInstruments().toArray(new ITCalInstrument[getInstruments().size()]);
	}

	/**
	 * Removes an instrument from the registry.
	 * 
	 */
	public synchronized void removeTCal(final ITCalInstrument instrument)
	{
		debugLogger.info("Attempting to remove instrument from registry");
		// This is called before the removal check, so updates stop even for an instrument that was
		// not in the set.
		instrument.killUpdates();
		if (getInstruments().remove(instrument))
		{
			debugLogger.info("Removal of instrument from registry was accomplished");
			for (final ITCalRegistryListener listener : getListenerManager().getListeners()) {
				Job job = new Job("Instrument Removed") {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						listener.instrumentRemoved(instrument);	
						return Status.OK_STATUS;
					}
				};
				job.schedule();
			}			
		} else {
			debugLogger.warn("Unable to remove instrument from registry" );
		}
	}

	/**
	 * Matches on service name. A null or unknown name returns null, and under addTCal's rule at
	 * most one instrument can match.
	 */
	public synchronized ITCalInstrument getInstrument(String instrumentName) {
		ITCalInstrument matchingTCal = null;
		if(this.instruments !=null) {
			Iterator<ITCalInstrument> it = this.instruments.iterator();
			while(it.hasNext()) {
				ITCalInstrument instrument = it.next();
				if(instrument.getServiceName().equals(instrumentName)){
					matchingTCal = instrument;
					break;
				}
			}
		}
		
		return matchingTCal;
	}
	
	public void removeRegistryListener (ITCalRegistryListener listener) {
		getListenerManager ().removeListenerObject (listener);
	}
	
	/**
	 * This is the same search as getInstrument, by service name.
	 */
	public synchronized ITCalInstrument getInstrumentByServiceName(String instrumentName) {
		ITCalInstrument matchingTCal = null;
		if(this.instruments !=null) {
			Iterator<ITCalInstrument> it = this.instruments.iterator();
			while(it.hasNext()) {
				ITCalInstrument instrument = it.next();
				if(instrument.getServiceName().equals(instrumentName)){
					matchingTCal = instrument;
					break;
				}
			}
		}
		
		return matchingTCal;
	}
	
	/**
	 * Synchronized so the lazily made manager is created only once, even though the listener add
	 * and remove methods are not synchronized themselves.
	 */
	private synchronized IListenerManager<ITCalRegistryListener> getListenerManager () {
		if ( this.listenerManager == null ) {
			this.listenerManager = new ListenerManager<ITCalRegistryListener>();
		}
		return this.listenerManager;
	}
	
	
}
