package com.jalrivio.ruskin.L2;

import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.logger2.AbstractL2Calibration;
import com.jalrivio.ruskin.data.logger2.IDescription;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2ParosDescription;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.instruments.InvalidDescriptionException;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Model used by the UI. It keeps an editable copy of the instrument
 * description next to the hardware description, and handles retrieved
 * historical calibrations.
 * 
 */
public class L2UIModel {
	
	private Logger debugLogger = Log4JLogger.getClientLogger();
	protected L2Description hwDescription;
	protected L2Description description;
	protected L2ParosDescription parosDescription, hwParosDescription;
	/**
	 * Rows built by addCalibrationToRetrievedHistoricalCalibrations hold calibration time, channel
	 * name, 1-based channel number, then coefficients; addRetrievedHistoricalCalibration accepts
	 * rows of any shape.
	 */
	protected ArrayList<Object[]> retrievedHistoricalCalibrations = new ArrayList<>();
	/**
	 * Null until setBurstMeanDepth is called.
	 */
	private Double burstMeanDepthOfWater = null;
	
	/**
	 * Constructor. Unknown description values should be given as null, as the
	 * check to see whether the UI model has been changed on any attribute
	 * depends on whether one or other of them are null.
	 * 
	 * @param description
	 *            a description relating to the hardware at this time.
	 */
	public L2UIModel(L2Description description) {
		// If construction fails, the error is only logged and both fields stay null, so any later
		// getter here throws NullPointerException.
		try {
			this.hwDescription = new L2Description(description.getMap());
			this.description = new L2Description(description.getMap());
		} catch (InvalidDescriptionException e) {
			debugLogger.error(e.getMessage());
		}
	}
	
