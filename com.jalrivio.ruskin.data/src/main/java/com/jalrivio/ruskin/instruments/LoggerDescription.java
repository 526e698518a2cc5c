/*
 * Builds a key-value description of a logger and can also produce a synthetic calibration history
 * for it. GenerateGeneralCalibrationHistory turns a list of channel labels into histSize records,
 * each a date followed by one coefficient array per channel. It draws on fixed default arrays and
 * on a preference flag that turns on simulated, back-dated entries. The rest of the class is a
 * string-keyed map store: the allowed keys are the names of the LDKey constants, held in a static
 * set that store(String, Object) checks and isComplete walks.
 */
package com.jalrivio.ruskin.instruments;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * A very stripped down description of a Logger. It contains properties of the
 * logger which are easily known or changed (e.g. Channels, Model, Capacity,
 * etc.)
 *
 */
public class LoggerDescription {
	/**
	 * Read from the plug-in's preference store when each instance is created, and used only for
	 * the simulation flag in GenerateGeneralCalibrationHistory.
	 */
	final IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();
	
	// default calibration coefficients
	private Double[] temperatureChannelCalibrationDefualt = { 0.0035, -0.00025, 0.0000027, -0.00000007 };
	/**
	 * Default coefficient arrays. Each is copied element by element into a new array for every
	 * record, so a caller that changes a generated record never changes these fields.
	 */
	private Double[] conductivityChannelCalibrationDefualt = { 0.04, 155.00, 0.0, 0.0 };
	private Double[] pressureChannelCalibrationDefualt = { 9.1, 53.00, 2.0, 0.0 };
	private Double[] disolvedOxygenChannelCalibrationDefualt = { 100.1, 100.0, 0.0, 0.0 };
	private Double[] turbidityChannelCalibrationDefualt = { 0.0003, 1000.0, 0.0, 0.0 };
	private Double[] fluorometryChannelCalibrationDefualt = { 0.0, 150.0, 0.0, 0.0 };
	private Double[] parChannelCalibrationDefualt = { 0.0, 10000.0, 0.0, 0.0 };
	private Double[] pHChannelCalibrationDefualt = { 20.0, -40.0, 0.0, 0.0 };
	private Double[] transmittanceChannelCalibrationDefualt = { 0.0, 5.0, 0.0, 0.0 };
	private Double[] rinkoDisolvedOxygenCalibrationDefualt = { -43.1757, 148.537, -0.3778, 0.0075, 0.0024, 0.0000, 0.0, 1.00 };
	private Double[] rinkoTemperatureCalibrationDefualt = { -4.94836, 16.04944, -1.91329, 0.4019635 };

	/**
	 * Method used to create a default calibration history with the default
	 * corresponding entries for channel calibrations
	 * 
	 * @param channelLabels
	 *            Channel Labels
	 * @param histSize
	 *            size of Calibration History
	 * @return a default calibration history
	 */

