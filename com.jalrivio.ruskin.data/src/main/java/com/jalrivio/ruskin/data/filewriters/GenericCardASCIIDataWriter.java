/*
 * Writes an ASCII export that has the header layout of a HEX file but is followed by the caller's
 * data lines instead of hex memory. writeData first checks the firmware, then writes the header,
 * calibration, event and column-title lines from the dataset in a fixed order, then copies each
 * data line, and closes the output whether or not writing succeeds. writeEvents adds reset stamps
 * after the inherited event output, and getModifiedModel tags simulated models.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.HexUtils;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * This writes (sort of) HEX files, sans hex data.
 */
public class GenericCardASCIIDataWriter  extends AbstractRBRFileDataWriter {

	private Logger debugLogger = Log4JLogger.getClientLogger();

	/**
	 * Raw ASCII data split on newlines: lines containing "TIM" are counted as samples for the
	 * header, and every line is copied to the end of the output.
	 */
	String dataString;

	public GenericCardASCIIDataWriter(String filename, RuskinDataset dataset, String dataString) throws IOException {
		super(filename, dataset);
		this.dataString = dataString;
	}


	public final void writeData() throws IOException {
		try {
		// Datasets whose firmware is below the MIN_FIRMWARE_VERSION preference are rejected before
		// anything is written, and the finally block still closes the output.
		int minFw = Activator.getDefault().getPreferenceStore().getInt("MIN_FIRMWARE_VERSION");
		if (dataset.getLoggerFirmware() < minFw) {
			String msg = "Cannot write a decent HEX file for such old firmware: "+dataset.getLoggerFirmware();
			debugLogger.error(msg);
			throw new IOException(msg);
		}

		String modifiedModel = getModifiedModel();

		write("RBR " + modifiedModel);
		// Locale.ENGLISH keeps a dot as the decimal separator, so firmware 6.5 prints as 6.50 and
		// serial 1234 prints as 001234.
		String firmwareNumber = String.format(Locale.ENGLISH, "%2.02f", dataset.getLoggerFirmware());
		String serialString = String.format(Locale.ENGLISH, "%06d", dataset.getLoggerSerial());
		write(" " + firmwareNumber +" "+ serialString +" "+ dataset.getDescriptiveVersion() + "\r\n");
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yy/MM/dd HH:mm:ss");
		write("Host time     " + formatter.print(dataset.getHostTime()) + "\r\n");
		write("Logger time   " + formatter.print(dataset.getLoggerTime()) + "\r\n");
		write("Logging start " + formatter.print(dataset.getLoggingStart()) + "\r\n");
		write("Logging end   " + formatter.print(dataset.getLoggingEnd()) + "\r\n");

		// Prints hours, minutes and seconds as two-digit fields even when they are zero, so one
		// minute thirty seconds prints as 00:01:30; the wave burst period reuses this formatter.
		PeriodFormatter sampleTimeFormat = new PeriodFormatterBuilder().
				printZeroAlways().
				minimumPrintedDigits(2).
				appendHours().
				appendSeparator(":").
				appendMinutes().
				appendSeparator(":").
				appendSeconds().
				toFormatter();
		if (dataset.isProfiling()) {
			write("Sample period          6Hz profiling" + "\r\n");
		} else {
			String sampleInterval = sampleTimeFormat.print(dataset.getSamplePeriod().toPeriod());
			write("Sample period          " + sampleInterval + "\r\n");
		}


		// Split the data string into lines
		String[] dataStringArray = dataString.split("\n");
		// The header's sample count is the number of data lines that contain "TIM" anywhere in
		// them, not a count stored in the dataset.
		Integer timestampCount = 0;
		//count the samples indicated by "TIM"
		for (int i = 0; i < dataStringArray.length; i++){
			if (dataStringArray[i].contains("TIM")){
				timestampCount++;
			}
		}


		write("Number of channels =  " + dataset.getMeasuredChannelCount() + ", " +
				"number of samples =   " + timestampCount + ", " +
				"mode: " + dataset.getMode() + "\r\n");
		// "%9.4f" is concatenated rather than applied, so it appears literally; three channels
		// give E03%9.4f.
		write("E" + String.format(Locale.ENGLISH, "%02d", dataset.getMeasuredChannelCount()) + "%9.4f\r\n");
		int counter = 1;
		Iterator<MeasuredChannel> it = (Iterator) dataset.getMeasuredChannelIterator();

		while (it.hasNext()) {
			MeasuredChannel channel = it.next();
			write(channel.getCalibration().formatToHexFile(counter));
			write(" " + channel.getType().getUnitPlaintext() + "\r\n");
			counter++;
		}

		if (dataset.getCondCorrCoefficients() != null){
			write("Correction to conductivity:");
			// The pattern gives one integer digit, seven decimals and a three-digit exponent in
			// default-locale symbols. The replacements lower-case the E and add a plus to
			// non-negative exponents, so 12.5 becomes 1.2500000E001 and then 1.2500000e+001, while
			// 0.0125 ends as 1.2500000e-002.
			DecimalFormat df = new DecimalFormat("0.0000000E000");
			for (Double corrCoeff : dataset.getCondCorrCoefficients()){
				write(" "+df.format(corrCoeff).replace("E", "e").replace("e0", "e+0"));
			}
			write("\r\n");
		}

		if (!dataset.getComment().equals(""))
			write("COMMENT: " + dataset.getComment() + "\r\n");
		write("Memory type: " + dataset.getLoggerMemoryType() +"\r\n");
		write("Averaging: " + dataset.getAveraging() +"\r\n");

		//LOGGER START (can be empty)
		if (!dataset.getLoggerStart().equals(""))
			write("Logger start:" + dataset.getLoggerStart() + " \r\n");

		//WAVE BURST INFORMATION (can be non-existant)
		if (dataset.hasWaveData()){
			write("Wave burst sample rate: " + dataset.getWaveBurstSampleRate() + "Hz\r\n");
			write("Wave burst sampling period: " + sampleTimeFormat.print(new Period(dataset.getWaveBurstSamplingPeriod())) + "\r\n");
			write("Wave burst sample length:   " + dataset.getWaveBurstSampleLength() + "\r\n");
			write("Logger height:   " + dataset.getLoggerHeight() + "\r\n");
		}

		writeEvents();
		write("Number of bytes in header " + dataset.getNBytesInMemoryHeader() + "\r\n");
		write("\r\n");
		write("Generic Serial card present, Format: ASCII");
		write("\r\n");
		// Sixteen spaces come first, then each channel short name right-aligned in ten characters.
		write("                ");
		for (int i = 0; i < dataset.getMeasuredChannelCount(); i++) {
			write(String.format(Locale.ENGLISH, "%10s", dataset.getEngineeringChannel(i).getType().getShortName()));
		}
		write("\r\n");
		fireIOProgress(IOProgressEventType.BUILDING_HEX);

		HexUtils.intarray2hexstring(dataset.getMemoryImage());

		fireIOProgress(IOProgressEventType.WRITING_HEX);
		
		//write out the DATA only
		for (int i = 0; i < dataStringArray.length; i++){
			write(dataStringArray[i]);
			write("\r\n");
		}

		flush();
		} finally {
			// Runs even after the firmware rejection or a write failure; the finished event and
			// the log line below are reached only on success.
			close();
		}

		fireIOProgress(IOProgressEventType.WRITING_FINISHED);
		debugLogger.info("HEX File written to: "+filename);
	}



