/*
 * Builds the 1060 tab of the simulator dialog, where the user picks one of three models and
 * receives a matching LoggerDescription. fillTab creates the TabItem and its page,
 * createTabContent adds a model radio group and a group of read-only channel check boxes, and
 * initialize then selects T. ModelSelectionListener keeps the selection field and the ticked
 * channel in step with the radios. getDescription builds the instrument from selection alone, so
 * fillTab must run before it is called.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.instruments.CreateGenericInstrument;
import com.jalrivio.ruskin.instruments.ID_DO1060;
import com.jalrivio.ruskin.instruments.ID_DR1060;
import com.jalrivio.ruskin.instruments.ID_TR1060;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.simulator.l10n.Messages;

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
 * Contains the UI of 1060 tab of the simulator
 * Allows the user to choose the model of the simulated instrument
 */
public class L1_1060SimulationTab implements IL1SimulationTab 
{
	
	private TabFolder folder;
	/**
	 * Stored as an Integer and unboxed when passed to SWT; the same style bits are used for the
	 * TabItem and its page.
	 */
	private Integer style;
	private TabItem tab;
	private Composite tabComp;
	
	/**
	 * The model radios share one listener, which inspects all three to find the current model.
	 */
	private Button TButton;
	private Button DButton;
	private Button DOButton;
	
	/**
	 * Disabled display-only boxes: T ticks temperature, D ticks generic pressure and DO ticks
	 * dissolved oxygen.
	 */
	private Button temperatureButton;
	private Button pressureGeneralButton;
	private Button dissolvedO2OxyguardButton;
	
	private static String L1_1060 = "1060";
	private static String TEMP = Messages.ConfigureSimulatedInstrumentAction_TEMP;
	private static String PRESS_GENERIC = Messages.ConfigureSimulatedInstrumentAction_PRESS_GENERIC;
	private static String DISOLVEDO2_OXYGUARD = Messages.ConfigureSimulatedInstrumentAction_DISOLVEDO2_OXYGUARD;
	
	private ModelSelectionListener modelSelectionListener = new ModelSelectionListener();
	
	/**
	 * Null until initialize runs; the listener updates it and getDescription reads it.
	 */
	private Model selection;
	
	
	public L1_1060SimulationTab(final TabFolder folder, final int style)
	{
		this.folder = folder;
		this.style = style;
	}
	
	/**
	 * Must be called once before getDescription or isSelected, because it creates tab and sets
	 * selection through createTabContent.
	 */
	public void fillTab()
	{
		this.tab = new TabItem(this.folder, this.style);
		this.tab.setText(L1_1060);
				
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
		// Two columns hold the model group and the channel group side by side.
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
	    
	    DOButton = new Button(modelGroup, SWT.RADIO);
	    DOButton.setEnabled(true);
	    DOButton.addSelectionListener(modelSelectionListener);
	    DOButton.setText(Model.DO.getLabel());
	    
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
	    
	    dissolvedO2OxyguardButton = new Button(sensorsGroup, SWT.CHECK);
	    dissolvedO2OxyguardButton.setText(DISOLVEDO2_OXYGUARD);
	    dissolvedO2OxyguardButton.setEnabled(false);
	    
	    // Runs last because it selects buttons created above.
	    initialize();
	}
	
	/**
	 * Starts on T with temperature ticked, so a description can be built before the user clicks
	 * anything.
	 */
	private void initialize()
	{
		this.selection = Model.T;
		temperatureButton.setSelection(true);
		TButton.setSelection(true);
	}
	
	/**
	 * Clears all three channel boxes so the listener can tick only the one for the new model.
	 */
	public void deselectAllChannels()
	{
		temperatureButton.setSelection(false);
		pressureGeneralButton.setSelection(false);
		dissolvedO2OxyguardButton.setSelection(false);
	}

	@Override
	public LoggerDescription getDescription() 
	{
		LoggerDescription ld = null;
		// A null selection would throw NullPointerException here. Unlike the 1050 tab, no options
		// are stored on the result; each model class is built with false.
		switch(this.selection)
		{
			case T:
				ld = new ID_TR1060(false);
				break;
			case D:
				ld = new ID_DR1060(false);
				break;
			case DO:
				ld = new ID_DO1060(false);
				break;
			default:
				ld = new CreateGenericInstrument();
				break;
		}
		return ld;	
	}

	/**
	 * getSelectionIndex returns -1 when nothing is selected, and SWT's getItem throws for an
	 * out-of-range index.
	 */
	@Override
	public Boolean isSelected() 
	{
		// TabItem doesn't override equals
		// So this 2nd call will return the same object
		return this.tab.equals(this.folder.getItem(this.folder.getSelectionIndex()));
	}
	
	
	/**
	 * inner defined enumeration
	 * Indicates the different models of 1060 technical line
	 */
	enum Model
	{
		T ("TR-1060"),
		D ("DR-1060"),
		DO ("DO-1060");
				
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
	
	
	/**
	 * contains the defined listener to the radio-button models
	 */
	public class ModelSelectionListener extends SelectionAdapter 
	{
		/**
		 * Checks every radio rather than the event source, so each event yields the current model.
		 * For example, after choosing DO, D and T read false, so only the dissolved oxygen box is
		 * ticked and selection becomes DO. If no radio is selected, the channels stay cleared and
		 * selection keeps its earlier value.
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
			else if (DOButton.getSelection())
			{
				dissolvedO2OxyguardButton.setSelection(true);
				selection = Model.DO;
			}
		}
	}
}
