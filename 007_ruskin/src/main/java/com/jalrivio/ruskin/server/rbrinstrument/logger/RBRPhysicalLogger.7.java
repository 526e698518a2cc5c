package com.jalrivio.ruskin.server.rbrinstrument.logger;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationEpisodeDoesNoteExistException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Startcharacteristic;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Thresholding;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.WaveConst;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.transports.RS232Transport;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import gnu.io.UnsupportedCommOperationException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.joda.time.LocalDateTime;

public class RBRPhysicalLogger implements IRBRLogger, IProtocol
{
    protected Logger debugLogger = Log4JLogger.getServerLogger();

    protected Integer startCharacteristics = null;

    protected Boolean thresholdEnabled = null;
    protected Boolean thresholdingHysteresisEnabled = null;
    protected Boolean wavesEnabled = null;

    protected ITransport transport;

    protected Map<Thresholding, Object> thresholdingParameter = new EnumMap<Thresholding, Object>(Thresholding.class);
    protected Map<WaveConst, Object> wavesParameter = new EnumMap<WaveConst, Object>(WaveConst.class);
    public RBRCommandHandler commandhandler;

    FixedLengthFIFO<Object[]> streamingBuffer;
    FixedLengthFIFO<Object[]> streamingBatteryVoltageBuffer;
    FixedLengthFIFO<Object[]> streamingWaveBurstBuffer;

    protected Short state;
    protected String[] channels;
    protected Integer[] capabilities = null;
    protected RBRInstrCapabilitiesBitmask capabilitiesBitMask = null;
    protected ICalibration[] calibration;
    protected Boolean iscalibrated;
    protected Boolean isMicroSalinometer = null;
    protected Boolean isFactoryMode = false;

    protected char[] advancedFeatureBitMask = null;
    protected char[] suppression_mask_table = null;

    /**
     * Null until the first expiry check; afterwards it holds one entry per channel.
     */
    private Boolean[] isCalibrationRequired;
    /**
     * Indexed by episode number, starting at 0.
     */
    private ArrayList<Date> episodeDates; // Array of Episode dates

    private CalibrationExpiryCheckThread calibrationExpiryCheckThread;
    private IOProgressEventType calibrationExpiryCheckProgress;

    final IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();

