/*
 * Displays a JFreeChart on an SWT canvas and turns mouse input on that canvas into cursor tracing,
 * panning or rubber-band zooming. The chart is drawn into an off-screen image kept in the canvas
 * data and redrawn only when the chart changes, the size changes or a subclass asks for it. Each
 * paint also fills the rendering info that the zoom methods and getScreenDataArea read, so their
 * coordinates match the last painted frame. A press records a clamped start point and picks a mode
 * from modifier keys, moves pan, trace or stretch the zoom box, and release applies a zoom and
 * resets the press state. Subclasses supply double-click handling, selection updates, axis
 * shifting and optional overlays.
 */
package com.jalrivio.ruskin.charting.views;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.rcp.scrolling.MouseMode;
import com.jalrivio.ruskin.rcp.scrolling.core.ZoomRangType;
import com.jalrivio.ruskin.rcp.scrolling.core.ZoomStatus;
import com.jalrivio.ruskin.rcp.scrolling.core.ZoomType;

import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.DragDetectListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.SWTEventListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.event.ChartChangeEvent;
import org.jfree.chart.event.ChartChangeListener;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.event.ChartProgressListener;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.ValueAxisPlot;
import org.jfree.chart.plot.Zoomable;
import org.jfree.experimental.chart.swt.editor.SWTChartEditor;
import org.jfree.experimental.swt.SWTGraphics2D;

/**
 * A SWT composite that can display a {@link JFreeChart} object.
 */
