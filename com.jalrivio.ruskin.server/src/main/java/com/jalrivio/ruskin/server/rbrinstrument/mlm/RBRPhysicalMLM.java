/*
 * Controls an HEM instrument through an MLMCommandHandler built on the transport's port, keeps its
 * settings in cached fields, and relays reads and writes to the SSM instruments reached through
 * it. The constructor attaches an MLMServerModel to the transport, and initialise then runs
 * primary setup (identity, baud, settings, clock), secondary setup (channel list) and finally
 * reports the instrument as found. Every SSM read or write first calls connectToSSM, which keeps
 * the current channel while the HEM channel timeout has not passed and otherwise queries, drops or
 * opens a channel; connectedChannelID and lastHeardFromSSM carry that state between calls. Slow
 * work (SSM details, connecting, discovery, polling) runs on threads started by start* methods;
 * the matching is*Finished method may only be called after its start method, because it reads the
 * thread field that the start method sets.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.instruments.HEMDescription;
import com.jalrivio.ruskin.instruments.SSMDescription;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNoAnswerException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger.RBRUtilities;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.MLMBaudrates;
import com.jalrivio.ruskin.server.transports.ITransport;

import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.joda.time.LocalDateTime;

/**
 * One object per physical HEM; its SSM fields describe only the SSM read or written last, since
 * one set of fields serves every SSM.
 */
public class RBRPhysicalMLM implements IProtocol, IRBRMLM {

	/**
	 * Server-side log4j logger; failures in setup and on worker threads are written here instead
	 * of being thrown.
	 */
	private Logger debugLogger = Log4JLogger.getServerLogger();

	// HEM Data
	private ITransport transport;
	/**
	 * Created in the constructor with a back reference to this object and handed to the transport
	 * as its attached server.
	 */
	private MLMServerModel serverMLMModel;
	/**
	 * The port taken from the transport; the command handler is built on it, and connectToSSM
	 * purges its receiver before talking to an SSM.
	 */
	private IPortIO portIO;
	private MLMCommandHandler commandhandler;

	/**
	 * Identity values start as the constructor arguments and are replaced by whatever isConnected
	 * parses from the instrument's reply.
	 */
	private String model;
	private String serialID;
	private Double firmwareVersion;
	private Boolean developerVersion;
	private String hardwareVersion;
	private MLMBaudrates baudrate;
	/**
	 * HEM settings cache: filled by the *FromHEM reads during doPrimarySetup and by the setHEM*
	 * setters, and null until one of those runs.
	 */
	private Double sleepTimeout;
	private Double channelTimeout;
	private Double batteryVoltage;
	private Boolean hardwareFlowControlEnable;
	private Boolean pollEnable;
	private Integer pollIntervalTime;
	private Integer pollLatency;
	private Integer maxRetryCount;
	private Integer maxCharacters;
	private String sendCharHex;
	private Boolean sendChar;
	private Boolean sendCharAndEnable;
	private Double charTimeout;
	private Boolean charTimeoutEnable;
	private String escapeCharHex;
	private Integer escapeCharCount;
	private Boolean requestAckEnable;
	private Boolean displayAckEnable;
	private Boolean displayNAckEnable;

	// Polling data
	private String[] pollResults = null;

	// Keep track of the latest SSM we're communicating with
	private String connectedChannelID = null;
	/**
	 * Time of the last exchange with the connected SSM; together with channelTimeout it lets
	 * connectToSSM skip the wake-up and query when the channel is still fresh.
	 */
	private Date lastHeardFromSSM = null;

	// SSM Parameters
	private Double ssmFirmwareVersion;
	/**
	 * SSM settings cache; the fields are not keyed by serial, so after talking to a second SSM
	 * they hold a mix of values from both.
	 */
	private Boolean ssmDeveloperVersion;
	private String ssmModel;
	private String ssmSerialID;
	private String ssmHardwareVersion;
	private MLMBaudrates ssmBaud;
	private Double ssmSleepTimeout;
	private Double ssmBatteryVoltage;
	private String ssmLoggerID;
	private Boolean ssmLoggerIDEnable;
	private Integer ssmMaxRetryCount;
	private Integer ssmMaxCharacters;
	private String ssmSendCharHex;
	private Boolean ssmSendChar;
	private Boolean ssmSendCharAndEnable;
	private Double ssmCharTimeout;
	private Boolean ssmCharTimeoutEnable;
	private String ssmEscapeCharHex;
	private Integer ssmEscapeCharCount;
	private Boolean ssmRequestAckEnable;
	private Boolean ssmDisplayAckEnable;
	private Boolean ssmDisplayNAckEnable;
	/**
	 * Three group IDs, indexed group minus one; allocated only in getSSMDetailsFromSSM, which
	 * getSSMGroupID and setSSMGID rely on having run first.
	 */
	private Integer ssmGroupID[];

	/**
	 * Result of the last getSSMDetailsFromSSM run; startGettingSSMDetails clears it so a finished
	 * check can tell a fresh result from an old one.
	 */
	public SSMDescription ssmDescription;
	/**
	 * Cleared through setFSMOKToPing and set back to true after each pollNow.
	 */
	public boolean isPingingEnabled = true;

	/**
	 * Worker threads kept so the matching is*Finished methods can test isAlive.
	 */
	private PopulateSSMDetailsThread populateSSMDetailsThread;
	private ConnectToRBRInstrumentThread connectToRBRLoggerThread;
	private DiscoveryThread discoveryThread;
	private PollThread pollThread;

	/**
	 * Channel list from the last listChannels or discoverAttachedSSMs call; null before either
	 * runs or when the command returned null.
	 */
	private String channels[] = null;

	/**
	 * Order matters: the server model must exist before the transport is told about it, and the
	 * port must come from the transport before the command handler can be built on it.
	 */
	public RBRPhysicalMLM(ITransport transport, String model, String serial,
			Double firmwareVersion) {
		this.transport = transport;
		this.model = model;
		this.serialID = serial;
		this.firmwareVersion = firmwareVersion;

		serverMLMModel = new MLMServerModel(this);
		transport.setAttachedServer(serverMLMModel);

		portIO = transport.getPortIO();
		// A failure to create the command handler is logged and construction is abandoned.
		try {
			this.commandhandler = new MLMCommandHandler(portIO);
		} catch (IOException e) {
			debugLogger.error(e.getMessage());
			throw new IllegalStateException(e.getMessage(), e);
		}

	}

	/**
	 * Both setup steps swallow their own errors, so instrumentFound is always reached, even when
	 * no setting could be read.
	 */
	public void initialise() {
		doPrimarySetup();
		doSecondarySetup();

		try {
			serverMLMModel.instrumentFound();
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
		}
	}

