/*
 * Drives one connected logger over a text command protocol. A command handler, built on the
 * transport's port, sends each command and parses the reply as a single value or as key=value
 * pairs. The results are cached in an instrument description and a factory description, which
 * callers read through getters. Reading is staged: isConnected fills model, serial and firmware,
 * then setup reads link and baud, confirmation and prompt modes, factory capabilities and
 * permissions, channels, calibration, memory, power and the logging schedule. Writers push a
 * deployment or factory description back and re-read whatever the logger may have changed.
 * Streamed lines and downloaded memory blocks are parsed into timestamped rows kept in
 * fixed-length FIFOs.
 */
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
import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.MLMBaudrates;
import com.jalrivio.ruskin.server.transports.RS232Transport;
import gnu.io.UnsupportedCommOperationException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import org.joda.time.LocalDateTime;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.logger2.AbstractL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.L2HexUtilities;
import com.jalrivio.ruskin.data.logger2.L2TemperatureCalibration;
import com.jalrivio.ruskin.data.logger2.ParosCalibrationLookup;
import com.jalrivio.ruskin.server.transports.TCPIPTransport;
import java.util.ArrayList;
import org.joda.time.LocalDate;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommParameterException;
import com.jalrivio.ruskin.L2.common.L2CalibrationUtil;
import com.jalrivio.ruskin.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.transports.TransportEnum;
import java.util.Arrays;
import java.text.SimpleDateFormat;

/**
 * Unchecked warnings are suppressed for the whole class because the wave, serial and calibration
 * readers use raw HashMap results and cast their values to String on access.
 */
@SuppressWarnings ("unchecked")
public class PhysicalL2 implements IL2, IProtocol
{
    //Preferences
    final IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();
    
    /** determines the level of debugging messages that we generate */
	private Logger debugLogger = Log4JLogger.getServerLogger(); 
	// Receives the summary block written by logLoggerInformation. That method also synchronizes on
	// this object, so summaries written at the same time through the same logger object do not
	// interleave line by line.
	private Logger instrumentLogger = Log4JLogger.getInstrumentLogger(); 

	// Formats power capacities for setPowerCapacity. Both constructors apply the pattern 0.000, so
	// a capacity of 48.0 is sent as 48.000, always with English digits and a point separator
	// whatever the default locale is.
	DecimalFormat threeDec =(DecimalFormat)NumberFormat.getInstance(Locale.ENGLISH); 

	/** The Array to put sampled data into */
	protected FixedLengthFIFO<Object[]> downloadBuffer;
	
    /** Communication layer to the instrument */
    protected ITransport transport;
    // Raw port that the command handler writes to and reads from. Both constructors take it from
    // the transport before building the handler.
    protected IPortIO portIO;
    // Builds, sends and parses logger commands. It is also the monitor that serializes access to
    // the instrument: every exchange in this class runs inside synchronized(commandhandler), so a
    // new exchange must do the same or its reply could be mixed with another thread's.
    private L2CommandHandler commandhandler;

    /** Used to store device specific information in the transport module */
    protected String containerKey = "NO_CONTAINER";
    
    /** Server side model of this logger, used for passing data to the GUI for example */
    private L2ServerModel serverLoggerModel;

    /** Variables that describe the instrument */
    private L2Description description;
    // Factory-level settings and capabilities: channel layout, permissions, memory type and baud
    // rates. The read methods fill it, and after a successful factory write it is replaced by a
    // fresh copy of the written description.
    private L2FactoryDescription factoryDescription;
    // Created only when readLoggerDetails finds a Paros pressure channel. On any other logger it
    // stays null, and getL2ParosDescription then reports the instrument as lost.
    private L2ParosDescription parosDescription;
    // Created on every readLoggerDetails call, whether or not a Paros channel exists;
    // readParosConfiguration fills it only when one does.
    private L2ParosFactoryDescription parosFactoryDescription;
    // Firmware version text exactly as the ID reply gave it, kept next to the numeric version that
    // isConnected parses from the same text.
    protected String firmwareString;
    
    /** The coefficients used for calibrating the instrument */
    protected Boolean[] isCalibrationRequired;
    // One calibration per channel, in the same order as description.getChannels().
    // getCalibrationCoefficients builds it lazily, and readCalibrationInformation rebuilds it from
    // scratch on every call.
    protected ICalibration[] calibration;

    protected int timetillsleep;
    
    /** true when the logger confirms set commands */
    protected Boolean expectResponseFromSetCommands = true;
    
    // Last clock value read by getTime. The same value is the input to the lock key computed
    // there.
    protected Date lastNowDate;
    
    protected Integer lock;
    // True while the erase thread started by setLoggingEnabled runs. getInstrumentState then
    // answers ERASING locally and does not query the logger.
    protected Boolean isErasingMemory=false;
    // Rows parsed from streamed lines, each a timestamp string followed by one integer per
    // channel. setup allocates it with room for 3600 rows, so readStreamingData and
    // clearStreamingBuffer depend on setup having run.
    protected FixedLengthFIFO<Object[]> streamingBuffer;
    // Starts true and is cleared as the last step of setup, once the instrument has been fully
    // read.
    protected Boolean ignoreStreamedData = true;

    // Default reply pattern: it captures everything on a line before the CR LF terminator and is
    // passed to almost every read.
    protected String generalReceiveExpression = "(.*)\r\n";
    // Download state shared with the download thread. A new download clears both flags;
    // stopDownload sets both, so isDownloading turns false and wasDownloadCanceled turns true.
    public boolean stopDownloading = true;
    public boolean downloadCanceled = false;
    // True only for downloads started with startDownloadWithUpload, which also records the bath
    // name; startDownload sets it back to false.
    private boolean uploadEnabled = false; 

	private String bathName;
	// Thread made by each start of a download. It is null until the first one, and
	// getDownloadProgress reports 0.0 in that case.
	private L2DataDownloadThread downloadThread;

	// Requested full-speed mode for the current download. It is forced to false when the transport
	// cannot change its baud rate.
	protected boolean fullspeeddownload;
    protected String lastReceivedCRC;
	
    /** State of the logger */
    private Boolean isInitialising;
    // State last read from the logger. While initialise runs it is returned as it is, so repeated
    // queries during start-up do not reach the instrument.
    private L2State state;
    
    /** Has the logger failed to interrogate */
    private Boolean failToInterrogate = false;
    
    /** timeout for communication with instrument */
    private Integer timeout = L2CommandHandler.TIMEOUT_GENERAL;
    
    /** Prompt mode of the logger: true | false */
	protected Boolean prompt;
	// Prompt prefix removed from streamed lines before they are split. replaceFirst treats it as a
	// regular expression, and it contains no characters with special meaning there.
	private String PROMPTTEXT = "Ready: ";
	
	/** Does this logger have the power capacity command */
	private Boolean hasPowerCapacityCommand=false;
	
	/** the error message to be sent to the view */
	private String errorMessage = "";

	/** Download millisecond correction */
	protected long previousdatemillis = 0;
	// Count of consecutive streamed rows whose timestamp did not move past the last advancing one.
	// parseIncomingData pushes each such row forward by this many sampling periods and resets it
	// to 1 at the next advancing timestamp.
	protected int multiple = 1;
	
	// Key for unlocking protected commands, derived from the logger clock and serial number by
	// computeKey. A value of 0 means no key has been computed yet, so lockOff and lockOn first
	// call getTime to obtain one.
	private Long lockKey = 0L;
	
	/** flag that checks if it should stop the logger on completion of erasing */
	private Boolean startNow=false;

	// Size in bytes of the Paros calibration block before its two CRC bytes. It holds a 4-byte
	// serial, a 4-byte range, a 4-byte day count, four temperature floats and ten pressure floats:
	// 4 x 17 = 68.
	private Integer parosCalStructureSize=68;
	// Size in bytes of the Paros configuration block before its CRC. It holds three 2-byte values
	// and two single bytes: 3 x 2 + 2 = 8.
	private Integer parosConfigurationStructureSize=8;
	

