/*
 * Client-side model for one connected logger instrument. It wraps a hardware model, which talks to
 * the instrument through an L1Proxy, and a UI model, which holds the values the user is editing.
 * Most getters and setters simply forward to one of the two models. initialise must run before
 * nearly everything else, because it builds the proxy, both models and the warning handler that
 * the other methods dereference. Setters change only the UI model and mark the model dirty;
 * writeLoggerConfiguration copies UI values to the hardware model and sends them, while
 * readLoggerConfiguration reads from the device and copies back. Around this the model runs a
 * download monitor thread, an automatic download schedule thread, an outgoing streaming socket and
 * warning dialogs.
 */
package com.jalrivio.ruskin.core.logger;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.core.InstrumentWarning;
import com.jalrivio.ruskin.core.InstrumentWarningListener;
import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.core.microsalinometer.ClientMSModel;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.instrument.DownloadRunnable;
import com.jalrivio.ruskin.preferences.DownloadIntervalPreference;
import com.jalrivio.ruskin.server.rbrinstrument.logger.L1ServerModel;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.PlatformUI;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * Receives instrument warnings through the handler that initialise creates; its JFace
 * property-change callback only writes a log line.
 */
public class ClientLoggerModel implements IPropertyChangeListener, IInstrument, InstrumentWarningListener {
	/**
	 * Preference store holding per-instrument keys formed by prefixing the serial ID, such as the
	 * outgoing stream port that readConfiguration writes and closeDataStreamSocket reads back.
	 */
	IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	private Logger debugLogger = Log4JLogger.getClientLogger();
	private Logger instrumentLogger = Log4JLogger.getInstrumentLogger();
	/**
	 * Log4j logger that writes to the outgoing data stream socket. It is null whenever no socket
	 * is open, and closeDataStreamSocket and sendDataToTelnetPort both use it as their lock
	 * object.
	 */
	private Logger streamingLogger;

	/**
	 * Listeners that finishDownload tells when a download has ended; addDownloadMonitor keeps the
	 * entries unique.
	 */
	private List<IDownloadMonitorListener> downloadListeners = new ArrayList<IDownloadMonitorListener>();
	private ClientMSModel msModel;
	ArrayList<InstrumentWarningListener> warninglisteners;

	/**
	 * Local copy of the initialising flag; isInitialising() reads the UI model instead, and
	 * shutdown sets this field to null.
	 */
	private Boolean isInitialising;
	/**
	 * True from the moment a warning dialog is queued until the user closes it, so a second
	 * warning arriving in that window is only logged.
	 */
	private Boolean instrumentWarningActive = false;

	// status
	private String serviceName;

	// connection
	private String host;
	private int port;
	private Date connectionTime;
	Thread downloadMonitorThread;
	/**
	 * The support class for alerting listeners of our changes.
	 */
	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	private LocalDateTime recentloggertime;
	public InstrumentWarningHandler iwh;

	private HWLoggerModel hw_model;
	private UILoggerModel ui_model;
	/**
	 * Set by each setter that changes a UI-model value and cleared by reading, writing or
	 * mirroring the configuration, so it marks edits not yet copied to the hardware model.
	 */
	private Boolean dirty = false;
	/**
	 * Bytes of sample data in the last transferred download, excluding the memory header; reset to
	 * 0 whenever logging is started or stopped.
	 */
	private int memorydownloadlength = 0;

	private SleepStatus sleepStatus;

	/**
	 * Whether the device is considered connected.
	 */
	private boolean isconnected;
	private boolean pauseloggerduringdownload = false;
	/** Field that stores the download progress having been already fetched */
	private Double cachedDownloadProgress = 0d;

	/**
	 * Epoch milliseconds when threshold stream data last arrived, starting 15 seconds (15 * 1000
	 * ms) before this object was created.
	 */
	private Long LastThresholdStreamDataReceived = (System.currentTimeMillis() - (15 * 1000));

	private Boolean[] recalibrationRequired;

	/**
	 * Current automatic download thread; null before the first schedule and after
	 * clearDownloadSchedule.
	 */
	DownloadScheduleThread downloadScheduleThread;

	Boolean isDownloadScheduleEnabled = false;

	DownloadScheduleThread.ScheduleOptions downloadScheduleOption;
	RBRFileTypeID[] downloadScheduleSelectedExportTypes;

	private String bathName;

	private Boolean isUploadEnabled = true;
	private Double uploadProgress = 0.0;
	/**
	 * Upload cancellation flag: stopUpload sets it, enableUpload clears it, and isUploadCancelled
	 * reports it to whatever code runs the upload.
	 */
	private Boolean cancelUpload = false;

	private Integer uploadTimeRemaining = 0;

