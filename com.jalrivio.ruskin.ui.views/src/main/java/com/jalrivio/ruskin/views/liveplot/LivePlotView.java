/*
 * Shows one registered instrument's measurements as a live chart. A background reader thread polls
 * the instrument and appends calibrated points to a RuskinDataset built to mirror the instrument's
 * channels. Control runs from setInstrumentName to addInstrumentPlot, which builds the dataset and
 * toolbar. liveItemAction then flips runthreads and starts a ReadDataRunnable. That reader reads
 * streamed or cached samples, fills gaps, updates derived channels, sends a text copy to the
 * telnet port, analyses wave bursts and redraws the chart through Display.syncExec. The UI thread
 * and the reader share runthreads, readerGeneration, isLiveModeStreaming, fetchingPeriod,
 * isDisposed and the dataset. LiveModeDropDown picks streaming or fetching, LiveRecorder saves the
 * data, and the salinity setters pass values to the micro-salinometer model.
 */
package com.jalrivio.ruskin.views.liveplot;

import com.jalrivio.ruskin.charting.views.AbstractPlotView;
import com.jalrivio.ruskin.charting.views.BurstAnnotation;
import com.jalrivio.ruskin.charting.views.side.DataComposite;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.AbstractLoggerModel;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.core.mediator.IRequest;
import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.core.microsalinometer.ClientMSModel;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.AbstractCalibration;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.MemoryParser;
import com.jalrivio.ruskin.data.dataset.MiscUtils;
import com.jalrivio.ruskin.data.dataset.RawChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.data.twr.Burst;
import com.jalrivio.ruskin.data.twr.IBurst;
import com.jalrivio.ruskin.data.twr.Waves;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.jfree.data.xy.XYSeriesCollection;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Displays, in real time, the data that the instrument measures, resp. the data that is streamed by the instrument.   
 */
public class LivePlotView extends AbstractPlotView implements DisplayChangeListener, IInstrumentRegistryListener
{
	public final static String ID = "LivePlotView";
	
    /**
     * Tooltip and dialog texts, read once from the localized Messages bundle when the class is
     * loaded.
     */
    private final static String CLEAR_CHART = Messages.LivePlotView_CLEAR_CHART; 
    private final static String ALL_DATA_WILL_BE_LOST_CONFIRMATION 
    	= Messages.LivePlotView_ALL_DATA_WILL_BE_LOST_CONFIRMATION;
    private final static String CLEAR_LIVE_PLOT = Messages.LivePlotView_CLEAR_LIVE_PLOT;
    private final static String START_LIVE_PLOT = Messages.LivePlotView_START_LIVE_PLOT;
    private final static String RESUME_LIVE_PLOT = Messages.LivePlotView_RESUME_LIVE_PLOT;
    private final static String SUSPEND_LIVE_PLOT = Messages.LivePlotView_SUSPEND_LIVE_PLOT; 
    private final static String LIVE_PLOT_MODE = Messages.LivePlotView_LIVE_PLOT_MODE;
    private final static String RESUME_INSTRUCTIONS_LIVE_PLOT_MODE = 
    	Messages.LivePlotView_RESUME_INSTRUCTIONS_LIVE_PLOT_MODE;
    private final static String SAVE_LIVE_PLOT = Messages.LivePlotView_SAVE_LIVE_PLOT;
	/**
	 * Preference store of the data plugin. It supplies the sample cap, the last folder used for
	 * saving, the weight for blending temperatures and the fallback hydrostatic pressure.
	 */
	private static final IPreferenceStore datastore = Activator.getDefault().getPreferenceStore();
	/**
	 * Preference store of the common plugin, read here only for SAVE_LIVE_DATA_AUTOMATICALLY when
	 * live plotting starts.
	 */
	private static final IPreferenceStore chartingstore = com.jalrivio.ruskin.common.Activator.getDefault().getPreferenceStore();
	/**
	 * Read once when the class loads and used as the maximum item count of every measured, derived
	 * and raw channel. A later preference change does not reach this field.
	 */
	public static int LIVE_PLOT_SAMPLECOUNT_LIMIT = datastore.getInt("LIVE_PLOT_SAMPLECOUNT_LIMIT");

    protected Logger debugLogger = Log4JLogger.getClientLogger();
	
    /** Reference to the instrument model **/
	protected ClientLoggerModel instrument = null;
	/**
	 * Set only in addInstrumentPlot when the instrument is a micro-salinometer. The reader and the
	 * salinity setters at the end of the class dereference it.
	 */
	protected ClientMSModel salInstrument = null;
	/** Total number of channels **/
	protected Integer numChannels;
	
	/** Flag to control the execution of the runnable used to show live data **/
	protected volatile boolean runthreads = false;

	/** Incremented for each new reader; only the newest reader keeps running **/
	protected volatile int readerGeneration = 0;

	/**
	 * Built in createMoreActions before any instrument is known. addInstrumentPlot puts it on the
	 * toolbar and registers it as a property listener on the instrument, and dispose removes it.
	 */
	protected LiveModeDropDown liveModeDropDown;
	
	/**
	 * True makes the reader ask for streamed data; false makes it read one cached sample per pass.
	 * toggleMode, addInstrumentPlot and propertyChange change it, and the reader checks it on
	 * every pass.
	 */
	protected boolean isLiveModeStreaming = true;

	/**
	 * Seconds the reader sleeps between passes, so a value of 2 gives a 2000 ms pause. A reader
	 * sets it from the instrument when it starts, and the 1 Hz and 2 Hz menu actions overwrite it.
	 */
	protected int fetchingPeriod = 1;
	
	/**
	 * Number of wave bursts added since the last clearChart. It is only logged.
	 */
	int burstCount = 0;
	/**
	 * Set by toggleMode. On the next start, liveItemAction clears the chart locally once and
	 * resets this flag.
	 */
	public boolean hasToggled = false; 

	/** Secondary actions for this view **/
	private Action liveItemAction = null;

	/**
	 * Check-box action. When checked it records the live dataset through startRecorder; when
	 * unchecked it calls stopRecorder.
	 */
	private Action recordLiveAction = null;

	/**
	 * Asks for confirmation, then clears the chart and, in streaming mode, the instrument's
	 * streaming buffer.
	 */
	private Action clearChartItemAction = null;
	/**
	 * Created with the chart panel in addInstrumentPlot, and only for instruments that are not
	 * micro-salinometers.
	 */
	LimitDisplayStreamDropDown limitDisplayStreamDropDown;

    /**
     * The most recent LiveRecorder. startRecorder replaces it, and stopRecorder stops it but keeps
     * the reference.
     */
    private LiveRecorder recorder = null;
    /**
     * Set in dispose. The reader loop, propertyChange and the UI-thread redraw blocks check it so
     * they do no work on a disposed view.
     */
    protected boolean isDisposed;

    /**
     * True only when the instrument has waves and a positive wave sampling period. It gates the
     * burst reads and the search for twrCalibrationNdx.
     */
    boolean isWavesEnabled;
	/**
	 * Makes the UI-thread step that enables wave events run only for the first burst received.
	 */
	boolean firstWaveIn = false;
    /**
     * The last measured channel whose type key contains the DEPTH or PRESSURE key. Its type is
     * given to every burst.
     */
    RuskinChannel twrChannel = null;
    /**
     * Index into the reader's calibration array, used to turn raw wave samples into values. The
     * reader sets it only when waves are enabled.
     */
    int twrCalibrationNdx;

    /** The sampling period to be used between the samples **/
    protected long samplingPeriod;
    /**
     * Refreshed on each micro-salinometer pass from the dataset's actual averaging sample size
     * divided by 6. It stays null until the first such pass.
     */
    private Integer ms310AveragingTime;

	
	public LivePlotView() 
	{
		super();
		// Marks the inherited plot state as live before createPartControl builds the panel.
		isLive = true;
	}

	@Override
	public void dispose() {
		// Teardown order matters. The reader and recorder are stopped first, then the instrument
		// listeners are detached, and only then is the instrument reference dropped.
		super.dispose();
		isDisposed = true;
	 	// The reader checks runthreads and isDisposed only at the top of its loop, so it ends
	 	// after its current pass and sleep.
	 	runthreads = false;
	 	stopRecorder();
	 	if (instrument != null) {
	 		instrument.setINStatContainer(null);
	 		instrument.removePropertyChangeListener(liveModeDropDown);
	 	}
		// Must run before instrument is set to null on the next line, because the mediator is
		// looked up by the instrument.
		MediatorManager.getInstance().getMediator(instrument).removeColleague(this);
	 	instrument = null;
	    LocalInstrumentManager.getSingleton().getRegistry().removeRegistryListener(this);
		// Disposes only the drop-down's menu. This line needs createMoreActions to have run.
		liveModeDropDown.dispose();
	} 
	
	/**
	 * Initializes the plot view
	 */
	@Override
	public void createPartControl(Composite parent) 
	{
		super.createPartControl(parent);
		// Registers this view so displayChanged receives RESET and RAW_TOGGLE events from the
		// panel.
		panel.addDisplayChangeListener(this);
		panel.setLive(true);
	}


	/**
	 * Toolbar actions are added once the instrument is known
	 */
	protected void createToolbar() {

	}

