/*
 * Holds default calibration coefficient arrays keyed by channel key and looks them up by that key.
 * The optode entries also appear under the channel key followed by a version string. Each
 * constructor stores its array in the CoefficientsMap holder, which is initialised on first use so
 * the enum constructors can write to it.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

import java.util.HashMap;
import java.util.Map;

public enum DefaultCalibrationCoefficients
{
	TEMPERATURE   (ChannelKeyEnum.TEMPERATURE.getKey(),new Double[]{.0035,-.00025,2.7E-6,23e-9}),
    OPTODE_SAT    (ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT.getKey(),new Double[]{0d,125d,0d,0d}),
    OPTODE_CON    (ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey(),new Double[]{0d,625d,0d,0d}),
	/**
	 * The key is the channel key with the version string appended. A lookup must build the same
	 * concatenation to get these values instead of the plain optode ones.
	 */
	OPTODE_SAT_VER6(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT.getKey()+Version.OPTODE_DEFAULT_CALIBRATION_COEFFICIENT_VERSION_SWITCH.toString(),new Double[]{0d,85.9934592,0d,0d}), 
	OPTODE_CON_VER6(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey()+Version.OPTODE_DEFAULT_CALIBRATION_COEFFICIENT_VERSION_SWITCH.toString(),new Double[]{0d,4294.967296,0d,0d}),
	RINKO_DO      (ChannelKeyEnum.RINKO_DISOLVED_O2.getKey(),new Double[]{-44.8522,148.88800,-.653942,.0058,0.0035,.15,0d,1d}),
	RINKO_TEMPERATURE(ChannelKeyEnum.RINKO_TEMPERATURE.getKey(),new Double[]{-4.94836,16.04944,-1.91329,0.4019635}),
	OTHERS        ("",new Double[]{0d,1d,0d,0d}),
	;
	// The coefficients matrix.
	private static final class CoefficientsMap { static final Map<String,Double[]> map = new HashMap<String,Double[]>(); }
	private String suffix;
	private Double[]coefficients;
	
	DefaultCalibrationCoefficients(final String suffix,Double[] coefficients)
	{
		this.suffix = suffix;
		this.coefficients = coefficients;		
		CoefficientsMap.map.put(suffix,coefficients);
	}
	public static Double[]coeffsOfSuffix(String suffix) throws Exception
	{
		// The array returned is the one the constant holds, not a copy, so writing into it changes
		// the default for every later caller. The empty key gives the values of OTHERS.
		Double[] ca = CoefficientsMap.map.get(suffix);
		if (ca == null)
		{
			throw new IllegalArgumentException("Undefined capabilities constant for: "+suffix);
		}
		else return ca;
	}
	public String Suffix()
	{
		return suffix;
	}
	public Double[] Coefficients()
	{
		return coefficients;
	}
}
