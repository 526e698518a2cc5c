/*
 * Builds and keeps current the "Schedule" tab of an instrument setup page: logger status, clock,
 * memory use, start and end of logging, sampling period, and buttons that derive or restore those
 * values. The constructor copies the saved schedule from the LoggerSchedule singleton and starts
 * MainUpdateThread, and fillTab then builds the widgets through createTabContent, which registers
 * the tab as a property listener on the ClientLoggerModel. Once a second the thread, and each
 * USER_CHANGE event, call periodicUpdate, which on the UI thread refreshes the readouts and
 * enables or locks widgets according to instrument state, thresholding and profiling. Selection
 * listeners write user edits to the instrument, mostly with notifications suppressed, then ask the
 * setup page to recompute resource estimates.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.core.logger.AbstractLoggerModel;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.instrument.LoggerSchedule;
import com.jalrivio.ruskin.ui.Activator;
import com.jalrivio.ruskin.ui.WidgetUtilities;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Implements IPropertyChangeListener so the instrument model can push changes here; the
 * registration happens at the end of createTabContent and is undone in dispose.
 */
public class InstrumentScheduleTab implements IPropertyChangeListener {
	TabFolder folder;
	/**
	 * SWT style bits passed to the TabItem and to every composite this tab creates.
	 */
	Integer style;
	ClientLoggerModel instrument;
	InstrumentSetupPage setupPage;
	
	/**
	 * Captured when the object is built, so the constructor must run on the UI thread; elsewhere
	 * Display.getCurrent() returns null and every later asyncExec call would fail.
	 */
	protected Display display = Display.getCurrent();
	// background thread that periodically refreshes the tab
	private MainUpdateThread mainUpdateThread;
	private Logger debugLogger = Log4JLogger.getClientLogger();

	/**
	 * In Joda patterns "hh" is the 12-hour clock and "HH" the 24-hour clock; this pattern is also
	 * given to the sampling period control.
	 */
	static final String simpletimeformat = "hh:mm:ss";
	static final String simpledateformat = "dd/MMM/yyyy   HH:mm:ss";
	final DateTimeFormatter datetimeformatter = DateTimeFormat.forPattern(simpledateformat);
	final DateTimeFormatter timeformatter = DateTimeFormat.forPattern(simpletimeformat);
	/**
	 * Prints hours, minutes and seconds with at least two digits each, including zero fields, so a
	 * period of 1 hour 5 minutes 3 seconds prints as "01:05:03".
	 */
	final PeriodFormatter periodtimeformatter = new PeriodFormatterBuilder()
			.printZeroAlways()
			.minimumPrintedDigits(2)
			.appendHours()
			.appendSeparator(":")
			.appendMinutes()
			.appendSeparator(":")
			.appendSeconds()
			.toFormatter();
	
	/**
	 * Localized texts, resolved once when the class loads, for labels, buttons and tool tips.
	 */
	private static final String ENABLE_6HZ = Messages.InstrumentSchedulePage_6HZ_PROFILING;
    private static final String ENABLE_6HZ_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_6HZ_TOOL_TIP;
	private static final String END_OF_LOGGING = Messages.InstrumentSchedulePage_END_OF_LOGGING;
	private static final String START_OF_LOGGING = Messages.InstrumentSchedulePage_START_OF_LOGGING;
    private static final String DISABLED_SCHEDULE_DUE_TO_THRESHOLDING = Messages.InstrumentSchedulePage_DISABLED_SCHEDULE_DUE_TO_THRESHOLDING;
    private static final String MEMORY_USAGE = Messages.InstrumentSchedulePage_MEMORY_IN_USE;
	private static final String SET_MAXIMUM_SAMPLING_SPEED=Messages.InstrumentSchedulePage_MAXIMIZE_SAMPLING_SPEED_TOOL_TIP;
	private static final String MAXIMISE_SAMPLING_SPEED=Messages.InstrumentSchedulePage_MAXIMIZE_SAMPLING_SPEED_BUTTON;
	private static final String SAMPLING_PERIOD = Messages.InstrumentSchedulePage_SAMPLING_PERIOD_LABEL;
	private static final String SET_MAXIMUM_LOGGING_DURATION = Messages.InstrumentSchedulePage_MAXIMISE_LOGGING_DURATION_TOOL_TIP;
	private static final String MAXIMISE_LOGGING_DURATION = Messages.InstrumentSchedulePage_MAXIMISE_LOGGING_DURATION_BUTTON;
	private static final String SET_START_LOGGING_TIME_TO_NOW = Messages.InstrumentSchedulePage_START_IMMEDIATELY_TOOL_TIP;
	private static final String IMMEDIATELY = Messages.InstrumentSchedulePage_START_IMMEDIATELY_CHECK_BOX;
	private static final String RETRIEVE_DEPLOYMENT_SCHEDULE = Messages.InstrumentSchedulePage_RETRIEVE_DEPLOYMENT_SCHEDULE;
	private static final String RETRIEVE_DEPLOYMENT_SCHEDULE_TOOL_TIP = Messages.InstrumentSchedulePage_RETRIEVE_DEPLOYMENT_SCHEDULE_TOOL_TIP;
	private static final String RETRIEVE_DEPLOYMENT_TIMES = Messages.InstrumentSchedulePage_RETRIEVE_DEPLOYMENT_TIMES;
	private static final String SET_LOGGER_TIME_TO_HOST_TIME = Messages.InstrumentSchedulePage_SYNC_CLOCK_TOOL_TIP;
	private static final String SYNCH_TO_PC = Messages.InstrumentSchedulePage_SYNC_CLOCK_BUTTON;
	private static final String LOGGER_STATUS = Messages.InstrumentSchedulePage_LOGGER_STATUS_LABEL;
	private static final String LOGGER_CLOCK_LABEL = Messages.InstrumentSchedulePage_LOGGER_CLOCK_LABEL;
	private static final String TIDE_SAMPLING_PERIOD_MSG = Messages.InstrumentSchedulePage_TIDE_SAMPLING_PERIOD_MSG;

	/**
	 * Widget fields are all assigned in createTabContent and stay null until it runs, or after an
	 * instrument exception cuts the build short.
	 */
	Label loggerTimeLabel;
	Label loggerTime;
	Button loggerTimeNowButton;
	Label startLoggingLabel;
	DateTime startLoggingDate, startLoggingTime;
	Button startLoggingNowButton;
	Label endLoggingLabel;
	DateTime endLoggingDate, endLoggingTime;
	Button endLoggingMaxButton;
	protected Button batteryEndLogButton;
	private Button profilingEnableButton;
	Button scheduleRetrieveButton;
	Label samplingPeriodLabel;
	/**
	 * Created only for instruments without waves, as are profilingEnableButton, samplingMinButton
	 * and batterySamplingButton; with waves these stay null, which is why later code checks
	 * hasWaves before using them.
	 */
	CDateTime samplingPeriodControl;
	Button samplingMinButton;
	protected Button batterySamplingButton;
	Label memoryUsageLabel;
	Label batteryUsageLabel;
	Label loggerStatusLabel;
	Label loggerStatus;
	private Composite endTimeComp;
	private Composite dateTimeComp;
	private Composite mainComposite;
	private Composite samplingPeriodComposite;

