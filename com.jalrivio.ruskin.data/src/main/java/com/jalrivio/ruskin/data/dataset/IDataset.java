package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.data.io.event.RuskinError;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.twr.IBurst;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * Interface definition for the R Dataset class. 
 */
public interface IDataset {

	/**
	 * Add a channel to the data channel collection.
	 * @param newChannel New channel to add to the collection.
	 */
	public void addChannel(IRuskinChannel newChannel);

	/**
	 * Obtain an engineering channel from the dataset, by index.
	 * @param index Index of the channel to obtain.
	 * @return An engineering channel from the dataset.
	 */
	public IRuskinChannel getEngineeringChannel(int index);

	/**
	 * Obtain a list of the engineering (Measured + Derived) channels
	 * from this dataset.
	 * @return List of all engineering channels
	 */
	public List<IRuskinChannel> getAllEngineeringChannels();

	/**
	 * Obtain the number of nonmeasured channels present in the dataset.
	 * @return Number of raw channels in the dataset.
	 */
	public int getRawChannelCount();

	/**
	 * Obtain the number of measured channels present in the dataset.
	 * @return Number of measured channels in the dataset.
	 */
	public int getMeasuredChannelCount();

	/**
	 * Obtain the number of derived channels present in the dataset.
	 * @return Number of derived channels in the dataset.
	 */
	public int getDerivedChannelCount();

	/**
	 * Obtain the number of engineering channels (measured and derived) present in the dataset.
	 * @return Number of engineering channels in the dataset.
	 */
	public int getEngineeringChannelCount();

	/**
	 * Obtain the filename of the file used to 
	 * construct this dataset - in the format: RBR_123456_20100101_1200.rsk
	 * @return filename of the file used to construct this dataset
	 */
	public String getFilename();

	/**
	 * Retrieve the logging start time as a LocalDateTime. Start date/time is
	 * not the same as the first sample date/time. Logging start date/time is a
	 * LocalDateTime, a combination of two ints:
	 * <UL><LI>The logging start date is an integer in
	 * the form YYYYMMDD</LI><LI>The logging start time is an integer in the
	 * form HHMMSS</LI></UL> Logging start time is independent of time zone,
	 * logging start time is the date and time that the user wanted logging to
	 * start, it doesn't depend on whether it was local or UTC time, the user
	 * just wanted logging to start on that logger date and time.
	 * @return A LocalDateTime representing the logging start time
	 * in terms of the logger.
	 * @see org.joda.time.LocalDateTime
	 */
	public LocalDateTime getLoggingStart();

	/**
	 * Retrieve the logging end time as a LocalDateTime. Logging end date/time is
	 * not the same as the last sample date/time. Logging end date/time is a
	 * LocalDateTime, a combination of two ints:
	 * <UL><LI>The logging end date is an integer in
	 * the form YYYYMMDD</LI><LI>The logging end time is an integer in the
	 * form HHMMSS</LI></UL> Logging end time is independent of time zone,
	 * logging end time is the date and time that the user wanted logging to
	 * end, it doesn't depend on whether it was local or UTC time, the user
	 * just wanted logging to end on that logger date and time.
	 * @return A LocalDateTime representing the logging end time
	 * in terms of the logger.
	 * @see org.joda.time.LocalDateTime
	 */
	public LocalDateTime getLoggingEnd();

	/**
	 * Obtain duration between samples
	 * Units: milliseconds
	 * @return Time between samples, milliseconds
	 */
	public Duration getSamplePeriod();

	/**
	 * Obtain the filename (without extension)		
	 * @return filename minus extension
	 */
	public String getFilenamePlain();

	/**
	 * Close the dataset
	 */
	public void close();

	/**
	 * Obtain full path to the file used to construct the
	 * dataset.
	 * Example: /path/to/filename/RBR_123456_20100101_1200.rsk
	 * @return full path to this dataset
	 */
	public String getFileFullPath();

	/**
	 * Obtain the type of memory used to store data in the logger.
	 * @return type of memory used to store logged data in the logger.
	 */
	public String getLoggerMemoryType();

	/**
	 * Logger comment - user-defined string
	 * @return user-defined string
	 */
	public String getComment();

	/**
	 * Obtain iterator for the measured channels present in this 
	 * dataset.
	 * @return Iterator for the measured channels in the dataset.
	 */
	public Iterator<IRuskinChannel> getMeasuredChannelIterator();

	/**
	 * Obtain the version
	 * @return Version string
	 */
	public String getVersion();

