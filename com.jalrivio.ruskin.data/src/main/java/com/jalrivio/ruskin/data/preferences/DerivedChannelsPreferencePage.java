/*
 * Builds and backs a workbench preference page with four tabs: depth, conductivity and salinity,
 * dissolved oxygen, and fallback values for when a sensor is absent. Each tab turns derived data
 * channels on or off and holds the constants their calculations use. createContents builds every
 * widget and fills it from the plugin preference store set in the constructor. performDefaults
 * refills the same widgets from the store's default values, and performOk parses them and writes
 * them back under the same string keys. Master check boxes drive two helpers that grey out or
 * restore whole groups, and one shared modify listener keeps the two hydrostatic pressure fields
 * equal so that only one of them is saved.
 */
package com.jalrivio.ruskin.data.preferences;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Keys are passed to the store as string literals, and a setting only round-trips when the same
 * literal is used in the tab builder, in performDefaults and in performOk; for example
 * ENABLE_SAL_KEY is read in createCondTab and performDefaults and written in performOk.
 */
public class DerivedChannelsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {


	/**
	 * Shared static logger; on this page it only records the depth-enable value read while the
	 * depth tab is built.
	 */
	static Logger debugLogger = Logger.getLogger("ruskin.client");


	// ************************* Translatable values ***************************************************//

	private static String ATMOSPHERIC_PRESSURE_LABEL = Messages.DerivedChannelsPreferencePage_ATMOSPHERIC_PRESSURE_LABEL;
	/**
	 * Each label is read from the Messages class once, when this class is initialised, so the page
	 * shows whatever those fields held at that moment.
	 */
	private static String CALCULATE_DO_AND_DENSITY_GROUP_LABEL = Messages.DerivedChannelsPreferencePage_CALCULATE_DO_AND_DENSITY_GROUP_LABEL;
	private static String CALCULATE_SALINITY_AND_COND_LABEL = Messages.DerivedChannelsPreferencePage_CALCULATE_SALINITY_AND_COND_LABEL;
	private static String CALCULATE_SOS_CHECK_BOX_LABEL = Messages.DerivedChannelsPreferencePage_CALCULATE_SOS_CHECK_BOX_LABEL;
	private static String CONDUCTIVITY_CORRECTION_GROUP_NAME = Messages.DerivedChannelsPreferencePage_CONDUCTIVITY_CORRECTION_GROUP_NAME;
	private static String CONDUCTIVITY_GROUP_NAME = Messages.DerivedChannelsPreferencePage_CONDUCTIVITY_GROUP_NAME;
	private static String CONDUCTIVITY_SALINITY_TAB = Messages.DerivedChannelsPreferencePage_CONDUCTIVITY_SALINITY_TAB;
	private static String DEGREES_UNITS = Messages.DerivedChannelsPreferencePage_DEGREES_UNITS;
	private static String DENSITY_ANOMALY_GROUP_NAME = Messages.DerivedChannelsPreferencePage_DENSITY_ANOMALY_GROUP_NAME;
	private static String DENSITY_ANOMOLY_HELP = Messages.DerivedChannelsPreferencePage_DENSITY_ANOMOLY_HELP;
	private static String DENSITY_ANOMOLY_LABEL_AND_UNITS = Messages.DerivedChannelsPreferencePage_DENSITY_ANOMOLY_LABEL_AND_UNITS;
	private static String DENSITY_ANOMOLY_LOGGER_TYPE = Messages.DerivedChannelsPreferencePage_DENSITY_ANOMOLY_LOGGER_TYPE;
	private static String DENSITY_LABEL = Messages.DerivedChannelsPreferencePage_DENSITY_LABEL;
	private static String DEPTH_GROUP_NAME = Messages.DerivedChannelsPreferencePage_DEPTH_GROUP_NAME;
	private static String DEPTH_TAB = Messages.DerivedChannelsPreferencePage_DEPTH_TAB;
	private static String DISOLVED_O2_CALCULATION_GROUP = Messages.DerivedChannelsPreferencePage_DISOLVED_O2_CALCULATION_GROUP;
	private static String DISOLVED_O2_CHECK_BOX_LABEL = Messages.DerivedChannelsPreferencePage_DISOLVED_O2_CHECK_BOX_LABEL;
	private static String DISSOLVED_O2_TAB = Messages.DerivedChannelsPreferencePage_DISSOLVED_O2_TAB;
	private static String ENABLE_AND_CONFIGURE_TITLE = Messages.DerivedChannelsPreferencePage_ENABLE_AND_CONFIGURE_TITLE;
	private static String ENABLE_DEPTH_CHANNEL_CHECK_BOX = Messages.DerivedChannelsPreferencePage_ENABLE_DEPTH_CHANNEL_CHECK_BOX;
	private static String HYDROSTATIC_PRESSURE_LABEL = Messages.DerivedChannelsPreferencePage_HYDROSTATIC_PRESSURE_LABEL;
	private static String HYDROSTATIC_PRESSURE_TO_BE_USED_LABEL = Messages.DerivedChannelsPreferencePage_HYDROSTATIC_PRESSURE_TO_BE_USED_LABEL;
	private static String LATTITUDE_LABEL = Messages.DerivedChannelsPreferencePage_LATTITUDE_LABEL;
	private static String NO_SENSOR_GROUP_LABEL = Messages.DerivedChannelsPreferencePage_NO_SENSOR_GROUP_LABEL;
	private static String NO_SENSOR_TAB = Messages.DerivedChannelsPreferencePage_NO_SENSOR_TAB;
	private static String OPTODE_CALCULATE_CONCENTRATION_CHECK_BOX = Messages.DerivedChannelsPreferencePage_OPTODE_CALCULATE_CONCENTRATION_CHECK_BOX;
	private static String OPTODE_GARCIA_GORDON_CALCULATION_CHECK_BOX_LABEL = Messages.DerivedChannelsPreferencePage_OPTODE_GARCIA_GORDON_CALCULATION_CHECK_BOX_LABEL;
	private static String OPTODE_GROUP_NAME = Messages.DerivedChannelsPreferencePage_OPTODE_GROUP_NAME;
	private static String OPTODE_UNITS_CHOICE_LABEL = Messages.DerivedChannelsPreferencePage_OPTODE_UNITS_CHOICE_LABEL;
	private static String OPTODE_UNITS_OPTION1 = Messages.DerivedChannelsPreferencePage_OPTODE_UNITS_OPTION1;
	private static String OPTODE_UNITS_OPTION2 = Messages.DerivedChannelsPreferencePage_OPTODE_UNITS_OPTION2;
	private static String OXYGUARD_GROUP_NAME = Messages.DerivedChannelsPreferencePage_OXYGUARD_GROUP_NAME;
	private static String RINKO_GROUP_NAME = Messages.DerivedChannelsPreferencePage_RINKO_GROUP_NAME;
	private static String SALINITY_CHECK_BOX_LABEL = Messages.DerivedChannelsPreferencePage_SALINITY_CHECK_BOX_LABEL;
	private static String SALINITY_GROUP_NAME = Messages.DerivedChannelsPreferencePage_SALINITY_GROUP_NAME;
	private static String SALINITY_LOGGER_TYPE = Messages.DerivedChannelsPreferencePage_SALINITY_LOGGER_TYPE;
	private static String SALINITY_TO_BE_USED_LABEL = Messages.DerivedChannelsPreferencePage_SALINITY_TO_BE_USED_LABEL;
	private static String SEAWATTER_CALCULATION_RADIO_BUTTON = Messages.DerivedChannelsPreferencePage_SEAWATTER_CALCULATION_RADIO_BUTTON;
	private static String SIMPLIFIED_CALCULATION_RADIO_BUTTON = Messages.DerivedChannelsPreferencePage_SIMPLIFIED_CALCULATION_RADIO_BUTTON;
	private static String SPECIFIC_CONDUCTIVITY_CHECK_BOX_LABEL = Messages.DerivedChannelsPreferencePage_SPECIFIC_CONDUCTIVITY_CHECK_BOX_LABEL;
	private static String SPECIFIC_CONDUCTIVITY_GROUP_NAME = Messages.DerivedChannelsPreferencePage_SPECIFIC_CONDUCTIVITY_GROUP_NAME;
	private static String SPECIFIC_CONDUCTIVITY_LOGGER_TYPE = Messages.DerivedChannelsPreferencePage_SPECIFIC_CONDUCTIVITY_LOGGER_TYPE;
	private static String SPEED_OF_SOUND_GROUP_NAME = Messages.DerivedChannelsPreferencePage_SPEED_OF_SOUND_GROUP_NAME;
	private static String SPEED_OF_SOUND_LOGGER_TYPE = Messages.DerivedChannelsPreferencePage_SPEED_OF_SOUND_LOGGER_TYPE;
	private static String SPEED_OF_SOUND_OPTION1 = Messages.DerivedChannelsPreferencePage_SPEED_OF_SOUND_OPTION1;
	private static String SPEED_OF_SOUND_OPTION2 = Messages.DerivedChannelsPreferencePage_SPEED_OF_SOUND_OPTION2;
	private static String SPEED_OF_SOUND_OPTION3 = Messages.DerivedChannelsPreferencePage_SPEED_OF_SOUND_OPTION3;
	private static String TEMPERATURE_TO_BE_USED_LABEL = Messages.DerivedChannelsPreferencePage_TEMPERATURE_TO_BE_USED_LABEL;
	private static String USE_CONDUCTIVITY_CORRECTION_CHECK_BOX = Messages.DerivedChannelsPreferencePage_USE_CONDUCTIVITY_CORRECTION_CHECK_BOX;
	private static String WEISS_CALCULATION_CHECK_BOX_LABEL = Messages.DerivedChannelsPreferencePage_WEISS_CALCULATION_CHECK_BOX_LABEL;
	private static String WEISS_UNITS_CHOICE_LABEL = Messages.DerivedChannelsPreferencePage_WEISS_UNITS_CHOICE_LABEL;
	private static String WEISS_UNITS_OPTION1 = Messages.DerivedChannelsPreferencePage_WEISS_UNITS_OPTION1;
	private static String WEISS_UNITS_OPTION2 = Messages.DerivedChannelsPreferencePage_WEISS_UNITS_OPTION2;
	private static String WEISS_UNITS_OPTION3 = Messages.DerivedChannelsPreferencePage_WEISS_UNITS_OPTION3;


