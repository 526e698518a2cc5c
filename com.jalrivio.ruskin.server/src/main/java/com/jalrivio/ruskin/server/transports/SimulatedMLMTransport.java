/*
 * Hosts a simulated MLM instrument, an RBRSimulatedMLM built from a HEMDescription, as a transport
 * with no real port behind it. The constructor enables the transport at once, which connects the
 * simulated instrument, and disable shuts that instrument down. The search, timing and port
 * accessors do nothing or return null. The reported name is "Simulated" followed by the index.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.instruments.HEMDescription;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.detection.IRBRIntrumentDetection;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.RBRSimulatedMLM;

import java.util.Date;

import org.apache.log4j.Logger;

public class SimulatedMLMTransport extends AbstractTransport {

	private Logger debugLogger = Log4JLogger.getServerLogger();

	String name;
	HEMDescription id;
	Integer index;

	public SimulatedMLMTransport(HEMDescription id, Integer index) {
		super();
		this.id = id;
		this.name = id.getModel();
		this.index = index;
		// Enabling in the constructor connects the simulated instrument as soon as the transport
		// exists.
		enable();
	}

	public void enable()
	{
		isenabled = true;
		setStatus(TransportEnum.ENABLED);
		// This fills the name field only. getName reports the index instead.
		name = id.getModel() + " " + id.getSerialNumber().toString();
		connectInstrument(new RBRSimulatedMLM(id, this));
	}

	public void disable()
	{
		// The cast relies on the instrument being the RBRSimulatedMLM that enable connected.
		if (instrument != null) {
			((RBRSimulatedMLM)instrument).shutdown();
			instrument = null;
		}
		isenabled = false;
		setStatus(TransportEnum.DISABLED);
		isconnected = false;
		debugLogger.error("Not dealing with SLM yet!");
	}

	@Override
	public void startSearch() {
	}

	@Override
	public void stopSearch() {
		// There is no search to stop, so this only clears the connected flag.
		isconnected = false;
	}

	@Override
	public Date getLastHeardFrom() {
		return null;
	}

	@Override
	public Date getLastSpokenTo() {
		return null;
	}

	@Override
	public IPortIO getPortIO() {
		return null;
	}

	@Override
	public String getName() {
		// Built from the index, so two simulators of the same model still get distinct names.
		return "Simulated" + index;
	}

	@Override
	public void removeFromBlacklist() {
	}

	@Override
	public boolean supportsVariableBaud() {
		return false;
	}

	@Override
	public boolean isConnectedViaNetwork() {
		return false;
	}

	@Override
	public void shutdown() {
		return;
	}

	@Override
	public void setAttachedServer(IRBRIntrumentDetection d) {
		return;
	}
}
