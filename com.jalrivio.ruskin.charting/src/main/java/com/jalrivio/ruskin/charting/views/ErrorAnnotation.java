/*
 * Draws a chart marker for one logger error: a short vertical tick at the error's time along the
 * bottom of the data area, or a full-width horizontal line when the plot is horizontal, plus the
 * error's abbreviation rotated to read upward. The constructor picks the colour once from the
 * channel's preference string, shared through a static registry. Draw uses that colour when the
 * error has an L2 error and the inherited paint otherwise.
 */
package com.jalrivio.ruskin.charting.views;

import com.jalrivio.ruskin.common.Activator;
import com.jalrivio.ruskin.common.preferences.PreferenceConstants;
import com.jalrivio.ruskin.data.io.event.RuskinError;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleEdge;

public class ErrorAnnotation extends RBRLoggerErrorAnnotation {

	protected int middleNumber = 7;

	/**
	 * All annotations share one registry, so each channel colour is allocated once.
	 */
	private static ColorRegistry colorRegistry = new ColorRegistry();

	private IPreferenceStore store = Activator.getDefault()
			.getPreferenceStore();

	private org.eclipse.swt.graphics.Color color;

	public ErrorAnnotation(RuskinError error) {
		super();
		this.error = error;
		if (this.error.getL2Error() != null) {

			// Channel indices wrap onto eight preference keys, so channel 10 uses key 2 and shares
			// its colour with channel 2.
			String key = PreferenceConstants.CHANNELS_KEY[this.error
					.getChannelIndex() % 8];
			RGB rgb = StringConverter.asRGB(store.getString(key));
			this.color = colorRegistry.get(key);
			// The colour is read from the preference string and registered when the registry
			// has no entry for it or holds a different value.
			if (color == null || color.isDisposed()
					|| !rgb.equals(colorRegistry.getRGB(key))) {
				colorRegistry.put(key, rgb);
				this.color = colorRegistry.get(key);
			} else {
				paint = java.awt.Color.RED;
			}
		} else {
			paint = java.awt.Color.RED;
		}

	}

	@Override
	public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea,
			ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex,
			PlotRenderingInfo info) {

		// Hidden errors draw nothing, not even the line.
		if (!this.error.isVisible()) {
			return;
		}
		PlotOrientation orientation = plot.getOrientation();
		RectangleEdge domainEdge = Plot.resolveDomainAxisLocation(plot
				.getDomainAxisLocation(), orientation);

		float x = 0;
		float x2 = 0;
		float y = 0;
		float y2 = 0;

		if (orientation == PlotOrientation.VERTICAL) {
			x = (float) domainAxis.valueToJava2D(this.error.getTime(),
					dataArea, domainEdge);
			x2 = x;
			float min = (float) dataArea.getMinY();
			float max = (float) dataArea.getMaxY();

			// The tick covers the bottom 3% of the data area: with minY 0 and maxY 200 it runs
			// from y 194 to 200.
			y = min + ((max - min) * 0.97f);
			y2 = max;
		} else if (orientation == PlotOrientation.HORIZONTAL) {
			x = (float) dataArea.getMinX();
			x2 = (float) dataArea.getMaxX();
			y = (float) domainAxis.valueToJava2D(this.error.getTime(),
					dataArea, domainEdge);
			y2 = y;
		}

		// The label anchor sits 12 pixels right of the line and 2 pixels below its lower end,
		// while the rotation pivots on the line's lower end (x, y2).
		float label_x = getXPosition(x);
		float label_y = getYPosition(y2);

		if (this.error.getL2Error() != null) {
			g2.setColor(SWTUtils.toAwtColor(color));
		} else {
			g2.setPaint(paint);
		}
		g2.setStroke(this.stroke);
		g2.draw(new Line2D.Float(x, y, x2, y2));
		// draw error text rotated counter clockwise
		TextUtilities.drawRotatedString(getLabel(), g2, label_x, label_y,
				-Math.PI / 2.0, x, y2);

	}

	/**
	 * Returns the L2 error's abbreviation, which draw writes beside the line.
	 */
	protected String getLabel() {
		// Errors without an L2 error have an empty label.
		if (this.error.getL2Error() == null) {
			return "";
		}
		return this.error.getL2Error().getAbbreviation();
	}

	private float getYPosition(float y2) {
		return y2 + 2.0f;
	}

	private float getXPosition(float x) {
		return x + 12.0f;
	}

}
