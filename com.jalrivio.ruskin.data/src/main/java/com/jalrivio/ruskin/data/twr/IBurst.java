package com.jalrivio.ruskin.data.twr;

import com.jalrivio.ruskin.data.dataset.IChannelType;

import org.jfree.data.xy.XYSeries;

/**
 * Interface implemented by the {@link Burst} class;
 * common methods for the class and its sub-classes are specified here.
 * @see Burst
 */
public interface IBurst {

	public long getTime();
	public double getMaxheight();
	public double getMaxperiod();
	public double getAvgheight();
	public double getAvgperiod();
	public double getEnergy();
	public double getSigheight();
	public double getSigperiod();
	public double getTenthHeight();
	public double getTenthperiod();
	public double getMeanDepth();
	public IChannelType getChannelType();
	public Integer getNumberOfSamples();
	public XYSeries toXYSeries();
	public Double getMeasuredMaximum();
	public Double getMeasuredMinimum();
	public Double getWaveMaximum();
	public XYSeries toWaveXYSeries();
}
