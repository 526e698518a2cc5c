/*
 * Opens a temperature-calibration plot view for one dataset and waits until its chart reports a
 * finished drawing. It uses the same done flag and 250 ms polling as the parent's run, which this
 * override replaces. Calibration points and the standard sample size are handed to the view before
 * the dataset, and the dataset is not linked back to the view.
 */
package com.jalrivio.ruskin.views.L2;

import com.jalrivio.ruskin.charting.logger2.views.L2StaticPlotView;
import com.jalrivio.ruskin.data.dataset.IDataset;

import org.apache.log4j.Logger;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.event.ChartProgressListener;

public class L2TCalPlotDataset extends L2PlotDataset {


	private static Logger debugLogger = Logger.getLogger("ruskin.client");
	protected Integer[] calibrationPoints;
	protected Integer stdSampleSize;

	public L2TCalPlotDataset(IWorkbenchWindow window, IDataset dataset, boolean sFocus, Integer[] calibrationPoints, Integer stdSampleSize) {
		super(window, dataset, sFocus);

		this.calibrationPoints = calibrationPoints;
		this.stdSampleSize = stdSampleSize;
	}
	

	@Override
	public void run() {
		
		L2StaticPlotView sv;
		// Each run takes a new secondary id from L2StaticPlotView.instanceNum, so repeated calls
		// open separate view instances.
		String staticViewId = Integer.toString(L2StaticPlotView.instanceNum++);
				
		// listener for view
		ChartProgressListener cpl = new ChartProgressListener() {

			@Override
			public void chartProgress(ChartProgressEvent event) {

				switch (event.getType()) {
					case ChartProgressEvent.DRAWING_STARTED:
						debugLogger.debug("PLOTDATASET: chart drawing started");
						break;
					case ChartProgressEvent.DRAWING_FINISHED:
						debugLogger.debug("PLOTDATASET: drawing completed successfully");
						setDone(true);
						break;
				}
			}
		};		
		
		try {
			// There is no thumbnail choice here: every dataset goes to the same view id.
			sv = (L2StaticPlotView) window.getActivePage().showView("L2TCalStaticPlotView", staticViewId, (focus ? IWorkbenchPage.VIEW_ACTIVATE : IWorkbenchPage.VIEW_CREATE));

			sv.setName(dataset.getFilenamePlain());
			sv.setSecondaryViewId(staticViewId);			
			sv.getChartPanel().addChartProgressListener(cpl);
			debugLogger.debug("ADDED Progress listener");
			
			// These are set before setDataset, so they are in place when the view receives the
			// dataset.
			sv.setCalibrationPoints(calibrationPoints);
			sv.setStdSampleSize(stdSampleSize);
			
			sv.setDataset(dataset);
		} 
		catch (PartInitException e) {
			debugLogger.error(e.getMessage());
			sv = null;
			e.printStackTrace();
			setDone(true);
		}

		// As in the parent, this waits only if done was set to false before run.
		while (!isDone()) {
			debugLogger.debug("waiting 250ms for charting to complete...");
			try {
				Thread.sleep(250);
			} 
			catch (InterruptedException e) {
				debugLogger.error(e.getMessage());
				Thread.currentThread().interrupt();
				setDone(true);
			}
		}

		if (sv != null) {
			sv.getChartPanel().removeChartProgressListener(cpl);
		}
	}		
}
