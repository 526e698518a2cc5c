/*
 * Collects the samples of one burst, keeps a running minimum and maximum of their measured values,
 * and, in wave sampling mode, also turns each value into a depth and feeds it to an L2Wave. Build
 * it first, add samples next, and only then read the results. The wave getters hand off to L2Wave,
 * and the wave exists only in wave mode.
 */
package com.jalrivio.ruskin.data.logger2.wave;

import com.jalrivio.ruskin.L2.common.SubSecondPeriod;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.twr.IBurst;

import java.util.ArrayList;

import org.jfree.data.xy.XYSeries;

public class L2Burst implements IBurst {

	private long time;

	private ArrayList<L2BurstSample> dataList = new ArrayList<L2BurstSample>();
	private L2Wave wave;

	private Double maxMeasuredValue; // This is actually maximum measured
										// value
	private Double minMeasuredValue; // This is actually minimum measured
										// value
	private IChannelType channelType;
	private L2Dataset dataset;

	public L2Burst(Long time, IChannelType channelType, L2Dataset dataset) {
		this.time = time;
		this.channelType = channelType;
		this.dataset = dataset;

		// The rate is derived from the sample period. A period of 2000 ms gives 1000.0 / 2000 =
		// 0.5 samples per second. Below 1000 ms, the rate comes from the SubSecondPeriod with the
		// same period. If no SubSecondPeriod matches, wave stays null.
		if (dataset.getSamplingMode().equals(L2SamplingMode.WAVE)) {
			Integer sampleperiod = (int) dataset.getSamplePeriod().getMillis();

			if (sampleperiod < 1000) {
				for (SubSecondPeriod mode : SubSecondPeriod.values()) {
					if (mode.getPeriod().equals((int) dataset.getSamplePeriod().getMillis())) {
						wave = new L2Wave(mode.getSamplesPerSecond().doubleValue(), dataset.getLoggerHeight());
					}
				}
			} else {
				Double samplerate = 1000.0 / sampleperiod;
				wave = new L2Wave(samplerate, dataset.getLoggerHeight());
			}
		}

	}

	public void addSampleToBurst(L2BurstSample sample) {

		dataList.add(sample);

		// A null bound takes the next sample's value, so leading null values are passed over. Once
		// a bound is set, later null values leave it unchanged.
		if (maxMeasuredValue == null) {
			maxMeasuredValue = sample.getMeasuredValue();
		} else if (sample.getMeasuredValue() != null) {
			maxMeasuredValue = Math.max(maxMeasuredValue, sample.getMeasuredValue());
		}

		if (minMeasuredValue == null) {
			minMeasuredValue = sample.getMeasuredValue();
		} else if (sample.getMeasuredValue() != null) {
			minMeasuredValue = Math.min(minMeasuredValue, sample.getMeasuredValue());
		}

		if (dataset.getSamplingMode().equals(L2SamplingMode.WAVE)) {
			// A null value still adds a wave sample, with a null depth, so wave indices stay lined
			// up with the burst samples.
			if (sample.getMeasuredValue() == null) {
				wave.addSampleToWave(new L2WaveSample(null));
			} else {
				wave.addSampleToWave(new L2WaveSample(dataset.computeDepth(sample.getMeasuredValue())));

			}
		}

	}

	@Override
	public IChannelType getChannelType() {
		return channelType;
	}

	@Override
	public long getTime() {
		return time;
	}

	@Override
	public Integer getNumberOfSamples() {
		return dataList.size();
	}

	@Override
	public XYSeries toXYSeries() {
		XYSeries series = new XYSeries("burst");

		for (int i = 0; i < dataList.size(); i++) {

			// Passing false skips a change event for each point.
			series.add(dataList.get(i).getTime(), dataList.get(i).getMeasuredValue(), false);

		}

		return series;
	}

	@Override
	public Double getMeasuredMaximum() {
		// If every value is equal, both stored bounds are widened by 0.01, for example 5.0 becomes
		// 4.99 to 5.01, so a chart range is never zero. Once widened they differ, so this happens
		// only once, and both getters see the same range.
		if (maxMeasuredValue.equals(minMeasuredValue)) {
			maxMeasuredValue += 0.01;
			minMeasuredValue -= 0.01;

		}
		return maxMeasuredValue;
	}

	@Override
	public Double getMeasuredMinimum() {

		if (maxMeasuredValue.equals(minMeasuredValue)) {

			minMeasuredValue -= 0.01;
			maxMeasuredValue += 0.01;

		}

		return minMeasuredValue;
	}

	/**
	 * The graph maximum is only set inside L2Wave.toXYSeries, so call toWaveXYSeries first or this
	 * returns null.
	 */
	@Override
	public Double getWaveMaximum() {
		return wave.getGraphMaximum();
	}

	@Override
	public XYSeries toWaveXYSeries() {
		return wave.toXYSeries();
	}

	@Override
	public double getMaxheight() {
		return wave.getMaxheight();
	}

	@Override
	public double getMaxperiod() {
		return wave.getMaxperiod();
	}

	@Override
	public double getAvgheight() {
		return wave.getAvgheight();
	}

	@Override
	public double getAvgperiod() {
		return wave.getAvgperiod();
	}

	@Override
	public double getEnergy() {
		return wave.getEnergy();
	}

	@Override
	public double getSigheight() {
		return wave.getSigheight();
	}

	@Override
	public double getSigperiod() {
		return wave.getSigperiod();
	}

	@Override
	public double getTenthHeight() {
		return wave.getTenthHeight();
	}

	@Override
	public double getTenthperiod() {
		return wave.getTenthperiod();
	}

	@Override
	public double getMeanDepth() {
		return wave.getMeanDepth();
	}

	public ArrayList<L2WaveSample> getDepthSamples() {
		return wave.getDepthSamples();
	}

	public double[] getWaveData() {
		return wave.getWave();
	}

	/**
	 * Returns the internal list itself, so changes made by the caller affect this burst.
	 */
	public ArrayList<L2BurstSample> getData() {
		return dataList;
	}
}
