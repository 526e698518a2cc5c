package com.jalrivio.ruskin.data.logger2.simulation;

import com.jalrivio.ruskin.data.logger2.L2DKey;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

/**
 * Simulated instrument built on the generic defaults, with latency and read time derived from the
 * chosen channels.
 */
@SuppressWarnings("serial")
public class L2D_Concerto extends L2Description {

	public L2D_Concerto(String[] channels) {
		// create a generic, simulated instrument from which we derive a simulation - this generic contains the parameters which don't need adjusting
		final CreateGenericL2Instrument generic = new CreateGenericL2Instrument();
		
		// Share the generic instrument's parameter map (by reference)
		map = generic.getMap();
		
		// Override the parameters which need adjusting
		store(L2DKey.MODEL, "simRBRconcerto");			// 01
		store(L2DKey.SERIALNUMBER, "900000");			// 02
		store(L2DKey.CHANNELS, channels);				// 09
		store(L2DKey.LATENCY, calculateSystemLatency(channels));		// 11 - the longest channel latency
		store(L2DKey.READTIME, calculateSystemReadTime(channels));		// 12 - the longest channel read time
	}

	/*
	 * Calculates the LATENCY of the instrument based on the currently selected channels.
	 */
	private Integer calculateSystemLatency(final String[] channels) {
		// A channel counts only if it equals an enum key in lowercase. Mixed-case or unknown names
		// add nothing, and an empty array gives 0.
		Integer maxLatency = 0; 
		for (int i = 0; i < channels.length; ++i) {
			for(L2ChannelKeyEnum key : L2ChannelKeyEnum.values()) 
				 if (key.getKey().toLowerCase().equals(channels[i])) {
					// Keeps the largest value: channels with latencies 5 and 20 give 20.
					maxLatency = Math.max(key.getLatency(), maxLatency);
					// For each channel, only the first enum constant whose key matches is used.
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
					maxReadTime = Math.max(key.getReadTime(), maxReadTime);
					break;
				}
		}		
		return maxReadTime;
	}	
}
