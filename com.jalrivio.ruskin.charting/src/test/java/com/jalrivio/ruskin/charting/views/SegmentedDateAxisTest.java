package com.jalrivio.ruskin.charting.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.dataset.Break;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.jfree.ui.RectangleEdge;
import org.junit.jupiter.api.Test;

/**
 * The time axis of the static plots leaves out the time breaks of a dataset: the gaps take no
 * width on screen, and a pixel maps back to the time past the breaks before it.
 */
class SegmentedDateAxisTest {

	private static final Rectangle2D AREA = new Rectangle2D.Double(0, 0, 600, 100);

	private static SegmentedDateAxis axis(Break... breaks) {
		SegmentedDateAxis axis = new SegmentedDateAxis("Time", TimeZone.getTimeZone("UTC"));
		axis.addBreaks(new ArrayList<Break>(List.of(breaks)));
		axis.setRange(0, 400);
		return axis;
	}

	@Test
	void breaksTakeNoWidthOnScreenEitherWay() {
		// 400 ms less two breaks of 50 leave 300 ms across 600 pixels
		SegmentedDateAxis axis = axis(new Break(100, 150), new Break(200, 250));
		assertEquals(100, axis.valueToJava2D(50, AREA, RectangleEdge.BOTTOM), 1e-9);
		assertEquals(300, axis.valueToJava2D(200, AREA, RectangleEdge.BOTTOM), 1e-9);
		assertEquals(400, axis.valueToJava2D(300, AREA, RectangleEdge.BOTTOM), 1e-9);
		assertEquals(600, axis.valueToJava2D(400, AREA, RectangleEdge.BOTTOM), 1e-9);
		// and pixels map back past the breaks before them
		assertEquals(50, axis.java2DToValue(100, AREA, RectangleEdge.BOTTOM), 1e-9);
		assertEquals(175, axis.java2DToValue(250, AREA, RectangleEdge.BOTTOM), 1e-9);
		assertEquals(300, axis.java2DToValue(400, AREA, RectangleEdge.BOTTOM), 1e-9);
	}

	@Test
	void breaksGivenOutOfOrderAreWalkedByTheirStart() {
		SegmentedDateAxis axis = axis(new Break(200, 250), new Break(100, 150));
		assertEquals(175, axis.java2DToValue(250, AREA, RectangleEdge.BOTTOM), 1e-9);
	}

	@Test
	void zoomingScalesTheRangeAboutItsCentre() {
		SegmentedDateAxis axis = axis();
		axis.setRange(1000, 1400);
		axis.resizeRange(0.5);
		assertEquals(1100, axis.getLowerBound(), 1e-9);
		assertEquals(1300, axis.getUpperBound(), 1e-9);
	}
}
