/*
 * Opens a static plot view for one dataset and blocks the calling thread until the chart reports
 * that it has finished drawing. The chart listener's DRAWING_FINISHED case sets the shared done
 * flag, and the 250 ms polling loop in run checks that flag; the listener is removed when the wait
 * ends.
 */
package com.jalrivio.ruskin.views.L2;

import com.jalrivio.ruskin.charting.logger2.views.L2StaticPlotView;
import com.jalrivio.ruskin.charting.views.StaticPlotView;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;

import org.apache.log4j.Logger;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.event.ChartProgressListener;

public class L2PlotDataset implements Runnable {


	private static Logger debugLogger = Logger.getLogger("ruskin.client");

	protected final IWorkbenchWindow window;
	protected final IDataset dataset;
	/**
	 * Starts true, so run returns without waiting unless setDone(false) is called before it.
	 */
	protected boolean done = true;
	protected boolean focus;
	
	public L2PlotDataset(IWorkbenchWindow window, IDataset dataset, boolean sFocus) {
		this.window = window;
		this.dataset = dataset;
		this.focus = sFocus;
	}
	
	public boolean isDone() {
		return done;
	}
	
	public void setDone(final boolean sDone) {
		this.done = sDone;
	}
	

	public void run() {
		
		L2StaticPlotView sv;
		// A new secondary id on every run makes showView open a separate view instance instead of
		// reusing one.
		String staticViewId = Integer.toString(StaticPlotView.instanceNum++);
				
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
			
			L2Dataset ds = null;
			if (dataset instanceof L2Dataset) {
				ds = (L2Dataset)dataset;
			}
			
			Integer sizeOfDataToLoad = Activator.getDefault().getPreferenceStore().getInt("SIZE_OF_DATA_TO_LOAD");

			// The limit is a double: a load size of 100000 gives 110000.0, so 110000 samples take
			// the plain view and 110001 take the thumbnail view.
			if ((ds != null) 
					&& (ds.getThumbnailDataset() != null) 
					&& ds.getThumbnailDataset().getNSamples() > 0
					&& (sizeOfDataToLoad + sizeOfDataToLoad * 0.1) < ds.getNSamples()) {
				// use the thumbnail view when a thumbnail exists and the data exceeds 110% of the load size
				sv = (L2StaticPlotView) window.getActivePage().showView("L2StaticPlotViewWithThumbnailView", staticViewId, (focus ? IWorkbenchPage.VIEW_ACTIVATE : IWorkbenchPage.VIEW_CREATE));
			}
			else {
				sv = (L2StaticPlotView) window.getActivePage().showView("L2StaticPlotView", staticViewId, (focus ? IWorkbenchPage.VIEW_ACTIVATE : IWorkbenchPage.VIEW_CREATE));
			}
		
			sv.setName(dataset.getFilenamePlain());
			sv.setSecondaryViewId(staticViewId);			
			// The listener is attached before setDataset, so a drawing that finishes during that
			// call still ends the wait below.
			sv.getChartPanel().addChartProgressListener(cpl);
			debugLogger.debug("ADDED Progress listener");
			
			// link static view to ds
			if (dataset instanceof L2Dataset) {
				ds.setPlotView(sv);
			}
			
			sv.setDataset(dataset);
		} 
		catch (PartInitException e) {
			debugLogger.error(e.getMessage());
			// When showView fails, sv was never assigned, and marking done skips the wait loop.
			sv = null;
			e.printStackTrace();
			setDone(true);
		}

		while (!isDone()) {
			debugLogger.debug("waiting 250ms for charting to complete...");
			try {
				Thread.sleep(250);
			} 
			catch (InterruptedException e) {
				debugLogger.error(e.getMessage());
				// Restores the interrupt status and ends the wait instead of sleeping again.
				Thread.currentThread().interrupt();
				setDone(true);
			}
		}

		if (sv != null) {
			// Stops later redraws of this view from changing done.
			sv.getChartPanel().removeChartProgressListener(cpl);
		}
	}		
}
