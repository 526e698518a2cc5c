package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.server.common.IRBRBonjourService;
import com.jalrivio.ruskin.server.common.ServerClientChannel;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationEpisodeDoesNoteExistException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationFailedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNoAnswerException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrSettingFailedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.detection.IRBRIntrumentDetection;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.AutorangingChannelLatency;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.InstrumentInternalSampleProcessingLatency;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Misc;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Instances of this class are the layer between IRBRLogger implementations and
 * the server's RPC and DNS-SD services. The model caches instrument details,
 * calibrations &c, tracks the sleep status of the instrument and releases
 * everything when the instrument is lost.
 */
public class ServerLoggerModel implements IRBRBonjourService,
		IRBRIntrumentDetection {
	private Logger debugLogger = Log4JLogger.getServerLogger();
	final IPreferenceStore dataStore = Activator.getDefault()
			.getPreferenceStore();

	/**
	 * For the cached fields below, null means "not read yet". Getters fill them on first use, most
	 * setters update them after writing, and instrumentLost sets most of them back to null.
	 */
	public IRBRLogger instrument;

	/**
	 * Null after the second constructor or instrumentLost; isInitialising() then recomputes it.
	 */
	private Boolean isInitialising;

	private Boolean ispublic;
	private Boolean isConnectedViaNetwork;

	private Boolean iskeptawake;
	private Boolean issimulated;
	
	private Boolean isFactoryMode;

	/**
	 * Cache of the instrument's model description.
	 */
	private String model;
	/**
	 * Cache of the instrument's serial ID.
	 */
	private String serialID;
	/**
	 * Cache of the instrument's firmware version.
	 */
	private Double firmwareVersion;
	/**
	 * Cache of the firmware version String as read from the instrument.
	 */
	private String firmwareString;
	/**
	 * Cache of the development version status.
	 */
	private Boolean developerVersion;
	/**
	 * The instrument's sleep status.
	 * 
	 * @see SleepStatus
	 */
	private SleepStatus sleepStatus = SleepStatus.AWAKE;

	/**
	 * Cache of the instrument's logging start time. If this is unavailable, it
	 * is null.
	 */
	private Date loggingStartTime;
	/**
	 * Cache of the instrument's logging end time. If this is unavailable, it is
	 * null.
	 */
	private Date loggingEndTime;
	/**
	 * Cache of the instrument's logging sampling period. If this is
	 * unavailable, it is null.
	 */
	private Integer loggingSamplingPeriod;
	/**
	 * Stores the capable Streaming status.
	 */
	private Boolean capableStreaming;
	/**
	 * Stores the enabled Streaming status.
	 */
	private Boolean enabledStreaming;
	/**
	 * Stores the temporary realtime status.
	 */
	private Boolean enabledCurrentlyStreaming;

	private Boolean enabledSerialDuringStreaming;
	private Boolean capableSerialDuringStreaming;
	private Boolean enabledBatteryVoltageDuringStreaming;
	private Boolean capableBatteryVoltageDuringRealtime;
	private Integer factoryDefaultBaud;
	private Integer streamingBaud;
	private Boolean enabledPowerAlwaysOn;
	private Boolean enabledAutoRun;

	private Boolean capableInhibitDataStorage;
	private Boolean enabledInhibitDataStorage;

	private Boolean capableEngineeringUnitsOutput;
	private Boolean enabledEngineeringUnitsOutput;

	private Boolean capable6HzProfiling;
	private Boolean enabled6HzProfiling;

	private Boolean capableSamplingLED;
	private Boolean enabledSamplingLED;

	private Boolean capableThresholding;
	private Boolean enabledThresholding;
	private Integer thresholdingChannelIndex;
	private Integer thresholdingSamplingPeriod;

	private Boolean capableThresholdingHysteresis;
	private Boolean enabledThresholdingHysteresis;

	/*
	 * Whether the instrument supports waves.
	 */
	private Boolean capableWaves;

	private String memoryType;

	/**
	 * Cache of the instrument's calibrated status. If this is
	 * unset/unavailable, it is null.
	 */
	private Boolean iscalibrated;
	/**
	 * Cache of the instrument's calibration coefficients. If this is
	 * unset/unavailable, it is null.
	 */
	private ICalibration[] calibrationCoefficients;

	private Double[][] defaultCalibrationCoefficients;

	private Object[] calibrationCoefficientsHistory;

	/**
	 * Cache of the instrument's averaging capability.
	 */
	private Boolean capableAveraging;
	/**
	 * Cache of the instrument's averaging duration in seconds.
	 */
	private Integer averagingDurationInSeconds;
	/**
	 * Cache of the instrument's averaging enabled status.
	 */
	private Boolean enabledAveraging;
	/**
	 * Cache of the instrument's averaging maximum duration in seconds.
	 */
	private Integer averagingMaxDurationInSeconds;

	/**
	 * Cache of the instrument's memory header length.
	 */
	private Integer memoryHeaderLength;
	/**
	 * Cache of the instrument's total memory capacity.
	 */
	private Integer memoryCapacity;

	/**
	 * Cache of the instrument's channel list.
	 */
	private Object[] instrumentChannels;
	/**
	 * Cache of the instrument's channel addresses
	 */
	private char[] instrumentChannelAddresses;

	/**
	 * Cache of the instrument's sample latency.
	 */
	private Integer instrumentSampleLatency;

	/**
	 * Cache of the instrument's sample conversion delay.
	 */
	private Integer instrumentSampleConversionDelay;

	/**
	 * Live-reading cache for getCachedSampleAllChannels: a reading is reused while it is younger
	 * than livereadinglifetime.
	 */
	private Date lastlivereadingtimestamp = new Date();
	private Object[] lastlivereading = null;
	private long livereadinglifetime = 1000; // ms

	protected Integer minimumIntegerSamplingPeriod = null;
	protected Integer minimumIntegerSamplingPeriodWithPowerCycling = null;
	protected Double[] availableSubSecondSamplingRates = null;

	/**
	 * The RPC channel is NOT persistent for this instrument.
	 */
	private volatile ServerClientChannel channel;

	/**
	 * The state machine is NOT persistent for this instrument.
	 */
	private FSMLoggerModel fsm;

	/**
	 * The coefficients for conductivity correction
	 */
	private Double[] condcorrcoefficients;

	/**
	 * Nominal battery capacity in mAh
	 */
	final double nominalBatCapacity = 1000;
	/**
	 * 3,600,000 = 1000 × 3600. The battery methods compare their current × seconds totals against
	 * this budget.
	 */
	Double availablePower = 1000 * 3.6 * 1000;
	private Boolean thresholdingwhengreaterthan;

	/**
	 * Is the model a supported one?
	 */
	private Boolean isSupported;

	/**
	 * Is it an MS310?
	 */
	private Boolean isMS310;
	private Boolean enabledMasterMode;

	/**
	 * Constructor of an generic ServerLoggerModel
	 */
	public ServerLoggerModel(IRBRLogger instr) {
		this.instrument = instr;

		// Keep-awake defaults to true here; the other constructor takes it from the caller.
		iskeptawake = true;

		ispublic = instrument.isPublic();
		isConnectedViaNetwork = instrument.isConnectedViaNetwork();
		isFactoryMode = instrument.isFactoryMode();

		if (instrument instanceof RBRSimulatedLogger)
			issimulated = true;
		else
			issimulated = false;

		// Only supported, non-simulated, non-factory instruments start out initialising, and
		// startup() clears the flag. isSupported() queries the instrument here and caches the
		// answer.
		if ((!isFactoryMode) && (!issimulated) && (isSupported()))
			isInitialising = true;
		else
			isInitialising = false;
	}

	/**
	 * Constructor of an generic ServerLoggerModel, with specified "keep alive"
	 * flag.
	 */
	public ServerLoggerModel(IRBRLogger instr, Boolean keepalive) {
		this.instrument = instr;

		// Unlike the first constructor, this one leaves isInitialising null. isInitialising()
		// computes it on first use, without the factory-mode test.
		iskeptawake = keepalive;

		ispublic = instrument.isPublic();
		isConnectedViaNetwork = instrument.isConnectedViaNetwork();
		isFactoryMode = instrument.isFactoryMode();

		if (instrument instanceof RBRSimulatedLogger)
			issimulated = true;
		else
			issimulated = false;
	}

	/**
	 * Get a handle to the instrument being modeled
	 * 
	 * @return instrument
	 */
	public IRBRLogger getInstrument() {
		return this.instrument;
	}

	/**
	 * Creates and activates the RPC channel for this model.
	 */
	private final void activateChannel() {
		this.channel = new ServerClientChannel(this);
		this.channel.activate();
	}

	/**
	 * Assumes the Instrument is present and connected
	 * 
	 * @throws InstrCommException
	 */
	public final void startup() throws InstrCommException {
		debugLogger.info("* readInstrumentDetails");
		// Identity and capability caches are filled first; getServiceName reads model and serial
		// from them.
		readInstrumentDetails();
		debugLogger.info("* readInstrumentSchedule");
		readInstrumentSchedule();

		// Factory mode reads only details and schedule. Calibration and thresholding are read only
		// from supported instruments.
		if (!instrument.isFactoryMode()) {
			if (instrument.isSupported() == true) {
				debugLogger.info("* readInstrumentCalibration");
				readInstrumentCalibration();
				debugLogger.info("* readInstrumentThresholding");
				readInstrumentThresholding();
			} else {
				debugLogger.warn("Unsupported f/w version in this instrument");
				debugLogger.error("What should we do here?");
			}
		}

		// The flag is cleared before the TXT record update that follows. That update dereferences
		// channel, so setRPCChannel must have run before startup.
		isInitialising = false; // So that we know when the instrument is
								// initialising or not
		channel.updateTXTRecord();
		debugLogger.debug("Updated Txt record");
	}


	/**
	 * Assumes the Instrument is present and connected. Creates the state machine, whose clock
	 * startup() sets from the instrument; its loop drives only an L1ServerModel, so it is not
	 * started here and keeps the instrument's time and logging flag.
	 * 
	 * @throws InstrCommException
	 */
	public final void instrumentFound() throws InstrCommException {
		fsm = new FSMLoggerModel((L1ServerModel) null);
	}

	/**
	 * Releases the RPC channel, the state machine and the instrument, and
	 * clears all cached details.
	 */
	public final void instrumentLost() {
		// ste[1] is the method that called instrumentLost; it is logged because many paths lead
		// here.
		StackTraceElement[] ste = new Exception().getStackTrace();
		debugLogger.info("Called by: " + ste[1].getMethodName());

		// The null check makes repeat calls harmless. Getters call this on every comm failure, and
		// wrappers such as getMemoryFree and setAveragingDurationInSeconds call it again after
		// them; the second call does nothing.
		if (channel == null) {
			// Already lost
			return;
		}

		debugLogger.warn("Deactivate RPC channel");
		channel.deactivate();
		// channel is cleared before the instrument is touched, so any later call stops at the
		// guard above.
		channel = null;

		if (fsm != null) {
			fsm.interrupt();
			fsm = null;
		}

		if (instrument != null) {
			// Network-connected micro salinometers have the pump stopped and Ethernet and software
			// pump control turned off. A comm failure here is only logged, so shutdown still runs.
			// This must happen before isConnectedViaNetwork is cleared below.
			if (isConnectedViaNetwork() && isMS310()) {
				try {
					this.stopPump();
					instrument.enableEthernetMode(false);
					instrument.enableSoftwarePumpControl(false);
				} catch (InstrCommException e) {
					debugLogger.error(e.getMessage());
				}
			}

			instrument.setWakeupFirst(false);
			instrument.shutdown();
		}
		
		// Only the fields listed here are reset. condcorrcoefficients, instrumentChannelAddresses,
		// the realtime capability flags and minimumIntegerSamplingPeriodWithPowerCycling keep
		// their values. isConnectedViaNetwork() returns null afterwards.
		model = null;
		serialID = null;
		firmwareVersion = null;
		firmwareString = null;
		developerVersion = null;
		isConnectedViaNetwork = null;
		loggingStartTime = null;
		loggingEndTime = null;
		loggingSamplingPeriod = null;
		capableStreaming = null;
		enabledStreaming = null;
		enabledCurrentlyStreaming = null;
		factoryDefaultBaud = null;
		streamingBaud = null;
		enabledPowerAlwaysOn = null;
		enabledAutoRun = null;
		capableInhibitDataStorage = null;
		enabledInhibitDataStorage = null;
		capableEngineeringUnitsOutput = null;
		enabledEngineeringUnitsOutput = null;
		capable6HzProfiling = null;
		enabled6HzProfiling = null;
		capableSamplingLED = null;
		enabledSamplingLED = null;
		capableThresholding = null;
		enabledThresholding = null;
		thresholdingChannelIndex = null;
		thresholdingSamplingPeriod = null;
		capableThresholdingHysteresis = null;
		enabledThresholdingHysteresis = null;
		capableWaves = null;
		memoryType = null;
		iscalibrated = null;
		calibrationCoefficients = null;
		defaultCalibrationCoefficients = null;
		calibrationCoefficientsHistory = null;
		capableAveraging = null;
		averagingDurationInSeconds = null;
		enabledAveraging = null;
		averagingMaxDurationInSeconds = null;
		memoryHeaderLength = null;
		memoryCapacity = null;
		instrumentChannels = null;
		instrumentSampleLatency = null;
		instrumentSampleConversionDelay = null;
		lastlivereading = null;
		minimumIntegerSamplingPeriod = null;
		availableSubSecondSamplingRates = null;
		isSupported = null;
		isMS310 = null;
		isInitialising = null;
		return;
	}

	public final SleepStatus getInstrumentSleepStatus() {
		return sleepStatus;
	}

	private void setInstrumentSleepStatus(SleepStatus status) {
		// Republishes the TXT record on every status change while a channel exists; with no
		// channel, only the field changes.
		sleepStatus = status;
		if (channel != null)
			channel.updateTXTRecord();
		return;
	}

	/**
	 * Update sleeping
	 */
	private void instrumentWokenUp() {
		// Only a change from a non-awake state republishes, so the calls made before each
		// instrument access cost nothing while awake.
		if (!getInstrumentSleepStatus().equals(SleepStatus.AWAKE)) {
			setInstrumentSleepStatus(SleepStatus.AWAKE);
			debugLogger.warn("Instrument has been woken up again");
		}
		return;
	}

	/**
	 * Update sleeping
	 */
	public final void instrumentGoneToSleep() {
		// Always republishes, even if the instrument is already sleeping.
		setInstrumentSleepStatus(SleepStatus.SLEEPING);
		debugLogger.trace("Instrument has gone to sleep - cannot detect disconnection");
		return;
	}

	/**
	 * Close down the instrument after 2 seconds
	 */
	public final void instrumentLostSoon() {
		debugLogger.warn("About to close down the instrument");
		// Runs on its own thread so the caller returns at once. An interrupt cuts the wait short,
		// but instrumentLost still runs.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				instrumentLost();
			}
		}.start();
	}

	/**
	 * Updates local details from the instrument. Cached fields that are
	 * already set are kept. Will throw exceptions on failures.
	 * 
	 * @throws InstrCommException
	 */
	private void readInstrumentDetails() throws InstrCommException {
		// These two are set locally, not read. isAutoRunEnabled and isPowerAlwaysOnEnabled ask the
		// instrument and do not use them.
		enabledPowerAlwaysOn = true;
		enabledAutoRun = true;
		// Return values are dropped: each call fills its cache field, and only fields that are
		// still null are read.
		getModel();
		getSerialID();
		getFirmwareVersion();
		isDeveloperVersion();
		// Unsupported instruments get only their identity and firmware fields cached.
		if (isSupported()) {
			getInstrumentSampleLatency();
			getInstrumentSampleConversionDelay();
			getInstrumentChannels();
			getMemoryCapacity();
			getMemoryHeaderLength();
			getMemoryType();
			hasAveraging();
			isAveragingEnabled();
			getAveragingDurationInSeconds();
			getAveragingMaxDurationInSeconds();
			hasStreaming();
			isStreaming();
			isCurrentlyStreaming();
			getStreamingBaud();
			has6HzProfiling();
			is6HzProfilingEnabled();
			hasInhibitDataStorage();
			isInhibitDataStorageEnabled();
			hasEngineeringUnitsOutput();
			isEngineeringUnitsOutputEnabled();
			hasSamplingLED();
			isSamplingLEDEnabled();
			getAvailableSubSecondSamplingPeriods();
		}
		return;
	}

	/**
	 * Updates the instrument from local details. Not implemented.
	 */
	@SuppressWarnings("unused")
	private void writeInstrumentDetails() {
		return;
	}

	/**
	 * Updates the local schedule information from the instrument
	 * 
	 * @throws InstrCommException
	 */
	private void readInstrumentSchedule() throws InstrCommException {
		Date debugnow;
		try {
			// Cached schedule values are kept. Any comm failure drops the instrument before the
			// exception is rethrown.
			getLoggingStartTime();
			getLoggingEndTime();
			getLoggingSamplingPeriod();
			instrumentWokenUp();
			debugnow = instrument.getTime();
			fsm.setFSMTime(debugnow);
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
		return;
	}

	/**
	 * Updates local calibration model from the instrument.
	 * 
	 * @throws InstrCommException
	 */
	private void readInstrumentCalibration() throws InstrCommException {
		try {
			// If the instrument reports it is not calibrated, the conductivity correction read is
			// skipped too. Both exceptions are swallowed so startup continues.
			calibrationCoefficients = getCalibrationCoefficients();
			condcorrcoefficients = getCondCorrCoefficients();
		} catch (InstrNotCalibratedException e) {
			debugLogger.debug("Logger not calibrated");
		} catch (InstrCapabilityUnsupportedException e) {
			debugLogger.debug("This instrument doesn't support conductivity correction");
		}
		return;
	}

	/**
	 * Update a calibration model in the instrument. Not implemented.
	 * */

	private void writeInstrumentCalibration() {
		debugLogger.warn("writeInstrumentCalibration NOT IMPLEMENTED");
		return;
	}

	/**
	 * Gather the thresholding details from the instrument.
	 * 
	 * @throws InstrCommException
	 */
	private void readInstrumentThresholding() throws InstrCommException {
		hasThresholding();
		isThresholdingEnabled();
		hasThresholdingHysteresis();
		// Only the hysteresis state read is guarded. An unsupported or rejected request is logged
		// and startup goes on, while a comm failure drops the instrument.
		try {
			isThresholdingHysteresisEnabled();
		} catch (InstrCapabilityUnsupportedException e) {
			debugLogger.warn(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			debugLogger.warn(e.getMessage());
		} catch (InstrCommException e) {
			debugLogger.warn(e.getMessage());
			instrumentLost();
			throw e;
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// //// Stuff here forwarded from IRBRLogger
	// ////////
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Get logger connection status
	 * 
	 * @return whether logger is connected or not
	 */
	public final Boolean isConnected() {
		instrumentWokenUp();
		try {
			return this.instrument.isConnected();
		} catch (InterruptedException e) {
			return false;
		}
	}

	/**
	 * @return whether logger has a battery voltage measurement or not
	 */
	public Boolean hasBatteryVoltage() {
		return this.instrument.hasBatteryVoltage();
	}

	/**
	 * @return whether logger has an external power connector or not
	 */
	public Boolean hasExternalPowerConnector() {
		return this.instrument.hasExternalPowerConnector();
	}

	/**
	 * Get logger battery voltage
	 * 
	 * @return battery volatage
	 * @throws InstrCapabilityUnsupportedException
	 * @throws InstrCommException
	 */

	public final Integer getBatteryVoltage() throws InstrCommException,
			InstrCapabilityUnsupportedException {
		instrumentWokenUp();
		try {
			return this.instrument.getBatteryVoltage();
		} catch (InstrCommException e) {
			// A comm failure is treated as a lost instrument: caches and channel are released
			// before the exception reaches the caller. The same pattern recurs throughout this
			// class, while capability exceptions pass through without dropping the instrument.
			instrumentLost();
			throw e;
		} catch (InstrCapabilityUnsupportedException e) {
			throw e;
		}
	}

	/**
	 * Minimum RBRWin version required if this instrument requires it to set
	 * something.
	 * 
	 * @throws InstrCommException
	 * @throws InstrCapabilityUnsupportedException
	 * 
	 */
	public final Double getMinimumWinVersionRequired()
			throws InstrCapabilityUnsupportedException, InstrCommException {
		return this.instrument.getMinimumWinVersionRequired();
	}

	/**
	 * @return true if the logger has a minimum RBRWin version requirement to
	 *         set something in the instrument.
	 */
	public final Boolean hasMinimumWinVersionRequired() {
		return this.instrument.hasMinimumWinVersionRequired();
	}

	/**
	 * @return true if AutoRun mode on instrument is enabled.
	 * @throws InstrCapabilityUnsupportedException
	 */
	public Boolean isAutoRunEnabled()
			throws InstrCapabilityUnsupportedException {
		return this.instrument.isAutoRunEnabled();
	}

	/**
	 * @return true if PowerAlwaysOn mode on instrument is enabled.
	 * @throws InstrCapabilityUnsupportedException
	 */
	public Boolean isPowerAlwaysOnEnabled()
			throws InstrCapabilityUnsupportedException {
		return this.instrument.isPowerAlwaysOnEnabled();
	}

	/**
	 * 
	 * @param enable
	 *            or disable AutoRun
	 */
	public void setAutoRun(boolean autoRun) {
		this.instrument.setAutoRun(autoRun);

	}

	/**
	 * @param Set
	 *            automatic power on state.
	 * @throws InstrCapabilityUnsupportedException
	 */
	public void setAutomaticPowerOnEnabled(boolean enableAutoRun)
			throws InstrCapabilityUnsupportedException {
		this.instrument.setAutomaticPowerOnEnabled(enableAutoRun);
	}

	/**
	 * @param Enable
	 *            or disable "PowerAlwaysOnMode"
	 * @throws InstrCapabilityUnsupportedException
	 */
	public void setPowerAlwaysOnEnabled(boolean enablePowerAlwaysOn)
			throws InstrCapabilityUnsupportedException {
		this.instrument.setPowerAlwaysOnEnabled(enablePowerAlwaysOn);
	}

	/**
	 * Returns the factory default connection speed of the logger in bps.
	 * 
	 * @return connection speed from factory default value in bps.
	 * @throws InstrCommException
	 */
	public final Integer getFactoryDefaultConnectionSpeed()
			throws InstrCommException {
		if (factoryDefaultBaud == null) {
			instrumentWokenUp();
			// On a comm failure the current speed is used and cached, so later calls do not ask
			// the instrument again until instrumentLost clears the cache.
			try {
				factoryDefaultBaud = this.instrument
						.getFactoryDefaultConnectionSpeed().getBaud();
			} catch (InstrCommException e) {
				// Fall back to the current connection speed
				factoryDefaultBaud = this.instrument.getConnectionSpeed();
			}
		}
		return factoryDefaultBaud;
	}

	/**
	 * Returns the connection speed of the logger now. Return baud rate in bps.
	 * 
	 * @return current connection speed.
	 */
	public final Integer getConnectionSpeed() {
		instrumentWokenUp();
		return this.instrument.getConnectionSpeed();
	}

	/**
	 * Set the time on the logger's RTC.
	 * 
	 * @param the
	 *            time to set
	 * @throws RBRIllegalArgumentException
	 * @throws InstrCommException
	 */
	public final void setTime(Date date) throws RBRIllegalArgumentException,
			InstrCommException {
		instrumentWokenUp();
		try {
			this.instrument.setTime(date);
			fsm.setFSMTime(date);
			return;
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	/**
	 * Get the instrument's current date and time from the FSM.
	 * 
	 * @throws InstrCommNoAnswerException
	 */
	public final Date getTime() throws InstrCommNoAnswerException {
		// Read from the FSM's clock, so there is no instrument traffic and no wake-up.
		return fsm.getFSMTime().toDate();
	}

	/**
	 * Set the start time for the deployment.
	 * 
	 * @param Date
	 *            start time
	 * @throws InstrCommException
	 */
	public final void setLoggingStartTime(Date starttime)
			throws InstrCommException {
		instrumentWokenUp();
		try {
			instrument.setLoggingStartTime(starttime);
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
		// The cache changes only after the instrument accepts the value; a failure leaves the old
		// value cached. setLoggingEndTime and setLoggingSamplingPeriod follow the same order.
		loggingStartTime = starttime;
		return;
	}

	/**
	 * @return the start time of the deployment.
	 * @throws InstrCommException
	 */
	public final Date getLoggingStartTime() throws InstrCommException {
		if (loggingStartTime == null) {
			instrumentWokenUp();
			try {
				loggingStartTime = instrument.getLoggingStartTime();
			} catch (InstrCommException e) {
				instrumentLost();
				throw e;
			}
		}
		return loggingStartTime;
	}

	/**
	 * Set the end time for the deployment.
	 * 
	 * @param Date
	 *            end time
	 * @throws InstrCommException
	 */

	public final void setLoggingEndTime(Date endtime) throws InstrCommException {
		instrumentWokenUp();
		try {
			instrument.setLoggingEndTime(endtime);
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
		loggingEndTime = endtime;
		return;
	}

	/**
	 * @return the end time of the deployment.
	 * @throws InstrCommException
	 */
	public final Date getLoggingEndTime() throws InstrCommException {
		if (loggingEndTime == null) {
			instrumentWokenUp();
			try {
				loggingEndTime = instrument.getLoggingEndTime();
			} catch (InstrCommException e) {
				instrumentLost();
				throw e;
			}
		}
		return loggingEndTime;
	}

	/**
	 * Set the sampling period.
	 * 
	 * @param int
	 *            value of sampling period
	 * @throws RBRIllegalArgumentException
	 * @throws InstrSettingFailedException
	 * @throws InstrCommException
	 */

	public final void setLoggingSamplingPeriod(Integer samplingPeriodSeconds)
			throws InstrCommException, RBRIllegalArgumentException,
			InstrSettingFailedException {
		try {
			instrumentWokenUp();
			instrument.setLoggingSamplingPeriod(samplingPeriodSeconds);
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		} catch (RBRIllegalArgumentException e) {
			debugLogger.warn(e.getMessage());
			throw e;
		} catch (InstrSettingFailedException e) {
			debugLogger.warn(e.getMessage());
			throw e;
		}
		loggingSamplingPeriod = samplingPeriodSeconds;
		return;
	}

	/**
	 * Gets the instrument id string from the instrument.
	 * 
	 * @return RBR specified string
	 * @throws InstrCommException
	 */
	public final String getInstrumentIDString() throws InstrCommException {
		debugLogger.warn("This should be cached");
		instrumentWokenUp();
		try {
			return instrument.getInstrumentIDString();
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	/**
	 * Get the sampling period.
	 * 
	 * @return int value of sampling period
	 * @throws InstrCommException
	 */
	public final Integer getLoggingSamplingPeriod() throws InstrCommException {
		if (loggingSamplingPeriod == null) {
			instrumentWokenUp();
			try {
				loggingSamplingPeriod = instrument.getLoggingSamplingPeriod();
			} catch (InstrCommException e) {
				instrumentLost();
				throw e;
			}
		}
		return loggingSamplingPeriod;
	}

	/**
	 * Returns the state of the instrument according to RBR Protocol.
	 * 
	 * @return String of the state of the instrument
	 * @throws InstrCommException
	 */
	public final String getInstrumentStateString() throws InstrCommException {
		instrumentWokenUp();
		try {
			return instrument.getInstrumentStateString();
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	/**
	 * Returns the state of the instrument as a short according to RBR Protocol.
	 * 
	 * @return State of the instrument
	 * @throws InstrCommException
	 */
	public final Short getInstrumentStateValue() throws InstrCommException {
		instrumentWokenUp();
		try {
			return instrument.getInstrumentStateValue();
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	public final Boolean isCalibrated() throws InstrCommException {
		if (iscalibrated == null) {
			instrumentWokenUp();
			iscalibrated = this.instrument.isCalibrated();
		}
		return iscalibrated;
	}
	
	/**
	 * @return per channel, whether a calibration is required
	 */
	public final Boolean[] isCalibrationRequired() throws InstrCommException {
		return this.instrument.isCalibrationRequired();
	}

	/**
	 * @return the current calibration coefficients. Call isCalibrated() before
	 *         hand to make sure the logger has calibration coefficients
	 *         available.
	 * @throws InstrNotCalibratedException
	 * @throws InstrCommException 
	 */
	public ICalibration[] getCalibrationCoefficients()
			throws InstrNotCalibratedException, InstrCommException {
		if (calibrationCoefficients == null) {
			instrumentWokenUp();
			try {
				calibrationCoefficients = this.instrument
						.getCalibrationCoefficients();
			} catch (InstrCommException e) {
				instrumentLost();
				throw e;
			}
		}
		return calibrationCoefficients;
	}
	
	public Date getMostRecentCalibrationTime() {
		return this.instrument.getMostRecentCalibrationTime();
	}

	public final Double[] getDefaultCalibrationCoefficients(int channelIndex) {
		debugLogger.warn("Unfinished code");
		instrumentWokenUp();
		return this.instrument.getDefaultCalibrationCoefficients(channelIndex);
	}

	public final Object[] getCalibrationAllEpisode() throws InstrCommException,
			InstrNotCalibratedException {
		instrumentWokenUp();
		try {
			// Reads the whole history on every call and replaces the cached copy.
			this.calibrationCoefficientsHistory = this.instrument
					.getCalibrationAllEpisode();
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
		return calibrationCoefficientsHistory;
	}

	/**
	 * @throws InstrCalibrationEpisodeDoesNoteExistException
	 * @throws InstrCommException
	 */
	public Object[] getCalibrationEpisode(Integer id)
			throws InstrCommException,
			InstrCalibrationEpisodeDoesNoteExistException {
		instrumentWokenUp();
		try {
			return this.instrument.getCalibrationEpisode(id);
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	/**
	 * Basically the counter for getCalibrationEpisode
	 * 
	 * @throws InstrCommException
	 */
	public Integer getCalibrationHistoryNumberOfEpisodes()
			throws InstrCommException {
		instrumentWokenUp();
		try {
			return this.instrument.getCalibrationHistoryNumberOfEpisodes();
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	public final Object[] getSampleSingleChannel(int channelIndex)
			throws InstrCommException, InstrNotCalibratedException {
		instrumentWokenUp();
		try {
			Object[] sample = instrument.getSampleAllChannels();
			// Element 0 of a full sample is the timestamp, and channel i sits at i + 1. For
			// example, channelIndex 2 returns { sample[0], sample[3] }.
			return new Object[] { sample[0], sample[channelIndex+1] };
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	/**
	 * Do a snapshot of all currently measured state. The time stamp is the
	 * first entry, followed by the channel data.
	 * 
	 * @return The current time and the current data as an object array
	 */

	public final Object[] getSampleAllChannels() throws InstrCommException,
			InstrNotCalibratedException {
		instrumentWokenUp();
		try {
			return this.instrument.getSampleAllChannels();
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	/**
	 * Return the total number of memory bytes used.
	 * 
	 * @return Total number of bytes used.
	 * @throws InstrCommException
	 */
	public final Integer getMemoryUsed() throws InstrCommException {
		instrumentWokenUp();
		try {
			return instrument.getMemoryUsed();
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	/**
	 * Return the number of samples stored in memory.
	 * 
	 * @return Number of samples stored.
	 * @throws InstrCommException
	 */
	public final Integer getMemorySamplesStored() throws InstrCommException {
		instrumentWokenUp();
		try {
			return instrument.getMemorySamplesStored();
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	/**
	 * Get the current number of channels on this instrument.
	 * 
	 * @return the number of channels in the instrument as an Integer
	 */
	public final Integer getNumberOfInstrumentChannels() {
		if (instrumentChannels == null) {
			instrumentWokenUp();
			getInstrumentChannels();
		}
			
		return instrumentChannels.length;
	}

	/**
	 * Enable or disabled Logging on the instrument.
	 * 
	 * @param enable
	 *            - if true enables logging else false will disable.
	 * @throws InstrCommException
	 */

	public final void setLoggingEnabled(boolean enable)
			throws InstrCommException {
		instrumentWokenUp();
		try {
			this.instrument.setLoggingEnabled(enable);
			fsm.setLoggingEnabled(enable);
			return;
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	/**
	 * Reads the logging enabled state directly from the instrument.
	 */
	protected final Boolean getLoggingEnabledHW_internal()
			throws InstrCommException {
		instrumentWokenUp();
		try {
			return instrument.isLoggingEnabled();
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	/**
	 * Returns the FSM's copy of the logging enabled state, or false if the FSM
	 * isn't available yet.
	 */
	public final Boolean getLoggingEnabled() {
		// Returns false until an FSM exists.
		if (fsm == null)
			return false;
		return fsm.getLoggingEnabled();
	}

	/**
	 * Start a download of the current instrument. Progress can be checked
	 * with getDownloadProgress and the data fetched with transferDownload().
	 * 
	 * @throws InstrCommException
	 * @throws InstrMemoryEmptyException
	 */
	public final void startDownload(boolean fullspeeddownload)
			throws InstrCommException, InstrMemoryEmptyException {
		instrumentWokenUp();
		try {
			instrument.startDownload(fullspeeddownload);
			return;
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	public final void startDownloadFullMemory(boolean fullspeeddownload)
			throws InstrMemoryEmptyException {
		instrumentWokenUp();
		this.instrument.startDownloadFullMemory(fullspeeddownload);
		return;
	}

	/**
	 * Stop any and all downloads on this instrument.
	 */
	public final void stopDownload() {
		instrumentWokenUp();
		this.instrument.stopDownload();
		return;
	}

	/**
	 * Returns the progress of the current download.
	 * 
	 * @throws InstrCommException
	 * 
	 */
	public final Double getDownloadProgress() throws InstrCommException {
		instrumentWokenUp();
		try {
			return instrument.getDownloadProgress();
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	/**
	 * Returns the estimated remaining number of seconds of the download.
	 * @throws InstrCommException 
	 */
	public final Integer getDownloadSecondsRemaining()
			throws InstrCommException {
		instrumentWokenUp();
		return instrument.getDownloadSecondsRemaining();
	}

	/**
	 * From the most recent point of download, return the remaining data.
	 */
	public final byte[] transferDownload() {
		return this.instrument.transferDownload();
	}

	/**
	 * This method sets the temporary connection speed of the instrument.
	 * 
	 * @param int representing requested baud rate
	 * @throws InstrCommException
	 * @throws RBRIllegalArgumentException
	 */
	public final void setInstrumentTempBaudRate(Integer baud)
			throws InstrCommException, RBRIllegalArgumentException {
		instrumentWokenUp();
		try {
			this.instrument.setInstrumentTempBaudRate(baud);
			return;
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// //// Stuff here forwarded from IRBRInstrument
	// ///////////
	// ///////////////////////////////////////////////////////////////////

	/**
	 * Writes the given calibration coefficients to the instrument and, once
	 * it has taken them, caches them.
	 * 
	 * @throws InstrCommException
	 * @throws InstrCalibrationFailedException
	 */
	public void setCalibrationCoefficients(ICalibration[] coefficients)
			throws InstrCommException, InstrCalibrationFailedException {
		// The cache is filled only after this write. If the write throws, the cache and
		// iscalibrated are left as they were.
		this.instrument.setCalibrationCoefficients(coefficients);
		// The cache gets its own array, so later changes to the caller's array do not alter it;
		// the elements themselves are shared.
		calibrationCoefficients = new ICalibration[coefficients.length];
		for (int idx = 0; idx < coefficients.length; idx++) {
			calibrationCoefficients[idx] = coefficients[idx];
		}
		iscalibrated = true;
		return;
	}

	/**
	 * Set the high frequency sampling rate in Hz (i.e samples per second).
	 * 
	 * @param int - rate at HI frequency sampling in Hz
	 * @throws InstrCapabilityUnsupportedException
	 * @throws InstrCapabilityException
	 * @throws RBRIllegalArgumentException
	 * @throws InstrCommException
	 */
	public final void setHighRateSamplingFrequency(Integer rateHiFreq)
			throws InstrCapabilityUnsupportedException,
			InstrCapabilityException, InstrCommException,
			RBRIllegalArgumentException {
		instrumentWokenUp();
		try {
			instrument.setHighRateSamplingFrequency(rateHiFreq);
			return;
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	/**
	 * Get the high frequency sampling rate in Hz (i.e samples per second).
	 * 
	 * @throws InstrCapabilityUnsupportedException
	 * @throws InstrCommException
	 */
	public final Integer getHighRateSamplingFrequency() throws InstrCapabilityUnsupportedException, InstrCommException {
		instrumentWokenUp();
		try {
			return instrument.getHighRateSamplingFrequency();
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}
	
	/**
	 * @return whether instrument has a high rate sampling frequency feature
	 */
	public final Boolean hasHighRateSamplingFrequency() {
		instrumentWokenUp();
		return this.instrument.hasHighRateSamplingFrequency();
	}

	/**
	 * @return a Boolean indicating whether this instrument supports onboard
	 *         averaging
	 */
	public final Boolean hasAveraging() {
		if (capableAveraging == null) {
			instrumentWokenUp();
			capableAveraging = this.instrument.hasAveraging();
		}
		return capableAveraging;
	}

	/**
	 * Turn on or off averaging feature
	 * 
	 * @param true
	 *            to turn averaging on, false off.
	 * @throws InstrCapabilityException
	 * @throws InstrCommException
	 */
	public final void setAveragingEnabled(boolean enabled)
			throws InstrCommException, InstrCapabilityException {
		instrumentWokenUp();
		try {
			instrument.setAveragingEnabled(enabled);
			enabledAveraging = enabled;
			return;
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	/**
	 * Returns state of averaging feature: on = true and off = false
	 * 
	 * @throws InstrCommException
	 * @return enabled true/false
	 */

	public final Boolean isAveragingEnabled() throws InstrCommException {
		if (enabledAveraging == null) {
			instrumentWokenUp();
			try {
				enabledAveraging = this.instrument.isAveragingEnabled();
			} catch (InstrCommException e) {
				instrumentLost();
				throw e;
			}
		}
		return enabledAveraging;
	}

	/**
	 * Returns averaging duration in seconds
	 * 
	 * @return int
	 * @throws InstrCommException
	 */

	public final Integer getAveragingDurationInSeconds()
			throws InstrCommException {
		if (averagingDurationInSeconds == null) {
			instrumentWokenUp();
			try {
				averagingDurationInSeconds = this.instrument.getAveragingDurationInSeconds();
			} catch (InstrCommException e) {
				instrumentLost();
				throw e;
			}
		}
		return averagingDurationInSeconds;
	}

	/**
	 * Set averaging duration in seconds
	 * 
	 * @param averagingDurationInSeconds
	 * @throws InstrCommException
	 * @throws RBRIllegalArgumentException
	 * @throws InstrCapabilityException
	 */
	public final void setAveragingDurationInSeconds(Integer averagingDurationInSeconds) throws InstrCommException, RBRIllegalArgumentException, InstrCapabilityException {
		// A comm failure inside a nested getter has already dropped the instrument; the second
		// instrumentLost below returns at its guard.
		try {
			if (!hasAveraging())
				throw new InstrCapabilityUnsupportedException(
						Caps.BURST.Alias());

			instrumentWokenUp();

			// Both limits use the instrument's current high-rate frequency and sampling period.
			// For example, 10 s at 8 Hz is 80 samples, which must not exceed
			// MAX_NUM_AVERAGE_SAMPLES.
			Integer hiFreq = getHighRateSamplingFrequency();
			Integer totalSamples = averagingDurationInSeconds * hiFreq;
			Integer samplePeriod = getLoggingSamplingPeriod();

			// Each violation disables averaging on the instrument before throwing, so a rejected
			// duration never leaves averaging on.
			if (totalSamples > (Integer) Misc.MAX_NUM_AVERAGE_SAMPLES.value) {
				setAveragingEnabled(false);
				throw new RBRIllegalArgumentException("Averaging period can not be bigger than "
					+ ((Integer) Misc.MAX_NUM_AVERAGE_SAMPLES.value / hiFreq)+ " sec");
			}
			// The duration must be strictly shorter than the sampling period; a 10 s duration with
			// a 10 s period is rejected.
			if (samplePeriod <= averagingDurationInSeconds) {
				debugLogger.error(" SamplePeriod < averaging duration (" + samplePeriod + " < " + averagingDurationInSeconds + ")");
				setAveragingEnabled(false);
				throw new RBRIllegalArgumentException("Averaging period must be smaller than the current sample period. "
					+ "Sampling Period: " + samplePeriod + " secs - Averaging Period: " + averagingDurationInSeconds + " secs");
			}
			debugLogger.error("setAveragingDurationInSeconds: " + averagingDurationInSeconds);
			instrument.setAveragingDurationInSeconds(averagingDurationInSeconds);
			this.averagingDurationInSeconds = averagingDurationInSeconds;
			return;
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	/**
	 * Cache the max averaging duration if not already. Nothing is set on the logger.
	 * @throws InstrCommException
	 */
	public final Integer getAveragingMaxDurationInSeconds()
			throws InstrCommException {
		if (averagingMaxDurationInSeconds == null) {
			instrumentWokenUp();
			try {
				averagingMaxDurationInSeconds = this.instrument.getAveragingMaxDurationInSeconds();
			} catch (InstrCommException e) {
				instrumentLost();
				throw e;
			}
		}
		return averagingMaxDurationInSeconds;
	}

	/**
	 * Does the model support Streaming?
	 * 
	 * @return
	 */
	public final Boolean hasStreaming() {
		if (capableStreaming == null) {
			instrumentWokenUp();
			capableStreaming = this.instrument.hasStreaming();
		}
		return capableStreaming;
	}

	/**
	 * Is the model a supported one?
	 * 
	 * @return
	 */
	public final Boolean isSupported() {
		if (isSupported == null) {
			instrumentWokenUp();
			isSupported = this.instrument.isSupported();
		}
		return isSupported;
	}

	public final Boolean isMS310() {
		if (isMS310 == null) {
			isMS310 = this.instrument.isMicroSalinometer();
		}
		return isMS310;
	}

	/**
	 * Is streaming enabled on the model?
	 * 
	 * @return
	 */
	public final Boolean isStreaming() {
		if (enabledStreaming == null) {
			try {
				instrumentWokenUp();
				// A comm failure drops the instrument and answers false without caching, so the
				// next call asks again.
				enabledStreaming = this.instrument.isStreaming();
			} catch (InstrCommException e) {
				debugLogger.warn("Not well handled exception (disconnecting instrument :(): " + e.getMessage());
				instrumentLost();
				return false;
			}
		}
		return enabledStreaming;
	}

	/**
	 * Is the model currently streaming? Taken from the local cache, false if
	 * unset.
	 * 
	 * @return
	 */
	public final Boolean isCurrentlyStreaming() {
		if (enabledCurrentlyStreaming == null) {
			// Defaults to false and caches that value. Afterwards only
			// setCurrentlyStreaming_internal changes it; the instrument is never asked.
			enabledCurrentlyStreaming = false;
		}
		return enabledCurrentlyStreaming;
	}

	public final Integer getStreamingBaud() throws InstrCommException {
		if (streamingBaud == null) {
			instrumentWokenUp();
			try {
				streamingBaud = this.instrument.getStreamingBaud();
			} catch (InstrCommException e) {
				instrumentLost();
				throw e;
			}
		}
		return streamingBaud;
	}

	protected final void setCurrentlyStreaming_internal(
			Boolean enable) {

		enabledCurrentlyStreaming = enable;
		/* No instument wakeup because this only affects internal state */
		return;
	}

	/**
	 * Turn streaming on or off.
	 * 
	 * @param enable
	 * @throws InstrCapabilityUnsupportedException
	 * @throws InstrCommException
	 */
	public final void setStreamingEnabled(boolean enable)
			throws InstrCapabilityUnsupportedException, InstrCommException {

		instrumentWokenUp();
		try {
			this.instrument.setStreamingEnabled(enable);
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
		enabledStreaming = enable;
		return;
	}

	/**
	 * Set the streaming baud rate of this instrument.
	 * 
	 * @param baud
	 * @throws InstrCapabilityUnsupportedException
	 * @throws RBRIllegalArgumentException
	 */
	public final void setStreamingBaud(Integer baud)
			throws InstrCapabilityUnsupportedException,
			RBRIllegalArgumentException {

		instrumentWokenUp();
		this.instrument.setStreamingBaud(baud);
		streamingBaud = baud;
		return;
	}


	/**
	 * @return true if the instrument is capable of Inhibit Data Storage
	 */
	public final Boolean hasInhibitDataStorage() {
		if (capableInhibitDataStorage == null) {
			instrumentWokenUp();
			capableInhibitDataStorage = this.instrument.hasInhibitDataStorage();
		}
		return capableInhibitDataStorage;
	}

	/**
	 * @return true if Inhibit data storage is currently enabled.
	 */
	public final Boolean isInhibitDataStorageEnabled() {
		if (enabledInhibitDataStorage == null) {
			instrumentWokenUp();
			enabledInhibitDataStorage = this.instrument
					.isInhibitDataStorageEnabled();
		}
		return enabledInhibitDataStorage;
	}

	/**
	 * Enabled or disable Inhibit data storage
	 * 
	 * @param true
	 *            to enable, false to disable
	 * @throws InstrCapabilityUnsupportedException
	 */
	public final void setInhibitDataStorageEnabled(boolean enable)
			throws InstrCapabilityUnsupportedException {
		instrumentWokenUp();
		this.instrument.setInhibitDataStorageEnabled(enable);
		enabledInhibitDataStorage = enable;
	}

	/**
	 * @return true if instrument is capable of engineering units output
	 */
	public final Boolean hasEngineeringUnitsOutput() {
		if (capableEngineeringUnitsOutput == null) {
			instrumentWokenUp();
			capableEngineeringUnitsOutput = this.instrument.hasEngineeringUnitsOutput();
		}
		return capableEngineeringUnitsOutput;
	}

	/**
	 * @return true if engineering units output is currently enabled.
	 */
	public final Boolean isEngineeringUnitsOutputEnabled() {
		if (enabledEngineeringUnitsOutput == null) {
			instrumentWokenUp();
			enabledEngineeringUnitsOutput = this.instrument.isEngineeringUnitsOutputEnabled();
		}
		return enabledEngineeringUnitsOutput;
	}

	/**
	 * Enabled or disable engineering units output.
	 * 
	 * @param true
	 *            to enable, false to disable
	 * @throws InstrCapabilityUnsupportedException
	 * @throws InstrCommException 
	 */
	public final void setEngineeringUnitsOutputEnabled(boolean enable)
			throws InstrCapabilityUnsupportedException, InstrCommException {
		instrumentWokenUp();
		this.instrument.setEngineeringUnitsOutputEnabled(enable);
		enabledEngineeringUnitsOutput = enable;
	}

	/**
	 * @return true if instrument is capable of 6Hz profiling
	 */
	public final Boolean has6HzProfiling() {
		if (capable6HzProfiling == null) {
			instrumentWokenUp();
			capable6HzProfiling = this.instrument.has6HzProfiling();
		}
		return capable6HzProfiling;

	}

	/**
	 * @return true if 6Hz profiling is enabled
	 */
	public final Boolean is6HzProfilingEnabled() {
		if (enabled6HzProfiling == null) {
			instrumentWokenUp();
			enabled6HzProfiling = this.instrument.is6HzProfilingEnabled();
		}
		return enabled6HzProfiling;
	}

	/**
	 * Enable or disable 6Hz profiling.
	 * 
	 * @param true
	 *            to enable, false to disable
	 * @throws InstrCapabilityException
	 */
	public final void set6HzProfilingEnabled(boolean enable) throws InstrCapabilityException {
		instrumentWokenUp();
		this.instrument.set6HzProfilingEnabled(enable);
		enabled6HzProfiling = enable;
	}

	/**
	 * @param enable
	 * @throws InstrCapabilityUnsupportedException
	 */
	public final synchronized void setSerialDuringRealtimeEnabled(boolean enable) throws InstrCapabilityUnsupportedException {
		instrumentWokenUp();
		this.instrument.setSerialDuringRealtimeEnabled(enable);
		enabledSerialDuringStreaming = enable;
	}

	/**
	 * @param enable
	 * @throws InstrCapabilityUnsupportedException
	 */
	public final synchronized void setBatteryVoltageDuringRealtimeEnabled(boolean enable) throws InstrCapabilityUnsupportedException {
		instrumentWokenUp();
		this.instrument.setBatteryVoltageDuringRealtimeEnabled(enable);
		enabledBatteryVoltageDuringStreaming = enable;
	}

	/**
	 * Get the time until the Logger will sleep, as tracked by the FSM. This model's FSM is not
	 * started, so it stays 0.
	 * 
	 * @return
	 */
	public final int getTimeTillSleep() {
		return fsm.timetillsleep;
	}

	/**
	 * Clear the current streaming buffer.
	 */
	public void clearStreamingBuffer() {
		this.instrument.clearStreamingBuffer();
		return;
	}

	/**
	 * @return true if instrument is capable of enabling or disabling the
	 *         sampling LED
	 */
	public final Boolean hasSamplingLED() {
		if (capableSamplingLED == null) {
			instrumentWokenUp();
			capableSamplingLED = this.instrument.hasSamplingLED();
		}
		return capableSamplingLED;
	}

	/**
	 * @return true if the sampling LED is enabled.
	 */
	public final Boolean isSamplingLEDEnabled() {
		if (enabledSamplingLED == null) {
			instrumentWokenUp();
			enabledSamplingLED = this.instrument.isSamplingLEDEnabled();
		}
		return enabledSamplingLED;
	}

	/**
	 * Enabled or disable sampling LED
	 * 
	 * @param boolean
	 * @throws InstrCapabilityUnsupportedException
	 */
	public final void setSamplingLEDEnabled(boolean enable)
			throws InstrCapabilityUnsupportedException {
		instrumentWokenUp();
		this.instrument.setSamplingLEDEnabled(enable);
		enabledSamplingLED = enable;
	}

	/**
	 * @return true if instrument is capable of Thresholding Hysteresis
	 */
	public final Boolean hasThresholdingHysteresis() {
		if (capableThresholdingHysteresis == null) {
			instrumentWokenUp();
			capableThresholdingHysteresis = this.instrument.hasThresholdingHysteresis();
		}
		return capableThresholdingHysteresis;
	}

	/**
	 * @return true if Thresholding Hysteresis is currently enabled.
	 * @throws InstrCommException
	 * @throws RBRIllegalArgumentException
	 * @throws InstrCapabilityUnsupportedException
	 */
	public final boolean isThresholdingHysteresisEnabled()
	 throws InstrCapabilityUnsupportedException, InstrCommException, RBRIllegalArgumentException {
		if (enabledThresholdingHysteresis == null) {
			instrumentWokenUp();
			try {
				enabledThresholdingHysteresis = this.instrument.isThresholdingHysteresisEnabled();
			} catch (InstrCommException e) {
				instrumentLost();
				throw e;
			}
		}
		return enabledThresholdingHysteresis;
	}

	/**
	 * Enable or disable Thresholding Hysteresis
	 * 
	 * @param true
	 *            to enable, false to disable
	 * @throws InstrCapabilityUnsupportedException
	 * @throws InstrCapabilityException 
	 * @throws InstrCommException 
	 * @throws RBRIllegalArgumentException 
	 */
	public final void setThresholdingHysteresisEnabled(boolean enable)
			throws InstrCapabilityUnsupportedException,
			InstrCapabilityException, RBRIllegalArgumentException, InstrCommException {
		instrumentWokenUp();
		this.instrument.setThresholdingHysteresisEnabled(enable);
		enabledThresholdingHysteresis = enable;
	}

	/**
	 * Erase the calibration memory. Not implemented.
	 */
	public final void eraseCalibrationMemory() {
		debugLogger.warn("eraseCalibrationMemory NOT IMPLEMENTED");
		return;
	}

	/**
	 * Returns the MemoryType of the instrument.
	 */
	public final String getMemoryType() {
		if (memoryType == null) {
			instrumentWokenUp();
			memoryType = this.instrument.getMemoryType();
		}
		return memoryType;
	}

	/**
	 * A boolean flag on whether the Instrument has Autoranging capabilities. A
	 * different test is needed to check for which channel(s) it is enabled.
	 * 
	 * @return true or false
	 */
	public final Boolean hasAutoranging() {
		return this.instrument.hasAutoranging();
	}

	/**
	 * Returns the fixed gain value on an autoranging channel.
	 * 
	 * @throws InstrCapabilityUnsupportedException
	 */
	public final int getAutoRangingFixedgain(int channelIndex)
			throws InstrCapabilityUnsupportedException {
		instrumentWokenUp();
		return this.instrument.getAutoRangingFixedgain(channelIndex);
	}

	/**
	 * Returns type of gain switching on an autoranging channel.
	 * 
	 * @throws InstrCapabilityUnsupportedException
	 */
	public final int getAutoRangingGainSwitchingMode(int channelIndex)
			throws InstrCapabilityUnsupportedException {
		instrumentWokenUp();
		return this.instrument.getAutoRangingGainSwitchingMode(channelIndex);
	}

	/**
	 * Returns type of sensor value on an autoranging channel.
	 * 
	 * @param channelIndex
	 * @return
	 * @throws InstrCapabilityUnsupportedException
	 */
	public final int getAutoRangingSensorType(int channelIndex)
			throws InstrCapabilityUnsupportedException {
		instrumentWokenUp();
		return this.instrument.getAutoRangingSensorType(channelIndex);
	}

	/**
	 * Sets the fixed gain on an autoranging channel.
	 * 
	 * @throws InstrCapabilityUnsupportedException
	 */
	public final void setAutoRangingFixedgain(int channelIndex, int gainValue)
			throws InstrCapabilityUnsupportedException {
		this.instrument.setAutoRangingFixedgain(channelIndex, gainValue);

	}

	/**
	 * Set the type of gain switching on an autoranging channel.
	 * 
	 * @throws InstrCapabilityUnsupportedException
	 */
	public final void setAutoRangingGainSwitchingMode(int channelIndex,
			int gsModeValue) throws InstrCapabilityUnsupportedException {
		this.instrument.setAutoRangingGainSwitchingMode(channelIndex,
				gsModeValue);

	}

	/**
	 * Set the type of Sensor value on an autoranging channel.
	 * 
	 * @throws InstrCapabilityUnsupportedException
	 */

	public final void setAutoRangingSensorType(int channelIndex, int sensorType)
			throws InstrCapabilityUnsupportedException {
		this.instrument.setAutoRangingSensorType(channelIndex, sensorType);

	}

	public final Integer getInstrumentSampleConversionDelay() {
		if (instrumentSampleConversionDelay == null) {
			instrumentWokenUp();
			instrumentSampleConversionDelay = this.instrument
					.getInstrumentSampleConversionDelay();
		}
		return instrumentSampleConversionDelay;
	}

	/**
	 * Returns the sample latency of this instrument. This excludes the sample
	 * conversion delay.
	 */
	public final Integer getInstrumentSampleLatency() {
		if (instrumentSampleLatency == null) {
			instrumentWokenUp();
			instrumentSampleLatency = this.instrument
					.getInstrumentSampleLatency();
		}
		return instrumentSampleLatency;
	}

	public final Double getFirmwareVersion() {
		if (firmwareVersion == null) {
			instrumentWokenUp();
			firmwareVersion = this.instrument.getFirmwareVersion();
			debugLogger.warn("Instrument with fw "+this.firmwareVersion+" was connected. Max supported is "+Version.MAX_SUPPORTED_FIRMWARE_VERSION);
		}
		return firmwareVersion;
	}

	public final String getFirmwareString() {
		if (firmwareString == null) {
			firmwareString = this.instrument.getFirmwareString();
		}
		return firmwareString;
	}

	public final Boolean isDeveloperVersion() {
		if (developerVersion == null) {
			developerVersion = this.instrument.isDeveloperVersion();
		}
		return developerVersion;
	}

	public final Object[] getInstrumentChannels() {
		if (instrumentChannels == null) {
			instrumentWokenUp();
			instrumentChannels = this.instrument.getInstrumentChannels();
		}
		return instrumentChannels;
	}

	/**
	 * Array of addresses corresponding to position in channel array.
	 */
	public final Integer[] getInstrumentChannelAddresses() {
		if (instrumentChannelAddresses == null) {
			instrumentWokenUp();
			instrumentChannelAddresses = this.instrument.getInstrumentChannelAddresses();
		}
		// Chars are widened to their code values in a fresh array on each call, e.g. 'A' becomes
		// 65, so callers cannot alter the cache.
		Integer[] addresses = new Integer[instrumentChannelAddresses.length];
		for (int idx = 0; idx < addresses.length; idx++) {
			addresses[idx] = (int) instrumentChannelAddresses[idx];
		}
		return addresses;
	}

	public final ServerClientChannel getRPCChannel() {
		return channel;
	}

	public final void setRPCChannel(ServerClientChannel control) {
		channel = control;
		return;
	}

	/**
	 * @return Estimated memory usage with given parameters, as the ratio of
	 *         the deployment duration to the duration the memory can hold
	 */
	public final Double getEstimatedMemoryUsage(LoggerDescription description) {
		// 1666 / 10000 s, i.e. 0.1666 s, is the sample interval used for 6 Hz profiling below.
		final Long sixHzProfilingSamplingPeriod = new Long(1666L);
		Date startTime, endTime;
		Integer waveBurstLength, waveSampPeriod;
		Integer samplingPeriod;
		Boolean hasWaves, isWavesOn;
		Boolean is6HzProfilingOn;
		Long estimatedSamples;
		
		startTime = (Date) description.read(LDKey.LOGGINGSTARTTIME);
		endTime = (Date) description.read(LDKey.LOGGINGENDTIME);
		
		// Wave settings are read only when the description has waves; otherwise they are 0 and the
		// wave branch is skipped.
		hasWaves = Boolean.parseBoolean(description.read(LDKey.HASWAVES).toString());
		if (hasWaves) {
			waveBurstLength = (Integer) description.read(LDKey.WAVESWAVEBURSTLENGTH);
			waveSampPeriod = (Integer) description.read(LDKey.WAVESWAVESAMPLINGPERIOD);
			isWavesOn = Boolean.parseBoolean(description.read(LDKey.ISWAVESENABLED).toString());
		} else {
			waveSampPeriod = 0;
			waveBurstLength = 0;
			isWavesOn = false;
		}
		samplingPeriod = (Integer) description.read(LDKey.LOGGINGSAMPLINGPERIOD);
		is6HzProfilingOn = Boolean.parseBoolean(description.read(LDKey.IS6HZPROFILINGENABLED).toString());
		// instrumentChannels is read directly below, so it must already be cached by
		// readInstrumentDetails or getInstrumentChannels.
		int availableMemory = getMemoryCapacity();
		
		if (is6HzProfilingOn) {
			// Every branch yields the seconds of data the memory holds, at 3 bytes per channel per
			// sample. For 6 Hz: 1,000,000 bytes and 3 channels give 111,111 samples, then × 1666 /
			// 10000 = 18,511 s, all in integer arithmetic.
			estimatedSamples = Long.valueOf(availableMemory
					/ (instrumentChannels.length * 3)
					* sixHzProfilingSamplingPeriod.longValue()) / 10000L;
		} else if (hasWaves && isWavesOn) {
			// Bytes per wave cycle: 6 per regular sample in a wave period (waveSampPeriod /
			// samplingPeriod, integer division), 24 fixed, and 3 per burst sample. With 3600 s, 60
			// s and a 1024-sample burst: 360 + 24 + 3072 = 3456 bytes. 1,000,000 bytes then hold
			// 289 cycles, × 3600 = 1,040,400 s. A samplingPeriod of 0 throws.
			Long bursts = (long) (availableMemory
					/ (waveSampPeriod / samplingPeriod * 2 * 3 + 24 + 3 * waveBurstLength));
			estimatedSamples = waveSampPeriod * bursts;
		} else {
			// For example, 1,000,000 bytes, 3 channels and a 10 s period give 111,111 × 10 =
			// 1,111,110 s.
			estimatedSamples = (long) (availableMemory
					/ (instrumentChannels.length * 3)) * samplingPeriod;
		}
			
		Long numDeployedSeconds = (endTime.getTime() - startTime.getTime()) / 1000L;
		// Ratio of deployment length to what memory holds. Below 1 the deployment fits; a
		// 2,592,000 s deployment against 1,111,110 s gives about 2.33. The division is done in
		// double, so an estimate of 0 gives Infinity or NaN instead of throwing.
		double deploymentTimeforAllSamples = (double) numDeployedSeconds
				/ estimatedSamples;
		instrumentWokenUp();
		if (is6HzProfilingOn) {
			float usage = numDeployedSeconds
					* (instrument.getNumberOfInstrumentChannels() * 3.0f / (float) (sixHzProfilingSamplingPeriod / 10000.0));
		}
		else {
			float usage = numDeployedSeconds
					* (instrument.getNumberOfInstrumentChannels() * 3.0f / samplingPeriod);
		}
			
		return deploymentTimeforAllSamples;
	}

	/**
	 * Return the total number of memory bytes for the received instrument
	 * 
	 * @return totalMemory
	 */
	public final Integer getMemoryCapacity() {
		
		if (memoryCapacity == null) {
			instrumentWokenUp();
			memoryCapacity = this.instrument.getMemoryCapacity();
		}
		return memoryCapacity;
	}

	/**
	 * Return the free number of memory bytes for this instrument.
	 * 
	 * @return freeMemory
	 * @throws InstrCommException
	 */
	public final Integer getMemoryFree() throws InstrCommException {
		try {
			// getMemoryUsed drops the instrument itself on a comm failure; the call here then
			// returns at the guard.
			return getMemoryCapacity() - getMemoryUsed();
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}
	/**
	 * Return the header length of this instrument
	 * 
	 * @return headerLength
	 */
	public final Integer getMemoryHeaderLength() {
		if (memoryHeaderLength == null) {
			instrumentWokenUp();
			memoryHeaderLength = this.instrument.getMemoryHeaderLength();
		}
		return memoryHeaderLength;
	}

	/**
	 * Return the model number of the product
	 * 
	 * @return model
	 */
	public final String getModel() {
		if (model == null) {
			instrumentWokenUp();
			model = this.instrument.getModel();
		}
		return model;
	}

	/**
	 * Return the instrument's serial number
	 * 
	 * @return serialid
	 */
	public final String getSerialID() {
		if (serialID == null) {
			instrumentWokenUp();
			serialID = this.instrument.getSerialID();
		}
		return serialID;
	}

	/**
	 * Return any streaming data that has been picked up by the instrument since
	 * last checked or empty array.
	 * 
	 * @param last
	 *            received data or null to return all
	 * @return
	 */
	private final Object[] getStreamedData(Long date, int bufferType) {
		// bufferType 0 holds samples, 1 battery voltages and 2 wave bursts, matching the three
		// public wrappers. Each entry is an Object[] whose element 0 is a timestamp held as
		// decimal text.
		FixedLengthFIFO buffer = null;
		Object[] bfr;

		switch (bufferType) {
		case 0:
			buffer = instrument.getStreamingBuffer();
			break;
		case 1:
			buffer = instrument.getStreamingBatteryVoltageBuffer();
			break;
		case 2:
			buffer = instrument.getStreamingWaveBurstBuffer();
			break;
		default:
			break;
		}
		final int bufferLength = buffer.size();

		debugLogger.trace("getStreamedData: Buffer length: " + bufferLength);
		if (bufferLength == 0) {
			bfr = new Object[] {};
			return bfr; // If nothing is there, always return nothing
		}

		// Else, find the first entry younger than the date, and return the
		// buffer from that entry on
		if (date == null) {
			// A null date returns the whole buffer as an array, outside the synchronized block.
			debugLogger.trace("getStreamedData: returning ENTIRE buffer");
			instrumentWokenUp();
			return buffer.toArray();
		} else {
			// The search and the slice run while holding the buffer's monitor. This only keeps out
			// code that locks the same object.
			synchronized (buffer) {
				debugLogger.trace("getStreamedData: Searching for data after " + date);
				debugLogger.trace("getStreamedData: Last known date: "
						+ (String) ((Object[]) buffer.getLast())[0] + ":" + (String) ((Object[]) buffer.getLast())[0]);
				int idx = -1;

				// Once the buffer holds 3600 entries, the last one is left out
				// of the search
				Object[] searchbuffer = buffer.size() < 3600 ? new Object[buffer
						.size()] : new Object[buffer.size() - 1];
				for (int idy = 0; idy < searchbuffer.length; idy++)
					searchbuffer[idy] = buffer.get(idy);

				// Entries are taken to be in ascending time order: the first one newer than date
				// starts the reply.
				for (int idx2 = 0; idx2 < searchbuffer.length; idx2++) {
					Object[] temp = (Object[]) searchbuffer[idx2];
					Long l1 = Long.parseLong((String) temp[0]);
					// Strictly newer, so the entry the caller already holds at date is not sent
					// again.
					if (l1 > date) {
						idx = idx2;
						break;
					}
				}

				if (idx == -1) {
					debugLogger.info("getStreamedData: no new data - returning nothing");
					return new Object[] {};
				}
				debugLogger.info("getStreamedData: returning date-limited buffer: " + (bufferLength - idx) + " entries");
				instrumentWokenUp();
				// Slices up to bufferLength as measured on entry. For example, 10 entries with the
				// first new one at index 7 return 3.
				return buffer.subList(idx, bufferLength).toArray(
						new Object[bufferLength - idx]);
			}
		}
	}

	/**
	 * Return any streaming data that has been picked up by the instrument since
	 * last checked or empty array.
	 * 
	 * @param date
	 *            last received data or null to return all
	 */

	public final Object[] getStreamedData(Long date) {
		debugLogger.trace("getStreamedData");
		return getStreamedData(date, 0);
	}

	/**
	 * Return any streamed battery voltages that have been picked up by the
	 * instrument since last checked or empty array.
	 * 
	 * @param date
	 *            of last received data or null to return all
	 */
	public final Object[] getStreamedBatteryVoltages(Long date) {
		debugLogger.trace("getStreamedBatteryVoltages");
		return getStreamedData(date, 1);
	}

	/**
	 * @param date
	 *            of last received data or null to return all
	 */
	public final Object[] getStreamedWaveBurstData(Long date) {
		debugLogger.trace("getStreamedWaveBurstData");
		return getStreamedData(date, 2);
	}

	/**
	 * @return The keep alive status of the current instrument.
	 */
	public final Boolean isKeptAwake() {
		return this.iskeptawake;
	}

	public final Boolean isSimulated() {
		return this.issimulated;
	}

	/**
	 * @return The distribution status of the current instrument.
	 */
	public final Boolean isPublic() {
		return this.ispublic;
	}

	public final Boolean isConnectedViaNetwork() {
		return this.isConnectedViaNetwork;
	}

	/**
	 * Returns the array of supported sub second sampling periods.
	 */
	public final Double[] getAvailableSubSecondSamplingPeriods() {
		if (availableSubSecondSamplingRates == null){
			instrumentWokenUp();
			availableSubSecondSamplingRates = this.instrument.getAvailableSubSecondSamplingPeriods();
		}
		return availableSubSecondSamplingRates;
	}

	public final String getServiceName() {
		// Reads model and serial through their caching getters, so a value not yet cached queries
		// the instrument.
		return getModel() + " " + getSerialID().toString();
	}

	/**
	 * Defined in interface IRBRBonjourService
	 */
	public final String getDNSSDResource() {
		if (instrument.isFactoryMode()) {
			// Factory-mode instruments are advertised under a separate DNS-SD service type.
			return "_rbrfactory._tcp";
		} else {
			return "_rbrlogger._tcp";
		}


	}

	/**
	 * Get the last series of live data if it's not out of date. If it's out of
	 * date, then try and get new values.
	 * @throws InstrNotCalibratedException 
	 * @throws InstrCommException
	 */
	public final Object[] getCachedSampleAllChannels()
			throws InstrCommException, InstrNotCalibratedException {
		// A reading younger than livereadinglifetime (1000 ms) is reused. Calls 400 ms apart get
		// the same array object, which is shared by all callers.
		if (lastlivereading != null
				&& new Date().getTime() - lastlivereadingtimestamp.getTime() < livereadinglifetime) {
			debugLogger.debug(serialID + ": livereading - CACHED");
			return lastlivereading;
		}
		debugLogger.debug(serialID + ": livereading - FRESH FROM LOGGER");
		try {
			instrumentWokenUp();
			lastlivereading = this.instrument.getSampleAllChannels();
			lastlivereadingtimestamp = new Date();
			return lastlivereading;
		} catch (InstrCommBusyException e) {
			// Busy is caught before the general comm exception, so a busy instrument is not
			// dropped.
			throw e;
		} catch (InstrCommException e) {
			debugLogger.warn("About to lose the instrument: " + e.getMessage());
			instrumentLost();
			throw e;
		} catch (InstrNotCalibratedException e) {
			throw e;
		}
	}

	public final Date getLastSpokenTo() {
		return instrument.getLastSpokenTo();
	}

	public final Date getLastHeardFrom() {
		return instrument.getLastHeardFrom();
	}

	/**
	 * @return a boolean indicating whether this instrument supports
	 *         thresholding
	 */
	public final Boolean hasThresholding() {
		if (capableThresholding == null) {
			instrumentWokenUp();
			capableThresholding = this.instrument.hasThresholding();
		}
		return capableThresholding;
	}

	public final void setThresholdingEnabled(boolean enable)
			throws InstrCapabilityUnsupportedException,
			InstrCapabilityException, RBRIllegalArgumentException,
			InstrCommException {

		instrumentWokenUp();
		try {
			this.instrument.setThresholdingEnabled(enable);
			enabledThresholding = enable;
			return;
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	/**
	 * @return whether thresholding is enabled
	 */
	public final Boolean isThresholdingEnabled() throws InstrCommException {
		if (enabledThresholding == null) {
			instrumentWokenUp();
			enabledThresholding = this.instrument.isThresholdingEnabled();
		}
		return enabledThresholding;
	}

	/**
	 * Select the array index of the channel to threshold against
	 * 
	 * @param the
	 *            index of the channel
	 * @throws InstrCapabilityUnsupportedException
	 */

	public final void setThresholdingChannelIndex(Integer index) throws InstrCapabilityUnsupportedException {
		instrumentWokenUp();
		this.instrument.setThresholdingChannel(index);
		thresholdingChannelIndex = index;
		return;
	}

	/**
	 * 
	 * @return the index of the channel currently set to trigger thresholding at
	 * @throws InstrCapabilityUnsupportedException
	 */
	public final Integer getThresholdingChannelIndex() throws InstrCapabilityUnsupportedException {
		if (thresholdingChannelIndex == null) {
			instrumentWokenUp();
			thresholdingChannelIndex = this.instrument.getThresholdingChannel();
		}
		return thresholdingChannelIndex;
	}

	/**
	 * Set the thresholding hysteresis duration in samples.
	 * @throws InstrCommException 
	 * @throws RBRIllegalArgumentException 
	 * @throws InstrCapabilityUnsupportedException 
	 * @throws InstrSettingFailedException 
	 */

	public final void setThresholdingHysteresisDurationInSamples(Integer nsamples) throws InstrCapabilityUnsupportedException, InstrSettingFailedException, RBRIllegalArgumentException, InstrCommException {
		instrumentWokenUp();
		try {
			this.instrument.setThresholdingHysteresisDurationInSamples(nsamples);
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
		return;
	}

	/**
	 * Get the thresholding hysteresis duration in samples.
	 * 
	 * @return
	 * @throws InstrCommException 
	 * @throws RBRIllegalArgumentException 
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public final Integer getThresholdingHysteresisDurationInSamples() throws InstrCapabilityUnsupportedException, InstrCommException, RBRIllegalArgumentException {
		Integer hystDuration;

		instrumentWokenUp();
		try {
			hystDuration = this.instrument.getThresholdingHysteresisDurationInSamples();
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
		return hystDuration;
	}

	/**
	 * return the value at which the instrument will change from OFF to ON
	 * states or vice versa
	 * 
	 * @return
	 * @throws InstrCapabilityUnsupportedException
	 */

	public final Double getThresholdingValue() throws InstrCapabilityUnsupportedException {
		instrumentWokenUp();
		return this.instrument.getThresholdingValue();
	}

	/**
	 * Set the instrument threshold.
	 * 
	 * @param instrumentthreshold
	 * @throws InstrCapabilityUnsupportedException
	 * @throws InstrNotCalibratedException
	 * @throws InstrCommException 
	 */
	public final void setThresholdingValue(Double value) throws InstrCapabilityUnsupportedException, InstrNotCalibratedException, InstrCommException {
		
		instrumentWokenUp();
		try {
			this.instrument.setThresholdingValue(value);
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
        return;
    }

	/**
	 * get the sampling period at which thresholding will be done
	 * 
	 * @return
	 * @throws InstrCapabilityUnsupportedException
	 * @throws InstrCommException
	 */
	public final Integer getThresholdingSamplingPeriod()
			throws InstrCapabilityUnsupportedException, InstrCommException {
		instrumentWokenUp();
		try {
			return this.instrument.getThresholdingSamplingPeriod();
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	/**
	 * set the Thresholding Sampling Period on the instrument if this option is
	 * supported
	 * 
	 * @param i
	 *            seconds
	 * @throws InstrCapabilityUnsupportedException
	 * @throws InstrSettingFailedException
	 * @throws InstrCommException
	 * @throws RBRIllegalArgumentException
	 * 
	 */
	public final void setThresholdingSamplingPeriod(Integer samplingperiodsecs)
			throws InstrCapabilityUnsupportedException,
			InstrSettingFailedException, InstrCommException,
			RBRIllegalArgumentException {
		debugLogger.info("SLM: TSP: " + samplingperiodsecs);
		// Here the cache is written before the instrument, so it holds the new value even if the
		// write throws.
		thresholdingSamplingPeriod = samplingperiodsecs;
		instrumentWokenUp();
		try {
			this.instrument.setThresholdingSamplingPeriod(samplingperiodsecs);
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
		return;
	}

	/**
	 * For thresholding flag getter method
	 * 
	 * @return
	 * @throws InstrCapabilityUnsupportedException
	 */
	public final Boolean getThresholdingWhenGreaterThan()
			throws InstrCapabilityUnsupportedException {
		instrumentWokenUp();
		try {
			return instrument.getThresholdingWhenGreaterThan();
		} catch (InstrCapabilityUnsupportedException e) {
			throw e;
		}

	}

	public final void setThresholdingWhenGreaterThan(Boolean greater)
			throws InstrCapabilityUnsupportedException, InstrCommException {
		instrumentWokenUp();
		try {
			instrument.setThresholdingWhenGreaterThan(greater);
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
		return;
	}

	/**
	 * Returns the conductivity correction coefficients.
	 * 
	 * @throws InstrCommException
	 * @throws InstrCapabilityUnsupportedException
	 *             if the instrument has no conductivity channel
	 */
	public Double[] getCondCorrCoefficients() throws InstrCommException, InstrCapabilityUnsupportedException {
		if (condcorrcoefficients == null) {
			instrumentWokenUp();
			Object[] chs = getInstrumentChannels();
			boolean containsConductivity = false;
			// The conductivity check runs only while nothing is cached. Without a conductivity
			// channel it throws before any instrument traffic and caches nothing.
			for (Object chid : chs) {
				if (chid.equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey())
						|| chid.equals(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey())) {
					containsConductivity = true;
				}
			}
			if (!containsConductivity)
				throw new InstrCapabilityUnsupportedException("Conductivity not available, conductivity correction not applicable");
			
			try {
				condcorrcoefficients = this.instrument.getCondCorrCoefficients();
			} catch (InstrCommException e) {
				instrumentLost();
				throw e;
			}
		}
		return condcorrcoefficients;
	}
	
	/**
	 * Sets the conductivity correction coefficients.
	 */
	public void setCondCorrCoefficients(Double[] coeffs)
			throws RBRIllegalArgumentException, InstrCapabilityUnsupportedException, InstrCommException {
		instrumentWokenUp();
		try {
			instrument.setCondCorrCoefficients(coeffs);
			condcorrcoefficients = coeffs;
		} catch (InstrCapabilityUnsupportedException e) {
			throw e;
		}
		return;
	}

	public final Boolean hasWaves() {
		if (capableWaves == null) {
			instrumentWokenUp();
			capableWaves = this.instrument.hasWaves();
		}
		return capableWaves;
	}
	
	/**
	 * HelperMethod for checking Waves enabled status.
	 */
	public final Boolean isWavesEnabled() throws InstrCommException {
		try {
			instrumentWokenUp();
			return this.instrument.isWavesEnabled();
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		} 
	}
	
	/**
	 * HelperMethod for Enable/Disable waves.
	 */
	public final void setWavesEnabled(boolean enable) throws InstrCapabilityUnsupportedException,
		InstrSettingFailedException {
		instrumentWokenUp();
		this.instrument.setWavesEnabled(enable);
	}

	/**
	 * Get the wave sampling period
	 */
	public final Integer getWavesWaveSamplingPeriod()
			throws InstrCapabilityUnsupportedException {
		instrumentWokenUp();
		return this.instrument.getWavesWaveSamplingPeriod();
	}
	
	/**
	 * returns the estimated bandwidth frequencies for the given description
	 */
	public final Double[] getWavesEstimatedBandwidthFrequencies(LoggerDescription ld) throws RBRIllegalArgumentException {
		instrumentWokenUp();
		return this.instrument.getWavesEstimatedBandwidthFrequencies(ld);
	}
	

	/**
	 * Get the wave burst length
	 */
	public final Integer getWavesWaveBurstLength()
			throws InstrCapabilityUnsupportedException {
		instrumentWokenUp();
		return this.instrument.getWavesWaveBurstLength();
	}
	
	/**
	 * Get the instrument height used in wave calculations.
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public final Double getWavesInstrumentHeight() throws InstrCapabilityUnsupportedException {
		instrumentWokenUp();
		return this.instrument.getWavesInstrumentHeight();
	}
	
	 /**
	 * get the tide and wave sampling frequency of the waves instrument
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public final Integer getWavesTideWaveSamplingFrequency() throws InstrCapabilityUnsupportedException {
		instrumentWokenUp(); 
		return instrument.getWavesTideAndWaveSamplingFrequency();
	}
	
	/**
	 * Set the instrument height used in wave calculations.
	 * @throws InstrSettingFailedException 
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public final void setWavesInstrumentHeight(Double height) throws InstrCapabilityUnsupportedException, InstrSettingFailedException {
		instrumentWokenUp();
		this.instrument.setWavesInstrumentHeight(height);
	}
	
	/**
	 * Set the wave burst length
	 */
	public final void setWavesWaveBurstLength(Integer waveBurstLength) throws InstrCapabilityUnsupportedException {
		instrumentWokenUp();
		this.instrument.setWavesWaveBurstLength(waveBurstLength);
	}
	
	/**
	 * Set the wave sampling period
	 */
	public final void setWavesWaveSamplingPeriod(Integer period) throws InstrCapabilityUnsupportedException, RBRIllegalArgumentException {
		instrumentWokenUp();
		this.instrument.setWavesWaveSamplingPeriod(period);
	}
	
	/**
	 * Set the tide and wave sampling frequency
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public final void setWavesTideWaveSamplingFrequency(Integer rate) throws InstrCapabilityUnsupportedException {
		instrumentWokenUp();
		this.instrument.setWavesTideWaveSamplingFrequency(rate);
	}

	public String getChannelPolarity(Integer index) {
		return null;
	}

	public Boolean hasChannelExtendedDataRange(Integer index) {
		return null;
	}

	public Boolean hasChannelRangeSwitching(Integer index) {
		return null;

	}
	
	/**
	 * Estimated battery consumption in mAh for the given description.
	 */
	
	public Double getEstimatedBatteryUsageConsumption(LoggerDescription ld) {
		// getEstimatedBatteryUsagePercent returns a fraction of nominalBatCapacity, so multiplying
		// by it gives mAh. For example, 0.00864 gives 8.64.
		return getEstimatedBatteryUsagePercent(ld)*nominalBatCapacity;
	}

	public final Integer getMinimumIntegerSamplingPeriod() {
		return instrument.getMinimumIntegerSamplingPeriod();
	}

	/**
	 * Computes the minimum integer sampling period in seconds for the given
	 * description, with and without power cycling, and passes both to the
	 * instrument.
	 * 
	 * @throws RBRIllegalArgumentException
	 */
	public final Integer getMinimumIntegerSamplingPeriod(LoggerDescription ld)
			throws RBRIllegalArgumentException {
		Integer streamingDelay = 0;
		Integer averagingDelay = 0;
		// Latency, conversion delay and channel count come from the instrument, not from this
		// model's caches. Everything else comes from the description.
		Integer sampleLatency = instrument.getInstrumentSampleLatency();
		Integer conversionDelay = instrument.getInstrumentSampleConversionDelay();
		Integer numberOfChannels = instrument.getNumberOfInstrumentChannels();
		Boolean hasAutoGainChannel = false;
		if (instrument.hasAutoranging()) {
			Object[] chAutoRgInfo = (Object[]) ld.read(LDKey.AUTORANGINGINFO);
			AutoRangingInfo[] autoranginginfo = new AutoRangingInfo[chAutoRgInfo.length];
			for (int idx = 0; idx < chAutoRgInfo.length; idx++) {
				Object[] agInfo = (Object[]) chAutoRgInfo[idx];
				autoranginginfo[idx] = new AutoRangingInfo((Integer) agInfo[0], (Integer) agInfo[1], (Integer) agInfo[2]);
			}
			// The channel list must be a String[]. The loop indexes it and autoranginginfo up to
			// the instrument's channel count, so the description needs an entry for every channel.
			String[] IDs = (String[]) instrument.getInstrumentChannels();
			for (int idx = 0; idx < numberOfChannels; idx++) {
				if (autoranginginfo[idx].getSensorType() != AutoRangingInfo.SensorType.NON_SWITCHING) {
					if (autoranginginfo[idx].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
						int gainChangeDelay;
						try {
							gainChangeDelay = AutorangingChannelLatency.getGainChangeDelaye(IDs[idx].toUpperCase());
						} catch (RBRIllegalArgumentException e) {
							throw new RBRIllegalArgumentException("Gain Change delay for autoraning channel "
									+ IDs[idx] + " not defined.");
						}
						// Automatic gain switching needs conversion time of at least 400 ms plus
						// that channel's gain-change delay, and the largest channel wins. For
						// example, a 100 ms delay raises a 300 ms conversion to 500.
						if (conversionDelay < 400 + gainChangeDelay)
							conversionDelay = 400 + gainChangeDelay;
						hasAutoGainChannel = true;
					} else if (autoranginginfo[idx].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIABLE_GAIN_CONFUSED) {
						debugLogger.info("Found Autoranging channel but set to fixed gain which no effect on min sampling period. Channel: "
								+ IDs[idx]);
					} else if (autoranginginfo[idx].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIABLE_GAIN_MANUAL_FIXED) {
						debugLogger.info("Found Autoranging channel but set to fixed gain which no effect on min sampling period. Channel: "
								+ IDs[idx]);
					} else {
						// Reaching this point with anything other than FIXED_GAIN means the mode
						// is unknown, and the whole calculation is refused.
						if (autoranginginfo[idx].getGainSwitchingMode() != AutoRangingInfo.GainSwitchingMode.FIXED_GAIN) {
							debugLogger.error("Unable to determine Autoranging settings.");
							throw new RBRIllegalArgumentException("Unable to determine Autoranging settings for channel: "
									+ IDs[idx]);
						}
						debugLogger.info("Found Autoranging channel but set to fixed gain which no effect on min sampling period. Channel: "
								+ IDs[idx]);
					}
				}
			}
		}
		boolean hasStr = Boolean.parseBoolean(ld.read(LDKey.HASSTREAMING).toString());
		boolean strEn = Boolean.parseBoolean(ld.read(LDKey.ISSTREAMINGENABLED).toString());
		// Streaming adds cost only when the description both has streaming and enables it.
		if (hasStr && strEn) {
			Integer baud = (Integer) ld.read(LDKey.STREAMINGCONNECTIONSPEED);
			Integer batteryVoltageDelay = 0;
			Integer serialDelay = 0;
			boolean batteryVoltageEn = Boolean.parseBoolean(ld.read(LDKey.ISBATTERYVOLTAGEDURINGREALTIMEENABLED).toString());
			boolean serialEn = Boolean.parseBoolean(ld.read(LDKey.ISSERIALDURINGREALTIMEENABLED).toString());
			// Each delay is truncated and then has 1 added, so it is never 0. At 9600 baud:
			// battery voltage 120000 / 9600 = 12.5 → 13 ms; serial 110000 / 9600 ≈ 11.46 → 12 ms;
			// a 3-channel sample (13 + 9) × 10000 / 9600 ≈ 22.9 → 23 ms.
			if (batteryVoltageEn)
				batteryVoltageDelay = (int) (120000.0F / baud) + 1;
			if (serialEn)
				serialDelay = (int) (110000.0F / baud) + 1;
			// transmission time of one streamed sample in ms
			streamingDelay = (int) ((float) ((13 + 3 * numberOfChannels) * 10 * 1000) / baud) + 1
					+ batteryVoltageDelay + serialDelay;
		}
		boolean avgEn = Boolean.parseBoolean(ld.read(LDKey.ISAVERAGINGENABLED).toString());
		Integer avrDur = (Integer) ld.read(LDKey.AVERAGINGDURATIONINSECONDS);
		// For example, avrDur 2 gives (12 − 1) × 167 = 1837 ms.
		if (avgEn)
			averagingDelay = (avrDur * 6 - 1) * 167;
		// The total in ms is rounded up to whole seconds, so 2301 ms gives 3. The power-cycling
		// variant always counts sampleLatency.
		minimumIntegerSamplingPeriodWithPowerCycling = (int) Math.rint((float) Math.ceil((InstrumentInternalSampleProcessingLatency.CPU_WAKEUP.latency_ms.intValue()
				+ sampleLatency + conversionDelay + numberOfChannels * 20 + averagingDelay + streamingDelay
				+ InstrumentInternalSampleProcessingLatency.CPU_POWERDOWN.latency_ms.intValue()) / 1000.0F));
		// Both results are pushed to the instrument as well as stored here, so this getter changes
		// instrument state.
		instrument.setMinimulIntegerSamplingPeriodWithPowerCycling(minimumIntegerSamplingPeriodWithPowerCycling);
		// Without power cycling, sampleLatency counts only when an automatic-gain channel was
		// found above.
		minimumIntegerSamplingPeriod = (int) Math.rint((float) Math.ceil((InstrumentInternalSampleProcessingLatency.CPU_WAKEUP.latency_ms.intValue()
				+ (hasAutoGainChannel ? sampleLatency : 0) + conversionDelay + numberOfChannels * 20
				+ averagingDelay + streamingDelay
				+ InstrumentInternalSampleProcessingLatency.CPU_POWERDOWN.latency_ms.intValue()) / 1000.0F));
		instrument.setMinimulIntegerSamplingPeriod(minimumIntegerSamplingPeriod);
		return minimumIntegerSamplingPeriod;
	}
	
	double QuiescentCurrentNorm = 0.03; 
	double QuiescentCurrent1060 = 0.020;
	double SampleAndStorageCurrent300 = 1.35;
	double SampleAndStorageCurrent120 = 1.12;
	/**
	 * The three 1060 values below can be halved once by the HALF_TR1060_CURRENT_VALUES preference,
	 * in getEstimatedBatteryUsagePercent or minimizeSamplingPeriodForBatteryUsage.
	 */
	double SampleAndStorageCurrent1060_300 = 1.63;
	double SampleAndStorageCurrent1060_120 = 1.29;
	double SampleAndStorageCurrent1060_120LP = 0.924;
	/**
	 * Whether the 1060 current values have been halved already
	 */
	private boolean tr1060CurrentsHalved = false;

	/**
	 * Estimates the fraction of the battery capacity used by the deployment
	 * in the given description.
	 * @param ld
	 * @return
	 */
	public Double getEstimatedBatteryUsagePercent(LoggerDescription ld){
		// Halves the 1060 currents at most once per model; the flag stops a second call from
		// halving them again. The change is one-way: clearing the preference later does not
		// restore the values.
		if (dataStore.getBoolean("HALF_TR1060_CURRENT_VALUES") && !tr1060CurrentsHalved) {
			SampleAndStorageCurrent1060_300     /= 2.0;
			SampleAndStorageCurrent1060_120     /= 2.0;
			SampleAndStorageCurrent1060_120LP   /= 2.0;
			tr1060CurrentsHalved = true;
		}
		double bC = 0.34, pC = 0.8, htPC = 0.8;
		int TransSampTime = 200;
		double settledHourlyScaledCurrent = 0;
		boolean lP = false, ht = false;
		double sixhz = 0.166666;
		String model050 = "050", model060 = "060", htModel = "HT";
		String model = ld.read(LDKey.MODEL).toString();
		
		Date mStart = (Date) ld.read(LDKey.LOGGINGSTARTTIME);
		Date mEnd = (Date) ld.read(LDKey.LOGGINGENDTIME);
		int mSamp = (Integer) ld.read(LDKey.LOGGINGSAMPLINGPERIOD); 
		int lSamp = (Integer) ld.read(LDKey.SAMPLELATENCY);
		boolean sIn6Hz = Boolean.parseBoolean(ld.read(LDKey.IS6HZPROFILINGENABLED).toString());
		boolean avgEn = Boolean.parseBoolean(ld.read(LDKey.ISAVERAGINGENABLED).toString());
		int avrDur = (Integer) ld.read(LDKey.AVERAGINGDURATIONINSECONDS);
		boolean has = Boolean.parseBoolean(ld.read(LDKey.HASWAVES).toString());
		boolean stE = Boolean.parseBoolean(ld.read(LDKey.ISWAVESENABLED).toString());
		int sR = (Integer) ld.read(LDKey.WAVESTIDEWAVESAMPLINGFREQUENCY);
		int bsL = (Integer) ld.read(LDKey.WAVESWAVEBURSTLENGTH);
		int waveSamplingPeriod = (Integer) ld.read(LDKey.WAVESWAVESAMPLINGPERIOD);

		//Streaming Parameters
		boolean hasStr = Boolean.parseBoolean(ld.read(LDKey.HASSTREAMING).toString());
		Boolean.parseBoolean(ld.read(LDKey.ISSTREAMINGENABLED).toString());
		boolean RS485En = Boolean.parseBoolean(ld.read(LDKey.ISRS485ENABLED).toString());

		boolean highCondTime = Boolean.parseBoolean(ld.read(LDKey.HIGHCONDREADTIME).toString());
		
		//Extract AutoRanging Info
		Object chIDs[] = (Object[]) ld.read(LDKey.CHANNELS);
		String IDs[] = new String[chIDs.length];
		for(int idx = 0;idx<chIDs.length;idx++){
			IDs[idx] = chIDs[idx].toString();
		}
		Object[] chAutoRgInfo = (Object[]) ld.read(LDKey.AUTORANGINGINFO);
		AutoRangingInfo[] autoranginginfo = new AutoRangingInfo[chAutoRgInfo.length];
		for(int idx = 0;idx < chAutoRgInfo.length;idx++){
			Object[] agInfo = (Object[])chAutoRgInfo[idx];
			autoranginginfo[idx] = new AutoRangingInfo((Integer) agInfo[0],(Integer) agInfo[1],(Integer) agInfo[2] );
		}
		long logDuration = (mEnd.getTime() - mStart.getTime()) / 1000;
		double drain;

		if (!model.contains(model050) && !model.contains(model060)) {
			// With 6 Hz profiling each sample counts as 0.166666 s, so numSamples comes out at
			// about six per second.
			double perChS = sIn6Hz ? sixhz : mSamp;

			// Clears what an estimate that failed midway left on this thread.
			for (Channels ch : Channels.values()) {
				ch.resetCount();
			}
			for (int i = 0; i < IDs.length; i++) {
				// Only the first character of each channel ID picks its current group, and
				// characters not listed add nothing. Some groups also raise lSamp or TransSampTime
				// to a floor. Every ID must be non-empty. The autoranging groups need an
				// AUTORANGINGINFO entry at the same index as the channel.
				switch (IDs[i].charAt(0)) {
				case 'H': // pH
				case 'M':
				case 'V': // total pH
					Channels.PH.incrementCount();
					break;
				case 'C':
				case 'S': // standard conductivity
					if (highCondTime == true)
						TransSampTime = Math.max(TransSampTime, 500);
					Channels.COND.incrementCount();
					break;
				case 'R':
					Channels.PAR.incrementCount();
					break;
				case 'O':
					lSamp = Math.max(lSamp, 7000);
					Channels.RINKODO.incrementCount();
					break;
				case 'D':
					Channels.DO.incrementCount();
					break;
				case 'K':
				case 'J':
					TransSampTime = Math.max(TransSampTime, 1200);
					Channels.OPTODE.incrementCount();
					break;
				case 'P':
					Channels.PRES.incrementCount();
					break;
				case 'T':
					Channels.TEMP1.incrementCount();
					break;
				case 'L':
					lSamp = Math.max(lSamp, 1700);
					TransSampTime = Math.max(TransSampTime, 1800);
					Channels.PARO.incrementCount();
					break;
				case 'N':
					lSamp = Math.max(lSamp, 4860);
					Channels.TRANS.incrementCount();
					break;
				case 'G':
				case 'F':
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '8':
				case '9':
				case ':':
				case ';':
				case 'Z':
					if (autoranginginfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC)
						TransSampTime = Math.max(TransSampTime, 860);
					lSamp = Math.max(lSamp, 460);
					Channels.FL.incrementCount();
					break;
				case 'Y': // turbidity
				case '7':
					if (autoranginginfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC)
						TransSampTime = Math.max(TransSampTime, 1260);
					Channels.TU.incrementCount();
					lSamp = Math.max(lSamp, 860);
					break;
				case 'U': 
					Channels.UNKNOWN.incrementCount();
					break;
				case 'I':
					if (autoranginginfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
						lSamp = Math.max(lSamp, 5860);
						TransSampTime = Math.max(TransSampTime, 860);
					} else
						lSamp = Math.max(lSamp, 4860);
					Channels.FLUV.incrementCount();
					break;
				default:
					break;
				}
			}
			
			// Temperature channels are charged as a group, not one by one. Exactly 24 become one
			// TEMP24 unit. 16 to 23 become one TEMP16 unit plus the rest beyond 16 as TEMP1. 8 to
			// 15 become one TEMP8 unit plus the rest beyond 8. For example, 20 channels add 8 + 4
			// × 1 = 12 and 10 channels add 7 + 2 = 9. Any grouping also raises TransSampTime to at
			// least 1400.
			if (Channels.TEMP1.getCount() == 24) {
				Channels.TEMP24.setCount(1);
				Channels.TEMP1.setCount(0);
				TransSampTime = Math.max(TransSampTime, 1400);
			} else if (Channels.TEMP1.getCount() > 15) {
				Channels.TEMP16.setCount(1);
				Channels.TEMP1.setCount(Channels.TEMP1.getCount() - 16);
				TransSampTime = Math.max(TransSampTime, 1400);
			} else if (Channels.TEMP1.getCount() > 7) {
				Channels.TEMP8.setCount(1);
				Channels.TEMP1.setCount(Channels.TEMP1.getCount() - 8);
				TransSampTime = Math.max(TransSampTime, 1400);
			}

			long numSamples = (long) (logDuration / perChS);
			// The 5.0 base is charged once per sample, whatever the channels.
			double channelCurrent = 0.0 + 5.0;
			for (Channels ch : Channels.values()) {
				channelCurrent += ch.getTotalCurrent();
			}

			// Resets this thread's counts so the next estimate starts from zero (see Channels).
			for (Channels ch : Channels.values()) {
				ch.resetCount();
			}

			double totalCurrent;
			// Duty-cycled case: the channels draw current only for lSamp + TransSampTime ms per
			// sample, plus avrDur seconds when averaging is on, and quiescent current the rest of
			// the time. When power must stay on, or 6 Hz profiling is on, they draw for the whole
			// deployment.
			if (!isPowerAlwaysOnRequired(ld) && !sIn6Hz) {
				double sampleCharge;
				if (avgEn && avrDur > 0)
					sampleCharge = channelCurrent * ((long) (lSamp + TransSampTime) + avrDur * 1000);
				else
					sampleCharge = channelCurrent * (lSamp + TransSampTime);
				// sampleCharge is current × ms, so dividing by 1000 gives current × seconds. For
				// example, channels T, P and C (5 + 1 + 1 + 4 = 11), lSamp 100 and TransSampTime
				// 200 give 3300 per sample. Over 86400 s at 10 s that is 8640 samples, 28512 in
				// total, plus 0.03 × 86400 = 2592, so 31104.
				totalCurrent = sampleCharge * numSamples / 1000.0 + QuiescentCurrentNorm * logDuration;
			} else
				totalCurrent = channelCurrent * logDuration;
			// Dividing by 3600 turns current × seconds into current × hours. In the example above,
			// 31104 / 3600 = 8.64.
			drain = totalCurrent / 3600.0;
			// This term is added after the /3600, so it scales directly with logDuration in
			// seconds.
			if (hasStr && RS485En)
				drain += 0.00034722222222222224 * logDuration;
		} else {
			// For 050/060 models, integer division gives whole samples over the deployment. An
			// mSamp of 0 throws ArithmeticException.
			long numSamples = logDuration / mSamp;
			if (model.contains(htModel))
				ht = true;
			if (model.contains(model050)) {
				settledHourlyScaledCurrent += logDuration * QuiescentCurrentNorm;
			}
			if (model.contains(model060)) {
				lP = true;
				settledHourlyScaledCurrent += logDuration * QuiescentCurrent1060;
			}
			long hourlyWaveBursts = 0;
			if (has && stE) {
				// Integer division: a burst of 1024 samples at sR 4 lasts 256 s, and any fraction
				// is dropped. sR 0 throws.
				int burstSeconds = bsL / sR;
				// Counts bursts over the whole deployment, not per hour. For example, 86400 s with
				// a 3600 s wave period gives 24.
				hourlyWaveBursts = logDuration / waveSamplingPeriod;
				double Ics = ht ? burstSeconds * htPC : burstSeconds * pC;
				settledHourlyScaledCurrent += (Ics + bsL * bC / 2.0) * hourlyWaveBursts;
			}
			// With averaging, each sample outside a burst costs avrDur seconds at pC (htPC for HT
			// models) plus bC. Without averaging, samples outside bursts use the fixed per-sample
			// constants below. No samples are charged when bursts cover them all.
			if (avgEn) {
				if (!has) {
					settledHourlyScaledCurrent += numSamples * (avrDur * (ht ? htPC : pC) + bC);
				} else {
					// Averaging time beyond a burst's own seconds is charged once per burst. A
					// burst at least as long as avrDur adds nothing.
					double bsN = avrDur - bsL / sR;
					double hrs;
					if (bsN > 0.0)
						hrs = ht ? bsN * (hourlyWaveBursts * htPC) : bsN * (hourlyWaveBursts * pC);
					else
						hrs = 0.0;
					settledHourlyScaledCurrent += hrs + (numSamples - hourlyWaveBursts) * (avrDur * (ht ? htPC : pC) + bC);
				}
			} else if (numSamples > hourlyWaveBursts) {
				if (lP) {
					// A sample latency of exactly 120 selects the 120 variants; any other value
					// uses the 300 ones.
					if (lSamp == 120)
						settledHourlyScaledCurrent += (numSamples - hourlyWaveBursts) * SampleAndStorageCurrent1060_120LP;
					else
						settledHourlyScaledCurrent += (numSamples - hourlyWaveBursts) * SampleAndStorageCurrent1060_300;
				} else if (lSamp == 120) {
					settledHourlyScaledCurrent += (numSamples - hourlyWaveBursts) * SampleAndStorageCurrent120;
				} else {
					settledHourlyScaledCurrent += (numSamples - hourlyWaveBursts) * SampleAndStorageCurrent300;
				}
			}
			drain = settledHourlyScaledCurrent / 3600.0;
			if (hasStr && RS485En)
				drain += 0.0006944444444444445 * logDuration;
			debugLogger.debug("Current Drain: " + drain + " mAh");
		}
		// drain is in mAh, as the 050/060 branch logs it. Dividing by 1000 gives a fraction of the
		// 1000 mAh nominalBatCapacity, not a percentage. The example above returns 0.00864.
		return drain / 1000.0;
	}
	
	/**
	 * Asks the instrument whether power always on is required for the
	 * sampling period, sample latency and channels of the description.
	 * @param ld
	 * @return
	 */
	public Boolean isPowerAlwaysOnRequired(LoggerDescription ld) {
		// The instrument decides from the description's sampling period, sample latency and
		// channel IDs, not from its own settings.
		int duration = (Integer) ld.read(LDKey.LOGGINGSAMPLINGPERIOD);
		int lSamp = (Integer) ld.read(LDKey.SAMPLELATENCY);
		Object chIDs[] = (Object[]) ld.read(LDKey.CHANNELS);
		return instrument.isPowerAlwaysOnRequired(duration, lSamp, chIDs);
	}

	public Boolean hasBatteryVoltageDuringRealtime() {
		if (capableBatteryVoltageDuringRealtime == null) {
			instrumentWokenUp();
			capableBatteryVoltageDuringRealtime = this.instrument
					.hasBatteryVoltageDuringRealtime();
		}
		return capableBatteryVoltageDuringRealtime;
	}

	public Boolean hasSerialDuringRealtime() {
		if (capableSerialDuringStreaming == null) {
			instrumentWokenUp();
			capableSerialDuringStreaming = this.instrument.hasSerialDuringRealtime();
		}
		return capableSerialDuringStreaming;
	}
	
	/**
	 * @return whether serial during realtime is enabled
	 */
	public Boolean isSerialDuringRealtimeEnabled(){
		return instrument.isSerialDuringRealtimeEnabled();
	}
	
	/**
	 * @return whether battery voltage during realtime is enabled
	 */
	public Boolean isBatteryVoltageDuringRealtimeEnabled(){
		return instrument.isBatteryVoltageDuringRealtimeEnabled();
	}

	public Double[] getThresholdingValidRange(Integer index)
			throws InstrCapabilityUnsupportedException {
		return instrument.getThresholdingValidRange(index);
	}

	public void setConnectionSpeed(Integer newBaud) throws InstrCommException,
			RBRIllegalArgumentException, InstrSettingFailedException {
		instrument.setConnectionSpeed(newBaud);
	}

	public Boolean advertiseOnlyOnLocalHost() {
		return true;
	}
	
	public void setMasterModeEnabled(boolean enableMasterMode) {
		this.enabledMasterMode = enableMasterMode;
	}

	public final void setSerialNumber(Integer serial) throws RBRIllegalArgumentException {
			// Accepts 1 to 999999 inclusive.
			Boolean b = (serial > 0) && (serial <= 999999);

			if (b == false)
				throw new RBRIllegalArgumentException("Invalid serial number!");

			// Only the cache changes; configIDString writes the value to the instrument. It is
			// stored as decimal text, so 42 becomes "42".
			this.serialID = serial + "";
	}

	public final void setModel(String model) throws RBRIllegalArgumentException {
			int maxModelLength = 31;

			// More than 31 characters is rejected. Like setSerialNumber, this only updates the
			// cache.
			if (model.length() > maxModelLength) {
				throw new RBRIllegalArgumentException(
						"Invalid model name string. String too long. Maximum string length = 31 Bytes");
			}

			this.model = model;
	}

	public void setFactoryDefaultConnectionSpeed(Integer factorybaudrate)
			throws RBRIllegalArgumentException, InstrCommException,
			InstrSettingFailedException {
		instrument.setConnectionSpeed(factorybaudrate);
	}

	public final void configIDString() throws InstrCommException, RBRIllegalArgumentException {
			// Built from the cached model and serial, so setModel and setSerialNumber must run
			// first. The %f is passed on literally, not formatted here: model X and serial 42 give
			// "RBR X %f 42".
			String instrumentIDstr = "RBR " + model + " " + "%f" + " "
					+ serialID;
			debugLogger.info("MASTER: Write new Instrument ID String: " + instrumentIDstr);

			instrument.configInstrumentIDString(instrumentIDstr);
	}

	public final Integer[] getInstrumentAttachedModules()
			throws InstrCapabilityUnsupportedException,
			RBRIllegalArgumentException, InstrCommException {
		instrumentWokenUp();
		return instrument.getInstrumentAttachedModules();
	}


	public void setCapableAveraging(boolean b) {
		instrument.factorySetCapableAveraging(b);
	}
	public void setCapableDiagnosticTests(boolean b) {
		instrument.factorySetCapableDiagnosticTests(b);
	}
	public void setCapableEngUnits(boolean b) {
		instrument.factorySetCapableEngUnits(b);
	}
	public void setCapableExtPower(boolean b) {
		instrument.factorySetCapableExtPower(b);
	}
	public void setCapableFrontEndComms(boolean b) {
		instrument.factorySetCapableFrontEndComms(b);
	}
	public void setCapableHFsampling(boolean b) {
		instrument.factorySetCapableHFsampling(b);
	}
	public void setCapableHysteresis(boolean b) {
		instrument.factorySetCapableHysteresis(b);
	}
	public void setCapableModemCtr(boolean b) {
		instrument.factorySetCapableModemCtr(b);
	}
	public void setCapableProfiling(boolean b) {
		instrument.factorySetCapableProfiling(b);
	}
	public void setCapableRealtime(boolean b) {
		instrument.factorySetCapableRealtime(b);
	}
	public void setCapableThresholding(boolean b) {
		instrument.factorySetCapableThresholding(b);
	}
	public void setCapableWaves(boolean b) {
		instrument.factorySetCapableWaves(b);
	}


	public void manualDisconnect() {
		debugLogger.info("Attempting manual disconnect");
		instrumentLost();
	}
	
	public String getMetaTable() {
		return instrument.getMetaTable();
	}
	
	public void startMetaTableSensorConfiguration(String key) throws InstrCommException {
		instrument.startMetaTableSensorConfiguration(key);
	}

	@Override
	public Class getExposedMethodsClass() {
		return RBRLoggerExposedMethods.class;
	}

	@Override
	public String getName() {
		return "RBRInstrument";
	}

	public String getContainerKey() {
		return instrument.getContainerKey();
	}

	public Boolean supportsCondCorr() {
		boolean containsConductivity = false;
		Object[] chs = getInstrumentChannels();
		for (Object chid : chs) {
			if (chid.equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey())
					|| chid.equals(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey())) {
				containsConductivity = true;
			}
		}
		if (containsConductivity)
			return instrument.supportsCondCorr();
		else
			return false;
	}

	public Boolean hasCondCorrCoefficients() throws InstrCommException {
		return instrument.hasCondCorrCoefficients();
	}

	public void startMetaTableRetrieval(String key) {
		instrument.startMetaTableRetrieval(key);
	}

	public String getMetaTableStatus() {
		return instrument.getMetaTableStatus();
	}
	
	public Boolean hasMetaTableActionCompleted() {
		return instrument.hasMetaTableActionCompleted();
	}

	public void startMetaTableStore(String table, String channel) {
		instrument.startMetaTableStore(table, channel);
	}

	public void enableSoftwarePumpControl(Boolean enable) throws InstrCommException {
		instrument.enableSoftwarePumpControl(enable);
	}

	public void stopPump() throws InstrCommException {
		instrument.enableMS310PumpMotor(false);
	}

	public void fillChamber(boolean sampSelected) throws InstrCommException {
		instrument.enableMS310PumpMotor(false); //stop pump
		// The pump is stopped before the valve moves and filling starts. The valve is given the
		// inverse of sampSelected.
		instrument.enableMS310StandardSampleValve(!sampSelected);
		instrument.ms310FillFlush(true);
	}

	public void flushChamber(boolean sampSelected) throws InstrCommException {
		instrument.enableMS310PumpMotor(false); //stop pump
		instrument.enableMS310StandardSampleValve(!sampSelected);
		instrument.ms310FillFlush(false);
	}

	public void enableMS310StandardSampleValve(boolean state) throws InstrCommException {
		// The instrument receives the inverse of state.
		instrument.enableMS310StandardSampleValve(!state);//inverted
	}

	/* FACTORY METHODS ..... */
	public boolean isFactoryMode() {
		return isFactoryMode;
	}
	
	public boolean factoryIsCapableDiagnosticTests() {
		return instrument.factoryIsCapableDiagnosticTests();
	}

	public boolean factoryIsCapableEngUnits() {
		return instrument.factoryIsCapableEngUnits();
	}

	public boolean factoryIsCapableExtPower() {
		return instrument.factoryIsCapableExtPower();
	}

	public boolean factoryIsCapableFrontEndComms() {
		return instrument.factoryIsCapableFrontEndComms();
	}

	public boolean factoryIsCapableHFsampling() {
		return instrument.factoryIsCapableHFsampling();
	}

	public boolean factoryIsCapableHysteresis() {
		return instrument.factoryIsCapableHysteresis();
	}

	public boolean factoryIsCapableModemCtr() {
		return instrument.factoryIsCapableModemCtr();
	}

	public boolean factoryIsCapableProfiling() {
		return instrument.factoryIsCapableProfiling();
	}

	public boolean factoryIsCapableRealtime() {
		return instrument.factoryIsCapableRealtime();
	}

	public boolean factoryIsCapableThresholding() {
		return instrument.factoryIsCapableThresholding();
	}

	public boolean factoryIsCapableWaves() {
		return instrument.factoryIsCapableWaves();
	}

	public Boolean factoryIsCapablePuck() {
		return instrument.factoryIsCapablePuck();
	}

	public boolean factoryIsCapableAveraging() {
		return instrument.factoryIsCapableAveraging();
	}

	public boolean factoryIsCapableBatteryReadout() {
		return instrument.factoryIsCapableBatteryReadout();
	}

	public void factoryOpenFrontEndCommsChannel() throws InstrCommIOException {
		instrument.factoryOpenFrontEndCommsChannel();
	}

	public String getFrontEndCard(int index) throws InstrCommNullReturnException {
		return instrument.getFrontEndCard(index);
	}

	public void factoryInterrogateFrontEndCards() {
		instrument.factoryInterrogateFrontEndCards();
	}

	public void factoryStopInterrogationOfFrontEndCards() {
		instrument.factoryStopInterrogationOfFrontEndCards();
	}

	public boolean isPingingEnabled() {
		return instrument.isPingingEnabled();
	}

	public boolean isFinishedFrontEndInterrogation() {
		return instrument.isFinishedFrontEndInterrogation();
	}

	Object[] retrieveFrontEndCardDetails() throws InstrCommNullReturnException {
		return instrument.retrieveFrontEndCardDetails();
	}

	public Integer factoryGetCurrentPicInterrogationAddress() {
		return instrument.factoryGetCurrentPicInterrogationAddress();
	}

	public void setFSMOKToPing(boolean isOkToPing) {
		instrument.setFSMOKToPing(isOkToPing);
	}

	public void factorySetCapableProfiling(boolean b) {
		instrument.factorySetCapableProfiling(b);
	}

	public void factorySetCapableThresholding(boolean b) {
		instrument.factorySetCapableThresholding(b);
	}

	public void factorySetCapableAveraging(boolean b) {
		instrument.factorySetCapableAveraging(b);
	}

	public void factorySetCapableHysteresis(boolean b) {
		instrument.factorySetCapableHysteresis(b);
	}

	public void factorySetCapableHFsampling(boolean b) {
		instrument.factorySetCapableHFsampling(b);
	}

	public void factorySetCapableWaves(boolean b) {
		instrument.factorySetCapableWaves(b);
	}

	public void factorySetCapableEngUnits(boolean b) {
		instrument.factorySetCapableEngUnits(b);
	}

	public void factorySetCapableExtendedDataRange(boolean b) {
		instrument.factorySetCapableExtendedDataRange(b);
	}

	public void factorySetCapableModemCtr(boolean b) {
		instrument.factorySetCapableModemCtr(b);
	}

	public void factorySetCapableRealtime(boolean b) {
		instrument.factorySetCapableRealtime(b);
	}

	public void factorySetCapablePuck(boolean b) {
		instrument.factorySetCapablePuck(b);
	}

	public void factorySetCapableMultiDropRS485(boolean b) {
		instrument.factorySetCapableMultiDropRS485(b);
	}

	public void factorySetCapableExtPower(boolean b) {
		instrument.factorySetCapableExtPower(b);
	}

	public void factorySetEngineeringUnitsOutputEnabled(boolean b)
			throws InstrCapabilityUnsupportedException, InstrCommException {
		instrument.factorySetEngineeringUnitsOutputEnabled(b);
	}

	public void resetStartCharacteristics() {
		instrument.resetStartCharacteristics();
	}

	public Boolean factoryHasHysteresis() {
		return instrument.factoryHasHysteresis();
	}

	public void setNewStartCharacteristics() throws InstrCommIOException {
		instrument.setNewStartCharacteristics();
	}

	public void configInstrumentIDString(String instrumentIDstr) throws InstrCommException, RBRIllegalArgumentException {
		instrument.configInstrumentIDString(instrumentIDstr);
	}

	public void factorySetBasicConfigurationTable(char[] bytes) {
		instrument.factorySetBasicConfigurationTable(bytes);
	}

	public void factorySetLoggerLatency(Integer latency) {
		instrument.factorySetLoggerLatency(latency);

	}

	public void factorySetHasGenericSerial(Boolean hasGenericSerial) {
		instrument.factorySetHasGenericSerial(hasGenericSerial);
	}

	public void factorySetLoggerConversionTime(Integer conversiontime) {
		instrument.factorySetLoggerConversionTime(conversiontime);
	}

	public void factoryWriteConfigurationTable() throws InstrCommException, RBRIllegalArgumentException {
		instrument.factoryWriteConfigurationTable();
	}

	public void factoryWriteAdvancedFeatureConfigTable() throws InstrCommException, RBRIllegalArgumentException {
		instrument.factoryWriteAdvancedFeatureConfigTable();
	}

	public void factoryWriteSuppresstionMask() throws RBRIllegalArgumentException, InstrCommException {
		instrument.factoryWriteSuppresstionMask();
	}

	public void factoryWriteExtendedConfigurationTable() throws InstrCommException, RBRIllegalArgumentException {
		instrument.factoryWriteExtendedConfigurationTable();
	}

	public void writeAutorangingInformation() {
		instrument.writeAutorangingInformation();
	}

	public void factorySetLoggerModemFrontPorch(Integer frontPorch) {
		instrument.factorySetLoggerModemFrontPorch(frontPorch);
	}

	public void factorySetLoggerModemBackPorch(Integer backPorch) {
		instrument.factorySetLoggerModemBackPorch(backPorch);
	}

	public void factorySetModemDTRLevels(Integer high, Integer low) {
		instrument.factorySetModemDTRLevels(high, low);
	}

	public void factoryWriteFactoryModemCtrl() throws RBRIllegalArgumentException, InstrCommException {
		instrument.factoryWriteFactoryModemCtrl();
	}

	public ICalibration[] getDefaultCalibrationCoefficients() {
		// Builds one calibration per channel, in channel order. Rinko dissolved-oxygen channels
		// get their own calibration type and all others a generic one, each built from
		// getDefaultCalibrationCoefficients(idx).
		ICalibration[] cals = new ICalibration[instrument.getNumberOfInstrumentChannels().intValue()];
		for (int idx = 0; idx < cals.length; idx++) { 
			if(((String) instrument.getInstrumentChannels()[idx]).equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
				cals[idx] = new RinkoDisolvedOxygenCalibration(getDefaultCalibrationCoefficients(idx));
			} else {
				cals[idx] = new GenericCalibration(getDefaultCalibrationCoefficients(idx));	
			}
		}
		return cals;
	}

	public Integer factoryGetAveragingLevel() {
		return instrument.factoryGetAveragingLevel();
	}

	public Integer factoryGetThresholdingLevel() {
		return instrument.factoryGetThresholdingLevel();
	}

	public Boolean factoryHasUVComms() {
		return instrument.factoryHasUVComms();
	}

	public Integer factoryGetAdvancedCommsLevel() {
		return instrument.factoryGetAdvancedCommsLevel();
	}

	public Integer factoryGetEngUnitsLevel() {
		return instrument.factoryGetEngUnitsLevel();
	}

	public Integer factoryGetModemCtrLevel() {
		return instrument.factoryGetModemCtrLevel();
	}

	public void readModemConfigurationTable() throws InstrCommException {
		instrument.readModemConfigurationTable();
	}

	public Integer getModemFrontPorch() {
		return instrument.getModemFrontPorch();
	}

	public Integer getModemBackPorch() {
		return instrument.getModemBackPorch();
	}

	public Integer getModemActiveLevel() {
		return instrument.getModemActiveLevel();
	}

	public Boolean factoryGHasTestingCapability() {
		return instrument.factoryGHasTestingCapability();
	}

	public Integer factoryGetMaxDownloadBaud() {
		return instrument.factoryGetMaxDownloadBaud();
	}

	public Integer factoryGetRSCommLevel() {
		return instrument.factoryGetRSCommLevel();
	}

	public Boolean factoryHasPuck() {
		return instrument.factoryHasPuck();
	}

	public Boolean factoryIsCapableMultiDropRS485() {
		return instrument.factoryIsCapableMultiDropRS485();
	}

	public Boolean factoryHasMultiDrop() {
		return instrument.factoryHasMultiDrop();
	}

	public Integer factoryGetStartCharLevel() {
		return instrument.factoryGetStartCharLevel();
	}

	public void factoryResetCalibrationCoefficients(String string) throws InstrCommException, InstrCalibrationFailedException {
		instrument.factoryResetCalibrationCoefficients(string);
	}

	public void switchToFactoryMode() {
		// The mode is persisted per transport under the transport name plus FACTORY, then the
		// instrument is disconnected. The cast requires an RBRPhysicalLogger.
		dataStore.setValue(((RBRPhysicalLogger) instrument).getTransport().getName() + "FACTORY", true);
		this.manualDisconnect();
	}

	public void switchToNormalMode() {
		dataStore.setValue(((RBRPhysicalLogger) instrument).getTransport().getName() + "FACTORY", false);
		this.manualDisconnect();
	}

	public Boolean isInitialising() {
		if (isInitialising == null) {
			// Recomputed when the second constructor or instrumentLost left it null. Unlike the
			// first constructor, this does not check factory mode.
			if ((!isSimulated()) && (isSupported())) {
				isInitialising = true;
			}
			else {
				isInitialising = false;
			}
			
		}
		return this.isInitialising;
	}

	public void setisInitialising(Boolean isInitialising) {
		this.isInitialising = isInitialising;
	}
	
	public void startCalibrationExpiryCheck() {
		instrument.startCalibrationExpiryCheck();
	}

	public Object getCalibrationExpiryCheckProgress() {
		return instrument.getCalibrationExpiryCheckProgress();
	}
	
	/**
	 * Maximizes the Logging End Time for the available battery power and the
	 * sampling period.
	 * @param ld
	 * @return
	 */
	public Date maximizeLoggingEndTimeForBatteryUsage(LoggerDescription ld) {
		Double qN = QuiescentCurrentNorm;
		double bC = 0.34, pC = 0.8, htPC = 0.8;
		int TransSampTime = 200;
		double burstCurrent = 0.0;
		boolean lP = false, ht = false;
		double sixhz = 0.166666;
		String model050 = "050", model060 = "060", htModel = "HT";
		String model = ld.read(LDKey.MODEL).toString();
		Date mStart = (Date) ld.read(LDKey.LOGGINGSTARTTIME);
		int mSamp = (Integer) ld.read(LDKey.LOGGINGSAMPLINGPERIOD); 
		int lSamp = (Integer) ld.read(LDKey.SAMPLELATENCY);
		boolean sIn6Hz = Boolean.parseBoolean(ld.read(LDKey.IS6HZPROFILINGENABLED).toString());
		boolean avgEn = Boolean.parseBoolean(ld.read(LDKey.ISAVERAGINGENABLED).toString());
		int avrDur = (Integer) ld.read(LDKey.AVERAGINGDURATIONINSECONDS);
		boolean has = Boolean.parseBoolean(ld.read(LDKey.HASWAVES).toString());
		boolean stE = Boolean.parseBoolean(ld.read(LDKey.ISWAVESENABLED).toString());
		int sR = (Integer) ld.read(LDKey.WAVESTIDEWAVESAMPLINGFREQUENCY);
		int bsL = (Integer) ld.read(LDKey.WAVESWAVEBURSTLENGTH);
		int waveSamplingPeriod = (Integer) ld.read(LDKey.WAVESWAVESAMPLINGPERIOD);
		boolean hasStr = Boolean.parseBoolean(ld.read(LDKey.HASSTREAMING).toString());
		Boolean.parseBoolean(ld.read(LDKey.ISSTREAMINGENABLED).toString());
		boolean RS485En = Boolean.parseBoolean(ld.read(LDKey.ISRS485ENABLED).toString());
		boolean highCondTime = Boolean.parseBoolean(ld.read(LDKey.HIGHCONDREADTIME).toString());
		Object chIDs[] = (Object[]) ld.read(LDKey.CHANNELS);
		String IDs[] = new String[chIDs.length];
		for(int idx = 0;idx<chIDs.length;idx++){
			IDs[idx] = chIDs[idx].toString();
		}
		Object[] chAutoRgInfo = (Object[]) ld.read(LDKey.AUTORANGINGINFO);
		AutoRangingInfo[] autoranginginfo = new AutoRangingInfo[chAutoRgInfo.length];
		for(int idx = 0;idx < chAutoRgInfo.length;idx++){
			Object[] agInfo = (Object[])chAutoRgInfo[idx];
			autoranginginfo[idx] = new AutoRangingInfo((Integer) agInfo[0],(Integer) agInfo[1],(Integer) agInfo[2] );
		}
		double perChS = (double)(mSamp);
		Double periodCurrent;

		if (!model.contains(model050) && !model.contains(model060)) {
			if (sIn6Hz == true) {
				perChS = sixhz;
			} else {
				perChS = mSamp;
			}

			// Clears what an estimate that failed midway left on this thread.
			for (Channels ch : Channels.values()) {
				ch.resetCount();
			}
			for (int i = 0; i < IDs.length; i++) {
				switch (IDs[i].charAt(0)) {
				case 'H': // pH
				case 'M':
				case 'V': // total pH
					Channels.PH.incrementCount();
					break;
				case 'C':
				case 'S': // standard conductivity
					if (highCondTime == true)
						TransSampTime = Math.max(TransSampTime, 500);
					Channels.COND.incrementCount();
					break;
				case 'R':
					Channels.PAR.incrementCount();
					break;
				case 'O':
					lSamp = Math.max(lSamp, 7000);
					Channels.RINKODO.incrementCount();
					break;
				case 'D':
					Channels.DO.incrementCount();
					break;
				case 'K':
				case 'J':
					TransSampTime = Math.max(TransSampTime, 1200);
					Channels.OPTODE.incrementCount();
					break;
				case 'P':
					Channels.PRES.incrementCount();
					break;
				case 'T':
					Channels.TEMP1.incrementCount();
					break;
				case 'L':
					lSamp = Math.max(lSamp, 1700);
					TransSampTime = Math.max(TransSampTime, 1800);
					Channels.PARO.incrementCount();
					break;
				case 'N':
					lSamp = Math.max(lSamp, 4860);
					Channels.TRANS.incrementCount();
					break;
				case 'G':
				case 'F':
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '8':
				case '9':
				case ':':
				case ';':
				case 'Z':
					if (autoranginginfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC)
						TransSampTime = Math.max(TransSampTime, 860);
					lSamp = Math.max(lSamp, 460);
					Channels.FL.incrementCount();
					break;
				case 'Y': // turbidity
				case '7':
					if (autoranginginfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC)
						TransSampTime = Math.max(TransSampTime, 1260);
					Channels.TU.incrementCount();
					lSamp = Math.max(lSamp, 860);
					break;
				case 'U': 
					Channels.UNKNOWN.incrementCount();
					break;
				case 'I':
					if (autoranginginfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
						lSamp = Math.max(lSamp, 5860);
						TransSampTime = Math.max(TransSampTime, 860);
					} else
						lSamp = Math.max(lSamp, 4860);
					Channels.FLUV.incrementCount();
					break;
				default:
					break;
				}
			}
			
			// Same temperature grouping as in getEstimatedBatteryUsagePercent. The reset below
			// must still run before returning.
			if (Channels.TEMP1.getCount() == 24) {
				Channels.TEMP24.setCount(1);
				Channels.TEMP1.setCount(0);
				TransSampTime = Math.max(TransSampTime, 1400);
			} else if (Channels.TEMP1.getCount() > 15) {
				Channels.TEMP16.setCount(1);
				Channels.TEMP1.setCount(Channels.TEMP1.getCount() - 16);
				TransSampTime = Math.max(TransSampTime, 1400);
			} else if (Channels.TEMP1.getCount() > 7) {
				Channels.TEMP8.setCount(1);
				Channels.TEMP1.setCount(Channels.TEMP1.getCount() - 8);
				TransSampTime = Math.max(TransSampTime, 1400);
			}
			
			double channelCurrent = 0.0 + 5.0;
			for (Channels ch : Channels.values()) {
				channelCurrent += ch.getTotalCurrent();
			}

			for (Channels ch : Channels.values()) {
				ch.resetCount();
			}
									
			// Here the RS485 term goes into channelCurrent, so it is scaled by whichever branch
			// below uses channelCurrent.
			if(hasStr==true&&RS485En==true)
				channelCurrent += 0.00034722222222222224;

			// Active time per sample in seconds. For example, lSamp 100 plus TransSampTime 200
			// gives 0.3.
			Double activeFraction = (lSamp + TransSampTime) / 1000.0;

			if (!isPowerAlwaysOnRequired(ld) && sIn6Hz == false) {
				if (avgEn && avrDur > 0)
					activeFraction = ((long) (lSamp + TransSampTime) + avrDur * 1000) / 1000.0;
				// Charge per sampling period: the active time at channelCurrent, and the rest of
				// the period at qN. With channels T, P and C (11), 0.3 s active and a 10 s period:
				// 3.3 + 9.7 × 0.03 = 3.591.
				periodCurrent = activeFraction * channelCurrent + (perChS - activeFraction) * qN;
			} else if (sIn6Hz) {
				periodCurrent = channelCurrent / 6.0;
			} else {
				// Powered the whole period, as getEstimatedBatteryUsagePercent charges the whole
				// deployment.
				periodCurrent = channelCurrent * perChS;
			}
		} else {
			if (model.contains(htModel))
				ht = true;
			if (model.contains(model050)) {
				// 050 models keep the normal quiescent current
			}
			if (model.contains(model060)) {
				lP = true;
				// 060 models use the lower quiescent current for the idle part of each period.
				qN = QuiescentCurrent1060;
			}
			if (has && stE) {
				int burstSeconds = bsL / sR;
				double Ics = ht ? burstSeconds * htPC : burstSeconds * pC;
				// The burst cost is spread over the samples of one wave period, waveSamplingPeriod
				// / perChS of them. For example, a 3600 s wave period at 10 s sampling spreads it
				// over 360 samples.
				burstCurrent += (Ics + bsL * bC / 2.0) / (waveSamplingPeriod / perChS);
			}
			double sampleCurrent;
			if (avgEn) {
				if (has && stE) {
					double bsN = avrDur - bsL / sR;
					Double samplesPerBurst = waveSamplingPeriod / perChS;
					double hrs;
					if (bsN > 0.0) {
						if (ht)
							hrs = bsN * (1.0 / (samplesPerBurst - 1.0)) * htPC;
						else
							hrs = bsN * (1.0 / (samplesPerBurst - 1.0)) * pC;
					} else
						hrs = 0.0;
					sampleCurrent = burstCurrent + (hrs + (samplesPerBurst - 1.0) / samplesPerBurst * (avrDur * (ht ? htPC : pC) + bC));
				} else {
					sampleCurrent = burstCurrent + (avrDur * (ht ? htPC : pC) + bC);
				}
			} else if (lP) {
				if (lSamp == 120)
					sampleCurrent = burstCurrent + SampleAndStorageCurrent1060_120LP;
				else
					sampleCurrent = burstCurrent + SampleAndStorageCurrent1060_300;
			} else if (lSamp == 120) {
				sampleCurrent = burstCurrent + SampleAndStorageCurrent120;
			} else {
				sampleCurrent = burstCurrent + SampleAndStorageCurrent300;
			}
			if (hasStr && RS485En)
				sampleCurrent += 0.0006944444444444445;
			debugLogger.debug("Current Drain: " + sampleCurrent + " mAh");
			// Per-period charge: the sample's cost plus perChS seconds of quiescent current.
			periodCurrent = sampleCurrent + qN * perChS;
		}

		// Number of periods the budget covers, times perChS seconds. The factor of 1000 from
		// dividing periodCurrent by 1000 makes the result milliseconds, ready to add to the start
		// time. With 3.591 per 10 s period: 3,600,000 / 3.591 ≈ 1,002,506 periods, about 116 days,
		// matching 3,600,000 / 31104 days from the estimate above. longValue truncates before the
		// multiplication by perChS.
		Long sampletime = (long) (Double.valueOf(availablePower / (periodCurrent / 1000.0)).longValue() * perChS);

		return new Date(mStart.getTime()+sampletime);
	}
	
	/**
	 * Minimize Sampling Period using the available battery power and the
	 * Logging Duration. Returns the period in milliseconds.
	 * @param ld
	 * @return
	 */
	public Integer minimizeSamplingPeriodForBatteryUsage(LoggerDescription ld) {

		// Same one-time halving as in getEstimatedBatteryUsagePercent. Whichever of the two
		// methods runs first leaves the fields halved for the other.
		if (dataStore.getBoolean("HALF_TR1060_CURRENT_VALUES") && !tr1060CurrentsHalved) {
			SampleAndStorageCurrent1060_300     /= 2.0;
			SampleAndStorageCurrent1060_120     /= 2.0;
			SampleAndStorageCurrent1060_120LP   /= 2.0;
			tr1060CurrentsHalved = true;
		}
		
		double bC = 0.34, pC = 0.8, htPC = 0.8;
		int TransSampTime = 200;
		boolean lP = false, ht = false;
		String model050 = "050", model060 = "060", htModel = "HT";
		String model = ld.read(LDKey.MODEL).toString();
		Date mStart = (Date) ld.read(LDKey.LOGGINGSTARTTIME), mEnd = (Date) ld.read(LDKey.LOGGINGENDTIME);
		// The search starts at 1 s and steps by 1 s. mSamp stays in seconds until the final ×
		// 1000.
		int mSamp = 1;
		int lSamp = (Integer) ld.read(LDKey.SAMPLELATENCY);
		boolean sIn6Hz = Boolean.parseBoolean(ld.read(LDKey.IS6HZPROFILINGENABLED).toString());
		boolean avgEn = Boolean.parseBoolean(ld.read(LDKey.ISAVERAGINGENABLED).toString());
		int avrDur = (Integer) ld.read(LDKey.AVERAGINGDURATIONINSECONDS);
		boolean has = Boolean.parseBoolean(ld.read(LDKey.HASWAVES).toString());
		boolean stE = Boolean.parseBoolean(ld.read(LDKey.ISWAVESENABLED).toString());
		int sR = (Integer) ld.read(LDKey.WAVESTIDEWAVESAMPLINGFREQUENCY);
		int bsL = (Integer) ld.read(LDKey.WAVESWAVEBURSTLENGTH);
		int waveSamplingPeriod = (Integer) ld.read(LDKey.WAVESWAVESAMPLINGPERIOD);
		boolean hasStr = Boolean.parseBoolean(ld.read(LDKey.HASSTREAMING).toString());
		Boolean.parseBoolean(ld.read(LDKey.ISSTREAMINGENABLED).toString());
		boolean RS485En = Boolean.parseBoolean(ld.read(LDKey.ISRS485ENABLED).toString());
		boolean highCondTime = Boolean.parseBoolean(ld.read(LDKey.HIGHCONDREADTIME).toString());
		Object chIDs[] = (Object[]) ld.read(LDKey.CHANNELS);
		String IDs[] = new String[chIDs.length];
		for(int idx = 0;idx<chIDs.length;idx++){
			IDs[idx] = chIDs[idx].toString();
		}
		Object[] chAutoRgInfo = (Object[]) ld.read(LDKey.AUTORANGINGINFO);
		AutoRangingInfo[] autoranginginfo = new AutoRangingInfo[chAutoRgInfo.length];
		for(int idx = 0;idx < chAutoRgInfo.length;idx++){
			Object[] agInfo = (Object[])chAutoRgInfo[idx];
			autoranginginfo[idx] = new AutoRangingInfo((Integer) agInfo[0],(Integer) agInfo[1],(Integer) agInfo[2] );
		}
		long logDuration = (mEnd.getTime() - mStart.getTime()) / 1000;

		if (!model.contains(model050) && !model.contains(model060)) {
			// Clears what an estimate that failed midway left on this thread.
			for (Channels ch : Channels.values()) {
				ch.resetCount();
			}
			for (int i = 0; i < IDs.length; i++) {
				switch (IDs[i].charAt(0)) {
				case 'H': // pH
				case 'M':
				case 'V': // total pH
					Channels.PH.incrementCount();
					break;
				case 'C':
				case 'S': // standard conductivity
					if (highCondTime == true)
						TransSampTime = Math.max(TransSampTime, 500);
					Channels.COND.incrementCount();
					break;
				case 'R':
					Channels.PAR.incrementCount();
					break;
				case 'O':
					lSamp = Math.max(lSamp, 7000);
					Channels.RINKODO.incrementCount();
					break;
				case 'D':
					Channels.DO.incrementCount();
					break;
				case 'K':
				case 'J':
					TransSampTime = Math.max(TransSampTime, 1200);
					Channels.OPTODE.incrementCount();
					break;
				case 'P':
					Channels.PRES.incrementCount();
					break;
				case 'T':
					Channels.TEMP1.incrementCount();
					break;
				case 'L':
					lSamp = Math.max(lSamp, 1700);
					TransSampTime = Math.max(TransSampTime, 1800);
					Channels.PARO.incrementCount();
					break;
				case 'N':
					lSamp = Math.max(lSamp, 4860);
					Channels.TRANS.incrementCount();
					break;
				case 'G':
				case 'F':
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '8':
				case '9':
				case ':':
				case ';':
				case 'Z':
					if (autoranginginfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC)
						TransSampTime = Math.max(TransSampTime, 860);
					lSamp = Math.max(lSamp, 460);
					Channels.FL.incrementCount();
					break;
				case 'Y': // turbidity
				case '7':
					if (autoranginginfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC)
						TransSampTime = Math.max(TransSampTime, 1260);
					Channels.TU.incrementCount();
					lSamp = Math.max(lSamp, 860);
					break;
				case 'U': 
					Channels.UNKNOWN.incrementCount();
					break;
				case 'I':
					if (autoranginginfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
						lSamp = Math.max(lSamp, 5860);
						TransSampTime = Math.max(TransSampTime, 860);
					} else
						lSamp = Math.max(lSamp, 4860);
					Channels.FLUV.incrementCount();
					break;
				default:
					break;
				}
			}
			// Same temperature grouping as in getEstimatedBatteryUsagePercent. The counts stay
			// fixed for the whole search and are reset after it.
			if (Channels.TEMP1.getCount() == 24) {
				Channels.TEMP24.setCount(1);
				Channels.TEMP1.setCount(0);
				TransSampTime = Math.max(TransSampTime, 1400);
			} else if (Channels.TEMP1.getCount() > 15) {
				Channels.TEMP16.setCount(1);
				Channels.TEMP1.setCount(Channels.TEMP1.getCount() - 16);
				TransSampTime = Math.max(TransSampTime, 1400);
			} else if (Channels.TEMP1.getCount() > 7) {
				Channels.TEMP8.setCount(1);
				Channels.TEMP1.setCount(Channels.TEMP1.getCount() - 8);
				TransSampTime = Math.max(TransSampTime, 1400);
			}

			// Find the smallest period whose consumption fits the available power
			for (; mSamp <= 86400; mSamp++) {
				// The channel counts do not change inside the loop, so channelCurrent is the same
				// on every pass; only numSamples shrinks as mSamp grows. isPowerAlwaysOnRequired
				// queries the instrument again on every pass.
				long numSamples = logDuration / mSamp;
				double channelCurrent = 0.0 + 5.0;
				for (Channels ch : Channels.values()) {
					channelCurrent += ch.getTotalCurrent();
				}
				double totalCurrent;
				if (!isPowerAlwaysOnRequired(ld) && !sIn6Hz) {
					double sampleCharge;
					if (avgEn && avrDur > 0)
						sampleCharge = channelCurrent * ((long) (lSamp + TransSampTime) + avrDur * 1000);
					else
						sampleCharge = channelCurrent * (lSamp + TransSampTime);
					totalCurrent = sampleCharge * numSamples / 1000.0 + QuiescentCurrentNorm * logDuration;
				} else
					totalCurrent = channelCurrent * logDuration;
				if (hasStr && RS485En)
					totalCurrent += 0.00034722222222222224 * logDuration;
				// Compares the current × seconds sum (as in getEstimatedBatteryUsagePercent before
				// its /3600) against availablePower. For example, channels T, P and C (11) over
				// one day at 1 s give 3300 × 86400 / 1000 + 2592 = 287,712. That fits, so 1000 is
				// returned.
				if (totalCurrent <= availablePower)
					break;
			}

			for (Channels ch : Channels.values()) {
				ch.resetCount();
			}
		} else {
			// Find the smallest period whose consumption fits the available power
			for (; mSamp < 86400; mSamp++) {
				// Same charge model as the 050/060 branch of getEstimatedBatteryUsagePercent,
				// rebuilt for each candidate period. This loop stops before 86400.
				double settledHourlyScaledCurrent = 0.0;
				long numSamples = logDuration / mSamp;
				if (model.contains(htModel))
					ht = true;
				if (model.contains(model050)) {
					settledHourlyScaledCurrent += logDuration * QuiescentCurrentNorm;
				}
				if (model.contains(model060)) {
					lP = true;
					settledHourlyScaledCurrent += logDuration * QuiescentCurrent1060;
				}
				long hourlyWaveBursts = 0;
				if (has && stE) {
					int burstSeconds = bsL / sR;
					hourlyWaveBursts = logDuration / waveSamplingPeriod;
					double Ics = ht ? burstSeconds * htPC : burstSeconds * pC;
					settledHourlyScaledCurrent += (Ics + bsL * bC / 2.0) * hourlyWaveBursts;
				}
				if (avgEn) {
					if (!has) {
						settledHourlyScaledCurrent += numSamples * (avrDur * (ht ? htPC : pC) + bC);
					} else {
						double bsN = avrDur - bsL / sR;
						double hrs;
						if (bsN > 0.0)
							hrs = ht ? bsN * (hourlyWaveBursts * htPC) : bsN * (hourlyWaveBursts * pC);
						else
							hrs = 0.0;
						settledHourlyScaledCurrent += hrs + (numSamples - hourlyWaveBursts) * (avrDur * (ht ? htPC : pC) + bC);
					}
				} else if (numSamples > hourlyWaveBursts) {
					if (lP) {
						if (lSamp == 120)
							settledHourlyScaledCurrent += (numSamples - hourlyWaveBursts) * SampleAndStorageCurrent1060_120LP;
						else
							settledHourlyScaledCurrent += (numSamples - hourlyWaveBursts) * SampleAndStorageCurrent1060_300;
					} else if (lSamp == 120) {
						settledHourlyScaledCurrent += (numSamples - hourlyWaveBursts) * SampleAndStorageCurrent120;
					} else {
						settledHourlyScaledCurrent += (numSamples - hourlyWaveBursts) * SampleAndStorageCurrent300;
					}
				}
				if (hasStr && RS485En)
					settledHourlyScaledCurrent += 0.0006944444444444445 * logDuration;
				debugLogger.debug("Current Drain: " + settledHourlyScaledCurrent + " mAh");
				if (settledHourlyScaledCurrent <= availablePower)
					break;
			}
		}

		// If no period fits, the loops run out at 86401 s for the first branch and 86400 s for the
		// second. Either way the value is returned in ms, e.g. 5 s becomes 5000.
		return mSamp*1000;
	}

	/**
	 * The counts live on the enum constants, one per thread, so estimates running at once on
	 * other threads, for this or any other ServerLoggerModel, do not mix with them. Each
	 * estimation method resets every constant, counts its channels here, sums them, and resets
	 * them again before returning.
	 */
	private enum Channels {
		TEMP1(1,0), TEMP8(7,0), TEMP16(8,0), TEMP24(8,0), PRES(1,0), COND(4,0), PARO(5,0), FL(15,0), FLUV(30,0), TU(6,0), TRANS(30,0), PH(1,0), DO(1,0), RINKODO(33,0), PAR(1,0), OPTODE(100,0), UNKNOWN(2,0);
		private int current;
		private final ThreadLocal<Integer> count;
		Channels(int cur , int cnt){
			current = cur;
			count = ThreadLocal.withInitial(() -> cnt);
		}
		int getCurrent(){
			return current;
		}
		int getCount(){
			return count.get();
		}
		void incrementCount(){
			count.set(count.get() + 1);
		}
		void resetCount(){
			count.set(0);
		}
		/**
		 * Current of one channel of this group times how many were counted. For example, 3 COND
		 * channels add 3 × 4 = 12 to channelCurrent.
		 */
		public double getTotalCurrent() {
			return count.get()*current;
		}
		public void setCount(int i) {
			count.set(i);
		}
	}
}
