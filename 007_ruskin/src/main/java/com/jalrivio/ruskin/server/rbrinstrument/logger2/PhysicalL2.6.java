package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.logger2.AbstractL2Calibration;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.L2HexUtilities;
import com.jalrivio.ruskin.data.logger2.L2ParosDescription;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.L2TemperatureCalibration;
import com.jalrivio.ruskin.data.logger2.ParosCalibrationLookup;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryDescription;
import com.jalrivio.ruskin.data.logger2.factory.L2ParosFactoryDescription;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.LoggerCommands.Command;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.LoggerCommands.Key;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.TCPIPTransport;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * This class talks to a logger over an ITransport and copies its settings into the description
 * objects. Every command exchange goes through commandhandler while holding its lock.
 */
public class PhysicalL2 implements IL2, IProtocol {

    private Logger debugLogger = Log4JLogger.getServerLogger();

    protected ITransport transport;

    private L2CommandHandler commandhandler;

    private L2Description description;
    private L2FactoryDescription factoryDescription;
    private L2ParosDescription parosDescription;
    private L2ParosFactoryDescription parosFactoryDescription;

    protected ICalibration[] calibration;

    /**
     * This captures one line of reply text without its CRLF ending.
     */
    protected String generalReceiveExpression = "(.*)\r\n";

    private L2DataDownloadThread downloadThread;

    private Integer timeout = L2CommandHandler.TIMEOUT_GENERAL;

    /**
     * This is the exact byte count a configuration reply must carry. Any other nonzero count
     * abandons the read.
     */
    private Integer parosConfigurationStructureSize = 8;

    private void readWaveDetails() throws InstrCommException {
        String response = null;
        synchronized (commandhandler) {
            try {
                response = (String) commandhandler.readValueFromLogger(
                        Command.WAVE, generalReceiveExpression, timeout);

                // Any reply to WAVE counts as capability. The permission value decides whether
                // wave is allowed, and it must equal ALLOWED.
                factoryDescription.setCapableWave(true);
                HashMap keyValues = commandhandler
                        .parseKeyValuesFromResponse(Command.WAVE.toString(),
                                response);

                if (keyValues
                        .containsKey(Key.PERMISSION.getLowerCaseText())) {

                    String ans = (String) keyValues.get(Key.PERMISSION
                            .getLowerCaseText());
                    factoryDescription.allowWave(ans
                            .equals(LoggerCommands.Permission.ALLOWED.getLowerCaseText()));
                    description
                            .setHasWaves(factoryDescription.isWaveAllowed());
                } else {
                    // assume it is not allowed
                    factoryDescription.allowWave(false);
                    description
                            .setHasWaves(factoryDescription.isWaveAllowed());
                }

            } catch (InstrCommCommandException t) {

                // An error with code 9 marks both wave and fast wave as capable but not allowed,
                // and the FASTWAVE query is skipped.
                if (t.getExceptionCode() == 9) {
                    factoryDescription.setCapableWave(true);
                    factoryDescription.allowWave(false);
                    description.setHasWaves(false);

                    factoryDescription.setCapableFastWave(true);
                    factoryDescription.allowFastWave(false);
                    description.setHasFastWave(false);

                    return;
                }

                // For any other command error, an unset sampling mode becomes CONTINUOUS and wave
                // is marked not capable. Fast wave then follows hasFastContinuous instead of being
                // queried.
                if (description.getSamplingMode() == null) {
                    description.setSamplingMode(L2SamplingMode.CONTINUOUS);
                }

                // always assume no wave
                factoryDescription.setCapableWave(false);
                factoryDescription.allowWave(false);
                description.setHasWaves(false);
                factoryDescription.setCapableFastWave(false);
                description.setHasFastWave(description.hasFastContinuous());

                return;
            }

            try {
                response = (String) commandhandler.readValueFromLogger(
                        Command.FASTWAVE, generalReceiveExpression, timeout);

                factoryDescription.setCapableFastWave(true);

                HashMap keyValues = commandhandler
                        .parseKeyValuesFromResponse(
                                Command.FASTWAVE.toString(), response);

                // For FASTWAVE only the presence of the permission key is checked. Its value is
                // not compared with ALLOWED, as it is for WAVE.
                if (keyValues.containsKey(Key.PERMISSION
                        .getLowerCaseText())) {
                    factoryDescription.allowFastWave(true);
                    description.setHasFastWave(factoryDescription
                            .isFastWaveAllowed());
                } else {
                    // assume it is not allowed
                    factoryDescription.allowFastWave(false);
                    description.setHasFastWave(factoryDescription
                            .isFastWaveAllowed());
                }

            } catch (InstrCommCommandException t) {
                // Code 9 here marks fast wave capable but not allowed, leaving the wave settings
                // from above in place.
                if (t.getExceptionCode() == 9) {
                    factoryDescription.setCapableFastWave(true);
                    factoryDescription.allowFastWave(false);
                    description.setHasFastWave(false);

                    return;
                }
                // Any other error marks fast wave not capable, and it then follows
                // hasFastContinuous.
                factoryDescription.setCapableFastWave(false);
                description.setHasFastWave(description.hasFastContinuous());
            }
        }
    }

