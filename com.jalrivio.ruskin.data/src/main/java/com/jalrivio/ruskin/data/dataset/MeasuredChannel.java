package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.cal.ICalibration;

import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYDataItem;

/**
 * Class to implement a Channel that is directly measured.
 */
public class MeasuredChannel extends RuskinChannel {
	
	protected Logger debugLogger = Log4JLogger.getDebugLogger();
	
	private static final long serialVersionUID = -9204504967418652242L;
	
	/**
	 * Reference to the calibration object of this channel
	 */
	private ICalibration calibration;

	/**
	 * Constructor.
	 */
	public MeasuredChannel() {
		// With no key given, the type starts as UNKNOWN.
		super(ChannelKeyEnum.UNKNOWN.getKey());
	}

	/**
	 * Constructor.
	 * @param typeKey Key for the <code>type</code> attribute
	 */
	public MeasuredChannel(String typeKey) {
		super(typeKey);
	}
	
	/**
	 * Add multiple items at once.
	 * 
	 * @param importedData List of XYDataItem objects
	 */
	public void addAll(List<XYDataItem> importedData) {
		// Items are appended in list order directly to the data, without going through the add
		// overloads.
		data.addAll(importedData);
	}
	
	/**
	 * Obtain the calibration used for this channel
	 * @return calibration
	 */
	public ICalibration getCalibration() {
		// A missing calibration is only logged; null is still returned, so callers must allow for
		// it.
		if (calibration==null) {
			debugLogger.error("Channel calibration is NULL!");
		}
		return calibration;
	}
	
	/**
	 * Assign a new calibration to this channel
	 * @param calibration the calibration to set
	 */
	public void setCalibration(ICalibration calibration) {
		// The calibration takes this channel's current type before it is stored. A null argument
		// fails here.
		calibration.setType(type);
		this.calibration = calibration;
	}
	
	@Override
	public String toString(
			final String indent
			) {
		
		/*
		 * Build up the string from parts 
		 */
		String x = "";
		
		x += indent + "Measured Ruskin Channel\n";
		
		x += getType().toString(indent + "\t") + "\n";
		
		// The calibration part is added only once a calibration has been set.
		if (calibration != null) {
			x += getCalibration().toString(indent + "\t") + "\n";
		}
		
		return x;
		
	}
	
}
