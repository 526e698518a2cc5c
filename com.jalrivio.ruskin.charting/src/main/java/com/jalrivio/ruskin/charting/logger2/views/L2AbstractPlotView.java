/*
 * Provides the abstract Eclipse view that hosts a scrollable L2RuskinChartPanel, an optional
 * non-zoomable thumbnail panel, a side data composite and a toolbar of plot actions.
 * createPartControl, or createThumbnailPartControl for the thumbnail strip, builds the widgets and
 * actions. setDataset then binds a dataset to the panels and registers the view with the mediator
 * of that dataset and of its thumbnail dataset. performRequest reacts to mediator requests: it
 * reloads a sample range chosen on the thumbnail, changes statistics settings, and switches
 * calibration on or off. When calibration turns on it saves channel visibility, raw-channel and
 * averaging state, and it restores them when calibration turns off. Subclasses add their own
 * actions and receive the calibration result values through the abstract setters.
 */
package com.jalrivio.ruskin.charting.logger2.views;

import com.jalrivio.ruskin.charting.Activator;
import com.jalrivio.ruskin.charting.actions.ExportPlotAction;
import com.jalrivio.ruskin.charting.logger2.views.side.L2AbstractSideComposite;
import com.jalrivio.ruskin.charting.logger2.views.side.L2DataComposite;
import com.jalrivio.ruskin.charting.views.IPlotView;
import com.jalrivio.ruskin.charting.views.toolbar.actions.LoggerEventsAction;
import com.jalrivio.ruskin.charting.views.toolbar.actions.RenderAction;
import com.jalrivio.ruskin.charting.views.toolbar.actions.ShowHideAxesAction;
import com.jalrivio.ruskin.charting.views.toolbar.actions.ShowHideChannelsAction;
import com.jalrivio.ruskin.core.logger.INStatContainer;
import com.jalrivio.ruskin.core.mediator.IColleague;
import com.jalrivio.ruskin.core.mediator.IRequest;
import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.core.mediator.Request.RequestType;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2ThumbnailDataset;
import com.jalrivio.ruskin.data.logger2.tcal.L2TCalRuskinDataset;
import com.jalrivio.ruskin.rcp.scrolling.MouseMode;
import com.jalrivio.ruskin.rcp.scrolling.core.DisplayChangeListener;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;
import com.jalrivio.ruskin.rcp.scrolling.views.ScrollView;
import com.jalrivio.ruskin.ui.charting.l10n.Messages;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbenchPart;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;

/**
 * Acts as chart mouse listener, display change listener and mediator colleague for its own panels,
 * so the panels and the mediator call back into this one object.
 */
