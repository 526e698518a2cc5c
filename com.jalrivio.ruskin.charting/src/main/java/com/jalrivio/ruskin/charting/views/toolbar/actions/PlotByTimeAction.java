/*
 * Menu entry that puts the static plot view back into time-based plotting and replots. It keeps
 * the legend's visibility, turns the horizontal axis trace back on and shows the data view,
 * undoing what a channel entry turned off.
 */
package com.jalrivio.ruskin.charting.views.toolbar.actions;

import com.jalrivio.ruskin.charting.views.StaticPlotView;

import org.eclipse.jface.action.Action;

public class PlotByTimeAction extends Action {

	protected StaticPlotView plotView;
	protected int actionIndex;
	protected PlotByChannelActionMenu parentMenu;
	
	public PlotByTimeAction(StaticPlotView plotView, PlotByChannelActionMenu parentMenu) {
		super("Time", Action.AS_PUSH_BUTTON);
		this.plotView = plotView;
		// Index 0 matches the slot PlotByChannelActionMenu leaves free, since channel entries
		// start at 1.
		actionIndex = 0;
		this.parentMenu = parentMenu;
	}
	
	public void run() {
		plotView.getChartPanel().setTimePlotMode();
		plotView.getChartPanel().plotTime();

		Boolean legendState = plotView.getChartPanel().isLegendVisible();
		plotView.getChartPanel().showLegend(legendState);
		
		plotView.getChartPanel().setHorizontalAxisTrace(true);
		plotView.showDataView();
		
		parentMenu.actionRan(actionIndex);
	}
}
