/*
 * Builds a tab in a simulator dialog where the user picks one of two logger models and a set of
 * sensor channels, then turns those choices into a LoggerDescription. fillTab must run first:
 * through createTabContent and initialize it creates every widget and sets the defaults that
 * getDescription, verifyChannels and the listeners read. Each change to a channel checkbox or
 * model radio runs verifyChannels, which keeps dependent checkboxes consistent and sets or clears
 * the dialog's error message. getSelectedChannels is the one place that maps checkboxes to channel
 * keys, and it also rebuilds the shared rangingChannel list and hasAutoranging flag that
 * getDescription passes on.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.instruments.CreateGenericInstrument;
import com.jalrivio.ruskin.instruments.ID_XR420;
import com.jalrivio.ruskin.instruments.ID_XR620;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.simulator.l10n.Messages;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.TitleAreaDialog;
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
 * Every widget field stays null until fillTab has run, so fillTab has to come before any other
 * call on this object.
 */
public class L1_XRSimulationTab implements IL1SimulationTab {
	
	private TitleAreaDialog dialog;
	
	private TabFolder folder;
	  
	/**
	 * SWT style bits from the constructor; fillTab uses them for both the tab item and its
	 * container composite.
	 */
	private Integer style;
	
	private TabItem tab;
	
	private Composite tabComp;
	
	private Button XR420Button;
	
	private Button XR620Button;
	
	private Button conductivityInductiveButton;
	
	private Button temperatureButton;
	
	private Button pressureGeneralButton;
	
	private Button pressureParoscientificButton;
	
	private Button dissolvedO2OxyguardButton;
	
	private Button dissolvedO2OptodeButton;
	
	private Button turbidityButton;
	
	private Button fluorometryChlorophilButton;
	
	private Button fluorometryRhodamineButton;

	private Button fluorometryUVButton;
	
	private Button PARLicorButton;
	
	private Button PARBiosphericalButton;
	
	private Button PHButton;
		
	private Button transmissometerButton;
	
	/**
	 * The three T-string checkboxes are kept mutually exclusive by their own listeners, and they
	 * only count as channels while temperature is checked (see getSelectedChannels).
	 */
	private Button tString8Button;
	
	private Button tString16Button;
	
	private Button tString24Button;
	
	private Button rinkoDOButton;
	
	private Button samplingLEDButton;
	
	private Button externalDataButton;
	
	/**
	 * Tab caption; unlike the channel labels below it is a literal rather than a Messages entry.
	 */
	private static String L1_XR = "XR(X)"; //$NON-NLS-1$
	
	private static String COND_INDUCTIVE = Messages.ConfigureSimulatedInstrumentAction_COND_INDUCTIVE;
	
	private static String DISOLVEDO2_OPTODE = Messages.ConfigureSimulatedInstrumentAction_DISOLVEDO2_OPTODE;
	
	private static String DISOLVEDO2_OXYGUARD = Messages.ConfigureSimulatedInstrumentAction_DISOLVEDO2_OXYGUARD;
	
	private static String DISOLVEDO2_RINKO = Messages.ConfigureSimulatedInstrumentAction_DISOLVEDO2_RINKO;
	
	private static String EXTERNAL_DATA = Messages.ConfigureSimulatedInstrumentAction_EXTERNAL_DATA;

	private static String FLUORO_CHLOROPHYLL = Messages.ConfigureSimulatedInstrumentAction_FLUORO_CHLOROPHYLL;
	
	private static String FLUORO_RHODAMINE = Messages.ConfigureSimulatedInstrumentAction_FLUORO_RHODAMINE;

	private static String FLUORO_UV = Messages.ConfigureSimulatedInstrumentAction_FLUORO_UV;
	
	private static String LOGGER_CHANNELS = Messages.ConfigureSimulatedInstrumentAction_LOGGER_CHANNELS;

	private static String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;

	private static String PAR_BIOSPHERICAL = Messages.ConfigureSimulatedInstrumentAction_PAR_BIOSPHERICAL;
	
	private static String PAR_LICOR = Messages.ConfigureSimulatedInstrumentAction_PAR_LICOR;
	
	private static String PH = Messages.ConfigureSimulatedInstrumentAction_PH;
	
	private static String PRESS_GENERIC = Messages.ConfigureSimulatedInstrumentAction_PRESS_GENERIC;
	
	private static String PRESS_PARO = Messages.ConfigureSimulatedInstrumentAction_PRESS_PARO;

