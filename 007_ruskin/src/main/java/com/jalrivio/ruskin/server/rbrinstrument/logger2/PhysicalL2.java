package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.common.SubSecondPeriod;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2ParosDescription;
import com.jalrivio.ruskin.data.logger2.L2Power.Capacity;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryDescription;
import com.jalrivio.ruskin.data.logger2.factory.L2ParosFactoryDescription;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.LoggerCommands.Command;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.LoggerCommands.Key;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.LoggerCommands.Permission;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.LoggerCommands.State;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;

@SuppressWarnings ("unchecked")
public class PhysicalL2 implements IL2, IProtocol
{
    //Preferences
    final IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();
    
    /** determines the level of debugging messages that we generate */
	private Logger debugLogger = Log4JLogger.getServerLogger(); 
	private Logger instrumentLogger = Log4JLogger.getInstrumentLogger(); 

	// The English locale fixes the decimal separator as '.', which applyLocalizedPattern relies on
	// for "0.000"; 9.98912 formats as "9.989".
	DecimalFormat threeDec =(DecimalFormat)NumberFormat.getInstance(Locale.ENGLISH); 

	/** The Array to put sampled data into */
	protected FixedLengthFIFO<Object[]> downloadBuffer;
	
    /** Communication layer to the instrument */
    protected ITransport transport;
    protected IPortIO portIO;
    private L2CommandHandler commandhandler;

    /** Used to store device specific information in the transport module */
    protected String containerKey = "NO_CONTAINER";
    
    /** Server side model of this logger, used for passing data to the GUI for example */
    private L2ServerModel serverLoggerModel;

    /** Variables that describe the instrument */
    private L2Description description;
    private L2FactoryDescription factoryDescription;
    private L2ParosDescription parosDescription;
    private L2ParosFactoryDescription parosFactoryDescription;
    protected String firmwareString;
    
    /** The coefficients used for calibrating the instrument */
    protected Boolean[] isCalibrationRequired;
    protected ICalibration[] calibration;

    protected int timetillsleep;
    
    /** true when the logger confirms set commands */
    protected Boolean expectResponseFromSetCommands = true;
    
    protected Date lastNowDate;
    
    protected Integer lock;
    protected Boolean isErasingMemory=false;
    protected FixedLengthFIFO<Object[]> streamingBuffer;
    protected Boolean ignoreStreamedData = true;

    // Matches one line ending in CR LF; group 1 excludes the terminator.
    protected String generalReceiveExpression = "(.*)\r\n";
    public boolean stopDownloading = true;
    public boolean downloadCanceled = false;
    private boolean uploadEnabled = false; 

	private String bathName;
	private L2DataDownloadThread downloadThread;

	protected boolean fullspeeddownload;
    protected String lastReceivedCRC;
	
    /** State of the logger */
    private Boolean isInitialising;
    private L2State state;
    
    /** Has the logger failed to interrogate */
    private Boolean failToInterrogate = false;
    
    /** timeout for communication with instrument */
    private Integer timeout = L2CommandHandler.TIMEOUT_GENERAL;
    
    /** Prompt mode of the logger: true | false */
	protected Boolean prompt;
	private String PROMPTTEXT = "Ready: ";
	
	/** Does this logger have the power capacity command */
	private Boolean hasPowerCapacityCommand=false;
	
	/** the error message to be sent to the view */
	private String errorMessage = "";

	/** Download millisecond correction */
	protected long previousdatemillis = 0;
	protected int multiple = 1;
	
	private Long lockKey = 0L;
	
	/** flag that checks if it should stop the logger on completion of erasing */
	private Boolean startNow=false;

	private Integer parosCalStructureSize=68;
	private Integer parosConfigurationStructureSize=8;
	