public abstract class L2AbstractPlotView extends ScrollView implements IPlotView, IColleague, ChartMouseListener,
		IAdaptable, DisplayChangeListener, INStatContainer {
	//~ Static fields/initializers ---------------------------------------------------------------------------------------------------

	/** Message */
	private static final String									LOGGER_EVENTS					= Messages.PlotView_LOGGER_EVENTS;

	/** Message */
	private static final String									SHOW_HIDE_CHANNELS				= Messages.PlotView_SHOW_HIDE_CHANNELS;

	/** Message */
	private static final String									SHOW_LEGEND						= Messages.PlotView_SHOW_LEGEND;

	/** Message */
	private static final String									HIDE_LEGEND						= Messages.PlotView_HIDE_LEGEND;

	/** Message */
	protected static final String								DATA_VIEW						= Messages.PlotView_DATA_VIEW;

	/** Message */
	protected static final String								RENDERING_TOOL_TIP				= Messages.PlotView_RENDERING_TOOL_TIP;

	/** Message */
	protected static final String								EXPORT_PLOT_TOOL_TIP			= Messages.PlotView_EXPORT_PLOT_TOOL_TIP;

	/** Message */
	protected static final String								DEPTHPLOT_TOOL_TIP				= Messages.PlotView_DEPTHPLOT_TOOL_TIP;

	//~ Instance fields --------------------------------------------------------------------------------------------------------------
	public static int											instanceNum						= 0;
	/**
	 * Held for callers through the accessors only; performRequest pushes the calibration points it
	 * draws straight to the panel instead.
	 */
	protected Integer[]											calibrationPoints;
	protected Integer											stdSampleSize;
	/** The composite. */
	protected Composite											mainComposite;

	/** The panel. */
	protected L2RuskinChartPanel								panel;
	protected L2RuskinThumbnailChartPanel						thumbnailPanel;
	/**
	 * Records which mediator request types performRequest handled.
	 */
	static Logger												debugLogger						= Logger.getLogger("ruskin.client");						//$NON-NLS-1$

	/** Flag to indicate if it's live view. */
	protected boolean											isLive							= false;

	/** Should the view build specific components for MS310 */
	protected boolean											isMS310							= false;

	/**
	 * Built in setDataset only for TCal or live datasets, so it is null otherwise; hideDataView
	 * and showDataView check for that, removeDataView does not.
	 */
	protected transient L2AbstractSideComposite					dataView;																					//the data view side panel
	//the actions related to this view
	protected Action											legendItemAction;
	protected RenderAction										renderAction;
	protected ExportPlotAction									exportPlotAction;
	protected ShowHideChannelsAction							seriesItemAction;
	protected LoggerEventsAction								loggerEventsAction;
	protected ShowHideAxesAction								axisItemAction;
	protected Action											showHideDataCompositeAction;
	protected Action											plotByChannelAction;
	protected int												xmouse;

	/**
	 * Last mode applied by enableMouseMode; it starts null, so the first call always takes effect.
	 */
	protected MouseMode											previousMode;
	/**
	 * Raw-channel visibility to restore when calibration ends; null means nothing was saved, and
	 * then the restore step is skipped.
	 */
	private Boolean												wasRawChanelsVisible;
	/**
	 * Engineering channel types that were visible when calibration started, shown again when it
	 * ends.
	 */
	private ArrayList<IChannelType>								visibleTypes;
	/**
	 * Averaging state saved at calibration start and put back at calibration end.
	 */
	private Boolean												drawAvg							= false;
	/**
	 * Last sample count received by STATSCHANGE (default 100); restored on the panel after
	 * calibration, because calibration overrides it.
	 */
	private Integer												nstat							= 100;
	/**
	 * Raw-channel visibility applied while calibration is active; RAWCHANNELDISPLAY requests
	 * change it during calibration.
	 */
	private Boolean												showRawCalibrationChannels		= false;						//by default

	//~ Methods ----------------------------------------------------------------------------------------------------------------------

	public Boolean isMS310() {
		return isMS310;
	}

	/** @return Returns the dataView. */
	public L2AbstractSideComposite getDataView() {
		return dataView;
	}

	/** @param dataView The dataView to set. */
	public void setDataView(L2AbstractSideComposite dataView) {
		this.dataView = dataView;
	}

	/** @return Returns the mainComposite. */
	public Composite getMainComposite() {
		return mainComposite;
	}

	public void setCalibrationPoints(Integer[] calibrationPoints) {
		this.calibrationPoints = calibrationPoints;
	}

	public void setStdSampleSize(Integer stdSampleSize) {
		this.stdSampleSize = stdSampleSize;
	}

	public Integer[] getCalibrationPoints() {
		return calibrationPoints;
	}
	
	public Integer getStdSampleSize() {
		return stdSampleSize;
	}

	/*
	 *  (non-Javadoc)
	 * @see IWorkbenchPart#createPartControl(Composite)
	 */
	@Override
	public void createPartControl(Composite mainComposite) {
		// Static, so it counts live instances of every subclass together; dispose decrements it.
		instanceNum++;
		// Only the first of createPartControl and createThumbnailPartControl sets the two-column
		// grid (plot area and side data view), so either may run first.
		if (this.mainComposite == null) {
			GridLayout layout = new GridLayout(2, false);
			layout.verticalSpacing = 0;
			layout.horizontalSpacing = 0;
			mainComposite.setLayout(layout);
			this.mainComposite = mainComposite;
		}

		super.createScrollPartControl(mainComposite, true);
		// Fill the available area
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		sc.setLayoutData(data);
		mainComposite.layout(true);

		//create the chart panel
		panel = new L2RuskinChartPanel(sc.composite);
		// Shares the zoom action stack of ScrollView with the panel, so panel zooms go onto the
		// view's stack.
		panel.setZoomStack(getZoomActionStack());
		sc.setScrollableObject(panel);

		// Must follow panel creation, because each action constructor is given this.panel and
		// would otherwise hold null.
		createActions();
		createMoreActions();
		// Routes chart mouse and display change events from the main panel to this view.
		panel.addChartMouseListener(this);
		panel.addDisplayChangeListener(this);

	}

	/**
	 * Builds a thumbnail strip under the main plot in the same grid. It does not create actions or
	 * change instanceNum, and setDataset fills it only when this ran beforehand.
	 */
	public void createThumbnailPartControl(Composite mainComposite) {
		if (this.mainComposite == null) {
			GridLayout layout = new GridLayout(2, false);
			layout.verticalSpacing = 0;
			layout.horizontalSpacing = 0;
			mainComposite.setLayout(layout);
			this.mainComposite = mainComposite;
		}
		super.createScrollPartControl(mainComposite, false);

		// Spans both grid columns and does not grab extra vertical space, so the 100 pixel height
		// hint fixes the strip height.
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		data.heightHint = 100;
		sc.setLayoutData(data);
		mainComposite.layout(true);

		//create the thumbnail chart panel
		thumbnailPanel = new L2RuskinThumbnailChartPanel(sc.composite);
		// The thumbnail is used to pick a range, not to zoom, so zooming is turned off.
		thumbnailPanel.setIsZoomable(false);
		sc.setScrollableObject(thumbnailPanel);
		thumbnailPanel.addChartMouseListener(this);
		thumbnailPanel.addDisplayChangeListener(this);
	}

	/**
	 * Undoes what setDataset and createPartControl set up. It expects both panel and renderAction
	 * to exist, so it depends on createPartControl having run.
	 */
	@Override
	public void dispose() {
		instanceNum--;
		MediatorManager.getInstance().getMediator(panel.getRuskinDataset()).removeColleague(this);
		// Mirrors the registration in setDataset: the view is removed from the thumbnail mediator
		// only when a thumbnail panel exists and the dataset is an L2Dataset with a thumbnail
		// dataset.
		if (thumbnailPanel != null && panel.getRuskinDataset() instanceof L2Dataset
				&& ((L2Dataset) panel.getRuskinDataset()).getThumbnailDataset() != null) {
			MediatorManager.getInstance().getMediator(((L2Dataset) panel.getRuskinDataset()).getThumbnailDataset())
					.removeColleague(this);
		}
		// Clears the toolbar before the panel is disposed, because every toolbar action was built
		// around that panel.
		this.getViewSite().getActionBars().getToolBarManager().removeAll();
		renderAction.dispose();
		renderAction = null;
		panel.dispose();
		panel = null;
	}

	/*
	 *  (non-Javadoc)
	 * @see IWorkbenchPart#setFocus()
	 */
	@Override
	public void setFocus() {
		super.setFocus();
	}

	/**
	 * Fills the toolbar with a separator followed by the legend, export, rendering, channels,
	 * events and axes actions. The side-panel toggle is created and given its tooltip and icon,
	 * but it is not added to the toolbar by this method.
	 */
	protected void createActions() {
		IToolBarManager toolBarManager = this.getViewSite().getActionBars().getToolBarManager();
		legendItemAction = new Action("legend", IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				// The check state decides legend visibility, and the tooltip then describes the
				// opposite action (checked shows "hide legend").
				panel.setLegendVisible(this.isChecked());
				legendItemAction.setToolTipText(panel.isLegendVisible() ? HIDE_LEGEND : SHOW_LEGEND);
				panel.forceRedraw();
			}
		};
		legendItemAction.setToolTipText(SHOW_LEGEND);
		legendItemAction.setImageDescriptor(Activator.getImageDescriptor("icons/legend.gif")); //$NON-NLS-1$

		toolBarManager.add(new Separator());
		toolBarManager.add(legendItemAction);

		// Export plot action
		exportPlotAction = new ExportPlotAction(this.panel);
		exportPlotAction.setToolTipText(EXPORT_PLOT_TOOL_TIP);
		exportPlotAction.setImageDescriptor(Activator.getImageDescriptor("icons/save_chart.png")); //$NON-NLS-1$
		toolBarManager.add(exportPlotAction);

		renderAction = new RenderAction("rendering", this.panel); //$NON-NLS-1$
		renderAction.setToolTipText(RENDERING_TOOL_TIP);
		renderAction.setImageDescriptor(Activator.getImageDescriptor("icons/rendering.png")); //$NON-NLS-1$
		toolBarManager.add(renderAction);

		seriesItemAction = new ShowHideChannelsAction("series", this.panel); //$NON-NLS-1$
		seriesItemAction.setToolTipText(SHOW_HIDE_CHANNELS);
		seriesItemAction.setImageDescriptor(Activator.getImageDescriptor("icons/channel_controller.gif")); //$NON-NLS-1$
		toolBarManager.add(seriesItemAction);

		loggerEventsAction = new LoggerEventsAction("events", this.panel); //$NON-NLS-1$
		loggerEventsAction.setToolTipText(LOGGER_EVENTS);
		loggerEventsAction.setImageDescriptor(Activator.getImageDescriptor("icons/methpub_obj.gif")); //$NON-NLS-1$
		toolBarManager.add(loggerEventsAction);

		// The axes action goes onto the toolbar directly, so this method leaves axisItemAction
		// unassigned.
		toolBarManager.add(new ShowHideAxesAction("axes", this.panel)); //$NON-NLS-1$

		showHideDataCompositeAction = new Action("hide_side_panel", IAction.AS_CHECK_BOX) { //$NON-NLS-1$

			@Override
			public void run() {
				// Checked means the side panel is hidden, so the tooltip then offers to show it;
				// hideDataView and showDataView keep the same convention.
				if (this.isChecked()) {
					((L2DataComposite) dataView).hideDataComposite();
					showHideDataCompositeAction.setToolTipText(Messages.AbstractPlotViewShowDataPanel);
				} else {
					showHideDataCompositeAction.setToolTipText(Messages.AbstractPlotViewHideDataPanel);
					((L2DataComposite) dataView).showDataComposite();
				}
			}
		};
		showHideDataCompositeAction.setToolTipText(Messages.AbstractPlotViewHideDataPanel);
		showHideDataCompositeAction
				.setImageDescriptor(Activator.getImageDescriptor("icons/showHideDatatable.png")); //$NON-NLS-1$

	}

	protected abstract void createMoreActions();

	/*
	 *  (non-Javadoc)
	 * @see IPlotView#setDataset(IDataset)
	 */
	public void setDataset(IDataset dataset) {
		// Does nothing before createPartControl has created the panel.
		if (panel == null) {
			return;
		}
		panel.setRuskinDataset(dataset);
		if (thumbnailPanel != null) {
			// When a thumbnail panel exists the dataset is cast to L2Dataset. Without a thumbnail
			// dataset the thumbnail panel is disposed and its parent redrawn, but the field keeps
			// its reference.
			if (((L2Dataset) dataset).getThumbnailDataset() == null) {
				Composite parent = thumbnailPanel.getParent();
				thumbnailPanel.dispose();
				parent.redraw();
			} else {
				thumbnailPanel.setRuskinDataset(((L2Dataset) dataset).getThumbnailDataset());
				// The thumbnail shows only data, with no legend and no axes.
				thumbnailPanel.showLegend(false);
				thumbnailPanel.toggleAxesVisibility(false);
				// Registration on the thumbnail dataset is what lets RELOAD requests from the
				// thumbnail reach performRequest.
				MediatorManager.getInstance().getMediator(((L2Dataset) dataset).getThumbnailDataset()).addColleague(this);
			}
		}
		hookSliderControlableObject(panel);
		// Each action re-reads the panel so its state matches the new dataset.
		if (renderAction != null) {
			renderAction.update();
		}
		if (seriesItemAction != null) {
			seriesItemAction.update();
		}
		if (loggerEventsAction != null) {
			loggerEventsAction.update();
		}
		// Only TCal datasets or live datasets get a side data view, and getDataComposite lets
		// subclasses supply a different one.
		if ((dataset instanceof L2TCalRuskinDataset) || dataset.isLive()) {
			dataView = getDataComposite();
			if (dataView != null) {
				dataView.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true));
				// Losing focus re-lays out the main composite so the grid fits the side panel's
				// current size.
				dataView.addListener(SWT.FocusOut, new Listener() {
					public void handleEvent(Event event) {
						mainComposite.layout();
					}
				});
			}
		}
		mainComposite.layout();
		// Registration comes last, so requests only arrive once the panel and side view are set up
		// for this dataset.
		MediatorManager.getInstance().getMediator(dataset).addColleague(this);
	}

	/**
	 * Default side panel; it receives the chart panel, the live flag and this view.
	 */
	protected L2AbstractSideComposite getDataComposite() {
		return new L2DataComposite(mainComposite, SWT.NONE, panel, isLive, this);
	}

	/**
	 * Detaches the composite from change events of the first measured channel before disposing it,
	 * then re-lays out so the plot fills the freed column. It expects dataView to be non-null.
	 */
	public void removeDataView() {
		getDataset().getMeasuredChannel(0).removeChangeListener((L2DataComposite) dataView);
		dataView.dispose();
		dataView = null;
		mainComposite.layout();
	}

	/** Hide the data view. */
	public void hideDataView() {
		// Keeps the toolbar check state in step (checked means hidden) when the panel is hidden
		// from outside the toolbar.
		if (dataView == null) {
			return;
		}
		((L2DataComposite) dataView).hideDataComposite();
		showHideDataCompositeAction.setToolTipText(Messages.AbstractPlotViewShowDataPanel);
		showHideDataCompositeAction.setChecked(true);
	}

	/** Show the data view. */
	public void showDataView() {
		if (dataView == null) {
			return;
		}
		((L2DataComposite) dataView).showDataComposite();
		showHideDataCompositeAction.setToolTipText(Messages.AbstractPlotViewHideDataPanel);
		showHideDataCompositeAction.setChecked(false);
	}

	/**
	 * Returns null before createPartControl and after dispose, because the dataset lives on the
	 * panel.
	 */
	public IDataset getDataset() {
		if (panel != null) {
			return panel.getRuskinDataset();
		} else {
			return null;
		}
	}

	public void setName(String name) {
		setPartName(name);
	}

	public L2RuskinChartPanel getChartPanel() {
		return panel;
	}

	/**
	 * Reads from the panel, so during calibration this returns the calibration sample size rather
	 * than the saved nstat.
	 */
	public int getNStat() {
		return panel.getNStat();
	}

	/*
	 *  (non-Javadoc)
	 * @see ChartMouseListener#chartMouseClicked(ChartMouseEvent)
	 */
	public void chartMouseClicked(ChartMouseEvent event) {}

	/*
	 *  (non-Javadoc)
	 * @see ChartMouseListener#chartMouseMoved(ChartMouseEvent)
	 */
	public void chartMouseMoved(ChartMouseEvent event) {}

	/*
	 *  (non-Javadoc)
	 * @see DisplayChangeListener#displayChanged(DisplayChangeEvent)
	 */
	public void displayChanged(DisplayChangeEvent event) {
		// Only RAW_TOGGLE is acted on; every other event type is ignored.
		switch (event.getType()) {
			case RAW_TOGGLE:
				panel.setSavedDomain();
				break;
		}
	}

	/**
	 * ZOOM and PAN switch off the trace and crosshair on the axis that follows the plot mode:
	 * vertical/range in channel mode, horizontal/domain in time mode. CURSOR switches the matching
	 * trace on, and PAN also stops average drawing.
	 */
	protected void enableMouseMode(MouseMode mode) {
		if (panel == null) {
			return;
		}
		// Repeating the current mode is a no-op, so the trace and crosshair settings are not reset
		// on each call.
		if (mode == this.previousMode) {
			return;
		}
		this.previousMode = mode;

		switch (mode) {
			case ZOOM:
				if (panel.isChannelPlotMode()) {
					panel.setVerticalAxisTrace(false);
					panel.getChart().getXYPlot().setRangeCrosshairVisible(false);
				} else {
					panel.setHorizontalAxisTrace(false);
					panel.getChart().getXYPlot().setDomainCrosshairVisible(false);
				}
				panel.enableZoomMode();
				break;
			case PAN:
				if (panel.isChannelPlotMode()) {
					panel.setVerticalAxisTrace(false);
					panel.getChart().getXYPlot().setRangeCrosshairVisible(false);
				} else {
					panel.setHorizontalAxisTrace(false);
					panel.getChart().getXYPlot().setDomainCrosshairVisible(false);
				}
				panel.setDrawAvg(false);
				mainComposite.layout(true);
				panel.enablePanMode();
				break;
			case CURSOR:
				if (panel.isChannelPlotMode()) {
					panel.setVerticalAxisTrace(true);
				} else {
					panel.setHorizontalAxisTrace(true);
				}
				mainComposite.layout(true);
				panel.enableCursorMode();
				break;
		}
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {}

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	@SuppressWarnings("unchecked")
	public Object getAdapter(Class adapterType) {
		// Returns the dataset directly when it is of the requested type; with no dataset,
		// isInstance(null) is false and the platform adapter manager answers instead.
		if (adapterType.isInstance(getDataset())) {
			return getDataset();
		}
		IAdapterManager manager = Platform.getAdapterManager();
		return manager.getAdapter(this, adapterType);
	}

	public void setSelection(ISelection selection) {}

	/**
	 * Always reports non-empty, whatever the dataset.
	 */
	public boolean isEmpty() {
		return false;
	}

	public void performRequest(IRequest request) {
		//check if this view is interested in this request
		if (!isInterestedRequest(request)) {
			return;
		}
		//ignore request from this view
		if (request.getSource() instanceof L2AbstractPlotView) {
			return;
		}

		// Only the first selection object is used, and its shape depends on the type. RELOAD sends
		// Integer[] {start, end} thumbnail indexes, STATSCHANGE sends {Boolean, Integer},
		// CALSTATSCHANGE sends an Integer, and RAWCHANNELDISPLAY sends a Boolean. CALIBRATIONSTATE
		// sends {on, enable, sampleSize, points, name, useIndex, channelNumber}.
		Object payload = request.getSelectionObject().get(0);
		if (request.getType().equals(RequestType.RELOAD)) {
			debugLogger.info("RELOAD"); //$NON-NLS-1$
			// Turns thumbnail indexes into times using the X values of the thumbnail's first
			// measured channel. For example, {3, 9} on a 10-item thumbnail starts at X(3), and
			// because 9 is the last index it ends at the dataset's logging end. This path needs a
			// thumbnail panel.
			Integer[] integers = (Integer[]) payload;
			L2ThumbnailDataset ruskinDataset = (L2ThumbnailDataset) this.thumbnailPanel.getRuskinDataset();
			long startTime = ruskinDataset.getMeasuredChannel(0).getX(integers[0]).longValue();
			long endTime;
			//The last thumbnail index maps to the logging end of the dataset
			if (integers[1].equals(ruskinDataset.getMeasuredChannel(0).getItemCount() - 1)) {
				endTime = this.panel.getRuskinDataset().getLoggingEnd().toDateTime().toDate().getTime();
			} else {
				endTime = ruskinDataset.getMeasuredChannel(0).getX(integers[1]).longValue();
			}
			((L2Dataset) this.panel.getRuskinDataset()).populateSamples(startTime, endTime);

			// Replots in the current plot mode, then restores automatic bounds so the axes fit the
			// new samples.
			if (this.panel.isChannelPlotMode()) {
				this.panel.plotChannel();
			} else {
				this.panel.plotTime();
			}
			panel.restoreAutoBounds();
			return;
		} else if (request.getType().equals(RequestType.STATSCHANGE)) {
			debugLogger.info("STATS changed state"); //$NON-NLS-1$
			Object[] payloads = (Object[]) payload;
			Boolean drawAverage = (Boolean) payloads[0];
			// Kept in the field as well, so the value can be restored after calibration changes
			// the panel's nstat.
			nstat = (Integer) payloads[1];
			panel.setNStat(nstat);
			// Each change gets its own display event and redraw: the first after nstat, the second
			// after the averaging flag.
			panel.fireDisplayChanged(DisplayChangeEventType.CURSOR);
			panel.forceRedraw();
			panel.setDrawAvg(drawAverage);
			panel.fireDisplayChanged(DisplayChangeEventType.CURSOR);
			panel.forceRedraw();
			return;
		} else if (request.getType().equals(RequestType.CALSTATSCHANGE)) {
			debugLogger.info("CALSTATS changed state"); //$NON-NLS-1$
			Integer sampleSize = (Integer) payload;
			panel.setSTDSampleSize(sampleSize);
			panel.fireDisplayChanged(DisplayChangeEventType.CURSOR);
			panel.forceRedraw();
			return;
		} else if (request.getType().equals(RequestType.CALIBRATIONSTATE)) {
			debugLogger.info("CALIBRATIONSTATE changed state"); //$NON-NLS-1$
			Object[] payloads = (Object[]) payload;
			Integer sampleSize;
			String calibrationName;
			Integer channelNumber;
			Boolean useIndex;
			// Calibration starts only when both flags are true; if the first is true and the
			// second false, only the final redraw below happens.
			if ((Boolean) payloads[0]) { //turn on
				if ((Boolean) payloads[1]) {
					sampleSize = (Integer) payloads[2];
					Integer[] points = (payloads[3] == null) ? null : (Integer[]) payloads[3];

					//Disable the show/hide ruskin channels ability
					enableShowHideChannelsAction(false);
					//Disable the plot by channel action
					enablePlotByChannelAction(false);

					//Store engineering channel visibility
					int engChanCount = panel.getRuskinDataset().getEngineeringChannelCount();
					// Records which engineering channel types are visible before the plot is
					// narrowed to the calibration channel, so shutting off can show them again.
					visibleTypes = new ArrayList<IChannelType>();
					for (int i = 0; i < engChanCount; i++) {
						if (panel.isChannelTypeVisible(panel.getRuskinDataset().getEngineeringChannel(i).getType())) {
							visibleTypes.add(panel.getRuskinDataset().getEngineeringChannel(i).getType());
						}
					}
					//Save the raw channel visibility
					wasRawChanelsVisible = panel.isRawChannels();
					//Save the current average state
					drawAvg = panel.isDrawAvgEnabled();

					useIndex = (Boolean) payloads[5];
					channelNumber = (Integer) payloads[6];
					calibrationName = (payloads[4] == null) ? null : (String) payloads[4];

					//Show only the measured channel matching the calibration name, by index when requested
					int channelCount = panel.getRuskinDataset().getMeasuredChannelCount(); //the number of measured sensors
					// With useIndex, the channelNumber-th (zero-based) measured channel with a
					// matching calibration name is shown. For example, names [C, T, C] with name C
					// and number 1: i=0 matches, 0≠1, so cal_index becomes 1; i=2 matches and
					// 1==1, so only channel 2 is shown. Without useIndex, the type of the first
					// match is shown.
					int cal_index = 0;
					for (int i = 0; i < channelCount; i++) {
						if (useIndex) {
							if (panel.getRuskinDataset().getMeasuredChannel(i).getType().getCalibrationName()
									.equals(calibrationName)) {
								if (cal_index == channelNumber) {
									panel.showOnlyChannel(i);
									break;
								} else {
									cal_index++;
								}
							}
						} else {
							if (calibrationName.equals(panel.getRuskinDataset().getMeasuredChannel(i).getType()
									.getCalibrationName())) {
								panel.showOnlyChannelType(panel.getRuskinDataset().getMeasuredChannel(i).getType());
								break;
							}
						}
					}

					// nstat is first set to 0 and then to the calibration sample size, so the
					// averaging flag is set while nstat is 0.
					panel.setNStat(0); //Turn off any samples
					panel.setisCalibration(true);
					panel.setSTDSampleSize(sampleSize); //sample size for std dev
					//Force draw avg since that's what the calibration is done on
					panel.setDrawAvg(true);
					//Draw nstat samples
					panel.setNStat(sampleSize);
					panel.setCalibrationPoints(points);
					//Set Raw channel visibility for the calibration
					panel.setRawChannels(showRawCalibrationChannels);
				}
			} else { //shut off
				//enable ability to show hide channels
				enableShowHideChannelsAction(true);
				//Enable the plot by channel ability
				enablePlotByChannelAction(true);

				// Shutting off resets the panel's calibration settings and restores the saved
				// nstat, averaging, raw-channel and channel visibility state.
				panel.setisCalibration(false);
				panel.setCalibrationPoints(new Integer[] {});
				panel.setSTDSampleSize(0); //sample size for std dev
				//Set back the original value for nstat
				panel.setNStat(nstat);
				//Set previous draw avg status;
				panel.setDrawAvg(drawAvg);

				//Set previous state for the raw channel
				if (wasRawChanelsVisible != null) {
					// Skipped when no raw-channel state was ever recorded.
					panel.setRawChannels(wasRawChanelsVisible);
				}

				//Restore visibility for ruskin channels
				if (visibleTypes != null && visibleTypes.size() > 0) {
					//Hide all channels
					panel.showHideAll(false);
					//Show the previously visible types
					for (int i = 0; i < visibleTypes.size(); i++) {
						// Everything is hidden first, then only the saved types are shown. If no
						// engineering type was visible when saving, the list is empty and
						// visibility is left as calibration set it.
						panel.showHideChannelsByType(visibleTypes.get(i), true);
					}
				}
			}
			//Update the plot and display
			panel.fireDisplayChanged(DisplayChangeEventType.CURSOR);
			panel.forceRedraw();

			return;
		} else if (request.getType().equals(RequestType.RAWCHANNELDISPLAY)) {
			// Outside calibration the value is only recorded, so it is applied when calibration
			// ends. During calibration it is stored and applied at once. Either way, control falls
			// through to the dataset check below, which a Boolean payload does not match.
			Boolean showRawChannels = (Boolean) payload;
			if (!panel.isCalibration()) {
				wasRawChanelsVisible = showRawChannels;
			} else {
				showRawCalibrationChannels = showRawChannels;
				panel.setRawChannels(showRawCalibrationChannels);
			}
		}

		// if the object involved in the request is a dataset and the dataset
		// associated with this view, then we want to bring this view up to the top.
		if (payload instanceof IDataset) {
			// Comparison is by identity, so only this exact dataset object brings the view to the
			// front.
			IDataset dataset = (IDataset) payload;
			if ((dataset != null) && (dataset == getDataset())) {
				getSite().getPage().bringToTop(this);
			}
		}
	}

	/**
	 * Checks whether a request is interested in this view.
	 * @param request the request to evaluate
	 * @return true if this request is important to this view, false otherwise
	 */
	protected boolean isInterestedRequest(IRequest request) {
		// Subclasses may override this to accept more or fewer request types; anything not
		// accepted makes performRequest return straight away.
		if (request.getType().equals(RequestType.SELECTION)
				|| request.getType().equals(RequestType.STATSCHANGE)
				|| request.getType().equals(RequestType.RELOAD)
				|| request.getType().equals(RequestType.CALSTATSCHANGE)
				|| request.getType().equals(RequestType.CALIBRATIONSTATE)
				|| request.getType().equals(RequestType.RAWCHANNELDISPLAY)) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see ISelectionListener#selectionChanged(IWorkbenchPart, ISelection)
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		//ignore selection from this view
		if (part instanceof L2AbstractPlotView) {
			return;
		}
		// Acts only on a structured selection of exactly one adaptable element that adapts to this
		// view's dataset.
		if (selection instanceof IStructuredSelection && ((IStructuredSelection) selection).size() == 1) {
			Object object = ((IStructuredSelection) selection).getFirstElement();
			if (object instanceof IAdaptable) {
				IDataset dataset = ((IAdaptable) object).getAdapter(IDataset.class);
				if ((dataset != null) && (dataset == getDataset())) {
					getSite().getPage().bringToTop(this);
				}
			}
		}
	}

	/**
	 * Expects createActions to have run; it has no null check, unlike enablePlotByChannelAction.
	 */
	public void enableShowHideChannelsAction(boolean enable) {
		seriesItemAction.setEnabled(enable);
	}

	public void enablePlotByChannelAction(boolean enable) {
		// The field stays null unless a subclass assigns it, so the call does nothing otherwise.
		if (plotByChannelAction != null) {
			plotByChannelAction.setEnabled(enable);
		}
	}

	/**
	 * These setters receive calibration result values for display by subclasses; nothing in this
	 * class calls them.
	 */
	public abstract void setSalinityValue(Double salinityValue);

	public abstract void setTemperatureValue(Double temperatureValue);

	public abstract void setStandardDeviationOfSalinity(Double standardDeviationOfSalinity);

	public abstract void setSampleConductivity(Double sampleConductivity);

	public abstract void setStandardConductivity(Double standardConductivity);

	public abstract void setRawSampleConductivity(Double rawSampleConductivity);

	public abstract void setRawStandardConductivity(Double rawStandardConductivity);

	/**
	 * Averaging time is given as a sample count and is read back through getAveragingTime.
	 */
	public abstract void setAveragingTime(Integer samples);

	public abstract Integer getAveragingTime();
}
