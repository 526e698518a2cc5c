/*
 * Writes a dataset to a text file: a header that describes the logger, its timing, its channels
 * and its events, then the dataset's integer memory image as hex in lines of 64 characters.
 * writeData does the whole job in one call. It writes the header lines in a fixed order, calls
 * writeEvents (which extends the superclass's event output) before the byte counts, and then
 * builds and writes the hex block. It fires progress events at each stage and ends by flushing and
 * closing the writer, so an instance writes only one file.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.filewriters.AbstractRBRFileDataWriter;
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

/**
 * Writes a valid L2 Hex file.
 * 
 */
public class L2HexFileDataWriter extends AbstractRBRFileDataWriter {

	public L2HexFileDataWriter(String filename, IDataset dataset) throws IOException {
		super(filename, dataset);

	}

	/**
	 * Write dataset for HEX-file.
	 * 
	 * @throws IOException
	 */
	public final void writeData() throws IOException {
		// The firmware check runs before any output, so a dataset with firmware that is too old
		// produces an IOException and no header text.
		int minFirmwareVersion = Activator.getDefault().getPreferenceStore().getInt("MIN_FIRMWARE_VERSION");
		if (dataset.getLoggerFirmware() < minFirmwareVersion) {
			String message = "Cannot write a decent HEX file for such old firmware: " + dataset.getLoggerFirmware();
			debugLogger.error(message);
			throw new IOException(message);
		}

		// No line break is written here: the firmware, serial and version text below continue this
		// same first line.
		write("RBR " + getModifiedModel());

		// The firmware is printed with two decimals (1.1 gives "1.10"), and the serial number is
		// zero-padded to six digits (42 gives "000042").
		String embeddedVersion = String.format(Locale.ENGLISH, "%2.02f", dataset.getLoggerFirmware());
        String serialNumber = String.format(Locale.ENGLISH, "%06d", dataset.getLoggerSerial());
        write(" " + embeddedVersion + " " + serialNumber + " " + dataset.getDescriptiveVersion() + "\r\n");
        
		DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yy/MM/dd HH:mm:ss");

		write("Host time     " + dateTimeFormatter.print(dataset.getHostTime()) + "\r\n");
        write("Logger time   " + dateTimeFormatter.print(dataset.getLoggerTime()) + "\r\n");
        write("Logging start " + dateTimeFormatter.print(dataset.getLoggingStart()) + "\r\n");
        write("Logging end   " + dateTimeFormatter.print(dataset.getLoggingEnd()) + "\r\n");

        // Hours, minutes and seconds are printed with at least two digits each, and zero fields
        // are kept, so a 90-second period prints as "00:01:30".
        PeriodFormatter formatter2 = new PeriodFormatterBuilder()
        	  .printZeroAlways()
        	  .minimumPrintedDigits(2) // gives the '01'
        	  .appendHours()
        	  .appendSeparator(":")
        	  .appendMinutes()
                  .appendSeparator(":")
        	  .appendSeconds()
        	  .toFormatter();
        
        
        if (dataset.isProfiling()) {
        	write("Sample period          6Hz profiling\r\n");
        } else {
            String formattedSamplingPeriod = formatter2.print(
                    dataset.getSamplePeriod().toPeriod());
            write("Sample period          " + formattedSamplingPeriod + "\r\n");
        }

        write("Number of channels =  " + dataset.getMeasuredChannelCount() + ", " + "number of samples =   " + dataset.getNSamples() + ", "
        		+ "mode: " + dataset.getMode() + "\r\n");

        // The text %9.4f goes into the file literally and is not used for formatting here; with 3
        // channels this line reads "E03%9.4f".
        write("E"+ String.format(Locale.ENGLISH, "%02d", dataset.getMeasuredChannelCount()) +"%9.4f\r\n"); // not getEngineeringChannelCount()

        // The index i starts at 1, so the calibration lines carry 1-based channel numbers.
        Iterator<L2MeasuredChannel> channelIterator = (Iterator) dataset.getMeasuredChannelIterator();
        int i = 1;
		while(channelIterator.hasNext()) {
			L2MeasuredChannel mc = channelIterator.next();
			write(mc.getCalibration().formatToHexFile(i));

			write(" "+mc.getType().getUnitPlaintext()+"\r\n");
			i++;
        }

		if (dataset.getCondCorrCoefficients() != null) {
			write("Correction to conductivity:");

			// Scientific notation with a three-digit exponent
			DecimalFormat scientificNotation = (DecimalFormat) DecimalFormat
					.getInstance(Locale.ENGLISH);
			scientificNotation.applyPattern("0.0000000E000"); // formatting of
																// display
			for (Double value : dataset.getCondCorrCoefficients()) {
				// Lower-case 'e'; non-negative exponents get an explicit '+'
				// Ex: 1.2345678e-123 no change
				// Ex: 1.2345678e001 -> '1.2345678e+001'
				String strVal = scientificNotation.format(value).replace("E", "e").replace("e0", "e+0");
				write(" "+strVal);
			}
			write("\r\n");
		}
		
        // Empty comment and logger-start strings leave their lines out; these getters must not
        // return null, because equals is called on the result.
        if(!dataset.getComment().equals(""))
            write("COMMENT: " + dataset.getComment() + "\r\n");
        write("Memory type: " + dataset.getLoggerMemoryType() + "\r\n");
        write("Averaging: " + dataset.getAveraging() + "\r\n");
        if(!dataset.getLoggerStart().equals(""))
            write("Logger start:" + dataset.getLoggerStart() + " " + "\r\n");
        
        if(dataset.hasWaveData()){
        	write("Wave burst sample rate: " + dataset.getWaveBurstSampleRate()  + "Hz" + "\r\n");
            write("Wave burst sampling period: " + formatter2.print(new Period(dataset.getWaveBurstSamplingPeriod())) + "\r\n");
            write("Wave burst sample length:   " + dataset.getWaveBurstSampleLength() + "\r\n");
            write("Logger height:   " + dataset.getLoggerHeight() + "\r\n");
        }
        
        // Event lines must fall between the optional header fields and the byte-count line.
        writeEvents();
        
        write("Number of bytes in header " + dataset.getNBytesInMemoryHeader() + "\r\n");
		write("\r\n");
        // The 25-space filler lines up the channel short names, each of which is right-aligned in
        // 10 characters.
        write("                         "); // filler
		for(int lix=0; lix<dataset.getMeasuredChannelCount(); lix++) {
			write(String.format(Locale.ENGLISH, "%10s", dataset.getEngineeringChannel(lix).getType().getShortName()));
			
		}
        write("\r\n");
        // The count is 4 bytes per int, while the hex text uses 8 characters per int: 100 ints
        // give "400" here and 800 hex characters below.
        write("Number of bytes of data " + 4*dataset.getMemoryImage().length + "\r\n"); // 4 byte per int value
        for(int lix=0; lix<7; lix++)
        	write("|     ");
        write("|\r\n");

        fireIOProgress(IOProgressEventType.BUILDING_HEX);
        String hexDataString = L2HexUtilities.intarray2hexstring(dataset.getMemoryImage());

        fireIOProgress(IOProgressEventType.WRITING_HEX);

        // Write the hex data in lines of 64 characters
        int lix=0;
        int length = hexDataString.length();
        debugLogger.info("length: " + length);
        // Only full 64-character lines are written in this loop. Above 4800 characters, progress
        // fires every length/4800 lines; for example, 48000 characters give 750 lines and an event
        // every 10th line.
        for(lix=0; lix<length/64; lix++) {
        	if(length > 4800) {
        		if(lix % (hexDataString.length() / 4800) == 0) {
        			fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
        		}
        	}

        	write(hexDataString.substring(lix*64, (lix+1)*64) + "\r\n");
        }
        
        // After the loop, lix equals length/64, so this writes the remainder: 800 characters give
        // 12 full lines and then 32 characters. A length that is a multiple of 64 yields an empty
        // final line.
        write(hexDataString.substring(lix*64, hexDataString.length()));
        write("\r\n");
        
        // The writer is closed here, so nothing can be written after writeData returns.
        flush();
        close();
        fireIOProgress(IOProgressEventType.WRITING_FINISHED);

        debugLogger.info("HEX File written to: " + filename);
	}

