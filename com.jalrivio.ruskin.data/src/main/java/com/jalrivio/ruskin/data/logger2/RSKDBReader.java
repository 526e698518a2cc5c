/*
 * Loads an RSK SQLite deployment file into the inherited L2Dataset in two calls.
 * readPreliminaryData must run first: it fills header, schedule, channels and the sample count.
 * readData then uses those values to load sensors, preferences, events and samples. Databases
 * earlier than V_1_6_2 get every sample, or burst groups, loaded at once. Later ones get a
 * thumbnail series plus one full-resolution window centred in it, and populateSamples,
 * retrieveBurst and retrieveSamples can fetch more later. Every public entry point replaces the
 * shared sqlManager connection and closes it when done, except the two comment methods, which use
 * whatever connection it holds.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.L2.common.SubSecondPeriod;
import com.jalrivio.ruskin.common.DataSize;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.Break;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.RuskinError;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RawChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ThumbnailDataset;
import com.jalrivio.ruskin.data.logger2.factory.L2ParosFactoryDescription;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.logger2.wave.L2BurstSample;
import com.jalrivio.ruskin.database.sqlite.Calibration;
import com.jalrivio.ruskin.database.sqlite.Channel;
import com.jalrivio.ruskin.database.sqlite.DBVersion;
import com.jalrivio.ruskin.database.sqlite.Event;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.SampleComment;
import com.jalrivio.ruskin.database.sqlite.SampleData;
import com.jalrivio.ruskin.database.sqlite.Sensor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.preference.IPreferenceStore;
import org.jfree.data.xy.XYDataItem;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * The dataset, debugLogger and fireIOProgress used throughout are not declared here, so they come
 * from AbstractFileDataReader; every populate method writes into that one shared dataset.
 */
public class RSKDBReader extends AbstractFileDataReader {

    /**
     * Holds the connection for the current operation. It is reassigned each time a method opens
     * the database, and it stays pointing at the last, closed manager between calls.
     */
    SQLiteDatasetManager sqlManager = null;
    
    /**
     * Fetched once per reader. readData reads SIZE_OF_DATA_TO_LOAD from it, and
     * populateDerivedParameters reads ATMOSPHERIC_PRESSURE_KEY and DENSITY_KEY.
     */
    protected IPreferenceStore store = Activator.getDefault().getPreferenceStore();

    public RSKDBReader(File fileRSK) throws FileNotFoundException {
        super(fileRSK);
    }

    /**
     * Reads sensors, derived parameters, events and samples from the RSK database into the dataset.
     * @throws RBRFileException
     */
    public void readData()
        throws RBRFileException {

        // The path comes from the dataset, so readPreliminaryData must already have run on this
        // reader for the DB version, sampling mode and thumbnail dataset used below to exist.
        this.sqlManager = SQLiteDatasetManager.openExistingDatabaseForDataset(this.dataset.getFileFullPath(), this.dataset.getFilenamePlain());

        // Checked before the try block, so a failed open never reaches the finally clause, whose
        // closeConnection call would dereference null.
        if (sqlManager == null) throw new RBRFileException("Unable to connect to RSK database file.");
            
        try {
        // Gives the dataset a reference back to this reader, which it can use for the later window
        // and burst fetches.
        this.dataset.setDataReader(this);
        // populateSensors queries by the logger serial, which populateHeaderInfo set during
        // readPreliminaryData.
        this.populateSensors();
        this.populateDerivedParameters();
            
        // Older databases take the full-load path: events first, then either burst parsing or
        // plain sample loading. Newer databases rely on the thumbnail dataset that
        // populateChannels created for them.
        if(this.dataset.getDBVersion().isEarlierVersion(DBVersion.V_1_6_2)){
            this.populateEvents();
            // The order matters: parseBSTData reads getBstEvents(), which only populateEvents on
            // the line above fills, and it fails on an empty list.
            if(this.dataset.getSamplingMode().equals(L2SamplingMode.BURST) || this.dataset.getSamplingMode().equals(L2SamplingMode.WAVE)){
                this.parseBSTData();
            }else{
                this.populateDataSamples();
            }
        }else{
            // The thumbnail samples must come first, because the window sizing below and the event
            // and error filters later read the thumbnail's sample count and timestamps.
            this.populateThumbnailSamples();
            this.populateThumbnailEvents();
            this.populateThumbnailErrors();

            // With no thumbnail points there is no time axis to centre a window on, so only events
            // over the logging period are loaded and no samples at all.
            if(this.dataset.getThumbnailDataset().getNSamples() > 0){
                // This is the number of full-resolution samples the user wants held in memory.
                int sizeToLoad = this.store.getInt("SIZE_OF_DATA_TO_LOAD");
                // Gives the number of full samples per two thumbnail points. For example,
                // 1,000,000 samples over 1,000 thumbnail points gives 1,000,000 / 500 = 2,000.
                // Math.max keeps the divisor at least 1 when the thumbnail has a single point.
                int totalSamples = this.dataset.getNSamples() / Math.max(1, this.dataset.getThumbnailDataset().getNSamples() / 2);
                
                debugLogger.error(totalSamples);
                Long minX = null, maxX = null;
                // When the requested size, plus a 10% margin, reaches the deployment size,
                // everything is loaded. For example, 100,000 requested against 105,000 samples
                // gives 110,000 > 105,000, so the window covers the whole thumbnail up to the
                // logging end.
                if(sizeToLoad > this.dataset.getNSamples() || ((sizeToLoad + sizeToLoad * 0.1) > this.dataset.getNSamples())){
                    // A window of nSamples - 1 points spans from index 0 to the last valid
                    // thumbnail index.
                    this.dataset.getThumbnailDataset().setWindowSampleSize(this.dataset.getThumbnailDataset().getNSamples() - 1);
                    minX = this.dataset.getThumbnailDataset().getMeasuredChannel(0).getX(0).longValue();
                    maxX = this.dataset.getLoggingEnd().toDateTime().getMillis();
                }else{
                    Integer nSamples = this.dataset.getThumbnailDataset().getNSamples();
                    
                    Integer size2Load = null;
                    // A request smaller than one pair's worth of full samples still gets the
                    // minimum window of two thumbnail points.
                    if(sizeToLoad < totalSamples){
                        size2Load = 2;
                    }else{
                        // Scales the request into thumbnail points. For example, 100,000 requested
                        // with totalSamples 2,000 gives round(2 * 50) = 100 thumbnail points,
                        // roughly 100,000 full samples.
                        size2Load = (int) Math.round(2 * (sizeToLoad / (totalSamples * 1.0)));
                    }
                    
                    // The clamp keeps upperSample no greater than the last thumbnail index.
                    size2Load = Math.min(size2Load, nSamples - 1);
                    this.dataset.getThumbnailDataset().setWindowSampleSize(size2Load);
                    
                    // Centres the window on the thumbnail's midpoint, and the second term stops it
                    // running past the end. For example, with 1,000 points and a window of 100,
                    // the lower index is min(450, 899) = 450 and the upper index is 550. With a
                    // window of 999 it is min(1, 0) = 0.
                    Integer lowerSample = Math.min((nSamples / 2) - (size2Load / 2), nSamples - 1 - size2Load);
                    Integer upperSample = lowerSample + size2Load;
                    // The indices become millisecond timestamps taken from the first thumbnail
                    // channel. These bound the database query for full-resolution samples.
                    minX = this.dataset.getThumbnailDataset().getMeasuredChannel(0).getX(lowerSample).longValue();
                    maxX = this.dataset.getThumbnailDataset().getMeasuredChannel(0).getX(upperSample).longValue();
                }
                
                // This loads the events, errors and samples for the window using the connection
                // opened above, so no new one is opened.
                this.populateDataSamples(minX, maxX);
            }else{
                this.populateEvents();
            }
        }
        
        
        } finally {
            // Runs on both success and exception, so the file is released either way. The finished
            // progress event after this block fires only when reading succeeded.
            this.sqlManager.closeConnection();
        }

        //signal end of load process
        this.fireIOProgress(IOProgressEventType.L2_READING_FINISHED);
    }

