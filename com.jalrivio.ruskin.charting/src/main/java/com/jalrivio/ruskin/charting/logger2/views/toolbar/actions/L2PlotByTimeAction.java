/*
 * Menu entry that returns the chart to plotting against time. It sets time plot mode, replots,
 * reapplies the current legend visibility and turns the horizontal trace back on. It then shows
 * the data view and reports index 0 to the parent menu.
 */
package com.jalrivio.ruskin.charting.logger2.views.toolbar.actions;

import com.jalrivio.ruskin.charting.logger2.views.L2StaticPlotView;

import org.eclipse.jface.action.Action;

public class L2PlotByTimeAction extends Action {

	protected L2StaticPlotView plotView;
	protected int actionIndex;
	protected L2PlotByChannelActionMenu parentMenu;

	public L2PlotByTimeAction(L2StaticPlotView plot_view, L2PlotByChannelActionMenu parent_menu) {
		super("Time", AS_PUSH_BUTTON); //$NON-NLS-1$
		plotView = plot_view;
		actionIndex = 0;
		parentMenu = parent_menu;
	}

	public void run() {
		plotView.getChartPanel().setTimePlotMode();
		plotView.getChartPanel().plotTime();
		Boolean isShowLegend = plotView.getChartPanel().isLegendVisible();
		plotView.getChartPanel().showLegend(isShowLegend);
		plotView.getChartPanel().setHorizontalAxisTrace(true);
		plotView.showDataView();
		parentMenu.actionRan(actionIndex);
	}
}