	// ******************************** References to the GUI widgets *************************************//
	private TabFolder tabFolder;
	/**
	 * These widget references stay null until createContents builds the tabs; the enable helpers,
	 * performDefaults and performOk dereference them directly, so they must only run after the
	 * page contents exist.
	 */
	private Button enableDepth;
	private Group depthGroup;
	private Button simpleDepth;
	private Text atmP;
	private Text density;
	private Button seaWaterDepth;
	private Text latitude;
	private Text longitude;
	private Button applyCondCor;
	private Button densityAnomaly;
	private Text hydroPressText;
	private Button infoDensAnomaly;
	private Button enableSpecCond;
	private Button enableSal;
	private Button enableSpeedOfSound;
	private Combo speedOfSoundMethod;
	private Button enableDisO2;
	/**
	 * The three sensor groups on the oxygen tab are switched on and off together by
	 * enableDis02Channel.
	 */
	private Group oxyguardGroup;
	private Group optodeGroup;
	private Group rinkoGroup;
	/**
	 * Each concentration check box has a matching unit label and combo, which are enabled only
	 * while that box is ticked and the oxygen channel is on.
	 */
	private Button oxyConc;
	private Label oxyConcUnitLabel;
	private Combo oxyConcUnit;
	private Button optConc;
	private Label optConcUnitLabel;
	private Combo optConcUnit;
	private Button rinkoConc;
	private Label rinkoConcUnitLabel;
	private Combo rinkoConcUnit;
	private Button saturation;
	/**
	 * Fallback values used when a sensor is missing; presNoSensor is kept equal to hydroPressText
	 * by PressureListener.
	 */
	private Text salNoCondSensor;
	private Text presNoSensor;
	private Text tempNoSensor;

	/**
	 * One listener instance is registered on both pressure fields; PressureListener removes and
	 * re-adds itself by identity, so both fields must use this same object.
	 */
	PressureListener pressureListener = new PressureListener();


	/**
	 * Constructor 
	 *
	 */
	public DerivedChannelsPreferencePage() {
		super();
		// The store set here is the one every tab builder, performDefaults and performOk obtain
		// through getPreferenceStore, so it must be in place before createContents runs.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription(ENABLE_AND_CONFIGURE_TITLE);
	}


	/**
	 * Initialise the dialogue box
	 */
	public void init(IWorkbench workbench) {
		// Nothing to do. 

	}


