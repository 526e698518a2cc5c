/*
 * Hosts one simulated instrument as a transport with no real port behind it, and the constructor
 * used decides which instrument. A LoggerDescription gives an RBRSimulatedLogger, and an
 * L2Description gives a SimulatedL2. Each constructor sets the public flag from its description
 * and enables the transport at once, which connects the instrument. disable shuts the instrument
 * down and clears the flags. The search and port accessors do nothing or return null.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.detection.IRBRIntrumentDetection;
import com.jalrivio.ruskin.server.rbrinstrument.logger.RBRSimulatedLogger;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.SimulatedL2;

import java.util.Date;

import org.apache.log4j.Logger;

public class SimulatedTransport extends AbstractTransport {

	private Logger debugLogger = Log4JLogger.getServerLogger();

	String name;
	LoggerDescription id;
	/**
	 * Exactly one of id and description is set, depending on the constructor, and enable chooses
	 * which instrument to build by whether id is null.
	 */
	L2Description description;
	Integer index;

	public SimulatedTransport(LoggerDescription id, Integer index) {
		super();
		this.id = id;
		this.name = (String)id.read(LDKey.MODEL);
		this.index = index;
		// The ISPUBLIC entry is read as a Boolean, so the description must hold one under that
		// key.
		setPublic((Boolean)id.read(LDKey.ISPUBLIC));
		enable();
	}

	public SimulatedTransport(L2Description description, Integer index) {
		super();
		this.description=description;
		this.name = description.getModel();
		this.index = index;
		setPublic(description.isPublic());
		enable();
	}

	public void enable()
	{
		isenabled = true;
		setStatus(TransportEnum.ENABLED);
		// A null id means the L2Description constructor was used.
		if(id!=null){
			// Builds the name from the model followed by the serial number, for example "M 1234"
			// for model "M" and serial 1234. getName does not use it.
			name = id.read(LDKey.MODEL) + " " + id.read(LDKey.SERIALNUMBER).toString();
			connectInstrument(new RBRSimulatedLogger(id, this));
		} else {
			name = description.getModel() + " " + description.getSerialID();
			connectInstrument(new SimulatedL2(description,this));
		}
	}

	public void disable()
	{
		if (instrument != null) {
			// The instrument is shut down and dropped, so a later enable connects a fresh one.
			instrument.shutdown();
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
		// Only the connected flag is cleared, because there is no search thread.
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
		// Named by index, like SimulatedMLMTransport, so names stay distinct across simulators.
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
