/*
 * Drives one connected logger through RBRCommandHandler and the transport's IPortIO, and caches
 * the logger's identity, configuration tables, capabilities, start characteristics and calibration
 * in fields. Setup has a fixed order: isConnected parses the identity, doPrimarySetup reads
 * autoranging before the configuration table and then the start characteristics and capabilities,
 * and doSecondarySetup reads averaging, calibration and thresholding. Most checks index the
 * capabilities array, so they need that order to have run. Averaging, thresholding, waves and
 * start-characteristic settings stay local until setLoggingEnabled(true) erases memory in a
 * background thread and writes them. Streaming records are parsed into fixed-length FIFOs, and
 * worker threads run meta-table transfers, calibration expiry checks and front-end card scans.
 */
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
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNoAnswerException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import java.util.Arrays;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.server.common.exceptions.InstrSettingFailedException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.DefaultCalibrationCoefficients;
import java.math.BigDecimal;
import org.joda.time.LocalDateTime;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationEpisodeDoesNoteExistException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationFailedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.AutorangingChannelLatency;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.InstrumentWriteResponses;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Misc;
import com.jalrivio.ruskin.server.transports.RS232Transport;
import gnu.io.UnsupportedCommOperationException;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Startcharacteristic;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import java.math.BigInteger;
import com.jalrivio.ruskin.data.twr.Waves;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import java.util.ListIterator;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import java.util.Locale;

/**
 * Holds the whole state of one instrument session. The fields below start as null or defaults and
 * are filled by the setup methods. Getters and capability checks dereference them directly, so
 * most public methods need doPrimarySetup to have completed. Methods marked synchronized lock this
 * instance. checkIsCalibrationRequired instead locks the command handler, so the two kinds of lock
 * don't exclude each other.
 */
public class RBRPhysicalLogger implements IRBRLogger, IProtocol {

    /**
     * Runs checkIsCalibrationRequired on its own thread so the caller does not wait for the
     * episode reads. Results are seen through isCalibrationRequired and
     * calibrationExpiryCheckProgress. A communication failure is only logged, so a caller polling
     * the progress value sees it stop at whatever stage it had reached.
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
     * Runs configureMetaTable in the background. configureMetaTable sets metatableActionComplete
     * itself when it succeeds. On a communication failure this thread appends CONFIGURATION_FAILED
     * and sets the flag, so a client polling hasMetaTableActionCompleted stops either way.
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
		instrument.metaTableRetrievalStatusMessages.add(instrument.CONFIGURATION_FAILED);
		instrument.metatableActionComplete = true;
	    }
	}
    }

    /**
     * Background wrapper for getMetaTable(channel). A communication failure appends
     * FATAL_ERROR_DURING_TRANSFER and marks the action complete, which matches what getMetaTable
     * does on its own normal exit.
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
		instrument.metaTableRetrievalStatusMessages.add(instrument.FATAL_ERROR_DURING_TRANSFER);
		instrument.metatableActionComplete = true;
	    }
	}
    }

    /**
     * Background wrapper for setMetaTable. The constructor takes the table before the channel, the
     * same order setMetaTable expects. A failure appends FAIL_TABLE_WRITE and marks the action
     * complete, so status polling ends.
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
		instrument.metaTableRetrievalStatusMessages.add(instrument.FAIL_TABLE_WRITE);
		instrument.metatableActionComplete = true;
	    }
	}
    }

    /**
     * serialLogger records call traces of memory queries. debugLogger takes most diagnostics.
     * instrumentLogger receives the summary written by logLoggerInformation. masterLogger records
     * front-end cards found during interrogation.
     */
    private Logger serialLogger = Log4JLogger.getSerialLogger();
    protected Logger debugLogger = Log4JLogger.getServerLogger();

    private Logger instrumentLogger = Log4JLogger.getInstrumentLogger();
    private Logger masterLogger = Log4JLogger.getFactoryLogger();

    public final static int AWAKETIME = 10;

    /**
     * Localised status texts. The meta-table methods and parseX00Response append them to
     * metaTableRetrievalStatusMessages, and getMetaTableStatus joins them with CRLF for the
     * client.
     */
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

    /**
     * Returned as is by getContainerKey. Nothing in this class changes it from the initial value.
     */
    protected String containerKey = "NO_CONTAINER"; //$NON-NLS-1$

    /**
     * Filled by readConfigurationTable from the basic table. Latency is bytes 1-2 times 10 ms and
     * conversion delay is bytes 3-4 times 100 ms. getSlowestChannelIndex uses the conversion delay
     * as its starting threshold.
     */
    protected Integer instrSampleLatency;
    protected Integer instrSampleConversationDelay;

    // Variables pertaining to the streaming of data
    protected Integer startCharacteristics = null;

    /**
     * Baud rate used when streaming is switched on by setStreamingEnabled(true). setStreamingBaud,
     * setInstrumentTempBaudRate and setConnectionSpeed update it. It starts as BAUD_DEFAULT, so
     * getStreamingBaud only queries the instrument if something sets it to null.
     */
    protected Baudrates streamingBaud = Baudrates.BAUD_DEFAULT;
    
    /**
     * averagingDurationInSeconds is the duration the user asked for. averagingDurationInSamples is
     * that value times the high-rate frequency, computed by setAveragingEnabled. The instrument
     * only receives the sample count when setInstrumentAdvancedFeatures runs, and only if the
     * count is above 1.
     */
    protected Integer averagingDurationInSeconds = null;
    protected Integer averagingDurationInSamples = null;
  
    
    /**
     * Tri-state flags: null means the setting has not been read or chosen yet.
     * isThresholdingEnabled fills thresholdEnabled lazily. thresholdConfigString is rebuilt by
     * setThresholdingEnabled(true) and sent with the IA command during
     * setInstrumentAdvancedFeatures.
     */
    protected Boolean thresholdEnabled = null;
    protected Boolean thresholdingHysteresisEnabled = null;
    protected Boolean wavesEnabled = null;
    protected StringBuilder thresholdConfigString = new StringBuilder();
    
    /**
     * Replaced by a fresh thread on every startDownload or startDownloadFullMemory call, so
     * shutdown, progress and remaining-time queries act on the most recent download.
     */
    protected SerialInstrumentDataDownloadThread downloadThread = new SerialInstrumentDataDownloadThread(this);
    protected ITransport transport;
    
    /**
     * thresholdingParameter holds MODE, CHANNEL, HLIMIT/LLIMIT as raw integers, HYSCOUNT and
     * POWERSAVESAMPLEPERIOD. wavesParameter holds LOGGER_HEIGHT, WAVES_BURST_LENGTH,
     * SAMPLING_PERIOD_WAVE and SAMPLE_FREQ_TIDE_WAVE. The wave getters treat an empty map as "not
     * read yet" and load it from the instrument.
     */
    protected Map<Thresholding, Object> thresholdingParameter = new EnumMap(Thresholding.class);
    protected Map<WaveConst, Object> wavesParameter = new EnumMap(WaveConst.class);

    /**
     * Public flag that stopDownload sets to true and each start of a download resets to false.
     */
    public boolean stopDownloading = false;

    /**
     * Built from the transport's port in every constructor. If the handler constructor throws
     * IOException, the error is only logged and this field stays null.
     */
    public RBRCommandHandler commandhandler;

    /**
     * Second handler on port 1000 of the same host. Only the first constructor creates it, and
     * only for a network transport on port 23; the pump methods near the end of the class use it.
     */
    public RBRCommandHandler ms310PumpCommandHandler;
    protected ITransport ms310PumpTransport;

    /**
     * Twenty-four entries, one per channel slot, filled by readAutoRangingInformation either from
     * the instrument or as non-switching defaults. readConfigurationTable, hasAutoranging and
     * getSlowestChannelIndex index it directly.
     */
    protected AutoRangingInfo[] autoranginginfo = null;

    /**
     * Copied from the transport at construction and not refreshed afterwards.
     */
    protected Boolean ispublic;
    protected Boolean isConnectedViaNetwork;

    /**
     * True for the first and third constructors. The second constructor takes it as a parameter
     * and passes it on to its L1ServerModel.
     */
    boolean iskeptawake;

    /**
     * Created with 3600 entries each by doPrimarySetup and null before that. storeStreamingData,
     * clearStreamingBuffer and setLoggingEnabled therefore need setup first. Each record is an
     * Object[] whose element 0 is a millisecond timestamp string.
     */
    FixedLengthFIFO<Object[]> streamingBuffer;
    FixedLengthFIFO<Object[]> streamingBatteryVoltageBuffer;

    /**
     * Holds one record per finished wave burst: the burst start time string followed by every
     * collected sample.
     */
    FixedLengthFIFO<Object[]> streamingWaveBurstBuffer;

    // For the instrument being controlled
    protected String model;

    /**
     * The first six characters of the fourth word of the identity reply, set by isConnected or
     * passed to the first constructor.
     */
    protected String serialID;
    protected String instrumentIDString;

    /**
     * firmwareString keeps the reply as sent. firmwareVersion is the same text with X or x
     * replaced by a dot and parsed as a double, and developerVersion records whether an X was
     * present.
     */
    protected String firmwareString;
    protected Double firmwareVersion;
    protected Boolean developerVersion;
    
    /**
     * Byte 0 of the basic configuration table. channels.length, which
     * getNumberOfInstrumentChannels returns, equals it after readConfigurationTable.
     */
    protected Integer numberOfChannels;
    /**
     * Both are set to 1 by readConfigurationTable and changed only through the setMinimul…
     * setters. isPowerAlwaysOnRequired compares a sampling period against these two bounds.
     */
    protected Integer minimumIntegerSamplingPeriod;
    protected Integer minimumIntegerSamplingPeriodWithPowerCycling;

    /**
     * Last value parsed from the C reply. getLoggingSamplingPeriod and setLoggingSamplingPeriod
     * update it, and setInstrumentAdvancedFeatures reads it for the power-always-on decision.
     */
    protected Integer instrSamplePeriod;

    protected Double[] availableSubSecondSamplingRates = { 1.0 };

    /**
     * Last decoded status from the T command, or 0x401 when isSupported is false.
     */
    protected Short state;

    /**
     * One single-character key per channel, taken from byte 5+2i of the basic table, with the bus
     * address from byte 6+2i. getDefaultCalibrationCoefficients matches the addresses against
     * interrogated front-end modules.
     */
    protected String[] channels;
    protected char[] channelAddress;

    /**
     * Indexed by Caps address, 33 entries, null until readInstrumentCapabilities succeeds. Nearly
     * every has… and factoryGet… method indexes it without a null check. capabilitiesBitMask is
     * only built in factory mode.
     */
    protected Integer[] capabilities = null;
    protected RBRInstrCapabilitiesBitmask capabilitiesBitMask = null;

    /**
     * Sized by startDownload to used memory plus header bytes. stopDownload sets it to null, after
     * which transferDownload returns a one-byte array.
     */
    byte[] memoryBuffer;
    
    /**
     * One calibration per channel. Outside factory mode getCalibrationCoefficients returns this
     * cached array once it exists. mostRecentCalDate comes from the first CAL timestamp read, or
     * is set to the time of a successful write.
     */
    protected ICalibration[] calibration;
    protected Date mostRecentCalDate;

    /**
     * getCalibrationHistoryNumberOfEpisodes appends every timestamp it reads; no method in this
     * class clears the list.
     */
    ArrayList<Object> CalHistoryTimeStamp = new ArrayList<Object>();

    /**
     * Time and content of the last sample returned by getSampleAllChannels.
     */
    protected Date lastlivereadingtimestamp = new Date();
    protected Object[] lastlivereading;

    /**
     * Shared by binary and engineering TIM parsing to keep timestamps strictly increasing.
     * Readings stamped 1000, 1000, 1000 and then 2000 ms are stored as 1000, 1166, 1332 and 2000:
     * each repeat adds multiple×166 ms, and a newer time resets multiple to 1.
     */
    protected long previousdatemillis = 0;
    protected int multiple = 1;
    
    /**
     * The same de-duplication as previousdatemillis/multiple, kept separately for BST burst
     * headers so bursts and samples don't shift each other.
     */
    protected long bstPreviousdatemillis = 0;
    protected int bstMultiple = 1;

    /**
     * Byte 0 of the autoranging table, a 1-based channel index. getSlowestChannelIndex treats null
     * as channel 1.
     */
    protected Integer autoslowestchannelindex;

    protected int timetillsleep;

    /**
     * Null until getCalibrationCoefficients has run. It is then true only when the history reply
     * started with CAL, and setCalibrationCoefficients sets it true after a successful write.
     */
    protected Boolean iscalibrated;

    /**
     * Set by startDownload and startDownloadFullMemory from the caller's wish, but forced to false
     * when the transport does not support variable baud.
     */
    protected boolean fullspeeddownload;
    
    /**
     * Set by initHasGenericCard when any channel has the GENERIC key. It makes streamed and
     * fetched engineering values stay strings instead of being parsed as doubles.
     */
    protected boolean hasGenericCard=false;
   
    /**
     * L1ServerModel made by the first two constructors; the first also registers it with the
     * transport. initialise reports found, started and lost events through it.
     */
    public IRBRIntrumentDetection serverLoggerModel;

    /**
     * Sequence checks for wave bursts. Each SEQ record adds 2 to the expected index. A BST header
     * stores the previous burst only if the last SEQ's actual index equals the expected one.
     * Engineering parsing restarts expectation at 1 and binary parsing at 0.
     */
    int expectedEUarySeqNdx = 1;
    int actualEUSequenceNdx = 0;
    int expectedBinSeqNdx = 0;
    int actualBinSequenceNdx = 0;

    /**
     * Lazily set by isMicroSalinometer from the model name prefix.
     */
    protected Boolean isMicroSalinometer = null;
    protected Boolean isFactoryMode = false;

    /**
     * Samples of the burst being collected: raw ints in binary mode, Doubles in engineering mode.
     * burstDate is the de-duplicated time of the BST header that opened the burst.
     */
    ArrayList tmpBurst = new ArrayList<>();
    Long burstDate = null;

    /**
     * The transport's port. The streaming readers and the meta-table polling use it directly,
     * outside commandhandler.
     */
    protected IPortIO portIO;

    /**
     * Raw tables as read by R with IDs 0100, 0400, 0700, 0200 and 0800. The factory write methods
     * rewrite them with a checksum in the last byte before sending.
     */
    protected char[] basic_configuration_table = null;
    protected char[] extended_per_channel_config_table = null;
    protected char[] advancedFeatureBitMask = null;
    protected char[] suppression_mask_table = null;
    protected char[] modem_configuration_table = null;
    protected Integer factorySuppressionDefaults = -1;

    /**
     * Set while the erase-and-start thread of setLoggingEnabled runs. The state methods read them
     * to fake a fixed status reply and to notice when erasing has ended.
     */
    protected Boolean enablingLogger = false;
    protected Boolean finishedErasingMemory = false;

    /**
     * Only one meta-table action is tracked at a time. Each start method replaces the message list
     * and clears metatableActionComplete, and the thread sets the flag again when it ends.
     */
    protected RetrieveMetaTableThread retrieveMetaTableThread;
    protected StoreMetaTableThread storeMetaTableThread;
    protected ConfigureMetaTableThread configureMetaTableThread;
    protected ArrayList<String> metaTableRetrievalStatusMessages;
    protected String metaTable;
    protected Boolean metatableActionComplete = false;

    /**
     * Address being probed by the front-end interrogation thread, readable through
     * factoryGetCurrentPicInterrogationAddress.
     */
    private Integer currentPicInterrogationAddress = null;
    /**
     * Per-channel result of checkIsCalibrationRequired, computed once and then returned unchanged.
     * episodeDates caches the episode timestamps read for it.
     */
    private Boolean[] isCalibrationRequired;
    private ArrayList<Date> episodeDates;
    private CalibrationExpiryCheckThread calibrationExpiryCheckThread;
    private IOProgressEventType calibrationExpiryCheckProgress;

    /**
     * Preference keys read here: FACTORYAUTHENTICATION, the transport name followed by FACTORY,
     * and CHECK_CALIBRATION_EXPIRY.
     */
    final IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();

    /**
     * Filled by FrontEndCommsInterrogation and never cleared. getDefaultCalibrationCoefficients
     * reads it to choose optode defaults by module firmware.
     */
    private ArrayList<InstrEquippedModuleInfo> modules = new ArrayList<InstrEquippedModuleInfo>();
    public Object[] frontEndCards;
    public ArrayList<Object[]> frontEndCardsList;
    /**
     * The interrogation thread clears isPingingEnabled, and only setFSMOKToPing sets it again.
     * finishedInterrogation is false while a scan runs.
     */
    public boolean isPingingEnabled = true;
    public boolean finishedInterrogation = true;
    private FrontEndCommsInterrogation frontEndCommsInterrogation;

