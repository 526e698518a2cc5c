package com.jalrivio.ruskin.charting.views;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.rcp.scrolling.MouseMode;
import com.jalrivio.ruskin.rcp.scrolling.core.ZoomStatus;

import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.EventListener;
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
 *
 * NOTE This class is Eclipse SWT specific: compare ChartCanvas for Swing (AWT)
 * specific implementation.
 */
public abstract class AbstractThumbnailChartComposite extends Composite implements ChartChangeListener, ChartProgressListener, PaintListener, MouseListener, MouseMoveListener {

	/**
	 * This is cleared on every mouseUp.
	 */
	protected Integer lastSelection;

	private final Logger debugLogger = Log4JLogger.getClientLogger();

	/** Default setting for buffer usage. */
	public static final boolean DEFAULT_BUFFER_USED = false;

	/** Default zoom trigger distance. */
	public static final int DEFAULT_ZOOM_TRIGGER_DISTANCE = 10;

	/** The chart. */
	private JFreeChart chart;

	/** The canvas the chart is painted on. */
	protected Canvas canvas;

	/** Storage for registered (chart) mouse listeners. */
	private EventListenerList chartMouseListeners;

	/**
	 * When true, the next paint renders the chart into chartImage again instead of reusing it.
	 */
	private boolean refreshImage;

	/** The off-screen image used for buffered, flicker-free painting. */
	private Image chartImage;

	/**
	 * This records the size chartImage was created with, compared against the bounds to detect a
	 * resize.
	 */
	private int chartImageHeight;
	private int chartImageWidth;

	/**
	 * Records information about the drawing of the chart.
	 */
	private ChartRenderingInfo info;

	/** The chart anchor point. */
	private Point2D anchor;

	/**
	 * This is non-null only while a button is held, and always lies inside the screen data area.
	 */
	protected Point mouseDownPoint = null;

	private transient Rectangle zoomRectangle = null;

	private int zoomTriggerDistance;

	protected boolean horizontalAxisTrace = false;

	protected boolean verticalAxisTrace = false;

	protected transient Integer leftWindowTerminatorLineItem;
	protected transient Integer rightWindowTerminatorLineItem;
	protected transient Integer leftZoomTerminatorLineItem;
	protected transient Integer rightZoomTerminatorLineItem;
	protected transient Integer leftWindowShadowTerminatorLineItem;
	protected transient Integer rightWindowShadowTerminatorLineItem;

	protected transient Boolean isLeftZoomTerminatorLineItemSelected = false;
	protected transient Boolean isRightZoomTerminatorLineItemSelected = false;
	protected transient Boolean isZoomWindowSelected = false;
	protected transient Boolean isMouseDown = false;
	protected transient Boolean hasWindowMoved = false;

	protected transient int horizontalTraceLineY;

	/** The zoom in factor. */
	private double zoomInFactor = 0.5;

	/** The zoom out factor. */
	private double zoomOutFactor = 1.0 / zoomInFactor;

	/**
	 * getBundle throws MissingResourceException during class initialisation if this bundle is
	 * absent.
	 */
	protected static ResourceBundle localizationResources = ResourceBundle.getBundle("org.jfree.chart.LocalizationBundle");

	private MouseMode mouseMode = MouseMode.CURSOR;
	/** The mode selected when the mouse button is pushed */
	private MouseMode mouseModeOverride;

	/**
	 * An action stack for zoom events; initially null, set through setZoomStack.
	 */
	private Stack<ZoomStatus> zoomActionStack;

	/**
	 * Flag set during "restore auto bounds" operations.
	 */
	public boolean updateBounds = true;

	/**
	 * This is the screen data area as of the last paint, handed to drawWindow.
	 */
	private Rectangle currentArea;

	/**
	 * Constructs the AbstractThumbnailChartComposite.
	 * 
	 * @param parent
	 *            the parent composite.
	 * @param style
	 *            the style for the AbstractThumbnailChartComposite
	 * @param chart
	 *            the chart.
	 */

