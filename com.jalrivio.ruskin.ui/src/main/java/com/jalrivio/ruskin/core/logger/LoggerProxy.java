/*
 * Gives the client one method per remote instrument operation, covering identity, clock, memory,
 * battery and memory estimates, calibration, download, streaming, averaging, thresholding, waves,
 * auto-ranging, pump and valve control, meta tables and calibration-expiry checks. Arguments are
 * turned into wire-friendly values before sending. LocalDateTime becomes a Date in the JVM default
 * zone, Duration becomes whole seconds, LoggerDescription becomes its toMap() form, and
 * calibrations pass through GenericCalibration. Replies come back the other way: Date becomes
 * LocalDateTime, and the two sampling-period getters turn seconds into Duration. The only state
 * this class adds is the two-field cache behind isCurrentlyStreaming. Start-and-poll operations
 * such as downloads, meta tables and expiry checks keep nothing here between calls, so the caller
 * sequences them.
 */
package com.jalrivio.ruskin.core.logger;

import com.jalrivio.ruskin.core.AbstractProxy;
import com.jalrivio.ruskin.core.InstrumentEventListener;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.instruments.LoggerDescription;

import java.net.MalformedURLException;
import java.util.Date;

import org.eclipse.core.runtime.ListenerList;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * Client-side proxy for one instrument. Each method forwards to a remote "RBRInstrument.*"
 * procedure through the clientAsyncExec or clientSyncExec helpers inherited from AbstractProxy,
 * then casts the reply to the expected type. A reply of another type throws ClassCastException.
 * Most calls pass RPC_TIMEOUT (13000) as the timeout, and longer values are noted where they are used.
 * Synchronized methods exclude one another on this proxy instance, while unsynchronized ones can
 * overlap with them.
 */
public class LoggerProxy extends AbstractProxy
{

        /**
         * Cached reply of isCurrentlyStreaming(). It and lastReadisCurrenlyStreaming are only read
         * and written inside that synchronized method, so the pair stays consistent. A null here,
         * which a null reply can leave behind, forces a fresh read on the next call whatever its
         * age.
         */
        private Boolean isCurrentlyStreaming = false;
        /**
         * Time of the last refresh, in System.currentTimeMillis() terms. Starting at 0 makes the
         * first call always refresh, because the current time minus 0 is far above 2000.
         */
        private long lastReadisCurrenlyStreaming = 0;

        /**
         * Only forwards host and port to AbstractProxy. No other statement here throws
         * MalformedURLException, so the declared exception can only come from that superclass
         * constructor.
         */
        public LoggerProxy(String host, int port) throws MalformedURLException
        {
                super(host, port);
        }

