/*
 * Builds an SWT tab where the user picks one of three duo models, a housing and tide, wave or fast
 * options, then turns those choices into an L2Description for a simulated instrument. fillTab must
 * run first, because it creates the tab item, the composite and every button that the listener,
 * getDescription and isSelected read. Clicking a model radio button runs ModelSelectionListener,
 * which resets the channel check boxes, records the model in the selection field and enables tide
 * and wave only for T.D. getDescription reads selection plus the option and housing buttons; the
 * channel check boxes only display channels and are never read back.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.simulation.CreateGenericL2Instrument;
import com.jalrivio.ruskin.data.logger2.simulation.L2D_Duo;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.DefaultCalibrationCoefficients;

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
 * Generates the SWT contents of the RBR duo simulated instrument selection tab pane
 * 
 *
 */
public class DuoSimulationTab implements IL2SimulationTab 
{
	private TabFolder folder;
	private TabItem tab;
	/**
	 * Boxed from the constructor's int and used as the style for both the TabItem and the tab's
	 * Composite.
	 */
	private Integer style;
	private Composite tabComp;
	
	/**
	 * Enumeration containing the available models of the duo
	 *
	 */
	enum Model
	{
		/**
		 * The label is the radio button text; the channel keys for each model are chosen in
		 * getDescription's switch, not here.
		 */
		TD("RBRduo T.D"),  
		TDO("RBRduo T.DO"),
		CT("RBRduo C.T");
		
		private String label;
		Model(String label) {
	        this.label = label;
	    }
	    String getLabel() {
	        return this.label;
	    }
	}
	
	/**
	 * All three share modelGroup as parent, so SWT keeps them mutually exclusive.
	 */
	private Button TDButton, TDOButton, CTButton;
	/**
	 * Disabled check boxes that only show which channels the chosen model has.
	 */
	private Button conductivityInductiveButton, temperatureButton, 
	pressureGeneralButton,dissolvedO2OxyguardButton;
	/**
	 * Housing radios; in getDescription, dual doubles both the power capacity and the internal
	 * power.
	 */
	private Button dualCarriageButton, singleCarriageButton;
	
	/**
	 * Read only in getDescription; if tide and wave are both checked, only the tide settings are
	 * applied.
	 */
	private Button tideButton, waveButton, fastButton;
	
	private static String DUO = com.jalrivio.ruskin.simulator.l10n.Messages.ConfigureSimulatedInstrumentAction_DUO;
	private static String COND_INDUCTIVE = com.jalrivio.ruskin.simulator.l10n.Messages.ConfigureSimulatedInstrumentAction_COND_INDUCTIVE;
	private static String TEMP = com.jalrivio.ruskin.simulator.l10n.Messages.ConfigureSimulatedInstrumentAction_TEMP;
	private static String PRESS_GENERIC = com.jalrivio.ruskin.simulator.l10n.Messages.ConfigureSimulatedInstrumentAction_PRESS_GENERIC;
	private static String DISOLVEDO2_OXYGUARD = com.jalrivio.ruskin.simulator.l10n.Messages.ConfigureSimulatedInstrumentAction_DISOLVEDO2_OXYGUARD;
	private static String OPTIONS = com.jalrivio.ruskin.simulator.l10n.Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
	private static String DUAL_CARRIAGE = com.jalrivio.ruskin.simulator.l10n.Messages.ConfigureSimulatedInstrumentAction_DUAL_CARRIAGE;
	private static String SINGLE_CARRIAGE = com.jalrivio.ruskin.simulator.l10n.Messages.ConfigureSimulatedInstrumentAction_SINGLE_CARRIAGE;
	private static String HOUSING = com.jalrivio.ruskin.simulator.l10n.Messages.ConfigureSimulatedInstrumentAction_HOUSING;
	private static String TIDE= com.jalrivio.ruskin.simulator.l10n.Messages.ConfigureSimulatedInstrumentAction_TIDE;
	private static String WAVE = com.jalrivio.ruskin.simulator.l10n.Messages.ConfigureSimulatedInstrumentAction_WAVE;
	private static String FAST = com.jalrivio.ruskin.simulator.l10n.Messages.ConfigureSimulatedInstrumentAction_FAST;
	
