/*
 * Forwards logger level 2 requests from the UI to the L2ServerModel given at construction, mostly
 * returning the server's answers unchanged. Most methods are synchronized on the proxy, so calls
 * through one instance run one at a time; the unsynchronized ones (container key, simulation flag,
 * download flags, estimates, description writes, instrumentLost, error message) do not wait for
 * that lock. The description getters build a new description object from the map the server
 * returns, and they log and return null when that fails. Times cross the boundary as Joda
 * LocalDateTime on this side and java.util.Date on the server side.
 */
package com.jalrivio.ruskin.L2;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2ParosDescription;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryDescription;
import com.jalrivio.ruskin.data.logger2.factory.L2ParosFactoryDescription;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2ServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.LoggerCommands;
import com.jalrivio.ruskin.ui.Activator;

import java.net.MalformedURLException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.joda.time.LocalDateTime;

/**
 * This class acts as a proxy between the L2 server and the L2 client. It is used for logger level 2 commands and sampling.
 */
public class L2Proxy {
	/**
	 * Used for log4j logging in an application to output messages during execution.
	 */
	private Logger debugLogger = Log4JLogger.getServerLogger();
	
	/**
	 * We use this server for all interaction with the L2 server.
	 */
	private L2ServerModel server;

	/**
	 * Keeps the given server without a null check, so a null server only shows up as a
	 * NullPointerException on the first delegated call, or as a null description from the getters
	 * that catch exceptions.
	 */
	public L2Proxy(L2ServerModel server) throws MalformedURLException {
		this.server = server;
	}
	
	/**
	 * Any exception here is caught, including the RBR exceptions the server throws and a
	 * NullPointerException if the server returns no description, and only its message is logged;
	 * callers must treat a null result as failure.
	 */
	public synchronized L2Description getL2Description()	throws RBRFatalException, RBRErrorException, RBRWarningException{
		L2Description description = null;
		try {
			description = new L2Description(server.getL2Description().getMap());
		} catch (Exception e) {
			debugLogger.error(e.getMessage());
		}
		return description;
	}
	
	/**
	 * Not synchronized, unlike the model and serial ID getters, so it can run while another thread
	 * holds the proxy's lock.
	 */
	public String getContainerKey() throws RBRFatalException, RBRWarningException, RBRErrorException{
		return server.getContainerKey();
	}
	
