package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.IChannelType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import org.joda.time.LocalDateTime;

public abstract class AbstractL2Calibration implements ICalibration<double[]> {

	/**
	 * The coefficients of the polynomial.
	 */
	protected Double[] coefficients;	

	/**
	 * The time of calibration
	 */
	protected LocalDateTime time;

	/**
	 * The index of the calibrated channel
	 */
	protected Integer channelIndex;

	private String name;

	private IChannelType type;
	
	/**
	 * Create AbstractL2Calibration with the specified parameters.
	 * @param coefficients the list of coefficients
	 * @param time the time of calibration
	 * @param channelIndex the index of the calibrated channel
	 */
	AbstractL2Calibration(Double[] coefficients, LocalDateTime time, Integer channelIndex) {
		this.coefficients = coefficients;	
		this.time = time;
		this.channelIndex = channelIndex;
	}

	@Override
	public Double[] getCoefficients() {
		return coefficients;
	}


	@Override
	public LocalDateTime getCalibrationTime() {
		return time;
	}

	@Override
	public void setCalibrationTime(LocalDateTime time) {
		this.time = time;
	}

	public Integer getChannelIndex() {
		return channelIndex;
	}

	@Override
	public Double getCoef(int index) {
		// An out-of-range index yields null rather than an exception, so unboxing the result
		// without a check throws NullPointerException.
		if (index >= 0 && index < coefficients.length) {            
			return coefficients[index];
		}
		else {
			return null;
		}            
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setType(IChannelType type) {
		this.type = type;
	}

	@Override
	public IChannelType getType() {
		return type;
	}

	/**
	 * Compute a derived value from an input integer raw value using calibration coefficients.
	 * @param val input raw value
	 * @return resulting derived value
	 */
	public abstract double computeValueFromInt(int val);

	public double[] computeValueFromInt(int[] val) {
		double[] derivedValue = new double[val.length];

		for (int i = 0; i < val.length; i++) {

			// Test explicitly for the NaN code in the top byte
			if ((val[i] >> 24 & 0xFF) == 0xf6) {
				derivedValue[i] = Double.NaN;
			} else {
				derivedValue[i] = computeValueFromInt(val[i]);
			}
		}
		return derivedValue;
	}

	public abstract double computeVoltageRatioFromMeasured(double val);

	public double[] computeVoltageRatioFromMeasured(double[] val) {

		double[] vratio = new double[val.length];
		for (int i = 0; i < vratio.length; i++) {

			vratio[i] = computeVoltageRatioFromMeasured(val[i]);
		}
		return vratio;
	}

	public String toString() {
		return toString("");
	}

	public String toString(String indentStr) {
		String s = indentStr + "Calibration\n";
		// Lines are joined with "\n" and the last one has no trailing newline.
		for (int i = 0; i < coefficients.length; i++) {
			s += indentStr + "\tcoefficient " + i + ": " + coefficients[i];
			if (i + 1 < coefficients.length) {
				s += "\n";
			}
		}
		return s;
	}

	/**
	 * Return a string to print to file for this calibration
	 * for future upload to the logger.
	 * @param s the calibration number
	 * @return the formatted calibration text
	 */
	public String formatToHexFile(int s) {

		String str, format;
		// The decimal point is forced to '.' regardless of locale, with 15 fraction digits: 1.5
		// prints as "1.500000000000000".
		DecimalFormatSymbols decSep = new DecimalFormatSymbols();
		decSep.setDecimalSeparator('.');
		NumberFormat f = new DecimalFormat("0.000000000000000" , decSep );

		// %2d pads to two digits, so "Calibration  3: " is 16 characters wide; numbers of 100 or
		// more widen it.
		format = "Calibration %2d: ";
		str = String.format(Locale.ENGLISH, format, s);

		for (int i = 0; i < coefficients.length ; i++) {
			// The 16 spaces align continuation coefficients under the first; lines end in CRLF and
			// the last has none, so the caller can append the unit.
			if (i != 0)
				str += "                ";
			str += f.format(coefficients[i]);
			if (i + 1 < coefficients.length)
				str += "\r\n"; 
		}
		return str;
	}
}
