package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.simulation.CreateGenericL2Instrument;
import com.jalrivio.ruskin.data.logger2.simulation.L2D_Virtuoso;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.DefaultCalibrationCoefficients;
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
import org.joda.time.LocalDateTime;

/**
 * Simulator tab for configuring a simulated RBRvirtuoso instrument.
 */
public class VirtuosoSimulationTab implements IL2SimulationTab

{

	/** Folder to contain this tab. */
	private TabFolder folder;
	
	/** This tab's style. */
	private Integer style;
	
	/** This pane's tab. */
	private TabItem tab;
	
	/** This pane's content. */
	private Composite tabComp;

	// model selection
	
	/** T button. */
	private Button TButton;
	
	/** DO button. */
	private Button DOButton;
	
	/** D button. */
	private Button DButton;
	
	/** BPR button. */
	private Button BPRButton;

	// channel selection

	/** Temperature button. */
	private Button temperatureButton;
	
	/** Pressure button. */
	private Button pressureGeneralButton;
	
	/** Paroscientific pressure button. */
	private Button pressureParoscientificButton;
	
	/** Dissolved O2 Oxyguard button. */
	private Button dissolvedO2OxyguardButton;

	// housing
	
	/** Dual carriage radio button. */
	private Button dualCarriageButton;
	
	// options
	
	/** Tide button. */
	private Button tideButton;
	
	/** Wave button. */
	private Button waveButton;

	
	/** Single carriage radio button. */
	private Button singleCarriageButton;
	
	/** Fast button. */
	private Button fastButton;

	// labels
	
	/** Tab name. */
	private static String VIRTUOSO = Messages.ConfigureSimulatedInstrumentAction_VIRTUOSO;

	/** Temperature channel label. */
	private static String TEMP = Messages.ConfigureSimulatedInstrumentAction_TEMP;

	/** Pressure channel label. */
	private static String PRESS_GENERIC = Messages.ConfigureSimulatedInstrumentAction_PRESS_GENERIC;

	/** Paroscientific pressure channel label. */
	private static String PRESS_PARO = Messages.ConfigureSimulatedInstrumentAction_PRESS_PARO;

	/** Dissolved O2 Oxyguard channel label. */
	private static String DISOLVEDO2_OXYGUARD = Messages.ConfigureSimulatedInstrumentAction_DISOLVEDO2_OXYGUARD;

	/** Options group label. */
	private static String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;

	/** Dual carriage label. */
	private static String DUAL_CARRIAGE = Messages.ConfigureSimulatedInstrumentAction_DUAL_CARRIAGE;

	/** Single carriage label. */
	private static String SINGLE_CARRIAGE = Messages.ConfigureSimulatedInstrumentAction_SINGLE_CARRIAGE;

	/** Housing group label. */
	private static String HOUSING = Messages.ConfigureSimulatedInstrumentAction_HOUSING;

	/** Tide option label. */
	private static String TIDE = Messages.ConfigureSimulatedInstrumentAction_TIDE;

	/** Wave option label. */
	private static String WAVE = Messages.ConfigureSimulatedInstrumentAction_WAVE;

	/** Fast option label. */
	private static String FAST = Messages.ConfigureSimulatedInstrumentAction_FAST;

	/** Model selection listener. */
	private ModelSelectionListener modelSelectionListener = new ModelSelectionListener();

	/** Currently selected model. */
	private Model selection;

	/**
	 * Base constructor.
	 * 
	 * @param folder folder in which to place the tab
	 * @param style tab style
	 */
	public VirtuosoSimulationTab(TabFolder folder, int style)
	{
		this.folder = folder;
		this.style = style;
	}

	/**
	 * Create the tab and its contents.
	 */
	public void fillTab() 
	{

		// The composite must be a child of the folder so that setControl can attach it to this tab
		// item.
		tab = new TabItem(folder, style);
		tab.setText(VIRTUOSO);
		tabComp = new Composite(folder, style);

		GridData tabCompGridData = new GridData();
		GridLayout tabCompGridLayout = new GridLayout();
		tabCompGridLayout.marginHeight = 0;
		tabCompGridLayout.marginTop = 5;
		tabCompGridLayout.marginBottom = 0;
		tabCompGridLayout.verticalSpacing = 0;
		tabCompGridLayout.numColumns = 1;
		tabComp.setLayoutData(tabCompGridData);
		tabComp.setLayout(tabCompGridLayout);
		tab.setControl(tabComp);

		createTabContent();

		// Packed after the content exists so that the size takes all the child groups into
		// account.
		tabComp.pack();

	}

