package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.AbstractCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.jfree.data.xy.XYDataItem;
import org.joda.time.LocalDateTime;

/**
 * Turns the flat memory array into per-channel engineering and raw series. Time comes from the
 * sampling period and from events, and a Break is recorded wherever an event moves the clock
 * forward. Subclasses hook in through initializeParsing, auxiliaryParsing and finalizeParsing.
 */
public class StandardMemoryParser extends MemoryParser {

	protected IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	private static final Long UNREASONABLE_BREAK = 28857598000L; // in milliseconds
	/**
	 * This is midnight on 2000-01-01 in the JVM's default time zone, so an event time must match
	 * that zone's value exactly to be recognized.
	 */
	private static final Long AFTER_HARD_RESTART = new LocalDateTime(2000, 1, 1, 0, 0, 0).toDateTime().getMillis(); // in milliseconds
	
	/* PREFERENCES */
	IPreferenceStore prefStore = Activator.getDefault().getPreferenceStore();
	
	@Override
	public void parseMemory(int[] memoryArray, RuskinDataset dataset) {
		super.parseMemory(memoryArray, dataset);

		// Number of ints in memory array before actual instrument readings start
		int nValuesInHeader;
		// Number of samples per channel in the channel columns
		int nSamples;

		// Each array entry carries three header bytes; integer division drops any remainder.
		nValuesInHeader = dataset.getNBytesInMemoryHeader() / 3;

		// channel column buffers
		int rawValues[][];

		// Number of values in memory includes channel columns (samples per channel times number of channels), plus the header columns
		nSamples = (memoryArray.length - nValuesInHeader) / numChannels;

		// Events sit inside the same memory, so nSamples is only an upper bound; later steps use
		// just the first sampleNdx entries.
		rawValues = new int[numChannels][nSamples];
		Long columnTimes[] = new Long[(memoryArray.length - nValuesInHeader)
		                              / numChannels]; 
		// Breaks are appended in time order, and consecutive forward jumps with no sample between
		// them are merged into one Break.
		ArrayList<Break> breaks = new ArrayList<>();

		// true once a break has been recorded since the last sample
		boolean inBrokenTime = false;

		// These cursors are fields, so auxiliaryParsing moves the same position that this loop
		// reads.
		arrayNdx = nValuesInHeader;
		channelNdx = 0;
		sampleNdx = 0;

		debugLogger.debug("Dataset fingerprint: file "+dataset.getFilename());
		debugLogger.debug("Dataset fingerprint: first sample @ "+currentTime);
		
		initializeParsing(dataset);

		/* go through the memory array one index at a time.
		 * numChannels entries make up a single sample; events may be found between them.
		 */
		for (; arrayNdx < memoryArray.length; ) {

			RuskinEvent event = null;

			// A zero may start an event; if no event is found, the zero is stored as an ordinary
			// value.
			if (memoryArray[arrayNdx] == 0) {
				event = detectEvent();
				
			}

			if (event == null) {

				// detect and add detectGainChangeEvent()
				if (isAutoranging[channelNdx]) {
					RuskinEvent gainEvent = detectGainChangeEvent();
					if (gainEvent != null)
						events.add(gainEvent);

				}

				// if its just a regular ole value
				rawValues[channelNdx][sampleNdx] = memoryArray[arrayNdx];
				 
				// Every channel of one sample writes the same time.
				columnTimes[sampleNdx] = currentTime;

				int lim = Double.valueOf(
						((ChannelType)channels[channelNdx].getType()).getPolarity().limit).intValue();
				// fold at the polarity limit: deal with negative as 2's complement
				if (rawValues[channelNdx][sampleNdx] >= lim) {
					// This sign-extends the reading into a negative int; for example 0xFFFFFF
					// becomes -1 when the limit is at or below it.
					rawValues[channelNdx][sampleNdx] = 0xFF000000
							| rawValues[channelNdx][sampleNdx];
				}

				 // move up a row in the array
				arrayNdx++;
				 // move on to the next column in the sample
				channelNdx++;

				 // increment channels counter and the time
				if (channelNdx == numChannels) {
					sampleNdx++;
					
					channelNdx = 0;
					
					// a 166 ms period stands for 1000/6 ms: four of every six samples take 167 ms
					if (samplingPeriod == 166) {
						// With sampleNdx counting 1 to 6, samples 4 and 6 add 166 and the rest add
						// 167, which sums to 1000 ms over six samples.
						if ( (sampleNdx % 6 == 0) || ( (sampleNdx + 2) % 6 == 0) ) {
							currentTime += samplingPeriod;
						}
						else {
							currentTime += samplingPeriod + 1;
						}
					}
					else {
						currentTime += samplingPeriod;
					}
				}

				// A sample ends any run of events, so the next forward jump opens a new Break
				// instead of extending the last one.
				inBrokenTime = false;

				// deal with solitary codes that may be thrown in unexpected places
				detectError();
				continue;
				
			} else {

				// This runs before the time checks and may advance arrayNdx past burst values.
				auxiliaryParsing(event);

				long eventTime = event.getTime();
				long timeDiff = eventTime - currentTime;

				// If they are at the beginning, then just set the current time to the date
				if (sampleNdx == 0 && timeDiff < 0 ) {
					// time is really negative, this is okay for the first sample
					debugLogger.info("Logger has been started Now (fingerprint): updating current time to" + eventTime);
					// timeDiff is not recomputed, so the check below still treats this event as
					// going backward and records no break.
					currentTime = eventTime;
				}
				// a clock reset to 2000-01-01 is taken as continuous time
				if (eventTime == AFTER_HARD_RESTART) {
					// then do nothing
					this.debugLogger.trace("Errant event time (fingerprint): reset clock recognized, assuming continuous time");
				}
				// otherwise if the event time doesn't make sense, we skip it
				else if ( timeDiff < 0 
							|| (!isInvalidHeader && eventTime > loggingEndTime)  // use the header logging end time
							|| ( isInvalidHeader && timeDiff > UNREASONABLE_BREAK )
				){
					// Skipped events are still added to the event list below; only the clock and
					// breaks stay unchanged.
					this.debugLogger.trace("Errant event time (fingerprint): REALLY UNEXPECTED ONE, reversing back in time, or forward by unreasonable interval or after logging end time, time difference: "+timeDiff+", event type: " + event.getTimeStamp().toString()+", @ sample "+sampleNdx+", @ array index "+arrayNdx);
					this.debugLogger.trace("Errant event time: skipping time update, warning data may be invalid");
					// do nothing
				}
				// If it makes sense based on current time and logging bounds, then handle the errant event like we mean it
				else {
					// record a break and update time
					if (eventTime > currentTime
							&& event.getTimeStamp() != RuskinTimestamp.STP) {

						// STP events, and events not strictly later than the current time, never
						// move the clock.
						this.debugLogger.trace("Errant event time (fingerprint): updating current time based on event by "+timeDiff+" milliseconds");
						
						if (inBrokenTime) {
							// Replace the last Break with one spanning from its start to the new
							// time; for example, 100→200 followed by an event at 300 becomes
							// 100→300.
							Break lastBreak = breaks.get(breaks.size() - 1);
							breaks.remove(breaks.size() - 1);
							breaks.add(new Break(lastBreak.getStart(), eventTime));
						} else {
							breaks.add(new Break(currentTime, eventTime));
						}
						
						inBrokenTime = true;
						currentTime = eventTime;
					}
				}
				
				events.add(event);
				// An event restarts the sample at channel 0; values already stored for this
				// sampleNdx are overwritten by the next ones.
				channelNdx = 0;
			}
		}

		debugLogger.debug("Finished parsing raw data");
		
		channelNdx = 0;

		// Arrays for the RINKO data
		double engineeringValues[][] = new double[numChannels][];
		// This stays null when there is no RINKO O2 channel.
		Integer rinkoIndex = null;
		double temperatureArray[];
		double pressureArray[];

		// Finds the location of the O2 channel and computes the engineering values of the other channels
		for (; channelNdx < numChannels; channelNdx++) {
			ICalibration calibration = channels[channelNdx].getCalibration();
			// An UNKNOWN calibration type is replaced by the channel type before any values are
			// computed.
			if (calibration.getType().getKey().equals(ChannelKeyEnum.UNKNOWN.getKey()))
				calibration.setType(channels[channelNdx].getType());
			if (channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
				rinkoIndex = channelNdx;
				// O2 is computed after this loop because it needs the temperature and pressure
				// rows.
				continue;
			} else if (channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.RINKO_TEMPERATURE.getKey()))
				engineeringValues[channelNdx] = ((AbstractCalibration) calibration).computeRinkoTempValueFromInt(rawValues[channelNdx]);
			else 
				engineeringValues[channelNdx] = ((AbstractCalibration) calibration).computeValueFromInt(rawValues[channelNdx]);
			
		}

