/*
 * Two tests of the static plot, run after Plugins.start. The first writes a small .dat logger file
 * with three channels into a temporary directory, reads it with DatFileDataReader, and checks that
 * buildChartDatasets groups the channels into one XY dataset per channel type. The second draws a
 * chart with RuskinDatasetRenderer into an off-screen image and inspects one pixel.
 */
package com.jalrivio.ruskin.charting.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.filereaders.DatFileDataReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The static plot puts each type of channel of a dataset on an axis of its own. */
class RuskinChartPanelTest {

	@BeforeAll
	static void startPlugins() throws Exception {
		Plugins.start();
	}

	@Test
	void channelsOfOneTypeShareADataset(@TempDir Path dir) throws Exception {
		// The header declares 3 channels and 4 samples taken every 10 seconds.
		StringBuilder s = new StringBuilder("RBR XR-420 6.40 012345 Chart test\r\nHost time     14/01/01 01:00:00\r\n"
				+ "Logger time   14/01/01 01:00:00\r\nLogging start 14/01/01 00:00:00\r\nLogging end   14/01/01 01:00:00\r\n"
				+ "Sample period          00:00:10\r\nNumber of channels =  3, number of samples =   4, mode: Logging complete\r\n"
				+ "E03%9.4f\r\n");
		// The unit on the last line of each calibration block follows the column order Temp, Pres,
		// Temp, so two channels share Degrees_C.
		for (String units : new String[] { "Degrees_C", "deciBars", "Degrees_C" }) {
			s.append("Calibration  1: 0.0\r\n                1.0\r\n                0.0\r\n                0.0 " + units + "\r\n");
		}
		s.append("Memory type: Flash\r\n\r\n                             Temp       Pres       Temp\r\n");
		for (int i = 1; i <= 4; i++) {
			// Sample i holds 1i, 2i and 3i in the three columns; for example, i = 4 gives 14.0,
			// 24.0 and 34.0 at 00:00:40.
			s.append("14/01/01 00:00:" + (i * 10) + "    1" + i + ".0000    2" + i + ".0000    3" + i + ".0000\r\n");
		}
		File file = Files.writeString(dir.resolve("logger.dat"), s.toString()).toFile();
		DatFileDataReader reader = new DatFileDataReader(file);
		reader.readData();
		// The reader is closed before its dataset is read.
		reader.close();
		RuskinDataset dataset = reader.getDataset();

		// The panel needs a parent shell, which is disposed as soon as the datasets are built.
		Shell shell = new Shell(Display.getDefault());
		XYDataset[] plotted = new RuskinChartPanel(shell).buildChartDatasets(dataset);
		shell.dispose();

		assertEquals(2, plotted.length);
		assertEquals(2, plotted[0].getSeriesCount());
		assertEquals(1, plotted[1].getSeriesCount());
		// plotted[0] holds both temperature channels; its series 1 is the third column, and item 3
		// is the fourth sample, 34.0.
		assertEquals(34.0, ((XYSeriesCollection) plotted[0]).getSeries(1).getY(3).doubleValue(), 1e-9);
		// plotted[1] holds the pressure channel; item 1 is the second sample, 22.0.
		assertEquals(22.0, plotted[1].getYValue(0, 1), 1e-9);
	}

	/** The samples that fall in the last pixel column of a line are drawn as a vertical stroke over their values. */
	@Test
	void theLastColumnOfALineShowsTheRangeOfItsSamples() {
		XYSeries series = new XYSeries("line");
		series.add(0, 5);
		series.add(5, 5);
		series.add(10, 0);
		// The last three samples share x = 10, with y values 0, 10 and 5, so the last column spans
		// 0 to 10.
		series.add(10, 10);
		series.add(10, 5);
		NumberAxis x = new NumberAxis();
		// The x range runs to 20, so x = 10 lies inside the plot and not on its edge.
		x.setRange(0, 20);
		NumberAxis y = new NumberAxis();
		y.setRange(0, 10);
		RuskinDatasetRenderer renderer = new RuskinDatasetRenderer();
		renderer.setSeriesPaint(0, Color.BLACK);
		JFreeChart chart = new JFreeChart(new XYPlot(new XYSeriesCollection(series), x, y, renderer));
		// Without anti-aliasing, a drawn pixel is exactly black and can be compared by RGB value.
		chart.setAntiAlias(false);
		chart.removeLegend();
		chart.getPlot().setBackgroundPaint(Color.WHITE);
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();
		ChartRenderingInfo info = new ChartRenderingInfo();
		chart.draw(g2, new Rectangle2D.Double(0, 0, 400, 300), info);
		g2.dispose();

		Rectangle2D area = info.getPlotInfo().getDataArea();
		// The pixel column of x = 10 within the data area reported by the rendering info.
		int column = (int) x.valueToJava2D(10, area, chart.getXYPlot().getDomainAxisEdge());
		boolean drawn = false;
		// Three columns around x = 10 are checked to allow for rounding. The row for y = 8 is used
		// because the segment from (5, 5) to (10, 0) never goes above 5, so only the vertical
		// stroke over 0 to 10 can colour it.
		for (int dx = -1; dx <= 1; dx++)
			drawn |= image.getRGB(column + dx, (int) y.valueToJava2D(8, area, chart.getXYPlot().getRangeAxisEdge())) == Color.BLACK.getRGB();
		assertTrue(drawn);
	}
}