    /** 
	 * Constructor that takes the model, serial number and firmware version
	 * directly instead of reading them from the instrument.
	 */
    public PhysicalL2(ITransport transport, String model, String serialID, Double firmware){
    	
    	// Builds a fully described instance from given identity values without querying the
    	// logger. The description is preset to BETA output, a 512-byte memory header and 24 Wh
    	// capacity, and, unlike the other constructor, the transport is not enabled here.
    	this.transport = transport;
        // The number pattern has to be set before any capacity is formatted, so both constructors
        // apply it.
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
    	
    	// The factory description repeats model, serial and capacity, so that factory reads and
    	// writes start from the same identity as the instrument description.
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
		// The transport is enabled first, and its port is then taken from it for the command
		// handler.
		this.transport.enable();
		threeDec.applyLocalizedPattern("0.000");	
        
    	// The bridge from the instrument
    	portIO = this.transport.getPortIO();
    		
        // Functional class
    	commandhandler = new L2CommandHandler(portIO);
    	
    	// Information on the instrument
    	description = new L2Description();
    	factoryDescription = new L2FactoryDescription();

    	// the model to receive/store data from the instrument
    	serverLoggerModel = new L2ServerModel(this);

        //Log the information gathered from the transport
        isConnected();
    	
        /** get the power, model, instrumentID Serial Number and firmware Version unchangeable details */
        try{
            // readConnectionInformation chooses its baud command by firmware version. It therefore
            // relies on isConnected, called just above, having filled the version from the ID
            // reply. A failure here is only logged, and link and baud stay unset.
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
    		// A null description shuts the connection down and reports the instrument lost before
    		// returning null, so callers must be ready for a null result.
    		debugLogger.error("Logger description is null");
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
    	
    	// While this is true, getInstrumentState returns its cached state instead of asking the
    	// logger.
    	isInitialising = true;
    	
    	try{
    	   
    	    /***Check if the instrument is still connected or we have lost connection to it*/
            if( !isConnected()) {
                // Throwing here skips setup and goes to the catch below. That path still starts
                // the server model but marks the logger as failed to interrogate.
                throw new InstrCommException("Instrument not connected");
            }

            debugLogger.info("Instrument: "+description.getModel()+" "+firmwareString+" "+description.getSerialID()+" connected");
            serverLoggerModel.instrumentFound();
            
    		// Only a logger whose firmware meets the minimum and that has not failed interrogation
    		// is set up. An unsupported logger is still announced as found and gets its summary
    		// logged.
    		if( this.isSupported() ){

    			/** put the instrument into the setup mode*/
    			setup();
    			serverLoggerModel.startup();
    		}
            // Runs for supported and unsupported loggers alike; for an unsupported one it prints
            // only model, serial and version.
            this.logLoggerInformation();
    	}
    	catch(InstrCommException e){

    		this.errorMessage = e.getMessage();
    		debugLogger.error(errorMessage);
            // This flag is never cleared again, so after one failed initialise isSupported returns
            // false for the rest of this instance's life, and a later setup reads nothing.
            failToInterrogate = true;
            
            
            try {
				// The server model is started on the failure path too, and a failure to start it
				// is only logged.
				serverLoggerModel.startup();
			} catch (InstrCommException e1) {
	    		debugLogger.error(e1.getMessage());
			}

    	}

        // Cleared on both paths, so later state queries go to the logger again.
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
        // Every setup creates a fresh 3600-row buffer, dropping any streamed rows that were not
        // yet collected.
        streamingBuffer = new FixedLengthFIFO<Object[]>(3600);

        debugLogger.info("**Starting readPrimaryInstrumentParameters");


        // The order matters. Connection and system settings come first because later reads and all
        // writes use expectResponseFromSetCommands. Factory configuration fills the fast-sampling
        // capability flags that the sampling checks inside readLoggerDetails consult, and the SVN
        // read comes last.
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
		// Reads the confirmation and prompt settings under one hold of the monitor. A reply
		// without a state key leaves the earlier value of the flag in place.
		synchronized(commandhandler){
	        String value;
	
	        /** Confirmation Mode */
	        value = commandhandler.readValueFromLogger(Command.CONFIRMATION, this.generalReceiveExpression, timeout);
	        HashMap<String,String> pairs = commandhandler.parseKeyValuesFromResponse(Command.CONFIRMATION.toString(), value);
	        if (pairs.containsKey(Key.STATE.getLowerCaseText())){
	        	// Confirmation on means the logger acknowledges set commands. Every writer passes
	        	// this flag, so each write either waits for and checks a reply or counts as
	        	// successful without one.
	        	expectResponseFromSetCommands = pairs.get(Key.STATE.getLowerCaseText()).equals(State.ON.getLowerCaseText());
	        }
	
	        /** prompt  Mode */
	        value = commandhandler.readValueFromLogger(Command.PROMPT, this.generalReceiveExpression, timeout);
	        pairs = commandhandler.parseKeyValuesFromResponse(
					Command.PROMPT.toString(), value);
	        if (pairs.containsKey(Key.STATE.getLowerCaseText())){
	        	// prompt stays null until a reply contains a state key.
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


		// Cleared first because readChannelInformation sets it only when it finds a channel of the
		// Paros pressure type, and only when the logger reports at least one channel.
		description.setHasParosChannel(false);

		// read the channel info
		readChannelInformation();
		
		parosFactoryDescription = new L2ParosFactoryDescription();

		if (description.hasParosChannel()){
			
			// A Paros channel raises the power capacity in both descriptions to 48 Wh. The power
			// read further down replaces it with the capacity the logger reports, if the reply has
			// one.
			description.setPowerCapacity(Capacity.cap48WH);
			factoryDescription.setPowerCapacity(Capacity.cap48WH);
			parosDescription = new L2ParosDescription();
			// Both Paros reads retry on their own and never throw; they log failures and leave the
			// affected fields unset.
			this.readParosConfiguration();
			this.readParosCalibration();
		}
		
		
		/** read the calibration coefficients of the Logger */
		readCalibrationInformation();
		
		/** Read the memory of the L2 */
		readMemoryInformation();
		
        //READ THE POWER REMAINING AND THE CAPACITY OF THIS LOGGER* 
		readPowerInformation();
		
		// Reads start time, end time and then the sampling settings. The sampling checks need the
		// channel list and the fast-sampling flags read earlier.
		this.readLoggingParameters();
		
		// Altitude is read last. A logger without the command gets altitude 0.0 and no altitude
		// flag.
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
    	// Public entry for the streaming and output-format probe; readFactoryConfiguration also
    	// calls it while the logger is unlocked.
    	readExternalDataDetails();
    }
    
    /*
     * Care more about 
     * - SVN revision number
     * 
     */
    private void readDeveloperDetails() throws InstrCommException
    {	
    	// The revision read expects a reply of the form SVN $Rev: number $, matched by the pattern
    	// in readSVNVersion.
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
		// Each of the three probes below has its own try block, so a failure in one does not stop
		// the next.
		synchronized(commandhandler){

			String value=null;

			/* USB CAPABILITY, PERMISSION, STATE */
			try{
				
				// attempt to retrieve the USB state
				value = commandhandler.readValueFromLogger(Command.STREAMUSB,  this.generalReceiveExpression, timeout);

				// we are capable now because we could read it
				factoryDescription.setCapableUSBStreaming(true);
				
				// USB outcomes: a readable reply makes USB streaming capable, and a permission key
				// decides whether it is allowed. A state key without a permission key counts as
				// allowed; no state key counts as not allowed. Exception code 9 leaves it capable
				// but not allowed, and any other command error leaves it neither.
				HashMap<String,String> pairs = commandhandler.parseKeyValuesFromResponse(Command.STREAMUSB.toString(), value);

				/* USB PERMISSION, takes value from logger */ 
				if (pairs.containsKey(Key.PERMISSION.getLowerCaseText())){
					
					String usbPermissionString = pairs.get(Key.PERMISSION.getLowerCaseText());
					
					// Only the exact lower-case allowed text grants permission; any other
					// permission value denies it.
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
					if (!pairs.containsKey(Key.PERMISSION.getLowerCaseText()))
						factoryDescription.allowUSBStreaming(true);		
					// hasUSBStreaming is copied from the factory permission after each change, so
					// the two always agree when this block ends.
					description.setHasUSBStreaming(factoryDescription.isUSBStreamingAllowed());
				}
				else{
					/* nothing available from the logger, so defaults to false */

					// because we coulnd't read the state, then the permission is not allowed
					factoryDescription.allowUSBStreaming(false);					
					// Without a state key, permission is set to denied even if a permission key
					// was read just above.
					description.setHasUSBStreaming(factoryDescription.isUSBStreamingAllowed());

				}
			}
			catch(InstrCommCommandException e){
				
				/* Invalid command, doesn't support USB streaming */
				if (e.getExceptionCode() == 9) {
					
					// Both the permission and the enabled state are cleared, while the capability
					// stays true.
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
				
				// Serial streaming is probed with exactly the same rules as USB, using
				// STREAMSERIAL.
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
					if (!pairs.containsKey(Key.PERMISSION.getLowerCaseText()))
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
				
			try{
				/* LOGGING / STREAMING TYPES FIELD */

				value = commandhandler.readValueFromLogger(Command.OUTPUTFORMAT, this.generalReceiveExpression, timeout);

				// Reads the output format that decides how streamed lines are split and which line
				// pattern readStreamingData and sampleAllChannels use.
				HashMap<String,String> pairs = commandhandler.parseKeyValuesFromResponse(Command.OUTPUTFORMAT.toString(), value);

				/* MODE FIELD */
				if (pairs.containsKey(Key.TYPE.getLowerCaseText())){

					String type = pairs.get(Key.TYPE.getLowerCaseText());

					// The type text is converted to an output format and replaces the BETA value
					// preset at construction.
					description.setOutputFormat(L2OutputFormat.stringToL2OuputFormat(type));

				}
			}
			catch(InstrCommCommandException e){

				/* Any failure to read the output format, then treat this as BETA */
				description.setOutputFormat(L2OutputFormat.BETA);
			}			
		}
	}

	// Writes the USB and then the serial streaming permission from the given factory description,
	// skipping any link the description marks as not capable. The first rejected write returns
	// false, so the serial permission is not written after a USB failure. With confirmation off,
	// each write counts as a success without verification. The parameter hides the description
	// field inside this method.
	public Boolean setExternalDetails(L2FactoryDescription description) throws InstrCommException
	{
		/** is USB streaming enabled */
		if (description.isCapableUSBStreaming()){

			// Each write holds the monitor on its own, so another thread can run an exchange
			// between the USB and serial writes.
			synchronized(commandhandler){

				/* write the USB streaming permission to the logger */

				if( commandhandler.writeSingleValueToLogger(Command.STREAMUSB,Key.PERMISSION, 
						description.isUSBStreamingAllowed() ? Permission.ALLOWED.toString().toLowerCase() : 
							Permission.DENIED.toString().toLowerCase(), this.expectResponseFromSetCommands)){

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

		// Reads one power-status field. For a reply of 3.6V the text is cut before the first V,
		// giving 3.6. Without a V, indexOf returns -1, substring throws, the catch ignores it and
		// the whole text is parsed. A non-numeric value throws NumberFormatException to the
		// caller.
		String value;
		synchronized(commandhandler){

			value = commandhandler.readValueFromLogger(Command.POWERSTATUS, key, this.generalReceiveExpression);
			value = commandhandler.parseValueFromResponse(Command.POWERSTATUS + " " + key.toString(), value);
		}

		/*
		 *  RBRLogger2> READ DOCK VOLTAGE IN POWERSTATUS "9.989V"
		 *  The V units has to be removed before the parse double 
		 *  
		 */

		try{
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

		// Looks up default coefficients by the channel's type key. Any exception from the lookup
		// or the cast, including an index past the channel list, falls back to the OTHERS
		// defaults.
		Object[] channels = this.description.getChannels();

		Double defaults[] = null;

		try{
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
		// The transport's last-heard time is read while holding the handler monitor, so it is
		// sampled between exchanges. A missing value becomes an InstrCommException.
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

	public synchronized Date getLoggingEndTime() throws InstrCommException
	{
		// Reads ENDTIME, caches the converted date in the description and returns the cached
		// value. A date that cannot be converted becomes an InstrCommException quoting the raw
		// reply.
		String loggingEndTimeString = null;
		try{
			synchronized(commandhandler){

				loggingEndTimeString = commandhandler.readValueFromLogger(Command.ENDTIME, this.generalReceiveExpression, timeout);
				loggingEndTimeString = commandhandler.parseValueFromResponse(Command.ENDTIME.toString(), loggingEndTimeString);
			}
			// The conversion runs outside the monitor; only the exchange itself needs it.
			description.setLoggingEndTime(L2Utilities.convertRBRLogger2StringToDate(loggingEndTimeString));
		}	
		catch (RBRIllegalArgumentException e){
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

		// Returns the logging period in milliseconds, taken from PERIOD and checked against the
		// fast-sampling options.
		String samplingPeriod;
		Integer returnValue = null;
		synchronized(commandhandler){

			samplingPeriod = commandhandler.readValueFromLogger(Command.PERIOD, this.generalReceiveExpression, timeout);
			samplingPeriod = commandhandler.parseValueFromResponse(Command.PERIOD.toString(), samplingPeriod);
		}
		// A numeric reply is milliseconds. Below 1000 ms the value is kept only if fast continuous
		// sampling is enabled and the value equals one of the SubSecondPeriod periods. Any other
		// value below 1000, for example 250 on a logger without fast continuous, is replaced by
		// 1000.
		try{
			/* below 1 sec now obeys the whole number values of the SubSeccons enum */
			returnValue = Integer.parseInt(samplingPeriod);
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
				// A non-numeric reply is read as a rate string: whole seconds times 1000 plus the
				// sub-second milliseconds. If the converters give 2 and 500, the result is 2500.
				returnValue = L2Utilities.convertRBRLogger2SampleRateStringtoInteger(samplingPeriod)*1000 + L2Utilities.convertRBRLogger2SampleRateStringtoSubSeccondInteger(samplingPeriod);
			} catch (RBRIllegalArgumentException e1) {
				throw new InstrCommException("Garbled response from instrument: "+ samplingPeriod);
			}
		}
		// The same value becomes the sampling period in continuous mode and the burst interval in
		// any other mode, so the description must already hold a sampling mode when this runs.
		if (description.getSamplingMode().equals(L2SamplingMode.CONTINUOUS)){
			description.setLoggingSamplingPeriod(returnValue);
		}
		else{
			description.setBurstingInterval(returnValue);
		}
		return returnValue;
	}

	/**
	 * Read sampling details from the instrument (annoyingly, everything related to sampling happens in the same sub-menu [well sort of...])
	 * @throws InstrCommException
	 */
	private void readSamplingDetails() throws InstrCommException {
		// Reads mode, period, burst length and burst interval through the single SAMPLING command.
		// A logger that rejects the command is handled in the catch below, which reads the period
		// through PERIOD instead.
		synchronized (commandhandler) {
			try {

				// The general reply pattern is used here, with the general timeout.
				String valueFromLogger = commandhandler.readValueFromLogger(Command.SAMPLING, generalReceiveExpression,timeout);

				HashMap<String, String> keypairs = commandhandler.parseKeyValuesFromResponse(Command.SAMPLING.toString(), valueFromLogger);

				keypairs.containsKey(Key.SCHEDULE.getLowerCaseText());//schedule is not used
				// A missing or unrecognised mode falls back to CONTINUOUS, so later code can
				// compare the mode without a null check.
				if(keypairs.containsKey(Key.MODE.getLowerCaseText())) {//only set if present
					description.setSamplingMode(L2SamplingMode.StringToMode(keypairs.get(Key.MODE.getLowerCaseText())));
					if(description.getSamplingMode().equals(L2SamplingMode.UNKNOWN)) {
						description.setSamplingMode(L2SamplingMode.CONTINUOUS);//default if mode unknown
					}
				}
				else {
					description.setSamplingMode(L2SamplingMode.CONTINUOUS);//default if mode not detected
				}

				if(keypairs.containsKey(Key.PERIOD.getLowerCaseText())) {//only set if present
					//Sanity check this
					String generalSamplingPeriod = keypairs.get(Key.PERIOD.getLowerCaseText());
					Integer intgeneralSamplingPeriod;
					// Period checks: below 1000 ms a value survives only if the current mode's
					// fast option is enabled and it equals a SubSecondPeriod value; for example
					// 500 in AVERAGE mode needs hasFastAverage. Every other value below 1000
					// becomes 1000, and values of 1000 or more are kept.
					try {//first case is to test it the period field has already been upgraded for newer instruments => take the value as is in that case
						intgeneralSamplingPeriod = Integer.parseInt(generalSamplingPeriod);
						if(intgeneralSamplingPeriod < 1000) {
							Boolean fast = false;

							if( (description.getSamplingMode().equals(L2SamplingMode.AVERAGE) && description.hasFastAverage()) ||
								(description.getSamplingMode().equals(L2SamplingMode.TIDE) && description.hasFastTide()) ||
								(description.getSamplingMode().equals(L2SamplingMode.BURST) && description.hasFastBurst()) ||
								(description.getSamplingMode().equals(L2SamplingMode.WAVE) && description.hasFastWave()) ||
								(description.getSamplingMode().equals(L2SamplingMode.CONTINUOUS) && description.hasFastContinuous()))
							{
								for (SubSecondPeriod p : SubSecondPeriod.values()) {
									if(p.getPeriod().equals(intgeneralSamplingPeriod)) {
										fast = true;
										break;
									}
								}
							}

							if(!fast) {
								debugLogger.info("Sampling period seems bogus so we are setting it to 1000ms");
								intgeneralSamplingPeriod = 1000;
							}
						}
					}
					catch(NumberFormatException pe) {

						// A non-numeric period is converted from the rate string as in
						// getLoggingSamplingPeriod; a string that cannot be converted becomes an
						// InstrCommException quoting it.
						try {
							Integer del = L2Utilities.convertRBRLogger2SampleRateStringtoInteger( generalSamplingPeriod);
							intgeneralSamplingPeriod = del*1000 + L2Utilities.convertRBRLogger2SampleRateStringtoSubSeccondInteger(generalSamplingPeriod);
						}
						catch(RBRIllegalArgumentException e) {
							throw new InstrCommException("Garbled response from instrument: " + generalSamplingPeriod);
						}
					}

					description.setLoggingSamplingPeriod(intgeneralSamplingPeriod);

				}

				// The burst length is parsed as it stands; a non-integer value throws
				// NumberFormatException out of this method, since only command exceptions are
				// caught below.
				if(keypairs.containsKey(Key.BURSTLENGTH.getLowerCaseText())) {//only set if present
					String burstingCount = keypairs.get(Key.BURSTLENGTH.getLowerCaseText());
					description.setBurstingCount(Integer.parseInt(burstingCount));
				}

				// A negative interval becomes 1000 ms with a burst count of 2. An interval below
				// 1000 ms is kept only if fast continuous is enabled and it equals a
				// SubSecondPeriod value; otherwise it also becomes 1000 ms with count 2.
				if(keypairs.containsKey(Key.BURSTINTERVAL.getLowerCaseText())) {//only set if present
					//Sanity check this
					Integer intburstinginterval = Integer.parseInt(keypairs.get(Key.BURSTINTERVAL.getLowerCaseText()));

					if(intburstinginterval < 0) {
						intburstinginterval = 1000;
						debugLogger.info("Burst interval seems bogus so we are setting it to 1000ms and count to 2");
						description.setBurstingCount(2);
					}
					else if(intburstinginterval < 1000) {//we may have fast burst

						Boolean fast = false;

						if(description.hasFastContinuous()) {
							for (SubSecondPeriod p : SubSecondPeriod.values()) {
								if(p.getPeriod().equals(intburstinginterval)) {
									fast = true;
									break;
								}
							}
						}

						if(!fast) {
							debugLogger.info("Burst interval seems bogus so we are setting it to 1000ms and count to 2");
							intburstinginterval = 1000;
							description.setBurstingCount(2);
						}

					}
					description.setBurstingInterval(intburstinginterval);
				}

			} catch (InstrCommCommandException e1) {
				// Exception code 9 leaves fast continuous capable but not allowed. Any other
				// command error reads the period through PERIOD instead and, on firmware up to
				// 10.22, may switch the sampling mode, as below.
				if(e1.getExceptionCode() == 9) {

					factoryDescription.setCapableFastContinuous(true);
					factoryDescription.allowFastContinuous(false);
					description.setHasFastConinuous(false);
				}
				else {
					// Reads the period as the fallback; it goes to the period or the burst
					// interval depending on the mode already set.
					this.getLoggingSamplingPeriod();
					// Applies only to loggers with at most two channels, one of them pressure. A
					// bursting logger in BURST mode is switched to WAVE and gains waves; an
					// averaging logger in AVERAGE mode is switched to TIDE and gains tides.
					if(description.getFirmwareVersion() <= 10.22) {

						//Tides/waves: only with at most 2 channels, one of them being pressure
						if(description.hasBursting() && description.getChannels().length <= 2) {
							//Do we have pressure?
							for(Object channel : description.getChannels()){
								if(((String) channel).equals(L2ChannelKeyEnum.PRESSURE.getKey())) {
									if(description.getSamplingMode().equals(L2SamplingMode.BURST)) {
										description.setSamplingMode(L2SamplingMode.WAVE);
									}
									description.setHasWaves(true);
									break;
								}
							}
						}

						if(description.hasAveraging() && description.getChannels().length <= 2) {
							for(Object channel : description.getChannels()){
								if(((String) channel).equals(L2ChannelKeyEnum.PRESSURE.getKey())) {
									if(description.getSamplingMode().equals(L2SamplingMode.AVERAGE)) {
										description.setSamplingMode(L2SamplingMode.TIDE);
									}
									description.setHasTides(true);
									break;
								}
							}
						}

					}
				}
			}
		}
	}

	//Getters
	/**
	 * get the instruments current logging start time
	 * @return the start time of the next logging
	 */
	public Date getLoggingStartTime() throws InstrCommException {

		// Reads STARTTIME and caches the converted date. A date that cannot be converted becomes
		// an InstrCommException with the raw reply.
		String response = null;
		try{
			synchronized (commandhandler) {

				response = commandhandler.readValueFromLogger(Command.STARTTIME, generalReceiveExpression,timeout);

				response = commandhandler.parseValueFromResponse(Command.STARTTIME.toString(), response);
			}
			description.setLoggingStartTime(L2Utilities.convertRBRLogger2StringToDate(response));

		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException("Garbled response: " + response);
		}

		// Every start-time read clears the start-now flag in the description and in this class, so
		// a pending start-now request is dropped whenever the schedule is re-read.
		description.setStartNow(false);
		startNow = false;
		return description.getLoggingStartTime();
	}
	/**
	 * get the instruments memory capacity used
	 * @return the memory capacity used in bytes
	 */

	public Integer getMemoryUsed() throws InstrCommException {

		// Reads the used memory through a MEMINFO USED query.
		Integer res = 0;
		String response;
		synchronized (commandhandler) {

			String keyvalres = commandhandler.readValueFromLogger(Command.MEMINFO,Key.USED,generalReceiveExpression);

			response = commandhandler.parseValueFromResponse(Command.MEMINFO.toString()  + " " + Key.USED.toString(), keyvalres);

		}
		// The bytes suffix is removed before parsing, so 1024 bytes gives 1024. A negative count
		// is clamped to 0 on the next line.
		res = Integer.parseInt(response.replace(" bytes", ""));
		res = res >= 0 ? res : 0;//cannot use less than 0
		return res;
	}
	/**
	 * get the instruments memory capacity
	 * @return the instruments memory capacity
	 */

	public Integer getMemoryCapacity() throws InstrCommException {

		// Same parsing and clamping as getMemoryUsed. readMemoryInformation uses it when the full
		// MEMINFO reply has no capacity key.
		Integer res = 0;
		String response;
		synchronized (commandhandler) {
			String keyvalres = commandhandler.readValueFromLogger(Command.MEMINFO,Key.CAPACITY,generalReceiveExpression);

			response = commandhandler.parseValueFromResponse(Command.MEMINFO.toString() + " " + Key.CAPACITY.toString() , keyvalres);
		}
		res = Integer.parseInt(response.replace(" bytes", ""));
		res = res >= 0 ? res : 0;//cannot use less than 0
		return res;
	}
	/**
	 * get the instruments model name
	 * @return the instruments model name
	 */

	public String getModel() {
		return description.getModel();
	}
	/**
	 * get the instruments port name
	 * @return the instruments port name
	 */
	public String getPort() {
		return transport.getName();
	}
	/**
	 * get the instruments current number of channels i.e. the maximum channels to log for this logging "run"
	 * @return the number of channels
	 */
	public Integer getNumberOfInstrumentChannels() {
		// Counts every entry in the channel list, including entries left null because their type
		// was not recognised.
		return description.getChannels().length;
	}
	/**
	 * get the instruments serial ID
	 * @return the instruments serial ID
	 */
	public String getSerialID() {
		return description.getSerialID();
	}
	/**
	 * get the instruments current time
	 * @return the instruments current time
	 */
	public Date getTime() throws InstrCommException{

		// Reads NOW and converts it to a date; a value that cannot be converted becomes an
		// InstrCommException with the raw reply.
		String response;
		synchronized (commandhandler) {
			response = commandhandler.readValueFromLogger(Command.NOW, generalReceiveExpression,timeout);
			response = commandhandler.parseValueFromResponse(Command.NOW.toString(), response);
		}
		try {

			lastNowDate = L2Utilities.convertRBRLogger2StringToDate(response);

			// Every clock read also recomputes the lock key, so the key always follows the most
			// recently read clock value.
			lockKey = computeKey(lastNowDate);

			return lastNowDate;
		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException("Garbled response from instrument: " + response);
		}

	}
	public int getTimeTillSleep() {
		return timetillsleep;
	}
	//Probes
	/**
	 * test if the instruments is connected or not
	 * @return the connection status
	 */
	public Boolean isConnected() {

		// Sends ID and treats any failure, including a parse error, as disconnected. Only a
		// successful reply updates model, serial and firmware; a missing key leaves that field as
		// it was.
		String response;

		Boolean isConnected = false;

		HashMap<String, String> keypairs;

		try {
			synchronized (commandhandler) {

				response = commandhandler.readValueFromLogger(Command.ID, generalReceiveExpression,timeout);

				keypairs = commandhandler.parseKeyValuesFromResponse(Command.ID.toString(), response);
			}
		} catch (Exception IC) {
			return isConnected;
		}

		if(keypairs.containsKey(Key.MODEL.getLowerCaseText())) {
			description.setModel(keypairs.get(Key.MODEL.getLowerCaseText()));
		}
		if(keypairs.containsKey(Key.SERIAL.getLowerCaseText())) {
			description.setSerialID(keypairs.get(Key.SERIAL.getLowerCaseText()));
		}
		if(keypairs.containsKey(Key.VERSION.getLowerCaseText())) {
			firmwareString = keypairs.get(Key.VERSION.getLowerCaseText());
			// A firmware text containing X marks a developer build, and the X is replaced by a
			// decimal point before parsing, so 10X5 gives version 10.5 with the developer flag
			// set.
			description.setIsDeveloperVersion(firmwareString.toUpperCase().contains("X"));
			description.setFirmwareVersion(Double.parseDouble(firmwareString.toUpperCase().replace("X", ".")));
			// The factory description receives the firmware text only when the
			// FACTORYAUTHENTICATION preference is true.
			if(dataStore.getBoolean("FACTORYAUTHENTICATION")) {
				factoryDescription.setFirmwareVersion(firmwareString);
			}
		}
		isConnected = true;
		return isConnected;
	}
	/**
	 * test if the instruments is connected via network or not
	 * @return the network connection status
	 */
	public Boolean isConnectedViaNetwork() {
		return description.isConnectedViaNetwork();
	}
	/**
	 * test if the instruments is developer logger version or not
	 * @return the developer version status
	 */
	public Boolean isDeveloperVersion() {
		return description.isDeveloperVersion();
	}
	/**
	 * test if the instruments is currently logging or not
	 * @return the logging status
	 */
	public Boolean isLoggingEnabled() throws InstrCommException{
		return this.getInstrumentState().isEnabled();
	}
	/**
	 * get the instruments current state; returns the cached state immediately while initialising this instrument
	 * @return the instrument state
	 */
	final public synchronized L2State getInstrumentState() throws InstrCommException{
		// ERASING is answered locally while isErasingMemory is set, and the logger is not queried.
		if(isErasingMemory) {
			debugLogger.fatal("ERASING");
			return L2State.ERASING;
		}
		else if(isInitialising && state != null)  {
			return state;
		}
		String response;
		synchronized (commandhandler) {
			response = commandhandler.readValueFromLogger(Command.STATUS, generalReceiveExpression,timeout);
			response = commandhandler.parseValueFromResponse(Command.STATUS.toString(), response);
		}
		// The parsed state is cached for the initialising shortcut above.
		state = L2State.StringToState(response);
		return state;
	}
	/**
	 * test if the instruments is supported or not
	 * @return the supported status
	 */
	public Boolean isSupported() {
	    // Both conditions are needed. The firmware version comes from the last ID reply, and the
	    // failure flag is set by a failed initialise.
	    if(description.getFirmwareVersion() >= Version.MIN_L2_SUPPORTED_FIRMWARE_VERSION && !failToInterrogate) {
	      return true;
	    }
	    return false;
	}
	/**
	 * test if the instruments is virgin i.e. with uninitialised data, like fresh from the factory
	 * @return the virgin status
	 */
	public Boolean isVirgin() {
		// A logger without channels counts as virgin, including one whose channel read failed and
		// left an empty list.
		if(description.getChannels().length == 0) {
			return true;
		}
		return false;
	}
	//Setters
	/**
	 * pushes the instruments serial connection speed up to the logger
	 * @return success
	 */
	public Boolean setSerialConnectionSpeed(L2Description description) throws RBRIllegalArgumentException, InstrCommException {
		// Firmware below 10.508 takes the rate through the BAUDRATE command and later firmware
		// through the baudrate key of SERIAL. The parameter hides the description field, but only
		// its firmware version and speed are read here.
		if(description.getFirmwareVersion() < 10.508) {
			return this.setBaudRate(description.getSerialConnectionSpeed());
		}
		return this.setSerialConnectionSpeed(description.getSerialConnectionSpeed());
	}
	/**
	 * pushes the instruments serial connection speed up to the logger
	 * @return success
	 */
	public Boolean setSerialConnectionSpeed(Integer baudrate) throws RBRIllegalArgumentException, InstrCommException {

		// Single-entry key map for the SERIAL write.
		HashMap<String,String> columns = new HashMap<String,String>();
		columns.put(Key.BAUDRATE.toString(), baudrate.toString());

		synchronized (commandhandler) {
			// Over a serial link the write asks for no confirmation. The code waits, switches the
			// local port to the new rate, and only then reads the setting back. Any other link
			// writes with the usual confirmation setting and does no read-back.
			if(Link.StringToLink(description.getLink()).equals(Link.SERIAL)) {

				//key logic, if baud is already what you are trying to set it two, then do nothing:
				if(((RS232Transport)transport).getBaud() == baudrate) {
					debugLogger.info("baud rate already set to " + baudrate);
					return true;
				}

				commandhandler.writeMulipleValuesToLogger(Command.SERIAL,columns,false);

				try {//wait a multiple of the timeout depending on the current baudrate before switching the port:
					// The pause is the current baud's response multiplier times the general
					// timeout, looked up before the port changes speed.
					Thread.sleep(MLMBaudrates.baudToBaudrate(((RS232Transport)transport).getBaud()).getResponseTimeMultiplier() * timeout);
				} catch (InterruptedException e) {
					debugLogger.error(e.getMessage());
				}

				try {
					((RS232Transport)transport).setBaud(baudrate);
				} catch (UnsupportedCommOperationException e) {
					debugLogger.error("Cannot set Serial Port Baud Rate to: " + baudrate.toString() );
				}
				// Discards anything received during the switch, so the read-back does not see
				// bytes left over from before.
				commandhandler.purgeRX();
				//need to ask things again to check that baudrate has been set correctly:

				String keyvalres = commandhandler.readValueFromLogger(Command.SERIAL, generalReceiveExpression,timeout);
				HashMap<String, String> keypairs = commandhandler.parseKeyValuesFromResponse(Command.SERIAL.toString(), keyvalres);


				// A mismatched read-back is only logged. The method still returns true, and the
				// stored speed is left unchanged.
				if(keypairs.containsKey(Key.BAUDRATE.getLowerCaseText())) {
					if(Integer.parseInt(keypairs.get(Key.BAUDRATE.getLowerCaseText())) == baudrate) {
						debugLogger.info(Command.SERIAL.toString() + " " + Key.BAUDRATE.toString() + " was set correctly");
						description.setSerialConnectionSpeed(baudrate);//remember this baudrate
						commandhandler.purgeRX();

					}
					else{
						debugLogger.info(Command.SERIAL.toString() + " " + Key.BAUDRATE.toString() + " was not set correctly");
						commandhandler.purgeRX();
					}
				}

			}
			else {
			//we wont verify this...
				if(!commandhandler.writeMulipleValuesToLogger(Command.SERIAL,columns,expectResponseFromSetCommands)) {
					debugLogger.info(Command.SERIAL.toString() + " " + Key.BAUDRATE.toString() + " was not set correctly");
					return false;
				}
				else {
					// On other links the write result is taken as the handler reports it, and the
					// new speed is stored without a read-back.
					description.setSerialConnectionSpeed(baudrate);
					if(expectResponseFromSetCommands) {
						debugLogger.warn(Command.SERIAL.toString() + " " + Key.BAUDRATE.toString() + " was set correctly");
					}
					else {
						debugLogger.info(Command.SERIAL.toString() + " " + Key.BAUDRATE.toString() + " was set correctly");
					}
				}
			}
		}
		return true;
	}
	public Boolean setBaudRate(Integer baudrate) throws RBRIllegalArgumentException, InstrCommException {

		String response;
		synchronized (commandhandler) {
			// Same sequence as the SERIAL variant, but with the single-value BAUDRATE command used
			// by firmware below 10.508.
			if(Link.StringToLink(description.getLink()).equals(Link.SERIAL)) {
				//key logic, if baud is already what you are trying to set it two, then do nothing:
				if(((RS232Transport)transport).getBaud() == baudrate) {
					debugLogger.info("baud rate already set to " + baudrate);
					return true;
				}

				// Sent without waiting for a confirmation.
				commandhandler.writeSingleValueToLogger(Command.BAUDRATE, baudrate.toString(),false);

				try {//wait a multiple of the timeout depending on the current baudrate before switching the port:
					Thread.sleep(MLMBaudrates.baudToBaudrate(((RS232Transport)transport).getBaud()).getResponseTimeMultiplier() * timeout);
				} catch (InterruptedException e) {
					debugLogger.error(e.getMessage());
				}

				try {
					((RS232Transport)transport).setBaud(baudrate);
				} catch (UnsupportedCommOperationException e) {//for completeness;
					debugLogger.error("Cannot set Serial Port Baud Rate to: " + baudrate.toString() );
				}
				commandhandler.purgeRX();
				//need to ask things again to check that baudrate has been set correctly:

				response = commandhandler.readValueFromLogger(Command.BAUDRATE, generalReceiveExpression,timeout);

				response = commandhandler.parseValueFromResponse(Command.BAUDRATE.toString(), response);

				// The read-back must be a plain integer or parseInt throws NumberFormatException.
				// A mismatch is only logged, and true is still returned.
				if(Integer.parseInt(response) == baudrate) {
					debugLogger.warn(Command.BAUDRATE.toString() + " was set correctly");
					description.setSerialConnectionSpeed(baudrate);//remember this baudrate
					commandhandler.purgeRX();

				}
				else{
					debugLogger.info(Command.BAUDRATE.toString() + " was not set correctly");
					commandhandler.purgeRX();
				}
			}
			else {
			//we wont verify this...
				if(!commandhandler.writeSingleValueToLogger(Command.BAUDRATE, baudrate.toString(),expectResponseFromSetCommands)) {
					debugLogger.warn(Command.BAUDRATE.toString() + " was NOT set correctly");
					return false;
				}
				else {
					description.setSerialConnectionSpeed(baudrate);
					if(expectResponseFromSetCommands) {
						debugLogger.info(Command.BAUDRATE.toString() + " was set correctly");
					}
					else {
						debugLogger.warn("No verification that " + Command.BAUDRATE.toString() + " was set correctly yet");
					}
				}
			}
		}
		return true;
	}
	/**
	 * pushes the passed in instruments serial connection speed up to the logger
	 * @return success
	 */
	public Boolean setSerialConnectionSpeed(L2FactoryDescription description) throws RBRIllegalArgumentException, InstrCommException {
		// Delegates with the factory description's speed; writeFactoryDescriptionToLogger calls it
		// for firmware 10.508 and later.
		return this.setSerialConnectionSpeed(description.getSerialConnectionSpeed());
	}
	
	public Boolean isErasingMemory() {
		return isErasingMemory;
	}

    //---------------------DATA INTERFACE FUNCTIONS----------------------------------------//

    public void setLoggingEnabled(boolean enable) throws InstrCommException
    {
        // Enabling depends on the current state. States that already log, wait or are full do
        // nothing. States with old data, stopped or in error erase memory in a background thread
        // and then enable. ERASING is refused as busy, and any other state is an error.
        if (enable) //enable or initialize the logger
        {
            L2State instrState = getInstrumentState();

            switch (instrState)
            {
                /* NOTHING TO DO IN THESE STATES */
                case PENDING:
                case LOGGING:
                case MEMFULL:
                    break;
                /* CLEAR THE MEMORY, THEN ENABLE THE LOGGER */
                case DISABLED:
                case FINISHED:
                case STOPPED:
                case NOTBLANK:
                case ERROR:

                    // Set before the thread starts, so state queries report ERASING from this
                    // moment on.
                    isErasingMemory = true;
                    /* START NEW THREAD TO CLEAR THE MEMORY OF THE INSTRUMENT */
                    Thread memClear = new Thread("EraseMemory")
                    {
                        @Override
                        public void run()
                        {
                            try
                            {

                                // Up to three MEMCLEAR attempts. Each is sent only if
                                // permitCommand echoes the lower-cased command. An
                                // InstrCommNullReturnException ends the loop as a success. A
                                // communication error on the third attempt clears the flag and
                                // aborts, so ENABLE is not sent. If permitCommand never echoes,
                                // nothing is sent and enabling still goes ahead.
                                for (Integer i = 0; i<3;i++) //try this command multiple times
                                {
                                    synchronized (commandhandler)
                                    {
                                        if (commandhandler.permitCommand(LoggerCommands.Command.MEMCLEAR, expectResponseFromSetCommands).equals(LoggerCommands.Command.MEMCLEAR.toString().toLowerCase()))
                                        {
                                            try
                                            {
                                                debugLogger.info(LoggerCommands.Command.MEMCLEAR.toString());

                                                commandhandler.sendAndReceiveRegExpRBR(LoggerCommands.Command.MEMCLEAR.toString(),
                                                        LoggerCommands.Command.MEMCLEAR, 3000, "(.*)\r\n", 1);
                                            }

                                            //if the logger has restarted then proceed with the initiation stage
                                            catch (InstrCommNullReturnException e)
                                            {
                                                // No reply within the 3000 timeout is taken as the
                                                // logger having restarted, so the loop stops and
                                                // enabling continues.
                                                break;
                                            }
                                            catch (InstrCommException ex)
                                            {
                                                //give up after the last attempt
                                                if ((i+1)>2)
                                                {
                                                    isErasingMemory = false;
                                                    // Rethrown to the outer catch of this thread, which
                                                    // logs it; nothing reaches the caller of
                                                    // setLoggingEnabled.
                                                    throw ex;
                                                }
                                            }
                                        }
                                    }
                                }

                                // Cleared before ENABLE, so other threads that query the state
                                // reach the logger again.
                                isErasingMemory = false;

                                String response;
                                synchronized (commandhandler)
                                {
                                    //Use the current instrument time as the start time when starting now
                                    if (startNow)
                                    {
                                        // For a start-now deployment the start time is set to the
                                        // state machine's clock plus one second, right before
                                        // ENABLE.
                                        setLoggingStartTime(serverLoggerModel.fsm.getFSMTime().plusSeconds(1).toDate());
                                    }
                                    /* ENABLE THE LOGGER AND DETERMINE IT'S STATE */
                                    response = commandhandler.readValueFromLogger(LoggerCommands.Command.ENABLE, generalReceiveExpression, timeout);
                                    response = commandhandler.parseValueFromResponse(LoggerCommands.Command.ENABLE.toString(), response);
                                }

                                //Report the new state if the logger is now logging or pending
                                if (L2State.StringToState(response).equals(L2State.LOGGING)||
                                        L2State.StringToState(response).equals(L2State.PENDING))
                                {
                                    debugLogger.info("Logger is now : " + L2State.StringToState(response).toString());
                                }

                            }
                            catch (InstrCommException e)
                            {
                                isErasingMemory = false;
                                debugLogger.error(e.getMessage());
                            }
                        }
                    };

                    // The method returns as soon as the thread starts. Erasing and enabling finish
                    // later, and their errors are only logged.
                    memClear.start();
                    break;

                /* COMMAND COULD NOT BE SENT */
                case ERASING:
                    // A busy logger is reported with its own exception type.
                    throw new InstrCommBusyException("Erasing memory");

                default:
                    debugLogger.error("INSTRUMENT STATE UNKNOWN");
                    throw new InstrCommException("CANNOT ENABLE INSTRUMENT: " +
                           "INSTRUMENT STATE UNKNOWN");
            }
        }
        else  //otherwise the generic stop the logger
        {
            synchronized (commandhandler)
            {
                // Stopping waits twice the minimum sampling period for the reply instead of the
                // general timeout, so a minimum of 1000 gives a timeout of 2000.
                String response = commandhandler.readValueFromLogger(LoggerCommands.Command.STOP, generalReceiveExpression, description.getMinimumSamplingPeriod() * 2);
                commandhandler.parseValueFromResponse(LoggerCommands.Command.STOP.toString(), response);
            }

            debugLogger.info("Instrument stopped");
        }
    }

    public Boolean setLoggingEndTime(Date endTime) throws InstrCommException
    {
        // The date is converted to the logger's date text through a LocalDateTime in the default
        // time zone. The cached end time changes only if the write is accepted.
        debugLogger.info("setLoggingEndTime: " + endTime.toString());

        LocalDateTime nowtime = new LocalDateTime(endTime);
        synchronized (commandhandler)
        {
            if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.ENDTIME, L2Utilities.convertLocalDateTimetoRBRLogger2String(nowtime), expectResponseFromSetCommands))
            {
                description.setLoggingEndTime(endTime);
                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("endtime was set correctly");
                }
                else
                {
                    debugLogger.warn("No verification that endtime was set correctly yet");
                }

            }
            else
            {
                debugLogger.warn("endtime was not set correctly");
                return false;
            }
        }
        return true;
    }

    public Boolean setLoggingSamplingPeriod(L2Description desiredDescription) throws InstrCommException, RBRIllegalArgumentException
    {
        Integer sampletime;

        // Continuous mode sends the sampling period; every other mode sends the burst interval
        // through the same PERIOD command. Either way the value sent is stored as the cached
        // sampling period.
        if (desiredDescription.getSamplingMode().equals(L2SamplingMode.CONTINUOUS)) {
            sampletime = desiredDescription.getLoggingSamplingPeriod();
        } else {
            sampletime = desiredDescription.getBurstingInterval();
        }

        debugLogger.info("Set Sample period Time: " + sampletime);

        synchronized (commandhandler)
        {
            if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.PERIOD, sampletime.toString(), expectResponseFromSetCommands))
            {
                description.setLoggingSamplingPeriod(sampletime);
                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("sampling period was set correctly");
                }
                else
                {
                    debugLogger.warn("No verification that sampling period was set correctly yet");
                }
            }
            else
            {
                debugLogger.warn("sampling period was not set correctly");
                return false;
            }
        }
        return true;
    }

    /*
     * Sets the sampling. Older firmware takes the period, averaging and bursting
     * details as separate commands; newer firmware takes a single sampling command.
     */
    private Boolean setSampling(L2Description description) throws InstrCommException
    {
        // The parameter hides the field: plain description is the desired settings, and
        // this.description is the cached state.
        boolean continueSampling = true;

        // Up to firmware 10.22 three separate writes run in order, and each runs only if the one
        // before succeeded.
        if(description.getFirmwareVersion()<=10.22) //older firmware: separate commands
        {
            try
            {
                continueSampling = continueSampling && setLoggingSamplingPeriod(description);
                continueSampling = continueSampling && setAveragingDetails(description);
                continueSampling = continueSampling && setBurstingDetails(description);
            } catch (RBRIllegalArgumentException e)
            {
                debugLogger.error(e.getMessage());
                continueSampling = false;
            }
        }
        else //newer firmware: single sampling command
        {
            // Later firmware gets one SAMPLING write with the mode in lower case and the period,
            // plus burst length and interval for any non-continuous mode. For example: mode burst,
            // period 250, burstlength 8, burstinterval 60000.
            HashMap<String, String> sampling = new HashMap<String,String>();
            /* ADD THE SAMPLING PERIOD TO THE SAMPLING LIST */
            sampling.put(LoggerCommands.Key.MODE.toString(), description.getSamplingMode().toString().toLowerCase());
            sampling.put(LoggerCommands.Key.PERIOD.toString(), description.getLoggingSamplingPeriod().toString());

            //if burst sampling is required the add them to the periods
            if (!description.getSamplingMode().equals(L2SamplingMode.CONTINUOUS))
            {
                sampling.put(LoggerCommands.Key.BURSTLENGTH.toString(), description.getBurstingCount().toString());
                sampling.put(LoggerCommands.Key.BURSTINTERVAL.toString(), description.getBurstingInterval().toString());
            }

            synchronized (commandhandler)
            {
                // Only an accepted write copies mode, period, count and interval into the cache.
                if(commandhandler.writeMulipleValuesToLogger(LoggerCommands.Command.SAMPLING, sampling, expectResponseFromSetCommands))
                {
                    this.description.setLoggingSamplingPeriod(description.getLoggingSamplingPeriod());
                    this.description.setSamplingMode(description.getSamplingMode());
                    this.description.setBurstingCount(description.getBurstingCount());
                    this.description.setBurstingInterval(description.getBurstingInterval());
                    if (expectResponseFromSetCommands)
                    {
                        debugLogger.warn("sampling details were set correctly");
                    }
                    else
                    {
                        debugLogger.warn("No verification that sampling was set correctly yet");
                    }
                }
                else
                {
                    debugLogger.warn("sampling was not set correctly");
                    continueSampling = false;
                }
            }
        }

        return continueSampling;
    }    

    private Boolean setAveragingDetails(L2Description desiredDescription) throws InstrCommException {
        // Returns true without writing when the desired description has no averaging.
        if (desiredDescription.hasAveraging())
        {
            //The averaging interval is the logging sampling period
            Integer averagePeriod = desiredDescription.getLoggingSamplingPeriod();
            Integer averageCount = desiredDescription.getBurstingCount();

            HashMap<String, String> parameters = new HashMap<String,String>();
            // State is on for AVERAGE and TIDE modes. Only then are count and interval sent, taken
            // from the burst count and the sampling period, for example count 8 and interval 1000;
            // other modes send state off alone.
            parameters.put(LoggerCommands.Key.STATE.toString(), (desiredDescription.getSamplingMode().equals(L2SamplingMode.AVERAGE)||desiredDescription.getSamplingMode().equals(L2SamplingMode.TIDE)) ? LoggerCommands.State.ON.toString() : LoggerCommands.State.OFF.toString());
            if (desiredDescription.getSamplingMode().equals(L2SamplingMode.AVERAGE)||desiredDescription.getSamplingMode().equals(L2SamplingMode.TIDE))
            {
                parameters.put(LoggerCommands.Key.COUNT.toString(), averageCount.toString());
                parameters.put(LoggerCommands.Key.INTERVAL.toString(), averagePeriod.toString());
            }

            synchronized (commandhandler)
            {
                if(commandhandler.writeMulipleValuesToLogger(LoggerCommands.Command.AVERAGING, parameters, expectResponseFromSetCommands))
                {
                    // On success the cache takes the desired burst count and burst interval.
                    description.setBurstingCount(desiredDescription.getBurstingCount());
                    description.setBurstingInterval(desiredDescription.getBurstingInterval());
                    if (expectResponseFromSetCommands)
                    {
                        debugLogger.warn("averaging details were set correctly");
                    }
                    else
                    {
                        debugLogger.warn("No verification that averaging was set correctly yet");
                    }
                }
                else
                {
                    debugLogger.warn("averaging was not set correctly");
                    return false;                    
                }
            }
        }
        return true;
    }

    private Boolean setBurstingDetails(L2Description desiredDescription) throws InstrCommException {
        // Returns true without writing when the desired description has no bursting.
        if (desiredDescription.hasBursting())
        {
            HashMap<String, String> bursting = new HashMap<String,String>();
            // State is on for BURST and WAVE modes; only then are count and interval sent, the
            // interval taken from the sampling period.
            bursting.put(LoggerCommands.Key.STATE.toString(), (desiredDescription.getSamplingMode().equals(L2SamplingMode.BURST) || desiredDescription.getSamplingMode().equals(L2SamplingMode.WAVE)) ? LoggerCommands.State.ON.toString() : LoggerCommands.State.OFF.toString());
            if (desiredDescription.getSamplingMode().equals(L2SamplingMode.BURST) || desiredDescription.getSamplingMode().equals(L2SamplingMode.WAVE))
            {
                bursting.put(LoggerCommands.Key.COUNT.toString(), desiredDescription.getBurstingCount().toString());
                bursting.put(LoggerCommands.Key.INTERVAL.toString(), desiredDescription.getLoggingSamplingPeriod().toString());
            }

            synchronized (commandhandler)
            {
                if(commandhandler.writeMulipleValuesToLogger(LoggerCommands.Command.BURSTING, bursting, expectResponseFromSetCommands))
                {
                    description.setBurstingCount(desiredDescription.getBurstingCount());
                    description.setBurstingInterval(desiredDescription.getBurstingInterval());
                    if (expectResponseFromSetCommands)
                    {
                        debugLogger.warn("Bursting details were set correctly");
                    }
                    else
                    {
                        debugLogger.warn("No verification that bursting was set correctly yet");
                    }
                }
                else
                {
                    debugLogger.warn("Bursting was not set correctly");
                    return false;
                }

                // Altitude is written only after bursting succeeded and only if the desired
                // description has one. A rejected altitude fails the whole method.
                if (desiredDescription.hasInstrumentAltitude())
                {
                    // Two decimals are always sent, so 12.3 goes as 12.30.
                    DecimalFormat df = new DecimalFormat("0.00");

                    if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.ALTITUDE, df.format(desiredDescription.getInstrumentAltitude()), expectResponseFromSetCommands))
                    {
                        description.setInstrumentAltitude(desiredDescription.getInstrumentAltitude());
                        if (expectResponseFromSetCommands)
                        {
                            debugLogger.warn("Altitude was set correctly");
                        }
                        else
                        {
                            debugLogger.warn("No verification that altitude was set correctly yet");
                        }
                    }
                    else
                    {
                        debugLogger.warn("Altitude was not set correctly");
                        return false;
                    }
                }
            }

        }
        return true;
    }
    
    private Boolean setStreamingDetails(L2Description description) throws InstrCommException {

        boolean result = true;
       
        // USB is set before serial; a failed USB write skips the serial one.
        result = result && setUSBStreamingEnabled(description);
        result = result && setRS232StreamingEnabled(description);

        return result;
    }    

    public Boolean setLoggingStartTime(Date logStartTime) throws InstrCommException
    {
        debugLogger.info("setLoggingStarTime: " + logStartTime.toString());

        // Same conversion and caching rules as setLoggingEndTime, with STARTTIME.
        LocalDateTime nowtime = new LocalDateTime(logStartTime);
        synchronized (commandhandler)
        {
            if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.STARTTIME, L2Utilities.convertLocalDateTimetoRBRLogger2String(nowtime), expectResponseFromSetCommands))
            {
                description.setLoggingStartTime(logStartTime);
                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("starttime was set correctly");
                }
                else
                {
                    debugLogger.warn("No verification that starttime was set correctly yet");
                }
            }
            else
            {
                debugLogger.warn("starttime was not set correctly");
                return false;
            }
        }
        return true;
    }

