package com.jalrivio.ruskin.uitests.microsalinometer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.uitests.UI;

import org.junit.jupiter.api.Test;

/**
 * The count of readings (NStat) that the Information page of a micro-salinometer (the stand-in) weighs its
 * deviation by, asked while the page is still open: its live plot's, and the model's own once the program has
 * closed the live plot on the salinometer's disconnection.
 */
class SalinometerNStatTest {

	@Test
	void theNStatOutlivesTheClosedLivePlot() throws Exception {
		Salinometer salinometer = new Salinometer("310036");
		salinometer.close();
		UI.waitFor("its live plot closed",
				() -> UI.window().getActivePage().findViewReference("LivePlotView", "310036") == null);
		assertEquals(1, UI.sync(() -> salinometer.instrument.getNStat()));
	}
}
