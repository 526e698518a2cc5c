package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.l10n.Messages;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.detection.IRBRIntrumentDetection;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Thresholding;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.WaveConst;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.transports.TCPIPTransport;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Controls one connected instrument through its ITransport and an RBRCommandHandler on the
 * transport's port. It also keeps streaming and burst state between reads.
 */
public class RBRPhysicalLogger implements IRBRLogger, IProtocol {

    /**
     * Runs the calibration expiry check off the caller's thread; a communication failure is only
     * written to the server log.
     */
    private class CalibrationExpiryCheckThread extends Thread {
	@Override
	public void run() {
	    try {
		RBRPhysicalLogger.this.checkIsCalibrationRequired();
	    } catch (InstrCommException e) {
		RBRPhysicalLogger.this.debugLogger.error(e.getMessage());
	    }
	}
    }

    /**
     * Runs configureMetaTable for one channel on its own thread; InstrCommException is printed
     * there and never reaches the thread that started it.
     */
    public class ConfigureMetaTableThread extends Thread {
	RBRPhysicalLogger instrument;
	String channel;

	ConfigureMetaTableThread(RBRPhysicalLogger instrument, String channel) {
	    this.instrument = instrument;
	    this.channel = channel;
	}

	@Override
	public void run() {
	    try {
		instrument.configureMetaTable(channel);
	    } catch (InstrCommException e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Runs getMetaTable for one channel on its own thread; failures are printed and do not
     * propagate.
     */
    public class RetrieveMetaTableThread extends Thread {
	RBRPhysicalLogger instrument;
	String channel;

	RetrieveMetaTableThread(RBRPhysicalLogger instrument, String channel) {
	    this.instrument = instrument;
	    this.channel = channel;
	}

	@Override
	public void run() {
	    try {
		instrument.getMetaTable(channel);
	    } catch (InstrCommException e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Runs setMetaTable for one table and channel on its own thread; failures are printed and do
     * not propagate.
     */
    public class StoreMetaTableThread extends Thread {
	RBRPhysicalLogger instrument;
	String channel;
	String table;

	StoreMetaTableThread(RBRPhysicalLogger instrument, String table, String channel) {
	    this.instrument = instrument;
	    this.channel = channel;
	    this.table = table;
	}

	@Override
	public void run() {
	    try {
		instrument.setMetaTable(table, channel);
	    } catch (InstrCommException e) {
		e.printStackTrace();
	    }
	}
    }

    private Logger serialLogger = Log4JLogger.getSerialLogger();
    protected Logger debugLogger = Log4JLogger.getServerLogger();

    private Logger instrumentLogger = Log4JLogger.getInstrumentLogger();
    private Logger masterLogger = Log4JLogger.getFactoryLogger();

    public final static int AWAKETIME = 10;

    protected final String SUCCESS_TABLE_WRITE = Messages.RBRPhysicalLogger_SUCCESS_TABLE_WRITE;
    protected final String FAIL_TABLE_WRITE = Messages.RBRPhysicalLogger_FAIL_TABLE_WRITE;
    protected final String NO_TRANSFERS_IN_PROGRESS = Messages.RBRPhysicalLogger_NO_TRANSFERS_IN_PROGRESS;
    protected final String WAITING_FOR_SENSOR_TO_INITIALIZE = Messages.RBRPhysicalLogger_WAITING_FOR_SENSOR_TO_INITIALIZE;
    protected final String REQUESTING_TABLE_FROM_SENSOR = Messages.RBRPhysicalLogger_REQUESTING_TABLE_FROM_SENSOR;
    protected final String RETRIEVING_TABLE_FROM_SENSOR = Messages.RBRPhysicalLogger_RETRIEVING_TABLE_FROM_SENSOR;
    protected final String TRANSFERING_TABLE_TO_SENSOR_CARD = Messages.RBRPhysicalLogger_TRANSFERING_TABLE_TO_SENSOR_CARD;
    protected final String WAITING_FOR_SENSOR_ACK = Messages.RBRPhysicalLogger_WAITING_FOR_SENSOR_ACK;
    protected final String NOT_GENERIC_SERIAL = Messages.RBRPhysicalLogger_NOT_GENERIC_SERIAL;
    protected final String INITIALISATION_FAILED = Messages.RBRPhysicalLogger_INITIALISATION_FAILED;
    protected final String FATAL_ERROR_DURING_TRANSFER = Messages.RBRPhysicalLogger_FATAL_ERROR_DURING_TRANSFER;
    protected final String TIMEOUT_DURING_TRANSFER = Messages.RBRPhysicalLogger_TIMEOUT_DURING_TRANSFER;
    protected final String TABLE_TOO_LARGE_FOR_BUFFER = Messages.RBRPhysicalLogger_TABLE_TOO_LARGE_FOR_BUFFER;
    protected final String CONFIGURATION_FAILED = Messages.RBRPhysicalLogger_CONFIGURATION_FAILED;
    protected final String HOST_ABORTED_TRANSFER = Messages.RBRPhysicalLogger_HOST_ABORTED_TRANSFER;
    protected final String CHECKSUM_ERROR = Messages.RBRPhysicalLogger_CHECKSUM_ERROR;
    protected final String CONFIGURATION_SUCCEEDED = Messages.RBRPhysicalLogger_CONFIGURATION_SUCCEEDED;
    protected final String CHECKING_FOR_TRANSFERS_IN_PROGRESS = Messages.RBRPhysicalLogger_CHECKING_FOR_TRANSFERS_IN_PROGRESS;
    protected final String WRITING_TABLE = Messages.RBRPhysicalLogger_WRITING_TABLE;
    protected final String EMPTY_TABLE_REPORTED = Messages.RBRPhysicalLogger_EMPTY_TABLE_REPORTED;
    protected final String RETRIEVING_TABLE = Messages.RBRPhysicalLogger_RETRIEVING_TABLE;
    protected final String SUCCESS_TABLE_READ = Messages.RBRPhysicalLogger_SUCCESS_TABLE_READ;

    protected String containerKey = "NO_CONTAINER"; //$NON-NLS-1$

    protected Integer instrSampleLatency;
    protected Integer instrSampleConversationDelay;

    // Variables pertaining to the streaming of data
    protected Integer startCharacteristics = null;

    protected Baudrates streamingBaud = Baudrates.BAUD_DEFAULT;
    
    protected Integer averagingDurationInSeconds = null;
    protected Integer averagingDurationInSamples = null;
  
    
    protected Boolean thresholdEnabled = null;
    protected Boolean thresholdingHysteresisEnabled = null;
    protected Boolean wavesEnabled = null;
    protected StringBuilder thresholdConfigString = new StringBuilder();
    
    protected SerialInstrumentDataDownloadThread downloadThread = new SerialInstrumentDataDownloadThread(this);
    protected ITransport transport;
    
    protected Map<Thresholding, Object> thresholdingParameter = new EnumMap(Thresholding.class);
    protected Map<WaveConst, Object> wavesParameter = new EnumMap(WaveConst.class);

    public boolean stopDownloading = false;

    public RBRCommandHandler commandhandler;

    public RBRCommandHandler ms310PumpCommandHandler;
    protected ITransport ms310PumpTransport;

    protected AutoRangingInfo[] autoranginginfo = null;

    protected Boolean ispublic;
    protected Boolean isConnectedViaNetwork;

    boolean iskeptawake;

    FixedLengthFIFO<Object[]> streamingBuffer;
    FixedLengthFIFO<Object[]> streamingBatteryVoltageBuffer;

    FixedLengthFIFO<Object[]> streamingWaveBurstBuffer;

    // For the instrument being controlled
    protected String model;

    protected String serialID;
    protected String instrumentIDString;

    protected String firmwareString;
    protected Double firmwareVersion;
    protected Boolean developerVersion;
    
    protected Integer numberOfChannels;
    protected Integer minimumIntegerSamplingPeriod;
    protected Integer minimumIntegerSamplingPeriodWithPowerCycling;

    protected Integer instrSamplePeriod;

    protected Double[] availableSubSecondSamplingRates = { 1.0 };

    protected Short state;

    protected String[] channels;
    protected char[] channelAddress;

    protected Integer[] capabilities = null;
    protected RBRInstrCapabilitiesBitmask capabilitiesBitMask = null;

    byte[] memoryBuffer;
    
    protected ICalibration[] calibration;
    protected Date mostRecentCalDate;

    ArrayList<Object> CalHistoryTimeStamp = new ArrayList<Object>();

    protected Date lastlivereadingtimestamp = new Date();
    protected Object[] lastlivereading;

    /**
     * Last raw TIM time and the repeat count used to spread equal times apart. They persist across
     * calls, so repeats that straddle two reads are still spread.
     */
    protected long previousdatemillis = 0;
    protected int multiple = 1;
    
    /**
     * The same pair for BST burst start times.
     */
    protected long bstPreviousdatemillis = 0;
    protected int bstMultiple = 1;

    protected Integer autoslowestchannelindex;

    protected int timetillsleep;

    protected Boolean iscalibrated;

    protected boolean fullspeeddownload;
    
    protected boolean hasGenericCard=false;
   
    public IRBRIntrumentDetection serverLoggerModel;

    int expectedEUarySeqNdx = 1;
    int actualEUSequenceNdx = 0;
    int expectedBinSeqNdx = 0;
    int actualBinSequenceNdx = 0;

    protected Boolean isMicroSalinometer = null;
    protected Boolean isFactoryMode = false;

    ArrayList tmpBurst = new ArrayList<>();
    Long burstDate = null;

    protected IPortIO portIO;

    protected char[] basic_configuration_table = null;
    protected char[] extended_per_channel_config_table = null;
    protected char[] advancedFeatureBitMask = null;
    protected char[] suppression_mask_table = null;
    protected char[] modem_configuration_table = null;
    protected Integer factorySuppressionDefaults = -1;

    protected Boolean enablingLogger = false;
    protected Boolean finishedErasingMemory = false;

    protected RetrieveMetaTableThread retrieveMetaTableThread;
    protected StoreMetaTableThread storeMetaTableThread;
    protected ConfigureMetaTableThread configureMetaTableThread;
    protected ArrayList<String> metaTableRetrievalStatusMessages;
    protected String metaTable;
    protected Boolean metatableActionComplete = false;

    private Integer currentPicInterrogationAddress = null;
    private Boolean[] isCalibrationRequired;
    private ArrayList<Date> episodeDates;
    private CalibrationExpiryCheckThread calibrationExpiryCheckThread;
    private IOProgressEventType calibrationExpiryCheckProgress;

    final IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();

    private ArrayList<InstrEquippedModuleInfo> modules = new ArrayList<InstrEquippedModuleInfo>();
    public Object[] frontEndCards;
    public ArrayList<Object[]> frontEndCardsList;
    public boolean isPingingEnabled = true;
    public boolean finishedInterrogation = true;
    private FrontEndCommsInterrogation frontEndCommsInterrogation;

    public RBRPhysicalLogger(ITransport transport, String model, String serialID, Double firmwareVersion) {
	this.transport = transport;
	ispublic = this.transport.isPublic();
	isConnectedViaNetwork = this.transport.isConnectedViaNetwork();
	iskeptawake = true;
	this.model = model;
	this.serialID = serialID;
	this.firmwareVersion = firmwareVersion;
	// Factory mode comes from the per-transport preference named transport name plus "FACTORY",
	// and only when FACTORYAUTHENTICATION is set; otherwise it is false.
	if (dataStore.getBoolean("FACTORYAUTHENTICATION")) { //$NON-NLS-1$
	    String factoryKey = this.transport.getName() + "FACTORY"; //$NON-NLS-1$
	    isFactoryMode = dataStore.getBoolean(factoryKey);
	} else {
	    isFactoryMode = false;
	}
	serverLoggerModel = new L1ServerModel(this);
	portIO = this.transport.getPortIO();
	this.transport.setAttachedServer(serverLoggerModel);
	// If the command handler cannot be built, the IOException is only logged and commandhandler
	// stays null.
	try {
	    commandhandler = new RBRCommandHandler(portIO);
	} catch (IOException e) {
	    debugLogger.error(e.getMessage());
	}
	// A network transport is taken to be a TCPIPTransport; the casts below depend on that.
	if (isConnectedViaNetwork) {
	    try {
		// a network connection on port 23 also opens the pump channel on port 1000 of the same host
		if (((TCPIPTransport) this.transport).getPort().intValue() == 23) {
		    ms310PumpTransport = new TCPIPTransport(((TCPIPTransport) this.transport).getHost(), 1000);
		    ms310PumpTransport.enable();
		    ms310PumpCommandHandler = new RBRCommandHandler(ms310PumpTransport.getPortIO());
		}
	    } catch (IOException e) {
		debugLogger.error(e.getMessage());
	    }
	}
    }

    /**
     * Keeps the instrument awake only when b is true and passes the same flag to L1ServerModel.
     * Unlike the first constructor, it does not attach the model to the transport.
     */
    public RBRPhysicalLogger(ITransport transport, Boolean b) {
	this.transport = transport;
	ispublic = this.transport.isPublic();
	isConnectedViaNetwork = this.transport.isConnectedViaNetwork();
	iskeptawake = b;
	serverLoggerModel = new L1ServerModel(this, Boolean.valueOf(iskeptawake));
	portIO = this.transport.getPortIO();
	try {
	    commandhandler = new RBRCommandHandler(portIO);
	} catch (IOException e) {
	    debugLogger.error(e.getMessage());
	}
    }

    /**
     * Creates no L1ServerModel, so serverLoggerModel stays null and nothing is attached to the
     * transport.
     */
    public RBRPhysicalLogger(Boolean isFactoryMode, ITransport transport) {
	this.transport = transport;
	ispublic = this.transport.isPublic();
	isConnectedViaNetwork = this.transport.isConnectedViaNetwork();
	iskeptawake = true;
	this.isFactoryMode = isFactoryMode;
	portIO = this.transport.getPortIO();
	try {
	    commandhandler = new RBRCommandHandler(portIO);
	} catch (IOException e) {
	    debugLogger.error(e.getMessage());
	}
    }

    /**
     * Reads binary streaming records until readFixedLength returns null, then parses each one as a
     * TIM, SEQ or BST record. Records with a failed checksum or an unknown tag are skipped. If not
     * a single record arrived, it throws InstrCommNullReturnException.
     */
    protected final void readAndStoreBinaryStreamingData()
	    throws InstrCommNullReturnException {

	ArrayList<String> tempStringArray = new ArrayList<String>();
	Long timeStamp = null;

	Object[] data = null;

	Integer numchannel = this.getNumberOfInstrumentChannels();

	int currentBufferSize = 2000;
	// Each record is 12 leading chars, three chars per channel and one more; with 4 channels that
	// is 25 chars.
	int TIM_BUFFERSIZE = 13 + numchannel * 3;
	char[] headerBuffer = new char[3];

	// The first read passes 2000 and every later read passes 10.
	String tempBuffer = portIO.readFixedLength(TIM_BUFFERSIZE, currentBufferSize,
		true);
	while (tempBuffer != null) {

	    // check for ALIGNEMENT
	    int alignement = tempBuffer.indexOf(new String(headerBuffer));

	    // A record that does not start with the header is realigned: the chars before the header
	    // are consumed and a fresh full record is read in its place.
	    if (alignement != 0) {
		debugLogger.fatal("Found misaligned streaming data " + tempBuffer //$NON-NLS-1$
			+ ", skipping " + alignement + " characters"); //$NON-NLS-1$ //$NON-NLS-2$
		portIO.readFixedLength(alignement, currentBufferSize, true);
		tempBuffer = portIO.readFixedLength(TIM_BUFFERSIZE, currentBufferSize,
			true);
	    }
	    tempStringArray.add(tempBuffer);

	    debugLogger.trace("collected fixedlength: " + tempBuffer); //$NON-NLS-1$
	    currentBufferSize = 10;

	    tempBuffer = portIO.readFixedLength(TIM_BUFFERSIZE, currentBufferSize, true);

	}

	char[] token;
	char[] tBuff = null;
	int value;

	StringBuffer trace = new StringBuffer();

	if (tempStringArray.size() > 0) {

	    Iterator<String> itr = tempStringArray.iterator();

	    while (itr.hasNext()) {

		String currentString = (String) itr.next();

		token = currentString.toCharArray();

		if (!RBRUtilities.checksum_check_SingleByte(token)) {
		    debugLogger.error("Checksum failure"); //$NON-NLS-1$
		    continue;
		}

		// keep timestamp in millis from 1970;
		tBuff = RBRUtilities.getSubCharArray(token, 6, 12);
		// Chars 3 to 5 select the record kind; a tag RuskinTimestamp does not know drops the
		// record.
		RuskinTimestamp timestamp = RuskinTimestamp.get(currentString.substring(3, 6));
		if (timestamp == null) {
		    debugLogger.fatal("misaligned binary stream reading");
		    
		    continue;
		}
		
		switch (timestamp)
		{
		    case TIMESTAMP:
		       
			trace.append("---TIM--- "); //$NON-NLS-1$
			try {
			    timeStamp = (RBRUtilities.ConvertRBRBinarDateToDate(tBuff)).getTime();
			    // An equal or earlier time is pushed forward by 166 ms per repeat so stored times
			    // stay distinct. After a raw 1000 ms, two more records at 1000 become 1166 and
			    // 1332. A newer raw time resets multiple to 1.
			    if (timeStamp <= previousdatemillis) {
				
		
				timeStamp += (multiple * 166);
				multiple++;
			    } else {
				
				previousdatemillis = timeStamp;
				
				multiple = 1;
			    }
			} catch (RBRIllegalArgumentException e) {
			    debugLogger.error("Date conversion failure"); //$NON-NLS-1$
			}
			
			// Slot 0 holds the timestamp as a string, followed by one int per channel.
			data = new Object[numberOfChannels + 1];
				
			data[0] = timeStamp.toString();
			
			// read value
			for (int i = 0; i < numberOfChannels; i++) {
			    // Each channel value is three chars, most significant first: 0x01, 0x02, 0x03
			    // gives 65536 + 512 + 3 = 66051.
			    value = (token[12 + i * 3] << 16) + (token[13 + i * 3] << 8)
				    + token[14 + i * 3];

			    data[i + 1] = (int) value;
			}

			storeStreamingData(data, null);
			break;

		    case SEQUENCE_INDEX:
			// Each SEQ record carries two burst samples, so the expected index grows by 2 per
			// record. The instrument's own index is the 16-bit value in chars 6 and 7.
			trace.append("SEQ" + (expectedBinSeqNdx += 2) + ":");
			actualBinSequenceNdx = ((token[6] << 8) + token[7]);
			debugLogger.trace("SEQ index expected: " + expectedBinSeqNdx + ", actual: " + actualBinSequenceNdx);
			trace.append((actualBinSequenceNdx) + " ");

			int value1 = (token[12] << 16) + (token[13] << 8) + token[14];
			int value2 = (token[15] << 16) + (token[16] << 8) + token[17];

			    // Samples are only kept once a BST has started a burst; SEQ records before the
			    // first BST are dropped.
			    if (tmpBurst.size() > 0) {
				tmpBurst.add(value1);
				tmpBurst.add(value2);
			    }
			break;

		    case PRESSURE_BURST:
			
			debugLogger.trace("SEQ index expected: " + expectedBinSeqNdx + ", actual: " + actualBinSequenceNdx);
			// A BST closes the previous burst, which is stored only when the counted index matches
			// the last index the instrument sent. A BST followed by SEQ 2, 4 and 6 gives expected
			// 6, so 8 samples are stored; a gap discards the whole burst. The last burst is stored
			// only when the next BST arrives. tmpBurst and burstDate are fields, so a burst can
			// span several calls.
			if ((expectedBinSeqNdx == actualBinSequenceNdx)&&(tmpBurst.size()>0)){
			    debugLogger.error("Finished last BST, collected: " + tmpBurst.size() + " burst samples");
			    //store last burst
			    storeWaveBurst(burstDate, tmpBurst);	
			}
			
			//...clean up
			tmpBurst.clear();
			expectedBinSeqNdx = 0;
			//...prepare for next wave
			trace.append("!!BST!! ");
			
			/*
			 * Starts a new wave burst
			 */
			try {
				timeStamp = RBRUtilities.ConvertRBRBinarDateToDate(tBuff).getTime();
				// Bursts use their own counters, so TIM records do not shift burst times and BST
				// records do not shift TIM times.
				if (timeStamp <= bstPreviousdatemillis) {
					timeStamp+= (bstMultiple * 166);
					bstMultiple++;
				} else {
					bstPreviousdatemillis = timeStamp;
					bstMultiple = 1;
				}
			} catch (RBRIllegalArgumentException e) {
				debugLogger.error("Date conversion failure");	
			}
			
			burstDate = timeStamp;
			// The BST record itself carries the first two samples of the new burst.
			value1 = (token[12] << 16) + (token[13] << 8) + token[14];
			value2 = (token[15] << 16) + (token[16] << 8) + token[17];
			tmpBurst.add(value1);
			tmpBurst.add(value2);
			break;		
		   	
		    default: 
			debugLogger.error("Streamed TIM/BST/SEQ was not identified!!");
			break;
		}		
	    }
	}else {
	    debugLogger.warn("There are no values in the streaming buffer...instrument disconnected ");
	// An empty read is treated as a disconnected instrument rather than an empty batch.
	throw new InstrCommNullReturnException ("No data in the buffer");
	}
} 

   }