	/**
	 * Overrides the superclass method in order to set default values for the preference pages
	 * These are the values that will be displayed as default but not permanently stored - the user has to click Apply or OK
	 */
	@Override
	protected void performDefaults() {
		IPreferenceStore preferenceStore = getPreferenceStore();
		//Load default values

		try {
			//Tab 1
			enableDepthChannel(preferenceStore.getDefaultBoolean("ENABLE_DEPTH_KEY"));
			// Density and latitude are shown here as the raw default strings, whereas
			// createDepthTab formats the current values through getFloat and String.valueOf, so
			// the same number can appear in a different text form.
			atmP.setText(preferenceStore.getDefaultString("ATMOSPHERIC_PRESSURE_KEY"));
			// Both radio buttons read the same key, one of them negated, so exactly one ends up
			// selected; a programmatic setSelection on a radio button does not deselect its
			// siblings, which is why each is set explicitly.
			simpleDepth.setSelection(preferenceStore.getDefaultBoolean("DEPTH_SIMPLE_CALC_KEY"));
			density.setText(preferenceStore.getDefaultString("DENSITY_KEY"));
			seaWaterDepth.setSelection(!preferenceStore.getDefaultBoolean("DEPTH_SIMPLE_CALC_KEY"));
			latitude.setText(preferenceStore.getDefaultString("LATITUDE_KEY"));
			// The longitude field is not created on this page
			if (longitude != null)
				longitude.setText(preferenceStore.getDefaultString("LONGITUDE_KEY"));

			//Tab 2
			applyCondCor.setSelection(preferenceStore.getDefaultBoolean("ENABLE_COR_COND_KEY"));
			densityAnomaly.setSelection(preferenceStore.getDefaultBoolean("ENABLE_DENS_ANOMALY_KEY"));
			// setText on this field fires PressureListener, which copies the default into
			// presNoSensor; the later setText on presNoSensor copies the same value back.
			hydroPressText.setText(preferenceStore.getDefaultString("HYDROSTATIC_PRESSURE_KEY"));
			enableSpecCond.setSelection(preferenceStore.getDefaultBoolean("ENABLE_SPEC_COND_KEY"));
			enableSal.setSelection(preferenceStore.getDefaultBoolean("ENABLE_SAL_KEY"));
			enableSpeedOfSound.setSelection(preferenceStore.getDefaultBoolean("ENABLE_SOS_KEY"));
			// Combo.select ignores an index outside the combo's items, so an out-of-range default
			// leaves the previous choice in place.
			speedOfSoundMethod.select(preferenceStore.getDefaultInt("SOS_METHOD_KEY"));
			// Re-applied by hand because setSelection on the check box does not fire its Selection
			// listener, which normally keeps the method combo in step.
			speedOfSoundMethod.setEnabled(enableSpeedOfSound.getSelection());

			//Tab3
			enableDis02Channel(preferenceStore.getDefaultBoolean("ENABLE_DIS_O2_KEY"));
			oxyConc.setSelection(preferenceStore.getDefaultBoolean("DIS_O2_OXY_CONC_KEY"));
			oxyConcUnit.select(preferenceStore.getDefaultInt("DIS_O2_OXY_CONC_UNIT_KEY"));

			optConc.setSelection(preferenceStore.getDefaultBoolean("DIS_O2_OPT_CONC_KEY"));
			optConcUnit.select(preferenceStore.getDefaultInt("DIS_O2_OPT_CONC_UNIT_KEY"));
			saturation.setSelection(preferenceStore.getDefaultBoolean("DIS_O2_SATURATION_KEY"));

			rinkoConc.setSelection(preferenceStore.getDefaultBoolean("DIS_O2_RINKO_CONC_KEY"));
			rinkoConcUnit.select(preferenceStore.getDefaultInt("DIS_O2_RINKO_CONC_UNIT_KEY"));

			//Tab4
			salNoCondSensor.setText(preferenceStore.getDefaultString("SAL_NO_COND_SENSOR_KEY"));
			presNoSensor.setText(preferenceStore.getDefaultString("HYDROSTATIC_PRESSURE_KEY")); //Only one of the two needs to be stored
			tempNoSensor.setText(preferenceStore.getDefaultString("TEMP_NO_SENSOR_KEY"));


		}
		catch (Exception e) {
			// If a step fails partway, the widgets after the failing one keep their previous
			// values, and the exception is only printed.
			e.printStackTrace();
		}

		// Applied again outside the try so that group enablement is restored even after a failure.
		// On the oxygen tab the unit controls now follow the freshly loaded check boxes. Example:
		// with ENABLE_DIS_O2_KEY defaulting to true and DIS_O2_OXY_CONC_KEY to false, and the box
		// ticked beforehand, the first call enables oxyConcUnit and this call disables it.
		enableDepthChannel(preferenceStore.getDefaultBoolean("ENABLE_DEPTH_KEY"));
		enableDis02Channel(preferenceStore.getDefaultBoolean("ENABLE_DIS_O2_KEY"));
	}

	/**
	 * Enables or disables the depth channel group on the UI
	 * @param enable 
	 */
	private void enableDepthChannel(boolean enable){
		// The check box is set here as well, so the method serves both its own listener and
		// performDefaults; a programmatic setSelection does not fire that listener again.
		enableDepth.setSelection(enable);
		depthGroup.setEnabled(enable);
		// Disabling a group blocks input to its children without changing their own enabled state,
		// so each label, field and radio button is set too, which is what greys them out.
		Control[] depChans = depthGroup.getChildren();
		for (int i = 0; i < depChans.length; i++){
			depChans[i].setEnabled(enable);
		}
	}

	/**
	 * Enables or disables the DO channel group on the UI
	 * @param enable 
	 */
	private void enableDis02Channel(boolean enable){
		// Same pattern as enableDepthChannel, applied to the master check box and to each of the
		// three sensor groups with all their children.
		enableDisO2.setSelection(enable);
		oxyguardGroup.setEnabled(enable);
		optodeGroup.setEnabled(enable);
		rinkoGroup.setEnabled(enable);
		Control[] dis02Chans = null;
		dis02Chans = oxyguardGroup.getChildren();
		for (int i = 0; i < dis02Chans.length; i++){
			dis02Chans[i].setEnabled(enable);
		}
		dis02Chans = optodeGroup.getChildren();
		for (int i = 0; i < dis02Chans.length; i++){
			dis02Chans[i].setEnabled(enable);
		}
		dis02Chans = rinkoGroup.getChildren();
		for (int i = 0; i < dis02Chans.length; i++){
			dis02Chans[i].setEnabled(enable);
		}
		// Only when switching on: the loops above have enabled every child, so each unit label and
		// combo is switched back off unless its concentration box is ticked. Example: with enable
		// true and rinkoConc unticked, rinkoConcUnit stays disabled; with enable false, every
		// child stays disabled whatever the boxes show.
		if (enable){
			oxyConcUnitLabel.setEnabled(oxyConc.getSelection());
			oxyConcUnit.setEnabled(oxyConc.getSelection());
			optConcUnitLabel.setEnabled(optConc.getSelection());
			optConcUnit.setEnabled(optConc.getSelection());
			rinkoConcUnitLabel.setEnabled(rinkoConc.getSelection());
			rinkoConcUnit.setEnabled(rinkoConc.getSelection());

		}
	}

