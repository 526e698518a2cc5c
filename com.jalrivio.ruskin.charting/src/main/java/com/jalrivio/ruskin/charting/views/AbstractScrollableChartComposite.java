package com.jalrivio.ruskin.charting.views;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.rcp.scrolling.core.DisplayChangeListener;
import com.jalrivio.ruskin.rcp.scrolling.core.IScrollableObject;
import com.jalrivio.ruskin.rcp.scrolling.core.ZoomStatus;
import com.jalrivio.ruskin.rcp.scrolling.core.ZoomType;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;
import com.jalrivio.ruskin.ui.charting.utils.DataSetUtils;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Abstract scrollable chart composite implements the chart functions which are 
 * scrollable such as the y axis. 
 */
public abstract class AbstractScrollableChartComposite extends AbstractChartComposite implements IScrollableObject {

	private static final long serialVersionUID = 602870489722704384L;
	protected Logger debugLogger = Log4JLogger.getClientLogger();
	protected Composite parent;
	/**
	 * Listeners are kept in registration order and called in that order; the list allows
	 * duplicates.
	 */
	private transient List<DisplayChangeListener> displayChangelisteners;
	protected Boolean isZoomed = false;
	
	public AbstractScrollableChartComposite(JFreeChart chart, Composite parent){
		super(parent, SWT.NONE, chart);
		this.parent = parent;
		displayChangelisteners = new ArrayList<DisplayChangeListener>(1);
	}
	
	//IScrollableObject methods
	/**
	 * Gets the horizontal axis of the scrollable object.
	 * 
	 * @return The horizontal axis of the scrollable object (possibly
	 *         <code>null</code>).
	 */
	public ValueAxis getHorizontalAxis() {
		ValueAxis[] axes = getHorizontalAxes();
		if (axes == null){
			return null;
		}else{
			// Index 0 is the primary domain axis. The array is never empty here, because a zero
			// count returns null.
			return axes[0];
		}
	}
	
	/**
	 * Gets the set of horizontal axes of the scrollable object.
	 * 
	 * @return The horizontal axes of the scrollable object (possibly
	 *         <code>null</code>).
	 */
	public ValueAxis[] getHorizontalAxes() {
		ValueAxis[] horAxes = null;
		// A plot with no domain axes gives null, not an empty array, so callers must test for
		// null.
		int cnt = getChart().getXYPlot().getDomainAxisCount();
		if (cnt==0)
			return null;
		horAxes = new ValueAxis[cnt];
		for (int i=0;i<cnt; i++){
			horAxes[i] = getChart().getXYPlot().getDomainAxis(i);
		}
		return horAxes;
	}
	
	/**
	 * Gets the main vertical range axis of the scrollable object.
	 * 
	 * @return The vertical range axis (possibly <code>null</code>).
	 */
	public ValueAxis getVerticalAxis() {
		ValueAxis[] axes = getVerticalAxes();
		if (axes == null){
			return null;
		}else{
			return axes[0];
		}
	}
	
	/**
	 * Set of vertical range axes of the scrollable object.
	 * 
	 * @return The vertical range axis (possibly <code>null</code>).
	 */
	public ValueAxis[] getVerticalAxes() {
		ValueAxis[] verAxes = null;
		int cnt = getChart().getXYPlot().getRangeAxisCount();
		if (cnt==0)
			return null;
		verAxes = new ValueAxis[cnt];
		for (int i=0;i<cnt; i++){
			verAxes[i] = getChart().getXYPlot().getRangeAxis(i);
		}
		return verAxes;
	}
	
	/**
	 * Enables/disables auto-adjusting of the domain range according
	 * to the domain range of the visible data items.
	 * 
	 * @param auto
	 *            flag indicating whether to auto-adjust the domain range or
	 *            not.
	 */
	public void setDomainAutoRanging(boolean auto) {
		// Every domain axis is changed, not only the primary one.
		for (int i = 0; i < getChart().getXYPlot().getDomainAxisCount(); i++) {
			getChart().getXYPlot().getDomainAxis(i).setAutoRange(auto);
		}
	}
	
	/**
	 * Enables/disables auto-adjusting of the range according to the data set
	 * values.
	 * 
	 * @param auto
	 *            flag indicating whether to auto-adjust the range or not.
	 */
	public void setRangeAutoRanging(boolean auto) {
		for (int i = 0; i < getChart().getXYPlot().getRangeAxisCount(); i++) {
			getChart().getXYPlot().getRangeAxis(i).setAutoRange(auto);
		}
	}
	
	/**
	 * Reset the zoom state.
	 */
	public void resetZoom() {
		restoreAutoBounds();
	}
	
	/**
	 * Converts the 2D graphics pixel coordinate x into the nearest item.
	 * 
	 * @param x	 2D graphics pixel x value.
	 * @param orientation	axis orientation.
	 * 
	 * @return nearest item.
	 */
	Integer convertX2Item(int x, RectangleEdge orientation){
		Rectangle2D screenDataArea = SWTUtils.toAwtRectangle(getScreenDataArea());
		// The pixel is mapped through the primary domain axis within the current screen data area,
		// so the result depends on the present zoom. Only dataset 0 is searched for the nearest
		// sample.
		Double dx = getChart().getXYPlot().getDomainAxis().java2DToValue(x, screenDataArea, orientation);
		XYDataset dataSet = ((XYPlot) getChart().getPlot()).getDataset(0);
		return DataSetUtils.findNearestSampleValue(dataSet, dx);
	}
	
