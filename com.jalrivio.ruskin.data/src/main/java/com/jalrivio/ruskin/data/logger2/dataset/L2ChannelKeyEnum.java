package com.jalrivio.ruskin.data.logger2.dataset;

/**
 * An enum for the logger 2's channel codes
 */
@SuppressWarnings("javadoc")
public enum L2ChannelKeyEnum
{
	//----------Logger 2 channel key strings--------
	TEMPERATURE("temp00", "RBR", "Temperature", "Degrees_C", "°C", false, 12, 120, 150),
	/**
	 * Arguments in order: key, sensorModel, calibrationName, unitPlainText, unit, isDerived,
	 * calibrationInterval, latency, readTime. The first five are strings and easy to swap, so keep
	 * new entries in this order.
	 */
	PRESSURE("pres00", "RBR", "Pressure", "deciBars", "dBar", false, 12, 120, 150),
	PRESSURE_PARO("pres01", "Paroscientific", "Pressure", "Paro", "dBar", false, 0, 10, 1000),
	DISSOLVED_O2_OXYGUARD_SAT("doxy00", "Oxyguard", "Dissolved O₂ sat", "percent", "%", false, 0, 120, 150),
	CONDUCTIVITY_INDUCTIVE("cond00", "RBR", "Conductivity", "mS/cm", "mS/cm", false, 12, 300, 150),
	CONDUCTIVITY_ELECTRODE("cond01", "AMT", "Conductivity", "uS/cm", "µS/cm", false, 12, 120, 160),
	DISSOLVED_O2_OPTODE_CON("doxy02", "Optode", "Dissolved O₂ con", "uMol/l", "µmol/l", false, 0, 120, 160),
	DISSOLVED_O2_OPTODE_SAT("doxy01", "Optode", "Dissolved O₂ sat", "%", "%", false, 0, 120, 160),
	DISSOLVED_O2_RINKO("doxy03", "JFE Alec", "Dissolved O₂", "percent", "%", false, 0, 120, 160),
	SEAPOINT_PHYCOERYTHRIN("flu000", "Seapoint", "Phycoerythrin", "ug/l", "µg/l", false, 0, 120, 160),
	SEAPOINT_CHLOROPHYLL("flu001", "Seapoint", "Chlorophyll", "ug/l", "µg/l", false, 0, 120, 160),
	SEAPOINT_RHODAMINE("flu002", "Seapoint", "Rhodamine", "ug/l", "µg/l", false, 0, 120, 160),
	SEAPOINT_UV("flu003", "Seapoint", "UV", "FlUV_units", "µg/l", false, 0, 120, 160),
	TURNER_CHLOROPHYLL_A("fluo10", "Turner", "Chlorophyll a", "ug/l", "µg/l", false, 0, 120, 160),
	TURNER_CDOM("fluo11", "Turner", "CDOM", "ppb", "ppb", false, 0, 120, 160),
	TURNER_CRUDE_OIL("fluo12", "Turner", "Crude Oil", "ppb", "ppb", false, 0, 120, 160),
	TURNER_CYANOBACTERIA("fluo13", "Turner", "Cyanobacteria", "cells/ml", "cells/ml", false, 0, 120, 160),
	TURNER_OPTICAL_BRIGHTENERS("fluo14", "Turner", "Optical brighteners", "ppb", "ppb", false, 0, 120, 160),
	TURNER_FLUOROESCEIN_DYE("fluo15", "Turner", "Fluoroescein", "ppb", "ppb", false, 0, 120, 160),
	TURNER_RHODAMINE_DYE("fluo16", "Turner", "Rhodamine", "ppb", "ppb", false, 0, 120, 160),
	TURNER_REFINED_FUELS("fluo17", "Turner", "Refined fuels", "ppb", "ppb", false, 0, 120, 160),
	TURNER_BTEX("fluo18", "Turner", "BTEX", "ppm", "ppm", false, 0, 120, 160),
	TURNER_PHYCOCYANIN("fluo19", "Turner", "Phycocyanin", "cells/ml", "cells/ml", false, 0, 120, 160),
	TURNER_PHYCOERYTHRIN("fluo20", "Turner", "Phycoerythrin", "cells/ml", "cells/ml", false, 0, 120, 160),
	TURNER_GENERIC("fluo21", "Turner", "Custom fluorometer", "V", "V", false, 0, 120, 160),
	GENERIC("gnrc00", "", "Generic", "n/a", "n/a", false, 0, 120, 160),
	PAR_LICOR("par_00", "Licor", "PAR-Licor", "uMol.m-2.s-1", "µMol/m²/s", false, 0, 120, 160),
	PAR_BIOSPHERICAL("par_01", "Biospherical", "PAR-Biospherical", "uMol.m-2.s-1", "µMol/m²/s", false, 0, 120, 160),
	PH("ph__00", "AMT", "pH", "pH_units", "pH_units", false, 0, 120, 160),
	TEMPERATURE_RINKO("temp01", "JFE Alec", "Temperature", "Degrees_C", "°C", false, 0, 120, 160),
	TRANSMITTANCE("tran00", "Wetlabs", "Transmittance", "trans_unit", "trans_unit", false, 0, 120, 160),
	TURBIDITY_SEAPOINT("turb00", "Seapoint", "Turbidity", "NTU", "NTU", false, 0, 120, 160),
	TURBIDITY_TURNER("turb01", "Turner", "Turbidiy", "NTU", "NTU", false, 0, 120, 160),
	VOLTAGE("volt00", "RBR", "Voltage", "V", "V", false, 0, 120, 160),
	/**
	 * This entry uses the six-argument constructor, so calibrationInterval, latency and readTime
	 * are all null. Code that unboxes them to int throws a NullPointerException.
	 */
	RAW("raw", "", "Raw [type]", "voltage ratio", "voltage ratio", false),
	
