/*
 * Mirrors instrument events broadcast by the server into the registry held by MLMManager, wrapping
 * each added server model in a ClientMLMModel. Constructing the object subscribes it to the server
 * event listener manager, which getInstance does on its first call. Added instruments are started
 * and then registered; removal looks them up by service name.
 */
package com.jalrivio.ruskin.bridge;

import com.jalrivio.ruskin.MLM.events.IServerBroadcastEventListener;
import com.jalrivio.ruskin.MLM.events.ServerEvent;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.core.mlm.ClientMLMModel;
import com.jalrivio.ruskin.core.mlm.IMLMRegistry;
import com.jalrivio.ruskin.core.mlm.MLMManager;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.MLMServerModel;

import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class MLMProxyManager implements IServerBroadcastEventListener {
	public Logger debugLogger = Log4JLogger.getServerLogger();
	/**
	 * Fetched once from the MLMManager singleton, separate from the LocalInstrumentManager
	 * registry that the other proxy managers use.
	 */
	private IMLMRegistry mlmRegistry = MLMManager.getSingleton().getRegistry();
	private static MLMProxyManager singleton = null;

	public static MLMProxyManager getInstance() {
		if (MLMProxyManager.singleton == null)
			MLMProxyManager.singleton = new MLMProxyManager();
		return MLMProxyManager.singleton;
	}

	public MLMProxyManager() {
		debugLogger.error("STARTING...");
		ServerEvent.getListenerManager().addListenerObject(this);
	}

	public void shutdown() {
		debugLogger.error("Shutdown called on BridgeManager");
	}

	public void instrumentAdded(MLMServerModel model, HashMap map) {
		debugLogger.fatal("Instrument added");
		IInstrument instrument = null;
		try {
			instrument = new ClientMLMModel(model, map);
			instrument.initialise();
			// The service name comes straight from the map with no fallback, so a missing key
			// passes null.
			instrument.setServiceName((String) map.get("serviceName"));
			instrument.setLocal(true);
			instrument.setConnected(true);
			instrument.setConnectionTime(new Date());
			// Here startup runs before addInstrument, so the registry gains the instrument only if
			// startup returns without throwing.
			instrument.startup();
			mlmRegistry.addInstrument(instrument);
		} catch (MalformedURLException e) {
			debugLogger.error(e.getMessage());
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
	}

	/**
	 * An unknown service name is logged as a warning and nothing is removed.
	 */
	public void instrumentRemoved(String serviceName) {
		debugLogger.info("Trying to remove <" + serviceName + ">");
		IInstrument inst = mlmRegistry.getInstrumentByServiceName(serviceName);
		if (inst != null) {
			mlmRegistry.removeInstrument(inst);
		} else {
			debugLogger.warn("Instrument with serviceName <" + serviceName + "> was not in registry and could not be removed");
		}
	}

}
