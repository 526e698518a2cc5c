/*
 * Listens for Bonjour (mDNS) services of type _tcal._tcp on behalf of a CCalManager. Its single
 * instance is created on the first getSingleton call, starts the browse in its constructor and
 * registers itself as both the browse and the resolve callback.
 */
package com.jalrivio.ruskin.calibration;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;
import com.jalrivio.ruskin.common.Log4JLogger;

import org.apache.log4j.Logger;

public class BonjourCCalServiceListener implements BrowseListener, ResolveListener {

    private Logger debugLogger = Log4JLogger.getClientLogger();

    private static BonjourCCalServiceListener SINGLETON = null;

    private final CCalManager ccalManager;

    /**
     * The first call creates the instance and starts browsing; later calls return that instance
     * and do not use their argument.
     */
    public static BonjourCCalServiceListener getSingleton(CCalManager ccalManager) {
        if (SINGLETON == null) {
            SINGLETON = new BonjourCCalServiceListener(ccalManager);
        }
        return SINGLETON;
    }


    private BonjourCCalServiceListener(CCalManager ccalManager) {
        this.ccalManager = ccalManager;

        try {
            // Flags 0 and interface index 0 browse on all interfaces, and a null domain uses the
            // default browse domains.
            DNSSD.browse(0, 0, "_tcal._tcp", null, this);
        } catch (DNSSDException e) {
            debugLogger.error("Unable to browse for TCalInstruments: " + e.getMessage());
        }
    }

    @Override
    public void serviceFound(DNSSDService dnssdService, int i, int i1, String s, String s1, String s2) {

    }

    @Override
    public void serviceLost(DNSSDService dnssdService, int i, int i1, String s, String s1, String s2) {

    }

    @Override
    public void operationFailed(DNSSDService dnssdService, int i) {

    }

    @Override
    public void serviceResolved(DNSSDService dnssdService, int i, int i1, String s, String s1, int i2, TXTRecord TXTRecord) {

    }
}
