/*
 * Drives the logger pages of the properties editor the way a user would, against simulated loggers
 * added through EditorTestSupport. Each test then checks the result on the logger model, the data
 * store, the log folder or the widgets themselves. One TR-1050 is registered once before all tests
 * and shared by every test that calls open(pageId). Tests that need a state of their own add a
 * separate simulated logger under their own serial. Widgets are reached by their private field
 * names with field and driven with click, typeIntoCell, typed text or synthetic key events. close
 * disposes the editor's shell after every test.
 */
package com.jalrivio.ruskin.ui.editors;

import static com.jalrivio.ruskin.ui.editors.EditorTestSupport.click;
import static com.jalrivio.ruskin.ui.editors.EditorTestSupport.field;
import static com.jalrivio.ruskin.ui.editors.EditorTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.UiTestSupport;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.instruments.ID_TR1050;
import com.jalrivio.ruskin.instruments.ID_TWR2050;
import com.jalrivio.ruskin.instruments.ID_XR420;
import com.jalrivio.ruskin.instruments.ID_XR620;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.ui.InstrumentEditorInput;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.editor.IFormPage;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The logger pages of the properties editor, built for a simulated TR-1050 as the program builds
 * them when the navigator selects it.
 */
class LoggerPagesTest {

	private static ClientLoggerModel logger;
	/**
	 * Assigned by each test when it opens an editor and read by close; JUnit creates a new test
	 * instance per method by default, so it starts out null in every test.
	 */
	private PropertiesEditor editor;

	/**
	 * Prepares the shared test environment with EditorTestSupport.setUp before registering the
	 * shared logger under serial 901101; the cast lets tests call ClientLoggerModel methods on it.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		EditorTestSupport.setUp();
		logger = (ClientLoggerModel) EditorTestSupport.addSimulatedLogger(new ID_TR1050(false), "901101");
	}

	/**
	 * The null check covers a test that fails before any editor was opened; disposing the editor's
	 * shell disposes all of the editor's widgets with it.
	 */
	@AfterEach
	void close() {
		if (editor != null) {
			editor.getSite().getShell().dispose();
		}
	}

	/**
	 * Opens the given page on the shared logger.
	 */
	private IFormPage open(String pageId) throws Exception {
		return open(logger, pageId);
	}

	/**
	 * Opens a new editor for the instrument and activates the page before looking it up. The event
	 * loop is settled first, so the page's widgets exist by the time a test reaches them with
	 * field.
	 */
	private IFormPage open(ClientLoggerModel instrument, String pageId) throws Exception {
		editor = EditorTestSupport.openEditor(new InstrumentEditorInput(instrument));
		editor.setActivePage(pageId);
		EditorTestSupport.settle();
		return editor.findPage(pageId);
	}

	/**
	 * The battery reading runs in the background, so the test polls the voltage text for up to 15
	 * s until the simulated TR-1050's reading, 6.1V, shows; the failure message is the text
	 * actually shown.
	 */
	@Test
	void informationPageReadsTheBatteryAndSwitchesTheDataStreamSocket() throws Exception {
		IFormPage page = open("Instrument");
		Text voltage = field(page, "intPowerText");
		click(field(page, "internalVoltageButton"));
		assertTrue(waitFor(() -> "6.1V".equals(voltage.getText()), 15000), voltage.getText());

		// the socket that initialisation opened on the logger's stored port is closed and opened
		// again by the check box
		int port = UiTestSupport.dataStore.getInt(logger.getSerialID() + "OUTGOING_SOCKET_DATA_STREAM");
		// The socket check box starts selected because initialisation already opened the data
		// stream socket on the port stored under the serial followed by
		// OUTGOING_SOCKET_DATA_STREAM.
		Button socketButton = field(page, "socketButton");
		assertTrue(socketButton.getSelection());
		click(socketButton);
		assertFalse(logger.isDataSocketOpen());
		// With the socket closed nothing listens on that port, so a plain connect to localhost
		// must be refused with ConnectException.
		assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
		click(socketButton);
		assertTrue(logger.isDataSocketOpen());
		// After the second click the same connect must succeed; any exception it throws fails the
		// test.
		new Socket("localhost", port).close();
	}

