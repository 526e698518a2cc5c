package com.jalrivio.ruskin.charting.views;

import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.data.logger2.L2Event;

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

public class TimeStampAnnotation extends RBRLoggerEventAnnotation
{
	protected RuskinTimestamp ts;
	protected L2Event l2event;
	protected int middleNumber = 7;
	
	public TimeStampAnnotation(RuskinEvent ruskinEvent)
	{
		// Exactly one of ts and l2event is set: ts when the event has a timestamp, else l2event.
		// getLabel relies on this.
		this.event = ruskinEvent;
		if (ruskinEvent.getTimeStamp()==null)
		{
			l2event = ruskinEvent.getL2Event();
			ts = null;
		}else
		{
			ts = ruskinEvent.getTimeStamp();
			l2event = null;			
		}
		paint = Color.GRAY;
	} 

	/**
	 * Leaves event, ts and l2event unset, so they must be assigned before draw or getLabel runs.
	 */
	public TimeStampAnnotation()
	{
	}
	
	 /**
     * Draws a short marker line at the event time, with the label rotated beside it.
     *
     * @param g2  the graphics device.
     * @param plot  the plot.
     * @param dataArea  the data area.
     * @param domainAxis  the domain axis.
     * @param rangeAxis  the range axis.
     * @param rendererIndex  the renderer index.
     * @param info  the plot rendering info.
     */
    public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea,
                     ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex, PlotRenderingInfo info) {

		// Invisible events draw neither line nor label.
		if (!event.isVisible()) { return; }

		PlotOrientation orientation = plot.getOrientation();
        RectangleEdge domainEdge = Plot.resolveDomainAxisLocation(
                plot.getDomainAxisLocation(), orientation);

        float x1 = 0.0f;
        float x2 = 0.0f;
        float y1 = 0.0f;
        float y2 = 0.0f;

        if (orientation == PlotOrientation.VERTICAL) {
        	x1 = (float) domainAxis.valueToJava2D(event.getTime(), dataArea,
                    domainEdge);
        	x2 = x1;
        	float miny = (float) dataArea.getMinY();
        	float maxy = (float) dataArea.getMaxY();
        	// The marker covers only the bottom 3% of the data area. With y from 100 to 300, it
        	// runs from 294 to 300.
        	y1 = miny + ((maxy - miny) * 0.97f);
        	y2 = maxy;
        }
        else if (orientation == PlotOrientation.HORIZONTAL) {
        	// In a horizontal plot the line spans the full data width at the event's position.
        	x1 = (float) dataArea.getMinX();
        	x2 = (float) dataArea.getMaxX();
        	y1 = (float) domainAxis.valueToJava2D(event.getTime(), dataArea,
                    domainEdge);
        	y2 = y1;
        }


        g2.setPaint(this.paint);
        g2.setStroke(this.stroke);
        g2.draw(new Line2D.Float(x1, y1, x2, y2));
        
        // Draw the string label
        {
	        // The label is rotated a quarter turn about the line's lower end at (x1, y2).
	        TextUtilities.drawRotatedString(
					getLabel(),
					g2,
					x1,
					getYPosition(y2),
					-Math.PI/2,
					x1,
					y2
       		);
        }
    }//draw


	/**
	 * If the event's sample index is > middleNumber, the label is placed just above y,
	 * otherwise just below it
	 */
	private float getYPosition(float y) 
	{
		if(event.getSampleIndex()>middleNumber)
		{
			return y-4;
		}else
		{
			return y + 12;
		}
	}//getYPosition


	/**
	 * the label of the displayed timestamp depends on the type of timestamp it was converted from:
	 * without a timestamp the l2event abbreviation is used, otherwise the timestamp's toString
	 */
	protected  String getLabel()
	{
		return ts==null? l2event.getAbbreviation() : ts.toString();
	}//getLabel
	
}//TimeStampAnnotation
