package com.jalrivio.ruskin.core.logger;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.InstrumentWarning;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.instruments.CreateGenericInstrument;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;

/**
 * Logger Model provides an abstract class for managing L1Proxy access to a logger.
 * A hardware model talks to the L1Proxy directly; a UI model caches values and
 * delegates to its hardware model.
 *
 * The UI model contains caches of many values to provide for faster access to many UI mode elements.
 *
 */
public abstract class AbstractLoggerModel {
    ///////////////////////////////////////////////////////////////////////////
    // Variables and Logging initialization
    ///////////////////////////////////////////////////////////////////////////
    public final Logger debugLogger = Log4JLogger.getClientLogger();

    ////////////////////////////////////////////////////////////////////
    // Localized Strings for UI elements
    ////////////////////////////////////////////////////////////////////
    private static String ALTITUDE_HIGHER_THAN_WATER = Messages.AbstractLoggerModel_CHECK_SCHEDULE_ALTITUDE_HIGHER_THAN_WATER;
    /**
     * These localized texts are read once when the class loads. Several are format patterns filled
     * in by checkSchedule.
     */
    private static String AVAILABLE_BATTERY = Messages.AbstractLoggerModel_CHECK_SCHEDULE_AVAILABLE_BATTERY;
    private static String AVAILABLE_MEMORY = Messages.AbstractLoggerModel_CHECK_SCHEDULE_AVAILABLE_MEMORY;
    private static String AVERAGING_MAX = Messages.AbstractLoggerModel_CHECK_SCHEDULE_AVERAGING_MAX;
    private static String AVERAGING_MUST_BE_LESS_THAN_SAMPLING = Messages.AbstractLoggerModel_CHECK_SCHEDULE_AVERAGING_MUST_BE_LESS_THAN_SAMPLING;
    private static String AVERAGING_MUST_BE_GREATER_THAN_ZERO = Messages.AbstractLoggerModel_CHECK_SCHEDULE_AVERAGING_MUST_BE_GREATER_THAN_ZERO;
    private static String CLOCKS_NOT_SYNCED = Messages.AbstractLoggerModel_CHECK_SCHEDULE_CLOCKS_NOT_SYNCED;
    private static String CURRENT_AFTER_END = Messages.AbstractLoggerModel_CHECK_SCHEDULE_CURRENT_AFTER_END;
    private static String INSTRUMENT_HEIGHT_LARGER_THAN_ZERO = Messages.AbstractLoggerModel_CHECK_SCHEDULE_INSTRUMENT_HEIGHT_LARGER_THAN_ZERO;
    private static String MAX_HYSTERESIS_65535_DUE_TO_SAMPING = Messages.AbstractLoggerModel_CHECK_SCHEDULE_MAX_HYSTERESIS_65535_DUE_TO_SAMPING;
    private static String MAX_HYSTERESIS_IS = Messages.AbstractLoggerModel_CHECK_SCHEDULE_MAX_HYSTERESIS_IS;
    private static String MAX_HYSTERESIS_IS_65532_DUE_TO_6HZ = Messages.AbstractLoggerModel_CHECK_SCHEDULE_MAX_HYSTERESIS_IS_65532_DUE_TO_6HZ;
    private static String MIN_SAMPLING_PERIOD = Messages.AbstractLoggerModel_CHECK_SCHEDULE_MIN_SAMPLING_PERIOD;
    private static String MINIMUM_SAMPLIING_DUE_TO_BURST = Messages.AbstractLoggerModel_CHECK_SCHEDULE_MINIMUM_SAMPLIING_DUE_TO_BURST;
    private static String MINIMUM_Wave_SAMPLIING_DUE_TO_BURST = Messages.AbstractLoggerModel_CHECK_SCHEDULE_MINIMUM_Wave_SAMPLIING_DUE_TO_BURST;
    private static String SAMPLING_PERIOD_TOO_LARGE = Messages.AbstractLoggerModel_CHECK_SCHEDULE_SAMPLING_PERIOD_TOO_LARGE;
    private static String SELECT_VALID_BURST_LENGTH = Messages.AbstractLoggerModel_CHECK_SCHEDULE_SELECT_VALID_BURST_LENGTH;
    private static String START_AFTER_END = Messages.AbstractLoggerModel_CHECK_SCHEDULE_START_AFTER_END;
    private static String START_EQUALS_END = Messages.AbstractLoggerModel_CHECK_SCHEDULE_START_EQUALS_END;
    private static String THRESHOLD_IN_RANGE = Messages.AbstractLoggerModel_CHECK_SCHEDULE_THRESHOLD_IN_RANGE;
    private static String THRESHOLDING_INTERVAL_LARGER_THAN_ZERO = Messages.AbstractLoggerModel_CHECK_SCHEDULE_THRESHOLDING_INTERVAL_LARGER_THAN_ZERO;
    private static String THRESHOLDING_VALUE_REQUIRED = Messages.AbstractLoggerModel_CHECK_SCHEDULE_THRESHOLDING_VALUE_REQUIRED;
    private static String VALID = Messages.AbstractLoggerModel_CHECK_SCHEDULE_VALID;
    private static String VALID_NO_ESTIMATES = Messages.AbstractLoggerModel_CHECK_SCHEDULE_VALID_NO_ESTIMATES;
    private static String WAVE_SAMLPING_LARGER_THAN_ZERO = Messages.AbstractLoggerModel_CHECK_SCHEDULE_WAVE_SAMLPING_LARGER_THAN_ZERO;
    private static String WILL_REQUIRE = Messages.AbstractLoggerModel_CHECK_SCHEDULE_WILL_REQUIRE;

    ////////////////////////////////////////////////////////////////////
    // Model creation and notification
    ////////////////////////////////////////////////////////////////////
    private enum ModelType {
        HARDWARE,
        UI
    }

    //  States that may exist in a disconnected model. 
    private ModelType modelType; // Flag to indicate the type of model in use
    private ArrayList<IPropertyChangeListener> changelisteners = new ArrayList<IPropertyChangeListener>(); // List of listeners to fire when the model changes
    /**
     * While true, only forced notifications reach listeners.
     */
    private Boolean suppressnotifications = false;
    public InstrumentWarningHandler iwh;
    protected L1Proxy proxy = null; // Reference to Proxy instance that will be used to access the Instrument
    private AbstractLoggerModel hardwaremodel = null; // Reference to the hardware model a UI model delegates to.

    ////////////////////////////////////////////////////////////////////
    // Cached values for parameter reading and writing
    ////////////////////////////////////////////////////////////////////
    protected LocalDateTime loggingstarttime;
    protected LocalDateTime loggingendtime;
    protected Duration loggingsamplingperiod;
    protected Boolean isshared;
    protected Boolean islocal; // True if the model is local
    protected Boolean isConnectedViaNetwork;
    protected String containerKey; // A unique key for the conainer of the instrument
    protected Boolean issimulated; // True if a Simulated Instrument
    protected Integer connectionspeed; // Connection Speed between Host and Logger
    protected Integer instrumentsamplelatency; // Sample latency of the instrument
    protected Object[] rawInstrumentChannels; // List of instrument channels as strings such as: conductivity, temperature, etc
    protected String instrumentName; //Name of the InstrumentType/Model
    protected Boolean iscalibrated; // Current status
    protected ICalibration[] calibrations; // Coefficient values
    protected LocalDateTime mostRecentCaltime; // date and time of most recent calibrationCoefficient
    protected ICalibration[] defaultcalibrations; // Default coefficient values
    protected Object[] calibrationcoefficientshistory;
    protected Object[] calibrationEpisode;
    protected Double[] condCorrCoefficients;
    protected Boolean supportsCondCorr;
    protected Boolean hasCondCorr;
    /**
     * Entries are keyed by episode number. Only the UI branch of getCalibrationEpisode adds to
     * this map.
     */
    protected HashMap<Integer, Object[]> retrievedCalibrationEpisodes = new HashMap<Integer, Object[]>(); //Episodes that have been retrieved during thihs connection. Episodes are immutable so they can be stored.
    protected String model;
    protected Double firmwareversion;
    protected Boolean isDeveloperVersion;
    protected String serialID; // Serial# for the instrument
    protected Integer memoryheaderlength;
    protected String memorytype;
    protected Integer memorycapacity; // Memory Capacity of the instrument
    protected Boolean hasaveraging;
    protected Boolean averagingenabled; // Enabled status on instrument
    protected Integer averagingDurationInSeconds; // Seconds of averaging applied
    protected Integer averagingMaxDurationInSeconds; // Max number of seconds of averaging
    protected Boolean hasthresholding;
    protected Boolean thresholdingenabled;
    protected Integer thresholdingChannelIndex; // Index of the channel in the instrument to use
    protected Boolean thresholdingGreaterThan; // Trigger sampling above (true) or below (false)
    protected Double thresholdingValue; // Value in engineering units at which the trigger is set
    protected Integer thresholdingSamplingPeriod; // Time between samples when triggered
    protected Boolean hasthresholdinghysteresis;
    protected Boolean thresholdinghysteresisenabled; // true if thershold trigger has hysteresis
    protected Integer thresholdingHysteresisDurationInSamples; // Hysteresis interval in samples
    protected Boolean haswaves; // true if the logger supports waves
    protected Boolean wavesEnabled; // true if waves logging is enabled
    protected Boolean hassamplingled;
    protected Boolean samplingledenabled;
    protected Boolean hasstreaming;
    protected Boolean streamingenabled;
    protected Boolean isRS485enabled;
    protected Boolean hassixhzprofiling;
    protected Boolean sixhzprofilingenabled;
    protected Boolean poweralwaysonenabled;
    protected Boolean automaticpoweronenabled;
    protected Boolean autoRunEnabled;
    protected Boolean hasExternalPowerConnector;
    protected Boolean hasengineeringunitsoutput; // true if the instrument has engineering units output mode.
    protected Boolean engineeringunitsoutputenabled; // true if engineering units output is enabled
    protected Boolean hasinhibitdatastorage;
    protected Boolean inhibitdatastorageenabled; // true if Inhibit Data Storage is enabled
    protected Boolean keptAwake; //Instrument is in command mode keeping the port awake for querying. 
    protected String schedulechecktext;
    /**
     * The schedule value stays UNKNOWN, and the text null, until checkSchedule first runs.
     */
    protected Schedule schedulecheckvalue = Schedule.UNKNOWN;
    protected Long batteryEstimate;
    protected Long memoryEstimate;
    protected Integer memorydownloadlength; // Length of data in memory (not just number of samples)
    protected LocalDateTime recentloggertime; // Time of logger, if hardware model then this caches the last known logger time.  On disconnects UI models to provide a close time for the instrument. 
    protected Boolean hasAutoranging; // true if the instrument has the autoranging feature.
    /**
     * Autoranging settings are per channel, indexed from 0, with room for 24 channels. Entries
     * start as null, meaning not yet read.
     */
    protected Integer autorange_gainswitchingmode[] = new Integer[24]; // provides info into the Autoranging Mode for each available channel.
    protected Integer autorange_fixedgain[] = new Integer[24]; // Selected fixed gain for autoranging channels that are in fixed gain mode.
    protected Integer autorange_sensortype[] = new Integer[24]; // Sensor model type associated with the channel.
    protected Date modellastmodified; // Date and time that the model was last modified
    protected Integer minimumIntegerSamplingPeriod;//holds min after it was calc. for use in next step
    protected Double[] availableSubSecondSamplingPeriods;
    protected Double[] availableSubSecondSamplingRates;
    protected Integer streamingbaud;
    protected Duration wavesSamplingPeriod;
    protected Duration tideSamplingPeriod;
    protected Integer waveBurstLength;
    protected Double instrumentHeight;
    protected Integer tideWaveSamplingFrequency;
    protected Duration tideAveragingDuration;
    protected Double wavesMeanDepth;
    protected Integer factorydefaultconnectionspeed;
    private Boolean hasminimumwinversionrequired;
    private Double minimumwinversionrequired;
    private int maxHysteresisDuration = 86400; //Max hysteresis duration in seconds
    private Duration thresholdingHysteresisDuration;
    protected Boolean issupported;
    protected Boolean isMS310;

    // Define the preference store
    IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Creates a logger model for Hardware.
     * @param proxy L1Proxy instance to a connected Logger
     */
    protected AbstractLoggerModel(L1Proxy proxy) {
        // A hardware model reads and writes through the proxy and has no hardware model of its
        // own. Methods that call hardwaremodel directly must not be used on it.
        this.modelType = ModelType.HARDWARE;
        this.proxy = proxy;
        this.hardwaremodel = null;
    }

