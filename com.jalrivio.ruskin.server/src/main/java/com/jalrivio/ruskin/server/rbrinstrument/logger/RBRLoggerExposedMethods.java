/*
 * Presents a ServerLoggerModel to remote callers. Each public method forwards to the model stored
 * by init, logs the result through the server's log4j logger, and turns the model's checked
 * instrument exceptions into an RBRXmlRpcException with a FATAL, ERROR or WARNING severity. init
 * must run before any other call, because every forwarding method dereferences the model field.
 * Setters return the Integer 0 on success and report failure only by exception; incoming maps
 * become LoggerDescription objects, outgoing calibrations become Double arrays, and incoming
 * Object arrays are rebuilt into calibrations. Most methods are synchronized on the instance and
 * run one at a time, but several are not, among them most factory-gated methods and the battery
 * and memory estimates; factory-gated methods first ask the model's isFactoryMode and throw FATAL
 * outside factory mode.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationEpisodeDoesNoteExistException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationFailedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNoAnswerException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrSettingFailedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.common.exceptions.RBRXmlRpcException;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class RBRLoggerExposedMethods {

    /**
     * Server-wide log4j logger, fetched once per instance. Each message string is concatenated
     * before the logging call, even when that level is switched off, except in the later methods
     * that test isDebugEnabled first.
     */
    private Logger debugLogger = Log4JLogger.getServerLogger();
    /**
     * Model that every forwarding method calls. It stays null until init runs, so any call made
     * before then fails with a NullPointerException rather than an RBRXmlRpcException.
     */
    private ServerLoggerModel rbrinstrument;

    /**
     * Stores the model without any check, so passing null behaves as if init had never been
     * called. A second call replaces the model, and because this assignment is not synchronized it
     * does not wait for a synchronized method that is already running.
     */
    public void init(ServerLoggerModel instr) {
        rbrinstrument = instr;
    }

    //-----------------------------------------------------------------------
    // Identification, Equipment Configuration, and State
    //-----------------------------------------------------------------------
    public synchronized String getModel() {
        String model = rbrinstrument.getModel();
        debugLogger.debug("getModel(): " + model);
        return model;
    }

    public synchronized String getSerialID() {
        String serialid = rbrinstrument.getSerialID();
        debugLogger.debug("getSerialNumber(): " + serialid);
        return serialid;
    }

    public synchronized Double getFirmwareVersion() throws XmlRpcException {
        Double fwVer = rbrinstrument.getFirmwareVersion();
        debugLogger.debug("getFirmwareVersion(): " + fwVer);
        return fwVer;
    }

    public synchronized Boolean isDeveloperVersion() throws XmlRpcException {
        return rbrinstrument.isDeveloperVersion();
    }

    public synchronized Boolean isSupported() {
        Boolean isSupported = rbrinstrument.isSupported();
        debugLogger.debug("isSupported: " + isSupported);
        return isSupported;
    }

    public synchronized Boolean isMS310() {
        Boolean ms310 = rbrinstrument.isMS310();
        debugLogger.debug("isMS310: " + ms310);
        return (ms310);
    }

    /**
     * This form asks the model for the connected instrument's own minimum period. The overload
     * below works from a caller-supplied description instead, so it can answer for a configuration
     * that has not been sent to the instrument yet.
     */
    public synchronized Integer getMinimumIntegerSamplingPeriod() throws XmlRpcException {
        Integer minIntSamplingPeriod = rbrinstrument.getMinimumIntegerSamplingPeriod();
        debugLogger.debug("getMinimumIntegerSamplingPeriod(): " + minIntSamplingPeriod);
        return (minIntSamplingPeriod);
    }

    /**
     * Converts the caller's map into a LoggerDescription and asks the model whether that
     * configuration needs the power kept on. An invalid description becomes a FATAL
     * RBRXmlRpcException. Unlike the neighbouring queries, this method is not synchronized.
     */
    public Boolean isPowerAlwaysOnRequired(Map<String, Object> description) throws RBRXmlRpcException {
        Boolean Bool = null;
        try {
            // The map must be a HashMap at runtime. Any other Map implementation fails this cast
            // with a ClassCastException, which is not among the converted exceptions. The same
            // rule holds for every method below that takes a description map.
            LoggerDescription ld = new LoggerDescription((HashMap<String, Object>) description);
            Bool = rbrinstrument.isPowerAlwaysOnRequired(ld);
            return (Bool);
        } catch (InvalidDescriptionException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        }
    }

    /**
     * Uses the same map-to-description conversion as isPowerAlwaysOnRequired but is synchronized.
     * An invalid description and an argument the model rejects as illegal are both reported as
     * FATAL.
     */
    public synchronized Integer getMinimumIntegerSamplingPeriod(Map<String, Object> description) throws XmlRpcException {
        Integer prd = null;
        try {
            LoggerDescription ld = new LoggerDescription((HashMap<String, Object>) description);
            prd = rbrinstrument.getMinimumIntegerSamplingPeriod(ld);
            debugLogger.debug("getMinimumIntegerSamplingPeriod(InstrumentDescription id): " + prd);
            return (prd);
        } catch (InvalidDescriptionException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        } catch (RBRIllegalArgumentException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        }
    }

    /**
     * Returns the model's array unchanged. The debug line prints the array's identity string
     * rather than its elements, because Java arrays do not override toString.
     */
    public synchronized Double[] getAvailableSubSecondSamplingPeriods() throws XmlRpcException {
        Double[] availableSubSecondSamplingPeriods = rbrinstrument.getAvailableSubSecondSamplingPeriods();
        debugLogger.debug("getAvailableSubSecondSamplingPeriods(): " + availableSubSecondSamplingPeriods);
        return (availableSubSecondSamplingPeriods);
    }

    /**
     * Any InstrCommException from the model becomes FATAL. This method has no separate busy case,
     * unlike getBatteryVoltage, which splits a busy link off as ERROR.
     */
    public synchronized Integer getFactoryDefaultConnectionSpeed() throws XmlRpcException {
        Integer baud = null;
        try {
            baud = rbrinstrument.getFactoryDefaultConnectionSpeed();
            debugLogger.debug("getFactoryDefaultConnectionSpeed(): " + baud);
            return baud;
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        }
    }

    /**
     * Not synchronized. It catches every Exception, runtime ones included, so even a
     * NullPointerException raised inside the model reaches the caller as a FATAL
     * RBRXmlRpcException. That exception carries the original message, which may be null.
     */
    public Integer getInstrumentSampleLatency() throws XmlRpcException {

        Integer instSampleDelay = null;
        try {
            instSampleDelay = rbrinstrument.getInstrumentSampleLatency();
            debugLogger.debug("getInstrumentSampleLatency(): " + instSampleDelay);
            return (instSampleDelay);
        } catch (Exception e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, e.getMessage());
        }
    }

    public synchronized Boolean hasBatteryVoltage() {
        Boolean hasBV = rbrinstrument.hasBatteryVoltage();
        debugLogger.debug("hasBatteryVoltage: " + hasBV);
        return hasBV;
    }

    public synchronized Boolean hasExternalPowerConnector() {
        Boolean hasEP = rbrinstrument.hasExternalPowerConnector();
        debugLogger.debug("hasExternalPowerConnector: " + hasEP);
        return hasEP;
    }

    /**
     * Has three failure outcomes besides success. A busy link gives ERROR, any other communication
     * failure gives FATAL, and an instrument without the battery capability gives WARNING, the
     * mildest level. The debug line is written only after a value has been read.
     */
    public synchronized Integer getBatteryVoltage() throws XmlRpcException {
        Integer batteryVoltage = null;
        try {
            batteryVoltage = rbrinstrument.getBatteryVoltage();
        } catch (InstrCommBusyException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, e.getMessage());
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.WARNING, capEx.getMessage());
        }
        debugLogger.debug("getBatteryVoltage(): " + batteryVoltage);
        return batteryVoltage;
    }

    /**
     * Uses the same busy-versus-other split as getBatteryVoltage. The state text is logged and
     * returned exactly as the model gives it.
     */
    public synchronized String getInstrumentStateString() throws XmlRpcException {
        String sStateStr = null;
        try {
            sStateStr = rbrinstrument.getInstrumentStateString();
        } catch (InstrCommBusyException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, e.getMessage());
        }
        debugLogger.debug("getInstrumentStateString(): " + sStateStr);
        return sStateStr;
    }

    /**
     * Not synchronized and not logged, unlike the other state queries in this group. Only
     * communication failures are converted, to FATAL.
     */
    public String getInstrumentIDString() throws XmlRpcException {

        try {
            String s = rbrinstrument.getInstrumentIDString();
            // Drops the last character of the model's reply, then deletes every NUL character that
            // remains. For example, "abc\0d;" first becomes "abc\0d" and then "abcd". An empty
            // reply makes substring(0, -1) throw StringIndexOutOfBoundsException, and a null reply
            // throws NullPointerException; neither is converted.
            return (s.substring(0, s.length() - 1).replace("\0", ""));
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, e.getMessage());
        }
    }

    /**
     * Final and unsynchronized. A missing capability and any communication failure both come back
     * as ERROR here, never FATAL.
     */
    public final Double getMinimumWinVersionRequired() throws XmlRpcException {
        Double minWinVerReq = null;
        try {
            minWinVerReq = rbrinstrument.getMinimumWinVersionRequired();
            return (minWinVerReq);
        } catch (InstrCapabilityUnsupportedException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
    }

    /**
     * Needs no exception mapping, so a caller can ask it before calling
     * getMinimumWinVersionRequired, which reports an unsupported instrument as an ERROR.
     */
    public final Boolean hasMinimumWinVersionRequired() throws XmlRpcException {
        Boolean hasMinWinVerReq = null;
        hasMinWinVerReq = rbrinstrument.hasMinimumWinVersionRequired();
        return (hasMinWinVerReq);
    }

    public synchronized Integer getInstrumentStateValue() throws XmlRpcException {
        Integer state = null;
        try {
            // shortValue keeps only the low 16 bits, sign-extended, before the value is widened
            // back to int. A model value of 5 stays 5, while 32769 (0x8001) becomes -32767. A null
            // from the model throws NullPointerException here, before any conversion happens.
            state = (int) rbrinstrument.getInstrumentStateValue().shortValue();
        } catch (InstrCommBusyException ce) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ce.getMessage());
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, e.getMessage());
        }
        // Logged at trace level, below the debug level most methods use, like getTime and
        // getTimeTillSleep.
        debugLogger.trace("getInstrumentStateValue(): " + state);
        return state;
    }

    public synchronized Object[] getInstrumentChannels() throws XmlRpcException {
        Object[] chs = null;
        chs = rbrinstrument.getInstrumentChannels();
        debugLogger.debug("getInstrumentChannels(): " + chs);
        return chs;
    }

    public Boolean hasAutoranging() {
        return rbrinstrument.hasAutoranging();
    }

    /**
     * The autoranging getters pass the channel index ndx straight to the model and unwrap the
     * Integer result with intValue, so a null result throws NullPointerException. A missing
     * capability becomes ERROR. None of the autoranging methods is synchronized, so they can run
     * while a synchronized method is busy with the model.
     */
    public int getAutoRangingFixedgain(int ndx) throws RBRXmlRpcException {
        Integer fixedgain = null;
        try {
            fixedgain = rbrinstrument.getAutoRangingFixedgain(ndx);
        } catch (InstrCapabilityUnsupportedException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return fixedgain.intValue();
    }

    /**
     * Same pattern as getAutoRangingFixedgain, for the gain switching mode of channel ndx,
     * including the NullPointerException on a null model result.
     */
    public int getAutoRangingGainSwitchingMode(int ndx) throws RBRXmlRpcException {
        Integer gainSwMode = null;
        try {
            gainSwMode = rbrinstrument.getAutoRangingGainSwitchingMode(ndx);
        } catch (InstrCapabilityUnsupportedException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return gainSwMode.intValue();
    }

    /**
     * Same pattern as getAutoRangingFixedgain, for the sensor type of channel ndx.
     */
    public int getAutoRangingSensorType(int ndx) throws RBRXmlRpcException {
        Integer sensorType = null;
        try {
            sensorType = rbrinstrument.getAutoRangingSensorType(ndx);
        } catch (InstrCapabilityUnsupportedException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return sensorType.intValue();
    }

    /**
     * The autoranging setters forward the index and value unchanged, with no range check here, and
     * return 0 once the model accepts them. Only a missing capability is converted, to ERROR.
     */
    public int setAutoRangingFixedgain(int ndx, int fixedgain) throws RBRXmlRpcException {
        try {
            rbrinstrument.setAutoRangingFixedgain(ndx, fixedgain);
        } catch (InstrCapabilityUnsupportedException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

    public int setAutoRangingGainSwitchingMode(int ndx, int gainSwMode) throws RBRXmlRpcException {
        try {
            rbrinstrument.setAutoRangingGainSwitchingMode(ndx, gainSwMode);
        } catch (InstrCapabilityUnsupportedException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

    public int setAutoRangingSensorType(int ndx, int sensorType) throws RBRXmlRpcException {
        try {
            rbrinstrument.setAutoRangingSensorType(ndx, sensorType);
        } catch (InstrCapabilityUnsupportedException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

    //-----------------------------------------------------------------------
    // Connection State, Context, and Attributes
    //-----------------------------------------------------------------------

    public synchronized Integer getConnectionSpeed() {
        Integer baud = rbrinstrument.getConnectionSpeed();
        debugLogger.debug("getConnectionSpeed(): " + baud);
        return baud;
    }

    /**
     * An illegal speed, a communication failure and a setting the instrument did not accept all
     * become ERROR. None is FATAL here, whereas setLoggingSamplingPeriod reports a communication
     * failure as FATAL.
     */
    public synchronized Integer setConnectionSpeed(Integer baud) throws RBRXmlRpcException {
        debugLogger.debug("getConnectionSpeed: " + baud);
        try {
            rbrinstrument.setConnectionSpeed(baud);
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrSettingFailedException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

    public synchronized Boolean isConnected() {
        Boolean connected = rbrinstrument.isConnected();
        debugLogger.debug("isConnected(): " + connected);
        return connected;
    }

    public synchronized boolean isPublic() {

        boolean state = rbrinstrument.isPublic();
        debugLogger.debug("isPublic(): " + state);
        return state;
    }

    public synchronized boolean isConnectedViaNetwork() {

        boolean state = rbrinstrument.isConnectedViaNetwork();
        debugLogger.debug("isConnectedViaNetwork(): " + state);
        return state;
    }

    public synchronized boolean isKeptAwake() {
        boolean state = rbrinstrument.isKeptAwake();
        debugLogger.debug("isKeptAwake(): " + state);
        return state;
    }

    /**
     * Logged at trace level. The method returns a primitive int, so the caller never receives null
     * from it.
     */
    public synchronized int getTimeTillSleep() {
        int state = rbrinstrument.getTimeTillSleep();
        debugLogger.trace("getTimeTillSleep(): " + state);
        return state;
    }

    //-----------------------------------------------------------------------
    // Instrument Clock
    //-----------------------------------------------------------------------

    public synchronized Date getTime() throws XmlRpcException {
        // Only InstrCommNoAnswerException is caught, and it becomes FATAL. Any other failure from
        // the model reaches the caller in its own form, because nothing else is caught.
        Date date = null;
        try {
            date = rbrinstrument.getTime();
        } catch (InstrCommNoAnswerException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        }
        debugLogger.trace("getTime: " + date);
        return date;
    }

    /**
     * A busy link gives ERROR, a date the model rejects as illegal gives WARNING, and any other
     * communication failure gives FATAL. The Date goes to the model exactly as received, with no
     * time-zone adjustment in this method.
     */
    public synchronized Integer setTime(Date dte) throws XmlRpcException {
        debugLogger.debug("setTime(): " + dte);
        try {
            rbrinstrument.setTime(dte);
        } catch (InstrCommBusyException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (RBRIllegalArgumentException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.WARNING, ex.getMessage());
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        }

        return 0;
    }

    //-----------------------------------------------------------------------
    // Data Acquisition via Streaming (optional)
    //-----------------------------------------------------------------------

    public synchronized boolean hasStreaming() {
        boolean hasStreaming = rbrinstrument.hasStreaming();
        debugLogger.debug("hasStreaming(): " + hasStreaming);
        return hasStreaming;
    }

    public synchronized boolean isStreaming() throws XmlRpcException {
        boolean isStreaming = rbrinstrument.isStreaming();
        debugLogger.debug("isStreaming(): " + isStreaming);
        return isStreaming;
    }

    /**
     * The realtime getters in this group are unsynchronized. Each returns the model's primitive
     * boolean boxed as a Boolean; the explicit cast is ordinary autoboxing.
     */
    public Boolean isSerialDuringRealtimeEnabled() throws XmlRpcException {

        boolean b = rbrinstrument.isSerialDuringRealtimeEnabled();
        debugLogger.debug("isSerialDuringRealtimeEnabled(): " + b);
        return (Boolean) b;
    }

    public Boolean isBatteryVoltageDuringRealtimeEnabled() throws XmlRpcException {

        boolean isBatVdRealTimeEn = rbrinstrument.isBatteryVoltageDuringRealtimeEnabled();
        debugLogger.debug("isBatteryVoltageDuringRealtimeEnabled(): " + isBatVdRealTimeEn);
        return (Boolean) isBatVdRealTimeEn;
    }

    public Boolean hasBatteryVoltageDuringRealtime() throws XmlRpcException {

        boolean bl = rbrinstrument.hasBatteryVoltageDuringRealtime();
        debugLogger.debug("hasBatteryVoltageDuringRealtime(): " + bl);
        return (Boolean) bl;
    }

    public Boolean hasSerialDuringRealtime() throws XmlRpcException {

        boolean bl = rbrinstrument.hasSerialDuringRealtime();
        debugLogger.debug("hasSerialDuringRealtime(): " + bl);
        return (Boolean) bl;
    }

    /**
     * The log line calls toString on the argument first, so a null argument throws
     * NullPointerException before the model is reached. Only a missing capability is converted, to
     * ERROR. Unlike the primitive-boolean overload near the end of the class, this overload has no
     * factory-mode check.
     */
    public Integer setSerialDuringRealtimeEnabled(Boolean serialDuringRealtime) throws XmlRpcException {
        debugLogger.debug("setSerialDuringRealtimeEnabled: " + serialDuringRealtime.toString());
        try {
            rbrinstrument.setSerialDuringRealtimeEnabled(serialDuringRealtime);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        return 0;
    }

    /**
     * Same shape as setSerialDuringRealtimeEnabled(Boolean): a null argument fails in the log
     * line, only a missing capability is converted, and there is no factory-mode check, unlike its
     * primitive-boolean overload further down.
     */
    public Integer setBatteryVoltageDuringRealtimeEnabled(Boolean batVolDuringRealtime) throws XmlRpcException {
        debugLogger.debug("setBatteryVoltageDuringRealtimeEnabled: " + batVolDuringRealtime.toString());
        try {
            rbrinstrument.setBatteryVoltageDuringRealtimeEnabled(batVolDuringRealtime);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        return 0;
    }
    
    /**
     * Logs at info level and converts nothing, returning 0 as soon as the model's call returns.
     */
    public Integer clearStreamingBuffer() throws XmlRpcException {
        debugLogger.info("clearing the streaming buffer");
        rbrinstrument.clearStreamingBuffer();
        return 0;
    }

    public synchronized boolean isSimulated() {
        return rbrinstrument.isSimulated();
    }

    public synchronized boolean isCurrentlyStreaming() throws XmlRpcException {
        return rbrinstrument.isCurrentlyStreaming();
    }

    /**
     * b is passed through both to enable and to disable streaming. A busy link and a missing
     * capability give ERROR, and any other communication failure gives FATAL.
     */
    public synchronized Integer setStreamingEnabled(boolean b) throws XmlRpcException {
        debugLogger.debug("enableStreaming");
        try {
            rbrinstrument.setStreamingEnabled(b);
        } catch (InstrCommBusyException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        } catch (InstrCapabilityUnsupportedException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        }
        return 0;
    }

    /**
     * The baud value goes to the model without a check here. A missing capability or an illegal
     * rate becomes ERROR, and no communication exception is caught in this method.
     */
    public synchronized Integer setStreamingBaud(Integer baud) throws XmlRpcException {
        debugLogger.debug("setStreamingBaud(): " + baud + " Baud");
        try {
            rbrinstrument.setStreamingBaud(baud);
        } catch (InstrCapabilityUnsupportedException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        return 0;
    }

    /**
     * Final and synchronized. Every InstrCommException becomes ERROR, and the value is returned
     * without being logged.
     */
    public final synchronized Integer getStreamingBaud() throws XmlRpcException {
        debugLogger.debug("getStreamingBaud()");
        try {
            return rbrinstrument.getStreamingBaud();
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
    }

    public Object[] getStreamedData(String timestamp) throws XmlRpcException {
        // The timestamp arrives as decimal text and is parsed with Long.parseLong twice, once for
        // the trace line and once for the call. Because the trace string is built first, text that
        // is not a valid long throws NumberFormatException at the log line, before the model is
        // reached. That exception is not converted.
        debugLogger.trace("getStreamedData: " + timestamp + ":" + Long.parseLong(timestamp));
        return rbrinstrument.getStreamedData(Long.parseLong(timestamp));
    }

    /**
     * Same parsing and NumberFormatException behaviour as getStreamedData(String), but reads
     * wave-burst samples.
     */
    public Object[] getStreamedWaveBurstData(String timestamp) throws XmlRpcException {
        debugLogger.trace("getStreamedWaveBurstData: " + timestamp + ":" + Long.parseLong(timestamp));
        return rbrinstrument.getStreamedWaveBurstData(Long.parseLong(timestamp));
    }

    /**
     * Passes null as the since argument. The model decides what null selects, exactly as it does
     * when a caller passes null to the overload below.
     */
    public Object[] getStreamedBatteryVoltages() {
        return rbrinstrument.getStreamedBatteryVoltages(null);
    }

    public Object[] getStreamedBatteryVoltages(Long since) throws XmlRpcException {
        return rbrinstrument.getStreamedBatteryVoltages(since);
    }

    /**
     * No-argument form of getStreamedData. It passes null where the String overload passes a
     * parsed timestamp, so it cannot throw NumberFormatException.
     */
    public Object[] getStreamedData() {
        return rbrinstrument.getStreamedData(null);
    }

    /**
     * An unsynchronized estimate built from a description map, with the same HashMap cast rule as
     * isPowerAlwaysOnRequired. An invalid description is ERROR here, not FATAL as it is in that
     * method.
     */
    public Double getEstimatedBatteryUsagePercent(Map<String, Object> description) throws XmlRpcException {
        Double batUP = null;
        try {
            LoggerDescription ld = new LoggerDescription((HashMap<String, Object>) description);
            batUP = rbrinstrument.getEstimatedBatteryUsagePercent(ld);
        } catch (InvalidDescriptionException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        debugLogger.debug("getEstimatedBatteryUsage: " + batUP);
        return batUP;
    }

    /**
     * Same conversion and ERROR mapping as getEstimatedBatteryUsagePercent. The value is logged
     * with an mAH suffix and otherwise returned as the model's number unchanged.
     */
    public Double getEstimatedBatteryUsageConsumption(Map<String, Object> description) throws XmlRpcException {
        Double wt = null;
        try {
            LoggerDescription ld = new LoggerDescription((HashMap<String, Object>) description);
            wt = rbrinstrument.getEstimatedBatteryUsageConsumption(ld);
        } catch (InvalidDescriptionException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }

        debugLogger.debug("getEstimatedBatteryUsage: " + wt + "mAH");
        return wt;
    }

    /**
     * Third estimate in this group, with the same unsynchronized conversion and the same ERROR
     * mapping for an invalid description.
     */
    public Double getEstimatedMemoryUsage(Map<String, Object> description) throws XmlRpcException {
        Double mu = null;
        try {
            LoggerDescription ld = new LoggerDescription((HashMap<String, Object>) description);
            mu = rbrinstrument.getEstimatedMemoryUsage(ld);
        } catch (InvalidDescriptionException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }

        debugLogger.debug("getEstimatedMemoryUsage(: " + mu);
        return mu;
    }

    //-----------------------------------------------------------------------
    // Instrument Logging Controls
    //-----------------------------------------------------------------------

    public synchronized Integer setLoggingEnabled(boolean enable) throws XmlRpcException {
        // A busy link gives ERROR and any other communication failure gives FATAL. enable is
        // forwarded for both switching on and switching off.
        debugLogger.debug("setLoggingEnabled(" + enable + ")");
        try {
            rbrinstrument.setLoggingEnabled(enable);
        } catch (InstrCommBusyException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, e.getMessage());
        }
        return 0;
    }

    /**
     * Nothing is caught. The model's Boolean is returned as it is, without logging.
     */
    public synchronized Boolean getLoggingEnabled() throws XmlRpcException {
        return rbrinstrument.getLoggingEnabled();
    }

    /**
     * Any communication failure, busy or not, becomes ERROR here. The matching setter instead
     * splits a busy link as ERROR from other failures as FATAL.
     */
    public synchronized Date getLoggingStartTime() throws XmlRpcException {
        Date logStart;
        try {
            logStart = rbrinstrument.getLoggingStartTime();
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        debugLogger.debug("getLoggingStartTime(): " + logStart);
        return logStart;
    }

    public synchronized Integer setLoggingStartTime(Date starttime) throws XmlRpcException {
        debugLogger.debug("setLoggingStartTime(starttime): " + starttime);
        try {
            rbrinstrument.setLoggingStartTime(starttime);
        } catch (InstrCommBusyException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, e.getMessage());
        }
        return 0;
    }

    /**
     * Same ERROR-only mapping as getLoggingStartTime, for the end time.
     */
    public synchronized Date getLoggingEndTime() throws XmlRpcException {
        Date logEnd;
        try {
            logEnd = rbrinstrument.getLoggingEndTime();
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        debugLogger.debug("getLoggingEndTime(): " + logEnd);
        return logEnd;
    }

    /**
     * Same busy-versus-FATAL split as setLoggingStartTime. The Date is passed on exactly as
     * received.
     */
    public synchronized Integer setLoggingEndTime(Date endtime) throws XmlRpcException {
        debugLogger.debug("setLoggingEndTime(endtime): " + endtime);
        try {
            rbrinstrument.setLoggingEndTime(endtime);
        } catch (InstrCommBusyException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, e.getMessage());
        }
        return 0;
    }

    /**
     * Same ERROR-only communication mapping as the logging time getters.
     */
    public synchronized Integer getLoggingSamplingPeriod() throws XmlRpcException {
        Integer samplingPeriod;
        try {
            samplingPeriod = rbrinstrument.getLoggingSamplingPeriod();
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        debugLogger.debug("getLoggingSamplingPeriod(): " + samplingPeriod);
        return samplingPeriod;
    }

    /**
     * Logged at info level. A communication failure is FATAL, while an illegal period or a setting
     * the instrument refused is ERROR. Any range check on samplingperiod belongs to the model;
     * none happens here.
     */
    public synchronized Integer setLoggingSamplingPeriod(Integer samplingperiod) throws XmlRpcException {
        debugLogger.info("setLoggingSamplingPeriod(samplingperiod): " + samplingperiod);
        try {
            rbrinstrument.setLoggingSamplingPeriod(samplingperiod);
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrSettingFailedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }

        return 0;
    }

    //-----------------------------------------------------------------------
    // Averaging Controls and Attributes
    //-----------------------------------------------------------------------

    public synchronized Integer setAveragingEnabled(Boolean enabled) throws XmlRpcException {
        // Any InstrCapabilityException becomes ERROR and any communication failure FATAL. A null
        // enabled reaches the model, because the log line only concatenates it, which prints
        // "null" instead of throwing.
        debugLogger.info("setAveragingEnabled(boolean status): " + enabled);
        try {
            rbrinstrument.setAveragingEnabled(enabled);
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        } catch (InstrCapabilityException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

    /**
     * Communication failure is FATAL. The primitive return means the caller always receives true
     * or false.
     */
    public synchronized boolean isAveragingEnabled() throws XmlRpcException {
        boolean status;
        try {
            status = rbrinstrument.isAveragingEnabled();
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        }
        debugLogger.debug("isAveragingEnabled(): " + status);
        return status;
    }

    /**
     * Has five converted cases. A busy link, a missing capability, an illegal duration and any
     * other capability failure all give ERROR; only a communication failure that is not busy gives
     * FATAL. The duration is passed on in seconds, with no check here.
     */
    public synchronized Integer setAveragingDurationInSeconds(Integer PeriodSecs) throws XmlRpcException {
        debugLogger.info("setAveragingDurationInSeconds(Integer PeriodSecs): " + PeriodSecs);
        try {
            rbrinstrument.setAveragingDurationInSeconds(PeriodSecs);
        } catch (InstrCommBusyException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, capEx.getMessage());
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        catch (InstrCapabilityException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

    /**
     * Communication failures of every kind are ERROR here, unlike the setter, which makes the
     * non-busy ones FATAL.
     */
    public synchronized Integer getAveragingDurationInSeconds() throws XmlRpcException {
        Integer APrd;
        try {
            APrd = rbrinstrument.getAveragingDurationInSeconds();
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        debugLogger.debug("getAveragingDurationInSeconds(): " + APrd);
        return APrd;
    }

    /**
     * Returns the model's maximum averaging duration. This method does not compare it with the
     * value given to setAveragingDurationInSeconds.
     */
    public synchronized Integer getAveragingMaxDurationInSeconds() throws XmlRpcException {
        Integer maxPrd;
        try {
            maxPrd = rbrinstrument.getAveragingMaxDurationInSeconds();
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        debugLogger.debug("getAveragingMaxDurationInSeconds(): " + maxPrd);
        return maxPrd;
    }

    public synchronized boolean hasAveraging() throws XmlRpcException {
        boolean hasAvrg = rbrinstrument.hasAveraging();
        debugLogger.debug("hasAveraging(): " + hasAvrg);
        return hasAvrg;
    }

    //-----------------------------------------------------------------------
    // Sampling LED Controls
    //-----------------------------------------------------------------------

    public synchronized boolean hasSamplingLED() {
        boolean hasSamLed = rbrinstrument.hasSamplingLED();
        debugLogger.debug("hasSamplingLED(): " + hasSamLed);
        return hasSamLed;
    }

    public synchronized boolean isSamplingLEDEnabled() throws XmlRpcException {
        boolean isSamLedEnabled = rbrinstrument.isSamplingLEDEnabled();
        debugLogger.debug("isSamplingLEDEnabled(): " + isSamLedEnabled);
        return isSamLedEnabled;
    }

    /**
     * Only a missing LED capability is converted, to ERROR. enabled is a primitive, so null cannot
     * reach the model.
     */
    public synchronized Integer setSamplingLEDEnabled(boolean enabled) throws XmlRpcException {
        debugLogger.debug("setSamplingLEDEnabled: " + enabled);

        try {
            rbrinstrument.setSamplingLEDEnabled(enabled);
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, capEx.getMessage());
        }

        return 0;
    }

    //-----------------------------------------------------------------------
    // Profiling Controls and Attributes
    //-----------------------------------------------------------------------

    public synchronized boolean has6HzProfiling() throws XmlRpcException {
        boolean has = rbrinstrument.has6HzProfiling();
        debugLogger.debug("has6HzProfiling(): " + has);
        return has;
    }

    public synchronized boolean is6HzProfilingEnabled() throws XmlRpcException {
        boolean is6Hz = rbrinstrument.is6HzProfilingEnabled();
        debugLogger.debug("is6HzProfilingEnabled(): " + is6Hz);
        return is6Hz;
    }

    /**
     * The log line calls enabled.toString(), so a null argument throws NullPointerException before
     * the model is reached. A missing capability and any other capability failure both become
     * ERROR.
     */
    public synchronized Integer set6HzProfilingEnabled(Boolean enabled) throws XmlRpcException {
        debugLogger.debug("set6HzProfilingMode: " + enabled.toString());
        try {
            rbrinstrument.set6HzProfilingEnabled(enabled);
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, capEx.getMessage());
        } catch (InstrCapabilityException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

    //-----------------------------------------------------------------------
    // Engineering Units Controls and Attributes
    //-----------------------------------------------------------------------

    public synchronized boolean hasEngineeringUnitsOutput() {
        boolean has = rbrinstrument.hasEngineeringUnitsOutput();
        debugLogger.debug("hasEngineeringUnitsOutput(): " + has);
        return has;
    }

    /**
     * Unlike its neighbours, this method is not synchronized.
     */
    public boolean isEngineeringUnitsOutputEnabled() throws XmlRpcException {
        boolean isEngU = rbrinstrument.isEngineeringUnitsOutputEnabled();
        debugLogger.debug("isEngineeringUnitsOutputEnabled(): " + isEngU);
        return isEngU;
    }

    /**
     * Calls the model's setEngineeringUnitsOutputEnabled. A null argument fails in the log line,
     * and a missing capability and a communication failure both become ERROR.
     */
    public synchronized Integer setEngineeringUnitsEnabled(Boolean enabled) throws XmlRpcException {
        debugLogger.debug("setEngineeringUnitsOutput: " + enabled.toString());
        try {
            rbrinstrument.setEngineeringUnitsOutputEnabled(enabled);
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, capEx.getMessage());
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        return 0;
    }

    //-----------------------------------------------------------------------
    // Data Storage Inhibition Controls and Attributes
    //-----------------------------------------------------------------------

    public synchronized boolean hasInhibitDataStorage() throws XmlRpcException {
        boolean has = rbrinstrument.hasInhibitDataStorage();
        debugLogger.debug("hasInhibitDataStorage(): " + has);
        return has;
    }

    public synchronized boolean isInhibitDataStorageEnabled() throws XmlRpcException {
        boolean isInhDataSt = rbrinstrument.isInhibitDataStorageEnabled();
        debugLogger.debug("isInhibitDataStorageEnabled(): " + isInhDataSt);
        return isInhDataSt;
    }

    /**
     * A missing capability is only a WARNING here, whereas most setters in this class use ERROR
     * for it. A null argument fails in the log line.
     */
    public synchronized Integer setInhibitDataStorageEnabled(Boolean enabled) throws XmlRpcException {
        debugLogger.debug("setInhibitDataStorage: " + enabled.toString());
        try {
            rbrinstrument.setInhibitDataStorageEnabled(enabled);
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.WARNING, capEx.getMessage());
        }
        return 0;
    }

    //-----------------------------------------------------------------------
    // Thresholding Controls and Attributes
    //-----------------------------------------------------------------------

    public synchronized boolean hasThresholding() {
        boolean hasThresholding = rbrinstrument.hasThresholding();
        debugLogger.debug("hasThresholding(): " + hasThresholding);
        return hasThresholding;
    }

    public synchronized boolean isThresholdingEnabled() throws RBRXmlRpcException {
        debugLogger.info("\tgetCalibrationSettings");
//      Retrieve the instrument's calibration information first
        try {
            // The returned coefficient array is discarded. Java monitors are reentrant, so this
            // synchronized call on the same instance goes ahead inside the lock that this method
            // already holds.
            getCalibrationCoefficients();
            boolean streamThresholding = rbrinstrument.isThresholdingEnabled();
            debugLogger.debug("isThresholdingEnabled(): " + streamThresholding);
            return streamThresholding;
        } catch (XmlRpcException ex) {
            debugLogger.warn("Lost logger: " + ex.getMessage());
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        } catch (InstrCommException e) {
            debugLogger.warn("Lost logger: " + e.getMessage());
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
    }

    /**
     * Every converted case gives ERROR, including a busy link and a plain communication failure,
     * so the caller never sees FATAL from this call.
     */
    public synchronized Integer setThresholdingEnabled(boolean enabled) throws XmlRpcException {
        debugLogger.debug("setThresholdingEnabled(): " + enabled);
        try {
            rbrinstrument.setThresholdingEnabled(enabled);
        } catch (InstrCommBusyException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, capEx.getMessage());
        } catch (InstrCapabilityException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        } catch (RBRIllegalArgumentException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

    /**
     * The channel index goes to the model without a check here. Only a missing capability is
     * converted.
     */
    public synchronized Integer setThresholdingChannelIndex(Integer channelndx) throws XmlRpcException {
        debugLogger.debug("setThresholdingChannelIndex(): " + channelndx);
        try {
            rbrinstrument.setThresholdingChannelIndex(channelndx);
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, capEx.getMessage());
        }
        return 0;
    }

    public synchronized Integer getThresholdingChannelIndex() throws XmlRpcException {
        Integer channel;
        try {
            channel = rbrinstrument.getThresholdingChannelIndex();
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, capEx.getMessage());
        }
        debugLogger.debug("getThresholdingChannelIndex(): " + channel);
        return channel;
    }

    /**
     * A communication failure is FATAL here, although the threshold value and threshold sampling
     * setters report it as ERROR.
     */
    public synchronized Integer setThresholdingWhenGreaterThan(Boolean trueForGreaterThan) throws XmlRpcException {
        debugLogger.debug("setThresholdingWhenGreaterThan(): " + trueForGreaterThan);
        try {
            rbrinstrument.setThresholdingWhenGreaterThan(trueForGreaterThan);
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, capEx.getMessage());
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, e.getMessage());
        }
        return 0;
    }

    public synchronized Boolean getThresholdingWhenGreaterThan() throws XmlRpcException {
        Boolean trueForGreaterThan;
        try {
            trueForGreaterThan = rbrinstrument.getThresholdingWhenGreaterThan();
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, capEx.getMessage());
        }
        debugLogger.debug("getThresholdingWhenGreaterThan(): " + trueForGreaterThan);
        return trueForGreaterThan;
    }

    /**
     * Returns the valid range for the given channel as the model's Double array. The debug line
     * shows the array's identity rather than its bounds.
     */
    public synchronized Double[] getThresholdingValidRange(Integer channelndx) throws XmlRpcException {
        Double[] dleApp;
        try {
            dleApp = rbrinstrument.getThresholdingValidRange(channelndx);
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, capEx.getMessage());
        }
        debugLogger.debug("getThresholdingValidRange(Integer channelndx): " + dleApp);
        return dleApp;
    }

    /**
     * Besides a missing capability and a communication failure, an instrument that is not
     * calibrated is also converted; all three give ERROR. The value is passed on without a range
     * check here, so getThresholdingValidRange is the way to learn the limits.
     */
    public synchronized Integer setThresholdingValue(Double val) throws XmlRpcException {
        debugLogger.debug("setThresholdingValue(): " + val);
        try {
            rbrinstrument.setThresholdingValue(val);
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, capEx.getMessage());
        } catch (InstrNotCalibratedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        return 0;
    }

    public synchronized Double getThresholdingValue() throws XmlRpcException {
        Double threshold;
        try {
            threshold = rbrinstrument.getThresholdingValue();
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, capEx.getMessage());
        }
        debugLogger.debug("getThresholdingValue(): " + threshold);
        return threshold;
    }

    /**
     * A missing capability and an illegal period give WARNING, while a refused setting and a
     * communication failure give ERROR.
     */
    public synchronized Integer setThresholdingSamplingPeriod(Integer sampleperiod) throws XmlRpcException {
        debugLogger.debug("setThresholdingSamplingPeriod(): " + sampleperiod);
        try {
            rbrinstrument.setThresholdingSamplingPeriod(sampleperiod);
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.WARNING, capEx.getMessage());
        } catch (InstrSettingFailedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.WARNING, e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        return 0;
    }

    /**
     * A missing capability is WARNING, matching the setter, and a communication failure is ERROR.
     */
    public synchronized Integer getThresholdingSamplingPeriod() throws XmlRpcException {
        Integer prd = null;
        try {
            prd = rbrinstrument.getThresholdingSamplingPeriod();
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.WARNING, capEx.getMessage());
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        debugLogger.debug("getThresholdingSamplingPeriod(): " + prd);
        return prd;
    }

//-----------------------------------------------------------------------
// Hysteresis Controls and Attributes for Threshold Events
//-----------------------------------------------------------------------

    public synchronized boolean hasThresholdingHysteresis() {
        boolean hasTHyst = rbrinstrument.hasThresholdingHysteresis();
        debugLogger.debug("hasThresholdingHysteresis(): " + hasTHyst);
        return hasTHyst;
    }

    /**
     * isThHystEn starts as false but is returned only after the model call succeeds, because every
     * failure path throws. Capability, communication and illegal-argument failures all give ERROR.
     */
    public synchronized boolean isThresholdingHysteresisEnabled() throws XmlRpcException {
        boolean isThHystEn = false;
        try {
            isThHystEn = rbrinstrument.isThresholdingHysteresisEnabled();
        } catch (InstrCapabilityUnsupportedException cp) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, cp.getMessage());
        } catch (InstrCommException ce) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ce.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        debugLogger.debug("isThresholdingHysteresisEnabled(): " + isThHystEn);
        return isThHystEn;
    }

    /**
     * Same five-way mapping as setThresholdingEnabled: a busy link, a missing capability, any
     * other capability failure, an illegal argument and a communication failure all give ERROR.
     */
    public synchronized Integer setThresholdingHysteresisEnabled(boolean enabled) throws XmlRpcException {
        debugLogger.debug("setThresholdingHysteresisEnabled(): " + enabled);
        try {
            rbrinstrument.setThresholdingHysteresisEnabled(enabled);
        } catch (InstrCommBusyException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, capEx.getMessage());
        } catch (InstrCapabilityException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        } catch (RBRIllegalArgumentException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

    /**
     * The number of samples goes to the model without a check here. Every converted failure,
     * including a refused setting, gives ERROR.
     */
    public synchronized Integer setThresholdingHysteresisDurationInSamples(Integer numberofsamples) throws XmlRpcException {
        debugLogger.debug("setThresholdingHysteresisDurationInSamples(): " + numberofsamples);
        try {
            rbrinstrument.setThresholdingHysteresisDurationInSamples(numberofsamples);
        } catch (InstrCapabilityUnsupportedException cp) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, cp.getMessage());
        } catch (InstrSettingFailedException ce) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ce.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        return 0;
    }

    /**
     * Dur starts as null but is returned only after success. Capability, communication and
     * illegal-argument failures all give ERROR.
     */
    public synchronized Integer getThresholdingHysteresisDurationInSamples() throws XmlRpcException {
        Integer Dur = null;
        try {
            Dur = rbrinstrument.getThresholdingHysteresisDurationInSamples();
        } catch (InstrCapabilityUnsupportedException cp) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, cp.getMessage());
        } catch (InstrCommException ce) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ce.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        debugLogger.debug("getThresholdingHysteresisDurationInSamples(): " + Dur);
        return Dur;
    }

//-----------------------------------------------------------------------
// High Rate Sampling Controls and Attributes
//-----------------------------------------------------------------------

    public synchronized boolean hasHighRateSamplingFrequency() throws XmlRpcException {
        boolean hasHifreq = rbrinstrument.hasHighRateSamplingFrequency();
        debugLogger.debug("hasHighRateSamplingFrequency(): " + hasHifreq);
        return hasHifreq;
    }

    /**
     * A busy link, a missing capability, any other capability failure and an illegal frequency
     * give ERROR. Only a communication failure that is not busy gives FATAL.
     */
    public synchronized Integer setHighRateSamplingFrequency(Integer freq) throws XmlRpcException {
        debugLogger.debug("setHighRateSamplingFrequency: " + freq);
        try {
            rbrinstrument.setHighRateSamplingFrequency(freq);
        } catch (InstrCommBusyException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, capEx.getMessage());
        } catch (InstrCapabilityException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        return 0;
    }

    /**
     * Uses the same busy, capability and FATAL split as the setter, without the illegal-argument
     * case.
     */
    public synchronized Integer getHighRateSamplingFrequency() throws XmlRpcException {
        Integer ap = null;
        try {
            ap = rbrinstrument.getHighRateSamplingFrequency();
        } catch (InstrCommBusyException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCapabilityUnsupportedException capEx) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, capEx.getMessage());
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        }
        debugLogger.debug("getHighRateSamplingFrequency(): " + ap);
        return ap;
    }

//-----------------------------------------------------------------------
// Internal Memory Data Acquisition
//-----------------------------------------------------------------------

    public synchronized String getMemoryType() throws XmlRpcException {
        // Memory type, header length and capacity are returned with no exception mapping. The
        // used, free and stored counts below go through the busy-ERROR, other-FATAL mapping
        // instead.
        String type = rbrinstrument.getMemoryType();
        debugLogger.debug("getMemoryType(): " + type);
        return type;
    }

    public synchronized Integer getMemoryHeaderLength() throws XmlRpcException {
        Integer length = rbrinstrument.getMemoryHeaderLength();
        debugLogger.debug("getMemoryHeaderLength(): " + length);
        return length;
    }

    public synchronized Integer getMemoryCapacity() throws XmlRpcException {
        Integer capacity = rbrinstrument.getMemoryCapacity();
        debugLogger.debug("getMemoryCapacity(): " + capacity);
        return capacity;
    }

    /**
     * A busy link gives ERROR and any other communication failure gives FATAL, the same as
     * getMemoryFree and getMemorySamplesStored.
     */
    public synchronized Integer getMemoryUsed() throws XmlRpcException {
        Integer used = null;
        try {
            used = rbrinstrument.getMemoryUsed();
        } catch (InstrCommBusyException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, e.getMessage());
        }

        debugLogger.debug("getMemoryUsed: " + used);
        return used;
    }

    public synchronized Integer getMemoryFree() throws XmlRpcException {
        Integer f = null;
        try {
            f = rbrinstrument.getMemoryFree();
        } catch (InstrCommBusyException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        }
        debugLogger.debug("getMemoryFree: " + f);
        return f;
    }

    public synchronized Integer getMemorySamplesStored() throws XmlRpcException {
        Integer ap = null;
        try {
            ap = rbrinstrument.getMemorySamplesStored();
        } catch (InstrCommBusyException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        }
        debugLogger.debug("getMemorySamplesStored(): " + ap);
        return ap;
    }

//-----------------------------------------------------------------------------------
// Sampling
//-----------------------------------------------------------------------------------

    public synchronized Object[] getSampleSingleChannel(int channel) throws XmlRpcException {
        // channel goes to the model as given. A busy link and an uncalibrated instrument give
        // ERROR, any other communication failure gives FATAL, and the debug line shows only the
        // array's identity.
        Object[] result = null;
        try {
            result = rbrinstrument.getSampleSingleChannel(channel);
        } catch (InstrCommBusyException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, e.getMessage());
        } catch (InstrNotCalibratedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        debugLogger.debug("getSampleSingleChannel(channel): " + result);
        return result;
    }

    /**
     * Same mapping as getSampleSingleChannel, for a sample of every channel.
     */
    public synchronized Object[] getSampleAllChannels() throws XmlRpcException {
        Object[] result = null;
        try {
            result = rbrinstrument.getSampleAllChannels();
        } catch (InstrCommBusyException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, e.getMessage());
        } catch (InstrNotCalibratedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        debugLogger.debug("getSampleAllChannels(): " + result);
        return result;
    }

    /**
     * Unlike the live-sample methods above, a busy link here is only a WARNING. An uncalibrated
     * instrument stays ERROR and other communication failures stay FATAL, and the log line omits
     * the data.
     */
    public synchronized Object[] getCachedSampleAllChannels() throws XmlRpcException {
        Object[] result;
        try {
            result = rbrinstrument.getCachedSampleAllChannels();
        } catch (InstrCommBusyException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.WARNING, e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, e.getMessage());
        } catch (InstrNotCalibratedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        debugLogger.debug("getCachedSampleAllChannels()");
        return result;
    }

//-----------------------------------------------------------------------
// Memory Data Downloading
//-----------------------------------------------------------------------

    public synchronized Integer startDownload(boolean fullspeeddownload) throws XmlRpcException {
        // An empty memory and a busy link give ERROR, and other communication failures give FATAL.
        // The flag is appended to the log text without a separator.
        debugLogger.debug("startDownload()" + fullspeeddownload);
        try {
            rbrinstrument.startDownload(fullspeeddownload);
        } catch (InstrCommBusyException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        } catch (InstrMemoryEmptyException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

    /**
     * Only an empty memory is converted, to ERROR. No communication exception is caught here,
     * unlike in startDownload.
     */
    public synchronized Integer startDownloadFullMemory(boolean fullspeeddownload) throws XmlRpcException {
        debugLogger.debug("startDownloadFullMemory()" + fullspeeddownload);
        try {
            rbrinstrument.startDownloadFullMemory(fullspeeddownload);
        } catch (InstrMemoryEmptyException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

    /**
     * Converts nothing and returns 0 once the model's call returns.
     */
    public synchronized Integer stopDownload() {
        debugLogger.debug("stopDownload()");
        rbrinstrument.stopDownload();
        return 0;
    }

    public synchronized Double getDownloadProgress() throws XmlRpcException {
        try {
            Double d = rbrinstrument.getDownloadProgress();
            // The model's fraction is scaled by 100 and printed with two decimals and an English
            // decimal point, so 0.4567 is logged as "45.67". The format runs even when debug is
            // off, so a null d throws NullPointerException here on unboxing, before the value is
            // returned.
            debugLogger.debug("getDownloadProgress(): " + String.format(Locale.ENGLISH, "%02.02f", d * 100));
            return d;
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.WARNING, e.getMessage());
        }
    }

    /**
     * A communication failure is only a WARNING here, as in getDownloadProgress, and the model's
     * count is returned unchanged.
     */
    public synchronized Integer getDownloadSecondsRemaining() throws RBRXmlRpcException {
        Integer min;
        try {
            min = rbrinstrument.getDownloadSecondsRemaining();
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.WARNING, e.getMessage());
        }
        debugLogger.debug("getDownloadTimeRemaining(): " + min);
        return min;
    }

    /**
     * Returns the model's byte array unchanged. Nothing is caught, and only the call itself is
     * logged.
     */
    public synchronized byte[] transferDownload() throws XmlRpcException {
        debugLogger.debug("transferDownload()");
        return rbrinstrument.transferDownload();
    }

//-----------------------------------------------------------------------
// Calibration Coefficients
//-----------------------------------------------------------------------

    public synchronized Date getMostRecentCalibrationTime() throws XmlRpcException {
        Date d = rbrinstrument.getMostRecentCalibrationTime();
        debugLogger.trace("getMostRecentCalibrationTime: " + d);
        return d;
    }

    /**
     * A busy link gives ERROR, an uncalibrated instrument gives WARNING, and any other
     * communication failure gives FATAL. isThresholdingEnabled calls this method as well and
     * replaces whichever of these severities it throws with ERROR.
     */
    public synchronized Double[][] getCalibrationCoefficients() throws XmlRpcException {
        ICalibration[] calibrations;
        Double[][] coeff;
        try {
            calibrations = rbrinstrument.getCalibrationCoefficients();
        } catch (InstrCommBusyException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrNotCalibratedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.WARNING, e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, e.getMessage());
        }
        debugLogger.debug("getCalibrationCoefficients()");
        // Flattens each ICalibration to its coefficient array and keeps the index order.
        // Calibrations {c0, c1} become {c0.getCoefficients(), c1.getCoefficients()}, and rows may
        // differ in length. An empty input gives an empty result, and a null element throws
        // NullPointerException.
        coeff = new Double[calibrations.length][];
        for (int i = 0; i < calibrations.length; i++) {
            coeff[i] = ((ICalibration) calibrations[i]).getCoefficients();
        }

        return coeff;
    }

    /**
     * An uncalibrated instrument gives WARNING and any communication failure gives FATAL. This
     * method has no busy case.
     */
    public synchronized Object[] getCalibrationAllEpisode() throws XmlRpcException {
        Object[] episodes;
        Object[] episode;
        Object[] results;

        try {
            episodes = rbrinstrument.getCalibrationAllEpisode();
        } catch (InstrNotCalibratedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.WARNING, e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, e.getMessage());
        }
//      convert each episode for transport: the episode date, followed by
//      the coefficients of each channel
        results = new Object[episodes.length];
        for (int epi = 0; epi < episodes.length; epi++) {
            // Each episode must be an Object array whose slot 0 is passed on unchanged and whose
            // later slots are ICalibration objects. An empty episode makes the write to r[0] throw
            // ArrayIndexOutOfBoundsException, and any other element type in a later slot throws
            // ClassCastException.
            episode = (Object[]) episodes[epi];
            Object[] r = new Object[episode.length];
            r[0] = episode[0];      // propagate the episode date
            // Example: an episode {t, calA, calB} becomes {t, coefficients of calA, coefficients
            // of calB}, with every slot keeping its position.
            for (int chan = 1; chan < episode.length; chan++) {
                ICalibration tmpCal = (ICalibration) episode[chan];
                r[chan] = tmpCal.getCoefficients();
            }
            results[epi] = r;
        }
        debugLogger.debug("getCalibrationCoefficientsHistory(): " + episodes);
        return results;
    }

    /**
     * Communication failures become FATAL. InstrCalibrationEpisodeDoesNoteExistException is
     * declared in the throws clause and reaches the caller unconverted.
     */
    public synchronized Object[] getCalibrationEpisode(Integer episodeNumber)
            throws XmlRpcException, InstrCalibrationEpisodeDoesNoteExistException {
        Object[] episode;
        Object[] results;
        try {
            episode = rbrinstrument.getCalibrationEpisode(episodeNumber);
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        }
        debugLogger.debug("getCalibrationEpisode(): " + episode);
        results = new Object[episode.length];
        // Uses the same slot rule as getCalibrationAllEpisode: slot 0 is copied and slots from 1
        // are flattened, so an empty episode throws at this line.
        results[0] = episode[0];
        for (int chan = 1; chan < episode.length; chan++) {
            ICalibration tmpCal = (ICalibration) episode[chan];
            results[chan] = tmpCal.getCoefficients();
        }

        return results;
    }

    public synchronized Integer getCalibrationHistoryNumberOfEpisodes() throws XmlRpcException {
        Integer ap;
        try {
            ap = rbrinstrument.getCalibrationHistoryNumberOfEpisodes();
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        }
        debugLogger.debug("getNumberOfCalibrationEpisodes(): " + ap);
        return ap;
    }

    public synchronized Integer setCalibrationCoefficients(Object[] values) throws XmlRpcException {
        // values.length is read for the log line first, so a null argument throws
        // NullPointerException before any conversion.
        debugLogger.info("values:" + values.length);
        ICalibration[] cal = new ICalibration[values.length];

        for (int i = 0; i < cal.length; i++) {
            Object[] cc = (Object[]) (values[i]);
            // The entry's length picks the calibration type. More than four elements builds a
            // RinkoDisolvedOxygenCalibration from the first eight, so nine elements use only the
            // first eight. Four or fewer builds a GenericCalibration from the first four. Lengths
            // 5 to 7 and lengths under 4 throw ArrayIndexOutOfBoundsException, and a non-Double
            // element throws ClassCastException.
            if (cc.length > 4) {
                Double[] coeff = new Double[8];
                for (int j = 0; j < coeff.length; j++) {
                    coeff[j] = (Double) cc[j];
                }
                cal[i] = new RinkoDisolvedOxygenCalibration(coeff);
            } else {
                Double[] coeff = new Double[4];
                for (int j = 0; j < coeff.length; j++) {
                    coeff[j] = (Double) cc[j];
                }
                cal[i] = new GenericCalibration(coeff);
            }
        }
        // The model is called only after every entry has converted, so one malformed entry ends
        // the whole call before anything is sent.
        try {
            rbrinstrument.setCalibrationCoefficients(cal);
        } catch (InstrCommBusyException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, ex.getMessage());
        } catch (InstrCalibrationFailedException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

    /**
     * Converts nothing and returns 0 once the model's call returns.
     */
    public synchronized Integer eraseCalibrationMemory() {
        rbrinstrument.eraseCalibrationMemory();
        return 0;
    }

    /**
     * Returns the model's default coefficients for index i, unchanged and unconverted.
     */
    public synchronized Double[] getDefaultCalibrationCoefficients(int i) throws XmlRpcException {
        Double[] calt = rbrinstrument.getDefaultCalibrationCoefficients(i);
        debugLogger.debug("getDefaultCalibrationCoefficients(): " + calt);
        return calt;
    }

    /**
     * Flattens the defaults in the same order and with the same null behaviour as
     * getCalibrationCoefficients, but with no exception mapping.
     */
    public synchronized Double[][] getDefaultCalibrationCoefficients() throws XmlRpcException {
        ICalibration[] calibrations;
        Double[][] coeff;
        calibrations = rbrinstrument.getDefaultCalibrationCoefficients();
        debugLogger.debug("getCalibrationCoefficients()");
        coeff = new Double[calibrations.length][];
        for (int i = 0; i < calibrations.length; i++) {
            coeff[i] = ((ICalibration) calibrations[i]).getCoefficients();
        }

        return coeff;
    }

    public synchronized boolean isCalibrated() throws XmlRpcException {
        boolean isCal;
        try {
            isCal = rbrinstrument.isCalibrated();
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, e.getMessage());
        }
        debugLogger.debug("isCalibrated(): " + isCal);
        return isCal;
    }

    /**
     * Returns the model's Boolean array as it is. A communication failure becomes FATAL.
     */
    public synchronized Boolean[] isCalibrationRequired() throws XmlRpcException {
        try {
            return (rbrinstrument.isCalibrationRequired());
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, e.getMessage());
        }
    }

    public synchronized Boolean hasWaves() throws RBRXmlRpcException {
        boolean hasw = rbrinstrument.hasWaves();
        debugLogger.debug("hasWaves(): " + hasw);
        return hasw;
    }

    /**
     * Not synchronized. A communication failure becomes ERROR.
     */
    public Boolean isWavesEnabled() throws RBRXmlRpcException {
        Boolean waveEnabled;
        try {
            waveEnabled = rbrinstrument.isWavesEnabled();
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        debugLogger.debug("isWavesEnabled(): " + waveEnabled);
        return waveEnabled;
    }

    /**
     * Logs only after the model accepts the setting. A missing capability and a refused setting
     * both give ERROR, and the method is not synchronized.
     */
    public Integer setWavesEnabled(boolean enabled) throws RBRXmlRpcException {
        try {
            rbrinstrument.setWavesEnabled(enabled);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrSettingFailedException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        debugLogger.debug("setWavesEnabled(): " + enabled);
        return 0;
    }

    /**
     * The waves getters share one rule: only a missing capability is converted, to ERROR, and each
     * value is returned as the model gives it.
     */
    public synchronized Integer getWavesWaveSamplingPeriod() throws RBRXmlRpcException {
        Integer bmsp = null;
        try {
            bmsp = rbrinstrument.getWavesWaveSamplingPeriod();
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        debugLogger.debug("getWavesWaveSamplingPeriod(): " + bmsp);
        return bmsp;
    }

    public synchronized Integer getWavesWaveBurstLength() throws RBRXmlRpcException {
        Integer bl;
        try {
            bl = rbrinstrument.getWavesWaveBurstLength();
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        debugLogger.debug("getWavesWaveBurstLength(): " + bl);
        return bl;
    }

    public synchronized Double getWavesInstrumentHeight() throws RBRXmlRpcException {
        Double ap;
        try {
            ap = rbrinstrument.getWavesInstrumentHeight();
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        debugLogger.debug("getWavesInstrumentHeight(): " + ap);
        return ap;
    }

    public synchronized Integer getWavesTideWaveSamplingFrequency() throws RBRXmlRpcException {
        Integer freq;
        try {
            freq = rbrinstrument.getWavesTideWaveSamplingFrequency();
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        // Testing isDebugEnabled first keeps the message string from being built when debug is
        // off. The waves and channel methods in this part use this test, while most earlier
        // methods do not.
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("getWavesTideWaveSamplingFrequency(): " + freq);
        }
        return freq;
    }

    /**
     * Final and unsynchronized. The map is converted in its own try, so an invalid description
     * gives ERROR before the model is asked. An argument the model rejects is a second, separate
     * ERROR case.
     */
    public final Double[] getWavesEstimatedBandwidthFrequencies(Map<String, Object> description) throws RBRXmlRpcException {
        Double[] dl = null;
        LoggerDescription ld = null;
        try {
            // Uses the same HashMap cast rule as isPowerAlwaysOnRequired; a map of another class
            // throws ClassCastException here.
            ld = new LoggerDescription((HashMap<String, Object>) description);
        } catch (InvalidDescriptionException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        try {
            dl = rbrinstrument.getWavesEstimatedBandwidthFrequencies(ld);
        } catch (RBRIllegalArgumentException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        return dl;
    }

    /**
     * A refused height is only a WARNING, while a missing capability is ERROR. The height is
     * logged only after success.
     */
    public synchronized Integer setWavesInstrumentHeight(Double height) throws RBRXmlRpcException {
        try {
            rbrinstrument.setWavesInstrumentHeight(height);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrSettingFailedException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.WARNING, ex.getMessage());
        }
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("setWavesInstrumentHeight: " + height);
        }
        return 0;
    }

    /**
     * The burst length goes to the model without a check here. Only a missing capability is
     * converted.
     */
    public synchronized Integer setWavesWaveBurstLength(Integer wavelegth) throws RBRXmlRpcException {
        try {
            rbrinstrument.setWavesWaveBurstLength(wavelegth);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("setWavesWaveBurstLength: " + wavelegth);
        }
        return 0;
    }

    /**
     * burstperiod is sent to the model as the wave sampling period. An illegal value and a missing
     * capability both give ERROR.
     */
    public synchronized Integer setWavesWaveSamplingPeriod(Integer burstperiod) throws RBRXmlRpcException {
        try {
            rbrinstrument.setWavesWaveSamplingPeriod(burstperiod);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("setWavesWaveSamplingPeriod: " + burstperiod);
        }
        return 0;
    }

    /**
     * Only a missing capability is converted. The frequency is passed on unchanged.
     */
    public synchronized Integer setWavesTideWaveSamplingFrequency(Integer freq) throws RBRXmlRpcException {
        try {
            rbrinstrument.setWavesTideWaveSamplingFrequency(freq);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("setWavesTideWaveSamplingFrequency: " + freq);
        }
        return 0;
    }

    /**
     * Returns the channel's polarity text as the model gives it. Nothing is caught.
     */
    public synchronized String getChannelPolarity(Integer channel) {
        String pol = rbrinstrument.getChannelPolarity(channel);
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("getChannelPolarity(): " + pol);
        }
        return pol;
    }

    /**
     * This method and hasChannelRangeSwitching forward the channel unchanged and catch nothing.
     */
    public synchronized Boolean hasChannelExtendedDataRange(Integer channel) {
        Boolean hasExtendedDataRange = rbrinstrument.hasChannelExtendedDataRange(channel);
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("hasChannelExtendedDataRange: " + hasExtendedDataRange);
        }

        return hasExtendedDataRange;
    }

    public synchronized Boolean hasChannelRangeSwitching(Integer channel) {
        Boolean hasRangeSwitching = rbrinstrument.hasChannelRangeSwitching(channel);
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("hasChannelRangeSwitching: " + hasRangeSwitching);
        }

        return hasRangeSwitching;
    }

    /**
     * A communication failure gives ERROR, and the model's Boolean is returned as it is.
     */
    public synchronized Boolean hasCondCorrCoefficients() throws RBRXmlRpcException {
        Boolean hasCCCoef;
        try {
            hasCCCoef = rbrinstrument.hasCondCorrCoefficients();
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return hasCCCoef;
    }

    /**
     * A missing conductivity-correction capability is logged and becomes a WARNING. A
     * communication failure gives ERROR.
     */
    public synchronized Double[] getCondCorrCoefficients() throws RBRXmlRpcException {
        try {
            return rbrinstrument.getCondCorrCoefficients();
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        } catch (InstrCapabilityUnsupportedException ex) {
            debugLogger.debug("This instrument doesn't support conductivity correction");
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.WARNING, ex.getMessage());
        }
    }

    public synchronized Boolean supportsCondCorr() throws RBRXmlRpcException {
        return rbrinstrument.supportsCondCorr();
    }

    /**
     * Copies exactly the first four elements of cs into a Double array. With five elements the
     * fifth is ignored; with three, reading cs[3] throws ArrayIndexOutOfBoundsException; any
     * element that is not a Double throws ClassCastException. Neither runtime exception is
     * converted, and the method is not synchronized.
     */
    public Integer setCondCorrCoefficients(Object[] cs) throws RBRXmlRpcException {

        try {
            Double[] in = new Double[4];
            in[0] = (Double) cs[0];
            in[1] = (Double) cs[1];
            in[2] = (Double) cs[2];
            in[3] = (Double) cs[3];
            rbrinstrument.setCondCorrCoefficients(in);
        } catch (RBRIllegalArgumentException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCapabilityUnsupportedException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

    /**
     * Synchronized, while the power-always-on pair below is not. Only a missing capability is
     * converted, to ERROR.
     */
    public synchronized Boolean isAutoRunEnabled() throws RBRXmlRpcException {
        Boolean bool = null;
        try {
            bool = rbrinstrument.isAutoRunEnabled();
        } catch (InstrCapabilityUnsupportedException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return bool;
    }
    
    public Boolean isPowerAlwaysOnEnabled() throws RBRXmlRpcException {
        Boolean bool = null;
        try {
            bool = rbrinstrument.isPowerAlwaysOnEnabled();
        } catch (InstrCapabilityUnsupportedException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return bool;
    }
    
    /**
     * Calls the model's setAutomaticPowerOnEnabled, which is a separate method from
     * setPowerAlwaysOnEnabled below. Only a missing capability is converted.
     */
    public Integer setAutomaticPowerOnEnabled(boolean b) throws RBRXmlRpcException {
        try {
            rbrinstrument.setAutomaticPowerOnEnabled(b);
        } catch (InstrCapabilityUnsupportedException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

    /**
     * Catches every Exception, runtime ones included, and reports it as ERROR, whereas the
     * neighbouring setters convert only a missing capability.
     */
    public Integer setAutoRun(boolean b) throws RBRXmlRpcException {
        try {
            rbrinstrument.setAutoRun(b);
        } catch (Exception ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

    public Integer setPowerAlwaysOnEnabled(boolean b) throws RBRXmlRpcException {
        try {
            rbrinstrument.setPowerAlwaysOnEnabled(b);
        } catch (InstrCapabilityUnsupportedException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

//-----------------------------------------------------------------------
// Capability control
//-----------------------------------------------------------------------

    public synchronized boolean isCapableAveraging() {
        return false;
    }

    public synchronized void setCapableHysteresis(boolean b) throws RBRXmlRpcException {

    }

    public synchronized boolean isCapableHysteresis() {
        return false;
    }

    public synchronized void setCapableProfiling(boolean b) throws RBRXmlRpcException {

    }

    public synchronized boolean isCapableProfiling() {
        return false;
    }

    public synchronized void setCapableThresholding(boolean b) throws RBRXmlRpcException {

    }

    public synchronized boolean isCapableThresholding() {
        return false;
    }

    public synchronized void setCapableFrontEndComms(boolean b) throws RBRXmlRpcException {

    }

    public synchronized boolean isCapableFrontEndComms() {
        return false;
    }

    public synchronized void setCapableRealtime(boolean b) throws RBRXmlRpcException {

    }

    public synchronized boolean isCapableRealtime() {
        return false;
    }

    public synchronized void setCapableWaves(boolean b) throws RBRXmlRpcException {

    }

    public synchronized boolean isCapableWaves() {
        return false;
    }

    public synchronized void setCapableHFsampling(boolean b) throws RBRXmlRpcException {

    }

    public synchronized boolean isCapableHFsampling() {
        return false;
    }

    public synchronized void setCapableExtPower(boolean b) throws RBRXmlRpcException {

    }

    public synchronized boolean isCapableExtPower() {
        return false;
    }

    public synchronized void setCapableEngUnits(boolean b) throws RBRXmlRpcException {

    }

    public synchronized boolean isCapableEngUnits() {
        return false;
    }

    public synchronized void setCapableModemCtr(boolean b) throws RBRXmlRpcException {

    }

    public synchronized boolean isCapableModemCtr() {
        return false;
    }

    public synchronized void setCapableDiagnosticTests(boolean b) throws RBRXmlRpcException {

    }

    public synchronized boolean isCapableDiagnosticTests() {
        return false;
    }

    /**
     * Forwards b and returns 0. Nothing is caught.
     */
    public synchronized Integer setMasterModeEnabled(boolean b) {
        rbrinstrument.setMasterModeEnabled(b);
        return 0;
    }

    /**
     * Returns nothing, unlike most setters here, which return 0. An illegal serial number becomes
     * ERROR.
     */
    public synchronized void setSerialNumber(Integer serialN) throws RBRXmlRpcException {
        try {
            rbrinstrument.setSerialNumber(serialN);
        } catch (RBRIllegalArgumentException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
    }

    public synchronized void setModel(String name) throws RBRXmlRpcException {
        try {
            rbrinstrument.setModel(name);
        } catch (RBRIllegalArgumentException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
    }

    /**
     * Calls the model's configIDString. A communication failure and an illegal argument both give
     * ERROR.
     */
    public synchronized void configIDString() throws RBRXmlRpcException {
        try {
            rbrinstrument.configIDString();
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        } catch (RBRIllegalArgumentException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
    }

    /**
     * Has four converted cases, all ERROR: a missing capability, an I/O failure, an illegal
     * argument and any other communication failure. The debug line shows the array's identity.
     */
    public synchronized Integer[] getInstrumentAttachedModules() throws RBRXmlRpcException {
        Integer[] modnums = null;
        try {
            modnums = rbrinstrument.getInstrumentAttachedModules();
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCommIOException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        } catch (InstrCommException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        debugLogger.debug("getInstrumentAttachedModules(): " + modnums);
        return modnums;
    }

    public synchronized void setCapableAveraging(boolean b) throws RBRXmlRpcException {
        rbrinstrument.setCapableAveraging(b);
    }

//-----------------------------------------------------------------------------------------------
// Uman server aspects
//-----------------------------------------------------------------------------------------------  

    public Integer manualDisconnect() throws RBRXmlRpcException {

        // Returns 0 after the model's disconnect call. Nothing is caught, and the method is not
        // synchronized.
        this.rbrinstrument.manualDisconnect();
        return 0;
    }

    /**
     * metanum is turned into text by RBRUtilities.toHexStringLeadingZeros with a second argument
     * of 1 before it reaches the model. Any RBRIllegalArgumentException raised inside the try
     * becomes ERROR.
     */
    public Integer startMetaTableRetrieval(Integer metanum) throws RBRXmlRpcException {
        try {
            this.rbrinstrument.startMetaTableRetrieval(RBRUtilities.toHexStringLeadingZeros(metanum, 1));
        } catch (RBRIllegalArgumentException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

    public Boolean hasMetaTableActionCompleted() throws RBRXmlRpcException {
        return this.rbrinstrument.hasMetaTableActionCompleted();
    }

    public String getMetaTableStatus() throws RBRXmlRpcException {
        return this.rbrinstrument.getMetaTableStatus();
    }

    public String getMetaTable() throws RBRXmlRpcException {
        return this.rbrinstrument.getMetaTable();
    }

    /**
     * cont is passed on unchanged, and metanum gets the same text conversion as in
     * startMetaTableRetrieval.
     */
    public Integer startMetaTableStore(String cont, Integer metanum) throws RBRXmlRpcException {
        try {
            this.rbrinstrument.startMetaTableStore(cont, RBRUtilities.toHexStringLeadingZeros(metanum, 1));
        } catch (RBRIllegalArgumentException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

    /**
     * InstrCommException is declared in the throws clause, so a communication failure reaches the
     * caller unconverted. portID gets the same text conversion as metanum above.
     */
    public Integer startMetaTableSensorConfiguration(Integer portID) throws InstrCommException, RBRXmlRpcException {
        try {
            this.rbrinstrument.startMetaTableSensorConfiguration(RBRUtilities.toHexStringLeadingZeros(portID, 1));
        } catch (RBRIllegalArgumentException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        return 0;
    }

    public String getContainerKey() throws RBRXmlRpcException {
        return this.rbrinstrument.getContainerKey();
    }

    /**
     * The pump, chamber, valve and pump-control methods share one rule: any communication failure
     * becomes ERROR, and the Boolean argument, where there is one, is forwarded unchanged.
     */
    public Integer stopPump() throws RBRXmlRpcException {
        try {
            this.rbrinstrument.stopPump();
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        return 0;
    }

    public Integer fillChamber(Boolean pump) throws RBRXmlRpcException {
        try {
            this.rbrinstrument.fillChamber(pump);
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        return 0;
    }

    public Integer flushChamber(Boolean pump) throws RBRXmlRpcException {
        try {
            this.rbrinstrument.flushChamber(pump);
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        return 0;
    }

    public Integer enableMS310StandardSampleValve(Boolean valve) throws RBRXmlRpcException {
        try {
            this.rbrinstrument.enableMS310StandardSampleValve(valve);
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        return 0;
    }

    public Integer enableSoftwarePumpControl(Boolean pumpControl) throws RBRXmlRpcException {
        try {
            this.rbrinstrument.enableSoftwarePumpControl(pumpControl);
        } catch (InstrCommException e) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
        }
        return 0;
    }

    /**
     * Converts nothing and returns 0 as soon as the model's call returns.
     */
    public Integer startCalibrationExpiryCheck() throws RBRXmlRpcException {
        this.rbrinstrument.startCalibrationExpiryCheck();
        return 0;
    }

    public String getCalibrationExpiryCheckProgress() throws RBRXmlRpcException {
        // toString is applied to whatever the model returns, so a null result throws
        // NullPointerException, which is not converted.
        String ret = this.rbrinstrument.getCalibrationExpiryCheckProgress().toString();
        return ret;
    }

//-----------------------------------------------------------------------------------------------
// Factory aspects
//-----------------------------------------------------------------------------------------------  
    public Boolean factoryIsCapableFrontEndComms() throws RBRXmlRpcException {
        // The factoryIsCapable and factoryHasHysteresis queries in this part forward without a
        // factory-mode check, unlike the factorySet methods further down.
        return this.rbrinstrument.factoryIsCapableFrontEndComms();
    }

    public Integer getInstrumentSampleConversionDelay() throws RBRXmlRpcException {
        return this.rbrinstrument.getInstrumentSampleConversionDelay();
    }

    public Boolean factoryIsCapableBatteryReadout() throws RBRXmlRpcException {
        return (this.rbrinstrument.factoryIsCapableBatteryReadout());
    }

    public Boolean factoryIsCapableAveraging() throws RBRXmlRpcException {
        return (this.rbrinstrument.factoryIsCapableAveraging());
    }

    public Boolean factoryIsCapableProfiling() throws RBRXmlRpcException {
        return (this.rbrinstrument.factoryIsCapableProfiling());
    }

    public Boolean factoryIsCapableThresholding() throws RBRXmlRpcException {
        return (this.rbrinstrument.factoryIsCapableThresholding());
    }

    public Boolean factoryIsCapableHysteresis() throws RBRXmlRpcException {
        return (this.rbrinstrument.factoryIsCapableHysteresis());
    }

    public Boolean factoryIsCapableHFsampling() throws RBRXmlRpcException {
        return (this.rbrinstrument.factoryIsCapableHFsampling());
    }

    public Boolean factoryIsCapableWaves() throws RBRXmlRpcException {
        return (this.rbrinstrument.factoryIsCapableWaves());
    }

    public Boolean factoryIsCapableEngUnits() throws RBRXmlRpcException {
        return (this.rbrinstrument.factoryIsCapableEngUnits());
    }

    public Boolean factoryIsCapableModemCtr() throws RBRXmlRpcException {
        return (this.rbrinstrument.factoryIsCapableModemCtr());
    }

    public Boolean factoryIsCapablePuck() throws RBRXmlRpcException {
        return (this.rbrinstrument.factoryIsCapablePuck());
    }

    public Boolean factoryIsCapableMultiDropRS485() throws RBRXmlRpcException {
        return (this.rbrinstrument.factoryIsCapableMultiDropRS485());
    }

    public Boolean factoryIsCapableRealtime() throws RBRXmlRpcException {
        return (this.rbrinstrument.factoryIsCapableRealtime());
    }

    public Boolean factoryIsCapableExtPower() throws RBRXmlRpcException {
        return (this.rbrinstrument.factoryIsCapableExtPower());
    }

    public Boolean factoryHasHysteresis() throws RBRXmlRpcException {
        return (this.rbrinstrument.factoryHasHysteresis());
    }

    public Object[] getInstrumentChannelAddresses() throws RBRXmlRpcException {
        return (this.rbrinstrument.getInstrumentChannelAddresses());
    }

    /**
     * An I/O failure while opening the channel becomes ERROR.
     */
    public Integer factoryOpenFrontEndCommsChannel() throws RBRXmlRpcException {
        try {
            this.rbrinstrument.factoryOpenFrontEndCommsChannel();
        } catch (InstrCommIOException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        return 0;
    }

    /**
     * addr goes to the model as given. A null reply, reported as InstrCommNullReturnException,
     * becomes ERROR.
     */
    public String getFrontEndCard(int addr) throws RBRXmlRpcException {
        try {
            return (this.rbrinstrument.getFrontEndCard(addr));
        } catch (InstrCommNullReturnException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
    }

    public Integer factoryInterrogateFrontEndCards() throws RBRXmlRpcException {
        this.rbrinstrument.factoryInterrogateFrontEndCards();
        return 0;
    }

    public Integer factoryStopInterrogationOfFrontEndCards() throws RBRXmlRpcException {
        this.rbrinstrument.factoryStopInterrogationOfFrontEndCards();
        return 0;
    }

    public Boolean isFinishedFrontEndInterrogation() throws RBRXmlRpcException {
        return rbrinstrument.isFinishedFrontEndInterrogation();
    }

    /**
     * Uses the same null-reply mapping as getFrontEndCard.
     */
    public Object[] retrieveFrontEndCardDetails() throws RBRXmlRpcException {
        try {
            return (this.rbrinstrument.retrieveFrontEndCardDetails());
        } catch (InstrCommNullReturnException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
    }

    public Integer factoryGetCurrentPicInterrogationAddress() throws RBRXmlRpcException {
        return this.rbrinstrument.factoryGetCurrentPicInterrogationAddress();
    }

    public Integer setFSMOKToPing(boolean b) throws RBRXmlRpcException {
        this.rbrinstrument.setFSMOKToPing(b);
        return 0;
    }

    /**
     * Factory gate: the model's isFactoryMode is checked first, and outside factory mode the call
     * throws FATAL without touching the model. This method and most other gated ones are
     * unsynchronized, so the check and the action do not run under the instance lock that
     * switchToFactoryMode and switchToNormalMode take.
     */
    public Integer factorySetCapableProfiling(boolean v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetCapableProfiling(v);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factorySetCapableThresholding(boolean v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetCapableThresholding(v);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factorySetCapableAveraging(boolean v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetCapableAveraging(v);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factorySetCapableHysteresis(boolean v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetCapableHysteresis(v);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factorySetCapableHFsampling(boolean v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetCapableHFsampling(v);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factorySetCapableWaves(boolean v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetCapableWaves(v);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factorySetCapableEngUnits(boolean v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetCapableEngUnits(v);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factorySetCapableExtendedDataRange(boolean v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetCapableExtendedDataRange(v);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factorySetCapableModemCtr(boolean v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetCapableModemCtr(v);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factorySetCapableRealtime(boolean v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetCapableRealtime(v);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factorySetCapablePuck(boolean v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetCapablePuck(v);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factorySetCapableMultiDropRS485(boolean v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetCapableMultiDropRS485(v);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factorySetCapableExtPower(boolean v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetCapableExtPower(v);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    /**
     * This primitive-boolean overload requires factory mode, unlike the Boolean overload earlier
     * in the class. Which overload a remote call reaches depends on how the dispatcher matches the
     * argument type.
     */
    public Integer setBatteryVoltageDuringRealtimeEnabled(boolean v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            try {
                this.rbrinstrument.setBatteryVoltageDuringRealtimeEnabled(v);
            } catch (InstrCapabilityUnsupportedException ex) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
            }
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    /**
     * Factory-gated counterpart of setSerialDuringRealtimeEnabled(Boolean). Only a missing
     * capability is converted once the gate passes.
     */
    public Integer setSerialDuringRealtimeEnabled(boolean v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            try {
                this.rbrinstrument.setSerialDuringRealtimeEnabled(v);
            } catch (InstrCapabilityUnsupportedException ex) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
            }
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    /**
     * Gated. A missing capability and a communication failure both give ERROR.
     */
    public Integer factorySetEngineeringUnitsOutputEnabled(boolean v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            try {
                this.rbrinstrument.factorySetEngineeringUnitsOutputEnabled(v);
            } catch (InstrCapabilityUnsupportedException ex) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
            } catch (InstrCommException ex) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
            }
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    /**
     * Gated. It returns 0 after the model's reset and catches nothing.
     */
    public Integer resetStartCharacteristics() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.resetStartCharacteristics();
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    /**
     * Gated. An I/O failure gives ERROR.
     */
    public Integer setNewStartCharacteristics() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            try {
                this.rbrinstrument.setNewStartCharacteristics();
            } catch (InstrCommIOException ex) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
            }
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    /**
     * Gated. name is forwarded unchanged, and a communication failure and an illegal argument both
     * give ERROR.
     */
    public Integer configInstrumentIDString(String name) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            try {
                this.rbrinstrument.configInstrumentIDString(name);
            } catch (InstrCommException ex) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
            } catch (RBRIllegalArgumentException e) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
            }
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factorySetBasicConfigurationTable(Object[] v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {

            char[] vals = new char[v.length];
            for (int i = 0; i < vals.length; i++) {
                // Each element must be an Integer, and its int value is narrowed to a 16-bit char.
                // So 65 becomes char 65 and 65601 (65536 + 65) also becomes char 65. A non-Integer
                // element throws ClassCastException and a null element throws
                // NullPointerException, both after the gate has passed.
                vals[i] = (char) ((Integer) (v[i])).intValue();
            }

            this.rbrinstrument.factorySetBasicConfigurationTable(vals);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factorySetHasGenericSerial(Boolean v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetHasGenericSerial(v);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factorySetLoggerLatency(Integer v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetLoggerLatency(v);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factorySetLoggerConversionTime(Integer v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetLoggerConversionTime(v);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    /**
     * The factoryWrite table methods share one mapping after the gate: a communication failure and
     * an illegal argument both give ERROR.
     */
    public Integer factoryWriteConfigurationTable() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            try {
                this.rbrinstrument.factoryWriteConfigurationTable();
            } catch (InstrCommException ex) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
            } catch (RBRIllegalArgumentException e) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
            }
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factoryWriteAdvancedFeatureConfigTable() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            try {
                this.rbrinstrument.factoryWriteAdvancedFeatureConfigTable();
            } catch (InstrCommException ex) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
            } catch (RBRIllegalArgumentException e) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
            }
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factoryWriteSuppresstionMask() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            try {
                this.rbrinstrument.factoryWriteSuppresstionMask();
            } catch (InstrCommException ex) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
            } catch (RBRIllegalArgumentException e) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
            }
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factoryWriteExtendedConfigurationTable() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            try {
                this.rbrinstrument.factoryWriteExtendedConfigurationTable();
            } catch (InstrCommException ex) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
            } catch (RBRIllegalArgumentException e) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
            }
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer writeAutorangingInformation() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.writeAutorangingInformation();
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    /**
     * Gated counterpart of getFactoryDefaultConnectionSpeed. A communication failure, an illegal
     * speed and a refused setting all give ERROR.
     */
    public Integer setFactoryDefaultConnectionSpeed(Integer baud) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            try {
                this.rbrinstrument.setFactoryDefaultConnectionSpeed(baud);
            } catch (InstrCommException ex) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
            } catch (RBRIllegalArgumentException e) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
            } catch (InstrSettingFailedException ex) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
            }
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factorySetLoggerModemFrontPorch(Integer v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetLoggerModemFrontPorch(v);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factorySetLoggerModemBackPorch(Integer v) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetLoggerModemBackPorch(v);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    /**
     * Gated. active and sleep go to the model in that order, without a check.
     */
    public Integer factorySetModemDTRLevels(Integer active, Integer sleep) throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.factorySetModemDTRLevels(active, sleep);
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factoryWriteFactoryModemCtrl() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            try {
                this.rbrinstrument.factoryWriteFactoryModemCtrl();
            } catch (InstrCommException ex) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
            } catch (RBRIllegalArgumentException e) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
            }
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    /**
     * The factoryGet and factoryHas readers from here on are gated, unlike the factoryIsCapable
     * queries earlier, and return the model's value without conversion.
     */
    public Integer factoryGetAveragingLevel() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            return this.rbrinstrument.factoryGetAveragingLevel();
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factoryGetThresholdingLevel() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            return this.rbrinstrument.factoryGetThresholdingLevel();
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Boolean factoryHasUVComms() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            return this.rbrinstrument.factoryHasUVComms();
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factoryGetAdvancedCommsLevel() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            return this.rbrinstrument.factoryGetAdvancedCommsLevel();
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factoryGetStartCharLevel() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            return this.rbrinstrument.factoryGetStartCharLevel();
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factoryGetEngUnitsLevel() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            return this.rbrinstrument.factoryGetEngUnitsLevel();
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factoryGetModemCtrLevel() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            return this.rbrinstrument.factoryGetModemCtrLevel();
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    /**
     * Gated. It returns 0 after the model's read, and a communication failure gives ERROR.
     */
    public Integer readModemConfigurationTable() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            try {
                this.rbrinstrument.readModemConfigurationTable();
            } catch (InstrCommException ex) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
            }
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer getModemFrontPorch() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            return this.rbrinstrument.getModemFrontPorch();
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer getModemBackPorch() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            return this.rbrinstrument.getModemBackPorch();
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer getModemActiveLevel() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            return this.rbrinstrument.getModemActiveLevel();
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Boolean factoryGHasTestingCapability() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            return this.rbrinstrument.factoryGHasTestingCapability();
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factoryGetMaxDownloadBaud() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            return this.rbrinstrument.factoryGetMaxDownloadBaud();
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Integer factoryGetRSCommLevel() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            return this.rbrinstrument.factoryGetRSCommLevel();
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Boolean factoryHasPuck() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            return this.rbrinstrument.factoryHasPuck();
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    public Boolean factoryHasMultiDrop() throws RBRXmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            return this.rbrinstrument.factoryHasMultiDrop();
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    /**
     * Synchronized and gated. The firmware text is returned as it is.
     */
    public synchronized String getFirmwareString() throws XmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            return this.rbrinstrument.getFirmwareString();
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

    /**
     * Synchronized and gated. A communication failure and a failed calibration reset both give
     * ERROR.
     */
    public synchronized Integer factoryResetCalibrationCoefficients(String name) throws XmlRpcException {
        if (this.rbrinstrument.isFactoryMode()) {
            try {
                this.rbrinstrument.factoryResetCalibrationCoefficients(name);
            } catch (InstrCommException ex) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
            } catch (InstrCalibrationFailedException ex) {
                throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
            }
            return 0;
        } else {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.FATAL, "Unauthorized use of RuskinFactory");
        }
    }

//-----------------------------------------------------------------------------------------------
// Factory mode
//-----------------------------------------------------------------------------------------------
    public synchronized Integer switchToFactoryMode() throws XmlRpcException {
        // Unconditional: there is no check of the current mode before the switch.
        this.rbrinstrument.switchToFactoryMode();
        return 0;
    }

    public synchronized Integer switchToNormalMode() throws XmlRpcException {
        // Calls the model's switch only when it is already in factory mode. In normal mode it does
        // nothing and still returns 0.
        if (this.rbrinstrument.isFactoryMode()) {
            this.rbrinstrument.switchToNormalMode();
        }
        return 0;
    }

    /**
     * Unsynchronized, with the same HashMap cast rule as isPowerAlwaysOnRequired. An invalid
     * description gives ERROR, and the model's Date is logged and returned.
     */
    public Date maximizeLoggingEndTimeForBatteryUsage(Map<String, Object> description) throws XmlRpcException {
        LoggerDescription ld = null;
        Date date = null;
        try {
            ld = new LoggerDescription((HashMap<String, Object>) description);
            date = rbrinstrument.maximizeLoggingEndTimeForBatteryUsage(ld);
        } catch (InvalidDescriptionException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        debugLogger.debug("maximizeLoggingEndTimeForBatteryUsage: " + date);
        return (date);
    }

    /**
     * Same conversion and ERROR mapping as maximizeLoggingEndTimeForBatteryUsage, returning the
     * model's sampling period instead of a date.
     */
    public Integer minimizeSamplingPeriodForBatteryUsage(Map<String, Object> description) throws XmlRpcException {
        LoggerDescription ld = null;
        Integer samplingPeriod = null;
        try {
            ld = new LoggerDescription((HashMap<String, Object>) description);
            samplingPeriod = rbrinstrument.minimizeSamplingPeriodForBatteryUsage(ld);
        } catch (InvalidDescriptionException ex) {
            throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, ex.getMessage());
        }
        debugLogger.debug("minimizeSamplingPeriodForBatteryUsage: " + samplingPeriod);
        return samplingPeriod;
    }
}