    /**
     * This method reads from rsk everything but the samples, that are the first part of initial opening of upload file
     * @throws RBRFileException
     */
    public L2Dataset readPreliminaryData() throws RBRFileException {

        // Opens its own connection, because this is the first call on the reader and readData
        // closes the connection it opens.
        this.sqlManager = SQLiteDatasetManager.openExistingDatabaseForDataset(this.dataset.getFileFullPath(), this.dataset.getFilenamePlain());

        if (sqlManager == null) throw new RBRFileException("Unable to connect to RSK database file.");

        try {
        // Must precede populateChannels. Channel setup reads the logger serial, firmware, sampling
        // mode, burst count and DB version that the header step stores.
        this.populateHeaderInfo();
        this.populateChannels();
        // A null count means the deployment row has none cached yet. In that case the samples are
        // counted once and the result is written back, so later opens skip the slow count.
        Integer sampleCount = this.sqlManager.selectDeploymentSampleCount();
        if(sampleCount==null){

            debugLogger.fatal("START COUNT");
            sampleCount = this.sqlManager.countSampleData();
            debugLogger.fatal("END COUNT");
            this.sqlManager.updateDeploymentSampleSize(sampleCount);
        }
        // This is the total deployment size. readData's window sizing divides it, and
        // populateDataSamples() or parseBSTData later overwrite it with the number actually
        // loaded.
        this.dataset.setNSamples(sampleCount);

        } finally {
            this.sqlManager.closeConnection();
        }
        return this.dataset;
    }

    /**
     * Populate dataset with header info
     * @throws RBRFileException
     */
    private void populateHeaderInfo() throws RBRFileException {

        // The rest of this method depends on the order in which the fields are stored. The DB
        // version must be set before the schedule query is chosen, and the firmware value picks
        // both the query and whether field 4 is read.
        this.fireIOProgress(IOProgressEventType.READING_HEADER);

        /**
         * Define content of parsedFields as follows:
         * 0: comment
         * 1: logger firmware
         * 2: logger time
         * 3: logger serial
         * 4: logger model
         */
        Vector parsedFields = this.sqlManager.selectDeploymentAndInstrument();
        // The check only confirms a non-empty result. The five positional reads below then expect
        // the casts shown: String, String, Long, Integer, String.
        if(parsedFields==null || parsedFields.size()==0) throw new RBRFileException("RSK is missing key information such as serial number, model, and firmware version");

        //populate comment
        this.dataset.setComment((String)parsedFields.get(0));

        //populate logger firmware
        Double loggerFirmware = Double.valueOf((String)parsedFields.get(1));
        // Double.valueOf on the firmware string throws NumberFormatException if the string is not
        // numeric. The parsed value is then compared against 10.21, 10.22 and 10.3 elsewhere in
        // this reader.
        this.dataset.setLoggerFirmware(loggerFirmware);

        //populate logger time
        long loggerTime = (Long)parsedFields.get(2);
        // The Joda LocalDateTime(long) constructor reads the value as epoch milliseconds in the
        // default time zone. The logging epochs below are converted the same way.
        LocalDateTime jodaLoggerTime = new LocalDateTime(loggerTime);
        this.dataset.setLoggerTime(jodaLoggerTime);

        //populate logger hardware serial ID
        this.dataset.setLoggerSerial((Integer)parsedFields.get(3));

        //populate logger model
        this.dataset.setLoggerModel((String)parsedFields.get(4));
        
        // Firmware numbers below zero set the developer-firmware flag. For example, -10.5 gives
        // true and 10.5 gives false.
        boolean devVersionFlag = (loggerFirmware < 0) ? true : false; 
        this.dataset.setDeveloperFirmwareVersion(devVersionFlag);

        /**
         * Define content of parsedOperationFields as follows:
         * 0: epoch start
         * 1: epoch end
         */
        Vector parsedOperationFields = this.sqlManager.selectEpochs();
        long epochStart = (Long)parsedOperationFields.get(0);
        long epochEnd = (Long)parsedOperationFields.get(1);
        this.dataset.setLoggingStart(new LocalDateTime(epochStart));
        this.dataset.setLoggingEnd(new LocalDateTime(epochEnd));

        // Stored here because the schedule query choice below and later branches in readData and
        // populateChannels all compare against this version.
        this.dataset.setDBVersion(this.sqlManager.selectDBInfo());
        
        
        /**
         * Define content of parsedSchedule as follows:
         * 0: sampleInterval
         * 1: measurementInterval
         * 2: nSamples
         * 3: sampling mode (boolean or mode name)
         * 4: Water Depth (for Tides only)
         */
        Vector parsedSchedule;
        // There are three cases. Version 1.5.0 with firmware below 10.22 uses the pre-10.22 query,
        // version 1.5.0 otherwise uses the 1.5.0 query, and every other version uses the general
        // query.
        if(this.dataset.getDBVersion().equals(DBVersion.V_1_5_0)){
            if(loggerFirmware < 10.22){
                parsedSchedule = this.sqlManager.selectSchedulePre10220();
            } else {
                parsedSchedule = this.sqlManager.selectSchedule150();
            }
        } else{
            parsedSchedule = this.sqlManager.selectSchedule();
        }

        // Field 0 is read as milliseconds. Field 1 may be null, which only the CONTINUOUS test
        // tolerates. Field 2 is the per-burst sample count.
        long samplePeriodMillis = (Long)parsedSchedule.get(0);
        Long measurementPeriodMicros = (Long)parsedSchedule.get(1);
        int nSamples = (Integer)parsedSchedule.get(2);

        L2SamplingMode mode;

        // Field 3 is either a Boolean flag or a mode name, depending on which schedule query ran.
        if (parsedSchedule.get(3) instanceof Boolean){
            
            // With the Boolean form, true means averaging. False means continuous when there is no
            // measurement period, or burst when the period is non-zero.
            if((Boolean)parsedSchedule.get(3)){

                mode = L2SamplingMode.AVERAGE;
                
            }else{

                if(measurementPeriodMicros == null || measurementPeriodMicros == 0){
                   mode = L2SamplingMode.CONTINUOUS;
                }else{
                   mode = L2SamplingMode.BURST;
                }
            }

        } else{

            //report actual mode to the dataset
            mode = L2SamplingMode.StringToMode((String)parsedSchedule.get(3));
        }
        
        
        // Defaults to 0.0, so firmware at or below 10.21, whose schedule has no field 4, stores a
        // logger height of 0.
        Double wfd = 0.0;
        if (loggerFirmware > 10.21){
            wfd = (Double) parsedSchedule.get(4);
           
        }
        

        this.dataset.setSamplingMode(mode);

        // For version 1.5.0 in a non-continuous mode, fields 0 and 1 swap roles. Field 1 becomes
        // the sample period and field 0 the bursting interval. In every other case field 0 is the
        // period and field 1 the interval. Field 1 is unboxed whenever the mode is not CONTINUOUS,
        // so it must be non-null then.
        if(this.dataset.getDBVersion().equals(DBVersion.V_1_5_0) && !mode.equals(L2SamplingMode.CONTINUOUS)){
            this.dataset.setSamplePeriod(new Duration(measurementPeriodMicros.intValue()));
            this.dataset.setBurstingCount(nSamples);
            this.dataset.setBurstingInterval((int) samplePeriodMillis);
        }else{
            this.dataset.setSamplePeriod(new Duration(samplePeriodMillis));

            if(!mode.equals(L2SamplingMode.CONTINUOUS)){
                this.dataset.setBurstingCount(nSamples);
                this.dataset.setBurstingInterval(measurementPeriodMicros.intValue());
            }
        }
        
        this.dataset.setLoggerHeight(wfd.floatValue());

        //populate Ruskin version
        String ruskinVersion = this.sqlManager.selectRuskinVersion();
        this.dataset.setVersion(ruskinVersion);

        //force streaming/live flags off on read data
        this.dataset.setIsStreaming(false);
        // A file read from disk is never streaming or live, so these flags are reset regardless of
        // what the dataset held. The fetching rate is fixed at 1,000 ms.
        this.dataset.setFetchingRate(new Duration(1000));
        this.dataset.setIsLive(false);

        /*Populate events */
        List<RuskinEvent> timestamps = new ArrayList<RuskinEvent>( );
        List<Event> eventList;
        
        // Events are limited to the chunk only when both chunk bounds are set. Either bound being
        // null loads every event. readData replaces these timestamps in each of its branches.
        if(this.dataset.getChunkStart() != null && this.dataset.getChunkEnd() != null){
            eventList = this.sqlManager.selectEvents(this.dataset.getChunkStart().toDateTime().getMillis(), this.dataset.getChunkEnd().toDateTime().getMillis());   
        }else{
            eventList = this.sqlManager.selectEvents();
        }
        for(Event e: eventList){
            timestamps.add(new RuskinEvent(e.getTstamp(), L2Event.getForInt(e.getType()), e.getSampleIndex()));
        }
        this.dataset.setTimestamps(timestamps);
        
        List<RuskinError> errors = new ArrayList<RuskinError>( );
        // The raw-List cast lets the result be iterated as the database Error type. Subtracting
        // one turns the stored channel index into the zero-based index, matching the channelIndex
        // + 1 column reads in the sample loaders.
        for(com.jalrivio.ruskin.database.sqlite.Error e: (List<com.jalrivio.ruskin.database.sqlite.Error>) (List) this.sqlManager.selectErrors()){
            errors.add(new RuskinError(e.getTstamp(), L2Error.getForInt(e.getType()), e.getSampleIndex(), e.getChannelIndex() - 1));
        }
        this.dataset.setErrors(errors);
        
    }