	/**
	 * Obtain the descriptive version.
	 * @return descriptive version
	 */
	public String getDescriptiveVersion();

	/**
	 * Obtain the number of samples, that have been logged by a logger.
	 * @return Number of samples.
	 */
	public int getNSamples();

	/**
	 * Is this a Simulated instrument?
	 * @return true, if this is a simulated instrument
	 */
	public boolean isSimulated();

	/**
	 * Obtain the logger model, of the source instrument.
	 * @return Model name of the source instrument.
	 */
	public String getLoggerModel();

	/**
	 * Obtain the logger's serial number.
	 * @return serial number
	 */
	public Integer getLoggerSerial();

	/**
	 * Obtain events from logger's time stamps
	 * @return time stamp events
	 */
	public List<RuskinEvent> getTimestamps();

	/**
	 * Obtain the memory based on the memoryType.  Null if failed.
	 *
	 * @return the memoryImage as an array of ints.  Null if failed.
	 */
	public int[] getMemoryImage();

	/**
	 * Obtain the version of firmware present on the logger
	 * @return version
	 */
	public Double getLoggerFirmware();

	/**
	 * Obtain number of bytes in memory header 
	 * @return number of bytes in memory header
	 */
	public int getNBytesInMemoryHeader();

	/**
	 * Obtain the normalized timezone of this dataset.
	 * Note: If the timezone ID was not recognized, null is returned.
	 * @return normalized timezone of this dataset.
	 */
	public TimeZone getNormalizedTimeZone();

	/**
	 * Obtain the host time.
	 * @return LocalDateTime of the host time.
	 */
	public LocalDateTime getHostTime();

	/**
	 * Obtain the logger's time 
	 * @return LocalDateTime of the logger's time
	 */
	public LocalDateTime getLoggerTime();

	/**
	 * Obtain the conductivity correction coefficients
	 * @return conductivity correction coefficients
	 */
	public Double[] getCondCorrCoefficients();

	/**
	 * Obtain the mode of this logger.
	 * @return The mode of this logger as a String.
	 */
	public String getMode();

	/**
	 * Is this an intellicoupled profiler?
	 * @return True if this is an intellicoupled profiler.
	 * False otherwise.
	 */
	public boolean isProfiling();

	/**
	 * Obtain the setting for oversampling_averaging.
	 * @return the setting for oversampling_averaging.
	 */
	public String getAveraging();

	/**
	 * Obtain the logger start setting.
	 * @return the logger start setting.
	 */
	public String getLoggerStart();

	/**
	 * Does this dataset contain wave data?
	 * For "Wave sampled", able to get the wave burst sample 
	 * -rate, -period, and -length.
	 * @return true, if the dataset has wave data
	 */
	public boolean hasWaveData();

	/**
	 * Obtain the wave burst sample rate.
	 * 
	 * @see #getWaveBurstSamplingPeriod()
	 *
	 * @return wave burst sample rate
	 */
	public int getWaveBurstSampleRate();

	/**
	 * Obtain the wave burst sampling period.
	 *
	 * @see #getWaveBurstSampleRate()
	 * 
	 * @return wave burst sampling period
	 */
	public long getWaveBurstSamplingPeriod();

	/**
	 * Obtain the length of each wave sample burst
	 * 
	 * @see RuskinDataset#getSamplePeriod()
	 * @return wave burst sample length
	 */
	public int getWaveBurstSampleLength();

	/**
	 * Obtain the list of <IBurst> burst objects
	 * @return list of bursts
	 */
	public List<IBurst> getBursts();

	/**
	 * If deployment metadata includes the logger mount height in meters off of the bottom,
	 * return this metadata value. If no value was provided in the metadata, returns NaN.
	 * @return the height (in meters) above the seabed at which the logger was mounted.
	 */
	public float getLoggerHeight();

	/**
	 * Obtain the list of derived channels.
	 * @return The list of derived channels.
	 */
	public List<IRuskinChannel> getDerivedChannels();

	/**
	 * Obtain a derived channel from the dataset, by index.
	 * @param index Index of the requested derived channel.
	 * @return A derived channel from the dataset.
	 */
	public IRuskinChannel getDerivedChannel(int index);

	/**
	 * Obtain a measured channel from the dataset, by index.
	 * @param index Index of the measured channel to obtain.
	 * @return A measured channel from the dataset.
	 */
	public IRuskinChannel getMeasuredChannel(int index);

