package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.L2.common.SubSecondPeriod;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.data.l10n.Messages;
import com.jalrivio.ruskin.data.logger2.L2Event;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.logger2.wave.L2BurstSample;
import com.jalrivio.ruskin.data.twr.Burst;
import com.jalrivio.ruskin.data.twr.IBurst;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;
import org.joda.time.LocalDateTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Writes Ruskin files in RTFX format.
 * 
 */
public class RTextFileDataWriter extends AbstractRBRFileDataWriter {

	/** Line separator eg. CR LF */
	private static final String LS = "\r\n";

	/** Date/time formatter, one per writer; the static burst writers build their own */
	private SimpleDateFormat dateTimeFormatter;


	/** Formatting constants */
	private static final int EUVALUE_PRECISION = 7;
	/**
	 * 7 decimals plus 6 leaves room for a sign, four integer digits and the point. For example,
	 * -1234.5678901 fills exactly 13 characters. Larger magnitudes widen the field and shift later
	 * columns.
	 */
	private static final int EUVALUE_WIDTH = EUVALUE_PRECISION + 6;
	private static final int RAWVALUE_PRECISION = 7;
	private static final int RAWVALUE_WIDTH = RAWVALUE_PRECISION + 6;
	private static final int DATETIME_WIDTH = 23;

	/** Number of burst data points to write per line. */
	private static final int NUM_BURST_SAMPLES_PERLINE = 4;

	/** Period formatter for sample periods. */
	private static final PeriodFormatter periodFrmtr = new PeriodFormatterBuilder()
			.printZeroAlways().minimumPrintedDigits(2).appendHours().appendSeparator(":")
			.appendMinutes().appendSeparator(":").appendSeconds()
			.toFormatter();

	/**
	 * Used only for the completion log message.
	 */
	String filename;
	/** Write data in Engineering Units or Raw.*/
	private boolean isEngineeringUnits;
	/** Flag that is true if the instrument is live. In other words, not logging data. */
	private boolean isLiveInstrument;

	/** Number of samples written to file. */
	private int numRecordedSamples;
	
	/** Number of bursts recorded. */
	private int numBurstsRecorded;

	protected OutputStream out;
	

	public RTextFileDataWriter(String filePath, IDataset dataset, boolean engUnit)
			throws IOException {
		super(filePath, dataset);
		this.filename = filePath;
		this.isEngineeringUnits = engUnit;

		dateTimeFormatter = formatter(dataset);

		// Determine if this is a live instrument
		if (dataset instanceof L2Dataset)  {
			// Channel 0 having no calibration marks the instance as live. The dataset therefore
			// needs at least one measured channel. This flag decides the calibration lines,
			// NumberOfSamples and the live-session note.
			isLiveInstrument = ((L2MeasuredChannel) dataset.getMeasuredChannel(0)).getCalibration() == null;
		} else  {
			isLiveInstrument = ((MeasuredChannel) dataset.getMeasuredChannel(0)).getCalibration() == null;
		}
	}