    /**
     * Populate dataset with measured channels
     */
    private void populateChannels(){

        this.fireIOProgress(IOProgressEventType.L2_ADDING_MEASURED_CHANNEL_CALIBRATIONS);
        // The logger serial doubles as the deployment key for the channel and calibration queries.
        int deploymentID = this.dataset.getLoggerSerial();
        Vector<Channel> queryChannelOutput = this.sqlManager.selectChannels(deploymentID);
        Vector<Calibration> queryCalibrationOutput = this.sqlManager.selectCalibrations(deploymentID);
        // Calibrations are indexed by channel order, so each channel below finds its own row
        // regardless of query order. A duplicate channel order keeps only the last calibration
        // returned.
        HashMap<Integer, Calibration> indexedCalibrations = new HashMap<Integer, Calibration>();
        for (Calibration calibration: queryCalibrationOutput){
            indexedCalibrations.put(calibration.getChannelOrder(), calibration);
        }
        
        String temperatureChannelKey = L2ChannelKeyEnum.TEMPERATURE.getKey();
        for (Channel channel : queryChannelOutput){
            
            IRuskinChannel chan;
            // A short name missing from L2ChannelMap still yields a channel, typed UNKNOWN, so
            // every database channel gets a slot in the dataset.
            if (L2ChannelMap.getInstance().containsKey(channel.getShortName())){
                chan = (IRuskinChannel)(new L2MeasuredChannel(channel.getShortName()));
            } else{
                chan = (IRuskinChannel)(new L2MeasuredChannel(L2ChannelKeyEnum.UNKNOWN.getKey()));
            }
            
            AbstractL2Calibration calFactory;
            
            // Every channel needs a matching calibration row. A missing one returns null here and
            // getCoefficients throws.
            Calibration calibration = indexedCalibrations.get(channel.getChannelOrder());
            Double[] calArray = calibration.getCoefficients();
            // Only the temperature channel type gets L2TemperatureCalibration. Every other type,
            // including UNKNOWN, uses L2GenericCalibration.
            if(chan.getType().getKey().equals(temperatureChannelKey)){
                calFactory = new L2TemperatureCalibration(calArray, new LocalDateTime(calibration.getTstamp()), channel.getChannelOrder());

            }else{
                calFactory = new L2GenericCalibration(calArray, new LocalDateTime(calibration.getTstamp()), channel.getChannelOrder());
                
            }
            // The key joins the channel order and the calibration name, for example "3: " followed
            // by the type's calibration name.
            chan.setKey(calFactory.getChannelIndex() + ": " + ((L2MeasuredChannel)chan).getType().getCalibrationName());
            ((L2MeasuredChannel)chan).setCalibration(calFactory);
            // Channels are appended in query order. The sample loaders map dataset channel i to
            // sample column i + 1, so this order is the column order.
            this.dataset.addChannel(chan);
            
        }
        
        // Old firmware records wave deployments as burst: a pressure channel with a power-of-2 burst count is wave
        if ((this.dataset.getLoggerFirmware() < 10.3) && this.dataset.getSamplingMode().equals(L2SamplingMode.BURST) && this.dataset.getMeasuredChannelCount() <= 2){
            
            // Only the first pressure channel decides, after which the loop breaks. For example, a
            // burst count of 1,024 switches the mode to WAVE, while 1,000 leaves it as BURST.
            for(IRuskinChannel chan : this.dataset.getMeasuredChannels()){
                if(chan.getType().getKey().equals(L2ChannelKeyEnum.PRESSURE.getKey())){
                    if(isPowerOf2(this.dataset.getBurstingCount())){
                        this.dataset.setSamplingMode(L2SamplingMode.WAVE);
                    }
                    break;
                }
            }
            
        }
        
        // Only 1.6.2 and later get a thumbnail dataset. Every getThumbnailDataset() call in
        // readData, populateEvents and populateDataSamples(long, long) depends on it.
        if(!this.dataset.getDBVersion().isEarlierVersion(DBVersion.V_1_6_2)){
            this.dataset.addThumbnailDataset(new L2ThumbnailDataset(this.dataset));   
        }
        
    }
    
    /**
     * Halves recursively until it reaches 1 (true) or an odd number or 0 (false). For example, 8 →
     * 4 → 2 → 1 gives true, and 12 → 6 → 3 gives false. Negative inputs end at an odd value and
     * give false, and a null argument throws on unboxing.
     */
    private Boolean isPowerOf2(Integer burstingCount) {
    	if(burstingCount == 1){
    		return true;
    	}else if(burstingCount != 0 && (burstingCount % 2 == 0)){
    		return this.isPowerOf2(burstingCount / 2);
    	}else{
    		return false;
    	}
	}

	/**
     * Load atmospheric pressure and water density from the preferences into the dataset
     */
    private void populateDerivedParameters(){
        
        // Both values come from the plugin preferences, not from the RSK file, so the same file
        // can yield different derived channels on different setups.
        this.dataset.setAtmPressure(this.store.getFloat("ATMOSPHERIC_PRESSURE_KEY"));
        debugLogger.info("ATM pressure = " + this.dataset.getAtmPressure().toString());
        this.dataset.setWaterDensity(this.store.getFloat("DENSITY_KEY"));
        debugLogger.info("Water density = " + this.dataset.getWaterDensity().toString());
    }

