/*
 * Writes a dataset's wave summary as a text file. The header block holds the logger identity,
 * times, sample period, per-channel calibration lines and deployment settings. Its lines differ
 * for an L2Dataset: firmware gets three decimals, there is no host-time line, sub-second periods
 * are written by name, and the wave settings come from the bursting duration and count. After two
 * fixed heading rows, each burst gets one row with its time, a 1-based number, mean depth and the
 * wave height, period and energy statistics. writeData runs once and closes the inherited writer
 * in a finally block.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.L2.common.SubSecondPeriod;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.twr.IBurst;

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
 * Writes wave burst data to the file in the HEX text format
 * required by RBR software.
 * 
 * Use writeData() to store the whole IDataset object in the file;
 * the writer is flushed and closed afterwards.
 */
public class WaveFileDataWriter extends AbstractRBRFileDataWriter {
	
	private static final int VALUE_PRECISION = 4;
	private static final SimpleDateFormat dateFrmtr = new SimpleDateFormat("yyyy/MM/dd");
	private static final SimpleDateFormat timeFrmtr = new SimpleDateFormat("HH:mm:ss");
	private static final int DATETIME_WIDTH = 19;
	/**
	 * Nine-wide columns match the hard-coded heading rows below, where each column is a space plus
	 * nine characters; changing this width misaligns the rows against those headings.
	 */
	private static final int VALUE_WIDTH = 9;
	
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
	public WaveFileDataWriter(String f, IDataset ds) throws IOException {		
		super(f, ds);
	}

