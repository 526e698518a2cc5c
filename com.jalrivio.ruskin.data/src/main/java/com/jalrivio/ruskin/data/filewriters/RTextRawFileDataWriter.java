/*
 * Exports a logger dataset as a plain text file in a fixed order: a key=value header of
 * instrument, times and sampling settings, a channel section, an events section, fixed-width rows
 * of time-stamps and raw values, and finally one line per burst when the dataset has bursts.
 * writeData drives the whole sequence and closes the output in a finally block. The constructor's
 * two flags, L2 or not and live instrument or not, pick the branch each section takes. For L2
 * datasets the database version decides whether samples and bursts come from in-memory channels or
 * are queried from the database. The counts written are kept in fields for the two getters.
 */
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
import com.jalrivio.ruskin.data.logger2.AbstractL2Calibration;
import com.jalrivio.ruskin.data.logger2.L2Event;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.logger2.wave.L2BurstSample;
import com.jalrivio.ruskin.data.twr.Burst;
import com.jalrivio.ruskin.data.twr.IBurst;
import com.jalrivio.ruskin.database.sqlite.DBVersion;
import com.jalrivio.ruskin.database.sqlite.SampleData;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * 
 * RTextRawFileDataWriter outputs raw logger data to a simple text file. The
 * decimal separator is fixed by formatting with an English locale.
 * 
 */

public class RTextRawFileDataWriter extends AbstractRBRFileDataWriter {
    /**
     * Every line ends with CRLF whatever platform the export runs on.
     */
    private static final String LS = "\r\n";
    /**
     * Each writer owns its formatter, set to this dataset's time zone. Month abbreviations follow
     * the JVM default locale, since no locale is passed.
     */
    private SimpleDateFormat dateTimeFormatter;
    /**
     * Digits after the decimal point for every raw value; 0.123456789 prints as 0.1234568.
     */
    private static final int RAWVALUE_PRECISION = 7;
    /**
     * Each value is right-aligned in 13 characters and then followed by one space, so "0.1234568"
     * gets four leading spaces.
     */
    private static final int RAWVALUE_WIDTH = 13;
    /**
     * Width of the right-aligned time-stamp column, also used for the "Date & Time" header above
     * it.
     */
    private static final int DATETIME_WIDTH = 23;
    /**
     * Set once by the constructor and read by every section to choose the L2 or the non-L2 layout.
     */
    private Boolean isL2Dataset = false;
    /**
     * Prints a period as zero-padded hours:minutes:seconds with all three fields always shown, so
     * a 90 second duration becomes 00:01:30; milliseconds are not printed, and a period taken from
     * a Duration carries no days, so 36 hours prints as 36:00:00.
     */
    private static final PeriodFormatter periodFrmtr = new PeriodFormatterBuilder().printZeroAlways()
            .minimumPrintedDigits(2).appendHours().appendSeparator(":").appendMinutes().appendSeparator(":")
            .appendSeconds().toFormatter();

    /**
     * Kept only for the log line written after a successful export.
     */
    String filename;
    /**
     * True when the first measured channel has no calibration; it suppresses calibration
     * coefficients and the sample and burst counts, and adds the live-session note.
     */
    private boolean isLiveInstrument;

    // define members for streaming and sampling results
    private int numRecordedSamples;
    /**
     * Set while bursts are written; it stays 0 when the dataset has no bursts or writeData has not
     * run.
     */
    private int numBurstsRecorded;

    protected OutputStream out;

    /**
     * Creates a new data writer that writes the dataset to the given file.
     * 
     * @param filename
     *            the file to write data to
     * @param dataset
     *            the dataset to write
     */
    public RTextRawFileDataWriter(String filename, IDataset dataset) throws IOException {
        super(filename, dataset);
        this.filename = filename;
        // The formatter is built once per writer and reused for every time-stamp in the file.
        dateTimeFormatter = formatter(dataset);
        if (dataset instanceof L2Dataset) {
            isL2Dataset = true;
            // The live check reads measured channel 0, so the dataset needs at least one measured
            // channel; the cast matches the channel class each kind of dataset holds.
            isLiveInstrument = ((L2MeasuredChannel) dataset.getMeasuredChannel(0)).getCalibration() == null;
        } else {
            isLiveInstrument = ((MeasuredChannel) dataset.getMeasuredChannel(0)).getCalibration() == null;
        }
    }

