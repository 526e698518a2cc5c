/*
 * Stands in for a real logger by answering the logger and protocol interfaces from values copied
 * out of a LoggerDescription in the constructor, with no traffic on the transport. Recorded data
 * lives in memoryBuffer: setMemory resets it to a zeroed header, addFakeSample appends bytes, and
 * startDownload and transferDownload hand it out. Live readings from getSampleAllChannels come
 * from bounded stepping counters or sine waves. Calibration history is an array of episodes, each
 * a Date at index 0 followed by one calibration per channel; setCalibrationCoefficients inserts at
 * index 0, where the coefficient, expiry and most-recent-time readers look. Most accessors also
 * stamp lastSpokenTo with the current time.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.twr.Waves;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationEpisodeDoesNoteExistException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationFailedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrSettingFailedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.detection.IRBRIntrumentDetection;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

/**
 * Simulated logger that produces fake data instead of talking to a real instrument.
 * <p>
 * TODO Implemetation needs to be comleted for simulated logger.
 */
public class RBRSimulatedLogger implements IRBRLogger, IProtocol {
	
	/**
	 * Server-wide log4j logger; many members with no simulation behind them log a NOT IMPLEMENTED
	 * message here at error level and return a fixed value.
	 */
	private Logger debugLogger = Log4JLogger.getServerLogger();
	/**
	 * Built in the constructor as an L1ServerModel around this logger; initialise forwards to its
	 * instrumentFound and shutdown to its instrumentLost.
	 */
	public IRBRIntrumentDetection serverLoggerModel;
	
	// -- Setup Variables --
	public Boolean isPublic; //Public or private slot
	/**
	 * Copied from the description and handed back by isKeptAwake(); nothing in this class acts on
	 * it.
	 */
	public Boolean isKeptAwake; //Logger will try and keep connection open

	// tracking the instrument from the last time it was spoken to - until it can be saved with the session
	// ----------------------------------------------------------------------------------------------------
	protected Date lastSpokenTo;
	
	// essential basic information about the instrument
	// ----------------------------------------------------------------------------------------------------
	protected String model;
	protected String serialID;
	/**
	 * Compared against Version.MIN_SUPPORTED_FIRMWARE_VERSION by isSupported.
	 */
	protected Double firmwareVersion;
	/**
	 * Mirrors channels.length once the constructor has copied the channel keys; it sizes the
	 * sample array and the array of current calibrations.
	 */
	protected Integer numberOfChannels;
	protected Integer minimumIntegerSamplingPeriod;
	/**
	 * The constructor does not fill this; only setMinimulIntegerSamplingPeriodWithPowerCycling
	 * does, and isPowerAlwaysOnRequired unboxes it, so that setter has to run first.
	 */
	protected Integer minimumIntegerSamplingPeriodWithPowerCycling;
	/**
	 * Filled from the description's AVAILABLESUBSECONDSAMPLINGRATES list and returned as the same
	 * array by getAvailableSubSecondSamplingPeriods.
	 */
	protected Double[] availableSubSecondSamplingRates = null;
	/**
	 * Set to STATE_NOT_ENABLED at the end of construction and switched by setLoggingEnabled;
	 * getInstrumentState reads it back through its hex value.
	 */
	public RBRInstrumentState state = null;
	private Boolean hasBatteryVoltage;
	/**
	 * Only read from the description when hasBatteryVoltage is true, otherwise left null, so
	 * getBatteryVoltage can return null.
	 */
	protected Integer batteryVoltage;
	/**
	 * Kept as Joda LocalDateTime values without a zone; the getters turn them back into Date using
	 * the default time zone.
	 */
	protected LocalDateTime loggingStartTime;
	protected LocalDateTime loggingEndTime;
	protected Integer loggingSamplingPeriod;

	//user updatable information
	//:TDOD: see if this can all go into the contructor so we can make these fields final ideally
	// ----------------------------------------------------------------------------------------------------
	protected ICalibration[] calibrations = null;
	/**
	 * Channel keys in instrument order. Channel i lines up with element i+1 of every calibration
	 * episode and of each array from getSampleAllChannels, and the auto-ranging accessors index
	 * autoranginginfo by the same channel number.
	 */
	protected String[] channels = null;
	/**
	 * Simulated instrument memory: memoryheaderlength zero bytes followed by the bytes
	 * addFakeSample appends, three per channel per sample. Its size drives the used, free and
	 * samples-stored counts, and setLoggingEnabled(true) replaces it with a fresh header-only
	 * list.
	 */
	public ArrayList<Byte> memoryBuffer = new ArrayList<Byte>();
	
	/**
	 * Time of the most recent getSampleAllChannels call, paired with lastLiveReading, which holds
	 * that call's result array.
	 */
	protected Date lastLiveReadingTimeStamp = new Date();
	protected Object[] lastLiveReading = null;
	protected long liveReadingLifeTime = 1000L; //in ms
	/**
	 * Not assigned anywhere in this class, so getTimeTillSleep returns 0 unless other code writes
	 * this public field.
	 */
	public int timeTillSleep;
	
	
	//Streaming buffers
	public FixedLengthFIFO<Object[]> streamingBuffer;
	
	
	Double startTemperature = new java.util.Random(new java.util.Date().getTime()).nextDouble() * 50;
	Double currentTemperature = startTemperature;
	java.util.Random randomSeed = new java.util.Random(new java.util.Date().getTime());
	

	// tracking download and progress information
	private Date downloadStarted;
	/**
	 * Download progress as a fraction, read by getDownloadProgress and getDownloadSecondsRemaining
	 * (the estimate treats 1.0 as complete); this class itself only resets it to 0.0, in
	 * transferDownload.
	 */
	public Double progress = 0.0;
	/**
	 * Replaced by a new thread on every startDownload call; earlier threads are not joined or
	 * stopped here.
	 */
	private Thread downloaddelaythread;
	/**
	 * Set true by stopDownload and never cleared in this class.
	 */
	public boolean stopDownloading = false;
	
	
	// simulated data value
	private Integer memoryheaderlength;
	private String memorytype;
	/**
	 * Total memory size in bytes including the header; getMemoryCapacity subtracts the header
	 * length from it.
	 */
	private Integer memorysize;
	private Integer instrumentsamplelatency;
	private boolean hasengineeringunits;
	/**
	 * Chooses the output of getSampleAllChannels: when true every channel gets a sine value in
	 * engineering units, when false raw counts.
	 */
	private boolean isengineergingunitsenabled;
	private boolean hasaveraging;
	private boolean isaveragingenabled;
	private Integer averagingdurationinseconds;
	private boolean hassamplingled;
	private boolean issamplingledenabled;
	private Boolean hasstreaming;
	/**
	 * Public flag returned by isStreaming and written by setStreamingEnabled; isCurrentlyStreaming
	 * does not consult it.
	 */
	public Boolean isstreamingenabled;
	private Boolean has6hzprofiling;
	private Boolean is6hzprofilingenabled;
	private Boolean hasinhibitdatastorage;
	private Boolean isinhibitdatastorageenabled;
	
	private Boolean isbatteryvoltageduringrealtimeenabled;
	private Boolean isserialduringrealtimeenabled;
	private Boolean hasbatteryvoltageduringrealtime;
	private Boolean hasserialduringrealtime;
	
	
	RuskinDataset dataset = null;
	/**
	 * One AutoRangingInfo per entry of the description's AUTORANGINGINFO list; the auto-ranging
	 * getters and setters index it by channel number and throw ArrayIndexOutOfBoundsException past
	 * its end.
	 */
	private AutoRangingInfo[] autoranginginfo = null;
	/**
	 * Gates getCalibrationCoefficients, getCalibrationAllEpisode and getThresholdingValidRange;
	 * setCalibrationCoefficients does not change it.
	 */
	private Boolean iscalibrated;
	/**
	 * Cache for isCalibrationRequired(): computed on the first call while it is null and returned
	 * as is afterwards; setCalibrationCoefficients sets it back to null.
	 */
	private Boolean[] isCalibrationRequired;
	private Integer factorydefaultconnectionspeed; 
	private Boolean issimulated;
	private Integer connectionspeed;
	private Boolean hasexternalpower;
	private Boolean hasautoranging;
	private Boolean isexternalpowerenabled;
	private Boolean hasmodemcontrol;
	private Boolean ismodemcontrolenabled;
	private Integer averagingmaxdurationinseconds;
	private Integer streamingconnectionspeed;
	
	/**
	 * The waves getters substitute defaults when these come back null from the description and
	 * store them through the matching setters.
	 */
	private Integer wavestidewavesamplingfrequency;
	private Double wavesinstrumentheight;
	private Integer waveswaveburstlength;
	
	private Boolean hasthresholding;
	private Boolean isthresholdingenabled;
	/**
	 * Thresholding settings are plain stored values: each setter replaces the field and each
	 * getter returns it, with no range checks against channels or calibrations.
	 */
	private Integer thresholdingchannelindex;
	private Boolean thresholdingwhengreaterthan;
	private	Double thresholdingvalue;
	private Integer thresholdingsamplingperiod;
	private Boolean hasthresholdinghysteresis;
	private Boolean isthresholdinghysteresisenabled;
	private Integer thresholdinghysteresisdurationinsamples;

	private Boolean hashighratesamplingfrequency;
	private Integer highratesamplingfrequency;
	
	private Boolean haswaves;
	private Boolean iswavesenabled;
	private Integer waveswavesamplingperiod;
	/**
	 * Counter for non-temperature channels in addFakeSample; together with increaseFakeSample it
	 * bounces between 4 and 254 in steps of 2.
	 */
	private Integer fakeDataValueSample = 2;
	private Integer increaseFakeSample = 2;
	/**
	 * Separate temperature counters for memory samples and for live fetches, so the two streams
	 * step independently; both start at 105.
	 */
	private Integer fakeDataValueSampleTemperature = 105;
	private Integer fakeDataValueFetchTemperature = 105;
	/**
	 * Steps are kept in one-element arrays so changeTemperatureValue and changeRinkoDOValue can
	 * reverse their sign in place and the reversal lasts across calls.
	 */
	private Integer[] increaseTemperatureValueSample = {6};
	private Integer[] increaseTemperatureValueFetch = {6};
	/**
	 * Bounds for the temperature counters; with a start of 105 and a step of 6 the values run 111,
	 * 117, up to 165, then turn back down to 111, and so on.
	 */
	private Integer highestTemperatureValue = 167;
	private Integer lowestTemperatureValue = 107;
	