	/**
	 * Writes the header, events, column labels and data rows in that order, with burst lines
	 * inserted after the sample row they belong to, then closes the output.
	 */
	public final void writeData() throws IOException {		
		try {
        // Warn the user if the logger firmware is older than the minimum supported version
        final int minFwVersion = 
        		Activator.getDefault().getPreferenceStore().getInt("MIN_FIRMWARE_VERSION");
        if (dataset.getLoggerFirmware() < minFwVersion) {
        	final String message = new StringBuilder().append(Messages.RTextFileWriter_FW_VERSION_WARNING_PART1)
        			.append(" ").append(dataset.getLoggerFirmware()).append(" ")
        			.append(Messages.RTextFileWriter_FW_VERSION_WARNING_PART2).append(" ")
        			.append(minFwVersion).append(".").append(LS)
        			.append(Messages.RTextFileWriter_FW_VERSION_WARNING_PART3)
        			.toString();

        	// The dialog is queued on the UI thread, so the export continues without waiting for
        	// the user. The message is built beforehand so the runnable can capture it as a final
        	// value.
        	PlatformUI.getWorkbench().getDisplay().asyncExec(
        			new Runnable() {
        				public void run() {
        					MessageBox mb = new MessageBox(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
        							SWT.OK | SWT.ICON_WARNING);
        					mb.setText(Messages.RTextFileWriter_WARNING_TITLE);

        					mb.setMessage(message);

        					mb.open();
        				}
        			});
        	debugLogger.error("Firmware version: " + dataset.getLoggerFirmware() + 
        			"is older than the minimum supported. Exporting the file may not work");
        }
		// Writes RTFX header.
		write("Model=" + dataset.getLoggerModel() + LS);
		// L2 firmware prints with three decimals and other firmware with two. For example, 1.25
		// gives "1.250" or "1.25". The width of 2 never pads, because the output is always longer.
		if (dataset instanceof L2Dataset)
			write("Firmware=" + String.format(Locale.ENGLISH, "%2.03f", dataset.getLoggerFirmware()) + LS);
		else
			write("Firmware=" + String.format(Locale.ENGLISH, "%2.02f", dataset.getLoggerFirmware()) + LS);
		// Serials are zero-padded to six digits, so 1234 gives "001234". Longer serials print in
		// full.
		write("Serial=" + String.format(Locale.ENGLISH, "%06d", dataset.getLoggerSerial()) + LS);
		write("HostVersion=" + dataset.getDescriptiveVersion().trim() + LS + LS);

		// HostTime is written only for non-L2 datasets.
		if (dataset instanceof L2Dataset == false) {
			write("HostTime=" + dateTimeFormatter.format(dataset.getHostTime().toDateTime().toDate()) + LS);
		}
		write("LoggerTime=" + dateTimeFormatter.format(dataset.getLoggerTime().toDateTime().toDate()) + LS);

		write("LoggingStartTime=" + dateTimeFormatter.format(dataset.getLoggingStart().toDateTime().toDate()) + LS);
		write("LoggingEndTime=" + dateTimeFormatter.format(dataset.getLoggingEnd().toDateTime().toDate()) + LS);

		// Profiling datasets report this fixed rate instead of their sample period.
		String profileSamplePeriod = "6Hz";
		String fastSamplePeriod;
		if (dataset.isProfiling()) {
			fastSamplePeriod = profileSamplePeriod;
		} else {
			// Milliseconds are not printed, so a 90 s period prints as 00:01:30 and any sub-second
			// period prints as 00:00:00 unless replaced below.
			fastSamplePeriod = periodFrmtr.print(dataset.getSamplePeriod().toPeriod());

			// Check for sub-second period
			if (dataset instanceof L2Dataset && dataset.getSamplePeriod().getMillis() < 1000) {
				// A sub-second period is replaced by its named value only for L2 datasets. If no
				// name matches, the 00:00:00 text stays.
				for (SubSecondPeriod efpPeriod : SubSecondPeriod.values()) {
					if (efpPeriod.getPeriod().equals((int) dataset.getSamplePeriod().getMillis())) {
						fastSamplePeriod = efpPeriod.getName();
						break;
					}
				}
			}
		}
		write("LoggingSamplingPeriod=" + fastSamplePeriod + LS + LS);

		write("NumberOfChannels=" + Integer.toString(dataset.getMeasuredChannelCount()) + LS);

		// Channel keys in the header are numbered from 1.
		int idx = 1;
		Iterator<? extends IRuskinChannel> it = dataset.getMeasuredChannelIterator();
		
		if (dataset instanceof L2Dataset) {
			while (it.hasNext()) {
				L2MeasuredChannel chan = (L2MeasuredChannel) it.next();
				write("Channel[" + idx + "].name="
						+ chan.getType().getCalibrationName() + LS);
				// Show/Write calibrations for LoggingSessions				
				if (!isLiveInstrument) {
					// Coefficients are written space-separated, each followed by a trailing space.
					write("Channel[" + idx + "].calibration=");
					for (Double cal : chan.getCalibration().getCoefficients()) {
						write(cal.toString() + " ");
					}
					write(LS);
				} 
				write("Channel[" + idx + "].units="
						+ chan.getType().getUnit() + " (" + chan.getType().getUnitPlaintext() + ")" + LS);

				idx++;
			}
		} else {
			while (it.hasNext()) {
				MeasuredChannel chan = (MeasuredChannel) it.next();
				write("Channel[" + idx + "].name="
						+ chan.getType().getCalibrationName() + LS);
				// Show/Write calibrations for LoggingSessions				
				if (!isLiveInstrument) {
					write("Channel[" + idx + "].calibration=");
					for (Double cal : chan.getCalibration().getCoefficients()) {
						write(cal.toString() + " ");
					}
					write(LS);
				} 
				write("Channel[" + idx + "].units="
						+ chan.getType().getUnit() + " (" + chan.getType().getUnitPlaintext() + ")" + LS);

				idx++;
			}		
		}

		// Both branches end the channel block with a blank line. Conductivity coefficients add
		// their own line before it.
		if (dataset.getCondCorrCoefficients() != null) {
			write("CorrectionToConductivity=");
			for (Double d : dataset.getCondCorrCoefficients()) {
				write(d.toString() + " ");
			}
			write(LS + LS);
		} else {
			write(LS);
		}

		if (!isLiveInstrument) {
			write("NumberOfSamples=" + Integer.toString(dataset.getNSamples()) + LS);
		}

		write("LoggerMode=" + dataset.getMode() + LS);

		// The channel count is padded to two digits, so 3 channels gives "E03%9.4f".
		write("FormatString=E" + String.format(Locale.ENGLISH, "%02d", dataset.getMeasuredChannelCount())
				+ "%9.4f" + LS + LS);
		
		if (isLiveInstrument) {
			write("***NOTE*** This file has been recorded from a live streaming/sampling instrument" 
					+ " and the number of samples within correspond to the streaming/sampling session duration"
					+ " and not the the entire schedule." + LS);
		}
		
		// WRITE EVENTS
		if (dataset instanceof L2Dataset)
			writeL2Events();
		else
			writeEvents();

		// WRITE DATA COLUMN LABELS
		write(LS);
		write(String.format(Locale.ENGLISH, "%" + Integer.toString(DATETIME_WIDTH) + "s", "Date & Time"));

		for (int i = 0; i < dataset.getMeasuredChannelCount(); i++) {
			// Column labels are padded to the same width as the values, so headers line up with
			// the data.
			write(String.format(Locale.ENGLISH, "%" + Integer.toString(isEngineeringUnits ? EUVALUE_WIDTH : RAWVALUE_WIDTH) + "s",
					dataset.getEngineeringChannel(i).getType().getShortName())
					+ " ");
		}

		// Derived channels appear only in engineering-unit output.
		if (isEngineeringUnits) {

			for (int i = 0; i < dataset.getDerivedChannelCount(); i++) {
				write(String.format(Locale.ENGLISH, "%" + Integer.toString(EUVALUE_WIDTH) + "s",
						dataset.getDerivedChannel(i).getType().getShortName())
						+ " ");
			}

			write(LS);
			//WRITE DATA
			writeEUData();
		} else {
			write(LS);
			//WRITE DATA
			writeRawData();
		}

		// WRITING_FINISHED fires only after close returns. An IOException from close skips it, and
		// the writer cannot be reused afterwards.
		} finally {
			close();
		}

		fireIOProgress(IOProgressEventType.WRITING_FINISHED);

		debugLogger.info("HEX File written to: " + filename);
	}