	/**
	 * Do primary setup - stuff we must get initially Any exceptions to
	 * <b>not</b> be thrown by this method
	 */
	public final synchronized void doPrimarySetup() {
		debugLogger.info("**Starting readPrimaryInstrumentParameters");
		// Refreshes model, serial and firmware from the identity reply; its boolean result is
		// ignored here.
		isConnected();
		getBaud();

		try {
			// Refresh the data stored when we connected.
			getHEMChannelTimeout();
			getHEMSleepTimeout();
			getHardwareFlowControlEnableFromHEM();
			getPollEnableFromHEM();
			getPollIntervalTimeFromHEM();
			getPollLatencyFromHEM();
			getBatteryVoltageFromHEM();

			getMaxRetryCountFromHEM();
			getMaxCharactersFromHEM();
			getSendCharHexFromHEM();
			getSendCharFromHEM();
			getSendCharAndEnableFromHEM();
			getCharTimeoutFromHEM();
			getCharTimeoutEnableFromHEM();
			getEscapeCharHexFromHEM();
			getEscapeCharCountFromHEM();
			getRequestAckEnableFromHEM();
			getDisplayAckEnableFromHEM();
			getDisplayNAckEnableFromHEM();
			getHardwareVersionFromHEM();
			// The clock is only moved forward: a HEM clock behind the host is set to the host
			// time, while one ahead of it is left as it is.
			Date hemTime = getHEMClock();
			Date now = new Date();
			if (hemTime.before(now)) {
				setHEMClock(now);
			}
		} catch (InstrCommNullReturnException e) {
			debugLogger.error(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			// Shouldn't happen. The HEM must support these commands
			debugLogger.error(e.getMessage());
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			// Should not happen
			debugLogger.error(e.getMessage());
		}
		debugLogger.info("**Finished readPrimaryInstrumentParameters");
	}

	/**
	 * Do secondary setup - stuff we can get after initialisation
	 * Any exceptions to <b>not</b> be thrown by this method
	 */
	public final synchronized void doSecondarySetup() {
		debugLogger.info("**Starting readSecondaryInstrumentParameters");
		try {
			listChannels();
		} catch (InstrCommNullReturnException e) {
			debugLogger.error(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			// Shouldn't happen. The HEM must support these commands
			debugLogger.error(e.getMessage());
		}
		debugLogger.info("**Finished readSecondaryInstrumentParameters");
	}

	/**
	 * Sends the identity command with a two-second timeout; every communication failure is turned
	 * into an empty reply, so the method answers false instead of throwing.
	 */
	public Boolean isConnected() {
		String aResponse = "";
		try {
			aResponse = commandhandler.command_A_MLM(2);// Using a 2 second
														// timeout
		} catch (InstrCommNoAnswerException e) {
			// Ignore the exception. We got no answer and therefore aren't
			// connected!
			aResponse = "";
		} catch (InstrCommIOException e) {
			debugLogger.error(e.getMessage());
			aResponse = "";
		} catch (InstrCommNullReturnException e) {
			aResponse = "";
		} catch (InstrCommUnknownCommandException e) {
			debugLogger.error(e.getMessage());
			aResponse = "";
		} catch (InstrCommBusyException e) {
			debugLogger.error(e.getMessage());
			aResponse = "";
			} 
		// The transport's search class decides whether the reply is a valid identity; only then is
		// it split on single spaces, with token 1 the model, token 2 the firmware and token 3
		// starting with the serial.
		if (transport.getSearchClass().readInstrumentNameDetails(aResponse)){
			String[] descriptor = aResponse.split(" ");
			model = descriptor[1];
			// Only the first six characters of the fourth token are kept, matching the
			// six-character serial length that the start* methods demand.
			serialID = descriptor[3].substring(0, 6);
			// An X in the firmware token marks a developer build and also stands for the decimal
			// point; for example "1x05" gives developerVersion true and, after upper-casing and
			// replacing X by ".", firmware 1.05.
			developerVersion = descriptor[2].toUpperCase().contains("X");
			descriptor[2] = descriptor[2].toUpperCase().replace("X", ".");
			firmwareVersion = Double.parseDouble(descriptor[2]);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Maps the numeric rate from the HEM onto an MLMBaudrates entry by scanning the values; a
	 * failed read or an unknown rate leaves baudrate unchanged.
	 */
	private synchronized void getBaud() {
		Integer baud = null;
		try {
			baud = commandhandler.command_MLM_BAUD(2);
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
		}
		if (baud != null) {
			for (MLMBaudrates i : MLMBaudrates.values()) {
				if (i.getBaud().equals(baud)) {
					baudrate = i;
					break;
				}
			}
		}
	}

	/**
	 * Null-safe because baudrate stays null until getBaud finds a matching entry.
	 */
	public Integer getHEMBaud() {
		return baudrate == null ? null : baudrate.getBaud();
	}

	public void shutdown() {
		debugLogger.warn("Instrument shutdown");
		transport.disconnectInstrument();
	}

	public Double getHEMFirmwareVersion() {
		return firmwareVersion;
	}
	
	public Boolean isHEMDeveloperVersion() {
		return developerVersion;
	}

	public Date getLastHeardFrom() {
		return transport.getLastHeardFrom();
	}

	public Date getLastSpokenTo() {
		return transport.getLastSpokenTo();
	}


	public String getHEMModel() {
		return model;
	}

	public String getHEMSerialID() {
		return serialID;
	}

	/**
	 * Uses the cached identity; it is only as current as the last constructor or isConnected call.
	 */
	public String getInstrumentName() {
		return model + " " + serialID.toString();
	}

	/**
	 * These three interface members have no behaviour for this instrument: the getters return null
	 * and the setter ignores its argument.
	 */
	public Boolean getWakeupFirst() { return null; }
	public void setWakeupFirst(Boolean bool) { }
	
	public Boolean isPublic() { return null; }


	/**
	 * Always answers false; SSM connections go through connectToSSM instead.
	 */
	@Override
	public Boolean connectToInstrument(String connectionType, int timeoutMS) {
		return false;
	}


	/**
	 * The channel ID is the SSM serial. Fast path: same channel and less than channelTimeout
	 * seconds since the last exchange returns true without any traffic. Example: channelTimeout
	 * 30.0 gives 30000 ms, so a call 12000 ms after the last exchange returns at once, while one
	 * at 31000 ms goes on to wake and query the HEM.
	 */
	public Boolean connectToSSM(String channelID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		// do we currently have any SSM connected?
		if (connectedChannelID != null) {
			if (connectedChannelID.equals(channelID)) {
				// we are already talking to this channel
				// Do we think we need to refresh our connection?
				if (lastHeardFromSSM != null && channelTimeout != null) {
					Date now = new Date();
					Integer timeout = (int) (channelTimeout * 1000);
					if ((now.getTime() - lastHeardFromSSM.getTime()) < timeout) {
						// We're still talking.
						return true;
					}
				}
			} else {
				// We're talking to another channel. Disconnect
				connectedChannelID = null;
				lastHeardFromSSM = null;
			}
		}

		// Do we need to reconnect?
		portIO.purgeReceiver();
		commandhandler.send_wakeup();
		// Just in case we are still talking.
		String[] ssms = commandhandler.command_MLM_XQ();

		// Remember when we communicated with this instrument
		lastHeardFromSSM = new Date();
		// Was it our channel
		if (ssms.length == 2) {
			if (ssms[1].equals((channelID))) {
				// Wow! we are still connected. All is good
				connectedChannelID = channelID;
				return true;
			}
			// Might as well try to disconnect from the wrong channel
			commandhandler.command_MLM_XK();

		} else if (ssms.length == 1) {
			// The HEM thinks it is not talking to an SSM. Either we just
			// connected up to a new instrument or the HEM has timed out
			if (ssms[0].equals((channelID))) {
				// Wow! we are still connected. All is good
				connectedChannelID = channelID;
				return true;
			}
			// Might as well try to disconnect from the wrong channel
			commandhandler.command_MLM_XK();
		}

		// We must not have been talking to this channel
		// Let's try to connect
		if (commandhandler.command_MLM_X(channelID, 2)) {
			connectedChannelID = channelID;
			return true;
		} else {
			// We were unable to talk to this instrument
			connectedChannelID = null;
			lastHeardFromSSM = null;
		}
		return false;
	}

	/**
	 * Builds a fresh description from the cached fields only, with no instrument traffic; values
	 * never read stay null, and baud is set only when a rate is known.
	 */
	public HEMDescription getHEMDetails() {
		HEMDescription hd = new HEMDescription();
		hd.setModel(model);
		hd.setSerialNumber(serialID);
		hd.setFirmwareVersion(firmwareVersion);
		hd.setDeveloperVersion(developerVersion);
		if (baudrate != null) {
			hd.setBaud(baudrate.getBaud());
		}
		hd.setSleepTimeout(sleepTimeout);
		hd.setBatteryVoltage(batteryVoltage);
		hd.setChannelTimeout(channelTimeout);
		hd.setCharacterTimeout(charTimeout);
		hd.setCharacterTimeoutEnable(charTimeoutEnable);
		hd.setDisplayACKEnable(displayAckEnable);
		hd.setDisplayNACKEnable(displayNAckEnable);
		hd.setEscapeCharacterCount(escapeCharCount);
		hd.setEscapeCharacter(escapeCharHex);
		hd.setMaxCharacters(maxCharacters);
		hd.setMaxRetryCount(maxRetryCount);
		hd.setRequestACKEnable(requestAckEnable);
		hd.setSendCharacterEnable(sendChar);
		hd.setSendCharAndEnable(sendCharAndEnable);
		hd.setSendCharacter(sendCharHex);
		hd.setHWFlowControl(hardwareFlowControlEnable);
		hd.setPollEnable(pollEnable);
		hd.setPollInterval(pollIntervalTime);
		hd.setPollLatency(pollLatency);
		hd.setHWVersion(hardwareVersion);
		return hd;
	}

	/**
	 * Never talks to the instrument: it throws InstrCommException when no description is cached
	 * and InstrCommNullReturnException when the cached one is for another serial.
	 */
	public SSMDescription getSSMDetails(String ssmSerialID)
			throws InstrCommException {
		if (ssmDescription == null) {
			throw new InstrCommException("The ssmDescription we have is null ");
		}

		if (ssmDescription.getSerialNumber().equals(ssmSerialID)) {
			return ssmDescription;
		} else {
			throw new InstrCommNullReturnException(
					"The ssmDescription we have is for SSM " + ssmDescription.getSerialNumber() + " but the user asked for SSM " + ssmSerialID);
		}

	}

	/**
	 * Reads every SSM setting one after another; each getter calls connectToSSM again, which
	 * normally takes the fast path because every read refreshes lastHeardFromSSM. Returns null
	 * when the identity reply is null and throws when the channel cannot be opened.
	 */
	public SSMDescription getSSMDetailsFromSSM(String ssmSerialID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		SSMDescription newDescription = new SSMDescription();
		Boolean success = false;
		if (connectToSSM(ssmSerialID)) {
			// Now we're talking to the correct channel
			commandhandler.send_SSM_prefix();
			String ssmParameters = commandhandler.command_MLM_A(2);
			if (ssmParameters != null) {
				// Double spaces become single ones and commas are removed so the split lines up
				// the same token positions as the HEM identity parse.
				ssmParameters = ssmParameters.replace("  ", " ");
				ssmParameters = ssmParameters.replace(",", "");

				String ssmDescriptor[] = ssmParameters.split(" ");
				if (ssmDescriptor.length > 0) {

					ssmModel = ssmDescriptor[1];
					// Same X convention as for the HEM: "2X10" means a developer build with
					// firmware 2.10.
					ssmDeveloperVersion = ssmDescriptor[2].toUpperCase().contains("X");
					ssmDescriptor[2] = ssmDescriptor[2].toUpperCase().replace("X", ".");
					ssmFirmwareVersion = Double.parseDouble(ssmDescriptor[2]);
					// Stores the serial from the reply in the field; the parameter of the same
					// name is what goes into the description and is used for every following read.
					this.ssmSerialID = ssmDescriptor[3];
					try {
						// A rate the enum cannot map is logged and the remaining reads go on.
						Integer readBaud = getSSMBaud(ssmSerialID);
						if (readBaud != null) {
							ssmBaud = MLMBaudrates
									.baudToBaudrate(readBaud);
						}
					} catch (RBRIllegalArgumentException e) {
						debugLogger.error(e.getMessage());
						ssmDescription = null;
					}
					getSSMSleepTimeout(ssmSerialID);
					getSSMBatteryVoltage(ssmSerialID);
					getSSMBHardwareVersion(ssmSerialID);
			
					getSSMCharTimeoutEnable(ssmSerialID);
					getSSMCharTimeout(ssmSerialID);
					getSSMDisplayAckEnable(ssmSerialID);
					getSSMDisplayNAckEnable(ssmSerialID);
					getSSMEscapeCharCount(ssmSerialID);
					getSSMEscapeCharHex(ssmSerialID);
					getSSMMaxCharacters(ssmSerialID);
					getSSMMaxRetryCount(ssmSerialID);
					getSSMRequestAckEnable(ssmSerialID);
					getSSMSendCharAndEnable(ssmSerialID);
					getSSMSendChar(ssmSerialID);
					getSSMSendCharHex(ssmSerialID);
					// Allocated here with three slots before the loop, because getSSMGroupID
					// writes into this array; groups are numbered 1 to 3.
					ssmGroupID = new Integer[3];
					for (int i = 0; i < ssmGroupID.length; i++) {
						ssmGroupID[i] = getSSMGroupID(ssmSerialID, i + 1);
					}

					// Set the description
					newDescription.setModel(ssmModel);
					newDescription.setSerialNumber(ssmSerialID);
					newDescription.setFirmwareVersion(ssmFirmwareVersion);
					newDescription.setDeveloperVersion(ssmDeveloperVersion);
					if (ssmBaud != null) {
						newDescription.setBaud(ssmBaud.getBaud());
					}
					newDescription.setHWVersion(ssmHardwareVersion);
					newDescription.setSleepTimeout(ssmSleepTimeout);
					newDescription.setBatteryVoltage(ssmBatteryVoltage);
					newDescription.setCharacterTimeout(ssmCharTimeout);
					newDescription.setCharacterTimeoutEnable(ssmCharTimeoutEnable);
					newDescription.setDisplayACKEnable(ssmDisplayAckEnable);
					newDescription.setDisplayNACKEnable(ssmDisplayNAckEnable);
					newDescription.setEscapeCharacterCount(ssmEscapeCharCount);
					newDescription.setEscapeCharacter(ssmEscapeCharHex);
					newDescription.setMaxCharacters(ssmMaxCharacters);
					newDescription.setMaxRetryCount(ssmMaxRetryCount);
					newDescription.setRequestACKEnable(ssmRequestAckEnable);
					newDescription.setSendCharacterEnable(ssmSendChar);
					newDescription.setSendCharAndEnable(ssmSendCharAndEnable);
					newDescription.setSendCharacter(ssmSendCharHex);
					newDescription.setGID1(ssmGroupID[0]);
					newDescription.setGID2(ssmGroupID[1]);
					newDescription.setGID3(ssmGroupID[2]);

					debugLogger.info("Returning SSM " + ssmSerialID
							+ " details: [" + ssmModel + "][" + this.ssmSerialID
							+ "][" + ssmFirmwareVersion + "][" + (ssmBaud == null ? null : ssmBaud.getBaud())
							+ "][" + ssmSleepTimeout + "]");
				}
				// Stored as the shared result that getSSMDetails and isGetSSMDetailsFinished read.
				ssmDescription = newDescription;
				return newDescription;
			} else {
				return null;
			}
		} else {
			ssmDescription = null;
			throw new InstrCommNullReturnException(
					"Failed to get a connection to channel " + ssmSerialID);
		}
	}

	/**
	 * Like the other SSM getters: when the channel cannot be opened it returns the cached value,
	 * which may be null or belong to the SSM read before.
	 */
	public Double getSSMSleepTimeout(String ssmSerialID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		if (connectToSSM(ssmSerialID)) {
			// Now we're talking to the correct channel
			commandhandler.send_SSM_prefix();
			ssmSleepTimeout = commandhandler.command_MLM_ZTO(2);
			lastHeardFromSSM = new Date();
		}
		return ssmSleepTimeout;
	}

	/**
	 * Talks to the instrument to get the actual baudrate
	 * 
	 * @throws RBRIllegalArgumentException
	 * @throws InstrCommUnknownCommandException
	 * @throws InstrCommNullReturnException
	 * 
	 */
	public Integer getSSMBaud(String ssmSerialID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		if (connectToSSM(ssmSerialID)) {
			// Now we're talking to the correct channel
			commandhandler.send_SSM_prefix();
			Integer baud = commandhandler.command_MLM_BAUD(2);
			lastHeardFromSSM = new Date();
			if (baud != null) {
				for (MLMBaudrates i : MLMBaudrates.values()) {
					if (i.getBaud().equals(baud)) {
						ssmBaud = i;
						break;
					}
				}
			}
		}
		// We either have a baud setting, or we've failed to connect to
		// the channel. Either way we will return what the object has.
		return ssmBaud == null ? null : ssmBaud.getBaud();
	}

	/**
	 * The HEM setters all follow one pattern: send the command with a two-second timeout and then
	 * update the cached field, whatever the command returned.
	 */
	public void setHEMPollLatency(Integer pollLatency)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		@SuppressWarnings("unused")
		Boolean success = commandhandler.command_MLM_PDEL(pollLatency, 2);
		this.pollLatency = pollLatency;
	}

	public void setHEMChannelTimeout(Double channelTimeout)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		@SuppressWarnings("unused")
		Boolean success = commandhandler.command_MLM_MDOCDUR(channelTimeout, 2);
		this.channelTimeout = channelTimeout;
	}

	/**
	 * Lazily cached: only the first call reaches the HEM, and later calls return the stored value
	 * until setHEMChannelTimeout replaces it. connectToSSM reads the field directly, so it only
	 * has a timeout once this or a setter has run.
	 */
	public Double getHEMChannelTimeout() throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		if (channelTimeout == null) {
			channelTimeout = commandhandler.command_MLM_MDOCDUR(2);
		}
		return channelTimeout;
	}

	/**
	 * Get the sleep timeout
	 */
	public Double getHEMSleepTimeout() throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		if (sleepTimeout == null) {
			sleepTimeout = commandhandler.command_MLM_ZTO(2);
		}
		return sleepTimeout;
	}