	private Integer fakeDataValueSampleRinkoDO = 105;	
	private Integer fakeDataValueFetchRinkoDO = 105;
	
	/**
	 * A step of 0 keeps the Rinko dissolved oxygen value at 105: 105 + 0 is below the bound 107,
	 * negating 0 gives 0, and the result is 105 again on each call.
	 */
	private Integer[] increaseRinkoDOValueSample = {0};
	private Integer[] increaseRinkoDOValueFetch = {0};
	
	private Integer highestRinkoDOValue = 167;
	private Integer lowestRinkoDOValue = 107;
	//TODO: Get rid of calibrations array and historyCalibrations
	private Object[] calibrationHistory;

	
	private ITransport transport;
	private boolean iskeptawake; 
	public volatile Boolean isconnected = false;
	/**
	 * Stays NO_CONTAINER if the constructor returns early; otherwise it is replaced with the
	 * description's CONTAINERKEY, and a value of MLM also changes the serial id.
	 */
	protected String containerKey = "NO_CONTAINER";
	
	/**
	 * Creates a simulated logger from a logger description; data is faked.
	 * @param description the description of the simulated instrument
	 * @param transport the transport the instrument is attached to
	 */
	public RBRSimulatedLogger(LoggerDescription description, ITransport transport) {

		//hold onto the transport specifics
		this.transport = transport;
		
		// An incomplete description ends construction here: only the transport and the field
		// initialisers take effect, so channels, calibrationHistory, state and serverLoggerModel
		// stay null.
		if (!description.isComplete()) {
			debugLogger.error("ID appears to be missing stuff");
			return;
		}

		model = (String)description.read(LDKey.MODEL);
		// The serial number arrives as an Integer and is stored as its decimal string; the MLM
		// branch at the end parses it back to add an offset.
		serialID = new String((Integer)description.read(LDKey.SERIALNUMBER) + "");
		firmwareVersion = (Double)description.read(LDKey.FIRMWAREVERION);
		
		
		//basic derived and independent variables
		// ----------------------------------------------------------------------------------------------------
		instrumentsamplelatency = (Integer)description.read(LDKey.SAMPLELATENCY); 
		
		//get the channels and channel count
		Object[] channelArrayObject = (Object[])description.read(LDKey.CHANNELS);
		// The channel list arrives as Object[]; each element is cast to String, and the cast
		// throws ClassCastException for any non-string entry.
		channels = new String[channelArrayObject.length];
		for (int i = 0; i < channels.length; i++) {
			channels[i] = (String)channelArrayObject[i];
		}
		numberOfChannels = channels.length;

		//memory related stuff
		memorytype = (String)description.read(LDKey.MEMORYTYPE);
		// memoryheaderlength has to be read before setMemory runs, since that method pads the new
		// buffer with that many zero bytes.
		memoryheaderlength = (Integer)description.read(LDKey.MEMORYHEADERLENGTH);
		memorysize = (Integer)description.read(LDKey.MEMORYCAPACITY);
		setMemory();
		
		//calibration information gets turned into proper calibration objects
		// ----------------------------------------------------------------------------------------------------
		iscalibrated = (Boolean)description.read(LDKey.ISCALIBRATED);
		// Each raw episode holds its timestamp at index 0 followed by one coefficient array per
		// channel.
		calibrationHistory = (Object[])description.read(LDKey.CALIBRATIONHISTORY);
		
		//go through the calibrationHistory and replace the raw coefficient arrays with calibration objects
		for (int i = 0; i < calibrationHistory.length; i++) {
			Object[] episode =  (Object[])calibrationHistory[i]; 
			// Starting at 1 skips the timestamp; every later entry is replaced in place by a
			// calibration object.
			for (int j = 1; j < episode.length; j++) {
				Double[] cals = new Double[((Object[])episode[j]).length];
				Object[] cal = (Object[])episode[j];
				for (int k = 0; k < cals.length; k++) {
					cals[k] = (Double)cal[k];
				}
				
				// More than four coefficients marks a Rinko dissolved oxygen calibration, so an
				// entry of 6 values becomes a RinkoDisolvedOxygenCalibration while one of 4
				// becomes a GenericCalibration.
				if (cals.length > 4) {
					episode[j] = new RinkoDisolvedOxygenCalibration(cals);
				} else {
					episode[j] = new GenericCalibration(cals);					
				}
			}
			
			calibrationHistory[i] = episode;
		}
		   
		
		
		//try and get the latest populated calibration coefficients
		// ----------------------------------------------------------------------------------------------------
		try {
			// Has to follow the conversion above and the ISCALIBRATED read, since it checks
			// iscalibrated and reads calibration objects out of episode 0; for an uncalibrated
			// instrument the exception is logged and calibrations stays null.
			calibrations = getCalibrationCoefficients();
		} catch (InstrNotCalibratedException e) {
			debugLogger.error(e.getMessage());
		}
		
		//capabilities of the instrument
		// ----------------------------------------------------------------------------------------------------
		loggingStartTime = new LocalDateTime(new DateTime((Date)description.read(LDKey.LOGGINGSTARTTIME)));
		loggingEndTime = new LocalDateTime(new DateTime((Date)description.read(LDKey.LOGGINGENDTIME)));
		loggingSamplingPeriod = (Integer)description.read(LDKey.LOGGINGSAMPLINGPERIOD);
		isPublic = (Boolean)description.read(LDKey.ISPUBLIC);
		isKeptAwake = (Boolean)description.read(LDKey.ISKEPTAWAKE);
		minimumIntegerSamplingPeriod = (Integer)description.read(LDKey.MINIMUMINTEGERSAMPLINGPERIOD);
		
		Object[] availableSubSecondSamplingRatesObject =  (Object[])description.read(LDKey.AVAILABLESUBSECONDSAMPLINGRATES);
		Double[] availableSubSecondSamplingRates = new Double[availableSubSecondSamplingRatesObject.length];
		for (int i = 0; i < availableSubSecondSamplingRatesObject.length; i++) {
			availableSubSecondSamplingRates[i] = (Double)availableSubSecondSamplingRatesObject[i];
		}
		this.availableSubSecondSamplingRates = availableSubSecondSamplingRates;
		
		//other capabilities of the instrument
		this.factorydefaultconnectionspeed = (Integer)description.read(LDKey.FACTORYDEFAULTCONNECTIONSPEED);
		this.connectionspeed = (Integer)description.read(LDKey.CONNECTIONSPEED);
		this.issimulated = (Boolean)description.read(LDKey.ISSIMULATED);
		this.hasautoranging = (Boolean)description.read(LDKey.HASAUTORANGING);
		this.hasBatteryVoltage = (Boolean)description.read(LDKey.HASBATTERYVOLTAGE);
		// Unboxes HASBATTERYVOLTAGE, so that key has to hold a Boolean for construction to get
		// past this point.
		if(hasBatteryVoltage){
			this.batteryVoltage = (Integer)description.read(LDKey.BATTERYVOLTAGE);
		}else{
			this.batteryVoltage = null;
		}
		this.hasexternalpower = (Boolean)description.read(LDKey.HASEXTERNALPOWER);
		this.isexternalpowerenabled = (Boolean)description.read(LDKey.ISEXTERNALPOWERENABLED);
		this.hasmodemcontrol = (Boolean)description.read(LDKey.HASMODEMCONTROL);
		this.ismodemcontrolenabled = (Boolean)description.read(LDKey.ISMODEMCONTROLENABLED);
		this.isbatteryvoltageduringrealtimeenabled = (Boolean)description.read(LDKey.ISBATTERYVOLTAGEDURINGREALTIMEENABLED);
		this.isserialduringrealtimeenabled = (Boolean)description.read(LDKey.ISSERIALDURINGREALTIMEENABLED);
		this.hasbatteryvoltageduringrealtime = (Boolean)description.read(LDKey.HASBATTERYVOLTAGEDURINGREALTIME);
		this.hasserialduringrealtime = (Boolean)description.read(LDKey.HASSERIALDURINGREALTIME);
		this.hasengineeringunits = (Boolean)description.read(LDKey.HASENGINEERINGUNITS);
		this.isengineergingunitsenabled = (Boolean)description.read(LDKey.ISENGINEERINGUNITSENABLED);
		this.hasaveraging = (Boolean)description.read(LDKey.HASAVERAGING);
		this.isaveragingenabled = (Boolean)description.read(LDKey.ISAVERAGINGENABLED);
		this.averagingdurationinseconds = (Integer)description.read(LDKey.AVERAGINGDURATIONINSECONDS);
		this.averagingmaxdurationinseconds = (Integer)description.read(LDKey.AVERAGINGMAXDURATIONINSECONDS);
		this.hassamplingled = (Boolean)description.read(LDKey.HASSAMPLINGLED);
		this.issamplingledenabled = (Boolean)description.read(LDKey.ISSAMPLINGLEDENABLED);
		this.hasstreaming = (Boolean)description.read(LDKey.HASSTREAMING);
		this.isstreamingenabled = (Boolean)description.read(LDKey.ISSTREAMINGENABLED);
		this.streamingconnectionspeed = (Integer)description.read(LDKey.STREAMINGCONNECTIONSPEED);
		this.hasinhibitdatastorage = (Boolean)description.read(LDKey.HASINHIBITDATASTORAGE);
		this.isinhibitdatastorageenabled = (Boolean)description.read(LDKey.ISINHIBITDATASTORAGEENABLED);
		this.has6hzprofiling = (Boolean)description.read(LDKey.HAS6HZPROFILING);
		this.is6hzprofilingenabled = (Boolean)description.read(LDKey.IS6HZPROFILINGENABLED);
		
		this.hasthresholding = (Boolean)description.read(LDKey.HASTHRESHOLDING);
		this.isthresholdingenabled = (Boolean)description.read(LDKey.ISTHRESHOLDINGENABLED);
		this.thresholdingchannelindex = (Integer)description.read(LDKey.THRESHOLDINGCHANNELINDEX);
		this.thresholdingwhengreaterthan = (Boolean)description.read(LDKey.THRESHOLDINGWHENGREATERTHAN);
		this.thresholdingvalue = (Double)description.read(LDKey.THRESHOLDINGVALUE);
		this.thresholdingsamplingperiod = (Integer)description.read(LDKey.THRESHOLDINGSAMPLINGPERIOD);
		
		this.hasthresholdinghysteresis = (Boolean)description.read(LDKey.HASTHRESHOLDINGHYSTERESIS);
		this.isthresholdinghysteresisenabled = (Boolean)description.read(LDKey.ISTHRESHOLDINGHYSTERESISENABLED);
		this.thresholdinghysteresisdurationinsamples  = (Integer)description.read(LDKey.THRESHOLDINGHYSTERESISDURATIONINSAMPLES);

		this.hashighratesamplingfrequency = (Boolean)description.read(LDKey.HASHIGHRATESAMPLINGFREQUENCY);
		this.highratesamplingfrequency = (Integer)description.read(LDKey.HIGHRATERSAMPLINGFREQUENCY);
		
		this.haswaves = (Boolean)description.read(LDKey.HASWAVES);
		this.iswavesenabled  = (Boolean)description.read(LDKey.ISWAVESENABLED);
		this.waveswavesamplingperiod  = (Integer)description.read(LDKey.WAVESWAVESAMPLINGPERIOD);
		this.waveswaveburstlength  = (Integer)description.read(LDKey.WAVESWAVEBURSTLENGTH);
		this.wavesinstrumentheight  = (Double)description.read(LDKey.WAVESINSTRUMENTHEIGHT);
		this.wavestidewavesamplingfrequency  = (Integer)description.read(LDKey.WAVESTIDEWAVESAMPLINGFREQUENCY);
		

		
		this.state = RBRInstrumentState.STATE_NOT_ENABLED;

		// Each AUTORANGINGINFO element is an array of three integers, passed in order to the
		// AutoRangingInfo constructor; args is reused across iterations as a scratch array.
		Object[] ari = (Object[]) description.read(LDKey.AUTORANGINGINFO);
		this.autoranginginfo = new AutoRangingInfo[ari.length];
		
		Integer[] args = new Integer[3]; 
		for (int i = 0; i < ari.length; i++){
			Object[] info = (Object[])ari[i];
			args[0] = (Integer)info[0];
			args[1] = (Integer)info[1];
			args[2] = (Integer)info[2];
			this.autoranginginfo[i] = new AutoRangingInfo(args[0], args[1], args[2]);
		}
		// Created after the fields above are set, passing this logger to the model.
		this.serverLoggerModel = new L1ServerModel(this);
		
		//set container key
		this.containerKey = (String)description.read(LDKey.CONTAINERKEY);
		// loggers behind an MLM share one serial id, so a random offset keeps each one distinct
		if(this.containerKey.equals("MLM")){
			// Adds a random offset of 0 to 9999 to the numeric serial; for example, serial 1234
			// with a draw of 56 becomes "1290". The serial has to parse as an int or this throws
			// NumberFormatException.
			this.serialID = Integer.valueOf(Integer.parseInt(this.serialID)+(new java.util.Random(new java.util.Date().getTime()).nextInt(10000))).toString();
		}
	}

