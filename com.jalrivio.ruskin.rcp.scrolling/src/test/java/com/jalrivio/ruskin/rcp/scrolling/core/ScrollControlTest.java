/*
 * Drives a SliderControlableImage inside a ScrollControl on a real SWT shell, created and disposed
 * around each test, and records the type of every display change event it sends. The image is 100
 * by 40 pixels, so the full ranges are 0 to 100 horizontally and 0 to 40 vertically.
 */
package com.jalrivio.ruskin.rcp.scrolling.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jfree.data.Range;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScrollControlTest {

	private Display display;
	private Shell shell;

	@BeforeEach
	void open() {
		display = Display.getDefault();
		shell = new Shell(display);
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	@Test
	void zoomShiftAndResetChangeTheVisibleRangeAndTellTheListeners() {
		ScrollControl control = new ScrollControl(shell, 0);
		SliderControlableImage image = new SliderControlableImage(control.composite, 0);
		Image picture = new Image(display, 100, 40);
		image.setImage(picture, false);
		List<DisplayChangeEventType> events = new ArrayList<DisplayChangeEventType>();
		// Only the type is kept, so the list records the order of notifications.
		image.addDisplayChangeListener(e -> events.add(e.getType()));

		control.setScrollableObject(image);
		// Zooming in halves the horizontal range about its centre 50: 0 to 100 becomes 25 to 75.
		image.zoomInHorRange();
		assertEquals(new Range(25, 75), image.getVisibleHorRange());
		// Both bounds move by 10 and the width stays 50.
		image.shiftHorRange(10);
		assertEquals(new Range(35, 85), image.getVisibleHorRange());
		// Zooming out doubles the vertical range about its centre 20: 0 to 40 becomes -20 to 60.
		image.zoomOutVerRange();
		assertEquals(new Range(-20, 60), image.getVisibleVerRange());
		image.resetZoom();
		assertEquals(new Range(0, 100), image.getVisibleHorRange());
		assertEquals(new Range(0, 40), image.getVisibleVerRange());

		// setScrollableObject sends the first GENERAL and resetZoom the last. Each zoom or shift
		// sends one event for its own axis.
		assertEquals(List.of(DisplayChangeEventType.GENERAL, DisplayChangeEventType.H_RANGE_CHANGED,
				DisplayChangeEventType.H_RANGE_CHANGED, DisplayChangeEventType.V_RANGE_CHANGED,
				DisplayChangeEventType.GENERAL), events);
		picture.dispose();
	}
}
