/*
 * Answers the scrollable-object queries from the XY plot's primary domain axis (horizontal) and
 * primary range axis (vertical). Visible ranges are read straight from those axes, and whole
 * ranges come from the dataset bounds widened by the axis margins. Shifts and bounds restores
 * change the axes, then fire range-changed events to the parent's listeners.
 */
package com.jalrivio.ruskin.rcp.scrolling.core;

import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;

import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtilities;

/**
 * A subclass of the AbstractScrollableChartPanel which works on the plot's
 * primary domain and range axes.
 */
public class ScrollableChartPanel extends AbstractScrollableChartPanel {
	/**
	 * A generated serialVersionUID
	 */
	private static final long serialVersionUID = -2382275360590036482L;

	/**
	 * Creates a new <code>ScrollableChartPanel</code> panel.
	 * 
	 * @param chart
	 *            the chart (<code>null</code> permitted).
	 * @param c
	 *            the Composite or Panel to handle the events from
	 */
	public ScrollableChartPanel(final JFreeChart chart, final Composite c) {
		super(chart, c);
	}

	// Restores the auto bounds and notifies listeners that both ranges changed
	@Override
	public void restoreAutoBounds() {
		// Fires H_RANGE_CHANGED then V_RANGE_CHANGED; when reached through resetZoom, listeners
		// see these two before its RESET event.
		super.restoreAutoBounds();
		this.fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
		this.fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}

	public Range getVisibleHorRange() {
		return this.getChart().getXYPlot().getDomainAxis().getRange();
	}

	public Range getVisibleVerRange() {
		return this.getChart().getXYPlot().getRangeAxis().getRange();
	}

	public Range getWholeHorRange() {
		ValueAxis axis = this.getChart().getXYPlot().getDomainAxis();
		// Bounds ignore item intervals; when the dataset yields no bounds, 0 to 1 is returned.
		// Otherwise, for example, data 10 to 30 with 5% margins at each end expands by 1 on each
		// side to 9 to 31.
		Range range = DatasetUtilities.findDomainBounds(this.getChart().getXYPlot().getDataset(), false);
		if (range == null)
			return new Range(0, 1);
		return Range.expand(range, axis.getLowerMargin(), axis.getUpperMargin());
	}

	public Range getWholeVerRange() {
		ValueAxis axis = this.getChart().getXYPlot().getRangeAxis();
		Range range = DatasetUtilities.findRangeBounds(this.getChart().getXYPlot().getDataset(), false);
		if (range == null)
			return new Range(0, 1);
		return Range.expand(range, axis.getLowerMargin(), axis.getUpperMargin());
	}

	public void shiftHorRange(double shift) {
		// Both bounds move by the same amount, keeping the width: a shift of 5 on 10 to 30 gives
		// 15 to 35, or 5 to 25 when the axis is inverted.
		int direction = this.isHorRangeInverted() ? -1 : 1;
		ValueAxis domainAxis = this.getChart().getXYPlot().getDomainAxis();
		domainAxis.setRange(domainAxis.getLowerBound() + direction * shift, domainAxis.getUpperBound() + direction * shift);
		this.fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}

	public void shiftVerRange(double shift) {
		// Same as shiftHorRange, but the sign comes from isVerRangeInverted, which reports the
		// opposite of the range axis's own inverted flag.
		int direction = this.isVerRangeInverted() ? -1 : 1;
		ValueAxis rangeAxis = this.getChart().getXYPlot().getRangeAxis();
		rangeAxis.setRange(rangeAxis.getLowerBound() + direction * shift, rangeAxis.getUpperBound() + direction * shift);
		this.fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}

	public boolean isHorRangeInverted() {
		return this.getChart().getXYPlot().getDomainAxis().isInverted();
	}

	public boolean isVerRangeInverted() {
		return !this.getChart().getXYPlot().getRangeAxis().isInverted();
	}

	public void enablePanMode() {
	}

	public void enableZoomMode() {
	}
}
