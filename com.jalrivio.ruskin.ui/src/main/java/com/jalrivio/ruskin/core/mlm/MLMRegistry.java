/*
 * Keeps the set of MLM instruments known to the client and tells registered listeners when one is
 * added or removed. Lookups and changes to the set run under the registry's lock. Each accepted
 * add or remove schedules one Eclipse Job per listener, so listener code runs later on job threads
 * and outside that lock. A duplicate add or the removal of an absent instrument only logs a
 * warning and notifies no one.
 */
package com.jalrivio.ruskin.core.mlm;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.instrument.ListenerManager;
import com.jalrivio.ruskin.instrument.interfaces.IListenerManager;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class MLMRegistry implements IMLMRegistry {
	
	private Logger debugLogger = Log4JLogger.getClientLogger();
	/**
	 * Membership follows IInstrument's equals and hashCode, and only the synchronized methods
	 * touch the set.
	 */
	private Set<IInstrument> mlmInstruments = new HashSet<IInstrument>();
	private IListenerManager<IMLMRegistryListener> listenerManager = new ListenerManager<IMLMRegistryListener>();

	/**
	 * Linear scan that returns the first name match in the set's unspecified order, or null when
	 * none matches.
	 */
	public synchronized IInstrument getInstrument(String instrumentName) {
		for (IInstrument iInstrument : mlmInstruments) {
			if (iInstrument.getInstrumentName().equals(instrumentName)) return iInstrument;
		}
		return null;
	}

	public synchronized IInstrument getInstrumentByServiceName(String serviceName) {
		if (mlmInstruments != null) {
			for (IInstrument iInstrument : mlmInstruments) {
				if (iInstrument.getServiceName().equals(serviceName)) return iInstrument;
			}
		}
		return null;
	}

	public synchronized void addInstrument(final IInstrument instrument) {
		// Set.add returns false for an instrument equal to one already held, so each listener gets
		// one job per accepted add.
		if (!mlmInstruments.add(instrument)) {
		    debugLogger.warn("MLM add failed, exists in registry.");
		    return;
		}
		
		// each listener is notified in its own background job
		for (final IMLMRegistryListener listener : listenerManager.getListeners()) {
		    // Scheduled, not run here: the listener runs on a job thread without the registry
		    // lock, so the set may have changed again before it is called.
		    new Job("MLM Add Notification") {
                protected IStatus run(IProgressMonitor monitor) {
                    listener.mlmAdded(instrument);
                    return Status.OK_STATUS;
                }
            }.schedule();
		}
	}

	public synchronized void removeInstrument(final IInstrument instrument) {
		// Set.remove returns false when no equal instrument is held, and then no listener is told.
		if (!mlmInstruments.remove(instrument)) {
		    debugLogger.warn("MLM remove failed.");
		    return;
		}
		
		for (final IMLMRegistryListener listener : listenerManager.getListeners()) {
		    new Job("MLM Remove Notification") {
                protected IStatus run(IProgressMonitor monitor) {
                    listener.mlmRemoved(instrument);
                    return Status.OK_STATUS;
                }
            }.schedule();
		}
	}

    /**
     * Not synchronized on the registry. Only the listeners that getListeners returns while an add
     * or remove is running get a job for that change.
     */
    public void addRegistryListener(IMLMRegistryListener listener) {
        listenerManager.addListenerObject(listener);
    }

    public void removeRegistryListener(IMLMRegistryListener listener) {
        listenerManager.removeListenerObject(listener);
    }
}