	/**
	 * This method creates the actual GUI preference page
	 */
	@Override
	protected Control createContents(Composite parent) {

		//Create a tab folder within the page

		tabFolder = new TabFolder(parent, SWT.NONE);

		// Add tab for Depth
		TabItem depthTab = new TabItem(tabFolder, SWT.NONE);
		depthTab.setText(DEPTH_TAB);
		depthTab.setControl(createDepthTab(tabFolder));

		// Add tab for Conductivity and salinity
		TabItem condTab = new TabItem(tabFolder, SWT.NONE);
		condTab.setText(CONDUCTIVITY_SALINITY_TAB);
		// The conductivity tab is built before the no-sensor tab, so presNoSensor is still null
		// when createCondTab runs, and hydroPressText takes its value from the store.
		condTab.setControl(createCondTab(tabFolder));

		// Add tab for Dissolved O2
		TabItem disTab = new TabItem(tabFolder, SWT.NONE);
		disTab.setText(DISSOLVED_O2_TAB);
		disTab.setControl(createDisO2Tab(tabFolder));

		// Add tab for controlling calculation of density when salinity and/or conductivity are not measured
		TabItem noSensorTab = new TabItem(tabFolder, SWT.NONE);
		noSensorTab.setText(NO_SENSOR_TAB);
		// Built last, so hydroPressText already exists and holds the pressure text when this tab
		// looks for it.
		noSensorTab.setControl(createNoSensorTab(tabFolder));

		// The tab folder is the page's single top-level control; each tab's composite is parented
		// to it and attached with setControl.
		return tabFolder;
	}

