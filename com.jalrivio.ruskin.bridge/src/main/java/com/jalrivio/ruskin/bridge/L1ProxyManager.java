/*
 * Mirrors instrument events broadcast by the server into the local instrument registry.
 * Constructing the object subscribes it to the server event listener manager, so the first
 * getInstance call is what starts listening. instrumentAdded builds a client model from the server
 * model and property map, names it, marks it local and connected, registers it and starts it. The
 * other two handlers find instruments by service name in that same registry.
 */
package com.jalrivio.ruskin.bridge;

import com.jalrivio.ruskin.L1.events.IServerBroadcastEventListener;
import com.jalrivio.ruskin.L1.events.ServerEvent;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.factory.ClientFactoryModel;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.server.rbrinstrument.logger.L1ServerModel;

import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class L1ProxyManager implements IServerBroadcastEventListener {
	public Logger debugLogger = Log4JLogger.getServerLogger();
	/**
	 * Looked up once per object from the LocalInstrumentManager singleton; every add, lookup and
	 * removal in this class goes through this one registry.
	 */
	private InstrumentRegistry instrumentregistry = (InstrumentRegistry) LocalInstrumentManager.getSingleton().getRegistry();
	private static L1ProxyManager singleton = null;

	/**
	 * Lazily creates the shared object on the first call; later calls return it without
	 * subscribing again.
	 */
	public static L1ProxyManager getInstance() {
		if (L1ProxyManager.singleton == null)
			L1ProxyManager.singleton = new L1ProxyManager();
		return L1ProxyManager.singleton;
	}

	public L1ProxyManager() {
		debugLogger.error("STARTING...");
		ServerEvent.getListenerManager().addListenerObject(this);
	}

	/**
	 * Only writes a log entry; the object stays subscribed to server events.
	 */
	public void shutdown() {
		debugLogger.error("Shutdown called on BridgeManager");
	}

	public void instrumentAdded(L1ServerModel model, HashMap map) {
		debugLogger.fatal("Instrument added");
		IInstrument instrument = null;
		try {
			// A true isFactory value gives a factory model; false or no entry gives a logger model.
			if (Boolean.TRUE.equals(map.get("isFactory"))) {
				instrument = new ClientFactoryModel(model, map);
			} else {
				instrument = new ClientLoggerModel(model, map);
			}
			// Runs before getInstrumentName is read below, since that name can become the service
			// name.
			instrument.initialise();

			debugLogger.debug("connecting to " + instrument.getInstrumentName());

			// With no serviceName key the instrument name is used; a map holding serviceName
			// "probe-1" gives "probe-1" instead.
			if (!map.containsKey("serviceName")) {
				instrument.setServiceName(instrument.getInstrumentName());
				debugLogger.info("***** Setting (" + instrument.getModel() + " " + instrument.getSerialID() + ") ");
			} else {
				String serviceName = (String) map.get("serviceName");

				debugLogger.info("***** Setting (" + instrument.getModel() + " " + instrument.getSerialID() + ") " + serviceName);

				instrument.setServiceName(serviceName);
			}
			// These values are set before addInstrument, so the registry receives an instrument
			// already marked local and connected, with a connection time.
			instrument.setLocal(true);
			instrument.setConnected(true);
			instrument.setConnectionTime(new Date());
			instrumentregistry.addInstrument(instrument);
			// Applied only when the key is present, and only after registration; startup then runs
			// last.
			if (map.containsKey("isInitialising")) {
				instrument.setisInitialising((Boolean) map.get("isInitialising"));
			}
			instrument.startup();
		} catch (MalformedURLException e) {
			debugLogger.error(e.getMessage());
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
	}

	/**
	 * Clears the initialising flag on the registered instrument; an unknown service name is only
	 * logged.
	 */
	public void instrumentFinishedInitialisation(String serviceName) {
		IInstrument inst = instrumentregistry.getInstrumentByServiceName(serviceName);
		if (inst != null) {
			inst.setisInitialising(false);
		} else {
			debugLogger.warn("Instrument with serviceName <" + serviceName + "> was not in registry");
		}
	}

	public void instrumentRemoved(String serviceName) {
		debugLogger.info("Trying to remove <" + serviceName + ">");
		IInstrument inst = instrumentregistry.getInstrumentByServiceName(serviceName);
		if (inst != null) {
			instrumentregistry.removeInstrument(inst);
		} else {
			debugLogger.warn("Instrument with serviceName <" + serviceName + "> was not in registry and could not be removed");
		}
	}

}
