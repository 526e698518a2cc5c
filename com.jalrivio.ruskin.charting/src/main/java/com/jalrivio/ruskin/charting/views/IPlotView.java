/*
 * Lets callers rename a plot view and read the dataset it shows.
 */
package com.jalrivio.ruskin.charting.views;

import com.jalrivio.ruskin.data.dataset.IDataset;

public interface IPlotView {
	public void setName(String name);
	public IDataset getDataset();
}
