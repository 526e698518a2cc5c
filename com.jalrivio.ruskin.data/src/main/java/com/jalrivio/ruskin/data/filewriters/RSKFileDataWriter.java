/*
 * Converts an existing dataset into a new database file. Each raw download chunk is copied
 * unchanged into the new store, then parsed again as 32-bit words into calibrated samples, burst
 * samples, events and errors, and written out along with instrument, channel, calibration,
 * schedule and derivation settings. The constructor opens both databases and works out the
 * expected sample count. writeData loops over the chunks in order: the first chunk goes through
 * parseFirstChunk, which reads the header and sets timing before calling parseChunk. Words at a
 * chunk's end that don't form a whole sample or event are held in leftovers and put in front of
 * the next chunk, and a min/max thumbnail series is built across chunks.
 */
package com.jalrivio.ruskin.data.filewriters;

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
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.RuskinError;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.logger2.AbstractL2Calibration;
import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.logger2.L2Event;
import com.jalrivio.ruskin.data.logger2.L2HexUtilities;
import com.jalrivio.ruskin.data.logger2.L2ParosDescription;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RawChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2ParosFactoryDescription;
import com.jalrivio.ruskin.database.sqlite.DBVersion;
import com.jalrivio.ruskin.database.sqlite.DeriveConductivity;
import com.jalrivio.ruskin.database.sqlite.DeriveDO;
import com.jalrivio.ruskin.database.sqlite.DeriveDefaults;
import com.jalrivio.ruskin.database.sqlite.DeriveDepth;
import com.jalrivio.ruskin.database.sqlite.DeriveSos;
import com.jalrivio.ruskin.database.sqlite.Event;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.SampleData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;

/**
 * Parse position, clock and binning state live in fields and carry over from one chunk to the
 * next, so one instance converts one dataset and its chunks must be parsed in order.
 */
public class RSKFileDataWriter extends AbstractRBRFileDataWriter {
	
	private static Logger debugLogger;
	static {
		debugLogger = Logger.getLogger("ruskin.client");
	}	
	/**
	 * Preference store read by writePreferencesToDB to fill the derivation tables of the new file.
	 */
	protected static IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	private SQLiteDatasetManager oldSQLManager = null;
	private SQLiteDatasetManager newSQLManager = null;
	
	private L2Dataset oldDataset = null;
	private String name;
	private String location;
	
	/**
	 * Expected sample count from the old database; it only sizes the thumbnail bins.
	 * actualNumberOfSamples counts each distinct sample id created in parseChunk and is written as
	 * the deployment sample size.
	 */
	private Integer numberOfSamples;
	private Integer actualNumberOfSamples = 0;
	
	/**
	 * Timestamp in milliseconds given to the next sample; it advances by samplingPeriod after each
	 * complete sample and jumps to the time of later events.
	 */
	private long currentTime;
	private long samplingPeriod;
	public int numChannels;
	
	protected List<IRuskinChannel> measuredChannels = new ArrayList<IRuskinChannel>();
	protected L2MeasuredChannel[] mChannels;
	protected L2RawChannel[] rChannels;
	
	// Logger header
	private Boolean isAveragingEnabled = false;
	private Boolean isBurstingEnabled = false;
	private Boolean isTidesEnabled = false;
	private Boolean isWavesEnabled = false;
	private Integer burstingCount = null;
	private Integer burstingInterval = null;
	private Double burstingAltitude = null;
	private long loggerTimeMillis;
	private long loggingStartTime;
	private long loggingEndTime;

	/**
	 * Cursor into the current chunk's word array, shared with parseEvent and handleChunkCutOff,
	 * which move it forward.
	 */
	private int arrayNdx;
	private int channelNdx;
	/**
	 * sampleNdx and bstSampleNdx restart at zero for each chunk, while sampleCount runs across all
	 * chunks and serves as the global sample id.
	 */
	private int sampleNdx;
	private int bstSampleNdx;
	private int sampleCount = 0;
	
	// Coming from chunk
	private Integer serial;
	private Double firmware;
	private String model;
	protected List<RuskinEvent> events = new ArrayList<RuskinEvent>();
	protected List<RuskinError> errors = new ArrayList<RuskinError>();
	/**
	 * Set only for the final leftover pass; it lets a burst shorter than a full burst be parsed
	 * and makes parseChunk append the last sample to the thumbnail.
	 */
	private Boolean isLastChunk = false;
	/**
	 * Gaps from the running clock to a later event time; a run of events with no data words
	 * between them widens the last gap instead of adding a new one.
	 */
	ArrayList<Break> timeBreaks = new ArrayList<Break>();
	


	/**
	 * Header length in 4-byte words, used as the starting offset for the first chunk only.
	 */
	private int headerOffset = 0;
	/**
	 * Regular samples keyed by global sample id; they are written and then cleared after each
	 * chunk.
	 */
	private HashMap<Integer, SampleData> sampleDataMap = new HashMap<Integer, SampleData>();
	/**
	 * Burst samples keyed by their index within the current chunk, so keys restart at 0 each
	 * chunk.
	 */
	private HashMap<Integer, SampleData> burstSampleDataMap = new HashMap<Integer, SampleData>();
	/**
	 * Trailing words of a chunk that didn't form a full sample or event; mergeLeftoverChunk puts
	 * them in front of the next chunk.
	 */
	private Vector<Integer> leftovers = new Vector<Integer>();

	/**
	 * Thumbnail points keyed 0..n-1 by taking size() as the next key; written at the end of each
	 * parseChunk call and cleared by writeData.
	 */
	private HashMap<Integer, SampleData> downSampledDataMap = new HashMap<Integer, SampleData>();
	