	/** The set-up page's log-on-power-up check box sets the logger's auto run */
	@Test
	void logOnPowerUpCheckBoxSetsAutoRun() throws Exception {
		// Uses its own logger, serial 901110, so the auto run setting changes on this logger only.
		// The set-up page is built and added to the editor by hand under the id
		// InstrumentConfigure, then activated and settled before its widgets are looked up.
		ClientLoggerModel tr = (ClientLoggerModel) EditorTestSupport.addSimulatedLogger(new ID_TR1050(false), "901110");
		editor = EditorTestSupport.openEditor(new InstrumentEditorInput(tr));
		IFormPage page = new com.jalrivio.ruskin.ui.editors.pages.InstrumentConfigurePage(editor, "InstrumentConfigure", "Setup", tr);
		editor.addPage(page);
		editor.setActivePage("InstrumentConfigure");
		EditorTestSupport.settle();
		Button logOnPowerUp = field(page, "logOnPowerUpButton");
		// A single click must both select the check box and set the model's auto run flag.
		click(logOnPowerUp);
		assertTrue(logOnPowerUp.getSelection());
		assertTrue(tr.isAutoRunEnabled());
	}

	@Test
	void scheduleOptimisersFitTheScheduleToMemory() throws Exception {
		IFormPage page = open("InstrumentSchedule");
		Object scheduleTab = field(page, "scheduleTab");
		// one channel of 3-byte samples every second fills the memory in capacity / 3 seconds
		click(field(scheduleTab, "endLoggingMaxButton"));
		// span is end minus start in milliseconds. With a capacity of C bytes, C / 3 samples fit,
		// so C = 3000 gives 1000 samples, 1000 s and 1,000,000 ms. The 1000 ms tolerance absorbs a
		// partial second at either end.
		long span = logger.getLoggingEndTime().toDateTime().getMillis() - logger.getLoggingStartTime().toDateTime().getMillis();
		assertEquals((double) (logger.getMemoryCapacity() / 3 * 1000L), span, 1000);

		// the shortest period that fits a hundred days into memory, rounded up to whole seconds
		org.eclipse.swt.widgets.DateTime endDate = field(scheduleTab, "endLoggingDate");
		// The end is placed 100 days after the start; SWT DateTime months count from zero, hence
		// the month minus one.
		LocalDateTime end = logger.getLoggingStartTime().plusDays(100);
		endDate.setDate(end.getYear(), end.getMonthOfYear() - 1, end.getDayOfMonth());
		click(field(scheduleTab, "samplingMinButton"));
		// exact is 100 days in ms divided by the number of 3-byte samples that fit. For example, C
		// = 10,368,000 bytes holds 3,456,000 samples, and 8,640,000,000 / 3,456,000 gives 2500 ms.
		long exact = 100L * 24 * 3600 * 1000 / (logger.getMemoryCapacity() / 3);
		// The expected period adds one second to the truncated count of whole seconds, so an exact
		// 2500 ms expects 3000 ms.
		assertEquals(new Duration((exact / 1000 + 1) * 1000), logger.getLoggingSamplingPeriod());
	}

	@Test
	void setupReachesTheLoggerWhenLoggingStartsAndStops() throws Exception {
		// Streaming and the sampling LED are toggled on the basic tab. The LED's state is read
		// after the click instead of assumed, since the test does not fix its starting value.
		IFormPage page = open("InstrumentSchedule");
		Object basicTab = field(page, "basicConfigTab");
		click(field(basicTab, "streamingEnableButton"));
		click(field(basicTab, "samplingLedEnableButton"));
		boolean led = ((Button) field(basicTab, "samplingLedEnableButton")).getSelection();

		Button enable = field(page, "enableInstrumentButton");
		// Enabling starts logging on the logger with the setup chosen on the page.
		// readLoggerConfiguration then reads the settings back from the logger, so the asserts
		// check the instrument and not the widgets.
		click(enable);
		logger.readLoggerConfiguration();
		assertTrue(logger.isStreamingEnabled());
		assertEquals(led, logger.isSamplingLEDEnabled());
		RBRInstrumentState state = logger.getInstrumentState();
		// Both states are accepted, since the test does not fix which of the two the logger is in
		// right after enabling; the failure message names the state found.
		assertTrue(state == RBRInstrumentState.STATE_LOGGING || state == RBRInstrumentState.STATE_NOT_YET_LOGGING, state.toString());
		// The start must also be recorded in ruskin_instrument.log in the Plugins.logs() folder,
		// with both the start and the realtime output mentioned; the whole log is the failure
		// message.
		String log = new String(Files.readAllBytes(new File(Plugins.logs(), "ruskin_instrument.log").toPath()));
		assertTrue(log.contains("STARTING INSTRUMENT") && log.contains("Realtime output enabled"), log);

		// A second click on the same button stops logging.
		click(enable);
		assertFalse(logger.isLoggingEnabled());
	}

