package com.jalrivio.ruskin.charting.views;

import com.jalrivio.ruskin.charting.Activator;
import com.jalrivio.ruskin.charting.actions.ExportPlotAction;
import com.jalrivio.ruskin.charting.views.side.AbstractSideComposite;
import com.jalrivio.ruskin.charting.views.side.DataComposite;
import com.jalrivio.ruskin.charting.views.toolbar.actions.LoggerEventsAction;
import com.jalrivio.ruskin.charting.views.toolbar.actions.RenderAction;
import com.jalrivio.ruskin.charting.views.toolbar.actions.ShowHideAxesAction;
import com.jalrivio.ruskin.charting.views.toolbar.actions.ShowHideChannelsAction;
import com.jalrivio.ruskin.core.logger.INStatContainer;
import com.jalrivio.ruskin.core.mediator.IColleague;
import com.jalrivio.ruskin.core.mediator.IRequest;
import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.rcp.scrolling.MouseMode;
import com.jalrivio.ruskin.rcp.scrolling.core.DisplayChangeListener;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.rcp.scrolling.views.ScrollView;
import com.jalrivio.ruskin.ui.charting.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;

/**
 * This implements the all the common items for a IPlotView class
 * 
 *
 */
public abstract class AbstractPlotView extends ScrollView implements IPlotView, ChartMouseListener, IAdaptable, IColleague, DisplayChangeListener, INStatContainer, ISelectionProvider {
	
	/**
	 * The tooltip strings for the all the actions
	 */
	private static final String LOGGER_EVENTS = Messages.PlotView_LOGGER_EVENTS;	
	private static final String SHOW_HIDE_CHANNELS = Messages.PlotView_SHOW_HIDE_CHANNELS;	
	private static final String SHOW_LEGEND = Messages.PlotView_SHOW_LEGEND;	
	private static final String HIDE_LEGEND = Messages.PlotView_HIDE_LEGEND;	
	protected static final String DATA_VIEW = Messages.PlotView_DATA_VIEW;	
	protected static final String RENDERING_TOOL_TIP = Messages.PlotView_RENDERING_TOOL_TIP;	
	protected static final String EXPORT_PLOT_TOOL_TIP = Messages.PlotView_EXPORT_PLOT_TOOL_TIP;	
	protected static final String DEPTHPLOT_TOOL_TIP = Messages.PlotView_DEPTHPLOT_TOOL_TIP;	
	
	/** THis is the counter for the number of the opened plot views  **/
	public static int instanceNum = 0;

	/** Contains the Calibration points **/
	protected Integer [] calibrationPoints;
	
	/** Contains the # standard sample readings to hold onto **/
	protected Integer stdSampleSize;
	
	/** Main composite of this view **/
	protected Composite mainComposite;
																
	/** RuskinChartPanel containing the chart **/
	protected RuskinChartPanel panel;

	/** Logger for debug messages **/
	static Logger debugLogger = Logger.getLogger("ruskin.client");  //$NON-NLS-1$
	
	/** Composite containing the data table and data controls **/
	protected transient AbstractSideComposite dataView;

	/** Legend Action of the toolbar added to show or hide the legend on the chart panel **/
	protected Action legendItemAction;
	
	/** Rendering Action for the Rendering type settings in the toolbar *** **/
	protected RenderAction renderAction;
	
	/** Export plot Action in the toolbar *** **/
	protected ExportPlotAction exportPlotAction;

	/** Show/Hide channels Action in the toolbar *** **/
	protected ShowHideChannelsAction seriesItemAction;

	/** Logger events action *** **/
	protected LoggerEventsAction loggerEventsAction;

	/** Axes control action button **/
	protected ShowHideAxesAction axisItemAction;

	/** Show Hide datatable and buttons composites Action in the toolbar *** **/
	protected Action showHideDataCompositeAction;
	
	/** Action to plot all channels on their own plot **/
	protected Action plotByChannelAction;

	/** 
	 * Mouse location.
	 */
	protected int xmouse;

	/**
	 * Check if this data is live or not
	 */
	protected boolean isLive = false;
	protected boolean isMS310 = false;

	/** Last mouse mode enabled on the panel **/
	protected MouseMode previousMode;
	
	public Boolean isMS310() {
		return isMS310;
	}
	/**
	 * Returns the Data view
	 * @return
	 */
	public AbstractSideComposite getDataView() {
    	return dataView;
    }
	
