/*
 * Lays out an Eclipse forms editor page for running a bath temperature calibration sequence of up
 * to 15 setpoints, each with a hold interval. It also offers a manual bath setpoint and live
 * diagnostics. createFormContent builds the widgets, calls populate to copy the ClientTCalModel
 * state into them, and then starts two background threads. An update thread refreshes from the
 * model every two seconds, and a timer thread shows the remaining hold time once a second. The
 * Start/Stop button pushes the checked setpoints, interval timeouts, loop flag and rest
 * temperature into the model, and switches the page between an editable and a locked layout. The
 * model is the shared state; fields such as stopped, setPoint and bathTemperature are written both
 * by UI handlers and by the background threads, and those threads reach widgets through
 * Display.asyncExec.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.calibration.ClientTCalModel;
import com.jalrivio.ruskin.calibration.TCalProxy;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.Activator;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.joda.time.Duration;

/**
 * Each per-row array below is indexed 0..14 by setpoint row, and the same index in every array
 * refers to the widgets of one row.
 */
public class TCalConfigurationPage extends FormPage {

	/**
	 * Sizes every per-row array and bounds every row loop. The three-panel split in
	 * createSetPointConfigurationPanels places five rows per panel, which accounts for 15 rows.
	 */
	private static int NUMBER_INTERVALS = 15;
	
	protected static String PERCENT = "%";

	/**
	 * Display.getCurrent() returns null off the UI thread, so the page must be constructed on the
	 * UI thread. The background threads use this reference to post their widget updates.
	 */
	protected Display display = Display.getCurrent();
	private Logger debugLogger = Log4JLogger.getClientLogger();
	private IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	
	/**
	 * A system color owned by the display; it is shared and is not disposed here.
	 */
	private Color colorWhite = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	
	/**
	 * Gives at least two integer digits and exactly four decimals: 4.5 becomes "04.5000" and
	 * 21.123456 becomes "21.1235".
	 */
	protected NumberFormat formatter = new DecimalFormat("00.0000");

	// initialize the manager now
	protected RBRManager manager = RBRManager.getInstance();
	protected TCalProxy proxy;

	// this is now just a local reference to it
	protected ClientTCalModel clientTCalModel;

	/**
	 * Started by createFormContent and interrupted and cleared by dispose.
	 */
	protected MyUpdateThread myThread;
	protected MyTimerThread timer;

	protected TCalProxy tproxy;

	protected Boolean disconnecting = false;

	/**
	 * Both values go to the spinners unscaled as raw limits, and the spinners use two decimal
	 * digits. Raw 400 therefore shows as 4.00 °C.
	 */
	protected Integer minSetpoint;
	protected Integer maxSetpoint;
	/**
	 * One spinner step is 100 raw units, which is 1.00 °C.
	 */
	protected Integer increment = 100;
	
	/**
	 * Holds one composite per row, parented to one of three panels by row index.
	 */
	protected Composite[] setPointComposites = new Composite[NUMBER_INTERVALS];
	
	protected Spinner[] setPointSpinners = new Spinner[NUMBER_INTERVALS];
	
	protected Label[] setpointLabels = new Label[NUMBER_INTERVALS];
	
	protected Button[] checkButtons = new Button[NUMBER_INTERVALS];
	protected Label[] tempIntervals = new Label[NUMBER_INTERVALS];
	protected CDateTime[] intervalCDateTime = new CDateTime[NUMBER_INTERVALS];

	protected GridLayout[] setPointLayout = new GridLayout[NUMBER_INTERVALS];
	protected GridData[] checkGridData = new GridData[NUMBER_INTERVALS];
	protected GridData[] setPointGridData = new GridData[NUMBER_INTERVALS];
	protected GridData[] setpointLabelGridData = new GridData[NUMBER_INTERVALS];
	protected GridData[] intervalGridData = new GridData[NUMBER_INTERVALS];

	protected Label restingTempLabel;
	protected Spinner restingTempSpinner;
	
	protected Label statuslabel;
	
	protected Label nameLabel;
	protected Label ipLabel;
	protected Label portLabel;
	
	protected Text name;
	protected Text ipAddress;
	protected Text port;
	protected Button checkLoop;
	
	protected Label currentTemp;
	protected Label currentSPRTTemp;
	
	protected Label currentSetPoint;
	protected Label currentSetPointTimeRemaining;
	protected Label currentOffset;
	protected Label currentIteration;

	protected Label heater;
	protected Label cooler;
	protected Label expansionValve;
	protected Label backPressure;
	/**
	 * Holds four flags in the order heater, cooler, expansion valve and back pressure, as read by
	 * populate and the update thread.
	 */
	protected Boolean parameters[];

	protected Integer dutyCycle;

	protected Label dutyCycleDisplayLabel;
	
	protected Group manualGroup;
	protected Label manualCurrentSetPointLabel;
	protected Label bathSetPointLabel;
	protected Spinner bathSetPointSpinner;
	protected Button saveSetPoint;
	protected Label manualCurrentSetPoint;

	private SectionListener sectionListener;

	protected Button start;
	protected Button offsetButton;

	protected Double offset;

	protected String formattedsetPoint;
	protected String formattedbathTemperature;
	protected String formattedSPRTTemperature;

	protected Double bathTemperature;
	protected Double sprtTemperature;

	protected Double setPoint;

	protected Integer timeout;
	protected Long remainingTime;

	protected Integer setpointReachedCounter;
	/**
	 * Written by populate from the model while a sequence runs.
	 */
	protected Boolean atSetPoint = false;
	/**
	 * Mirrors !model.started. It is set by populate, by the Start/Stop handler and by the update
	 * thread, and the timer thread reads it to choose what to display.
	 */
	protected Boolean stopped;

	protected Integer numberOfSetPoints;
	
	/**
	 * Sized to the number of checked rows. Entry i is filled for row i, which relies on the
	 * checked rows forming a prefix 0..n-1.
	 */
	protected Double [] setPoints;
	protected Long [] intervals;

	protected Composite parent;

	private Section mainSection;
	
	/**
	 * Forms the loop condition of both threads. It is set true only after the widgets and initial
	 * state exist, and set false in dispose.
	 */
	protected Boolean runThreads = false;
	
	/**
	 * Labels for the offset toggle button; populate chooses between them from
	 * model.isUsingOffset().
	 */
	protected String ENABLEOFFSET = "Use current offset";
	protected String DISABLEOFFSET = "Disable offset";

