/*
 * Wraps one IRBRLogger as a server-side model. Settings are cached in nullable fields that are
 * filled on first read and replaced after successful writes. Instrument exceptions become
 * RBRFatalException, RBRErrorException or RBRWarningException. instrumentFound creates and starts
 * the FSMLoggerModel and must come before startup, which reads the instrument and seeds the FSM
 * clock; both notify listeners through scheduled jobs. Communication failures usually call
 * instrumentLost, whose teardown runs only once. The estimators compute memory use, battery drain
 * and sampling limits from a LoggerDescription, sharing per-thread counts held in the Channels
 * enum.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.L1.events.IServerBroadcastEventListener;
import com.jalrivio.ruskin.L1.events.ServerEvent;
import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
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
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;

public class L1ServerModel implements IRBRIntrumentDetection, IRBRBonjourService {

	private Logger debugLogger = Log4JLogger.getServerLogger();
	/**
	 * Shared preference store. The battery estimators read the HALF_TR1060_CURRENT_VALUES flag
	 * from it, and switchToFactoryMode and switchToNormalMode write a flag keyed by the transport
	 * name plus "FACTORY".
	 */
	final IPreferenceStore dataStore = Activator.getDefault()
			.getPreferenceStore();

	/**
	 * The wrapped logger that every delegating method calls. instrumentLost shuts it down but
	 * keeps the reference, so calls made after teardown still reach the same object.
	 */
	public IRBRLogger instrument;
	/**
	 * Points back at this model so the anonymous Job in instrumentFound can pass it to listeners,
	 * since inside that Job the word this means the Job itself.
	 */
	private final L1ServerModel server;

	// Initialisation values
	private Boolean isInitialising;
	/**
	 * Connection flags copied from the instrument by the constructors. ispublic, isFactoryMode,
	 * issimulated and iskeptawake are never cleared, while isConnectedViaNetwork and
	 * isInitialising are set to null by instrumentLost.
	 */
	private Boolean ispublic;
	private Boolean isConnectedViaNetwork;
	private Boolean iskeptawake;
	private Boolean issimulated;
	private Boolean isFactoryMode;

	// Instrument Constants
	private String model;
	/**
	 * Cache convention used throughout: null means not yet read. A getter contacts the instrument
	 * only while its field is null, so a null reply from the instrument is simply asked for again
	 * on the next call.
	 */
	private String serialID;
	private Double firmwareVersion;
	private String firmwareString;
	private Boolean developerVersion;
	/**
	 * Starts as AWAKE. instrumentGoneToSleep sets SLEEPING and instrumentWokenUp restores AWAKE,
	 * and each change goes through setInstrumentSleepStatus so the published record follows it.
	 */
	private SleepStatus sleepStatus = SleepStatus.AWAKE;

	// Logging Constants
	private Date loggingStartTime;
	private Date loggingEndTime;
	/**
	 * setAveragingDurationInSeconds compares this value directly against an averaging duration
	 * given in seconds, and the estimators divide deployment seconds by it.
	 */
	private Integer loggingSamplingPeriod;

	// Streaming Constants
	private Boolean capableStreaming;
	private Boolean enabledStreaming;
	/**
	 * Never read from the instrument. It is set only through setCurrentlyStreaming_internal and
	 * defaults to false in isCurrentlyStreaming while it is still null.
	 */
	private Boolean enabledCurrentlyStreaming;
	/**
	 * Written by setSerialDuringRealtimeEnabled. isSerialDuringRealtimeEnabled asks the instrument
	 * instead of reading this field.
	 */
	private Boolean enabledSerialDuringStreaming;
	private Boolean capableSerialDuringStreaming;
	private Boolean enabledBatteryVoltageDuringStreaming;
	private Boolean capableBatteryVoltageDuringRealtime;
	private Integer factoryDefaultBaud;
	private Integer streamingBaud;

	// Power Constants
	private Boolean enabledPowerAlwaysOn;
	/**
	 * Both are set to true by readInstrumentDetails without asking the instrument.
	 * isAutoRunEnabled and isPowerAlwaysOnEnabled query the instrument directly rather than these
	 * fields.
	 */
	private Boolean enabledAutoRun;

	// Memory Constants
	private Boolean capableInhibitDataStorage;
	private Boolean enabledInhibitDataStorage;
	private Boolean capableEngineeringUnitsOutput;
	private Boolean enabledEngineeringUnitsOutput;
	private Boolean capable6HzProfiling;
	private Boolean enabled6HzProfiling;
	private Boolean capableSamplingLED;
	private Boolean enabledSamplingLED;

	// Threshold Constants
	private Boolean capableThresholding;
	private Boolean enabledThresholding;
	private Integer thresholdingChannelIndex;
	private Integer thresholdingSamplingPeriod;
	private Boolean capableThresholdingHysteresis;
	private Boolean enabledThresholdingHysteresis;
	private Boolean capableWaves;

	// Calibration
	private String memoryType;
	private Boolean iscalibrated;
	/**
	 * Cached by getCalibrationCoefficients, replaced with a shallow copy by
	 * setCalibrationCoefficients, and cleared by instrumentLost.
	 */
	private ICalibration[] calibrationCoefficients;
	private Double[][] defaultCalibrationCoefficients;
	/**
	 * Not a cache: getCalibrationAllEpisode overwrites it on every call and returns the new value.
	 */
	private Object[] calibrationCoefficientsHistory;

	// Averaging
	private Boolean capableAveraging;
	private Integer averagingDurationInSeconds;
	private Boolean enabledAveraging;
	private Integer averagingMaxDurationInSeconds;

	// Memory Usage
	private Integer memoryHeaderLength;
	private Integer memoryCapacity;

	// Instrument Channels and LDs
	private Object[] instrumentChannels;
	/**
	 * Filled once from the instrument and widened to Integer values on each read by
	 * getInstrumentChannelAddresses. instrumentLost does not clear it.
	 */
	private char[] instrumentChannelAddresses;
	private Integer instrumentSampleLatency;
	private Integer instrumentSampleConversionDelay;

	// Temporary measurement storage
	private Date lastlivereadingtimestamp = new Date();
	/**
	 * Live-reading cache for getCachedSampleAllChannels. A reading younger than
	 * livereadinglifetime, 1000 milliseconds, is returned again without contacting the instrument.
	 */
	private Object[] lastlivereading = null;
	private long livereadinglifetime = 1000;

	// Calculated values
	protected Integer minimumIntegerSamplingPeriod = null;
	protected Integer minimumIntegerSamplingPeriodWithPowerCycling = null;
	/**
	 * Cached by getAvailableSubSecondSamplingPeriods and cleared by instrumentLost.
	 */
	protected Double[] availableSubSecondSamplingRates = null;

	// Reference to the channel through which the instrument is published on
	// the network.
	private volatile ServerClientChannel channel;

	// Reference to the Finite State Machine for this instrument.
	private FSMLoggerModel fsm;

	/**
	 * Cached by getCondCorrCoefficients and setCondCorrCoefficients. instrumentLost does not clear
	 * it.
	 */
	private Double[] condcorrcoefficients;
	/**
	 * Scales the usage fraction in getEstimatedBatteryUsageConsumption.
	 */
	final double nominalBatCapacity = 1000.0;
	/**
	 * Charge budget. minimizeSamplingPeriodForBatteryUsage compares each candidate's total against
	 * it, and maximizeLoggingEndTimeForBatteryUsage divides it by the charge for one sampling
	 * period.
	 */
	Double availablePower = 3600000.0;

	private Boolean thresholdingwhengreaterthan;
	private Boolean isSupported;
	private Boolean isMicroSalinometer;
	private Boolean enabledMasterMode;
	/**
	 * Set to true only once, under the object lock, by instrumentLost. getTime refuses to answer
	 * once it is true, and setTime checks it before starting a teardown.
	 */
	private Boolean shutdown = false;

	/**
	 * Per-second sleep currents and per-sample charges used by the estimators for models whose
	 * name contains "050" or "060". The usage and sampling-period estimators pass the 1060 values
	 * through tr1060Current, while maximizeLoggingEndTimeForBatteryUsage uses them unhalved.
	 */
	double QuiescentCurrentNorm = 0.03;
	double QuiescentCurrent1060 = 0.02;
	double SampleAndStorageCurrent300 = 1.35;
	double SampleAndStorageCurrent120 = 1.12;
	final double SampleAndStorageCurrent1060_300 = 1.63;
	final double SampleAndStorageCurrent1060_120 = 1.29;
	final double SampleAndStorageCurrent1060_120LP = 0.924;

	/**
	 * Constructor used to create a Server Instrument that is kept awake
	 * 
	 * @param instrument
	 *            the instrument represented by this {@code L1ServerModel}
	 */
	public L1ServerModel(IRBRLogger instrument) {
		// Kept-awake variant. It settles isInitialising at once, and the value is true only for a
		// normal-mode, non-simulated, supported instrument.
		this.instrument = instrument;
		this.iskeptawake = true;
		this.ispublic = instrument.isPublic();
		this.isConnectedViaNetwork = instrument.isConnectedViaNetwork();
		this.isFactoryMode = instrument.isFactoryMode();

		if (instrument instanceof RBRSimulatedLogger) {
			this.issimulated = true;
		} else {
			this.issimulated = false;
		}

		// The order of the tests matters. isSupported() talks to the instrument, and short-circuit
		// evaluation skips that call for factory-mode and simulated instruments.
		if (isFactoryMode || issimulated || !isSupported()) {
			this.isInitialising = false;
		} else {
			this.isInitialising = true;
		}

		this.server = this;
	}

	/**
	 * Constructor used to create a Server Instrument
	 * 
	 * @param instrument
	 *            the instrument represented by this {@code L1ServerModel}
	 * @param iskeptAwake
	 *            whether this instrument is kept awake
	 */
	public L1ServerModel(IRBRLogger instrument, Boolean iskeptAwake) {
		// Unlike the one-argument constructor, isInitialising stays null here and is settled later
		// by isInitialising(). The instrument's support is not queried during construction.
		this.instrument = instrument;
		this.iskeptawake = iskeptAwake;
		this.ispublic = instrument.isPublic();
		this.isConnectedViaNetwork = instrument.isConnectedViaNetwork();
		this.isFactoryMode = instrument.isFactoryMode();
		if (instrument instanceof RBRSimulatedLogger) {
			this.issimulated = true;
		} else {
			this.issimulated = false;
		}
		this.server = this;
	}

	/**
	 * Returns the original instrument which is back engaged to this Server side
	 * model
	 * 
	 * @return instrument
	 */
	public IRBRLogger getInstrument() {
		return instrument;
	}

	/**
	 * Creates a map with the initialisation information about this instrument.
	 * This information is then used to broadcast on the event channnel an
	 * instrumentAdded event
	 * 
	 * @return map
	 */
	private HashMap<String, Object> createInstrumentMap() {
		// Builds the payload for instrumentAdded. instrumentFound calls this inside each
		// listener's job, so every listener gets its own map, showing the state at the moment that
		// job runs.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("serviceName", this.getServiceName());
		debugLogger.fatal("serviceName: " + map.get("serviceName"));

		// General Information
		map.put("serialID", this.getSerialID());
		debugLogger.fatal("serialID: " + map.get("serialID"));
		map.put("model", this.getModel());
		debugLogger.fatal("model: " + map.get("model"));
		// getFirmwareVersion() must return a value because toString is called on it. Each Boolean
		// logged below is unboxed for its message, so those getters must not return null either.
		map.put("firmware", this.getFirmwareVersion().toString());
		debugLogger.fatal("firmware: " + map.get("firmware"));
		map.put("isDeveloperVersion", this.isDeveloperVersion());
		debugLogger.fatal("isDeveloperVersion: "
				+ (((Boolean) map.get("isDeveloperVersion")) ? "true" : "false"));
		map.put("isSupported", this.isSupported());
		debugLogger.fatal("isSupported: "
				+ (((Boolean) map.get("isSupported")) ? "true" : "false"));
		map.put("isSimulated", this.isSimulated());
		debugLogger.fatal("isSimulated: "
				+ (((Boolean) map.get("isSimulated")) ? "true" : "false"));
		// The sleep status goes into the map but, unlike the other entries, is not logged.
		map.put("instrumentSleepStatus", this.getInstrumentSleepStatus());

		// Instrument Status
		map.put("isInitialising", this.isInitialising());
		debugLogger.fatal("isInitialising: "
				+ (((Boolean) map.get("isInitialising")) ? "true" : "false"));

		// Connection Status
		map.put("isPublic", this.isPublic());
		debugLogger.fatal("isPublic: "
				+ (((Boolean) map.get("isPublic")) ? "true" : "false"));
		map.put("isFactory", this.isFactoryMode());
		debugLogger.fatal("isFactory: "
				+ (((Boolean) map.get("isFactory")) ? "true" : "false"));
		return map;
	}

	/**
	 * Starts the initialization of this instrument. It reads all the
	 * information needed to have a complete picture of the instrument.
	 * 
	 * @throws InstrCommException
	 */
	public final void startup() throws InstrCommException {
		// Details are read before the schedule. readInstrumentSchedule also sets the FSM clock, so
		// instrumentFound must already have created the FSM.
		debugLogger.info("* readInstrumentDetails");
		try {
			readInstrumentDetails();
			debugLogger.info("* readInstrumentSchedule");
			readInstrumentSchedule();
		} catch (RBRFatalException e) {
			// Fatal read failures from the first two steps reach the caller as InstrCommException,
			// carrying the original message.
			throw new InstrCommException(e.getMessage());
		}

		// Factory-mode instruments stop after details and schedule. Unsupported firmware only
		// logs, so calibration and thresholding stay unread.
		if (!instrument.isFactoryMode()) {
			if (instrument.isSupported()) {
				debugLogger.info("* readInstrumentCalibration");
				// Error and warning failures are swallowed inside readInstrumentCalibration, so
				// only a fatal one stops startup at this step.
				readInstrumentCalibration();

				debugLogger.info("* readInstrumentThresholding");
				try {
					readInstrumentThresholding();
				}

				catch (RBRErrorException e) {
					throw new InstrCommException(e.getMessage());
				} catch (RBRFatalException e) {
					throw new InstrCommException(e.getMessage());
				}
			} else {
				debugLogger.warn("Unsupported f/w version in this instrument");
				debugLogger.error("What should we do here?");
			}
		}

		// Reached only when every earlier step returned normally. An exception above leaves the
		// flag at its earlier value.
		this.isInitialising = false;
		debugLogger.debug("Instrument finished initialising");

		// Each listener gets its own scheduled Job, so the notifications run asynchronously and
		// this method can return before any listener has been called.
		for (final IServerBroadcastEventListener listener : ServerEvent
				.getListenerManager().getListeners()) {
			new Job("Instrument inisialising finished") {
				@Override
				protected IStatus run(final IProgressMonitor monitor) {
					listener.instrumentFinishedInitialisation(getServiceName());
					return Status.OK_STATUS;
				}
			}.schedule();
		}
	}

	/**
	 * Starts the FSM of this instrument and broadcasts an instrumentAdded
	 * event to every listener.
	 * 
	 * @throws InstrCommException
	 */
	public final void instrumentFound() throws InstrCommException {
		// Creates and starts the state machine. startup, getTime, setTime, setLoggingEnabled and
		// getTimeTillSleep all use it, so this call must come first.
		this.fsm = new FSMLoggerModel(this);
		this.fsm.start();
		// instrumentAdded is sent from a separate Job per listener, with the model passed through
		// server and a freshly built map.
		for (final IServerBroadcastEventListener listener : ServerEvent
				.getListenerManager().getListeners()) {
			new Job("Instrument Added") {
				@Override
				protected IStatus run(final IProgressMonitor monitor) {
					listener.instrumentAdded(server, createInstrumentMap());
					return Status.OK_STATUS;
				}
			}.schedule();
		}
	}

	/**
	 * Called after an instrument is lost, this method releases all the
	 * resources and instruments associated to this model
	 */
	public final void instrumentLost() {
		// Test and set under the object lock. Only the first caller sees shutdown as false and
		// runs the teardown; repeated calls from failing getters, manualDisconnect or
		// instrumentLostSoon return at once.
		boolean alreadyShutdown;
		synchronized (this) {
			alreadyShutdown = shutdown;
			shutdown = true;
		}
		// Element 1 of a fresh stack trace is the method that called instrumentLost. It is logged
		// to show which path triggered the teardown.
		StackTraceElement[] e = new Exception().getStackTrace();
		debugLogger.info("Called by: " + e[1].getMethodName());
		if (alreadyShutdown) {
			return;
		} else {
			// Removal is broadcast synchronously on this thread, unlike the added and initialised
			// events, and simulated instruments are not announced at all.
			if (!issimulated) {
				for (final IServerBroadcastEventListener listener : ServerEvent
						.getListenerManager().getListeners()) {
					listener.instrumentRemoved(this.getServiceName());
				}
			}

			// The FSM is interrupted, shut down and dropped. Afterwards getLoggingEnabled returns
			// false and getTime is refused by the shutdown check.
			if (this.fsm != null) {
				this.fsm.interrupt();
				this.fsm.shutdown();
				fsm = null;
			}

			if (this.instrument != null) {
				// Only networked micro salinometers get this cleanup. The pump is stopped, then
				// ethernet mode and software pump control are switched off; failures are logged so
				// the teardown continues.
				if (isConnectedViaNetwork() != null
						&& isConnectedViaNetwork()) {
					if (isMicroSalinometer() != null && isMicroSalinometer()) {
						try {
							this.stopPump();
							this.instrument.enableEthernetMode(false);
							this.instrument
									.enableSoftwarePumpControl(false);
						} catch (InstrCommException e1) {
							debugLogger.error(e1.getMessage());
						} catch (RBRErrorException e1) {
							debugLogger.error(e1.getMessage());
						}
					}
				}

				instrument.setWakeupFirst(false);

				// We do not need to shutdown the logger if it is a instrument
				// simulated
				if (!issimulated) {
					this.instrument.shutdown();
				}
			}

			// Only the caches listed here are cleared. For example, instrumentChannelAddresses,
			// condcorrcoefficients and minimumIntegerSamplingPeriodWithPowerCycling keep their
			// values, as do the constructor flags other than isConnectedViaNetwork.
			this.model = null;
			this.serialID = null;
			this.firmwareVersion = null;
			this.firmwareString = null;
			this.developerVersion = null;
			this.isConnectedViaNetwork = null;
			this.loggingStartTime = null;
			this.loggingEndTime = null;
			this.loggingSamplingPeriod = null;
			this.capableStreaming = null;
			this.enabledStreaming = null;
			this.enabledCurrentlyStreaming = null;
			this.factoryDefaultBaud = null;
			this.streamingBaud = null;
			this.enabledPowerAlwaysOn = null;
			this.enabledAutoRun = null;
			this.capableInhibitDataStorage = null;
			this.enabledInhibitDataStorage = null;
			this.capableEngineeringUnitsOutput = null;
			this.enabledEngineeringUnitsOutput = null;
			this.capable6HzProfiling = null;
			this.enabled6HzProfiling = null;
			this.capableSamplingLED = null;
			this.enabledSamplingLED = null;
			this.capableThresholding = null;
			this.enabledThresholding = null;
			this.thresholdingChannelIndex = null;
			this.thresholdingSamplingPeriod = null;
			this.capableThresholdingHysteresis = null;
			this.enabledThresholdingHysteresis = null;
			this.capableWaves = null;
			this.memoryType = null;
			this.iscalibrated = null;
			this.calibrationCoefficients = null;
			this.defaultCalibrationCoefficients = null;
			this.calibrationCoefficientsHistory = null;
			this.capableAveraging = null;
			this.averagingDurationInSeconds = null;
			this.enabledAveraging = null;
			this.averagingMaxDurationInSeconds = null;
			this.memoryHeaderLength = null;
			this.memoryCapacity = null;
			this.instrumentChannels = null;
			this.instrumentSampleLatency = null;
			this.instrumentSampleConversionDelay = null;
			this.lastlivereading = null;
			this.minimumIntegerSamplingPeriod = null;
			this.availableSubSecondSamplingRates = null;
			this.isSupported = null;
			this.isMicroSalinometer = null;
			this.isInitialising = null;
		}

	}

	/**
	 * Return the current sleep status of this instrument.
	 * 
	 * @return sleepStatus
	 */

	public final SleepStatus getInstrumentSleepStatus() {
		return this.sleepStatus;
	}

	/**
	 * Every call, even with an unchanged status, asks the published channel to refresh its TXT
	 * record so network clients see the current sleep state.
	 */
	private void setInstrumentSleepStatus(SleepStatus inputStatus) {
		this.sleepStatus = inputStatus;
		if (this.channel != null) {
			this.channel.updateTXTRecord();
		}
	}

	/**
	 * Called before most instrument reads and writes. It writes only when the status is not
	 * already AWAKE, so the TXT record is refreshed once per wake-up rather than on every call.
	 */
	private void instrumentWokenUp() {
		if (!getInstrumentSleepStatus().equals(SleepStatus.AWAKE)) {
			setInstrumentSleepStatus(SleepStatus.AWAKE);
			debugLogger.warn("Instrument has been woken up again");
		}
	}

	/**
	 * Sets SLEEPING unconditionally, so each call refreshes the TXT record even when the status
	 * was already SLEEPING.
	 */
	public final void instrumentGoneToSleep() {
		setInstrumentSleepStatus(SleepStatus.SLEEPING);
		debugLogger.trace("Instrument has gone to sleep - cannot detect disconnection");
	}

	public final void instrumentLostSoon() {
		debugLogger.warn("About to close down the instrument");
		// Returns at once. A background thread waits two seconds and then runs instrumentLost. An
		// interrupt during the wait only ends the wait early, and the teardown still runs.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				instrumentLost();
			}
		};
		thread.start();
	}

	// -----------------------------------------------------------//
	// GET AND SET METHODS //
	// -----------------------------------------------------------//

	// -------------------- USEFUL READ ONLY INFO
	// -------------------- //

	/**
	 * Reads the physical instrument's details such as model, ID, supported and
	 * its firmware version.
	 * 
	 * @throws InstrCommException
	 * @throws RBRFatalException
	 */

	private void readInstrumentDetails() throws InstrCommException,
			RBRFatalException {

		// These two flags are assumed to be true rather than read from the instrument.
		enabledPowerAlwaysOn = true;
		enabledAutoRun = true;

		// read all details
		getModel();
		getSerialID();
		getFirmwareVersion();
		isDeveloperVersion();

		// The getters above and below are called only to fill their caches, and their results are
		// dropped. The extended fields are read only for supported firmware, so unsupported
		// instruments get identity fields alone.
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
	}

	private void writeInstrumentDetails() {

	}

	/**
	 * Reads the logging schedule and the clock of the physical instrument.
	 * 
	 * @throws InstrCommException
	 * @throws RBRFatalException
	 */

	private void readInstrumentSchedule() throws InstrCommException,
			RBRFatalException {
		// Reads the three schedule values into their caches, marks the instrument awake and copies
		// the instrument clock into the FSM, which getTime answers from later.
		try {
			getLoggingStartTime();
			getLoggingEndTime();
			getLoggingSamplingPeriod();
			instrumentWokenUp();
			Date instrumentTime = instrument.getTime();
			this.fsm.setFSMTime(instrumentTime);
		} catch (InstrCommException e) {
			// The schedule getters already call instrumentLost and throw RBRFatalException, which
			// passes straight through. This branch covers an InstrCommException from
			// instrument.getTime; a second teardown call returns at once.
			instrumentLost();
			throw e;
		}
	}

	// --------------------- CALIBRATION
	// --------------------- //
	private void readInstrumentCalibration() throws InstrCommException {
		// If the calibration read throws, the conductivity correction read is skipped as well. Error
		// and warning exceptions are logged and swallowed, so startup continues; a fatal failure is
		// rethrown as InstrCommException.
		try {
			this.calibrationCoefficients = getCalibrationCoefficients();
			this.condcorrcoefficients = getCondCorrCoefficients();
		} catch (RBRErrorException e) {
			debugLogger
					.debug("This instrument doesn't support conductivity correction");
		} catch (RBRWarningException e) {
			debugLogger
					.debug("This instrument doesn't support conductivity correction");
		} catch (RBRFatalException e) {
			debugLogger
					.debug("This instrument doesn't support conductivity correction");
			throw new InstrCommException(e.getMessage());
		}
	}

	private void writeInstrumentCalibration() {
		// NOT IMPLEMENTED
		debugLogger.warn("writeInstrumentCalibration NOT IMPLEMENTED");
	}

	// ------------------------- THRESHOLDING ----------------------- //

	private void readInstrumentThresholding() throws InstrCommException,
			RBRErrorException, RBRFatalException {

		// The first three checks only fill caches. isThresholdingEnabled turns communication
		// failures into RBRErrorException, which passes up to startup unchanged.
		hasThresholding();
		isThresholdingEnabled();
		hasThresholdingHysteresis();

		try {
			isThresholdingHysteresisEnabled();
		} catch (RBRFatalException e) {
			// isThresholdingHysteresisEnabled has already called instrumentLost for communication
			// failures, so this call returns at once before the exception is passed up.
			debugLogger.warn(e.getMessage());
			instrumentLost();
			throw e;
		}

	}

	/**
	 * Lets a user know if there is a active connection between the Server and
	 * the instrument
	 * 
	 * @return Boolean
	 */
	public final Boolean isConnected() {
		// Not cached: it asks the transport every time, and an interrupted check counts as
		// disconnected.
		instrumentWokenUp();
		try {
			return instrument.isConnected();
		} catch (InterruptedException e) {
			return false;
		}
	}

	public Boolean hasBatteryVoltage() {
		return instrument.hasBatteryVoltage();
	}

	public Boolean hasExternalPowerConnector() {
		return instrument.hasExternalPowerConnector();
	}

	// ----------------------- BATTERY VOLTAGE ------------------------ //

	public final Integer getBatteryVoltage() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// Unlike most methods here, a busy instrument also triggers instrumentLost before
		// RBRErrorException is thrown. Other communication failures become RBRFatalException, and
		// a missing capability becomes a warning.
		instrumentWokenUp();
		try {
			return instrument.getBatteryVoltage();
		} catch (InstrCommBusyException e) {
			instrumentLost();
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRWarningException(e.getMessage());
		}
	}

	// ---------------------- FIRMWARE WINDOWS REQUIREMENTS ----------------//

	public final Double getMinimumWinVersionRequired() throws RBRErrorException {

		// Both failures become RBRErrorException, and neither one drops the instrument.
		try {
			return instrument.getMinimumWinVersionRequired();

		} catch (InstrCapabilityUnsupportedException e) {

			throw new RBRErrorException(e.getMessage());

		} catch (InstrCommException e) {

			throw new RBRErrorException(e.getMessage());

		}
	}

	public final Boolean hasMinimumWinVersionRequired() {
		return instrument.hasMinimumWinVersionRequired();
	}

	// -------------------- GET AND SET POWER ALWAYS ON AND AUTORUN
	// -------------------- //

	/**
	 * Is auto run currently enabled?
	 * 
	 * @return
	 * @throws RBRErrorException
	 */

	public Boolean isAutoRunEnabled() throws RBRErrorException {

		try {

			return instrument.isAutoRunEnabled();

		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		}

	}

	/**
	 * Checks to see if Power-always-on is enabled.
	 * 
	 * @return Boolean
	 * @throws RBRErrorException
	 */
	public Boolean isPowerAlwaysOnEnabled() throws RBRErrorException {

		try {

			return instrument.isPowerAlwaysOnEnabled();

		} catch (InstrCapabilityUnsupportedException e) {

			throw new RBRErrorException(e.getMessage());

		}
	}

	/**
	 * Enables or disables the Auto run feature in the instrument
	 */
	public void setAutoRun(boolean enabled) {
		instrument.setAutoRun(enabled);
	}

	/**
	 * Same mapping as the neighbouring power setters: an unsupported capability becomes
	 * RBRErrorException, and nothing is cached here.
	 */
	public void setAutomaticPowerOnEnabled(boolean enabled)
			throws RBRErrorException {

		try {

			instrument.setAutomaticPowerOnEnabled(enabled);

		} catch (InstrCapabilityUnsupportedException e) {

			throw new RBRErrorException(e.getMessage());

		}

	}

	public void setPowerAlwaysOnEnabled(boolean enabled)
			throws RBRErrorException {

		try {

			instrument.setPowerAlwaysOnEnabled(enabled);

		} catch (InstrCapabilityUnsupportedException e) {

			throw new RBRErrorException(e.getMessage());

		}
	}

	// -------------------- FACTORY AND CURRENT CONNECTION VALUES
	// -------------------- //

	/**
	 * Retrieves what is the standard baud for connecting to this instrument in
	 * normal mode.
	 * 
	 * @return Integer
	 */
	public final Integer getFactoryDefaultConnectionSpeed() {

		// The result is cached either way. When reading the factory default fails, the current
		// connection speed is stored instead and reused on every later call until instrumentLost
		// clears it.
		if (factoryDefaultBaud == null) {
			instrumentWokenUp();
			try {
				factoryDefaultBaud = instrument
						.getFactoryDefaultConnectionSpeed().getBaud();
			} catch (InstrCommException e) {
				factoryDefaultBaud = instrument.getConnectionSpeed();
			}
		}
		return factoryDefaultBaud;
	}

	/**
	 * Returns the current connection baud for this logger.
	 * 
	 * @return Integer
	 */
	public final Integer getConnectionSpeed() {
		instrumentWokenUp();
		return instrument.getConnectionSpeed();
	}

	// -------------------- DATE AND TIME OF INSTRUMENT
	// -------------------- //

	public final void setTime(Date time) throws RBRFatalException,
			RBRWarningException, RBRErrorException {

		// The instrument clock is set first, and the FSM clock only if that succeeds, which keeps
		// the two in step. A rejected date becomes RBRWarningException and a busy port becomes
		// RBRErrorException.
		instrumentWokenUp();
		try {
			instrument.setTime(time);
			fsm.setFSMTime(time);
		} catch (InstrCommBusyException e) {
			debugLogger.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			// The shutdown check skips a second teardown request when the model is already
			// shutting down.
			if (!shutdown) {
				instrumentLost();
			}
			throw new RBRFatalException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			debugLogger.error(e.getMessage());
			throw new RBRWarningException(e.getMessage());
		}
	}

	/**
	 * Returns the current time on this instrument
	 * 
	 * @return Date
	 * @throws RBRFatalException
	 */
	public final Date getTime() throws RBRFatalException {

		// Answers from the FSM clock, which readInstrumentSchedule and setTime seed, rather than
		// asking the instrument. Once teardown has begun the FSM may be gone, so the call is
		// refused.
		if (shutdown) {
			throw new RBRFatalException("Shutting down");
		}

		return this.fsm.getFSMTime().toDate();

	}

	// -------------------- LOGGING START, END AND SAMPLING PERIOD
	// -------------------- //

	public final void setLoggingStartTime(Date startTime)
			throws RBRErrorException, RBRFatalException {
		// The cache is updated only after the instrument accepts the value, so a failed write
		// leaves the old start time cached. A busy port gives RBRErrorException and keeps the
		// instrument.
		instrumentWokenUp();
		try {
			instrument.setLoggingStartTime(startTime);
		} catch (InstrCommBusyException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		}
		this.loggingStartTime = startTime;
	}

	/**
	 * Reads the instrument only while the cache is null. A communication failure drops the
	 * instrument and becomes RBRFatalException.
	 */
	public final Date getLoggingStartTime() throws RBRFatalException {
		if (this.loggingStartTime == null) {
			instrumentWokenUp();
			try {
				this.loggingStartTime = instrument.getLoggingStartTime();
			} catch (InstrCommException e) {
				instrumentLost();
				throw new RBRFatalException(e.getMessage());
			}
		}
		return this.loggingStartTime;
	}

	/**
	 * Same write-then-cache order and exception mapping as setLoggingStartTime.
	 */
	public final void setLoggingEndTime(Date endTime) throws RBRFatalException,
			RBRErrorException {
		instrumentWokenUp();
		try {
			instrument.setLoggingEndTime(endTime);
		} catch (InstrCommBusyException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		}
		this.loggingEndTime = endTime;
	}

	public final Date getLoggingEndTime() throws RBRFatalException {

		if (this.loggingEndTime == null) {
			instrumentWokenUp();
			try {
				this.loggingEndTime = instrument.getLoggingEndTime();
			} catch (InstrCommException e) {
				instrumentLost();
				throw new RBRFatalException(e.getMessage());
			}
		}
		return this.loggingEndTime;
	}

	public final void setLoggingSamplingPeriod(Integer samplingPeriod)
			throws RBRErrorException, RBRFatalException {

		// Illegal values and setting failures are logged and become RBRErrorException without
		// dropping the instrument. Only an accepted value reaches the cache.
		try {
			instrumentWokenUp();
			instrument.setLoggingSamplingPeriod(samplingPeriod);
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			debugLogger.warn(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		} catch (InstrSettingFailedException e) {
			debugLogger.warn(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
		this.loggingSamplingPeriod = samplingPeriod;
	}

	// -------------------- INSTRUMENT IDENTIFICATION STRING
	// -------------------- //

	public final String getInstrumentIDString() throws RBRFatalException {

		// Not cached: every call asks the instrument.
		debugLogger.warn("This should be cached");
		instrumentWokenUp();
		try {
			return instrument.getInstrumentIDString();
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		}

	}

	public final Integer getLoggingSamplingPeriod() throws RBRFatalException {

		if (this.loggingSamplingPeriod == null) {
			instrumentWokenUp();
			try {
				this.loggingSamplingPeriod = instrument
						.getLoggingSamplingPeriod();
			} catch (InstrCommException e) {
				instrumentLost();
				throw new RBRFatalException(e.getMessage());
			}
		}
		return this.loggingSamplingPeriod;
	}

	/**
	 * Not cached. A busy port gives RBRErrorException, and any other communication failure drops
	 * the instrument.
	 */
	public final String getInstrumentStateString() throws RBRErrorException,
			RBRFatalException {
		instrumentWokenUp();
		try {
			return instrument.getInstrumentStateString();
		} catch (InstrCommBusyException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		}

	}

	public final Short getInstrumentStateValue() throws RBRErrorException,
			RBRFatalException {
		instrumentWokenUp();
		try {
			return instrument.getInstrumentStateValue();
		} catch (InstrCommBusyException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		}
	}

	/**
	 * Check if any channels on attached to the instrument contain
	 * calibrations. Note: method does not check if calibrations fall "out of
	 * date".
	 * 
	 * @return
	 * @throws RBRFatalException
	 */
	public final Boolean isCalibrated() throws RBRFatalException {
		// Cached after the first successful read, and forced to true by
		// setCalibrationCoefficients. A communication failure here does not call instrumentLost.
		if (this.iscalibrated == null) {
			instrumentWokenUp();
			try {
				iscalibrated = instrument.isCalibrated();
			} catch (InstrCommException e) {
				throw new RBRFatalException(e.getMessage());
			}
		}
		return iscalibrated;
	}

	/**
	 * Asks the instrument each time, without first updating the sleep status.
	 */
	public final Boolean[] isCalibrationRequired() throws RBRFatalException {
		try {
			return instrument.isCalibrationRequired();
		} catch (InstrCommException e) {
			throw new RBRFatalException(e.getMessage());
		}
	}

	/*************************************************************************************************************
	 * Recovers the calibration coefficients of every channel in this instrument
	 * from memory.
	 * 
	 * @return ICalibration[]
	 * @throws RBRErrorException
	 * @throws RBRFatalException
	 */
	public ICalibration[] getCalibrationCoefficients()
			throws RBRErrorException, RBRFatalException, RBRWarningException {
		// Filled once and cleared by instrumentLost. A missing calibration becomes
		// RBRWarningException, which readInstrumentCalibration swallows during startup.
		if (this.calibrationCoefficients == null) {
			instrumentWokenUp();
			try {
				this.calibrationCoefficients = instrument
						.getCalibrationCoefficients();
			} catch (InstrCommBusyException e) {
				throw new RBRErrorException(e.getMessage());
			} catch (InstrCommException e) {
				instrumentLost();
				throw new RBRFatalException(e.getMessage());
			} catch (InstrNotCalibratedException e) {
				throw new RBRWarningException(e.getMessage());
			}
		}
		return this.calibrationCoefficients;
	}

	/**
	 * Return when the last calibration took place
	 * 
	 * @return
	 */
	public Date getMostRecentCalibrationTime() {
		return instrument.getMostRecentCalibrationTime();
	}

	/**
	 * Passes straight through to the instrument. getDefaultCalibrationCoefficients() calls this
	 * once per channel.
	 */
	public final Double[] getDefaultCalibrationCoefficients(int channel) {
		debugLogger.warn("Unfinished code");
		instrumentWokenUp();
		return instrument.getDefaultCalibrationCoefficients(channel);
	}

	/*************************************************************************************************************
	 * Recovers all the calibration coefficients ever stored in this instrument
	 * from memory.
	 * 
	 * @return Object[]
	 * @throws InstrNotCalibratedException
	 * @throws InstrCommException
	 */

	public final Object[] getCalibrationAllEpisode() throws InstrCommException,
			InstrNotCalibratedException {
		// Reads the whole history on every call. The field only keeps the latest result.
		instrumentWokenUp();
		try {
			this.calibrationCoefficientsHistory = instrument
					.getCalibrationAllEpisode();
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
		return this.calibrationCoefficientsHistory;
	}

	/*************************************************************************************************************
	 * Recovers the calibration coefficients of one episode stored in this
	 * instrument.
	 * 
	 * @return Object[]
	 * @throws RBRFatalException
	 * @throws RBRWarningException
	 */
	public Object[] getCalibrationEpisode(Integer episode)
			throws RBRFatalException, RBRWarningException {
		// A missing episode number becomes RBRWarningException. The instrument is dropped only on
		// a communication failure.
		instrumentWokenUp();
		try {
			return instrument.getCalibrationEpisode(episode);
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrCalibrationEpisodeDoesNoteExistException e) {
			throw new RBRWarningException(e.getMessage());
		}
	}

	/**
	 * Recovers the number of episodes in the calibration history of this
	 * instrument.
	 * 
	 * @return InstrNumberEpisodes
	 * @throws RBRFatalException
	 */
	public Integer getCalibrationHistoryNumberOfEpisodes()
			throws RBRFatalException {
		instrumentWokenUp();
		try {
			return instrument.getCalibrationHistoryNumberOfEpisodes();
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		}
	}

	/**
	 * Reads the full sample and keeps its first element plus the channel's value, which sits one
	 * slot later. For channel 2 it returns sampleData[0] and sampleData[3]. An index past the end
	 * of the sample is not caught here.
	 */
	public final Object[] getSampleSingleChannel(int channel)
			throws RBRErrorException, RBRFatalException {
		instrumentWokenUp();
		try {
			Object[] sampleData = instrument.getSampleAllChannels();

			return new Object[] { sampleData[0], sampleData[channel + 1] };
		} catch (InstrCommBusyException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrNotCalibratedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Uncached. getCachedSampleAllChannels is the variant that reuses a reading for up to one
	 * second.
	 */
	public final Object[] getSampleAllChannels() throws RBRErrorException,
			RBRFatalException {
		instrumentWokenUp();
		try {
			return instrument.getSampleAllChannels();
		} catch (InstrCommBusyException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrNotCalibratedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Recovers the bytes used in the memory of this instrument.
	 * 
	 * @return Integer containing the bytes used in the memory of this device.
	 * @throws RBRErrorException
	 * @throws RBRFatalException
	 */
	public final Integer getMemoryUsed() throws RBRErrorException,
			RBRFatalException {
		instrumentWokenUp();
		try {
			return instrument.getMemoryUsed();
		} catch (InstrCommBusyException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		}
	}

	/**
	 * Recovers the amount samples stored in the memory of this instrument.
	 * 
	 * @return Integer containing samples stored in the memory of this device.
	 * @throws RBRErrorException
	 * @throws RBRFatalException
	 */

	public final Integer getMemorySamplesStored() throws RBRErrorException,
			RBRFatalException {
		instrumentWokenUp();
		try {
			return instrument.getMemorySamplesStored();
		} catch (InstrCommBusyException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		}
	}

	/**
	 * Retrieves the number of channels in this instrument.
	 * 
	 * @return Integer containing the number of channels within this instrument.
	 */
	public final Integer getNumberOfInstrumentChannels() {
		// Fills the channel cache when it is empty and returns its length.
		if (this.instrumentChannels == null) {
			instrumentWokenUp();
			this.getInstrumentChannels();
		}
		return this.instrumentChannels.length;
	}

	/**
	 * Enables or disables logging on the instrument and in the FSM of this
	 * instrument.
	 * 
	 * @param isEnabled
	 *            whether logging is enabled
	 * @throws RBRErrorException
	 * @throws RBRFatalException
	 */

	public final void setLoggingEnabled(boolean isEnabled)
			throws RBRErrorException, RBRFatalException {

		instrumentWokenUp();
		try {
			// The FSM is told only after the instrument accepts the change, so the FSM value that
			// getLoggingEnabled reports follows the hardware.
			instrument.setLoggingEnabled(isEnabled);
			fsm.setLoggingEnabled(isEnabled);
		} catch (InstrCommBusyException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		}
	}

	/**
	 * Determines if logging is enabled/disabled into the Logger's
	 * configuration.
	 * 
	 * @return if this instrument has logging enabled or not.
	 */
	protected final Boolean getLoggingEnabledHW_internal()
			throws InstrCommException {
		// Reads the hardware setting directly, bypassing the FSM value that getLoggingEnabled
		// reports. Communication failures are rethrown after the instrument is dropped.
		instrumentWokenUp();
		try {
			return instrument.isLoggingEnabled();
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	/**
	 * Before instrumentFound or after instrumentLost there is no FSM, so logging is reported as
	 * disabled.
	 */
	public final Boolean getLoggingEnabled() {
		if (fsm == null)
			return false;
		else
			return fsm.getLoggingEnabled();
	}

	/**
	 * Starts downloading the data of this instrument.
	 * 
	 * @param fullspeeddownload
	 *            true to download at full speed where the transport allows a
	 *            variable baud rate
	 * @throws RBRErrorException
	 * @throws RBRFatalException
	 */
	public final void startDownload(boolean fullspeeddownload)
			throws RBRErrorException, RBRFatalException {
		instrumentWokenUp();
		try {
			// An empty memory becomes RBRErrorException, and the instrument is kept.
			this.instrument.startDownload(fullspeeddownload);
		} catch (InstrCommBusyException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrMemoryEmptyException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public final void startDownloadFullMemory(boolean fullspeeddownload)
			throws RBRErrorException {
		// Only an empty memory is translated here, into RBRErrorException.
		instrumentWokenUp();
		try {
			this.instrument.startDownloadFullMemory(fullspeeddownload);
		} catch (InstrMemoryEmptyException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Tells the instrument to stop the running download
	 */
	public final void stopDownload() {
		instrumentWokenUp();
		this.instrument.stopDownload();
	}

	/**
	 * Defines and returns the value on the download progress of this logger up
	 * to 1 (100%)
	 * 
	 * @return Double
	 * @throws RBRWarningException
	 */
	public final Double getDownloadProgress() throws RBRWarningException {
		// A communication failure drops the instrument but is reported as a warning, not as a
		// fatal error.
		instrumentWokenUp();
		try {
			return this.instrument.getDownloadProgress();
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRWarningException(e.getMessage());
		}
	}

	public final Integer getDownloadSecondsRemaining()
			throws RBRWarningException {
		// A communication failure becomes a warning and, unlike in getDownloadProgress, the
		// instrument is kept.
		instrumentWokenUp();
		try {
			return this.instrument.getDownloadSecondsRemaining();
		} catch (InstrCommException e) {
			throw new RBRWarningException(e.getMessage());
		}
	}

	/**
	 * Passes the instrument's transfer straight through without touching the sleep status.
	 */
	public final byte[] transferDownload() {
		return this.instrument.transferDownload();
	}

	public final void setInstrumentTempBaudRate(Integer baudRate)
			throws InstrCommException, RBRIllegalArgumentException {
		instrumentWokenUp();
		try {
			// A communication failure drops the instrument and rethrows the original exception.
			this.instrument.setInstrumentTempBaudRate(baudRate);
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}

	}

	/************************************************************
	 * Sets the calibration coefficients of this logger.
	 * 
	 * @param calibrationCoeffs
	 *            one calibration for each channel.
	 * @throws RBRFatalException
	 *             ,
	 */
	public void setCalibrationCoefficients(ICalibration[] calibrationCoeffs)
			throws RBRErrorException, RBRFatalException {
		// Copy, write to the instrument, then cache the copy

		ICalibration[] coefficientsCopy = new ICalibration[calibrationCoeffs.length];

		// Shallow copy of the array. The calibration objects are shared, but later changes to the
		// caller's array slots do not reach the cache.
		for (int channel = 0; channel < calibrationCoeffs.length; channel++) {
			coefficientsCopy[channel] = calibrationCoeffs[channel];
		}

		try {
			// The instrument receives the caller's array. The cache and the calibrated flag change
			// only after the write succeeds, and a communication failure becomes fatal without
			// calling instrumentLost.
			this.instrument.setCalibrationCoefficients(calibrationCoeffs);
		} catch (InstrCommBusyException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			throw new RBRFatalException(e.getMessage());
		} catch (InstrCalibrationFailedException e) {
			throw new RBRErrorException(e.getMessage());
		}
		this.calibrationCoefficients = coefficientsCopy;
		this.iscalibrated = true;
	}

	public final void setHighRateSamplingFrequency(Integer frequency)
			throws InstrCapabilityUnsupportedException,
			InstrCapabilityException, InstrCommException,
			RBRIllegalArgumentException {
		instrumentWokenUp();
		try {
			this.instrument.setHighRateSamplingFrequency(frequency);
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	public final Integer getHighRateSamplingFrequency()
			throws InstrCapabilityUnsupportedException, InstrCommException {
		instrumentWokenUp();
		try {
			return this.instrument.getHighRateSamplingFrequency();
		} catch (InstrCommException e) {
			instrumentLost();
			throw e;
		}
	}

	/**
	 * Not cached: it asks the instrument each time.
	 */
	public final Boolean hasHighRateSamplingFrequency() {
		instrumentWokenUp();
		return this.instrument.hasHighRateSamplingFrequency();
	}

	public final Boolean hasAveraging() {
		if (capableAveraging == null) {
			instrumentWokenUp();
			capableAveraging = instrument.hasAveraging();
		}
		return capableAveraging;
	}

	public final void setAveragingEnabled(boolean enabled)
			throws RBRFatalException, RBRErrorException {

		instrumentWokenUp();

		try {
			// The cache follows only a successful write. An unsupported or refused capability
			// becomes RBRErrorException.
			this.instrument.setAveragingEnabled(enabled);
			this.enabledAveraging = enabled;
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrCapabilityException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public final Boolean isAveragingEnabled() throws RBRFatalException {
		if (this.enabledAveraging == null) {
			instrumentWokenUp();
			try {
				enabledAveraging = instrument.isAveragingEnabled();
			} catch (InstrCommException e) {
				instrumentLost();
				throw new RBRFatalException(e.getMessage());
			}
		}
		return this.enabledAveraging;
	}

	public final Integer getAveragingDurationInSeconds()
			throws RBRFatalException {
		if (this.averagingDurationInSeconds == null) {
			instrumentWokenUp();
			try {
				averagingDurationInSeconds = instrument
						.getAveragingDurationInSeconds();
			} catch (InstrCommException e) {
				instrumentLost();
				throw new RBRFatalException(e.getMessage());
			}
		}
		return averagingDurationInSeconds;
	}

	public final void setAveragingDurationInSeconds(
			Integer averagingPeriodInSeconds) throws RBRFatalException,
			RBRErrorException {

		// Validation order is capability, then sample-count limit, then sampling period. Both
		// limit failures first switch averaging off on the instrument and then throw, and the
		// duration cache keeps its old value.
		try {
			if (!hasAveraging())
				throw new RBRErrorException(Caps.BURST.Alias());

			instrumentWokenUp();

			Integer frequency = getHighRateSamplingFrequency();

			// The number of samples averaged is seconds times the high-rate frequency; for 10 s at
			// 8 Hz that is 80, which is compared with Misc.MAX_NUM_AVERAGE_SAMPLES. The error
			// message converts the limit back to whole seconds by integer division by the
			// frequency.
			Integer samples = averagingPeriodInSeconds.intValue()
					* frequency.intValue();
			Integer samplePeriodMilliseconds = getLoggingSamplingPeriod();

			if (samples.intValue() > ((Integer) Misc.MAX_NUM_AVERAGE_SAMPLES.value)
					.intValue()) {
				setAveragingEnabled(false);
				throw new RBRErrorException(
						"Averaging period can not be bigger than "
								+ (((Integer) Misc.MAX_NUM_AVERAGE_SAMPLES.value)
										.intValue() / frequency.intValue())
								+ " sec");
			}

			// The sampling period must be strictly longer than the averaging duration. A 10 s
			// period with 10 s averaging is rejected, while an 11 s period with 10 s averaging
			// passes.
			if (samplePeriodMilliseconds.intValue() <= averagingPeriodInSeconds
					.intValue()) {
				debugLogger
						.error(" SamplePeriod < averaging duration ("
								+ samplePeriodMilliseconds + " < "
								+ averagingPeriodInSeconds + ")");

				setAveragingEnabled(false);
				throw new RBRErrorException(
						"Averaging period must be smaller than the current sample period. Sampling Period: "
								+ samplePeriodMilliseconds
								+ " secs - Averaging Period: "
								+ averagingPeriodInSeconds + " secs");
			}

			debugLogger.error("setAveragingDurationInSeconds: "
					+ averagingPeriodInSeconds);
			// The cache is updated only after the instrument accepts the duration.
			instrument
					.setAveragingDurationInSeconds(averagingPeriodInSeconds);
			averagingDurationInSeconds = averagingPeriodInSeconds;
		} catch (InstrCommException e1) {
			// getHighRateSamplingFrequency may already have dropped the instrument. In that case
			// this second teardown call returns at once.
			instrumentLost();
			throw new RBRFatalException(e1.getMessage());
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public final Integer getAveragingMaxDurationInSeconds()
			throws RBRFatalException {
		if (this.averagingMaxDurationInSeconds == null) {
			instrumentWokenUp();
			try {
				averagingMaxDurationInSeconds = instrument
						.getAveragingMaxDurationInSeconds();
			} catch (InstrCommException e) {
				instrumentLost();
				throw new RBRFatalException(e.getMessage());
			}
		}
		return averagingMaxDurationInSeconds;
	}

	/**
	 * Returns the possibility of the connected instrument supporting
	 * continuosly sampling in RAW Data mode.
	 * 
	 * @return Boolean
	 */

	public final Boolean hasStreaming() {
		if (this.capableStreaming == null) {
			instrumentWokenUp();
			this.capableStreaming = instrument.hasStreaming();
		}
		return capableStreaming;
	}

	/**
	 * Determines if this instrument is supported.
	 * 
	 * @return Boolean
	 */
	public final Boolean isSupported() {
		// The first constructor calls this, so the instrument may be queried during construction.
		// The result stays cached until instrumentLost clears it.
		if (isSupported == null) {
			instrumentWokenUp();
			isSupported = instrument.isSupported();
		}
		return this.isSupported;
	}

	/**
	 * Checks to see if this l1 server model is for a micro salinometer.
	 * 
	 * @return
	 */

	public final Boolean isMicroSalinometer() {
		// Cached without first updating the sleep status.
		if (isMicroSalinometer == null) {
			isMicroSalinometer = instrument.isMicroSalinometer();
		}
		return isMicroSalinometer;
	}

	/**
	 * Check to see if the connected instrument has realtime enabled.
	 * 
	 * @return Boolean
	 */
	public final Boolean isStreaming() {
		// A communication failure drops the instrument and reports false, and that false is not
		// cached.
		if (this.enabledStreaming == null) {
			try {
				instrumentWokenUp();
				this.enabledStreaming = instrument.isStreaming();
			} catch (InstrCommException e) {
				debugLogger
						.warn("Not well handled exception (disconnecting instrument :(): "
								+ e.getMessage());
				instrumentLost();
				return false;
			}
		}
		return this.enabledStreaming;
	}

	/**
	 * Check to see if the connected instrument is actually realtimeing data at
	 * this moment.
	 * 
	 * @return Boolean
	 */
	public final Boolean isCurrentlyStreaming() {
		if (this.enabledCurrentlyStreaming == null) {
			this.enabledCurrentlyStreaming = false;
		}
		return this.enabledCurrentlyStreaming;
	}

	public final Integer getStreamingBaud() throws InstrCommException {
		if (this.streamingBaud == null) {
			instrumentWokenUp();
			try {
				this.streamingBaud = instrument.getStreamingBaud();
			} catch (InstrCommException e) {
				instrumentLost();
				throw e;
			}
		}
		return streamingBaud;
	}

	/**
	 * Together with the false default in isCurrentlyStreaming, this is the only writer of the
	 * currently-streaming flag.
	 */
	protected final void setCurrentlyStreaming_internal(
			Boolean isCurrentlyStreaming) {
		this.enabledCurrentlyStreaming = isCurrentlyStreaming;
	}

	public final void setStreamingEnabled(boolean enabled)
			throws RBRErrorException, RBRFatalException {

		instrumentWokenUp();
		try {
			// Busy and unsupported both become RBRErrorException. Only an accepted change reaches
			// the cache.
			instrument.setStreamingEnabled(enabled);
		} catch (InstrCommBusyException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		}
		this.enabledStreaming = enabled;

	}

	/**
	 * The new baud is cached only after the instrument accepts it.
	 */
	public final void setStreamingBaud(Integer streamingBaud)
			throws RBRErrorException {
		instrumentWokenUp();
		try {
			this.instrument.setStreamingBaud(streamingBaud);
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}

		this.streamingBaud = streamingBaud;
	}

	public final Boolean hasInhibitDataStorage() {
		if (this.capableInhibitDataStorage == null) {
			instrumentWokenUp();
			this.capableInhibitDataStorage = instrument
					.hasInhibitDataStorage();
		}
		return this.capableInhibitDataStorage;
	}

	public final Boolean isInhibitDataStorageEnabled() {
		if (this.enabledInhibitDataStorage == null) {
			instrumentWokenUp();
			this.enabledInhibitDataStorage = instrument
					.isInhibitDataStorageEnabled();
		}
		return this.enabledInhibitDataStorage;
	}

	/**
	 * Here an unsupported capability becomes a warning rather than an error.
	 */
	public final void setInhibitDataStorageEnabled(boolean enable)
			throws RBRWarningException {
		instrumentWokenUp();
		try {
			instrument.setInhibitDataStorageEnabled(enable);
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRWarningException(e.getMessage());
		}
		this.enabledInhibitDataStorage = enable;
	}

	public final Boolean hasEngineeringUnitsOutput() {
		if (this.capableEngineeringUnitsOutput == null) {
			instrumentWokenUp();
			this.capableEngineeringUnitsOutput = instrument
					.hasEngineeringUnitsOutput();
		}
		return this.capableEngineeringUnitsOutput;
	}

	public final Boolean isEngineeringUnitsOutputEnabled() {
		if (this.enabledEngineeringUnitsOutput == null) {
			instrumentWokenUp();
			this.enabledEngineeringUnitsOutput = instrument
					.isEngineeringUnitsOutputEnabled();
		}
		return this.enabledEngineeringUnitsOutput;
	}

	/**
	 * A communication failure becomes RBRErrorException and does not drop the instrument.
	 */
	public final void setEngineeringUnitsOutputEnabled(boolean enable)
			throws RBRErrorException {
		instrumentWokenUp();
		try {
			instrument.setEngineeringUnitsOutputEnabled(enable);
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
		this.enabledEngineeringUnitsOutput = enable;
	}

	public final Boolean has6HzProfiling() {
		if (this.capable6HzProfiling == null) {
			instrumentWokenUp();
			this.capable6HzProfiling = instrument.has6HzProfiling();
		}
		return this.capable6HzProfiling;
	}

	public final Boolean is6HzProfilingEnabled() {
		if (this.enabled6HzProfiling == null) {
			instrumentWokenUp();
			this.enabled6HzProfiling = instrument.is6HzProfilingEnabled();
		}
		return this.enabled6HzProfiling;
	}

	public final void set6HzProfilingEnabled(boolean enable)
			throws RBRErrorException {
		instrumentWokenUp();
		try {
			instrument.set6HzProfilingEnabled(enable);
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCapabilityException e) {
			throw new RBRErrorException(e.getMessage());
		}
		this.enabled6HzProfiling = enable;
	}

	/**
	 * Turns the use of serial port during streaming ON and OFF
	 * 
	 * @param isSerialEnabled
	 * @throws RBRErrorException
	 */
	public final synchronized void setSerialDuringRealtimeEnabled(
			boolean isSerialEnabled) throws RBRErrorException {
		// The method is synchronized on this model, the same monitor that instrumentLost uses for
		// its shutdown test. The cached flag changes only if the instrument accepts the setting.
		instrumentWokenUp();
		try {
			instrument.setSerialDuringRealtimeEnabled(isSerialEnabled);
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		}
		this.enabledSerialDuringStreaming = isSerialEnabled;
	}

	/**
	 * Same pattern as setSerialDuringRealtimeEnabled, applied to battery voltage readings during
	 * streaming.
	 */
	public final synchronized void setBatteryVoltageDuringRealtimeEnabled(
			boolean setting) throws RBRErrorException {
		instrumentWokenUp();
		try {
			instrument.setBatteryVoltageDuringRealtimeEnabled(setting);
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		}
		this.enabledBatteryVoltageDuringStreaming = setting;
	}

	/**
	 * Clears the instrument's streaming buffer directly, without touching the sleep status.
	 */
	public void clearStreamingBuffer() {
		this.instrument.clearStreamingBuffer();
	}

	public final Boolean hasSamplingLED() {
		if (this.capableSamplingLED == null) {
			instrumentWokenUp();
			this.capableSamplingLED = instrument.hasSamplingLED();
		}
		return this.capableSamplingLED;
	}

	public final Boolean isSamplingLEDEnabled() {
		if (this.enabledSamplingLED == null) {
			instrumentWokenUp();
			this.enabledSamplingLED = instrument.isSamplingLEDEnabled();
		}
		return this.enabledSamplingLED;
	}

	public final void setSamplingLEDEnabled(boolean enable)
			throws RBRErrorException {
		instrumentWokenUp();
		try {
			instrument.setSamplingLEDEnabled(enable);
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		}
		this.enabledSamplingLED = enable;
	}

	/**
	 * Checks whether or not there is a hysteresis value or threshold for these
	 * instruments.
	 * 
	 * @return Boolean
	 */

	public final Boolean hasThresholdingHysteresis() {
		if (this.capableThresholdingHysteresis == null) {
			instrumentWokenUp();
			this.capableThresholdingHysteresis = instrument
					.hasThresholdingHysteresis();
		}
		return this.capableThresholdingHysteresis;
	}

	/**
	 * Cached after the first read. The Boolean cache is unboxed into the primitive return value.
	 */
	public final boolean isThresholdingHysteresisEnabled()
			throws RBRFatalException, RBRErrorException {
		if (this.enabledThresholdingHysteresis == null) {
			instrumentWokenUp();
			try {
				enabledThresholdingHysteresis = instrument
						.isThresholdingHysteresisEnabled();
			} catch (InstrCommException e) {
				instrumentLost();
				throw new RBRFatalException(e.getMessage());
			} catch (InstrCapabilityUnsupportedException e) {
				throw new RBRErrorException(e.getMessage());
			} catch (RBRIllegalArgumentException e) {
				throw new RBRErrorException(e.getMessage());
			}
		}
		return this.enabledThresholdingHysteresis;
	}

	/**
	 * Writes and caches the value with no error mapping, because no checked exception is handled
	 * here.
	 */
	public final void setThresholdingHysteresisEnabled(boolean enable) {
		instrumentWokenUp();
		instrument.setThresholdingHysteresisEnabled(enable);
		this.enabledThresholdingHysteresis = enable;
	}

	/**
	 * Delete all the calibration coefficients laid down in this instrument's
	 * memory. Not implemented.
	 * 
	 */
	public final void eraseCalibrationMemory() {
		debugLogger.warn("eraseCalibrationMemory NOT IMPLEMENTED");
	}

	/**
	 * Return the Memory Type of this logger.
	 * 
	 * @return String
	 */
	public final String getMemoryType() {
		if (this.memoryType == null) {
			instrumentWokenUp();
			this.memoryType = instrument.getMemoryType();
		}
		return this.memoryType;
	}

	public final Boolean hasAutoranging() {
		// Not cached: it asks the instrument each time.
		return instrument.hasAutoranging();
	}

	public final int getAutoRangingFixedgain(int channel) throws RBRErrorException {
		instrumentWokenUp();
		try {
			return instrument.getAutoRangingFixedgain(channel);
		} catch (InstrCapabilityUnsupportedException ex) {
			throw new RBRErrorException(ex.getMessage());
		}
	}

	public final int getAutoRangingGainSwitchingMode(int channel)
			throws RBRErrorException {
		instrumentWokenUp();
		try {
			return this.instrument.getAutoRangingGainSwitchingMode(channel);
		} catch (InstrCapabilityUnsupportedException ex) {
			throw new RBRErrorException(ex.getMessage());
		}
	}

	public final int getAutoRangingSensorType(int channel)
			throws RBRErrorException {
		instrumentWokenUp();
		try {
			return this.instrument.getAutoRangingSensorType(channel);
		} catch (InstrCapabilityUnsupportedException ex) {
			throw new RBRErrorException(ex.getMessage());
		}
	}

	/**
	 * The autoranging setters, unlike the getters above, do not update the sleep status.
	 */
	public final void setAutoRangingFixedgain(int channel, int gain)
			throws RBRErrorException {
		try {
			this.instrument.setAutoRangingFixedgain(channel, gain);
		} catch (InstrCapabilityUnsupportedException ex) {
			throw new RBRErrorException(ex.getMessage());
		}

	}

	public final void setAutoRangingGainSwitchingMode(int channel, int mode)
			throws RBRErrorException {
		try {
			this.instrument.setAutoRangingGainSwitchingMode(channel, mode);
		} catch (InstrCapabilityUnsupportedException ex) {
			throw new RBRErrorException(ex.getMessage());
		}
	}

	public final void setAutoRangingSensorType(int channel, int type)
			throws RBRErrorException {
		try {
			this.instrument.setAutoRangingSensorType(channel, type);
		} catch (InstrCapabilityUnsupportedException ex) {
			throw new RBRErrorException(ex.getMessage());
		}

	}

	/**
	 * Return the sample conversion delay as recorded in the instrument.
	 * 
	 * @return Integer - value in ms
	 */
	public final Integer getInstrumentSampleConversionDelay() {
		if (this.instrumentSampleConversionDelay == null) {
			instrumentWokenUp();
			this.instrumentSampleConversionDelay = instrument
					.getInstrumentSampleConversionDelay();
		}
		return this.instrumentSampleConversionDelay;
	}

	/**
	 * Return the time it takes, in milliseconds, from when the intruments gets
	 * the instruction to sample, to when it actually samples the readings.
	 * 
	 * @return Integer - value in ms
	 */
	public final Integer getInstrumentSampleLatency() {
		if (this.instrumentSampleLatency == null) {
			instrumentWokenUp();
			this.instrumentSampleLatency = instrument
					.getInstrumentSampleLatency();
		}
		return this.instrumentSampleLatency;
	}

	/**
	 * Read once. The first read also logs the firmware version next to
	 * Version.MAX_SUPPORTED_FIRMWARE_VERSION.
	 */
	public final Double getFirmwareVersion() {
		if (this.firmwareVersion == null) {
			// Read from Instrument
			instrumentWokenUp();
			this.firmwareVersion = instrument.getFirmwareVersion();
			debugLogger
					.warn("Instrument with fw "
							+ this.firmwareVersion
							+ " was connected. Max supported is "
							+ Version.MAX_SUPPORTED_FIRMWARE_VERSION);
		}
		return firmwareVersion;
	}

	/**
	 * Cached without first updating the sleep status, and cleared by instrumentLost.
	 */
	public final String getFirmwareString() {
		if (this.firmwareString == null) {
			// Read from Instrument
			this.firmwareString = instrument.getFirmwareString();
		}
		return firmwareString;
	}

	public final Boolean isDeveloperVersion() {
		if (this.developerVersion == null) {
			this.developerVersion = instrument.isDeveloperVersion();
		}
		return this.developerVersion;
	}

	/**
	 * getCondCorrCoefficients and supportsCondCorr compare each entry with ChannelKeyEnum keys.
	 * getEstimatedMemoryUsage reads this cache directly, so it must already be filled.
	 */
	public final Object[] getInstrumentChannels() {
		if (this.instrumentChannels == null) {
			instrumentWokenUp();
			this.instrumentChannels = instrument.getInstrumentChannels();
		}
		return instrumentChannels;
	}

	public final Integer[] getInstrumentChannelAddresses() {
		// The char cache is widened into a new Integer array on every call, so callers cannot
		// change the cache. Each element is the char's numeric code.
		if (this.instrumentChannelAddresses == null) {
			instrumentWokenUp();
			this.instrumentChannelAddresses = instrument
					.getInstrumentChannelAddresses();
		}
		Integer[] addresses = new Integer[this.instrumentChannelAddresses.length];
		for (int i = 0; i < addresses.length; i++) {
			addresses[i] = (int) this.instrumentChannelAddresses[i];
		}
		return addresses;
	}

	public final ServerClientChannel getRPCChannel() {
		return this.channel;
	}

	/**
	 * The channel field is volatile, so a value set here on one thread is seen by
	 * setInstrumentSleepStatus on another. Until it is set, sleep changes are not advertised.
	 */
	public final void setRPCChannel(ServerClientChannel channel) {
		this.channel = channel;
	}

	public final Double getEstimatedMemoryUsage(LoggerDescription description) {
		// In the 6 Hz profiling case, record scales the sample count: the count is multiplied by
		// 1666 and then divided by 10000.
		Long record = 1666L;

		// Reads the planned schedule and waves settings from the description. The toString calls
		// require the flag entries to be present.
		Date loggingStartTime = (Date) description.read(LDKey.LOGGINGSTARTTIME);
		Date loggingEndTime = (Date) description.read(LDKey.LOGGINGENDTIME);
		Boolean haswaves = Boolean.parseBoolean(description
				.read(LDKey.HASWAVES).toString());
		Integer wavewaveBurstLength = 0;
		Integer waveSamplingPeriod = 0;
		Boolean isWavesEnabled = false;

		if (haswaves) {
			wavewaveBurstLength = (Integer) description
					.read(LDKey.WAVESWAVEBURSTLENGTH);
			waveSamplingPeriod = (Integer) description
					.read(LDKey.WAVESWAVESAMPLINGPERIOD);
			isWavesEnabled = Boolean.parseBoolean(description.read(
					LDKey.ISWAVESENABLED).toString());
		}

		Integer loggingInterval = (Integer) description
				.read(LDKey.LOGGINGSAMPLINGPERIOD);

		Boolean is6HzProfilingEnabled = Boolean.parseBoolean(description.read(
				LDKey.IS6HZPROFILINGENABLED).toString());

		// Every branch assumes 3 bytes per channel per sample. this.instrumentChannels must
		// already be filled, as readInstrumentDetails does for supported instruments.
		int totalbytes = this.getMemoryCapacity();
		Long numsamplesavailable = 0L;

		// Worked case without waves: 3000000 bytes and 4 channels give 3000000 / 12 = 250000
		// samples. At a 10 s interval that is 2500000 s of storage, and with 6 Hz profiling it is
		// 250000 * 1666 / 10000 = 41650 s.
		if (is6HzProfilingEnabled) {
			numsamplesavailable = (totalbytes / (this.instrumentChannels.length * 3))
					* record / 10000L;
		} else if (haswaves && isWavesEnabled) {
			// With waves, one wave period takes 24 bytes plus 6 per interval sample plus 3 per
			// burst sample. totalbytes divided by that gives how many wave periods fit, and that
			// count times the wave period gives the seconds of storage.
			int wavenumsamples = waveSamplingPeriod / loggingInterval;
			Long wavessamplefrequency = Long.valueOf(totalbytes / (24
					+ wavenumsamples * 2 * 3 + wavewaveBurstLength * 3));
			numsamplesavailable = waveSamplingPeriod
					* wavessamplefrequency;

		} else {
			numsamplesavailable = (long) (totalbytes / (this.instrumentChannels.length * 3))
					* loggingInterval;
		}

		// Deployment length in seconds. The returned value is this length divided by the seconds
		// of storage, so 1250000 s against 2500000 s gives 0.5. A storage figure of zero makes the
		// double division return Infinity or NaN.
		Long totalTime = (loggingEndTime.getTime() - loggingStartTime.getTime()) / 1000;// in
		// seconds

		double mbytesused = (double) totalTime
				/ (double) numsamplesavailable;

		instrumentWokenUp();
		float value1;

		if (is6HzProfilingEnabled) {
			value1 = totalTime
					* (this.instrument.getNumberOfInstrumentChannels() * 3.0F / (float) (record / 10000.0));
		} else {
			value1 = totalTime
					* ((this.instrument.getNumberOfInstrumentChannels() * 3) / (float) loggingInterval);
		}
		return mbytesused;
	}

	public final Integer getMemoryCapacity() {
		if (this.memoryCapacity == null) {
			instrumentWokenUp();
			this.memoryCapacity = instrument.getMemoryCapacity();
		}

		return this.memoryCapacity;
	}

	public final Integer getMemoryFree() throws RBRFatalException,
			RBRErrorException {
		// Capacity minus bytes used. When getMemoryUsed has already dropped the instrument on a
		// fatal failure, the second instrumentLost returns at once.
		try {
			return (getMemoryCapacity() - getMemoryUsed());
		} catch (RBRErrorException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRFatalException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		}
	}

	public final Integer getMemoryHeaderLength() {
		if (this.memoryHeaderLength == null) {
			instrumentWokenUp();
			this.memoryHeaderLength = instrument.getMemoryHeaderLength();
		}
		return this.memoryHeaderLength;
	}

	public final String getModel() {
		if (this.model == null) {
			instrumentWokenUp();
			this.model = instrument.getModel();
		}
		return model;
	}

	public final String getSerialID() {
		if (this.serialID == null) {
			instrumentWokenUp();
			this.serialID = instrument.getSerialID();
		}
		return serialID;
	}

	/**
	 * Return the data in the specified buffer after the date provided (or null)
	 * 
	 * @param date
	 *            the date after which data is wanted, or null for all data
	 * @param bufferName
	 *            0 for the streaming buffer, 1 for the battery voltage buffer,
	 *            2 for the wave burst buffer
	 * @return Object array containing the data
	 */

	private final Object[] getStreamedData(Long date, int bufferName) {
		// Only 0, 1 and 2 select a buffer. Any other value leaves buffer null, and the size call
		// below then throws.
		FixedLengthFIFO buffer = null;
		switch (bufferName) {
		case 0:
			buffer = this.instrument.getStreamingBuffer();
			break;
		case 1:
			buffer = this.instrument.getStreamingBatteryVoltageBuffer();
			break;
		case 2:
			buffer = this.instrument.getStreamingWaveBurstBuffer();
			break;
		default:
			break;
		}

		// This first size is read without the lock and is used only for the empty case and the
		// whole-buffer case.
		int bufferLength = buffer.size();

		debugLogger.trace("getStreamedData: Buffer length: " + bufferLength);

		// Buffer empty - return the empty buffer.
		if (bufferLength == 0) {
			return new Object[0];
		}

		// We want the entire buffer - no date provided.
		if (date == null) {
			debugLogger.trace("getStreamedData: returning ENTIRE buffer");
			instrumentWokenUp();
			return buffer.toArray();
		}

		// else we want all data after the date provided, or nothing if all data
		// is older than the date provided.
		synchronized (buffer) {
			// While the buffer's monitor is held, the size is read again so that the copy and the
			// end of the sublist agree.
			bufferLength = buffer.size();
			debugLogger.trace("getStreamedData: Searching for data after "
					+ date);
			debugLogger
					.trace("getStreamedData: Last known date: "
							+ (String) ((Object[]) buffer.getLast())[0] + ":"
							+ (String) ((Object[]) buffer.getLast())[0]);

			int firstValidEntry = -1;
			Object[] bufferCopy;

			// At 3600 or more entries the copy leaves out the last entry, so the scan never looks
			// at it. The returned sublist still ends at the full size read under the lock.
			if (buffer.size() < 3600) {
				bufferCopy = new Object[buffer.size()];
			} else {
				bufferCopy = new Object[buffer.size() - 1];
			}

			for (int x = 0; x < bufferCopy.length; x++) {
				bufferCopy[x] = buffer.get(x);
			}

			// Each entry is an Object[] whose element 0 is a decimal string of a long. The first
			// entry strictly newer than date starts the result: with timestamps 100, 200 and 300
			// and a date of 150, the scan stops at index 1 and two entries are returned. With a
			// date of 300, an empty array is returned.
			for (int x = 0; x < bufferCopy.length; x++) {
				if (Long.parseLong((String) ((Object[]) bufferCopy[x])[0]) > date
						.longValue()) {
					firstValidEntry = x;
					break;
				}
			}

			if (firstValidEntry == -1) {
				debugLogger.info("getStreamedData: no new data - returning nothing");
				return new Object[0];
			} else {
				debugLogger
						.info("getStreamedData: returning date-limited buffer: "
								+ (bufferLength - firstValidEntry) + " entries");
				instrumentWokenUp();
				// The sublist ends at the size read under the lock.
				return buffer.subList(firstValidEntry, bufferLength).toArray(
						new Object[bufferLength - firstValidEntry]);
			}
		}
	}

	/**
	 * Return the data in the streaming buffer after the date provided (or null)
	 * 
	 * @param date
	 * @return Object array containing the data
	 */
	public final Object[] getStreamedData(Long date) {
		debugLogger.trace("getStreamedData");
		return getStreamedData(date, 0);
	}

	/**
	 * Return the battery voltage data in the specified buffer after the date
	 * provided (or null)
	 * 
	 * @param date
	 * @return Object array containing the data
	 */
	public final Object[] getStreamedBatteryVoltages(Long date) {
		debugLogger.trace("getStreamedBatteryVoltages");
		return getStreamedData(date, 1);
	}

	/**
	 * Return the waves data in the specified buffer after the date provided (or
	 * null)
	 * 
	 * @param date
	 * @return Object array containing the data
	 */
	public final Object[] getStreamedWaveBurstData(Long date) {
		debugLogger.trace("getStreamedWaveBurstData");
		return getStreamedData(date, 2);
	}

	public final Boolean isKeptAwake() {
		return iskeptawake;
	}

	public final Boolean isSimulated() {
		return issimulated;
	}

	public final Boolean isPublic() {
		return this.ispublic;
	}

	public final Boolean isConnectedViaNetwork() {
		return this.isConnectedViaNetwork;
	}

	public final int getTimeTillSleep() {
		// Reads the FSM's timetillsleep field directly, so it needs an FSM that instrumentFound
		// has created.
		return this.fsm.timetillsleep;
	}

	// -------------------- SUB-SECOND SAMPLING RATES
	// -------------------- //
	public final Double[] getAvailableSubSecondSamplingPeriods() {
		if (this.availableSubSecondSamplingRates == null) {
			instrumentWokenUp();
			this.availableSubSecondSamplingRates = instrument
					.getAvailableSubSecondSamplingPeriods();
		}
		return availableSubSecondSamplingRates;
	}

	public final String getServiceName() {
		// The service name identifies the instrument in instrumentFinishedInitialisation and
		// instrumentRemoved. Model X and serial 123 give "X 123". A null model prints as "null",
		// while a null serial ID throws.
		return new StringBuilder(String.valueOf(this.getModel())).append(" ")
				.append(this.getSerialID().toString()).toString();
	}

	/**
	 * Get the DNS-SD resource from the instrument, determins which resource to
	 * return normal mode: RESOURCE = "_rbrlogger._tcp"; factory mode: RESOURCE
	 * = "_rbrfactory._tcp";
	 * 
	 * @return String
	 */
	public final String getDNSSDResource() {
		// The choice comes from the instrument's current factory-mode flag, not from the
		// isFactoryMode value copied at construction.
		if (this.instrument.isFactoryMode()) {
			return "_rbrfactory._tcp";
		}
		return "_rbrlogger._tcp";
	}

	/**
	 * If called within liveReadingLifetime then returns the last value instead
	 * of physically reading values from the logger. The lifetime is 1 second
	 * 
	 * @return
	 * @throws RBRErrorException
	 * @throws RBRFatalException
	 */
	public final Object[] getCachedSampleAllChannels() throws RBRErrorException,
			RBRFatalException {

		// Age is the current time minus the stored timestamp, in milliseconds. A reading taken at
		// t=0 is reused at t=999 and refreshed at t=1000.
		if (lastlivereading != null
				&& (new Date(new Date().getTime() - lastlivereadingtimestamp.getTime())).getTime() < livereadinglifetime) {
			debugLogger.debug(serialID + ": livereading - CACHED");
			return lastlivereading;
		} else {
			debugLogger.debug(serialID + ": livereading - FRESH FROM LOGGER");
			try {
				instrumentWokenUp();
				// The timestamp and reading are updated only on success, so a failed read leaves
				// the old reading in place for the next check.
				lastlivereading = instrument.getSampleAllChannels();
				lastlivereadingtimestamp = new Date();
				return lastlivereading;
			} catch (InstrCommBusyException e) {
				throw new RBRErrorException(e.getMessage());
			} catch (InstrCommException e) {
				debugLogger.warn("About to lose the instrument: "
						+ e.getMessage());
				instrumentLost();
				throw new RBRFatalException(e.getMessage());
			} catch (InstrNotCalibratedException e) {
				throw new RBRErrorException(e.getMessage());
			}
		}
	}

	public final Date getLastSpokenTo() {
		return instrument.getLastSpokenTo();
	}

	public final Date getLastHeardFrom() {
		return instrument.getLastHeardFrom();
	}

	public final Boolean hasThresholding() {
		if (this.capableThresholding == null) {
			instrumentWokenUp();
			this.capableThresholding = instrument.hasThresholding();
		}
		return this.capableThresholding;
	}

	public final void setThresholdingEnabled(boolean enabled)
			throws RBRFatalException, RBRErrorException {

		instrumentWokenUp();

		try {
			// Busy, unsupported and illegal settings become RBRErrorException. The cache is set
			// only if the instrument call returns normally.
			this.instrument.setThresholdingEnabled(enabled);
			this.enabledThresholding = enabled;
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCapabilityException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}

	}

	public final Boolean isThresholdingEnabled() throws RBRErrorException {
		if (this.enabledThresholding == null) {
			instrumentWokenUp();
			try {
				// A communication failure here becomes RBRErrorException without dropping the
				// instrument. startup wraps it into InstrCommException.
				enabledThresholding = instrument.isThresholdingEnabled();
			} catch (InstrCommException e) {
				throw new RBRErrorException(e.getMessage());
			}
		}
		return this.enabledThresholding;
	}

	public final void setThresholdingChannelIndex(Integer channelIndex)
			throws RBRErrorException {
		// The channel index is cached only after the instrument accepts it.
		instrumentWokenUp();
		try {
			this.instrument.setThresholdingChannel(channelIndex);
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		}
		this.thresholdingChannelIndex = channelIndex;
	}

	public final Integer getThresholdingChannelIndex() throws RBRErrorException {
		if (this.thresholdingChannelIndex == null) {
			instrumentWokenUp();
			try {
				this.thresholdingChannelIndex = this.instrument
						.getThresholdingChannel();
			} catch (InstrCapabilityUnsupportedException e) {
				throw new RBRErrorException(e.getMessage());
			}
		}
		return this.thresholdingChannelIndex;
	}

	public final void setThresholdingHysteresisDurationInSamples(
			Integer numberSamples) throws RBRFatalException, RBRErrorException {
		// Not cached: the hysteresis duration is written and read straight through to the
		// instrument.
		instrumentWokenUp();
		try {
			instrument
					.setThresholdingHysteresisDurationInSamples(numberSamples);
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrSettingFailedException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public final Integer getThresholdingHysteresisDurationInSamples()
			throws RBRFatalException, RBRErrorException {
		instrumentWokenUp();
		try {
			return instrument.getThresholdingHysteresisDurationInSamples();
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public final Double getThresholdingValue() throws RBRErrorException {
		// Not cached. An unsupported capability becomes RBRErrorException.
		instrumentWokenUp();

		try {
			return this.instrument.getThresholdingValue();
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public final void setThresholdingValue(Double thresholdingValue)
			throws RBRFatalException, RBRErrorException {
		instrumentWokenUp();
		try {
			this.instrument.setThresholdingValue(thresholdingValue);
		} catch (InstrCommException e) {
			this.instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrNotCalibratedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public final Integer getThresholdingSamplingPeriod()
			throws RBRWarningException, RBRFatalException {
		instrumentWokenUp();
		try {
			return this.instrument.getThresholdingSamplingPeriod();
		} catch (InstrCommException e) {
			this.instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRWarningException(e.getMessage());
		}
	}

	public final void setThresholdingSamplingPeriod(
			Integer thresholdingSamplingPeriod) throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		debugLogger.info("SLM: TSP: " + thresholdingSamplingPeriod);
		// The field is written before the instrument call, so it holds the requested value even if
		// that call throws. getThresholdingSamplingPeriod reads the instrument, not this field.
		this.thresholdingSamplingPeriod = thresholdingSamplingPeriod;
		instrumentWokenUp();

		try {
			instrument.setThresholdingSamplingPeriod(thresholdingSamplingPeriod);
		} catch (InstrCommException e) {
			this.instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRWarningException(e.getMessage());
		} catch (InstrSettingFailedException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRWarningException(e.getMessage());
		}
	}

	public final Boolean getThresholdingWhenGreaterThan()
			throws RBRFatalException {

		Boolean whenGreaterThan = null;

		// An unsupported capability is reported here as fatal, without dropping the instrument.
		instrumentWokenUp();
		try {
			return this.instrument.getThresholdingWhenGreaterThan();
		} catch (InstrCapabilityUnsupportedException e) {
			debugLogger.warn(e.getMessage());
			throw new RBRFatalException(e.getMessage());
		}
	}

	public final void setThresholdingWhenGreaterThan(Boolean whenGreaterThan)
			throws RBRFatalException, RBRErrorException {
		instrumentWokenUp();
		try {
			this.instrument
					.setThresholdingWhenGreaterThan(whenGreaterThan);
		} catch (InstrCommException e) {
			this.instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public Double[] getCondCorrCoefficients() throws RBRErrorException,
			RBRWarningException {
		// Cached after the first successful read. At least one channel must be an inductive or
		// electrode conductivity key; otherwise a warning is thrown before the instrument is asked
		// and nothing is cached, so the check repeats on each call.
		if (this.condcorrcoefficients == null) {
			instrumentWokenUp();
			boolean flag = false;
			for (Object o : getInstrumentChannels()) {
				if (o.equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey())
						|| o.equals(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE
								.getKey()))
					flag = true;
			}
			if (!flag) {
				debugLogger
						.debug("This instrument doesn't support conductivity correction");
				throw new RBRWarningException(
						"Conductivity not available, conductivity correction not applicable");
			}
			try {
				this.condcorrcoefficients = instrument
						.getCondCorrCoefficients();

			} catch (InstrCommException e) {
				// A communication failure drops the instrument but surfaces as RBRErrorException,
				// which readInstrumentCalibration swallows during startup.
				instrumentLost();
				throw new RBRErrorException(e.getMessage());
			} catch (InstrCapabilityUnsupportedException e) {
				throw new RBRWarningException(e.getMessage());
			}
		}
		return this.condcorrcoefficients;
	}

	/**
	 * Set the conductivity correction coefficients for this instrument.
	 * 
	 * @throws RBRErrorException
	 */
	public void setCondCorrCoefficients(Double[] coefficients)
			throws RBRErrorException {
		instrumentWokenUp();

		try {
			// The cache changes only when the instrument accepts the coefficients. A communication
			// failure is reported as an error without dropping the instrument.
			this.instrument.setCondCorrCoefficients(coefficients);
			this.condcorrcoefficients = coefficients;
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}

	}

	public final Boolean hasWaves() {
		if (capableWaves == null) {
			instrumentWokenUp();
			capableWaves = instrument.hasWaves();
		}
		return capableWaves;
	}

	/**
	 * Not cached, unlike hasWaves.
	 */
	public final Boolean isWavesEnabled() throws RBRFatalException {
		try {
			instrumentWokenUp();
			return instrument.isWavesEnabled();
		} catch (InstrCommException e) {
			instrumentLost();
			throw new RBRFatalException(e.getMessage());
		}
	}

	public final void setWavesEnabled(boolean enable) throws RBRErrorException {
		instrumentWokenUp();
		try {
			instrument.setWavesEnabled(enable);
		} catch (InstrCapabilityUnsupportedException e) {

			throw new RBRErrorException(e.getMessage());
		} catch (InstrSettingFailedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public final Integer getWavesWaveSamplingPeriod() throws RBRErrorException {
		instrumentWokenUp();
		try {
			return instrument.getWavesWaveSamplingPeriod();
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public final Double[] getWavesEstimatedBandwidthFrequencies(
			LoggerDescription ld) throws RBRErrorException {
		instrumentWokenUp();
		try {
			return instrument.getWavesEstimatedBandwidthFrequencies(ld);
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public final Integer getWavesWaveBurstLength() throws RBRErrorException {
		instrumentWokenUp();
		try {
			return instrument.getWavesWaveBurstLength();
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public final Double getWavesInstrumentHeight() throws RBRErrorException {
		instrumentWokenUp();
		try {
			return instrument.getWavesInstrumentHeight();
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public final Integer getWavesTideWaveSamplingFrequency()
			throws RBRErrorException {
		instrumentWokenUp();
		try {
			return instrument.getWavesTideAndWaveSamplingFrequency();
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public final void setWavesInstrumentHeight(Double height)
			throws RBRErrorException, RBRWarningException {
		instrumentWokenUp();
		try {
			instrument.setWavesInstrumentHeight(height);
		} catch (InstrCapabilityUnsupportedException e) {

			throw new RBRErrorException(e.getMessage());
		} catch (InstrSettingFailedException e) {
			// A refused height becomes a warning rather than an error.
			throw new RBRWarningException(e.getMessage());
		}
	}

	public final void setWavesWaveBurstLength(Integer length)
			throws RBRErrorException {
		instrumentWokenUp();
		try {
			instrument.setWavesWaveBurstLength(length);
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public final void setWavesWaveSamplingPeriod(Integer period)
			throws RBRErrorException {
		instrumentWokenUp();
		try {
			instrument.setWavesWaveSamplingPeriod(period);
		} catch (InstrCapabilityUnsupportedException e) {

			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {

			throw new RBRErrorException(e.getMessage());
		}
	}

	public final void setWavesTideWaveSamplingFrequency(Integer frequency)
			throws RBRErrorException {
		instrumentWokenUp();
		try {
			instrument.setWavesTideWaveSamplingFrequency(frequency);
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public String getChannelPolarity(Integer channelId) {
		// Currently not reported
		return null;
	}

	public Boolean hasChannelExtendedDataRange(Integer channelId) {
		// Currently not reported
		return null;
	}

	public Boolean hasChannelRangeSwitching(Integer channelId) {
		// Currently not reported
		return null;
	}

	public Double getEstimatedBatteryUsageConsumption(LoggerDescription ld) {
		// The usage fraction times nominalBatCapacity (1000.0); a fraction of 0.003 gives 3.0.
		return getEstimatedBatteryUsagePercent(ld) * nominalBatCapacity;
	}

	public final Integer getMinimumIntegerSamplingPeriod() {
		// Returns the value stored on the instrument, which the overload below sets.
		return instrument.getMinimumIntegerSamplingPeriod();
	}

	public final Integer getMinimumIntegerSamplingPeriod(LoggerDescription ld)
			throws RBRFatalException {
		/*
		 * Sum of the per-sample times in ms (CPU wake up, latency, conversion
		 * delay, 20 ms per channel, averaging, streaming, CPU power down),
		 * rounded up to whole seconds.
		 */
		Integer averaging_time = 0;
		Integer streaming_time = 0;
		Boolean autoranging = false;

		// Read out the needed information about current instrument from server
		// side

		Integer instr_sample_latency = this.instrument
				.getInstrumentSampleLatency();
		// Latency, conversion delay and channel count come straight from the instrument, not from
		// this model's caches. The conversion delay may be raised below for autoranging channels.
		Integer instr_sample_conv_delay = this.instrument
				.getInstrumentSampleConversionDelay();
		Integer instr_num_of_channels = this.instrument
				.getNumberOfInstrumentChannels();

		// Each AUTORANGINGINFO entry is an Object[] of three Integers, turned into an
		// AutoRangingInfo. The array is indexed by instrument channel, so it must hold at least
		// instr_num_of_channels entries.
		if (this.hasAutoranging()) {
			Object[] autoRangingInformation = (Object[]) ld
					.read(LDKey.AUTORANGINGINFO);
			AutoRangingInfo[] autoRangingInformationArray = new AutoRangingInfo[autoRangingInformation.length];

			for (int i = 0; i < autoRangingInformation.length; i++) {
				Object[] n = (Object[]) autoRangingInformation[i];
				autoRangingInformationArray[i] = new AutoRangingInfo(
						(Integer) n[0], (Integer) n[1], (Integer) n[2]);
			}

			String[] instrChannels = (String[]) this.instrument
					.getInstrumentChannels();

			int gainDelay;

			// For switching sensors in automatic gain mode, the conversion delay becomes at least
			// 400 ms plus that channel's gain-change delay, looked up by its upper-cased key. An
			// unknown key or an unrecognised mode ends the calculation with RBRFatalException.
			// Fixed and manual modes leave the timing unchanged.
			for (int channel = 0; channel < instr_num_of_channels; channel++) {
				if (autoRangingInformationArray[channel].getSensorType() != AutoRangingInfo.SensorType.NON_SWITCHING) {
					if (autoRangingInformationArray[channel]
							.getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {

						try {
							gainDelay = AutorangingChannelLatency
									.getGainChangeDelaye(instrChannels[channel]
											.toUpperCase());
						} catch (RBRIllegalArgumentException e) {
							throw new RBRFatalException(
									"Gain Change delay for autoraning channel "
											+ instrChannels[channel]
											+ " not defined.");
						}
						// A delay already above 400 + gainDelay is kept. With a gainDelay of 100
						// and a delay of 300, the delay becomes 500.
						if (instr_sample_conv_delay < 400 + gainDelay)
							instr_sample_conv_delay = 400 + gainDelay;
						autoranging = true;
					} else if (autoRangingInformationArray[channel]
							.getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIABLE_GAIN_CONFUSED) {

						debugLogger
								.info("Found Autoranging channel but set to fixed gain which no effect on min sampling period. Channel: "
										+ instrChannels[channel]);
					} else if (autoRangingInformationArray[channel]
							.getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIABLE_GAIN_MANUAL_FIXED) {
						debugLogger
								.info("Found Autoranging channel but set to fixed gain which no effect on min sampling period. Channel: "
										+ instrChannels[channel]);
					} else if (autoRangingInformationArray[channel]
							.getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.FIXED_GAIN) {
						debugLogger
								.info("Found Autoranging channel but set to fixed gain which no effect on min sampling period. Channel: "
										+ instrChannels[channel]);
					} else {

						debugLogger
								.error("Unable to determine Autoranging settings.");
						throw new RBRFatalException(
								"Unable to determine Autoranging settings for channel: "
										+ instrChannels[channel]);
					}
				}
			}
		}

		Boolean streaming = Boolean.parseBoolean(ld
				.read(LDKey.HASSTREAMING).toString());
		Boolean realtime = Boolean.parseBoolean(ld
				.read(LDKey.ISSTREAMINGENABLED).toString());
		// Streaming time is (1000 * (13 + 3n) * 10) / baud, truncated, plus 1. For 4 channels at
		// 9600 baud: 26.04 becomes 26, plus 1 is 27 ms. Battery voltage adds 120000 / 9600 = 12.5,
		// truncated to 12, plus 1, giving 13. Serial adds 11 + 1 = 12, for 52 ms in all.
		if (streaming && realtime) {
			Integer streamingConnectionSpeed = (Integer) ld
					.read(LDKey.STREAMINGCONNECTIONSPEED);
			Integer batteryVoltage = 0;
			Integer serial = 0;

			Boolean batVoltageDuringRT = Boolean.parseBoolean(ld.read(
					LDKey.ISBATTERYVOLTAGEDURINGREALTIMEENABLED).toString());
			Boolean serialDuringRT = Boolean.parseBoolean(ld.read(
					LDKey.ISSERIALDURINGREALTIMEENABLED).toString());
			if (batVoltageDuringRT)
				batteryVoltage = (int) (120000.0F / streamingConnectionSpeed
						.intValue()) + 1;
			if (serialDuringRT)
				serial = (int) (110000.0F / streamingConnectionSpeed
						.intValue()) + 1;

			streaming_time = (int) ((1000.0f * (13 + 3 * instr_num_of_channels
					.intValue())) * 10 / streamingConnectionSpeed.intValue()) + 1;
			// In ms
			streaming_time += (batteryVoltage + serial);

		}

		Boolean averagingEnabled = Boolean.parseBoolean(ld
				.read(LDKey.ISAVERAGINGENABLED).toString());
		Integer averaging_duration = (Integer) ld
				.read(LDKey.AVERAGINGDURATIONINSECONDS);
		// Averaging adds (d * 6 - 1) * 167 ms; d = 2 gives 11 * 167 = 1837 ms. The duration is
		// unboxed only when averaging is enabled.
		if (averagingEnabled) {
			// In ms
			averaging_time = (averaging_duration * 6 - 1) * 167;
		}

		// The sum in milliseconds is divided by 1000 and rounded up by ceil, so 2350 ms gives 3 s.
		// This power-cycling variant always includes the sample latency.
		minimumIntegerSamplingPeriodWithPowerCycling = (int) Math
				.rint((float) Math
						.ceil((InstrumentInternalSampleProcessingLatency.CPU_WAKEUP.latency_ms
								.intValue()
								+ instr_sample_latency
								+ instr_sample_conv_delay
								+ (instr_num_of_channels * 20)
								+ averaging_time
								+ streaming_time
								+ InstrumentInternalSampleProcessingLatency.CPU_POWERDOWN.latency_ms
										.intValue()) / 1000.0F));
		this.instrument
				.setMinimulIntegerSamplingPeriodWithPowerCycling(minimumIntegerSamplingPeriodWithPowerCycling);

		// Same sum, but the sample latency counts only when a channel in automatic gain mode was
		// found. Both results are pushed to the instrument, and this one is returned.
		minimumIntegerSamplingPeriod = (int) Math
				.rint((float) Math
						.ceil((InstrumentInternalSampleProcessingLatency.CPU_WAKEUP.latency_ms
								.intValue()
								+ ((autoranging) ? instr_sample_latency : 0)
								+ instr_sample_conv_delay
								+ (instr_num_of_channels * 20)
								+ averaging_time
								+ streaming_time
								+ InstrumentInternalSampleProcessingLatency.CPU_POWERDOWN.latency_ms
										.intValue()) / 1000.0F));
		this.instrument.setMinimulIntegerSamplingPeriod(minimumIntegerSamplingPeriod);

		return minimumIntegerSamplingPeriod;
	}

	/**
	 * A 1060 charge per sample, halved when halved is true. The battery estimates read the
	 * HALF_TR1060_CURRENT_VALUES preference once on entry and pass it here.
	 */
	private static double tr1060Current(double base, boolean halved) {
		return halved ? base / 2.0 : base;
	}

	/**
	 * Gets the current estimated battery usage if the current logger
	 * description is applied as a fraction of total battery
	 * 
	 * @param localDesc
	 * @return
	 */
	public Double getEstimatedBatteryUsagePercent(LoggerDescription localDesc) {
		// Read once per call. When true, the 1060 per-sample charges are halved through
		// tr1060Current.
		boolean halfTr1060Currents = dataStore.getBoolean("HALF_TR1060_CURRENT_VALUES");

		double BurstCurrent = 0.34;
		double SampleAndStorageCurrent = 0.8;
		double HTSampleAndStorageCurrent = 0.8;
		// CPU setup time in ms, raised to the slowest channel
		int nextChan = 200;
		double Totalmah = 0.0;
		double AverageCurrentDrain;
		boolean is1060 = false;
		boolean isHT = false;
		// Fast-profiling interval in seconds. It replaces the sampling period when 6 Hz profiling
		// is on.
		double fastPeriod = 0.166666;
		String model050Id = "050";
		String model060Id = "060";
		String modelHTId = "HT";
		// Every description entry read here is cast or converted with toString, so each must be
		// present. The model string picks which estimate follows.
		String modelEntry = localDesc.read(LDKey.MODEL).toString();
		Date loggingStart = (Date) localDesc.read(LDKey.LOGGINGSTARTTIME);
		Date loggingEnd = (Date) localDesc.read(LDKey.LOGGINGENDTIME);
		int SamplePeriod = (Integer) localDesc
				.read(LDKey.LOGGINGSAMPLINGPERIOD);
		int SampleLatency = (Integer) localDesc.read(LDKey.SAMPLELATENCY);
		boolean Is6HzProfilingEnabled = Boolean.parseBoolean(localDesc.read(
				LDKey.IS6HZPROFILINGENABLED).toString());
		boolean averagingEnabled = Boolean.parseBoolean(localDesc.read(
				LDKey.ISAVERAGINGENABLED).toString());
		int averagingDuration = (Integer) localDesc
				.read(LDKey.AVERAGINGDURATIONINSECONDS);
		boolean hasWaves = Boolean.parseBoolean(localDesc.read(LDKey.HASWAVES)
				.toString());
		boolean hasWavesEnabled = Boolean.parseBoolean(localDesc.read(
				LDKey.ISWAVESENABLED).toString());
		int WavesTideWavesSamplingFrequency = (Integer) localDesc
				.read(LDKey.WAVESTIDEWAVESAMPLINGFREQUENCY);
		int WavesWaveBurstLength = (Integer) localDesc
				.read(LDKey.WAVESWAVEBURSTLENGTH);
		int WavesWavesSamplingPeriod = (Integer) localDesc
				.read(LDKey.WAVESWAVESAMPLINGPERIOD);
		boolean hasStreaming = Boolean.parseBoolean(localDesc.read(
				LDKey.HASSTREAMING).toString());
		boolean Enabled = Boolean.parseBoolean(localDesc.read(
				LDKey.ISSTREAMINGENABLED).toString());
		boolean RS485Enabled = Boolean.parseBoolean(localDesc.read(
				LDKey.ISRS485ENABLED).toString());
		boolean highconducttime = Boolean.parseBoolean(localDesc.read(
				LDKey.HIGHCONDREADTIME).toString());

		// Channel keys as strings. Only their first character is used for classification.
		Object[] objchannels = (Object[]) localDesc.read(LDKey.CHANNELS);
		String[] channels = new String[objchannels.length];

		for (int x = 0; x < objchannels.length; x++) {
			channels[x] = objchannels[x].toString();
		}

		// One AutoRangingInfo per description entry. The classifier indexes it by channel
		// position, so it must be at least as long as the channel list.
		Object[] autoRangingInformation = (Object[]) localDesc
				.read(LDKey.AUTORANGINGINFO);
		AutoRangingInfo[] autoRangingInfoArray = new AutoRangingInfo[autoRangingInformation.length];
		for (int i = 0; i < autoRangingInformation.length; i++) {
			Object[] n = (Object[]) autoRangingInformation[i];
			autoRangingInfoArray[i] = new AutoRangingInfo((Integer) n[0],
					(Integer) n[1], (Integer) n[2]);
		}

		// Deployment length in whole seconds.
		long deploytimeInSec = (loggingEnd.getTime() - loggingStart.getTime()) / 1000;

		// Any model containing "050" or "060" uses fixed per-sample charges. Every other model is
		// estimated from per-channel currents.
		if (modelEntry.contains(model050Id) || modelEntry.contains(model060Id)) {

			// Integer division: 86400 s at a 60 s period gives 1440 samples.
			long SamplesPerDeployment = deploytimeInSec / SamplePeriod;
			if (modelEntry.contains(modelHTId))
				isHT = true;

			// Sleep charge for the whole deployment: 0.03 per second for "050" and 0.02 for "060".
			// A model string containing both adds both.
			if (modelEntry.contains(model050Id))
				Totalmah += deploytimeInSec * QuiescentCurrentNorm; // CPU -
																	// Sleep

			if (modelEntry.contains(model060Id)) {
				is1060 = true;
				Totalmah += deploytimeInSec * QuiescentCurrent1060; // CPU -
																	// Sleep
			}

			long WaveBurstSamplesPerDeployment = 0;
			// Each burst charges its samples (burst length over tide frequency, by integer
			// division) at the sample rate, plus half the burst length at the burst rate. The
			// number of bursts is the deployment divided by the wave period.
			if (hasWaves && hasWavesEnabled) {

				int numWaveSamplesPerBurst = WavesWaveBurstLength
						/ WavesTideWavesSamplingFrequency;
				WaveBurstSamplesPerDeployment = deploytimeInSec
						/ WavesWavesSamplingPeriod;
				double WaveCurrentPerInterval;
				if (isHT)
					WaveCurrentPerInterval = numWaveSamplesPerBurst
							* HTSampleAndStorageCurrent;
				else
					WaveCurrentPerInterval = numWaveSamplesPerBurst
							* SampleAndStorageCurrent;
				Totalmah += (WaveCurrentPerInterval + WavesWaveBurstLength
						* BurstCurrent / 2.0)
						* WaveBurstSamplesPerDeployment;
			}

			// With averaging, each sample costs duration * 0.8 + 0.34. When the description has
			// the waves capability, burst-time samples are subtracted, and only averaging beyond
			// the burst sample count adds an excess charge per burst.
			if (averagingEnabled) {
				// First we check if the averaging can cope with a waves sample
				// period

				if (!hasWaves) {
					if (isHT) {
						Totalmah += SamplesPerDeployment
								* (averagingDuration * HTSampleAndStorageCurrent + BurstCurrent);
					} else {
						Totalmah += SamplesPerDeployment
								* (averagingDuration * SampleAndStorageCurrent + BurstCurrent);
					}
				} else {
					double excess = averagingDuration
							- (WavesWaveBurstLength / WavesTideWavesSamplingFrequency);
					double excessPower;
					if (excess > 0) {
						if (isHT)
							excessPower = excess
									* (WaveBurstSamplesPerDeployment * HTSampleAndStorageCurrent);
						else
							excessPower = excess
									* (WaveBurstSamplesPerDeployment * SampleAndStorageCurrent);
					} else {
						excessPower = 0.0;
					}

					if (isHT)
						Totalmah += excessPower
								+ (SamplesPerDeployment - WaveBurstSamplesPerDeployment)
								* (averagingDuration * HTSampleAndStorageCurrent + BurstCurrent);
					else
						Totalmah += excessPower
								+ (SamplesPerDeployment - WaveBurstSamplesPerDeployment)
								* (averagingDuration * SampleAndStorageCurrent + BurstCurrent);

				}
			} else {
				// Without averaging, only samples outside wave bursts are charged: at the 120 rate
				// when SampleLatency is exactly 120, and at the other rate otherwise. For a "050"
				// model at 120 ms, 1440 samples over 86400 s: 86400 * 0.03 = 2592, plus 1440 *
				// 1.12 = 1612.8, for a total of 4204.8.
				if (SamplesPerDeployment > WaveBurstSamplesPerDeployment) {
					if (is1060) {
						if (SampleLatency == 120)
							Totalmah += (SamplesPerDeployment - WaveBurstSamplesPerDeployment)
									* tr1060Current(SampleAndStorageCurrent1060_120LP, halfTr1060Currents);
						else
							Totalmah += (SamplesPerDeployment - WaveBurstSamplesPerDeployment)
									* tr1060Current(SampleAndStorageCurrent1060_300, halfTr1060Currents);
					} else {
						if (SampleLatency == 120)
							Totalmah += (SamplesPerDeployment - WaveBurstSamplesPerDeployment)
									* SampleAndStorageCurrent120;
						else
							Totalmah += (SamplesPerDeployment - WaveBurstSamplesPerDeployment)
									* SampleAndStorageCurrent300;
					}
				}
			}

			// Continuing the example: 4204.8 / 3600 = 1.168, and the final division by 1000
			// returns 0.001168.
			AverageCurrentDrain = Totalmah / 3600.0;// 3600 seconds in an hour.

			// The RS485 term is added after the division by 3600 and grows with the deployment
			// seconds.
			if (hasStreaming && RS485Enabled) {
				// RS485 drain
				AverageCurrentDrain += 0.0006944444444444445 * deploytimeInSec;
			}
			debugLogger.debug("Current Drain: " + AverageCurrentDrain + " mAh");

		} else {
			double samplingInterval;
			// Fast profiling replaces the sampling period with fastPeriod, so 86400 s gives about
			// 518402 samples instead of one per configured period.
			if (Is6HzProfilingEnabled) {
				samplingInterval = fastPeriod;
			} else {
				samplingInterval = SamplePeriod;
			}

			// Clears what an estimate that failed midway left on this thread.
			for (Channels drain : Channels.values()) {
				drain.resetCount();
			}

			// Count the channels by type and find the longest sample latency
			// and channel time.
			for (int a = 0; a < channels.length; a++) {
				// Channels are classified by the first character of their key, and unmatched
				// characters add nothing. SampleLatency and nextChan only ever rise, ending at the
				// slowest channel's value. Counts go into this thread's Channels constants, which
				// are zero on entry.
				switch (channels[a].charAt(0)) {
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
				case 'F':
				case 'G':
				case 'Z': {
					// Automatic gain on these channels raises the per-channel time to at least 860
					// ms. Every such channel raises SampleLatency to at least 460.
					if (autoRangingInfoArray[a].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
						nextChan = Math.max(nextChan, 860);
					}
					SampleLatency = Math.max(SampleLatency, 460);
					Channels.FL.incrementCount();
				}
					break;
				case '7':
				case 'Y': {
					if (autoRangingInfoArray[a].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
						nextChan = Math.max(nextChan, 1260);
					}
					SampleLatency = Math.max(SampleLatency, 860);
					Channels.TU.incrementCount();
				}
					break;
				case 'C':
				case 'S':// Conductivity
				{
					if (highconducttime)
						nextChan = Math.max(nextChan, 500);
					Channels.COND.incrementCount();
				}
					break;
				case 'D': {
					Channels.DO.incrementCount();
				}
					break;
				case 'H': {
					Channels.PH.incrementCount();
				}
					break;
				case 'I': {
					// Automatic gain raises the latency further, to 5860 instead of 4860 ms, and
					// raises the channel time to 860.
					if (autoRangingInfoArray[a].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
						SampleLatency = Math.max(SampleLatency, 5860);
						nextChan = Math.max(nextChan, 860);
					} else {
						SampleLatency = Math.max(SampleLatency, 4860);
					}
					Channels.FLUV.incrementCount();
				}
					break;
				case 'J':
				case 'K': {
					nextChan = Math.max(nextChan, 1200);
					Channels.OPTODE.incrementCount();
				}
					break;
				case 'L': {
					SampleLatency = Math.max(SampleLatency, 1700);
					nextChan = Math.max(nextChan, 1800);
					Channels.PARO.incrementCount();
				}
					break;
				case 'M':
				case 'V': {
					Channels.PH.incrementCount();
				}
					break;
				case 'N': {
					SampleLatency = Math.max(SampleLatency, 4860);
					Channels.TRANS.incrementCount();
				}
					break;
				case 'O': {
					SampleLatency = Math.max(SampleLatency, 7000);
					Channels.RINKODO.incrementCount();
				}
					break;
				case 'P': {
					Channels.PRES.incrementCount();
				}
					break;
				case 'R': {
					Channels.PAR.incrementCount();
				}
					break;
				case 'T': {
					Channels.TEMP1.incrementCount();
				}
					break;
				case 'U':// Unknown input voltage
				{
					Channels.UNKNOWN.incrementCount();
				}
					break;
				default:
					break;
				}
			}
			// Temperature channels are grouped. Exactly 24 count as one TEMP24; more than 15 count
			// as one TEMP16 plus the rest; more than 7 count as one TEMP8 plus the rest. Each
			// grouping raises the channel time to 1400 ms. Ten channels become TEMP8 once and
			// TEMP1 twice, weighing 7 + 2 = 9 instead of 10.
			if (Channels.TEMP1.getCount() == 24) {
				Channels.TEMP24.setCount(1);
				Channels.TEMP1.setCount(0);
				nextChan = Math.max(nextChan, 1400);
			} else if (Channels.TEMP1.getCount() > 15) {
				Channels.TEMP16.setCount(1);
				Channels.TEMP1.setCount(Channels.TEMP1.getCount() - 16);
				nextChan = Math.max(nextChan, 1400);
			} else if (Channels.TEMP1.getCount() > 7) {
				Channels.TEMP8.setCount(1);
				Channels.TEMP1.setCount(Channels.TEMP1.getCount() - 8);
				nextChan = Math.max(nextChan, 1400);
			}

			// Truncated to whole samples.
			long numberOfSamples = (long) (deploytimeInSec / samplingInterval);

			// +5 for the quiescent current
			double channelCurrent = 0.0 + 5.0;
			// Weighted sum of this thread's counts. One conductivity, one temperature and one
			// pressure channel give 5 + 4 + 1 + 1 = 11.
			for (Channels drain : Channels.values()) {
				channelCurrent += drain.getTotalCurrent();
			}

			// Reset right after summing, so the next estimate on this thread starts from zero.
			for (Channels drain : Channels.values()) {
				drain.resetCount();
			}

			// in mAs
			if (!isPowerAlwaysOnRequired(localDesc) && !Is6HzProfilingEnabled) {
				// Power-cycled sampling charges only the burst for each sample. With a current of
				// 11, a latency of 300 and a channel time of 200: 11 * 500 = 5500 per sample. 1440
				// samples give 7920, plus 0.03 * 86400 = 2592, so 10512, which becomes 2.92 and
				// then 0.00292.
				double burstCharge;
				if (averagingEnabled && averagingDuration > 0) {
					burstCharge = channelCurrent
							* ((long) (SampleLatency + nextChan) + averagingDuration * 1000);
				} else {
					burstCharge = channelCurrent * (SampleLatency + nextChan);
				}
				Totalmah = burstCharge * numberOfSamples / 1000.0
						+ QuiescentCurrentNorm * deploytimeInSec;
			} else {
				// With power always on, or with fast profiling, the channel current is charged for
				// every second of the deployment.
				Totalmah = channelCurrent * deploytimeInSec;
			}

			AverageCurrentDrain = Totalmah / 3600.0;// 3600 seconds in an
													// hour.

			if (hasStreaming && RS485Enabled) {
				// RS485 drain
				AverageCurrentDrain += 0.00034722222222222224 * deploytimeInSec;
			}
		}

		// The average drain divided by 1000 is the fraction returned.
		return AverageCurrentDrain / 1000.0;
	}

	/**
	 * Holds a current weight per channel type and a count of such channels in the description
	 * being estimated. The counts live in the enum constants, one per thread, so they are shared
	 * by every model and by all three battery estimators on that thread only. Each estimator
	 * resets them before counting and after summing.
	 */
	private enum Channels {
		/**
		 * The constructor argument is each type's current weight, which getTotalCurrent multiplies
		 * by the per-thread count.
		 */
		TEMP1(1), TEMP8(7), TEMP16(8), TEMP24(8), PRES(1), COND(4), PARO(5), FL(
				15), FLUV(30), TU(6), TRANS(30), PH(1), DO(1), RINKODO(33), PAR(
				1), OPTODE(100), UNKNOWN(2);

		Channels(int current) {
			this.current = current;
			// withInitial gives each thread a count of zero on its first access.
			this.count = ThreadLocal.withInitial(() -> 0);
		}

		private int current;
		private final ThreadLocal<Integer> count;

		int getCurrent() {
			return current;
		}

		int getCount() {
			return count.get();
		}

		void incrementCount() {
			count.set(count.get() + 1);
		}

		void resetCount() {
			count.set(0);
		}

		public double getTotalCurrent() {
			return count.get() * current;
		}

		public void setCount(int i) {
			count.set(i);
		}
	}

	public Boolean isPowerAlwaysOnRequired(LoggerDescription localDesc) {
		// Reads the sampling period, sample latency and channel list from the description and lets
		// the instrument decide. The estimators call this with the description's own values, never
		// with a candidate period.
		final int SampleRate = (Integer) localDesc.read(LDKey.LOGGINGSAMPLINGPERIOD);
		final int SampleLatency = (Integer) localDesc.read(LDKey.SAMPLELATENCY);
		final Object[] channels = (Object[]) localDesc.read(LDKey.CHANNELS);

		return instrument.isPowerAlwaysOnRequired(SampleRate, SampleLatency, channels);
	}

	/**
	 * Returns whether or not an instrument has the capability to perform battery
	 * voltage measurements during streaming.
	 * 
	 * @return Boolean
	 */

	public Boolean hasBatteryVoltageDuringRealtime() {
		if (this.capableBatteryVoltageDuringRealtime == null) {
			instrumentWokenUp();
			this.capableBatteryVoltageDuringRealtime = instrument
					.hasBatteryVoltageDuringRealtime();
		}
		return this.capableBatteryVoltageDuringRealtime;
	}

	public Boolean hasSerialDuringRealtime() {

		if (this.capableSerialDuringStreaming == null) {
			instrumentWokenUp();
			this.capableSerialDuringStreaming = instrument
					.hasSerialDuringRealtime();
		}

		return this.capableSerialDuringStreaming;

	}

	public Boolean isSerialDuringRealtimeEnabled() {
		return instrument.isSerialDuringRealtimeEnabled();
	}

	public Boolean isBatteryVoltageDuringRealtimeEnabled() {

		return instrument.isBatteryVoltageDuringRealtimeEnabled();
	}

	public Double[] getThresholdingValidRange(Integer channel_idx)
			throws RBRErrorException {
		try {
			return instrument.getThresholdingValidRange(channel_idx);
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	// -----------------------------------------------------//
	// -----------------MASTER MODE -----------------------//
	// -----------------------------------------------------//
	// -----------------------------------------------------//

	public void setConnectionSpeed(Integer baudRate) throws RBRErrorException {
		// Illegal, refused and failed speed changes all become RBRErrorException, and the
		// instrument is not dropped.
		try {
			instrument.setConnectionSpeed(baudRate);
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrSettingFailedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public Boolean advertiseOnlyOnLocalHost() {
		return true;
	}

	public void setMasterModeEnabled(boolean enabled) {
		this.enabledMasterMode = enabled;
	}

	public final void setSerialNumber(Integer serialNumber)
			throws RBRIllegalArgumentException {

		// Accepts 1 to 999999 inclusive; 0 and 1000000 are rejected. Only the cached serial ID
		// changes, and getServiceName and configIDString then use it.
		if (serialNumber > 0 && serialNumber <= 999999) {
			this.serialID = serialNumber.toString();
		} else {
			throw new RBRIllegalArgumentException("Invalid serial number!");
		}

	}

	public final void setModel(String model) throws RBRIllegalArgumentException {

		// At most 31 characters as counted by String.length. Only the cached model changes until
		// configIDString sends it.
		if (model.length() > 31) {
			throw new RBRIllegalArgumentException(
					"Invalid model name string. String too long. Maximum string length = 31 Bytes");
		}
		this.model = model;
	}

	public void setFactoryDefaultConnectionSpeed(Integer baudRate)
			throws RBRErrorException {
		try {
			// Sends the same instrument.setConnectionSpeed call as setConnectionSpeed and leaves
			// the factoryDefaultBaud cache unchanged.
			instrument.setConnectionSpeed(baudRate);
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrSettingFailedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public final void configIDString() throws InstrCommException,
			RBRIllegalArgumentException {

		// Built from the cached model and serial ID, so setModel and setSerialNumber must come
		// first. "%f" appears as written in the string sent: model X and serial 123 give "RBR X %f
		// 123".
		String configString = "RBR " + this.model + " %f " + this.serialID;
		debugLogger.info("MASTER: Write new Instrument ID String: "
				+ configString);
		instrument.configInstrumentIDString(configString);

	}

	public final Integer[] getInstrumentAttachedModules()
			throws InstrCapabilityUnsupportedException,
			RBRIllegalArgumentException, InstrCommException {
		instrumentWokenUp();
		return instrument.getInstrumentAttachedModules();
	}

	/**
	 * The setCapable methods forward to the same instrument calls as the factorySetCapable methods
	 * further down.
	 */
	public void setCapableAveraging(boolean setCapableValue) {
		this.instrument.factorySetCapableAveraging(setCapableValue);
	}

	public void setCapableDiagnosticTests(boolean setCapableValue) {
		this.instrument.factorySetCapableDiagnosticTests(setCapableValue);
	}

	public void setCapableEngUnits(boolean setCapableValue) {
		this.instrument.factorySetCapableEngUnits(setCapableValue);
	}

	public void setCapableExtPower(boolean setCapableValue) {
		this.instrument.factorySetCapableExtPower(setCapableValue);
	}

	public void setCapableFrontEndComms(boolean setCapableValue) {
		this.instrument.factorySetCapableFrontEndComms(setCapableValue);
	}

	public void setCapableHFsampling(boolean setCapableValue) {
		this.instrument.factorySetCapableHFsampling(setCapableValue);
	}

	public void setCapableHysteresis(boolean setCapableValue) {
		this.instrument.factorySetCapableHysteresis(setCapableValue);
	}

	public void setCapableModemCtr(boolean setCapableValue) {
		this.instrument.factorySetCapableModemCtr(setCapableValue);
	}

	public void setCapableProfiling(boolean setCapableValue) {
		this.instrument.factorySetCapableProfiling(setCapableValue);
	}

	public void setCapableRealtime(boolean setCapableValue) {
		this.instrument.factorySetCapableRealtime(setCapableValue);
	}

	public void setCapableThresholding(boolean setCapableValue) {
		this.instrument.factorySetCapableThresholding(setCapableValue);
	}

	public void setCapableWaves(boolean setCapableValue) {
		this.instrument.factorySetCapableWaves(setCapableValue);
	}

	public void manualDisconnect() {
		debugLogger.info("Attempting manual disconnect");
		// Runs the same single teardown as a lost connection.
		instrumentLost();
	}

	public String getMetaTable() {
		return instrument.getMetaTable();
	}

	public void startMetaTableSensorConfiguration(Integer num)
			throws RBRErrorException {
		try {
			// The number is converted by RBRUtilities.toHexStringLeadingZeros(num, 1) before it
			// reaches the instrument. An illegal argument becomes RBRErrorException.
			instrument.startMetaTableSensorConfiguration(RBRUtilities
					.toHexStringLeadingZeros(num, 1));
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	@Override
	public Class getExposedMethodsClass() {
		return RBRLoggerExposedMethods.class;
	}

	@Override
	public String getName() {
		return "RBRInstrument";
	}

	// -----------------------------------------------------//
	// -------------CONDUCTIVITY CORRECTION ----------------//
	// -----------------------------------------------------//
	// -----------------------------------------------------//
	public String getContainerKey() {
		return instrument.getContainerKey();
	}

	public Boolean supportsCondCorr() {
		// The instrument is asked only when a conductivity channel exists; otherwise false is
		// returned without contacting the instrument.
		boolean flag = false;
		for (Object o : this.getInstrumentChannels()) {
			if (o.equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey())
					|| o.equals(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE
							.getKey()))
				flag = true;
		}
		if (flag)
			return instrument.supportsCondCorr();
		return false;
	}

	public Boolean hasCondCorrCoefficients() throws RBRErrorException {
		Boolean test = false;

		// Not cached. A communication failure is logged and becomes RBRErrorException.
		try {
			return instrument.hasCondCorrCoefficients();
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void startMetaTableRetrieval(Integer num) throws RBRErrorException {
		try {
			instrument.startMetaTableRetrieval(RBRUtilities
					.toHexStringLeadingZeros(num, 1));
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public String getMetaTableStatus() {
		return instrument.getMetaTableStatus();
	}

	public Boolean hasMetaTableActionCompleted() {
		return instrument.hasMetaTableActionCompleted();
	}

	public void startMetaTableStore(String table, Integer channel)
			throws RBRErrorException {
		try {
			instrument.startMetaTableStore(table,
					RBRUtilities.toHexStringLeadingZeros(channel, 1));
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void enableSoftwarePumpControl(Boolean bool)
			throws RBRErrorException {
		try {
			instrument.enableSoftwarePumpControl(bool);
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void stopPump() throws RBRErrorException {
		try {
			// Turns the pump motor off. The network teardown in instrumentLost calls this.
			instrument.enableMS310PumpMotor(false);
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void fillChamber(boolean valveClosed) throws RBRErrorException {
		try {
			// The order is pump off, then valve, then fill. A valveClosed of true passes false to
			// enableMS310StandardSampleValve.
			instrument.enableMS310PumpMotor(false);
			instrument.enableMS310StandardSampleValve(!valveClosed);
			instrument.ms310FillFlush(true);

		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}

	}

	public void flushChamber(boolean valveClosed) throws RBRErrorException {
		try {
			// Same sequence as fillChamber, with false selecting flush in ms310FillFlush.
			instrument.enableMS310PumpMotor(false);
			instrument.enableMS310StandardSampleValve(!valveClosed);
			instrument.ms310FillFlush(false);

		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}

	}

	public void enableMS310StandardSampleValve(boolean valveClosed)
			throws RBRErrorException {

		try {
			// Passes the inverse of valveClosed, as fillChamber does.
			instrument.enableMS310StandardSampleValve(!valveClosed);
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public boolean isFactoryMode() {
		// Unboxes the flag copied from the instrument at construction, which is never cleared.
		return this.isFactoryMode;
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

	public void factoryOpenFrontEndCommsChannel() throws RBRErrorException {
		try {
			instrument.factoryOpenFrontEndCommsChannel();
		} catch (InstrCommIOException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public String getFrontEndCard(int channel) throws RBRErrorException {
		try {
			return instrument.getFrontEndCard(channel);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		}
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

	public Object[] retrieveFrontEndCardDetails() throws RBRErrorException {
		try {
			return instrument.retrieveFrontEndCardDetails();
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public Integer factoryGetCurrentPicInterrogationAddress() {
		return instrument.factoryGetCurrentPicInterrogationAddress();
	}

	public void setFSMOKToPing(boolean isOkToPing) {
		instrument.setFSMOKToPing(isOkToPing);
	}

	public void factorySetCapableProfiling(boolean value) {
		instrument.factorySetCapableProfiling(value);
	}

	public void factorySetCapableThresholding(boolean value) {
		instrument.factorySetCapableThresholding(value);
	}

	public void factorySetCapableAveraging(boolean value) {
		instrument.factorySetCapableAveraging(value);
	}

	public void factorySetCapableHysteresis(boolean value) {
		instrument.factorySetCapableHysteresis(value);
	}

	public void factorySetCapableHFsampling(boolean value) {
		instrument.factorySetCapableHFsampling(value);
	}

	public void factorySetCapableWaves(boolean value) {
		instrument.factorySetCapableWaves(value);
	}

	public void factorySetCapableEngUnits(boolean value) {
		instrument.factorySetCapableEngUnits(value);
	}

	public void factorySetCapableExtendedDataRange(boolean value) {
		instrument.factorySetCapableExtendedDataRange(value);
	}

	public void factorySetCapableModemCtr(boolean value) {
		instrument.factorySetCapableModemCtr(value);
	}

	public void factorySetCapableRealtime(boolean value) {
		instrument.factorySetCapableRealtime(value);
	}

	public void factorySetCapablePuck(boolean value) {
		instrument.factorySetCapablePuck(value);
	}

	public void factorySetCapableMultiDropRS485(boolean value) {
		instrument.factorySetCapableMultiDropRS485(value);
	}

	public void factorySetCapableExtPower(boolean value) {
		instrument.factorySetCapableExtPower(value);
	}

	public void factorySetEngineeringUnitsOutputEnabled(boolean value)
			throws RBRErrorException {
		try {
			instrument.factorySetEngineeringUnitsOutputEnabled(value);
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void resetStartCharacteristics() {
		instrument.resetStartCharacteristics();
	}

	public Boolean factoryHasHysteresis() {
		return instrument.factoryHasHysteresis();
	}

	public void setNewStartCharacteristics() throws RBRErrorException {
		try {
			instrument.setNewStartCharacteristics();
		} catch (InstrCommIOException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void configInstrumentIDString(String newIDString)
			throws RBRErrorException {
		try {
			instrument.configInstrumentIDString(newIDString);
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}

	}

	public void factorySetBasicConfigurationTable(char[] basicArray) {
		instrument.factorySetBasicConfigurationTable(basicArray);
	}

	public void factorySetLoggerLatency(Integer value) {
		instrument.factorySetLoggerLatency(value);

	}

	public void factorySetHasGenericSerial(Boolean value) {
		instrument.factorySetHasGenericSerial(value);
	}

	public void factorySetLoggerConversionTime(Integer value) {
		instrument.factorySetLoggerConversionTime(value);
	}

	public void factoryWriteConfigurationTable() throws RBRErrorException {
		try {
			instrument.factoryWriteConfigurationTable();
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}

	}

	public void factoryWriteAdvancedFeatureConfigTable()
			throws RBRErrorException {
		try {
			instrument.factoryWriteAdvancedFeatureConfigTable();
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void factoryWriteSuppresstionMask() throws RBRErrorException {
		try {
			instrument.factoryWriteSuppresstionMask();
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void factoryWriteExtendedConfigurationTable()
			throws RBRErrorException {
		try {
			instrument.factoryWriteExtendedConfigurationTable();
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void writeAutorangingInformation() {
		instrument.writeAutorangingInformation();
	}

	public void factorySetLoggerModemFrontPorch(Integer value) {
		instrument.factorySetLoggerModemFrontPorch(value);

	}

	public void factorySetLoggerModemBackPorch(Integer value) {
		instrument.factorySetLoggerModemBackPorch(value);
	}

	public void factorySetModemDTRLevels(Integer activeLevel,
			Integer inactiveLevel) {
		instrument.factorySetModemDTRLevels(activeLevel, inactiveLevel);
	}

	public void factoryWriteFactoryModemCtrl() throws RBRErrorException {
		try {
			instrument.factoryWriteFactoryModemCtrl();
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public ICalibration[] getDefaultCalibrationCoefficients() {
		// One calibration per instrument channel. The RINKO_DISOLVED_O2 key gets a
		// RinkoDisolvedOxygenCalibration and every other channel a GenericCalibration, each built
		// from that channel's defaults. The channel list is fetched from the instrument on every
		// pass, and each entry is cast to String.
		ICalibration[] channelCalibrations = new ICalibration[this.instrument.getNumberOfInstrumentChannels()];

		for (int x = 0; x < channelCalibrations.length; x++) {
			if (((String) instrument.getInstrumentChannels()[x])
					.equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
				channelCalibrations[x] = new RinkoDisolvedOxygenCalibration(
						getDefaultCalibrationCoefficients(x));
			} else {
				channelCalibrations[x] = new GenericCalibration(
						getDefaultCalibrationCoefficients(x));
			}
		}
		return channelCalibrations;
	}

	public Integer factoryGetAveragingLevel() {
		return this.instrument.factoryGetAveragingLevel();
	}

	public Integer factoryGetThresholdingLevel() {
		return this.instrument.factoryGetThresholdingLevel();
	}

	public Boolean factoryHasUVComms() {
		return this.instrument.factoryHasUVComms();
	}

	public Integer factoryGetAdvancedCommsLevel() {
		return this.instrument.factoryGetAdvancedCommsLevel();
	}

	public Integer factoryGetEngUnitsLevel() {
		return this.instrument.factoryGetEngUnitsLevel();
	}

	public Integer factoryGetModemCtrLevel() {
		return this.instrument.factoryGetModemCtrLevel();
	}

	public void readModemConfigurationTable() throws RBRErrorException {
		try {
			this.instrument.readModemConfigurationTable();
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public Integer getModemFrontPorch() {
		return this.instrument.getModemFrontPorch();
	}

	public Integer getModemBackPorch() {
		return this.instrument.getModemBackPorch();
	}

	public Integer getModemActiveLevel() {
		return this.instrument.getModemActiveLevel();
	}

	public Boolean factoryGHasTestingCapability() {
		return this.instrument.factoryGHasTestingCapability();
	}

	public Integer factoryGetMaxDownloadBaud() {
		return this.instrument.factoryGetMaxDownloadBaud();
	}

	public Integer factoryGetRSCommLevel() {
		return this.instrument.factoryGetRSCommLevel();
	}

	public Boolean factoryHasPuck() {
		return this.instrument.factoryHasPuck();
	}

	public Boolean factoryIsCapableMultiDropRS485() {
		return this.instrument.factoryIsCapableMultiDropRS485();
	}

	public Boolean factoryHasMultiDrop() {
		return this.instrument.factoryHasMultiDrop();
	}

	public Integer factoryGetStartCharLevel() {
		return this.instrument.factoryGetStartCharLevel();
	}

	public void factoryResetCalibrationCoefficients(String calibrationTable)
			throws RBRErrorException {
		try {
			this.instrument
					.factoryResetCalibrationCoefficients(calibrationTable);
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCalibrationFailedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Sets a preference that on plugging in the particular logger factory mode
	 * must be entered.
	 */
	public void switchToFactoryMode() {
		// The key is the transport name plus "FACTORY". The instrument must be an
		// RBRPhysicalLogger, or the cast throws ClassCastException. The model is then torn down
		// through manualDisconnect.
		dataStore
				.setValue(
						((RBRPhysicalLogger) this.instrument).getTransport()
								.getName() + "FACTORY", true);
		this.manualDisconnect();
	}

	/**
	 * Removes a preference that on plugging in the particular logger factory
	 * mode must be entered.
	 */
	public void switchToNormalMode() {
		// Same key set to false, followed by the same disconnect.
		dataStore.setValue(
				((RBRPhysicalLogger) this.instrument).getTransport().getName()
						+ "FACTORY", false);
		this.manualDisconnect();
	}

	public Boolean isInitialising() {
		// Settles a null flag left by the two-argument constructor or by instrumentLost. Unlike
		// the one-argument constructor, it does not consider factory mode.
		if (this.isInitialising == null)	{
			if (isSimulated() || !isSupported()) {
				this.isInitialising = false;
			} else {
				this.isInitialising = true;
			}
		}
		return isInitialising;
	}

	public void setisInitialising(Boolean flag) {
		this.isInitialising = flag;
	}

	public void startCalibrationExpiryCheck() {
		instrument.startCalibrationExpiryCheck();
	}

	public IOProgressEventType getCalibrationExpiryCheckProgress() {
		return instrument.getCalibrationExpiryCheckProgress();
	}

	/**
	 * Calculates the logging end time at which the available battery power is
	 * used up, starting from the logging start time.
	 * 
	 * @param localDesc
	 * @return
	 */
	public Date maximizeLoggingEndTimeForBatteryUsage(LoggerDescription localDesc) {
		// Starts from the normal sleep current. Models containing "060" switch to
		// QuiescentCurrent1060 below.
		Double Quiescent = QuiescentCurrentNorm;

		double BurstCurrent = 0.34;
		double SampleAndStorageCurrent = 0.8;
		double HTSampleAndStorageCurrent = 0.8;
		// CPU setup time in ms, raised to the slowest channel
		int nextChan = 200;
		double AverageCurrentDrain = 0.0;
		boolean is1060 = false;
		boolean isHT = false;
		double fastPeriod = 0.166666;
		String model050Id = "050";
		String model060Id = "060";
		String modelHTId = "HT";

		String modelEntry = localDesc.read(LDKey.MODEL).toString();
		Date loggingStart = (Date) localDesc.read(LDKey.LOGGINGSTARTTIME);
		// Held as a double so the 6 Hz branch can replace it with fastPeriod.
		double SamplePeriod = (Integer) localDesc
				.read(LDKey.LOGGINGSAMPLINGPERIOD);
		int SampleLatency = (Integer) localDesc.read(LDKey.SAMPLELATENCY);
		boolean Is6HzProfilingEnabled = Boolean.parseBoolean(localDesc.read(
				LDKey.IS6HZPROFILINGENABLED).toString());
		boolean averagingEnabled = Boolean.parseBoolean(localDesc.read(
				LDKey.ISAVERAGINGENABLED).toString());
		int averagingDuration = (Integer) localDesc
				.read(LDKey.AVERAGINGDURATIONINSECONDS);
		boolean hasWaves = Boolean.parseBoolean(localDesc.read(LDKey.HASWAVES)
				.toString());
		boolean hasWavesEnabled = Boolean.parseBoolean(localDesc.read(
				LDKey.ISWAVESENABLED).toString());
		int WavesTideWavesSamplingFrequency = (Integer) localDesc
				.read(LDKey.WAVESTIDEWAVESAMPLINGFREQUENCY);
		int WavesWaveBurstLength = (Integer) localDesc
				.read(LDKey.WAVESWAVEBURSTLENGTH);
		int WavesWavesSamplingPeriod = (Integer) localDesc
				.read(LDKey.WAVESWAVESAMPLINGPERIOD);
		boolean hasStreaming = Boolean.parseBoolean(localDesc.read(
				LDKey.HASSTREAMING).toString());
		boolean Enabled = Boolean.parseBoolean(localDesc.read(
				LDKey.ISSTREAMINGENABLED).toString());
		boolean RS485Enabled = Boolean.parseBoolean(localDesc.read(
				LDKey.ISRS485ENABLED).toString());
		boolean highconducttime = Boolean.parseBoolean(localDesc.read(
				LDKey.HIGHCONDREADTIME).toString());

		Object[] objchannels = (Object[]) localDesc.read(LDKey.CHANNELS);
		String[] channels = new String[objchannels.length];

		for (int x = 0; x < objchannels.length; x++) {
			channels[x] = objchannels[x].toString();
		}

		Object[] autoRangingInformation = (Object[]) localDesc
				.read(LDKey.AUTORANGINGINFO);
		AutoRangingInfo[] autoRangingInfoArray = new AutoRangingInfo[autoRangingInformation.length];
		for (int i = 0; i < autoRangingInformation.length; i++) {
			Object[] n = (Object[]) autoRangingInformation[i];
			autoRangingInfoArray[i] = new AutoRangingInfo((Integer) n[0],
					(Integer) n[1], (Integer) n[2]);
		}

		// Drain per sampling period
		Double SampleDrain;
		// Builds SampleDrain, the charge for one sampling period, either from per-sample constants
		// or from channel currents.
		if (modelEntry.contains(model050Id) || modelEntry.contains(model060Id)) {

			if (modelEntry.contains(modelHTId))
				isHT = true;

			if (modelEntry.contains(model050Id)) {
			}

			if (modelEntry.contains(model060Id)) {
				is1060 = true;
				Quiescent = QuiescentCurrent1060;
			}

			// The burst charge is spread over the sampling periods in one wave period. A burst
			// charge of 10 with a 600 s wave period and 60 s sampling gives 10 / 10 = 1 per
			// period.
			if (hasWaves && hasWavesEnabled) {

				int numWaveSamplesPerBurst = WavesWaveBurstLength
						/ WavesTideWavesSamplingFrequency;
				double WaveCurrentPerInterval;

				if (isHT)
					WaveCurrentPerInterval = numWaveSamplesPerBurst
							* HTSampleAndStorageCurrent;
				else
					WaveCurrentPerInterval = numWaveSamplesPerBurst
							* SampleAndStorageCurrent;
				WaveCurrentPerInterval += (WavesWaveBurstLength * BurstCurrent / 2.0);
				AverageCurrentDrain += WaveCurrentPerInterval
						/ (WavesWavesSamplingPeriod / SamplePeriod);

			}

			double Totalmah;
			// Averaging charges duration * 0.8 + 0.34 per period. With waves enabled, R is the
			// wave period divided by the sampling period: a fraction (R - 1) / R of periods pay
			// the averaging charge, and any excess over the burst sample count is spread by 1 / (R
			// - 1).
			if (averagingEnabled) {
				// First we check if the averaging can cope with a waves sample
				// period
				if (hasWaves && hasWavesEnabled) {
					double excess = averagingDuration
							- (WavesWaveBurstLength / WavesTideWavesSamplingFrequency);
					double excessPower;
					Double WaveBurstSamplesPerDeployment1 = WavesWavesSamplingPeriod
							/ SamplePeriod;
					if (excess > 0) {
						if (isHT)
							excessPower = excess
									* (1.0 / (WaveBurstSamplesPerDeployment1 - 1.0))
									* HTSampleAndStorageCurrent;
						else
							excessPower = excess
									* (1.0 / (WaveBurstSamplesPerDeployment1 - 1.0))
									* SampleAndStorageCurrent;
					} else {
						excessPower = 0.0;
					}

					if (isHT)
						Totalmah = AverageCurrentDrain
								+ (excessPower + (WaveBurstSamplesPerDeployment1 - 1.0)
										/ WaveBurstSamplesPerDeployment1
										* (averagingDuration * HTSampleAndStorageCurrent + BurstCurrent));
					else
						Totalmah = AverageCurrentDrain
								+ (excessPower + (WaveBurstSamplesPerDeployment1 - 1.0)
										/ WaveBurstSamplesPerDeployment1
										* (averagingDuration * SampleAndStorageCurrent + BurstCurrent));

				} else if (isHT) {
					Totalmah = AverageCurrentDrain
							+ (averagingDuration * HTSampleAndStorageCurrent + BurstCurrent);
				} else {
					Totalmah = AverageCurrentDrain
							+ (averagingDuration * SampleAndStorageCurrent + BurstCurrent);
				}
			} else {

				// Without averaging, one per-sample constant is added, chosen by model and by
				// whether SampleLatency is exactly 120. Here the 1060 values are not passed
				// through tr1060Current.
				if (is1060) {
					if (SampleLatency == 120)
						Totalmah = AverageCurrentDrain + SampleAndStorageCurrent1060_120LP;
					else
						Totalmah = AverageCurrentDrain + SampleAndStorageCurrent1060_300;
				} else {
					if (SampleLatency == 120)
						Totalmah = AverageCurrentDrain + SampleAndStorageCurrent120;
					else
						Totalmah = AverageCurrentDrain + SampleAndStorageCurrent300;
				}

			}

			if (hasStreaming && RS485Enabled) {
				// RS485 drain
				Totalmah += 0.0006944444444444445;
			}

			debugLogger.debug("Current Drain: " + Totalmah + " mAh");
			// Adds the sleep current for the whole period. A "050" model at 300 ms latency and a
			// 60 s period gives 1.35 + 0.03 * 60 = 3.15.
			SampleDrain = Totalmah + Quiescent * SamplePeriod;

		} else {
			// Fast profiling replaces the period with fastPeriod before the per-period charge is
			// built.
			if (Is6HzProfilingEnabled) {
				SamplePeriod = fastPeriod;
			}

			// Clears what an estimate that failed midway left on this thread.
			for (Channels drain : Channels.values()) {
				drain.resetCount();
			}

			// Count the channels by type and find the longest sample latency
			// and channel time.
			for (int a = 0; a < channels.length; a++) {
				switch (channels[a].charAt(0)) {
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
				case 'F':
				case 'G':
				case 'Z': {
					if (autoRangingInfoArray[a].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
						nextChan = Math.max(nextChan, 860);
					}
					SampleLatency = Math.max(SampleLatency, 460);
					Channels.FL.incrementCount();
				}
					break;
				case '7':
				case 'Y': {
					if (autoRangingInfoArray[a].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
						nextChan = Math.max(nextChan, 1260);
					}
					SampleLatency = Math.max(SampleLatency, 860);
					Channels.TU.incrementCount();
				}
					break;
				case 'C':
				case 'S':// Conductivity
				{
					if (highconducttime)
						nextChan = Math.max(nextChan, 500);
					Channels.COND.incrementCount();
				}
					break;
				case 'D': {
					Channels.DO.incrementCount();
				}
					break;
				case 'H': {
					Channels.PH.incrementCount();
				}
					break;
				case 'I': {
					if (autoRangingInfoArray[a].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
						SampleLatency = Math.max(SampleLatency, 5860);
						nextChan = Math.max(nextChan, 860);
					} else {
						SampleLatency = Math.max(SampleLatency, 4860);
					}
					Channels.FLUV.incrementCount();
				}
					break;
				case 'J':
				case 'K': {
					nextChan = Math.max(nextChan, 1200);
					Channels.OPTODE.incrementCount();
				}
					break;
				case 'L': {
					SampleLatency = Math.max(SampleLatency, 1700);
					nextChan = Math.max(nextChan, 1800);
					Channels.PARO.incrementCount();
				}
					break;
				case 'M':
				case 'V': {
					Channels.PH.incrementCount();
				}
					break;
				case 'N': {
					SampleLatency = Math.max(SampleLatency, 4860);
					Channels.TRANS.incrementCount();
				}
					break;
				case 'O': {
					SampleLatency = Math.max(SampleLatency, 7000);
					Channels.RINKODO.incrementCount();
				}
					break;
				case 'P': {
					Channels.PRES.incrementCount();
				}
					break;
				case 'R': {
					Channels.PAR.incrementCount();
				}
					break;
				case 'T': {
					Channels.TEMP1.incrementCount();
				}
					break;
				case 'U':// Unknown input voltage
				{
					Channels.UNKNOWN.incrementCount();
				}
					break;
				default:
					break;
				}
			}
			// Same temperature grouping as in getEstimatedBatteryUsagePercent, including the rise
			// of the channel time to 1400 ms.
			if (Channels.TEMP1.getCount() == 24) {
				Channels.TEMP24.setCount(1);
				Channels.TEMP1.setCount(0);
				nextChan = Math.max(nextChan, 1400);
			} else if (Channels.TEMP1.getCount() > 15) {
				Channels.TEMP16.setCount(1);
				Channels.TEMP1.setCount(Channels.TEMP1.getCount() - 16);
				nextChan = Math.max(nextChan, 1400);
			} else if (Channels.TEMP1.getCount() > 7) {
				Channels.TEMP8.setCount(1);
				Channels.TEMP1.setCount(Channels.TEMP1.getCount() - 8);
				nextChan = Math.max(nextChan, 1400);
			}

			// +5 for the quiescent current
			double channelCurrent = 0.0 + 5.0;
			for (Channels drain : Channels.values()) {
				channelCurrent += drain.getTotalCurrent();
			}

			for (Channels drain : Channels.values()) {
				drain.resetCount();
			}

			// Here the RS485 term is added to the channel current itself, before it is multiplied
			// by time.
			if (hasStreaming && RS485Enabled) {
				// RS485 drain
				channelCurrent += 0.00034722222222222224;
			}

			// Time in seconds the channels are powered per sample
			Double burstTime = (SampleLatency + nextChan) / 1000.0;
			// Power-cycled: the channels draw their current during the burst and the sleep current
			// for the rest of the period. A current of 11 with a 0.5 s burst and a 60 s period
			// gives 5.5 + 59.5 * 0.03 = 7.285.
			if (!isPowerAlwaysOnRequired(localDesc) && !Is6HzProfilingEnabled) {
				if (averagingEnabled && averagingDuration > 0) {
					burstTime = ((long) (SampleLatency + nextChan) + averagingDuration * 1000) / 1000.0;
				}
				SampleDrain = burstTime * channelCurrent
						+ (SamplePeriod - burstTime) * Quiescent;
			} else if (Is6HzProfilingEnabled) {
				// Fast profiling charges one sixth of the channel current per period.
				SampleDrain = channelCurrent / 6.0;
			} else {
				// Powered the whole period, as getEstimatedBatteryUsagePercent charges the whole
				// deployment.
				SampleDrain = channelCurrent * SamplePeriod;
			}
		}

		// availablePower divided by SampleDrain / 1000 gives the number of periods, which is
		// truncated to a long, multiplied by SamplePeriod and added as milliseconds. With
		// SampleDrain 3.15 and a 60 s period: 3600000 / 0.00315 = 1142857142 periods, times 60 =
		// 68571428520 ms.
		long LoggingDuration = (long) (Double.valueOf(
				availablePower.doubleValue()
						/ (SampleDrain.doubleValue() / 1000.0)).longValue() * SamplePeriod);

		return new Date(loggingStart.getTime() + LoggingDuration);
	}

	/**
	 * Minimize the sampling period with regard to the available battery power.
	 * 
	 * @param localDesc
	 *            - The current logger description
	 * @return the sampling period in ms
	 */
	public Integer minimizeSamplingPeriodForBatteryUsage(
			LoggerDescription localDesc) {
		// Read once. As in getEstimatedBatteryUsagePercent, it halves the 1060 per-sample charges.
		boolean halfTr1060Currents = dataStore.getBoolean("HALF_TR1060_CURRENT_VALUES");

		double BurstCurrent = 0.34;
		double SampleAndStorageCurrent805 = 0.8;
		double HTSampleAndStorageCurrent = 0.8;
		// CPU setup time in ms, raised to the slowest channel
		int nextChan = 200;
		boolean is1060 = false;
		boolean isHT = false;

		String model050Id = "050";
		String model060Id = "060";
		String modelHTId = "HT";

		String modelEntry = localDesc.read(LDKey.MODEL).toString();
		Date loggingStart = (Date) localDesc.read(LDKey.LOGGINGSTARTTIME);
		Date loggingEnd = (Date) localDesc.read(LDKey.LOGGINGENDTIME);
		// Candidate sampling period in seconds
		int SamplePeriod = 1;
		int SampleLatency = (Integer) localDesc.read(LDKey.SAMPLELATENCY);
		boolean Is6HzProfilingEnabled = Boolean.parseBoolean(localDesc.read(
				LDKey.IS6HZPROFILINGENABLED).toString());
		boolean averagingEnabled = Boolean.parseBoolean(localDesc.read(
				LDKey.ISAVERAGINGENABLED).toString());
		int averagingDuration = (Integer) localDesc
				.read(LDKey.AVERAGINGDURATIONINSECONDS);
		boolean hasWaves = Boolean.parseBoolean(localDesc.read(LDKey.HASWAVES)
				.toString());
		boolean hasWavesEnabled = Boolean.parseBoolean(localDesc.read(
				LDKey.ISWAVESENABLED).toString());
		int WavesTideWavesSamplingFrequency = (Integer) localDesc
				.read(LDKey.WAVESTIDEWAVESAMPLINGFREQUENCY);
		int WavesWaveBurstLength = (Integer) localDesc
				.read(LDKey.WAVESWAVEBURSTLENGTH);
		int WavesWavesSamplingPeriod = (Integer) localDesc
				.read(LDKey.WAVESWAVESAMPLINGPERIOD);
		boolean hasStreaming = Boolean.parseBoolean(localDesc.read(
				LDKey.HASSTREAMING).toString());
		boolean Enabled = Boolean.parseBoolean(localDesc.read(
				LDKey.ISSTREAMINGENABLED).toString());
		boolean RS485Enabled = Boolean.parseBoolean(localDesc.read(
				LDKey.ISRS485ENABLED).toString());
		boolean highconducttime = Boolean.parseBoolean(localDesc.read(
				LDKey.HIGHCONDREADTIME).toString());

		Object[] objchannels = (Object[]) localDesc.read(LDKey.CHANNELS);
		String[] channels = new String[objchannels.length];

		for (int x = 0; x < objchannels.length; x++) {
			channels[x] = objchannels[x].toString();
		}

		Object[] autoRangingInformation = (Object[]) localDesc
				.read(LDKey.AUTORANGINGINFO);
		AutoRangingInfo[] autoRangingInfoArray = new AutoRangingInfo[autoRangingInformation.length];
		for (int i = 0; i < autoRangingInformation.length; i++) {
			Object[] n = (Object[]) autoRangingInformation[i];
			autoRangingInfoArray[i] = new AutoRangingInfo((Integer) n[0],
					(Integer) n[1], (Integer) n[2]);
		}

		long deploytimeInSec = (loggingEnd.getTime() - loggingStart.getTime()) / 1000;

		// Model-constant branch: it tries whole-second periods from 1 upward and stops at the
		// first whose deployment total, compared before any division by 3600, fits availablePower.
		// If none fits, the loop ends with SamplePeriod at 86400 and 86400000 is returned.
		if (modelEntry.contains(model050Id) || modelEntry.contains(model060Id)) {
			for (; SamplePeriod < 86400; SamplePeriod++) {

				double Totalmah = 0.0;
				// Worked case for a "050" model at 120 ms over 10000000 s: total = 300000 +
				// (10000000 / P) * 1.12. P = 3 gives about 4033333, which is too much. P = 4 gives
				// 2800000 + 300000 = 3100000, which fits, so 4000 is returned.
				long SamplesPerDeployment = deploytimeInSec / SamplePeriod;
				if (modelEntry.contains(modelHTId))
					isHT = true;

				if (modelEntry.contains(model050Id)) {
					Totalmah += (deploytimeInSec * QuiescentCurrentNorm); // CPU
																			// -
																			// Sleep
				}

				if (modelEntry.contains(model060Id)) {
					is1060 = true;
					Totalmah += (deploytimeInSec * QuiescentCurrent1060); // CPU
																			// -
																			// Sleep
				}
				long WaveBurstSamplesPerDeployment = 0;
				if (hasWaves && hasWavesEnabled) {

					int numWaveSamplesPerBurst = WavesWaveBurstLength
							/ WavesTideWavesSamplingFrequency;

					WaveBurstSamplesPerDeployment = deploytimeInSec
							/ WavesWavesSamplingPeriod;
					double WaveCurrentPerInterval;
					if (isHT)
						WaveCurrentPerInterval = numWaveSamplesPerBurst
								* HTSampleAndStorageCurrent;
					else
						WaveCurrentPerInterval = numWaveSamplesPerBurst
								* SampleAndStorageCurrent805;

					Totalmah += (WaveCurrentPerInterval + WavesWaveBurstLength
							* BurstCurrent / 2.0)
							* WaveBurstSamplesPerDeployment;
				}

				if (averagingEnabled) {
					// First we check if the averaging can cope with a waves
					// sample period
					if (!hasWaves) {
						if (isHT) {
							Totalmah += (SamplesPerDeployment * (averagingDuration * HTSampleAndStorageCurrent + BurstCurrent));
						} else {
							Totalmah += (SamplesPerDeployment * (averagingDuration * SampleAndStorageCurrent805 + BurstCurrent));
						}
					} else {
						double excess = (averagingDuration - (WavesWaveBurstLength / WavesTideWavesSamplingFrequency));
						double excessPower;
						if (excess > 0) {
							if (isHT)
								excessPower = (excess * (WaveBurstSamplesPerDeployment * HTSampleAndStorageCurrent));
							else
								excessPower = (excess * (WaveBurstSamplesPerDeployment * SampleAndStorageCurrent805));
						} else {
							excessPower = 0.0;
						}

						if (isHT)
							Totalmah += excessPower
									+ ((SamplesPerDeployment - WaveBurstSamplesPerDeployment) * (averagingDuration * HTSampleAndStorageCurrent + BurstCurrent));
						else
							Totalmah += excessPower
									+ ((SamplesPerDeployment - WaveBurstSamplesPerDeployment) * (averagingDuration * SampleAndStorageCurrent805 + BurstCurrent));

					}
				} else {
					if (SamplesPerDeployment > WaveBurstSamplesPerDeployment) {
						if (is1060) {
							if (SampleLatency == 120)
								Totalmah += ((SamplesPerDeployment - WaveBurstSamplesPerDeployment) * tr1060Current(SampleAndStorageCurrent1060_120LP, halfTr1060Currents));
							else
								Totalmah += ((SamplesPerDeployment - WaveBurstSamplesPerDeployment) * tr1060Current(SampleAndStorageCurrent1060_300, halfTr1060Currents));
						} else {
							if (SampleLatency == 120)
								Totalmah += ((SamplesPerDeployment - WaveBurstSamplesPerDeployment) * SampleAndStorageCurrent120);
							else
								Totalmah += ((SamplesPerDeployment - WaveBurstSamplesPerDeployment) * SampleAndStorageCurrent300);
						}
					}
				}

				if (hasStreaming && RS485Enabled) {
					// RS485 drain
					Totalmah += 0.0006944444444444445 * deploytimeInSec;
				}

				debugLogger.debug("Current Drain: " + Totalmah + " mAh");

				// The first period that fits ends the search. The total falls as the period grows,
				// because fewer samples are taken.
				if (Totalmah <= this.availablePower) {
					break;
				}
			}
		} else {
			// Clears what an estimate that failed midway left on this thread.
			for (Channels drain : Channels.values()) {
				drain.resetCount();
			}

			// Count the channels by type and find the longest sample latency
			// and channel time.
			for (int a = 0; a < channels.length; a++) {
				switch (channels[a].charAt(0)) {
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
				case 'F':
				case 'G':
				case 'Z': {
					if (autoRangingInfoArray[a].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
						nextChan = Math.max(nextChan, 860);
					}
					SampleLatency = Math.max(SampleLatency, 460);
					Channels.FL.incrementCount();
				}
					break;
				case '7':
				case 'Y': {
					if (autoRangingInfoArray[a].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
						nextChan = Math.max(nextChan, 1260);
					}
					SampleLatency = Math.max(SampleLatency, 860);
					Channels.TU.incrementCount();
				}
					break;
				case 'C':
				case 'S':// Conductivity
				{
					if (highconducttime)
						nextChan = Math.max(nextChan, 500);
					Channels.COND.incrementCount();
				}
					break;
				case 'D': {
					Channels.DO.incrementCount();
				}
					break;
				case 'H': {
					Channels.PH.incrementCount();
				}
					break;
				case 'I': {
					if (autoRangingInfoArray[a].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
						SampleLatency = Math.max(SampleLatency, 5860);
						nextChan = Math.max(nextChan, 860);
					} else {
						SampleLatency = Math.max(SampleLatency, 4860);
					}
					Channels.FLUV.incrementCount();
				}
					break;
				case 'J':
				case 'K': {
					nextChan = Math.max(nextChan, 1200);
					Channels.OPTODE.incrementCount();
				}
					break;
				case 'L': {
					SampleLatency = Math.max(SampleLatency, 1700);
					nextChan = Math.max(nextChan, 1800);
					Channels.PARO.incrementCount();
				}
					break;
				case 'M':
				case 'V': {
					Channels.PH.incrementCount();
				}
					break;
				case 'N': {
					SampleLatency = Math.max(SampleLatency, 4860);
					Channels.TRANS.incrementCount();
				}
					break;
				case 'O': {
					SampleLatency = Math.max(SampleLatency, 7000);
					Channels.RINKODO.incrementCount();
				}
					break;
				case 'P': {
					Channels.PRES.incrementCount();
				}
					break;
				case 'R': {
					Channels.PAR.incrementCount();
				}
					break;
				case 'T': {
					Channels.TEMP1.incrementCount();
				}
					break;
				case 'U':// Unknown input voltage
				{
					Channels.UNKNOWN.incrementCount();
				}
					break;
				default:
					break;
				}
			}

			// Counts and temperature grouping are fixed before the search, so every candidate
			// period reuses the same channel current.
			if (Channels.TEMP1.getCount() == 24) {
				Channels.TEMP24.setCount(1);
				Channels.TEMP1.setCount(0);
				nextChan = Math.max(nextChan, 1400);
			} else if (Channels.TEMP1.getCount() > 15) {
				Channels.TEMP16.setCount(1);
				Channels.TEMP1.setCount(Channels.TEMP1.getCount() - 16);
				nextChan = Math.max(nextChan, 1400);
			} else if (Channels.TEMP1.getCount() > 7) {
				Channels.TEMP8.setCount(1);
				Channels.TEMP1.setCount(Channels.TEMP1.getCount() - 8);
				nextChan = Math.max(nextChan, 1400);
			}

			// Try sampling periods up to 24hrs in seconds
			for (; SamplePeriod <= 86400; SamplePeriod++) {
				// This loop allows 86400 itself. If no period fits, it ends with SamplePeriod at
				// 86401 and 86401000 is returned. isPowerAlwaysOnRequired reads the description's
				// own sampling period, so it gives the same answer for every candidate.
				long numberOfSamples = deploytimeInSec / SamplePeriod;
				// +5 for the quiescent current
				double AverageCurrentDrain = 0.0 + 5.0;

				for (Channels drain : Channels.values()) {
					AverageCurrentDrain += drain.getTotalCurrent();
				}

				double Totalmah;
				if (!isPowerAlwaysOnRequired(localDesc) && !Is6HzProfilingEnabled) {
					double burstCharge;
					if (averagingEnabled && averagingDuration > 0) {
						burstCharge = AverageCurrentDrain
								* ((long) (SampleLatency + nextChan) + averagingDuration * 1000);
					} else {
						burstCharge = AverageCurrentDrain
								* (SampleLatency + nextChan);
					}
					Totalmah = burstCharge * numberOfSamples / 1000.0
							+ QuiescentCurrentNorm * deploytimeInSec;
				} else {
					Totalmah = AverageCurrentDrain * deploytimeInSec;
				}

				if (hasStreaming && RS485Enabled) {
					// RS485 drain
					Totalmah += 0.00034722222222222224 * deploytimeInSec;
				}

				// Stops at the first period whose total, plus any RS485 term, fits availablePower.
				if (Totalmah <= this.availablePower) {
					break;
				}
			}

			// The counts are cleared only after the search, so the loop above can read them on
			// every pass.
			for (Channels drain : Channels.values()) {
				drain.resetCount();
			}

		}

		// Converted from seconds to milliseconds.
		return SamplePeriod * 1000;
	}

}
