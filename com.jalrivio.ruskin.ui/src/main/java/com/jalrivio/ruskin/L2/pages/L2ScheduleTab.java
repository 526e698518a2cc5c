/*
 * Builds and keeps current an SWT tab that shows a logger's state and clock and lets the user edit
 * its logging start and end times and sampling mode, writing each edit straight into the
 * ClientL2Model. The constructor starts a background thread that calls periodicUpdate about once a
 * second; because that runs off the UI thread, widget work is posted through Display.asyncExec and
 * first checks that mainComposite exists and is not disposed. fillTab must be called on the UI
 * thread to build the widgets, after which model property changes of type USER_CHANGE and the
 * selection listeners drive the same update methods. setupMeasurementSpeedControls swaps between
 * an inline continuous-sampling editor and a hint label pointing to a separate sampling tab that
 * the setup page creates or disposes. Resource estimates on the setup page are recomputed after
 * most changes.
 */
package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.common.SubSecondPeriod;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.core.logger.AbstractLoggerModel;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.instrument.LoggerSchedule;
import com.jalrivio.ruskin.ui.Activator;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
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
 * Schedule tab of the L2 setup page: logger clock, logging start and end time and sampling regime.
 *
 */
public class L2ScheduleTab implements IPropertyChangeListener
{

    /**
     * Created on the display of the constructing thread, so the tab must be constructed on the UI
     * thread; unlike the system colours returned by stateColor, this colour is owned here and
     * released in dispose.
     */
    protected final Color ORANGE = new Color(Display.getCurrent(), RGBConstants.ORANGE);

    TabFolder folder;

    /**
     * Boxed SWT style bits, passed unchanged to the tab item and to every composite this class
     * creates.
     */
    Integer style;

    ClientL2Model instrument;

    L2SetupPage setupPage;

    /**
     * Captured at construction; the update thread uses it both to post work with asyncExec and to
     * decide when to stop looping.
     */
    protected Display display = Display.getCurrent();

    /**
     * Started in the constructor; see MainUpdateThread for the condition that ends its loop.
     */
    private MainUpdateThread mainUpdateThread;

    private Logger debugLogger = Log4JLogger.getClientLogger();

    static final String simpletimeformat = "hh:mm:ss"; //$NON-NLS-1$

    /**
     * Day, abbreviated month name and four-digit year, then 24-hour time; used to print the logger
     * clock label.
     */
    static final String simpledateformat = "dd/MMM/yyyy   HH:mm:ss"; //$NON-NLS-1$

    final DateTimeFormatter datetimeformatter = DateTimeFormat.forPattern(simpledateformat);

    final DateTimeFormatter timeformatter = DateTimeFormat.forPattern(simpletimeformat);

    /**
     * Prints a Joda Period as two-digit hours, minutes and seconds joined by colons, printing zero
     * fields too, so 1 hour 5 minutes 3 seconds prints as 01:05:03.
     */
    final PeriodFormatter periodtimeformatter = new PeriodFormatterBuilder()
            .printZeroAlways().minimumPrintedDigits(2).appendHours()
            .appendSeparator(":").appendMinutes().appendSeparator(":")//$NON-NLS-2$ //$NON-NLS-3$
            .appendSeconds().toFormatter();

    // messages for interface
    private static final String END_OF_LOGGING = Messages.InstrumentSchedulePage_END_OF_LOGGING;
    
    private static final String START_OF_LOGGING = Messages.InstrumentSchedulePage_START_OF_LOGGING;
    
    private static final String SCHEDULE_TAB_TITLE = Messages.L2ScheduleTab_SCHEDULE_TAB_TITLE;


    private static final String SAMPLING_REGIME_LABEL = Messages.L2ScheduleTab_SAMPLING_REGIME_LABEL;
    
    private static final String SET_MAXIMUM_LOGGING_DURATION = Messages.InstrumentSchedulePage_MAXIMISE_LOGGING_DURATION_TOOL_TIP;
    
    private static final String SET_START_LOGGING_TIME_TO_NOW = Messages.InstrumentSchedulePage_START_IMMEDIATELY_TOOL_TIP;
    
    private static final String IMMEDIATELY = Messages.InstrumentSchedulePage_START_IMMEDIATELY_CHECK_BOX;
    
    private static final String RETRIEVE_DEPLOYMENT_SCHEDULE = Messages.InstrumentSchedulePage_RETRIEVE_DEPLOYMENT_SCHEDULE;
    
    private static final String RETRIEVE_DEPLOYMENT_SCHEDULE_TOOL_TIP = Messages.InstrumentSchedulePage_RETRIEVE_DEPLOYMENT_SCHEDULE_TOOL_TIP;
    
    private static final String LOGGER_STATUS = Messages.InstrumentSchedulePage_LOGGER_STATUS_LABEL;
 
    private static final String SYNCH_TO_PC = Messages.InstrumentSchedulePage_SYNC_CLOCK_BUTTON;
    
    private static final String SET_LOGGER_TIME_TO_HOST_TIME = Messages.InstrumentSchedulePage_SYNC_CLOCK_TOOL_TIP;
    
    private static final String LOGGER_CLOCK_LABEL = Messages.InstrumentSchedulePage_LOGGER_CLOCK_LABEL;
    

    private static String AVERAGE_SAMPLING_TAB_LABEL = Messages.L2ScheduleTab_AVERAGE_SAMPLING_TAB_LABEL;
    
    private static String BURST_SAMPLING_TAB_LABEL = Messages.L2ScheduleTab_BURST_SAMPLING_TAB_LABEL;
    
    private static String TIDE_SAMPLING_TAB_LABEL = Messages.L2ScheduleTab_TIDE_SAMPLING_TAB_LABEL;
    
    private static String WAVE_SAMPLING_TAB_LABEL = Messages.L2ScheduleTab_WAVE_SAMPLING_TAB_LABEL;

    private static String CONTINUOUS_SAMPLING_RADIO_LABEL = Messages.L2ScheduleTab_CONTINUOUS_SAMPLING_RADIO_LABEL;
 
    private static String AVERAGE_SAMPLING_RADIO_LABEL = Messages.L2ScheduleTab_AVERAGE_SAMPLING_RADIO_LABEL;
    
    private static String BURST_SAMPLING_RADIO_LABEL = Messages.L2ScheduleTab_BURST_SAMPLING_RADIO_LABEL;
    
    private static String TIDE_SAMPLING_RADIO_LABEL = Messages.L2ScheduleTab_TIDE_SAMPLING_RADIO_LABEL;
    
    private static String WAVE_SAMPLING_RADIO_LABEL = Messages.L2ScheduleTab_WAVE_SAMPLING_RADIO_LABEL;
    
    private static String SET_MAXIMUM_SAMPLING_SPEED = Messages.InstrumentSchedulePage_MAXIMIZE_SAMPLING_SPEED_TOOL_TIP;

    private static String SAMPLING_SPEED_GROUP_LABEL = Messages.ContinuousSamplingComposite_SAMPLING_SPEED_GROUP_LABEL;

    private static String MEASUREMENT_SPEED_TAB_LABEL = Messages.L2ScheduleTab_MEASUREMENT_SPEED_TAB_LABEL; 
    
    // widgets

    protected Label loggerTimeLabel;
 
    /**
     * Shows the logger clock; rewritten by updateInstrumentTime on every periodic pass.
     */
    protected Label loggerTime;
    
    protected Button loggerTimeNowButton;
    
    protected Label startLoggingLabel;
    