    private void readConnectionInformation() throws InstrCommException {

        // A TCP/IP transport sets the link directly, with no LINK query sent to the logger.
        if (transport instanceof TCPIPTransport) {
            description.setLink(Link.TCPIP.toString());
        } else {
            String response = null;
            synchronized (commandhandler) {
                response = (String) commandhandler.readValueFromLogger(
                        Command.LINK, generalReceiveExpression, timeout);
                description.setLink((String) commandhandler
                        .parseValueFromResponse(Command.LINK.toString(), response));
            }
        }

        // Firmware below 10.508 is asked with BAUDRATE and later firmware with SERIAL. Either path
        // sets the speed on both descriptions.
        if (description.getFirmwareVersion() < 10.508) {
            readBaudRate();
        } else {
            readSerialConnectionSpeed();
        }
    }

    private void readSerialConnectionSpeed() throws InstrCommException {

        String response = null;

        synchronized (commandhandler) {
            response = (String) commandhandler.readValueFromLogger(
                    Command.SERIAL, generalReceiveExpression, timeout);
        }

        HashMap keyValues = commandhandler.parseKeyValuesFromResponse(
                Command.SERIAL.toString(), response);

        // Without a baudrate key the speed is left unchanged. A non-numeric value makes parseInt
        // throw NumberFormatException, which is unchecked and passes out of this method.
        if (keyValues.containsKey(Key.BAUDRATE.getLowerCaseText())) {
            String ans = (String) keyValues.get(Key.BAUDRATE
                    .getLowerCaseText());
            description.setSerialConnectionSpeed(Integer.parseInt(ans));
            factoryDescription.setSerialConnectionSpeed(description
                    .getSerialConnectionSpeed());
        }

    }

    private void readBaudRate() throws InstrCommException {
        String response = null;

        synchronized (commandhandler) {
            response = (String) commandhandler.readValueFromLogger(
                    Command.BAUDRATE, generalReceiveExpression, timeout);
        }
        String baudrate = (String) commandhandler.parseValueFromResponse(
                Command.BAUDRATE.toString(), response);
        description.setSerialConnectionSpeed(Integer.parseInt(baudrate));
        factoryDescription.setSerialConnectionSpeed(description
                .getSerialConnectionSpeed());
    }

    public Link getLink() {
        return Link.StringToLink(description.getLink());
    }

    public Integer getSerialConnectionSpeed() {
        return description.getSerialConnectionSpeed();
    }

    public final synchronized Double getDownloadProgress()
            throws InstrCommException {
        // This returns 0.0 while no download thread exists.
        if (downloadThread != null) {
            return downloadThread.getDownloadProgress().doubleValue();
        }
        return 0.0;

    }

    private void readLoggingParameters() throws InstrCommException {

        getLoggingStartTime();
        getLoggingEndTime();
        readSamplingDetails();

    }