	/**
	 * The bin being filled; unlike the other maps it spans chunks and is flushed by writeData if
	 * still partly filled at the end.
	 */
	private HashMap<Integer, SampleData> binSampleDataMap = new HashMap<Integer, SampleData>();
	/**
	 * A value of 1 means no down-sampling; otherwise it is the first bin size, and binSize may
	 * later drop by one.
	 */
	private Integer initialBinSize = 1;
	private Integer binSize;
	private Integer numOfPopulatedBins = 0;
	/**
	 * Target number of thumbnail bins; each full bin yields two points, a min and a max.
	 */
	private Integer totalNumOfBins = 2000;;
	/**
	 * Counts bursts across all chunks; a nonzero value means burst data has been seen.
	 */
	private Integer bstEventIndex = 0;
	
	private L2HeaderParser headerParser;
	public int chunkCount;
	
	/**
	 * Requires newLocation to contain the platform file separator; without one, lastIndexOf
	 * returns -1 and substring(0, -1) throws.
	 */
	public RSKFileDataWriter(String newLocation, L2Dataset oldDataset) throws IOException {
		super(newLocation);
		this.oldDataset = oldDataset;
		oldSQLManager = SQLiteDatasetManager.openExistingDatabaseForDataset(
				this.oldDataset.getFileFullPath(), this.oldDataset.getFilenamePlain());
		
		// Falls back to counting sample rows when the deployment has no stored count.
		numberOfSamples = oldSQLManager.selectDeploymentSampleCount();
		
		//Getting the sample count for early versions
		if (numberOfSamples == null){
			numberOfSamples = oldSQLManager.countSampleData();
		}
		
		//Getting the sample count for early versions of Wave/Burst Mode
		if(this.oldDataset.getDBVersion().isEarlierVersion(DBVersion.V_1_6_2)){
			if(this.oldDataset.getSamplingMode().equals(L2SamplingMode.WAVE) || this.oldDataset.getSamplingMode().equals(L2SamplingMode.BURST)){
				Integer channelCount = this.oldDataset.getMeasuredChannelCount();
				Integer burstCount = this.oldDataset.getBurstingCount();
				// Integer division by words per burst; for example, 24000 with a burst count of 20
				// and 4 channels gives 300.
				numberOfSamples = numberOfSamples/(burstCount * channelCount);
			}
		}
		
		String directory = newLocation.substring(0, newLocation.lastIndexOf(System.getProperty("file.separator")));
		// The name is the part of the path after the last separator.
		this.name = newLocation.replace(directory + System.getProperty("file.separator"), "");
		this.location = newLocation;
		
		newSQLManager = SQLiteDatasetManager.openNewDatabaseForDownload(newLocation, this.name, this.oldDataset.getMeasuredChannelCount());
	}