    /**
     * Communication failures are only logged, so isCalibrationRequired can stay null after this
     * thread ends.
     */
    private class CalibrationExpiryCheckThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                checkIsCalibrationRequired();
            }
            catch (InstrCommException e)
            {
                debugLogger.error(e.getMessage());
            }

        }
    }

    // -------------------------------------------------------------------------
    // --- waves stuff
    // -------------------------------------------------------------------------

    /**
     * Converts raw internal thresholding value to scientific value
     */
    protected synchronized Double convertThresholdLimitToDouble(Integer intval)
    {
        // The threshold CHANNEL must already be in thresholdingParameter and iscalibrated must be
        // non-null. The coefficient array needs at least four entries.
        Double[] coeffs = null;

        Integer chnnl = (Integer) thresholdingParameter.get(Thresholding.CHANNEL);
        if (iscalibrated)
        {
            coeffs = calibration[chnnl].getCoefficients();
        }
        else
        {
            coeffs = getDefaultCalibrationCoefficients((Integer) thresholdingParameter.get((Thresholding.CHANNEL)));
        }

        Double cnv = null;
        Integer chann = (Integer) thresholdingParameter.get(Thresholding.CHANNEL);
        // The temperature channel uses TemperatureCalibration; every other channel uses
        // GenericCalibration with the same four coefficients.
        if (channels[chann].equals(ChannelKeyEnum.TEMPERATURE.getKey()))
        {
            cnv = new TemperatureCalibration(coeffs[0], coeffs[1], coeffs[2], coeffs[3]).computeValueFromInt(intval);
        }
        else
        {
            cnv = new GenericCalibration(coeffs[0], coeffs[1], coeffs[2], coeffs[3]).computeValueFromInt(intval);
        }
        return cnv;
    }

    /**
     * Read Rapid Acquisition Parameter
     * 
     * @throws InstrCommException
     */
    protected synchronized void readWavesParameters() throws InstrCommException
    {

        if (hasWaves())
        {
            String s = new String(commandhandler.command_IZ()).substring(0, 16); // read
            // 8
            // bytes
            // logger
            // height.
            Double lh = null;
            try
            {
                lh = RBRUtilities.HexStringLSFirstToDouble(s, 16);
                wavesParameter.put(WaveConst.LOGGER_HEIGHT, lh);
            }
            catch (RBRIllegalArgumentException e)
            {
                throw (new InstrCommException("Garbled response from instrument during readWaveParameter: " + s));
            }

            // read burst length
            s = new String(commandhandler.command_I7());
            // The first four hex chars of the I7 response are the burst length; chars 4 to 10 hold
            // the wave sampling period.
            String cmp = s.substring(0, 4);
            Integer burstLength = null;
            try
            {
                burstLength = RBRUtilities.HexStringLSFirstToInteger(cmp + "EOT", "EOT");
                wavesParameter.put(WaveConst.WAVES_BURST_LENGTH, burstLength);
            }
            catch (RBRIllegalArgumentException e)
            {
                throw (new InstrCommException("Garbled response from instrument during readWaveParameter: " + cmp));
            }

            // read sample period wave (high rate sample rate?)
            cmp = new String(s).substring(4, 10);
            Integer sple = null;
            try
            {
                sple = RBRUtilities.convertRBRSampleRateStringtoDate(cmp);
                wavesParameter.put(WaveConst.SAMPLING_PERIOD_WAVE, sple);
            }
            catch (RBRIllegalArgumentException e)
            {
                throw (new InstrCommException("Garbled response from instrument during readWaveParameter: " + cmp));
            }

            // Waves count as enabled only when both burst length and sampling period are nonzero.
            if (!(burstLength == 0 || sple == 0))
                wavesEnabled = true;
            else
                wavesEnabled = false;

            // read sample frequency in tidal (is high rate sampling freq?)
            Integer frE = null;
            try
            {
                frE = getHighRateSamplingFrequency();
                wavesParameter.put(WaveConst.SAMPLE_FREQ_TIDE_WAVE, frE);
            }
            catch (InstrCapabilityUnsupportedException e)
            {
                // An unsupported capability is rethrown as a communication error, so callers
                // handle a single exception type.
                throw (new InstrCommException("Unable to get high rate frequency from instrument during readWaveParameter" + e));
            }
        }
        else
        {
            debugLogger.warn("Instrument does not support waves feature.");
            wavesEnabled = false;
        }
    }

    /**
     * Read Thresholding parameter
     * 
     * @throws InstrCommException
     * 
     */
    protected synchronized void readThresholdingSettings() throws InstrCommException
    {
        Thresholding.MODES mode = null;
        if (hasThresholding())
        {
            String s = new String(commandhandler.command_IL());
            // The response is laid out as one char, the sub-mode digit, two hex digits of channel,
            // then six hex digits each for the high and low raw limits.
            if (s.substring(1, 1 + 1).equals("1") || s.substring(1, 1 + 1).equals("2")
                    || s.substring(1, 1 + 1).equals("3"))
                // sub-modes 1 to 3 are read as 0
                s = s.substring(0, 1) + "0" + s.substring(1 + 1, s.length());

            String submodehexalias = new String("0" + s.substring(1, 1 + 1));
            // The two hex digits give the channel index, e.g. "0A" is channel 10.
            Integer chnnl = new BigInteger(s.substring(2, 2 + 2), 16).intValue();
            if (chnnl >= channels.length)
            {
                debugLogger.error("Thresholding channel " + chnnl + " doesn't exist. What is going on?");
            }
            else
            {
                if (!channels[chnnl.intValue()].equals(ChannelKeyEnum.TEMPERATURE.getKey()))
                {
                    submodehexalias = getModifiedMode(submodehexalias);
                }
            }

            // Raw limits are six hex digits, e.g. "000100" is 256, before conversion through the
            // channel's calibration.
            Integer inthigh = new BigInteger((s.substring(2 + 2, 2 + 2 + 6)), 16).intValue();
            Integer intlow = new BigInteger((s.substring(2 + 2 + 6, 2 + 2 + 6 + 6)), 16).intValue();

            try
            {
                mode = (Thresholding.MODES.ModeofHexAlias(submodehexalias));
                thresholdingParameter.put(Thresholding.MODE, mode);

            }
            catch (IllegalArgumentException e)
            {
                debugLogger.error("Failed to convert/interpret thresholding mode. IllegalArgumentException: "
                        + submodehexalias);
                debugLogger.error("Set Threshold mode to undefined");
                thresholdingParameter.put(Thresholding.MODE, Thresholding.MODES.UNDEFINED);
            }

            // CHANNEL must be stored before the limits are converted, because
            // convertThresholdLimitToDouble looks the channel up in this map.
            thresholdingParameter.put(Thresholding.CHANNEL, chnnl);
            double d = convertThresholdLimitToDouble(inthigh);
            thresholdingParameter.put(Thresholding.HLIMIT, d);
            d = convertThresholdLimitToDouble(intlow);
            thresholdingParameter.put(Thresholding.LLIMIT, d);
            // The mode is re-read from the map so that the UNDEFINED fallback set in the catch
            // also counts as disabled.
            mode = (Thresholding.MODES) thresholdingParameter.get(Thresholding.MODE);

            // check if thresholding is enabled
            if (mode.equals(Thresholding.MODES.DISABLED) || mode.equals(Thresholding.MODES.UNDEFINED))
                thresholdEnabled = false;
            else
                thresholdEnabled = true;

        }
    }

    /**
     * This toggles the low bit of modes 4 to 7 ("04" becomes "05", "06" becomes "07" and back).
     * Only the first matching digit is swapped, and any other alias is returned unchanged.
     */
    protected String getModifiedMode(String submodehexalias)
    {
        // Inversion of the set bit 2 and set bit 0 if Thresholding channel !=
        // temperature channel

        if (submodehexalias.contains("4"))
        {
            submodehexalias = submodehexalias.replaceAll("4", "5");
        }
        else if (submodehexalias.contains("5"))
        {
            submodehexalias = submodehexalias.replaceAll("5", "4");
        }
        else if (submodehexalias.contains("6"))
        {
            submodehexalias = submodehexalias.replaceAll("6", "7");
        }
        else if (submodehexalias.contains("7"))
        {
            submodehexalias = submodehexalias.replaceAll("7", "6");
        }

        return submodehexalias;
    }

    /**
     * Requires capabilities to have been read first.
     */
    public final synchronized Boolean hasThresholdingHysteresis()
    {
        // does logger support hysteresis on this feature?
        if (capabilities[Caps.HYSTERESIS.Address()] > 0) return true;
        else
            return false;
    }

    /**
     * This only sets the local flag; nothing is sent to the instrument.
     */
    public final void setThresholdingHysteresisEnabled(boolean enabled)
    {
        // logger set it as enabled
        this.thresholdingHysteresisEnabled = enabled;

    }

    public final Object[] getErrors()
    {
        return null;
    }

    public void eraseCalibrationMemory()
    {
        debugLogger.error("NO CODE!!");
    }

    public final String getMemoryType()
    {
        return Caps.MemoryType(capabilities);
    }

    // --------------------------------------------------------------------
    // START CHARACTERISTICS
    // --------------------------------------------------------------------

    public synchronized void setNewStartCharacteristics() throws InstrCommIOException
    {

        // startCharacteristics must be non-null here, since it is unboxed. It is sent as eight
        // upper-case hex digits, e.g. 0x1A becomes "0000001A" and -1 becomes "FFFFFFFF".
        String nsc = Integer.toHexString(startCharacteristics).toUpperCase();
        while (nsc.length() < 8)
            nsc = "0" + nsc;
        debugLogger.info("Setting startcharacteristic: " + nsc);
        commandhandler.command_I1(nsc);

    }

    /**
     * Read start characteristics
     */
    protected synchronized Integer readStartCharacteristics()
    {
        String s = null;
        try
        {
            s = new String(commandhandler.command_I2());
        }
        catch (Exception e)
        {
            debugLogger.error("Couldn't read instruments start characteristics: " + e.toString());
            // On any read failure null is returned, and doPrimarySetup stores it, so
            // startCharacteristics can be null afterwards.
            return null;
        }

        // The first eight hex digits are parsed through BigInteger and truncated to int, so values
        // above 0x7FFFFFFF come back negative ("FFFFFFFF" gives -1). This still round-trips
        // through setNewStartCharacteristics.
        Integer scl = new BigInteger(s.substring(0, (0 + 8)), 16).intValue();

        debugLogger.debug("Start characteristic: 0x" + s.trim() + " [b" + Integer.toBinaryString(scl) + "]");
        debugLogger.debug("Finished reading startCharacteristics");
        return scl;
    };

    /**
     * This changes only the cached value; the instrument sees it only after
     * setNewStartCharacteristics.
     */
    protected void setStartCharacteristicsBit(Startcharacteristic sc, boolean val)
    {
        debugLogger.debug("Set bit #[" + sc.bitNo + "] for: " + sc.toString());
        if (val)
            startCharacteristics = RBRUtilities.setBit(startCharacteristics, sc.bitNo);
        else if (!val)
            startCharacteristics = RBRUtilities.clearBit(startCharacteristics, sc.bitNo);
        else
            // Should never happen, i guess
            debugLogger.error("Cannot set " + sc + " - Given State:" + state);

        String nsc = Integer.toHexString(startCharacteristics).toUpperCase();
        while (nsc.length() < 8)
            nsc = "0" + nsc;

        debugLogger.debug("New Startcharacteristic: 0x" + nsc + " [b"
                + Integer.toBinaryString(startCharacteristics).toUpperCase() + "]");
    }

    public void resetStartCharacteristics()
    {
        // This resets the cached value only and sends nothing to the instrument.
        startCharacteristics = 0;
    }

    protected boolean checkStartCharacteristicsBitSet(Startcharacteristic sc)
    {
        return RBRUtilities.testBit(startCharacteristics, sc.bitNo);
    }

    /**
     * Only an RS232 transport changes baud. Other transports log an error and return without
     * throwing.
     */
    protected synchronized void SetSerialPortBaudRate(Baudrates br) throws UnsupportedCommOperationException
    {
        if (transport instanceof RS232Transport)
        {
            RS232Transport ctl = (RS232Transport) transport;

            ctl.setBaud(br.getBaud());
        }
        else
        {
            debugLogger.error("Cannot change baud of non-RS232 transport");
        }
    }

    // --------------------------------------------------------------------
    // SETUP
    // --------------------------------------------------------------------

    /**
     * Initiates the logger.
     * 
     * @throws InstrCommException
     */
    public final synchronized void doPrimarySetup() throws InstrCommException
    {
        debugLogger.info("**Starting readPrimaryInstrumentParameters");

        // create streaming buffers
        streamingBuffer = new FixedLengthFIFO<Object[]>(3600);
        streamingBatteryVoltageBuffer = new FixedLengthFIFO<Object[]>(3600);
        streamingWaveBurstBuffer = new FixedLengthFIFO<Object[]>(3600);

        // For an unsupported instrument only the buffers are created and nothing is read.
        if (isSupported())
        {
            // ==> read autorangeinformation
            debugLogger.info("\treadAutoRangingInformation");
            try
            {
                this.readAutoRangingInformation();
            }
            catch (InstrCommException e)
            {
                // autoranging faults are ignored
                debugLogger.warn("Autoranging info not handled properly yet - RSK-306");
            }

            // ==> read configuration
            debugLogger.info("\treadConfigurationTable");
            try
            {
                this.readConfigurationTable();
            }
            catch (InstrCommException e)
            {
                // A configuration table failure is tolerated only in factory mode. Otherwise it is
                // rethrown with its message alone.
                if (isFactoryMode)
                {
                    // ignored in factory mode
                }
                else
                    throw new InstrCommException(e.getMessage());

            }

            // ==> read start characteristics
            debugLogger.info("\treadStartCharacteristics");
            this.startCharacteristics = this.readStartCharacteristics();

            // ==> read instrument capabilities
            debugLogger.info("\treadInstrumentCapabilities");
            // Capabilities must be read before the factory block, which combines capabilities[0]
            // with the suppression mask.
            readInstrumentCapabilities();

            // Read the information which are possible only in Factory Mode.
            if (isFactoryMode)
            {

                RBRInstrumentState state = this.getInstrumentState();
                // Logging is switched off, then the state is polled once a second until the
                // instrument stops logging. There is no timeout, and an interruption is printed
                // while polling continues.
                this.setLoggingEnabled(false);
                while (state == RBRInstrumentState.STATE_LOGGING)
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    state = this.getInstrumentState();
                }

                // This fills suppression_mask_table, which the lines below read.
                factoryReadSuppressionMaskForCapabilities();
                Integer msk_long = 0;
                // The four suppression mask chars are packed with index 0 as the lowest byte and
                // index 3 as the highest, so {0x01, 0x02, 0x03, 0x04} gives 0x04030201.
                msk_long = msk_long + (suppression_mask_table[3] << 24);
                msk_long = msk_long + (suppression_mask_table[2] << 16);
                msk_long = msk_long + (suppression_mask_table[1] << 8);
                msk_long = (msk_long + (suppression_mask_table[0] & 0x0000ffff));
                // The mask is inverted before the OR, so every bit that is clear in the
                // suppression mask is forced on in the capability word, and bits set in the mask
                // keep the value from capabilities[0].
                capabilitiesBitMask = new RBRInstrCapabilitiesBitmask(capabilities[0] | ~msk_long);

                factoryIsCapableAveraging();
                char[] bmask = new char[5];

                advancedFeatureBitMask = bmask;

                try
                {
                    this.readExtendedPerChannelConfigTable();
                }
                catch (InstrCommNullReturnException e)
                {
                    // a missing table is ignored
                }

                this.readModemConfigurationTable();

            }
            else
            {
                // Outside factory mode the expiry check runs synchronously here, and only when the
                // CHECK_CALIBRATION_EXPIRY preference is set.
                if (dataStore.getBoolean("CHECK_CALIBRATION_EXPIRY"))
                    checkIsCalibrationRequired();
                else
                    debugLogger.info("NOT CHECKING CALIBRATION EXPIRY");
            }

            initHasGenericCard();

            debugLogger.info("**Finished readPrimaryInstrumentParameters");
        }
    }

    public IOProgressEventType getCalibrationExpiryCheckProgress()
    {
        return this.calibrationExpiryCheckProgress;
    }

    public Boolean[] isCalibrationRequired() throws InstrCommException
    {
        return this.isCalibrationRequired;
    }

    /**
     * The background check is started at most once per instance; later calls do nothing, even
     * after it has finished. Progress is set before the thread starts, so callers see
     * CHECKING_CAL_EXPIRY at once.
     */
    public void startCalibrationExpiryCheck()
    {
        if (calibrationExpiryCheckThread == null)
        {
            calibrationExpiryCheckProgress = IOProgressEventType.CHECKING_CAL_EXPIRY;
            calibrationExpiryCheckThread = new CalibrationExpiryCheckThread();
            calibrationExpiryCheckThread.start();
        }
    }

    /**
     * Returns one flag per channel, true where recalibration is needed. A computed result is
     * cached and returned unchanged on later calls.
     */
    private Boolean[] checkIsCalibrationRequired() throws InstrCommException
    {
        // A MicroSalinometer always reports no recalibration needed, without reading episodes.
        if (isMicroSalinometer())
        {
            debugLogger.error("Not checking for calibration expiry on MicroSalinometer");
            isCalibrationRequired = new Boolean[channels.length];
            for (int i = 0; i < isCalibrationRequired.length; i++)
                isCalibrationRequired[i] = false;
            return isCalibrationRequired;
        }

        debugLogger.info("Checking for calibration expiry");
        // The lock is on the command handler, so this check does not interleave with other
        // commands that use that lock.
        synchronized (this.commandhandler)
        {
            // Just return the same value if it was already determined.
            if (this.isCalibrationRequired != null)
            {
                calibrationExpiryCheckProgress = IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS;
                return isCalibrationRequired;
            }
            isCalibrationRequired = new Boolean[channels.length];
            for (int i = 0; i < isCalibrationRequired.length; i++)
            {
                isCalibrationRequired[i] = false;
            }
            if (isCalibrated())
            {
                debugLogger.info("Checking for expired calibrations");
                calibrationExpiryCheckProgress = IOProgressEventType.CHECKING_CAL_EXPIRY;
                LocalDateTime now = new LocalDateTime();
                int episodeNum = 0;
                Integer maxInterval = 0;
                debugLogger.info("Checking for largest calibration interval time");
                // maxInterval is the largest calibration interval, in months, among the channel
                // kinds present; a null interval counts as 0.
                for (ChannelKeyEnum key : ChannelKeyEnum.values())
                {
                    for (int cChannel = 0; cChannel < channels.length; cChannel++)
                    {
                        if (key.getKey().equals(channels[cChannel]))
                        {
                            maxInterval = Math.max(maxInterval,
                                    key.getCalibrationInterval() == null ? 0 : key.getCalibrationInterval());
                            break;
                        }
                    }
                }
                debugLogger.info("Largest calibration interval = " + maxInterval);
                // If no present channel has an interval, no channel needs recalibration and no
                // episodes are read.
                if (maxInterval == 0)
                {
                    for (int cChannel = 0; cChannel < channels.length; cChannel++)
                        isCalibrationRequired[cChannel] = false;
                    return isCalibrationRequired;
                }
                else
                {
                    Boolean oldestCal = false;
                    debugLogger.info("Starting to read required episode dates ");
                    // Episode dates are read once per instance, from episode 0 upward. Reading
                    // stops after adding the first episode whose date plus maxInterval months is
                    // already past, or when no further episode exists. With maxInterval 12, an
                    // episode dated 14 months ago is the last one read.
                    if (episodeDates == null)
                    {
                        episodeDates = new ArrayList<Date>();
                        while (!oldestCal)
                        {
                            try
                            {
                                episodeDates.add(this.getCalibrationEpisodeTime(episodeNum));
                                if (new LocalDateTime(episodeDates.get(episodeNum)).plusMonths(maxInterval)
                                        .getLocalMillis() - now.getLocalMillis() < 0)
                                {
                                    oldestCal = true;
                                    break;
                                }
                                episodeNum++;
                            }
                            catch (InstrCalibrationEpisodeDoesNoteExistException e)
                            {
                                break;
                            }
                        }
                    }
                    debugLogger.info("Finished reading episode dates ");
                    Integer interval = null;
                    calibrationExpiryCheckProgress = IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_TIMES;
                    for (int cChannel = 0; cChannel < channels.length; cChannel++)
                    {
                        Boolean multiChannel = false;
                        for (ChannelKeyEnum key : ChannelKeyEnum.values())
                        {
                            if (channels[cChannel].equals(key.getKey()))
                            {

                                interval = key.getCalibrationInterval() == null ? 0 : key.getCalibrationInterval();
                                debugLogger.info("Channel: " + key.getCalibrationName() + ", Interval: " + interval);
                                break;
                            }
                        }
                        if (interval != 0)
                        {

                            // A repeated channel copies the result of its first earlier occurrence
                            // instead of querying the instrument again.
                            for (int i = 0; i < cChannel; i++)
                            {
                                if (i != cChannel && channels[cChannel].equals(channels[i]))
                                {
                                    debugLogger.info("Detected duplicate channel " + channels[cChannel]
                                            + " - NOT CHECKING HARDWARE FOR SENSOR " + cChannel);
                                    isCalibrationRequired[cChannel] = isCalibrationRequired[i];
                                    multiChannel = true;
                                    break;
                                }
                            }
                            if (!multiChannel)
                            {
                                try
                                {
                                    // Only the first episode older than this channel's interval
                                    // decides. Different coefficients mean a newer calibration
                                    // replaced it, so no recalibration is needed. Identical
                                    // coefficients mean the current calibration is that old one,
                                    // so recalibration is flagged.
                                    for (int i = 0; i < episodeDates.size(); i++)
                                    {
                                        if (new LocalDateTime(episodeDates.get(i)).plusMonths(interval).getLocalMillis()
                                                - now.getLocalMillis() < 0)
                                        {
                                            ICalibration episodeCal = this.getCalibrationEpisode(i, cChannel);
                                            ICalibration curCal = this.getCalibrationCoefficients()[cChannel];
                                            if (!Arrays.equals(episodeCal.getCoefficients(), curCal.getCoefficients()))
                                            {
                                                isCalibrationRequired[cChannel] = false;
                                                break;
                                            }
                                            else
                                            {
                                                debugLogger.info("Channel: " + channels[cChannel]
                                                        + ", requires recalibration");
                                                isCalibrationRequired[cChannel] = true;
                                                break;
                                            }

                                        }
                                    }
                                }
                                catch (InstrCalibrationEpisodeDoesNoteExistException e)
                                {
                                    // This break leaves the channel loop, so every later channel
                                    // keeps the false it was initialised with.
                                    isCalibrationRequired[cChannel] = false;
                                    break;
                                }
                            }
                        }
                        else
                            isCalibrationRequired[cChannel] = false;

                    }

                    debugLogger.info("Finished calibration checks ");
                }
            }
            else
            {
                // An uncalibrated instrument flags every channel as requiring calibration.
                debugLogger.info("NOT CALIBRATED - Setting all calibraiton required values to TRUE ");
                for (int cChannel = 0; cChannel < isCalibrationRequired.length; cChannel++)
                {
                    isCalibrationRequired[cChannel] = true;
                }
            }
        }
        calibrationExpiryCheckProgress = IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS;
        return this.isCalibrationRequired;
    }

    /**
     * Calibration coefficients are fetched before thresholding, whose limit conversion reads
     * calibration or default coefficients.
     */
    public final synchronized void doSecondarySetup() throws InstrCommException
    {
        if (isSupported())
        {
            debugLogger.info("**Starting readSecondaryInstrumentParameters");

            // ==> read average settings
            debugLogger.info("\treadAveragingSettings");
            this.readAveragingSettings();

            // ==> read calibration coefficients
            debugLogger.info("\tgetCalibrationSettings");
            this.getCalibrationCoefficients();

            // ==> read thresholding settings
            debugLogger.info("\treadThresholdingSettings");
            this.readThresholdingSettings();

            debugLogger.info("**Finished readSecondaryInstrumentParameters");
        }
    }


}