	public void setDataView(AbstractSideComposite dataView) {
	    this.dataView = dataView;
	}

	/**
	 * Returns the main composite
	 * 
	 */
	public Composite getMainComposite() {
		return mainComposite;
	}
	
	public void setCalibrationPoints(Integer[] calibrationPoints) {
		this.calibrationPoints = calibrationPoints;
	}
	
	public void setStdSampleSize(Integer stdSampleSize) {
		this.stdSampleSize = stdSampleSize;
	}
	
	public Integer [] getCalibrationPoints() {
		return calibrationPoints;
	}
	
	public Integer getStdSampleSize() {
		return stdSampleSize;
	}
	/*
  *  (non-Javadoc)
  * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
  */
  public void createPartControl(Composite mainComposite) {
      // Static count shared by every open plot view. dispose() decrements it, so each
      // createPartControl must be matched by exactly one dispose.
      instanceNum++;
 		
      // create a layout manager
  	GridLayout gridLayout = new GridLayout(2,false);
  	// Two columns with no gaps: the scrolled chart fills the left cell, and setDataset later puts
  	// the side composite in the right cell.
  	gridLayout.verticalSpacing = 0;
  	gridLayout.horizontalSpacing = 0;
  	mainComposite.setLayout(gridLayout);

  	// store the main composite
  	this.mainComposite = mainComposite;

  	/** Add a scroll bar  to the side of the chart panel **/
  	
  	super.createScrollPartControl(mainComposite, true);
  	
  	// let the scrolled composite fill the main composite
  	GridData gridData = new GridData(SWT.FILL,SWT.FILL, true,true);
  	// sc only exists after createScrollPartControl above, so this must follow that call.
  	sc.setLayoutData(gridData);
  	mainComposite.layout(true);
  	
  	//  Create RBR Chart Panel
  	panel = new RuskinChartPanel(sc.composite);
  	//set the zoomStack in panel
  	panel.setZoomStack(getZoomActionStack());

  	// The panel must exist before createActions, because every toolbar action is built around
  	// this.panel.
  	sc.setScrollableObject(panel);
	
	// create toolbar actions
	createActions();
	// The subclass hook runs second, so its actions follow the common ones on the toolbar and can
	// rely on their fields being set.
	createMoreActions();
	
	// Make this plot view listen to the chart panel for mouse events
	panel.addChartMouseListener(this);
	
	// Set this class as the site's selection provider
	getSite().setSelectionProvider(this);
	
	// Set this plot as a listener to the Panel's DisplayChange events (unit change)
    panel.addDisplayChangeListener(this);
}


  /* (non-Javadoc)
  * @see com.jalrivio.ruskin.charting.views.IPlotView#dispose()
  */
 	public void dispose() {
 		// The mediator is found through the panel's dataset, so this must run before the panel is
 		// disposed and nulled below.
 		instanceNum--;
 		
 		// remove view as colleague of mediator
 		MediatorManager.getInstance().getMediator(panel.getRuskinDataset()).removeColleague(this); 

 		// This clears the whole toolbar, including actions added by createMoreActions.
 		this.getViewSite().getActionBars().getToolBarManager().removeAll();
 		
 		// remove the rendering controller
 		this.renderAction.dispose();
 		this.renderAction = null;
 		
		this.panel.dispose();
		// With panel null, setDataset and enableMouseMode return early and getDataset returns
		// null.
		this.panel = null;
	}
 	
 	/** 
 	 * Eclipse Override set focus
 	 * 
 	 */
 	@Override
 	public void setFocus()	{
 	  super.setFocus(); 
 	}
 	
