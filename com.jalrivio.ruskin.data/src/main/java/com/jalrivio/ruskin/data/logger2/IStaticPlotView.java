/*
 * Declares what a static plot view exposes to data code: the selected sample and statistics
 * settings, display mode queries, channel filtering, calibration points, annotations, and the
 * underlying JFreeChart XYPlot.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;

import org.jfree.chart.plot.XYPlot;

public interface IStaticPlotView {

	public int getSelectedSampleIndex();

	public boolean areStatisticsEnabled();

	public int getStatisticsSampleSize();

	public boolean areRawChannelsDisplayed();

	public boolean isChannelPlotMode();

	public void showOnlyChannel(int cindex);

	public void showOnlyChannelType(IChannelType ctype);

	public void setCalibrationPoints(Integer[] points);

	public XYPlot getXYPlot();

	public void updateSampleIndex(int sampleIndex);
	
	public void addDBAnnotations(IDataset dataset);

}
