/*
 * Acts as the client-side model for an L2 logger. It pairs a hardware model that talks to the
 * instrument server with a UI model that holds the settings being edited, and passes most getters
 * and setters to one or the other. Setup runs in order: the constructor stores the server and
 * initial map, initialise builds the hardware model, and setisInitialising(false) builds the UI
 * and factory models and announces INITIALISATIONFINISHED. verifyParameters checks the pending
 * schedule against a fixed chain of rules and stores a message, a severity and battery and memory
 * estimates for the UI to read. Downloads are started through the hardware model and watched by a
 * polling thread that tells download monitors when each one ends.
 */
package com.jalrivio.ruskin.L2;

import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.L2.common.SubSecondPeriod;
import com.jalrivio.ruskin.L2.factory.L2FactoryModel;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.core.InstrumentWarning;
import com.jalrivio.ruskin.core.InstrumentWarningListener;
import com.jalrivio.ruskin.core.logger.AbstractLoggerModel;
import com.jalrivio.ruskin.core.logger.IDownloadMonitorListener;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.core.logger.INStatContainer;
import com.jalrivio.ruskin.core.logger.InstrumentWarningHandler;
import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.MiscUtils;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.AbstractL2Calibration;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2ParosDescription;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryCapabilitiesCertificate;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2ServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.LoggerCommands;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;

/**
 * Implements IInstrument so the rest of the client can treat this logger like other instruments,
 * though several interface methods only log and return a default. Property-change listeners and
 * download monitors are kept in separate lists with separate notification paths.
 */