	/**
	 * While true, periodicUpdate rewrites the logging start time to the current host time on each
	 * pass and keeps the start widgets locked.
	 */
	private Boolean startTimeNow; //flag to keep track of whether we set the current start time.

	/**
	 * Source of the saved schedule copied by the constructor and of the configured test that
	 * enables the retrieve button.
	 */
	private LoggerSchedule loggerSchedule;

	/**
	 * Snapshot of the saved schedule taken once in the constructor; RetrieveScheduleListener
	 * writes these values back, not values read at click time.
	 */
	LocalDateTime start ;
	LocalDateTime end;
	Duration samplePeriod;
	Boolean isProfiling;
	/**
	 * Set in createTabContent and used there to choose between the wave layout and the sampling
	 * period controls.
	 */
	Boolean hasWaves;
	/**
	 * True when the tab is built while the instrument is in one of the four logging-like states,
	 * in which case every editing widget starts locked.
	 */
	Boolean createPageWhileLogging;
	Integer batteryVoltageWait;

	/**
	 * Reads the saved schedule before anything else, stores the collaborators, and starts the
	 * update thread at once; the thread may post work before fillTab has built any widget, which
	 * the mainComposite null check in periodicUpdate covers.
	 */
	public InstrumentScheduleTab(InstrumentSetupPage setupPage, ClientLoggerModel instrument, TabFolder folder, int style) {
		loggerSchedule = LoggerSchedule.getSingleton();
		start = loggerSchedule.getStartTime();
		end = loggerSchedule.getEndTime();
		samplePeriod = loggerSchedule.getSamplePeriod();
		isProfiling = loggerSchedule.isProfiling();
	        this.batteryVoltageWait = Integer.valueOf(0);
	        
		this.folder = folder;
		this.style = style;
		this.instrument = instrument;
		this.setupPage = setupPage;
		// Posted runnables run on the UI thread, which is busy in this constructor, so they see
		// startTimeNow already set below.
		mainUpdateThread = new MainUpdateThread();
		mainUpdateThread.start();
		startTimeNow = false;
	}

	/**
	 * Adds a tab item titled "Schedule" to the folder, gives it a one-column composite as its
	 * control, fills it through createTabContent, and packs it to its preferred size.
	 */
	public void fillTab() {
		TabItem item;
		item = new TabItem(folder, style);
		item.setText("Schedule");
		Composite composite = new Composite(folder, style);
		GridData gridDataFill = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginTop = 5;
		layout.verticalSpacing = 0;
		layout.numColumns = 1;
		composite.setLayoutData(gridDataFill);
		composite.setLayout(layout);

		item.setControl(composite);

		createTabContent(composite);
		composite.pack();
	}

