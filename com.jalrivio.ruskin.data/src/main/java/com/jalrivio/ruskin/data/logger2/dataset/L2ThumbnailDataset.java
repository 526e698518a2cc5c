/*
 * Dataset built from another dataset: it copies the measured channel definitions without their
 * data items, plus logger model, serial and logging start, and records a window sample size that
 * starts at 0.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;

import org.apache.log4j.Logger;

public class L2ThumbnailDataset extends L2Dataset implements IDataset {

	static Logger debugLogger = Logger.getLogger("ruskin.client");

	protected Integer windowSampleSize = 0;
	
	/**
	 *  thumbnail xydataset.
	 *
	 */
	public L2ThumbnailDataset(L2Dataset dataset) {
		for (IRuskinChannel channel: dataset.getMeasuredChannels()) {
			if (channel instanceof L2MeasuredChannel) {
				// The copy's type is looked up by the source's short name, and the source's
				// calibration object is shared and retyped by setCalibration.
				IRuskinChannel copy = new L2MeasuredChannel(channel.getType().getShortName());
				copy.setKey(channel.getKey());
				((L2MeasuredChannel) copy).setCalibration(((L2MeasuredChannel) channel).getCalibration());
				addChannel(copy);
			}
		}
		setLoggerModel(dataset.getLoggerModel());
		setLoggerSerial(dataset.getLoggerSerial());
		setLoggingStart(dataset.getLoggingStart());
	}
	
	public void setWindowSampleSize(Integer windowSampleSize) {
		this.windowSampleSize = windowSampleSize;
	}

	public Integer getWindowSampleSize() {
		return windowSampleSize;
	}

}