    protected DateTime startLoggingDate;
    
    protected DateTime startLoggingTime;
    
    protected Button startLoggingNowButton;
    
    protected Label endLoggingLabel;
   
    protected DateTime endLoggingDate;
    
    protected DateTime endLoggingTime;
    
    protected Button endLoggingMaxButton;

    /**
     * Sets the end time from the battery estimate; see BatteryEndLogButtonListener.
     */
    protected Button batteryEndLogButton;

    protected Label samplingPeriodLabel;

    protected Label batteryUsageLabel;
    
    protected Label loggerStatusLabel;
    
    protected Label loggerStatus;

    // containers
    private Composite endTimeComp;

    private Composite dateTimeComp;

    private Composite mainComposite;

    private Composite samplingPeriodComposite;

    /**
     * Mirrors the Immediately check box; while true and the schedule is editable, each periodic
     * pass moves the logging start to the current local time. It is null until the constructor
     * assigns false after starting the thread, but the thread's first posted updates return early
     * because mainComposite is still null.
     */
    private Boolean startTimeNow;

    /**
     * The schedule singleton is read only by the field initialisers that follow.
     */
    private LoggerSchedule loggerSchedule = LoggerSchedule.getSingleton();

    /**
     * start, end, samplePeriod and isProfiling are read once when this object is created and are
     * not reassigned in this class; RetrieveScheduleListener writes start and end back into the
     * widgets and the model.
     */
    protected LocalDateTime start = loggerSchedule.getStartTime();

    protected LocalDateTime end = loggerSchedule.getEndTime();

    protected Duration samplePeriod = loggerSchedule.getSamplePeriod();

    protected Boolean isProfiling = loggerSchedule.isProfiling();

    private SamplingTypeListener samplingTypeListener = new SamplingTypeListener();

    /**
     * True when the tab was built while the logger was PENDING or LOGGING; it disables the
     * schedule controls at creation, after which periodicUpdate takes over enabling and disabling
     * them.
     */
    protected Boolean createPageWhileLogging;

    /**
     * The continuous radio always exists; of the other four radios only one pair is created, tide
     * and wave when the instrument has waves or tides, else average and burst, so each use of them
     * repeats that hasWaves() || hasTides() test to pick the pair that is not null.
     */
    private Button continuousSamplingButton;

    private Button averageSamplingButton;

    private Button burstSamplingButton;

    private Button tideSamplingButton;

    private Button waveSamplingButton;

    /**
     * Inside continuousSamplingComposite this editor and useSamplingTabLabel take turns;
     * setupMeasurementSpeedControls disposes one and nulls its field before creating the other.
     */
    private SimplifiedContinuousSamplingComposite simplifiedContinuousSamplingComposite;

    private Button samplingMinButton;

    private Button batterySamplingButton;

    /**
     * Caption of the sampling speed row.
     */
    private Label samplingRegime;

    private Composite continuousSamplingComposite;

    private Label useSamplingTabLabel;

    /**
     * Holds the battery and memory sampling buttons; shown only while continuous sampling is
     * enabled.
     */
    private Composite MinMaxComp;

    /**
     * Creates the schedule tab and starts its periodic update thread.
     * 
     * @param setupPage the owning setup page
     * @param instrument the instrument model
     * @param folder TabFolder
     * @param style SWT style for the created widgets
     */
    public L2ScheduleTab(L2SetupPage setupPage, ClientL2Model instrument,
            TabFolder folder, int style)
    {
        super();
        this.folder = folder;
        this.style = style;
        this.instrument = instrument;
        this.setupPage = setupPage;
        // The thread starts before fillTab builds any widgets; its posted updates return early
        // until mainComposite exists.
        this.mainUpdateThread = new MainUpdateThread();
        this.mainUpdateThread.start();
        this.startTimeNow = false;
    }

    /**
     * Creates the tab item and its content area
     */

    public void fillTab()
    {
        // Both the item and its content composite are children of the folder, as SWT requires for
        // a control passed to TabItem.setControl.
        TabItem tabItem = new TabItem(this.folder, style);

        tabItem.setText(SCHEDULE_TAB_TITLE);

        Composite tabComposite = new Composite(this.folder, style);
        
        GridData gridData = new GridData();
        
        GridLayout gridLayout = new GridLayout();
        
        gridLayout.marginHeight = 0;
        gridLayout.marginTop = 5;
        gridLayout.marginBottom = 0;
        gridLayout.verticalSpacing = 0;

        gridLayout.numColumns = 1;

        tabComposite.setLayoutData(gridData);
        tabComposite.setLayout(gridLayout);

        tabItem.setControl(tabComposite);

        // Builds every row into tabComposite; pack then sizes the composite to that content.
        createTabContent(tabComposite);
        
        tabComposite.pack();
    }

	/**
     * Creates the Schedule tab contents.
     * 
     * @param parent
     *            composite
     */
    public void createTabContent(Composite parent)
    {
        try {
            // The state is read once here for the initial display; later changes are shown by
            // periodicUpdate.
            L2State state = this.setupPage.getInstrumentState();

            if (state == L2State.PENDING || state == L2State.LOGGING)
            {
                createPageWhileLogging = true;
            }
            else
            {
                createPageWhileLogging = false;
            }
            // Three columns: a caption, the value or editor, and an action control; each row below
            // adds three children, or one child spanning all three, so the rows stay aligned.
            this.mainComposite = new Composite(parent, style);
            GridLayout gridlayout = new GridLayout(); 
            
            gridlayout.numColumns = 3;
            
            gridlayout.makeColumnsEqualWidth = false;
            
            gridlayout.verticalSpacing = 0;
            
            gridlayout.marginHeight = 0;
         
            gridlayout.marginBottom = 0;

            mainComposite.setLayout(gridlayout);
            
            GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
            
            this.mainComposite.setLayoutData(gridData);
            
            
            this.mainComposite.setBackground(null);
           

            // state
            this.loggerStatusLabel = new Label (mainComposite, SWT.NONE); 
            
            this.loggerStatusLabel.setText(LOGGER_STATUS);
           
            this.loggerStatusLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            this.loggerStatus = new Label(mainComposite, SWT.BORDER);

            GridData loggerData = new GridData();
            // When Platform.getOS() contains "win", the status label gets a narrower width hint
            // than on other systems.
            if (Platform.getOS().contains("win")) {
           
	            loggerData.widthHint = 190; 
	        } else {
	            loggerData.widthHint = 220; 
	        } 
            loggerStatus.setLayoutData(loggerData);
            
            // The leading space pads the text inside the bordered label, and the background colour
            // comes from stateColor.
            loggerStatus.setText(" " + state.getMessage());
            loggerStatus.setBackground(stateColor(state));

            // empty label
           new Label (mainComposite, SWT.NONE); 
           
            // Create the clock label
            this.loggerTimeLabel = new Label(mainComposite, SWT.NONE);
            
            this.loggerTimeLabel.setText(LOGGER_CLOCK_LABEL);
            
            this.loggerTimeLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
           
            this.loggerTime = new Label(mainComposite, SWT.NONE);
            this.loggerTime.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            // If reading the clock fails the error is logged and the label stays blank until a
            // later periodic update succeeds.
            try {
                this.loggerTime.setText(this.datetimeformatter.print(this.instrument.getTime()));
            } catch (RBRInstrumentException e) {
                this.debugLogger.error(e.getMessage());
            }

            this.loggerTimeNowButton = new Button(mainComposite, SWT.NONE);

            this.loggerTimeNowButton.setText(SYNCH_TO_PC); 
            
            this.loggerTimeNowButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP,
                    false, false));
            