	/**
	 * Builds a three-column grid row by row: status, clock with sync button, memory use, a
	 * separator, start row, end row, sampling row (or a wave message), and the retrieve row.
	 * Listeners for the date widgets and the model are attached last. An RBRInstrumentException or
	 * IllegalArgumentException from any instrument call is logged and ends the build, so widgets
	 * after that point stay null.
	 */
	public void createTabContent(Composite uiComposite) {
		try {
			this.hasWaves = instrument.hasWaves();
			RBRInstrumentState state = setupPage.getInstrumentState();
			// The same four states are treated as logging in periodicUpdate; both lists must
			// change together.
			if (state == RBRInstrumentState.STATE_LOGGING
					|| state == RBRInstrumentState.STATE_NOT_YET_LOGGING
					|| state == RBRInstrumentState.STATE_ERASING_MEMORY
					|| state == RBRInstrumentState.STATE_LOGGING_PROFILE) {
				createPageWhileLogging = true;
			} else {
				createPageWhileLogging = false;
			}

			// Each row is label, control, button; empty labels fill unused cells so later rows
			// keep their column positions.
			mainComposite = new Composite(uiComposite, style);
			GridLayout layout = new GridLayout();
			layout.numColumns = 3;
			layout.makeColumnsEqualWidth = false;
			layout.verticalSpacing = 0;
			layout.marginHeight = 0;
			mainComposite.setLayout(layout);
			
			GridData compositeData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			mainComposite.setLayoutData(compositeData);
			mainComposite.setBackground(null);
			
			loggerStatusLabel = new Label(mainComposite, SWT.NONE);
			loggerStatusLabel.setText(LOGGER_STATUS);
			loggerStatusLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			loggerStatus = new Label(mainComposite, SWT.BORDER);
			GridData loggerStatusData = new GridData();
			// Any OS string from Platform.getOS() containing "win" gets the narrower width hint;
			// all others get 220 pixels.
			if(Platform.getOS().contains("win")){
			    loggerStatusData.widthHint = 190;
			}else{
			    loggerStatusData.widthHint = 220;
			}
			loggerStatus.setLayoutData(loggerStatusData);
			// Text and colour come from the state found above, so the label starts matching the
			// same state that set createPageWhileLogging.
			loggerStatus.setText(state.getMessage());
			loggerStatus.setBackground(stateColor(state));
			
			//placeholder for alignment
			new Label(mainComposite, SWT.NONE);

			loggerTimeLabel = new Label(mainComposite, SWT.NONE);
			loggerTimeLabel.setText(LOGGER_CLOCK_LABEL);
			loggerTimeLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			loggerTime = new Label(mainComposite, SWT.NONE);
			loggerTime.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Prints the instrument clock as day, abbreviated month, year, three spaces, then
			// 24-hour time; periodicUpdate refreshes it each second.
			loggerTime.setText(datetimeformatter.print(instrument.getTime()));

			loggerTimeNowButton = new Button(mainComposite, SWT.NONE);
			loggerTimeNowButton.setText(SYNCH_TO_PC);
			GridData loggerTimeNowButtonData = new GridData(SWT.FILL, SWT.TOP, false, false);
			loggerTimeNowButton.setLayoutData(loggerTimeNowButtonData);
			loggerTimeNowButton.setToolTipText(SET_LOGGER_TIME_TO_HOST_TIME);
			loggerTimeNowButton.addSelectionListener(new SynchroniseLoggerTimeListener());
			// Syncing the clock is offered only when the tab opens outside the logging-like
			// states.
			if (!createPageWhileLogging) WidgetUtilities.activate(loggerTimeNowButton);
			else WidgetUtilities.deactivate(loggerTimeNowButton);
			
			memoryUsageLabel = new Label(mainComposite, SWT.NONE);
			memoryUsageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
			
			Integer memoryUsage = instrument.getMemoryUsed();
			// Float percentage of capacity, e.g. 1,500,000 used of 8,000,000 gives 18.75 and
			// prints as " 18.75 %"; a zero capacity gives Infinity or NaN rather than an exception
			// because the division is in float.
			Float memoryPercent = memoryUsage.floatValue() / instrument.getMemoryCapacity().floatValue() * 100.0f;
			// Locale.ENGLISH keeps the decimal point a period whatever the default locale is.
			memoryUsageLabel.setText(String.format(Locale.ENGLISH,MEMORY_USAGE + ": %4d " + "bytes" + ", %6.2f %%",memoryUsage, memoryPercent));  
					
			//line separating start and stop time from indicators above
			Composite line = new Composite(mainComposite, style);
			GridLayout lineLayout = new GridLayout();
			lineLayout.numColumns = 1;
			lineLayout.makeColumnsEqualWidth = false;
			lineLayout.verticalSpacing = 0;
			lineLayout.marginHeight = 10;
			line.setLayout(lineLayout);
			line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
			Label separator = setupPage.getFormToolkit().createSeparator(line, SWT.HORIZONTAL);
			separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			startLoggingLabel = new Label(mainComposite, SWT.NONE);
			startLoggingLabel.setText(START_OF_LOGGING);
			startLoggingLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			startLoggingLabel.setBackground(null);
		
	/*
	here is the box with the start time for logging
	*/		
			dateTimeComp = new Composite(mainComposite, style);
			dateTimeComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			final GridLayout dateTimeLayout = new GridLayout(2, false);
			dateTimeLayout.marginHeight = 0;
			dateTimeComp.setLayout(dateTimeLayout);
	
			// SWT DateTime months run from 0 to 11, so every conversion with Joda months in this
			// class adds or subtracts one.
			startLoggingDate = new DateTime(dateTimeComp, SWT.BORDER | SWT.DATE | SWT.DROP_DOWN);
			final GridData startDateData = new GridData();
			startLoggingDate.setLayoutData(startDateData);

			startLoggingTime = new DateTime(dateTimeComp, SWT.BORDER | SWT.TIME);

			if (!createPageWhileLogging) {
				WidgetUtilities.activate(startLoggingDate);
				WidgetUtilities.activate(startLoggingTime);
			} else {
				WidgetUtilities.deactivate(startLoggingDate);
				WidgetUtilities.deactivate(startLoggingTime);
			}
			
			// Its selection drives startTimeNow through StartLoggingNowListener.
			startLoggingNowButton = new Button(mainComposite, SWT.CHECK);
			startLoggingNowButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			startLoggingNowButton.setText(IMMEDIATELY);
			startLoggingNowButton.setToolTipText(SET_START_LOGGING_TIME_TO_NOW);
			startLoggingNowButton.addSelectionListener(new StartLoggingNowListener());
			startLoggingNowButton.setEnabled(!createPageWhileLogging);	
			
			endLoggingLabel = new Label(mainComposite, SWT.NONE);
			endLoggingLabel.setText(END_OF_LOGGING);
			endLoggingLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
	/*		
	here is the box with the stop time for logging
	*/
			endTimeComp = new Composite(mainComposite, style);
			endTimeComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			final GridLayout endTimeLayout = new GridLayout(2, false);
			endTimeLayout.verticalSpacing = 0;
			endTimeLayout.marginHeight = 0;
			endTimeComp.setLayout(endTimeLayout);
			
			endLoggingDate = new DateTime(endTimeComp, SWT.BORDER | SWT.DATE | SWT.DROP_DOWN);
			endLoggingTime = new DateTime(endTimeComp, SWT.BORDER | SWT.TIME);
			// Called once both the start and end widgets exist; its updates are queued with
			// asyncExec, so they run after this method returns, when the sampling period control
			// built further down also exists.
			updateScheduleUI();	
			if (!createPageWhileLogging) {
				WidgetUtilities.activate(endLoggingDate);
				WidgetUtilities.activate(endLoggingTime);
			} else {
				WidgetUtilities.deactivate(endLoggingDate);
				WidgetUtilities.deactivate(endLoggingTime);
			}
		   
		   // Third-column cell for the end row, holding the battery-based and memory-based end
		   // buttons in two equal columns.
		   Composite endPaddingComp = new Composite(mainComposite, style);
		   endPaddingComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		   final GridLayout endTimeLayoutNew = new GridLayout(2, true);
		   endTimeLayoutNew.marginHeight = 0;
		   endPaddingComp.setLayout(endTimeLayoutNew);
	
		   // Sets the end from the model's battery estimate through BatteryEndLogButtonListener.
		   batteryEndLogButton = new Button(endPaddingComp, SWT.NONE);
		   batteryEndLogButton.setImage(Activator.getDefault().getImageRegistry().get("icons/duracell.png"));
		   batteryEndLogButton.setToolTipText(SET_MAXIMUM_LOGGING_DURATION + " " + Messages.L2ScheduleTab_BATTERY_CAPACITY);
		   batteryEndLogButton.setEnabled(!createPageWhileLogging);
		   batteryEndLogButton.addSelectionListener(new BatteryEndLogButtonListener());
		   
		
		
		// Sets the end from memory capacity through MaximiseScheduleLengthListener.
		endLoggingMaxButton = new Button(endPaddingComp, SWT.NONE);
		GridData gridDataEndLoggingMaxButton = new GridData(SWT.FILL, SWT.TOP, false, false);
		endLoggingMaxButton.setLayoutData(gridDataEndLoggingMaxButton);
		endLoggingMaxButton.setImage(Activator.getDefault().getImageRegistry().get("icons/hardware_chip_16.png"));
		endLoggingMaxButton.setToolTipText(SET_MAXIMUM_LOGGING_DURATION);
		endLoggingMaxButton.addSelectionListener(new MaximiseScheduleLengthListener());
		endLoggingMaxButton.setEnabled(!createPageWhileLogging);
	
	// Wave instruments get a separate composite below the grid with only a message label; no
	// sampling period control or sampling buttons are made for them.
	if (hasWaves) {
		samplingPeriodComposite = new Composite(uiComposite, style);
		GridLayout layout3 = new GridLayout();
		layout3.numColumns = 1;
		layout3.verticalSpacing = 0;
		layout3.marginHeight = 0;
		samplingPeriodComposite.setLayout(layout3);
		GridData samplingData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		samplingPeriodComposite.setLayoutData(samplingData);

		samplingPeriodLabel = new Label(samplingPeriodComposite, SWT.NONE);
		samplingPeriodLabel.setText(TIDE_SAMPLING_PERIOD_MSG);
		GridData samplingPeriodLabelData = new GridData();

		samplingPeriodLabel.setLayoutData(samplingPeriodLabelData);
	}
	else {
		// Without waves, the sampling row fills all three columns: label, a composite with the
		// period control and the profiling check box, and a composite with two buttons.
		samplingPeriodLabel = new Label(mainComposite, SWT.NONE);
		samplingPeriodLabel.setText(SAMPLING_PERIOD);
		samplingPeriodLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	
		//another composite, just to get the layout right
		samplingPeriodComposite = new Composite(mainComposite, style);
		GridData samplingData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		samplingPeriodComposite.setLayoutData(samplingData);

		/*
		here starts the part that selects how fast we are logging
		*/

		GridLayout layout3 = new GridLayout();
		layout3.numColumns = 2;
		layout3.makeColumnsEqualWidth = false;
		layout3.verticalSpacing = 0;
		layout3.marginHeight = 0;
		samplingPeriodComposite.setLayout(layout3);
		//actual sampling period
		samplingPeriodControl = new CDateTime(samplingPeriodComposite, 67108865);
		samplingPeriodControl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The control shows and edits its value with the same "hh:mm:ss" pattern used above.
		samplingPeriodControl.setPattern(simpletimeformat);
		
		//button to enable profiling
		profilingEnableButton = new Button(samplingPeriodComposite, SWT.CHECK);
		GridData compositeData2 = new GridData(SWT.FILL, SWT.CENTER, false, false);
		 profilingEnableButton.setLayoutData(compositeData2);
		profilingEnableButton.setText(ENABLE_6HZ);
        profilingEnableButton.setToolTipText(ENABLE_6HZ_TOOL_TIP);
        profilingEnableButton.addSelectionListener(new ProfilingListener());
		// The period control follows the logging state alone; the profiling check box also needs
		// the instrument to report 6 Hz profiling support.
		if (!createPageWhileLogging) {
		    WidgetUtilities.activate(samplingPeriodControl);
			if(instrument.has6HzProfiling()){
			    WidgetUtilities.activate(profilingEnableButton);
			}else{
			    WidgetUtilities.deactivate(profilingEnableButton);
			}
		}else{
			WidgetUtilities.deactivate(samplingPeriodControl);
			WidgetUtilities.deactivate(profilingEnableButton);
		}
		
		
		samplingPeriodControl.addSelectionListener(new DateChangeListener(samplingPeriodControl)); 
		
		// new composite to hold the buttons for adjusting sampling rate
		Composite samplingPeriodComposite2 = new Composite(mainComposite, style);
		samplingPeriodComposite2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		final GridLayout samplingLayout = new GridLayout(2, true);
		samplingLayout.marginHeight = 0;
		samplingPeriodComposite2.setLayout(samplingLayout);
		
		//battery samplingPeriod button here
		batterySamplingButton = new Button(samplingPeriodComposite2, SWT.NONE);
		batterySamplingButton.setImage(Activator.getDefault().getImageRegistry().get("icons/duracell.png"));
		batterySamplingButton.setToolTipText(SET_MAXIMUM_SAMPLING_SPEED + " " + Messages.L2ScheduleTab_BATTERY_CAPACITY);
		batterySamplingButton.setEnabled(!createPageWhileLogging);	
		batterySamplingButton.addSelectionListener(new BatterySamplingButtonListener());
		
		//sampling button here
		samplingMinButton = new Button(samplingPeriodComposite2, SWT.NONE);
		GridData gridDataSamplingMinButton = new GridData(SWT.FILL, SWT.CENTER, false, false);
		samplingMinButton.setLayoutData(gridDataSamplingMinButton);
		samplingMinButton.setImage(Activator.getDefault().getImageRegistry().get("icons/hardware_chip_16.png"));
		samplingMinButton.setToolTipText(SET_MAXIMUM_SAMPLING_SPEED + " " + Messages.L2ScheduleTab_MEMORY_CAPACITY);
		samplingMinButton.addSelectionListener(new MinimiseSamplingPeriodListener());
		samplingMinButton.setEnabled(!createPageWhileLogging);	
		
	} //closes off the if has wave statement
	
	/*
	Schedule retrieve button
	*/
				// placeholder so the button lines up with the scheduling buttons
				new Label(mainComposite, SWT.NONE);
				// The empty label before this takes the first column so the button sits under the
				// date widgets.
				scheduleRetrieveButton = new Button(mainComposite, SWT.NONE);
				GridData gridDataButtonStart = new GridData();
				scheduleRetrieveButton.setLayoutData(gridDataButtonStart);
				scheduleRetrieveButton.setText(RETRIEVE_DEPLOYMENT_SCHEDULE);
				scheduleRetrieveButton.setToolTipText(RETRIEVE_DEPLOYMENT_SCHEDULE_TOOL_TIP);
				try{
				    // Enabled only when the saved schedule is configured. When the saved schedule
				    // used profiling but this instrument lacks 6 Hz profiling, the label says only
				    // times are retrieved, matching RetrieveScheduleListener, which then skips the
				    // sampling period.
				    if(loggerSchedule != null && loggerSchedule.isConfigured()){
				    	scheduleRetrieveButton.setEnabled(true);
				    	if(!instrument.has6HzProfiling() && isProfiling)scheduleRetrieveButton.setText(RETRIEVE_DEPLOYMENT_TIMES);
				    	
				    }else{
				    	scheduleRetrieveButton.setEnabled(false);
				    } 					
				}catch(RBRInstrumentException e){
					debugLogger.error(e.getMessage());
				}	
	
				scheduleRetrieveButton.addSelectionListener(new RetrieveScheduleListener());

				// Each date and time widget gets its own DateChangeListener, which tells the start
				// pair from the end pair by the control it holds.
				startLoggingDate.addSelectionListener(new DateChangeListener(startLoggingDate)); 
				startLoggingTime.addSelectionListener(new DateChangeListener(startLoggingTime));
				endLoggingDate.addSelectionListener(new DateChangeListener(endLoggingDate));
				endLoggingTime.addSelectionListener(new DateChangeListener(endLoggingTime));
				//Listener to update the schedule on instrument property changes.
				instrument.addPropertyChangeListener(this);
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		} 
		 catch (IllegalArgumentException e) {
		            debugLogger.error(e.getMessage());
	      }
	}
	
