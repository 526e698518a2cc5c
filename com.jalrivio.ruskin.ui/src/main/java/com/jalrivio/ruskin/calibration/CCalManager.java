/*
 * Keeps one CCalManager that obtains the Bonjour CCal listener singleton when first built, which
 * starts that listener's browse. It also removes CCal instruments from the shared CCalRegistry by
 * service name.
 */
package com.jalrivio.ruskin.calibration;

import com.jalrivio.ruskin.common.Log4JLogger;

import org.apache.log4j.Logger;

/**
 * Owns the Bonjour CCal listener and adds CCal instruments to, or removes them
 * from, the CCalRegistry.
 */
public class CCalManager {

    private Logger debuglogger = Log4JLogger.getClientLogger();

    private static CCalManager SINGLETON = null;

    private BonjourCCalServiceListener bonjourCCalListener = null;

    /**
     * Fetched at construction, so this is the same registry that every other getSingleton caller
     * sees.
     */
    private CCalRegistry registry = CCalRegistry.getSingleton();

    public static CCalManager getSingleton() {
        if (SINGLETON == null) {
            SINGLETON = new CCalManager();
        }
        return SINGLETON;
    }


    private CCalManager() {
        this.bonjourCCalListener = BonjourCCalServiceListener.getSingleton(this);
    }

    public synchronized void connect() {
        ICCalInstrument ccal = null;
        debuglogger.debug("connecting to " + ccal.getServiceName());

        registry.addCCal(ccal);
    }

    public synchronized void disconnect(String serviceName) {
        // An unknown service name leaves the registry unchanged and only logs a warning.
        ICCalInstrument instrument = registry.getInstrumentByServiceName(serviceName);
        if (instrument != null) {
            registry.removeCCal(instrument);
        } else {
            debuglogger.warn("Instrument with serviceName <" + serviceName + "> was not in registry and could not be removed");
        }
    }


}
