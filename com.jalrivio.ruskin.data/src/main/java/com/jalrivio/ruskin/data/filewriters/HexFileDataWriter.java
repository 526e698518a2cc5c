/*
 * Writes an RBR HEX file: a text header built from the dataset, followed by the dataset's memory
 * image as hex text in fixed-width lines. writeData checks the firmware minimum and writes the
 * header, calibration, event and column lines. It then cuts the hex string into 48-character lines
 * while firing progress events, and closes the output in a finally block. writeEvents adds reset
 * stamps after the inherited events, and getModifiedModel tags simulated models.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.io.HexUtils;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class HexFileDataWriter extends AbstractRBRFileDataWriter {



	public HexFileDataWriter(String filename, IDataset dataset) throws IOException {
		super(filename, dataset);
	}
	
	
	
	public final void writeData() throws IOException {
		try {
		// Firmware below the MIN_FIRMWARE_VERSION preference aborts the write with an IOException
		// before any output is produced.
		int minFw = Activator.getDefault().getPreferenceStore().getInt("MIN_FIRMWARE_VERSION");
		if (dataset.getLoggerFirmware() < minFw) {
			String msg = "Cannot write a decent HEX file for such old firmware: "+dataset.getLoggerFirmware();
			debugLogger.error(msg);
			throw new IOException(msg);
		}
		
		String modifiedModel = getModifiedModel();
		
		write("RBR "+modifiedModel);
		String firmwareNumber = String.format(Locale.ENGLISH, "%2.02f", dataset.getLoggerFirmware());
		String serialString = String.format(Locale.ENGLISH, "%06d", dataset.getLoggerSerial());
		write(" "+firmwareNumber +" "+serialString + " " + dataset.getDescriptiveVersion()+"\r\n");
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yy/MM/dd HH:mm:ss");
		write("Host time     " + formatter.print(dataset.getHostTime())+"\r\n");
		write("Logger time   " + formatter.print(dataset.getLoggerTime())+"\r\n");
		write("Logging start " + formatter.print(dataset.getLoggingStart())+"\r\n");
		write("Logging end   " + formatter.print(dataset.getLoggingEnd())+"\r\n");
		
		
		// For printing the sample period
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
			write("Sample period          6Hz profiling"+"\r\n");
		} else {
			String sampleInterval = sampleTimeFormat.print(dataset.getSamplePeriod().toPeriod());
			write("Sample period          "+sampleInterval+"\r\n");
		}
		
		// number of channels and samples
		write("Number of channels =  " + dataset.getMeasuredChannelCount() +", " + "number of samples =   " + dataset.getNSamples() +", "+ "mode: "+dataset.getMode()+"\r\n");

		// "%9.4f" is concatenated rather than applied, so it appears literally, for example
		// E03%9.4f for three channels.
		write("E" + String.format(Locale.ENGLISH, "%02d", dataset.getMeasuredChannelCount()) + "%9.4f" + "\r\n");
		int i = 1;
		Iterator<MeasuredChannel> it = (Iterator) dataset.getMeasuredChannelIterator();
		
		while (it.hasNext()) {
			MeasuredChannel channel = it.next();
			write(channel.getCalibration().formatToHexFile(i));
			write(" " + channel.getType().getUnitPlaintext() + "\r\n");
			i++;
		}
		
		if (dataset.getCondCorrCoefficients() != null){
			write("Correction to conductivity:");
			
			// Locale.ENGLISH fixes a dot as the decimal separator; the pattern and the e/e+
			// rewriting turn 12.5 into 1.2500000e+001.
			DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
			df.applyPattern("0.0000000E000");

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
		// Twenty-five spaces come first, then each short name right-aligned in ten characters and
		// followed by one space.
		write("                         ");
		for (int h = 0; h < dataset.getMeasuredChannelCount(); h++) {
			write(String.format(Locale.ENGLISH, "%10s", dataset.getEngineeringChannel(h).getType().getShortName()));
			write(" ");
		}
		write("\r\n");
		
		// The byte count is three times the number of elements in the memory image, so 1000
		// elements give 3000.
		write("Number of bytes of data " + (3*dataset.getMemoryImage().length) + "\r\n");
		// Writes a ruler of seven "|     " segments closed by a final bar, 43 characters in all.
		for(int j = 0;j<7; j++){
			write("|     " );
		}
		write("|\r\n");	
		fireIOProgress(IOProgressEventType.BUILDING_HEX);
		String fullHexDataString = HexUtils.intarray2hexstring(dataset.getMemoryImage());
		fireIOProgress(IOProgressEventType.WRITING_HEX);
		// The hex text is cut into 48-character lines; a 100-character string gives two full lines
		// (characters 0–47 and 48–95) and a 4-character last line.
		int nFullLines = fullHexDataString.length() / 48;
		
		int hexStringLength = fullHexDataString.length();
		debugLogger.info("length: "+hexStringLength);
		// i, the channel counter used above, is reset here and reused as the line index.
		for (i = 0; i < nFullLines; i++) {
			// Progress is reported only above 4800 characters, which also keeps the divisor
			// hexStringLength/4800 at one or more. With 48000 characters an event fires every
			// tenth line, giving 100 events over 1000 lines.
			if (hexStringLength > 4800) {
				//Send event every hundredth of the file.
				if (i % (hexStringLength/4800) == 0) {
					fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
				}
			}
			String line = fullHexDataString.substring(i * 48, (i + 1) * 48);
			write(line + "\r\n");
		}
		
		// This is the remainder after the full lines; when the length is a multiple of 48 it is
		// empty, and only a CRLF is written.
		String lastline = fullHexDataString.substring(nFullLines * 48, fullHexDataString.length());
		write(lastline);
		write("\r\n");
		flush();
		} finally {
			// Runs even when the firmware check or a write fails; WRITING_FINISHED and the log
			// line are reached only on success.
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
			//Log RESET messages here.
			RuskinTimestamp ts = resetstamp.getTimeStamp();
			// TIM, RTC, BST and GAN events are skipped, and every other type is logged as a reset
			// stamp.
			if (ts != RuskinTimestamp.TIM && ts != RuskinTimestamp.RTC && ts != RuskinTimestamp.BST && ts != RuskinTimestamp.GAN) {
				// Epoch milliseconds are shown as a local date-time in the default time zone, with
				// a four-digit year unlike the header.
				LocalDateTime resetTime = LocalDateTime.fromDateFields(new Date(resetstamp.getTime()));	
				write("Reset stamp "+formatter.print(resetTime)+ " at sample " + resetstamp.getSampleIndex() + " of type: " + resetstamp.getTimeStamp().getName()+"\r\n");
			}
		}
		
	}

	/**
	 * For simulated datasets this inserts _SIM_ before the first hyphen and then drops all
	 * hyphens, so AB-12 becomes AB_SIM_12. The model must contain a hyphen for substring to
	 * succeed.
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