    private ICalibration readCalibrationInformation(Integer channel)
            throws InstrCommException {

        HashMap keyValues = null;

        String response = null;

        Object[] channels = description.getChannels();

        LocalDateTime cal_date = null;

        synchronized (commandhandler) {
            // The channel argument is a 0-based index, while the logger counts from 1, so index 0
            // is sent as 1.
            response = (String) commandhandler.readValueFromLogger(
                    Command.CALIBRATION, (channel + 1),
                    generalReceiveExpression);
            keyValues = commandhandler.parseKeyValuesFromResponse(Command.CALIBRATION.toString() + " " + (channel + 1), response);
        }
        
        if (keyValues.containsKey(Key.TYPE.getLowerCaseText())) {
            String type = (String) keyValues.get(Key.TYPE
                    .getLowerCaseText());

            // If the logger reports a type that is a known channel key but differs from this
            // channel's key, null is returned and the caller uses defaults. An unknown type, or no
            // type at all, is ignored.
            for (L2ChannelKeyEnum key : L2ChannelKeyEnum.values()) {
                if (key.getKey().equals(type)) {
                    if (!key.getKey().equals((String) channels[channel])) {
                        return null;
                    }

                }
            }        
        }

        // Without a datetime, cal_date stays null. An unparseable datetime returns null.
        if (keyValues.containsKey(Key.DATETIME.getLowerCaseText())) {
            String ans = (String) keyValues.get(Key.DATETIME
                    .getLowerCaseText());

            try {
                cal_date = new LocalDateTime(L2Utilities.convertRBRLogger2StringToDate(ans));

            } catch (RBRIllegalArgumentException z) {
                debugLogger.error("INVALID PARAMETER: " + ans);
                return null;
            }

        } 

        ArrayList<Double> coefs = new ArrayList<Double>();

        int i = 0;

        // Coefficients are read from c0 upward and stop at the first missing index, so c0, c1, c3
        // yields only two.
        while (keyValues.containsKey("c" + i)) {
            coefs.add(Double.parseDouble((String) keyValues.get("c" + i)));
            i++;
        }

        Double[] coefsArray = new Double[coefs.size()];

        for (int j = 0; j < coefsArray.length; j++) {
            coefsArray[j] = coefs.get(j);
        }

        ICalibration out = null;

        // A temperature channel gets a temperature calibration; every other channel gets a generic
        // one.
        if (((String) channels[channel]).equals(L2ChannelKeyEnum.TEMPERATURE.getKey())) {
            out = new L2TemperatureCalibration(coefsArray, cal_date, channel);

        } else {
            out = new L2GenericCalibration(coefsArray, cal_date, channel);
        }

        return out;

    }

