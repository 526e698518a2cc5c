/*
 * Holds shared state and helpers for walking a dataset's memory words. parseMemory stores the word
 * array and the dataset, caches the measured and raw channels, and builds per-channel autoranging
 * flags, gain settings and range label tables. It also derives the logging window and the sample
 * period. It does not step through memory itself: the detect methods read at arrayNdx and use
 * channelNdx and sampleNdx, which this class never sets. Only detectEvent moves arrayNdx, and only
 * past an event it has decoded.
 */
package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.common.DataSize;
import com.jalrivio.ruskin.data.io.HexUtils;
import com.jalrivio.ruskin.data.io.event.RuskinError;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.LocalDateTime;

public abstract class MemoryParser {

	protected int[] memoryArray;
	protected RuskinDataset dataset;

	protected int arrayNdx;
	protected int channelNdx;
	protected int sampleNdx;

	/**
	 * Per-channel state indexed like channels: whether the channel autoranges, the gain last seen
	 * for it (0 until detectGainChangeEvent updates it), and its range labels indexed by gain.
	 */
	boolean[] isAutoranging;
	int[] rangeSettings;
	/**
	 * A row stays null for any channel that does not autorange or whose key matches none of the
	 * sensor types listed in parseMemory.
	 */
	String[][] rangeStrings;

	protected long currentTime;
	protected long samplingPeriod;

	protected long loggingStartTime;
	protected long loggingEndTime;

	protected static Logger debugLogger = Logger.getLogger("ruskin.client");

	/**
	 * Set by parseMemory when the logging start and end times are equal.
	 */
	protected boolean isInvalidHeader = false;

	/**
	 * Bits 1 and 2 of a data word carry the gain, so masking and shifting right by one gives a
	 * gain from 0 to 3.
	 */
	public static final int AUTORANGING_MASK = 0x0006;

	int numChannels;
	protected MeasuredChannel[] channels;
	protected RawChannel[] rawChannels;

	protected List<RuskinEvent> events = new ArrayList<RuskinEvent>();
	protected List<RuskinError> errors = new ArrayList<RuskinError>();

	public void parseMemory(int[] _memoryArray, RuskinDataset dataset) {

		this.memoryArray = _memoryArray;
		this.dataset = dataset;

		numChannels = dataset.getMeasuredChannelCount();
		channels = dataset.getMeasuredChannels().toArray(
				new MeasuredChannel[numChannels]);
		rawChannels = dataset.getAllRawChannels().toArray(
				new RawChannel[numChannels]);

		isAutoranging = new boolean[numChannels];
		rangeSettings = new int[numChannels];
		rangeStrings = new String[numChannels][];
		for (int i = 0; i < numChannels; i++) {
			// Each autoranging channel gets the event label set for its sensor key; an unlisted
			// key leaves the row null, and detectGainChangeEvent indexes that row.
			isAutoranging[i] = channels[i].getType().isAutoRanging();
			if (isAutoranging[i]) {
				String key = channels[i].getType().getKey();
				if (key.equals(ChannelKeyEnum.TURBIDITY.getKey()))
					rangeStrings[i] = AutoRangingInfo.RangeGainInfo.SEAPOINT_TURBIDITY_RANGES
							.getRangesForEvents();
				else if (key.equals(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL
						.getKey())
						|| key.equals(ChannelKeyEnum.FLUOROMETRY_RHODAMINE
								.getKey()))
					rangeStrings[i] = AutoRangingInfo.RangeGainInfo.SEAPOINT_FLUOROMETRY_GENERIC_RANGES
							.getRangesForEvents();
				else if (key.equals(ChannelKeyEnum.FLUOROMETRY_UV.getKey()))
					rangeStrings[i] = AutoRangingInfo.RangeGainInfo.SEAPOINT_FLUOROMETRY_UV_RANGES
							.getRangesForEvents();
				else if (key.equals(ChannelKeyEnum.FLUOROMETRY_PHYCOERYTHRIN
						.getKey()))
					rangeStrings[i] = AutoRangingInfo.RangeGainInfo.SEAPOINT_FLUOROMETRY_FLPE_RANGES
							.getRangesForEvents();
				else if (key.equals(ChannelKeyEnum.TURNER_CHLOROPHYLL_A
						.getKey()))
					rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_CHLOROPHYLL_RANGES
							.getRangesForEvents();
				else if (key.equals(ChannelKeyEnum.TURNER_PHYCOCYANIN.getKey())
						|| key.equals(ChannelKeyEnum.TURNER_PHYCOERYTHRIN
								.getKey()))
					rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_PHYCO_RANGES
							.getRangesForEvents();
				else if (key.equals(ChannelKeyEnum.TURNER_RHODAMINE_DYE
						.getKey()))
					rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_RHODAMINE_RANGES
							.getRangesForEvents();
				else if (key.equals(ChannelKeyEnum.TURNER_TURBIDITY.getKey()))
					rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_TURBIDITY_RANGES
							.getRangesForEvents();
				else if (key.equals(ChannelKeyEnum.TURNER_CRUDE_OIL.getKey()))
					rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_CRUDE_OIL_RANGES
							.getRangesForEvents();
				else if (key.equals(ChannelKeyEnum.TURNER_BTEX.getKey()))
					rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_BTEX_RANGES
							.getRangesForEvents();
				else if (key.equals(ChannelKeyEnum.TURNER_CDOM.getKey()))
					rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_CDOM_RANGES
							.getRangesForEvents();
				else if (key.equals(ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey()))
					rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_CYANOBATERIA_RANGES
							.getRangesForEvents();
				else if (key.equals(ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey()))
					rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_FLUORESCEIN_RANGES
							.getRangesForEvents();
				else if (key.equals(ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey()))
					rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_OPTICAL_BRIGHTENERS_RANGES
							.getRangesForEvents();
				else if (key.equals(ChannelKeyEnum.TURNER_REFINED_FUELS.getKey()))
					rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_REFINED_FUELS_RANGES
							.getRangesForEvents();
				else if (key.equals(ChannelKeyEnum.TURNER_GENERIC.getKey()))
					rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_GENERIC_RANGES
							.getRangesForEvents();
			}

		}

		// Times are epoch milliseconds; currentTime starts at the logging start and is the time
		// stamped on gain-change events.
		loggingStartTime = dataset.getLoggingStart().toDateTime().getMillis();
		loggingEndTime = dataset.getLoggingEnd().toDateTime().getMillis();
		currentTime = loggingStartTime;
		samplingPeriod = dataset.getSamplePeriod().getMillis();

		if (loggingStartTime == loggingEndTime)
			isInvalidHeader = true;

	}