        /**
         * Methods that return primitive boolean or int unbox the reply, so a null reply throws
         * NullPointerException. Those declared Boolean or Integer pass null through to the caller.
         */
        public boolean isShared() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // The method name and the remote procedure differ: isShared asks
                // RBRInstrument.isPublic. Searching by the remote name will not find this method.
                return (Boolean) clientAsyncExec("RBRInstrument.isPublic", empty, RPC_TIMEOUT);
        }

        public boolean isKeptAwake() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.isKeptAwake", empty, RPC_TIMEOUT);
        }

        /**
         * The return type is Integer, so a null reply reaches the caller unchanged. A caller that
         * unboxes the result must test for null first, unlike with isKeptAwake and isSimulated
         * around it.
         */
        public Integer getTimeTillSleep() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getTimeTillSleep", empty, RPC_TIMEOUT);
        }

        public boolean isSimulated() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.isSimulated", empty, RPC_TIMEOUT);
        }

        /**
         * This is the only call here made through clientSyncExec, and the only one without a
         * timeout argument.
         */
        public Boolean isHardwareConnected() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (Boolean) clientSyncExec("RBRInstrument.isConnected", empty);
        }

        public Boolean hasCondCorrCoefficients() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                // Shares the 130000 timeout with getCondCorrCoefficients. Because this method is
                // unsynchronized, it can run while a synchronized call on the same proxy is still
                // waiting on its own reply.
                return (Boolean) clientAsyncExec("RBRInstrument.hasCondCorrCoefficients", empty, 130000);
        }

        /**
         * Returns exactly four coefficients. It returns null when the instrument answers with a
         * warning, which this method reads as the capability being absent; fatal and error
         * exceptions still propagate. A reply with fewer than four entries makes arraycopy throw
         * IndexOutOfBoundsException, extra entries are dropped, and a non-Double entry throws
         * ArrayStoreException.
         */
        public Double[] getCondCorrCoefficients() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                // The four slots match the four values setCondCorrCoefficients sends, so a value
                // written there comes back in the same position here.
                Double[] result = new Double[4];
                try
                {
                        // The timeout here is 130000, ten times the usual 13000.
                        Object[] temp = (Object[]) clientAsyncExec("RBRInstrument.getCondCorrCoefficients", empty, 130000);
                        // A null reply reaches arraycopy as its source and throws
                        // NullPointerException, which the catch below does not handle, because
                        // only the warning exception is caught.
                        System.arraycopy(temp, 0, result, 0, result.length);
                }
                catch (RBRWarningException e)
                {
                        debugLogger.info("getCondCorrCoefficient returning null, ie cabability not supported");
                        // Callers must test for null before indexing, since a warning from the
                        // instrument gives null here instead of a four-element array.
                        return null;
                }
                debugLogger.trace("RPC timeout has been modified");
                return result;
        }

        public Boolean supportsCondCorr() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.supportsCondCorr", empty, RPC_TIMEOUT);
        }

        /**
         * Both connection-speed getters return the instrument's Integer unchanged, with no unit
         * conversion. setConnectionSpeed sends a value in the same form, so a value read here can
         * be passed back as is.
         */
        public Integer getConnectionSpeed() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getConnectionSpeed", empty, RPC_TIMEOUT);
        }

        public Integer getFactoryDefaultConnectionSpeed() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getFactoryDefaultConnectionSpeed", empty, RPC_TIMEOUT);
        }

        /**
         * Converts the instrument's Date using the JVM default time zone, and setTime converts
         * back through that same zone. A round trip therefore stays stable only while the zone is
         * unchanged. A null reply gives the current local time rather than an error, because Joda
         * treats a null instant as now.
         */
        public synchronized LocalDateTime getTime() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                Date d = (Date) clientAsyncExec("RBRInstrument.getTime", empty, Integer.valueOf(RPC_TIMEOUT));
                // LocalDateTime keeps the local fields and drops the instant. For example, a Date
                // shown as 12:00 in the JVM zone becomes 12:00 with no zone attached.
                return new LocalDateTime(d);
        }

        /**
         * time must be non-null. It is turned into an instant in the JVM default zone before being
         * sent as a Date.
         */
        public synchronized void setTime(LocalDateTime time) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // toDateTime() with no argument uses the JVM default zone. A local time that falls
                // in a daylight-saving gap has no instant in that zone, so Joda throws an
                // IllegalArgumentException and nothing is sent.
                clientAsyncExec("RBRInstrument.setTime", new Object[] { time.toDateTime().toDate() }, RPC_TIMEOUT);
        }

        /**
         * The battery methods are synchronized, so they wait for any synchronized call already in
         * progress on this proxy. Such a call can be a calibration-history read allowed 260000
         * before it times out.
         */
        public synchronized Boolean hasBatteryVoltage() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.hasBatteryVoltage", empty, RPC_TIMEOUT);
        }

        public synchronized Integer getBatteryVoltage() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getBatteryVoltage", empty, RPC_TIMEOUT);
        }

        public synchronized void clearStreamingBuffer() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // The reply is discarded, so the clear counts as done once clientAsyncExec returns
                // without throwing.
                clientAsyncExec("RBRInstrument.clearStreamingBuffer", empty, RPC_TIMEOUT);
        }

        /**
         * The memory getters each return the instrument's raw Integer and do no arithmetic. A
         * caller that reads used, free and capacity makes three separate locked calls, so the
         * values can change between them and need not add up exactly.
         */
        public synchronized Integer getMemoryUsed() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getMemoryUsed", empty, RPC_TIMEOUT);
        }

        public synchronized Integer getMemorySamplesStored() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getMemorySamplesStored", empty, RPC_TIMEOUT);
        }

        public synchronized String getMemoryType() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (String) clientAsyncExec("RBRInstrument.getMemoryType", empty, RPC_TIMEOUT);
        }

        public synchronized Integer getMemoryCapacity() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getMemoryCapacity", empty, RPC_TIMEOUT);
        }

        public synchronized Integer getMemoryFree() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getMemoryFree", empty, RPC_TIMEOUT);
        }

        /**
         * The estimate is computed from the description passed in, sent as its toMap() form.
         * currentScheduled must be non-null.
         */
        public Double getEstimatedBatteryUsagePercent(LoggerDescription currentScheduled) throws RBRFatalException, RBRErrorException,
                        RBRWarningException
        {
                // The three estimate methods are unsynchronized, so they can overlap a
                // synchronized call on this proxy, such as a download poll or a calibration read.
                return (Double) clientAsyncExec("RBRInstrument.getEstimatedBatteryUsagePercent", new Object[] { currentScheduled.toMap() },
                                RPC_TIMEOUT);
        }

        /**
         * Builds its parameter the same way as getEstimatedBatteryUsagePercent. A null
         * currentScheduled fails at toMap() locally, before any remote call is made.
         */
        public Double getEstimatedBatteryUsageConsumption(LoggerDescription currentScheduled) throws RBRFatalException, RBRErrorException,
                        RBRWarningException
        {
                return (Double) clientAsyncExec("RBRInstrument.getEstimatedBatteryUsageConsumption", new Object[] { currentScheduled.toMap() },
                                RPC_TIMEOUT);
        }

        /**
         * Same input rule as getEstimatedBatteryUsagePercent: the passed description, sent as a
         * map.
         */
        public Double getEstimatedMemoryUsage(LoggerDescription currentScheduled) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Double) clientAsyncExec("RBRInstrument.getEstimatedMemoryUsage", new Object[] { currentScheduled.toMap() }, RPC_TIMEOUT);
        }

        /**
         * getCalibrationCoefficients asks the same remote procedure through its own
         * clientAsyncExec call and does not go through this method.
         */
        public boolean isCalibrated() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.isCalibrated", empty, RPC_TIMEOUT);
        }

        /**
         * Coefficients are turned into plain objects by GenericCalibration before sending.
         * getCalibrationCoefficients reverses this with convertObjectToCalibration.
         */
        public synchronized void setCalibrationCoefficients(ICalibration[] calibrationcoeffs) throws RBRFatalException, RBRWarningException,
                        RBRErrorException
        {
                // Whatever convertCalibrationToObject returns is wrapped as the single element of
                // the parameter array, so the whole set of coefficients travels as one RPC
                // argument.
                clientAsyncExec("RBRInstrument.setCalibrationCoefficients", new Object[] { GenericCalibration
                                .convertCalibrationToObject(calibrationcoeffs) }, RPC_TIMEOUT);
        }

        /**
         * Only the first four entries are sent, so the array must hold at least four. A shorter
         * one throws ArrayIndexOutOfBoundsException before any call is made. The four values
         * travel as one nested array, which makes a single RPC parameter.
         */
        public synchronized void setCondCorrCoefficients(Double[] condCorrCoefficients) throws RBRFatalException, RBRWarningException,
                        RBRErrorException
        {
                // result is kept only for the null test below. Its numeric value is never
                // examined, so any non-null Integer counts as success.
                Integer result = null;
                Object[] condCorrCoefficientsAsObject = new Object[] { condCorrCoefficients[0], condCorrCoefficients[1],
                                condCorrCoefficients[2], condCorrCoefficients[3] };
                // A null reply is only logged, not thrown, so the caller sees no failure in that
                // case.
                if ((result = (Integer) clientAsyncExec("RBRInstrument.setCondCorrCoefficients", new Object[] { condCorrCoefficientsAsObject },
                                RPC_TIMEOUT)) == null)
                {
                        debugLogger.error("Problem writting conductivity correction coefficients");
                }
        }

        /**
         * As in getTime, a null Date from the instrument becomes the current time.
         */
        public synchronized LocalDateTime getMostRecentCalibrationTime() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return new LocalDateTime((Date) clientAsyncExec("RBRInstrument.getMostRecentCalibrationTime", empty, Integer.valueOf(RPC_TIMEOUT)));
        }

        /**
         * Reads the stored coefficients with a 52000 timeout, four times the usual 13000. On a
         * null reply it asks isCalibrated in a second call. A calibrated instrument means the read
         * failed, and a warning is thrown. An uncalibrated one falls back to the default
         * coefficients. Calling the synchronized getDefaultCalibrationCoefficients while this lock
         * is held works because Java monitors are reentrant.
         */
        public synchronized ICalibration[] getCalibrationCoefficients() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                ICalibration[] calibration = null;
                Object[] calobj = null;
                calobj = (Object[]) clientAsyncExec("RBRInstrument.getCalibrationCoefficients", empty, 52000);
                debugLogger.trace("RPC timeout has been modified");
                if (calobj == null)
                {
                        // The Boolean reply is unboxed for the if, so a null answer to
                        // isCalibrated throws NullPointerException here instead of choosing either
                        // branch.
                        if ((Boolean) clientAsyncExec("RBRInstrument.isCalibrated", empty, RPC_TIMEOUT))
                                throw new RBRWarningException("Could not read calibration coefficients");
                        else
                        // logger not calibrated => fall back to the default calibration
                        {
                                debugLogger.error("ClientLoggerModel not calibrated. Read default calibration coefficients.");
                                // On this path the caller waits through three remote calls in a
                                // row: the 52000 read, the isCalibrated check, and this default
                                // read, each with its own timeout.
                                calibration = this.getDefaultCalibrationCoefficients();
                        }
                }
                else
                {
                        calibration = GenericCalibration.convertObjectToCalibration(calobj);
                }

                return calibration;
        }

        /**
         * Returns the raw reply without converting it through GenericCalibration, unlike
         * getCalibrationCoefficients. The 260000 timeout is twenty times the usual 13000, and the
         * next two methods use the same value.
         */
        public synchronized Object[] getCalibrationAllEpisode() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                Object[] calobj = null;
                debugLogger.warn("RPC timeout has been modified");
                // The reply is returned as it arrives, and null passes through. Callers that need
                // ICalibration objects must convert the entries themselves.
                calobj = (Object[]) clientAsyncExec("RBRInstrument.getCalibrationCoefficientsHistory", empty, 260000);
                return calobj;
        }

        public synchronized Object[] getCalibrationEpisode(Integer episode) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                Object[] calobj = null;
                debugLogger.warn("RPC timeout has been modified");
                // episode is sent as the sole parameter. A null Integer is not rejected here and
                // is passed along to the instrument.
                calobj = (Object[]) clientAsyncExec("RBRInstrument.getCalibrationEpisode", new Object[] { episode }, 260000);
                return calobj;
        }

        public synchronized Integer getCalibrationHistoryNumberOfEpisodes() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                debugLogger.warn("RPC timeout has been modified");
                // The reply is held as Object and cast at the return, so a reply of another type
                // throws ClassCastException there, while null is returned as null.
                Object numEpisodes = clientAsyncExec("RBRInstrument.getCalibrationHistoryNumberOfEpisodes", empty, 260000);
                return (Integer) numEpisodes;
        }

        /**
         * There is no null fallback here: the reply goes straight to convertObjectToCalibration.
         */
        public synchronized ICalibration[] getDefaultCalibrationCoefficients() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                ICalibration[] calibration = null;
                Object[] calobj = null;
                calobj = (Object[]) clientAsyncExec("RBRInstrument.getDefaultCalibrationCoefficients", empty, RPC_TIMEOUT);
                calibration = GenericCalibration.convertObjectToCalibration(calobj);

                return calibration;
        }

        /**
         * The setter and the getter use different remote names, setLoggingEnabled and
         * getLoggingEnabled. The primitive b is autoboxed to Boolean to fill the parameter array.
         */
        public synchronized void setLoggingEnabled(boolean b) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                clientAsyncExec("RBRInstrument.setLoggingEnabled", new Object[] { b }, RPC_TIMEOUT);
        }

        public synchronized Boolean isLoggingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.getLoggingEnabled", empty, RPC_TIMEOUT);
        }

        /**
         * ch is sent as the only parameter, and the reply is returned as it arrives.
         */
        public synchronized Object[] getSampleSingleChannel(int ch) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                Object[] data = null;
                data = (Object[]) clientAsyncExec("RBRInstrument.getSampleSingleChannel", new Object[] { ch }, RPC_TIMEOUT);
                return data;
        }

        public synchronized Object[] getSampleAllChannels() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                Object[] data = null;
                data = (Object[]) clientAsyncExec("RBRInstrument.getSampleAllChannels", empty, RPC_TIMEOUT);

                return data;
        }

        public synchronized void startDownload(boolean fullspeeddownload) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // Start, stop, progress and transfer are all synchronized. While one of them waits
                // for its reply, any other synchronized call on this proxy blocks, including the
                // polls of a download in progress from another thread.
                debugLogger.debug("startDownload()");
                try
                {
                        clientAsyncExec("RBRInstrument.startDownload", new Object[] { fullspeeddownload }, RPC_TIMEOUT);
                }
                catch (RBRFatalException e)
                {
                        throw e;
                }
        }

        /**
         * Takes the same flag as startDownload and differs from it only in the remote procedure it
         * calls.
         */
        public synchronized void startDownloadFullMemory(boolean fullspeeddownload) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                debugLogger.debug("startDownloadFullMemory()");
                clientAsyncExec("RBRInstrument.startDownloadFullMemory", new Object[] { fullspeeddownload }, RPC_TIMEOUT);
        }

        public synchronized void stopDownload() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                debugLogger.debug("stopDownload()");
                clientAsyncExec("RBRInstrument.stopDownload", empty, RPC_TIMEOUT);
        }

        public synchronized Double getDownloadProgress() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                Double result = null;
                // Progress is returned exactly as the instrument reports it. No scaling to a
                // percentage or fraction is done here, and null passes through.
                result = (Double) clientAsyncExec("RBRInstrument.getDownloadProgress", empty, RPC_TIMEOUT);
                return result;
        }

        public synchronized Integer getDownloadSecondsRemaining() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                Integer result = null;
                // The remaining time stays a plain Integer and is not wrapped in a Duration,
                // unlike the sampling-period getters.
                result = (Integer) clientAsyncExec("RBRInstrument.getDownloadSecondsRemaining", empty, RPC_TIMEOUT);
                return result;
        }

        public synchronized byte[] transferDownload() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                debugLogger.debug("transferDownload()");

                byte[] data = null;
                // The cast expects a byte[] reply. Null passes through, so callers must check it
                // before reading its length.
                data = (byte[]) clientAsyncExec("RBRInstrument.transferDownload", empty, RPC_TIMEOUT);
                return data;
        }

        public synchronized String getInstrumentStateString() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                String result;
                // The state string and the numeric state come from two separate calls. A caller
                // that reads both can see a state change between them.
                result = (String) clientAsyncExec("RBRInstrument.getInstrumentStateString", empty, RPC_TIMEOUT);
                return result;
        }

        public synchronized Integer getInstrumentStateValue() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                Integer result;
                result = (Integer) clientAsyncExec("RBRInstrument.getInstrumentStateValue", empty, RPC_TIMEOUT);
                return result;
        }

        public synchronized void setLoggingStartTime(LocalDateTime time) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // Uses the same conversion as setTime. The local time is fixed in the JVM default
                // zone and sent as a Date, so time must be non-null.
                clientAsyncExec("RBRInstrument.setLoggingStartTime", new Object[] { time.toDateTime().toDate() }, RPC_TIMEOUT);
        }

        public synchronized void setLoggingEndTime(LocalDateTime time) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // Start and end are set by separate calls, and nothing here checks that the end
                // comes after the start.
                clientAsyncExec("RBRInstrument.setLoggingEndTime", new Object[] { time.toDateTime().toDate() }, RPC_TIMEOUT);
        }

        /**
         * Sends whole seconds and truncates any remainder. For example, 1500 ms is sent as 1, and
         * anything under 1000 ms as 0, so sub-second periods cannot be set through this method.
         */
        public synchronized void setLoggingSamplingPeriod(Duration period) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                clientAsyncExec("RBRInstrument.setLoggingSamplingPeriod", new Object[] { (int) (period.getMillis() / 1000) }, RPC_TIMEOUT);
        }

        /**
         * As in getTime, a null Date from the instrument becomes the current time, not an
         * exception.
         */
        public synchronized LocalDateTime getLoggingStartTime() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return new LocalDateTime((Date) clientAsyncExec("RBRInstrument.getLoggingStartTime", empty, Integer.valueOf(RPC_TIMEOUT)));
        }

        /**
         * Same null-to-now behaviour as getLoggingStartTime.
         */
        public synchronized LocalDateTime getLoggingEndTime() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return new LocalDateTime((Date) clientAsyncExec("RBRInstrument.getLoggingEndTime", empty, Integer.valueOf(RPC_TIMEOUT)));
        }

        /**
         * The reply is in seconds and is multiplied in int arithmetic before widening to long.
         * Results are therefore only correct up to 2147483 seconds, since 2147484 * 1000 exceeds
         * Integer.MAX_VALUE. A null reply throws NullPointerException.
         */
        public synchronized Duration getLoggingSamplingPeriod() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                Integer period = (Integer) clientAsyncExec("RBRInstrument.getLoggingSamplingPeriod", empty, RPC_TIMEOUT);
                return new Duration(period.intValue() * 1000);
        }

        /**
         * The settings travel as their toMap() form, so the answer reflects the passed
         * description.
         */
        public synchronized Integer getMinimumIntegerSamplingPeriod(LoggerDescription settings) throws RBRFatalException, RBRErrorException,
                        RBRWarningException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getMinimumIntegerSamplingPeriod", new Object[] { settings.toMap() }, RPC_TIMEOUT);
        }

        /**
         * The reply is an Object[], which cannot be cast to Double[] as a whole, so each element
         * is cast on its own. A non-Double element throws ClassCastException, while null elements
         * are kept. An empty reply gives an empty array.
         */
        public synchronized Double[] getAvailableSubSecondSamplingPeriods() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                Object[] result = null;
                Double[] aresult = null;

                result = (Object[]) clientAsyncExec("RBRInstrument.getAvailableSubSecondSamplingPeriods", empty, RPC_TIMEOUT);

                // result must be non-null. A null reply throws NullPointerException at
                // result.length before the loop starts.
                aresult = new Double[result.length];
                for (int i = 0; i < result.length; i++)
                {
                        aresult[i] = (Double) result[i];
                }

                return aresult;
        }

        /**
         * hasStreaming, isStreamingEnabled and setStreamingEnabled are unsynchronized. Unlike
         * isCurrentlyStreaming, they neither read nor refresh the cached streaming flag.
         */
        public boolean hasStreaming() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.hasStreaming", empty, RPC_TIMEOUT);
        }

        public boolean isStreamingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // Asks RBRInstrument.isStreaming, which is a separate procedure from the
                // isCurrentlyStreaming one whose reply the cache holds.
                return (Boolean) clientAsyncExec("RBRInstrument.isStreaming", empty, RPC_TIMEOUT);
        }

        public void setStreamingEnabled(boolean streaming) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // This call does not reset the isCurrentlyStreaming cache, so that method can go
                // on returning the previous value for up to 2000 ms after a change.
                clientAsyncExec("RBRInstrument.setStreamingEnabled", new Object[] { streaming }, RPC_TIMEOUT);
        }

        public Integer getStreamingBaud() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                Integer baud = null;
                // The baud rate is returned as the instrument sends it. setStreamingBaud takes the
                // same Integer form, and a null baud is sent as null.
                baud = (Integer) clientAsyncExec("RBRInstrument.getStreamingBaud", empty, RPC_TIMEOUT);
                return baud;
        }

        public void setStreamingBaud(Integer baud) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                clientAsyncExec("RBRInstrument.setStreamingBaud", new Object[] { baud }, RPC_TIMEOUT);
        }

        public void setConnectionSpeed(Integer baudrate) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // Uses the same Integer form as getConnectionSpeed. The value is passed through
                // without any check against getFactoryDefaultConnectionSpeed.
                clientAsyncExec("RBRInstrument.setConnectionSpeed", new Object[] { baudrate }, RPC_TIMEOUT);
        }

        /**
         * Fetches the streamed data, optionally starting from the given timestamp.
         */
        public synchronized Object[] getStreamedData(Long requestedtimestamp) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                Object[] streamedData = null;
                Object[] params = empty;

                // The timestamp is sent as its decimal string, so 1234 goes as "1234". With null,
                // the shared empty parameter array is passed and no starting point reaches the
                // instrument.
                if (requestedtimestamp != null)
                        params = new Object[] { requestedtimestamp.toString() };

                streamedData = (Object[]) clientAsyncExec("RBRInstrument.getStreamedData", params, RPC_TIMEOUT);
                return streamedData;
        }

        public synchronized Object[] getStreamedWaveBurstData(Long requestedtimestamp) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                Object[] streamedData = null;
                Object[] params = empty;

                // Same parameter rule as getStreamedData: decimal string, or no parameters for
                // null.
                if (requestedtimestamp != null)
                        params = new Object[] { requestedtimestamp.toString() };

                streamedData = (Object[]) clientAsyncExec("RBRInstrument.getStreamedWaveBurstData", params, RPC_TIMEOUT);
                return streamedData;
        }

        /**
         * Returns the streaming flag, querying the instrument at most once per 2000 ms of
         * wall-clock time. Example: calls at t=10000 and t=11500 share one reply, and a call at
         * t=12001 refreshes it. If the clock is set backwards, the difference goes negative and
         * the old value is kept until time passes the stored stamp plus 2000. The result may be
         * null.
         */
        public synchronized Boolean isCurrentlyStreaming() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // the value is cached and only re-read from the instrument every 2 seconds
                if (isCurrentlyStreaming == null || System.currentTimeMillis() - lastReadisCurrenlyStreaming > 2000)
                {
                        // The 2000 timeout matches the cache window and is far below RPC_TIMEOUT.
                        // If the call throws, neither field is assigned, so the stale condition
                        // still holds and the next call tries again.
                        isCurrentlyStreaming = (Boolean) clientAsyncExec("RBRInstrument.isCurrentlyStreaming", empty, 2000);
                        // The stamp is taken after the reply arrives, so the 2000 ms window counts
                        // from the end of the call, not its start.
                        lastReadisCurrenlyStreaming = System.currentTimeMillis();
                }
                return isCurrentlyStreaming;
        }

        public boolean hasAveraging() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.hasAveraging", empty, RPC_TIMEOUT);
        }

        public boolean isAveragingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.isAveragingEnabled", empty, RPC_TIMEOUT);
        }

        public void setAveragingEnabled(boolean averaging) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                clientAsyncExec("RBRInstrument.setAveragingEnabled", new Object[] { averaging }, RPC_TIMEOUT);
        }

        /**
         * The duration is sent unchecked. Nothing here compares it with
         * getAveragingMaxDurationInSeconds or getAveragingMaxDurationInSamples before the call.
         */
        public void setAveragingDurationInSeconds(Integer durationinseconds) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                clientAsyncExec("RBRInstrument.setAveragingDurationInSeconds", new Object[] { durationinseconds }, RPC_TIMEOUT);
        }

        public int getAveragingDurationInSeconds() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getAveragingDurationInSeconds", empty, RPC_TIMEOUT);
        }

        public int getAveragingMaxDurationInSeconds() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // The averaging limit is available both in seconds and in samples through separate
                // calls. Nothing here converts one into the other.
                return (Integer) clientAsyncExec("RBRInstrument.getAveragingMaxDurationInSeconds", empty, RPC_TIMEOUT);
        }

        public int getAveragingMaxDurationInSamples() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getAveragingMaxDurationInSamples", empty, RPC_TIMEOUT);
        }

        /**
         * The LED, 6 Hz profiling, power-on and auto-run settings each follow a has, is and set
         * pattern of single calls, with no local caching. A set is therefore visible at once to
         * the next read.
         */
        public boolean hasSamplingLED() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.hasSamplingLED", empty, RPC_TIMEOUT);
        }

        public boolean isSamplingLEDEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.isSamplingLEDEnabled", empty, RPC_TIMEOUT);
        }

        public void setSamplingLEDEnabled(boolean samplingLED) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                clientAsyncExec("RBRInstrument.setSamplingLEDEnabled", new Object[] { samplingLED }, RPC_TIMEOUT);
        }

        public boolean has6HzProfiling() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.has6HzProfiling", empty, RPC_TIMEOUT);
        }

        public boolean is6HzProfilingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.is6HzProfilingEnabled", empty, RPC_TIMEOUT);
        }

        public void set6HzProfilingEnabled(boolean profiling6Hz) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                clientAsyncExec("RBRInstrument.set6HzProfilingEnabled", new Object[] { profiling6Hz }, RPC_TIMEOUT);
        }

        public boolean isPowerAlwaysOnEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.isPowerAlwaysOnEnabled", empty, RPC_TIMEOUT);
        }

        public void setPowerAlwaysOnEnabled(boolean powerAlwaysOnEnabled) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                clientAsyncExec("RBRInstrument.setPowerAlwaysOnEnabled", new Object[] { powerAlwaysOnEnabled }, RPC_TIMEOUT);
        }

        public boolean isAutomaticPowerOnEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.isAutomaticPowerOnEnabled", empty, RPC_TIMEOUT);
        }

        public void setAutomaticPowerOnEnabled(boolean automaticPowerOnEnabled) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                clientAsyncExec("RBRInstrument.setAutomaticPowerOnEnabled", new Object[] { automaticPowerOnEnabled }, RPC_TIMEOUT);
        }

        /**
         * autoRunValue is a Boolean and can be sent as null, unlike the primitive flags taken by
         * the neighbouring setters.
         */
        public void setAutoRun(Boolean autoRunValue) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                clientAsyncExec("RBRInstrument.setAutoRun", new Object[] { autoRunValue }, RPC_TIMEOUT);
        }

        public Boolean isAutoRunEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.isAutoRunEnabled", empty, RPC_TIMEOUT);
        }

        /**
         * hasExternalPowerPresent is a Boolean and can be null. The value set here is read back
         * through hasExternalPowerConnector, which also returns Boolean.
         */
        public void setHasExternalPowerConnector(Boolean hasExternalPowerPresent) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                clientAsyncExec("RBRInstrument.setHasExternalPowerConnector", new Object[] { hasExternalPowerPresent }, RPC_TIMEOUT);
        }

        public Boolean hasExternalPowerConnector() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.hasExternalPowerConnector", empty, RPC_TIMEOUT);
        }

        public boolean hasEngineeringUnitsOutput() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.hasEngineeringUnitsOutput", empty, RPC_TIMEOUT);
        }

        public boolean isEngineeringUnitsOutputEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.isEngineeringUnitsOutputEnabled", empty, RPC_TIMEOUT);
        }

        public boolean isBatteryVoltageDuringRealtimeEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.isBatteryVoltageDuringRealtimeEnabled", empty, RPC_TIMEOUT);
        }

        public boolean isSerialDuringRealtimeEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.isSerialDuringRealtimeEnabled", empty, RPC_TIMEOUT);
        }

        public void setEngineeringUnitsOutputEnabled(boolean unitsEnabled) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // The remote name is setEngineeringUnitsEnabled, without the word Output that the
                // matching getters use.
                clientAsyncExec("RBRInstrument.setEngineeringUnitsEnabled", new Object[] { unitsEnabled }, RPC_TIMEOUT);
        }

        public boolean hasInhibitDataStorage() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.hasInhibitDataStorage", empty, RPC_TIMEOUT);
        }

        public boolean isInhibitDataStorageEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.isInhibitDataStorageEnabled", empty, RPC_TIMEOUT);
        }

        public void setInhibitDataStorageEnabled(boolean inhibitDataStorageEnabled) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                clientAsyncExec("RBRInstrument.setInhibitDataStorageEnabled", new Object[] { inhibitDataStorageEnabled }, RPC_TIMEOUT);
        }

        public boolean hasThresholding() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.hasThresholding", empty, RPC_TIMEOUT);
        }

        public void setThresholdingEnabled(boolean thresholdingEnabled) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                clientAsyncExec("RBRInstrument.setThresholdingEnabled", new Object[] { thresholdingEnabled }, RPC_TIMEOUT);
        }

        public boolean isThresholdingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.isThresholdingEnabled", empty, RPC_TIMEOUT);
        }

        public void setThresholdingChannelIndex(Integer thresholdingChannel) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // The index is sent as given. getThresholdingValidRange takes the same kind of
                // channel index to report the range allowed for that channel.
                clientAsyncExec("RBRInstrument.setThresholdingChannelIndex", new Object[] { thresholdingChannel }, RPC_TIMEOUT);
        }

        public Integer getThresholdingChannelIndex() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getThresholdingChannelIndex", empty, RPC_TIMEOUT);
        }

        public void setThresholdingWhenGreaterThan(Boolean thresholdingWhenGreaterThan) throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                clientAsyncExec("RBRInstrument.setThresholdingWhenGreaterThan", new Object[] { thresholdingWhenGreaterThan }, RPC_TIMEOUT);
        }

        public Boolean getThresholdingWhenGreaterThan() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.getThresholdingWhenGreaterThan", empty, RPC_TIMEOUT);
        }

        /**
         * Keeps only the first two entries of the reply. A shorter reply throws
         * IndexOutOfBoundsException, and a non-Double entry throws ArrayStoreException.
         */
        public Double[] getThresholdingValidRange(Integer channelIndex) throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                Double[] result = new Double[2];
                Object[] temp = (Object[]) clientAsyncExec("RBRInstrument.getThresholdingValidRange", new Object[] { channelIndex }, RPC_TIMEOUT);
                // A null reply throws NullPointerException inside arraycopy, before any slot is
                // filled.
                System.arraycopy(temp, 0, result, 0, result.length);
                return result;
        }

        public Double getThresholdingValue() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (Double) clientAsyncExec("RBRInstrument.getThresholdingValue", empty, RPC_TIMEOUT);
        }

        public void setThresholdingValue(Double thresholdingValue) throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                // The value is sent without any comparison against the range from
                // getThresholdingValidRange.
                clientAsyncExec("RBRInstrument.setThresholdingValue", new Object[] { thresholdingValue }, RPC_TIMEOUT);
        }

        public Integer getThresholdingSamplingPeriod() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getThresholdingSamplingPeriod", empty, RPC_TIMEOUT);
        }

        public void setThresholdingSamplingPeriod(Integer thresholdingSamplingPeriodInSeconds) throws RBRFatalException, RBRWarningException,
                        RBRErrorException
        {
                // The period is sent unconverted as an Integer, unlike setLoggingSamplingPeriod,
                // which takes a Duration and divides it by 1000.
                clientAsyncExec("RBRInstrument.setThresholdingSamplingPeriod", new Object[] { thresholdingSamplingPeriodInSeconds }, RPC_TIMEOUT);
        }

        public boolean hasThresholdingHysteresis() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.hasThresholdingHysteresis", empty, RPC_TIMEOUT);
        }

        public Boolean isThresholdingHysteresisEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // Returns Boolean, while hasThresholdingHysteresis returns primitive boolean. Of
                // the two, only this getter can hand a null reply back to the caller.
                return (Boolean) clientAsyncExec("RBRInstrument.isThresholdingHysteresisEnabled", empty, RPC_TIMEOUT);
        }

        public void setThresholdingHysteresisEnabled(boolean hysteresisEnabled) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                clientAsyncExec("RBRInstrument.setThresholdingHysteresisEnabled", new Object[] { hysteresisEnabled }, RPC_TIMEOUT);
        }

        public void setThresholdingHysteresisDurationInSamples(Integer hysteresisDurationInSamples) throws RBRFatalException, RBRErrorException,
                        RBRWarningException
        {
                // The hysteresis length is an Integer sent without conversion. The getter below
                // returns it in the same form.
                clientAsyncExec("RBRInstrument.setThresholdingHysteresisDurationInSamples", new Object[] { hysteresisDurationInSamples }, RPC_TIMEOUT);
        }

        public Integer getThresholdingHysteresisDurationInSamples() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getThresholdingHysteresisDurationInSamples", empty, RPC_TIMEOUT);
        }

        /**
         * hasWaves and isWavesEnabled return Boolean, so null replies reach the caller, while
         * setWavesEnabled sends a primitive flag.
         */
        public Boolean hasWaves() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.hasWaves", empty, RPC_TIMEOUT);
        }

        public Boolean isWavesEnabled() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.isWavesEnabled", empty, RPC_TIMEOUT);
        }

        public void setWavesEnabled(boolean waveEnabled) throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                clientAsyncExec("RBRInstrument.setWavesEnabled", new Object[] { waveEnabled }, RPC_TIMEOUT);
        }

        /**
         * Elements are copied with a per-element cast for the same reason as in
         * getAvailableSubSecondSamplingPeriods. The estimate comes from the description passed in,
         * sent in its toMap() form.
         */
        public Double[] getWavesEstimatedBandwidthFrequencies(LoggerDescription currentScheduled) throws RBRFatalException, RBRWarningException,
                        RBRErrorException
        {
                Double[] result = null;
                Object[] nativeResult = (Object[]) clientAsyncExec("RBRInstrument.getWavesEstimatedBandwidthFrequencies", new Object[] {
                                currentScheduled.toMap() }, RPC_TIMEOUT);
                // A null reply throws NullPointerException at nativeResult.length, and an empty
                // reply gives an empty array.
                result = new Double[nativeResult.length];
                for (int i = 0; i < nativeResult.length; i++)
                {
                        result[i] = (Double) nativeResult[i];
                }
                return result;
        }

        /**
         * Same seconds-to-milliseconds rule as getLoggingSamplingPeriod: int multiplication,
         * correct up to 2147483 seconds, and NullPointerException on a null reply.
         */
        public Duration getWavesWaveSamplingPeriod() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                Integer period = (Integer) clientAsyncExec("RBRInstrument.getWavesWaveSamplingPeriod", empty, RPC_TIMEOUT);
                return new Duration(period.intValue() * 1000);
        }

        public Integer getWavesWaveBurstLength() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getWavesWaveBurstLength", empty, RPC_TIMEOUT);
        }

        public Double getWavesInstrumentHeight() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (Double) clientAsyncExec("RBRInstrument.getWavesInstrumentHeight", empty, RPC_TIMEOUT);
        }

        public Integer getWavesTideWaveSamplingFrequency() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getWavesTideWaveSamplingFrequency", empty, RPC_TIMEOUT);
        }

        public void setWavesInstrumentHeight(Double height) throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                // height is sent as a Double, unchanged. getWavesInstrumentHeight returns it the
                // same way, with no unit conversion in either direction.
                clientAsyncExec("RBRInstrument.setWavesInstrumentHeight", new Object[] { height }, RPC_TIMEOUT);
        }

        public void setWavesWaveBurstLength(Integer waveBurstLengthAsSamples) throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                clientAsyncExec("RBRInstrument.setWavesWaveBurstLength", new Object[] { waveBurstLengthAsSamples }, RPC_TIMEOUT);
        }

        /**
         * Sends whole seconds, truncating in the same way as setLoggingSamplingPeriod: 2500 ms is
         * sent as 2.
         */
        public void setWavesWaveSamplingPeriod(Duration waveSamplingPeriod) throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                clientAsyncExec("RBRInstrument.setWavesWaveSamplingPeriod", new Object[] { (int) (waveSamplingPeriod.getMillis() / 1000) }, RPC_TIMEOUT);
        }

        public void setWavesTideWaveSamplingFrequency(Integer tideSamplingFrequency) throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                // The frequency is sent as a plain Integer, with no Duration conversion, unlike
                // setWavesWaveSamplingPeriod just above.
                clientAsyncExec("RBRInstrument.setWavesTideWaveSamplingFrequency", new Object[] { tideSamplingFrequency }, RPC_TIMEOUT);
        }

        public synchronized String getModel() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                String model = "unknown";
                // The reply is cast to String and returned, so a null reply comes back as null.
                model = (String) clientAsyncExec("RBRInstrument.getModel", empty, RPC_TIMEOUT);
                return model;
        }

        public synchronized String getSerialID() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                String serial = "unknown";
                // Same as getModel: the String reply is returned, including null.
                serial = (String) clientAsyncExec("RBRInstrument.getSerialID", empty, RPC_TIMEOUT);
                return serial;
        }

        public synchronized Double getFirmwareVersion() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Double) clientAsyncExec("RBRInstrument.getFirmwareVersion", empty, RPC_TIMEOUT);
        }

        public synchronized Integer getInstrumentSampleLatency() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getInstrumentSampleLatency", empty, RPC_TIMEOUT);
        }

        public synchronized Object[] getInstrumentChannels() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // Returns the raw Object[] with no per-element cast or conversion, unlike
                // getAvailableSubSecondSamplingPeriods.
                return (Object[]) clientAsyncExec("RBRInstrument.getInstrumentChannels", empty, RPC_TIMEOUT);
        }

        public synchronized Integer getAutoRangingFixedGains(int channelindex) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // The remote name ends in Fixedgain with a lower-case g, both here and in
                // setAutoRangingFixedGain.
                return (Integer) clientAsyncExec("RBRInstrument.getAutoRangingFixedgain", new Object[] { channelindex }, RPC_TIMEOUT);
        }

        public synchronized Integer getAutoRangingGainSwitchingMode(int channelindex) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getAutoRangingGainSwitchingMode", new Object[] { channelindex }, RPC_TIMEOUT);
        }

        public synchronized Integer getAutoRangingSensorType(int channelindex) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Integer) clientAsyncExec("RBRInstrument.getAutoRangingSensorType", new Object[] { channelindex }, RPC_TIMEOUT);
        }

        /**
         * channelindex is a primitive int and cannot be null, but the Integer value beside it in
         * each auto-ranging setter can be.
         */
        public synchronized void setAutoRangingFixedGain(int channelindex, Integer gain) throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // The index and the gain travel as two separate parameters, in that order. The
                // other auto-ranging setters use the same index-then-value order.
                clientAsyncExec("RBRInstrument.setAutoRangingFixedgain", new Object[] { channelindex, gain }, RPC_TIMEOUT);
        }

        public synchronized Boolean hasAutoranging() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.hasAutoranging", empty, RPC_TIMEOUT);
        }

        public synchronized void setAutoRangingGainSwitchingMode(int channelindex, Integer mode) throws RBRFatalException, RBRErrorException,
                        RBRWarningException
        {
                clientAsyncExec("RBRInstrument.setAutoRangingGainSwitchingMode", new Object[] { channelindex, mode }, RPC_TIMEOUT);
        }

        public synchronized void setAutoRangingSensorType(int channelindex, Integer type) throws RBRFatalException, RBRErrorException,
                        RBRWarningException
        {
                clientAsyncExec("RBRInstrument.setAutoRangingSensorType", new Object[] { channelindex, type }, RPC_TIMEOUT);
        }

        /**
         * Fetches the last streamed data in the cache.
         */
        public synchronized Object[] getCachedSampleAllChannels() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                Object[] data = null;
                // Calls getCachedSampleAllChannels, which is a different remote procedure from the
                // getSampleAllChannels one used by getSampleAllChannels.
                data = (Object[]) clientAsyncExec("RBRInstrument.getCachedSampleAllChannels", empty, RPC_TIMEOUT);
                return data;
        }

        public Integer getMemoryHeaderLength() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // Unsynchronized, unlike the other memory getters, so it can run while one of them
                // holds the lock.
                return (Integer) clientAsyncExec("RBRInstrument.getMemoryHeaderLength", empty, RPC_TIMEOUT);
        }

        public synchronized Double getMinimumWinVersionRequired() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // The required version and the flag saying whether it exists come from separate
                // calls. Nothing here requires hasMinimumWinVersionRequired to be asked first.
                return (Double) clientAsyncExec("RBRInstrument.getMinimumWinVersionRequired", empty, RPC_TIMEOUT);
        }

        public synchronized Boolean hasMinimumWinVersionRequired() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.hasMinimumWinVersionRequired", empty, RPC_TIMEOUT);
        }

        public synchronized Boolean isSupported() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.isSupported", empty, RPC_TIMEOUT);
        }

        public synchronized Boolean isMS310() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.isMS310", empty, RPC_TIMEOUT);
        }

        /**
         * Returns the listener list inherited from AbstractProxy; adding and removing go straight
         * to it.
         */
        private ListenerList getEventListeners()
        {
                return listenerList;
        }

        @Override
        public void addInstrumentEventListener(InstrumentEventListener ievl)
        {
                // The Eclipse ListenerList ignores a listener that is already registered, so
                // adding the same listener twice still gives one notification.
                getEventListeners().add(ievl);
        }

        @Override
        public void removeInstrumentEventListener(InstrumentEventListener ievl)
        {
                // ListenerList does nothing when asked to remove a listener that was never added.
                getEventListeners().remove(ievl);
        }

        public void setSerialNumber(Integer serialnumber)
        {
                debugLogger.error("INCOMPLETE");
        }

        public void setModel(String model)
        {
                debugLogger.error("INCOMPLETE");
        }

        public void setMemoryType(String memorytype)
        {
                debugLogger.error("INCOMPLETE");
        }

        public void setMemoryHeaderLength(Integer memoryheaderlength)
        {
                debugLogger.error("INCOMPLETE");
        }

        public void setMemoryCapacity(Integer memorybytecapacity)
        {
                debugLogger.error("INCOMPLETE");
        }

        public void setFirmwareVersion(Double firmwareversion)
        {
                debugLogger.error("INCOMPLETE");
        }

        public void setShared(Boolean shared)
        {
                debugLogger.error("INCOMPLETE");
        }

        public void configureInstrument() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                Object[] result = (Object[]) clientAsyncExec("RBRInstrument.configureInstrument", empty, RPC_TIMEOUT);
        }

        public void manualDisconnect() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                Object[] result = (Object[]) clientAsyncExec("RBRInstrument.manualDisconnect", empty, RPC_TIMEOUT);
        }

        public void startMetaTableRetrieval(Integer id) throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                // The start methods return nothing. Results are read through the separate
                // hasMetaTableActionCompleted, getMetaTableStatus and getMetaTable calls, and
                // nothing is kept here between them.
                clientAsyncExec("RBRInstrument.startMetaTableRetrieval", new Object[] { id }, RPC_TIMEOUT);
        }

        public boolean hasMetaTableActionCompleted() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                // Returns primitive boolean, so a null reply throws NullPointerException instead
                // of reading as not completed.
                return (Boolean) clientAsyncExec("RBRInstrument.hasMetaTableActionCompleted", empty, RPC_TIMEOUT);
        }

        public String getMetaTableStatus() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (String) clientAsyncExec("RBRInstrument.getMetaTableStatus", empty, RPC_TIMEOUT);
        }

        public String getMetaTable() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (String) clientAsyncExec("RBRInstrument.getMetaTable", empty, RPC_TIMEOUT);
        }

        public void startMetaTableStore(String table, int id) throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                // The table string and the id are sent as two parameters, in that order, with the
                // int id boxed to Integer.
                clientAsyncExec("RBRInstrument.startMetaTableStore", new Object[] { table, id }, RPC_TIMEOUT);
        }

        public void startMetaTableSensorConfiguration(Integer id) throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                clientAsyncExec("RBRInstrument.startMetaTableSensorConfiguration", new Object[] { id }, RPC_TIMEOUT);
        }

        public String getContainerKey() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (String) clientAsyncExec("RBRInstrument.getContainerKey", empty, RPC_TIMEOUT);
        }

        public Boolean isDeveloperVersion() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.isDeveloperVersion", empty, RPC_TIMEOUT);
        }

        /**
         * The pump, chamber and valve commands are unsynchronized and return nothing. Each boolean
         * argument is sent as the only parameter.
         */
        public void stopPump() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                clientAsyncExec("RBRInstrument.stopPump", empty, RPC_TIMEOUT);
        }

        public void fillChamber(boolean on) throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                clientAsyncExec("RBRInstrument.fillChamber", new Object[] { on }, RPC_TIMEOUT);
        }

        public void flushChamber(boolean on) throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                clientAsyncExec("RBRInstrument.flushChamber", new Object[] { on }, RPC_TIMEOUT);
        }

        public void enableMS310StandardSampleValve(boolean on) throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                clientAsyncExec("RBRInstrument.enableMS310StandardSampleValve", new Object[] { on }, RPC_TIMEOUT);
        }

        public Boolean isConnectedViaNetwork() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.isConnectedViaNetwork", empty, RPC_TIMEOUT);
        }

        public Boolean hasHighRateSamplingFrequency() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.hasHighRateSamplingFrequency", empty, RPC_TIMEOUT);
        }

        public Boolean hasSerialDuringRealtime() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                return (Boolean) clientAsyncExec("RBRInstrument.hasSerialDuringRealtime", empty, RPC_TIMEOUT);
        }

        public void enableSoftwarePumpControl(boolean enable) throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                clientAsyncExec("RBRInstrument.enableSoftwarePumpControl", new Object[] { enable }, RPC_TIMEOUT);
        }

        public void switchToFactoryMode() throws RBRFatalException, RBRWarningException, RBRErrorException
        {
                clientAsyncExec("RBRInstrument.switchToFactoryMode", empty, RPC_TIMEOUT);
        }

        /**
         * The result has the reply's length. arraycopy checks each element, so a non-Boolean entry
         * throws ArrayStoreException.
         */
        public Boolean[] isCalibrationRequired() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                Boolean[] result = null;
                Object[] temp = (Object[]) clientAsyncExec("RBRInstrument.isCalibrationRequired", empty, RPC_TIMEOUT);
                // A null reply throws NullPointerException at temp.length, and an empty reply
                // yields an empty array.
                result = new Boolean[temp.length];
                System.arraycopy(temp, 0, result, 0, result.length);
                return result;
        }

        public void startCalibrationExpiryCheck() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                // Begins the check that getCalibrationExpiryCheckProgress reports on. The reply is
                // discarded, and nothing is recorded here to link the two calls.
                clientAsyncExec("RBRInstrument.startCalibrationExpiryCheck", empty, RPC_TIMEOUT);
        }

        /**
         * Maps the reply back to the enum by comparing it with each constant's toString(). Any
         * other string returns CHECKING_CAL_EXPIRY, the same value as the in-progress state, so an
         * unrecognised reply reads as still checking. A null reply throws NullPointerException at
         * equals.
         */
        public IOProgressEventType getCalibrationExpiryCheckProgress() throws RBRFatalException, RBRErrorException, RBRWarningException
        {
                String result = (String) clientAsyncExec("RBRInstrument.getCalibrationExpiryCheckProgress", empty, RPC_TIMEOUT);
                // The order of the checks does not matter, because the comparisons are exact
                // string matches.
                if (result.equals(IOProgressEventType.CHECKING_CAL_EXPIRY.toString()))
                {
                        return IOProgressEventType.CHECKING_CAL_EXPIRY;
                }
                else if (result.equals(IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS.toString()))
                {
                        return IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS;
                }
                else if (result.equals(IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_TIMES.toString()))
                {
                        return IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_TIMES;
                }
                else
                {
                        return IOProgressEventType.CHECKING_CAL_EXPIRY;
                }
        }

        /**
         * Sends the settings as a map and returns the reply as a java.util.Date, with no
         * LocalDateTime conversion as the other time getters do.
         */
        public synchronized Date maximizeLoggingEndTimeForBatteryUsage(LoggerDescription settings) throws RBRFatalException, RBRErrorException,
                        RBRWarningException
        {
                return (Date) clientAsyncExec("RBRInstrument.maximizeLoggingEndTimeForBatteryUsage", new Object[] { settings.toMap() }, RPC_TIMEOUT);
        }

        public synchronized Duration minimizeSamplingPeriodForBatteryUsage(LoggerDescription settings) throws RBRFatalException, RBRErrorException,
                        RBRWarningException
        {
                Integer result = (Integer) clientAsyncExec("RBRInstrument.minimizeSamplingPeriodForBatteryUsage", new Object[] { settings.toMap() },
                                RPC_TIMEOUT);
                // Unlike getLoggingSamplingPeriod, the Integer reply is taken as milliseconds with
                // no scaling, so a reply of 5 gives a 5 ms Duration. The cast unboxes the reply,
                // so a null reply throws NullPointerException.
                return new Duration((long) result);
        }

}