    /** 
	 * Constructor that takes the model, serial number and firmware version
	 * directly instead of reading them from the instrument.
	 */
    public PhysicalL2(ITransport transport, String model, String serialID, Double firmware){
    	
    	this.transport = transport;
        // This constructor neither enables the transport nor queries the instrument; format,
        // header length and capacity are fixed defaults.
        threeDec.applyLocalizedPattern("0.000");

    	description = new L2Description();
    	description.setisConnectedViaNetwork(transport.isConnectedViaNetwork());
    	description.setisPublic(transport.isPublic());
    	description.setModel(model);
    	description.setSerialID(serialID);
    	description.setFirmwareVersion(firmware);
    	description.setIsSimulated(false);
    	description.setOutputFormat(L2OutputFormat.BETA);
    	description.setMemoryHeaderLength(512);
    	description.setPowerCapacity(Capacity.cap24WH);
    	
    	factoryDescription = new L2FactoryDescription();
    	factoryDescription.setModel(model);
    	factoryDescription.setSerialID(serialID);
    	factoryDescription.setPowerCapacity(Capacity.cap24WH);
    	
    	// the model to receive/store data from the instrument
    	serverLoggerModel = new L2ServerModel(this);
    	 	
    	// the bridge from the instrument. Use to send informatin
    	portIO = this.transport.getPortIO();
    	
    	// the guy who sends and receives the data
    	this.transport.setAttachedServer(serverLoggerModel);

    	// The commandhandler parses and formats the data
        commandhandler = new L2CommandHandler(portIO);
        
    }
    
    
    
    /**
     * Constructor for real instrument
     * 
     *   
     * @param transport
     */
    public PhysicalL2(ITransport transport){
    	
    	// The so-called "transport" that does the relaying of the info
    	this.transport = transport;
		// Only this constructor enables the transport, and it does so before the port is fetched
		// from it.
		this.transport.enable();
		threeDec.applyLocalizedPattern("0.000");	
        
    	// The bridge from the instrument
    	portIO = this.transport.getPortIO();
    		
        // Functional class
    	commandhandler = new L2CommandHandler(portIO);
    	
    	// Information on the instrument
    	description = new L2Description();
    	factoryDescription = new L2FactoryDescription();

        //Log the information gathered from the transport
        isConnected();
    	
        /** get the power, model, instrumentID Serial Number and firmware Version unchangeable details */
        try{
            // A failure here is only logged, so the object is still built, with empty descriptions
            // and firmwareString possibly null.
            readConnectionInformation();
        }
        catch (InstrCommException e){
    		debugLogger.error( e.getMessage());
    	}
    }
    
    
    /**
     * getL2Description - return this instrument as one that can be viewed 
     */
    public L2Description getL2Description()
    {
    	// this is the worst, a serious error in communication of model/firmware
    	// and hope is lost for this poor little wounded logger, time to tell
    	// the nice people ...
    	
    	if (description == null){
    		debugLogger.error("Logger description is null");
    		// The instrument is shut down before the model is told it is lost, and callers receive
    		// null.
    		this.shutdown();
    		// any error response should cause an instrument to be lost.
    		serverLoggerModel.instrumentLost();
    		return null;

    	}
    	
    	
    	return description;
    }
    
    /**
     * Initialises the instrument model.
     */
    public void initialise(){
    	
    	isInitialising = true;
    	
    	try{
    	   
    	    /***Check if the instrument is still connected or we have lost connection to it*/
            if( !isConnected()) {
                throw new InstrCommException("Instrument not connected");
            }

            debugLogger.info("Instrument: "+description.getModel()+" "+firmwareString+" "+description.getSerialID()+" connected");
            serverLoggerModel.instrumentFound();
            
    		// An unsupported instrument skips setup and startup, but its information is still
    		// logged.
    		if( this.isSupported() ){

    			/** put the instrument into the setup mode*/
    			setup();
    			serverLoggerModel.startup();
    		}
            this.logLoggerInformation();
    	}
    	catch(InstrCommException e){

    		this.errorMessage = e.getMessage();
    		debugLogger.error(errorMessage);
            failToInterrogate = true;
            
            
            // The model is still started after a failed interrogation, with failToInterrogate set,
            // so the view can show errorMessage.
            try {
				serverLoggerModel.startup();
			} catch (InstrCommException e1) {
	    		debugLogger.error(e1.getMessage());
			}

    	}

        // Reached on normal return or after an InstrCommException. Any other exception leaves
        // isInitialising true.
        isInitialising = false; 

    }
    