	/**
	 * Both this and getLastHeardFrom return the same stamp, since the simulation records no
	 * separate reply time.
	 */
	public Date getLastSpokenTo() {
		return lastSpokenTo;
	}
	public Date getLastHeardFrom() {
		return lastSpokenTo;
	}
	
	/**
	 * Enabling resets memoryBuffer to just its zeroed header, dropping any samples already added,
	 * and moves the state to STATE_NOT_YET_LOGGING; disabling only changes the state.
	 */
	public synchronized void setLoggingEnabled(boolean enabled) {
		if (enabled) {
			setMemory();
			state = RBRInstrumentState.STATE_NOT_YET_LOGGING;
		} else {
			state = RBRInstrumentState.STATE_NOT_ENABLED;
			debugLogger.info("Instrument stopped");
		}
	}
	/**
	 * Checks the internal state of the instrument to see if it is still logging.
	 * @return True if the instrument state is a logging state.
	 * @throws InstrCommException
	 */
	public synchronized Boolean isLoggingEnabled() throws InstrCommException {
		// Goes through getInstrumentState, which rebuilds the state from its hex value, and asks
		// that state whether it counts as logging.
		return getInstrumentState().isLogging();
	}
	 public final synchronized Boolean hasBatteryVoltage(){
		 return this.hasBatteryVoltage;
	 }

	 /**
	  * Returns the value read at construction; nothing in the simulation changes it.
	  */
	 public synchronized Integer getBatteryVoltage(){
	     this.lastSpokenTo = new Date();
	     
	     return this.batteryVoltage;
	 }
	
	 
	// CALIBRATION COEFFICIENTS
	// ----------------------------------------------------------------------------------------------------
	
	/**
	 * Provides the current Calibration coefficients of the instrument its self
	 * @return the calibrations of the most recent episode, one per channel
	 * @throws InstrNotCalibratedException unable to return the current coefficients since the instrument is not calibrated.
	 */
	public synchronized ICalibration[] getCalibrationCoefficients() throws InstrNotCalibratedException {
		lastSpokenTo = new Date();
		
		// The check uses the iscalibrated flag from the description, not the contents of
		// calibrationHistory.
		if (isCalibrated()) {
			ICalibration[] calibrationCoeffs = new ICalibration[numberOfChannels];
			
			// The loop runs once, so only episode 0 is read, which is the newest whenever episodes
			// were added by setCalibrationCoefficients.
			for (int i = 0; i < 1; i++) {
				Object[] epsiode = (Object[])calibrationHistory[i];
				Double[] coeffs = new Double[4]; 
				// Entry j of the episode fills channel j-1; the result holds the same objects as
				// the history, so changing one changes the stored episode, and channel slots with
				// no episode entry stay null.
				for (int j = 0 ; j < epsiode.length; j++) {
					Object[] cal = new Object[4];
					// index 0 of an episode is its time stamp
					if (j != 0) {
						// Both branches store the object unchanged; the instanceof test only picks
						// the cast.
						if (epsiode[j] instanceof RinkoDisolvedOxygenCalibration) {
							calibrationCoeffs[j-1] = (RinkoDisolvedOxygenCalibration)epsiode[j];
						} else {
							calibrationCoeffs[j-1] = (GenericCalibration)epsiode[j];
						}
					}
				}
			}

			return calibrationCoeffs;
		} else {
			throw new InstrNotCalibratedException();
		}
	}

	/**
	 * Stores the given calibrations as the newest episode of the calibration history.
	 * @param calibrations2 the calibrations, one per channel
	 */
	public void setCalibrationCoefficients(ICalibration[] calibrations2) {
		// One timestamp serves both as lastSpokenTo and as the new episode's index-0 date.
		lastSpokenTo = new Date();
		
		Object[] episode = new Object[calibrations2.length + 1];
		episode[0] = lastSpokenTo;
		
		for (int i = 0; i < calibrations2.length; i++) {
			debugLogger.info("Calibration: " + calibrations2[i]);
			// Set inside the loop, so an empty array leaves calibrations unchanged while an
			// episode holding only a timestamp is still added.
			calibrations = calibrations2;
			Double[] c = calibrations2[i].getCoefficients(); 
			// Exactly four coefficients give a GenericCalibration; any other count, such as 6,
			// gives a RinkoDisolvedOxygenCalibration. New calibration objects are built here
			// rather than storing the caller's objects.
			if (c.length == 4) {
				episode[i+1] = new GenericCalibration(c);
			} else {
				episode[i+1] = new RinkoDisolvedOxygenCalibration(c);
			}
		}
		
		// Older episodes shift up by one and the new one takes index 0; for example, a history [A,
		// B] becomes [new, A, B].
		Object[] newCalibrationHistory = new Object[calibrationHistory.length + 1];
		for (int j = 1; j <= calibrationHistory.length; j++) {
			newCalibrationHistory[j]  = calibrationHistory[j -1];
		}
		
		newCalibrationHistory[0] = episode;
		
		calibrationHistory = newCalibrationHistory;
		// Clearing the cache makes the next isCalibrationRequired call recompute against the new
		// episode.
		isCalibrationRequired = null;
	}
	
	/**
	 * Returns the internal history array itself, so writes into it change the stored history; a
	 * later setCalibrationCoefficients replaces the array and the returned one no longer tracks
	 * it.
	 */
	public Object[] getCalibrationAllEpisode() throws InstrNotCalibratedException{
		lastSpokenTo = new Date();
		if(isCalibrated()){
			return this.calibrationHistory;
		}else{
			throw new InstrNotCalibratedException();
		}
	}
	
	// BASE MEMORY ACTIONS
	// ----------------------------------------------------------------------------
	public void startDownload(boolean fullspeeddownload) {
		lastSpokenTo = new Date();
		// Start time for the remaining-time estimate in getDownloadSecondsRemaining.
		downloadStarted = new Date();
		
		
		// Each call starts a new thread running DownloadDelayRunnable with this logger. The fullspeeddownload
		// flag is not used.
		downloaddelaythread = new Thread(new DownloadDelayRunnable(this));
		downloaddelaythread.start();
		
	}
	
	/**
	 * Only sets the public flag; this class neither reads it nor resets it for the next download.
	 */
	public synchronized void stopDownload(){
		lastSpokenTo = new Date();
		stopDownloading = true;
	}
	
	public void startDownloadFullMemory(boolean fullspeeddownload) {
	 debugLogger.error("startDownloadFullMemory NOT IMPLEMENTED");
		
	}
	
	
	public synchronized  Double getDownloadProgress() {
		lastSpokenTo = new Date();
		if (this.memoryBuffer == null) {
			return 0.0;
		} else {
			return progress;
		}
	}
	
	
	public synchronized Integer getDownloadSecondsRemaining() {

		// Before any download has started there is no rate to work from, so Integer.MAX_VALUE is
		// returned.
		if (downloadStarted == null) {
			return Integer.MAX_VALUE;
		}
		java.util.Date now = new java.util.Date();
		double runningtime = (now.getTime() - downloadStarted.getTime()) / 1000.0; 
		// Remaining time is the undone fraction divided by the observed rate: after 20 s at
		// progress 0.25 the rate is 0.0125 per second, and 0.75 / 0.0125 gives 60 s. At progress
		// 0.0 the division yields Infinity, which intValue turns into Integer.MAX_VALUE.
		Double remaining = (1.0 - progress) / (progress / runningtime);
		lastSpokenTo = new Date();
		progress.doubleValue();
		
		if (this.memoryBuffer == null) {
			return Integer.MAX_VALUE;
		} else {
			return remaining.intValue();
		}		

	}
	