	/**
	 * Write data for all engineering unit converted channels in columns.
	 *
	 * @throws IOException Error writting to file.
	 */
	private void writeEUData() throws IOException {
		//Number of samples is taken from the last measured channel
		int channelToIterate = dataset.getMeasuredChannelCount() - 1;
		
		// The row count comes from the last measured channel. Every other measured and derived
		// channel must hold at least that many items.
		int nSamples = dataset.getMeasuredChannel(channelToIterate).getItemCount();
		// This counts channel items, including rows skipped below where channel 0 has no value.
		numRecordedSamples = nSamples;
		IBurst currentBurst = null;
		
		Iterator<? extends IBurst> burstIter = dataset.getBursts().iterator();
		if (burstIter.hasNext()) {
			currentBurst = burstIter.next();
		}
				
		for (int i = 0; i < nSamples; i++) {
				IRuskinChannel chan = dataset.getMeasuredChannel(0);
				// Channel 0 gates each row and supplies its timestamp in epoch milliseconds.
				if (chan.getY(i) != null)
				{
					Date dateToWrite = new Date(chan.getX(i).longValue());
					//Write date/time
					write(String.format(Locale.ENGLISH,
						"%" + Integer.toString(DATETIME_WIDTH) + "s",
						dateTimeFormatter.format(dateToWrite)));

					//Write first channel value first
					write(String.format(Locale.ENGLISH, "%" + Integer.toString(EUVALUE_WIDTH) + "s",
							String.format(Locale.ENGLISH, "%." + Integer.toString(EUVALUE_PRECISION) + "f",
							chan.getY(i)))
							+ " ");
					
					// Write all other measured channels
					for (int k = 1; k < dataset.getMeasuredChannelCount(); k++) {
						IRuskinChannel otherChan = dataset.getMeasuredChannel(k);
						write(String.format(Locale.ENGLISH, "%" + Integer.toString(EUVALUE_WIDTH) + "s",
								String.format(Locale.ENGLISH, "%." + Integer.toString(EUVALUE_PRECISION) + "f",
								otherChan.getY(i)))
								+ " ");		
					}

					// Write derived values for this current euValue
					for (int k = 0; k < dataset.getDerivedChannelCount(); k++) {
						IRuskinChannel derivedChan = dataset.getDerivedChannel(k);

						//Wrote derived values to out file
						write(String.format(Locale.ENGLISH, "%" + Integer.toString(EUVALUE_WIDTH)  + "s",
								String.format(Locale.ENGLISH, "%." + Integer.toString(EUVALUE_PRECISION) + "f",
										derivedChan.getY(i)))
								+ " ");
					}


					//Write each row on a new line
					write(LS);

					//Write burst data if they start at this point
					currentBurst = writeBurstAt(currentBurst, burstIter, i, dateToWrite);
			}
		}
	}