	/**
	 * Maps a state to a system colour: green for logging, white for profile logging, red for
	 * memory full, configuration error, memory error and any state not listed, yellow for the
	 * rest. It relies on Display.getCurrent(), so it must run on the UI thread; system colours
	 * belong to the display and are not disposed by callers.
	 */
	public static Color stateColor(RBRInstrumentState state){
	   Color stateColor;
	    if (state==RBRInstrumentState.STATE_NOT_ENABLED){
	    	stateColor = Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
	    }else if (state==RBRInstrumentState.STATE_NOT_YET_LOGGING){
	    	stateColor = Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
	    }else if (state==RBRInstrumentState.STATE_LOGGING){
	    	stateColor = Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
	    }else if (state==RBRInstrumentState.STATE_LOGGING_STOPPED_AFTER_END_TIME){
	    	stateColor = Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
	    }else if (state==RBRInstrumentState.STATE_LOGGING_STOPPED_STOP_COMMAND){
	    	stateColor = Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
	    }else if (state==RBRInstrumentState.STATE_LOGGING_STOPPED_MEMORY_FULL){
	    	stateColor = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	    }else if (state==RBRInstrumentState.STATE_LOGGING_STOPPED_CONFIG_ERROR){
	    	stateColor = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	    }else if (state==RBRInstrumentState.STATE_LOGGING_SUSPENDED){
	    	stateColor = Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
	    }else if (state==RBRInstrumentState.STATE_LOGGING_PROFILE){
	    	stateColor = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	    }else if (state==RBRInstrumentState.STATE_ERASING_MEMORY){
	    	stateColor = Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
	    }else if (state==RBRInstrumentState.STATE_MEMORY_ERROR){
            stateColor = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
        }
	    else{
	    	stateColor = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	    }
	    return stateColor;
	}
	
