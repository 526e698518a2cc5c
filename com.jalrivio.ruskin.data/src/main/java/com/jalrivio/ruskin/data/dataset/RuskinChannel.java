/*
 * Base channel that is a JFreeChart XY series tagged with a channel type from the shared channel
 * map. The createChannel factory picks the derived or the measured subclass from the type's
 * derived flag.
 */
package com.jalrivio.ruskin.data.dataset;

import org.jfree.data.xy.XYSeries;

/**
 * Abstract Ruskin channel - a class extending XYSeries
 * 
 */
public abstract class RuskinChannel extends XYSeries implements IRuskinChannel {

	public static final IChannelMap channelMap = ChannelMap.getInstance();

	protected IChannelType type;

	public RuskinChannel() {
		this(ChannelKeyEnum.UNKNOWN.getKey());
	}

	public RuskinChannel(String key) {
		// The series is named after the type's calibration name and keeps items in insertion
		// order, because auto-sorting is off.
		super(channelMap.get(key).getCalibrationName(), false);
		setType(channelMap.get(key));
	}

	public static RuskinChannel createChannel(String key) {
		if (channelMap.get(key).isDerived())
			return new DerivedChannel(key);
		else
			return new MeasuredChannel(key);
	}

	@Deprecated
	public String getLabel() {
		StringBuilder str = new StringBuilder();
		str.append(getType().getCalibrationName())
				.append(" (")
				.append(getType().getUnit())
				.append(")");
		return str.toString();
	}

	public IChannelType getType() {
		return type;
	}

	public void setType(IChannelType type) {
		this.type = type;
	}

	public void setType(String key) {
		// An unknown key leaves the current type unchanged.
		if (channelMap.get(key) != null)
			this.type = channelMap.get(key);
	}

	@Override
	public String toString() {
		return toString("");
	}

	
}