	/**
	 * Write data for all raw unit converted channels in columns.
	 *
	 * @throws IOException Error writting to file.
	 */
	private void writeRawData() throws IOException {
		//Number of samples is taken from the last measured channel
		int channelToIterate = dataset.getMeasuredChannelCount() - 1;
		
		// The row count comes from the last measured channel. Every raw channel must hold at least
		// that many items.
		int nSamples = dataset.getMeasuredChannel(channelToIterate).getItemCount();
		// This counts channel items, including rows skipped below where raw channel 0 has no
		// value.
		numRecordedSamples = nSamples;
		IBurst currentBurst = null;
		
		Iterator<? extends IBurst> burstIter = dataset.getBursts().iterator();
		if (burstIter.hasNext()) {
			currentBurst = burstIter.next();
		}
				
		for (int i = 0; i < nSamples; i++) {
				IRuskinChannel chan = dataset.getRawChannel(0);
				// Raw channel 0 gates each row and supplies its timestamp in epoch milliseconds.
				if (chan.getY(i) != null)
				{
					Date dateToWrite = new Date(chan.getX(i).longValue());
					//Write date/time
					write(String.format(Locale.ENGLISH, "%" + Integer.toString(DATETIME_WIDTH) + "s",
						dateTimeFormatter.format(dateToWrite)));

					//Write first channel value first
					write(String.format(Locale.ENGLISH, "%" + Integer.toString(RAWVALUE_WIDTH) + "s",
							String.format(Locale.ENGLISH, "%." + Integer.toString(RAWVALUE_PRECISION) + "f",
							chan.getY(i)))
							+ " ");
					
					// Write all other raw channels
					for (int k = 1; k < dataset.getRawChannelCount(); k++) {
						IRuskinChannel otherChan = dataset.getRawChannel(k);
						write(String.format(Locale.ENGLISH, "%" + Integer.toString(RAWVALUE_WIDTH) + "s",
								String.format(Locale.ENGLISH, "%." + Integer.toString(RAWVALUE_PRECISION) + "f",
								otherChan.getY(i)))
								+ " ");		
					}
					//Write each row on a new line
					write(LS);

					//Write burst data if they start at this point
					currentBurst = writeBurstAt(currentBurst, burstIter, i, dateToWrite);
			}
		}
	}
	

