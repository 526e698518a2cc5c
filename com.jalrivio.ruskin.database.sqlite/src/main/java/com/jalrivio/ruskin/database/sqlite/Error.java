/*
 * Records one error occurrence: a numeric type code, a timestamp, and the sample and channel
 * indexes where it happened. There are no setters, so constructor values cannot change later.
 */
package com.jalrivio.ruskin.database.sqlite;

public class Error
{
	private int deploymentID;
	private int type;
	private long tstamp;
	private int sampleIndex;
	private int channelIndex;
	
	public Error(int type, long tstamp, int sampleIndex, int channelIndex)
	{
		this.type = type;
		this.tstamp = tstamp;
		this.sampleIndex = sampleIndex;
		this.channelIndex = channelIndex;
	}

	public int getDeploymentID() {
		return deploymentID;
	}

	public int getType() {
		return type;
	}

	public long getTstamp() {
		return tstamp;
	}

	public int getSampleIndex() {
		return sampleIndex;
	}

	public int getChannelIndex() {
		return channelIndex;
	}
}
