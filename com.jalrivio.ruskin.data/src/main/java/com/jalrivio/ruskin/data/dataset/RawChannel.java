/*
 * Raw-data counterpart of a channel. It derives a raw channel type by combining the shared RAW
 * entry with a source type, holds an optional calibration, and accepts bulk lists of items.
 */
package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.cal.ICalibration;

import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYDataItem;

/**
 * Data container for raw Ruskin channel data.
 * 
 */
public class RawChannel extends RuskinChannel {
	
	protected Logger debugLogger = Log4JLogger.getDebugLogger();
	private static final long serialVersionUID = 3148279621401046160L;
	
	private ICalibration calibration;


	public RawChannel(IChannelType type) {
		// The new type's key is the RAW key followed by the source key, and its calibration name
		// is "Raw " plus the source's; the remaining attributes come from the RAW entry. The
		// XYSeries key was already fixed from the UNKNOWN entry by the implicit superclass
		// constructor and is not changed here.
		ChannelType baseType = (ChannelType) channelMap.get(ChannelKeyEnum.RAW.getKey());		
		setType(new ChannelType(baseType.getKey() + type.getKey(),
				               baseType.getUnitPlaintext(), 
				               baseType.getShortName(), 
				               "Raw " + type.getCalibrationName(), 
				               baseType.getUnit(), 
				               baseType.getPolarity(), 
				               false, 
				               baseType.getSensorModel()));
	}
	
	public void addAll(List<XYDataItem> items) {
		// Appends straight to the series' internal list, so no per-item add logic runs and no
		// series change event is fired.
		data.addAll(items);
	}
	
	public ICalibration getCalibration() {
		// A missing calibration is logged but still returned as null.
		if (calibration == null)
			debugLogger.error("Channel calibration is NULL!");
		return calibration;
	}

	public void setCalibration(ICalibration calibration) {
		this.calibration = calibration;
	}

	@Override
	public String toString(String prefix) {
		StringBuilder str = new StringBuilder();
		str.append(prefix).append("Raw Ruskin Channel\n");
		str.append(prefix).append("\tShort name: " + getType().getShortName() + "\n");
		str.append(prefix).append("\tCalibration name: ");
		str.append(getType().getCalibrationName()).append("\n");
		str.append(prefix).append("\tUnit: " + getType().getUnit());
		return str.toString();
	}
}