	/**
	 * Obtain a raw channel from the dataset, by index.
	 * @param index Index of the raw channel to obtain.
	 * @return A raw channel from the dataset.
	 */
	public IRuskinChannel getRawChannel(int index);

	/**
	 * Obtain the "Cruise" metadata parameter value
	 * @return the "Cruise" metadata parameter value
	 */
	public String getCruise();

	/**
	 * Obtain the "Station" metadata parameter value
	 * @return the "Station" metadata parameter value
	 */
	public String getStation();

	/**
	 * Obtain the "Latitude" metadata parameter value
	 * @return the "Latitude" metadata parameter value
	 */
	public Float getLatitude();

	/**
	 * Obtain the "Longitude" metadata parameter value
	 * @return the "Longitude" metadata parameter value
	 */
	public float getLongitude();

	/**
	 * Obtain the "Atm Pressure" metadata parameter value
	 * @return the "Atm Pressure" metadata parameter value
	 */
	public Float getAtmPressure();

	/**
	 * Obtain the Water density metadata parameter value
	 * @return Water density metadata parameter value
	 */
	public Float getWaterDensity();

	/**
	 * Obtain the "is simplified water density" metadata parameter value
	 * @return the "is simplified water density" metadata parameter value
	 */
	public boolean isSimplifiedWaterDensity();

	/**
	 * Obtain breaks present in the dataset
	 * @return list of breaks
	 */
	public ArrayList<Break> getBreaks();

	/**
	 * Obtain the engineering and raw channel types.
	 * @return The engineering and raw channel types.
	 */
	public List<IChannelType> getEngineeringTypes();

	/**
	 * Obtain the list of raw channels.
	 * @return The list of raw channels.
	 */
	public List<IRuskinChannel> getAllRawChannels();

	/**
	 * Obtain list of cumulative errors for this dataset
	 * @return List of RuskinError elements
	 */
	public List<RuskinError> getErrors();

	/**
	 * Obtain an Iterator for the derived channels in this RuskinDataset
	 * @return the Iterator
	 */
	public Iterator<IRuskinChannel> getDerivedChannelIterator();

	/**
	 * Obtain the raw types.
	 * @return Raw types.
	 */
	public List<IChannelType> getRawTypes();

	/**
	 * Get number of streamed samples
	 * @return number of streamed samples
	 */
	public int getNStreamedSamples();

	/**
	 * Increment the number of streamed samples with the input value
	 * @param n Amount to add
	 */
	public void incrementNStreamedSamples(int n);

	/**
	 * Clear the number of streamed samples
	 */
	public void clearNStreamedSamples();

	/**
	 * Set the number of samples of all derived channels to a given value
	 */
	public void updateDerivedChannelSamples(Integer avgSampleSize);

	/**
	 * Obtain the Bst Events
	 */
	public List<RuskinEvent> getBstEvents();
	/**
	 * Append errors to Dataset error list
	 * @param list Errors to append
	 */
	public void addErrors(List<RuskinError> list);

	/**
	 * Converts a pressure value to depth for this dataset.
	 */
	public double computeDepth(double pressure);

	/**
	 * Set Events for Bst
	 * @param events
	 */
	public void setBstEvents(List<RuskinEvent> events);

	/**
	 * Set TimeStamp Events
	 * @param timestamps
	 */
	public void setTimestamps(List<RuskinEvent> timestamps);

	/**
	 * @param nSamples Number of samples
	 * @param avgSampleSize Average sample size
	 */
	public void updateMS310DerivedChannelSamples(Integer nSamples,
			Integer avgSampleSize);

	/**
	 * Return, from a MS310 dataset, the actual avg_sample_sze used during downloading
	 * @return actual average sample size
	 */
	public Integer getActualAvgSampleSize();

	/**
	 * Is this a Streaming dataset
	 * @return true, if streaming
	 */
	public Boolean isStreaming();
	
	/**
	 * Counterpart of setFetchingRate.
	 */
	public Duration getfetchingRate();

	public void setIsStreaming(Boolean streaming);

	public void setFetchingRate(Duration duration);

	public void setIsLive(Boolean isLive);

	/**
	 * Counterpart of setIsLive.
	 */
	public Boolean isLive();
	public String valueToHex(double value);
	/**
	 * Set a new comment
	 * @param comment
	 */
	public void setComment(String comment);
	public Boolean isMicroSalinometer();
	/**
	 * @param string New filename
	 */
	public void setFilename(String string);
	/**
	 * Counterpart of getFileFullPath.
	 */
	public void setFileFullPath(String string);
}