    private void populateSensors(){
        // Depends on the logger serial from populateHeaderInfo, so readPreliminaryData must have
        // run first.
        int deploymentID = this.dataset.getLoggerSerial();
        Vector<Sensor> queryOutPut = this.sqlManager.selectSensors(deploymentID);
        // Each sensor overwrites both descriptions on the dataset, so with several rows the last
        // one returned wins.
        for (Sensor sensor : queryOutPut){
            L2ParosDescription parosDescription = new L2ParosDescription();
            L2ParosFactoryDescription paroPrivateInfo = new L2ParosFactoryDescription();
            ParosCalibrationLookup parosLookup = new ParosCalibrationLookup();
            
            // The details string is expected to hold at least six comma-separated fields: a
            // serial, two settling times, a measurement period, an averaging count and a pot
            // setting. Fewer fields throw ArrayIndexOutOfBoundsException, and non-numeric fields
            // throw NumberFormatException.
            String sensorInfo[] = sensor.getDetails().split(",");
            
            String serialID = sensorInfo[0];
            parosDescription.setSerialID(serialID);
            
            // The calibration date, range and both coefficient sets are looked up by serial
            // through ParosCalibrationLookup rather than read from the database.
            parosDescription.setCalibrationDate(parosLookup.getCalibrationDate(serialID));
            parosDescription.setRange(parosLookup.getRange(serialID));
            parosDescription.setTemperatureCoefficients(parosLookup.getTemperatureCoefficients(serialID));
            parosDescription.setPressureCoefficients(parosLookup.getPressureCoefficients(serialID));
            this.dataset.setParosDescription(parosDescription);
            
            
            paroPrivateInfo.setSensorSettlingTime(Short.parseShort(sensorInfo[1]));
            paroPrivateInfo.setCrystalSettlingTime(Short.parseShort(sensorInfo[2]));
            paroPrivateInfo.setMeasurementPeriod(Short.parseShort(sensorInfo[3]));
            // byteValue keeps only the low eight bits before the char cast. For example, 44 stays
            // 44 and 300 becomes 44.
            paroPrivateInfo.setMeasurementAverage((char) Integer.valueOf(Integer.parseInt(sensorInfo[4])).byteValue());
            paroPrivateInfo.setPotSetting((char) Integer.valueOf(Integer.parseInt(sensorInfo[5])).byteValue());
            
            this.dataset.setParosFactoryDescription(paroPrivateInfo);
        }
    }
    /**
     * Unlike populateEvents, this stores every event in the file with no time filter on the
     * thumbnail dataset. Burst and wave starts are also collected separately there.
     */
    private void populateThumbnailEvents(){
        List<RuskinEvent> events = new ArrayList<RuskinEvent>( );
        List<RuskinEvent> bstStarts = new ArrayList<RuskinEvent>( );
        
        List<Event> eventList = this.sqlManager.selectEvents();
        
        for(Event e: eventList){
            RuskinEvent event = new RuskinEvent(e.getTstamp(), L2Event.getForInt(e.getType()), e.getSampleIndex());
            
            if(event.getL2Event().equals(L2Event.BST_START) || event.getL2Event().equals(L2Event.WAVE_START)){
                bstStarts.add(event);
            }
            
            events.add(event);
        }
        
        this.dataset.getThumbnailDataset().setTimestamps(events);
        this.dataset.getThumbnailDataset().setBstEvents(bstStarts);
    }
    
    /**
     * Like the thumbnail events, this loads every error without a time filter and converts the
     * channel index to zero-based.
     */
    private void populateThumbnailErrors(){
        List<RuskinError> errors = new ArrayList<RuskinError>( );
        
        for(com.jalrivio.ruskin.database.sqlite.Error e: (List<com.jalrivio.ruskin.database.sqlite.Error>) (List) this.sqlManager.selectErrors()){                
            errors.add(new RuskinError(e.getTstamp(), L2Error.getForInt(e.getType()), e.getSampleIndex(), e.getChannelIndex() - 1));
        }
        
        this.dataset.getThumbnailDataset().setErrors(errors);
    }
    
    /**
     * Populate events from database
     */
    public void populateEvents(){
        /*Populate events */
        List<RuskinEvent> timestamps = new ArrayList<RuskinEvent>( );
        List<RuskinEvent> bstStarts = new ArrayList<RuskinEvent>( );
        List<Event> eventList;
        
        // Databases before 1.6.2 use the chunk bounds, or all events. Newer ones with a thumbnail
        // use the span from its first point to the point at getWindowSampleSize(), which readData
        // sets before any call to this method. Newer ones without a thumbnail use the whole
        // logging period.
        if(this.dataset.getDBVersion().isEarlierVersion(DBVersion.V_1_6_2)){
            if(this.dataset.getChunkStart() != null && this.dataset.getChunkEnd() != null){
                eventList = this.sqlManager.selectEvents(this.dataset.getChunkStart().toDateTime().getMillis(), this.dataset.getChunkEnd().toDateTime().getMillis());   
            }else{
                eventList = this.sqlManager.selectEvents();
            }
        }else{
            // Requires the thumbnail dataset, so on version 1.6.2 and later it must already be
            // created by populateChannels.
            if(this.dataset.getThumbnailDataset().getNSamples() > 0){
            	Long minStamp;
            	Long maxStamp;
            	
            	minStamp = this.dataset.getThumbnailDataset().getMeasuredChannel(0).getX(0).longValue();
            	maxStamp = this.dataset.getThumbnailDataset().getMeasuredChannel(0).getX(this.dataset.getThumbnailDataset().getWindowSampleSize()).longValue();
            	
            	eventList = this.sqlManager.selectEvents(minStamp, maxStamp);
            }else{
            	Long minStamp;
            	Long maxStamp;
            	
            	minStamp = this.dataset.getLoggingStart().toDateTime().getMillis();
            	maxStamp = this.dataset.getLoggingEnd().toDateTime().getMillis();
            	
            	eventList = this.sqlManager.selectEvents(minStamp, maxStamp);
            }
        }
        
        // Every event goes into timestamps. Only BST_START and WAVE_START also go into bstStarts,
        // which parseBSTData and retrieveBurst(int, int) index into.
        for(Event e: eventList){
            RuskinEvent event = new RuskinEvent(e.getTstamp(), L2Event.getForInt(e.getType()), e.getSampleIndex());
            
            if(event.getL2Event().equals(L2Event.BST_START) || event.getL2Event().equals(L2Event.WAVE_START)){
                bstStarts.add(event);
            }
            timestamps.add(event);
        }
        
        this.dataset.setTimestamps(timestamps);
        this.dataset.setBstEvents(bstStarts);
    }
    
    /**
     * Populate events from database
     * @param min start time in milliseconds
     * @param max end time in milliseconds
     */
    public void populateEvents(long min, long max){
        /*Populate events */
        List<RuskinEvent> timestamps = new ArrayList<RuskinEvent>( );
        List<RuskinEvent> bstStarts = new ArrayList<RuskinEvent>( );
        List<Event> eventList;
        
        // The given bounds are used only when the thumbnail has points. Otherwise they are ignored
        // and the whole logging period is queried. The thumbnail dataset must exist either way.
        if(this.dataset.getThumbnailDataset().getNSamples() > 0){
        	Long minStamp = min;
        	Long maxStamp = max;
        	eventList = this.sqlManager.selectEvents(minStamp, maxStamp);
        }else{
        	Long minStamp;
        	Long maxStamp;
        	
        	minStamp = this.dataset.getLoggingStart().toDateTime().getMillis();
        	maxStamp = this.dataset.getLoggingEnd().toDateTime().getMillis();
        	
        	eventList = this.sqlManager.selectEvents(minStamp, maxStamp);
        }
        
        for(Event e: eventList){
            RuskinEvent event = new RuskinEvent(e.getTstamp(), L2Event.getForInt(e.getType()), e.getSampleIndex());
            
            if(event.getL2Event().equals(L2Event.BST_START) || event.getL2Event().equals(L2Event.WAVE_START)){
                bstStarts.add(event);
            }
            timestamps.add(event);
        }
        
        this.dataset.setTimestamps(timestamps);
        this.dataset.setBstEvents(bstStarts);
    }
    
    /**
     * Populate errors from database based on a min and max Epoch time
     * @param min start time in milliseconds
     * @param max end time in milliseconds
     */
    public void populateErrors(long min, long max){

        List<RuskinError> errors = new ArrayList<RuskinError>( );
        List<com.jalrivio.ruskin.database.sqlite.Error> errorList;
        
    	long minStamp = min;
    	long maxStamp = max;
    	// Replaces the dataset's errors with those inside the window. Channel indices are made
    	// zero-based as in the header load.
    	errorList = this.sqlManager.selectErrors(minStamp, maxStamp);
        
        for(com.jalrivio.ruskin.database.sqlite.Error error: errorList){
            RuskinError rskError = new RuskinError(error.getTstamp(), L2Error.getForInt(error.getType()), error.getSampleIndex(), error.getChannelIndex() - 1);
            errors.add(rskError);
        }
        
        this.dataset.setErrors(errors);
    }
    