public class ClientL2Model
		implements IPropertyChangeListener, IInstrument, InstrumentWarningListener {

	/**
	 * Preference store, read in initModels for the FACTORYAUTHENTICATION flag that gates the
	 * certificate prompt.
	 */
	private final IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();

	/**
	 * Localised message texts, read from Messages once when the class loads. verifyParameters
	 * stores them in parameterCheckText, and passes several of them through String.format.
	 */
	private static String AVAILABLE_BATTERY 		= Messages.AbstractLoggerModel_CHECK_SCHEDULE_AVAILABLE_BATTERY;
	private static String AVAILABLE_MEMORY 			= Messages.AbstractLoggerModel_CHECK_SCHEDULE_AVAILABLE_MEMORY;
	private static String CLOCKS_NOT_SYNCED 		= Messages.AbstractLoggerModel_CHECK_SCHEDULE_CLOCKS_NOT_SYNCED;
	private static String CURRENT_AFTER_END 		= Messages.AbstractLoggerModel_CHECK_SCHEDULE_CURRENT_AFTER_END;
	private static String SAMPLING_PERIOD_TOO_LARGE = Messages.AbstractLoggerModel_CHECK_SCHEDULE_SAMPLING_PERIOD_TOO_LARGE;
	private static String MIN_SAMPLING_PERIOD 		= Messages.AbstractLoggerModel_CHECK_SCHEDULE_MIN_SAMPLING_PERIOD;
	private static String START_AFTER_END 			= Messages.AbstractLoggerModel_CHECK_SCHEDULE_START_AFTER_END;
	private static String START_EQUALS_END 			= Messages.AbstractLoggerModel_CHECK_SCHEDULE_START_EQUALS_END;
	private static String VALID 					= Messages.AbstractLoggerModel_CHECK_SCHEDULE_VALID;
	private static String WILL_REQUIRE 				= Messages.AbstractLoggerModel_CHECK_SCHEDULE_WILL_REQUIRE;

	/**
	 * Schedule messages for the per-mode rules. Each Period-based one is filled with the getHours,
	 * getMinutes and getSeconds of a suggested duration given in milliseconds.
	 */
	private static String TIDE_SAMPLING_SHORTER_THAN_AVG_DURATION = Messages.ClienL2Model_TIDE_SAMPLING_SHORTER_THAN_AVG_DURATION;
	private static String AVG_SAMPLING_SHORTER_THAN_AVG_DURATION  = Messages.ClienL2Model_AVG_SAMPLING_SHORTER_THAN_AVG_DURATION;
	private static String SAMPLING_SHORTER_THAN_BST_DURATION 	  = Messages.ClienL2Model_SAMPLING_SHORTER_THAN_BST_DURATION;
	private static String INTERVAL_SHORTER_THAN_BST_DURATION 	  = Messages.ClienL2Model_INTERVAL_SHORTER_THAN_BST_DURATION;
	private static String TIDAL_MEASUREMENT_PERIOD_IS_ZERO 		  = Messages.ClienL2Model_TIDAL_MEASUREMENT_SPEED_IS_ZERO;
	private static String WAVE_MEASUREMENT_PERIOD_IS_ZERO 		  = Messages.ClienL2Model_WAVE_MEASUREMENT_SPEED_IS_ZERO;
	private static String BURST_MEASUREMENT_PERIOD_IS_ZERO 		  = Messages.ClienL2Model_BURST_MEASUREMENT_SPEED_IS_ZERO;
	private static String AVERAGE_MEASUREMENT_PERIOD_IS_ZERO 	  = Messages.ClienL2Model_AVERAGE_MEASUREMENT_SPEED_IS_ZERO;
	private static String MAX_BST_COUNT							  = Messages.ClienL2Model_MAX_BST_COUNT;
	private static String MAX_AVG_DURATION						  = Messages.ClienL2Model_MAX_AVG_DURATION;
	private static String BST_SHORTER_THAN_MIN_SAMPLING_DURATION  = Messages.ClienL2Model_BST_SHORTER_THAN_MIN_SAMPLING_DURATION;
	private static String AVG_DURATION_LESS_THAN_AVG_PERIOD		  = Messages.ClienL2Model_AVG_DURATION_LESS_THAN_AVG_PERIOD;
	private static String TIDE_DURATION_LESS_THAN_AVG_PERIOD	  = Messages.ClienL2Model_TIDE_DURATION_LESS_THAN_AVG_PERIOD;
	private static String PAROS_NOT_RECOGNIZED	  				  = Messages.ClienL2Model_PAROS_NOT_RECOGNIZED;
	private static String AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL	  = Messages.ClienL2Model_AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL;

	/**
	 * Every catch block in this class logs the exception message here and does not rethrow it.
	 */
	private Logger debugLogger = Log4JLogger.getClientLogger();
	/**
	 * Property-change listeners. The list also serves as the lock for add, remove and notify, so
	 * registration from another thread waits while a notification is running.
	 */
	private ArrayList<IPropertyChangeListener> changelisteners = new ArrayList<IPropertyChangeListener>();
	/**
	 * While true, notifyInstrumentChangeListeners sends nothing unless its override argument is
	 * true.
	 */
	private Boolean suppressnotifications = false;

	/**
	 * Built in initialise. Hardware-side state, and every call that reaches the instrument, goes
	 * through it.
	 */
	private L2HardwareModel hardwareModel;
	/**
	 * Created in initModels from the hardware description. Every delegate that reads it needs
	 * setisInitialising(false) to have run first.
	 */
	private L2UIModel 		uiModel;
	/**
	 * Created in initModels only for supported instruments, so it stays null for others.
	 */
	private L2FactoryModel 	factoryModel;

	/**
	 * True from construction until initModels finishes or setisInitialising sets it.
	 */
	private Boolean isInitialising = true;
	private String serviceName;
	private boolean isConnected;
	private Date connectionTime;
	private Boolean writingParameters = false;

	/**
	 * Outcome of the last verifyParameters call: the message and its severity (starting at
	 * UNKNOWN), plus the rounded battery and memory percentages. The percentages stay null until a
	 * call reaches one of the last two branches, and they keep their old values when a later call
	 * stops at a forbidden rule.
	 */
	protected String parameterCheckText;
	protected ParameterCheck parameterCheckValue = ParameterCheck.UNKNOWN;
	protected Long batteryEstimate ;
	protected Long memoryEstimate;

	/**
	 * Created in initialise with this model as its listener. instrumentWarning here only logs.
	 */
	public InstrumentWarningHandler iwh;

	//Streaming statistics
	private Long LastStreamDataReceivedTime = System.currentTimeMillis() - 15000;
	/**
	 * Handed unchanged to L2HardwareModel in initialise.
	 */
	private HashMap initialMap;
	/**
	 * Cast from the constructor argument, so any object that is not an L2ServerModel fails there
	 * with a ClassCastException.
	 */
	private L2ServerModel server;
	private String bathName;

	//Upload to BATH
	private Boolean isUploadEnabled = false;
	/**
	 * Upload progress and time remaining are only stored and returned here. Nothing in this class
	 * advances them.
	 */
	private Double uploadProgress = 0.0;
	/**
	 * Cancellation flag. stopUpload sets it, and enableUpload clears it before a new upload.
	 */
	private Boolean cancelUpload = false;
	private Integer uploadTimeRemaining = 0;

	/**
	 * Download monitors that finishDownload tells when a download ends. addDownloadMonitor refuses
	 * duplicates.
	 */
	private List<IDownloadMonitorListener> downloadListeners = new ArrayList<IDownloadMonitorListener>();
	private IDataset dataset;
	/**
	 * Averaging window in milliseconds, compared with the sampling-period millis in
	 * verifyParameters. A null value skips every averaging-duration rule for TIDE and AVERAGE.
	 */
	private Integer averagingDuration;
	/**
	 * Filled on first read by getPreviousSamplingPeriod when still null.
	 */
	private Duration previousSamplingPeriod = null;

	/**
	 * Only stores its arguments. hardwareModel, uiModel and the warning handler stay null until
	 * initialise and setisInitialising(false) run.
	 */
	public ClientL2Model(Object serverModel, HashMap initialMap) {
		this.initialMap = initialMap;
		server = (L2ServerModel) serverModel;
	}

	/**
	 * Second step of setup: builds the hardware model from the server and the initial map, and
	 * registers this model for instrument warnings. The UI model is not built here.
	 */
	public void initialise() throws RBRFatalException, RBRErrorException, RBRWarningException, MalformedURLException {
		this.hardwareModel = new L2HardwareModel(server, initialMap);
		iwh = new InstrumentWarningHandler();
		iwh.addInstrumentWarningListener(this);

	}

	/**
	 * Builds the UI model from the hardware description and, for supported instruments, the
	 * factory model and the Paros description. INITIALISATIONFINISHED is sent on both paths, after
	 * the flag is cleared, so listeners are released even for unsupported instruments.
	 */
	private void initModels() throws RBRFatalException, RBRErrorException, RBRWarningException, MalformedURLException {
		final L2Description description = hardwareModel.getDescription();
		this.uiModel = new L2UIModel(description);

		// Unsupported instruments get only the UI model. factoryModel stays null, and the Paros
		// and certificate steps are skipped.
		if (!isSupported()) {
			isInitialising = false;
			MediatorManager.getInstance().getMediator(this)
				.notifyRequest(new Request(this, Request.RequestType.INITIALISATIONFINISHED, this));
			return;
		}

		// The factory model is built on the same proxy the hardware model uses.
		factoryModel = new L2FactoryModel(hardwareModel.getProxy());

		// The Paros description is read from the instrument only when the UI model reports a Paros
		// sensor.
		if (uiModel.containsParos()) {
			L2ParosDescription parosDescription = hardwareModel.getParosDescription();
			uiModel.initParosDescription(parosDescription);
		}

		//Factory Capabilities certificate
		if (dataStore.getBoolean("FACTORYAUTHENTICATION")) {
			// The certificate prompt appears only when the preference is on and the hardware model
			// reports a firmware update.
			if (wasFirmwareUpdated()) {
				// asyncExec queues the save dialog on the SWT UI thread and returns at once, so
				// INITIALISATIONFINISHED below is sent before the user picks a path.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						String filename = MiscUtils.getSuggestedFilename(getSerialID()) + ".pdf";
						String certificatePath = FileUtilities.saveWithDialog(Display.getCurrent(), RBRFileTypeID.PDF, filename, System.getProperty("user.home"));
						// A null path skips the certificate. The factory description gets the path
						// only when create returns true.
						if(certificatePath != null) {
							L2FactoryCapabilitiesCertificate certificateHandler = new L2FactoryCapabilitiesCertificate();
							if(certificateHandler.create(certificatePath, getFactoryModel().getHWDescription(), getFactoryModel().getParosFactoryDescription())) {
								getFactoryModel().sfDescription.setCertificatePath(certificatePath);
							}
						}
					}
				});
			}
		}

		// Cleared before the notification, so a listener that checks isInitialising sees false.
		isInitialising = false;
		MediatorManager.getInstance().getMediator(this)
		.notifyRequest(new Request(this, Request.RequestType.INITIALISATIONFINISHED, this));
	}

	public Boolean isInitialising() {
		return isInitialising;
	}

	/**
	 * Passing false builds the models and sends a USER_CHANGE notification, which
	 * suppressNotifications can block. Failures are logged and not rethrown, and the flag is set
	 * to false anyway. Passing true only sets the flag.
	 */
	public void setisInitialising(boolean initialising) {
		if (!initialising) {
			try {
				initModels();
				notifyInstrumentChangeListeners(AbstractLoggerModel.InstrumentOperation.USER_CHANGE, false);
			} catch (MalformedURLException e) {
				debugLogger.error( e.getMessage());
			} catch (RBRInstrumentException e) {
				debugLogger.error( e.getMessage());
			}
		}
		// Set last. On the false path this repeats what initModels did, or clears the flag when
		// initModels threw before reaching its own assignment.
		isInitialising = initialising;
	}

	public Boolean isDeveloperVersion() {
		return uiModel.isDeveloperVersion();
	}

	public Link getLink() {
		return uiModel.getLink();
	}

	public Integer getSVNVersion() {
		return uiModel.getSVNVersion();
	}

	public Integer getSerialConnectionSpeed() {
		return uiModel.getSerialConnectionSpeed();
	}

	public void setSerialConnectionSpeed(Integer connectionSpeed) {
		uiModel.setSerialConnectionSpeed(connectionSpeed);
	}

	public boolean isUSBStreamingEnabled() {
		return uiModel.isUSBStreamingEnabled();
	}

	public void setIsUSBStreamingEnabled(boolean isStreamingEnabled) {
		uiModel.setIsUSBStreamingEnabled(isStreamingEnabled);
	}

	public boolean isSerialStreamingEnabled() {
		return uiModel.isSerialStreamingEnabled();
	}

	public void setIsSerialStreamingEnabled(boolean isSerialStreamingEnabled) {
		uiModel.setIsSerialStreamingEnabled(isSerialStreamingEnabled);
	}

	public Integer getMemoryCapacity() {
		return uiModel.getMemoryCapacity();
	}

	public Integer getMemoryHeaderLength() {
		return uiModel.getMemoryHeaderLength();
	}

	public L2OutputFormat getOutputFormat() {
		return uiModel.getOutputFormat();
	}

	public void setOutputFormat(L2OutputFormat outputFormat) {
		uiModel.setOutputFormat(outputFormat);
	}

	/**
	 * Reads the output format from the hardware model, unlike getOutputFormat, which returns the
	 * UI model's value.
	 */
	public L2OutputFormat getHWOutputFormat() {
		return hardwareModel.getOutputFormat();
	}

	public Boolean isStreamingEnabled() {
		return uiModel.isStreamingEnabled();
	}

	public Boolean isCalibrated() {
		return uiModel.isCalibrated();
	}

	public L2Power.Source getPowerSource() {
		return uiModel.getPowerSource();
	}

	public L2MeasuredChannel[] getInstrumentChannels() {
		return uiModel.getMeasuredChannels();
	}

	public L2State getInstrumentState() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.getInstrumentState();
	}

	/**
	 * isDirty and isParosDirty report on the UI model's settings and its Paros description.
	 */
	public Boolean isDirty() {
		return uiModel.isDirty();
	}

	public Boolean isParosDirty() {
		return uiModel.isParosDescriptionDirty();
	}

	/**
	 * A listener that is already present is not added twice.
	 */
	@Override
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		synchronized (changelisteners) {
			if (!changelisteners.contains(listener))
				changelisteners.add(listener);
		}
	}

	/**
	 * Each listener gets an event whose property name is the operation's toString and whose old
	 * and new values are null. Listeners run while the list is locked and iterated, so a listener
	 * must not add or remove listeners from inside propertyChange.
	 */
	protected void notifyInstrumentChangeListeners(AbstractLoggerModel.InstrumentOperation operation, boolean override) {
		if (!suppressnotifications || override) {
			synchronized (changelisteners) {
				for (IPropertyChangeListener l : changelisteners)
					l.propertyChange(new PropertyChangeEvent(this, operation.toString(), null, null));
			}
		}
	}

	@Override
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		synchronized (changelisteners) {
			changelisteners.remove(listener);
		}
	}

	@Override
	public String getContainerKey() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hardwareModel.getContainerKey();
	}

	/**
	 * Here and in getModel, getSerialID and getPort, an instrument failure is logged and turned
	 * into a null result.
	 */
	@Override
	public Double getFirmwareVersion() {
		try {
			return hardwareModel.getFirmwareVersion();
		}
		catch (RBRInstrumentException e) {
			debugLogger.error( e.getMessage());
		}
		return null;
	}

	@Override
	public String getHost() {
		return null;
	}

	/**
	 * Joins the model and the serial with a space. A failed lookup shows up as the text null
	 * inside the name.
	 */
	@Override
	public String getInstrumentName() {
		return getModel() + " " + getSerialID();
	}

	@Override
	public String getModel() {
		try {
			return hardwareModel.getModel() ;
		} catch (RBRInstrumentException e) {
			debugLogger.error( e.getMessage() );
		}
		return null;
	}

	@Override
	public String getSerialID() {
		try {
			return hardwareModel.getSerialID();
		}
		catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
		return null;
	}

	public String getPort() {
		try {
			return hardwareModel.getPort();
		}
		catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
		return null;
	}

	@Override
	public void setServiceName(String s) {
		serviceName = s;
	}

	@Override
	public String getServiceName() {
		return this.serviceName;
	}

	@Override
	public boolean isSimulated() {
		return hardwareModel.isSimulated();
	}

	/**
	 * Also decides in initModels whether the factory, Paros and certificate steps run.
	 */
	@Override
	public boolean isSupported() {
		return hardwareModel.isSupported();
	}

	public void setIsSupported(Boolean x) {
		hardwareModel.setIsSupported(x);
	}

	public boolean isVirgin() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.isVirgin();
	}

	public void setIsVirgin(Boolean x) {
		hardwareModel.setIsVirgin(x);
	}

	@Override
	public void setConnected(boolean x) {
		isConnected = x;
	}

	@Override
	public void setConnectionTime(Date time) {
		connectionTime = time;
	}

	@Override
	public void setLocal(boolean x) {
		hardwareModel.setIsLocal(x);
	}

	/**
	 * Sampling period, mode and start and end times are read from and written to the UI model, and
	 * they are what verifyParameters checks.
	 */
	public Duration getLoggingSamplingPeriod() {
		return uiModel.getLoggingSamplingPeriod();
	}

	/**
	 * Minimum period in milliseconds. verifyParameters compares it with the sampling period and
	 * divides it by 1000 for its message.
	 */
	public Integer getMinimumSamplingPeriod() {
		return uiModel.getMinimumSamplingPeriod();
	}

	public void setLoggingSamplingPeriod(Duration samplingPeriod) {
		uiModel.setLoggingSamplingPeriod(samplingPeriod);
	}

	public void setSamplingMode(L2SamplingMode samplingMode) {
		uiModel.setSamplingMode(samplingMode);
	}

	public L2SamplingMode getSamplingMode() {
		 return uiModel.getSamplingMode();
	}

	public LocalDateTime getLoggingEndTime() {
		return uiModel.getLoggingEndTime();
	}

	public void setLoggingEndTime(LocalDateTime loggingEndTime) {
		uiModel.setLoggingEndTime(loggingEndTime);
	}

	public LocalDateTime getLoggingStartTime() {
		return uiModel.getLoggingStartTime();
	}

	public void setLoggingStartTime(LocalDateTime loggingStartTime) {
		uiModel.setLoggingStartTime(loggingStartTime);
	}

	/**
	 * Reads and sets the instrument clock through the hardware model. verifyParameters compares
	 * this clock with the logging end time and with this computer's clock.
	 */
	public LocalDateTime getTime()
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.getTime();
	}

	public void setTime(LocalDateTime time)
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		hardwareModel.setTime(time);
	}

	/**
	 * The battery and memory estimates and the two maximise/minimise helpers are computed from the
	 * UI model's description, not from the one on the instrument.
	 */
	public Double getEstimatedBatteryUsagePercent() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.getEstimatedBatteryUsagePercent(uiModel.getDescription());
	}

	public Double getEstimatedMemoryUsage() throws RBRErrorException, RBRFatalException, RBRWarningException {
		return hardwareModel.getEstimatedMemoryUsage(uiModel.getDescription());
	}

	public Date maximizeLoggingEndTimeForBatteryUsage() throws RBRErrorException, RBRFatalException, RBRWarningException {
		return hardwareModel.maximizeLoggingEndTimeForBatteryUsage(uiModel.getDescription());
	}

	public Integer minimizeSamplingPeriodForBatteryUsage() throws RBRErrorException, RBRFatalException, RBRWarningException {
		return hardwareModel.minimizeSamplingPeriodForBatteryUsage(uiModel.getDescription());
	}

	/**
	 * Narrows the rounded Long to an Integer. The result is null until verifyParameters has set an
	 * estimate.
	 */
	public Integer getScheduleBatteryEstimate() {
		return batteryEstimate == null ? null : batteryEstimate.intValue();
	}

	public String getScheduleCheckText() {
		return parameterCheckText;
	}

	public ParameterCheck getScheduleCheckValue() {
		return parameterCheckValue;
	}

	public Integer getScheduleMemoryEstimate() {
		return memoryEstimate == null ? null : memoryEstimate.intValue();
	}

	/**
	 * Runs the rules in a fixed order, and the first match sets the message and severity. Only the
	 * last two branches update the estimates. The mode rules use the current sampling mode, the
	 * burst count, the interval in milliseconds, and averagingDuration.
	 */
	public void verifyParameters() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// periodMS is the length of one burst in milliseconds, and maxDuration is the span of
		// 65535 samples at the current rate. Both stay null unless some available mode is enabled.
		Integer periodMS = null;
		Duration maxDuration = null;

		if (hasTides() && isTidesEnabled() ||
			hasWaves() && isWavesEnabled() ||
			hasBursting() && isBurstingEnabled() ||
			hasAveraging() && isAveragingEnabled()) {

			// Sampling period narrowed to int milliseconds.
			Integer samplingPeriodMS = (int) getLoggingSamplingPeriod().getMillis();

			if (samplingPeriodMS < 1000) { //Sub-second
				// A sub-second period is looked up in SubSecondPeriod by exact millisecond value.
				// With no match, periodMS and maxDuration stay null.
				for (SubSecondPeriod ssp: SubSecondPeriod.values()) {
					if (ssp.getPeriod().equals(samplingPeriodMS)) {
						// The count is scaled to milliseconds before dividing, so partial seconds
						// are kept. For example, 100 samples at 8 per second gives
						// 100000 / 8 = 12500, so periodMS is 12500.
						periodMS =  (getBurstingCount() * 1000) / ssp.getSamplesPerSecond();
						// At 8 samples per second this is 65535000 / 8 = 8191875 ms, the span of
						// 65535 samples.
						maxDuration = new Duration(65535000L / ssp.getSamplesPerSecond());
						break;
					}
				}
			}

			else {
				// For periods of one second or more, the burst length is count times period, for
				// example 60 × 2000 = 120000 ms.
				periodMS = getBurstingCount() * (int) getLoggingSamplingPeriod().getMillis();
				// The long literal makes the product long. At 1000 ms this gives 65535000 ms,
				// which Joda's Period later shows as 18 h 12 min 15 s, because a millisecond
				// Period does not split out days.
				maxDuration = new Duration(65535L*(int) getLoggingSamplingPeriod().getMillis());
			}
		}

		// Exactly one day (86400000 ms) is allowed; anything longer is forbidden.
		if (getLoggingSamplingPeriod().isLongerThan(new Period(Days.ONE).toStandardDuration())) {
			this.parameterCheckText = SAMPLING_PERIOD_TOO_LARGE;
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getLoggingSamplingPeriod().isShorterThan(new Duration(getMinimumSamplingPeriod().longValue())) && getLoggingSamplingPeriod().isLongerThan(new Duration(999))) {
			this.parameterCheckText = String.format(MIN_SAMPLING_PERIOD, (getMinimumSamplingPeriod()/1000));
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getLoggingSamplingPeriod().isLongerThan(Duration.ZERO) == false) {
			this.parameterCheckText = String.format(Locale.ENGLISH, MIN_SAMPLING_PERIOD, 1);
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getLoggingStartTime().isAfter(getLoggingEndTime())) {
			this.parameterCheckText = START_AFTER_END;
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getLoggingStartTime().equals(getLoggingEndTime())) {
			this.parameterCheckText = START_EQUALS_END;
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getTime().isAfter(getLoggingEndTime())) {
			this.parameterCheckText = CURRENT_AFTER_END;
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.TIDE) && getBurstingInterval() == 0) {
			this.parameterCheckText = TIDAL_MEASUREMENT_PERIOD_IS_ZERO;
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.TIDE) && getBurstingCount() > 65535) {
			// The message shows maxDuration, the span of 65535 samples at the current rate, split
			// into hours, minutes and seconds.
			Period x = new Period(maxDuration.getMillis());
			this.parameterCheckText = String.format(MAX_AVG_DURATION, x.getHours(), x.getMinutes(), x.getSeconds());
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.TIDE) && averagingDuration != null && getLoggingSamplingPeriod().getMillis() > 999 && averagingDuration < (2*getLoggingSamplingPeriod().getMillis())) {
			Period x = new Period(getLoggingSamplingPeriod().getMillis() * 2);
			this.parameterCheckText = String.format(TIDE_DURATION_LESS_THAN_AVG_PERIOD, x.getHours(), x.getMinutes(), x.getSeconds());
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.TIDE) && averagingDuration != null && getLoggingSamplingPeriod().getMillis() > 999 && averagingDuration%getLoggingSamplingPeriod().getMillis() != 0) {
			Period x = new Period(getLoggingSamplingPeriod().getMillis() * ((averagingDuration / getLoggingSamplingPeriod().getMillis()) + 1));
			this.parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL, x.getHours(), x.getMinutes(), x.getSeconds());
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.TIDE) && averagingDuration != null && averagingDuration >= getBurstingInterval()) {
			Period x = new Period(averagingDuration + 1000);
			this.parameterCheckText = String.format(TIDE_SAMPLING_SHORTER_THAN_AVG_DURATION, x.getHours(), x.getMinutes(), x.getSeconds());
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.AVERAGE) && getBurstingInterval() == 0) {
			this.parameterCheckText = AVERAGE_MEASUREMENT_PERIOD_IS_ZERO;
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.AVERAGE) && getBurstingCount() > 65535) {
			Period x = new Period(maxDuration.getMillis());
			this.parameterCheckText = String.format(MAX_AVG_DURATION, x.getHours(), x.getMinutes(), x.getSeconds());
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.AVERAGE) && averagingDuration != null && getLoggingSamplingPeriod().getMillis() > 999 && averagingDuration < (2*getLoggingSamplingPeriod().getMillis())) {
			Period x = new Period(getLoggingSamplingPeriod().getMillis() * 2);
			this.parameterCheckText = String.format(AVG_DURATION_LESS_THAN_AVG_PERIOD, x.getHours(), x.getMinutes(), x.getSeconds());
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.AVERAGE) && averagingDuration != null && getLoggingSamplingPeriod().getMillis() > 999 && averagingDuration%getLoggingSamplingPeriod().getMillis() != 0) {
			Period x = new Period(getLoggingSamplingPeriod().getMillis() * ((averagingDuration / getLoggingSamplingPeriod().getMillis()) + 1));
			this.parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL, x.getHours(), x.getMinutes(), x.getSeconds());
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.AVERAGE) && averagingDuration != null && averagingDuration >= getBurstingInterval()) {
			Period x = new Period(averagingDuration + 1000);
			this.parameterCheckText = String.format(AVG_SAMPLING_SHORTER_THAN_AVG_DURATION, x.getHours(), x.getMinutes(), x.getSeconds());
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.WAVE) && getBurstingInterval() == 0) {
			this.parameterCheckText = WAVE_MEASUREMENT_PERIOD_IS_ZERO;
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.WAVE) && getBurstingCount() > 65535) {
			// WAVE and BURST report the count limit itself rather than a duration.
			this.parameterCheckText = String.format(Locale.ENGLISH, MAX_BST_COUNT, 65535);
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.WAVE) && periodMS < 1000 && !getLoggingSamplingPeriod().isLongerThan(new Duration(999))) {
			Period x = new Period(1 * 1000);
			this.parameterCheckText = String.format(SAMPLING_SHORTER_THAN_BST_DURATION, x.getHours(), x.getMinutes(), x.getSeconds());
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.WAVE) && getBurstingInterval() <= periodMS) {
			Period x = new Period(periodMS + 1000);
			this.parameterCheckText = String.format(SAMPLING_SHORTER_THAN_BST_DURATION, x.getHours(), x.getMinutes(), x.getSeconds());
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.WAVE) && getLoggingSamplingPeriod().isShorterThan(new Duration(getMinimumSamplingPeriod().longValue())) && getLoggingSamplingPeriod().isLongerThan(new Duration(999))) {
			Period x = new Period(getMinimumSamplingPeriod() + 1000);
			this.parameterCheckText = String.format(BST_SHORTER_THAN_MIN_SAMPLING_DURATION, x.getHours(), x.getMinutes(), x.getSeconds());
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.BURST) && getBurstingInterval() == 0) {
			this.parameterCheckText = BURST_MEASUREMENT_PERIOD_IS_ZERO;
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.BURST) && getBurstingCount() > 65535) {
			this.parameterCheckText = String.format(Locale.ENGLISH, MAX_BST_COUNT, 65535);
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.BURST) && periodMS < 1000 && getBurstingInterval() < 1000) {
			Period x = new Period(1 * 1000);
			this.parameterCheckText = String.format(INTERVAL_SHORTER_THAN_BST_DURATION, x.getHours(), x.getMinutes(), x.getSeconds());
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(L2SamplingMode.BURST) && periodMS >= getBurstingInterval()) {
			Period x = new Period(periodMS + 1000);
			this.parameterCheckText = String.format(INTERVAL_SHORTER_THAN_BST_DURATION, x.getHours(), x.getMinutes(), x.getSeconds());
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (containsParos() && !isParosRecognized()) {
			this.parameterCheckText = PAROS_NOT_RECOGNIZED;
			this.parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getTime().isBefore(new LocalDateTime().minusMinutes(5)) || getTime().isAfter(new LocalDateTime().plusMinutes(5))) {
			this.parameterCheckText = CLOCKS_NOT_SYNCED;
			this.parameterCheckValue = ParameterCheck.ERROR;
			// Each estimate below 1 % becomes 0; otherwise it is rounded with Math.round. The
			// usage is fetched from the hardware model twice per estimate here.
			this.batteryEstimate = getEstimatedBatteryUsagePercent() < 1 ? 0 : Math.round(getEstimatedBatteryUsagePercent());
			this.memoryEstimate = getEstimatedMemoryUsage() < 1 ? 0 : Math.round(getEstimatedMemoryUsage());
		} else {
			Double batteryUsage = getEstimatedBatteryUsagePercent();
			Double memoryUsage = getEstimatedMemoryUsage();
			this.batteryEstimate = (batteryUsage < 1) ? 0 : Math.round(batteryUsage);
			this.memoryEstimate = (memoryUsage < 1) ? 0 : Math.round(memoryUsage);

			// Memory is tested before battery. Running out of memory is an ERROR, while running
			// out of battery is only a WARNING.
			if(memoryUsage > 100) {
				// Incremented so an overrun never reads 100 %: a usage of 100.4 rounds to 100 and
				// is shown as 101.
				this.memoryEstimate++;
				this.parameterCheckText = WILL_REQUIRE + " " + this.memoryEstimate + "% " + AVAILABLE_MEMORY + '!';
				this.parameterCheckValue = ParameterCheck.ERROR;
			} else if (batteryUsage > 100) {
				this.batteryEstimate++;
				this.parameterCheckText = WILL_REQUIRE + " " + this.batteryEstimate + "% " + AVAILABLE_BATTERY + '!';
				this.parameterCheckValue = ParameterCheck.WARNING;
			} else {
				this.parameterCheckText = VALID;
				this.parameterCheckValue = ParameterCheck.OKAY;
			}
		}
	}

	public Integer getMemoryUsed() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.getMemoryUsed();
	}

	public void revertSettings() {
		debugLogger.warn("Updating UI from HW");
		uiModel.revertSettings();
	}

	public Boolean writeDescriptionToLogger() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// The UI description is written first. Then the UI model's hardware copy is refreshed from
		// the hardware model, whether or not the write succeeded.
		Boolean success = hardwareModel.writeDescriptionToLogger(uiModel.getDescription());
		uiModel.setHwDescription(hardwareModel.getDescription());
		return success;
	}

	/**
	 * Flag stored for callers. This class only sets and returns it.
	 */
	public void setIsWritingParameters(Boolean x) {
		this.writingParameters = x;
	}

	public Boolean isWritingParamters() {
		return this.writingParameters;
	}

	public void setLoggingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		hardwareModel.setLoggingEnabled(enabled);
		// Override is true, so start and stop changes reach listeners even while notifications are
		// suppressed.
		notifyInstrumentChangeListeners(AbstractLoggerModel.InstrumentOperation.START_STOP_CHANGE, true);
	}

	public boolean isLoggingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.isLoggingEnabled();
	}

	public Object[] getStreamedData(Long fromTimestamp) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.getStreamedData(fromTimestamp);
	}

	public ICalibration[] getCalibrationCoefficients() {
		return uiModel.getCalibrationCoefficients();
	}

	public Boolean setCalibrationCoefficients(ICalibration[] calibrations) throws RBRFatalException, RBRWarningException, RBRErrorException {
		// After writing, the UI model reloads its hardware copy and its coefficients from the
		// hardware model. It also records the written set among the retrieved historical
		// calibrations.
		Boolean success = hardwareModel.setCalibrationCoefficients(calibrations);
		uiModel.setHwDescription(hardwareModel.getDescription());
		uiModel.updateCalibrationCoefficientsFromHWDescription();
		uiModel.addCalibrationToRetrievedHistoricalCalibrations(calibrations);

		return success;
	}

	public Boolean setParosFECalibrationCoefficients() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Writes the UI model's Paros description, then reloads the description from the hardware
		// model.
		Boolean success = hardwareModel.setParosFECalibrationCoefficients(uiModel.getParosDescription());
		uiModel.initParosDescription(hardwareModel.getParosDescription());
		return success;
	}

	public void clearRetrievedHistoricalCalibrations() {
		uiModel.clearRetrievedHistoricalCalibrations();
	}

	public ArrayList<Object[]> getRetrievedHistoricalCalibrations() {
		return uiModel.getRetrievedHistoricalCalibrations();
	}

	public Object[] getHistoricalCalibration(Integer index)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Each fetched entry is also appended to the UI model's retrieved list, which
		// clearRetrievedHistoricalCalibrations empties.
		Object[] calibration = hardwareModel.getHistoricalCalibration(index);
		uiModel.addRetrievedHistoricalCalibration(calibration);
		return calibration;
	}

	public Integer getNumberOfHistoricalCalibrations() {
		return hardwareModel.getNumberOfHistoricalCalibrations();
	}

	public Boolean[] areChannelsCalibrated() {
		return uiModel.areChannelsCalibrated();
	}

	/**
	 * Time of the last streamed data, in milliseconds. It starts 15000 ms before construction.
	 */
	public void setLastDataReceivedTime(Long timeMillis) {
		this.LastStreamDataReceivedTime = timeMillis;
	}

	public Long getLastDataReceivedTime() {
		return this.LastStreamDataReceivedTime;
	}

	public void clearStreamingBuffer() throws RBRFatalException, RBRErrorException, RBRWarningException {
		hardwareModel.clearStreamingBuffer();
	}

	public Object[] sampleAllChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.sampleAllChannels();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		debugLogger.info("NOT IMPLEMENTED");

	}

	/**
	 * Affects only notifications sent without override; see notifyInstrumentChangeListeners.
	 */
	public void suppressNotifications(Boolean suppress) {
		suppressnotifications = suppress;
	}

	/**
	 * This method and the others that log NOT IMPLEMENTED do nothing else, returning null, 0 or
	 * false where a value is needed.
	 */
	@Override
	public Double getCachedDownloadProgress() {
		debugLogger.info("NOT IMPLEMENTED");
		return null;
	}

	@Override
	public Double getDownloadProgress() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.getDownloadProgress();
	}

	public Integer getDownloadTimeRemaining() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.getDownloadTimeRemaining();
	}

	@Override
	public int getRPCPort() {
		debugLogger.info("NOT IMPLEMENTED");
		return 0;
	}

	@Override
	public SleepStatus getSleepStatus() {
		debugLogger.info("NOT IMPLEMENTED");
		return null;
	}

	@Override
	public boolean isLocal() {
		return hardwareModel.getIsLocal();
	}

	@Override
	public boolean isMicroSalinometer() {
		debugLogger.info("NOT IMPLEMENTED");
		return false;
	}

	@Override
	public void setHost(String host) {
		debugLogger.info("NOT IMPLEMENTED");
	}

	@Override
	public void setRPCPort(int port) {
		debugLogger.info("NOT IMPLEMENTED");

	}

	public void setShared(boolean shared) {
		debugLogger.info("NOT IMPLEMENTED");

	}

	@Override
	public void setSleepStatus(SleepStatus status) {
		debugLogger.info("NOT IMPLEMENTED");

	}

	/**
	 * Closes the hardware model's proxy. No other field of this model is reset.
	 */
	@Override
	public void shutdown() {
		debugLogger.info("shutdown()");
		hardwareModel.shutdownProxy();
	}

	/**
	 * With upload enabled, the download is started through startDownloadWithUpload and the bath
	 * name is passed along. Otherwise a plain download is started.
	 */
	private void startInstrumentServerDownload(final boolean expedite,final boolean fullMemory,  final String filePath, final String deploymentName, final String comment )
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(isUploadEnabled()) {
			hardwareModel.startDownloadWithUpload(expedite, filePath, deploymentName, comment, getBathName());
		}
		else {
			hardwareModel.startDownload(expedite, filePath, deploymentName, comment);
		}
	}

	/**
	 * Calls downloadEnded on each registered monitor in list order, with this model as the
	 * argument.
	 */
	public void finishDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {
		for(int i = 0; i < downloadListeners.size(); i++) {
			downloadListeners.get(i).downloadEnded(this);
		}
	}

	public boolean isDownloading() {
		return hardwareModel.isDownloading();
	}

	/**
	 * The arguments are positional. The full path fills filePath, the plain file name fills
	 * deploymentName, and the comment fills comment.
	 */
	public void startDownload(final IDataset dataset, boolean expedite, boolean fullMemory, boolean export) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.startInstrumentServerDownload(expedite, fullMemory,
				dataset.getFileFullPath(),
				dataset.getFilenamePlain(),
				dataset.getComment());
		// The download monitors hear of the end, as those of an L1 logger do.
		Thread monitor = new Thread("L2 download monitor") {
			// Polls every 500 ms until the hardware model reports no download, then tells the
			// monitors. An exception or interrupt is logged, and in that case the monitors are not
			// told.
			public void run() {
				try {
					while (isDownloading()) {
						Thread.sleep(500);
					}
					finishDownload();
				} catch (Exception e) {
					debugLogger.error(e.getMessage());
				}
			}
		};
		// A daemon thread, so a running monitor does not keep the JVM alive.
		monitor.setDaemon(true);
		monitor.start();
	}

	@Override
	public void addDownloadMonitor( IDownloadMonitorListener listener ) {
		// A monitor that is already present is not added twice.
		if (!downloadListeners.contains(listener))
			downloadListeners.add(listener);
	}

	/**
	 * Removes every download monitor, so later downloads end unannounced until new monitors are
	 * added.
	 */
	public void cleanDownloadMonitor() {
		downloadListeners.clear();
	}

	@Override
	public void removeDownloadMonitor(IDownloadMonitorListener listener) {
		downloadListeners.remove(listener);
	}

	/**
	 * Only logs. Setup happens in initialise and setisInitialising.
	 */
	@Override
	public void startup() throws RBRFatalException, RBRErrorException, RBRWarningException, MalformedURLException {
		debugLogger.info("startup - IMPLEMENTED");
	}

	@Override
	public void stopDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {
		hardwareModel.stopDownload();
	}

	@Override
	public void instrumentWarning(InstrumentWarning warning) {
		debugLogger.info("NOT IMPLEMENTED");
	}

	public boolean hasUSBStreaming() {
		return uiModel.hasUSBStreaming();
	}

	public boolean hasSerialStreaming() {
		return uiModel.hasSerialStreaming();
	}

	public boolean hasAveraging() {
		return uiModel.hasAveraging();
	}

	public boolean isTidesEnabled() {
		return uiModel.isTidesEnabled();
	}

	public boolean isAveragingEnabled() {
		return uiModel.isAveragingEnabled();
	}

	/**
	 * Hardware-side averaging flag, which can differ from the UI model's isAveragingEnabled value.
	 */
	public boolean isHWAveragingEnabled() {
		return hardwareModel.isAveragingEnabled();
	}

	/**
	 * Milliseconds. Only verifyParameters reads it.
	 */
	public void setAveragingDuration(Integer averagingDuration) {
		this.averagingDuration = averagingDuration;
	}

	public boolean hasBursting() {
		return uiModel.hasBursting();
	}

	public boolean isWavesEnabled() {
		return uiModel.isWavesEnabled();
	}

	public boolean isBurstingEnabled() {
		return uiModel.isBurstingEnabled();
	}

	/**
	 * Burst count and interval both feed verifyParameters, which treats the interval as
	 * milliseconds.
	 */
	public Integer getBurstingCount() {
		return uiModel.getBurstingCount();
	}

	public Integer getBurstingInterval() {
		return uiModel.getBurstingInterval();
	}

	public Double getInstrumentAltitude() {
		return uiModel.getInstrumentAltitude();
	}

	public void setInstrumentAltitude(Double altitude) {
		uiModel.setInstrumentAltitude(altitude);
	}

	public Double getBurstMeanDepth() {
		return uiModel.getBurstMeanDepth();
	}

	public void setBurstMeanDepth(Double depth) {
		uiModel.setBurstMeanDepth(depth);
	}

	public void setBurstingCount(Integer burstingCount) {
		uiModel.setBurstingCount(burstingCount);
	}

	public void setBurstingInterval(Integer burstingInterval) {
		uiModel.setBurstingInterval(burstingInterval);
	}

	public boolean hasFastSampling() {
		return uiModel.hasFastSampling();
	}

	public Double getExternalPower() {
		return uiModel.getExternalPower();
	}

	public Double getInternalPower() {
		return uiModel.getInternalPower();
	}

	public void setInternalPower(Double internalPower) {
		uiModel.setInternalPower(internalPower);
	}

	/**
	 * Asks the hardware model for a fresh power value for the given key.
	 */
	public Double getUpdatedPowerValue(LoggerCommands.Key key) throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hardwareModel.getUpdatedPowerValue(key);
	}

	public String getBathName() {
		return bathName;
	}

	public void setBathName(String bathName) {
		this.bathName = bathName;
	}

	public Boolean isUploadEnabled() {
		return isUploadEnabled;
	}

	public void setUploadEnabled(Boolean isUploadEnabled) {
		this.isUploadEnabled = isUploadEnabled;
	}

	public Double getUploadProgress() {
		return uploadProgress;
	}

	public void setUploadProgress(Double uploadProgress) {
		this.uploadProgress = uploadProgress;
	}

	/**
	 * Reports the flag that stopUpload sets and enableUpload clears.
	 */
	public Boolean isUploadCancelled() {
		return cancelUpload;
	}

	public void enableUpload() {
		cancelUpload = false;
	}

	public void stopUpload() {
		cancelUpload = true;
	}

	public Integer getUploadTimeRemaining() {
		return this.uploadTimeRemaining;
	}

	public void setUploadTimeRemaining(Integer timeRemaining) {
		this.uploadTimeRemaining = timeRemaining;
	}

	/**
	 * Pairs calibration i with channel i, so the channel array must be at least as long as the
	 * coefficient array. A channel is due when its calibration time is older than now minus its
	 * interval in months. For example, a channel calibrated 13 months ago with a 12-month interval
	 * gives true, and a null or zero interval gives false.
	 */
	public Boolean[] isCalibrationRequired() {
		ICalibration[] calibrations = getCalibrationCoefficients();
		L2MeasuredChannel[] channels = getInstrumentChannels();
		Boolean[] calibrationRequired = new Boolean[calibrations.length];

		for (int i = 0; i < calibrations.length; i++) {
			LocalDateTime calTime = ((AbstractL2Calibration) calibrations[i]).getCalibrationTime();
			LocalDateTime now = new LocalDateTime();
			Integer interval = channels[i].getType().getCalibrationInterval();
			if (interval != null && interval != 0)
				calibrationRequired[i] = calTime.isBefore(now.minusMonths(interval));
			else
				calibrationRequired[i] = false;
		}

		return calibrationRequired;
	}

	public Boolean containsParos() {
		return uiModel.containsParos();

	}

	public Boolean hasTides() {
		return uiModel.hasTides();
	}

	public Boolean hasWaves() {
		return uiModel.hasWaves();
	}

	public Boolean hasFastTides() {
		return uiModel.hasFastTides();
	}

	public Boolean hasFastWaves() {
		return uiModel.hasFastWaves();
	}

	public Boolean hasFastAveraging() {
		return uiModel.hasFastAveraging();
	}

	public Boolean hasFastBursting() {
		return uiModel.hasFastBursting();
	}

	/**
	 * Without a Paros sensor, the serial is null, setting it is ignored, and isParosRecognized
	 * returns false.
	 */
	public String getParosSerialNumber() {
		if (containsParos())
			return uiModel.getParosSerialNumber();
		return null;
	}

	public void setParosSerialNumber(String parosSerialNumber) {
		if (containsParos())
			uiModel.setParosSerialNumber(parosSerialNumber);
	}

	public Boolean isParosRecognized() {
		if (containsParos())
			return uiModel.isRecognized();
		return false;
	}

	/**
	 * Direct access to the underlying models. The factory model is null for unsupported
	 * instruments.
	 */
	public L2UIModel getUIModel() {
		return uiModel;
	}

	public L2HardwareModel getHWModel() {
		return hardwareModel;
	}

	public L2FactoryModel getFactoryModel() {
		return factoryModel;
	}

	public boolean wasDownloadCanceled() {
		return hardwareModel.wasDownloadCanceled();
	}

	public Boolean isContinuousSamlingEnabled() {
		return uiModel.isContinuousSamplingEnabled();
	}

	/**
	 * While no value is stored, a read captures the current sampling period. Later reads return
	 * that stored value, even after the period changes.
	 */
	public Duration getPreviousSamplingPeriod() {
		if (previousSamplingPeriod == null) this.previousSamplingPeriod = getLoggingSamplingPeriod();
		return previousSamplingPeriod;
	}

	public void setPreviousSamplingPeriod(Duration previousSamplingPeriod) {
		this.previousSamplingPeriod = previousSamplingPeriod;
	}



	/**
	 * The dataset is only stored here. startDownload takes its own dataset argument.
	 */
	public void setDataset(IDataset dataset) {
		this.dataset = dataset;
	}

	public IDataset getDataset() {
		return dataset;
	}

	@Override
	public void setINStatContainer(INStatContainer container) {
	}

	/**
	 * Drives the certificate prompt in initModels.
	 */
	public boolean wasFirmwareUpdated() {
		return hardwareModel.wasFirmwareUpdated();
	}

	public void setStartNow(Boolean startNow) {
		uiModel.setStartNow(startNow);
	}

	public Boolean getStartNow() {
		return uiModel.getStartNow();
	}

	public String getErrorMessage() {
		return hardwareModel.getErrorMessage();
	}
}