    private void readCalibrationInformation() throws InstrCommException {

        // This starts true and is cleared by any channel whose calibration is null or stamped at
        // midnight, 1 January 2000.
        description.setIsCalibrated(true);

        Object[] channels = description.getChannels();

        calibration = new ICalibration[channels.length];

        Boolean[] areChannelsCalibrated = new Boolean[channels.length];

        Integer numberOfCalibrations = 0;

        // Any other exception ends the loop early. Later channels keep null entries in both
        // arrays, which are still stored below.
        try {
            for (int i = 0; i < channels.length; i++) {
                // A communication error on one channel is logged and leaves its entry null. That
                // channel then gets defaults below, and the remaining channels are still read.
                try {
                    calibration[i] = readCalibrationInformation(i);

                    areChannelsCalibrated[i] = true;
                } catch (InstrCommException e) {
                    debugLogger.error(e.getMessage());
                }

                // check to see if channel is calibrated
                if (calibration[i] == null
                        || ((AbstractL2Calibration) calibration[i])
                                .getCalibrationTime().equals(
                                        new LocalDateTime(2000, 1, 1, 0, 0, 0))) {
                    debugLogger.info("Channel is not calibrated.");

                    areChannelsCalibrated[i] = false;
                    description.setIsCalibrated(false);

                    // if reading failed, set calibration coefficients to
                    // default and date stamp to current date
                    if (calibration[i] == null) {
                        debugLogger.info("Using default values.");
                        areChannelsCalibrated[i] = false;
                        description.setIsCalibrated(false);

                        // Default coefficients are stamped with the current time. The flags set
                        // above already mark the channel as uncalibrated.
                        if (((String) channels[i]).equals(L2ChannelKeyEnum.TEMPERATURE.getKey())) {
                            calibration[i] = new L2TemperatureCalibration(
                                    getDefaultCalibrationCoefficients(i),
                                    new LocalDateTime(), i);
                        } else {
                            calibration[i] = new L2GenericCalibration(
                                    getDefaultCalibrationCoefficients(i),
                                    new LocalDateTime(), i);
                        }
                    }
                }
            }
        } catch (Exception z) {
            debugLogger.error(z.getMessage());
        }

        description.setNumberOfHistoricalCalibrations(numberOfCalibrations);
        description.setCalibrations(calibration);
        description.setAreChannelsCalibrated(areChannelsCalibrated);

    }
    
    
    private void readParosConfiguration() {

        String response = null;

        Object[] channels = description.getChannels();

        int channel = -1;
        // Channels are numbered from 1 on the logger side. If no channel is PRESSURE_PARO, the
        // number stays -1 and is passed on as is.
        for (int i = 0; i < channels.length; i++) {
            if (((String)channels[i]).equals(L2ChannelKeyEnum.PRESSURE_PARO.getKey())) {
                channel = i+1;
                break;
            }
        }

        int tries = 0;
        int maxtries = 3;
        // There are up to three attempts. A zero length, a CRC mismatch, an unparseable length or
        // a communication error each use up an attempt. A null reply, or a length other than
        // parosConfigurationStructureSize, ends the read at once and leaves
        // parosFactoryDescription as it was.
        while (tries < maxtries) {

            try {
                // The handler's lock is held across the request and the binary read that follows
                // it. This keeps another thread's command from landing between the two.
                synchronized (commandhandler) {
                    response = commandhandler.readBinaryFEReturnedLength(
                            channel, 3,
                            "(.*)\r\n");

                    if( response == null ) {
                        debugLogger.error("WHERE IS MY RESPONSE????");
                        // FOR SOME REASON NO Paros data was read.
                        commandhandler.purgeRX();
                        break;
                    }

                    debugLogger.info("    RESPONSE: " + (String.valueOf(response)));

                    String list[] = ((String)response).split(" ");

                    Integer szFEParos = -1;

                    try{
                        szFEParos = Integer.parseInt(list[list.length-1]);

                        if( szFEParos == 0 ) {
                            // HERE WE NEED TO RESET THE Paros DATA
                            debugLogger.error("No BYTES LEFT IN MEMORY FOR SOME REASON");
                            commandhandler.purgeRX();
                            tries++;
                            continue;
                        }
                        else if ( szFEParos == parosConfigurationStructureSize ) {
                            int j;
                            char[] rxStr = null;
                            // The data length is the last space-separated token of the text reply.
                            // That many data bytes follow, then a two-byte CRC, so szFEParos + 2
                            // characters are read. For the 8-byte configuration that is 10.
                            rxStr = commandhandler.readFixedLengthCharArrayFromRXBuffer(szFEParos+2, 500, true);

                            char[] tmp_data = new char[szFEParos];

                            for (j=0; j<szFEParos; j++){
                                tmp_data[j] = rxStr[j];
                            }

                            // now a 2-byte CRC
                            char[] tmp_crc  = new char[2];
                            tmp_crc[0] = rxStr[szFEParos];
                            tmp_crc[1] = rxStr[szFEParos+1];

                            // calculate the expected CRC
                            Integer rc_crc = CRC16CCITT.calulate_CRC(tmp_data);

                            // The returned CRC arrives high byte first, so bytes 0x12 then 0x34
                            // give 0x1234. Masking each char with 0xFF keeps only its low byte.
                            Integer ret_crc = new Integer((tmp_crc[0] & 0xFF) << 8);
                            ret_crc = ret_crc + (tmp_crc[1] & 0xFF);

                            // keep only the low 16 bits of the returned CRC
                            ret_crc = ret_crc.intValue() & 0xFFFF;

                            if( !rc_crc.equals(ret_crc) ) {
                                debugLogger.error("CRC error: calculated = "
                                        + Integer.toHexString(rc_crc).toUpperCase()
                                        + ", returned = "
                                        + Integer.toHexString(ret_crc)
                                        .toUpperCase() + "");
                                tries++;
                                continue;
                            } 

                            if ( tmp_data == null ) {
                            	debugLogger.error("Problem reading Paros calibraiton");
                            	tries++;
                            	continue;
                            }
                            
                            if ( tmp_data.length != szFEParos) {
                            	debugLogger.error("Problem reading Paros calibraiton");
                            	tries++;
                            	continue;
                            }
                            
                            // Configuration layout: bytes 0-1 hold the sensor settling time, 2-3
                            // the crystal settling time and 4-5 the measurement period, each
                            // decoded as a two-byte short. Byte 6 is the measurement average and
                            // byte 7 the pot setting, each stored as a single char.
                            byte hello[] = {(byte)tmp_data[0], (byte)tmp_data[1]};

                            parosFactoryDescription.setSensorSettlingTime(L2HexUtilities.bytearray2short(hello));
                            
                            debugLogger.info("    Sensor settling time  = " + parosFactoryDescription.getSensorSettlingTime());

                            hello[0] = (byte)tmp_data[2];
                            hello[1] = (byte)tmp_data[3];

                            parosFactoryDescription.setCrystalSettlingTime(L2HexUtilities.bytearray2short(hello)); 
                            
                            debugLogger.info("    Crystal settling time = " + parosFactoryDescription.getCrystalSettlingTime());

                            hello[0] = (byte)tmp_data[4];
                            hello[1] = (byte)tmp_data[5];

                            parosFactoryDescription.setMeasurementPeriod(L2HexUtilities.bytearray2short(hello));
                            
                            debugLogger.info("    Measurement period    = " + parosFactoryDescription.getMeasurementPeriod());

                            parosFactoryDescription.setMeasurementAverage((char)tmp_data[6]);
                            
                            debugLogger.info("    Measurement average   = 0x" + Integer.toHexString((char)parosFactoryDescription.getMeasurementAverage()));
                            
                            parosFactoryDescription.setPotSetting((char)tmp_data[7]);
                            
                            debugLogger.info("    Pot setting           = 0x" + Integer.toHexString((char)parosFactoryDescription.getPotSetting()));

                            return;
                        }
                        else {
                            debugLogger.error("SIZE MISMATCH: Expecting 8 bytes and only got " + szFEParos);
                            return;
                        }


                    }catch (NumberFormatException e){
                        debugLogger.error(e.getMessage());
                        tries++;
                        continue;
                    }
                }


            } catch (InstrCommException e) {
                debugLogger.error(e.getMessage());
                tries++;
                continue;
            }
        }

        return;
    }
    
