package com.jalrivio.ruskin.data.database;

/** contains all the possible keys for a salesforce support case description
 * */
public enum SFDKey { 
	/**
	 * Each constant's name becomes a required key in SFDescription.
	 */
	BODY_TYPE,
	CERTIFICATE_PATH,
	COMMENT,
	PRESSURE_RATING,
	THERMISTOR_TYPE,
	SUBASSEMBLIES,
	SENSORS
	
}