            this.loggerTimeNowButton.setToolTipText(SET_LOGGER_TIME_TO_HOST_TIME);
           
            this.loggerTimeNowButton.addSelectionListener(new SynchroniseLoggerTimeListener());

            // Clock sync is enabled only when the page was built outside PENDING and LOGGING.
            if (this.createPageWhileLogging == false)
            {
                this.loggerTimeNowButton.setEnabled(true);
            }
            else
            {
                this.loggerTimeNowButton.setEnabled(false);
            }

            // separator
            Composite sepcomp = new Composite(mainComposite, style);

            GridLayout sepgridlayout = new GridLayout();
            
            sepgridlayout.numColumns = 1;
            
            sepgridlayout.makeColumnsEqualWidth = false;
            
            sepgridlayout.verticalSpacing = 0;
            
            sepgridlayout.marginHeight = 5;
           
            sepcomp.setLayout(sepgridlayout);
           
            // The separator row spans all three columns of mainComposite.
            sepcomp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
             
            Control sep = setupPage.getFormToolkit().createSeparator(sepcomp, SWT.HORIZONTAL);
           
            sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            // start logging
            this.startLoggingLabel = new Label(this.mainComposite, SWT.NONE);
            this.startLoggingLabel.setText(START_OF_LOGGING);
            this.startLoggingLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            this.startLoggingLabel.setBackground(null);
            
            // Holds the start date and time pickers side by side in two columns.
            this.dateTimeComp = new Composite(this.mainComposite, style);
            this.dateTimeComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
            GridLayout dateTimeCompLayout = new GridLayout(2, false);
            dateTimeCompLayout.marginHeight = 0;
            this.dateTimeComp.setLayout(dateTimeCompLayout);
           
            this.startLoggingDate = new DateTime(dateTimeComp,  SWT.DROP_DOWN | SWT.DATE | SWT.BORDER);
            this.startLoggingDate.setLayoutData(new GridData());
           
            this.startLoggingTime = new DateTime(dateTimeComp,  SWT.TIME | SWT.LONG);
 
            // When the page was built during PENDING or LOGGING, the start pickers and the
            // Immediately check box are read-only.
            this.startLoggingDate.setEnabled(!createPageWhileLogging);
            this.startLoggingTime.setEnabled(!createPageWhileLogging);

            
            Composite nowbutcomp = new Composite(mainComposite, style);
            nowbutcomp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
            GridLayout nowbutcompLayout = new GridLayout(1, false);
            nowbutcompLayout.marginHeight = 0;
            nowbutcomp.setLayout(nowbutcompLayout);
            this.startLoggingNowButton = new Button(nowbutcomp, SWT.CHECK);
            this.startLoggingNowButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            this.startLoggingNowButton.setText(IMMEDIATELY);
            this.startLoggingNowButton.setToolTipText(SET_START_LOGGING_TIME_TO_NOW);
            // StartLoggingNowListener keeps startTimeNow in step with this check box.
            this.startLoggingNowButton.addSelectionListener(new StartLoggingNowListener());
           
            this.startLoggingNowButton.setEnabled(!createPageWhileLogging);
   
        
            // end logging data
            this.endLoggingLabel = new Label(this.mainComposite, SWT.NONE);
            this.endLoggingLabel.setText(END_OF_LOGGING);
            this.endLoggingLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            this.endTimeComp = new Composite(this.mainComposite, style);
            this.endTimeComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
            GridLayout g = new GridLayout(2, false);
            g.verticalSpacing = 0;
            g.marginHeight = 0;
            this.endTimeComp.setLayout(g);
            this.endLoggingDate = new DateTime(endTimeComp,  SWT.DROP_DOWN | SWT.BORDER | SWT.DATE );
            this.endLoggingTime = new DateTime(endTimeComp, SWT.LONG | SWT.TIME );
            
            this.endLoggingDate.setEnabled(!createPageWhileLogging); 
            this.endLoggingTime.setEnabled(!createPageWhileLogging); 

            
            // Two equal columns: a battery-based and a memory-based button for the end time.
            Composite batterybuttonComp = new Composite(this.mainComposite, style);
            batterybuttonComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
            GridLayout batteryGrid = new GridLayout(2, true);
            batteryGrid.marginHeight = 0;
            batterybuttonComp.setLayout(batteryGrid);
            
            
            this.batteryEndLogButton = new Button(batterybuttonComp, SWT.NONE);
            
            this.batteryEndLogButton.setImage(Activator.getDefault().getImageRegistry().get("icons/duracell.png")); //$NON-NLS-1$ ;
            this.batteryEndLogButton.setToolTipText(SET_MAXIMUM_LOGGING_DURATION+" "+Messages.L2ScheduleTab_BATTERY_CAPACITY);
            this.batteryEndLogButton.setEnabled(!createPageWhileLogging);
            this.batteryEndLogButton.addSelectionListener(new BatteryEndLogButtonListener());

            // Sets the end time to when memory fills; see MaximiseScheduleLengthListener.
            this.endLoggingMaxButton = new Button(batterybuttonComp, SWT.NONE);
            