	/**
	 * Queues a UI-thread refresh of the clock label; callers are periodicUpdate's runnable, which
	 * has already checked mainComposite for null, and the sync button listener.
	 */
	void updateInstrumentTime() {
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!mainComposite.isDisposed()) {	
					try {
						loggerTime.setText(datetimeformatter.print(instrument.getTime()));
					} catch (RBRInstrumentException e) {
						debugLogger.error("Failed to get schedule from instrument: " + e.getMessage());
					}
				} 
			}
		});
	}

	/**
	 * Reads the instrument start time, converts it to a Joda DateTime in the default zone, and
	 * fills the start widgets; Joda month 3 becomes SWT month 2, for example.
	 */
	void updateLoggingStartDateTime() {
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				if ((mainComposite != null)&&(!mainComposite.isDisposed())) {	
					try {
						org.joda.time.DateTime time = instrument.getLoggingStartTime().toDateTime(); 
						startLoggingDate.setDate(time.getYear(), time.getMonthOfYear()-1, time.getDayOfMonth());		
						startLoggingTime.setHours(time.getHourOfDay());
						startLoggingTime.setMinutes(time.getMinuteOfHour());
						startLoggingTime.setSeconds(time.getSecondOfMinute());
					}catch (RBRInstrumentException e) {
						debugLogger.error("Failed to get schedule from instrument: " + e.getMessage());
					} 
				} 
			}
		});
	}		

	/**
	 * Same as the start update, applied to the end time and end widgets.
	 */
	void updateLoggingEndDateTime() {
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				//check the timing composite
				if ((mainComposite != null)&&(!mainComposite.isDisposed())) {	
					try {
						org.joda.time.DateTime time = instrument.getLoggingEndTime().toDateTime(); 
						endLoggingDate.setDate(time.getYear(), time.getMonthOfYear()-1, time.getDayOfMonth());		
						endLoggingTime.setHours(time.getHourOfDay());
						endLoggingTime.setMinutes(time.getMinuteOfHour());
						endLoggingTime.setSeconds(time.getSecondOfMinute());
					}catch (RBRInstrumentException e) {
						debugLogger.error("Failed to get schedule from instrument: " + e.getMessage());
					} 
				} 
			}
		});
	}

	/**
	 * Queued only when the instrument has no waves, since only then does samplingPeriodControl
	 * exist; updateScheduleUI checks this, and the other callers exist only in the no-wave layout.
	 */
	void updateLoggingSamplingPeriod() {
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				if ((mainComposite != null)&&(!mainComposite.isDisposed())) {	
				try {			
				    Duration period = instrument.getLoggingSamplingPeriod();
				    samplingPeriodControl.setSelection(period);
				} catch (RBRInstrumentException e) {
					debugLogger.error("Failed to get schedule from instrument: " + e.getMessage());
				}
				}
			}
		});
	}

	/**
	 * Queues refreshes of start, end and, for instruments without waves, sampling period from the
	 * instrument into the widgets. Notifications are suppressed while the work is queued; the
	 * widget writes themselves run later on the UI thread.
	 */
	protected void updateScheduleUI() {
		instrument.suppressNotifications(true);
		updateLoggingStartDateTime();
		updateLoggingEndDateTime();
		try {
			if (!instrument.hasWaves()){
				updateLoggingSamplingPeriod();
			}
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
		instrument.suppressNotifications(false);
	}

	/**
	 * Reacts only to USER_CHANGE events and only while the setup page allows refreshing; both
	 * calls below just queue widget work with asyncExec, so this method touches no widget itself.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		debugLogger.debug("type of prop change: " + event.getProperty());
		if (AbstractLoggerModel.InstrumentOperation.USER_CHANGE.toString().equals(event.getProperty())) {
		    if(setupPage.refreshvalues){
		periodicUpdate();
		updateScheduleUI();
		    }		
		}
	}

	/**
	 * Runs once a second from MainUpdateThread and on each USER_CHANGE event. On the UI thread,
	 * and only while the page is active and built, it refreshes clock, status and memory, then
	 * either locks every editing widget in the logging-like states or reapplies the rules for
	 * start-now, 6 Hz profiling, averaging, schedule retrieval and thresholding. The suppression
	 * around asyncExec covers only the queuing; writes inside the runnable set their own
	 * suppression.
	 */
	void periodicUpdate() {
	    instrument.suppressNotifications(true);
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				if ((mainComposite != null)&&(!mainComposite.isDisposed())&&(setupPage.isActive())) {
					try {
						// Posts a further runnable, so the clock text changes just after the rest
						// of this pass.
						updateInstrumentTime();
						RBRInstrumentState state = setupPage.getInstrumentState();
						loggerStatus.setText(state.getMessage());
						loggerStatus.setBackground(stateColor(state));
						Integer memoryUsage = instrument.getMemoryUsed();
						Float memoryPercent = memoryUsage.floatValue() / instrument.getMemoryCapacity().floatValue() * 100.0f;
						// The concatenated pattern is the same "%6.2f %%" as in createTabContent,
						// so the label looks the same after each refresh.
						memoryUsageLabel.setText(String.format(Locale.ENGLISH,MEMORY_USAGE + ": %4d " + "bytes" + ", %6.2" + "f %%",memoryUsage, memoryPercent));
						//if in logging now, we disable buttons etc...
						if (state == RBRInstrumentState.STATE_LOGGING
								|| state == RBRInstrumentState.STATE_NOT_YET_LOGGING
								|| state == RBRInstrumentState.STATE_ERASING_MEMORY
								|| state == RBRInstrumentState.STATE_LOGGING_PROFILE) {
							// Logging-like states: every schedule widget is locked until the
							// instrument leaves them.
							WidgetUtilities.deactivate(startLoggingDate);
							WidgetUtilities.deactivate(startLoggingTime);
							WidgetUtilities.deactivate(endLoggingDate);
							WidgetUtilities.deactivate(endLoggingTime);
							WidgetUtilities.deactivate(profilingEnableButton);
							WidgetUtilities.deactivate(loggerTimeNowButton);
							WidgetUtilities.deactivate(startLoggingNowButton);
							WidgetUtilities.deactivate(endLoggingMaxButton);
							WidgetUtilities.deactivate(batteryEndLogButton);
							WidgetUtilities.deactivate(scheduleRetrieveButton);
							// Skipped for wave instruments, where these three widgets were never
							// created.
							if (!instrument.hasWaves()) {
								WidgetUtilities.deactivate(samplingPeriodControl);
								WidgetUtilities.deactivate(samplingMinButton);
								WidgetUtilities.deactivate(batterySamplingButton);
							}
						} else {
							// While start-now is set, the start time is moved to the host's
							// current time on each pass. With thresholding on, the end becomes the
							// same time one year later and both end-deriving buttons are disabled.
							if(startTimeNow){									
								instrument.suppressNotifications(true);
								LocalDateTime time = new LocalDateTime();
								instrument.setLoggingStartTime(time);
								updateLoggingStartDateTime();
								if(instrument.isThresholdingEnabled()){
									instrument.setLoggingEndTime(time.plusYears(1));
									updateLoggingEndDateTime();
									endLoggingMaxButton.setEnabled(false);
									batteryEndLogButton.setEnabled(false);
								}
								instrument.suppressNotifications(false);
							}
							// Called after any start change above so the page's estimates use the
							// current schedule.
							setupPage.updateResourceEstimates();
							
							// The start widgets stay locked while start-now holds them at the
							// current time.
							if (!startTimeNow) {
								WidgetUtilities.activate(startLoggingDate);
								WidgetUtilities.activate(startLoggingTime);
							} else {
								WidgetUtilities.deactivate(startLoggingDate);
								WidgetUtilities.deactivate(startLoggingTime);
							}			
							WidgetUtilities.activate(loggerTimeNowButton);
							if(instrument.hasWaves()){
								WidgetUtilities.activate(samplingPeriodLabel);
							} else {
								// With 6 Hz profiling on, the sampling period and both sampling
								// buttons are locked; they are unlocked as soon as profiling is
								// off.
								if (instrument.is6HzProfilingEnabled()) {
									WidgetUtilities.deactivate(samplingPeriodControl);
									WidgetUtilities.deactivate(samplingPeriodLabel);
									WidgetUtilities.deactivate(samplingMinButton);
									WidgetUtilities.deactivate(batterySamplingButton);
								}
								else {
									WidgetUtilities.activate(samplingPeriodControl);
									WidgetUtilities.activate(samplingPeriodLabel);
									WidgetUtilities.activate(samplingMinButton);
									WidgetUtilities.activate(batterySamplingButton);
								}
								
								// The profiling check box is usable only if the instrument
								// supports 6 Hz profiling and averaging is absent or off, and then
								// its check mark mirrors the instrument flag;
								// RetrieveScheduleListener turns averaging off when it restores
								// profiling for the same reason.
								if(instrument.has6HzProfiling() && (!instrument.hasAveraging() || !instrument.isAveragingEnabled())){
								    profilingEnableButton.setSelection(instrument.is6HzProfilingEnabled());
								    profilingEnableButton.setEnabled(true);
								}else{
								    profilingEnableButton.setEnabled(false);
								}
							}
							// Rechecked each pass, so the retrieve button follows the singleton's
							// configured state.
							if(loggerSchedule != null && loggerSchedule.isConfigured()){
								WidgetUtilities.activate(scheduleRetrieveButton);
							}else{					    
	                            WidgetUtilities.deactivate(scheduleRetrieveButton);
							}
							// Thresholding locks the start-now check box and the end controls, and
							// marks four composites with an explanatory tool tip. Each tool tip is
							// set only when it is null or differs ignoring case, so it is not
							// reset every second.
							if(instrument.isThresholdingEnabled()){
								WidgetUtilities.deactivate(startLoggingNowButton);
								WidgetUtilities.deactivate(endLoggingDate);
								WidgetUtilities.deactivate(endLoggingTime);
								WidgetUtilities.deactivate(endLoggingMaxButton);
								WidgetUtilities.deactivate(batteryEndLogButton);
								
								if((dateTimeComp.getToolTipText() == null)||(!dateTimeComp.getToolTipText().equalsIgnoreCase(DISABLED_SCHEDULE_DUE_TO_THRESHOLDING)))
								{
									dateTimeComp.setToolTipText(DISABLED_SCHEDULE_DUE_TO_THRESHOLDING);
								}								
								
	                            if((endTimeComp.getToolTipText() == null)||(!endTimeComp.getToolTipText().equalsIgnoreCase(DISABLED_SCHEDULE_DUE_TO_THRESHOLDING)))
	                            {
	                            	endTimeComp.setToolTipText(DISABLED_SCHEDULE_DUE_TO_THRESHOLDING);
	                            }
	                            
	                            if((mainComposite.getToolTipText() == null)||(!mainComposite.getToolTipText().equalsIgnoreCase(DISABLED_SCHEDULE_DUE_TO_THRESHOLDING)))
	                            {
	                            	mainComposite.setToolTipText(DISABLED_SCHEDULE_DUE_TO_THRESHOLDING);
	                            }
	                            
	                            if((samplingPeriodComposite.getToolTipText() == null)||(!samplingPeriodComposite.getToolTipText().equalsIgnoreCase(DISABLED_SCHEDULE_DUE_TO_THRESHOLDING)))
	                            {
	                            	samplingPeriodComposite.setToolTipText(DISABLED_SCHEDULE_DUE_TO_THRESHOLDING);
	                            }
	                            
	                            // First pass with thresholding: forces start-now on, ticks the
	                            // check box, and writes start as now and end as one year later;
	                            // later passes keep the start current through the branch near the
	                            // top.
	                            if(startTimeNow != true){
	                            	startTimeNow = true;
	                            	startLoggingNowButton.setSelection(true);
	                            	
	                            	instrument.suppressNotifications(true);
									LocalDateTime time = new LocalDateTime();
									instrument.setLoggingStartTime(time);
									updateLoggingStartDateTime();
									
									instrument.setLoggingEndTime(time.plusYears(1));
									updateLoggingEndDateTime();
									
									instrument.suppressNotifications(false);
									
									endLoggingMaxButton.setEnabled(false);
									batteryEndLogButton.setEnabled(false);
	                            }
	                            
	
							} else {
								WidgetUtilities.activate(startLoggingNowButton);
								WidgetUtilities.activate(endLoggingDate);
								WidgetUtilities.activate(endLoggingTime);
								WidgetUtilities.activate(endLoggingMaxButton);
								WidgetUtilities.activate(batteryEndLogButton);
								
								dateTimeComp.setToolTipText("");
								endTimeComp.setToolTipText("");								
								mainComposite.setToolTipText("");
								samplingPeriodComposite.setToolTipText("");
							}
						}											
					} catch (RBRInstrumentException e) {
						debugLogger.error(e.getMessage());
					}
			}
			}
		});
		// Runs right after queuing, before the runnable executes.
		instrument.suppressNotifications(false);
	}
	
	/**
	 * Only stops model notifications to this tab; the update thread ends through its own loop test
	 * on setupPage.runthreads and the display.
	 */
	public final void dispose() {
		instrument.removePropertyChangeListener(this);
	}

	/**
	 * Sets the instrument clock to the host's local time, then queues a clock refresh and new
	 * estimates. The start-now check box being enabled stands in for an editable instrument;
	 * periodicUpdate deactivates it in logging states and also under thresholding, so thresholding
	 * is tested separately. Clock write failures are logged as warnings with their severity.
	 */
	class SynchroniseLoggerTimeListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			try {
				if ((startLoggingNowButton.getEnabled() || instrument.isThresholdingEnabled()) && instrument != null){
					try {
						instrument.setTime(new LocalDateTime());
						updateInstrumentTime();
						setupPage.updateResourceEstimates();
					} catch (RBRInstrumentException e) {
						debugLogger.warn(e.getSeverity() + ":" + e.getMessage());
					}
				}
			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			}
		}
	}
		
	
	/**
	 * Checking locks the start widgets, sets start to now once and lets periodicUpdate keep it
	 * current; unchecking unlocks them and leaves the last written start on the instrument. Either
	 * way the page's revert button is enabled first.
	 */
	class StartLoggingNowListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			setupPage.enableRevertButton(true);
			try {				
				if (startLoggingNowButton.getSelection()) { //button now selected therefore lock UI 
					WidgetUtilities.deactivate(startLoggingDate);
					WidgetUtilities.deactivate(startLoggingTime);
					startTimeNow=true;
					instrument.setLoggingStartTime(new LocalDateTime());
					updateLoggingStartDateTime();
					setupPage.updateEnableButton();
				} else { //no longer selected therefore unlock UI
					startTimeNow=false;
					WidgetUtilities.activate(startLoggingDate);
					WidgetUtilities.activate(startLoggingTime);
				}
			} catch (RBRInstrumentException e) {
			}
		}
	}

	/**
	 * Restores the schedule copied in the constructor: widgets first (months minus one for SWT),
	 * then the instrument. Profiling is restored only where supported, with averaging turned off
	 * when profiling is restored. The sampling period is written unless a profiling schedule meets
	 * an instrument without 6 Hz profiling, in which case only the times come back, matching the
	 * button label set in createTabContent.
	 */
	private class RetrieveScheduleListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
		    debugLogger.info("We pressed the button for retrieving schedules");
                    // set the display
		    startLoggingDate.setDate(start.getYear(), start.getMonthOfYear()-1, start.getDayOfMonth());
		    startLoggingTime.setTime(start.getHourOfDay(), start.getMinuteOfHour(), start.getSecondOfMinute());
		    endLoggingDate.setDate(end.getYear(), end.getMonthOfYear()-1, end.getDayOfMonth());
		    endLoggingTime.setTime(end.getHourOfDay(), end.getMinuteOfHour(), end.getSecondOfMinute());
		 // set instrument values
	            try {
	                instrument.setLoggingStartTime(start);
	                instrument.setLoggingEndTime(end);
	                if(instrument.has6HzProfiling()){
	                    instrument.set6HzProfilingEnabled(isProfiling);
	            	    if(isProfiling){
	            	    	instrument.setAveragingEnabled(false);
	            	    }
	                }
	                if(instrument.has6HzProfiling() || !isProfiling){
	                	if(!instrument.hasWaves()){
	                		// Only instruments without waves have the period control to update.
	                		samplingPeriodControl.setSelection(samplePeriod);
	                	}
	                    instrument.setLoggingSamplingPeriod(samplePeriod);
	                }
	            } catch (RBRInstrumentException e1) {
	                debugLogger.error(e1.getMessage());
	            }
		    setupPage.updateResourceEstimates();
		    setupPage.enableRevertButton(true);		    
		}	
	} 
	
	
	 /**
	  * Sets the end so the schedule fills memory: start from the widgets plus sample count times
	  * sampling period. Samples = capacity / (channels × 3); with 8,000,000 bytes and 4 channels
	  * that is 666,666, and with a 1000 ms period the end lands 666,666,000 ms, about 7.7 days,
	  * after the start. The end is read back and compared only for logging, then shown and
	  * estimates refreshed.
	  */
	 class MaximiseScheduleLengthListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			
			//enable the revert button onscreen
			setupPage.enableRevertButton(true);
			
			//stops changes at the UI from propagating to hardware
			instrument.suppressNotifications(true);
			
			try {				
			 debugLogger.info("maximising length of schedule");
			 //read start date into calendar to convert to milliseconds since the epoch
			 Calendar cal = Calendar.getInstance();
			 cal.set(startLoggingDate.getYear(),startLoggingDate.getMonth(),startLoggingDate.getDay(),startLoggingTime.getHours(),startLoggingTime.getMinutes(),startLoggingTime.getSeconds());
			 Long startTime = cal.getTimeInMillis(); 
			 Long memCap = instrument.getMemoryCapacity().longValue();
			 Long nChannels = Long.valueOf(instrument.getInstrumentChannels().length);
			 Long numberSamples = memCap/(nChannels*3); //assuming 3 byte samples

			 Long durationMillisecs = Long.valueOf(0);
			 if (instrument.is6HzProfilingEnabled()) {
			     Long profilingSamplePeriod = new Long(1666);
			     // Profiling case: with 666,666 samples this gives 1666 × 666,666 / 10 =
			     // 111,066,555 ms, about 30.9 hours.
			     durationMillisecs= (profilingSamplePeriod*numberSamples)/10;
			}else{
				Long samplingPeriod;
				if (instrument.hasWaves()) {
					if(instrument.isWavesEnabled()){
						Integer burstSize = 3*instrument.getWavesWaveBurstLength();
						Integer headerLen = 24;
						// Wave case: each wave period costs (wave period / logging period) × 6
						// bytes plus 24 plus 3 per burst sample. With a 600,000 ms wave period,
						// 1000 ms logging and bursts of 1024, that is 3600 + 24 + 3072 = 6696
						// bytes, so 8,000,000 bytes hold 1194 periods, and the end is 1194 ×
						// 600,000 ms, about 8.3 days, after the start. Both divisions truncate.
						numberSamples= memCap/(instrument.getWavesWaveSamplingPeriod().getMillis()/instrument.getLoggingSamplingPeriod().getMillis() * 2 * 3 + headerLen + burstSize);
						samplingPeriod= instrument.getWavesWaveSamplingPeriod().getMillis(); 		
					}else{
						samplingPeriod = instrument.getLoggingSamplingPeriod().getMillis();
					}
				} else {
					// Without waves the period comes from the on-screen control rather than the
					// instrument.
					samplingPeriod = samplingPeriodControl.getTimeInMillis();
				}
				durationMillisecs = samplingPeriod*numberSamples;
			}
			 Long endTime = startTime + durationMillisecs;			 
			 LocalDateTime end = new LocalDateTime(endTime);
			 debugLogger.info("writing new end time: " + end);
			 instrument.setLoggingEndTime(end);
			 
			 // The result of this comparison is only logged; nothing else depends on it.
			 if(end.equals(instrument.getLoggingEndTime())){
			        debugLogger.info("end time was written correctly " + end + " vs. " + instrument.getLoggingEndTime());
			    } else {
			        debugLogger.error("end time did not store correctly " + end + " vs. " + instrument.getLoggingEndTime());
			    }
			 updateLoggingEndDateTime();
			 setupPage.updateResourceEstimates();
			 
			} catch (RBRInstrumentException e) {
			 //log the error message and continue...
			 debugLogger.warn(e.getSeverity() + ":" + e.getMessage());
			} 
			
			   
			// Reached after the catch as well, so suppression is lifted after a logged
			// RBRInstrumentException too.
			instrument.suppressNotifications(false);//lets changes propagate to hardware again
		}	
	} 
	
	/**
	 * Asks the model for the latest end the battery allows; a null answer returns without changing
	 * anything. After a write or a logged failure, the end widgets are refreshed from the
	 * instrument and estimates recomputed.
	 */
	protected class BatteryEndLogButtonListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent event) {
            try {
                Date endTime = instrument.maximizeLoggingEndTimeForBatteryUsage();
                if(endTime == null){
                	return;
                }
                LocalDateTime endDate = new LocalDateTime(endTime);
                instrument.setLoggingEndTime(endDate);
             } catch (RBRInstrumentException e) {
                debugLogger.warn(e.getSeverity() + ":" + e.getMessage());
            } 
            updateLoggingEndDateTime();
            setupPage.updateResourceEstimates();
         
        }
    }
	
	/**
	 * Writes the shortest sampling period the model's battery estimate allows, then refreshes the
	 * period control from the instrument and recomputes estimates, also after a logged failure.
	 */
	protected class BatterySamplingButtonListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent event) {
            try {
                Duration samplePeriod = instrument.minimizeSamplingPeriodForBatteryUsage();
                instrument.setLoggingSamplingPeriod(samplePeriod);
            } catch (RBRInstrumentException e) {
                debugLogger.warn(e.getSeverity() + ":" + e.getMessage());
            }
            updateLoggingSamplingPeriod();
            setupPage.updateResourceEstimates();
        }
    }	
	
	/**
	 * Checking sets the thresholding hysteresis to 6 samples before enabling 6 Hz profiling;
	 * unchecking sets it back to 1 before disabling. DateChangeListener also resets it to 1 when
	 * the sampling period is edited.
	 */
	class ProfilingListener extends SelectionAdapter{
        public void widgetSelected(SelectionEvent event) {
        	try {
				if(profilingEnableButton.getSelection()){
					//set the hysteresis on power switch
					debugLogger.info("Profiling enabled");
					instrument.setThresholdingHysteresisDurationInSamples(6);	
					//and set profiling
					instrument.set6HzProfilingEnabled(true);
				}else{
					debugLogger.info("Profiling disabled");					
					instrument.setThresholdingHysteresisDurationInSamples(1);	
					instrument.set6HzProfilingEnabled(false);
				}
			} catch (RBRInstrumentException e) {
			    debugLogger.error(e.getMessage());
			}
		}
	}
	
	   /**
     *  DateChangeListener writes edits of the start, end and sampling period widgets to the instrument. 
     */
	private class DateChangeListener extends SelectionAdapter {
		
		/**
		 * The widget this instance watches; one listener is built per widget, and the field's
		 * identity picks the branch below.
		 */
		private Control control;
		
		DateChangeListener(Control control) {
			this.control = control;
		}

		/**
		 * Rebuilds the whole start or end from both its date and time widgets, whichever one
		 * fired, adding one to the SWT month, so SWT month 0 becomes Joda month 1. A sampling
		 * period edit writes the period and resets the hysteresis to 1. Estimates are recomputed
		 * after any branch, and the finally block lifts suppression even when an instrument call
		 * fails.
		 */
		public void widgetSelected(SelectionEvent event) {
			
			setupPage.enableRevertButton(true);
			
			try {
				
				debugLogger.error("datechange listener");
				
				instrument.suppressNotifications(true);
				
				if (control.equals(startLoggingDate) || control.equals(startLoggingTime)) {
					
					debugLogger.error("responding to start");
					LocalDateTime start = new LocalDateTime(
							startLoggingDate.getYear(), 
							startLoggingDate.getMonth()+1, 
							startLoggingDate.getDay(), 
							startLoggingTime.getHours(), 
							startLoggingTime.getMinutes(), 
							startLoggingTime.getSeconds());
					instrument.setLoggingStartTime(start);
				} 
				else if (control.equals(endLoggingDate) || control.equals(endLoggingTime)) {
					
					debugLogger.error("responding to end");
					debugLogger.error("month: " + endLoggingDate.getMonth());
					LocalDateTime end = new LocalDateTime(
							endLoggingDate.getYear(), 
							endLoggingDate.getMonth()+1, 
							endLoggingDate.getDay(), 
							endLoggingTime.getHours(), 
							endLoggingTime.getMinutes(), 
							endLoggingTime.getSeconds());
					instrument.setLoggingEndTime(end);
				} 
				else if (control.equals(samplingPeriodControl)) {
					
					debugLogger.error("responding to sampP");
					Duration samplingPeriod = samplingPeriodControl.getSelection();
					debugLogger.error("****************" + samplingPeriod);
					{
						instrument.setLoggingSamplingPeriod(samplingPeriod);
						instrument.setThresholdingHysteresisDurationInSamples(1);
					}
				}
				
				setupPage.updateResourceEstimates();
			} catch (RBRInstrumentException e) {
				// log the error message and continue...
				debugLogger.warn(e.getSeverity() + ":" + e.getMessage());
			} finally {
				instrument.suppressNotifications(false);
			}
		}
	}
	
	/**
	 * Polls once a second while the setup page allows threads and the display exists, calling
	 * periodicUpdate only while refreshing is allowed. An interrupt is logged and the loop
	 * continues, so only the loop test ends the thread.
	 */
	class MainUpdateThread extends Thread{
		
		public void run() {
		    
			while((setupPage.runthreads) && (!display.isDisposed())){
			    if(setupPage.refreshvalues && instrument != null){
					periodicUpdate();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					debugLogger.error(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Clears start-now and its check box, then reloads start, end and sampling period from the
	 * instrument; it needs createTabContent to have built the check box.
	 */
	public void revert() {
		
		startTimeNow=false;
		startLoggingNowButton.setSelection(false);
		updateScheduleUI();
	}
	
	/**
	 * Spreads the memory's sample count over the chosen start-to-end span, clamps the result, and
	 * rounds up to whole seconds. A 30-day span of 2,592,000,000 ms over 666,666 samples gives
	 * 3888 ms, which rounds up to 4 s; a 7-day span gives 907 ms, which a 1 s minimum raises to
	 * 1000 ms. An end before the start gives a negative period, which the minimum also replaces.
	 */
	class MinimiseSamplingPeriodListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent event) {
                
        	//enable the revert button onscreen
        	setupPage.enableRevertButton(true);
        
            try {               
             debugLogger.error("minimising sampling period");
             
             //read start data into calendar to convert to milliseconds since the epoch
             Calendar cal = Calendar.getInstance();
             cal.set(startLoggingDate.getYear(),startLoggingDate.getMonth(),startLoggingDate.getDay(),startLoggingTime.getHours(),startLoggingTime.getMinutes(),startLoggingTime.getSeconds());
             Long startTime = cal.getTimeInMillis(); 
             
             //read end data into calendar to convert to milliseconds since the epoch
             cal.clear();
             cal.set(endLoggingDate.getYear(),endLoggingDate.getMonth(),endLoggingDate.getDay(),endLoggingTime.getHours(),endLoggingTime.getMinutes(),endLoggingTime.getSeconds());
             Long endTime = cal.getTimeInMillis(); 
             
             Long memCap = instrument.getMemoryCapacity().longValue();
             Long nChannels = Long.valueOf(instrument.getInstrumentChannels().length);
             Long numberSamples = memCap/(nChannels*3); //assuming 3 byte length
             
             Long samplingPeriod = (endTime - startTime)/numberSamples;
             // The minimum is scaled by 1000 to compare against the millisecond period.
             Integer minSamplePeriod = 1000*instrument.getMinimumIntegerSamplingPeriod();
             if(samplingPeriod < minSamplePeriod.intValue()){
            	 samplingPeriod = minSamplePeriod.longValue();
             }else if(samplingPeriod > 24*3600*1000){//too long is more than 24hours
            	 samplingPeriod = 24*3600*1000L;
             }
             
             // Rounds up: 3888 ms gives 3 whole seconds, and since 3000 < 3888 the count becomes
             // 4.
             int wholeSeconds = (int) (samplingPeriod / 1000);
             if (wholeSeconds * 1000 < samplingPeriod)
             {
            	 wholeSeconds++;
             }
             // Period(hours, minutes, seconds, millis) holding only seconds; toStandardDuration
             // turns, say, 120 seconds into a 120,000 ms Duration without normalising into minutes
             // first.
             Period period = new Period(0,0,wholeSeconds,0);
             instrument.setLoggingSamplingPeriod(period.toStandardDuration());
             updateLoggingSamplingPeriod();
             setupPage.updateResourceEstimates();
             
            } catch (RBRInstrumentException e) {
             //log the error message and continue...
             debugLogger.warn(e.getSeverity() + ":" + e.getMessage());
            } 
        }
    }
	
}
