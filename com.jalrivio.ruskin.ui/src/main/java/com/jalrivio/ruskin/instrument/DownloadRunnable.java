/*
 * Downloads a logger's memory, turns it into a dataset, writes that dataset to a file and, under
 * calibration command-line flags, uploads it to a database. run waits for the instrument's
 * download to reach 100 percent and calls finishDownload. It then calls
 * generateDatasetFromInstrument, which fetches the memory image and fills the dataset, and waits
 * until another thread gives the dataset a file name. Next it writes either a hex file plus
 * compensation and derived channels, or generic-card ASCII. The fields hasGenericCard and
 * genericCardLoggerData are set during generation and read later by run. dbw exists only once an
 * upload has begun.
 */
package com.jalrivio.ruskin.instrument;

import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRCommonUtilities;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.logger.HWLoggerModel;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.actions.RecentFileUtility;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.IDatasetRegistry;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.filewriters.GenericCardASCIIDataWriter;
import com.jalrivio.ruskin.data.filewriters.HexFileDataWriter;
import com.jalrivio.ruskin.data.io.HexUtils;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.data.twr.Waves;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;

import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * Downloads a file from an instrument. Call run.
 *
 */
public class DownloadRunnable implements Runnable{
	
	private Logger debugLogger = Log4JLogger.getClientLogger();
	/**
	 * Preference store that supplies the atmospheric pressure and water density floats applied to
	 * datasets without a generic card.
	 */
	protected IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();
	
	ClientLoggerModel instrument;
	RuskinDataset dataset;
	/**
	 * Starts at -1, then holds the whole-number download percentage and later the upload
	 * percentage; each of the two polling loops in run ends on this value.
	 */
	private int progress;
	ProgressBar bar;
	Display display;
	/**
	 * Begins at Integer.MAX_VALUE and is set to Integer.MIN_VALUE when an instrument exception
	 * ends run.
	 */
	private Integer secondsremaining;
	
	private boolean fullspeed,fullMemory, openFile;
	/**
	 * These recorded times and state go into the dataset in place of the instrument's current
	 * settings.
	 */
	private LocalDateTime originalStartTime, originalEndTime;
	private RBRInstrumentState originalInstrumentState; 
	/**
	 * Set to true during generation when any instrument channel has the GENERIC key; it then picks
	 * the ASCII writer and skips finishing and dataset registration.
	 */
	Boolean hasGenericCard = false;
	String genericCardLoggerData = null;
	/**
	 * Null unless the upload path has started, so the failure handlers stop an upload only when
	 * one exists.
	 */
	DatabaseWriter dbw;
	
	public static final String DOWNLOAD_IN_PROGRESS = "Download in progress";
	public static final String READING = "Reading";
	public static final String APPROXIMATELY = "Approximately";
	public static final String REMAINING = "Remaining";	
	public static final String COMPLETING_TRANSFER = "Completing transfer";
	public static final String PROCESSING_DATA = "Processing data";
	