	//----------Calculated channel key strings------
	DEPTH("depth", "", "Depth", "m", "m", true),
	/**
	 * Calculated channels pass isDerived true and never carry calibrationInterval, latency or
	 * readTime.
	 */
	SPECIFIC_CONDUCTIVITY("specC", "", "Specific Conductivity", "µS/cm", "µS/cm", true),
	DENSITY_ANOMOLY("density", "", "Density Anomaly", "n/a", "n/a", true),
	SALINITY("salinity", "", "Salinity", "PSU", "PSU", true),
	SALINITY_AVERAGED("avgSal", "", "Average Salinity", "PSU", "PSU", true),
	TEMPERATURE_AVERAGED("avgTemp", "", "Average Temperature", "Degrees_C", "°C", true),
	/**
	 * For the speed-of-sound entries, sensorModel holds the algorithm name rather than a sensor.
	 */
	SPEED_OF_SOUND_UNESCO("sosU", "UN algorithm","Speed of sound", "m/s", "m/s", true),
	SPEED_OF_SOUND_DELGROSSO("sosD", "del Grosso algorithm","Speed of sound", "m/s", "m/s", true),
	SPEED_OF_SOUND_WILSON("sosW", "Wilson algorithm","Speed of sound", "m/s", "m/s", true),
	/**
	 * These concentration entries have empty unit strings, so unit display shows nothing rather
	 * than a placeholder.
	 */
	DISSOLVED_O2_OPTODE_CON_DERIVED("DOC","", "Dissolved O₂ con", "", "", true),
	DISSOLVED_O2_OPTODE_SAT_DERIVED("DOS","", "Dissolved O₂ sat", "percent", "%", true),
	DISSOLVED_O2_OXYGUARD_CON_DERIVED("XDOC","", "Dissolved O₂ con", "", "", true),
	DISSOLVED_02_RINKO_CON_DERIVED("RDOC","", "Dissolved O₂ con", "", "", true),
	
	//----------Channel keys for calculations--------
	//Relating to wave processing
	SIGNIFICANT_WAVE_HEIGHT("SigWave", "", "Significant wave height", "m", "m", true),
	ONETENTH_WAVE_HEIGHT("tenthWave", "", "1/10 wave height", "m", "m", true),
	MAX_WAVE_HEIGHT("maxWave", "", "Maximum wave height", "m", "m", true),
	AVG_WAVE_HEIGHT("avgWave", "", "Average wave height", "m", "m", true),
	WAVE_ENERGY("waveEnergy", "", "Wave energy", "J/m-2", "J/m²", true),
	