	/**
	 * Copies every byte of the buffer, header included, and resets progress; the buffer itself is
	 * kept, so a second call returns the same bytes plus any added since.
	 */
	public byte[] transferDownload() {
		if (this.memoryBuffer == null) {
			return new byte[1];
		} else {
			byte[] retdata = new byte[memoryBuffer.size()];
			for (int i = 0; i < memoryBuffer.size(); i++) {
				retdata[i] = memoryBuffer.get(i).byteValue();
			}
			progress = 0.0; 
			return retdata;
		}
	}
	
	/**
	 * Appends fake raw samples for every channel to the memory buffer.
	 * @param isafterfetch if true, more bytes per channel are added
	 */
    public void addFakeSample(boolean isafterfetch) {
    	// Three bytes per channel make one sample as counted by getMemorySamplesStored, and
    	// eighteen make six; with two channels, one call with false adds 6 bytes.
    	int populatelength = 3;
    	
    	if (isafterfetch) {
    		populatelength = 18;
    	}
        for (int i = 0; i < channels.length; i++) {
          for (int j = 0; j < populatelength; j++) {    
        	  
        	  
        	  // Only the TEMPERATURE key takes this branch; its bytes come in groups of three with
        	  // the stepped value first and two zeros after, e.g. 111, 0, 0.
        	  if (channels[i].equalsIgnoreCase(ChannelKeyEnum.TEMPERATURE.getKey())) {
        		  if (j % 3 == 0) {
        			  this.fakeDataValueSampleTemperature = this.changeTemperatureValue(this.fakeDataValueSampleTemperature, this.increaseTemperatureValueSample);
        			  // byteValue keeps the low 8 bits, so counter values above 127 are stored as
        			  // negative bytes, e.g. 165 as -91.
        			  memoryBuffer.add(this.fakeDataValueSampleTemperature.byteValue());
        		  } else {
        			  memoryBuffer.add((byte) 0);
        		  }
        	  } else {
    	    		// For other channels every byte is a new counter value: 4, 6, up to 254;
    	    		// reaching 256 flips the step to -2 and yields 254, and falling to 2 flips it
    	    		// back and yields 4.
    	    		fakeDataValueSample += increaseFakeSample;
    	    		
    	    		if (fakeDataValueSample >= 255) {
    	    			increaseFakeSample = -2;
    	    			fakeDataValueSample += increaseFakeSample;
    	                }
    	              else if (fakeDataValueSample <= 2) {
    	            	  increaseFakeSample = 2;
    	            	  fakeDataValueSample += increaseFakeSample;
    	              }
    	    		memoryBuffer.add(fakeDataValueSample.byteValue());
    	    	  }
            }
          }  		
      }

 
	
