package com.jalrivio.ruskin.uitests.microsalinometer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.stubs.l1logger.MicroSalinometerStandIn;
import com.jalrivio.ruskin.uitests.UI;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * A two-point standardisation of a micro-salinometer (the stand-in) on its Standardisation page, its cells filled
 * and flushed by its pump: the zero and full readings captured from the live readings, the K15 entered, and the
 * standardisation written to the salinometer and to the open sample file.
 */
class SalinometerStandardisationPageTest {

	@Test
	void aTwoPointStandardisationIsCapturedAndWritten() throws Exception {
		File file = Files.createTempDirectory("ms").resolve("310033.sal").toFile();
		try (Salinometer salinometer = new Salinometer("310033")) {
			MicroSalinometerStandIn standIn = salinometer.standIn;
			// averages over a second of readings (the Configuration page's averaging time)
			Composite configuration = salinometer.page("InstrumentConfig");
			UI.sync(() -> {
				Spinner averaging = UI.find(configuration, Spinner.class, s -> true);
				averaging.setSelection(1);
				UI.select(averaging);
				return null;
			});
			salinometer.ms.startSampleStore(file.getPath());
			salinometer.ms.enableSoftwarePumpControl(true);
			Composite page = salinometer.page("InstrumentStandardisation");
			UI.sync(() -> {
				Salinometer.button(page, "One-point standardisation", null).setSelection(false);
				Salinometer.press(Salinometer.button(page, "Two-point standardisation", null), true);
				Salinometer.press(Salinometer.button(page, "Fill the standard cell with standard seawater", null), true);
				return null;
			});
			// zero-salinity water reads as the empty cell
			salinometer.ms.startFlushingChamber(false);
			UI.waitFor("the sample cell empty", () -> standIn.cellLevels()[0] == 0);
			salinometer.ms.stopPump(false);
			step(salinometer, page, "Fill the sample cell with zero-salinity water");
			UI.waitFor("the zero reading", () -> reads(salinometer, 0.03));
			step(salinometer, page, "Capture the zero reading");
			salinometer.ms.startFillingChamber(false);
			UI.waitFor("the sample cell full", () -> standIn.cellLevels()[0] == 1);
			salinometer.ms.stopPump(false);
			step(salinometer, page, "Fill the sample cell with standard seawater");
			UI.sync(() -> {
				UI.find(page, Text.class, t -> true).setText("0.9999");
				return null;
			});
			step(salinometer, page, "Enter the K15 of the standard seawater bottle");
			double full = 0.03 + 0.72 / 0.99986;
			UI.waitFor("the full reading", () -> reads(salinometer, full));
			step(salinometer, page, "Standardise");

			assertEquals("Information", UI.sync(() -> salinometer.editor.getActivePageInstance().getId()));
			double alpha = 0.9999 * (0.70 - 0.02) / (full - 0.03);
			double[] correction = standIn.correction();
			assertEquals(0.70, correction[0], 1e-6);
			assertEquals(full, correction[1], 1e-6);
			assertEquals(0.9999, correction[2], 0);
			assertEquals(alpha, standIn.calibration(0)[1], 1e-6);
			assertEquals(-alpha * 0.03, standIn.calibration(0)[0], 1e-6);
			UI.waitFor("logging again", () -> standIn.state() == 0x0200);
			salinometer.ms.stopSampleStore();
			List<String> lines = Files.readAllLines(file.toPath());
			int at = lines.indexOf("Standard Seawater Batch=P160, K15=0.9999");
			assertTrue(at > 0 && lines.get(at - 1).startsWith("New Standardisation at: "), lines.toString());
			assertEquals(String.format(Locale.ENGLISH, "Vsample(1)   %.7f", salinometer.ms.getCurrentVSample1()), lines.get(at + 4));
			assertEquals(full, salinometer.ms.getCurrentVSample1(), 1e-6);
		} finally {
			file.delete();
		}
	}

	/** Whether the live plot's reading of the sample cell is the given one. */
	private static boolean reads(Salinometer salinometer, double value) {
		Double raw = salinometer.ms.getRawSampleConductivity();
		return raw != null && Math.abs(raw - value) < 1e-6;
	}

	/** Ticks a step of the list, as the user does once it is done (the click makes the editor the active part). */
	private static void step(Salinometer salinometer, Composite page, String instruction) throws Exception {
		UI.sync(() -> {
			UI.window().getActivePage().activate(salinometer.editor);
			Button box = Salinometer.button(page, instruction, null);
			assertTrue(box.isEnabled(), instruction);
			Salinometer.press(box, true);
			return null;
		});
	}
}
