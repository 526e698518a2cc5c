/*
 * Declares the operations a caller uses on one connected instrument, without any implementation.
 * Most identity and description getters declare no checked exceptions, while most calls that read
 * or change instrument settings declare InstrCommException. Streamed samples and downloaded data
 * are both exposed as FixedLengthFIFO buffers of Object arrays. Paros descriptions have their own
 * getters and setters, alongside the general and factory descriptions.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2ParosDescription;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryDescription;
import com.jalrivio.ruskin.data.logger2.factory.L2ParosFactoryDescription;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrSettingFailedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.util.Date;

/**
 * Operations on one connected instrument: identity and description, calibration, clock, logging
 * schedule, power readings, streaming and memory download.
 */
public interface IL2
{			
	/**
	 * Interface fields are implicitly public, static and final, so every implementation and caller
	 * sees this one shared value.
	 */
	static final int AWAKETIME = 10;
	
	/**
	 * This is the only method here that declares InterruptedException, so callers handle a thread
	 * interrupt here rather than a link error.
	 */
	Boolean isConnected() throws InterruptedException;
	Date getLastSpokenTo();
	/**
	 * Unlike getLastSpokenTo, this may throw InstrCommException.
	 */
	Date getLastHeardFrom() throws InstrCommException;
	String getErrorMessage();
	String getInstrumentName();
	String getContainerKey();
	L2Description getL2Description();
	String getModel();
	String getSerialID();
	Double getFirmwareVersion();
	String getFirmwareString();
	Object[] getInstrumentChannels();
	Boolean isSupported();
	Boolean isVirgin();
	Boolean isDeveloperVersion();
	Integer getNumberOfInstrumentChannels();
	/**
	 * Returns default coefficients for one channel by number, without declaring any communication
	 * error.
	 */
	Double[] getDefaultCalibrationCoefficients(int channelNumber);
	Link getLink();
	
	void readStreamingData() throws InstrCommException;
	/**
	 * Unlike readStreamingData, clearing the streaming buffer declares no exception.
	 */
	void clearStreamingBuffer();
	/**
	 * Throws InstrNotCalibratedException as well as communication errors, so callers must handle
	 * an uncalibrated instrument separately.
	 */
	Object[] sampleAllChannels() throws InstrCommException, InstrNotCalibratedException;
	Boolean isCalibrated() throws InstrCommException;
	/**
	 * The setter takes an array of calibrations and declares only InstrCommException, while the
	 * array getter getCalibrationCoefficients also declares InstrNotCalibratedException.
	 */
	Boolean setCalibrationCoefficients(ICalibration[] calibrationCoefficients) throws InstrCommException;
	/**
	 * Returns an array of flags rather than one flag, so the answer can differ from element to
	 * element.
	 */
	Boolean[] isCalibrationRequired() throws InstrCommException;
	ICalibration getHistoricalCalibration(Integer index) throws InstrCommException;
	
	/**
	 * The only time setter that may throw RBRIllegalArgumentException; the logging start and end
	 * setters declare only InstrCommException.
	 */
	Boolean setTime(Date time) throws RBRIllegalArgumentException, InstrCommException;
	Date getTime() throws InstrCommException;
	Integer getMemoryUsed()throws InstrCommException;
	/**
	 * Unlike getMemoryUsed, the header length declares no exception.
	 */
	Integer getMemoryHeaderLength();
	/**
	 * Throws InstrCapabilityUnsupportedException alongside communication errors.
	 */
	Double getUpdatedPowerValue(LoggerCommands.Key powerSource)throws InstrCommException, InstrCapabilityUnsupportedException;
	Boolean isPublic();
	Boolean isConnectedViaNetwork();
	Boolean setLoggingStartTime(Date startTime) throws InstrCommException;
	Boolean setLoggingEndTime(Date endTime) throws InstrCommException;
	
	Date getLoggingStartTime() throws InstrCommException;
	Date getLoggingEndTime()throws InstrCommException;
	Integer getLoggingSamplingPeriod() throws InstrCommException;
	/**
	 * Returns void, unlike the Boolean-returning setters, and the state it sets can be read back
	 * through isLoggingEnabled.
	 */
	void setLoggingEnabled(boolean shouldBeEnabled) throws InstrCommException;
	Boolean isErasingMemory();
	Boolean isLoggingEnabled() throws InstrCommException;
	L2State getInstrumentState() throws InstrCommException;
	Boolean writeDescriptionToLogger(L2Description description) throws RBRIllegalArgumentException, InstrCommException;
	
	/**
	 * Neither download status check declares an exception, so these can be polled without handling
	 * link errors.
	 */
	boolean isDownloading();
	boolean wasDownloadCanceled();
	/**
	 * Both download starts declare InstrMemoryEmptyException, so callers must handle empty memory
	 * separately from link failures.
	 */
	void startDownload(boolean fullspeeddownload, String filePath, String deploymentName, String comment) throws InstrCommException, InstrMemoryEmptyException;
	void startDownloadWithUpload(boolean fullspeeddownload, String filePath, String deploymentName, String comment, String bathName) throws InstrCommException, InstrMemoryEmptyException;
	/**
	 * Unlike the other download starts, this declares no InstrCommException.
	 */
	void startDownloadFullMemory(boolean fullspeeddownload)throws InstrMemoryEmptyException;
	/**
	 * Stopping a download declares no exception.
	 */
	void stopDownload();
	
	/**
	 * Progress and seconds remaining both declare InstrCommException, unlike isDownloading and
	 * wasDownloadCanceled.
	 */
	Double getDownloadProgress()throws InstrCommException;
	Integer getDownloadSecondsRemaining() throws InstrCommException;
	
	L2ParosDescription getL2ParosDescription();
	L2ParosFactoryDescription getL2ParosFactoryDescription();
	/**
	 * Both Paros setters return Boolean and declare only InstrCommException.
	 */
	Boolean setParosFECalibrationCoefficients(L2ParosDescription paros) throws InstrCommException;
	Boolean setParosFEConfiguration(L2ParosFactoryDescription paros) throws InstrCommException;
	
	FixedLengthFIFO<Object[]> getStreamingBuffer();
	String getPort();
	void shutdown();
	
	L2FactoryDescription getL2FactoryDescription();
	/**
	 * Declares RBRIllegalArgumentException as well as InstrCommException.
	 */
	Boolean writeFactoryDescriptionToLogger(L2FactoryDescription l2FactoryDescription) 
			throws InstrCommException, RBRIllegalArgumentException;
	
	Integer getSerialConnectionSpeed() throws InstrCommException;
	/**
	 * Declares three checked exceptions, more than any other method here, and is the only one that
	 * declares InstrSettingFailedException.
	 */
	Boolean setSerialConnectionSpeed(Integer speed) throws InstrCommException, RBRIllegalArgumentException, InstrSettingFailedException;
	Integer getMemoryCapacity() throws InstrCommException;
	ICalibration[] getCalibrationCoefficients() throws InstrNotCalibratedException, InstrCommException;

	/**
	 * The download buffer has both a getter and a setter, while the streaming buffer has only a
	 * getter.
	 */
	FixedLengthFIFO<Object[]> getDownloadBuffer();
	void setDownloadBuffer(FixedLengthFIFO<Object[]> downloadBuffer);
	boolean isUploadEnabled();
	/**
	 * startDownloadWithUpload is the only download start that takes a bathName argument, and
	 * neither isUploadEnabled nor this getter declares an exception.
	 */
	String getBathName();

}
