package com.jalrivio.ruskin.data.logger2.simulation;

import com.jalrivio.ruskin.data.logger2.L2DKey;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

/**
 * Simulated instrument built on the generic defaults; the channels decide latency and read time.
 */
@SuppressWarnings("serial")
public class L2D_Solo extends L2Description {

	public L2D_Solo(String[] channels) {
		// create a generic, simulated instrument from which we derive a simulation - this generic contains the parameters which don't need adjusting
		final CreateGenericL2Instrument generic = new CreateGenericL2Instrument();

		// Share the generic instrument's parameter map (by reference)
		map = generic.getMap();
		
		// Override the parameters which need adjusting
		store(L2DKey.MODEL, "simRBRsolo");			// 01
		store(L2DKey.SERIALNUMBER, "900000");			// 02
		store(L2DKey.CHANNELS, channels);				// 09
		// Computed from the argument rather than the stored map, so storing CHANNELS first is not
		// required.
		store(L2DKey.LATENCY, calculateSystemLatency(channels));		// 11 - the longest channel latency
		store(L2DKey.READTIME, calculateSystemReadTime(channels));		// 12 - the longest channel read time
	}

	/*
	 * Calculates the LATENCY of the instrument based on the currently selected channels.
	 */
	private Integer calculateSystemLatency(final String[] channels) {
		// Unknown channel names, and the empty array, leave the result at 0.
		Integer maxLatency = 0; 
		for (int i = 0; i < channels.length; ++i) {
			for(L2ChannelKeyEnum key : L2ChannelKeyEnum.values()) 
				 if (key.getKey().toLowerCase().equals(channels[i])) {
					maxLatency = Math.max(key.getLatency(), maxLatency);
					break;
				}
		}		
		return maxLatency;
	}	
	
	/*
	 * Calculates the READ TIME of the instrument based on the currently selected channels.
	 */
	private Integer calculateSystemReadTime(final String[] channels) {
		Integer maxReadTime = 0; 
		for (int i = 0; i < channels.length; ++i) {
			for(L2ChannelKeyEnum key : L2ChannelKeyEnum.values()) 
				 if (key.getKey().toLowerCase().equals(channels[i])) {
					// Keeps the longest read time among matched channels: 2 and 6 give 6.
					maxReadTime = Math.max(key.getReadTime(), maxReadTime);
					break;
				}
		}		
		return maxReadTime;
	}	
	
	
}
