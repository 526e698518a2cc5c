/*
 * Drives the static plot view of the generated .hex file from Plots: its channel data and side
 * panel, the zoom buttons, the live-plot range bounds, plot-by-channel, cursor values and
 * statistics, PNG and PDF export, saving as hex, and the calibration tab's fit. Each test gets a
 * fresh view and chart panel in open(), and all datasets are closed afterwards. Widgets are driven
 * by sending SWT events to them inside UI.sync. Actions that open a modal file dialog are started
 * with UI.async, so that UI.answerFileDialog can fill the dialog in. Expected values come from
 * Plots.cond and Plots.turb, the same functions the file was written from.
 */
package com.jalrivio.ruskin.uitests.charting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.jalrivio.ruskin.charting.actions.ExportPlotAction;
import com.jalrivio.ruskin.charting.views.RuskinChartPanel;
import com.jalrivio.ruskin.charting.views.StaticPlotView;
import com.jalrivio.ruskin.charting.views.toolbar.actions.PlotByChannelActionMenu;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.filereaders.HexFileDataReader;
import com.jalrivio.ruskin.uitests.UI;

import com.lowagie.text.pdf.PdfReader;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;
import org.joda.time.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The static plot of an L1 dataset opened through File > Open, its toolbar and its side panel. */
class StaticPlotTest {

	/**
	 * JUnit injects a new temporary directory for each test. The .hex file, the .dat file and
	 * every exported or saved file go there.
	 */
	@TempDir
	Path dir;
	private StaticPlotView view;
	private RuskinChartPanel panel;

	@BeforeEach
	void open() throws Exception {
		view = Plots.open(Plots.hex(dir), StaticPlotView.class);
		panel = view.getChartPanel();
	}

	@AfterEach
	void close() throws Exception {
		// Removing the datasets closes their plots, so the next test's open finds only its own
		// view.
		Plots.closeAll();
	}