    /**
     * Fires a progress event before the header, events, data and bursts in that order. The output
     * is closed in the finally block even when a write throws; the finished event and the log line
     * after it are reached only when every section was written.
     */
    public final void writeData() throws IOException {
        try {
        fireIOProgress(IOProgressEventType.WRITING_HEADER);
        // The minimum firmware comes from the plugin preferences; older firmware does not stop the
        // export, it only raises a warning and an error log entry.
        int version = Activator.getDefault().getPreferenceStore().getInt("MIN_FIRMWARE_VERSION");
        if (dataset.getLoggerFirmware() < version) {
            // asyncExec queues the dialog on the UI thread and returns at once, so writing goes on
            // without waiting for the user to close it.
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

                public void run() {
                    Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
                    MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                    mb.setText(Messages.RTextFileWriter_WARNING_TITLE);
                    mb.setMessage(Messages.RTextFileWriter_FW_VERSION_WARNING_PART1 + " "
                            + dataset.getLoggerFirmware() + " " + Messages.RTextFileWriter_FW_VERSION_WARNING_PART2
                            + " " + version + "." + LS + Messages.RTextFileWriter_FW_VERSION_WARNING_PART3);
                    mb.open();
                }

            });

            String message = "Firmware version: " + dataset.getLoggerFirmware()+ "is older than the minimum supported. Exporting the file may not work";
            debugLogger.error(message);
        }

        write("Model=" + dataset.getLoggerModel() + LS);
        if (isL2Dataset) {
            // L2 firmware prints with three decimals and others with two: 1.1 becomes "1.100" or
            // "1.10".
            write("Firmware=" + String.format(Locale.ENGLISH, "%2.03f", dataset.getLoggerFirmware()) + LS);
        } else {
            write("Firmware=" + String.format(Locale.ENGLISH, "%2.02f", dataset.getLoggerFirmware()) + LS);
        }
        // The serial is zero-padded to six digits, so 1234 becomes 001234.
        write("Serial=" + String.format(Locale.ENGLISH, "%06d", dataset.getLoggerSerial()) + LS);

        // The extra line end leaves a blank line between the identity block and the time block.
        write("HostVersion=" + dataset.getDescriptiveVersion().trim() + LS + LS);

        // The host time line is written only for non-L2 datasets.
        if (!isL2Dataset) {
            write("HostTime=" + dateTimeFormatter.format(dataset.getHostTime().toDateTime().toDate()) + LS);
        }
        write("LoggerTime=" + dateTimeFormatter.format(dataset.getLoggerTime().toDateTime().toDate()) + LS);

        write("LoggingStartTime=" + dateTimeFormatter.format(dataset.getLoggingStart().toDateTime().toDate()) + LS);

        write("LoggingEndTime=" + dateTimeFormatter.format(dataset.getLoggingEnd().toDateTime().toDate()) + LS);

        String profilingSamplePeriod;
        if (dataset.isProfiling()) {
            // profiling sample period is hard coded
            profilingSamplePeriod = "6Hz";
        } else {
            // A sub-second L2 period cannot be shown as hh:mm:ss, so the loop replaces it with the
            // name of the SubSecondPeriod whose millisecond value matches; with no match the
            // hh:mm:ss text stays.
            profilingSamplePeriod = periodFrmtr.print(dataset.getSamplePeriod().toPeriod());
            // check for subsecond sample periods
            if (isL2Dataset && (dataset.getSamplePeriod().getMillis() < 1000)) {
                for (SubSecondPeriod v : SubSecondPeriod.values()) {
                    if (v.getPeriod().equals((int) dataset.getSamplePeriod().getMillis())) {
                        profilingSamplePeriod = v.getName();
                        break;
                    }
                }
            }
        }