	/**
	 * Converts the item to the 2D graphics pixel x.
	 * 
	 * @param item	item.
	 * @param orientation	axis orientation.
	 * 
	 * @return 2D graphics pixel x.
	 */
	int convertItem2X(Integer item, RectangleEdge orientation){
		Rectangle2D screenDataArea = SWTUtils.toAwtRectangle(getScreenDataArea());
		XYDataset dataSet = ((XYPlot) getChart().getPlot()).getDataset(0);
		// The item indexes series 0 of dataset 0 and must lie within that series. The pixel
		// position is rounded, so 123.5 becomes 124.
		int x = (int) Math.round(getChart().getXYPlot().getDomainAxis().valueToJava2D(dataSet.getXValue(0, item), screenDataArea, orientation));
		debugLogger.error("convertItem2X: " + item + ":" + x);
		return x;
	}

	/**
	 * Zoom in the horizontal range.
	 */
	public void zoomInHorRange(){
		//record the center point
		Rectangle bounds = getScreenDataArea();
            debugLogger.error("zoomInHorRange " + bounds.x + ":" + bounds.y);
			// Auto-ranging is switched off on all domain axes before the zoom, so the domain is no
			// longer fitted to the data afterwards.
			setDomainAutoRanging(false);
			// The zoom anchor is the centre of the data area. With x 10 and width 201, the anchor
			// x is 10 + 100 = 110, because integer division drops the half.
			zoomInDomain(bounds.x + bounds.width/2,bounds.y + bounds.height/2);
	    fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}
	
	/**
	 * Zoom out the current horizontal range.
	 */
	public void zoomOutHorRange(){
		//record center point
		Rectangle bounds = getScreenDataArea();
		zoomOutDomain(bounds.x + bounds.width/2, bounds.y + bounds.height/2);
	    fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}
	
	/**
	 * Zoom in the current vertical range.
	 */
	public void zoomInVerRange(){
        //record the center point
        Rectangle bounds = getScreenDataArea();
        zoomInRange(bounds.x + bounds.width/2,bounds.y + bounds.height/2);
        setRangeAutoRanging(false);
        fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}
	
	/**
	 * Zoom out the current vertical range.
	 */
	public void zoomOutVerRange(){
	    //record halfway point
        Rectangle bounds = getScreenDataArea();
        zoomOutRange(bounds.x + bounds.width/2,bounds.y + bounds.height/2);
        fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}
	
	/**
	 * Add a display change listener.
	 * 
	 * @param displayChangeListener listener.
	 */
	public void addDisplayChangeListener(DisplayChangeListener displayChangeListener) {
		// There is no duplicate check. Adding the same listener twice makes it receive each event
		// twice.
		displayChangelisteners.add(displayChangeListener);
	}
	
	/**
	 * Remove a display change listener.
	 * 
	 * @param displayChangeListener listener.
	 */
	public void removeDisplayChangeListener(DisplayChangeListener displayChangeListener) {
		// Only the first matching entry is removed, and a listener is matched by equals.
		displayChangelisteners.remove(displayChangeListener);
	}
	
	/**
	 * Fires DisplayChanged event with a given type.
	 * 
	 * @param type DisplaxChangeEventType	type of event.
	 */
	public void fireDisplayChanged(DisplayChangeEventType type) {
		debugLogger.trace("ASCP: firing display change event of type "+ type);
		Event event = new Event();
		// The SWT event names the parent composite as its widget, while this chart is passed as
		// the event source.
		event.widget = parent;
	    
		notifyDisplayChangeListeners(new DisplayChangeEvent(event, this, type));
	}
	
	
	/**
	 * Notify the display change listener with a given DisplayChangeEvent.
	 * 
	 * @param event DisplayChangeEvent.
	 */
	public void notifyDisplayChangeListeners(DisplayChangeEvent event) {
		// A listener that adds or removes listeners from displayChanged makes the ArrayList
		// iterator throw ConcurrentModificationException. A listener that throws stops the
		// remaining ones from being notified.
		for (DisplayChangeListener listener : displayChangelisteners) {
			listener.displayChanged(event);
		}
	}
	
	
	// AbstractChartComposite methods
	
	/**
	 * Zoom in a given screen data area.
	 */
	@Override
	public void zoom(Rectangle selection) {
		// The selection is applied first. Auto-ranging is then turned off on both axes so the
		// zoomed ranges are kept.
		super.zoom(selection);	
		setDomainAutoRanging(false);
		setRangeAutoRanging(false);
		// Two separate events are sent, horizontal first and then vertical.
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
		// isZoomed is set only after listeners are notified, so during those callbacks it still
		// holds its earlier value.
		isZoomed = true;
	}
	
	public void unZoom(ZoomStatus zoomStatus) {
		// A null status does nothing. To undo a step, the opposite step is taken on the same axis:
		// a ZOOMIN is reversed by zooming out and a ZOOMOUT by zooming in. Any other type is
		// ignored.
		if(zoomStatus != null){
			switch (zoomStatus.getRangType()) {
			case VERTICAL:
				if(zoomStatus.getZoomType() == ZoomType.ZOOMIN) {
					zoomOutVerRange();
				}
				if(zoomStatus.getZoomType() == ZoomType.ZOOMOUT) {
					zoomInVerRange();
				}
			    break;
			case HORIZONTAL:
				if(zoomStatus.getZoomType() == ZoomType.ZOOMIN) {
					zoomOutHorRange();
				}
				if(zoomStatus.getZoomType() == ZoomType.ZOOMOUT) {
					zoomInHorRange();
				}
				break;	
			default:
				break;
		}
	   }
	}
	
	/**
	 * Gets the width of the composite in pixels.
	 * 
	 * @return The width in pixels.
	 */
	public int getWidth() {
		// These are the bounds of the whole widget, not of the screen data area used for zoom
		// anchors.
		return getBounds().width;
	}

	/**
	 * Gets the height of the composite in pixels.
	 * 
	 * @return The height in pixels.
	 */
	public int getHeight() {
		return getBounds().height;
	}
}
