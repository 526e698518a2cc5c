package com.jalrivio.ruskin.uitests.microsalinometer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.uitests.UI;

import org.eclipse.ui.IViewReference;
import org.junit.jupiter.api.Test;

/**
 * The live plot of a micro-salinometer (the stand-in): it opens by itself, plots what the salinometer streams and
 * hands its readings (salinity, temperature, the conductivities of the two cells) to the salinometer's model.
 */
class SalinometerLivePlotTest {

	@Test
	void theLivePlotGivesTheSalinometerItsReadings() throws Exception {
		try (Salinometer salinometer = new Salinometer("310031")) {
			UI.waitFor("its live plot", () -> {
				IViewReference ref = UI.window().getActivePage().findViewReference("LivePlotView", "310031");
				return ref.getPart(false) != null;
			});
			Double salinity = UI.waitFor("a salinity", () -> salinometer.ms.getSalinityValue());
			// the sample water of the stand-in: a conductivity ratio of 1, a salinity of 35, at 24 degrees
			assertEquals(35.0, salinity, 0.001);
			assertEquals(24.0, salinometer.ms.getTemperatureValue(), 0.05);
			assertEquals(1.0, salinometer.ms.computeCondRatio(), 0.0001);
		}
	}
}
