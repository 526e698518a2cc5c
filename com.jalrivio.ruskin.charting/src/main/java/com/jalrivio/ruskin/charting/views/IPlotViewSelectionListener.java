package com.jalrivio.ruskin.charting.views;

import org.eclipse.ui.IViewPart;

/**
 * Callback for when a plot view becomes the selected one.
 */
public interface IPlotViewSelectionListener {
	/**
	 * The given plot view has been selected.
	 * @param plotView
	 */
	public void plotViewSelected(IViewPart plotView);
	
}
