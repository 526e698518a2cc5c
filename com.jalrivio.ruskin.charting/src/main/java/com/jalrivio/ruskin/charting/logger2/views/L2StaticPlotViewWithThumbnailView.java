/*
 * Extends the static logger2 plot view with a thumbnail chart, built after the main chart on the
 * same parent composite, and adds the same plot-by-channel toolbar menu. It keeps its own
 * secondaryViewId field, used by its overriding getter and setter. It repeats the parent's adapter
 * lookup, selected-index, trace-line and annotation forwarding unchanged.
 */
package com.jalrivio.ruskin.charting.logger2.views;

import com.jalrivio.ruskin.charting.logger2.views.toolbar.actions.L2PlotByChannelActionMenu;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.IStaticPlotView;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.plot.XYPlot;

public class L2StaticPlotViewWithThumbnailView extends L2StaticPlotView
		implements IStaticPlotView {

	public static final String ID = "L2StaticPlotViewWithThumbnailView"; // $NON-NLS-1$

	/**
	 * This field is separate from the parent's private field of the same name, and the overriding
	 * accessors below read and write only this one.
	 */
	private String secondaryViewId;

	public L2StaticPlotViewWithThumbnailView() {
		isLive = false;
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		// The main part control is created first and the thumbnail second, both on the same parent
		// composite.
		super.createThumbnailPartControl(parent);
	}

	@Override
	protected void createMoreActions() {
		IToolBarManager toolBarManager = getViewSite().getActionBars()
				.getToolBarManager();

		plotByChannelAction = new L2PlotByChannelActionMenu(this);
		toolBarManager.add(plotByChannelAction);
	}

	@Override
	public String getSecondaryViewId() {
		return secondaryViewId;
	}

	@Override
	public void setSecondaryViewId(String secondaryViewId) {
		this.secondaryViewId = secondaryViewId;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {

		// The lookup tries the dataset first, then the chart panel, then the platform adapter
		// manager; a null dataset or panel never matches.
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

	/**
	 * Returns the currently selected data point of the chart panel, or -1 if
	 * there is none.
	 */
	@Override
	public int getSelectedSampleIndex() {

		if (getChartPanel() == null)
			return -1;
		else if (getChartPanel().getVerticalTraceLineItem() != null)
			return (int) getChartPanel().getVerticalTraceLineItem();
		return -1;
	}

	@Override
	public XYPlot getXYPlot() {

		return getChartPanel().getChart().getXYPlot();
	}

	@Override
	public void updateSampleIndex(int index) {

		// Moves the trace line, then calls update() so the new position is drawn.
		getChartPanel().setVerticalTraceLineItem(index);
		getChartPanel().update();
	}

	@Override
	public void addDBAnnotations(IDataset currentDataset) {

		getChartPanel().addDBAnnotations(currentDataset);
	}
}
