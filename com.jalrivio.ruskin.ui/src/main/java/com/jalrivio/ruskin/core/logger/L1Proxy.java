/*
 * Forwards client-side instrument queries and settings to an L1ServerModel, one method per server
 * operation. Where the server speaks in java.util.Date or whole seconds, the methods convert to
 * and from Joda-Time LocalDateTime and Duration. Most methods first test a shared shutdown flag
 * and throw RBRFatalException once shutdown() has set it, so no further server call is made; a
 * minority, such as the connection, time and CondCorr methods, skip that test and keep forwarding.
 * Many methods are synchronized on this proxy, so those calls run one at a time per instance,
 * while the unsynchronized ones can overlap them. Beyond plain forwarding, the proxy caches the
 * streaming state for two seconds, turns an unsupported CondCorr read into null, and substitutes
 * default calibration coefficients for an uncalibrated instrument.
 */
package com.jalrivio.ruskin.core.logger;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.server.rbrinstrument.logger.L1ServerModel;

import java.net.MalformedURLException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

public class L1Proxy 
{
    /**
     * One-way flag: shutdown() sets it to true and no method here clears it. Each guarded method
     * reads it before touching the server and throws RBRFatalException with the message "Shutting
     * down instrument" when it is set.
     */
    private Boolean shutdown = false;
    /**
     * Client-side log4j logger fetched once per instance. It records debug traces of the download
     * calls, the info note when CondCorr coefficients are unsupported, and the error note when
     * default calibration coefficients are substituted.
     */
    protected Logger debugLogger = Log4JLogger.getClientLogger();
    /**
     * The model every call is delegated to. It is assigned once in the constructor and never
     * replaced; being protected, it is also visible to subclasses and to the package. A null value
     * would only show up as a NullPointerException on the first forwarded call.
     */
    protected L1ServerModel server;
    
    /**
     * Last streaming state read from the server by isCurrentlyStreaming(). It starts as false and
     * is reused for up to two seconds after each read; a null stored here forces the next call to
     * query again.
     */
    private Boolean isCurrentlyStreaming = false;
    /**
     * Wall-clock time in milliseconds of the last server read of the streaming state. Starting at
     * 0 means the first isCurrentlyStreaming() call always queries the server, because any current
     * time minus 0 is far above 2000.
     */
    private long lastReadisCurrenlyStreaming = 0;
    
    /**
     * Only stores the server reference; no server call happens here, so a connection problem
     * surfaces on the first forwarded call rather than at construction.
     */
    public L1Proxy(L1ServerModel server) throws MalformedURLException
    {
        this.server = server;
    }
    
    /**
     * Reports the server's isPublic value. This method and the ones after it up to setTime do not
     * consult the shutdown flag, so they keep reaching the server even after shutdown() has been
     * called.
     */
    public boolean isShared() throws RBRFatalException, RBRErrorException,  RBRWarningException 
    {
        return server.isPublic();
    }
    