	public synchronized Object[] getSampleAllChannels() {
		lastSpokenTo = new Date();
		Object[] s = new Object[1+numberOfChannels];
		// Column 0 holds the host clock in milliseconds as a decimal string, followed by one value
		// per channel.
		s[0] = new String((Long.valueOf(getTime().getTime())).toString());
		
		if (isEngineeringUnitsOutputEnabled()) {
			//Simulate engineering units.
			for (int i = 0; i < numberOfChannels.intValue(); i++) {		
				// Channel i follows sin(t / (4000 * (i + 1))) with t in milliseconds, a value in
				// [-1, 1] whose period grows with the channel index, so later channels change more
				// slowly.
				Object b = (Object)Math.sin((double)System.currentTimeMillis() / (4000*(i+1)));
				s[i+1] = b;
			}
		} else {
			for (int i = 0; i < numberOfChannels.intValue(); i++) {
				
				if (channels[i].equalsIgnoreCase(ChannelKeyEnum.TEMPERATURE.getKey()) || channels[i].equalsIgnoreCase(ChannelKeyEnum.RINKO_TEMPERATURE.getKey())) {
					this.fakeDataValueFetchTemperature = this.changeTemperatureValue(this.fakeDataValueFetchTemperature, this.increaseTemperatureValueFetch);
					// Raw counts are the counter shifted left by 16 bits; 111 becomes 7274496 and
					// 165 becomes 10813440.
					s[i+1] = this.fakeDataValueFetchTemperature * 256 * 256;
				} else if (channels[i].equalsIgnoreCase(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
					this.fakeDataValueFetchRinkoDO = this.changeRinkoDOValue(this.fakeDataValueFetchRinkoDO, this.increaseRinkoDOValueFetch);
					// With its step at 0 this stays at 105 * 65536 = 6881280.
					Object b = fakeDataValueFetchRinkoDO * 256 * 256;
					s[i+1] = b;
				} else {
					// Other raw channels sit at 983040 (15 * 65536) plus the truncated 100 * sin
					// term, so they stay between 982940 and 983140.
					Double g = 100 * Math.sin((double)System.currentTimeMillis() / (400*(i+1)));
					Object b = (256*256*15) + g.intValue();
					s[i+1] = b;
				}
			}
		}
		
		// Records the reading and its time on the logger alongside returning it.
		this.lastLiveReadingTimeStamp = new Date();
		this.lastLiveReading = s;
		return s;
	}

	/**
	 * Steps the fake temperature value, reversing direction when it leaves the allowed range.
	 * @param fakeDataValue the current value
	 * @param increaseTemperatureValue single-element holder of the step, flipped in place
	 * @return the new value
	 */
	private int changeTemperatureValue(int fakeDataValue,
			Integer[] increaseTemperatureValue) {
	
		// Example with a step of 6 and an upper bound of 167: 165 + 6 = 171 is out of range, so
		// the step becomes -6 and the result is 165; the next call then returns 159.
		int result = fakeDataValue + increaseTemperatureValue[0];
		if (result > this.highestTemperatureValue || result < this.lowestTemperatureValue) {
			increaseTemperatureValue[0] = -increaseTemperatureValue[0];
			result += increaseTemperatureValue[0];
		}
		return result;
	}

	/**
	 * Steps the fake Rinko dissolved oxygen value, reversing direction when it leaves the allowed range.
	 * @param fakeDataValue the current value
	 * @param increaseDOValue single-element holder of the step, flipped in place
	 * @return the new value
	 */
	private int changeRinkoDOValue(int fakeDataValue,
			Integer[] increaseDOValue) {
	
		// Same rule as changeTemperatureValue on the Rinko range 107 to 167: a stepped value
		// outside the range reverses the stored step and takes one step back.
		int result = fakeDataValue + increaseDOValue[0];
		
		if (result > this.highestRinkoDOValue || result < this.lowestRinkoDOValue) {
			increaseDOValue[0] = -increaseDOValue[0];
			result += increaseDOValue[0];
		}
		return result;
	}
	
	// SIMPLE/RAW VALUES
	// ----------------------------------------------------------------------------------------------------
	public synchronized String getInstrumentStateString() throws InstrCommException {
		return getInstrumentState().getMessage();
	}
	
	public synchronized Short getInstrumentStateValue() {
		// The state's hex code; getInstrumentState turns it back into a state with
		// RBRInstrumentState.hexToState.
		return state.getHexValue();
	}
	
	public synchronized RBRInstrumentState getInstrumentState() throws InstrCommException {
		return RBRInstrumentState.hexToState(getInstrumentStateValue().shortValue());
	}

	/**
	 * Interprets the zone-free end time in the default time zone to produce a Date.
	 */
	public synchronized Date getLoggingEndTime() {
		return loggingEndTime.toDateTime().toDate();
	}

	public synchronized Integer getLoggingSamplingPeriod() {
		return loggingSamplingPeriod;
	}

	public synchronized Date getLoggingStartTime() {
		return loggingStartTime.toDateTime().toDate();
	}

	public Integer getNumberOfInstrumentChannels() {
		lastSpokenTo = new Date();
		return channels.length;
	}

	/**
	 * Reports the host clock; setTime does not change it, so the simulated instrument clock is
	 * always the current host time.
	 */
	public synchronized Date getTime() {
		lastSpokenTo = new Date();
		Calendar calendar = Calendar.getInstance();
		return calendar.getTime();
	}

	public synchronized void setLoggingEndTime(Date date) {
		lastSpokenTo = new Date();
		loggingEndTime = new LocalDateTime(new DateTime(date));
		debugLogger.debug("set logging end time to " + date);
	}

	public synchronized void setLoggingSamplingPeriod(Integer period) {
		lastSpokenTo = new Date();
		loggingSamplingPeriod = period;
		debugLogger.debug("set logging sampling period to " + period);
	}

	public synchronized void setLoggingStartTime(Date date) {
		lastSpokenTo = new Date();
		loggingStartTime = new LocalDateTime(new DateTime(date));
		debugLogger.debug("set logging start time to " + date);
	}

	// ESSENTIAL INSTRUMENT INFORMATION
	// ----------------------------------------------------------------------------------------------------
	public String getModel() {
		debugLogger.warn("Model is : " + model);
		return model;
	}
	
	public String getSerialID() {
		return serialID;
	}

	public Double getFirmwareVersion() {
		return firmwareVersion;
	}

	public Integer getInstrumentSampleLatency() {
		return instrumentsamplelatency;
	}
	
	/**
	 * Returns the internal array itself after logging each key at debug level;
	 * getMemorySamplesStored calls this too, so those lines appear on every count.
	 */
	public Object[] getInstrumentChannels() {
		debugLogger.debug("getInstrumentChannels(): ");
		for (int i = 0; i < channels.length; i++) {
			debugLogger.debug(channels[i]);			
		}
		return channels;
	}
		
	public Integer getMinimumIntegerSamplingPeriod() {
		return minimumIntegerSamplingPeriod;
	}

	public Double[] getAvailableSubSecondSamplingPeriods() {
		return availableSubSecondSamplingRates;
	}
	
	// MUTATE THE INSTRUMENT
	// ----------------------------------------------------------------------------------------------------

	public synchronized void setMemoryClear() {
		lastSpokenTo = new Date();
		debugLogger.error("setMemoryClear NOT IMPLEMENTED");
		return;
	}
	
	public synchronized void setTime(Date currentTime) {
		lastSpokenTo = new Date();
		debugLogger.error("setTime NOT IMPLEMENTED");
	}

	public void eraseCalibrationMemory() {
		debugLogger.error("eraseCalibrationMemory NOT IMPLEMENTED");
		lastSpokenTo = new Date();
	}

	
	// ESSENTIAL INSTRUMENT INFORMATION
	// ----------------------------------------------------------------------------------------------------
	public Object[] getErrors() {
		lastSpokenTo = new Date();
		debugLogger.error("getErrors NOT IMPLEMENTED");		
		return null;
	}
	public HashMap<String, Object> getAdvancedInstrumentFeatures() {
		lastSpokenTo = new Date();
		debugLogger.error("getAdvancedInstrumentFeatures NOT IMPLEMENTED");
		return null;
	}

	public Integer getHighRateSamplingFrequency() {
		debugLogger.error("getHighRateSamplingFrequency NOT IMPLEMENTED");
		lastSpokenTo = new Date();
		return 4;
	}
	
	public void setHighRateSamplingFrequency(Integer samplingFrequency) {
		debugLogger.error("setHighRateSamplingFrequency NOT IMPLEMENTED");
		lastSpokenTo = new Date();
	}

	public Boolean hasWaves() {
		lastSpokenTo = new Date();
		return this.haswaves;
	}

	public Double[] getDefaultCalibrationCoefficients(int index) {
		lastSpokenTo = new Date();
		debugLogger.warn("getDefaultCalibrationCoefficients NOT IMPLEMENTED");
		return null;
	}

	public Boolean hasThresholding() {
		lastSpokenTo = new Date();
		return hasthresholding;
	}

	public void setThresholdingEnabled(boolean enabled) {
		this.isthresholdingenabled = enabled;
	}

	public Boolean isThresholdingEnabled() {
		lastSpokenTo = new Date();
		return this.isthresholdingenabled;
	}

	public Integer getThresholdingChannel() {
		lastSpokenTo = new Date();
		return this.thresholdingchannelindex;
	}
	
	public void setThresholdingChannel(Integer index) {
		lastSpokenTo = new Date();
		this.thresholdingchannelindex = index;
	}

	public Boolean getThresholdingWhenGreaterThan() throws InstrCapabilityUnsupportedException {
		
		return this.thresholdingwhengreaterthan;
	}

	public void setThresholdingWhenGreaterThan(Boolean flag) throws InstrCapabilityUnsupportedException, InstrCommException {

		this.thresholdingwhengreaterthan = flag;
	}

	public Double getThresholdingValue() throws InstrCapabilityUnsupportedException {
		lastSpokenTo = new Date();
		return this.thresholdingvalue;
	}

	public void setThresholdingValue(Double val) throws InstrCapabilityUnsupportedException, InstrNotCalibratedException, InstrCommException {
		lastSpokenTo = new Date();
		this.thresholdingvalue = val;
	}

	public void setThresholdingSamplingPeriod(Integer samplingperiod) {
		lastSpokenTo = new Date();
		this.thresholdingsamplingperiod = samplingperiod;
		
	}

	public Integer getThresholdingSamplingPeriod() {
		return this.thresholdingsamplingperiod;
	}

	public Boolean hasThresholdingHysteresis() {
		lastSpokenTo = new Date();
		return this.hasthresholdinghysteresis;
	}

	public void setThresholdingHysteresisEnabled(boolean enabled) {
		lastSpokenTo = new Date();
		this.isthresholdinghysteresisenabled = enabled;
	}

	public Boolean isThresholdingHysteresisEnabled() {
		lastSpokenTo = new Date();
		return this.isthresholdinghysteresisenabled;
	}

	public Integer getThresholdingHysteresisDurationInSamples() {
		lastSpokenTo = new Date();
		return this.thresholdinghysteresisdurationinsamples;
	}

	public void setThresholdingHysteresisDurationInSamples(Integer samples) {
		lastSpokenTo = new Date();
		this.thresholdinghysteresisdurationinsamples = samples;
	}

	public Boolean hasHighRateSamplingFrequency() {
		debugLogger.error("hasHighRateSamplingFrequency NOT IMPLEMENTED");
		return false;
	}

	public Boolean hasEngineeringUnitsOutput() {
		lastSpokenTo = new Date();
		return this.hasengineeringunits;
	}

	public Boolean hasInhibitDataStorage() {
		lastSpokenTo = new Date();
		return this.hasinhibitdatastorage;
	}

	public Boolean hasSamplingLED() {
		lastSpokenTo = new Date();
		return this.hassamplingled;
	}

	public Boolean has6HzProfiling() {
		lastSpokenTo = new Date();
		return this.has6hzprofiling;
	}
	
	public Boolean is6HzProfilingEnabled() {
		lastSpokenTo = new Date();
		return this.is6hzprofilingenabled;
	}

	public void set6HzProfilingEnabled(boolean enabled) {
		lastSpokenTo = new Date();
		this.is6hzprofilingenabled = enabled;
	}

	public Boolean hasAveraging() {
		lastSpokenTo = new Date();
		return this.hasaveraging;
	}

	public Boolean isAveragingEnabled() {
		lastSpokenTo = new Date();
		return this.isaveragingenabled;
	}

	public void setAveragingEnabled(boolean isaveragingenabled) {
		lastSpokenTo = new Date();
		this.isaveragingenabled = isaveragingenabled;
	}

	public Integer getAveragingDurationInSeconds() {
		lastSpokenTo = new Date();
		return this.averagingdurationinseconds;
	}

	public void setAveragingDurationInSeconds(Integer averagingdurationinseconds) {
		lastSpokenTo = new Date();
		this.averagingdurationinseconds = averagingdurationinseconds;
	}

	public Integer getAveragingMaxDurationInSeconds(){
		lastSpokenTo = new Date();
		return this.averagingmaxdurationinseconds;
	}
	
	public Boolean isEngineeringUnitsOutputEnabled() {
		lastSpokenTo = new Date();
		return this.isengineergingunitsenabled;
	}

	public void setEngineeringUnitsOutputEnabled(boolean enabled) {
		this.isengineergingunitsenabled = enabled;
		lastSpokenTo = new Date();
	}

	public Boolean isInhibitDataStorageEnabled() {
		lastSpokenTo = new Date();
		return this.isinhibitdatastorageenabled;
	}

	public void setInhibitDataStorageEnabled(boolean enabled) {
		lastSpokenTo = new Date();
		this.isinhibitdatastorageenabled = enabled;
	}

	public Boolean isSamplingLEDEnabled() {
		lastSpokenTo = new Date();
		return this.issamplingledenabled;
	}

	public void setSamplingLEDEnabled(boolean enabled) {
		lastSpokenTo = new Date();
		this.issamplingledenabled = enabled;
	}
	
	public Boolean hasStreaming() {
		lastSpokenTo = new Date();
		return this.hasstreaming;
	}
	
	public Boolean isStreaming() {
		return this.isstreamingenabled;
	}
	
	public void setStreamingEnabled(boolean enabled) {
		this.isstreamingenabled = enabled;
		lastSpokenTo = new Date();
	}
	
	public void readStreamingData() {
		
		debugLogger.error("readStreamingData Not implemented...");
		
	}
	
	public final FixedLengthFIFO<Object[]> getStreamingBuffer(){
		debugLogger.error("not implemented");
		return null;
	}
	
	public final FixedLengthFIFO<Object[]> getStreamingBatteryVoltageBuffer(){
		debugLogger.error("not implemented");
		return null;
	}
	
	public final FixedLengthFIFO<Object[]> getStreamingWaveBurstBuffer(){
		debugLogger.error("not implemented");
		return null;
	}
	
	public Boolean isCurrentlyStreaming(){
		return false;
	}
	
	public void setStreamingBaud(Integer baud){
		lastSpokenTo = new Date();
		streamingconnectionspeed = baud;
	}

	public final Integer getStreamingBaud(){
		lastSpokenTo = new Date();
		return streamingconnectionspeed;
	};
	
	public  String  WakeUp(){
		debugLogger.error("WakeUp NOT IMPLEMENTED");
		return null;
	}
	
	/**
	 * The channel number indexes autoranginginfo directly; numbers outside it throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public final Integer getAutoRangingFixedgain(int channel){
		return this.autoranginginfo[channel].getFixedGain();
	}
	
	public final Integer getAutoRangingGainSwitchingMode(int channel){
		return this.autoranginginfo[channel].getGainSwitchingModeValue();
	}
	
	public final Integer getAutoRangingSensorType(int channel){
		return this.autoranginginfo[channel].getSensorTypeValue();		
	}
	
	
	
	public final void setAutoRangingFixedgain(int channel, int fixedgain){
		this.autoranginginfo[channel].setNumericFixedGain(fixedgain);
	}
	
	public final void setAutoRangingGainSwitchingMode(int channel, int switchingmode){
		// The integer is an ordinal into the enum's values(), so 0 selects the first declared
		// mode; an out-of-range number throws ArrayIndexOutOfBoundsException.
		AutoRangingInfo.GainSwitchingMode[] vals = AutoRangingInfo.GainSwitchingMode.values();
		this.autoranginginfo[channel].setGainSwitchingMode(vals[switchingmode]);
	}

	public final void setAutoRangingSensorType(int channel, int sensortype){
		// Same ordinal mapping as the switching mode, applied to SensorType.
		AutoRangingInfo.SensorType[] vals = AutoRangingInfo.SensorType.values();
		this.autoranginginfo[channel].setSensorType(vals[sensortype]);
	}

	
	
	
	public Integer getInstrumentSampleConversionDelay(){
		// Fixed conversion delay for every simulated instrument.
		return 200;
	}

	@Override
	public void setInstrumentTempBaudRate(Integer instrumentbauderate) {
		debugLogger.error("setInstrumentTempBaudRate NOT IMPLEMENTED");
		
	}

	@Override
	public String getMemoryType() {
		return this.memorytype;
	}
	
	public synchronized Integer getMemorySamplesStored() {
		lastSpokenTo = new Date();
		// Bytes after the header divided by 3 bytes per value and by the channel count; a 10-byte
		// header in a 40-byte buffer with 2 channels gives 30 / 3 / 2 = 5, and integer division
		// drops any partial sample.
		return (memoryBuffer.size() - memoryheaderlength)  / (3) / getInstrumentChannels().length; 
	}

	public Integer getMemoryUsed() {
		lastSpokenTo = new Date();
		// Counts only the bytes appended after the header.
		return memoryBuffer.size() - getMemoryHeaderLength();
	}

	@Override
	public synchronized Integer getMemoryFree() {
		// Capacity minus used; 1024 total bytes with a 10-byte header and 30 data bytes leaves
		// 1014 - 30 = 984.
		return getMemoryCapacity() - getMemoryUsed();		
	}

	@Override
	public Integer getMemoryCapacity() {
		// Usable capacity excludes the header, e.g. 1024 - 10 = 1014.
		return this.memorysize - memoryheaderlength;
	}

	@Override
	public Integer getMemoryHeaderLength() {
		return memoryheaderlength;
	}


	@Override
	public Boolean isKeptAwake() {
		
		return this.isKeptAwake;
	}
		
	
    public int getTimeTillSleep(){
    	return this.timeTillSleep;
    }
    
    public String getInstrumentName(){
		// Model and serial joined by one space; for an MLM container the serial carries the random
		// offset added in the constructor.
		return this.model + " " + this.serialID.toString();
	}

	@Override
	public String getDNSSDResource() {
		// Fixed DNS-SD service type string returned for every simulated logger.
		return "_rbrinstrument._tcp";
	}

	@Override
	public Boolean isPublic() {
		return this.isPublic;
	}
	
	public Boolean isCalibrated() {
		return iscalibrated;
	}

	public Boolean isConnected(){
		this.lastSpokenTo = new Date();
		// Returns true without consulting isconnected.
		return true;
	}

	public Boolean getWakeupFirst(){
		debugLogger.error("getWakeupFirst() NOT IMPLEMENTED");
		return false;

	}
	
	public void setWakeupFirst(Boolean wakeup){
		debugLogger.error("setWakeupFirst() NOT IMPLEMENTED");
	}
	
	@Override
	public Integer getConnectionSpeed() {
		// Fixed value; the connectionspeed field read from the description is not used here.
		return 19200;
	}
	
	@Override
	public Baudrates getFactoryDefaultConnectionSpeed() throws InstrCommException {
		return Baudrates.BAUD_DEFAULT;
	}


	@Override
	public String getInstrumentIDString() throws InstrCommException {
		debugLogger.error("getInstrumentIDString() NOT IMPLEMENTED");
		return "";
	}


	@Override
	public Boolean isWavesEnabled() {
		debugLogger.error("isWavesEnabled() NOT IMPLEMENTED");
		// Returns the value from the description; setWavesEnabled logs but does not change it.
		return this.iswavesenabled;
	}
	

	@Override
	public void setWavesEnabled(boolean flag) {
		debugLogger.error("setWavesEnabled() NOT IMPLEMENTED");
	}


	@Override
	public Double getWavesInstrumentHeight() throws InstrCapabilityUnsupportedException {
		// A missing height defaults to 1.0 and is stored, so later calls return the same value.
		if (this.wavesinstrumentheight == null) {
			this.setWavesInstrumentHeight(1.0);
		}
		return this.wavesinstrumentheight;
	}


	@Override
	public Integer getWavesWaveSamplingPeriod() throws InstrCapabilityUnsupportedException {
		if (this.waveswavesamplingperiod == null) {
			// Defaults to 60 * 30 = 1800 when absent and stores it.
			this.setWavesWaveSamplingPeriod(60 * 30);
		}
		return this.waveswavesamplingperiod;
	}


	@Override
	public void setWavesInstrumentHeight(Double height) throws InstrCapabilityUnsupportedException {
		
		this.wavesinstrumentheight = height;
	}


	@Override
	public Integer getWavesTideAndWaveSamplingFrequency() throws InstrCapabilityUnsupportedException {
		if (this.wavestidewavesamplingfrequency == null) {
			// Defaults to 4 when absent, one of the frequencies
			// getWavesEstimatedBandwidthFrequencies accepts.
			this.setWavesTideWaveSamplingFrequency(4);
		}
		return this.wavestidewavesamplingfrequency;
	}


	@Override
	public Integer getWavesWaveBurstLength() throws InstrCapabilityUnsupportedException {
		if (this.waveswaveburstlength == null) {
			// Defaults to 512 when absent, the smallest burst length
			// getWavesEstimatedBandwidthFrequencies accepts.
			this.setWavesWaveBurstLength(512);
		}
		return this.waveswaveburstlength;
	}


	@Override
	public void setWavesTideWaveSamplingFrequency(Integer freq) throws InstrCapabilityUnsupportedException {
		this.wavestidewavesamplingfrequency = freq;
	}


	@Override
	public void setWavesWaveBurstLength(Integer length) throws InstrCapabilityUnsupportedException {
		this.waveswaveburstlength = length;
		
	}


	@Override
	public void setWavesWaveSamplingPeriod(Integer period) throws InstrCapabilityUnsupportedException {
		this.waveswavesamplingperiod = period;
	}
	


	public Integer [] getInstrumentAttachedModules() throws InstrCapabilityUnsupportedException{
		//TODO: Fix simulation to return some modules?
		return null;
	}
	


	/********************************************* Factory Simulated Methods *******************************/
	//Factory methods are not simulated here.
	
	@Override
	public void configInstrumentIDString(String model)
			throws InstrCommException, RBRIllegalArgumentException {
		
	}


	@Override
	public void setFactoryDefaultConnectionSpeed(Integer connectionspeed)
			throws RBRIllegalArgumentException, InstrCommException {
		
	}


	/**
	 * Each isCapable method from here through isCapableWaves returns false, and each setCapable
	 * method after them ignores its flag.
	 */
	public boolean isCapableAveraging() {
		return false;
	}


	public boolean isCapableDiagnosticTests() {
		return false;
	}


	public boolean isCapableEngUnits() {
		return false;
	}


	public boolean isCapableExtPower() {
		return false;
	}


	public boolean isCapableFrontEndComms() {
		return false;
	}


	public boolean isCapableHFsampling() {
		return false;
	}


	public boolean isCapableHysteresis() {
		return false;
	}


	public boolean isCapableModemCtr() {
		return false;
	}


	public boolean isCapableProfiling() {
		return false;
	}


	public boolean isCapableRealtime() {
		return false;
	}


	public boolean isCapableThresholding() {
		return false;
	}


	public boolean isCapableWaves() {
		return false;
	}


	public void setCapableAveraging(boolean flag) {
		
	}


	public void setCapableDiagnosticTests(boolean flag) {
		
	}


	public void setCapableEngUnits(boolean flag) {
		
	}


	public void setCapableExtPower(boolean flag) {
		
	}


	public void setCapableFrontEndComms(boolean flag) {
		
	}


	public void setCapableHFsampling(boolean flag) {
		
	}


	public void setCapableHysteresis(boolean flag) {
		
	}


	public void setCapableModemCtr(boolean flag) {
		
	}


	public void setCapableProfiling(boolean flag) {
		
	}


	public void setCapableRealtime(boolean flag) {
		
	}


	public void setCapableThresholding(boolean flag) {
		
	}


	public void setCapableWaves(boolean flag) {	
	}


	@Override
	public String getChannelPolarity(Integer channel) {
		return null;
	}


	@Override
	public Boolean hasChannelExtendedDataRange(Integer channel) {
		return null;
	}


	@Override
	public Boolean hasChannelRangeSwitching(Integer channel) {
		return null;
	}


	@Override
	public Double[] getCondCorrCoefficients() {
		return null;
	}


	@Override
	public void setCondCorrCoefficients(Double[] coefficients) {
	}


	@Override
	public Double getMinimumWinVersionRequired() {
		return null;
	}


	@Override
	public Boolean hasMinimumWinVersionRequired() {
		return null;
	}


	@Override
	public Boolean isAutoRunEnabled() {
		debugLogger.error("not implemented");
		return false;
	}


	@Override
	public Boolean isPowerAlwaysOnEnabled() {
		debugLogger.error("not implemented");
		return false;
	}


	@Override
	public void setAutomaticPowerOnEnabled(boolean flag) {
		debugLogger.error("not implemented");
		
	}


	@Override
	public void setPowerAlwaysOnEnabled(boolean flag) {
		debugLogger.error("not implemented");
		
	}

	
	
	
	@Override
	public Double[] getWavesEstimatedBandwidthFrequencies(LoggerDescription lInfo) throws RBRIllegalArgumentException {
	    Double f1 = null;
	    Double f2 = null;
		
		// All inputs come from the given description, not from this logger's own waves fields.
		Double instrumentheight = (Double)lInfo.read(LDKey.WAVESINSTRUMENTHEIGHT);
		Double instrumentmeandepth = (Double)lInfo.read(LDKey.WAVESINSTRUMENTMEANDEPTH);
		Integer tidewavesamplingfrequency = (Integer)lInfo.read(LDKey.WAVESTIDEWAVESAMPLINGFREQUENCY);
		Integer waveburstlength = (Integer)lInfo.read(LDKey.WAVESWAVEBURSTLENGTH);
	    
	    // Rejects an instrument height above the mean depth, a tide and wave frequency other than
	    // 1, 2 or 4, and a burst length other than 512, 1024, 2048 or 4096, each with its own
	    // message.
	    if (instrumentheight > instrumentmeandepth) {
	    	throw new RBRIllegalArgumentException("Instrument height can not be greater then mean depth of water");
	    }
	    
	    if (tidewavesamplingfrequency != 1 && tidewavesamplingfrequency != 2 && tidewavesamplingfrequency != 4) {
	    	throw new RBRIllegalArgumentException("Wave Sampling frequency can only be 1, 2 or 4Hz");
	    }
	    
	    if (waveburstlength !=  512 && waveburstlength !=  1024 && waveburstlength !=  2048 && waveburstlength !=  4096) {
	    	throw new RBRIllegalArgumentException("Wave burst length can only be 512, 1024, 2048 or 4096");
	    }
	    
	    //CALCULATE MIN FREQ
	    f1 = (double)tidewavesamplingfrequency / waveburstlength;  
	    
	    //CALCULATE MAX FREQ
	    f2 = Waves.waveFindMaxFreq(instrumentmeandepth, instrumentmeandepth - instrumentheight, waveburstlength, tidewavesamplingfrequency);
	    
	    
	    // The lowest frequency is one cycle per burst: at 4 Hz with 512 samples it is 4 / 512 =
	    // 0.0078125 Hz; the highest comes from Waves.waveFindMaxFreq given the mean depth and the
	    // mean depth minus the instrument height.
	    return new Double[] {f1, f2};	    
	}
	

	
	@Override
	public Boolean isBinaryOutputStreamingEnabled() {
		debugLogger.error("not implemented");
		return false;
	}


	public Boolean hasBatteryVoltageDuringRealtime(){
		lastSpokenTo = new Date();
		return this.hasbatteryvoltageduringrealtime;
	}
	
	
	public Boolean hasSerialDuringRealtime(){
		lastSpokenTo = new Date();
		return this.hasserialduringrealtime;
	}
	
	
	public Boolean isBatteryVoltageDuringRealtimeEnabled(){
		lastSpokenTo = new Date();
		return isbatteryvoltageduringrealtimeenabled;
	}
	
	
	public Boolean isSerialDuringRealtimeEnabled(){
		lastSpokenTo = new Date();
		return isserialduringrealtimeenabled;
	}
	
	
	public void setBatteryVoltageDuringRealtimeEnabled(boolean enabled) throws InstrCapabilityUnsupportedException{
		
	}
	
	
	public void clearStreamingBuffer(){
		this.streamingBuffer.clear();
	}
	
	
	public void setSerialDuringRealtimeEnabled(boolean enabled) throws InstrCapabilityUnsupportedException{
		
	}


	private void setMemory(){
		// Builds a new list rather than clearing the old one, padded with memoryheaderlength zero
		// bytes; a header of 10 gives a 10-byte buffer.
		memoryBuffer = new ArrayList<Byte>();
		for(int i = 0; i < memoryheaderlength; i++){
			memoryBuffer.add((byte)0);
		}
	}

	public Integer getCalibrationHistoryNumberOfEpisodes() throws InstrCommException{
		return null;
	}
	
	
	/**
	 * 
	 * @param epiosdeIndex
	 * @return
	 * If the episode covers temperature with the last coefficient being the calibration time stamp it would be of the format
	 * index 0: timestamp
	 * index 1: temperature AND others if it is a dorrental oxygen (size being considered prior to this method call)
	 * if this is the case then the array will be in format:
	 * 
	 * <code>
     *   episode[i] = 
     *     {{1294709831254},        -- timestamp
     *      {3.609852750530400E-6,  -- temperature
     *      1.23660925200340E-4,
     *      1.64677734801090E-5,
     *      -3.40479281971450E-6,
     *     },
     *       {8.609852750530400E-6,  -- rinko dissolved oxygen
     *      4.23660925200340E-4,
     *      8.64677734801090E-5,
     *      1.78479281971450E-1,
     *      6.45604403733115E-6,
     *      0.01021624481823},
     *     }
     *   }
	 * </code>
	 */
	public Object[] getCalibrationEpisode(Integer epiosdeIndex) throws InstrCommException, InstrCalibrationEpisodeDoesNoteExistException {
		// Only the upper bound is checked; a negative index is not caught here and fails with
		// ArrayIndexOutOfBoundsException. A found episode is returned as the stored array, not a
		// copy.
		if(calibrationHistory.length <= epiosdeIndex){
			throw new InstrCalibrationEpisodeDoesNoteExistException();
		}else{
			return (Object[]) calibrationHistory[epiosdeIndex];
			
		}
	}


	@Override
	public Double[] getThresholdingValidRange(Integer channelID)
			throws InstrCapabilityUnsupportedException {
		// Uses the same iscalibrated flag that getCalibrationCoefficients checks, so that call
		// does not throw on this path and cals is set.
		if(iscalibrated){
			Double[] returnRange =  null;
			
			ICalibration[] cals = null;
			try {
				cals = this.getCalibrationCoefficients();
			} catch (InstrNotCalibratedException e) {
				e.printStackTrace();
			}
			
			// channelID indexes both the calibration array and channels, so it has to be a valid
			// channel number.
			Double[] coefficientsCal = cals[channelID].getCoefficients();
			/**
			 * <code>
			 * T = 1/[mi0 + mi1*ln[fi(1-f)] + mi2*ln[fi(1-f)]2 + mi3*ln[fi(1-f)]3 ] - 273.15 [°C]
			 * fi = Fi / 8388608
				F - instrument output value;  0 <= F < 16777215
				mi0 = ASCII hex value from characters 1 to 8
				mi1 = ASCII hex value from characters 9 to 16
				mi2 = ASCII hex value from characters 17 to 24
				mi3 = ASCII hex value from characters 25 to 32
			 * </code>
			**/
			if(this.channels[channelID].equals(ChannelKeyEnum.TEMPERATURE.getKey())){
				// minimum temperature is evaluated near the top of the raw output range
				Double maxTempRange = 100.0;
				Double tempVal = 0.9999998807907033;
				// The minimum evaluates T = 1 / (c0 + c1*f + c2*f^2 + c3*f^3) - 273.15 at f =
				// ln(1/v - 1); with v this close to 1, f is about -15.94.
				Double f = Math.log(1.0 / tempVal - 1.0);
				f = 1.0/(coefficientsCal[0]+coefficientsCal[1]*f+coefficientsCal[2]*f*f+coefficientsCal[3]*f*f*f);
				f = f - 273.15;
				Double minTemp =  f;
				
				// Math.ceil(x * 100) / 100 rounds up to two decimals, e.g. -5.127 becomes -5.12
				// and 12.341 becomes 12.35.
				returnRange = new Double[] {Math.ceil(minTemp*100)/100, Math.ceil(maxTempRange * 100)/100};
								
			}else{
				String channelID1 = this.channels[channelID];
				//When getting m we will consider that we will be getting minimum range which is related to F
				double m = ChannelMap.getInstance().get(channelID1).getPolarity().limit/16777215.0;
				Double maxTVal = coefficientsCal[0]+coefficientsCal[1]*m+coefficientsCal[2]*m*m+coefficientsCal[3]*m*m*m;

				// the minimum range uses only the constant coefficient
				Double minTVal = coefficientsCal[0];
				
				returnRange = new Double[] {Math.ceil(minTVal*100)/100, Math.ceil(maxTVal * 100)/100};				
			}
			
			return returnRange;
		}else{
			throw new InstrCapabilityUnsupportedException("Instrument not calibrated, cannot calculate threshold limits.");
		}
	}

	@Override
	public Boolean hasAutoranging() {
		return this.hasautoranging;
	}
	
	@Override
	public void setConnectionSpeed(Integer connectionspeed)
			throws InstrCommException, RBRIllegalArgumentException, InstrSettingFailedException {
		
	}
	

	@Override
	public Boolean isSupported() {
		
		// True for any firmware version at or above Version.MIN_SUPPORTED_FIRMWARE_VERSION.
		if(this.firmwareVersion >= Version.MIN_SUPPORTED_FIRMWARE_VERSION){
	    	return true;
	    } else {
		    return false;
	    }
	}


	@Override
	public Boolean hasExternalPowerConnector() {
		return this.hasexternalpower;
	}


	@Override
	public void setAutoRun(boolean enabled) {
	}


	@Override
	public Boolean isPowerAlwaysOnRequired(Integer samplingPeriod, Integer sampleLatency, Object[] channels){

		// True only for periods from the minimum up to but not including the power-cycling
		// minimum: with 1 and 10, a period of 5 gives true while 10 or 0 gives false. The latency
		// and channel arguments are not used.
		if (samplingPeriod < this.minimumIntegerSamplingPeriodWithPowerCycling && samplingPeriod >= this.minimumIntegerSamplingPeriod) {
			return true;
		} else {	
			return false;
		}
	}

	@Override
	public Boolean isMicroSalinometer() {
		return false;
	}


	@Override
	public void initialise() {
		try {			
			// A communication failure is printed and swallowed, so initialise returns normally.
			this.serverLoggerModel.instrumentFound();
		} catch (InstrCommException e) {
			e.printStackTrace();
		}
	}


	@Override
	public final void shutdown() {
		// Announces the loss through the model built in the constructor.
		debugLogger.warn("Instrument shutdown");
		//Annoucing
		this.serverLoggerModel.instrumentLost();
	}


	@Override
	public void doPrimarySetup() throws InstrCommException {}


	@Override
	public void doSecondarySetup() throws InstrCommException {}


	public String configureMetaTable(String table) throws InstrCommException {
		return null;
	}


	@Override
	public String getMetaTable(String table) throws InstrCommException {
		return null;
	}


	public String setMetaTable(String table, String options) throws InstrCommException {
		return null;
	}


	@Override
	public Boolean supportsCondCorr() {
		return false;
	}


	@Override
	public Boolean hasCondCorrCoefficients() throws InstrCommException {
		return false;
	}


	@Override
	public String getMetaTable() {
		return null;
	}


	public String getMetaTableRetrievalStatus() {
		return null;
	}
	
	
	public Boolean hasMetaTableRetrievalCompleted() {
		return null;
	}


	@Override
	public void startMetaTableRetrieval(String channel) {
		
	}


	@Override
	public String getMetaTableStatus() {
		return null;
	}


	@Override
	public Boolean hasMetaTableActionCompleted() {
		return null;
	}


	@Override
	public void startMetaTableStore(String sensorConfig, String portName) {
		
	}


	@Override
	public void startMetaTableSensorConfiguration(String portName) {
		
	}


	@Override
	public String getContainerKey() {
		return this.containerKey;
	}

	public void setMinimulIntegerSamplingPeriod(Integer miosp){
		this.minimumIntegerSamplingPeriod = miosp;
	}
	
	/**
	 * The only writer of the power-cycling minimum, which isPowerAlwaysOnRequired needs before it
	 * can run.
	 */
	public void setMinimulIntegerSamplingPeriodWithPowerCycling(Integer miospwpc){
		this.minimumIntegerSamplingPeriodWithPowerCycling = miospwpc;
	}
	
	
	@Override
	public Boolean isDeveloperVersion() {
		return false;
	}

	public Boolean isConnectedViaNetwork(){
		return false;
	}

	@Override
	public void enableMS310PumpMotor(boolean enable) throws InstrCommException {
		
	}

	@Override
	public void enableMS310StandardSampleValve(boolean enable) throws InstrCommException {
		
	}

	@Override
	public void ms310FillFlush(boolean enable) throws InstrCommException {
		
	}

	public void ms310StandardChamber(boolean enable) throws InstrCommException {
		
	}

	@Override
	public boolean factoryIsCapableAveraging() {
		return false;
	}

	@Override
	public boolean factoryIsCapableDiagnosticTests() {
		return false;
	}

	@Override
	public boolean factoryIsCapableEngUnits() {
		return false;
	}

	@Override
	public boolean factoryIsCapableExtPower() {
		return false;
	}

	@Override
	public boolean factoryIsCapableFrontEndComms() {
		return false;
	}

	@Override
	public boolean factoryIsCapableHFsampling() {
		return false;
	}

	@Override
	public boolean factoryIsCapableHysteresis() {
		return false;
	}

	@Override
	public boolean factoryIsCapableModemCtr() {
		return false;
	}

	@Override
	public boolean factoryIsCapableProfiling() {
		return false;
	}
	
	@Override
	public boolean factoryIsCapableRealtime() {
		return false;
	}

	@Override
	public boolean factoryIsCapableThresholding() {
		return false;
	}

	@Override
	public boolean factoryIsCapableWaves() {
		return false;
	}

	@Override
	public void factorySetCapableAveraging(boolean flag) {
	}

	@Override
	public void factorySetCapableDiagnosticTests(boolean flag) {		
	}

	@Override
	public void factorySetCapableEngUnits(boolean flag) {
	}

	@Override
	public void factorySetCapableExtPower(boolean flag) {
	}

	@Override
	public void factorySetCapableFrontEndComms(boolean flag) {
	}

	@Override
	public void factorySetCapableHFsampling(boolean flag) {
	}

	@Override
	public void factorySetCapableHysteresis(boolean flag) {		
	}

	@Override
	public void factorySetCapableModemCtr(boolean flag) {
	}

	@Override
	public void factorySetCapableProfiling(boolean flag) {
	}

	@Override
	public void factorySetCapableRealtime(boolean flag) {
	}

	@Override
	public void factorySetCapableThresholding(boolean flag) {
	}

	@Override
	public void factorySetCapableWaves(boolean flag) {
	}

	@Override
	public char[] getInstrumentChannelAddresses() {
		return null;
	}

	@Override
	public Boolean isFactoryMode() {
		return false;
	}

	@Override
	public boolean factoryIsCapableBatteryReadout() {
		return false;
	}

	@Override
	public boolean factoryIsCapablePuck() {
		return false;
	}

	@Override
	public void factorySetCapablePuck(boolean flag) {
	}

	
	@Override
	public Boolean factoryHasHysteresis() {
		return null;
	}

	

	@Override
	public void factoryOpenFrontEndCommsChannel() {
	}

	@Override
	public String getFrontEndCard(int i) throws InstrCommNullReturnException {
		return null;
	}

	@Override
	public void factoryInterrogateFrontEndCards() {
	}

	@Override
	public void factoryStopInterrogationOfFrontEndCards() {
	}

	@Override
	public boolean isPingingEnabled() {
		return true;
	}

	@Override
	public Object[] retrieveFrontEndCardDetails() throws InstrCommNullReturnException {
		return null;
	}

	@Override
	public boolean isFinishedFrontEndInterrogation() {
		return false;
	}

	@Override
	public Integer factoryGetCurrentPicInterrogationAddress() {
		return null;
	}

	@Override
	public void setFSMOKToPing(boolean ok) {
	}

	
	
	@Override
	public void factorySetBasicConfigurationTable(char[] configBuffer) {
	}

	

	@Override
	public void factorySetCapableExtendedDataRange(boolean flag) {
		
		
	}

	@Override
	public void factorySetEngineeringUnitsOutputEnabled(boolean flag) throws InstrCapabilityUnsupportedException, InstrCommException {
		
		
	}

	@Override
	public void factorySetLoggerConversionTime(Integer conversionTimeMS) {
		
		
	}

	@Override
	public void factorySetLoggerLatency(Integer latency) {
		
		
	}

	@Override
	public void factorySetLoggerModemBackPorch(Integer time) {
		
		
	}

	@Override
	public void factorySetLoggerModemFrontPorch(Integer time) {
		
		
	}

	@Override
	public void factorySetModemDTRLevels(Integer activeLevel, Integer inactiveLevel) {
		
		
	}

	@Override
	public void factoryWriteConfigurationTable() throws InstrCommException, RBRIllegalArgumentException {
		
		
	}

	@Override
	public void factoryWriteExtendedConfigurationTable() throws InstrCommException, RBRIllegalArgumentException {
		
		
	}

	@Override
	public void factoryWriteFactoryModemCtrl() throws RBRIllegalArgumentException, InstrCommException {
		
		
	}

	@Override
	public void factoryWriteSuppresstionMask() throws RBRIllegalArgumentException, InstrCommException {
		
		
	}

	@Override
	public void resetStartCharacteristics() {
		
		
	}

	@Override
	public void setNewStartCharacteristics() throws InstrCommIOException {
		
		
	}


	@Override
	public void writeAutorangingInformation() {
		
		
	}

	@Override
	public Boolean factoryGHasTestingCapability() {
		
		return null;
	}

	@Override
	public Integer factoryGetAdvancedCommsLevel() {
		
		return null;
	}

	@Override
	public Integer factoryGetAveragingLevel() {
		
		return null;
	}

	@Override
	public Integer factoryGetEngUnitsLevel() {
		
		return null;
	}

	@Override
	public Integer factoryGetMaxDownloadBaud() {
		
		return null;
	}

	@Override
	public Integer factoryGetModemCtrLevel() {
		
		return null;
	}

	@Override
	public Integer factoryGetRSCommLevel() {
		
		return null;
	}

	@Override
	public Integer factoryGetThresholdingLevel() {
		
		return null;
	}

	@Override
	public Boolean factoryHasPuck() {
		
		return null;
	}

	@Override
	public Boolean factoryHasUVComms() {
		
		return null;
	}

	@Override
	public Integer getModemActiveLevel() {
		
		return null;
	}

	@Override
	public Integer getModemBackPorch() {
		
		return null;
	}

	@Override
	public Integer getModemFrontPorch() {
		
		return null;
	}

	@Override
	public void readModemConfigurationTable() throws InstrCommException {
		
		
	}

	@Override
	public boolean factoryIsCapableMultiDropRS485() {
		
		return false;
	}

	@Override
	public void factorySetCapableMultiDropRS485(boolean capable) {
		
		
	}		
		
	@Override
	public String getFirmwareString() { 
		return null; 
	}

	@Override
	public Boolean factoryHasMultiDrop() {
	 return null; 
	}

	@Override
	public Integer factoryGetStartCharLevel() {
		return null; //TODO: simulate
	}

	@Override
	public void factoryResetCalibrationCoefficients(String channelname)
			throws InstrCommException, InstrCalibrationFailedException {
		//TODO: simualte
	}

	@Override
	public void enableEthernetMode(boolean enable) throws InstrCommException {
		//TODO: simulate
	}


	@Override
	public void enableSoftwarePumpControl(boolean enable)
			throws InstrCommException {
		
	}

	public void factorySetHasGenericSerial(Boolean isGenericSerial){
	}

	@Override
	public void factoryWriteAdvancedFeatureConfigTable()
			throws InstrCommException, RBRIllegalArgumentException {
		
	}

	

	@Override
	public Date getMostRecentCalibrationTime(){
		// Element 0 of episode 0 is that episode's Date; after setCalibrationCoefficients this is
		// the time of its last call.
		return (Date)((Object[])this.calibrationHistory[0])[0];
	}

	/**
	 * Method to see if calibration is needed.
	 */
	@Override
	public Boolean[] isCalibrationRequired() throws InstrCommException {
		LocalDateTime now = new LocalDateTime();
		
		// Computed once per cache reset; channels whose key matches no ChannelKeyEnum stay null in
		// the result, and a calibration interval of 0 leaves false.
		if(isCalibrationRequired == null){
			isCalibrationRequired = new Boolean[this.channels.length];
			for(int i = 0; i < isCalibrationRequired.length; i++){
				for(ChannelKeyEnum cke : ChannelKeyEnum.values()){
					if(channels[i].equals(cke.getKey())){
						isCalibrationRequired[i] = false;
						
						if(cke.getCalibrationInterval() != 0){
							Integer months = cke.getCalibrationInterval();
							//Get the latest cal
							for(int j = 0; j < this.calibrationHistory.length; j++){
								// Every branch below ends in break, so only episode 0 is examined.
								Object[] currentEpisode = (Object[]) calibrationHistory[j];
								
								LocalDateTime ldt = new LocalDateTime((Date)currentEpisode[0]);
								
								ldt = ldt.plusMonths(months);
								
								// The newest episode has expired when its date plus the interval
								// in months lies before now; a 14-month-old episode with a
								// 12-month interval is expired, a 6-month-old one is not. Both
								// sides are converted with the same UTC zone, so local wall times
								// are compared.
								if(ldt.toDateTime(org.joda.time.DateTimeZone.UTC).getMillis() - now.toDateTime(org.joda.time.DateTimeZone.UTC).getMillis() < 0L){
									//No good need to check if the coefficients have changed
									// - there has not been a change, need to calibrate it.
									ICalibration epiosodeCoeff = (ICalibration) currentEpisode[i+1];
									ICalibration instrumentCoeff =  null;
									
									try{
										// Compares against the coefficients
										// getCalibrationCoefficients reports for the channel,
										// which also come from episode 0; equal coefficients mark
										// recalibration as required, differing ones do not.
										instrumentCoeff = getCalibrationCoefficients()[i];
									}catch(InstrNotCalibratedException e){
										// An uncalibrated instrument marks the channel as
										// requiring calibration.
										debugLogger.error(e.getMessage());
										isCalibrationRequired[i] = true;
										break;
									}
									
									if(!Arrays.equals(epiosodeCoeff.getCoefficients(), instrumentCoeff.getCoefficients())){
										isCalibrationRequired[i] = false;
										break;
									}else{
										debugLogger.info(cke.getCalibrationName() + " requires recalibration");
										isCalibrationRequired[i] = true;
										break;
									}
								}else{
									// the newest episode is still within its interval
									break;
								}
							}
						}
					}
				}
			}
		}
		return isCalibrationRequired;
	}
	
	
	public IOProgressEventType getCalibrationExpiryCheckProgress(){
		// Reports the finished state straight away; the check itself runs synchronously inside
		// isCalibrationRequired.
		return IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS;
	}
	
	public void startCalibrationExpiryCheck(){
		
	}
	
}