	private static String SAMPLING_LED = Messages.ConfigureSimulatedInstrumentAction_SAMPLING_LED;
	
	private static String SELECT_ONE_CHANNEL_MSG = Messages.ConfigureSimulatedInstrumentAction_SELECT_ONE_CHANNEL_MSG;
	
	private static String TEMP = Messages.ConfigureSimulatedInstrumentAction_TEMP;
	
	private static String TRANSMISSOMETER = Messages.ConfigureSimulatedInstrumentAction_TRANSMISSOMETER;

	private static String TURBIDITY = Messages.ConfigureSimulatedInstrumentAction_TURBIDITY;

	
	/**
	 * A single instance serves both model radio buttons.
	 */
	private ModelSelectionListener modelSelectionListener = new ModelSelectionListener();
	
	/**
	 * A single instance is attached to every channel checkbox, so any change there re-runs
	 * verifyChannels.
	 */
	private VerifyChannelsListener verifyChannelsListener = new VerifyChannelsListener();
	
	/**
	 * Parallel to the key list built by getSelectedChannels: entry i is true when channel i is an
	 * auto-ranging sensor. It is replaced on every call to getSelectedChannels, so it reflects the
	 * most recent call.
	 */
	private ArrayList<Boolean> rangingChannel;
	
	/**
	 * True when the last getSelectedChannels call saw turbidity or any of the three fluorometry
	 * channels; getDescription stores it under HASAUTORANGING.
	 */
	private Boolean hasAutoranging = false;
	
	/**
	 * Enumeration for available L1 XR instruments.
	 *
	 */
	enum Model {
		
		/**
		 * Each label is shown on the matching radio button, and the constant is what gets recorded
		 * in selection.
		 */
		XR420("XR(X)-420"),
		XR620("XR(X)-620");
		
		private String label;
		
		Model(final String label) {
			this.label = label;
		}
		
		String getLabel() {
			return this.label;
		}
		
	};
	
	/**
	 * Model that getDescription builds for; initialize sets it to XR420 and ModelSelectionListener
	 * updates it.
	 */
	private Model selection;
		
	/**
	 * Creates the tab for the given dialog and folder.
	 */
	public L1_XRSimulationTab(final TitleAreaDialog dialog, final TabFolder folder, final int style) {
		this.folder = folder;
		this.style = style;
		this.dialog = dialog;
	}
	
	/**
	 * Creates the tab item and its one-column container, builds all widgets and defaults through
	 * createTabContent, then packs the container so it takes its preferred size.
	 */
	@Override
	public void fillTab() {
		this.tab = new TabItem(this.folder, this.style);
		this.tab.setText(L1_XR);

		this.tabComp = new Composite(this.folder, this.style);
		
		GridData data0 = new GridData();
		GridLayout layout0 = new GridLayout();
		
		layout0.marginHeight = 0;
		layout0.marginTop = 5;
		layout0.marginBottom = 0;
		layout0.verticalSpacing = 0;
		layout0.numColumns = 1;
		this.tabComp.setLayoutData(data0);
		this.tabComp.setLayout(layout0);
		
		this.tab.setControl(tabComp);
		
		this.createTabContent();
		this.tabComp.pack();
	}
	
