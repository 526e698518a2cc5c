/*
 * Builds the 1050 tab of the simulator dialog and turns the user's choices into a
 * LoggerDescription for the simulated instrument. fillTab creates the TabItem and its page, then
 * createTabContent lays out three groups: model radio buttons, read-only channel check boxes and
 * option check boxes. The shared selection field starts at T in initialize and is then kept
 * current by ModelSelectionListener, which also ticks the channel of the chosen model.
 * getDescription reads selection and both option boxes, so fillTab must run before it or
 * isSelected is called.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.instruments.CreateGenericInstrument;
import com.jalrivio.ruskin.instruments.ID_DR1050;
import com.jalrivio.ruskin.instruments.ID_TGR1050HT;
import com.jalrivio.ruskin.instruments.ID_TR1050;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.simulator.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Contains the UI of 1050 tab of the simulator
 * Allows the user to choose the model of the simulated instrument as well as the options
 */
public class L1_1050SimulationTab implements IL1SimulationTab 
{
	
	private Logger debugLogger = Log4JLogger.getClientLogger();
	
	private TabFolder folder;
	/**
	 * Kept as an Integer and unboxed when passed to SWT; the same style bits go to both the
	 * TabItem and its Composite.
	 */
	private Integer style;
	private TabItem tab;
	private Composite tabComp;
	
	/**
	 * The three model radios share one listener, which reads all their states to decide the model.
	 */
	private Button TButton;
	private Button DButton;
	private Button HTButton;
	
	/**
	 * The channel boxes are disabled, so they only show which channel the selected model has; only
	 * initialize and the listener change them.
	 */
	private Button temperatureButton;
	private Button pressureGeneralButton;
	private Button samplingLEDButton;
	private Button externalDataButton;
	
	/**
	 * Tab title; the other labels are read from Messages when the class loads.
	 */
	private static String L1_1050 = "1050";
	private static String TEMP = Messages.ConfigureSimulatedInstrumentAction_TEMP;
	private static String PRESS_GENERIC = Messages.ConfigureSimulatedInstrumentAction_PRESS_GENERIC;
	private static String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
	private static String EXTERNAL_DATA = Messages.ConfigureSimulatedInstrumentAction_EXTERNAL_DATA;
	private static String SAMPLING_LED = Messages.ConfigureSimulatedInstrumentAction_SAMPLING_LED;
	
	private ModelSelectionListener modelSelectionListener = new ModelSelectionListener();
	
	/**
	 * Model chosen in the UI; null until initialize runs, and read by getDescription.
	 */
	private Model selection;
	
	
	public L1_1050SimulationTab(final TabFolder folder, final int style)
	{
		this.folder = folder;
		this.style = style;
	}
	
	/**
	 * Call once before getDescription or isSelected, since this creates tab and, through
	 * createTabContent, sets selection.
	 */
	public void fillTab()
	{
		this.tab = new TabItem(this.folder, this.style);
		this.tab.setText(L1_1050);
				
		this.tabComp = new Composite(this.folder, this.style);
		GridData gdtabComp = new GridData();
		GridLayout glTabComp = new GridLayout();
		glTabComp.marginHeight 	= 0;
		glTabComp.marginTop 	= 5;
		glTabComp.marginBottom 	= 0;
		glTabComp.verticalSpacing = 0;
		glTabComp.numColumns = 1;
		
		this.tabComp.setLayoutData(gdtabComp);
		this.tabComp.setLayout(glTabComp);
	    this.tab.setControl(this.tabComp);
	    this.createTabContent();
	    this.tabComp.pack();
	}
	
