package com.jalrivio.ruskin.rcp.scrolling.core;

import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;

// This class is a skeleton for the scrollable panel - it provides the listener
// adding/removing/firing as well as the axes getters and zooming operations.
/**
 * Implementation of @link{IScrollableObject} based on
 * @link{org.jfree.chart.ChartPanel}.
 */
public abstract class AbstractScrollableChartPanel extends ChartPanel implements IScrollableObject {

	/**
	 * A generated serial version UID 
	 */
	private static final long serialVersionUID = 602870489722704384L;

	/** The composite used as the widget of fired display change events */
	protected Composite c;

	/**
	 * The list of DisplayChangeListener(s) for this object
	 */
	private transient List<DisplayChangeListener> listeners;

	/**
	 * Constructor
	 * 
	 * @param chart
	 *            the chart associated with this panel
	 * @param c
	 *            the Composite to handle the events from
	 */
	public AbstractScrollableChartPanel(final JFreeChart chart, final Composite c) {
		// Preferred size is 680 x 420. The chart is drawn at panel size only between 100 x 100 and
		// 2000 x 2000, scaled outside that, and buffered. The built-in properties, save, print and
		// zoom popup entries and tooltips are off. Here c is used only as the widget of fired
		// events.
		super(chart, 680, 420, 100, 100, 2000, 2000, true, false, false, false, false, false);
		this.c = c;
		this.listeners = new ArrayList<DisplayChangeListener>(1);
	}

	/**
	 * Returns the horizontal axis
	 * 
	 * @return the horizontal axis
	 */
	public ValueAxis getHorizontalAxis() {
		ValueAxis[] h = getHorizontalAxes();

		// Only the first axis is returned, or null when there is none on that side.
		if (h == null)
			return null;
		else
			return h[0];
	}

	/**
	 * Returns the horizontal axes
	 * 
	 * @return the horizontal axes
	 */
	public ValueAxis[] getHorizontalAxes() {
		ValueAxis[] hAxis = (ValueAxis[]) null;
		// In a HORIZONTAL plot the range axes run across the screen; otherwise the domain axes do.
		// The array is in axis index order, and null is returned rather than an empty array.
		if (getChart().getXYPlot().getOrientation() == PlotOrientation.HORIZONTAL) {
			int count = getChart().getXYPlot().getRangeAxisCount();
			if (count == 0)
				return null;

			hAxis = new ValueAxis[count];

			for (int i = 0; i < count; i++) {
				hAxis[i] = getChart().getXYPlot().getRangeAxis(i);
			}
		} else {
			int count = getChart().getXYPlot().getDomainAxisCount();
			if (count == 0)
				return null;

			hAxis = new ValueAxis[count];

			for (int i = 0; i < count; i++) {
				hAxis[i] = getChart().getXYPlot().getDomainAxis(i);
			}
		}

		return hAxis;
	}

	/**
	 * Returns the vertical axis
	 * 
	 * @return the vertical axis
	 */
	public ValueAxis getVerticalAxis() {
		ValueAxis[] v = getVerticalAxes();
		if (v == null)
			return null;
		else
			return v[0];
	}

	/**
	 * Returns the vertical axes
	 * 
	 * @return the vertical axes
	 */
	public ValueAxis[] getVerticalAxes() {
		ValueAxis[] vAxis = (ValueAxis[]) null;
		// The mirror of getHorizontalAxes. It returns null, not an empty array, when the plot has
		// no axis.
		if (this.getChart().getXYPlot().getOrientation() == PlotOrientation.HORIZONTAL) {
			int count = getChart().getXYPlot().getDomainAxisCount();
			if (count == 0)
				return null;

			vAxis = new ValueAxis[count];

			for (int i = 0; i < count; i++) {
				vAxis[i] = getChart().getXYPlot().getDomainAxis(i);
			}
		} else {
			int count = getChart().getXYPlot().getRangeAxisCount();
			if (count == 0)
				return null;

			vAxis = new ValueAxis[count];

			for (int i = 0; i < count; i++) {
				vAxis[i] = getChart().getXYPlot().getRangeAxis(i);
			}
		}

		return vAxis;
	}

	/**
	 * Set the horizontal (domain axis) auto ranging
	 * 
	 * @param autoRange
	 *            boolean to enable auto ranging.
	 */
	public void setDomainAutoRanging(boolean autoRange) {
		for (int i = 0; i < getChart().getXYPlot().getDomainAxisCount(); i++) {
			getChart().getXYPlot().getDomainAxis(i).setAutoRange(autoRange);
		}
	}