	/**
	 * Create tab content
	 */
	private void createTabContent() {
			Composite tabContent = new Composite(this.tabComp, SWT.NONE);
			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 2;
			gridLayout.makeColumnsEqualWidth = false;
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			tabContent.setLayout(gridLayout);
			tabContent.setLayoutData(gridData);
			
			Group modelGroup = new Group(tabContent, SWT.NONE); 
			GridLayout modelButtonLayout = new GridLayout();
			modelButtonLayout.numColumns = 1;
			modelButtonLayout.makeColumnsEqualWidth = false;
			GridData modelButtonData = new GridData(SWT.FILL, SWT.FILL, false, false);
			modelGroup.setLayout(modelButtonLayout);
			modelGroup.setLayoutData(modelButtonData);
			modelGroup.setText("Model"); //$NON-NLS-1$
			
			// Both radios share modelGroup as parent, so SWT lets only one of them be selected at
			// a time.
			this.XR420Button = new Button(modelGroup,SWT.RADIO);
			this.XR420Button.setEnabled(true);
			this.XR420Button.addSelectionListener(this.modelSelectionListener);
			this.XR420Button.setText(Model.XR420.getLabel());
						
			this.XR620Button = new Button(modelGroup,SWT.RADIO);
			this.XR620Button.setEnabled(true);
			this.XR620Button.addSelectionListener(this.modelSelectionListener);
			this.XR620Button.setText(Model.XR620.getLabel());
			
			// Logger Channels Group
			final Group sensorGroup = new Group(tabContent, SWT.NONE);
			GridLayout groupLayout = new GridLayout();
			groupLayout.numColumns = 1;
			sensorGroup.setLayout(groupLayout);
			sensorGroup.setText(LOGGER_CHANNELS);
			GridData sensorGroupData = new GridData(SWT.LEFT, SWT.FILL, true, true);
			sensorGroup.setLayoutData(sensorGroupData);
			// With two columns, the model group takes the top-left cell, this group fills the
			// right column across two rows, and the options group created next drops into the free
			// cell below the model group.
			sensorGroupData.verticalSpan = 2;
			
			this.conductivityInductiveButton = new Button(sensorGroup, SWT.CHECK);
			this.conductivityInductiveButton.setText(COND_INDUCTIVE);
			this.conductivityInductiveButton.addSelectionListener(this.verifyChannelsListener);

			this.temperatureButton = new Button(sensorGroup, SWT.CHECK);
			this.temperatureButton.setText(TEMP);
			this.temperatureButton.addSelectionListener(this.verifyChannelsListener);

			// Nested row that places the T-string checkboxes side by side inside the single-column
			// channel group.
			final Composite tStrings = new Composite(sensorGroup, SWT.NONE);
			GridLayout tStringsLayout = new GridLayout();
			tStringsLayout.numColumns = 4;
			tStrings.setLayout(tStringsLayout);
			GridData tStringsData = new GridData(SWT.LEFT, SWT.FILL, false, false);
			tStrings.setLayoutData(tStringsData);
			tStringsData.verticalSpan = 2;
			
			this.tString8Button = new Button(tStrings, SWT.CHECK);
			this.tString8Button.setText("T8"); //$NON-NLS-1$
			this.tString8Button.addSelectionListener(this.verifyChannelsListener);
			
			this.tString16Button = new Button(tStrings, SWT.CHECK);
			this.tString16Button.setText("T16"); //$NON-NLS-1$
			this.tString16Button.addSelectionListener(this.verifyChannelsListener);
			
			this.tString24Button = new Button(tStrings, SWT.CHECK);
			this.tString24Button.setText("T24"); //$NON-NLS-1$
			this.tString24Button.addSelectionListener(this.verifyChannelsListener);
			
			this.pressureGeneralButton = new Button(sensorGroup, SWT.CHECK);
			this.pressureGeneralButton.setText(PRESS_GENERIC);
			this.pressureGeneralButton.addSelectionListener(this.verifyChannelsListener);

			this.pressureParoscientificButton = new Button(sensorGroup, SWT.CHECK);
			this.pressureParoscientificButton.setText(PRESS_PARO);
			this.pressureParoscientificButton.addSelectionListener(this.verifyChannelsListener);

			this.dissolvedO2OxyguardButton = new Button(sensorGroup, SWT.CHECK);
			this.dissolvedO2OxyguardButton.setText(DISOLVEDO2_OXYGUARD);
			this.dissolvedO2OxyguardButton.addSelectionListener(this.verifyChannelsListener);

			this.dissolvedO2OptodeButton = new Button(sensorGroup, SWT.CHECK);
			this.dissolvedO2OptodeButton.setText(DISOLVEDO2_OPTODE);
			this.dissolvedO2OptodeButton.addSelectionListener(this.verifyChannelsListener);

			this.rinkoDOButton =  new Button(sensorGroup, SWT.CHECK);
			this.rinkoDOButton.setText(DISOLVEDO2_RINKO);
			this.rinkoDOButton.addSelectionListener(this.verifyChannelsListener);

			this.turbidityButton = new Button(sensorGroup, SWT.CHECK);
			this.turbidityButton.setText(TURBIDITY);
			this.turbidityButton.addSelectionListener(this.verifyChannelsListener);

			this.fluorometryChlorophilButton = new Button(sensorGroup, SWT.CHECK);
			this.fluorometryChlorophilButton.setText(FLUORO_CHLOROPHYLL);
			this.fluorometryChlorophilButton.addSelectionListener(this.verifyChannelsListener);

			this.fluorometryRhodamineButton = new Button(sensorGroup, SWT.CHECK);
			this.fluorometryRhodamineButton.setText(FLUORO_RHODAMINE);
			this.fluorometryRhodamineButton.addSelectionListener(this.verifyChannelsListener);

			this.fluorometryUVButton = new Button(sensorGroup, SWT.CHECK);
			this.fluorometryUVButton.setText(FLUORO_UV);
			this.fluorometryUVButton.addSelectionListener(this.verifyChannelsListener);

			this.PARLicorButton = new Button(sensorGroup, SWT.CHECK);
			this.PARLicorButton.setText(PAR_LICOR);
			this.PARLicorButton.addSelectionListener(this.verifyChannelsListener);

			this.PARBiosphericalButton = new Button(sensorGroup, SWT.CHECK);
			this.PARBiosphericalButton.setText(PAR_BIOSPHERICAL);
			this.PARBiosphericalButton.addSelectionListener(this.verifyChannelsListener);

			this.PHButton = new Button(sensorGroup, SWT.CHECK);
			this.PHButton.setText(PH);
			this.PHButton.addSelectionListener(this.verifyChannelsListener);

			this.transmissometerButton = new Button(sensorGroup, SWT.CHECK);
			this.transmissometerButton.setText(TRANSMISSOMETER);
			this.transmissometerButton.addSelectionListener(this.verifyChannelsListener);

			sensorGroup.pack();
			
			// Options Group
			Group optionsGroup = new Group(tabContent, SWT.NONE);
			GridLayout optionsLayout = new GridLayout();
			optionsLayout.numColumns = 1;
			optionsGroup.setLayout(optionsLayout);
			optionsGroup.setText(OPTIONS);
			optionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			
			this.externalDataButton = new Button(optionsGroup, SWT.CHECK);
			this.externalDataButton.setSelection(false);
			this.externalDataButton.setText(EXTERNAL_DATA);

			this.samplingLEDButton = new Button(optionsGroup, SWT.CHECK);
			this.samplingLEDButton.setSelection(false);
			this.samplingLEDButton.setText(SAMPLING_LED);
			
			optionsGroup.pack();	
			
			// Temperature carries this listener besides the shared verifyChannelsListener.
			// Unchecking it disables and clears all T-strings; checking it re-enables them only
			// when XR420 is selected, so on XR620 they stay disabled.
			this.temperatureButton.addSelectionListener(new SelectionAdapter() {
				 @Override
				public void widgetSelected(SelectionEvent e) {
					//Enable T-strings if XR420 is selected and deselect them on unchecking
					 if (temperatureButton.getSelection()) {
						if(XR420Button.getSelection()) {
							tString8Button.setEnabled(true);
							tString16Button.setEnabled(true);
							tString24Button.setEnabled(true);
						}
					}else {
						tString8Button.setEnabled(false);
						tString16Button.setEnabled(false);
						tString24Button.setEnabled(false);
						tString8Button.setSelection(false);
						tString16Button.setSelection(false);
						tString24Button.setSelection(false);
					}
				}			
			});
			
			
			// Checking this T-string clears the other two, so the UI leaves at most one selected;
			// verifyChannels then recomputes the expanded channel count.
			this.tString8Button.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Deselect other 2 buttons when selecting this one
					if(tString8Button.getSelection()) {
						tString16Button.setSelection(false);
						tString24Button.setSelection(false);
					}
					verifyChannels();
					
				}
			
			});
			
			// Same exclusivity rule as the T8 listener, for the 16-sensor string.
			this.tString16Button.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Deselect other 2 buttons when selecting this one
					if(tString16Button.getSelection()) {
						tString8Button.setSelection(false);
						tString24Button.setSelection(false);
					}
					verifyChannels();
					
				}
			
			});
			// Same exclusivity rule as the T8 listener, for the 24-sensor string.
			this.tString24Button.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Deselect other 2 buttons when selecting this one
					if(tString24Button.getSelection()) {
						tString16Button.setSelection(false);
						tString8Button.setSelection(false);
					}
					verifyChannels();
				}
			
			});

			// Defaults are applied last because they touch buttons from every group, all of which
			// must exist by now.
			this.initialize();
	}

	/**
	 * Initialize the GUI with default selection
	 */
	private void initialize() {
		// Defaults are XR420 with conductivity, temperature and pressure, i.e. three channels. In
		// SWT, setSelection raises no selection events, so no validation runs here and no error
		// shows until the first user change.
		this.selection = Model.XR420;
		// Default checked instruments
		this.temperatureButton.setSelection(true);
		this.pressureGeneralButton.setSelection(true);
		this.conductivityInductiveButton.setSelection(true);
		this.XR420Button.setSelection(true);
	}
	
	/**
	 * Deselects all channel check boxes.
	 */
	public void deselectAllChannels() {
		// Clears every channel checkbox but leaves enabled states, the option checkboxes and the
		// model radios untouched. Because these are programmatic changes, the temperature
		// listener's T-string handling does not run, so callers set enabled states themselves.
		this.conductivityInductiveButton.setSelection(false);
		this.temperatureButton.setSelection(false);
		this.tString8Button.setSelection(false);
		this.tString16Button.setSelection(false);
		this.tString24Button.setSelection(false);
		this.pressureGeneralButton.setSelection(false);
		this.pressureParoscientificButton.setSelection(false);
		this.dissolvedO2OxyguardButton.setSelection(false);
		this.dissolvedO2OptodeButton.setSelection(false);
		this.rinkoDOButton.setSelection(false);
		this.turbidityButton.setSelection(false);
		this.fluorometryChlorophilButton.setSelection(false);
		this.fluorometryRhodamineButton.setSelection(false);
		this.fluorometryUVButton.setSelection(false);
		this.PARLicorButton.setSelection(false);
		this.PARBiosphericalButton.setSelection(false);
		this.PHButton.setSelection(false);
		this.transmissometerButton.setSelection(false);
	}
	
	/**
	 * getSelectedChannels has to run before rangingChannel and hasAutoranging are read, since it
	 * rebuilds both from the current checkboxes.
	 */
	@Override
	public LoggerDescription getDescription() {
		LoggerDescription description = null;
		switch (this.selection) {
			case XR420:
				final ArrayList<String> selectedChannels = this.getSelectedChannels();
				generateCalibrations(selectedChannels);

				// Auto-ranging sensors present
				boolean sensorRangingByte = (turbidityButton.getSelection() || fluorometryChlorophilButton.getSelection()
						|| fluorometryRhodamineButton.getSelection() || fluorometryUVButton.getSelection());
				
				// Keys and ranging flags are handed over as arrays of equal length and matching
				// order; the third argument is always false here.
				description = new ID_XR420(selectedChannels.toArray(new String[selectedChannels.size()]) , 
						sensorRangingByte, false, rangingChannel.toArray(new Boolean[rangingChannel.size()]));
				
				break;

			case XR620:
				final ArrayList<String> selectedChannels2 = this.getSelectedChannels();
				generateCalibrations(selectedChannels2);
				
				sensorRangingByte = (turbidityButton.getSelection() || fluorometryChlorophilButton.getSelection()
						|| fluorometryRhodamineButton.getSelection() || fluorometryUVButton.getSelection());
				
				// Same arguments as in the XR420 branch; only the description class differs.
				description = new ID_XR620(selectedChannels2.toArray(new String[selectedChannels2.size()]) , 
						sensorRangingByte, false, rangingChannel.toArray(new Boolean[rangingChannel.size()]));
				
				break;
				
			default:
				description = new CreateGenericInstrument();
		}
		
		// Option flags are added after construction: has-streaming follows the external data
		// checkbox, while streaming-enabled is always stored as false.
		if (description != null) {
			description.store(LDKey.HASSTREAMING, 			this.externalDataButton.getSelection());
			description.store(LDKey.ISSAMPLINGLEDENABLED, 	this.samplingLEDButton.getSelection());
			description.store(LDKey.ISSTREAMINGENABLED, 	false);
			description.store(LDKey.HASAUTORANGING, this.hasAutoranging);
			
		}
		return description;
	}

	/**
	 * Compares this tab item with the folder's currently selected item, so the result is true only
	 * while this tab is in front.
	 */
	@Override
	public Boolean isSelected() {
		return this.tab.equals(this.folder.getItem(this.folder.getSelectionIndex()));
	}
	
	/**
	 * Validate selection of channel combination.
	 */
	private void verifyChannels() {
		
		// Rinko DO requires the temperature channel
		if (this.rinkoDOButton.getSelection()) {
            // Rinko DO forces temperature on and locks it, and disables the T-strings without
            // clearing them, so a T-string chosen earlier still counts toward the channel total.
            this.temperatureButton.setSelection(true);
            this.temperatureButton.setEnabled(false);
			this.tString8Button.setEnabled(false);
			this.tString16Button.setEnabled(false);
			this.tString24Button.setEnabled(false);
			
        } else {
        	// With Rinko DO off, temperature is unlocked again; the T-strings are re-enabled only
        	// for XR420 with temperature checked, and otherwise keep whatever enabled state they
        	// had.
        	this.temperatureButton.setEnabled(true);
        	if (this.XR420Button.getSelection()) {
				if(temperatureButton.getSelection()) {
					this.tString8Button.setEnabled(true);
					this.tString16Button.setEnabled(true);
					this.tString24Button.setEnabled(true);
				}
			}
		}
		
		// The count uses the expanded key list, so a T-string adds 8, 16 or 24 entries. Example:
		// conductivity plus temperature with T24 gives 1 + 24 = 25, which exceeds 24 and shows the
		// MAX24 error; conductivity, T16 and pressure give 1 + 16 + 1 = 18 and pass.
		if (this.getSelectedChannels().size() > 24) {
			this.dialog.setErrorMessage(Messages.SimulatedInstrumentDialog_MAX24);
			
		} else if (!this.conductivityInductiveButton.getSelection() && !this.temperatureButton.getSelection() &&
				   !this.pressureGeneralButton.getSelection() && !this.pressureParoscientificButton.getSelection() &&
				   !this.dissolvedO2OxyguardButton.getSelection() && !this.dissolvedO2OptodeButton.getSelection() &&
				   !this.rinkoDOButton.getSelection() && !this.turbidityButton.getSelection() &&
				   !this.fluorometryChlorophilButton.getSelection() && !this.fluorometryRhodamineButton.getSelection() &&
				   !this.fluorometryUVButton.getSelection() && !this.PARBiosphericalButton.getSelection() &&
				   !this.PARLicorButton.getSelection() && !this.PHButton.getSelection() &&
				   !this.transmissometerButton.getSelection()) {
			
			// Reached when none of the fifteen channel checkboxes tested above is set. T-string
			// buttons are not tested because they only add channels while temperature is checked.
			this.dialog.setErrorMessage(SELECT_ONE_CHANNEL_MSG);
		} else {
			// Passing null removes any earlier error message from the dialog's title area.
			this.dialog.setErrorMessage(null);
		}
	}
	
	/**
	 * Method to add selected channel to ArrayList
	 * @return key
	 */
	private ArrayList<String> getSelectedChannels() {

		// Keys are added in a fixed checkbox order, with one ranging flag appended per key so both
		// lists stay the same length. hasAutoranging is reset first so a flag from an earlier call
		// does not linger. With nothing checked, both lists come back empty.
		final ArrayList<String> key = new ArrayList<String>();
		rangingChannel = new ArrayList<Boolean>();
		this.hasAutoranging = false;
		
		// Computed up front to decide below whether temperature contributes one plain channel or
		// only its T-string block.
		boolean isTStringSelected = this.tString8Button.getSelection() || this.tString16Button.getSelection() || this.tString24Button.getSelection();
		
		if (this.conductivityInductiveButton.getSelection()) {
			key.add(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey());
			rangingChannel.add(false);
		}
		// T-strings count only under temperature. Temperature with T8 adds 8 TEMPERATURE keys and
		// no extra one, while temperature alone adds exactly one. If several T-strings were
		// selected, each would add its own block, for example T8 and T16 together give 24.
		if (this.temperatureButton.getSelection()) {
			if(tString8Button.getSelection()) {
				for (int i = 0; i < 8; i++) {
					key.add(ChannelKeyEnum.TEMPERATURE.getKey());
					rangingChannel.add(false);
				}
			}
			if(tString16Button.getSelection()) {
				for (int i = 0; i < 16; i++) {
					key.add(ChannelKeyEnum.TEMPERATURE.getKey());
					rangingChannel.add(false);
				}
			}
			if(tString24Button.getSelection()) {
				for (int i = 0; i < 24; i++) {
					key.add(ChannelKeyEnum.TEMPERATURE.getKey());
					rangingChannel.add(false);
				}
			}
			if(!isTStringSelected){
				key.add(ChannelKeyEnum.TEMPERATURE.getKey());
				rangingChannel.add(false);
			}

		}
		if (this.pressureGeneralButton.getSelection()) {
			key.add(ChannelKeyEnum.PRESSURE.getKey());
			rangingChannel.add(false);
		}
		if (this.pressureParoscientificButton.getSelection()) {
			key.add(ChannelKeyEnum.PAROSCIENTIFIC.getKey());
			rangingChannel.add(false);
		}
		if (this.dissolvedO2OxyguardButton.getSelection()) {
			key.add(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey());
			rangingChannel.add(false);
		}
		if (this.dissolvedO2OptodeButton.getSelection()) {
			key.add(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey());
			rangingChannel.add(false);
		}
		if (this.rinkoDOButton.getSelection()) {
			key.add(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey());
			rangingChannel.add(false);
		}
		if (this.turbidityButton.getSelection()) {
			key.add(ChannelKeyEnum.TURBIDITY.getKey());
			// This sensor and the three fluorometry ones are the only channels that set
			// hasAutoranging and append a true flag; every other channel appends false.
			this.hasAutoranging = true;
			rangingChannel.add(true);
		}
		if (this.fluorometryChlorophilButton.getSelection()) {
			key.add(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey());
			this.hasAutoranging = true;
			rangingChannel.add(true);
		}
		if (this.fluorometryRhodamineButton.getSelection()) {
			key.add(ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey());
			this.hasAutoranging = true;
			rangingChannel.add(true);
		}
		if (this.fluorometryUVButton.getSelection()) {
			key.add(ChannelKeyEnum.FLUOROMETRY_UV.getKey());
			this.hasAutoranging = true;	
			rangingChannel.add(true);
		}
		if (this.PARLicorButton.getSelection()) {
			// Both PAR checkboxes map to the same PAR key, so checking both yields two identical
			// PAR entries.
			key.add(ChannelKeyEnum.PAR.getKey());
			rangingChannel.add(false);
		}
		if (this.PARBiosphericalButton.getSelection()) {
			key.add(ChannelKeyEnum.PAR.getKey());
			rangingChannel.add(false);
		}
		if (this.PHButton.getSelection()) {
			key.add(ChannelKeyEnum.PH.getKey());
			rangingChannel.add(false);
		}
		if (this.transmissometerButton.getSelection()) {
			key.add(ChannelKeyEnum.TRANSMITTANCE.getKey());
			rangingChannel.add(false);
		}
		return key;
	}
	
	/**
	 * Generate generic calibrations for selected key in getSelectedChannels().
	 * @param selectedChannels: List of selected channels.
	 * @return selectedCalibration: One generic calibration per selected channel.
	 */
	private GenericCalibration[] generateCalibrations(final ArrayList<String> selectedChannels) {
		// Builds one calibration per channel, every one with the same fixed coefficients 1.0 to
		// 4.0; an empty list yields an empty array.
		GenericCalibration[] selectedCalibration = new GenericCalibration[selectedChannels.size()];
		for (int i = 0; i < selectedChannels.size(); i++) {
			selectedCalibration[i]= new GenericCalibration(1.0, 2.0, 3.0, 4.0);
		}
		return selectedCalibration;
	}
	
	/**
	 *	Resets the channels to the defaults of the selected model.
	 */
	public class ModelSelectionListener extends SelectionAdapter {
	 
		@Override
		public void widgetSelected(final SelectionEvent e) {
			// Reads the radio states rather than the event source, so the outcome depends only on
			// which model ends up selected. Every channel is cleared and the three defaults
			// restored, which discards any custom channel choice on a model switch. XR420 enables
			// the T-strings; XR620 disables them, and deselectAllChannels has already cleared
			// them.
			deselectAllChannels();

			if (XR420Button.getSelection()) {
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				conductivityInductiveButton.setSelection(true);
			
				tString8Button.setEnabled(true);
				tString16Button.setEnabled(true);
				tString24Button.setEnabled(true);

				selection = Model.XR420;

			} else if (XR620Button.getSelection()) {
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				conductivityInductiveButton.setSelection(true);
				
				tString8Button.setEnabled(false);
				tString16Button.setEnabled(false);
				tString24Button.setEnabled(false);

				selection = Model.XR620;
			}
			// The restored defaults give three channels, so validation here clears any error
			// message; Rinko DO was cleared as well, so temperature becomes enabled again.
			verifyChannels();
		}
	}
	
	/**
	 * Re-validates the channel selection on each change.
	 */
	class VerifyChannelsListener extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Delegates straight to verifyChannels, which reads every checkbox itself, so which
			// widget fired does not matter.
			verifyChannels();
		}
	}
}