	protected Object[] GenerateGeneralCalibrationHistory(
			final String[] channelLabels, final int histSize) {
		final int channelLen = channelLabels.length;
		// When this preference is true, every record (not only the first) gets the temperature,
		// conductivity and pressure defaults, and the record dates are shifted back.
		final Boolean Simulation = dataStore.getBoolean("SIM_INSTRUMENTS_REQUIRE_CALIBRATION");

		final Object[] retval = new Object[histSize];

		for (int i = 0; i < retval.length; i++) {
			// Slot 0 holds the record date and slot j holds the coefficients for channelLabels[j -
			// 1], so each record has one more element than there are labels.
			Object[] calRecord = new Object[channelLen + 1];
			Date date = new Date();
			if (Simulation) {
				// With simulation on, record i is dated i years, i hours and one month before now,
				// so even record 0 falls a month back. With it off, each record carries the
				// current time.
				date.setYear(date.getYear() - i);
				date.setMonth(date.getMonth() - 1);
				date.setHours(date.getHours() - i);
			}
			calRecord[0] = date;
			for (int j = 1; j <= channelLen; j++) {
				Double[] CC; // Calibration Coefficients
				// Branches are tried in order and the first match wins, with labels compared
				// ignoring case. Apart from the three simulation-aware branches, defaults apply
				// only to record 0.
				if ((Simulation || i == 0)
						&& channelLabels[j - 1]
								.equalsIgnoreCase(ChannelKeyEnum.TEMPERATURE
										.getKey())) {

					CC = new Double[temperatureChannelCalibrationDefualt.length];
					for (int k = 0; k < temperatureChannelCalibrationDefualt.length; k++) {
						CC[k] = temperatureChannelCalibrationDefualt[k];
					}

				} else if ((Simulation || i == 0)
						&& channelLabels[j - 1]
								.equalsIgnoreCase(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE
										.getKey())) {

					CC = new Double[conductivityChannelCalibrationDefualt.length];
					for (int k = 0; k < conductivityChannelCalibrationDefualt.length; k++) {
						CC[k] = conductivityChannelCalibrationDefualt[k];
					}

				} else if ((Simulation || i == 0)
						&& (channelLabels[j - 1]
								.equalsIgnoreCase(ChannelKeyEnum.PRESSURE
										.getKey()) || channelLabels[j - 1]
								.equalsIgnoreCase(ChannelKeyEnum.PAROSCIENTIFIC
										.getKey()))) {

					CC = new Double[pressureChannelCalibrationDefualt.length];
					for (int k = 0; k < pressureChannelCalibrationDefualt.length; k++) {
						CC[k] = pressureChannelCalibrationDefualt[k];
					}

				} else if (i == 0
						&& (channelLabels[j - 1]
								.equalsIgnoreCase(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT
										.getKey()) || channelLabels[j - 1]
								.equalsIgnoreCase(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT
										.getKey()))) {
					CC = new Double[disolvedOxygenChannelCalibrationDefualt.length];
					for (int k = 0; k < disolvedOxygenChannelCalibrationDefualt.length; k++) {
						CC[k] = disolvedOxygenChannelCalibrationDefualt[k];
					}

				} else if (i == 0
						&& (channelLabels[j - 1]
								.equalsIgnoreCase(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL
										.getKey())
								|| channelLabels[j - 1]
										.equalsIgnoreCase(ChannelKeyEnum.FLUOROMETRY_RHODAMINE
												.getKey()) || channelLabels[j - 1]
								.equalsIgnoreCase(ChannelKeyEnum.FLUOROMETRY_UV
										.getKey()))) {

					CC = new Double[fluorometryChannelCalibrationDefualt.length];
					for (int k = 0; k < fluorometryChannelCalibrationDefualt.length; k++) {
						CC[k] = fluorometryChannelCalibrationDefualt[k];
					}

				} else if (i == 0
						&& channelLabels[j - 1]
								.equalsIgnoreCase(ChannelKeyEnum.PAR.getKey())) {

					CC = new Double[parChannelCalibrationDefualt.length];
					for (int k = 0; k < parChannelCalibrationDefualt.length; k++) {
						CC[k] = parChannelCalibrationDefualt[k];
					}

				} else if (i == 0
						&& channelLabels[j - 1]
								.equalsIgnoreCase(ChannelKeyEnum.PH.getKey())) {

					CC = new Double[pHChannelCalibrationDefualt.length];
					for (int k = 0; k < pHChannelCalibrationDefualt.length; k++) {
						CC[k] = pHChannelCalibrationDefualt[k];
					}

				} else if (i == 0
						&& channelLabels[j - 1]
								.equalsIgnoreCase(ChannelKeyEnum.TRANSMITTANCE
										.getKey())) {
					CC = new Double[transmittanceChannelCalibrationDefualt.length];
					for (int k = 0; k < transmittanceChannelCalibrationDefualt.length; k++) {
						CC[k] = transmittanceChannelCalibrationDefualt[k];
					}

				} else if (i == 0
						&& channelLabels[j - 1]
								.equalsIgnoreCase(ChannelKeyEnum.TURBIDITY
										.getKey())) {

					CC = new Double[turbidityChannelCalibrationDefualt.length];
					for (int k = 0; k < turbidityChannelCalibrationDefualt.length; k++) {
						CC[k] = turbidityChannelCalibrationDefualt[k];
					}
				} else if (i == 0
						&& channelLabels[j - 1]
								.equalsIgnoreCase(ChannelKeyEnum.RINKO_DISOLVED_O2
										.getKey())) {

					CC = new Double[rinkoDisolvedOxygenCalibrationDefualt.length];
					for (int k = 0; k < rinkoDisolvedOxygenCalibrationDefualt.length; k++) {
						CC[k] = rinkoDisolvedOxygenCalibrationDefualt[k];
					}
				} else if (i == 0
						&& channelLabels[j - 1]
								.equalsIgnoreCase(ChannelKeyEnum.RINKO_TEMPERATURE
										.getKey())) {

					CC = new Double[rinkoTemperatureCalibrationDefualt.length];
					for (int k = 0; k < rinkoTemperatureCalibrationDefualt.length; k++) {
						CC[k] = rinkoTemperatureCalibrationDefualt[k];
					}
				} else if (true
						&& channelLabels[j - 1]
								.equalsIgnoreCase(ChannelKeyEnum.RINKO_DISOLVED_O2
										.getKey())) {

					CC = new Double[rinkoDisolvedOxygenCalibrationDefualt.length];
					for (int k = 0; k < rinkoDisolvedOxygenCalibrationDefualt.length; k++) {
						CC[k] = (double) (k + 10 * j + 100 * i);
					}
				} else {
					// Any other label, and any later record not matched above, gets four synthetic
					// values k + 10j + 100i. For example, channel j = 2 in record i = 1 gives 120,
					// 121, 122 and 123.
					CC = new Double[4];
					for (int k = 0; k < CC.length; k++) {
						CC[k] = (double) (k + 10 * j + 100 * i);
					}
				}
				calRecord[j] = CC;
			}
			retval[i] = calRecord;
		}
		return retval;

	}// end of GenerateGeneralCalibrationHistory method