	/**
	 * The raw clock string goes through RBRUtilities; a string it cannot parse becomes an
	 * InstrCommException that carries the raw reply.
	 */
	public Date getHEMClock() throws InstrCommException {
		String out = commandhandler.command_MLM_T(2);
		Date datetime;
		try {
			datetime = RBRUtilities.convertHEMStringToDate(out);
		} catch (RBRIllegalArgumentException e) {
			String response = "Garbled response: " + out + " "
					+ e.getMessage();
			debugLogger.error(response);
			throw new InstrCommException(response);
		}
		return datetime;
	}

	public void setHEMSleepTimeout(Double sleepTimeout)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		@SuppressWarnings("unused")
		Boolean success = commandhandler.command_MLM_ZTO(sleepTimeout, 2);
		this.sleepTimeout = sleepTimeout;
	}

	public void setHEMHardwareFlowControlEnable(Boolean hardwareFlowControlEnable)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		@SuppressWarnings("unused")
		Boolean success = commandhandler.command_MLM_HWF(hardwareFlowControlEnable, 2);
		this.hardwareFlowControlEnable = hardwareFlowControlEnable;
	}

	/**
	 * The cached value is updated only when the channel could be opened; otherwise the call does
	 * nothing.
	 */
	public void setSSMSleepTimeout(String ssmSerialID, Double ssmSleepTimeout)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		Boolean success = false;
		if (connectToSSM(ssmSerialID)) {
			// Now we're talking to the correct channel
			commandhandler.send_SSM_prefix();
			@SuppressWarnings("unused")
			Boolean worked = commandhandler.command_MLM_ZTO(ssmSleepTimeout, 2);
			this.ssmSleepTimeout = ssmSleepTimeout;
		}
	}

	/**
	 * The rate is checked against SSMBaudRates (300 to 19200) before any traffic. A command
	 * failure drops the channel state and sends a disconnect before rethrowing; a rate outside the
	 * list, or a channel that cannot be opened, ends in RBRIllegalArgumentException.
	 */
	public void setSSMBaud(String ssmSerialID, Integer newbaud)
			throws InstrCommException, UnsupportedCommOperationException,
			RBRIllegalArgumentException {

		Boolean success = false;

		for (SSMBaudRates baud : SSMBaudRates.values()) {
			if (baud.getBaud().equals(newbaud)) {
				if (connectToSSM(ssmSerialID)) {
					// Now we're talking to the correct channel
					try {
						commandhandler.send_SSM_prefix();
						// Uses a one-second timeout, unlike the two seconds used by the other SSM
						// commands.
						commandhandler.command_MLM_SSM_BAUD(newbaud, 1);
						success = true;
					} catch (InstrCommException icE) {
						connectedChannelID = null;
						lastHeardFromSSM = null;
						commandhandler.command_MLM_XK();
						debugLogger.error(icE.getMessage());
						throw new InstrCommException(icE.getMessage());
					}
				}
				break;
			}
		}
		if (!success) {
			throw new RBRIllegalArgumentException("Baud rate " + newbaud
					+ " is not a supported HEM baud rate");
		}

	}

	/**
	 * Returns the shared array itself, or null before any channel list has been read.
	 */
	public String[] getSupportedChannels() {
		return channels;
	}

	/**
	 * Must follow startGettingSSMDetails, which sets the thread field. After the thread ends,
	 * getSSMDetails throws if no description was stored or if it belongs to another serial.
	 */
	public Boolean isGetSSMDetailsFinished(String ssmSerialID)
			throws InstrCommException {
		if (populateSSMDetailsThread.isAlive()) {
			return false;
		} else if (getSSMDetails(ssmSerialID) != null) {
			return true;
		} else {
			debugLogger.error("Error trying to get SSM " + ssmSerialID
					+ " details");
			throw new InstrCommException(
					"ssmDescription is null. Either we had a failure or this method was called out of sequence");
		}
	}

	/**
	 * Clearing the description first means a later finished check cannot pick up a result from an
	 * earlier run.
	 */
	public void startGettingSSMDetails(String ssmSerialID)
			throws RBRIllegalArgumentException {
		ssmDescription = null;
		if (ssmSerialID.length() != 6) {
			throw new RBRIllegalArgumentException("ssmSerialID " + ssmSerialID
					+ " is not 6 characters long");
		}
		populateSSMDetailsThread = new PopulateSSMDetailsThread(this,
				ssmSerialID);
		populateSSMDetailsThread.start();
	}

	/**
	 * Runs the connect on its own thread; no finished check in this class reads that thread.
	 */
	public void startConnectingToInstrument(String ssmSerialID)
			throws RBRIllegalArgumentException {
		if (ssmSerialID.length() != 6) {
			throw new RBRIllegalArgumentException("ssmSerialID " + ssmSerialID
					+ " is not 6 characters long");
		}
		connectToRBRLoggerThread = new ConnectToRBRInstrumentThread(this,
				ssmSerialID);
		connectToRBRLoggerThread.start();

	}

	/**
	 * Must precede isSSMDiscoveryFinished, which reads discoveryThread.
	 */
	public void startSSMDiscovery() {
		discoveryThread = new DiscoveryThread(this);
		discoveryThread.start();
	}

	/**
	 * Drops any open SSM channel before discovery; an exception from either step is logged and
	 * channels keeps its earlier value.
	 */
	public class DiscoveryThread extends Thread {
		RBRPhysicalMLM instrument;
		Integer channel;

		DiscoveryThread(RBRPhysicalMLM instr) {
			this.instrument = instr;
		}

		public void run() {
			try {
				instrument.disconnectFromSSM();
				instrument.discoverAttachedSSMs();
			} catch (InstrCommNullReturnException e) {
				debugLogger.error(e.getMessage());
			} catch (InstrCommUnknownCommandException e) {
				debugLogger.error(e.getMessage());
			}
		}

	}

	/**
	 * While the thread runs the answer is false; afterwards a null channel list is reported as an
	 * exception instead of false.
	 */
	public Boolean isSSMDiscoveryFinished() throws InstrCommException {
		if (discoveryThread.isAlive()) {
			return false;
		} else {
			if (channels == null) {
				throw new InstrCommException("Channel list is null");
			} else {
				return true;
			}
		}
	}

	/**
	 * The raw result, possibly null, is stored in channels, while the caller always gets an array,
	 * empty when the command returned null.
	 */
	public String[] discoverAttachedSSMs()
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		channels = commandhandler.command_MLM_DISC(2);
		if (channels == null) {
			return new String[0];
		} else {
			return channels;
		}
	}

	/**
	 * Same null handling as discoverAttachedSSMs, but lists channels through the SSM command
	 * instead of running discovery.
	 */
	public String[] listChannels() throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		channels = commandhandler.command_MLM_SSM(2);
		if (channels == null) {
			return new String[0];
		} else {
			return channels;
		}
	}

	/**
	 * The HEM getters without FromHEM return cached values only; the private *FromHEM methods
	 * refresh them and are called from doPrimarySetup.
	 */
	public Boolean getHEMHardwareFlowControlEnable() {
		return hardwareFlowControlEnable;
	}

	private synchronized void getHardwareFlowControlEnableFromHEM()
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		hardwareFlowControlEnable = commandhandler.command_MLM_HWF(2);
	}

	public Boolean getHEMPollEnable() {
		return pollEnable;
	}

	private synchronized void getPollEnableFromHEM()
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		pollEnable = commandhandler.command_MLM_PEN(2);
	}

	public Integer getHEMPollIntervalTime() {
		return pollIntervalTime;
	}

	private synchronized void getPollIntervalTimeFromHEM()
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		pollIntervalTime = commandhandler.command_MLM_PINT(2);
	}

	public Integer getHEMMaxRetryCount() {
		return maxRetryCount;
	}

	private synchronized void getMaxRetryCountFromHEM()
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		maxRetryCount = commandhandler.command_MLM_MDRTRY(2);
	}

	public Integer getHEMMaxCharacters() {
		return maxCharacters;
	}

	private synchronized void getMaxCharactersFromHEM()
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		maxCharacters = commandhandler.command_MLM_TPMXC(2);
	}

	public String getHEMSendCharHex() {
		return sendCharHex;
	}

	private synchronized void getSendCharHexFromHEM()
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		sendCharHex = commandhandler.command_MLM_TPSNDC(2);
	}

	public Boolean getHEMSendChar() {
		return sendChar;
	}

	private synchronized void getSendCharFromHEM()
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		sendChar = commandhandler.command_MLM_TPSNDEN(2);
	}

	public Boolean getHEMSendCharAndEnable() {
		return sendCharAndEnable;
	}

	private synchronized void getSendCharAndEnableFromHEM()
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		sendCharAndEnable = commandhandler.command_MLM_TPSNDC2(2);
	}

	public Double getHEMCharTimeout() {
		return charTimeout;
	}

	private synchronized void getCharTimeoutFromHEM()
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		charTimeout = commandhandler.command_MLM_TPCTO(2);
	}

	public Boolean getHEMCharTimeoutEnable() {
		return charTimeoutEnable;
	}

	private synchronized void getCharTimeoutEnableFromHEM()
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		charTimeoutEnable = commandhandler.command_MLM_TPCTOEN(2);
	}

	public String getHEMEscapeCharHex() {
		return escapeCharHex;
	}

	private synchronized void getEscapeCharHexFromHEM()
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		escapeCharHex = commandhandler.command_MLM_TPESCC(2);
	}

	public Integer getHEMEscapeCharCount() {
		return escapeCharCount;
	}

	private synchronized void getEscapeCharCountFromHEM()
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		escapeCharCount = commandhandler.command_MLM_TPESCCCNT(2);
	}

	public Boolean getHEMRequestAckEnable() {
		return requestAckEnable;
	}

	private synchronized void getRequestAckEnableFromHEM()
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		requestAckEnable = commandhandler.command_MLM_TPACK(2);
	}

	public Boolean getHEMDisplayAckEnable() {
		return displayAckEnable;
	}

	private synchronized void getDisplayAckEnableFromHEM()
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		displayAckEnable = commandhandler.command_MLM_TPACKDSP(2);
	}

	public Boolean getHEMDisplayNAckEnable() {
		return displayNAckEnable;
	}

	private synchronized void getDisplayNAckEnableFromHEM()
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		displayNAckEnable = commandhandler.command_MLM_TPNAKDSP(2);
	}

	/**
	 * Unlike the timeout getters, this one reads the voltage from the HEM on every call.
	 */
	public Double getHEMBatteryVoltage() throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		getBatteryVoltageFromHEM();
		return batteryVoltage;
	}
	
	public synchronized void getBatteryVoltageFromHEM()
	throws InstrCommNullReturnException,
	InstrCommUnknownCommandException {
		batteryVoltage = commandhandler.command_MLM_BV(2);
	}
	
	public String getHEMHardwareVersion() {
		return hardwareVersion;
	}
	
	/**
	 * The INFO reply is a key-value map; a reply without a hwVersion key leaves the cached version
	 * as it was.
	 */
	private synchronized void getHardwareVersionFromHEM()
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		HashMap<String, String> info = commandhandler.command_MLM_INFO(2);
		if (info.containsKey("hwVersion")){
			hardwareVersion = info.get("hwVersion");
		}
	}
	
	public Integer getHEMPollLatency() {
		return pollLatency;
	}

	private synchronized void getPollLatencyFromHEM()
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		pollLatency = commandhandler.command_MLM_PDEL(2);
	}

	public Double getSSMBatteryVoltage(String ssmSerialID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		if (connectToSSM(ssmSerialID)) {
			commandhandler.send_SSM_prefix();
			ssmBatteryVoltage = commandhandler.command_MLM_BV(2);
			lastHeardFromSSM = new Date();
		}
		return ssmBatteryVoltage;
	}

	/**
	 * Sends INFO through the SSM prefix and takes hwVersion from the reply map when present.
	 */
	public Double getSSMBHardwareVersion(String ssmSerialID)
	throws InstrCommNullReturnException,
	InstrCommUnknownCommandException, RBRIllegalArgumentException {
if (connectToSSM(ssmSerialID)) {
	commandhandler.send_SSM_prefix();
	HashMap<String, String> info = commandhandler.command_MLM_INFO(2);
	if (info.containsKey("hwVersion")){
		ssmHardwareVersion = info.get("hwVersion");
	}
	lastHeardFromSSM = new Date();
}
return ssmBatteryVoltage;
}

	
	public String getSSMLoggerID(String ssmSerialID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		if (connectToSSM(ssmSerialID)) {
			commandhandler.send_SSM_prefix();
			ssmLoggerID = commandhandler.command_MLM_LID(2);
			lastHeardFromSSM = new Date();
		}

		return ssmLoggerID;
	}

	public Boolean getSSMLoggerIDEnable(String ssmSerialID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		if (connectToSSM(ssmSerialID)) {
			commandhandler.send_SSM_prefix();
			ssmLoggerIDEnable = commandhandler.command_MLM_LIDEN(2);
			lastHeardFromSSM = new Date();
		}
		return ssmLoggerIDEnable;
	}


	public Integer getSSMMaxRetryCount(String ssmSerialID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		if (connectToSSM(ssmSerialID)) {
			commandhandler.send_SSM_prefix();
			ssmMaxRetryCount = commandhandler.command_MLM_MDRTRY(2);
			lastHeardFromSSM = new Date();
		}
		return ssmMaxRetryCount;
	}

	public Integer getSSMMaxCharacters(String ssmSerialID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		if (connectToSSM(ssmSerialID)) {
			commandhandler.send_SSM_prefix();
			ssmMaxCharacters = commandhandler.command_MLM_TPMXC(2);
			lastHeardFromSSM = new Date();
		}
		return ssmMaxCharacters;
	}

	public String getSSMSendCharHex(String ssmSerialID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		if (connectToSSM(ssmSerialID)) {
			commandhandler.send_SSM_prefix();
			ssmSendCharHex = commandhandler.command_MLM_TPSNDC(2);
			lastHeardFromSSM = new Date();
		}
		return ssmSendCharHex;

	}

	public Boolean getSSMSendChar(String ssmSerialID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		if (connectToSSM(ssmSerialID)) {
			commandhandler.send_SSM_prefix();
			ssmSendChar = commandhandler.command_MLM_TPSNDEN(2);
			lastHeardFromSSM = new Date();
		}
		return ssmSendChar;
	}

	public Boolean getSSMSendCharAndEnable(String ssmSerialID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		if (connectToSSM(ssmSerialID)) {
			commandhandler.send_SSM_prefix();
			ssmSendCharAndEnable = commandhandler.command_MLM_TPSNDC2(2);
			lastHeardFromSSM = new Date();
		}
		return ssmSendCharAndEnable;
	}

	public Double getSSMCharTimeout(String ssmSerialID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		if (connectToSSM(ssmSerialID)) {
			commandhandler.send_SSM_prefix();
			ssmCharTimeout = commandhandler.command_MLM_TPCTO(2);
			lastHeardFromSSM = new Date();
		}
		return ssmCharTimeout;
	}

	public Boolean getSSMCharTimeoutEnable(String ssmSerialID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		if (connectToSSM(ssmSerialID)) {
			commandhandler.send_SSM_prefix();
			ssmCharTimeoutEnable = commandhandler.command_MLM_TPCTOEN(2);
			lastHeardFromSSM = new Date();
		}
		return ssmCharTimeoutEnable;
	}

	public String getSSMEscapeCharHex(String ssmSerialID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		if (connectToSSM(ssmSerialID)) {
			commandhandler.send_SSM_prefix();
			ssmEscapeCharHex = commandhandler.command_MLM_TPESCC(2);
			lastHeardFromSSM = new Date();
		}
		return ssmEscapeCharHex;
	}

	public Integer getSSMEscapeCharCount(String ssmSerialID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		if (connectToSSM(ssmSerialID)) {
			commandhandler.send_SSM_prefix();
			ssmEscapeCharCount = commandhandler.command_MLM_TPESCCCNT(2);
			lastHeardFromSSM = new Date();
		}

		return ssmEscapeCharCount;
	}

	public Boolean getSSMRequestAckEnable(String ssmSerialID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		if (connectToSSM(ssmSerialID)) {
			commandhandler.send_SSM_prefix();
			ssmRequestAckEnable = commandhandler.command_MLM_TPACK(2);
			lastHeardFromSSM = new Date();
		}
		return ssmRequestAckEnable;
	}

	public Boolean getSSMDisplayAckEnable(String ssmSerialID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		if (connectToSSM(ssmSerialID)) {
			commandhandler.send_SSM_prefix();
			ssmDisplayAckEnable = commandhandler.command_MLM_TPACKDSP(2);
			lastHeardFromSSM = new Date();
		}
		return ssmDisplayAckEnable;
	}

	public Boolean getSSMDisplayNAckEnable(String ssmSerialID)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		if (connectToSSM(ssmSerialID)) {
			commandhandler.send_SSM_prefix();
			ssmDisplayNAckEnable = commandhandler.command_MLM_TPNAKDSP(2);
			lastHeardFromSSM = new Date();
		}
		return ssmDisplayNAckEnable;
	}

	/**
	 * group runs from 1 to 3 and maps to array index group minus 1; for example group 2 reads into
	 * ssmGroupID[1]. Needs ssmGroupID allocated by getSSMDetailsFromSSM first.
	 */
	synchronized public Integer getSSMGroupID(String ssmSerialID, Integer group)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		if (connectToSSM(ssmSerialID)) {
			commandhandler.send_SSM_prefix();
			ssmGroupID[group - 1] = commandhandler
					.command_MLM_SSM_GID(group, 2);
			lastHeardFromSSM = new Date();
		}
		return ssmGroupID[group - 1];
	}

	public void setSSMCharTimeout(String ssmSerialID, Double ssmCharTimeout)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		Boolean success = false;
		if (connectToSSM(ssmSerialID)) {
			// Now we're talking to the correct channel
			commandhandler.send_SSM_prefix();
			@SuppressWarnings("unused")
			Boolean worked = commandhandler.command_MLM_TPCTO(ssmCharTimeout, 2);
			lastHeardFromSSM = new Date();
			this.ssmCharTimeout = ssmCharTimeout;
		}
	}

	/**
	 * Local channel state is cleared before the reply is checked, so the next connectToSSM always
	 * goes to the wire; a disconnect is sent only when the reply lists a channel.
	 */
	public void disconnectFromSSM() throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		String[] resp;
		resp = commandhandler.command_MLM_XQ();
			connectedChannelID = null;
			lastHeardFromSSM = null;


		if (resp.length != 0) {
			// HEM is still talking to an SSM. Disconnect
			@SuppressWarnings("unused")
			Boolean worked = commandhandler.command_MLM_XK();
			}
		// We are now disconnected from the SSM
	}

	public void setSSMCharTimeoutEnable(String ssmSerialID,
			Boolean ssmCharTimeoutEnable) throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		Boolean success = false;
		if (connectToSSM(ssmSerialID)) {
			// Now we're talking to the correct channel
			commandhandler.send_SSM_prefix();
			@SuppressWarnings("unused")
			Boolean worked = commandhandler.command_MLM_TPCTOEN(
					ssmCharTimeoutEnable, 2);
			lastHeardFromSSM = new Date();
			this.ssmCharTimeoutEnable = ssmCharTimeoutEnable;
		}
	}

	public void setSSMEscapeCharCount(String ssmSerialID,
			Integer ssmEscapeCharCount) throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		Boolean success = false;
		if (connectToSSM(ssmSerialID)) {
			// Now we're talking to the correct channel
			commandhandler.send_SSM_prefix();
			@SuppressWarnings("unused")
			Boolean worked = commandhandler.command_MLM_TPESCCCNT(ssmEscapeCharCount, 2);
			lastHeardFromSSM = new Date();
			this.ssmEscapeCharCount = ssmEscapeCharCount;
		}
	}

	public void setSSMEscapeCharHex(String ssmSerialID, String ssmEscapeCharHex)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		Boolean success = false;
		if (connectToSSM(ssmSerialID)) {
			// Now we're talking to the correct channel
			commandhandler.send_SSM_prefix();
			@SuppressWarnings("unused")
			Boolean worked = commandhandler.command_MLM_TPESCC(ssmEscapeCharHex, 2);
			lastHeardFromSSM = new Date();
			this.ssmEscapeCharHex = ssmEscapeCharHex;
		}
	}

	public void setSSMLoggerIDEnable(String ssmSerialID,
			Boolean ssmLoggerIDEnable) throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		Boolean success = false;
		if (connectToSSM(ssmSerialID)) {
			// Now we're talking to the correct channel
			commandhandler.send_SSM_prefix();
			@SuppressWarnings("unused")
			Boolean worked = commandhandler.command_MLM_LIDEN(ssmLoggerIDEnable, 2);
			lastHeardFromSSM = new Date();
			this.ssmLoggerIDEnable = ssmLoggerIDEnable;
		}
	}

	public void setSSMMaxCharacters(String ssmSerialID, Integer ssmMaxCharacters)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		Boolean success = false;
		if (connectToSSM(ssmSerialID)) {
			// Now we're talking to the correct channel
			commandhandler.send_SSM_prefix();
			@SuppressWarnings("unused")
			Boolean worked = commandhandler.command_MLM_TPMXC(ssmMaxCharacters, 2);
			lastHeardFromSSM = new Date();
			this.ssmMaxCharacters = ssmMaxCharacters;
		}
	}

	public void setSSMMaxRetryCount(String ssmSerialID, Integer ssmMaxRetryCount)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		Boolean success = false;
		if (connectToSSM(ssmSerialID)) {
			// Now we're talking to the correct channel
			commandhandler.send_SSM_prefix();
			@SuppressWarnings("unused")
			Boolean worked = commandhandler.command_MLM_MDRTRY(ssmMaxRetryCount, 2);
			lastHeardFromSSM = new Date();
			this.ssmMaxRetryCount = ssmMaxRetryCount;
		}
	}

	public void setSSMSendCharAndEnable(String ssmSerialID,
			Boolean ssmSendCharAndEnable) throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		Boolean success = false;
		if (connectToSSM(ssmSerialID)) {
			// Now we're talking to the correct channel
			commandhandler.send_SSM_prefix();
			@SuppressWarnings("unused")
			Boolean worked = commandhandler.command_MLM_TPSNDC2(ssmSendCharAndEnable, 2);

			lastHeardFromSSM = new Date();
			this.ssmSendCharAndEnable = ssmSendCharAndEnable;
		}
	}

	public void setSSMSendCharEnable(String ssmSerialID, Boolean ssmSendChar)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		Boolean success = false;
		if (connectToSSM(ssmSerialID)) {
			// Now we're talking to the correct channel
			commandhandler.send_SSM_prefix();
			@SuppressWarnings("unused")
			Boolean worked = commandhandler.command_MLM_TPSNDEN(ssmSendChar, 2);
			lastHeardFromSSM = new Date();
			this.ssmSendChar = ssmSendChar;
		}
	}

	public void setSSMSendCharHex(String ssmSerialID, String ssmSendCharHex)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		Boolean success = false;
		if (connectToSSM(ssmSerialID)) {
			// Now we're talking to the correct channel
			commandhandler.send_SSM_prefix();
			@SuppressWarnings("unused")
			Boolean worked = commandhandler.command_MLM_TPSNDC(ssmSendCharHex, 2);
			lastHeardFromSSM = new Date();
			this.ssmSendCharHex = ssmSendCharHex;
		}

	}

	public void setSSMDisplayAckEnable(String ssmSerialID,
			Boolean ssmDisplayAckEnable) throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		Boolean success = false;
		if (connectToSSM(ssmSerialID)) {
			// Now we're talking to the correct channel
			commandhandler.send_SSM_prefix();
			@SuppressWarnings("unused")
			Boolean worked = commandhandler.command_MLM_TPACKDSP(ssmDisplayAckEnable, 2);
			lastHeardFromSSM = new Date();
			this.ssmDisplayAckEnable = ssmDisplayAckEnable;
		}
	}

	public void setSSMDisplayNAckEnable(String ssmSerialID,
			Boolean ssmDisplayNAckEnable) throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		Boolean success = false;
		if (connectToSSM(ssmSerialID)) {
			// Now we're talking to the correct channel
			commandhandler.send_SSM_prefix();
			@SuppressWarnings("unused")
			Boolean worked = commandhandler.command_MLM_TPNAKDSP(ssmDisplayNAckEnable, 2);
			lastHeardFromSSM = new Date();
			this.ssmDisplayNAckEnable = ssmDisplayNAckEnable;
		}
	}

	public void setSSMRequestAckEnable(String ssmSerialID,
			Boolean ssmRequestAckEnable) throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		Boolean success = false;
		if (connectToSSM(ssmSerialID)) {
			// Now we're talking to the correct channel
			commandhandler.send_SSM_prefix();
			@SuppressWarnings("unused")
			Boolean worked = commandhandler.command_MLM_TPACK(ssmRequestAckEnable, 2);
			lastHeardFromSSM = new Date();
			this.ssmRequestAckEnable = ssmRequestAckEnable;
		}
	}

	/**
	 * groupID is 1 to 3 as in getSSMGroupID, and the array must already be allocated.
	 */
	public void setSSMGID(String ssmSerialID, Integer groupID, Integer gid)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		Boolean success = false;
		if (connectToSSM(ssmSerialID)) {
			// Now we're talking to the correct channel
			commandhandler.send_SSM_prefix();
			@SuppressWarnings("unused")
			Boolean worked = commandhandler.command_MLM_SSM_GID(groupID,gid, 2);
			lastHeardFromSSM = new Date();
			ssmGroupID[groupID - 1] = gid;
		}

	}

	public void setHEMCharTimeout(Double charTimeout)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		@SuppressWarnings("unused")
		Boolean worked = commandhandler.command_MLM_TPCTO(charTimeout, 2);
		this.charTimeout = charTimeout;
	}

	public void setHEMCharTimeoutEnable(Boolean charTimeoutEnable)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		@SuppressWarnings("unused")
		Boolean worked = commandhandler.command_MLM_TPCTOEN(charTimeoutEnable, 2);
		this.charTimeoutEnable = charTimeoutEnable;
	}

	public void setHEMDisplayAckEnable(Boolean displayAckEnable)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		@SuppressWarnings("unused")
		Boolean worked = commandhandler.command_MLM_TPACKDSP(displayAckEnable, 2);
		this.displayAckEnable = displayAckEnable;
	}

	public void setHEMDisplayNAckEnable(Boolean displayNAckEnable)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		@SuppressWarnings("unused")
		Boolean worked = commandhandler.command_MLM_TPNAKDSP(displayNAckEnable, 2);
		this.displayNAckEnable = displayNAckEnable;
	}

	public void setHEMEscapeCharCount(Integer escapeCharCount)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		@SuppressWarnings("unused")
		Boolean worked = commandhandler.command_MLM_TPESCCCNT(escapeCharCount, 2);
		this.escapeCharCount = escapeCharCount;
	}

	public void setHEMEscapeCharHex(String escapeCharHex)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		@SuppressWarnings("unused")
		Boolean worked = commandhandler.command_MLM_TPESCC(escapeCharHex, 2);
		this.escapeCharHex = escapeCharHex;
	}

	public void setHEMMaxCharacters(Integer maxCharacters)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		@SuppressWarnings("unused")
		Boolean worked = commandhandler.command_MLM_TPMXC(maxCharacters, 2);
		this.maxCharacters = maxCharacters;
	}

	public void setHEMMaxRetryCount(Integer maxRetryCount)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		@SuppressWarnings("unused")
		Boolean worked = commandhandler.command_MLM_MDRTRY(maxRetryCount, 2);
		this.maxRetryCount = maxRetryCount;
	}

	public void setHEMPollEnable(Boolean pollEnable)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		@SuppressWarnings("unused")
		Boolean worked = commandhandler.command_MLM_PEN(pollEnable, 2);
		this.pollEnable = pollEnable;
	}

	public void setHEMPollIntervalTime(Integer pollIntervalTime)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		@SuppressWarnings("unused")
		Boolean worked = commandhandler.command_MLM_PINT(pollIntervalTime, 2);
		this.pollIntervalTime = pollIntervalTime;
	}

	public void setHEMRequestAckEnable(Boolean requestAckEnable)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		@SuppressWarnings("unused")
		Boolean worked = commandhandler.command_MLM_TPACK(requestAckEnable, 2);
		this.requestAckEnable = requestAckEnable;
	}

	public void setHEMSendCharAndEnable(Boolean sendCharAndEnable)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		@SuppressWarnings("unused")
		Boolean worked = commandhandler.command_MLM_TPSNDC2(sendCharAndEnable, 2);
		this.sendCharAndEnable = sendCharAndEnable;
	}

	public void setHEMSendCharEnable(Boolean sendChar)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		@SuppressWarnings("unused")
		Boolean worked = commandhandler.command_MLM_TPSNDEN(sendChar, 2);
		this.sendChar = sendChar;
	}

	public void setHEMSendCharHex(String sendCharHex)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException {
		@SuppressWarnings("unused")
		Boolean worked = commandhandler.command_MLM_TPSNDC(sendCharHex, 2);
		this.sendCharHex = sendCharHex;
	}
	
	/**
	 * The LocalDateTime only feeds the log line; the command gets the date as converted by
	 * RBRUtilities.
	 */
	public void setHEMClock(Date currentDate)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException {
		LocalDateTime local = new LocalDateTime(currentDate);
		debugLogger.info("LocalDateTime: " + local);
		@SuppressWarnings("unused")
		Boolean worked = commandhandler.command_MLM_T(RBRUtilities.convertDatetoHEMString(currentDate), 2);
	}

	/**
	 * Set the baud rate
	 * 
	 * @param <code>newBaudRate</code>, the new baud rate. Possible values are 300,
	 *          1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200
	 * @throws InstrCommException
	 */
	public void setHEMBaud(Integer newBaudRate) throws InstrCommException,
			UnsupportedCommOperationException, RBRIllegalArgumentException {

		Boolean success = false;

		// Only rates listed in HEMBaudRates are sent; each carries a wait-time multiplier passed
		// with the command, larger for the slow rates (5 at 300, 2 at 1200 and 2400, 1 from 4800
		// up).
		for (HEMBaudRates baud : HEMBaudRates.values()) {
			if (baud.getBaud().equals(newBaudRate)) {
				try {
					commandhandler.command_MLM_BAUD(newBaudRate, baud.getWaitTimeMultiplier(), 2);
					success = true;
				} catch (InstrCommException icE) {
					debugLogger.error(icE.getMessage());
					throw new InstrCommException(icE.getMessage());
				}
				break;
			}
		}
		if (!success) {

			throw new RBRIllegalArgumentException("Baud rate " + newBaudRate
					+ " is not a supported HEM baud rate");
		}

	}

	/**
	 * Throws while results are null, which is the case from startPolling until pollNow stores
	 * them.
	 */
	public Object[] getPollingResults() throws InstrCommException {
		if (pollResults == null) {
			throw new InstrCommException("The pollResults we have are null ");
		} else {
			return pollResults;
		}
	}

	/**
	 * Must follow startPolling, which sets pollThread; after the thread ends, getPollingResults
	 * throws if pollNow stored nothing.
	 */
	public Boolean isPollingFinished() throws InstrCommException {
		if (pollThread.isAlive()) {
			return false;
		} else if (getPollingResults() != null) {
			return true;
		} else {
			debugLogger.error("Error trying to Poll");
			throw new InstrCommException(
					"pollingResults is null. Either we had a failure or this method was called out of sequence");
		}
	}

	/**
	 * Results are cleared before the thread starts so the finished check cannot return results
	 * from an earlier poll.
	 */
	public void startPolling() {
		pollResults = null;
		pollThread = new PollThread(this);
		pollThread.start();
	}

	/**
	 * Runs pollNow once; its exceptions are logged, which leaves pollResults null.
	 */
	public class PollThread extends Thread {
		RBRPhysicalMLM instrument;

		PollThread(RBRPhysicalMLM instr) {
			this.instrument = instr;
		}

		public void run() {
			try {
				instrument.pollNow();
			} catch (InstrCommNullReturnException e) {
				debugLogger.error(e.getMessage());
			} catch (InstrCommUnknownCommandException e) {
				debugLogger.error(e.getMessage());
			}

		}

	}

	/**
	 * Stores the poll reply and then sets the pinging flag back to true.
	 */
	public void pollNow() throws InstrCommNullReturnException,
	InstrCommUnknownCommandException {
	pollResults = commandhandler.command_MLM_PNOW(2);
	setFSMOKToPing(true);
}

	
	public Boolean isConnectedViaNetwork() {
		return transport.isConnectedViaNetwork();
	}
	
	public boolean isPingingEnabled(){
		return isPingingEnabled;
	}
	
	public void setFSMOKToPing(boolean value){
		isPingingEnabled = value;
	}
	
	/**
	 * Rates accepted by setHEMBaud, each with a list index, the rate and the wait-time multiplier
	 * passed to the baud command.
	 */
	private enum HEMBaudRates {
		BAUD_300(0, 300, 5), BAUD_1200(1, 1200, 2),
		BAUD_2400(2, 2400, 2), BAUD_4800(3, 4800, 1), BAUD_9600(4, 9600, 1),
		BAUD_19200(5, 19200, 1), BAUD_38400(6, 38400, 1), BAUD_57600(7, 57600, 1),
		BAUD_115200(8, 115200, 1);

		private Integer index;
		private Integer baud;
		private Integer waitTimeMultiplier;

		HEMBaudRates(Integer index, Integer baud, Integer waitTimeMultiplier) {
			this.baud = baud;
			this.index = index;
			this.waitTimeMultiplier = waitTimeMultiplier;
		}

		public Integer getIndex() {
			return index;
		}

		public Integer getBaud() {
			return baud;
		}

		public Integer getWaitTimeMultiplier() {
			return waitTimeMultiplier;
		}

	}

	/**
	 * Same layout as HEMBaudRates but stopping at 19200; setSSMBaud accepts only these rates.
	 */
	private enum SSMBaudRates {
		BAUD_300(0, 300, 5), BAUD_1200(1, 1200, 2),
		BAUD_2400(2, 2400, 2), BAUD_4800(3, 4800, 1), BAUD_9600(4, 9600, 1),
		BAUD_19200(5, 19200, 1);

		private Integer index;
		private Integer baud;
		private Integer waitTimeMultiplier;

		SSMBaudRates(Integer index, Integer baud, Integer waitTimeMultiplier) {
			this.baud = baud;
			this.index = index;
			this.waitTimeMultiplier = waitTimeMultiplier;
		}

		public Integer getIndex() {
			return index;
		}

		public Integer getBaud() {
			return baud;
		}

		public Integer getWaitTimeMultiplier() {
			return waitTimeMultiplier;
		}
	}

}