	/**
	 * Create the tab contents.
	 */
	private void createTabContent()
	{

		// create the top holding composite 
		Composite holdingComp = new Composite(tabComp, SWT.NONE);
		GridLayout holdingCompGridLayout = new GridLayout();
		holdingCompGridLayout.numColumns = 2;
		holdingCompGridLayout.makeColumnsEqualWidth = false;
		GridData holdingCompGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		holdingComp.setLayout(holdingCompGridLayout);
		holdingComp.setLayoutData(holdingCompGridData);

		// create the model selection holding group
		Group modelGroup = new Group(holdingComp, SWT.NONE);
		GridLayout modelGroupLayout = new GridLayout();
		modelGroupLayout.numColumns = 1;
		modelGroupLayout.makeColumnsEqualWidth = false;
		GridData modelGroupGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		modelGroup.setLayout(modelGroupLayout);
		modelGroup.setLayoutData(modelGroupGridData);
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
		
		BPRButton = new Button(modelGroup, SWT.RADIO);
		BPRButton.setEnabled(true);
		BPRButton.addSelectionListener(modelSelectionListener);
		BPRButton.setText(Model.BPR.getLabel());

		// create the channels holding group
		Group channelsHoldingGroup = new Group(holdingComp, SWT.NONE);
		GridLayout channelsHoldingGroupLayout = new GridLayout();
		channelsHoldingGroupLayout.numColumns = 1;
		channelsHoldingGroupLayout.makeColumnsEqualWidth = false;
		GridData channelsHoldingGroupGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		channelsHoldingGroup.setLayout(channelsHoldingGroupLayout);
		channelsHoldingGroup.setLayoutData(channelsHoldingGroupGridData);
		channelsHoldingGroup.setText("Channels");

		// channel check boxes, driven by the model selection
		temperatureButton = new Button(channelsHoldingGroup, SWT.CHECK);
		temperatureButton.setText(TEMP);
		// The channel boxes are display only; they are changed only by the model radios through
		// ModelSelectionListener.
		temperatureButton.setEnabled(false);
		
		pressureGeneralButton = new Button(channelsHoldingGroup, SWT.CHECK);
		pressureGeneralButton.setText(PRESS_GENERIC);
		pressureGeneralButton.setEnabled(false);

		dissolvedO2OxyguardButton = new Button(channelsHoldingGroup, SWT.CHECK);
		dissolvedO2OxyguardButton.setText(DISOLVEDO2_OXYGUARD);
		dissolvedO2OxyguardButton.setEnabled(false);
		
		pressureParoscientificButton = new Button(channelsHoldingGroup, SWT.CHECK);
		pressureParoscientificButton.setText(PRESS_PARO);
		pressureParoscientificButton.setEnabled(false);
		
		// group holding the housing
		Group housingGroup = new Group(holdingComp, SWT.NONE);
		GridLayout housingGroupLayout = new GridLayout();
		housingGroupLayout.numColumns = 2;
		housingGroup.setLayout(housingGroupLayout);
		housingGroup.setText(HOUSING);
		// Spans both columns so that the housing group takes a full row below the model and
		// channel groups. The options group below does the same.
		housingGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		
		// setup single and dual carriages
		singleCarriageButton = new Button(housingGroup, SWT.RADIO);
		singleCarriageButton.setSelection(false);
		singleCarriageButton.setText(SINGLE_CARRIAGE);
		// Single carriage is the default housing. Programmatic selection does not clear sibling
		// radios, which is why the dual button is cleared explicitly below.
		singleCarriageButton.setSelection(true);
		
		dualCarriageButton = new Button(housingGroup, SWT.RADIO);
		dualCarriageButton.setSelection(false);
		dualCarriageButton.setText(DUAL_CARRIAGE);
		
		// options group
		Group optionsGroup = new Group(holdingComp, SWT.NONE);
		GridLayout optionsGroupLayout = new GridLayout();
		optionsGroupLayout.numColumns = 3;
		optionsGroup.setLayout(optionsGroupLayout);
		optionsGroup.setText(OPTIONS);
		optionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		
		fastButton = new Button(optionsGroup, SWT.CHECK);
		fastButton.setText(FAST);
		fastButton.setSelection(false);

		tideButton = new Button(optionsGroup, SWT.CHECK);
		tideButton.setText(TIDE);
		tideButton.setSelection(false);
		
		waveButton = new Button(optionsGroup, SWT.CHECK);
		waveButton.setText(WAVE);
		waveButton.setSelection(false);
		
		// initialise with temperature selection
		this.initialize();

	}

