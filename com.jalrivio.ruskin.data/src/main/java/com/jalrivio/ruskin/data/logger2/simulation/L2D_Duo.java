package com.jalrivio.ruskin.data.logger2.simulation;

import com.jalrivio.ruskin.data.logger2.L2DKey;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

/**
 * Same shape as the other simulations; only the model name differs.
 */
@SuppressWarnings("serial")
public class L2D_Duo extends L2Description {

	/**
	 * A null array fails at channels.length inside the calculations, after CHANNELS has already
	 * been stored.
	 */
	public L2D_Duo(String[] channels) {
		// create a generic, simulated instrument from which we derive a simulation - this generic contains the parameters which don't need adjusting
		final CreateGenericL2Instrument generic = new CreateGenericL2Instrument();
		
		// Share the generic instrument's parameter map (by reference)
		map = generic.getMap();
				
		// Override the parameters which need adjusting
		store(L2DKey.MODEL, "simRBRduo");			// 01
		store(L2DKey.SERIALNUMBER, "900000");			// 02
		store(L2DKey.CHANNELS, channels);				// 09
		store(L2DKey.LATENCY, calculateSystemLatency(channels));		// 11 - the longest channel latency
		store(L2DKey.READTIME, calculateSystemReadTime(channels));		// 12 - the longest channel read time
	}

	/*
	 * Calculates the LATENCY of the instrument based on the currently selected channels.
	 */
	private Integer calculateSystemLatency(final String[] channels) {
		// Matching is exact against the lowercased enum key, so channel names must already be
		// lowercase to count.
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
					// Largest read time wins: read times 3 and 8 give 8, and 0 when nothing
					// matches.
					maxReadTime = Math.max(key.getReadTime(), maxReadTime);
					break;
				}
		}		
		return maxReadTime;
	}	
}
