/*
 * Exercises the properties editor's pages on simulated logger 2 instruments. Each test adds a
 * logger with its own serial through Properties.addL2, so no two tests share one. Each test
 * selects the logger in the navigator, waits for the page it needs, then works SWT controls on the
 * UI thread through UI.sync or UI.async. A click that opens a modal dialog goes through async,
 * leaving the test thread free to answer the dialog. After each test all five serials are removed
 * and the open datasets closed.
 */
package com.jalrivio.ruskin.uitests.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.ParameterCheck;
import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IDatasetRegistry;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.uitests.UI;
import com.jalrivio.ruskin.uitests.rcp.Menus;
import com.jalrivio.ruskin.uitests.views.Navigator;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.editor.FormEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pages of a logger 2 in the properties editor, on a simulated logger 2. */
class L2PagesTest {

	@AfterEach
	void removeInstruments() throws Exception {
		// Lists every serial used here, whichever test ran; a new test with a new serial must add
		// it to this list.
		Navigator.removeSimulated("900501", "900502", "900503", "900504", "900505");
		Navigator.closeDatasets();
	}

	@Test
	void informationPageShowsTheLoggerAndItsChannels() throws Exception {
		// Zero seconds ago: the schedule starts now, and addL2 returns only after initialisation
		// has finished.
		ClientL2Model l2 = Properties.addL2("900501", 0);
		FormEditor editor = Properties.select(l2, "Instrument");
		// The page fills after it is shown, so the serial is awaited before the table is read.
		UI.waitFor("the serial", () -> UI.find(Properties.page(editor, "Instrument"), Text.class, t -> t.getText().equals("900501")));
		UI.sync(() -> {
			Composite page = Properties.page(editor, "Instrument");
			Table channels = UI.find(page, Table.class, t -> true);
			// Two rows, one for each channel addL2 creates: temperature and pressure.
			assertEquals(2, channels.getItemCount());
			return null;
		});
	}

	/** The set-up page's button: Enable (after the erase warning) starts the logger, Stop stops it. */
	@Test
	void setupPageEnablesAndStopsTheLogger() throws Exception {
		ClientL2Model l2 = Properties.addL2("900502", 0);
		FormEditor editor = Properties.select(l2, "InstrumentSchedule");
		// The button must be enabled as well as labelled Enable, so the click is never made on a
		// disabled control.
		Button enable = UI.waitFor("the Enable button", () -> UI.find(Properties.page(editor, "InstrumentSchedule"), Button.class,
				b -> b.getText().equals("Enable") && b.isEnabled()));
		// async because the click opens the erase warning as a modal dialog; a sync call would
		// block until it closed, so Menus.press could never answer it.
		UI.async(() -> UI.select(enable));
		Menus.press(Menus.dialog("Warning"), "Erase and enable logging");
		// Either LOGGING or PENDING is accepted as the enabled state.
		UI.waitFor("logging", () -> List.of(L2State.LOGGING, L2State.PENDING).contains(l2.getInstrumentState()));
		// Enabling relabels the same button, so the second press stops logging.
		UI.waitFor("the Stop button", () -> enable.getText().equals("Stop"));
		UI.sync(() -> {
			UI.select(enable);
			return null;
		});
		UI.waitFor("stopped", () -> l2.getInstrumentState() == L2State.STOPPED);
	}

	/** Tide and average modes, simple controls: a measurement period longer than the averaging duration (1 min) is refused. */
	@Test
	void setupPageRefusesAMeasurementPeriodLongerThanTheAverage() throws Exception {
		for (L2SamplingMode mode : new L2SamplingMode[] { L2SamplingMode.TIDE, L2SamplingMode.AVERAGE }) {
			// Each mode gets its own serial, since the first logger stays registered until the
			// after-each cleanup.
			ClientL2Model l2 = Properties.addL2(mode == L2SamplingMode.TIDE ? "900504" : "900505", 0);
			l2.setSamplingMode(mode);
			l2.setBurstingCount(60);
			l2.setBurstingInterval(300000);
			FormEditor editor = Properties.select(l2, "InstrumentSchedule");
			// The combo is found by one of its choices, 00:00:02; 00:10:00 is then chosen, ten
			// times the one-minute average.
			Combo period = UI.waitFor("the measurement period", () -> UI.find(Properties.page(editor, "InstrumentSchedule"), Combo.class,
					c -> c.indexOf("00:00:02") >= 0));
			UI.sync(() -> {
				period.select(period.indexOf("00:10:00"));
				// In SWT a programmatic select fires no listener, so UI.select is needed for the
				// page to react.
				UI.select(period);
				return null;
			});
			// The check is run on the model here, so the result does not depend on when the page
			// validates by itself.
			l2.verifyParameters();
			assertEquals(ParameterCheck.FORBIDDEN, l2.getScheduleCheckValue(), mode + ": " + l2.getScheduleCheckText());
		}
	}

	/** The download page writes the logger's memory to the .rsk file chosen, and the program opens it. */
	@Test
	void downloadPageWritesAnRskThatOpens(@TempDir Path dir) throws Exception {
		// added and stopped bracket the logging and so bound the number of samples the download
		// can hold.
		long added = System.currentTimeMillis();
		ClientL2Model l2 = Properties.addL2("900503", 20);
		// Enabling and at once disabling leaves the memory with samples from 20 s before the
		// logger was added up to now.
		l2.setLoggingEnabled(true);
		l2.setLoggingEnabled(false);
		// a sample a second from 20 s before the logger was added until logging was stopped
		long stopped = System.currentTimeMillis();
		FormEditor editor = Properties.select(l2, "InstrumentDown");
		Button download = UI.waitFor("the Download button", () -> UI.find(Properties.page(editor, "InstrumentDown"), Button.class,
				b -> b.getText().equals("Download") && b.isEnabled()));
		File rsk = dir.resolve("download.rsk").toFile();
		UI.async(() -> UI.select(download));
		UI.answerFileDialog("Save as RSK", rsk.getPath());
		IDataset dataset = UI.waitFor("the downloaded dataset open", () -> Arrays.stream(IDatasetRegistry.INSTANCE.getAllDatasets())
				.filter(d -> "download.rsk".equals(d.getFilenamePlain())).findFirst().orElse(null));
		int samples = dataset.getNSamples();
		// 19 gives one sample of slack on the 20 s before the logger was added; the upper bound
		// adds one second per elapsed second, e.g. 3000 ms between added and stopped allows at
		// most 21 + 3 = 24.
		assertTrue(samples >= 19 && samples <= 21 + (stopped - added) / 1000, samples + " samples");
	}
}
