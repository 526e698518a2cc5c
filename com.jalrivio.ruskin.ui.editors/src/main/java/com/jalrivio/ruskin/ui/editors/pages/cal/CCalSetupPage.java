/*
 * Builds an SWT forms page for programming a sequence of up to eight bath setpoints, each held for
 * an interval. It also holds a loop or resting-temperature choice, a Start button, a Monitor
 * readout group, and a Register group of indicator checkboxes and two vertical scales.
 * createFormContent puts the set section in the left column and the register section in the right,
 * with the monitor group under the set section. Per-section widgets sit in parallel arrays indexed
 * 0 to 7. Each section checkbox shares one SectionListener, which calls enableSelectedSetpoints to
 * work out from the tick states which sections and options are usable.
 */
package com.jalrivio.ruskin.ui.editors.pages.cal;

import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.joda.time.Duration;

public class CCalSetupPage extends FormPage {
	
	private static String INTERVAL = "Interval:";
	
	private static final String GLYCOL_CHILLER = "Glycol chiller";		
	private static final String GLYCOL_PUMP = "Glycol pump";
	private static final String SEAWATER_PUMP = "Seawater pump";
	private static final String GLYCOL_HEATER = "Glycol heater";
	
	private static final String OFF = "Off";
	private static final String ON = "On";
	private static final String UNKNOWN = "Unknown";
	
	private static final String CONFIGURATION = "Configuration";
	private static final String REGISTER_LABEL = "Glycol";
	private static final String HOT_LABEL = "HOT";  
	private static final String COLD_LABEL = "COLD";  
	private static final String REGISTER = "Register";  
	
	private static final Integer INCREMENT = 100;  //Temp selector increment - 100 = 1 Degree
	private static final Integer REGISTER_MAX = 4095;
	private static final Integer REGISTER_MIN = 0;

	/**Bath setpoint min+max range **/
	protected Integer minSetpoint = 0, maxSetpoint = 0, numberOfSetPoints;
	
	/**
	 * Looked up through Display.getCurrent() when the page is constructed, so the constructor has
	 * to run on the UI thread. It is a system color owned by the display and is not to be disposed
	 * here.
	 */
	protected Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

	
	/************************************************************************************************************************************************************************/
	//Widget declarations
	protected Button startButton;
	protected Button loopCheckboxButton;
	
	//Configure
	protected Button [] checkButtons = new Button[8];  //one per section
	protected Spinner []setPointSpinners= new Spinner[8] ;  //one per section
	protected Label []setPointLabels= new Label[8] ; //one per section
	protected Label []intervalLabels= new Label[8] ;// one per section
	protected org.eclipse.nebula.widgets.cdatetime.CDateTime [] intervalCDateTimes = new CDateTime[8] ;  // one per section

	protected Button restingTempButton;
	protected Spinner restingTempSpinner;
	
	/**
	 * Monitor value labels, each created showing "--" until code sets their text.
	 */
	protected Label currentTemp, currentSetPoint,currentSetPointTimeRemaining, currentIteration;
	
	protected Scale hotColdSetScale;
	protected Scale hotColdActualScale;
	
	protected Button glycolChillerButton;
	protected Button glycolHeaterButton;
	protected Button glycolPumpButton;
	protected Button seawaterPumpButton;
	
	/************************************************************************************************************************************************************************/
	
	/** Set section listener **/
	protected SectionListener sectionListener = new SectionListener();

	
	

