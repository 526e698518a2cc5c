/*
 * Series for a channel measured by a sensor, holding an optional calibration whose type is set to
 * the channel's type when it is assigned.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.cal.ICalibration;

import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYDataItem;

/**
 * Model class associated with a measured sensor channel.
 *
 */
public class L2MeasuredChannel extends L2RuskinChannel {

	protected Logger debugLogger;
	private static final long serialVersionUID = -9204504967418652242L;

	private ICalibration calibration;

	public L2MeasuredChannel() {
		super(L2ChannelKeyEnum.UNKNOWN.getKey());
		debugLogger = Log4JLogger.getDebugLogger();
	}

	public L2MeasuredChannel(String key) {
		super(key);
		debugLogger = Log4JLogger.getDebugLogger();
	}

	/**
	 * Appends straight to the series' backing list, so no change event fires and no sorting or
	 * duplicate check happens.
	 */
	public void addAll(List<XYDataItem> data) {
		this.data.addAll(data);
	}

	/**
	 * @return the calibration
	 */
	public ICalibration getCalibration() {
		// A missing calibration is logged as an error, but null is still returned.
		if (calibration==null) {
			debugLogger.error("Channel calibration is NULL!");
		}
		return calibration;
	}

	/**
	 * @param calibration the calibration to set
	 */
	public void setCalibration(ICalibration calibration) {
		// Overwrites the calibration's type with this channel's; a null argument throws here.
		calibration.setType(type);
		this.calibration = calibration;
	}

	@Override
	public String toString(String indent) {
		String result = "";
		result += indent + "Measured Ruskin Channel\n";
		result += getType().toString(indent + "\t") + "\n";
		// The calibration is omitted when none has been set.
		ICalibration cal = getCalibration();
		if (cal != null) {
			result += cal.toString(indent + "\t") + "\n";
		}
		return result;

	}

}