	/**
	 * Drives the whole conversion: copies and parses every chunk, runs one final pass over
	 * leftovers, flushes the partial bin, writes the sample count, closes the new database and
	 * then opens the result.
	 */
	public void writeData() {
		fireIOProgress(IOProgressEventType.WRITING_CHUNKS);
		debugLogger.info("Starting to convert RSK file");
		numChannels = this.oldDataset.getMeasuredChannelCount();
		
		// Download parts are numbered from 1, so chunk index i reads part i+1.
		int chunkCount = oldSQLManager.countNumberOfDownloadParts();
		
		int chunkSize = 100;
		// Throttles progress to about 100 events; 1050 chunks gives mod 10, so every tenth chunk
		// fires one, and with 100 chunks or fewer every chunk fires.
		int mod = (chunkCount > chunkSize) ? (chunkCount/chunkSize) : 1;

		for (int chunkNdx = 0; chunkNdx < chunkCount; chunkNdx++) {
			if(chunkNdx % mod == 0) {
				fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
			}
			debugLogger.info("Parsing chunk " + (chunkNdx + 1) 
					+ " of " + chunkCount);
			byte[] data = oldSQLManager.selectDownloadDataChunk(chunkNdx + 1);
			// The raw bytes are stored before parsing, so the new file keeps the original download
			// parts whatever the parser does with them.
			newSQLManager.insertDownloadPart(chunkNdx + 1, data);
			if(chunkNdx == 0) { 
				parseFirstChunk(data);
			} else {
				// Leftover words from the previous chunk go first so a sample or event split
				// across chunks is read as a whole.
				if(leftovers.size() != 0) {
					parseChunk(mergeLeftoverChunk(L2HexUtilities.bytearray2intarray(data)), 0);
				} else { 
					parseChunk(L2HexUtilities.bytearray2intarray(data), 0);
				}
			}
			// These maps were already written by parseChunk; binSampleDataMap and leftovers are
			// not cleared because they span chunks.
			sampleDataMap.clear();
			burstSampleDataMap.clear();
			downSampledDataMap.clear();
			events.clear();
			errors.clear();
		}

		oldSQLManager.closeConnection();

		// Handle leftovers once again
		if (leftovers.size() != 0) {
			isLastChunk = true;
			parseChunk(mergeLeftoverChunk(L2HexUtilities.bytearray2intarray(new byte[0])), 0);
			downSampledDataMap.clear();
		}
		
		// Write last leftover
		if (binSampleDataMap.size() > 0) { // Bin not fully populated
			downSampledDataMap.put(downSampledDataMap.size(), calculateMinBinValues(binSampleDataMap));
			downSampledDataMap.put(downSampledDataMap.size(), calculateMaxBinValues(binSampleDataMap));
			
			binSampleDataMap.clear();
		}

		writeThumnailSamplesToDB();
		
		newSQLManager.updateDeploymentSampleSize(actualNumberOfSamples);
		
		newSQLManager.closeConnection();

		// Opening runs later on the SWT display thread; a failure to open is only logged.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				LoadFileAction action = new LoadFileAction();
				try {
					action.openFile(location, true);
				} catch (RBRFileException e) {
					debugLogger.error(e.getMessage());
				}
			}
		});


	}

	/**
	 * Reads the header from the first chunk, sets the clock and schedule values, writes the
	 * instrument, channel and preference rows, chooses the bin size, and then parses the words
	 * that follow the header.
	 */
	private void parseFirstChunk(byte[] data) {
		headerParser = new L2HeaderParser(data);
		this.serial = headerParser.getSerial();
		this.firmware = headerParser.getVersion();
		
		loggingStartTime = headerParser.getStartTime().toDateTime().getMillis();
		currentTime = loggingStartTime;
		
		loggingEndTime = headerParser.getEndTime().toDateTime().getMillis();
		
		samplingPeriod = headerParser.getSamplingPeriod().longValue();
		loggerTimeMillis = headerParser.getLoggerTime().toDateTime().getMillis();
		
		isAveragingEnabled = headerParser.isAveragingEnabled();
		isBurstingEnabled = headerParser.isBurstingEnabled();
		isTidesEnabled = headerParser.isTidesEnabled();
		isWavesEnabled = headerParser.isWavesEnabled();
		if (isAveragingEnabled || isBurstingEnabled || isTidesEnabled|| isWavesEnabled) {
			burstingCount = headerParser.getBurstingCount();
			burstingInterval = headerParser.getBurstingInterval();
		}

		// If there is a model that had bursting in firmware < 10.22, we need to
		//  switch those values
		if (firmware <= 10.22 && (isAveragingEnabled || isBurstingEnabled)) {
			// The swap comes before writeHeaderToDB, so the schedule row gets the swapped values.
			samplingPeriod = burstingInterval;
			burstingInterval = headerParser.getSamplingPeriod();
		}
		burstingAltitude = headerParser.getBurstingAltitude();
		
		populateChannels();
		// Column 4 of the deployment/instrument row is used as the model.
		model = (String) oldSQLManager.selectDeploymentAndInstrument().get(4);
		writeHeaderToDB();
		writePreferencesToDB();
		
		// Averaging and tide modes step through the data by the bursting interval
		if (isAveragingEnabled || isTidesEnabled) {
			// This runs after the schedule is written, so the database keeps the header period
			// while parsing steps by the interval.
			samplingPeriod = burstingInterval;
		}
		
		// For example, 9001 samples exceeds 4000, so the bin size is ceil(9001/2000) = 5; with
		// 4000 or fewer, initialBinSize stays 1, binSize stays null and every sample goes to the
		// thumbnail.
		if(numberOfSamples > 2*totalNumOfBins) {
			initialBinSize = (int) Math.ceil(numberOfSamples/(double)totalNumOfBins);
			binSize = initialBinSize; 
		}
		
		headerOffset = headerParser.getHeaderLength()/4; // to get offset in 4-byte values
		// The same byte array is parsed, starting just past the header words.
		parseChunk(L2HexUtilities.bytearray2intarray(data), headerOffset);
		
	}	

	private void writeHeaderToDB() {
		newSQLManager.initializeInstrument(serial, model, null);
		newSQLManager.updateDeployment(serial, firmware.toString(), loggerTimeMillis);
		newSQLManager.insertEpoch(loggingStartTime, loggingEndTime);
		if(firmware > 10.22) {
			if(isAveragingEnabled || isBurstingEnabled || isTidesEnabled || isWavesEnabled) {
				// Precedence is averaging, then bursting, then tide, then wave; continuous is
				// written only when none of those flags is set.
				newSQLManager.insertSchedule(samplingPeriod, burstingInterval, 
						burstingCount, 
						isAveragingEnabled ? L2SamplingMode.AVERAGE.toString().toLowerCase() : 
							isBurstingEnabled ? L2SamplingMode.BURST.toString().toLowerCase() : 
							isTidesEnabled ? L2SamplingMode.TIDE.toString().toLowerCase() : 
								isWavesEnabled ? L2SamplingMode.WAVE.toString().toLowerCase() : L2SamplingMode.CONTINUOUS.toString().toLowerCase(),
								burstingAltitude);
			} else {
				newSQLManager.insertSchedule(samplingPeriod, L2SamplingMode.CONTINUOUS.toString().toLowerCase());
			}
		} else { // Older firmware: only averaging, bursting or continuous
			if (isAveragingEnabled) {
				newSQLManager.insertSchedule(samplingPeriod, burstingInterval, burstingCount, 
						L2SamplingMode.AVERAGE.toString().toLowerCase(), burstingAltitude);
			} else if (isBurstingEnabled) {
				newSQLManager.insertSchedule(samplingPeriod, burstingInterval, burstingCount, 
						L2SamplingMode.BURST.toString().toLowerCase(), burstingAltitude);
			} else {
				newSQLManager.insertSchedule(samplingPeriod, L2SamplingMode.CONTINUOUS.toString().toLowerCase());
			}
		}
		String fullVersionNumber = Activator.getDefault().getVersion();
		// Drops the text from the last dot onward; a version string without a dot would make
		// substring throw.
		String versionNumber = fullVersionNumber.substring(0,fullVersionNumber.lastIndexOf("."));
		newSQLManager.insertRuskinVersion(versionNumber);
	}
	
	/**
	 * Takes the channels from the old dataset and numbers them from 1 in the new database.
	 */
	private void populateChannels() {
		this.measuredChannels = this.oldDataset.getMeasuredChannels();
		numChannels = measuredChannels.size();
		for (int ndx = 0; ndx < numChannels; ndx++) {
			writeChannelToDB(ndx+1, (L2MeasuredChannel) measuredChannels.get(ndx));
		}
	}
	
	/**
	 * The channel row is inserted first and its id is then looked up by short name, so the
	 * instrument-channel link and the "factory" calibration refer to that row; the calibration id
	 * returned links it to the deployment.
	 */
	private void writeChannelToDB(int ndx, L2MeasuredChannel channel) {
		int channelID = -1;
		String shortName = channel.getType().getShortName();
		String longName = channel.getType().getCalibrationName();
		String standardUnit = channel.getType().getUnit();
		newSQLManager.insertChannel(shortName, longName, standardUnit, false);
		channelID = newSQLManager.selectChannelID(shortName);
		newSQLManager.insertInstrumentChannel(serial, channelID, ndx);
		Double[] coefficients = channel.getCalibration().getCoefficients();
		long calibrationTimeMillis = ((AbstractL2Calibration) channel.getCalibration()).getCalibrationTime().toDateTime().getMillis();
		int calibrationID = newSQLManager.insertCalibration(ndx, serial, "factory", calibrationTimeMillis, coefficients);
		newSQLManager.insertDeploymentCalibration(calibrationID);
	}
	
	/**
	 * Builds a comma-separated property list: serial id, sensor settling time, crystal settling
	 * time, measurement period, measurement average and pot setting; the last two are char values
	 * written as their numeric codes.
	 */
	private void writeSensorToDB(int ndx, L2ParosDescription paros, L2ParosFactoryDescription params) {
		String propertyString ="";
		propertyString += paros.getSerialID() + ",";
		propertyString += params.getSensorSettlingTime() + ",";
		propertyString += params.getCrystalSettlingTime() + ",";
		propertyString += params.getMeasurementPeriod() + ",";
		Integer measAverage = (int) params.getMeasurementAverage().charValue();
		propertyString += measAverage.toString() + ",";
		Integer potSetting = (int) params.getPotSetting().charValue();
		propertyString += potSetting.toString();
		newSQLManager.insertInstrumentSensor(serial, ndx, propertyString);
	}
	
	/**
	 * Copies the current preference values into the derivation tables; gravity is always written
	 * as 0, and the hydrostatic pressure key feeds both the defaults and the depth settings.
	 */
	private void writePreferencesToDB() {
		double salNoCondSensor = new Double(store.getFloat("SAL_NO_COND_SENSOR_KEY"));
		double hydrostaticPressure = new Double(store.getFloat("HYDROSTATIC_PRESSURE_KEY"));
		double tempNoSensor = new Double(store.getFloat("TEMP_NO_SENSOR_KEY"));
		DeriveDefaults defaults = new DeriveDefaults(salNoCondSensor, hydrostaticPressure, tempNoSensor);
		newSQLManager.insertDeriveDefaults(defaults);
		
		boolean enableConductivity = store.getBoolean("ENABLE_COR_COND_KEY");
		boolean enableSpecCond = store.getBoolean("ENABLE_SPEC_COND_KEY");
		boolean enableSalinity = store.getBoolean("ENABLE_SAL_KEY");
		DeriveConductivity conductivity = new DeriveConductivity(enableConductivity, enableSpecCond, enableSalinity);
		newSQLManager.insertDeriveConductvity(conductivity);
		
		boolean enableSos = store.getBoolean("ENABLE_SOS_KEY");
		int method = store.getInt("SOS_METHOD_KEY");
		DeriveSos sos = new DeriveSos(enableSos, method);
		newSQLManager.insertDeriveSos(sos);
		
		boolean enableDissolvedO2 = store.getBoolean("ENABLE_DIS_O2_KEY");
		boolean disO2OxyConc = store.getBoolean("DIS_O2_OXY_CONC_KEY");
		int disO2OxyConcUnit = store.getInt("DIS_O2_OXY_CONC_UNIT_KEY");
		boolean disO2OptConc = store.getBoolean("DIS_O2_OPT_CONC_KEY");
		int disO2OptConcUnit = store.getInt("DIS_O2_OPT_CONC_UNIT_KEY");
		boolean disO2Saturation = store.getBoolean("DIS_O2_SATURATION_KEY");
		boolean disO2RinkoConc = store.getBoolean("DIS_O2_RINKO_CONC_KEY");
		int disO2RinkoConcUnit = store.getInt("DIS_O2_RINKO_CONC_UNIT_KEY");
		DeriveDO ddo = new DeriveDO(enableDissolvedO2, disO2OxyConc, disO2OxyConcUnit, disO2OptConc, disO2OptConcUnit, disO2Saturation, disO2RinkoConc, disO2RinkoConcUnit);
		newSQLManager.insertDeriveDO(ddo);
		
		boolean enableDepth = store.getBoolean("ENABLE_DEPTH_KEY");
		double atmosPress = new Double(store.getFloat("ATMOSPHERIC_PRESSURE_KEY"));
		double latitude = new Double(store.getFloat("LATITUDE_KEY"));
		double gravity = (double) 0;
		double hydroPressDepth = new Double(store.getFloat("HYDROSTATIC_PRESSURE_KEY"));
		boolean enableDepthDensity = store.getBoolean("ENABLE_DENS_ANOMALY_KEY");
		double density = new Double(store.getFloat("DENSITY_KEY"));
		boolean depthSimpleCalc = store.getBoolean("DEPTH_SIMPLE_CALC_KEY");
		DeriveDepth depth = new DeriveDepth(enableDepth, atmosPress, latitude, gravity, hydroPressDepth, enableDepthDensity, density, depthSimpleCalc);
		newSQLManager.insertDeriveDepth(depth);
	}
	
	/**
	 * Returns leftovers followed by data and empties leftovers; for example, leftovers [a,b] and
	 * data [c,d,e] give [a,b,c,d,e].
	 */
	private int[] mergeLeftoverChunk(int[] data) {
		int leftoverSize = data.length + leftovers.size();
		int[] newData = new int[leftoverSize];
		for(int i = 0; i < leftovers.size(); i++) {
			newData[i] = leftovers.get(i);
		}
		for(int dataNdx = 0, newNdx = leftovers.size(); newNdx < leftoverSize; newNdx++, dataNdx++) {
			newData[newNdx] = data[dataNdx];
		}
		leftovers.clear();
		return newData;
	}

	/**
	 * Walks the words from offsetNdx, sorting them into events (top byte 0xF7), bursts and plain
	 * samples of numChannels words each. It then calibrates them, builds thumbnail points and
	 * writes samples, events and errors for this chunk. A sample or event that doesn't fit is
	 * moved to leftovers.
	 */
	private void parseChunk(int[] data, int offsetNdx) {
		mChannels = measuredChannels.toArray(new L2MeasuredChannel[numChannels]);
		// Stays -1 if no channel is pressure; otherwise it holds the first match.
		Integer pressureChannelIndex = -1;
		for (int ndx = 0; ndx < mChannels.length; ndx++) {
			if (mChannels[ndx].getType().getKey().equals(L2ChannelKeyEnum.PRESSURE.getKey())) {
				pressureChannelIndex = ndx;
				break;
			}
		}
		
		// One slot per possible sample; for example, 1000 words at offset 0 with 4 channels gives
		// 251 slots.
		int[][] sampleTempRaws = new int[numChannels][(data.length - offsetNdx)/numChannels + 1];
		Long[] bstSampleTimes = new Long[(data.length - offsetNdx)/numChannels + 1];
		int[] bstSampleIds = new int[(data.length - offsetNdx)/numChannels + 1];

		int[][] burstSampleTempRaws = new int[numChannels][(data.length - offsetNdx)/numChannels + 1];
		Long[] sampleTimes = new Long[(data.length - offsetNdx)/numChannels + 1];
		int[] sampleIds = new int[(data.length - offsetNdx)/numChannels + 1];
		
		arrayNdx = offsetNdx;
		channelNdx = 0;
		sampleNdx = 0;
		bstSampleNdx = 0;
		int timeChanges = 0;
		
		while (arrayNdx < data.length) {
			Boolean errantF7 = false;
			int curInt = data[arrayNdx];
			int fingerprint = 0;
			Boolean isBurstingEvent = false;
			fingerprint = curInt;
			// The top byte of the word identifies events (0xF7) and errors (0xF6).
			fingerprint = (fingerprint >> 24) & 0xFF;
			if (fingerprint == 0xF7) {// This is an event 
				RuskinEvent event = parseEvent(data);
				if (event != null) {
					//this is the value of the change
					long timeChange = event.getTime() - currentTime;

					switch (event.getL2Event()) {
					case TIME:
						// A time event sets the clock only before the first sample of the whole
						// file.
						if (sampleCount == 0) {
							currentTime = event.getTime();
						} 
						break;
					case BST_START:
					case WAVE_START:
						// Not enough data left for a whole burst: leave it for the next chunk
						if((data.length-arrayNdx) < burstingCount * numChannels  && !isLastChunk) {
							errantF7 = true;
							arrayNdx = arrayNdx - 2;
							break;
						}
						currentTime = event.getTime();
						
						int bstCountNdx = 0;

						// Bursts are numbered from 1, and every word of this burst gets this
						// number as its id.
						bstEventIndex++;
						ArrayList<Integer> pressValuesPerBurst = new ArrayList<Integer>();
						// Reads up to burstingCount samples of numChannels words each, or until
						// the chunk runs out.
						while (bstCountNdx < burstingCount && arrayNdx < data.length) {
							if(data.length > arrayNdx) {
								int curIntBst = data[arrayNdx];
								fingerprint = curIntBst;
								fingerprint = (fingerprint >> 24) & 0xFF;
								if (fingerprint == 0xF7) { //This is an event within a burst
									RuskinEvent eventBst = parseEvent(data);
									if (eventBst != null) {
										switch (eventBst.getL2Event()) {
										case BST_START:
										case WAVE_START:
											// roll array index back
											arrayNdx = arrayNdx - 2;
											isBurstingEvent = true;
											events.add(event);
											break;
										default:
											// Any other event inside a burst records a gap, moves
											// the clock to its time and goes on with the next word
											// without storing the event words as data.
											events.add(eventBst);
											timeBreaks.add(new Break(currentTime, eventBst.getTime()));
											currentTime = eventBst.getTime();
											continue;
										}
									}
								}
								
								if(isBurstingEvent) {
									break;
								}

								// An error word is recorded but still stored below as a channel
								// value, because parseError doesn't move the cursor.
								if (fingerprint == 0xF6)
								{
									RuskinError error = parseError(data);
									
									if (error != null) {
										errors.add(error);
									}
								}
								
								burstSampleTempRaws[channelNdx][bstSampleNdx] = curIntBst;
								bstSampleTimes[bstSampleNdx] = currentTime;
								bstSampleIds[bstSampleNdx] = bstEventIndex;
								if (channelNdx == pressureChannelIndex) {
									pressValuesPerBurst.add(curIntBst);
								}
								
								// The first sample of each burst fills the regular sample for
								// every channel except pressure, which gets the burst average
								// instead.
								if(bstCountNdx == 0) {
									if((channelNdx != pressureChannelIndex)) {
										sampleTempRaws[channelNdx][sampleNdx] = curIntBst;
										sampleTimes[sampleNdx] = currentTime;
										sampleIds[sampleNdx] = sampleCount;
									}
								}

								arrayNdx ++;
								channelNdx ++;
								if (channelNdx == numChannels) {
									// if new sample, channel index must reset
									//fingerprint the higher sampling frequency samples									
									if(samplingPeriod == SubSecondPeriod.SIXHZ.getPeriod()) {
										// In this mode one step in three is 1 ms shorter, so three
										// steps add 3*samplingPeriod - 1.
										if(bstCountNdx%3 == 0) {
											currentTime = currentTime + samplingPeriod - 1;
										} else {
											currentTime += samplingPeriod;
										}
									} else if(samplingPeriod == SubSecondPeriod.THREEHZ.getPeriod()) {
										if(bstCountNdx%3 == 0) {
											// In this mode one step in three is 1 ms longer, so
											// three steps add 3*samplingPeriod + 1.
											currentTime = currentTime + samplingPeriod + 1;
										} else {
											currentTime += samplingPeriod;
										}

									} else {
										currentTime += samplingPeriod;
									}
									bstCountNdx ++;
									bstSampleNdx++;
									channelNdx = 0;
								}
							} else {
								break;
							}
						}
						// Averages the pressure words collected over the burst into the single
						// regular sample for this burst.
						if (pressureChannelIndex >= 0) {
							int pressAverage = StandardDeviation.calculateAverage(pressValuesPerBurst);
							sampleTempRaws[pressureChannelIndex][sampleNdx] = pressAverage;
						}
						// The regular sample is stamped with the burst start time rather than the
						// advanced clock.
						sampleTimes[sampleNdx] = event.getTime();
						sampleIds[sampleNdx] = sampleCount;
						pressValuesPerBurst.clear();
						pressValuesPerBurst = null;
						sampleNdx++;
						sampleCount ++;
						break;
					}
					
					// The event was already added, and the outer loop must now read the next burst
					// start.
					if(isBurstingEvent) {
						continue;
					}
					
					if(!errantF7) {
						events.add(event);
						
						// An event later than the clock opens a gap and moves the clock forward,
						// but a STOP event never does; timeChanges is reset after each data word,
						// so only events that come back to back widen the same gap.
						if(event.getTime() > currentTime && event.getL2Event() != L2Event.STOP) {
							debugLogger.trace("Errant event time (fingerprint): updating current time based on event by " + 
									timeChange + " milliseconds");

							if(timeChanges == 0) {
								timeBreaks.add(new Break(currentTime, event.getTime()));
							} else {
								Break lastBreak = timeBreaks.get(timeBreaks.size()-1);
								timeBreaks.remove(timeBreaks.size()-1);
								timeBreaks.add(new Break(lastBreak.getStart(), event.getTime()));
							}
							timeChanges++;
							currentTime = event.getTime();
						}
					} else {
						// The burst didn't fit in this chunk, so the rest is saved for the next
						// chunk and parsing stops.
						handleChunkCutOff(data);
						break;
					}
				} else {
					if (arrayNdx < data.length) {
						// The time word could not be read, so the event's words are skipped.
						arrayNdx += (L2Event.getForHex(curInt) == L2Event.RUNTIME) ? 4 : 2;
					}
					continue;
				}
			} else {
				
				//At the start of a sample, check that enough values remain, break if not
				if(channelNdx == 0 && ((data.length-arrayNdx) < numChannels || 
						( (samplingPeriod == SubSecondPeriod.SIXHZ.getPeriod()) && (sampleCount % 6 == 0) && (data.length-arrayNdx) < 6*numChannels) ||
						( (samplingPeriod == SubSecondPeriod.THREEHZ.getPeriod()) && (sampleCount % 3 == 0) && (data.length-arrayNdx) < 3*numChannels)) ) {
					handleChunkCutOff(data);
					break;
				}
				
				//Check for errors
				fingerprint = curInt;
				fingerprint = (fingerprint >> 24) & 0xFF;
				// The error word is recorded and still stored as the channel value, because
				// parseError doesn't move the cursor.
				if(fingerprint == 0xF6) {
					RuskinError error = parseError(data);
					if (error != null) {
						errors.add(error);
					}
				}
				
				sampleTempRaws[channelNdx][sampleNdx] = curInt;
				sampleTimes[sampleNdx] = currentTime;
				
				sampleIds[sampleNdx] = sampleCount;
				arrayNdx ++;
				channelNdx ++;  // to move to the next value
				if (channelNdx == numChannels) {
					 // if new sample, channel index must reset
					if(samplingPeriod == SubSecondPeriod.SIXHZ.getPeriod()) {
						// This path times by the chunk-local sampleNdx, while the burst path uses
						// the count within the burst.
						if(sampleNdx%3 == 0) {
							currentTime = currentTime + samplingPeriod - 1;
						} else {
							currentTime += samplingPeriod;
						}
					} else if(samplingPeriod == SubSecondPeriod.THREEHZ.getPeriod()) {
						if(sampleNdx%3 == 0) {
							currentTime = currentTime + samplingPeriod + 1;
						} else {
							currentTime += samplingPeriod;
						}

					} else {
						currentTime += samplingPeriod;
					}
					
					sampleNdx ++;
					sampleCount ++;
					channelNdx = 0;
				}
				timeChanges = 0;
			} 
		}
		
		// Each channel's raw word arrays are converted to values by that channel's calibration.
		double[][] measuredValues = new double[numChannels][];
		double[][] burstMeasuredValues = new double[numChannels][];
		ICalibration calibration;
		
		for (int idx = 0; idx < numChannels; idx++) {
			calibration = mChannels[idx].getCalibration();
			// A calibration with an unknown type takes the channel's type before it computes
			// values.
			if(calibration.getType().getKey().equals(L2ChannelKeyEnum.UNKNOWN.getKey())) {
				calibration.setType(mChannels[idx].getType());
			}
			measuredValues[idx] = ((AbstractL2Calibration) calibration).computeValueFromInt(sampleTempRaws[idx]);
			burstMeasuredValues[idx] = ((AbstractL2Calibration) calibration).computeValueFromInt(burstSampleTempRaws[idx]);
		}
		
		// Add sample fields
		for(int idx = 0; idx < numChannels; idx++) {
			// Loops channel by channel, so each sample gets its values in channel order; the first
			// channel creates the SampleData and counts it in actualNumberOfSamples.
			if(sampleNdx != 0) {
				for(int ndx = 0; ndx < sampleNdx; ndx++) {
					Double measuredValue = measuredValues[idx][ndx];
					Double voltageRatio = toVoltageRatio(sampleTempRaws[idx][ndx]);
					int id = sampleIds[ndx];
					long tstamp = sampleTimes[ndx];
					SampleData sample = sampleDataMap.get(id);
					if(sample == null) {
						sample = new SampleData(tstamp);
						sampleDataMap.put(id, sample);
						actualNumberOfSamples++;
					}
					sample.addMeasuredValue(measuredValue);
					sample.addVoltageRatioValue(voltageRatio);
				}
			}
			
			// Burst values use the same channel-ordered appending, keyed by burst sample index
			// within this chunk.
			if(bstEventIndex != 0) {
				if(bstSampleNdx != 0) {
					for(int ndx = 0; ndx < bstSampleNdx; ndx++) {
						Double measuredValue = burstMeasuredValues[idx][ndx];
						int key = ndx;
						long tstamp = bstSampleTimes[ndx];
						SampleData bstSample = burstSampleDataMap.get(key);
						if(bstSample == null) {
							bstSample = new SampleData(tstamp);
							burstSampleDataMap.put(key, bstSample);	
						}
						bstSample.addMeasuredValue(measuredValue);
					}
				}
			}
		}
		
		
		if(initialBinSize == 1) { // No down-sampling
			// Without down-sampling, each sample of this chunk becomes one thumbnail point, in
			// parse order.
			for(int ndx = 0; ndx < sampleNdx; ndx++) {
				downSampledDataMap.put(downSampledDataMap.size(), sampleDataMap.get(sampleIds[ndx]));
			}
		} else { // Down-sampling to 2000 bins
		
			for(int i = 0; i < sampleNdx; i++) {
				// Create bins
				if(binSampleDataMap.size() < binSize) {
					binSampleDataMap.put(binSampleDataMap.size(), sampleDataMap.get(sampleIds[i]));
				}
				if(binSampleDataMap.size() == binSize) {
					numOfPopulatedBins ++;
					
					// Calculate new bin values
					downSampledDataMap.put(downSampledDataMap.size(), calculateMinBinValues(binSampleDataMap));
					downSampledDataMap.put(downSampledDataMap.size(), calculateMaxBinValues(binSampleDataMap));
					
					binSampleDataMap.clear();
					
					// Lowers the bin size at most once, when the rest fits exactly; for example,
					// 9990 samples gives initialBinSize 5, and after 1990 bins 40 samples remain,
					// which fill the last 10 bins of 4 exactly.
					Integer remainingSamples = numberOfSamples - (numOfPopulatedBins*initialBinSize);
					
					// Shrink the bin size once if the remaining samples divide evenly into the remaining bins
					if(binSize == initialBinSize // Check to make sure that it's the first time it's resizing
							&& (remainingSamples % (initialBinSize-1)) ==  0
							&& ((totalNumOfBins-numOfPopulatedBins)*(initialBinSize-1)) == remainingSamples) {
						binSize--;
					}
				}
				
			}
		}
		
		// Write last leftover
		if (isLastChunk && bstEventIndex != 0 ) { // Bursting
			if(burstSampleDataMap.size() > 0 && bstSampleNdx != 0) {
				downSampledDataMap.put(downSampledDataMap.size(), burstSampleDataMap.get(bstSampleNdx-1));
			}
		} else if (isLastChunk && initialBinSize > 1) { // Continuous sampling
			if (sampleDataMap.size() > 0 && sampleNdx != 0) {
				downSampledDataMap.put(downSampledDataMap.size(), sampleDataMap.get(sampleIds[sampleNdx-1]));
			}
		}
		
		// Write to DB
		writeThumnailSamplesToDB();
		writeSamplesToDB();
		writeEventsToDB();
		writeErrorsToDB();
	}
	
	/**
	 * Returns a sample with the largest value of each channel in the bin
	 * 
	 * @return maxSample, or null if the bin is empty
	 */ 
	private SampleData calculateMaxBinValues(HashMap<Integer, SampleData> binSampleDataMap) {
		// The timestamp comes from the bin's first sample; for each channel (1-based for
		// getMeasuredValue) it scans keys 0..size-1 and keeps the largest value.
		SampleData maxSample = new SampleData(binSampleDataMap.get(0).getTstamp());
		SampleData currentMaxSample;
		
		if(binSampleDataMap == null || binSampleDataMap.size() == 0) return null; // No samples available
		
		for(int idx = 1; idx <= numChannels; idx++) {
			currentMaxSample = binSampleDataMap.get(0);
			for(int ndx = 1; ndx < binSampleDataMap.size(); ndx++) {
				if(binSampleDataMap.get(ndx).getMeasuredValue(idx) > currentMaxSample.getMeasuredValue(idx)) {
					currentMaxSample = binSampleDataMap.get(ndx);
				}
			}
			maxSample.addMeasuredValue(currentMaxSample.getMeasuredValue(idx));
		}
		return maxSample;
	}
	
	/**
	 * Returns a sample with the smallest value of each channel in the bin
	 * 
	 * @return minSample, or null if the bin is empty
	 */ 
	private SampleData calculateMinBinValues(HashMap<Integer, SampleData> binSampleDataMap) {
		// The timestamp comes from the bin's first sample; for each channel (1-based for
		// getMeasuredValue) it scans keys 0..size-1 and keeps the smallest value.
		SampleData minSample = new SampleData(binSampleDataMap.get(0).getTstamp());
		SampleData currentMinSample;
		
		if(binSampleDataMap == null || binSampleDataMap.size() == 0) return null; // No samples available
		
		for(int idx = 1; idx <= numChannels; idx++) {
			currentMinSample = binSampleDataMap.get(0);
			for(int ndx = 1; ndx < binSampleDataMap.size(); ndx++) {
				if(binSampleDataMap.get(ndx).getMeasuredValue(idx) < currentMinSample.getMeasuredValue(idx)) {
					currentMinSample = binSampleDataMap.get(ndx);
				}
			}
			minSample.addMeasuredValue(currentMinSample.getMeasuredValue(idx));
		}

		return minSample;
	}
	
	/**
	 * Divides a raw word by the logger's full scale; a raw value of half full scale gives 0.5.
	 */
	public static Double toVoltageRatio(int v) {
		return new Double((double) v / (double) DataSize.L2_FULLSCALE.intValue());
	}
	
	private void writeSamplesToDB() {
		// Each map is inserted only if it holds something, so chunks with no data write no rows.
		if(sampleDataMap.size() > 0) newSQLManager.insertSampleDataMap(sampleDataMap);
		if(burstSampleDataMap.size() > 0) newSQLManager.insertBurstSampleDataMap(burstSampleDataMap);
	}
	
	private void writeThumnailSamplesToDB() {
		if(downSampledDataMap.size() > 0) newSQLManager.insertThumnailSampleDataMap(downSampledDataMap);
	}
	
	/**
	 * Stores each event's hex code, time and one-based sample index; because events is cleared
	 * after each chunk, each event is written once.
	 */
	private void writeEventsToDB() {
		List<Event> dbEvents = new ArrayList<Event>();
		for (RuskinEvent event : events) {
			dbEvents.add(new Event(event.getL2Event().getHexValue(), event.getTime(), event.getSampleIndex()));
		}
		newSQLManager.insertEvents(dbEvents);
	}
	
	private void writeErrorsToDB() {
		List<com.jalrivio.ruskin.database.sqlite.Error> dbErrors = new ArrayList<com.jalrivio.ruskin.database.sqlite.Error>();
		for (RuskinError error : errors) {
			dbErrors.add(new com.jalrivio.ruskin.database.sqlite.Error(error.getL2Error().getHexValue(), error.getTime(), error.getSampleIndex(), error.getChannelIndex()));
		}
		newSQLManager.insertErrors(dbErrors);
	}

	/**
	 * Expects the cursor on an event word, with its time in the next word; on success it moves
	 * past the event and returns it tagged with the one-based index of the next sample.
	 */
	private RuskinEvent parseEvent(int[] data) {
		if (arrayNdx >= data.length) {
			debugLogger.warn("File has timestamp as last value - terminating reader");
		}
		// If the event word is the last word of the chunk, its time is in the next chunk, so the
		// word goes to leftovers.
		if(arrayNdx == data.length-1){
			handleChunkCutOff(data);
			return null;
		}
		L2Event event = L2Event.getForHex(data[arrayNdx]);
		// An unknown code means this 0xF7 word is not an event; the caller then skips words.
		if (event == null) {
			debugLogger.trace("Found a 0xF7 that may actually be a value "
					+ arrayNdx);
			return null;
		}
		long eventTime = 0;
		try {
			eventTime = L2HexUtilities
					.rawIntTimeToLong(data[arrayNdx + 1]);
		} catch (Exception e) {
			debugLogger.error(e.getMessage());
			return null;
		}

		switch (event) {
		case RUNTIME:
			// a runtime event spans four values; fewer remaining means a cutoff
			if (arrayNdx + 3 > data.length - 1) {
				handleChunkCutOff(data);
				return null;
			}
			arrayNdx += 4;
			break;
		default:
			arrayNdx += 2;
			break;
		}
		return new RuskinEvent(eventTime, event, sampleCount+1);
	}
	
	/**
	 * Looks up the error code at the cursor without moving it, so the caller still stores that
	 * word as a channel value; it returns null for an unknown code.
	 */
	private RuskinError parseError(int[] data) {
		if (arrayNdx >= data.length) {
			debugLogger.warn("File has timestamp as last value - terminating reader");
		}
		
		L2Error error = L2Error.getForHex(data[arrayNdx]);		
		if (error == null) {
			debugLogger.trace("Found a 0xF6 that may actually be a value "
					+ arrayNdx);
			return null;
		}
		//need to add 1 to channelNdx and sampleCount because they are 0-based
		return new RuskinError(currentTime, error, sampleCount+1, channelNdx+1);
	}
	
	/**
	 * Saves every word from the cursor to the end into leftovers and moves the cursor to the end,
	 * so the parsing loops stop.
	 */
	private void handleChunkCutOff(int[] data) {
		for(int i = arrayNdx; i < data.length; i++) {
			leftovers.add(data[i]);
		}
		arrayNdx = data.length; 
	}
}