        write("LoggingSamplingPeriod=" + profilingSamplePeriod + LS + LS);

        // These stay null and the two burst lines are omitted unless an L2 dataset samples in
        // BURST or WAVE mode or a non-L2 dataset has wave data.
        Integer burstSampleCount = null;
        String burstSamplingPeriod = null;
        Boolean hasBursts = false;
        if (isL2Dataset) {
            if (((L2Dataset) dataset).getSamplingMode().equals(L2SamplingMode.BURST) || ((L2Dataset) dataset).getSamplingMode().equals(L2SamplingMode.WAVE)) {
                burstSampleCount = ((L2Dataset) dataset).getBurstingCount();
                // The bursting interval is taken as milliseconds and printed in the same hh:mm:ss
                // form as the logging period.
                Period p = new Duration(((L2Dataset) dataset).getBurstingInterval().longValue()).toPeriod();
                burstSamplingPeriod = periodFrmtr.print(p);
                hasBursts = true;
            }
        } else {
            if (dataset.hasWaveData()) {
                burstSampleCount = dataset.getWaveBurstSampleLength();
                burstSamplingPeriod = periodFrmtr
                        .print(new Duration(dataset.getWaveBurstSamplingPeriod()).toPeriod());
                hasBursts = true;
            }
        }
        
        if (hasBursts) {
            write("BurstSampleCount=" + burstSampleCount + LS);
            write("BurstingPeriod=" + burstSamplingPeriod + LS + LS);
        }

        // Channel section

        write("NumberOfChannels=" + Integer.toString(dataset.getMeasuredChannelCount()) + LS);
        // Channels are numbered from 1 in iterator order, in both the L2 and non-L2 loops.
        int channelNumber = 1;
        Iterator li = dataset.getMeasuredChannelIterator();
        if (isL2Dataset) {
            while (li.hasNext()) {
                L2MeasuredChannel ch = (L2MeasuredChannel) li.next();
                write("Channel[" + channelNumber + "].name=" + ch.getType().getCalibrationName() + LS);

                // Do not output the calibration for a live instrument.
                if (!isLiveInstrument) {
                    // Each coefficient is followed by a space before the line end, giving for
                    // example "Channel[1].calibration=1.0 2.5 ".
                    write("Channel[" + channelNumber + "].calibration=");
                    for (Double cal : ch.getCalibration().getCoefficients())
                        write(cal.toString() + " ");
                    write(LS);
                }

                // Units are written as the unit symbol followed by its plain-text form in
                // parentheses.
                write("Channel[" + channelNumber + "].units=" + ch.getType().getUnit() + " (" + ch.getType().getUnitPlaintext() + ")" + LS);
                channelNumber++;
            }
        } else {
            while (li.hasNext()) {
                MeasuredChannel ch = (MeasuredChannel) li.next();
                write("Channel[" + channelNumber + "].name=" + ch.getType().getCalibrationName() + LS);
    
                // Do not output the calibration for a live instrument.
                if (!isLiveInstrument) {
                    write("Channel[" + channelNumber + "].calibration=");
                    for (Double cal : ch.getCalibration().getCoefficients())
                        write(cal.toString() + " ");
                    write(LS);
                }
    
                write("Channel[" + channelNumber + "].units=" + ch.getType().getUnit() + " ("
                        + ch.getType().getUnitPlaintext() + ")" + LS);
                channelNumber++;
            }
        }

        // Both branches end the channel section with exactly one blank line, whether or not the
        // conductivity correction line is present.
        if (dataset.getCondCorrCoefficients() != null) {
            write("CorrectionToConductivity=");
            for (Double cal : dataset.getCondCorrCoefficients())
                write(cal.toString() + " ");
            write(LS + LS);
        } else {
            write(LS);
        }

        if (isLiveInstrument) {
            write("***NOTE*** This file has been recorded from a live streaming/sampling instrument and the number of samples within correspond to the streaming/sampling session duration and not the the entire schedule."+LS);
        }

