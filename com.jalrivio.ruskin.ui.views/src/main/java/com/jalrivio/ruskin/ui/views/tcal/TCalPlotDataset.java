/*
 * Opens a new TCalStaticPlotView for a dataset, passes it the calibration points and sample size,
 * and blocks the calling thread until the chart reports that drawing has finished. run() registers
 * a JFreeChart progress listener on the view's chart panel. Its DRAWING_FINISHED event sets the
 * inherited done flag, which the polling loop checks every 250 ms. A failure to open the view or
 * an interrupt also sets the flag so the loop ends, and the listener is removed afterwards.
 */
package com.jalrivio.ruskin.ui.views.tcal;

import com.jalrivio.ruskin.charting.views.StaticPlotView;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.navigator.controller.PlotDataset;

import org.apache.log4j.Logger;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.event.ChartProgressListener;

public class TCalPlotDataset extends PlotDataset {

	private static Logger debugLogger = Logger.getLogger("ruskin.client");

	protected Integer[] calibrationPoints;
	protected Integer stdSampleSize;


	public TCalPlotDataset(IWorkbenchWindow window, IDataset dataset, boolean focus, Integer[] calibrationPoints, Integer stdSampleSize) {

		super(window, dataset, focus);
		this.calibrationPoints = calibrationPoints;
		this.stdSampleSize = stdSampleSize;

	}

	/**
	 * Calls out view plot handler class to plot dataset
	 */
	@Override
	public void run() {
		StaticPlotView view;
		// Each call takes the next shared instance number as the secondary id, so every plot opens
		// as a separate view instead of reusing an existing one.
		final String viewId = Integer.toString(StaticPlotView.instanceNum++);
		
		ChartProgressListener progressListener = new  ChartProgressListener() {

			public void chartProgress(ChartProgressEvent event) {
				switch(event.getType()) {

				case  ChartProgressEvent.DRAWING_STARTED : {
					debugLogger.debug("PLOTDATASET: chart drawing started");
					break;
				}
				case  ChartProgressEvent.DRAWING_FINISHED : {
					debugLogger.debug("PLOTDATASET: drawing completed successfully");
					TCalPlotDataset.this.setDone(true);
					break;
				}

				} // switch
			}
		};
		
		try {
			view = (StaticPlotView) window.getActivePage().showView("TCalStaticPlotView", viewId,
					focus ? IWorkbenchPage.VIEW_ACTIVATE : IWorkbenchPage.VIEW_CREATE);
			view.setName(dataset.getFilenamePlain());
			view.setSecondaryViewId(viewId);
			view.getChartPanel().addChartProgressListener(progressListener);
			debugLogger.debug("ADDED Progress listener");
			view.setCalibrationPoints(this.calibrationPoints);
			view.setStdSampleSize(stdSampleSize);
			/* pass the plot handler instance a ref to dataset */
			view.setDataset((RuskinDataset) dataset);
		} catch (PartInitException e) {
			debugLogger.error(e.getMessage());			
			view = null;
			e.printStackTrace();
			// Marks done so the wait loop below exits at once when no view could be opened.
			setDone(true);
		}

		/* Wait for async charting to complete */
		while(!isDone()) {
			debugLogger.debug("waiting 250ms for charting to complete...");
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				debugLogger.error(e.getMessage());
				// Restores the interrupt status and ends the wait instead of sleeping again.
				Thread.currentThread().interrupt();
				setDone(true);
			}
		}

		// view is null only after a PartInitException, and in that case no listener was ever
		// added.
		if(view != null) view.getChartPanel().removeChartProgressListener(progressListener);


	}

}
