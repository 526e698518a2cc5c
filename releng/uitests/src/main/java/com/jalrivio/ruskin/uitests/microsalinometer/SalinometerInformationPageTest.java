package com.jalrivio.ruskin.uitests.microsalinometer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.uitests.UI;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * The Information page of a micro-salinometer (the stand-in): its readings, the sample file with a comment and a
 * sample stored from the page, and the pump under software control.
 */
class SalinometerInformationPageTest {

	@Test
	void showsReadingsStoresToAFileAndRunsThePump() throws Exception {
		File file = Files.createTempDirectory("ms").resolve("310032.sal").toFile();
		try (Salinometer salinometer = new Salinometer("310032")) {
			Composite page = salinometer.page("Information");
			UI.waitFor("the salinity shown", () -> UI.find(page, Label.class, l -> "35.0000".equals(l.getText())));
			// averaged over the time of the MS310 preferences
			assertEquals(com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().getInt("MS310_AVG_TIME"),
					salinometer.ms.getAveragingTime());

			// Run asynchronously, since the save dialog it opens is modal and would block a
			// synchronous call until answered.
			UI.async(() -> UI.select(Salinometer.button(page, "Start saving to file", null)));
			UI.answerFileDialog("Save as SAL", file.getPath());
			UI.waitFor("the file started", () -> salinometer.ms.isFileStoreStarted());
			UI.sync(() -> {
				// The comment field is told apart as the editable Text with a 1000-character
				// limit.
				UI.find(page, Text.class, t -> t.getEditable() && t.getTextLimit() == 1000).setText("Bottle 9");
				UI.select(Salinometer.button(page, "Save now", null));
				UI.select(Salinometer.button(page, "Manual store", null));
				UI.select(Salinometer.button(page, "Stop saving to file", null));
				return null;
			});
			assertFalse(salinometer.ms.isFileStoreStarted());
			List<String> lines = Files.readAllLines(file.toPath());
			assertEquals("RBR MS-310  1.2 310032", lines.get(0));
			assertTrue(lines.get(lines.size() - 3).endsWith(" Bottle 9"), lines.toString());
			// Each field may fall just either side of its round value: 23.9987 and 24.0012 both
			// pass for the temperature, 0.99994 and 1.00003 for the ratio, 34.9991 and 35.0004 for
			// the salinity.
			assertTrue(lines.get(lines.size() - 1).matches("\\d{8} \\d{6}    (23\\.9|24\\.0)\\d{3}    (0\\.999|1\\.000)\\d\\d    (34\\.99|35\\.00)\\d\\d    .*"), lines.toString());

			UI.sync(() -> {
				Salinometer.press(Salinometer.button(page, "Software control", null), true);
				Salinometer.press(Salinometer.button(page, "Fill", "Fill the chamber until stopped"), false);
				return null;
			});
			assertFalse(salinometer.standIn.pin("07"));
			assertTrue(salinometer.standIn.pin("14") && salinometer.standIn.pin("08") && salinometer.standIn.pin("04"));
			UI.sync(() -> {
				Salinometer.press(Salinometer.button(page, "Stop", "Fill the chamber until stopped"), false);
				Salinometer.press(Salinometer.button(page, "Software control", null), false);
				return null;
			});
			// With the pump stopped and software control off, pins 14 and 07 hold the reverse of
			// their states while filling.
			assertFalse(salinometer.standIn.pin("14"));
			assertTrue(salinometer.standIn.pin("07"));
		}
	}
}
