package com.jalrivio.ruskin.common.utils;

import com.jalrivio.ruskin.common.Log4JLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class NetworkUtilities
{
	private static final String LOCAL_HOST = "127.0.0.1"; //$NON-NLS-1$
	
	public static boolean LocalTest(String theService)
	{
        Logger debugLogger = Log4JLogger.getDebugLogger();
		String lh1 = null;			InetAddress lh2 = null;
		InetAddress hiq3 = null;
		String hiq4 = null;

		// Strips one trailing period, so a fully qualified form such as "pc1." is also compared as
		// "pc1".
		String serviceThatStillHasThePeriod = theService;
		
		if (theService.endsWith("."))
		{
		    serviceThatStillHasThePeriod = theService.substring(0, theService.length() - 1);
		}
		
		try {
		    lh1 = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
		    debugLogger.error("UnknownHostException with host1: " + e.getMessage());
		}
		try {
		    lh2 = InetAddress.getLocalHost(); //Server's inetaddr.
		} catch (UnknownHostException e) {
		    debugLogger.error("UnknownHostException with host3: " + e.getMessage());
		}
		try {
		    hiq3 = InetAddress.getByName(theService); // destination IP's inetaddr
		} catch (UnknownHostException e) {
			debugLogger.error("UnknownHostException with host2: " + e.getMessage());
		}
		try {
		    hiq4 = InetAddress.getByName(serviceThatStillHasThePeriod).getHostName(); // destination IP, trailing period removed
		} catch (UnknownHostException e) {
			debugLogger.error("UnknownHostException with host5: " + e.getMessage());
		}
		
	    debugLogger.debug("Verifying nature of service:");
	    debugLogger.debug("\tHost in question (1): " + theService);
	    debugLogger.debug("\tHost in question (2): " + serviceThatStillHasThePeriod);
	    debugLogger.debug("\tHost in question (3): " + hiq3);
	    debugLogger.debug("\tHost in question (4): " + hiq4);
	    debugLogger.debug("\tLocalhost        (1): " + lh1);
	    debugLogger.debug("\tLocalhost        (2): " + lh2);
	    
	    boolean toret = false;

		if ((theService != null && theService.contains(LOCAL_HOST)) ||
		    (serviceThatStillHasThePeriod != null && serviceThatStillHasThePeriod.contains(LOCAL_HOST)) ||
		    (hiq3 != null && hiq3.toString().contains(LOCAL_HOST)) ||
		    (hiq4 != null && hiq4.contains(LOCAL_HOST)))
		{
			// If LOCAL_HOST appears in theService & variations
			
		    debugLogger.trace("\t\tisLocal: true because hiqX contains " + LOCAL_HOST);
			toret = true;
		}
		else if (lh1 != null && ((theService != null && matchesHostName(theService, lh1)) ||
							     (serviceThatStillHasThePeriod != null && matchesHostName(serviceThatStillHasThePeriod, lh1)) ||
		    				     (hiq3 != null && matchesHostName(hiq3.toString().split("/")[0], lh1)) ||
		    				     (hiq4 != null && matchesHostName(hiq4, lh1))))
		{
			// Local host name appears in theService?
			
			toret = true;
		}
		else if (lh1 != null && serviceThatStillHasThePeriod != null && lh1.equals(serviceThatStillHasThePeriod))
		{
			// Hostnames of the client and server are the same.
			
            debugLogger.trace("\t\tisLocal: true because lhq == hiq2");
			toret = true;
		}
		else if (lh2 != null && hiq3 != null && hiq3.equals(lh2))
		{
			// InetAdress of client and server are the same.
			
            debugLogger.trace("\t\tisLocal: true because hiq3 == lh2");
			toret = true;
		}
		else
		{
		    debugLogger.trace("\t\tisLocal: false");
		}
		
	    debugLogger.debug("\t\t" + theService + " is apparently " + (toret ? "local" : "remote"));
		
		
		return toret;
	}

	/**
	 * Matches case-insensitively either the full name or a dotted extension of it: with host name
	 * "pc1", both "PC1" and "pc1.lab.local" match, but "pc10" does not.
	 */
	private static boolean matchesHostName(String candidate, String hostName)
	{
		String c = candidate.toLowerCase();
		String h = hostName.toLowerCase();
		return c.equals(h) || c.startsWith(h + ".");
	}
}
