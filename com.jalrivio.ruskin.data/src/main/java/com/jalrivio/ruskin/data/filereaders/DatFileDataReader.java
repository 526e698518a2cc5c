/*
 * Parses the whitespace-separated sample lines of a DAT file into the dataset's measured
 * engineering channels, then has the dataset derive the remaining channels. After the header is
 * read, each line is stamped by adding the sample period to a running time. Auxiliary TIM events
 * from the preamble reset that running time at their sample index, and each one records a Break
 * and a null point in every measured channel. Progress events go to listeners as reading proceeds
 * and when the file ends.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.data.dataset.Break;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import org.jfree.data.xy.XYDataItem;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * Reads the measured channels of a DAT file and derives the remaining
 * channels from them.
 */

public class DatFileDataReader extends AbstractRBRLegacyFileDataReader {

    private final static boolean READ_DERIVED_VERBATIM = false;

    public DatFileDataReader(File file) throws IOException, ClassNotFoundException {
        super(file);
    }

    /**
     * The header is read first because every later step reads the dataset's sample count, sample
     * period, logging start and column offset.
     */
    @Override
    public void readData() throws RBRFileException {
        readHeader(true);

        debugLogger.info("start parsing data, file should contain " + dataset.getNSamples() + " data lines...");

        // Running clock for the samples. It is advanced before each line is stored, so the first
        // sample lands one sample period after logging start, not at it.
        LocalDateTime tstamp = dataset.getLoggingStart();

        String line = "";

        //	------------------------------------------------------------
        //	add the events parsed from the preamble to the dataset
        //	------------------------------------------------------------

        debugLogger.info("adding all TIME STAMP events parsed from preamble to the dataset events");
        dataset.setTimestamps(auxEvents);
        dataset.setBreaks(timeBreaks);

        debugLogger.error("THIS HAS NOT BEEN TESTED FOR DERIVED CHANNELS");

        RuskinEvent event = null;
        // Only events whose timestamp type is TIM matter here. This scan leaves event on the first
        // such one, or null when there is none, and the same scan runs again after each one is
        // used.
        Iterator iterator = auxEvents.iterator();
        try {
            do {
                event = (RuskinEvent) iterator.next();
            } while (!event.getTimeStamp().equals(RuskinTimestamp.TIM));
        } catch (NoSuchElementException nse) {
            event = null;
        }

        int realChannelCount = dataset.getMeasuredChannelCount();

        //	------------------------------------------------------------
        //      read remaining file line by line until eof read!!
        //	------------------------------------------------------------
        for (long i = 0; i < dataset.getNSamples() + 1; i++) {
            try {
                line = readLine();
            } catch (IOException e) {
                debugLogger.error("Caught IOException: " + e.getMessage());
                line = null;
            }

            // The loop allows one iteration beyond the sample count, so reading normally stops
            // here when readLine returns null at end of file or after an IOException. Only this
            // exit fires READING_FINISHED.
            if ((line == null)) {
                fireIOProgress(IOProgressEventType.READING_FINISHED);
                break;
            }

            //
            // fire off an event to tell the world how we are doing
            //
            try {
                // Fires about every hundredth of the samples, e.g. at i = 0, 50, 100 for 5000
                // samples. With fewer than 100 samples the divisor is 0, the modulo throws
                // ArithmeticException and the empty catch drops it, so no progress events are
                // sent.
                if (i % (dataset.getNSamples() / 100) == 0) {
                    fireIOProgress(IOProgressEventType.READING_PROGRESS);
                }
            } catch (Exception e) {
            }

            // Trimming first keeps the split from yielding an empty leading field that would shift
            // every column index.
            String data[] = line.trim().split("\\s+");

            tstamp = tstamp.plus(dataset.getSamplePeriod());
            // The zone is a fixed offset: the default zone's offset at the logging start, used for
            // every sample in the file.
            DateTimeZone tz = DateTimeZone.forOffsetMillis(TimeZone.getDefault().getOffset(dataset.getLoggingStart().toDateTime().getMillis()));
            long millisTstamp = tstamp.toDateTime(tz).getMillis();

            //
            // add time events to the dataset.
            //
            while (event != null && event.getSampleIndex() == i + 1) {
                // A TIM event at sample index i + 1 means the clock is reset before this sample.
                // The break spans from the computed time to the event's time, and the running
                // clock continues from the event time.
                Break b = new Break(millisTstamp, event.getTime());
                timeBreaks.add(b);
                millisTstamp = event.getTime();

                tstamp = new LocalDateTime(millisTstamp);

                //
                // add a null value to all the active channels so the
                // time break code works.
                //
                for (int counter1 = 0; counter1 < realChannelCount; counter1++) {
                    // A null-valued point at the break time is added to each measured channel
                    // before the sample's real values.
                    dataset.getEngineeringChannel(counter1).add(new XYDataItem(tstamp.toDateTime(tz).getMillis(), null));
                }

                try {
                    do {
                        event = (RuskinEvent) iterator.next();
                    } while (!event.getTimeStamp().equals(RuskinTimestamp.TIM));
                } catch (NoSuchElementException nse) {
                    event = null;
                }
            }

            debugLogger.debug("Read sample " + i);
            //
            // process the real (measured) data channels
            //
            for (int counter1 = 0; counter1 < realChannelCount; counter1++) {
                // Measured values start at column getOffset(). A line with too few columns or a
                // non-numeric field throws here, and this method does not catch it.
                double value = Double.valueOf(data[counter1 + dataset.getOffset()]).doubleValue();
                dataset.getEngineeringChannel(counter1).add(new XYDataItem(Long.valueOf(millisTstamp), Double.valueOf(value)));
            }
        }
        // Derivation runs once, after all measured points are stored.
        dataset.deriveChannels();
        dataset.setProgressListener(null);
    }
}