  /* (non-Javadoc)
  * @see com.jalrivio.ruskin.charting.views.IPlotView#createActions()
  */
 	protected void createActions() {
 	
 		IToolBarManager toolBarManager = this.getViewSite().getActionBars().getToolBarManager();
 		
 		/**	 Legend action item **/
 		this.legendItemAction = new Action("legend", Action.AS_CHECK_BOX) {  //$NON-NLS-1$
 			/* (non-Javadoc)
 			 * @see org.eclipse.jface.action.Action#run()
 			 */
 			public void run()	{
 				// The tooltip names what the next click will do: "hide" while the legend is
 				// visible.
 				panel.setLegendVisible(isChecked());
 				legendItemAction.setToolTipText((panel.isLegendVisible() == true) ? HIDE_LEGEND : SHOW_LEGEND);
 				panel.forceRedraw();
 			}
 		};

 		// The action starts unchecked, matching the legend starting hidden.
 		this.legendItemAction.setToolTipText(SHOW_LEGEND);
	    this.legendItemAction.setImageDescriptor(Activator.getImageDescriptor("icons/legend.gif")); //$NON-NLS-1$
	    toolBarManager.add(new Separator());
		toolBarManager.add(this.legendItemAction);

		/** Export plot to file button action **/
		this.exportPlotAction = new ExportPlotAction(this.panel);
		this.exportPlotAction.setToolTipText(EXPORT_PLOT_TOOL_TIP);
		this.exportPlotAction.setImageDescriptor(Activator.getImageDescriptor("icons/save_chart.png")); //$NON-NLS-1$
		toolBarManager.add(this.exportPlotAction);
		
		/** Rendering action item **/
		this.renderAction = new RenderAction("rendering", this.panel); //$NON-NLS-1$
		this.renderAction.setToolTipText(RENDERING_TOOL_TIP);
		this.renderAction.setImageDescriptor(Activator.getImageDescriptor("icons/rendering.png")); //$NON-NLS-1$
		toolBarManager.add(this.renderAction);

		/**	 Show/Hide channel Controller item **/
		this.seriesItemAction = new ShowHideChannelsAction("series", this.panel); //$NON-NLS-1$
		this.seriesItemAction.setToolTipText(SHOW_HIDE_CHANNELS);
	    this.seriesItemAction.setImageDescriptor(Activator.getImageDescriptor("icons/channel_controller.gif")); //$NON-NLS-1$
		toolBarManager.add(this.seriesItemAction);

		/**	 Logger Even action item **/
		this.loggerEventsAction = new LoggerEventsAction("events", this.panel); //$NON-NLS-1$
		this.loggerEventsAction.setToolTipText(LOGGER_EVENTS);
	    this.loggerEventsAction.setImageDescriptor(Activator.getImageDescriptor("icons/methpub_obj.gif")); //$NON-NLS-1$
		toolBarManager.add(this.loggerEventsAction);

		/**	 Axes action item **/
		toolBarManager.add(new ShowHideAxesAction("axes", this.panel)); //$NON-NLS-1$
		
		/** Data table show hide button  **/
		this.showHideDataCompositeAction = new Action("hide_side_panel", Action.AS_CHECK_BOX) {  //$NON-NLS-1$
		   			/* (non-Javadoc)
		   			 * @see org.eclipse.jface.action.Action#run()
		   			 */
		   			public void run() {
		   				// Checked means the side panel is hidden, and the tooltip then offers to
		   				// show it. dataView must be a DataComposite here.
		   				if (isChecked()) {
		   					((DataComposite)dataView).hideDataComposite();
		   					showHideDataCompositeAction.setToolTipText(Messages.AbstractPlotViewShowDataPanel);
		   				}
		   				else	{
		   					showHideDataCompositeAction.setToolTipText(Messages.AbstractPlotViewHideDataPanel);
		   					((DataComposite)dataView).showDataComposite();
		   				}
		   			}
		   		};
		// The action starts unchecked, with the side panel shown.
		showHideDataCompositeAction.setToolTipText(Messages.AbstractPlotViewHideDataPanel);
		showHideDataCompositeAction.setImageDescriptor(Activator.getImageDescriptor("icons/showHideDatatable.png")); //$NON-NLS-1$
		toolBarManager.add(showHideDataCompositeAction);	
 	}
 	
 	/**
 	 * Called right after createActions, with the panel and common actions already in place.
 	 */
 	protected abstract  void createMoreActions();
 	
