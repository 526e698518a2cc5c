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

import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Browses for "_rbrfactory._tcp" services, resolves each new name once, passes its TXT data and
 * connection details to the InstrumentListener, then watches that TXT record for changes.
 */
public class BonjourFactoryServiceListener implements BrowseListener, ResolveListener, QueryListener
{
	private Logger debugLogger = Log4JLogger.getClientLogger();

	/**
	 * Static, so shared by all instances; holds names resolved and not yet lost. Keyed by name
	 * only, so the same name seen on a second interface is not resolved again.
	 */
	static HashSet<String> instrumentset = new HashSet<String>();

	// TXT record queries currently running, keyed by full service name
	private final HashMap<String, DNSSDService> monitorQs = new HashMap<String, DNSSDService>();
	
	String serviceName = null;

	// Default to private (unless we hear differently from bonjour)
	boolean ispublic = false;

	// Whether the resolved instrument is treated as locally connected
	boolean islocal;
	
	// Singleton creation method
	static BonjourFactoryServiceListener singleton = null;
	/**
	 * Not synchronized. The listener is used only by the first call; later calls get the existing
	 * instance and their argument is ignored.
	 */
	public static BonjourFactoryServiceListener getSingleton(InstrumentListener rbrinstlistener)
	{
		if (singleton == null)
			singleton = new BonjourFactoryServiceListener(rbrinstlistener);
		return(singleton);
	}
	
	private final InstrumentListener instrumentListener;
	
	// Private singleton constructor makes the DNSSD browse call
	private  BonjourFactoryServiceListener(InstrumentListener instlistener)
	{
		instrumentListener = instlistener;
		// Start the browse method for finding RBRInstruments on the network
		try
		{
			DNSSD.browse(0, -1, "_rbrfactory._tcp", null, this);
		}
		catch (DNSSDException e)
		{
			// Only logged; nothing is retried, so no instruments will be found.
			debugLogger.error("Unable to browse for RBRInstruments: "+e.getMessage());
		}		
	}

	@Override  // BrowseListener
	public synchronized void serviceFound(DNSSDService browser, int flags, int ifIndex, String name, String regType, String domain)
	{
		debugLogger.trace("RBR INSTRUMENT FOUND ON: "+ifIndex+" "+DNSSD.getNameForIfIndex(ifIndex));
		debugLogger.trace("Name:"+name+", Type:"+regType+", Domain:"+domain);
				
		if(instrumentset.contains(name))
		{
			// Have seen this one before and the lost service has not yet timed it out
			// I.e. it has not timed out before it came back up the second time
			debugLogger.trace("Service: "+name+" already seen - ignoring!");
		}
		else
		{
			debugLogger.debug("Service: "+name+" is being added to hashmap");
			synchronized (instrumentset)
			{
				instrumentset.add(name);
			}
			
	        // Asks Bonjour to "resolve" this service
			try
			{
				// Failures are only printed; the name stays in the set, so it is not resolved
				// again until serviceLost removes it.
				DNSSD.resolve(0, 0, name, regType, domain, this);
			}
			catch (DNSSDException e)
			{
				e.printStackTrace();
			} 
		}
	}

