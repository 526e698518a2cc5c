package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.data.Activator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.jfree.data.xy.XYDataItem;

/**
 * This class is responsible for producing the DerivedChannel objects
 * for a dataset.
 */
public class DerivedChannelFactory {
	
	private static Logger debugLogger = Logger.getLogger("ruskin.client");
	
	/**
	 * Preferences are read through this store when checkCondCorr and deriveCondCorr run.
	 */
	private IPreferenceStore prefStore = Activator.getDefault().getPreferenceStore();
	
	/**
	 * Reference to the dataset which the derived channel is to be added in.
	 */
	private IDataset dataset;

	/**
	 * A map of the engineering channels present in the Dataset, by type key.
	 */
	private Map<String, IRuskinChannel> availableChannels = new HashMap<String, IRuskinChannel>();

	/**
	 * Instantiates a new derived channel factory.
	 *
	 * @param dataset the IDataset to augment with Derived Channels.
	 */
	public DerivedChannelFactory(
			final IDataset dataset
			) {
		this.dataset = dataset;

		// Channels are keyed by type key. If two channels share a key, the later one in the list
		// replaces the earlier.
		for (IRuskinChannel c : dataset.getAllEngineeringChannels()) {
			availableChannels.put(c.getType().getKey(), c);
		}
	}

	/**
	 * Check whether the attached dataset merits cond cor derivation.
	 * @return true if the preconditions for cond cor derivation have been met.
	 */
	public boolean checkCondCorr() {
		
		final Double[] condCorrCoefficients = this.dataset.getCondCorrCoefficients();

		// All three must hold: the preference is enabled, the dataset has coefficients, and at
		// least one electrode or inductive conductivity channel is present.
		if (prefStore.getBoolean("ENABLE_COR_COND_KEY") && 
				condCorrCoefficients != null &&
				
				(this.availableChannels.containsKey(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()) ||
						this.availableChannels.containsKey(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()))) {
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Calculate corrected conductivity for Electrode and Inductive channels, irrespective of units.
	 * @return A List of Channels containing the calculated conductivity values as a DerivedChannel, keyed
	 * after the relevant measured channel.
	 */
	public List<DerivedChannel> deriveCondCorr() {
		// Call only after checkCondCorr returns true. The coefficient array is read at indexes 0
		// to 3 as a, b, Tc and c, so it needs at least four entries.
		List<DerivedChannel> derivedChannels = new ArrayList<DerivedChannel>();

		final Double[] condCorrCoefficients = dataset.getCondCorrCoefficients();

		Map<String, IRuskinChannel> conductivities = new HashMap<String, IRuskinChannel>();

		if (this.availableChannels.containsKey(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()))  {
			conductivities.put(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey(), this.availableChannels.get(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
		}
		if (this.availableChannels.containsKey(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey())) {
			conductivities.put(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey(), this.availableChannels.get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()));
		}
		
		// A b above 0.999 is taken as the older form of the equation and set to 0. The numerator
		// then becomes the raw conductivity, and the log line shows b=0.
		if (condCorrCoefficients[1]>0.999) {			
			condCorrCoefficients[1]=0d;
			debugLogger.info("Applying conductivity correction, NB: detected older form of equation and converted b from 1.0 to 0.0" +
					"(a = " + condCorrCoefficients[0] +
					", b=" + condCorrCoefficients[1] +
					", Tc=" + condCorrCoefficients[2] +
					", c=" + condCorrCoefficients[3] +
			")");
		}
		else {
			debugLogger.info("Applying conductivity correction (a = " + condCorrCoefficients[0] +
					", b=" + condCorrCoefficients[1] +
					", Tc=" + condCorrCoefficients[2] +
					", c=" + condCorrCoefficients[3] +
			")");
		}

		//
		// Equation is CondCorr = (Cond - b(T-Tc)) / [1 + a(T-Tc) + c*P]
		// 
		// T and P are the readings at the current point in the time series;
		// P is the pressure reading minus atmospheric pressure, or the hydrostatic
		// pressure preference when there is no pressure channel.
		// a, b, Tc and c are the dataset's correction coefficients.
		//
		IRuskinChannel temperatureChannel   = this.availableChannels.get(ChannelKeyEnum.TEMPERATURE.getKey());
		IRuskinChannel pressureChannel      = this.availableChannels.get(ChannelKeyEnum.PRESSURE.getKey());
		// Atmospheric pressure is subtracted only when a pressure channel exists. Otherwise the
		// hydrostatic preference is used as P directly.
		final double atmosphericPressure             = prefStore.getDouble("ATMOSPHERIC_PRESSURE_KEY");
		final double hydrostaticPressure             = prefStore.getDouble("HYDROSTATIC_PRESSURE_KEY");

		// 
		// Iterate through the located channels, performing
		// the required calculations for every point therein,
		// and creating a series of derived corrected conductivity channels.
		//
		for (final IRuskinChannel conductivity : conductivities.values()) {
			// One derived channel per conductivity channel, keyed by that channel's key plus
			// "Corr".
			final DerivedChannel condCorrChannel = new DerivedChannel(conductivity.getType().getKey() + 
						"Corr");
			
			int itemCount = conductivity.getItemCount();
			
			// The same index is read from the temperature, pressure and conductivity channels, so
			// their items must line up point for point.
			for (int idx=0; idx<itemCount; idx++) {

				// A missing temperature still yields a point at the same time, with a null value,
				// so the derived channel keeps the source's item count.
				if (temperatureChannel==null || temperatureChannel.getY(idx)==null) {
					condCorrChannel.add(
							new XYDataItem(conductivity.getX(idx),null), 
								false);
					
				} else {
					final double temperatureDelta = (Double) temperatureChannel.getY(idx) - condCorrCoefficients[2];
					final double pressure = 
							pressureChannel==null ? hydrostaticPressure : (Double) pressureChannel.getY(idx) - atmosphericPressure;
					final double numerator = (Double) conductivity.getY(idx) - (condCorrCoefficients[1] * temperatureDelta);
					// Example: a=0.02, b=0, Tc=25, c=0, T=15, Cond=40 gives a delta of -10, a
					// denominator of 0.8 and a corrected value of 50.
					final double denominator = 1 + (condCorrCoefficients[0] * temperatureDelta) + (condCorrCoefficients[3] * pressure);
	
					debugLogger.trace("Calculated " + idx + " cond " + conductivity.getY(idx) + " condCorr " + numerator / denominator);				
	
					// Added without notification so that no change event fires per point.
					condCorrChannel.add(
							new XYDataItem(conductivity.getX(idx), numerator / denominator), 
								false);
				}

			}
			
			derivedChannels.add(condCorrChannel);

		}

		return derivedChannels;
	}
}
