/*
 * Starts the data support and reads the pressure-sensor calibrations carried in the bundle: the
 * serial list and, for a known serial, its calibration date, range and coefficient counts.
 * isRecognized is read on the instance that made the lookups. It is true after the known serial,
 * while a separate instance asked for an unknown serial returns null coefficients and reports
 * false.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.DataTestSupport;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

/**
 * The pressure-sensor calibrations the bundle carries, as the calibration page and the simulated
 * logger look them up.
 */
class ParosCalibrationLookupTest {

	@Test
	void knownAndUnknownSensors() throws Exception {
		DataTestSupport.start();
		// The list holds exactly one serial.
		assertArrayEquals(new String[] { "99923" }, new ParosCalibrationLookup().getSerialNumberList());

		ParosCalibrationLookup lookup = new ParosCalibrationLookup();
		assertEquals(new LocalDate(2000, 1, 1), lookup.getCalibrationDate("99923"));
		// The range comes back as a two-element array, lower bound first.
		assertArrayEquals(new Integer[] { 0, 60 }, lookup.getRange("99923"));
		assertEquals(4, lookup.getTemperatureCoefficients("99923").length);
		assertEquals(10, lookup.getPressureCoefficients("99923").length);
		assertTrue(lookup.isRecognized());

		ParosCalibrationLookup unknown = new ParosCalibrationLookup();
		assertNull(unknown.getPressureCoefficients("12"));
		assertEquals(false, unknown.isRecognized());
	}
}
