package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.twr.Waves;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrSettingFailedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Thresholding;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.WaveConst;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.transports.RS232Transport;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;
import java.util.Date;
import java.util.EnumMap;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Wrapper for a physical RBR logger connected to the computer, giving high-level access
 * to its settings, memory, streaming buffers and waves configuration.
 */
public class RBRPhysicalLogger implements IRBRLogger, IProtocol {

    protected Logger debugLogger = Log4JLogger.getServerLogger();

    /** The instrument's sampling latency. */
    protected Integer instrSampleLatency;

    /** The instrument's sample conversion delay. */
    protected Integer instrSampleConversationDelay;

    /** Whether the instrument is being kept awake. */
    boolean iskeptawake;

    /** Baud rate used for streaming */
    protected Baudrates streamingBaud = Baudrates.BAUD_DEFAULT;

    /** Streamed data, kept in memory only. */
    FixedLengthFIFO<Object[]> streamingBuffer;

    /** Streamed battery voltages, kept in memory only; element [0] of each entry is its time stamp. */
    FixedLengthFIFO<Object[]> streamingBatteryVoltageBuffer;

    /** Streamed wave burst samples, kept in memory only. */
    FixedLengthFIFO<Object[]> streamingWaveBurstBuffer;

    /**
     * Transport used to talk to the instrument.
     * @see ITransport
     * @see RBRCommandHandler
     */
    protected ITransport transport;

    /**
     * A map of all the named parameter values for threshold settings
     * @see Thresholding
     */
    protected Map<Thresholding, Object> thresholdingParameter = new EnumMap<>(Thresholding.class);

    /** Flag of if thresholding is enabled */
    protected Boolean thresholdEnabled = null;

    /** Flag of if Hysteresis is enabled for thresholding */
    protected Boolean thresholdingHysteresisEnabled = null;

    /** A String containing the current threshold settings */
    protected StringBuilder thresholdConfigString = new StringBuilder();

    /** Averaging duration in samples */
    protected Integer averagingDurationInSamples = null;

    /** A map of all the named parameter values for wave settings
     * @see WaveConst
     */
    protected Map<WaveConst, Object> wavesParameter = new EnumMap<>(WaveConst.class);

    /** Flag of if waves is enabled */
    protected Boolean wavesEnabled = null;

    /** Command handler used to send commands to the instrument. */
    public RBRCommandHandler commandhandler;

    /** Hold onto the Autoranging settings AutoRangingInfo objects, one per channel */
    protected AutoRangingInfo[] autoranginginfo = null;

    protected Boolean ispublic;

    protected Boolean isConnectedViaNetwork;

    /** The model of the connected unit */
    protected String model;

    /** Serial number of the connected unit */
    protected String serialID;

    protected String firmwareString;

    protected Double firmwareVersion;

    /** Whether the firmware is a developer version */
    protected Boolean developerVersion;

    /** From Instrument Channels */
    protected String[] channels;

    /** From Instrument Channels */
    protected char[] channelAddress;

    /** retrieved from the instrument on demand */
    protected Integer[] capabilities = null;

    /** seconds until sleep occurs */
    protected int timetillsleep;

    /** retrieved from the instrument on demand */
    protected Boolean iscalibrated;

    /** Instrument's fastest sample period in whole seconds */
    protected Integer minimumIntegerSamplingPeriod;

    /** Sample Period value of the instrument */
    protected Integer instrSamplePeriod;

    /** Instrument's available sub-second sampling rates */
    protected Double[] availableSubSecondSamplingRates = { 1.0 };

