package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.data.twr.Burst;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the wave burst that follows each BST event into the dataset's bursts.
 */
public class TWRMemoryParser extends StandardMemoryParser {
	
	// set to true once wave data is found in the file, left false otherwise
	private boolean hasWaveData = false;
	private IRuskinChannel burstChannel; // the channel that contains the wave burst data
	private GenericCalibration calibration; // the appropriate calibration for the wave data
	private List<RuskinEvent> bstEvents = new ArrayList<RuskinEvent>();
	
	@Override
	protected void initializeParsing(RuskinDataset dataset) {
		super.initializeParsing(dataset);
		
		// determine which channel contains waveband data, if any
		for (IRuskinChannel channel : dataset.getMeasuredChannels()) {
			if (channel.getType().getKey().equals(ChannelKeyEnum.PRESSURE.getKey())
					|| channel.getType().getKey().equals(ChannelKeyEnum.DEPTH.getKey())) {
				// The last pressure or depth channel wins; burstChannel stays null if there is
				// none.
				burstChannel = channel;
			}
		}

		// find the calibration for the wave data
		if (burstChannel != null) {
			calibration = (GenericCalibration) ((MeasuredChannel)burstChannel).getCalibration();
		}
	}
	
	@Override
	protected void auxiliaryParsing(RuskinEvent event) {
		super.auxiliaryParsing(event);
		
		if (event.getTimeStamp() == RuskinTimestamp.BST) {
			hasWaveData = true;
			bstEvents.add(event);
			int length = dataset.getWaveBurstSampleLength();
			debugLogger.trace("BST parsing: BST event at sample "+sampleNdx+", reading subsequent "+length+" burst samples");
			Burst wave = new Burst(length);
			wave.setChannelType(burstChannel.getType());
			wave.setSampleIndex(event.getSampleIndex());
			wave.setTime(event.getTime());
			
			try {
			for (int j = 0; j < length; j++) {
				// Test if there is an event before completing the burst
				if (memoryArray[arrayNdx] == 0 && detectEvent() != null) {
					// do not record it as a normal event
					event.setVisible(false);
					debugLogger.error("Wave burst parsing interrupted by another event");
					// The cursor moves back four entries and the partial burst is not added; the
					// BST event is hidden instead of shown.
					arrayNdx-=4;
					return;
				}
				Integer thisVal = memoryArray[arrayNdx++];
				wave.getData()[j][0] = j;
				wave.getData()[j][1] = calibration.computeValueFromInt(thisVal);	
			}	
			} catch (ArrayIndexOutOfBoundsException e) {
				// A burst cut off by the end of memory is still added, with its unread entries
				// left as created.
				debugLogger.warn("BST parsing: detected unfinished burst at index "+arrayNdx);
			}
			dataset.getBursts().add(wave);
		}
	}
	
	@Override
	protected void finalizeParsing() {
		// This runs once after all events, so hasWaveData reflects whether any BST event was seen.
		dataset.setHasWaveData(hasWaveData);
		dataset.setBstEvents(bstEvents);
	}
}