public abstract class AbstractChartComposite extends Composite implements ChartChangeListener,
	ChartProgressListener, PaintListener, MouseListener, MouseMoveListener
{

    /** Localization resources. */
    protected static ResourceBundle localizationResources = ResourceBundle.getBundle("org.jfree.chart.LocalizationBundle");
    
    /**
     * Every zoom and mouse-down trace is written through this logger at error level.
     */
    private final Logger      debugLogger = Log4JLogger.getClientLogger();

    /** Default setting for buffer usage. */
    public static final boolean DEFAULT_BUFFER_USED = false;

    /** The default minimum drag distance that triggers a zoom. */
    public static final int     DEFAULT_ZOOM_TRIGGER_DISTANCE = 10;

    /** The chart that is displayed in the panel. */
    private JFreeChart        chart;

    /**
     * Fills the composite through the FillLayout and receives all painting and mouse events; this
     * instance is its paint, mouse and mouse-move listener.
     */
    protected Canvas canvas;
    
    /**
     * Holds ChartMouseListener entries that are told about presses and moves in cursor mode only.
     */
    private EventListenerList chartMouseListeners;

    /**
     * Set to true when the off-screen image must be redrawn from the chart on the next paint, and
     * cleared once that is done.
     */
    private boolean           refreshBuffer;
    /**
     * The off-screen image is also stored on the canvas under the "double-buffer-image" key, and
     * paintControl reads it back from there.
     */
    private Image             chartBuffer;
    /**
     * Together with the width, this is the size the buffer was created at, so a resize can be
     * detected and the image recreated.
     */
    private int               chartBufferHeight;
    private int               chartBufferWidth;

    /** The info object that displays shape details. */
    private ChartRenderingInfo    info;

    /** The anchor point. */
    private Point2D               anchor;

    /**
     * Press position clamped to the data area, kept in composite coordinates. It is null between
     * presses, and mouseMove does nothing while it is null.
     */
    protected Point        mouseDownPoint = null;

    /* these are used for zooming, if it is enabled */
    /** Zoom selection rectangle. This is null unless the user is dragging out a zoom area. */
    private transient Rectangle      zoomRectangle = null;
    
    /**
     * Smallest drag, in pixels along either axis, that turns a zoom-mode drag into an actual zoom
     * on release.
     */
    private int                      zoomTriggerDistance;

    protected boolean horizontalAxisTrace = false;

    protected boolean      verticalAxisTrace   = false;

    protected transient Integer verticalTraceLineItem;

    protected transient int horizontalTraceLineY;

    /**
     * A factor of 0.5 halves the visible span around the given point.
     */
    private double                   zoomInFactor  = 0.5;

    /**
     * Computed from zoomInFactor, which is already set because field initializers run in order:
     * 1.0 / 0.5 = 2.0, which doubles the span.
     */
    private double                   zoomOutFactor = 1.0 / zoomInFactor;

    /**
     * Mode chosen with enableCursorMode, enablePanMode or enableZoomMode; a modifier key can
     * override it for one press.
     */
    private MouseMode mouseMode = MouseMode.CURSOR;
    /**
     * Mode actually in use for the current press. It is set in mouseDown and reset to null in
     * mouseUp.
     */
    private MouseMode mouseModeOverride;
    
    /**
     * Null until setZoomStack is called; completed zoom selections are pushed here only when a
     * stack is set.
     */
    private Stack<ZoomStatus> zoomActionStack;
    
    /**
     * Cleared while panning and set again by restoreAutoBounds.
     */
    public boolean updateBounds = true;

    /**
     * Standard constructor: builds a panel that displays the specified chart.
     * 
     * @param parent  The parent composite.
     * @param style  The style.
     * @param chart  The chart.
     */
    public AbstractChartComposite(Composite parent, int style, JFreeChart chart)
    {
	// The SWT parent and style must be passed to the superclass before any child widget can be
	// created.
	super(parent, style);

	// Registers this composite as change and progress listener on the chart, so chart edits lead
	// to a repaint.
	setChart(chart);
	this.chartMouseListeners = new EventListenerList();
	
	// FillLayout makes the single canvas child take the whole client area. That is why
	// paintControl can size the buffer from the composite bounds.
	setLayout(new FillLayout());
	
	// Starts out empty and is filled by chart.draw during the first paint. Until then the data
	// area it reports has no painted geometry.
	this.info = new ChartRenderingInfo();
	this.refreshBuffer = false;
	this.zoomTriggerDistance = DEFAULT_ZOOM_TRIGGER_DISTANCE;
	
	// NO_BACKGROUND stops SWT from clearing the canvas before each paint; the buffered image
	// covers the whole area anyway.
	canvas = new Canvas(this, SWT.NO_BACKGROUND);
	canvas.addPaintListener(this);
	canvas.addMouseListener(this);
	canvas.addMouseMoveListener(this);
    }

    /**
     * Returns the anchor point.
     * 
     * @return The anchor point.
     */
    public Point2D getAnchor()
    {
        // Holds the press position in client coordinates, as set by mouseDown, or null before any
        // press. It is passed to chart.draw on every buffer refresh.
        return this.anchor;
    }

    /**
     * Sets the anchor point.
     * 
     * @param anchor
     *            the anchor point.
     */
    protected void setAnchor(Point2D anchor)
    {
        this.anchor = anchor;
    }

    /**
     * Returns the chart contained in the composite.
     * 
     * @return The chart (possibly <code>null</code>).
     */
    public JFreeChart getChart()
    {
        // Returns null after dispose or when no chart was given.
        return this.chart;
    }

    /**
     * Sets the chart that is displayed in the panel.
     * 
     * @param chart
     *            the chart (<code>null</code> permitted).
     */
    public void setChart(JFreeChart chart)
    {

        // stop listening for changes to the existing chart
        if (this.chart != null)
        {
            // Detaching from the old chart keeps its later changes from triggering repaints of
            // this composite.
            this.chart.removeChangeListener(this);
            this.chart.removeProgressListener(this);
        }

        // add the chart
        this.chart = chart;
        // A null chart is allowed; paintControl then only paints the background.
        if (chart != null)
        {
            this.chart.addChangeListener(this);
            this.chart.addProgressListener(this);
        }
    }

    /**
     * Returns a point inside the given rectangle, bounded by the X/Y values of
     * the given point.
     * 
     * @param anX  X value of the point to bound.
     * @param aY  Y value of the point to bound.
     * @param rectangle  The bounding rectangle.
     * 
     * @return A point inside the given rectangle, bounded by the X/Y values of the given point.
     */
    protected Point getPointInRectangle(int anX, int aY, Rectangle rectangle)
    {
	// Clamps each coordinate into the closed range from the edge to edge plus size. For example,
	// with x=10 and width=100, an X of 150 becomes 110 and an X of 5 becomes 10.
	anX = Math.max(rectangle.x, Math.min(anX, (rectangle.x + rectangle.width)));
	aY = Math.max(rectangle.y, Math.min(aY, (rectangle.y + rectangle.height)));
	return new Point(anX, aY);
    }

    /**
     * Zooms in on the domain axes around the given point.
     * 
     * @param imageX
     * @param imageY
     */
    public void zoomInDomain(double imageX, double imageY)
    {
	debugLogger.error("zoomInDomain: " + imageX + ":" + imageY);
        // Only plots implementing Zoomable react; any other plot leaves the axes unchanged.
        Plot plot = this.chart.getPlot();
        if (plot instanceof Zoomable)
        {
            Zoomable zoomable = (Zoomable) plot;
            Point2D.Double adjParam = new Point2D.Double(imageX, imageY);
            // The point is in screen pixels; the plot rendering info from the last paint maps it
            // to data values.
            zoomable.zoomDomainAxes(this.zoomInFactor, this.info.getPlotInfo(), adjParam);
        }
    }

    /**
     * Zooms in on the range axes around the given point.
     * 
     * @param imageX
     * @param imageY
     */
    public void zoomInRange(double imageX, double imageY)
    {
	debugLogger.error("zoomInRange: " + imageX + ":" + imageY);
        Plot plot = this.chart.getPlot();
        if (plot instanceof Zoomable)
        {
            Zoomable zoomable = (Zoomable) plot;
            Point2D.Double adjParam = new Point2D.Double(imageX, imageY);
            zoomable.zoomRangeAxes(this.zoomInFactor, this.info.getPlotInfo(), adjParam);
        }
    }

    /**
     * Zooms out on both the domain and range axes around the given point.
     * 
     * @param imageX
     * @param imageY
     */
    public void zoomOutBoth(double imageX, double imageY)
    {
	debugLogger.error("zoomOutBoth: " + imageX + ":" + imageY);
        // Domain is zoomed first and range second. Each uses zoomOutFactor, so both spans double
        // around the same point.
        this.zoomOutDomain(imageX, imageY);
        this.zoomOutRange(imageX, imageY);
    }

    /**
     * Zooms out on the domain axes around the given point.
     * 
     * @param imageX
     * @param imageY
     */
    public void zoomOutDomain(double imageX, double imageY)
    {
        Plot plot = this.chart.getPlot();
        if (plot instanceof Zoomable)
        {
            Zoomable zoomable = (Zoomable) plot;
            Point2D.Double zoomAdjParam = new Point2D.Double(imageX, imageY);
            zoomable.zoomDomainAxes(this.zoomOutFactor, this.info.getPlotInfo(), zoomAdjParam);
        }
    }

    /**
     * Zooms out on the range axes around the given point.
     * 
     * @param imageX
     * @param imageY
     */
    public void zoomOutRange(double imageX, double imageY)
    {
        Plot plot = this.chart.getPlot();
        if (plot instanceof Zoomable)
        {
            Zoomable zoomable = (Zoomable) plot;
            Point2D.Double adjParam = new Point2D.Double(imageX, imageY);
            zoomable.zoomRangeAxes(this.zoomOutFactor, this.info.getPlotInfo(), adjParam);
        }
    }

    /**
     * Zooms the chart to the given screen rectangle.
     * 
     * @param rectangle
     */
    public void zoom(Rectangle rectangle)
    {
	debugLogger.error("zoom: " + rectangle);
        // normalise a selection that was dragged up or to the left
        int x;
        int width;
        if (rectangle.width >= 0)
        {
            x = rectangle.x;
            width = rectangle.width;
        }
        else
        {
            x = rectangle.x + rectangle.width;
            width = -rectangle.width;
        }
        int y;
        int height;
        if (rectangle.height >= 0)
        {
            y = rectangle.y;
            height = rectangle.height;
        }
        else
        {
            y = rectangle.y + rectangle.height;
            height = -rectangle.height;
        }

        Point2D.Double zoomAdjParam = new Point2D.Double(x, y);
        PlotRenderingInfo plotInfo = this.info.getPlotInfo();
        // The data area and plot info both come from the last paint, so the selection must be in
        // the same coordinates as that frame.
        Rectangle screenDataArea = getScreenDataArea();

        // Horizontal bounds are fractions of the data width, measured from the left edge. With the
        // data area at x=100 and width 400, a selection from 200 to 300 gives h1=0.25 and h2=0.5.
        double h1 = (double) (x - screenDataArea.x) / (double) screenDataArea.width;
        double h2 = (double) ((x + width) - screenDataArea.x) / (double) screenDataArea.width;
        // Vertical fractions are measured up from the bottom, because screen y grows downward
        // while range values grow upward. With the data area at y=50 and height 200, a box at
        // y=100 with height 50 gives v1=(250-100-50)/200=0.5 and v2=(250-100)/200=0.75.
        double v1 = (double) ((screenDataArea.y + screenDataArea.height) - y - height)
		/ (double) screenDataArea.height;
        double v2 = (double) ((screenDataArea.y + screenDataArea.height) - y) / (double) screenDataArea.height;
        
        Plot plot = this.chart.getPlot();
        if (plot instanceof Zoomable)
        {
            Zoomable zoomable = (Zoomable) plot;
            // The lower and upper fractions pick the part of each axis's current range that stays
            // visible.
            zoomable.zoomDomainAxes(h1, h2, plotInfo, zoomAdjParam);
            zoomable.zoomRangeAxes(v1, v2, plotInfo, zoomAdjParam);
        }
    }

    /**
     * Receives a chart change event.
     * <P>
     * Marks the chart buffer for refresh and schedules a redraw of the canvas.
     * 
     * @param event
     *            information about the chart change.
     */
    public void chartChanged(ChartChangeEvent event)
    {

        // ensure the chart buffer is cleared
        this.refreshBuffer = true;

        // Chart change events can arrive off the UI thread, so the redraw is posted to the
        // workbench display thread instead of being run here.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            public void run()
            {
                // The canvas may be disposed between posting this runnable and running it.
                if (!canvas.isDisposed())
                    canvas.redraw();
            }
        });
    }

    public void forceRedraw()
    {
	// Repaints right away and keeps whatever refresh flag is already pending.
	forceRedraw(this.refreshBuffer);
    }

    /**
     * Unlike redraw, this paints synchronously by calling the paint listeners directly with a
     * full-canvas event. Passing true forces the chart to be drawn into the buffer again.
     */
    public void forceRedraw(boolean refreshNeeded)
    {
	this.refreshBuffer = refreshNeeded;
	
	Event e = new Event();
	// This GC is created here, so it is disposed here once the listeners have returned.
	e.gc = new GC(canvas);
	e.x = 0;
	e.y = 0;
	e.width = canvas.getBounds().width;
	e.height = canvas.getBounds().height;
	e.count = 0;
	canvas.notifyListeners(SWT.Paint, e);
	e.gc.dispose();
    }

    /**
     * Adds a listener for mouse events on the chart. In cursor mode these
     * listeners are notified when the mouse is pressed or moved on the chart.
     * 
     * @param listener
     *            the mouse listener to add.
     */
    public void addChartMouseListener(ChartMouseListener listener)
    {
	// Listeners added here are called in reverse order of adding, because mouseDown and mouseMove
	// walk the array from the end.
	chartMouseListeners.add(ChartMouseListener.class, listener);
    }

    /**
     * Removes a mouse click listener from the chart.
     * 
     * @param listener the mouse listener to remove.
     */
    public void removeChartMouseListener(ChartMouseListener listener)
    {
	chartMouseListeners.remove(ChartMouseListener.class, listener);
    }
    
    /**
     * Receives notification of a chart progress event; ignored here.
     * 
     * @param event the event.
     */
    public void chartProgress(ChartProgressEvent event)
    {
    }

    /**
     * Restore auto initial ranges and domains for the plot.
     */
    public void restoreAutoBounds()
    {
    	// Restores the flag that panning clears, then lets both axis groups return to automatic
    	// bounds.
    	updateBounds = true;
	this.restoreAutoDomainBounds();
	this.restoreAutoRangeBounds();
    }

    /**
     * Restores auto bounds for the domain axes, but only if the plot supports
     * this (i.e. implements the <code>Zoomable</code> interface).
     */
    public void restoreAutoDomainBounds() {
	Plot plot = this.chart.getPlot();
	if (plot instanceof Zoomable)
	{
	    Zoomable z = (Zoomable) plot;
	    Point point = mouseDownPoint != null ? mouseDownPoint : new Point(0,0);
	    // Uses a zoom factor of 0.0, which JFreeChart's value axes take as a request to restore
	    // automatic range. The anchor point is the press point, or the origin when no press is
	    // active.
	    z.zoomDomainAxes(0.0, this.info.getPlotInfo(), SWTUtils.toAwtPoint(point));
	}
    }
    
    public void restoreAutoRangeBounds()
    {
	Plot plot = this.chart.getPlot();
	if (plot instanceof ValueAxisPlot)
	{
	    Zoomable z = (Zoomable) plot;
	    Point point = mouseDownPoint != null ? mouseDownPoint : new Point(0,0);
	    z.zoomRangeAxes(0.0, this.info.getPlotInfo(), SWTUtils.toAwtPoint(point));
	}
    }

    /**
     * Returns a rectangle (in Java2D space) that approximates the data area
     * for the plot.
     * 
     * @return The screen data area for the plot.
     */
    public Rectangle getScreenDataArea() {
    	// The data area is in chart-drawing coordinates from the last paint. Adding the
    	// client-area origin moves it into the coordinates that mouse events use.
    	Rectangle2D dataArea = this.info.getPlotInfo().getDataArea();
    	Rectangle clientArea = getClientArea();
    	int x = (int) (dataArea.getX() + clientArea.x);
    	int y = (int) (dataArea.getY() + clientArea.y);
    	// The int casts truncate; a data area at x=55.7 with width 300.9 becomes x=55 and width
    	// 300.
    	int width = (int) dataArea.getWidth();
    	int height = (int) dataArea.getHeight();
    	return new Rectangle(x, y, width, height);
    }

    public boolean getHorizontalAxisTrace()
    {
        return this.horizontalAxisTrace;
    }

    public void setHorizontalAxisTrace(boolean flag)
    {
        this.horizontalAxisTrace = flag;
    }

    public boolean getVerticalAxisTrace()
    {
        return this.verticalAxisTrace;
    }

    public void setVerticalAxisTrace(boolean flag)
    {
        this.verticalAxisTrace = flag;
    }


    /**
     * Passes a raw SWT listener on to the canvas and registers it only for the first interface it
     * matches, in the order checked here. A listener implementing none of these interfaces is
     * ignored.
     */
    public void addSWTListener(SWTEventListener listener)
    {
        if (listener instanceof ControlListener)
        {
    	canvas.addControlListener((ControlListener) listener);
        }
        else if (listener instanceof DisposeListener)
        {
    	canvas.addDisposeListener((DisposeListener) listener);
        }
        else if (listener instanceof DragDetectListener)
        {
    	canvas.addDragDetectListener((DragDetectListener) listener);
        }
        else if (listener instanceof FocusListener)
        {
    	canvas.addFocusListener((FocusListener) listener);
        }
        else if (listener instanceof HelpListener)
        {
    	canvas.addHelpListener((HelpListener) listener);
        }
        else if (listener instanceof KeyListener)
        {
    	canvas.addKeyListener((KeyListener) listener);
        }
        else if (listener instanceof MenuDetectListener)
        {
    	canvas.addMenuDetectListener((MenuDetectListener) listener);
        }
        else if (listener instanceof MouseListener)
        {
    	canvas.addMouseListener((MouseListener) listener);
        }
        else if (listener instanceof MouseMoveListener)
        {
    	canvas.addMouseMoveListener((MouseMoveListener) listener);
        }
        else if (listener instanceof MouseTrackListener)
        {
    	canvas.addMouseTrackListener((MouseTrackListener) listener);
        }
        else if (listener instanceof MouseWheelListener)
        {
    	canvas.addMouseWheelListener((MouseWheelListener) listener);
        }
        else if (listener instanceof PaintListener)
        {
    	canvas.addPaintListener((PaintListener) listener);
        }
        else if (listener instanceof TraverseListener)
        {
    	canvas.addTraverseListener((TraverseListener) listener);
        }
    }

    /**
     * Each enable method sets both the mode and the cursor shape shown over the composite.
     */
    public void enableCursorMode()
    {
	mouseMode = MouseMode.CURSOR;
	setCursor(SWT.CURSOR_IBEAM);
    }
    
    public void enablePanMode()
    {
	mouseMode = MouseMode.PAN;
	setCursor(SWT.CURSOR_HAND);
    }
    
    public void enableZoomMode()
    {
	mouseMode = MouseMode.ZOOM;
	setCursor(SWT.CURSOR_CROSS);
    }
    
    protected void setCursor(int cursorStyle)
    {
	// System cursors belong to the display, so this does not create a cursor that would need
	// disposing.
	setCursor(getDisplay().getSystemCursor(cursorStyle));
    }
    
    /**
     * Shift held alone forces zoom mode, Ctrl held alone forces pan mode.
     */
    MouseMode flipMode(MouseMode mode, int stateMask)
    {
	// The state mask must equal the modifier exactly. Shift together with Ctrl, or with any other
	// bit set, leaves the chosen mode unchanged.
	if (stateMask == SWT.SHIFT)
	{
	    return MouseMode.ZOOM;
	}
        else if (stateMask == SWT.CTRL)
        {
    	return MouseMode.PAN;
        }
        return mode;
    }
    
    /**
     * The mouse listener interface needs this method; each subclass decides what a double click
     * does.
     */
    public abstract void mouseDoubleClick(MouseEvent arg0);

    public void mouseDown(MouseEvent event)
    {
	Rectangle screenDataArea = getScreenDataArea();
	// Stops handling of the press when no data area is available.
	if (screenDataArea == null) {
	    debugLogger.error("sDA is null!");
	    return;
	}
	// The start point is clamped into the data area, so pan and zoom always begin inside the plot
	// even when the press lands on an axis or margin.
	this.mouseDownPoint = getPointInRectangle(event.x, event.y, screenDataArea);
	int clientX = event.x - getClientArea().x;
	int clientY = event.y - getClientArea().y;
	// The anchor and entity lookup use client-relative coordinates, because chart entities are
	// recorded in drawing space.
	this.anchor = new Point2D.Double(clientX, clientY);
	
	ChartEntity entity = null;
        if (this.info != null)
        {
            EntityCollection entities = this.info.getEntityCollection();
            if (entities != null)
        	entity = entities.getEntity(clientX, clientY);
        }
        // The override holds for the whole press, so releasing the modifier halfway through a drag
        // does not switch modes.
        this.mouseModeOverride = flipMode(mouseMode, event.stateMask);
        switch (this.mouseModeOverride)
	{
		case CURSOR:
		// Tracing and the selection update run before the listener check, so they happen even when
		// no chart mouse listeners are registered.
		this.setHorizontalAxisTrace(true);
		this.handleAxisTrace(event);
		handleSelectionChange();
        	Object listeners[] = this.chartMouseListeners.getListeners(ChartMouseListener.class);
            	// With no listeners this returns early, which also skips the redraw below.
            	if (listeners.length == 0)
		    return;
        	java.awt.event.MouseEvent awtMouseEvent = SWTUtils.toAwtMouseEvent(event);
        	ChartMouseEvent ev = new ChartMouseEvent(getChart(), awtMouseEvent, entity);
        	for (int i = listeners.length - 1; i >= 0; --i)
        	    ((ChartMouseListener) listeners[i]).chartMouseClicked(ev);
        	canvas.redraw();
		break;
		case PAN:
		break;
		case ZOOM:
		default:
	}
    }

    /**
     * Called on each cursor-mode press, and on cursor-mode moves when chart mouse listeners exist.
     */
    protected abstract void handleSelectionChange();

    public void mouseMove(MouseEvent event)
    {
	Rectangle screenDataArea =  getScreenDataArea();
	
	// Moves only act during a press. Plain hovering finds mouseDownPoint null and does nothing.
	if (mouseDownPoint != null && this.mouseModeOverride != null)
	{
    	switch (this.mouseModeOverride)
    	{
        	case PAN:
        	{
            		updateBounds = false;
        		Point pointInRectangle = getPointInRectangle(event.x, event.y, screenDataArea);
        		java.awt.Point start = new java.awt.Point(mouseDownPoint.x, mouseDownPoint.y);
        		java.awt.Point end = new java.awt.Point(pointInRectangle.x, pointInRectangle.y);
        		// dx and dy are measured from the last handled point to the clamped current point,
        		// so dragging right or down gives negative values.
        		int dx = start.x - end.x;
        		int dy = start.y - end.y;
        		// get full size of the value axis
        		double panRange = getChart().getXYPlot().getRangeAxis().getRange().getLength();
        		// Horizontal pan is given as a share of the data width; a 40-pixel drag across a
        		// 400-pixel area gives 0.1.
        		double percent = ((double) dx) / screenDataArea.width;
        		shiftHorRangePercent(percent);
        		// Vertical pan is turned from pixels into range units by scaling with the full
        		// range length over the data height.
        		shiftVerRange(dy * panRange / screenDataArea.height);
        		// Moving the start point to the current point makes each event shift by its own
        		// small step, instead of adding up from the original press.
        		mouseDownPoint = pointInRectangle;
        		break;
        	}
        	case CURSOR:
        	{
            		this.setHorizontalAxisTrace(true);
	        	Point pointInRectangle = getPointInRectangle(event.x, event.y, screenDataArea);
	        	java.awt.Point start = new java.awt.Point(mouseDownPoint.x, mouseDownPoint.y);
            		this.handleAxisTrace(event);
            		ChartEntity entity = null;
            		int clientX = event.x - getClientArea().x;
            		int clientY = event.y - getClientArea().y;
            		if (this.info != null)
            		{
                		EntityCollection entities = this.info.getEntityCollection();
                		if (entities != null)
                    	    entity = entities.getEntity(clientX, clientY);
            		}
        		// Listeners get chartMouseMoved, not chartMouseClicked, and the selection update
        		// happens only when at least one listener exists.
        		Object listeners[] = this.chartMouseListeners.getListeners(ChartMouseListener.class);
            		if (listeners.length == 0)
            		    return;
            		handleSelectionChange();
            		java.awt.event.MouseEvent awtMouseEvent = SWTUtils.toAwtMouseEvent(event);
            		ChartMouseEvent ev = new ChartMouseEvent(getChart(), awtMouseEvent, entity);
            		for (int i = listeners.length - 1; i >= 0; --i)
                	((ChartMouseListener) listeners[i]).chartMouseMoved(ev);
            		canvas.redraw();
        		
        		break;
        	}
        	case ZOOM:
            	{
            		if (mouseDownPoint != null)
                	{
                		Point pointInRectangle = getPointInRectangle(event.x, event.y, screenDataArea);
                		boolean horizontal = true;
                		boolean vertical = true;
                    		if (horizontal && vertical)
                    		{
                        		// The rectangle keeps the signed width and height of the drag;
                        		// zoom() turns it into a positive box when the zoom is applied.
                        		this.zoomRectangle = new Rectangle(mouseDownPoint.x, mouseDownPoint.y,
                        			pointInRectangle.x - mouseDownPoint.x, pointInRectangle.y - mouseDownPoint.y);
                    		}
                    		else if (horizontal)
                    		{
                        		this.zoomRectangle = new Rectangle(mouseDownPoint.x, screenDataArea.y,
                        			pointInRectangle.x - mouseDownPoint.x, screenDataArea.height);
                    		}
                    		else if (vertical)
                    		{
                        		int yy = Math.max(pointInRectangle.y, screenDataArea.y);
                        		this.zoomRectangle = new Rectangle(screenDataArea.x, mouseDownPoint.y,
                        			screenDataArea.width, yy - mouseDownPoint.y);
                    		}
                		// Only the overlay changes, so the buffer is not refreshed; paintControl
                		// draws the box on top of the cached image.
                		canvas.redraw();
            		}
            		break;
            	}
            	default:
            	}
    	}
        
    }

    public void mouseUp(MouseEvent event)
    {
	// Only the primary button can complete a zoom. The state reset at the end runs for every
	// button.
	switch (event.button) {
	case 1:
	    switch (this.mouseModeOverride == null ? MouseMode.CURSOR : this.mouseModeOverride) {
	    case PAN:
	    case CURSOR:
		break;
	    case ZOOM:
		if (this.zoomRectangle != null) {
		    boolean horizontal = true;
                    boolean vertical = true;
                    // A zoom goes ahead if either side of the box reaches the trigger distance.
                    // With the default of 10, a 5 by 30 drag still zooms.
                    horizontal = horizontal && Math.abs(zoomRectangle.width) >= this.zoomTriggerDistance;
                    vertical = vertical && Math.abs(zoomRectangle.height) >= this.zoomTriggerDistance;
		    if (!horizontal && !vertical) {
			break;
		    } else {
			// A copy of the selection is pushed onto the stack before zooming, because
			// zoomRectangle is cleared right after this method returns.
			ZoomStatus rec = new ZoomStatus();
			rec.setSelection(new Rectangle(zoomRectangle.x, zoomRectangle.y,
			    zoomRectangle.width, zoomRectangle.height));
			rec.setRangType(ZoomRangType.SELECTION);
			rec.setZoomType(ZoomType.ZOOMIN);
	                setLastZoomStatus(rec);
	                zoom(zoomRectangle);
		    }
		}
		break;
	    default:
	    }
	    if (zoomRectangle == null) {
	        Rectangle screenDataArea =  getScreenDataArea();
	        if (screenDataArea != null) mouseDownPoint = getPointInRectangle(event.x, event.y, screenDataArea);
	    }
	}
	// Clearing all three press fields ends the drag, so later moves do nothing until the next
	// press.
	this.mouseDownPoint = null;
	this.zoomRectangle = null;
	this.mouseModeOverride = null;
    }
    
    /**
     * Synchronized so pushes and stack replacement through this method do not interleave. A null
     * record or a missing stack is skipped.
     */
    private synchronized void setLastZoomStatus(ZoomStatus rec) {
	if (rec != null && zoomActionStack != null) zoomActionStack.push(rec);
    }

    public void setZoomStack(Stack stack)
    {
	this.zoomActionStack = stack;
    }
    
    /**
     * Subclasses move the visible domain; pan mode calls the percent variant with a fraction of
     * the data width.
     */
    public abstract void shiftHorRange(double shift);

    public abstract void shiftHorRangePercent(double percent);

    /**
     * Receives a shift already in range-axis units.
     */
    public abstract void shiftVerRange(double shift);

    /**
     * An empty hook; subclasses override it to draw or update trace lines on press and move.
     */
    protected void handleAxisTrace(MouseEvent event) {}

    public void paintControl(PaintEvent arg0)
    {
	// The composite's width and height size the buffer; because of FillLayout they match the
	// canvas.
	Rectangle bounds = getBounds();
	if (this.chart == null)
        {
	    canvas.drawBackground(arg0.gc, 0, 0,
		bounds.width, bounds.height);
            return;
        }
	
	// This wraps the canvas GC only to copy the buffered image, and it is disposed at the end of
	// the paint.
	SWTGraphics2D g2 = new SWTGraphics2D(arg0.gc);
        Rectangle2D chartArea;
        double chartWidth = bounds.width;
        double chartHeight = bounds.height;
        // A zero-sized image cannot be created, so painting stops while the composite has no area.
        if (chartWidth == 0 || chartHeight == 0)
            return;

        // get the buffer
        chartBuffer = (Image) canvas.getData("double-buffer-image");

        // check whether the buffer needs to be refreshed
        if (chartBuffer == null || chartBufferWidth != bounds.width || chartBufferHeight != bounds.height || isRefreshNeeded())
        {
            chartBufferWidth = bounds.width;
            chartBufferHeight = bounds.height;
            if (chartBuffer != null)
                chartBuffer.dispose();
            chartBuffer = new Image(getDisplay(), this.chartBufferWidth, this.chartBufferHeight);
            // A new image is blank, so the chart must be drawn into it in this same paint.
            refreshBuffer = true;
        }
        if (refreshBuffer)
        {
            GC bufferGC = new GC(chartBuffer);
            // The chart's antialias settings are copied onto the SWT GC, so the SWT drawing looks
            // the same as Java2D output.
            if (this.chart.getAntiAlias())
                bufferGC.setAntialias(SWT.ON);
            if (this.chart.getTextAntiAlias() == RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                bufferGC.setTextAntialias(SWT.ON);
            SWTGraphics2D bufferG2 = new SWTGraphics2D(bufferGC);
            chartArea = new Rectangle2D.Double(0, 0, chartWidth, chartHeight);

            // Besides drawing, this fills info with the data area and entities that mouse handling
            // and zooming read later.
            this.chart.draw(bufferG2, chartArea, getAnchor(), this.info);
            
            // Subclass overlays drawn here are kept in the cached image. Cursor, calibration and
            // zoom-box overlays are drawn fresh on every paint instead.
            drawAvgZone(bufferGC);

            // Storing the image on the canvas lets the next paint find it through getData.
            canvas.setData("double-buffer-image", chartBuffer);
            bufferG2.dispose();
            bufferGC.dispose();
            refreshBuffer = false;
        }

        g2.drawImage(chartBuffer, 0, 0);

        // Computed after the buffer refresh, so overlays line up with the chart just drawn.
        Rectangle screenDataArea = getScreenDataArea();

        drawCursor(screenDataArea, arg0);
        drawCalibrationPoints(screenDataArea, arg0);

        // redraw the zoom rectangle (if present)
        if (this.zoomRectangle != null)
            arg0.gc.drawRectangle(zoomRectangle);
                
        g2.dispose();
    }

    /**
     * Subclasses return true to force the chart to be drawn again on every paint where this is
     * checked.
     */
    protected boolean isRefreshNeeded()
    {
	return false;
    }

    protected void drawCursor(Rectangle screenDataArea, PaintEvent event) {}

    protected void drawCalibrationPoints(Rectangle screenDataArea, PaintEvent event) {}

    protected void drawAvgZone(GC gc) {}

    private void attemptEditChartProperties()
    {
        // Opens JFreeChart's SWT property editor on this chart, bound to the canvas display.
        SWTChartEditor editor = new SWTChartEditor(canvas.getDisplay(), this.chart);
        editor.open();
    }

    /**
     * Dispose of system resources.
     */
    public void dispose()
    {
        // Detaches from the chart first, so a late change event cannot post a redraw to a disposed
        // canvas.
        if (!isDisposed() && chart != null)
        {
            chart.removeChangeListener(this);
            chart.removeProgressListener(this);
        }
        // The image holds native resources, so it must be disposed explicitly.
        if (chartBuffer != null && !chartBuffer.isDisposed())
            chartBuffer.dispose();
        // Fields are cleared only after the superclass has disposed the canvas. After this,
        // getChart returns null.
        super.dispose();
        info = null;
        chart = null;
    }

}
