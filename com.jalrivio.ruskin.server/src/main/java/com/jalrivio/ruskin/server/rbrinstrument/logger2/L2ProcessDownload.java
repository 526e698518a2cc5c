/*
 * Runs as a background thread that drains raw download chunks from the instrument's buffer and
 * stores each one. It parses the logger header from the first bytes, then decodes the remaining
 * 32-bit words into channel counts, with 0xF7 event tags and 0xF6 error tags mixed in. Counts are
 * converted with each channel's calibration and written to an SQLite database as samples, burst
 * samples, thumbnail points, events and errors. The clock, sample count, leftover words and
 * thumbnail bins live in fields and carry across chunks, so chunks must be parsed in buffer order
 * and the header must be parsed before any data. When the buffer is drained, the leftovers are
 * flushed as a last chunk and the file is opened in the UI, or deleted if the download was
 * cancelled.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.L2.common.L2HeaderParser;
import com.jalrivio.ruskin.L2.common.SubSecondPeriod;
import com.jalrivio.ruskin.common.DataSize;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.Break;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.io.event.RuskinError;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.logger2.AbstractL2Calibration;
import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.logger2.L2Event;
import com.jalrivio.ruskin.data.logger2.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.L2HexUtilities;
import com.jalrivio.ruskin.data.logger2.L2ParosDescription;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.L2TemperatureCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RawChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2ParosFactoryDescription;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.database.sqlite.DeriveConductivity;
import com.jalrivio.ruskin.database.sqlite.DeriveDO;
import com.jalrivio.ruskin.database.sqlite.DeriveDefaults;
import com.jalrivio.ruskin.database.sqlite.DeriveDepth;
import com.jalrivio.ruskin.database.sqlite.DeriveSos;
import com.jalrivio.ruskin.database.sqlite.Event;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.SampleData;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.jfree.data.xy.XYDataItem;

/**
 * This thread removes chunks of bytes from a buffer, converts them to integer arrays, parses items from the integer array, 
 * converts the data into channel values using the channel calibrations, and stores those values in a database. 
 * It also keeps track of the leftover bytes from the buffer and parts of an event, so that it can handle that information 
 * when slotted into the next loaded chunk.
 */
public class L2ProcessDownload extends Thread {

	private static Logger debugLogger = Logger.getLogger("ruskin.client");

	/**
	 * Read only by writePreferencesToDB, which copies the derivation settings into the new
	 * database.
	 */
	protected static IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	/**
	 * Each channel value takes one 4-byte word. parseFirstChunk uses this to estimate how many
	 * samples the download holds.
	 */
	private final Integer BYTESPERCHANNEL = 4;
	/**
	 * Extra bytes counted once per burst when estimating the sample count of a burst or wave
	 * download.
	 */
	private final Integer BYTESPERBURSTEVENT = 4;

	private SQLiteDatasetManager sqlManager = null;
	
	private String name;
	
	/**
	 * currentTime is the millisecond timestamp given to the next sample. It starts at the header
	 * start time, advances by samplingPeriod after each complete sample, and jumps forward on
	 * TIME, burst and errant events.
	 */
	private long currentTime, samplingPeriod;
	/**
	 * Set from the instrument description here and reassigned in populateChannels and
	 * populateDataSamples. parseChunk sizes its rows from it.
	 */
	public int numChannels;
	
	protected List<IRuskinChannel> measuredChannels = new ArrayList<IRuskinChannel>();
	protected L2MeasuredChannel mChannels[];
	protected L2RawChannel rChannels[];

	private Boolean isAveragingEnabled = false;
	private Boolean isBurstingEnabled = false;
	private Boolean isTidesEnabled = false;
	private Boolean isWavesEnabled = false;
	private Integer burstingCount = null, burstingInterval = null;
	private Double burstingAltitude = null;
	private long loggerTimeMillis, loggingStartTime, loggingEndTime;
	/**
	 * arrayNdx, channelNdx, sampleNdx and bstSampleNdx are cursors that parseChunk resets for each
	 * chunk. sampleCount is the running sample total across all chunks and supplies the 1-based
	 * sample index of events and errors.
	 */
	private int arrayNdx, channelNdx, sampleNdx, bstSampleNdx, sampleCount = 0;

	protected List<RuskinEvent> events = new ArrayList<RuskinEvent>();
	protected List<RuskinError> errors = new ArrayList<RuskinError>();
	/**
	 * Set only for the final flush of leftovers. It lets a short burst be parsed instead of
	 * deferred, and it adds the final thumbnail point.
	 */
	private Boolean isLastChunk = false;
	/**
	 * Stays false until a header parse succeeds. Until then, run keeps appending incoming bytes
	 * and retrying the header.
	 */
	private Boolean wasHeaderRead = false;
	ArrayList<Break> timeBreaks = new ArrayList<Break>();
	/**
	 * The header length in 4-byte words, not bytes.
	 */
	private int headerOffset = 0;
	
	private L2DatabaseWriter dbw;
	/**
	 * Keyed by global sample index and filled by parseChunk. run clears it after each chunk, so it
	 * only ever holds the current chunk's samples.
	 */
	private HashMap<Integer, SampleData> sampleDataMap = new HashMap<Integer, SampleData>();
	/**
	 * Keyed by the burst sample's position within the current chunk, not by a global index.
	 */
	private HashMap<Integer, SampleData> burstSampleDataMap = new HashMap<Integer, SampleData>();
	/**
	 * Words of an incomplete sample or event at the end of a chunk. They are prepended to the next
	 * chunk by mergeLeftoverChunk.
	 */
	private Vector<Integer> leftovers = new Vector<Integer>();

	/**
	 * Thumbnail points keyed by insertion order, so size() is always the next free key. The map is
	 * written and then cleared for each chunk.
	 */
	private HashMap<Integer, SampleData> downSampledDataMap = new HashMap<Integer, SampleData>();
	/**
	 * Collects up to binSize samples. It is not cleared between chunks, so a bin can span chunk
	 * boundaries.
	 */
	private HashMap<Integer, SampleData> binSampleDataMap = new HashMap<Integer, SampleData>();
	/**
	 * Stays 1 unless the expected sample count exceeds twice totalNumOfBins. In that case binSize
	 * is also set, and every binSize samples become one min point and one max point.
	 */
	private Integer initialBinSize = 1;
	private Integer binSize;
	private Integer numOfPopulatedBins = 0;
	private Integer totalNumOfBins = 2000;
	/**
	 * Counts the burst starts parsed so far. A nonzero value means burst rows exist and must be
	 * converted and stored.
	 */
	private Integer bstEventIndex = 0;
	
	private L2HeaderParser headerParser;
	public int chunkCount;
	
	private IL2 instrument;
	private L2Dataset dataset;
	
