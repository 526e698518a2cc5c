package com.jalrivio.ruskin.rcp.scrolling.core;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Used when doing unzoom.
 * 
 */
public class ZoomStatus {
	/** used for Zoom-out and Zoom-in */
	private ZoomType zoomType;
	/** used for Select and Zoom */
	private Rectangle selection;
	/** used for V-Zoom and H-Zoom */
	private ZoomRangType rangType;

	/**
	 * Only selection can be read back from this class. The toolbar zoom actions set zoomType and
	 * rangType and leave selection null.
	 */
	public Rectangle getSelection() {
		return selection;
	}

	public void setSelection(Rectangle selection) {
		this.selection = selection;
	}

	public ZoomType getZoomType() {
		return zoomType;
	}

	public void setZoomType(ZoomType zoomType) {
		this.zoomType = zoomType;
	}

	public ZoomRangType getRangType() {
		return rangType;
	}

	public void setRangType(ZoomRangType rangType) {
		this.rangType = rangType;
	}

}
