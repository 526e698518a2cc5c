/*
 * Reads the text header of a legacy RBR logger file or stream into a RuskinDataset and leaves the
 * reader where a subclass can go on to parse the data. readHeader first checks the opening "RBR"
 * line. It then reads line by line and matches the leading tokens against known keywords to fill
 * in logger metadata, times, sample period, channels, calibrations, wave settings, location and
 * timestamp events. Channels are created by the channel count line, typed in order by the
 * calibration blocks, and renamed by the label line that follows a blank line. The loop stops at
 * the data byte count line or, for DatFileDataReader, at the labels or the first data row.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.LocalDateTime;

/**
 * Base for the legacy readers; readHeader checks whether the runtime object is a DatFileDataReader
 * to end the header early and to reject wave files, so subclasses change its behaviour just by
 * their type.
 */
public abstract class AbstractRBRLegacyFileDataReader extends AbstractRBRFileDataReader {
    /**
     * Counts the calibration blocks read so far; block n types and calibrates channel entry n-1,
     * so blocks are taken in channel order and need the channel count line to have come first.
     */
    protected int parsedCalibrationIndex = 0;

    /*!
     * Initializes the object to read from a File (does not do any reading as yet)
     */
    public AbstractRBRLegacyFileDataReader(File f) throws FileNotFoundException {
        // FileReader throws FileNotFoundException before any dataset exists; the file's short name
        // and absolute path are then recorded on the new dataset.
        super(new FileReader(f));
        dataset = new RuskinDataset();
        dataset.setFilename(f.getName());
        dataset.setFileFullPath(f.getAbsolutePath());
        debugLogger.info("opened file " + f.getPath());
        listeners = new ArrayList<>(1);
    }
    /*!
     * Initializes the object to read from an input stream (does not do any reading as yet)
     */
    public AbstractRBRLegacyFileDataReader(InputStream i) {
        // A stream carries no name, so the dataset is labelled "UNKNOWN" and no full path is set.
        super(new InputStreamReader(i));
        dataset = new RuskinDataset();
        dataset.setFilename("UNKNOWN");
        debugLogger.debug("opened hex as stream");
        listeners = new ArrayList<>(1);
    }

    /**
     * Private utility function to concatenate strings into a token
     * @param input
     * @param from_idx
     * @return String concatenation of tokens with spaces between them
     */
    private final String catTokens(String[] input, int from_idx){
        String value = "";
        // Returns an empty string when from_idx is past the last token; otherwise joins from
        // from_idx through the last token with single spaces, e.g. {"COMMENT:","near","dock"} from
        // 1 gives "near dock".
        if(from_idx > input.length-1){
            return value;
        }
        for(int i = from_idx; i < (input.length-1); ++i){
            value += input[i] + " ";
        }
        value += (input[input.length-1]);
        return value;
    }