	public AbstractThumbnailChartComposite(Composite parent, int style, JFreeChart chart) {
		super(parent, style);
		setChart(chart);
		this.chartMouseListeners = new EventListenerList();
		setLayout(new FillLayout());
		this.info = new ChartRenderingInfo();
		this.refreshImage = false;
		this.zoomTriggerDistance = DEFAULT_ZOOM_TRIGGER_DISTANCE;
		
		// NO_BACKGROUND stops SWT clearing the canvas before each paint, since paintControl covers
		// it with the buffered image.
		canvas = new Canvas(this, SWT.NO_BACKGROUND);
		canvas.addPaintListener(this);
		canvas.addMouseListener(this);
		canvas.addMouseMoveListener(this);
	}

	/**
	 * Returns the chart anchor point.
	 * 
	 * @return The anchor point.
	 * 
	 * @see #setAnchor(Point2D)
	 */
	public Point2D getAnchor() {
		return this.anchor;
	}

	/**
	 * Sets the anchor point. This method is provided for the use of subclasses, not end users.
	 * 
	 * @param anchor
	 *            the anchor point.
	 * 
	 * @see #getAnchor()
	 */
	protected void setAnchor(Point2D anchor) {
		this.anchor = anchor;
	}

	/**
	 * Returns the chart that is displayed within the AbstractThumbnailChartComposite.
	 * 
	 * @return The chart.
	 * 
	 * @see #setChart(JFreeChart)
	 */
	public JFreeChart getChart() {
		return this.chart;
	}

	/**
	 * Sets the chart the AbstractThumbnailChartComposite will display.
	 * 
	 * @param chart
	 *            the chart.
	 * 
	 * @see #getChart()
	 */
	public void setChart(JFreeChart chart) {

		// stop listening for changes to the existing chart
		if (this.chart != null) {
			// This detaches from the old chart so its changes no longer repaint this composite. A
			// null chart is allowed and is painted as background only.
			this.chart.removeChangeListener(this);
			this.chart.removeProgressListener(this);
		}

		// add the new chart
		this.chart = chart;
		if (chart != null) {
			this.chart.addChangeListener(this);
			this.chart.addProgressListener(this);
		}
	}

	/**
	 * Translates a screen point to a point on the given screen rectangle. If the point lies outside the rectangle, the coordinates re-set to the nearest point inside the rectangle.
	 * 
	 * @param x
	 *            x-coordinate of the point
	 * @param y
	 *            y-coordinate of the point
	 * @param rectangle
	 *            the rectangle, to which the point is translated.
	 * @return Returns the point on the given rectangle.
	 */
	protected Point getPointInRectangle(int x, int y, Rectangle rectangle) {
		// Clamping includes the right and bottom edges. With x=10 and width=100, 150 becomes 110
		// and -5 becomes 10.
		x = Math.max(rectangle.x, Math.min(x, rectangle.x + rectangle.width));
		y = Math.max(rectangle.y, Math.min(y, rectangle.y + rectangle.height));
		return new Point(x, y);
	}

	// zooming methods
	/**
	 * Zooms in (on the current display).
	 * 
	 * @param x
	 *            The x-value (in Java2D space).
	 * @param y
	 *            The y-value (in Java2D space).
	 */
	public void zoomInDomain(double x, double y) {
		
		debugLogger.error("zoomInDomain: " + x + ":" + y);
		
		Plot p = this.chart.getPlot();
		if (p instanceof Zoomable) {
			Zoomable z = (Zoomable) p;
			Point2D.Double pt = new Point2D.Double(x, y);
			// A factor of 0.5 halves the domain length around the given point.
			z.zoomDomainAxes(this.zoomInFactor, this.info.getPlotInfo(), pt);
		}
	}

	/**
	 * Zooms in on the current display.
	 * 
	 * @param x
	 *            The x-value (in Java2D space).
	 * @param y
	 *            The y-value (in Java2D space).
	 */
	public void zoomInRange(double x, double y) {
		
		debugLogger.error("zoomInRange: " + x + ":" + y);

		Plot p = this.chart.getPlot();
		if (p instanceof Zoomable) {
			Zoomable z = (Zoomable) p;
			Point2D.Double pt = new Point2D.Double(x, y);
			z.zoomRangeAxes(this.zoomInFactor, this.info.getPlotInfo(), pt);
		}
	}

