/*
 * Holds one burst of samples as time and value pairs, a wave trace derived from them, and the wave
 * statistics for the burst. The analysis code in this package fills the statistics through the
 * protected setters and stores the trace with setWave. Getters only read state that has already
 * been set. The two series methods, the wave maximum and the measured extremes all read the same
 * data and wave arrays.
 */
package com.jalrivio.ruskin.data.twr;

import com.jalrivio.ruskin.data.dataset.IChannelType;

import org.jfree.data.xy.XYSeries;

/**
 * @see IBurst
 */
public class Burst implements IBurst {

	private int length;

	/**
	 * Each row is [x, value]; the constructor allocates length rows, and column 1 holds the
	 * measured value used by the extremes.
	 */
	private double[][] data;
	/**
	 * Null until setWave is called; getWaveMaximum and toWaveXYSeries need it set first.
	 */
	private double[] wave; 

	private double meandepth;
	private double sigheight;
	private double sigperiod;
	private double tenthheight;
	private double tenthperiod;
	private double maxheight;
	private double maxperiod;
	private double avgheight;
	private double avgperiod;

	private double energy;

	private int sampleIndex;
	private long time;

	private IChannelType channelType;

	public Burst(int length) {
		this.length = length;
		data = new double[length][2];
	}

	public int getLength() {
		return length;
	}

	/**
	 * Does not resize data; toXYSeries iterates to length, so length must not exceed the number of
	 * data rows.
	 */
	public void setLength(int length) {
		this.length = length;
	}

	public double[][] getData() {
		return data;
	}

	/**
	 * Stores the given array itself, and getData returns that same live array.
	 */
	public void setData(double[][] data) {
		this.data = data;
	}

	public XYSeries toXYSeries() {
		XYSeries burstSeries = new XYSeries("burst");
		for (int t = 0; t < length; t++)
			burstSeries.add(data[t][0], data[t][1]);
		return burstSeries;
	}
	
	public double getMeanDepth() {
		return meandepth;
	}
	protected void setMeanDepth(double meandepth) {
		this.meandepth = meandepth;
	}

	public double getSigheight() {
		return sigheight;
	}
	protected void setSigheight(double sigheight) {
		this.sigheight = sigheight;
	}

	public double getSigperiod() {
		return sigperiod;
	}
	protected void setSigperiod(double sigperiod) {
		this.sigperiod = sigperiod;
	}
	
	public double getTenthHeight() {
		return tenthheight;
	}
	protected void setTenthheight(double tenthheight) {
		this.tenthheight = tenthheight;
	}

	public double getTenthperiod() {
		return tenthperiod;
	}
	protected void setTenthperiod(double tenthperiod) {
		this.tenthperiod = tenthperiod;
	}

	public double getMaxheight() {
		return maxheight;
	}
	protected void setMaxheight(double maxheight) {
		this.maxheight = maxheight;
	}

	public double getMaxperiod() {
		return maxperiod;
	}
	protected void setMaxperiod(double maxperiod) {
		this.maxperiod = maxperiod;
	}

	public double getAvgheight() {
		return avgheight;
	}
	protected void setAvgheight(double avgheight) {
		this.avgheight = avgheight;
	}
	
	public double getAvgperiod() {
		return avgperiod;
	}
	protected void setAvgperiod(double avgperiod) {
		this.avgperiod = avgperiod;
	}

	public double getEnergy() {
		return energy;
	}
	protected void setEnergy(double energy) {
		this.energy = energy;
	}
	
	public double[] getWave() {
		return wave;
	}
	public void setWave(double[] wave) {
		// Cloned, so later writes to the caller's array do not change the stored trace.
		this.wave = wave.clone();
	}

	public void setSampleIndex(int sampleIndex) {
			this.sampleIndex = sampleIndex;
	}

	public Integer getSampleIndex() {
		return sampleIndex;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}
	

	public IChannelType getChannelType() {
		return channelType;
	}

	public void setChannelType(IChannelType channelType) {
		this.channelType = channelType;
	}

	public Integer getNumberOfSamples() {
		return length;
	}

	public Double getMeasuredMaximum() {
		// An empty data array yields negative infinity.
		double max = Double.NEGATIVE_INFINITY;
		for (double[] sample : data)
			max = Math.max(max, sample[1]);
		return max;
	}

	public Double getMeasuredMinimum() {
		double min = Double.POSITIVE_INFINITY;
		for (double[] sample : data)
			min = Math.min(min, sample[1]);
		return min;
	}

	/**
	 * The largest excursion of the wave from its mean.
	 */
	public Double getWaveMaximum() {
		// Starting at 0 keeps the result non-negative; for a wave {0.3, -0.5} it returns 0.5.
		double max = 0;
		for (double height : wave)
			max = Math.max(max, Math.abs(height));
		return max;
	}

	public XYSeries toWaveXYSeries() {
		XYSeries burstSeries = new XYSeries("burst");
		// Pairs data x values with wave values, so wave needs at least length entries.
		for (int t = 0; t < length; t++)
			burstSeries.add(data[t][0], wave[t]);
		return burstSeries;
	}


}
