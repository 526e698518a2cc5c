/*
 * Builds conductivity channels corrected for temperature and pressure from a dataset's engineering
 * channels. The constructor indexes those channels by type key; checkCondCorr tells whether
 * correction can run, and deriveCondCorr, which relies on that check, returns one new derived
 * channel per conductivity channel present. Correction settings and fallback pressures come from
 * the plugin preference store.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.jfree.data.xy.XYDataItem;

public class L2DerivedChannelFactory {

	private static Logger debugLogger = Logger.getLogger("ruskin.client");
	private IPreferenceStore prefStore = Activator.getDefault().getPreferenceStore();
	private IDataset dataset;
	private Map<String, IRuskinChannel> availableChannels;

	/**
	 * A later channel with the same type key replaces an earlier one in the map.
	 */
	public L2DerivedChannelFactory(IDataset dataset) {
		this.availableChannels  = new HashMap<String, IRuskinChannel>();
		this.dataset = dataset;
		for (IRuskinChannel channel: dataset.getAllEngineeringChannels()) {
			availableChannels.put(channel.getType().getKey(), channel);
		}
	}

	/**
	 * True only when the correction preference is on, the dataset has coefficients and at least
	 * one electrode or inductive conductivity channel exists.
	 */
	public boolean checkCondCorr() {
		Double[] coeffs = dataset.getCondCorrCoefficients();
		if (!prefStore.getBoolean("ENABLE_COR_COND_KEY") || coeffs == null || 
				!(availableChannels.containsKey(L2ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey())
						|| availableChannels.containsKey(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey()))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Caller should call checkCondCorr first: this method reads coeffs[0..3] without checking them.
	 */
	public List<L2DerivedChannel> deriveCondCorr() {
		List<L2DerivedChannel> derivedChannels = new ArrayList<L2DerivedChannel>();
		Double[] coeffs = dataset.getCondCorrCoefficients();
		Map<String, IRuskinChannel> cond = new HashMap<String, IRuskinChannel>(); 
		if (availableChannels.containsKey(L2ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey())) {
			cond.put(L2ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey(), availableChannels.get(L2ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
		}
		if (availableChannels.containsKey(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey())) {
			cond.put(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey(), availableChannels.get(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey()));
		}
		// Deal with the older form of the equation (differs in the "b" parameter)
		if (coeffs[1] > 0.999) {
			// assume was 1
			coeffs[1] = 0.0;
			// The logged b is already the converted value 0.0.
			debugLogger.info("Applying conductivity correction, NB: detected older form of equation and converted b from 1.0 to 0.0(a = " +
					coeffs[0] + ", b=" + coeffs[1] + ", Tc=" + coeffs[2] + ", c=" + coeffs[3] + ")");
		} else {
			debugLogger.info("Applying conductivity correction (a = " +
					coeffs[0] + ", b=" + coeffs[1] + ", Tc=" + coeffs[2] + ", c=" + coeffs[3] + ")");
		}
		IRuskinChannel temperature = availableChannels.get(L2ChannelKeyEnum.TEMPERATURE.getKey());
		IRuskinChannel pressure = availableChannels.get(L2ChannelKeyEnum.PRESSURE.getKey());
		double seaPressure = prefStore.getDouble("ATMOSPHERIC_PRESSURE_KEY");
		double hydroBackup = prefStore.getDouble("HYDROSTATIC_PRESSURE_KEY");
		// Iterates a HashMap, so the order of the returned channels is not fixed.
		for (IRuskinChannel condChannel: cond.values()) {		
			L2DerivedChannel condCorr = new L2DerivedChannel(condChannel.getType().getKey() + "Corr");
			int numItems = condChannel.getItemCount();
			// Temperature and pressure are read at the conductivity channel's index, so they must
			// hold at least as many items and share its sample order.
			for (int i = 0; i < numItems; i++) {
				// A missing temperature, pressure or conductivity sample keeps the timestamp but stores
				// a null value, so the output stays aligned with its source.
				if (temperature == null || temperature.getY(i) == null || condChannel.getY(i) == null
						|| (pressure != null && pressure.getY(i) == null)) {
					condCorr.add(new XYDataItem(condChannel.getX(i), null), false);					
				} else {
					double dT = (Double)temperature.getY(i) - coeffs[2];
					double dP;
					// Without a pressure channel the hydrostatic preference is used directly as
					// dP, not offset by atmospheric pressure.
					if (pressure == null) {  // no pressure channel - use backup hydrostatic pressure from preferences
						dP = hydroBackup;
					} else {  // use actual pressure measurements
						dP = (Double) pressure.getY(i) - seaPressure;
					}
					double condValue = (Double)condChannel.getY(i);
					// With a, b, Tc, c in coeffs slots 0 to 3: a=0.02, b=0, Tc=25, c=0,
					// temperature 15 and conductivity 40 give dT=-10, denominator 0.8 and a
					// corrected value of 50.
					double cCond = (condValue - coeffs[1]*dT)/(1.0 + coeffs[0]*dT + coeffs[3]*dP);
					debugLogger.trace("Calculated " + i  + " cond " + condChannel.getY(i) + " condCorr " + cCond);
					// Passing false skips the series change event for each item.
					condCorr.add(new XYDataItem(condChannel.getX(i), cCond), false);
				}
			}
			derivedChannels.add(condCorr);
		}
		return derivedChannels;
	}
}