 	/**
	 * Sets the jfreechart dataset
	 * @param dataset
	 */
	public void setDataset(IDataset dataset) {
		
		// Before createPartControl or after dispose this does nothing, and the view is not
		// registered with the mediator.
		if (this.panel == null) return;
		this.panel.setRuskinDataset(dataset);
		this.hookSliderControlableObject(this.panel);
		
		// update the rendering action associated with the plot
		if (this.renderAction != null) this.renderAction.update();
		
		// update the show/hide channels action associated with the plot
		if (this.seriesItemAction != null) this.seriesItemAction.update();
		
		// update the logger events action associated with the plot
		if (this.loggerEventsAction != null) this.loggerEventsAction.update();

			// Subclasses may override getDataComposite and return null, which leaves the right
			// column empty.
			this.dataView = this.getDataComposite();
	    
			if (this.dataView != null) {
				// Right column: width set by the composite itself, full height of the view.
				this.dataView.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true));
				this.dataView.addListener(SWT.FocusOut, new Listener() {

					public void handleEvent(Event e)	{
						mainComposite.layout();
					}					
				});
			}
			// Relayout so the new side composite takes its grid cell.
			this.mainComposite.layout();
	    
	    // make the plot view listen to the dataset change
	    MediatorManager.getInstance().getMediator(dataset).addColleague(this);
	}
	protected AbstractSideComposite getDataComposite(){
		// isLive is captured at creation time; later changes to the field do not reach this
		// composite.
		return new DataComposite(mainComposite, SWT.NONE, this.panel, this.isLive,this);

	}
	
	
	public void removeDataView() {
		 // This assumes dataView is a DataComposite and the dataset has measured channel 0. The
		 // listener is removed before the composite is disposed.
		 this.getDataset().getMeasuredChannel(0).removeChangeListener((DataComposite)dataView);
         this.dataView.dispose();
         this.dataView = null;
		 mainComposite.layout();
	}
	
	
	
	/**
	 * setChecked does not run the action, so the tooltip is updated by hand here to keep both in
	 * step.
	 */
	public void hideDataView()	{
		if (this.dataView == null) return;
		((DataComposite)this.dataView).hideDataComposite();
		showHideDataCompositeAction.setToolTipText(Messages.AbstractPlotViewShowDataPanel);
		showHideDataCompositeAction.setChecked(true);
	}
	
	public void showDataView()	{
		if (this.dataView == null) return;
		((DataComposite)this.dataView).showDataComposite();
		showHideDataCompositeAction.setToolTipText(Messages.AbstractPlotViewHideDataPanel);
		showHideDataCompositeAction.setChecked(false);
	}
	/**
	 * returns the current dataset being shown
	 * 
	 * @return
	 */
	public IDataset getDataset()	{
		// Null before createPartControl, after dispose, and until setDataset is called.
		if (this.panel != null)
			return this.panel.getRuskinDataset();
		return null;
	}
	
	/** 
	 * Sets the part name of this view
	 * @param name
	 */
	public void setName(String name) {
		setPartName(name);
	}
	
	/**
	 * Returns the chart panel of this view
	 */
	public RuskinChartPanel getChartPanel(){
		return this.panel;
	}

	public int getNStat() {
		// Only valid while the panel exists, between createPartControl and dispose.
		return this.panel.getNStat();
	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.charting.views.IPlotView#chartMouseClicked(org.jfree.chart.ChartMouseEvent)
	 */
	public void chartMouseClicked(ChartMouseEvent chartmouseevent) {
	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.charting.views.IPlotView#chartMouseMoved(org.jfree.chart.ChartMouseEvent)
	 */
	public void chartMouseMoved(ChartMouseEvent event) {
	}

	/** Listener on plot view for any events passed through from DataComposite **/
	public void displayChanged(DisplayChangeEvent ce) {
		// Only RAW_TOGGLE is handled, by saving the current domain. Other change types are
		// ignored.
		switch(ce.getType())	{
			case RAW_TOGGLE:
				this.panel.setSavedDomain();
			break;
			default:
			break;
		}	
	}
	
	/**
	 * Calles the panel to enable one of the mouse mode (zoom, pan or cursor)
	 * 
	 */
    protected void enableMouseMode(MouseMode mode)
    {
    	if (this.panel == null) return;
    	// Choosing the current mode again is a no-op, so trace and crosshair settings are not
    	// reapplied.
    	if (mode == this.previousMode)	{
    		return;
    	}
    	this.previousMode = mode;
    	
        // disable the tracer cursor and its line;
        // depends on the mode
        switch (mode)
        {
        // In channel plot mode the axes are swapped, so the vertical trace and range crosshair
        // stand in for the horizontal trace and domain crosshair.
        case PAN:
            if (this.panel.isChannelPlotMode()) {
            	this.panel.setVerticalAxisTrace(false);
	    		panel.getChart().getXYPlot().setRangeCrosshairVisible(false);
            } else {
            	this.panel.setHorizontalAxisTrace(false);
	    		panel.getChart().getXYPlot().setDomainCrosshairVisible(false);

            }
            
		    /** Disable the average line rendering when in pan mode **/
            this.panel.setDrawAvg(false);
			
			this.mainComposite.layout(true);
            this.panel.enablePanMode();
            break;
        // Only the trace is turned back on. Crosshairs hidden by PAN or ZOOM stay hidden, and
        // average drawing stays off after PAN.
        case CURSOR:
            if (this.panel.isChannelPlotMode())
            	this.panel.setVerticalAxisTrace(true);
            else
            	this.panel.setHorizontalAxisTrace(true);
			
			this.mainComposite.layout(true);
            this.panel.enableCursorMode();
            break;
        // Unlike PAN, this leaves average line drawing as it is and does not relayout.
        case ZOOM:
            if (this.panel.isChannelPlotMode()) {
            	this.panel.setVerticalAxisTrace(false);
	    		panel.getChart().getXYPlot().setRangeCrosshairVisible(false);
            } else {
            	this.panel.setHorizontalAxisTrace(false);
	    		panel.getChart().getXYPlot().setDomainCrosshairVisible(false);

            }
            this.panel.enableZoomMode();
            break;
        default:
            break;
        }
    }
    
	//ISelectionProvider interface. 
	public void addSelectionChangedListener(ISelectionChangedListener listener) {	}
	/**
	 * Listeners are not kept, so no selection change is ever sent; callers must poll getSelection.
	 */
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {	}
	
	//IAdaptable interface
	public Object getAdapter(Class adapter) {
		// If the requested type matches the shown dataset, the dataset itself is returned. With no
		// dataset, isInstance(null) is false and the platform adapter manager is used instead.
		if (adapter.isInstance(getDataset())) {
				return getDataset();
			}
			return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	// ISelectionProvider interface
	public void setSelection(ISelection selection) {	}
	
	public boolean isEmpty() { return false; }

	/**
	 * iColleague's interface stuff
	 */
	public void performRequest(IRequest request){

		// Requests from any plot view, this one included, are dropped so views do not react to
		// each other.
		if (request.getSource() instanceof AbstractPlotView) return;

		// prevents request from non-user based actions from being processed
		if (isInterestedRequest(request) == false) return;
		
		// Only the first selected object is looked at; the selection list must hold at least one
		// element.
		Object obj = request.getSelectionObject().get(0);
		if (obj instanceof IDataset)	{
			IDataset dataset = (IDataset)obj;
			// This compares by identity, not equals: only the very dataset shown here brings this
			// view to the front.
			if (dataset != null && dataset == this.getDataset())	{
				this.getSite().getPage().bringToTop(this);
			}
		}
	}

	/**
	 * Only selection, addition and deletion requests are handled. Every other type is ignored.
	 */
	protected boolean isInterestedRequest(IRequest request) {
		if (request.getType() == Request.RequestType.SELECTION ||
				request.getType() == Request.RequestType.ADDITION ||
				request.getType() == Request.RequestType.DELETION){
			return true;
		}
		return false;
	}

	/** Enables or disables the show/hide channels action for calibration, if needed **/
	public void enableShowHideChannelsAction(boolean enable)	{
		// seriesItemAction is null until createActions has run.
		this.seriesItemAction.setEnabled(enable);
	}
	
	/** Enables or disables the plot by channel action  **/
	public void enablePlotByChannelAction(boolean enable) {
		// plotByChannelAction is null unless a subclass creates it, and then this does nothing.
		if (this.plotByChannelAction != null)
			this.plotByChannelAction.setEnabled(enable);

	}
	
	// ISelectionProvider interface
	public ISelection getSelection()	{
		// With no dataset an empty selection is returned, never null.
		if (this.getDataset() != null)
			return new StructuredSelection(this.getDataset());
		else
			return new StructuredSelection();
	}
	

	public abstract void setSalinityValue(Double salinityValue);
	/**
	 * @param temperatureValue
	 */
	public abstract void setTemperatureValue(Double temperatureValue);
	
	/** 
	 * Set the Standard Deviation of Salinity value
	 * @param Double standardDeviationOfSalinity
	 */
	public abstract void setStandardDeviationOfSalinity(Double standardDeviationOfSalinity);
		
	/**
	 * @param sampleConductivity
	 */
	public abstract void setSampleConductivity(Double sampleConductivity) ;
	
	/**
	 * @param standardConductivity
	 */
	public abstract void setStandardConductivity(Double standardConductivity) ;
	
	public abstract void setRawSampleConductivity(Double rawSampleConductivity);
	
	public abstract void setRawStandardConductivity(Double rawStandardConductivity);
	
	public abstract void setAveragingTime(Integer averagingTime);
	
	public abstract Integer getAveragingTime();
}
