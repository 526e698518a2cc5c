/*
 * Plots samples streamed from one connected instrument in a workbench view. createPartControl
 * builds the chart panel and the toolbar actions, and it must run before setInstrumentName.
 * setInstrumentName looks the instrument up in the local registry, registers this view as a
 * registry listener, then calls addInstrumentPlot. addInstrumentPlot builds a live dataset with
 * each channel capped at LIVE_PLOT_SAMPLECOUNT_LIMIT items and adds the live toolbar items. The
 * live action toggles the volatile runthreads flag and starts a reader thread that is handed this
 * view. dispose clears that flag, stops any recording and removes the view from the mediator and
 * the registry.
 */
package com.jalrivio.ruskin.views.L2;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.charting.logger2.views.L2AbstractPlotView;
import com.jalrivio.ruskin.charting.logger2.views.L2RuskinChartPanel;
import com.jalrivio.ruskin.charting.views.AbstractPlotView;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.core.mediator.IRequest;
import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.MiscUtils;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistryListener;
import com.jalrivio.ruskin.rcp.scrolling.core.DisplayChangeListener;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;
import com.jalrivio.ruskin.ui.views.l10n.Messages;
import com.jalrivio.ruskin.views.liveplot.LimitDisplayStreamDropDown;
import com.jalrivio.ruskin.views.liveplot.LiveRecorder;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/** view to handle live data i.e streaming.
 * 
 */