	String valueFormat7 = "%.7f";
	String valueFormat5 = "%.5f";
	String valueFormat4 = "%.4f";
	private Boolean isDataSocketOpen = false;
	private String openDataStreamSocketErrorMessage;
	private HashMap initialMap;
	/**
	 * Server-side model taken from the constructor argument; initialise wraps it in the L1Proxy
	 * that the hardware model uses.
	 */
	private L1ServerModel server;
	private IDataset dataset;
	/**
	 * Optional source of the NStat value; getNStat falls back to 1 while this is null.
	 */
	private INStatContainer nstateContainer;

	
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
		return uploadTimeRemaining;

	}

	public void setUploadTimeRemaining(Integer uploadTimeRemaining) {
		this.uploadTimeRemaining = uploadTimeRemaining;
	}

	public void setisDataSocketOpen(Boolean isDataSocketOpen) {
		this.isDataSocketOpen = isDataSocketOpen;
	}

	public Boolean isDataSocketOpen() {
		return this.isDataSocketOpen;
	}

	public String getOutgoingSocketErrorMessage() {
		return this.openDataStreamSocketErrorMessage;
	}

	/**
	 * Obtains a streaming logger for the given port from Log4JLogger, closing any earlier one
	 * first so that only one is held at a time. The open flag is set only when a non-null logger
	 * comes back. On any exception the logger stays null, the flag stays false, and the message is
	 * kept for getOutgoingSocketErrorMessage.
	 */
	public void openDataStreamSocket(Integer port) {

		// close the last usage of the streaming logger
		if (streamingLogger != null) {

			this.closeDataStreamSocket();
		}

		try {
			streamingLogger = Log4JLogger.getStreamingLogger(port);
			if (streamingLogger != null) {
				setisDataSocketOpen(true);
			}
		} catch (IOException e) {
			streamingLogger = null;
			setisDataSocketOpen(false);
			debugLogger.error(e.getMessage());
			openDataStreamSocketErrorMessage = e.getMessage();

		} catch (Exception e) {
			streamingLogger = null;
			setisDataSocketOpen(false);
			debugLogger.error(e.getMessage());
			openDataStreamSocketErrorMessage = e.getMessage();
		}

	}

	public void closeDataStreamSocket() {
		// With no logger held there is nothing to close, so only the open flag is cleared.
		if (this.streamingLogger == null) {
			this.setisDataSocketOpen(false);
			return;
		}
		// Locks the same logger object that sendDataToTelnetPort locks, so a write already in
		// progress finishes before the reference is dropped and the stream closed.
		synchronized (this.streamingLogger) {
			this.setisDataSocketOpen(false);
			if (streamingLogger != null) {

				streamingLogger = null;
				// Closes the port stored under the serial ID key, not the port that was passed to
				// openDataStreamSocket. The two match when readConfiguration opened the socket,
				// because it stores the port before opening.
				Log4JLogger.closeStreamingLogger(store
						.getInt(this.getSerialID() + "OUTGOING_SOCKET_DATA_STREAM"));
			}
		}
	}

	/**
	 * Records when threshold stream data last arrived, in the same epoch milliseconds as the
	 * field's initial value.
	 */
	public void setThresholdDataReceivedTime(Long time) {
		this.LastThresholdStreamDataReceived = time;
	}

	public Long getThresholdDataReceivedTime() {
		return this.LastThresholdStreamDataReceived;
	}

	/**
	 * Creates a new model bound to a particular instrument.
	 * 
	 */
	ClientLoggerModel(String host, int port) {
		// Records only the address; server stays null, and no models exist until initialise runs.
		this.host = host;
		this.port = port;
	}

	/**
	 * The server object is cast to L1ServerModel, so passing any other type throws
	 * ClassCastException here; the map is only stored.
	 */
	public ClientLoggerModel(Object serverObject, HashMap initialMap) {
		this.initialMap = initialMap;
		this.server = (L1ServerModel) serverObject;

	}

	/**
	 * Creates the proxy and the hardware and UI models of this instrument.
	 * 
	 * @throws MalformedURLException
	 * 
	 * @throws RBRErrorException
	 * @throws RBRFatalException
	 */

	public void initialise() throws RBRFatalException, RBRErrorException, RBRWarningException, MalformedURLException {

		// Order matters here. The hardware model needs the proxy, the UI model is built from the
		// hardware model, and the warning handler is created last and subscribed to this object so
		// that instrumentWarning receives its warnings. Until this runs, hw_model and ui_model are
		// null and the forwarding methods throw NullPointerException.
		L1Proxy proxy = new L1Proxy(server);

		/*
		 * Create the deployment model bound to the given proxy.
		 */
		hw_model = new HWLoggerModel(proxy);

		/*
		 * Bind it to the UI model.
		 */
		ui_model = new UILoggerModel(hw_model);

		/* create the instrument warning handler */
		iwh = new InstrumentWarningHandler();
		/*
		 * Subscribe to instrument warnings.
		 */
		iwh.addInstrumentWarningListener(this);
	}

	public void startup() throws RBRFatalException, RBRErrorException, RBRWarningException, MalformedURLException {

	}

	public HWLoggerModel getDeploymentModel() {
		return this.hw_model;
	}

	public void suppressNotifications(Boolean suppress) {
		ui_model.suppressNotifications(suppress);
	}

	/**
	 * Read the latest configuration from the associated L1Proxy and mirrors
	 * this to the UI model.
	 * 
	 * @throws RBRErrorException
	 * @throws RBRWarningException
	 * @throws RBRFatalException
	 */
	public void readLoggerConfiguration() throws RBRFatalException, RBRErrorException, RBRWarningException {

		// Refreshes the hardware model from the device first, so the copy made below reflects the
		// values the device currently holds.
		hw_model.readFromProxy();

		/*
		 * Sync the UI with retrieved configuration.
		 */
		if (ui_model.isSupported()) {
			// Only supported firmware gets its values copied into the UI model and its schedule
			// checked; otherwise the UI model is left as it was and a warning is logged.
			mirrorHWToUI();
			checkSchedule();
		} else {
			instrumentLogger.warn("Unsupported f/w version in this instrument");
		}

		// Cleared on the unsupported path too, so after any read no pending edits are flagged.
		dirty = false;
	}

	public void checkAutomaticDownload() {
		// The preference is keyed by serial ID. When automatic scheduling is set,
		// startDownloadSchedule replaces any running schedule thread with one built from the
		// stored option, export types, speed and directory.
		DownloadIntervalPreference prefs = new DownloadIntervalPreference(this.getSerialID());
		if (prefs.isAutomaticSchedule()) {
			startDownloadSchedule(prefs.getScheduleOption(), prefs.getExportTypes(), prefs.isFullSpeed(),
					prefs.getFileDirectory());
		} else {
			return;
		}
	}

	/**
	 * Mirrors the current user's selected configuration to the underlying
	 * L1Proxy and then sends the model configuration to the device.
	 * 
	 * @throws RBRErrorException
	 * @throws RBRWarningException
	 * @throws RBRFatalException
	 */
	public void writeLoggerConfiguration() throws RBRFatalException, RBRErrorException, RBRWarningException {

		/* Sync the model with the current UI configuration. */
		mirrorUIToHW();

		/* Now send the new configuration to the hardware. */
		hw_model.writeToProxy();

		// mirrorUIToHW has already cleared the flag, so it is false after this method even when
		// writeToProxy throws.
		dirty = false;
	}

	/*
	 * Will copy the currently configured setting from the hardware to the UI.
	 */
	public void mirrorHWToUI() {

		debugLogger.warn("Updating UI from HW");
		// Copies the hardware model into the UI model. This method does not call readFromProxy, so
		// it copies whatever the hardware model last read.
		ui_model.updateFields(hw_model);
		try {
			this.ui_model.checkSchedule();
		} catch (RBRInstrumentException e) {
			// A failed schedule check is treated as a lost connection: the model is marked
			// disconnected and the error is logged rather than thrown.
			this.setConnected(false);
			debugLogger.error("Code fault: " + e.getSeverity() + ":" + e.getMessage());
		}
		dirty = false;
	}

	/*
	 * Will copy the currently configured setting from the UI to the hardware.
	 */
	void mirrorUIToHW() {

		// Clears dirty although nothing has reached the device yet; writeLoggerConfiguration sends
		// the values right after calling this.
		hw_model.updateFields(ui_model);
		dirty = false;
	}

	public void setConnected(boolean isconnected) {
		// Set by callers and by mirrorHWToUI when a schedule check fails; isConnected returns it
		// without asking the device, whereas isHardwareConnected asks the hardware model.
		this.isconnected = isconnected;
	}

	boolean isConnected() {
		return this.isconnected;
	}

	public Boolean isHardwareConnected() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hw_model.isHardwareConnected();
	}

	public Integer getConnectionSpeed() {
		Integer speed = null;
		// Returns null instead of throwing when the UI model fails, so callers must handle a null
		// speed.
		try {
			speed = ui_model.getConnectionSpeed();
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getSeverity() + ":" + e.getMessage());
		}
		return speed;
	}

	public void setConnectionSpeed(Integer speed) throws RBRFatalException, RBRWarningException, RBRErrorException {
		try {
			// dirty is set before the call, so it stays true even when the UI model rejects the
			// speed; the exception is logged and then rethrown.
			dirty = true;
			ui_model.setConnectionSpeed(speed);
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getSeverity() + ":" + e.getMessage());
			throw e;
		}
	}

	public Integer getFactoryDefaultConnectionSpeed() {
		Integer speed = null;
		// Like getConnectionSpeed, this logs a failure and returns null.
		try {
			speed = ui_model.getFactoryDefaultConnectionSpeed();
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getSeverity() + ":" + e.getMessage());
		}
		return speed;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setLoggingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Goes straight to the proxy rather than the UI model, so it reaches the device at once
		// and does not mark the model dirty.
		hw_model.getProxy().setLoggingEnabled(enabled);
		// Tells the UI model's instrument change listeners that logging was started or stopped.
		this.ui_model.notifyInstrumentChangeListeners(AbstractLoggerModel.InstrumentOperation.START_STOP_CHANGE, true);

		// A start or stop makes the last download length stale, so getMemoryDownloaded reports 0
		// until the next transferDownload.
		this.memorydownloadlength = 0;
	}

	public boolean isLoggingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.getProxy().isLoggingEnabled();
	}

	public void setLoggingEndTime(LocalDateTime time) throws RBRFatalException, RBRErrorException, RBRWarningException {

		// This setter and the ones like it below change only the UI model and mark it dirty; the
		// device sees the value only after writeLoggerConfiguration.
		dirty = true;
		ui_model.setLoggingEndTime(time);
	}

	public void setLoggingStartTime(LocalDateTime time) throws RBRFatalException, RBRErrorException,
			RBRWarningException {

		dirty = true;
		ui_model.setLoggingStartTime(time);
	}

	public void setLoggingSamplingPeriod(Duration period) throws RBRFatalException, RBRErrorException,
			RBRWarningException {

		dirty = true;
		ui_model.setLoggingSamplingPeriod(period);
	}

	public Duration getLoggingSamplingPeriod() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Getters such as this read the UI model, so they return pending edits rather than what
		// the device last reported; the HW-named variants read the hardware model.
		return ui_model.getLoggingSamplingPeriod();
	}

	public LocalDateTime getLoggingEndTime() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getLoggingEndTime();
	}

	public LocalDateTime getLoggingStartTime() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getLoggingStartTime();
	}

	/**
	 * Returns the minimum sampling period of the instrument in whole seconds.
	 * 
	 * @return the minimum sampling period in seconds
	 * @throws RBRWarningException
	 * @throws RBRErrorException
	 * @throws RBRFatalException
	 */
	public int getMinimumIntegerSamplingPeriod() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getMinimumIntegerSamplingPeriod();
	}

	/**
	 * Sets the given time on the underlying device.
	 * 
	 * @throws RBRWarningException
	 * @param time
	 *            the time to set
	 * @throws RBRErrorException
	 * @throws RBRFatalException
	 */
	public void setTime(LocalDateTime time) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Unlike the logging setters, the time goes to the hardware model directly and does not
		// mark the model dirty.
		hw_model.setTime(time);
	}

	/**
	 * Returns the current time of the device.
	 * 
	 * @throws RBRWarningException
	 * 
	 * @return a LocalDateTime
	 * @throws RBRErrorException
	 * @throws RBRFatalException
	 */
	public LocalDateTime getTime() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.getTime();
	}

	public void checkSchedule() throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.ui_model.checkSchedule();
	}

	public Integer getScheduleBatteryEstimate() {
		return ui_model.getScheduleBatteryEstimate();
	}

	public String getScheduleCheckText() {
		return ui_model.getScheduleCheckText();
	}

	public Schedule getScheduleCheckValue() {
		return ui_model.getScheduleCheckValue();
	}

	public Integer getScheduleMemoryEstimate() {
		return ui_model.getScheduleMemoryEstimate();
	}

	public String getModel() {
		try {
			// Returns null when the UI model fails, after logging the severity and message.
			return ui_model.getModel();
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getSeverity() + ":" + e.getMessage());
			return null;
		}
	}

	public String getSerialID() {

		try {
			// Returns null on failure, so values built from the serial ID, such as preference keys
			// and getInstrumentName, then contain the text null.
			return ui_model.getSerialID();
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getSeverity() + ":" + e.getMessage());
			return null;
		}
	}

	public MeasuredChannel[] getInstrumentChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getInstrumentChannels();
	}

	public Boolean isCalibrated() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.isCalibrated();
	}

	/**
	 * Sets the user calibration coefficients for this instument model.
	 * 
	 * @param coefficients
	 *            the list of coefficients
	 * @throws RBRWarningException
	 * @throws RBRFatalException
	 * @throws RBRErrorException
	 */
	public void setCalibrationCoefficients(ICalibration[] coefficients) throws RBRFatalException, RBRWarningException,
			RBRErrorException {
		ui_model.setCalibrationCoefficients(coefficients);
	}

	public void setCondCorrCoefficients(Double[] coefficients) throws RBRFatalException, RBRWarningException, RBRErrorException {
		ui_model.setCondCorrCoefficients(coefficients);
	}
	/**
	 * Returns the user calibration coefficients for this instrument model.
	 * 
	 * @return the list of coefficients
	 * @throws RBRWarningException
	 * @throws RBRFatalException
	 * @throws RBRErrorException
	 */
	public ICalibration[] getCalibrationCoefficients() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getCalibrationCoefficients();
	}

	/**
	 * Get the time of the most recent calibration.
	 * 
	 * @throws RBRWarningException
	 * @throws RBRErrorException
	 * @throws RBRFatalException
	 */
	public LocalDateTime getMostRecentCalibrationTime() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.getMostRecentCalibrationTime();
	}

	/**
	 * Get the given episode of the calibration history.
	 * 
	 * @throws RBRWarningException
	 * @throws RBRErrorException
	 * @throws RBRFatalException
	 */
	public Object[] getCalibrationEpisode(Integer episodeNumber) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getCalibrationEpisode(episodeNumber);
	}

	public HashMap<Integer, Object[]> getRetrievedCalibrationEpisodes() {
		return ui_model.getRetrievedCalibrationEpisodes();
	}

	public void clearRetrievedCalibrationEpisodes() {
		ui_model.clearRetrievedCalibrationEpisodes();
	}

	/**
	 * Get the number of calibration episodes in the calibration history.
	 * 
	 * @throws RBRWarningException
	 * @throws RBRErrorException
	 * @throws RBRFatalException
	 */
	public Integer getCalibrationHistoryNumberOfEpisodes() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.getCalibrationHistoryNumberOfEpisodes();
	}

	/**
	 * Get the instrument state value of the logger.
	 * 
	 * @throws RBRWarningException
	 * @throws RBRErrorException
	 * @throws RBRFatalException
	 * 
	 */
	public Integer getInstrumentStateValue() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.getInstrumentStateValue();
	}

	/**
	 * Get the instrument state of the logger.
	 * 
	 * @throws RBRWarningException
	 * @throws RBRErrorException
	 * @throws RBRFatalException
	 * 
	 */
	public RBRInstrumentState getInstrumentState() throws RBRFatalException, RBRErrorException, RBRWarningException {

		// Converts the raw number from the hardware model with RBRInstrumentState.hexToState;
		// getInstrumentStateValue returns that number unconverted.
		return RBRInstrumentState.hexToState(hw_model.getInstrumentStateValue());
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return this.serviceName;
	}

	public Double getFirmwareVersion() {
		try {
			// Returns null when the UI model fails.
			return ui_model.getFirmwareVersion();
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getSeverity() + ":" + e.getMessage());
			return null;
		}
	}

	public Integer getInstrumentSampleLatency() {
		try {
			// Returns null when the UI model fails.
			return ui_model.getInstrumentSampleLatency();
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getSeverity() + ":" + e.getMessage());
			return null;
		}
	}

	public String getInstrumentName() {
		// Joins model and serial ID with one space; a failed lookup shows up as the text null in
		// its place.
		return this.getModel() + " " + this.getSerialID();
	}

	public Integer getMemoryFree() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// The free, used and stored memory counts come from the proxy on each call rather than
		// from either model.
		return hw_model.getProxy().getMemoryFree();
	}

	public Integer getMemorySamplesStored() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.getProxy().getMemorySamplesStored();
	}

	public String getMemoryType() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getMemoryType();
	}

	public Integer getMemoryUsed() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.getProxy().getMemoryUsed();
	}

	public Integer getMemoryHeaderLength() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getMemoryHeaderLength();
	}

	public Boolean hasBatteryVoltage() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.getProxy().hasBatteryVoltage();
	}

	public Integer getBatteryVoltage() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.getProxy().getBatteryVoltage();
	}

	public void clearStreamingBuffer() throws RBRFatalException, RBRErrorException, RBRWarningException {
		hw_model.getProxy().clearStreamingBuffer();
	}

	public Double getEstimatedBatteryUsageConsumption() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getEstimatedBatteryUsageConsumption();
	}

	/**
	 * Returns whether RS485 is enabled according to the UI model.
	 * 
	 * @throws RBRFatalException
	 * @throws RBRErrorException
	 * @throws RBRWarningException
	 */
	public Boolean isRS485Enabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.isRS485Enabled();
	}

	public Double getEstimatedBatteryUsagePercent() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getEstimatedBatteryUsagePercent();
	}

	public Double getMinimumWinVersionRequired() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getMinimumWinVersionRequired();
	}

	public Boolean hasMinimumWinVersionRequired() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.hasMinimumWinVersionRequired();
	}

	public Object[] getSampleAllChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.getProxy().getSampleAllChannels();
	}

	public Object[] getSampleSingleChannel(int channel) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.getProxy().getSampleSingleChannel(channel);
	}

	public Object[] getHWStreamedData(Long milliseconds) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.getProxy().getStreamedData(milliseconds);
	}

	public Object[] getHWStreamedWaveBurstData(Long milliseconds) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.getProxy().getStreamedWaveBurstData(milliseconds);
	}

	public Object[] getHWCachedSampleAllChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.getProxy().getCachedSampleAllChannels();
	}

	public Integer getHWTimeTillSleep() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hw_model.getProxy().getTimeTillSleep();
	}

	public Boolean isHWCurrentlyStreaming() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.getProxy().isCurrentlyStreaming();
	}

	private void startInstrumentServerDownload(boolean expedite, boolean fullMemory) throws RBRFatalException,
			RBRErrorException, RBRWarningException {

		if (!fullMemory) {
			// fullMemory picks startDownloadFullMemory over startDownload; expedite is passed on
			// unchanged to either.
			hw_model.getProxy().startDownload(expedite);

		} else {
			hw_model.getProxy().startDownloadFullMemory(expedite);
		}

	}

	/**
	 * Starts a download from the device and a thread that monitors it.
	 */
	public void startDownload(IDataset dataset, boolean expedite, boolean fullMemory, boolean export)
			throws RBRFatalException, RBRErrorException, RBRWarningException {

		// Get the current start and end time of the logger job
		LocalDateTime currentTime = getDeploymentModel().getLoggingStartTime();
		LocalDateTime endTime = getDeploymentModel().getLoggingEndTime();

		// The start time, end time and state are read before the device download begins, and this
		// snapshot is handed to DownloadRunnable.
		RBRInstrumentState instrumentState = getInstrumentState();
		// The device download starts before the monitor thread exists, so if it throws, no thread
		// is created.
		startInstrumentServerDownload(expedite, fullMemory);
		// The dataset is cast to RuskinDataset, so any other IDataset implementation throws
		// ClassCastException before the thread starts. The thread is kept so that stopDownload can
		// interrupt it.
		downloadMonitorThread = new Thread(new DownloadRunnable(this, (RuskinDataset) dataset, expedite,
				fullMemory, export, currentTime, endTime, instrumentState));

		downloadMonitorThread.start();

	}

	public void finishDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {

		// Calls downloadEnded on each registered listener in registration order, passing this
		// model.
		for (int i = 0; i < downloadListeners.size(); i++) {
			IDownloadMonitorListener listener = downloadListeners.get(i);
			listener.downloadEnded(this);
		}

	}

	/**
	 * Stops an ongoing download from the device.
	 */
	public void stopDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Stops the device side first and then interrupts the monitor thread. startDownload must
		// have run before, because downloadMonitorThread is null until then.
		hw_model.getProxy().stopDownload();
		downloadMonitorThread.interrupt();
	}

	public byte[] transferDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {
		byte[] b = hw_model.getProxy().transferDownload();
		// Stores the payload length without the header, which is read from the UI model on each
		// call: 4096 bytes returned with a 96-byte header gives 4000.
		this.memorydownloadlength = b.length - this.getMemoryHeaderLength();
		return b;
	}

	public Integer getMemoryDownloaded() {
		return this.memorydownloadlength;
	}

	public void setLocal(boolean local) {
		// Applied to both models so they agree; isLocal reads only the UI model.
		ui_model.setLocal(local);
		hw_model.setLocal(local);
	}

	public boolean isLocal() {
		return ui_model.isLocal();
	}

	public boolean isSimulated() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.isSimulated();
	}

	public void setConnectionTime(Date date) {
		this.connectionTime = date;
	}

	public Date getConnectionTime() {
		return this.connectionTime;
	}

	public Double[] getCondCorrCoefficients() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getCondCorrCoefficients();
	}

	public Double[] getHWCondCorrCoefficients() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.getCondCorrCoefficients();
	}

	public boolean supportsCondCorr() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hw_model.supportsCondCorr();
	}

	public boolean hasCondCorrCoefficients() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hw_model.hasCondCorrCoefficients();
	}

	public boolean isKeptAwake() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// UI-model value; isHWKeptAwake gives the hardware model's value.
		return ui_model.isKeptAwake();
	}

	public boolean isHWKeptAwake() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.isKeptAwake();
	}

	public boolean isShared() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Both isShared and isHWShared read the hardware model, so they return the same value.
		return this.hw_model.isShared();
	}

	public boolean isHWShared() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.isShared();
	}

	public Boolean hasStreaming() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.hasStreaming();
	}

	public boolean isStreamingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.isStreamingEnabled();
	}

	public void setStreamingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {

		dirty = true;
		// UI-model setting only; isStreamingEnabledHW reports the hardware model's value, and
		// isHWCurrentlyStreaming asks the proxy whether streaming is under way.
		ui_model.setStreamingEnabled(enabled);
	}

	public void setRS485Enabled(Boolean enabled) {
		dirty = true;
		ui_model.setRS485Enabled(enabled);
	}

	public boolean isStreamingEnabledHW() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.isStreamingEnabled();
	}

	/**
	 * Returns the download progress as a percentage. If the instrument fails
	 * to supply a new value for download progress, this method will return a
	 * cached value, meaning that callers will likely see a repeated value.
	 * 
	 * @throws RBRWarningException
	 * @throws RBRErrorException
	 * @throws RBRFatalException
	 * 
	 */
	public Double getDownloadProgress() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// The hardware model reports a fraction, and null means it has no new value.
		Double progress = hw_model.getDownloadProgress();

		if (progress == null) {
			/* return the cache */
			return cachedDownloadProgress;
		}

		// Converts the fraction to percent and caches it for getCachedDownloadProgress: 0.375
		// becomes 37.5.
		cachedDownloadProgress = progress * 100;

		return cachedDownloadProgress;
	}

	/**
	 * Returns the last cached download progress. This may be used to reduce the
	 * number of calls made to this object's getDownloadProgress() method.
	 * 
	 */
	public Double getCachedDownloadProgress() {

		return cachedDownloadProgress;
	}

	public Integer getDownloadTimeRemaining() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hw_model.getDownloadTimeRemaining();
	}

	public Integer getMemoryCapacity() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getMemoryCapacity();
	}

	public Boolean has6HzProfiling() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.has6HzProfiling();
	}

	public boolean is6HzProfilingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.is6HzProfilingEnabled();
	}

	public void set6HzProfilingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		dirty = true;
		ui_model.set6HzProfilingEnabled(enabled);
	}

	public boolean isPowerAlwaysOnEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.isPowerAlwaysOnEnabled();
	}

	public void setPowerAlwaysOnEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		dirty = true;
		ui_model.setPowerAlwaysOnEnabled(enabled);
	}

	public void setAutomaticPowerOnEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		dirty = true;
		ui_model.setAutomaticPowerOnEnabled(enabled);
	}

	public void setAutoRun(Boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		dirty = true;
		ui_model.setAutoRun(enabled);
	}

	public Boolean isAutoRunEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.isAutoRunEnabled();
	}

	public Boolean hasExternalPowerConnector() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.hasExternalPowerConnector();
	}

	public Boolean hasEngineeringUnitsOutput() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.hasEngineeringUnitsOutput();
	}

	public Boolean hasInhibitDataStorage() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.hasInhibitDataStorage();
	}

	public Boolean isInhibitDataStorageEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.isInhibitDataStorageEnabled();
	}

	public void setInhibitDataStorageEnabled(boolean enabled) throws RBRFatalException, RBRErrorException,
			RBRWarningException {
		dirty = true;
		ui_model.setInhibitDataStorageEnabled(enabled);
	}

	/**
	 * Returns whether the instrument supports thresholding.
	 * 
	 * @throws RBRErrorException
	 * @throws RBRWarningException
	 * @throws RBRFatalException
	 * 
	 */
	public boolean hasThresholding() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.hasThresholding();
	}

	public boolean isThresholdingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.isThresholdingEnabled();
	}

	public void setThresholdingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {

		// Thresholding settings, like the waves, averaging, LED and engineering-unit settings
		// below, reach the device only through writeLoggerConfiguration.
		dirty = true;
		ui_model.setThresholdingEnabled(enabled);
	}

	public void setThresholdingChannelIndex(Integer index) throws RBRFatalException, RBRErrorException, RBRWarningException {

		dirty = true;
		ui_model.setThresholdingChannelIndex(index);
	}

	public Integer getThresholdingChannelIndex() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getThresholdingChannelIndex();
	}

	public void setThresholdingWhenGreaterThan(Boolean isSet) throws RBRFatalException, RBRWarningException, RBRErrorException {

		dirty = true;
		ui_model.setThresholdingWhenGreaterThan(isSet);
	}

	public Boolean getThresholdingWhenGreaterThan() throws RBRFatalException, RBRWarningException, RBRErrorException {

		return ui_model.getThresholdingWhenGreaterThan();
	}

	public Double[] getThresholdingValidRange(Integer index) throws RBRFatalException, RBRWarningException, RBRErrorException {
		return ui_model.getThresholdingValidRange(index);
	}

	public void setThresholdingValue(Double thresholdingValue) throws RBRFatalException, RBRErrorException, RBRWarningException {

		dirty = true;
		ui_model.setThresholdingValue(thresholdingValue);
	}

	public Double getThresholdingValue() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return ui_model.getThresholdingValue();
	}

	public Integer getThresholdingSamplingPeriod() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return ui_model.getThresholdingSamplingPeriod();
	}

	public void setThresholdingSamplingPeriod(Integer seconds) throws RBRFatalException, RBRWarningException, RBRErrorException {

		dirty = true;
		ui_model.setThresholdingSamplingPeriod(seconds);
	}

	public Boolean hasThresholdingHysteresis() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.hasThresholdingHysteresis();
	}

	public boolean isThresholdingHysteresisEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.isThresholdingHysteresisEnabled();
	}

	public void setThresholdingHysteresisEnabled(boolean enabled) throws RBRFatalException, RBRErrorException,
			RBRWarningException {

		dirty = true;
		ui_model.setThresholdingHysteresisEnabled(enabled);
	}

	public Integer getThresholdingHysteresisDurationInSamples() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getThresholdingHysteresisDurationInSamples();
	}

	public void setThresholdingHysteresisDurationInSamples(Integer samples) throws RBRFatalException, RBRErrorException,
			RBRWarningException {

		dirty = true;
		ui_model.setThresholdingHysteresisDurationInSamples(samples);
	}

	public Boolean hasWaves() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return ui_model.hasWaves();
	}

	public Boolean isWavesEnabled() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return ui_model.isWavesEnabled();
	}

	public void setWavesEnabled(boolean enabled) throws RBRFatalException, RBRWarningException, RBRErrorException {

		dirty = true;
		ui_model.setWavesEnabled(enabled);
	}

	public Double[] getWavesEstimatedBandwidthFrequencies() throws RBRFatalException, RBRWarningException, RBRErrorException {

		return ui_model.getWavesEstimatedBandwidthFrequencies();
	}

	public Double getWavesMeanDepth() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return ui_model.getWavesMeanDepth();
	}

	public void setWavesMeanDepth(Double meters) throws RBRFatalException, RBRWarningException, RBRErrorException {

		dirty = true;
		ui_model.setWavesMeanDepth(meters);
	}

	public Duration getWavesWaveSamplingPeriod() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return ui_model.getWavesWaveSamplingPeriod();
	}

	public void setWavesWaveSamplingPeriod(Duration duration) throws RBRFatalException, RBRWarningException, RBRErrorException {

		dirty = true;
		ui_model.setWavesWaveSamplingPeriod(duration);
	}

	public Integer getWavesWaveBurstLength() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return ui_model.getWavesWaveBurstLength();
	}

	public void setWavesWaveBurstLength(Integer seconds) throws RBRFatalException, RBRWarningException, RBRErrorException {

		dirty = true;
		ui_model.setWavesWaveBurstLength(seconds);
	}

	public Double getWavesInstrumentHeight() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return ui_model.getWavesInstrumentHeight();
	}

	public void setWavesInstrumentHeight(Double meters) throws RBRFatalException, RBRWarningException, RBRErrorException {

		dirty = true;
		ui_model.setWavesInstrumentHeight(meters);
	}

	public Integer getWavesTideWaveSamplingFrequency() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return ui_model.getWavesTideWaveSamplingFrequency();
	}

	public void setWavesTideWaveSamplingFrequency(Integer hertz) throws RBRFatalException, RBRWarningException, RBRErrorException {

		dirty = true;
		ui_model.setWavesTideWaveSamplingFrequency(hertz);
	}

	public Boolean hasAveraging() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.hasAveraging();
	}

	public void setAveragingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {

		dirty = true;
		ui_model.setAveragingEnabled(enabled);
	}

	public boolean isAveragingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.isAveragingEnabled();
	}

	public Integer getAveragingDurationInSeconds() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getAveragingDurationInSeconds();
	}

	public void setAveragingDurationInSeconds(Integer duration) throws RBRFatalException, RBRErrorException,
			RBRWarningException {

		dirty = true;
		ui_model.setAveragingDurationInSeconds(duration);
	}

	public Integer getAveragingMaxDurationInSeconds() throws RBRFatalException, RBRErrorException, RBRWarningException {

		return ui_model.getAveragingMaxDurationInSeconds();
	}

	public boolean isEngineeringUnitsOutputEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {

		// UI-model value; isEngineeringUnitsOutputEnabledHW reads the hardware model.
		return ui_model.isEngineeringUnitsOutputEnabled();
	}

	public boolean isEngineeringUnitsOutputEnabledHW() throws RBRFatalException, RBRErrorException, RBRWarningException {

		return hw_model.isEngineeringUnitsOutputEnabled();
	}

	public void setEngineeringUnitsOutputEnabled(boolean enabled) throws RBRFatalException, RBRErrorException,
			RBRWarningException {

		dirty = true;
		ui_model.setEngineeringUnitsOutputEnabled(enabled);
	}

	public Boolean hasSamplingLED() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.hasSamplingLED();
	}

	public boolean isSamplingLEDEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.isSamplingLEDEnabled();
	}

	public void setSamplingLEDEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {

		dirty = true;
		ui_model.setSamplingLEDEnabled(enabled);
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getHost() {
		return this.host;
	}

	public void setRPCPort(int port) {
		this.port = port;
	}

	public int getRPCPort() {
		return this.port;
	}

	public void setProxy(L1Proxy proxy) {
		// Replaces the proxy inside the hardware model; getProxy and every proxy-backed method
		// here then use the new one.
		hw_model.setProxy(proxy);
	}

	public L1Proxy getProxy() {
		return hw_model.getProxy();
	}

	/**
	 * Writes a summary of all properties of this instrument to the debug log.
	 */
	public void logAllProperties() {

		// Any RBRInstrumentException from one of the many getters below abandons the whole
		// summary, and only the exception's message is logged.
		try {
			// %2.02f prints the firmware version with two decimals, so 1.5 becomes 1.50.
			String output = String.format("%2.02f", getFirmwareVersion());
			String summary = "";
			summary += "\nHost:                          " + getHost() + "\n";
			summary += "RPCPort:                       " + getRPCPort() + "\n";
			summary += "Model:                         " + getModel() + "\n";
			summary += "SerialNumber:                  " + getSerialID() + "\n";
			summary += "FirmwareVersion:               " + output + "\n";
			summary += "InstrumentName:                " + getInstrumentName() + "\n";
			summary += "ServiceName:                   " + getServiceName() + "\n";
			// The battery voltage line appears only for instruments that report having one.
			if (hasBatteryVoltage()) {
				summary += "BatteryVoltage:                " + getBatteryVoltage() + "\n";
			}

			String summary2 = "ConnectionTime:                " + getConnectionTime() + "\n";
			summary2 += "EnabledLogging:                " + isLoggingEnabled() + "\n";
			summary2 += "HWCachedSampleAllChannels:     " + this.getHWCachedSampleAllChannels() + "\n";
			summary2 += "HWTimeTillSleep:               " + this.getHWTimeTillSleep() + "\n";
			summary2 += "InstrumentChannels:            " + this.getInstrumentChannels() + "\n";
			summary2 += "InstrumentStateValue:          " + this.getInstrumentStateValue() + "\n";

			String summary3 = "Calibrated:                    " + isCalibrated() + "\n";
			summary3 += "Capable6HzProfiling:           " + has6HzProfiling() + "\n";
			summary3 += "Enabled6HzProfiling:           " + is6HzProfilingEnabled() + "\n";
			summary3 += "CapableAveraging:              " + hasAveraging() + "\n";
			summary3 += "EnabledAveraging:              " + isAveragingEnabled() + "\n";
			summary3 += "CapableEngineeringUnitsOutput: " + hasEngineeringUnitsOutput() + "\n";
			summary3 += "EnabledEngineeringUnitsOutput: " + isEngineeringUnitsOutputEnabled() + "\n";
			summary3 += "CapableInhibitDataStorage:     " + hasInhibitDataStorage() + "\n";
			summary3 += "EnabledInhibitDataStorage:     " + isInhibitDataStorageEnabled() + "\n";
			summary3 += "CapableSamplingLED:            " + hasSamplingLED() + "\n";
			summary3 += "EnabledSamplingLED:            " + isSamplingLEDEnabled() + "\n";
			summary3 += "CapableStreaming:              " + hasStreaming() + "\n";
			summary3 += "EnabledStreaming:              " + isStreamingEnabled() + "\n";
			summary3 += "HWCurrentlyStreaming:          " + isHWCurrentlyStreaming() + "\n";
			summary3 += "HWEnabledStreaming:            " + isStreamingEnabledHW() + "\n";

			String summary4 = "CapableThresholding:           " + hasThresholding() + "\n";
			summary4 += "EnabledThresholding:           " + isThresholdingEnabled() + "\n";
			summary4 += "getThresholdingChannelIndex:   " + getThresholdingChannelIndex() + "\n";
			summary4 += "getThresholdingWhenGreaterThan:" + getThresholdingWhenGreaterThan() + "\n";
			summary4 += "getThresholdingValue:          " + getThresholdingValue() + "\n";
			summary4 += "hasThresholdingHysteresis:     " + hasThresholdingHysteresis() + "\n";
			summary4 += "isThresholdingHysteresisEnabled:           " + isThresholdingHysteresisEnabled() + "\n";
			summary4 += "getThresholdingHysteresisDurationInSamples:"
					+ getThresholdingHysteresisDurationInSamples() + "\n";

			String summary5 = "HWKeptAwake:                   " + isHWKeptAwake() + "\n";
			summary5 += "HWPublic:                      " + isHWShared() + "\n";
			summary5 += "LoggingStartTime:              " + getLoggingStartTime() + "\n";

			summary5 += "LoggingEndTime:                " + getLoggingEndTime() + "\n";
			summary5 += "LoggingSamplingPeriod:         " + getLoggingSamplingPeriod() + "\n";
			summary5 += "MinimumIntegerSamplingPeriod:  " + getMinimumIntegerSamplingPeriod() + "\n";

			String summary6 = "MemoryType:                   " + getMemoryType() + "\n";
			summary6 += "MemoryCapacity:               " + getMemoryCapacity() + "\n";
			summary6 += "MemoryDownloaded:             " + getMemoryDownloaded() + "\n";
			summary6 += "MemoryFree:                   " + getMemoryFree() + "\n";
			summary6 += "MemoryHeaderLength:           " + getMemoryHeaderLength() + "\n";
			summary6 += "MemorySamplesStored:          " + getMemorySamplesStored() + "\n";
			summary6 += "MemoryUsed:                   " + getMemoryUsed() + "\n";
			summary6 += "Time:                         " + getTime();

			String summaryfinal = summary + summary2 + summary3 + summary4 + summary5 + summary6;
			// The six parts are joined and written as one warn-level entry to the client debug
			// logger.
			this.debugLogger.warn(summaryfinal);

		} catch (RBRInstrumentException e) {
			this.debugLogger.warn(e.getMessage());

		}

	}

	/**
	 * Every warning is logged. A dialog is shown only when none is pending, and the flag is set
	 * before the dialog is queued on the UI thread, so warnings that arrive before it runs are
	 * logged only.
	 */
	public synchronized void instrumentWarning(final InstrumentWarning e) {
		debugLogger.warn(e.title + ": " + e.message);
		/* avoid displaying two messages */
		if (!instrumentWarningActive) {
			instrumentWarningActive = true;
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {

					instrumentWarningActive = true;
					// Titles ending in Error get an error dialog and all others an information
					// dialog. Both calls block until the user closes the dialog, after which the
					// flag is cleared and the next warning can show one.
					if (e.title.endsWith("Error")) {
						MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(), e.title, e.message);
					} else {
						/* it's not an error so call it an FYI */
						MessageDialog.openInformation(PlatformUI.getWorkbench().getDisplay().getActiveShell(), e.title,
								e.message);
					}

					instrumentWarningActive = false;
				}
			});
		} else {
			debugLogger.warn("Did not display error dialog as one was already open");
		}
	}

	/**
	 * Adds a change listener to the UI model.
	 */
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		// Listeners attach to the UI model, so they hear its changes rather than anything this
		// class fires itself.
		ui_model.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		ui_model.removePropertyChangeListener(listener);
	}

	public void setSleepStatus(SleepStatus status) {
		ui_model.setSleepStatus(status);
	}

	public SleepStatus getSleepStatus() {
		return ui_model.getSleepStatus();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.
	 * eclipse.jface.util.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent event) {
		this.debugLogger.warn("CLM being alerted : NOW WHAT?? viewUpdate");
	}

	/**
	 * Writes the logger information to the instrument log.
	 */
	private void logLoggerInformation() throws RBRFatalException, RBRErrorException, RBRWarningException {

		/* add to log */
		if (ui_model.isSimulated()) {
			instrumentLogger.info("^^^^^^^^^^^^^^^ A SIMULATED INSTRUMENT HAS BEEN FOUND ^^^^^^^^^^^^^^^");
		} else {
			instrumentLogger.info("^^^^^^^^^^^^^^^^  STARTING INSTRUMENT   ^^^^^^^^^^^^^^^^^^");
		}

		String output = String.format("%2.02f", ui_model.getFirmwareVersion());
		instrumentLogger.info("MODEL: " + ui_model.getModel() + "  SERIAL NUMBER: " + ui_model.getSerialID()
				+ "  FIRMWARE VERSION: " + output);
		// Retrieve time details

		instrumentLogger.info("LOGGER TIME: " + ui_model.getTime());
		if (ui_model.hasBatteryVoltage()) {
			instrumentLogger.info("BATTERY VOLTAGE: " + ui_model.getBatteryVoltage());
		} else {
			instrumentLogger.info("BATTERY VOLTAGE: N/A FOR THIS INSTRUMENT");
		}

		instrumentLogger.info("MEMORY TYPE: " + ui_model.getMemoryType() + "  MEMORY CAPACITY: "
				+ ui_model.getMemoryCapacity() + "  MEMORY FREE: " + ui_model.getMemoryFree());
		instrumentLogger.info("NUMBER OF SAMPLES STORED: " + ui_model.getMemorySamplesStored());
		instrumentLogger.info("CURRENT CONNECTION SPEED: " + ui_model.getConnectionSpeed()
				+ "  FACTORY DEFAULT CONNECTION SPEED: " + ui_model.getFactoryDefaultConnectionSpeed());

		instrumentLogger.info("HAS AVERAGING: " + ui_model.hasAveraging());

		MeasuredChannel[] channels = ui_model.getInstrumentChannels();
		int numchannels = channels.length;
		if (numchannels > 0) {
			String chans = "  ";
			for (int i = 0; i < numchannels; i++) {
				IChannelType chan = channels[i].getType();
				chans = chans + chan.getCalibrationName() + "  ";
			}
			instrumentLogger.info("TOTAL CHANNELS: " + numchannels + chans);
		}

		instrumentLogger.info("IS CALIBRATED: " + ui_model.isCalibrated());
		if (ui_model.isCalibrated()) {

			ICalibration[] cals = ui_model.getCalibrationCoefficients();
			for (int i = 0; i < cals.length; i++) {
				instrumentLogger.info("CHANNEL " + (i + 1) + "   " + cals[i]);
			}

		}

		instrumentLogger.info("HAS ENGINEERING UNIT OUTPUT: " + ui_model.hasEngineeringUnitsOutput() + "  IS ENABLED: "
				+ ui_model.isEngineeringUnitsOutputEnabled());

		String samplingLED = "HAS SAMPLING LED: false";
		if (ui_model.hasSamplingLED()) {
			samplingLED = "HAS SAMPLING LED: true  IS ENABLED: " + ui_model.isSamplingLEDEnabled();
		}
		instrumentLogger.info(samplingLED);

		String streaming = "HAS STREAMING: false";
		if (ui_model.hasStreaming()) {
			streaming = "HAS STREAMING: true  IS ENABLED: " + ui_model.isStreamingEnabled();
		}
		instrumentLogger.info(streaming);

		String profiler6hz = "HAS 6HZ PROFILING: false";
		if (ui_model.has6HzProfiling()) {
			profiler6hz = "HAS 6HZ PROFILING: true  IS ENABLED: " + ui_model.is6HzProfilingEnabled();
		}
		instrumentLogger.info(profiler6hz);

		if (ui_model.isLoggingEnabled()) {
			instrumentLogger.info("      START TIME OF LOGGING: " + ui_model.getLoggingStartTime());
			instrumentLogger.info("      END TIME OF LOGGING: " + ui_model.getLoggingEndTime());
			instrumentLogger.info("      SAMPLING PERIOD: " + ui_model.getLoggingSamplingPeriod());

			/*
			 * Display averaging parameters if averaging is enabled, if supported
			 */
			if (ui_model.hasAveraging()) {
				if (ui_model.isAveragingEnabled()) {
					instrumentLogger.info("      AVERAGING DURATION IN SECONDS: " + this.getAveragingDurationInSeconds());
				} else {
					instrumentLogger.info("      AVERAGING IS NOT ENABLED ");
				}
			}
		}
		instrumentLogger.info("^^^^^^^^^^^^^^^  END OF LOGGER INFORMATION ^^^^^^^^^^^^^^^\r\n");
	}

	public void addDownloadMonitor(IDownloadMonitorListener listener) {
		// A listener that is already registered is ignored, so each one hears of a download ending
		// only once.
		if (!this.downloadListeners.contains(listener)) {
			this.downloadListeners.add(listener);
		}
	}

	public void cleanDownloadMonitor() {
		// Drops every download listener at once; finishDownload then notifies no one until new
		// ones are added.
		this.downloadListeners.clear();

	}

	public void removeDownloadMonitor(IDownloadMonitorListener downloadListener) {
		downloadListeners.remove(downloadListener);
	}

	public boolean isSupported() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.isSupported();
	}

	public boolean isMicroSalinometer() {
		return ui_model.isMicroSalinometer();

	}

	public void setAutoRangingFixedGain(int channelIndex, Integer fixedGain) throws RBRFatalException, RBRErrorException,
			RBRWarningException {

		// Auto-ranging settings are per channel index and, like the other setters, go only to the
		// UI model and mark it dirty.
		dirty = true;
		ui_model.setAutoRangingFixedGain(channelIndex, fixedGain);
	}

	public void setAutoRangingGainSwitchingMode(int channelIndex, Integer gainSwitchingMode) throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		dirty = true;
		ui_model.setAutoRangingGainSwitchingMode(channelIndex, gainSwitchingMode);
	}

	public void setAutoRangingSensorType(int channelIndex, Integer sensorType) throws RBRFatalException, RBRErrorException,
			RBRWarningException {
		dirty = true;
		ui_model.setAutoRangingSensorType(channelIndex, sensorType);
	}

	public Integer getAutoRangingSensorType(int channelIndex) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getAutoRangingSensorType(channelIndex);
	}

	public Integer getAutoRangingFixedGains(int channelIndex) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getAutoRangingFixedGains(channelIndex);
	}

	public Integer getAutoRangingGainSwitchingMode(int channelIndex) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return ui_model.getAutoRangingGainSwitchingMode(channelIndex);
	}

	public void manualDisconnect() throws RBRFatalException, RBRWarningException, RBRErrorException {
		hw_model.manualDisconnect();

	}

	public String getMetaTable() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hw_model.getMetaTable();
	}

	public void startMetaTableStore(String metaTableEntry, int index) throws RBRFatalException, RBRWarningException, RBRErrorException {

		// Meta-table actions start on the hardware model; hasMetaTableActionCompleted and
		// getMetaTableStatus report how they went.
		hw_model.startMetaTableStore(metaTableEntry, index);

	}

	public void startMetaTableSensorConfiguration(Integer containerIndex) throws RBRFatalException, RBRWarningException,
			RBRErrorException {
		hw_model.startMetaTableSensorConfiguration(containerIndex);
	}

	public Integer getNStat() {

		// Defaults to 1 until setINStatContainer supplies a container.
		if (this.nstateContainer == null) {
			return 1;
		} else {
			return this.nstateContainer.getNStat();
		}
	}

	public String getContainerKey() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return ui_model.getContainerKey();
	}

	public void startMetaTableRetrieval(Integer containerIndex) throws RBRFatalException, RBRWarningException, RBRErrorException {
		hw_model.startMetaTableRetrieval(containerIndex);
	}

	public boolean hasMetaTableActionCompleted() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hw_model.hasMetaTableActionCompleted();
	}

	public String getMetaTableStatus() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hw_model.getMetaTableStatus();
	}

	public Boolean isDeveloperVersion() {
		try {
			// Returns null when the UI model fails.
			return ui_model.isDeveloperVersion();
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getSeverity() + ":" + e.getMessage());
			return null;

		}
	}

	public boolean isConnectedViaNetwork() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return ui_model.isConnectedViaNetwork();
	}

	public void shutdown() {

		// The microsalinometer model exists only if readConfiguration created one.
		if (this.msModel != null) {
			this.msModel.shutdown();
		}
		// The streaming socket is closed while the proxy is still up.
		this.closeDataStreamSocket();
		this.isInitialising = null;

		// destroy any download thread we have started
		if ((this.downloadScheduleThread != null) && this.downloadScheduleThread.isAlive()) {

			// Both the standard Thread interrupt and the thread's own interruptThread are called,
			// as in startDownloadSchedule and stopDownloadSchedule; neither call waits for the
			// thread to end.
			this.downloadScheduleThread.interrupt();
			this.downloadScheduleThread.interruptThread();

		}

		// The proxy is shut down last; hw_model is dereferenced here, so initialise must have run.
		this.hw_model.shutdownProxy();

	}

	/**
	 * Change the state of the logger to factory mode.
	 * 
	 * @throws RBRWarningException
	 * @throws RBRErrorException
	 * @throws RBRFatalException
	 */
	public void switchToFactoryMode() throws RBRFatalException, RBRWarningException, RBRErrorException {
		this.hw_model.switchToFactoryMode();

	}

	public void setisInitialising(boolean isInitialising) {

		this.isInitialising = isInitialising;
		// Passing false marks initialisation finished and runs readConfiguration on the caller's
		// thread. That call reads the device, may start a download schedule and opens the stream
		// socket before this method returns.
		ui_model.setIsInitialising(isInitialising);

		if (!isInitialising) {
			readConfiguration();
		}

	}

	public Boolean isInitialising() {

		// Reads the UI model, not the local field that setisInitialising and shutdown update.
		return ui_model.isInitialising();
	}

	private void readConfiguration() {
		try {
			this.readLoggerConfiguration();
			if (this.isMicroSalinometer()) {

				// A microsalinometer gets its own model over the same proxy. The
				// initialisation-finished request is sent and the method returns, skipping the
				// automatic download and the stream socket.
				msModel = new ClientMSModel(this, this.getProxy());

				MediatorManager.getInstance().getMediator(this)
						.notifyRequest(new Request(this, Request.RequestType.INITIALISATIONFINISHED, this));
				return;
			}

			/* check if we need to start an auto download job */
			checkAutomaticDownload();

			// The preference store's getInt returns 0 for a key that was never set, so 0 here
			// means no port has been stored for this serial.
			Integer streamPort = store.getInt(this.getSerialID() + "OUTGOING_SOCKET_DATA_STREAM");

			// default port derived from the serial number
			if (streamPort == 0) {
				// The default port is 2000 plus the serial ID from its fourth character on, parsed
				// as an integer, so parseInt needs those characters to be digits: a serial ABC1234
				// gives 2000 + 1234 = 3234.
				streamPort = 2000 + Integer.parseInt(this.getSerialID().substring(3));
			}

			// The port is written back so that closeDataStreamSocket later looks up the same
			// value.
			store.setValue(this.getSerialID() + "OUTGOING_SOCKET_DATA_STREAM", streamPort);
			this.openDataStreamSocket(streamPort);

		} catch (RBRInstrumentException e) {
			// Instrument errors are logged rather than thrown, and the initialisation-finished
			// request below is still sent.
			debugLogger.error(e.getMessage());
		}

		MediatorManager.getInstance().getMediator(this)
				.notifyRequest(new Request(this, Request.RequestType.INITIALISATIONFINISHED, this));
	}

	public void sendDataToTelnetPort(String string) {

		// Reads the field once into a local, so a closeDataStreamSocket running at the same time
		// and nulling the field cannot cause a NullPointerException between the check and the
		// write.
		Logger logger = streamingLogger;
		if ((logger != null) && this.isDataSocketOpen()) {

			synchronized (logger) {

				// Written at FATAL, the highest log4j level, so it passes any level threshold on
				// the streaming logger short of OFF; a carriage return ends each line.
				logger.fatal(string + "\r");

			}
		}
	}

	/*
	 * Check with the instrument if it requires calibration.
	 */
	public Boolean[] isCalibrationRequired() throws RBRInstrumentException {

		return hw_model.isCalibrationRequired();
	}

	public void startCalibrationExpiryCheck() throws RBRInstrumentException {

		// Starts the expiry check on the hardware model; getCalibrationExpiryCheckProgress reports
		// its progress and isCalibrationRequired returns the per-channel flags.
		hw_model.startCalibrationExpiryCheck();
	}

	/*
	 * Returns the progress of the calibration expiry check.
	 */
	public IOProgressEventType getCalibrationExpiryCheckProgress() throws RBRInstrumentException {

		return hw_model.getCalibrationExpiryCheckProgress();

	}

	public void startDownloadSchedule(DownloadScheduleThread.ScheduleOptions scheduleOption,
			RBRFileTypeID[] selectedExportTypes, Boolean fullSpeed, String fileDirectoryPath) {
		// Any live schedule thread is interrupted first. This method does not wait for that thread
		// to end before the replacement starts.
		if ((downloadScheduleThread != null) && downloadScheduleThread.isAlive()) {

			this.downloadScheduleThread.interrupt();
			this.downloadScheduleThread.interruptThread();

		}
		// set the schedule enabled flag to true
		this.isDownloadScheduleEnabled = true;
		this.downloadScheduleOption = scheduleOption;
		this.downloadScheduleSelectedExportTypes = selectedExportTypes;

		// The new thread gets this model, and the option and export types are also kept here for
		// getScheduleOption and getSelectedExportTypes.
		downloadScheduleThread = new DownloadScheduleThread(scheduleOption, selectedExportTypes,
				fullSpeed, fileDirectoryPath, this);
		this.downloadScheduleThread.start();
	}

	public void stopDownloadSchedule() {
		// Interrupts a live thread, then clears the flag and the reference; the recorded option
		// and export types stay in place.
		if ((downloadScheduleThread != null) && downloadScheduleThread.isAlive()) {

			this.downloadScheduleThread.interrupt();
			this.downloadScheduleThread.interruptThread();

		}
		clearDownloadSchedule();

	}

	public void clearDownloadSchedule() {
		// clear the download Schedule
		this.isDownloadScheduleEnabled = false;
		this.downloadScheduleThread = null;
	}

	public Boolean isDownloadScheduleEnabled() {
		return this.isDownloadScheduleEnabled;
	}

	public DownloadScheduleThread.ScheduleOptions getScheduleOption() {

		return downloadScheduleOption;

	}

	public RBRFileTypeID[] getSelectedExportTypes() {

		return this.downloadScheduleSelectedExportTypes;
	}

	public Date maximizeLoggingEndTimeForBatteryUsage() throws RBRFatalException, RBRErrorException, RBRWarningException {

		return ui_model.maximizeLoggingEndTimeForBatteryUsage();
	}

	public Duration minimizeSamplingPeriodForBatteryUsage() throws RBRFatalException, RBRErrorException, RBRWarningException {

		return ui_model.minimizeSamplingPeriodForBatteryUsage();
	}

	public void setDataset(IDataset dataset) {
		// Stored for getDataset only; startDownload takes its own dataset argument and does not
		// read this field.
		this.dataset = dataset;
	}

	public IDataset getDataset() {
		return this.dataset;
	}

	public void setINStatContainer(INStatContainer nStatModelContainer) {
		this.nstateContainer = nStatModelContainer;
	}

	public ClientMSModel getMicroSalinometer() {

		// Null unless readConfiguration found a microsalinometer.
		return msModel;

	}

	public Logger getStreamingLogger() {

		// Null whenever no outgoing socket is open.
		return this.streamingLogger;
	}
}