	/**
	 * Writes the whole IDataset object to the file.
	 * Stores all calibration coefficients, logger info
	 * and the wave statistics of every burst with timestamps.
	 * 
	 * @throws IOException - if problem with writing to file was occurred
	 */
	@Override
	public void writeData() throws IOException {
		// The firmware check and every write sit inside try, so close runs on failure too; a
		// thrown exception propagates and skips the finish event.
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
		String firmware = "";
		// L2 firmware keeps three decimals (1.234 gives "1.234"), and other datasets keep two (1.1
		// gives "1.10").
		if(dataset instanceof L2Dataset){
			firmware = String.format(Locale.ENGLISH, "%2.03f", dataset.getLoggerFirmware());
		} else {
			firmware = String.format(Locale.ENGLISH, "%2.02f", dataset.getLoggerFirmware());
		}
		String serial = String.format(Locale.ENGLISH, "%06d", dataset.getLoggerSerial());
		header = header + " " + firmware  + " " + serial + " "+dataset.getDescriptiveVersion() + "\r\n";
		write(header);
		
		
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yy/MM/dd HH:mm:ss");
		// L2 datasets get no host-time line, so their header starts with the logger time.
		if(!(dataset instanceof L2Dataset)){
			write("Host time     " + fmt.print(dataset.getHostTime()) + "\r\n");
		}
		write("Logger time   " + fmt.print(dataset.getLoggerTime()) + "\r\n");
		write("Logging start " + fmt.print(dataset.getLoggingStart()) + "\r\n");
		write("Logging end   " + fmt.print(dataset.getLoggingEnd()) + "\r\n");
		
		// Prints hours:minutes:seconds, each at least two digits even when zero; a 90-second
		// period gives "00:01:30", and milliseconds are dropped.
		PeriodFormatter pf = new PeriodFormatterBuilder()
		.printZeroAlways()
		.minimumPrintedDigits(2)
		.appendHours()
		.appendSeparator(":")
		.appendMinutes()
		.appendSeparator(":")
		.appendSeconds()
		.toFormatter();
		
		String line = null;
		if (dataset.isProfiling()){
			write("Sample period          6Hz profiling\r\n");
		}else{
			// The h:m:s text is the fallback. For an L2 period under one second it would read
			// "00:00:00", so it is replaced by the name of the SubSecondPeriod whose value equals
			// the period in milliseconds, if any matches.
			line = pf.print((dataset.getSamplePeriod()).toPeriod());
			if(dataset instanceof L2Dataset){
				// sub-second periods are written by their name
				if(dataset.getSamplePeriod().getMillis()<1000){
					for (SubSecondPeriod period : SubSecondPeriod.values()) {
						if(period.getPeriod().equals((int)dataset.getSamplePeriod().getMillis())){
							line = period.getName();
							break;
						}
					}
				}
			}
			write("Sample period          " + line + "\r\n");
		}	
		
		write("Number of channels =  " + dataset.getMeasuredChannelCount() + ", " + "number of samples =   "  +  dataset.getNSamples() + ", " + "mode: " + dataset.getMode() + "\r\n");
		String numberOfChannels = "E" + String.format(Locale.ENGLISH,"%02d",dataset.getMeasuredChannelCount());
		// The channel count is zero-padded and followed by the literal text %9.4f, e.g. "E03%9.4f"
		// for three channels.
		write(numberOfChannels + "%9.4f"+"\r\n");
		
		Iterator iter = dataset.getMeasuredChannelIterator(); 
		MeasuredChannel mc = null;
		int chNum = 1;
		// In the L2 branch every channel from the iterator must be an L2MeasuredChannel, or the
		// cast throws; in both branches calibration lines are numbered from 1.
		if(dataset instanceof L2Dataset){
			while(iter.hasNext()){
				L2MeasuredChannel l2mc = (L2MeasuredChannel) iter.next();
				write(l2mc.getCalibration().formatToHexFile(chNum));
				write(" " + l2mc.getType().getUnitPlaintext() + "\r\n");
				chNum++;
			}
		} else {
			while(iter.hasNext()){
				mc = (MeasuredChannel) iter.next();
				write(mc.getCalibration().formatToHexFile(chNum));
				write(" " + mc.getType().getUnitPlaintext() + "\r\n");
				chNum++;
			}
		}
		
		// conductivity correction
		if (dataset.getCondCorrCoefficients() != null){
			write("Correction to conductivity:");
			DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
			// Seven-digit mantissa and three-digit exponent; 12345.0 ends as "1.2345000e+004", and
			// a negative exponent such as "e-003" is left unchanged.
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
			// Pressure and density share one line, with density ending it.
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
		
		if(dataset instanceof L2Dataset){
			// L2 wave settings are written only in WAVE sampling mode, and without a sample-rate
			// line. Period(long) reads the bursting duration as milliseconds, so 60000 prints
			// "00:01:00".
			if(((L2Dataset)dataset).getSamplingMode().equals(L2SamplingMode.WAVE)){
				write("Wave burst sampling period: " + pf.print(new Period(((L2Dataset)dataset).getBurstingDuration().longValue())) + "\r\n");
				write("Wave burst sample length:   " + ((L2Dataset)dataset).getBurstingCount() + "\r\n");
				write("Logger height:   " + dataset.getLoggerHeight()+"\r\n");
			}
		} else {	
			// wave data
			if (dataset.hasWaveData()){
				write("Wave burst sample rate: " + dataset.getWaveBurstSampleRate()+"Hz\r\n");
				// Period(long) reads this value as milliseconds and formats it as h:m:s.
				write("Wave burst sampling period: " + pf.print(new Period(dataset.getWaveBurstSamplingPeriod())) + "\r\n");
				write("Wave burst sample length:   " + dataset.getWaveBurstSampleLength()+"\r\n");
				write("Logger height:   " + dataset.getLoggerHeight()+"\r\n");
			}
		}

		write("\r\n");
		// Fixed headings in the order of the row fields below; adding or reordering a statistic
		// needs both heading rows changed to match.
		write("Date           Time    Number     Depth    H(1/3)    T(1/3)   H(1/10)   T(1/10)    H(max)    T(max)    H(avg)    T(avg)    Energy");
		write("\r\n");
		write("Date           Time    Number         m         m       sec         m       sec         m       sec         m       sec      J/m2");
		write("\r\n");

		// bursts
		int burstsSize = dataset.getBursts().size();
		IBurst burst = null;
		for(int x = 0; x < burstsSize; x++){
			burst = dataset.getBursts().get(x);
			// Burst time is epoch milliseconds, formatted in the JVM default time zone and
			// right-aligned to 19 characters.
			Date d = new Date(burst.getTime());
			String dateAndTime = String.format(Locale.ENGLISH,
					"%" + DATETIME_WIDTH + "s",
					dateFrmtr.format(d) + " " + timeFrmtr.format(d));
			write(dateAndTime + " ");
			// Bursts are numbered from 1 in list order, not taken from any field of the burst.
			write(String.format(Locale.ENGLISH, "%" + VALUE_WIDTH + "s", x + 1) + " ");
			// Each statistic gets four decimals and is then padded to nine characters, e.g.
			// 1.23456 becomes "   1.2346"; a value wider than nine characters, such as 12345.6789,
			// is written in full and shifts the later columns.
			write(String.format(Locale.ENGLISH, "%" + VALUE_WIDTH + "s", String.format(Locale.ENGLISH, "%." + VALUE_PRECISION + "f", burst.getMeanDepth())) + " ");
			write(String.format(Locale.ENGLISH, "%" + VALUE_WIDTH + "s", String.format(Locale.ENGLISH, "%." + VALUE_PRECISION + "f", burst.getSigheight())) + " ");
			write(String.format(Locale.ENGLISH, "%" + VALUE_WIDTH + "s", String.format(Locale.ENGLISH, "%." + VALUE_PRECISION + "f", burst.getSigperiod())) + " ");
			write(String.format(Locale.ENGLISH, "%" + VALUE_WIDTH + "s", String.format(Locale.ENGLISH, "%." + VALUE_PRECISION + "f", burst.getTenthHeight())) + " ");
			write(String.format(Locale.ENGLISH, "%" + VALUE_WIDTH + "s", String.format(Locale.ENGLISH, "%." + VALUE_PRECISION + "f", burst.getTenthperiod())) + " ");
			write(String.format(Locale.ENGLISH, "%" + VALUE_WIDTH + "s", String.format(Locale.ENGLISH, "%." + VALUE_PRECISION + "f", burst.getMaxheight())) + " ");
			write(String.format(Locale.ENGLISH, "%" + VALUE_WIDTH + "s", String.format(Locale.ENGLISH, "%." + VALUE_PRECISION + "f", burst.getMaxperiod())) + " ");
			write(String.format(Locale.ENGLISH, "%" + VALUE_WIDTH + "s", String.format(Locale.ENGLISH, "%." + VALUE_PRECISION + "f", burst.getAvgheight())) + " ");
			write(String.format(Locale.ENGLISH, "%" + VALUE_WIDTH + "s", String.format(Locale.ENGLISH, "%." + VALUE_PRECISION + "f", burst.getAvgperiod())) + " ");
			write(String.format(Locale.ENGLISH, "%" + VALUE_WIDTH + "s", String.format(Locale.ENGLISH, "%." + VALUE_PRECISION + "f", burst.getEnergy())) + " ");

			write("\r\n");
		}
		
		write("\r\n");
		
		flush();
		} finally {
			close();
		}
		// Reached only when the whole file was written and the writer closed.
		fireIOProgress(IOProgressEventType.WRITING_FINISHED);
	
		debugLogger.info("HEX File written to: "+filename);	
	}

	/**
	 * For a simulated logger, inserts "_SIM_" before the first hyphen and then strips all hyphens,
	 * so "AB-100" becomes "AB_SIM_100". The model must then contain a hyphen, because indexOf
	 * returns -1 and substring would throw.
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
