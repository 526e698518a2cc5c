package com.jalrivio.ruskin.views.liveplot;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.filewriters.RTextFileDataWriter;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.twr.Burst;
import com.jalrivio.ruskin.data.twr.IBurst;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.jfree.data.general.SeriesChangeEvent;
import org.jfree.data.general.SeriesChangeListener;
import org.jfree.data.xy.XYSeries;

/**
 * This class keeps track of live recorded session data and appends it to a
 * file as new samples arrive.
 * */
public class LiveRecorder implements SeriesChangeListener {
	private Logger debugLogger = Log4JLogger.getClientLogger();

	// Constants used in file formatting
	private static final String LS = "\r\n";
	private static final int EUVALUE_PRECISION = 7;
	private static final int EUVALUE_WIDTH = 13;
	private static final int DATETIME_WIDTH = 23;

	// fields
	private IDataset dataset;
	private String fileName;
	private boolean isRecording = false;
	private int numRecorded = 0;
	private int numBurstsRecorded = 0;
	/**
	 * One per recorder, set to its own dataset's time zone.
	 */
	private SimpleDateFormat dateTimeFormatter;
	private String dateTimeFormat = "dd-MMM-yyyy HH:mm:ss.SSS";

	/**
	 * Create a recorder with a destination file and a dataset.
	 * 
	 * @param dataset
	 *            the dataset that it records
	 * @param fileName
	 *            the file that it writes to
	 */
	public LiveRecorder(IDataset dataset, String fileName) {
		this.dataset = dataset;
		this.fileName = fileName;
		dateTimeFormatter = new SimpleDateFormat(dateTimeFormat);
		dateTimeFormatter.setTimeZone(dataset.getNormalizedTimeZone());
		debugLogger
				.info("Writing RText EU file, and saving the file name for updating it with further samples");
		RTextFileDataWriter fw;
		try {
			fw = new RTextFileDataWriter(fileName, dataset, true);
		} catch (IOException e) {
			debugLogger.error("Unable to write dataset to file");
			// On failure the listener is never registered, so nothing is ever appended.
			return;
		}
		Thread thread = new Thread(fw, "FileWriter");
		// Returns immediately
		thread.start();

		// The writer runs on its own thread while this constructor polls every 100 ms. The counts
		// below are read only once the thread has finished.
		while (thread.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				debugLogger.error("Unable to write dataset to file");
			}
		}
		// Appending resumes from the counts the initial write reached.
		numRecorded = fw.getNumRecordedSamples();
		numBurstsRecorded = fw.getNumBurstsRecorded();
		((XYSeries) dataset.getMeasuredChannel(0)).addChangeListener(this);
	}

	/**
	 * Called when the dataset changes and the series change events are passed
	 * on here.
	 * 
	 * @see org.jfree.data.general.SeriesChangeListener#seriesChanged(org.jfree.data.general.SeriesChangeEvent)
	 */
	public void seriesChanged(SeriesChangeEvent event) {
		try {
			debugLogger.debug("Got change listener event, sum samples: "
					+ dataset.getMeasuredChannel(0).getItemCount()
					+ ", num bursts: " + dataset.getBursts().size());
			appendSamples();
		} catch (IOException e) {
			// Errors are logged, not rethrown, so later change events still try to append.
			debugLogger.fatal("Failed to write to file: " + e.getMessage());
		}
	}

	/**
	 * Append samples to the file that are not yet written.
	 * 
	 * @throws IOException
	 */
	private void appendSamples() throws IOException {
		// Append mode keeps what was written before.
		FileWriter fw = new FileWriter(fileName, true);
		try {

		int dstart, dend;
		int nStreamedSamples = dataset.getNStreamedSamples();
		int nBursts = dataset.getBursts().size();
		debugLogger.debug("Appending samples " + nStreamedSamples + ", bursts "
				+ nBursts);
		debugLogger.debug("Recorded samples " + numRecorded + ", bursts "
				+ numBurstsRecorded);
		// If we have reached the limit on the number of samples to display on
		// the live graph then we need to copy the most recent
		// LIVE_PLOT_SAMPLECOUNT_LIMIT number of samples
		if (nStreamedSamples > LivePlotView.LIVE_PLOT_SAMPLECOUNT_LIMIT) {
			// Indexes assume the channel holds only the most recent LIMIT samples. With a limit of
			// 1000, 1005 samples streamed and 1000 recorded, this gives dstart 995 and dend 1000.
			dstart = LivePlotView.LIVE_PLOT_SAMPLECOUNT_LIMIT
					- (nStreamedSamples - numRecorded);
			dend = LivePlotView.LIVE_PLOT_SAMPLECOUNT_LIMIT;
		} else {
			// If the number of streamed samples is less than the limit then we
			// are not constrained to any particular time window
			// we just keep writing until we catch up
			dstart = numRecorded;
			dend = nStreamedSamples;
		}
		// start and end should point at the elements to be appended
		debugLogger.debug("Appending from " + dstart + " to " + dend);
		// A row whose channel 0 value is null is skipped but is still counted in numRecorded.
		for (int sampleNum = dstart; sampleNum < dend; sampleNum++) {
			IRuskinChannel channel = dataset.getMeasuredChannel(0);
			if (channel.getY(sampleNum) != null) {
				Date dateTime = new Date(channel.getX(sampleNum).longValue());
				// The timestamp column is right-aligned to at least 23 characters, and each value
				// has 7 decimals right-aligned in 13 characters plus a space. Locale.ENGLISH keeps
				// the decimal point as '.'.
				fw.write(String.format(Locale.ENGLISH, "%"
						+ (DATETIME_WIDTH) + "s", dateTimeFormatter
						.format(dateTime)));
				String value = String.format(Locale.ENGLISH, "%."
						+ (EUVALUE_PRECISION) + "f", channel.getY(sampleNum));
				String paddedValue = String.format(Locale.ENGLISH, "%"
						+ (EUVALUE_WIDTH) + "s", value);
				fw.write(paddedValue + " ");
				for (int j = 1; j < dataset.getMeasuredChannelCount(); j++) {
					IRuskinChannel c = dataset.getMeasuredChannel(j);
					value = String.format(Locale.ENGLISH, "%."
							+ (EUVALUE_PRECISION) + "f", c.getY(sampleNum));
					paddedValue = String.format(Locale.ENGLISH, "%"
							+ (EUVALUE_WIDTH) + "s", value);
					fw.write(paddedValue + " ");
				}
				for (int k = 0; k < dataset.getDerivedChannelCount(); k++) {
					IRuskinChannel c = dataset.getDerivedChannel(k);
					value = String.format(Locale.ENGLISH, "%."
							+ (EUVALUE_PRECISION) + "f", c.getY(sampleNum));
					paddedValue = String.format(Locale.ENGLISH, "%"
							+ (EUVALUE_WIDTH) + "s", value);
					fw.write(paddedValue + " ");
				}
				fw.write(LS);
			}
			numRecorded++;
		}
		// Bursts are written after the samples, starting at the first unwritten one. Types other
		// than Burst and L2Burst are counted but not written.
		for (int i = this.numBurstsRecorded; i < dataset.getBursts().size(); i++) {
			IBurst b = dataset.getBursts().get(i);
			if (b instanceof Burst) {
				RTextFileDataWriter.writeL1BurstData(fw, dataset, (Burst) b);
			} else if (b instanceof L2Burst) {
				RTextFileDataWriter.writeL2MeasuredBurstData(fw, dataset,
						(L2Burst) b);
			}
			this.numBurstsRecorded++;
		}
		} finally {
			fw.close();
		}
	}

	/**
	 * Start the recording
	 */
	public void start() {
		isRecording = true;
	}

	/**
	 * Stop recording and remove the listener from the dataset.
	 */
	public void stop() {
		isRecording = false;
		((XYSeries) dataset.getMeasuredChannel(0)).removeChangeListener(this);
	}

}