    /**
     * Retrieve burst based on events datastructure
     * @param channel index of the measured channel
     * @param timestampIndex index of the burst start event
     * @return the burst samples of the channel from the event time over one bursting interval
     */
    public L2Burst retrieveBurst (int channel, int timestampIndex){
        // Opens a fresh connection, because readData has already closed its own. This one is
        // closed again before returning.
        this.sqlManager = SQLiteDatasetManager.openExistingDatabaseForDataset(this.dataset.getFileFullPath(), this.dataset.getFilenamePlain());
        
        List<SampleData> samples = null;
        
        // The burst spans from its start event time to that time plus the bursting interval. For
        // example, a start of 60,000 with a 1,000 interval queries 60,000–61,000. The index must
        // be within getBstEvents().
        long startMillis = this.dataset.getBstEvents().get(timestampIndex).getTime();
        long stopMillis = startMillis + this.dataset.getBurstingInterval();
        samples = this.sqlManager.selectBurstSampleData(this.dataset.getMeasuredChannelCount(), startMillis, stopMillis);
        long resultStartMillis = this.dataset.getBstEvents().get(timestampIndex).getTime();
        L2Burst currentBurst =  new L2Burst(resultStartMillis, ((L2MeasuredChannel)this.dataset.getMeasuredChannel(channel)).getType(),this.dataset);
        
        AbstractL2Calibration channelCalibration = (AbstractL2Calibration)((L2MeasuredChannel)this.dataset.getMeasuredChannel(channel)).getCalibration();
        for (SampleData sample : samples){
            // Sample columns are one-based, hence channel + 1. A NaN reading still adds a sample,
            // with null values, so the burst keeps its timestamps.
            if (Double.isNaN(sample.getMeasuredValue(channel + 1))){
                //missing measurement
                currentBurst.addSampleToBurst(new L2BurstSample(sample.getTstamp(), null, null));

            }else{
                
                // Negative ratios are scaled by the full-scale constant and truncated to int, so
                // the top byte can be tested. Only the marked code becomes a null sample; other
                // negative ratios are kept with their value.
                Double voltageUncorrected = channelCalibration.computeVoltageRatioFromMeasured(sample.getMeasuredValue(channel + 1));                       
                Double voltageRatio =voltageUncorrected;
                if (voltageUncorrected < 0.0) {
                	int convertedVoltage = (int) (voltageUncorrected * DataSize.L2_FULLSCALE.intValue());
                    
                    //top byte 0xf6 marks an error code instead of a reading
                    int error = (convertedVoltage>>24)&0xff;
                    
                    if (error == 0xf6){
                    	currentBurst.addSampleToBurst(new L2BurstSample(sample.getTstamp(), null, null));
                    }else{
                        currentBurst.addSampleToBurst(new L2BurstSample(sample.getTstamp(), sample.getMeasuredValue(channel + 1), voltageRatio));
                    }
                }else{
                    
                    currentBurst.addSampleToBurst(new L2BurstSample(sample.getTstamp(), sample.getMeasuredValue(channel + 1), voltageRatio));

                }
            }


        }

        this.sqlManager.closeConnection();
        
        return currentBurst;
    }
    
    /**
     * Same as the index overload, but the start time is supplied directly, so it can fetch a burst
     * whose time is not in getBstEvents().
     */
    public L2Burst retrieveBurst (int channel, long timestamp){
        this.sqlManager = SQLiteDatasetManager.openExistingDatabaseForDataset(this.dataset.getFileFullPath(), this.dataset.getFilenamePlain());
        
        List<SampleData> samples = null;
        
        long startMillis = timestamp;
        long stopMillis = startMillis + this.dataset.getBurstingInterval();
        samples = this.sqlManager.selectBurstSampleData(this.dataset.getMeasuredChannelCount(), startMillis, stopMillis);
        long resultStartMillis = startMillis;
        L2Burst currentBurst =  new L2Burst(resultStartMillis, ((L2MeasuredChannel)this.dataset.getMeasuredChannel(channel)).getType(),this.dataset);
        
        AbstractL2Calibration calibration = (AbstractL2Calibration)((L2MeasuredChannel)this.dataset.getMeasuredChannel(channel)).getCalibration();
        for (SampleData sample : samples){
            if (Double.isNaN(sample.getMeasuredValue(channel + 1))){
                //missing measurement
                currentBurst.addSampleToBurst(new L2BurstSample(sample.getTstamp(), null, null));

            }else{                
                Double voltageUncorrected = calibration.computeVoltageRatioFromMeasured(sample.getMeasuredValue(channel + 1));
                Double voltageRatio =voltageUncorrected;
                if (voltageUncorrected < 0.0) {
                	int convertedVoltage = (int) (voltageUncorrected * DataSize.L2_FULLSCALE.intValue());
                    
                    //top byte 0xf6 marks an error code instead of a reading
                    int error = (convertedVoltage>>24)&0xff;
                    
                    if (error == 0xf6){
                    	currentBurst.addSampleToBurst(new L2BurstSample(sample.getTstamp(), null, null));
                    }else{
                        currentBurst.addSampleToBurst(new L2BurstSample(sample.getTstamp(), sample.getMeasuredValue(channel + 1), voltageRatio));
                    }
                }else{
                    
                    currentBurst.addSampleToBurst(new L2BurstSample(sample.getTstamp(), sample.getMeasuredValue(channel + 1), voltageRatio));

                }
            }
        }

        this.sqlManager.closeConnection();
        
        return currentBurst;
    }
    
    /**
     * Returns the raw rows without calibration, gap detection or dataset changes, using a
     * connection opened and closed just for this query.
     */
    public Vector<SampleData> retrieveSamples(long start, long stop){
       
        this.sqlManager = SQLiteDatasetManager.openExistingDatabaseForDataset(this.dataset.getFileFullPath(), this.dataset.getFilenamePlain());
        
        Vector<SampleData> samples = this.sqlManager.selectSampleData(this.dataset.getMeasuredChannelCount(), start, stop);
        
        this.sqlManager.closeConnection();
        
        return samples;
    }
    
    /**
     * A public wrapper that opens a connection around the private window loader. This lets the
     * dataset load a new time window after readData has closed its connection.
     */
    public void populateSamples(long min, long max){
        this.sqlManager = SQLiteDatasetManager.openExistingDatabaseForDataset(this.dataset.getFileFullPath(), this.dataset.getFilenamePlain());
        
        this.populateDataSamples(min, max);
        
        this.sqlManager.closeConnection();
    }