		if (rinkoIndex != null) {

			ICalibration rinkoCal = channels[rinkoIndex].getCalibration();

			temperatureArray = (double[])null;
			pressureArray = (double[])null;

			// Structure is engineeringvalues[ENGINEERING CHANNEL INDEX][SAMPLE INDEX]
			Integer tempIndex = dataset.getEngineeringTypes().indexOf(
					ChannelMap
					.getInstance()
					.get(ChannelKeyEnum.RINKO_TEMPERATURE.getKey()));
			
			// temperature data
			// If there is no Rinko temperature channel, the standard temperature channel is used
			if (tempIndex == -1 && dataset.getEngineeringTypes().indexOf(ChannelMap.getInstance().get(ChannelKeyEnum.TEMPERATURE.getKey())) == -1) {
				// Without any temperature channel, the no-sensor temperature preference is used for every sample
				temperatureArray = new double[rawValues[rinkoIndex].length];
				for (int j = 0; j < temperatureArray.length; j++) {
					temperatureArray[j] = store.getFloat("TEMP_NO_SENSOR_KEY");
				}
			} else if (tempIndex == -1 ) {
				

				// An index into the engineering types is used as a channel index here, so both
				// lists must share one order.
				temperatureArray = engineeringValues[dataset.getEngineeringTypes().indexOf(
						ChannelMap
						          .getInstance()
						          .get(
						        		  ChannelKeyEnum.TEMPERATURE.getKey()))].clone();
				
				// Apply an exponential filter on the temperature
				Double coeff = 0.0;
				Double prevTemp = null;

				// A coefficient of 1 leaves values unchanged, and 0 holds every value at the first
				// one.
				coeff = store.getDouble("COEFFICIENT_FOR_RINKO_DO_W_RBR_TEMP");

				// Loops through the entire temperature array and applies the little bit of exponential smoothing
				for (int i = 1; i < temperatureArray.length; i++) {

					// The filter runs in place on a copy, so prevTemp is already smoothed, while
					// the temperature channel keeps its own engineering values. For example, with
					// coeff 0.5, the inputs 10, 20, 20 become 10, 15, 17.5.
					prevTemp = temperatureArray[i - 1];

					temperatureArray[i] = coeff * temperatureArray[i] + (1 - coeff) * prevTemp;

				}

			} 

			else {

				temperatureArray = engineeringValues[tempIndex];

			}

			Integer pressureIndex = dataset.getEngineeringTypes().indexOf(
					ChannelMap
					          .getInstance()
					          .get(ChannelKeyEnum.PRESSURE.getKey()));

			// pressure data
			if (pressureIndex == -1 ) {

				// Without a pressure channel, the hydrostatic pressure preference is used for every sample
				pressureArray = new double[temperatureArray.length];
				for (int j = 0; j < pressureArray.length; j++) {

					// The same preference value is used for every sample, and the array length
					// matches the temperature array.
					pressureArray[j] = (new Double(store.getFloat("HYDROSTATIC_PRESSURE_KEY")));

				}
			} else {

				pressureArray = engineeringValues[pressureIndex];
			}

			// O2 combines its raw values with the temperature and pressure rows chosen above.
			engineeringValues[rinkoIndex] = ((RinkoDisolvedOxygenCalibration) rinkoCal).computeRinkoValueFromInt(rawValues[rinkoIndex],temperatureArray,pressureArray); 

		}