    public boolean isKeptAwake() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	return server.isKeptAwake();
    }
    
    public Integer getTimeTillSleep() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	return server.getTimeTillSleep();
    }
    
    public boolean isSimulated() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        return server.isSimulated();
    }
    
    public Boolean isHardwareConnected() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	return server.isConnected();
    }
    
    public Boolean hasCondCorrCoefficients() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	return server.hasCondCorrCoefficients();
    }
    
    public Double[] getCondCorrCoefficients()  throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	Double[] coefficients = new Double[4];
    	// A server RBRWarningException is taken to mean the capability is unsupported: it is
    	// logged at info level and null is returned, so callers must check for null before
    	// indexing. RBRFatalException and RBRErrorException are not caught and reach the caller
    	// unchanged.
    	try
    	{
	    	coefficients = server.getCondCorrCoefficients();
    	}
    	catch(RBRWarningException e)
    	{
    		debugLogger.info("getCondCorrCoefficient returning null, ie cabability not supported");
    		return null;
    	}
    	
    	return coefficients;
    }
    
    public Boolean supportsCondCorr() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	return server.supportsCondCorr();
    }
    
    public Integer getConnectionSpeed() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	return server.getConnectionSpeed();
    }
    
    public Integer getFactoryDefaultConnectionSpeed() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	return server.getFactoryDefaultConnectionSpeed();
    }
    
    /**
     * The server's Date is wrapped with Joda's LocalDateTime object constructor, which reads it in
     * the JVM default time zone. setTime goes the other way through toDateTime(), also in the
     * default zone, so both directions agree as long as the zone does not change between them.
     */
    public synchronized LocalDateTime getTime() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	return new LocalDateTime(server.getTime());
    }
    
    public synchronized void setTime(LocalDateTime time) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // time must not be null, or this throws NullPointerException before the server is reached.
        // toDateTime() places the local time in the default zone to produce the instant the server
        // receives.
        server.setTime(time.toDateTime().toDate());
    }
    
    public synchronized Boolean hasBatteryVoltage() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        // Most methods from here on start with this guard. Because it runs before the server call,
        // a request made after shutdown() fails fast with RBRFatalException. A call already past
        // the guard when shutdown() runs still completes, since shutdown() neither takes this lock
        // nor interrupts the server.
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        return server.hasBatteryVoltage();
    }
    
    public synchronized Integer getBatteryVoltage() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        return server.getBatteryVoltage();
    }
    
    public synchronized void clearStreamingBuffer() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");
        
        // Synchronized like the other streaming-data methods, so on the same proxy a clear cannot
        // interleave with getStreamedData or getStreamedWaveBurstData.
        server.clearStreamingBuffer();
    }

    public synchronized Integer getMemoryUsed() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        // The memory getters are all synchronized and guarded; each value comes straight from the
        // server with no unit conversion or caching in this proxy.
        return server.getMemoryUsed();
    }
    
    public synchronized Integer getMemorySamplesStored() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        return server.getMemorySamplesStored();
    }
    
    public synchronized String getMemoryType() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        return server.getMemoryType();
    }
    
    public synchronized Integer getMemoryCapacity() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }

        return server.getMemoryCapacity();
    }
    
    public synchronized Integer getMemoryFree() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        return server.getMemoryFree();
    }
    
    /**
     * This estimate and the two after it are guarded but not synchronized, so they can run
     * alongside a synchronized call on the same proxy. The description is forwarded untouched, and
     * the estimate is whatever the server computes from it.
     */
    public Double getEstimatedBatteryUsagePercent(LoggerDescription description) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }

    	return server.getEstimatedBatteryUsagePercent(description);
    }
    
    public Double getEstimatedBatteryUsageConsumption(LoggerDescription description) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }

    	return server.getEstimatedBatteryUsageConsumption(description);
    }
    
    public Double getEstimatedMemoryUsage(LoggerDescription description) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }

    	return server.getEstimatedMemoryUsage(description);
    }
       
    /**
     * Guarded but unsynchronized. getCalibrationCoefficients also calls server.isCalibrated()
     * directly when its read comes back null.
     */
    public boolean isCalibrated() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");
            
        return server.isCalibrated();
    }
    
    public synchronized void setCalibrationCoefficients(ICalibration[] calibrations) throws RBRFatalException,  RBRWarningException, RBRErrorException
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");
        // The whole array goes to the server in one call; this proxy neither checks its length nor
        // copies it first.
        server.setCalibrationCoefficients(calibrations);
    }
    
    public synchronized void setCondCorrCoefficients(Double[] coefficients) throws RBRFatalException, RBRWarningException, RBRErrorException
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");
        server.setCondCorrCoefficients(coefficients);
    }
    
    public synchronized LocalDateTime getMostRecentCalibrationTime() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	if (shutdown)
    		throw new RBRFatalException("Shutting down instrument");
    	
    	// Converted in the default time zone, the same way as getTime.
    	return new LocalDateTime(server.getMostRecentCalibrationTime());
    }
       
    public synchronized ICalibration[] getCalibrationCoefficients() throws  RBRFatalException, RBRErrorException, RBRWarningException 
    {
        ICalibration[] calibrationCoefficients = server.getCalibrationCoefficients();

        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        // A null read is resolved by asking the server whether the instrument reports itself
        // calibrated. If it does, RBRWarningException is thrown; if not, the situation is logged
        // and default coefficients are returned. A non-null read is returned as is, with no extra
        // isCalibrated query.
        if (calibrationCoefficients == null) {
            if (server.isCalibrated()) {
                throw new RBRWarningException("Could not read calibration coefficients");
            } else {
                debugLogger.error("ClientLoggerModel not calibrated. Read default calibration coefficients.");
                // getDefaultCalibrationCoefficients is also synchronized; this thread already
                // holds the lock, so the call re-enters it without blocking, and its own shutdown
                // test repeats the one above.
                calibrationCoefficients = getDefaultCalibrationCoefficients();
            }
        }
        
        return calibrationCoefficients;
    }
    
    public synchronized Object[] getCalibrationEpisode(Integer episode) throws  RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        // The episode number goes to the server as given; no bounds check against
        // getCalibrationHistoryNumberOfEpisodes is made here.
        return server.getCalibrationEpisode(episode);
    }

    public synchronized Integer getCalibrationHistoryNumberOfEpisodes() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        return server.getCalibrationHistoryNumberOfEpisodes();
    }
    
    public synchronized ICalibration[] getDefaultCalibrationCoefficients() throws  RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        return server.getDefaultCalibrationCoefficients();
    }
    
    public synchronized void setLoggingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        // Guarded and synchronized. The matching getter below reads the value through
        // server.getLoggingEnabled.
        server.setLoggingEnabled(enabled);
    }
    
    public synchronized Boolean isLoggingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        return server.getLoggingEnabled();
    }
    
    public synchronized Object[] getSampleSingleChannel(int channelIndex) throws RBRFatalException,  RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        // channelIndex is forwarded without a range check, and the returned Object array is
        // whatever the server builds for that channel.
        return server.getSampleSingleChannel(channelIndex);
    }
    
    public synchronized Object[] getSampleAllChannels() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        // Reads a fresh sample through the server's getSampleAllChannels;
        // getCachedSampleAllChannels further down calls a different server method, and this proxy
        // stores neither result.
        return server.getSampleAllChannels();
    }
    
    /**
     * The full-speed choice is passed straight to the server. The debug line is written only if the
     * server call returns without throwing.
     */
    public synchronized void startDownload(boolean fullspeeddownload) throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        server.startDownload(fullspeeddownload);
        debugLogger.debug("startDownload()");
    }
    
    /**
     * Same pattern as startDownload, but forwarded to startDownloadFullMemory; the debug line
     * again follows only a successful server call.
     */
    public synchronized void startDownloadFullMemory(boolean fullspeeddownload) throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        server.startDownloadFullMemory(fullspeeddownload);
        debugLogger.debug("startDownloadFullMemory()");
    }
    
    public synchronized void stopDownload() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        server.stopDownload();
        // Logged after the server call, so the trace only appears if stopping did not throw.
        debugLogger.debug("stopDownload()");
    }
    
    public synchronized Double getDownloadProgress() throws RBRFatalException,  RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        // Progress and remaining seconds are read separately, each under the lock, so the two
        // values may come from different moments of a running download.
        return server.getDownloadProgress();
    }
    
    public synchronized Integer getDownloadSecondsRemaining() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        return server.getDownloadSecondsRemaining();
    }
    
    public synchronized byte[] transferDownload() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        // Unlike the start and stop methods, the trace is written before the server call, so it
        // appears even when the transfer then throws.
        debugLogger.debug("transferDownload()");
        return server.transferDownload();
    }
    
    public synchronized String getInstrumentStateString() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        return server.getInstrumentStateString();
    }
    
    public synchronized Integer getInstrumentStateValue() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        // The server's number is narrowed to short and widened back to int, so the result always
        // lies between -32768 and 32767; for example, 40000 would come back as -25536.
        return (int) server.getInstrumentStateValue().shortValue();
    }
    
    public synchronized void setLoggingStartTime(LocalDateTime time) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        // Same default-zone conversion as setTime; a null time throws NullPointerException before
        // the server is reached. The end-time setter below works the same way.
        server.setLoggingStartTime(time.toDateTime().toDate());
    }
    
    public synchronized void setLoggingEndTime(LocalDateTime time) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        server.setLoggingEndTime(time.toDateTime().toDate());
    }
    
    public synchronized void setLoggingSamplingPeriod(Duration duration) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        // The cast applies to the millisecond count before the integer division, so the server
        // receives whole seconds with any fraction dropped: 1500 ms becomes 1 and 999 ms becomes
        // 0.
        server.setLoggingSamplingPeriod((int) duration.getMillis() / 1000);
    }
    
    public synchronized LocalDateTime getLoggingStartTime() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        return new LocalDateTime(server.getLoggingStartTime());
    }
    
    public synchronized LocalDateTime getLoggingEndTime() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        return new LocalDateTime(server.getLoggingEndTime());
    }
    
    public synchronized Duration getLoggingSamplingPeriod() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        // The seconds value is multiplied by the long literal 1000l, so the product is computed in
        // long: 3600 becomes a Duration of 3,600,000 ms. Combined with the setter, a period set as
        // 1.5 s reads back as 1 s.
        return new Duration(server.getLoggingSamplingPeriod().intValue() * 1000l);
    }
    
    public synchronized Integer getMinimumIntegerSamplingPeriod(LoggerDescription description) throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        // The description is forwarded untouched; the minimum is returned as the server's Integer
        // with no conversion to Duration.
        return server.getMinimumIntegerSamplingPeriod(description);
    }
    
    public synchronized Double[] getAvailableSubSecondSamplingPeriods() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
    	if (shutdown)
            throw new RBRFatalException("Shutting down instrument");
    	
    	// Returned as the server's raw Double values, unlike the main sampling period, which is
    	// wrapped in a Duration; no unit conversion happens here.
    	return server.getAvailableSubSecondSamplingPeriods();
    }
    
    
    /**
     * hasStreaming through setConnectionSpeed are guarded but not synchronized, so they can run
     * while a synchronized call such as getStreamedData holds the lock.
     */
    public boolean hasStreaming() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        return server.hasStreaming();
    }
    
    public boolean isStreamingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        // Forwards to server.isStreaming, which is a separate server call from
        // server.isCurrentlyStreaming used by the cached check below.
        return server.isStreaming();
    }
    
    public void setStreamingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");
        
        server.setStreamingEnabled(enabled);
    }
    
    public void setStreamingBaud(Integer baud) throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");
        
        server.setStreamingBaud(baud);
    }
    
    /**
     * Unlike getConnectionSpeed, which skips the guard, this setter fails with RBRFatalException
     * after shutdown().
     */
    public void setConnectionSpeed(Integer speed) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	if (shutdown)
            throw new RBRFatalException("Shutting down instrument");
    	
    	server.setConnectionSpeed(speed);
    }
    
    public synchronized Object[] getStreamedData(Long date) throws RBRFatalException,  RBRErrorException, RBRWarningException 
    {
    	if (shutdown)
            throw new RBRFatalException("Shutting down instrument");
    	
    	// The Long argument is forwarded as is; this proxy keeps no record of which streamed data
    	// has already been fetched.
    	return server.getStreamedData(date);
    }

    public synchronized Object[] getStreamedWaveBurstData(Long date)  throws RBRFatalException,  RBRErrorException, RBRWarningException 
    {
    	if (shutdown)
            throw new RBRFatalException("Shutting down instrument");
    	
    	return server.getStreamedWaveBurstData(date);
    }
    
    public synchronized Boolean isCurrentlyStreaming() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");
        
        // The server is read again only when the cached value is null or more than 2000 ms old.
        // For example, calls at t, t+1500 and t+2500 ms query the server only at t and t+2500.
        // Synchronization keeps this test and the updates of both fields together for callers on
        // this proxy.
        if (isCurrentlyStreaming == null || System.currentTimeMillis() - lastReadisCurrenlyStreaming > 2000) {
            isCurrentlyStreaming = server.isCurrentlyStreaming();
            // The timestamp is taken after the server returns, so the two-second window starts
            // from the end of the query, not its start.
            lastReadisCurrenlyStreaming = System.currentTimeMillis();
        }
        
        return isCurrentlyStreaming;
    }
    
    /**
     * The averaging, sampling-LED, 6 Hz profiling and power methods that follow are all guarded
     * but unsynchronized pass-throughs to the matching server calls.
     */
    public boolean hasAveraging() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        return server.hasAveraging();
    }
    
    public boolean isAveragingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
                
        return server.isAveragingEnabled();
    }
    
    public void setAveragingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        server.setAveragingEnabled(enabled);
    }
    
    public void setAveragingDurationInSeconds(Integer value) throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }

        // The value is forwarded in seconds without any check here; in particular
        // getAveragingMaxDurationInSeconds is not consulted before sending.
        server.setAveragingDurationInSeconds(value);
    }

    public int getAveragingDurationInSeconds() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }

        // Declared as primitive int, so the server's value is unboxed on return.
        return server.getAveragingDurationInSeconds();
    }

    public int getAveragingMaxDurationInSeconds() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        return server.getAveragingMaxDurationInSeconds();
    }
    
    public boolean hasSamplingLED() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }

        return server.hasSamplingLED();
    }


    public boolean isSamplingLEDEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
                
        return server.isSamplingLEDEnabled();
    }

    public void setSamplingLEDEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        server.setSamplingLEDEnabled(enabled);
    }
    
    public boolean has6HzProfiling() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }

        return server.has6HzProfiling();
    }


    public boolean is6HzProfilingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
                
        return server.is6HzProfilingEnabled();
    }

    public void set6HzProfilingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }

        server.set6HzProfilingEnabled(enabled);
    }
    
    public boolean isPowerAlwaysOnEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
                
        return server.isPowerAlwaysOnEnabled();
    }
    
    public void setPowerAlwaysOnEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        server.setPowerAlwaysOnEnabled(enabled);
    }
    
    /**
     * Only a setter is offered here for automatic power-on; no matching getter is forwarded by
     * this proxy.
     */
    public void setAutomaticPowerOnEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        server.setAutomaticPowerOnEnabled(enabled);
    }
    
    /**
     * A Boolean object is accepted and passed on; the matching getter below also returns a
     * Boolean.
     */
    public void setAutoRun(Boolean autoRun) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
    	
    	server.setAutoRun(autoRun);
    }
    
    public Boolean isAutoRunEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
    	
    	return server.isAutoRunEnabled();
    }
    
    public Boolean hasExternalPowerConnector() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
    	
    	return server.hasExternalPowerConnector();
    }
    
    /**
     * Engineering-units and realtime-output methods follow the same guarded, unsynchronized
     * pattern as the averaging group.
     */
    public boolean hasEngineeringUnitsOutput() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }

        return server.hasEngineeringUnitsOutput();
    }


    public boolean isEngineeringUnitsOutputEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
                
        return server.isEngineeringUnitsOutputEnabled();
    }
    
    public boolean isBatteryVoltageDuringRealtimeEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
                
        return server.isBatteryVoltageDuringRealtimeEnabled();
    }
    
    public boolean isSerialDuringRealtimeEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
                
        return server.isSerialDuringRealtimeEnabled();
    }
    
    public void setEngineeringUnitsOutputEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }

        server.setEngineeringUnitsOutputEnabled(enabled);
    }
    
    /**
     * Skips the shutdown test that the neighbouring inhibit-storage methods make, so it still
     * reaches the server after shutdown().
     */
    public boolean hasInhibitDataStorage() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	return server.hasInhibitDataStorage();
    }

    public boolean isInhibitDataStorageEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
                
        return server.isInhibitDataStorageEnabled();
    }

    public void setInhibitDataStorageEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }

        server.setInhibitDataStorageEnabled(enabled);
    }
    
    /**
     * Each thresholding setting is forwarded on its own; this proxy neither checks a value against
     * getThresholdingValidRange nor orders the calls, so a caller wanting that range must fetch it
     * first.
     */
    public boolean hasThresholding() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }

        return server.hasThresholding();
    }

    public void setThresholdingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if(shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        server.setThresholdingEnabled(enabled);
    }
    
    public boolean isThresholdingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
    	
    	return server.isThresholdingEnabled();
    }
    
    public void setThresholdingChannelIndex(Integer channelIndex) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if(shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        server.setThresholdingChannelIndex(channelIndex);
    }
    
    public Integer getThresholdingChannelIndex() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
    	
    	return server.getThresholdingChannelIndex();
    }
    
    public void setThresholdingWhenGreaterThan(Boolean whenGreaterThan) throws RBRFatalException, RBRWarningException, RBRErrorException
    {
        if(shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        server.setThresholdingWhenGreaterThan(whenGreaterThan);
    }
    
    public Boolean getThresholdingWhenGreaterThan() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
        if(shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        return server.getThresholdingWhenGreaterThan();
    }
    
    public Double[] getThresholdingValidRange(Integer channelIndex) throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}

    	// Takes its own channelIndex argument rather than reading getThresholdingChannelIndex, so
    	// a caller can ask about any channel.
    	return server.getThresholdingValidRange(channelIndex);
    }
    
    public Double getThresholdingValue() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}

    	return server.getThresholdingValue();
    }
    
    public void setThresholdingValue(Double value) throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}

    	// The Double goes to the server as given, with no comparison to the valid range.
    	server.setThresholdingValue(value);
    }
    
    public Integer getThresholdingSamplingPeriod() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}

    	return server.getThresholdingSamplingPeriod();
    }
    
    public void setThresholdingSamplingPeriod(Integer samplingPeriod) throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}

    	// Forwarded as the server's raw Integer, unlike the main logging period, which is
    	// converted from a Duration.
    	server.setThresholdingSamplingPeriod(samplingPeriod);
    }
    
    public boolean hasThresholdingHysteresis() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
    	
    	return server.hasThresholdingHysteresis();
    }
    
    public Boolean isThresholdingHysteresisEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
    	
    	return server.isThresholdingHysteresisEnabled();
    }
    
    public void setThresholdingHysteresisEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }

        server.setThresholdingHysteresisEnabled(enabled);
    }
    
    public void setThresholdingHysteresisDurationInSamples(Integer durationInSamples) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }

        // The duration is counted in samples and forwarded unchanged.
        server.setThresholdingHysteresisDurationInSamples(durationInSamples);
    }
    
    public Integer getThresholdingHysteresisDurationInSamples() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	if (shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }

        return server.getThresholdingHysteresisDurationInSamples();
    }
    
    /**
     * The wave methods that follow are guarded but unsynchronized; only the wave sampling period
     * is converted between Duration and whole seconds.
     */
    public Boolean hasWaves() throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
		
		return server.hasWaves();
	}
	
	public Boolean isWavesEnabled() throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
		
		return server.isWavesEnabled();
	}
	
	public void setWavesEnabled(boolean enabled) throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
		
		server.setWavesEnabled(enabled);
	}
	
	public Double[] getWavesEstimatedBandwidthFrequencies(LoggerDescription description) throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
		
		// The description is forwarded untouched and the server's frequency array is returned as
		// is.
		return server.getWavesEstimatedBandwidthFrequencies(description);
	}
	
	public Duration getWavesWaveSamplingPeriod() throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
		
		// As with the logging period, whole seconds from the server become milliseconds in long
		// arithmetic, so 2 becomes a Duration of 2000 ms.
		return new Duration(server.getWavesWaveSamplingPeriod().intValue() * 1000l);
	}
	
	public Integer getWavesWaveBurstLength() throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
		
		return server.getWavesWaveBurstLength();
	}
	
	public Double getWavesInstrumentHeight() throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
		
		return server.getWavesInstrumentHeight();
	}
	
	public Integer getWavesTideWaveSamplingFrequency() throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
		
		return server.getWavesTideWaveSamplingFrequency();
	}
	
	public void setWavesInstrumentHeight(Double height) throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
		
		server.setWavesInstrumentHeight(height);
	}
	
	public void setWavesWaveBurstLength(Integer burstLength) throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
		
		server.setWavesWaveBurstLength(burstLength);
	}
	
	public void setWavesWaveSamplingPeriod(Duration duration) throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
		
		// Same truncation as setLoggingSamplingPeriod: the millisecond count is cast, then
		// divided, so 2500 ms is sent as 2.
		server.setWavesWaveSamplingPeriod((int)duration.getMillis() / 1000);
	}
	
	public void setWavesTideWaveSamplingFrequency(Integer frequency) throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
		
		// The frequency is forwarded as a plain Integer, with no conversion on the way in or on
		// the way out through the getter above.
		server.setWavesTideWaveSamplingFrequency(frequency);
	}
    
    public synchronized String getModel() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        // Model, serial ID and firmware version are guarded and synchronized, and each one is read
        // from the server again on every call.
        return server.getModel();
    }
        
    public synchronized String getSerialID() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        return server.getSerialID();
    }
    
    public synchronized Double getFirmwareVersion() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        // The version comes back as a Double exactly as the server reports it.
        return server.getFirmwareVersion();
    }   
    
    public synchronized Integer getInstrumentSampleLatency() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
            throw new RBRFatalException("Shutting down instrument");

        return server.getInstrumentSampleLatency();
    }
    
    public synchronized Object[] getInstrumentChannels() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
        {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        return server.getInstrumentChannels();
    }
    
    public synchronized Integer getAutoRangingFixedGains(int channelIndex) throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
        {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        // The channel index is forwarded unchecked to the server method spelled
        // getAutoRangingFixedgain; the setter below uses the matching setAutoRangingFixedgain.
        return server.getAutoRangingFixedgain(channelIndex);
    }
    
    public synchronized Integer getAutoRangingGainSwitchingMode(int channelIndex) throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
        {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        return server.getAutoRangingGainSwitchingMode(channelIndex);
    }
    
    public synchronized Integer getAutoRangingSensorType(int channelIndex) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown)
        {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        return server.getAutoRangingSensorType(channelIndex);
    }

    public synchronized void setAutoRangingFixedGain(int channelIndex, Integer gain) throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
        {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        // Both arguments are forwarded unchanged, and the gain value is not validated here.
        server.setAutoRangingFixedgain(channelIndex, gain);
    }
    
    public synchronized Boolean hasAutoranging() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
        {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        return server.hasAutoranging();
    }
    
    public synchronized void setAutoRangingGainSwitchingMode(int channelIndex, Integer mode) throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
        {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        server.setAutoRangingGainSwitchingMode(channelIndex, mode);
    }
    
    public synchronized void setAutoRangingSensorType(int channelIndex, Integer sensorType) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown)
        {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        server.setAutoRangingSensorType(channelIndex, sensorType);
    }
        
    public synchronized Object[] getCachedSampleAllChannels() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown)
        {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        // Forwards to a separate server method from getSampleAllChannels; this proxy stores
        // neither result.
        return server.getCachedSampleAllChannels();
    }
    
    public Integer getMemoryHeaderLength() throws RBRFatalException, RBRErrorException, RBRWarningException 
    {
        if (shutdown) 
        {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        // Guarded but, unlike the other memory getters, not synchronized.
        return server.getMemoryHeaderLength();
    }
    
    public synchronized Double getMinimumWinVersionRequired() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown)
        {
            throw new RBRFatalException("Shutting down instrument");
        }

        // The minimum version and the flag reporting whether one exists are fetched separately, so
        // a caller that needs both makes two server calls.
        return server.getMinimumWinVersionRequired();
    }
    
    public synchronized Boolean hasMinimumWinVersionRequired() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown)
        {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        return server.hasMinimumWinVersionRequired();
    }
  
    public synchronized Boolean isSupported() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (shutdown)
        	throw new RBRFatalException("Shutting down instrument");
        
        return server.isSupported();
    }
    
    public synchronized Boolean isMicroSalinometer()
    {
        // Besides shutdown(), this is the only method that declares none of the RBR exceptions. It
        // also skips the shutdown test, so it still answers after shutdown().
        return server.isMicroSalinometer();
    }
    
    public void manualDisconnect() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
    	
    	// Disconnecting does not set the shutdown flag, so later guarded calls still reach the
    	// server; only shutdown() stops them.
    	server.manualDisconnect();
    }
    
    public void startMetaTableRetrieval(Integer tableId) throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
    	
    	// The meta-table methods each forward one step on its own. The proxy tracks no pending
    	// action, so the caller sequences starting, polling with hasMetaTableActionCompleted and
    	// reading back.
    	server.startMetaTableRetrieval(tableId);
    }
    
    public boolean hasMetaTableActionCompleted() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
    	
    	return server.hasMetaTableActionCompleted();
    }
    
    public String getMetaTableStatus() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
    	
    	return server.getMetaTableStatus();
    }
    
    public String getMetaTable() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
    	
    	return server.getMetaTable();
    }
    
    public void startMetaTableStore(String metaTable, int tableId) throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
    	
    	// The table text and id are passed through together; nothing is parsed or checked here.
    	server.startMetaTableStore(metaTable, tableId);
    }
    
    public void startMetaTableSensorConfiguration(Integer tableId) throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
    	
    	server.startMetaTableSensorConfiguration(tableId);
    }
    
    public String getContainerKey() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
    	if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
    	
    	return server.getContainerKey();
    }
	
	public Boolean isDeveloperVersion() throws RBRFatalException, RBRWarningException, RBRErrorException
	{    
	    if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
	    
	    // Guarded like its neighbours and forwarded with no caching.
	    return server.isDeveloperVersion();
	}
	
	public void stopPump() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
	    if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
	    
	    // The pump, chamber and valve commands are guarded, unsynchronized pass-throughs; the
	    // boolean argument goes to the server unchanged.
	    server.stopPump();
    }
	
	public void fillChamber(boolean enabled) throws RBRFatalException, RBRWarningException, RBRErrorException
	{    
	    if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
	    
	    server.fillChamber(enabled);
	}
	
	public void flushChamber(boolean enabled) throws RBRFatalException, RBRWarningException, RBRErrorException
	{    
	    if(shutdown) {
    		throw new RBRFatalException("Shutting down instrument");
    	}
	    
	    server.flushChamber(enabled);
	}
	
	public void enableMS310StandardSampleValve(boolean enabled) throws RBRFatalException, RBRWarningException, RBRErrorException
    {
        if(shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        server.enableMS310StandardSampleValve(enabled);
    }
	
	public Boolean isConnectedViaNetwork() throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		if(shutdown) {
			throw new RBRFatalException("Shutting down instrument");
	    }
		
		// These capability queries are read from the server on every call; none of them is cached
		// here.
		return server.isConnectedViaNetwork();
	}
	
	public Boolean hasHighRateSamplingFrequency() throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		if(shutdown) {
			throw new RBRFatalException("Shutting down instrument");
	    }
		
		return server.hasHighRateSamplingFrequency();
	}
	
	public Boolean hasSerialDuringRealtime() throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		if(shutdown) {
			throw new RBRFatalException("Shutting down instrument");
	    }
		
		return server.hasSerialDuringRealtime();
	}
    
    public void enableSoftwarePumpControl(boolean enabled) throws RBRFatalException, RBRWarningException, RBRErrorException
    {
        if(shutdown) {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        server.enableSoftwarePumpControl(enabled);
    }
    
    public void switchToFactoryMode() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
        if(shutdown)
        {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        // Guarded like the other commands; this proxy changes none of its own state when
        // switching.
        server.switchToFactoryMode();
    }
    
    public Boolean[] isCalibrationRequired() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if(shutdown)
        {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        // The per-item Boolean array is returned exactly as the server builds it.
        return server.isCalibrationRequired();
    }
    
    public void startCalibrationExpiryCheck() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	if(shutdown)
    	{
    		throw new RBRFatalException("Shutting down instrument");
    	}
    	
    	// Starting the expiry check and polling its progress are independent calls; the proxy
    	// keeps no state between them.
    	server.startCalibrationExpiryCheck();
    }
    
    public IOProgressEventType getCalibrationExpiryCheckProgress() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	if(shutdown)
    	{
    		throw new RBRFatalException("Shutting down instrument");
    	}
    	
    	return server.getCalibrationExpiryCheckProgress();
    }
    
    public synchronized Date maximizeLoggingEndTimeForBatteryUsage(LoggerDescription loggerDescription) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if(shutdown)
        {
            throw new RBRFatalException("Shutting down instrument");
        }
        
        // Returns the server's Date unconverted, unlike the logging start and end getters, which
        // wrap their values in LocalDateTime.
        return server.maximizeLoggingEndTimeForBatteryUsage(loggerDescription);
    }
    
    public synchronized Duration minimizeSamplingPeriodForBatteryUsage(LoggerDescription loggerDescription) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
    	if(shutdown)
        {
            throw new RBRFatalException("Shutting down instrument");
        }
    	
    	// The server value becomes the Duration's millisecond count through longValue(), whereas
    	// getLoggingSamplingPeriod scales seconds by 1000. A result of 500 gives a 500 ms
    	// Duration.
    	return new Duration(server.minimizeSamplingPeriodForBatteryUsage(loggerDescription).longValue());
    }
    
    
    public void shutdown()
    {
        // Only sets the flag: it does not take the instance lock, notify the server or wait for
        // calls in progress. Guarded calls made afterwards throw RBRFatalException, while the
        // unguarded ones keep forwarding.
        shutdown = true;
    }
}