	public DuoSimulationTab(TabFolder panel, int style) 
	{
		this.folder = panel;
		this.style  = style;

	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.simulator.IL2SimulationTab#fillTab()
	 */
	public void fillTab()
	{		
		// The content Composite is a child of the folder, not of the TabItem, as setControl
		// requires.
		tab = new TabItem(folder, style);
		tab.setText(DUO);
		tabComp = new Composite(folder, style);

		GridData content = new GridData();
		GridLayout layContent = new GridLayout();
		layContent.marginHeight = 0;
		layContent.marginTop = 5;
		layContent.marginBottom = 0;
		layContent.verticalSpacing = 0;
		layContent.numColumns = 1;
		tabComp.setLayoutData(content);
		tabComp.setLayout(layContent);

		tab.setControl(tabComp);

		// Children are created before pack so the computed size includes them.
		createTabContent();
		tabComp.pack();

	}

	private void createTabContent() 
	{
		Composite comp = new Composite(tabComp, SWT.NONE);
		GridLayout layout = new GridLayout(); 
		layout.numColumns = 2; 
		layout.makeColumnsEqualWidth = false; 
		// Two outer columns put the model and channel groups side by side; housing and options
		// below span both columns through horizontalSpan 2.
		GridData baseData = new GridData(SWT.FILL, SWT.FILL, true, false);
		comp.setLayout(layout);
		comp.setLayoutData(baseData); 

		Group modelGroup = new Group(comp, SWT.NONE); 
		GridLayout layoutModel = new GridLayout(); 
		layoutModel.numColumns = 1; 
		layoutModel.makeColumnsEqualWidth = false; 
		GridData baseDataModel = new GridData(SWT.FILL, SWT.FILL, false, false);
		modelGroup.setLayout(layoutModel);
		modelGroup.setLayoutData(baseDataModel);
		modelGroup.setText("Model");

		TDButton = new Button(modelGroup, SWT.RADIO); 
		TDButton.setEnabled(true);
		// One listener serves all three radios; it reads each button's state instead of the event
		// source, so it gives the same result whichever radio fired.
		TDButton.addSelectionListener(modelSelectionListener);
		TDButton.setText(Model.TD.getLabel());

		TDOButton = new Button(modelGroup, SWT.RADIO); 
		TDOButton.setEnabled(true);
		TDOButton.addSelectionListener(modelSelectionListener);
		TDOButton.setText(Model.TDO.getLabel());
		
		CTButton = new Button(modelGroup, SWT.RADIO); 
		CTButton.setEnabled(true);
		CTButton.addSelectionListener(modelSelectionListener);
		CTButton.setText(Model.CT.getLabel());



		Group channelGroup = new Group(comp, SWT.NONE); 
		GridLayout layoutChannel = new GridLayout(); 
		layoutChannel.numColumns = 1; 
		layoutChannel.makeColumnsEqualWidth = false; 
		GridData channelData = new GridData(SWT.FILL, SWT.FILL, false, false);
		channelGroup.setLayout(layoutChannel);
		channelGroup.setLayoutData(channelData);
		channelGroup.setText("Channels");

		conductivityInductiveButton = new Button(channelGroup, SWT.CHECK); 
		conductivityInductiveButton.setText(COND_INDUCTIVE);
		conductivityInductiveButton.setEnabled(false);
		
		temperatureButton = new Button(channelGroup, SWT.CHECK); 
		temperatureButton.setText(TEMP);
		temperatureButton.setEnabled(false);

		pressureGeneralButton = new Button(channelGroup, SWT.CHECK); 
		pressureGeneralButton.setText(PRESS_GENERIC);
		pressureGeneralButton.setEnabled(false);

		dissolvedO2OxyguardButton = new Button(channelGroup, SWT.CHECK);
		dissolvedO2OxyguardButton.setText(DISOLVEDO2_OXYGUARD);
		dissolvedO2OxyguardButton.setEnabled(false);

		Group housingGroup = new Group(comp, SWT.NONE); 
		GridLayout layoutOption = new GridLayout(); 
		layoutOption.numColumns = 2; 
		housingGroup.setLayout(layoutOption); 
		housingGroup.setText(HOUSING); 
		housingGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

		singleCarriageButton = new Button(housingGroup, SWT.RADIO);
		singleCarriageButton.setText(SINGLE_CARRIAGE);
		// setSelection fires no selection event, so this default does not reach the listener.
		singleCarriageButton.setSelection(true);
		
		dualCarriageButton = new Button(housingGroup, SWT.RADIO);
		dualCarriageButton.setSelection(false); 
		dualCarriageButton.setText(DUAL_CARRIAGE);

		
		
		
		Group optionGroup = new Group(comp, SWT.NONE); 
		GridLayout layoutO = new GridLayout(); 
		layoutO.numColumns = 3; 
		optionGroup.setLayout(layoutO); 
		optionGroup.setText(OPTIONS); 
		optionGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

		fastButton = new Button(optionGroup, SWT.CHECK);
		fastButton.setText(FAST);
		fastButton.setSelection(false);
		
		
		tideButton = new Button(optionGroup, SWT.CHECK);
		tideButton.setText(TIDE);
		tideButton.setSelection(false); 
		
		waveButton = new Button(optionGroup, SWT.CHECK);
		waveButton.setText(WAVE);
		waveButton.setSelection(false); 

		// Runs last because it sets state on buttons that must already exist.
		initialize();
	}

	/**
	 * Initialize the tab and its various components
	 */
	private void initialize() 
	{
		// Set directly because setSelection below does not fire modelSelectionListener; without
		// it, selection stays null and getDescription builds a generic instrument.
		selection = Model.TD;
		temperatureButton.setSelection(true);
		pressureGeneralButton.setSelection(true);
		TDButton.setSelection(true);
		
		tideButton.setSelection(false);
		tideButton.setEnabled(true);
		waveButton.setSelection(false);
		waveButton.setEnabled(true);
	}
	
	/**
	 * Clears all four channel boxes so the listener can tick only the new model's pair.
	 */
	public void deselectAllChannels()
	{
		conductivityInductiveButton.setSelection(false); 
		temperatureButton.setSelection(false); 
		pressureGeneralButton.setSelection(false);  
		dissolvedO2OxyguardButton.setSelection(false);
	}

	/**
	 * Builds the simulated RBR duo description from the selected model, options and housing.
	 * @return A fully qualified {@link L2Description} 
	 */
	public L2Description getDescription() 
	
	{

		L2Description instr = null;
		
		// Null only before initialize has run.
		if(selection==null)
		{
			
			instr =  new CreateGenericL2Instrument();
			
		}
		else
		{
			switch (selection) {
				
				case TD:
					// The key order here becomes the channel order that getChannels returns and
					// that the calibration loop indexes.
					instr = new L2D_Duo(new String[]{L2ChannelKeyEnum.TEMPERATURE.getKey(),L2ChannelKeyEnum.PRESSURE.getKey()});
					instr.setLink(Link.USB.toString());
				break;
				
				case TDO:
					instr = new L2D_Duo(new String[]{L2ChannelKeyEnum.TEMPERATURE.getKey(),L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey()});
					instr.setLink(Link.USB.toString());
	   
				break;
				case CT:
					instr = new L2D_Duo(new String[]{L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey(),L2ChannelKeyEnum.TEMPERATURE.getKey()});
				
					instr.setLink(Link.USB.toString());

				break;
				default:				
					instr =  new CreateGenericL2Instrument();
				break;
				}
		}
		// Checked before wave, so tide wins. Example: 20 samples at period 2000 span 40000, well
		// inside the 300000 burst interval.
		if(tideButton.getSelection())
		{
			instr.setHasTides(true);
			// set default tide settings
			instr.setBurstingCount(20);
			instr.setLoggingSamplingPeriod(2000);
			instr.setBurstingInterval(300000);
			instr.setHasFastTide(true);
			instr.setSamplingMode(L2SamplingMode.TIDE);

		}
		else if(waveButton.getSelection())
		{
			// Wave mode also turns on tides. Example: 1024 samples at period 250 span 256000,
			// inside the 1800000 burst interval.
			instr.setHasWaves(true);
			instr.setHasTides(true);
			instr.setBurstingCount(1024);
			instr.setBurstingInterval(1800000);
			instr.setLoggingSamplingPeriod(250);
			instr.setHasFastTide(true);
			instr.setHasFastWave(true);
			instr.setHasAveraging(true);
			instr.setHasInstrumentAltitude(true);
			instr.setInstrumentAltitude(1.0);
			instr.setSamplingMode(L2SamplingMode.WAVE);

		}
		
		// Independent of tide and wave, so it can combine with either.
		if(fastButton.getSelection())
		{			
			instr.setHasFastConinuous(true);	
		}
		
		
		// Each element is cast to String below, so channels must hold channel key strings.
		Object[] channels = instr.getChannels();
		
		ICalibration[] calibrations=new ICalibration[channels.length];
		Boolean[] areChannelsCalibrated=new Boolean[channels.length];

        for (int i = 0; i < channels.length; i++)
        {
            try
            {
                 // Coefficients are looked up by channel key. If the lookup throws, the OTHERS
                 // coefficients are used, so every index gets a calibration. Each channel is
                 // marked calibrated either way.
                 calibrations[i] = new L2GenericCalibration(DefaultCalibrationCoefficients.coeffsOfSuffix((String)channels[i]),new LocalDateTime(), i);
            }
            catch (Exception e)
            {
                 // fall back to generic coefficients for unknown channels
                 calibrations[i] = new L2GenericCalibration(DefaultCalibrationCoefficients.OTHERS.Coefficients(),new LocalDateTime(), i);
            }
            areChannelsCalibrated[i] =true;   
        }
        
        instr.setAreChannelsCalibrated(areChannelsCalibrated);
        instr.setCalibrations(calibrations);
      
		// Dual carriage gives cap48WH and 24.0; single gives cap24WH and 12.0.
		instr.setPowerCapacity(dualCarriageButton.getSelection() ? L2Power.Capacity.cap48WH : L2Power.Capacity.cap24WH);
		instr.setInternalPower(dualCarriageButton.getSelection() ?  24.0: 12.0);
        
		return instr;
  	    }

	/**
	 * Field initializers run before the constructor body, so this listener exists before
	 * createTabContent registers it.
	 */
	private ModelSelectionListener modelSelectionListener = new ModelSelectionListener();

	/**
	 * Null until initialize runs; afterwards it always holds the last model whose radio is
	 * selected.
	 */
	private Model selection;

	/**
	 * For TDO and CT, tide and wave are both unchecked and disabled, so getDescription applies no
	 * tide or wave settings to those models; only TD re-enables them.
	 */
	public class ModelSelectionListener extends SelectionAdapter{
		public void widgetSelected(SelectionEvent e){

			deselectAllChannels();

			if (TDButton.getSelection()){				
				temperatureButton.setSelection(true); 
				pressureGeneralButton.setSelection(true);
				tideButton.setSelection(false);
				tideButton.setEnabled(true);
				waveButton.setSelection(false);
				waveButton.setEnabled(true);
				selection = Model.TD;
			}
			else 
				if (TDOButton.getSelection()){				
					temperatureButton.setSelection(true); 
					dissolvedO2OxyguardButton.setSelection(true);
					tideButton.setSelection(false);
					tideButton.setEnabled(false);
					waveButton.setSelection(false);
					waveButton.setEnabled(false);
					selection = Model.TDO;
				}
				else{
					if(CTButton.getSelection()){
						temperatureButton.setSelection(true); 
						conductivityInductiveButton.setSelection(true);
						tideButton.setSelection(false);
						tideButton.setEnabled(false);
						waveButton.setSelection(false);
						waveButton.setEnabled(false);
						selection = Model.CT;
					}
				}
		}
	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.simulator.IL2SimulationTab#isSelected()
	 */
	public Boolean isSelected() 
	{

		// True when this tab's TabItem is the folder's currently selected item.
		return tab.equals(folder.getItem(folder.getSelectionIndex()));
	}

}