	/**
	 * 
	 * @param logger - Instrument to download from
	 * @param dataset - object to write data to
	 * @param fullspeed - stored, currently unused
	 * @param openFile - open file after download finishes
	 */
	public DownloadRunnable(ClientLoggerModel logger, RuskinDataset dataset, boolean fullspeed,
							boolean fullMemory, boolean openFile, LocalDateTime originalStartTime, LocalDateTime originalEndTime,
							RBRInstrumentState originalInstrumentState){
		this.instrument = logger;
		this.dataset = dataset;
		this.progress = -1;
		this.fullspeed = fullspeed;
		this.secondsremaining = Integer.MAX_VALUE;
		this.fullMemory = fullMemory;
		this.openFile = openFile;
		this.originalStartTime = originalStartTime;
		this.originalEndTime = originalEndTime;
		this.originalInstrumentState = originalInstrumentState;
	}
	
	
	public void run(){
		try{

			// Upload progress is set to 1.0 before the download finishes when any of the three
			// calibration flags is set and upload is enabled.
			if ((CommandLine.getSingleton().isSet(CommandLine.TCAL) || 
					CommandLine.getSingleton().isSet(CommandLine.TCALSERVER) || 
					CommandLine.getSingleton().isSet(CommandLine.TCALFACTORY) ) && instrument.isUploadEnabled()){
				instrument.setUploadProgress(1.0);
			}
			// Polls once a second; the progress is truncated to int, so 99.9 keeps waiting and the
			// loop ends at 100 or more.
			while ((progress = (int)(instrument.getDownloadProgress()*1.0))<100){
				Thread.sleep(1000);
			}
			
			instrument.finishDownload();
		
		// Must follow finishDownload, because generation pulls the memory image with
		// transferDownload.
		generateDatasetFromInstrument();

		// wait until a file name has been chosen for the dataset
		while (dataset.getFilename()==null){
			// The file name is supplied from elsewhere; there is no timeout, so only an interrupt
			// ends this wait early.
			Thread.sleep(250);
		}

		try {
			if (!hasGenericCard){
				(new HexFileDataWriter(dataset.getFilename(),dataset)).writeData();
				// Compensation and channel derivation run only after the hex writer returns, and
				// generic-card datasets never reach this step.
				finishGenerateDatasetFromInstrument();
			}
			else{
				(new GenericCardASCIIDataWriter(dataset.getFilename(),dataset,genericCardLoggerData)).writeData();
			}
			
			if ((CommandLine.getSingleton().isSet(CommandLine.TCAL) || 
					CommandLine.getSingleton().isSet(CommandLine.TCALSERVER) ||
					CommandLine.getSingleton().isSet(CommandLine.TCALFACTORY))&& instrument.isUploadEnabled() ){
				dbw = new DatabaseWriter();
				
				instrument.setUploadProgress(1.0);
				instrument.enableUpload();
				dbw.startLoggerDataUpload(dataset);
			
				// Cancellation is checked before progress is read, so a cancelled upload is
				// stopped at once; progress is rounded up, so an upload at 99.2 percent counts as
				// 100 and ends the loop.
				while (true){
					if (instrument.isUploadCancelled()){
						dbw.stopUpload();
						break;
					}
					
					progress = (int) Math.ceil(dbw.getUploadProgress());
					
					instrument.setUploadTimeRemaining(dbw.getUploadTimeRemaining());
					
					debugLogger.error(progress);
					
					instrument.setUploadProgress(dbw.getUploadProgress());
					if (progress >= 100){
						break;
					}
					Thread.sleep(1000); 
				}
						
				// Upload progress is reset to 0.0 whether the upload finished or was cancelled;
				// immersions are created only for a finished one.
				instrument.setUploadProgress(0.0);
				if(!instrument.isUploadCancelled()){
					createImmersion();
				}
				
			}
				
		} 
		catch (IOException e) {
			// A failed write is logged and the recent-file list and dataset registration below
			// are skipped.
			debugLogger.error("ouch - " + e.getMessage());
			return;
		}
		
		// Reached only when writing succeeded, including after a cancelled upload.
		RecentFileUtility.updateRecentFiles(dataset.getFilename());
		
		// Only datasets without a generic card, and only when openFile was requested, are added to
		// the dataset registry.
		if (!hasGenericCard){
			if (openFile){
				IDatasetRegistry.INSTANCE.addDataset(dataset);		
			}
		}
		}
		catch (InterruptedException i){
			// An interrupt, during any sleep, stops the download and any started upload, and
			// leaves the file steps that remain undone.
			debugLogger.warn("interrupted - stopping download");
			try {
				instrument.stopDownload();				
				if(dbw!=null) dbw.stopUpload();
			} catch (RBRInstrumentException ie) {
				debugLogger.warn(ie.getMessage());
			}
			
		}
		catch (RBRInstrumentException r){
			// Instrument exceptions are logged and marked in secondsremaining, and the download and
			// any upload already started are stopped.
			debugLogger.error(r.getSeverity() + " problem with download");
			secondsremaining = Integer.MIN_VALUE;
			try {
				instrument.stopDownload();
				if(dbw!=null) dbw.stopUpload();
			} catch (RBRInstrumentException ie) {
				debugLogger.warn(ie.getMessage());
			}
		}
		catch (Exception e){
			
			// Catches everything else, such as a NumberFormatException from parsing a serial ID,
			// with the same stop steps as above.
			debugLogger.error("download failed: " + e.getMessage());
			try {
				instrument.stopDownload();
				if(dbw!=null) dbw.stopUpload();
			} catch (RBRInstrumentException ie) {
				debugLogger.warn(ie.getMessage());
			}
			
		}
		
	}
	
/**
 * Finds the logger's database ID from its serial number and returns early if the logger is
 * unknown. For each temperature channel index it then looks for an immersion spanning the logging
 * start and end. If none exists it creates one with the bath and SPRT IDs, and re-queries to
 * confirm and log the result.
 */
protected void createImmersion() throws RBRFatalException, RBRErrorException, RBRWarningException {
		
		Integer loggerID = dbw.getLoggerIDfromDB(Integer.parseInt(instrument.getSerialID()));
		
		if(loggerID == null){
			debugLogger.error("Logger not found in database. Not creating immersion");
			return;
		}
		
		Integer[] tempChannels = dbw.getChannelIndex(ChannelKeyEnum.TEMPERATURE.getKey(),loggerID);

		//TODO refactor this to loop through each channel and check for a lab name
		Integer bathID = dbw.getBathIDfromDB(instrument.getBathName());
		
		// the SPRT name ends with the last character of the bath name
		String sprtName = "Sprt" + instrument.getBathName().substring(instrument.getBathName().length() - 1);
		// For a bath name such as "Bath3" the SPRT name becomes "Sprt3".
		Integer sprtID  = dbw.getSprtIDfromDB(sprtName);
		
		Integer immersionID = null;

		// These are the instrument's current logging times, not the original times stored in the
		// dataset, converted to milliseconds in the default time zone.
		Long start = instrument.getLoggingStartTime().toDateTime().getMillis();
		Long end = instrument.getLoggingEndTime().toDateTime().getMillis();
		
		debugLogger.info("Checking for immersions...");
		
		for (int i = 0; i < tempChannels.length; i++){
			
			immersionID = dbw.getImmersionID(loggerID, tempChannels[i], start, end);
			
			if(immersionID == null){

				debugLogger.info("No immersion for channel " + tempChannels[i] + " ..... creating one");
				
				dbw.createImmersion(loggerID, tempChannels[i], bathID, sprtID, start, end);

				// Re-querying is the only check that the create call took effect.
				immersionID = dbw.getImmersionID(loggerID, tempChannels[i], start, end);

				if(immersionID == null){
					debugLogger.info("Failed to create immersion for channel " + tempChannels[i]);
				}
				else{
					debugLogger.info("Created immersion " + immersionID + " for channel " + tempChannels[i]);
				}
			}
			else {
				
				debugLogger.info("Immersion " + immersionID + " already created for channel " + tempChannels[i]);
			}
		}
		
		debugLogger.info("Finished checking for and adding immersions.");
	
	}