        // Events are followed by one blank line before the data section starts.
        fireIOProgress(IOProgressEventType.WRITING_EVENTS);
        if (isL2Dataset) {
            writeL2Events();
        } else {
            writeEvents();
        }
        write(LS);

        fireIOProgress(IOProgressEventType.WRITING_DATA);
        // The data section always comes first; bursts follow under the same conditions that wrote
        // the burst lines in the header.
        if (isL2Dataset) {
            writeL2DataSection();
            if (((L2Dataset) dataset).getSamplingMode().equals(L2SamplingMode.WAVE) || ((L2Dataset) dataset).getSamplingMode().equals(L2SamplingMode.BURST)) {
                fireIOProgress(IOProgressEventType.WRITING_BURSTS);
                writeL2Bursts();
            }
        } else {
            writeDataSection();
            if (dataset.hasWaveData()) {
                fireIOProgress(IOProgressEventType.WRITING_BURSTS);
                writeL1Bursts();
            }
        }

        } finally {
            // Runs even when a write throws, so the file is closed before the exception leaves
            // this method.
            close();
        }
        
        fireIOProgress(IOProgressEventType.WRITING_FINISHED);
        
        debugLogger.info("File written to: " + this.filename);

    }

    /**
     * Writes the non-L2 data section: an optional sample count, a header row of channel names,
     * then one row per sample taken from the raw channels in memory.
     */
    private void writeDataSection() throws IOException {

        IRuskinChannel chn;

        if (!isLiveInstrument) {
            // The sample count is omitted for a live instrument, whose samples cover only the
            // session.
            write("NumberOfSamples=" + Integer.toString(dataset.getNSamples()) + LS + LS);
        }

        // build Header for Data section
        write(String.format(Locale.ENGLISH, "%" + DATETIME_WIDTH + "s", "Date & Time"));
        // Header names come from the engineering channels, one per measured channel, while the
        // rows below take their values from the raw channels.
        for (int i = 0; i < dataset.getMeasuredChannelCount(); i++) {
            write(String.format(Locale.ENGLISH, "%" + RAWVALUE_WIDTH + "s", dataset.getEngineeringChannel(i).getType().getShortName()) + " ");
        }
        write(LS);

        // get number of recorded samples from the measured channel
        numRecordedSamples = dataset.getMeasuredChannel(dataset.getMeasuredChannelCount() - 1).getItemCount();
        // Progress fires about a hundred times: 250 samples give an interval of 2, firing at
        // indexes 0, 2, 4 and so on; 100 or fewer samples fire on every index.
        int progressUpdateInterval = 1;
        if(numRecordedSamples > 100) {
            progressUpdateInterval = numRecordedSamples/100;
        }
        for (int rawItemIndex = 0; rawItemIndex < numRecordedSamples; rawItemIndex++) {
            if (rawItemIndex % progressUpdateInterval == 0) {
                fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
            }
            chn = dataset.getRawChannel(0);// first raw channel
            // A null in the first raw channel marks a sample absent from the dataset; the whole
            // row, line end included, is skipped.
            if (chn.getY(rawItemIndex) != null) {
                // write time-stamp for this rawItemIndex
                java.util.Date d = new Date(chn.getX(rawItemIndex).longValue());

                write(String.format(Locale.ENGLISH, "%" + DATETIME_WIDTH + "s", dateTimeFormatter.format(d)));

                // first raw channel value
                String y = String.format(Locale.ENGLISH, "%." + RAWVALUE_PRECISION + "f", chn.getY(rawItemIndex));
                write(String.format(Locale.ENGLISH, "%" + RAWVALUE_WIDTH + "s", y) + " ");

                for (int i = 1; i < dataset.getRawChannelCount(); i++) {
                    chn = dataset.getRawChannel(i);
                    y = String.format(Locale.ENGLISH, "%." + RAWVALUE_PRECISION + "f", chn.getY(rawItemIndex));
                    write(String.format(Locale.ENGLISH, "%" + RAWVALUE_WIDTH + "s", y) + " ");
                }
            }
            else {
                // this result is missing from the restored dataset
                continue;
            }
            write(LS);
        }
        write(LS);

    }

    /**
     * Writes the L2 data section with the same header as the non-L2 one, then takes rows from the
     * in-memory channels or, for newer databases, from database queries.
     */
    private void writeL2DataSection() throws IOException {

        IRuskinChannel chn;

        if (!isLiveInstrument) {
            write("NumberOfSamples=" + Integer.toString(dataset.getNSamples()) + LS + LS);
        }

        // build Header for Data section
        write(String.format(Locale.ENGLISH, "%" + DATETIME_WIDTH + "s", "Date & Time"));
        for (int i = 0; i < dataset.getMeasuredChannelCount(); i++) {
            write(String.format(Locale.ENGLISH, "%" + RAWVALUE_WIDTH + "s", dataset.getEngineeringChannel(i).getType().getShortName()) + " ");
        }
        write(LS);

        // Databases earlier than 1.6.2 hold the samples in the dataset's channels, so the rows are
        // built exactly as in writeDataSection.
        if (((L2Dataset) dataset).getDBVersion().isEarlierVersion(DBVersion.V_1_6_2)) {
            // get number of recorded samples from the measured channel
            numRecordedSamples = dataset.getMeasuredChannel(dataset.getMeasuredChannelCount() - 1).getItemCount();
            int progressUpdateInterval = 1;
            if(numRecordedSamples > 100) {
                progressUpdateInterval = numRecordedSamples/100;
            }
            for (int rawItemIndex = 0; rawItemIndex < numRecordedSamples; rawItemIndex++) {
                if (rawItemIndex % progressUpdateInterval == 0) {
                    fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
                }
                chn = dataset.getRawChannel(0);// first raw channel
                if (chn.getY(rawItemIndex) != null) {
                    // write time-stamp for this rawItemIndex
                    java.util.Date d = new Date(chn.getX(rawItemIndex).longValue());

                    write(String.format(Locale.ENGLISH, "%" + DATETIME_WIDTH + "s", dateTimeFormatter.format(d)));

                    // first raw channel value
                    String y = String
                            .format(Locale.ENGLISH, "%." + RAWVALUE_PRECISION + "f", chn.getY(rawItemIndex));
                    write(String.format(Locale.ENGLISH, "%" + RAWVALUE_WIDTH + "s", y) + " ");

                    for (int i = 1; i < dataset.getRawChannelCount(); i++) {
                        chn = dataset.getRawChannel(i);
                        y = String.format(Locale.ENGLISH, "%." + RAWVALUE_PRECISION + "f", chn.getY(rawItemIndex));
                        write(String.format(Locale.ENGLISH, "%" + RAWVALUE_WIDTH + "s", y) + " ");
                    }
                }
                else {
                    // this result is missing from the restored dataset
                    continue;
                }
                write(LS);
            }
        } else {
            // Read result from database
            int numMeasChannels = dataset.getMeasuredChannelCount();
            // The window length is the time span from the thumbnail's first sample to its sample
            // at windowSampleSize; times 1000 and 6000 give 5000 ms windows.
            Long fetchStartTime = ((L2Dataset)dataset).getThumbnailDataset().getMeasuredChannel(0).getX(0).longValue();
            Long fetchEndTime = ((L2Dataset)dataset).getThumbnailDataset().getMeasuredChannel(0).getX(((L2Dataset)dataset).getThumbnailDataset().getWindowSampleSize()).longValue();
            Long windowTime = fetchEndTime - fetchStartTime;
            // Time of the last thumbnail sample, which bounds how long empty windows are passed
            // over.
            long lastThumbnailTime = ((L2Dataset)dataset).getThumbnailDataset().getMeasuredChannel(0).getX(((L2Dataset)dataset).getThumbnailDataset().getMeasuredChannel(0).getItemCount() - 1).longValue();
            java.util.Date d;
            AbstractL2Calibration calibration;
            String formattedResult;
            Vector<SampleData> result = ((L2Dataset)dataset).retrieveSamples(fetchStartTime, fetchEndTime);
            // Progress fires about every hundredth row of getNSamples, or on every row when there
            // are 100 or fewer samples.
            int indexOfSampleUpdate = dataset.getNSamples() > 100 ? dataset.getNSamples() / 100 : 1; 
            int indexOfSample = 0;
            // Walks the data in contiguous windows of windowTime milliseconds, passing empty
            // windows up to the last thumbnail time, and ends at the first empty window after it.
            while (result.size() != 0 || fetchStartTime <= lastThumbnailTime) {
                for (SampleData sd: result) {
                    if (indexOfSample % indexOfSampleUpdate == 0) {
                        fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
                    }
                    ++indexOfSample;
                    d = new Date(sd.getTstamp());
                    write(String.format(Locale.ENGLISH, "%" + DATETIME_WIDTH + "s", dateTimeFormatter.format(d)));
    
                    for (int channelIndex = 1; channelIndex <= numMeasChannels; ++channelIndex) {
                        // SampleData numbers its channels from 1 while the dataset numbers them
                        // from 0, hence channelIndex - 1.
                        calibration = (AbstractL2Calibration)((L2MeasuredChannel)dataset.getMeasuredChannel(channelIndex - 1)).getCalibration();
                        if (!Double.isNaN(sd.getMeasuredValue(channelIndex))) {
                            // The stored measured value is converted back through the channel's
                            // calibration into a voltage ratio, so this path also writes raw
                            // values.
                            formattedResult = String.format(Locale.ENGLISH, "%." + RAWVALUE_PRECISION + "f", calibration.computeVoltageRatioFromMeasured(sd.getMeasuredValue(channelIndex)));
                            write(String.format(Locale.ENGLISH, "%" + RAWVALUE_WIDTH + "s", formattedResult) + " ");
                        } else {
                            // A NaN ends the row: the remaining channels of that sample are not
                            // written and the line is shorter.
                            break;
                        }
                    }
                    write(LS);
                }
                // The next window starts one millisecond after the previous end and has the same
                // length, so 1000 to 6000 is followed by 6001 to 11001.
                fetchStartTime = fetchEndTime + 1;
                fetchEndTime = fetchStartTime + windowTime;
                result = ((L2Dataset)dataset).retrieveSamples(fetchStartTime, fetchEndTime);
            }
            // On this path the count is the number of rows actually written.
            numRecordedSamples = indexOfSample;
        }
        write(LS);

    }

    /**
     * Makes two passes over the dataset's time-stamps, each with its own counter starting at 1.
     */
    @Override
    protected void writeEvents() throws IOException {

        int retainedCount = 1;
        int eventCount = 1;

        // retained events
        for (RuskinEvent ev : dataset.getTimestamps()) {
            // Retained stamps are TIM, RTC and GAN, written as TimeStamp[n].
            if (ev.getTimeStamp() == RuskinTimestamp.TIM || ev.getTimeStamp() == RuskinTimestamp.RTC
                    || ev.getTimeStamp() == RuskinTimestamp.GAN) {
                // The millisecond time goes through a LocalDateTime in the JVM default zone and
                // back to a Date before it is formatted.
                LocalDateTime lt = LocalDateTime.fromDateFields(new Date(ev.getTime()));
                write("TimeStamp[" + retainedCount + "].time=" + dateTimeFormatter.format(lt.toDateTime().toDate())
                        + LS);
                write("TimeStamp[" + retainedCount + "].sample=" + ev.getSampleIndex() + LS);
                write("TimeStamp[" + retainedCount + "].type=" + ev.getTimeStamp().getName() + LS);
                // The details line is written only when the event has details.
                if (!(ev.getDetails().equals("")))
                    write("TimeStamp[" + retainedCount + "].details=" + ev.getDetails() + LS);
                retainedCount++;
            }
        }

        // logged events
        for (RuskinEvent ev : dataset.getTimestamps()) {
            // if event is not a retained events
            if (ev.getTimeStamp() != RuskinTimestamp.TIM && ev.getTimeStamp() != RuskinTimestamp.RTC
                    && ev.getTimeStamp() != RuskinTimestamp.BST && ev.getTimeStamp() != RuskinTimestamp.GAN) {
                // All other events become ResetStamp[n]; BST events are excluded from both passes
                // and never appear in the file.
                LocalDateTime lt = LocalDateTime.fromDateFields(new Date(ev.getTime()));
                write("ResetStamp[" + eventCount + "].time=" + dateTimeFormatter.format(lt.toDateTime().toDate())
                        + LS);
                write("ResetStamp[" + eventCount + "].sample=" + ev.getSampleIndex() + LS);
                write("ResetStamp[" + eventCount + "].type=" + ev.getTimeStamp().getName() + LS);
                if (!(ev.getDetails().equals("")))
                    write("ResetStamp[" + eventCount + "].details=" + ev.getDetails() + LS);
                eventCount++;
            }
        }
    }

    /**
     * Writes L2 events as one Event[n] list numbered from 1, leaving out burst and wave start
     * events, which the burst section covers.
     */
    protected void writeL2Events() throws IOException {

        int eventCount = 1;

        // logged events
        for (RuskinEvent ev : dataset.getTimestamps()) {
            // skip burst and wave start events
            L2Event type = ev.getL2Event();
            if (!type.equals(L2Event.BST_START) && !type.equals(L2Event.WAVE_START)) {
                LocalDateTime lt = LocalDateTime.fromDateFields(new Date(ev.getTime()));
                write("Event[" + eventCount + "].time=" + dateTimeFormatter.format(lt.toDateTime().toDate())
                        + LS);
                write("Event[" + eventCount + "].sample=" + ev.getSampleIndex() + LS);
                write("Event[" + eventCount + "].type=" + type.getName() + LS);
                if (!(ev.getDetails().equals("")))
                    write("Event[" + eventCount + "].details=" + ev.getDetails() + LS);
                eventCount++;
            }
        }
    }

    /**
     * Returns the number of samples that were returned by the instrument. This
     * value is only relevant when the instrument is streaming or sampling
     * results.
     * 
     * @return The number of recorded samples
     */
    public int getNumRecordedSamples() {
        // Set by the data section during writeData, so it reads 0 before the export has run.
        return this.numRecordedSamples;
    }

    /**
     * Returns the number of bursts that were returned by the instrument. This
     * value is only relevant when the instrument is streaming or sampling
     * results.
     * 
     * @return The number of bursts recorded.
     */
    public int getNumBurstsRecorded() {
        // Set by the burst methods during writeData; it reads 0 when no bursts were written.
        return this.numBurstsRecorded;
    }

    /**
     * Write burst data for L1 files
     */
    private void writeL1Bursts() throws IOException {

        // The burst count is omitted for a live instrument; a blank line always separates the
        // bursts from the data rows.
        if (!isLiveInstrument) {
            write("NumberOfBursts=" + Integer.toString(dataset.getBursts().size()) + LS);
        }
        write(LS);

        // spare, re-useable loop var (avoid re-declaration)
        IBurst wave = null;

        List<IBurst> waves = dataset.getBursts();
        // Every burst in the list is written, so the count equals the list size.
        numBurstsRecorded = waves.size();
        int progressUpdateInterval = 1;
        if(waves.size() > 100) {
            progressUpdateInterval = waves.size()/100;
        }
        // write each burst / wave
        for (int waveIndex = 0; waveIndex < waves.size(); waveIndex++) {
            if (waveIndex % progressUpdateInterval == 0) {
                fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
            }
            wave = waves.get(waveIndex);
            // Each burst is cast to Burst and written as a single line through this writer.
            writeL1BurstData(this, (Burst) wave);
        }
    }

    /**
     * Write burst data for L2 files
     */
    private void writeL2Bursts() throws IOException {

        // databases earlier than 1.6.2: bursts are held by the dataset
        if (((L2Dataset) dataset).getDBVersion().isEarlierVersion(DBVersion.V_1_6_2)) {

            // Same layout as writeL1Bursts, with each burst cast to L2Burst.
            if (!isLiveInstrument) {
                write("NumberOfBursts=" + Integer.toString(dataset.getBursts().size()) + LS);
            }
            write(LS);

            // spare, re-useable loop var (avoid re-declaration)
            IBurst wave = null;

            List<IBurst> waves = dataset.getBursts();
            numBurstsRecorded = waves.size();
            int progressUpdateInterval = 1;
            if(waves.size() > 100) {
                progressUpdateInterval = waves.size()/100;
            }
            // write each burst / wave
            for (int waveIndex = 0; waveIndex < waves.size(); waveIndex++) {
                if (waveIndex % progressUpdateInterval == 0) {
                    fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
                }
                wave = waves.get(waveIndex);
                writeL2RawBurstData(this, (L2Burst) wave);
            }
        }
        else {
            // 1.6.2 and later: bursts are retrieved from the database
            List bstEvents = ((L2Dataset) dataset).getThumbnailDataset().getBstEvents();
            // Bursts are counted by the burst events of the thumbnail dataset, one file line each.
            numBurstsRecorded = bstEvents.size();

            if (!isLiveInstrument)
                write("NumberOfBursts=" + Integer.toString(bstEvents.size()) + LS);
            write(LS);

            // Position of the pressure type among the engineering types, passed on to each burst
            // query.
            Integer indexOfPressure = dataset.getEngineeringTypes()
                    .indexOf(L2ChannelMap.getInstance().get(L2ChannelKeyEnum.PRESSURE.getKey()));
            // Same progress spacing as the other loops, about every hundredth burst, or every
            // burst when there are 100 or fewer.
            int burstsWritten = bstEvents.size() > 100 ? bstEvents.size() / 100 : 1;
            for (int burstNumber = 0; burstNumber < bstEvents.size(); burstNumber++) {
                if (burstNumber % burstsWritten == 0) {
                    fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
                }
                // Bursts are fetched one at a time by number, so only one is held in memory while
                // it is written.
                writeL2RawBurstData(this, ((L2Dataset) dataset).retrieveBurst(indexOfPressure, burstNumber));
            }
        }

    }

    /**
     * Writes one line of burst data to the given writer
     * 
     * @param w
     *            The output writer
     * @param b
     *            The burst to write
     * @throws IOException
     */
    public void writeL1BurstData(Writer w, Burst b) throws IOException {

        // Writes the burst time-stamp and then each row's value on a single line, in the same
        // column widths as the data rows.
        double[][] burstData = b.getData();
        long baseTime = b.getTime();
        w.write(String.format(Locale.ENGLISH, "%" + DATETIME_WIDTH + "s", dateTimeFormatter
                .format(new Date(baseTime))));

        // the value of each burst row is in its second column
        for (int i = 0; i < burstData.length; i++) {
            String y = String.format(Locale.ENGLISH, "%." + RAWVALUE_PRECISION + "f", burstData[i][1]);
            w.write(String.format(Locale.ENGLISH, "%" + RAWVALUE_WIDTH + "s", y) + " ");
        }

        w.write(LS);
    }

    /**
     * Writes one line of raw burst data (voltage ratios) for an L2 burst
     * 
     * @param w
     *            The output writer
     * @param b
     *            The burst to write
     * @throws IOException
     */
    public void writeL2RawBurstData(Writer w, L2Burst b) throws IOException {

        // The burst must hold at least one sample, because the line's time-stamp comes from the
        // first one.
        ArrayList<L2BurstSample> burstData = b.getData();
        // time-stamp of the first sample in the burst
        w.write(String.format(Locale.ENGLISH, "%" + DATETIME_WIDTH + "s", dateTimeFormatter.format(new Date(burstData
                .get(0).getTime().longValue()))));

        // One voltage ratio per sample, in list order, each padded like a data value.
        for (int i = 0; i < burstData.size(); i++) {
            String y = String.format(Locale.ENGLISH, "%." + RAWVALUE_PRECISION + "f", burstData.get(i)
                    .getVoltageRatio());
            w.write(String.format(Locale.ENGLISH, "%" + RAWVALUE_WIDTH + "s", y) + " ");
        }

        w.write(LS);
    }

}
