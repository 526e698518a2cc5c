package com.jalrivio.ruskin.instrument;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistry;
import com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistryListener;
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
 * This class manages the instrument registry- the set of all attached instruments
 * This class implements the IInstrumentRegistry API and notifies registered listeners when instruments are added or removed.
 */
public class InstrumentRegistry implements IInstrumentRegistry {

	private Logger debugLogger = Log4JLogger.getClientLogger();	
	/**
	 * Created on first use by getListenerManager; go through that method rather than this field.
	 */
	private IListenerManager<IInstrumentRegistryListener> listenerManager;
	/**
	 * Every access locks this set itself. Membership uses the instruments' equals and hashCode, so
	 * adding an equal instrument twice is rejected.
	 */
	private Set<IInstrument> instruments = new HashSet<IInstrument>();
	

	/**
	 * This constructor must NOT be made public.
	 * The InstrumentRegistry is only TO BE INSTANTIATED BY THE INSTRUMENT MANAGERS that are using it.
	 */
	protected InstrumentRegistry() { }

	/**
	 * Adds an instrument to the registry and notifies the listeners in background jobs
	 *  
	 * @see com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistry#addInstrument(com.jalrivio.ruskin.core.logger.IInstrument)
	 */
	public final synchronized void addInstrument(IInstrument instrument) {
		boolean added;
		// Only the set update holds the set lock; listeners are notified after it is released.
		synchronized (instruments) {
			added = instruments.add(instrument);
		}
		if (added) {
			// Each listener gets its own Job, so callbacks run on worker threads after this method
			// returns, in no fixed order. With no listeners nothing is scheduled.
			for (final IInstrumentRegistryListener listener : getListenerManager().getListeners()) {
				Job job = new Job ("Instrument Added") {
					protected IStatus run(IProgressMonitor monitor) {
						listener.instrumentAdded(instrument);
						return Status.OK_STATUS;
					}
				};
				job.schedule();
			}
		} else {
			// Already present in the registry
			debugLogger.warn("Instrument not added to registry - already present");
		}
		
	}

	/** Shuts down an instrument, removes it from the registry and notifies the listeners in background jobs
	 *  
	 * @see com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistry#removeInstrument(com.jalrivio.ruskin.core.logger.IInstrument)
	 */
	public final void removeInstrument(IInstrument instrument) {
		// Shutdown runs before the presence check, so an instrument that is not in the registry is
		// still shut down, and only the warning shows it was absent.
		debugLogger.info("Attempting to remove instrument from registry");
		// First shutdown, then remove
		instrument.shutdown();
		boolean removed;

		synchronized (instruments) {
			removed = (instruments.remove(instrument));
		}
		
		if (removed) {
			debugLogger.info("Removal of instrument from registry was accomplished");
			for (final IInstrumentRegistryListener listener : getListenerManager().getListeners()) {
				Job job = new Job ("Instrument Removed") {
					protected IStatus run(IProgressMonitor monitor) {
						listener.instrumentRemoved(instrument);
						return Status.OK_STATUS;
					}
				};
				job.schedule();
			}
		} else {
			// Not present in the registry
			debugLogger.warn("Unable to remove instrument from registry");
		}
		
	}

	/**
	 * Gets an instrument by its instrument name
	 * 
	 * @see com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistry#getInstrument(java.lang.String)
	 */
	public IInstrument getInstrument(String instrumentName) {
		
		if (instruments == null) {
			return null;
		}
		
		// Linear scan that returns the first match. HashSet order is unspecified, so if two
		// instruments share a name either may be returned. A null name never matches.
		synchronized (instruments) {
			Iterator<IInstrument> iterator = instruments.iterator();
			while(iterator.hasNext()) {
				IInstrument instrument = iterator.next();
				if (instrument.getInstrumentName().equals(instrumentName)) {
					return instrument;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same scan as getInstrument but matching the service name; null when nothing matches.
	 */
	public IInstrument getInstrumentByServiceName(String serviceName) {
		
		if (instruments == null) {
			return null;
		}
		
		synchronized (instruments) {
			Iterator<IInstrument> iterator = instruments.iterator();
			while(iterator.hasNext()) {
				IInstrument instrument = iterator.next();
				if (instrument.getServiceName().equals(serviceName)) {
					return instrument;
				}
			}
		}
		return null;
	}

	/**
	 * Adds a generic log registry listener to the list of listeners. Generic listeners get notified when any instrument is added or removed  from the registry 
	 * 
	 * @see com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistry#addRegistryListener(com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistryListener)
	 */
	public final void addRegistryListener(IInstrumentRegistryListener listener) {
		// Add listener to listener manager
		getListenerManager().addListenerObject(listener);
	}
	
	/**
	 * Adds a listener only if the given instrument exists in the registry 
	 * 
	 * @see com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistry#addSpecificInstrumentRegistryListener(com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistryListener, com.jalrivio.ruskin.core.logger.IInstrument)
	 */
	public final boolean addSpecificInstrumentRegistryListener(IInstrumentRegistryListener listener, IInstrument instrument) {
		boolean doesExist;
		synchronized (instruments) {
			doesExist = instruments.contains(instrument);
		}
		// The listener joins the same list as generic listeners, so it is told of every instrument
		// added or removed, not only this one; the check only decides whether it is registered.
		if (doesExist) {
			// Add listener to listener manager
			getListenerManager().addListenerObject(listener);
			debugLogger.info("Listener added");
			return true;
		} else {
			debugLogger.warn("Not adding listener as instrument doesn't exist in registry");
			return false;
		}
	}

	
	/**
	 * Removes a listener to be notified whenever an instrument is added or removed  from the registry 
	 * 
	 * @see com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistry#removeRegistryListener(com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistryListener)
	 */
	public final void removeRegistryListener(IInstrumentRegistryListener listener) {
		
		// Remove listener from listener manager
		getListenerManager().removeListenerObject(listener);
	}

	/**
	 * Removes a specific instrument registry listener  
	 * 
	 * @see com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistry#removeSpecificInstrumentRegistryListener(com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistryListener)
	 */
	public final void removeSpecificInstrumentRegistryListener(IInstrumentRegistryListener listener) {
				
		// Remove listener from listener manager
		getListenerManager().removeListenerObject(listener);
	}
	
	/**
	 * Gets the manager of the registry listeners, creating it on first use
	 * 
	 * @return the listener manager for registry listeners
	 */
	private synchronized IListenerManager<IInstrumentRegistryListener> getListenerManager() {
		
		if (listenerManager == null) {
			listenerManager = new ListenerManager<IInstrumentRegistryListener>();
		}
		
		return listenerManager;
	}
}