	/** Runs the toolbar button of the view with the given text or tool tip. */
	static void toolbar(IViewPart view, String text) throws Exception {
		// Runs the first toolbar action whose text or tool tip matches. If none matches, it throws
		// an AssertionError that names the button.
		UI.sync(() -> {
			for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems())
				if (item instanceof ActionContributionItem a && (text.equals(a.getAction().getText()) || text.equals(a.getAction().getToolTipText()))) {
					a.getAction().run();
					return null;
				}
			throw new AssertionError("no toolbar button " + text);
		});
	}

	@Test
	void plotsEveryChannelWithTheSidePanel() throws Exception {
		UI.sync(() -> {
			List<IRuskinChannel> channels = panel.getAllChannels();
			// the measured channels first, then what the program derives from them
			for (int i = 0; i < Plots.SAMPLES; i++) {
				assertEquals(Plots.cond(i), channels.get(0).getY(i).doubleValue(), 1e-6);
				assertEquals(Plots.turb(i), channels.get(1).getY(i).doubleValue(), 1e-6);
				// X values are milliseconds 10 s apart, so sample 3 lies 30000 after sample 0.
				assertEquals(10000.0 * i, channels.get(0).getX(i).doubleValue() - channels.get(0).getX(0).doubleValue(), 1e-9);
			}
			// The first TabFolder found under the data view is taken as the side panel.
			TabFolder tabs = UI.find(view.getDataView(), TabFolder.class, t -> true);
			assertNotNull(tabs, "side panel");
			assertEquals("Main", tabs.getItem(0).getText());
			// Passes if some table has one row per plotted channel, derived channels included.
			assertNotNull(UI.find(view.getDataView(), Table.class, t -> t.getItemCount() == channels.size()), "a row a channel");
			return null;
		});
	}

	@Test
	void zoomsInAndBack() throws Exception {
		Range whole = UI.sync(() -> panel.getVisibleHorRange());
		toolbar(view, "hZoom in");
		Range zoomed = UI.sync(() -> panel.getVisibleHorRange());
		// Zooming in halves the visible length, with a tolerance of 2% of the whole range.
		assertEquals(whole.getLength() / 2, zoomed.getLength(), whole.getLength() / 50);
		// The zoomed range must lie strictly inside the whole one, not just be shorter.
		assertTrue(zoomed.getLowerBound() > whole.getLowerBound() && zoomed.getUpperBound() < whole.getUpperBound());
		toolbar(view, "Reset zoom");
		// Reset zoom must restore exactly the range read before zooming.
		assertEquals(whole, UI.sync(() -> panel.getVisibleHorRange()));
	}

	@Test
	void liveRangeCoversTheLastMinutesOfTheLimit() throws Exception {
		UI.sync(() -> {
			RuskinDataset dataset = (RuskinDataset) panel.getRuskinDataset();
			// The limit preference is keyed by the logger serial. It is set to 1 here and reset to
			// its default in finally, so other tests see the default value.
			String limit = dataset.getLoggerSerial() + "LIVE_PLOT_STREAM_GRAPH_LIMIT";
			com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().setValue(limit, 1);
			try {
				XYPlot plot = panel.getChart().getXYPlot();
				dataset.setIsLive(true);
				// streamed at 4 Hz: a minute is more samples than there are
				dataset.setIsStreaming(true);
				dataset.setSamplePeriod(new Duration(250));
				// 240 samples a minute at 4 Hz is more than the 24 samples present. The expected
				// range therefore spans cond(0) = 25 to cond(23) = 25 + 2300/256 = 33.984375.
				assertEquals(new Range(Plots.cond(0), Plots.cond(Plots.SAMPLES - 1)), panel.iterateVisibleXYRangeBounds(plot.getDataset(0), plot.getRenderer(0)));
				// fetched every 10 s: the samples of the last minute
				dataset.setIsStreaming(false);
				dataset.setFetchingRate(new Duration(10000));
				// A minute at 10 s is six intervals, which is seven samples, 17 to 23. That gives
				// cond(17) = 31.640625 to cond(23).
				assertEquals(new Range(Plots.cond(Plots.SAMPLES - 7), Plots.cond(Plots.SAMPLES - 1)), panel.iterateVisibleXYRangeBounds(plot.getDataset(0), plot.getRenderer(0)));
			} finally {
				dataset.setIsLive(false);
				com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().setToDefault(limit);
			}
			return null;
		});
	}

	@Test
	void plotByAChannelThatGoesUpAndDownSpansItsSmallestToItsLargestValue() throws Exception {
		// a .dat download whose pressure goes down and up again: 32.4, 25.1, 35.2, 30 dbar
		StringBuilder s = new StringBuilder("RBR XR-420 6.40 012345 Plot test\r\nHost time     14/01/01 01:00:00\r\n"
				+ "Logger time   14/01/01 01:00:00\r\nLogging start 14/01/01 00:00:00\r\nLogging end   14/01/01 01:00:00\r\n"
				+ "Sample period          00:00:10\r\nNumber of channels =  2, number of samples =   4, mode: Logging complete\r\nE02%9.4f\r\n");
		// The same calibration layout as Plots.hex, with a scale of 1.0 instead of 100.0.
		for (String units : new String[] { "Degrees_C", "deciBars" })
			s.append("Calibration  1: 0.0\r\n                1.0\r\n                0.0\r\n                0.0 " + units + "\r\n");
		s.append("Memory type: Flash\r\n\r\n                             Temp       Pres\r\n");
		String[] pressures = { "32.4000", "25.1000", "35.2000", "30.0000" };
		for (int i = 1; i <= 4; i++)
			s.append("14/01/01 00:00:" + (i * 10) + "    1" + i + ".0000    " + pressures[i - 1] + "\r\n");
		StaticPlotView dat = Plots.open(Files.writeString(dir.resolve("pressure.dat"), s).toFile(), StaticPlotView.class);
		Range pressure = UI.sync(() -> {
			for (IContributionItem c : dat.getViewSite().getActionBars().getToolBarManager().getItems())
				if (c instanceof ActionContributionItem a && a.getAction() instanceof PlotByChannelActionMenu byChannel) {
					Menu menu = byChannel.getMenu(dat.getChartPanel());
					// The Show event lets the menu fill in its items before they are read. The
					// entry whose text starts with "2: " is then selected.
					menu.notifyListeners(SWT.Show, new Event());
					UI.select(Arrays.stream(menu.getItems()).filter(m -> m.getText().startsWith("2: ")).findFirst().get());
				}
			return dat.getChartPanel().getChart().getXYPlot().getDomainAxis().getRange();
		});
		// The domain must reach both 25.1 and 35.2, the extremes, and not just the first and last
		// values, 32.4 and 30.
		assertTrue(pressure.contains(25.1) && pressure.contains(35.2), pressure.toString());
	}

	/** Sends the chart what a mouse button pressed over the given sample, or a key pressed, sends it. */
	private void chart(int type, int sample, int key) {
		// The first Canvas under the panel receives the events.
		Canvas canvas = UI.find(panel, Canvas.class, c -> true);
		Rectangle area = panel.getScreenDataArea();
		Event e = new Event();
		e.button = 1;
		e.keyCode = key;
		// The sample's x value in dataset 0, series 0 is converted to a screen x within the
		// panel's screen data area. The y coordinate is the middle of that area.
		e.x = (int) Math.round(panel.getChart().getXYPlot().getDomainAxis().valueToJava2D(
				panel.getChart().getXYPlot().getDataset(0).getXValue(0, sample),
				new Rectangle2D.Double(area.x, area.y, area.width, area.height), RectangleEdge.BOTTOM));
		e.y = area.y + area.height / 2;
		canvas.notifyListeners(type, e);
		// A press alone is not a click, so a MouseUp with the same event follows.
		if (type == SWT.MouseDown)
			canvas.notifyListeners(SWT.MouseUp, e);
	}

	/** The cells of the side panel's row of a channel */
	private String[] row(int channel) {
		// Column 0 is taken as the channel's label; column 1 is the cursor value, and columns 2
		// and 3 are the average and standard deviation.
		Table table = UI.find(view.getDataView(), Table.class, t -> true);
		String[] cells = new String[table.getColumnCount()];
		for (int c = 0; c < cells.length; c++)
			cells[c] = table.getItem(channel).getText(c);
		return cells;
	}

	@Test
	void cursorValuesAndStatisticsInTheSidePanel() throws Exception {
		UI.sync(() -> {
			chart(SWT.MouseDown, 5, 0);
			assertEquals(String.format("%.4f", Plots.cond(5)), row(0)[1]);
			assertEquals(String.format("%.4f", Plots.turb(5)), row(1)[1]);
			// Sample 5 is 5 × 10 s after the 00:00:00 start, which is 00:00:50.
			assertNotNull(UI.find(view.getDataView(), Label.class, l -> l.getText().equals("00:00:50, 01-Jan-2014")), "time of the sample");

			// the arrow keys step through the samples
			chart(SWT.KeyDown, 5, SWT.ARROW_RIGHT);
			assertEquals(String.format("%.4f", Plots.cond(6)), row(0)[1]);

			// statistics over the last three samples: their average and standard deviation
			Button stats = UI.find(view.getDataView(), Button.class, b -> (b.getStyle() & SWT.CHECK) != 0);
			stats.setSelection(true);
			// setSelection sends no event in SWT, so UI.select fires the listeners a real click
			// would fire. The spinner below is handled the same way.
			UI.select(stats);
			Spinner n = UI.find(view.getDataView(), Spinner.class, sp -> true);
			n.setSelection(3);
			UI.select(n);
			chart(SWT.MouseDown, 13, 0);
			// samples 11 to 13: conductivity rises by 0.390625 a sample, turbidity steps from 12.5 to 25
			assertEquals(List.of("30.0781", "29.6875", "0.3906"), List.of(row(0)).subList(1, 4));
			// The turbidity values 12.5, 25 and 25 average 20.8333. The squared deviations sum to
			// 104.1667, and sqrt(104.1667 / 2) = 7.2169.
			assertEquals(List.of("25.0000", "20.8333", "7.2169"), List.of(row(1)).subList(1, 4));
			return null;
		});
	}

	/** Chooses the entry of the view toolbar's Export plot drop-down, or of the File menu's Export plot menu. */
	private File export(String type, boolean fromToolbar) throws Exception {
		// The file name comes from the type, for example chart.png.
		File file = dir.resolve("chart." + type.toLowerCase()).toFile();
		// The entry is looked up on the UI thread but returned as a Runnable to run later. Running
		// it inside sync would block on the modal save dialog.
		Runnable choose = UI.sync(() -> {
			if (fromToolbar) {
				for (IContributionItem c : view.getViewSite().getActionBars().getToolBarManager().getItems())
					if (c instanceof ActionContributionItem a && a.getAction() instanceof ExportPlotAction) {
						Menu menu = a.getAction().getMenuCreator().getMenu(panel);
						menu.notifyListeners(SWT.Show, new Event());
						for (MenuItem m : menu.getItems())
							if (m.getText().equals(type))
								return () -> UI.select(m);
					}
			} else {
				// The File menu's entries act on the active part, so this plot is activated first.
				// Only enabled entries are accepted.
				view.getSite().getPage().activate(view);
				for (IContributionItem c : ((WorkbenchWindow) UI.window()).getMenuBarManager().findMenuUsingPath("file").getItems())
					if (c instanceof MenuManager m && "Export plot".equals(m.getMenuText()))
						for (IContributionItem e : m.getItems())
							if (e instanceof ActionContributionItem a && type.equals(a.getAction().getText()) && a.getAction().isEnabled())
								return a.getAction()::run;
			}
			// fail is generic and throws, so it can stand as the lambda's return value.
			return fail("no " + type + " entry enabled");
		});
		UI.async(choose);
		UI.answerFileDialog("Save as " + type, file.getPath());
		return written(file);
	}

	/** Waits until the file is there and no dialog is left open. */
	private File written(File file) throws Exception {
		// Done once the file is non-empty and exactly one shell, the workbench window, is still
		// visible, meaning the save dialog has closed.
		UI.waitFor(file.getName(), () -> file.length() > 0
				&& Arrays.stream(panel.getDisplay().getShells()).filter(Shell::isVisible).count() == 1);
		return file;
	}

	/** PNG from the plot's toolbar, PDF from the File menu (the active plot) */
	@Test
	void exportsTheChartAsPngAndPdf() throws Exception {
		Point size = UI.sync(() -> panel.getSize());
		BufferedImage png = ImageIO.read(export("PNG", true));
		assertEquals(size.x, png.getWidth());
		assertEquals(size.y, png.getHeight());

		PdfReader pdf = new PdfReader(export("PDF", false).getPath());
		assertEquals(1, pdf.getNumberOfPages());
		// The PDF page width must match the panel width to within one point.
		assertEquals(size.x, pdf.getPageSize(1).getWidth(), 1);
	}

	@Test
	void savesThePlottedDatasetAsHexFromTheFileMenu() throws Exception {
		File file = dir.resolve("saved.hex").toFile();
		IAction save = UI.sync(() -> {
			view.getSite().getPage().activate(view);
			IMenuManager menu = ((WorkbenchWindow) UI.window()).getMenuBarManager().findMenuUsingPath("file");
			IContributionItem item = menu.find("com.jalrivio.ruskin.charting.actions.SaveChartDatasetAction");
			// The menu holds the action wrapped in a SubContributionItem, which is unwrapped to
			// reach the action.
			return ((ActionContributionItem) ((SubContributionItem) item).getInnerItem()).getAction();
		});
		UI.async(save::run);
		UI.answerFileDialog("Save dataset as HEX", file.getPath());
		// The saved file is read back with the program's own hex reader. Both channels must
		// round-trip to within 1e-6.
		HexFileDataReader reader = new HexFileDataReader(written(file));
		reader.readData();
		reader.close();
		IDataset saved = reader.getDataset();
		assertEquals(Plots.SAMPLES, saved.getNSamples());
		for (int i = 0; i < Plots.SAMPLES; i++) {
			assertEquals(Plots.cond(i), saved.getMeasuredChannel(0).getY(i).doubleValue(), 1e-6);
			assertEquals(Plots.turb(i), saved.getMeasuredChannel(1).getY(i).doubleValue(), 1e-6);
		}
	}

	/** Types a value into the real-value cell of a row of the calibration table, as a user does (click, type, Enter). */
	private static void realValue(Table table, int row, String value) {
		// the cell editor closes when it loses the focus: the window must have it
		table.getShell().forceActive();
		table.setFocus();
		table.setSelection(row);
		// The real-value cell is the second-to-last column. The click lands 2 pixels inside its
		// corner.
		Rectangle cell = table.getItem(row).getBounds(table.getColumnCount() - 2);
		Event click = new Event();
		click.x = cell.x + 2;
		click.y = cell.y + 2;
		table.notifyListeners(SWT.MouseUp, click);
		Text editor = UI.find(table, Text.class, t -> true);
		editor.setText(value);
		Event enter = new Event();
		enter.detail = SWT.TRAVERSE_RETURN;
		enter.doit = true;
		// A Traverse with TRAVERSE_RETURN acts as pressing Enter, which commits the editor's
		// value.
		editor.notifyListeners(SWT.Traverse, enter);
	}

	/** Selects the data view's last tab, the calibration tab, and returns its composite. */
	private Composite openCalibrationTab() {
		TabFolder tabs = UI.find(view.getDataView(), TabFolder.class, t -> true);
		TabItem calibration = tabs.getItem(tabs.getItemCount() - 1);
		tabs.setSelection(calibration);
		Event e = new Event();
		e.item = calibration;
		// setSelection alone notifies no one, so a Selection event carrying the item lets the
		// folder's listeners react as to a user's choice.
		tabs.notifyListeners(SWT.Selection, e);
		return (Composite) calibration.getControl();
	}

	@Test
	void fitsNewCalibrationCoefficientsFromPickedPoints() throws Exception {
		String copied = UI.sync(() -> {
			Composite tab = openCalibrationTab();

			// only the turbidity channel can be calibrated without the factory sign-in
			Combo channels = UI.find(tab, Combo.class, c -> true);
			assertEquals(List.of("Turbidity"), List.of(channels.getItems()));

			// each point averages the 3 samples up to the one picked on the chart: one on each plateau
			Spinner n = UI.find(tab, Spinner.class, sp -> true);
			n.setSelection(3);
			UI.select(n);
			Table table = UI.find(tab, Table.class, t -> true);
			// Row 0 takes the first pick. Samples 6 to 8 all read 12.5, since they are below
			// SAMPLES / 2 = 12.
			chart(SWT.MouseDown, 8, 0);
			table.getItem(1).setChecked(true);
			Event check = new Event();
			check.detail = SWT.CHECK;
			check.item = table.getItem(1);
			table.notifyListeners(SWT.Selection, check);
			// Row 1 is checked and selected so that the next pick, sample 20, fills it. Samples 18
			// to 20 all read 25.
			table.setSelection(1);
			chart(SWT.MouseDown, 20, 0);

			// the real values of the two points: 10 and 30 NTU where the logger read 12.5 and 25 (raw 1/8 and 1/4)
			realValue(table, 0, "10");
			realValue(table, 1, "30");
			// Only an enabled Copy button counts, so a null result means no fit was made.
			Button copy = UI.find(tab, Button.class, b -> b.getText().equals("Copy") && b.isEnabled());
			assertNotNull(copy, "a fit to copy");
			UI.select(copy);
			Clipboard clipboard = new Clipboard(tab.getDisplay());
			String text = (String) clipboard.getContents(TextTransfer.getInstance());
			// The SWT clipboard holds system resources and must be disposed once read.
			clipboard.dispose();
			return text;
		});
		double[] coefficients = Arrays.stream(copied.split("\t")).mapToDouble(Double::parseDouble).toArray();
		// The coefficients are tab separated. Fitting real = a + b × raw through 10 at 1/8 and 30
		// at 1/4 gives b = 160 and a = −10.
		assertArrayEquals(new double[] { -10, 160, 0, 0 }, coefficients, 1e-4);
	}

	/** A real value typed as only a minus sign is no number: the cell editor closes and the point has no real value. */
	@Test
	void aRealValueOfOnlyAMinusSignIsNoNumber() throws Exception {
		UI.sync(() -> {
			Table table = UI.find(openCalibrationTab(), Table.class, t -> true);
			chart(SWT.MouseDown, 8, 0);
			realValue(table, 0, "-");
			// No Text editor should be left in the table once Enter is pressed on "-".
			assertEquals(null, UI.find(table, Text.class, t -> true));
			return null;
		});
	}
}
