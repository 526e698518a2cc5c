/*
 * Shows a chart of a stored, non-live dataset as an Eclipse view, adding a plot-by-channel menu to
 * the view toolbar. Most methods pass queries and commands straight to the chart panel held by the
 * base view, so they require that panel to exist; only getSelectedSampleIndex checks for it. The
 * salinity, conductivity, temperature and averaging setters of the view interface do nothing here,
 * and getAveragingTime always returns null.
 */
package com.jalrivio.ruskin.charting.views;

import com.jalrivio.ruskin.charting.views.toolbar.actions.PlotByChannelActionMenu;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.IStaticPlotView;
import com.jalrivio.ruskin.ui.charting.l10n.Messages;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.plot.XYPlot;

public class StaticPlotView extends AbstractPlotView implements IStaticPlotView
{

    private static final String WAVE_BURST = Messages.StaticPlotView_WAVE_BURST;

	public static final String ID = "StaticPlotView"; //$NON-NLS-1$

    private String secondaryViewId;

    protected RuskinChartPanel thumbnailPanel;

    public StaticPlotView()
    {
        // Marks the base view as static rather than live before any controls are created.
        isLive=false;
    }

    public void createPartControl(Composite parent)
    {
        super.createPartControl(parent);
    }//createPartControl

    protected void createMoreActions()
    {
        IToolBarManager toolbar = this.getViewSite().getActionBars().getToolBarManager();

        // The menu receives this view so its actions can act on this view's plot.
        plotByChannelAction = new PlotByChannelActionMenu(this);
        toolbar.add(plotByChannelAction);
    }//createMoreActions

    public String getSecondaryViewId()
    {
        return this.secondaryViewId;
    }//getSecondaryViewId

    public void setSecondaryViewId(String secondaryViewId)
    {
        this.secondaryViewId = secondaryViewId;
    }//setSecondaryViewId

    public Object getAdapter(Class adapter)
    {
        // Tried in order dataset, chart panel, platform adapter manager; isInstance is false for
        // null, so a missing dataset or panel falls through to the next choice.
        if (adapter.isInstance(this.getDataset()))
            return this.getDataset();
        else if (adapter.isInstance(this.getChartPanel()))
            return this.getChartPanel();
        else
            return Platform.getAdapterManager().getAdapter(this, adapter);
    }//getAdapter

    /**
     * This setter and the ones below through setRawStandardConductivity accept values from the
     * interface but ignore them.
     */
    public void setSalinityValue(Double salinity) {
	}

    public void setAveragingTime(Integer averaging) {
	}

    /**
     * Returns null rather than a number, so callers must handle an absent averaging time.
     */
    public Integer getAveragingTime() {
    	return null;
    }

    public void setSampleConductivity(Double conductivity) {
	}

    public void setStandardConductivity(Double conductivity) {
	}

	public void setStandardDeviationOfSalinity(Double stdDev) {
	}

	public void setTemperatureValue(Double temperature) {
	}

	public void setRawSampleConductivity(Double rawSampleConductivity)
	{
	}

	public void setRawStandardConductivity(Double rawStandardConductivity) 
	{
	}

	
    public int getSelectedSampleIndex() 
    {
    	// -1 stands for no selection, both without a chart panel and without a trace line.
    	if (getChartPanel()==null) return -1;
    	
    	if (getChartPanel().getVerticalTraceLineItem()!=null)
    	{
    		return getChartPanel().getVerticalTraceLineItem();
    	}
        return -1;
    }

	public XYPlot getXYPlot()
	{
		return getChartPanel().getChart().getXYPlot();
	}

	public void updateSampleIndex(int samp) 
	{
        // The panel is updated after moving the trace line so the new sample position is redrawn.
        getChartPanel().setVerticalTraceLineItem(samp);
        getChartPanel().update();
	}//updateSampleIndex

	public void addDBAnnotations(IDataset dataset)
	{
		getChartPanel().addDBAnnotations(dataset);
	}

	public boolean areRawChannelsDisplayed() {
		return getChartPanel().isRawChannels();
	}

	public boolean areStatisticsEnabled() {
		return getChartPanel().isDrawAvgEnabled();
	}

	public int getStatisticsSampleSize() {
		return getChartPanel().getNStat();
	}

	public boolean isChannelPlotMode() {
		return getChartPanel().isChannelPlotMode();
	}

	public void showOnlyChannel(int channelId) {
		getChartPanel().showOnlyChannel(channelId);
	}

	public void showOnlyChannelType(IChannelType ctype) {
		getChartPanel().showOnlyChannelType(ctype);
	}

	public void setCalibrationPoints(Integer[] points) {
		getChartPanel().setCalibrationPoints(points);
	}
	
}//StaticPlotView