            this.endLoggingMaxButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP,
                    false, false));
            this.endLoggingMaxButton.setImage(Activator.getDefault().getImageRegistry().get("icons/hardware_chip_16.png"));//$NON-NLS-1$ ;
            this.endLoggingMaxButton.setToolTipText(SET_MAXIMUM_LOGGING_DURATION+" "+Messages.L2ScheduleTab_MEMORY_CAPACITY);
            this.endLoggingMaxButton.addSelectionListener(new MaximiseScheduleLengthListener());
            this.endLoggingMaxButton.setEnabled(!createPageWhileLogging);
            
            
            
            // sampling period
            this.samplingPeriodLabel = new Label(mainComposite, SWT.NONE);
            this.samplingPeriodLabel.setText(SAMPLING_REGIME_LABEL);
            this.samplingPeriodLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
           
            // make a composite for the sampling mode radio buttons
            this.samplingPeriodComposite = new Composite(this.mainComposite, style);
            
            GridData composite = new GridData(SWT.FILL, SWT.FILL, false,
                    false);
            this.samplingPeriodComposite.setLayoutData(composite);
            
            GridLayout samplingCompositeLayout = new GridLayout();
            samplingCompositeLayout.numColumns = 3;
            samplingCompositeLayout.makeColumnsEqualWidth = false;
            samplingCompositeLayout.verticalSpacing = 0;
            samplingCompositeLayout.marginHeight = 0;

            this.samplingPeriodComposite.setLayout(samplingCompositeLayout);

            // Continuous starts selected; the queued work from updateScheduleUI then sets the
            // radios from the model.
            this.continuousSamplingButton = new Button(this.samplingPeriodComposite, SWT.RADIO);
            this.continuousSamplingButton.setText(CONTINUOUS_SAMPLING_RADIO_LABEL);
            this.continuousSamplingButton.setSelection(true);
            this.continuousSamplingButton.addSelectionListener(this.samplingTypeListener);
            
            // Which radio pair is built is fixed here; later code must use the same test to reach
            // the pair that exists.
            if (instrument.hasWaves() || instrument.hasTides())
            {
                this.tideSamplingButton = new Button(this.samplingPeriodComposite, SWT.RADIO);
                this.tideSamplingButton.setText(TIDE_SAMPLING_RADIO_LABEL);
                this.tideSamplingButton.addSelectionListener(this.samplingTypeListener);
                
                this.waveSamplingButton = new Button(this.samplingPeriodComposite, SWT.RADIO);
                this.waveSamplingButton.setText(WAVE_SAMPLING_RADIO_LABEL);
                this.waveSamplingButton.addSelectionListener(this.samplingTypeListener);
            }
            else
            {
                this.averageSamplingButton = new Button(this.samplingPeriodComposite, SWT.RADIO);
                this.averageSamplingButton.setText(AVERAGE_SAMPLING_RADIO_LABEL);
                this.averageSamplingButton.addSelectionListener(this.samplingTypeListener);

                this.burstSamplingButton = new Button(this.samplingPeriodComposite, SWT.RADIO);
                this.burstSamplingButton.setText(BURST_SAMPLING_RADIO_LABEL);
                this.burstSamplingButton.addSelectionListener(this.samplingTypeListener);
            }

            // Called before the speed row exists; this works because the refreshes are queued with
            // asyncExec and, when this runs on the UI thread, execute only after createTabContent
            // returns, by which time continuousSamplingComposite and MinMaxComp are in place.
            updateScheduleUI();

            // Fills the third column of the sampling-mode row.
            new Label(this.mainComposite, SWT.NONE);
            
            this.samplingRegime  = new Label(mainComposite, SWT.NONE);
            this.samplingRegime.setText(SAMPLING_SPEED_GROUP_LABEL);
            GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
            this.samplingRegime.setLayoutData(data);

         
            this.continuousSamplingComposite = new Composite(this.mainComposite, style);
            GridLayout sgridlayout = new GridLayout();
           
            sgridlayout.numColumns = 1;
           
            sgridlayout.makeColumnsEqualWidth = false;
           
            sgridlayout.verticalSpacing = 0;
          
            sgridlayout.marginHeight = 0;
         
            sgridlayout.marginWidth = 0;
          
            this.continuousSamplingComposite.setLayout(sgridlayout);
           
            GridData sgridData = new GridData(SWT.FILL, SWT.FILL, false ,true);
        
            this.continuousSamplingComposite.setLayoutData(sgridData);
            
            this.continuousSamplingComposite.setBackground(null);

            // Initial content of the speed area: the inline editor in continuous mode, otherwise
            // an orange hint naming the tides tab if tides are enabled and the waves tab in every
            // other case; setupMeasurementSpeedControls later rewrites this hint for averaging and
            // burst modes as well.
            if (instrument.isContinuousSamlingEnabled())
            {
                this.simplifiedContinuousSamplingComposite = 
                    new SimplifiedContinuousSamplingComposite(this.continuousSamplingComposite, style, this.instrument, this.setupPage);
            }
            else
            {
                this.useSamplingTabLabel = new Label(this.continuousSamplingComposite, SWT.NONE);
                GridData labelData = new GridData(SWT.CENTER, SWT.CENTER, false, true);
                this.useSamplingTabLabel.setLayoutData(labelData);
                this.useSamplingTabLabel.setForeground(ORANGE);
                
                if (instrument.isTidesEnabled())
                {
                    this.useSamplingTabLabel.setText("Set from the "+TIDE_SAMPLING_TAB_LABEL+" tab");

                }
                else 
                {
                    this.useSamplingTabLabel.setText("Set from the "+WAVE_SAMPLING_TAB_LABEL+" tab");

                }
            }
            // Occupies the third column of the speed row.
            this.MinMaxComp = new Composite(this.mainComposite, style);
            this.MinMaxComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
            GridLayout minMaxLayout = new GridLayout(2, true);
            minMaxLayout.marginHeight = 0;
            this.MinMaxComp.setLayout(minMaxLayout);

            this.batterySamplingButton = new Button(MinMaxComp, SWT.NONE);
            this.batterySamplingButton.setImage
            	(Activator.getDefault().getImageRegistry().get("icons/duracell.png"));//$NON-NLS-1$
            this.batterySamplingButton.setToolTipText(SET_MAXIMUM_SAMPLING_SPEED+" "+Messages.L2ScheduleTab_BATTERY_CAPACITY);// $NON-NLS-1$
            this.batterySamplingButton.addSelectionListener(new BatterySamplingButtonListener());
            // These buttons act on the continuous editor, so at creation they are enabled, and
            // their composite visible, only in continuous mode.
            this.batterySamplingButton.setEnabled(this.instrument.isContinuousSamlingEnabled());

            this.samplingMinButton = new Button(MinMaxComp, SWT.NONE);
            
            this.samplingMinButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
                    false, false));
            
            this.samplingMinButton.setImage(Activator.getDefault().getImageRegistry().get("icons/hardware_chip_16.png"));// $NON-NLS-1$ ;
            this.samplingMinButton.setToolTipText(SET_MAXIMUM_SAMPLING_SPEED+" "+Messages.L2ScheduleTab_MEMORY_CAPACITY);// $NON-NLS-1$
            this.samplingMinButton.addSelectionListener(new MinimiseSamplingPeriodListener());
            this.samplingMinButton.setEnabled(this.instrument.isContinuousSamlingEnabled());
            
            this.MinMaxComp.setVisible(this.instrument.isContinuousSamlingEnabled());

            // Each picker gets its own DateChangeListener, which uses the widget it holds to tell
            // start edits from end edits.
            this.startLoggingDate.addSelectionListener(new DateChangeListener(startLoggingDate));
            this.startLoggingTime.addSelectionListener(new DateChangeListener(startLoggingTime));

            this.endLoggingDate.addSelectionListener(new DateChangeListener(endLoggingDate));
            this.endLoggingTime.addSelectionListener(new DateChangeListener(endLoggingTime));
            
            
            // From here model property changes reach propertyChange; dispose removes the
            // registration.
            this.instrument.addPropertyChangeListener(this);

        } catch (RBRInstrumentException e) {
            this.debugLogger.error(e.getMessage());
        } catch (IllegalArgumentException e) {
            this.debugLogger.error(e.getMessage());
        }
    }

    /**
     * Green only for LOGGING; yellow for DISABLED, PENDING, FINISHED, STOPPED and ERASING; red for
     * MEMFULL, ERROR and any other state. These are display system colours, so they are not
     * disposed here.
     */
    private Color stateColor(L2State state)
    {
        Color color;

        if (state == L2State.DISABLED)
        {
            color = Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
        }
        else if (state == L2State.PENDING)
        {
            color = Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
        }
        else if (state == L2State.LOGGING)
        {
            color = Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
        }
        else if (state == L2State.FINISHED)
        {
            color = Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
        }
        else if (state == L2State.STOPPED)
        {
            color = Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
        }
        else if (state == L2State.MEMFULL)
        {
            color = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
        }
        else if (state == L2State.ERASING)
        {
            color = Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
        }
        else if (state == L2State.ERROR)
        {
            color = Display.getCurrent().getSystemColor(SWT.COLOR_RED);

        }
        else
        {
            color = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
        }

        return color;
    }

	/**
	 * Reads the logger clock on the UI thread through asyncExec and prints it with
	 * datetimeformatter; failures are only logged, and nothing is done once mainComposite is
	 * disposed.
	 */
	protected void updateInstrumentTime()
	{
        this.display.asyncExec(new Runnable() {
            public void run()
            {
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
	 * Copies the model's logging start into the two start pickers on the UI thread. SWT months run
	 * 0 to 11 while Joda months run 1 to 12, hence the minus one: Joda month 12 becomes SWT month
	 * 11.
	 */
	protected void updateLoggingStartDateTime() {
        this.display.asyncExec(new Runnable() {
            public void run()
            {
                if (mainComposite != null && !mainComposite.isDisposed()) {
                    org.joda.time.DateTime d1 = instrument.getLoggingStartTime().toDateTime();
					startLoggingDate.setDate(d1.getYear(), d1.getMonthOfYear()-1, d1.getDayOfMonth());
					startLoggingTime.setHours(d1.getHourOfDay());
					startLoggingTime.setMinutes(d1.getMinuteOfHour());
					startLoggingTime.setSeconds(d1.getSecondOfMinute());
                }

            }
        });
	}

	/**
	 * Same as the start refresh, for the end pickers.
	 */
	protected void updateLoggingEndDateTime() {
        this.display.asyncExec(new Runnable() {
            public void run()
            {
            	if (mainComposite != null && !mainComposite.isDisposed())
            	{
					org.joda.time.DateTime d2 = instrument.getLoggingEndTime().toDateTime();
					endLoggingDate.setDate(d2.getYear(), d2.getMonthOfYear()-1, d2.getDayOfMonth());
					endLoggingTime.setHours(d2.getHourOfDay());
					endLoggingTime.setMinutes(d2.getMinuteOfHour());
					endLoggingTime.setSeconds(d2.getSecondOfMinute());
            	}
            }
        });
	}

	/**
	 * Brings the mode radios in line with the model. Calling setSelection on an SWT radio does not
	 * clear its siblings, so the continuous radio is set explicitly, true only when neither radio
	 * of the existing pair ended up selected.
	 */
	protected void updateLoggingSamplingPeriod() {
        this.display.asyncExec(new Runnable() {
            public void run()
            {
            	if (mainComposite != null && !mainComposite.isDisposed())
            	{
            		if (instrument.hasWaves() || instrument.hasTides())
            		{
            			// A mode the instrument lacks is disabled and its selection is left
            			// unchanged.
            			waveSamplingButton.setEnabled(instrument.hasWaves());
            			if (instrument.hasWaves())
            			{
            				waveSamplingButton.setSelection(instrument.isWavesEnabled());
            			}
            			
            			tideSamplingButton.setEnabled(instrument.hasTides());
            			if (instrument.hasTides())
            			{
            				tideSamplingButton.setSelection(instrument.isTidesEnabled());
            			}
            			
                		continuousSamplingButton.setSelection(waveSamplingButton.getSelection() == false && tideSamplingButton.getSelection() == false);
            		}
            		else
            		{
                    	averageSamplingButton.setEnabled(instrument.hasAveraging());
                    	if (instrument.hasAveraging())
                    	{
                    		averageSamplingButton.setSelection(instrument.isAveragingEnabled());
                    	}
           		
                    	burstSamplingButton.setEnabled(instrument.hasBursting());
                    	if (instrument.hasBursting())
                    	{
                    		burstSamplingButton.setSelection(instrument.isBurstingEnabled());
                    	}
           		
                		continuousSamplingButton.setSelection(averageSamplingButton.getSelection() == false && burstSamplingButton.getSelection() == false);

            		}
            		// based on the instrument setting, we enable the buttons
            		setupMeasurementSpeedControls();
            	}
            }
        });            					
	}
	

	/**
	 * Picks the speed area by testing the model in a fixed order: continuous, tides, waves,
	 * averaging, and burst for anything else. In continuous mode the setup page disposes the
	 * separate sampling tab and the inline editor is shown; every other mode has the page create a
	 * sampling tab titled for that mode, disposes the inline editor and shows the orange hint.
	 * Fields are nulled after dispose so the null checks can recreate controls on the next switch.
	 * Must run on the UI thread after createTabContent.
	 */
	public void setupMeasurementSpeedControls()
	{
		// this is to manage the controls on the dialog in relation to what the instrument
		// wants to sample with.
		if (instrument.isContinuousSamlingEnabled())
		{
		    this.setupPage.disposeSamplingTab();
			if (useSamplingTabLabel != null) {
		        useSamplingTabLabel.dispose();
		        useSamplingTabLabel = null;
			}
			
	        if (simplifiedContinuousSamplingComposite == null)
	        {
                simplifiedContinuousSamplingComposite = 
                    new SimplifiedContinuousSamplingComposite(this.continuousSamplingComposite, this.style, this.instrument, this.setupPage);
	        }
		}
		else if (instrument.isTidesEnabled())
		{
			this.setupPage.createSamplingTab(TIDE_SAMPLING_TAB_LABEL);
	        
			if (simplifiedContinuousSamplingComposite != null) {
		        simplifiedContinuousSamplingComposite.dispose();
		        simplifiedContinuousSamplingComposite = null;
	        }

	        if (useSamplingTabLabel == null) {
                useSamplingTabLabel = new Label(this.continuousSamplingComposite, SWT.NONE);
                GridData labelData = new GridData(SWT.CENTER, SWT.CENTER, false, true);
                useSamplingTabLabel.setLayoutData(labelData);
                useSamplingTabLabel.setForeground(ORANGE);
	        }
	        // MEASUREMENT_SPEED_TAB_LABEL is used as a format pattern with the tab title as its
	        // argument; Locale.ENGLISH fixes any locale-dependent formatting.
	        useSamplingTabLabel.setText(String.format(Locale.ENGLISH, MEASUREMENT_SPEED_TAB_LABEL, TIDE_SAMPLING_TAB_LABEL));
		}
		else if (instrument.isWavesEnabled())
		{
			this.setupPage.createSamplingTab(WAVE_SAMPLING_TAB_LABEL);
	        
			if (simplifiedContinuousSamplingComposite != null) {
				simplifiedContinuousSamplingComposite.dispose();
		        simplifiedContinuousSamplingComposite = null;
	        }

	        if (useSamplingTabLabel == null) {
                useSamplingTabLabel = new Label(this.continuousSamplingComposite, SWT.NONE);
                GridData labelData = new GridData(SWT.CENTER, SWT.CENTER, false, true);
                useSamplingTabLabel.setLayoutData(labelData);
                useSamplingTabLabel.setForeground(ORANGE);
	        }
	        useSamplingTabLabel.setText(String.format(Locale.ENGLISH, MEASUREMENT_SPEED_TAB_LABEL, WAVE_SAMPLING_TAB_LABEL));
		}
		else if (instrument.isAveragingEnabled())
		{
			this.setupPage.createSamplingTab(AVERAGE_SAMPLING_TAB_LABEL);
	        
			if (simplifiedContinuousSamplingComposite != null) {
				simplifiedContinuousSamplingComposite.dispose();
		        simplifiedContinuousSamplingComposite = null;
	        }

	        if (useSamplingTabLabel == null) {
                useSamplingTabLabel = new Label(this.continuousSamplingComposite, SWT.NONE);
                GridData labelData = new GridData(SWT.CENTER, SWT.CENTER, false, true);
                useSamplingTabLabel.setLayoutData(labelData);
                useSamplingTabLabel.setForeground(ORANGE);
	        }
	        useSamplingTabLabel.setText(String.format(Locale.ENGLISH, MEASUREMENT_SPEED_TAB_LABEL, AVERAGE_SAMPLING_TAB_LABEL));
		}
		else
		{
			this.setupPage.createSamplingTab(BURST_SAMPLING_TAB_LABEL);
			if (simplifiedContinuousSamplingComposite != null) {
				simplifiedContinuousSamplingComposite.dispose();
		        simplifiedContinuousSamplingComposite = null;
	        }

	        if (useSamplingTabLabel == null) {
                useSamplingTabLabel = new Label(this.continuousSamplingComposite, SWT.NONE);
                GridData labelData = new GridData(SWT.CENTER, SWT.CENTER, false, true);
                useSamplingTabLabel.setLayoutData(labelData);
                useSamplingTabLabel.setForeground(ORANGE);
	        }

	        useSamplingTabLabel.setText(String.format(Locale.ENGLISH, MEASUREMENT_SPEED_TAB_LABEL, BURST_SAMPLING_TAB_LABEL));
		}
		
		// After the swap: show or hide the min/max buttons, let the inline editor refresh from the
		// model, lay out the area again so the new child gets sized, then recompute estimates.
		this.MinMaxComp.setVisible(this.instrument.isContinuousSamlingEnabled());
		
		if (this.simplifiedContinuousSamplingComposite != null)
		{
		    this.simplifiedContinuousSamplingComposite.updateState();
		}
		this.continuousSamplingComposite.update();
		this.continuousSamplingComposite.layout();
		this.setupPage.updateResourceEstimates();
	}


	/**
	 * Notifications are suppressed around the three refreshes; each refresh only posts a Runnable
	 * to the UI thread and returns.
	 */
	protected void updateScheduleUI()
	{
		this.instrument.suppressNotifications(true);
		this.updateLoggingStartDateTime();
		this.updateLoggingEndDateTime();
		this.updateLoggingSamplingPeriod();
		this.instrument.suppressNotifications(false);
	}

	
	/**
	 * Reacts only to USER_CHANGE events and only while the setup page's refreshvalues flag is set:
	 * it refreshes status and enablement first, then reloads the start, end and sampling widgets
	 * from the model. Other property names are only logged at debug level.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		this.debugLogger.debug("type of prop change: "+evt.getProperty());
		if ((AbstractLoggerModel.InstrumentOperation.USER_CHANGE.toString().equals(evt.getProperty()) && this.setupPage.refreshvalues))
		{
			this.periodicUpdate();
			this.updateScheduleUI();
		}
	}
    /**
     * Called about once a second from MainUpdateThread and on user changes. The Runnable refreshes
     * the clock and status, then either locks the schedule controls while the logger is LOGGING,
     * PENDING or ERASING or parameters are being written, or unlocks them according to the
     * instrument's capabilities. Nothing happens while the setup page is inactive or before the
     * widgets exist.
     */
    protected void periodicUpdate()
    {
    	
    	this.instrument.suppressNotifications(true);
		
	    this.display.asyncExec(new Runnable() {
            public void run()
            {
                
                // Covers both the time before createTabContent has run and the time after the
                // tab's widgets are disposed.
                if (mainComposite == null || mainComposite.isDisposed()) return;
                
                if (setupPage.isActive())
                {
                    try {
                        updateInstrumentTime();
                        L2State state = setupPage.getInstrumentState();
                        loggerStatus.setText(" " +state.getMessage());
                        loggerStatus.setBackground(stateColor(state));
                        
                        // isWritingParamters locks the controls while a write is in progress, even
                        // when the logger state itself is idle.
                        if (state == L2State.LOGGING || state == L2State.PENDING ||
                            state == L2State.ERASING || instrument.isWritingParamters()) {
                            
                            // disable controls for setting logging schedule
                            startLoggingDate.setEnabled(false);
                            startLoggingTime.setEnabled(false);
                            endLoggingDate.setEnabled(false);
                            endLoggingTime.setEnabled(false);
                            startLoggingNowButton.setEnabled(false);
                            endLoggingMaxButton.setEnabled(false);
                            batteryEndLogButton.setEnabled(false);
                            loggerTimeNowButton.setEnabled(false);
                            continuousSamplingButton.setEnabled(false);
                            // Uses the same hasWaves() || hasTides() split that decided which
                            // radio pair was created.
                            if (instrument.hasWaves() || instrument.hasTides())
                            {
                                tideSamplingButton.setEnabled(false);
                                waveSamplingButton.setEnabled(false);
                            }
                            else
                            {
                                averageSamplingButton.setEnabled(false);
                                burstSamplingButton.setEnabled(false);
                            }
                            samplingMinButton.setEnabled(false);
                            batterySamplingButton.setEnabled(false);
 
                        } else {
                            // While immediate start is ticked, the start time is reset to the
                            // host's current local time on every pass, so it stays within about a
                            // second of now until the controls lock.
                            if (startTimeNow)
                            {
                            	instrument.suppressNotifications(true);
                            	
                            	// keep moving the logging start time to now
                            	LocalDateTime ldt = new LocalDateTime();
								instrument.setLoggingStartTime(ldt);
								updateLoggingStartDateTime();
								
	                            instrument.suppressNotifications(false);
                            	
                            }
                            
                            // Runs on every unlocked pass, so the estimates follow the moving
                            // start time.
                            setupPage.updateResourceEstimates();

                            // The start pickers stay disabled while immediate start is ticked; the
                            // other schedule controls are unlocked.
                            startLoggingDate.setEnabled(!startTimeNow);
                            startLoggingTime.setEnabled(!startTimeNow);
                            loggerTimeNowButton.setEnabled(true);
                            samplingPeriodLabel.setEnabled(true);
                            // In this branch the speed buttons are only ever enabled; outside
                            // continuous mode setupMeasurementSpeedControls hides their composite
                            // instead.
                            if (instrument.isContinuousSamlingEnabled())
                            {
                                samplingMinButton.setEnabled(true);
                                batterySamplingButton.setEnabled(true);
                            }
                            startLoggingNowButton.setEnabled(true);
                            endLoggingDate.setEnabled(true);
                            endLoggingTime.setEnabled(true);
                            endLoggingMaxButton.setEnabled(true);
                            batteryEndLogButton.setEnabled(true);
                            
                            // clear tooltips within all of the schedule UI
                            dateTimeComp.setToolTipText("");
                            endTimeComp.setToolTipText("");
                            mainComposite.setToolTipText("");
                            samplingPeriodComposite.setToolTipText("");
                            continuousSamplingButton.setEnabled(true);
                            if (instrument.hasWaves() || instrument.hasTides())
                            {
                                // Each mode radio is enabled only if the instrument supports that
                                // mode.
                                tideSamplingButton.setEnabled(instrument.hasTides());
                                waveSamplingButton.setEnabled(instrument.hasWaves());
                            }
                            else
                            {
                                averageSamplingButton.setEnabled(instrument.hasAveraging());
                                burstSamplingButton.setEnabled(instrument.hasBursting());
                            }
                        }

                    } catch (RBRInstrumentException e) {
                        debugLogger.error(e.getMessage());
                    }
                }
            }
        });
        this.instrument.suppressNotifications(false);

    }

    /**
     * Detaches from the model and releases the tab's colour. The update thread stops through
     * setupPage.runthreads or display disposal.
     */
    public final void dispose() {
        instrument.removePropertyChangeListener(this);
        ORANGE.dispose();
    }

	/**
	 * Drops immediate start and re-enables the start pickers before reloading the schedule from
	 * the model, so the pickers show the model's stored start again instead of a time that keeps
	 * moving.
	 */
	public void revert() {
    	// called when user hits the revert button
		this.startTimeNow = false;
		this.startLoggingNowButton.setSelection(false);
		this.startLoggingTime.setEnabled(true);
		this.startLoggingDate.setEnabled(true);
		this.updateScheduleUI();
	}

   
    /**
     * Loops until the setup page clears runthreads or the display is disposed, calling
     * periodicUpdate when refreshvalues is set and the instrument exists, then sleeping one
     * second.
     */
    protected class MainUpdateThread extends Thread {

        @Override
        public void run() {
            while ((setupPage.runthreads && display.isDisposed() == false)) {

                if (setupPage.refreshvalues && instrument != null)
                {
                	periodicUpdate();
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                	// An interrupt is only logged and the loop carries on, so interrupting the
                	// thread does not end it.
                	debugLogger.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Ticking locks the start pickers, sets the model start to the current local time and lets the
     * setup page update its enable button; periodicUpdate then keeps moving the start. Unticking
     * unlocks the pickers and leaves the last start time in the model. In both cases the model's
     * start-now flag is set to match.
     */
    class StartLoggingNowListener extends SelectionAdapter {

        public void widgetSelected(SelectionEvent evt) {

            if (startLoggingNowButton.getSelection()) {
                startLoggingDate.setEnabled(false);
                startLoggingTime.setEnabled(false);
                startTimeNow = true;
             	instrument.setLoggingStartTime(new LocalDateTime());
                updateLoggingStartDateTime();
                setupPage.updateEnableButton();
            } else {
                startTimeNow = false;
                startLoggingDate.setEnabled(true);
                startLoggingTime.setEnabled(true);

            }
            instrument.setStartNow(startTimeNow);
        }

    }

    /**
     * Sets the logger clock to the host's current local time and redisplays it. The enabled state
     * of the Immediately check box serves as the test that the schedule may be edited, since
     * periodicUpdate disables it while logging, pending, erasing or writing. Failures are logged
     * as warnings with their severity.
     */
    class SynchroniseLoggerTimeListener extends SelectionAdapter {

        public void widgetSelected(SelectionEvent evt) {
            if (startLoggingNowButton.getEnabled() && instrument != null) {
                try {
                    instrument.setTime(new LocalDateTime());
                    updateInstrumentTime();
                    setupPage.updateResourceEstimates();
                } catch (RBRInstrumentException e) {
                    debugLogger.warn(e.getSeverity() + ":" + e.getMessage());
                }
            }
        }
    }
    /**
     * Sets the end time to when memory fills, counting from the start shown in the pickers. Bytes
     * per sample set are channels times 4; sets are capacity divided by that; burst and wave modes
     * divide again by burst count plus one; the span is sets times the continuous sampling period
     * in ms, or times the bursting interval in other modes. Example: 1,000,000 bytes and 5
     * channels give 20 bytes and 50,000 sets; in BURST with count 9 that is 5,000, and an interval
     * of 60,000 gives 300,000,000 ms, about 3.5 days.
     */
    protected class MaximiseScheduleLengthListener extends SelectionAdapter {

        public void widgetSelected(SelectionEvent evt) {
            instrument.suppressNotifications(true);

            debugLogger.info("maximising length of schedule");
            // Calendar months are 0-based like SWT's, so the picker month passes through
            // unchanged; set leaves the milliseconds of the current time in place.
            Calendar c = Calendar.getInstance();
            c.set(startLoggingDate.getYear(), startLoggingDate.getMonth(), startLoggingDate.getDay(),
                    startLoggingTime.getHours(), startLoggingTime.getMinutes(), startLoggingTime.getSeconds());
            Long startTimeInMillis = c.getTimeInMillis();
            Long memoryCapacity = instrument.getMemoryCapacity().longValue();
            // 4 bytes per channel sample
            Long samples = Integer.valueOf(instrument.getInstrumentChannels().length)
                    .longValue()
                    * 4L;
            // Integer division drops any partial sample set, so the span never exceeds what fits.
            Long sampleSetNumber = memoryCapacity / samples;
            if (instrument.getSamplingMode().equals(L2SamplingMode.BURST)
                    || instrument.getSamplingMode().equals(L2SamplingMode.WAVE)) {
                sampleSetNumber /= instrument.getBurstingCount() + 1;
            }
            
            // CONTINUOUS uses the logging sampling period in ms; every other mode uses the
            // bursting interval.
            Long samplingInterval = (instrument.getSamplingMode()
                    .equals(L2SamplingMode.CONTINUOUS)) ? instrument.getLoggingSamplingPeriod()
                    .getMillis() : instrument.getBurstingInterval().longValue();
            
            Long endTimeInMillis = startTimeInMillis + (samplingInterval * sampleSetNumber);
            LocalDateTime endTime = new LocalDateTime(endTimeInMillis);
            // Removes the milliseconds left over from Calendar.getInstance so the end falls on a
            // whole second.
            endTime = endTime.minusMillis(endTime.getMillisOfSecond());
            // Ends in 2100 or later are moved to the last day of 2099: years drop by year minus
            // 2099, months rise by 12 minus month, days rise by 31 minus day. For year 2105, month
            // 3, day 10: minus 6 years, plus 9 months, plus 21 days, giving month 12, day 31 of
            // 2099.
            if (endTime.getYear() >= 2100) {
               endTime = endTime.minusYears(endTime.getYear() - 2099);
               endTime = endTime.plusMonths(12 - endTime.getMonthOfYear());
               endTime = endTime.plusDays(31 - endTime.getDayOfMonth());
            }
            debugLogger.info("writing new end time: " + endTime);
			instrument.setLoggingEndTime(endTime);
			// Reads the end back from the model to log whether the written value was kept exactly;
			// the outcome only affects the log.
			if(endTime.equals(instrument.getLoggingEndTime()))
            {
                debugLogger.info("end time was written correctly " + endTime + " vs. "
                        + instrument.getLoggingEndTime());
            }
            else
            {
                debugLogger.error("end time did not store correctly " + endTime + " vs. "
                        + instrument.getLoggingEndTime());
            }

			updateLoggingEndDateTime();
 
			setupPage.updateResourceEstimates();
            instrument.suppressNotifications(false);

        }

    }

    /**
     * Asks the model for the end time the battery allows. A null answer returns at once with no
     * widget refresh; a thrown RBRInstrumentException is logged, and the end pickers and estimates
     * are still refreshed from the model.
     */
    protected class BatteryEndLogButtonListener extends SelectionAdapter {

        public void widgetSelected(SelectionEvent evt) {

            try {
                Date d = instrument.maximizeLoggingEndTimeForBatteryUsage();
                if (d == null) {
                    return;
                }
                LocalDateTime endtime = new LocalDateTime(d);
                instrument.setLoggingEndTime(endtime);
            } catch (RBRInstrumentException e) {
            	debugLogger.warn(e.getSeverity() + ":" + e.getMessage());
            }
            updateLoggingEndDateTime();
            setupPage.updateResourceEstimates();
        }
    }

    /**
     * Restores the start and end captured from LoggerSchedule when this tab was created into both
     * the pickers and the model, shifting the month by one between Joda and SWT.
     */
    private class RetrieveScheduleListener extends SelectionAdapter {

        public void widgetSelected(SelectionEvent evt) {
            debugLogger.info("We pressed the button for retrieving schedules");
            startLoggingDate.setDate(start.getYear(), start.getMonthOfYear()-1, start.getDayOfMonth());
            startLoggingTime.setTime(start.getHourOfDay(), start.getMinuteOfHour(), start.getSecondOfMinute());

            endLoggingDate.setDate(end.getYear(), end.getMonthOfYear()-1, end.getDayOfMonth());
            endLoggingTime.setTime(end.getHourOfDay(), end.getMinuteOfHour(), end.getSecondOfMinute());

            instrument.setLoggingStartTime(start);

            instrument.setLoggingEndTime(end);
            setupPage.updateResourceEstimates();
        }
    }


    /**
     * Computes the shortest period that still fits the whole schedule in memory: records are
     * capacity divided by channels times 4 bytes, and the period is span divided by records plus 1
     * ms, clamped to at least 1000 ms, or 167 ms on fast-sampling instruments, and at most one
     * day.
     */
    private class MinimiseSamplingPeriodListener extends SelectionAdapter {

        public void widgetSelected(SelectionEvent evt) {
        	
        	Long start = instrument.getLoggingStartTime().toDateTime().getMillis();
        	Long end = instrument.getLoggingEndTime().toDateTime().getMillis();
        	
        	Long memoryCapacity = instrument.getMemoryCapacity().longValue();
        	// 4 bytes per channel sample
        	Long recordSize = Integer.valueOf(instrument.getInstrumentChannels().length).longValue() * 4L;
        	Long recordCount = memoryCapacity / recordSize;
        	
        	// The added millisecond makes up for integer truncation: 8,000,000 bytes and 4
        	// channels give 500,000 records, and a one-day span of 86,400,000 ms gives 172.8,
        	// truncated to 172, then 173 ms, which a fast-sampling instrument keeps and other
        	// instruments raise to 1000.
        	Long samplingPeriod = ((end - start) / recordCount) + 1;
        	
            Integer minimumMeasurementInterval = 1000;
            
            if (instrument.hasFastSampling()) {
             	minimumMeasurementInterval = 167;
            }

        	if (samplingPeriod < minimumMeasurementInterval) {
        		samplingPeriod = (long) minimumMeasurementInterval;
        	} else if (samplingPeriod > 86400000L) {
        		// at most one day
        		samplingPeriod = 86400000L;
        	}
        	
        	Period period = null;
        	// Results up to one second start from 1 s; the loop replaces that with each
        	// SubSecondPeriod whose period is at least the computed value, so the last such
        	// constant in declaration order wins.
        	if (samplingPeriod <= 1000) {
        		period = new Period(0, 0, 1, 0);
        		for (SubSecondPeriod subPeriod: SubSecondPeriod.values()) {
        			if (samplingPeriod <= subPeriod.getPeriod()) {
        				period = new Period(0, 0, 0, subPeriod.getPeriod());
        			}
        		}
        		
        	} else {
        		// Whole seconds rounded up: 2,500 ms gives 2, and since 2,000 is less than 2,500
        		// it becomes 3 s.
        		Integer seconds = samplingPeriod.intValue() / 1000;
        		if (seconds * 1000 < samplingPeriod) {
        			seconds++;
        		}
        		period = new Period(0, 0, seconds, 0);
        	}
        	
        	
            instrument.setLoggingSamplingPeriod(period.toStandardDuration());
            // revert on the inline editor redisplays the new period; this button's composite is
            // shown only in continuous mode, when that editor exists.
            simplifiedContinuousSamplingComposite.revert();
            setupPage.updateResourceEstimates();
        }
    }
    
    /**
     * Sets the sampling period to the battery-limited minimum the model reports, taken as
     * milliseconds. On failure it logs a warning and still refreshes the editor and the estimates.
     */
    private class BatterySamplingButtonListener extends SelectionAdapter {

        public void widgetSelected(SelectionEvent evt) {
            try {
                Integer samplingperiod = instrument.minimizeSamplingPeriodForBatteryUsage();
                Duration duration = new Duration(samplingperiod.longValue());
                instrument.setLoggingSamplingPeriod(duration);
            } catch (RBRInstrumentException e) {
            	debugLogger.warn(e.getSeverity() + ":" + e.getMessage());
            }
            simplifiedContinuousSamplingComposite.revert();
            setupPage.updateResourceEstimates();
        }
    }
    /**
     * Shared by all the mode radios. SWT sends selection events both to the radio being cleared
     * and to the one being set, and each event derives the mode from the existing pair: the first
     * selected of tide/wave or average/burst, else CONTINUOUS. The speed area is then rebuilt for
     * that mode.
     */
    private class SamplingTypeListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent evt) {

        	if (instrument.hasWaves() || instrument.hasTides())
        	{
        		if (tideSamplingButton.getSelection())
        		{
        			instrument.setSamplingMode(L2SamplingMode.TIDE);
        		}
        		else if (waveSamplingButton.getSelection())
        		{
        			instrument.setSamplingMode(L2SamplingMode.WAVE);
        		}
        		else
        		{
        			instrument.setSamplingMode(L2SamplingMode.CONTINUOUS);
        		}
        	}
        	else
        	{
                if (averageSamplingButton.getSelection()) 
                {
                	instrument.setSamplingMode(L2SamplingMode.AVERAGE);
                }
                else if (burstSamplingButton.getSelection()) 
                {
                	instrument.setSamplingMode(L2SamplingMode.BURST);
                }
                else
                {
                    instrument.setSamplingMode(L2SamplingMode.CONTINUOUS);
                }
        	}
        	// this is to set the ui to support the sampling mode.
        	setupMeasurementSpeedControls();
        }
    }

    /**
     * The widget it was built with decides whether the start or the end pair is read; either
     * picker of a pair rebuilds the full date and time from both, converting SWT's 0-based month
     * to Joda's 1-based one. Years past 2099 are reset to the last day of 2099 before reading,
     * while the time of day is kept.
     */
    private class DateChangeListener extends SelectionAdapter {

        private Control control;

        DateChangeListener(Control control) {
            this.control = control;
        }

        public void widgetSelected(SelectionEvent evt) {
    	
        	instrument.suppressNotifications(true);
        	
            if (control.equals(startLoggingDate) || control.equals(startLoggingTime))
            {
            	// Stop the maximum year from going beyond 2099
            	if(startLoggingDate.getYear() > 2099) {
            		startLoggingDate.setYear(2099);
            		// Month 11 is December in SWT's 0-based months.
            		startLoggingDate.setMonth(11);
            		startLoggingDate.setDay(31);
            	}
            	
                LocalDateTime ldt = new LocalDateTime(startLoggingDate.getYear(), startLoggingDate.getMonth()+1, 
                		startLoggingDate.getDay(), startLoggingTime.getHours(), startLoggingTime.getMinutes(), startLoggingTime.getSeconds());
            	instrument.setLoggingStartTime(ldt);
            }
            else if (control.equals(endLoggingDate) || control.equals(endLoggingTime))
            {
            	// Stop the maximum year from going beyond 2099
            	if(endLoggingDate.getYear() > 2099) {
            		endLoggingDate.setYear(2099);
            		endLoggingDate.setMonth(11);
            		endLoggingDate.setDay(31);
            	}
                LocalDateTime ldt = new LocalDateTime(endLoggingDate.getYear(), endLoggingDate.getMonth()+1, 
                		endLoggingDate.getDay(), endLoggingTime.getHours(), endLoggingTime.getMinutes(), endLoggingTime.getSeconds());
            	instrument.setLoggingEndTime(ldt);
            }
            // Runs after either branch, so estimates follow every start or end edit.
            setupPage.updateResourceEstimates();
            instrument.suppressNotifications(false);
        }
    }
}
