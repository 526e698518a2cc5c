package com.jalrivio.ruskin.rcp.scrolling.core;

import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEvent;

import org.eclipse.swt.internal.SWTEventListener;

/**
 * Listener interface for classes that require notification of changes to the
 * way that an object is displayed.
 */
public interface DisplayChangeListener extends SWTEventListener {

	/**
	 * Fired when a IScrollableObject is notified of a change in its way of being
	 * displayed.
	 * 
	 * @param displayChangeEvent
	 *            the event.
	 */
	public void displayChanged(final DisplayChangeEvent displayChangeEvent);
}
