package com.jalrivio.ruskin.data.cal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Calibration coefficients fitted from reference readings, as the calibration pages compute them.
 */
class CalibrationTest {

	/** A thermistor calibration: 1/(T + 273.15) = c0 + c1 x + c2 x^2 + c3 x^3, x = ln(1/ratio - 1) */
	private static final double[] THERMISTOR = { 3.5e-3, -2.5e-4, 2.5e-6, -7.5e-8 };

	@Test
	void thermistorFitReproducesItsReadings() {
		double[] ratios = { 0.15, 0.3, 0.45, 0.6, 0.75, 0.9 };
		double[] temperatures = new double[ratios.length];
		for (int i = 0; i < ratios.length; i++) {
			double x = Math.log(1 / ratios[i] - 1);
			temperatures[i] = 1 / (THERMISTOR[0] + THERMISTOR[1] * x + THERMISTOR[2] * x * x + THERMISTOR[3] * x * x * x) - 273.15;
		}
		double[] fitted = GenerateCalibrationCoefficients.CalculateCoefficients(ratios, temperatures, true, 3);
		assertArrayEquals(THERMISTOR, fitted, 1e-9);

		// the logger's readings go back to the reference temperatures through the fitted calibration
		TemperatureCalibration calibration = new TemperatureCalibration(fitted[0], fitted[1], fitted[2], fitted[3]);
		for (int i = 0; i < ratios.length; i++)
			assertEquals(temperatures[i], calibration.computeValueFromInt((int) Math.round(ratios[i] * (1 << 24))), 1e-4);
	}

	@Test
	void linearFitOfAPressureSensor() {
		double[] readings = { 0.1, 0.2, 0.4, 0.8 };
		double[] pressures = { 11, 21, 41, 81 };
		assertArrayEquals(new double[] { 1, 100 }, GenerateCalibrationCoefficients.CalculateCoefficients(readings, pressures, false, 1), 1e-9);
	}
}
