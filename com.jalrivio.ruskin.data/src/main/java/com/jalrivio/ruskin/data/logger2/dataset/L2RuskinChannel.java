/*
 * Base series for the logger channels, pairing JFreeChart XY data with a channel type from the
 * shared channel map; createChannel picks the measured or derived subclass from that type.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.data.dataset.IChannelMap;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;

import org.jfree.data.xy.XYSeries;

public abstract class L2RuskinChannel extends XYSeries implements 
IRuskinChannel {

	public static final IChannelMap channelMap = L2ChannelMap.getInstance();
	protected IChannelType type;

	public L2RuskinChannel() {
		this(L2ChannelKeyEnum.UNKNOWN.getKey());
	}

	public L2RuskinChannel(String channelType) {
		// The series is named after the type's calibration name and autoSort is off, so items stay
		// in insertion order.
		super(channelMap.get(channelType).getCalibrationName(), false);
		setType(channelMap.get(channelType));
	}

	public static L2RuskinChannel createChannel(String channelType) {
		if (channelMap.get(channelType).isDerived()) {
			return new L2DerivedChannel(channelType);
		} else {
			return new L2MeasuredChannel(channelType);
		}
	}

	@Deprecated
	public String getLabel() {
		return getType().getCalibrationName() + " (" + getType().getUnit() + ")";
	}
	/**
	 * @return the type
	 */
	public IChannelType getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(IChannelType type) {
		this.type = type;
	}
	/**
	 * Unknown keys are ignored and the current type is kept.
	 */
	public void setType(String channelKey) {
		if (channelMap.get(channelKey) != null) {
			this.type = channelMap.get(channelKey);
		}
	}

	@Override
	public String toString() {
		return toString("");
	}

}
