/*
 * Writes a whole dataset to a text file in one pass. The file starts with a header block: logger
 * model, firmware and serial, the logger times, the sample period and the channel count, then one
 * calibration line per measured channel and the deployment settings. Next come two column-heading
 * rows, then one fixed-width row per sample giving date and time, each measured channel value, and
 * each derived channel value except significant wave height. writeData drives the whole sequence
 * through the inherited write, flush and close, using the inherited dataset, filename and
 * debugLogger.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.DerivedChannel;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.eclipse.jface.preference.IPreferenceStore;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Writes data to the file in the HEX text format
 * required by RBR software.
 * 
 * Use writeData() to store the whole IDataset object in the file;
 * the writer is flushed and closed afterwards.
 */
public class TideFileDataWriter extends AbstractRBRFileDataWriter {
	
	private static final int VALUE_PRECISION = 4;
	private static final SimpleDateFormat dateFrmtr = new SimpleDateFormat("yyyy/MM/dd");
	private static final SimpleDateFormat timeFrmtr = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Matches the length of a "yyyy/MM/dd HH:mm:ss" timestamp and of the "Date           Time"
	 * heading prefix, so value columns in headings and sample rows start at the same offset.
	 */
	private static final int DATETIME_WIDTH = 19;
	/**
	 * Width of every value and heading column; %s only pads, so a longer value is written in full
	 * and shifts the rest of its row to the right.
	 */
	private static final int VALUE_WIDTH = 10;
	
	/**
	 * Supplies default atmospheric pressure and water density when the dataset has none.
	 */
	protected IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();

	/**
	 * Creates an instance of this class with specified filename and dataset.
	 * 
	 * @param f a filename of file to write in
	 * @param ds an IDataset object to write file with
	 * @throws IOException if problem with writing to file was occurred
	 */
	public TideFileDataWriter(String f, IDataset ds) throws IOException {		
		super(f, ds);
	}