	public synchronized String getModel() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return server.getModel();
	}
	
	public synchronized String getPort() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return server.getPort();
	}
	
	public synchronized String getSerialID() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return  server.getSerialID();
	}

	public boolean isSimulated() throws RBRFatalException, RBRErrorException, RBRWarningException{
		return server.isSimulated();
	}
	
	public synchronized Boolean isSupported() throws RBRFatalException, RBRErrorException, RBRWarningException{
		return server.isSupported();
	}
	
	public synchronized Boolean isVirgin() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return server.isVirgin();
	}

	
	/**
	 * The Joda conversion reads the server's Date in the JVM default time zone, which matches
	 * setTime, so a value set and then read back in the same JVM keeps its wall-clock time.
	 */
	public synchronized LocalDateTime getTime() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return new LocalDateTime(server.getTime());		
	}
	
	public synchronized void setTime(LocalDateTime time) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// toDateTime() applies the default zone, so local 10:00 in a zone at UTC-5 reaches the
		// server as the instant 15:00 UTC; a null time throws NullPointerException before the
		// server is called.
		server.setTime(time.toDateTime().toDate());
	}

	public synchronized String getInstrumentState() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return server.getInstrumentState();
	}

	/**
	 * The estimate comes from the description passed in, not from any state held here, and the
	 * call is not synchronized.
	 */
	public Double getEstimatedBatteryUsagePercent(L2Description description) 
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		return server.getEstimatedBatteryUsagePercent(description);
	}

	public Double getEstimatedMemoryUsage(L2Description description) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return server.getEstimatedMemoryUsage(description);
	}

	public synchronized Integer getMemoryUsed() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return server.getMemoryUsed();
	}
	
	public Boolean writeDescriptionToLogger(L2Description newInstrumentDescription) 
			throws RBRFatalException, RBRErrorException, RBRWarningException{
		return server.writeDescriptionToLogger(newInstrumentDescription);
	}
	
	public synchronized void setLoggingEnabled(boolean enableLogging) 
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setLoggingEnabled(enableLogging);
	}	
	
	public synchronized Boolean isLoggingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException{
		return server.isLoggingEnabled();
	}

	/**
	 * The timestamp is passed through unchanged, so its meaning and the handling of null are
	 * decided by the server.
	 */
	public synchronized Object[] getStreamedData(Long fromTimestamp) 
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		return server.getStreamedData(fromTimestamp);		
	}
	
	public synchronized void clearStreamingBuffer() throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.clearStreamingBuffer();		
	}
	
	public synchronized Integer getDownloadSecondsRemaining() 
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		return server.getDownloadSecondsRemaining();
	}
	
	public synchronized Double getDownloadProgress() 
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		return server.getDownloadProgress();
	}

	/**
	 * The call is logged before delegating, so the log shows the attempt even if the server then
	 * throws.
	 */
	public synchronized void startDownload(boolean fullspeeddownload, String filePath, 
			String deploymentName, String comment) 
					throws RBRFatalException, RBRErrorException, RBRWarningException{
		debugLogger.debug("startDownload()");			
		server.startDownload(fullspeeddownload, filePath, deploymentName, comment);
	}
	
	public synchronized void startDownloadWithUpload(boolean fullspeeddownload, String filePath,
			String deploymentName, String comment, String bathName) 
					throws RBRFatalException, RBRErrorException, RBRWarningException{
		debugLogger.debug("startDownloadWithUpload()");			
		server.startDownloadWithUpload(fullspeeddownload, filePath, deploymentName, comment, bathName);
	}

	/**
	 * Left unsynchronized, so it can be polled while a synchronized call such as startDownload or
	 * stopDownload holds the proxy's lock.
	 */
	public boolean isDownloading() {
		return server.isDownloading();
	}
	
	public synchronized void stopDownload() 
			throws RBRFatalException, RBRErrorException, RBRWarningException{			
		debugLogger.debug("stopDownload()");
		server.stopDownload();
	}
	
	public synchronized Object[] sampleAllChannels() 
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		return server.sampleAllChannels();		
	}
	

	public synchronized Boolean setCalibrationCoefficients(ICalibration[] calibrationCoefficients)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		return server.setCalibrationCoefficients(calibrationCoefficients);
	}

	public synchronized Boolean setParosFECalibrationCoefficients(L2ParosDescription l2ParosDescription) throws RBRFatalException, RBRWarningException, RBRErrorException {
		return server.setParosFECalibrationCoefficients(l2ParosDescription);
	}

	public synchronized Boolean setParosFEConfiguration(L2ParosFactoryDescription l2ParosFactoryDescription) throws RBRFatalException, RBRWarningException, RBRErrorException {
		return server.setParosFEConfiguration(l2ParosFactoryDescription);
	}

	/**
	 * Follows the same catch, log and return null pattern as getL2Description.
	 */
	public synchronized L2ParosDescription getL2ParosDescription()
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		L2ParosDescription description = null;
		try {
			description = new L2ParosDescription(server.getL2ParosDescription().getMap());
		} catch (Exception e) {
			debugLogger.error(e.getMessage());
		}
		return description;
	}
	
	/**
	 * Also returns null on any failure, with only the exception message logged.
	 */
	public synchronized L2ParosFactoryDescription getL2ParosFactoryDescription()
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		L2ParosFactoryDescription description = null;
		try {
			description = new L2ParosFactoryDescription(server.getL2ParosFactoryDescription().getMap());
		} catch (Exception e) {
			debugLogger.error(e.getMessage());
		}
		return description;
	}

	public synchronized Object[] getHistoricalCalibration(Integer index) 
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		return server.getHistoricalCalibration(index);
	}

	public synchronized Date maximizeLoggingEndTimeForBatteryUsage(
			L2Description l2Description) throws RBRFatalException, RBRWarningException, RBRErrorException {
		return server.maximizeLoggingEndTimeForBatteryUsage(l2Description);
	}
	
	public synchronized Integer minimizeSamplingPeriodForBatteryUsage(L2Description l2Description) 
			throws RBRFatalException, RBRWarningException, RBRErrorException{
		return server.minimizeSamplingPeriodForBatteryUsage(l2Description);
	}
	
	/**
	 * Each communication exception is rethrown as the RBR level its type maps to: busy becomes an
	 * error, other communication failures become fatal, and an unsupported capability becomes a
	 * warning. Only the message is carried over, and the original exception is not attached as the
	 * cause. The busy case is caught before the general communication case.
	 */
	public synchronized Double getUpdatedPowerValue(LoggerCommands.Key key) throws RBRFatalException, RBRWarningException, RBRErrorException{
		try {
			return server.getUpdatedPowerValue(key);
		} catch (InstrCommBusyException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			throw new RBRFatalException(e.getMessage());
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRWarningException(e.getMessage());
		}
	}
	
	/**
	 * The server's map is wrapped first and the UI bundle version is stamped on afterwards. If the
	 * server call fails the result is null; if only the version lookup fails, the assigned
	 * description is still returned, just without a version.
	 */
	public synchronized L2FactoryDescription getL2FactoryDescription() throws RBRFatalException, RBRErrorException, RBRWarningException {
		L2FactoryDescription description = null;
		try {
			description = new L2FactoryDescription(server.getL2FactoryDescription().getMap());
			description.setRuskinVersion(Activator.getDefault().getBundle().getVersion().toString());
		} catch (Exception e) {
			debugLogger.error(e.getMessage());
		}
		return description;
	}
	
	/**
	 * Not synchronized, unlike setCalibrationCoefficients and the other synchronized write calls.
	 */
	public Boolean writeFactoryDescriptionToLogger(L2FactoryDescription newInstrumentDescription) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return server.writeFactoryDescriptionToLogger(newInstrumentDescription);
	}

	/**
	 * Delegates directly with no lock and no local state change; the proxy keeps its server
	 * reference afterwards.
	 */
	public void instrumentLost() throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.instrumentLost();
	}

	/**
	 * Only writes a log line; the server is not called and the proxy stays usable.
	 */
	public void shutdown() {
		debugLogger.info("Shutdown called ");
	}
	
	/**
	 * Another unsynchronized read of download state, usable alongside isDownloading while a
	 * download call holds the lock.
	 */
	public boolean wasDownloadCanceled(){
		return server.wasDownloadCanceled();
	}
	
	/**
	 * Returns whatever message the server currently holds; nothing here clears or caches it.
	 */
	public String getErrorMessage() {
		return server.getErrorMessage();
	}

}
