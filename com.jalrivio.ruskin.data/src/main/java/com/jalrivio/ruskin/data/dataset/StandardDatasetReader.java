/*
 * Decodes uncompressed memory words into channel data. After the header is skipped, each word is
 * read as an interleaved 24-bit sample, the start of a zero-led event record, or a code to skip.
 * Samples fill a channel-by-sample matrix, with times stepped by the sample period. Each channel's
 * column is then sign-adjusted, scanned for gain changes and converted to engineering values
 * through its calibration; dissolved oxygen also draws on temperature and pressure. The results go
 * into the measured and raw channels, and the sample count and events are written back to the
 * dataset.
 */
package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.AbstractCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.jfree.data.xy.XYDataItem;

/**
 * @brief Responsible for parsing a standard-frequency, no-compression Ruskin
 *        binary file contents
 * 
 */
public class StandardDatasetReader extends DatasetReader {

	protected IPreferenceStore store = Activator.getDefault()
			.getPreferenceStore();

	@Override
	public void readDataset(int[] memory, RuskinDataset dataset) {
		// The header byte count divided by three gives the number of words to skip; for example,
		// 120 bytes skip 40 words.
		int NBytesInMemoryHeader = (dataset.getNBytesInMemoryHeader()/3);
		int nChannels = dataset.getMeasuredChannelCount();

		MeasuredChannel[] channels = dataset.getMeasuredChannels().toArray(
				new MeasuredChannel[nChannels]);
		
		RawChannel[] rawChannels = dataset.getAllRawChannels().toArray(
				new RawChannel[nChannels]);

		long currentTime = dataset.getLoggingStart().toDateTime().getMillis();
		long samplePeriod = dataset.getSamplePeriod().getMillis();

		// Each channel gets room for every remaining word: 1000 words, less 40 header words, over
		// 3 channels gives 320 slots. With zero measured channels this division throws
		// ArithmeticException.
		int resultsMatrix[][] = new int[nChannels][(memory.length - NBytesInMemoryHeader)
				/ nChannels];
		Long timeMatrix[] = new Long[(memory.length - NBytesInMemoryHeader) / nChannels];

		int i = NBytesInMemoryHeader; // Dropping the header...
		int currentChannel = 0;
		int currentSample = 0;
		RuskinTimestamp currentTimestampType;
		while (i < memory.length) {
			int datum = memory[i];
			i++;
			// 24-bit sample values: 0 < datum < 2^24
			boolean isSample = (datum < 16777216)
					& (datum > 0);
			if (isSample) {
				// Samples beyond the matrix capacity are dropped with a warning instead of
				// overrunning the arrays.
				if (currentSample >= ((memory.length - NBytesInMemoryHeader) / nChannels)) {
					debugLogger
							.warn("parsing index larger than number of samples, dataset is fishy...");
					continue;
				}
				resultsMatrix[currentChannel][currentSample] = datum;
				// Every channel of a sample gets the same time; time advances only once the last
				// channel is filled.
				timeMatrix[currentSample] = currentTime;
				// incrementing pointers
				currentChannel++;
				if (currentChannel >= nChannels) {
					currentChannel = 0;
					currentSample++;
					currentTime += samplePeriod;
				}
			} else if (datum == 0) {
				if (i >= memory.length) {
					debugLogger.warn(
							"File has timestamp as last value - terminating reader");
					break;
				}
				currentTimestampType = RuskinTimestamp.get(Integer
						.valueOf(memory[i++]));
				// For an unknown type, the type and instance words are consumed and the event is
				// ignored.
				if (currentTimestampType == null) {
					debugLogger
							.warn("Got a pseudo timestamp - not dealt with properly: "
									+ i);
					// Skips the instance word; if it lies past the end, the loop simply ends.
					i++;
					continue;
				}
				if (i >= memory.length) {
					debugLogger.warn(
							"File has timestamp as last value - terminating reader");
					break;
				}
				Integer instance = memory[i++];
				switch (currentTimestampType) {
				case TIM:
					debugLogger.error("TIMESTAMPS: " + instance + ":"
							+ currentTime);
					timestamps.add(new RuskinEvent(currentTime,
							RuskinTimestamp.TIM, currentSample + 1));
					// A TIM arriving mid-sample abandons the partial sample. Its unfilled channels
					// stay 0 and the time is not advanced, so the next sample reuses the same
					// time.
					if (currentChannel != 0) { // if the timestamp is in the
												// middle of the sample (it
												// shouldn't)
						// increment the sample number
						currentSample++;
						currentChannel = 0;
					}
					break;
				case WRM:
				case CHG:
				case LUK:
				case SEQ:
				case SER:
				case STP:
				case REC:
				case CLD:
				case BST:
				case TTY:
				case RTC:
					timestamps.add(new RuskinEvent(currentTime,
							currentTimestampType, currentSample + 1));
					break;
				// Known types not listed above are consumed without recording an event.
				default:
					break;
				}
			} else {
				// Negative words and words of 2^24 or more are skipped.
				debugLogger.info("skiping error code");
			}
		}

		// Gain is compared as the raw masked bits (0, 2, 4 or 6), without shifting.
		final int GAIN_MASK = (2 | 4);

		for (int channelIndex = 0; channelIndex < nChannels; channelIndex++) {
			ICalibration currentCalibration = channels[channelIndex]
					.getCalibration();
			ChannelType.Polarity polarity = ((ChannelType) channels[channelIndex]
					.getType()).getPolarity();
			boolean isAutoRanging = channels[channelIndex].getType()
					.isAutoRanging();
			int gainBits = 0;
			int limit = Double.valueOf(polarity.limit).intValue();

			// Only complete samples are converted; a trailing partial sample is left out.
			double[] engineeringValues = new double[currentSample];
			for (int sampleIndex = 0; sampleIndex < currentSample; sampleIndex++) {

				if (isAutoRanging) {
					int tmp = resultsMatrix[channelIndex][sampleIndex];
					int newGainBits = tmp & GAIN_MASK;
					// gainBits starts at 0, so the first sample with any gain bit set also
					// produces a GAN event.
					if (newGainBits != gainBits) {
						gainBits = newGainBits;
						timestamps
								.add(new RuskinEvent(timeMatrix[sampleIndex],
										RuskinTimestamp.GAN, sampleIndex + 1));
					}
				}
				// Values at or above the polarity limit are read as negative 20-bit numbers; for
				// example, 1048575 becomes -1. The column is changed in place, so the raw items
				// built below use the signed value too.
				if (resultsMatrix[channelIndex][sampleIndex] >= limit) {
					// two's complement rollover (2^20)
					resultsMatrix[channelIndex][sampleIndex] -= 1048576;
				}
				/*
				 * Rinko dissolved oxygen needs temperature and pressure to be
				 * computed.
				 */
				
				if (channels[channelIndex].getType().getKey().equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
					Double temperature = null;
					
					Double pressure = null;

					// check if the Rinko temperature is present
					Integer temperatureIndex = dataset.getEngineeringTypes()
							.indexOf(
									ChannelMap.getInstance().get(
											ChannelKeyEnum.RINKO_TEMPERATURE
													.getKey()));
					// Temperature comes from the Rinko temperature channel if present, otherwise
					// from the general temperature channel, otherwise from the TEMP_NO_SENSOR_KEY
					// preference.
					if (temperatureIndex == -1) {

						Integer temperatureIndex2 = dataset.getEngineeringTypes()
								.indexOf(
										ChannelMap.getInstance().get(
												ChannelKeyEnum.TEMPERATURE
														.getKey()));
						// Without any temperature channel, the no-sensor temperature preference is used.
						temperature = (temperatureIndex2 == -1) ? new Double(store.getFloat("TEMP_NO_SENSOR_KEY")) : computeValueFromInt(
								channels[temperatureIndex2],
								resultsMatrix[temperatureIndex2][sampleIndex]);
						// From the second sample on, the general temperature is blended with the
						// previous sample's: with coef 0.7, a current 10.0 and a previous 12.0
						// give 7.0 + 3.6 = 10.6.
						if (sampleIndex > 0 && temperatureIndex2 != -1) {
							Double wiperedTemperature = computeValueFromInt(
									channels[temperatureIndex2],
									resultsMatrix[temperatureIndex2][sampleIndex - 1]);
							Double coef = store.getDouble("COEFFICIENT_FOR_RINKO_DO_W_RBR_TEMP");
							if(temperature!=null){
								temperature = coef * temperature + (1 - coef)
									* wiperedTemperature;
								
							}
						}
					} else {
						// Positions in the engineering type list are used directly as indices into
						// channels and resultsMatrix.
						temperature = ((AbstractCalibration) channels[temperatureIndex]
								.getCalibration())
								.computeRinkoTempValueFromInt(resultsMatrix[temperatureIndex][sampleIndex]);
					}
					Integer pressureIndex = dataset.getEngineeringTypes()
							.indexOf(ChannelMap.getInstance().get(ChannelKeyEnum.PRESSURE.getKey()));
					if (pressureIndex == -1) {
						// if there is no pressure channel, use the
						// hydrostatic_pressure preference
						pressure = new Double(store.getFloat("HYDROSTATIC_PRESSURE_KEY"));
					} else {
						// get it otherwise
						pressure = computeValueFromInt(channels[pressureIndex], resultsMatrix[pressureIndex][sampleIndex]);
					}
					// The calibration must be a RinkoDisolvedOxygenCalibration here, and an
					// AbstractCalibration in the else branch, or the cast throws
					// ClassCastException.
					engineeringValues[sampleIndex] = ((RinkoDisolvedOxygenCalibration) currentCalibration)
							.computeValueFromInt(
									resultsMatrix[channelIndex][sampleIndex],
									temperature, pressure);
				} else {
					engineeringValues[sampleIndex] = ((AbstractCalibration) currentCalibration)
							.computeValueFromInt(resultsMatrix[channelIndex][sampleIndex]);
				}
			}

			List<XYDataItem> engItems = new ArrayList<XYDataItem>(currentSample);
			List<XYDataItem> rawItems = new ArrayList<XYDataItem>(currentSample);
			for (int i1 = 0; i1 < currentSample; i1++) {
				// Engineering values go to the measured channel and voltage ratios of the signed
				// values go to its raw twin; both share the same millisecond x values.
				engItems.add(new XYDataItem(timeMatrix[i1], Double.valueOf(engineeringValues[i1])));
				rawItems.add(new XYDataItem(timeMatrix[i1], toVoltageRatio(resultsMatrix[channelIndex][i1])));
			}
			channels[channelIndex].addAll(engItems);
			rawChannels[channelIndex].addAll(rawItems);
		}
		debugLogger.error("**************setNSamples: " + dataset.getNSamples());
		dataset.setNSamples(currentSample);
		debugLogger.error("**************setNSamples: " + dataset.getNSamples());
		// The collected event and error lists are set on the dataset only when they are non-empty.
		if (timestamps.size() > 0)
			dataset.setTimestamps(timestamps);
		if (errors.size() > 0)
			dataset.setErrors(errors);
	}


	/**
	 * Converts another channel's word through that channel's own calibration. It applies the same
	 * 20-bit rollover because the columns of channels the outer loop has not reached yet are still
	 * unadjusted.
	 */
	private Double computeValueFromInt(MeasuredChannel channel, int value) {
		ICalibration calibration = channel.getCalibration();
		if (value >= Double.valueOf(
				((ChannelType) channel.getType()).getPolarity().limit)
				.intValue()) {
			value = value - 1048576;
		}
		return ((AbstractCalibration) calibration).computeValueFromInt(value);
	}

}