	@Test
	void editedCoefficientIsStoredInTheLoggerAndTheHistoryGoesToAFile() throws Exception {
		IFormPage page = open("InstrumentCalibration");
		org.eclipse.jface.viewers.TableViewer viewer = field(page, "calibrationTableViewer");
		// Each row's data is an Object array; row 0 is the first channel, and the same array is
		// the element handed to the cell editor.
		Object[] firstRow = (Object[]) viewer.getTable().getItem(0).getData();
		// the user opens the C1 cell of the first channel (table column 3), types the new value and
		// presses Enter
		typeIntoCell(viewer, firstRow, 3, "1.25");
		Button store = field(page, "storeCalibrationButton");
		assertTrue(store.isEnabled());
		// After the store, the coefficient is read through the deployment model's proxy, that is
		// from the logger, and index 0 of the first channel's coefficients is the C1 value typed
		// into table column 3.
		click(store);
		// read back from the logger itself
		assertEquals(1.25, logger.getDeploymentModel().getProxy().getCalibrationCoefficients()[0].getCoefficients()[0], 0.0);

		// Files in the logs folder whose names start with the serial are counted before retrieval,
		// so a longer listing within 10 s shows the history was written to a new file.
		File[] before = Plugins.logs().listFiles((d, name) -> name.startsWith(logger.getSerialID()));
		click(field(page, "retrieveAllCalibrationEntryButton"));
		assertTrue(waitFor(() -> Plugins.logs().listFiles((d, name) -> name.startsWith(logger.getSerialID())).length > before.length, 10000));
	}

	/** A store the logger does not take is shown, and the table keeps the edit for another try */
	@Test
	void failedStoreIsShownAndKeepsTheEdit() throws Exception {
		// Uses its own logger, serial 901111, because the test removes it from the transports and
		// the registry.
		ClientLoggerModel tr = (ClientLoggerModel) EditorTestSupport.addSimulatedLogger(new ID_TR1050(false), "901111");
		IFormPage page = open(tr, "InstrumentCalibration");
		org.eclipse.jface.viewers.TableViewer viewer = field(page, "calibrationTableViewer");
		typeIntoCell(viewer, viewer.getTable().getItem(0).getData(), 3, "1.25");
		// the logger is removed in the navigator, as its Remove action does, before the user presses Store
		com.jalrivio.ruskin.server.common.RBRManager.getInstance().removeTransportByName(tr.getServiceName());
		com.jalrivio.ruskin.instrument.LocalInstrumentManager.getSingleton().getRegistry().removeInstrument(tr);
		// A one-element array lets the timer's lambda hand back the dialog title, as a lambda
		// cannot assign a local variable.
		String[] shown = new String[1];
		// The timer is queued before the click because the error dialog opens while click runs.
		// The timer finds the shell titled Store calibration 500 ms later, records its title and
		// closes it, which lets click return.
		EditorTestSupport.display.timerExec(500, () -> {
			for (org.eclipse.swt.widgets.Shell shell : EditorTestSupport.display.getShells())
				if ("Store calibration".equals(shell.getText())) {
					shown[0] = shell.getText();
					shell.close();
				}
		});
		Button store = field(page, "storeCalibrationButton");
		click(store);
		assertEquals("Store calibration", shown[0]);
		// Index 2 of the row data holds the C1 value typed into column 3; after the failure it
		// must still be 1.25, and Store must remain enabled for a retry.
		assertEquals(1.25, (Double) ((Object[]) viewer.getTable().getItem(0).getData())[2], 0.0);
		assertTrue(store.isEnabled());
		// The model's own coefficients must not have taken the value that never reached the
		// logger.
		assertNotEquals(1.25, tr.getCalibrationCoefficients()[0].getCoefficients()[0], "the model's cache");
	}

	/** A simulated TR-1050 that has logged a few samples and been stopped. */
	private static ClientLoggerModel stoppedAfterRecording(String serial) throws Exception {
		// Enables logging and polls for up to 15 s until at least 3 bytes of memory are used, the
		// size the schedule test counts per sample. It then disables logging, leaving recorded
		// data that has not been downloaded.
		ClientLoggerModel recorded = (ClientLoggerModel) EditorTestSupport.addSimulatedLogger(new ID_TR1050(false), serial);
		recorded.setLoggingEnabled(true);
		assertTrue(waitFor(() -> recorded.getMemoryUsed() >= 3, 15000));
		recorded.setLoggingEnabled(false);
		return recorded;
	}

