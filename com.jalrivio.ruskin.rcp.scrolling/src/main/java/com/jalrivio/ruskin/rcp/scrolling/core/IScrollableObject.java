package com.jalrivio.ruskin.rcp.scrolling.core;

import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;

import org.jfree.data.Range;

/**
 * A chart view that a controller can zoom, shift and reset. In the shown implementations every
 * call that changes the view fires a display change event afterwards: H_RANGE_CHANGED,
 * V_RANGE_CHANGED or RESET. This lets listeners resync by reading the visible and whole ranges.
 * Ranges are in data units. In the abstract classes, horizontal and vertical mean screen
 * directions, so a HORIZONTAL plot maps horizontal to its range axes.
 */
public interface IScrollableObject {

	/**
	 * Add a @link{DisplayChangeListener}
	 * 
	 * @param listener
	 */
	void addDisplayChangeListener(final DisplayChangeListener listener);

	/**
	 * Remove a @link{DisplayChangeListener}
	 * 
	 * @param listener
	 */
	void removeDisplayChangeListener(final DisplayChangeListener listener);

	/**
	 * Fire an event to the listeners
	 */
	void fireDisplayChanged(final DisplayChangeEventType displayChangeEventType);

	/**
	 * Returns true if the range is inverted, in which case the visibleRange is
	 * inverted (i.e if the visible range is 10-30, it is displayed as 30 to 10)
	 * 
	 * @return boolean
	 */
	public boolean isHorRangeInverted();

	/**
	 * Returns true if the range is inverted, in which case the visibleRange is
	 * inverted (i.e if the visible range is 10-30, it is displayed as 30 to 10)
	 * 
	 * @return boolean
	 */
	public boolean isVerRangeInverted();

	/**
	 * Returns the value of the horizontal range covering the whole data set
	 * (careful, the whole horizontal range could mean including the text
	 * displayed on the right). See visibleHorRange.
	 * 
	 * @return horizontal range
	 */
	public Range getWholeHorRange();

	/**
	 * Returns the value of the vertical range covering the whole data set (as
	 * defined by the y axis). See visibleVerRange.
	 * 
	 * @return vertical range
	 */
	public Range getWholeVerRange();

	/**
	 * Returns the currently displayed horizontal range
	 * 
	 * @return {@link Range}
	 */
	public Range getVisibleHorRange();

	/**
	 * Return the currently displayed vertical range
	 * 
	 * @return {@link Range}
	 */
	public Range getVisibleVerRange();

	/** Zooms the horizontal scale of the trend. */
	public void zoomInHorRange();

	/** Zooms the vertical scale of the trend. */
	public void zoomInVerRange();

	/** UnZoom the horizontal range of the trend. */
	public void zoomOutHorRange();

	/** UnZoom the vertical range of the trend. */
	public void zoomOutVerRange();

	/** Sets the scrollableobject to the previous zoomstatus (if any) */
	public void unZoom(ZoomStatus zs);

	/**
	 * Resets zoom levels (both vertical and horizontal)
	 */
	public void resetZoom();

	/**
	 * Shift the current view of the plot horizontally by the given shift
	 * 
	 * @param shift:
	 *            value to shift the view by. positive value shifts in direction
	 *            of x-axis.
	 */
	public void shiftHorRange(double shift);

	/**
	 * Shift the current view of the plot vertically by the given shift
	 * 
	 * @param shift:
	 *            value to shift the view by. Positive value shifts in direction
	 *            of y-axis.
	 */
	public void shiftVerRange(double shift);

	/** Lets the mouse pan the view. */
	public void enablePanMode();

	/** Lets the mouse zoom the view. */
	public void enableZoomMode();
}