    /**
     *Returns the error message to be displayed on the GUI
     */
    public String getErrorMessage(){

    	return this.errorMessage;

    }

    /**
     * Reads information from the L2 and stores it locally.
     * Calibration coefficients and required summary information about the instrument.
     * @throws InstrCommException 
     */
	public final synchronized void setup() throws InstrCommException
    {
        // A fresh buffer on every setup drops anything buffered by an earlier setup; it keeps at
        // most 3600 entries.
        streamingBuffer = new FixedLengthFIFO<Object[]>(3600);

        debugLogger.info("**Starting readPrimaryInstrumentParameters");


        // Order matters: readSystemInformation sets expectResponseFromSetCommands and prompt
        // before any later step writes to the logger. Streamed data stays ignored unless every
        // read succeeds, because any exception skips the last line.
        if (isSupported()){
        	readConnectionInformation();
        	readSystemInformation();
            readFactoryConfiguration();
            readLoggerDetails();
            readDeveloperDetails();
            ignoreStreamedData = false;
        }
    }

	/**
	 * Simple check to see what system configuration parameters are set for the instrument
	 * State : on or off and prompt : on or off too
	 * @throws InstrCommException
	 */
	private void readSystemInformation() throws InstrCommException
	    {
		synchronized(commandhandler){
	        String value;
	
	        /** Confirmation Mode */
	        value = commandhandler.readValueFromLogger(Command.CONFIRMATION, this.generalReceiveExpression, timeout);
	        HashMap<String,String> pairs = commandhandler.parseKeyValuesFromResponse(Command.CONFIRMATION.toString(), value);
	        if (pairs.containsKey(Key.STATE.getLowerCaseText())){
	        	// Any state other than the lower-case ON text turns confirmation off. If the key
	        	// is missing, the earlier value (true by default) is kept.
	        	expectResponseFromSetCommands = pairs.get(Key.STATE.getLowerCaseText()).equals(State.ON.getLowerCaseText());
	        }
	
	        /** prompt  Mode */
	        value = commandhandler.readValueFromLogger(Command.PROMPT, this.generalReceiveExpression, timeout);
	        pairs = commandhandler.parseKeyValuesFromResponse(
					Command.CONFIRMATION.toString(), value);
	        if (pairs.containsKey(Key.STATE.getLowerCaseText())){
	        	// Stays null if the reply has no state key and prompt was never set before.
	        	prompt = pairs.get(Key.STATE.getLowerCaseText()).equals(State.ON.getLowerCaseText());
	        }
		}
	
	}
	/**
	 * Read the RBR logger capabilities
	 * @throws InstrCommException 
	 */
	public void readLoggerDetails() throws InstrCommException
	{	


		// Cleared before the channels are read, so a Paros flag from an earlier read does not
		// carry over.
		description.setHasParosChannel(false);

		// read the channel info
		readChannelInformation();
		
		// Created on every call, while parosDescription is replaced only when a Paros channel is
		// present.
		parosFactoryDescription = new L2ParosFactoryDescription();

		if (description.hasParosChannel()){
			
			// Set before readPowerInformation runs further down. A logger without a Paros channel
			// keeps whatever capacity was set before.
			description.setPowerCapacity(Capacity.cap48WH);
			factoryDescription.setPowerCapacity(Capacity.cap48WH);
			parosDescription = new L2ParosDescription();
			// Configuration is read before calibration.
			this.readParosConfiguration();
			this.readParosCalibration();
		}
		
		
		/** read the calibration coefficients of the Logger */
		readCalibrationInformation();
		
		/** Read the memory of the L2 */
		readMemoryInformation();
		
        //READ THE POWER REMAINING AND THE CAPACITY OF THIS LOGGER* 
		readPowerInformation();
		
		this.readLoggingParameters();
		
		this.readAltitudeDetails();

	}