    /**
     * Fill the dataset channels with the samples, events and errors between two times
     * and compute the index of the first loaded sample within the thumbnail
     * @param min start time in milliseconds
     * @param max end time in milliseconds
     */
    private void populateDataSamples(long min, long max){

        /* Populate events */
     	this.populateEvents(min, max);
     	// Events and errors are both narrowed to the same window before samples load. Both need
     	// the thumbnail dataset, so this path applies only from version 1.6.2 on.
     	this.populateErrors(min, max);

        debugLogger.info("Populating data");
                
        Integer currentSamplingPeriod;
        
        // This period sets the gap threshold below. CONTINUOUS uses the sample period, and every
        // other mode uses the bursting interval.
        currentSamplingPeriod = (int) this.dataset.getSamplePeriod().getMillis();
        
        if(!this.dataset.getSamplingMode().equals(L2SamplingMode.CONTINUOUS)){
            currentSamplingPeriod = this.dataset.getBurstingInterval();
            
        }
        
        this.fireIOProgress(IOProgressEventType.L2_POPULATING_MEASURED_CHANNELS);
        

        int nChannels = this.dataset.getMeasuredChannelCount();
        L2MeasuredChannel[] measuredChannels = this.dataset.getMeasuredChannels().toArray(new L2MeasuredChannel[nChannels]);
        
        // Clearing lets a new window replace the previous one instead of appending to it. The raw
        // channels are cleared the same way just below.
        for(L2MeasuredChannel c: measuredChannels){
            c.clear();
        }
        L2RawChannel[] rawChannels = this.dataset.getAllRawChannels().toArray(new L2RawChannel[nChannels]);

        for(L2RawChannel c: rawChannels){
            c.clear();
        }
        
        List<SampleData> samples = null;
        SampleData previousSample = null;
                        
        // The rows are read once and the whole list is walked again for each channel.
        samples = this.sqlManager.selectSampleData(this.dataset.getMeasuredChannelCount(), min, max);
        
        ArrayList<Break> breaks = new ArrayList<Break>();
        
        for (int channelNum = 1; channelNum <= nChannels; channelNum ++){

            int channelIndex = channelNum - 1;
            AbstractL2Calibration channelCalibration = (AbstractL2Calibration)((L2MeasuredChannel)this.dataset.getMeasuredChannel(channelIndex)).getCalibration();

            // Reset per channel, so the first row of each channel never counts as following a gap.
            previousSample = null;

            for(SampleData s : samples){


                if(previousSample != null){
                
                	//a gap longer than 1.5 periods is a break in the data
                	if(s.getTstamp()-previousSample.getTstamp()>(currentSamplingPeriod + ((currentSamplingPeriod/2)))){
                        // A null point at the previous timestamp breaks the plotted line. The
                        // threshold is period + period / 2 using integer division. For example,
                        // with a period of 1,000 the threshold is 1,500, and rows at 10,000 and
                        // 13,000 add Break(11,000, 13,000). Only channel 0 records the break, so
                        // each gap appears once.
                        measuredChannels[channelIndex].add(new XYDataItem(previousSample.getTstamp(), null),false);
                    	rawChannels[channelIndex].add(new XYDataItem(previousSample.getTstamp(), null),false);
                        if(channelIndex == 0){
                            breaks.add(new Break(previousSample.getTstamp()+currentSamplingPeriod,s.getTstamp()));
                        }
                    }
                }
                
                // NaN readings become null points in both the measured and the raw series, so the
                // two series keep the same timestamps.
                if(Double.isNaN(s.getMeasuredValue(channelIndex+1))){
                    measuredChannels[channelIndex].add(new XYDataItem( s.getTstamp(), null),false);
                    rawChannels[channelIndex].add(new XYDataItem( s.getTstamp(), null),false);
                
                }else{
                    Double voltageUncorrected = channelCalibration.computeVoltageRatioFromMeasured(s.getMeasuredValue(channelIndex + 1));
                    Double voltageRatio = voltageUncorrected;
                    // Only negative ratios can carry the error marker, and a marked reading nulls
                    // just the measured value.
                    if(voltageRatio  < 0){
                    	int voltageMapped = (int) (voltageUncorrected * DataSize.L2_FULLSCALE.intValue());
                        //top byte 0xf6 marks an error code instead of a reading
                        int hex = (voltageMapped>>24)&0xff;
                        
                        if(hex == 0xf6){
                            measuredChannels[channelIndex].add(new XYDataItem( s.getTstamp(), null),false);
                        }else{
                            measuredChannels[channelIndex].add(new XYDataItem( s.getTstamp(), s.getMeasuredValue(channelIndex+1)),false);
                        }
                    }else{
                    	measuredChannels[channelIndex].add(new XYDataItem( s.getTstamp(), s.getMeasuredValue(channelIndex+1)),false);
                    }
                    // The raw series always gets the computed ratio, even when the measured series
                    // got null for an error code.
                    rawChannels[channelIndex].add(new XYDataItem((Number) s.getTstamp(), voltageRatio),false);

                }
                
                previousSample = s;
            }
        }
        // Breaks are replaced, not merged, so they describe only the window just loaded.
        this.dataset.setBreaks(breaks);

        debugLogger.info("Finished populating data");

        debugLogger.info("Populating derived data");
        // Derived channels are computed only after every measured channel is filled, since they
        // are built from the measured series.
        this.dataset.deriveChannels();
        debugLogger.info("Finihed populating derived data");
        // Both the thumbnail and the loaded window must contain at least one point, or getX(0) has
        // nothing to return. The difference is the milliseconds from the thumbnail's first point
        // to the window's first point.
        long thumbnailT0 = (this.dataset.getThumbnailDataset().getMeasuredChannel(0).getX(0)).longValue();
        long channelT0 = (this.dataset.getMeasuredChannel(0).getX(0)).longValue();
        
        Integer offset = 0;
        
        long firstThumbnailSample = channelT0 - thumbnailT0;
        
        // A window that starts at the first thumbnail point has index 0, and the offset
        // calculation is skipped.
        if(firstThumbnailSample ==  0){
        	this.dataset.setFirstSampleIndex(0);
        	return;
        }
        
        // Sub-second periods are matched against SubSecondPeriod. If no entry's period equals the
        // current one, the offset stays 0.
        if(currentSamplingPeriod < 1000){
        	for(SubSecondPeriod ssp : SubSecondPeriod.values()){
        		if(ssp.getPeriod().equals(currentSamplingPeriod)){
        			// Whole seconds are multiplied by samples per second, and the remainder is
        			// matched to a multiple of the period within ±5 ms. For example, with a 250 ms
        			// entry at 4 per second, 2,755 ms gives 2 × 4 = 8, and the remainder 755 falls
        			// in 745..755 for i = 3, so the offset is 11.
        			offset = (int)(firstThumbnailSample / 1000 * ssp.getSamplesPerSecond());
        			int leftOver = (int) (firstThumbnailSample % 1000);
        			
        			//match the sub-second remainder to a sample within 5 ms
        			if(leftOver != 0){
        				for(int i = 1; i < ssp.getSamplesPerSecond(); i++){
        					if(leftOver == ssp.getPeriod() * i){
        						offset += i;
        					}else{
        						if(((leftOver >= (ssp.getPeriod() * i) - 5) && (leftOver <= (ssp.getPeriod() * i + 5)))){
        							offset += i;
        						}
        					}
        				}
        			}
        			
        			break;
        		}
        	}
        }else{
        	// Periods of one second or more use integer division. For example, 60,000 ms at a
        	// 1,000 ms period gives index 60, and any remainder is dropped.
        	offset = (int) (firstThumbnailSample / currentSamplingPeriod);
        }
         
        this.dataset.setFirstSampleIndex(offset);

    }
    
