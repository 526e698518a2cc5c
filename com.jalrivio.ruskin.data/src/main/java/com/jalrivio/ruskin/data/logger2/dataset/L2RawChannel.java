/*
 * Series for the raw form of a sensor channel, typed by combining the generic RAW type with the
 * source type; it keeps a calibration but, unlike the measured channel, does not retype it.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.IChannelType;

import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYDataItem;

public class L2RawChannel extends L2RuskinChannel {

	protected Logger debugLogger;
	private static final long serialVersionUID = 3148279621401046160L;
	private ICalibration calibration;

	/**
	 * The implicit superclass constructor first gives the UNKNOWN type, which is then replaced.
	 */
	public L2RawChannel(IChannelType type) {
		// make a generic "Raw" channel type based on the given type
		debugLogger = Log4JLogger.getDebugLogger();
		IChannelType raw = channelMap.get(L2ChannelKeyEnum.RAW.getKey());
		// The key is the RAW key plus the source key; unit text, unit and sensor model come from
		// RAW, and the name is "Raw " plus the source calibration name.
		L2ChannelType rawChannelType = new L2ChannelType(raw.getKey() + type.getKey(), raw.getUnitPlaintext(), "Raw " + type.getCalibrationName(), raw.getUnit(), false, raw.getSensorModel());
		setType(rawChannelType);
	}

	public void addAll(List<XYDataItem> data) {
		this.data.addAll(data);
	}

	/**
	 * @return the calibration
	 */
	public ICalibration getCalibration() {
		if (calibration==null) {
			debugLogger.error("Channel calibration is NULL!");
		}
		return calibration;
	}

	/**
	 * @param calibration the calibration to set
	 */
	public void setCalibration(ICalibration calibration) {
		this.calibration = calibration;
	}

	@Override
	public String toString(String indent) {
		// Unlike the other channel types, the text ends after the unit with no trailing newline.
		String result = indent + "Raw Ruskin Channel\n";
		result += indent + "\tShort name: " + getType().getShortName() + "\n";
		result += indent + "\tCalibration name: " + getType().getCalibrationName() + "\n";
		result += indent + "\tUnit: " + getType().getUnit();
		return result;

	}

}