	/*
	 * Cares more about 
	 * - USB PERMISSION and USB STATE
	 * - Serial permission and Serial State
	 * - OUTPUTFORMAT
	 * 
	 */
    public void readLoggerFeatures() throws InstrCommException
    {	
    	readExternalDataDetails();
    }
    
    /*
     * Care more about 
     * - SVN revision number
     * 
     */
    private void readDeveloperDetails() throws InstrCommException
    {	
    	this.readSVNVersion();
    }
    
	/**
	 * Walks down boolean ladder to work out External Data features 
	 * Finally, will constrain options where dictated
	 * Note that the STREAMUSB and STREAMSERIAL commands are used as the basis for capability checking, 
	 * not firmware version, not model type.
	 */
	private void readExternalDataDetails() throws InstrCommException
	 {	
		// Locking the handler keeps the STREAMUSB, STREAMSERIAL and OUTPUTFORMAT exchanges from
		// interleaving with other threads' commands.
		synchronized(commandhandler){

			String value=null;

			/* USB CAPABILITY, PERMISSION, STATE */
			try{
				
				// attempt to retrieve the USB state
				value = commandhandler.readValueFromLogger(Command.STREAMUSB,  this.generalReceiveExpression, timeout);

				// we are capable now because we could read it
				factoryDescription.setCapableUSBStreaming(true);
				
				HashMap<String,String> pairs = commandhandler.parseKeyValuesFromResponse(Command.STREAMUSB.toString(), value);

				/* USB PERMISSION, takes value from logger */ 
				if (pairs.containsKey(Key.PERMISSION.getLowerCaseText())){
					
					String usbPermissionString = pairs.get(Key.PERMISSION.getLowerCaseText());
					
					factoryDescription.allowUSBStreaming(usbPermissionString.equals(Permission.ALLOWED.getLowerCaseText()));
					description.setHasUSBStreaming(factoryDescription.isUSBStreamingAllowed());
				}
					
				/* USB STATE */
				if (pairs.containsKey(Key.STATE.getLowerCaseText())){

					String usbStateString = pairs.get(Key.STATE.getLowerCaseText());

					description.setIsUSBStreamingEnabled( usbStateString.equals(State.ON.getLowerCaseText()));

					/** update the factory description */
					factoryDescription.enableUSBStreaming(description.isUSBStreamingEnabled());

					// if the permission command isn't around in the firmware... then allow it to be changed
					factoryDescription.allowUSBStreaming(true);		
					description.setHasUSBStreaming(factoryDescription.isUSBStreamingAllowed());
				}
				else{
					/* nothing available from the logger, so defaults to false */

					// because we coulnd't read the state, then the permission is not allowed
					factoryDescription.allowUSBStreaming(false);					
					description.setHasUSBStreaming(factoryDescription.isUSBStreamingAllowed());

				}
			}
			catch(InstrCommCommandException e){
				
				/* Invalid command, doesn't support USB streaming */
				if (e.getExceptionCode() == 9) {
					
					description.setHasUSBStreaming(false);
					description.setIsUSBStreamingEnabled(false);

					factoryDescription.setCapableUSBStreaming(true);
					factoryDescription.allowUSBStreaming( false);
				}
				/* Any other kind of failure to read, then USB streaming is not capable and not allowed */
				else{
					
					description.setHasUSBStreaming(false);
					description.setIsUSBStreamingEnabled(false);
					
					factoryDescription.setCapableUSBStreaming(false);
					factoryDescription.allowUSBStreaming( false);	
				}
			}

			/* Serial CAPABILITY, PERMISSION, STATE */
			try{

				/** attempt to retrieve the Serial state */
				value = commandhandler.readValueFromLogger(Command.STREAMSERIAL, this.generalReceiveExpression, timeout);

				// we are capable now because we could read it
				factoryDescription.setCapableSerialStreaming(true);
				
				HashMap<String,String> pairs = commandhandler.parseKeyValuesFromResponse(Command.STREAMSERIAL.toString(), value);

				/* Serial PERMISSION, takes value from logger */ 
				if (pairs.containsKey(Key.PERMISSION.getLowerCaseText())){
					
					String usbPermissionString = pairs.get(Key.PERMISSION.getLowerCaseText());
					
					factoryDescription.allowSerialStreaming( usbPermissionString.equals(Permission.ALLOWED.getLowerCaseText()));
					description.setHasRS232Streaming(factoryDescription.isSerialStreamingAllowed());

				}
				/* Serial STATE */
				if (pairs.containsKey(Key.STATE.getLowerCaseText())){

					String usbStateString = pairs.get(Key.STATE.getLowerCaseText());
					
					description.setIsRS232StreamingEnabled( usbStateString.equals(State.ON.getLowerCaseText()));

					/** update the factory description */
					factoryDescription.enableSerialStreaming(description.isRS232StreamingEnabled());

					// if the permission command isn't around in the firmware... then allow it to be changed
					factoryDescription.allowSerialStreaming(true);		
					description.setHasRS232Streaming(factoryDescription.isSerialStreamingAllowed());

				}
				else{
					/* nothing available from the logger, so defaults to false */

					// because we coulnd't read the permission or state, then the permission is not allowed
					factoryDescription.allowSerialStreaming(false);					
					description.setHasRS232Streaming(factoryDescription.isSerialStreamingAllowed());
				}
			}
			catch(InstrCommCommandException e){
				
				/* Invalid command, doesn't support serial streaming */
				if (e.getExceptionCode() == 9) {
					
					description.setHasRS232Streaming(false);
					description.setIsRS232StreamingEnabled(false);

					factoryDescription.setCapableSerialStreaming(true);
					factoryDescription.allowSerialStreaming( false);
				}
				/* Any other kind of failure to read, then serial streaming is not capable and not allowed */
				else{
					
					description.setHasRS232Streaming(false);
					description.setIsRS232StreamingEnabled(false);

					factoryDescription.setCapableSerialStreaming(false);
					factoryDescription.allowSerialStreaming( false);	
				}
			}
				
			// Only InstrCommCommandException falls back to BETA; any other InstrCommException
			// propagates to the caller. If the reply has no type key, the output format is left
			// unchanged.
			try{
				/* LOGGING / STREAMING TYPES FIELD */

				value = commandhandler.readValueFromLogger(Command.OUTPUTFORMAT, this.generalReceiveExpression, timeout);

				HashMap<String,String> pairs = commandhandler.parseKeyValuesFromResponse(Command.OUTPUTFORMAT.toString(), value);

				/* MODE FIELD */
				if (pairs.containsKey(Key.TYPE.getLowerCaseText())){

					String type = pairs.get(Key.TYPE.getLowerCaseText());

					description.setOutputFormat(L2OutputFormat.stringToL2OuputFormat(type));

				}
			}
			catch(InstrCommCommandException e){

				/* Any failure to read the output format, then treat this as BETA */
				description.setOutputFormat(L2OutputFormat.BETA);
			}			
		}
	}

