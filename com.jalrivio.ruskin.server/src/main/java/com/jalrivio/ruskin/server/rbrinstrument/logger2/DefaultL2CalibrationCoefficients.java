package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * Default calibration coefficients keyed by channel key. The optode entries also have a key of
 * channel key plus the version at the coefficient switch.
 */
public enum DefaultL2CalibrationCoefficients
{
	// specific defaults for certain channels
    TEMPERATURE(L2ChannelKeyEnum.TEMPERATURE.getKey(), new Double[] { 0.0035, -0.00025, 0.0000027, 0.000000023 }),
    PRESSURE_PAROS(L2ChannelKeyEnum.PRESSURE_PARO.getKey(), new Double[] { 0.0, 1.0 }),
    OXYGUARD_SAT(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey(), new Double[] { 0.0, 1.0 }),
    OPTODE_SAT(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT.getKey(), new Double[] { 0.0, 125.0, 0.0, 0.0 }), 
    OPTODE_CON(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON.getKey(), new Double[] { 0.0, 625.0, 0.0, 0.0 }),
    
    // Optode defaults for versions at the version switch, keyed by channel key plus version
    OPTODE_SAT_VER6(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT.getKey() + Version.OPTODE_DEFAULT_CALIBRATION_COEFFICIENT_VERSION_SWITCH.toString(), new Double[] { 0.0, 85.9934592, 0.0, 0.0 }), 
    OPTODE_CON_VER6(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON.getKey() + Version.OPTODE_DEFAULT_CALIBRATION_COEFFICIENT_VERSION_SWITCH.toString(), new Double[] { 0.0, 4294.967296, 0.0, 0.0 }), 

    // Default to linear calibration for all other channels.
    OTHERS("", new Double[] { 0.0, 1.0, 0.0, 0.0 });

    private String suffix;
	private Double[] coefficients;
    
    /**
     * Constants register in declaration order, so a later constant with the same suffix would
     * replace an earlier map entry.
     */
    private DefaultL2CalibrationCoefficients(String suffix, Double[] coefficients)
    {
    	this.suffix = suffix;
    	this.coefficients = coefficients;
    	/* puts the coefficients with key of the suffix, to the hashmap */
    	CoefficientsMap.map.put(suffix, coefficients);
    }

	/**
	 * An unknown suffix throws IllegalArgumentException, so any fallback to OTHERS must be done by
	 * the caller. The returned array is the constant's own array, so writing into it changes that
	 * default for every later lookup.
	 */
	public static Double[] coeffsOfSuffix (String suffix) throws Exception {
		Double[] result = CoefficientsMap.map.get(suffix);
		if (result == null){
				throw new IllegalArgumentException("Undefined capabilities constant for: " + suffix); 
		} 
		return result;
	}
	
	public String Suffix()
	{
		return suffix;
	}
	public Double[] Coefficients()
	{
		return coefficients;
	}
	
	/* 
	 * Holder class so the map exists before the enum constants
	 * register themselves in it.
	 * It looks up suffix names and returns their default values.
	 */
	private static final class CoefficientsMap {
		static final Map<String, Double[]> map = new HashMap<String, Double[]>();
	}
	
}