	/** Opens the cell of the element's column, types the text into it and presses Enter. */
	private static void typeIntoCell(org.eclipse.jface.viewers.TableViewer viewer, Object element, int column, String text) {
		// editElement opens the cell editor, and its Text is found as a visible child of the
		// table; if several are visible the last one wins, and if none is found cell stays null
		// and setText throws NullPointerException.
		viewer.editElement(element, column);
		Text cell = null;
		for (org.eclipse.swt.widgets.Control child : viewer.getTable().getChildren()) {
			if (child instanceof Text && child.isVisible()) {
				cell = (Text) child;
			}
		}
		// Setting the text alone does not commit the edit; DefaultSelection is the event that
		// Enter raises in a Text, and it applies the value to the row.
		cell.setText(text);
		cell.notifyListeners(org.eclipse.swt.SWT.DefaultSelection, new org.eclipse.swt.widgets.Event());
	}

	@Test
	void engineeringFormatPadsTheMantissaAndLeavesTheExponent() throws Exception {
		// The CALB_COEFF_FORMAT preference is turned on for this test only and reset to its
		// default in finally, so later tests see the default even if an assertion fails.
		UiTestSupport.dataStore.setValue("CALB_COEFF_FORMAT", true);
		try {
			IFormPage page = open("InstrumentCalibration");
			org.eclipse.jface.viewers.TableViewer viewer = field(page, "calibrationTableViewer");
			// the user types 3000 into the C1 cell of the first channel
			typeIntoCell(viewer, viewer.getTable().getItem(0).getData(), 3, "3000");
			// 3000 is shown as a mantissa of 3 with eight decimals and an exponent of +03, which
			// gives 3.00000000E+03.
			assertEquals("3.00000000E+03", viewer.getTable().getItem(0).getText(3));
		} finally {
			UiTestSupport.dataStore.setToDefault("CALB_COEFF_FORMAT");
		}
	}

	@Test
	void downloadWritesTheLoggersMemoryToTheChosenHexFile() throws Exception {
		// Serial 901102 gets its own recorded and stopped logger, so there is memory to download.
		ClientLoggerModel recorded = stoppedAfterRecording("901102");

		IFormPage page = open(recorded, "InstrumentDown");
		File hex = new File(Plugins.logs(), "download.hex");
		// The next file dialog is answered with a path without extension; the test then expects
		// download.hex, so the page adds .hex to the chosen name.
		EditorTestSupport.answerFileDialog(new File(Plugins.logs(), "download").getPath());
		click(field(page, "downloadButton"));
		// The download runs in the background. It counts as done once the file has content and the
		// download button is enabled again, within 20 s.
		assertTrue(waitFor(() -> hex.length() > 0 && ((Button) field(page, "downloadButton")).isEnabled(), 20000));
		String text = new String(Files.readAllBytes(hex.toPath()));
		// The hex file must contain the logger's serial as text.
		assertTrue(text.contains("901102"), text);
	}

	@Test
	void closingTheUndownloadedDataWarningLeavesTheLoggerStopped() throws Exception {
		ClientLoggerModel recorded = stoppedAfterRecording("901106");

		IFormPage page = open(recorded, "InstrumentSchedule");
		// the user closes the warning about the data not downloaded yet with the window's close control
		EditorTestSupport.display.timerExec(500, () -> {
			for (org.eclipse.swt.widgets.Shell shell : EditorTestSupport.display.getShells())
				if ("Enable logging".equals(shell.getText()))
					shell.close();
		});
		click(field(page, "enableInstrumentButton"));
		// Closing the warning by its window control must count as declining, so logging stays off.
		assertFalse(recorded.isLoggingEnabled());
	}