    /**
     * Loads the whole deployment, or the chunk when both chunk bounds are set, for databases
     * before 1.6.2. It does not clear the channels first, so it is meant for a single fresh load.
     */
    private void populateDataSamples(){

        Integer currentSamplingPeriod;
        
        // Only AVERAGE and TIDE swap in the bursting interval for the gap threshold. Other modes,
        // including BURST and WAVE when they reach here, use the sample period.
        currentSamplingPeriod = (int) this.dataset.getSamplePeriod().getMillis();
        if(this.dataset.getSamplingMode().equals(L2SamplingMode.AVERAGE) || this.dataset.getSamplingMode().equals(L2SamplingMode.TIDE)){
            currentSamplingPeriod = this.dataset.getBurstingInterval() ;
        }
        
        this.fireIOProgress(IOProgressEventType.L2_POPULATING_MEASURED_CHANNELS);
        

        int nChannels = this.dataset.getMeasuredChannelCount();
        L2MeasuredChannel[] measuredChannels = this.dataset.getMeasuredChannels().toArray(new L2MeasuredChannel[nChannels]);
        L2RawChannel[] rawChannels = this.dataset.getAllRawChannels().toArray(new L2RawChannel[nChannels]);
        
        List<SampleData> samples = null;
        SampleData previousSample = null;
        
        if(this.dataset.getChunkStart() != null && this.dataset.getChunkEnd() != null){
        	 samples = this.sqlManager.selectSampleData(this.dataset.getMeasuredChannelCount(), this.dataset.getChunkStart().toDateTime().getMillis(),this.dataset.getChunkEnd().toDateTime().getMillis());
        }else{
             // With no chunk set, every sample row is read into memory in one query.
             samples = this.sqlManager.selectSampleData(this.dataset.getMeasuredChannelCount());
        }
        
        
        
        ArrayList<Break> breaks = new ArrayList<Break>();
        
        for (int channelNum = 1; channelNum <= nChannels; channelNum ++){
            fireIOProgress(IOProgressEventType.L2_RETRIEVING_MEASURED_CHANNEL_DATA);

            int channelIndex = channelNum - 1;
            AbstractL2Calibration channelCalibration = (AbstractL2Calibration)((L2MeasuredChannel)this.dataset.getMeasuredChannel(channelIndex)).getCalibration();

            fireIOProgress(IOProgressEventType.L2_ADDING_MEASURED_CHANNEL_DATA_TO_DATASET);
            previousSample = null;

            for(SampleData s : samples){


                if(previousSample != null){
                
                    //a gap longer than 1.5 periods is a break in the data
                    if(s.getTstamp()-previousSample.getTstamp()>(currentSamplingPeriod + ((currentSamplingPeriod/2)))){
                        measuredChannels[channelIndex].add(new XYDataItem(previousSample.getTstamp(), null),false);
                    	rawChannels[channelIndex].add(new XYDataItem(previousSample.getTstamp(), null),false);
                        if(channelIndex == 0){
                            breaks.add( new Break   (previousSample.getTstamp()+currentSamplingPeriod,s.getTstamp()));
                        }
                    }
                }
                
                if(Double.isNaN(s.getMeasuredValue(channelIndex+1))){
                    measuredChannels[channelIndex].add(new XYDataItem( s.getTstamp(), null),false);
                    rawChannels[channelIndex].add(new XYDataItem( s.getTstamp(), null),false);
                
                }else{
                    Double voltageUncorrected = channelCalibration.computeVoltageRatioFromMeasured(s.getMeasuredValue(channelIndex + 1));
                    Double voltageRatio = voltageUncorrected;
                    if(voltageRatio  < 0){
                    	int voltageMapped = (int) (voltageUncorrected * DataSize.L2_FULLSCALE.intValue());
                        //top byte 0xf6 marks an error code instead of a reading
                        int hex = (voltageMapped>>24)&0xff;
                        
                        if(hex == 0xf6){
                            measuredChannels[channelIndex].add(new XYDataItem( s.getTstamp(), null),false);
                        }else{
                            measuredChannels[channelIndex].add(new XYDataItem( s.getTstamp(), s.getMeasuredValue(channelIndex+1)),false);
                            
                        }
                    }else{
                        measuredChannels[channelIndex].add(new XYDataItem( s.getTstamp(), s.getMeasuredValue(channelIndex+1)),false);
                        
                        
                    
                    }
                    rawChannels[channelIndex].add(new XYDataItem((Number) s.getTstamp(), voltageRatio),false);

                }
                
                previousSample = s;
            }
            
            this.fireIOProgress(IOProgressEventType.L2_CHANNEL_DATA_ADDED);
        }
        this.dataset.setBreaks(breaks);
        int samplesSize = samples.size();
        // Overwrites the deployment count from readPreliminaryData with the number of rows
        // actually loaded.
        this.dataset.setNSamples(samplesSize);

        this.fireIOProgress(IOProgressEventType.L2_POPULATING_DERIVED_CHANNELS);
        this.dataset.deriveChannels();

    }
    
    /**
     * Walks the rows in time order. A gap of more than 1.5 sample periods starts a new group, and
     * each group is paired with the next burst start event. Every sample of a group goes into a
     * burst, while the channel series get one point per group.
     */
    private void parseBSTData(){
    	
        this.fireIOProgress(IOProgressEventType.L2_POPULATING_MEASURED_CHANNELS);
        
        ArrayList<Break> breaks = new ArrayList<Break>();
        
        List<RuskinEvent> bstStartList = this.dataset.getBstEvents();
        
        L2Burst currentBurst;

        int nChannels = this.dataset.getMeasuredChannelCount();
        L2MeasuredChannel[] measuredChannels = this.dataset.getMeasuredChannels().toArray(new L2MeasuredChannel[nChannels]);
        L2RawChannel[] rawChannels = this.dataset.getAllRawChannels().toArray(new L2RawChannel[nChannels]);
        
        Integer currentSample = 0;
        Integer burstSample = 0;
        // At least one burst start event is required, because get(0) throws on an empty list.
        RuskinEvent bstEvent = bstStartList.get(currentSample);
        currentBurst = null;
        Double voltage;
        
        List<SampleData> samples = null;
        
        if(this.dataset.getChunkStart() != null && this.dataset.getChunkEnd() != null){
       	 	// With a chunk set, rows are read from the first burst start to the last start plus
       	 	// the burst duration.
       	 	samples = this.sqlManager.selectSampleData(this.dataset.getMeasuredChannelCount(), bstEvent.getTime(), bstStartList.get(bstStartList.size() -1).getTime() + this.dataset.getBurstingDuration());
        }else{
             samples = this.sqlManager.selectSampleData(this.dataset.getMeasuredChannelCount());
        }
        
        SampleData previousSample = null;
        for(SampleData sample : samples){

            if(previousSample != null){
                //a gap longer than 1.5 periods starts the next burst
                if(sample.getTstamp() - previousSample.getTstamp() > this.dataset.getSamplePeriod().getMillis() + ((this.dataset.getSamplePeriod().getMillis()/2))){
                	
                	// The burst index advances once a burst has been opened, or once the current
                	// start event lies before the new sample. A gap before the first burst start
                	// compares the next sample against the same start event again.
                	if(currentBurst != null || bstEvent.getTime() < sample.getTstamp()){
                    	currentSample ++;
                	}
                	
                	// Resetting the in-group counter makes the next row be treated as a possible
                	// burst start.
                	burstSample = 0;
                	
                	// Each group must have a start event left in the list. More gap-separated
                	// groups than start events make this get throw IndexOutOfBoundsException.
                	bstEvent = bstStartList.get(currentSample);
                }
            }

            
            for (int channelNum = 1; channelNum <= nChannels; channelNum ++){
                
                int channelIndex = channelNum - 1;
                AbstractL2Calibration channelCalibration = (AbstractL2Calibration)((L2MeasuredChannel)this.dataset.getMeasuredChannel(channelIndex)).getCalibration();
                


                // In BURST mode every channel collects burst samples. In WAVE mode only the
                // pressure channel does.
                if(this.dataset.getSamplingMode().equals(L2SamplingMode.BURST) || (this.dataset.getSamplingMode().equals(L2SamplingMode.WAVE) && ((L2MeasuredChannel) this.dataset.getMeasuredChannel(channelIndex)).getType().getKey().equals(L2ChannelKeyEnum.PRESSURE.getKey()))){
	                if(burstSample == 0){

	                    // A burst opens only when the group's first row has exactly the event's
	                    // timestamp. Otherwise currentBurst is nulled, and none of that group's
	                    // rows join a burst for this channel.
	                    if(bstEvent.getTime() == sample.getTstamp()){	      	                	
	                    // this is the start of a burst
	                        currentBurst = new L2Burst(bstEvent.getTime(), ((L2MeasuredChannel) this.dataset.getMeasuredChannel(channelIndex)).getType(),this.dataset);        	                	
	                        // Bursts are stored per channel, in the list at the channel's index.
	                        this.dataset.getAllBursts().get(channelIndex).add(currentBurst);
	
	                    }else{
	                    	currentBurst = null;
	                    }                	
	                    
	                
	                }
                
           
	    	        
	                // A channel with no bursts yet skips the rest of this iteration. That includes
	                // the channel-series point below, so groups before the first burst add no
	                // point.
	                if(this.dataset.getAllBursts().get(channelIndex).size() == 0){
	                	continue;
	    	        }
	    	    	// currentBurst is reassigned for every channel, so after the first row of a
	    	    	// group it only serves as an open/closed flag. The samples go to the last
	    	    	// burst in this channel's own list.
	    	    	L2Burst lastBurst = currentBurst == null ? null : (L2Burst) this.dataset.getAllBursts().get(channelIndex).get(this.dataset.getAllBursts().get(channelIndex).size() - 1);
	    	        
	    	    	if(lastBurst != null){
	    	    		if(Double.isNaN(sample.getMeasuredValue(channelNum))){
	    	                lastBurst.addSampleToBurst(new L2BurstSample(sample.getTstamp(), null, null));
	    	            }else{   	            	
	    	                Double voltageUncorrected = channelCalibration.computeVoltageRatioFromMeasured(sample.getMeasuredValue(channelNum));
	    	                Double voltageRatio = voltageUncorrected;
	    	                if (voltageUncorrected < 0.0) {			    	                
	    	                	int convertedVoltage = (int) (voltageUncorrected * DataSize.L2_FULLSCALE.intValue());
	    	                    
	    	                    //top byte 0xf6 marks an error code instead of a reading
	    	                    int error = (convertedVoltage>>24)&0xff;
	    	                    
	    	                    if (error == 0xf6){
	    	                    	lastBurst.addSampleToBurst(new L2BurstSample(sample.getTstamp(), null, null));
	    	                    }else{
	    	                        lastBurst.addSampleToBurst(new L2BurstSample(sample.getTstamp(), sample.getMeasuredValue(channelNum), voltageRatio));
	    	                    }
	    	                }else{
	    	                	
	    	                    lastBurst.addSampleToBurst(new L2BurstSample(sample.getTstamp(), sample.getMeasuredValue(channelNum), voltageRatio));
	
	    	                }
	    	            }
	    	    	}
                }
            
                //only the first sample of each burst goes into the channels
                if(burstSample == 0){
    	       	 	// This stores the group's first row as the channel's point for that burst.
    	       	 	// There is no NaN or error-marker check here, unlike the burst samples above.
    	       	 	voltage = channelCalibration.computeVoltageRatioFromMeasured(sample.getMeasuredValue(channelNum));
    	        	measuredChannels[channelIndex].add(new XYDataItem(sample.getTstamp(), sample.getMeasuredValue(channelNum)), false);
    	        	rawChannels[channelIndex].add(new XYDataItem((Number) sample.getTstamp(), voltage), false);
                }
            
            }
            
            // Advanced once per row, after every channel has handled it, so all channels see the
            // same burstSample value.
            burstSample ++;
            previousSample = sample;
            
        }
        
        	// The dataset's sample count becomes the number of burst start events, not the number
        	// of rows read.
        	int nFinalSamples = this.dataset.getBstEvents().size();
            this.dataset.setBreaks(breaks);
            this.dataset.setNSamples(nFinalSamples);
        
        this.fireIOProgress(IOProgressEventType.L2_POPULATING_DERIVED_CHANNELS);
        this.dataset.deriveChannels();
        
    }
    