	//Tidal analysis
	TIDAL_SLOPE("Td_Slope", "", "Tidal slope", "m/hour", "m/hour", true),
	
	//Conductivity correction
	CONDUCTIVITY_CORRECTION_C("CCorr", "AMT", "Corrected Conductivity", "uS/cm", "µS/cm", true),
	
	//More conductivity calculations
	CONDUCTIVITY_CORRECTION_S("SCorr", "RBR", "Corrected Conductivity", "mS/cm", "mS/cm", true),
	
	//Other
	UNKNOWN("notype","", "Unknown", "Unknown", "Unknown", false);
	
	/**
	 * The key becomes the lookup key in L2ChannelMap, compared case-sensitively. Two entries with
	 * the same key would overwrite each other there, so keys must stay unique across the whole
	 * enum.
	 */
	String key;
	String sensorModel;
	String calibrationName;
	String unitPlainText;
	String unit;
	boolean isDerived;
	
	/**
	 * These are Integer rather than int so that entries built with the short constructor can leave
	 * them null.
	 */
	Integer calibrationInterval;
	Integer latency;
	Integer readTime;
	
	L2ChannelKeyEnum(String key, String sensorModel, String calibrationName, 
    String unitPlainText, String unit, boolean isDerived, 
    Integer calibrationInterval, Integer latency, Integer readTime)
	{
		this.key = key;
		this.sensorModel = sensorModel;
		this.calibrationName = calibrationName;
		this.unitPlainText = unitPlainText;
		this.unit = unit;
		this.isDerived = isDerived;
		
		this.calibrationInterval = calibrationInterval;
		this.latency = latency;
		this.readTime = readTime;
	}
	
	/**
	 * latency and readTime are not assigned here and stay at the field default, null.
	 */
	L2ChannelKeyEnum(String key, String sensorModel, String calibrationName, String unitPlainText, String unit, boolean isDerived)
	{
		this.key = key;
		this.sensorModel = sensorModel;
		this.calibrationName = calibrationName;
		this.unitPlainText = unitPlainText;
		this.unit = unit;
		this.isDerived = isDerived;
		this.calibrationInterval = null;
	}
	
	/**
  * Get the Logger2 channel code
  * @return Logger2 channel code
  */
	public String getKey()
	{
		return key;
	}
	
	/**
  * Get the sensor model of the channel
  * @return The sensor model associated with the channel
  */
	public String getSensorModel()
	{
		return sensorModel;
	}
	
	/**
  * Get the calibration name associated with the channel
  * @return The name of the calibration associated with this channel
  */
	public String getCalibrationName()
	{
		return calibrationName;
	}
	
	/**
  * Get the plaintext unit associated with this channel
  * @return The plain text String representing the unit
  */
	public String getUnitPlainText()
	{
		return unitPlainText;
	}
	
	/**
  * Get the Unicode unit associated with this channel
  * @return The Unicode String representing the unit
  */
	public String getUnit()
	{
		return unit;
	}
	
	/**
  * Whether the channel is derived
  * @return true if the channel is derived, false if it is not
  */
	public boolean isDerived()
	{
		return isDerived;
	}
	
	/**
  * Get the latency associated with the channel
  * @return The latency
  */
	public Integer getLatency()
	{
		// This returns null for entries built with the six-argument constructor, such as RAW and
		// all calculated channels.
		return latency;
	}
	
	/**
  * Get the time it takes to read a single measurement from the channel
  * @return The ADC read time
  */
	public Integer getReadTime()
	{
		return readTime;
	}
	
	/**
     * Gets the time between successive calibrations
     * 
     * @return the calibration interval
     */
    public Integer getCalibrationInterval()
    {
        // This returns null for entries built with the six-argument constructor.
        return calibrationInterval;
    }
    
}
