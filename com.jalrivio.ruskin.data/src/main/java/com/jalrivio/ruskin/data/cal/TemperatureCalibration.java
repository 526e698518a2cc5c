package com.jalrivio.ruskin.data.cal;

import com.jalrivio.ruskin.common.DataSize;

public class TemperatureCalibration extends GenericCalibration {

	/**
	 * @param c0
	 * @param c1
	 * @param c2
	 * @param c3
	 */
	public TemperatureCalibration(double c0, double c1, double c2, double c3) {
		super(c0, c1, c2, c3);
	}
	
	/**
	 * @param coefficients
	 */
	public TemperatureCalibration(Double[] coefficients) {
		super(coefficients);
	}

	@Override
	public double computeValueFromHex(String hex) {
		// A count at exactly half full scale makes the logarithm 0, so the result is 1/c0 −
		// 273.15.
		double value = Math.log( (double)DataSize.L1_FULLSCALE.intValue() / hexToInt(hex) - 1 );
		return 1/(c0 + value * c1 + Math.pow(value, 2) * c2 + Math.pow(value, 3) * c3) - 273.15;
	}
	
	@Override
	public double computeValueFromInt(int val) {
		// The polynomial in the log ratio gives an inverse absolute temperature, and subtracting
		// 273.15 turns its reciprocal from kelvin into degrees Celsius.
		double value = Math.log( (double)DataSize.L1_FULLSCALE.intValue() / val - 1 );
		return 1/(c0 + value * c1 + Math.pow(value, 2) * c2 + Math.pow(value, 3) * c3) - 273.15;
	}
}
