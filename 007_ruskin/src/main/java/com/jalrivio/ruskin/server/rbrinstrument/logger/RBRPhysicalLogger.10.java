package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.l10n.Messages;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Physical RBR instrument. It reads and writes channel metatables over its own command handler and
 * port, logs a summary of the instrument, and runs front end card interrogation on a background
 * thread.
 */
public class RBRPhysicalLogger implements IRBRLogger, IProtocol {

    /** Base 'debug' log for this class */
    protected Logger debugLogger = Log4JLogger.getServerLogger();

    /** 'main' Instrument log OBJECT, stores overview of logger information */
    private Logger instrumentLogger = Log4JLogger.getInstrumentLogger();

    /** 'Factory' log for this class */
    private Logger masterLogger = Log4JLogger.getFactoryLogger();


    protected final String SUCCESS_TABLE_WRITE = Messages.RBRPhysicalLogger_SUCCESS_TABLE_WRITE; //$NON-NLS-1$
    protected final String FAIL_TABLE_WRITE = Messages.RBRPhysicalLogger_FAIL_TABLE_WRITE; //$NON-NLS-1$
    protected final String NO_TRANSFERS_IN_PROGRESS = Messages.RBRPhysicalLogger_NO_TRANSFERS_IN_PROGRESS; //$NON-NLS-1$
    protected final String WAITING_FOR_SENSOR_TO_INITIALIZE = Messages.RBRPhysicalLogger_WAITING_FOR_SENSOR_TO_INITIALIZE; //$NON-NLS-1$
    protected final String REQUESTING_TABLE_FROM_SENSOR = Messages.RBRPhysicalLogger_REQUESTING_TABLE_FROM_SENSOR; //$NON-NLS-1$
    protected final String RETRIEVING_TABLE_FROM_SENSOR = Messages.RBRPhysicalLogger_RETRIEVING_TABLE_FROM_SENSOR; //$NON-NLS-1$
    protected final String TRANSFERING_TABLE_TO_SENSOR_CARD = Messages.RBRPhysicalLogger_TRANSFERING_TABLE_TO_SENSOR_CARD; //$NON-NLS-1$
    protected final String WAITING_FOR_SENSOR_ACK = Messages.RBRPhysicalLogger_WAITING_FOR_SENSOR_ACK; //$NON-NLS-1$
    protected final String NOT_GENERIC_SERIAL = Messages.RBRPhysicalLogger_NOT_GENERIC_SERIAL; //$NON-NLS-1$
    protected final String INITIALISATION_FAILED = Messages.RBRPhysicalLogger_INITIALISATION_FAILED; //$NON-NLS-1$
    protected final String FATAL_ERROR_DURING_TRANSFER = Messages.RBRPhysicalLogger_FATAL_ERROR_DURING_TRANSFER; //$NON-NLS-1$
    protected final String TIMEOUT_DURING_TRANSFER = Messages.RBRPhysicalLogger_TIMEOUT_DURING_TRANSFER; //$NON-NLS-1$
    protected final String TABLE_TOO_LARGE_FOR_BUFFER = Messages.RBRPhysicalLogger_TABLE_TOO_LARGE_FOR_BUFFER; //$NON-NLS-1$
    protected final String CONFIGURATION_FAILED = Messages.RBRPhysicalLogger_CONFIGURATION_FAILED; //$NON-NLS-1$
    protected final String HOST_ABORTED_TRANSFER = Messages.RBRPhysicalLogger_HOST_ABORTED_TRANSFER; //$NON-NLS-1$
    protected final String CHECKSUM_ERROR = Messages.RBRPhysicalLogger_CHECKSUM_ERROR; //$NON-NLS-1$
    protected final String CONFIGURATION_SUCCEEDED = Messages.RBRPhysicalLogger_CONFIGURATION_SUCCEEDED; //$NON-NLS-1$
    protected final String CHECKING_FOR_TRANSFERS_IN_PROGRESS = Messages.RBRPhysicalLogger_CHECKING_FOR_TRANSFERS_IN_PROGRESS; //$NON-NLS-1$
    protected final String WRITING_TABLE = Messages.RBRPhysicalLogger_WRITING_TABLE; //$NON-NLS-1$
    protected final String EMPTY_TABLE_REPORTED = Messages.RBRPhysicalLogger_EMPTY_TABLE_REPORTED; //$NON-NLS-1$
    protected final String RETRIEVING_TABLE = Messages.RBRPhysicalLogger_RETRIEVING_TABLE; //$NON-NLS-1$
    protected final String SUCCESS_TABLE_READ = Messages.RBRPhysicalLogger_SUCCESS_TABLE_READ; //$NON-NLS-1$

    /** Key used to determine in which 'container' this logger should be added */
    protected String containerKey = "NO_CONTAINER"; //$NON-NLS-1$

    /**
     * Transport the instrument is connected through
     */
    protected ITransport transport;

    /**
     * All RBR logger instances have their own commandhandler
     */
    public RBRCommandHandler commandhandler;
    protected String[] channels;

    /**
     * All RBR logger instances have their own PortIO
     */
    protected IPortIO portIO;

