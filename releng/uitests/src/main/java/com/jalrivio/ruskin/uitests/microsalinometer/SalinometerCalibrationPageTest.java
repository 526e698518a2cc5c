package com.jalrivio.ruskin.uitests.microsalinometer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.stubs.l1logger.MicroSalinometerStandIn;
import com.jalrivio.ruskin.uitests.UI;

import org.eclipse.swt.widgets.Composite;
import org.junit.jupiter.api.Test;

/**
 * The Calibration page of a micro-salinometer (the stand-in): values typed in as new ones are accepted, written
 * to the salinometer, and the editor goes back to its Information page.
 */
class SalinometerCalibrationPageTest {

	@Test
	void typedValuesAreWrittenToTheSalinometer() throws Exception {
		try (Salinometer salinometer = new Salinometer("310034")) {
			MicroSalinometerStandIn standIn = salinometer.standIn;
			Composite page = salinometer.page("InstrumentCalibration");
			UI.waitFor("the current values", () -> "0.7500000".equals(Salinometer.textAfter(page, "VSample1:", 0).getText()));
			Salinometer.type(page, "Bottle:", 0, "P161");
			Salinometer.type(page, "K value:", 0, "0.9999");
			Salinometer.type(page, "VSample1:", 1, "0.76");
			// Recomputes the page's alpha, cut to seven decimals: 0.9999 * 0.68 / 0.73 =
			// 0.93141369..., floored to 0.9314136.
			double alpha = Math.floor(0.9999 * (0.70 - 0.02) / (0.76 - 0.03) * 1e7) / 1e7;
			assertEquals(String.format(java.util.Locale.ENGLISH, "%.7f", alpha), UI.sync(() -> Salinometer.textAfter(page, "Alpha:", 1).getText()));
			UI.sync(() -> {
				// Activating the editor first stands in for the click that makes it the active
				// part before Accept.
				UI.window().getActivePage().activate(salinometer.editor);
				UI.select(Salinometer.button(page, "Accept", null));
				return null;
			});

			assertEquals("Information", UI.sync(() -> salinometer.editor.getActivePageInstance().getId()));
			double[] correction = standIn.correction();
			assertEquals(0.76, correction[1], 0);
			assertEquals(0.9999, correction[2], 0);
			// With a zero delta, the alpha written must equal the floored value the page showed,
			// not the unrounded one.
			assertEquals(alpha, standIn.calibration(0)[1], 0);
			assertEquals("P161", salinometer.ms.getBottleNumber());
			UI.waitFor("logging again", () -> standIn.state() == 0x0200);
		}
	}
}