	/**
	 * Creates additional actions
	 */
	protected void createMoreActions() 
	{
		// Contribute actions to the the toolbar
		IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();
		getViewSite().getActionBars();

		// Only the separator goes on the toolbar here. The other buttons are added by
		// addInstrumentPlot, once the instrument type shows whether they apply.
		toolBarManager.add(new Separator());
	        
		// Must exist before addInstrumentPlot runs, which reads and registers it.
		liveModeDropDown = new LiveModeDropDown();
		
	    // Start/suspend live plot action
	    this.liveItemAction = new Action("live", Action.AS_PUSH_BUTTON) {
	      // Works as a toggle on runthreads. When stopped it starts a new reader thread; when
	      // running it clears the flag so the reader loop ends.
	      public void run() 
	      {
	    	  if (!runthreads) {
					// The mode cannot change while reading, so the drop-down is disabled and its
					// tooltip explains how to resume.
					liveModeDropDown.setEnabled(false);
					liveModeDropDown.setToolTipText(RESUME_INSTRUCTIONS_LIVE_PLOT_MODE);

					// After a mode toggle, the old points are cleared locally only (clearDevice
					// false), so data read in the two modes is not mixed.
					if (hasToggled) {

						clearChart(false);
						hasToggled = false;
						liveModeDropDown.setDisplayedState(isLiveModeStreaming);
					}
					// Set before the thread starts so the reader's loop condition holds on its
					// first check.
					runthreads = true;
					enableActions(false);
					liveItemAction.setToolTipText(SUSPEND_LIVE_PLOT);
					liveItemAction.setImageDescriptor(com.jalrivio.ruskin.views.Activator
							.getImageDescriptor("icons/charting/pauselive.gif"));
					// Each new ReadDataRunnable increments readerGeneration in its constructor. If
					// the user suspends and resumes within one sleep, the older reader sees a
					// newer generation and exits instead of reading alongside.
					new Thread(getReadDataRunnable()).start();

					// With automatic saving on, any current recorder is stopped, the box is
					// checked and recording starts in the last used folder without a dialog.
					if(chartingstore.getBoolean("SAVE_LIVE_DATA_AUTOMATICALLY")){
						stopRecorder();
						recordLiveAction.setChecked(true);
						startRecorder(false);
					}

				} else {
					// Suspending leaves any recording running. Only the checkbox or clearChart
					// stops it.
					liveModeDropDown.setEnabled(true);
					liveModeDropDown.setToolTipText(LIVE_PLOT_MODE);
					runthreads = false;
					enableActions(true);
					liveItemAction.setImageDescriptor(com.jalrivio.ruskin.views.Activator
							.getImageDescriptor("icons/charting/startlive.gif"));
					liveItemAction.setToolTipText(RESUME_LIVE_PLOT);
				}
	      }
	    };
	    
	    this.liveItemAction.setToolTipText(START_LIVE_PLOT);
	    liveItemAction.setImageDescriptor(com.jalrivio.ruskin.views.Activator.getImageDescriptor("icons/charting/startlive.gif"));

	    // Checking the box opens a Save As dialog through startRecorder(true). Unchecking it calls
	    // stopRecorder.
	    recordLiveAction = new Action("save_live", Action.AS_CHECK_BOX)
	    {
			public void run() 
			{
				if (isChecked()) {
					startRecorder(true);
				} else {
					stopRecorder();
				}
			}
	    };
	    this.recordLiveAction.setToolTipText(SAVE_LIVE_PLOT);
	    recordLiveAction.setImageDescriptor(com.jalrivio.ruskin.views.Activator.getImageDescriptor("icons/rtext_icon.jpg"));
	
	    this.clearChartItemAction = new Action("clear_chart")
	    {
	      public void run() 
	      {
			// Cancelling the confirmation leaves all data in place.
			if (!MessageDialog.openConfirm(LivePlotView.this.getSite()
					.getShell(), LivePlotView.CLEAR_LIVE_PLOT,
					LivePlotView.ALL_DATA_WILL_BE_LOST_CONFIRMATION))
				return;
	    	  
	    	// Passing true also clears the instrument's streaming buffer, but only when in
	    	// streaming mode.
	    	clearChart(true);
	      }
	    };
	    this.clearChartItemAction.setToolTipText(CLEAR_CHART);
	    this.clearChartItemAction.setImageDescriptor(com.jalrivio.ruskin.views.Activator.getImageDescriptor("icons/charting/clear_chart.png"));

	}

	public void startRecorder(Boolean saveAs) {
		// Builds the file name from the instrument serial, the "_live" suffix and the RTEXT_EU
		// extension, with the last used folder as the default location.
		Display display = this.getSite().getShell().getDisplay();
		String filename = MiscUtils.getSuggestedFilename(instrument.getSerialID()) + "_live" + "." + RBRFileTypeID.RTEXT_EU.getExtension();
		String folderName = datastore.getString("LAST_DIR_USED_KEY");
		// With saveAs, a dialog chooses the file. Cancelling unchecks the action and keeps the
		// previous recorder. Without saveAs, the file is written straight into the stored folder.
		if (saveAs) {
			filename = FileUtilities.saveWithDialog(display, RBRFileTypeID.RTEXT_EU,filename, folderName);
			if (filename == null) {
				debugLogger.debug("Cancel live record hit");
				recordLiveAction.setChecked(false);
				return;
			}
		} else {
			// The platform's file.separator property joins the folder and the file name.
			filename = folderName + System.getProperty("file.separator") + filename; 
		}
		
		// Any previous recorder is not stopped here. The automatic-save path calls stopRecorder
		// first.
		recorder = new LiveRecorder(this.getDataset(), filename);
	}

	public void stopRecorder() {
		// Does nothing when no recording was ever started.
		if (recorder != null) {
			recorder.stop();
		}
	}