    /**
     * Only UILoggerModel may call this constructor. For any other class modelType stays null, and
     * every switch(modelType) in this class then throws NullPointerException. A UI model has no
     * proxy; reads go to the hardware model when a field is not cached yet.
     */
    protected AbstractLoggerModel(AbstractLoggerModel hardwaremodel) {
        if(this instanceof UILoggerModel)
            this.modelType = ModelType.UI;
        else
            debugLogger.error("*******************************************************I am a coding fault :(");
        this.hardwaremodel = hardwaremodel;
        this.proxy = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Listeners
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Adds a PropertyChangeListener to this class.
     */
    protected void addPropertyChangeListener(IPropertyChangeListener listener) {
        synchronized(this.changelisteners) {
            // Registering the same listener twice has no effect, so it is notified once per
            // change.
            if( !this.changelisteners.contains(listener) ){
                this.changelisteners.add(listener);
            }
        }
    }

    /**
     * Removes a PropertyChangeListener from this class.
     */
    protected void removePropertyChangeListener(IPropertyChangeListener listener) {
        synchronized(this.changelisteners) {
            this.changelisteners.remove(listener);
        }
    }

    /**
     * Method for notifying a change to all of the listeners.
     */
    protected void notifyInstrumentChangeListeners(InstrumentOperation operation) {
        notifyInstrumentChangeListeners(operation,false);
    }

    /**
     * Method for notifying a change to all of the listeners, even when notifications are suppressed if forced.
     */
    protected void notifyInstrumentChangeListeners(InstrumentOperation operation, boolean force) {
        // force bypasses suppression. Without force, changes made while suppressed are never
        // replayed to listeners.
        if(!this.suppressnotifications || force) {
            synchronized (this.changelisteners) {
                // The listener lock is held while listeners run. A listener that adds or removes
                // listeners from inside propertyChange modifies the list during iteration, which
                // makes ArrayList throw ConcurrentModificationException.
                for (IPropertyChangeListener listener : this.changelisteners) {
                    listener.propertyChange(new PropertyChangeEvent(this, operation.toString(), null, null));
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////
    /**
     * This method may be used to disable model change notification to
     * listeners.  It provides a means to avoid multiple notifications
     * during a bulk copy operation.
     *
     * @param suppressnotifications - sets the state of notificaiton suppression.
     */
    public void suppressNotifications(Boolean suppressnotifications){ this.suppressnotifications = suppressnotifications;}

    /**
     * Allows for setting the Proxy if a Model was started without a connected Instrument.
     * @param proxy
     */
    public void setProxy(L1Proxy proxy){
        this.proxy=proxy;
    }

    /**
     * Gets the available subsecond sampling periods
     */
    public Double[] getAvailableSubSecondSamplingPeriods() throws RBRFatalException, RBRErrorException, RBRWarningException{
        if(this.availableSubSecondSamplingPeriods==null){
            switch(modelType){
                case HARDWARE:
                    this.availableSubSecondSamplingPeriods = proxy.getAvailableSubSecondSamplingPeriods();
                    break;
                case UI:
                    this.availableSubSecondSamplingPeriods = hardwaremodel.getAvailableSubSecondSamplingPeriods();
                    break;
            }
        }
        return this.availableSubSecondSamplingPeriods;
    }

    /**
     * Gets the maximum number of seconds of averaging that averaging may be set to.
     *
     * @return Maximum number of seconds of averaging that averaging may be set to.
     */
    public Integer getAveragingMaxDurationInSeconds() throws RBRFatalException, RBRErrorException, RBRWarningException {
        // A cached 0 is treated as not yet read, so the maximum is fetched again until a non-zero
        // value arrives.
        if(this.averagingMaxDurationInSeconds==null || this.averagingMaxDurationInSeconds==0) {
            switch (modelType) {
                case HARDWARE:
                    this.averagingMaxDurationInSeconds = proxy.getAveragingMaxDurationInSeconds();
                    break;
                case UI:
                    this.averagingMaxDurationInSeconds = hardwaremodel.getAveragingMaxDurationInSeconds();
                    break;
            }
        }
        return averagingMaxDurationInSeconds;
    }

    /**
     * Gets the number of seconds of averaging samples are averaged over (i.e. this is a rolling boxcar average)
     * @return Seconds of averaging.
     */
    public Integer getAveragingDurationInSeconds() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.averagingDurationInSeconds==null)
                    this.averagingDurationInSeconds = proxy.getAveragingDurationInSeconds();
                break;
            case UI:
                if(this.averagingDurationInSeconds==null)
                    this.averagingDurationInSeconds = hardwaremodel.getAveragingDurationInSeconds();
                break;
        }
        return this.averagingDurationInSeconds;
    }

    /**
     * Gets the calibrationCoefficient coefficients on the Instrument
     *
     * @return Instrument Calibration coefficient values
     */
    public ICalibration[] getCalibrationCoefficients() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                // On a hardware model coefficients are re-read on every call. Only a UI model
                // caches them.
                this.calibrations = proxy.getCalibrationCoefficients();
                break;
            case UI:
                if(this.calibrations == null)
                    this.calibrations = hardwaremodel.getCalibrationCoefficients();
                break;
        }
        return this.calibrations;
    }