	/**
	 * Decodes the event whose marker sits at arrayNdx. The next word names the RuskinTimestamp
	 * type, and the two words after it are combined by HexUtils.int2long into the event value. On
	 * success arrayNdx moves past all four words; every null return leaves arrayNdx where it was.
	 */
	protected RuskinEvent detectEvent() {
		if (arrayNdx >= memoryArray.length) {
			debugLogger.warn("File has timestamp as last value - terminating reader");
			return null;
		}
		// With the marker as the final word, there is no type word to read.
		if (arrayNdx == memoryArray.length - 1) {
			return null;
		}

		RuskinTimestamp ts = RuskinTimestamp
				.get(Integer.valueOf(memoryArray[arrayNdx + 1]));

		long longValue = 0x0;
		// An unknown type word means the zero was probably a sample value rather than an event
		// marker.
		if (ts == null) {
			debugLogger
					.trace("Found a 000000 that may actually be a value " + arrayNdx);
			return null;
		}

		try {
			// one event
			longValue = HexUtils.int2long(memoryArray[arrayNdx + 2],
					memoryArray[arrayNdx + 3]);
		} catch (Exception e) {
			return null;
		}

		arrayNdx += 4;

		// Sample numbers on events are one-based.
		return new RuskinEvent(longValue, ts, sampleNdx + 1);
	}

	/**
	 * Reports a gain change for the word at arrayNdx on channel channelNdx. The first sample
	 * (sampleNdx 0) always yields an event, so the starting gain is recorded; after that, only a
	 * differing gain does. For example, a word ending in hex 5 gives (5 & 6) >> 1 = 2; if the
	 * channel was at 1, the event reads gain=2 with the third range label.
	 */
	protected RuskinEvent detectGainChangeEvent() {

		int gain = (memoryArray[arrayNdx] & AUTORANGING_MASK) >> 1;
		if (gain == rangeSettings[channelNdx] && sampleNdx != 0) {
			return null;
		}
		debugLogger.debug("Ranging info: CHANGED " + rangeSettings[channelNdx]
				+ " -> " + gain + ", @ " + new LocalDateTime(currentTime));
		rangeSettings[channelNdx] = gain;

		RuskinEvent rangeChange = new RuskinEvent(currentTime,
				RuskinTimestamp.GAN, sampleNdx + 1);
		rangeChange.setDetails(" channel=" + (channelNdx + 1) + " gain="
				+ gain + " (" + rangeStrings[channelNdx][gain] + ")");
		return rangeChange;
	}

	/**
	 * The base form reports no errors.
	 */
	protected RuskinEvent detectError() {
		return null;
	}

	/**
	 * Returns a Double corresponding to the voltage measured by the ADC as
	 * measured by the specified data value: the fraction of the ADC's full
	 * scale(s). This fraction is NOT corrected for ADC calibration error.
	 *
	 * @param dataValue The value returned by the ADC
	 * @return a Double corresponding to the voltage measured
	 */
	public static Double toVoltageRatio(int dataValue) {
		// The cast forces floating-point division: a value equal to the full-scale-minus-one
		// constant gives 1.0, and negative values give negative ratios.
		return new Double((double) dataValue
				/ DataSize.L1_FULLSCALE_MINUS_1.intValue());
	}
}