	/**
	 * Transfers the memory image and checks its header checksum, then stores the image as ints. It
	 * copies deployment metadata, channels and calibrations into the dataset and decides whether a
	 * generic card is present. For a generic card it reads its data with a second transfer;
	 * otherwise it converts the integer image into data.
	 */
	public void generateDatasetFromInstrument() throws RBRFatalException, RBRErrorException, RBRWarningException {
		HWLoggerModel m = instrument.getDeploymentModel();
		
		//Collect byte array data from the instrument
		byte[] imageBytes = instrument.transferDownload();
	
		//Test if this is a valid memory image by checking its header for
		//a checksum.
		Integer headerlength = m.getMemoryHeaderLength();
		
		debugLogger.info("Checking memory for valid header");
		// A short image gets headerlength zero bytes prepended; with a header of 4 and an image of
		// 2 bytes the result is 6 bytes, four zeros followed by the two image bytes.
		if (imageBytes.length < headerlength ){
			debugLogger.error("Memory image size is smaller than header size");
			byte[] newImageBytes = new byte[imageBytes.length + headerlength];
			for (int i = 0; i < newImageBytes.length; i++){
				if (i < headerlength){
					newImageBytes[i] =0;
				}
				else{
					newImageBytes[i] =imageBytes [i-headerlength];
				}
			}
			imageBytes = new byte[newImageBytes.length];
			for (int i = 0; i < imageBytes.length; i++){
				
				imageBytes[i] = newImageBytes[i];
			}
			debugLogger.error("Added place holder for header");
		}
		else{

			// The first headerlength-1 bytes, masked to 0..255, form the header text, and the last
			// header byte holds the stored checksum.
			char[] memoryHeaderChars = new char[headerlength-1];

			for (int i = 0; i < memoryHeaderChars.length; i++){
				memoryHeaderChars[i] = (char)(imageBytes[i] & 0xFF);
			}

			debugLogger.info("FILE CHECKSUM: " + (imageBytes[headerlength-1] &0xFF));
			char acquredCheckSum = (char)(imageBytes[headerlength-1] & 0xFF);

			try{
				
				// A mismatch prepends zero bytes exactly as for a short image; an exception from
				// the checksum is only logged, leaving the image as transferred.
				if (RBRCommonUtilities.calculateCheckSum(memoryHeaderChars) != acquredCheckSum){
					debugLogger.error("Checksum did not match calculated checksum");
					byte[] newImageBytes = new byte[imageBytes.length + headerlength];
					
					for (int i = 0; i < newImageBytes.length; i++){
						if (i < headerlength){
							newImageBytes[i] =0;
						}
						else{
							newImageBytes[i] =imageBytes [i-headerlength];
						}
					}
					imageBytes = new byte[newImageBytes.length];
					for (int i = 0; i < imageBytes.length; i++){
						
						imageBytes[i] = newImageBytes[i];
					}
					debugLogger.error("Added place holder for header");
				}else{
					debugLogger.info("Checksum matched calculated checksum....header ok.");
				}

			}
			catch (Exception e){
				debugLogger.error(e.getMessage());
			}
		}

		// The image is stored before any metadata.
		int[] intMemoryImage = HexUtils.bytearray2intarray(imageBytes);
		dataset.setMemoryImage(intMemoryImage);
		
		//Load up data from the deployment model into the dataset.
		dataset.setLoggerModel(m.getModel());
		dataset.setLoggerFirmware(m.getFirmwareVersion());
		// A non-numeric serial ID throws NumberFormatException here and aborts the run through the
		// general handler.
		dataset.setLoggerSerial(Integer.parseInt(m.getSerialID()));
		dataset.setLoggerMemoryType(m.getMemoryType());

		dataset.setHostTime(new LocalDateTime());
		dataset.setLoggerTime(instrument.getTime());

		dataset.setLoggingStart(originalStartTime);
		dataset.setLoggingEnd(originalEndTime);
		
		dataset.setSimulated(m.isSimulated());

		// 6 Hz profiling fixes the sample period at 166 ms, about one sixth of a second, whatever
		// period is configured.
		if (m.is6HzProfilingEnabled()){
			dataset.setProfiling(true);
			dataset.setSamplePeriod(new Duration(166));
		}
		else {
			dataset.setProfiling(false);
			dataset.setSamplePeriod(m.getLoggingSamplingPeriod());
		}

		dataset.setNBytesInMemoryHeader(m.getMemoryHeaderLength());

		String logMode = "Invalid state";
		logMode = originalInstrumentState.getEnglishMessage();
		dataset.setMode(logMode);
		// Averaging text is set only for instruments that support averaging, as the duration in
		// seconds or "0 seconds" when disabled; otherwise it stays unset.
		if (instrument.hasAveraging()){
			if (instrument.isAveragingEnabled()){
				dataset.setAveraging(instrument.getAveragingDurationInSeconds()+ " seconds");
			}
			else{
				dataset.setAveraging("0 seconds");
			}
		}
	
		if(!m.isThresholdingEnabled()){
			dataset.setLoggerStart("Start of logging");
		}
		else{
			// Greater-than, value 12.5 and channel index 2 give "Above threshold 12.5000 channel
			// 3", since the index is shown one-based.
			Integer thresholding_channel= m.getThresholdingChannelIndex();
			Boolean isGreaterThan = m.getThresholdingWhenGreaterThan();
			Double value = m.getThresholdingValue();
			DecimalFormat df = new DecimalFormat("0.0000");
			String formatted = df.format(value);

			dataset.setLoggerStart((isGreaterThan?"Above threshold ":"Below threshold ") +
					formatted + " channel " + (thresholding_channel + 1));
		}
		
		MeasuredChannel[] channels= m.getInstrumentChannels();
		// Each inductive conductivity channel sets the same coefficients again, so several such
		// channels give the same result as one.
		for(MeasuredChannel i: channels){
			//if inductive conductivity, add correction coefficients
			if(i.getType().getKey().equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey())){
				dataset.setCondCorrCoefficients(m.getCondCorrCoefficients());
			}
		}

