/*
 * Tracks the active CCal instruments in one shared registry and tells registered listeners about
 * each change. addCCal and removeCCal change the set under the registry lock. Only when the set
 * really changed do they schedule one Eclipse Job per listener that calls instrumentAdded or
 * instrumentRemoved, so listeners run later on job threads rather than inside the caller. The
 * instrument set and the listener manager are both created lazily on first use.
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
 * This registry is a singleton which will keep track of currently active CCal instruments.
 * This class will also notify listeners of additions/removals from the registry.
 */
public class CCalRegistry {

   private Logger debugLogger = Log4JLogger.getClientLogger();

   private static CCalRegistry SINGLETON;

   private Set<ICCalInstrument> instruments;

   private Set<ICCalRegistryListener> listeners;

   private IListenerManager<ICCalRegistryListener> listenerManager;

   /**
    * Code outside the package and its subclasses gets the instance through getSingleton.
    */
   protected CCalRegistry() {
   }

   public static CCalRegistry getSingleton() {
      if (SINGLETON == null) {
         SINGLETON = new CCalRegistry();
      }
      return SINGLETON;
   }

   /**
    * Called here only from synchronized methods, which keeps the lazy creation to one set.
    */
   private Set<ICCalInstrument> getInstruments() {
      if (instruments == null) {
         instruments = new HashSet<ICCalInstrument>();
      }
      return instruments;
   }

   public synchronized void addCCal(ICCalInstrument instrument) {
      // Set.add returns false for an instrument equal to one already present, so a duplicate
      // notifies no listener.
      if (getInstruments().add(instrument)) {
         debugLogger.info("CCal Instrument added to registry");

         for (final ICCalRegistryListener listener : getListenerManager().getListeners()) {
            // Each listener gets its own job, so one slow listener does not delay the others and
            // no listener runs while the registry lock is held.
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
         debugLogger.warn("Instrument not added to registry - already present");
      }
   }

   public void addRegistryListener(ICCalRegistryListener listener) {
      getListenerManager().addListenerObject(listener);
   }

   public synchronized ICCalInstrument[] getAllCCalInstances() {
      // Returns the instruments as a new array; with no instruments its length is 0.
      return getInstruments().toArray(new ICCalInstrument[getInstruments().size()]);
   }

   public synchronized void removeCCal(ICCalInstrument instrument) {
      debugLogger.info("Attempting to remove instrument from registry");
      // Removing an instrument that is not present only logs a warning and notifies nobody.
      if (getInstruments().remove(instrument)) {
         debugLogger.info("Removal of instrument from registry was accomplished");

         for (final ICCalRegistryListener listener : getListenerManager().getListeners()) {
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
         debugLogger.warn("Unable to remove instrument from registry");
      }

   }

   public synchronized ICCalInstrument getInstrument(String serviceName) {
      // instruments stays null until the first add, and then the lookup returns null; otherwise it
      // is a linear scan by service name.
      if (instruments != null) {
         for (ICCalInstrument inst : instruments) {
            if (inst.getServiceName().equals(serviceName)) {
               return inst;
            }
         }
      }
      return null;
   }


   public void removeRegistryListener(ICCalRegistryListener listener) {
      getListenerManager().removeListenerObject(listener);
   }

   /**
    * Does the same search as getInstrument.
    */
   public synchronized ICCalInstrument getInstrumentByServiceName(String serviceName) {
      if (instruments != null) {
         for (ICCalInstrument inst : instruments) {
            if (inst.getServiceName().equals(serviceName)) {
               return inst;
            }
         }
      }
      return null;
   }

   /**
    * Synchronized so that concurrent first calls create only one ListenerManager.
    */
   private synchronized IListenerManager<ICCalRegistryListener> getListenerManager() {
      if (listenerManager == null) {
         listenerManager = new ListenerManager<ICCalRegistryListener>();
      }
      return listenerManager;
   }
}