	@Test
	void wavesSettingsReachTheWaveLoggerWhenLoggingStarts() throws Exception {
		// A TWR-2050 of its own, serial 901103, supplies the waves tab and the wave settings.
		ClientLoggerModel waves = (ClientLoggerModel) EditorTestSupport.addSimulatedLogger(new ID_TWR2050(false), "901103");
		IFormPage page = open(waves, "InstrumentSchedule");
		Object wavesTab = field(page, "wavesTab");
		// the user opens the waves tab and types over the height and the depth
		org.eclipse.swt.widgets.TabFolder folder = field(page, "folder");
		// The waves tab is the last tab of the page's folder.
		folder.setSelection(folder.getItemCount() - 1);
		Text height = field(wavesTab, "instrumentAltitudeText");
		// selectAll before typing makes the typed text replace the current value instead of being
		// inserted into it.
		height.selectAll();
		EditorTestSupport.type(height, "1.5");
		Text depth = field(wavesTab, "meanDepthText");
		depth.selectAll();
		EditorTestSupport.type(depth, "12");
		org.eclipse.swt.widgets.Combo burstLength = field(wavesTab, "burstLengthCombo");
		// The test waits up to 15 s for the burst length combo to become enabled before choosing
		// 1024.
		assertTrue(waitFor(burstLength::isEnabled, 15000));
		EditorTestSupport.select(burstLength, "1024");

		click(field(page, "enableInstrumentButton"));
		// The settings are read back from the logger after logging starts, then compared with what
		// was typed.
		waves.readLoggerConfiguration();
		assertEquals(1.5, waves.getWavesInstrumentHeight(), 0.0);
		assertEquals(12.0, waves.getWavesMeanDepth(), 0.0);
		assertEquals(1024, waves.getWavesWaveBurstLength().intValue());
		// Logging is stopped again at the end.
		waves.setLoggingEnabled(false);
	}

	@Test
	void wavesPagesShowTheStoredExpectedDepth() throws Exception {
		ClientLoggerModel waves = (ClientLoggerModel) EditorTestSupport.addSimulatedLogger(new ID_TWR2050(false), "901109");
		// The depth is stored on the model before the editor opens, so the page must load it; the
		// double 12.0 is shown as the text 12.0.
		waves.setWavesMeanDepth(12.0);
		IFormPage page = open(waves, "InstrumentSchedule");
		assertEquals("12.0", ((Text) field(field(page, "wavesTab"), "meanDepthText")).getText());
		// the TWR configuration page loads it the same way
		IFormPage twr = new com.jalrivio.ruskin.ui.editors.pages.TWRConfigurationPage(editor, "TWRConfiguration", "TWR", waves);
		editor.addPage(twr);
		editor.setActivePage("TWRConfiguration");
		EditorTestSupport.settle();
		assertEquals("12.0", ((Text) field(twr, "meanDepthText")).getText());
	}

	@Test
	void longerTidePeriodKeepsTheWavePeriodUnderADay() throws Exception {
		ClientLoggerModel waves = (ClientLoggerModel) EditorTestSupport.addSimulatedLogger(new ID_TWR2050(false), "901107");
		// The tide period is 1 s and the wave period 86,399,000 ms, one second under a day of
		// 86,400,000 ms and a multiple of 1 s.
		waves.setLoggingSamplingPeriod(new Duration(1000));
		waves.setWavesWaveSamplingPeriod(new Duration(86399000));
		IFormPage page = open(waves, "InstrumentSchedule");
		org.eclipse.nebula.widgets.cdatetime.CDateTime tide = field(field(page, "wavesTab"), "tideSamplingPeriodCDateTime");
		// the user steps the tide period up from 1 s to 2 s: the wave period becomes the largest
		// multiple of 2 s that stays under a day
		org.eclipse.swt.widgets.Event key = new org.eclipse.swt.widgets.Event();
		// The arrow-up key is sent to the CDateTime's first child and steps the tide period up by
		// one second, from 1 s to 2 s.
		key.keyCode = org.eclipse.swt.SWT.ARROW_UP;
		tide.getChildren()[0].notifyListeners(org.eclipse.swt.SWT.KeyDown, key);
		assertEquals(new Duration(2000), waves.getLoggingSamplingPeriod());
		// 86,399,000 is not a multiple of 2000, and 43,200 × 2000 is a full day, so the largest
		// multiple under a day is 43,199 × 2000 = 86,398,000 ms.
		assertEquals(new Duration(86398000), waves.getWavesWaveSamplingPeriod());
	}