	private void createTabContent()
	{
		// Two columns: the model and channel groups sit side by side, and the options group goes
		// below them.
		Composite parent = new Composite(tabComp, SWT.NONE);
	    GridLayout gl = new GridLayout();
	    gl.numColumns = 2;
	    gl.makeColumnsEqualWidth = false;
	    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
	    parent.setLayout(gl);
	    parent.setLayoutData(gd);
		
	    Group modelGroup = new Group(parent, SWT.NONE);
	    
	    GridLayout gl2 = new GridLayout();
	    gl2.numColumns = 1;
	    gl2.makeColumnsEqualWidth = false;
	    GridData gd2 = new GridData(SWT.FILL, SWT.FILL, false, false);
	    modelGroup.setLayout(gl2);
	    modelGroup.setLayoutData(gd2);
	    modelGroup.setText("Model");
	    
	    TButton = new Button(modelGroup, SWT.RADIO);
	    TButton.setEnabled(true);
	    TButton.addSelectionListener(modelSelectionListener);
	    TButton.setText(Model.T.getLabel());
	    
	    DButton = new Button(modelGroup, SWT.RADIO);
	    DButton.setEnabled(true);
	    DButton.addSelectionListener(modelSelectionListener);
	    DButton.setText(Model.D.getLabel());
	    
	    HTButton = new Button(modelGroup, SWT.RADIO);
	    HTButton.setEnabled(true);
	    HTButton.addSelectionListener(modelSelectionListener);
	    HTButton.setText(Model.HT.getLabel());
	    
	    Group sensorsGroup = new Group(parent, SWT.NONE);
	    
	    GridLayout gl3 = new GridLayout();
	    gl3.numColumns = 1;
	    gl3.makeColumnsEqualWidth = false;
	    GridData gd3 = new GridData(SWT.FILL, SWT.FILL, false, false);
	    sensorsGroup.setLayout(gl3);
	    sensorsGroup.setLayoutData(gd3);
	    sensorsGroup.setText("Channels");

	    temperatureButton = new Button(sensorsGroup, SWT.CHECK);
	    temperatureButton.setText(TEMP);
	    temperatureButton.setEnabled(false);
	    
	    pressureGeneralButton = new Button(sensorsGroup, SWT.CHECK);
	    pressureGeneralButton.setText(PRESS_GENERIC);
	    pressureGeneralButton.setEnabled(false);
	    
	    Group optionsGroup = new Group(parent, SWT.NONE);

	    GridLayout gl4 = new GridLayout();
	    gl4.numColumns = 1;
	    optionsGroup.setLayout(gl4);
	    optionsGroup.setText(OPTIONS);
	    // A horizontal span of 2 puts the options group on its own row, as wide as the two groups
	    // above.
	    GridData gd4 = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
	    optionsGroup.setLayoutData(gd4);
	    
	    externalDataButton = new Button(optionsGroup, SWT.CHECK);
	    externalDataButton.setSelection(false);
	    externalDataButton.setText(EXTERNAL_DATA);
	    
	    samplingLEDButton = new Button(optionsGroup, SWT.CHECK);
	    samplingLEDButton.setSelection(false);
	    samplingLEDButton.setText(SAMPLING_LED);
	    
	    optionsGroup.pack();
	    
	    // Runs last because it sets the state of buttons created above.
	    initialize();
	}
	
	/**
	 * Defaults to the T model with its temperature channel ticked, so getDescription has a valid
	 * model before any click.
	 */
	private void initialize()
	{
		this.selection = Model.T;
		temperatureButton.setSelection(true);
		TButton.setSelection(true);
	}
	
	public void deselectAllChannels()
	{
		temperatureButton.setSelection(false);
		pressureGeneralButton.setSelection(false);
	}

	@Override
	public LoggerDescription getDescription() 
	{
		LoggerDescription ld = null;
		// Switching on a null selection throws NullPointerException, so initialize must already
		// have run.
		switch(this.selection)
		{
			case T:
				ld = new ID_TR1050(false);
				if (ld == null)
				{
					debugLogger.debug("Simulate TR-1050 - Failed to create the description");
		    	}
				break;
			case D:
				ld = new ID_DR1050(false);
				if (ld == null)
				{
					debugLogger.debug("Simulate DR-1050 - Failed to create the description");
		    	}
				break;
			case HT:
				ld = new ID_TGR1050HT(false);
				if (ld == null)
				{
					debugLogger.debug("Simulate TGR-1050-HT - Failed to create the description");
		    	}
				break;
			default:
				ld = new CreateGenericInstrument();
				break;
		}
		// Options are read from the boxes at call time: with external data ticked and the LED box
		// clear, HASSTREAMING is true and ISSAMPLINGLEDENABLED is false, while ISSTREAMINGENABLED
		// is stored as false in every case.
		if (ld != null)
		{
			ld.store(LDKey.HASSTREAMING, this.externalDataButton.getSelection());
			ld.store(LDKey.ISSAMPLINGLEDENABLED, this.samplingLEDButton.getSelection());
			ld.store(LDKey.ISSTREAMINGENABLED, false);
		}
		return ld;	
	}

	/**
	 * getSelectionIndex returns -1 when no tab is selected, and SWT's getItem throws for an index
	 * out of range.
	 */
	@Override
	public Boolean isSelected() 
	{
		// TabItem doesn't override equals
		// So this 2nd call will return the same object
		return this.tab.equals(this.folder.getItem(this.folder.getSelectionIndex()));
	}
	
	
	/**
	 * The 1050 models; each label is the text of its radio button.
	 */
	enum Model
	{
		T ("TR-1050"),
		D ("DR-1050"),
		HT ("TGR-1050-HT");
				
		private String label;
		
		Model(String s1)
		{
			this.label = s1;
		}
		
		String getLabel()
		{
			return this.label;
		}
	}
	
	public class ModelSelectionListener extends SelectionAdapter 
	{
		/**
		 * Reads all three radio states rather than the event source, so the result is the same
		 * whichever button fired; D and HT both tick the generic pressure channel. If no radio is
		 * selected, every channel stays cleared and selection keeps its earlier value.
		 */
		public void widgetSelected(SelectionEvent e)
		{
			deselectAllChannels();
			if (TButton.getSelection())
			{
				temperatureButton.setSelection(true);
				selection = Model.T;
			}
			else if (DButton.getSelection())
			{
				pressureGeneralButton.setSelection(true);
				selection = Model.D;
			}
			else if (HTButton.getSelection())
			{
				pressureGeneralButton.setSelection(true);
				selection = Model.HT;
			}
		}
	}
}
