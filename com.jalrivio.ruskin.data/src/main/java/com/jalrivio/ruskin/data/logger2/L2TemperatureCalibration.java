package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.DataSize;

import org.apache.commons.math3.complex.Complex;
import org.joda.time.LocalDateTime;

public class L2TemperatureCalibration extends L2GenericCalibration {

	public L2TemperatureCalibration(Double[] caltable, LocalDateTime caldate,
			Integer range) {
		super(caltable, caldate, range);
	}

	public L2TemperatureCalibration(Double[] caltable) {
		super(caltable, new LocalDateTime(), null);
	}

	/**
	 * Inverse polynomial curve to compute temperature from measured sensor
	 * temperature. Temperature sensor uses a thermistor.
	 * 
	 * @param _rawInt
	 *            Raw reading from logger
	 * 
	 * @return Temperature in Celsius degrees
	 */
	@Override
	public double computeValueFromInt(int _rawInt) {
		double volt = 0.0;
		double res = 0.0;

		// log of the thermistor ratio derived from the raw reading
		volt = Math.log((double) DataSize.L2_FULLSCALE / _rawInt - 1);
		for (int i = 0; i < coefficients.length; i++)
			res += coefficients[i] * Math.pow(volt, i);

		// The polynomial yields reciprocal kelvin, so it is inverted and 273.15 is subtracted to
		// give Celsius.
		return 1 / res - 273.15;
	}

	@Override
	public double computeVoltageRatioFromMeasured(double value) {
		double voltage = 0.0;
		// Two coefficients, or four whose quadratic and cubic terms are zero, are the linear case
		// and are inverted in closed form. Any other four-coefficient table needs the cubic below.
		// All other lengths return 0.0.
		if (this.coefficients.length == 2
				|| (this.coefficients.length == 4
						&& this.coefficients[2] == 0.0 && this.coefficients[3] == 0.0)) {
			// Solves 1/T = c0 + c1*x for x, the log value used by computeValueFromInt, then maps
			// it back to a ratio as 1/(e^x + 1).
			voltage = (1.0 / (Math.exp((1.0 / (value + 273.15) - this.coefficients[0])
					/ this.coefficients[1]) + 1.0));
		} else if (this.coefficients.length == 4 && this.coefficients[3] == 0.0) {
			// solve b*x^2+c*x+d=0; as for the cubic, a root in (0, 1] is chosen first
			double b = coefficients[2];
			double c = coefficients[1];
			double d = coefficients[0] - (1.0 / (273.15 + value));
			double root = Math.sqrt(c * c - 4 * b * d);
			double x1 = (-c + root) / (2 * b);
			double x2 = (-c - root) / (2 * b);
			double x = (!(x1 > 0.0 && x1 <= 1.0) && x2 > 0.0 && x2 <= 1.0) ? x2 : x1;
			voltage = (1.0 / (Math.exp(x) + 1.0));
		} else if (this.coefficients.length == 4) {
			// solve a*x^3+b*x^2+c*x+d=0
			double a = coefficients[3];
			double b = coefficients[2];
			double c = coefficients[1];
			// Moving 1/T into the constant term makes a root x the log value that
			// computeValueFromInt would turn into this temperature.
			double d = coefficients[0] - (1.0 / (273.15 + value));
			double var_p = Math.pow(b, 2) - 3 * a * c;
			double var_q = 2 * Math.pow(b, 3) - 9 * a * b * c + 27 * Math.pow(a, 2) * d;
			double var_delta = Math.pow(var_q, 2) - 4 * Math.pow(var_p, 3);
			double var_t = -b / (3 * a);
			// keep track whether the numbers inside sqrt() are real or complex (e.g. sqrt(-4) = sqrt(4) * sqrt(-1) = 2i
			Boolean is_x_real = false;
			// n1 and n2 could be real or imaginary
			Complex n1;
			Complex n2;
			if (var_delta < 0.0) {
				n1 = new Complex(0, Math.sqrt(Math.abs(var_delta)));
				n2 = new Complex(0, -Math.sqrt(Math.abs(var_delta)));
			} else {
				is_x_real = true;
				n1 = new Complex(Math.sqrt(var_delta));
				n2 = new Complex(-Math.sqrt(var_delta));
			}
			// standard formula to calculate three roots of a cubic function
			Complex temp_10 = n1.add(var_q);
			Complex temp_20 = n2.add(var_q);
			Complex temp_11 = temp_10.multiply(0.5);
			Complex temp_21 = temp_20.multiply(0.5);
			Complex temp_12;
			Complex temp_22;
			// cube root function which can cope with complex (imaginary) numbers
			if (is_x_real) {
				if (temp_11.getReal() < 0) {
					temp_12 = (temp_11.multiply(-1)).pow(1.0 / 3);
					temp_12 = temp_12.multiply(-1);
				} else {
					temp_12 = temp_11.pow(1.0 / 3);
				}
				if (temp_21.getReal() < 0) {
					temp_22 = (temp_21.multiply(-1)).pow(1.0 / 3);
					temp_22 = temp_22.multiply(-1);
				} else {
					temp_22 = temp_21.pow(1.0 / 3);
				}
			} else {
				temp_12 = temp_11.pow(1.0 / 3);
				temp_22 = temp_21.pow(1.0 / 3);
			}
			Complex x1 = (new Complex(var_t)).add((temp_12.multiply(-(1.0 / (3 * a))))).add(
					(temp_22.multiply(-(1.0 / (3 * a)))));
			Complex x2 = (new Complex(var_t)).add((new Complex(1,Math.sqrt(3)).divide((6 * a)).multiply(temp_12))).add((new Complex(1,
					-Math.sqrt(3)).divide((6 * a)).multiply(temp_22)));
			Complex x3 = (new Complex(var_t)).add((new Complex(1,-Math.sqrt(3)).divide((6 * a)).multiply(temp_12))).add((new Complex(1, 
					Math.sqrt(3)).divide((6 * a)).multiply(temp_22)));
			double x = 0.0;
			// A root with zero imaginary part is chosen first, but a real root whose real part lies in
			// (0, 1] overrides it. If no root qualifies, x stays 0.0 and the ratio becomes 0.5.
			if (x1.getImaginary() == 0.0) {
				x = x1.getReal();
			} else if (x2.getImaginary() == 0.0) {
				x = x2.getReal();
			} else if (x3.getImaginary() == 0.0) {
				x = x3.getReal();
			}
			if ((!is_x_real || x1.getImaginary() == 0.0) && x1.getReal() > 0.0 && x1.getReal() <= 1.0) {
				x = x1.getReal();
			} else if ((!is_x_real || x2.getImaginary() == 0.0) && x2.getReal() > 0.0 && x2.getReal() <= 1.0) {
				x = x2.getReal();
			} else if ((!is_x_real || x3.getImaginary() == 0.0) && x3.getReal() > 0.0 && x3.getReal() <= 1.0) {
				x = x3.getReal();
			}
			voltage = x;
			voltage = (1.0 / (Math.exp(voltage) + 1.0));
		}
		return voltage;
	}
}
