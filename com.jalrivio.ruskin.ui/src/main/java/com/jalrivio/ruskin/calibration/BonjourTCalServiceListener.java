/*
 * Discovers TCal instruments over Bonjour and passes each one to a TCalListener. The browse
 * started in the constructor calls serviceFound, which records the name in the static
 * instrumentset and starts a resolve, keeping the resolver in resolving. serviceResolved then
 * copies the resolved name, host and port into the listener's fields and calls connect, while
 * serviceLost drops the name and calls disconnect. The callbacks are synchronized on the instance,
 * and instrumentset is also locked wherever it is modified.
 */
package com.jalrivio.ruskin.calibration;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;
import com.jalrivio.ruskin.common.Log4JLogger;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Browses for mDNS services of type _tcal._tcp, resolves newly found ones and
 * hands the resolved host and port to the TCal listener.
 */
public class BonjourTCalServiceListener implements BrowseListener, ResolveListener {

   private Logger debugLogger = Log4JLogger.getClientLogger();

   // service names already seen, so each one is resolved only once
   static HashSet<String> instrumentset = new HashSet<String>();

   String serviceName = null;
   boolean ispublic = false;
   boolean islocal;

   static BonjourTCalServiceListener singleton = null;

   private final TCalListener instrumentListener;

   // service names of resolves still in progress, keyed by their resolver
   private final HashMap<DNSSDService, String> resolving = new HashMap<DNSSDService, String>();

   /**
    * Only the first call builds the listener and starts browsing; later calls return that instance
    * and ignore their argument.
    */
   public static BonjourTCalServiceListener getSingleton(TCalListener instrumentListener) {
      if (singleton == null) {
         singleton = new BonjourTCalServiceListener(instrumentListener);
      }
      return singleton;
   }

   private BonjourTCalServiceListener(TCalListener instrumentListener) {
      this.instrumentListener = instrumentListener;

      try {
         DNSSD.browse(0, 0, "_tcal._tcp", null, this);
      } catch (DNSSDException e) {
         debugLogger.error("Unable to browse for TCalInstruments: " + e.getMessage());
      }
   }

   @Override
   public synchronized void serviceLost(DNSSDService arg0, int arg1, int arg2, String serviceName, String regType, String domain) {
      // Names not in the set cause no disconnect, including names whose resolve failed and were
      // removed.
      if (instrumentset.contains(serviceName)) {
         debugLogger.trace("TCal service lost: " + serviceName);
         synchronized (instrumentset) {
            instrumentset.remove(serviceName);
         }
         instrumentListener.disconnect(serviceName);
      }
   }

   @Override
   public synchronized void serviceFound(DNSSDService browser, int flags, int ifIndex,
                                         String instName, String regtype, String domain) {
      debugLogger.trace("TCal INSTRUMENT FOUND ON: " + ifIndex + " " + DNSSD.getNameForIfIndex(ifIndex));
      debugLogger.trace("Name:" + instName + ", Type:" + regtype + ", Domain:" + domain);

      // This is set even for names already seen, and serviceResolved overwrites it with the
      // resolving name; if A and then B are found before A resolves, the field reads B until A's
      // resolve puts A back.
      instrumentListener.instrumentName = instName;

      if (instrumentset.contains(instName)) {
         debugLogger.trace("Service: " + instName + " already seen - ignoring!");
      } else {
         debugLogger.debug("Service: " + instName + " is being added to hashmap");
         synchronized (instrumentset) {
            instrumentset.add(instName);
         }

         try {
            // The returned resolver is the key serviceResolved uses to find which name it belongs
            // to.
            resolving.put(DNSSD.resolve(0, 0, instName, regtype, domain, this), instName);
         } catch (DNSSDException e) {
            e.printStackTrace();
            debugLogger.error("Unable to resolve TCal service " + instName + ": " + e.getMessage());
            // Forgetting the name lets a later serviceFound for it try the resolve again.
            synchronized (instrumentset) {
               instrumentset.remove(instName);
            }
         }
      }
   }


   @Override
   public synchronized void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String instrumentName,
                                            String hostaddress, int port, TXTRecord txtRecord) {
      debugLogger.trace("Instrument host resolved: " + hostaddress + ":" + port + "  on interface " + DNSSD.getNameForIfIndex(ifIndex) + ", FQDN: " + instrumentName);

      // Stopping the resolver ends this resolve after its first answer.
      resolver.stop();

      String resolvedName = resolving.remove(resolver);
      // A resolver not found in the map leaves instrumentName as it was last set.
      if (resolvedName != null) {
         instrumentListener.instrumentName = resolvedName;
      }
      instrumentListener.port = port;
      instrumentListener.hostaddress = hostaddress;
      // connect is called only after the name, port and host have been written.
      instrumentListener.connect();
   }

   @Override
   public void operationFailed(DNSSDService arg0, int arg1) {
      debugLogger.warn("Bonjour operation failed");
   }

}
