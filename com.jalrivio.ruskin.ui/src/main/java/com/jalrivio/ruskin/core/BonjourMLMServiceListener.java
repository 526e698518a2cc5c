/*
 * Discovers MLM services over DNS-SD and feeds each one into a single connection manager. The
 * browse reports a service, its name is stored and a resolve is started, and the resolve supplies
 * the port and TXT record before the manager is told to connect. After connecting, one TXT query
 * is kept open at a time, and each added record it returns is parsed into the manager and followed
 * by an update call. A lost service is forgotten and the manager disconnects it by name.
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
import com.jalrivio.ruskin.core.mlm.MLMConnectionManager;

import java.util.HashSet;

import org.apache.log4j.Logger;

public class BonjourMLMServiceListener implements BrowseListener, ResolveListener, QueryListener {
	
	private Logger debugLogger = Log4JLogger.getClientLogger();
	
	/**
	 * Static set of names being handled; a name reported again before serviceLost removes it is
	 * not resolved again.
	 */
	static HashSet<String> instrumentset = new HashSet<String>();
	/**
	 * The one open TXT query; each accepted resolve stops the previous query before opening its
	 * own, so only the latest resolved service is watched.
	 */
	private DNSSDService monitorQ = null;
	/**
	 * Creates the one instance on the first call, which starts the browse; later calls return it
	 * and ignore their argument.
	 */
	public static BonjourMLMServiceListener getSingleton(MLMConnectionManager connectMLM) {
		if (BonjourMLMServiceListener.singleton == null) {
			BonjourMLMServiceListener.singleton = new BonjourMLMServiceListener(connectMLM);
		}
		return singleton;
	}
	
	String serviceName = null;
	boolean ispublic = false;
	boolean islocal;
	
	static BonjourMLMServiceListener singleton = null;
	private final MLMConnectionManager connectionManager;
	
	
	private BonjourMLMServiceListener(MLMConnectionManager connectMLM) {
		this.connectionManager = connectMLM;
	
		// init the bonjour browse
		try {
			DNSSD.browse(0, -1, "_rbrmlm._tcp", null, this);
		} catch (DNSSDException e) {
			debugLogger.error("Unable to browse for RBRInstruments: " + e.getMessage());
		}
	}
	
	public synchronized void serviceFound(DNSSDService service, int flags, int ifIndex, String serviceName, String regType,
			String domain) {
		
		debugLogger.trace("RBR INSTRUMENT FOUND ON: " + ifIndex + " " + DNSSD.getNameForIfIndex(ifIndex));
		debugLogger.trace("Name:" + serviceName + ", Type:" + regType + ", Domain:" + domain);
		
		// The name goes to the manager on every found event, even for a repeat that is then
		// ignored.
		connectionManager.setInstrumentName(serviceName);
		
		// add the instrument to the collection
		if (instrumentset.contains(serviceName)) {
			debugLogger.trace("Service: " + serviceName + " already seen - ignoring!");
			
		} else {
			
			debugLogger.debug("Service: "+serviceName+" is being added to hashmap");

			synchronized (instrumentset) {
				instrumentset.add(serviceName);
			}
			try {
				DNSSD.resolve(0, 0, serviceName, regType, domain, this);
			} catch (DNSSDException e) {
				e.printStackTrace();
			}
		}
	}
	
	public synchronized void serviceResolved(DNSSDService service, int flags, int ifIndex, String fullName, String hostName,
            int port, TXTRecord record) {
        debugLogger.trace("Instrument host resolved: " + hostName + ":" + port + "  on interface "+ DNSSD.getNameForIfIndex(ifIndex) +", FQDN: "+fullName);
        
        // stop resolving
        service.stop();
        
        
        
        connectionManager.setPort(port);
        connectionManager.setHostAddress(hostName);
        
        // With islocal set true here, the public-or-local test below passes for every resolved
        // service.
        islocal = true;
        
        if (islocal) {
        	debugLogger.debug("LOCAL RBRInstrument found: " +hostName + " on interface: "+DNSSD.getNameForIfIndex(ifIndex));
        	debugLogger.trace("Overriding hostname as instrument is locally connected");
        	// Replaces the resolved host name set above, so the manager connects to the loopback
        	// address.
        	connectionManager.setHostAddress("127.0.0.1");
        } else {
            debugLogger.trace("REMOTE RBRInstrument found: " +hostName);
        }
        
        debugLogger.trace("Name: "+connectionManager.getInstrumentName()+" Host: "+connectionManager.getHostAddress()+" Port: "+connectionManager.getPort());

        
        // Parsing before the accept test means ispublic reflects this record, and the manager has
        // the service name and public flag before connectMLM runs.
        parseTXTRecord(record);
        
        connectionManager.setLocal(islocal);
        
        
        
        //if local or is public
        if (!(ispublic || islocal)){
        	debugLogger.trace("Not accepting this private remote instrument");
        } else {

        	connectionManager.connectMLM();
        	try {
        		// query the TXT record (type 16, class 1)
        		if (monitorQ != null) {
        			monitorQ.stop();
        		}
        		// The query uses the resolving interface and full name; its answers arrive at
        		// queryAnswered until the next accepted resolve stops it.
        		monitorQ = DNSSD.queryRecord(0, ifIndex, fullName, 16, 1, this);
        	} catch (Exception e){
        		debugLogger.error(e.getMessage());
        	}

        }
	}
	
	/**
	 * Builds no map: each recognised key sets a field here or on the manager. The name and public
	 * flag are pushed to the manager after the loop even when the record lacks them, in which case
	 * the values from an earlier record are sent.
	 */
	public void parseTXTRecord(TXTRecord record){
        for (int i = 0; i < record.size(); i++) {
            String key = record.getKey(i);           
            String val = record.getValueAsString(i);
            if (key.length() > 0) {//is valid key
            	debugLogger.trace("Bonjour: " + key + " = " + val);
                if (key.equals("serviceName")) {
                	this.serviceName = val;
                }
                if (key.equals("isPublic")) {//true means public, false (default) means private
                	if (val.toLowerCase().equals("true")){
                		ispublic = true;
                	} else {
                		ispublic = false;
                	}
                }
                if (key.equals("instrumentSleepStatus")) {
                	try {
                		// valueOf needs the exact enum constant name; an unknown value is logged
                		// and the manager keeps its previous sleep status.
                		connectionManager.setSleepStatus(SleepStatus.valueOf(val));
                	} catch (IllegalArgumentException e) {
                		debugLogger.warn("Could not interpret instrumentSleepStatus in TXT record");
                	}
                }
                
            }
        }
        connectionManager.setServiceName(this.serviceName);
        connectionManager.setPublic(this.ispublic);
	}

	/**
	 * Added TXT records update the manager's fields through parseTXTRecord before the manager is
	 * told to update; removals are ignored.
	 */
	@Override
	public synchronized void queryAnswered(DNSSDService service, int flags, int ifIndex,
			String fullName, int rrtype, int rrclass, byte[] rdata, int ttl) {
		// flag 2: record was added
		if ((flags&2)!=0){
			TXTRecord record = new TXTRecord(rdata);
			parseTXTRecord(record);
			connectionManager.updateInstrumentWithTXTRecord();
		}
		
		
	}

	/**
	 * Forgets a known lost service and has the manager disconnect it by name; names not in the set
	 * do nothing.
	 */
	@Override
	public synchronized void serviceLost(DNSSDService service, int flags, int ifIndex, String serviceName, String regType,
			String domain) {
		
		if (instrumentset.contains(serviceName)) {
    		debugLogger.trace("RBRInstrument service lost: " + serviceName);
    		synchronized (instrumentset) {
				instrumentset.remove(serviceName);
			}
    		connectionManager.disconnectMLM(serviceName);
    	}
		
	}

	/**
	 * Only logs; the failed operation is neither retried nor reported to the manager.
	 */
	public void operationFailed(DNSSDService service, int errorCode) {
		debugLogger.warn("Bonjour operation failed");
		
	}
}
