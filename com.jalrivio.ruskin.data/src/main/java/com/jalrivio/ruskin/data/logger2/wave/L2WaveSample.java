/*
 * Holds one depth value for wave analysis. Null marks a sample with no measurement.
 */
package com.jalrivio.ruskin.data.logger2.wave;

public class L2WaveSample {

	private Double depthValue;

	public L2WaveSample(Double depthValue) {
		this.depthValue = depthValue;
	}

	public Double getDepthValue() {
		return depthValue;
	}

}