		for (channelNdx = 0; channelNdx < numChannels; channelNdx++) {
			// Checks if there is a break at the current time
			Iterator<Break> iter = breaks.iterator();
			// Breaks are scanned in list order alongside ascending sample times, restarting for
			// each channel.
			Long breakTime = null;
			if (iter.hasNext()) {
				breakTime = iter.next().getStart();
			}

			// Fill up the working channels with data.
			// loops through all samples (left behind by the arrayInd pointer)
			for (int s = 0; s <= sampleNdx - 1; s++) {


				// Checks for break points: if there is a break point before the current time then insert a null data point
				while (breakTime != null 
						&& breakTime <= columnTimes[s]) {
					// A null item at the break start shows a gap in the series; none is added
					// before the first sample.
					if (s != 0 && breakTime != columnTimes[s]) {
						channels[channelNdx].add(new XYDataItem(breakTime, null), false);
						rawChannels[channelNdx].add(new XYDataItem(breakTime, null), false);
					}
					if (iter.hasNext()) {
						breakTime = iter.next().getStart();
					} else
						breakTime = null;
				}

				// Do gain corrections for autoranging Turner channels
				if (channels[channelNdx].getType().isAutoRanging()
						&& (channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_BTEX.getKey())
						|| channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_CDOM.getKey())
						|| channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey())
						|| channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_CRUDE_OIL.getKey())
						|| channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey())
						|| channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey())
						|| channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey())
						|| channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_PHYCOCYANIN.getKey())
						|| channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_PHYCOERYTHRIN.getKey())
						|| channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_REFINED_FUELS.getKey())
						|| channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey())
						|| channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_TURBIDITY.getKey()))) {
					
					// Default gain unless a gain change event for this channel says otherwise
					Integer gain = 3;
					// Among this channel's gain events at or before the sample time, the last one
					// in list order wins; the gain defaults to 3 when none matches.
					for (int i = 0; i < events.size(); i++) {
						RuskinEvent e = events.get(i);
						String eventString = e.getDetails();
						if (eventString.contains("gain")) {
							long timeOfEvent = e.getTime();
							// Details are read by position: a 1-based channel digit at index 9 and
							// a gain digit at index 16.
							Integer correspondingChannel = Integer
									.parseInt(eventString.substring(9,10))-1;
							if (correspondingChannel.equals(channelNdx)) {

								Integer tempGain = Integer.parseInt(eventString.substring(16,17)); 
								if (timeOfEvent <= columnTimes[s])
									gain = tempGain;
							}
						}
					}
					ICalibration calibration = channels[channelNdx].getCalibration();

					if (gain == 3) {
						// This also rewrites the raw value, so the raw channel shows the scaled
						// number; gains other than 3 or 1 keep the first-pass values.
						rawValues[channelNdx][s] = rawValues[channelNdx][s] * 30;
						engineeringValues[channelNdx][s] = ((AbstractCalibration) calibration).computeValueFromInt(rawValues[channelNdx][s]);
					} 

					else if (gain == 1) {
						// Integer math multiplies first, so 1000 becomes 30 and 10 becomes 0.
						rawValues[channelNdx][s] = rawValues[channelNdx][s] * 3/100;
						engineeringValues[channelNdx][s] = ((AbstractCalibration) calibration).computeValueFromInt(rawValues[channelNdx][s]);
					}
				}
				
				// Add the data points to the engineering and raw channels
				channels[channelNdx].add(
						new XYDataItem(
								columnTimes[s], 
								Double.valueOf(engineeringValues[channelNdx][s])
								), 
								false);
				
				rawChannels[channelNdx].add(
						new XYDataItem(
								columnTimes[s],
								toVoltageRatio(
										rawValues[channelNdx][s]
												)),
												false);
			}
		
		}
		
		finalizeParsing();
		
		debugLogger.debug("Finished calculating engineering values");
		
		// Only completed samples are counted; a trailing partial sample is left out.
		dataset.setNSamples(sampleNdx);
		
		dataset.setBreaks(breaks);

		// The first depth channel is marked as measured rather than derived
		for(int i = 0; i<dataset.getMeasuredChannelCount();i++){

			IRuskinChannel chan = dataset.getMeasuredChannel(i);
			
			// Only the first measured depth channel is changed.
			if(chan.getType().getKey().equals(ChannelKeyEnum.DEPTH.getKey())){
				chan.getType().setDerived(false);
				break;
			}
		}

		debugLogger.debug("Dataset fingerprint: num sumples "+sampleNdx);
		debugLogger.debug("Dataset fingerprint: num events "+events.size());
		debugLogger.debug("Dataset fingerprint: num errors "+errors.size());
		debugLogger.debug("Dataset fingerprint: last sample @ "+currentTime);
		
		// store events and errors in dataset
		if (events.size() > 0) {
			// With no events or errors, the dataset lists are left as they were.
			dataset.setTimestamps(events);
		}
		if (errors.size() > 0) {
			dataset.setErrors(errors);
		}
	}

	/**
	 * This is a hook with no default work; it runs after the cursors are reset and before the
	 * first value is read.
	 */
	protected void initializeParsing(RuskinDataset dataset) {
		// do nothing here
	}
	
	/**
	 * do additional auxiliary parsing for a given RuskinEvent
	 */
	protected void auxiliaryParsing(RuskinEvent event) {
		// Without wave data, the cursor stops on the next zero, so the main loop checks that
		// position for an event, or at the end of memory when no zero follows.
		if (!dataset.hasWaveData()
				&& event.getTimeStamp() == RuskinTimestamp.BST) {
			// without wave data, skip the burst values up to the next zero
			while (arrayNdx < memoryArray.length && memoryArray[arrayNdx] != 0) arrayNdx++;
		}
	}

	/**
	 * do final parsing steps
	 */
	protected void finalizeParsing() {
	}

}