    @Override
    protected void writeEvents() throws IOException{
    	// The superclass events are written first. Then every timestamp event whose type is not
    	// TIM, RTC, BST or GAN becomes a "Reset stamp" line. Its millisecond time is converted to
    	// a local date-time in the default time zone and printed with a four-digit year, unlike
    	// the header's two-digit year.
    	super.writeEvents();
    	DateTimeFormatter dateTimeFormatter2 = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss");

    	for(RuskinEvent rs : dataset.getTimestamps()) {
    		RuskinTimestamp ts = rs.getTimeStamp();
    		if(!(ts == RuskinTimestamp.TIM || ts == RuskinTimestamp.RTC || ts == RuskinTimestamp.BST || ts == RuskinTimestamp.GAN)) { 
    			org.joda.time.LocalDateTime dateTime = org.joda.time.LocalDateTime.fromDateFields(new Date(rs.getTime()));
        		write("Reset stamp " + dateTimeFormatter2.print(dateTime) + " at sample " + rs.getSampleIndex() + " of type: " + rs.getTimeStamp().getName() + "\r\n");
    		}
    	}
    }
    
    /*
	 * Modification of model name to allow detecting simulation FW
	 * 
	 * If the dataset is simulated, insert _SIM_ at the dash and drop all dashes
	 * 	XR-420 will be XR_SIM_420
	 * 
	 */
	private String getModifiedModel() {
		String loggerModel = dataset.getLoggerModel();
		
		if (dataset.isSimulated()) {
			// Detect dash and add _SIM_ 
			int dashIndex = loggerModel.indexOf("-");
			// A simulated model must contain a dash; if it doesn't, indexOf returns -1 and
			// substring throws. replaceAll then removes every dash, so "XR-420-T" becomes
			// "XR_SIM_420T".
			loggerModel = loggerModel.substring(0, dashIndex)+"_SIM_"+loggerModel.substring(dashIndex);
			
			// Remove the '-' from new model name (XR_SIM_-420 -> XR_SIM_420)
			loggerModel = loggerModel.replaceAll("-", "");
		}
		
		return loggerModel;
	}    
}