	// The parameter hides the description field, so only the factory description passed in is
	// used. The method returns false at the first failed write, so serial permission is not
	// written if the USB write fails.
	public Boolean setExternalDetails(L2FactoryDescription description) throws InstrCommException
	{
		/** is USB streaming enabled */
		if (description.isCapableUSBStreaming()){

			// USB and serial are written under separate locks, so another thread's command may run
			// between them.
			synchronized(commandhandler){

				/* write the USB streaming permission to the logger */

				if( commandhandler.writeSingleValueToLogger(Command.STREAMUSB,Key.PERMISSION, 
						description.isUSBStreamingAllowed() ? Permission.ALLOWED.toString().toLowerCase() : 
							Permission.DENIED.toString().toLowerCase(), this.expectResponseFromSetCommands)){

					// With confirmation off, a true result does not mean the logger acknowledged
					// the write.
					if(this.expectResponseFromSetCommands){
						debugLogger.warn("Stream usb PERMISSION was set correctly");
					}
					else{
						debugLogger.warn("No verification that stream usb PERMISSION was set correctly yet");
					}
				}
				else{
					debugLogger.warn("Stream usb PERMISSION was not set correctly");
					return false;
				}
			}
		}
			
		/** is Serial streaming enabled */
		if (description.isCapableSerialStreaming()){

			synchronized(commandhandler){

				/* write the serial streaming permission to the logger */
				if( commandhandler.writeSingleValueToLogger(Command.STREAMSERIAL,Key.PERMISSION, 
						description.isSerialStreamingAllowed() ? Permission.ALLOWED.toString().toLowerCase() : 
							Permission.DENIED.toString().toLowerCase(), this.expectResponseFromSetCommands))
				{
					if(this.expectResponseFromSetCommands){
						debugLogger.warn("Stream serial PERMISSION was set correctly");
					}
					else{
						debugLogger.warn("No verification that stream serial PERMISSION was set correctly yet");
					}
				}
				else{
					debugLogger.warn("Stream serial PERMISSION was not set correctly");
					return false;
				}
			}

		}
		return true;
	}

	
	/**	Retrieves a power status value, such as the voltage, from the logger. 
	 * 
	 * @param key - the power status field to read
	 * @throws InstrCommException 
     * @throws InstrCapabilityUnsupportedException 
	 */
	public Double getUpdatedPowerValue(Key key) throws InstrCommException, InstrCapabilityUnsupportedException {

		String value;
		synchronized(commandhandler){

			// This read uses the overload without the timeout argument, unlike the other reads
			// here.
			value = commandhandler.readValueFromLogger(Command.POWERSTATUS, key, this.generalReceiveExpression);
			value = commandhandler.parseValueFromResponse(Command.POWERSTATUS + " " + key.toString(), value);
		}

		/*
		 *  RBRLogger2> READ DOCK VOLTAGE IN POWERSTATUS "9.989V"
		 *  The V units has to be removed before the parse double 
		 *  
		 */

		try{
			// Cuts the value at the first "V", so "9.989V" becomes "9.989" and parses to 9.989.
			// With no "V", indexOf gives -1, substring throws StringIndexOutOfBoundsException, and
			// the value is kept whole. A non-numeric remainder still makes parseDouble throw
			// NumberFormatException, which is unchecked.
			value = value.substring(0, value.indexOf("V"));

		}
		catch(StringIndexOutOfBoundsException e){
			//wasn't there ... no problem
		}

		return Double.parseDouble(value);
	}
	