	@Override // ResolveListener
	public synchronized void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, TXTRecord txtRecord)
	{
		debugLogger.trace("Instrument host resolved: "+hostName+":"+port+"  on interface "+DNSSD.getNameForIfIndex(ifIndex)+", FQDN: "+fullName);

		// Only interested in the first host name
		resolver.stop();
		
		// Factory instruments are always treated as locally connected
		islocal = true;

		// Update the logger with details of this interface
		if(islocal)
		{
			debugLogger.debug("LOCAL RBRInstrument found: "+hostName+" on interface: "+DNSSD.getNameForIfIndex(ifIndex));
			debugLogger.trace("Overriding hostname as instrument is locally connected");
		}
		else
		{
			debugLogger.trace("REMOTE RBRInstrument found: "+hostName);
		}

		// Get the TXT record of the available RBRInstrument
		HashMap<String, Object> newinstrumentTXTrecord = parseTXTRecord(txtRecord);
		
		// Add some other connection info to the map
		newinstrumentTXTrecord.put("local", islocal);		
		// hostAddr is always the loopback address; only the port comes from the resolved service.
		newinstrumentTXTrecord.put("port", port);
		newinstrumentTXTrecord.put("hostName", hostName);
		newinstrumentTXTrecord.put("hostAddr", "127.0.0.1");
		
		// Accept instruments that are set public or local only (if set to private)
		if (ispublic || islocal)
		{	
			instrumentListener.connectFactoryLogger(newinstrumentTXTrecord);
			// Start a query (TXT record type) to get subsequent changes in the TXT record
			try
			{
				// 16 is the DNS TXT record type and 1 the IN class. monitorQs holds one query
				// per full service name.
				DNSSDService oldQ = monitorQs.remove(fullName);
				if (oldQ != null)
					oldQ.stop();
				DNSSDService q = DNSSD.queryRecord(0,ifIndex,fullName,16,1,this);
				monitorQs.put(fullName, q);
			}
			catch(Exception e)
			{
				debugLogger.error(e.getMessage());
			}
		}
		else
			debugLogger.trace("Not accepting this private remote instrument");
	}

	/// Pull in the information from the Bonjour-supplied record
	public HashMap parseTXTRecord(TXTRecord txtRecord)
	{
		// Besides building the map, this overwrites the shared serviceName and ispublic fields and
		// the listener's sleep status. Keys missing from the record are missing from the map, and
		// serviceName then keeps its earlier value.
		String key;
		String key_value;

		HashMap<String, Object> newinstrumentTXTrecord = new HashMap<String, Object>();
		
		for(int i=0;i<txtRecord.size();i++)
		{
			key = txtRecord.getKey(i);
			key_value = txtRecord.getValueAsString(i);

			// Skip entries with an empty key
			if (key.length()>0)
			{
				debugLogger.trace("Bonjour: "+key+" = "+key_value);
			}
			else continue;
			
			if(key.equals("serviceName"))
			{
				serviceName = key_value;
				newinstrumentTXTrecord.put("serviceName", key_value);				
			}

			if(key.equals("isPublic"))
			{
				// Case-insensitive: "TRUE" counts as true, any other value as false.
				if(key_value.toLowerCase().equals("true"))
				{
					ispublic = true;
					newinstrumentTXTrecord.put("public", true);
				}
				else
				{
					ispublic = false;
					newinstrumentTXTrecord.put("public", false);					
				}
			}
			
			if(key.equals("instrumentSleepStatus"))
			{
				// Use Java enum stuff for Sleep Status
				try
				{
					// The value must match an enum name exactly; an unknown value is logged and
					// the previous status kept.
					instrumentListener.instrumentSleepStatus = SleepStatus.valueOf(key_value);
					newinstrumentTXTrecord.put("sleepStatus", SleepStatus.valueOf(key_value));
				}
				catch (IllegalArgumentException e)
				{
					debugLogger.warn("Could not interpret instrumentSleepStatus in TXT record");
				}
			}			
		
			if(key.equals("isInitialising"))			
			{
				if(key_value.toLowerCase().equals("true"))
				{
					newinstrumentTXTrecord.put("initialising", true);
					debugLogger.fatal("Updating record: "+serviceName+", initialising = "+true);
				}
				else
				{
					newinstrumentTXTrecord.put("initialising", false);
					debugLogger.fatal("Updating record: "+serviceName+", initialising = "+false);
				}
			}
		}
		
		debugLogger.fatal("***** Setting IL service name: "+serviceName);
		
		return(newinstrumentTXTrecord);
	}
	
	/// A query that was created by Bonjour to monitor changes in the TXT record	
	@Override
	public synchronized void queryAnswered(DNSSDService query, int flags, int ifIndex, 
							  String fullname, int rrtype, int rrclass, byte[] rdata, int ttl)
	{
		if ((flags & DNSSD.ADD) != 0)
		{
			// Only respond to ADD and not RMV

			TXTRecord txtRecord = new TXTRecord(rdata);
			
			HashMap<String, Object> updatedTXTrecord = parseTXTRecord(txtRecord);

			// The map holds only TXT-derived keys, without port, hostName, hostAddr or local.
			instrumentListener.updateInstrumentWithTXTRecord(updatedTXTrecord);
		}
	}
	
	@Override // BrowseListener
	public synchronized void serviceLost(DNSSDService browser, int flags, int ifIndex, String name, String regType, String domain)
	{
		if(instrumentset.contains(name))
		{
			debugLogger.trace("RBRInstrument service lost: "+name);

			// Now the RBRInstrument has been removed from the Bonjour DB we can assume when it
			// comes back up it will re-initialise
			synchronized (instrumentset)
			{
				instrumentset.remove(name);
			}
			try
			{
				DNSSDService lostQ = monitorQs.remove(DNSSD.constructFullName(name, regType, domain));
				if (lostQ != null)
					lostQ.stop();
			}
			catch (DNSSDException e)
			{
				debugLogger.error(e.getMessage());
			}
			// Removal lets a later serviceFound with the same name resolve it again; the listener
			// is told by the browse name.
			instrumentListener.disconnect(name);
		}
	}

	@Override // BrowseListener
	public void operationFailed(DNSSDService browser, int errorCode)
	{
		debugLogger.warn("Bonjour operation failed");
	}
}
