/*
 * Builds a dataset from a JSON export that holds instrument metadata, per-channel calibration
 * coefficients and the logger memory as one hex string. readData first calls readHeader, which
 * reads and closes the whole input, parses the JSON, and fills the dataset's logger fields and
 * channels. It then turns the hex data into the memory image and reads the logging start, logging
 * end, profiling mode and sample period from fixed words of that image. Finally the dataset
 * unpacks, compensates and derives the channels. JSON errors and bad memory words end in
 * RBRFileException.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.io.HexUtils;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONFileDataReader extends AbstractRBRFileDataReader {

    private Double fileVersion;
    private String model;
    private Double firmwareVersion;
    private Integer serialNumber;
    private String comment;
    private String dataFormat;
    /**
     * Hex string of the whole memory image, set by readHeader and consumed by readData.
     */
    private String data;

    public JSONFileDataReader(File file) throws FileNotFoundException {
        super(file);
    }

    public JSONFileDataReader(FileReader fr) {
        super(fr);
    }

    public JSONFileDataReader(InputStream is) {
        super(is);
    }

    public JSONFileDataReader(InputStreamReader fr) {
        super(fr);
    }

    /**
     * Consumes and closes the whole input, so it can only run once per reader. Lines are joined
     * without separators. A read error is only logged, and parsing goes on with whatever was
     * buffered.
     */
    private void readHeader() throws RBRFileException {
        StringBuilder buffer = new StringBuilder();
        String line = null;
        try {
            while ((line = readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException e) {
            debugLogger.error("Unable to read file");
        } finally {
            try {
                close();
            } catch (IOException e) {
                debugLogger.error("Unable to close file");
            }
        }

        String jsonText = buffer.toString();

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(new JSONTokener(jsonText));
        } catch (JSONException jse) {
            debugLogger.error("Could not read JSON file: " + jse.getMessage());
            throw new RBRFileException("Problem with JSON format");
        }

        JSONArray aChannel;

        // The version, model, firmware, serial, format and data keys are required, and a missing
        // one becomes RBRFileException. The serial must be a decimal string, because parseInt's
        // NumberFormatException is not caught here.
        try {
            fileVersion = jsonObject.getDouble(JSONKey.FILEVERSION.toString());
            model = jsonObject.getString(JSONKey.INSTRUMENTMODEL.toString());
            firmwareVersion = jsonObject.getDouble(JSONKey.FIRMWAREVERSION.toString());
            serialNumber = Integer.parseInt(jsonObject.getString(JSONKey.SERIALNUMBER.toString()));
            dataFormat = jsonObject.getString(JSONKey.DATAFORMAT.toString());
            data = jsonObject.getString(JSONKey.DATA.toString());

            dataset.setLoggerModel(model);
            dataset.setLoggerFirmware(firmwareVersion);
            dataset.setLoggerSerial(serialNumber);
            // The memory header length is fixed at 48 bytes for this format, not read from the
            // file.
            dataset.setNBytesInMemoryHeader(48);

            // optional comments
            try {
                // The comment is optional. If it is absent, this is only logged and the dataset
                // comment is left unset.
                comment = jsonObject.getString(JSONKey.COMMENT.toString());
                dataset.setComment(comment);
            } catch (JSONException jse) {
                debugLogger.info("No comment found in MLHEX file");
            }

            JSONObject channelsJObject = jsonObject.getJSONObject(JSONKey.CHANNELS.toString());

            // read all channels until no further one is found

            int k = 1;
            while (true) {
                // Channels must be numbered channel1, channel2 and so on without gaps, because the
                // scan stops at the first missing name. With channel1, channel2 and channel4, only
                // two channels are added.
                String channelName = "channel" + k;
                try {
                    aChannel = channelsJObject.getJSONArray(channelName);
                } catch (JSONException jse) {
                    debugLogger.info("End of channels: found " + (k - 1));
                    break;
                }

                // Only the first object in each channel's array is used, and it must carry the key
                // and all four coefficients.
                JSONObject channelObject = aChannel.getJSONObject(0);
                String key = channelObject.getString(JSONKey.CHANNELKEY.toString());
                Double c1 = channelObject.getDouble(JSONKey.C1.toString());
                Double c2 = channelObject.getDouble(JSONKey.C2.toString());
                Double c3 = channelObject.getDouble(JSONKey.C3.toString());
                Double c4 = channelObject.getDouble(JSONKey.C4.toString());

                ChannelType channelType = ChannelMap.getInstance().get(key);
                MeasuredChannel ch = new MeasuredChannel();

                ch.setType(channelType);
                // Temperature channels get a TemperatureCalibration and every other type gets a
                // GenericCalibration, both built from the same four coefficients.
                if (channelType.getKey() == ChannelKeyEnum.TEMPERATURE.getKey()) {
                    TemperatureCalibration tempCal = new TemperatureCalibration(c1, c2, c3, c4);
                    ch.setCalibration(tempCal);
                } else {
                    GenericCalibration genCal = new GenericCalibration(c1, c2, c3, c4);
                    ch.setCalibration(genCal);
                }

                dataset.addChannel(ch);
                k++;

            }
        } catch (JSONException jse) {
            debugLogger.error("Could not read JSON file: " + jse.getMessage());
            throw new RBRFileException("Problem with JSON format");
        }
    }

    @Override
    public void readData() throws RBRFileException {
        fireIOProgress(IOProgressEventType.READING_HEADER);

        //
        // read the metadata
        //
        readHeader();

        fireIOProgress(IOProgressEventType.READING_DONE);

        //
        // now the actual data points
        //
        dataset.setMemoryImage(HexUtils.hexstring2intarray(data));

        //
        // need to finish setting up the dataset here
        //
        int memMap[] = dataset.getMemoryImage();

        //
        // fill the table of contents
        //
        try {
            // Words 0 and 1 of the image combine into the logging start, and words 2 and 3 into
            // the logging end.
            dataset.setLoggingStart(new LocalDateTime(HexUtils.int2long(memMap[0], memMap[1])));
            dataset.setLoggingEnd(new LocalDateTime(HexUtils.int2long(memMap[2], memMap[3])));

            //
            // fill the sampling period
            //

            String sampleCodeAndMode = "";
            // Word 10 is padded to 24 binary digits so that character 9, bit 14 counting from the
            // least significant bit, can be read as the profiling flag.
            sampleCodeAndMode = Integer.toBinaryString(Integer.valueOf(memMap[10]));

            while (sampleCodeAndMode.length() < 24)
                sampleCodeAndMode = "0" + sampleCodeAndMode;

            Duration duration;
            //
            // a profiling instrument
            //

            if (sampleCodeAndMode.charAt(9) == '1') {
                dataset.setProfiling(true);
                // Profiling uses a fixed period of 1000 / 6 ms, which integer division makes 166
                // ms.
                duration = new Duration(1000 / 6);
            } else {
                dataset.setProfiling(false);
                String samplePeriodStr = "";
                // Word 4's hex digits are read as decimal HHMMSS. A string shorter than six
                // characters throws here and is reported as RBRFileException.
                samplePeriodStr = HexUtils.int2hexstring(memMap[4]);
                //
                // sample format is bcd: HHMMSS; 071510 --> 7:15:10
                //
                int hour = Integer.parseInt(samplePeriodStr.substring(0, 2));
                int min = Integer.parseInt(samplePeriodStr.substring(2, 4));
                int sec = Integer.parseInt(samplePeriodStr.substring(4, 6));
                // Measuring the Period from the current instant yields plain milliseconds, e.g.
                // 00:15:10 becomes 910000 ms.
                duration = (new Period(hour, min, sec, 0)).toDurationFrom(new Instant());
            }
            dataset.setSamplePeriod(duration);
            dataset.setProfiling(sampleCodeAndMode.charAt(9) == '1');

        } catch (Exception e) {
            debugLogger.error("Error: " + e.getMessage());
            throw new RBRFileException("Problem with JSON format: " + e.getMessage());
        }

        memMap = null;
        dataset.setHostTime(new LocalDateTime());
        dataset.setLoggerTime(new LocalDateTime());

        // The sample count is taken as one sample per three hex characters of data, e.g. 3000
        // characters give 1000 samples.
        dataset.setNSamples(data.length() / 3);

        fireIOProgress(IOProgressEventType.PARSING_HEX_DATA);
        // Here the forwarder stays attached through unpacking, compensation and derivation, and is
        // removed only afterwards.
        dataset.setProgressListener(new IOProgressListener() {

            @Override
            public void IOProgress(IOProgressEvent ev) {
                fireIOProgress(ev.getType());

            }
        });
        dataset.int2dataset();
        dataset.performDataCompensation();
        dataset.deriveChannels();
        dataset.setProgressListener(null);

        debugLogger.error(dataset);

    }
}
