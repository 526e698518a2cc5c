package com.jalrivio.ruskin.data.logger2.simulation;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

/**
 * Simulated instrument on the generic defaults; overrides go through setters where the other
 * simulations call store.
 */
@SuppressWarnings("serial")
public class L2D_Virtuoso extends L2Description {
	/*
	 * Generate a mock instrument simulating an L2
	 * */
	public L2D_Virtuoso(String[] channels) {
		// create a generic, simulated instrument from which we derive a simulation - this generic contains the parameters which don't need adjusting
		CreateGenericL2Instrument generic = new CreateGenericL2Instrument();
		
		// Share the generic instrument's parameter map (by reference)
		map = generic.getMap();
		
		// Override the parameters which need adjusting
		setModel("simRBRvirtuoso");			// 01
		setSerialID("900000");				// 02
		setChannels(channels);									// 09

		setLatency(calculateSystemLatency(channels));			// 11 - the longest channel latency
		setReadingTime(calculateSystemReadTime(channels));		// 12 - the longest channel read time
		
	}

	/*
	 * Calculates the LATENCY of the instrument based on the currently selected channels.
	 * */
	private Integer calculateSystemLatency(String[] channels) {
		// A channel counts only if it equals a lowercased enum key; an empty array gives 0.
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
	 * */
	private Integer calculateSystemReadTime(String[] channels) {
		Integer maxReadTime = 0; 
		for (int i = 0; i < channels.length; ++i) {
			for(L2ChannelKeyEnum key : L2ChannelKeyEnum.values()) 
				 if (key.getKey().toLowerCase().equals(channels[i])) {
					// Largest read time wins: read times 4 and 9 give 9.
					maxReadTime = Math.max(key.getReadTime(), maxReadTime);
					break;
				}
		}		
		return maxReadTime;
	}	
}