		//load calibration coefficients into dataset
		ICalibration[] cals = m.getCalibrationCoefficients();

		// Calibrations are matched to channels by position, so cals needs at least as many entries
		// as channels; keys come out as "1: " plus the calibration name.
		for (int i  = 0; i < channels.length; i ++){
			MeasuredChannel c = channels[i];
		
			c.setKey(Integer.toString(i+1) + ": " + c.getType().getCalibrationName());

			//look for special calibrations, otherwise use generic
			if ( channels[i].getType().equals(ChannelMap.getInstance().get(ChannelKeyEnum.TEMPERATURE.getKey()))){
				c.setCalibration(new TemperatureCalibration(cals[i].getCoefficients()));
			}
			else if(channels[i].getType().equals(ChannelMap.getInstance().get(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey()))){
				c.setCalibration(new RinkoDisolvedOxygenCalibration(cals[i].getCoefficients()));
			}
			else{
				c.setCalibration(new GenericCalibration(cals[i].getCoefficients()));
			}

			dataset.addChannel(c);
		}

		// Wave settings are copied only for instruments with waves, and they also decide whether
		// wave analysis runs when finishing.
		if (m.hasWaves()){

			dataset.setWaveBurstSampleRate(m.getWavesTideWaveSamplingFrequency());
			dataset.setWaveBurstSamplingPeriod(m.getWavesWaveSamplingPeriod().getMillis());
			dataset.setWaveBurstSampleLength(m.getWavesWaveBurstLength());
			dataset.setLoggerHeight(m.getWavesInstrumentHeight().floatValue());

			dataset.setHasWaveData(true);
		}
		
		
		// The generic-card check uses the instrument's own channels, not those of the deployment
		// model.
		MeasuredChannel[] instrumentChannels = instrument.getInstrumentChannels();
		