	/**
	 * Writes the burst after row i when it starts there, in the writer's units.
	 *
	 * @return the burst still to be written: the given one when it does not start at this row, else the next one
	 *         (null after the last)
	 * @throws IOException Error writting to file.
	 */
	private IBurst writeBurstAt(IBurst currentBurst, Iterator<? extends IBurst> burstIter, int i, Date dateToWrite)
			throws IOException {
		if (currentBurst instanceof Burst) {
			// L1 burst sample indexes are 1-based, so a burst with index 5 follows
			// the row for i = 4.
			if (((Burst) currentBurst).getSampleIndex() != i + 1)
				return currentBurst;
			writeL1BurstData(this, dataset, (Burst) currentBurst);
		} else if (currentBurst instanceof L2Burst) {
			// L2 bursts attach to a row only on an exact millisecond match
			// between burst time and row time.
			if (((L2Burst) currentBurst).getTime() != dateToWrite.getTime())
				return currentBurst;
			if (isEngineeringUnits)
				writeL2MeasuredBurstData(this, dataset, (L2Burst) currentBurst);
			else
				writeL2RawBurstData(this, dataset, (L2Burst) currentBurst);
		} else {
			return currentBurst;
		}
		numBurstsRecorded++;
		return burstIter.hasNext() ? burstIter.next() : null;
	}

	/**
	 * Strategy for writing L1 Burst data
	 * 
	 * @param writer file writer
	 * @param dataset data set to write burst data to file
	 * @param burst burst data to be written
	 * @throws IOException Problem writing to the file.
	 */
	public static void writeL1BurstData(Writer writer, IDataset dataset, Burst burst) throws IOException {
		SimpleDateFormat dateTimeFormatter = formatter(dataset);
		// Only column 1 of each burst row is written. The first line always takes four samples, so
		// a burst with fewer than four rows throws ArrayIndexOutOfBoundsException.
		double[][] data = burst.getData();
		// Integer milliseconds between burst samples. A rate of 8 gives 125 ms. A rate of 3 gives
		// 333 ms, so later timestamps lag by 1 ms every third sample. A rate of 0 throws
		// ArithmeticException.
		long sampleIntv = 1000 / dataset.getWaveBurstSampleRate();

		//Write first sample
		long sampleDate = burst.getTime();
		writer.write(" BST ");
		writer.write(String.format(Locale.ENGLISH, "%" + Integer.toString(DATETIME_WIDTH) + "s",
				dateTimeFormatter.format(new Date(sampleDate))));

		//Write data points on first line
		for (int i = 0; i < NUM_BURST_SAMPLES_PERLINE; i++) {
				writer.write((String.format(Locale.ENGLISH, "%" + Integer.toString(EUVALUE_WIDTH) + "s",
						String.format(Locale.ENGLISH,
								"%." + Integer.toString(EUVALUE_PRECISION) + "f", data[i][1]))
						+ " "));
			// sampleDate advances once per sample, so each new line is stamped with burst time
			// plus i intervals. At 125 ms, the line starting at i = 4 is stamped 500 ms after the
			// burst.
			sampleDate += sampleIntv;
		} //First four DPs


		//Write the rest of the DPs
		for (int i = NUM_BURST_SAMPLES_PERLINE; i < data.length; i++) {
			//If necessary begin next line
			if ((i % NUM_BURST_SAMPLES_PERLINE) == 0) {
				writer.write(LS); //End line
				writer.write(" BST "); //Write BST header
				//Write date for the first point on the new line
				writer.write(String.format(Locale.ENGLISH,"%" + Integer.toString(DATETIME_WIDTH) + "s",
						dateTimeFormatter.format(new Date(sampleDate))));
				writer.write((String.format(Locale.ENGLISH, "%" + Integer.toString(EUVALUE_WIDTH) + "s",
						String.format(Locale.ENGLISH,
								"%." + Integer.toString(EUVALUE_PRECISION) + "f", data[i][1]))
						+ " "));
			} else {
				//Else just write the DP
				writer.write((String.format(Locale.ENGLISH, "%" + Integer.toString(EUVALUE_WIDTH) + "s",
						String.format(Locale.ENGLISH,
								"%." + Integer.toString(EUVALUE_PRECISION) + "f", data[i][1]))
						+ " "));
			} // Rest of DPs

			sampleDate += sampleIntv;
		}
			
		//Write line separator before next sample
		writer.write(LS);
	}
	