	@Override
	protected void writeEvents() throws IOException {
		super.writeEvents();
		
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss");
		for (RuskinEvent resetstamp : dataset.getTimestamps()) {
			RuskinTimestamp ts = resetstamp.getTimeStamp();
			// TIM, RTC, BST and GAN events are skipped, and every other type is written as a reset
			// stamp with a four-digit year.
			if (ts != RuskinTimestamp.TIM && ts != RuskinTimestamp.RTC && ts != RuskinTimestamp.BST && ts != RuskinTimestamp.GAN) {
				// The event time is taken as epoch milliseconds and shown as a local date-time in
				// the default time zone.
				LocalDateTime resetTime = LocalDateTime.fromDateFields(new Date(resetstamp.getTime()));
				write("Reset stamp " + formatter.print(resetTime) + " at sample " + resetstamp.getSampleIndex() + " of type: " + resetstamp.getTimeStamp().getName()+"\r\n");
			}
		}

	}

	/**
	 * For simulated datasets this inserts _SIM_ before the first hyphen and then removes all
	 * hyphens, so AB-12 becomes AB_SIM_-12 and then AB_SIM_12. A simulated model must contain a
	 * hyphen for substring to succeed. Other models are returned unchanged.
	 */
	private String getModifiedModel() {
		String modifiedModel = dataset.getLoggerModel();
		if(dataset.isSimulated()) {
			int modelNumIndex = modifiedModel.indexOf("-");
			modifiedModel = modifiedModel.substring(0, modelNumIndex)
					+ "_SIM_"
					+ modifiedModel.substring(modelNumIndex);

			modifiedModel = modifiedModel.replaceAll("-", "");
		}
		return modifiedModel;
	}

}