	/**
	 * Constructor
	 * @param editor
	 * @param id
	 * @param title
	 */
	public CCalSetupPage(FormEditor editor, String id, String title) {
		super(editor, id, title);
		
		
	}
	/**
	 * Creates the page content<br>
	 * overrides the FormPage
	 * @param form
	 */
	@Override
	protected void createFormContent(IManagedForm form) {
		super.createFormContent(form);
		ScrolledForm scrolledForm = form.getForm(); 
		
		///////////////////////////////
		scrolledForm.getBody().setLayout(new GridLayout());
		scrolledForm.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		///////////////////////////////
		Composite pageComposite = new Composite(scrolledForm.getBody(), SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;
		
		pageComposite.setLayout(gridLayout);
		pageComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		
		
		pageComposite.setBackground(WHITE);
		scrolledForm.setContent(pageComposite);
		// Call order decides placement: pageComposite's GridLayout has two columns filled left to
		// right. The set section, with the monitor group inside it, lands in the left column and
		// the register section in the right.
		createSetSection(pageComposite);
		createRegisterSection(pageComposite);
		
	}
	
	
	
	
	
	
	/**
	 * 
	 * @param pageComposite
	 */
	protected void createRegisterSection(Composite pageComposite)
	{
		
		Composite parent = new Composite(pageComposite, SWT.NONE);
		parent.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		parent.setLayout(new GridLayout(1, false));
		parent.setBackground(WHITE);
		
		Group group = new Group(parent, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		group.setLayout(layout);
		group.setText(REGISTER); 
		group.setEnabled(true);
		group.setBackground(WHITE);
		
		Composite checkboxes = new Composite(group, SWT.BORDER);
		GridLayout gridLayoutCalibration = new GridLayout();
		gridLayoutCalibration.numColumns = 1;
		gridLayoutCalibration.makeColumnsEqualWidth = false;// equal width of all columns
		gridLayoutCalibration.verticalSpacing=0;
		checkboxes.setLayout(gridLayoutCalibration);
		checkboxes.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		checkboxes.setBackground(WHITE);
		
		// The four device checkboxes are created disabled, so the user cannot toggle them. They
		// act as indicators whose ticks can only be set from code through these fields.
		glycolChillerButton = new Button(checkboxes, SWT.CHECK);
		glycolChillerButton.setText(GLYCOL_CHILLER);
		glycolChillerButton.setBackground(WHITE);
		glycolChillerButton.setEnabled(false);
		
		glycolHeaterButton = new Button(checkboxes, SWT.CHECK);
		glycolHeaterButton.setText(GLYCOL_HEATER);
		glycolHeaterButton.setBackground(WHITE);
		glycolHeaterButton.setEnabled(false);
		
		glycolPumpButton = new Button(checkboxes, SWT.CHECK);
		glycolPumpButton.setText(GLYCOL_PUMP);
		glycolPumpButton.setBackground(WHITE);
		glycolPumpButton.setEnabled(false);
		
		seawaterPumpButton = new Button(checkboxes, SWT.CHECK);
		seawaterPumpButton.setText(SEAWATER_PUMP);
		seawaterPumpButton.setBackground(WHITE);
		seawaterPumpButton.setEnabled(false);
		
		
		////////////////////////
		//Hot Cold Scales
		//HOT
		//----------|-----------
		//COLD
		
		Composite slider = new Composite(group, SWT.BORDER);
		GridLayout gridLayoutSlider = new GridLayout();
		gridLayoutSlider.numColumns = 2;
		gridLayoutSlider.makeColumnsEqualWidth = false;// equal width of columns
		gridLayoutSlider.verticalSpacing=0;
		gridLayoutSlider.horizontalSpacing=20;
		slider.setLayout(gridLayoutSlider);
		GridData gridDataSlider = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridDataSlider.heightHint=200;
		slider.setLayoutData(gridDataSlider);
		slider.setBackground(WHITE);
		
		// The slider grid has two columns and the caption labels span both. This gives a title
		// row, a HOT row above the scales, the two scales side by side in one row, and a COLD row
		// below.
		Label hotColdLabel = new Label(slider, SWT.NONE);
		hotColdLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		hotColdLabel.setText(REGISTER_LABEL);
		hotColdLabel.setBackground(WHITE);
		
		Label hotColdSetPointLabel = new Label(slider, SWT.NONE);
		hotColdSetPointLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		hotColdSetPointLabel.setText(HOT_LABEL);  
		hotColdSetPointLabel.setBackground(WHITE);
		
		// Left scale of the pair. Both scales share the REGISTER_MIN..REGISTER_MAX range, so their
		// positions can be compared directly.
		hotColdSetScale = new Scale(slider, SWT.VERTICAL);
		GridData scaleGrid = new GridData(SWT.FILL, SWT.CENTER, true, true);
		hotColdSetScale.setLayoutData(scaleGrid);
		hotColdSetScale.setSize(12, 12);
		hotColdSetScale.setMaximum(REGISTER_MAX);
		hotColdSetScale.setMinimum(REGISTER_MIN);
		hotColdSetScale.setSelection(0);
		// The page increment is a quarter of the range using integer division: (4095 - 0) / 4 =
		// 1023.
		hotColdSetScale.setPageIncrement((REGISTER_MAX - REGISTER_MIN) / 4);
		hotColdSetScale.setBackground(WHITE);
		
		//Widgets for actual value scale
		hotColdActualScale = new Scale(slider, SWT.VERTICAL);
		GridData scaleGrid2 = new GridData(SWT.FILL, SWT.CENTER, true, true);
		hotColdActualScale.setLayoutData(scaleGrid2);
		hotColdActualScale.setSize(12, 12);
		hotColdActualScale.setMaximum(REGISTER_MAX);
		hotColdActualScale.setMinimum(REGISTER_MIN);
		hotColdActualScale.setSelection(0);
		hotColdActualScale.setPageIncrement((REGISTER_MAX - REGISTER_MIN) / 4);
		// Disabled so it only displays a value set from code, to the right of the set scale.
		hotColdActualScale.setEnabled(false);
		
		Label currentHotColdLabel = new Label(slider, SWT.NONE);
		currentHotColdLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		currentHotColdLabel.setText(COLD_LABEL);
		currentHotColdLabel.setBackground(WHITE);
			
		
		
		
		
		
	}
	
	
	/**
	 * Set section
	 */
	protected void createSetSection(Composite pageComposite){
		
		// Single-column wrapper: the Configure group goes in first, and createMonitorSection adds
		// the Monitor group below it at the end of this method.
		Composite parent = new Composite(pageComposite, SWT.NONE);
		parent.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		parent.setLayout(new GridLayout(1, false));
		parent.setBackground(WHITE);
		
		Group group = new Group(parent, SWT.NONE);
		group.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		GridLayout layout = new GridLayout();
		// Two columns: sections 0-3 go into spinners on the left and 4-7 into spinners2 on the
		// right. The option row and Start row below span both columns.
		layout.numColumns = 2;
		group.setLayout(layout);
		group.setText("Configure"); 
		group.setEnabled(true);
		group.setBackground(WHITE);
		
		
		Composite spinners = new Composite(group, SWT.BORDER);
		GridLayout gridLayoutSpinners = new GridLayout();
		gridLayoutSpinners.numColumns = 1;
		gridLayoutSpinners.makeColumnsEqualWidth = false;// equal width of columns
		gridLayoutSpinners.verticalSpacing=0;
		spinners.setLayout(gridLayoutSpinners);
		spinners.setBackground(WHITE);
				
		Composite spinners2 = new Composite(group, SWT.BORDER);
		GridLayout gridLayoutSpinners2 = new GridLayout();
		gridLayoutSpinners2.numColumns = 1;
		gridLayoutSpinners2.verticalSpacing=0;
		gridLayoutSpinners2.makeColumnsEqualWidth = false;// equal width of columns
		spinners2.setLayout(gridLayoutSpinners2);
		spinners2.setBackground(WHITE);
		
		Composite spinner;
		
		for (int i=0; i<8; i++){ 
			if (i<4 ){
				spinner= new Composite(spinners, SWT.NONE);  //for the left hand side spinner
			}
			else{
				spinner= new Composite(spinners2, SWT.NONE);  //for the right hand side spinner
			}
				
			GridLayout spinnerLayout = new GridLayout();
			// Five columns match the five widgets added per section (checkbox, setpoint spinner,
			// unit label, interval label, interval picker), so each section takes one row.
			spinnerLayout.numColumns = 5;//
			spinnerLayout.makeColumnsEqualWidth = false; 
			spinner.setLayout(spinnerLayout);
			spinner.setBackground(WHITE);
			
			checkButtons[i] = new Button(spinner, SWT.CHECK);
			GridData rowGridData = new GridData(); 
			checkButtons[i].setLayoutData(rowGridData);
			// Section 0 is ticked and locked, so at least one setpoint is always counted.
			// Checkboxes 1 to 7 start enabled. A tick made out of order, say 5 first, is undone by
			// enableSelectedSetpoints, which stops at unticked 1 and unticks everything above it.
			if (i==0) {  //select setpoint 1 only and disable
				checkButtons[i].setSelection(true);
				checkButtons[i].setEnabled(false);
			}

			checkButtons[i].addSelectionListener(sectionListener);
			checkButtons[i].setBackground(WHITE);
			
			setPointSpinners[i] = new Spinner(spinner,SWT.BORDER);
			setPointSpinners[i].setLayoutData(new GridData());
			// With two digits, a selection value is shown divided by 100. So 400 displays as 4.00,
			// and one INCREMENT step of 100 is 1.00.
			setPointSpinners[i].setDigits(2);
			setPointSpinners[i].setIncrement(INCREMENT);
			setPointSpinners[i].setMinimum(minSetpoint);
			setPointSpinners[i].setMaximum(maxSetpoint);
			setPointSpinners[i].setSelection(400); //set to 4deg
			// Every section starts disabled except section 0, which is always in use. Other
			// sections are enabled only by enableSelectedSetpoints, which runs after a checkbox click.
			setPointSpinners[i].setEnabled(i==0);
			setPointSpinners[i].setBackground(WHITE);
			
			setPointLabels[i] = new Label(spinner, SWT.NONE);
			setPointLabels[i].setLayoutData(new GridData());
			setPointLabels[i].setText("°C"); //degC
			setPointLabels[i].setEnabled(i==0);
			setPointLabels[i].setBackground(WHITE);

			intervalLabels[i]= new Label(spinner, SWT.NONE);

			
			intervalLabels[i].setText(INTERVAL);
			intervalLabels[i].setBackground(WHITE);
			
			
			

			intervalCDateTimes[i] = new CDateTime(spinner, 67108865);
			intervalCDateTimes[i].setLayoutData(new GridData());
			// Used as a duration picker. The bounds and selection below are joda Durations built
			// from milliseconds, and the pattern shows them as hours, minutes and seconds.
			intervalCDateTimes[i].setPattern("hh:mm:ss");
			intervalCDateTimes[i].setMinimumDuration(new Duration(1000));  //Minimum time = 1second
			intervalCDateTimes[i].setMaximumDuration(new Duration(24*60*60*1000));  //Maximum time = 24hr
			intervalCDateTimes[i].setSelection(new Duration(60*60*1000));  //1hour
			intervalCDateTimes[i].setEnabled(i==0);// Initially disabled except section 0
			intervalCDateTimes[i].setBackground(WHITE);
			
			///////////////////////
			 

		}


		/////////
		//loop + resting temp options
		Composite checkbox = new Composite(group, SWT.NONE);
		// Spans both columns of the group, so the loop/resting row sits under both section
		// columns.
		GridData checkgridData = new GridData(GridData.FILL_HORIZONTAL);
		checkgridData.horizontalSpan=2;
		GridLayout checkgrid = new GridLayout();
		checkgrid.numColumns = 3;//
		checkgrid.makeColumnsEqualWidth = false; 
		checkbox.setLayout(checkgrid);
		checkbox.setLayoutData(checkgridData);
		checkbox.setBackground(WHITE);
		
		// The two radio buttons share this parent, so SWT treats them as one group and a user
		// click on either deselects the other. Loop starts disabled; enableSelectedSetpoints
		// enables it only once a section above 0 is ticked.
		loopCheckboxButton = new Button(checkbox, SWT.RADIO);
		loopCheckboxButton.setText("Continuous Loop");
		loopCheckboxButton.setBackground(WHITE);
		loopCheckboxButton.setEnabled(false);
		
		
		//
		restingTempButton = new Button(checkbox, SWT.RADIO);
		restingTempButton.setText("Resting Temp:");
		restingTempButton.setBackground(WHITE);
		restingTempButton.setSelection(true);
		//
		restingTempSpinner = new Spinner(checkbox,SWT.BORDER);
		restingTempSpinner.setDigits(2);
		restingTempSpinner.setIncrement(INCREMENT);
		restingTempSpinner.setMinimum(minSetpoint);
		restingTempSpinner.setMaximum(maxSetpoint);
		restingTempSpinner.setSelection(400); //set to 4deg
		restingTempSpinner.setEnabled(true);

		
		//Enable / disable resting temp on loop selection
		loopCheckboxButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {}
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				//If continuous loop selected, disable resting temp
				boolean isLoopSelected = loopCheckboxButton.getSelection();
				restingTempSpinner.setEnabled(!isLoopSelected);
			} 
		});

		
		