	/**
	 * Strategy for writing L2 Measured Burst data
	 * 
	 * @param writer file writer
	 * @param dataset data set to write burst data to file
	 * @param burst burst data to be written
	 * @throws IOException Problem writing to the file.
	 */
	public static void writeL2MeasuredBurstData(Writer writer, IDataset dataset, L2Burst burst) throws IOException {
		SimpleDateFormat dateTimeFormatter = formatter(dataset);
		// Unlike L1 bursts, each line's timestamp comes from the sample itself rather than from a
		// computed interval. Fewer than four samples throws IndexOutOfBoundsException in the first
		// loop.
		ArrayList<L2BurstSample> data = burst.getData();

		//Write first sample
		writer.write(" BST ");
		writer.write(String.format(Locale.ENGLISH, "%" + Integer.toString(DATETIME_WIDTH) + "s",
				dateTimeFormatter.format(new Date(data.get(0).getTime()))));

		//Write data points on first line
		for (int i = 0; i < NUM_BURST_SAMPLES_PERLINE; i++) {
			writer.write((String.format(Locale.ENGLISH, "%" + Integer.toString(EUVALUE_WIDTH) + "s",
					String.format(Locale.ENGLISH,
							"%." + Integer.toString(EUVALUE_PRECISION) + "f", data.get(i).getMeasuredValue()))
					+ " "));
				
		} //First four DPs


		//Write the rest of the DPs
		for (int i = NUM_BURST_SAMPLES_PERLINE; i < data.size(); i++) {
			//If necessary begin next line
			if ((i % NUM_BURST_SAMPLES_PERLINE) == 0) {
				writer.write(LS); //End line
				writer.write(" BST "); //Write BST header
				//Write date for the first point on the new line
				writer.write(String.format(Locale.ENGLISH,"%" + Integer.toString(DATETIME_WIDTH) + "s",
						dateTimeFormatter.format(new Date(data.get(i).getTime()))));
				writer.write((String.format(Locale.ENGLISH, "%" + Integer.toString(EUVALUE_WIDTH) + "s",
						String.format(Locale.ENGLISH,
								"%." + Integer.toString(EUVALUE_PRECISION) + "f", data.get(i).getMeasuredValue()))
						+ " "));
			} else {
				//Else just write the DP
				writer.write((String.format(Locale.ENGLISH, "%" + Integer.toString(EUVALUE_WIDTH) + "s",
						String.format(Locale.ENGLISH,
								"%." + Integer.toString(EUVALUE_PRECISION) + "f", data.get(i).getMeasuredValue()))
						+ " "));
			} // Rest of DPs

		}
			
		//Write line separator before next sample
		writer.write(LS);
	}


	
	/**
	 * Strategy for writing L2 Raw Burst data
	 * 
	 * @param writer file writer
	 * @param dataset data set to write burst data to file
	 * @param burst burst data to be written
	 * @throws IOException Problem writing to the file.
	 */
	public static void writeL2RawBurstData(Writer writer, IDataset dataset, L2Burst burst) throws IOException {
		SimpleDateFormat dateTimeFormatter = formatter(dataset);
		// Raw bursts write the voltage ratio at raw width. Fewer than four samples throws
		// IndexOutOfBoundsException in the first loop.
		ArrayList<L2BurstSample> data = burst.getData();

		//Write first sample
		writer.write(" BST ");
		writer.write(String.format(Locale.ENGLISH, "%" + Integer.toString(DATETIME_WIDTH) + "s",
				dateTimeFormatter.format(new Date(data.get(0).getTime()))));

		//Write data points on first line
		for (int i = 0; i < NUM_BURST_SAMPLES_PERLINE; i++) {
			writer.write((String.format(Locale.ENGLISH, "%" + Integer.toString(RAWVALUE_WIDTH) + "s",
					String.format(Locale.ENGLISH,
							"%." + Integer.toString(RAWVALUE_PRECISION) + "f", data.get(i).getVoltageRatio()))
					+ " "));
				
		} //First four DPs


		//Write the rest of the DPs
		for (int i = NUM_BURST_SAMPLES_PERLINE; i < data.size(); i++) {
			//If necessary begin next line
			if ((i % NUM_BURST_SAMPLES_PERLINE) == 0) {
				writer.write(LS); //End line
				writer.write(" BST "); //Write BST header
				//Write date for the first point on the new line
				writer.write(String.format(Locale.ENGLISH,"%" + Integer.toString(DATETIME_WIDTH) + "s",
						dateTimeFormatter.format(new Date(data.get(i).getTime()))));
				writer.write((String.format(Locale.ENGLISH, "%" + Integer.toString(RAWVALUE_WIDTH) + "s",
						String.format(Locale.ENGLISH,
								"%." + Integer.toString(RAWVALUE_PRECISION) + "f", data.get(i).getVoltageRatio()))
						+ " "));
			} else {
				//Else just write the DP
				writer.write((String.format(Locale.ENGLISH, "%" + Integer.toString(RAWVALUE_WIDTH) + "s",
						String.format(Locale.ENGLISH,
								"%." + Integer.toString(RAWVALUE_PRECISION) + "f", data.get(i).getVoltageRatio()))
						+ " "));
			} // Rest of DPs

		}
			
		//Write line separator before next sample
		writer.write(LS);
	}
	