public class L2LivePlotView extends L2AbstractPlotView 
						    implements DisplayChangeListener,
						    	 	   IInstrumentRegistryListener {
	
	/* GUI texts */
	private static final String CLEAR_CHART =					Messages.LivePlotView_CLEAR_CHART;
	/**
	 * Localized tooltip and dialog texts, resolved from Messages when the class is loaded.
	 */
	private static final String ALL_DATA_WILL_BE_LOST_CONFIRMATION =			Messages.LivePlotView_ALL_DATA_WILL_BE_LOST_CONFIRMATION;
	private static final String CLEAR_LIVE_PLOT =				Messages.LivePlotView_CLEAR_LIVE_PLOT;
	private static final String START_LIVE_PLOT =				Messages.LivePlotView_START_LIVE_PLOT;
	private static final String RESUME_LIVE_PLOT =				Messages.LivePlotView_RESUME_LIVE_PLOT;
	private static final String SUSPEND_LIVE_PLOT =			Messages.LivePlotView_SUSPEND_LIVE_PLOT;
	private static final String LIVE_PLOT_MODE =				Messages.LivePlotView_LIVE_PLOT_MODE;
	private static final String RESUME_INSTRUCTIONS_LIVE_PLOT_MODE =	Messages.LivePlotView_RESUME_INSTRUCTIONS_LIVE_PLOT_MODE;
	private static final String SAVE_LIVE_PLOT =				Messages.LivePlotView_SAVE_LIVE_PLOT;
	
	/**
	 * Plugin preference store. The sample limit and the last-used directory key are read from it.
	 */
	private static final IPreferenceStore datastore = Activator.getDefault().getPreferenceStore();
	/**
	 * Read once at class load and not final, so a later change to the preference is not seen
	 * unless this field is reassigned. addInstrumentPlot applies it as the maximum item count of
	 * each measured, derived and raw channel.
	 */
	public static int LIVE_PLOT_SAMPLECOUNT_LIMIT = datastore.getInt("LIVE_PLOT_SAMPLECOUNT_LIMIT");
	private Logger debugLogger =	Log4JLogger.getClientLogger();
	
	/**
	 * View identifier used to refer to this view.
	 */
	public final static String ID = "L2LivePlotView";
	
	/**
	 * Created in addInstrumentPlot and bound to the chart panel.
	 */
	LimitDisplayStreamDropDown limitDisplayStreamDropDown = null;
	
	/**
	 * Set by setInstrumentName; null before that and again after dispose.
	 */
	protected ClientL2Model instrument = null;
	
	/**
	 * True while live streaming runs. It is written on the UI thread and read by the reader
	 * thread, hence volatile.
	 */
	protected volatile boolean runthreads = false;
	/** Incremented for each new reader; only the newest reader keeps running */
	protected volatile int readerGeneration = 0;
	/**
	 * Count of measured channels, taken from the instrument in addInstrumentPlot.
	 */
	protected Integer       numChannels;
	
	
	/**
	 * Created in createMoreActions; dispose calls its dispose, so it must exist by then.
	 */
	protected L2LiveModeDropDown liveModeDropDown;
	
	/**
	 * When true, the next start of live mode empties the chart, leaves the instrument buffer alone
	 * and resyncs the drop-down display.
	 */
	public boolean hasToggled = false;
	
	/**
	 * Exposed by the getter so that instrumentRemoved can run it to pause streaming.
	 */
	private Action liveItemAction = null;
	
	public Action getLiveItemAction() {
		return liveItemAction;
	}

	private Action recordLiveAction = null;
	private Action clearChartItemAction;
	
	/**
	 * Set only when the record box is checked and a file was chosen, so a checked box implies a
	 * non-null recorder.
	 */
	private LiveRecorder recorder = null;
	/**
	 * Checked by setInstrumentName so the view does not join the mediator after disposing itself.
	 */
	protected boolean isDisposed = false;
	
	public L2LivePlotView () {
		super();
		// Inherited flag marking this plot view as live.
		isLive = true;
	}
	
	@Override
	public void dispose() {
		// The flag is cleared after super.dispose so the reader thread sees a stop.
		super.dispose();	
		isDisposed = true;
		runthreads = false;
		// An active recording is unchecked and stopped so the output file is closed along with the
		// view.
		if (recordLiveAction != null && recordLiveAction.isChecked()) {
			recordLiveAction.setChecked(false);
			recorder.stop();
		}
		// Must run before instrument is set to null, because the mediator is looked up by the
		// instrument.
		MediatorManager.getInstance().getMediator(this.instrument).removeColleague(this);
		this.instrument = null;
		LocalInstrumentManager.getSingleton().getRegistry().removeRegistryListener(this);
		this.liveModeDropDown.dispose();
	}
	
	/**
	 * Creates the live chart display
	 * @param mainComposite is the SWT.Composite from the View that creates the scrolling areas
	 */
	public void createPartControl(Composite mainComposite) {
		// Static counter shared by all plot views.
		AbstractPlotView.instanceNum++;
		//GridLayout
		GridLayout mainGridLayout = new GridLayout(2, false);
		mainGridLayout.verticalSpacing = 0;
		mainGridLayout.horizontalSpacing = 0;
		mainComposite.setLayout(mainGridLayout);

		this.mainComposite = mainComposite;
		
		// Creates the inherited scroll container sc that the next lines lay out and fill.
		super.createScrollPartControl (mainComposite, true);
		
		GridData sccdata = new GridData(SWT.FILL, SWT.FILL, true, true);
		sc.setLayoutData (sccdata);
		mainComposite.layout (true);
		
		// The panel sits inside the scroll composite and shares the view's zoom action stack.
		panel = new L2RuskinChartPanel(sc.composite);
		panel.setZoomStack(this.getZoomActionStack());
		sc.setScrollableObject(panel);
		
		// Both action sets must exist before addInstrumentPlot adds them to the toolbar.
		createActions();
		createMoreActions();
		
		panel.addChartMouseListener(this);
		panel.addDisplayChangeListener(this);	
		panel.setLive(true);
	}

	protected void createToolbar() {
		debugLogger.error("!!!!!!!!!! createToolbar called but we don't do anything");
	}
	
	protected void createMoreActions() {
		IActionBars actionBars = getViewSite().getActionBars();
		IToolBarManager toolBarManager = actionBars.getToolBarManager();
		
		// Only show/hide goes on the toolbar now. The live items are added by addInstrumentPlot
		// once an instrument is known.
		toolBarManager.add(super.showHideDataCompositeAction);
		toolBarManager.add(new Separator());
				
		//--Actual live items for the menu--
		liveModeDropDown = new L2LiveModeDropDown(this);
		// A push button used as a toggle whose state is runthreads. false starts streaming and
		// true pauses it.
		liveItemAction = new Action("live", Action.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				if (!runthreads) {
					liveModeDropDown.setEnabled(false);
					liveModeDropDown.setToolTipText(RESUME_INSTRUCTIONS_LIVE_PLOT_MODE);
					// A pending toggle clears the plotted data without clearing the instrument
					// buffer, and the drop-down then shows the instrument's current streaming
					// mode.
					if (hasToggled) {
						clearChart(false);
						hasToggled = false;
						 liveModeDropDown.setDisplayedState(liveModeDropDown.isLiveModeStreaming());
					}
					// Set before the thread starts so the reader sees true on its first check.
					runthreads = true;
					enableActions(false);
					liveItemAction.setToolTipText(SUSPEND_LIVE_PLOT);
					liveItemAction.setImageDescriptor(com.jalrivio.ruskin.views.Activator.getImageDescriptor("icons/charting/pauselive.gif"));
					// Each start makes a fresh reader from getReadDataRunnable. Pausing only
					// clears the flag and does not join the thread.
					new Thread(getReadDataRunnable()).start();
				} else {
					liveModeDropDown.setEnabled(true);
					liveModeDropDown.setToolTipText(LIVE_PLOT_MODE);
					runthreads = false;
					enableActions(true);
					liveItemAction.setImageDescriptor(com.jalrivio.ruskin.views.Activator.getImageDescriptor("icons/charting/startlive.gif"));
					liveItemAction.setToolTipText(RESUME_LIVE_PLOT);
				}
			}
		};
		liveItemAction.setToolTipText(START_LIVE_PLOT);
		liveItemAction.setImageDescriptor(com.jalrivio.ruskin.views.Activator.getImageDescriptor("icons/charting/startlive.gif"));
		
		// A checkbox. JFace flips the checked state before run, so isChecked gives the new state.
		recordLiveAction = new Action("save_live", Action.AS_CHECK_BOX) {
			@Override
			public void run() {
				if (this.isChecked()) {
					Display display = getSite().getShell().getDisplay();

					// The suggested name is built from the serial ID plus "_live." and the text
					// file extension.
					String suggestedName = MiscUtils.getSuggestedFilename(instrument.getSerialID()) + "_live." + RBRFileTypeID.RTEXT_EU.getExtension();
					String lastDirUsed = datastore.getString("LAST_DIR_USED_KEY");
					String filename = FileUtilities.saveWithDialog(display, RBRFileTypeID.RTEXT_EU, suggestedName,lastDirUsed);
					// A null filename means the dialog was cancelled. The box is unchecked to
					// match the absence of a recorder.
					if (filename == null) {
						debugLogger.debug("Cancel live record hit");
						this.setChecked(false);
						return;
					}
					// The recorder is bound to the dataset currently shown.
					recorder = new LiveRecorder(getDataset(), filename);
				} else {
					recorder.stop();
				}
			}
		};
		
		recordLiveAction.setToolTipText(SAVE_LIVE_PLOT);
		recordLiveAction.setImageDescriptor(com.jalrivio.ruskin.views.Activator.getImageDescriptor("icons/rtext_icon.jpg"));
		
		clearChartItemAction = new Action("clear_chart") {
			@Override
			public void run() {
				// The chart is cleared only on OK, and in that case the instrument's streaming
				// buffer is cleared too.
				boolean okay = MessageDialog.openConfirm(getSite().getShell(), CLEAR_LIVE_PLOT, ALL_DATA_WILL_BE_LOST_CONFIRMATION);
				if (!okay) return;
				clearChart(true);
			}
		};
		clearChartItemAction.setToolTipText(CLEAR_CHART);
		clearChartItemAction.setImageDescriptor(com.jalrivio.ruskin.views.Activator.getImageDescriptor("icons/charting/clear_chart.png"));
	}
	
	/**
	 * instantiates the dataset and adds the instrument plot 
	 * @throws RBRFatalException
	 * @throws RBRErrorException
	 * @throws RBRWarningException
	 */
	public void addInstrumentPlot() throws RBRFatalException, RBRErrorException, RBRWarningException {
		IActionBars actionBars = getViewSite().getActionBars();
		IToolBarManager toolBarManager = actionBars.getToolBarManager();
		String name;
		
		debugLogger.info("LIVEPLOT START");
		
		L2Dataset dataset = new L2Dataset();
		// Without an instrument the view disposes itself and adds no toolbar items.
		if (instrument == null) {
			this.dispose();
			return;
		}

		if (instrument != null ) {
			dataset.setIsLive(true);
			dataset.setLoggerModel(instrument.getModel());
			dataset.setLoggerFirmware(instrument.getFirmwareVersion());
			// A non-numeric serial ID makes parseInt throw NumberFormatException, which
			// setInstrumentName's catch of RBRInstrumentException does not handle.
			dataset.setLoggerSerial(Integer.parseInt(instrument.getSerialID()));
			dataset.setHostTime(new LocalDateTime());
			dataset.setLoggerTime(instrument.getTime());
			dataset.setLoggingStart(instrument.getLoggingStartTime());
			dataset.setLoggingEnd(instrument.getLoggingEndTime());
			dataset.setSamplePeriod(instrument.getLoggingSamplingPeriod());
			dataset.setNBytesInMemoryHeader(instrument.getMemoryHeaderLength());
			dataset.setMode(instrument.getInstrumentState().getMessage());
			// Engineering units are shown when the instrument reports an output format.
			panel.setEngineeringUnits(instrument.getOutputFormat() != null);
			// Starts as not streaming, with a fetching rate of 1000 ms.
			dataset.setIsStreaming(false);
			dataset.setFetchingRate(new Duration(1000L));
		
			final L2MeasuredChannel[] instrumentChannels = instrument.getInstrumentChannels();
			
			numChannels = instrumentChannels.length;    
			for ( int i=0; i < numChannels ; i++) {
				L2MeasuredChannel l2DataChannel = new L2MeasuredChannel();
				l2DataChannel.setType(instrumentChannels[i].getType());
				// The key is the 1-based position plus the calibration name. Index 0 gives "1: "
				// followed by that name.
				name = (i+1) + ": " + l2DataChannel.getType().getCalibrationName(); 
				l2DataChannel.setKey(name);
				l2DataChannel.setMaximumItemCount(LIVE_PLOT_SAMPLECOUNT_LIMIT);
				dataset.addChannel(l2DataChannel);


			}

			// Runs after all measured channels are added. Derived and raw channels exist only
			// after this, so their caps are set below.
			dataset.deriveChannels();

			int nDerivedChannels = dataset.getDerivedChannelCount();
			for (int i=0; i<nDerivedChannels; ++i) {
				debugLogger.info("Derived Channel: " + dataset.getDerivedChannel(i).getType().getCalibrationName());
				dataset.getDerivedChannel(i).setMaximumItemCount(LIVE_PLOT_SAMPLECOUNT_LIMIT);
			}

			int nRawChannels = dataset.getRawChannelCount();
			for (int i=0; i<nRawChannels; ++i) {
				dataset.getRawChannel(i).setMaximumItemCount(LIVE_PLOT_SAMPLECOUNT_LIMIT);
			}

			for (int i=0; i< numChannels; i++)
			{
				L2MeasuredChannel channel = (L2MeasuredChannel) dataset.getEngineeringChannel(i);
				if (channel.getType().getKey().contains(L2ChannelKeyEnum.DEPTH.getKey())){
				}
				else if (channel.getType().getKey().contains(L2ChannelKeyEnum.PRESSURE.getKey())){
				}
			}
			// Installed only after every channel is created and capped.
			this.setDataset(dataset);

			// Items are added in toolbar order: mode drop-down, live button, display limit,
			// record, separator, clear.
			toolBarManager.add(liveModeDropDown);
			toolBarManager.add(liveItemAction);	
			limitDisplayStreamDropDown = new LimitDisplayStreamDropDown(panel);
			toolBarManager.add(limitDisplayStreamDropDown);
			toolBarManager.add(recordLiveAction);
			toolBarManager.add(new Separator());
			toolBarManager.add(clearChartItemAction);
			// Marking the manager dirty and updating it with force rebuilds the toolbar, since
			// these items are added after the view was created.
			toolBarManager.markDirty();   
			toolBarManager.update(true);
			
			// Shows the streaming state only when both streaming and logging are enabled on the
			// instrument.
			if (instrument.isStreamingEnabled() && instrument.isLoggingEnabled()) {
				liveModeDropDown.setDisplayedState(true);
			} else {
				liveModeDropDown.setDisplayedState(false);			
			}

			// Lets the drop-down follow instrument property changes.
			instrument.addPropertyChangeListener(liveModeDropDown);
		}		
	}

	public
	void setInstrumentName(String instrumentName) {
		// Registry lookup by name. A null result is logged and no plot is built.
		this.instrument = (ClientL2Model) LocalInstrumentManager.getSingleton().getRegistry().getInstrument(instrumentName);
		try {
			if (this.instrument != null) {
				// If the registry does not accept the listener, the view disposes itself instead
				// of plotting.
				if (LocalInstrumentManager.getSingleton().getRegistry().addSpecificInstrumentRegistryListener(this, instrument)) {
					addInstrumentPlot();					
				} else {
					this.dispose();
				}
			} else {
				debugLogger.error("Instrument reference was null");
			}
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getSeverity() + ":" + e.getMessage());
		}
		// Skipped when a dispose above already ran, which also set instrument to null.
		if (!isDisposed && this.instrument != null) {
			MediatorManager.getInstance().getMediator(instrument).addColleague(this);
		}
	}

	public
	ClientL2Model getInstrument() {
		return instrument;
	}
	
	@Override
	public void performRequest(IRequest req) {
		// ignore requests that come from plot views
		if (req.getSource() instanceof L2AbstractPlotView) {
			return;
		}
		// make sure the request is what we expect
		if (!this.isInterestedRequest(req)) {
			return;
		}
		IInstrument instrument = null;
		// Only the first selected object is examined.
		Object instrumentRequest = req.getSelectionObject().get(0);
		if (instrumentRequest instanceof IInstrument) {
			
			instrument = (IInstrument)instrumentRequest;
			
			if (instrument != null) {
				// Compared by identity with this view's instrument.
				if (instrument == this.getInstrument()) {
					// A deletion hides the view when an active window and page exist. Any other
					// request type brings the view to the top.
					if (req.getType() == Request.RequestType.DELETION) {
						IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
						if (window == null) {
							return;
						}
						IWorkbenchPage page = window.getActivePage();
						if (page == null) {
							return;
						}
						page.hideView(this);
					}
					else
						getSite().getPage().bringToTop(this);
				}
			}
		}
		
	}

	@Override
	public void selectionChanged(final IWorkbenchPart part, final ISelection sel) {
		// Only a single-element structured selection that adapts to IInstrument is considered.
		if (sel instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection = (IStructuredSelection)sel;
			if (structuredSelection.size() == 1) {
				
				Object obj = structuredSelection.getFirstElement();
				if (obj instanceof IAdaptable) {			
					IInstrument instrument = ((IAdaptable)obj).getAdapter(IInstrument.class);
					if (instrument != null) {
						if (instrument == this.getInstrument()) {							
							getSite().getPage().bringToTop(this);
						}
					}
				}
			}
		}
	}

	@Override
	public void instrumentAdded(IInstrument instrument) {

	}
	

	@Override
	public void instrumentRemoved(IInstrument instrument) {
		// While streaming, running the live action takes its pause branch, which clears runthreads
		// and restores the start icon and tooltip.
		if (instrument.equals(this.instrument)) {
			if (runthreads) {
				debugLogger.error("Trying to stop the liveplot...");
				getLiveItemAction().run();
			}
		}
	}

	@Override
	public Object getAdapter(Class adapter) {
		// Tried in order: instrument, chart panel, then the platform adapter manager. isInstance
		// is false for a null instrument.
		if (adapter.isInstance(this.getInstrument())) {
			return this.getInstrument();
		} 
		else if  (adapter.isInstance(this.getChartPanel())) {
			return this.getChartPanel();
		} else {
			return Platform.getAdapterManager().getAdapter(this, adapter);
		}
	
	}


	/**
	 * Overridable factory. Each call gives a new reader that holds this view.
	 */
	protected Runnable getReadDataRunnable() {
		return new L2ReadDataRunnable(this);		
	}
	
	/**
     * clear the chart of all data and readings
     * @param clearInstrumentBuffer
     */
	private void clearChart(boolean clearInstrumentBuffer) {
		this.getChartPanel().setVerticalTraceLineItem(-1);
		// Setting the box to unchecked and calling run takes the stop branch, so recording ends
		// before the channels are emptied.
		if (recordLiveAction.isChecked()) {
			recordLiveAction.setChecked(false);
			recordLiveAction.run();
		}
		
		// Empties every engineering channel. The size is re-read on each pass.
		for (int i=0; i< getDataset().getAllEngineeringChannels().size(); i++)
		{
			((L2RuskinChannel)getDataset().getEngineeringChannel(i)).clear();
		}
		
		// Bursts and events may be null and are cleared only when present.
		if (getDataset().getBursts() != null)
			getDataset().getBursts().clear();
		
		if (getDataset().getBstEvents() != null)
			getDataset().getBstEvents().clear();
		
		// Redraws the panel after its data is emptied.
		panel.fireDisplayChanged(DisplayChangeEventType.GENERAL);
		
		// true comes from the clear action and false from a live restart after a mode toggle.
		if (clearInstrumentBuffer) {
			try {
				this.instrument.clearStreamingBuffer();
			} catch (RBRInstrumentException e) {
				debugLogger.error("failed to clear buffer: " + e.getMessage());
			}
		}
		// Resets the streamed sample count after all the data is gone.
		getDataset().clearNStreamedSamples();
	}
	
	@Override
	public void displayChanged(DisplayChangeEvent event) {
		switch(event.getType()) {
		// RAW_TOGGLE restores the saved domain. RESET turns auto ranging back on for both axes.
		case RAW_TOGGLE:
			panel.setSavedDomain();
			break;
		case RESET:
			panel.setDomainAutoRanging(true);
			panel.setRangeAutoRanging(true);
			break;
		default:
			break;
		}
	}
	/**@param toggled to set.*/
	public void setHasToggled(Boolean toggled) {
		// Boolean.TRUE.equals maps a null argument to false.
		hasToggled = Boolean.TRUE.equals(toggled);
	}
	
	/**
	 * @return the status of the runthread object that is used to stop the thread.
	 */
	public Boolean getRunThreads() {
		// Returns the current value of the volatile flag, boxed.
		return runthreads;
	}

	@Override
	public Integer getAveragingTime() {
		// Averaging has no effect in this view, so null is returned and the setter ignores its
		// value.
		return null;
	}

	@Override
	public void setAveragingTime(Integer value) {
		
	}

	/**
	 * This and the conductivity, salinity and temperature setters below override the supertype and
	 * leave the view unchanged.
	 */
	@Override
	public void setRawSampleConductivity(Double value) {
		
	}

	@Override
	public void setRawStandardConductivity(Double value) {
		
	}

	@Override
	public void setSalinityValue(Double value) {
		
	}

	@Override
	public void setSampleConductivity(Double value) {
		
	}

	@Override
	public void setStandardConductivity(Double value) {
		
	}

	@Override
	public void setStandardDeviationOfSalinity(Double value) {
		
	}

	@Override
	public void setTemperatureValue(Double value) {
		
	}

	/**
	 * returns the chart panel
	 */
	public L2RuskinChartPanel getChartPanel() {
		// Inherited panel set in createPartControl; null before that runs.
		return panel;
	}
}