    /**
     * Reads header lines until the data section begins, throwing RBRFileException when the first
     * line is missing or does not start with RBR, when input ends inside the header, when a
     * calibration line cannot be read, on an unknown data format letter, and when the dataset ends
     * with zero samples. Timestamp lines become events only when parse_msg_timestamps is true.
     */
    protected final void readHeader(Boolean parse_msg_timestamps) throws RBRFileException {
        // Default header byte count; a "number of bytes in" line replaces it, and the data byte
        // count line recomputes it only when that replacement set it to zero.
        dataset.setNBytesInMemoryHeader(15);
        SimpleDateFormat sdf = new SimpleDateFormat();
        String line = "";
        try {
            line = readLine();
        } catch (IOException e) {
            throw new RBRFileException("Unable to read from file");
        }
        if (line == null) throw new RBRFileException("Files must begin with RBR to be considered valid");
        // The first line splits into RBR, model, firmware, serial, then any version words; a
        // firmware value below 1.0 is rejected before anything is stored.
        String token[] = line.split(" +");
        if (!token[0].equals("RBR")) throw new RBRFileException("Files must begin with RBR to be considered valid");
        if (Double.valueOf(token[2]) < 1.00) throw new RBRFileException("Firmware version must be >= 1.0");
        dataset.setLoggerModel(token[1]);
        dataset.setLoggerFirmware(Double.valueOf(token[2]));
        dataset.setLoggerSerial(Integer.valueOf(token[3]));
        // The version joins every token from index 4 onward; with exactly four tokens the loop is
        // skipped and the serial token itself becomes the version.
        String version = "";
        for (int i = 4; i < token.length - 1; ++i) {
            version += token[i] + " ";
        }
        version += token[token.length - 1];
        dataset.setVersion(version);

        boolean readyDataParse = false;
        int ct = 1;
        List<RuskinChannel> channels = null;
        final ChannelMap channelMap = ChannelMap.getInstance();
        // ct counts only the lines read at the top of this loop and caps the scan at 150000 of
        // them; lines pulled inside branches, such as calibration blocks, are not counted.
        while (!readyDataParse && ct < 150000) {
            try {
                line = readLine();
            } catch (IOException e) {
                throw new RBRFileException("Could not read file: header terminated unexpectedly");
            }
            ct++;

            if (line == null) {
                debugLogger.error("Found null line");
                throw new RBRFileException("Could not read file: header terminated unexpectedly");
            }
            // Tokens are split before the blank check, so an ordinary line goes straight to the
            // keyword chain below.
            token = line.split(" +");

            // A blank line is followed by the first data row of a DAT file, the data byte count
            // line, or the channel labels. That next line is read here and its tokens replace the
            // blank's, so the keyword chain below also runs on it.
            if (line.length() == 0) {
                String next;
                try {
                    next = readLine();
                } catch (IOException e1) {
                    throw new RBRFileException("Could not read file: failed in header");
                }
                if (next == null) {
                    throw new RBRFileException("Could not read file: header terminated unexpectedly");
                }
                token = (next.trim()).split(" +");

                // For a DAT reader, a last token with a decimal point marks the first data row:
                // column i plus the offset holds channel i's value, stored at the logging start
                // time, so the Logging start, format and channel count lines must come earlier.
                if (this instanceof DatFileDataReader && token[token.length-1].contains(".")) {
                    for (int i = 0; i < channels.size(); ++i) {
                        final float tmp = Float.valueOf(token[i + dataset.getOffset()]);
                        ((MeasuredChannel) channels.get(i)).add(dataset.getLoggingStart().toDateTime().getMillis(), tmp);
                    }
                    readyDataParse = true;
                    break;
                }

                if (token[0].equalsIgnoreCase("number") && token[1].equalsIgnoreCase("of") && token[2].equalsIgnoreCase("bytes") && token[4].equalsIgnoreCase("data")) {
                    int nBytesDat = Integer.valueOf(token[token.length-1]);
                    debugLogger.info("num of bytes of data: "+nBytesDat);
                    // With a zero header byte count, it is derived as data bytes minus three per
                    // sample.
                    if(dataset.getNBytesInMemoryHeader() == 0){
                        dataset.setNBytesInMemoryHeader(nBytesDat - (dataset.getNSamples() * 3));
                        debugLogger.info("Fixed number of bytes in header: "+(nBytesDat - (dataset.getNSamples() * 3)));
                    }

                    // One more line is consumed before the loop stops, so the subclass starts
                    // reading after it.
                    try {
                        line = readLine();
                    } catch (IOException e1) {
                        throw new RBRFileException("Could not read file: header terminated unexpectedly");
                    }
                    readyDataParse = true;

                } else {
                    debugLogger.debug("Parsing the labels");

                    // Labels are matched to channels by position; extra labels are ignored, while
                    // too few abort the read.
                    if(token.length < channels.size()){
                        debugLogger.error("Not enough labels according to the number of channels: "+channels.size());
                        throw new RBRFileException("Could not read file: insufficient number of channel labels");
                    } else {
                        for (int j = 0; j < channels.size(); ++j) {
                            // A "Salinity" label is stored under the shorter key "Salin".
                            if (token[j].equals("Salinity")) {
                                token[j] = "Salin";
                            }

                            // A Cond label keeps the electrode or inductive conductivity type
                            // already chosen from the calibration units.
                            if(token[j].equalsIgnoreCase("Cond")){
                                debugLogger.info("Conductivity channel previously determined via units in calibration section");
                            }else{
                                   debugLogger.info("Channel was: "+channels.get(j).getType().getCalibrationName());
                                   // A "-a" suffix marks an auto-ranging channel: the two
                                   // characters are removed before the map lookup and the type's
                                   // ranging is set to AUTO.
                                   if(token[j].substring(token[j].length()-2).equals("-a")){
                                       // peel off the "-a" (for auto channels)
                                       String ch_key = token[j].substring(0,token[j].length()-2);
                                       // "FlP" is looked up as "FlPe"; the key is rebuilt as the
                                       // 1-based position and calibration name, so index 2 gives
                                       // "3: " plus the name.
                                       if(ch_key.equals("FlP")){
                                           ch_key = "FlPe";
                                       }
                                       channels.get(j).setType(ch_key);
                                       channels.get(j).getType().setRanging(ChannelType.Ranging.AUTO);
                                       channels.get(j).setKey(Integer.toString(j + 1) + ": " + channelMap.get(ch_key).getCalibrationName());
                                       debugLogger.info("Final setting of channel type: "+channels.get(j).getType().getCalibrationName());
                                       debugLogger.info("Because of this token: "+ch_key);
                                   }else{
                                       // definetly manual setting of type
                                       String ch_key = token[j];
                                       if(ch_key.equals("FlP")){
                                           ch_key = "FlPe";
                                       }
                                       channels.get(j).setType(ch_key);
                                       channels.get(j).setKey(Integer.toString(j + 1) + ": " + channelMap.get(ch_key).getCalibrationName());
                                       debugLogger.info("Final setting of channel type: "+channels.get(j).getType().getCalibrationName());
                                       debugLogger.info("Because of this token: "+ch_key);
                                   }
                            }
                        }
                    }

                    // For DAT readers the label line itself ends the header.
                    if (this instanceof DatFileDataReader) {
                        readyDataParse = true;
                    }
                }
            }

            // Time lines carry date and time as tokens 2 and 3, rejoined with one space for
            // datetimeformatter and stored as local time with no zone.
            if (token[0].equalsIgnoreCase("host") && token[1].equalsIgnoreCase("time")) {
                String tmp = token[2] + " " + token[3];
                DateTime dateTime = datetimeformatter.parseDateTime(tmp);
                LocalDateTime ldt = dateTime.toLocalDateTime();
                dataset.setHostTime(ldt);
            } else if (token[0].equalsIgnoreCase("Logger") && token[1].equalsIgnoreCase("time")) {
                String tmp = token[2] + " " + token[3];
                DateTime dateTime = datetimeformatter.parseDateTime(tmp);
                LocalDateTime ldt = dateTime.toLocalDateTime();
                dataset.setLoggerTime(ldt);
            } else if (token[0].equalsIgnoreCase("Logging") && token[1].equalsIgnoreCase("start")) {
                String tmp = token[2] + " " + token[3];
                DateTime dateTime = datetimeformatter.parseDateTime(tmp);
                LocalDateTime ldt = dateTime.toLocalDateTime();
                dataset.setLoggingStart(ldt);
            } else if (token[0].equalsIgnoreCase("Logging") && token[1].equalsIgnoreCase("end")) {
                String tmp = token[2] + " " + token[3];
                DateTime dateTime = datetimeformatter.parseDateTime(tmp);
                LocalDateTime ldt = dateTime.toLocalDateTime();
                dataset.setLoggingEnd(ldt);
            } else if (token[0].equalsIgnoreCase("Sample")) {

                sdf.applyPattern("HH:mm:ss");
                // A rate in Hz marks a profiling instrument: the period is 1000 ms divided by the
                // rate with integer division, so 6Hz gives 166 ms. Any other value is parsed as a
                // period and turned into a duration measured from the current instant.
                if(token[2].contains("Hz")){
                    // this is a profiling instrument...:
                    int msPeriod = 1000/Integer.valueOf(token[2].split("Hz")[0]);
                    debugLogger.info("profiling detected, sampling rate set to: "+msPeriod);
                    dataset.setSamplePeriod(new Duration(msPeriod));
                    dataset.setProfiling(true);

                }else{
                    Duration dt = periodformatter.parsePeriod(token[2]).toDurationFrom(new Instant());
                    dataset.setSamplePeriod(dt);
                    dataset.setProfiling(false);
                }


            } else if (token[0].equalsIgnoreCase("number") && token[1].equalsIgnoreCase("of") && token[2].equalsIgnoreCase("channels")) {
                // For a line shaped like "Number of channels = 3, number of samples = 1000, mode:
                // ...", token 4 gives 3 channels, token 9 gives 1000 samples and tokens from 11 on
                // form the mode text.
                int num_channels = Integer.valueOf(token[4].split(",")[0]);
                channels = new ArrayList<>(num_channels);

                // pre-allocate
                for (int j = 0; j < num_channels; ++j){
                    channels.add(new MeasuredChannel());
                }
                debugLogger.trace("setNSamples: "+dataset.getNSamples());
                dataset.setNSamples(Integer.valueOf(token[9].split(",")[0]));
                debugLogger.trace("setNSamples: "+dataset.getNSamples());
                String modeStr = "";
                for (int j = 11; j < token.length; ++j) {
                    modeStr += token[j] + " ";
                }
                dataset.setMode(modeStr.trim());

            } else if (token[0].contains("%9.4f")) {
                // The format token's first letter sets the column offset used when reading data
                // rows: N gives 0, A gives 1, E gives 2, and any other letter aborts the read.
                if (token[0].startsWith("N")) {
                    dataset.setOffset(0);
                } else if (token[0].startsWith("A")) {
                    dataset.setOffset(1);
                } else if (token[0].startsWith("E")) {
                    dataset.setOffset(2);
                } else {
                    throw new RBRFileException("Error: unrecognized file format...");
                }

            } else if (token[0].equalsIgnoreCase("calibration")) {
                // A calibration block is the keyword line with DT in token 2, then one coefficient
                // per line in token 1. If the third line has exactly two tokens it is a Rinko
                // block: that line is P3, the next three are P4 to P6, and a fifth line holds P7.
                // Otherwise the third line already holds P3. In both cases the last line read also
                // carries the unit in token 2.
                parsedCalibrationIndex++;
                double P0 = 0.0, P1 = 0.0, P2 = 0.0, P3 = 0.0, P4 = 0.0, P5 = 0.0, P6 = 0.0, P7 = 0.0;
                boolean rinko_cal = false;
                final double DT = Double.valueOf(token[2]);
                try {
                    token = (readLine()).split(" +");
                    P0 = Double.valueOf(token[1]);
                    token = (readLine()).split(" +");
                    P1 = Double.valueOf(token[1]);
                    token = (readLine()).split(" +");


                    if (token.length == 2) {
                        rinko_cal = true;
                        P3 = Double.valueOf(token[1]);
                        token = (readLine()).split(" +");
                        P4 = Double.valueOf(token[1]);
                        token = (readLine()).split(" +");
                        P5 = Double.valueOf(token[1]);
                        token = (readLine()).split(" +");
                        P6 = Double.valueOf(token[1]);
                        token = readLine().split(" +");

                    }
                } catch (IOException e) {
                    throw new RBRFileException("Could not read line from file");
                }
                if (rinko_cal) {
                    P7 = Double.valueOf(token[1]);
                } else {
                    P3 = Double.valueOf(token[1]);
                }

                // The block count picks the channel, so the first block fills entry 0; a block
                // with no matching channel entry fails on the list lookup.
                MeasuredChannel c = (MeasuredChannel) channels.get(parsedCalibrationIndex - 1);

                // The unit decides the channel type: Degrees_C is temperature with its own
                // calibration class, deciBars is depth, uS/cm is electrode and mS/cm inductive
                // conductivity, and FTU or NTU is turbidity, each of these others using a generic
                // calibration.
                if (token[2].equalsIgnoreCase("Degrees_C")) {
                    c.setType(ChannelKeyEnum.TEMPERATURE.getKey());
                    c.setKey(Integer.toString(parsedCalibrationIndex) + ": " + channelMap.get(ChannelKeyEnum.TEMPERATURE.getKey()).getCalibrationName());
                    c.setCalibration(new TemperatureCalibration(DT, P0, P1, P3));
                } else if (token[2].equalsIgnoreCase("deciBars")) {
                    c.setType(ChannelKeyEnum.DEPTH.getKey());
                    c.setKey(Integer.toString(parsedCalibrationIndex) + ": " + channelMap.get(ChannelKeyEnum.DEPTH.getKey()).getCalibrationName());
                    c.setCalibration(new GenericCalibration(DT, P0, P1, P3));
                } else if (token[2].equalsIgnoreCase("uS/cm")) {
                    c.setType(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey());
                    c.setKey(Integer.toString(parsedCalibrationIndex) + ": " + channelMap.get(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()).getCalibrationName());
                    c.setCalibration(new GenericCalibration(DT, P0, P1, P3));
                } else if (token[2].equalsIgnoreCase("mS/cm")) {
                    c.setType(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey());
                    c.setKey(Integer.toString(parsedCalibrationIndex) + ": " + channelMap.get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()).getCalibrationName());
                    c.setCalibration(new GenericCalibration(DT, P0, P1, P3));
                } else if (token[2].equalsIgnoreCase("FTU") || token[2].equalsIgnoreCase("NTU")) {
                    c.setType(ChannelKeyEnum.TURBIDITY.getKey());
                    c.setKey(Integer.toString(parsedCalibrationIndex) + ": " + channelMap.get(ChannelKeyEnum.TURBIDITY.getKey()).getCalibrationName());
                    c.setCalibration(new GenericCalibration(DT, P0, P1, P3));
                } else if (token[2].equalsIgnoreCase("percent")) {
                    // "percent" is ambiguous on its own; the Rinko block shape tells the two
                    // oxygen types apart, and only the Rinko form uses all the coefficients.
                    if (rinko_cal) {
                        c.setType(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey());
                        c.setKey(Integer.toString(parsedCalibrationIndex) + ": " + channelMap.get(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey()).getCalibrationName());
                        c.setCalibration(new RinkoDisolvedOxygenCalibration(DT, P0, P1, P3, P4, P5, P6, P7));
                    } else {
                        // final case is O2 saturation!
                        c.setType(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey());
                        c.setKey(Integer.toString(parsedCalibrationIndex) + ": " + channelMap.get(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()).getCalibrationName());
                        c.setCalibration(new GenericCalibration(DT, P0, P1, P3));
                    }
                } else {
                    // An unrecognized unit is logged and the channel is kept as UNKNOWN with a
                    // generic calibration instead of aborting.
                    debugLogger.error("** Unknown calibration unit: " + token[2]);
                    c.setType(ChannelKeyEnum.UNKNOWN.getKey());
                    c.setKey(Integer.toString(parsedCalibrationIndex) + ": " + channelMap.get(ChannelKeyEnum.UNKNOWN.getKey()).getCalibrationName());
                    c.setCalibration(new GenericCalibration(DT, P0, P1, P3));
                }
            } else if (token[0].equals("Wave")) {

                // abort the reading of the file if a TWR dat file has just been opened
                if (this instanceof DatFileDataReader) {
                    debugLogger.warn("Aborting file reading: TWR DAT files are not supported");
                    throw new RBRFileException("The reading of TWR DAT files is not supported. Open the corresponding HEX file containing all instrument data for TWR support.");
                }

                dataset.setHasWaveData(true);
                if (token[3].equals("rate:")) {
                    dataset.setWaveBurstSampleRate(Integer.valueOf(token[4].split("Hz")[0]));
                }
                if (token[3].equals("period:")) {
                    Duration dt = periodformatter.parsePeriod(token[4]).toDurationFrom(new Instant());
                    dataset.setWaveBurstSamplingPeriod(dt.getMillis());
                }
                if (token[3].equals("length:")) {
                    dataset.setWaveBurstSampleLength(Integer.valueOf(token[4]));
                }
            } else if (token[0].equals("Atmospheric")) {

                // Token 2 is the atmospheric pressure; when token 4 is "water", token 6 without
                // its final character is the density and token 7 tells whether the simplified
                // density is used.
                dataset.setAtmPressure(Float.valueOf(token[2]));
                if (token[4].equals("water")) {
                    dataset.setWaterDensity(Float.valueOf(token[6].substring(0, token[6].length() - 1)));
                    dataset.setSimplifiedWaterDensity(token[7].contains("Simplified"));
                }
            } else if (token[0].equalsIgnoreCase("Logger") && token[1].equalsIgnoreCase("height:")) {
                dataset.setLoggerHeight(Float.valueOf(token[2]));
            } else if (token[0].equals("Latitude")) {

                // Latitude is whole degrees in token 1 plus minutes in token 3 divided by 60, e.g.
                // 45 and 30 give 45.5; zero minutes skip the division, which changes nothing.
                Float partial = Float.valueOf(token[3]);
                if (partial.floatValue() != 0.0f) {
                    partial = partial / 60.0f;
                }
                Float la = Float.valueOf(token[1]) + partial;

                dataset.setLatitude(la.floatValue());
            } else if (token[0].equals("COMMENT:")) {

                dataset.setComment(catTokens(token, 1));
                debugLogger.error("setting comment: " + dataset.getComment());

            } else if (token[0].equals("Memory") && token[1].equals("type:")) {
                dataset.setLoggerMemoryType(catTokens(token, 2));

            } else if (token[0].equals("Averaging:")) {
                dataset.setAveraging(catTokens(token, 1));

            } else if (token[0].equals("Logger") && token[1].startsWith("start:")) {

                // The text after the colon in token 1 is joined to the remaining tokens with no
                // space between them.
                dataset.setLoggerStart(token[1].split(":")[1] + catTokens(token, 2));

            } else if (token[0].equals("Extended") && token[1].equals("data") && token[2].equals("range:")) {
                dataset.setExtendedDataRange(token[3]);
            } else if (token[0].equalsIgnoreCase("number") && token[1].equalsIgnoreCase("of") && token[2].equalsIgnoreCase("bytes") && token[3].equalsIgnoreCase("in")) {
                // The last token is the header byte count; a zero here makes the data byte count
                // line derive it instead.
                dataset.setNBytesInMemoryHeader(Integer.valueOf(token[token.length-1]));
            } else if (token[0].equalsIgnoreCase("number") && token[1].equalsIgnoreCase("of") && token[2].equalsIgnoreCase("bytes") && token[4].equalsIgnoreCase("data")) {
                // Derives a zero header byte count the same way: 3015 data bytes with 1000 samples
                // gives 3015 - 3000 = 15.
                int nBytesDat = Integer.valueOf(token[token.length-1]);
                debugLogger.info("num of bytes of data: "+nBytesDat);
                if(dataset.getNBytesInMemoryHeader() == 0){
                    dataset.setNBytesInMemoryHeader(nBytesDat - (dataset.getNSamples() *3));
                    debugLogger.info("Fixed number of bytes in header: "+(nBytesDat - (dataset.getNSamples()* 3)));
                }

                try {
                    line = readLine();
                } catch (IOException e1) {
                    throw new RBRFileException("Could not read file: header terminated unexpectedly");
                }
                readyDataParse = true;
            } else if(token[0].equalsIgnoreCase("Correction") && token[1].equalsIgnoreCase("to") && token[2].equalsIgnoreCase("conductivity:")){
                // Correction to conductivity: c_p0 c_p1 c_p2 c_p3
                Double[] conductivity_correction = new Double[4];
                // Four correction coefficients are taken in order from tokens 3 to 6.
                conductivity_correction[0] = new Double(token[3]);
                conductivity_correction[1] = new Double(token[4]);
                conductivity_correction[2] = new Double(token[5]);
                conductivity_correction[3] = new Double(token[6]);

                dataset.setCondCorrCoefficients(conductivity_correction);
            } else if (token[0].equalsIgnoreCase("Timestamp") && parse_msg_timestamps){
                // The regex captures the date and time, the sample number and the type text; a
                // line that does not match leaves the type empty and produces no event.
                Pattern r = Pattern.compile("Timestamp (\\S+ \\S+) at sample (\\d+) of type: (.*)$");
                Matcher m = r.matcher(line);
                final Boolean matchFound = m.matches();
                String msgType = "";
                String additionalDetails=null;
                if(matchFound){
                    msgType = m.group(3);
                }

                // "GAIN STAMP" is ten characters, so the text after it becomes the event details
                // and the type is reduced to the bare name for the lookup.
                if (msgType.startsWith("GAIN STAMP")) {
                    additionalDetails = msgType.substring(10).trim();
                    msgType = "GAIN STAMP";
                }

                RuskinTimestamp msgEnum = (matchFound)?RuskinTimestamp.get(msgType):null;

                if(msgEnum != null){
                    debugLogger.trace("Adding "+msgEnum.getName()+ " to an auxiliary event list");
                    LocalDateTime lDT;
                    // An unparseable time is logged and only this line is skipped; the header loop
                    // continues.
                    try {
                        lDT = datetimeformatter.parseDateTime(m.group(1)).toLocalDateTime();
                    }catch(IllegalArgumentException e) {
                        debugLogger.error(e.getMessage());
                        continue;
                    }
                    // The event holds the local time in milliseconds, the recognized type and the
                    // sample number from the line.
                    RuskinEvent msgEvent = new RuskinEvent(lDT.toDateTime().getMillis(), msgEnum, Integer.parseInt(m.group(2)));
                    if (additionalDetails != null) {
                        msgEvent.setDetails(additionalDetails);
                    }
                    auxEvents.add(msgEvent);
                }else{
                    debugLogger.trace("Event line is NOT a recognized event, skipping");
                }

                debugLogger.trace("Parsing timestamp from preamble for possible use");
            }

        }
        debugLogger.error("Last line was: "+line);

        // Channels join the dataset only after the loop, once calibrations and labels have set
        // their final types and keys.
        for(RuskinChannel c : channels){
            dataset.addChannel(c);
        }

        // Zero samples, from the channel count line or from none being read, means no data
        // follows, so the read is rejected.
        if(dataset.getNSamples() == 0){
            debugLogger.error("file contains no data...");
            throw new RBRFileException("Error, no readings present in file");
        }
        debugLogger.error("Finished parsing header");
    }

}