		Composite startBut = new Composite(group, SWT.NONE);//start button
		GridData startGridData= new GridData(GridData.FILL_HORIZONTAL);
		startGridData.horizontalSpan=2;
		GridLayout startgrid = new GridLayout();
		startgrid.numColumns = 2;//
		startgrid.makeColumnsEqualWidth = false; 
		startBut.setLayout(startgrid);
		startBut.setLayoutData(startGridData);
		startBut.setBackground(WHITE);
		
		startButton = new Button(startBut, SWT.PUSH);
		// The padding spaces widen the button, since its GridData sets no width hint.
		startButton.setText("         Start         ");
		startButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		startButton.setBackground(WHITE);
			
		////////
		createMonitorSection(parent);
		
	}
	
	/**
	 * Creates the monitor section
	 */
	protected void createMonitorSection(Composite pageComposite){
		Group group = new Group(pageComposite, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		group.setLayout(layout);
		group.setText("Monitor"); 
		group.setEnabled(true);
		group.setBackground(WHITE);
		
		
		
		Composite monitorComposite1 = new Composite(group, SWT.NONE);
		GridLayout monitorGrid1 = new GridLayout();
		// Two columns pair each caption label with its value label, one pair per row: temperature,
		// set point, time remaining, iteration.
		monitorGrid1.numColumns = 2;
		monitorGrid1.makeColumnsEqualWidth = false;
		monitorComposite1.setLayout(monitorGrid1);
		monitorComposite1.setBackground(WHITE);
		
		Label currentTempLabel = new Label(monitorComposite1, SWT.NONE);
		currentTempLabel.setText("Current Bath Temperature: "); 
		currentTempLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		currentTempLabel.setBackground(WHITE);
		
		currentTemp = new Label(monitorComposite1, SWT.NONE);
		// The width hint reserves room for values longer than the initial "--".
		GridData gridd = new GridData(SWT.LEFT, SWT.FILL, false, false);
		gridd.widthHint = 80;
		currentTemp.setLayoutData(gridd);
		currentTemp.setText("--"); 
		currentTemp.setEnabled(false);
		currentTemp.setBackground(WHITE);
		
		Label currentTempLabel2 = new Label(monitorComposite1, SWT.NONE);
		currentTempLabel2.setText("Current Set Point: "); 
		currentTempLabel2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		currentTempLabel2.setBackground(WHITE);
		
		currentSetPoint = new Label(monitorComposite1, SWT.NONE);
		GridData gridd2 = new GridData(SWT.LEFT, SWT.FILL, false, false);
		gridd2.widthHint = 80;
		currentSetPoint.setLayoutData(gridd2);
		currentSetPoint.setText("--"); 
		currentSetPoint.setEnabled(true);
		currentSetPoint.setBackground(WHITE);
		
		
		Label currentSetPointTimeRemainingLabel = new Label(monitorComposite1, SWT.NONE);
		currentSetPointTimeRemainingLabel.setText("Time remaining @ setpoint: "); 
		currentSetPointTimeRemainingLabel.setBackground(WHITE);
		
		currentSetPointTimeRemainingLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		currentSetPointTimeRemainingLabel.setBackground(WHITE);
		
		currentSetPointTimeRemaining = new Label(monitorComposite1, SWT.NONE);
		GridData gridd3 = new GridData(SWT.LEFT, SWT.FILL, false, false);
		gridd3.widthHint = 80;
		currentSetPointTimeRemaining.setLayoutData(gridd3);
		currentSetPointTimeRemaining.setText("--"); 
		currentSetPointTimeRemaining.setEnabled(true);
		currentSetPointTimeRemaining.setBackground(WHITE);
		

		Label currentIterationLabel = new Label(monitorComposite1, SWT.NONE);
		currentIterationLabel.setText("Iteration:");  
		currentIterationLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		currentIterationLabel.setBackground(WHITE);
		
		currentIteration = new Label(monitorComposite1, SWT.NONE);
		GridData gridd5 = new GridData(SWT.FILL, SWT.FILL, false, false);
		gridd5.widthHint = 80;
		currentIteration.setLayoutData(gridd5);
		currentIteration.setText("--"); 
		currentIteration.setBackground(WHITE);
		
		
		
		Composite monitorComposite2 = new Composite(group, SWT.NONE);
		GridLayout monitorGrid2 = new GridLayout();
		monitorGrid2.numColumns = 2;
		monitorGrid2.makeColumnsEqualWidth = false;
		monitorComposite2.setLayout(monitorGrid2);
		monitorComposite2.setBackground(WHITE);
	}
	
	
	/**
	 * Sets the enabled state of all five widgets of section idx together; idx must be 0 to 7.
	 * Ticks are left as they are, so callers clear selections themselves.
	 */
	protected void enableSection(int idx, boolean enabled){
		setPointSpinners[idx].setEnabled(enabled);
		setPointLabels[idx].setEnabled(enabled);
		checkButtons[idx].setEnabled(enabled);
		intervalLabels[idx].setEnabled(enabled);
		intervalCDateTimes[idx].setEnabled(enabled);

		// This lets the user tick a second section. When called from enableSelectedSetpoints,
		// checkbox 0 itself is disabled again straight after.
		if ((idx==0) &&(enabled == true)) //if first section is selected, then the second one is always enabled 
			checkButtons[1].setEnabled(enabled);

		}
	
	
	/** 
	 * Determine the number of checkboxes ticked in the set column
	 * @return number of Setpoints
	 */
	public Integer getNumberOfSetPoints() {
		// Counts ticks over all eight checkboxes without checking their order. After
		// enableSelectedSetpoints has run, only a leading run from 0 stays ticked, so the count
		// equals that run's length. It is at least 1 while checkbox 0 keeps its locked tick. Must
		// not be called before createSetSection fills the array.
		Integer numberOfSetPoints = 0; //Number of set section buttons that are selected

		
		for (int i = 0; i < 8; i++) {
			if (checkButtons[i].getSelection() == true) {
				numberOfSetPoints += 1;
			}
		}

		return numberOfSetPoints;
	}
	
	/**
	 * When the user selects a set section, enable the next one
	 */
	protected void enableSelectedSetpoints(){
	 	// asyncExec queues the runnable on the UI thread, so it runs after the current selection
	 	// event has been handled. Display.getCurrent() is valid here because the listener calling
	 	// this runs on the UI thread.
	 	Display.getCurrent().asyncExec(new Runnable() {
 			public void run() {
					// Walks the sections upward. Each ticked one is enabled and opens the next
					// checkbox. At the first unticked one, its section is disabled but its
					// checkbox is left clickable, every later section is disabled and unticked,
					// and the walk stops. Example: ticks {0,1,3} leave 0 and 1 enabled, checkbox 2
					// clickable, and 3 to 7 unticked and disabled.
					for (int i = 0; i < 8; i++) {
						if (checkButtons[i].getSelection() == true) {
							enableSection(i, true);
							// The guard keeps i+1 inside the array when all eight are ticked.
							if (i != 7){ 
								checkButtons[i+1].setEnabled(true);  //enable next checkbox
							}
							
							// The loop option ends up following the last ticked section visited:
							// disabled if that is only section 0, enabled once any higher section
							// is ticked.
							if (i==0){  //First button is always checked
								checkButtons[i].setEnabled(false);  //never enable
								loopCheckboxButton.setEnabled(false);
								}
							else{
								loopCheckboxButton.setEnabled(true);  //not enabled for first button
								
							}
						}
						else{  //if checkbox is not ticked
							enableSection(i, false);
							// enableSection just disabled this checkbox, so it is re-enabled to
							// let the user extend the run by one section.
							checkButtons[i].setEnabled(true);  //the main thing here is to enable the first unticked checkbox

							if (i != 7){
								//Disable all the higher setpoint buttons
								for (int j=i+1; j<8; j++){
									enableSection(j, false);
									checkButtons[j].setSelection(false);
								}
						
							}
							break;  //break out of loop as we have found the lowest unticked button
						}
						

					}
					
					//If only one setpoint is selected, continuous loop is cleared
					if (getNumberOfSetPoints() ==1) {
						loopCheckboxButton.setSelection(false);
						//Resting temp option is selected and enabled instead
						restingTempButton.setSelection(true);
						restingTempSpinner.setEnabled(true);
					}
					


 			}
 		});
		
	}
		

		
		
	
	/** Listener to enable or disable a segment when the checkbox is selected **/
	protected class SectionListener extends SelectionAdapter {
		/**
		 * Fires on both tick and untick. The whole state is recomputed rather than just the
		 * clicked section.
		 */
		public void widgetSelected(SelectionEvent e) {
				enableSelectedSetpoints();
		}
	}
}
