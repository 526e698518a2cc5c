/*
 * Draws a marker for a burst event on an XYPlot: a short line at the event's time along the edge
 * of the data area, then the event's timestamp as text rotated to read vertically. The constructor
 * sets a blue colour, a 1-pixel stroke and the timestamp taken from the event. draw returns early
 * for events that are not visible.
 */
package com.jalrivio.ruskin.charting.views;

import com.jalrivio.ruskin.data.io.event.RuskinEvent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

public class BurstAnnotation extends TimeStampAnnotation {

	public BurstAnnotation(RuskinEvent event) {
		super(event);
		paint = Color.BLUE;
		stroke = new BasicStroke(1.0f);
		ts = event.getTimeStamp();
	}

	@Override
	public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea,
			ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex,
			PlotRenderingInfo info) {
		// Only draw visible events
		if (!event.isVisible()) return;

		PlotOrientation orientation = plot.getOrientation();
		RectangleEdge domainEdge = Plot.resolveDomainAxisLocation(plot
				.getDomainAxisLocation(), orientation);
		float ax = 0;
		float bx = 0;
		float ay = 0;
		float by = 0;
		// Vertical plots map time to x, so the tick spans the bottom 5 pixels; with maxY 300 it
		// runs from y 295 to 300.
		if (orientation == PlotOrientation.VERTICAL) {
			ax = (float) domainAxis.valueToJava2D(event.getTime(), dataArea,
					domainEdge);
			bx = ax;
			ay = (float) dataArea.getMaxY() - 5.0f;
			by = (float) dataArea.getMaxY();
		} else if (orientation == PlotOrientation.HORIZONTAL) {
			// Horizontal plots map time to y and put the tick in the rightmost 5 pixels.
			ax = (float) dataArea.getMaxX() - 5.0f;
			bx = (float) dataArea.getMaxX();
			ay = (float) domainAxis.valueToJava2D(event.getTime(), dataArea,
					domainEdge);
			by = ay;
		}
		Line2D line = new Line2D.Float(ax, ay, bx, by);

		g2.setPaint(paint);
		g2.setStroke(stroke);
		g2.draw(line);

		String label = new StringBuilder()
		.append(" ")
		.append(ts.toString()).toString();
		// The label is centred 10 pixels above the tick's start; on a vertical plot with maxY 300
		// that is y 285.
		TextAnchor anchor = TextAnchor.CENTER;

		// Positive angles rotate clockwise; rotate -90 deg so the text
		// is written vertically.
		TextUtilities.drawRotatedString(label, g2, ax, ay - 10, anchor, -Math.PI / 2.0, anchor);
	}
}