	public String getContainerKey()
	{
		return this.containerKey;
	}

	public Boolean isPublic()	
	{
		return this.description.isPublic();
	}
	public Double[] getDefaultCalibrationCoefficients(int channel) {

		Object[] channels = this.description.getChannels();

		Double defaults[] = null;

		try{
			// Any failure (index out of range, a non-String entry, an unknown suffix) falls back
			// to the OTHERS coefficients.
			defaults = DefaultL2CalibrationCoefficients.coeffsOfSuffix( (String)channels[channel]);
		}
		catch (Exception e){
			defaults = DefaultL2CalibrationCoefficients.OTHERS.Coefficients();
		}
		return defaults;
	}
	

	public String getFirmwareString()
	{
		return this.firmwareString;
	}

	public Double getFirmwareVersion()
	{
		return this.description.getFirmwareVersion();
	}

	public Object[] getInstrumentChannels()
	{
		return this.description.getChannels();
	}

	public String getInstrumentName()
	{
	
		return description.getModel() +" "+description.getSerialID();
	}

	public Date getLastHeardFrom() throws InstrCommException
	{
		Date result;
		// Reads the transport timestamps under the handler lock, so they are not sampled during an
		// exchange held by another thread.
		synchronized(commandhandler){
			if (transport.getLastHeardFrom() == null){
				throw new InstrCommException("Could not retrieve lastHeardFrom time");
			}
			result = transport.getLastHeardFrom();
		}
		return result;
	}

