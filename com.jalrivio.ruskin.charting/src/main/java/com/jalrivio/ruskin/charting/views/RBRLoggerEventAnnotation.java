/*
 * Base for event annotations: holds the event and a one-pixel stroke and black paint for drawing,
 * both transient so serialisation skips them.
 */
package com.jalrivio.ruskin.charting.views;

import com.jalrivio.ruskin.data.io.event.RuskinEvent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;

import org.jfree.chart.annotations.AbstractXYAnnotation;

public abstract class RBRLoggerEventAnnotation extends AbstractXYAnnotation {

	protected RuskinEvent event;

	protected transient Stroke stroke = new BasicStroke(1.0f);
	protected transient Paint paint = Color.black;

}