	@Test
	void thresholdingSettingsReachTheLoggerWhenLoggingStarts() throws Exception {
		// An XR-620 of its own with temperature at channel index 0 and pressure at index 1.
		String[] channels = { ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.PRESSURE.getKey() };
		ClientLoggerModel xr = (ClientLoggerModel) EditorTestSupport.addSimulatedLogger(new ID_XR620(channels, false, false, new Boolean[] { false, false }), "901104");
		IFormPage page = open(xr, "InstrumentSchedule");
		Object advancedTab = field(page, "advancedConfigTab");
		org.eclipse.swt.widgets.TabFolder folder = field(page, "folder");
		// The advanced tab is the last tab of the folder.
		folder.setSelection(folder.getItemCount() - 1);
		// start logging when the pressure channel falls below 20.5
		click(field(advancedTab, "thresholdingEnableButton"));
		org.eclipse.swt.widgets.Combo channel = field(advancedTab, "channelCombo");
		// Combo.select raises no event, so a Selection event is sent by hand for the page to take
		// the chosen channel, index 1, pressure.
		channel.select(1);
		channel.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
		// Choosing less-than is what makes the logger's greater-than flag read false below.
		EditorTestSupport.select(field(advancedTab, "relativeCombo"), "<");
		Text value = field(advancedTab, "thresholdingValueText");
		value.selectAll();
		EditorTestSupport.type(value, "20.5");

		click(field(page, "enableInstrumentButton"));
		xr.readLoggerConfiguration();
		assertTrue(xr.isThresholdingEnabled());
		// The channel index, the direction and the value are all read back from the logger.
		assertEquals(1, xr.getThresholdingChannelIndex().intValue());
		assertFalse(xr.getThresholdingWhenGreaterThan());
		assertEquals(20.5, xr.getThresholdingValue(), 0.0);
		xr.setLoggingEnabled(false);
	}

	@Test
	void hysteresisOfASubSecondScheduleIsCountedInSamples() throws Exception {
		String[] channels = { ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.PRESSURE.getKey() };
		ClientLoggerModel xr = (ClientLoggerModel) EditorTestSupport.addSimulatedLogger(new ID_XR620(channels, false, false, new Boolean[] { false, false }), "901108");
		// A 500 ms period means two samples per second, so a duration in seconds becomes twice as
		// many samples.
		xr.setLoggingSamplingPeriod(new Duration(500));
		IFormPage page = open(xr, "InstrumentSchedule");
		Object advancedTab = field(page, "advancedConfigTab");
		click(field(advancedTab, "thresholdingEnableButton"));
		click(field(advancedTab, "hysteresisEnableButton"));
		// the user steps the hysteresis down from 5 s (the logger's 10 samples) to 2 s, which is 4
		// samples at 2 Hz
		org.eclipse.nebula.widgets.cdatetime.CDateTime duration = field(advancedTab, "hysteresisDurationCDateTime");
		// Six arrow-down steps take the duration from 5000 ms to 2000 ms, which is 500 ms, one
		// sampling period, per step.
		for (int i = 0; i < 6; i++) {
			org.eclipse.swt.widgets.Event key = new org.eclipse.swt.widgets.Event();
			key.keyCode = org.eclipse.swt.SWT.ARROW_DOWN;
			duration.getChildren()[0].notifyListeners(org.eclipse.swt.SWT.KeyDown, key);
		}
		// 2000 ms at 500 ms per sample is 2000 / 500 = 4 samples on the model.
		assertEquals(new Duration(2000), duration.getSelection());
		assertEquals(4, xr.getThresholdingHysteresisDurationInSamples().intValue());
	}

	@Test
	void genericSerialCardPageSamplesAllChannels() throws Exception {
		// An XR-420 of its own with a temperature channel and a generic channel.
		String[] channels = { ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.GENERIC.getKey() };
		ClientLoggerModel xr = (ClientLoggerModel) EditorTestSupport.addSimulatedLogger(new ID_XR420(channels, false, false, new Boolean[] { false, false }), "901105");
		editor = EditorTestSupport.openEditor(new InstrumentEditorInput(xr));
		// The generic channel adds a Generic Serial tab between Setup and Download, next to the
		// four tabs a TR-1050 gets.
		org.junit.jupiter.api.Assertions.assertArrayEquals(new String[] { "Information", "Setup", "Generic Serial", "Download", "Calibration" },
				EditorTestSupport.tabs(editor, editor.getSite().getShell()));
		// The Generic Serial page has the id InstrumentMetaTable.
		editor.setActivePage("InstrumentMetaTable");
		EditorTestSupport.settle();
		IFormPage page = editor.findPage("InstrumentMetaTable");
		click(field(page, "sampleData"));
		Text readout = field(page, "statusReadOut");
		// one line: the logger's time, then a value for each channel
		assertTrue(waitFor(() -> readout.getText().trim().split(":      ").length == 2, 15000), readout.getText());
		assertEquals(2, readout.getText().trim().split(":      ")[1].trim().split("  ").length, readout.getText());
	}
}
