/*
 * Holds one sample's timestamp and two growable lists of per-channel values: measured values and
 * voltage ratios. Both lists are filled by appending in channel order and read back by 1-based
 * channel index.
 */
package com.jalrivio.ruskin.database.sqlite;

import java.util.Vector;

public class SampleData
{
	private long tstamp;
	private Vector<Double> channelMeasuredValues;
	private Vector<Double> channelVoltageRatioValues;
	
	
	public SampleData(long tstamp)
	{
		this.tstamp = tstamp;
		
		channelMeasuredValues = new Vector<Double>();
		channelVoltageRatioValues = new Vector<Double>();
	}
	
	/**
	 * Convenience form that puts two values into the measured list. The voltage-ratio list starts
	 * empty.
	 */
	public SampleData(long tstamp, double measuredValue1, double measuredValue2)
	{
		this.tstamp = tstamp;
		
		channelMeasuredValues = new Vector<Double>();
		channelVoltageRatioValues = new Vector<Double>();
		channelMeasuredValues.add(measuredValue1);
		channelMeasuredValues.add(measuredValue2);
	}
	
	
	public long getTstamp() {
		return tstamp;
	}

	/**
	 * Returns the live Vector, so anything appended through it shifts what getMeasuredValue sees.
	 */
	public Vector<Double> getChannelMeasuredValues() {
		return channelMeasuredValues;
	}
	
	public void addMeasuredValue(double measuredValue) {
		channelMeasuredValues.add(measuredValue);
	}
	
	public double getMeasuredValue(int channelIndex) {
		// Channel indexes are 1-based, so getMeasuredValue(1) returns the first appended value. An
		// index of 0, or one past the size, throws ArrayIndexOutOfBoundsException from Vector.get.
		return channelMeasuredValues.get(channelIndex - 1);
	}
	
	public void addVoltageRatioValue(double voltageRatioValue) {
		channelVoltageRatioValues.add(voltageRatioValue);
	}
	
	public double getVoltageRatioValue(int channelIndex) {
		// Uses the same 1-based rule against the voltage-ratio list, which is empty unless
		// addVoltageRatioValue has been called.
		return channelVoltageRatioValues.get(channelIndex - 1);
	}
}
