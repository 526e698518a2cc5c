/*
 * Holds metadata values in a string-keyed HashMap, and the only keys it allows are the names of
 * the MSDKey constants, gathered once into a static set. Values go in through store, either by
 * MSDKey or by string name; a string name is checked against that set. Values come out through
 * read, and the typed setters and getters are thin wrappers that cast the stored Object on the way
 * out. isComplete reports whether every allowed key has an entry, and toMap and getMap both hand
 * out the backing map itself rather than a copy.
 */
package com.jalrivio.ruskin.instruments;

import com.jalrivio.ruskin.data.cal.ICalibration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A stripped down description whose fields are stored in a map keyed by the
 * names of {@link MSDKey}.
 *
 */
public class L1MSDescription {

	protected HashMap<String, Object> map = new HashMap<String, Object>();
	/**
	 * Filled once in the static block and shared by all instances. It is the whitelist for
	 * store(String, Object) and also the checklist that isComplete walks.
	 */
	static Set<String> requiredkeys = new HashSet<String>();

	static {
		for (MSDKey k : MSDKey.values()) {
			requiredkeys.add(k.toString());
		}
	}
	// constructors

	public L1MSDescription() {

	}

	public L1MSDescription(HashMap<String, Object> props)
			throws InvalidDescriptionException {
		// Stops at the first key that is not an MSDKey name and rethrows it as
		// InvalidDescriptionException, so the constructor succeeds only if every key in props is
		// recognised.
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

	// store
	public void store(MSDKey key, Object value) {
		// Skips the whitelist check, since the static block puts every MSDKey name into the set.
		map.put(key.toString(), value);
	}

	public void store(String key, Object value) throws InvalidKeyException {
		if (requiredkeys.contains(key)) {
			map.put(key, value);
		} else {
			throw new InvalidKeyException();
		}
	}

	// read

	public Object read(String key) {
		// Returns null both for a missing key and for a key stored with a null value, so callers
		// cannot tell the two apart here.
		Object value = null;
		if (map.containsKey(key)) {
			value = map.get(key);
		}
		return value;
	}

	public Object read(MSDKey key) {
		return map.get(key.toString());
	}

	// misc

	/**
	 * returns a boolean to indicate whether all required keys (aka MetaData
	 * fields) have been supplied.
	 */
	public Boolean isComplete() {
		Iterator i = requiredkeys.iterator();
		while (i.hasNext()) {
			String test = (String) i.next();
			// Only presence is tested, so a key stored with a null value still counts as supplied.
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
		// Returns the live backing map, so changes made through it alter this description and
		// bypass the key check in store.
		return map;
	}

	public String toString() {
		StringBuffer b = new StringBuffer();

		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			b.append(key + " = " + map.get(key) + "\n");
		}

		return b.toString();
	}
	
	
	/**
	 * invoking this method returns the internal hashmap containing the description data
	 * */
	public HashMap<String, Object> getMap() {
		return map;
	}

	//
	// getters and setters for the metadata fields

	// K15
	public void setK15Value(Double newK15) {
		store(MSDKey.K15, newK15);
	}

	public Double getK15Value() {
		// Getters cast without checking, so a value of another type stored by string name shows up
		// here as a ClassCastException.
		return (Double) read(MSDKey.K15);
	}

	// Alpha
	public void setAlpha(Double newAlpha) {
		store(MSDKey.ALPHA, newAlpha);
	}

	public Double getAlpha() {
		return (Double) read(MSDKey.ALPHA);
	}

	// StandardEmpty
	public void setStandardEmpty(Double standardEmpty) {
		store(MSDKey.STANDARDEMPTY, standardEmpty);
	}

	public Double getStandardEmpty() {
		return (Double) read(MSDKey.STANDARDEMPTY);
	}

	// SampleEmpty
	public void setSampleEmpty(Double sampleEmpty) {
		store(MSDKey.SAMPLEEMPTY, sampleEmpty);
	}

	public Double getSampleEmpty() {
		return (Double) read(MSDKey.SAMPLEEMPTY);
	}

	// StandardFull
	public void setStandardFull(Double standardFull) {
		store(MSDKey.STANDARDFULL, standardFull);
	}

	public Double getStandardFull() {
		return (Double) read(MSDKey.STANDARDFULL);
	}

	// SampleFull
	public void setSampleFull(Double sampleFull) {
		store(MSDKey.SAMPLEFULL, sampleFull);
	}

	public Double getSampleFull() {
		return (Double) read(MSDKey.SAMPLEFULL);
	}

	// ConductivityCorrectionCoefficients
	public void setConductivityCorrectionCoefficients(
			Double[] conductivityCorrectionCoefficients) {
		store(MSDKey.CONDUCTIVITYCORRECTIONCOEFFICIENTS,
				conductivityCorrectionCoefficients);
	}

	public Double[] getConductivityCorrectionCoefficients() {
		// Expects an array to have been stored under this key. Each element is cast into a fresh
		// Double[], so the caller gets a new array and the stored one is left untouched.
		Object[] oArray = (Object[]) read(MSDKey.CONDUCTIVITYCORRECTIONCOEFFICIENTS);
		Double[] ccc = new Double[oArray.length];
		for (int i = 0; i < ccc.length; i++) {
			ccc[i] = (Double) oArray[i];
		}
		return ccc;

	}

	// CalibrationCoefficients
	public void setCalibrationCoefficients(ICalibration[] coefficients) {
		store(MSDKey.CALIBRATIONCOEFFICIENTS, coefficients);
	}

	public ICalibration[] getCalibrationCoefficients() {
		// The stored array may have any runtime component type. Casting each element separately
		// always produces an ICalibration[] whatever that type is.
		Object[] oArray = (Object[]) read(MSDKey.CALIBRATIONCOEFFICIENTS);
		ICalibration[] cc = new ICalibration[oArray.length];

		// this array could be of any calibration implementation
		for (int i = 0; i < cc.length; i++) {
			cc[i] = (ICalibration) oArray[i];
		}
		return cc;
	}

	// tempSlopeconstant
	public void setTempSlopeDriftConstant(Double i) {
		store(MSDKey.TEMPSLOPECONSTANT, i);
	}

	public Double getTempSlopeDriftConstant() {
		return (Double) read(MSDKey.TEMPSLOPECONSTANT);
	}

	// tempZeroDriftConstant
	public void setTempZeroDriftConstant(Double i) {
		store(MSDKey.TEMPZEROCONSTANT, i);
	}

	public Double getTempZeroDriftConstant() {
		return (Double) read(MSDKey.TEMPZEROCONSTANT);
	}

	// reference temperature
	public void setReferenceTemperature(Double d) {
		store(MSDKey.REFTEMP, d);
	}

	public Double getReferenceTemperature() {
		return (Double) read(MSDKey.REFTEMP);
	}

	// Bottle
	public void setBottle(String s) {
		store(MSDKey.BOTTLE, s);
	}

	public String getBottle() {
		return (String) read(MSDKey.BOTTLE);
	}

	// FillTimerLength
	public void setFillTimerLength(Integer fillTimer) {
		store(MSDKey.FILLTIMERLENGTH, fillTimer);
	}

	public Integer getFillTimerLength() {
		return (Integer) read(MSDKey.FILLTIMERLENGTH);
	}

	// FlushTimerLength
	public void setFlushTimerLength(Integer flushTimer) {
		store(MSDKey.FLUSHTIMERLENGTH, flushTimer);
	}

	public Integer getFlushTimerLength() {
		return (Integer) read(MSDKey.FLUSHTIMERLENGTH);
	}
}
