/*
 * Turns a TCal service endpoint into an entry in the shared TCal registry, and removes entries by
 * service name. Building the one instance also builds the Bonjour service listener and hands it
 * this object. connect() reads the public hostaddress and port fields, so they must hold the
 * endpoint before it is called.
 */
package com.jalrivio.ruskin.calibration;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.SleepStatus;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

public class TCalListener {
	
	private Logger debuglogger = Log4JLogger.getClientLogger();
	private static TCalListener singleton = null;
	BonjourTCalServiceListener bislistener = null;
	/**
	 * This is set before the constructor body runs. The cast throws ClassCastException if the
	 * manager's registry is of another type.
	 */
	private TCalRegistry instrumentregistry = (TCalRegistry) TCalInstrumentManager.getSingleton().getRegistry();
	Display display;
	public String instrumentName;
	public String hostaddress;
	public Integer port;
	public String serviceName;
	public boolean ispublic;
	public boolean islocal;
	public SleepStatus instrumentSleepStatus;
	/**
	 * The first call builds the instance, and with it the Bonjour listener; later calls return
	 * that same object.
	 */
	public static TCalListener getSingleton() {
		if (singleton == null) {
			singleton = new TCalListener();
		}
		return singleton;
	}

	/**
	 * Creates service listener for TCal instruments
	 */
	
	private TCalListener() {
			    debuglogger.debug("create TCalInstrument service listener");
				bislistener = BonjourTCalServiceListener.getSingleton(this);
	}
	
	/**
	 * Instantiates new TCalInstrument object and adds it to TCalRegistry
	 */
	
	public synchronized void connect() {
		
		ITCalInstrument instrumentRef = null;
		debuglogger.info("Connecting to: " + hostaddress + ":" + port);

		// Each call builds a new client. addTCal refuses it if its service name is null or already
		// registered, and stops that client's updates.
		instrumentRef = new ClientTCalModel(hostaddress,port);
		debuglogger.debug("connecting to " + instrumentRef.getServiceName());
		instrumentregistry.addTCal((instrumentRef));
	}
	
	/**
	 * Removes TCalInstrument from TCalRegistry
	 * @param serviceName
	 */

	public synchronized void disconnect(String serviceName) {
		ITCalInstrument instrumentRef = null;
		// A null or unknown name finds nothing, so the method only logs a warning.
		instrumentRef = instrumentregistry.getInstrumentByServiceName(serviceName);
		if (instrumentRef != null) {
			instrumentregistry.removeTCal(instrumentRef);
		} else {
			
			debuglogger.warn("Instrument with serviceName <" + serviceName
					+ "> was not in registry and could not be removed");
		}
	}
	
	/**
	 *  TODO: method not implemented
	 * @param serviceName
	 * @param index
	 */

	public synchronized void disconnect(String serviceName, int index) {
		debuglogger.warn("not implemented!");
	}

	

};
