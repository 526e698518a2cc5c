/*
 * Records one event: a numeric type code, a timestamp and the index of its sample. All three are
 * set once in the constructor and exposed through read-only getters.
 */
package com.jalrivio.ruskin.database.sqlite;

public class Event
{
	private int deploymentID;
	private int type;
	private long tstamp;
	private int sampleIndex;
	
	public Event(int type, long tstamp, int sampleIndex)
	{
		this.type = type;
		this.tstamp = tstamp;
		this.sampleIndex = sampleIndex;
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
}