    /**
     * Main constructor. Factory mode needs both the global FACTORYAUTHENTICATION preference and
     * the per-transport key. Identity values are taken as given, and a network connection on port
     * 23 also opens and enables the pump channel.
     */
    public RBRPhysicalLogger(ITransport transport, String model, String serialID, Double firmwareVersion) {
	this.transport = transport;
	ispublic = this.transport.isPublic();
	isConnectedViaNetwork = this.transport.isConnectedViaNetwork();
	iskeptawake = true;
	this.model = model;
	this.serialID = serialID;
	this.firmwareVersion = firmwareVersion;
	if (dataStore.getBoolean("FACTORYAUTHENTICATION")) { //$NON-NLS-1$
	    String factoryKey = this.transport.getName() + "FACTORY"; //$NON-NLS-1$
	    isFactoryMode = dataStore.getBoolean(factoryKey);
	} else {
	    isFactoryMode = false;
	}
	serverLoggerModel = new L1ServerModel(this);
	portIO = this.transport.getPortIO();
	this.transport.setAttachedServer(serverLoggerModel);
	try {
	    commandhandler = new RBRCommandHandler(portIO);
	} catch (IOException e) {
	    debugLogger.error(e.getMessage());
	}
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
     * Constructor that leaves model, serialID and firmwareVersion null until isConnected parses
     * them. isSupported and isMicroSalinometer read those fields, so isConnected must succeed
     * before them.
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
     * Factory constructor: the factory flag is given directly and no server model is created or
     * registered.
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
     * Reads fixed-length binary records until the port goes quiet and then parses each one. Every
     * record is checksum-checked; characters 3-5 hold the TIM/SEQ/BST tag, 6-11 the date bytes and
     * 12 onwards 24-bit values. Nothing read at all raises InstrCommNullReturnException, which
     * readStreamingData passes to its caller.
     */
    protected final void readAndStoreBinaryStreamingData()
	    throws InstrCommNullReturnException {

	ArrayList<String> tempStringArray = new ArrayList<String>();
	Long timeStamp = null;

	Object[] data = null;

	Integer numchannel = this.getNumberOfInstrumentChannels();

	// Passed as readFixedLength's second argument. It is 2000 for the first read and 10
	// afterwards, so only the first record is waited for at length and the rest are drained
	// quickly.
	int currentBufferSize = 2000;
	// Record length: a 12-character header, three characters per channel and one trailing
	// character. With 4 channels that is 13 + 12 = 25 characters.
	int TIM_BUFFERSIZE = 13 + numchannel * 3;
	char[] headerBuffer = new char[3];

	String tempBuffer = portIO.readFixedLength(TIM_BUFFERSIZE, currentBufferSize,
		true);
	// Keeps reading until readFixedLength returns null, so one call collects every complete record
	// already waiting.
	while (tempBuffer != null) {

	    // check for ALIGNEMENT
	    int alignement = tempBuffer.indexOf(new String(headerBuffer));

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

		String currentString = itr.next();

		token = currentString.toCharArray();

		// A record that fails the checksum is logged and skipped; the others are still stored.
		if (!RBRUtilities.checksum_check_SingleByte(token)) {
		    debugLogger.error("Checksum failure"); //$NON-NLS-1$
		    continue;
		}

		// keep timestamp in millis from 1970;
		tBuff = RBRUtilities.getSubCharArray(token, 6, 12);
		// The three tag characters select the record type. An unknown tag yields null, and the
		// record is skipped as misaligned.
		RuskinTimestamp timestamp = RuskinTimestamp.get(currentString.substring(3, 6));
		if (timestamp == null) {
		    debugLogger.fatal("misaligned binary stream reading");
		    
		    continue;
		}
		
		switch (timestamp)
		{
		    case TIM:
		       
			trace.append("---TIM--- "); //$NON-NLS-1$
			try {
			    // De-duplicated as described at previousdatemillis. If the date cannot be
			    // converted, timeStamp keeps the previous record's value.
			    timeStamp = (RBRUtilities.ConvertRBRBinarDateToDate(tBuff)).getTime();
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
			
			// numberOfChannels and channels.length are equal after readConfigurationTable, so the
			// array holds the timestamp plus one value per channel.
			data = new Object[numberOfChannels + 1];
				
			data[0] = timeStamp.toString();
			
			// read value
			for (int i = 0; i < numberOfChannels; i++) {
			    // Values are big-endian 24-bit: bytes 0x01 0x86 0xA0 give 65536 + 34304 + 160 =
			    // 100000.
			    value = (token[12 + i * 3] << 16) + (token[13 + i * 3] << 8)
				    + token[14 + i * 3];

			    data[i + 1] = value;
			}

			storeStreamingData(data, null);
			break;

		    case SEQ:
			// Each SEQ raises the expected index by 2; the actual index is the big-endian word in
			// bytes 6-7.
			trace.append("SEQ" + (expectedBinSeqNdx += 2) + ":");
			actualBinSequenceNdx = ((token[6] << 8) + token[7]);
			debugLogger.trace("SEQ index expected: " + expectedBinSeqNdx + ", actual: " + actualBinSequenceNdx);
			trace.append((actualBinSequenceNdx) + " ");

			// Each SEQ record carries two 24-bit samples at offsets 12 and 15.
			int value1 = (token[12] << 16) + (token[13] << 8) + token[14];
			int value2 = (token[15] << 16) + (token[16] << 8) + token[17];

			    // Samples are only collected after a BST header has opened a burst; SEQ records
			    // seen before that are dropped.
			    if (tmpBurst.size() > 0) {
				tmpBurst.add(value1);
				tmpBurst.add(value2);
			    }
			break;

		    case BST:
			
			debugLogger.trace("SEQ index expected: " + expectedBinSeqNdx + ", actual: " + actualBinSequenceNdx);
			// A BST header closes the previous burst. The burst is stored only if it has samples
			// and the last SEQ index matched the expected count, so a burst with a gap is
			// discarded.
			if ((expectedBinSeqNdx == actualBinSequenceNdx)&&(tmpBurst.size()>0)){
			    debugLogger.error("Finished last BST, collected: " + tmpBurst.size() + " burst samples");
			    //store last burst
			    storeWaveBurst(burstDate, tmpBurst);	
			}
			
			//...clean up
			tmpBurst.clear();
			// Cleared and reset for the burst that starts with this header.
			expectedBinSeqNdx = 0;
			//...prepare for next wave
			trace.append("!!BST!! ");
			
			/*
			 * Starts a new wave burst
			 */
			try {
				// The burst time uses its own de-duplication counters, so bursts and ordinary
				// samples don't push each other's times.
				timeStamp = RBRUtilities.ConvertRBRBinarDateToDate(tBuff).getTime();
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
			
			// The BST header itself carries the first two samples of the new burst.
			burstDate = timeStamp;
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
	    // An empty read is taken as a lost instrument and reported by exception, which the
	    // streaming loop can use to stop.
	    debugLogger.warn("There are no values in the streaming buffer...instrument disconnected ");
	throw new InstrCommNullReturnException ("No data in the buffer");
	}
}

	
	/**
	 * Reads engineering-unit streaming lines (TIM, SEQ and BST records) from
	 * the serial port and stores them in the streaming and wave burst buffers.
	 * @throws InstrCommNullReturnException if no data was read or a line
	 * could not be parsed
	 */
	protected final void readAndStoreEngineeringStreamingData() throws InstrCommNullReturnException{
		// Lines are collected first and parsed afterwards, so a parse failure partway through
		// still leaves the earlier records of this batch stored.
		ArrayList<String> streamingData = new ArrayList<String>();

		Long streamingDate = null;

		Object[] streamingBatteryVoltage = null;

		Integer numberOfInstrumentChannels = getNumberOfInstrumentChannels();

		// read matching lines until a read times out; once something
		// has been read, the timeout drops to 10ms
		boolean keepgoing = true;
		int timeoutInMs = 2000; 
		while(keepgoing){
			// Each match is one whole line starting with TIM, BST or SEQ and ending with " FET"
			// and CRLF.
			String[] temparray = portIO.readRegExps(
					"((TIM|BST|SEQ) .* FET)\r\n" , timeoutInMs);
			// null means the read timed out with nothing matched, which ends collection.
			if (temparray != null){
				streamingData.addAll(Arrays.asList(temparray));
				timeoutInMs = 10;
			} else{
				keepgoing = false;
			}
		}

		Object[] streamingdata;
		StringBuffer marker = new StringBuffer();
		String[] splitDataArray;
		if (streamingData.size() > 0){
			Iterator itr = streamingData.iterator();
			// Read all the streaming data until the iterator runs out
			while (itr.hasNext()){
				String rbrNativeResponse = (String)itr.next();

				try{
					splitDataArray = null;
					// Fields are split on single spaces. A line "TIM <date> 12.5 3.25 FET" gives
					// [0] TIM, [1] the date, [2] 12.5, [3] 3.25 and [4] FET.
					splitDataArray = rbrNativeResponse.split(" ");

					debugLogger.trace("collected reading: "+ rbrNativeResponse);
					switch( RuskinTimestamp.get(splitDataArray[0])){ 
					case TIM:
						streamingDate = RBRUtilities.convertRBRStringToDate(
								splitDataArray[1]).getTime();

						// Same de-duplication and same counters as the binary TIM path, so
						// switching modes keeps times increasing.
						if (streamingDate <= previousdatemillis) {
							streamingDate = streamingDate + multiple*166;
							multiple++;        
						} 
						else {
							previousdatemillis = streamingDate;
							multiple = 1;
						}

						streamingdata = new Object[numberOfInstrumentChannels + 1];
						debugLogger.info("adding value at date " + streamingDate +"::"+ previousdatemillis);
						streamingdata[0] = streamingDate.toString();

						// The battery value is read from field 2+n+1; with 2 channels that is
						// field 5. If it cannot be parsed, the error is logged and the voltage
						// value stays null.
						if(isBatteryVoltageDuringRealtimeEnabled()){
							streamingBatteryVoltage = new Object[2];
							streamingBatteryVoltage[0] = streamingDate.toString();
							try {
								streamingBatteryVoltage[1] = 
										new Double(Double.valueOf(splitDataArray[2+numberOfInstrumentChannels+1]));
							}
							catch(NumberFormatException nfe) {
								debugLogger.fatal("failed to read BV value from " + splitDataArray[2+numberOfInstrumentChannels+1]);
							}
						}

						for (int position = 0; position < numberOfInstrumentChannels; position++) {
							// a value that cannot be parsed raises an exception
							try {
								// With a generic card the field is kept as text; otherwise it must
								// parse as a double.
								if(hasGenericCard)
									streamingdata[position + 1] = splitDataArray[position + 2];
								else
									streamingdata[position + 1] = 
											new Double(Double.valueOf(splitDataArray[position+2]));
							}
							catch(NumberFormatException nfe) {
								// One unparsable value rejects the whole batch from this point;
								// records already stored remain.
								throw new InstrCommNullReturnException("Could not parse position: " +
										position + " ***" + rbrNativeResponse.trim() + "***");
							}
						}
						storeStreamingData(streamingdata, streamingBatteryVoltage);
						break;
					case SEQ: 
						// The actual SEQ index is the first four hex characters of field 1, so
						// "000A…" gives 10. Fields 2 and 3 are appended even if no BST has opened
						// a burst.
						expectedEUarySeqNdx = expectedEUarySeqNdx + 2;
						actualEUSequenceNdx = Integer.parseInt(splitDataArray[1].substring(0, 4), 16);
						debugLogger.trace("SEQ index expected: " + expectedEUarySeqNdx +
								", actual: " + actualEUSequenceNdx);
						Double sample1 = Double.parseDouble(splitDataArray[2]);
						Double sample2 = Double.parseDouble(splitDataArray[3]);
						tmpBurst.add(sample1);
						tmpBurst.add(sample2);
						break;
					case BST:
						debugLogger.trace("actual expected matching: " + actualEUSequenceNdx +
								":" + expectedEUarySeqNdx + ", tmpBurst.size(): " + tmpBurst.size());
						// Same closing rule as the binary path: a burst is stored only when the
						// last SEQ index equals the expected count.
						if (actualEUSequenceNdx == expectedEUarySeqNdx &&
						tmpBurst.size() > 0) {                               
							debugLogger.error("Finished last BST from time " + burstDate +
									", collected " + tmpBurst.size() + " burst samples");
							storeWaveBurst(burstDate, tmpBurst);
						} 
						tmpBurst.clear();
						// The engineering count restarts at 1, where the binary one restarts at 0.
						expectedEUarySeqNdx = 1; // reset
						marker.append("!!BST!! "); // start of a new burst
						try {
							streamingDate = RBRUtilities.convertRBRStringToDate(splitDataArray[1]).getTime();
							if (streamingDate <= bstPreviousdatemillis) {
								streamingDate = streamingDate + bstMultiple*166;
								bstMultiple++;       
							} 
							else {
								bstPreviousdatemillis = streamingDate;
								bstMultiple = 1;
							}
						} catch (RBRIllegalArgumentException riae) {
							debugLogger.error("Date conversion failure");
						}
						// If the BST date fails to convert, burstDate takes whatever streamingDate
						// last held.
						burstDate = streamingDate;
						double sample1f = Double.parseDouble(splitDataArray[2]);
						double sample2f = Double.parseDouble(splitDataArray[3]);  
						tmpBurst.add(sample1f);
						tmpBurst.add(sample2f);
						break;

					default:
						break;
					}
				}catch(RBRIllegalArgumentException e){
					// A date that cannot be converted anywhere in the batch aborts the rest of it
					// with InstrCommNullReturnException.
					debugLogger.warn("Had trouble parsing the date: "+ e.getMessage());
					//there was something wrong with the data - kick back
					//that this stream may be faulty
					throw new InstrCommNullReturnException("Could not parse serial output");
				}

			}
		}else{
			debugLogger.warn("There are no values in the streaming buffer...instrument disconnected ");
			throw new InstrCommNullReturnException("No data in the buffer");
		}
	}
	/**
	 * This function stores the streaming data object into the streaming data
	 * buffer (a FIFO).
	 * <p>
	 * object[0] is the timestamp, and object[1], object[2] ... onwards
	 * are the data
	 * @param streamingdata
	 */
	protected final void storeStreamingData(Object[] streamingdata, Object[] streamingBV){

		// The FIFO object is itself the lock. getStreamedBatteryVoltages takes the same lock while
		// it scans.
		synchronized(streamingBuffer){
			// add the new streaming record
			streamingBuffer.offer(streamingdata);
		}

		// A battery record is stored only when the instrument has the capability and the
		// start-characteristic bit is set, matching when the engineering parser builds one.
		if(hasBatteryVoltageDuringRealtime() && isBatteryVoltageDuringRealtimeEnabled()){
			synchronized(streamingBatteryVoltageBuffer){
				streamingBatteryVoltageBuffer.offer(streamingBV);
			}
		}

		debugLogger.trace("sbuffer size: " + streamingBuffer.size());

	}
	/**
	 * Copies the burst into a new array, so the caller clearing tmpBurst afterwards doesn't change
	 * the stored record. Element 0 is the start time as a string.
	 */
	protected final void storeWaveBurst(Long timestamp, ArrayList wavedat) {
		Object[] streamingdata = new Object[wavedat.size()+1];
		streamingdata[0] = timestamp.toString();
		for (int wi = 0; wi < wavedat.size(); wi++) {
			streamingdata[wi+1] = wavedat.get(wi);
		} 
		synchronized(streamingWaveBurstBuffer) {
			streamingWaveBurstBuffer.offer(streamingdata);
		}
		debugLogger.trace("wbuffer size: " + streamingWaveBurstBuffer.size());

	}


	public final void readStreamingData() throws InstrCommNullReturnException{
		// The choice uses the locally held start characteristics, not a fresh query, so it follows
		// the last value read or set.
		if(isBinaryOutputStreamingEnabled())
			readAndStoreBinaryStreamingData();
		else
			readAndStoreEngineeringStreamingData();
	}

	/**
	 * Stops the download thread before disconnecting, so it does not keep using a closed port. On
	 * a network link, the pump channel and the main transport are also shut down.
	 */
	public void shutdown() {
		debugLogger.warn("Instrument shutdown");
		// shutdown the download thread for this instrument
		downloadThread.shutdown();
		// shutdown the transport layer that the instrument
		// was using
		transport.disconnectInstrument();

		// shutdown all network objects
		if(isConnectedViaNetwork){
			if (ms310PumpTransport != null){
				ms310PumpTransport.disable();
				ms310PumpTransport = null;
			}

			if (transport.isEnabled())
				transport.shutdown();
		}
	}
	public Boolean isConnected() {
		String instrumentString = null;
		try {
			// Every communication failure is turned into an empty reply, so the method answers
			// false instead of throwing.
			instrumentString = commandhandler.command_A(2);
		} catch (InstrCommNoAnswerException icnae) {
			// failed to establish instrument connection
			instrumentString = "";
		} catch (InstrCommIOException icioe) {
			// IO exception
			debugLogger.error(icioe.getMessage());
			instrumentString = "";
		} catch (InstrCommNullReturnException icnre) {
			// null return exception
			instrumentString = "";
		} catch (InstrCommUnknownCommandException icuce) {
			debugLogger.error(icuce.getMessage());
			instrumentString = "";
		} catch (InstrCommBusyException icube) { 
			// instrument is busy
			debugLogger.error(icube.getMessage());
			instrumentString = "";
		}

		// readInstrumentNameDetails decides whether the reply is an identity line. After commas
		// are removed, words 1, 2 and 3 are model, firmware and serial. For "A M1 6X43 0123456",
		// model is M1, serial 012345, developerVersion true and firmwareVersion 6.43.
		if ( transport.getSearchClass().readInstrumentNameDetails(instrumentString) ) {
			instrumentString = instrumentString.replace(",", "");
			String[] splitStr = instrumentString.split(" ");
			model = splitStr[1];
			serialID = splitStr[3].substring(0, 6);
			firmwareString = splitStr[2];
			developerVersion = splitStr[2].toUpperCase().contains("X");
			splitStr[2] = splitStr[2].toUpperCase().replace("X", ".");
			firmwareVersion = Double.parseDouble(splitStr[2]);
			return true;
		}
		return false;
	}

	//----------------------------------------------------------------------
	// CONFIGURATION TABLE RELATED FUNCTIONS (UPPER IO)
	//----------------------------------------------------------------------

	/**
	 * Reads the autoranging configuration information.
	 * <p>
	 * This must be run before the configuration table is read.
	 * <p>
	 * This command re-reads everything.
	 * @throws InstrCommException 
	 */
	protected void readAutoRangingInformation() throws InstrCommException{
		/** char[] that holds the pure auto-ranging table
		 */
		char[] autorangingtable = null;

		try{
			// Table 0500: byte 0 is the slowest channel index and bytes 1-24 hold one settings
			// byte per channel.
			autorangingtable = commandhandler.command_R_CharArray("0500");
		} catch(InstrCommException ice){
			// On a read failure all 24 entries are set to non-switching defaults before the
			// exception is rethrown. readConfigurationTable can then run even though this read
			// failed.
			debugLogger.warn("Unable to read AutoRangingInformation from logger - assuming it is not capable: "+ ice.getMessage());
			// set up autoranging as no autoranging capable.
			autoranginginfo = new AutoRangingInfo[24];
			for (int i = 0; i < 24; i++){
				// assume no autoranging
				autoranginginfo[i] = new AutoRangingInfo();
			}
			throw ice;
		}
		if(autorangingtable != null){
			// no error thrown - finish reading in data
			autoslowestchannelindex = (int)autorangingtable[0];

			autoranginginfo = new AutoRangingInfo[24];
			for (int i = 0; i < 24; i++){
				autoranginginfo[i] = new AutoRangingInfo(autorangingtable[i+1]);
			}
		}
		else{
			// something is wrong, log it.
			debugLogger.warn("Unable to reading AutoRangingInformation from logger");
		}
	}
	
	/**
	 * Reads a particular channel on the autoranging gain
	 * @param channelIndex
	 * @return
	 */
	public final Integer getAutoRangingFixedgain(int channelIndex){
		// channelIndex must be 0-23 and readAutoRangingInformation must have filled the array;
		// there is no range check.
		return autoranginginfo[channelIndex].getFixedGain();
	}
	
	/**
	 * Reads a particular channel on its autoranging gain switching mode
	 * @param channelIndex
	 * @return
	 */
	public final Integer getAutoRangingGainSwitchingMode(int channelIndex){
		return autoranginginfo[channelIndex].getGainSwitchingModeValue();
	}
	
	/**
	 * Reads a particular channel on its autoranging sensor type
	 * @param channelIndex
	 * @return
	 */
	public final Integer getAutoRangingSensorType(int channelIndex){
		return autoranginginfo[channelIndex].getSensorTypeValue();
	}
	
	/**
	 * Sets the instruments (RAM memory only) autoranging fixed-gain parameter
	 * for the specified channel
	 * <p>
	 * Should only be performed if the instrument has autoranging capability.
	 * @param channelIndex
	 * @param gainIndex - the gain index for the specific channel.
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public void setAutoRangingFixedgain(int channelIndex, int gainIndex) throws InstrCapabilityUnsupportedException{
		// Only the cached entry changes. The instrument receives it later through
		// writeAutorangingInformation or setInstrumentAdvancedFeatures. Outside factory mode,
		// hasAutoranging needs at least one switching channel already present.
		if (!hasAutoranging()){
			throw new InstrCapabilityUnsupportedException("This instrument does not support Autoranging.");
		}
		autoranginginfo[channelIndex].setNumericFixedGain(gainIndex);
	}

	/**
	 * Sets the instruments (RAM memory only) autoranging gain-switching mode 
	 * for the specific channel
	 * @param channelIndex
	 * @param mode - index into AutoRangingInfo.GainSwitchingMode
	 * @throws InstrCapabilityUnsupportedException
	 */
	public void setAutoRangingGainSwitchingMode(int channelIndex, int mode) throws InstrCapabilityUnsupportedException{
		if (!hasAutoranging()){
			throw new InstrCapabilityUnsupportedException("This instrument does not support Autoranging.");
		}
		// mode is an ordinal into GainSwitchingMode, so a value past the last constant throws
		// ArrayIndexOutOfBoundsException.
		autoranginginfo[channelIndex].setGainSwitchingMode(AutoRangingInfo.GainSwitchingMode.values()[mode]);
	}
	/**
	 * Sets the instruments (RAM memory only) autoranging sensor type for the specific channel.
	 * <p>
	 * The sensor type enums are:
	 * <ol>
	 * <li>0: 		NON_SWITCHING
	 * <li>1: 		TURBIDITY
	 * <li>2: 		FLUORESCENCE
	 * </ol>
	 * @param channelIndex
	 * @param mode - 0: Non switching, 1: turbidity, 2: fluorescence
	 * @throws InstrCapabilityUnsupportedException
	 */
	public void setAutoRangingSensorType(int channelIndex, int mode) throws InstrCapabilityUnsupportedException{
		if (!hasAutoranging()){
			throw new InstrCapabilityUnsupportedException("This instrument does not support Autoranging.");
		}
		autoranginginfo[channelIndex].setSensorType(AutoRangingInfo.SensorType.values()[mode]);
	}

	/**
	 * Read the modem configuration table.
	 * Calling this function re-reads the table from the logger.
	 * If no table has been read, a zero-filled table is used.
	 * @throws InstrCommException 
	 */
	public synchronized void readModemConfigurationTable() throws InstrCommException {
		// Get the modem configuration table
		try{
			// A read failure is logged, not thrown. A table read earlier is kept, and only a table
			// never read becomes six zero bytes, so the porch getters then return 0.
			modem_configuration_table = commandhandler.command_R_CharArray("0800");
		} catch(InstrCommException ice){
			debugLogger.error(ice.getMessage());
		}
		if(modem_configuration_table == null){
			// and if we fail, then the table is assumed to have
			// never been read.   
			modem_configuration_table = new char[6];
			for(int i = 0; i < modem_configuration_table.length; i++){
				modem_configuration_table[i] = 0;
			}
			return;
		}
	}

	/**
	 * Return front porch time in millisecond
	 * Note: valid only after the instrument returns
	 * a modem configuration table
	 * @return front porch
	 */
	public Integer getModemFrontPorch(){
		// Front porch is a little-endian 16-bit count of 5 ms steps. Byte 0 = 0x10 and byte 1 =
		// 0x00 give 16 × 5 = 80 ms.
		return (((short)modem_configuration_table[1] << 8 ) |((short)modem_configuration_table[0] & 0xff)) * 5;
	}
	/**
	 * Return back porch time in millisecond
	 * Note: valid only after the instrument returns
	 * a modem configuration table
	 * @return back porch
	 */
	public Integer getModemBackPorch(){
		return (((short)modem_configuration_table[3] << 8 ) | ((short)modem_configuration_table[2]& 0xff)) * 5;
	}
	/**
	 * Return Active level of the modem
	 * Note: valid only after the instrument returns
	 * a modem configuration table
	 * @return modem active level
	 */
	public Integer getModemActiveLevel(){
		// Active level is bit 0 of byte 4, and the inactive level below is bit 1.
		// factorySetModemDTRLevels writes the same two bits.
		return ((short)modem_configuration_table[4] ) & 0x01;
	}
	/**
	 * Return the Inactive level of the modem
	 * Note: valid only after the instrument returns
	 * a modem configuration table
	 * @return modem inactive level
	 */
	public Integer getModemInactiveLevel(){
		return ((short)modem_configuration_table[4] >> 1) & 0x01;
	}

	/**
	 * Read the configuration table from the instrument
	 * This must be run after readAutoRangingInformation 
	 * since it contains information used in reading and 
	 * constructing the channel information.
	 * <p>
	 * It is not automatically read on calling readAutoRangingInformation.
	 * @throws InstrCommException 
	 */
	protected synchronized void readConfigurationTable() throws InstrCommException{
		// The first autoranging entry is checked because the loop below reads each channel's
		// sensor type from autoranginginfo.
		if(autoranginginfo[0] == null){
			throw new InstrCommException("Must read autoranging information prior to configuration table");
		}
		basic_configuration_table = commandhandler.command_R_CharArray("0100");

		// Example: bytes 1 = 0x2C and 2 = 0x01 give 300 × 10 = 3000 ms latency. Bytes 3-4 = 0x0A
		// 0x00 give 10 × 100 = 1000 ms conversion delay.
		instrSampleLatency = 	((short)basic_configuration_table[2] << 8
				| (short)basic_configuration_table[1] & 0xFF) * 10;
		instrSampleConversationDelay = 	((short)basic_configuration_table[4] << 8
				| (short)basic_configuration_table[3] & 0xFF ) * 100;
		numberOfChannels = (int)basic_configuration_table[0];


		channels = new String[numberOfChannels];
		channelAddress = new char[numberOfChannels];
		debugLogger.debug("instrument channels: ");
		for (int i = 0; i < numberOfChannels; i++){
			channels[i] = Character.toString(basic_configuration_table[(i*2) + 5]);
			channelAddress[i] =	basic_configuration_table[(i*2) + 6];
			// For channels already marked as switching, the sensor type is set from the channel
			// key: fluorometry keys become type 2 and turbidity becomes type 1. Other keys keep
			// what the table said.
			if (autoranginginfo[i].getSensorType() != AutoRangingInfo.SensorType.NON_SWITCHING){
				try{
					// make sure the sensor type setting is correct for fluorometry or turbidity
					if ((channels[i].equals(ChannelKeyEnum.FLUOROMETRY_UV.getKey())) ||
							(channels[i].equals(ChannelKeyEnum.FLUOROMETRY_PHYCOERYTHRIN.getKey())) ||
							(channels[i].equals(ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey())) ||
							(channels[i].equals(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey()))){
						// set the sensortype to fluorometry for this channel
						setAutoRangingSensorType(i, 2);
					}
					if ((channels[i].equals(ChannelKeyEnum.TURBIDITY.getKey()))){
						// set the sensortype to turbidity for this channel
						setAutoRangingSensorType(i, 1);
					}
				}
				catch(InstrCapabilityUnsupportedException icue){
					debugLogger.error(icue.getMessage());
				}
			}
		}

		// Both minimum periods are 1, so isPowerAlwaysOnRequired is false for every period until a
		// setter raises the power-cycling minimum.
		minimumIntegerSamplingPeriod = 1;
		minimumIntegerSamplingPeriodWithPowerCycling = 1;
	}

	/**
	 * Sets hasGenericCard to true when any channel key is GENERIC. It only sets false when
	 * channels is still null; otherwise an earlier true value is kept.
	 */
	protected void initHasGenericCard(){
		Object channels[] = getInstrumentChannels();

		if (channels == null){
			//not ready yet.  Return
			hasGenericCard = false;
			return;
		}

		// actually look for the GENERIC key in the
		// list of channels
		for (int i = 0; i < channels.length; i++){
			if (channels[i].equals(ChannelKeyEnum.GENERIC.getKey())){
				hasGenericCard = true;
				break;
			}
		}
	}


	/**
	 * Read the advanced feature bitmask table.
	 * <p>
	 * If it cannot read this information, then it throws an exception
	 * detailing the exception.
	 * @throws InstrCommException 
	 */
	protected synchronized void readAdvancedFeatureConfigTable() throws InstrCommException{
		try{
			advancedFeatureBitMask = commandhandler.command_R_CharArray("0700");
		} catch(InstrCommException ice){
			throw ice;
		}
	}

	/////////////////////////////////////////////////////////////
	// Advanced Feature - Special - WRITING Status
	// -------------------------------
	//      WRITE THESE WITH GREAT CARE.
	//      INTENDED FOR USE BY PRODUCTION
	//
	/////////////////////////////////////////////////////////////
	/**
	 * This function writes the advanced feature bitmask to the
	 * instrument, with a freshly calculated checksum.
	 */
	public synchronized void factoryWriteAdvancedFeatureConfigTable(){
		// The checksum is computed over all five bytes with byte 4 zeroed first, so the old
		// checksum doesn't affect the new one. An S0700 request with length 05 is sent, and the
		// five bytes follow only if that is ACKed. Failures are only logged.
		try {

			String rbrNativeResponse;
			// calculate the checksum and store it in the table
			advancedFeatureBitMask[4] = (char) 0x00;
			int checksum = RBRUtilities.calculateChks( new String( advancedFeatureBitMask ) );

			advancedFeatureBitMask[4] = (char) (checksum & 0xFF);
			// single character ACK OK
			rbrNativeResponse = commandhandler.command_S("0700","05");

			if(rbrNativeResponse.charAt(0) == RBRCommandHandler.ACK_OK){
				rbrNativeResponse = commandhandler.genericCommand(                        
						RBRUtilities.getSubCharArray(advancedFeatureBitMask, 0, 5),
						1,
						200, 1);
			}
			if(rbrNativeResponse.charAt(0) != RBRCommandHandler.ACK_OK){
				debugLogger.error("ACK OK in response to S0700XX failed");
				debugLogger.error("Unable to write Advanced feature settings to instrument: ACK OK in response to S0700XX failed");
			}
		}   
		catch (InstrCommException ice) {                
			debugLogger.error("Unable to write Advanced feature settings to instrument: " + ice);
		}
		catch (RBRIllegalArgumentException iae){
			debugLogger.error("Unable to write Advanced feature settings to instrument: " + iae);            
		}
	}

	/**
	 * Set whether an instrument has a Serial streaming interface.
	 * @param enable - true to enable the serial interface, false to disable it
	 */
	public synchronized void factorySetHasGenericSerial(Boolean enable){
		if (enable){
			// Bit 1 of byte 0 marks the serial interface. The ASCII bits 2 and 3 are then set to
			// match, as factorySetAsciiData describes.
			advancedFeatureBitMask[0] = (char)RBRUtilities.setBit(advancedFeatureBitMask[0], 1);
		}
		else{
			advancedFeatureBitMask[0] = (char)RBRUtilities.clearBit(advancedFeatureBitMask[0], 1);
		}

		// make sure bit 2 and 3 are set in the default manner
		factorySetAsciiData(enable);
	}

	/**
	 * Set whether an instrument has ASCII output.
	 * @param enable - true to enable ASCII interface, false to disable it
	 */
	protected synchronized void factorySetAsciiData(Boolean enable){
		// Enabling clears bit 2 and sets bit 3; disabling does the opposite, so exactly one of the
		// two is set. Only the local table changes until factoryWriteAdvancedFeatureConfigTable
		// sends it.
		if (enable){
			// set to 0
			advancedFeatureBitMask[0] = (char)RBRUtilities.clearBit(advancedFeatureBitMask[0],2);
			// and to 1
			advancedFeatureBitMask[0] = (char)RBRUtilities.setBit(advancedFeatureBitMask[0],3);
		}
		else{
			advancedFeatureBitMask[0] = (char)RBRUtilities.setBit(advancedFeatureBitMask[0],2);
			advancedFeatureBitMask[0] = (char)RBRUtilities.clearBit(advancedFeatureBitMask[0],3);
		}
	}



	/**
	 * Read the extended per channel configuration table from the instrument
	 * Calling this function essentially rereads and updates the table
	 * @throws InstrCommException 
	 */
	protected synchronized void readExtendedPerChannelConfigTable() throws InstrCommException{
		try{
			extended_per_channel_config_table = commandhandler.command_R_CharArray("0400");
		} catch(InstrCommException ice){
			throw ice;
		}
	}	
	
	/**
	 * @return true if the instrument has a battery which can be read
	 * <p>
	 * Note: the instrument must be read prior to testing this function
	 */
	public final synchronized Boolean hasBatteryVoltage(){
		// Needs capabilities to have been read; there is no null check.
		if (capabilities[Caps.BATTERY.Address()] > 0){
			return true;
		}
		else
			return false;
	}

	/**
	 * @return true if the instrument has a minimum windows version requirement
	 * <p>
	 * Note: the instrument capabilities must be read prior to testing this function
	 */
	public final synchronized Boolean hasMinimumWinVersionRequired(){
		if (capabilities[Caps.WINDOWS.Address()] == 0){
			return false;
		}
		else return true;
	}
	/**
	 * @return the minimum version of Windows required to make this
	 * instrument work correctly, read with the IW command
	 * @throws InstrCapabilityUnsupportedException
	 * @throws InstrCommException
	 */
	public Double getMinimumWinVersionRequired()
	throws InstrCapabilityUnsupportedException, InstrCommException{
		if (!hasMinimumWinVersionRequired()){
			throw new InstrCapabilityUnsupportedException(
					"Instrument does not support the feature: Minimum RBR" +
					" Windows s/w Version Required ");
		}
		Double windowsVersionDbl = 0.0;
		String rbrNativeResponse;
		try{
			// Every specific communication exception is rewrapped as a plain InstrCommException
			// carrying the original text.
			rbrNativeResponse = commandhandler.command_IW();
		} catch (InstrCommNullReturnException icnre){ 
			throw new InstrCommException(icnre.toString());
		} catch (InstrCommNoAnswerException icnae){
			throw new InstrCommException(icnae.toString());
		} catch (InstrCommUnknownCommandException icuce) {
			throw new InstrCommException(icuce.toString());
		} catch (InstrCommBusyException icube){
			throw new InstrCommException(icube.toString());
		} catch (InstrCommIOException icioe){
			throw new InstrCommException(icioe.toString());
		}

		// Character 0 is the major digit and characters 2-3 the minor part: a reply "3.05" gives 3
		// + 5/100 = 3.05.
		String major = rbrNativeResponse.substring(0,1);
		String minor = rbrNativeResponse.substring(2,4);

		windowsVersionDbl = Integer.parseInt(major) + Integer.parseInt(minor)/100.0;
		return windowsVersionDbl;
	}

	/**
	 * @return the battery voltage of the logger in mV, mapped from the
	 * two hex digits at the start of the ID command response.
	 * 
	 * @throws InstrCommException
	 * @throws InstrCapabilityUnsupportedException 
	*/
	public final synchronized Integer getBatteryVoltage()
	throws InstrCommException, InstrCapabilityUnsupportedException {

		if (!hasBatteryVoltage()){
			throw new InstrCapabilityUnsupportedException("This model cannot report the battery voltage");
		}

		String rbrNativeResponse = commandhandler.command_ID();

		Integer batteryVoltageInt = 0;
		Float batteryVoltageFlt = 0.0f;
		// extracting the details specific to the battery voltage range -
		// hex from 00 to FF 
		try{
			// Only the first two characters of the ID reply are used, as a hex byte from 00 to FF.
			batteryVoltageInt = Integer.valueOf(
					rbrNativeResponse.substring(0,
							2), 16);
		}catch(NumberFormatException nfe){
			throw new InstrCommException("[getBatteryVoltage] - " +
					"String conversation failed: " + nfe.toString());
		}

		// linear mapping from the hex value to volts, then to mV
		batteryVoltageFlt = (batteryVoltageInt * 0.0816485f + 0.25417f) * 1000.0f;
		// For example 0x80 = 128 gives (128 × 0.0816485 + 0.25417) × 1000 = 10704.178, truncated
		// to 10704 mV.
		return batteryVoltageFlt.intValue();
	}

    // =============================================================================
	// =             RTC TIME COMMANDS
	// =============================================================================
	/**
	 * @return The current time of the connected device
	 * @throws InstrCommException
	 */
    public final synchronized Date  getTime() throws InstrCommException {
        String timeString = null;
        Date rv = null;
        
        try {
        	// A failure here is logged as a lost instrument and rethrown unchanged.
        	timeString = commandhandler.command_B();
        } catch (InstrCommException e) {
        	debugLogger.warn(e.getMessage());
        	debugLogger.warn("This code might need to be maintained...");
        	debugLogger.error("INSTRUMENT LOST");
        	throw e;
        }
        try {
			// A reply that cannot be converted is reported with its raw text in the exception
			// message.
			rv = RBRUtilities.convertRBRStringToDate( timeString);
		} catch (RBRIllegalArgumentException e) {
			timeString = "Garbled response: "+timeString+ " "+e.getMessage();
			debugLogger.error(timeString);
			throw new InstrCommException(timeString);
		}
        return rv;
    }
    
    public final synchronized Date  getLoggingStartTime() throws InstrCommException {
        String timeString = null;
        Date rv = null;
        
        try {
            timeString = commandhandler.command_D();
			rv = RBRUtilities.convertRBRStringToDate( timeString);
		} catch ( RBRIllegalArgumentException e) {
			throw new InstrCommException("Garbled response: "+timeString);
			
		}
        return rv;
    }

    public final synchronized  Date  getLoggingEndTime() throws InstrCommException{
        String timeString = null;
        Date rv = null;
        
        try {
            timeString = commandhandler.command_E();
    		rv = RBRUtilities.convertRBRStringToDate(timeString);

		} catch ( RBRIllegalArgumentException e) {
			throw new InstrCommException("Garbled response from instrument: "+timeString);
		}
        return rv;
    }

    public final synchronized Integer getLoggingSamplingPeriod() throws InstrCommException  {
        String rv = null;
        try {
            rv = commandhandler.command_C();
            // Besides returning the period, this refreshes the cached instrSamplePeriod.
            instrSamplePeriod =RBRUtilities.convertRBRSampleRateStringtoDate(rv);
		} catch ( RBRIllegalArgumentException e) {
			throw new InstrCommException("Garbled response from instrument: "+rv);
		}
		return instrSamplePeriod;
    }

    // =============================================================================
	// =            RTC TIME COMMANDS
	// =============================================================================
	/**
	 * Sets the RTC time of the connected device to the indicated date. 
	 * @param date The time to set 
	 * @throws InstrCommException
	 * @throws RBRIllegalArgumentException
	 */
	
    public final synchronized void setTime(Date date) throws InstrCommException, RBRIllegalArgumentException {
        // The clock is read before the J command, only for the log. That extra B exchange can
        // itself throw before anything is written.
        debugLogger.info("setTime:  current "+getTime()+ " new: "+date);
    	
        LocalDateTime localTime = new LocalDateTime(date);
        
        
        debugLogger.info("LocalDateTime: "+localTime);
        
    	// The date goes through convertDatetoRBRString, while the start and end setters go through
    	// LocalDateTime. The B read that follows only surfaces a garbled reply as an exception;
    	// its value is not compared.
    	this.commandhandler.command_J( RBRUtilities.convertDatetoRBRString(date));
    	
    	// Validation here...
    	@SuppressWarnings("unused")
		Date result = getTime();
    }
    
    public final synchronized  void setLoggingStartTime(Date date) throws InstrCommException  {
        debugLogger.info("setLoggingStarTime: "+date.toString());
        LocalDateTime localTime = new LocalDateTime(date);
    	// L is sent without reading the start time back.
    	this.commandhandler.command_L( RBRUtilities.convertLocalDateTimetoRBRString(localTime));
    	//Need to validate here...
    	debugLogger.warn("No verification that starttime was set correctly yet");
	}
	
    public final synchronized   void setLoggingEndTime(Date date) throws InstrCommException  {
        debugLogger.info("Set End Time: "+date.toString());
		LocalDateTime localTime = new LocalDateTime(date);
        debugLogger.warn("No verification that endtime was set correctly yet");
		this.commandhandler.command_M( RBRUtilities.convertLocalDateTimetoRBRString(localTime));
	}
    
    
    public final synchronized void  setLoggingSamplingPeriod(Integer newSamplingPeriod) throws InstrCommException, RBRIllegalArgumentException, InstrSettingFailedException  {
        debugLogger.info("Set Sample period Time: "+newSamplingPeriod);
        // K is written and the period is then read back with C. A mismatch raises
        // InstrSettingFailedException, and getLoggingSamplingPeriod has already stored the
        // read-back value in instrSamplePeriod.
        this.commandhandler.command_K(RBRUtilities.convertIntegertoRBRSamplePeriodString(newSamplingPeriod));
        int newSamplePeriod = getLoggingSamplingPeriod();
        if(newSamplePeriod!=newSamplingPeriod.intValue()) {
            throw new InstrSettingFailedException("Could not set sample period");
        } else {
        	this.instrSamplePeriod = newSamplePeriod;
        }
	}

    // =============================================================================
	// =              INFORMATION COMMANDS
	// =============================================================================
    public final synchronized String  getInstrumentStateString() throws InstrCommException {
    	try {
    	// For unsupported firmware no T is sent and the state is fixed at 0x401.
    	if (isSupported()) {
   	
    		// While the erase-and-start thread runs, T is not sent and a fixed status reply is
    		// decoded instead.
    		if(!enablingLogger){
    			String rv = commandhandler.command_T();
    			this.state = RBRUtilities.StateStringToShortArgument(rv);   
    		}
    		// Return a false state so that the enable routine stops
    		else{
    			state = RBRUtilities.StateStringToShortArgument("Logger status 7F\r\n");
    		}
    	} else {
    	    this.state = 0x401;
    	}

        return RBRInstrumentState.toRBRStateToString( this.state.shortValue());

    	} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException("Garbled response from instrument: "+state);
			
		}
    	
    }
    
    public final synchronized Short  getInstrumentStateValue() throws InstrCommException{
    	String passState = null;
    	try {
    		Short rv;
    		// T is always sent here, even while enabling, because its reply is what shows whether
    		// erasing has finished.
    		passState = commandhandler.command_T();
    		if (isSupported()) {
    			if(enablingLogger){
    				// While enabling, any reply other than the fixed one sets
    				// finishedErasingMemory and is replaced by the fixed reply. The erase loop in
    				// setLoggingEnabled polls this method and stops once the flag is set.
    				if( !passState.equals("Logger status 7F\r\n")){
    					finishedErasingMemory = true;
    					passState = "Logger status 7F\r\n";
    					rv = RBRUtilities.StateStringToShortArgument(passState);  
    				}
    				else{
    					finishedErasingMemory = false;
    					rv = RBRUtilities.StateStringToShortArgument(passState);
    					}
        		}
    			else{
    				rv = RBRUtilities.StateStringToShortArgument(passState);  
				}
    		} else {
    			rv = 0x401;
			}
    		return rv;
        	} catch (RBRIllegalArgumentException e) {
    			throw new InstrCommException("Garbled response from instrument: "+passState);
    			
    		}catch (InstrCommException ece){
    			
    			throw ece;
    		}
    } 

    public final synchronized RBRInstrumentState getInstrumentState() throws InstrCommException {
        // Decodes the numeric status from getInstrumentStateValue, so it sends T.
        return RBRInstrumentState.hexToState(getInstrumentStateValue().shortValue());
    }
    
    

    /**
     * Get the instrument ID of the device connected.
     * @return The instrument ID string
     * @throws InstrCommException
     */

    
    

    private final synchronized String readIDString() throws InstrCommException {
               try {
        	    // Table 0000 holds the identity string.
        	    instrumentIDString = commandhandler.command_R("0000");

        } catch (InstrCommException e) {
        	throw e;
			
        }
        return instrumentIDString;
    }

    
    public String getInstrumentIDString() throws InstrCommException {
        // The string is read once and cached; later calls don't query the instrument.
        if(instrumentIDString==null){
            instrumentIDString = readIDString();
        }
    	return instrumentIDString; 
    }


    public  Date getMostRecentCalibrationTime() {
        return mostRecentCalDate;
    }
    
    /**
     * Reads the calibration coefficients of every channel from the instrument,
     * falling back to default coefficients for uncalibrated channels.
     * @return The calibration of each channel
     * @throws InstrCommException 
     */
    public synchronized  ICalibration[] getCalibrationCoefficients() throws InstrCommException {
        // Outside factory mode the cached array is returned once read. In factory mode every call
        // reads the instrument again.
        if((calibration!=null) && !isFactoryMode){
           return (calibration);
        } else {
    	   String hasCalHistHex = this.commandhandler.command_V("0000", "00");
    	   // Characters 7-8 of the V reply are a hex packet count, and one is subtracted. A result
    	   // of 0 means no history, so the instrument counts as uncalibrated.
    	   String hasCalHistoryside = hasCalHistHex.substring(7, 9);
           Integer hasCalHisLen = RBRUtilities.hexToInt(hasCalHistoryside, 2).intValue() - 1;
           if(hasCalHisLen  != 0){
	           String calHist_timestamp = this.commandhandler.send_ACK_OK_get();
	           // The history record must start with CAL to count as a calibration. Characters 3-14
	           // hold its date, which is kept only if no date is known yet.
	           if (calHist_timestamp.substring(0, 3).equalsIgnoreCase("CAL")){
	        	   if(mostRecentCalDate==null){
		        	   try {
		        		   mostRecentCalDate =RBRUtilities.convertRBRStringToDate( calHist_timestamp.substring(3,15));
		        	   } catch (RBRIllegalArgumentException e) {
		        		   debugLogger.error(e.getMessage());
		        	   }
	        	   }
		           // The single-character ACK and the put end the history exchange before the
		           // per-channel requests.
		           this.commandhandler.send_ACK_OK_singlecharacter();
		           this.commandhandler.send_ACK_OK_put();
		           iscalibrated = true;
		           
		       } else {
		           this.commandhandler.send_ACK_OK_singlecharacter();
		           this.commandhandler.send_ACK_OK_put();
		           iscalibrated = false;
		       }
	   } else {
		   iscalibrated = false;
	   }
    
            Double[] calcoefs = null;
            this.calibration = new ICalibration[numberOfChannels];
    	    StringBuffer tempcoefs = new StringBuffer();
            for (int i = 0; i < numberOfChannels; i++) {
                int numfits;
                // Channels with the RINKO_DISOLVED_O2 key carry eight 4-byte floats and the others
                // four 8-byte doubles; numfits is the byte width of one value.
                if(channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
                    calcoefs = new Double[8];
                    numfits = 4;
                } else {
                    calcoefs = new Double[4];
                    numfits = 8;
                }
                
                if (iscalibrated) {
                    String scalingInfo_hex;
                    try {
                    	// The second V argument is the 1-based channel number as one hex byte.
                    	scalingInfo_hex = this.commandhandler.command_V("0000", RBRUtilities.toHexStringLSFirstLeadingZeros(i+1, 1));
                	} catch (RBRIllegalArgumentException e) {
                		throw new InstrCommException(e.getMessage());
                	}
                    hasCalHistoryside = scalingInfo_hex.substring(7, 9);
                	Integer hassHasCalHisLen  = RBRUtilities.hexToInt(hasCalHistoryside, 2).intValue() -1;
                	// The coefficients arrive as two 16-byte packets, each requested by an ACK.
                	// Packet k fills slots k × 16/numfits onwards, so doubles land in slots 0-1
                	// and 2-3.
                	if(hassHasCalHisLen>0){
                        for (int k = 0; k < 2; k++) {     
                            char[] chararray1 = null;
                            chararray1=commandhandler.sendAndReceiveFixedLengthRBR(RBRCommandHandler.ACK_OK.toString(), 1000, 16 , 1).toCharArray();
                            tempcoefs.append(chararray1);
                            debugLogger.info("Length of calcoefs: "+chararray1.length);
                            if(channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
                                // 4-byte little-endian floats
                                for (int j = 0; j < 16 / numfits; j++) {
                                    // Bytes are assembled least significant first. For floats,
                                    // bytes 00 00 80 3F give 0x3F800000 = 1.0f. The first
                                    // assignment is shifted fully out by the loop, so only the
                                    // masked bytes remain.
                                    int value = 0;
                                    value = chararray1[j * numfits];
                                    for (int l = numfits - 1; l >= 0; l--) {
                                        value = value << 8 | chararray1[j * numfits + l] & 0xFF;
                                    }
                                    Float a1 = Float.intBitsToFloat(value);
                                    // Going through the float's decimal text keeps the short
                                    // decimal form, so 0.1f becomes 0.1 instead of 0.10000000149.
                                    BigDecimal b1 = new BigDecimal(a1.toString());
                                    calcoefs[k * 16 / numfits + j] = b1.doubleValue();
                                }
                            } else {
                                // 8-byte little-endian doubles
                                for (int j = 0; j < 16 / numfits; j++) {
                                    long value = 0L;
                                    value = chararray1[ j * numfits];

                                    for (int l = numfits - 1; l >= 0; l--) {
                                        value = value << 8 | chararray1[ j * numfits + l] & 0xFF;
                                    }

                                    calcoefs[k * 16 / numfits + j] = Double.longBitsToDouble(value);
                                }
  
                            }

                        }
                        // Each channel's exchange ends with a single ACK and a put before the next
                        // V request.
                        this.commandhandler.send_ACK_OK_singlecharacter();
                        this.commandhandler.send_ACK_OK_put();
                        if(channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
                        	calibration[i] = new RinkoDisolvedOxygenCalibration(calcoefs);
                        }                        
                        else {   
                            //default
                            calibration[i] = new GenericCalibration(calcoefs);
                        }
                 } else {
                	    	// The channel has no coefficient packets, so defaults are used for it
                	    	// and the exchange is ended with a put.
                	    	debugLogger.warn("INSTRUMENT NOT CALIBRATED - Using default calibration coefficients");
                	    	if(channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
               	    			calibration[i] = new RinkoDisolvedOxygenCalibration(getDefaultCalibrationCoefficients(i));
               		       	} else {
               		       		calibration[i] = new GenericCalibration(getDefaultCalibrationCoefficients(i));
               		        }
                    this.commandhandler.send_ACK_OK_put();
                } 
                } else {
                	// Without a CAL record no channel is requested; every channel gets default
                	// coefficients.
                	debugLogger.warn("INSTRUMENT NOT CALIBRATED - Using default calibration coefficients");
                	if(channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
                		calibration[i] = new RinkoDisolvedOxygenCalibration(getDefaultCalibrationCoefficients(i));
                	} else {
                		calibration[i] = new GenericCalibration(getDefaultCalibrationCoefficients(i));
                	}
                }

            } // for
        } // else
        return calibration;
	}

    /**
     * Returns the default calibration coefficients for the channel at the given index.
     * @param i The channel index
     * @return The default coefficients of that channel
     */
    public final synchronized Double[] getDefaultCalibrationCoefficients(int i){
    	// Defaults are looked up by channel key. Any exception, such as an index out of range or
    	// an unknown key, returns the OTHERS coefficients.
    	try{
	    	String channel = channels[i];
	    	debugLogger.error(channel);
	    	// Optode channels with interrogated modules use the module at the same bus address.
	    	// Firmware at or above the switch version selects the key with that version appended.
	    	// An optode channel with no matching module falls through to OTHERS.
	    	if((channel.equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT.getKey())||channel.equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey()))&&(modules.size()>0)){
	    		for(int a=0;a<modules.size();a++){
	    			InstrEquippedModuleInfo module = modules.get(a);
	    			
	    				Integer address = (int)channelAddress[i];
	    				if(module.address == address.intValue()){
	    					if(module.fw_version>=Version.OPTODE_DEFAULT_CALIBRATION_COEFFICIENT_VERSION_SWITCH){
	    						//newer optode firmware uses different default calibration coefficients
	    						return DefaultCalibrationCoefficients.coeffsOfSuffix(channel+Version.OPTODE_DEFAULT_CALIBRATION_COEFFICIENT_VERSION_SWITCH.toString());
	    					}else{
	    						return DefaultCalibrationCoefficients.coeffsOfSuffix(channel);
	    					}
	    				}
	    			
	    		}
	    	}else{
	    		return DefaultCalibrationCoefficients.coeffsOfSuffix(channel);
	    	}
    	}catch(Exception e){
    		return DefaultCalibrationCoefficients.OTHERS.Coefficients();
    	}
    	return  DefaultCalibrationCoefficients.OTHERS.Coefficients();
    }

    public final synchronized Object[] getCalibrationAllEpisode () throws InstrCommException {

    	ArrayList<Object> allEvents = new ArrayList<Object>();
    	Double[] calcoefs = null;
    	char[] chararray1 = new char[16];
    	Object[] calTemp;
    	
    	String hexID;
    	String hasCalHistoryTbHex;
    	String hasCalHistoryElHex;
    	String calHist_timestamp;
    	String scalingCoeffs;
    	String scalingInfo_Hex;
    	
    	int eventLength = 1;
        int calID = 0;
        int elementLen = 0;
        
        // Episodes are read from number 0 upward until the V reply reports no packets. Each result
        // row is the episode date followed by one calibration per channel.
        while (true) {
        	try {
        		hexID = RBRUtilities.toHexStringLSFirstLeadingZeros(calID, 2);
        		hasCalHistoryTbHex = this.commandhandler.command_V(hexID, "00");
        	} catch(InstrCommException e) {
        		debugLogger.error("YUCK - problem here "+e.getMessage());
				throw new InstrCommException("No idea...");
			} catch (RBRIllegalArgumentException e) {
				
				debugLogger.error("Code fault");
				throw new InstrCommException("Code fault");
			}
    		 // Same packet count as elsewhere: the hex characters 7-8 minus one, where 0 or less
    		 // means the episode does not exist.
    		 String hasCalHisLen = hasCalHistoryTbHex.substring(7, 9);
             eventLength = RBRUtilities.hexToInt(hasCalHisLen,2).intValue() - 1;
             debugLogger.debug("Timelen: "+eventLength);
            if (eventLength <= 0)
                break;

        	

        	calcoefs = null;
            calTemp = new Object[channels.length + 1];
            // Characters 3-14 of the first record after the ACK hold the episode date.
            calHist_timestamp = this.commandhandler.send_ACK_OK_get();
            
            try {
                calTemp[0] = RBRUtilities.convertRBRStringToDate( calHist_timestamp.substring(3,15));
			} catch (RBRIllegalArgumentException e) {
				throw new InstrCommException(e.getMessage());
				
			}

			// A second record is read and a put sent, which completes the header exchange before
			// the per-channel V requests.
			scalingCoeffs = this.commandhandler.send_ACK_OK_get();
            this.commandhandler.send_ACK_OK_put();
            for (int i = 0; i < channels.length; i++) {
            	
            	debugLogger.debug("\t**Adding channel "+i);
            	
                int bytess;
                if(channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
                    calcoefs = new Double[8];
                    bytess = 4;
                } else {
                    calcoefs = new Double[4];
                    bytess = 8;
                }
                try {
					scalingInfo_Hex = this.commandhandler.command_V(RBRUtilities.toHexStringLSFirstLeadingZeros(calID, 2) , RBRUtilities.toHexStringLSFirstLeadingZeros(i+1, 1));
				} catch (RBRIllegalArgumentException e) {
					throw new InstrCommException(e.getMessage());
				}
                hasCalHistoryElHex = scalingInfo_Hex.substring(7, 9);
                elementLen  = RBRUtilities.hexToInt(hasCalHistoryElHex, 2).intValue() -1;
                // A channel without packets ends this episode's channel loop, so its slot and
                // later ones stay null in the row.
                if(elementLen<=0)
                    break;

	                for (int k = 0; k < 2; k++) {                	
	                	// Two 16-byte packets per channel, decoded exactly as in
	                	// getCalibrationCoefficients.
	                	chararray1=commandhandler.sendAndReceiveFixedLengthRBR(RBRCommandHandler.ACK_OK.toString(), 350, 16 , 1).toCharArray();
	                    if(channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey()))
	                    {
	                        // 4-byte little-endian floats
	                        for(int j = 0; j < 16 / bytess; j++)
	                        {
	                            int l = 0;
	                            l = chararray1[j * bytess];
	                            for(int m = bytess - 1; m >= 0; m--)
	                                l = l << 8 | chararray1[j * bytess + m] & 0xff;
	
	                            Float.intBitsToFloat(l);                           
	                        	calcoefs[k * 16 / bytess + j] = Float.valueOf(Float.intBitsToFloat(l)).doubleValue();
	                        }
	
	                       
		                  } else{   
			                   // 8-byte little-endian doubles
			                   for(int j = 0; j < 16 / bytess; j++)
			                   {
			                      long l = 0L;
			                      l = chararray1[j * bytess];
			                      for(int m = bytess - 1; m >= 0; m--)
			                          l = l << 8 | chararray1[j * bytess + m] & 0xff;
			                      calcoefs[k * 16 / bytess + j] = Double.longBitsToDouble(l);
			                   }
		                  }  
	                    
	                }

                // One more reply and a put close each channel's exchange.
                this.commandhandler.send_ACK_OK_get();
                this.commandhandler.send_ACK_OK_put();

                if(channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey()))
                    calTemp[i+1] = new RinkoDisolvedOxygenCalibration(calcoefs);
                else
                    calTemp[i+1] = new GenericCalibration(calcoefs);

        	} // end for(int i=0..) loop

            allEvents.add(calTemp);
            debugLogger.debug("\t**Added calibration event "+calID);
            calID++;
        } // while(true)
    	
