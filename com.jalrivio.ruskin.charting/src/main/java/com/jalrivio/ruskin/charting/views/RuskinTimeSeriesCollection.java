package com.jalrivio.ruskin.charting.views;

import java.util.TimeZone;

import org.jfree.data.time.DynamicTimeSeriesCollection;
import org.jfree.data.time.RegularTimePeriod;

/**
 * Fixed-length time series collection of all channels of a dataset, one series per channel,
 * sampled at a regular period from a time base.
 */
public class RuskinTimeSeriesCollection extends DynamicTimeSeriesCollection {
	private static final long serialVersionUID = 1L;

	public RuskinTimeSeriesCollection(int nSeries, int nMoments, RegularTimePeriod timeSample, TimeZone zone) {
		super(nSeries, nMoments, timeSample, zone);
	}
}
