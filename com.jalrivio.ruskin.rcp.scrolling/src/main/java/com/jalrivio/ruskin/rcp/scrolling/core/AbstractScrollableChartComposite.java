package com.jalrivio.ruskin.rcp.scrolling.core;

import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.experimental.chart.swt.ChartComposite;

// This class is a skeleton for the scrollable panel - it provides the listener
// adding/removing/firing as well as the axes getters and zooming operations.
/**
 * Implementation of @link{IScrollableObject} based on
 * @link{org.jfree.experimental.chart.swt.ChartComposite}.
 */
public abstract class AbstractScrollableChartComposite extends ChartComposite implements IScrollableObject {

	/**
	 * A generated serial version UID 
	 */
	private static final long serialVersionUID = 602870489722704384L;

	/** The parent composite, used as the widget of fired display change events */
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
	public AbstractScrollableChartComposite(final JFreeChart chart, final Composite c) {
		// Preferred size is 680 x 420. The chart is drawn at the panel size only between 100 x 100
		// and 2000 x 2000, and is scaled outside that. Drawing is buffered, and the five false
		// flags turn off the built-in properties, save, print and zoom popup entries and tooltips.
		super(c, SWT.NONE, chart, 680, 420, 100, 100, 2000, 2000, true, false, false, false, false, false);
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

		// Only the first axis is returned. It is null when the plot has no axis on that side of
		// the screen.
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
		// Horizontal means the screen direction. In a HORIZONTAL plot the range axes run across,
		// so they are returned; otherwise the domain axes are. Array order follows the plot's axis
		// indices. A count of zero gives null, not an empty array.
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
		// The mirror of getHorizontalAxes: a HORIZONTAL plot shows its domain axes vertically. It
		// returns null, not an empty array, when there is no axis.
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
		// This applies to every domain axis by index, whatever the plot orientation.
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

	@Override
	// Restores the auto bounds of the chart and notifies listeners of the reset.
	public void resetZoom() {
		restoreAutoBounds();
		fireDisplayChanged(DisplayChangeEventType.RESET);
	}

	/**
	 * Zoom the horizontal axis in the middle of the viewable points.
	 */
	public void zoomInHorRange() {
		Rectangle dataArea = getScreenDataArea();
		// The centre of the data area in screen pixels; integer division truncates. For example x
		// 10 and width 305 give 10 + 152 = 162.
		int x = dataArea.x + dataArea.width / 2;
		int y = dataArea.y + dataArea.height / 2;
		// In a VERTICAL plot the domain axis runs across the screen. Auto ranging is switched off
		// after the zoom so a later dataset change does not re-fit the zoomed axes.
		if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
			zoomInDomain(x, y);
			this.setDomainAutoRanging(false);
		} else {
			zoomInRange(x, y);
			this.setRangeAutoRanging(false);
		}

		// Repaints before listeners are notified.
		forceRedraw();
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}

	/**
	 * Zoom the vertical axis in the middle of the viewable points.
	 */
	public void zoomInVerRange() {
		Rectangle dataArea = getScreenDataArea();
		int x = dataArea.x + dataArea.width / 2;
		int y = dataArea.y + dataArea.height / 2;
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
		Rectangle dataArea = getScreenDataArea();
		int x = dataArea.x + dataArea.width / 2;
		int y = dataArea.y + dataArea.height / 2;
		if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
			// Zooming out leaves the auto ranging flags as they are.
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
		Rectangle dataArea = getScreenDataArea();
		int x = dataArea.x + dataArea.width / 2;
		int y = dataArea.y + dataArea.height / 2;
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
		// The SWT event carries only the widget c; the scrollable object itself is passed as the
		// event source.
		Event event = new Event();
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
		// Listeners are called synchronously, in the order added, and a duplicate is called once
		// per copy. A listener must not add or remove listeners here, or the iteration throws
		// ConcurrentModificationException.
		for (final DisplayChangeListener listener : listeners) {
			listener.displayChanged(event);
		}
	}

	/**
	 * Zooms to the selection, then turns off auto ranging on both axes and
	 * notifies listeners.
	 */
	@Override
	public void zoom(Rectangle selection) {
		// The superclass sets the new bounds first. Two events follow, horizontal then vertical,
		// even when the selection changes only one axis.
		super.zoom(selection);
		this.setDomainAutoRanging(false);
		this.setRangeAutoRanging(false);
		this.fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
		this.fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}
	
	/**
	 * Size of the widget bounds in pixels.
	 */
	public int getWidth() {
		return this.getBounds().width;
	}
	
	public int getHeight() {
		return this.getBounds().height;
	}
}