    /**
     * All RBR logger instances need to hang onto their metatable background retrieval threads
     */
    protected RetrieveMetaTableThread retrieveMetaTableThread;
    protected StoreMetaTableThread storeMetaTableThread;
    protected ConfigureMetaTableThread configureMetaTableThread;


    protected ArrayList<String> metaTableRetrievalStatusMessages;

    /**
     * The latest metatable read from this instrument
     */
    protected String metaTable;

    /*
     * allows the user to check for complete or incomplete metatable action
     * do this by calling this.hasMetaTableActionCompleted()
     */
    protected Boolean metatableActionComplete = false;

    /**
     * for allowing access to the current PIC availability test address.
     */
    private Integer currentPicInterrogationAddress = null;

    /**
     * flag allowing cancelling of the front end card interrogation.
     */
    public boolean isPingingEnabled = true;

    /**
     * boolean indicating fact interrogating finished.
     */
    public boolean finishedInterrogation = true;


    /**
     * Retrieves the metatable retrieval status messages as a string
     * @return
     */
    public String getMetaTableStatus(){
        String statusMessages = ""; //$NON-NLS-1$
        /*
         * if no metatable thread has reported anything yet, report that the table is being retrieved
         */
        if ( ( (retrieveMetaTableThread == null ) || ( retrieveMetaTableThread.isAlive() && metaTableRetrievalStatusMessages.isEmpty() ) ) &&
             ( (storeMetaTableThread == null ) || ( storeMetaTableThread.isAlive() && metaTableRetrievalStatusMessages.isEmpty() ) ) &&
             ( (configureMetaTableThread == null ) || ( configureMetaTableThread.isAlive() && metaTableRetrievalStatusMessages.isEmpty() ) )
          ){
            metaTableRetrievalStatusMessages.add(RETRIEVING_TABLE);
        }
        for (int i=0;i< metaTableRetrievalStatusMessages.size(); i++){
            // Every message ends with \r\n, so two messages give "A\r\nB\r\n".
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


    /*
     * Background thread that stores a metatable on the instrument
     */
    public class StoreMetaTableThread extends Thread {
        RBRPhysicalLogger instrument;
        String channel;
        String table;

        /**
         * The argument order is table then channel. This matches startMetaTableStore and
         * setMetaTable, so swapping them here would send the channel as the table.
         */
        StoreMetaTableThread(RBRPhysicalLogger instrument, String table, String channel){
            this.instrument = instrument;
            this.channel = channel;
            this.table = table;
        }
        @Override
        public void run(){
            try {
                this.instrument.setMetaTable(this.table,this.channel);
            } catch (InstrCommException e) {
                // The exception is only printed. setMetaTable then never reaches its last line, so
                // hasMetaTableActionCompleted stays false for this run.
                e.printStackTrace();
            }
        }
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
            // Only one zero is prepended: "3" becomes "03". A channel that already has two or more
            // digits is left unchanged.
            channel = "0" + channel;
        }

        resultsString = commandhandler.command_IX04(channel);
        if (resultsString != null){
            results = ""; //$NON-NLS-1$
            // A reply of more than one line is treated as a real table. A single line means the
            // instrument reported an empty table.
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
            // When IX04 returns nothing, two more characters are read. If those arrive, the
            // returned value becomes the EMPTY_TABLE_REPORTED text rather than a table; if they do
            // not, null is returned.
            results = portIO.readFixedLength(2, 1500, true);
            if ( results != null){
                metaTableRetrievalStatusMessages.add(EMPTY_TABLE_REPORTED);
                results = EMPTY_TABLE_REPORTED;
            }
            debugLogger.error(EMPTY_TABLE_REPORTED);
        }

        // This is reached on every path that does not throw, including the empty-table paths. It
        // is also reached when setMetaTable reads back, before setMetaTable finishes comparing.
        this.metatableActionComplete = true;
        return results;
    }

    /**
     * Starts a background thread that stores the metatable on this instrument
     */
    public void startMetaTableStore(String table, String channel) {
        // The flag and the message list are reset before the thread starts. The new thread then
        // writes only into the fresh list, and getMetaTableStatus reports only this run.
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
        // Polling continues until the card reports "0000" or "00" plus the channel. A null reply
        // counts as busy and is polled again, and there is no retry limit.
        while( ( results == null ) || ( !results.equals("0000") && !results.equals("00" + channel))){
            results = portIO.sendAndReceiveRegExp("!X0000", 1500, "(.*)MTS\r\n", 2); //$NON-NLS-1$
            // parseX00Response adds CONFIGURATION_SUCCEEDED only for command "03". With "05", a
            // reply whose first character is not 0, 1 or 8 adds an empty string.
            metaTableRetrievalStatusMessages.add(parseX00Response("05",results));

            debugLogger.fatal("RESULTS: " + results); //$NON-NLS-1$
        }

        // Each char is cast to its low 8 bits, so the command and table must be single-byte
        // characters to be sent unchanged.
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
        // The earlier replace turns an existing "\r\n" into "\r\r\n", and this collapses it back.
        // For example, "a\r\nb\n" becomes "a\r\r\nb\r\n" and then "a\r\nb\r\n". The ETX added
        // above is not affected.
        table = table.replaceAll("\r\r","\r"); //$NON-NLS-1$ //$NON-NLS-2$
        Byte check = 0;

        try {
            check = RBRUtilities.calculateChks(table);
            // Byte is signed, so a checksum of -16 is mapped to 240 before it is written as hex.
            // If calculateChks throws, the table is sent with no checksum.
            Integer checkInt = Integer.valueOf(check);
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
            // The code waits 1.5 s after sending the table, before the first status poll.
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
            // The full "!X05.." string is passed here rather than "03", so an unrecognised reply
            // adds an empty string.
            metaTableRetrievalStatusMessages.add(parseX00Response(command,results));
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                debugLogger.error(e.getMessage());
            }
            results = portIO.sendAndReceiveRegExp("!X0000", 1500, "(.*)MTS\r\n", 2); //$NON-NLS-1$
        }

        // Bytes still pending from the status polls are discarded before the read-back, so they
        // are not read as part of the table.
        portIO.purgeReceiver();


        // The channel is already padded, so getMetaTable does not pad it again. Note that
        // getMetaTable also adds its own read status message to the list.
        String returnedTable = getMetaTable(channel);
        String zeroTable = ""; //$NON-NLS-1$
        zeroTable = "00" + channel + "MTS\r\n";
        // replace removes every occurrence. A status line that lands inside the read-back would
        // otherwise make the comparison below fail.
        returnedTable = returnedTable.replace("0000MTS\r\n", ""); //$NON-NLS-1$
        returnedTable = returnedTable.replace(zeroTable, ""); //$NON-NLS-1$
        /*
         * Strip the ETX and checksum from the sent table before comparing
         */
        if (table.length() > 6){
            // The last three characters are removed, which are expected to be the ETX and checksum
            // appended above. A table of six characters or fewer is compared untrimmed.
            table = table.substring(0, table.length() - 3);
        }
        // The comparison is exact, so any change in line endings between the sent and returned
        // text counts as a failed write.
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
            // The response must have at least two characters when it starts with '0', '1' or '8';
            // otherwise substring throws. An empty response throws at charAt.
            if (response.charAt(0) == '0'){
                /*
                 * Second character of the response is a hex digit giving the status
                 */
                intval = Integer.parseInt(response.substring(1, 2), 16);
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
                // Command "03" is the only case where a reply outside 0, 1 and 8 produces a
                // message.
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
        try {

            instrumentLogger.info("\r\n^^^^^^^^^^^^^^^  FOUND INSTRUMENT: " + transport.getName() + "  ^^^^^^^^^^^^^^^" ); //$NON-NLS-1$ //$NON-NLS-2$
            //primary info
            String fv = String.format(Locale.ENGLISH, "%2.02f", getFirmwareVersion() ); //$NON-NLS-1$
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
            // Channel names are looked up in ChannelMap. Names that are not found are logged as
            // ChannelKeyEnum.UNKNOWN.
            Integer channelTotal = getInstrumentChannels().length;
            MeasuredChannel[] mc = new MeasuredChannel[channelTotal];

            for (int i=0; i < channelTotal; i++){
                if ( ChannelMap.getInstance().containsKey((String)this.getInstrumentChannels()[i]) )
                    mc[i] = new MeasuredChannel((String)this.getInstrumentChannels()[i]);
                else
                    mc[i] = new MeasuredChannel(ChannelKeyEnum.UNKNOWN.getKey());

                // Keys are numbered from 1, for example "1: " followed by the calibration name.
                mc[i].setKey(Integer.toString(i+1) + ": " + mc[i].getType().getCalibrationName());
            }
            // When an instrument has zero channels, the TOTAL CHANNELS line is skipped.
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
            // Any exception ends the summary where it happened. The lines already written stay in
            // the instrument log, and only the message goes to the debug log.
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

        String results = commandhandler.internalBusCommand_SendModuleInfo(cardAddress);
        InstrEquippedModuleInfo module_info = null;
        if (results == null)
            throw new InstrCommNullReturnException("No card present at address");

        try {
            module_info = new InstrEquippedModuleInfo(cardAddress, results.toCharArray());
            masterLogger.error("FOUND: " + results + " - " + module_info.address +"  " + module_info.type + "   " + module_info.fw_version);
        } catch (RBRIllegalArgumentException e) {
            e.printStackTrace();
        }

        return module_info.key;
    }


    /**
     * The thread that interrogates the front end cards.
     */
    private FrontEndCommsInterrogation frontEndCommsInterrogation;

    public synchronized void factoryInterrogateFrontEndCards(){
        // A new interrogation starts only when none exists or the previous one has finished.
        // Calling this while one is running does nothing.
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
        if (( this.frontEndCommsInterrogation != null) && ( this.frontEndCommsInterrogation.isAlive() )){
            // The reference is dropped right after the stop request, so the next call to
            // factoryInterrogateFrontEndCards starts a new thread. finishedInterrogation is not
            // changed here.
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
}
