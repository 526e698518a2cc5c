package com.jalrivio.ruskin.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the navigator and the live views, run in a workbench (see {@link Workbench} and
 * {@link Jobs}).
 */
class ViewsJobsTest {

	private static final String JOBS = "com.jalrivio.ruskin.views.Jobs";

	/** A legacy .dat export: one CTD logger, three samples ten seconds apart */
	private static final String CTD_DAT = "RBR XR-620 6.40 012345 Test export\r\n"
			+ "Host time     14/01/01 00:01:00\r\n"
			+ "Logger time   14/01/01 00:01:00\r\n"
			+ "Logging start 14/01/01 00:00:00\r\n"
			+ "Logging end   14/01/01 00:01:00\r\n"
			+ "Sample period          00:00:10\r\n"
			+ "Number of channels =  1, number of samples =   3, mode: Logging complete\r\n"
			+ "E01%9.4f\r\n"
			+ "Calibration  1: 0.000000000000000\r\n"
			+ "                100.000000000000000\r\n"
			+ "                0.000000000000000\r\n"
			+ "                0.000000000000000 Degrees_C\r\n"
			+ "Memory type: Flash\r\n"
			+ "\r\n"
			+ "                             Temp\r\n"
			+ "14/01/01 00:00:10    15.0000\r\n"
			+ "14/01/01 00:00:20    14.0000\r\n"
			+ "14/01/01 00:00:30    13.0000\r\n";

	@BeforeAll
	static void startWorkbench() throws Exception {
		Workbench.start();
	}

	@Test
	void aSimulatedLoggerAppearsInTheNavigator() throws Throwable {
		assertEquals("simTR-1050 900101", Workbench.call(JOBS, "simulatedLoggerAppearsInTheNavigator", 900101));
	}

	@Test
	void theLivePlotOfASimulatedLoggerReceivesSamples() throws Throwable {
		assertTrue((Integer) Workbench.call(JOBS, "livePlotShowsSamplesOfASimulatedLogger", 900102) >= 3);
	}

	@Test
	void theLivePlotOfASimulatedL2InstrumentReceivesSamples() throws Throwable {
		assertTrue((Integer) Workbench.call(JOBS, "l2LivePlotShowsSamplesOfASimulatedInstrument", "900105") >= 3);
	}

	@Test
	void liveDataIsRecordedToAFile() throws Throwable {
		@SuppressWarnings("unchecked")
		List<Integer> lines = (List<Integer>) Workbench.call(JOBS, "liveDataIsRecordedToAFile", 900103);
		assertTrue(lines.get(1) > lines.get(0), lines.toString());
	}

	@Test
	void aDatasetIsLoadedPlottedAndRemoved() throws Throwable {
		@SuppressWarnings("unchecked")
		List<String> seen = (List<String>) Workbench.call(JOBS, "datasetIsLoadedAndRemoved", CTD_DAT);
		assertEquals("ctd ctd.dat", seen.get(0));
		assertTrue(seen.get(1).contains("Save as"), seen.get(1));
		assertEquals("0 datasets, plot closed", seen.get(2));
	}

	@Test
	void aSimulatedLoggerIsRemovedThroughTheNavigatorMenu() throws Throwable {
		String entries = (String) Workbench.call(JOBS, "simulatedLoggerIsRemovedThroughTheNavigator", 900104);
		assertTrue(entries.startsWith("Download"), entries);
	}

	@Test
	void autosearchIsSwitchedFromTheLocalInstrumentsMenu() throws Throwable {
		@SuppressWarnings("unchecked")
		List<Boolean> states = (List<Boolean>) Workbench.call(JOBS, "autosearchIsSwitchedFromTheNavigator");
		assertEquals(!states.get(0), states.get(1));
		assertEquals(states.get(0), states.get(2));
	}
}