	/**
	 * This constructor instantiates a LoggerDescription object without
	 * passing in any properties
	 */
	public LoggerDescription() {

	}

	public LoggerDescription(HashMap<String, Object> props)
			throws InvalidDescriptionException {
		// Aborts on the first key that is not an LDKey name, as L1MSDescription does. map and
		// requiredkeys are usable here even though they are declared below, because instance field
		// initialisers run before the constructor body and the static block runs when the class
		// loads.
		Iterator<String> i = props.keySet().iterator();
		String currentKey = null;
		while (i.hasNext()) {
			currentKey = i.next();
			try {
				store(currentKey, props.get(currentKey));
			} catch (InvalidKeyException e) {
				throw new InvalidDescriptionException();
			}
		}
	}

	HashMap<String, Object> map = new HashMap<String, Object>();
	/**
	 * Shared by all instances and filled once from LDKey.values(). It is both the whitelist for
	 * string keys and the checklist for isComplete.
	 */
	static Set<String> requiredkeys = new HashSet<String>();

	static {
		for (LDKey k : LDKey.values()) {
			requiredkeys.add(k.toString());
		}
	}

	public void store(LDKey key, Object value) {
		// Skips the whitelist check, since every LDKey name is in the set from the static block.
		map.put(key.toString(), value);
	}

	public void store(String key, Object value) throws InvalidKeyException {
		if (requiredkeys.contains(key)) {
			map.put(key, value);
		} else {
			throw new InvalidKeyException();
		}
	}

	public Object read(String key) {
		// Yields null both for a missing key and for a stored null.
		Object value = null;
		if (map.containsKey(key)) {
			value = map.get(key);
		}
		return value;
	}

	public Object read(LDKey key) {
		return map.get(key.toString());
	}

	/**
	 * returns a boolean to indicate whether all required keys (aka MetaData
	 * fields) have been supplied.
	 */
	public Boolean isComplete() {
		Iterator i = requiredkeys.iterator();
		while (i.hasNext()) {
			String test = (String) i.next();
			// Tests presence only, so a key stored as null still counts as supplied.
			if (map.containsKey(test) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * returns the description data as a Map
	 * */
	public Map toMap() {
		// Returns the backing map itself, so edits made through it bypass the key check in store.
		return map;
	}

	public String toString() {
		StringBuffer b = new StringBuffer();

		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			// Entries appear in the HashMap's unspecified order, one "key = value" line each.
			b.append(key + " = " + map.get(key) + "\n");
		}

		return b.toString();
	}

}