    private void readParosCalibration() {

        String response = null;

        Object[] channels = description.getChannels();

        int channel = -1;
        // Same 1-based lookup as for the configuration read; -1 when no PRESSURE_PARO channel
        // exists.
        for (int i = 0; i < channels.length; i++) {
            if (((String)channels[i]).equals(L2ChannelKeyEnum.PRESSURE_PARO.getKey())) {
                channel = i+1;
                break;
            }
        }

        int tries = 0;
        int maxtries = 3;
        // There are up to three attempts. A CRC mismatch, an unparseable length or a communication
        // error each use up an attempt, and the last two also clear the recognised flag. A zero
        // length ends the read at once, without retrying.
        while (tries < maxtries) {

            try {
                synchronized (commandhandler) {
                   response = commandhandler.readBinaryFEReturnedLength(
                            channel, 2,
                            "(.*)\r\n");

                    debugLogger.info("    RESPONSE: " + (String.valueOf(response)));


                    String list[] = ((String)response).split(" ");

                    Integer szFEParos = -1;

                    try{
                        szFEParos = Integer.parseInt(list[list.length-1]);

                        if( szFEParos == 0 ) {
                            // HERE WE NEED TO RESET THE Paros DATA
                            debugLogger.error("No BYTES LEFT IN MEMORY FOR SOME REASON");
                            commandhandler.purgeRX();
                            return;
                        }
                        else  {
                            int j;
                            char[] rxStr = null;
                            rxStr = commandhandler.readFixedLengthCharArrayFromRXBuffer(szFEParos+2, 500, true);

                            char[] tmp_data = new char[szFEParos];

                            for (j=0; j<szFEParos; j++){
                                tmp_data[j] = rxStr[j];
                            }

                            // now a 2-byte CRC
                            char[] tmp_crc  = new char[2];
                            tmp_crc[0] = rxStr[szFEParos];
                            tmp_crc[1] = rxStr[szFEParos+1];

                            // calculate the expected CRC
                            Integer rc_crc = CRC16CCITT.calulate_CRC(tmp_data);

                            Integer ret_crc = new Integer((tmp_crc[0] & 0xFF) << 8);
                            ret_crc = ret_crc + (tmp_crc[1] & 0xFF);

                            // keep only the low 16 bits of the returned CRC
                            ret_crc = ret_crc.intValue() & 0xFFFF;

                            if( !rc_crc.equals(ret_crc) ) {
                                debugLogger.error("CRC error: calculated = "
                                        + Integer.toHexString(rc_crc).toUpperCase()
                                        + ", returned = "
                                        + Integer.toHexString(ret_crc)
                                        .toUpperCase() + "");
                                tries++;
                                continue;
                            } 

                            if ( tmp_data == null ) {
                            	debugLogger.error("Problem reading Paros calibraiton");
                            	tries++;
                            	continue;
                            }
                            
                            if ( tmp_data.length != szFEParos) {
                            	debugLogger.error("Problem reading Paros calibraiton");
                            	tries++;
                            	continue;
                            }
                            
                            String serialNumber = null;
                            Float[] temperatureCoefficients = new Float[4];
                            Float[] pressureCoeffficients = new Float[10];
                            Integer[] range = null;
                            Integer min = 0;
                            Integer max = 60;
                            range = new Integer[2];
                            range[0] = min;
                            range[1] = max;
                            
                            String tempList = "";
                            String pressureList = "";
                            
                            // The block is read as consecutive 4-byte words. Word 0 is the serial
                            // number, word 1 the full scale, word 2 the calibration date, words 3
                            // to 6 the four temperature coefficients, and words 7 onward the
                            // pressure coefficients, which fill a 10-slot array. A full block is
                            // therefore 17 words, or 68 bytes. Trailing bytes short of a whole
                            // word are dropped by the integer division.
                            for ( int i = 0; i < (tmp_data.length / 4); i++) {
                            	
                            	byte[] temp = new byte[4];
                            	
                            	for ( int c = 0; c < 4; c++) {
                            		temp[c] = (byte)tmp_data[(i * 4) + c];
                            	}
                            	
                            	if ( i == 0) {
                            		// do serial number
                            		
                            		serialNumber = 
                            				Integer.valueOf(L2HexUtilities.bytearray2int(temp)).toString();
                            		
                            		parosDescription.setSerialID(serialNumber);
                            		
                            		debugLogger.info("    Paros Serial     = " + serialNumber);
                            		
                            	} else if ( i == 1) {
                            		// do full scale
                            		
                            		float fullScale = L2HexUtilities.bytearray2float(temp);
                            		
                            		// The stored range is always the 0 to 60 pair built above. The
                            		// decoded full scale is only logged.
                            		parosDescription.setRange(range);
                            		
                            		debugLogger.info("    Full scale       = " + fullScale);
                            		
                            	} else if ( i == 2) {
                            		// do calibration date
                            		
                            		LocalDate date = new LocalDate(2000, 1, 1).plusDays(L2HexUtilities.bytearray2int(temp));
                            		
                            		// The date word counts days from 1 January 2000. A value of
                            		// 365 gives 31 December 2000, since 2000 has 366 days.
                            		parosDescription.setCalibrationDate(date);
                            		
                            		debugLogger.info("    Cal date         = " + date.toString());
                            		
                            	} else if ( i > 2 && i < 7) {
                            		// do temperature coefficients
                            		
                            		temperatureCoefficients[i-3] = L2HexUtilities.bytearray2float(temp);
                            		
                            		tempList += temperatureCoefficients[i-3] + ", ";
                            		
                            	} else if ( i > 6 ) {
                            		// do pressure coefficients
                            		
                            		pressureCoeffficients[i-7] = L2HexUtilities.bytearray2float(temp);
                            		
                            		pressureList += pressureCoeffficients[i-7] + ", ";
                            		
                            	}
                            	
                            }
                            
                            parosDescription.setTemperatureCoefficients(temperatureCoefficients);
                            
                            parosDescription.setPressureCoefficients(pressureCoeffficients);
                            
                            // substring strips the trailing ", " left by the loop.
                            debugLogger.info("    Temperature cals = [" + tempList.substring(0, tempList.length()-2) + "]");
                            
                            debugLogger.info("    Pressure cals    = [" + pressureList.substring(0, pressureList.length()-2) + "]");
                            
                            // Recognition is an exact string match of the decimal serial number
                            // against the lookup list. The flag starts false, so a serial missing
                            // from the list stays unrecognised.
                            String[] serialList = new ParosCalibrationLookup().getSerialNumberList();
                            
                            parosDescription.setisRecognized(false);
                            
                            for ( int i = 0; i < serialList.length; i++) {
                            	
                            	if ( serialList[i].equals(serialNumber)) {
                            		
                            		parosDescription.setisRecognized(true);
                            		break;
                            		
                            	}
                            	
                            }

                            return;
                        }
                    }catch (NumberFormatException e){
                        debugLogger.error(e.getMessage());
                        tries++;
                        parosDescription.setisRecognized(false);
                        continue;
                    }
                }
            } catch (InstrCommException e) {
                debugLogger.error(e.getMessage());
                parosDescription.setisRecognized(false);
                tries++;
                continue;
            }
        }

        return;
    }

}
