/*
 * Wraps one MLM instrument for the server, describing it as a DNS-SD service that is not public
 * and is kept to the local host, and passing most calls straight through to the instrument. Model,
 * serial ID and firmware version are read from the instrument on first use and then cached in
 * fields. Detection calls instrumentFound, which builds a state machine whose clock is seeded from
 * the instrument; getTime and setTime use that clock, so they need instrumentFound to have run
 * first. instrumentLost interrupts and drops the state machine and shuts the instrument down
 * unless it is simulated. The RPC channel lives in a volatile field so a value stored by one
 * thread is seen by others.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.instruments.HEMDescription;
import com.jalrivio.ruskin.instruments.SSMDescription;
import com.jalrivio.ruskin.server.common.IRBRBonjourService;
import com.jalrivio.ruskin.server.common.ServerClientChannel;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.detection.IRBRIntrumentDetection;
import com.jalrivio.ruskin.server.rbrinstrument.logger.FSMLoggerModel;

import gnu.io.UnsupportedCommOperationException;

import java.util.Date;

import org.apache.log4j.Logger;

public class ServerMLMModel implements IRBRBonjourService, IRBRIntrumentDetection
{
	/**
	 * Server-wide log4j logger; instrumentLost writes the name of its caller here.
	 */
	private Logger debugLogger = Log4JLogger.getServerLogger();

	private Integer loggerConnectTimeout = 6000;

	/**
	 * Public and reassignable. The constructor dereferences it at once, so a null instrument fails
	 * at construction, and every delegating method below calls through it.
	 */
	public IRBRMLM instrument;
	/**
	 * iskeptawake is set true by the constructor and is not changed in this class; isKeptAwake
	 * unboxes it.
	 */
	private Boolean ispublic, iskeptawake;
	/**
	 * Fixed at construction from the instrument's runtime type; instrumentLost reads it to decide
	 * whether to shut the instrument down.
	 */
	private Boolean issimulated;

	/**
	 * Lazy caches for the instrument's details; null means not yet read, so the getters below ask
	 * the instrument while these stay null.
	 */
	private String model, serialID;;
	private Double firmwareVersion;
	private SleepStatus sleepStatus = SleepStatus.AWAKE; // all MLM instruments

	/**
	 * Written by setRPCChannel or activateChannel and read by getRPCChannel, possibly on different
	 * threads; volatile makes a new channel visible to readers.
	 */
	private volatile ServerClientChannel channel;

	/**
	 * State machine that holds the clock for getTime and setTime; it is null before
	 * instrumentFound and again after instrumentLost.
	 */
	private FSMLoggerModel fsm;

	/**
	 * Needs a non-null instrument because isPublic is read straight away; an RBRSimulatedMLM, or
	 * any subclass of it, is flagged as simulated.
	 */
	public ServerMLMModel(IRBRMLM instrument)
	{
		this.instrument = instrument;
		this.iskeptawake = true; // if using the MLM, it's being kept awake as part of this
		this.ispublic = this.instrument.isPublic();
		if (this.instrument instanceof RBRSimulatedMLM)
		{
			this.issimulated = true;
		} else
		{
			this.issimulated = false;
		}
	}

	public IRBRMLM getInstrument()
	{
		return instrument;
	}

	/**
	 * Each call makes a new channel bound to this model and activates it, replacing whatever
	 * setRPCChannel stored.
	 */
	private final void activateChannel()
	{
		this.channel = new ServerClientChannel(this);
		this.channel.activate();
	}

	/**
	 * Creates the state machine and sets its clock from the instrument, for getTime and setTime. Its
	 * loop drives only an MLMServerModel, so it is not started here.
	 * 
	 * @throws InstrCommException
	 */
	@Override
	public final void instrumentFound() throws InstrCommException
	{
		this.fsm = new FSMLoggerModel((MLMServerModel) null);
		// Seeds the machine's clock with the instrument clock as read now; getTime later reads the
		// machine, not the instrument.
		this.fsm.setFSMTime(this.instrument.getHEMClock());
	}

	@Override
	public final void instrumentLost()
	{
		// A new exception is built only to capture the stack: element 0 is this method and element
		// 1 its caller, whose method name is logged.
		StackTraceElement[] list = (new Exception()).getStackTrace();
		debugLogger.info("Called by: " + list[1].getMethodName());
		// The null check lets this run before instrumentFound or more than once without failing;
		// after fsm is cleared, getTime and setTime throw NullPointerException until
		// instrumentFound runs again.
		if (this.fsm != null)
		{
			this.fsm.interrupt();
			this.fsm = null;
		}
		// Only a real instrument gets shutdown(); a simulated one is left as it is.
		if (this.instrument != null && !this.issimulated)
		{
			this.instrument.shutdown();
		}
	}

	/**
	 * Reports false if the connection check is interrupted, instead of passing the
	 * InterruptedException on.
	 */
	public final Boolean isConnected()
	{
		try
		{
			return this.instrument.isConnected();
		} catch (InterruptedException e)
		{
			return false;
		}
	}

	/**
	 * Fills the three caches through their getters; each getter asks the instrument only when its
	 * field is still null.
	 */
	private void readInstrumentDetails() throws InstrCommException
	{
		this.getHEMModel();
		this.getHEMSerialID();
		this.getHEMFirmwareVersion();
	}

	public String[] getSupportedChannels()
	{
		return this.instrument.getSupportedChannels();
	}

	public final ServerClientChannel getRPCChannel()
	{
		return this.channel;
	}

	/**
	 * @param channel
	 *            the rpcChannel to set
	 */
	public final void setRPCChannel(ServerClientChannel channel)
	{
		this.channel = channel;
	}

	public final Boolean isSimulated()
	{
		return this.issimulated;
	}

	@Override
	public final Boolean isPublic()
	{
		return false; // this is never a public view - only used internally
	}

	@Override
	public final String getServiceName()
	{
		// Reads model and serial from the instrument each time rather than from the cached fields;
		// for model "M" and serial "123" the name is "M 123".
		return this.instrument.getHEMModel() + " " + this.instrument.getHEMSerialID().toString();
	}

	@Override
	public final String getDNSSDResource()
	{
		// DNS-SD service type: service name _rbrmlm over TCP.
		return "_rbrmlm._tcp";
	}

	public final Date getLastSpokenTo()
	{
		return this.instrument.getLastSpokenTo();
	}

	public final Date getLastHeardFrom()
	{
		return this.instrument.getLastHeardFrom();
	}

	@Override
	public Boolean advertiseOnlyOnLocalHost()
	{
		return true;
	}

	@Override
	public SleepStatus getInstrumentSleepStatus()
	{
		// Reports AWAKE without asking the instrument.
		return SleepStatus.AWAKE;
	}

	@Override
	public Boolean isStreaming() throws Exception
	{
		// Reports false without asking the instrument, whatever its state.
		return false; // MLMs never stream
	}

	@Override
	public Boolean isSupported()
	{
		return true;
	}

	/**
	 * Asks the instrument only while the cache is null; if the instrument returns null, the next
	 * call asks again.
	 */
	public String getHEMModel()
	{
		if (this.model == null)
		{
			this.model = this.instrument.getHEMModel();
		}
		return this.model;
	}

	/**
	 * Same lazy caching as getHEMModel: a null answer from the instrument is not cached.
	 */
	public String getHEMSerialID()
	{
		if (this.serialID == null)
		{
			this.serialID = this.instrument.getHEMSerialID();
		}
		return this.serialID;
	}

	/**
	 * Same lazy caching as getHEMModel, applied to the firmware version.
	 */
	public final Double getHEMFirmwareVersion()
	{
		if (this.firmwareVersion == null)
		{
			this.firmwareVersion = this.instrument.getHEMFirmwareVersion();
		}
		return this.firmwareVersion;
	}

	@Override
	public Class getExposedMethodsClass()
	{
		return RBRMLMExposedMethods.class;
	}

	@Override
	public String getName()
	{
		return "RBRMLM";
	}

	public HEMDescription getHEMDetails()
	{
		return this.instrument.getHEMDetails();
	}

	/**
	 * The SSM methods from here on pass the SSM ID through unchanged; checks on the ID and the
	 * declared exceptions come from the instrument call.
	 */
	public SSMDescription getSSMDetails(String SSMID) throws InstrCommException
	{
		return this.instrument.getSSMDetails(SSMID);
	}

	public Integer getSSMBaud(String SSMID) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		return this.instrument.getSSMBaud(SSMID);
	}

	public Integer getHEMBaud()
	{
		return this.instrument.getHEMBaud();
	}

	public Double getHEMChannelTimeout() throws InstrCommNullReturnException, InstrCommUnknownCommandException
	{
		return this.instrument.getHEMChannelTimeout();
	}

	public Double getHEMSleepTimeout() throws InstrCommNullReturnException, InstrCommUnknownCommandException
	{
		return this.instrument.getHEMSleepTimeout();
	}

	/**
	 * The HEM setters from here on forward their value unchanged; range checks and exceptions come
	 * from the instrument.
	 */
	public void setHEMSleepTimeout(Double HEMTimeout) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setHEMSleepTimeout(HEMTimeout);
	}

	public void setHEMChannelTimeout(Double chTimeout) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setHEMChannelTimeout(chTimeout);
	}

	public void setSSMSleepTimeout(String sSMID, Double milliseconds) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setSSMSleepTimeout(sSMID, milliseconds);
	}

	public void setSSMBaud(String sSMID, Integer baud) throws InstrCommException, UnsupportedCommOperationException, RBRIllegalArgumentException
	{
		this.instrument.setSSMBaud(sSMID, baud);
	}

	public Boolean isGetSSMDetailsFinished(String SSMID) throws InstrCommException
	{
		return this.instrument.isGetSSMDetailsFinished(SSMID);
	}

	public void startGettingSSMDetails(String SSMID) throws RBRIllegalArgumentException
	{
		this.instrument.startGettingSSMDetails(SSMID);
	}

	public void startSSMDiscovery()
	{
		this.instrument.startSSMDiscovery();
	}

	public void setSSMLoggerIDEnable(String sSMID, Boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setSSMLoggerIDEnable(sSMID, enable);
	}

	public void setSSMMaxRetryCount(String sSMID, Integer count) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setSSMMaxRetryCount(sSMID, count);
	}

	public void setSSMMaxCharacters(String sSMID, Integer maxChars) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setSSMMaxCharacters(sSMID, maxChars);
	}

	public void setSSMSendCharHex(String sSMID, String triggerCharHex) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setSSMSendCharHex(sSMID, triggerCharHex);
	}

	public void setSSMSendCharEnable(String sSMID, Boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setSSMSendCharEnable(sSMID, enable);
	}

	public void setSSMSendCharAndEnable(String sSMID, Boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setSSMSendCharAndEnable(sSMID, enable);
	}

	public void setSSMCharTimeout(String sSMID, Double milliseconds) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setSSMCharTimeout(sSMID, milliseconds);
	}

	public void setSSMCharTimeoutEnable(String sSMID, Boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setSSMCharTimeoutEnable(sSMID, enable);
	}

	public void setSSMEscapeCharHex(String sSMID, String escapeCharHex) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setSSMEscapeCharHex(sSMID, escapeCharHex);
	}

	public void setSSMEscapeCharCount(String sSMID, Integer count) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setSSMEscapeCharCount(sSMID, count);
	}

	public void setSSMRequestAckEnable(String sSMID, Boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setSSMRequestAckEnable(sSMID, enable);
	}

	public void setSSMDisplayAckEnable(String sSMID, Boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setSSMDisplayAckEnable(sSMID, enable);
	}

	public void setSSMDisplayNAckEnable(String sSMID, Boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setSSMDisplayNAckEnable(sSMID, enable);
	}

	public void setHEMPollEnable(Boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException
	{
		this.instrument.setHEMPollEnable(enable);
	}

	public void setHEMPollIntervalTime(Integer milliseconds) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setHEMPollIntervalTime(milliseconds);
	}

	public void setHEMMaxRetryCount(Integer retryCount) throws InstrCommNullReturnException, InstrCommUnknownCommandException
	{
		this.instrument.setHEMMaxRetryCount(retryCount);
	}

	public void setHEMMaxCharacters(Integer maxChars) throws InstrCommNullReturnException, InstrCommUnknownCommandException
	{
		this.instrument.setHEMMaxCharacters(maxChars);
	}

	public void setHEMSendCharHex(String triggerCharHex) throws InstrCommNullReturnException, InstrCommUnknownCommandException
	{
		this.instrument.setHEMSendCharHex(triggerCharHex);
	}

	public void setHEMSendCharEnable(Boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException
	{
		this.instrument.setHEMSendCharEnable(enable);
	}

	public void setHEMSendCharAndEnable(Boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException
	{
		this.instrument.setHEMSendCharAndEnable(enable);
	}

	public void setHEMCharTimeout(Double milliseconds) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setHEMCharTimeout(milliseconds);
	}

	public void setHEMCharTimeoutEnable(Boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException
	{
		this.instrument.setHEMCharTimeoutEnable(enable);
	}

	public void setHEMEscapeCharHex(String escapeCharHex) throws InstrCommNullReturnException, InstrCommUnknownCommandException
	{
		this.instrument.setHEMEscapeCharHex(escapeCharHex);
	}

	public void setHEMEscapeCharCount(Integer count) throws InstrCommNullReturnException, InstrCommUnknownCommandException
	{
		this.instrument.setHEMEscapeCharCount(count);
	}

	public void setHEMRequestAckEnable(Boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException
	{
		this.instrument.setHEMRequestAckEnable(enable);
	}

	public void setHEMDisplayAckEnable(Boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException
	{
		this.instrument.setHEMDisplayAckEnable(enable);
	}

	public void setHEMDisplayNAckEnable(Boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException
	{
		this.instrument.setHEMDisplayNAckEnable(enable);
	}

	public void setHEMBaud(Integer baud) throws InstrCommException, UnsupportedCommOperationException, RBRIllegalArgumentException
	{
		this.instrument.setHEMBaud(baud);
	}

	/**
	 * Returns the state machine's clock converted to a Date, not a fresh read from the instrument;
	 * fsm must be set, so instrumentFound has to have run and instrumentLost not since.
	 */
	public Date getTime() throws InstrCommException
	{
		return this.fsm.getFSMTime().toDate();
	}

	public void setTime(Date date) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		// The machine clock is set before the instrument clock, so if setHEMClock throws, the
		// machine already holds the new time while the instrument does not.
		this.fsm.setFSMTime(date);
		this.instrument.setHEMClock(date);
	}

	public void setSSMGID(String sSMID, Integer groupID, Integer gid) throws InstrCommNullReturnException, InstrCommUnknownCommandException,
			RBRIllegalArgumentException
	{
		this.instrument.setSSMGID(sSMID, groupID, gid);
	}

	public void setHEMHardwareFlowControlEnable(Boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException
	{
		this.instrument.setHEMHardwareFlowControlEnable(enable);
	}

	public Boolean isSSMDiscoveryFinished() throws InstrCommException
	{
		return this.instrument.isSSMDiscoveryFinished();
	}

	public void setHEMPollLatency(Integer milliseconds) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		this.instrument.setHEMPollLatency(milliseconds);
	}

	/**
	 * Pinging is turned off before polling starts; nothing in this method turns it back on, so
	 * that needs a later setFSMOKToPing(true).
	 */
	public void startPolling()
	{
		this.setFSMOKToPing(false);
		this.instrument.startPolling();
	}

	public Boolean isPollingFinished() throws InstrCommException
	{
		return this.instrument.isPollingFinished();
	}

	public Object[] getPollingResults() throws InstrCommException
	{
		return this.instrument.getPollingResults();
	}

	/**
	 * No work is done here; the instrument comes ready from the constructor and the clock is set
	 * by instrumentFound.
	 */
	@Override
	public void startup() throws InstrCommException
	{
	}

	/**
	 * Returns a primitive, unboxing iskeptawake, which the constructor sets so it is not null.
	 */
	public boolean isKeptAwake()
	{
		return this.iskeptawake;
	}

	public Double getHEMBatteryVoltage() throws InstrCommException
	{
		return this.instrument.getHEMBatteryVoltage();
	}

	public Double getSSMBatteryVoltage(String sSMID) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
	{
		return this.instrument.getSSMBatteryVoltage(sSMID);
	}

	public Boolean isConnectedViaNetwork()
	{
		return this.instrument.isConnectedViaNetwork();
	}

	@Override
	public Boolean isInitialising()
	{
		// Reports false in every case; no set-up step in this class is tracked as in progress.
		return false;
	}

	public boolean isPingingEnabled()
	{
		return this.instrument.isPingingEnabled();
	}

	/**
	 * Passes the flag to the instrument unchanged; startPolling calls this with false.
	 */
	public void setFSMOKToPing(boolean enabled)
	{
		this.instrument.setFSMOKToPing(enabled);
	}
}