    /** Writes the slowest channel index, the per-channel autoranging settings and a checksum to the instrument. */
    public synchronized void writeAutorangingInformation() {
        // Layout of the autoranging block: [0] is the slowest channel index, [1..24] are one
        // settings byte per channel, and [25] is the checksum. Keep this in step with the
        // identical block in setInstrumentAdvancedFeatures.
        char instrumentAutorangingCommand[] = new char[26];
        String value;
        try {
            instrumentAutorangingCommand[0] = (char)getSlowestChannelIndex().byteValue();
            debugLogger.info("New slowest channel index for Autoranging: " + instrumentAutorangingCommand[0]);
            // autoranginginfo must hold at least 24 non-null entries. An index or null failure
            // here is not among the caught exceptions and leaves the method.
            for(int i = 0; i < 24; i++) {
                instrumentAutorangingCommand[i+1] = (char)autoranginginfo[i].getAutoRangingSettingsByteRepresentative();
                debugLogger.info("Autoranging setting ch[" + (i+1) + "] "  + instrumentAutorangingCommand[i+1]);
            }
            // The checksum is computed over all 26 chars while [25] still holds zero, so it covers
            // the index and the 24 channel bytes.
            instrumentAutorangingCommand[25] =(char) RBRUtilities.calculateChks(new String(instrumentAutorangingCommand));

            // 0x1A is 26, the full block length. The block is then sent in two pieces, chars 0..15
            // and then chars 16..25. Each step runs only if the previous reply began with ACK_OK.
            value = commandhandler.command_S("0500", "1A");

            if (value.charAt(0) == RBRCommandHandler.ACK_OK) {
                value = commandhandler.genericCommand(RBRUtilities.getSubCharArray(instrumentAutorangingCommand, 0, 16), 1, 200, 1);
            }

            if (value.charAt(0) == RBRCommandHandler.ACK_OK) {
                value = commandhandler.genericCommand(RBRUtilities.getSubCharArray(instrumentAutorangingCommand, 16, 26), 1, 200, 1);
            }

            // value holds the reply of the last step that ran, so a refusal at any of the three
            // steps ends up here.
            if (value.charAt(0) != RBRCommandHandler.ACK_OK) {
                debugLogger.error("ACK OK in response to S0500XX failed");
                debugLogger.error("Unable to write Autoranging settings to instrument: ACK OK in response to S0500XX failed");
            }
        } catch (InstrCommException e) {
            debugLogger.error("Unable to write Autoranging settings to instrument: " + e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            debugLogger.error("Unable to write Autoranging settings to instrument: " + e.getMessage());
        }
    }

    /** Writes the averaging, thresholding, autoranging, waves and power settings to the instrument. */
    protected synchronized void setInstrumentAdvancedFeatures() {

        // Averaging is only written for durations above one sample. averagingDurationInSamples
        // must be non-null whenever the instrument reports averaging.
        if (hasAveraging() && averagingDurationInSamples > 1) {
        
            Integer averagingReadBack = null;

            try {
                commandhandler.command_W(RBRUtilities.toHexStringLSFirstLeadingZeros(averagingDurationInSamples, 2));
                averagingReadBack = getAveragingDurationInSamples();
            } catch (InstrCommIOException e) {
                debugLogger.error("Unable to write Averging settings to instrument: " + e.getMessage());
            } catch (RBRIllegalArgumentException e) {
                debugLogger.error("Unable to verify Averging settings: " + e);
            } catch (InstrCommException e) {
                debugLogger.error("Unable to write Averging settings to instrument: " + e.getMessage());
            }

            // The value is read back after the write. If the write or the read threw,
            // averagingReadBack stays null, so any failure also reports here.
            if (!averagingDurationInSamples.equals(averagingReadBack)) {
                debugLogger.error("Unable to set averaging!!");
            }
        }

        //Threshold
        if (hasThresholding()) {
            // thresholdEnabled and thresholdingHysteresisEnabled are unboxed, so both must be set
            // before this runs on an instrument with thresholding.
            if (thresholdEnabled) {
                //Hysteresis
                String hysteresisString = null;
                if (thresholdingHysteresisEnabled) {
                    try {
                        hysteresisString = RBRUtilities.toHexStringLSFirstLeadingZeros((Integer)thresholdingParameter.get(Thresholding.HYSCOUNT), 2);
                    } catch (RBRIllegalArgumentException e) {
                        debugLogger.error("Unable to write hysteresis settings to instrument: " + e.getMessage());
                    }
                    try {
                        commandhandler.command_IH(hysteresisString);
                    } catch (InstrCommException e) {
                        debugLogger.error("Unable to write hysteresis settings to instrument: " + e.getMessage());
                    }
                }
                
                try {
                    // The power-save sample period is written before the threshold configuration
                    // string. If the first command throws, the second is skipped.
                    commandhandler.command_IK(RBRUtilities.convertIntegertoRBRSamplePeriodString((Integer)thresholdingParameter.get(Thresholding.POWERSAVESAMPLEPERIOD)));
                    //Write threshold settings
                    commandhandler.command_IA(thresholdConfigString.toString());                    
                } catch( InstrCommIOException e ) {
                    debugLogger.error("Unable to write Threshold settings to instrument: " + e);
                } catch (InstrCommException e) {
                    debugLogger.error("Unable to write Threshold settings to instrument: " + e);
                } catch (RBRIllegalArgumentException e) {
                    debugLogger.error("Unable to write Threshold settings to instrument: " + e);
                }            
            }
        }

        // Same 26-char block and three-step write as writeAutorangingInformation. A change to the
        // layout or checksum must be made in both places.
        if (hasAutoranging()) {
            char instrumentAutorangingCommand[] = new char[26];
            String value;
            try {
                instrumentAutorangingCommand[0] = (char)getSlowestChannelIndex().byteValue();
                debugLogger.info("New slowest channel index for Autoranging: " + instrumentAutorangingCommand[0]);
                for(int i = 0; i < 24; i++) {
                    instrumentAutorangingCommand[i+1] = (char)autoranginginfo[i].getAutoRangingSettingsByteRepresentative();
                    debugLogger.info("Autoranging setting ch[" + (i+1) + "] "  + instrumentAutorangingCommand[i+1]);
                }
                instrumentAutorangingCommand[25] =(char) RBRUtilities.calculateChks(new String(instrumentAutorangingCommand));
                
                value = commandhandler.command_S("0500", "1A");

                if (value.charAt(0) == RBRCommandHandler.ACK_OK) {
                    value = commandhandler.genericCommand(RBRUtilities.getSubCharArray(instrumentAutorangingCommand, 0, 16), 1, 200, 1);
                }

                if (value.charAt(0) == RBRCommandHandler.ACK_OK) {
                    value = commandhandler.genericCommand(RBRUtilities.getSubCharArray(instrumentAutorangingCommand, 16, 26), 1, 200, 1);
                }
                
                if (value.charAt(0) != RBRCommandHandler.ACK_OK) {
                    debugLogger.error("ACK OK in response to S0500XX failed");
                    debugLogger.error("Unable to write Autoranging settings to instrument: ACK OK in response to S0500XX failed");
                }
                
            } catch (InstrCommException e) {
                debugLogger.error("Unable to write Autoranging settings to instrument: " + e);
            } catch (RBRIllegalArgumentException e) {
                debugLogger.error("Unable to write Autoranging settings to instrument: " + e);
            }
        }

        if (hasWaves()) {
            String waves_period_seconds = null;
            String waves_burst_length = null;
            String waves_deployment_height = null;
            try {
                if(wavesEnabled) 
                {
                    waves_period_seconds = RBRUtilities.convertIntegertoRBRSamplePeriodString((Integer)this.wavesParameter.get(WaveConst.SAMPLING_PERIOD_WAVE));
                    waves_burst_length = RBRUtilities.toHexStringLSFirstLeadingZeros((Integer)wavesParameter.get(WaveConst.WAVES_BURST_LENGTH), 2);
                    //this is a double so we need to convert it to hex
                    Long TempLoggerHeight = Double.doubleToLongBits((Double)wavesParameter.get(WaveConst.LOGGER_HEIGHT));
                    // Long.toHexString(0) yields just "0", so an exact +0.0 height is sent as
                    // sixteen zero digits instead. A height of -0.0 has its sign bit set, so it
                    // does not take this branch.
                    if(TempLoggerHeight == 0L)
                        waves_deployment_height = "0000000000000000";
                    else
                        waves_deployment_height = RBRUtilities.revertCharASCIIString(Long.toHexString(TempLoggerHeight).toUpperCase());
                    // The tide/wave sampling frequency and the height are sent before the I6
                    // command. Any failure skips I6 entirely.
                    setHighRateSamplingFrequency((Integer)wavesParameter.get(WaveConst.SAMPLE_FREQ_TIDE_WAVE));
                    
                    commandhandler.command_IY(waves_deployment_height);
                } else {
                    // With waves disabled, both the period and the burst length are sent as zero,
                    // and the height and sampling frequency are left untouched.
                    waves_period_seconds = RBRUtilities.toHexStringLSFirstLeadingZeros(0, 3);
                    waves_burst_length = RBRUtilities.toHexStringLSFirstLeadingZeros(0, 2);
                }
                
                // I6 always takes the burst length first and the period second, whether waves are
                // enabled or not.
                commandhandler.command_I6(waves_burst_length, waves_period_seconds);
            } catch (RBRIllegalArgumentException e) {
                debugLogger.error("Unable to write wave settings to instrument: " + e.toString());
            } catch( InstrCommException e ) {
                debugLogger.error("Unable to write wave settings to instrument: " + e.toString());                
            } catch (InstrCapabilityException e) {
                debugLogger.error("Unable to write wave settings to instrument: " + e.toString());                
            }
        }
        
        // Power-always-on is recomputed on every call from the current sample period, latency and
        // channels, so it is always written, either on or off.
        if (isPowerAlwaysOnRequired(this.instrSamplePeriod, instrSampleLatency, channels)) {
            setPowerAlwaysOn(true);
        } else {
            setPowerAlwaysOn(false);
        }

    }
    
    /**
     * Read the averaging duration in samples from the instrument
     * @throws InstrCapabilityUnsupportedException if the instrument has no burst capability
     * @throws InstrCommException if there is an error
     */
    protected synchronized Integer readAveragingDurationInSamples() throws InstrCapabilityUnsupportedException, InstrCommException  {

        // capabilities must already be loaded. A zero BURST entry means the instrument cannot
        // report averaging.
        if ( capabilities[Caps.BURST.Address()]==0
        ) {
            throw new InstrCapabilityUnsupportedException( Caps.BURST.Alias());
    }

        try{
            Integer InstrumentAveraging = RBRUtilities.HexStringLSFirstToInteger(commandhandler.command_X(), "BST\r\n");

            return (InstrumentAveraging);
        } catch (RBRIllegalArgumentException e){
            // A reply that cannot be parsed is reported as a communication failure, with only the
            // message kept.
            throw new InstrCommException( e.getMessage() );
        }
    }


    /**
     * Starts streaming at the given baud rate
     * @throws InstrCapabilityUnsupportedException if there is no real time capabilities for this instrument
     * @throws InstrCommException there is an instrument comms problem
     */
    protected synchronized void internalStreaming( Baudrates baudrate ) throws InstrCapabilityUnsupportedException, InstrCommException  {

        // capabilities must already be loaded. A zero REALTIME entry means streaming is refused
        // before any command is sent.
        if ( capabilities[Caps.REALTIME.Address()]==0
        ) {
           throw new InstrCapabilityUnsupportedException( Caps.REALTIME.Alias());
        }

        commandhandler.command_IB( baudrate.getHexString() );
    }// internalStreaming(Baudrates)

    /**
    * @return the instrument's sampling latency */
    public final Integer getInstrumentSampleLatency() {
        return instrSampleLatency;
    }

    /**
     * @return the instrument's sample conversion delay */
    public final Integer getInstrumentSampleConversionDelay() {
        return instrSampleConversationDelay;
    }


    /** @return the available sub-second sampling rates */
    public final Double[] getAvailableSubSecondSamplingPeriods() {
        return availableSubSecondSamplingRates;
    }
 
    /**
     * From Capabilities, minus the memory header length
     * @return memory capacity, or null if it can't be calculated */
    public final Integer getMemoryCapacity() {

        Integer memoryCapacity = null;

        try {
            // Any failure, including capabilities not yet loaded, is logged and yields null
            // instead of throwing.
            memoryCapacity = Caps.MemoryCapacity(capabilities).intValue() - getMemoryHeaderLength().intValue();
        } catch (Exception e) {
            debugLogger.error(e.getMessage());
        }

        return memoryCapacity;
    }

    /** How much memory is unused
     * @throws InstrCommException */
    public final Integer getMemoryFree() throws InstrCommException  {

        // A null capacity from getMemoryCapacity is unboxed here and throws NullPointerException.
        return getMemoryCapacity() - getMemoryUsed();

    }

    public final Integer getMemoryHeaderLength() {
        return capabilities[Caps.HEADERBYTES.Address()];
    }

    /** @return the minimum integer sampling period of the instrument */
    public final Integer getMinimumIntegerSamplingPeriod() {
        return minimumIntegerSamplingPeriod;
    }

    public final String getModel() {
        return model;
    }

    public final String getSerialID() {
        return serialID;
    }

    public final Double getFirmwareVersion() {
        return firmwareVersion;
    }//getFirmwareVersion()

    public final String getFirmwareString() {
        return firmwareString;
    }//getFirmwareString()

    /**
     * @return if this is a developer version of the firmware
     */
    public final Boolean isDeveloperVersion() {
        return developerVersion;
    }

    /** @return the model and serial number separated by a space */
    public final String getInstrumentName() {
        return (model + " " + serialID.toString());
    }

    /**
     * If a time stamp is specified, only battery voltages after it are returned...
     * @param since if <code>null</code> then the <u>entire</u> battery voltage buffer is returned
     * @return all (or only the newer) battery voltages
     */
    public final Object[] getStreamedBatteryVoltages(Long since) {
        // With no time stamp, the whole buffer is copied without taking its lock.
        if (since == null) {
            debugLogger.debug("returning ENTIRE Battery Voltage Buffer");

            return streamingBatteryVoltageBuffer.toArray();
        } else {
            // The lock keeps the buffer from changing between the index scan and the subList copy.
            synchronized (streamingBatteryVoltageBuffer) {
                ListIterator listIterator = streamingBatteryVoltageBuffer.listIterator();

                // Both indices start at size, so when no entry is newer the range is empty and an
                // empty array is returned.
                int firstIndex = streamingBatteryVoltageBuffer.size(),
                    lastIndex = streamingBatteryVoltageBuffer.size();

                while (listIterator.hasNext()) {
                    // Element [0] of each entry must be a Long time stamp. The scan stops at the
                    // first entry strictly newer than since, so entries are expected in ascending
                    // time order.
                    if (((Long)((Object[])listIterator.next())[0]) > since) {
                        firstIndex = listIterator.previousIndex() + 1;

                        break;
                    }
            }

                if (firstIndex == lastIndex) {
                    debugLogger.debug("no new battery volatges - returning nothing");

                    return new Object[] {
                    };
                } else {
                    debugLogger.debug("returning date-limited buffer: " + since);

                    return streamingBatteryVoltageBuffer.subList(firstIndex, lastIndex).toArray();
                }//if
            }//synchronized
        }//if date-limited...
    }// getStreamedBatteryVoltages(Long)

    /**
     * @return the seconds until the instrument goes to sleep
     */
    public final int getTimeTillSleep() {
        return timetillsleep;
    }//getTimeTillSleep()

    public final Boolean isKeptAwake() {
        return iskeptawake;
    }

    public final Boolean isPublic() {
        return ispublic;
    }

    public final Boolean isConnectedViaNetwork() {
        return isConnectedViaNetwork;
    }

    /**
     * Whether the instrument is calibrated; reads the calibration coefficients first if that is not yet known.
     * @throws InstrCommException if the coefficients can't be read */
    public final Boolean isCalibrated() throws InstrCommException {

        // The coefficients are only read while the state is unknown. After that the cached flag is
        // returned without contacting the instrument.
        if (iscalibrated == null) {
        try {
            getCalibrationCoefficients();
        } catch (InstrCommException e) {
            throw e;
        }
        }

        return iscalibrated;
    }// isCalibrated()

    public final FixedLengthFIFO<Object[]> getStreamingBuffer() {
        return streamingBuffer;
    }

    public final FixedLengthFIFO<Object[]> getStreamingBatteryVoltageBuffer() {
        return streamingBatteryVoltageBuffer;
    }

    public final FixedLengthFIFO<Object[]> getStreamingWaveBurstBuffer() {
        return streamingWaveBurstBuffer;
    }

    public final Object[] getInstrumentChannels() {
        return channels;
    }

    public final char[] getInstrumentChannelAddresses() {
        return channelAddress;
    }

    public final String getDNSSDResource() {
        return ("_rbrinstrument._tcp");
    }

    public final Date getLastSpokenTo() {
        return (transport.getLastSpokenTo());
    }

    public final Date getLastHeardFrom() {
        return (transport.getLastHeardFrom());
    }

    /**
     * @return the command handler's wakeupFirst value
     */
    public final Boolean getWakeupFirst() {
        return (commandhandler.getWakeupFirst());
    }

    /**
     * @param wakeupFirst the new wakeupFirst value for the command handler
     */
    public final void setWakeupFirst(Boolean wakeupFirst) {
        // A change of value is logged at error level so that it stands out. A null argument throws
        // on unboxing.
        if (commandhandler.getWakeupFirst().booleanValue() != wakeupFirst.booleanValue()) {
            debugLogger.error("WAKEUP BEING SET: " + wakeupFirst);
        }

        commandhandler.setWakeupFirst(wakeupFirst);
    }

    public final Integer getConnectionSpeed() {

        Integer b = null;
        Baudrates fdb = null;

        // The transport's own rate is used unless capabilities are loaded, RSCOMM is present and
        // the link is over the network. Each of those paths casts to RS232Transport.
        if ( capabilities != null
        ) {
            if ( capabilities[Caps.RSCOMM.Address()] != null
                && isConnectedViaNetwork ) {
                try {
                    fdb = getFactoryDefaultConnectionSpeed();
                    b = fdb.getBaud();
        } catch (InstrCommException e) {
            debugLogger.error(e.getMessage());
                    b = ((RS232Transport)transport).getBaud();
        }
            } else {
                b = ((RS232Transport)transport).getBaud();
            }// else
        } else {
            b = ((RS232Transport)transport).getBaud();
        }

        return b;
    }// getConnectionSpeed()

    public final void setConnectionSpeed(Integer baud) throws InstrCommException, RBRIllegalArgumentException,
            InstrSettingFailedException {
        if (transport instanceof RS232Transport) {
            // A baud change is refused while logging is enabled.
            if (isLoggingEnabled()) {
                throw new InstrSettingFailedException("Cannot change baud rate while streaming is enabled.");
            }
            Integer currentSpeed = getConnectionSpeed();
            // streamingBaud is updated even when the rate is already current. An unknown baud
            // value fails here, before anything is sent.
            streamingBaud = Baudrates.baudToBaudrate(baud);
            if (currentSpeed.intValue() == baud.intValue()) {
                debugLogger.info("Current baud rate already at: " + ((RS232Transport)transport).getBaud() + " no need to change.");
            } else {
                try {
                    // The factory default is written before the temporary rate is set. A failure
                    // in either is rethrown as a new exception of the same type carrying only the
                    // message.
                    setFactoryDefaultConnectionSpeed(baud);
                    setInstrumentTempBaudRate(baud);
                } catch (InstrCommException e) {
                    throw new InstrCommException(e.getMessage());
                } catch (RBRIllegalArgumentException e) {
                    throw new RBRIllegalArgumentException(e.getMessage());
                }
                debugLogger.info("Set new Baud rate: " + ((RS232Transport)transport).getBaud());
            }
        } else {
            // Non-serial transports are left unchanged, and only an error is logged.
            debugLogger.error("Cannot change baud of non-RS232 transport");
        }
    }

    public final synchronized Boolean hasWaves() {
        // capabilities must be loaded before this is called. Any positive WAVES entry counts as
        // support.
        if (capabilities[Caps.WAVES.Address()] > 0) {
            return true;
        }
        return false;
    }

    public final Boolean isWavesEnabled() throws InstrCommException {
        if (!hasWaves()) {
            return false;
        }
        // Parameters are read lazily on first use. An empty map means they have not been read yet.
        if (wavesParameter.isEmpty()) {
            readWavesParameters();
        }
        return wavesEnabled;
    }

    public final void setWavesEnabled(boolean enabled) throws InstrCapabilityUnsupportedException,
            InstrSettingFailedException {
        if (!hasWaves()) {
            throw new InstrCapabilityUnsupportedException("waves");
        }
        // This only changes the in-memory flag. It reaches the instrument when
        // setInstrumentAdvancedFeatures runs.
        wavesEnabled = enabled;
    }

    public final Integer getWavesWaveBurstLength() throws InstrCapabilityUnsupportedException {
        if (!hasWaves()) {
            debugLogger.error("This instrument does not support waves sampling!");
            throw new InstrCapabilityUnsupportedException("waves");
        }
        // A communication failure is only logged. If the map is still empty, the result is null.
        if (wavesParameter.isEmpty()) {
            try {
                readWavesParameters();
            } catch (InstrCommException e) {
                debugLogger.warn("Lost logger: " + e.getMessage());
            }
        }
        return (Integer)wavesParameter.get(WaveConst.WAVES_BURST_LENGTH);
    }

    public final Double getWavesInstrumentHeight() throws InstrCapabilityUnsupportedException {
        if (!hasWaves()) {
            debugLogger.error("This instrument does not support waves sampling!");
            throw new InstrCapabilityUnsupportedException("waves");
        }
        if (wavesParameter.isEmpty()) {
            try {
                readWavesParameters();
            } catch (InstrCommException e) {
                debugLogger.warn("Lost logger: " + e.getMessage());
            }
        }
        return (Double)wavesParameter.get(WaveConst.LOGGER_HEIGHT);
    }

    public final Integer getWavesWaveSamplingPeriod() throws InstrCapabilityUnsupportedException {
        if (!hasWaves()) {
            debugLogger.error("This instrument does not support waves sampling!");
            throw new InstrCapabilityUnsupportedException("waves");
        }
        if (wavesParameter.isEmpty()) {
            try {
                readWavesParameters();
            } catch (InstrCommException e) {
                debugLogger.warn("Lost logger: " + e.getMessage());
            }
        }
        return (Integer)wavesParameter.get(WaveConst.SAMPLING_PERIOD_WAVE);
    }

    /**
     * Estimates the lowest and highest wave frequencies resolvable with the given settings
     * @param description holds the instrument height, mean depth, sampling frequency and burst length
     * @return { lowest frequency, highest frequency }
     * @throws RBRIllegalArgumentException if the instrument height is greater than the mean depth
     */
    public final Double[] getWavesEstimatedBandwidthFrequencies(LoggerDescription description)
            throws RBRIllegalArgumentException {
        Double instrumentHeight = (Double)description.read(LDKey.WAVESINSTRUMENTHEIGHT);
        Double meanDepth = (Double)description.read(LDKey.WAVESINSTRUMENTMEANDEPTH);
        Integer samplingFrequency = (Integer)description.read(LDKey.WAVESTIDEWAVESAMPLINGFREQUENCY);
        Integer burstLength = (Integer)description.read(LDKey.WAVESWAVEBURSTLENGTH);
        // A height equal to the mean depth is accepted; only a greater height is rejected.
        if (instrumentHeight > meanDepth) {
            throw new RBRIllegalArgumentException("Instrument height can not be greater then mean depth of water");
        }
        // The cast avoids integer division. For example, 4 Hz over a 1024-sample burst gives 4 /
        // 1024 = 0.00390625 Hz.
        Double minFrequency = (double)samplingFrequency.intValue() / burstLength.intValue();
        // The second argument is the mean depth minus the instrument height.
        Double maxFrequency = Waves.waveFindMaxFreq(meanDepth, meanDepth - instrumentHeight, burstLength, samplingFrequency.intValue());
        return new Double[] { minFrequency, maxFrequency };
    }

    public final Integer getWavesTideAndWaveSamplingFrequency() throws InstrCapabilityUnsupportedException {
        if (!hasWaves()) {
            debugLogger.error("This instrument does not support waves sampling!");
            throw new InstrCapabilityUnsupportedException("waves");
        }
        if (wavesParameter.isEmpty()) {
            try {
                readWavesParameters();
            } catch (InstrCommException e) {
                debugLogger.warn("Lost logger: " + e.getMessage());
            }
        }
        return (Integer)wavesParameter.get(WaveConst.SAMPLE_FREQ_TIDE_WAVE);
    }

    public final void setWavesWaveBurstLength(Integer burstLength) throws InstrCapabilityUnsupportedException {
        if (!hasWaves()) {
            debugLogger.error("This instrument does not support waves sampling!");
            throw new InstrCapabilityUnsupportedException("waves");
        }
        // Only the powers of two from 512 to 4096 are accepted. The value is stored in memory and
        // sent when the advanced features are written.
        if (burstLength.intValue() != 512 && burstLength.intValue() != 1024 && burstLength.intValue() != 2048
                && burstLength.intValue() != 4096) {
            debugLogger.error("This instrument only supports wave burst lengths of 512, 1024, 2048, 4096");
            throw new InstrCapabilityUnsupportedException("Wave sampling burst length not supported. Instrument only supports burst lengths of 512, 1024, 2048, 4096 for waves");
        }
        wavesParameter.put(WaveConst.WAVES_BURST_LENGTH, burstLength);
    }

}// RBRPhysicalLogger