	/**
	 * Zooms out on the chart.
	 * 
	 * @param x
	 *            The x-value (in screen coordinates).
	 * @param y
	 *            The y-value (in screen coordinates).
	 */
	public void zoomOutBoth(double x, double y) {
		
		debugLogger.error("zoomOutBoth: " + x + ":" + y);
		
		zoomOutDomain(x, y);
		zoomOutRange(x, y);
	}

	/**
	 * Decreases the length of the domain axis.
	 * 
	 * @param x
	 *            The x-value (in screen coordinates).
	 * @param y
	 *            The y-value (in screen coordinates).
	 */
	public void zoomOutDomain(double x, double y) {
		Plot p = this.chart.getPlot();
		if (p instanceof Zoomable) {
			Zoomable z = (Zoomable) p;
			Point2D.Double pt = new Point2D.Double(x, y);
			// A factor of 2.0 doubles the domain length around the given point.
			z.zoomDomainAxes(this.zoomOutFactor, this.info.getPlotInfo(), pt);
		}
	}

	/**
	 * Decreases the length of the range axis.
	 * 
	 * @param x
	 *            The x-value.
	 * @param y
	 *            The y-value.
	 */
	public void zoomOutRange(double x, double y) {
		Plot p = this.chart.getPlot();
		if (p instanceof Zoomable) {
			Zoomable z = (Zoomable) p;
			Point2D.Double pt = new Point2D.Double(x, y);
			z.zoomRangeAxes(this.zoomOutFactor, this.info.getPlotInfo(), pt);
		}
	}

	/**
	 * Receives a rectangle representing a zoom area. The rectangle bounds have to be standardized.
	 */
	public void zoom(Rectangle rectangle) {
		
		debugLogger.error("zoom: " + rectangle);
		
		int left, width;
		int top, height;
		// A rectangle dragged leftward or upward has a negative width or height. For example,
		// x=100 and width=-30 becomes left=70 and width=30.
		if (rectangle.width >= 0.0) {
			left = rectangle.x;
			width = rectangle.width;
		} else {
			left = rectangle.x + rectangle.width;
			width = -rectangle.width;
		}
		if (rectangle.height >= 0.0) {
			top = rectangle.y;
			height = rectangle.height;
		} else {
			top = rectangle.y + rectangle.height;
			height = -rectangle.height;
		}

		// Anchor point passed to the plot's zoom methods
		Point2D.Double anchor = new Point2D.Double(left, top);
		
		PlotRenderingInfo plotInfo = info.getPlotInfo();

		Rectangle screenDataArea = getScreenDataArea();
		// The selection becomes fractions of the data area, which is what the bounds-based zoom
		// methods take. For example, data area x=50 and width=400 with left=150 and width=100
		// gives minX=0.25 and maxX=0.5.
		double minX = (double) (left - screenDataArea.x) / screenDataArea.width;
		double maxX = (double) (left + width - screenDataArea.x) / screenDataArea.width;
		// Screen y grows downward but the range axis grows upward, so y fractions are measured up
		// from the bottom edge. For example, data area y=20 and height=200 with top=70 and
		// height=50 gives minY=0.5 and maxY=0.75.
		double minY = (double) (screenDataArea.y + screenDataArea.height - top - height) / screenDataArea.height;
		double maxY = (double) (screenDataArea.y + screenDataArea.height - top) / screenDataArea.height;
		
		Plot p = this.chart.getPlot();
		if (p instanceof Zoomable) {
			Zoomable z = (Zoomable) p;
			z.zoomDomainAxes(minX, maxX, plotInfo, anchor);
			z.zoomRangeAxes(minY, maxY, plotInfo, anchor);
		}
	}

	// event methods

