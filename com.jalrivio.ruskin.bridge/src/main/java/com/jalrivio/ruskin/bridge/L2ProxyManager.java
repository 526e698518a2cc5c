/*
 * Mirrors instrument events broadcast by the server into the local instrument registry, wrapping
 * every added server model in a ClientL2Model. Constructing the object subscribes it to the server
 * event listener manager, which getInstance does on its first call. Added instruments are named,
 * flagged, registered and started in that order. Finishing initialisation and removal both look
 * instruments up by service name.
 */
package com.jalrivio.ruskin.bridge;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.events.IServerBroadcastEventListener;
import com.jalrivio.ruskin.L2.events.ServerEvent;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2ServerModel;

import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class L2ProxyManager implements IServerBroadcastEventListener {
	public Logger debugLogger = Log4JLogger.getServerLogger();
	/**
	 * Obtained from the LocalInstrumentManager singleton, the same registry source that
	 * L1ProxyManager uses.
	 */
	private InstrumentRegistry instrumentregistry = (InstrumentRegistry) LocalInstrumentManager.getSingleton().getRegistry();
	private static L2ProxyManager singleton = null;

	/**
	 * Lazily creates the shared object; only the first call constructs it and so subscribes to
	 * events.
	 */
	public static L2ProxyManager getInstance() {
		if (L2ProxyManager.singleton == null)
			L2ProxyManager.singleton = new L2ProxyManager();
		return L2ProxyManager.singleton;
	}

	public L2ProxyManager() {
		debugLogger.error("STARTING...");
		ServerEvent.getListenerManager().addListenerObject(this);
	}

	public void shutdown() {
		debugLogger.error("Shutdown called on BridgeManager");
	}

	public void instrumentAdded(L2ServerModel model, HashMap map) {
		debugLogger.fatal("Instrument added");
		IInstrument instrument = null;
		try {
			instrument = new ClientL2Model(model, map);
			instrument.initialise();
			debugLogger.debug("connecting to " + instrument.getInstrumentName());
			// A missing serviceName falls back to the instrument name, which is read after
			// initialise has run.
			if (!map.containsKey("serviceName")) {
				instrument.setServiceName(instrument.getInstrumentName());
				debugLogger.info("***** Setting (" + instrument.getModel() + " " + instrument.getSerialID() + ") ");
			} else {
				String serviceName = (String) map.get("serviceName");
				debugLogger.info("***** Setting (" + instrument.getModel() + " " + instrument.getSerialID() + ") " + serviceName);
				instrument.setServiceName(serviceName);
			}

			// Unlike L1ProxyManager, the isInitialising value is applied before registration, so
			// the registered instrument already carries it.
			if (map.containsKey("isInitialising")) {
				instrument.setisInitialising((Boolean) map.get("isInitialising"));
			}
			instrument.setLocal(true);
			instrument.setConnected(true);
			instrument.setConnectionTime(new Date());
			instrumentregistry.addInstrument(instrument);
			// startup runs only after the instrument is in the registry.
			instrument.startup();
		} catch (MalformedURLException e) {
			debugLogger.error(e.getMessage());
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
	}

	/**
	 * Records whether the instrument is supported and clears its initialising flag; a null lookup
	 * or an instance that is not a ClientL2Model fails the instanceof test and the call does
	 * nothing.
	 */
	public void instrumentFinishedInitialisation(String serviceName, Boolean isSupported) {
		IInstrument inst = instrumentregistry.getInstrumentByServiceName(serviceName);

		if (inst instanceof ClientL2Model) {
			((ClientL2Model) inst).setIsSupported(isSupported);
			((ClientL2Model) inst).setisInitialising(false);
		}
	}

	/**
	 * Removal is by service name; an unknown name is logged as a warning.
	 */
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