	/**
	 * Returns a boolean representing whether any of the attributes in the UI
	 * Model's L2Description has changed since it was initiated.
	 * 
	 * If any of the values in the modeled description are nulls while the
	 * corresponding values in the description which represents the instrument
	 * are not, this will return true. Vice versa. This is to facilitate
	 * identifying when descriptions are undefined in the model; undefined
	 * descriptions in the model will be seen as dirty (or changed).
	 */
	public Boolean isDirty() {
		// Only keys of the editable description are walked, so a key present only in hwDescription
		// never makes the model dirty.
		for (Object key : description.toMap().keySet()) {
			// A value that is null on exactly one side counts as a change; this is what makes
			// undefined model values read as dirty.
			if (description.toMap().get(key) == null
					&& hwDescription.toMap().get(key) != null
					|| description.toMap().get(key) != null
					&& hwDescription.toMap().get(key) == null) {
				return true;
			} else if (description.toMap().get(key) == null
					&& hwDescription.toMap().get(key) == null) {
				// Null on both sides counts as equal and is skipped.
				continue;
			} else {
				// Arrays are compared element by element, since equals on an array only tests
				// identity; nested arrays inside are still compared by reference.
				if (description.toMap().get(key) instanceof Object[]) {
					if (!Arrays.equals(
							(Object[]) description.toMap().get(key),
							(Object[]) hwDescription.toMap().get(key))) {
						return true;
					}
				} else if (description.toMap().get(key) instanceof IDescription) {
					// Nested descriptions are checked by recursion with the same null and array
					// rules.
					if (isDirty((IDescription) description.toMap().get(key),
							(IDescription) hwDescription.toMap().get(key))) {
						return true;
					}
				} else if (!description.toMap().get(key)
						.equals(hwDescription.toMap().get(key))) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same rules as isDirty() for any pair of IDescriptions; only the keys of the current side are
	 * checked.
	 */
	private Boolean isDirty(IDescription current, IDescription hardware) {
		for (Object key : current.toMap().keySet()) {
			if (current.toMap().get(key) == null
					&& hardware.toMap().get(key) != null
					|| current.toMap().get(key) != null
					&& hardware.toMap().get(key) == null) {
				return true;
			} else if (current.toMap().get(key) == null
					&& hardware.toMap().get(key) == null) {
				continue;
			} else {
				if (current.toMap().get(key) instanceof Object[]) {
					if (!Arrays.equals(
							(Object[]) current.toMap().get(key),
							(Object[]) hardware.toMap().get(key))) {
						return true;
					}
				} else if (current.toMap().get(key) instanceof IDescription) {
					if (isDirty((IDescription) current.toMap().get(key),
							(IDescription) hardware.toMap().get(key))) {
						return true;
					}
				} else if (!current.toMap().get(key)
						.equals(hardware.toMap().get(key))) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Updates the hardware description that this model represents with a new
	 * description.
	 * 
	 * @param description
	 *            the L2Description as returned from the L2 Instrument.
	 */
	public void setHwDescription(L2Description description) {
		try {
			// Only the hardware side is replaced, so pending edits stay and are then compared
			// against the new hardware values. If the copy fails, the previous hwDescription is
			// kept.
			hwDescription = new L2Description(description.getMap());
		} catch (InvalidDescriptionException e) {
			debugLogger.error(e.getMessage());
		}
	}
	
	/**
	 * Returns an L2Description instance representing all of the attribute
	 * values in the model.
	 * 
	 * @return L2Description model
	 */
	public L2Description getDescription() {
		return description;
	}
	
	/**
	 * Returns the L2 Instrument's model
	 * 
	 * @return model
	 * @see L2Description
	 */
	public String getModel() {
		return description.getModel();
	}
	
	/**
	 * Returns the L2 Instrument's serial id
	 * 
	 * @return serial id
	 * @see L2Description
	 */
	public String getSerialID() {
		return description.getSerialID();
	}
	
	/**
	 * Returns the L2 Instrument's firmware version.
	 * 
	 * @return firmware version.
	 * @see L2Description
	 */
	public Double getFirmwareVersion() {
		return description.getFirmwareVersion();
	}
	
	/**
	 * Returns whether or not the instrument is of developer version.
	 * 
	 * @return is developer version.
	 * @see L2Description
	 */
	public Boolean isDeveloperVersion() {
		return description.isDeveloperVersion();
	}
	
	/**
	 * Returns Link representing the description's current link.
	 * 
	 * @see L2Description
	 */
	public Link getLink() {
		return Link.StringToLink(description.getLink());
	}
	
	/**
	 * Returns the L2 Instrument's SVN version.
	 * 
	 * @return SVN version
	 * @see L2Description
	 */
	public Integer getSVNVersion() {
		return description.getSVNVersion();
	}
	
	/**
	 * Returns the L2 Instrument's publicity.
	 * 
	 * @return is public
	 * @see L2Description
	 */
	public Boolean isPublic() {
		return description.isPublic();
	}
	
	/**
	 * Returns the L2 Instrument's simulated state.
	 * 
	 * @return is simulated
	 * @see L2Description
	 */
	public Boolean isSimulated() {
		return description.isSimulated();
	}
	
	/**
	 * Returns the L2 Instrument's network connection state.
	 * 
	 * @return is connected via network
	 * @see L2Description
	 */
	public Boolean isConnectedViaNetwork() {
		return description.isConnectedViaNetwork();
	}
	
	/**
	 * Returns measured channels built from the string names of the
	 * instrument's channels. Unknown names become UNKNOWN channels; each key
	 * is set to "index: calibration name".
	 * 
	 * @return channels array
	 * @see L2Description
	 */
	public L2MeasuredChannel[] getMeasuredChannels() {
		String[] channels = getChannels();
		L2MeasuredChannel[] measuredChannels = new L2MeasuredChannel[channels.length];
		// Result is index-aligned with getChannels(); names absent from L2ChannelMap become
		// UNKNOWN channels.
		for (int i = 0; i < measuredChannels.length; i++) {
			String channel = channels[i];
			if (L2ChannelMap.getInstance().containsKey(channel)) {
				measuredChannels[i] = new L2MeasuredChannel(channel);
			} else {
				measuredChannels[i] = new L2MeasuredChannel(
						L2ChannelKeyEnum.UNKNOWN.getKey());
			}
			// Keys are numbered from 1, so the third channel gets the key "3: " followed by its
			// calibration name.
			measuredChannels[i].setKey(Integer.toString(i + 1) + ": "
					+ measuredChannels[i].getType().getCalibrationName());
		}
		return measuredChannels;
	}
	
	/**
	 * Returns channels represented by the string names of the instrument's
	 * channels.
	 * 
	 * @return channels array
	 * @see L2Description
	 */
	public String[] getChannels() {
		Object[] channels = description.getChannels();
		String[] names = new String[channels.length];
		for (int i = 0; i < channels.length; i++) {
			// Every channel element must be non-null, or toString throws.
			names[i] = channels[i].toString();
		}
		return names;
		
	}
	
	/**
	 * Returns the L2 Instrument's reading latency.
	 * 
	 * @return latency
	 * @see L2Description
	 */
	public Integer getLatency() {
		return description.getLatency();
	}
	
	/**
	 * Returns the L2 Instrument's reading time.
	 * 
	 * @return reading time
	 * @see L2Description
	 */
	public Integer getReadingTime() {
		return description.getReadingTime();
	}
	
	/**
	 * Returns the L2 Instrument's serial connection speed.
	 * 
	 * @return serial connection speed
	 * @see L2Description
	 */
	public Integer getSerialConnectionSpeed() {
		return description.getSerialConnectionSpeed();
	}
	
	/**
	 * Sets the instrument's description's serial connection speed.
	 * 
	 * @param connectionSpeed
	 *            the serial connection speed to set
	 */
	public void setSerialConnectionSpeed(Integer connectionSpeed) {
		description.setSerialConnectionSpeed(connectionSpeed);
	}
	
	public void setIsUSBStreamingEnabled(boolean enabled) {
		description.setIsUSBStreamingEnabled(enabled);
	}
	
	public void setIsSerialStreamingEnabled(boolean enabled) {
		description.setIsRS232StreamingEnabled(enabled);
	}
	
	/**
	 * Returns the power source.
	 * 
	 * @return the power source
	 * @see L2Description
	 */
	public L2Power.Source getPowerSource() {
		return description.getPowerSource();
	}
	
	/**
	 * Returns the length of the memory header.
	 * 
	 * @return memory header length
	 * @see L2Description
	 */
	public Integer getMemoryHeaderLength() {
		return description.getMemoryHeaderLength();
	}
	
	/**
	 * Returns the memory capacity.
	 * 
	 * @return memory capacity
	 * @see L2Description
	 */
	public Integer getMemoryCapacity() {
		return description.getMemoryCapacity();
	}
	
	/**
	 * Returns the Joda Time LocalDateTime representation of the description's
	 * logging start time.
	 * 
	 * @return logging start time
	 */
	public LocalDateTime getLoggingStartTime() {
		// The stored Date is read in the default time zone, the same zone setLoggingStartTime uses
		// to write it, so a round trip keeps the wall-clock time.
		return new LocalDateTime(description.getLoggingStartTime());
	}
	
	/**
	 * Return the Joda Time LocalDateTime representation of the description's
	 * logging end time.
	 * 
	 * @return logging end time
	 */
	public LocalDateTime getLoggingEndTime() {
		return new LocalDateTime(description.getLoggingEndTime());
	}
	
	/**
	 * Returns the Joda Time Duration representation of the the description's
	 * logging sampling period.
	 * 
	 * @return logging sampling period
	 */
	public Duration getLoggingSamplingPeriod() {
		return new Duration(description.getLoggingSamplingPeriod().longValue());
	}
	
	/**
	 * Returns the description's minimum sampling period in milliseconds,
	 * rounded up to a whole second. E.g. 250 gives 1000.
	 * 
	 * @return minimum sampling period
	 */
	public Integer getMinimumSamplingPeriod() {
		Integer minimumSamplingPeriod = description.getMinimumSamplingPeriod();
		
		Integer extra = 0;
		// Rounds up to a whole second with integer division: 250 gives 0 + 1 = 1000, 2000 stays
		// 2000, 2500 gives 3000.
		if (minimumSamplingPeriod % 1000 != 0) {
			extra = 1;
		}
		
		return ((minimumSamplingPeriod / 1000) + extra) * 1000;
	}
	
	/**
	 * Returns the description's isCalibrated value (whether or not all of the
	 * instrument's channels are calibrated).
	 * 
	 * @return is calibrated
	 * @see L2Description
	 */
	public Boolean isCalibrated() {
		return description.isCalibrated();
	}
	
	/**
	 * Sets the description's logging start time.
	 * 
	 * @param loggingStartTime
	 *            the logging start time
	 */
	public void setLoggingStartTime(LocalDateTime loggingStartTime) {
		description.setLoggingStartTime(loggingStartTime.toDateTime().toDate());
	}
	
	/**
	 * Sets the description's logging end time.
	 * 
	 * @param loggingEndTime
	 *            the logging end time
	 */
	public void setLoggingEndTime(LocalDateTime loggingEndTime) {
		description.setLoggingEndTime(loggingEndTime.toDateTime().toDate());
	}
	
	/**
	 * Sets the description's logging sampling period.
	 * 
	 * @param loggingSamplingPeriod
	 *            the logging sampling period
	 */
	public void setLoggingSamplingPeriod(Duration loggingSamplingPeriod) {
		Long millis = loggingSamplingPeriod.getMillis();
		// Narrowed to int; periods above Integer.MAX_VALUE milliseconds, about 24.8 days, wrap
		// around.
		description.setLoggingSamplingPeriod(millis.intValue());
	}
	
	/**
	 * Sets the sampling mode to L2SamplingMode.
	 * 
	 * @param mode
	 *            the desired L2SamplingMode
	 */
	public void setSamplingMode(L2SamplingMode mode) {
		description.setSamplingMode(mode);
	}
	
	/**
	 * Sets the output format to L2OutputFormat.
	 * 
	 * @param format
	 *            the desired L2OutputFormat
	 */
	public void setOutputFormat(L2OutputFormat format) {
		description.setOutputFormat(format);
	}
	
	public L2OutputFormat getOutputFormat() {
		return description.getOutputFormat();
	}
	
	/**
	 * Returns whether or not streaming is currently enabled for the connection
	 * type the description currently has. e.g. If description.getLink() returns
	 * "USB" and streaming is enabled for the USB connection, this method will
	 * return true.
	 * 
	 * @return is streaming enabled
	 */
	public Boolean isStreamingEnabled() {
		// Any link other than SERIAL or USB reports streaming as disabled.
		if (getLink().equals(Link.SERIAL)) {
			return isSerialStreamingEnabled();
		} else if (getLink().equals(Link.USB)) {
			return isUSBStreamingEnabled();
		}
		return false;
	}
	
	/**
	 * Returns whether or not serial streaming is currently enabled.
	 * 
	 * @return is the instruments rs232 streaming enabled
	 */
	public Boolean isSerialStreamingEnabled() {
		return description.isRS232StreamingEnabled();
	}
	
	/**
	 * Returns whether or not USB streaming is currently enabled according
	 * to the description.
	 * 
	 * @return is the instruments usb streaming enabled
	 */
	public Boolean isUSBStreamingEnabled() {
		return description.isUSBStreamingEnabled();
	}
	
	/**
	 * Returns calibration coefficients saved in the instrument description.
	 * 
	 * @return Calibration arrays
	 */
	public ICalibration[] getCalibrationCoefficients() {
		return description.getCalibrations();
	}
	
	/**
	 * Updates the UI Model's calibrations, channel calibration states and
	 * calibrated flag from the hardware description.
	 */
	public void updateCalibrationCoefficientsFromHWDescription() {
		// Brings calibrations, per-channel flags and the calibrated flag in line with the hardware
		// side while leaving other pending edits alone.
		description.setCalibrations(hwDescription.getCalibrations());
		description.setAreChannelsCalibrated(hwDescription
				.areChannelsCalibrated());
		description.setIsCalibrated(hwDescription.isCalibrated());
	}
	
	/**
	 * Returns a boolean value for each of the instrument's channels representing
	 * whether or not those channels are calibrated.
	 * 
	 * @return are channels calibrated
	 * @see L2Description
	 */
	public Boolean[] areChannelsCalibrated() {
		return description.areChannelsCalibrated();
	}
	
	/**
	 * Resets this description to be a new description created from the most
	 * recent instrument description which was set, clearing any other
	 * settings which had been made.
	 */
	public void revertSettings() {
		try {
			// If the copy fails, the error is logged and the current edits are kept.
			this.description = new L2Description(hwDescription.getMap());
		} catch (InvalidDescriptionException e) {
			debugLogger.error(e.getMessage());
		}
	}
	
	/**
	 * Add an Object[] to the retrieved historical calibrations.
	 * 
	 * @param calibration
	 *            the calibration row to add
	 */
	public void addRetrievedHistoricalCalibration(Object[] calibration) {
		this.retrievedHistoricalCalibrations.add(calibration);
	}
	
	/**
	 * Returns an ArrayList of Object[]s which were added as retrieved
	 * historical calibrations.
	 * 
	 * @return ArrayList
	 */
	public ArrayList<Object[]> getRetrievedHistoricalCalibrations() {
		// Returns the live list, not a copy; addCalibrationToRetrievedHistoricalCalibrations
		// replaces the field, so a list obtained earlier stops seeing later additions.
		return this.retrievedHistoricalCalibrations;
	}
	
	/**
	 * Clears the retrieved historical calibrations.
	 */
	public void clearRetrievedHistoricalCalibrations() {
		this.retrievedHistoricalCalibrations.clear();
	}
	
	/**
	 * Converts each ICalibration to an Object[] (calibration time, channel
	 * name, channel number, coefficients) and places them, last one first,
	 * ahead of the current retrieved historical calibrations.
	 * 
	 * @param result
	 *            the calibrations to add
	 */
	public void addCalibrationToRetrievedHistoricalCalibrations(
			ICalibration[] result) {
		ArrayList<Object[]> tempArray = new ArrayList<Object[]>();
		// Walks the input backwards so the last calibration lands first; input [A, B] with
		// existing rows [C] gives [B, A, C].
		for (int i = result.length - 1; i >= 0; i--) {
			// Three leading slots plus one per coefficient; four coefficients give a row of length
			// 7.
			Object[] temp = new Object[3 + result[i].getCoefficients().length];
			// Every element must be an AbstractL2Calibration, or the cast throws
			// ClassCastException.
			temp[0] = ((AbstractL2Calibration) result[i]).getCalibrationTime().toDateTime().toDate();
			// The zero-based channel index must be within getMeasuredChannels(), which is rebuilt
			// for every calibration.
			temp[1] = getMeasuredChannels()[((AbstractL2Calibration) result[i]).getChannelIndex()].getType().getCalibrationName();
			// Stored 1-based to match the numbering in measured channel keys.
			temp[2] = ((AbstractL2Calibration) result[i]).getChannelIndex() + 1;
			
			for (int j = 0; j < result[i].getCoefficients().length; j++) {
				temp[j + 3] = result[i].getCoef(j);
			}
			
			tempArray.add(temp);
		}
		// Existing rows follow the new ones, keeping their own order.
		for (int i = 0; i < retrievedHistoricalCalibrations.size(); i++) {
			tempArray.add(retrievedHistoricalCalibrations.get(i));
		}
		// A new list instance replaces the field rather than editing the old one.
		this.retrievedHistoricalCalibrations = new ArrayList<Object[]>();
		for (int i = 0; i < tempArray.size(); i++) {
			retrievedHistoricalCalibrations.add(tempArray.get(i));
		}
	}
	
	public Double getExternalPower() {
		return description.getExternalPower();
	}
	
	public Double getInternalPower() {
		return description.getInternalPower();
	}
	
	public void setInternalPower(Double internalPowerVoltage) {
		description.setInternalPower(internalPowerVoltage);
	}
	
	public boolean hasUSBStreaming() {
		return description.hasUSBStreaming();
	}
	
	public boolean hasSerialStreaming() {
		return description.hasRS232Streaming();
	}
	
	public boolean hasAveraging() {
		return description.hasAveraging();
	}
	
	public boolean hasFastAveraging() {
		return description.hasFastAverage();
	}
	
	public boolean isAveragingEnabled() {
		// The sampling mode must be non-null, or these mode checks throw NullPointerException.
		return description.getSamplingMode().equals(L2SamplingMode.AVERAGE);
	}
	
	public boolean isContinuousSamplingEnabled() {
		return description.getSamplingMode().equals(L2SamplingMode.CONTINUOUS);
	}
	
	public boolean isTidesEnabled() {
		return description.getSamplingMode().equals(L2SamplingMode.TIDE);
	}
	
	public L2SamplingMode getSamplingMode() {
		return description.getSamplingMode();
	}
	
	public boolean hasTides() {
		return description.hasTides();
	}
	
	public boolean hasFastTides() {
		return description.hasFastTide();
	}
	
	public boolean hasWaves() {
		return description.hasWaves();
	}
	
	public boolean hasFastWaves() {
		return description.hasFastWave();
	}
	
	public boolean hasBursting() {
		return description.hasBursting();
	}
	
	public boolean hasFastBursting() {
		return description.hasFastBurst();
	}
	
	public boolean isBurstingEnabled() {
		return description.getSamplingMode().equals(L2SamplingMode.BURST);
	}
	
	public boolean isWavesEnabled() {
		return description.getSamplingMode().equals(L2SamplingMode.WAVE);
	}
	
	public Integer getBurstingCount() {
		return description.getBurstingCount();
	}
	
	public Integer getBurstingInterval() {
		return description.getBurstingInterval();
	}
	
	public void setBurstingCount(Integer count) {
		description.setBurstingCount(count);
	}
	
	public void setBurstingInterval(Integer interval) {
		description.setBurstingInterval(interval);
	}
	
	public Double getInstrumentAltitude() {
		return description.getInstrumentAltitude();
	}
	
	public void setInstrumentAltitude(Double altitude) {
		description.setInstrumentAltitude(altitude);
	}
	
	/**
	 * Held only in this model, not in the description, so isDirty never sees it and revertSettings
	 * does not reset it.
	 */
	public Double getBurstMeanDepth() {
		return this.burstMeanDepthOfWater;
	}
	
	public void setBurstMeanDepth(Double meanDepth) {
		this.burstMeanDepthOfWater = meanDepth;
	}

	public boolean hasFastSampling() {
		return description.hasFastContinuous();
	}

	public Boolean containsParos() {
		return description.hasParosChannel();
	}
	
	// Paros related
	
	public void initParosDescription(L2ParosDescription description) {
		// Must succeed before any Paros getter or setter below is used; until then both Paros
		// fields are null.
		try {
			this.hwParosDescription = new L2ParosDescription(description.getMap());
			this.parosDescription = new L2ParosDescription(description.getMap());
		} catch (InvalidDescriptionException e) {
			debugLogger.error(e.getMessage());
		}
	}
	
	public String getParosSerialNumber() {
		return this.parosDescription.getSerialID();
	}
	
	public void setParosSerialNumber(String s) {
		this.parosDescription.setSerialID(s);
	}
	
	public LocalDate getParosCalibrationDate() {
		return this.parosDescription.getCalibrationDate();
	}
	
	public void setParosCalibrationDate(LocalDate calibrationDate) {
		this.parosDescription.setCalibrationDate(calibrationDate);
	}
	
	public Integer[] getParosRange() {
		return this.parosDescription.getRange();
	}
	
	public void setParosRange(Integer[] range) {
		this.parosDescription.setRange(range);
	}
	
	public Float[] getParosTemperatureCoefficients() {
		return this.parosDescription.getTemperatureCoefficients();
	}
	
	public void setParosTemperatureCoefficients(Float[] coeffs) {
		this.parosDescription.setTemperatureCoefficients(coeffs);
	}
	
	public Float[] getParosPressureCoefficients() {
		return this.parosDescription.getPressureCoefficients();
	}
	
	public void setParosPressureCoefficients(Float[] coeffs) {
		this.parosDescription.setPressureCoefficients(coeffs);
	}
	
	public L2ParosDescription getParosDescription() {
		return this.parosDescription;
	}

	public Boolean isParosDescriptionDirty() {
		// Uses the same comparison as isDirty(), applied to the Paros pair.
		if (isDirty(this.parosDescription, this.hwParosDescription))
			return true;
		return false;
	}

	public Boolean isRecognized() {
		// Reads the hardware copy, not the editable one.
		return this.hwParosDescription.isRecognized();
	}

	public void setStartNow(Boolean startNow) {
		description.setStartNow(startNow);
	}
	public Boolean getStartNow() {
		return description.getStartNow();
	}

	
}