	private Integer sizeOfDownload;
	private Integer expectedNumberOfSamples;
	private Integer actualNumberOfSamples = 0;
	
	/**
	 * Opens the new database before any data arrives, using the channel count from the instrument
	 * description. sizeOfDownload is later used to estimate the number of samples.
	 */
	public L2ProcessDownload(IL2 instrument, String name, String deploymentName, String comment, Integer sizeOfDownload) {
		this.numChannels = instrument.getL2Description().getChannels().length;
		sqlManager = SQLiteDatasetManager.openNewDatabaseForDownload(name, deploymentName, numChannels);
		
		this.instrument = instrument;
		this.name = name;
		this.sqlManager.updateDeploymentComment(comment);
		this.sizeOfDownload = sizeOfDownload;
	}

	@Override
	public void run() {
		try {
		// Holder for byte array leftovers when the array doesn't load the entire complement of channels and the entire timestamp on channel 0.
		byte[] leftoverChunk = null;
		
		// If there are no bytes in the buffer, poll until the instrument fills it up. However, if the
		// user cancels the download, stop waiting.
		int size = instrument.getDownloadBuffer().size();
		// The thread can start before the first chunk arrives. A cancellation during this wait
		// skips straight to cleanup with nothing parsed.
		while (size == 0 && !instrument.wasDownloadCanceled()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				debugLogger.error(e.getMessage());		
			}
			size = instrument.getDownloadBuffer().size();
		}
		
		// The header is read from the first chunk(s); the data of every following chunk is parsed after that.
		while (instrument.isDownloading() || (size != 0 && !instrument.wasDownloadCanceled())) {
			size = instrument.getDownloadBuffer().size();

			if (size == 0) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					debugLogger.error(e.getMessage());		
				}
				size = instrument.getDownloadBuffer().size();

			} else {
				// Removes exactly the number of entries counted, so entries added meanwhile are
				// picked up on the next pass. Each entry is an Integer and a byte array.
				for (int i = 0; i < size; i++) {
					byte[] newByteChunk = null;
					Object[] values = instrument.getDownloadBuffer().remove();
		        	debugLogger.debug("REMOVING: " + values[0] + " (size: " + ((byte[])values[1]).length + ")");

					// The raw bytes are stored before parsing, so they are kept even when a chunk
					// cannot be parsed yet.
					sqlManager.insertDownloadPart((Integer) values[0], (byte[]) values[1]);
					
					// Until a header parses, bytes accumulate. For example, if the header needs
					// 600 bytes and chunks are 512, the first chunk fails and is kept; the second
					// is appended to make 1024 bytes and parsed again.
					if (!wasHeaderRead) {
						if (leftoverChunk != null) {
							newByteChunk = this.mergeLeftoverChunk(leftoverChunk, (byte[]) values[1]);
							this.parseFirstChunk(newByteChunk);
						} else {
							this.parseFirstChunk((byte[]) values[1]);
						}
						if(!wasHeaderRead)
						{
							if (newByteChunk == null) {
								newByteChunk = (byte[]) values[1];
							}
							leftoverChunk = newByteChunk;
							
						} else {
							leftoverChunk = null;
						}
						
						
					} else if(leftovers.size() != 0) {
						// Words left unparsed from the previous chunk go in front of this chunk,
						// so a sample or event split across chunks is read whole.
						this.parseChunk(mergeLeftoverChunk(L2HexUtilities.bytearray2intarray((byte[]) values[1])), 0);
					
					} else{
						this.parseChunk(L2HexUtilities.bytearray2intarray((byte[]) values[1]), 0);
					}	
					
					// parseChunk has already written these to the database. Clearing them stops
					// the next chunk from rewriting them. The thumbnail bin map is kept on
					// purpose.
					sampleDataMap.clear();
					burstSampleDataMap.clear();
					downSampledDataMap.clear();
					events.clear();
					errors.clear();
				}
			}
		}
		
		// Final flush. With isLastChunk set, leftovers that were held back for lack of data are
		// parsed now, with an empty input behind them.
		if (leftovers.size() != 0) {
			isLastChunk = true;
			this.parseChunk(mergeLeftoverChunk(L2HexUtilities.bytearray2intarray(new byte[0])), 0);
			// parseChunk has already written these thumbnail points, so they are dropped to avoid
			// writing them twice below.
			downSampledDataMap.clear();
		}

		// A partly filled last bin still contributes its min and max points.
		if (binSampleDataMap.size() > 0) {
			downSampledDataMap.put(downSampledDataMap.size(), this.calculateMinBinValues(binSampleDataMap));
			downSampledDataMap.put(downSampledDataMap.size(), this.calculateMaxBinValues(binSampleDataMap));
			binSampleDataMap.clear();
		}
		
		writeThumnailSamplesToDB();

		sqlManager.updateDeploymentSampleSize(actualNumberOfSamples);
		} finally {
			// The connection is closed and the buffer emptied even when parsing throws.
			sqlManager.closeConnection();
			// The buffer is cleared under its own lock. Its reference is dropped only after a
			// finished parse, since after a failed one the download thread may still offer to it.
			synchronized (instrument.getDownloadBuffer()) {
				instrument.getDownloadBuffer().clear();
			}
		}
		// Reached only after a normal finish, because an exception in the try block skips it.
		instrument.setDownloadBuffer(null);
		
		if (instrument.wasDownloadCanceled()) {
			// A cancelled download leaves a partial database at the target path, which is removed
			// here.
			File file = new File(this.name);
			if (file.exists() && file.delete()) {
				debugLogger.info("Successully removed partial file");
			} else {
				debugLogger.error("Failed to remove partial file");
			}
		} else if (instrument.isUploadEnabled()){
			// Uses the database writer that tCalUpload creates during chunk parsing.
			this.tcalCreateImmersion();
		}
		
		if (!instrument.wasDownloadCanceled()) {
		// The file is opened on the SWT display thread, because UI work cannot run on this thread.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				LoadFileAction lfa = new LoadFileAction();
				try {
					lfa.openFile(name, true);
				} catch (RBRFileException e) {
					debugLogger.error(e.getMessage());
				}
			}
		});
		}
	}
		
	private void parseFirstChunk(byte[] byteChunk){
		// On an invalid header, the method returns with wasHeaderRead false, and run retries with
		// more bytes appended.
		headerParser = new L2HeaderParser(byteChunk);

		if (!headerParser.isValid()) {
			wasHeaderRead = false;
			return;
		}
		
		loggingStartTime = headerParser.getStartTime().toDateTime().getMillis();
		currentTime = loggingStartTime;
		loggingEndTime = headerParser.getEndTime().toDateTime().getMillis();
		samplingPeriod = headerParser.getSamplingPeriod();
		loggerTimeMillis = headerParser.getLoggerTime().toDateTime().getMillis();
		isAveragingEnabled = headerParser.isAveragingEnabled();
		isBurstingEnabled = headerParser.isBurstingEnabled();
		isTidesEnabled = headerParser.isTidesEnabled();
		isWavesEnabled = headerParser.isWavesEnabled();

		
		if (isAveragingEnabled || isBurstingEnabled || isTidesEnabled || isWavesEnabled) {
			burstingCount = headerParser.getBurstingCount();
			burstingInterval = headerParser.getBurstingInterval();
		}
		
		// For firmware at or below 10.22 in averaging or burst mode, the header's sampling period
		// and bursting interval are read swapped.
		if (headerParser.getVersion() <= 10.22) {
			if (isAveragingEnabled || isBurstingEnabled) {
				samplingPeriod = (long) burstingInterval;
				burstingInterval = headerParser.getSamplingPeriod();
			}
		}

		burstingAltitude = headerParser.getBurstingAltitude();

		// Channels and the header must be written before any samples, because parseChunk uses
		// measuredChannels and their calibrations.
		populateChannels();
		writeHeaderToDB();
		writePreferencesToDB();
		
		// Runs after the schedule is written, so the database keeps the header period, while
		// timestamps in averaging and tide modes step by the bursting interval.
		if (isAveragingEnabled || isTidesEnabled) {
			samplingPeriod = burstingInterval.longValue();
		}
		
		// Example: 10,240 bytes with a 256-byte header and 4 channels in continuous mode gives
		// 9,984 / 16 = 624 samples. With bursts of 8, it gives 9,984 / (8×4×4 + 4) = 9,984 / 132 =
		// 75, by integer division.
		Integer dataLength = (sizeOfDownload - headerParser.getHeaderLength());
		
		if (!(isBurstingEnabled || isWavesEnabled)) {
			expectedNumberOfSamples =  dataLength.intValue() / (numChannels * BYTESPERCHANNEL.intValue()) ;
		} else {
			expectedNumberOfSamples = dataLength.intValue() / ((burstingCount * numChannels * BYTESPERCHANNEL.intValue()) + BYTESPERBURSTEVENT.intValue());
		}
		
		// Example: 10,000 expected samples exceed 4,000, so the bin size becomes ceil(10,000 /
		// 2,000) = 5. At 4,000 or fewer, binSize stays null and every sample becomes a thumbnail
		// point.
		if (expectedNumberOfSamples > 2 * totalNumOfBins) {
			initialBinSize = ((int) Math.ceil((expectedNumberOfSamples) / totalNumOfBins.doubleValue()));
			binSize = initialBinSize;
		}

		wasHeaderRead = true;

		// Parse the data that follows the header in this chunk.
		headerOffset = headerParser.getHeaderLength()/4;
		// The same bytes are converted to words, and parsing starts just after the header.
		this.parseChunk(L2HexUtilities.bytearray2intarray(byteChunk), headerOffset);
	}

	private void writeHeaderToDB() {
		// The serial ID must be numeric, or parseInt throws.
		int serial = Integer.parseInt(instrument.getSerialID());
		sqlManager.initializeInstrument(serial, instrument.getModel(), null);
		sqlManager.updateDeployment(serial, headerParser.getVersion().toString(), loggerTimeMillis);
		sqlManager.insertEpoch(loggingStartTime, loggingEndTime);
		
		if (headerParser.getVersion() > 10.22) {
			if (isAveragingEnabled || isBurstingEnabled || isTidesEnabled || isWavesEnabled) {
				// For newer firmware, the mode string is chosen by priority: averaging, then
				// burst, then tide, then wave.
				sqlManager.insertSchedule(samplingPeriod, burstingInterval, burstingCount, (isAveragingEnabled ? L2SamplingMode.AVERAGE.toString().toLowerCase() : 
	                (isBurstingEnabled ? L2SamplingMode.BURST.toString().toLowerCase() : 
	            		(isTidesEnabled ? L2SamplingMode.TIDE.toString().toLowerCase() : 
	            			(isWavesEnabled ? L2SamplingMode.WAVE.toString().toLowerCase() : 
	            				L2SamplingMode.CONTINUOUS.toString().toLowerCase())))), burstingAltitude);
			} else {
				sqlManager.insertSchedule(samplingPeriod, L2SamplingMode.CONTINUOUS.toString().toLowerCase());
			}
		} else {
			if (isAveragingEnabled) {
				sqlManager.insertSchedule(samplingPeriod, burstingInterval, burstingCount, L2SamplingMode.AVERAGE.toString().toLowerCase(), burstingAltitude);
			} else if (isBurstingEnabled) {
				sqlManager.insertSchedule(samplingPeriod, burstingInterval, burstingCount, L2SamplingMode.BURST.toString().toLowerCase(), burstingAltitude);
			} else if (instrument.getL2Description().hasParosChannel()) {
				if (instrument.getL2Description().hasAveraging() && instrument.getL2Description().getSamplingMode().equals(L2SamplingMode.AVERAGE)) {
					sqlManager.insertSchedule(samplingPeriod, instrument.getL2Description().getBurstingInterval(), instrument.getL2Description().getBurstingCount(), L2SamplingMode.AVERAGE.toString().toLowerCase(), burstingAltitude);
				} else {
					sqlManager.insertSchedule(samplingPeriod, L2SamplingMode.CONTINUOUS.toString().toLowerCase());
				}
			} else {
				sqlManager.insertSchedule(samplingPeriod, L2SamplingMode.CONTINUOUS.toString().toLowerCase());
			}
		}
		String ruskinVersion = Activator.getDefault().getVersion();
		// Drops the last dot-separated part of the application version before storing it.
		ruskinVersion = ruskinVersion.substring(0, ruskinVersion.lastIndexOf("."));
		sqlManager.insertRuskinVersion(ruskinVersion);
	}
	
	/**
	 * Populates the channels of a dataset created from the logger. If upload
	 * is enabled, the dataset to upload is created here.
	 */
	private void populateChannels() {

		if (instrument.isUploadEnabled()) {
			dataset = new L2Dataset();
		}

		// Channel order in the description fixes the 1-based channel numbers used in the database
		// and in SampleData.
		Object[] values = instrument.getL2Description().getChannels();
		numChannels = values.length;

		String keys[] = new String[values.length];

		for (int i = 0; i < values.length; i++) {
			keys[i] = values[i].toString();
		}
	
		L2MeasuredChannel channels[] = new L2MeasuredChannel[keys.length];
	
		for (int i = 0; i < channels.length; i++) {
			String channelKey = keys[i];

			// Channel types not found in the map are stored as UNKNOWN. parseChunk later copies
			// that type onto the calibration.
			if (L2ChannelMap.getInstance().containsKey(channelKey)) {
				channels[i] = new L2MeasuredChannel(channelKey);
			} else {
				channels[i] = new L2MeasuredChannel(
						L2ChannelKeyEnum.UNKNOWN.getKey());
			}

			channels[i].setKey(Integer.toString(i + 1) + ": "
					+ channels[i].getType().getCalibrationName());
		}
		
		ICalibration[] calibrations = null;
		
		try {
			// Calibrations are matched to channels by array position.
			calibrations = instrument.getCalibrationCoefficients();
		} catch (InstrCommException | InstrNotCalibratedException e) {
			debugLogger.error(e.getMessage());
		}
		
		for (int i = 0; i < channels.length; i++) {

			L2MeasuredChannel channel = channels[i];

			channel.setKey(Integer.toString(i + 1) + ": " + channel.getType().getCalibrationName());
			
			// Temperature channels get the temperature calibration; every other type gets the
			// generic one.
			if (channels[i].getType().equals(L2ChannelMap.getInstance().get(L2ChannelKeyEnum.TEMPERATURE.getKey()))) {
				channel.setCalibration(new L2TemperatureCalibration(calibrations[i].getCoefficients(),((AbstractL2Calibration) calibrations[i]).getCalibrationTime(), i));
			} else {
				channel.setCalibration(new L2GenericCalibration(calibrations[i].getCoefficients(), ((AbstractL2Calibration) calibrations[i]).getCalibrationTime(), i));
			}

			if (instrument.isUploadEnabled()) {
				dataset.addChannel(channel);
			}

			measuredChannels.add(channel);
			
			// Write data to SQLDB.
			writeChannelToDB(i+1, channel);
			// PAROS pressure channels also get their sensor settings written.
			if (channel.getType().getKey().equals(L2ChannelKeyEnum.PRESSURE_PARO.getKey())) {
				writeSensorToDB(i+1, instrument.getL2ParosDescription(), instrument.getL2ParosFactoryDescription());
			}
		}
	}
	
	/**
	 * Writes the channel to the database, together with its factory calibration coefficients.
	 * @param chanNum - the channel number.
	 * @param channel - the channel.
	 */
	private void writeChannelToDB(int chanNum, L2MeasuredChannel channel) {
		int instrID = -1;

		instrID = Integer.parseInt(instrument.getSerialID());

		String shortName = channel.getType().getShortName();
		String name = channel.getType().getCalibrationName();
		String units = channel.getType().getUnit();

		sqlManager.insertChannel(shortName, name, units, false);
		// The channel ID is looked up by short name right after the insert.
		int channelID = sqlManager.selectChannelID(shortName);
				
		sqlManager.insertInstrumentChannel(instrID, channelID, chanNum);

		Double[] coefficients = channel.getCalibration().getCoefficients();
		long calibrationTime = ((AbstractL2Calibration)channel.getCalibration()).getCalibrationTime().toDateTime().getMillis();

		// Each channel's factory coefficients are stored and then linked to this deployment.
		int calibrationID = sqlManager.insertCalibration(chanNum, instrID, "factory", calibrationTime, coefficients);
		sqlManager.insertDeploymentCalibration(calibrationID);
	}
	
	/**
	 * Parse and save the sensor settings to the database
	 * @param chanNum
	 * @param parosDescription
	 * @param parosFactoryDescription
	 */
	private void writeSensorToDB(int chanNum, L2ParosDescription parosDescription, L2ParosFactoryDescription parosFactoryDescription) {
		int instrID = -1;
		
		instrID = Integer.parseInt(instrument.getSerialID());

		// Stores a comma-separated list: serial ID, sensor settling time, crystal settling time
		// and measurement period, then the measurement average and pot setting as the numeric
		// codes of their chars. For example, an average char with code 16 is written as 16.
		String settings = parosDescription.getSerialID() + ",";
		settings += parosFactoryDescription.getSensorSettlingTime() + ",";
		settings += parosFactoryDescription.getCrystalSettlingTime() + ",";
		settings += parosFactoryDescription.getMeasurementPeriod() + ",";
		Integer average = (int) parosFactoryDescription.getMeasurementAverage().charValue();
		settings += average.toString() + ",";
		Integer potSetting = (int) parosFactoryDescription.getPotSetting().charValue();
		settings += potSetting.toString();

		sqlManager.insertInstrumentSensor(instrID, chanNum, settings);
	}
	
	private void  writePreferencesToDB() {
		   // General
		double salinity = new Double(store.getFloat("SAL_NO_COND_SENSOR_KEY"));
        double hPressure = new Double(store.getFloat("HYDROSTATIC_PRESSURE_KEY"));
        double temperature = new Double(store.getFloat("TEMP_NO_SENSOR_KEY"));
        
        DeriveDefaults dd = new DeriveDefaults(salinity, hPressure, temperature);
        sqlManager.insertDeriveDefaults(dd);
        
        // Conductivity
        boolean conductivityCorrectedEnabled = store.getBoolean("ENABLE_COR_COND_KEY");
        boolean specificConductivityEnabled = store.getBoolean("ENABLE_SPEC_COND_KEY");
        boolean salinityEnabled = store.getBoolean("ENABLE_SAL_KEY");
        
        DeriveConductivity dc = new DeriveConductivity(conductivityCorrectedEnabled, specificConductivityEnabled, salinityEnabled);
        sqlManager.insertDeriveConductvity(dc);
        
        // SOS
        boolean sos = store.getBoolean("ENABLE_SOS_KEY");
        
        int sosMethod = store.getInt("SOS_METHOD_KEY");
        
        DeriveSos ds = new DeriveSos(sos, sosMethod);
        sqlManager.insertDeriveSos(ds);
        
        // DO
        boolean disO2 = store.getBoolean("ENABLE_DIS_O2_KEY");
        boolean oxygenConcentrationEnabled = store.getBoolean("DIS_O2_OXY_CONC_KEY");
        int oxyConcUnits = store.getInt("DIS_O2_OXY_CONC_UNIT_KEY");
        boolean optodeConcentrationEnabled = store.getBoolean("DIS_O2_OPT_CONC_KEY");
        int optodeConcUnits = store.getInt("DIS_O2_OPT_CONC_UNIT_KEY");
        boolean satEnabled =     store.getBoolean("DIS_O2_SATURATION_KEY");
        boolean rinkoConcentrationEnabled =     store.getBoolean("DIS_O2_RINKO_CONC_KEY");
        int rinkoConcUnits = store.getInt("DIS_O2_RINKO_CONC_UNIT_KEY");
        
        DeriveDO ddo = new DeriveDO(disO2, oxygenConcentrationEnabled, oxyConcUnits, optodeConcentrationEnabled, optodeConcUnits, satEnabled, rinkoConcentrationEnabled, rinkoConcUnits);
        sqlManager.insertDeriveDO(ddo);
        
        // Depth
        boolean enableDepth = store.getBoolean("ENABLE_DEPTH_KEY");
        double atmPressure = new Double(store.getFloat("ATMOSPHERIC_PRESSURE_KEY"));
        double latitude = new Double(store.getFloat("LATITUDE_KEY"));
        double altitude = 0.0;
        double pressure = new Double(store.getFloat("HYDROSTATIC_PRESSURE_KEY"));
        boolean densAnomalyCalc = store.getBoolean("ENABLE_DENS_ANOMALY_KEY");
        double density = new Double(store.getFloat("DENSITY_KEY"));
        boolean simpleDepth = store.getBoolean("DEPTH_SIMPLE_CALC_KEY");
        
        DeriveDepth dp = new DeriveDepth(enableDepth, atmPressure, latitude, altitude, pressure, densAnomalyCalc, density, simpleDepth);
        sqlManager.insertDeriveDepth(dp);
    
	}
	
	/**
	 * Prepends the values left over from the previous chunk to the given int array.
	 * @param input - the int array that will have the leftovers from the previous chunk attached to the beginning of it.
	 * @return					A new int array starting with the leftovers, followed by the input.
	 */
	private int[] mergeLeftoverChunk(int[] input) {	
		// Example: leftovers [a,b] and input [c,d,e] give [a,b,c,d,e]. The leftovers are cleared
		// so they are never prepended twice.
		int[] returnObject = new int[leftovers.size() + input.length];
		
		for (int j = 0; j < leftovers.size(); j++) {
			returnObject[j] = leftovers.get(j);
		}

		for (int j = 0, i = leftovers.size(); i < returnObject.length; i++, j++) {
			returnObject[i] = input[j];
		}

		leftovers.clear();
		return returnObject;
	}
	
	private byte[] mergeLeftoverChunk(byte[] headerPart, byte[] input) {
		// Unlike the int version, this touches no fields; run keeps the pending header bytes
		// itself.
		byte[] returnObject = new byte[headerPart.length + input.length];
		
		for (int i =0; i < headerPart.length; i++) {
			returnObject[i] = headerPart[i];
		}
		
		for (int j = 0, i = headerPart.length; i < returnObject.length; i++, j++) {
			returnObject[i] = input[j];
		}
		
		return returnObject;
	}
	
	private void parseChunk(int[] input, int offset) {
		mChannels = measuredChannels.toArray(new L2MeasuredChannel[numChannels]);	
		// Index of the first plain pressure channel, or -1 if there is none. Burst pressure values
		// are averaged only for this channel.
		Integer pressureChannel = -1;
		
		for(int i =0; i < mChannels.length; i++) {
			if(mChannels[i].getType().getKey().equals(L2ChannelKeyEnum.PRESSURE.getKey())) {
				pressureChannel = i;
				break;
			}
		}

		// Room for one sample per numChannels values, plus one.
		int[][] tempNums = new int[numChannels][(input.length-offset)/numChannels + 1];
		Long[] times = new Long[(input.length-offset)/numChannels + 1];
		int[] sampleIndexValues = new int[(input.length-offset)/numChannels + 1];
		
		int[][] tempNumsBST = new int[numChannels][(input.length-offset)/numChannels + 1];
		Long[] timesBST = new Long[(input.length-offset)/numChannels + 1];
		int[] sampleIndexValsBST = new int[(input.length-offset)/numChannels + 1];
		
		// The cursors restart for each chunk, while currentTime and sampleCount continue from the
		// previous chunk.
		arrayNdx = offset;
		channelNdx = 0;
		sampleNdx =0; 
		bstSampleNdx =0; 
		
		// Number of consecutive errant events; consecutive ones extend the last break.
		int breakIndex = 0;
		
		while (arrayNdx < input.length) {
			Boolean pauseFlag=false;
			int thisInt = input[arrayNdx];					
			
			// Holds the pressure values of a burst, so that their average can be stored
			// as the pressure of the burst's sample.
			ArrayList<Integer> burstPressureInts = null;
			Boolean abort = false;
			
			// If the current integer is an event start tag, handle it as an event.
			if (((thisInt >> 24) & 0xFF) == 0xF7) {
				int eventNdx = arrayNdx;
				RuskinEvent e = parseEvent(input);
				if (e == null) {
					// An event whose time cannot be read is skipped with its words.
					if (arrayNdx == eventNdx) {
						arrayNdx += (L2Event.getForHex(thisInt) == L2Event.RUNTIME) ? 4 : 2;
					}
					continue;
				}
				
				long newTime = e.getTime();
				long tDiff = newTime - currentTime;

				switch(e.getL2Event()) {
					case TIME: 
						// A TIME event moves the clock only before the first sample of the
						// download.
						if(sampleCount == 0) {
							currentTime = newTime;
						}
						break;
					case BST_START:
					case WAVE_START:
						
						// parseEvent has already moved past the event, so this needs burstingCount
						// × numChannels words left. For example, bursts of 8 with 4 channels need
						// 32. The check is skipped on the last chunk.
						if(!((input.length-arrayNdx < burstingCount*numChannels) && !isLastChunk)) {
							// Set curTime so that it is not misplaced.
							currentTime = newTime;
								
							int bstCount=0;
							bstEventIndex += 1;

							burstPressureInts = new ArrayList<Integer>();
							
							// Reads up to burstingCount samples. Each sample fills every channel
							// in order before the clock advances.
							while(bstCount < burstingCount && arrayNdx < input.length && input.length > arrayNdx) {
								thisInt = input[arrayNdx];
								
								if (((thisInt >> 24) & 0xFF) == 0xF7) {

									RuskinEvent burstEvent = parseEvent(input);
									if (burstEvent != null) {
										switch (burstEvent.getL2Event()) {
											case BST_START:
											case WAVE_START:
												// The next burst starts here; step back so it is parsed again.
												this.arrayNdx -= 2;
												abort = true;
												events.add(e);
												break;
											default:
												// Add event to list.
												events.add(burstEvent);

												// Adds in the break and the time of the event.
												timeBreaks.add(new Break(currentTime,burstEvent.getTime()));
												// Sets the current time to be the time after the event.
												currentTime = burstEvent.getTime();
												// parseEvent has already consumed the nested event's
												// words, so the loop re-reads at the new position
												// without storing a value.
												continue;
										}
									}
								}
								
								if (abort) {
									break;
								}
								
								// The error is recorded, but the word is still stored as a channel
								// value below.
								if (((thisInt >> 24) & 0xFF) == 0xF6) {
									RuskinError err = parseError(input);
									if (err != null)
										errors.add(err);
								}
								
								tempNumsBST[channelNdx][bstSampleNdx] = thisInt;
								timesBST[bstSampleNdx] = currentTime;
								sampleIndexValsBST[bstSampleNdx] = bstEventIndex;

								// Pressure values of a burst are averaged.
								if(channelNdx == pressureChannel) {
									burstPressureInts.add(thisInt);
								}
								
								// Get the other channel values, the first sample timestamp and sample index associated with it.
								if(bstCount == 0 && channelNdx != pressureChannel) {										
									tempNums[channelNdx][sampleNdx] = thisInt;
									times[sampleNdx] = currentTime;
									sampleIndexValues[sampleNdx] = sampleCount;
								}
								
								arrayNdx ++;
								channelNdx ++;
								if (channelNdx == numChannels) {
									// Sub-second periods are evened out. For a period P, a count
									// that is a multiple of three adds P − 1 at 6 Hz or P + 1 at 3
									// Hz, and other counts add P.
									if (samplingPeriod == SubSecondPeriod.SIXHZ.getPeriod()) {
										if (bstCount%3 == 0) {
											currentTime += (samplingPeriod - 1);
										} else {
											currentTime += samplingPeriod;
										}
									} else if (samplingPeriod == SubSecondPeriod.THREEHZ.getPeriod()) {
										if (bstCount%3 == 0) {
											currentTime += (samplingPeriod + 1);
										} else {
											currentTime += samplingPeriod;
										}
									} else {
										currentTime += samplingPeriod;
									}

									// Update the burst number and the sample number
									// for the next set of samples.
									bstCount += 1;
									bstSampleNdx += 1;
									channelNdx = 0;
								}								
							}
							
							
							//Store the burst pressure ints in the first pressure spot so they are converted to pressure values later.
							if(pressureChannel != -1) {
								// The burst's pressure average replaces the pressure value of the
								// summary sample.
								tempNums[pressureChannel][sampleNdx] = StandardDeviation.calculateAverage(burstPressureInts);
							}
							
							// The summary sample takes the burst start time, not the advanced
							// clock.
							times[sampleNdx] = newTime;
							sampleIndexValues[sampleNdx] = sampleCount;
							
							burstPressureInts.clear();
							burstPressureInts = null;
							
							sampleNdx++;
							sampleCount++;
						} else{
							// Not enough data left for the burst; step back to the event and keep it for the next chunk.
							this.arrayNdx -= 2;
							pauseFlag = true;
						}
						break;
					default:
						break;
				}
				
				if (abort)
				{
					// In the abort path, the outer event was already added to the list, so it is
					// not added twice.
					continue;
				}
				
				if (pauseFlag) {
					
					handleChunkCutOff(input);
					break;
				}
				
				// Add event to list.
				events.add(e);
				
				// If the time is ahead of the current time, there was an error
				// somewhere.
				if (e.getTime() > currentTime && e.getL2Event() != L2Event.STOP) {
					debugLogger.trace("Errant event time (fingerprint): updating current time based on event by " + tDiff + " milliseconds");

					// Adds in the break and the time of the event.
					if(breakIndex == 0) {
						timeBreaks.add(new Break(currentTime,e.getTime()));
					} else {
						// A consecutive errant event replaces the last break with one that runs
						// from that break's start to this event's time.
						Break tempOldBreak = timeBreaks.get(timeBreaks.size() - 1);
						timeBreaks.remove(timeBreaks.size() - 1);
						timeBreaks.add(new Break(tempOldBreak.getStart(), e.getTime()));
					}
					
					breakIndex++;
					// Sets the curtime to be the time of the event.
					currentTime = e.getTime();
				}
				
			} else if ((channelNdx != 0)
					|| ((input.length-arrayNdx >= numChannels)
						&& (samplingPeriod != SubSecondPeriod.SIXHZ.getPeriod()
								|| sampleCount%6 != 0
								|| input.length-arrayNdx >= 6*numChannels)
						&& (samplingPeriod != SubSecondPeriod.THREEHZ.getPeriod()
								|| sampleCount%3 != 0
								|| input.length-arrayNdx >= 3*numChannels))) {
				// Else if the current integer represents an actual data measurement, add it to the values array.
				// A new sample (or sub-second group of samples) is only started when all of its values are available.

				if (((thisInt >> 24) & 0xFF) == 0xF6) {
					RuskinError err = parseError(input);
					if (err != null)
						errors.add(err);
				}
				
				tempNums[channelNdx][sampleNdx] = thisInt;
				times[sampleNdx] = currentTime;
				sampleIndexValues[sampleNdx] = sampleCount; 
				
				arrayNdx++;
				channelNdx++;
				if (channelNdx == numChannels) {
					if (samplingPeriod == SubSecondPeriod.SIXHZ.getPeriod()) {
						// Outside bursts, the every-third-sample adjustment counts by sampleNdx,
						// which restarts with each chunk.
						if (sampleNdx % 3 == 0) {
							currentTime += (samplingPeriod - 1);
						} else {
							currentTime += samplingPeriod;
						}
					} else if (samplingPeriod == SubSecondPeriod.THREEHZ.getPeriod()) {
						if (sampleNdx % 3 == 0) {
							currentTime += (samplingPeriod + 1);
						} else {
							currentTime += samplingPeriod;
						}
					} else {
						currentTime += samplingPeriod;
					}

					sampleNdx++;
					sampleCount++;
					channelNdx = 0;
				}
				breakIndex = 0;
			} else {
				// The rest of the chunk cannot form a complete sample, so it moves to leftovers.
				handleChunkCutOff(input);
				break;						
			}
		}
		
		double[][] temperature = new double[numChannels][];
		double[][] temperatureBst = new double[numChannels][];
		
		channelNdx=0;
		
		while (channelNdx < numChannels) {
			ICalibration currentCal = mChannels[channelNdx].getCalibration();

			// A channel of unknown type gives its type to the calibration before conversion.
			if(currentCal.getType().getKey().equals(
						L2ChannelKeyEnum.UNKNOWN.getKey())) {

				currentCal.setType(mChannels[channelNdx].getType());
			}
			// Every row is converted, including unused trailing rows; only the first sampleNdx
			// rows are read below.
			temperature[channelNdx] = (((AbstractL2Calibration) currentCal).computeValueFromInt(tempNums[channelNdx]));
			temperatureBst[channelNdx] = ((AbstractL2Calibration) currentCal).computeValueFromInt(tempNumsBST[channelNdx]);

			channelNdx++;
		}
		
		channelNdx=0;
		
		// The outer loop runs over channels and the inner loop over samples, so each SampleData
		// receives its values in channel order. That makes the 1-based channel numbers used by the
		// bin methods line up.
		while (channelNdx < numChannels) {
			
			for (int i=0; i < sampleNdx; i++) {
				Double value = temperature[channelNdx][i];
				Double ratio = toVoltageRatio(tempNums[channelNdx][i]);
				int sampleIndexKey = sampleIndexValues[i];
				long time = times[i];
				
				SampleData sd = sampleDataMap.get(sampleIndexKey);

				if(sd == null) {
					sd = new SampleData(time);
					sampleDataMap.put(sampleIndexKey, sd);
					// Counts each distinct sample once; this total becomes the deployment's sample
					// size.
					actualNumberOfSamples++;
				}
				
				sd.addMeasuredValue(value);
				sd.addVoltageRatioValue(ratio);
			}
			
			if(bstEventIndex != 0) {
				for (int i=0; i < bstSampleNdx; i++) {
					Double value = temperatureBst[channelNdx][i];
					// Burst rows are keyed by their position in this chunk. Keys restart at 0 in
					// each chunk because run clears the map.
					int sampleIndexKey = i;
					long time = timesBST[i];
					
					SampleData sd = burstSampleDataMap.get(sampleIndexKey);

					if(sd == null) {
						sd = new SampleData(time);
						burstSampleDataMap.put(sampleIndexKey, sd);
					}
					
					sd.addMeasuredValue(value);
				}
			}
			channelNdx++;
		}
		

		if (initialBinSize == 1) {
			for (int i = 0; i < sampleNdx; i++) {
				downSampledDataMap.put(downSampledDataMap.size(), sampleDataMap.get(sampleIndexValues[i]));
			}
		} else {
			for (int i = 0; i < sampleNdx; i++) {
				// Each full bin is turned into two thumbnail points, the per-channel minimum and
				// maximum.
				if(binSampleDataMap.size() < binSize) {
					binSampleDataMap.put(binSampleDataMap.size(), sampleDataMap.get(sampleIndexValues[i]));
				}

				if(binSampleDataMap.size() == binSize) {
					numOfPopulatedBins++;
					downSampledDataMap.put(downSampledDataMap.size(), this.calculateMinBinValues(binSampleDataMap));
					downSampledDataMap.put(downSampledDataMap.size(), this.calculateMaxBinValues(binSampleDataMap));
					binSampleDataMap.clear();
	
					// This local variable shadows the leftovers field. It holds the expected
					// samples not yet covered by full bins of the initial size.
					Integer leftovers = expectedNumberOfSamples.intValue() - numOfPopulatedBins*initialBinSize.intValue();
	
					// The bin size drops once, to keep the bin count near totalNumOfBins. Example:
					// 4,500 samples give a bin size of 3. After 500 bins, 3,000 samples remain,
					// which equals (2,000 − 500) × 2, so the size becomes 2.
					if (binSize == initialBinSize && leftovers % (initialBinSize - 1) == 0 && (totalNumOfBins - numOfPopulatedBins) * (initialBinSize - 1) == leftovers) {
						binSize = binSize - 1;
					}
				}
			}
		}


		// The last sample is added as a final thumbnail point, taking the last burst sample if
		// bursts exist, or the last regular sample when binning.
		if (isLastChunk) {
			if (bstEventIndex != 0) {
				if (burstSampleDataMap.size() > 0 && bstSampleNdx != 0) {
					downSampledDataMap.put(downSampledDataMap.size(), burstSampleDataMap.get(bstSampleNdx-1));
				}
			} else {
				if (initialBinSize > 1 && sampleDataMap.size() > 0 && sampleNdx != 0) {
					downSampledDataMap.put(downSampledDataMap.size(), sampleDataMap.get(sampleIndexValues[sampleNdx-1]));
				}
			}
		}

    	writeThumnailSamplesToDB();
		writeSamplesToDB();
		writeEventsToDB();
		writeErrorsToDB();
		
		// User desired to upload the data after parsing from the download buffer.
		if (instrument.isUploadEnabled()) {
			// Upload runs per chunk with that chunk's samples only.
			tCalUpload();
		}
	}
	
	private SampleData calculateMaxBinValues(HashMap<Integer, SampleData> bin) {
		// The result has the first sample's timestamp. Each channel's maximum is picked
		// independently, so one point may combine values from different samples. Bin keys run from
		// 0 to size − 1, in insertion order.
		SampleData sd = new SampleData(bin.get(0).getTstamp());
		Double value = null;
		
		if (bin != null && bin.size() != 0) {
			for (channelNdx = 1; channelNdx <= numChannels; channelNdx ++) {
				SampleData tempSample = bin.get(0);
				for(int i = 1; i < bin.size(); i++) {
					if(bin.get(i).getMeasuredValue(channelNdx) > tempSample.getMeasuredValue(channelNdx)) {
						tempSample = bin.get(i);
					}
				}
				sd.addMeasuredValue(tempSample.getMeasuredValue(channelNdx));
			}
		} else {
			return null;
		}
		return sd;
	}


	private SampleData calculateMinBinValues(HashMap<Integer, SampleData> bin) {
		// Mirrors calculateMaxBinValues, keeping each channel's smallest value. It also reuses the
		// channelNdx field as its loop counter; parseChunk resets that field before each use.
		SampleData sd = new SampleData(bin.get(0).getTstamp());
		Double value = null;
		
		if (bin != null && bin.size() != 0) {
			for (channelNdx = 1; channelNdx <= numChannels; channelNdx ++) {
				SampleData tempSample = bin.get(0);
				for(int i = 1; i < bin.size(); i++) {
					if(bin.get(i).getMeasuredValue(channelNdx) < tempSample.getMeasuredValue(channelNdx)) {
						tempSample = bin.get(i);
					}
				}
				sd.addMeasuredValue(tempSample.getMeasuredValue(channelNdx));
			}
		} else {
			return null;
		}
		return sd;
	}
	
	private void tCalUpload() {
		
		this.populateDataset();
				
		// A new writer is created for each chunk. tcalCreateImmersion later uses the last one.
		dbw = new L2DatabaseWriter();
		dbw.startLoggerDataUpload(dataset);
	}
	
	protected void tcalCreateImmersion() {

		Integer bathID = null;
		Integer sprtID = null;
		Long startTime = null;
		Long endTime = null;
		
		Integer loggerID = dbw.getLoggerIDfromDB(Integer.parseInt(instrument
				.getSerialID()));

		if(loggerID == null) {
			debugLogger.error("Logger not found in database. Not creating immersion");
			return;
		}

		Integer chanIndex[] = dbw.getChannelIndex(
				L2ChannelKeyEnum.TEMPERATURE.getKey(), loggerID);

		bathID =dbw.getBathIDfromDB(instrument.getBathName());
		
		// The reference name is built from the bath name's last character; for example, a name
		// ending in 2 gives Sprt2.
		String sprtName = "Sprt" + instrument.getBathName().substring(instrument.getBathName().length() - 1);
		
		sprtID = dbw.getSprtIDfromDB(sprtName);

		try {
			startTime = instrument.getLoggingStartTime().getTime();
			endTime = instrument.getLoggingEndTime().getTime();
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			return;
		}

		Integer immersionID = null;
		
		debugLogger.info("Checking for immersions...");
		// Each temperature channel of the logger gets an immersion over the logging period, unless
		// one already exists. Creation is checked by looking the immersion up again.
		for (int i = 0; i < chanIndex.length; i++) {
			immersionID = dbw.getImmersionID(loggerID, chanIndex[i], startTime, endTime);
			
			if(immersionID == null) {
				debugLogger.info("No immersion for channel " + chanIndex[i] + " ..... creating one");
				dbw.createImmersion(loggerID, chanIndex[i], bathID, sprtID, startTime, endTime);

				immersionID = dbw.getImmersionID(loggerID, chanIndex[i], startTime, endTime);

				if(immersionID == null) {
					debugLogger.info("Failed to create immersion for channel " + chanIndex[i]);
				} else {
					debugLogger.info("Created immersion " + immersionID + " for channel " + chanIndex[i]);
				}
			} else {
				debugLogger.info("Immersion " + immersionID + " already created for channel " + chanIndex[i]);
			}
		}
		debugLogger.info("Finished checking for and adding immersions.");
	}
	
	/**
	 * A series of functions to populate a L2Dataset.
	 */
	private void populateDataset() {
		populateDatasetHeader();
		populateDataSamples();
	}

	private void populateDatasetHeader() {
		dataset.setLoggerModel(instrument.getModel());
	    dataset.setLoggerFirmware(headerParser.getVersion());
		dataset.setDeveloperFirmwareVersion(headerParser.isDeveloperVersion());
		dataset.setLoggerSerial(Integer.parseInt(instrument.getSerialID()));
	}
	
	public static Double toVoltageRatio(int count) {
		// The raw count is divided by the full-scale count to give a ratio.
		return new Double(((double) count / (double) DataSize.L2_FULLSCALE
				.intValue()));
	}

	private void populateDataSamples() {

		// The sample total is the running count across all chunks, while the points added below
		// come only from the current chunk.
		dataset.setNSamples(sampleCount);
		
		numChannels = dataset.getMeasuredChannelCount();

		rChannels = dataset.getAllRawChannels().toArray(
				new L2RawChannel[numChannels]);
		mChannels = measuredChannels.toArray(new L2MeasuredChannel[numChannels]);

		for (L2MeasuredChannel channel : mChannels) {
			channel.clear();
		}
		
		for (L2RawChannel channel : rChannels) {
			channel.clear();
		}
		
		for(SampleData sample : sampleDataMap.values()) {
			int chanNdx=0;

			int channels = sample.getChannelMeasuredValues().size();

			while(chanNdx<channels) {
				
				// SampleData channel numbers are 1-based, so raw channel i reads ratio i + 1.
				rChannels[chanNdx].add(new XYDataItem(sample.getTstamp(),
											sample.getVoltageRatioValue(chanNdx+1)), false);

				chanNdx++;
			}
		}
	}
	
	private void writeSamplesToDB() {
		if (sampleDataMap.size() > 0) {
			sqlManager.insertSampleDataMap(sampleDataMap);
	    }
		
		if (burstSampleDataMap.size() > 0) {
			sqlManager.insertBurstSampleDataMap(burstSampleDataMap);
		}
	}
	
	private void writeThumnailSamplesToDB() {
		if (downSampledDataMap.size() > 0) {
			sqlManager.insertThumnailSampleDataMap(downSampledDataMap);
		}
	}
	
	private void writeEventsToDB() {
		List<Event> dbEvents = new ArrayList<Event>();
		for (RuskinEvent re : events) {
			// Events are stored by hex code, time and the 1-based index of the sample that follows
			// them.
			dbEvents.add(new Event(re.getL2Event().getHexValue(), re.getTime(), re.getSampleIndex()));
		}
		sqlManager.insertEvents(dbEvents);
	}
	
	private void writeErrorsToDB() {
		List<com.jalrivio.ruskin.database.sqlite.Error> dbErrors = new ArrayList<com.jalrivio.ruskin.database.sqlite.Error>();
		for (RuskinError re : errors) {
			dbErrors.add(new com.jalrivio.ruskin.database.sqlite.Error(re.getL2Error().getHexValue(), re.getTime(), re.getSampleIndex(), re.getChannelIndex()));
		}
		sqlManager.insertErrors(dbErrors);
	}
	
	private RuskinEvent parseEvent(int[] input) {
		
		if(arrayNdx>=input.length) {
			debugLogger.warn("File has timestamp as last value - terminating reader");
		}

		// With only the tag word left, the time word is in the next chunk, so the tag is kept in
		// leftovers and null returned. For example, with a length of 10 and the cursor at 9.
		if(arrayNdx == input.length-1) {
			handleChunkCutOff(input);
			return null;
		}
		
		final L2Event event = L2Event.getForHex(input[arrayNdx]);
		
		if(event == null) {
			debugLogger.trace("Found a 0xF7 that may actually be a value "+ arrayNdx);
			return null;			
		}

		long time = 0;
		try {
			time = L2HexUtilities.rawIntTimeToLong(input[arrayNdx + 1]);
		} catch (Exception e1) {
			debugLogger.error(e1.getMessage());
			return null;
		}

		switch (event) {
		case RUNTIME:
			// Runtime events span four values; keep them for the next chunk if incomplete
			if(arrayNdx+3>input.length-1) {
				handleChunkCutOff(input);
				return null;
			}
			arrayNdx += 4;
			break;
		default:
			arrayNdx += 2;

		}

        int sampleIndex = sampleCount+1;

		return new RuskinEvent(time, event, sampleIndex);
	}
	
	private RuskinError parseError(int[] input) {
		if(arrayNdx>=input.length) {
			debugLogger.warn("File has timestamp as last value - terminating reader");
		}
		
		// Unlike parseEvent, this does not move the cursor. The caller still stores the word as a
		// value, and the error takes the current clock time.
		final L2Error error = L2Error.getForHex(input[arrayNdx]);
		
		if(error==null) {
			debugLogger.trace("Found a 0xF6 that may actually be a value "+ arrayNdx);
			return null;
		}
		
		int channelIndex = channelNdx+1;
        int sampleIndex = sampleCount+1;

		return new RuskinError(currentTime, error, sampleIndex, channelIndex);
	}
	
	private void handleChunkCutOff(int[] input) {
		// Adds the remaining values to leftovers for handling in the next loaded byte buffer.
		for (int i = arrayNdx; i < input.length; i++) {
			leftovers.add(input[i]);
		}
		// Moving the cursor to the end stops the parse loops in parseChunk and in the burst loop.
		arrayNdx = input.length;
	}
}
