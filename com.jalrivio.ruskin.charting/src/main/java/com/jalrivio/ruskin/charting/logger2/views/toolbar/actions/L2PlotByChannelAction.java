/*
 * Menu entry that replots the chart against one channel type. It switches the panel to channel
 * plot mode. If a data view exists, it turns off the horizontal trace and domain crosshair, hides
 * the view and re-lays out the main composite. It then replots, keeps the legend's visibility as
 * it was, and reports its index to the parent menu.
 */
package com.jalrivio.ruskin.charting.logger2.views.toolbar.actions;

import com.jalrivio.ruskin.charting.logger2.views.L2StaticPlotView;
import com.jalrivio.ruskin.data.dataset.IChannelType;

import org.eclipse.jface.action.Action;

public class L2PlotByChannelAction extends Action {

	protected L2StaticPlotView plotView;
	protected IChannelType channelType;
	protected int actionIndex;
	protected L2PlotByChannelActionMenu parentMenu;

	public L2PlotByChannelAction(L2StaticPlotView plot_view, IChannelType channel_type, int action_index, L2PlotByChannelActionMenu parent_menu) {
		super("", AS_PUSH_BUTTON); //$NON-NLS-1$
		plotView = plot_view;
		channelType = channel_type;
		actionIndex = action_index;
		parentMenu = parent_menu;
	}

	public void run() {
		plotView.getChartPanel().setChannelPlotMode(channelType);
		
		if (plotView.getDataView() != null) {
			plotView.getChartPanel().setHorizontalAxisTrace(false);
			// With the crosshair hidden, side composites turn mouse moves into cursor events
			// again.
			plotView.getChartPanel().getChart().getXYPlot().setDomainCrosshairVisible(false);

			plotView.hideDataView();
			//layout so that data views are properly refreshed
			plotView.getMainComposite().layout(true);
		}
		// keep the legend visibility across the replot
		Boolean isShowLegend = plotView.getChartPanel().isLegendVisible();
		plotView.getChartPanel().plotChannel();
		plotView.getChartPanel().showLegend(isShowLegend);
		parentMenu.actionRan(actionIndex);
	}
}