    	try {
    			// A final put ends the transfer; any failure here is ignored because the rows are
    			// already collected.
    			this.commandhandler.send_ACK_OK_put();
    		} catch (Exception e) {
    		}
 		
    	return allEvents.toArray();

    }
    
    /**
     * Counts the calibration history entries stored on the instrument and
     * collects their timestamps.
     * @return The number of calibration history entries
     * @throws InstrCommException 
     */
    public final synchronized Integer getCalibrationHistoryNumberOfEpisodes() throws InstrCommException {
        String i = "00";
        int j = 0;
        
        boolean flag = false;
        // Episodes are counted from 0 until one reports no packets, and each found episode's date
        // is appended to CalHistoryTimeStamp.
        do {
            if(flag) {
                break;
            }
            int hassHis=0;
            try {
				String calID = RBRUtilities.toHexStringLSFirstLeadingZeros(j, 2);
				String hassCalHistHex= commandhandler.command_V(calID, i);
				String elementlongSide= hassCalHistHex.substring(7, 9);
				 hassHis  = RBRUtilities.hexToInt(elementlongSide, 2).intValue() -1;
			} catch(InstrCommException e) {
				debugLogger.error("YUCK - problem here "+e.getMessage());
				throw new InstrCommException("No idea...");	
			} catch (RBRIllegalArgumentException e) {
				
				debugLogger.error("Code fault");
				throw new InstrCommException("Code fault");
			}
            
			if(hassHis>0) {
			    
                     String time = commandhandler.send_ACK_OK_get();
                try {
					CalHistoryTimeStamp.add(RBRUtilities.convertRBRStringToDate(time.substring(3,15)));
				} catch (RBRIllegalArgumentException e) {
					throw new InstrCommException(e.getMessage());
				}
                commandhandler.send_ACK_OK_get();
                commandhandler.send_ACK_OK_put();
                j++;
                // Episode numbers are sent as two hex bytes, so more than 0xFFFF (65535) episodes
                // stop the count with an exception.
                if(j>0xFFFF){
                	throw new InstrCommException("Max number of calibration history entries reached.");
                }
            } else {
                flag = true;
            }
     
        } while(true);

        debugLogger.debug("Found "+j+" history etries.");
        return j;

    }
	
	
	public final synchronized ICalibration getCalibrationEpisode(Integer episode,Integer chan) 
		throws InstrCommException, InstrCalibrationEpisodeDoesNoteExistException
	{
		char[] chars = new char[16];
		int count = 1;
		Double[] caldata = null;

		int nbpackets = 0;
		String ret = null;
		try
		{
			// Episode number as two bytes and channel as one byte, the channel being 1-based.
			ret = commandhandler.command_V(RBRUtilities.toHexStringLSFirstLeadingZeros(episode,2),RBRUtilities.toHexStringLSFirstLeadingZeros(chan+1,1));
		}
		catch(RBRIllegalArgumentException e)
		{
			throw new InstrCommException(e.getMessage());
		}
		nbpackets = RBRUtilities.hexToInt(ret.substring(7, 9),2).intValue()-1;
		
		// A missing episode or channel is ended with a put and returns null.
		// checkIsCalibrationRequired treats that null as "not in this episode".
		if (nbpackets <= 0) {
			commandhandler.send_ACK_OK_put();
			// void response, no such calibration episode 
			return null;
		}
		int varlength;
		if (channels[chan].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
			caldata = new Double[8];
			varlength=4;
		} else {
			caldata = new Double[4];
			varlength=8;
		}
		for (int i=0; i<2; i++) {
			String message;
			message = commandhandler.sendAndReceiveFixedLengthRBR(RBRCommandHandler.ACK_OK.toString(), 350, 16, 1);
			chars = message.toCharArray();
			if (channels[chan].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
				for (int x=0;x<16/varlength; x++) {
					int finalHView = 0;
					// The chars are cast to byte. The sign-extended first value is shifted out,
					// and the masked bytes build the value least significant first: 00 00 00 00 00
					// 00 F0 3F gives 1.0.
					finalHView = (byte)chars[x*varlength];
					for (int h = varlength-1; h >= 0; h -= 1) {
						finalHView = (finalHView << 8 | (0xff & (byte)chars[x*varlength+h]));
					}
					Float f= Float.intBitsToFloat(finalHView);
					BigDecimal bigDecimalF=new BigDecimal (f.toString());
					caldata[i*16/varlength+x] = bigDecimalF.doubleValue();
				}
			} else {
				for (int x=0;x<16/varlength; x++) {
					long finalHView = 0;
					finalHView = (byte)chars[x*varlength];
					for (int h = varlength-1; h >= 0; h -= 1) {
						finalHView = (finalHView << 8 | (0xff & (byte)chars[x*varlength+h]));
					}
					caldata[i*16/varlength+x] = Double.longBitsToDouble(finalHView);
				}
			}
		}
		// The single ACK and put end the channel's exchange, as in getCalibrationCoefficients.
		commandhandler.send_ACK_OK_singlecharacter();
		commandhandler.send_ACK_OK_put();
		
		//part where data is returned
		
		if (channels[chan].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey()))
			return new RinkoDisolvedOxygenCalibration(caldata);
		else
			return new GenericCalibration(caldata);
	}
	
	public final synchronized Date getCalibrationEpisodeTime(Integer episode) 
		throws InstrCommException, InstrCalibrationEpisodeDoesNoteExistException 
	{
		int nbpackets = 0;
		String ret = null;
		debugLogger.info("Reading episode time for episode: "+episode);
		try {
			// Only the episode header is requested (channel 00). Every failure is turned into an
			// InstrCommException, except the not-existing case below.
			ret = commandhandler.command_V(RBRUtilities.toHexStringLSFirstLeadingZeros(episode,2),"00");
			nbpackets = RBRUtilities.hexToInt(ret.substring(7, 9),2).intValue()-1;
		} catch (InstrCommException e) {
			debugLogger.error("YUCK - problem here "+e.getMessage());
			throw new InstrCommException("No idea...");
		} catch (RBRIllegalArgumentException e) {
			debugLogger.error("Code fault");
			throw new InstrCommException("Code fault");
		}
		catch (Exception e)
		{
			debugLogger.error(e.getMessage());
			throw new InstrCommException(e.getMessage());
		}
		// No packets means no such episode. A put ends the exchange, and the dedicated exception
		// lets callers stop their scans.
		if (nbpackets<=0)
		{
			commandhandler.send_ACK_OK_put();
			debugLogger.error("Calibration episode does not exist");
			throw new InstrCalibrationEpisodeDoesNoteExistException();
		}
		String myhr = commandhandler.send_ACK_OK_get();
		Date ts;
		try {
			// Only the timestamp is read. send_NACK_put is sent here, where the other readers send
			// ACKs.
			commandhandler.send_NACK_put();
			ts = RBRUtilities.convertRBRStringToDate(myhr.substring(3, 15));
		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException(e.getMessage());
		}
		return ts;
	}
	
	/**
	 * Reads one whole episode: the date in slot 0 and one calibration per channel after it. A
	 * missing episode raises InstrCalibrationEpisodeDoesNoteExistException.
	 */
	public final synchronized Object[] getCalibrationEpisode(Integer episode) throws InstrCommException, InstrCalibrationEpisodeDoesNoteExistException
	{
		char[] chars = new char[16];
		int count = 1;
		Double[] caldata = null;
		Object[] convertedData = new Object[channels.length + 1];
		int nbpackets = 0;
		String ret = null;
		try
		{
			nbpackets=-1;
			ret = commandhandler.command_V(RBRUtilities.toHexStringLSFirstLeadingZeros(episode,2),"00");
			nbpackets = RBRUtilities.hexToInt(ret.substring(7,9),2).intValue()-1;
		}
		catch(InstrCommException e)
		{
			debugLogger.error("YUCK - problem here "+e.getMessage());
			throw new InstrCommException("No idea...");
		}
		catch(RBRIllegalArgumentException e)
		{
			debugLogger.error("Code fault");
			throw new InstrCommException("Code fault");
		}
		
		if(nbpackets <=0)
		{
			commandhandler.send_ACK_OK_put(); // void response, no such
												// calibration episode
			throw new InstrCalibrationEpisodeDoesNoteExistException();
		}
		
		String myhr = commandhandler.send_ACK_OK_get();
		try
		{
			Date ts = RBRUtilities.convertRBRStringToDate(myhr.substring(3, 15));
			convertedData[0] = ts;
		}
		catch (RBRIllegalArgumentException e)
		{
			throw new InstrCommException(e.getMessage());
		}
		
		commandhandler.send_ACK_OK_singlecharacter();
		commandhandler.send_ACK_OK_put();

		for (int chan = 0; chan < channels.length; chan++) {
			debugLogger.debug("	**Adding channel "+chan);
			try
			{
				ret = commandhandler.command_V(RBRUtilities.toHexStringLSFirstLeadingZeros(episode,2),RBRUtilities.toHexStringLSFirstLeadingZeros(chan+1,1));
			}
			catch(RBRIllegalArgumentException e)
			{
				throw new InstrCommException(e.getMessage());
			}
			nbpackets = RBRUtilities.hexToInt(ret.substring(7, 9),2).intValue() - 1;
			
			// The first channel without packets ends the loop, leaving its slot and later ones
			// null.
			if(nbpackets>0)
			{
				int varlength;
				if (channels[chan].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
					caldata = new Double[8];
					varlength=4;
				} else {
					caldata = new Double[4];
					varlength=8;
				}
				for (int i=0; i<2; i++) {
					String message;
					message = commandhandler.sendAndReceiveFixedLengthRBR(RBRCommandHandler.ACK_OK.toString(), 350, 16, 1);
					chars = message.toCharArray();
					if (channels[chan].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
						for (int x=0;x<16/varlength; x++) {
							int finalHView = 0;
							finalHView = (byte)chars[x*varlength];
							for (int h = varlength-1; h >= 0; h -= 1) {
								finalHView = (finalHView << 8 | (0xff & (byte)chars[x*varlength+h]));
							}
							Float f= Float.intBitsToFloat(finalHView);
							BigDecimal bigDecimalF=new BigDecimal (f.toString());
							caldata[i*16/varlength+x] = bigDecimalF.doubleValue();
						}
					} else {
						for (int x=0;x<16/varlength; x++) {
							long finalHView = 0;
							finalHView = (byte)chars[x*varlength];
							for (int h = varlength-1; h >= 0; h -= 1) {
								finalHView = (finalHView << 8 | (0xff & (byte)chars[x*varlength+h]));
							}
							caldata[i*16/varlength+x] = Double.longBitsToDouble(finalHView);
						}
					}
				}
				commandhandler.send_ACK_OK_singlecharacter();
				commandhandler.send_ACK_OK_put();
				if (channels[chan].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey()))
					convertedData[chan+1] = new RinkoDisolvedOxygenCalibration(caldata);
				else
					convertedData[chan+1] = new GenericCalibration(caldata);
			} else {
				// void response, finished reading data
				break;
			}
		}
		return convertedData;
	}
	
	public synchronized Object[] getSampleAllChannels() throws InstrCommException, InstrNotCalibratedException 
	{
		// Needs iscalibrated to be known, through getCalibrationCoefficients or isCalibrated. An
		// uncalibrated instrument is refused with InstrNotCalibratedException.
		if (!iscalibrated)
			throw new InstrNotCalibratedException();

		Object[] convertedData = new Object[1 + channels.length];
		char[] data = null;
		
		if (!isEngineeringUnitsOutputEnabled()) 
		{
			// Raw mode returns the same layout as a binary streaming record: the date in bytes
			// 6-11 and 24-bit values from byte 12.
			data = commandhandler.command_F00_raw(numberOfChannels);
			if (RBRUtilities.checksum_check_SingleByte(data)) 
			{
				try 
				{
					convertedData[0] = Long.valueOf(RBRUtilities.ConvertRBRBinarDateToDate(RBRUtilities.getSubCharArray(data, 6, 12)).getTime()).toString();
				} 
				catch (RBRIllegalArgumentException e) 
				{
					debugLogger.warn("Had trouble parsing the date: "+e.getMessage());
					throw new InstrCommNullReturnException("Could not parse serial output");
				}
				// three bytes per channel after the 12 byte header
				for (int i=0; i<numberOfChannels; i++) 
					convertedData[i+1] = (data[12+i*3] << 16) + (data[13+i*3] << 8) + (data[14+i*3]);
			}
			else
				throw new InstrCommNullReturnException("Could not parse returned streaming binary data");
		} 
		else 
		{
			String engineeringdata = commandhandler.command_F00_engineering();
			String[] elements = engineeringdata.split(" ");
			// The engineering reply needs at least a tag and a date; the values follow from field
			// 2.
			if (elements.length < 2)
				throw new InstrCommException("Tried to parse "+engineeringdata+" as a fetched sample");
			try
			{
				Date d = RBRUtilities.convertRBRStringToDate(elements[1]);
				convertedData[0] = Long.valueOf(d.getTime()).toString();
			}	
			catch(RBRIllegalArgumentException e)
			{
				throw new InstrCommException(e.getMessage());
			}
			// With a generic card, every field after the date is joined with single spaces into
			// slot 1. Any slot still null becomes a single space, so consumers never see null.
			if (hasGenericCard) {
				String combinewidthspace = "";
				for (int i=2; i<elements.length; i++) {
					if (elements[i] == null) {
						combinewidthspace += " ";
					} else {
						combinewidthspace += elements[i];
					}
					if (!((i + 1) < elements.length))
						;
					else
						combinewidthspace += " ";
				}
				convertedData[1] = combinewidthspace;
				for(int i=0;i<convertedData.length;i++)
				{
					if (convertedData[i] == null) {
						convertedData[i] = " "; //silly workaround!!
					}
				}
			} else {
				// Field i+1 holds channel i, so a reply "F00 <date> 12.5 3.25" gives slots 1 and 2
				// as 12.5 and 3.25.
				for (int i=1; i<=channels.length; i++) 
					convertedData[i] = new Double(elements[i+1]);
			}
		}

		// Kept for callers that want the last live value without a new fetch.
		lastlivereadingtimestamp = new Date();
		lastlivereading = convertedData;
		return convertedData;
		
	}
	


	
	/**
	 * Query the logger to get the memory used, excluding the header bytes.
	 */
	public final synchronized Integer getMemoryUsed() throws InstrCommException
	{
		int samples=0;
		StackTraceElement[] elements = new Exception().getStackTrace();
		String dat1;
		samples = 0;
		try {
			dat1 = commandhandler.command_G();
			// The G reply is parsed least-significant-first against the "CDP\r\n" terminator, then
			// the header bytes are subtracted. 3012 with a 12-byte header gives 3000 bytes, and a
			// negative result is clamped to 0.
			samples = RBRUtilities.HexStringLSFirstToInteger(dat1,"CDP\r\n").intValue()-capabilities[Caps.HEADERBYTES.Address()].intValue();
		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException(e.getMessage());
		}
		if (samples<0) samples=0;
		return Integer.valueOf(samples);
	}
	
	/**
	 * Query the logger to get the number of samples stored in the memory
	 */
	public final synchronized Integer getMemorySamplesStored() throws InstrCommException
	{
		int samples = 0;
		StackTraceElement[] elements = new Exception().getStackTrace();
		serialLogger.debug("Called by: "+elements[1].getMethodName());
		String dat1;
		samples = 0;
		try {
			dat1 = commandhandler.command_G();
			// Each stored sample takes three bytes per channel. 3000 data bytes with 4 channels
			// give 3000 / 12 = 250 samples.
			samples = (RBRUtilities.HexStringLSFirstToInteger(dat1,"CDP\r\n").intValue()-capabilities[Caps.HEADERBYTES.Address()].intValue())/(channels.length*3);
		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException(e.getMessage());
		}
		debugLogger.debug("Number of samples in memory: "+samples);
		
		return Integer.valueOf(samples);
	}
	protected synchronized void readAveragingSettings()throws InstrCommException
	{
		// Only reads the duration when the averaging capability is present; otherwise the cached
		// value is left as it was.
		if (hasAveraging()) {
			averagingDurationInSeconds = getAveragingDurationInSeconds();
		}
	}
	
	
	/**
	 * reads instrument capabilities
	 * @throws InstrCommException 
	 */
	protected synchronized void readInstrumentCapabilities() throws InstrCommException {
		// The array is allocated before the reply is parsed. A parse failure sets it back to null,
		// so the capability checks fail instead of reading a half-filled array.
		capabilities = new Integer[33];

		Integer cap00 = 0;
		String answer = commandhandler.command_I0("00");

		try {
			cap00 = RBRUtilities.HexStringLSFirstToInteger(answer,"CAP00\r\n");
			capabilities[Caps.NULL.Address()] = cap00;
		} catch (RBRIllegalArgumentException e) {
			debugLogger.warn(transport.getName()+": Could not read instrument capabilities");
			capabilities = null;
			throw new InstrCommException("Unable to parse: " + answer);
		}
		
		debugLogger.trace("Number of host supported capabilities: "+Caps.values().length);
		
		// each bit of capability 0 tells whether the next capability is available
		int currentCap = cap00.intValue();
		// Capability 0 is a bitmask where bit k-1 says whether capability k can be queried. Cap00
		// = 0b101 queries codes 1 and 3 and stores 0 for code 2. The loop runs at least through
		// every Caps constant, filling unqueried codes with 0.
		for (int capCode = 1; (currentCap != 0 || capCode < Caps.values().length); capCode++, currentCap >>= 1) {
			Integer value = 0;
			if ((currentCap & 0x1) == 1) {
				String hex = null;
				try {
					hex = RBRUtilities.toHexStringLSFirstLeadingZeros(capCode,1);
				} catch (RBRIllegalArgumentException e) {
					// this should not happen !
					debugLogger.error(e.getMessage());
				}

				String capa_reply = commandhandler.command_I0(hex);

				try {
					// A reply that cannot be parsed is logged and stored as 0, so that capability
					// reads as absent.
					value = RBRUtilities.HexStringLSFirstToInteger(capa_reply, "CAP" + hex + "\r\n");
				} catch (RBRIllegalArgumentException e) {
					debugLogger.error(e.getMessage());
				}
				capabilities[capCode] = value;
			} else {
				capabilities[capCode] = value;
			}
			try {
				// Codes with no matching Caps constant are still stored; only the log entry
				// differs.
				Caps c = Caps.valueOfAddress(capCode);
				debugLogger.info("[CAP #" + capCode + "] - " + c + " = " + value);
			}
			catch(IllegalArgumentException e)
			{
				debugLogger.warn("[CAP #" + capCode + "] - *** NB: unrecognized capability ");
			}	
		}
		debugLogger.trace("done capabilities");
	}
		
	
	/**
	 * @return number of channels in logger 
	 */
	public final Integer getNumberOfInstrumentChannels() {
		// Counts the channels array, so it needs readConfigurationTable to have run.
		debugLogger.debug("Number of instrument channels: "+channels.length);
		return channels.length;
	}

	public synchronized Boolean isLoggingEnabled() throws InstrCommException {
		RBRInstrumentState rbrIstate=this.getInstrumentState();
		return rbrIstate.isLogging();
	}

	public final synchronized void setLoggingEnabled(boolean on) throws InstrCommException 
	{
		if (on) 
		{
			// Only states that allow a restart start the sequence. Erasing is refused as busy, and
			// a memory error or unknown state is refused outright.
			RBRInstrumentState rbrIstate=getInstrumentState();
			// Only these states start the background erase and start sequence. While erasing the
			// request is refused, and any other state is an error.
			switch(rbrIstate)
			{
			case STATE_NOT_ENABLED:case STATE_NOT_YET_LOGGING:case STATE_LOGGING:case STATE_LOGGING_STOPPED_AFTER_END_TIME:case STATE_LOGGING_STOPPED_STOP_COMMAND:case STATE_LOGGING_STOPPED_MEMORY_FULL:case STATE_LOGGING_STOPPED_CONFIG_ERROR:case STATE_LOGGING_SUSPENDED:case STATE_LOGGING_PROFILE:
				{
					debugLogger.info("Start instrument");
					// The sample and battery buffers are cleared so old records don't mix with the
					// new run. The wave burst buffer is left as is.
					streamingBuffer.clear();
					streamingBatteryVoltageBuffer.clear();
					// erase the memory and start the instrument in the background
					Thread memClear = new Thread("EraseMemory")
					{
						public void run()
						{
							try
							{
								// N starts the erase, and enablingLogger is set after it so the
								// state methods switch to their faked reply. The loop then polls
								// every 500 ms until the erase is seen to end.
								commandhandler.command_N();
								enablingLogger = true;
								while(!finishedErasingMemory && getInstrumentStateValue().equals(RBRInstrumentState.STATE_ERASING_MEMORY.getHexValue()))
								{	
									try { Thread.sleep(500); } catch(InterruptedException e) { }
									debugLogger.info("Status: Erasing memory...");
									
								}
								
								// Order matters. setInstrumentAdvancedFeatures sets the
								// power-always-on bit locally, so setNewStartCharacteristics must
								// come after it to send that bit. P, sent last, follows both
								// writes.
								setInstrumentAdvancedFeatures();
								setNewStartCharacteristics();
								commandhandler.command_P();
								
								try
								{
									// One fetch is issued in the instrument's current output
									// format; a busy reply is tolerated and only logged.
									if (isEngineeringUnitsOutputEnabled()) {
										commandhandler.command_F00_engineering();
									} else {
										commandhandler.command_F00_raw(numberOfChannels);
									} 
									
									
								}
								catch(InstrCommBusyException e)
								{
									debugLogger.info(e.getMessage());
									
								}
								catch(InstrNotCalibratedException e)
								{
									//this should not happen
									enablingLogger = false;
									finishedErasingMemory = false;
									debugLogger.error(e.getMessage());
								}
								// Both flags are reset on every exit path, so later state queries
								// send T normally again.
								enablingLogger = false;
								finishedErasingMemory = false;
								debugLogger.info("Memory cleared -> STARTING INSTRUMENT NOW");
							}
							catch(InstrCommException e)
							{
								enablingLogger = false;
								finishedErasingMemory = false;
								debugLogger.error("Unable to erase memory!!"+e.getMessage());
							}
				}};
				// The method returns as soon as the thread starts. Callers learn the outcome only
				// through later state queries or the log.
				memClear.start();
				break;
			}
				case STATE_ERASING_MEMORY:
			{
				throw new InstrCommBusyException("Erasing memory");
			}
				case STATE_MEMORY_ERROR: default:
			{
					debugLogger.error("INSTRUMENT STATE UNKNOWN");
					throw new InstrCommException("CANNOT ENABLE INSTRUMENT: INSTRUMENT STATE UNKNOWN");
			}
			}
			
		} 
		else 
		{
			// I9 stops logging; no state check is made before sending it.
			commandhandler.command_I9();
			debugLogger.info("Instrument stopped");
		}
	}
	
	/**
	 * Starts a thread to download the used part of the logger data.
	 * 
	 * @param fullspeeddownload
	 */
	public final synchronized void startDownload(boolean fullspeeddownload) throws InstrCommException, InstrMemoryEmptyException
	{		
		// Downloads the used part plus the header. With 3000 bytes used and a 12-byte header, 3012
		// bytes are requested and allocated.
		int nos = getMemoryUsed().intValue()+capabilities[Caps.HEADERBYTES.Address()].intValue();
		if(transport.supportsVariableBaud())
		{
			this.fullspeeddownload = fullspeeddownload;
		}
		else
		{
			this.fullspeeddownload = false;
		}
		
		downloadThread = new SerialInstrumentDataDownloadThread(this);
		
		// Nothing beyond the header means the memory is empty. The exception is thrown before the
		// buffer is allocated or the thread started.
		if (nos<=capabilities[Caps.HEADERBYTES.Address()].intValue()) {
			throw new InstrMemoryEmptyException();
		}
		memoryBuffer = new byte[nos];
		downloadThread.setAmountOfDataToDownload(Integer.valueOf(nos));
		stopDownloading = false;
		downloadThread.start();
	}
	
	public final synchronized void startDownloadFullMemory(boolean fullspeeddownload) throws InstrMemoryEmptyException
	{
		// Requests the whole memory; getMemoryCapacity already excludes the header, so adding it
		// back gives the full size.
		int nos = getMemoryCapacity().intValue()+capabilities[Caps.HEADERBYTES.Address()].intValue();
		if(transport.supportsVariableBaud())
		{
			this.fullspeeddownload = fullspeeddownload;
		}
		else
		{
			this.fullspeeddownload = false;
		}
		debugLogger.info("Memory size = "+nos);
		downloadThread = new SerialInstrumentDataDownloadThread(this);
		if (nos<=capabilities[Caps.HEADERBYTES.Address()].intValue()) 
		{ 
			throw new InstrMemoryEmptyException();
		}
		memoryBuffer = new byte[nos];
		downloadThread.setAmountOfDataToDownload(Integer.valueOf(nos));
		stopDownloading = false;
		downloadThread.start();
	}
	
  



	@Override
	public final synchronized void stopDownload(){
		// The buffer is dropped at once, so transferDownload returns a one-byte array until a new
		// download allocates one.
		this.stopDownloading = true;
		this.memoryBuffer = null;
	}

	
	/**
	 * Reports how far a download has progressed.
	 * @return the download progress
	 * @throws InstrCommException 
	 */
	@Override
	public final synchronized Double getDownloadProgress() throws InstrCommException {
		return this.downloadThread.getDownloadProgress().doubleValue();
	}
	
	
	@Override
	public final synchronized Integer getDownloadSecondsRemaining() throws InstrCommException {
		return this.downloadThread.reportDownloadSecondsRemaining();
			
	}

	

	
	@Override
	public final byte [] transferDownload(){
		// Returns the buffer the download thread fills and resets the thread's progress, so the
		// next progress query starts from zero.
		if(this.memoryBuffer==null) {
			debugLogger.error("NOT YET IMPLEMENTED");
			return new byte[1];
		}
		this.downloadThread.resetDownloadProgress();
		return this.memoryBuffer;
	}
	

	@Override
	public final synchronized Baudrates getFactoryDefaultConnectionSpeed() throws InstrCommException {

		Baudrates r = null;
		char[] response = null;

	     try {
	    	 
	    	 // Table 0300 byte 0 holds the default rate code. It is turned into one hex byte and
	    	 // mapped to Baudrates, and an unknown code logs the error and returns null.
	    	 response = commandhandler.command_R_CharArray("0300");
	    	 
	     }
	     catch(InstrCommException e) { throw(e); }
	     try { r = Baudrates.hexStringToBaudrate(RBRUtilities.toHexStringLeadingZeros((int)response[0], 1)); } catch(RBRIllegalArgumentException e) {  e.printStackTrace(); }
	     
	     return r;

	}
	
	@Override
	public final synchronized void setInstrumentTempBaudRate(Integer baud) throws InstrCommException, RBRIllegalArgumentException {
		// Only a serial transport can change rate. If the port is already at the requested rate,
		// only streamingBaud is updated.
		if (transport instanceof RS232Transport) {
			String baudhex = "00";
			
			if (((RS232Transport)transport).getBaud() == baud) {
				debugLogger.info("baud rate already set to " + baud);
				streamingBaud = Baudrates.baudToBaudrate(baud);
				return;
			}
			
			try {
				baudhex = Baudrates.baudToHexString(baud);
			} catch (RBRIllegalArgumentException e) {
				debugLogger.error("BaudRate not supported by Instrument");
				throw new RBRIllegalArgumentException("Unsupported baud");
			}
	
			// The instrument is switched first with IE and the host port second. If the host
			// cannot change, IE 00 is sent back to the instrument.
			streamingBaud = Baudrates.baudToBaudrate(baud);
			// set the Instrument's baud rate
			commandhandler.command_IE(baudhex);
			// set the Computer's baud rate
			try {
				((RS232Transport)transport).setBaud(baud);
			} catch (UnsupportedCommOperationException e) {
				commandhandler.command_IE("00");
				debugLogger.error("Cannot set Serial Port Baud Rate to: "+baud.toString());
			}
		} else
		{
			debugLogger.error("Cannot change baud of non-RS232 transport!");
		}
	}

	/**
	 * The new array must have one entry per channel, and the current calibration must already be
	 * loaded because it is copied as oldcal. The instrument clock is moved to host time for the
	 * write and restored afterwards. Each channel is sent as a 34-byte block, and the write is
	 * committed with ZK.
	 */
	@Override
	public synchronized void setCalibrationCoefficients(ICalibration[] cal ) throws InstrCommException, InstrCalibrationFailedException{
		// check calibration file contains an array of calibrations and not just N copies of one sensor
		if (this.numberOfChannels != cal.length) throw new InstrCalibrationFailedException();
		// keep the previous calibration for comparison after writing
		ICalibration[] oldcal = new ICalibration[calibration.length];
		// The old coefficients are kept so that, after the write, only channels whose coefficients
		// actually changed clear their recalibration flag.
		for (int i=0; i<calibration.length; i++) {
			oldcal[i]=this.calibration[i];
		}
		// store the cal - which may be read back later
		calibration = new ICalibration[cal.length];
		for (int i=0; i<cal.length; i++) {
			calibration[i]=cal[i];
		}
		
		
		//read instrument time and set it to host time if it differs
		Boolean todotimechange = false;
		// The instrument clock is set to host time for the write and later restored to the value
		// read here plus the elapsed time; millisecond equality means it is almost always changed.
		LocalDateTime oldInstrumentTime = new LocalDateTime(this.getTime());
		LocalDateTime timeNow = new LocalDateTime();
		if (oldInstrumentTime.toDateTime().getMillis()!=((timeNow).toDateTime().getMillis())) {
			todotimechange = true;
			try {
				this.setTime(((timeNow).toDateTime().toDate()));
			} catch (RBRIllegalArgumentException e) {
				debugLogger.error("Error while setting instrument to host time before written new calibration coefficients");
				throw new InstrCalibrationFailedException();
			}
		}
		
		
		int NBR_OF_COEFF = 4;
		Long binNumber;
		
		Double[][] cals = new Double[cal.length][];
		for (int i=0; i<cal.length; i++) {
			cals[i] = cal[i].getCoefficients();
		}
		
		
		// Each channel block is 32 coefficient bytes, a zero byte 32 and a checksum byte 33.
		byte[][] newCoefs = new byte[cals.length][34];
		for (int i=0; i<cals.length; i++) { // for each calibration
		
			// if the sensor in question is a rinko probe the coefficients are written as 8 floats
			if (this.channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
				// The RINKO_DISOLVED_O2 key takes eight 4-byte floats; the other keys take four
				// 8-byte doubles.
				byte chkSum = 0;

				for (int j=0;j<8;j++) { // for each cal coefficiant
					Integer floatBits; // bit string w/ byte order reversed (LSB 1st)
					
					// Rinko coefficients are written as 4 byte floats, LSB first
					floatBits = Float.floatToRawIntBits(new Float(cals[i][j]));   // convert to wrapper for bits and byte extraction
					byte[] b = new byte[4];     // NB: note signed/unsigned issues w/ bytes.
				    int[] b2 = new int[4];
					// convert loop
					for (int y=0; y<4; y++) {
						// Bytes are taken least significant first by reading the low byte and
						// rotating right by 8. 1.0f = 0x3F800000 is written as 00 00 80 3F.
						b[y] = floatBits.byteValue();
						newCoefs[i][j*4 + y] = b[y];
						chkSum += floatBits.byteValue();
						floatBits = Integer.rotateRight(floatBits, 8);   // shift for next byte extraction
					}
					
				}
				// checksum = 165 minus the sum of all bytes, stored in byte 33 after a zero byte 32
				byte checkSum = (byte) ((byte)165 - chkSum);
				// The checksum is 165 minus the byte sum, truncated to a byte. If the bytes add up
				// to 191, 165 − 191 wraps to 230 (0xE6).
				newCoefs[i][32] = 0;
				newCoefs[i][33] = checkSum;
			
			} // plain old R2R coeffs, written as 4 doubles, LSB first
			else 
			{
				byte chk = 0;
	
				for (int j=0;j<NBR_OF_COEFF;j++) { // for each cal coefficiant
	
					byte[] b = new byte[8];     // NB: note signed/unsigned issues w/ bytes.
		
					// Doubles are written the same way: 1.0 = 0x3FF0000000000000 becomes 00 00 00
					// 00 00 00 F0 3F.
					binNumber = Double.doubleToRawLongBits(cals[i][j]);   // convert to wrapper for bits and byte extraction
		
					int[] b2 = new int[8];
					// convert loop
					for (int y=0; y<8; y++) {
						b[y] = binNumber.byteValue();
						newCoefs[i][j*8 + y] = b[y];
						chk += binNumber.byteValue();
						binNumber = Long.rotateRight(binNumber, 8);   // shift for next byte extraction
					}
				}
				// checksum = 165 minus the sum of all bytes, stored in byte 33 after a zero byte 32
				byte checkSum = (byte) ((byte)165 - chk);
				newCoefs[i][32] = 0;
				newCoefs[i][33] = checkSum;
			}
		}
		
		String response="";
		byte [] tempcals = null;
		
	
		// Open upload channel command
		response = commandhandler.command_U( "02", "0000", 1 );
		// Every step requires an ACK; any other reply stops the write with
		// InstrCalibrationFailedException, without restoring the clock.
		if (response.charAt(0) != RBRCommandHandler.ACK_OK)
			{
			debugLogger.error("ACK OK in response to U000002 failed");
			throw new InstrCalibrationFailedException();
			}
		
		// turn off inter package spacing
		try{commandhandler.sendAndReceiveRegExpRBR("Ad", 350, "(.*"+RBRCommandHandler.ACK_OK.toString()+")", 2);}
		catch(InstrCommNullReturnException e){throw new InstrCalibrationFailedException();}
		
		// for each channel	
		for (int i=0; i<newCoefs.length; i++) {
			// mark channel	for cal coefficient writing
			try	{response = commandhandler.command_U( "22", RBRUtilities.toHexStringLSFirstLeadingZeros(i+1, 2), 1);}
			catch(RBRIllegalArgumentException e){debugLogger.error("code fault");throw new InstrCommException(e.getMessage());}
				// The channel is selected with U 22 and its 1-based number as two bytes. Wakeup is
				// then switched off so the three packets go out without wake sequences.
				if (response.charAt(0) != RBRCommandHandler.ACK_OK)
				{
				debugLogger.error("ACK OK in response to U000002 failed");
				throw new InstrCalibrationFailedException();
				}
			// switch off wakeup for the following messages
			commandhandler.setWakeupFirst(false);
			// for each package
			for (int x=0; x<3; x++) {
					// Packets 1 and 2 send bytes 0-15 and 16-31 with a 300 timeout, and packet 3
					// sends bytes 32-33 with a 100 timeout.
					debugLogger.info("Write cal coeffs channel ["+(i+1)+"]" + " package [" + (x+1) + "]");
					if (x<2) { 
						tempcals = RBRUtilities.getSubByteArray(newCoefs[i], 0+(x*16), 0+(x*16)+16);
						response = commandhandler.genericCommand(tempcals,1, 300, 1);
					} else {
						tempcals = RBRUtilities.getSubByteArray(newCoefs[i], 32, 34);
						response = commandhandler.genericCommand(tempcals,1, 100, 1);
					}
				if (response.charAt(0) != RBRCommandHandler.ACK_OK)
				{
					try{debugLogger.error("Error Write Cal Coeffs- Instrument return: "+InstrumentWriteResponses.hexToStringEquivalnet(Integer.valueOf((int)response.charAt(0))));}catch(RBRIllegalArgumentException e){debugLogger.error(e.toString());}
					throw new InstrCalibrationFailedException();
				}
					
			}
			tempcals = null;
			debugLogger.info("Write success!");
		} // end of channel loop
		debugLogger.info("Finishing cal writing!");
	// Close upload channel command
	response = commandhandler.command_U( "02", "0000", 1 );
	// The same U 02 request closes the upload channel once all channels are sent.
	if (response.charAt(0) != RBRCommandHandler.ACK_OK){throw new InstrCalibrationFailedException();}		
	
	
	// update to NVMEM
	response = commandhandler.genericCommand(new StringBuilder("Z").append(Character.toString('K')).toString(), 1, 2050, "(.*"+RBRCommandHandler.ACK_OK.toString()+")");
    
	
	//format response
	int temp = 0;
	// The ZK reply, parsed against the ACK terminator, must decode to 0; any other value or an
	// unparsable reply fails the write.
	try{temp = (int) RBRUtilities.HexStringLSFirstToInteger(response,RBRCommandHandler.ACK_OK.toString());}
	catch(RBRIllegalArgumentException e){throw new InstrCalibrationFailedException();}
	
	if (temp != 0){throw new InstrCalibrationFailedException();}
		
		
		
		if (todotimechange) {
			try {
				// The clock is restored to the instrument's earlier reading plus the time the
				// write took, so it does not jump to host time permanently.
				long elapsedMillis = new LocalDateTime().toDateTime().getMillis() - timeNow.toDateTime().getMillis();
				this.setTime((oldInstrumentTime.plusMillis((int) elapsedMillis).toDateTime().toDate()));
			}  catch (RBRIllegalArgumentException e) {
				debugLogger.error("Error while setting instrument to original time after written new calibration coefficients");
				throw new InstrCalibrationFailedException();
			}
		}
		
		iscalibrated = true;
		
		
		// store the mostRecentCalDate
		mostRecentCalDate = new Date();
		// A channel flagged for recalibration is cleared only if its coefficients really differ
		// from the old ones; rewriting the same values keeps the flag.
		if (isCalibrationRequired != null) {
			for (int i=0; i<isCalibrationRequired.length; i++) {
				if (isCalibrationRequired[i]) if (!Arrays.equals(this.calibration[i].getCoefficients(),oldcal[i].getCoefficients())) isCalibrationRequired[i]=false;
			}
			
		}
	}


	
	@Override
	public final synchronized void setHighRateSamplingFrequency(Integer requestedHighRateSamplingFrequencyInHertz) throws InstrCapabilityException, InstrCommException, RBRIllegalArgumentException {
		
		// ensure instrument is capable of setting HR sampling
		if ( this.capabilities[Caps.WAVES.Address()]>0 && this.capabilities[Caps.HI_RATE.Address()]>0 ) {
			
			// Needs both the WAVES and HI_RATE capabilities. Only 1, 2 or 4 Hz are accepted, sent
			// as a one-byte hex value with I4.
			if ( requestedHighRateSamplingFrequencyInHertz==1 || requestedHighRateSamplingFrequencyInHertz==2 || requestedHighRateSamplingFrequencyInHertz==4 ) {
				
				String hrsfStringInHex = RBRUtilities.toHexStringLSFirstLeadingZeros(requestedHighRateSamplingFrequencyInHertz, 1);
				
				commandhandler.command_I4( hrsfStringInHex );
				
				// The read-back value is discarded. It checks that the instrument answers I5 with
				// a parsable value after the change.
				this.getHighRateSamplingFrequency();
				debugLogger.debug("Set High Rate Sampling Frequency to "+requestedHighRateSamplingFrequencyInHertz+"Hz");
			}
			else throw new InstrCapabilityException("Only High Rate Sampling at 1,2 or 4Hz supported.");
		}
		else throw new InstrCapabilityUnsupportedException("High Rate Sampling Frequency not user selectable.");
		
		
	}
	
	
	
	@Override
	public final synchronized Integer getHighRateSamplingFrequency() throws InstrCapabilityUnsupportedException, InstrCommException {

		// Instruments without the BURST capability have no averaging, so there is no high-rate
		// frequency to report.
		if ( !hasAveraging() ) {
			debugLogger.debug("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
			throw new InstrCapabilityUnsupportedException(Caps.BURST.Alias());// method not supported
		}
		
		// The frequency comes from the capabilities. WAVES 0 with HI_RATE present is fixed at 4
		// Hz, both present is read with I5, and no HI_RATE is fixed at 6 Hz.
		if ( this.capabilities[Caps.WAVES.Address()]==0 && this.capabilities[Caps.HI_RATE.Address()]>0 ) {
			debugLogger.debug("This is a TGR family instrument. Its High Rate Sampling Frequency for averaging is fixed to 4Hz");
			return 4; // fixed at 4 for TGR family
		}
		else if ( this.capabilities[Caps.WAVES.Address()]>0 && this.capabilities[Caps.HI_RATE.Address()]>0 ) {
			String response = null;
			Integer highRateSampling = null;
			try {
				debugLogger.error("** this will be slow...");
				response = commandhandler.command_I5();
				highRateSampling = RBRUtilities.HexStringLSFirstToInteger(response,  "RAT\r\n");
			} catch (RBRIllegalArgumentException e){throw new InstrCommException("Cannot identify instrument class");}
			
			debugLogger.debug("This is a TWR family instrument: HR = " + highRateSampling + " (msg = " + response + ")" );
			
			// A reported 0 is replaced by 4, so callers that divide by the result never divide by
			// zero.
			if ( highRateSampling==0) { 
				debugLogger.error("HR was reported as ZERO ******** - returning 4 instead");
				highRateSampling = 4; 
			}
			
			return highRateSampling;
		}
		else if ( this.capabilities[Caps.HI_RATE.Address()]==0 ) {
			debugLogger.debug("This is a XR family instrument: HR = 6");
			return 6; // fixed at 6 for XR family
		}
		
		else {
			debugLogger.error("Cannot identify instrument class");
			throw new InstrCommException("Error: Cannot identify instrument class."); }

	}

	@Override
	public final synchronized Boolean hasHighRateSamplingFrequency(){
		if ( this.capabilities[Caps.HI_RATE.Address()]>0 ) return true;
		else return false;
	}
	
	@Override
	public final synchronized Boolean hasAveraging(){
		if ( this.capabilities[Caps.BURST.Address()]>0 ) return true;
		else return false;
	}
	
	@Override
	public final synchronized Boolean hasAutoranging(){
		if (isFactoryMode) return true;
		// Factory mode always counts as autoranging. Otherwise any of the 24 entries with a
		// switching sensor type makes it true, so autoranginginfo must be loaded.
		for (int i=0; i<24; i++) if (autoranginginfo[i].getSensorType() != AutoRangingInfo.SensorType.NON_SWITCHING) return true;
 		return false;
	}


	public final synchronized Integer getAveragingDurationInSamples() throws InstrCommException {
		
		// check the instrument supports averaging
		if ( this.hasAveraging()==false ) return 0; // no averaging

		Integer averagingDurationInSamples = 1;
		String response = null;
		try {
			// The X reply, parsed against the "BST\r\n" terminator, is the averaging length in
			// samples.
			response = commandhandler.command_X();
			averagingDurationInSamples = RBRUtilities.HexStringLSFirstToInteger(response,  "BST\r\n");
			return averagingDurationInSamples;
		} catch (InstrCommException e) {
			debugLogger.error("Cannot identify Averaging Duration in Seconds:" +e.toString());
			throw new InstrCommException("Cannot identify Averaging Duration In Samples: "+ e.toString());
		} catch (RBRIllegalArgumentException e) {
				throw new InstrCommException("Garbled response from instrument: "+ response);
		}
	}

	
	
	@Override
	public final synchronized Integer getAveragingDurationInSeconds() throws InstrCommException{
		
		Integer averagingDurationInSeconds = null;
		Integer HRSF = null;
		// check the instrument supports averaging
		try{
			// An instrument without averaging returns 0 here instead of throwing.
			HRSF = getHighRateSamplingFrequency(); 
		}
		catch(InstrCapabilityUnsupportedException e){
			debugLogger.warn("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
			return 0;
		}  // averaging not supported
		
		// check the high rate sampling frequency is not zero (would cause divide by zero error)
		if ( HRSF!=0 ) {
			
			// Integer division rounds down: 10 samples at 4 Hz give 2 s. A nonzero count that
			// rounds to 0, such as 3 samples at 4 Hz, is reported as 1 s.
			averagingDurationInSeconds = ( this.getAveragingDurationInSamples() / ( HRSF ) );
			if ( averagingDurationInSeconds == 0 ) averagingDurationInSeconds++; // special case
		}
		else { // error - this should always be non-zero
			debugLogger.error("getHighRateSampling() return ZERO ??");
			averagingDurationInSeconds = 0;
		}
		return averagingDurationInSeconds;
	}
	
	

public final synchronized Integer getSlowestChannelIndex() throws RBRIllegalArgumentException {

	int slowestChannelIndex=1;

	// Starts from the stored 1-based index, or channel 1. Non-autoranging instruments return that
	// without looking at channels.
	if (this.autoslowestchannelindex==null) slowestChannelIndex = 1;
	else slowestChannelIndex = this.autoslowestchannelindex;
	
	if ( !this.hasAutoranging() ) {

		// non-autoranging instruments keep the stored (or default) index
		return slowestChannelIndex; 
	}

	// Get InstrumentSampleConversionDelay  	
	int slowestChannelTime = getInstrumentSampleConversionDelay();

	// reset to the first channel if the stored channel is autoranging but not variable gain automatic
	if (autoranginginfo[slowestChannelIndex-1].getSensorType()!=AutoRangingInfo.SensorType.NON_SWITCHING) 
		if (autoranginginfo[slowestChannelIndex-1].getGainSwitchingMode()!=AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) slowestChannelIndex = 1;
	

	// Only switching channels in automatic variable-gain mode compete. Their gain-change delay
	// plus 400 must exceed the current slowest time, which starts at the conversion delay. With a
	// 1000 delay and a channel 3 delay of 700, 1100 wins and the result is 3.
	for (int i=0; i<channels.length;i++){
		

		// Only for non NON_SWITCHING sensor the delay is check
		// NON_SWITCHING sensor 
		if (autoranginginfo[i].getSensorType()==AutoRangingInfo.SensorType.NON_SWITCHING) continue;

		// Only for VARIGABLE_GAIN_AUTOMATIC sensor the delay is check
		// FIX_GAIN_NORMAL and FIX_GAIN_INVERTED do not use these conversion delays.
		if (autoranginginfo[i].getGainSwitchingMode()!=AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) continue;
		
		String tempchannels = channels[i];
		
		String tempchannelsAbbr = tempchannels.toUpperCase();
		
		// retrieve autoranging channel specific Gain Change Delay
		int tempGainChageDelay;
		// The delay table is keyed by the upper-cased channel key; a key missing from it fails the
		// whole calculation.
		try{tempGainChageDelay=AutorangingChannelLatency.getGainChangeDelaye(tempchannelsAbbr);}
		catch (RBRIllegalArgumentException e){throw new RBRIllegalArgumentException("Gain Change delay for autoraning channel "+tempchannels+" not defined.");}
		
		// add frequency ranging conversion delay
		tempGainChageDelay+= 400;
		
		// found slower channel
		if (slowestChannelTime < tempGainChageDelay) {
			slowestChannelIndex = i+1;
			slowestChannelTime = tempGainChageDelay;
		}
		
	}
	
	return slowestChannelIndex;
}
	
	@Override
	public  final synchronized void setAveragingDurationInSeconds(Integer requestedAvgngDurationInSec) throws InstrCapabilityUnsupportedException, InstrCommException{
		
		// check the instrument supports averaging
		if ( this.hasAveraging()==false ) {
			debugLogger.debug("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
			throw new InstrCapabilityUnsupportedException(Caps.BURST.Alias());// averaging not supported 
		}
		
		// Both the frequency and the sampling period are read from the instrument before any check
		// is made.
		Integer HRSF    = this.getHighRateSamplingFrequency(); // averaging duration is samples is based on this
		// 30 s at 4 Hz gives 120 samples to average.
		Integer numOfSamples   = requestedAvgngDurationInSec * ( HRSF );	// number of samples to average
		Integer loggingSamplingPeriod = this.getLoggingSamplingPeriod();
		
		
		// The sample count must not exceed the maximum, and the duration must be shorter than the
		// sampling period. Both limits raise IllegalArgumentException.
		if (numOfSamples > ((Integer) Misc.MAX_NUM_AVERAGE_SAMPLES.value)) throw new IllegalArgumentException("Averaging period can not be bigger than " + (((Integer) Misc.MAX_NUM_AVERAGE_SAMPLES.value)/HRSF) + " sec");
		if (loggingSamplingPeriod <= requestedAvgngDurationInSec) throw new IllegalArgumentException("Averaging period can not be greater or equal than current sample period. Sampling Period: "+loggingSamplingPeriod+" secs - Averaging Period: "+requestedAvgngDurationInSec+" secs");
		
		// Only the seconds are stored. setAveragingEnabled(true) converts them to samples, and the
		// instrument receives them when logging starts.
		this.averagingDurationInSeconds = requestedAvgngDurationInSec; // property updated here.
	}
	
	
	@Override
	public final synchronized void setAveragingEnabled(boolean b) throws InstrCommException, InstrCapabilityException {
		// check instrument supports averaging!
		if ( !this.hasAveraging() ) { 
			debugLogger.debug("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
			throw new InstrCapabilityUnsupportedException(Caps.BURST.Alias()); // method not supported
		}
		// check instrument not logging!
		if ( this.isLoggingEnabled() ) throw new InstrCapabilityException("The instrument is enabled for logging. Stop it first to change averaging parameter!");

		// Switching on needs 6 Hz profiling off and a nonzero duration. It only computes the
		// sample count, which setInstrumentAdvancedFeatures writes later.
		if (b) { // Set Averaging ON
			
			// check 6Hz profiling not enabled
			if ( is6HzProfilingEnabled() ) throw new InstrCapabilityException("The instruments 6Hz profiling feature is enabled. In this mode the instrument cannot average. Disable 6Hz profiling in order to use averaging");
			
			// check the average duration has been set
			if (this.averagingDurationInSeconds==null || this.averagingDurationInSeconds==0) throw new InstrCapabilityException("Use setAveragingDurationInSeconds prior to enabling averaging");
				
			// get the HRSF to enable averaging
			Integer HRSF = this.getHighRateSamplingFrequency(); // averaging duration is samples is based on this
			
			// 30 s at 4 Hz gives a stored count of 120.
			this.averagingDurationInSamples = ( this.averagingDurationInSeconds * HRSF );	// number of samples to average
			
		} else { // Set Averaging OFF
			
			// Switching off writes a count of 1 with W at once, unlike switching on.
			this.averagingDurationInSamples = 1; // revert to default of not averaging;
			
			try {
				commandhandler.command_W(RBRUtilities.toHexStringLSFirstLeadingZeros(this.averagingDurationInSamples, 2));
			} catch (RBRIllegalArgumentException e) {
				throw new InstrCommException(e.toString());
			}

			}				
	}



	
	@Override
	public final synchronized Boolean isAveragingEnabled() throws InstrCommException{
		
		if ( this.capabilities[Caps.BURST.Address()]==0 ) return false; // does not support averaging
		
		// Averaging counts as enabled only above one second, so a 1 s duration reports false. The
		// duration is read from the instrument twice when the result is true.
		if (this.getAveragingDurationInSeconds()>1) {
			debugLogger.error("AveragingDurationInSeconds is: "+ this.getAveragingDurationInSeconds());
			return true;
		}
		else return false;
	}
	
	
	
	protected synchronized Integer getAveragingMaxDurationInSamples() {
 		// retrieve the max number of average samples available for this instrument
		if ( this.capabilities[Caps.BURST.Address()]==0 ) { // does not support averaging
			debugLogger.warn("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
			return 1;
		}
		else return (Integer) Misc.MAX_NUM_AVERAGE_SAMPLES.value;
	}
	
	
	@Override
	public final synchronized Integer getAveragingMaxDurationInSeconds() throws InstrCommException {

		// retrieve the max number of average samples available for this instrument
		if ( this.capabilities[Caps.BURST.Address()]==0 ) { // does not support averaging
			debugLogger.debug("The averaging feature is not supported by this instrument");
			return 0;
		}
		else {
			Integer highRateSampling;
			try {
				highRateSampling = this.getHighRateSamplingFrequency();
			} catch (InstrCapabilityUnsupportedException e) {
				return 0;
			}
		
			int secs;
			// The maximum seconds are the maximum sample count divided by the high-rate frequency.
			secs = ((Integer) Misc.MAX_NUM_AVERAGE_SAMPLES.value) / highRateSampling;
				
			// The two listed quotients are replaced by whole-hour values: 10922 s becomes 10800 s
			// (3 h) and 16383 s becomes 16200 s (4.5 h). Other quotients are returned as they are.
			switch(secs) { // round the maximum down to a whole number of minutes
			    case 10922: secs = (2*60*60)+(60*60); // 3 hours
			            break;
			        case 16383: secs = (4*60*60)+(30*60); // 4.5 hours
			            break;
			        default:
			            break;
			}
			return secs;
		}
	}

	/*********************************	CAPABILITY BASED FEATURES ****************************/

		/** 
			Check if the instrument supports streaming
		**/
		public final Boolean hasStreaming() {
			// Realtime streaming is supported when the REALTIME capability level is above zero.
			if(capabilities[Caps.REALTIME.Address()].intValue()>0) return true;
			else return false;
		}	
		/** Check if the instrument has an external power connector **/
		public final Boolean hasExternalPowerConnector() {
			if(capabilities[Caps.EXTPOWER.Address()].intValue()>0) return true;
			else return false;
		}	
		
		/**Check if instrument is streaming or not
		@returns True if intrument is streaming
		@returns False if intrument is not
		@throws InstrCommException
		*/
		public final Boolean isStreaming() throws InstrCommException {
			if (!hasStreaming()) return false;

			// Asks the instrument on every call through IM, so this is not a cached answer.
			if(!getStreamingBaud_internal().equals(Baudrates.BAUD_DISABLED)) {
			    debugLogger.trace("PHYSICAL LOGGER IS STREAMING");
			    return true;
			}
			else {
			    debugLogger.trace("PHYSICAL LOGGER IS not STREAMING");
			    return false;
			}
		}
		
		/**Enable or disable the streaming feature for the RBR instrument.
		@throws InstrCapabilityUnsupportedException If streaming capability is not supported by this instrument
		@throws InstrCommException If a communications error occurs
		*/
		public final synchronized void setStreamingEnabled(boolean enabled) throws InstrCapabilityUnsupportedException, InstrCommException {
			// Enabling sends IB with the current streamingBaud code, and disabling sends the
			// BAUD_DISABLED code. The rate must be chosen beforehand with setStreamingBaud or
			// setConnectionSpeed.
			if(capabilities[Caps.REALTIME.Address()].intValue()==0) {
				debugLogger.debug("The streaming feature is not supported by this instrument");
				throw new InstrCapabilityUnsupportedException(Caps.REALTIME.Alias());
			}
			if(enabled) {
				debugLogger.warn("ENABLING STREAMING");
				internalStreaming(streamingBaud);	//Start streaming at the current rate
			} else  {
				debugLogger.warn("DISABLING STREAMING");
				internalStreaming(Baudrates.BAUD_DISABLED);
			}
		}
		/**Get Instrument streaming baud rate directly from instrument (only).
		@return the streaming baud rate
		@throws InstrCommException
		*/
		protected final Baudrates getStreamingBaud_internal() throws InstrCommException {
			String response=null;
			// Only the first two characters of the IM reply are the rate code.
			response=commandhandler.command_IM().substring(0,2);
			try {
				return Baudrates.hexStringToBaudrate(response);
			} catch (RBRIllegalArgumentException e) {
				throw new InstrCommException(e.getMessage());
			}
		}
		/**Get the streaming baudrate used by the instrument.
		When first called it will get the baudrate directly from the instrument and then cache it.
		@return the streaming baud rate
		@throws InstrCommException
		*/
		public final synchronized Integer getStreamingBaud() throws InstrCommException {
			if(streamingBaud==null) streamingBaud=getStreamingBaud_internal();
			return streamingBaud.getBaud();
		}
		/**Set the streaming baudrate for the instrument.
		@param baud
		@throws InstrCapabilityUnsupportedException
		@throws RBRIllegalArgumentException
		*/
		public final synchronized void setStreamingBaud(Integer baud) throws InstrCapabilityUnsupportedException, RBRIllegalArgumentException {
			if(!hasStreaming()) {
				debugLogger.debug("The streaming feature is not supported by this instrument");
				throw new InstrCapabilityUnsupportedException(Caps.REALTIME.Alias());
			}
			// Only the local value changes; setStreamingEnabled(true) sends it to the instrument.
			streamingBaud=Baudrates.baudToBaudrate(baud);
		}
		public final synchronized void setPowerAlwaysOn(boolean enabled) {
			// Only the local start-characteristic bit changes. It reaches the instrument through
			// setNewStartCharacteristics.
			setStartCharacteristicsBit(Startcharacteristic.POWER_ALWAYS_ON, enabled);
		}

		/**
		 * Instrument supports InhibitDataStorage if it has streaming, thats it
		 * 
		 * @return true if streaming and false if not
		 */
		public final Boolean hasInhibitDataStorage() {
			return hasStreaming();
		}

		/**
		 * Check if the InhibitDataStorage features is enabled
		 * 
		 * @return True if enabled
		 * @return False if not
		 */
		public final Boolean isInhibitDataStorageEnabled() {
			if (!hasInhibitDataStorage())
				return false;
			// Like the other is…Enabled checks, this reads the local start characteristics and
			// does not query the instrument.
			return checkStartCharacteristicsBitSet(Startcharacteristic.INHIBIT_DATA_STORAGE);
		}

		/**
		 * Enable or disable the InhibitDataStorage feature for the RBR instrument.
		 * In factory mode a realtime capable instrument may always set it,
		 * otherwise the REALTIME capability is required.
		 * 
		 * @throws InstrCapabilityUnsupportedException
		 *             If streaming capability is not supported by this instrument
		 */
		public final synchronized void setInhibitDataStorageEnabled(boolean enabled) throws InstrCapabilityUnsupportedException {
			// In factory mode a realtime-capable bitmask is enough. Otherwise the REALTIME
			// capability must be present. Either way only the local bit changes.
			if(isFactoryMode() && factoryIsCapableRealtime()) {
				setStartCharacteristicsBit(Startcharacteristic.INHIBIT_DATA_STORAGE, enabled);
			}
			else {
				if(capabilities[Caps.REALTIME.Address()].intValue()==0) throw new InstrCapabilityUnsupportedException(Caps.REALTIME.Alias());
				setStartCharacteristicsBit(Startcharacteristic.INHIBIT_DATA_STORAGE, enabled);
			}
		}
		/**Enable or disable the Autorun feature for the RBR instrument
		*/
		public final synchronized void setAutoRun(boolean enabled) {
			setStartCharacteristicsBit(Startcharacteristic.AUTORUN,enabled);
		}
		/**Check if instrument supports engineering units output
		@returns True if capability available
		@returns False if capability not available
		*/		
		public final Boolean hasEngineeringUnitsOutput() {
		   if(capabilities[Caps.ENGUNITS.Address()].intValue()==0) return false;
		   else return true;
		}
		
		/**
		 * Check if the EngineeringUnits features is enabled
		 * @return True if enabled
		 * @return False if not
		 */
		public final Boolean isEngineeringUnitsOutputEnabled() {
			if(!hasEngineeringUnitsOutput()) return false;
			// Local bit only. readStreamingData and getSampleAllChannels use it to pick the binary
			// or engineering parser.
			return checkStartCharacteristicsBitSet(Startcharacteristic.ENGINEERING_UNITS);
		}
		/**Enable or disable the EngineeringUnits feature for the RBR instrument.
		@throws InstrCapabilityUnsupportedException If FW capablitiiy not available or logging is enabled
		@throws InstrCommException If serial error
		*/
		public final synchronized void setEngineeringUnitsOutputEnabled(boolean enabled) throws InstrCapabilityUnsupportedException, InstrCommException {
			if(capabilities[Caps.ENGUNITS.Address()].intValue()==0) throw new InstrCapabilityUnsupportedException(Caps.ENGUNITS.Alias());
			try {
				// The output format cannot change while logging, because records in memory and on
				// the stream would then mix formats. The T query for this can throw
				// InstrCommException.
				if(isLoggingEnabled()) throw new InstrCapabilityUnsupportedException("Cannot change data output format while instrument is enabled. Please diable instrument first.");
				setStartCharacteristicsBit(Startcharacteristic.ENGINEERING_UNITS,enabled);
			} catch (InstrCommException e) {
				throw e;
			}
		}
		
		/**
		Check if the 6HzProfiling features is supported by the connected hardware/firmware
		@return True if supported, otherwise false
		*/
		public final synchronized Boolean has6HzProfiling(){
			if(capabilities[Caps.PROFILING.Address()].intValue()>0) return true;
			else return false;
		}
		
		/** Check if the 6HzProfiling features is enabled
		@return True if enabled, otherwise false
		*/
		public final Boolean is6HzProfilingEnabled(){
			if(!has6HzProfiling()) return false;
			else return checkStartCharacteristicsBitSet(Startcharacteristic.SIX_HERTZ_PROFILING);
		}
		
		/**
		 * Handle the case where sampling period is less that the minimum that we
		 * can put in the PP directive
		 * 
		 * @param samplingPeriod
		 * @param sampleLatency not used, the instrument's own minimum is used
		 * @param channels not used
		 * @return True if the sampling period is below the power cycling limit but not below the minimum
		 */
		public Boolean isPowerAlwaysOnRequired(Integer samplingPeriod, Integer sampleLatency, Object[] channels){
			//Check if sampling period is shorter than PowerCycling Limit
			if(samplingPeriod<minimumIntegerSamplingPeriodWithPowerCycling && samplingPeriod>=minimumIntegerSamplingPeriod) {
				// True only when the period lies in [minimum, power-cycling minimum). With
				// minimums 1 and 5, a period of 3 needs power always on, 5 does not, and 0 does
				// not.
				return true;
			}
			return false;
		}
			
		/**
		 * Check if binary streaming is enabled
		 * @return True if binary streaming is enabled
		 * @return False otherwise
		 */
		public final Boolean isBinaryOutputStreamingEnabled(){
			if(!hasStreaming()) return false;
			// Binary streaming means streaming is possible and the engineering-units bit is clear.
			return !checkStartCharacteristicsBitSet(Startcharacteristic.ENGINEERING_UNITS);
		}
		
		/**
		 * Check if BatteryVoltageDuringRealtime is enabled
		 * @return True if enabled
		 * @return False if not
		 */
		public final Boolean isBatteryVoltageDuringRealtimeEnabled(){
			if(!hasBatteryVoltageDuringRealtime()) return false;
			return checkStartCharacteristicsBitSet(Startcharacteristic.REALTIME_INC_BATTERY);
		}

		/**
		 * Check if SerialDuringRealtime is enabled
		 * @return True if enabled
		 * @return False if not
		 */		
		public final Boolean isSerialDuringRealtimeEnabled(){
			if(!hasSerialDuringRealtime()) return false;
			return checkStartCharacteristicsBitSet(Startcharacteristic.REALTIME_INC_SERIAL);
		}
		
		/**
		Check if the battery voltage during streaming feature is supported by the connected hardware/firmware
		@return True if supported, otherwise false
		*/
		public final synchronized Boolean hasBatteryVoltageDuringRealtime(){
			// The STARTCHAR capability is a level. 2 or more adds the sampling LED, 4 or more
			// battery voltage while streaming, and 8 or more serial number while streaming.
			if(capabilities[Caps.STARTCHAR.Address()].intValue()>=4) return true;
			else return false;
		}
		public final synchronized Boolean hasSerialDuringRealtime(){
			if(capabilities[Caps.STARTCHAR.Address()].intValue()>=8) return true;
			else return false;
		}

		/**
		Check if the SAMPLING LED feature is supported by the connected hardware/firmware
		@return True if supported, otherwise false
		*/
		public final synchronized Boolean hasSamplingLED(){
			if(capabilities[Caps.STARTCHAR.Address()].intValue()>=2) return true;
			else return false;
		}
		/**
		Check if SAMPLING LED is enabled
		@return True if SAMPLING LED is enabled, otherwise false
		*/
		public final synchronized Boolean isSamplingLEDEnabled(){
			if(!hasSamplingLED()) return false;
			else return checkStartCharacteristicsBitSet(Startcharacteristic.SAMPLING_LED);
		}
		/**
		Set SAMPLING LED true or false
		@param boolean SAMPLING LED (true or false)
		@throws InstrCapabilityUnsupportedException If FW Startcharacteristics not supported
		*/
		public final synchronized void setSamplingLEDEnabled(boolean enabled) throws InstrCapabilityUnsupportedException{
			if(capabilities[Caps.STARTCHAR.Address()].intValue()<2) throw new InstrCapabilityUnsupportedException(Caps.STARTCHAR.Alias());
			setStartCharacteristicsBit(Startcharacteristic.SAMPLING_LED,enabled);
		}
		/**
		Enable or disable the 6HzProfiling feature for the RBR instrument.
		@param boolean (true or false)
		@throws InstrCapabilityUnsupportedException If FW capablitiiy not available
		@throws InstrCapabilityException If averaging is on (need to check first)
		*/
		public final synchronized void set6HzProfilingEnabled(boolean enabled) throws InstrCapabilityUnsupportedException, InstrCapabilityException {
			if(isFactoryMode() && factoryIsCapableRealtime()) {
				setStartCharacteristicsBit(Startcharacteristic.SIX_HERTZ_PROFILING, enabled);
			}
			else {
				//Does capability - PROFILING exist 
				if(capabilities[Caps.PROFILING.Address()].intValue()==0) {
					throw new InstrCapabilityUnsupportedException(Caps.PROFILING.Alias());
				}
				try {
					// Profiling at 6 Hz and averaging exclude each other. If averaging cannot be
					// checked, the change is refused.
					if(enabled && isAveragingEnabled()) {//Cannot set 6Hz profiling on with averaging ON.
						throw new InstrCapabilityException("The instruments Averaging feature is enabled. To use 6Hz profiling disable averaging first.");
					}
				} catch (InstrCommException e1) {
					throw new InstrCapabilityException("Unable to verify Averaging settings.");
				}
				setStartCharacteristicsBit(Startcharacteristic.SIX_HERTZ_PROFILING, enabled);
			} 
		}
		
		/**
		Enable or disable the BatteryVoltageDuringRealtime feature for the RBR instrument.
		@param boolean (true or false)
		@throws InstrCapabilityUnsupportedException If FW capablitiiy not available
		*/
		public final synchronized void setBatteryVoltageDuringRealtimeEnabled(boolean enabled) throws InstrCapabilityUnsupportedException {
			// In factory mode the bitmask decides; otherwise the STARTCHAR level must be at least
			// 4.
			if(isFactoryMode() && factoryIsCapableBatteryReadout()) { //Instrument is in factory mode so let setting be switched.
				setStartCharacteristicsBit(Startcharacteristic.REALTIME_INC_BATTERY, enabled);
			}else { //Instrument is not in factory mode!
				if(!hasBatteryVoltageDuringRealtime()) throw new InstrCapabilityUnsupportedException("Instrument does not support battery voltage addition during streaming.");
				setStartCharacteristicsBit(Startcharacteristic.REALTIME_INC_BATTERY, enabled);
			}
		}
		
		public void clearStreamingBuffer() {
			streamingBuffer.clear();
			// The wave burst buffer is null-checked, but the other two buffers must exist, which
			// needs doPrimarySetup.
			if(streamingWaveBurstBuffer != null) streamingWaveBurstBuffer.clear();
			streamingBatteryVoltageBuffer.clear();
		}
		/**
		Enable or disable the SerialDuringRealtime feature for the RBR instrument.
		@param boolean (true or false)
		@throws InstrCapabilityUnsupportedException If FW capablitiiy not available
		*/
		public final synchronized void setSerialDuringRealtimeEnabled(boolean enabled) throws InstrCapabilityUnsupportedException {
			
			if(isFactoryMode() && factoryIsCapableRealtime()) { //Instrument is in factory mode so let setting be switched.
				setStartCharacteristicsBit(Startcharacteristic.REALTIME_INC_SERIAL, enabled);
			} else {//Instrument is not in factory mode!
				if(!hasSerialDuringRealtime()) throw new InstrCapabilityUnsupportedException("Instrument does not support serial number addition durning streaming.");
				setStartCharacteristicsBit(Startcharacteristic.REALTIME_INC_SERIAL, enabled);
			}
		}
		
	/*********************************	THRESHOLDING FEATURES ****************************/
	
		/**
		 * Check if the thresholding features is supported by the connected
		 * 
		 * @return True if supported, otherwise false
		 */
		public final synchronized Boolean hasThresholding(){
			if(capabilities[Caps.THRESHOLDING.Address()].intValue()>0) return true;
			else return false;
		}
		/**
		 * Check if the thresholding features is enabled or not
		 * 
		 * @return True if enabled, otherwise false
		 */
		public final Boolean isThresholdingEnabled() throws InstrCommException{
            // The first call loads calibration and then the thresholding settings, because the
            // limits are raw values that need the channel's coefficients to convert.
            if(this.thresholdEnabled==null) {
                if(!hasThresholding()) {
                    thresholdEnabled=false;
                } else {
                    try {
                        getCalibrationCoefficients();
                        readThresholdingSettings();
                    } catch (InstrCommException e) {
                        debugLogger.warn("Lost logger: " + e.getMessage());
                        throw e;
                    }
                }
            }
            return thresholdEnabled;
        }
		
		/**
		 * Check if the thresholding Hysteresis is enabled or not
		 * 
		 * @return True if enabled, otherwise false
		 */
		public final Boolean isThresholdingHysteresisEnabled() throws InstrCapabilityUnsupportedException, InstrCommException, RBRIllegalArgumentException{
			if(hasThresholdingHysteresis()) {
				// Reads the hysteresis count from the instrument each time; 0 means hysteresis is
				// off.
				if(getThresholdingHysteresisDurationInSamples()==0) return false;
				else return true;
			}
			return false;
		}
		
		/**
		 * Enable or disable the thresholding feature for the RBR instrument.
		 * 
		 * @param boolean (true or false)
		 * @throws InstrCapabilityException
		 *             If no thresholding mode has been chosen
		 * @throws InstrCapabilityUnsupportedException
		 *             If FW capability not available
		 */
		public final synchronized void setThresholdingEnabled(boolean enabled) throws InstrCapabilityException, RBRIllegalArgumentException, InstrCommException{
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			thresholdEnabled=enabled;//Set internal threshold value

			if(thresholdEnabled) {
				// The configuration string is rebuilt from the parameter map each time. The
				// instrument gets it only through IA in setInstrumentAdvancedFeatures.
				thresholdConfigString = new StringBuilder(); //clear old entries
				//Thresholding mode

				String mode = ((Thresholding.MODES)thresholdingParameter.get(Thresholding.MODE)).hexMode;
				// MODE must be set beforehand, by readThresholdingSettings or setThresholdingMode.
				// A "00" mode or UNDEFINED is refused.
				if(mode.equals("00")) throw new InstrCapabilityException("No thresholding mode choosen. Please choose a threshold mode before enabling the threshold feature.");
				if(thresholdingParameter.get(Thresholding.MODE)== Thresholding.MODES.UNDEFINED) throw new InstrCapabilityException("Thresholding mode is undefined. Please choose a threshold mode before enabling the threshold feature.");
				thresholdConfigString.append(mode);
				
				//Threshold channel
				Integer channel = (Integer)thresholdingParameter.get(Thresholding.CHANNEL);
				// Channel index as one hex byte, followed by the sense text from the channel's
				// polarity in the ChannelMap.
				mode = RBRUtilities.toHexStringLeadingZeros(channel, 1);
				thresholdConfigString.append(mode);

				//Threshold sense from the channel's polarity
			    String channelString = channels[channel];
				String sense = ChannelMap.getInstance().get(channelString).getPolarity().limitText;
				thresholdConfigString.append(sense);
				
				//High limit
				mode = RBRUtilities.toHexStringLeadingZeros((Integer)thresholdingParameter.get(Thresholding.HLIMIT), 3);
				// The raw high limit goes in as a three-byte hex field. The low limit stored in
				// the map is not part of the string.
				thresholdConfigString.append(mode);
			}
		}
		/**
		 * Set the thresholding mode for the RBR instrument.
		 * 
		 * @param mode thresholding mode
		 * @throws InstrCapabilityUnsupportedException
		 *             If FW capability not available
		 */
		protected final synchronized void setThresholdingMode(Thresholding.MODES mode)  throws InstrCapabilityUnsupportedException {
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			thresholdingParameter.put(Thresholding.MODE, mode);
		}
		protected final synchronized String getThresholdingMode()  throws InstrCapabilityUnsupportedException {
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			return ((Thresholding.MODES)thresholdingParameter.get(Thresholding.MODE)).modeString;
		}
		/**
		 * Channel to use in thresholding feature for the RBR instrument.
		 * 
		 * @param channel
		 *            channel index
		 * @throws InstrCapabilityUnsupportedException
		 *             If FW capability not available
		 */
		public final synchronized void setThresholdingChannel(Integer channel)  throws InstrCapabilityUnsupportedException {
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			thresholdingParameter.put(Thresholding.CHANNEL, channel);
		}
		public final synchronized Integer getThresholdingChannel()  throws InstrCapabilityUnsupportedException {
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			return (Integer)thresholdingParameter.get(Thresholding.CHANNEL);
		}
		
		/**
		 * Thresholding value to use in thresholding feature for the RBR instrument.
		 * 
		 * @param threshold
		 *            threshold in engineering units
		 * @throws InstrCapabilityUnsupportedException
		 *             If FW capability not available
		 */
		public void setThresholdingValue(Double threshold) throws InstrCapabilityUnsupportedException, InstrNotCalibratedException, InstrCommException  {
			// A single threshold is stored as the high limit with a low limit of 0.
			this.setThresholdingLimits(0d,threshold);
		}
		public Double getThresholdingValue() throws InstrCapabilityUnsupportedException {
			return this.getThresholdingHighLimit();
		}
		
		/**
		 * Thresholding limits to use in thresholding feature for the RBR
		 * instrument.
		 * 
		 * @param High and Low limit
		 * @throws InstrCapabilityUnsupportedException
		 *             If FW capability not available
		 */
		protected final synchronized void setThresholdingLimits(Double lowLimitReal, Double highLimitReal)  throws InstrCapabilityUnsupportedException, InstrNotCalibratedException, InstrCommException {
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			
			Integer channel = (Integer)thresholdingParameter.get(Thresholding.CHANNEL);
			// CHANNEL must already be set and calibration loaded; the engineering values are
			// converted to raw counts with that channel's coefficients.
			Double[] calibrationCoefficients = calibration[channel].getCoefficients();
			Integer lowLimitRaw; 
			Integer highLimitRaw;
		
			// Temperature, RINKO_TEMPERATURE and all other keys each use their own
			// successive-approximation inverse, so the raw value matches the forward formula for
			// that channel type.
			if(channels[(Integer)thresholdingParameter.get(Thresholding.CHANNEL)].equals(ChannelKeyEnum.TEMPERATURE.getKey())){
				lowLimitRaw = RBRUtilities.SuccApproxTempRawValue(lowLimitReal, calibrationCoefficients);
				highLimitRaw = RBRUtilities.SuccApproxTempRawValue(highLimitReal, calibrationCoefficients);
			} else if(channels[(Integer)thresholdingParameter.get(Thresholding.CHANNEL)].equals(ChannelKeyEnum.RINKO_TEMPERATURE.getKey())) {
				lowLimitRaw = RBRUtilities.SuccApproxRinkoTempRawValue(lowLimitReal, calibrationCoefficients);
				highLimitRaw = RBRUtilities.SuccApproxRinkoTempRawValue(highLimitReal, calibrationCoefficients);
			} else {
				lowLimitRaw = RBRUtilities.SuccApproxGenericRawValue(lowLimitReal, calibrationCoefficients);
				highLimitRaw = RBRUtilities.SuccApproxGenericRawValue(highLimitReal, calibrationCoefficients);	
			}
	
			//Limits are stored as raw values
			thresholdingParameter.put(Thresholding.HLIMIT, highLimitRaw);
			thresholdingParameter.put(Thresholding.LLIMIT, lowLimitRaw);
		}
		/**
		Get the valid thresholding range {min, max} of a channel, rounded up to two decimals
		*/
		public final synchronized Double[] getThresholdingValidRange(Integer channel) throws InstrCapabilityUnsupportedException {
			// Needs calibration; the range is computed from the channel's coefficients and
			// returned as {min, max}.
			if(!iscalibrated) throw new InstrCapabilityUnsupportedException("Instrument not calibrated, cannot calculate threshold limits.");
			Double[] validrange = null;
			Double[] calibrationCoefficients = calibration[channel].getCoefficients();
		
			Double maxReal;
			Double minReal;
			
			if(channels[channel].equals(ChannelKeyEnum.TEMPERATURE.getKey())){
				maxReal = 100.d;            

				// For temperature the maximum is fixed at 100. The minimum is 1 / (c0 + c1·L +
				// c2·L² + c3·L³) − 273.15, with L computed from the constant shown.
				double logvalue = Math.log((1/0.9999998807907033d)-1);
				minReal = (1/(calibrationCoefficients[0]+calibrationCoefficients[1]*logvalue+calibrationCoefficients[2]*logvalue*logvalue+calibrationCoefficients[3]*logvalue*logvalue*logvalue))-273.15d;
			} else {
				String channelString = channels[channel];
				// Polarity limit as a fraction of the full raw range
				double rawvoltage = (ChannelMap.getInstance().get(channelString).getPolarity().limit / 16777215d);
				
				// Other channels scale the polarity limit by the largest 24-bit value 16777215 to
				// get a fraction of full range. The minimum is c0 and the maximum the cubic at
				// that fraction, and RINKO_TEMPERATURE uses five times the THRESHOLDINGLIMIT
				// fraction.
				if(channels[channel].equals(ChannelKeyEnum.RINKO_TEMPERATURE.getKey())){
					rawvoltage = (ChannelType.Polarity.THRESHOLDINGLIMIT.limit / 16777215d)*5d;
				}
				minReal = calibrationCoefficients[0];
				maxReal = calibrationCoefficients[0]+calibrationCoefficients[1]*rawvoltage + calibrationCoefficients[2] * rawvoltage*rawvoltage+ calibrationCoefficients[3] * rawvoltage*rawvoltage*rawvoltage;            
				
			}
			// Both ends are rounded up to two decimals: 12.341 becomes 12.35 and −3.456 becomes
			// −3.45.
			double valid0 = Math.ceil(maxReal.doubleValue() * 100d)/100d;
			double valid1 = Math.ceil(minReal.doubleValue() * 100d)/100d;
			validrange = new Double[] { Double.valueOf(valid1), Double.valueOf(valid0) };
			
			return validrange;
		}
		protected final synchronized Double getThresholdingHighLimit()  throws InstrCapabilityUnsupportedException {
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			Integer highLimitRaw = (Integer)thresholdingParameter.get(Thresholding.HLIMIT);
			// The stored raw limit is converted back through the channel's calibration; no limit
			// stored gives null.
			return highLimitRaw == null ? null : convertThresholdLimitToDouble(highLimitRaw);
		}
		protected final synchronized Double getThresholdingLowLimit() throws InstrCapabilityUnsupportedException {
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			Integer lowLimitRaw = (Integer)thresholdingParameter.get(Thresholding.LLIMIT);
			return lowLimitRaw == null ? null : convertThresholdLimitToDouble(lowLimitRaw);
		}
		public final synchronized void setThresholdingSamplingPeriod(Integer period)  throws InstrCapabilityUnsupportedException, InstrSettingFailedException, InstrCommException, RBRIllegalArgumentException {
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			debugLogger.error("THIS CODE IS BROKEN - IT DOESN'T DO ANYTHING IF THE ARGUMENT = 0");
			// Zero is refused with InstrSettingFailedException; other values are only stored for
			// the IK write when logging starts.
			if(period!=0){
				thresholdingParameter.put(Thresholding.POWERSAVESAMPLEPERIOD, period);
			}
			else {
				throw new InstrSettingFailedException("Thresholding sampling period cannot be 0");
			}
		}
		public final synchronized Integer getThresholdingSamplingPeriod() throws InstrCapabilityUnsupportedException, InstrCommException  {
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			try {
				// Read from the instrument with IP each time. setThresholdingWhenGreaterThan uses
				// it to choose between continuous and power-save modes.
				return RBRUtilities.convertRBRSampleRateStringtoDate(commandhandler.command_IP());
			} catch (RBRIllegalArgumentException e) {
				throw new InstrCommException(e.getMessage());
			}
		}

		/**
		* Set the thresholding hysteresis duration as a sample count.
		* User is left to calculate how many samples will occur in a specific time
		* @param samples Integer samples
		*/
		public final synchronized void setThresholdingHysteresisDurationInSamples(Integer samples) throws InstrCapabilityUnsupportedException, InstrSettingFailedException, RBRIllegalArgumentException, InstrCommException {
			if(!hasThresholding()) {
				debugLogger.error("This instrument does not support thresholding!");
				throw new InstrCapabilityUnsupportedException("thresholding");
			}
			
			//Read the sampling settings from the instrument
			getHighRateSamplingFrequency();
			// Both reads happen before validation and can throw, even when the count would be
			// rejected anyway.
			getLoggingSamplingPeriod();
			// Counts up to 65535 are accepted; larger ones are rejected before the map or the
			// instrument is touched.
			if(samples.intValue()>65535) {
				debugLogger.error("Maximum Hysteresis Sample Count cannot exceed 65535.");
				throw new RBRIllegalArgumentException("Maximum Hysteresis Sample Count cannot exceed 65535.");
			}
			
			// Counts up to 65535 are stored and sent at once with IH as two bytes, least
			// significant first.
			thresholdingParameter.put(Thresholding.HYSCOUNT, samples);
			//IH,size  - size value is sent least significant byte first
			String count = RBRUtilities.toHexStringLSFirstLeadingZeros(samples, 2);
			commandhandler.command_IH(count);
		}
		// Get thresholding hysteresis duration in samples
		public final synchronized Integer getThresholdingHysteresisDurationInSamples() throws InstrCommException, InstrCapabilityUnsupportedException, RBRIllegalArgumentException {
			String response=null;
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			// The IO reply is parsed least-significant-first against the "HYS\r\n" terminator.
			response = commandhandler.command_IO();
			try {
				return RBRUtilities.HexStringLSFirstToInteger(response, "HYS\r\n");
			} catch (RBRIllegalArgumentException e) {
				throw e;
			}
		}

    // -------------------------------------------------------------------------
    // --- waves stuff
    // -------------------------------------------------------------------------

    /**
     * Converts raw internal thresholding value to scientific value
     */
    protected synchronized Double convertThresholdLimitToDouble(Integer intval)
    {
        // Uses the channel's calibration when calibrated and its defaults otherwise. Temperature
        // uses TemperatureCalibration and other channels GenericCalibration, so the value matches
        // what the channel reports.
        Double[] coeffs = null;

        Integer chnnl = (Integer) thresholdingParameter.get(Thresholding.CHANNEL);
        if (iscalibrated)
        {
            coeffs = calibration[chnnl].getCoefficients();
        }
        else
        {
            coeffs = getDefaultCalibrationCoefficients((Integer) thresholdingParameter.get((Thresholding.CHANNEL)));
        }

        Double cnv = null;
        Integer chann = (Integer) thresholdingParameter.get(Thresholding.CHANNEL);
        if (channels[chann].equals(ChannelKeyEnum.TEMPERATURE.getKey()))
        {
            cnv = new TemperatureCalibration(coeffs[0], coeffs[1], coeffs[2], coeffs[3]).computeValueFromInt(intval);
        }
        else
        {
            cnv = new GenericCalibration(coeffs[0], coeffs[1], coeffs[2], coeffs[3]).computeValueFromInt(intval);
        }
        return cnv;
    }

    /**
     * Read Rapid Acquisition Parameter
     * 
     * @throws InstrCommException
     */
    protected synchronized void readWavesParameters() throws InstrCommException
    {

        if (hasWaves())
        {
            // The first 16 characters of the IZ reply are the logger height as an 8-byte double in
            // hex, least significant byte first.
            String s = new String(commandhandler.command_IZ()).substring(0, 16); // read
            // 8
            // bytes
            // logger
            // height.
            Double lh = null;
            try
            {
                lh = RBRUtilities.HexStringLSFirstToDouble(s, 16);
                wavesParameter.put(WaveConst.LOGGER_HEIGHT, lh);
            }
            catch (RBRIllegalArgumentException e)
            {
                throw (new InstrCommException("Garbled response from instrument during readWaveParameter: " + s));
            }

            // read burst length
            s = new String(commandhandler.command_I7());
            // The first four characters of the I7 reply are the burst length. "EOT" is appended so
            // the parser finds the terminator it is given.
            String cmp = s.substring(0, 4);
            Integer burstLength = null;
            try
            {
                burstLength = RBRUtilities.HexStringLSFirstToInteger(cmp + "EOT", "EOT");
                wavesParameter.put(WaveConst.WAVES_BURST_LENGTH, burstLength);
            }
            catch (RBRIllegalArgumentException e)
            {
                throw (new InstrCommException("Garbled response from instrument during readWaveParameter: " + cmp));
            }

            // read sample period wave (high rate sample rate?)
            cmp = new String(s).substring(4, 10);
            // Characters 4-9 of the same I7 reply are the wave sampling period.
            Integer sple = null;
            try
            {
                sple = RBRUtilities.convertRBRSampleRateStringtoDate(cmp);
                wavesParameter.put(WaveConst.SAMPLING_PERIOD_WAVE, sple);
            }
            catch (RBRIllegalArgumentException e)
            {
                throw (new InstrCommException("Garbled response from instrument during readWaveParameter: " + cmp));
            }

            // Waves count as enabled only when both the burst length and the period are nonzero.
            if (!(burstLength == 0 || sple == 0))
                wavesEnabled = true;
            else
                wavesEnabled = false;

            // read sample frequency in tidal (is high rate sampling freq?)
            Integer frE = null;
            try
            {
                // The stored sampling frequency is the high-rate frequency read from the
                // instrument.
                frE = getHighRateSamplingFrequency();
                wavesParameter.put(WaveConst.SAMPLE_FREQ_TIDE_WAVE, frE);
            }
            catch (InstrCapabilityUnsupportedException e)
            {
                throw (new InstrCommException("Unable to get high rate frequency from instrument during readWaveParameter" + e));
            }
        }
        else
        {
            debugLogger.warn("Instrument does not support waves feature.");
            wavesEnabled = false;
        }
    }

    /**
     * Read Thresholding parameter
     * 
     * @throws InstrCommException
     * 
     */
    protected synchronized void readThresholdingSettings() throws InstrCommException
    {
        Thresholding.MODES mode = null;
        if (hasThresholding())
        {
            String s = new String(commandhandler.command_IL());
            // Character 1 of the IL reply is the sub-mode. Values 1-3 are rewritten to 0 before
            // lookup, so they map to the same mode as 0.
            if (s.substring(1, 1 + 1).equals("1") || s.substring(1, 1 + 1).equals("2")
                    || s.substring(1, 1 + 1).equals("3"))
                // sub-modes 1 to 3 are read as 0
                s = s.substring(0, 1) + "0" + s.substring(1 + 1, s.length());

            String submodehexalias = new String("0" + s.substring(1, 1 + 1));
            // Characters 2-3 are the channel in hex. Characters 4-9 and 10-15 are the high and low
            // raw limits, most significant first.
            Integer chnnl = new BigInteger(s.substring(2, 2 + 2), 16).intValue();
            if (chnnl >= channels.length)
            {
                debugLogger.error("Thresholding channel " + chnnl + " doesn't exist. What is going on?");
            }
            else
            {
                // Non-temperature channels have their mode code swapped by getModifiedMode, so
                // that "greater than" keeps the same meaning on either kind of channel.
                if (!channels[chnnl.intValue()].equals(ChannelKeyEnum.TEMPERATURE.getKey()))
                {
                    submodehexalias = getModifiedMode(submodehexalias);
                }
            }

            Integer inthigh = new BigInteger((s.substring(2 + 2, 2 + 2 + 6)), 16).intValue();
            Integer intlow = new BigInteger((s.substring(2 + 2 + 6, 2 + 2 + 6 + 6)), 16).intValue();

            try
            {
                // An unknown mode code is stored as UNDEFINED, which also leaves thresholding
                // disabled.
                mode = (Thresholding.MODES.ModeofHexAlias(submodehexalias));
                thresholdingParameter.put(Thresholding.MODE, mode);

            }
            catch (IllegalArgumentException e)
            {
                debugLogger.error("Failed to convert/interpret thresholding mode. IllegalArgumentException: "
                        + submodehexalias);
                debugLogger.error("Set Threshold mode to undefined");
                thresholdingParameter.put(Thresholding.MODE, Thresholding.MODES.UNDEFINED);
            }

            // CHANNEL is stored with the raw limits, because convertThresholdLimitToDouble
            // looks the channel up in this map when the limits are read.
            thresholdingParameter.put(Thresholding.CHANNEL, chnnl);
            thresholdingParameter.put(Thresholding.HLIMIT, inthigh);
            thresholdingParameter.put(Thresholding.LLIMIT, intlow);
            // Thresholding is enabled unless the mode is DISABLED or UNDEFINED.
            mode = (Thresholding.MODES) thresholdingParameter.get(Thresholding.MODE);

            // check if thresholding is enabled
            if (mode.equals(Thresholding.MODES.DISABLED) || mode.equals(Thresholding.MODES.UNDEFINED))
                thresholdEnabled = false;
            else
                thresholdEnabled = true;

        }
    }

    /**
     * Swaps 4 with 5 and 6 with 7. The alias is "0" plus one digit, so at most one swap applies:
     * "04" becomes "05" and "07" becomes "06".
     */
    protected String getModifiedMode(String submodehexalias)
    {
        // Inversion of the set bit 2 and set bit 0 if Thresholding channel !=
        // temperature channel

        if (submodehexalias.contains("4"))
        {
            submodehexalias = submodehexalias.replaceAll("4", "5");
        }
        else if (submodehexalias.contains("5"))
        {
            submodehexalias = submodehexalias.replaceAll("5", "4");
        }
        else if (submodehexalias.contains("6"))
        {
            submodehexalias = submodehexalias.replaceAll("6", "7");
        }
        else if (submodehexalias.contains("7"))
        {
            submodehexalias = submodehexalias.replaceAll("7", "6");
        }

        return submodehexalias;
    }

    public final synchronized Boolean hasThresholdingHysteresis()
    {
        // does logger support hysteresis on this feature?
        if (capabilities[Caps.HYSTERESIS.Address()] > 0) return true;
        else
            return false;
    }

    /**
     * Only the local flag changes. setInstrumentAdvancedFeatures reads it, while
     * isThresholdingHysteresisEnabled asks the instrument instead.
     */
    public final void setThresholdingHysteresisEnabled(boolean enabled)
    {
        // logger set it as enabled
        this.thresholdingHysteresisEnabled = enabled;

    }

    /**
     * Returns null in every case.
     */
    public final Object[] getErrors()
    {
        return null;
    }

    public void eraseCalibrationMemory()
    {
        debugLogger.error("NO CODE!!");
    }

    public final String getMemoryType()
    {
        // Derived from the capabilities array by Caps.MemoryType.
        return Caps.MemoryType(capabilities);
    }

    // --------------------------------------------------------------------
    // START CHARACTERISTICS
    // --------------------------------------------------------------------

    public synchronized void setNewStartCharacteristics() throws InstrCommIOException
    {

        // The start characteristics go out as eight upper-case hex digits with leading zeros: 0x25
        // is sent as "00000025".
        String nsc = Integer.toHexString(startCharacteristics).toUpperCase();
        while (nsc.length() < 8)
            nsc = "0" + nsc;
        debugLogger.info("Setting startcharacteristic: " + nsc);
        commandhandler.command_I1(nsc);

    }

    /**
     * Read start characteristics
     */
    protected synchronized Integer readStartCharacteristics()
    {
        String s = null;
        try
        {
            // Any failure is logged and returns null, and doPrimarySetup stores that null.
            s = new String(commandhandler.command_I2());
        }
        catch (Exception e)
        {
            debugLogger.error("Couldn't read instruments start characteristics: " + e.toString());
            return null;
        }

        // The first eight hex characters are parsed with BigInteger and truncated to int, so
        // values from 0x80000000 up become negative ints while keeping the same bits.
        Integer scl = new BigInteger(s.substring(0, (0 + 8)), 16).intValue();

        debugLogger.debug("Start characteristic: 0x" + s.trim() + " [b" + Integer.toBinaryString(scl) + "]");
        debugLogger.debug("Finished reading startCharacteristics");
        return scl;
    }

    protected void setStartCharacteristicsBit(Startcharacteristic sc, boolean val)
    {
        // Only the local value changes; the bit reaches the instrument through
        // setNewStartCharacteristics.
        debugLogger.debug("Set bit #[" + sc.bitNo + "] for: " + sc.toString());
        if (val)
            startCharacteristics = RBRUtilities.setBit(startCharacteristics, sc.bitNo);
        else if (!val)
            startCharacteristics = RBRUtilities.clearBit(startCharacteristics, sc.bitNo);
        else
            // Should never happen, i guess
            debugLogger.error("Cannot set " + sc + " - Given State:" + state);

        String nsc = Integer.toHexString(startCharacteristics).toUpperCase();
        while (nsc.length() < 8)
            nsc = "0" + nsc;

        debugLogger.debug("New Startcharacteristic: 0x" + nsc + " [b"
                + Integer.toBinaryString(startCharacteristics).toUpperCase() + "]");
    }

    public void resetStartCharacteristics()
    {
        // Clears every bit locally; nothing is sent to the instrument.
        startCharacteristics = 0;
    }

    protected boolean checkStartCharacteristicsBitSet(Startcharacteristic sc)
    {
        // Tests the locally held bits, so the answer follows the last read or set and not the
        // instrument's current value.
        return RBRUtilities.testBit(startCharacteristics, sc.bitNo);
    }

    protected synchronized void SetSerialPortBaudRate(Baudrates br) throws UnsupportedCommOperationException
    {
        // Changes only the host port rate; non-serial transports just log an error.
        if (transport instanceof RS232Transport)
        {
            RS232Transport ctl = (RS232Transport) transport;

            ctl.setBaud(br.getBaud());
        }
        else
        {
            debugLogger.error("Cannot change baud of non-RS232 transport");
        }
    }

    // --------------------------------------------------------------------
    // SETUP
    // --------------------------------------------------------------------

    /**
     * Initiates the logger.
     * 
     * @throws InstrCommException
     */
    public final synchronized void doPrimarySetup() throws InstrCommException
    {
        // Skipping the autoranging read would make readConfigurationTable throw, because it checks
        // autoranginginfo first.
        debugLogger.info("**Starting readPrimaryInstrumentParameters");

        // create streaming buffers
        streamingBuffer = new FixedLengthFIFO<Object[]>(3600);
        // New buffers are created on every call, so references handed out earlier stop receiving
        // records.
        streamingBatteryVoltageBuffer = new FixedLengthFIFO<Object[]>(3600);
        streamingWaveBurstBuffer = new FixedLengthFIFO<Object[]>(3600);

        // Unsupported firmware gets only the buffers; no tables or capabilities are read.
        if (isSupported())
        {
            // ==> read autorangeinformation
            debugLogger.info("\treadAutoRangingInformation");
            try
            {
                // Failures are ignored here because readAutoRangingInformation has already filled
                // non-switching defaults.
                this.readAutoRangingInformation();
            }
            catch (InstrCommException e)
            {
                // autoranging faults are ignored
                debugLogger.warn("Autoranging info not handled properly yet - RSK-306");
            }

            // ==> read configuration
            debugLogger.info("\treadConfigurationTable");
            try
            {
                this.readConfigurationTable();
            }
            catch (InstrCommException e)
            {
                // A configuration table failure is ignored in factory mode, so production can
                // still write a table, and rethrown otherwise.
                if (isFactoryMode)
                {
                    // ignored in factory mode
                }
                else
                    throw new InstrCommException(e.getMessage());

            }

            // ==> read start characteristics
            debugLogger.info("\treadStartCharacteristics");
            this.startCharacteristics = this.readStartCharacteristics();

            // ==> read instrument capabilities
            debugLogger.info("\treadInstrumentCapabilities");
            // Capabilities are read after the configuration table and start characteristics. The
            // capability-based checks below and in later setup depend on them.
            readInstrumentCapabilities();

            // Read the information which are possible only in Factory Mode.
            if (isFactoryMode)
            {

                // Factory mode stops logging and polls the state every second until it is no
                // longer logging, before reading factory tables.
                RBRInstrumentState state = this.getInstrumentState();
                this.setLoggingEnabled(false);
                while (state == RBRInstrumentState.STATE_LOGGING)
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    state = this.getInstrumentState();
                }

                factoryReadSuppressionMaskForCapabilities();
                Integer msk_long = 0;
                // The four table bytes form a little-endian int. Each suppressed capability bit is
                // cleared from capability 0 by OR with the inverse: a mask of FF FF FF FF gives
                // ~(−1) = 0, so the bitmask equals cap00.
                msk_long = msk_long + (suppression_mask_table[3] << 24);
                msk_long = msk_long + (suppression_mask_table[2] << 16);
                msk_long = msk_long + (suppression_mask_table[1] << 8);
                msk_long = (msk_long + (suppression_mask_table[0] & 0x0000ffff));
                capabilitiesBitMask = new RBRInstrCapabilitiesBitmask(capabilities[0] | ~msk_long);

                factoryIsCapableAveraging();
                // The advanced feature table is not read here; it starts as five zero bytes until
                // read or set.
                advancedFeatureBitMask = new char[5];

                try
                {
                    // Only a null reply is tolerated; other communication errors still abort
                    // setup.
                    this.readExtendedPerChannelConfigTable();
                }
                catch (InstrCommNullReturnException e)
                {
                    // a missing table is ignored
                }

                this.readModemConfigurationTable();

            }
            else
            {
                // Outside factory mode the expiry check runs synchronously during setup when the
                // preference is on, so setup takes longer with many episodes.
                if (dataStore.getBoolean("CHECK_CALIBRATION_EXPIRY"))
                    checkIsCalibrationRequired();
                else
                    debugLogger.info("NOT CHECKING CALIBRATION EXPIRY");
            }

            // Runs last, once channels are known.
            initHasGenericCard();

            debugLogger.info("**Finished readPrimaryInstrumentParameters");
        }
    }

    public IOProgressEventType getCalibrationExpiryCheckProgress()
    {
        return this.calibrationExpiryCheckProgress;
    }

    public Boolean[] isCalibrationRequired() throws InstrCommException
    {
        return this.isCalibrationRequired;
    }

    public void startCalibrationExpiryCheck()
    {
        // The thread is started once per instance and the field is never cleared, so later calls
        // do nothing.
        if (calibrationExpiryCheckThread == null)
        {
            calibrationExpiryCheckProgress = IOProgressEventType.CHECKING_CAL_EXPIRY;
            calibrationExpiryCheckThread = new CalibrationExpiryCheckThread();
            calibrationExpiryCheckThread.start();
        }
    }

    private Boolean[] checkIsCalibrationRequired() throws InstrCommException
    {
        // For the salinometer model every channel is reported as not needing calibration, and no
        // episodes are read.
        if (isMicroSalinometer())
        {
            debugLogger.error("Not checking for calibration expiry on MicroSalinometer");
            isCalibrationRequired = new Boolean[channels.length];
            for (int i = 0; i < isCalibrationRequired.length; i++)
                isCalibrationRequired[i] = false;
            return isCalibrationRequired;
        }

        debugLogger.info("Checking for calibration expiry");
        // Locks the command handler, not this object, so it also serializes against the
        // CalibrationExpiryCheckThread. The result is computed once and returned unchanged
        // afterwards.
        synchronized (this.commandhandler)
        {
            // Just return the same value if it was already determined.
            if (this.isCalibrationRequired != null)
            {
                calibrationExpiryCheckProgress = IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS;
                return isCalibrationRequired;
            }
            isCalibrationRequired = new Boolean[channels.length];
            for (int i = 0; i < isCalibrationRequired.length; i++)
            {
                isCalibrationRequired[i] = false;
            }
            // isCalibrated may read the coefficients first. An uncalibrated instrument flags every
            // channel as needing calibration.
            if (isCalibrated())
            {
                debugLogger.info("Checking for expired calibrations");
                calibrationExpiryCheckProgress = IOProgressEventType.CHECKING_CAL_EXPIRY;
                LocalDateTime now = new LocalDateTime();
                int episodeNum = 0;
                Integer maxInterval = 0;
                debugLogger.info("Checking for largest calibration interval time");
                // The longest calibration interval, in months, among keys present on this
                // instrument decides how far back episodes are read. If no present key has an
                // interval, nothing is read.
                for (ChannelKeyEnum key : ChannelKeyEnum.values())
                {
                    for (int cChannel = 0; cChannel < channels.length; cChannel++)
                    {
                        if (key.getKey().equals(channels[cChannel]))
                        {
                            maxInterval = Math.max(maxInterval,
                                    key.getCalibrationInterval() == null ? 0 : key.getCalibrationInterval());
                            break;
                        }
                    }
                }
                debugLogger.info("Largest calibration interval = " + maxInterval);
                if (maxInterval == 0)
                {
                    for (int cChannel = 0; cChannel < channels.length; cChannel++)
                        isCalibrationRequired[cChannel] = false;
                    return isCalibrationRequired;
                }
                else
                {
                    Boolean oldestCal = false;
                    debugLogger.info("Starting to read required episode dates ");
                    // Episodes are read from 0 upward until one is older than now minus the
                    // longest interval, or none remain. The older one is kept in the list.
                    if (episodeDates == null)
                    {
                        episodeDates = new ArrayList<Date>();
                        while (!oldestCal)
                        {
                            try
                            {
                                episodeDates.add(this.getCalibrationEpisodeTime(episodeNum));
                                // An episode from 13 months ago with a 12-month interval ends the
                                // scan, because date + 12 months lies before now.
                                if (new LocalDateTime(episodeDates.get(episodeNum)).plusMonths(maxInterval)
                                        .toDateTime(org.joda.time.DateTimeZone.UTC).getMillis() - now.toDateTime(org.joda.time.DateTimeZone.UTC).getMillis() < 0)
                                {
                                    oldestCal = true;
                                    break;
                                }
                                episodeNum++;
                            }
                            catch (InstrCalibrationEpisodeDoesNoteExistException e)
                            {
                                break;
                            }
                        }
                    }
                    debugLogger.info("Finished reading episode dates ");
                    Integer interval = null;
                    calibrationExpiryCheckProgress = IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_TIMES;
                    // Each channel takes the interval of its key. A zero interval means never
                    // required.
                    for (int cChannel = 0; cChannel < channels.length; cChannel++)
                    {
                        Boolean multiChannel = false;
                        for (ChannelKeyEnum key : ChannelKeyEnum.values())
                        {
                            if (channels[cChannel].equals(key.getKey()))
                            {

                                interval = key.getCalibrationInterval() == null ? 0 : key.getCalibrationInterval();
                                debugLogger.info("Channel: " + key.getCalibrationName() + ", Interval: " + interval);
                                break;
                            }
                        }
                        if (interval != 0)
                        {

                            // A repeated channel key copies the result of the first channel with
                            // that key instead of reading episodes again.
                            for (int i = 0; i < cChannel; i++)
                            {
                                if (i != cChannel && channels[cChannel].equals(channels[i]))
                                {
                                    debugLogger.info("Detected duplicate channel " + channels[cChannel]
                                            + " - NOT CHECKING HARDWARE FOR SENSOR " + cChannel);
                                    isCalibrationRequired[cChannel] = isCalibrationRequired[i];
                                    multiChannel = true;
                                    break;
                                }
                            }
                            if (!multiChannel)
                            {
                                try
                                {
                                    // An episode within this channel's interval that holds the
                                    // channel means no recalibration is needed. Otherwise the
                                    // first episode older than the interval
                                    // decides. Different coefficients mean a newer calibration
                                    // replaced it, so no recalibration is needed. Identical
                                    // coefficients mean the current calibration is that old one,
                                    // so recalibration is flagged.
                                    for (int i = 0; i < episodeDates.size(); i++)
                                    {
                                        // Walks the episodes in order. The first episode within
                                        // the interval that holds the channel clears the flag. The
                                        // first expired one compares its coefficients with the
                                        // current ones: different means the channel was
                                        // recalibrated since, equal means recalibration is
                                        // required.
                                        ICalibration episodeCal = this.getCalibrationEpisode(i, cChannel);
                                        if (new LocalDateTime(episodeDates.get(i)).plusMonths(interval).toDateTime(org.joda.time.DateTimeZone.UTC).getMillis()
                                                - now.toDateTime(org.joda.time.DateTimeZone.UTC).getMillis() < 0)
                                        {
                                            ICalibration curCal = this.getCalibrationCoefficients()[cChannel];
                                            if (episodeCal == null || !Arrays.equals(episodeCal.getCoefficients(), curCal.getCoefficients()))
                                            {
                                                isCalibrationRequired[cChannel] = false;
                                                break;
                                            }
                                            else
                                            {
                                                debugLogger.info("Channel: " + channels[cChannel]
                                                        + ", requires recalibration");
                                                isCalibrationRequired[cChannel] = true;
                                                break;
                                            }

                                        }
                                        else if (episodeCal != null)
                                        {
                                            // an episode still within the interval holds this channel
                                            isCalibrationRequired[cChannel] = false;
                                            break;
                                        }
                                    }
                                }
                                catch (InstrCalibrationEpisodeDoesNoteExistException e)
                                {
                                    // A missing episode marks this channel false and leaves the
                                    // channel loop, so later channels keep their initial false.
                                    isCalibrationRequired[cChannel] = false;
                                    break;
                                }
                            }
                        }
                        else
                            isCalibrationRequired[cChannel] = false;

                    }

                    debugLogger.info("Finished calibration checks ");
                }
            }
            else
            {
                debugLogger.info("NOT CALIBRATED - Setting all calibraiton required values to TRUE ");
                for (int cChannel = 0; cChannel < isCalibrationRequired.length; cChannel++)
                {
                    isCalibrationRequired[cChannel] = true;
                }
            }
        }
        // The progress value marks the end of the check for getCalibrationExpiryCheckProgress.
        calibrationExpiryCheckProgress = IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS;
        return this.isCalibrationRequired;
    }

    public final synchronized void doSecondarySetup() throws InstrCommException
    {
        // Averaging, calibration and thresholding are read in this order. Thresholding limits need
        // the calibration loaded just before.
        if (isSupported())
        {
            debugLogger.info("**Starting readSecondaryInstrumentParameters");

            // ==> read average settings
            debugLogger.info("\treadAveragingSettings");
            this.readAveragingSettings();

            // ==> read calibration coefficients
            debugLogger.info("\tgetCalibrationSettings");
            this.getCalibrationCoefficients();

            // ==> read thresholding settings
            debugLogger.info("\treadThresholdingSettings");
            this.readThresholdingSettings();

            debugLogger.info("**Finished readSecondaryInstrumentParameters");
        }
    }

    /** Writes the slowest channel index, the per-channel autoranging settings and a checksum to the instrument. */
    public synchronized void writeAutorangingInformation() {
        // Sends 26 bytes: the slowest 1-based channel index, one settings byte for each of the 24
        // channels, and a checksum. Failures are only logged.
        char instrumentAutorangingCommand[] = new char[26];
        String value;
        try {
            instrumentAutorangingCommand[0] = (char)getSlowestChannelIndex().byteValue();
            debugLogger.info("New slowest channel index for Autoranging: " + instrumentAutorangingCommand[0]);
            for(int i = 0; i < 24; i++) {
                instrumentAutorangingCommand[i+1] = (char)autoranginginfo[i].getAutoRangingSettingsByteRepresentative();
                debugLogger.info("Autoranging setting ch[" + (i+1) + "] "  + instrumentAutorangingCommand[i+1]);
            }
            // The checksum is computed while slot 25 is still zero, so it covers the 25 data
            // bytes.
            instrumentAutorangingCommand[25] =(char) RBRUtilities.calculateChks(new String(instrumentAutorangingCommand));

            // 1A is the byte count 26. The data then goes as 16 bytes and 10 bytes, each sent only
            // if the previous step was ACKed.
            value = commandhandler.command_S("0500", "1A");

            if (value.charAt(0) == RBRCommandHandler.ACK_OK) {
                value = commandhandler.genericCommand(RBRUtilities.getSubCharArray(instrumentAutorangingCommand, 0, 16), 1, 200, 1);
            }

            if (value.charAt(0) == RBRCommandHandler.ACK_OK) {
                value = commandhandler.genericCommand(RBRUtilities.getSubCharArray(instrumentAutorangingCommand, 16, 26), 1, 200, 1);
            }

            if (value.charAt(0) != RBRCommandHandler.ACK_OK) {
                debugLogger.error("ACK OK in response to S0500XX failed");
                debugLogger.error("Unable to write Autoranging settings to instrument: ACK OK in response to S0500XX failed");
            }
        } catch (InstrCommException e) {
            debugLogger.error("Unable to write Autoranging settings to instrument: " + e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            debugLogger.error("Unable to write Autoranging settings to instrument: " + e.getMessage());
        }
    }

    /** Writes the averaging, thresholding, autoranging, waves and power settings to the instrument. */
    protected synchronized void setInstrumentAdvancedFeatures() {

        // Averaging is written only for more than one sample; a count of 1 was already written by
        // setAveragingEnabled(false).
        if (hasAveraging() && averagingDurationInSamples > 1) {
        
            Integer averagingReadBack = null;

            try {
                commandhandler.command_W(RBRUtilities.toHexStringLSFirstLeadingZeros(averagingDurationInSamples, 2));
                // The count is read back, and a mismatch or failed write is only logged. The start
                // sequence goes on regardless.
                averagingReadBack = getAveragingDurationInSamples();
            } catch (InstrCommIOException e) {
                debugLogger.error("Unable to write Averging settings to instrument: " + e.getMessage());
            } catch (RBRIllegalArgumentException e) {
                debugLogger.error("Unable to verify Averging settings: " + e);
            } catch (InstrCommException e) {
                debugLogger.error("Unable to write Averging settings to instrument: " + e.getMessage());
            }

            if (!averagingDurationInSamples.equals(averagingReadBack)) {
                debugLogger.error("Unable to set averaging!!");
            }
        }

        //Threshold
        if (hasThresholding()) {
            // thresholdEnabled must be known at this point. Hysteresis is written only when its
            // local flag is on.
            if (thresholdEnabled) {
                //Hysteresis
                String hysteresisString = null;
                if (thresholdingHysteresisEnabled) {
                    try {
                        hysteresisString = RBRUtilities.toHexStringLSFirstLeadingZeros((Integer)thresholdingParameter.get(Thresholding.HYSCOUNT), 2);
                    } catch (RBRIllegalArgumentException e) {
                        debugLogger.error("Unable to write hysteresis settings to instrument: " + e.getMessage());
                    }
                    try {
                        commandhandler.command_IH(hysteresisString);
                    } catch (InstrCommException e) {
                        debugLogger.error("Unable to write hysteresis settings to instrument: " + e.getMessage());
                    }
                }
                
                try {
                    // The power-save sampling period is written with IK before the mode string
                    // with IA.
                    commandhandler.command_IK(RBRUtilities.convertIntegertoRBRSamplePeriodString((Integer)thresholdingParameter.get(Thresholding.POWERSAVESAMPLEPERIOD)));
                    //Write threshold settings
                    commandhandler.command_IA(thresholdConfigString.toString());                    
                } catch( InstrCommIOException e ) {
                    debugLogger.error("Unable to write Threshold settings to instrument: " + e);
                } catch (InstrCommException e) {
                    debugLogger.error("Unable to write Threshold settings to instrument: " + e);
                } catch (RBRIllegalArgumentException e) {
                    debugLogger.error("Unable to write Threshold settings to instrument: " + e);
                }            
            }
        }

        // Same 26-byte autoranging write as writeAutorangingInformation, run as part of the start
        // sequence.
        if (hasAutoranging()) {
            char instrumentAutorangingCommand[] = new char[26];
            String value;
            try {
                instrumentAutorangingCommand[0] = (char)getSlowestChannelIndex().byteValue();
                debugLogger.info("New slowest channel index for Autoranging: " + instrumentAutorangingCommand[0]);
                for(int i = 0; i < 24; i++) {
                    instrumentAutorangingCommand[i+1] = (char)autoranginginfo[i].getAutoRangingSettingsByteRepresentative();
                    debugLogger.info("Autoranging setting ch[" + (i+1) + "] "  + instrumentAutorangingCommand[i+1]);
                }
                instrumentAutorangingCommand[25] =(char) RBRUtilities.calculateChks(new String(instrumentAutorangingCommand));
                
                value = commandhandler.command_S("0500", "1A");

                if (value.charAt(0) == RBRCommandHandler.ACK_OK) {
                    value = commandhandler.genericCommand(RBRUtilities.getSubCharArray(instrumentAutorangingCommand, 0, 16), 1, 200, 1);
                }

                if (value.charAt(0) == RBRCommandHandler.ACK_OK) {
                    value = commandhandler.genericCommand(RBRUtilities.getSubCharArray(instrumentAutorangingCommand, 16, 26), 1, 200, 1);
                }
                
                if (value.charAt(0) != RBRCommandHandler.ACK_OK) {
                    debugLogger.error("ACK OK in response to S0500XX failed");
                    debugLogger.error("Unable to write Autoranging settings to instrument: ACK OK in response to S0500XX failed");
                }
                
            } catch (InstrCommException e) {
                debugLogger.error("Unable to write Autoranging settings to instrument: " + e);
            } catch (RBRIllegalArgumentException e) {
                debugLogger.error("Unable to write Autoranging settings to instrument: " + e);
            }
        }

        if (hasWaves()) {
            String waves_period_seconds = null;
            String waves_burst_length = null;
            String waves_deployment_height = null;
            try {
                // Enabled waves write the period, the two-byte burst length, the high-rate
                // frequency and the height. Disabled waves write zero period and burst length.
                if(wavesEnabled) 
                {
                    waves_period_seconds = RBRUtilities.convertIntegertoRBRSamplePeriodString((Integer)this.wavesParameter.get(WaveConst.SAMPLING_PERIOD_WAVE));
                    waves_burst_length = RBRUtilities.toHexStringLSFirstLeadingZeros((Integer)wavesParameter.get(WaveConst.WAVES_BURST_LENGTH), 2);
                    //this is a double so we need to convert it to hex
                    Long TempLoggerHeight = Double.doubleToLongBits((Double)wavesParameter.get(WaveConst.LOGGER_HEIGHT));
                    // A height whose bits are all zero is sent as sixteen zeros. Other heights go
                    // through revertCharASCIIString applied to the upper-case hex of the double's
                    // bits.
                    if(TempLoggerHeight == 0L)
                        waves_deployment_height = "0000000000000000";
                    else
                        waves_deployment_height = RBRUtilities.revertCharASCIIString(Long.toHexString(TempLoggerHeight).toUpperCase());
                    // This writes the high-rate frequency to the instrument with I4 as part of the
                    // wave setup.
                    setHighRateSamplingFrequency((Integer)wavesParameter.get(WaveConst.SAMPLE_FREQ_TIDE_WAVE));
                    
                    commandhandler.command_IY(waves_deployment_height);
                } else {
                    waves_period_seconds = RBRUtilities.toHexStringLSFirstLeadingZeros(0, 3);
                    waves_burst_length = RBRUtilities.toHexStringLSFirstLeadingZeros(0, 2);
                }
                
                // I6 carries burst length and period together, so both are written in one command.
                commandhandler.command_I6(waves_burst_length, waves_period_seconds);
            } catch (RBRIllegalArgumentException e) {
                debugLogger.error("Unable to write wave settings to instrument: " + e.toString());
            } catch( InstrCommException e ) {
                debugLogger.error("Unable to write wave settings to instrument: " + e.toString());                
            } catch (InstrCapabilityException e) {
                debugLogger.error("Unable to write wave settings to instrument: " + e.toString());                
            }
        }
        
        // The power-always-on bit is set or cleared locally here. The start sequence sends it
        // right after with setNewStartCharacteristics.
        if (isPowerAlwaysOnRequired(this.instrSamplePeriod, instrSampleLatency, channels)) {
            setPowerAlwaysOn(true);
        } else {
            setPowerAlwaysOn(false);
        }

    }
    
    /**
     * Read the averaging duration in samples from the instrument
     * @throws InstrCapabilityUnsupportedException if the instrument has no burst capability
     * @throws InstrCommException if there is an error
     */
    protected synchronized Integer readAveragingDurationInSamples() throws InstrCapabilityUnsupportedException, InstrCommException  {

        if ( capabilities[Caps.BURST.Address()]==0
        ) {
            throw new InstrCapabilityUnsupportedException( Caps.BURST.Alias());
    }

        try{
            // Unlike getAveragingDurationInSamples, this throws when the BURST capability is
            // missing instead of returning 0.
            Integer InstrumentAveraging = RBRUtilities.HexStringLSFirstToInteger(commandhandler.command_X(), "BST\r\n");

            return (InstrumentAveraging);
        } catch (RBRIllegalArgumentException e){
            throw new InstrCommException( e.getMessage() );
        }
    }


    /**
     * Starts streaming at the given baud rate
     * @throws InstrCapabilityUnsupportedException if there is no real time capabilities for this instrument
     * @throws InstrCommException there is an instrument comms problem
     */
    protected synchronized void internalStreaming( Baudrates baudrate ) throws InstrCapabilityUnsupportedException, InstrCommException  {

        if ( capabilities[Caps.REALTIME.Address()]==0
        ) {
           throw new InstrCapabilityUnsupportedException( Caps.REALTIME.Alias());
        }

        // Sends the rate's hex code with IB. BAUD_DISABLED stops streaming.
        commandhandler.command_IB( baudrate.getHexString() );
    }// internalStreaming(Baudrates)

    /**
    * @return the instrument's sampling latency */
    public final Integer getInstrumentSampleLatency() {
        // Values from readConfigurationTable or the factory setters, in milliseconds.
        return instrSampleLatency;
    }

    /**
     * @return the instrument's sample conversion delay */
    public final Integer getInstrumentSampleConversionDelay() {
        return instrSampleConversationDelay;
    }


    /** @return the available sub-second sampling rates */
    public final Double[] getAvailableSubSecondSamplingPeriods() {
        return availableSubSecondSamplingRates;
    }
 
    /**
     * From Capabilities, minus the memory header length
     * @return memory capacity, or null if it can't be calculated */
    public final Integer getMemoryCapacity() {

        Integer memoryCapacity = null;

        try {
            // Raw capacity from the capabilities minus the header length. Any failure, such as
            // capabilities not loaded, is logged and returns null.
            memoryCapacity = Caps.MemoryCapacity(capabilities).intValue() - getMemoryHeaderLength().intValue();
        } catch (Exception e) {
            debugLogger.error(e.getMessage());
        }

        return memoryCapacity;
    }

    /** How much memory is unused
     * @throws InstrCommException */
    public final Integer getMemoryFree() throws InstrCommException  {

        // Capacity minus used bytes; both are header-free, so the header is not subtracted twice.
        return getMemoryCapacity() - getMemoryUsed();

    }

    public final Integer getMemoryHeaderLength() {
        return capabilities[Caps.HEADERBYTES.Address()];
    }

    /** @return the minimum integer sampling period of the instrument */
    public final Integer getMinimumIntegerSamplingPeriod() {
        return minimumIntegerSamplingPeriod;
    }

    public final String getModel() {
        return model;
    }

    public final String getSerialID() {
        return serialID;
    }

    public final Double getFirmwareVersion() {
        return firmwareVersion;
    }//getFirmwareVersion()

    public final String getFirmwareString() {
        return firmwareString;
    }//getFirmwareString()

    /**
     * @return if this is a developer version of the firmware
     */
    public final Boolean isDeveloperVersion() {
        return developerVersion;
    }

    /** @return the model and serial number separated by a space */
    public final String getInstrumentName() {
        return (model + " " + serialID.toString());
    }

    /**
     * If a time stamp is specified, only battery voltages after it are returned...
     * @param since if <code>null</code> then the <u>entire</u> battery voltage buffer is returned
     * @return all (or only the newer) battery voltages
     */
    public final Object[] getStreamedBatteryVoltages(Long since) {
        // A null since returns the whole buffer without taking its lock. A timestamp returns the
        // records after it.
        if (since == null) {
            debugLogger.debug("returning ENTIRE Battery Voltage Buffer");

            return streamingBatteryVoltageBuffer.toArray();
        } else {
            synchronized (streamingBatteryVoltageBuffer) {
                ListIterator listIterator = streamingBatteryVoltageBuffer.listIterator();

                // Both indexes start at the end, so if no record is newer than since, the range is
                // empty.
                int firstIndex = streamingBatteryVoltageBuffer.size(),
                    lastIndex = streamingBatteryVoltageBuffer.size();

                while (listIterator.hasNext()) {
                    // Element [0] of each entry holds the time stamp in milliseconds. The scan stops at the
                    // first entry strictly newer than since, so entries are expected in ascending
                    // time order.
                    if (Long.parseLong(String.valueOf(((Object[])listIterator.next())[0])) > since) {
                        // With stored times 100, 200 and 300 and since = 150, the first newer
                        // record is 200 at index 1, and records 1-2 are returned.
                        firstIndex = listIterator.previousIndex();

                        break;
                    }
            }

                if (firstIndex == lastIndex) {
                    debugLogger.debug("no new battery volatges - returning nothing");

                    return new Object[] {
                    };
                } else {
                    debugLogger.debug("returning date-limited buffer: " + since);

                    return streamingBatteryVoltageBuffer.subList(firstIndex, lastIndex).toArray();
                }//if
            }//synchronized
        }//if date-limited...
    }// getStreamedBatteryVoltages(Long)

    /**
     * @return the seconds until the instrument goes to sleep
     */
    public final int getTimeTillSleep() {
        return timetillsleep;
    }//getTimeTillSleep()

    public final Boolean isKeptAwake() {
        return iskeptawake;
    }

    public final Boolean isPublic() {
        return ispublic;
    }

    public final Boolean isConnectedViaNetwork() {
        return isConnectedViaNetwork;
    }

    /**
     * Whether the instrument is calibrated; reads the calibration coefficients first if that is not yet known.
     * @throws InstrCommException if the coefficients can't be read */
    public final Boolean isCalibrated() throws InstrCommException {

        // Reads the coefficients once if calibration status is still unknown; errors are passed to
        // the caller.
        if (iscalibrated == null) {
        try {
            getCalibrationCoefficients();
        } catch (InstrCommException e) {
            throw e;
        }
        }

        return iscalibrated;
    }// isCalibrated()

    public final FixedLengthFIFO<Object[]> getStreamingBuffer() {
        // These return the live FIFOs; callers reading them while streaming can lock on the buffer
        // as storeStreamingData does.
        return streamingBuffer;
    }

    public final FixedLengthFIFO<Object[]> getStreamingBatteryVoltageBuffer() {
        return streamingBatteryVoltageBuffer;
    }

    public final FixedLengthFIFO<Object[]> getStreamingWaveBurstBuffer() {
        return streamingWaveBurstBuffer;
    }

    public final Object[] getInstrumentChannels() {
        return channels;
    }

    public final char[] getInstrumentChannelAddresses() {
        return channelAddress;
    }

    public final String getDNSSDResource() {
        // Fixed DNS-SD service type string.
        return ("_rbrinstrument._tcp");
    }

    public final Date getLastSpokenTo() {
        return (transport.getLastSpokenTo());
    }

    public final Date getLastHeardFrom() {
        return (transport.getLastHeardFrom());
    }

    /**
     * @return the command handler's wakeupFirst value
     */
    public final Boolean getWakeupFirst() {
        return (commandhandler.getWakeupFirst());
    }

    /**
     * @param wakeupFirst the new wakeupFirst value for the command handler
     */
    public final void setWakeupFirst(Boolean wakeupFirst) {
        // Logs whenever the value actually changes, then passes it to the command handler.
        if (commandhandler.getWakeupFirst().booleanValue() != wakeupFirst.booleanValue()) {
            debugLogger.error("WAKEUP BEING SET: " + wakeupFirst);
        }

        commandhandler.setWakeupFirst(wakeupFirst);
    }

    public final Integer getConnectionSpeed() {

        Integer b = null;
        Baudrates fdb = null;

        // The transport's own rate is used unless capabilities are loaded, RSCOMM is present and
        // the link is over the network. The other paths cast to RS232Transport, and the network
        // fallback does so only for an RS232 transport.
        if ( capabilities != null
        ) {
            // Over a network with RSCOMM present, the factory default rate is read from the
            // instrument. Otherwise the serial port's current rate is returned, which needs an
            // RS232 transport.
            if ( capabilities[Caps.RSCOMM.Address()] != null
                && isConnectedViaNetwork ) {
                try {
                    fdb = getFactoryDefaultConnectionSpeed();
                    b = fdb.getBaud();
        } catch (InstrCommException e) {
            debugLogger.error(e.getMessage());
                    // If the factory default read fails, a serial transport falls back to its own
                    // rate and any other transport gives null.
                    b = (transport instanceof RS232Transport) ? ((RS232Transport)transport).getBaud() : null;
        }
            } else {
                b = ((RS232Transport)transport).getBaud();
            }// else
        } else {
            b = ((RS232Transport)transport).getBaud();
        }

        return b;
    }// getConnectionSpeed()

    public final void setConnectionSpeed(Integer baud) throws InstrCommException, RBRIllegalArgumentException,
            InstrSettingFailedException {
        if (transport instanceof RS232Transport) {
            // A rate change is refused while the instrument is logging.
            if (isLoggingEnabled()) {
                throw new InstrSettingFailedException("Cannot change baud rate while streaming is enabled.");
            }
            Integer currentSpeed = getConnectionSpeed();
            // streamingBaud takes the new rate even when nothing else changes.
            streamingBaud = Baudrates.baudToBaudrate(baud);
            if (currentSpeed.intValue() == baud.intValue()) {
                debugLogger.info("Current baud rate already at: " + ((RS232Transport)transport).getBaud() + " no need to change.");
            } else {
                try {
                    // The stored default is written first, then the live rate on both sides, so
                    // the instrument keeps the new rate after later wakeups.
                    setFactoryDefaultConnectionSpeed(baud);
                    setInstrumentTempBaudRate(baud);
                } catch (InstrCommException e) {
                    throw new InstrCommException(e.getMessage());
                } catch (RBRIllegalArgumentException e) {
                    throw new RBRIllegalArgumentException(e.getMessage());
                }
                debugLogger.info("Set new Baud rate: " + ((RS232Transport)transport).getBaud());
            }
        } else {
            debugLogger.error("Cannot change baud of non-RS232 transport");
        }
    }

    public final synchronized Boolean hasWaves() {
        if (capabilities[Caps.WAVES.Address()] > 0) {
            return true;
        }
        return false;
    }

    public final Boolean isWavesEnabled() throws InstrCommException {
        if (!hasWaves()) {
            return false;
        }
        // The parameters are read once; afterwards the locally held values are returned.
        if (wavesParameter.isEmpty()) {
            readWavesParameters();
        }
        return wavesEnabled;
    }

    public final void setWavesEnabled(boolean enabled) throws InstrCapabilityUnsupportedException,
            InstrSettingFailedException {
        if (!hasWaves()) {
            throw new InstrCapabilityUnsupportedException("waves");
        }
        // Only the local flag changes; setInstrumentAdvancedFeatures writes it when logging
        // starts.
        wavesEnabled = enabled;
    }

    public final Integer getWavesWaveBurstLength() throws InstrCapabilityUnsupportedException {
        if (!hasWaves()) {
            debugLogger.error("This instrument does not support waves sampling!");
            throw new InstrCapabilityUnsupportedException("waves");
        }
        // A failed lazy read is only logged, so the getter may return null.
        if (wavesParameter.isEmpty()) {
            try {
                readWavesParameters();
            } catch (InstrCommException e) {
                debugLogger.warn("Lost logger: " + e.getMessage());
            }
        }
        return (Integer)wavesParameter.get(WaveConst.WAVES_BURST_LENGTH);
    }

    public final Double getWavesInstrumentHeight() throws InstrCapabilityUnsupportedException {
        if (!hasWaves()) {
            debugLogger.error("This instrument does not support waves sampling!");
            throw new InstrCapabilityUnsupportedException("waves");
        }
        if (wavesParameter.isEmpty()) {
            try {
                readWavesParameters();
            } catch (InstrCommException e) {
                debugLogger.warn("Lost logger: " + e.getMessage());
            }
        }
        return (Double)wavesParameter.get(WaveConst.LOGGER_HEIGHT);
    }

    public final Integer getWavesWaveSamplingPeriod() throws InstrCapabilityUnsupportedException {
        if (!hasWaves()) {
            debugLogger.error("This instrument does not support waves sampling!");
            throw new InstrCapabilityUnsupportedException("waves");
        }
        if (wavesParameter.isEmpty()) {
            try {
                readWavesParameters();
            } catch (InstrCommException e) {
                debugLogger.warn("Lost logger: " + e.getMessage());
            }
        }
        return (Integer)wavesParameter.get(WaveConst.SAMPLING_PERIOD_WAVE);
    }

    /**
     * Estimates the lowest and highest wave frequencies resolvable with the given settings
     * @param description holds the instrument height, mean depth, sampling frequency and burst length
     * @return { lowest frequency, highest frequency }
     * @throws RBRIllegalArgumentException if the instrument height is greater than the mean depth
     */
    public final Double[] getWavesEstimatedBandwidthFrequencies(LoggerDescription description)
            throws RBRIllegalArgumentException {
        Double instrumentHeight = (Double)description.read(LDKey.WAVESINSTRUMENTHEIGHT);
        Double meanDepth = (Double)description.read(LDKey.WAVESINSTRUMENTMEANDEPTH);
        Integer samplingFrequency = (Integer)description.read(LDKey.WAVESTIDEWAVESAMPLINGFREQUENCY);
        Integer burstLength = (Integer)description.read(LDKey.WAVESWAVEBURSTLENGTH);
        // The height above the bottom cannot exceed the water depth.
        if (instrumentHeight > meanDepth) {
            throw new RBRIllegalArgumentException("Instrument height can not be greater then mean depth of water");
        }
        // The lowest frequency is sampling frequency divided by burst length: 4 Hz and 1024
        // samples give 0.00390625 Hz.
        Double minFrequency = (double)samplingFrequency.intValue() / burstLength.intValue();
        // Waves.waveFindMaxFreq receives the mean depth and the sensor depth below the surface
        // (mean depth minus height).
        Double maxFrequency = Waves.waveFindMaxFreq(meanDepth, meanDepth - instrumentHeight, burstLength, samplingFrequency.intValue());
        return new Double[] { minFrequency, maxFrequency };
    }

    public final Integer getWavesTideAndWaveSamplingFrequency() throws InstrCapabilityUnsupportedException {
        if (!hasWaves()) {
            debugLogger.error("This instrument does not support waves sampling!");
            throw new InstrCapabilityUnsupportedException("waves");
        }
        if (wavesParameter.isEmpty()) {
            try {
                readWavesParameters();
            } catch (InstrCommException e) {
                debugLogger.warn("Lost logger: " + e.getMessage());
            }
        }
        return (Integer)wavesParameter.get(WaveConst.SAMPLE_FREQ_TIDE_WAVE);
    }

    public final void setWavesWaveBurstLength(Integer burstLength) throws InstrCapabilityUnsupportedException {
        if (!hasWaves()) {
            debugLogger.error("This instrument does not support waves sampling!");
            throw new InstrCapabilityUnsupportedException("waves");
        }
        // Only 512, 1024, 2048 and 4096 are accepted, and the value is stored locally.
        if (burstLength.intValue() != 512 && burstLength.intValue() != 1024 && burstLength.intValue() != 2048
                && burstLength.intValue() != 4096) {
            debugLogger.error("This instrument only supports wave burst lengths of 512, 1024, 2048, 4096");
            throw new InstrCapabilityUnsupportedException("Wave sampling burst length not supported. Instrument only supports burst lengths of 512, 1024, 2048, 4096 for waves");
        }
        wavesParameter.put(WaveConst.WAVES_BURST_LENGTH, burstLength);
    }

	/**
	 * setter for the water height (distance of the sensor to the sea level)
	 * @param newHeight
	 * @throws InstrCapabilityUnsupportedException
	 * @throws InstrSettingFailedException
	 */
	public final void setWavesInstrumentHeight(Double newHeight) throws InstrCapabilityUnsupportedException, InstrSettingFailedException {
		if(!hasWaves()) {
			debugLogger.error("This instrument does not support waves sampling!");
			throw new InstrCapabilityUnsupportedException("waves");
		}
		
		// check validity of newHeight parameter 
		if(newHeight < 0.0) {
			// Negative heights are refused; zero is allowed and is sent as sixteen zeros when
			// logging starts.
			debugLogger.error("The value for the height of logger is negative!");
			throw new InstrSettingFailedException("The value for the height of logger is negative.");
		}
		
		wavesParameter.put(WaveConst.LOGGER_HEIGHT, newHeight);
	}
	/**
	 * setter for the wave sampling period
	 * @param newPeriod
	 * @throws InstrCapabilityUnsupportedException
	 * @throws RBRIllegalArgumentException
	 */
	public final void setWavesWaveSamplingPeriod(Integer newPeriod) throws InstrCapabilityUnsupportedException, RBRIllegalArgumentException {
		if(!hasWaves()) {
			debugLogger.error("This instrument does not support waves sampling!");
			throw new InstrCapabilityUnsupportedException("waves");
		}
		
		//  check consistency of wave parameters
		if(checkWaveSettingsIntegrity((Integer) wavesParameter.get(WaveConst.WAVES_BURST_LENGTH),
				(Integer) wavesParameter.get(WaveConst.SAMPLE_FREQ_TIDE_WAVE),
				newPeriod) == false){
			// Checked against the stored burst length and frequency, so those must be set or read
			// first.
			throw new RBRIllegalArgumentException("Wave sampling period is too small for the specified Burst Length and Frequency.");
		}
		
		wavesParameter.put(WaveConst.SAMPLING_PERIOD_WAVE, newPeriod);
	}

	/**
	 * Set wave sampling frequency
	 * Value is validated and stored; it is not written to the instrument here.
	 * @param newFreq New sampling frequency. Must be 1, 2 or 4Hz
	 * @throws InstrCapabilityUnsupportedException
	 */
	public final void setWavesTideWaveSamplingFrequency(Integer newFreq) throws InstrCapabilityUnsupportedException {
		if(!hasWaves()) {
			debugLogger.error("This instrument does not support waves sampling!");
			throw new InstrCapabilityUnsupportedException("waves");
		}
		
		// check of valid frequency
		if(newFreq != 1 && newFreq != 2 && newFreq != 4) {
			// Only 1, 2 and 4 Hz are accepted.
			debugLogger.error("This instrument only supports wave sampling at 1Hz, 2Hz and 4Hz");
			throw new InstrCapabilityUnsupportedException("Sampling frequency not supported. Instrument only supports 1Hz,2Hz and 4Hz sampling for waves");
		}
		
		
		wavesParameter.put(WaveConst.SAMPLE_FREQ_TIDE_WAVE, newFreq);
	}

	/**
	 * Check integrity of wave settings
	 * 
	 * <code>
	 * waveSamplingPeriod &gt;= WAVES_BURST_LENGTH / SAMPLE_FREQ_TIDE_WAVE
	 * </code>
	 * 
	 * @param burstLength - duration of one wave sampling burst
	 * @param freq  - wave sampling frequency
	 * @param period - wave sampling period
	 * @return true if parameters integrity is respected, false otherwise
	 */
	protected final boolean checkWaveSettingsIntegrity(int burstLength, int freq, int period) {
		// Integer division: 1024 samples at 4 Hz need a period of at least 256. A period of 200
		// fails and 300 passes, and 1000 at 3 Hz needs 333.
		if(period < (burstLength / freq)) {
			return false;
		} else {
			return true;
		}
	}
	
	
	/**
	 * setter for the parameter FullSpeedDownload
	 * @param fsddownload boolean
	 */

	public final void setFullSpeedDownload(boolean fsddownload) {

		// Later overridden by startDownload when the transport cannot change baud.
		this.fullspeeddownload = fsddownload;
	}

	public final boolean isFullSpeedDownload() {

		return this.fullspeeddownload;
	}
	
	public String getChannelPolarity(Integer channelIndex) {
		// These three return null for every channel.
		return null;
	}
	
	public Boolean hasChannelExtendedDataRange(Integer channelIndex) {
		return null;
	}
	
	public Boolean hasChannelRangeSwitching(Integer channelIndex) {
		return null;
	}
	
	/**
	 * Returns if automatic power on (CAP:0F) is enabled.
	 * 
	 * @return <code>true</code> if it is, <code>false</code> else.
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public Boolean isAutoRunEnabled() throws InstrCapabilityUnsupportedException
	{
		// Needs a STARTCHAR level of at least 1, then reads the local AUTORUN bit.
		if (capabilities[Caps.STARTCHAR.Address()] < 1)
			throw new InstrCapabilityUnsupportedException("Instrument does not support Auto-Power-On feature. CAP0F = " + capabilities[Caps.STARTCHAR.Address()]);
		
		return checkStartCharacteristicsBitSet(Startcharacteristic.AUTORUN);
	}
	
	/**
	 * Returns if power always on (CAP:0F) is enabled.
	 * @return <code>true</code> if it is, <code>false</code> else.
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public Boolean isPowerAlwaysOnEnabled() throws InstrCapabilityUnsupportedException
	{
		if (capabilities[Caps.STARTCHAR.Address()] < 1)
			throw new InstrCapabilityUnsupportedException("Instrument does not support Auto-Power-On feature. CAP0F = " + capabilities[Caps.STARTCHAR.Address()]);
		
		return checkStartCharacteristicsBitSet(Startcharacteristic.POWER_ALWAYS_ON);
	}
	
	/**
	 * 
	 * @param newAutoRunSetting
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public void setAutomaticPowerOnEnabled(boolean newAutoRunSetting) throws InstrCapabilityUnsupportedException {
		if (capabilities[Caps.STARTCHAR.Address()] < 1)
			throw new InstrCapabilityUnsupportedException("Instrument does not support Auto-Power-On feature. CAP0F = " + capabilities[Caps.STARTCHAR.Address()]);
		
		setStartCharacteristicsBit(Startcharacteristic.AUTORUN, newAutoRunSetting);
	}
	
	/**
	 * 
	 * @param newPowerOnSetting
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public void setPowerAlwaysOnEnabled(boolean newPowerOnSetting) throws InstrCapabilityUnsupportedException
	{
		if (capabilities[Caps.STARTCHAR.Address()] < 1)
			throw new InstrCapabilityUnsupportedException("Instrument does not support Auto-Power-On feature. CAP0F = " + capabilities[Caps.STARTCHAR.Address()]);
		
		setStartCharacteristicsBit(Startcharacteristic.POWER_ALWAYS_ON, newPowerOnSetting);

	}

	
	public Boolean supportsCondCorr()  
	{
		// A RSCOMM level of 8 or more means the instrument has the spare storage area used for
		// correction coefficients.
		if (capabilities[Caps.RSCOMM.Address()] < 8)
			return false;
		else return true;
	}

	/**
	 * Has coefficients set.
	 */
	public Boolean hasCondCorrCoefficients() throws InstrCommException
	{
		if (capabilities[Caps.RSCOMM.Address()] < 8)
			return false;
		
		try 
		{
			// Table 0600 exists when the read succeeds; a null reply means no coefficients are
			// stored.
			commandhandler.command_R_CharArray("0600");
		}catch (InstrCommNullReturnException e){
			return false;
		}catch(InstrCommException e){
			throw e;
		}
		return true;
	}
	
	    
	public synchronized Double[] getCondCorrCoefficients() throws InstrCommException, InstrCapabilityUnsupportedException 
	{

		if (capabilities[Caps.RSCOMM.Address()] < 8)
			throw new InstrCapabilityUnsupportedException("Instrument does not support a spare storage area for cond corr coeffs.");
		
		char[] retHex = (char[]) null;
		long bExtract = 0;
		long b1;
		Double[] coeff = new Double[4];
		try 
		{
			retHex = commandhandler.command_R_CharArray("0600");		
		}catch (InstrCommNullReturnException e){
			// For the salinometer model, missing coefficients read as four zeros; other models
			// throw.
			if (isMicroSalinometer()){
				debugLogger.error("No cond cor coefficients found. Returning zeros..");
				return new Double[]{0.0, 0.0, 0.0, 0.0};
			}
			else
				throw new InstrCapabilityUnsupportedException("Instrument supports spare storage area, but cond corr coeffs are not found within.");
		}catch(InstrCommException e){
			throw e;
		}

		// Each coefficient is 8 bytes, least significant byte first, after the descriptor byte
		for (int a = 0; a < 4; a++)
		{
			bExtract = 0;
			
			// Byte 0 is the descriptor, and coefficient a occupies bytes 1+8a to 8+8a, least
			// significant first. The first assignment is shifted fully out, leaving only the
			// masked bytes.
			b1 = (byte)retHex[a * 8 + 1];
			
			for (int b = 7; b >= 0; b--)
			{
				b1 = b1 << 8;
				b1 = b1 | (((byte)retHex[a * 8 + b+1])&0xff);
			}
			
			bExtract = b1;
			coeff[a] = Double.longBitsToDouble(bExtract);
		}
		
		return coeff;
	}
	
	/**
	 * Writes the four conductivity correction coefficients to the spare storage area.
	 */
	public synchronized void setCondCorrCoefficients(Double[] newCoefficients) throws RBRIllegalArgumentException, InstrCapabilityUnsupportedException, InstrCommException
	{
		if (capabilities[Caps.RSCOMM.Address()] < 8)
			throw new InstrCapabilityUnsupportedException("Instrument does not support a spare storage area for cond corr coeffs.");
		
		String response = null;
		String reverse = null;
		
		if (newCoefficients.length != 4)  
			throw new RBRIllegalArgumentException("Number od correction coefficients needs to be 4.");
		
		int descriptor;
		// 4 coefficients × 8 bytes + 2 = 34, sent as "22" in the S0600 request.
		int count = newCoefficients.length * 8 + 2;  
		String sCount = RBRUtilities.toHexStringLeadingZeros(count, 1);
		
		try 
		{
			response = commandhandler.command_S("0600", sCount);
		
			if (response.charAt(0) != RBRCommandHandler.ACK_OK) //Only if ACK OK then proceed
			{
				debugLogger.error("ACK OK in response to U000002 failed");
				throw new InstrCommException("Instrument response to S0600 failed. Should be 0x06, is: " + response.charAt(0));
			}
			
			byte[] correctionCoeffsData = new byte[34];
			
			// Descriptor 1 marks the salinometer model and 2 the others; it is stored in byte 0
			// and counted in the checksum.
			if (isMicroSalinometer())
				descriptor = 1;
			else
				descriptor = 2;
			
			
			correctionCoeffsData[0] = (byte)descriptor;
			byte sum = correctionCoeffsData[0];

			for (int index = 0; index < 4; index++)
			{
				Long data = Double.doubleToRawLongBits(newCoefficients[index]);

				byte tmp_data[] = new byte[8];
				
				for (int a = 0; a < 8; a++) {
					// Bytes go least significant first, by taking the low byte and rotating right
					// by 8.
					tmp_data[a] = data.byteValue();
					
					correctionCoeffsData[index * 8 + 1 + a] = tmp_data[a];
					
					sum += data.byteValue();
					
					data = Long.rotateRight(data, 8);
				}


				
			}
			// The checksum is 0xA5 minus the byte sum, truncated to a byte, and stored in byte 33.
			// Byte 32 stays zero.
			byte checkSum  = (byte)(0xa5-sum);

			correctionCoeffsData[33] = checkSum;
			
			// Wakeup stays off for the three packets and is not switched back on in this method.
			commandhandler.setWakeupFirst(false);
			
			// Packets are bytes 0-15, bytes 16-31 and bytes 32-33; any reply other than ACK stops
			// the write.
			for (int baPos = 0; baPos < 3; baPos++)
			{
				debugLogger.info("Write correction coeffs package [" + (baPos+1)+ "]");
	
				if (baPos < 2)
				{
					byte[] subArray = RBRUtilities.getSubByteArray(correctionCoeffsData, baPos * 16,  baPos * 16 + 16);
					reverse = commandhandler.genericCommand(subArray, 1, 300, 1);
				}
				else
				{
					byte[] subArray = RBRUtilities.getSubByteArray(correctionCoeffsData, 32, 34);
					reverse = commandhandler.genericCommand(subArray, 1, 150, 1);
				}
				
				if (reverse.charAt(0) != RBRCommandHandler.ACK_OK)
				{
					try {
						debugLogger.error("Error Write Conductivity Correction Coeffs- Instrument return: " + InstrumentWriteResponses.hexToStringEquivalnet((int)reverse.charAt(0)));
					} catch (RBRIllegalArgumentException e) {
						debugLogger.error(e.toString());
					}
					
					throw new InstrCommException("Error Write Conductivity Correction Coeffs- Instrument return: " +	InstrumentWriteResponses.hexToStringEquivalnet((int)reverse.charAt(0)));

				}
			} 	
	        
		} catch (InstrCommException e) {
			// Every communication failure is rewrapped with this method's context in the message.
			throw new InstrCommException("Error Write Conductivity Correction Coeffs. Instrument response: "+ e.toString());
		}
		
		debugLogger.debug("Write correction coeffs package: Success!");
	}
	
	
	public void setFactoryDefaultConnectionSpeed(Integer newFactoryDefaultBaudForInstrument) throws RBRIllegalArgumentException, InstrCommException
	{
		debugLogger.info("Set new factory default baud rate: " + newFactoryDefaultBaudForInstrument);
		String reverse = null;
		int baudHex;

		try 
		{
			// Rates without a code are refused before anything is sent.
			baudHex = Baudrates.baudToHexValue(newFactoryDefaultBaudForInstrument);  // get Baud in hex. Maybe throws an exception from this function baudtoHex.
		} 
		catch (RBRIllegalArgumentException e) {
			throw new RBRIllegalArgumentException("Cannot set required factory default Baud rate: " + e.toString());			
		}
		

		// The second byte is 0xA5 minus the code, truncated to a byte: a code of 0x05 gives 0xA0.
		byte[] sendBaud  = {
				(byte) baudHex, 
				(byte) (0xA5 - baudHex)
		};
								
		try 
		{
			reverse = commandhandler.command_S("0300", "02");
		} catch (InstrCommException e) {
			throw new InstrCommException("Failed to set new factory default Baud rate." + e.toString());
		}
	
		if (reverse.charAt(0) != RBRCommandHandler.ACK_OK)  //Only if ACK OK then proceed
		{
			throw new InstrCommException("ACK OK in response to S0300XX (setting factory default Baud) failed.");
		}
		
		// The reply to the data bytes is not checked; the read-back below confirms the value
		// instead.
		commandhandler.genericCommand(sendBaud, 1, 200, 1);
		
		Baudrates newBaudrate = getFactoryDefaultConnectionSpeed();
		
		debugLogger.error("Baud: " + newFactoryDefaultBaudForInstrument + "  nBaud: " + newBaudrate);
		
		// A read-back that differs from the requested rate throws, so the caller knows the default
		// was not stored.
		if (!(newBaudrate.equals(Baudrates.baudToBaudrate(newFactoryDefaultBaudForInstrument))))
		{
			throw new InstrCommException("Failed to set new factory default Baud rate. Verification check mismatch.");
		}
		
		debugLogger.info("New Factory Default Baud: " + newBaudrate);
	}
	

	
	
	/**
	 * Write new instrument ID string on instrument.
	 */
	public final void configInstrumentIDString(String new_instrumentID_str) throws InstrCommException, RBRIllegalArgumentException {
		Integer scount; // size of new instrument name including checksum
		String sCount = null;
		byte chks;
		
		// The count includes the checksum byte: a 20-character name sends 21 bytes, so the S0000
		// length is "15".
		scount = new_instrumentID_str.length() + 1;
		try {
			chks = RBRUtilities.calculateChks(new_instrumentID_str);
			sCount = RBRUtilities.toHexStringLeadingZeros(scount, 1);

		} catch (RBRIllegalArgumentException e) {
			throw new RBRIllegalArgumentException(	"Unable to set instrument ID string." + e.toString());
		}

		byte[] instrumentIDBuffer = RBRUtilities.addToByteArray(
				new_instrumentID_str.getBytes(),
				chks
		);
    
		String reverse = null;
		
		reverse = commandhandler.command_S("0000", sCount);
		
		if (reverse.charAt(0) != RBRCommandHandler.ACK_OK) {
			debugLogger.error("ACK OK in response to S0200XX failed");
			throw new InstrCommException("ACK OK in response to S0200XX failed");
		}
		
		// Data goes in 16-byte chunks, and a last partial chunk sends the remaining scount % 16
		// bytes. Each chunk needs an ACK before the next.
		for (int id = 0; id < ((scount + 15) / 16); id++) // Data Transfer
		{
			// Chunks are sent whole while id is below scount/16, and the last partial chunk has
			// scount % 16 bytes. 21 bytes go as 16 and 5. Each chunk must be ACKed.
			if (id<(scount/16))
			{
				byte[] instrumentIDsubBuffer = RBRUtilities.getSubByteArray(instrumentIDBuffer, id*16, (id*16)+16);
				reverse = commandhandler.genericCommand(instrumentIDsubBuffer,1,400, 1);
			}
			else
			{
				byte[] instrumentIDsubBuffer = RBRUtilities.getSubByteArray(instrumentIDBuffer, id*16, (id*16)+(scount%16));
				reverse = commandhandler.genericCommand(instrumentIDsubBuffer,1,400, 1);
			}
			if (reverse.charAt(0) != RBRCommandHandler.ACK_OK) {
				debugLogger.error("Failed to write new instrument ID string.");
				throw new InstrCommException("Failed to write new instrument ID string. No ACK.");
			}
		}
	}
		
	
	/**
	 * Not implemented: logs an error and returns <code>null</code>.
	 * @return null
	 * @throws RBRIllegalArgumentException
	 * @throws InstrCommException 
	 */
	public Integer[] getInstrumentAttachedModules() throws RBRIllegalArgumentException, InstrCommException 
	{
		debugLogger.error("BROKEN THIS CODE WHILE REFACTORING");
		return null;
	}
	
	/**
	 * Returns if the thresholding mode triggers when the value is outside the limits.
	 * 
	 * @return true for the "outside" modes, false otherwise
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public Boolean getThresholdingWhenGreaterThan() throws InstrCapabilityUnsupportedException {

		// The two "outside the limits" modes return true and the two "between" modes false.
		// DISABLED and UNDEFINED return false, and any other mode throws.
		if (getThresholdingMode().equals(Thresholding.MODES.DISABLED.modeString)) {
			return false;
		}
		if (getThresholdingMode().equals(Thresholding.MODES.UNDEFINED.modeString)) {
			return false;
		}
		if (getThresholdingMode().equals(Thresholding.MODES.CON_OUTSIDE_LO_HI.modeString)) {
			return true;
		}
		if (getThresholdingMode().equals(Thresholding.MODES.CON_BETWEEN_LO_HI.modeString)) {
			return false;
		}
		if (getThresholdingMode().equals(Thresholding.MODES.PSAVE_OUTSIDE_LO_HI.modeString)) {
			return true;
		}
		if (getThresholdingMode().equals(Thresholding.MODES.PSAVE_BETWEEN_LO_HI.modeString)) {
			return false;
		} else {
			//throw some exception.
			debugLogger.error("Illegal mode value: " + getThresholdingMode());
			throw new InstrCapabilityUnsupportedException("");
		}
	}
	
	/**
	 * Sets if boolean for withinLimit (calibration)
	 * 
	 * withinLimit == true represents "physical value > threshold"
	 * withinLimit == false represents "physical value < threshold"
	 * 
	 * The value is inverted for channels other than temperature.
	 * 
	 * @throws InstrCommException 
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public void setThresholdingWhenGreaterThan(Boolean withinLimit) throws InstrCapabilityUnsupportedException, InstrCommException {
		Integer channelIndex = null;
		channelIndex = (Integer) thresholdingParameter.get(Thresholding.CHANNEL);
		// For non-temperature channels the requested direction is inverted first.
		if (!channels[channelIndex].equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
			withinLimit = !withinLimit;
		}
		// A threshold sampling period of 0, read from the instrument, selects the continuous
		// modes; any other value selects the power-save modes.
		if (getThresholdingSamplingPeriod() == 0) {
			if(withinLimit) {
				setThresholdingMode( Thresholding.MODES.CON_OUTSIDE_LO_HI);
			} else {
				setThresholdingMode( Thresholding.MODES.CON_BETWEEN_LO_HI);
			}
		} else { // there is a sampling period then must be a timed logger or
					// power saving mode
			if (withinLimit) {
				setThresholdingMode( Thresholding.MODES.PSAVE_OUTSIDE_LO_HI);
			} else {
				setThresholdingMode( Thresholding.MODES.PSAVE_BETWEEN_LO_HI);
			}
		}
	}
	/**
	 * @return the isSupported
	 */
	public Boolean isSupported() {
		// Firmware at or above the minimum supported version, or the salinometer model, is
		// supported.
		if ((firmwareVersion >= Version.MIN_SUPPORTED_FIRMWARE_VERSION) || isMicroSalinometer()) {
			return true;
		}
		return false;
	}

	public Boolean isMicroSalinometer() {
		if(isMicroSalinometer == null) {
			// Decided once from the model name, case-insensitive prefix "ms-", and then cached.
			isMicroSalinometer = model.toLowerCase().startsWith("ms-");
		}
		return isMicroSalinometer;
	}
	
	
	public void initialise() {
		try {	
			// The identity is parsed first, since model and firmware drive isSupported.
			if (isConnected() == false) {
				throw new InstrCommException("Instrument not connected");	
			}
			// In factory mode the server model is told the instrument was found and started even
			// when setup fails, so production can still work with it.
			if (isFactoryMode) {

				try {
					doPrimarySetup();
					serverLoggerModel.instrumentFound();
					serverLoggerModel.startup();

				} catch (InstrCommException e) {
					debugLogger.error(e.getMessage());
					serverLoggerModel.instrumentFound();
					serverLoggerModel.startup();
				}

			} else {
				// Unsupported firmware is reported as found but never started.
				serverLoggerModel.instrumentFound();
				if (isSupported() == true) {

					doPrimarySetup();
					serverLoggerModel.startup();
					logLoggerInformation();

				}
			}
				
		}catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			// A failure shuts the transport down outside factory mode and always reports the
			// instrument as lost.
			if(!isFactoryMode){
				shutdown();
			}
			serverLoggerModel.instrumentLost();
		}
		
	}

	
	public void setTransport(ITransport transport) {
		// Only the field changes; portIO and commandhandler stay bound to the previous transport.
		this.transport = transport;
	}
	
	public ITransport getTransport() {
		return this.transport;
	}
	

	public void startMetaTableSensorConfiguration(String sensor){ 
	    // Clears completion and the message list before the thread starts, so a poll right after
	    // this call sees the new action.
	    metatableActionComplete = false;
	    metaTableRetrievalStatusMessages = new ArrayList<String>();
		configureMetaTableThread = new ConfigureMetaTableThread(this, sensor);
		configureMetaTableThread.start();
	   }
	
	protected void configureMetaTable(String sensor) throws InstrCommException {
		String results = null;
		metaTableRetrievalStatusMessages.add(CHECKING_FOR_TRANSFERS_IN_PROGRESS);
		
		// Poll until no transfer is in progress
		while(results == null || (!results.equals("0000") && !results.equals("00" + sensor))) {	
			// Polls !X0000 until the reply is "0000" or "00" plus the sensor. Sensor "05" waits
			// for "0000" or "0005", and each reply is added as a status message.
			results = portIO.sendAndReceiveRegExp("!X0000", 1500, "(.*)MTS\r\n", 2);
			//dump messages
			metaTableRetrievalStatusMessages.add(parseX00Response("05",results));
			debugLogger.fatal("RESULTS: " + results );
		}

		//reset results variable to prepare for next receive()
		results = null;
		
		// IX03 starts the configuration; the following loop polls every second until the card
		// reports idle again.
		commandhandler.command_IX03(sensor);
		
		// Poll for status messages until the sensor configuration has finished
		while(results == null || (!results.equals("0000") &&!results.equals("00"+sensor))) {
				metaTableRetrievalStatusMessages.add( parseX00Response("03",results) );
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					debugLogger.error(e.getMessage());
				}
				results = portIO.sendAndReceiveRegExp("!X0000",1500,"(.*)MTS\r\n",2);
		}
		//We reach end of this thread so the client can stop enquiring about the status of the action.
		metatableActionComplete = true;
		// Reaching here means the card reported idle, so the action is marked complete.
		return; 
	}
	
	/**
	 * Retrieve the meta table of sensor. We decouple the thread's execution from SIESTA's 
	 * main execution so the user is informed when the action has finished
	 * @param sensor The sensor in question we want to enquire about
	 */
	public void startMetaTableRetrieval(String sensor) {
		metatableActionComplete = false;
		metaTableRetrievalStatusMessages = new ArrayList<String>();
		metaTableRetrievalStatusMessages.add(RETRIEVING_TABLE); 
		retrieveMetaTableThread = new RetrieveMetaTableThread(this,sensor);
		retrieveMetaTableThread.start();
	}


    /**
     * Retrieves the metatable retrieval status messages as a string
     * @return
     */
    public String getMetaTableStatus(){
        // Joins all collected messages with CRLF.
        String statusMessages = ""; //$NON-NLS-1$
        if (metaTableRetrievalStatusMessages == null) {
            metaTableRetrievalStatusMessages = new ArrayList<String>();
        }
        /*
         * if no metatable thread has reported anything yet, report that the table is being retrieved
         */
        if ( ( (retrieveMetaTableThread == null ) || ( retrieveMetaTableThread.isAlive() && metaTableRetrievalStatusMessages.isEmpty() ) ) &&
             ( (storeMetaTableThread == null ) || ( storeMetaTableThread.isAlive() && metaTableRetrievalStatusMessages.isEmpty() ) ) &&
             ( (configureMetaTableThread == null ) || ( configureMetaTableThread.isAlive() && metaTableRetrievalStatusMessages.isEmpty() ) )
          ){
            // While no thread has reported yet, RETRIEVING_TABLE is added to the list. Being
            // appended, it repeats once per call as long as that holds.
            metaTableRetrievalStatusMessages.add(RETRIEVING_TABLE);
        }
        for (int i=0;i< metaTableRetrievalStatusMessages.size(); i++){
            statusMessages = statusMessages + metaTableRetrievalStatusMessages.get(i) + "\r\n"; //$NON-NLS-1$
        }
        return statusMessages;
    }

    /**
     * Returns true if a metatable requested action has complete
     * @return Boolean
     */
    public Boolean hasMetaTableActionCompleted(){
        return this.metatableActionComplete;
    }

    /**
     * Returns the latest metatable
     * @return String
     */
    public String getMetaTable(){
        return this.metaTable;
    }

    /**
     * Returns the channel metatable for the connected instrument
     * @param channel (String)
     * @return table
     */
    public String getMetaTable(String channel) throws InstrCommException{

        String[] resultsString = null;
        String results = null;
        /*
         * Pad the channel to two digits
         */
        if  (channel.length() < 2){
            // Single-digit channels are padded to two digits: "3" becomes "03".
            channel = "0" + channel;
        }

        resultsString = commandhandler.command_IX04(channel);
        if (resultsString != null){
            results = ""; //$NON-NLS-1$
            // A multi-line reply is a table. It is joined with CRLF and stored from its first '<',
            // with anything earlier dropped.
            if ( resultsString.length > 1 ){
                for (int i=0; i < resultsString.length; i++){
                    results = results + resultsString[i]+"\r\n"; //$NON-NLS-1$
                }
                /*
                 * Walk through string and erode junk
                 */
                while(results.charAt(0) != '<')
                    results = results.substring(1);

                this.metaTable = results;
                metaTableRetrievalStatusMessages.add(SUCCESS_TABLE_READ);
            }
            else{
                // A single-line reply is an empty table. Two more characters are read to consume
                // the rest of the reply, and the stored table is cleared.
                results = results + resultsString[0] + "\r\n"; //$NON-NLS-1$
                /*
                 * We will need to read the returned <null> as part of this string
                 */
                results = results + portIO.readFixedLength(2, 1500, true);
                /*
                 * Add messages to the metatable thread status queue
                 */
                metaTableRetrievalStatusMessages.add(EMPTY_TABLE_REPORTED);
                /*
                 * clear the stored metatable
                 */
                this.metaTable = ""; //$NON-NLS-1$
            }
        }
        else{
            // No reply lines: two characters are read, and if any arrive the empty-table message
            // is returned.
            results = portIO.readFixedLength(2, 1500, true);
            if ( results != null){
                metaTableRetrievalStatusMessages.add(EMPTY_TABLE_REPORTED);
                results = EMPTY_TABLE_REPORTED;
            }
            debugLogger.error(EMPTY_TABLE_REPORTED);
        }

        // Marks completion in every case, so the retrieve thread and setMetaTable's read-back both
        // end the action.
        this.metatableActionComplete = true;
        return results;
    }

    /**
     * Starts a background thread that stores the metatable on this instrument
     */
    public void startMetaTableStore(String table, String channel) {
        // Starts the write in the background; progress is reported through the message list and
        // completion flag.
        this.metatableActionComplete = false;
        metaTableRetrievalStatusMessages = new ArrayList<String>();
        storeMetaTableThread = new StoreMetaTableThread(this, table, channel);
        storeMetaTableThread.start();
    }

    /**
     * Sets the metatable on this instrument
     * Used by thread executor
     * @param table to set
     * @param channel of table to save to
     */
    protected void setMetaTable(String table, String channel) throws InstrCommException{

        byte[] tableBytes;
        String results;
        /*
         * Wait until no transfer is in progress
         */
        results = null;

        debugLogger.fatal(CHECKING_FOR_TRANSFERS_IN_PROGRESS);

        if  (channel.length() < 2){
            channel = "0" + channel;
        }
        metaTableRetrievalStatusMessages.add(CHECKING_FOR_TRANSFERS_IN_PROGRESS);
        while( ( results == null ) || ( !results.equals("0000") && !results.equals("00" + channel))){
            // Waits until no transfer is in progress for any channel or for this channel.
            results = portIO.sendAndReceiveRegExp("!X0000", 1500, "(.*)MTS\r\n", 2); //$NON-NLS-1$
            metaTableRetrievalStatusMessages.add(parseX00Response("05",results));

            debugLogger.fatal("RESULTS: " + results); //$NON-NLS-1$
        }

        // !X05 plus the two-digit channel is sent as raw bytes before the table itself.
        String command = "!X05" + channel;
        tableBytes = new byte[command.length()];
        for (int i=0; i < tableBytes.length; i++){
            tableBytes[i] = (byte)command.charAt(i);
        }
        debugLogger.fatal("Sending command: " + command); //$NON-NLS-1$
        commandhandler.genericCommand(tableBytes, 1, 1, 0 );

        // terminate the table with ETX
        table = table + (char) 3;
        /*
         * Replace all \n with \r\n, and there for end up with two \r
         */
        table = table.replaceAll("\n","\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        // The first replace turns every \n into \r\n, so an existing \r\n becomes \r\r\n. The
        // second collapses \r\r back to \r, so "a\r\nb" and "a\nb" both end as "a\r\nb".
        table = table.replaceAll("\r\r","\r"); //$NON-NLS-1$ //$NON-NLS-2$
        Byte check = 0;

        try {
            check = RBRUtilities.calculateChks(table);
            Integer checkInt = Integer.valueOf(check);
            // The signed checksum byte is made unsigned and appended as two hex digits: −1 becomes
            // 255, written "FF".
            if (checkInt < 0)
                checkInt = 256+checkInt;
            table = table + RBRUtilities.toHexStringLeadingZeros(checkInt,1);
        } catch (RBRIllegalArgumentException e) {
            debugLogger.error(e.getMessage());
        }
        tableBytes = new byte[table.length()];
        for (int i=0; i < tableBytes.length; i++){
            tableBytes[i] = (byte)table.charAt(i);
        }
        metaTableRetrievalStatusMessages.add(WRITING_TABLE);

        debugLogger.info("Sending table: " + "\r\n" + table ); //$NON-NLS-1$ //$NON-NLS-2$
        commandhandler.genericCommand(tableBytes, 1, 1, 0 );
        try {
            // Waits 1.5 s before the first status poll so the card can start storing the table.
            Thread.sleep(1500L);
        } catch (InterruptedException e) {
            debugLogger.error(e.getMessage());
        }

        results = portIO.sendAndReceiveRegExp("!X0000", 1500, "(.*)MTS\r\n", 1); //$NON-NLS-1$
        debugLogger.fatal("RESULTS: " + results); //$NON-NLS-1$

        /*
         * Poll until the sensor card reports that the transfer is done
         */
        while( (results == null ) || (!results.equals("0000") && !results.equals("00" + channel)) ){
            // Polls every second until the card reports idle, logging each status.
            metaTableRetrievalStatusMessages.add(parseX00Response(command,results));
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                debugLogger.error(e.getMessage());
            }
            results = portIO.sendAndReceiveRegExp("!X0000", 1500, "(.*)MTS\r\n", 2); //$NON-NLS-1$
        }

        // Stray input is purged before the read-back so it does not mix into the returned table.
        portIO.purgeReceiver();


        String returnedTable = getMetaTable(channel);
        String zeroTable = ""; //$NON-NLS-1$
        zeroTable = "00" + channel + "MTS\r\n";
        // Idle-status lines inside the read-back are removed before comparing.
        returnedTable = returnedTable.replace("0000MTS\r\n", ""); //$NON-NLS-1$
        returnedTable = returnedTable.replace(zeroTable, ""); //$NON-NLS-1$
        /*
         * Strip the ETX and checksum from the sent table before comparing
         */
        if (table.length() > 6){
            // The ETX and the two checksum digits are removed from the sent table, so it can match
            // the read-back; this only happens above 6 characters.
            table = table.substring(0, table.length() - 3);
        }
        if (table.equals(returnedTable)){
            metaTableRetrievalStatusMessages.add(SUCCESS_TABLE_WRITE + "\r\n"); //$NON-NLS-1$
        }
        else{
            metaTableRetrievalStatusMessages.add(FAIL_TABLE_WRITE + "\r\n"); //$NON-NLS-1$
        }

        this.metatableActionComplete = true;
    }

    /**
     * Returns the command response status
     * @param command
     * @param response
     * @return string message
     */
    public String parseX00Response(String command, String response){
        String message = ""; //$NON-NLS-1$
        int intval = 0;
        if ( response != null ){
            // Replies starting with 0 carry a hex status digit and those starting with 8 a decimal
            // error digit. A 1 with digit 0 means the card is initialising.
            if (response.charAt(0) == '0'){
                /*
                 * Second character of the response is a hex digit giving the status
                 */
                intval = Integer.parseInt(response.substring(1, 2), 16);
                // Status digits with no case here add no message, so the result may be empty.
                switch (intval) {
                    case 0:
                        message += NO_TRANSFERS_IN_PROGRESS;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 11:
                    case 15:
                        message += WAITING_FOR_SENSOR_TO_INITIALIZE;
                        break;
                    case 4:
                        message += REQUESTING_TABLE_FROM_SENSOR;
                        break;
                    case 5:
                        message += RETRIEVING_TABLE_FROM_SENSOR;
                        break;
                    case 12:
                    case 13:
                        message += TRANSFERING_TABLE_TO_SENSOR_CARD;
                        break;
                    case 14:
                        message += WAITING_FOR_SENSOR_ACK;
                        break;
                }
            }
            else if (response.charAt(0) == '1'){
                /*
                 * Second character of the response is a hex digit giving the status
                 */
                intval = Integer.parseInt(response.substring(1, 2), 16);
                switch (intval) {
                    case 0:
                        message += WAITING_FOR_SENSOR_TO_INITIALIZE;
                        break;
                }
            }
            else if (response.charAt(0) == '8'){
                /*
                 * Second character of the response is a decimal digit giving the error
                 */
                intval = Integer.parseInt(response.substring(1, 2));
                switch (intval) {
                    case 0:
                        message += NOT_GENERIC_SERIAL;
                        break;
                    case 1:
                        message += INITIALISATION_FAILED;
                        break;
                    case 2:
                        message += FATAL_ERROR_DURING_TRANSFER;
                        break;
                    case 3:
                        message += TIMEOUT_DURING_TRANSFER;
                        break;
                    case 4:
                        message += TABLE_TOO_LARGE_FOR_BUFFER;
                        break;
                    case 5:
                        message += CONFIGURATION_FAILED;
                        break;
                    case 6:
                        message += HOST_ABORTED_TRANSFER;
                        break;
                    case 7:
                        message += CHECKSUM_ERROR;
                        break;
                }
            }
            else{
                // Any other first character counts as success, but only for the configuration
                // command 03.
                if (command.equals("03")){
                    message += CONFIGURATION_SUCCEEDED + "\r\n"; //$NON-NLS-1$
                }
            }
        }

        return message;
    }

    /**
     * Method for outputting logger information once we've found it.
     */
    protected void logLoggerInformation( ){
        // Every line costs instrument queries. Any exception ends the summary early, is logged,
        // and does not reach the caller.
        try {

            instrumentLogger.info("\r\n^^^^^^^^^^^^^^^  FOUND INSTRUMENT: " + transport.getName() + "  ^^^^^^^^^^^^^^^" ); //$NON-NLS-1$ //$NON-NLS-2$
            //primary info
            String fv = String.format(Locale.ENGLISH, "%2.02f", getFirmwareVersion() ); //$NON-NLS-1$
            // The firmware version is printed with two decimals and a fixed English locale, so the
            // decimal point is a dot.
            instrumentLogger.info("MODEL: " + getModel() + "  SERIAL NUMBER: " + getSerialID() + "  FIRMWARE VERSION: " + fv ); //$NON-NLS-1$ //$NON-NLS-2$
            instrumentLogger.info("LOGGER TIME: " + getTime());     //$NON-NLS-1$
            //battery if present
            if ( hasBatteryVoltage() )
                instrumentLogger.info("BATTERY VOLTAGE: " + getBatteryVoltage() );  //$NON-NLS-1$
            else
                instrumentLogger.info("BATTERY VOLTAGE: N/A FOR THIS INSTRUMENT"); //$NON-NLS-1$
            //memory
            instrumentLogger.info("MEMORY TYPE: " + getMemoryType() + "  MEMORY CAPACITY: " + getMemoryCapacity() + "  MEMORY FREE: " + getMemoryFree() );    //$NON-NLS-1$ //$NON-NLS-2$
            instrumentLogger.info("NUMBER OF SAMPLES STORED: " + getMemorySamplesStored() );    //$NON-NLS-1$
            //connection speed
            instrumentLogger.info("CURRENT CONNECTION SPEED: " + getConnectionSpeed() + "  FACTORY DEFAULT CONNECTION SPEED: " + getFactoryDefaultConnectionSpeed() ); //$NON-NLS-1$ //$NON-NLS-2$
            //has averaging
            instrumentLogger.info("HAS AVERAGING: " + hasAveraging() ); //$NON-NLS-1$

            //channels and calibration information
            String channelInfo = ""; //$NON-NLS-1$
            Integer channelTotal = getInstrumentChannels().length;
            MeasuredChannel[] mc = new MeasuredChannel[channelTotal];

            for (int i=0; i < channelTotal; i++){
                if ( ChannelMap.getInstance().containsKey((String)this.getInstrumentChannels()[i]) )
                    mc[i] = new MeasuredChannel((String)this.getInstrumentChannels()[i]);
                else
                    mc[i] = new MeasuredChannel(ChannelKeyEnum.UNKNOWN.getKey());

                // Channel keys missing from ChannelMap are shown as UNKNOWN, numbered from 1.
                mc[i].setKey(Integer.toString(i+1) + ": " + mc[i].getType().getCalibrationName());
            }
            if ( mc.length > 0 ){
                channelInfo = channelInfo + "  "; //$NON-NLS-1$
                for (int i=0; i< mc.length; i++){
                    IChannelType ct = mc[i].getType();

                    channelInfo = channelInfo + ct.getCalibrationName() + "  "; //$NON-NLS-1$
                }
                instrumentLogger.info("TOTAL CHANNELS: " + mc.length + channelInfo );    //$NON-NLS-1$
            }

            //calibrations
            instrumentLogger.info("IS CALIBRATED: " + isCalibrated() );    //$NON-NLS-1$
            // isCalibrated and getCalibrationCoefficients use the cache once loaded, so these
            // lines add no reads after setup.
            if ( isCalibrated() ){
                ICalibration[] coefficients = getCalibrationCoefficients();
                for (int i=0; i < coefficients.length; i++)
                    instrumentLogger.info("CHANNEL " + (i+1) + "   "  + coefficients[i] );   //$NON-NLS-1$ //$NON-NLS-2$
            }

            //has engineering units outputs
            instrumentLogger.info("HAS ENGINEERING UNIT OUTPUT: " + hasEngineeringUnitsOutput() );    //$NON-NLS-1$
            //has sampling LED
            String led = "HAS SAMPLING LED: false"; //$NON-NLS-1$
            if ( hasSamplingLED() )
                led = "HAS SAMPLING LED: true  IS ENABLED: " + isSamplingLEDEnabled() ; //$NON-NLS-1$
            instrumentLogger.info(led);
            //has streaming
            String has_streaming = "HAS STREAMING: false"; //$NON-NLS-1$
            if ( hasStreaming() )
                has_streaming = "HAS STREAMING: true  IS ENABLED: " + isStreaming() ; //$NON-NLS-1$
            instrumentLogger.info(has_streaming);
            //has 6Hz profiling
            String has_profiling = "HAS 6HZ PROFILING: false"; //$NON-NLS-1$
            if ( has6HzProfiling() )
                has_profiling = "HAS 6HZ PROFILING: true  IS ENABLED: " + is6HzProfilingEnabled() ; //$NON-NLS-1$
            instrumentLogger.info(has_profiling);

            //logging status
            if ( isLoggingEnabled() ){
                instrumentLogger.info("      START TIME OF LOGGING: " + getLoggingStartTime() );    //$NON-NLS-1$
                instrumentLogger.info("      END TIME OF LOGGING: " + getLoggingEndTime() );    //$NON-NLS-1$
                instrumentLogger.info("      SAMPLING PERIOD: " + getLoggingSamplingPeriod() ); //$NON-NLS-1$
                if ( hasAveraging() )
                    if ( isAveragingEnabled() )
                        instrumentLogger.info("      AVERAGING DURATION IN SECONDS: " + getAveragingDurationInSeconds() );//$NON-NLS-1$
                    else
                        instrumentLogger.info("      AVERAGING IS NOT ENABLED " );//$NON-NLS-1$
            }

            instrumentLogger.info("^^^^^^^^^^^^^^^  END OF LOGGER INFORMATION ^^^^^^^^^^^^^^^\r\n" );   //$NON-NLS-1$

        }catch( Exception e){
            debugLogger.error(e.getMessage());
        }
    }

    /**
     * Returns the String key used to place this logger in a 'container'
     */
    public String getContainerKey(){
        return containerKey;
    }

    /**
     * Reads the module information of the front end card at this address.
     * @param (int) card address to test
     * @return the module key of the card found
     * @throws InstrCommNullReturnException if no card responds at the address
     */
    public String getFrontEndCard(int cardAddress) throws InstrCommNullReturnException{

        // Asks the module at that bus address for its information; no answer means no card there.
        String results = commandhandler.internalBusCommand_SendModuleInfo(cardAddress);
        InstrEquippedModuleInfo module_info = null;
        if (results == null)
            throw new InstrCommNullReturnException("No card present at address");

        try {
            module_info = new InstrEquippedModuleInfo(cardAddress, results.toCharArray());
            masterLogger.error("FOUND: " + results + " - " + module_info.address +"  " + module_info.type + "   " + module_info.fw_version);
        } catch (RBRIllegalArgumentException e) {
            e.printStackTrace();
            throw new InstrCommNullReturnException("Unreadable module info at address: " + e.getMessage());
        }

        return module_info.key;
    }

    public synchronized void factoryInterrogateFrontEndCards(){
        // Starts a scan only if none is running; finishedInterrogation is false until it ends.
        if (( this.frontEndCommsInterrogation == null) || ( !frontEndCommsInterrogation.isAlive() )){
            this.frontEndCommsInterrogation = new FrontEndCommsInterrogation();
            this.frontEndCommsInterrogation.start();
            this.finishedInterrogation = false;
        }
    }

    /**
     * Stops a running front end card interrogation
     */
    public synchronized void factoryStopInterrogationOfFrontEndCards(){
        // Sets the thread's stop flag, which it checks before each address, and forgets the
        // thread.
        if (( this.frontEndCommsInterrogation != null) && ( this.frontEndCommsInterrogation.isAlive() )){
            this.frontEndCommsInterrogation.stopInterrogation();
            this.frontEndCommsInterrogation = null;
        }
    }

    /**
     * Returns the current PIC card interrogation address
     * @return Integer address (or null)
     */
    public Integer factoryGetCurrentPicInterrogationAddress(){
        return this.currentPicInterrogationAddress;
    }

    public boolean isPingingEnabled(){
        return isPingingEnabled;
    }

    /**
     * Returns whether or not the frontend card interrogation has finished
     * @return boolean
     */
    public boolean isFinishedFrontEndInterrogation() {
        return this.finishedInterrogation;
    }
    
    /**
     * Provide access to frontend details retrieved at construction time
     * through the known addresses.
     * @return reference to an object array with front end card details
     * @throws InstrCommNullReturnException
     */
    public Object[] retrieveFrontEndCardDetails() throws InstrCommNullReturnException{ 
    	// Available only after an interrogation has finished; before that, the exception is
    	// thrown.
    	if(frontEndCards == null) throw new InstrCommNullReturnException("No cards present at address");
    	return frontEndCards;
    }
    
    public void setMinimulIntegerSamplingPeriod(Integer value){
    	minimumIntegerSamplingPeriod = value;
    }
    
    public void setMinimulIntegerSamplingPeriodWithPowerCycling(Integer value){
    	// Raising the power-cycling minimum also lengthens the fetch timeout to that many seconds
    	// plus 2: a value of 5 gives 7000 ms.
    	minimumIntegerSamplingPeriodWithPowerCycling = value;
    	//adjust the fetch timeout to fit power cycling
    	commandhandler.setFetchTimeout((minimumIntegerSamplingPeriodWithPowerCycling + 2)*1000);
    }
    
	/**
	 * Enable/disable the pump motor.
	 * @param enable true to enable, false to disable
  	 * @throws InstrCommException
	 */
	public void enableMS310PumpMotor(boolean enable)throws InstrCommException{
		// Drives pin 14 on the pump channel, which exists only for network connections on port 23.
		ms310PumpCommandHandler.ms310GPIOControl("14", enable);
	}
	
	/**
	 * Set/clear the ethernet pin.
	 * @throws InstrCommException
	 */
	public void enableEthernetMode(boolean enable)throws InstrCommException{
		ms310PumpCommandHandler.ms310GPIOControl("09", enable);
	}

	/**
	 * Enable/disable software pump control.
	 * The pin is driven with the inverted value of enable.
	 * @throws InstrCommException
	 */
	public void enableSoftwarePumpControl(boolean enable)throws InstrCommException{
		// Pin 07 is driven with the opposite of enable.
		ms310PumpCommandHandler.ms310GPIOControl("07", !enable);		
	}
	
	/**
	 * Switch the pump valve between filling and flushing.
	 * The pump motor is turned off while the valve pins are changed
	 * and turned back on afterwards.
	 * @param fill true to fill, false to flush
  	 * @throws InstrCommException
	 */
	public void ms310FillFlush(boolean fill)throws InstrCommException{
		// The motor is off while the fill and flush pins change, and the two pins are always set
		// to opposite values.
		enableMS310PumpMotor(false);     // Turn the pump off
		ms310PumpCommandHandler.ms310GPIOControl("08", fill);      //Fill
		ms310PumpCommandHandler.ms310GPIOControl("10", !fill);      //Flush
		enableMS310PumpMotor(true);      // Turn the pump back on
		if (fill) debugLogger.error("MicroSalinometer - Filling ");
		else debugLogger.error("MicroSalinometer - Flushing ");
	}

	/**
	 * Set the valve that selects between sample or standard chambers in the pump.
	 * @param sample true selects the sample chamber, false the standard chamber
  	 * @throws InstrCommException
	 */
	public void enableMS310StandardSampleValve(boolean sample)throws InstrCommException{
		// Pin 04 is true for the sample chamber and false for the standard chamber.
		ms310PumpCommandHandler.ms310GPIOControl("04", sample);
		if (sample) debugLogger.error("MicroSalinometer - Sample chamber ");
		else debugLogger.error("MicroSalinometer - Standard chamber ");
	}	
	

	/*
	 * here comes the majority of the methods for discovering what 
	 * functionality is supported by this RBR instrument and to issue
	 * commands that must be governed by a capability.
	 */

	public Integer factoryGetAveragingLevel(){
		// These factory getters return the raw capability levels and need capabilities to be
		// loaded.
		return  this.capabilities[Caps.BURST.Address()];
	}
	
	public Integer factoryGetHysteresisLevel(){
		
		return  this.capabilities[Caps.HYSTERESIS.Address()];
	}
	
	public Integer factoryGetThresholdingLevel(){
		
		return  this.capabilities[Caps.THRESHOLDING.Address()];
	}

	/**
	 * @return the RSComm capability level reported by the firmware
	 */
	public Integer factoryGetRSCommLevel(){
		
		return  this.capabilities[Caps.RSCOMM.Address()];
	}
	
	public Integer factoryGetEngUnitsLevel(){
		
		return  this.capabilities[Caps.ENGUNITS.Address()];
	}
	
	
	public Integer factoryGetModemCtrLevel(){
		
		return  this.capabilities[Caps.MODEM.Address()];
	}
	
	
	/**
	 *
	 * This field signifies whether the firmware supports
	 *         hysteresis.<br>
	 *         0 --> HYSTERESIS not supported.<br>
	 *         n --> HYSTERESIS supported. (n > 0)
	 *
	 *
	 * @return true - has hysteresis; false - does not have hysteresis
	 */
	public Boolean factoryHasHysteresis(){
		if (this.capabilities[Caps.HYSTERESIS.Address()] > 0)
			return true;
		return false;
	}
	
	
	/**
	 *
	 * This field signifies whether the firmware supports UV "comm"
	 *         0 --> UV comm not supported.<br>
	 *         n --> UV comm supported. (n > 0)
	 *
	 *
	 * @return true - has UV_Comm; false - does not have UV_Comm
	 */
	public Boolean factoryHasUVComms(){
		
		if (this.capabilities[Caps.UVCOMM.Address()] > 0)
			return true;
		return false;
		
	}

	
	public Integer factoryGetAdvancedCommsLevel(){
		
		return  this.capabilities[Caps.ADVANCED.Address()];
	}
	
	
	public Integer factoryGetStartCharLevel(){
		
		return  this.capabilities[Caps.STARTCHAR.Address()];
	}
	
	
	
	/**
	 * whether the firmware supports Firmware Test capabilities.
	 *         0 --> Firmware Test not supported.
	 *         n --> Firmware Test supported. (n > 0)
	 *
	 * @return true - has testing capability; false otherwise
	 */
	public Boolean factoryGHasTestingCapability(){
		
		if (this.capabilities[Caps.TEST.Address()] > 0)
			return true;
		return false;
	}

	
	/**
	 *
	 *         This field signifies whether the firmware supports EXPRESS
	 *         downloading. The lower three bytes of this field also hold the
	 *         maximum baud rate that the firmware supports for express
	 *         downloading.
	 *
	 *  @return the EXPRESS capability level
	 */
	public Integer factoryGetExpressLevel(){
		
		return this.capabilities[Caps.EXPRESS.Address()];
	}
	
	
	public Integer factoryGetMaxDownloadBaud(){
		
		// Keeps the lower three bytes of the EXPRESS level: 0x01070800 gives 0x070800 = 460800.
		return this.factoryGetExpressLevel() & 0x00FFFFFF;
		
	}	
	

	public Boolean factoryHasPuck(){
		
		if (this.capabilities[Caps.MBARI_PUCK.Address()] > 0)
			return true;
		return false;
	}


	/**
	 *         This field signifies whether the instrument supports multi-drop.
	 *         A 0 indicates multi-drop is not supported.
	 * @return true - multi drop is supported, false - multi drop is not supported
	 */
	public Boolean factoryHasMultiDrop(){

		if (this.capabilities[Caps.MULTIDROP.Address()] > 0)
        	return true;
		return false;
	}


	
	/*
	 * here comes the methods for handling the static configuration tables
	 */
	
    public void factoryWriteConfigurationTable() throws InstrCommException,RBRIllegalArgumentException{
        
        //first detect the instrument and check that we are communicating
        //and time out when not detected        
    	if(commandhandler.command_A(2) == null){
            // The table is only sent after A shows the instrument is answering.
            throw new InstrCommException("Could not detect instrument");
        }
        
        // The last byte is zeroed before the checksum is computed, then replaced by the checksum's
        // low byte.
        basic_configuration_table[basic_configuration_table.length - 1] = (char)0x00;
        basic_configuration_table[basic_configuration_table.length - 1] = (char) ((RBRUtilities.calculateChks(new String(basic_configuration_table)))  & 0xff);

        String byte_array_str = "";
        for(int i = 0; i < basic_configuration_table.length; i++){
        	if(Integer.toHexString((basic_configuration_table[i])).length() < 2)
        		byte_array_str = byte_array_str + "0";
        	byte_array_str = byte_array_str + Integer.toHexString((basic_configuration_table[i])).toUpperCase() +  " ";
		}
        
        // A hex dump of the table is logged for traceability before sending.
        debugLogger.error(byte_array_str);
        
        Integer table_length = basic_configuration_table.length;
        
        // The table length goes as two hex digits in the S0100 request; a 33-byte table is "21".
        String table_length_str = Integer.toHexString(table_length);
        if(table_length_str.length() < 2){
        	table_length_str = "0" + table_length_str.toUpperCase();
        }
        
        String commandreturn = commandhandler.command_S("0100", table_length_str);
        Integer val = 0;
        if(table_length % 16 != 0)
			val = 1;
        
        Integer nextBlockStart = 0;
        Integer nextBlockEnd = 0;
        
        // send the table in blocks of 16 bytes
        for(int i = 0; i < (table_length / 16) + val; i++){
        	// Each 16-byte block goes only after an ACK. A 33-byte table is sent as 0-15, 16-31
        	// and 32-32. Once a reply is not ACK, the later blocks are skipped without an
        	// exception.
        	if(commandreturn.charAt(0) == RBRCommandHandler.ACK_OK.charValue())
        	{
        		nextBlockStart = i * 16;
        		if(((table_length - nextBlockStart) / 16) >= 1){
        			nextBlockEnd = (i * 16) + 16;
        		}
        		else{
        			nextBlockEnd = table_length;
        		}
        		
        		commandreturn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(basic_configuration_table, nextBlockStart, nextBlockEnd), 1, 400, 1);
        	}
        }
        
        //now set instance variables by accessing the configuration table just sent
        //1) number of channels
        this.numberOfChannels = (int)this.basic_configuration_table[0];
        // Channel keys are refreshed from the table just sent; channel addresses are refreshed by
        // factorySetBasicConfigurationTable instead.
        this.channels = new String[this.numberOfChannels];
        
        debugLogger.debug("instrument channels: ");
        for(int i = 0; i < this.numberOfChannels; i++){
        	channels[i] =  Character.toString(this.basic_configuration_table[5+(i*2)]); 
        }
        
    }
	
    /**
     * suppression mask must be generated based on settings in instrumentCapabilites (AVERAGING, ENG_UNITS, etc.)
     * 
     * @throws InstrCommException
     * @throws RBRIllegalArgumentException
     */
    public void factoryWriteSuppresstionMask() throws RBRIllegalArgumentException, InstrCommException{
        
        // The mask comes from the factory bitmask.
        Integer suppression_mask = capabilitiesBitMask.getNewMask();   
        
        // The mask is stored little-endian in bytes 0-3, the same layout doPrimarySetup reads it
        // back in.
        this.suppression_mask_table[3] = (char)((( suppression_mask >> 24  ) & 0xFF));
        this.suppression_mask_table[2] = (char)((( suppression_mask >> 16  ) & 0xFF));
        this.suppression_mask_table[1] = (char)((( suppression_mask >> 8  ) & 0xFF));
        this.suppression_mask_table[0] = (char)((( suppression_mask ) & 0xFF));
       
        this.suppression_mask_table[this.suppression_mask_table.length - 1] = (char)0x00;
        this.suppression_mask_table[this.suppression_mask_table.length - 1] = (char) ((RBRUtilities.calculateChks(new String(this.suppression_mask_table)))  & 0xff);
        
        String byte_array_str = "";
        for(int i = 0; i < suppression_mask_table.length; i++){
        	
        	if(Integer.toHexString((suppression_mask_table[i])).length() < 2)
        		byte_array_str = byte_array_str + "0";
        	
        	byte_array_str = byte_array_str + Integer.toHexString((suppression_mask_table[i])).toUpperCase() + " ";
		}
       
        debugLogger.error(byte_array_str);
        
        Integer table_length = suppression_mask_table.length;
        
        String table_length_str = Integer.toHexString(table_length);
        
        if(table_length_str.length() < 2){
        	table_length_str = "0" + table_length_str.toUpperCase();
        }
        
        // Written as table 0200 with the same length, checksum and 16-byte block scheme as the
        // configuration table.
        String commandreturn = commandhandler.command_S("0200", table_length_str);
        Integer val = 0;
        
        if(table_length % 16 != 0)
			val = 1;
        
        Integer nextBlockStart = 0;
        Integer nextBlockEnd = 0;
        
        for(int i = 0; i < (table_length / 16) + val; i++){
        	if(commandreturn.charAt(0) == RBRCommandHandler.ACK_OK.charValue())
        	{
        		nextBlockStart = i * 16;
        		if(((table_length - nextBlockStart) / 16) >= 1){
        			nextBlockEnd = (i * 16) + 16;
        		}
        		else{
        			nextBlockEnd = table_length;
        		}
        		
        		commandreturn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(suppression_mask_table, nextBlockStart, nextBlockEnd), 1, 200, 1);
        	}
        }
        
    }

    /**
     * uses the number of channels to size the extended per channel
     * configuration table when it does not exist yet
     * 
     * @throws InstrCommException
     * @throws RBRIllegalArgumentException
     */
    public void factoryWriteExtendedConfigurationTable() throws InstrCommException, RBRIllegalArgumentException{
        
        //first detect the instrument and check that we are communicating        
    	if(commandhandler.command_A(2) == null){
            throw new InstrCommException("Could not detect instrument");
        }
        
        // When no table was read, one byte per channel plus one is allocated.
        if(this.extended_per_channel_config_table == null){
        	this.extended_per_channel_config_table = new char [this.numberOfChannels + 1];
        }
        
    	// First byte for extended per channel configurations is the 'Override the number of channels' and it's value should be 0x01
        for(int i = 0; i < (this.extended_per_channel_config_table.length - 1); i++){
        	// Byte 0 is set to 0x01 and the following bytes default to 0xE3 before the per-channel
        	// codes are filled in.
        	if(i == 0)
        		this.extended_per_channel_config_table[i] = 0x01;
        	else
        		this.extended_per_channel_config_table[i] = 0xE3;
    	}
        
        int i = 0;
        
        for (int j = 1; j <=  (this.channels.length) ; j++){
        	
        	String rinko_temperature = ChannelKeyEnum.RINKO_TEMPERATURE.getKey();
        	String rinko_disolved = ChannelKeyEnum.RINKO_DISOLVED_O2.getKey();
        	String generic_temperature = ChannelKeyEnum.TEMPERATURE.getKey();
        	String currChannelName = String.valueOf(this.channels[i]);
        	
        	
        	if(currChannelName.equals(rinko_temperature) || currChannelName.equals(rinko_disolved)){
        		// RINKO_TEMPERATURE and RINKO_DISOLVED_O2 use 0xF2 plus the extended data range
        		// bit.
        		this.extended_per_channel_config_table[j] = (char) (0XF2 + this.capabilitiesBitMask.getExtendedDataRangeBit());
        	}    	
        	else if(!currChannelName.equals(generic_temperature)){    		
        		        		
        		                
                ChannelKeyEnum channelSettings = null;
                ChannelKeyEnum[] channelValues =  ChannelKeyEnum.values();
                for(ChannelKeyEnum channel : channelValues){
            		if(channel.getKey().equals(currChannelName)) {
            			channelSettings = channel;
            			break;
            		}
            	} 
               
                //gain bits start at 7, polarity is added below
                Integer tempRanges = (Integer.valueOf(7)) << 3; 
                
                // Polarity adds 0 for UNIPOLAR, 1 for PERCENT875 and 2 for PERCENT99 to gain bits
                // 7 << 3 = 56.
                if(channelSettings.getPolarity().equals(ChannelType.Polarity.UNIPOLAR))//EOD_GENERAL_POLARITY_0_100_PERCENT = 0
                	tempRanges += 0;
                else if(channelSettings.getPolarity().equals(ChannelType.Polarity.PERCENT875))//EOD_GENERAL_POLARITY_NEG87_POS_87_PERCENT = 1
                	tempRanges += 1;
                else if(channelSettings.getPolarity().equals(ChannelType.Polarity.PERCENT99))//EOD_GENERAL_POLARITY_NEG99_POS_99_PERCENT = 2
                	tempRanges += 2;
                
                Integer range = tempRanges << 1;
                        		
                if(this.getAutoRangingGainSwitchingMode(i).equals(AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal())) range += 1;
                
                // The code is shifted in two steps, adding the fixed-gain flag and then the
                // extended range bit. PERCENT875 without fixed gain or extended range gives ((57
                // << 1) << 1) = 228 = 0xE4.
                range = (range << 1) + this.capabilitiesBitMask.getExtendedDataRangeBit();
        		
        		this.extended_per_channel_config_table[j] = (char)(range.intValue()); 
        	}
        	else{
        		// Plain TEMPERATURE channels use 0xEE plus the extended data range bit.
        		this.extended_per_channel_config_table[j] = (char) (0XEE +  this.capabilitiesBitMask.getExtendedDataRangeBit());
        	}
        	
        	i++;
        }
        
        this.extended_per_channel_config_table[this.extended_per_channel_config_table.length - 1] = (char)0x00;
        this.extended_per_channel_config_table[this.extended_per_channel_config_table.length - 1] = (char) ((RBRUtilities.calculateChks(new String(this.extended_per_channel_config_table)))  & 0xff);
        
       
        String byte_array_str = "";
        for(int k = 0; k < extended_per_channel_config_table.length; k++){
        	
        	if(Integer.toHexString((extended_per_channel_config_table[k])).length() < 2)
        		byte_array_str = byte_array_str + "0";
        	
        	byte_array_str = byte_array_str + Integer.toHexString((extended_per_channel_config_table[k])).toUpperCase() + " ";
		}
        
        debugLogger.error(byte_array_str);
        
        Integer table_length = extended_per_channel_config_table.length;
        
        String table_length_str = Integer.toHexString(table_length);
        if(table_length_str.length() < 2){
        	table_length_str = "0" + table_length_str.toUpperCase();
        }
        
        // Written as table 0400 with the same length, checksum and block scheme.
        String commandreturn = commandhandler.command_S("0400", table_length_str);
        Integer val = 0;
        
        if(table_length % 16 != 0)
			val = 1;
        
        Integer nextBlockStart = 0;
        Integer nextBlockEnd = 0;
        
        for(int k = 0; k < (table_length / 16) + val; k++){
        	if(commandreturn.charAt(0) == RBRCommandHandler.ACK_OK.charValue())
        	{
        		nextBlockStart = k * 16;
        		if(((table_length - nextBlockStart) / 16) >= 1){
        			nextBlockEnd = (k * 16) + 16;
        		}
        		else{
        			nextBlockEnd = table_length;
        		}
        		
        		commandreturn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(this.extended_per_channel_config_table, nextBlockStart, nextBlockEnd), 1, 200, 1);
        	}
        }
        
    }
    
    public void factoryWriteFactoryModemCtrl() throws RBRIllegalArgumentException, InstrCommException{
        
        // Written as table 0800 with the same checksum and block scheme. The table must already
        // exist, read or created by readModemConfigurationTable.
        this.modem_configuration_table[this.modem_configuration_table.length - 1] = (char)0x00;
        this.modem_configuration_table[this.modem_configuration_table.length - 1] = (char) ((RBRUtilities.calculateChks(new String(this.modem_configuration_table)))  & 0xff);
        
        String byte_array_str = "";
        for(int k = 0; k < modem_configuration_table.length; k++){
        	
        	if(Integer.toHexString((modem_configuration_table[k])).length() < 2)
        		byte_array_str = byte_array_str + "0";
        	
        	byte_array_str = byte_array_str + Integer.toHexString((modem_configuration_table[k])).toUpperCase() + " ";
		}
        
        Integer table_length = modem_configuration_table.length;
        
        String table_length_str = Integer.toHexString(table_length);
        if(table_length_str.length() < 2){
        	table_length_str = "0" + table_length_str.toUpperCase();
        }
        
        String commandreturn = commandhandler.command_S("0800", table_length_str);
        Integer val = 0;
        
        if(table_length % 16 != 0)
			val = 1;
        
        Integer nextBlockStart = 0;
        Integer nextBlockEnd = 0;
        
        for(int k = 0; k < (table_length / 16) + val; k++){
        	if(commandreturn.charAt(0) == RBRCommandHandler.ACK_OK.charValue())
        	{
        		nextBlockStart = k * 16;
        		if(((table_length - nextBlockStart) / 16) >= 1){
        			nextBlockEnd = (k * 16) + 16;
        		}
        		else{
        			nextBlockEnd = table_length;
        		}
        		
        		commandreturn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(this.modem_configuration_table, nextBlockStart, nextBlockEnd), 1, 200, 1);
        	}
        }
        
    }

    public boolean factoryIsCapableAveraging(){
        // These wrappers read capabilitiesBitMask, which only factory-mode setup creates.
        return capabilitiesBitMask.isCapableAveraging();
    }
    
    /**
	 * @return true if the instrument is capable of battery readout, else false
	 */
    public boolean factoryIsCapableBatteryReadout(){
    	return capabilitiesBitMask.isCapableBatteryReadout();
    }
    
    public boolean factoryIsCapableDiagnosticTests(){
        return capabilitiesBitMask.isCapableDiagnosticTests();
    }
    
    public boolean factoryIsCapableEngUnits(){
        return capabilitiesBitMask.isCapableEngUnits();
    }
       
    public boolean factoryIsCapableExtPower(){
        return capabilitiesBitMask.isCapableExtPower();
    }
    
    public boolean factoryIsCapableFrontEndComms(){
        return capabilitiesBitMask.isCapableFrontEndComms();
    }
    
    public boolean factoryIsCapableHFsampling(){
        return capabilitiesBitMask.isCapableHFsampling();
    }
    
    public boolean factoryIsCapableHysteresis(){
        return capabilitiesBitMask.isCapableHysteresis();
    }    
    
    public boolean factoryIsCapableModemCtr(){
        return capabilitiesBitMask.isCapableModemCtr();
    }
    
    public boolean factoryIsCapableProfiling(){
        return capabilitiesBitMask.isCapableProfiling();
    }
    
    public boolean factoryIsCapableRealtime(){
        return capabilitiesBitMask.isCapableRealtime();
    }
    
    public boolean factoryIsCapableThresholding(){
        return capabilitiesBitMask.isCapableThresholding();
    }
    
    public boolean factoryIsCapableAdvancedFeatures(){  
        return capabilitiesBitMask.isCapableAdvancedFeatures();
    }

    public boolean factoryIsCapableWaves(){
        return capabilitiesBitMask.isCapableWaves();
    }
    
    public boolean factoryIsCapablePuck(){  
        return capabilitiesBitMask.isCapablePuck();
    }
    
    public boolean factoryIsCapableMultiDropRS485(){
        return capabilitiesBitMask.isCapableMulti485();        
    }
    
  
    
    public void factorySetCapableAveraging(boolean enable){
        // Each bit changes only while the mask reports the capability. A bit cleared here then
        // reads as incapable, so this method can't set it again.
        if (factoryIsCapableAveraging()){
            if (enable) capabilitiesBitMask.setAveragingBit();
            else capabilitiesBitMask.clearAveragingBit();
        }
    }

    public void factorySetCapableDiagnosticTests(boolean enable){
        if (factoryIsCapableDiagnosticTests()){
            if (enable) capabilitiesBitMask.setDiagnosticTestsBit();
            else capabilitiesBitMask.clearDiagnosticTestsBit();
        }
    }

    public void factorySetCapableEngUnits(boolean enable){
        if (factoryIsCapableEngUnits()){
            if (enable) capabilitiesBitMask.setEngUnitsBit();
            else capabilitiesBitMask.clearEngUnitsBit();
        }
    }

    
    public void factorySetCapableExtPower(boolean enable){
        if (factoryIsCapableExtPower()){
            if (enable) capabilitiesBitMask.setExtPowerBit();
            else capabilitiesBitMask.clearExtPowerBit();
        }
    }
    
    public void factorySetCapableFrontEndComms(boolean enable){
        if (factoryIsCapableFrontEndComms()){
            if (enable) capabilitiesBitMask.setFrontEndCommsBit();
            else capabilitiesBitMask.clearFrontEndCommsBit();
        }
    }
    
    public void factorySetCapableHFsampling(boolean enable){
        if (factoryIsCapableHFsampling()){
            if (enable) capabilitiesBitMask.setHFsamplingBit();
            else capabilitiesBitMask.clearHFsamplingBit();
        }
    }
    
    public void factorySetCapableHysteresis(boolean enable){
        if (factoryIsCapableHysteresis()){
            if (enable) capabilitiesBitMask.setHysteresisBit();
            else capabilitiesBitMask.clearHysteresisBit();
        }
    }
    
    public void factorySetCapableModemCtr(boolean enable){
        if (factoryIsCapableModemCtr()){
            if (enable) capabilitiesBitMask.setModemCtrBit();
            else capabilitiesBitMask.clearModemCtrBit();
        }
    }
    
    public void factorySetCapableProfiling(boolean enable){
        if (factoryIsCapableProfiling()){
            if (enable) capabilitiesBitMask.setProfilingBit();
            else capabilitiesBitMask.clearProfilingBit();
        }
    }    

    
    public void factorySetCapableRealtime(boolean enable){
        if (factoryIsCapableRealtime()){
            if (enable) capabilitiesBitMask.setRealtimeBit();
            else capabilitiesBitMask.clearRealtimeBit();
        }
    }
    
    public void factorySetCapableThresholding(boolean enable){
        if (factoryIsCapableThresholding()){
            if (enable) capabilitiesBitMask.setThresholdingBit();
            else capabilitiesBitMask.clearThresholdingBit();
        }
    }

    public void factorySetCapableWaves(boolean enable){
        if (factoryIsCapableWaves()){
            if (enable) capabilitiesBitMask.setWavesBit();
            else capabilitiesBitMask.clearWavesBit();
        }
    }
    
    public void factorySetCapablePuck(boolean enable){
        if (factoryIsCapablePuck()){
            if (enable) capabilitiesBitMask.setPuckBit();
            else capabilitiesBitMask.clearPuckBit();
        }
    }
        
    public void factorySetCapableMultiDropRS485(boolean enable){
        if (factoryIsCapableMultiDropRS485()){
            if (enable) capabilitiesBitMask.setMulti485Bit();
            else capabilitiesBitMask.clearMulti485Bit();
        }
    }
    
    public void factorySetCapableExtendedDataRange(boolean enable){
            // The extended data range bit can be set or cleared without a capability check.
            if (enable) capabilitiesBitMask.setExtendedDataRangeBit();
            else capabilitiesBitMask.clearExtendedDataRangeBit();
    }
       
   /**
    * Use this method to create a channel keystring that will be created once
    * the instrument is set to configure mode.
    * @param index  Identifies the position for this channel in the the basic configuration table
    * @param keyString    The key word identifying the channel type
    */
   public void factorySetChannel(Integer index, String keyString){
	   
	   // Changes the local channel key and its byte 5+2·index in the basic table;
	   // factoryWriteConfigurationTable sends it.
	   this.channels[index] = keyString;
	   this.basic_configuration_table[5 + (2 * index)] = keyString.charAt(0); //one byte keystring
   }

   public void factoryOpenFrontEndCommsChannel() throws InstrCommIOException{
       // I3 with "00000" opens the front-end communication channel.
       commandhandler.command_I3("00000");
   }

    public void factorySetBasicConfigurationTable(char[] new_basic_config)
    {
        this.basic_configuration_table = new_basic_config;
        // Channel count and addresses are taken from the new table, using the same layout
        // readConfigurationTable reads.
        this.numberOfChannels = (int) this.basic_configuration_table[0];
        channelAddress = new char[numberOfChannels];
        for (int i = 0; i < numberOfChannels; i++)
            channelAddress[i] = basic_configuration_table[i * 2 + 6];
    }

    public void factorySetLoggerLatency(Integer milliseconds)
    {
        instrSampleLatency = milliseconds;
        // Stored in 10 ms steps, low byte first: 3000 ms gives 300, bytes 1-2 = 0x2C 0x01.
        Integer latency = (int) milliseconds / 10;
        basic_configuration_table[1] = (char) latency.byteValue();

        Integer x = latency >> 8;
        basic_configuration_table[2] = (char) x.byteValue();
    }

    public void factorySetLoggerConversionTime(Integer milliseconds)
    {
        instrSampleConversationDelay = milliseconds;
        // Stored in 100 ms steps in bytes 3-4: 1000 ms gives 10.
        Integer latency = (int) milliseconds / 100;
        basic_configuration_table[3] = (char) latency.byteValue();

        Integer x = latency >> 8;
        basic_configuration_table[4] = (char) x.byteValue();
    }    
    
    
    public void factorySetLoggerModemFrontPorch(Integer milliseconds)
    {
        // Stored in 5 ms steps in bytes 0-1: 250 ms gives 50. A table never read is first read or
        // filled with zeros.
        Integer latency = (int) milliseconds / 5;
        // if modem configuration table empty then grab it
        if (modem_configuration_table == null)
        {
            try
            {
                readModemConfigurationTable();
            } catch (InstrCommException e)
            {
                debugLogger.error(e.getMessage());
            }
        }

        modem_configuration_table[0] = (char) latency.byteValue();
        Integer val = latency >> 8;
        modem_configuration_table[1] = (char) val.byteValue();
    }

    public void factorySetLoggerModemBackPorch(Integer milliseconds)
    {
        Integer latency = (int) milliseconds / 5;
        // if modem configuration table empty then grab it
        if (modem_configuration_table == null)
        {
            try
            {
                readModemConfigurationTable();
            } catch (InstrCommException e)
            {
                debugLogger.error(e.getMessage());
            }
        }

        modem_configuration_table[2] = (char) latency.byteValue();
        Integer val = latency >> 8;
        modem_configuration_table[3] = (char) val.byteValue();
    }

    public void factorySetModemDTRLevels(Integer high, Integer low)
    {
        // The upper six bits of byte 4 are kept. A nonzero high sets bit 0 and a nonzero low sets
        // bit 1, so 0xF0 with high = 1 and low = 0 becomes 0xF1.
        int input = modem_configuration_table[4] & 0xFC;
        int result = 0;

        if (low != 0)
        {
            result++;
        }

        result = result << 1;

        if (high != 0)
        {
            result++;
        }

        result += input;
        modem_configuration_table[4] = (char) (byte) result;
    }

    public synchronized void factoryResetCalibrationCoefficients(String coeffs)
            throws InstrCommException, InstrCalibrationFailedException
    {
        // Coefficient strings longer than six characters are ignored without any message.
        if (coeffs.length() > 6)
        {
            return;
        }

        char ack[] = new char[1];
        // Send U command 09 and expect an ACK
        ack[0] = commandhandler.command_U("09", "0000", 1).charAt(0);
        // U 09 must be ACKed before the R record is sent.
        if (ack[0] != RBRCommandHandler.ACK_OK.charValue())
        {
            debugLogger.error("ACK OK in response to U000009 failed");
            throw new InstrCalibrationFailedException();
        }

        // Delete all calibration table coefficient values
        String temp = "R" + coeffs + "\0";
        try
        {
            // The record is R, the coefficients and a NUL, followed by its checksum's low byte; it
            // is sent with a 2050 timeout.
            temp += (char) (RBRUtilities.calculateChks(temp) & 0xFF);
        } catch (RBRIllegalArgumentException e)
        {
            debugLogger.error(e.getMessage());
        }
        try
        {
            commandhandler.sendAndReceiveFixedLengthRBR(temp, 2050, Integer.valueOf(1), Integer.valueOf(1));
        } catch (InstrCommNullReturnException e)
        {
            throw new InstrCalibrationFailedException();
        }
    }

    public final synchronized void factorySetEngineeringUnitsOutputEnabled(boolean enabled)
            throws InstrCapabilityUnsupportedException, InstrCommException
    {
        // Only changes the local bit, and only when the factory bitmask allows engineering units.
        if (factoryIsCapableEngUnits())
        {
            setStartCharacteristicsBit(Startcharacteristic.ENGINEERING_UNITS, enabled);
        }
    }

    /**
     * Reads the suppression mask table used to determine the capabilities of
     * the instrument.
     */
    protected synchronized void factoryReadSuppressionMaskForCapabilities()throws InstrCommException
    {
        try 
        {
            //Attempt to read the table
            suppression_mask_table = commandhandler.command_R_CharArray("0200");        
        } catch (InstrCommException e)
        {
            // A failed read with no earlier table creates 33 bytes of 0xFF. With that mask,
            // doPrimarySetup leaves cap00 unchanged.
            if(suppression_mask_table==null)
            {            
                debugLogger.warn("Virgin logger detected");
                //On failure, create a dummy table that supports everything (Virgin state)
                suppression_mask_table = new char[33];
                for (int i = 0; i < suppression_mask_table.length; i++)
                {
                    suppression_mask_table[i] = (char) 0xFF;
                }
            }
        }
    }

    public Boolean isFactoryMode()
    {
        return isFactoryMode;
    }
    
    /**
     * Scans bus addresses 1 to 87 in order, recording each module that answers. It publishes
     * frontEndCards and clears isPingingEnabled.
     */
    private class FrontEndCommsInterrogation extends Thread
    {
        Boolean stop = false;
        public void run()
        {   
            finishedInterrogation = false;
            isPingingEnabled = false;        
            frontEndCardsList = new ArrayList<Object[]>();
            for (int i = 1; i <= 87; i++)
            {
                // The stop flag is checked before each address. A stopped scan leaves
                // frontEndCards unchanged and finishedInterrogation false.
                if(stop)
                    return;
                currentPicInterrogationAddress = i;
                String result = commandhandler.internalBusCommand_SendModuleInfo(i);
                InstrEquippedModuleInfo info = null;
                if (result != null)
                {
                    try
                    {
                        info = new InstrEquippedModuleInfo(i, result.toCharArray());
                        // Modules are appended to the shared list, which is not cleared between
                        // scans.
                        modules.add(info);
                        masterLogger.error("FOUND: " + result + " - " + info.address + "  " + info.type + "   " + info.fw_version);
                    } catch (RBRIllegalArgumentException e)
                    {
                        masterLogger.error(e.getMessage());
                    }
                    
                    if (info != null)
                    {
                        // Each entry is {module key, bus address}.
                        Object[] card = new Object[2];//Module id, address
                        card[0] = info.key;
                        card[1] = info.address;
                        frontEndCardsList.add(card);
                    }
                }
            }
            // The array is built only when all 87 addresses have been tried.
            frontEndCards = new Object[frontEndCardsList.size()];
            for (int i = 0; i < frontEndCards.length; i++)
            {
                frontEndCards[i] = frontEndCardsList.get(i);
            }
            finishedInterrogation = true;
        }
        
        public void stopInterrogation()
        {
            stop = true;
        }
    }
    
    public void setFSMOKToPing(boolean flag)
    {
        // Restores pinging after an interrogation has cleared it.
        isPingingEnabled = flag; 
    } 

   }
