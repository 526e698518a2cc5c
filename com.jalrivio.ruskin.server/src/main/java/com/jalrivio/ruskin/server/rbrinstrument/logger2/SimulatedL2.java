/*
 * Stands in for a connected L2 logger without any hardware, answering the instrument and protocol
 * interfaces from an in-memory L2Description and an L2ServerModel built around itself. Settings
 * calls write into that description and reads return from it, while most calls also stamp
 * lastSpokenTo. Samples are produced on demand: temperature channels follow a bouncing count and
 * other channels follow sine waves. The amount of memory "logged" is derived from the start time,
 * sampling period, end time and stop time. A download lays that memory out as a byte image and
 * feeds it in numbered chunks from a background thread into a shared FIFO, for an
 * L2ProcessDownload started on this object.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.common.DataSize;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.logger2.AbstractL2Calibration;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.L2ParosDescription;
import com.jalrivio.ruskin.data.logger2.L2TemperatureCalibration;
import com.jalrivio.ruskin.data.logger2.ParosCalibrationLookup;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryDescription;
import com.jalrivio.ruskin.data.logger2.factory.L2ParosFactoryDescription;
import com.jalrivio.ruskin.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNoAnswerException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrSettingFailedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

public class SimulatedL2 implements IL2, IProtocol {

	private Logger debugLogger = Log4JLogger.getServerLogger();

	private L2ServerModel server;
	private L2Description description;
	private L2FactoryDescription factoryDescription;
	/**
	 * Built only when the channel list holds a PRESSURE_PARO channel; otherwise it stays null, and
	 * setParosFECalibrationCoefficients depends on it being set.
	 */
	L2ParosDescription parosDescription;
	L2ParosFactoryDescription parosFactoryDescription;
	private ITransport transport;
	String firmwareString;
	private ArrayList<ICalibration> calibrationList = new ArrayList<ICalibration>();

	/**
	 * Starts DISABLED and changes only in setLoggingEnabled.
	 */
	L2State state = L2State.DISABLED;

	// "Heard from" times.
	protected Date lastSpokenTo;

	/**
	 * Lazily filled with true for every channel by isCalibrationRequired, then cached.
	 */
	protected Boolean[] isCalibrationRequired;

	/**
	 * Current temperature count before scaling, walked between the two limits below by
	 * changeTemperatureValue.
	 */
	private Integer fakeDataValueFetchTemperature = 6912;

	/**
	 * One-element array so changeTemperatureValue can flip the step's sign in place and keep it
	 * across calls.
	 */
	private Integer[] increaseTemperatureValueFetch = { 96 };

	private Integer highestTemperatureValue = 6976;

	private Integer lowestTemperatureValue = 6400;

	// The simulated memory holds one sample of every channel per sampling period from the start
	// time while logging; loggedUntil is where a stop left it, null while still logging.
	private boolean memoryWritten = false;
	private Date loggedUntil;

	// Download state, kept as the physical instrument keeps it for L2ProcessDownload.
	private FixedLengthFIFO<Object[]> downloadBuffer;
	private volatile boolean downloading = false;
	private volatile boolean downloadCanceled = false;
	private Double downloadProgress = 0.0;
	private boolean uploadEnabled = false;
	private String bathName;

	/**
	 * Builds its own description from the given one's map; if that throws
	 * InvalidDescriptionException the error is only logged and description stays null. Channel and
	 * calibration setup must run before the server model is made, since both read and fill the
	 * description it serves.
	 */
	public SimulatedL2(L2Description description, ITransport transport) {
		try {
			this.description = new L2Description(description.getMap());
		} catch (InvalidDescriptionException e) {
			debugLogger.error(e.getMessage());
		}
		this.transport = transport;

		readChannelInformation();

		readCalibrationInformation();

		server = new L2ServerModel((IL2) this);

	}

	@Override
	public String getContainerKey() {
		return "NO_CONTAINER";
	}

	@Override
	public Integer getSerialConnectionSpeed() throws InstrCommException {
		lastSpokenTo = new Date();
		return this.description.getSerialConnectionSpeed();
	}

	@Override
	public String getFirmwareString() {
		// Computed once and cached, so a later change to the description's firmware version is not
		// reflected here.
		if (this.firmwareString == null) {

			// The firmwareString will be the double version number u.d, or
			// uXd for a developer version.
			this.firmwareString = this.description.getFirmwareVersion().toString();

			if (isDeveloperVersion()) {

				// For example, a version of 1.05 gives "1.05", or "1X05" on a developer build.
				this.firmwareString = this.firmwareString.replace(".", "X");

			}

		}
		return this.firmwareString;

	}

	/**
	 * Reads the channel information an what type of channel is available.
	 * <p>
	 * In order to do this it looks for some specific channels that only
	 * available on specific types of L2's. If found it will initialise these channels
	 * as specific types of data model objects to be able to handle type-specific data.
	 * <p>
	 * For current implementation it will fetch this information from the parosLookup
	 * class.
	 * 
	 */
	private void readChannelInformation() {

		Object[] channels = description.getChannels();
		// Reset first, so the flag is true only when the loop below finds a PRESSURE_PARO channel.
		description.setHasParosChannel(false);

		// Created for every channel list, so setParosFEConfiguration always has an object to write
		// into.
		parosFactoryDescription = new L2ParosFactoryDescription();

		for (int i = 0; i < channels.length; i++) {
			if (channels[i].equals(L2ChannelKeyEnum.PRESSURE_PARO.getKey())) {
				description.setHasParosChannel(true);

				parosDescription = new L2ParosDescription();
				ParosCalibrationLookup lookup = new ParosCalibrationLookup();

				// Fixed serial ID; every field below is looked up by it from
				// ParosCalibrationLookup.
				parosDescription.setSerialID("99923");
				parosDescription.setCalibrationDate(lookup.getCalibrationDate(parosDescription.getSerialID()));
				parosDescription.setRange(lookup.getRange(parosDescription.getSerialID()));
				parosDescription.setTemperatureCoefficients(lookup.getTemperatureCoefficients(parosDescription.getSerialID()));
				parosDescription.setPressureCoefficients(lookup.getPressureCoefficients(parosDescription.getSerialID()));
				parosDescription.setisRecognized(true);
			}
		}
	}

	private void readCalibrationInformation() {

		// Calibrations already in the description are kept as they are; defaults are made only
		// when none exist.
		if (description.getCalibrations() != null) {
			return;
		} else {
			// Set true and then false for each channel, so it ends true only when there are no
			// channels.
			description.setIsCalibrated(true);
			Object[] channels = description.getChannels();

			ICalibration[] calibrations = new ICalibration[channels.length];
			Boolean[] calibrated = new Boolean[channels.length];

			for (int i = 0; i < channels.length; i++) {

				if (channels[i].equals(L2ChannelKeyEnum.TEMPERATURE.getKey())) {
					// Temperature channels get a temperature calibration and every other channel a
					// generic one, both from the default coefficients and dated 2000-01-01.
					calibrations[i] = new L2TemperatureCalibration(getDefaultCalibrationCoefficients(i),
							new LocalDateTime(2000, 1, 1, 0, 0, 0), i);
				} else {
					calibrations[i] = new L2GenericCalibration(getDefaultCalibrationCoefficients(i),
							new LocalDateTime(2000, 1, 1, 0, 0, 0), i);
				}
				calibrated[i] = false;
				description.setIsCalibrated(false);
			}
			description.setCalibrations(calibrations);
			description.setAreChannelsCalibrated(calibrated);
			// Records the history count as it is at construction; later additions to
			// calibrationList do not update it.
			description.setNumberOfHistoricalCalibrations(calibrationList.size());
		}
	}

	@Override
	public Double getFirmwareVersion() {
		return description.getFirmwareVersion();
	}

	@Override
	public Boolean isDeveloperVersion() {
		return description.isDeveloperVersion();
	}

	@Override
	public Link getLink() {
		this.lastSpokenTo = new Date();
		return Link.StringToLink(description.getLink());
	}

	@Override
	public Object[] getInstrumentChannels() {
		this.lastSpokenTo = new Date();
		return this.description.getChannels();
	}

	@Override
	public String getInstrumentName() {
		// The empty string forces string concatenation, giving "model serial", e.g. "L2 012345".
		return "" + this.description.getModel() + " " + this.description.getSerialID();
	}

	@Override
	public L2State getInstrumentState() throws InstrCommException {
		lastSpokenTo = new Date();
		return state;
	}

	@Override
	public L2Description getL2Description() {
		return description;
	}

	@Override
	public Date getLastHeardFrom() {
		return lastSpokenTo;
	}

	@Override
	public Date getLastSpokenTo() {
		return lastSpokenTo;
	}

	@Override
	public Date getLoggingEndTime() throws InstrCommException {
		return description.getLoggingEndTime();
	}

	@Override
	public Integer getLoggingSamplingPeriod() throws InstrCommException {
		return description.getLoggingSamplingPeriod();
	}

	@Override
	public Date getLoggingStartTime() throws InstrCommException {
		return description.getLoggingStartTime();
	}

	@Override
	public Integer getMemoryCapacity() {
		return description.getMemoryCapacity();
	}

	public Integer getMemoryFree() throws InstrCommException {
		// Depends on getMemoryUsed, so it is the full capacity until logging has been enabled and
		// a start time set.
		return this.getMemoryCapacity() - this.getMemoryUsed();
	}

	@Override
	public Integer getMemoryHeaderLength() {
		return description.getMemoryHeaderLength();
	}

	@Override
	public String getModel() {
		return description.getModel();
	}

	@Override
	public Integer getNumberOfInstrumentChannels() {
		return description.getChannels().length;
	}

	@Override
	public String getSerialID() {
		return description.getSerialID();
	}

	@Override
	public Date getTime() throws InstrCommException {
		lastSpokenTo = new Date();
		// Always the host's current clock; setTime does not change what this returns.
		return new DateTime().toDate();
	}

	public Boolean getWakeupFirst() {
		return false;
	}

	@Override
	public Boolean isCalibrated() throws InstrCommException {
		return description.isCalibrated();
	}

	@Override
	public void clearStreamingBuffer() {

	}

	@Override
	public ICalibration[] getCalibrationCoefficients() throws InstrNotCalibratedException, InstrCommException {
		return this.description.getCalibrations();
	}

	@Override
	public Double[] getDefaultCalibrationCoefficients(int channelIndex) {

		Object[] channels = this.description.getChannels();
		Double[] coeffs;

		try {
			// Any failure here, such as an index out of range, a non-string channel or an unknown
			// suffix, falls back to the OTHERS coefficients.
			coeffs = DefaultL2CalibrationCoefficients.coeffsOfSuffix((String) channels[channelIndex]);
		} catch (Exception e) {
			coeffs = DefaultL2CalibrationCoefficients.OTHERS.Coefficients();
		}

		return coeffs;
	}

	@Override
	public Double getDownloadProgress() throws InstrCommException {
		lastSpokenTo = new Date();
		return downloadProgress;
	}

	@Override
	public Integer getDownloadSecondsRemaining() throws InstrCommException {
		// Only reports whether a download is running, not a real time estimate.
		return downloading ? 1 : 0;
	}

	@Override
	public L2FactoryDescription getL2FactoryDescription() {
		// Built once from the description and cached; writeFactoryDescriptionToLogger replaces it.
		if (factoryDescription == null) {

			factoryDescription = new L2FactoryDescription();
			factoryDescription.setModel(description.getModel());
			factoryDescription.setSerialID(description.getSerialID());
			factoryDescription.setSerialConnectionSpeed(description.getSerialConnectionSpeed());
			factoryDescription.setMemoryType("MT29F1G01ZAC");

			String[] channelTypes = new String[description.getChannels().length];
			Object[] channels = description.getChannels();
			Integer[] channelAddresses = new Integer[channels.length];
			Integer[] channelLatencies = new Integer[channels.length];
			Integer[] channelReadTimes = new Integer[channels.length];

			for (int i = 0; i < channelTypes.length; i++) {
				channelTypes[i] = (String) channels[i];
				// Addresses are 1-based positions, so channel index 0 has address 1.
				channelAddresses[i] = i + 1;

				// Latency and read time come from the matching channel key; when no key matches,
				// both entries stay null.
				for (L2ChannelKeyEnum key : L2ChannelKeyEnum.values()) {
					if (key.getKey().equals(channelTypes[i])) {
						channelLatencies[i] = key.getLatency();
						channelReadTimes[i] = key.getReadTime();
					}
				}
			}

			factoryDescription.setChannelTypes(channelTypes);
			factoryDescription.setChannelAddresses(channelAddresses);
			factoryDescription.setSystemConversionDelay(description.getReadingTime());
			factoryDescription.setSystemLatency(description.getLatency());
			factoryDescription.setChannelLatencies(channelLatencies);
			factoryDescription.setChannelReadTimes(channelReadTimes);

			factoryDescription.setCapableAveraging(true);
			factoryDescription.allowAveraging(description.hasAveraging());

			factoryDescription.setCapableFastAverage(true);

			factoryDescription.setCapableBursting(true);
			factoryDescription.allowBursting(description.hasBursting());
			factoryDescription.setCapableFastBurst(true);

			factoryDescription.setCapableTide(true);
			factoryDescription.allowTide(description.hasTides());
			factoryDescription.setCapableFastTide(true);

			factoryDescription.setCapableWave(true);
			factoryDescription.allowWave(description.hasWaves());
			factoryDescription.setCapableFastWave(true);

			factoryDescription.setCapableFastContinuous(true);
			factoryDescription.allowFastContinuous(description.hasFastContinuous());

			factoryDescription.setCapableSerialStreaming(true);
			factoryDescription.setCapableUSBStreaming(true);
			factoryDescription.allowSerialStreaming(description.hasRS232Streaming());
			factoryDescription.allowUSBStreaming(description.hasUSBStreaming());
			factoryDescription.enableSerialStreaming(description.isRS232StreamingEnabled());
			factoryDescription.enableUSBStreaming(description.isUSBStreamingEnabled());

			factoryDescription.setHasFEBaud(false);
			factoryDescription.setFEBaud(0);

			factoryDescription.setPowerCapacity(description.getPowerCapacity());

		}
		return factoryDescription;
	}

	@Override
	public Integer getMemoryUsed() throws InstrCommException {
		lastSpokenTo = new Date();
		// Nothing counts as logged until setLoggingEnabled(true) has run and a start time exists.
		if (!memoryWritten || getLoggingStartTime() == null) {
			return 0;
		}
		// The stop time fixes the end once logging is disabled; while logging it is now, and a set
		// end time can only shorten it.
		long end = (loggedUntil != null ? loggedUntil : new Date()).getTime();
		if (getLoggingEndTime() != null) {
			end = Math.min(end, getLoggingEndTime().getTime());
		}
		// Whole periods only, and never negative when the start is still in the future. Example: a
		// 1000 ms period started 10 s ago gives 10 samples.
		long samples = Math.max(0, (end - getLoggingStartTime().getTime()) / getLoggingSamplingPeriod());
		// Four bytes per channel per sample after the header, so 3 channels and 10 samples give 64
		// + 10 * 3 * 4 = 184 bytes, capped at the memory capacity.
		long used = memoryHeaderLength() + samples * getNumberOfInstrumentChannels() * 4;
		return (int) Math.min(used, getMemoryCapacity());
	}

	private int memoryHeaderLength() {
		Integer length = description.getMemoryHeaderLength();
		// Never smaller than 64 bytes, so the header words written in memoryImage (up to offset
		// 44) always fit.
		return (length == null || length < 64) ? 64 : length;
	}

	/**
	 * Lays out the memory as the instrument does: a header in the layout L2HeaderParser reads
	 * (little-endian words; times in seconds from 2000-01-01; continuous sampling), then one
	 * little-endian raw count per channel per sample.
	 */
	private byte[] memoryImage(int memoryUsed) throws InstrCommException {
		java.nio.ByteBuffer memory = java.nio.ByteBuffer.allocate(memoryUsed).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		LocalDateTime epoch = new LocalDateTime(2000, 1, 1, 0, 0, 0);
		Date end = getLoggingEndTime() != null ? getLoggingEndTime() : new Date();
		memory.putInt(0, memoryHeaderLength());
		// The version in thousandths, e.g. 1.05 becomes 1050.
		memory.putInt(4, (int) Math.round(getFirmwareVersion() * 1000));
		// The serial ID must parse as an int, or Integer.parseInt throws NumberFormatException.
		memory.putInt(8, Integer.parseInt(getSerialID()));
		memory.putInt(12, org.joda.time.Seconds.secondsBetween(epoch, new LocalDateTime(getTime())).getSeconds());
		memory.putInt(16, org.joda.time.Seconds.secondsBetween(epoch, new LocalDateTime(getLoggingStartTime())).getSeconds());
		memory.putInt(20, org.joda.time.Seconds.secondsBetween(epoch, new LocalDateTime(end)).getSeconds());
		// The period is kept in milliseconds elsewhere; at or below the firmware threshold it is
		// written divided by 1000.
		memory.putInt(24, getFirmwareVersion() > 10.15 ? getLoggingSamplingPeriod() : getLoggingSamplingPeriod() / 1000);
		memory.putInt(40, 0x0100);
		Object[] channels = getInstrumentChannels();
		int n = 0;
		// Only whole samples are written: with a 64-byte header, 3 channels and 184 bytes, samples
		// land at 64, 76, ... 172, ten in all, and any leftover bytes stay zero.
		for (int at = memoryHeaderLength(); at + 4 * channels.length <= memoryUsed; n++) {
			long t = getLoggingStartTime().getTime() + (long) n * getLoggingSamplingPeriod();
			for (int i = 0; i < channels.length; i++, at += 4) {
				if (((String) channels[i]).equalsIgnoreCase(L2ChannelKeyEnum.TEMPERATURE.getKey())) {
					// The stored count is passed but not advanced here, so the samples repeat one
					// value except where a limit flips the step; each count is scaled by 65536.
					memory.putInt(at, changeTemperatureValue(fakeDataValueFetchTemperature, increaseTemperatureValueFetch) * 65536);
				} else {
					// The sine is shifted and halved into 0..1, then scaled to the full count
					// range; each channel index gets a slower wave.
					memory.putInt(at, (int) ((Math.sin(t / (400.0 * (i + 1))) + 1) / 2 * DataSize.L2_FULLSCALE_MINUS_1));
				}
			}
		}
		return memory.array();
	}

	@Override
	public FixedLengthFIFO<Object[]> getStreamingBuffer() {
		return null;
	}

	@Override
	public Boolean[] isCalibrationRequired() throws InstrCommException {
		Object[] channels = description.getChannels();
		if (isCalibrationRequired == null) {
			isCalibrationRequired = new Boolean[channels.length];

			for (int i = 0; i < channels.length; i++) {
				isCalibrationRequired[i] = true;
			}
		}
		return isCalibrationRequired;
	}

	@Override
	public Boolean isConnected() {
		lastSpokenTo = new Date();
		return true;
	}

	@Override
	public Boolean isConnectedViaNetwork() {
		return false;
	}

	@Override
	public Boolean isErasingMemory() {
		// No erase state is simulated, so this returns null rather than a Boolean value.
		return null;
	}

	@Override
	public Boolean isLoggingEnabled() throws InstrCommException {
		return this.getInstrumentState().isEnabled();
	}

	@Override
	public Boolean isPublic() {
		return description.isPublic();
	}

	@Override
	public Boolean isSupported() {
		// True exactly when the firmware version is at least the minimum supported version.
		if (description.getFirmwareVersion() >= Version.MIN_L2_SUPPORTED_FIRMWARE_VERSION)
			return true;
		else
			return false;
	}

	@Override
	public Boolean isVirgin() {
		// Only a description with no channels counts as virgin.
		if (description.getChannels().length == 0)
			return true;
		else
			return false;

	}

	@Override
	public void readStreamingData() throws InstrCommIOException, InstrCommNullReturnException,
				InstrCommNoAnswerException, InstrCommUnknownCommandException, InstrCommBusyException {

	}

	@Override
	public Object[] sampleAllChannels() throws InstrCommException, InstrNotCalibratedException {
		lastSpokenTo = new Date();

		Integer numberOfInstrumentChannels = getNumberOfInstrumentChannels();
		Object[] instrumentChannels = getInstrumentChannels();
		// Slot 0 holds the sample time in milliseconds as a string, and slots 1..n hold the raw
		// count per channel.
		Object[] values = new Object[numberOfInstrumentChannels + 1];
		values[0] = (Long.valueOf(getTime().getTime())).toString();
		for (int i = 0; i < numberOfInstrumentChannels; i++) {

			if (((String) instrumentChannels[i]).equalsIgnoreCase(L2ChannelKeyEnum.TEMPERATURE.getKey())) {

				// Each call advances the shared temperature count by one step; see
				// changeTemperatureValue for the sequence.
				fakeDataValueFetchTemperature = changeTemperatureValue(fakeDataValueFetchTemperature,
						increaseTemperatureValueFetch);

				values[i + 1] = fakeDataValueFetchTemperature * 65536;
			} else {
				// The sine is not shifted here, so these counts range from minus to plus full
				// scale.
				values[i + 1] = ((Double) ((Math.sin(((double) System.currentTimeMillis()) / (400 * (i + 1)))) * DataSize.L2_FULLSCALE))
							.intValue();
			}
		}
		return values;
	}

	@Override
	public Boolean setSerialConnectionSpeed(Integer speed) throws InstrCommException, RBRIllegalArgumentException,
				InstrSettingFailedException {
		lastSpokenTo = new Date();
		description.setSerialConnectionSpeed(speed);
		return true;
	}

	@Override
	public void setLoggingEnabled(boolean enabled) throws InstrCommException {
		lastSpokenTo = new Date();
		// Each getTime call below reads the clock again, so the two comparisons may see slightly
		// different instants.
		if (enabled) {
			// Enabling erases the memory, as the instrument does.
			memoryWritten = true;
			// Clears any earlier stop so getMemoryUsed counts up to now again.
			loggedUntil = null;
			if (getLoggingStartTime().before(getTime())) {
				// A start time already past means logging is live; a start now or later waits as
				// PENDING.
				this.state = L2State.LOGGING;
			} else if (getLoggingStartTime().equals(getTime())
						|| getLoggingStartTime().after(getTime())) {
				this.state = L2State.PENDING;
			}
		} else {
			// Only the first stop is kept, so repeated disables do not move the end of the logged
			// data.
			if (loggedUntil == null) {
				loggedUntil = new Date();
			}
			this.state = L2State.STOPPED;
		}
	}

	@Override
	public Boolean setLoggingEndTime(Date date) throws InstrCommException {
		lastSpokenTo = new Date();
		description.setLoggingEndTime(date);
		return true;
	}

	public Boolean setLoggingSamplingPeriod(Integer period) throws InstrCommException, RBRIllegalArgumentException,
				InstrSettingFailedException {
		lastSpokenTo = new Date();
		description.setLoggingSamplingPeriod(period);
		return true;
	}

	@Override
	public Boolean setLoggingStartTime(Date date) throws InstrCommException {
		lastSpokenTo = new Date();
		description.setLoggingStartTime(date);
		return true;
	}

	@Override
	public Boolean setTime(Date date) throws RBRIllegalArgumentException, InstrCommException {
		lastSpokenTo = new Date();
		// The date is not stored; the simulated clock is always the host clock.
		return true;
	}

	public void setWakeupFirst(Boolean wakeupFirst) {

	}

	@Override
	public void shutdown() {
		// Tells the server model the instrument is gone; nothing else is released.
		this.server.instrumentLost();
		debugLogger.info("Shutdown called (but not really doing anything)");
	}

	@Override
	public void startDownload(boolean fullspeeddownload, String filePath,
				String deploymentName, String comment) throws InstrCommException, InstrMemoryEmptyException {
		// Clears the upload flag that startDownloadWithUpload sets, so a plain download does not
		// inherit an earlier upload request or its bath name.
		uploadEnabled = false;
		download(filePath, deploymentName, comment);
	}

	/**
	 * Hands the memory to L2ProcessDownload through the download buffer in numbered chunks, the
	 * way the physical download thread does, and keeps the progress and the stop request.
	 */
	private synchronized void download(String filePath, String deploymentName, String comment) throws InstrCommException, InstrMemoryEmptyException {
		// A positive size smaller than the header cannot occur here because getMemoryUsed returns
		// at least the header once logging is on, so an empty memory shows up as 0.
		final int memoryUsed = getMemoryUsed();
		if (memoryUsed < memoryHeaderLength()) {
			throw new InstrMemoryEmptyException();
		}
		final byte[] memory = memoryImage(memoryUsed);
		// A fresh 100-entry buffer per download, set before the consumer and producer threads
		// start so both see the same one.
		downloadBuffer = new FixedLengthFIFO<Object[]>(100);
		downloadCanceled = false;
		downloadProgress = 0.0;
		downloading = true;
		// The consumer is started before the producer thread, with the byte count it should
		// expect.
		new L2ProcessDownload(this, filePath, deploymentName, comment, memoryUsed).start();
		new Thread("SimulatedL2Download") {
			@Override
			public void run() {
				// Packets are numbered from 1. Example: 150000 bytes give packets of 68000, 68000
				// and 14000 bytes, with progress 0.45, 0.91 and 1.0.
				int chunk = 68000;
				// A cancel is checked before each chunk, so stopDownload halts the feed at the
				// next chunk boundary.
				for (int at = 0, c = 1; at < memory.length && !downloadCanceled; at += chunk, c++) {
					byte[] packet = java.util.Arrays.copyOfRange(memory, at, Math.min(memory.length, at + chunk));
					// Offers lock the buffer so they do not interleave with other code that locks
					// the same buffer.
					synchronized (downloadBuffer) {
						downloadBuffer.offer(new Object[] { c, packet });
					}
					downloadProgress = Math.min(memory.length, at + chunk) / (double) memory.length;
				}
				// Cleared whether the feed completed or was canceled.
				downloading = false;
			}
		}.start();
	}

	@Override
	public void startDownloadFullMemory(boolean fullspeeddownload) throws InstrMemoryEmptyException {
	}

	@Override
	public boolean isDownloading() {
		return downloading;
	}

	@Override
	public void stopDownload() {
		// Sets both flags at once so isDownloading turns false immediately, before the producer
		// thread notices the cancel.
		downloadCanceled = true;
		downloading = false;
	}

	public byte[] transferDownload() {
		return null;

	}

	@Override
	public Boolean writeDescriptionToLogger(L2Description description) throws RBRIllegalArgumentException,
				InstrCommException {
		// Replaces the whole description object, not just its fields, so earlier references to the
		// old one no longer track this instrument.
		this.description = description;
		return true;
	}

	@Override
	public void initialise() {
		try {
			server.instrumentFound();
			// The one-second pause separates announcing the instrument from starting the server
			// model; errors from either step are only logged.
			Thread.sleep(1000);
			server.startup();

		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
		} catch (InterruptedException e) {
			debugLogger.error(e.getMessage());
		}

	}

	@Override
	public String getErrorMessage() {
		return "";
	}

	private int changeTemperatureValue(int value, Integer[] increment) {
		// Steps by the increment and, on passing a limit, flips the increment and steps back. From
		// 6912 with +96: 7008 exceeds 6976, so the step becomes -96 and 6912 is returned; later
		// calls give 6816 down to 6432, then 6336 is under 6400 and 6432 repeats before climbing.
		int newValue = value + increment[0];

		if (newValue > highestTemperatureValue || newValue < lowestTemperatureValue) {
			increment[0] = -increment[0];
			newValue = newValue + increment[0];
		}
		return newValue;
	}

	@Override
	public Boolean writeFactoryDescriptionToLogger(L2FactoryDescription description) throws InstrCommException,
				RBRIllegalArgumentException {
		this.description.setModel(description.getModel());
		this.description.setSerialID(description.getSerialID());
		this.description.setSerialConnectionSpeed(description.getSerialConnectionSpeed());

		this.description.setHasRS232Streaming(description.isSerialStreamingAllowed());
		this.description.setHasUSBStreaming(description.isUSBStreamingAllowed());
		this.description.setIsRS232StreamingEnabled(description.isSerialStreamingEnabled());
		this.description.setIsUSBStreamingEnabled(description.isUSBStreamingEnabled());

		try {

			// Reads the cached factory description, so getL2FactoryDescription must have built it
			// before this call.
			Integer[] oldAddresses = factoryDescription.getChannelAddresses();
			Integer[] newAddresses = description.getChannelAddresses();
			ICalibration[] calibrationCoefficients = getCalibrationCoefficients();
			String[] newTypes = description.getChannelTypes();
			String[] oldTypes = factoryDescription.getChannelTypes();
			Boolean[] calibrated = new Boolean[newTypes.length];
			Boolean[] oldCalibrated = this.description.areChannelsCalibrated();
			ICalibration[] calibrations;

			if (calibrationCoefficients != null && calibrationCoefficients.length != 0) {

				ICalibration[] matched = new ICalibration[newTypes.length];

				Integer[] oldIndexes = new Integer[newTypes.length];

				// Maps each new channel position to the old position with the same address.
				// Example: old addresses [1,2,3], new [2,3,4] gives oldIndexes [1,2,null].
				for (int i = 0; i < oldAddresses.length; i++) {

					for (int j = 0; j < newAddresses.length; j++) {
						if (oldAddresses[i].equals(newAddresses[j])) {
							oldIndexes[j] = i;
							break;
						}
					}
				}
				for (int i = 0; i < oldIndexes.length; i++) {
					if (oldIndexes[i] != null) {

						// A kept address keeps its calibration and calibrated flag only if the
						// channel type is unchanged; otherwise it is treated as a new channel.
						if (newTypes[i].equals(oldTypes[oldIndexes[i]])) {
							matched[i] = calibrationCoefficients[oldIndexes[i]];
							calibrated[i] = oldCalibrated[oldIndexes[i]];
						} else {
							oldIndexes[i] = null;
						}
					}
					if (oldIndexes[i] == null) {
						calibrated[i] = false;
						this.description.setIsCalibrated(false);
						// New or retyped channels get default coefficients dated now and mark the
						// whole instrument uncalibrated.
						matched[i] = new L2GenericCalibration(getDefaultCalibrationCoefficients(i),
									new LocalDateTime(), i);
					}
				}

				calibrations = new ICalibration[matched.length];

				for (int i = 0; i < calibrations.length; i++) {
					calibrations[i] = matched[i];
				}
			} else {

				// With no existing calibrations every channel gets a default, and the flag ends
				// false unless there are no channels.
				this.description.setIsCalibrated(true);
				calibrations = new ICalibration[newTypes.length];
				for (int i = 0; i < newTypes.length; i++) {
					calibrated[i] = false;
					this.description.setIsCalibrated(false);
					calibrations[i] = new L2GenericCalibration(getDefaultCalibrationCoefficients(i),
								new LocalDateTime(), i);
				}
			}
			this.description.setCalibrations(calibrations);
			this.description.setAreChannelsCalibrated(calibrated);

		} catch (InstrNotCalibratedException e) {
			debugLogger.error(e.getMessage());
		}

		// Channels are replaced only after the remapping above, which needs the old factory
		// description's types and addresses.
		this.description.setChannels(description.getChannelTypes());

		try {
			// The cached factory description is rebuilt from the new one's map; on failure the old
			// one is kept and the error logged.
			factoryDescription = new L2FactoryDescription(description.getMap());
		} catch (InvalidDescriptionException e) {
			debugLogger.error(e.getMessage());
		}

		return true;
	}

	@Override
	public Boolean setCalibrationCoefficients(ICalibration[] calibrations) throws InstrCommException {
		Object[] instrumentChannels = getInstrumentChannels();
		Boolean[] calibrated = description.areChannelsCalibrated();
		ICalibration[] currentCalibrations = description.getCalibrations();
		// Each entry must be an AbstractL2Calibration whose channel index is within the channel
		// list; it replaces that slot and marks it calibrated.
		for (int i = 0; i < calibrations.length; i++) {

			// The stored calibration records the same 0-based channelIndex used to index the
			// arrays below.
			ICalibration calibration = new L2GenericCalibration(calibrations[i].getCoefficients(), new LocalDateTime(),
						((AbstractL2Calibration) calibrations[i]).getChannelIndex());

			// The stored calibration takes the calibration name of the first channel key matching
			// its channel.
			for (L2ChannelKeyEnum key : L2ChannelKeyEnum.values()) {
				if (instrumentChannels[((AbstractL2Calibration) calibrations[i]).getChannelIndex()].equals(key.getKey())) {
					calibration.setName(key.getCalibrationName());
					break;
				}
			}
			currentCalibrations[((AbstractL2Calibration) calibrations[i]).getChannelIndex()] = calibration;

			calibrated[((AbstractL2Calibration) calibrations[i]).getChannelIndex()] = true;

			// Every accepted calibration is also appended to the history read by
			// getHistoricalCalibration.
			calibrationList.add(calibration);
		}
		// Ends true only if no channel's calibrated flag is false after the updates.
		description.setIsCalibrated(true);

		for (int i = 0; i < calibrated.length; i++) {
			if (!calibrated[i]) {
				description.setIsCalibrated(false);
				break;
			}
		}
		description.setCalibrations(currentCalibrations);
		description.setAreChannelsCalibrated(calibrated);
		return true;
	}

	@Override
	public ICalibration getHistoricalCalibration(Integer index) throws InstrCommException {
		// History is 1-based: index 1 returns the first calibration added.
		return calibrationList.get(index - 1);
	}

	public void clearDownloadedData() {

	}

	@Override
	public Double getUpdatedPowerValue(LoggerCommands.Key key) throws InstrCommException, InstrCapabilityUnsupportedException {
		// INT selects the internal power reading; any other key returns the external one.
		return key.equals(LoggerCommands.Key.INT) ? description.getInternalPower() : description.getExternalPower();
	}

	@Override
	public String getPort() {
		return transport.getName();
	}

	public Boolean hasAveraging() {
		return description.hasAveraging();
	}

	@Override
	public Boolean setParosFECalibrationCoefficients(L2ParosDescription description) throws InstrCommException {
		// Copies field by field into the existing Paros description rather than replacing it, and
		// marks it recognized.
		this.parosDescription.setSerialID(description.getSerialID());
		this.parosDescription.setPressureCoefficients(description.getPressureCoefficients());
		this.parosDescription.setTemperatureCoefficients(description.getTemperatureCoefficients());
		this.parosDescription.setRange(description.getRange());
		this.parosDescription.setCalibrationDate(description.getCalibrationDate());
		this.parosDescription.setisRecognized(true);
		return true;

	}

	@Override
	public Boolean setParosFEConfiguration(L2ParosFactoryDescription description) throws InstrCommException {
		// Copies the front-end timing and averaging settings into the existing Paros factory
		// description.
		this.parosFactoryDescription.setCrystalSettlingTime(description.getCrystalSettlingTime());
		this.parosFactoryDescription.setMeasurementAverage(description.getMeasurementAverage());
		this.parosFactoryDescription.setMeasurementPeriod(description.getMeasurementPeriod());
		this.parosFactoryDescription.setPotSetting(description.getPotSetting());
		this.parosFactoryDescription.setSensorSettlingTime(description.getSensorSettlingTime());
		return true;

	}

	@Override
	public L2ParosDescription getL2ParosDescription() {
		return this.parosDescription;
	}

	@Override
	public L2ParosFactoryDescription getL2ParosFactoryDescription() {
		return this.parosFactoryDescription;
	}

	@Override
	public boolean wasDownloadCanceled() {
		return downloadCanceled;
	}

	@Override
	public FixedLengthFIFO<Object[]> getDownloadBuffer() {
		return downloadBuffer;
	}

	@Override
	public void setDownloadBuffer(FixedLengthFIFO<Object[]> downloadBuffer) {
		this.downloadBuffer = downloadBuffer;
	}

	@Override
	public boolean isUploadEnabled() {
		return uploadEnabled;
	}

	@Override
	public String getBathName() {
		return bathName;
	}

	@Override
	public void startDownloadWithUpload(boolean fullspeeddownload, String filePath, String deploymentName, String comment, String bathName)
				throws InstrCommException, InstrMemoryEmptyException {
		// The flag and bath name are set before the download starts, so they can be read through
		// isUploadEnabled and getBathName while it runs.
		uploadEnabled = true;
		this.bathName = bathName;
		download(filePath, deploymentName, comment);
	}
}
