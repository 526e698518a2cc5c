/*
 * Lets a controller read and replace the scrollable object it drives.
 */
package com.jalrivio.ruskin.rcp.scrolling.core;

public interface ScrollControler {

	/**
	 * @return the scrollableObject
	 */
	public IScrollableObject getScrollableObject();

	public void setScrollableObject(IScrollableObject scrollableObject);
}