    /**
     * Fills the thumbnail dataset from the thumbnail query. It has no gap handling, so the series
     * holds exactly one point per thumbnail row.
     */
    private void populateThumbnailSamples(){

        debugLogger.info("Populating thumbnail data");
        this.fireIOProgress(IOProgressEventType.L2_POPULATING_MEASURED_CHANNELS);
        
        int nChannels = this.dataset.getThumbnailDataset().getMeasuredChannelCount();
        L2MeasuredChannel[] measuredChannels = this.dataset.getThumbnailDataset().getMeasuredChannels().toArray(new L2MeasuredChannel[nChannels]);
        L2RawChannel[] rawChannels = this.dataset.getThumbnailDataset().getAllRawChannels().toArray(new L2RawChannel[nChannels]);
        
        List<SampleData> samples = null;
        
        // The column count comes from the main dataset. The thumbnail dataset was built from it in
        // populateChannels.
        samples = this.sqlManager.selectThumbnailSampleData(this.dataset.getMeasuredChannelCount());

        for (int channelNum = 1; channelNum <= nChannels; channelNum ++){
            fireIOProgress(IOProgressEventType.L2_RETRIEVING_MEASURED_CHANNEL_DATA);

            int channelIndex = channelNum - 1;
            AbstractL2Calibration channelCalibration = (AbstractL2Calibration)((L2MeasuredChannel)this.dataset.getThumbnailDataset().getMeasuredChannel(channelIndex)).getCalibration();

            fireIOProgress(IOProgressEventType.L2_ADDING_MEASURED_CHANNEL_DATA_TO_DATASET);

            for(SampleData s : samples){
                if(Double.isNaN(s.getMeasuredValue(channelNum))){
                    measuredChannels[channelIndex].add(new XYDataItem( s.getTstamp(), null),false);
                    rawChannels[channelIndex].add(new XYDataItem( s.getTstamp(), null),false);
                
                }else{
                    Double voltageUncorrected = channelCalibration.computeVoltageRatioFromMeasured(s.getMeasuredValue(channelNum));
                    Double voltageRatio = voltageUncorrected;
                    if(voltageRatio  < 0){
                    	int voltageMapped = (int) (voltageUncorrected * DataSize.L2_FULLSCALE.intValue());
                        //top byte 0xf6 marks an error code instead of a reading
                        int hex = (voltageMapped>>24)&0xff;
                        
                        // Error-marked negative ratios null only the measured point. The raw
                        // series still receives the ratio below, as in the full-resolution
                        // loaders.
                        if(hex == 0xf6){
                            measuredChannels[channelIndex].add(new XYDataItem( s.getTstamp(), null),false);
                        }else{
                            measuredChannels[channelIndex].add(new XYDataItem( s.getTstamp(), s.getMeasuredValue(channelNum)),false);
                            
                        }
                    }else{
                        measuredChannels[channelIndex].add(new XYDataItem( s.getTstamp(), s.getMeasuredValue(channelNum)),false);
                        
                        
                    
                    }
                    rawChannels[channelIndex].add(new XYDataItem((Number) s.getTstamp(), voltageRatio),false);

                }
            }
            
            this.fireIOProgress(IOProgressEventType.L2_CHANNEL_DATA_ADDED);
        }
        int samplesSize = samples.size();
        // readData reads this count to decide whether there is a window to load and to size it.
        this.dataset.getThumbnailDataset().setNSamples(samplesSize);
        debugLogger.info("Finished populating thumbnail data");
        
    }
    
    /**
     * Opens no connection. It uses whatever sqlManager currently holds, so the caller must make
     * sure that connection is open.
     */
    public Vector<SampleComment> retrieveSampleComments(){
    	return this.sqlManager.retrieveSampleComments();
    }
    
    /**
     * Like retrieveSampleComments, this writes through the current sqlManager without opening or
     * closing it.
     */
    public void updateSampleComments(Vector<SampleComment> oldComments, Vector<SampleComment> newComments, Vector<Integer> oldRemovedComments, String deploymentComment, String dataPointComment){
    	this.sqlManager.updateSampleComments(oldComments, newComments, oldRemovedComments , deploymentComment, dataPointComment);
    }
    
    public void updateDeploymentComment(String comment){
    	// Unlike the sample-comment methods, this opens and closes its own connection around the
    	// single update.
    	this.sqlManager = SQLiteDatasetManager.openExistingDatabaseForDataset(this.dataset.getFileFullPath(), this.dataset.getFilenamePlain());
    	this.sqlManager.updateDeploymentComment(comment);
    	this.sqlManager.closeConnection();
    }
    
    public void dispose() {
        // Closes the connection held in sqlManager. It throws if no database was ever opened on
        // this reader.
        this.sqlManager.closeConnection();        
    }
    
}
