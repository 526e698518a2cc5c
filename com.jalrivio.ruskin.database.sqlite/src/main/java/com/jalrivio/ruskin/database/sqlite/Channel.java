/*
 * Holds one channel's identity and naming: its ID, its position in the channel order, a serial ID,
 * short and long names, and units.
 */
package com.jalrivio.ruskin.database.sqlite;

public class Channel
{
	private int channelID;
	private int channelOrder;
	private int serialID;
	private String shortName;
	private String longName;
	private String units;
	private boolean isDerived;
	
	public Channel(int channelID, int channelOrder, int serialID, String shortName, String longName, String units)
	{
		this.channelID = channelID;
		this.channelOrder = channelOrder;
		this.serialID = serialID;
		this.shortName = shortName;
		this.longName = longName;
		this.units = units;
		// There is no setter for this flag and no other constructor, so every Channel reports
		// isDerived() as false.
		this.isDerived = false;
	}

	public int getChannelID() {
		return channelID;
	}

	public int getChannelOrder() {
		return channelOrder;
	}

	public int getSerialID() {
		return serialID;
	}

	public String getShortName() {
		return shortName;
	}

	public String getLongName() {
		return longName;
	}

	public String getUnits() {
		return units;
	}

	public boolean isDerived() {
		return isDerived;
	}
}
