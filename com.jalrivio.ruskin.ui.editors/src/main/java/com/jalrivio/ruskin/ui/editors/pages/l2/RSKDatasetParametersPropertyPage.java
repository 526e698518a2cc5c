/*
 * Fills the read-only dataset parameters page for a logger dataset. checkForDerivedChannels scans
 * the dataset's derived and measured channel types and records what it finds in flag fields.
 * viewupdate then reads those flags to pick, for each text widget, a dataset value, a
 * preference-store default, a fixed label or "n/a". viewupdate must run the scan first, because
 * every branch after it depends on the flags. It ends by re-laying out and redrawing the parent
 * composite.
 */
package com.jalrivio.ruskin.ui.editors.pages.l2;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.ui.editors.pages.DatasetParametersPropertyPage;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.forms.editor.FormEditor;

public class RSKDatasetParametersPropertyPage extends DatasetParametersPropertyPage {

public RSKDatasetParametersPropertyPage(FormEditor editor, String id, String title, IDataset dataset)
	{
	super(editor, id, title, dataset);
	}

	/**
	 * Sets the flags from channel type keys. With no derived channels, every flag is cleared,
	 * speedOfSound becomes null, and the measured channels are not examined at all. Otherwise a
	 * matching key only sets a flag to true, and keys that match no test are just logged.
	 */
	protected void checkForDerivedChannels() 
	{
		Integer derivedParams = dataset.getDerivedChannelCount();
		Integer measuredParams = dataset.getMeasuredChannelCount();
		
		if(derivedParams == 0)
		{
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
		else 
		{
			debugLogger.info("DerivedChannels.....");

			String key = null;
			// Each key is tested against the chain in order, and the first match wins, so one key
			// sets at most one flag.
			for(int i = 0;i < derivedParams; i++)
			{
				key = dataset.getDerivedChannel(i).getType().getKey();

				if(key.equals(L2ChannelKeyEnum.DEPTH.getKey()))
				{
					depth = true;

				}
				else if(key.equals(L2ChannelKeyEnum.SALINITY.getKey()))
				{
					salinity = true;
				}
				else if(key.equals(L2ChannelKeyEnum.SPECIFIC_CONDUCTIVITY.getKey()))
				{
					conductivity = true;
				}
				else if(key.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_CON_DERIVED.getKey()))
				{
					dOOxyguardConcentration = true;
				}
				else if(key.equals(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT_DERIVED.getKey()))
				{
					dOOptodeStaturation = true;
				}
				else if(key.equals(L2ChannelKeyEnum.DENSITY_ANOMOLY.getKey()))
				{
					density = true;
				}
				else if(key.equals(L2ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey()) || key.equals(L2ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO.getKey()) || key.equals(L2ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey()) )
				{
					// The key itself is kept rather than a flag so that viewupdate can tell which
					// of the three equations was used. If several are present, the last one
					// scanned is kept.
					speedOfSound = key;
				}
				
				debugLogger.info("Key is "+key);
			}

			/*
			 * computed if temps has been measure, use channel, else get from preferences
			 * computed if pressure was measure, use channel, else get from preferences 
			 */
			debugLogger.info("MeasuredChannels.....");

			key = null;
			// Measured channels tell viewupdate whether temperature, conductivity or pressure came
			// from a sensor; both conductivity channel types set the same flag.
			for(int i = 0;i < measuredParams; i++)
			{
				key = dataset.getMeasuredChannel(i).getType().getKey();

				if(key.equals(L2ChannelKeyEnum.TEMPERATURE.getKey()))
				{
					measuredTemperature = true;
				}
				else if(key.equals(L2ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()) || key.equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey()))
				{
					measuredConductivity = true;
				}
				else if(key.equals(L2ChannelKeyEnum.PRESSURE.getKey()))
				{
					measuredPressure = true;
				}
				
				debugLogger.info("Key is "+key);
			}
		}
	}

	@Override
	protected final void viewupdate()
	{
		// Returns without touching any widget once the composite is disposed, since setting text
		// on a disposed SWT widget throws.
		if(parentComposite.isDisposed())
		{
			return;
		}

		checkForDerivedChannels();

		// Get Atmospheric Pressure value
		String value;
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();

		// Atmospheric pressure is shown only when depth was derived. The dataset's own value is
		// preferred, and the preference default is used when the dataset has none.
		if(depth)
		{
			Float atmPressure = dataset.getAtmPressure();
			if(atmPressure == null)
			{
				atmPressure = store.getFloat("ATMOSPHERIC_PRESSURE_KEY");
				atmoPressText.setText(atmPressure.toString());
			}
			else
			{
				atmoPressText.setText(atmPressure.toString());
			}
		}
		else
		{
			atmoPressText.setText("n/a");
		}

		// Get Water Density 
		if(measuredPressure)
		{
			// The label suffix tells whether the dataset uses the simplified or the seawater
			// density, and a null density still shows "n/a".
			boolean simplified = dataset.isSimplifiedWaterDensity();

			waterDensityLabel.setText(WATER_DENSITY + (simplified ? " (simplified)" : " (seawater)"));

			Float waterDensity = dataset.getWaterDensity();

			value = (waterDensity == null) ? "n/a" : waterDensity.toString();
			waterDensityText.setText(value);
		}
		else
		{
			waterDensityText.setText("n/a");
		}

		// Get Lattitude
		dataset.getLatitude();
		// Shows the latitude with a degree sign, so 45.5 becomes "45.5°", and null gives "n/a".
		lattitudeText.setText((dataset.getLatitude() == null) ? "n/a" : dataset.getLatitude()+"°");

		// Get Conductivity Correctoin Coefficients

		Double Coefficients[] = dataset.getCondCorrCoefficients();
		StringBuffer coeffText;

		// Builds a bracketed list. For {1.0, 2.0}, the loop yields "[1.0, 2.0, " and the trailing
		// ", " is replaced by "]", giving "[1.0, 2.0]". An empty array leaves just "[", so "]" is
		// appended to give "[]".
		if(Coefficients != null)
		{
			coeffText = new StringBuffer("[");
			for(Double d : Coefficients) {
				coeffText.append(Double.toString(d) + ", ");
			}

			if(coeffText.length() > 1) {
				// replace the trailing ", " with the closing bracket
				coeffText.replace(coeffText.length()-2, coeffText.length(), "]");
			} else {
				coeffText.append("]");
			}

		} else {
			coeffText = new StringBuffer("n/a");
		}
		condCorrText.setText(coeffText.toString());

		//Equation for Speed of Sound
		String eqn = "n/a";
		// Maps the stored key back to its equation's display name; any other key leaves "n/a".
		if(speedOfSound != null)
		{
			if (speedOfSound.equals(L2ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey()))
				eqn = "UNESCO";
			else if(speedOfSound.equals(L2ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO.getKey()))
				eqn = "del Grosso";
			else if(speedOfSound.equals(L2ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey()))
				eqn = "Wilson";			
		}
		sosEqnText.setText(eqn);

		if(density)
			densityAnomolyText.setText("kg/m³");
		else
			densityAnomolyText.setText("n/a");

		if(conductivity)
			specificConductivityText.setText("25°C");
		else
			specificConductivityText.setText("n/a");

		if(salinity)
			salinityText.setText("PSU");
		else
			salinityText.setText("n/a");

		if(dOOxyguardConcentration)
		{
			// The unit index is stored as a string and parsed here, so a non-numeric value makes
			// parseInt throw NumberFormatException. An index other than 0, 1 or 2 leaves
			// oxyguardUnits with its previous text.
			Integer value2 = Integer.parseInt(store.getString("DIS_O2_OXY_CONC_UNIT_KEY"));

			if(value2 == 0)
			{
				oxyguardUnits.setText("µMol/L");
			}
			else if (value2 == 1)
			{
				oxyguardUnits.setText("mg/L");
			}
			else if (value2 == 2)
			{
				oxyguardUnits.setText("mL/L");
			}
			oxyguardCalculationText.setText("Weiss");
		}
		else
		{
			oxyguardCalculationText.setText("n/a");
			oxyguardUnits.setText("n/a");
		}

		if(dOOptodeStaturation)
		{
			// The optode unit preference maps index 0 to mg/L and index 1 to mL/L. Any other
			// index leaves optodeUnits showing its previous text.
			Integer value3 = Integer.parseInt(store.getString("DIS_O2_OPT_CONC_UNIT_KEY"));

			if(value3 == 0)
			{
				optodeUnits.setText("mg/L");
			}
			else if(value3 == 1)
			{
				optodeUnits.setText("mL/L");
			}
			optodeCalculationText.setText("Garcia and Gordon");
		}
		else
		{
			optodeCalculationText.setText("n/a");
			optodeUnits.setText("n/a");
		}


		// The preference default salinity is shown only when an oxygen or density value was
		// derived and no conductivity channel was measured; every other case shows "n/a".
		if(dOOxyguard || dOOxyguardConcentration || dOOptodeStaturation || density)
		{
			if(!measuredConductivity)
			{
				Float salFloat = store.getFloat("SAL_NO_COND_SENSOR_KEY");
				defaultSalinityText.setText(salFloat.toString());
			}
			else
			{
				defaultSalinityText.setText("n/a");
			}
		}
		else
		{
			defaultSalinityText.setText("n/a");
		}

		// The default hydrostatic pressure is shown only for derived salinity or specific
		// conductivity with no measured pressure channel.
		if(salinity||conductivity)
		{
			if(!measuredPressure)
			{
				Float hydroFloat = store.getFloat("HYDROSTATIC_PRESSURE_KEY");
				defaultHydroPressureText.setText(hydroFloat.toString());				
			}
			else
			{
				defaultHydroPressureText.setText("n/a");
			}
		}
		else
		{
			defaultHydroPressureText.setText("n/a");
		}

		// The default temperature is shown only for derived oxygen values with no measured
		// temperature channel.
		if(dOOxyguard || dOOxyguardConcentration || dOOptodeStaturation)
		{
			if(!measuredTemperature)
			{
				Float tempFloat = store.getFloat("TEMP_NO_SENSOR_KEY");
				defaultTemperatureText.setText(tempFloat.toString());
			}
			else
			{
				defaultTemperatureText.setText("n/a");
			}
		}
		else
		{
			defaultTemperatureText.setText("n/a");
		}


		// Re-lays out the composite so widgets resize to fit their new text, then redraws it.
		parentComposite.layout(true);
		parentComposite.redraw();
	}
}
