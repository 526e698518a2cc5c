/*
 * Builds a read-only form page that reports which processing parameters apply to a dataset: depth
 * inputs, conductivity-derived settings, dissolved-oxygen calculations, and the default values
 * used when a sensor is absent. createFormContent builds four groups of labelled read-only text
 * boxes and then calls viewupdate. viewupdate first runs checkForDerivedChannels, which sets
 * Boolean flags from the type keys of the dataset's derived and measured channels. It then fills
 * each box from those flags, the dataset and the plugin preference store, writing "n/a" where a
 * value does not apply. The flags and text widgets are instance fields shared between these
 * methods, so the widget-building methods must run before viewupdate, and dispose drops the
 * dataset reference.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.ui.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class DatasetParametersPropertyPage extends FormPage
{
	/**
	 * Constructor for the dataset parameters page of the dataset editor
	 *
	 * @param editor the parent FormEditor
	 * @param id the unique identifier
	 * @param title the page title
	 * @param dataset the dataset being edited
	 */
	public DatasetParametersPropertyPage(FormEditor editor, String id, String title, IDataset dataset)
	{
		super(editor, id, title);
		
		// The dataset must be set here because viewupdate and checkForDerivedChannels dereference
		// it without a null check.
		this.dataset = dataset;
	}

	/**
	 * Used only for info traces that list each channel key seen during the channel scan.
	 */
	protected Logger debugLogger = Log4JLogger.getClientLogger();
	/**
	 * Display.getCurrent returns null on a thread without a display, so this page must be
	 * constructed on the UI thread. SWT system colors are shared and are not disposed by this
	 * class.
	 */
	private Color colorWhite = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

	/**
	 * Localised captions are read once from Messages when the class loads and are used as group
	 * titles and label texts.
	 */
	private static String DEPTH_GROUP = Messages.DatasetParametersPropertyPageDEPTH_GROUP;
	private static String ATMOSPHERIC_PRESSURE = Messages.DatasetParametersPropertyPageATMOSPHERIC_PRESSURE;
	protected static String WATER_DENSITY = Messages.DatasetParametersPropertyPageWATER_DENSITY;
	private static String LATTITUDE = Messages.DatasetParametersPropertyPageLATTITUDE;

	private static String CONDUCTIVITY_GROUP = Messages.DatasetParametersPropertyPageCONDUCTIVITY_GROUP;
	private static String COND_CORR_COEFFS = Messages.DatasetParametersPropertyPageCOND_CORR_COEFFS;
	private static String SOS_EQUATION = Messages.DatasetParametersPropertyPageSOS_EQUATION;

	private static String DENSITY_ANOMOLY = Messages.DatasetParametersPropertyPage_DENSITY_ANOMOLY;
	private static String SPECIFIC_CONDUCTIVITY = Messages.DatasetParametersPropertyPage_SPECIFIC_CONDUCTIVITY;
	private static String SALINITY = Messages.DatasetParametersPropertyPage_SALINITY;

	private static String DISOLVEDO2_GROUP = Messages.DatasetParametersPropertyPage_DISOLVEDO2_GROUP;
	private static String DISOLVEDO2_OXYGURARDCALCULATION = Messages.DatasetParametersPropertyPage_DISOLVEDO2_OXYGURARDCALCULATION;
	private static String DISOLVEDO2_OXYGURARDUNITS = Messages.DatasetParametersPropertyPage_DISOLVEDO2_OXYGURARDUNITS;
	private static String DISOLVEDO2_OPTODECALCULATION = Messages.DatasetParametersPropertyPage_DISOLVEDO2_OPTODECALCULATION;
	private static String DISOLVEDO2_OPTODEUNITS = Messages.DatasetParametersPropertyPage_DISOLVEDO2_OPTODEUNITS;

	private static String NOSENSOR_GROUP = Messages.DatasetParametersPropertyPage_NOSENSOR_GROUP;
	private static String DEFAULT_SALINITY = Messages.DatasetParametersPropertyPage_DEFAULT_SALINITY;
	private static String DEFAULT_HYDROSTATICPRESSURE = Messages.DatasetParametersPropertyPage_DEFAULT_HYDROSTATICPRESSURE;
	private static String DEFAULT_TEMPERATURE = Messages.DatasetParametersPropertyPage_DEFAULT_TEMPERATURE;

	/**
	 * Read by viewupdate and checkForDerivedChannels and set to null in dispose.
	 */
	protected IDataset dataset;

	/**
	 * These read-only boxes are assigned by the create*Group methods and written only by
	 * viewupdate.
	 */
	protected Text atmoPressText;
	protected Text waterDensityText;
	protected Text lattitudeText;

	protected Text condCorrText;
	protected Text sosEqnText;

	protected Text densityAnomolyText;
	protected Text specificConductivityText;
	protected Text salinityText;

	protected Text oxyguardCalculationText;
	protected Text oxyguardUnits;

	protected Text optodeCalculationText;
	protected Text optodeUnits;

	protected Text defaultSalinityText;
	protected Text defaultHydroPressureText;
	protected Text defaultTemperatureText;

	protected Composite parentComposite;
	/**
	 * This label is kept as a field because viewupdate rewrites its text with a suffix naming the
	 * density method.
	 */
	protected Label waterDensityLabel;

	/**
	 * These flags are set by checkForDerivedChannels from derived channel keys. Inside the derived
	 * scan they are only ever set to true; they return to false only through the branch for a
	 * dataset with zero derived channels.
	 */
	protected Boolean depth = false;
	protected Boolean conductivity = false;
	protected Boolean salinity = false;

	protected Boolean dOOxyguard = false;
	protected Boolean dOOxyguardConcentration = false;
	protected Boolean dOOptodeStaturation = false;
	protected Boolean density = false;

	/**
	 * Holds the key of a speed-of-sound derived channel, or null if none was found. viewupdate
	 * maps this key to an equation name.
	 */
	protected String speedOfSound = null;

	/**
	 * These flags are set from the dataset's measured channels. They decide whether a preference
	 * default stands in for a missing sensor.
	 */
	protected Boolean measuredTemperature = false;
	protected Boolean measuredPressure = false;
	protected Boolean measuredConductivity = false;

	@Override
	protected void createFormContent(IManagedForm form)
	{
		super.createFormContent(form);
		ScrolledForm scrolledForm = form.getForm();

		scrolledForm.getBody().setLayout(new  GridLayout());
		scrolledForm.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		parentComposite = new Composite(scrolledForm.getBody(), SWT.NONE);
		parentComposite.setLayout(new GridLayout());
		// The composite fills the width and grabs horizontal space, but it does not stretch
		// vertically.
		parentComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		parentComposite.setBackground(colorWhite);

		scrolledForm.setContent(parentComposite);

		// The call order fixes the top-to-bottom order of the groups. All four must run before
		// viewupdate, which writes into the text fields these methods assign; without them those
		// fields would still be null.
		createDepthGroup(parentComposite);
		createConductivityGroup(parentComposite);
		createDisolvedO2Group(parentComposite);
		createNoSensorGroup(parentComposite);

		viewupdate();
	}

	/**
	 *  update the contents of this view
	 */
	protected void viewupdate()
	{
		// If the page's widgets were already disposed, this returns before any setText call.
		// parentComposite is null before createFormContent runs, so viewupdate must not be called
		// earlier.
		if (parentComposite.isDisposed())
		{
			return;
		}

		// The flags are refreshed before any field below reads them.
		checkForDerivedChannels();

		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();

		// This variable is reused as the scratch string for several unrelated boxes, not only for
		// density.
		String densityString;

		// get depth values
		if (depth)
		{
			// A null dataset value falls back to the preference float. IPreferenceStore.getFloat
			// yields 0.0 when the key has neither a value nor a default. Float.toString renders
			// 10.0f as "10.0".
			Float atmPressure = dataset.getAtmPressure();
			if (atmPressure == null)
			{
				atmPressure = Float.valueOf(prefs.getFloat("ATMOSPHERIC_PRESSURE_KEY"));
				densityString = atmPressure.toString();
			}
			else
			{
				densityString = atmPressure.toString(); //put the user defined value
			}
		}
		else
		{
			densityString = "n/a";	//No depth measurement found
		}
		atmoPressText.setText(densityString);

		// get water density only if pressure measured
		if (measuredPressure)
		{
			//see if the water density is calculated using seawater library or the simplified equation.
			boolean simplified = dataset.isSimplifiedWaterDensity();
			// The text is rebuilt from the WATER_DENSITY constant each time, so repeated updates
			// do not stack suffixes. A true isSimplifiedWaterDensity gives the caption followed by
			// " (simplified)".
			waterDensityLabel.setText(WATER_DENSITY+(simplified?" (simplified)":" (seawater)"));
		
			Float waterDensity = dataset.getWaterDensity();
			if (waterDensity == null)
			{
				densityString = "n/a";
			}
			else
			{
				densityString = waterDensity.toString();
			}
		}
		else
		{
			densityString = "n/a";
		}
		waterDensityText.setText(densityString);

		Float lattitude = dataset.getLatitude();
		// A null latitude shows "n/a".
		String lattitudeString = (lattitude == null) ? "n/a" : lattitude + "\u00B0";	//add the degrees symbol
		// A latitude of 45.5f is shown as "45.5°".
		lattitudeText.setText(lattitudeString);

		Double[] condCoeffs = dataset.getCondCorrCoefficients();
		StringBuffer params;
		if (condCoeffs != null)
		{
			params = new StringBuffer("[");
			for (Double d : condCoeffs)
			{
				params.append(Double.toString(d) + ", ");
			}
			// This replaces the trailing ", " with the closing bracket. For coefficients {1.0,
			// 2.5}, the buffer "[1.0, 2.5, " becomes "[1.0, 2.5]".
			params.replace(params.length() - 2, params.length(), "]");
		}
		else
		{
			params = new StringBuffer("n/a");
		}
		condCorrText.setText(params.toString());

		String sosEqnName = "n/a";

		// A null key leaves "n/a". Otherwise the key is compared with the three speed-of-sound
		// channel keys to pick the equation name.
		if (speedOfSound != null)
		{
			if (speedOfSound
					.equals(ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey()))
			{
				sosEqnName = "UNESCO";
			}
			else if (speedOfSound.equals(ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO
					.getKey()))
			{
				sosEqnName = "del Grosso";
			}
			else if (speedOfSound
					.equals(ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey()))
			{
				sosEqnName = "Wilson";
			}
		}
		sosEqnText.setText(sosEqnName);

		String str;
		// The density anomaly box shows the unit of the derived channel, not a value.
		if (density)
		{
			str = "kg/m³";
		}
		else
		{
			str = "n/a";
		}
		// put the units inside the DENSITY_ANOMOLY text box
		densityAnomolyText.setText(str);

		if (conductivity)
		{
			// Specific conductivity is shown by its reference temperature when that derived
			// channel exists.
			str = "25°C";
		}
		else
		{
			str = "n/a";
		}
		// put the units inside the SPECIFIC_CONDUCTIVITY text box
		specificConductivityText.setText(str);

		if (salinity)
		{
			str = "PSU";
		}
		else
		{
			str = "n/a";
		}
		// put the units inside the salinity text box
		salinityText.setText(str);

		//get the units set in the user's preferences
		Integer oxyguardConcUnitString;
		
		// put the relevant text into the Disolved O2 fields
		if (dOOxyguardConcentration)
		{
			// The unit preference is stored as a string and parsed to an int, so a non-numeric
			// value throws NumberFormatException out of viewupdate. Only 0, 1 and 2 are mapped to
			// units. Any other number leaves the units box with whatever text it held before.
			oxyguardConcUnitString = Integer.parseInt(prefs.getString("DIS_O2_OXY_CONC_UNIT_KEY")); 
			
			// Comparing the Integer with an int literal unboxes it, so this compares values, not
			// references.
			if (oxyguardConcUnitString == 0)
			{
				oxyguardUnits.setText("µMol/L");	// micro mol per litre
			}
			else if (oxyguardConcUnitString == 1)
			{
				oxyguardUnits.setText("mg/L"); // milligrams per litre
			}
			else if (oxyguardConcUnitString == 2)
			{
				oxyguardUnits.setText("mL/L"); // milliliters per litre
			}
			
			// The calculation name is shown whenever the concentration channel exists, whatever
			// unit is selected.
			str = "Weiss";
			oxyguardCalculationText.setText(str);
		}
		else
		{
			str = "n/a";
			oxyguardCalculationText.setText(str);
			oxyguardUnits.setText(str);
		}

		if (dOOptodeStaturation)
		{
			//get the units set in the user's preferences
			Integer optodeConcUnitString = Integer.parseInt(prefs.getString("DIS_O2_OPT_CONC_UNIT_KEY"));

			if (optodeConcUnitString == 0)
			{
				optodeUnits.setText("mg/L");	// milligrams per litre
			}
			else if (optodeConcUnitString == 1)
			{
				optodeUnits.setText("mL/L"); // milliliters per litre
			}

			str = "Garcia and Gordon";
			optodeCalculationText.setText(str);
		}
		else
		{
			str = "n/a";
			optodeCalculationText.setText(str);
			optodeUnits.setText(str);
		}

		// default salinity
		if (dOOxyguard || dOOxyguardConcentration || dOOptodeStaturation || density)
		{
			if (!measuredConductivity)
			{
				Float defaultValue =  (prefs.getFloat("SAL_NO_COND_SENSOR_KEY"));
				densityString = defaultValue.toString();
				defaultSalinityText.setText(densityString) ;
			}
			else
			{
				densityString = "n/a";
				defaultSalinityText.setText(densityString) ;
			}
		}
		else
		{
			densityString = "n/a";
			defaultSalinityText.setText(densityString) ;
		}

		// default hydrostatic pressure
		if (salinity || conductivity)
		{
			if (!measuredPressure)
			{
				
				Float defaultValue =  (prefs.getFloat("HYDROSTATIC_PRESSURE_KEY"));
				densityString = defaultValue.toString();
				defaultHydroPressureText.setText(densityString) ;
			}
			else
			{
				densityString = "n/a";
				defaultHydroPressureText.setText(densityString) ;
			}
		}
		else
		{
			densityString = "n/a";
			defaultHydroPressureText.setText(densityString) ;
		}

		// default temperature
		if (dOOxyguard || dOOxyguardConcentration || dOOptodeStaturation)
		{
			if (!measuredTemperature)
			{
				
				Float defaultValue =  (prefs.getFloat("TEMP_NO_SENSOR_KEY"));
				densityString = defaultValue.toString();
				defaultTemperatureText.setText(densityString) ;
			}
			else
			{
				densityString = "n/a";
				defaultTemperatureText.setText(densityString) ;
			}
		}
		else
		{
			densityString = "n/a";
			defaultTemperatureText.setText(densityString) ;
		}

		// The box texts and the water density label may have changed length, so the composite is
		// laid out again with cache flushing and then repainted.
		parentComposite.layout(true);
		parentComposite.redraw();
	}

	@Override
	public void dispose()
	{
		super.dispose();
		// The dataset reference is cleared after the superclass disposes the page. A later
		// checkForDerivedChannels call would throw on the null dataset.
		dataset = null;
	}

	private void createDepthGroup(Composite parentComposite)
	{
		Group depthGroup = new Group(parentComposite, SWT.NULL);
		depthGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Six columns place the three label and text pairs on one row.
		depthGroup.setLayout(new GridLayout(6, false));
		depthGroup.setText(DEPTH_GROUP);
		depthGroup.setBackground(colorWhite);

		Label atmoPressLabel = new Label(depthGroup, SWT.NULL);
		atmoPressLabel.setText(ATMOSPHERIC_PRESSURE);
		atmoPressLabel.setBackground(colorWhite);

		atmoPressText = new Text(depthGroup, SWT.BORDER | SWT.READ_ONLY);
		// The widthHint sets each box's preferred width to 60 pixels, independent of its text.
		atmoPressText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) atmoPressText.getLayoutData()).widthHint = 60;

		waterDensityLabel = new Label(depthGroup, SWT.NULL);
		waterDensityLabel.setText(WATER_DENSITY);
		waterDensityLabel.setBackground(colorWhite);

		waterDensityText = new Text(depthGroup, SWT.BORDER | SWT.READ_ONLY);
		waterDensityText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) waterDensityText.getLayoutData()).widthHint = 60;

		Label lattitudeLabel = new Label(depthGroup, SWT.NULL);
		lattitudeLabel.setText(LATTITUDE);
		lattitudeLabel.setBackground(colorWhite);

		lattitudeText = new Text(depthGroup, SWT.BORDER | SWT.READ_ONLY);
		lattitudeText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) lattitudeText.getLayoutData()).widthHint = 60;

	}

	private void createConductivityGroup(Composite parentComposite)
	{
		Group conductivityGroup = new Group(parentComposite, SWT.NULL);
		conductivityGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Four columns fit two label and text pairs per row, so the five pairs wrap into rows of
		// two, two and one.
		conductivityGroup.setLayout(new GridLayout(4, false));
		conductivityGroup.setText(CONDUCTIVITY_GROUP);
		conductivityGroup.setBackground(colorWhite);

		Label condCorrLabel = new Label(conductivityGroup, SWT.NULL);
		condCorrLabel.setText(COND_CORR_COEFFS);
		condCorrLabel.setBackground(colorWhite);

		// This box gets a wider hint than the others because it holds the bracketed list of
		// coefficients.
		condCorrText = new Text(conductivityGroup, SWT.BORDER | SWT.READ_ONLY);
		condCorrText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) condCorrText.getLayoutData()).widthHint = 120;

		Label sosEqnLabel = new Label(conductivityGroup, SWT.NULL);
		sosEqnLabel.setText(SOS_EQUATION);
		sosEqnLabel.setBackground(colorWhite);

		sosEqnText = new Text(conductivityGroup, SWT.BORDER | SWT.READ_ONLY);
		sosEqnText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) sosEqnText.getLayoutData()).widthHint = 60;

		Label densityAnomolyLabel = new Label(conductivityGroup, SWT.NULL);
		densityAnomolyLabel.setText(DENSITY_ANOMOLY);
		densityAnomolyLabel.setBackground(colorWhite);

		densityAnomolyText = new Text(conductivityGroup, SWT.BORDER
				| SWT.READ_ONLY);
		densityAnomolyText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) densityAnomolyText.getLayoutData()).widthHint = 60;

		Label specificConductivityLabel = new Label(conductivityGroup,
				SWT.NULL);

		specificConductivityLabel.setText(SPECIFIC_CONDUCTIVITY);
		specificConductivityLabel.setBackground(colorWhite);

		specificConductivityText = new Text(conductivityGroup, SWT.BORDER
				| SWT.READ_ONLY);
		specificConductivityText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) specificConductivityText.getLayoutData()).widthHint = 60;

		Label salinityLabel = new Label(conductivityGroup, SWT.NULL);

		salinityLabel.setText(SALINITY);
		salinityLabel.setBackground(colorWhite);

		salinityText = new Text(conductivityGroup, SWT.BORDER | SWT.READ_ONLY);
		salinityText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) salinityText.getLayoutData()).widthHint = 60;

	}

	private void createDisolvedO2Group(Composite parentComposite)
	{
		Group disolvedO2Group = new Group(parentComposite, SWT.NULL);
		disolvedO2Group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Four columns put the oxyguard pair of fields on the first row and the optode pair on the
		// second.
		disolvedO2Group.setLayout(new GridLayout(4, false));
		disolvedO2Group.setText(DISOLVEDO2_GROUP);
		disolvedO2Group.setBackground(colorWhite);

		Label oxyguardCalculationLabel = new Label(disolvedO2Group, SWT.NULL);

		oxyguardCalculationLabel.setText(DISOLVEDO2_OXYGURARDCALCULATION);
		oxyguardCalculationLabel.setBackground(colorWhite);

		oxyguardCalculationText = new Text(disolvedO2Group, SWT.BORDER
				| SWT.READ_ONLY);
		// This box has a width hint of 80 so that calculation names such as "Garcia and Gordon"
		// fit.
		oxyguardCalculationText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) oxyguardCalculationText.getLayoutData()).widthHint = 80;

		Label oxyguardUnitsLabel = new Label(disolvedO2Group, SWT.NULL);

		oxyguardUnitsLabel.setText(DISOLVEDO2_OXYGURARDUNITS);
		oxyguardUnitsLabel.setBackground(colorWhite);

		oxyguardUnits = new Text(disolvedO2Group, SWT.BORDER
				| SWT.READ_ONLY);
		oxyguardUnits.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) oxyguardUnits.getLayoutData()).widthHint = 60;

		Label optodeCalculationLabel = new Label(disolvedO2Group, SWT.NULL);

		optodeCalculationLabel.setText(DISOLVEDO2_OPTODECALCULATION);
		optodeCalculationLabel.setBackground(colorWhite);

		optodeCalculationText = new Text(disolvedO2Group, SWT.BORDER
				| SWT.READ_ONLY);
		optodeCalculationText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) optodeCalculationText.getLayoutData()).widthHint = 80;

		Label optodeUnitsLabel = new Label(disolvedO2Group, SWT.NULL);

		optodeUnitsLabel.setText(DISOLVEDO2_OPTODEUNITS);
		optodeUnitsLabel.setBackground(colorWhite);

		optodeUnits = new Text(disolvedO2Group, SWT.BORDER
				| SWT.READ_ONLY);
		optodeUnits.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) optodeUnits.getLayoutData()).widthHint = 60;



	}

	private void createNoSensorGroup(Composite parentComposite)
	{
		Group noSensorGroup = new Group(parentComposite, SWT.NULL);
		noSensorGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Four columns put default salinity and default hydrostatic pressure on one row and
		// default temperature on the next.
		noSensorGroup.setLayout(new GridLayout(4, false));
		noSensorGroup.setText(NOSENSOR_GROUP);
		noSensorGroup.setBackground(colorWhite);

		Label defaultSalinityLabel = new Label(noSensorGroup, SWT.NULL);

		defaultSalinityLabel.setText(DEFAULT_SALINITY);
		defaultSalinityLabel.setBackground(colorWhite);

		defaultSalinityText = new Text(noSensorGroup, SWT.BORDER
				| SWT.READ_ONLY);
		defaultSalinityText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) defaultSalinityText.getLayoutData()).widthHint = 60;

		Label defaultHydroPressureLabel = new Label(noSensorGroup, SWT.NULL);

		defaultHydroPressureLabel.setText(DEFAULT_HYDROSTATICPRESSURE);
		defaultHydroPressureLabel.setBackground(colorWhite);

		defaultHydroPressureText = new Text(noSensorGroup, SWT.BORDER
				| SWT.READ_ONLY);
		defaultHydroPressureText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) defaultHydroPressureText.getLayoutData()).widthHint = 60;

		Label defaultTemperatureLabel = new Label(noSensorGroup, SWT.NULL);

		defaultTemperatureLabel.setText(DEFAULT_TEMPERATURE);
		defaultTemperatureLabel.setBackground(colorWhite);

		defaultTemperatureText = new Text(noSensorGroup, SWT.BORDER
				| SWT.READ_ONLY);
		defaultTemperatureText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) defaultTemperatureText.getLayoutData()).widthHint = 60;
	}

	/**
	 * method that searches the dataset for data channels
	 */
	protected void checkForDerivedChannels()
	{
		// The counts are Integer values, and comparing them with 0 unboxes them. Measured channels
		// are scanned only inside the non-zero branch. A dataset with measured channels but no
		// derived ones therefore leaves every measured flag false.
		Integer derivedChannelQty = dataset.getDerivedChannelCount();
		Integer measuredChannelQty = dataset.getMeasuredChannelCount();

		//if no derived data in the file then set it all to false
		if (derivedChannelQty != 0)
		{
			debugLogger.info("DerivedChannels.....");
			String key;
			for (int i = 0; i < derivedChannelQty; i++)
			{
				// Each derived channel's type key is compared with ChannelKeyEnum keys. Only the
				// first matching branch applies, and keys that match none are only logged.
				key = dataset.getDerivedChannel(i).getType().getKey();
				
				if (key.equals(ChannelKeyEnum.DEPTH.getKey()))
				{
					depth = true;
				}
				else if (key.equals(ChannelKeyEnum.SALINITY.getKey()))
				{
					salinity = true;
				}
				else if (key.equals(ChannelKeyEnum.SPECIFIC_CONDUCTIVITY
						.getKey()))
				{
					conductivity = true;
				}
				else if (key.equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_CON_DERIVED.getKey()))
					{
					dOOxyguardConcentration = true;
					}
				else if (key
						.equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT_DERIVED
								.getKey()))
				{
					dOOptodeStaturation = true;
				}
				else if (key.equals(ChannelKeyEnum.DENSITY_ANOMOLY.getKey()))
					{
					density = true;
					}
				else if (key.equals(ChannelKeyEnum.SPEED_OF_SOUND_UNESCO
						.getKey())
						|| key.equals(ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO
								.getKey())
						|| key.equals(ChannelKeyEnum.SPEED_OF_SOUND_WILSON
								.getKey()))
				{
					// If several speed-of-sound channels exist, the one with the highest index
					// wins, because each match overwrites the field.
					speedOfSound = key;
				}
				debugLogger.info("Key is "+key);
			}

			debugLogger.info("MeasuredChannels.....");

			for (int i = 0; i < measuredChannelQty; i++)
			{
				// Electrode and inductive conductivity channels both set the same flag.
				key = dataset.getMeasuredChannel(i).getType().getKey();

				if (key.equals(ChannelKeyEnum.TEMPERATURE.getKey()))
				{
					measuredTemperature = true;
				}
				else if (key.equals(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE
						.getKey())
						|| key.equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE
								.getKey()))
				{
					measuredConductivity = true;
				}
				else if (key.equals(ChannelKeyEnum.PRESSURE.getKey()))
				{
					measuredPressure = true;
				}
				debugLogger.info("Key is "+key);
			}
		}
		else
		{
			// With no derived channels, every derived and measured flag is cleared and
			// speedOfSound is set back to null. viewupdate then shows "n/a" for every box that
			// depends on them.
			depth = false;
			conductivity = false;
			salinity = false;
			dOOxyguard = false;
			dOOxyguardConcentration = false;
			dOOptodeStaturation = false;
			density = false;
			speedOfSound = null;
			measuredTemperature = false;
			measuredConductivity = false;
			measuredPressure = false;
		}
	}
}