	/**
	 * Select the T model with its temperature channel and disable tide and wave options.
	 */
	private void initialize()
	{

		// Set directly, because a programmatic setSelection on TButton does not fire the listener.
		this.selection = Model.T;
		temperatureButton.setSelection(true);
		TButton.setSelection(true);
		tideButton.setSelection(false);
		tideButton.setEnabled(false);
		waveButton.setSelection(false);
		waveButton.setEnabled(false);

	}

	/**
	 * Deselect all the channels.
	 */
	public void deselectAllChannels()
	{

		temperatureButton.setSelection(false);
		pressureGeneralButton.setSelection(false);
		pressureParoscientificButton.setSelection(false);
		dissolvedO2OxyguardButton.setSelection(false);

	}

	/**
	 * Selection listener for model buttons.
	 */
	public class ModelSelectionListener extends SelectionAdapter
	{

		/**
		 * Method to respond to model button press.
		 */
		@Override
		public void widgetSelected(SelectionEvent event){
			
			deselectAllChannels();

			// SWT sends widgetSelected to the radio being cleared as well as the one being set, so
			// this runs twice per click. Clearing every channel first and then reading whichever
			// radio is currently selected makes both runs end in the same state. If no radio is
			// selected, all channels stay cleared and selection keeps its old value.
			if (TButton.getSelection() == true)
			{
				temperatureButton.setSelection(true);
				tideButton.setSelection(false);
				tideButton.setEnabled(false);
				waveButton.setSelection(false);
				waveButton.setEnabled(false);
				selection = Model.T;
			}
			else if (DButton.getSelection() == true)
			{
				pressureGeneralButton.setSelection(true);
				tideButton.setSelection(false);
				// Only the D model enables tide and wave. Every other model clears and disables
				// them, so the options block in getDescription changes only D instruments.
				tideButton.setEnabled(true);
				waveButton.setSelection(false);
				waveButton.setEnabled(true);
				selection = Model.D;
			}
			else if (DOButton.getSelection() == true)
			{
				dissolvedO2OxyguardButton.setSelection(true);
				tideButton.setSelection(false);
				tideButton.setEnabled(false);
				waveButton.setSelection(false);
				waveButton.setEnabled(false);
				selection = Model.DO;	
			}
			else if (BPRButton.getSelection() == true)
			{
				pressureParoscientificButton.setSelection(true);
				tideButton.setSelection(false);
				tideButton.setEnabled(false);
				waveButton.setSelection(false);
				waveButton.setEnabled(false);
				selection = Model.BPR;	
			}			

		}

	}