	/**
	 * Writes the whole IDataset object to the file.
	 * Stores all calibration coefficients, logger info,
	 * all channels names, derived and measured, and the 
	 * samples of all channels with timestamps.
	 * 
	 * @throws IOException - if problem with writing to file was occurred
	 */
	@Override
	public void writeData() throws IOException {
		// Everything up to the flush is inside try, so the writer is closed even when the firmware
		// check or a write throws; the exception still propagates and the finish event is skipped.
		try {
		
		int minFirmwareVersion = 
			Activator.getDefault().getPreferenceStore().getInt("MIN_FIRMWARE_VERSION");
		// The minimum is read from preferences; in a JFace preference store an unset int key reads
		// as 0.
		if(dataset.getLoggerFirmware() < minFirmwareVersion){
			String msg = "Cannot write a decent HEX file for such old firmware: " +dataset.getLoggerFirmware();
			debugLogger.error(msg);
			throw new IOException(msg);
		}
		
		// prepare the profile header
		String header = "RBR " + getModifiedModel();
		// A fixed locale keeps the decimal point as '.', e.g. firmware 1.1 gives "1.10" and serial
		// 1234 gives "001234".
		String firmware = String.format(Locale.ENGLISH, "%2.02f", dataset.getLoggerFirmware());
		String serial = String.format(Locale.ENGLISH, "%06d", dataset.getLoggerSerial());
		header = header + " " + firmware  + " " + serial + " "+dataset.getDescriptiveVersion() + "\r\n";
		write(header);
		
		
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yy/MM/dd HH:mm:ss");
		
		write("Host time     " + fmt.print(dataset.getHostTime()) + "\r\n");
		write("Logger time   " + fmt.print(dataset.getLoggerTime()) + "\r\n");
		write("Logging start " + fmt.print(dataset.getLoggingStart()) + "\r\n");
		write("Logging end   " + fmt.print(dataset.getLoggingEnd()) + "\r\n");
		
		// Prints hours:minutes:seconds, each at least two digits and printed even when zero; a
		// 90-second period gives "00:01:30", and fractions of a second are dropped.
		PeriodFormatter pf = new PeriodFormatterBuilder()
		.printZeroAlways()
		.minimumPrintedDigits(2)
		.appendHours()
		.appendSeparator(":")
		.appendMinutes()
		.appendSeparator(":")
		.appendSeconds()
		.toFormatter();
		
		if (dataset.isProfiling()){
			write("Sample period          6Hz profiling\r\n");
		}else{
			write("Sample period          " + pf.print((dataset.getSamplePeriod()).toPeriod()) + "\r\n");
		}	
		
		write("Number of channels =  " + dataset.getMeasuredChannelCount() + ", " + "number of samples =   "  +  dataset.getNSamples() + ", " + "mode: " + dataset.getMode() + "\r\n");
		// The count is zero-padded to two digits and followed by the literal text %9.4f, so three
		// channels give "E03%9.4f".
		String numberOfChannels = "E" + String.format(Locale.ENGLISH,"%02d",dataset.getMeasuredChannelCount());
		write(numberOfChannels + "%9.4f"+"\r\n");
		
		Iterator iter = dataset.getMeasuredChannelIterator(); 
		MeasuredChannel mc = null;
		// Calibration lines are numbered from 1 in iterator order, and each is followed by that
		// channel's unit on the same line.
		int chNum = 1;
		while(iter.hasNext()){
			mc = (MeasuredChannel) iter.next();
			write(mc.getCalibration().formatToHexFile(chNum));
			write(" " + mc.getType().getUnitPlaintext() + "\r\n");
			chNum++;
		}
		
		// conductivity correction
		if (dataset.getCondCorrCoefficients() != null){
			write("Correction to conductivity:");
			DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
			// Seven-digit mantissa and three-digit exponent; after the replacements 12345.0
			// becomes "1.2345000e+004", while a negative exponent such as "e-003" is left
			// unchanged.
			df.applyPattern("0.0000000E000");
			for (Double val : dataset.getCondCorrCoefficients()){
				String doubleFormatted = df.format(val);
				doubleFormatted = doubleFormatted.replace("E", "e");
				// e005 -> e+005
				doubleFormatted = doubleFormatted.replace("e0", "e+0");
				write(" " + doubleFormatted);
			}
			write("\r\n");
		}
		
		//comment 
		if (!dataset.getComment().equals("")){
			write("COMMENT: " + dataset.getComment()+"\r\n");
		}
		// atmospheric pressure 
		if (dataset.getAtmPressure() == null){
			// Pressure and density share one line: the pressure part ends with a comma and the
			// density part ends the line.
			write("Atmospheric pressure "+dataStore.getFloat("ATMOSPHERIC_PRESSURE_KEY")+" dBar, ");
		}else{
			write("Atmospheric pressure "+dataset.getAtmPressure()+" dBar, ");
		}
		// water density 
		if (dataset.getWaterDensity() == null){
			write("water density "+dataStore.getFloat("DENSITY_KEY")+"\r\n");
		}else{
			write("water density "+dataset.getWaterDensity()+"\r\n");
		}
		// latitude 
		write("Latitude "+dataset.getLatitude()+" degrees\r\n");
		
		// memory type
		write("Memory type: " + dataset.getLoggerMemoryType() + "\r\n");
		
		// averaging 
		write("Averaging: " + dataset.getAveraging() + "\r\n");
		
		// wave data
		if (dataset.hasWaveData()){
			write("Wave burst sample rate: " + dataset.getWaveBurstSampleRate()+"Hz\r\n");
			write("Wave burst sampling period: " + pf.print(new Period(dataset.getWaveBurstSamplingPeriod())) + "\r\n");
			write("Wave burst sample length:   " + dataset.getWaveBurstSampleLength()+"\r\n");
			write("Logger height:   " + dataset.getLoggerHeight()+"\r\n");
		}

		// Two heading rows follow, short names first and then units, with each column ten wide
		// plus a space to match the sample rows.
		write("\r\n");
		write("Date           Time");
		
		// write channel 
		for (int i = 0; i < dataset.getMeasuredChannelCount(); i++){
			write(String.format(Locale.ENGLISH, "%10s", dataset.getEngineeringChannel(i).getType().getShortName()) + " ");
		}
		for (int i = 0; i < dataset.getDerivedChannelCount(); i++){
			// Significant wave height is skipped in the names, the units and the sample rows; all
			// three loops must skip it the same way, or the columns shift.
			if (!dataset.getDerivedChannel(i).getType().getKey().equals(ChannelKeyEnum.SIGNIFICANT_WAVE_HEIGHT.getKey())){
				write(String.format(Locale.ENGLISH, "%10s", dataset.getDerivedChannel(i).getType().getShortName()) + " ");
			}
		}
		write("\r\n");
		write("Date           Time");
		for (int i = 0; i < dataset.getMeasuredChannelCount(); i++){
			write(String.format(Locale.ENGLISH, "%10s", dataset.getEngineeringChannel(i).getType().getUnit()) + " ");
		}
		for (int i = 0; i < dataset.getDerivedChannelCount(); i++){
			if (!dataset.getDerivedChannel(i).getType().getKey().equals(ChannelKeyEnum.SIGNIFICANT_WAVE_HEIGHT.getKey())){
				write(String.format(Locale.ENGLISH, "%10s", dataset.getDerivedChannel(i).getType().getUnit()) + " ");
			}
		}		
		write("\r\n");

		// samples
		MeasuredChannel pres = null;
		int nSamples = dataset.getNSamples();
		DerivedChannel derivedChannel = null;
		// One row per sample index. Every measured and derived channel is read at the same index
		// x, so each must hold at least nSamples points.
		for(int x = 0; x < nSamples; x++){
			
			// engineering channels
			for (int i = 0; i < dataset.getMeasuredChannelCount(); i++){
				pres = (MeasuredChannel) dataset.getMeasuredChannel(i);
				// date and time
				if (i == 0){
					//since date and time are the same for all channels
					Date d = new Date(pres.getX(x).longValue());
					// The timestamp comes from channel 0's X value as epoch milliseconds,
					// formatted in the JVM default time zone; "2012/03/04 05:06:07" fills the 19
					// characters exactly.
					write(String.format(Locale.ENGLISH, "%" + DATETIME_WIDTH + "s", dateFrmtr.format(d) + " " + timeFrmtr.format(d)));
				}
				// Four decimals, then padded to ten characters: 12.3456789 becomes "   12.3457".
				String value = String.format(Locale.ENGLISH, "%." + VALUE_PRECISION + "f",
						pres.getY(x));
				write(
						String.format(Locale.ENGLISH, "%" + VALUE_WIDTH + "s", value) + " ");
			}
			
			// derived channels
			for (int i = 0; i < dataset.getDerivedChannelCount(); i++){
				derivedChannel = (DerivedChannel) dataset.getDerivedChannel(i);
				if (!derivedChannel.getType().getKey().equals(ChannelKeyEnum.SIGNIFICANT_WAVE_HEIGHT.getKey())){
					String value = String.format(Locale.ENGLISH, "%." + VALUE_PRECISION + "f",
							derivedChannel.getY(x));
					write(
							String.format(Locale.ENGLISH, "%" + VALUE_WIDTH + "s", value) + " ");
				}			
			}
			write("\r\n");
		}
		
		write("\r\n");
		
		flush();
		} finally {
			close();
		}
		// Reached only after a successful write, once the writer has been closed.
		fireIOProgress(IOProgressEventType.WRITING_FINISHED);
	
		debugLogger.info("HEX File written to: "+filename);	
	}

	/**
	 * For a simulated logger, inserts "_SIM_" before the first hyphen and then removes every
	 * hyphen, so "AB-100" becomes "AB_SIM_100". Such a model must contain a hyphen, because
	 * indexOf returns -1 and substring would then throw.
	 */
	private String getModifiedModel() {
		String model = dataset.getLoggerModel();
		if (dataset.isSimulated()){
			int i1 = model.indexOf("-");
			model = model.substring(0, i1) + "_SIM_" +model.substring(i1);
			model = model.replaceAll("-","");
		}
		return model;
	}

}