	/**
	 * Reads the spinner limits now because the spinners are built later in createFormContent. A
	 * null model fails here.
	 */
	public TCalConfigurationPage(FormEditor editor, String id, String title, ClientTCalModel clientModel) {
		super(editor, id, title);

		this.clientTCalModel = clientModel;

		this.minSetpoint = this.clientTCalModel.getMinSetPoint();
		this.maxSetpoint = this.clientTCalModel.getMaxSetPoint();

	}

	/**
	 * Order matters here. Widgets must exist before populate writes into them, and populate sets
	 * stopped before the timer thread reads it. runThreads must be true before the threads start,
	 * or their loops exit at once.
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {

		super.createFormContent(managedForm);

		ScrolledForm sForm = managedForm.getForm();

		// main body of the page
		Composite body = sForm.getBody();
		body.setLayout(new GridLayout());
		body.setLayoutData(new GridData(GridData.FILL_BOTH));

		// main section
		mainSection = managedForm.getToolkit().createSection(body, Section.NO_TITLE);
		mainSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		sForm.setContent(mainSection);

		// outer composite and grid
		parent = new Composite(mainSection, SWT.NONE);
		// The section displays parent as its client, so every panel below hangs off parent.
		mainSection.setClient(parent);// outer parent

		// the GridLayout
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		parent.setLayout(layout);
		parent.setBackground(colorWhite);

		// Diagnostics are created after the setpoint panels, so they appear below them in the
		// single-column layout.
		createSetPointConfigurationPanels(parent);
		createDiagnosticsSection(parent);
		populate();

		runThreads = true;

		myThread = new MyUpdateThread();
		myThread.start();

		timer = new MyTimerThread();
		timer.start();

	}

	/**
	 * Builds a three-column grid. Three bordered panels hold the 15 setpoint rows, then a
	 * rest-temperature row and a start/stop row each span two columns. The Start/Stop, offset and
	 * loop listeners are wired here.
	 */
	private void createSetPointConfigurationPanels(final Composite parent) {
		
		// composite for overall setpoint/interval configuration
		Composite setPointConfigurationtopComp = new Composite(parent, SWT.NONE);
		GridLayout topCompLayout = new GridLayout();
		topCompLayout.numColumns = 3;
		topCompLayout.makeColumnsEqualWidth = false;
		setPointConfigurationtopComp.setLayout(topCompLayout);
		setPointConfigurationtopComp.setBackground(colorWhite);
		
		Composite setPointConfig_Panel1 = new Composite(setPointConfigurationtopComp, SWT.BORDER);
		GridLayout PaneLayout = new GridLayout();
		PaneLayout.numColumns = 1;
		PaneLayout.makeColumnsEqualWidth = false;
		PaneLayout.verticalSpacing = 0;	
		setPointConfig_Panel1.setLayout(PaneLayout);
		setPointConfig_Panel1.setBackground(colorWhite);
		
		Composite setPointConfig_Panel2 = new Composite(setPointConfigurationtopComp, SWT.BORDER);
		GridLayout PaneLayout2 = new GridLayout();
		PaneLayout2.numColumns = 1;
		PaneLayout2.verticalSpacing = 0;
		PaneLayout2.makeColumnsEqualWidth = false;
		setPointConfig_Panel2.setLayout(PaneLayout2);
		setPointConfig_Panel2.setBackground(colorWhite);

		// third column of setpoints
		Composite setPointConfig_Panel3 = new Composite(setPointConfigurationtopComp, SWT.BORDER);
		GridLayout PaneLayout3 = new GridLayout();
		PaneLayout3.numColumns = 1;
		PaneLayout3.verticalSpacing = 0;
		PaneLayout3.makeColumnsEqualWidth = false;
		setPointConfig_Panel3.setLayout(PaneLayout3);
		setPointConfig_Panel3.setBackground(colorWhite);

		// One listener instance is shared by every row check box, so any toggle re-runs
		// enableSelectedSetpoints over all rows.
		sectionListener = new SectionListener();

		// Create the layouts/spinners/buttons/groups that define the setpoints/intervals
		for (int i = 0; i < NUMBER_INTERVALS; i++) 
		{			
			// Rows 0-4 go to panel 1, rows 5-9 to panel 2 and rows 10-14 to panel 3. For example,
			// i=4 takes the first branch, i=5 the second and i=10 the third.
			if (i < 5)
				setPointComposites[i] = new Composite(setPointConfig_Panel1, SWT.NONE);
			else if (i >= 4 && i < 10)
				setPointComposites[i] = new Composite(setPointConfig_Panel2, SWT.NONE);
			else
				setPointComposites[i] = new Composite(setPointConfig_Panel3, SWT.NONE);
					
			// Each row has five columns: check box, setpoint spinner, unit label, "Interval:"
			// label and duration picker.
			setPointLayout[i] = new GridLayout();
			setPointLayout[i].numColumns = 5;	
			setPointLayout[i].makeColumnsEqualWidth = false;
			setPointLayout[i].verticalSpacing = 0;
			setPointLayout[i].marginHeight  = 2;
			setPointComposites[i].setLayout(setPointLayout[i]);
			setPointComposites[i].setBackground(colorWhite);
			
			// a check box to enable an interval. First interval needs to be enabled
			checkButtons[i] = new Button(setPointComposites[i], SWT.CHECK);
			checkGridData[i] = new GridData();
			checkButtons[i].setLayoutData(checkGridData[i]);
			checkButtons[i].addSelectionListener(sectionListener);
			checkButtons[i].setBackground(colorWhite);
			
			// a location to set the setpoint value
			setPointSpinners[i] = new Spinner(setPointComposites[i], SWT.BORDER);
			setPointGridData[i] = new GridData();
			setPointSpinners[i].setLayoutData(setPointGridData[i]);
			// With two digits, getText returns a string such as "4.00", which Double.parseDouble
			// reads back directly in degrees. Start and populate both rely on this.
			setPointSpinners[i].setDigits(2);
			setPointSpinners[i].setIncrement(increment);
			setPointSpinners[i].setMinimum(minSetpoint);
			setPointSpinners[i].setMaximum(maxSetpoint);
			setPointSpinners[i].setSelection(400);
			setPointSpinners[i].setEnabled(false);
			setPointSpinners[i].setBackground(colorWhite);
			
			setpointLabels[i] = new Label(setPointComposites[i], SWT.NONE);
			setpointLabelGridData[i] = new GridData();
			setpointLabels[i].setLayoutData(setpointLabelGridData[i]);
			setpointLabels[i].setText("°C");
			setpointLabels[i].setEnabled(false);
			setpointLabels[i].setBackground(colorWhite);
					
			// a location to set the setpoint interval
			tempIntervals[i] = new Label(setPointComposites[i], SWT.NONE);
			tempIntervals[i].setText("Interval:");
			tempIntervals[i].setBackground(colorWhite);
			
			// A duration picker that displays hh:mm:ss. Its range is 1 s to 86,400,000 ms (24 h),
			// and it defaults to 3,600,000 ms (1 h).
			intervalCDateTime[i] = new CDateTime(setPointComposites[i], 67108865);						
			intervalGridData[i] = new GridData();
			intervalCDateTime[i].setLayoutData(intervalGridData[i]);
			intervalCDateTime[i].setPattern("hh:mm:ss");
			intervalCDateTime[i].setMinimumDuration(new Duration(1000));
			intervalCDateTime[i].setMaximumDuration(new Duration(1000*60*60*24));
			intervalCDateTime[i].setSelection(new Duration(1000*60*60));		
			intervalCDateTime[i].setEnabled(false);
			intervalCDateTime[i].setBackground(colorWhite);	
						
		}

		// composite for rest temp 
		Composite restingTempComposite = new Composite(setPointConfigurationtopComp, SWT.NONE);
		GridData restingTempcomposite_data = new GridData(GridData.FILL_HORIZONTAL);
		restingTempcomposite_data.horizontalSpan = 2;
		GridLayout restingtempComposite_layout = new GridLayout();
		restingtempComposite_layout.numColumns = 3;
		restingtempComposite_layout.makeColumnsEqualWidth = false;
		restingtempComposite_layout.marginHeight  = 2;

		restingTempComposite.setLayout(restingtempComposite_layout);
		restingTempComposite.setLayoutData(restingTempcomposite_data);
		restingTempComposite.setBackground(colorWhite);
		
		restingTempLabel = new Label(restingTempComposite, SWT.NONE);
		restingTempLabel.setText("Resting Temp:");
		restingTempLabel.setBackground(colorWhite);
		
		restingTempSpinner = new Spinner(restingTempComposite, SWT.BORDER);
		restingTempSpinner.setDigits(2);
		restingTempSpinner.setIncrement(increment);
		restingTempSpinner.setMinimum(minSetpoint);
		restingTempSpinner.setMaximum(maxSetpoint);
		restingTempSpinner.setSelection(400);
		restingTempSpinner.setEnabled(true);
		
        // the loop check box
        checkLoop = new Button(restingTempComposite, SWT.CHECK);
        GridData checkComp_data = new GridData();
        checkLoop.setLayoutData(checkComp_data);
        checkLoop.setText("Loop this configuration");
        checkLoop.setBackground(colorWhite);
        // A looping sequence does not use the rest temperature, so its controls are greyed while
        // the loop box is checked.
        checkLoop.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// when looping, the resting temperature is not used
				if (checkLoop.getSelection()) {
					restingTempLabel.setEnabled(false);
					restingTempSpinner.setEnabled(false);                    
				} else {
					restingTempLabel.setEnabled(true);
					restingTempSpinner.setEnabled(true);
				}
			}
		});
		
		// composite for start/Stop and Use Offset button
		Composite startStopComposite = new Composite(setPointConfigurationtopComp, SWT.NONE);
		GridData startstopcomposite_data = new GridData(GridData.FILL_HORIZONTAL);
		startstopcomposite_data.horizontalSpan = 2;
		GridLayout startstopcomposite_layout = new GridLayout();
		startstopcomposite_layout.numColumns = 2;
		startstopcomposite_layout.makeColumnsEqualWidth = false;
		startstopcomposite_layout.marginHeight  = 2;

		startStopComposite.setLayout(startstopcomposite_layout);
		startStopComposite.setLayoutData(startstopcomposite_data);
		startStopComposite.setBackground(colorWhite);

		start = new Button(startStopComposite, SWT.PUSH);
		start.setText("Start");
		start.setLayoutData(new GridData (SWT.LEFT, SWT.CENTER, false, false));
		start.setBackground(colorWhite);
		
		offsetButton = new Button(startStopComposite, SWT.PUSH);
		offsetButton.setText(ENABLEOFFSET);
		GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		data.minimumWidth=150;
		data.widthHint=150;
		offsetButton.setLayoutData(data);
		offsetButton.setBackground(colorWhite);
		
		// Toggles offset use. When turning it on, the offset is bath minus SPRT. For example,
		// 20.1500 and 20.1000 give 0.05. Turning it off stores 0.0.
		offsetButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
							
				//toggle flag to use offset or not
				if (!clientTCalModel.isUsingOffset() && (bathTemperature == null || sprtTemperature == null))
					return;
				// Reached only when both readings exist or the offset is being turned off. The
				// guard above silently ignores an enable request made before the first temperature
				// update.
				if (!clientTCalModel.isUsingOffset())
					offset = bathTemperature - sprtTemperature;
				else 
					offset = 0.0;
								
				// update the client side model
				clientTCalModel.setisUsingOffset(!clientTCalModel.isUsingOffset());
				// The flag is flipped before populate runs, so populate shows the new button text
				// and the "--" or formatted offset.
				clientTCalModel.setOffset(offset);
				
				populate();
				
			}
		});

		// The button text selects the mode: "Start" launches the sequence and anything else stops
		// it.
		start.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {

				if (start.getText() == "Start") {
					
					debugLogger.info("START PRESSED");

					// disable the manual temp group
					manualGroupEnable(false);

					// set the setpoint
					Double setPoint = Double.parseDouble(setPointSpinners[0].getText());

					// The first row's value is sent as the bath setpoint before the other
					// settings. If that fails, the manual group is re-enabled and the page stays
					// in Start mode.
					debugLogger.info("Setpoint now..... " + setPointSpinners[0].getText());

					try {
						// the first setpoint and the loop flag
						clientTCalModel.setSetPoint(setPoint);
						clientTCalModel.setLoopConfiguration(checkLoop.getSelection());
					} 
					catch (RBRInstrumentException e) {
						debugLogger.info(e.getMessage());
						manualGroupEnable(true);
						return;
					}

					// Counts the checked rows and stores the count in numberOfSetPoints, which
					// sizes the two arrays below.
					getNumberOfSetPoints();

					// we need to check the number of enabled setpoints and the settings of these
					// and create the arrays accordingly	
					setPoints = new Double[numberOfSetPoints];
					// The loop writes setPoints[i] for each checked row i. This fits because
					// enableSelectedSetpoints keeps the checked rows contiguous from row 0.
					intervals = new Long[numberOfSetPoints];
					
					// These two arrays carry all 15 rows whether checked or not, and the model
					// receives them together with the count of rows actually in use.
					Long [] timeOuts = new Long[NUMBER_INTERVALS];
					Double [] setpoints = new Double[NUMBER_INTERVALS];
					
					for (int i=0; i<NUMBER_INTERVALS; i++) {
						
						Double sp = Double.parseDouble(setPointSpinners[i].getText());
						// is this section active? i.e. is it enabled?
						if (checkButtons[i].getSelection()) 
						{
							setPoints[i] = sp;
							intervals[i] = intervalCDateTime[i].getSelection().getMillis()/1000;
						}								
						
						// Converts the picker duration from milliseconds to whole seconds. For
						// example, 01:30:00 is 5,400,000 ms, which becomes 5400.
						timeOuts[i] = intervalCDateTime[i].getSelection().getMillis()/1000;
						setpoints[i] = sp;	
					}			

					// set all the relevant start information to the client 
					try {
						clientTCalModel.setTimeOuts(timeOuts);
						clientTCalModel.setCachedSetPoints(setpoints);
						clientTCalModel.setNumberOfSetPoints(numberOfSetPoints);
						clientTCalModel.setRestTemp(Double.parseDouble(restingTempSpinner.getText()));
						
						// disablePanel also disables the Start button, so the button is re-enabled
						// straight after to act as Stop.
						start.setText("Stop");
						stopped = false;
						disablePanel();
						start.setEnabled(true);
						// stopped was just set false, so the model is marked started. The
						// iteration count begins at 1.
						clientTCalModel.setStarted(!stopped);					
						clientTCalModel.setIteration(1);
						currentIteration.setText("1");
					} 
					catch (RBRInstrumentException e1) {
						debugLogger.error(e1.getMessage());
					}

				} 
				else {
					
					debugLogger.info("STOP PRESSED");

					// reset the time remaining display
					currentSetPointTimeRemaining.setText("--");

					start.setText("Start");
					start.setEnabled(true);
					
					// enableSelectedSetpoints runs later through asyncExec and recomputes every
					// row's enabled state from the check boxes.
					enableSection(1);
					checkLoop.setEnabled(true);
					enableSelectedSetpoints();

					restingTempSpinner.setEnabled(true);
					restingTempLabel.setEnabled(true);

					stopped = true;

					try 
					{
						clientTCalModel.setStarted(!stopped);
						currentIteration.setText("--");
						clientTCalModel.setIteration(0);
						// After marking the model stopped, the bath setpoint is moved to the
						// current bath temperature. A failure is logged and the UI still returns
						// to the stopped layout.
						clientTCalModel.setSetPointToCurrentBathTemp();
					} 
					catch (RBRInstrumentException e1) 
					{
						debugLogger.error(e1.getMessage());						
					}

					// stop our internal timer
					Thread t = clientTCalModel.getTimerThread();
					if (t!=null)
						t.interrupt();
					t=null;
										
					manualGroupEnable(true);
				}
			}
		});

	}

	/**
	 * Builds three groups side by side: live readings, bath parameter states, and manual setpoint
	 * control.
	 */
	private void createDiagnosticsSection(final Composite parent) {

		// outer composite and grid
		Composite diagnosticsComposite = new Composite(parent, SWT.NONE);
		GridLayout diagnosticsComposite_layout = new GridLayout();
		diagnosticsComposite_layout.numColumns = 3;
		diagnosticsComposite_layout.makeColumnsEqualWidth = false;
		diagnosticsComposite_layout.marginHeight = 0;
		diagnosticsComposite.setLayout(diagnosticsComposite_layout);
		diagnosticsComposite.setBackground(colorWhite);

		// composite for location to view temperatures
		Composite info_statusTimeRemaining = new Group(diagnosticsComposite, SWT.NULL);
		GridLayout infoPaneLayout = new GridLayout();
		infoPaneLayout.numColumns = 2;
		infoPaneLayout.makeColumnsEqualWidth = false;
		info_statusTimeRemaining.setLayout(infoPaneLayout);
		info_statusTimeRemaining.setBackground(colorWhite);
		
		Label bathTempstatus = new Label(info_statusTimeRemaining, SWT.NONE);
		bathTempstatus.setText("Current Bath Temperature: ");
		bathTempstatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		bathTempstatus.setBackground(colorWhite);
		
		// Value labels show "--" until the update thread or populate fills them. The widthHint of
		// 80 keeps the column from resizing as values change.
		currentTemp = new Label(info_statusTimeRemaining, SWT.NONE);
		GridData currentTemp_data = new GridData (SWT.LEFT, SWT.FILL, false, false);
		currentTemp_data.widthHint = 80;
		currentTemp.setLayoutData(currentTemp_data);
		currentTemp.setText("--");
		currentTemp.setEnabled(false);
		currentTemp.setBackground(colorWhite);
		
		Label sprtTempstatus = new Label(info_statusTimeRemaining, SWT.NONE);
		sprtTempstatus.setText("Current SPRT Temperature: ");
		sprtTempstatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		sprtTempstatus.setBackground(colorWhite);
		
		currentSPRTTemp = new Label(info_statusTimeRemaining, SWT.NONE);
		GridData currentSPRT_data = new GridData (SWT.LEFT, SWT.FILL, false, false);
		currentSPRT_data.widthHint = 80;
		currentSPRTTemp.setLayoutData(currentSPRT_data);
		currentSPRTTemp.setText("--");
		currentSPRTTemp.setEnabled(false);
		currentSPRTTemp.setBackground(colorWhite);
		
		Label setPointstatus = new Label(info_statusTimeRemaining, SWT.NONE);
		setPointstatus.setText("Current Set Point: ");
		setPointstatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		setPointstatus.setBackground(colorWhite);
						
		currentSetPoint = new Label(info_statusTimeRemaining, SWT.NONE);
		GridData currentSetPoint_data = new GridData(SWT.LEFT, SWT.FILL, false, false);
		currentSetPoint_data.widthHint = 80;
		currentSetPoint.setLayoutData(currentSetPoint_data);
		currentSetPoint.setText("--");
		currentSetPoint.setEnabled(true);
		currentSetPoint.setBackground(colorWhite);
		
		Label timeRemaining = new Label(info_statusTimeRemaining, SWT.NONE);
		timeRemaining.setText("Time remaining @ setpoint: ");
		timeRemaining.setBackground(colorWhite);
		setPointstatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		setPointstatus.setBackground(colorWhite);
						
		currentSetPointTimeRemaining = new Label(info_statusTimeRemaining, SWT.NONE);
		GridData currentTimeRemaining_data = new GridData (SWT.LEFT, SWT.FILL, false, false);
		currentTimeRemaining_data.widthHint = 80;
		currentSetPointTimeRemaining.setLayoutData(currentTimeRemaining_data);
		currentSetPointTimeRemaining.setText("--");
		currentSetPointTimeRemaining.setEnabled(true);
		currentSetPointTimeRemaining.setBackground(colorWhite);
		
		Label offsetLabel = new Label(info_statusTimeRemaining, SWT.NONE);
		offsetLabel.setText("Current offset:");
		offsetLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		offsetLabel.setBackground(colorWhite);
		
		currentOffset = new Label(info_statusTimeRemaining, SWT.NONE);
		GridData currentOffset_data = new GridData (SWT.FILL, SWT.FILL, false, false);
		currentOffset_data.widthHint = 80;
		currentOffset.setLayoutData(currentOffset_data);
		currentOffset.setText("--");
		currentOffset.setBackground(colorWhite);
		
		Label iteration = new Label(info_statusTimeRemaining, SWT.NONE);
		iteration.setText("Iteration:");
		iteration.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		iteration.setBackground(colorWhite);
		
		currentIteration = new Label(info_statusTimeRemaining, SWT.NONE);
		GridData currentIteration_data = new GridData (SWT.FILL, SWT.FILL, false, false);
		currentIteration_data.widthHint = 80;
		currentIteration.setLayoutData(currentIteration_data);
		currentIteration.setText("--");
		currentIteration.setBackground(colorWhite);
		
		// composite for location to view parameters
		Composite info_parameters = new Group(diagnosticsComposite, SWT.NULL);
		GridLayout infoPaneLayout2 = new GridLayout();
		infoPaneLayout2.numColumns = 2;
		infoPaneLayout2.makeColumnsEqualWidth = false;
		info_parameters.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		info_parameters.setLayout(infoPaneLayout2);
		info_parameters.setBackground(colorWhite);
		
		Label heaterLabel = new Label(info_parameters, SWT.NONE);
		heaterLabel.setText("Heater: ");
		heaterLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		heaterLabel.setBackground(colorWhite);
		
		// The parameter labels start as "??" and are replaced by populate during
		// createFormContent.
		heater = new Label(info_parameters, SWT.NONE);
		heater.setText("??");
		GridData heaterData = new GridData (SWT.FILL, SWT.FILL, false, false);
		heater.setLayoutData(heaterData);
		heater.setBackground(colorWhite);

		Label dutyCycle = new Label(info_parameters, SWT.NONE);
		dutyCycle.setText("Duty cycle: ");
		dutyCycle.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		dutyCycle.setBackground(colorWhite);
		
		dutyCycleDisplayLabel = new Label(info_parameters, SWT.NONE);
		dutyCycleDisplayLabel.setText("--");
		GridData dutyCycleUnits_Data = new GridData (SWT.FILL, SWT.FILL, false, false);
		dutyCycleDisplayLabel.setLayoutData(dutyCycleUnits_Data);
		dutyCycleDisplayLabel.setBackground(colorWhite);

		Label coolerLabel = new Label(info_parameters, SWT.NONE);
		coolerLabel.setText("Cooler: ");
		coolerLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		coolerLabel.setBackground(colorWhite);
		
		cooler = new Label(info_parameters, SWT.NONE);
		cooler.setText("??");
		GridData coolerData = new GridData (SWT.FILL, SWT.FILL, false, false);
		cooler.setLayoutData(coolerData);
		cooler.setBackground(colorWhite);

		Label expansionValveLabel = new Label(info_parameters, SWT.NONE);
		expansionValveLabel.setText("Expansion valve: ");
		expansionValveLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		expansionValveLabel.setBackground(colorWhite);
		
		expansionValve = new Label(info_parameters, SWT.NONE);
		expansionValve.setText("??");
		GridData expansionValveData = new GridData (SWT.FILL, SWT.FILL, false, false);
		expansionValve.setLayoutData(expansionValveData);
		expansionValve.setBackground(colorWhite);

		Label backPressureLabel = new Label(info_parameters, SWT.NONE);
		backPressureLabel.setText("Back pressure: ");
		backPressureLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		backPressureLabel.setBackground(colorWhite);
		
		backPressure = new Label(info_parameters, SWT.NONE);
		backPressure.setText("??");
		GridData backPressureData = new GridData (SWT.FILL, SWT.FILL, false, false);
		backPressure.setLayoutData(backPressureData);
		backPressure.setBackground(colorWhite);
		
		// group for manual control of bath
		manualGroup = new Group(diagnosticsComposite, SWT.NONE);
		GridLayout manualGroupLayout = new GridLayout();
		manualGroupLayout.numColumns = 3;
		manualGroupLayout.makeColumnsEqualWidth = false;
		manualGroup.setLayout(manualGroupLayout);
		GridData manualGroupData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		manualGroup.setLayoutData(manualGroupData);
		manualGroup.setBackground(colorWhite);
		manualGroup.setText("Bath Manual Setup");
		
		manualCurrentSetPointLabel = new Label(manualGroup, SWT.NONE);
		manualCurrentSetPointLabel.setText("Current Set Point: ");
		GridData manualCurrentSetPointLabelData = new GridData(SWT.FILL, SWT.FILL, false, false);
		manualCurrentSetPointLabelData.horizontalSpan = 2;
		manualCurrentSetPointLabel.setLayoutData(manualCurrentSetPointLabelData);
		manualCurrentSetPointLabel.setBackground(colorWhite);
						
		manualCurrentSetPoint = new Label(manualGroup, SWT.NONE);
		GridData manualCurrentSetPoint_data = new GridData(SWT.LEFT, SWT.FILL, false, false);
		manualCurrentSetPoint_data.widthHint = 80;
		manualCurrentSetPoint.setLayoutData(manualCurrentSetPoint_data);
		manualCurrentSetPoint.setText("--");
		manualCurrentSetPoint.setEnabled(true);
		manualCurrentSetPoint.setBackground(colorWhite);
		
		bathSetPointLabel = new Label(manualGroup, SWT.NONE);
		bathSetPointLabel.setText("Set Point:");
		bathSetPointLabel.setBackground(colorWhite);
		
		// a location to set the setpoint value
		bathSetPointSpinner = new Spinner(manualGroup, SWT.BORDER);
	
		bathSetPointSpinner.setDigits(2);
		bathSetPointSpinner.setIncrement(increment);
		bathSetPointSpinner.setMinimum(minSetpoint);
		bathSetPointSpinner.setMaximum(maxSetpoint);
		// Raw 400 with two digits shows as 4.00 °C, like the other spinners.
		bathSetPointSpinner.setSelection(400);
		bathSetPointSpinner.setEnabled(true);
		
		saveSetPoint = new Button(manualGroup, SWT.PUSH);
		saveSetPoint.setText("      Set      ");
		saveSetPoint.setLayoutData(new GridData (SWT.LEFT, SWT.CENTER, true, false));
		saveSetPoint.setBackground(colorWhite);
		
		// Sends the spinner value in degrees as the bath setpoint. The shown setpoint labels
		// change only on the next updateSetPoint cycle, and a failure is only logged.
		saveSetPoint.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				
				try {
					clientTCalModel.setSetPoint(Double.parseDouble(bathSetPointSpinner.getText()));
				} catch (RBRInstrumentException e) {
					debugLogger.error(e.getMessage());
				}
				
				
			}
		});
				
	}

	/**
	 * Toggles every manual-control widget together. It is disabled on Start and enabled on Stop,
	 * in the stopped populate path and in the update thread's resync.
	 */
	private void manualGroupEnable(boolean b) {
		
		manualCurrentSetPointLabel.setEnabled(b);
		manualCurrentSetPoint.setEnabled(b);
		bathSetPointLabel.setEnabled(b);
		bathSetPointSpinner.setEnabled(b);
		saveSetPoint.setEnabled(b);
				
	}

	/**
	 * Copies the model into the widgets in one of two layouts, stopped or running. It is
	 * synchronized on the page, the same lock that guards the formatted strings written by the
	 * update thread. It runs on the UI thread, from createFormContent, the offset button and the
	 * update runnable.
	 */
	protected synchronized  void populate() {

		try {

			// get the cached values
			Double[] cached_setPoints = clientTCalModel.getCachedSetPoints();
			
			// The cached setpoint array and the timeouts read below are indexed up to row 14, so
			// the model must supply at least 15 entries.
			numberOfSetPoints = clientTCalModel.getNumberOfSetPoints();

			// we're not started - set initial state of UI
			if (!clientTCalModel.isStarted()) {
				
				//set the current setpoint
				setPoint = clientTCalModel.getCurrentSetPoint();

				// If the first read returns null, the model is asked once more; the value may
				// still be null afterwards.
				if (setPoint == null)
					setPoint = clientTCalModel.getCurrentSetPoint();

				// current bath temperature
				bathTemperature = clientTCalModel.getCurrentTemperatures()[0];
								
				// Converts degrees to raw spinner units, for example 21.5 becomes
				// Math.round(2150.0), which is 2150.
				for (int i = 0; i < NUMBER_INTERVALS; i++) 
					setPointSpinners[i].setSelection((int) Math.round(cached_setPoints[i] * 100));

				// Row 0 is always enabled; enabling it also unlocks row 1's check box.
				enableSection(0);

				// set initial number of enabled setpoints
				if (numberOfSetPoints == 0)
					numberOfSetPoints = 8;

				// When the model reports zero setpoints, eight rows are checked by default. These
				// boxes are disabled here, and enableSelectedSetpoints later re-enables every
				// checked row's box except row 0's.
				for (int i=0; i<numberOfSetPoints; i++) 
				{
					// enabled button state for these setpoint modules
	                checkButtons[i].setSelection(true);
	                checkButtons[i].setEnabled(false);
				}
			
				// proceed to gray out or check the necessary stuff now
				enableSelectedSetpoints();
								
				// Puts the button and flag into the stopped state whatever the button showed
				// before.
				stopped = true;
				start.setEnabled(true);
				start.setText("Start");

				// enable the manual group
				manualGroupEnable(true);

				// offset and offset text
				if (clientTCalModel.isUsingOffset()) {
					// The offset value is read from the model in both branches, but it is
					// displayed only while in use.
					offsetButton.setText(DISABLEOFFSET);
					offset = clientTCalModel.getOffset();
					currentOffset.setText((formatter.format(offset).toString())+"°C");
				} else {
					offsetButton.setText(ENABLEOFFSET);
					offset = clientTCalModel.getOffset();
					currentOffset.setText("--");
				}

				// The rest temperature is scaled by 100 like the setpoints and stays editable
				// while stopped.
				restingTempSpinner.setSelection((int) Math.round(clientTCalModel.getRestTemp() * 100));
				restingTempSpinner.setEnabled(true);
				restingTempLabel.setEnabled(true);

			} else {  // we are STARTED - set the state of the UI

				// Running layout: every editable control is locked and Start acts as Stop.
				stopped = false;

				//set the current setpoint
				setPoint = clientTCalModel.getCurrentSetPoint();

				// atSetPoint?
				atSetPoint = clientTCalModel.isAtSetPoint();

				// time outs for each setpoint
				Long [] tm = clientTCalModel.getTimeOuts();

				// Kept for reference; the visible countdown comes from the model's formatted
				// string in the timer thread.
				remainingTime = clientTCalModel.getRemainingTime();				

				// loop or not
				checkLoop.setSelection(clientTCalModel.getLoopEnabled());					

				for (int i = 0; i < NUMBER_INTERVALS; i++) {
					setPointSpinners[i].setSelection((int) Math.round(cached_setPoints[i] * 100));
				}

				// set the client side variables for use within the UI
				
				setPoints = new Double[numberOfSetPoints];
				// Rebuilds the arrays from the first numberOfSetPoints cached entries, which are
				// the rows the running sequence uses.
				intervals = new Long[numberOfSetPoints];				

				for (int i=0; i<numberOfSetPoints; i++)
				{
					setPoints[i] = cached_setPoints[i];
					intervals[i] = tm[i];					
				}

				// The model stores timeouts in seconds, and the picker expects milliseconds. For
				// example, 5400 becomes 5,400,000 ms, which shows as 01:30:00.
				for (int i=0; i<NUMBER_INTERVALS; i++) 
					intervalCDateTime[i].setSelection(new Duration(tm[i]*1000));				
				
				for (int i=0; i<numberOfSetPoints; i++)				
					checkButtons[i].setSelection(true);								

				// disable the panel
				disablePanel();
				
				start.setEnabled(true);
				start.setText("Stop");

				// offset and offset button text
				if (clientTCalModel.isUsingOffset()) {
					offsetButton.setText(DISABLEOFFSET);
					offset = clientTCalModel.getOffset();
					currentOffset.setText((formatter.format(offset).toString())+"°C");
				} else {
					offsetButton.setText(ENABLEOFFSET);
					offset = clientTCalModel.getOffset();
					currentOffset.setText("--");
				}

				restingTempSpinner.setSelection((int) Math.round(clientTCalModel.getRestTemp() * 100));
				// The rest temperature cannot be edited while running.
				restingTempSpinner.setEnabled(false);
				restingTempLabel.setEnabled(false);

			}

			// bath parameters
			parameters = clientTCalModel.getBathParameters();

			// A true flag maps to High, On, Open and On in that order, and false to Low, Off,
			// Closed and Off.
			heater.setText(parameters[0] ? "High" : "Low");
			cooler.setText(parameters[1] ? "On" : "Off");
			expansionValve.setText(parameters[2] ? "Open" : "Closed");
			backPressure.setText(parameters[3] ? "On" : "Off");
			
			// A null duty cycle shows "--"; otherwise the value is suffixed with "%", so 45 shows
			// "45%".
			dutyCycle = clientTCalModel.getCurrentDutyCycle();

			if (dutyCycle == null)
				dutyCycleDisplayLabel.setText("--");
			else
				dutyCycleDisplayLabel.setText(dutyCycle.toString()+PERCENT);

		} catch (RBRInstrumentException e) {
			
			// An instrument exception anywhere above abandons the remaining steps, so some widgets
			// may keep their previous values.
			debugLogger.info(e.getMessage());

		}
		
	}

	/**
	 * runThreads is cleared so both loops fail their next check. The interrupts wake threads from
	 * Thread.sleep, which then catch InterruptedException and break. Runnables already queued
	 * check parent.isDisposed before touching widgets.
	 */
	@Override
	public final void dispose() {

		super.dispose();
		
		runThreads = false;
		
		// interrupt and kill the timer thread if it exists
		if (timer!=null)
		{
			timer.interrupt();
			timer = null;
		}
		
		// and the other thread
		if (myThread!=null)
		{
			myThread.interrupt();
			myThread = null;
		}
		
	}

	/**
	 * Always posted through asyncExec, so even when called on the UI thread it runs after the
	 * caller returns. Rows are walked in order: each checked row is enabled and unlocks the next
	 * row's check box. The first unchecked row is disabled but keeps its check box usable, and
	 * every later row is disabled and unchecked. For example, with rows 0-2 and 5 checked, rows
	 * 0-2 become enabled, row 3 can be checked, and row 5 is unchecked.
	 */
	protected void enableSelectedSetpoints() {

		display.asyncExec(new Runnable() {    			
			public void run() 
			{		
				// ui disposed?
				if (parent.isDisposed()) return;

				numberOfSetPoints = 0;

				// if the check button is enabled we enable that section of the panel
				for (int i=0; i<NUMBER_INTERVALS; i++) 
				{
					// if selected we enable the selected setpoint module
					if (checkButtons[i].getSelection()) 
					{	
												
						// enableSection also enables this row's check box; row 0's box is turned
						// off again just below.
						enableSection(i);
						
						// enable the next check button if available
						if (i!=NUMBER_INTERVALS-1)
							checkButtons[i+1].setEnabled(true);

						// first setpoint can not be looped and is disabled
						if (i==0)
						{
							// Row 0's box is locked because the sequence needs at least one
							// setpoint. The loop box is disabled when row 0 is the only checked
							// row and re-enabled once row 1 is checked.
							checkButtons[i].setEnabled(false);

							// with only the first setpoint there is nothing to loop
							checkLoop.setEnabled(false);
						}
						else
							checkLoop.setEnabled(true);
					}
					else {

						// disableSection also disables the check box, so it is re-enabled next to
						// let the user extend the sequence from this row.
						disableSection(i);
						
						// we also ensure that the check button is enabled in case it was just disabled above
						checkButtons[i].setEnabled(true);

						// if this happens we uncheck the rest also effectively stopping the flow so far
						if (i!=NUMBER_INTERVALS-1)
						{
							for (int j=i+1; j<NUMBER_INTERVALS; j++) {
								disableSection(j);
								checkButtons[j].setSelection(false);
							}

							// Stops the walk because every later row has just been forced off.
							return;
						}
					}
				}
			}
		});								

	}

	/**
	 * Turns on all five widgets of row i. Row 1 always exists, since NUMBER_INTERVALS is 15.
	 */
	protected void enableSection(int i) {

		setPointSpinners[i].setEnabled(true);
		setpointLabels[i].setEnabled(true);
		checkButtons[i].setEnabled(true);
		tempIntervals[i].setEnabled(true);
		intervalCDateTime[i].setEnabled(true);
		
		// if we are enabling setpoint #0 we also enable the check button of setpoint #1
		if (i==0) {
			checkButtons[1].setEnabled(true);
		}
	}

	/**
	 * Turns off all five widgets of row i without changing its check state.
	 */
	protected void disableSection(int i) {
		
		setPointSpinners[i].setEnabled(false);
		setpointLabels[i].setEnabled(false);
		checkButtons[i].setEnabled(false);
		tempIntervals[i].setEnabled(false);
		intervalCDateTime[i].setEnabled(false);
	}

	/**
	 * Locks every row, the loop box and the Start button. Both callers re-enable Start afterwards.
	 */
	protected void disablePanel() {
				
		for (int i=0; i<NUMBER_INTERVALS; i++)
			disableSection(i);
		
		for (int i=0; i<NUMBER_INTERVALS; i++)
			checkButtons[i].setEnabled(false);
		
		checkLoop.setEnabled(false);

		start.setEnabled(false);		
	}

	/**
	 * Counts every checked box in the 15 rows and stores the count in numberOfSetPoints as well as
	 * returning it. Given the contiguous-prefix rule, this equals the index after the last checked
	 * row.
	 */
	public Integer getNumberOfSetPoints() {
				
		numberOfSetPoints = 0;
		
		for (int i = 0; i < NUMBER_INTERVALS; i++) 
		{
			if (checkButtons[i].getSelection())
				numberOfSetPoints = numberOfSetPoints+1;
		}

		return numberOfSetPoints;
	}
			
	/**
	 * Runs on the update thread. It reads both temperatures from the model, retrying once if
	 * either is null, then formats them and posts the label update. For example, a bath reading of
	 * 20.15 shows as "20.1500 °C".
	 */
	protected void updateTemperature() {
				
		try {
			
			Double[] temps = clientTCalModel.getCurrentTemperatures();
			bathTemperature = temps[0];
			sprtTemperature = temps[1];
			
			// retry once if either reading is missing
			if (bathTemperature==null || sprtTemperature==null)
			{							
				temps = clientTCalModel.getCurrentTemperatures();
				
				bathTemperature = temps[0];
				sprtTemperature = temps[1];
			}

			// Stored in fields for the runnable, which shows whatever these fields hold when it
			// runs.
			// A missing reading leaves the labels as they were.
			if (bathTemperature==null || sprtTemperature==null)
				return;

			// Shares a lock with the synchronized populate so both do not use the shared formatter
			// at once.
			synchronized (this) {
				formattedbathTemperature = formatter.format(bathTemperature);
				formattedSPRTTemperature = formatter.format(sprtTemperature);
			}

			display.asyncExec(new Runnable() {

				public void run() {

					// Skips the update when the page or display was disposed between posting and
					// running.
					if (!display.isDisposed() && !parent.isDisposed()) {

						currentTemp.setText(formattedbathTemperature + " °C");
						currentTemp.setEnabled(true);
						
						currentSPRTTemp.setText(formattedSPRTTemperature + " °C");
						currentSPRTTemp.setEnabled(true);
					}
				}
			});

		} catch (RBRInstrumentException e) {
			debugLogger.info(e.getMessage());

		}
	}

	/**
	 * Runs on the update thread. It writes the same formatted setpoint to both the diagnostics
	 * label and the manual group label. A null setpoint leaves both labels unchanged.
	 */
	protected void updateSetPoint() {
		
		try {

			setPoint = clientTCalModel.getCurrentSetPoint();
			
			if (setPoint == null)
				return;

			// Written under the page lock; the runnable reads the field as it is when the runnable
			// runs.
			synchronized (this) {
				formattedsetPoint = formatter.format(setPoint);
			}

			display.asyncExec(new Runnable() {

				public void run() {

					if (!display.isDisposed() && !parent.isDisposed()) {
						
						currentSetPoint.setText(formattedsetPoint + " °C");
						manualCurrentSetPoint.setText(formattedsetPoint + " °C");
					}
				}
			});
						
		} catch (RBRInstrumentException e) {
			debugLogger.info(e.getMessage());
		}
	}

	/**
	 * Once a second, while running and the page is alive, posts an update of the remaining-time
	 * label. It shows the model's formatted time while a sequence runs and "--" otherwise. An
	 * interrupt ends the loop.
	 */
	class MyTimerThread extends Thread {

		public void run() {

			while (runThreads && (!display.isDisposed()) && (!(parent.isDisposed()))) {

				try {

						display.asyncExec(new Runnable() {

							public void run() {
								
								if (parent.isDisposed())
									return;

								// stopped is read on the UI thread here, where the Start/Stop
								// handler and the update runnable also write it.
								if (!stopped) {
									currentSetPointTimeRemaining.setText(clientTCalModel.getFormattedTimeRemainingString());
								} else
									currentSetPointTimeRemaining.setText("--");
							}
						});

					// The sleep sets the one-second refresh rate and is the point where dispose's
					// interrupt takes effect.
					Thread.sleep(1000);

				} catch (InterruptedException err) {
					debugLogger.info("************TIMER *********** (UI) INTERRUPTED......Stopping");
					break;
				}
			}
		}
	}

	/**
	 * Every two seconds, queues a UI runnable that syncs the page with the model, then reads the
	 * temperatures and setpoint on this thread. The cycle ends when runThreads is cleared, the
	 * display is disposed, or the sleep is interrupted.
	 */
	protected class MyUpdateThread extends Thread {

		public void run() {

			while (runThreads && (!display.isDisposed())) {

				display.asyncExec(new Runnable() {
					
					public void run() {

						if (parent.isDisposed())
							return;

						// sanity check and stopper
						if (stopped && start.getText()!="Start") {

							// The model has stopped but the button still shows Stop, for example
							// when the sequence ended without the button being pressed. The page
							// is returned to its stopped layout. Here stopped still holds the
							// previous cycle's value.
							manualGroupEnable(true);
							start.setText("Start");
							enableSelectedSetpoints();
							currentIteration.setText("--");
						} 

						// An iteration of 0 means no sequence is running, so "--" is shown instead
						// of a number.
						if (clientTCalModel.getIteration().intValue() == 0)
							currentIteration.setText("--");
						else
							currentIteration.setText(clientTCalModel.getIteration().toString());					

						// stopped is refreshed from the model each cycle, and populate re-copies
						// the full model state only while a sequence runs.
						stopped = !clientTCalModel.getStarted();

						// populate from the backing model
						if (!stopped)
							populate();

						// update the diagnostic information
						parameters = clientTCalModel.getBathParameters();
												
						// The same mapping as in populate, repeated so parameters stay current
						// while stopped, when populate is not called from here.
						heater.setText(parameters[0] ? "High" : "Low");
						cooler.setText(parameters[1] ? "On" : "Off");
						expansionValve.setText(parameters[2] ? "Open" : "Closed");
						backPressure.setText(parameters[3] ? "On" : "Off");

						dutyCycle = clientTCalModel.getCurrentDutyCycle();

						if (dutyCycle == null)
							dutyCycleDisplayLabel.setText("--");
						else
							dutyCycleDisplayLabel.setText(dutyCycle.toString()+PERCENT);
					}
				});

				// These run on this background thread rather than inside the runnable, and they
				// post their own label updates.
				updateTemperature();
				updateSetPoint();

				try {
					// Sets the two-second cycle and is where dispose's interrupt ends the thread.
					Thread.sleep(2000);
				} catch (InterruptedException err) {
					debugLogger.info("************MyUpdateThread ******(UI) INTERRUPTED......Stopping");
					break;
				}
			}
		}
	}

	/**
	 * Shared by all row check boxes: any toggle recomputes which rows are enabled.
	 */
	public class SectionListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent event) {
			enableSelectedSetpoints();
		}
	}
}