	/**
	 * Add a channel plot for each channel measured by the instrument
	 */
	public void addInstrumentPlot() throws RBRFatalException, RBRErrorException, RBRWarningException
	{
	      // Builds a new RuskinDataset from the instrument model. It copies the metadata, creates
	      // one MeasuredChannel per instrument channel, derives channels, caps item counts, sets
	      // up waves and the gap threshold, installs the dataset, and then starts reading or fills
	      // the toolbar.
	      IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();
	    MeasuredChannel[] instrumentChannels;
	    RuskinDataset dataset;
		debugLogger.info("LIVEPLOT START");
	    dataset = new RuskinDataset();
		// Without an instrument the view disposes itself and builds nothing.
		if (instrument == null)
		{
			dispose();
			return;
		}
		if(instrument != null)									
		{
			isMS310 = instrument.isMicroSalinometer();
			if(isMS310)
			{
				salInstrument = instrument.getMicroSalinometer();
				// Polls every 10 ms until getMicroSalinometer returns a model. An interrupt is
				// only logged and polling goes on.
				while(salInstrument == null)
				{
					try
					{
						Thread.sleep(10);
						salInstrument = instrument.getMicroSalinometer();
					}
					catch(InterruptedException e)
					{
						debugLogger.error(e.getMessage());
					}
				}
					
			}

			getChartPanel().setisMS310(isMS310);
	    	
	    	// pass information from the instrument model to the dataset model
			dataset.setLoggerSerial(Integer.parseInt(instrument.getSerialID()));
			dataset.setIsLive(true);
			dataset.setLoggerModel(instrument.getModel());
			dataset.setLoggerFirmware(instrument.getFirmwareVersion());			
			dataset.setLoggerMemoryType(instrument.getMemoryType());
			dataset.setHostTime(new LocalDateTime());
			dataset.setLoggerTime(instrument.getTime());
			dataset.setLoggingStart(instrument.getLoggingStartTime());
			dataset.setLoggingEnd(instrument.getLoggingEndTime());
			if (instrument.supportsCondCorr() && instrument.hasCondCorrCoefficients()) {
				dataset.setCondCorrCoefficients(instrument.getCondCorrCoefficients());				
			}
			// In 6Hz profiling mode the sample period and fetch rate are fixed at 1000 ms instead
			// of coming from the instrument.
			if (instrument.is6HzProfilingEnabled())
			{
				dataset.setProfiling(true);
				dataset.setSamplePeriod(new Duration(1000));
				dataset.setFetchingRate(new Duration(1000));
				if(instrument.isMicroSalinometer())
				{
					isLiveModeStreaming = false;
				}
			}
			else
			{
				// The fetch rate comes from the minimum integer sampling period in seconds,
				// converted to ms; for example, 2 becomes 2000 ms.
				dataset.setSamplePeriod(instrument.getLoggingSamplingPeriod());
				dataset.setFetchingRate(new Duration(instrument.getMinimumIntegerSamplingPeriod() * 1000));
			}
			// Starts as not streaming. The reader sets this flag on each pass according to the
			// branch it takes.
			dataset.setIsStreaming(false);
			dataset.setNBytesInMemoryHeader(instrument.getMemoryHeaderLength());
			dataset.setMode(instrument.getInstrumentState().getMessage());
			panel.setEngineeringUnits(this.instrument.isEngineeringUnitsOutputEnabledHW());

	    	// get all channels and map them to the dataset one-to-one
			instrumentChannels = instrument.getInstrumentChannels();
			// The reader sizes its per-channel arrays by this count and treats engineering channel
			// i as instrument channel i, so channels are added in instrument order.
			this.numChannels = instrumentChannels.length;
	    	for (int i = 0; i < numChannels.intValue(); i++) {
	    		MeasuredChannel channel = new MeasuredChannel();
				channel.setType(instrumentChannels[i].getType());
				// Keys are one-based; for example, the first channel gets "1: " followed by its
				// type's calibration name.
				channel.setKey((i+1) + ": " + channel.getType().getCalibrationName());
				channel.setMaximumItemCount(LIVE_PLOT_SAMPLECOUNT_LIMIT);
	    		dataset.addChannel(channel);
	    	}
	    	// Derived channels depend on the instrument kind: micro-salinometers get their own
	    	// derivation.
	    	if (instrument.isMicroSalinometer()==true)
	    	{
	    		dataset.deriveMS310channels();
	    	}
	    	else 
	    	{
	    		dataset.deriveChannels();
	    	}
			// set limit on raw and derived channels too
			int count = dataset.getDerivedChannelCount();
			// Derived and raw channels exist only after the derivation above, so their caps are
			// set here.
			for (int index = 0; index < count; index++)
			{
				debugLogger.info("Derived Channel: " + dataset.getDerivedChannel(index).getType().getCalibrationName()); 
				dataset.getDerivedChannel(index).setMaximumItemCount(LIVE_PLOT_SAMPLECOUNT_LIMIT);
			}
			count = dataset.getRawChannelCount();
			for (int index = 0; index < count; index++)
			{
				dataset.getRawChannel(index).setMaximumItemCount(LIVE_PLOT_SAMPLECOUNT_LIMIT);
			}

			// Waves are set up only when the instrument has them and the wave sampling period is
			// above 0 ms. Otherwise no burst data is ever requested.
			if (instrument.hasWaves() && instrument.getWavesWaveSamplingPeriod().getMillis() > 0) {
				isWavesEnabled = true;
				dataset.setHasWaveData(true);
				dataset.setWaveBurstSamplingPeriod(instrument.getWavesWaveSamplingPeriod().getMillis());
				dataset.setWaveBurstSampleLength(instrument.getWavesWaveBurstLength());
				dataset.setWaveBurstSampleRate(instrument.getWavesTideWaveSamplingFrequency());
				dataset.setLoggerHeight(instrument.getWavesInstrumentHeight().floatValue());
			}
			// samplingPeriod is the largest allowed spacing in ms between consecutive timestamps
			// before the reader records a gap. It is a fixed 170 in profiling mode and otherwise
			// the dataset's sample period. The reader sets it again when it starts.
			if (instrument.is6HzProfilingEnabled())
			{
				samplingPeriod = 170;
			}
			else  
			{
				samplingPeriod = dataset.getSamplePeriod().getMillis(); 
			}
			// Scans every measured channel, so when several match DEPTH or PRESSURE the last one
			// wins.
			for (int channelNdx = 0; channelNdx < numChannels.intValue(); channelNdx++) {
				MeasuredChannel ch = (MeasuredChannel) dataset.getEngineeringChannel(channelNdx);
				if (ch.getType().getKey().contains(ChannelKeyEnum.DEPTH.getKey()) 
						|| ch.getType().getKey().contains(ChannelKeyEnum.PRESSURE.getKey())) {
					 twrChannel = ch;	// TODO - allow user choice if more than predefined TWR pressure sensor
				}
			}
			// The reference temperature and drift corrections are copied now, and the reader
			// refreshes them at the start of every pass.
			if(isMS310)
			{
				dataset.setReferenceTemprature(salInstrument.getReferenceTemperature());			
				dataset.setTemperatureSlopeDriftCorrection(salInstrument.getTemperatureSlopeDriftCoefficient());
				dataset.setTemperatureZeroDriftCorrection(salInstrument.getTemperatureZeroDriftCoefficient());
			}
			// The channel hiding below acts on the panel's channels, so it comes after the dataset
			// is installed.
			setDataset(dataset);
			if(instrument.isMicroSalinometer())
			{
				// A micro-salinometer hides these three channel types and starts reading at once
				// in streaming mode, without the start, mode or save buttons.
				getChartPanel().showHideChannelsByType(ChannelMap.getInstance().get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()), false);
				getChartPanel().showHideChannelsByType(ChannelMap.getInstance().get(ChannelKeyEnum.TEMPERATURE.getKey()), false);
				getChartPanel().showHideChannelsByType(ChannelMap.getInstance().get(ChannelKeyEnum.SALINITY.getKey()), false);
				runthreads = true;
				isLiveModeStreaming = true;
			    new Thread(getReadDataRunnable()).start();
			}
			else
			{
				// For other instruments, streaming is selected only if the hardware allows it. The
				// drop-down is registered so logger start and stop can switch the mode later.
				isLiveModeStreaming = liveModeDropDown.checkStreamingPossible();
				liveModeDropDown.setDisplayedState(isLiveModeStreaming);
				instrument.addPropertyChangeListener(liveModeDropDown);
			}

			// markDirty and update(true) make the toolbar show the buttons added after the view
			// was created.
			if(!isMS310){
				toolBarManager.add(liveModeDropDown);
				toolBarManager.add(liveItemAction);
				limitDisplayStreamDropDown = new LimitDisplayStreamDropDown(panel);
				toolBarManager.add(limitDisplayStreamDropDown);
				toolBarManager.add(recordLiveAction);
				toolBarManager.add(new Separator());
				toolBarManager.add(clearChartItemAction);
				toolBarManager.markDirty();
				toolBarManager.update(true);
			}
	    }
	}
	
	public void setInstrumentName(String instrumentName) 
	{
		// The registry entry for this name must be a ClientLoggerModel for this cast to succeed.
		instrument = (ClientLoggerModel) LocalInstrumentManager.getSingleton().getRegistry().getInstrument(instrumentName);
		
		try {
			if (instrument != null) {
				// add ourselves to the list to be notified when the instrument is removed
				if (LocalInstrumentManager.getSingleton().getRegistry().addSpecificInstrumentRegistryListener(this,	instrument)) {
					addInstrumentPlot();							
				} else {
					dispose();
				}
			} else {
				debugLogger.error("Instrument reference was null");
			}

		} catch (RBRInstrumentException e) {
			 // Instrument exceptions from building the plot are only logged with their severity.
			 // The view stays open.
			 debugLogger.error(e.getSeverity() + ":" + e.getMessage());
		}
		// dispose sets instrument to null, so a view that disposed itself above never joins the
		// mediator.
		if (!isDisposed && instrument != null) {
			MediatorManager.getInstance().getMediator(instrument).addColleague(this);
		}
	}
	
	public ClientLoggerModel getInstrument()
	{
		return this.instrument;
	}

	/**
	 * Processes selection events from other views
	 */
	public void performRequest(IRequest request) {
	    // Requests this view sent itself, and request types it does not handle, are ignored.
	    if (request.getSource() == this) return;
	    if (!isInterestedRequest(request)) return;
	    // Only the first selected object is considered.
	    Object firstElement = request.getSelectionObject().get(0);
	    if (firstElement instanceof IInstrument) 
	    {
	    	IInstrument requestedInstrument = (IInstrument) firstElement;
	    	// Matches by reference to this view's own instrument model. A deletion closes the
	    	// view; any other request brings it to the front.
	    	if ((requestedInstrument != null) && (requestedInstrument == getInstrument())) {
	    		if (request.getType() == Request.RequestType.DELETION)
	    		{
	    			handleDeleteRequest(requestedInstrument);
	    		} 
	    		else
	    		
	    			getSite().getPage().bringToTop(this);
	    	}
	    }
	}

	private void handleDeleteRequest(IInstrument instrument) 
  {
    // Without an active window or page, nothing is hidden.
    IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    if (workbenchWindow == null) return;

    IWorkbenchPage activePage = workbenchWindow.getActivePage();
    if (activePage == null) return;
    // For a micro-salinometer the view is also hidden in the lab perspective. If a perspective
    // whose id contains "Lab" is active, the view is hidden there and the page switches to the
    // first perspective whose id contains ".Instrument". Otherwise the page switches to the first
    // "Lab" perspective, hides the view there and switches back.
    if(instrument.isMicroSalinometer())
	{

		IPerspectiveDescriptor[] perspectives = PlatformUI.getWorkbench().getPerspectiveRegistry().getPerspectives();

		IPerspectiveDescriptor activePer = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective();
		if(activePer.getId().contains("Lab"))
	    {
	    	activePage.hideView(this);
	    	for(int i=0; i<perspectives.length;i++)
		    {
		    	if(perspectives[i].getId().contains(".Instrument"))
		    	{
		    		activePage.setPerspective(perspectives[i]);
		    		break;
		    	}
		    }
	    }
	    else
	    {
	    	for(int i=0; i<perspectives.length;i++)
	    	{
	    		if(perspectives[i].getId().contains("Lab"))
	    		{
	    			activePage.setPerspective(perspectives[i]);
	    			activePage.hideView(this);
	    			activePage.setPerspective(activePer);
	    			break;   		    		
	    		}
	    	}
	    }
	}
    // Runs for every instrument kind and hides the view in whatever perspective is now active.
    activePage.hideView(this);
  }

	/**
	 * Brings this view to the top when its instrument is selected
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection)
	{
		// Acts only on single-element structured selections. The element is adapted to IInstrument
		// and compared by reference.
		if (selection instanceof IStructuredSelection && ((IStructuredSelection) selection).size() == 1)
		{
			Object firstElement = ((IStructuredSelection) selection).getFirstElement();
			if (firstElement instanceof IAdaptable)
			{
				IInstrument selectedInstrument = ((IAdaptable) firstElement).getAdapter(IInstrument.class);
				if (selectedInstrument != null && selectedInstrument == getInstrument())
				{
					getSite().getPage().bringToTop(this);
				}
			}
		}
	}


	/**
	 * Toolbar drop-down that shows and switches between streaming and fetching modes. It also
	 * listens to instrument property changes so it can react when logging starts or stops.
	 */
	public class LiveModeDropDown extends Action implements IMenuCreator, IPropertyChangeListener 
	{

		private Menu menu;
		private Menu subMenu;
		private Action streaming;
		private Action fetching;
		private Action samplingRate;

		private Action oneSecondSampling;
		private Action twoSecondSampling;
		private boolean isStreamingPossible;


		public LiveModeDropDown() {
			// Starts with a blank label. setDisplayedState replaces it with the name of the
			// current mode.
			super("                   ");
			setToolTipText(Messages.LivePlotView_LIVE_PLOT_MODE);
			setMenuCreator(this);
		}
		
		public void setDisplayedState(final boolean isLiveModeStreaming)
		{
			// asyncExec lets the reader thread or property events call this. The label changes
			// later on the UI thread, using the value captured in the final parameter.
			LivePlotView.this.getSite().getShell().getDisplay().asyncExec(new Runnable(){

				public void run() {
					if (isLiveModeStreaming)
					{
						// LivePlotView_52 names streaming and LivePlotView_51 names fetching, the
						// same texts used by the menu items.
						setText(Messages.LivePlotView_52); 
					}
					else
					{
						setText(Messages.LivePlotView_51); 
					}
				}
				
			});

		}
		
		/**
		 * Disposing the menu also drops the reference to the submenu. A later getMenu call builds
		 * both again.
		 */
		public void dispose() {
			if (menu != null) {
				menu.dispose();
				menu = null;
				subMenu = null;
			}
		}
		
		public Menu getMenu(Menu parent) {
			// The 1 Hz and 2 Hz radio actions are built once, the first time the submenu opens.
			if (subMenu == null) {
				subMenu = new Menu(parent);
				Action oneHzAction = new Action("1 Hz", Action.AS_RADIO_BUTTON){
					public void run()
					{
						// Sets the reader's sleep to 1 second. A reader that starts later
						// overwrites this value from the instrument, so the choice affects only a
						// reader already running.
						fetchingPeriod = 1;
					}
				};
				Action twoHzAction = new Action("2 Hz", Action.AS_RADIO_BUTTON){
					public void run()
					{
						fetchingPeriod = 2;
					}
				};
				
				addAction(subMenu, oneHzAction);
				addAction(subMenu, twoHzAction);
			}
			if (fetchingPeriod == 1) {
				oneSecondSampling.setChecked(true);
			}
			if (fetchingPeriod == 2) {
				oneSecondSampling.setChecked(true);
			}
			return subMenu;
		}
		
		public Menu getMenu(Control parent) {
			// The menu and its actions are built once. Their enabled and checked state is
			// refreshed every time the menu opens.
			if (menu == null) {
				menu = new Menu(parent);
				streaming = new Action(Messages.LivePlotView_52, Action.AS_CHECK_BOX) {
					public void run()
					{
						// Choosing the mode already selected does nothing. Only a real change
						// calls toggleMode.
						if (!isLiveModeStreaming)
						{
							toggleMode();
						}
					}
				};

				fetching = new Action(Messages.LivePlotView_51, Action.AS_CHECK_BOX) {
					public void run()
					{
						if (isLiveModeStreaming)
						{
							toggleMode();
						}
					}
				};
				samplingRate = new Action(Messages.LivePlotView_58, Action.AS_DROP_DOWN_MENU)
				{
					public void run(){}

				};
				samplingRate.setMenuCreator(this);

				addAction(menu, streaming);
				addAction(menu, fetching);
			}
			// The streaming item is disabled when streaming is not possible. Fetching is then
			// shown as checked even if streaming mode is still selected.
			streaming.setEnabled(isStreamingPossible);
			if (isStreamingPossible && isLiveModeStreaming)
			{
				streaming.setChecked(true);
				fetching.setChecked(false);
			}
			else
			{
				fetching.setChecked(true);
				streaming.setChecked(false);
			}
			return menu;
		}

		/**
		 * Only flips the flag and updates the label. A running reader picks up the new mode on its
		 * next pass. hasToggled makes the next start clear the chart.
		 */
		private void toggleMode() {
			isLiveModeStreaming = !isLiveModeStreaming;
			setDisplayedState(isLiveModeStreaming);
			hasToggled = true;
		}

		public boolean checkStreamingPossible()
		{
			try 
			{
				// Streaming needs both hardware streaming and active logging. If either query
				// throws, the stack trace is printed and the previous value is returned; that
				// value is false if no query has succeeded yet.
				isStreamingPossible = instrument.isStreamingEnabledHW() && instrument.isLoggingEnabled();
			} 
			catch (RBRFatalException e) 
			{
				e.printStackTrace();
			} 
			catch (RBRErrorException e) {
				e.printStackTrace();
			} 
			catch (RBRWarningException e) 
			{
				e.printStackTrace();
			}
			return isStreamingPossible;
		}
		
		private void addAction(Menu parent, Action action) {
			ActionContributionItem item = new ActionContributionItem(action);
			// An index of -1 appends the item at the end of the menu.
			item.fill(parent, -1);
		}

		/**
		 * Listens only to logger start/stop changes, because those can change the availability
		 * of streaming vs fetching modes.  Doesn't care about other operations.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			// Events that arrive after the view is disposed are ignored.
			if (isDisposed) return;
			if (AbstractLoggerModel.InstrumentOperation.START_STOP_CHANGE.toString().equals(evt.getProperty())) {
				debugLogger.info("Received logger start/stop change, " + evt.getProperty() + " possibly enabling/disabling streaming live plot mode");
				checkStreamingPossible();
				try {
					instrument.isLoggingEnabled();
				} catch (RBRFatalException e) {
					e.printStackTrace();
				} catch (RBRErrorException e) {
					e.printStackTrace();
				} catch (RBRWarningException e) {
					e.printStackTrace();
				}
				// For other instruments, when streaming is no longer possible while streaming mode
				// is selected, a running reader is stopped through liveItemAction and the mode
				// switches to fetching. A micro-salinometer only has its running and streaming
				// flags set; no thread is started here.
				if (!instrument.isMicroSalinometer()){
					if (!isStreamingPossible && isLiveModeStreaming) {
					if (runthreads) {
						liveItemAction.run(); //Stop
						toggleMode();
					} else {
						toggleMode();
					}
				} 
				}else{
					runthreads = true;
					isLiveModeStreaming = true;
				}
			} 
		}
	}
	
	/**
	 * Reads sampled and streamed data read by the instrument and redraws plot
	 */
	public class ReadDataRunnable implements Runnable 
	{
		private final String LIVE_DATA = Messages.LivePlotView_LIVE_DATA;
		/**
		 * Taken from the site when the runnable is built, so the loop and the UI blocks can stop
		 * when the workbench is closing.
		 */
		IWorkbench workbench;
		private final int generation;
		public ReadDataRunnable() {
			workbench = LivePlotView.this.getSite().getWorkbenchWindow().getWorkbench();
			// The generation is fixed at construction, not at start, so building a runnable
			// retires any running reader even before the thread starts.
			generation = ++readerGeneration;
		}

		public void run() {
			
			// Each pass reads rows laid out as a decimal-string timestamp in ms at index 0, then
			// one value per channel. Values are Integer raw counts or Double engineering values,
			// depending on the hardware output setting.
			Object[] hwBufferData = null;
			Object[][] liveData = null;
			boolean dataIsStreamed = false;
			Object[] waveData = null;
			List<Integer> gapList = new ArrayList<Integer>();
			// Declared outside the loop and updated only in the streaming branch, so in sampling
			// mode it keeps the last value seen while streaming. The null-data handling below
			// depends on it.
			boolean isStreamingCurrently = false; // until confirmed by isHWCurrentlyStreaming()

			// determine the sampling and fetching periods from the instrument
			try {
				// Sets again the gap threshold that addInstrumentPlot chose: 170 ms in profiling
				// mode, otherwise the logging sampling period in ms.
				if (instrument.is6HzProfilingEnabled()) {

					samplingPeriod = 170; 
				} 
				else
				{
					samplingPeriod = instrument.getLoggingSamplingPeriod().getMillis();
				}
				
				// The instrument's minimum integer sampling period, in seconds, becomes the sleep
				// between passes, forced to 1 in profiling mode. This overrides any earlier menu
				// choice.
				fetchingPeriod = instrument.getMinimumIntegerSamplingPeriod();
				if (instrument.is6HzProfilingEnabled()) {
					fetchingPeriod = 1; 
				} 
				
				
				
			} catch (RBRFatalException e1) {
				instrument.iwh.notifyClientProblem("Fatal Error",e1.getMessage());
				debugLogger.error("fatal error - getMinimumIntegerSamplingPeriod()");
				return;
			} catch(RBRInstrumentException e) {
				debugLogger.error(e.getSeverity() + ":" + e.getMessage());
				instrument.iwh.notifyClientProblem(e.getSeverity(), e.getMessage());
			}
			
			// The loop below ends when runthreads is cleared, a newer reader exists, the view is
			// disposed or the workbench is closing. Every pass, including one that fails, ends
			// with a sleep of fetchingPeriod seconds.
			debugLogger.info("Live plot sampling period: " + fetchingPeriod + "s");

			// run thread on regular intervals
			while (runthreads && generation == readerGeneration && !isDisposed && !workbench.isClosing())
			{		
				
				// initialize data from HW buffer every loop in case of error
				hwBufferData = null;
				waveData = null;
				liveData = null;
				
				// communicate with instrument
				// get data from the instrument
				if (isMS310)
				{
					((RuskinDataset) getDataset()).setReferenceTemprature(salInstrument.getReferenceTemperature());			
					((RuskinDataset) getDataset()).setTemperatureSlopeDriftCorrection(salInstrument.getTemperatureSlopeDriftCoefficient());
					((RuskinDataset) getDataset()).setTemperatureZeroDriftCorrection(salInstrument.getTemperatureZeroDriftCoefficient());
				}
				try 
				{
					// With the panel disposed, nothing is read this pass, but the loop still
					// sleeps and checks its conditions again.
					if (!panel.isDisposed())
					{
						// There are three cases. Streaming needs hardware streaming, active
						// logging and streaming mode. Otherwise, sampling runs when logging is on
						// or fetching mode is chosen. The remaining case, streaming mode without
						// logging, sends a synthetic START_STOP_CHANGE to the drop-down so it can
						// switch modes.
						if (instrument.isStreamingEnabledHW() && instrument.isLoggingEnabled() && isLiveModeStreaming) 
						{
							// REAL TIME STREAMING	
							debugLogger.debug("Reading streamed data");
							dataIsStreamed = true;		
							getDataset().setIsStreaming(true);											
						
							// The newest plotted time of the first engineering channel, or 0 when
							// that channel is empty, is passed to getHWStreamedData. Each pass
							// therefore asks relative to what is already on the chart.
							int lastitem = getDataset().getEngineeringChannel(0).getItemCount(); 
							int lastBst = getDataset().getBursts().size();
							Long latestTime;
							Long bstLatestTime;
							if (lastitem == 0) {
								latestTime = 0L;
							} else {
								latestTime = getDataset().getEngineeringChannel(0).getX(lastitem-1).longValue();
							}
							// The same is done for bursts, using the time of the last burst in the
							// dataset.
							if (lastBst == 0) {
								bstLatestTime = 0L;
							} else {
								bstLatestTime = getDataset().getBursts().get(lastBst-1).getTime();
							}
							debugLogger.trace("LPV: lastitem # " + lastitem + " at latestTime " + latestTime);
							debugLogger.trace("LPV: lastBst # " + lastBst + " at bstLatestTime " + bstLatestTime);
							try
							{
								// check if the HW is currently streaming
								isStreamingCurrently = instrument.isHWCurrentlyStreaming();
								// get the streamed data
								if (isStreamingCurrently)
								{
									hwBufferData = instrument.getHWStreamedData(latestTime);
									if (isWavesEnabled) {
										waveData = instrument.getHWStreamedWaveBurstData(bstLatestTime);
									}
								}
								else
								{
									// In this case hwBufferData stays null and
									// isStreamingCurrently is false, so the "NULL data received"
									// warning below is logged.
									debugLogger.warn("Logger is NOT (yet) currently streaming...");
								}
							} 
							catch (RBRFatalException e)
							{
								// A fatal error ends this reader thread right away.
								if (instrument != null) {
									instrument.iwh.notifyClientProblem("Fatal Error",e.getMessage());
								}
								debugLogger.error("fatal error - getStreamedData");
								return;
							} 
							catch(RBRInstrumentException e) 
							{
								debugLogger.error(e.getSeverity() + ":" + e.getMessage());
								instrument.iwh.notifyClientProblem(e.getSeverity(), e.getMessage());
							} 
						} 
						else 
						if (instrument.isLoggingEnabled() || !isLiveModeStreaming)
						{
							// LIVE SAMPLING								
							getDataset().setFetchingRate(new Duration(fetchingPeriod * 1000));
							// The dataset's fetch rate follows the current sleep; for example,
							// fetchingPeriod 2 gives 2000 ms.
							getDataset().setIsStreaming(false);
							
							debugLogger.debug("Reading sampled data");
							try 
							{
								// One cached sample for all channels is read per pass.
								hwBufferData = instrument.getHWCachedSampleAllChannels();
							} 
							catch(RBRFatalException e) 
							{
								if (instrument != null) {
									instrument.iwh.notifyClientProblem("Fatal Error",e.getMessage());
								}
								debugLogger.error("fatal error - getCachedSampleAllChannels() - 1");
								return;
							} 
							catch(RBRWarningException e) {
								// A warning counts as no data for this pass.
								debugLogger.error("warning - getCachedSampleAllChannels()");
								hwBufferData = null;							
							} catch(RBRInstrumentException e) {
								if (instrument != null) {
									instrument.iwh.notifyClientProblem(e.getSeverity(), e.getMessage());
								}
								debugLogger.error(e.getSeverity() + " getCachedSampleAllChannels()");
							}							
						} 
						else 
						{
							// syncExec blocks the reader until the drop-down has handled the event
							// on the UI thread.
							LivePlotView.this.getSite().getShell().getDisplay().syncExec(new Runnable()
							{
								public void run() 
								{
									liveModeDropDown.propertyChange(new	PropertyChangeEvent(this, AbstractLoggerModel.InstrumentOperation.START_STOP_CHANGE.toString(),null,null));									
								}
								
							});
						}							
					}
				} catch (RBRFatalException e) {
					if (instrument != null) {
						instrument.iwh.notifyClientProblem("Fatal Error",e.getMessage());
					}
					debugLogger.error("fatal error - getCachedSampleAllChannels() - 2 ");
					return;
				} catch (RBRInstrumentException e) {
					debugLogger.error(e.getSeverity() + ":" + e.getMessage());
					if (instrument != null) {
						instrument.iwh.notifyClientProblem(e.getSeverity(), e.getMessage());
					}
				}	

				// There are three outcomes. Null data outside streaming is logged. Non-null data
				// is processed. Null data while the hardware is streaming gets the warning at the
				// end of this chain.
				if (hwBufferData == null && !isStreamingCurrently)
				{
		            debugLogger.warn("NULL data received");
				}
				else if (hwBufferData != null) {

					// got something since last time
					if (hwBufferData.length == 0) {
						try {
							if (!instrument.isStreamingEnabledHW() || !isLiveModeStreaming) {
								debugLogger.error("Shouldn't get here");
								hwBufferData = null;
								return;
							} 					
							debugLogger.info("No data received - buffer may be empty");
							
						} catch (RBRFatalException e) {
							if (instrument != null) {
								instrument.iwh.notifyClientProblem("Fatal Error",e.getMessage());
							}
							debugLogger.error("fatal error - getCachedSampleAllChannels() - 3");
							return;
						} catch(RBRInstrumentException e) {
							debugLogger.error(e.getSeverity() + ":" + e.getMessage());
							if (instrument != null) {
								instrument.iwh.notifyClientProblem(e.getSeverity(), e.getMessage());
							}
						}
					} else {

						debugLogger.trace("Data received");
						// process the data we received from the instrument
						try
						{
							// Scratch arrays reused for every row of this pass, indexed by
							// channel.
							Integer[] rawValues = new Integer[numChannels];
							ICalibration[] activeCalibs = new ICalibration[numChannels];
							Double[] newPoint = new Double[numChannels];
							// The calibrations are indexed like the channels. Each entry is
							// wrapped or cast below according to its channel type.
							ICalibration[] calibrations = instrument.getCalibrationCoefficients();
							for (int chan=0; chan<numChannels; chan++)
							{
								MeasuredChannel ch = (MeasuredChannel) getDataset().getEngineeringChannel(chan);
								// Temperature channels get a TemperatureCalibration built from
								// their coefficients, RINKO_DISOLVED_O2 channels are cast to their
								// own calibration class, and every other channel is cast to
								// AbstractCalibration.
								if(ch.getType().getKey().contains(ChannelKeyEnum.TEMPERATURE.getKey()))
								{
									activeCalibs[chan] = new TemperatureCalibration(calibrations[chan].getCoefficients());
								}
								else if(ch.getType().getKey().contains(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey()))
								{
									activeCalibs[chan] = (RinkoDisolvedOxygenCalibration) calibrations[chan];
								}
								else if(isMS310 && ((chan == 2) || (chan == 0)))
								{
									// Micro-salinometer channels 0 and 2 keep only the first two
									// coefficients, and the third and fourth are set to 0.0.
									activeCalibs[chan] = new GenericCalibration(calibrations[chan].getCoef(0), calibrations[chan].getCoef(1), 0.0, 0.0);
								}
								else
								{
									activeCalibs[chan] = (AbstractCalibration) calibrations[chan];
								}
								// Records the last depth or pressure channel index, used later to
								// convert raw wave samples.
								if(isWavesEnabled && (ch.getType().getKey().contains(ChannelKeyEnum.DEPTH.getKey()) ||
										ch.getType().getKey().contains(ChannelKeyEnum.PRESSURE.getKey()))){
									twrCalibrationNdx = chan;
								}
							}
							
							// Streamed data
							if (instrument.isStreamingEnabledHW() && instrument.isLoggingEnabled() && isLiveModeStreaming	) 
							{
								// a single sample may arrive as a flat row instead of an array of rows
								liveData = new Object[hwBufferData.length][];
								// A flat single sample such as {"1000", 12, 34} fails the cast on
								// its first element that is not an array and becomes liveData =
								// {{"1000", 12, 34}}. An array of rows is copied row by row.
								for (int i=0; i<hwBufferData.length; i++){
									try {
										liveData[i] = (Object[]) hwBufferData[i];
									} catch (ClassCastException e){
										liveData = new Object[1][];
										liveData[0] = hwBufferData;
										break;
									}
								}
							}
							else 
							{
								// sampled data is a single sample
								liveData = new Object[1][];
								liveData[0] = hwBufferData;
							}

							// check for breaks in the data and make adjustments before adding new values					
							gapList = new ArrayList<Integer>();
							// Counts the extra points inserted into channel 0 for gaps. The
							// derived channels and the telnet output must advance by rows plus
							// these points.
							Integer extraItems = 0;
														
							RuskinChannel baseChannel = (RuskinChannel) getDataset().getMeasuredChannel(0);
							// NOTE: cannot check for breaks on sampled data unless we are able to determine how long between samples is required to break
							// TODO - implement min.sampling interval to better handle break in sampled data
							if (dataIsStreamed) {			
								// A gap is any step larger than samplingPeriod, checked first from
								// the last plotted point and then between rows. With
								// samplingPeriod 1000, last plotted 5000 and rows 6000, 8000,
								// 9000, only row 1 is a gap, because 6000−5000 is not greater than
								// 1000. Sampled data is never checked.
								if ( baseChannel.getItemCount() > 0 && (Long.parseLong(((String) liveData[0][0])) - ((Long) baseChannel.getX((baseChannel.getItemCount() - 1)) ) > samplingPeriod ) ) {
									gapList.add(0);
								}
								for (int list = 1; list < liveData.length; list++)
								{ 		
									if (Long.parseLong(((String) liveData[list][0])) - Long.parseLong(((String) liveData[list-1][0]))> samplingPeriod)
									{
										gapList.add(list);
									}
								}
							}
						
							IDataset dataset = getDataset();
							// TODO make this dataset aware and limit to current capacity in one place
							dataset.incrementNStreamedSamples(liveData.length);
							// The streamed-sample count grows by the row count plus one for each
							// gap point.
							if (gapList.size() > 0 ) {
								dataset.incrementNStreamedSamples(gapList.size());
							}		

							
							// we don't keep a reference to raw values, so we need to 
							// process them now so we can check for null values
							boolean processRaw = !instrument.isEngineeringUnitsOutputEnabledHW();
							// processRaw is true when the hardware sends raw counts. Those counts
							// are converted through the calibrations here; otherwise the rows
							// already hold engineering values.
							for (int list = 0; list < liveData.length; list++)
							{
								Long timeStamp = Long.parseLong(((String) liveData[list][0]));
								// Marks the time data was last received as now, once for each row.
								instrument.setThresholdDataReceivedTime(System.currentTimeMillis());
								Long time = timeStamp;
								debugLogger.trace("LPV: just received: " + timeStamp);
								if (processRaw)
								{
									debugLogger.trace("Computing streamed/sampled raw values on the fly");

									for (int i = 0; i < numChannels; i++)
									{
										rawValues[i] = (Integer) liveData[list][i+1];
										Double limit = new Double(((ChannelType) ((MeasuredChannel) getDataset().getEngineeringChannel(i)).getType()).getPolarity().limit);
										// A raw count at or above its polarity limit has bits
										// 24–31 set, which makes it a negative int. For example,
										// 0x00FFFFFF becomes 0xFFFFFFFF, which is −1.
										if(rawValues[i] >= limit.intValue())
											rawValues[i] = 0xff000000 | rawValues[i];
									}
								}
								else
								{
									debugLogger.trace("CHANL VALUES START***********");
									for (int i = 0; i < numChannels; i++)
									{
										newPoint[i] = (Double) liveData[list][i+1];
									}								
									debugLogger.trace("CHANL VALUES END***********");
								}

								// The row index inside this pass, which is the index gapList uses.
								int currentSample = list;
								MeasuredChannel baseCh = (MeasuredChannel) getDataset().getEngineeringChannel(0);
								for (int i = 0; i < numChannels; i++)
								{		
									MeasuredChannel ch = (MeasuredChannel) getDataset().getEngineeringChannel(i);
									if (processRaw)
									{
										RawChannel raw = (RawChannel) getDataset().getRawChannel(i);
										int newRawValue = rawValues[i];
										// RAW:							
										if (gapList.contains(currentSample)) {
											debugLogger.error("Channel " + i + ": NULL data at: " + time);							
											debugLogger.error("TIMEBREAK *** " + time + " _____ " + (Long) raw.getX(raw.getItemCount()-1) + " ___ " + samplingPeriod) ;							
											// For a gap shorter than two periods with
											// samplingPeriod under 1000 ms, the last value is
											// repeated one period before the new point. For
											// example, with period 250, last x 1000 and time 1400,
											// 400 is less than 500, so (1150, previous y) is
											// added. Otherwise a null point at the new time breaks
											// the line.
											if ( samplingPeriod < 1000 && (time - (Long)raw.getX(raw.getItemCount()-1)) < 2 * samplingPeriod) 
											{ 
												// if live plot is fast enough (milliseconds) and break is not too many samples (>2)
												raw.add(time - samplingPeriod, (Double) raw.getY(raw.getItemCount()-1), false);
											} 
											else 
											{
												// break is longer than one interval
												raw.add(time, null, false);
											}
										}
										// The gain adjustment below applies only to auto-ranging
										// channels whose key is one of these TURNER_ keys.
										if ( ch.getType().isAutoRanging() && 
												(ch.getType().getKey().equals(ChannelKeyEnum.TURNER_BTEX.getKey()) 
														|| ch.getType().getKey().equals(ChannelKeyEnum.TURNER_CDOM.getKey()) 
														|| ch.getType().getKey().equals(ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey()) 
														|| ch.getType().getKey().equals(ChannelKeyEnum.TURNER_CRUDE_OIL.getKey()) 
														|| ch.getType().getKey().equals(ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey()) 
														|| ch.getType().getKey().equals(ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey()) 
														|| ch.getType().getKey().equals(ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey()) 
														|| ch.getType().getKey().equals(ChannelKeyEnum.TURNER_PHYCOCYANIN.getKey()) 
														|| ch.getType().getKey().equals(ChannelKeyEnum.TURNER_PHYCOERYTHRIN.getKey()) 
														|| ch.getType().getKey().equals(ChannelKeyEnum.TURNER_REFINED_FUELS.getKey()) 
														|| ch.getType().getKey().equals(ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey()) 
														|| ch.getType().getKey().equals(ChannelKeyEnum.TURNER_TURBIDITY.getKey())) ) 
										{
											// if this is an auto-ranging Turner sensor, check if its range was updated, compute new values, and apply appropriately
											Integer index = instrument.getAutoRangingFixedGains(i);
											// Gain index 0 multiplies the count by 30. Index 2
											// multiplies by 3 and then divides by 100 in integer
											// arithmetic, so 1000 becomes 30. Other indexes leave
											// the count as is. rawValues is updated so the
											// calibration below sees the scaled count.
											if(index == 0)
											{
												rawValues[i] = rawValues[i] * 30;
												newRawValue = rawValues[i];
											}
											else if(index == 2)
											{
												rawValues[i] = rawValues[i] * 3/100;
												newRawValue = rawValues[i];
											}
										}
										// The raw series stores the count converted by
										// MemoryParser.toVoltageRatio, not the count itself.
										raw.add(time, MemoryParser.toVoltageRatio(newRawValue), false);
										
										// Dissolved oxygen needs temperature and pressure.
										// Temperature comes from a RINKO_TEMPERATURE channel if
										// there is one. Otherwise it comes from the TEMPERATURE
										// channel, blended with the newest non-null plotted
										// temperature. Pressure comes from the PRESSURE channel or
										// from the HYDROSTATIC_PRESSURE_KEY preference.
										if (ch.getType().getKey().equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey()))
										{
											Double temperature = null, pressure = null;
											Integer tempIndex = dataset.getEngineeringTypes().indexOf(ChannelMap.getInstance().get(ChannelKeyEnum.RINKO_TEMPERATURE.getKey()));
											if (tempIndex.intValue() == -1) {
												tempIndex = dataset.getEngineeringTypes().indexOf(ChannelMap.getInstance().get(ChannelKeyEnum.TEMPERATURE.getKey()));
												MeasuredChannel tempCh = (MeasuredChannel) getDataset().getEngineeringChannel(tempIndex);
												temperature = ((AbstractCalibration) activeCalibs[tempIndex.intValue()]).computeValueFromInt(rawValues[tempIndex.intValue()]);
												Double geotemp2 = null;
												int tmpChannelitemCt = tempCh.getItemCount()-1;
												if (tmpChannelitemCt >= 0) {
													// works while data available
													while ( (tmpChannelitemCt > 0) && (geotemp2 == null)){
														geotemp2 = tempCh.getY(tmpChannelitemCt) == null ? null : (Double) tempCh.getY(tmpChannelitemCt) ;
														tmpChannelitemCt--;
													}
													if (geotemp2 != null) {
														Double weight1 = datastore.getDouble("COEFFICIENT_FOR_RINKO_DO_W_RBR_TEMP");
														if (temperature != null) {
															// A weighted blend of the current and previous
															// temperatures. With weight 0.8, current 10.0 and
															// previous 12.0, the result is 8.0 + 2.4 = 10.4.
															temperature = weight1 * temperature + (1-weight1) * geotemp2;
														}
													}
												}
											} else {
												temperature = ((AbstractCalibration) activeCalibs[tempIndex.intValue()]).computeRinkoTempValueFromInt(rawValues[tempIndex.intValue()]);
											}
											tempIndex = dataset.getEngineeringTypes().indexOf(ChannelMap.getInstance().get(ChannelKeyEnum.PRESSURE.getKey()));
											if (tempIndex == -1) {
												// Used when the dataset has no PRESSURE channel.
												pressure = new Double(datastore.getFloat("HYDROSTATIC_PRESSURE_KEY"));
											} else {
												pressure = ((AbstractCalibration) activeCalibs[tempIndex]).computeValueFromInt(rawValues[tempIndex]);
											}
											newPoint[i] = ((RinkoDisolvedOxygenCalibration)activeCalibs[i]).computeValueFromInt(rawValues[i], temperature, pressure);
										}
										else if (ch.getType().getKey().equals(ChannelKeyEnum.RINKO_TEMPERATURE.getKey()))
										{
											newPoint[i] = ((AbstractCalibration)activeCalibs[i]).computeRinkoTempValueFromInt(rawValues[i]);
										}
										else
										{
											// Every other channel uses the plain integer-to-value
											// conversion of its calibration.
											newPoint[i] = ((AbstractCalibration) activeCalibs[i]).computeValueFromInt(rawValues[i]);
										}
										debugLogger.trace("Compute on the fly: " + rawValues[i] + " -> " + newPoint[i]);	
										debugLogger.trace(ch.getType() + " !!! " + activeCalibs[i].getClass().getName());
									}
									else
									{
										// Same inputs as the raw branch, but taken from newPoint.
										// If the RINKO_TEMPERATURE channel comes before this
										// channel, its entry already holds the result of
										// computeRinkoTempValueFromEng; otherwise it still holds
										// the value as received.
										if (ch.getType().getKey().equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey()))
										{
											Double temperature = null, pressure = null;
											Integer tempIndex = dataset.getEngineeringTypes().indexOf(ChannelMap.getInstance().get(ChannelKeyEnum.RINKO_TEMPERATURE.getKey()));
											if (tempIndex.intValue() == -1) {
												tempIndex = dataset.getEngineeringTypes().indexOf(ChannelMap.getInstance().get(ChannelKeyEnum.TEMPERATURE.getKey()));
												MeasuredChannel tempCh = (MeasuredChannel) getDataset().getEngineeringChannel(tempIndex);
												temperature = newPoint[tempIndex.intValue()];
												int tmpChannelitemCt = tempCh.getItemCount()-1;
												Double geotemp2 = null;
												if (tmpChannelitemCt >= 0) {
													// works while data available
													while ( (tmpChannelitemCt > 0) && (geotemp2 == null)){
														geotemp2 = tempCh.getY(tmpChannelitemCt) == null ? null : (Double) tempCh.getY(tmpChannelitemCt) ;
														tmpChannelitemCt--;
													}
													if (geotemp2 != null) {
														Double weight1 = datastore.getDouble("COEFFICIENT_FOR_RINKO_DO_W_RBR_TEMP");
														if (temperature != null) {
															temperature = weight1 * temperature + (1-weight1) * geotemp2;
														}
													}
												}
											} else {
												temperature = newPoint[tempIndex.intValue()];
											}
											tempIndex = dataset.getEngineeringTypes().indexOf(ChannelMap.getInstance().get(ChannelKeyEnum.PRESSURE.getKey()));
											if (tempIndex == -1) {
												pressure = new Double(datastore.getFloat("HYDROSTATIC_PRESSURE_KEY"));
											} else {
												pressure = newPoint[tempIndex];
											}
											newPoint[i] = ((RinkoDisolvedOxygenCalibration)activeCalibs[i]).computeRinkoValueFromEng(newPoint[i] , temperature, pressure );
										}
										else if (ch.getType().getKey().equals(ChannelKeyEnum.RINKO_TEMPERATURE.getKey()))
										{
											newPoint[i] = ((AbstractCalibration)activeCalibs[i]).computeRinkoTempValueFromEng(newPoint[i]);
										}
										// In engineering units the gain scales the distance from
										// coefficient 0. With c0 0.5 and value 1.5, index 0 gives
										// 1.0 × 30 + 0.5 = 30.5 and index 2 gives 1.0 × 0.03 + 0.5
										// = 0.53. This branch matches on getSensorModel() rather
										// than on the key list used in the raw branch.
										if ( ch.getType().isAutoRanging() && ch.getType().getSensorModel().equals("Turner")) 
										{
											// if this is an auto-ranging Turner sensor, check if its range was updated, compute new values, and apply appropriately
											Integer index = instrument.getAutoRangingFixedGains(i);
											Double[] coeffs = activeCalibs[i].getCoefficients();
											if(index == 0)
											{
												newPoint[i] = (newPoint[i] - coeffs[0] )* 30.0 + coeffs[0];
											}
											else if(index == 2)
											{
												newPoint[i] = (newPoint[i] - coeffs[0] )* 3.0 / 100.0 + coeffs[0];
											}
										}
									}
									Double newValue = newPoint[i];
									
									// CALIBRATED:
									// check for null sample values, either street (streamed) or first (sampled), and add time point before recording actual value to avoid interpolating over null value
									if (gapList.contains(currentSample)) {
										debugLogger.error("Channel " + i + ": NULL data at: " + time);							
										debugLogger.error("TIMEBREAK *** " + time + " _____ " + (Long) ch.getX(ch.getItemCount()-1) + " ___ " + samplingPeriod) ;							
										// Uses the same gap rule as for the raw series, applied
										// here to the calibrated channel.
										if ( samplingPeriod < 1000 && (time - (Long)ch.getX(ch.getItemCount()-1)) < 2 * samplingPeriod) 
										{ 
											// if live plot is fast enough (milliseconds) and break is not too many samples (>2)
											ch.add(time - samplingPeriod, (Double) ch.getY(ch.getItemCount()-1), false);
										} 
										else 
										{
											// break is longer than one interval
											ch.add(time, null, false);
										}
										// Counted only for channel 0, so each gap adds one extra
										// item no matter how many channels there are.
										if (ch.equals(baseCh) ) {
											// however many channels, we account for only one we insert into
											extraItems++;
										}
									}
									// Added without notification. Listeners hear of the change
									// once per pass, through fireSeriesChanged on the UI thread.
									ch.add(time, newValue, false);
									debugLogger.trace(time + " added liveplot value " + newPoint[i]);	
								}
							} 

			
							// add data for all derived channels from our measured channels
							if (instrument.isMicroSalinometer()==true)
							{
								// Without an averaging time, the item count of measured channel 1
								// is used as the sample size. Otherwise the size is the averaging
								// time × 6, so 10 gives 60. The stored averaging time then becomes
								// the dataset's actual size divided by 6 in integer arithmetic, so
								// 65 gives 10.
								MeasuredChannel ch = (MeasuredChannel) dataset.getMeasuredChannel(1);
								Integer actualAvgSampleSize =0;
								

								ms310AveragingTime = salInstrument.getAveragingTime();
								if (ms310AveragingTime == null){
									actualAvgSampleSize = ch.getItemCount();
								} else {
									actualAvgSampleSize = ms310AveragingTime * 6;
								}
								dataset.updateMS310DerivedChannelSamples(liveData.length + extraItems, actualAvgSampleSize);
								ms310AveragingTime = dataset.getActualAvgSampleSize()/6;
								
							}
							else
							{
								// Derived channels are extended by the same number of points that
								// channel 0 gained in this pass.
								dataset.updateDerivedChannelSamples(liveData.length + extraItems);
							}
											
							if (!isMS310)
							{
								Integer numNewSamples = liveData.length + extraItems;
								// Counted after this pass's points were appended, so the new
								// points are the last numNewSamples items.
								Integer currentNumSamples = dataset.getMeasuredChannel(0).getItemCount();
								String telnetData = ""; 
								// Joda pattern giving the date and the time to milliseconds,
								// separated by a space.
								DateTimeFormatter formatter = DateTimeFormat.forPattern("YYYYMMdd HHmmssSSS");
								// Walks the newest rows oldest first. For example, 3 new rows in
								// 10 items give indices 7, 8 and 9. Each row is one CRLF-separated
								// line with nulls written as "NULL". Gap points inserted before a
								// row are skipped.
								int liveRow = 0;
								boolean gapSkipped = false;
								// Walk-through: 3 rows with a gap before row 1 give numNewSamples
								// 4. ndx 4 writes row 0, ndx 3 is the gap point and is skipped,
								// and ndx 2 and 1 write rows 1 and 2. liveRow counts only rows
								// actually written.
								for (int ndx = numNewSamples; ndx > 0; ndx--) 
								{	// process from oldest new sample, ndx samples behind
									if (gapList.contains(liveRow) && !gapSkipped) {
										gapSkipped = true;
										continue;
									}
									gapSkipped = false;
									liveRow++;
									if (!telnetData.equals("")) {
										telnetData = telnetData + "\r\n";
									}
									LocalDateTime time = new LocalDateTime(dataset.getMeasuredChannel(0).getX(currentNumSamples - ndx).longValue());
									telnetData = telnetData + time.toString(formatter) + " " ;
									for (int numChans = 0; numChans < dataset.getMeasuredChannelCount(); numChans++) {
										// Each value is followed by a space: the measured channels
										// first, then the derived channels.
										if (((RuskinChannel)dataset.getMeasuredChannel(numChans)).getY(currentNumSamples - ndx) == null) {
											telnetData = telnetData + "NULL ";
										} else {
											telnetData = telnetData + ((RuskinChannel)dataset.getMeasuredChannel(numChans)).getY(currentNumSamples - ndx).toString() + " " ;
										}
									}
									for (int numDerivedChans = 0; numDerivedChans < dataset.getDerivedChannelCount(); numDerivedChans++) {
										if (((RuskinChannel)dataset.getDerivedChannel(numDerivedChans)).getY(currentNumSamples - ndx) == null) {
											telnetData = telnetData + "NULL ";
										} else {
											telnetData = telnetData + ((RuskinChannel)dataset.getDerivedChannel(numDerivedChans)).getY(currentNumSamples - ndx).toString() + " " ;
										}
									}
								}
								// The whole text block for the pass is sent in a single call.
								instrument.sendDataToTelnetPort(telnetData);
							}
								
							// Each burst row holds a decimal-string time followed by the samples.
							// They become (index, value) pairs, so a row of length 5 gives 4
							// pairs.
							if (waveData != null && waveData.length > 0) {
								((DataComposite) dataView).setWavesEnabled(true);
								for (int wave = 0; wave < waveData.length; wave++) {
									Object[] waveRow = (Object[]) waveData[wave];
									double waveVals[][] = new double[((Object[]) waveData[wave]).length - 1][2];
									Burst b = new Burst(((Object[]) waveData[wave]).length);
									b.setTime(Long.parseLong(((String) waveRow[0])));
									b.setChannelType(twrChannel.getType());
									if (processRaw)
									{
										for (int i=0; i < waveVals.length; i++) {
											waveVals[i][0] = i;
											// Raw wave samples use the calibration of the depth or
											// pressure channel found earlier.
											waveVals[i][1] = ((AbstractCalibration) activeCalibs[twrCalibrationNdx]).computeValueFromInt((Integer) waveRow[i+1]);
										}
									}
									else
									{
										for (int i=0; i < waveVals.length; i++) {
											waveVals[i][0] = i;
											waveVals[i][1] = (Double) waveRow[i+1];
										}
									}
									b.setData(waveVals);
									// The analysis uses the dataset's burst length, sample rate
									// and logger height.
									Waves.analyzeWaveBurst(b, getDataset().getWaveBurstSampleLength(), getDataset().getWaveBurstSampleRate(), getDataset().getLoggerHeight(), getDataset() );
									getDataset().getBursts().add(b);
									// Each burst also becomes a BST event in both the event list
									// and the timestamp list of the panel's dataset. A null list
									// is replaced by a new one, and the event is drawn as a chart
									// annotation.
									RuskinEvent bstStamp = new RuskinEvent(b.getTime(), RuskinTimestamp.BST, -1);
									List wholeBstList = panel.getRuskinDataset().getBstEvents();
									if (wholeBstList == null) {
										wholeBstList = new ArrayList<>();
									}
									wholeBstList.add(bstStamp);
									panel.getRuskinDataset().setBstEvents(wholeBstList);
									List wholeStampList = panel.getRuskinDataset().getTimestamps();
									if (wholeStampList == null) {
										wholeStampList = new ArrayList<>();
									}
									wholeStampList.add(bstStamp);
									panel.getRuskinDataset().setTimestamps(wholeStampList);
									bstStamp.setVisible(panel.isEventsVisibleDefault());
						            BurstAnnotation ann=new BurstAnnotation(bstStamp);
						            panel.getChart().getXYPlot().addAnnotation(ann, false);
									// Only the first burst enables wave display and refreshes the
									// events action, on the UI thread.
									if (!firstWaveIn) {
										firstWaveIn = true;
											// enable Event plotting when first burst is in dataset
										getSite().getShell().getDisplay().syncExec(new Runnable() { // wrap call in Display thread
										    public void run() {
												if (!isDisposed && !workbench.isClosing()) {
													((DataComposite) dataView).setWavesEnabled(true);
													loggerEventsAction.update();
												}
										    }
										});

									}
									// Used only in the log line below.
									burstCount++;
									debugLogger.debug("Added BST stamp & burst @ time " + b.getTime() + ", count: " + burstCount);
								}
							}
							
						} 
						catch (RBRFatalException e)
						{
							if (instrument != null) {
								instrument.iwh.notifyClientProblem("Fatal Error",e.getMessage());
							}
							debugLogger.error("fatal error - getHWCachedSampleAllChannels()");
							return;
						} 
						catch(RBRInstrumentException e) 
						{
							debugLogger.error(e.getSeverity() + ":" + e.getMessage());
							if (instrument != null) {
								instrument.iwh.notifyClientProblem(e.getSeverity(), e.getMessage());
							}
						}
						// Redraw on the UI thread while the reader waits. A single
						// fireSeriesChanged covers all the points added without notification.
						// Domain and range are reset only when the user has not zoomed.
						getSite().getShell().getDisplay().syncExec(new Runnable() { // wrap call in Display thread
						    public void run() {
								if (!isDisposed && !workbench.isClosing()) {
									// these two methods execute pannel operations
									((XYSeriesCollection)panel.getChart().getXYPlot().getDataset(0)).getSeries(0).fireSeriesChanged();
									panel.fireDisplayChanged(DisplayChangeEventType.GENERAL);
									// to prevent our zoom buttons from getting reset (perhaps they should only be reset on initial completion download/streaming)
									// after all, pausing download, zooming, and resuming download should leave the zoom intact
									if (!panel.isZoomed()) {
										// these two methods execute panel operations
										panel.adjustDomain();	
										panel.adjustRange();
									}
								}
						    }
						});
					}
				}
				else
				{
					debugLogger.warn("NULL data received and (isHWCurrentlyStreaming = true)");
				}
				try {
					// Interrupts are ignored, so a stop request takes effect only after the full
					// sleep.
					Thread.sleep(fetchingPeriod * 1000);
				} catch (InterruptedException e) {
					// ignore
				}
			} // end while runthreads - stopping the plotting
			// After the loop, if streaming mode is selected but hardware streaming is off, a null
			// point is added to every engineering channel at the time of one cached sample. This
			// breaks the plotted line at that time.
			debugLogger.debug("Exited loop in ReadDataRunnable");
			try 
			{
				if ((instrument != null) && !instrument.isStreamingEnabledHW()  && isLiveModeStreaming)
				{
					Object[] data = null;
					try 
					{
						data = instrument.getHWCachedSampleAllChannels();
					} 
					catch(RBRFatalException e) 
					{
						instrument.iwh.notifyClientProblem("Fatal Error",e.getMessage());
						debugLogger.error("fatal error - getCachedSampleAllChannels() - 4");
						return;
					} catch(RBRInstrumentException e) 
					{
						instrument.iwh.notifyClientProblem(e.getSeverity(), e.getMessage());
					}
					if (data != null)
					{
						// This cached sample carries its timestamp as a decimal string at index 0,
						// as in the sampled rows read in the loop.
						long time = Long.parseLong((String) data[0]);
						for (int i = 0; i < numChannels; i++)
						{
							((RuskinChannel)getDataset().getEngineeringChannel(i)).add(time, null, false);
						}
					}			
				}
			} 
			catch(RBRFatalException e) 
			{
				instrument.iwh.notifyClientProblem("Fatal Error",e.getMessage());
				debugLogger.error("fatal error - getCachedSampleAllChannels() - 5");
				return;
			} 
			catch(RBRInstrumentException e) 
			{
				debugLogger.error(e.getSeverity() + ":" + e.getMessage());
				instrument.iwh.notifyClientProblem(e.getSeverity(), e.getMessage());
			}			
		}
	}

	private Double[] computeSample(int[] rawValues)
	{
	
		return null;
	}
	
	/**
	 * Clears all plotted data, bursts and burst events; optionally also
	 * clears the instrument's streaming buffer
	 */

	private void clearChart(boolean clearDevice) 
	{
		// An index of -1 hides the vertical trace line.
		getChartPanel().setVerticalTraceLineItem(-1); // hide vertical trace line
		// Unchecking the box and running the action goes through stopRecorder, so recording ends
		// before the data it writes is cleared.
		if (recordLiveAction.isChecked()) {
			recordLiveAction.setChecked(false);
			recordLiveAction.run();
		}
    	
		// Clears each engineering channel, then the bursts and burst events, and then notifies the
		// panel.
		for (int i = 0; i < getDataset().getAllEngineeringChannels().size(); i++)
		{
			((RuskinChannel)getDataset().getEngineeringChannel(i)).clear();
		}
		// clear wave & event data
		if (getDataset().getBursts() != null ) {
			getDataset().getBursts().clear();
		}
		if (getDataset().getBstEvents() != null ) {
			getDataset().getBstEvents().clear();
		}
		burstCount = 0;
		panel.fireDisplayChanged(DisplayChangeEventType.GENERAL);
		// The instrument's buffer is cleared only in streaming mode and only when asked. A failure
		// is logged and the local clear still stands.
		if (isLiveModeStreaming && clearDevice) {
			try 
			{
				instrument.clearStreamingBuffer();
			} catch (RBRFatalException e) {
				e.printStackTrace();
				debugLogger.error("failed to clear buffer");
			} catch (RBRErrorException e) {
				e.printStackTrace();
				debugLogger.error("failed to clear buffer");
			} catch (RBRWarningException e) {
				e.printStackTrace();
				debugLogger.error("failed to clear buffer");
			}
		}
		// The streamed-sample count restarts from zero along with the chart.
		getDataset().clearNStreamedSamples();
	}

	/**
	 * Set the total salinity value
	 * @param salinity The new salinity value
	 */
	public void setSalinityValue(Double salinity)
	{
		// This setter and the ones below pass values to salInstrument, which exists only for a
		// micro-salinometer after addInstrumentPlot.
		salInstrument.setSalinityValue(salinity);
	}
	
	/**
	 * Set the time included in the averaging of conductivity and salinity
	 * @param averagingTime The new averaging time
	 */
	public void setAveragingTime(Integer averagingTime)
	{
		salInstrument.setAveragingTime(averagingTime);
	}
	
	public Integer getAveragingTime(){
		// Null until the reader has finished one micro-salinometer pass.
		return ms310AveragingTime;
	}
	
	/**
	 * Set the total conductivity of the sample
	 * @param conductivity The new conductivity value
	 */
	public void setSampleConductivity(Double conductivity)
	{
		salInstrument.setSampleConductivity(conductivity);
	}
	
	/**
	 * Set the total conductivity of the standard
	 * @param conductivity The new conductivity value
	 */
	public void setStandardConductivity(Double conductivity)
	{
		salInstrument.setStandardConductivity(conductivity);
	}
	
	/**
	 * Set the raw conductivity of the sample
	 * @param rawConductivity The raw conductivity value
	 */
	public void setRawSampleConductivity(Double rawConductivity)
	{
		salInstrument.setRawSampleConductivity(rawConductivity);
	}
	
	/**
	 * Set the raw conductivity of the standard
	 * @param rawConductivity The raw conductivity value
	 */
	public void setRawStandardConductivity(Double rawConductivity)
	{
		salInstrument.setRawStandardConductivity(rawConductivity);
	}
	
	/**
	 * Set the current standard deviation of salinity
	 * @param deviation The current standard deviation of salinity
	 */
	public void setStandardDeviationOfSalinity(Double deviation)
	{
		salInstrument.setStandardDeviationOfSalinity(deviation);
	}
	
	/**
	 * Set the current temperature value
	 * @param temperature The new temperature value
	 */
	public void setTemperatureValue(Double temperature)
	{
		salInstrument.setTemperatureValue(temperature);
	}

	/**
	 * Re-enables auto ranging on a reset and restores the saved domain
	 * when raw values are toggled.
	 */
	public void displayChanged(DisplayChangeEvent event) {
		switch (event.getType()) {
		case RESET :
			panel.setDomainAutoRanging(true);
			panel.setRangeAutoRanging(true);
			break;
		case RAW_TOGGLE:
			panel.setSavedDomain();
			break;
		// Other event types, including the GENERAL events the reader fires after each redraw,
		// leave the panel unchanged.
		default:
			// do nothing here
		}
	}

	public void instrumentAdded(IInstrument instrument) {
	}

	public void instrumentRemoved(IInstrument instrument) {
		// Compares by equals, and acts only while a reader runs. liveItemAction then takes its
		// suspend branch.
		if (instrument.equals(this.instrument) && this.runthreads) {
		  debugLogger.error("Trying to stop the liveplot...");
		  liveItemAction.run(); //Stop
		}
	}

   @SuppressWarnings("unchecked")
public Object getAdapter(Class adapter)
    {
        // The instrument is tried before the chart panel. A null instrument never matches, because
        // isInstance(null) is false.
        if(adapter.isInstance(getInstrument()))
        {
            return getInstrument();
        }
        else if(adapter.isInstance(getChartPanel()))
        {
            return getChartPanel();
        }
        else
        {
            // none, defer to the platform adapter manager
            return Platform.getAdapterManager().getAdapter(this, adapter);
        }
    }
	
	protected Runnable getReadDataRunnable() {
		// Each call builds a new runnable, and building it increments readerGeneration.
		return new ReadDataRunnable();
	}

}