	/**
	 * Writes event stamps for given dataset.
	 *
	 * @throws IOException Error writing to file.
	 */
	@Override
	protected void writeEvents() throws IOException {
		int eventCount = 1;
		// First pass: TIM, RTC, BST and GAN events become TimeStamp entries. All other events go
		// to the ResetStamp pass, which numbers its entries from 1 again.
		for (RuskinEvent event : dataset.getTimestamps()) {
			RuskinTimestamp type = event.getTimeStamp();

			// Only TIM, RTC, BST and GAN are written as time stamps
			if (type != RuskinTimestamp.TIM && type != RuskinTimestamp.RTC
					&& type != RuskinTimestamp.BST && type != RuskinTimestamp.GAN) {
				continue;
			}

			// This round trip goes through the JVM default zone. The printed zone is still the
			// formatter's.
			LocalDateTime dt = LocalDateTime.fromDateFields(new Date(event.getTime()));

			write("TimeStamp[" + eventCount + "].time="
					+ dateTimeFormatter.format(dt.toDateTime().toDate()) + LS);
			write("TimeStamp[" + eventCount + "].sample=" + event.getSampleIndex() + LS);
			write("TimeStamp[" + eventCount + "].type="
					+ event.getTimeStamp().getName() + LS);
			// Details must be non-null. Empty details omit the line.
			if (!event.getDetails().equals("")) {
				write("TimeStamp[" + eventCount + "].details=" + event.getDetails() + LS);
			}

			eventCount++;
		}

		eventCount = 1;
		for (RuskinEvent event : dataset.getTimestamps()) {
			RuskinTimestamp type = event.getTimeStamp();

			if (type == RuskinTimestamp.TIM || type == RuskinTimestamp.RTC
					|| type == RuskinTimestamp.BST || type == RuskinTimestamp.GAN) {
				continue;
			}

			LocalDateTime dt = LocalDateTime.fromDateFields(new Date(event.getTime()));

			write("ResetStamp[" + eventCount + "].time="
					+ dateTimeFormatter.format(dt.toDateTime().toDate()) + LS);
			write("ResetStamp[" + eventCount + "].sample=" + event.getSampleIndex() + LS);
			write("ResetStamp[" + eventCount + "].type="
					+ event.getTimeStamp().getName() + LS);
			if (!event.getDetails().equals("")) {
				write("ResetStamp[" + eventCount + "].details=" + event.getDetails() + LS);
			}

			eventCount++;
		}
	}

	/**
	 * Writes every event with no type filtering, numbered from 1. Each event must have an L2 event
	 * type.
	 */
	protected void writeL2Events() throws IOException {
		int eventCount = 1;
		
		for (RuskinEvent event : dataset.getTimestamps()) {

			L2Event eventType = event.getL2Event();

			LocalDateTime dt = LocalDateTime.fromDateFields(new Date(event.getTime()));

			write("Event[" + eventCount + "].time="
					+ dateTimeFormatter.format(dt.toDateTime().toDate()) + LS);
			write("Event[" + eventCount + "].sample=" + event.getSampleIndex() + LS);
			write("Event[" + eventCount + "].type=" + eventType.getName() + LS);
			if (!event.getDetails().equals("")) {
				write("Event[" + eventCount + "].details=" + event.getDetails() + LS);
			}

			eventCount++;
		}

	}

	/**
	 * Returns number of recorded samples.
	 * 
	 * @return number of samples written to file.
	 */
	public int getNumRecordedSamples(){
		return numRecordedSamples;
	}
	
	/**
	 * @return the number of bursts recorded
	 */
	public int getNumBurstsRecorded() {
		return numBurstsRecorded;
	}
}