	/**
	 * Creates the depth tab.
	 */
	private Control createDepthTab(TabFolder parent) {

		IPreferenceStore preferenceStore = getPreferenceStore();

		// Page to hold all configuration items
		final Composite depthTab = new Composite(parent, SWT.NULL);
		depthTab.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));	
		// The layout for the main page
		GridLayout layout1 = new GridLayout();
		// Single column with 10-pixel side margins and 10 pixels between rows: the check box sits
		// above the depth group.
		layout1.numColumns = 1; 
		layout1.marginWidth = 10;
		layout1.verticalSpacing = 10;
		depthTab.setLayout(layout1);


		enableDepth = new Button(depthTab, SWT.CHECK);
		enableDepth.setText(ENABLE_DEPTH_CHANNEL_CHECK_BOX);
		enableDepth.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// Ticking or unticking re-runs enableDepthChannel, which greys out or restores
				// every child of the depth group.
				enableDepthChannel(enableDepth.getSelection());
			}		          	
		});

		debugLogger.info("ENABLE DEPTH = "+preferenceStore.getBoolean("ENABLE_DEPTH_KEY"));
		// Setting the selection here does not fire the listener above, so each widget below sets
		// its own enabled state from this same boolean.
		enableDepth.setSelection(preferenceStore.getBoolean("ENABLE_DEPTH_KEY"));


		// Add a group for the depth settings
		depthGroup = new Group(depthTab, SWT.NONE); 
		depthGroup.setLayoutData(new GridData(GridData.FILL,SWT.CENTER, true, false));
		depthGroup.setText(DEPTH_GROUP_NAME);
		// The group and each child are enabled one at a time from the check box, matching what
		// enableDepthChannel does later for all children at once.
		depthGroup.setEnabled(enableDepth.getSelection());
		// The layout for the depth group
		GridLayout pressureLayout = null;
		// Three columns of unequal width: rows hold a label and a field, plus the degrees label
		// for latitude, and the radio buttons span all three columns.
		pressureLayout = new GridLayout(3, false);
		depthGroup.setLayout(pressureLayout);


		// The atmospheric pressure
		Label atmPLab = new Label(depthGroup, SWT.NONE);
		atmPLab.setText(ATMOSPHERIC_PRESSURE_LABEL);
		atmPLab.setEnabled(enableDepth.getSelection());
		atmPLab.setLayoutData(new GridData (SWT.RIGHT, SWT.CENTER, true, false));
		atmP = new Text(depthGroup, SWT.BORDER);
		atmP.setLayoutData(new GridData(GridData.FILL,SWT.CENTER, true, false));
		// The atmospheric pressure is shown as the stored string as is, unlike density and
		// latitude below.
		atmP.setText(preferenceStore.getString("ATMOSPHERIC_PRESSURE_KEY"));
		atmP.setEnabled(enableDepth.getSelection());

		// Use Simple or Sea Water Depth calculation
		simpleDepth  = new Button(depthGroup, SWT.RADIO);
		simpleDepth.setText(SIMPLIFIED_CALCULATION_RADIO_BUTTON);
		simpleDepth.setSelection(preferenceStore.getBoolean("DEPTH_SIMPLE_CALC_KEY"));
		simpleDepth.setEnabled(enableDepth.getSelection());
		// A three-column span cannot fit in the row that the pressure label and field have
		// started, so the radio button wraps onto its own row and the third cell of the pressure
		// row stays empty.
		simpleDepth.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, true, false, 3,1));

		// Density
		Label densLab = new Label(depthGroup, SWT.NONE);
		densLab.setText(DENSITY_LABEL);
		densLab.setEnabled(enableDepth.getSelection());
		densLab.setLayoutData(new GridData (SWT.RIGHT, SWT.CENTER, true, false));
		density=new Text(depthGroup, SWT.BORDER);
		density.setEnabled(enableDepth.getSelection());
		density.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, true, false));
		// Parsed as a float and formatted back, so a stored 1025 is shown as 1025.0.
		density.setText(String.valueOf(preferenceStore.getFloat("DENSITY_KEY")));

		seaWaterDepth  = new Button(depthGroup, SWT.RADIO);
		seaWaterDepth.setText(SEAWATTER_CALCULATION_RADIO_BUTTON);
		seaWaterDepth.setEnabled(enableDepth.getSelection());
		seaWaterDepth.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, true, false, 3,1));
		// Both radio buttons share depthGroup as parent, so a user click leaves only one selected;
		// true in DEPTH_SIMPLE_CALC_KEY selects the simplified calculation and false selects sea
		// water.
		seaWaterDepth.setSelection(!preferenceStore.getBoolean("DEPTH_SIMPLE_CALC_KEY"));

		// Lattitude
		Label latLab = new Label(depthGroup, SWT.LEFT);
		latLab.setText(LATTITUDE_LABEL);
		latLab.setEnabled(enableDepth.getSelection());
		latLab.setLayoutData(new GridData (SWT.RIGHT, SWT.CENTER, true, false));
		latitude=new Text(depthGroup, SWT.BORDER);
		latitude.setEnabled(enableDepth.getSelection());
		latitude.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, true, false));
		latitude.setText(String.valueOf(preferenceStore.getFloat("LATITUDE_KEY")));

		// Units of the latitude
		Label unitsLab = new Label(depthGroup, SWT.RIGHT);
		unitsLab.setText(DEGREES_UNITS);
		unitsLab.setEnabled(enableDepth.getSelection());
		// Fills the third column beside the latitude field, the only row here that uses all three
		// cells.
		unitsLab.setLayoutData(new GridData (SWT.LEFT, SWT.CENTER, true, false));

		return depthTab;

	}


	/**
	 * Creates the conductivity and salinity tab.
	 */
	private Control createCondTab(TabFolder parent) {

		IPreferenceStore preferenceStore = getPreferenceStore();

		// Page to hold all configuration items
		final Composite condTab = new Composite(parent, SWT.NULL);
		condTab.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));	
		// The layout for the main page
		GridLayout layout1 = new GridLayout();
		layout1.numColumns = 1; 
		layout1.marginWidth = 10;
		layout1.verticalSpacing = 10;
		condTab.setLayout(layout1);

		// Add a group for conductivity correction
		Group condCorGroup = new Group(condTab, SWT.NONE); 
		condCorGroup.setText(CONDUCTIVITY_CORRECTION_GROUP_NAME);
		//the normal layout of the page has fill behaviour so this has to set explicitly
		condCorGroup.setLayoutData(new GridData(GridData.FILL,SWT.TOP, true, false));
		// The layout for the conductivity correction group
		GridLayout condCorGridLayout =  new GridLayout(3, false);
		// Three columns: the check box spans the first row, then the pressure label and field take
		// two cells and the third stays empty.
		condCorGroup.setLayout(condCorGridLayout);


		applyCondCor = new Button(condCorGroup, SWT.CHECK);
		applyCondCor.setText(USE_CONDUCTIVITY_CORRECTION_CHECK_BOX);
		applyCondCor.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, true, true,3,1));
		applyCondCor.setSelection(preferenceStore.getBoolean("ENABLE_COR_COND_KEY"));
		
		// Hydrostatic pressure for conductivity correction
		Label hydroPressLab = new Label(condCorGroup, SWT.NONE);
		hydroPressLab.setText(HYDROSTATIC_PRESSURE_LABEL);
		hydroPressText = new Text(condCorGroup, SWT.BORDER);
		// The text is set before the shared listener is attached, so this first setText does not
		// mirror into presNoSensor. During the first build presNoSensor is null and the store
		// value is used. If presNoSensor already exists, its text is copied unless it equals the
		// literal key name.
		hydroPressText.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, true, false));

		//when another page has been edited, the value input to this text comes from presNoSensor, they should be identical
		//otherwise from preferencestore
		if (presNoSensor!=null && !"HYDROSTATIC_PRESSURE_KEY".equals(presNoSensor.getText()))
			hydroPressText.setText(presNoSensor.getText());
		else
			hydroPressText.setText(preferenceStore.getString("HYDROSTATIC_PRESSURE_KEY"));
		//Listener created when textbox created. 
		hydroPressText.addModifyListener(pressureListener);

		///////////////////////// NEW GROUP ///////////////////////////////////
		//An overall group for holding the options affected by the loggers connected to the system
		Group loggerTypeGroup = new Group(condTab, SWT.NONE); 
		// The outer group takes its title from the speed-of-sound logger-type label and stacks the
		// density anomaly, specific conductivity, salinity and speed-of-sound groups in one
		// column.
		loggerTypeGroup.setText(SPEED_OF_SOUND_LOGGER_TYPE);
		GridLayout loggerTypeGroupLayout =  new GridLayout(1, false);
		loggerTypeGroup.setLayout(loggerTypeGroupLayout);
		loggerTypeGroup.setLayoutData(new GridData(GridData.FILL,SWT.TOP, true, false));


		///////////////////////// NEW GROUP ///////////////////////////////////
		//Density anomaly group
		Group anomalyGroup = new Group(loggerTypeGroup, SWT.NONE); 
		anomalyGroup.setText(DENSITY_ANOMALY_GROUP_NAME);
		GridLayout anomalyGridLayout =  new GridLayout(3, false);
		anomalyGroup.setLayout(anomalyGridLayout);
		anomalyGroup.setLayoutData(new GridData(GridData.FILL,SWT.TOP, true, false));
		anomalyGroup.setLayout(new GridLayout(3, false));


		//Density Anomaly calculation preferences
		densityAnomaly = new Button(anomalyGroup, SWT.CHECK);
		densityAnomaly.setText(DENSITY_ANOMOLY_LABEL_AND_UNITS);
		densityAnomaly.setLayoutData(new GridData (GridData.FILL, SWT.TOP, false, true,1,1));
		densityAnomaly.setSelection(preferenceStore.getBoolean("ENABLE_DENS_ANOMALY_KEY"));

		//Selecting density anomaly forces salinity to be enabled
		densityAnomaly.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// Only ticking has an effect: it also ticks salinity. Unticking density anomaly
				// leaves salinity as it is, and unticking salinity later does not untick density
				// anomaly.
				if (densityAnomaly.getSelection())
				{
					enableSal.setSelection(true);
				}
			}
		});


		///////////////////////// NEW GROUP ///////////////////////////////////
		//Specific conductivity group
		Group specCondGroup = new Group(loggerTypeGroup, SWT.NONE); 
		specCondGroup.setText(SPECIFIC_CONDUCTIVITY_GROUP_NAME);
		GridLayout specCondGroupLayout =  new GridLayout();
		specCondGroup.setLayout(specCondGroupLayout);
		specCondGroup.setLayoutData(new GridData(GridData.FILL,SWT.TOP, true, false));


		enableSpecCond = new Button(specCondGroup, SWT.CHECK);
		enableSpecCond.setText(SPECIFIC_CONDUCTIVITY_CHECK_BOX_LABEL);
		enableSpecCond.setLayoutData(new GridData (GridData.FILL, SWT.TOP, false, true,1,1));
		enableSpecCond.setSelection(preferenceStore.getBoolean("ENABLE_SPEC_COND_KEY"));


		///////////////////////// NEW GROUP ///////////////////////////////////
		//Salinity group
		Group salGroup = new Group(loggerTypeGroup, SWT.NONE); 
		salGroup.setText(SALINITY_GROUP_NAME);
		salGroup.setLayoutData(new GridData(GridData.FILL,SWT.TOP, true, false));
		GridLayout salGroupLayout =  new GridLayout();
		salGroup.setLayout(salGroupLayout);

		enableSal = new Button(salGroup, SWT.CHECK);
		enableSal.setText(SALINITY_CHECK_BOX_LABEL);
		enableSal.setLayoutData(new GridData (GridData.FILL, SWT.TOP, false, true,1,1));
		enableSal.setSelection(preferenceStore.getBoolean("ENABLE_SAL_KEY"));


		///////////////////////// NEW GROUP ///////////////////////////////////
		//Speed of Sound group
		Group sosGroup = new Group(loggerTypeGroup, SWT.NONE); 
		sosGroup.setText(SPEED_OF_SOUND_GROUP_NAME);
		sosGroup.setLayoutData(new GridData(GridData.FILL,SWT.TOP, true, false));
		GridLayout sosGroupLayout =  new GridLayout();
		sosGroup.setLayout(sosGroupLayout);

		enableSpeedOfSound = new Button(sosGroup, SWT.CHECK);
		enableSpeedOfSound.setText(CALCULATE_SOS_CHECK_BOX_LABEL);
		enableSpeedOfSound.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, false, true));
		enableSpeedOfSound.setSelection(preferenceStore.getBoolean("ENABLE_SOS_KEY"));
		enableSpeedOfSound.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// Keeps the method combo usable only while speed of sound is ticked;
				// speedOfSoundMethod is assigned below, but before any user click can reach this
				// listener.
				speedOfSoundMethod.setEnabled(enableSpeedOfSound.getSelection());
			}		          	
		});

		// Combo indices 0, 1 and 2 map to these options in order, and SOS_METHOD_KEY stores that
		// index, not the text.
		String[] speedOfSoundOptions = {SPEED_OF_SOUND_OPTION1, SPEED_OF_SOUND_OPTION2, SPEED_OF_SOUND_OPTION3};
		speedOfSoundMethod = new Combo(sosGroup, SWT.DROP_DOWN|SWT.READ_ONLY);
		speedOfSoundMethod.setItems(speedOfSoundOptions);
		speedOfSoundMethod.setLayoutData(new GridData (SWT.LEFT, SWT.CENTER, false, false));
		// An index outside 0 to 2 is ignored by select, leaving no selection, and performOk would
		// then save -1 from getSelectionIndex.
		speedOfSoundMethod.select(preferenceStore.getInt("SOS_METHOD_KEY"));	
		speedOfSoundMethod.setEnabled(enableSpeedOfSound.getSelection());



		return condTab;
	}

	/**
	 * Creates the dissolved O2 tab.
	 */
	private Control createDisO2Tab(TabFolder parent) {

		IPreferenceStore preferenceStore = getPreferenceStore();

		// Page to hold all configuration items
		final Composite disO2Tab = new Composite(parent, SWT.NULL);
		disO2Tab.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));	
		// The layout for the main page
		GridLayout layout1 = new GridLayout();
		layout1.numColumns = 1; 
		layout1.marginWidth = 10;
		layout1.verticalSpacing = 10;
		disO2Tab.setLayout(layout1);


		enableDisO2 = new Button(disO2Tab, SWT.CHECK);
		enableDisO2.setText(DISOLVED_O2_CHECK_BOX_LABEL);
		enableDisO2.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				enableDis02Channel(enableDisO2.getSelection());
			}		          	
		});

		// Setting the selection after the listener is attached does not fire it, so the groups'
		// enablement comes from the enableDis02Channel call at the end of this method.
		enableDisO2.setSelection(preferenceStore.getBoolean("ENABLE_DIS_O2_KEY"));


		// OXYGUARD GROUP
		oxyguardGroup = new Group(disO2Tab, SWT.NONE); 
		oxyguardGroup.setLayoutData(new GridData(GridData.FILL,SWT.CENTER, true, false));
		GridLayout oxyguardLayout = null;
		// Three equal columns: the concentration check box spans the first row, and the second row
		// holds a spacer label, the unit label and the unit combo.
		oxyguardLayout = new GridLayout(3, true);
		oxyguardGroup.setLayout(oxyguardLayout);
		oxyguardGroup.setText(OXYGUARD_GROUP_NAME);

		oxyConc = new Button(oxyguardGroup, SWT.CHECK);
		oxyConc.setText(WEISS_CALCULATION_CHECK_BOX_LABEL);
		oxyConc.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, true, false,3,1));
		oxyConc.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// Here the unit controls follow only this check box; enableDis02Channel also
				// forces them off while the oxygen channel is off.
				oxyConcUnitLabel.setEnabled(oxyConc.getSelection());
				oxyConcUnit.setEnabled(oxyConc.getSelection());
			}
		});


		oxyConc.setSelection(preferenceStore.getBoolean("DIS_O2_OXY_CONC_KEY"));

		// Empty spacer that fills the first column, so the unit label and combo land in columns
		// two and three.
		new Label(oxyguardGroup, SWT.NONE);

		// Concentration units
		oxyConcUnitLabel = new Label(oxyguardGroup, SWT.NONE);
		oxyConcUnitLabel.setText(WEISS_UNITS_CHOICE_LABEL);
		oxyConcUnitLabel.setLayoutData(new GridData (SWT.RIGHT, SWT.CENTER, true, false));
		oxyConcUnitLabel.setEnabled(oxyConc.getSelection());
		// Three unit options, saved as the combo index under DIS_O2_OXY_CONC_UNIT_KEY; the Rinko
		// group offers the same three options under its own key.
		String [] concUnits = {
				WEISS_UNITS_OPTION1,
				WEISS_UNITS_OPTION2,
				WEISS_UNITS_OPTION3};
		oxyConcUnit = new Combo(oxyguardGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		oxyConcUnit.setItems(concUnits);
		oxyConcUnit.select(preferenceStore.getInt("DIS_O2_OXY_CONC_UNIT_KEY"));
		oxyConcUnit.setEnabled(oxyConc.getSelection());



		// OPTODE GROUP
		optodeGroup = new Group(disO2Tab, SWT.NONE); 
		optodeGroup.setLayoutData(new GridData(GridData.FILL,SWT.CENTER, true, false));
		GridLayout optodeLayout = new GridLayout(3, true);
		optodeGroup.setLayout(optodeLayout);
		optodeGroup.setText(OPTODE_GROUP_NAME);

		optConc = new Button(optodeGroup, SWT.CHECK);
		optConc.setText(OPTODE_CALCULATE_CONCENTRATION_CHECK_BOX);
		optConc.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, true, false,3,1));
		optConc.setSelection(preferenceStore.getBoolean("DIS_O2_OPT_CONC_KEY"));
		optConc.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				optConcUnitLabel.setEnabled(optConc.getSelection());
				optConcUnit.setEnabled(optConc.getSelection());
			}
		});

		new Label(optodeGroup, SWT.NONE);

		// Concentration units
		optConcUnitLabel = new Label(optodeGroup, SWT.NONE);
		optConcUnitLabel.setText(OPTODE_UNITS_CHOICE_LABEL);
		optConcUnitLabel.setLayoutData(new GridData (SWT.RIGHT, SWT.CENTER, true, false));
		optConcUnitLabel.setEnabled(optConc.getSelection());
		// The optode offers two units, so its saved index is 0 or 1 whenever a unit is selected.
		String [] concOptions = {
				OPTODE_UNITS_OPTION1,
				OPTODE_UNITS_OPTION2};
		optConcUnit = new Combo(optodeGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		optConcUnit.setItems(concOptions);
		optConcUnit.select(preferenceStore.getInt("DIS_O2_OPT_CONC_UNIT_KEY"));
		optConcUnit.setEnabled(optConc.getSelection());

		// Calculate Garcia and Gordon
		saturation= new Button(optodeGroup, SWT.CHECK);
		saturation.setText(OPTODE_GARCIA_GORDON_CALCULATION_CHECK_BOX_LABEL);
		saturation.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, true, false,3,1));
		saturation.setSelection(preferenceStore.getBoolean("DIS_O2_SATURATION_KEY"));

		// RINKO GROUP
		rinkoGroup = new Group(disO2Tab, SWT.NONE); 
		rinkoGroup.setLayoutData(new GridData(GridData.FILL,SWT.CENTER, true, false));
		GridLayout rinkoLayout = null;
		rinkoLayout = new GridLayout(3, true);
		rinkoGroup.setLayout(rinkoLayout);
		rinkoGroup.setText(RINKO_GROUP_NAME);

		rinkoConc = new Button(rinkoGroup, SWT.CHECK);
		rinkoConc.setText(WEISS_CALCULATION_CHECK_BOX_LABEL);
		rinkoConc.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, true, false,3,1));
		rinkoConc.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				rinkoConcUnitLabel.setEnabled(rinkoConc.getSelection());
				rinkoConcUnit.setEnabled(rinkoConc.getSelection());
			}
		});
		// Unlike the optode box, this selection is set after the listener is attached, but since
		// setSelection does not fire it, the unit label and combo below set their own state from
		// it.
		rinkoConc.setSelection(preferenceStore.getBoolean("DIS_O2_RINKO_CONC_KEY"));

		new Label(rinkoGroup, SWT.NONE);

		// Concentration units
		rinkoConcUnitLabel = new Label(rinkoGroup, SWT.NONE);
		rinkoConcUnitLabel.setText(WEISS_UNITS_CHOICE_LABEL);
		rinkoConcUnitLabel.setLayoutData(new GridData (SWT.RIGHT, SWT.CENTER, true, false));
		rinkoConcUnitLabel.setEnabled(rinkoConc.getSelection());
		String [] rinkoConcUnits = {
				WEISS_UNITS_OPTION1,
				WEISS_UNITS_OPTION2,
				WEISS_UNITS_OPTION3};
		rinkoConcUnit = new Combo(rinkoGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		rinkoConcUnit.setItems(rinkoConcUnits);
		rinkoConcUnit.select(preferenceStore.getInt("DIS_O2_RINKO_CONC_UNIT_KEY"));
		rinkoConcUnit.setEnabled(rinkoConc.getSelection());

		// Applies the master switch only after all three groups and their children exist; an
		// earlier call would miss widgets created later and would reach unit fields that are still
		// null.
		enableDis02Channel(enableDisO2.getSelection());
		return disO2Tab;
	}

	/**
	 * Creates the tab with the values used when a sensor is not present.
	 */
	private Control createNoSensorTab(TabFolder parent) {

		IPreferenceStore preferenceStore = getPreferenceStore();

		// Page to hold all configuration items
		final Composite noSensorTab = new Composite(parent, SWT.NULL);
		noSensorTab.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));	
		// The layout for the main page
		GridLayout layout1 = new GridLayout();
		layout1.numColumns = 1; 
		layout1.marginWidth = 10;
		layout1.verticalSpacing = 10;
		noSensorTab.setLayout(layout1);


		// Salinity to be used group
		Group salinityGroup = new Group(noSensorTab, SWT.NONE); 
		salinityGroup.setText(CALCULATE_DO_AND_DENSITY_GROUP_LABEL);
		salinityGroup.setLayoutData(new GridData(GridData.FILL,SWT.TOP, true, false));
		// Each of the three groups uses three equal columns: the wrapping description label spans
		// two and the text field takes the third.
		GridLayout salinityGroupLayout =  new GridLayout(3, true);
		salinityGroup.setLayout(salinityGroupLayout);
		Label sal = new Label(salinityGroup, SWT.WRAP | SWT.LEFT);
		sal.setText(SALINITY_TO_BE_USED_LABEL);
		sal.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, true, true,2,1));
		salNoCondSensor = new Text(salinityGroup, SWT.BORDER);
		// Shown as the stored string as is; performOk later parses it as a float.
		salNoCondSensor.setText(preferenceStore.getString("SAL_NO_COND_SENSOR_KEY"));
		salNoCondSensor.setLayoutData(new GridData(GridData.FILL,SWT.CENTER, true, false));


		///////////////////////// NEW GROUP ///////////////////////////////////
		// Hydrostatic Pressure to be used group
		Group pressureGroup = new Group(noSensorTab, SWT.NONE); 
		pressureGroup.setText(CALCULATE_SALINITY_AND_COND_LABEL);
		pressureGroup.setLayoutData(new GridData(GridData.FILL,SWT.TOP, true, false));
		GridLayout pressureGroupLayout =  new GridLayout(3, true);
		pressureGroup.setLayout(pressureGroupLayout);
		Label press = new Label(pressureGroup, SWT.WRAP | SWT.LEFT);
		press.setText(HYDROSTATIC_PRESSURE_TO_BE_USED_LABEL);
		press.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, true, true,2,1));
		presNoSensor = new Text(pressureGroup, SWT.BORDER);
		//Take the value from the conductivity tab if it has been created, otherwise from the preference store
		if (hydroPressText!=null && !"HYDROSTATIC_PRESSURE_KEY".equals(hydroPressText.getText()))
			presNoSensor.setText(hydroPressText.getText());
		else
			presNoSensor.setText(preferenceStore.getString("HYDROSTATIC_PRESSURE_KEY"));
		// hydroPressText already exists because the conductivity tab is built first, so its text
		// is normally copied here. The store is read only when that text equals the literal key
		// name or the field is absent. The copy happens before the listener is attached, so it is
		// not echoed back.
		presNoSensor.setLayoutData(new GridData(GridData.FILL,SWT.CENTER, true, false));
		// Registering the same listener object on both fields is what lets a change typed into
		// either one be mirrored into the other.
		presNoSensor.addModifyListener(pressureListener);

		///////////////////////// NEW GROUP ///////////////////////////////////
		// Temperature to be used group
		Group temperGroup = new Group(noSensorTab, SWT.NONE); 
		temperGroup.setText(DISOLVED_O2_CALCULATION_GROUP);
		temperGroup.setLayoutData(new GridData(GridData.FILL,SWT.TOP, true, false));
		GridLayout temperGroupLayout =  new GridLayout(3, true);
		temperGroup.setLayout(temperGroupLayout);
		Label temper = new Label(temperGroup, SWT.WRAP | SWT.LEFT);
		temper.setText(TEMPERATURE_TO_BE_USED_LABEL);
		temper.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, true, true,2,1));
		tempNoSensor = new Text(temperGroup, SWT.BORDER);
		// Shown as the stored string; like the salinity field, it must parse as a float for
		// performOk to succeed.
		tempNoSensor.setText(preferenceStore.getString("TEMP_NO_SENSOR_KEY"));
		tempNoSensor.setLayoutData(new GridData(GridData.FILL,SWT.CENTER, true, false));


		return noSensorTab;
	}


	/**
	 * Stores the values shown on the page in the preference store
	 */
	@Override
	public boolean performOk() {
		
		// Every widget is saved in tab order inside one try block; text fields go through
		// Float.valueOf, so text such as 1013.25 becomes 1013.25f, while text that is not a number
		// throws NumberFormatException.
		try {

			IPreferenceStore preferenceStore = getPreferenceStore();

			//Tab 1
			preferenceStore.setValue("ENABLE_DEPTH_KEY", enableDepth.getSelection());
			// Float.valueOf trims surrounding whitespace, so text like " 10 " is accepted and
			// saved as 10.0f.
			preferenceStore.setValue("ATMOSPHERIC_PRESSURE_KEY", Float.valueOf(atmP.getText()).floatValue() );
			preferenceStore.setValue("DEPTH_SIMPLE_CALC_KEY", simpleDepth.getSelection() );
			preferenceStore.setValue("DENSITY_KEY", Float.valueOf(density.getText()).floatValue() );
			preferenceStore.setValue("LATITUDE_KEY", Float.valueOf(latitude.getText()).floatValue() );


			//Tab 2
			preferenceStore.setValue("ENABLE_COR_COND_KEY", applyCondCor.getSelection());
			preferenceStore.setValue("ENABLE_SPEC_COND_KEY", enableSpecCond.getSelection() );
			preferenceStore.setValue("ENABLE_DENS_ANOMALY_KEY", densityAnomaly.getSelection() );  
			preferenceStore.setValue("ENABLE_SAL_KEY", enableSal.getSelection() );
			preferenceStore.setValue("ENABLE_SOS_KEY", enableSpeedOfSound.getSelection());
			// getSelectionIndex returns -1 when the combo has no selection, and that -1 is stored
			// as is.
			preferenceStore.setValue("SOS_METHOD_KEY", speedOfSoundMethod.getSelectionIndex()); 


			//Tab3
			preferenceStore.setValue("ENABLE_DIS_O2_KEY", enableDisO2.getSelection() );
			preferenceStore.setValue("DIS_O2_OXY_CONC_KEY", oxyConc.getSelection());
			preferenceStore.setValue("DIS_O2_OXY_CONC_UNIT_KEY", oxyConcUnit.getSelectionIndex());
			preferenceStore.setValue("DIS_O2_OPT_CONC_KEY", optConc.getSelection() );
			preferenceStore.setValue("DIS_O2_OPT_CONC_UNIT_KEY", optConcUnit.getSelectionIndex());
			preferenceStore.setValue("DIS_O2_SATURATION_KEY", saturation.getSelection());
			preferenceStore.setValue("DIS_O2_RINKO_CONC_UNIT_KEY", rinkoConcUnit.getSelectionIndex());
			preferenceStore.setValue("DIS_O2_RINKO_CONC_KEY", rinkoConc.getSelection());


			//Tab4
			preferenceStore.setValue("SAL_NO_COND_SENSOR_KEY", Float.valueOf(salNoCondSensor.getText()).floatValue() );
			// Only presNoSensor is parsed for the pressure key; hydroPressText is never read here,
			// so the saved value relies on PressureListener having kept the two fields equal.
			preferenceStore.setValue("HYDROSTATIC_PRESSURE_KEY", Float.valueOf(presNoSensor.getText()).floatValue() );
			preferenceStore.setValue("TEMP_NO_SENSOR_KEY", Float.valueOf(tempNoSensor.getText()).floatValue() );


		}
		catch (Exception e) {
			// Keys written before the failing field keep their new values; returning false keeps
			// the preference dialog open so the text can be corrected.
			e.printStackTrace();
			return false;
		}

		// Reached only when every value was parsed and written.
		return super.performOk();
	}


	/**
	 * Listener for pressure.
	 * If the pressure is changed in either of the two places where it appears then reflect that in the other
	 */
	class PressureListener implements ModifyListener
	{

	
		/**
		 * A programmatic setText fires a modify event, so both fields drop this listener first;
		 * otherwise copying into one field would call back here and copy again. The event's widget
		 * decides the direction: text from presNoSensor goes into hydroPressText, and any other
		 * source copies hydroPressText into presNoSensor.
		 */
		public void modifyText(ModifyEvent me){
			//Prevent changes to pressure cascading
			presNoSensor.removeModifyListener(this);
			hydroPressText.removeModifyListener(this);

			// Example: typing 12 into the no-sensor field sets hydroPressText to 12, and no second
			// event reaches here because neither field has the listener at that moment.
			if (me.widget.equals(presNoSensor))
				hydroPressText.setText(presNoSensor.getText());
			else
				// otherwise the change came from hydroPressText
				presNoSensor.setText(hydroPressText.getText());
			//Restore listeners


			presNoSensor.addModifyListener(this);
			// Both fields get the listener back after every change, so each holds it once again,
			// as it did before the edit.
			hydroPressText.addModifyListener(this);

		}

	}


}
