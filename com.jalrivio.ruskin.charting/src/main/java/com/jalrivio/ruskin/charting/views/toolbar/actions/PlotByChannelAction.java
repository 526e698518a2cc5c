/*
 * Menu entry that switches the static plot view to plotting against one channel type. When a data
 * view is present, it first turns off the horizontal axis trace and the domain crosshair and hides
 * that view. It then replots, restores the legend visibility the chart had before, and reports its
 * index to the menu that created it.
 */
package com.jalrivio.ruskin.charting.views.toolbar.actions;

import com.jalrivio.ruskin.charting.views.StaticPlotView;
import com.jalrivio.ruskin.data.dataset.IChannelType;

import org.eclipse.jface.action.Action;

public class PlotByChannelAction extends Action {

	protected StaticPlotView plotView;
	protected IChannelType channelType;
	protected int actionIndex;
	protected PlotByChannelActionMenu parentMenu;
	
	public PlotByChannelAction(StaticPlotView plotView, IChannelType channelType, int actionIndex, PlotByChannelActionMenu parentMenu) {
		// The text is set by the menu that creates the action.
		super("", Action.AS_PUSH_BUTTON);
		this.plotView = plotView;
		this.channelType = channelType;
		this.actionIndex = actionIndex;
		this.parentMenu = parentMenu;
	}
	
	public void run() {
		plotView.getChartPanel().setChannelPlotMode(channelType);
		// The axis trace, crosshair and data view belong to time mode, so they are switched off
		// only when the view currently has one.
		if(plotView.getDataView() != null) {
			plotView.getChartPanel().setHorizontalAxisTrace(false);
			plotView.getChartPanel().getChart().getXYPlot().setDomainCrosshairVisible(false);
			plotView.hideDataView();
			plotView.getMainComposite().layout(true);
		}
		// Read before plotChannel and reapplied after it, so the legend ends with the visibility
		// it had before the replot.
		Boolean legendState = plotView.getChartPanel().isLegendVisible();
		plotView.getChartPanel().plotChannel();
		plotView.getChartPanel().showLegend(legendState);
		parentMenu.actionRan(actionIndex);
	}
}
