/*
 * Opens a new plot view for one dataset and blocks the running thread until the chart has drawn.
 * run attaches a progress listener, hands the dataset to the view, and then polls the done flag
 * every 250 ms. The listener sets the flag when JFreeChart reports that drawing has finished. The
 * flag starts true, so the caller must call setDone(false) before run, or the wait loop is
 * skipped.
 */
package com.jalrivio.ruskin.navigator.controller;

import com.jalrivio.ruskin.charting.views.StaticPlotView;
import com.jalrivio.ruskin.data.dataset.IDataset;

import org.apache.log4j.Logger;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.event.ChartProgressListener;

public class PlotDataset implements Runnable
{
	private static Logger debugLogger = Logger.getLogger("ruskin.client");
	protected final IWorkbenchWindow window;
    protected final IDataset dataset;
    protected boolean done = true;
    protected boolean focus;
    
    public PlotDataset(IWorkbenchWindow window, IDataset dataset, boolean focus)
    {
        this.window = window;
        this.dataset = dataset;        
        this.focus = focus;
    }
    
    public boolean isDone()
    {
    	return done;
    }
    
    public void setDone(boolean value)
    {
    	done = value;
    }
    
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		StaticPlotView view;
		
		// Each run takes the next value of the shared counter as the secondary id, so every call
		// opens a separate view instance; for example, a counter of 3 gives id "3" and leaves the
		// counter at 4.
		String viewId = Integer.toString(StaticPlotView.instanceNum++);
		
        final ChartProgressListener listener = new ChartProgressListener()
        {
            public void chartProgress(ChartProgressEvent event)
            {
            	switch (event.getType())
            	{
        			case ChartProgressEvent.DRAWING_STARTED:
        				debugLogger.debug("PLOTDATASET: chart drawing started");
        				break;
        			
        			case ChartProgressEvent.DRAWING_FINISHED:
        				debugLogger.debug("PLOTDATASET: drawing completed successfully");
        				setDone(true);
        				break;
        				
        			default:
        				break;
            	}
            }
        };

		try
        {
			// With focus the view is activated; otherwise it is only created, so the current part
			// keeps focus.
			view = (StaticPlotView) window.getActivePage().showView("StaticPlotView", viewId, focus ? IWorkbenchPage.VIEW_ACTIVATE : IWorkbenchPage.VIEW_CREATE);
			view.setName(dataset.getFilenamePlain());
			view.setSecondaryViewId(viewId);
			// The listener must be attached before setDataset so that the drawing events that call
			// starts are not missed.
			view.getChartPanel().addChartProgressListener(listener);
			debugLogger.debug("ADDED Progress listener");
			view.setDataset(dataset); // this causes a chart to be generated, which triggers the chartProgressListener
        }
        catch (PartInitException e)
        {
        	debugLogger.error(e.getMessage());
        	view = null;
        	e.printStackTrace();
        	// With no view there will be no chart, so marking done here keeps the wait loop from
        	// running forever.
        	setDone(true);
        }

        // we have kicked off the generation of a chart, now we wait here until the chart has finished generating        
        while (!isDone())
        {
        	debugLogger.debug("waiting 250ms for charting to complete...");
        	
        	try
            {
            	Thread.sleep(250);
            }
            catch (InterruptedException e)
            {
            	debugLogger.error(e.getMessage());
            	// The interrupt status is restored and the wait ends instead of going back to
            	// sleep.
            	Thread.currentThread().interrupt();
            	setDone(true);
            }
        }
        
        // now we free up resources
        if (view != null)
        	view.getChartPanel().removeChartProgressListener(listener);
	}

}
