/*
 * Holds the properties of one Paros unit in a string-keyed map. The only allowed keys are the
 * names of the L2ParosKey constants, which a static set collects. The typed setters and getters
 * store and cast values under those names. The string-keyed store rejects any other key, and
 * isComplete reports whether every key has been stored.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.instruments.InvalidKeyException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Contains a description of a Paros unit. It stores various properties about the Paros, such as its
 * serial ID, calibration date, calibration coefficients and range.
 * 
 */
public class L2ParosDescription implements IDescription {

	/**
	 * Values are keyed by L2ParosKey.toString(). toMap and getMap return this same instance, so
	 * callers share it with the description.
	 */
	protected HashMap<String, Object> map;
	/**
	 * This set is filled once with every L2ParosKey name. It serves both as the list of allowed
	 * keys and as the checklist for isComplete.
	 */
	static Set<String> requiredkeys;

	public L2ParosDescription() {
		map = new HashMap<>();
	}

	/**
	 * Each entry is checked through store(String, Object); the first unknown key aborts
	 * construction with an InvalidDescriptionException that carries no cause.
	 */
	public L2ParosDescription(HashMap<String, Object> map) throws InvalidDescriptionException {
		this.map = new HashMap<>();
		for (String k : map.keySet()) {
			try {
				store(k, map.get(k));
			} catch (InvalidKeyException e) {
				throw new InvalidDescriptionException();
			}
		}
	}

	/**
	 * This overload skips the key check, since every enum name is already in requiredkeys.
	 */
	public void store(L2ParosKey k, Object v) {
		map.put(k.toString(), v);
	}

	public void store(String k, Object v) throws InvalidKeyException {
		if (requiredkeys.contains(k)) {
			map.put(k, v);
		} else {
			throw new InvalidKeyException();
		}
	}

	/**
	 * Returns null both for a missing key and for a key that was stored with a null value.
	 */
	public Object read(String k) {
		if (map.containsKey(k)) {
			return map.get(k);
		} else {
			return null;
		}
	}

	public Object read(L2ParosKey k) {
		return map.get(k.toString());
	}

	/**
	 * Returns true only when every enum key is present; a key that was stored with a null value
	 * still counts as present.
	 */
	public Boolean isComplete() {
		/*
		 * Checks if the description is complete
		 */
		Iterator<String> iterator = requiredkeys.iterator();
		while (iterator.hasNext()) {
			if (!map.containsKey(iterator.next())) {
				return false;
			}
		}
		return true;
	}

	public Map toMap() {
		return map;
	}

	
	@Override
	public String toString() {
		// Writes one "key = value" line per entry, in HashMap iteration order; arrays print as
		// their default object text.
		StringBuffer sb = new StringBuffer();
		for(String k : map.keySet()) {
			sb.append(k+" = "+map.get(k)+"\n");
		}

		return sb.toString();	
	}
	
	public HashMap<String, Object> getMap() {
		return map;
	}

	
	public void setSerialID(String input) {
		store(L2ParosKey.SERIALID, input);
	}
	
	public String getSerialID() {
		return (String) read(L2ParosKey.SERIALID);
	}

	public void setCalibrationDate(LocalDate input) {
		store(L2ParosKey.CALDATE, input);
	}
	
	/**
	 * The getters cast; a value of another type stored under the same name through store(String,
	 * Object) would make them throw ClassCastException.
	 */
	public LocalDate getCalibrationDate() {
		return (LocalDate) read(L2ParosKey.CALDATE);
	}

	public void setTemperatureCoefficients(Float[] input) { 
		store(L2ParosKey.TEMPERATURECOEFFICIENTS, input);
	}

	public Float[] getTemperatureCoefficients() {
		return (Float[]) read(L2ParosKey.TEMPERATURECOEFFICIENTS);
	}

	public void setPressureCoefficients(Float[] input) {
		store(L2ParosKey.PRESSURECOEFFICIENTS, input);
	}

	public Float[] getPressureCoefficients() {
		return (Float[]) read(L2ParosKey.PRESSURECOEFFICIENTS);
	}

	public void setRange(Integer[] input) {
		store(L2ParosKey.RANGE, input);
	}

	public Integer[] getRange() {
		return (Integer[]) read(L2ParosKey.RANGE);
	}

	public void setisRecognized(Boolean input) {
		store(L2ParosKey.ISRECOGNIZED, input);
	}
	
	public Boolean isRecognized() {
		return (Boolean) read(L2ParosKey.ISRECOGNIZED);
	}

	static {
		// Runs when the class loads, so requiredkeys is filled before any instance calls store or
		// isComplete.
		requiredkeys = new HashSet<String>();

		for (L2ParosKey k : L2ParosKey.values()) {
			requiredkeys.add(k.toString());
		}
	}
}