	public Date getLastSpokenTo()
	{
		Date result;
		synchronized(commandhandler){
			result = transport.getLastSpokenTo();
		}
		return result;
	}

	// Holds this object's monitor and then commandhandler, the same order setup() uses when it
	// reaches methods that lock commandhandler. Any caller taking them the other way round could
	// deadlock against these.
	public synchronized Date getLoggingEndTime() throws InstrCommException
	{
		String loggingEndTimeString = null;
		try{
			synchronized(commandhandler){

				loggingEndTimeString = commandhandler.readValueFromLogger(Command.ENDTIME, this.generalReceiveExpression, timeout);
				loggingEndTimeString = commandhandler.parseValueFromResponse(Command.ENDTIME.toString(), loggingEndTimeString);
			}
			description.setLoggingEndTime(L2Utilities.convertRBRLogger2StringToDate(loggingEndTimeString));
		}	
		catch (RBRIllegalArgumentException e){
			// The raw reply is put in the message so the garbled text can be seen in the log.
			throw new InstrCommException("Garbled response from instrument: "+loggingEndTimeString);
		}
		return description.getLoggingEndTime();
	}

	/** samplingPeriod is in milliseconds and represent either the time between samples or the time
	 * between bursts, depending on the mode used
	 * @throws InstrCommException 
	 */
	public synchronized Integer getLoggingSamplingPeriod() throws InstrCommException
	{

		String samplingPeriod;
		Integer returnValue = null;
		synchronized(commandhandler){

			samplingPeriod = commandhandler.readValueFromLogger(Command.PERIOD, this.generalReceiveExpression, timeout);
			samplingPeriod = commandhandler.parseValueFromResponse(Command.PERIOD.toString(), samplingPeriod);
		}
		try{
			/* below 1 sec now obeys the whole number values of the SubSeccons enum */
			returnValue = Integer.parseInt(samplingPeriod);
			// Replies under 1000 ms are accepted only when the logger has fast continuous sampling
			// and the value equals a SubSecondPeriod period. Otherwise the value is forced to
			// 1000, so a reply of 250 on a logger without fast continuous is stored as 1000.
			if(returnValue<1000){
				boolean matchesFastSamplings = false;
				if(description.hasFastContinuous()){
					for(SubSecondPeriod fastFrequncyObject : SubSecondPeriod.values()){
						if(fastFrequncyObject.getPeriod().equals(returnValue)){
							matchesFastSamplings = true;
							break;
						}
					}
				}
				if(!matchesFastSamplings){
					debugLogger.info("Sampling period seems bogus so we are setting it to 1000ms");
					returnValue = 1000;	
				}
			}
			
		}	
		catch (NumberFormatException e){
			// use it to calculate the actual milliseconds from the string	
			try {
				// Used when the reply is not a plain integer: whole seconds times 1000 plus the
				// sub-second milliseconds. A seconds part of 2 and a sub-second part of 500 gives
				// 2500.
				returnValue = L2Utilities.convertRBRLogger2SampleRateStringtoInteger(samplingPeriod)*1000 + L2Utilities.convertRBRLogger2SampleRateStringtoSubSeccondInteger(samplingPeriod);
			} catch (RBRIllegalArgumentException e1) {
				throw new InstrCommException("Garbled response from instrument: "+ samplingPeriod);
			}
		}
		if (description.getSamplingMode().equals(L2SamplingMode.CONTINUOUS)){
			description.setLoggingSamplingPeriod(returnValue);
		}
		else{
			description.setBurstingInterval(returnValue);
		}
		return description.getLoggingSamplingPeriod();
	}

	}
