/*
 * Discovers logger services over DNS-SD and resolves each newly seen one. It turns the service's
 * TXT record into a map and hands it to the instrument listener to connect, then watches that TXT
 * record while the instrument is initialising. The constructor starts a browse whose callbacks
 * arrive at serviceFound and serviceLost. serviceFound records the name and queues an unstarted
 * monitor thread before asking for a resolve, and serviceResolved connects and then starts the
 * queued thread whose full name matches. Each monitor thread re-queries the TXT record once a
 * second, and queryAnswered parses each added record into an update for the listener.
 */
package com.jalrivio.ruskin.core;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.QueryListener;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.core.logger.InstrumentListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class BonjourLoggerServiceListener implements BrowseListener, ResolveListener, QueryListener {
	
	/**
	 * Polls one service's TXT record for as long as the instrument listener reports it
	 * initialising and no stop was asked for; it must get its full name through setFullName before
	 * start, as serviceResolved does.
	 */
	public class TXTMonitorThread extends Thread {
		String name;
		Integer index;
		QueryListener listener;
		/**
		 * Volatile so a stop set from the DNS-SD callback thread is seen by the polling loop.
		 */
		volatile boolean stop = false;
		String serviceName;
		
		TXTMonitorThread(Integer index, QueryListener listener, String serviceName){
			this.index = index;
			this.listener = listener;
			this.serviceName = serviceName;
		}
		
		public void setFullName(String name){
			this.name = name;
		}
		
		public void run(){
				// Each pass opens a query, lets answers arrive at the listener for one second,
				// then stops it, so each thread has one query open at a time.
				while (instrumentListener.isInitialising(serviceName)&&!stop){
					debugLogger.info("Called isInitialising for "+serviceName);
					DNSSDService monitorQ = null;
					try {
						// query the TXT record (type 16, class 1)
						monitorQ = DNSSD.queryRecord(0, index, name, 16, 1, listener);
						Thread.sleep(1000);
						monitorQ.stop();
					} catch (DNSSDException e) {
						debugLogger.fatal(e.getMessage());
						if (monitorQ!=null){
							monitorQ.stop();
							}
					} catch (InterruptedException e) {
						debugLogger.fatal(e.getMessage());
						if (monitorQ!=null){
							monitorQ.stop();
							}
					}
				}
			debugLogger.debug("No longer monitoring txtrecord for "+ serviceName+": stop =  "+stop);
		}
		
		/**
		 * Overrides Thread.interrupt to set only the stop flag, so a sleeping thread ends after
		 * its current one-second pass rather than at once.
		 */
		public void interrupt(){
			stop = true;
		}

		public String getServiceName() {
			return serviceName;
		}
	}
	
	private Logger debugLogger = Log4JLogger.getClientLogger();
	
	/**
	 * Static set of names being handled; a name reported again before serviceLost removes it is
	 * ignored.
	 */
	static HashSet<String> instrumentset = new HashSet<String>();
	/**
	 * Monitor threads, one per found service, created unstarted in serviceFound, started in
	 * serviceResolved and removed in serviceLost; guarded by locking on the list itself.
	 */
	static ArrayList<TXTMonitorThread> monitorSet = new ArrayList<TXTMonitorThread>();
	/**
	 * Creates the one instance on the first call, which starts the browse; later calls return it
	 * and ignore their argument.
	 */
	public static BonjourLoggerServiceListener getSingleton(InstrumentListener instrumentListener) {
		if (BonjourLoggerServiceListener.singleton == null) {
			BonjourLoggerServiceListener.singleton = new BonjourLoggerServiceListener(instrumentListener);
		}
		return singleton;
	}
	
	/**
	 * serviceName and ispublic hold the last values parsed from any TXT record, shared across all
	 * services this listener sees.
	 */
	String serviceName = null;
	boolean ispublic = false;
	boolean islocal;
	
	static BonjourLoggerServiceListener singleton = null;
	private final InstrumentListener instrumentListener;
	
	
	private BonjourLoggerServiceListener(InstrumentListener instrumentListener) {
		this.instrumentListener = instrumentListener;
	
		// init the bonjour browse
		try {
			// Browse results arrive asynchronously at serviceFound and serviceLost on this object;
			// a failure is only logged, leaving the instance with no browse running.
			DNSSD.browse(0, -1, "_rbrlogger._tcp", null, this);
		} catch (DNSSDException e) {
			debugLogger.error("Unable to browse for RBRInstruments: " + e.getMessage());
		}
	}
	
	public synchronized void serviceFound(DNSSDService service, int flags, int ifIndex, String serviceName, String regType,
			String domain) {
		
		debugLogger.trace("RBR INSTRUMENT FOUND ON: " + ifIndex + " " + DNSSD.getNameForIfIndex(ifIndex));
		debugLogger.trace("Name:" + serviceName + ", Type:" + regType + ", Domain:" + domain);
		
		// add the instrument to the collection
		if (instrumentset.contains(serviceName)) {
			debugLogger.trace("Service: " + serviceName + " already seen - ignoring!");
			
		} else {
			
			// The name is recorded before resolving, so a repeat found event for it is ignored
			// while the resolve is still pending.
			debugLogger.debug("Service: "+serviceName+" is being added to hashmap");

			synchronized (instrumentset) {
				instrumentset.add(serviceName);
			}
			
			// The thread gets the found interface index and this object as its query listener but
			// is not started here, because it needs the full name that only the resolve supplies.
			TXTMonitorThread monitor = new TXTMonitorThread(ifIndex, this, serviceName);
			synchronized (monitorSet){
				monitorSet.add(monitor);
			};
			try {
				// Resolve results arrive at serviceResolved.
				DNSSD.resolve(0, 0, serviceName, regType, domain, this);
			} catch (DNSSDException e) {
				e.printStackTrace();
			}
		}
	}
	
	public synchronized void serviceResolved(DNSSDService service, int flags, int ifIndex, String fullName, String hostName,
            int port, TXTRecord record) {
        debugLogger.trace("Instrument host resolved: " + hostName + ":" + port + "  on interface "+ DNSSD.getNameForIfIndex(ifIndex) +", FQDN: "+fullName);
        
        // With islocal set true here, the public-or-local test below passes for every resolved
        // service.
        islocal = true;
        
        if (islocal) {
        	debugLogger.debug("LOCAL RBRInstrument found: " +hostName + " on interface: "+DNSSD.getNameForIfIndex(ifIndex));
        	debugLogger.trace("Overriding hostname as instrument is locally connected");
        } else {
            debugLogger.trace("REMOTE RBRInstrument found: " +hostName);
        }
        
        // The map carries the TXT fields plus local, port, hostName and a loopback hostAddr, and
        // the listener connects using it.
        HashMap map = parseTXTRecord(record);
        map.put("local", islocal);
        map.put("port",port);
        map.put("hostName",hostName);
        map.put("hostAddr", "127.0.0.1");
        
        //if local or is public
        if (!(ispublic || islocal)){
        	debugLogger.trace("Not accepting this private remote instrument");
        } else {

        	instrumentListener.connectLogger(map);
        
        	try {

        		synchronized(monitorSet){
        			for (TXTMonitorThread t: monitorSet){
        				// Full names escape spaces as \032, so the service name is rebuilt in that
        				// form and must begin the full name. Only a thread not yet started is
        				// matched.
        				String[] processed = t.getServiceName().split(" ", -1);
        				// For a service named "Logger A" the prefix is "Logger\032A.", which a
        				// full name such as "Logger\032A._rbrlogger._tcp.local." begins with.
        				if (t.getState() == Thread.State.NEW && fullName.startsWith(String.join("\\032", processed) + ".")){
        					t.setFullName(fullName);
        					// Only the first match is started, and the break keeps a later resolve
        					// of the same name from touching a thread that is no longer NEW.
        					t.start();
        					break;
        				}
        			}
        		}
        	} catch (Exception e){
        		debugLogger.error(e.getMessage());
        	}

        }
        // The resolve is stopped whether or not the service was accepted, so each found service
        // resolves once.
        service.stop();
        try {
        	Thread.sleep(1);
        } catch (InterruptedException e) {
        	e.printStackTrace();
        	}
	}
	
	/**
	 * Copies each non-empty TXT key it recognises into the map as serviceName, public, sleepStatus
	 * or initialising, and ignores other keys. As side effects it sets this object's serviceName
	 * and ispublic and the listener's instrumentSleepStatus, so the last record parsed wins for
	 * every service.
	 */
	public HashMap parseTXTRecord(TXTRecord record){
		HashMap map = new HashMap();
        for (int i = 0; i < record.size(); i++) {
            String key = record.getKey(i);           
            String val = record.getValueAsString(i);
            if (key.length() > 0) {//is valid key
            	debugLogger.trace("Bonjour: " + key + " = " + val);
                if (key.equals("serviceName")) {
                	this.serviceName = val;
                	map.put("serviceName", val);
                }
                if (key.equals("isPublic")) {//true means public, false (default) means private
                	// Any value other than true, in any letter case, counts as private.
                	if (val.toLowerCase().equals("true")){
                		ispublic = true;
                		map.put("public",true);
                	} else {
                		ispublic = false;
                		map.put("public", false);
                	}
                }
                if (key.equals("instrumentSleepStatus")) {
                	try {
                		// valueOf needs the exact enum constant name; an unknown value is logged
                		// and leaves both the listener and the map unchanged.
                		instrumentListener.instrumentSleepStatus = SleepStatus.valueOf(val);
                		map.put("sleepStatus",SleepStatus.valueOf(val));
                	} catch (IllegalArgumentException e) {
                		debugLogger.warn("Could not interpret instrumentSleepStatus in TXT record");
                	}
                }
                if (key.equals("isInitialising")) {
                	if (val.toLowerCase().equals("true")){
                		map.put("initialising", true);
                		debugLogger.debug("Updating record: " + this.serviceName + ", initialising = " + true);
                	} else {
                		map.put("initialising", false);
                		debugLogger.debug("Updating record: " + this.serviceName + ", initialising = " + false);
                	}
                }
                
            }
        }
        return map;
	}

	/**
	 * Called for each answer to a monitor thread's TXT query; added records are parsed and passed
	 * to the listener as an update, and removals are ignored.
	 */
	@Override
	public synchronized void queryAnswered(DNSSDService service, int flags, int ifIndex,
			String fullName, int rrtype, int rrclass, byte[] rdata, int ttl) {
		// flag 2: record was added
		if ((flags&2)!=0){
			TXTRecord record = new TXTRecord(rdata);
			HashMap map = parseTXTRecord(record);
			instrumentListener.updateInstrumentWithTXTRecord(map);
		}
		
		
	}

	/**
	 * Forgets a lost service: it removes the name, stops and drops the service's monitor thread,
	 * and asks the listener to disconnect it; names not in the set do nothing.
	 */
	@Override
	public synchronized void serviceLost(DNSSDService service, int flags, int ifIndex, String serviceName, String regType,
			String domain) {
		
		if (instrumentset.contains(serviceName)) {
    		debugLogger.trace("RBRInstrument service lost: " + serviceName);
    		synchronized (instrumentset) {
				instrumentset.remove(serviceName);
			}
    		
    		debugLogger.fatal(monitorSet.size());
    		debugLogger.fatal(serviceName);
    		
    		synchronized(monitorSet){
    			for (int i = 0; i < monitorSet.size(); i++){
    				TXTMonitorThread current = monitorSet.get(i);
    				if (current.getServiceName().equals(serviceName)){
    					debugLogger.info("Removing the "+serviceName+" txtrecord monitoring thread");
    					current.interrupt();
    					// The break right after the removal keeps the index loop from running over
    					// the shifted entries.
    					monitorSet.remove(i);
    					break;
    				}
    			}
    		}
    		instrumentListener.disconnect(serviceName);
    	}
		
	}

	/**
	 * Only logs; the failed operation is neither retried nor reported to the listener.
	 */
	public void operationFailed(DNSSDService service, int errorCode) {
		debugLogger.warn("Bonjour operation failed");
		
	}
}