	/**
	 * Receives notification of changes to the chart, and redraws the chart.
	 * 
	 * @param event
	 *            details of the chart change event.
	 */
	public void chartChanged(ChartChangeEvent event) {
		// The flag makes the next paint re-render into the buffer. asyncExec runs the redraw on
		// the display thread whichever thread fired the change.
		this.refreshImage = true;
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (!canvas.isDisposed())
					canvas.redraw();
			}
		});
	}

	/**
	 * Prompts this AbstractThumbnailChartComposite to repaint itself immediately, keeping the current refresh flag.
	 */
	public void forceRedraw() {
		// This repaints with the current flag. The buffered image is reused unless a chart change
		// is still pending.
		forceRedraw(refreshImage);
	}

	/**
	 * Prompts this AbstractThumbnailChartComposite to redraw itself and setting the force flag. If the flag is true, then the chart will be redrawn even without a change to the underlying chart.
	 * 
	 * @param flag
	 *            the flag.
	 */
	public void forceRedraw(boolean flag) {
		refreshImage = flag;

		// This dispatches a synchronous paint over the whole canvas. The GC created here is owned
		// by this method and is disposed once the listeners return.
		Event event = new Event();
		event.gc = new GC(this.canvas);
		event.x = 0;
		event.y = 0;
		event.width = canvas.getBounds().width;
		event.height = canvas.getBounds().height;
		event.count = 0;
        canvas.notifyListeners(SWT.Paint, event);
		event.gc.dispose();
	}

	/**
	 * Registers an object to receive chart mouse events.
	 * 
	 * @param listener
	 *            the object to be registered.
	 */
	public void addChartMouseListener(ChartMouseListener listener) {
		this.chartMouseListeners.add(ChartMouseListener.class, listener);
	}

	/**
	 * Removes an object from the list of objects that will receive chart mouse events.
	 * 
	 * @param listener
	 *            the object to be deregistered.
	 */
	public void removeChartMouseListener(ChartMouseListener listener) {
		this.chartMouseListeners.remove(ChartMouseListener.class, listener);
	}

	/**
	 * Receives notification of a chart progress event. ChartProgressEvents are fired, usually in a background thread.
	 * 
	 * @param event
	 *            the chart progress event.
	 */
	public void chartProgress(ChartProgressEvent event) {
	}

	public void restoreAutoBounds() {
		// updateBounds is set before the axes are reset.
		updateBounds = true;
		restoreAutoDomainBounds();
		restoreAutoRangeBounds();
	}

	/**
	 * Restores the auto-range calculation on the domain axis.
	 */
	public void restoreAutoDomainBounds() {
		Plot plot = this.chart.getPlot();
		if (plot instanceof Zoomable) {
			Zoomable z = (Zoomable) plot;
			Point point = (mouseDownPoint != null) ? mouseDownPoint : new Point(0,0);
			// A zoom factor of 0.0 makes the JFreeChart axis switch back to auto-range. The anchor
			// then has no effect, so (0,0) stands in when no button is held.
			z.zoomDomainAxes(0.0, this.info.getPlotInfo(), SWTUtils.toAwtPoint(point));
		}
	}

	/**
	 * Restores the auto-range calculation on the range axis.
	 */
	public void restoreAutoRangeBounds() {
		Plot plot = this.chart.getPlot();
		if (plot instanceof ValueAxisPlot) {
			Zoomable z = (Zoomable) plot;
			Point point = (mouseDownPoint != null) ? mouseDownPoint : new Point(0,0);
			z.zoomRangeAxes(0.0, this.info.getPlotInfo(), SWTUtils.toAwtPoint(point));
		}
	}

	/**
	 * Returns the rectangle for the plotting area.
	 * 
	 * @return The screen data area.
	 */
	public Rectangle getScreenDataArea() {
		// The data area comes from the last render into info. It is offset by the client area, and
		// the int casts truncate fractions.
		Rectangle2D dataArea = this.info.getPlotInfo().getDataArea();
		Rectangle clientArea = getClientArea();
		
		return new Rectangle(
				(int)(dataArea.getX() + clientArea.x), 
				(int)(dataArea.getY() + clientArea.y), 
				(int)(dataArea.getWidth()), 
				(int)(dataArea.getHeight()));

	}	
	
	public boolean getHorizontalAxisTrace() {
		return this.horizontalAxisTrace;
	}

	public void setHorizontalAxisTrace(boolean flag) {
		this.horizontalAxisTrace = flag;
	}

	public boolean getVerticalAxisTrace() {
		return this.verticalAxisTrace;
	}

	public void setVerticalAxisTrace(boolean flag) {
		this.verticalAxisTrace = flag;
	}

	public void addSWTListener(SWTEventListener listener) {
		if (listener instanceof ControlListener){
			canvas.addControlListener((ControlListener)listener);
		}else if (listener instanceof DisposeListener){
			canvas.addDisposeListener((DisposeListener)listener);
		}else if (listener instanceof DragDetectListener){
			canvas.addDragDetectListener((DragDetectListener)listener);
		}else if (listener instanceof FocusListener){
			canvas.addFocusListener((FocusListener)listener);
		}else if (listener instanceof HelpListener){
			canvas.addHelpListener((HelpListener)listener);
		}else if (listener instanceof KeyListener){
			canvas.addKeyListener((KeyListener)listener);
		}else if (listener instanceof MenuDetectListener){
			canvas.addMenuDetectListener((MenuDetectListener)listener);
		}else if (listener instanceof MouseListener){
			canvas.addMouseListener((MouseListener)listener);
		}else if (listener instanceof MouseMoveListener){
			canvas.addMouseMoveListener((MouseMoveListener)listener);
		}else if (listener instanceof MouseTrackListener){
			canvas.addMouseTrackListener((MouseTrackListener)listener);
		}else if (listener instanceof MouseWheelListener){
			canvas.addMouseWheelListener((MouseWheelListener)listener);
		}else if (listener instanceof PaintListener){
			canvas.addPaintListener((PaintListener)listener);
		}else if (listener instanceof TraverseListener){
			canvas.addTraverseListener((TraverseListener)listener);
		}
	}

	/*
	 * mouseMode handling
	 */
	/**
	 * Enables 'cursor mode'. This allows the user to select an event.
	 */
	public void enableCursorMode() {
		mouseMode = MouseMode.CURSOR;
		this.setCursor(SWT.CURSOR_IBEAM);
	}

	/**
	 * Enables 'pan mode'.
	 */
	public void enablePanMode() {
		mouseMode = MouseMode.PAN;
		this.setCursor(SWT.CURSOR_HAND);
	}

	/**
	 * Enables 'zoom mode'. This allows the user to zoom in a region in the chart.
	 */
	public void enableZoomMode() {
		mouseMode = MouseMode.ZOOM;
		this.setCursor(SWT.CURSOR_CROSS);
	}

	/**
	 * @param cursorType a SWT cursor type (SWT.CURSOR_IBEAM etc.)
	 */
	protected void setCursor(int cursorType) {
		this.setCursor(this.getDisplay().getSystemCursor(cursorType));
	}

	/**
	 * Returns as "flipped" MouseMode if an appropriate key is down; else the presented argument.
	 * @param mouseMode the input MouseMode to override or not
	 * @param stateMask the SWT stateMask from the mouse event
	 * @return ZOOM if only SWT.SHIFT is held, PAN if only SWT.CTRL is held, otherwise the input mode
	 */
	MouseMode flipMode(MouseMode mouseMode, int stateMask) {
		if (stateMask == SWT.SHIFT) {
			return MouseMode.ZOOM;
		} else if (stateMask == SWT.CTRL) {
			return MouseMode.PAN;
		}
		return mouseMode;
	}
	
	abstract public void mouseDoubleClick(MouseEvent event);
	
	/**
	 * Initiate events on mouse down.
	 * 
	 * Only does something if in cursor mode: starts the axis trace, passes on the selection
	 * via abstract method 'handleSelectionChange' and notifies the chart mouse listeners.
	 * 
	 * @param event
	 *            a MouseEvent object
	 */
	public void mouseDown(MouseEvent event) {
		isMouseDown = true;

		Rectangle screenDataArea = getScreenDataArea();
		if (screenDataArea == null) {
			this.debugLogger.error("sDA is null!");
			return;
		}
		// The press is clamped into the data area, so drags handled later always start inside the
		// plot.
		mouseDownPoint = getPointInRectangle(event.x, event.y, screenDataArea);

		// The anchor and the entity lookup use client-relative coordinates, matching the chart
		// drawn at (0,0) in paintControl.
		int x = event.x - getClientArea().x;
		int y = event.y - getClientArea().y;
		this.anchor = new Point2D.Double(x, y);

		ChartEntity entity = null;
		if (this.info != null) {
			EntityCollection entities = this.info.getEntityCollection();
			if (entities != null) {
				entity = entities.getEntity(x, y);
			}
		}
		
		// This runs before the mode is resolved, so window movement is handled in every mouse
		// mode.
		handleWindowMovement(event);

		// flipMode tests for an exact state mask, so SHIFT together with CTRL leaves the selected
		// mode unchanged.
		mouseModeOverride = flipMode(mouseMode, event.stateMask);
		
		switch (mouseModeOverride) {
		case CURSOR:
			setHorizontalAxisTrace(true);
			handleAxisTrace(event);
			
			handleSelectionChange();
			
			EventListener[] listeners = this.chartMouseListeners.getListeners(ChartMouseListener.class);
			if (listeners.length == 0) {
				return;
			}
			java.awt.event.MouseEvent mouseEvent = SWTUtils.toAwtMouseEvent(event);
			ChartMouseEvent chartEvent = new ChartMouseEvent(getChart(), mouseEvent, entity);
			ChartMouseListener listener;
			// Listeners are called from last registered to first.
			for (int i = listeners.length - 1; i >= 0; i -= 1) {
				listener = (ChartMouseListener) listeners[i];
				listener.chartMouseClicked(chartEvent);
			}
			canvas.redraw();
			break;
		default:
			break;
		}
	}

	protected abstract void handleSelectionChange();
	
	/**
	 * Handles mouse move events: moves the window while the mouse is down and updates the cursor.
	 * 
	 * @param e
	 *            a MouseEvent to be handled
	 */
	public void mouseMove(MouseEvent e) {

		getScreenDataArea();

		// mouseDownPoint is set only between mouseDown and mouseUp, so the window moves only while
		// dragging.
		if (mouseDownPoint != null){
			handleWindowMovement(e);
		}
		
		handleCursor(e);
	}

	/**
	 * Handles mouse up event by clearing the selection and mouse down state.
	 * 
	 * @param e
	 *            a MouseUp event.
	 */
	public void mouseUp(MouseEvent e) {
		// This resets all press and drag state so the next press starts fresh.
		isLeftZoomTerminatorLineItemSelected = false;
		isRightZoomTerminatorLineItemSelected = false;
		isZoomWindowSelected = false;
		isMouseDown = false;

		lastSelection = null;
		mouseDownPoint = null;
		zoomRectangle = null;
		mouseModeOverride = null;
	}

	private synchronized void setLastZoomStatus(ZoomStatus zoomStatus) {
		// Statuses are dropped until setZoomStack supplies a stack.
		if (zoomStatus != null && zoomActionStack != null) {
			this.zoomActionStack.push(zoomStatus);
		}
	}

	/**
	 * Sets a Stack to be used for saving and popping ZoomStatus objects.
	 */
	public void setZoomStack(Stack zoomStack) {
		zoomActionStack = zoomStack;
	}

	/**
	 * Shifts the currently displayed range horizontally by the given amount.
	 * 
	 * @param shiftUnits
	 *            the amount to shift by
	 */
	abstract public void shiftHorRange(double shiftUnits);

	abstract public void shiftHorRangePercent(double percent);

	/**
	 * Shifts the currently displayed range vertically by a percentage of the range.
	 * 
	 * @param percentScroll
	 *            percentage shift
	 */
	abstract public void shiftVerRange(double percentScroll);

	/**
	 * Hook for subclasses to move the window while the mouse is dragged.
	 */
	protected void handleWindowMovement(MouseEvent e){
	}
	
	protected void handleCursor(MouseEvent e){
	}
	
	protected void handleAxisTrace(MouseEvent e){
	}
	
	public void paintControl(PaintEvent e) {
		Rectangle bounds = this.getBounds();

		// SWT cannot create a zero-sized Image, so painting is skipped until the composite has an
		// area.
		if (bounds.width == 0.0 || bounds.height == 0.0) {
			return;
		}
		// Without a chart only the background is drawn and no buffer image is created.
		if  (chart == null) {
			canvas.drawBackground(e.gc, 0, 0, bounds.width, bounds.height);
			return;
		}
		SWTGraphics2D g2 = new SWTGraphics2D(e.gc);
		// The buffer image matches the composite bounds. On resize the old image is disposed and
		// replaced, and the chart is rendered again.
		if (chartImage == null) {
			chartImageWidth = bounds.width;
			chartImageHeight = bounds.height;
			chartImage = new Image(this.getDisplay(), chartImageWidth, chartImageHeight);
			currentArea = getScreenDataArea();
			refreshImage = true;
		}else{
			if (chartImageWidth != bounds.width || chartImageHeight != bounds.height) {
				chartImageWidth = bounds.width;
				chartImageHeight = bounds.height;
				chartImage.dispose();
				chartImage = new Image(this.getDisplay(), chartImageWidth, chartImageHeight);
				currentArea = getScreenDataArea();
				refreshImage = true;
			}
		}

		if (refreshImage) {
			final GC gc = new GC(chartImage);
			if (chart.getAntiAlias()){
				gc.setAntialias(SWT.ON);
			}
			if (chart.getTextAntiAlias() == RenderingHints.VALUE_TEXT_ANTIALIAS_ON){
				gc.setTextAntialias(SWT.ON);
			}
			final SWTGraphics2D g2d = new SWTGraphics2D(gc);
			// Rendering also refills info with the data area and the entities. getScreenDataArea
			// and mouseDown read them, so they reflect the last render.
			this.chart.draw(g2d, new Rectangle2D.Double(0, 0, bounds.width, bounds.height), this.getAnchor(), this.info);
			// The buffer is published on the canvas under this key. It is disposed on the next
			// resize, so holders must not keep it past that.
			canvas.setData("double-buffer-image", chartImage);

			// The Graphics2D wrapper is disposed before the GC it draws on.
			g2d.dispose();
			gc.dispose();
			refreshImage = false;
		}
		g2.drawImage(chartImage, 0, 0);
		// This is recomputed after drawing because a fresh render can change the data area passed
		// to drawWindow.
		currentArea = getScreenDataArea();
		drawWindow(currentArea,e);
		
		g2.dispose();
	}
	
	protected boolean haveZonesMoved() {
		return false;
	}

	protected void drawCursor(Rectangle scaledDataArea, PaintEvent e){
		
	}
	
	/**
	 * Hook for subclasses to draw calibration points.
	 */
	protected void drawCalibrationPoints(Rectangle scaledDataArea, PaintEvent e){
		
	}
	
	protected void drawAvgZone(GC gc){
		
	}
	
	protected void drawWindow(Rectangle scaledDataArea, PaintEvent e){
		
	}
	
	protected void drawWindowZones(GC gc){
		
	}

	private void attemptEditChartProperties() {
		SWTChartEditor editor = new SWTChartEditor(canvas.getDisplay(), chart);
		editor.open();
	}

	/**
	 * Stops listening to the chart and releases resources.
	 */
	@Override
	public void dispose() {
		super.dispose();
		this.info = null;
		if (this.chartImage != null) {
			this.chartImage.dispose();
			this.chartImage = null;
		}
		// Unregistering keeps the chart from calling back into a disposed composite.
		if (this.chart != null){
			this.chart.removeChangeListener(this);
			this.chart.removeProgressListener(this);
		}
		this.chart = null;
		super.dispose();
	}
}
