package com.jalrivio.ruskin.data.twr;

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
}
