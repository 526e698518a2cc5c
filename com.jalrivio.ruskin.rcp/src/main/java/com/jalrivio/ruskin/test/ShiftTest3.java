/*
 * Opens an SWT window that shows every measured channel of a data file as a time series chart,
 * with a horizontal slider below it that pans the time axis. main must create the static shell
 * before it constructs ShiftTest3, because the constructor makes the shell the parent of the chart
 * and the slider. Two listeners keep the slider and chart in step: moving the slider sets the
 * visible time window, and any chart change writes the axis lower bound back into the slider.
 */
package com.jalrivio.ruskin.test;

import com.jalrivio.ruskin.data.filereaders.AbstractRBRFileDataReader;
import com.jalrivio.ruskin.data.filereaders.DatFileDataReader;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.ChartChangeEvent;
import org.jfree.chart.event.ChartChangeListener;
import org.jfree.experimental.chart.swt.ChartComposite;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class ShiftTest3 {
	private static Shell shell;

	private static ChartCompositeShiftController controller;
	private static long min;
	private static long max;
	private Slider hSlider;

	
	
	
	public ShiftTest3() throws Exception {
		File f = new File("/Users/someuser/code/ruskin/legacydata/012343_TGR2050.dat");
		AbstractRBRFileDataReader converter = new DatFileDataReader(f); 
		// readData has to run before getDataset is queried, because the channels are read from the
		// dataset that call fills.
		converter.readData();
		
		XYSeriesCollection dataset = new XYSeriesCollection();
		// Each measured channel is cast to XYSeries, so the reader's channels must be XYSeries
		// instances for this loop to work.
		for (int i = 0; i < converter.getDataset().getMeasuredChannelCount(); i++)
			dataset.addSeries((XYSeries) converter.getDataset().getMeasuredChannel(i));
		
		
		
		final JFreeChart chart = ChartFactory.createTimeSeriesChart("", "Time", "Y axis", dataset, false, false, false);

		// These bounds are read once from the auto-ranged domain axis, before any panning, and
		// then stay fixed as the origin and span that the slider uses.
		min = (long) chart.getXYPlot().getDomainAxis().getLowerBound();
		max = (long) chart.getXYPlot().getDomainAxis().getUpperBound();
		
		
		GridData data  = new GridData(GridData.FILL, GridData.FILL, true, true);
		final ChartComposite panel = new ChartComposite(shell, SWT.NONE, null, true);

		panel.setChart(chart);
		panel.setLayoutData(data);
		
		controller = new ChartCompositeShiftController(panel);
		panel.addKeyListener (new KeyListener() {
			public void keyPressed (KeyEvent e) {
				controller.keyPressed(e);
			}
			public void keyReleased (KeyEvent e) {

			}});
		
		hSlider = new Slider(shell, SWT.HORIZONTAL);
		hSlider.setToolTipText("control chart panning");

        hSlider.setMinimum(1); 
        // The slider holds an offset from min, and the span is cast to int, so it must fit in an
        // int. The increment is a tenth of the span: a span of 1000 gives an increment of 100.
        hSlider.setMaximum((int) (max - min));
        hSlider.setIncrement((int) (max - min)/10);

 		GridData gridData  = new GridData(GridData.FILL, GridData.FILL, true, false);
		hSlider.setLayoutData(gridData);
		
		//add listener to handle changes to the scrollbar
		hSlider.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event arg0) {
				final ValueAxis axis = panel.getChart().getXYPlot().getDomainAxis();
				// The visible window is one increment wide and starts at the slider offset. With
				// min 5000, a selection of 300 and an increment of 100, the axis shows 5300 to
				// 5400.
				axis.setRange(min + hSlider.getSelection(), min + hSlider.getSelection() + hSlider.getIncrement());
				panel.forceRedraw();
			}});
		
		//add listener to handle changes made directly on the chart
		panel.getChart().addChangeListener(new ChartChangeListener() {
			public void chartChanged (ChartChangeEvent arg0) {
				final ValueAxis axis = panel.getChart().getXYPlot().getDomainAxis();
				// This converts the axis lower bound back into a slider offset, so a zoom or pan
				// made on the chart moves the thumb. Setting the range from the slider also fires
				// this listener.
				hSlider.setSelection((int) (axis.getLowerBound() - min));
			}});
	}


	public static void main (String [] args) throws Exception {
		BasicConfigurator.configure();

		Display display = new Display ();
		shell = new Shell (display);
		
		shell.setSize(600,300);
		shell.setLayout(new GridLayout(1,false));
		
		shell.setText("JFreeChart panning test with a ruskin data file");
		
		new ShiftTest3();
		
		shell.open();
		
		while (!shell.isDisposed ()) {
			if (!display.readAndDispatch ()) display.sleep ();
		}

	}
}
