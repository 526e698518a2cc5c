/*
 * Pairs a channel's position in the channel order with a free-text details string; neither can
 * change after construction.
 */
package com.jalrivio.ruskin.database.sqlite;

public class Sensor
{
	private int channelOrder;
	private String details;
	
	public Sensor(int channelOrder, String details)
	{
		this.channelOrder = channelOrder;
		this.details = details;
	}

	public int getChannelOrder() {
		return channelOrder;
	}

	public String getDetails() {
		return details;
	}
}