	/**
	 * Set the vertical (range axis) auto ranging
	 * 
	 * @param autoRange
	 *            boolean to enable auto ranging.
	 */
	public void setRangeAutoRanging(boolean autoRange) {
		for (int i = 0; i < getChart().getXYPlot().getRangeAxisCount(); i++) {
			getChart().getXYPlot().getRangeAxis(i).setAutoRange(autoRange);
		}
	}

	// Restores the auto bounds of the chart and notifies listeners of the reset.
	public void resetZoom() {
		// ScrollableChartPanel overrides restoreAutoBounds, so there the horizontal and vertical
		// change events are fired before RESET.
		restoreAutoBounds();
		fireDisplayChanged(DisplayChangeEventType.RESET);
	}

	/**
	 * Zoom the horizontal axis in the middle of the viewable points.
	 */
	public void zoomInHorRange() {
		Rectangle2D dataArea = getScreenDataArea();
		// The centre is kept in double screen coordinates, so no truncation happens here.
		double x = (dataArea.getCenterX());
		double y = (dataArea.getCenterY());

		// In a VERTICAL plot the domain axis is horizontal. Auto ranging is turned off so a
		// dataset change does not re-fit the zoomed axes.
		if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
			zoomInDomain(x, y);
			this.setDomainAutoRanging(false);
		} else {
			zoomInRange(x, y);
			this.setRangeAutoRanging(false);
		}

		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}

	/**
	 * Zoom the vertical axis in the middle of the viewable points.
	 */
	public void zoomInVerRange() {
		Rectangle2D dataArea = getScreenDataArea();
		double x = (dataArea.getCenterX());
		double y = (dataArea.getCenterY());

		if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
			zoomInRange(x, y);
			this.setRangeAutoRanging(false);
		} else {
			zoomInDomain(x, y);
			this.setDomainAutoRanging(false);
		}

		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}

	/**
	 * Zoom out the horizontal axis in the middle of the viewable points.
	 */
	public void zoomOutHorRange() {
		Rectangle2D dataArea = getScreenDataArea();
		double x = (dataArea.getCenterX());
		double y = (dataArea.getCenterY());

		if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
			// Zooming out leaves the auto ranging flags unchanged.
			zoomOutDomain(x, y);
		} else {
			zoomOutRange(x, y);
		}

		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}

	/**
	 * Zoom out the vertical axis in the middle of the viewable points.
	 */
	public void zoomOutVerRange() {
		Rectangle2D dataArea = getScreenDataArea();
		double x = (dataArea.getCenterX());
		double y = (dataArea.getCenterY());

		if (this.getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
			zoomOutRange(x, y);
		} else {
			zoomOutDomain(x, y);
		}

		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}

	/**
	 * Add a @link{DisplayChangeListener}
	 * 
	 * @param listener
	 */
	public void addDisplayChangeListener(final DisplayChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Remove a @link{DisplayChangeListener}
	 * 
	 * @param listener
	 */
	public void removeDisplayChangeListener(final DisplayChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Fire vent to notify listeners.
	 */
	public void fireDisplayChanged(final DisplayChangeEventType eventType) {
		Event event = new Event();
		// The SWT event carries only the widget c; this object is the event source.
		event.widget = c;
		notifyDisplayChangeListeners(new DisplayChangeEvent(event, this, eventType));
	}

	/**
	 * Notifies listeners when the objects display has changed.
	 * 
	 * @param event
	 *            DisplayChanged event
	 */
	public void notifyDisplayChangeListeners(final DisplayChangeEvent event) {
		// Listeners run synchronously in the order added. Adding or removing a listener from
		// inside displayChanged throws ConcurrentModificationException.
		for (final DisplayChangeListener listener : listeners) {
			listener.displayChanged(event);
		}
	}

	/**
	 * Zooms to the selection, then turns off auto ranging on both axes and
	 * notifies listeners.
	 */
	@Override
	public void zoom(Rectangle2D selection) {
		// The bounds are set before auto ranging is disabled. Both events always fire, horizontal
		// first.
		super.zoom(selection);

		this.setDomainAutoRanging(false);
		this.setRangeAutoRanging(false);

		this.fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
		this.fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}

	public void unZoom(ZoomStatus zs) {
		return;
	}
}
