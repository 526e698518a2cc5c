/*
 * Provides a non-live logger2 plot view that adds a plot-by-channel toolbar menu and forwards
 * selection, trace-line, annotation, raw-channel, statistics and calibration-point calls to its
 * chart panel. The IStaticPlotView setters for salinity, conductivity, temperature and averaging
 * do nothing here, and getAveragingTime returns null. getAdapter answers with the dataset or the
 * chart panel before falling back to the platform adapter manager.
 */
package com.jalrivio.ruskin.charting.logger2.views;

import com.jalrivio.ruskin.charting.logger2.views.toolbar.actions.L2PlotByChannelActionMenu;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.IStaticPlotView;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.plot.XYPlot;

public class L2StaticPlotView extends L2AbstractPlotView implements
		IStaticPlotView {

	public static final String ID = "L2StaticPlotView"; // $NON-NLS-1$

	private String secondaryViewId;

	public L2StaticPlotView() {
		isLive = false;
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
	}

	@Override
	protected void createMoreActions() {
		IToolBarManager toolBarManager = getViewSite().getActionBars()
				.getToolBarManager();

		plotByChannelAction = new L2PlotByChannelActionMenu(this);
		toolBarManager.add(plotByChannelAction);
	}

	public String getSecondaryViewId() {
		return secondaryViewId;
	}

	public void setSecondaryViewId(String secondaryViewId) {
		this.secondaryViewId = secondaryViewId;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {

		// The dataset is tested first, so a class matching both the dataset and the panel returns
		// the dataset; a null dataset or panel never matches because isInstance(null) is false.
		if (adapter.isInstance(getDataset())) {
			return getDataset();
		}

		if (adapter.isInstance(getChartPanel())) {
			return getChartPanel();
		}

		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	@Override
	public void setSalinityValue(Double salinityValue) {
	}

	@Override
	public void setAveragingTime(Integer averagingTime) {
	}

	@Override
	public Integer getAveragingTime() {
		return null;
	}

	@Override
	public void setSampleConductivity(Double sampleConductivity) {
	}

	@Override
	public void setStandardConductivity(Double userStandardConductivity) {
	}

	@Override
	public void setStandardDeviationOfSalinity(
			Double userSalinityStandardDeviation) {
	}

	@Override
	public void setTemperatureValue(Double temperature) {
	}

	@Override
	public void setRawSampleConductivity(Double rawSampleConductivity) {
	}

	@Override
	public void setRawStandardConductivity(Double rawStandardConductivity) {
	}

	public int getSelectedSampleIndex() {

		// Returns -1 when there is no chart panel or no trace-line item; otherwise the item is
		// cast to an int sample index.
		if (getChartPanel() == null)
			return -1;
		else if (getChartPanel().getVerticalTraceLineItem() != null)
			return (int) getChartPanel().getVerticalTraceLineItem();
		return -1;
	}

	public XYPlot getXYPlot() {

		return getChartPanel().getChart().getXYPlot();
	}

	public void updateSampleIndex(int index) {

		// The trace line is moved first, and update() is called afterwards so the new position is
		// drawn.
		getChartPanel().setVerticalTraceLineItem(index);
		getChartPanel().update();
	}

	public void addDBAnnotations(IDataset currentDataset) {

		getChartPanel().addDBAnnotations(currentDataset);
	}

	public boolean areRawChannelsDisplayed() {
		return this.getChartPanel().isRawChannels();
	}

	public boolean areStatisticsEnabled() {
		return this.getChartPanel().isDrawAvgEnabled();
	}

	public int getStatisticsSampleSize() {
		return this.getChartPanel().getNStat();
	}

	public boolean isChannelPlotMode() {
		return this.getChartPanel().isChannelPlotMode();
	}

	public void showOnlyChannel(int channelNum) {
		this.getChartPanel().showOnlyChannel(channelNum);
	}

	public void showOnlyChannelType(IChannelType iChannelType) {
		this.getChartPanel().showOnlyChannelType(iChannelType);
	}

	@Override
	public void setCalibrationPoints(Integer[] points) {
		// After the points are stored, a CURSOR display-change event is fired and then the panel
		// is forced to redraw.
		this.getChartPanel().setCalibrationPoints(points);
		this.getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
		this.getChartPanel().forceRedraw();
	}
}