	/**
	 * Return an instrument based on the user's selections into the tab.
	 */
	public L2Description getDescription()	
	{

		// get the channels
		L2Description instrument = null;

		if (selection == null)
			// fall back to a generic instrument
			instrument = new CreateGenericL2Instrument();
		else
			switch(selection)
			{
				case T: 
					// Each model yields an instrument with one channel, matching the channel box
					// that the listener ticks for that model.
					instrument = new L2D_Virtuoso(new String[]{L2ChannelKeyEnum.TEMPERATURE.getKey()});
					instrument.setLink(Link.USB.toString());
					break;
				case D: 
					instrument = new L2D_Virtuoso(new String[]{L2ChannelKeyEnum.PRESSURE.getKey()});
					instrument.setLink(Link.USB.toString());
					break;
				case DO: instrument = new L2D_Virtuoso(new String[]{L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey()});
					instrument.setLink(Link.USB.toString());
					break;
				case BPR: instrument = new L2D_Virtuoso(new String[]{L2ChannelKeyEnum.PRESSURE_PARO.getKey()});
					instrument.setLink(Link.USB.toString());
					// Tide and wave are disabled for BPR, so these burst and sampling values are
					// not overwritten by the options block below.
					instrument.setHasAveraging(true);
					instrument.setBurstingCount(20);
					instrument.setBurstingInterval(2000);
					instrument.setMinimumSamplingPeriod(2000);
					// Only the BPR model sets averaging, bursting, a minimum sampling period and a
					// firmware version. The other models keep the defaults of L2D_Virtuoso.
					instrument.setFirmwareVersion(Version.MAX_L2_MANLY_SUPPORTED_FIRMWARE_VERSION);

					break;
				default: instrument = new CreateGenericL2Instrument();
					break;
			}

		// deal with options
		if (tideButton.getSelection())
		{
			// Tide is checked before wave, so tide wins if both are ticked. A burst of 20 samples
			// at 2000 per sample spans 40000, which fits inside the 300000 interval.
			instrument.setHasTides(true);
			instrument.setBurstingCount(20);
			instrument.setLoggingSamplingPeriod(2000);
			instrument.setBurstingInterval(300000);
			instrument.setHasFastTide(true);
			instrument.setSamplingMode(L2SamplingMode.TIDE);
		}
		else if (waveButton.getSelection())
		{
			instrument.setHasWaves(true);
			instrument.setHasTides(true);
			// A burst of 1024 samples at 250 per sample spans 256000, which fits inside the
			// 1800000 interval.
			instrument.setBurstingCount(1024);
			instrument.setBurstingInterval(1800000);

			instrument.setLoggingSamplingPeriod(250);
			instrument.setHasFastTide(true);
			instrument.setHasFastWave(true);
			instrument.setHasAveraging(true);
			instrument.setHasInstrumentAltitude(true);
			instrument.setInstrumentAltitude(1D);
			instrument.setSamplingMode(L2SamplingMode.WAVE);

		}

		// Independent of tide and wave, so it combines with either of them or with neither.
		if (fastButton.getSelection()) instrument.setHasFastConinuous(true);
		
		// assign default calibrations and mark every channel as calibrated
		Object[] channels = instrument.getChannels();
		// Java cannot create an array of a generic type, so a raw array is created and the
		// unchecked warning is suppressed.
		@SuppressWarnings("unchecked")
		ICalibration<double[]>[] cal = new ICalibration[channels.length];
		Boolean[] isChannelCal = new Boolean[channels.length];
		for (int i = 0; i < channels.length; i++){	
						
			// use the channel's default coefficients, or generic ones if none match
			try
			{
				// Any exception falls back to the OTHERS coefficients. This covers a suffix with
				// no default and a channel entry that is not a String. The index i ties each
				// calibration to its channel position.
				cal[i] = new L2GenericCalibration(DefaultCalibrationCoefficients.coeffsOfSuffix((String) channels[i]), new LocalDateTime(), i);
			}
			catch (Exception ex) 
			{
				cal[i] = new L2GenericCalibration(DefaultCalibrationCoefficients.OTHERS.Coefficients(), new LocalDateTime(), i);
			}
			// Every channel is marked calibrated, whichever coefficient branch supplied its
			// calibration.
			isChannelCal[i] = true;
			
		}			
		instrument.setAreChannelsCalibrated(isChannelCal);
		instrument.setCalibrations(cal);
		
		// set the capacity based upon single/dual carriage selection
		instrument.setPowerCapacity(dualCarriageButton.getSelection() ? L2Power.Capacity.cap48WH : L2Power.Capacity.cap24WH);
		
		// The dual carriage doubles both power values: capacity goes from 24 to 48 WH and internal
		// power from 12 to 24. Only dualCarriageButton is read, so single carriage is whatever is
		// left when dual is not selected.
		instrument.setInternalPower(dualCarriageButton.getSelection() ? 24d : 12d);

		return instrument;
		
	}

	/**
	 * Return whether this is the currently active tab.
	 * 
	 * @return true if this tab is the currently active tab
	 */
	@Override
	public Boolean isSelected() 
	{

		// Throws if no tab in the folder is selected, since SWT returns -1 from getSelectionIndex
		// and getItem rejects that index. Also needs fillTab to have run first, because tab is
		// null until then.
		return tab.equals(folder.getItem(folder.getSelectionIndex()));

	}

	/**
	 * Virtuoso models that can be simulated.
	 */
	enum Model
	{

		/**
		 * These labels are the texts of the model radio buttons.
		 */
		T("RBRvirtuoso T"), 
		D("RBRvirtuoso D"), 
		DO("RBRvirtuoso DO"),
		BPR("RBRvirtuoso BPR");

		private String label;

		/**
		 * Base constructor.
		 * 
		 * @param label label
		 */
		Model(String label)
		{
			this.label = label;
		}

		String getLabel()
		{
			return label;
		}

	}

}
