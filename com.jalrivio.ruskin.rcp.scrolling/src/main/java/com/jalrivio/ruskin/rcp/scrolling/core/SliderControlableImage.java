/*
 * Displays a rectangular window of an image, stretched to fill the canvas, and lets a scroll
 * controller zoom and pan that window through the scrollable-object methods. The two Range fields
 * hold the window in image pixel coordinates. Every zoom, reset and shift method replaces a range,
 * then calls redraw, then notifies the registered display-change listeners with an event naming
 * the axis changed. setImage must be called first, since it is the only place the ranges are set
 * from null.
 */
package com.jalrivio.ruskin.rcp.scrolling.core;

import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.jfree.data.Range;

/**
 * As shown on tin, this class parse image and display the visible range.
 * 
 */
public class SliderControlableImage extends Canvas implements
		IScrollableObject {
	private Image image;
	/**
	 * Horizontal visible window in image pixels, with the lower bound as the left edge. Together
	 * with yRange it stays null until setImage runs.
	 */
	private Range xRange;
	private Range yRange;

	public SliderControlableImage(Composite parent, int style) {
		super(parent, style);
		this.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				if (image == null) {
					return;
				}
				// Copies the source rectangle starting at the lower bounds, with the range lengths
				// as its size, and scales it into the painted area at the origin, so a narrower
				// range shows as a larger image.
				e.gc.drawImage(image, (int) xRange.getLowerBound(),
						(int) yRange.getLowerBound(),
						(int) xRange.getLength(), (int) yRange.getLength(), 0,
						0, e.width, e.height);
			}
		});
	}

	public Range getWholeHorRange() {
		return new Range(0, image.getImageData().width);
	}

	public Range getWholeVerRange() {
		return new Range(0, image.getImageData().height);
	}

	@Override
	public Range getVisibleHorRange() {
		return xRange;
	}

	@Override
	public Range getVisibleVerRange() {
		return yRange;
	}

	@Override
	public boolean isHorRangeInverted() {
		return false;
	}

	@Override
	public boolean isVerRangeInverted() {
		return false;
	}

	@Override
	public void zoomInHorRange() {
		// Keeps the centre and divides the length by zoomFactor. If the factor were 2, the range 0
		// to 100 (centre 50) would become 25 to 75.
		double c = xRange.getCentralValue();
		double l = xRange.getLength();
		xRange = new Range(c - l / ScrollControl.zoomFactor / 2, c + l
				/ ScrollControl.zoomFactor / 2);
		redraw();
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}

	@Override
	public void zoomInVerRange() {
		double c = yRange.getCentralValue();
		double l = yRange.getLength();
		yRange = new Range(c - l / ScrollControl.zoomFactor / 2, c + l
				/ ScrollControl.zoomFactor / 2);
		redraw();
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}

	@Override
	public void resetZoom() {
		// Reuses the whole-image ranges, so this needs a non-null image.
		xRange = getWholeHorRange();
		yRange = getWholeVerRange();
		redraw();
		fireDisplayChanged(DisplayChangeEventType.GENERAL);
	}

	@Override
	public void zoomOutHorRange() {
		// Multiplies the length around the same centre without clamping to the image. If the
		// factor were 2, the range 0 to 100 would become -50 to 150.
		double c = xRange.getCentralValue();
		double l = xRange.getLength();
		xRange = new Range(c - l * ScrollControl.zoomFactor / 2, c + l
				* ScrollControl.zoomFactor / 2);
		redraw();
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}

	@Override
	public void zoomOutVerRange() {
		double c = yRange.getCentralValue();
		double l = yRange.getLength();
		yRange = new Range(c - l * ScrollControl.zoomFactor / 2, c + l
				* ScrollControl.zoomFactor / 2);
		redraw();
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}

	@Override
	public void shiftHorRange(double length) {
		// Moves the window by length image pixels using JFreeChart's Range.shift.
		xRange = Range.shift(xRange, length);
		redraw();
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}

	@Override
	public void shiftVerRange(double length) {
		yRange = Range.shift(yRange, length);
		redraw();
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}

	@Override
	public void enablePanMode() {
	}

	@Override
	public void enableZoomMode() {
	}

	@Override
	public void unZoom(ZoomStatus status) {

	}

	public void setImage(Image img, boolean fire) {
		this.image = img;
		// Replaces any zoom or pan with the full image extent, so a new image always starts fully
		// visible.
		xRange = new Range(0, this.image.getImageData().width);
		yRange = new Range(0, this.image.getImageData().height);
		if (fire) {
			fireDisplayChanged(DisplayChangeEventType.GENERAL);
		}
	}

	/**
	 * Allows duplicates: a listener added twice is notified twice, and remove takes out one
	 * occurrence.
	 */
	private transient List<DisplayChangeListener> listeners = new ArrayList<DisplayChangeListener>(
			1);

	public void addDisplayChangeListener(DisplayChangeListener listener) {
		listeners.add(listener);
	}

	public void removeDisplayChangeListener(DisplayChangeListener listener) {
		listeners.remove(listener);
	}

	public void fireDisplayChanged(DisplayChangeEventType type) {
		// A bare SWT Event carries this widget as the source, which the TypedEvent constructor
		// then copies.
		Event e = new Event();
		e.widget = this;
		notifyDisplayChangeListeners(new DisplayChangeEvent(e, this, type));
	}

	public void notifyDisplayChangeListeners(DisplayChangeEvent e) {
		// Listeners are called in registration order on the calling thread.
		for (DisplayChangeListener listener : listeners) {
			listener.displayChanged(e);
		}
	}
}
