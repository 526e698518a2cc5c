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
public abstract class AbstractScrollableThumbnailChartComposite extends AbstractThumbnailChartComposite implements IScrollableObject {

	private static final long serialVersionUID = 602870489722704384L;
	protected Logger debugLogger = Log4JLogger.getClientLogger();
	protected Composite parent;
	/**
	 * Listeners are called in the order they were added, and the list can hold the same listener
	 * more than once.
	 */
	private transient List<DisplayChangeListener> displayChangelisteners;
	protected Boolean isZoomed = false;
	
	public AbstractScrollableThumbnailChartComposite(JFreeChart chart, Composite parent){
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
			// Index 0 is the primary domain axis. The array cannot be empty here, since a zero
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
		// With no domain axes the result is null rather than an empty array, so callers must check
		// for null.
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
		// Every domain axis is changed, including secondary ones.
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
		// The pixel is converted through the primary domain axis and the current screen data area,
		// so the value depends on the present zoom. The nearest sample is looked up in dataset 0
		// only.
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
		// The item is an index into series 0 of dataset 0 and must be within that series. The
		// result is rounded, so 123.5 becomes 124.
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
			// Auto-ranging is turned off on all domain axes before zooming, so the domain stops
			// being fitted to the data afterwards.
			setDomainAutoRanging(false);
			// The anchor is the centre of the data area. For x 10 and width 201 it is 10 + 100 =
			// 110, because integer division drops the half.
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
		// Nothing prevents duplicates. A listener added twice is notified twice per event.
		displayChangelisteners.add(displayChangeListener);
	}
	
	/**
	 * Remove a display change listener.
	 * 
	 * @param displayChangeListener listener.
	 */
	public void removeDisplayChangeListener(DisplayChangeListener displayChangeListener) {
		// Only the first entry equal to the argument is removed.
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
		// The SWT event carries the parent composite as its widget, and this thumbnail is passed
		// as the event source.
		event.widget = parent;
	    
		notifyDisplayChangeListeners(new DisplayChangeEvent(event, this, type));
	}
	
	
	/**
	 * Notify the display change listener with a given DisplayChangeEvent.
	 * 
	 * @param event DisplayChangeEvent.
	 */
	public void notifyDisplayChangeListeners(DisplayChangeEvent event) {
		// Adding or removing listeners from inside displayChanged makes the ArrayList iterator
		// throw ConcurrentModificationException. An exception from one listener skips the rest.
		for (DisplayChangeListener listener : displayChangelisteners) {
			listener.displayChanged(event);
		}
	}
	
	
	// AbstractThumbnailChartComposite methods
	
	/**
	 * Zoom in a given screen data area.
	 */
	@Override
	public void zoom(Rectangle selection) {
		// The selection is applied first. Auto-ranging is then disabled on both axes so the zoomed
		// ranges remain.
		super.zoom(selection);	
		setDomainAutoRanging(false);
		setRangeAutoRanging(false);
		// Two events are sent, horizontal before vertical.
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
		// isZoomed changes only after the listeners run, so they still see its previous value.
		isZoomed = true;
	}
	
	public void unZoom(ZoomStatus zoomStatus) {
		// A null status is ignored. Each step is reversed on its own axis: a ZOOMIN by zooming out
		// and a ZOOMOUT by zooming in. Other types do nothing.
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
	 * Gets the width of the thumbnail in pixels.
	 * 
	 * @return The width in pixels.
	 */
	public int getWidth() {
		// These are the bounds of the whole widget, not the screen data area used as the zoom
		// anchor.
		return getBounds().width;
	}

	/**
	 * Gets the height of the thumbnail in pixels.
	 * 
	 * @return The height in pixels.
	 */
	public int getHeight() {
		return getBounds().height;
	}
}
