/*
 * findNearestSampleValue returns the index of the sample nearest a given x, or -1. The helper
 * builds one series whose sample i lies at x = 10 * i.
 */
package com.jalrivio.ruskin.ui.charting.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.Test;

/** The cursor and the side panels read the sample nearest to the time under the mouse. */
class DataSetUtilsTest {

	private static XYSeriesCollection samples(Double... y) {
		XYSeries s = new XYSeries("temperature");
		for (int i = 0; i < y.length; i++) {
			s.add(Double.valueOf(10 * i), y[i]);
		}
		return new XYSeriesCollection(s);
	}

	@Test
	void nearestSampleWinsAndAHalfwayTimeGoesToTheLaterOne() {
		XYSeriesCollection d = samples(1.0, 2.0, 3.0, 4.0);
		// 13 is nearest x = 10 (index 1) and 17 is nearest x = 20 (index 2); 15 lies halfway and
		// goes to the later index, 2.
		assertEquals(1, DataSetUtils.findNearestSampleValue(d, 13));
		assertEquals(2, DataSetUtils.findNearestSampleValue(d, 17));
		assertEquals(2, DataSetUtils.findNearestSampleValue(d, 15));
		assertEquals(3, DataSetUtils.findNearestSampleValue(d, 30));
	}

	@Test
	void aMissingValueGivesItsNeighbourAndTimesOutsideTheDataGiveNone() {
		XYSeriesCollection d = samples(1.0, null, 3.0);
		// With index 1 missing, 8 and 12 both lie nearest x = 10, yet they give 0 and 2. Times
		// past x = 20 or below 0, or an empty series, give -1.
		assertEquals(0, DataSetUtils.findNearestSampleValue(d, 8));
		assertEquals(2, DataSetUtils.findNearestSampleValue(d, 12));
		assertEquals(-1, DataSetUtils.findNearestSampleValue(d, 21));
		assertEquals(-1, DataSetUtils.findNearestSampleValue(d, -1));
		assertEquals(-1, DataSetUtils.findNearestSampleValue(samples(), 0));
	}
}