		for(int i = 0;i<instrumentChannels.length;i++){
			if(instrumentChannels[i].getType().getKey().equals(ChannelKeyEnum.GENERIC.getKey())){
				//this is a logger with a generic card
				hasGenericCard = true;
				break;
			}
		}
		
		//Generic card data is read with a second transferDownload
		if(hasGenericCard){
			// The second transfer holds the card's text; a newline is put after "FET" where it
			// runs into "TIM" or "STP".
			genericCardLoggerData = HexUtils.bytearray2CharString(instrument.transferDownload());
			genericCardLoggerData = genericCardLoggerData.replaceAll("FETTIM", "FET\nTIM");
			genericCardLoggerData = genericCardLoggerData.replaceAll("FETSTP", "FET\nSTP");
		}
		else{
			// Pressure and density are set before int2dataset converts the image.
			dataset.setAtmPressure(dataStore.getFloat("ATMOSPHERIC_PRESSURE_KEY"));
			dataset.setWaterDensity(dataStore.getFloat("DENSITY_KEY"));
			
			dataset.int2dataset(); //Dataset is only converted if not generic card.
		}
		//Set streaming false
		dataset.setIsStreaming(false);
		// Marks the dataset as downloaded rather than live, with a 1000 ms fetching rate.
		dataset.setFetchingRate(new Duration(1000));
		dataset.setIsLive(false);
	}
	
	/**
	 * Called by run only after the hex file is written; compensation runs before channel
	 * derivation, and wave analysis runs last when the instrument has waves.
	 */
	public void finishGenerateDatasetFromInstrument () throws RBRFatalException, RBRErrorException, RBRWarningException{
		HWLoggerModel m = instrument.getDeploymentModel();
		dataset.performDataCompensation();
		dataset.deriveChannels();
	
		if (m.hasWaves()){
			Waves.analyzeWaveData(dataset);
		}
		
	}
	}