    public LocalDateTime getMostRecentCalibrationTime() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                // The most recent calibration time is never cached; every call goes to the logger.
                this.mostRecentCaltime = proxy.getMostRecentCalibrationTime();
                break;
            case UI:
                this.mostRecentCaltime = hardwaremodel.getMostRecentCalibrationTime();
                break;
        }
        return this.mostRecentCaltime;
    }

    /**
     * Retrieves a specific a calibrationCoefficient epsiode from the
     * calibrationCoefficient history of the logger.
     *
     * @param episode the episode to retrieve
     * @return calibrationCoefficient episode
     */
    public Object[] getCalibrationEpisode(Integer episode) throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                calibrationEpisode = proxy.getCalibrationEpisode(episode);
                break;
            case UI:
                calibrationEpisode = hardwaremodel.getCalibrationEpisode(episode);
                // Only a UI model records retrieved episodes in retrievedCalibrationEpisodes. A
                // repeat request for the same episode is still fetched again.
                addRetrievedCalibrationEpisode(episode,calibrationEpisode);
                break;
        }
        return calibrationEpisode;
    }

    /**
     * Add a new episode to this episode cache
     * @param episode
     * @param episodeData
     */
    public void addRetrievedCalibrationEpisode(Integer episode, Object[] episodeData){
        this.retrievedCalibrationEpisodes.put(episode,episodeData);
    }

    /**
     * Returns the number of episodes in the calibrationCoefficient history.
     *
     * @return the number of episodes in the calibrationCoefficient history.
     */
    public synchronized Integer getCalibrationHistoryNumberOfEpisodes() throws RBRFatalException, RBRErrorException, RBRWarningException{
        Integer numberOfEpisodes=null;
        switch(modelType){
            case HARDWARE:
                numberOfEpisodes = proxy.getCalibrationHistoryNumberOfEpisodes();
                break;
            case UI:
                numberOfEpisodes = hardwaremodel.getCalibrationHistoryNumberOfEpisodes();
                break;
        }
        return numberOfEpisodes;
    }

    /**
     * Gets the coefficients for conductivity correction.
     *
     * @return Coefficients for conductivity correction.
     */
    public Double[] getCondCorrCoefficients() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.condCorrCoefficients == null)
                this.condCorrCoefficients = proxy.getCondCorrCoefficients();
                break;
            case UI:
                if( this.condCorrCoefficients == null)
                    this.condCorrCoefficients = hardwaremodel.getCondCorrCoefficients();
                break;
        }
        return this.condCorrCoefficients;
    }

    /**
     * Indicates whether the selected logger supports conductivity correction
     *
     * @return True if the logger supports conductivity correction.
     */
    public boolean supportsCondCorr() throws RBRFatalException, RBRWarningException, RBRErrorException{
        // This goes straight to the proxy, so it needs a hardware model or a proxy given via
        // setProxy. On a UI model the proxy is null.
        return proxy.supportsCondCorr();
    }

    /**
     * Indicates whether the selected logger has conductivity correction coefficients
     *
     * @return True if the logger has conductivity correction coefficients
     */
    public boolean hasCondCorrCoefficients() throws RBRFatalException, RBRWarningException, RBRErrorException{
        return proxy.hasCondCorrCoefficients();
    }

    /**
     * Returns the progress of the download of the current data connection in percent.
     *
     * @return Download Progress as a percent
     */
    public Double getDownloadProgress() throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch(modelType){
            case HARDWARE:
                return proxy.getDownloadProgress();
            case UI:
                return hardwaremodel.getDownloadProgress();
        }
        return null;
    }

    /**
     * Returns the estimated download time remaining for the current download
     * in number of seconds.
     *
     * @return the estimated download time remaining in seconds
     */
    public Integer getDownloadTimeRemaining() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                return proxy.getDownloadSecondsRemaining();
            case UI:
                return hardwaremodel.getDownloadTimeRemaining();
        }
        return null;
    }

    /**
     * Indicates whether the logger is enabled, that is it is waiting to start
     * logging or in the process of logging.
     *
     * @return True if the logger is enabled
     */
    public Boolean isLoggingEnabled() throws RBRErrorException, RBRFatalException, RBRWarningException {
        switch(modelType){
            case HARDWARE:
                return proxy.isLoggingEnabled();
            case UI:
                return this.hardwaremodel.isLoggingEnabled();
        }
        return null;
    }

    /**
     * Provides a battery usage estimate for the given LoggerDescription.
     *
     * @param description
     * @return the estimated fraction of battery use for a given enabled deployment.
     * @throws RBRErrorException
     * @throws RBRFatalException
     * @throws RBRWarningException
     */
    public Double getEstimatedBatteryUsagePercent(LoggerDescription description) throws RBRErrorException, RBRFatalException, RBRWarningException {
        switch(modelType){
            case HARDWARE:
                return proxy.getEstimatedBatteryUsagePercent(description);
            case UI:
                return hardwaremodel.getEstimatedBatteryUsagePercent(description);
        }
        return null;
    }

    /**
     * Gets the estimated battery consumption for the given LoggerDescription
     * @param description
     * @return
     * @throws RBRErrorException
     * @throws RBRFatalException
     * @throws RBRWarningException
     */
    public Double getEstimatedBatteryUsageConsumption(LoggerDescription description) throws RBRErrorException, RBRFatalException, RBRWarningException {
        switch(modelType){
            case HARDWARE:
                return proxy.getEstimatedBatteryUsageConsumption(description);
            case UI:
                return hardwaremodel.getEstimatedBatteryUsageConsumption(description);
        }
        return null;
    }

    /**
     * Provides an estimate of the expected memory usage for the given LoggerDescription
     * @param description
     * @return
     * @throws RBRErrorException
     * @throws RBRFatalException
     * @throws RBRWarningException
     */
    public Double getEstimatedMemoryUsage(LoggerDescription description) throws RBRErrorException, RBRFatalException, RBRWarningException {
        switch(modelType){
            case HARDWARE:
                return proxy.getEstimatedMemoryUsage(description);
            case UI:
                return hardwaremodel.getEstimatedMemoryUsage(description);
        }
        return null;
    }

    /**
     * Returns the Firmware Version number of the logger
     *
     * @return the Firmware Version number of the logger.
     */
    public Double getFirmwareVersion() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.firmwareversion==null)
                    this.firmwareversion = proxy.getFirmwareVersion();
                break;
            case UI:
                if(this.firmwareversion==null)
                    this.firmwareversion = hardwaremodel.getFirmwareVersion();
                break;
        }
        return this.firmwareversion;
    }

    public boolean isSupported() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.issupported==null)
                    this.issupported = proxy.isSupported();
                break;
            case UI:
                if(this.issupported==null)
                    this.issupported = hardwaremodel.isSupported();
                break;
        }
        return this.issupported;
    }

    /**
     * The flag is read once per model and then cached. The method unboxes it, so the proxy or
     * hardware model must return a non-null value.
     */
    public boolean isMicroSalinometer(){
        switch(modelType){
            case HARDWARE:
                if(this.isMS310==null)
                    this.isMS310 = proxy.isMicroSalinometer();
                break;
            case UI:
                if(this.isMS310==null)
                    this.isMS310 = hardwaremodel.isMicroSalinometer();
                break;
        }
        return this.isMS310;
    }

    /**
     * Returns the sample latency of the instrument.
     *
     * @return the sample latency of the instrument.
     */
    public Integer getInstrumentSampleLatency() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.instrumentsamplelatency==null)
                    this.instrumentsamplelatency = proxy.getInstrumentSampleLatency();
                break;
            case UI:
                if(this.instrumentsamplelatency==null)
                    this.instrumentsamplelatency = hardwaremodel.getInstrumentSampleLatency();
                break;
        }
        return this.instrumentsamplelatency;
    }

    public Double getMinimumWinVersionRequired() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.minimumwinversionrequired==null)
                    this.minimumwinversionrequired = proxy.getMinimumWinVersionRequired();
                break;
            case UI:
                if(this.minimumwinversionrequired==null)
                    this.minimumwinversionrequired = hardwaremodel.getMinimumWinVersionRequired();
                break;
        }
        return this.minimumwinversionrequired;
    }

    public Boolean hasMinimumWinVersionRequired() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.hasminimumwinversionrequired==null)
                    this.hasminimumwinversionrequired = proxy.hasMinimumWinVersionRequired();
                break;
            case UI:
                if(this.hasminimumwinversionrequired==null)
                    this.hasminimumwinversionrequired = hardwaremodel.hasMinimumWinVersionRequired();
                break;
        }
        return this.hasminimumwinversionrequired;
    }

    /**
     * Gets an empty string since a local model.
     *
     * @return empty string
     */
    public String getHost(){ return "";}

    /**
     * returns full raw list of available channels - looked up per call.
     *
     * @return
     * @throws RBRFatalException
     * @throws RBRErrorException
     * @throws RBRWarningException
     */
    public Object[] getRawInstrumentChannels() throws RBRFatalException, RBRErrorException, RBRWarningException{
        // Only a hardware model reads the raw list. A UI model logs a warning and returns null;
        // getInstrumentChannels calls this on the hardware model.
        Object[] instrumentChannels = (Object[])null;
        switch(modelType){
            case HARDWARE:
                instrumentChannels = proxy.getInstrumentChannels();
                break;
            case UI:
                debugLogger.warn("Code fault - should not have been called");
                break;
        }
        return instrumentChannels;
    }

    /**
     * Gets the channels available on the logger.
     *
     * @return The channels available on the logger, keyed by their 1-based index and calibration name.
     */
    public MeasuredChannel[] getInstrumentChannels() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.rawInstrumentChannels == null)
                    this.rawInstrumentChannels = proxy.getInstrumentChannels();
                break;
            case UI:
                if(this.rawInstrumentChannels == null)
                    this.rawInstrumentChannels = hardwaremodel.getRawInstrumentChannels();
                break;
        }
        // rawInstrumentChannels must be non-null here. The MeasuredChannel array is rebuilt on
        // every call; only the raw list is cached.
        Integer channelCount = rawInstrumentChannels.length;
        MeasuredChannel[] channels = new MeasuredChannel[channelCount];
        // Update the list of channels with the Readable key
        for(int i = 0; i < channelCount; i++){
            // Check if the channel string is known in the ChannelMap; unknown channels get the UNKNOWN type.
            String key = (String) rawInstrumentChannels[i];
            // Each raw entry must be a String. Names missing from the ChannelMap become the
            // UNKNOWN channel type instead of failing.
            if(ChannelMap.getInstance().containsKey(key)){
                channels[i] = new MeasuredChannel((String)rawInstrumentChannels[i]);
            }else{
                channels[i] = new MeasuredChannel(ChannelKeyEnum.UNKNOWN.getKey());
            }
            // Keys are 1-based and carry the calibration name. Example: array index 0 gets the
            // prefix "1: ", index 2 gets "3: ".
            channels[i].setKey(Integer.toString(i+1)+": "+channels[i].getType().getCalibrationName());
        }
        return channels;
    }

    /**
     * Returns the Instrument State value from the logger.
     *
     * @return the instrument state value
     */
    public Integer getInstrumentStateValue() throws RBRFatalException, RBRErrorException, RBRWarningException {
        // This goes straight to the proxy and is never cached.
        return proxy.getInstrumentStateValue();
    }

    /**
     * Gets the logging end time.
     *
     * @return The logging end time.
     */
    public LocalDateTime getLoggingEndTime() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.loggingendtime==null)
                    this.loggingendtime = proxy.getLoggingEndTime();
                break;
            case UI:
                if(this.loggingendtime==null)
                this.loggingendtime = hardwaremodel.getLoggingEndTime();
                break;
        }
        return this.loggingendtime;
    }

    /**
     * Gets the interval between logged samples.
     *
     * @return the interval between logged samples
     */
    public Duration getLoggingSamplingPeriod() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.loggingsamplingperiod==null)
                    this.loggingsamplingperiod = proxy.getLoggingSamplingPeriod();
                break;
            case UI:
                if(this.loggingsamplingperiod==null)
                    this.loggingsamplingperiod = hardwaremodel.getLoggingSamplingPeriod();
                break;
        }
        return this.loggingsamplingperiod;
    }

    /**
     * Gets the logging start time.
     *
     * @return The logging start time.
     */
    public LocalDateTime getLoggingStartTime() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.loggingstarttime==null)
                    this.loggingstarttime = proxy.getLoggingStartTime();
                break;
            case UI:
                if(this.loggingstarttime==null)
                    this.loggingstarttime = hardwaremodel.getLoggingStartTime();
                break;
        }

        return this.loggingstarttime;
    }

    /**
     * Gets the memory capacity.
     *
     * @return Memory capacity
     */
    public Integer getMemoryCapacity() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.memorycapacity==null)
                    this.memorycapacity = proxy.getMemoryCapacity();
                break;
            case UI:
                if(this.memorycapacity==null)
                    this.memorycapacity = hardwaremodel.getMemoryCapacity();
                break;
        }
        return this.memorycapacity;
    }

    /**
     * Returns the memory header length of the logger.
     *
     * @return the number of header bytes of the memory usage.
     */
    public Integer getMemoryHeaderLength() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.memoryheaderlength==null)
                    this.memoryheaderlength = proxy.getMemoryHeaderLength();
                break;
            case UI:
                if(this.memoryheaderlength==null)
                    this.memoryheaderlength = hardwaremodel.getMemoryHeaderLength();
                break;
        }
        return this.memoryheaderlength;
    }

    /**
     * Returns the Memory Type of the logger.
     *
     * @return the memory type value
     */
    public String getMemoryType() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.memorytype==null)
                    this.memorytype = proxy.getMemoryType();
                break;
            case UI:
                if(this.memorytype==null)
                    this.memorytype = hardwaremodel.getMemoryType();
                break;
        }
        return this.memorytype;
    }

    /**
     * Returns the minimum integer sampling period of the Logger, cached after it is first calculated.
     *
     * @return Minimum integer sampling period
     */
    public Integer getMinimumIntegerSamplingPeriod() throws RBRFatalException, RBRErrorException, RBRWarningException{
        // The result is cached until an averaging or UI autoranging setter clears it, because
        // those settings change the minimum.
        if(this.minimumIntegerSamplingPeriod==null)
            this.minimumIntegerSamplingPeriod = this.getMinimumIntegerSamplingPeriod(this.getInstrumentDescription());
        return this.minimumIntegerSamplingPeriod;
    }

    /**
     * The hardware branch always asks the proxy. The UI branch reuses its cache.
     */
    private Integer getMinimumIntegerSamplingPeriod(LoggerDescription description) throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                this.minimumIntegerSamplingPeriod = proxy.getMinimumIntegerSamplingPeriod(description);
                break;
            case UI:
                // The UI model passes its own description to the hardware model's private
                // overload. The proxy therefore sees the UI's pending settings, not the settings
                // last written to the logger.
                if(this.minimumIntegerSamplingPeriod==null)
                    this.minimumIntegerSamplingPeriod = hardwaremodel.getMinimumIntegerSamplingPeriod(description);
                break;
        }
        return this.minimumIntegerSamplingPeriod;
    }

    /**
     * Returns the model string of the logger.
     *
     * @return model of the logger
     */
    public String getModel() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.model==null)
                    this.model = proxy.getModel();
                break;
            case UI:
                if(this.model==null)
                    this.model = hardwaremodel.getModel();
                break;
        }
        return this.model;
    }

    /**
     * Returns the proxy.
     *
     * @return The proxy.
     */
    public L1Proxy getProxy(){
        return this.proxy;
    }

    /**
     * Gets RPCPort of the L1 Server hosting the Logger
     *
     * @return The RPCPort.
     */
    public int getRPCPort(){
        // This always returns 0.
        return 0;
    }

    /**
     * Returns the real-time from the logger. The client can use this value
     * to get the time on the logger directly or to calculate the diff between
     * the Logger time and the local host time.
     *
     * @return the time on the logger.
     */
    public LocalDateTime getTime() throws RBRFatalException, RBRErrorException, RBRWarningException{

        switch(modelType){
            case HARDWARE:
                // The logger time is re-read on every call. recentloggertime keeps the last value
                // so it can still be shown after a disconnect.
                this.recentloggertime = proxy.getTime();
                break;
            case UI:
                this.recentloggertime = hardwaremodel.getTime();
                break;
        }
        return this.recentloggertime;
    }

    /**
     * Sets the real-time on the logger.
     *
     * @param time LocalDateTime to set the RealTime Clock to.
     */
    public void setTime(LocalDateTime time) throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType) {
            case HARDWARE:
                proxy.setTime(time);
                break;
            case UI:
                hardwaremodel.setTime(time);
                break;
        }

    }

    public Integer getScheduleBatteryEstimate(){
        if( this.batteryEstimate == null )
            return null;
        // This stays null until checkSchedule has computed an estimate. After a thresholding
        // schedule it is 0.
        return this.batteryEstimate.intValue();
    }

    public String getScheduleCheckText(){
        return this.schedulechecktext;
    }

    public Schedule getScheduleCheckValue(){
        return this.schedulecheckvalue;
    }

    public Integer getScheduleMemoryEstimate(){
        if(this.memoryEstimate==null)
            return null;
        else
            return this.memoryEstimate.intValue();
    }

    /**
     * Gets the serial ID of the Instrument
     *
     * @return The serial number
     */
    public String getSerialID() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.serialID==null)
                    this.serialID = proxy.getSerialID();
                break;
            case UI:
                if(this.serialID==null)
                    this.serialID = hardwaremodel.getSerialID();
                break;
        }
        return this.serialID;
    }

    public void instrumentWarning(InstrumentWarning warning){}

    /**
     * Indicates whether the logger has been user calibrated
     *
     * @return True if the logger has been user calibrated.
     */
    public Boolean isCalibrated() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.iscalibrated==null)
                    this.iscalibrated = proxy.isCalibrated();
                break;
            case UI:
                if(this.iscalibrated==null)
                    this.iscalibrated = hardwaremodel.isCalibrated();
                break;
        }
        return this.iscalibrated;
    }

    /**
     * Tests if the instrument supports 6 Hz Profiling.
     *
     * @return True if 6 Hz Profiling is supported.
     * @throws RBRFatalException
     * @throws RBRErrorException
     * @throws RBRWarningException
     */
    public Boolean has6HzProfiling() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.hassixhzprofiling==null)
                    this.hassixhzprofiling = proxy.has6HzProfiling();
                break;
            case UI:
                if(this.hassixhzprofiling==null)
                    this.hassixhzprofiling = hardwaremodel.has6HzProfiling();
                break;
        }
        return this.hassixhzprofiling;
    }

    /**
     * Indicates whether the logger supports averaging
     *
     * @return true if the logger supports averaging
     */
    public Boolean hasAveraging() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.hasaveraging==null)
                    this.hasaveraging = proxy.hasAveraging();
                break;
            case UI:
                if(this.hasaveraging==null)
                    this.hasaveraging = hardwaremodel.hasAveraging();
                break;
        }
        return this.hasaveraging;
    }

    /**
     * Tests if the instrument has the Engineering Units Output feature
     *
     * @return True if the Engineering Units Output property is supported.
     * @throws RBRFatalException
     * @throws RBRErrorException
     * @throws RBRWarningException
     */
    public Boolean hasEngineeringUnitsOutput() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.hasengineeringunitsoutput==null)
                    this.hasengineeringunitsoutput  = proxy.hasEngineeringUnitsOutput();
                break;
            case UI:
                if(this.hasengineeringunitsoutput==null)
                    this.hasengineeringunitsoutput  = hardwaremodel.hasEngineeringUnitsOutput();
                break;
        }
        return this.hasengineeringunitsoutput;
    }

    public Boolean hasThresholdingHysteresis() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.hasthresholdinghysteresis==null)
                    this.hasthresholdinghysteresis  = proxy.hasThresholdingHysteresis();
                break;
            case UI:
                if(this.hasthresholdinghysteresis==null)
                    this.hasthresholdinghysteresis  = hardwaremodel.hasThresholdingHysteresis();
                break;
        }
        return this.hasthresholdinghysteresis;
    }

    /**
     * Tests if the instrument has the Inhibit Data Storage feature
     *
     * @return True if the Inhibit Data STorage property is supported.
     * @throws RBRFatalException
     * @throws RBRErrorException
     * @throws RBRWarningException
     */
    public Boolean hasInhibitDataStorage() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.hasinhibitdatastorage==null)
                    this.hasinhibitdatastorage  = proxy.hasInhibitDataStorage();
                break;
            case UI:
                if(this.hasinhibitdatastorage==null)
                    this.hasinhibitdatastorage  = hardwaremodel.hasInhibitDataStorage();
                break;
        }
        return this.hasinhibitdatastorage;
    }

    /**
     * Tests if the instrument has a sampling LED.
     *
     * @return True if the sampling LED is supported.
     * @throws RBRFatalException
     * @throws RBRErrorException
     * @throws RBRWarningException
     */
    public Boolean hasSamplingLED() throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch(modelType) {
            case HARDWARE:
                if(this.hassamplingled == null)
                    this.hassamplingled = proxy.hasSamplingLED();
                break;
            case UI:
                if(this.hassamplingled == null)
                    this.hassamplingled  = hardwaremodel.hasSamplingLED();
                break;
        }
        return this.hassamplingled;
    }

    /**
     * Indicates whether the logger supports streaming.
     *
     * @return True if the logger supports streaming
     */
    public boolean hasStreaming() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.hasstreaming ==null)
                    this.hasstreaming = proxy.hasStreaming();
                break;
            case UI:
                if(this.hasstreaming ==null)
                    this.hasstreaming = hardwaremodel.hasStreaming();
                break;

        }
        return this.hasstreaming;
    }

    public boolean hasThresholding() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.hasthresholding==null)
                    this.hasthresholding = proxy.hasThresholding();
                break;
            case UI:
                if(this.hasthresholding==null)
                    this.hasthresholding = hardwaremodel.hasThresholding();
                break;

        }
        return this.hasthresholding;
    }

    /**
     * Indicates whether a logger supports wave logging
     * @return
     */
    public boolean hasWaves() throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch(modelType) {
            case HARDWARE:
                if(this.haswaves==null)
                    this.haswaves = proxy.hasWaves();
                break;
            case UI:
                if(this.haswaves==null)
                    this.haswaves = hardwaremodel.hasWaves();
                break;
        }
        return this.haswaves;
    }

    /**
     * Indicates whether wave logging has been enabled on the logger
     * @return
     */
    public boolean isWavesEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch(modelType) {
            case HARDWARE:
                if(this.wavesEnabled==null)
                    this.wavesEnabled = proxy.isWavesEnabled();
                break;
            case UI:
                if(this.wavesEnabled==null)
                    this.wavesEnabled = hardwaremodel.isWavesEnabled();
                break;
        }
        return this.wavesEnabled;
    }

    /**
     * Sets the waves feature
     * @param enabled
     */
    public void setWavesEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
        // Setters update the cache and notify listeners before writing to the proxy. If the proxy
        // write throws, the cache and listeners already reflect the new value. On a UI model the
        // value is written only to this model's cache.
        this.wavesEnabled = enabled;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setWavesEnabled(enabled);
                break;
        }
    }

    /**
     * Gets the Mean Depth of the sensor for wave logging. Only a UI model holds this value; it defaults to 10.0.
     * @return Mean Depth as a Double, or null for a hardware model
     * @throws RBRFatalException
     * @throws RBRWarningException
     * @throws RBRErrorException
     */
    public Double getWavesMeanDepth() throws RBRFatalException, RBRWarningException, RBRErrorException {
        switch(modelType) {
            case UI:
                // Only a UI model keeps a mean depth. It is 10.0 until set, and a hardware model
                // always returns null.
                if(this.wavesMeanDepth==null) this.wavesMeanDepth = 10.0;
                return this.wavesMeanDepth;
            default:
                return null;
        }
    }

    /**
     * Sets the Mean Depth of the sensor for wave logging
     * @param wavesMeanDepth as a Double
     * @throws RBRFatalException
     * @throws RBRWarningException
     * @throws RBRErrorException
     */
    public void setWavesMeanDepth(Double wavesMeanDepth) throws RBRFatalException, RBRErrorException, RBRWarningException {
        this.wavesMeanDepth = wavesMeanDepth;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
    }

    private Double[] getWavesEstimatedBandwidthFrequencies(LoggerDescription description) throws RBRFatalException, RBRWarningException, RBRErrorException {
        switch(modelType){
            case HARDWARE:
                return proxy.getWavesEstimatedBandwidthFrequencies(description);
            case UI:
                return hardwaremodel.getWavesEstimatedBandwidthFrequencies(description);
            default:
                return null;
        }
    }

    public Double[] getWavesEstimatedBandwidthFrequencies() throws RBRFatalException, RBRWarningException, RBRErrorException {
        // The description comes from getInstrumentDescription, so only a UI model passes a real
        // description.
        return getWavesEstimatedBandwidthFrequencies(getInstrumentDescription());
    }

    /**
     * Gets the wave sampling period for waves logging
     * @return
     */
    public Duration getWavesWaveSamplingPeriod() throws RBRFatalException, RBRWarningException, RBRErrorException {
        switch(modelType) {
            case HARDWARE:
                if(this.wavesSamplingPeriod==null)
                    this.wavesSamplingPeriod = proxy.getWavesWaveSamplingPeriod();
                break;
            case UI:
                if(this.wavesSamplingPeriod==null)
                    this.wavesSamplingPeriod = hardwaremodel.getWavesWaveSamplingPeriod();
                break;
        }
        return this.wavesSamplingPeriod;
    }

    /**
     * Sets the wave sampling period for wave logging.
     * @param wavesSamplingPeriod
     */
    public void setWavesWaveSamplingPeriod(Duration wavesSamplingPeriod) throws RBRFatalException, RBRErrorException, RBRWarningException {
        this.wavesSamplingPeriod = wavesSamplingPeriod;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setWavesWaveSamplingPeriod(wavesSamplingPeriod);
                break;
        }
    }

    /**
     * Gets the burst length used for wave logging.
     * @return
     */
    public Integer getWavesWaveBurstLength() throws RBRFatalException, RBRWarningException, RBRErrorException {
        switch(modelType) {
            case HARDWARE:
                if(this.waveBurstLength==null)
                    this.waveBurstLength = proxy.getWavesWaveBurstLength();
                break;
            case UI:
                if(this.waveBurstLength==null)
                    this.waveBurstLength = hardwaremodel.getWavesWaveBurstLength();
                break;
        }
        return this.waveBurstLength;
    }

    /**
     * Sets the burst length used for wave logging.
     * @param waveBurstLength
     */
    public void setWavesWaveBurstLength(Integer waveBurstLength)  throws RBRFatalException, RBRErrorException, RBRWarningException{
        this.waveBurstLength = waveBurstLength;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setWavesWaveBurstLength(waveBurstLength);
                break;
        }
    }

    /**
     * Gets the InstrumentHeight above the seafloor.
     * @return
     */
    public Double getWavesInstrumentHeight()  throws RBRFatalException, RBRWarningException, RBRErrorException {
        switch(modelType) {
            case HARDWARE:
                if(this.instrumentHeight==null)
                    this.instrumentHeight = proxy.getWavesInstrumentHeight();
                break;
            case UI:
                if(this.instrumentHeight==null)
                    this.instrumentHeight = hardwaremodel.getWavesInstrumentHeight();
                break;
        }
        return this.instrumentHeight;
    }

    /**
     * Sets the InstrumentHeight above the seafloor.
     * @param instrumentHeight
     */
    public void setWavesInstrumentHeight(Double instrumentHeight) throws RBRFatalException, RBRErrorException, RBRWarningException {
        this.instrumentHeight = instrumentHeight;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setWavesInstrumentHeight(instrumentHeight);
                break;
        }
    }

    /**
     * Gets the sampling frequency used for waves logging's tideWaveSamplingFrequency.
     * @return
     */
    public Integer getWavesTideWaveSamplingFrequency() throws RBRFatalException, RBRWarningException, RBRErrorException {
        switch(modelType) {
            case HARDWARE:
                if(this.tideWaveSamplingFrequency==null)
                    this.tideWaveSamplingFrequency = proxy.getWavesTideWaveSamplingFrequency();
                break;
            case UI:
                if(this.tideWaveSamplingFrequency==null)
                    this.tideWaveSamplingFrequency = hardwaremodel.getWavesTideWaveSamplingFrequency();
                break;
        }
        return this.tideWaveSamplingFrequency;
    }

    /**
     * Sets the sampling frequency used for waves logging's tideWaveSamplingFrequency.
     * @param tideWaveSamplingFrequency
     */
    public void setWavesTideWaveSamplingFrequency(Integer tideWaveSamplingFrequency) throws RBRFatalException, RBRErrorException, RBRWarningException {
            this.tideWaveSamplingFrequency = tideWaveSamplingFrequency;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setWavesTideWaveSamplingFrequency(tideWaveSamplingFrequency);
                break;
        }
    }

    /**
     * Gets the enabled status of 6 Hz profiling on the selected instrument.
     *
     * @return 6 Hz profiling enabled
     * @throws RBRFatalException
     * @throws RBRErrorException
     * @throws RBRWarningException
     */
    public boolean is6HzProfilingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.sixhzprofilingenabled==null) {
                    this.sixhzprofilingenabled = proxy.is6HzProfilingEnabled();
                }
                break;
            case UI:
                if(this.sixhzprofilingenabled==null)
                    this.sixhzprofilingenabled = hardwaremodel.is6HzProfilingEnabled();
                break;
        }
        return this.sixhzprofilingenabled;
    }

    /**
     * Gets the Power Always On enabled property of the deployed instrument.
     *
     * @return true if the instrument is set to use power always on feature
     * @throws RBRFatalException
     * @throws RBRErrorException
     * @throws RBRWarningException
     */
    public boolean isPowerAlwaysOnEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.poweralwaysonenabled==null) {
                    this.poweralwaysonenabled = proxy.isPowerAlwaysOnEnabled();
                }
                break;
            case UI:
                if(this.poweralwaysonenabled==null)
                    this.poweralwaysonenabled = hardwaremodel.isPowerAlwaysOnEnabled();
                break;
        }
        return this.poweralwaysonenabled;
    }

    /**
     * Gets the enabled status of averaging on the selected instrument.
     *
     * @return The enabled status of averaging on the selected instrument.
     */
    public boolean isAveragingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.averagingenabled==null) {
                    this.averagingenabled = proxy.isAveragingEnabled();
                }
                break;
            case UI:
                if(this.averagingenabled==null)
                    this.averagingenabled = hardwaremodel.isAveragingEnabled();
                break;
        }
        return this.averagingenabled;
    }

    /**
     * Gets the enabled status of engineering units output on the selected instrument.
     *
     * @return True if engineering units output is enabled or false if not.
     */
    public boolean isEngineeringUnitsOutputEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch(modelType){
            case HARDWARE:
                if(this.engineeringunitsoutputenabled==null) {
                    this.engineeringunitsoutputenabled = proxy.isEngineeringUnitsOutputEnabled();
                }
                break;
            case UI:
                if(this.engineeringunitsoutputenabled==null)
                    this.engineeringunitsoutputenabled = hardwaremodel.isEngineeringUnitsOutputEnabled();
                break;
        }
        return this.engineeringunitsoutputenabled;
    }

    /**
     * Gets the enabled status of inhibiting data storage on the selected instrument.
     *
     * @return True if the logger is inhibiting data storage or false if not.
     */
    public boolean isInhibitDataStorageEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch(modelType){
            case HARDWARE:
                if(this.inhibitdatastorageenabled==null) {
                    this.inhibitdatastorageenabled = proxy.isInhibitDataStorageEnabled();
                }
                break;
            case UI:
                if(this.inhibitdatastorageenabled == null)
                    this.inhibitdatastorageenabled = hardwaremodel.isInhibitDataStorageEnabled();
                break;
        }
        return this.inhibitdatastorageenabled;
    }

    /**
     * Gets the enabled status of the sampling LED on the selected instrument.
     *
     * @return Enabled status of the sampling LED
     */
    public boolean isSamplingLEDEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch(modelType) {
            case HARDWARE:
                if(this.samplingledenabled==null) {
                    this.samplingledenabled = proxy.isSamplingLEDEnabled();
                }
                break;
            case UI:
                if(this.samplingledenabled==null)
                    this.samplingledenabled = hardwaremodel.isSamplingLEDEnabled();
                break;
        }
        return this.samplingledenabled;
    }

    /**
     * Gets the enabled status of streaming on the instrument.
     *
     * @return the enabled status of streaming on the logger.
     */
    public boolean isStreamingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.streamingenabled==null) {
                    this.streamingenabled = proxy.isStreamingEnabled();
                }
                break;
            case UI:
                if(this.streamingenabled==null)
                    this.streamingenabled = hardwaremodel.isStreamingEnabled();
                break;
        }
        return this.streamingenabled;
    }

    /**
     * This only sets the cached flag; it neither notifies listeners nor writes to the logger.
     */
    public void setRS485Enabled(Boolean isRS485enabled) {
        this.isRS485enabled = isRS485enabled;
    }

    /**
     * Reports wether logging is keeping the communication port open.
     *
     * @return True when the logging instrument communicatin port is being kept open. False if instrument is not active.
     */
    public boolean isKeptAwake() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.keptAwake==null)
                    this.keptAwake = proxy.isKeptAwake();
                break;
            case UI:
                if(this.keptAwake==null)
                    this.keptAwake= hardwaremodel.isKeptAwake();
                break;
        }
        return this.keptAwake ;
    }

    /**
     * Indicates whether the Instrument model is local or on a remote host.
     *
     * @return True if the model is local.
     */
    public boolean isLocal(){
        // setLocal or updateFields must have run first. An unset flag throws NullPointerException
        // when unboxed.
        return this.islocal;
    }

    /**
     * Indicates whether the logger is using a network to communicate.
     *
     * @return True if the logger is connected via a network
     */
    public boolean isConnectedViaNetwork() throws RBRFatalException, RBRWarningException, RBRErrorException{
        switch(modelType){
            case HARDWARE:
                if(this.isConnectedViaNetwork==null)
                    this.isConnectedViaNetwork = proxy.isConnectedViaNetwork();
                break;
            case UI:
                if(this.isConnectedViaNetwork==null)
                    this.isConnectedViaNetwork = hardwaremodel.isConnectedViaNetwork();
                break;
        }
        return this.isConnectedViaNetwork;
    }

    /**
     * Gets the connection speed
     *
     * @return The connection speed
     */
    public Integer getConnectionSpeed() throws RBRFatalException, RBRWarningException, RBRErrorException{
        switch(modelType){
            case HARDWARE:
                if(this.connectionspeed==null)
                    this.connectionspeed = proxy.getConnectionSpeed();
                break;
            case UI:
                if(this.connectionspeed==null)
                    this.connectionspeed = hardwaremodel.getConnectionSpeed();
                break;
        }
        return this.connectionspeed;
    }

    /**
     * Sets the connection speed
     *
     * @param connectionspeed Desired connection speed
     */
    public void setConnectionSpeed(Integer connectionspeed) throws RBRFatalException, RBRWarningException, RBRErrorException{
        this.connectionspeed = connectionspeed;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setConnectionSpeed(connectionspeed);
                break;
        }
    }

    /**
     * Gets the factory default connection speed of the logger. This may come back null.
     *
     * @return
     */
    public Integer getFactoryDefaultConnectionSpeed() throws RBRFatalException, RBRWarningException, RBRErrorException{
        switch(modelType){
            case HARDWARE:
                if(this.factorydefaultconnectionspeed==null)
                    this.factorydefaultconnectionspeed = proxy.getFactoryDefaultConnectionSpeed();
                break;
            case UI:
                if(this.factorydefaultconnectionspeed==null)
                    this.factorydefaultconnectionspeed = hardwaremodel.getFactoryDefaultConnectionSpeed();
                break;
        }
        return this.factorydefaultconnectionspeed;
    }

    /**
     * Gets a flag if hardware is still connected.  A loggermodel will
     * always be connected, but the proxy may be dropped off line.
     *
     * @return true if the hardware is potentially still connected.
     */
    public boolean isHardwareConnected() throws RBRFatalException, RBRWarningException, RBRErrorException{
        switch(modelType){
            case HARDWARE:
                return proxy.isHardwareConnected();
            case UI:
                return hardwaremodel.isHardwareConnected();
            default:
                return true;
        }
    }

    /**
     * @return true if the logger is shared
     */
    public boolean isShared() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.isshared==null)
                    this.isshared = proxy.isShared();
                break;
            case UI:
                if(this.isshared==null)
                    this.isshared = hardwaremodel.isShared();
                break;
        }
       return this.isshared;
    }

    /**
     * Indicates whether the logger is a simulated instrument.
     *
     * @return True if the logger is a simulated instrument
     */
    public boolean isSimulated() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.issimulated==null)
                    this.issimulated = proxy.isSimulated();
                break;
            case UI:
                if(this.issimulated==null)
                    this.issimulated = hardwaremodel.isSimulated();
                break;
        }
        return this.issimulated;
    }

    /**
     * On a hardware model the value is written through the proxy; on a UI model it is cached locally.
     *
     * @param index
     * @param fixedGain
     * @throws RBRFatalException
     * @throws RBRErrorException
     * @throws RBRWarningException
     */
    public void setAutoRangingFixedGain(int index, Integer fixedGain) throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch(modelType){
            case HARDWARE:
                proxy.setAutoRangingFixedGain(index, fixedGain);
                break;
            case UI:
                // Index is 0-based and must be below 24, the array length, or
                // ArrayIndexOutOfBoundsException is thrown.
                this.autorange_fixedgain[index] = fixedGain;
                // Gain changes can change the minimum sampling period, so the cached minimum is
                // cleared and recomputed on next use.
                this.minimumIntegerSamplingPeriod = null;
                break;
        }
    }
    /**
     * On a hardware model the value is written through the proxy; on a UI model it is cached locally.
     *
     * @param index
     * @param gainSwitchingMode
     * @throws RBRFatalException
     * @throws RBRErrorException
     * @throws RBRWarningException
     */
    public void setAutoRangingGainSwitchingMode(int index, Integer gainSwitchingMode) throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                proxy.setAutoRangingGainSwitchingMode(index, gainSwitchingMode);
                break;
            case UI:
                this.autorange_gainswitchingmode[index] = gainSwitchingMode;
                this.minimumIntegerSamplingPeriod = null;
                break;
        }
    }

    /**
     * On a hardware model the value is written through the proxy; on a UI model it is cached locally.
     *
     * @param index
     * @param sensorType
     */
    public void setAutoRangingSensorType(int index, Integer sensorType) throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch(modelType){
            case HARDWARE:
                proxy.setAutoRangingSensorType(index, sensorType);
                break;
            case UI:
                this.autorange_sensortype[index] = sensorType;
                break;
        }
    }

    /**
     * Sets the number of seconds of averaging samples are averaged over (i.e. this is a rolling boxcar average)
     *
     * @param seconds The number of seconds of averaging samples.
     */
    public void setAveragingDurationInSeconds(int seconds) throws RBRFatalException, RBRErrorException, RBRWarningException{
        this.averagingDurationInSeconds = seconds;
        // The averaging duration feeds the minimum sampling period, so the cache is cleared before
        // listeners run.
        this.minimumIntegerSamplingPeriod = null;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setAveragingDurationInSeconds(this.averagingDurationInSeconds);
                break;
        }
    }

    /**
     * Sets the calibration coefficients on the instrument.
     *
     * @param calibrations calibration coefficients.
     */
    public void setCalibrationCoefficients(ICalibration[] calibrations) throws RBRFatalException, RBRWarningException, RBRErrorException{
        switch(modelType){
            case HARDWARE:
                proxy.setCalibrationCoefficients(calibrations);
                notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
                // Setting iscalibrated here makes the next isCalibrated() return true without a
                // logger query.
                this.iscalibrated = true; // Marked to make sure that values set remain on the next call to get.
                break;
            case UI:
                // The UI model writes through the hardware model and, once that has taken them,
                // updates its cache. Listeners are notified only by the hardware model, not by this UI model.
                this.hardwaremodel.setCalibrationCoefficients(calibrations);
                this.calibrations = calibrations;
                this.iscalibrated = true; // Marked to make sure that values set remain on the next call to get.
                break;
        }
    }

    /**
     * Sets the conductivity correction coefficients. These coefficients are used
     * when conductivity correction is enabled on the Instrument.
     *
     * @param condCorrCoefficients coefficients for the conductivity correction algorithm.
     */
    public void setCondCorrCoefficients(Double[] condCorrCoefficients) throws RBRFatalException, RBRWarningException, RBRErrorException{
        switch(modelType){
            case HARDWARE:
                proxy.setCondCorrCoefficients(condCorrCoefficients);
                notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
                break;
            case UI:
                this.condCorrCoefficients = condCorrCoefficients;
                // As with calibrations, only the hardware model notifies listeners of this change.
                this.hardwaremodel.setCondCorrCoefficients(condCorrCoefficients);
                break;
        }
    }

    /**
     * Sets the 6 Hz Profiling property on the instrument to true or false.
     *
     * @param enabled
     * @throws RBRFatalException
     * @throws RBRErrorException
     * @throws RBRWarningException
     */
    public void set6HzProfilingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException{
        this.sixhzprofilingenabled = enabled;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.set6HzProfilingEnabled(enabled);
                break;
        }
    }

    /**
     * Sets the PowerAlwaysOn property of the deployed instrument.
     *
     * @param enabled if true, power will be on all the time.
     * @throws RBRFatalException
     * @throws RBRErrorException
     * @throws RBRWarningException
     */
    public void setPowerAlwaysOnEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException{
        this.poweralwaysonenabled = enabled;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setPowerAlwaysOnEnabled(enabled);
                break;
        }
    }

    /**
     * Sets the Automatic Power On property of the deployed instrument.
     *
     * @param enabled
     * @throws RBRFatalException
     * @throws RBRErrorException
     * @throws RBRWarningException
     */
    public void setAutomaticPowerOnEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException{
        this.automaticpoweronenabled = enabled;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setAutomaticPowerOnEnabled(enabled);
                break;
        }
    }

    /**
     * Sets the AutoRun property on the Instrument
     * @param autoRunEnabled
     * @throws RBRFatalException
     * @throws RBRErrorException
     * @throws RBRWarningException
     */
    public void setAutoRun(Boolean autoRunEnabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch(modelType) {
            case HARDWARE:
                proxy.setAutoRun(autoRunEnabled);
                notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
                break;
            case UI:
                this.autoRunEnabled = autoRunEnabled;
                // The UI model caches the flag and forwards it to the hardware model. Only the
                // hardware model notifies listeners.
                hardwaremodel.setAutoRun(autoRunEnabled);
        }
    }

    /**
     * Determines if the Instrument is configured to AutoRun.
     * @return
     * @throws RBRFatalException
     * @throws RBRErrorException
     * @throws RBRWarningException
     */
    public Boolean isAutoRunEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch(modelType) {
            case HARDWARE:
                // A hardware model never caches the AutoRun flag; only the UI side keeps a copy.
                return proxy.isAutoRunEnabled();
            case UI:
                if( this.autoRunEnabled == null)
                    this.autoRunEnabled = hardwaremodel.isAutoRunEnabled();
                break;
        }
        return this.autoRunEnabled;
    }

    /**
     * Indicates whether the selected instrument has an external power connector.
     *
     * @return true if the selected logger has external power connection
     * @throws RBRFatalException
     * @throws RBRErrorException
     * @throws RBRWarningException
     */
    Boolean hasExternalPowerConnector() throws RBRFatalException, RBRErrorException, RBRWarningException {
    switch(modelType) {
        case HARDWARE:
            // A hardware model asks the proxy on every call. A UI model asks once and caches the
            // answer.
            return proxy.hasExternalPowerConnector();
        case UI:
            if( this.hasExternalPowerConnector == null )
                this.hasExternalPowerConnector = hardwaremodel.hasExternalPowerConnector();
            break;
    }
    return this.hasExternalPowerConnector;
}
    /**
     * Enables averaging on a logger.
     *
     * @param enabled Enable averaging on the selected logger.
     */
    public void setAveragingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException{
        this.averagingenabled = enabled;
        this.minimumIntegerSamplingPeriod = null;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setAveragingEnabled(enabled);
                break;
        }
    }

    /**
     * Enables engineering units output on a logger.
     *
     * @param enabled Enable engineering units output on the selected logger.
     */
    public void setEngineeringUnitsOutputEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException{
        this.engineeringunitsoutputenabled = enabled;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setEngineeringUnitsOutputEnabled(enabled);
                break;
        }
    }

    /**
     * enables/disables inhibiting data storage on alogger.
     *
     * @param enabled enables/disables inhibiting data storage for selected logger.
     */
    public void setInhibitDataStorageEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException{
        this.inhibitdatastorageenabled = enabled;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setInhibitDataStorageEnabled(enabled);
                break;
        }
    }

    /**
     * Enables the sampling LED.
     *
     * @param enabled Enable the sampling LED
     */
    public void setSamplingLEDEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
        this.samplingledenabled = enabled;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setSamplingLEDEnabled(enabled);
                break;
        }
    }

    /**
     * Enables streaming on a logger.
     *
     * @param enabled Enable streaming on the selected logger.
     */
    public void setStreamingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException{
        this.streamingenabled = enabled;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setStreamingEnabled(enabled);
                break;
        }
    }

    /**
     * Not implemented; only logs an error and notifies listeners.
     *
     * @param host ip or hostname of the Host.
     */
    public void setHost(String host) {
        // The host is not stored. Listeners are still notified of a user change.
        debugLogger.error("NOT IMPLEMENTED");
        this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
    }

    /**
     * Gets whether the logger is configured for thresholding.
     * @return
     */
    public boolean isThresholdingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch(modelType) {
            case HARDWARE:
                if(this.thresholdingenabled==null)
                    this.thresholdingenabled = proxy.isThresholdingEnabled();
                break;
            case UI:
                if(this.thresholdingenabled==null)
                    this.thresholdingenabled = hardwaremodel.isThresholdingEnabled();
                break;
        }
        return this.thresholdingenabled;
    }

    /**
     * Sets the thresholding feature
     * @param enabled
     */
    public void setThresholdingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
        this.thresholdingenabled = enabled;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setThresholdingEnabled(enabled);
                break;
        }
    }

    /**
     * Sets the channel used for thresholding using the index of the channels for the logger as
     * provided by <code>getInstrumentChannels()</code>
     * @param thresholdingChannelIndex
     */
    public void setThresholdingChannelIndex(Integer thresholdingChannelIndex) throws RBRFatalException, RBRErrorException, RBRWarningException{
        this.thresholdingChannelIndex = thresholdingChannelIndex;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setThresholdingChannelIndex(this.thresholdingChannelIndex);
                break;
        }
    }

    /**
     * On a hardware model the index is read from the logger once and then cached. On a UI model it
     * is taken from the hardware model once.
     */
    public Integer getThresholdingChannelIndex() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.thresholdingChannelIndex==null)
                    this.thresholdingChannelIndex = proxy.getThresholdingChannelIndex();
                break;
            case UI:
                if(this.thresholdingChannelIndex==null)
                    this.thresholdingChannelIndex = hardwaremodel.getThresholdingChannelIndex();
                break;
        }
        return this.thresholdingChannelIndex;
    }

    /**
     * Sets whether thresholding triggers above (true) or below (false) the thresholding value
     * @param thresholdingGreaterThan
     */
    public void setThresholdingWhenGreaterThan(Boolean thresholdingGreaterThan) throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.thresholdingGreaterThan = thresholdingGreaterThan;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setThresholdingWhenGreaterThan(this.thresholdingGreaterThan);
                break;
        }
    }

    public Boolean getThresholdingWhenGreaterThan()throws RBRFatalException, RBRWarningException, RBRErrorException {
        switch(modelType){
            case HARDWARE:
                if(this.thresholdingGreaterThan==null)
                    this.thresholdingGreaterThan = proxy.getThresholdingWhenGreaterThan();
                break;
            case UI:
                if(this.thresholdingGreaterThan==null)
                    this.thresholdingGreaterThan = hardwaremodel.getThresholdingWhenGreaterThan();
                break;
        }
        return this.thresholdingGreaterThan;
    }

    /**
     * Sets the threshold value
     * @param thresholdingValue
     */
    public void setThresholdingValue(Double thresholdingValue) throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.thresholdingValue = thresholdingValue;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setThresholdingValue(this.thresholdingValue);
                break;
        }
    }

    /**
     * The returned array is used as [low, high] for the given channel index.
     */
    public Double[] getThresholdingValidRange(Integer channelIndex) throws RBRFatalException, RBRWarningException, RBRErrorException {
        switch(modelType){
            case HARDWARE:
                return proxy.getThresholdingValidRange(channelIndex);
            case UI:
                return hardwaremodel.getThresholdingValidRange(channelIndex);
            default:
                return null;
        }
    }

    public Double getThresholdingValue()throws RBRFatalException, RBRWarningException, RBRErrorException {
        switch(modelType){
            case HARDWARE:
                if(this.thresholdingValue==null)
                    this.thresholdingValue = proxy.getThresholdingValue();
                break;
            case UI:
                if(this.thresholdingValue==null)
                    this.thresholdingValue = hardwaremodel.getThresholdingValue();
                break;
        }
        // A UI model takes this value from the hardware model when it was not set or copied in.
        return this.thresholdingValue;
    }

    /**
     * Sets the thresholding sampling period
     * @param thresholdingSamplingPeriod
     */
    public void setThresholdingSamplingPeriod(Integer thresholdingSamplingPeriod) throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.thresholdingSamplingPeriod = thresholdingSamplingPeriod;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setThresholdingSamplingPeriod(this.thresholdingSamplingPeriod);
                break;
        }
    }

    /**
     * Gets the thresholding sampling period
     * @return
     */
    public Integer getThresholdingSamplingPeriod() throws RBRFatalException, RBRWarningException, RBRErrorException  {
        switch(modelType){
            case HARDWARE:
                if(this.thresholdingSamplingPeriod==null)
                    this.thresholdingSamplingPeriod = proxy.getThresholdingSamplingPeriod();
                break;
            case UI:
                if(this.thresholdingSamplingPeriod==null)
                    this.thresholdingSamplingPeriod = hardwaremodel.getThresholdingSamplingPeriod();
                break;
        }
        return this.thresholdingSamplingPeriod;
    }

    /**
     * Gets whether the logger is configured for thresholding hysteresis.
     * @return
     */
    public boolean isThresholdingHysteresisEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch(modelType){
            case HARDWARE:
                if(this.thresholdinghysteresisenabled==null) {
                    this.thresholdinghysteresisenabled = proxy.isThresholdingHysteresisEnabled();
                }
                break;
            case UI:
                if(this.thresholdinghysteresisenabled==null)
                    this.thresholdinghysteresisenabled = hardwaremodel.isThresholdingHysteresisEnabled();
                break;
        }
        return this.thresholdinghysteresisenabled;
    }

    /**
     * Sets the thresholding hysteresis feature
     * @param enabled
     */
    public void setThresholdingHysteresisEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
        this.thresholdinghysteresisenabled = enabled;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setThresholdingHysteresisEnabled(enabled);
                break;
        }
    }

    /**
     * Sets the HysteresiDuration for thresholding - in samples
     * @param thresholdingHysteresisDurationInSamples
     */
    public void setThresholdingHysteresisDurationInSamples(Integer thresholdingHysteresisDurationInSamples) throws RBRFatalException, RBRErrorException, RBRWarningException {
        this.thresholdingHysteresisDurationInSamples = thresholdingHysteresisDurationInSamples;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setThresholdingHysteresisDurationInSamples(this.thresholdingHysteresisDurationInSamples);
                break;
        }
    }

    /**
     * Gets the HysteresiDuration for thresholding - in samples
     * @return
     */
    public Integer getThresholdingHysteresisDurationInSamples() throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                if(this.thresholdingHysteresisDurationInSamples==null)
                    this.thresholdingHysteresisDurationInSamples = proxy.getThresholdingHysteresisDurationInSamples();
                break;
            case UI:
                if(this.thresholdingHysteresisDurationInSamples==null)
                    this.thresholdingHysteresisDurationInSamples = hardwaremodel.getThresholdingHysteresisDurationInSamples();
                break;
        }
        return this.thresholdingHysteresisDurationInSamples;
    }

    /**
     * Not implemented; only logs an error and notifies listeners.
     */
    public void setInstrumentChannels(){
        debugLogger.error("NOT IMPLEMENTED");
        this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
    }

    /**
     * Sets if this is a local loggermodel.
     *
     * @param local
     */
    public void setLocal(boolean local){
        // This changes only this model and notifies listeners; nothing is sent to the logger.
        this.islocal = local;
        this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
    }

    /**
     * Sets the time for logging to end.
     *
     * @param loggingendtime Desired time for logging to end.
     */
    public void setLoggingEndTime(LocalDateTime loggingendtime) throws RBRFatalException, RBRErrorException, RBRWarningException{
        this.loggingendtime = loggingendtime;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setLoggingEndTime(loggingendtime);
                break;
        }
    }

    /**
     * Sets the logging sampling period.
     *
     * @param loggingsamplingperiod - desired sampling period of logging
     */
    public void setLoggingSamplingPeriod(Duration loggingsamplingperiod)  throws RBRFatalException, RBRErrorException, RBRWarningException{
        this.loggingsamplingperiod = loggingsamplingperiod;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setLoggingSamplingPeriod(loggingsamplingperiod);
                break;
        }
    }

    /**
     * Sets the time for logging to start.
     *
     * @param loggingstarttime The desired time for logging to start.
     */
    public void setLoggingStartTime(LocalDateTime loggingstarttime)  throws RBRFatalException, RBRErrorException, RBRWarningException{
        this.loggingstarttime = loggingstarttime;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setLoggingStartTime(loggingstarttime);
                break;
        }
    }

    /**
     * Not implemented; only notifies listeners and logs an error.
     *
     * @param port Access port for the l1 server.
     */
    public void setRPCPort(int port){
        // The port is not stored. Listeners are still notified of a user change.
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        debugLogger.error("NOT IMPLEMENTED");

    };

    /**
     * Sets the streaming baud rate.
     *
     * @param streamingbaud The baudrate value
     */
    public void setStreamingBaud(Integer streamingbaud)  throws RBRFatalException, RBRErrorException, RBRWarningException{
        this.streamingbaud = streamingbaud;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
        switch(modelType){
            case HARDWARE:
                proxy.setStreamingBaud(streamingbaud);
                break;
        }
    };

    /**
     * Returns whether RS485 is enabled; false if it has not been set.
     *
     * @return isRS485enabled
     */
    public Boolean isRS485Enabled(){
        // A value that was never set reads as false, so descriptions always get a non-null flag.
        if(this.isRS485enabled==null)
            return false;
        else
            return this.isRS485enabled;
    };

    /**
     * Returns the number of samples that are currently stored in memory.
     *
     * @return the number of samples that are currently stored in memory.
     */
    public Integer getMemorySamplesStored()  throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                return proxy.getMemorySamplesStored();
            case UI:
                return hardwaremodel.getMemorySamplesStored();
        }
        return null;
    }

    /**
     * Returns the free memory of the logger.
     *
     * @return the free memory of the logger.
     */
    public Integer getMemoryFree()  throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                return proxy.getMemoryFree();
            case UI:
                return hardwaremodel.getMemoryFree();
        }
        return null;
    }

    /**
     * Retrieves whether the battery voltage can be read from the Instrument
     *
     * @return true or false for the presence of a battery voltage on the instrument
     */
    public Boolean hasBatteryVoltage()  throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                return proxy.hasBatteryVoltage();
            case UI:
                return hardwaremodel.hasBatteryVoltage();
        }
        return false;
    }

    /**
     * Retrieves battery voltage from Instrument
     * @return the battery voltage
     */
    public Integer getBatteryVoltage()  throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch(modelType){
            case HARDWARE:
                return proxy.getBatteryVoltage();
            case UI:
                return hardwaremodel.getBatteryVoltage();
        }
        return null;
    }

    /**
     * Clears the streaming buffer through the hardware model.
     *
     */
    public void clearStreamingBuffer() throws RBRFatalException, RBRErrorException, RBRWarningException{
        // Only valid on a UI model; a hardware model has no hardware model to forward to.
        hardwaremodel.clearStreamingBuffer();
    }

    /**
     * Indicates whether the logger supports autoranging
     * @return true if the logger supports autoranging
     */
    public Boolean hasAutoranging() throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch(modelType) {
            case HARDWARE:
                // A hardware model asks the proxy on every call. A UI model caches the first
                // answer.
                return proxy.hasAutoranging();
            case UI:
                if(this.hasAutoranging==null)
                    this.hasAutoranging = hardwaremodel.hasAutoranging();
        }
        return this.hasAutoranging;
    }

    /**
     * returns the sensor type associated with an autoranged channel
     *
     * @param index The channel index 0-based
     * @return Autoranging sensor type
     * @throws RBRFatalException
     * @throws RBRErrorException
     * @throws RBRWarningException
     */
    public Integer getAutoRangingSensorType(int index) throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                // A hardware model always reads from the proxy. A UI model caches per channel, and
                // index must be 0 to 23.
                return proxy.getAutoRangingSensorType(index);
            case UI:
                if(this.autorange_sensortype[index]==null)
                    this.autorange_sensortype[index] = hardwaremodel.getAutoRangingSensorType(index);
                break;
        }
        return this.autorange_sensortype[index];
    }

    /**
     * returns the fixed gain on an autoranged channel.
     *
     * @param index channel index 0-based.
     * @return The fixed gain on an autoranged channel.
     */
    public Integer getAutoRangingFixedGains(int index) throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                return proxy.getAutoRangingFixedGains(index);
            case UI:
                if(this.autorange_fixedgain[index]==null)
                    this.autorange_fixedgain[index] = hardwaremodel.getAutoRangingFixedGains(index);
                break;
        }
        return this.autorange_fixedgain[index];
    }

    /**
     * returns the autoranging mode associated with channels on autoranging logger
     *
     * @param index The channel index 0-based
     * @return the autoranging mode associated with channels on autoranging logger
     */
    public Integer getAutoRangingGainSwitchingMode(int index) throws RBRFatalException, RBRErrorException, RBRWarningException{
        switch(modelType){
            case HARDWARE:
                return proxy.getAutoRangingGainSwitchingMode(index);
            case UI:
                if(this.autorange_gainswitchingmode[index]==null)
                    this.autorange_gainswitchingmode[index] = hardwaremodel.getAutoRangingGainSwitchingMode(index);
                break;
        }
        return this.autorange_gainswitchingmode[index];
    }

    /**
     * Generates a InstrumentDescription from the current Logger. Only a UI model can do this.
     *
     * @return The InstrumentDescription matchin the current Logger, or null for a hardware model
     */
    public LoggerDescription getInstrumentDescription() throws RBRFatalException, RBRErrorException, RBRWarningException{
        // Only a UI model builds a description. A hardware model logs an error and returns null.
        // The no-argument estimate and maximize methods pass that null on to the proxy when called
        // on a hardware model.
        switch(modelType){
            case UI:
                LoggerDescription des = null;
                Duration loggingSamplingPeriod = this.getLoggingSamplingPeriod();
                des = new CreateGenericInstrument();
                des.store(LDKey.MODEL, this.getModel());
                des.store(LDKey.FIRMWAREVERION, this.getFirmwareVersion());
                des.store(LDKey.SERIALNUMBER, this.getSerialID());
                // LocalDateTime.toDateTime() applies the JVM default time zone before converting
                // to java.util.Date.
                des.store(LDKey.LOGGINGSTARTTIME, this.getLoggingStartTime().toDateTime().toDate());
                des.store(LDKey.LOGGINGENDTIME, this.getLoggingEndTime().toDateTime().toDate());
                // The cast applies to getMillis() before the division, giving whole seconds.
                // Example: 60000 ms gives 60, and a 500 ms sub-second period gives 0.
                des.store(LDKey.LOGGINGSAMPLINGPERIOD, (int) loggingSamplingPeriod.getMillis()/1000);
                des.store(LDKey.SAMPLELATENCY, this.getInstrumentSampleLatency());
                des.store(LDKey.ISKEPTAWAKE, this.isKeptAwake());
                des.store(LDKey.ISAVERAGINGENABLED, this.isAveragingEnabled());
                des.store(LDKey.IS6HZPROFILINGENABLED, this.is6HzProfilingEnabled());
                des.store(LDKey.AVERAGINGDURATIONINSECONDS, this.getAveragingDurationInSeconds());
                des.store(LDKey.ISSTREAMINGENABLED, this.isStreamingEnabled());
                des.store(LDKey.ISRS485ENABLED, this.isRS485Enabled());
                if(hasWaves()) {
                    des.store(LDKey.HASWAVES, hasWaves());
                    des.store(LDKey.ISWAVESENABLED, isWavesEnabled());
                    des.store(LDKey.WAVESINSTRUMENTHEIGHT, this.getWavesInstrumentHeight());
                    des.store(LDKey.WAVESINSTRUMENTMEANDEPTH, this.getWavesMeanDepth());
                    des.store(LDKey.WAVESTIDEWAVESAMPLINGFREQUENCY, this.getWavesTideWaveSamplingFrequency());
                    Long waveSamplingSeconds = this.getWavesWaveSamplingPeriod().getMillis() / 1000;
                    // The wave sampling period is stored as whole seconds. Example: 300000 ms
                    // gives 300. The value must fit in an int, or parseInt throws
                    // NumberFormatException.
                    des.store(LDKey.WAVESWAVESAMPLINGPERIOD, Integer.parseInt(waveSamplingSeconds.toString()));
                    des.store(LDKey.WAVESWAVEBURSTLENGTH, this.getWavesWaveBurstLength());
                }else{
                    des.store(LDKey.HASWAVES, false);
                }
                MeasuredChannel[] instrumentChannels = this.getInstrumentChannels();
                String[] channelKeys = new String[instrumentChannels.length];
                Integer[][] autoRangingInfo = new Integer[instrumentChannels.length][3];
                for(int i=0; i< instrumentChannels.length; i++){
                    channelKeys[i] = instrumentChannels[i].getType().getKey();
                    Integer autoRangingFixedGains = this.getAutoRangingFixedGains(i);
                    Integer autoRangingSensorType = this.getAutoRangingSensorType(i);
                    Integer autoRangingGainSwitchingMode = this.getAutoRangingGainSwitchingMode(i);
                    // The row order is fixed gain, gain switching mode, sensor type. This differs
                    // from the order of the three getter calls above.
                    autoRangingInfo[i][0] = autoRangingFixedGains;
                    autoRangingInfo[i][1] = autoRangingGainSwitchingMode;
                    autoRangingInfo[i][2] = autoRangingSensorType;
                }
                des.store(LDKey.CHANNELS, channelKeys);
                des.store(LDKey.AUTORANGINGINFO, autoRangingInfo);
                // This reads a boolean from the plugin preference store under the key
                // LONGER_COND_READ_TIME. An unset key yields the store's default.
                des.store(LDKey.HIGHCONDREADTIME,dataStore.getBoolean("LONGER_COND_READ_TIME"));
                return des;
            default:
                debugLogger.error("Cannot generate a InstrumentDescription for a hardware or deployment model");
                break;
        }
        return null;
    }

    /**
     * Calculates the percentage of the battery that is expected to be consumed by the current deployment.
     * @return battery usage in percent on the current Instrument.
     * @throws RBRErrorException
     * @throws RBRFatalException
     */
    public Double getEstimatedBatteryUsagePercent() throws RBRErrorException, RBRFatalException, RBRWarningException {
        // The proxy returns a fraction, which is scaled to percent. Example: 0.25 becomes 25.0.
        return 100d * getEstimatedBatteryUsagePercent(getInstrumentDescription());
    }

    /**
     * Provides a estimate for the memory usage of the Instrument for the loggingSamplingPeriod and startdate and enddate defined on the Instrument.
     * @return memory usage in percent for the deployment.
     * @throws RBRErrorException
     * @throws RBRFatalException
     */
    public Double getEstimatedMemoryUsage() throws RBRErrorException, RBRFatalException, RBRWarningException {
        // The memory fraction is scaled to percent the same way. Example: 1.2 becomes 120.0, which
        // checkSchedule reports as over capacity.
        return 100d * getEstimatedMemoryUsage(getInstrumentDescription());
    }

    public Double getEstimatedBatteryUsageConsumption() throws RBRErrorException, RBRFatalException, RBRWarningException {
        return getEstimatedBatteryUsageConsumption(getInstrumentDescription());
    }

    /**
     * Checks the current schedule and sets the schedule check text, value and estimates.
     */
    public void checkSchedule() throws RBRFatalException, RBRErrorException, RBRWarningException {
        // The checks below form one else-if chain, so only the first failing rule sets the text
        // and value. Earlier rules take priority: a schedule with bad averaging and a start after
        // its end reports only the averaging problem. batteryEstimate and memoryEstimate are
        // written only in the clock-sync branch, the thresholding branch and the final branch. On
        // every other branch they keep whatever an earlier call left.
        Integer minimumSamplingSeconds = null;
        Integer minimumWaveSeconds = null;
        // For waves mode
        if(this.hasWaves() && this.isWavesEnabled()) {
            // the interval needed for waves is the wave burst length divided by the wave sampling frequency;
            // the minimum sampling interval is a quarter of that.
            minimumSamplingSeconds = (this.getWavesWaveBurstLength() / this.getWavesTideWaveSamplingFrequency()) / 4;
            // Both limits use integer division and are set only when waves are supported and
            // enabled. The waves checks further down use the same two conditions before they unbox
            // them. Example: burst length 1024 at 4 Hz gives 1024 / 4 = 256 s of wave data, so the
            // minimum logging sampling interval is 256 / 4 = 64 s. Burst 10 at 4 Hz gives 10 / 4 =
            // 2, then 2 / 4 = 0. The tide-wave sampling frequency must be non-zero here.
            minimumWaveSeconds = (this.getWavesWaveBurstLength() / this.getWavesTideWaveSamplingFrequency());
        }
        // variables needed for checks related to thresholding
        Double[] validRange = null;
        Boolean thresholdOutOfRange = false;
        if(this.hasThresholding() && this.isThresholdingEnabled()) {
            // The cached channel index is used, so it must be set or readable before the range is
            // fetched.
            validRange = this.getThresholdingValidRange(this.getThresholdingChannelIndex());
            Double thresholdingValue = this.getThresholdingValue();
            debugLogger.trace("checking t_range: "+thresholdingValue);
            // validRange holds [low, high] for the thresholding channel, and both ends are
            // inclusive. A NaN value counts as out of range. The result is only recorded here and
            // is reported later, after the interval and hysteresis checks.
            if( thresholdingValue.isNaN() ||
                thresholdingValue < validRange[0] ||
                thresholdingValue > validRange[1]){
                thresholdOutOfRange = true;
            }
        }
        // The averaging checks come first. Exceeding the instrument maximum is FORBIDDEN and is
        // reported with that maximum in the text.
        if(this.isAveragingEnabled() && this.getAveragingDurationInSeconds() > this.getAveragingMaxDurationInSeconds()) {
            this.schedulechecktext = String.format(Locale.ENGLISH, AVERAGING_MAX, this.getAveragingMaxDurationInSeconds());
            this.schedulecheckvalue = Schedule.FORBIDDEN;
        }else if(isAveragingEnabled() && this.getAveragingDurationInSeconds() >= this.getLoggingSamplingPeriod().getMillis() / 1000)
        {
            // Reached when averaging is at least the logging sampling period in whole seconds.
            // getMillis() / 1000 truncates, so a 1500 ms period counts as 1 s and 1 s of averaging
            // already fails. Equal values also fail: 10 s averaging with a 10 s period is an
            // ERROR.
            this.schedulechecktext = AVERAGING_MUST_BE_LESS_THAN_SAMPLING;
            this.schedulecheckvalue = Schedule.ERROR;
        }else if(this.isAveragingEnabled() && this.getAveragingDurationInSeconds() < 1)
        {
            // Averaging is on with a duration below 1 s. An enabled averaging duration of 0
            // therefore never passes.
            this.schedulechecktext = AVERAGING_MUST_BE_GREATER_THAN_ZERO;
            this.schedulecheckvalue = Schedule.ERROR;
        }else if( !this.is6HzProfilingEnabled() && this.getLoggingSamplingPeriod().isShorterThan(new Duration(this.getMinimumIntegerSamplingPeriod()*1000) ))
        {
            // The minimum-period rule is skipped entirely while 6 Hz profiling is on. The minimum
            // is held in whole seconds, so it is multiplied by 1000 to compare as milliseconds.
            // Example: a minimum of 2 s rejects any period shorter than 2000 ms.
            this.schedulechecktext = String.format(Locale.ENGLISH, MIN_SAMPLING_PERIOD, this.getMinimumIntegerSamplingPeriod());
            this.schedulecheckvalue = Schedule.FORBIDDEN;
        }else if(this.getLoggingSamplingPeriod().isLongerThan(new Period(Days.ONE).toStandardDuration())) // Max allowable sampling period
        {
            // The upper bound is one standard day, 86,400,000 ms. isLongerThan is strict, so a
            // period of exactly one day is allowed.
            this.schedulechecktext = SAMPLING_PERIOD_TOO_LARGE;
            this.schedulecheckvalue = Schedule.FORBIDDEN;
        }else if(this.getLoggingStartTime().isAfter(this.getLoggingEndTime()))
        {
            // Start after end and start equal to end are separate branches so the user gets a
            // distinct message for each. Both are FORBIDDEN.
            this.schedulechecktext = START_AFTER_END;
            this.schedulecheckvalue = Schedule.FORBIDDEN;
        }else if(this.getLoggingStartTime().equals(this.getLoggingEndTime()))
        {
            this.schedulechecktext = START_EQUALS_END;
            this.schedulecheckvalue = Schedule.FORBIDDEN;
        }else if(this.getTime().isAfter(this.getLoggingEndTime()))
        {
            // getTime() queries the logger on every call and is not served from cache. This branch
            // and the clock-sync branch below each add logger round trips.
            this.schedulechecktext = CURRENT_AFTER_END;
            this.schedulecheckvalue = Schedule.FORBIDDEN;
        }else if( this.isThresholdingEnabled() && Double.isNaN(this.thresholdingValue) )
        {
            // This reads the cached thresholdingValue field rather than the getter. The
            // getThresholdingValue() call near the top of this method fills that field when
            // thresholding is supported and enabled.
            this.schedulechecktext = String.format(THRESHOLDING_VALUE_REQUIRED);
            this.schedulecheckvalue = Schedule.ERROR;
        }else if( this.isThresholdingEnabled() && this.getThresholdingSamplingPeriod() < 1 ) {
            // A thresholding sampling period below 1, including 0, is FORBIDDEN.
            this.schedulechecktext = String.format(THRESHOLDING_INTERVAL_LARGER_THAN_ZERO);
            this.schedulecheckvalue = Schedule.FORBIDDEN;
        }else if( this.isThresholdingEnabled() && this.isThresholdingHysteresisEnabled() && this.thresholdingHysteresisDurationInSamples!=null &&
                !this.is6HzProfilingEnabled() && this.getLoggingSamplingPeriod().getMillis() == 1000 && this.thresholdingHysteresisDurationInSamples > 65535 ) {
            // The 65535-sample hysteresis limit applies only when 6 Hz profiling is off and the
            // logging period is exactly 1000 ms. Any other period, or a null cached hysteresis
            // duration, skips this rule.
            this.schedulechecktext = String.format(MAX_HYSTERESIS_65535_DUE_TO_SAMPING);
            this.schedulecheckvalue = Schedule.FORBIDDEN;
        }else if( thresholdOutOfRange )
        {
            // Out-of-range thresholds are reported only after the interval and hysteresis rules.
            // The low and high ends are formatted with an English locale.
            this.schedulechecktext = String.format(Locale.ENGLISH, THRESHOLD_IN_RANGE, validRange[0], validRange[1]);
            this.schedulecheckvalue = Schedule.ERROR;
        }else if(this.hasWaves() && this.isWavesEnabled() && (this.wavesSamplingPeriod==null || this.wavesSamplingPeriod.compareTo(new Duration(0)) < 1) ){
            // compareTo(...) < 1 means the wave sampling period is zero or negative. A null period
            // fails the same way. Both read the cached field, not the getter.
            this.schedulechecktext = String.format(WAVE_SAMLPING_LARGER_THAN_ZERO);
            this.schedulecheckvalue = Schedule.FORBIDDEN;
        }else if(this.hasWaves() && this.isWavesEnabled() && (this.waveBurstLength == null || this.waveBurstLength <= 0) ){
            // A null, zero or negative burst length is an ERROR rather than FORBIDDEN.
            this.schedulechecktext = String.format(SELECT_VALID_BURST_LENGTH);
            this.schedulecheckvalue = Schedule.ERROR;
        }else if( this.getTime().isBefore(new LocalDateTime().minusMinutes(5)) || this.getTime().isAfter(new LocalDateTime().plusMinutes(5))
        )		{
            // The logger clock must be within five minutes of the host clock on either side. A
            // logger 6 minutes behind fails, and 4 minutes ahead passes.
            this.schedulechecktext = CLOCKS_NOT_SYNCED;
            this.schedulecheckvalue = Schedule.ERROR;
            // This is the only error branch that still computes estimates, so battery and memory
            // usage stay available for display while the clocks disagree.
            this.batteryEstimate = Math.round((this.getEstimatedBatteryUsagePercent())); // Needed for reporting and plotting the battery usage.
            this.memoryEstimate = Math.round(this.getEstimatedMemoryUsage()); // Needed for reporting and plotting the memory usage
        }else if(this.hasWaves() && this.isWavesEnabled() && this.getLoggingSamplingPeriod().getMillis()/1000 < minimumSamplingSeconds)
        {
            // Joda Period(long millis) splits the value only into hours, minutes and seconds, so
            // hours are not folded into days. Example: 64 s gives 0 h 1 m 4 s, and 90000 s gives
            // 25 h 0 m 0 s.
            Period period = new Period(minimumSamplingSeconds*1000);
            this.schedulechecktext = String.format(Locale.ENGLISH, MINIMUM_SAMPLIING_DUE_TO_BURST,period.getHours(),period.getMinutes(),period.getSeconds());
            this.schedulecheckvalue = Schedule.FORBIDDEN;
        }else if(this.hasWaves() && this.isWavesEnabled() && this.getWavesWaveSamplingPeriod().getMillis()/1000 < minimumWaveSeconds)
        {
            // The wave sampling period is truncated to whole seconds before it is compared with
            // minimumWaveSeconds. Example: with burst 1024 at 4 Hz, any wave sampling period under
            // 256 s is FORBIDDEN.
            Period period = new Period(minimumWaveSeconds*1000);
            this.schedulechecktext = String.format(Locale.ENGLISH, MINIMUM_Wave_SAMPLIING_DUE_TO_BURST,period.getHours(),period.getMinutes(),period.getSeconds());
            this.schedulecheckvalue = Schedule.FORBIDDEN;
        }else if(this.isThresholdingEnabled())
        {
            // With thresholding on, no battery or memory estimate is computed; both are set to 0
            // and the schedule is OKAY with the no-estimates text.
            this.batteryEstimate = 0l;
            this.memoryEstimate = 0l;
            this.schedulechecktext = VALID_NO_ESTIMATES;
            this.schedulecheckvalue = Schedule.OKAY;
        }else{

            // Both estimates are percentages rounded to the nearest whole number. Example: a
            // battery fraction of 0.426 becomes 42.6 and then 43.
            this.batteryEstimate = Math.round((this.getEstimatedBatteryUsagePercent())); // Needed for reporting and plotting the battery usage.
            this.memoryEstimate = Math.round(this.getEstimatedMemoryUsage()); // Needed for reporting and plotting the memory usage

            // Memory is tested before battery, so a schedule over both limits reports only memory.
            // Overflowing memory is ignored while data storage is inhibited.
            if( this.memoryEstimate > 100  && !this.isInhibitDataStorageEnabled() )
            {
                this.schedulechecktext = WILL_REQUIRE+" "+this.memoryEstimate.intValue()+"% "+AVAILABLE_MEMORY+'!';
                this.schedulecheckvalue = Schedule.ERROR;
            }else if(this.batteryEstimate > 100 )
            {
                // Exceeding 100 % battery is only a WARNING. Exceeding memory is an ERROR.
                this.schedulechecktext = WILL_REQUIRE+" "+this.batteryEstimate.intValue()+"% "+AVAILABLE_BATTERY+'!';
                this.schedulecheckvalue = Schedule.WARNING;
            }else if(this.hasWaves() && this.isWavesEnabled() && !isLoggingEnabled() && this.getWavesInstrumentHeight() >= this.getWavesMeanDepth())
            {
                // The height check runs only while logging is not yet enabled. A height equal to
                // the mean depth already triggers the warning.
                this.schedulechecktext = String.format(ALTITUDE_HIGHER_THAN_WATER);
                this.schedulecheckvalue = Schedule.WARNING;
            }else{

                this.schedulechecktext = VALID;
                // A simulated logger with wave support still gets OKAY, with a fixed English
                // sentence appended to the localized VALID text.
                if(isSimulatedWithWave()){
                    this.schedulechecktext = VALID+".  A deployment cannot be enabled for this simulated logger";

                }
                this.schedulecheckvalue = Schedule.OKAY;
            }
        }
    }

    /**
     * Copies the cached fields of another model into this model and notifies listeners.
     */
    public void updateFields(AbstractLoggerModel model) {
        // This is a shallow copy: arrays and other objects are shared with the source model, not
        // duplicated. The proxy, the hardware model, the model type, the listeners and the
        // calibration episode cache are left untouched. Fields not listed keep this model's own
        // cached values.
        debugLogger.trace("Updating field from other model");
        this.issupported = model.issupported;
        this.loggingstarttime = model.loggingstarttime;
        this.loggingendtime = model.loggingendtime;
        this.loggingsamplingperiod = model.loggingsamplingperiod;
        this.isshared = model.isshared;
        this.issimulated = model.issimulated;
        this.islocal = model.islocal;
        this.containerKey = model.containerKey;
        this.rawInstrumentChannels = model.rawInstrumentChannels;
        this.iscalibrated = model.iscalibrated;
        this.calibrations = model.calibrations;
        this.condCorrCoefficients = model.condCorrCoefficients;
        this.defaultcalibrations = model.defaultcalibrations;
        this.model = model.model;
        this.firmwareversion = model.firmwareversion;
        this.serialID = model.serialID;
        this.memoryheaderlength = model.memoryheaderlength;
        this.memorytype = model.memorytype;
        this.memorycapacity = model.memorycapacity;
        this.hasaveraging = model.hasaveraging;
        this.averagingenabled = model.averagingenabled;
        this.averagingDurationInSeconds = model.averagingDurationInSeconds;
        this.averagingMaxDurationInSeconds = model.averagingMaxDurationInSeconds;
        this.hasthresholding = model.hasthresholding;
        this.thresholdingenabled = model.thresholdingenabled;
        this.thresholdingChannelIndex = model.thresholdingChannelIndex;
        this.thresholdingGreaterThan = model.thresholdingGreaterThan;
        this.thresholdingValue = model.thresholdingValue;
        this.thresholdingSamplingPeriod = model.thresholdingSamplingPeriod;
        this.hasthresholdinghysteresis = model.hasthresholdinghysteresis;
        this.thresholdinghysteresisenabled = model.thresholdinghysteresisenabled;
        this.thresholdingHysteresisDurationInSamples = model.thresholdingHysteresisDurationInSamples;
        this.hassamplingled = model.hassamplingled;
        this.samplingledenabled = model.samplingledenabled;
        this.hasstreaming = model.hasstreaming;
        this.streamingenabled = model.streamingenabled;
        this.hassixhzprofiling = model.hassixhzprofiling;
        this.sixhzprofilingenabled = model.sixhzprofilingenabled;
        this.hasengineeringunitsoutput = model.hasengineeringunitsoutput;
        this.engineeringunitsoutputenabled = model.engineeringunitsoutputenabled;
        this.hasinhibitdatastorage = model.hasinhibitdatastorage;
        this.inhibitdatastorageenabled = model.inhibitdatastorageenabled;
        this.keptAwake = model.keptAwake;
        this.memorydownloadlength = model.memorydownloadlength;
        this.recentloggertime = model.recentloggertime;
        // After this copy both models hold the same three autoranging arrays. A UI setAutoRanging*
        // call on one therefore changes the values the other model reads.
        this.autorange_gainswitchingmode = model.autorange_gainswitchingmode;
        this.autorange_fixedgain = model.autorange_fixedgain;
        this.autorange_sensortype = model.autorange_sensortype;
        this.modellastmodified = model.modellastmodified;
        this.minimumIntegerSamplingPeriod = model.minimumIntegerSamplingPeriod;
        this.availableSubSecondSamplingPeriods = model.availableSubSecondSamplingPeriods;
        this.availableSubSecondSamplingRates = model.availableSubSecondSamplingRates;
        this.thresholdingenabled = model.thresholdingenabled;
        this.streamingbaud = model.streamingbaud;
        this.connectionspeed = model.connectionspeed;
        this.tideSamplingPeriod = model.tideSamplingPeriod;
        this.tideAveragingDuration = model.tideAveragingDuration;
        this.tideWaveSamplingFrequency = model.tideWaveSamplingFrequency;
        this.waveBurstLength = model.waveBurstLength;
        this.wavesEnabled = model.wavesEnabled;
        this.wavesMeanDepth = model.wavesMeanDepth;
        this.wavesSamplingPeriod = model.wavesSamplingPeriod;
        this.haswaves = model.haswaves;
        this.instrumentHeight = model.instrumentHeight;
        this.isMS310 = model.isMS310;
        // A single notification covers the whole copy. It is not forced, so it is dropped while
        // notifications are suppressed.
        this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
    }

    private boolean isSimulatedWithWave(){
        try {
            // The result is true only for a simulated logger that supports waves. Any instrument
            // or argument exception counts as false, so checkSchedule does not fail on it.
            if (!this.isSimulated() || !this.hasWaves())
                return false;
            else
                return true;
        } catch (RBRInstrumentException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void manualDisconnect() throws RBRFatalException, RBRWarningException, RBRErrorException {
        // This needs a proxy, which a UI model does not have.
        proxy.manualDisconnect();
    }

    public String getMetaTable() throws RBRFatalException, RBRWarningException, RBRErrorException {
        return proxy.getMetaTable();
    }

    public void startMetaTableStore(String table, int channel) throws RBRFatalException, RBRWarningException, RBRErrorException {
        proxy.startMetaTableStore(table,channel);
    }

    public void startMetaTableSensorConfiguration(Integer channel) throws RBRFatalException, RBRWarningException, RBRErrorException {
        proxy.startMetaTableSensorConfiguration(channel);
    }

    /**
     * Get the container key
     * @return the key for the container
     * @throws RBRFatalException
     * @throws RBRWarningException
     * @throws RBRErrorException
     */
    public String getContainerKey()  throws RBRFatalException, RBRWarningException, RBRErrorException{
        switch(modelType){
            case HARDWARE:
                if(this.containerKey==null)
                    this.containerKey = proxy.getContainerKey();
                break;
            case UI:
                if(this.containerKey==null)
                    this.containerKey = hardwaremodel.getContainerKey();
                break;
        }
        return this.containerKey;
    }

    /**
     * Returns whether the logger is running development build f/w
     *
     * @return true if the logger is running development build f/w
     */
    public boolean isDeveloperVersion() throws RBRFatalException, RBRWarningException, RBRErrorException{
        switch(modelType){
            case HARDWARE:
                if(this.isDeveloperVersion==null)
                    this.isDeveloperVersion = proxy.isDeveloperVersion();
                break;
            case UI:
                if(this.isDeveloperVersion==null)
                    this.isDeveloperVersion = hardwaremodel.isDeveloperVersion();
                break;
        }
        return this.isDeveloperVersion;
    }

    /**
     * Determines the endtime of a logger based on the date and time input along with the battery
     * Type and estimated power consumption
     *
     * @param description
     * @return Either the date specified on the description if it is less than the max, else a date set to the max.
     */
    public Date maximizeLoggingEndTimeForBatteryUsage(LoggerDescription description) throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch(modelType){
            case HARDWARE:
                return proxy.maximizeLoggingEndTimeForBatteryUsage(description);
            case UI:
                return hardwaremodel.maximizeLoggingEndTimeForBatteryUsage(description);
        }
        return null;
    }

    /**
     * The description comes from getInstrumentDescription, so only a UI model passes a real
     * description.
     */
    public Date maximizeLoggingEndTimeForBatteryUsage( )  throws RBRErrorException, RBRFatalException, RBRWarningException{
        return this.maximizeLoggingEndTimeForBatteryUsage(this.getInstrumentDescription());
    }

    public Duration minimizeSamplingPeriodForBatteryUsage( )  throws RBRErrorException, RBRFatalException, RBRWarningException{
        return this.minimizeSamplingPeriodForBatteryUsage(this.getInstrumentDescription());
    }

    /**
     * Provided an LoggingDescription, will set the logging samping period to a value that will allow the logging start and stop times to fit within maxdate and battery type constraints
     *
     * @param description
     * @return Either the sampling period set on the description if it is withint the max schedule power, else a Duration that will fit withint the power budget
     */
    public Duration minimizeSamplingPeriodForBatteryUsage(LoggerDescription description) throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch(modelType){
            case HARDWARE:
                return  proxy.minimizeSamplingPeriodForBatteryUsage(description);
            case UI:
                return hardwaremodel.minimizeSamplingPeriodForBatteryUsage(description);
        }
        return null;
    }

    // Definiton of states that may occur during Instrument operation
    public enum InstrumentOperation{
        /**
         * The constant name becomes the property name of each PropertyChangeEvent; old and new
         * values are always null.
         */
        STATUS_CHANGE ,
        USER_CHANGE ,
        INSTRUMENT_CHANGE ,
        START_STOP_CHANGE
    }
}
