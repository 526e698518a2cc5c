/*
 * Holds one reading from a burst: its time, measured value and an optional voltage ratio. Fields
 * are only set in the constructors. The two-argument constructor leaves the voltage ratio null.
 */
package com.jalrivio.ruskin.data.logger2.wave;

public class L2BurstSample {

	private Double measuredValue;
	private Double voltageRatio; // Instrument voltage ratio at the time of this
									// measurement
	private Long time;

	public L2BurstSample(Long time, Double measuredValue, Double voltageRatio) {
		this.measuredValue = measuredValue;
		this.voltageRatio = voltageRatio;
		this.time = time;
	}

	public L2BurstSample(Long time, Double measuredValue) {
		this.measuredValue = measuredValue;
		this.time = time;
	}

	public Double getMeasuredValue() {
		return measuredValue;
	}

	public Long getTime() {
		return time;
	}

	public Double getVoltageRatio() {
		return voltageRatio;
	}

}
