package com.jalrivio.ruskin.core.logger;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.core.factory.ClientFactoryModel;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.instrument.LocalInstrumentManager;

import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

/**
 * InstrumentListener handles instrument connection callbacks and registers
 * local instruments in the instrument registry.
 * 
 * It is a singleton class.
 */
public final class InstrumentListener {

   // logger
   private Logger debuglogger = Log4JLogger.getClientLogger();

   // singleton
   private static InstrumentListener singleton = null;

   // instrument registry handle
   private InstrumentRegistry instrumentregistry = (InstrumentRegistry) LocalInstrumentManager
         .getSingleton().getRegistry();

   // display
   Display display;

   // logger's sleep staus
   public SleepStatus instrumentSleepStatus;

   /**
    * Get the InstrumentListener singleton
    * 
    * @return InstrumentListener singleton istance
    */
   public static InstrumentListener getSingleton() {
      // Created on the first call. Later calls return the same instance.
      if (singleton == null) {
         singleton = new InstrumentListener();
      }
      return singleton;
   }

   /** private constructor to maintain singleton */
   private InstrumentListener() {
   }

   /**
    * Connect, And configure the L1Proxy for a Factory instrument and registered it
    * with the InstrumentManager.
    * 
    * @param txtrecord the HashMap of properties/attributes for this instrument
    */
   public synchronized void connectFactoryLogger(HashMap txtrecord) {
      IInstrument instrument = null;
      boolean connected = false;

      debuglogger.info("Connecting to: "
            + (String) txtrecord.get("hostAddr") + ":"
            + (Integer) txtrecord.get("port"));

      try {
         // initialise runs before connect because connect reads the name, model and serial ID.
         // startup runs only after connect, as IInstrument requires.
         instrument = new ClientFactoryModel(
               (String) txtrecord.get("hostAddr"),
               (Integer) txtrecord.get("port"));
         instrument.initialise();
         connect(instrument, txtrecord);
         connected = true;
         instrument.startup();

      } catch (MalformedURLException e) {
         // Only these exceptions are caught. If startup fails after connect, the instrument is
         // marked disconnected and a local one is removed from the registry.
         debuglogger.error("Yikes! " + e.getMessage());
      } catch (RBRInstrumentException e) {
         debuglogger.error("Yikes! " + e.getMessage());
         releaseFailed(instrument, txtrecord, connected);
      }
   }

   /**
    * Connect, And configure the L1Proxy and registered it with the
    * InstrumentManager.
    * 
    * @param txtrecord the HashMap of properties/attributes for this instrument
    */
   public synchronized void connectLogger(HashMap txtrecord) {
      IInstrument instrument = null;
      boolean connected = false;

      debuglogger.info("Connecting to: "
            + (String) txtrecord.get("hostAddr") + ":"
            + (Integer) txtrecord.get("port"));

      try {
         // Same sequence as connectFactoryLogger, but with a ClientLoggerModel.
         instrument = new ClientLoggerModel((String) txtrecord.get("hostAddr"),
               (Integer) txtrecord.get("port"));
         instrument.initialise();
         connect(instrument, txtrecord);
         connected = true;
         instrument.startup();

      } catch (MalformedURLException e) {
         debuglogger.error("Yikes! " + e.getMessage());
      } catch (RBRInstrumentException e) {
         debuglogger.error("Yikes! " + e.getMessage());
         releaseFailed(instrument, txtrecord, connected);
      }
   }

   /** Undoes the state set by connect when startup of the instrument fails. */
   private void releaseFailed(IInstrument instrument, HashMap txtrecord, boolean connected) {
      if (connected) {
         instrument.setConnected(false);
         if ((Boolean) txtrecord.get("local")) {
            instrumentregistry.removeInstrument(instrument);
         }
      }
   }

   
   /**
    * Sets values that we gathered from the TXT record to the instrument object
    * (including the serviceName), and adds local instruments to the registry.
    * 
    * @param txtrecord the HashMap of properties/attributes for this instrument
    * @param instrument the IInstrument Model for this instrument
    */
   synchronized private void connect(IInstrument instrument, HashMap txtrecord) {
      
      debuglogger.debug("connecting to " + instrument.getInstrumentName());

      // Without a serviceName entry, the instrument name becomes the service name. Later lookups
      // by serviceName depend on this value.
      if (txtrecord.containsKey("serviceName") == false) {
         instrument.setServiceName(instrument.getInstrumentName());
      } else {
         String s = (String) txtrecord.get("serviceName");
         
         debuglogger.trace("***** Setting (" + instrument.getModel() + " "
               + instrument.getSerialID() + ") " + s);
         instrument.setServiceName(s);
      }

      
      // The record must hold a Boolean under "local". A missing entry throws a
      // NullPointerException when unboxed.
      instrument.setLocal((Boolean) txtrecord.get("local"));
      instrument.setConnected(true);
      instrument.setConnectionTime(new java.util.Date());

      if (((Boolean) txtrecord.get("local"))) {
         // only local instruments are added to the registry
         debuglogger.warn("\tRegistering instrument: "
               + instrument.getModel() + " "
               + instrument.getSerialID());
         instrumentregistry.addInstrument(instrument);
      } else {
         debuglogger.warn("Not adding remote instrument to registry");
      }

   }

   /**
    * Disconnect the instrument with the given service name by removing it from
    * the registry.
    */
   synchronized public void disconnect(String serviceName) {

      // An unknown service name is logged and nothing else changes.
      IInstrument instrument = this.instrumentregistry
            .getInstrumentByServiceName(serviceName);

      if (instrument != null) {
         // call the teardown in the registry, but pass it the instrument
         // instance so he knows what to remove.
         this.instrumentregistry.removeInstrument(instrument);
      } else {
         debuglogger.warn("Instrument with serviceName <" + serviceName +
               "> was not in registry and could not be removed");
      }
   }

   /**
    * Disconnect the instrument for which the first parameter is the host and the second is the port number.
    * This does nothing at the moment.
    */
   synchronized public void disconnect(String hostAddr, int port) {

      debuglogger.warn("not implemented!");

   }

   /**
    * Applies the initialising flag only to a registered, supported instrument. Unknown names are
    * skipped, and instrument exceptions are logged.
    */
   public void updateInstrumentWithTXTRecord(HashMap txt) {

      // retrieve the instrument from the registry
      IInstrument instance = instrumentregistry
            .getInstrumentByServiceName((String) txt
                  .get("serviceName"));

      try {
         if (instance != null && instance.isSupported()) {
            instance.setisInitialising((Boolean) txt
                  .get("initialising"));
         }
      } catch (RBRInstrumentException e) {
         debuglogger.error("Yikes! " + e.getMessage());
      }
   }

   /**
    * Blocks, polling the registry without pause, until an instrument with this service name is
    * registered.
    */
   public Boolean isInitialising(String serviceName) {

      IInstrument instance = instrumentregistry
            .getInstrumentByServiceName(serviceName);

      // wait until the instrument appears in the registry
      while (instance == null) {

         instance = instrumentregistry
               .getInstrumentByServiceName(serviceName);
      }

      if (instance == null) {
         return true;
      }
      return instance.isInitialising();

   }

}