    public Boolean setAveragingPermission(L2FactoryDescription desiredFactoryDescription) throws InstrCommException {

        // Permission write through AVERAGING, used for firmware up to 10.22. It returns true
        // without writing when the logger cannot average at all.
        if (!desiredFactoryDescription.isCapableAveraging())
        {
            return true;
        }

        synchronized (commandhandler)
        {
            if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.AVERAGING, LoggerCommands.Key.PERMISSION, (desiredFactoryDescription.isAveragingAllowed()) ? LoggerCommands.Permission.ALLOWED.toString().toLowerCase() : LoggerCommands.Permission.DENIED.toString().toLowerCase(), expectResponseFromSetCommands))
            {
                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("Averaging PERMISSION was set correctly");
                }
                else
                {
                    debugLogger.warn("No verification that averaging PERMISSION was set correctly yet");
                }                
            }
            else
            {
                debugLogger.warn("Averaging PERMISSION was not set correctly");
                return false;
            }
        }
        return true;
    }

    public Boolean setAveragePermission(L2FactoryDescription desiredFactoryDescription) throws InstrCommException {

        // Permission writes for later firmware: AVERAGE first, then FASTAVERAGE, both taken from
        // the desired factory description.
        if (!desiredFactoryDescription.isCapableAveraging())
        {
            return true;
        }

        synchronized (commandhandler) {
            if (commandhandler.writeSingleValueToLogger(LoggerCommands.Command.AVERAGE, LoggerCommands.Key.PERMISSION, (desiredFactoryDescription.isAveragingAllowed()) ? LoggerCommands.Permission.ALLOWED.toString().toLowerCase() : LoggerCommands.Permission.DENIED.toString().toLowerCase(), expectResponseFromSetCommands))
            {
                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("Averaging PERMISSION was set correctly");
                } else
                {
                    debugLogger.warn("No verification that averaging PERMISSION was set correctly yet");
                }
            }
            else
            {
                debugLogger.warn("Averaging PERMISSION was not set correctly");
                return false;
            }

            if (commandhandler.writeSingleValueToLogger(LoggerCommands.Command.FASTAVERAGE, LoggerCommands.Key.PERMISSION, (desiredFactoryDescription.isFastAverageAllowed()) ? LoggerCommands.Permission.ALLOWED.toString().toLowerCase() : LoggerCommands.Permission.DENIED.toString().toLowerCase(), expectResponseFromSetCommands))
            {
                // After both permissions are accepted they are read back, so the cached flags show
                // what the logger now holds.
                readAverageDetails();

                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("FastAveraging PERMISSION was set correctly");
                }
                else
                {
                    debugLogger.warn("No verification that fastAveraging PERMISSION was set correctly yet");
                }
            }
            else
            {
                debugLogger.warn("FastAveraging PERMISSION was not set correctly");
                return false;
            }
        }

        return true;
    }

    public Boolean setBurstingPermission(L2FactoryDescription desiredFactoryDescription) throws InstrCommException {

        // Permission write through BURSTING for firmware up to 10.22, skipped when the logger
        // cannot burst.
        if (!desiredFactoryDescription.isCapableBursting())
        {
            return true;
        }

        synchronized (commandhandler)
        {
            if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.BURSTING, LoggerCommands.Key.PERMISSION, (desiredFactoryDescription.isBurstingAllowed()) ? LoggerCommands.Permission.ALLOWED.toString().toLowerCase() : LoggerCommands.Permission.DENIED.toString().toLowerCase(), expectResponseFromSetCommands))
            {
                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("Bursting PERMISSION was set correctly");
                } else
                {
                    debugLogger.warn("No verification that bursting PERMISSION was set correctly yet");
                }
            }
            else
            {
                debugLogger.warn("Bursting PERMISSION was not set correctly");
                return false;
            }
        }
        return true;
    }

    public Boolean setBurstPermission(L2FactoryDescription desiredFactoryDescription) throws InstrCommException {

        // Permission writes for later firmware: BURST and then FASTBURST, with a read-back after
        // both succeed.
        if (!desiredFactoryDescription.isCapableBursting())
        {
            return true;
        }

        synchronized (commandhandler)
        {
            if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.BURST, LoggerCommands.Key.PERMISSION, (desiredFactoryDescription.isBurstingAllowed()) ? LoggerCommands.Permission.ALLOWED.toString().toLowerCase() : LoggerCommands.Permission.DENIED.toString().toLowerCase(), expectResponseFromSetCommands))
            {
                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("Bursting PERMISSION was set correctly");
                }
                else
                {
                    debugLogger.warn("No verification that bursting PERMISSION was set correctly yet");
                }
            }
            else
            {
                debugLogger.warn("Bursting PERMISSION was not set correctly");
                return false;
            }

            // The fast-burst permission follows the desired isFastBurstAllowed flag.
            if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.FASTBURST, LoggerCommands.Key.PERMISSION, (desiredFactoryDescription.isFastBurstAllowed()) ? LoggerCommands.Permission.ALLOWED.toString().toLowerCase() : LoggerCommands.Permission.DENIED.toString().toLowerCase(), expectResponseFromSetCommands))
            {
                readBurstDetails();

                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("FastBursting PERMISSION was set correctly");
                }
                else
                {
                    debugLogger.warn("No verification that fastBursting PERMISSION was set correctly yet");
                }
            }
            else
            {
                debugLogger.warn("fastBursting PERMISSION was not set correctly");
                return false;
            }
        }

        return true;
    }

    public Boolean setTidePermission(L2FactoryDescription desiredFactoryDescription) throws InstrCommException {

        // TIDE and then FASTTIDE permissions, skipped with true when the logger has no tide
        // capability.
        if (!desiredFactoryDescription.isCapableTide())
        {
            return true;
        }

        synchronized (commandhandler)
        {
            if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.TIDE, LoggerCommands.Key.PERMISSION, (desiredFactoryDescription.isTideAllowed()) ? LoggerCommands.Permission.ALLOWED.toString().toLowerCase() : LoggerCommands.Permission.DENIED.toString().toLowerCase(), expectResponseFromSetCommands))
            {
                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("Tide PERMISSION was set correctly");
                }
                else
                {
                    debugLogger.warn("No verification that tide PERMISSION was set correctly yet");
                }
            }
            else
            {
                debugLogger.warn("Tide PERMISSION was not set correctly");
                return false;
            }

            // A failed fast-tide write returns false, but the tide permission written above stays
            // in effect.
            if (commandhandler.writeSingleValueToLogger(LoggerCommands.Command.FASTTIDE, LoggerCommands.Key.PERMISSION, (desiredFactoryDescription.isFastTideAllowed()) ? LoggerCommands.Permission.ALLOWED.toString().toLowerCase() : LoggerCommands.Permission.DENIED.toString().toLowerCase(), expectResponseFromSetCommands))
            {
                readTideDetails();

                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("FastTide PERMISSION was set correctly");
                }
                else
                {
                    debugLogger.warn("No verification that fastTide PERMISSION was set correctly yet");
                }                
            }
            else
            {
                debugLogger.warn("fastTide PERMISSION was not set correctly");
                return false;
            }
        }
        return true;
    }

    /***** PERMISSION ******/
    
	public Boolean setWavePermission(L2FactoryDescription descr) throws InstrCommException {
		
		// only attempt to set if the instrument supports waving
		if (descr.isCapableWave()) {

			// set the wave permission first, then the fastwave permission
			synchronized(commandhandler) {
				// Wave permission write; a rejected write returns before the fast-wave permission
				// is touched.
				if (commandhandler.writeSingleValueToLogger(
						LoggerCommands.Command.WAVE, 
						LoggerCommands.Key.PERMISSION, 
						descr.isWaveAllowed() ?
								LoggerCommands.Permission.ALLOWED.toString().toLowerCase() :
								LoggerCommands.Permission.DENIED.toString().toLowerCase(), 
						expectResponseFromSetCommands) == true) {
					if (expectResponseFromSetCommands) {
						debugLogger.warn("Wave PERMISSION was set correctly");	
					}
					else {
						debugLogger.warn("No verification that wave PERMISSION was set correctly yet");
					}
				}
				else {
					debugLogger.warn("Wave PERMISSION was not set correctly");
					return false;
				}
				
				// Always set fastwave but only read back its permission
				// if it was successfully set.
				if (commandhandler.writeSingleValueToLogger(
						LoggerCommands.Command.FASTWAVE, 
						LoggerCommands.Key.PERMISSION, 
						descr.isFastWaveAllowed() ?
								LoggerCommands.Permission.ALLOWED.toString().toLowerCase() :
								LoggerCommands.Permission.DENIED.toString().toLowerCase(), 
						expectResponseFromSetCommands) == true) {
					
					// read back the wave and fastwave permissions so that
					// what is now active in the logger is known
					readWaveDetails();
					
					if (expectResponseFromSetCommands) {
						debugLogger.warn("FastWave PERMISSION was set correctly");
					}
					else {
						debugLogger.warn("No verification that fastWave PERMISSION was set correctly yet");
					}
				}
				else {
					debugLogger.warn("fastWave PERMISSION was not set correctly");
					return false;
				}
			}
		}

		return true;
	}
	
	public Boolean setFastSamplingPermission(L2FactoryDescription descr) throws InstrCommException {
		
		// only attempt to set if the instrument supports fast continuous
		if (descr.isCapableFastContinuous()) {
			synchronized(commandhandler) {
				// Permission write through FASTSAMPLING for firmware up to 10.22. It is gated on
				// the same fast-continuous capability as the FASTCONTINUOUS variant below, and
				// both re-read their setting after a successful write.
				if (commandhandler.writeSingleValueToLogger(
						LoggerCommands.Command.FASTSAMPLING, 
						LoggerCommands.Key.PERMISSION, 
						descr.isFastContinuousAllowed() ?
								LoggerCommands.Permission.ALLOWED.toString().toLowerCase() :
								LoggerCommands.Permission.DENIED.toString().toLowerCase(), 
						expectResponseFromSetCommands) == true) {
					
					// read back the fast sampling details so that
					// what is now active in the logger is known
					readFastSamplingDetails();
					
					if (expectResponseFromSetCommands) {
						debugLogger.warn("Fast sampling PERMISSION was set correctly");
					}
					else {
						debugLogger.warn("No verification that fast sampling PERMISSION was set correctly yet");
					}
				}
				else {
					debugLogger.warn("Fast sampling PERMISSION was not set correctly");
					return false;
				}
			}
		}
		return true;
	}

	public Boolean setFastContinuousPermission(L2FactoryDescription descr) throws InstrCommException {
		
		// only attempt to set if the instrument supports fast continuous
		if (descr.isCapableFastContinuous()) {
			synchronized(commandhandler) {
				// FASTCONTINUOUS permission for later firmware, taken from the same desired flag
				// as the older FASTSAMPLING write.
				if (commandhandler.writeSingleValueToLogger(
						LoggerCommands.Command.FASTCONTINUOUS, 
						LoggerCommands.Key.PERMISSION, 
						descr.isFastContinuousAllowed() ?
								LoggerCommands.Permission.ALLOWED.toString().toLowerCase() :
								LoggerCommands.Permission.DENIED.toString().toLowerCase(), 
						expectResponseFromSetCommands) == true) {
					
					// read back the continuous details so that
					// what is now active in the logger is known
					readContinuousDetails();
					
					if (expectResponseFromSetCommands) {
						debugLogger.warn("Fast continuous PERMISSION was set correctly");
					}
					else {
						debugLogger.warn("No verification that fast continuous PERMISSION was set correctly yet");
					}
				}
				else {
					debugLogger.warn("Fast continuous PERMISSION was not set correctly");
					return false;
				}
			}
		}
		return true;
	}
	
	/**** STREAMING *****/

	private Boolean setUSBStreamingEnabled(L2Description desc) throws InstrCommException {

		// only attempt to set if the instrument supports USB streaming
		if (desc.hasUSBStreaming()) {
			// Private form used by setStreamingDetails. It is gated on the desired description's
			// hasUSBStreaming, while the public Boolean form below is gated on the cached
			// description.
			synchronized(commandhandler) {
				if (commandhandler.writeSingleValueToLogger(
						LoggerCommands.Command.STREAMUSB, 
						LoggerCommands.Key.STATE, 
						desc.isUSBStreamingEnabled() ?
								LoggerCommands.State.ON.toString().toLowerCase() :
								LoggerCommands.State.OFF.toString().toLowerCase(), 
						expectResponseFromSetCommands) == true) {

					// store the specified state in our member variable
					this.description.setIsUSBStreamingEnabled(desc.isUSBStreamingEnabled());

					if (expectResponseFromSetCommands) {
						debugLogger.warn("Streaming USB was set correctly");
					}
					else {
						debugLogger.warn("No verification that streaming USB was set correctly yet");
					}

				}
				else {
					debugLogger.warn("Streaming USB was not set correctly");
					return false;
				}
			}
		}
		return true;

	}

	public Boolean setUSBStreamingEnabled(Boolean yesno) throws InstrCommException {

		// only attempt to set if the instrument supports USB streaming
		if (description.hasUSBStreaming()) {
			// Public toggle for USB streaming. It does nothing and returns true when the cached
			// description shows no USB streaming permission.
			synchronized(commandhandler) {
				if (commandhandler.writeSingleValueToLogger(
						LoggerCommands.Command.STREAMUSB, 
						LoggerCommands.Key.STATE, 
						yesno ?
								LoggerCommands.State.ON.toString().toLowerCase() :
								LoggerCommands.State.OFF.toString().toLowerCase(), 
						expectResponseFromSetCommands) == true) {

					// store the specified state in our member variable
					description.setIsUSBStreamingEnabled(yesno);

					if (expectResponseFromSetCommands) {
						debugLogger.warn("Streaming USB was set correctly");
					}
					else {
						debugLogger.warn("No verification that streaming USB was set correctly yet");
					}

				}
				else {
					debugLogger.warn("Streaming USB was not set correctly");
					return false;
				}
			}
		}
		return true;

	}
	
	private Boolean setRS232StreamingEnabled(L2Description desc) throws InstrCommException {
		
		// only attempt to set if the instrument supports RS232 streaming
		if (desc.hasRS232Streaming()) {
			// Private form used by setStreamingDetails, gated on the desired description's serial
			// permission.
			synchronized(commandhandler) {
				if (commandhandler.writeSingleValueToLogger(
						LoggerCommands.Command.STREAMSERIAL,
						LoggerCommands.Key.STATE, 
						desc.isRS232StreamingEnabled() ?
								LoggerCommands.State.ON.toString().toLowerCase() :
								LoggerCommands.State.OFF.toString().toLowerCase(), 
						expectResponseFromSetCommands) == true) {

					// store the actual state in our member variable
					this.description.setIsRS232StreamingEnabled(desc.isRS232StreamingEnabled());
					
					if (expectResponseFromSetCommands) {
						debugLogger.warn("Streaming SERIAL was set correctly");
					}
					else {
						debugLogger.warn("No verification that streaming SERIAL was set correctly yet");
					}
		
				}
				else {
					debugLogger.warn("Streaming SERIAL was not set correctly");
					return false;
				}
			}
		}
		return true;
	}

	public Boolean setRS232StreamingEnabled(Boolean yesno) throws InstrCommException {

		// only attempt to set if the instrument supports RS232 streaming
		if (description.hasRS232Streaming()) {
			// Public toggle for serial streaming, gated on the cached serial permission.
			synchronized(commandhandler) {
				if (commandhandler.writeSingleValueToLogger(
						LoggerCommands.Command.STREAMSERIAL,
						LoggerCommands.Key.STATE, 
						yesno ?
								LoggerCommands.State.ON.toString().toLowerCase() :
								LoggerCommands.State.OFF.toString().toLowerCase(), 
						expectResponseFromSetCommands) == true) {

					// store the actual state in our member variable
					description.setIsRS232StreamingEnabled(yesno);
					
					if (expectResponseFromSetCommands) {
						debugLogger.warn("Streaming SERIAL was set correctly");
					}
					else {
						debugLogger.warn("No verification that streaming SERIAL was set correctly yet");
					}
		
				}
				else {
					debugLogger.warn("Streaming SERIAL was not set correctly");
					return false;
				}
			}
		}
		return true;
	}
	
	/***** CLOCK ****/
	
	/**
	 * Set the time on the RBR
	 * @param systemTime 
	 * @throws RBRIllegalArgumentException 
	 * @throws InstrCommException 
	 */
	public Boolean setTime(Date systemTime) throws RBRIllegalArgumentException, InstrCommException {
		
		// The LocalDateTime is built only for the log line; the value written is converted from
		// the Date directly.
		LocalDateTime rbrLocalTime = new LocalDateTime(systemTime);
		
		debugLogger.info("LocalDateTime: " + rbrLocalTime);
		
		synchronized(commandhandler) {
			if (commandhandler.writeSingleValueToLogger(
					LoggerCommands.Command.NOW, 
					L2Utilities.convertDatetoRBRLogger2String(systemTime), 
					expectResponseFromSetCommands) == false) {
				debugLogger.warn("currenttime was not set correctly");
				return false;
			}
			else {
				// The lock key is recomputed only when confirmation is on. Without confirmation
				// the old key stays until the next getTime.
				if (expectResponseFromSetCommands) {
					debugLogger.warn("currenttime was set correctly");
					
					// compute the lock key for the new time
					lockKey = computeKey(systemTime);
				}
				else {
					debugLogger.warn("No verification that currenttime was set correctly yet");
				}
			}
		}

		return true;
	}
	
	/***** SHUTDOWN ****/
	
	/**
	 * Shutdown the connected instrument
	 */
	public void shutdown() {
		// Stops any download thread before the transport disconnects the instrument.
		debugLogger.warn("Instrument shutdown");
		// stop the download thread
		if (downloadThread != null) {
			downloadThread.shutdown();
		}
		// disconnect from the sensor
		transport.disconnectInstrument();
	}	

	protected void logLoggerInformation() {
		synchronized(instrumentLogger) {

			try {

				// An unsupported logger gets only its identity lines and no further queries. Any
				// exception in this method is logged and ends the summary early; nothing is
				// thrown.
				if (!isSupported()) {

					instrumentLogger.info("\r\n^^^^^^^^^^^^^^^  FOUND UNSUPPORTED INSTRUMENT: " + transport.getName() + "  ^^^^^^^^^^^^^^^");
					// Version with three decimals and English digits, so 10.5 prints as 10.500.
					String txtVer = String.format(Locale.ENGLISH, "%2.03f", getFirmwareVersion());
					instrumentLogger.info("LOGGER:\r\n"
							+ "     MODEL  : " + getModel() + "\r\n"
							+ "     SERIAL : " + getSerialID() + "\r\n"
							+ "     VERSION: " + txtVer + "\r\n");
					instrumentLogger.info("^^^^^^^^^^^^^^^  END OF LOGGER INFORMATION ^^^^^^^^^^^^^^^\r\n");
					return;
				}

				instrumentLogger.info("\r\n^^^^^^^^^^^^^^^  FOUND INSTRUMENT: " + transport.getName() + "  ^^^^^^^^^^^^^^^");
				String txtVer = String.format(Locale.ENGLISH, "%2.03f", getFirmwareVersion());

				// State, clock, used memory and the calibration flag are read through methods;
				// schedule, power, link and channels come from the cached description.
				L2State instrumentState = getInstrumentState();
				instrumentLogger.info("LOGGER:\r\n"
						+ "     MODEL  : " + getModel() + "\r\n"
						+ "     SERIAL : " + getSerialID() + "\r\n"
						+ "     VERSION: " + txtVer + "\r\n"
						+ "     CLOCK  : " + formatTime(getTime()) + "\r\n"
						+ "     STATE  : " + instrumentState.getEnglishMessage());

				// The schedule lines appear only when the logger is enabled or logging.
				if (instrumentState.isEnabled() || instrumentState.isLogging()) {
					instrumentLogger.info("SCHEDULE:\r\n"
							+ "     START : " + formatTime(description.getLoggingStartTime()) + "\r\n"
							+ "     END   : " + formatTime(description.getLoggingEndTime()) + "\r\n"
							+ "     PERIOD: " + description.getLoggingSamplingPeriod());
				} 
				
				instrumentLogger.info("MEMORY:\r\n" +
						   "     USED: " + getMemoryUsed());
				
				instrumentLogger.info("POWER:\r\n" 
						+ "     INTERNAL: " + description.getInternalPower().toString() + "V" + "\r\n"
						+ "     EXTERNAL: " + description.getExternalPower().toString() + "V");

			  	instrumentLogger.info("LINK: \r\n"
			  			+ "     TYPE: " + description.getLink());
			  	if (Link.StringToLink(description.getLink()).equals(Link.SERIAL)) {
			  		instrumentLogger.info("     BAUD: " + description.getSerialConnectionSpeed());
				  }
				
				// gather and show channel information
				instrumentLogger.info("CHANNELS: ");
				
				Integer numberOfChannels = getInstrumentChannels().length;
				
				L2MeasuredChannel[] channels = new L2MeasuredChannel[numberOfChannels];

				for (int i = 0; i < numberOfChannels; i++) {

					String channelstr = (String)getInstrumentChannels()[i];
					
					// A channel key not in the channel map is shown with the UNKNOWN type.
					if (L2ChannelMap.getInstance().containsKey(channelstr) == true) {
						channels[i] = new L2MeasuredChannel((String)getInstrumentChannels()[i]);
					}
					else {
						channels[i] = new L2MeasuredChannel(L2ChannelKeyEnum.UNKNOWN.getKey());
					}
					// Labels are the 1-based position followed by the type's calibration name.
					channels[i].setKey(Integer.toString(i + 1) + ": " + channels[i].getType().getCalibrationName());
				}	

				int numChannels = channels.length;
				if (numChannels > 0) {
					for (int i = 0; i < numChannels; i++) {
						IChannelType type = channels[i].getType();
						instrumentLogger.info("     CHANNEL " + (i + 1) + " " + type.getCalibrationName() + " (" + type.getKey() + ")");
					}
				}
			
				instrumentLogger.info("CALIBRATION: \r\n"
						+ "     CALIBRATED: " + isCalibrated());
				
				// log the calibration information
				
				if (isCalibrated() == true) {
					
					// May trigger a calibration read if none is cached yet.
					ICalibration[] calibrationCoefficients = getCalibrationCoefficients();
					
					for (int i = 0; i < calibrationCoefficients.length; i++) {
						
						int channelNumber = i + 1;
						String info = "DATE: ";
						// Date and coefficients are printed on one line per channel, coefficients
						// labelled c0, c1 and so on.
						info += L2Utilities.convertLocalDateTimetoRBRLogger2String((((AbstractL2Calibration)calibrationCoefficients[i])).getCalibrationTime());
						
						Double coefficients[] = ((AbstractL2Calibration)calibrationCoefficients[i]).getCoefficients();
						
						for (int j = 0; j < coefficients.length; j++) {
							info += "    c" + j + ": " + coefficients[j];
						}
						
						instrumentLogger.info("     CHANNEL " + channelNumber + "   " + info);
					}
				}
					
				instrumentLogger.info("^^^^^^^^^^^^^^^  END OF LOGGER INFORMATION ^^^^^^^^^^^^^^^\r\n");
	
			}
			catch(Exception e) {
				debugLogger.error(e.getMessage());
			}
		}
	}

	private void readSVNVersion() throws InstrCommException {
		
		synchronized(commandhandler) {
			
			// Sends SVN with a # prefix and captures the text before the closing $. For SVN $Rev:
			// 1234 the tokens are SVN, $Rev: and 1234, and the third token is the revision.
			String response = commandhandler.readValueFromLogger("#", LoggerCommands.Command.SVN, "(SVN \\$Rev: .*) \\$\r\n");
			
			//"SVN $Rev: 6407 $"
			String[] result = response.split(" ");
			
			//TODO: Check to see if there are null or missing pieces and manage the impacts of those AND/OR handle that as a fault.
			//TODO: Check that the parse is correct and that it didn't fail otherwise
			
			debugLogger.info("    RESPONSE: " + response);
			description.setSVNVersion(Integer.parseInt(result[2]));
		}
	}
	
	public final String getDNSSDResource() {
		// Returns the fixed DNS-SD service type string for this kind of instrument.
		return "_rbrinstrument._tcp";
	}
	
	public Double getMinimumHostVersionRequired() throws InstrCapabilityUnsupportedException, InstrCommException {
		
		String version = null;
	
		synchronized(commandhandler) {
			String response = commandhandler.readValueFromLogger(
					LoggerCommands.Command.MINIMUMHOSTVERSION, 
					generalReceiveExpression,
					timeout);
			version = commandhandler.parseValueFromResponse(LoggerCommands.Command.MINIMUMHOSTVERSION.toString(), response);
		}
		// A non-numeric reply throws NumberFormatException to the caller.
		return Double.parseDouble(version);
		
	}
	
	/**
	 * @return the length of memory header expressed in number of bytes
	 */
	public Integer getMemoryHeaderLength() {
		return description.getMemoryHeaderLength();
	}	
	
	/**
	 * Return whether logger is calibrated
	 */
	public final Boolean isCalibrated() throws InstrCommException {	
		return description.isCalibrated();
	}
	
	/**
	 * Return, for each channel, whether calibration is required; all channels require it by default
	 */
	public final Boolean[] isCalibrationRequired() throws InstrCommException {
		
		Object[] channels = description.getChannels();
		
		// Allocated once, all true, and sized to the channel count at the first call; later
		// channel changes do not resize it.
		if (isCalibrationRequired == null) {
			isCalibrationRequired = new Boolean[channels.length];
			
			for (int i = 0; i < channels.length; i++) {
				isCalibrationRequired[i] = true;
			}
		}
		
		return isCalibrationRequired;
	}

	public synchronized ICalibration[] getCalibrationCoefficients() throws InstrCommException {
		
		// Reads calibrations only when none are cached. readCalibrationInformation fills every
		// slot it reaches, using defaults where a channel's read failed.
		if (calibration == null) {
			readCalibrationInformation();
		}

		return calibration;
	}
	
	public ITransport getTransport() {
		return transport;
	}

	public void readAveragingDetails() throws InstrCommException {
		synchronized (commandhandler) {
			try {
				// Probe through the AVERAGING command. A reply with a state key means averaging is
				// allowed, and state on also sets AVERAGE mode. The interval is stored as the
				// sampling period in AVERAGE mode and as the burst interval otherwise.
				String response = commandhandler.readValueFromLogger(
						LoggerCommands.Command.AVERAGING, generalReceiveExpression, timeout);
				// The logger supports the averaging command; otherwise an exception would be
				// thrown
				factoryDescription.setCapableAveraging(true);

				HashMap<String, String> overallhash = commandhandler
						.parseKeyValuesFromResponse(
								LoggerCommands.Command.AVERAGING.toString(),
								response);

				// Does the logger allow averaging?
				if (overallhash.containsKey(LoggerCommands.Key.STATE
						.getLowerCaseText())) {
					// We have a state, so yes it's allowed
					String state = overallhash
							.get(LoggerCommands.Key.STATE.getLowerCaseText());
					// Only state on changes the mode; state off leaves whatever mode was set
					// before.
					if (state.equals(LoggerCommands.State.ON.getLowerCaseText())) {
						// Logger is set to Averaging as it's current logging mode
						description.setSamplingMode(L2SamplingMode.AVERAGE);
					}
					factoryDescription.allowAveraging(true);

					description.setHasAveraging(factoryDescription
							.isAveragingAllowed());
				} else {
					// Logger doesn't allow averaging
					factoryDescription.allowAveraging(false);
					description.setHasAveraging(factoryDescription
							.isAveragingAllowed());
				}

				// Reads the interval and applies the same checks as the sampling readers.
				if (overallhash.containsKey(LoggerCommands.Key.INTERVAL
						.getLowerCaseText())) {
					Integer averageInterval = Integer
							.parseInt(overallhash
									.get(LoggerCommands.Key.INTERVAL
											.getLowerCaseText()));
					// A negative interval becomes 1000 ms with count 2. From 0 to 999 ms the value
					// survives only as an exact SubSecondPeriod match with fast continuous
					// enabled. Values of 1000 and up are kept.
					if (averageInterval < 0) { // a dodgy logger
						if (description.getSamplingMode().equals(
								L2SamplingMode.AVERAGE)) {
							description.setLoggingSamplingPeriod(1000);
						} else {
							description.setBurstingInterval(1000);
						}
						this.debugLogger
								.info("Averaging interval seems bogus so we are setting it to 1000ms and count to 2");
						description.setBurstingCount(2);
					} else if (averageInterval < 1000) {
						// matchesFastSamplings ends true only when the interval matched a supported sub-second
						// period, meaning the value is kept.
						Boolean matchesFastSamplings = false;
						// The loop stores the matching value itself, so it does not need to be
						// stored again after the check.
						if (description.hasFastContinuous()) {
							for (SubSecondPeriod period : SubSecondPeriod
									.values()) {
								if (period.getPeriod().equals(averageInterval)) {
									matchesFastSamplings = true;
									if (description.getSamplingMode().equals(
											L2SamplingMode.AVERAGE)) {
										description
												.setLoggingSamplingPeriod(averageInterval);
									} else {
										description
												.setBurstingInterval(averageInterval);
									}
									break;
								}
							}

						}
						if (!matchesFastSamplings) {
							this.debugLogger
									.info("Averaging interval seems bogus so we are setting it to 1000ms and count to 2");
							if (description.getSamplingMode().equals(
									L2SamplingMode.AVERAGE)) {
								description.setLoggingSamplingPeriod(1000);
							} else {
								description.setBurstingInterval(1000);
							}
							description.setBurstingCount(2);
						}
					} else {
						if (description.getSamplingMode().equals(
								L2SamplingMode.AVERAGE)) {
							description
									.setLoggingSamplingPeriod(averageInterval);
						} else {
							description.setBurstingInterval(averageInterval);
						}
					}
				}

				// The count becomes the burst count if none is set yet or the mode is AVERAGE or
				// TIDE. Because this runs after the interval checks, a count in the reply
				// overrides the fallback count of 2 in those modes.
				if (overallhash.containsKey(LoggerCommands.Key.COUNT
						.getLowerCaseText())) {
					String averageCount = overallhash
							.get(LoggerCommands.Key.COUNT
									.getLowerCaseText());
					// do we have a bursting count already?
					if ((description.getBurstingCount() == null)
							|| (description.getSamplingMode().equals(
							L2SamplingMode.AVERAGE))
							|| (description.getSamplingMode().equals(
							L2SamplingMode.TIDE))) {
						// No - so assume averageCount is both
						description.setBurstingCount(Integer
								.parseInt(averageCount));
					}
				}
			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of averaging, but not allowed.
					description.setHasAveraging(false);
					factoryDescription.setCapableAveraging(true);
					factoryDescription.allowAveraging(false);
				} else {
					// Any other command error means averaging is neither capable nor allowed.
					description.setHasAveraging(false);
					factoryDescription.setCapableAveraging(false);
				}
			}
		}
	}

	public void readBurstingDetails() throws InstrCommException {
		synchronized (commandhandler) {
			try {
				// Probe through BURSTING with the same rules as AVERAGING: a state key means
				// allowed, and state on sets BURST mode.
				String response = commandhandler.readValueFromLogger(
						LoggerCommands.Command.BURSTING, generalReceiveExpression, timeout);
				// The logger supports the burst command; otherwise an exception would be thrown
				factoryDescription.setCapableBursting(true);

				HashMap<String, String> overallhash = commandhandler
						.parseKeyValuesFromResponse(
								LoggerCommands.Command.BURSTING.toString(),
								response);

				// Does the logger allow burst sampling?
				if (overallhash.containsKey(LoggerCommands.Key.STATE
						.getLowerCaseText())) {
					// We have a state, so yes it's allowed
					String state = overallhash
							.get(LoggerCommands.Key.STATE.getLowerCaseText());
					// Only state on changes the mode.
					if (state.equals(LoggerCommands.State.ON.getLowerCaseText())) {
						// Logger is set to burst as it's current logging mode
						description.setSamplingMode(L2SamplingMode.BURST);
					}
					factoryDescription.allowBursting(true);

					description.setHasBursting(factoryDescription
							.isBurstingAllowed());
				} else {
					// Logger doesn't allow burst
					factoryDescription.allowBursting(false);
					description.setHasBursting(factoryDescription
							.isBurstingAllowed());
				}

				// The count is taken when none is set yet or the mode is BURST or WAVE. It is read
				// before the interval here, so a bogus interval's count of 2 overrides it.
				if (overallhash.containsKey(LoggerCommands.Key.COUNT
						.getLowerCaseText())) {
					String burstCount = overallhash
							.get(LoggerCommands.Key.COUNT
									.getLowerCaseText());
					// do we have a bursting count already?
					if ((description.getBurstingCount() == null)
							|| (description.getSamplingMode().equals(
							L2SamplingMode.BURST))
							|| (description.getSamplingMode().equals(
							L2SamplingMode.WAVE))) {
						// No - so assume burstCount is both
						description.setBurstingCount(Integer
								.parseInt(burstCount));
					}
				}

				if (overallhash.containsKey(LoggerCommands.Key.INTERVAL
						.getLowerCaseText())) {
					Integer burstInterval = Integer
							.parseInt(overallhash.get(LoggerCommands.Key.INTERVAL.getLowerCaseText()));
					// The interval checks match readSamplingDetails: negative values or unmatched
					// sub-second values become 1000 ms with count 2.
					if (burstInterval < 0) {
						burstInterval = 1000;
						this.debugLogger.info("Burst interval seems bogus so we are setting it to 1000ms and count to 2");
						description.setBurstingCount(2);
					} else if (burstInterval < 1000) {
						Boolean matchesFastSamplings = false;
						if (description.hasFastContinuous()) {
							for (SubSecondPeriod period : SubSecondPeriod.values()) {
								if (period.getPeriod().equals(burstInterval)) {
									matchesFastSamplings = true;
									break;
								}
							}
						}
						if (!matchesFastSamplings) {
							this.debugLogger.info("Burst interval seems bogus so we are setting it to 1000ms and count to 2");
							burstInterval = 1000;
							description.setBurstingCount(2);
						}
					}
					// In BURST mode the checked interval becomes the sampling period; otherwise it
					// becomes the burst interval.
					if (description.getSamplingMode().equals(L2SamplingMode.BURST)) {
						description.setLoggingSamplingPeriod(burstInterval);
					} else {
						description.setBurstingInterval(burstInterval);
					}
				}

			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of bursting, but not allowed.
					description.setHasBursting(false);
					factoryDescription.setCapableBursting(true);
					factoryDescription.allowBursting(false);
				} else {
					// Any other command error leaves bursting neither capable nor allowed.
					description.setHasBursting(false);
					factoryDescription.setCapableBursting(false);
				}
			}
		}
	}

	private void readContinuousDetails() throws InstrCommException {
		synchronized (commandhandler) {
			try {
				// Probes FASTCONTINUOUS. Any reply with a permission key counts as allowed,
				// whatever its value. Code 9 disallows, and any other command error falls back to
				// the FASTSAMPLING probe.
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.FASTCONTINUOUS, generalReceiveExpression, timeout);
				// The logger supports fcsampling; otherwise an exception would
				// have been thrown.
				factoryDescription.setCapableFastContinuous(true);

				HashMap<String, String> overallhash = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.FASTCONTINUOUS.toString(), response);

				// Only the presence of the key is checked, not its value.
				if (overallhash.containsKey(LoggerCommands.Key.PERMISSION.getLowerCaseText())) {
					factoryDescription.allowFastContinuous(true);
					description.setHasFastConinuous(factoryDescription.isFastContinuousAllowed());
				} else {
					// Logger doesn't allow fast continuous sampling
					factoryDescription.allowFastContinuous(false);
					description.setHasFastConinuous(factoryDescription.isFastContinuousAllowed());
				}
			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of fast continuous, but not allowed.
					factoryDescription.setCapableFastContinuous(true);
					factoryDescription.allowFastContinuous(false);
					description.setHasFastConinuous(false);
				} else {
					// The fallback probe decides both capability and permission on its own.
					readFastSamplingDetails();
				}
			}
		}
	}

	private void readFastSamplingDetails() throws InstrCommException {
		synchronized (commandhandler) {
			// The instrument doesn't support the new fast continuous command so we now have to see if it supports the
			// old fast sampling command.
			try {
				// Probe through FASTSAMPLING, where the presence of a state key counts as allowed.
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.FASTSAMPLING, generalReceiveExpression, timeout);
				// The logger supports fcsampling; otherwise an exception would
				// have been thrown.
				factoryDescription.setCapableFastContinuous(true);

				HashMap<String, String> overallhash = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.FASTSAMPLING.toString(), response);

				// Here the state key is the test, not a permission key.
				if (overallhash.containsKey(LoggerCommands.Key.STATE.getLowerCaseText())) {
					// We have a state, so yes it's allowed
					factoryDescription.allowFastContinuous(true);
					description.setHasFastConinuous(factoryDescription.isFastContinuousAllowed());
				} else {
					// Logger doesn't allow fcsampling
					factoryDescription.allowFastContinuous(false);
					description.setHasFastConinuous(factoryDescription.isFastContinuousAllowed());
				}
			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of fast continuous sampling, but not allowed.
					factoryDescription.setCapableFastContinuous(true);
					factoryDescription.allowFastContinuous(false);
					description.setHasFastConinuous(false);
				} else {
					// Any non-9 error leaves fast continuous neither capable nor enabled.
					description.setHasFastConinuous(false);
					factoryDescription.setCapableFastContinuous(false);
				}
			}
		}
	}

	private void readAverageDetails() throws InstrCommException {
		synchronized (commandhandler) {
			try {
				// Two-stage probe. AVERAGE decides averaging from the permission value, then
				// FASTAVERAGE decides fast averaging from the presence of a permission key alone.
				// Code 9 on AVERAGE disables both and stops. Any other error falls back to
				// AVERAGING and lets fast average follow fast continuous.
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.AVERAGE, generalReceiveExpression, timeout);
				// The logger supports the average command; otherwise an exception would be thrown
				factoryDescription.setCapableAveraging(true);

				HashMap<String, String> overallhash = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.AVERAGE.toString(), response);

				// Does the logger allow average sampling?
				if (overallhash.containsKey(LoggerCommands.Key.PERMISSION.getLowerCaseText())) {
					// We have a permission, so check whether it's allowed
					String permission = overallhash.get(LoggerCommands.Key.PERMISSION.getLowerCaseText());
					// Only the exact lower-case allowed text grants averaging.
					factoryDescription.allowAveraging(permission.equals(LoggerCommands.Permission.ALLOWED.getLowerCaseText()));

					description.setHasAveraging(factoryDescription.isAveragingAllowed());
				} else {
					// Logger doesn't allow average
					factoryDescription.allowAveraging(false);
					description.setHasAveraging(factoryDescription.isAveragingAllowed());
				}
			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of average, but not allowed.
					factoryDescription.setCapableAveraging(true);
					factoryDescription.allowAveraging(false);
					description.setHasAveraging(false);
					// That also means that fast average is not allowed
					factoryDescription.setCapableFastAverage(true);
					factoryDescription.allowFastAverage(false);
					description.setHasFastAverage(false);
					// That is all
					return;
				} else {
					// The logger didn't recognize the command, we will now try the old set averaging command
					if (description.getSamplingMode() == null) {
						// A mode must be set before readAveragingDetails runs, because it compares
						// the mode without a null check.
						description.setSamplingMode(L2SamplingMode.CONTINUOUS);
					}
					// The fallback probe sets capability, permission and possibly mode and counts
					// on its own.
					readAveragingDetails();
					factoryDescription.setCapableFastAverage(false);
					// Fast average copies the fast continuous flag, so readContinuousDetails must
					// have run first, as it does in readFactoryConfiguration.
					description.setHasFastAverage(description.hasFastContinuous());
					return;
				}
			}

			try {
				// Reached only when AVERAGE was accepted.
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.FASTAVERAGE, generalReceiveExpression, timeout);
				// The logger supports fast average
				factoryDescription.setCapableFastAverage(true);

				HashMap<String, String> overallhash = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.FASTAVERAGE.toString(), response);

				// Does the logger allow fast average sampling?
				if (overallhash.containsKey(LoggerCommands.Key.PERMISSION.getLowerCaseText())) {
					// We have a permission, so yes it's allowed
					factoryDescription.allowFastAverage(true);

					description.setHasFastAverage(factoryDescription.isFastAverageAllowed());
				} else {
					// Logger doesn't allow fast average
					factoryDescription.allowFastAverage(false);
					description.setHasFastAverage(factoryDescription.isFastAverageAllowed());
				}
			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of fast average, but not allowed.
					factoryDescription.setCapableFastAverage(true);
					factoryDescription.allowFastAverage(false);
					description.setHasFastAverage(false);
				} else {
					// Without FASTAVERAGE, fast average again follows the fast continuous flag.
					factoryDescription.setCapableFastAverage(false);
					description.setHasFastAverage(description.hasFastContinuous());
				}
			}
		}
	}

	private void readAltitudeDetails() throws InstrCommException {
		synchronized (commandhandler) {
			try {
				// Reads ALTITUDE and parses it as a double; a non-numeric value throws
				// NumberFormatException, which the command-error catch below does not handle.
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.ALTITUDE, generalReceiveExpression, timeout);
				String altitudeStr = commandhandler.parseValueFromResponse(LoggerCommands.Command.ALTITUDE.toString(), response);
				description.setInstrumentAltitude(Double.parseDouble(altitudeStr));
				description.setHasInstrumentAltitude(true);
			} catch (InstrCommCommandException e) {
				// Any command error means no altitude.
				description.setHasInstrumentAltitude(false);
				// clear any old
				description.setInstrumentAltitude(0.0);
			}
		}
	}

	private void readBurstDetails() throws InstrCommException {
		synchronized (commandhandler) {
			try {
				// Same two-stage pattern as readAverageDetails, with BURST and FASTBURST and a
				// fallback to BURSTING.
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.BURST, generalReceiveExpression, timeout);
				// The logger supports the burst command; otherwise an exception would be thrown
				factoryDescription.setCapableBursting(true);

				HashMap<String, String> overallhash = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.BURST.toString(), response);

				// Does the logger allow bursting?
				if (overallhash.containsKey(LoggerCommands.Key.PERMISSION.getLowerCaseText())) {
					// We have a permission, so check whether it's allowed
					String permission = overallhash.get(LoggerCommands.Key.PERMISSION.getLowerCaseText());
					factoryDescription.allowBursting(permission.equals(LoggerCommands.Permission.ALLOWED.getLowerCaseText()));

					description.setHasBursting(factoryDescription.isBurstingAllowed());
				} else {
					// Logger doesn't allow Bursting
					factoryDescription.allowBursting(false);
					description.setHasBursting(factoryDescription.isBurstingAllowed());
				}
			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of bursting, but not allowed.
					factoryDescription.setCapableBursting(true);
					factoryDescription.allowBursting(false);
					description.setHasBursting(false);
					// That also means that fast burst is not allowed
					factoryDescription.setCapableFastBurst(true);
					factoryDescription.allowFastBurst(false);
					description.setHasFastBurst(false);
					// That is all
					return;
				} else {
					// The logger didn't recognize the command, we will now try the old set bursting command
					if (description.getSamplingMode() == null) {
						description.setSamplingMode(L2SamplingMode.CONTINUOUS);
					}
					// The fallback sets bursting capability, permission, mode and counts.
					readBurstingDetails();
					factoryDescription.setCapableFastBurst(false);
					description.setHasFastBurst(description.hasFastContinuous());
					return;
				}
			}

			try {
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.FASTBURST, generalReceiveExpression, timeout);
				// The logger supports fast burst
				factoryDescription.setCapableFastBurst(true);

				HashMap<String, String> overallhash = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.FASTBURST.toString(), response);

				// Does the logger allow fast burst sampling?
				if (overallhash.containsKey(LoggerCommands.Key.PERMISSION.getLowerCaseText())) {
					// We have a permission, so yes it's allowed
					factoryDescription.allowFastBurst(true);

					description.setHasFastBurst(factoryDescription.isFastBurstAllowed());
				} else {
					// Logger doesn't allow fast burst
					factoryDescription.allowFastBurst(false);
					description.setHasFastBurst(factoryDescription.isFastBurstAllowed());
				}
			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of fast burst, but not allowed.
					factoryDescription.setCapableFastBurst(true);
					factoryDescription.allowFastBurst(false);
					description.setHasFastBurst(false);
				} else {
					factoryDescription.setCapableFastBurst(false);
					description.setHasFastBurst(description.hasFastContinuous());
				}
			}
		}
	}

	private void readTideDetails() throws InstrCommException {
		synchronized (commandhandler) {
			try {
				// Same two-stage pattern with TIDE and FASTTIDE, but with no fallback command: an
				// unrecognised TIDE means tides are unsupported, while fast tide still follows
				// fast continuous.
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.TIDE, generalReceiveExpression, timeout);
				// The logger supports the tide command; otherwise an exception would be thrown
				factoryDescription.setCapableTide(true);

				HashMap<String, String> overallhash = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.TIDE.toString(), response);

				// Does the logger allow Tidal sampling?
				if (overallhash.containsKey(LoggerCommands.Key.PERMISSION.getLowerCaseText())) {
					// We have a permission, so check whether it's allowed
					String permission = overallhash.get(LoggerCommands.Key.PERMISSION.getLowerCaseText());
					factoryDescription.allowTide(permission.equals(LoggerCommands.Permission.ALLOWED.getLowerCaseText()));

					description.setHasTides(factoryDescription.isTideAllowed());
				} else {
					// Logger doesn't allow tidal sampling
					factoryDescription.allowTide(false);
					description.setHasTides(factoryDescription.isTideAllowed());
				}
			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of tidal sampling, but not allowed.
					factoryDescription.setCapableTide(true);
					factoryDescription.allowTide(false);
					description.setHasTides(false);
					// That also means that fast tide is not allowed
					factoryDescription.setCapableFastTide(true);
					factoryDescription.allowFastTide(false);
					description.setHasFastTide(false);
					// That is all
					return;
				} else {
					// The logger didn't recognize the command so Tidal must not be supported
					if (description.getSamplingMode() == null) {
						description.setSamplingMode(L2SamplingMode.CONTINUOUS);
					}
					// Tide is marked neither capable nor allowed.
					factoryDescription.setCapableTide(false);
					factoryDescription.allowTide(false);
					description.setHasTides(false);
					factoryDescription.setCapableFastTide(false);
					description.setHasFastTide(description.hasFastContinuous());
					return;
				}
			}

			try {
				// Reached only when TIDE was accepted.
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.FASTTIDE, generalReceiveExpression, timeout);
				// The logger supports fast tide
				factoryDescription.setCapableFastTide(true);

				HashMap<String, String> overallhash = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.FASTTIDE.toString(), response);

				// Does the logger allow fast tide sampling?
				if (overallhash.containsKey(LoggerCommands.Key.PERMISSION.getLowerCaseText())) {
					// We have a permission, so yes it's allowed
					factoryDescription.allowFastTide(true);

					description.setHasFastTide(factoryDescription.isFastTideAllowed());
				} else {
					// Logger doesn't allow fast tide
					factoryDescription.allowFastTide(false);
					description.setHasFastTide(factoryDescription.isFastTideAllowed());
				}
			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of fast tide, but not allowed.
					factoryDescription.setCapableFastTide(true);
					factoryDescription.allowFastTide(false);
					description.setHasFastTide(false);
				} else {
					factoryDescription.setCapableFastTide(false);
					description.setHasFastTide(description.hasFastContinuous());
				}
			}
		}
	}

    private void readWaveDetails() throws InstrCommException {
        String response = null;
        synchronized (commandhandler) {
            try {
                // Same two-stage pattern with WAVE and FASTWAVE; the raw maps need casts to String
                // when values are read.
                response = commandhandler.readValueFromLogger(
                        Command.WAVE, generalReceiveExpression, timeout);

                factoryDescription.setCapableWave(true);
                HashMap keyValues = commandhandler
                        .parseKeyValuesFromResponse(Command.WAVE.toString(),
                                response);

                if (keyValues
                        .containsKey(Key.PERMISSION.getLowerCaseText())) {

                    String ans = (String) keyValues.get(Key.PERMISSION
                            .getLowerCaseText());
                    factoryDescription.allowWave(ans
                            .equals(LoggerCommands.Permission.ALLOWED.getLowerCaseText()));
                    description
                            .setHasWaves(factoryDescription.isWaveAllowed());
                } else {
                    // assume it is not allowed
                    factoryDescription.allowWave(false);
                    description
                            .setHasWaves(factoryDescription.isWaveAllowed());
                }

            } catch (InstrCommCommandException t) {

                // Code 9 disables both wave and fast wave while keeping them capable.
                if (t.getExceptionCode() == 9) {
                    factoryDescription.setCapableWave(true);
                    factoryDescription.allowWave(false);
                    description.setHasWaves(false);

                    factoryDescription.setCapableFastWave(true);
                    factoryDescription.allowFastWave(false);
                    description.setHasFastWave(false);

                    return;
                }

                // A mode is set here for the same reason as in the other fallbacks.
                if (description.getSamplingMode() == null) {
                    description.setSamplingMode(L2SamplingMode.CONTINUOUS);
                }

                // always assume no wave
                factoryDescription.setCapableWave(false);
                factoryDescription.allowWave(false);
                description.setHasWaves(false);
                factoryDescription.setCapableFastWave(false);
                description.setHasFastWave(description.hasFastContinuous());

                return;
            }

            try {
                // Reached only when WAVE was accepted; only the presence of a permission key is
                // checked.
                response = commandhandler.readValueFromLogger(
                        Command.FASTWAVE, generalReceiveExpression, timeout);

                factoryDescription.setCapableFastWave(true);

                HashMap keyValues = commandhandler
                        .parseKeyValuesFromResponse(
                                Command.FASTWAVE.toString(), response);

                if (keyValues.containsKey(Key.PERMISSION
                        .getLowerCaseText())) {
                    factoryDescription.allowFastWave(true);
                    description.setHasFastWave(factoryDescription
                            .isFastWaveAllowed());
                } else {
                    // assume it is not allowed
                    factoryDescription.allowFastWave(false);
                    description.setHasFastWave(factoryDescription
                            .isFastWaveAllowed());
                }

            } catch (InstrCommCommandException t) {
                if (t.getExceptionCode() == 9) {
                    factoryDescription.setCapableFastWave(true);
                    factoryDescription.allowFastWave(false);
                    description.setHasFastWave(false);

                    return;
                }
                factoryDescription.setCapableFastWave(false);
                description.setHasFastWave(description.hasFastContinuous());
            }
        }
    }

    private void readConnectionInformation() throws InstrCommException {

        // A TCP/IP transport is recorded as such without a LINK query; any other transport takes
        // the link name from the logger.
        if (transport instanceof TCPIPTransport) {
            description.setLink(Link.TCPIP.toString());
        } else {
            String response = null;
            synchronized (commandhandler) {
                response = commandhandler.readValueFromLogger(
                        Command.LINK, generalReceiveExpression, timeout);
                description.setLink(commandhandler
                        .parseValueFromResponse(Command.LINK.toString(), response));
            }
        }

        // Relies on the firmware version already set by isConnected.
        if (description.getFirmwareVersion() < 10.508) {
            readBaudRate();
        } else {
            readSerialConnectionSpeed();
        }
    }

    private void readSerialConnectionSpeed() throws InstrCommException {

        String response = null;

        synchronized (commandhandler) {
            response = commandhandler.readValueFromLogger(
                    Command.SERIAL, generalReceiveExpression, timeout);
        }

        HashMap keyValues = commandhandler.parseKeyValuesFromResponse(
                Command.SERIAL.toString(), response);

        // Only a reply with a baudrate key updates the speeds, and both descriptions get the same
        // value.
        if (keyValues.containsKey(Key.BAUDRATE.getLowerCaseText())) {
            String ans = (String) keyValues.get(Key.BAUDRATE
                    .getLowerCaseText());
            description.setSerialConnectionSpeed(Integer.parseInt(ans));
            factoryDescription.setSerialConnectionSpeed(description
                    .getSerialConnectionSpeed());
        }

    }

    private void readBaudRate() throws InstrCommException {
        String response = null;

        synchronized (commandhandler) {
            response = commandhandler.readValueFromLogger(
                    Command.BAUDRATE, generalReceiveExpression, timeout);
        }
        String baudrate = commandhandler.parseValueFromResponse(
                Command.BAUDRATE.toString(), response);
        // The value must be an integer or parseInt throws NumberFormatException to the caller.
        description.setSerialConnectionSpeed(Integer.parseInt(baudrate));
        factoryDescription.setSerialConnectionSpeed(description
                .getSerialConnectionSpeed());
    }

    public Link getLink() {
        return Link.StringToLink(description.getLink());
    }

    public Integer getSerialConnectionSpeed() {
        return description.getSerialConnectionSpeed();
    }

    public final synchronized Double getDownloadProgress()
            throws InstrCommException {
        // Progress comes from the most recent download thread, even after it has finished.
        if (downloadThread != null) {
            return downloadThread.getDownloadProgress().doubleValue();
        }
        return 0.0;

    }

    private void readLoggingParameters() throws InstrCommException {

        // Start time is read first and also resets the start-now flag; end time and the sampling
        // settings follow.
        getLoggingStartTime();
        getLoggingEndTime();
        readSamplingDetails();

    }

    private ICalibration readCalibrationInformation(Integer channel)
            throws InstrCommException {

        HashMap keyValues = null;

        String response = null;

        Object[] channels = description.getChannels();

        LocalDateTime cal_date = null;

        synchronized (commandhandler) {
            // Channel numbers on the wire are 1-based, so index 0 is sent as 1.
            response = commandhandler.readValueFromLogger(
                    Command.CALIBRATION, (channel + 1),
                    generalReceiveExpression);
            keyValues = commandhandler.parseKeyValuesFromResponse(Command.CALIBRATION.toString() + " " + (channel + 1), response);
        }
        
        // If the reply names a known channel type that differs from this channel's type, null is
        // returned. A type name not in the enum is ignored.
        if (keyValues.containsKey(Key.TYPE.getLowerCaseText())) {
            String type = (String) keyValues.get(Key.TYPE
                    .getLowerCaseText());

            for (L2ChannelKeyEnum key : L2ChannelKeyEnum.values()) {
                if (key.getKey().equals(type)) {
                    // The comparison uses the channel list held by the description.
                    if (!key.getKey().equals((String) channels[channel])) {
                        return null;
                    }

                }
            }        
        }

        // A date that cannot be converted also yields null, which the caller replaces with
        // defaults. A missing date leaves the calibration date null.
        if (keyValues.containsKey(Key.DATETIME.getLowerCaseText())) {
            String ans = (String) keyValues.get(Key.DATETIME
                    .getLowerCaseText());

            try {
                cal_date = new LocalDateTime(L2Utilities.convertRBRLogger2StringToDate(ans));

            } catch (RBRIllegalArgumentException z) {
                debugLogger.error("INVALID PARAMETER: " + ans);
                return null;
            }

        } 

        ArrayList<Double> coefs = new ArrayList<Double>();

        int i = 0;

        // Coefficients are read as c0, c1 and so on, stopping at the first missing index, so the
        // keys c0, c1 and c3 give two coefficients.
        while (keyValues.containsKey("c" + i)) {
            coefs.add(Double.parseDouble((String) keyValues.get("c" + i)));
            i++;
        }

        Double[] coefsArray = new Double[coefs.size()];

        for (int j = 0; j < coefsArray.length; j++) {
            coefsArray[j] = coefs.get(j);
        }

        ICalibration out = null;

        // Temperature channels get the temperature calibration type; all others get the generic
        // one.
        if (((String) channels[channel]).equals(L2ChannelKeyEnum.TEMPERATURE.getKey())) {
            out = new L2TemperatureCalibration(coefsArray, cal_date, channel);

        } else {
            out = new L2GenericCalibration(coefsArray, cal_date, channel);
        }

        return out;

    }

    private void readCalibrationInformation() throws InstrCommException {

        // Starts as calibrated and drops to false as soon as one channel is not.
        description.setIsCalibrated(true);

        Object[] channels = description.getChannels();

        calibration = new ICalibration[channels.length];

        Boolean[] areChannelsCalibrated = new Boolean[channels.length];

        Integer numberOfCalibrations = 0;

        try {
            for (int i = 0; i < channels.length; i++) {
                // A communication error on one channel is logged and the loop goes on. That slot
                // stays null and gets defaults below.
                try {
                    calibration[i] = readCalibrationInformation(i);

                    areChannelsCalibrated[i] = true;
                } catch (InstrCommException e) {
                    debugLogger.error(e.getMessage());
                }

                // check to see if channel is calibrated
                if (calibration[i] == null
                        || ((AbstractL2Calibration) calibration[i])
                                .getCalibrationTime().equals(
                                        new LocalDateTime(2000, 1, 1, 0, 0, 0))) {
                    // A calibration stamped at midnight at the start of 2000 counts as
                    // uncalibrated but keeps its coefficients; only a missing one is replaced.
                    debugLogger.info("Channel is not calibrated.");

                    areChannelsCalibrated[i] = false;
                    description.setIsCalibrated(false);

                    // if reading failed, set calibration coefficients to
                    // default and date stamp to current date
                    if (calibration[i] == null) {
                        // Defaults are dated now and chosen by channel type through
                        // getDefaultCalibrationCoefficients.
                        debugLogger.info("Using default values.");
                        areChannelsCalibrated[i] = false;
                        description.setIsCalibrated(false);

                        if (((String) channels[i]).equals(L2ChannelKeyEnum.TEMPERATURE.getKey())) {
                            calibration[i] = new L2TemperatureCalibration(
                                    getDefaultCalibrationCoefficients(i),
                                    new LocalDateTime(), i);
                        } else {
                            calibration[i] = new L2GenericCalibration(
                                    getDefaultCalibrationCoefficients(i),
                                    new LocalDateTime(), i);
                        }
                    }
                }
            }
        } catch (Exception z) {
            // Any other exception ends the loop at that channel; later slots keep null entries and
            // null flags.
            debugLogger.error(z.getMessage());
        }

        // The historical count stored here is the value 0 set above.
        description.setNumberOfHistoricalCalibrations(numberOfCalibrations);
        description.setCalibrations(calibration);
        description.setAreChannelsCalibrated(areChannelsCalibrated);

    }
    
    
    private void readParosConfiguration() {

        String response = null;

        Object[] channels = description.getChannels();

        // 1-based number of the first Paros channel. The only caller runs this after finding one,
        // so the -1 start value is replaced.
        int channel = -1;
        for (int i = 0; i < channels.length; i++) {
            if (((String)channels[i]).equals(L2ChannelKeyEnum.PRESSURE_PARO.getKey())) {
                channel = i+1;
                break;
            }
        }

        int tries = 0;
        int maxtries = 3;
        // Up to three attempts. A zero count, CRC mismatch, unparseable count or communication
        // error uses up one attempt. A missing reply line stops at once, and a count other than 8
        // returns without retrying.
        while (tries < maxtries) {

            try {
                synchronized (commandhandler) {
                    response = commandhandler.readBinaryFEReturnedLength(
                            channel, 3,
                            "(.*)\r\n");

                    // The reply line announces the block; the binary block itself follows in the
                    // receive buffer.
                    if( response == null ) {
                        debugLogger.error("WHERE IS MY RESPONSE????");
                        // FOR SOME REASON NO Paros data was read.
                        commandhandler.purgeRX();
                        break;
                    }

                    debugLogger.info("    RESPONSE: " + (String.valueOf(response)));

                    String list[] = response.split(" ");

                    Integer szFEParos = -1;

                    try{
                        // The last space-separated token of the reply line is the byte count.
                        szFEParos = Integer.parseInt(list[list.length-1]);

                        // Zero bytes purges the receive buffer and tries again.
                        if( szFEParos == 0 ) {
                            // HERE WE NEED TO RESET THE Paros DATA
                            debugLogger.error("No BYTES LEFT IN MEMORY FOR SOME REASON");
                            commandhandler.purgeRX();
                            tries++;
                            continue;
                        }
                        else if ( szFEParos == parosConfigurationStructureSize ) {
                            int j;
                            char[] rxStr = null;
                            // Reads the payload plus its two CRC bytes in one go, waiting up to
                            // 500.
                            rxStr = commandhandler.readFixedLengthCharArrayFromRXBuffer(szFEParos+2, 500, true);

                            char[] tmp_data = new char[szFEParos];

                            for (j=0; j<szFEParos; j++){
                                tmp_data[j] = rxStr[j];
                            }

                            // now a 2-byte CRC
                            char[] tmp_crc  = new char[2];
                            tmp_crc[0] = rxStr[szFEParos];
                            tmp_crc[1] = rxStr[szFEParos+1];

                            // calculate the expected CRC
                            Integer rc_crc = CRC16CCITT.calulate_CRC(tmp_data);

                            // The received CRC is big-endian: bytes 0x12 and 0x34 give 0x1234. The
                            // mask below keeps 16 bits so it compares cleanly with the computed
                            // value.
                            Integer ret_crc = new Integer((tmp_crc[0] & 0xFF) << 8);
                            ret_crc = ret_crc + (tmp_crc[1] & 0xFF);

                            // keep only the low 16 bits of the returned CRC
                            ret_crc = ret_crc.intValue() & 0xFFFF;

                            // A mismatch retries without purging the buffer.
                            if( !rc_crc.equals(ret_crc) ) {
                                debugLogger.error("CRC error: calculated = "
                                        + Integer.toHexString(rc_crc).toUpperCase()
                                        + ", returned = "
                                        + Integer.toHexString(ret_crc)
                                        .toUpperCase() + "");
                                tries++;
                                continue;
                            } 

                            if ( tmp_data == null ) {
                            	debugLogger.error("Problem reading Paros calibraiton");
                            	tries++;
                            	continue;
                            }
                            
                            if ( tmp_data.length != szFEParos) {
                            	debugLogger.error("Problem reading Paros calibraiton");
                            	tries++;
                            	continue;
                            }
                            
                            // Fields are 2-byte values decoded by bytearray2short: bytes 0-1
                            // sensor settling time, 2-3 crystal settling time, 4-5 measurement
                            // period, then one byte each for measurement average and pot setting.
                            byte hello[] = {(byte)tmp_data[0], (byte)tmp_data[1]};

                            parosFactoryDescription.setSensorSettlingTime(L2HexUtilities.bytearray2short(hello));
                            
                            debugLogger.info("    Sensor settling time  = " + parosFactoryDescription.getSensorSettlingTime());

                            hello[0] = (byte)tmp_data[2];
                            hello[1] = (byte)tmp_data[3];

                            parosFactoryDescription.setCrystalSettlingTime(L2HexUtilities.bytearray2short(hello)); 
                            
                            debugLogger.info("    Crystal settling time = " + parosFactoryDescription.getCrystalSettlingTime());

                            hello[0] = (byte)tmp_data[4];
                            hello[1] = (byte)tmp_data[5];

                            parosFactoryDescription.setMeasurementPeriod(L2HexUtilities.bytearray2short(hello));
                            
                            debugLogger.info("    Measurement period    = " + parosFactoryDescription.getMeasurementPeriod());

                            parosFactoryDescription.setMeasurementAverage(tmp_data[6]);
                            
                            debugLogger.info("    Measurement average   = 0x" + Integer.toHexString((char)parosFactoryDescription.getMeasurementAverage()));
                            
                            parosFactoryDescription.setPotSetting(tmp_data[7]);
                            
                            debugLogger.info("    Pot setting           = 0x" + Integer.toHexString((char)parosFactoryDescription.getPotSetting()));

                            return;
                        }
                        else {
                            // Any other size is logged and the method returns without retrying.
                            debugLogger.error("SIZE MISMATCH: Expecting 8 bytes and only got " + szFEParos);
                            return;
                        }


                    }catch (NumberFormatException e){
                        debugLogger.error(e.getMessage());
                        tries++;
                        continue;
                    }
                }


            } catch (InstrCommException e) {
                debugLogger.error(e.getMessage());
                tries++;
                continue;
            }
        }

        return;
    }
    
    private void readParosCalibration() {

        String response = null;

        Object[] channels = description.getChannels();

        // Same reply and CRC handling as readParosConfiguration, but for block 2. Any nonzero
        // length is accepted, and a zero count returns without retrying.
        int channel = -1;
        for (int i = 0; i < channels.length; i++) {
            if (((String)channels[i]).equals(L2ChannelKeyEnum.PRESSURE_PARO.getKey())) {
                channel = i+1;
                break;
            }
        }

        int tries = 0;
        int maxtries = 3;
        // Attempts are counted only on CRC, parse and communication failures.
        while (tries < maxtries) {

            try {
                synchronized (commandhandler) {
                   response = commandhandler.readBinaryFEReturnedLength(
                            channel, 2,
                            "(.*)\r\n");

                    if( response == null ) {
                        debugLogger.error("WHERE IS MY RESPONSE????");
                        commandhandler.purgeRX();
                        break;
                    }

                    debugLogger.info("    RESPONSE: " + (String.valueOf(response)));


                    String list[] = response.split(" ");

                    Integer szFEParos = -1;

                    try{
                        szFEParos = Integer.parseInt(list[list.length-1]);

                        // Zero bytes purges the buffer and returns with the Paros description
                        // unchanged.
                        if( szFEParos == 0 ) {
                            // HERE WE NEED TO RESET THE Paros DATA
                            debugLogger.error("No BYTES LEFT IN MEMORY FOR SOME REASON");
                            commandhandler.purgeRX();
                            return;
                        }
                        else  {
                            int j;
                            char[] rxStr = null;
                            // Payload and two CRC bytes are read together, waiting up to 500.
                            rxStr = commandhandler.readFixedLengthCharArrayFromRXBuffer(szFEParos+2, 500, true);

                            char[] tmp_data = new char[szFEParos];

                            for (j=0; j<szFEParos; j++){
                                tmp_data[j] = rxStr[j];
                            }

                            // now a 2-byte CRC
                            char[] tmp_crc  = new char[2];
                            tmp_crc[0] = rxStr[szFEParos];
                            tmp_crc[1] = rxStr[szFEParos+1];

                            // calculate the expected CRC
                            Integer rc_crc = CRC16CCITT.calulate_CRC(tmp_data);

                            Integer ret_crc = new Integer((tmp_crc[0] & 0xFF) << 8);
                            ret_crc = ret_crc + (tmp_crc[1] & 0xFF);

                            // keep only the low 16 bits of the returned CRC
                            ret_crc = ret_crc.intValue() & 0xFFFF;

                            if( !rc_crc.equals(ret_crc) ) {
                                debugLogger.error("CRC error: calculated = "
                                        + Integer.toHexString(rc_crc).toUpperCase()
                                        + ", returned = "
                                        + Integer.toHexString(ret_crc)
                                        .toUpperCase() + "");
                                tries++;
                                continue;
                            } 

                            if ( tmp_data == null ) {
                            	debugLogger.error("Problem reading Paros calibraiton");
                            	tries++;
                            	continue;
                            }
                            
                            if ( tmp_data.length != szFEParos) {
                            	debugLogger.error("Problem reading Paros calibraiton");
                            	tries++;
                            	continue;
                            }
                            
                            String serialNumber = null;
                            Float[] temperatureCoefficients = new Float[4];
                            Float[] pressureCoeffficients = new Float[10];
                            Integer[] range = null;
                            Integer min = 0;
                            Integer max = 60;
                            range = new Integer[2];
                            range[0] = min;
                            range[1] = max;
                            
                            String tempList = "";
                            String pressureList = "";
                            
                            // The payload is read as 4-byte words: word 0 serial, word 1 full
                            // scale, word 2 days after the first day of 2000, words 3 to 6
                            // temperature coefficients, and words 7 onward pressure coefficients.
                            // A 68-byte block gives 17 words and fills all ten pressure slots.
                            for ( int i = 0; i < (tmp_data.length / 4); i++) {
                            	
                            	byte[] temp = new byte[4];
                            	
                            	for ( int c = 0; c < 4; c++) {
                            		temp[c] = (byte)tmp_data[(i * 4) + c];
                            	}
                            	
                            	if ( i == 0) {
                            		// do serial number
                            		
                            		serialNumber = 
                            				Integer.valueOf(L2HexUtilities.bytearray2int(temp)).toString();
                            		
                            		parosDescription.setSerialID(serialNumber);
                            		
                            		debugLogger.info("    Paros Serial     = " + serialNumber);
                            		
                            	} else if ( i == 1) {
                            		// do full scale
                            		
                            		float fullScale = L2HexUtilities.bytearray2float(temp);
                            		
                            		// The stored range is the fixed pair 0 and 60; the decoded
                            		// full scale is only logged.
                            		parosDescription.setRange(range);
                            		
                            		debugLogger.info("    Full scale       = " + fullScale);
                            		
                            	} else if ( i == 2) {
                            		// do calibration date
                            		
                            		LocalDate date = new LocalDate(2000, 1, 1).plusDays(L2HexUtilities.bytearray2int(temp));
                            		
                            		parosDescription.setCalibrationDate(date);
                            		
                            		debugLogger.info("    Cal date         = " + date.toString());
                            		
                            	} else if ( i > 2 && i < 7) {
                            		// do temperature coefficients
                            		
                            		temperatureCoefficients[i-3] = L2HexUtilities.bytearray2float(temp);
                            		
                            		tempList += temperatureCoefficients[i-3] + ", ";
                            		
                            	} else if ( i > 6 ) {
                            		// do pressure coefficients
                            		
                            		pressureCoeffficients[i-7] = L2HexUtilities.bytearray2float(temp);
                            		
                            		pressureList += pressureCoeffficients[i-7] + ", ";
                            		
                            	}
                            	
                            }
                            
                            parosDescription.setTemperatureCoefficients(temperatureCoefficients);
                            
                            parosDescription.setPressureCoefficients(pressureCoeffficients);
                            
                            // The last two characters, the trailing comma and space, are trimmed
                            // from each list.
                            debugLogger.info("    Temperature cals = [" + tempList.substring(0, tempList.length()-2) + "]");
                            
                            debugLogger.info("    Pressure cals    = [" + pressureList.substring(0, pressureList.length()-2) + "]");
                            
                            String[] serialList = new ParosCalibrationLookup().getSerialNumberList();
                            
                            // The sensor counts as recognised only if its serial appears in the
                            // lookup's serial list.
                            parosDescription.setisRecognized(false);
                            
                            for ( int i = 0; i < serialList.length; i++) {
                            	
                            	if ( serialList[i].equals(serialNumber)) {
                            		
                            		parosDescription.setisRecognized(true);
                            		break;
                            		
                            	}
                            	
                            }

                            return;
                        }
                    }catch (NumberFormatException e){
                        debugLogger.error(e.getMessage());
                        tries++;
                        parosDescription.setisRecognized(false);
                        continue;
                    }
                }
            } catch (InstrCommException e) {
                debugLogger.error(e.getMessage());
                parosDescription.setisRecognized(false);
                tries++;
                continue;
            }
        }

        return;
    }

	//Reads the system and per-channel information from the logger into the descriptions.
	private void readChannelInformation() throws InstrCommException{
		// Reads the system channel summary, then each channel's type, module address, latency and
		// read time. A field a channel does not report stays null, and any exception empties every
		// list.
		String[] channelNames = null;
		Integer[] channelAddresses = null;
		Integer[] channelLatencies = null;
		Integer[] channelReadTimes = null;

		try{	
			HashMap<String, String> keyValues;

			synchronized(commandhandler){

				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.CHANNELS, generalReceiveExpression, timeout);
				keyValues = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.CHANNELS.toString(), response);
			}
			if(keyValues.containsKey(LoggerCommands.Key.COUNT.getLowerCaseText())){
				// The count sizes all four arrays. With no count key they stay null, and the
				// per-channel loop below is skipped.
				channelNames = new String[Integer.parseInt(keyValues.get(LoggerCommands.Key.COUNT.getLowerCaseText()))];
				channelAddresses = new Integer[channelNames.length];
				channelLatencies = new Integer[channelNames.length];
				channelReadTimes = new Integer[channelNames.length];

				description.setChannels(channelNames);
			}
			if(keyValues.containsKey(LoggerCommands.Key.LATENCY.getLowerCaseText())){
				// System latency and read time arrive with an ms suffix that is removed before
				// parsing, so 25ms gives 25. Per-channel values are parsed as given.
				String latency = keyValues.get(LoggerCommands.Key.LATENCY.getLowerCaseText()).replace("ms", "");
				description.setLatency(Integer.parseInt(latency));
			}
			if(keyValues.containsKey(LoggerCommands.Key.READTIME.getLowerCaseText())){
				String readTime = keyValues.get(LoggerCommands.Key.READTIME.getLowerCaseText()).replace("ms", "");
				description.setReadingTime(Integer.parseInt(readTime));
			}
			if(keyValues.containsKey(LoggerCommands.Key.MINPERIOD.getLowerCaseText())){
				String minPeriod = keyValues.get(LoggerCommands.Key.MINPERIOD.getLowerCaseText());
				description.setMinimumSamplingPeriod(Integer.parseInt(minPeriod));
			}
			// Cleared again before the channel loop, which sets it if a Paros channel appears.
			if(channelNames != null && channelNames.length!=0){
				synchronized(commandhandler){

					description.setHasParosChannel(false);
					for(int i=0;i<channelNames.length;i++){
						String response = commandhandler.readValueFromLogger(LoggerCommands.Command.CHANNEL, (i+1), generalReceiveExpression);
						HashMap<String, String> channelKeyValues = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.CHANNEL.toString()+" "+(i+1), response);

						if(channelKeyValues.containsKey(LoggerCommands.Key.TYPE.getLowerCaseText())){
							String channelType = channelKeyValues.get(LoggerCommands.Key.TYPE.getLowerCaseText());
							for(L2ChannelKeyEnum key:L2ChannelKeyEnum.values()){
								// Types match without regard to case and are stored in the enum's
								// own spelling. An unknown type leaves null in that slot.
								if(key.getKey().toLowerCase().equals(channelType.toLowerCase())){
									channelNames[i] = key.getKey();
									if(key.equals(L2ChannelKeyEnum.PRESSURE_PARO)){
										description.setHasParosChannel(true);
									}
									break;
								}
							}
						}
						// Module numbers become the channel addresses that setChannels later
						// compares.
						if(channelKeyValues.containsKey(LoggerCommands.Key.MODULE.getLowerCaseText())){
							String module = channelKeyValues.get(LoggerCommands.Key.MODULE.getLowerCaseText());
							channelAddresses[i] = Integer.parseInt(module);
						}
						if(channelKeyValues.containsKey(LoggerCommands.Key.LATENCY.getLowerCaseText())){
							String latency = channelKeyValues.get(LoggerCommands.Key.LATENCY.getLowerCaseText());
							channelLatencies[i] = Integer.parseInt(latency);

						}
						if(channelKeyValues.containsKey(LoggerCommands.Key.READTIME.getLowerCaseText())){
							String readTime = channelKeyValues.get(LoggerCommands.Key.READTIME.getLowerCaseText());
							channelReadTimes[i] = Integer.parseInt(readTime);
						}
					}
				}
				description.setChannels(channelNames);
			}
		}catch (Exception e) {
			debugLogger.error(("FAILED TO READ CHANNEL INFO: " + e.getMessage()));
			// After any failure all lists are empty, so isVirgin reports true and the calibration
			// read has no channels to process.
			channelNames = new String[0];
			channelAddresses = new Integer[0];
			channelLatencies = new Integer[0];
			channelReadTimes = new Integer[0];
			description.setChannels(channelNames);
		}
		// The factory description receives the arrays on every path, including the empty ones
		// after a failure.
		factoryDescription.setSystemLatency(description.getLatency());
		factoryDescription.setSystemConversionDelay(description.getReadingTime());
		factoryDescription.setChannelTypes(channelNames);
		factoryDescription.setChannelAddresses(channelAddresses);
		factoryDescription.setChannelLatencies(channelLatencies);
		factoryDescription.setChannelReadTimes(channelReadTimes);
	}

	private void readMemoryInformation() throws InstrCommException{
		HashMap<String, String> keyValues;
		// Memory capacity comes from the capacity key, or, when the reply has none, from a
		// separate capacity query. The remaining plus used value set first is overwritten either
		// way. The factory memory capacity is the size key, 0 when absent.
		Integer memoryRemaining = 0;
		Integer memoryUsed = 0;
		Integer memoryCapacity = 0;
		Integer memorySize = 0;
		try{
			debugLogger.info("Memmory:");
			synchronized(commandhandler){
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.MEMINFO, generalReceiveExpression, timeout);
				keyValues = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.MEMINFO.toString(), response);
			}
			if(keyValues.containsKey(LoggerCommands.Key.SIZE.getLowerCaseText())){
				String size = keyValues.get(LoggerCommands.Key.SIZE.getLowerCaseText());
				size = size.replace(" bytes", "");
				memorySize=Integer.parseInt((size));
			}				

			if(keyValues.containsKey(LoggerCommands.Key.USED.getLowerCaseText())){
				String memUsed = keyValues.get(LoggerCommands.Key.USED.getLowerCaseText());
				memUsed = memUsed.replace(" bytes", "");
				memoryUsed = Integer.parseInt(memUsed);
			}

			try{
				if(keyValues.containsKey(LoggerCommands.Key.REMAINING.getLowerCaseText())){
					String memRemaining = keyValues.get(LoggerCommands.Key.REMAINING.getLowerCaseText());
					memRemaining = memRemaining.replace(" bytes", "");
					memoryRemaining = Integer.parseInt(memRemaining);        
					// For example, remaining 1000 and used 24 give 1024 here before the capacity
					// step replaces it.
					description.setMemoryCapacity(memoryRemaining+memoryUsed);
				}	
			}catch (Exception e) {
				debugLogger.error("ERROR:   remaining = "+ e.getMessage());
			}
			// A reported capacity wins over the sum above.
			if(keyValues.containsKey(LoggerCommands.Key.CAPACITY.getLowerCaseText())){
				String memCapacity = keyValues.get(LoggerCommands.Key.CAPACITY.getLowerCaseText());
				memCapacity = memCapacity.replace(" bytes", "");
				memoryCapacity = Integer.parseInt(memCapacity);
				description.setMemoryCapacity(memoryCapacity);
			}else{
				// Falls back to a separate MEMINFO CAPACITY query.
				memoryCapacity = getMemoryCapacity();
				description.setMemoryCapacity(memoryCapacity);
			}
		}
		catch (Exception e) {
			debugLogger.error(e.getMessage());
			// Any failure, including a parse error, is rethrown as InstrCommException, which ends
			// readLoggerDetails before the power read.
			throw new InstrCommException(e.getMessage());
		}
		// Set only after the whole reply has been handled.
		factoryDescription.setMemoryCapacity(memorySize);
	}

	//Reads power source, voltages and capacity from the logger.
	private void readPowerInformation() throws InstrCommException{
		try {
			HashMap<String, String> keyValues;

			synchronized(commandhandler){
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.POWERSTATUS, generalReceiveExpression, timeout);
				keyValues = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.POWERSTATUS.toString(), response);

			}
			// Power source is converted from its reply text to an enum value.
			if(keyValues.containsKey(LoggerCommands.Key.SOURCE.getLowerCaseText())){
				String source = keyValues.get(LoggerCommands.Key.SOURCE.getLowerCaseText());
				description.setPowerSource(L2Power.Source.stringToSource(source));
			}
			if(keyValues.containsKey(LoggerCommands.Key.INT.getLowerCaseText())){
				String internal = keyValues.get(LoggerCommands.Key.INT.getLowerCaseText());
				try {
					// The unit is cut at the first V, so 3.512V gives 3.512. Without a V,
					// substring throws, the catch ignores it and the full text is parsed.
					internal = internal.substring(0, internal.indexOf("V"));
				} catch (java.lang.StringIndexOutOfBoundsException e) {
					//catch it if we doesn't find a V in the string.
				}
				Double internalPower = Double.parseDouble(internal);
				description.setInternalPower(internalPower);
			}
			if(keyValues.containsKey(LoggerCommands.Key.EXT.getLowerCaseText())){
				String external = keyValues.get(LoggerCommands.Key.EXT.getLowerCaseText());
				try {
					external = external.substring(0, external.indexOf("V"));
				} catch (java.lang.StringIndexOutOfBoundsException e) {
					//catch it if we doesn't find a V in the string. Do nothing!
				}
				Double externalPower = Double.parseDouble(external);
				description.setExternalPower(externalPower);
			}
			if(keyValues.containsKey(LoggerCommands.Key.CAPACITY.getLowerCaseText())){
				String capacity = (keyValues.get(LoggerCommands.Key.CAPACITY.getLowerCaseText()));
				// A capacity key sets the capacity in both descriptions.
				description.setPowerCapacity(L2Power.Capacity.doubleToCapacity(Double.parseDouble(capacity)));

				//sets power capacity in factory description. 
				factoryDescription.setPowerCapacity(description.getPowerCapacity());

				// The capacity key also marks the logger as supporting the capacity command, which
				// lets writeFactoryDescriptionToLogger call setPowerCapacity.
				hasPowerCapacityCommand = true;
			}
		}
		catch (Exception e) {
			debugLogger.error(e.getMessage());
			throw new InstrCommException(e.getMessage());
		}
	}

	private Boolean setPowerCapacity(L2FactoryDescription description) throws InstrCommException{
		synchronized(commandhandler){
			// The capacity is sent with three decimals through the threeDec format.
			if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.POWERSTATUS, LoggerCommands.Key.CAPACITY, threeDec.format(description.getPowerCapacity().getCapacity()), expectResponseFromSetCommands))
			{
				if(expectResponseFromSetCommands){
					debugLogger.warn("POWERSTATUS CAPACITY was set correctly");
				}else{
					debugLogger.warn("No verification that POWERSTATUS CAPACITY was set correctly yet");
				}
				return true;
			}
			else{
				debugLogger.warn("POWERSTATUS CAPACITY was not set correctly");
				return false;
			}
		}
	}

	//Writes the deployment settings to the logger and verifies that it reports logging or pending.
	public Boolean writeDescriptionToLogger(L2Description description) throws InstrCommException, RBRIllegalArgumentException {
		// Kept so that the erase thread of a later setLoggingEnabled can set the start time to
		// now.
		startNow = description.getStartNow();
		// Writes run in a fixed order: start time, end time, sampling, streaming, serial speed.
		// The first false stops the chain and returns false, leaving the earlier settings written.
		if(setLoggingStartTime(description.getLoggingStartTime())){
			if(setLoggingEndTime(description.getLoggingEndTime())){					

				if(setSampling(description)){
					if(setStreamingDetails(description)){
						if(setSerialConnectionSpeed(description)){
							synchronized(commandhandler){

								try {
									// VERIFY must report logging or pending. Only then is the
									// given description adopted as the cached one.
									String response = commandhandler.readValueFromLogger(LoggerCommands.Command.VERIFY, generalReceiveExpression, timeout);
									String state = commandhandler.parseValueFromResponse(LoggerCommands.Command.VERIFY.toString(), response);
									if(!L2State.StringToState(state).equals(L2State.LOGGING) && !L2State.StringToState(state).equals(L2State.PENDING)){
										return false;
									}
								} catch (InstrCommParameterException exception) {
									// Parameter error code 2 counts as success, returned without
									// adopting the description.
									if(exception.getExceptionCode()==2){
										return true;
									}
									//a non-empty error log is read and then cleared
									if(exception.getMessage().toLowerCase().contains(LoggerCommands.Command.ERRORLOG.toString().toLowerCase())){
										// When the error message names the error log, the log is
										// read, logged and cleared, and the result is that of the
										// clear write; the description is not adopted.
										commandhandler.purgeRX();
										String response = commandhandler.readValueFromLogger(LoggerCommands.Command.ERRORLOG, generalReceiveExpression, timeout);
										debugLogger.error("Logger error log not empty:  " + response);
										if(commandhandler.permitCommand(LoggerCommands.Command.ERRORLOG, expectResponseFromSetCommands).equals(LoggerCommands.Command.ERRORLOG.toString().toLowerCase())){
											debugLogger.info(LoggerCommands.Command.ERRORLOG.toString()); 
											if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.ERRORLOG, LoggerCommands.Key.CLEAR.toString(),expectResponseFromSetCommands)){
												return true;
											}
											return false;
										}
									}
									//throw Exception if status reads no logging/pending
									String[] responses = exception.getMessage().split(",");
									// Otherwise the message is split at commas, and its second
									// part is parsed as a VERIFY reply. Logging or pending there
									// counts as success.
									if(responses.length>1){
										responses[1] = commandhandler.parseValueFromResponse(LoggerCommands.Command.VERIFY.toString(), responses[1]);
										if(L2State.StringToState(responses[1]).equals(L2State.LOGGING) ||  L2State.StringToState(responses[1]).equals(L2State.PENDING)){
											return true;
										}
									}
									// Rethrown from inside a catch, it is not caught by the
									// InstrCommException handler below, so it reaches the caller.
									throw exception;
								}catch(InstrCommException exception){
									// Other communication errors during VERIFY return false.
									return false;
								}
							}
							// The caller's object becomes the cached description itself.
							this.description = description;
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	//Collects the streamed lines from the command handler and stores them in the streaming buffer.
	public final void readStreamingData() throws InstrCommException {

		// Takes lines the handler has already buffered, then keeps reading with a timeout of 10
		// until nothing arrives. Parsing runs after the monitor is released. The local timeout
		// hides the field.
		ArrayList<String> streamResponse = new ArrayList<String>();
		boolean status = true;
		int timeout = 10; 

		// The line pattern comes from the output format, so BETA and RAWTEXT01 lines are cut
		// differently.
		String receiveExpression = description.getOutputFormat().getReceiveExpression();

		synchronized (commandhandler) {
			//collect streamed lines already buffered by the command handler
			synchronized (commandhandler.rawStreamingBuffer) {
				// The raw buffer's own monitor is held while it is drained; null entries are
				// skipped.
				while(commandhandler.rawStreamingBuffer.size()>0){
					String buffer = commandhandler.rawStreamingBuffer.removeFirst();
					if(buffer!=null)streamResponse.add(buffer);
				}
			}
			//now collect streamingdata remaining on buffer
			try{
				// A null reply or an InstrCommNullReturnException ends the collection.
				while (status) {
					String response = commandhandler.readValueFromRXBuffer(receiveExpression, timeout);
					if(response!=null){
						debugLogger.debug("SD: "+response);
						streamResponse.add(response);
					} else {
						status = false; //means response from logger was null
					}
				}
			} catch (InstrCommNullReturnException exception) {
				//ends the collection
			}
		}

		//finish remaining collected streamed data
		storeStreamedData(streamResponse);
	}

	private void storeStreamedData(ArrayList<String> streamResponse) throws InstrCommNullReturnException {
		Object[] newInstrumentData = null;

		//Handle and parse new read data
		if(streamResponse.size() > 0){
			// A line that contains any command name in lower case is logged as fatal but is still
			// parsed.
			for(String response:streamResponse){

				//a streamed line is not expected to contain a logger command
				for(LoggerCommands.Command loggercommand:LoggerCommands.Command.values()){
					if(response.contains(loggercommand.toString().toLowerCase())){
						debugLogger.fatal("HOW DID THIS GET HERE???");
					}
				}

				newInstrumentData = parseIncomingData(response);

				// Lines that fail the format check parse to null and are dropped.
				if(newInstrumentData != null){
					//Add data to Streamingbuffer
					synchronized (streamingBuffer) {
						streamingBuffer.offer(newInstrumentData);
					}
				}
			}
		}
	}

	//Parses a streamed line into a timestamp followed by one value per channel.
	private Object[] parseIncomingData(String responseString) throws InstrCommNullReturnException {
		// Parses one streamed line into a timestamp string followed by one integer per channel.
		Long previousdatemillisperdata = null;
		Object[] newData = null;
		Integer amountOfChannels = getNumberOfInstrumentChannels();
		try {
			String[] responseData = null;
			// Removes the TIM prefix, the prompt text and commas, then splits on spaces.
			String strippedResponse = responseString.replace("TIM ", "");

			strippedResponse = strippedResponse.replaceFirst(PROMPTTEXT, "");
			strippedResponse = strippedResponse.replaceAll(",", "");
			responseData = strippedResponse.split(" ");
			// The field count is checked on the stripped fields, since a BETA line comes with its
			// "TIM " (buffered lines) or without it (fetched or read by the BETA expression): BETA
			// needs 1 + channel count fields, RAWTEXT01 (date and time) 2 + channel count. Lines
			// of any other length give null and are dropped.
			if(!isOfExpectedStreamedFormat(strippedResponse, amountOfChannels)){
				// The field count is checked on the stripped text, so malformed lines are dropped
				// before any parsing.
				return null;
			}
			//datetime
			if(description.getOutputFormat().equals(L2OutputFormat.BETA)){													
				// BETA lines carry the date and time in the first field.
				Date newTime = L2Utilities.convertRBRLogger2StringToDate(responseData[0]);
				previousdatemillisperdata = newTime.getTime();
			}else if(description.getOutputFormat().equals(L2OutputFormat.RAWTEXT01)){
				// RAWTEXT01 lines carry date and time in two fields that are joined again for
				// conversion.
				Date newTime = L2Utilities.convertRBRLogger2RAWTEXT01StringToDate(responseData[0] + " " + responseData[1]);
				previousdatemillisperdata = newTime.getTime();
			}

			//a timestamp that does not advance is shifted by a multiple of the sampling period
			if(previousdatemillisperdata<=previousdatemillis){
				// A timestamp not later than the last advancing one is pushed forward. With last
				// 10000, period 1000 and two lines both stamped 10000, they become 11000 and
				// 12000. The next line stamped after 10000 becomes the new base and resets the
				// multiple to 1.
				previousdatemillisperdata = previousdatemillisperdata+(multiple*description.getLoggingSamplingPeriod());
				multiple++;
			}else{
				previousdatemillis = previousdatemillisperdata;
				multiple = 1;
			}

			//set new data to be added to streamingbuffer
			newData = new Object[amountOfChannels+1];
			// The timestamp is stored as text in milliseconds.
			newData[0] = previousdatemillisperdata.toString();
			//sensors
			for(int i=0;i<amountOfChannels;i++){
				try{
					if(description.getOutputFormat().equals(L2OutputFormat.BETA)){
						// Channel values follow the timestamp field; RAWTEXT01 skips one more
						// field. A non-integer value aborts the line with
						// InstrCommNullReturnException naming its position.
						newData[i+1]= (new Integer(responseData[i+1]));
					}else if(description.getOutputFormat().equals(L2OutputFormat.RAWTEXT01)){
						newData[i+1]= (new Integer(responseData[i+2]));
					}
				}catch (NumberFormatException exception) {
					throw new InstrCommNullReturnException("Could not parse position: "+i+" ***"+ responseString.trim()+"***");
				}
			}

		} catch (RBRIllegalArgumentException exception) {
			// A date that cannot be converted is logged and null is returned, since the row is
			// built only after the date.
			debugLogger.error(exception.getMessage());
		}
		return newData;
	}

	private Boolean isOfExpectedStreamedFormat(String streamedText, Integer amountofchannels) {
		streamedText = streamedText.replaceFirst(PROMPTTEXT, "");
		// BETA expects 1 + channels fields and RAWTEXT01 2 + channels; three channels in BETA need
		// four fields. Other formats pass without a check.
		String[] temp = streamedText.split(" ");
		if(description.getOutputFormat().equals(L2OutputFormat.BETA)){
			if(temp.length!=1+amountofchannels){
				return false;
			}
		}else if(description.getOutputFormat().equals(L2OutputFormat.RAWTEXT01)){
			if(temp.length!=2+amountofchannels){
				return false;
			}
		}

		return true;

	}


	protected final void readAndStoreBinaryStreamingData() throws InstrCommNullReturnException{

		ArrayList<String> stringResponse = new ArrayList<String>();


		Integer amountOfChannels = getNumberOfInstrumentChannels();
		// Each record is 8 bytes plus 4 per channel, so three channels give 20 bytes.
		int endIndex = 8+amountOfChannels.intValue()*4;
		int timeout = 200; 
		synchronized (commandhandler) {

			// The first read waits up to 200; the loop stops at the first empty result.
			String receiveExpression = commandhandler.readFixedLengthFromRXBuffer(endIndex, timeout, true);
			// Later records use a timeout of 10, since they are already expected in the buffer.
			timeout = 10; 
			while(receiveExpression!=null){
				stringResponse.add(receiveExpression);
				debugLogger.info("collected fixedlength: "+receiveExpression);
				receiveExpression = commandhandler.readFixedLengthFromRXBuffer(endIndex, timeout, true);
			}
		}
		// Records go through the same text parser as streamed lines.
		storeStreamedData(stringResponse);

	}

	public void clearStreamingBuffer() {
		streamingBuffer.clear();
	}

	public final synchronized void stopDownload() {
		stopDownloading = true;
		downloadCanceled = true; 
	}

	public boolean isDownloading(){
		return !stopDownloading;
	}

	public boolean wasDownloadCanceled(){
		return downloadCanceled;
	}

	public FixedLengthFIFO<Object[]> getDownloadBuffer() {
		return downloadBuffer;
	}

	public void setDownloadBuffer(FixedLengthFIFO<Object[]> downloadBuffer) {
		this.downloadBuffer = downloadBuffer;
	}

	public boolean isUploadEnabled(){
		return uploadEnabled;
	}

	public String getBathName(){
		return bathName;
	}

	public final synchronized void startDownload(boolean fullspeeddownload, String filePath, String deploymentName, String comment) throws InstrCommException, InstrMemoryEmptyException
	{
		// Used memory is read first. Less than the header length means there is no data, and
		// InstrMemoryEmptyException is thrown before any thread starts.
		int memoryUsed = getMemoryUsed();
		uploadEnabled = false;
		// Full speed is honoured only when the transport can change its baud rate.
		if(transport.supportsVariableBaud())
			this.fullspeeddownload = fullspeeddownload;
		//else disable full speed mode
		else this.fullspeeddownload = false;

		if(memoryUsed < description.getMemoryHeaderLength()){
			throw new InstrMemoryEmptyException();
		}

		downloadThread= new L2DataDownloadThread(this, memoryUsed, filePath, deploymentName, comment);

		// The flags are reset before the thread starts, so isDownloading is true as soon as it
		// runs; stopDownload sets them back to cancel.
		downloadCanceled=false;
		stopDownloading=false;
		downloadThread.start();
	}

	public final synchronized void startDownloadWithUpload(boolean fullspeeddownload, String filePath, String deploymentName, String comment, String bathName) throws InstrCommException, InstrMemoryEmptyException
	{
		int memoryUsed = getMemoryUsed();
		// Same as startDownload, but marks upload as enabled and records the bath name for the
		// download thread.
		uploadEnabled = true;
		this.bathName = bathName;
		if(transport.supportsVariableBaud())
			this.fullspeeddownload = fullspeeddownload;
		//else disable full speed mode
		else this.fullspeeddownload = false;

		if(memoryUsed < description.getMemoryHeaderLength()){
			throw new InstrMemoryEmptyException();
		}

		downloadThread= new L2DataDownloadThread(this, memoryUsed, filePath, deploymentName, comment);

		downloadCanceled=false;
		stopDownloading=false;
		downloadThread.start();
	}

	public final boolean isFullSpeedDownload() {
		return this.fullspeeddownload;
	}

	public char[] downloadCharArray(Integer memoryBank, Integer start, Integer numOfBytes, Integer timeout,
			Integer baud) throws InstrCommException {
		// Requests numOfBytes from memoryBank at start. A zero count returns null. A count or
		// address mismatch drains or aborts the transfer and returns null. Otherwise the payload
		// and two extra bytes are read.
		char[] chars = null;
		synchronized (commandhandler) {
			String response = null;
			Integer location = null;

			// The reply line is matched with the general line pattern and the caller's timeout.
			response = commandhandler.readBinaryDataReturnedLength(memoryBank, start, numOfBytes, "(.*)\r\n",
					timeout);
			if (response == null) {
				debugLogger.error("WHERE IS MY RESPONSE????");
				commandhandler.purgeRX();
				return chars;
			}

			String[] arr = response.split(" ");
			// The third token of the reply line is the count actually sent, and an optional fourth
			// token is the address.
			Integer returnednumOfBytes = Integer.parseInt(arr[2]);
			if (arr.length > 3) {
				location = Integer.parseInt(arr[3]);
			}

			// This will happen if we ask for bytes when there's nothing left in
			// memory.
			if (returnednumOfBytes == 0) {
				// Nothing is read; chars stays null and the check below purges the buffer.
				debugLogger.error("No BYTES LEFT IN MEMORY FOR SOME REASON");
			} else {
				if (!returnednumOfBytes.equals(numOfBytes)) {
					debugLogger.error("WHY IS THE LOGGER SENDING ME " + returnednumOfBytes
							+ " bytes WHEN I ASKED FOR " + numOfBytes + " bytes????");
					if (description.getFirmwareVersion() >= 10.555) {
						// For firmware 10.555 and later the transfer is aborted with a wait long
						// enough for one 512-byte packet at this baud, 10 bits per byte, doubled.
						// At 115200 baud: 512 / 11520 s x 1000 x 2 gives 88 ms, plus the general
						// timeout.
						Double bounceRate = (512 / (baud / 10.0));
						// time to receive one packet at this baud rate
						// (10 bits per byte), doubled as a margin
						Integer timefor1Packet = (int) (bounceRate * 1000 * 2);

						commandhandler.abortCommand(timefor1Packet + L2CommandHandler.TIMEOUT_GENERAL);
					} else {
						// Older firmware: the unwanted bytes are read and thrown away, sized from
						// the count actually sent.
						Double bounceRate = (returnednumOfBytes / (baud / 10.0));
						// time to receive one packet at this baud rate
						// (10 bits per byte), doubled as a margin
						Integer timefor1Packet = (int) (bounceRate * 1000 * 2);

						commandhandler
								.readFixedLengthCharArrayFromRXBuffer(returnednumOfBytes + 2, timefor1Packet, true);
						debugLogger.error("The data returned might be bad so I'm throwing it away");
					}
					return null;
				}

				// Only a reply that names an address is checked against the requested start.
				if (location != null && !location.equals(start)) {
					debugLogger.error("WHY IS THE LOGGER SENDING ME DATA AT " + location
							+ " WHEN I ASKED FOR LOCATION " + start + " ????");
					if (description.getFirmwareVersion() >= 10.555) {
						Double bounceRate = (512 / (baud / 10.0));
						// time to receive one packet at this baud rate
						// (10 bits per byte), doubled as a margin
						Integer timefor1Packet = (int) (bounceRate * 1000 * 2);

						commandhandler.abortCommand(timefor1Packet + L2CommandHandler.TIMEOUT_GENERAL);
					} else {
						Double bounceRate = (returnednumOfBytes / (baud / 10.0));
						// time to receive one packet at this baud rate
						// (10 bits per byte), doubled as a margin
						Integer timefor1Packet = (int) (bounceRate * 1000 * 2);

						commandhandler
								.readFixedLengthCharArrayFromRXBuffer(returnednumOfBytes + 2, timefor1Packet, true);
						debugLogger.error("The data returned might be bad so I'm throwing it away");
					}
					return null;
				}

				// Reads the payload and two extra bytes with the caller's timeout.
				chars = commandhandler.readFixedLengthCharArrayFromRXBuffer(returnednumOfBytes + 2, timeout, true);
			}
			// A short or empty read purges the receive buffer but still returns what arrived, so
			// callers must check the length.
			if (chars == null || chars.length == 0 || chars.length < returnednumOfBytes + 2) {
				debugLogger.error("WHERE IS MY DATA???? start: " + start + " numOfBytes: " + numOfBytes);
				commandhandler.purgeRX();
			}
		}
		return chars;
	}

	public String getLastRecivedCRC() {
		return lastReceivedCRC;
	}

	public final synchronized Integer getDownloadSecondsRemaining() throws InstrCommException {
		return downloadThread.reportDownloadSecondsRemaining();
	}

	public void startDownloadFullMemory(boolean fullspeeddownload) throws InstrMemoryEmptyException {
	}

	public final FixedLengthFIFO<Object[]> getStreamingBuffer() {
		return streamingBuffer;
	}

	public synchronized Object[] sampleAllChannels() throws InstrCommException, InstrNotCalibratedException {
		// This array is replaced by the parser's result, which is null for a line that fails the
		// format check.
		Object[] data = new Object[description.getChannels().length + 1];
		String response = null;

		synchronized (commandhandler) {
			// FETCH uses its own timeout and the output format's line pattern.
			response = commandhandler.readValueFromLogger(LoggerCommands.Command.FETCH, description.getOutputFormat()
					.getReceiveExpression(), L2CommandHandler.TIMEMOUT_FETCH);
			debugLogger.info("    RESPONSE: " + response);

			// Parsing runs inside the monitor here, unlike the streaming path.
			data = parseIncomingData(response);
		}

		return data;
	}

	public L2FactoryDescription getL2FactoryDescription() {
		return factoryDescription;
	}

	private void readFactoryConfiguration() throws InstrCommException {
		synchronized (commandhandler) {
			String response = null;

			// Factory reads need the logger unlocked, and the lock is turned back on whether or
			// not unlocking succeeded.
			if (lockOff()) {
				response = commandhandler.readValueFromLogger(LoggerCommands.Command.MEMINFO, LoggerCommands.Key.TYPE,
						generalReceiveExpression);
				String newtype = commandhandler.parseValueFromResponse(LoggerCommands.Command.MEMINFO.toString() + " "
						+ LoggerCommands.Key.TYPE.toString(), response);
				factoryDescription.setMemoryType(newtype);

				// Fast continuous is probed first, because the average, burst, wave and tide
				// probes copy its flag when their fast commands are missing.
				readContinuousDetails();
				readAverageDetails();
				readBurstDetails();
				readWaveDetails();
				readTideDetails();

				readLoggerFeatures();
				readFEBaud();
			}
			// Relocks even when the unlock failed.
			lockOn();
		}
	}

	public Boolean writeFactoryDescriptionToLogger(L2FactoryDescription factoryDesctiption) throws InstrCommException,
			RBRIllegalArgumentException {
		// Channels and identity are written first, each unlocking on its own; permissions,
		// front-end baud and power capacity follow inside a further unlock. The misspelt parameter
		// is the desired state, and factoryDescription is the cached one.
		if (setChannels(factoryDesctiption) && setIDParameters(factoryDesctiption)) {

			if (lockOff()) {

				// Older firmware uses a different set of permission commands
				if (description.getFirmwareVersion() <= 10.22) {
					// Up to firmware 10.22: AVERAGING, BURSTING and FASTSAMPLING permissions. Each
					// chain stops at the first false.
					if (setAveragingPermission(factoryDesctiption) && setBurstingPermission(factoryDesctiption)
							&& setFastSamplingPermission(factoryDesctiption)) {
					} else {
						return false;
					}
				} else {
					// Later firmware: AVERAGE, BURST, TIDE, WAVE and FASTCONTINUOUS permissions,
					// then the streaming permissions.
					if (setAveragePermission(factoryDesctiption) && setBurstPermission(factoryDesctiption)
							&& setTidePermission(factoryDesctiption) && setWavePermission(factoryDesctiption)
							&& setFastContinuousPermission(factoryDesctiption)
							&& setExternalDetails(factoryDesctiption)) {
					} else {
						return false;
					}
				}

				// Front-end baud is written only if the desired description has it.
				if (!setFEBaud(factoryDesctiption)) {
					return false;
				}

				// Sent only when the power read saw a capacity key.
				if (hasPowerCapacityCommand) {
					if (!setPowerCapacity(factoryDesctiption)) {
						return false;
					}
				}
			}

			// Serial speed is written for firmware 10.508 and later, even when the unlock above
			// failed.
			if (description.getFirmwareVersion() >= 10.508) {
				if (!setSerialConnectionSpeed(factoryDesctiption)) {
					return false;
				}
			}

			// The cached description takes the desired channel types directly.
			description.setChannels(factoryDesctiption.getChannelTypes());

			try {
				// The cache becomes a fresh description built from the desired one's map. A map
				// rejected as invalid leaves the old cache in place, and true is still returned.
				factoryDescription = new L2FactoryDescription(factoryDesctiption.getMap());
			} catch (InvalidDescriptionException e) {
				debugLogger.error(e.getMessage());
			}
			return true;
		}
		return false;
	}

	private Boolean setIDParameters(L2FactoryDescription factoryDesctiption) throws InstrCommException {
		debugLogger.info("setIDParameters: ");

		// The serial is padded with leading zeros to six characters, so 4521 becomes 004521; the
		// cached descriptions keep the unpadded value.
		String serial = factoryDesctiption.getSerialID();
		while (serial.length() < 6) {
			serial = "0" + serial;
		}

		synchronized (commandhandler) {
			if (lockOff()) {
				debugLogger.info("Serial:  " + serial);
				// Serial and model are written one after the other; a rejected serial returns
				// before the model is sent.
				if (commandhandler.writeSingleValueToLogger(LoggerCommands.Command.ID, LoggerCommands.Key.SERIAL, serial,
						expectResponseFromSetCommands)) {
					description.setSerialID(factoryDesctiption.getSerialID());
					factoryDescription.setSerialID(factoryDesctiption.getSerialID());
				} else {
					return false;
				}

				if (commandhandler.writeSingleValueToLogger(LoggerCommands.Command.ID, LoggerCommands.Key.MODEL,
						factoryDesctiption.getModel(), expectResponseFromSetCommands)) {
					description.setModel(factoryDesctiption.getModel());
					factoryDescription.setModel(factoryDesctiption.getModel());
				} else {
					return false;
				}

				// The transport status is refreshed with the new model and serial.
				transport.setStatus(TransportEnum.CONNECTED, this.getInstrumentName());
			} else {
				return false;
			}
		}

		return true;
	}

	public Boolean setCalibrationCoefficients(ICalibration[] cals) throws InstrCommException {
		debugLogger.info("setCalibrations: ");
		Boolean passed = true;
		HashMap<String, String> data = null;

		// Each calibration is written separately with its date and coefficients c0, c1 and so on.
		// A failure on one channel marks the result false, but the others are still tried.
		for (int i = 0; i < cals.length; i++) {
			try {
				AbstractL2Calibration cal = (AbstractL2Calibration) cals[i];
				Double[] coeffs = cal.getCoefficients();

				data = new HashMap<String, String>();
				// The date is written in the logger's date text, and coefficients in engineering
				// notation with English digits.
				data.put(LoggerCommands.Key.DATETIME.toString(), L2Utilities.convertLocalDateTimetoRBRLogger2String(cal
						.getCalibrationTime()));
				for (int j = 0; j < coeffs.length; j++) {

					data.put("c" + j,
							L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(coeffs[j], Locale.ENGLISH));
				}

				synchronized (commandhandler) {
					// A channel whose permitCommand does not echo is skipped without marking a
					// failure.
					if (commandhandler.permitCommand(LoggerCommands.Command.CALIBRATION, expectResponseFromSetCommands).equals(
							LoggerCommands.Command.CALIBRATION.toString().toLowerCase())) {
						if (!commandhandler.writeMulipleValuesToLogger(LoggerCommands.Command.CALIBRATION,
								cal.getChannelIndex() + 1, data, expectResponseFromSetCommands)) {
							passed = false;
						}
					}
				}
			} catch (InstrCommException e) {
				debugLogger.error(e.getMessage());
				passed = false;
			}
		}

		// All calibrations are re-read afterwards, so the cache shows what the logger now holds.
		readCalibrationInformation();
		return passed;
	}

	private Boolean setChannels(L2FactoryDescription factoryDesctiption) throws InstrCommException {
		debugLogger.info("setChannels: ");

		HashMap<String, String> data = null;
		String order = null;
		// Current channel types come from the cached description and current addresses from the
		// cached factory description; the misspelt parameter holds the desired layout.
		Object[] transportConnectedChannelTypes = this.description.getChannels();
		Integer[] transportConnectedChannelAddresses = factoryDescription.getChannelAddresses();
		Integer[] factoryChannelAddresses = factoryDesctiption.getChannelAddresses();
		String[] factoryChannelTypes = factoryDesctiption.getChannelTypes();
		synchronized (commandhandler) {
			if (lockOff()) {
				// Easy case: Set all the channels if there are none
				if (description.getChannels().length == 0) {
					// With no channels, each desired address is created and then given its type,
					// latency and read time, one channel at a time.
					for (int i = 0; i < factoryChannelAddresses.length; i++) {
						debugLogger.error("Address = " + factoryChannelAddresses[i]);
						if (commandhandler.writeSingleValueToLogger(LoggerCommands.Command.CREATECHANNEL,
								LoggerCommands.Key.MODULE, factoryChannelAddresses[i].toString(),
								expectResponseFromSetCommands) == false) {
							debugLogger.warn("channel addresses were not set correctly");
							readChannelInformation();
							return false;
						} else {
							if (expectResponseFromSetCommands) {
								debugLogger.info("channel address " + factoryChannelAddresses[i]
										+ " was set correctly");
							} else {
								debugLogger.info("No verification that channel address "
										+ factoryChannelAddresses[i] + " was set correctly yet");
							}
						}

						// Type, latency and read time are added only if the desired type matches
						// an enum key.
						data = new HashMap<String, String>();
						for (L2ChannelKeyEnum type : L2ChannelKeyEnum.values()) {
							if (type.getKey().toLowerCase().equals(factoryChannelTypes[i].toLowerCase())) {
								data.put(LoggerCommands.Key.TYPE.toString(), type.getKey());
								data.put(LoggerCommands.Key.LATENCY.toString(), factoryDesctiption
										.getChannelLatencies()[i].toString());
								data.put(LoggerCommands.Key.READTIME.toString(), factoryDesctiption
										.getChannelReadTimes()[i].toString());
								break;
							}
						}

						if (commandhandler.writeMulipleValuesToLogger(LoggerCommands.Command.CHANNEL, i + 1, data,
								expectResponseFromSetCommands) == false) {
							readChannelInformation();
							return false;
						}
					}
				}
				// Harder: Channels already exist. Do smart things by comparing
				// to current channels
				else {
					// If the current and new addresses do not match, then:
					// First Delete anything in the current set that isn't in
					// the new set
					// Second, add anything in the new set that isn't in the
					// current set
					// Third, reorder if necessary
					if (!Arrays.equals(transportConnectedChannelAddresses, factoryChannelAddresses)) {
						// With current addresses 10 20 30 and desired 20 40, channels 10 and 30
						// are deleted and 40 is created.
						debugLogger.info("New and Current logger channel ADRESSES don't match ");
						// First - delete the difference. It's empty if they
						// already match
						for (int i = 0; i < transportConnectedChannelAddresses.length; i++) {
							// Linear search; the lists hold only a few channels.
							Boolean isInNewChannels = false;
							for (int j = 0; j < factoryChannelAddresses.length; j++) {
								if (transportConnectedChannelAddresses[i].equals(factoryChannelAddresses[j])) {
									isInNewChannels = true;
									break;
								}
							}
							if (isInNewChannels == false) {
								debugLogger.info("Deleting channel: " + transportConnectedChannelAddresses[i]);
								if (commandhandler.writeSingleValueToLogger(LoggerCommands.Command.DELETECHANNEL,
										LoggerCommands.Key.MODULE, transportConnectedChannelAddresses[i].toString(),
										expectResponseFromSetCommands) == false) {
									readChannelInformation();
									return false;
								}
							}
						}
						// Second - Add channels that aren't in the set currently.
						// This will be empty if they already match
						for (int i = 0; i < factoryChannelAddresses.length; i++) {
							// Addresses missing from the current list are created.
							Boolean isInCurrentChannels = false;
							for (int j = 0; j < transportConnectedChannelAddresses.length; j++) {
								if (factoryChannelAddresses[i].equals(transportConnectedChannelAddresses[j])) {
									isInCurrentChannels = true;
									break;
								}
							}
							if (isInCurrentChannels == false) {
								debugLogger.info("Adding channel: " + factoryChannelAddresses[i]);
								if (commandhandler.writeSingleValueToLogger(LoggerCommands.Command.CREATECHANNEL,
										LoggerCommands.Key.MODULE, factoryChannelAddresses[i].toString(),
										expectResponseFromSetCommands) == false) {
									readChannelInformation();
									return false;
								}
							}
						}
					}
					// Reordering compares the addresses captured before these changes with the
					// desired ones, position by position. In the example, 10 differs from 20, so
					// the order 20 40 is sent.
					boolean needsReordered = false;
					for (int i = 0; i < transportConnectedChannelAddresses.length; i++) {
						if (factoryChannelAddresses.length <= i
								|| transportConnectedChannelAddresses[i].equals(factoryChannelAddresses[i]) == false) {
							needsReordered = true;
							break;
						}
					}

					if (needsReordered) {
						debugLogger.info("We need to reorder the channel ADRESSES");
						for (int i = 0; i < factoryChannelAddresses.length; i++) {
							// The order is the desired addresses joined by single spaces.
							if (order == null) {
								order = factoryChannelAddresses[i].toString();
							} else {
								order = order + " " + factoryChannelAddresses[i].toString();
							}
						}

						// Any rejected write re-reads the channels before returning false, so the
						// cache matches the logger.
						if (commandhandler.writeSingleStateToLogger(LoggerCommands.Command.CHANNELORDER, order,
								expectResponseFromSetCommands) == false) {
							readChannelInformation();
							return false;
						}
					}

					// Regardless of whether channels are the same, might need
					// to set other parameters
					readChannelInformation();
					// After the re-read, TYPE is sent only where the type changed, while latency
					// and read time are always sent.
					transportConnectedChannelTypes = this.description.getChannels();

					// channel specific
					debugLogger.info("Setting channel specific parameters");
					for (int i = 0; i < factoryChannelAddresses.length; i++) {
						// Parameters are written to 1-based channel numbers in the desired order.
						data = new HashMap<String, String>();
						for (L2ChannelKeyEnum type : L2ChannelKeyEnum.values()) {
							if (type.getKey().toLowerCase().equals(factoryChannelTypes[i].toLowerCase())) {
								// only send the type when it differs from the current one
								if (transportConnectedChannelTypes.length <= i
										|| !transportConnectedChannelTypes[i].equals(factoryChannelTypes[i])) {
									data.put(LoggerCommands.Key.TYPE.toString(), type.getKey());
								}

								data.put(LoggerCommands.Key.LATENCY.toString(), factoryDesctiption
										.getChannelLatencies()[i].toString());
								data
										.put(LoggerCommands.Key.READTIME.toString(), factoryDesctiption
												.getChannelReadTimes()[i].toString());
								break;
							}
						}

						if (commandhandler.writeMulipleValuesToLogger(LoggerCommands.Command.CHANNEL, i + 1, data,
								expectResponseFromSetCommands) == false) {
							readChannelInformation();
							return false;
						}
					}
				}
			} else {
				return false;
			}
		}

		// The final re-read refreshes both descriptions from the logger.
		readChannelInformation();
		return true;
	}

	// If no calibrations yet, make new ones. Otherwise make sure new
	// calibrations line up with old ones
	@SuppressWarnings("unused")
	private void updateCalibrations(L2FactoryDescription factoryConfiguraiton, Object[] oldChannelTypes,
			Integer[] oldChannelAdresses) {

		// Rebuilds the calibrations when the channel layout changes. With no calibrations, every
		// new channel gets defaults dated now. Otherwise a new channel keeps its old calibration
		// only if the same address is found with the same type; the rest get defaults.
		String[] newChannelTypes = factoryConfiguraiton.getChannelTypes();
		Boolean[] calibrationstatus = new Boolean[newChannelTypes.length];
		Integer[] newChannelAddresses = factoryConfiguraiton.getChannelAddresses();
		ICalibration[] newCalibration = null;

		// Empty or missing calibrations: each channel gets the generic default, and the logger is
		// marked uncalibrated.
		if (calibration == null || calibration.length == 0) {
			description.setIsCalibrated(true);
			calibration = new ICalibration[newChannelTypes.length];
			for (int j = 0; j < newChannelTypes.length; j++) {
				calibrationstatus[j] = false;
				description.setIsCalibrated(false);
				calibration[j] = new L2GenericCalibration(getDefaultCalibrationCoefficients(j), new LocalDateTime(),
						j);
			}
		} else {
			// Calibration flags from the previous layout, indexed like the old channels.
			Boolean[] oldCalibrationStatus = description.areChannelsCalibrated();

			newCalibration = new ICalibration[newChannelTypes.length];
			// match the matching addresess
			Integer[] matches = new Integer[newChannelTypes.length];
			// With old addresses 10 20 and new 20 30, matches becomes 1 and null.
			for (int i = 0; i < oldChannelAdresses.length; i++) {
				for (int j = 0; j < newChannelAddresses.length; j++) {
					if (oldChannelAdresses[i].equals(newChannelAddresses[j])) {
						matches[j] = i;
						break;
					}
				}
			}

			// match the matching types, if can't, re initalize
			for (int j = 0; j < matches.length; j++) {
				// do you possibly have a match? if no, next
				if (matches[j] != null) {
					// do the types for the addresses match? if yes, reuse old
					// calibration
					if (newChannelTypes[j].equals((String) oldChannelTypes[matches[j]])) {
						// just copy it over
						newCalibration[j] = calibration[matches[j]];
						calibrationstatus[j] = oldCalibrationStatus[matches[j]];
					} else {
						matches[j] = null;
					}
				}
				// else or now no match do a new channel calibration
				if (matches[j] == null) {
					// Unmatched channels are uncalibrated and get defaults; the new channel 30 of
					// the example lands here.
					calibrationstatus[j] = false;
					description.setIsCalibrated(false);
					newCalibration[j] = new L2GenericCalibration(getDefaultCalibrationCoefficients(j),
							new LocalDateTime(), j);
				}
			}

			// Copies the rebuilt array into a fresh calibration array.
			calibration = new ICalibration[newCalibration.length];
			for (int i = 0; i < calibration.length; i++) {
				calibration[i] = newCalibration[i];
			}
		}

		// Stores calibrations and flags in the cached description.
		description.setCalibrations(calibration);
		description.setAreChannelsCalibrated(calibrationstatus);

	}

	/**
	 * get a specific historical calibration
	 * @param index index of the historical calibration
	 * @return the specified historical calibration, or null if its date is invalid
	 * @throws InstrCommException 
	 */
	public ICalibration getHistoricalCalibration(Integer index) throws InstrCommException {
		String channelKey = null;
		String calibrationName = null;
		LocalDateTime calDate = null;
		String channelIndex=null;
		String response;
		HashMap<String,String> keyMap;
		synchronized (commandhandler)
		{
			// The index is sent as given, not shifted by one as for current calibrations.
			response = commandhandler.readValueFromLogger(LoggerCommands.Command.CALIBRATIONHISTORY, index,		
					generalReceiveExpression);
			keyMap = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.CALIBRATIONHISTORY.toString()+" "+index, response);
		}
		// Name and key stay null unless the type matches an enum key.
		if(keyMap.containsKey(LoggerCommands.Key.TYPE.getLowerCaseText()))
		{
			String typeValue = keyMap.get(LoggerCommands.Key.TYPE.getLowerCaseText());
			// The loop does not stop, so the last matching entry sets name and key.
			for(L2ChannelKeyEnum c : L2ChannelKeyEnum.values())
			{
				if(c.getKey().equals(typeValue))
				{
					calibrationName = c.getCalibrationName();
					channelKey = c.getKey();
				}
			}
		}

		// A date that cannot be converted returns null.
		if(keyMap.containsKey(LoggerCommands.Key.DATETIME.getLowerCaseText()))
		{
			String dateValue = keyMap.get(LoggerCommands.Key.DATETIME.getLowerCaseText());
			try
			{
				calDate = new LocalDateTime(L2Utilities.convertRBRLogger2StringToDate(dateValue));
			}
			catch(RBRIllegalArgumentException e)
			{
				debugLogger.error("INVALID PARAMETER: "+dateValue);
				return null;
			}
		}
		// The channel index comes from the reply.
		if(keyMap.containsKey(LoggerCommands.Key.CHANNELINDEX.getLowerCaseText()))
		{
			channelIndex = keyMap.get(LoggerCommands.Key.CHANNELINDEX.getLowerCaseText());
		}
		int i = 0;
		ArrayList<Double> coeffList=new ArrayList<Double>();
		// Coefficients are collected up to the first missing index, as for current calibrations.
		while(keyMap.containsKey("c"+i))
		{
			coeffList.add(Double.parseDouble(keyMap.get("c"+i)));
			i++;
		}
		Double[] doubleArray = new Double[coeffList.size()];
		for(int j = 0; j < doubleArray.length; ++j)
		{
			doubleArray[j] = coeffList.get(j);
		}
		ICalibration historicCal;
		// Temperature channels get the temperature calibration type.
		if(channelKey.equals(L2ChannelKeyEnum.TEMPERATURE.getKey()))
		{
			historicCal = new L2TemperatureCalibration(doubleArray, calDate, Integer.parseInt(channelIndex));
		}
		else
		{
			historicCal = new L2GenericCalibration(doubleArray, calDate, Integer.parseInt(channelIndex));
		}
		historicCal.setName(calibrationName);
		return historicCal;
	}  

	public Boolean enterBSLMode(Double firmwareVersion) throws InstrCommException
	{
		String serialResponse;
		// Logging state is read before the monitor is taken, and a logging instrument is stopped
		// first.
		Boolean loggingEnabled = this.isLoggingEnabled();
		synchronized (commandhandler) {
			if(loggingEnabled)
			{
				// The stop reply is parsed so a rejected STOP raises an exception.
				serialResponse = commandhandler.readValueFromLogger(LoggerCommands.Command.STOP, generalReceiveExpression, timeout);
				commandhandler.parseValueFromResponse(LoggerCommands.Command.STOP.toString(), serialResponse);
			}
			//Turn lock mode off
			if(!lockOff()) return false;
			// Below 10.059 the #-prefixed BSL command is written directly. Later firmware must
			// first echo it through permitCommand; if it does not, nothing is sent and true is
			// still returned.
			if (firmwareVersion < 10.059)
			{
				//Write to the logger to prepare the logger for firmware upgrade
				commandhandler.writeSingleValueToLogger("#"+LoggerCommands.Command.BSL.toString());
			}
			else
			{
				if(commandhandler.permitCommand("#"+LoggerCommands.Command.BSL.toString(), this.expectResponseFromSetCommands)
						.equals(
								"#"+LoggerCommands.Command.BSL.toString().toLowerCase()))
				{
					//Write to the logger to prepare the logger for firmware upgrade
					commandhandler.writeSingleValueToLogger("#"+LoggerCommands.Command.BSL.toString());
				}
			}
		}
		return true;
	}

	//Turn logger lock mode off
	private Boolean lockOff() throws InstrCommException {
		String responseString=null;
		// A zero key means the clock was never read, so getTime fetches it and computes the key.
		if (lockKey==0)
			getTime();
		// Unlocking sends the current key.
		responseString = commandhandler.unlockCommands(lockKey,this.expectResponseFromSetCommands);
		// With confirmation on, success means the LOCK reply reads off; with it off, success is
		// assumed.
		if (this.expectResponseFromSetCommands){
			String responseValue = commandhandler.parseValueFromResponse(
					LoggerCommands.Command.LOCK.toString(), responseString);
			return responseValue.equals(LoggerCommands.State.OFF.toString().toLowerCase());
		}
		return true;
	}

	//Turn logger lock mode on
	private Boolean lockOn() throws InstrCommException {
		String responseString=null;
		// Locking mirrors unlocking: with confirmation on, success means the LOCK reply reads on.
		if (lockKey==0)
			getTime();
		responseString = commandhandler.lockCommands(this.expectResponseFromSetCommands);
		if (this.expectResponseFromSetCommands){
			String responseValue = commandhandler.parseValueFromResponse(
					LoggerCommands.Command.LOCK.toString(), responseString);
			return responseValue.equals(LoggerCommands.State.ON.toString().toLowerCase());
		}
		return true;
	}


	/**
	 * 
	 * Computes a lock command key from the given time
	 * @param time
	 * @return key, or null if the time is invalid
	 */
	private Long computeKey(Date time)
	{
		Long key=null;
		try{
			// Upper half: the serial's high 16 bits XOR the CRC of the seconds. Lower half: the
			// seconds' low 16 bits XOR the CRC of the serial. Serial 12345 has zero high bits, so
			// its upper half equals the CRC of the seconds count.
			Integer secondsSinceYearTwoThousand = L2Utilities.calculateSecondsSinceYear2000Epoc(time);
			Integer serialId=Integer.parseInt(getSerialID());
			char[] serialIdCharArray=L2HexUtilities.intarray2chararray(new int[]{serialId});
			char[] secondCharArray=L2HexUtilities.intarray2chararray(new int[]{secondsSinceYearTwoThousand});
			Integer highResult = CRC16CCITT.calulate_CRC(serialIdCharArray);					
			Integer lowResult = CRC16CCITT.calulate_CRC(secondCharArray);
			// Both halves are masked to 16 bits before they are combined.
			Integer highValue = (((serialId >> 16) & 0xFFFF) ^ lowResult) & 0xFFFF;
			Integer lowValue = ((secondsSinceYearTwoThousand & 0xFFFF) ^ highResult) & 0xFFFF;
			key = (highValue.longValue()<<16)+(long)lowValue;
		}catch(RBRIllegalArgumentException e)
		{
			debugLogger.error(e.getMessage());
		}
		return key;
	}
	/**
	 * @param time
	 * @return Y/M/D H:M:S
	 */
	private String formatTime(Date time)
	{
		// The month is printed as a short name in the default locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MMM/dd HH:mm:ss");
		return(format.format(time));
	}

	/**
	 * @param parosDescription
	 * @return success
	 * @throws InstrCommException
	 * 
	 * Submit a pressure calibration to logger
	 */
	public Boolean setParosFECalibrationCoefficients(L2ParosDescription parosDescription) throws InstrCommException
	{
		// Targets the first Paros channel, 1-based. The buffer layout matches what
		// readParosCalibration decodes, except that the range word is always 96.
		Object[] channelArray = description.getChannels();
		Integer index = -1;
		for(int i=0;i<channelArray.length;i++)
		{
			String channel = (String)channelArray[i];
			if(channel.equals(L2ChannelKeyEnum.PRESSURE_PARO.getKey()))
			{
				index = i+1;
				break;
			}
		}
		// Buffer is 68 data bytes plus 2 for the CRC.
		char[] buffer = new char[this.parosCalStructureSize+2]; //structure requires 2 bytes for crc value, see below
		//Serial #		
		int pos = 0;
		// Serial written as a 4-byte integer.
		byte[] byteArray = L2HexUtilities.int2bytearray(Integer.parseInt(parosDescription.getSerialID()));
		for(int i=0;i<byteArray.length;i++)
		{
			buffer[pos] = (char)byteArray[i];
			pos++;
		}
		//Nominal Range (always 96)
		byteArray = L2HexUtilities.float2bytearray(96);
		for(int i=0;i<byteArray.length;i++)
		{
			buffer[pos] = (char)byteArray[i];
			pos++;
		}
		//Calibration date (number of days since epoc (1/1/2000))
		Long millisCalibration = parosDescription.getCalibrationDate().toDateTimeAtStartOfDay().getMillis();
		Long millisEpoc = new LocalDate(2000,1,1).toDateTimeAtStartOfDay().getMillis();

		//convert ms to days
		millisCalibration = millisCalibration/(1000*60*60*24);
		// 1000 x 60 x 60 x 24 is 86400000 ms per day, which fits in an int.
		millisEpoc = millisEpoc/(1000*60*60*24);

		// The difference goes in as a 4-byte integer.
		byteArray = L2HexUtilities.int2bytearray(((Long)(millisCalibration-millisEpoc)).intValue());
		for(int i=0;i<byteArray.length;i++)
		{
			buffer[pos] = (char)byteArray[i];
			pos++;
		}
		byteArray = L2HexUtilities.floatarray2bytearray(parosDescription.getTemperatureCoefficients());
		for(int i=0;i<byteArray.length;i++)
		{
			buffer[pos] = (char)byteArray[i];
			pos++;
		}
		byteArray = L2HexUtilities.floatarray2bytearray(parosDescription.getPressureCoefficients());
		for(int i=0;i<byteArray.length;i++)
		{
			buffer[pos] = (char)byteArray[i];
			pos++;
		}

		//calculate checksum of entire array without the two crc bytes
		char[] buffer2 = new char[this.parosCalStructureSize];
		for(int i=0;i<this.parosCalStructureSize;i++)
		{
			buffer2[i] = buffer[i];
		}
		// The CRC covers the 68 data bytes only.
		byte[] checksum = CRC16CCITT.calulate_CRC_2byteReturn(buffer2);

		//add CRC value to end of array, second CRC byte first
		buffer[this.parosCalStructureSize] = (char)checksum[1];
		buffer[this.parosCalStructureSize+1] = (char)checksum[0];

		synchronized (commandhandler)
		{
			//Send the calibration structure to the front end
			try 
			{
				// A missing reply is logged and ignored. The cached Paros description is updated
				// and true returned whatever the logger answered.
				if (this.expectResponseFromSetCommands)
					commandhandler.writeBinaryFEValue(index, 2, buffer, "(.*)\r\n", true);
				else
					commandhandler.writeBinaryFEValue(index, 2, buffer, "(.*)\r\n", false);
				debugLogger.info("    RESPONSE: no response");
			}
			catch(InstrCommNullReturnException e)
			{
				debugLogger.info("    RESPONSE: no response");
			}
		}
		// The cached Paros description now marks the sensor as recognised.
		this.parosDescription.setSerialID(parosDescription.getSerialID());
		this.parosDescription.setPressureCoefficients(parosDescription.getPressureCoefficients());
		this.parosDescription.setTemperatureCoefficients(parosDescription.getTemperatureCoefficients());
		this.parosDescription.setRange(parosDescription.getRange());
		this.parosDescription.setCalibrationDate(parosDescription.getCalibrationDate());
		this.parosDescription.setisRecognized(true);

		return true;
	}

	/**
	 * @param parosDescription
	 * @return success
	 * @throws InstrCommException
	 * 
	 * Submit a pressure configuration to logger
	 */
	public Boolean setParosFEConfiguration(L2ParosFactoryDescription parosDescription) throws InstrCommException
	{
		// Targets the first Paros channel, like the calibration write.
		Object[] channelArray = description.getChannels();
		Integer index = -1;
		for(int i=0;i<channelArray.length;i++)
		{
			String channel = (String)channelArray[i];
			if(channel.equals(L2ChannelKeyEnum.PRESSURE_PARO.getKey()))
			{
				index = i+1;
				break;
			}
		}
		// Buffer is 8 data bytes plus 2 for the CRC.
		char[] buffer = new char[this.parosConfigurationStructureSize+2]; //structure requires 2 bytes for crc value, see below
		//Sensor Settling Time		
		int pos = 0;
		// Settling times and period are written as 2-byte values, in the order
		// readParosConfiguration reads them back.
		byte[] byteArray = L2HexUtilities.short2bytearray(parosDescription.getSensorSettlingTime());
		for(int i=0;i<byteArray.length;i++)
		{
			buffer[pos] = (char)byteArray[i];
			pos++;
		}
		//Crystal Settling Time
		byteArray = L2HexUtilities.short2bytearray(parosDescription.getCrystalSettlingTime());
		for(int i=0;i<byteArray.length;i++)
		{
			buffer[pos] = (char)byteArray[i];
			pos++;
		}
		//Measurement period
		byteArray = L2HexUtilities.short2bytearray(parosDescription.getMeasurementPeriod());
		for(int i=0;i<byteArray.length;i++)
		{
			buffer[pos] = (char)byteArray[i];
			pos++;
		}
		//Measurement average
		buffer[pos] = parosDescription.getMeasurementAverage();
		pos++;
		//Pot setting
		buffer[pos] = parosDescription.getPotSetting();
		pos++;

		//calculate checksum of entire array without the two crc bytes
		char[] buffer2 = new char[this.parosConfigurationStructureSize];
		for(int i=0;i<this.parosConfigurationStructureSize;i++)
		{
			buffer2[i] = buffer[i];
		}
		// The CRC is computed over the 8 data bytes.
		byte[] checksum = CRC16CCITT.calulate_CRC_2byteReturn(buffer2);

		//add CRC value to end of array, second CRC byte first
		buffer[this.parosConfigurationStructureSize] = (char)checksum[1];
		buffer[this.parosConfigurationStructureSize+1] = (char)checksum[0];
		synchronized (commandhandler)
		{
			//Send the configuration structure to the front end
			try 
			{
				// A missing reply is ignored, and the cached factory description is updated
				// regardless.
				if (this.expectResponseFromSetCommands)
					commandhandler.writeBinaryFEValue(index, 3, buffer, "(.*)\r\n", true);
				else
					commandhandler.writeBinaryFEValue(index, 3, buffer, "(.*)\r\n", false);
				debugLogger.info("    RESPONSE: no response");
			}
			catch(InstrCommNullReturnException e)
			{
				debugLogger.info("    RESPONSE: no response");
			}
		}
		// The cache copies the values that were sent.
		this.parosFactoryDescription.setCrystalSettlingTime(parosDescription.getCrystalSettlingTime());
		this.parosFactoryDescription.setMeasurementAverage(parosDescription.getMeasurementAverage());
		this.parosFactoryDescription.setMeasurementPeriod(parosDescription.getMeasurementPeriod());
		this.parosFactoryDescription.setPotSetting(parosDescription.getPotSetting());
		this.parosFactoryDescription.setSensorSettlingTime(parosDescription.getSensorSettlingTime());
		return true;
	}

	/**
	 * Returns the Paros description; if it is missing the instrument is reported as lost
	 */
	public L2ParosDescription getL2ParosDescription() {
		// A missing Paros description shuts the connection down and reports the instrument lost
		// before returning null.
		if (parosDescription==null){
			debugLogger.error("Logger description is null");
			this.shutdown();
			serverLoggerModel.instrumentLost();
			return null;
		}else
			return parosDescription;
	}

	/**
	 * Returns the Paros factory description; if it is missing the instrument is reported as lost
	 */
	public L2ParosFactoryDescription getL2ParosFactoryDescription() {
		// Same handling as getL2ParosDescription, for the factory part.
		if (parosFactoryDescription==null){
			debugLogger.error("Logger description is null");
			this.shutdown();
			serverLoggerModel.instrumentLost();
			return null;
		}else
			return parosFactoryDescription;
	}
	
	/**
	 * reads the FE baud rate from the logger
	 * @throws InstrCommException 
	 */
	private void readFEBaud() throws InstrCommException 
	{
		// Any command error marks the front-end baud as unsupported with value 0; a non-integer
		// value throws NumberFormatException.
		String valueString;
		synchronized (commandhandler)
		{
			try{
				//Read value from logger
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.FEBAUD, 
						generalReceiveExpression, timeout);
				valueString = commandhandler.parseValueFromResponse(LoggerCommands.Command.FEBAUD.toString(), response);
				factoryDescription.setFEBaud(Integer.parseInt(valueString));
				factoryDescription.setHasFEBaud(true);
			}
			catch(InstrCommCommandException e)
			{
				//Does not accept FEBAUD command - set boolean to false
				factoryDescription.setHasFEBaud(false);
				// 0 is stored while the flag is false.
				factoryDescription.setFEBaud(Integer.valueOf(0));
			}
		}
	}
	
	/**
	 * Set the FEBaud rate
	 * @param description
	 * @return false if the logger did not accept the rate
	 * @throws InstrCommException
	 */
	public Boolean setFEBaud(L2FactoryDescription description) throws InstrCommException
	{	
		//If field engineering baud is selectable
		if(description.hasFEBaud())
		{
			//Write the FEBaud string to the logger
			synchronized(commandhandler)
			{
				// Written only when the desired factory description has a front-end baud.
				if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.FEBAUD, description.getFEBaud().toString(), this.expectResponseFromSetCommands))
				{
					if(this.expectResponseFromSetCommands)
					{
						debugLogger.warn("FEBaud was set correctly");
					}
					else 
					{ 
					    debugLogger.warn("No verification that FEBaud was set correctly yet"); 
					}
					
				}
				else { 
				    debugLogger.warn("FEBaud was not set correctly");
					return false;
				}
			}
		}
		return true;
	}

	}
