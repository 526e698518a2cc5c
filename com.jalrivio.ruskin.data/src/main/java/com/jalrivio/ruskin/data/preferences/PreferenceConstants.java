/*
 * Holds the string keys under which settings are saved in the preference stores. What gets stored
 * is each constant's value, not its name. Renaming a constant keeps saved settings, but changing
 * its string leaves old values under the former key. Several values differ from their names, so
 * match stored data by the string. The pages here use the live plot, coefficient, samples-to-load,
 * MS310, password and address keys; the log file size key is a literal in DeveloperPreferencePage,
 * not a constant here.
 */
package com.jalrivio.ruskin.data.preferences;

public class PreferenceConstants {
        public static final String MIN_FIRMWARE_VERSION = "MIN_FIRMWARE_VERSION";
        public static final String FACTORY_PASSWORD = "FACTORY_PASSWORD";
        /**
         * The stored key has no underscore between its two words, unlike the constant name.
         */
        public static final String FACTORY_AUTHENTICATION = "FACTORYAUTHENTICATION";
        public static final String SF_INSTRUMENT_CREATION = "SF_INSTRUMENT_CREATION";

        public static final String CHECK_CALIBRATION_EXPIRY = "CHECK_CALIBRATION_EXPIRY";
        /**
         * Stored as "LAST_DIR_USED_KEY", so the key and the name differ in more than a suffix.
         */
        public static final String LAST_DATA_DIR = "LAST_DIR_USED_KEY"; //$NON-NLS-1$ 
        public static final String HEX_FILES_DIR = "HEX_FILES_DIR_KEY"; //$NON-NLS-1$ 
        public static final String FW_IMAGE_FILES_DIR = "FW_IMAGE_FILES_DIR";
        public static final String FW_FLASH_PORT_SELECTION = "FW_FLASH_PORT_SELECTION";
        public static final String FW_IMAGE_FILES = "FW_IMAGE_FILES";
        public static final String LAST_DATA_TYPE_OPEN = "LAST_DATA_TYPE_OPEN"; //$NON-NLS-1$        

        /* Depth Preferences */
        public static final String ENABLE_DEPTH = "ENABLE_DEPTH_KEY"; //$NON-NLS-1$
        /**
         * Every key in the depth and dissolved oxygen groups carries a _KEY suffix that the
         * constant names lack.
         */
        public static final String ATMOSPHERIC_PRESSURE = "ATMOSPHERIC_PRESSURE_KEY";
        public static final String HYDROSTATIC_PRESSURE = "HYDROSTATIC_PRESSURE_KEY";
        public static final String DEPTH_SIMPLE_CALC = "DEPTH_SIMPLE_CALC_KEY"; //$NON-NLS-1$
        public static final String DENSITY  = "DENSITY_KEY"; //$NON-NLS-1$
        public static final String LATITUDE  = "LATITUDE_KEY";
        public static final String LONGITUDE  = "LONGITUDE_KEY";
        public static final String ENABLE_COR_COND = "ENABLE_COR_COND_KEY";
        public static final String ENABLE_DENS_ANOMALY = "ENABLE_DENS_ANOMALY_KEY"; 
        public static final String ENABLE_SPEC_COND = "ENABLE_SPEC_COND_KEY";
        public static final String ENABLE_SAL = "ENABLE_SAL_KEY";
        public static final String ENABLE_SOS = "ENABLE_SOS_KEY";
        public static final String SOS_METHOD = "SOS_METHOD_KEY"; //$NON-NLS-1$
        public static final String SAL_NO_COND_SENSOR = "SAL_NO_COND_SENSOR_KEY";
        public static final String PRES_NO_SENSOR = "PRES_NO_SENSOR_KEY";
        public static final String TEMP_NO_SENSOR = "TEMP_NO_SENSOR_KEY";
        
        /* Dissolved Oxygen Preferences */
        public static final String ENABLE_DIS_O2 = "ENABLE_DIS_O2_KEY";
        public static final String DIS_O2_OXY_CONC = "DIS_O2_OXY_CONC_KEY";
        public static final String DIS_O2_OXY_CONC_UNIT = "DIS_O2_OXY_CONC_UNIT_KEY";
        public static final String DIS_O2_RINKO_CONC = "DIS_O2_RINKO_CONC_KEY";
        public static final String DIS_O2_RINKO_CONC_UNIT = "DIS_O2_RINKO_CONC_UNIT_KEY";
        public static final String DIS_O2_OPT_CONC = "DIS_O2_OPT_CONC_KEY";
        public static final String DIS_O2_OPT_CONC_UNIT = "DIS_O2_OPT_CONC_UNIT_KEY";
        public static final String DIS_O2_SATURATION = "DIS_O2_SATURATION_KEY";
        
        
        /**
         * Read and written as an int by DeveloperPreferencePage in this plug-in's store, as is
         * SIZE_OF_DATA_TO_LOAD.
         */
        public static final String LIVE_PLOT_SAMPLECOUNT_LIMIT = "LIVE_PLOT_SAMPLECOUNT_LIMIT";
        
        /**
         * Written as a double by DeveloperPreferencePage, which parses the box text with
         * parseDouble.
         */
        public static final String COEFFICIENT_FOR_RINKO_DO_W_RBR_TEMP = "COEFFICIENT_FOR_RINKO_DO_W_RBR_TEMP";
        
        /**
         * DeveloperPreferencePage also has a private constant with this name. That one holds label
         * text; this one is the store key.
         */
        public static final String SIZE_OF_DATA_TO_LOAD = "SIZE_OF_DATA_TO_LOAD";

        /**
         * Live Plot Preferences
         */
        public static final String LIVE_PLOT_STREAM_GRAPH_LIMIT = "LIVE_PLOT_STREAM_GRAPH_LIMIT";
        
        /**
         * Temperature Calibration Preferences
         */
        public static final String TCAL_OPERATOR = "TCAL_OPERATOR";
        public static final String TCAL_GRAPH_VERTICAL_RANGE = "TCAL_GRAPH_VERTICAL_RANGE";
        public static final String TCAL_CALIBRATION_POINT_MAX_COUNT = "TCAL_CALIBRATION_POINT_MAX_COUNT";
        
        /**
         * MS310 Preferences
         */
        public static final String MS310_AVG_TIME = "MS310_AVG_TIME";
        public static final String MS310_GRAPH_LIMIT = "MS310_GRAPH_LIMIT";  
        /**
         * MS310PreferencePage writes this as a double but reads it back as a string. The average
         * time, graph limit and interval keys around it are ints, and MS310_SAMPLE_STORE_AUTO is a
         * boolean.
         */
        public static final String MS310_VALID_DATA_THRESHOLD = "MS310_VALID_DATA_THRESHOLD";
        public static final String MS310_SAMPLE_STORE_INTERVAL = "MS310_SAMPLE_STORE_INTERVAL";
        public static final String MS310_SAMPLE_STORE_AUTO = "MS310_SAMPLE_STORE_AUTO";
        public static final String PUMP_SOFTWARE_CONTROL = "PUMP_SOFTWARE_CONTROL";
        /**
         * These four pump keys drop the MS310 prefix in their stored strings, so they read like
         * the unprefixed PUMP_ keys next to them.
         */
        public static final String MS310_PUMP_FILL_TIME = "PUMP_FILL_TIME";
        public static final String MS310_PUMP_FLUSH_TIME = "PUMP_FLUSH_TIME";
        public static final String MS310_PUMP_STANDARD_FILL_TIME = "PUMP_STANDARD_FILL_TIME";
        public static final String MS310_PUMP_STANDARD_FLUSH_TIME = "PUMP_STANDARD_FLUSH_TIME";
        public static final String PUMP_FLUSH_SAME_TIME_AS_FILL = "PUMP_FLUSH_SAME_TIME_AS_FILL";
        public static final String PUMP_AUTO_CYCLE_COUNT = "PUMP_AUTO_CYCLE_COUNT";
        public static final String PUMP_CYCLE_INTERVAL_ENABLE = "PUMP_CYCLE_INTERVAL_ENABLE";
        public static final String PUMP_CYCLE_INTERVAL = "PUMP_CYCLE_INTERVAL";   

        /**
         * Outside hosts: each defaults to this machine (PreferencesInitializer)
         */
        public static final String TCAL_DATABASE_HOST = "TCAL_DATABASE_HOST";
        public static final String CALIBRATION_DATABASE_HOST = "CALIBRATION_DATABASE_HOST";
        public static final String TCAL_BATH_HOST = "TCAL_BATH_HOST";
        public static final String CCAL_RELAY_HOST = "CCAL_RELAY_HOST";
        public static final String CCAL_CONTROLLER_HOST = "CCAL_CONTROLLER_HOST";
        /**
         * Edited by FactoryPreferencePage together with the two FEEDBACK_ keys below.
         */
        public static final String FACTORY_AUTHENTICATION_URL = "FACTORY_AUTHENTICATION_URL";
        /**
         * Edited, along with USAGE_REPORT_URL, by DeveloperPreferencePage in this plug-in's store.
         */
        public static final String PUBLIC_ADDRESS_URL = "PUBLIC_ADDRESS_URL";
        public static final String USAGE_REPORT_URL = "USAGE_REPORT_URL";
        public static final String FEEDBACK_TRACKER_URL = "FEEDBACK_TRACKER_URL";
        public static final String FEEDBACK_WIKI_URL = "FEEDBACK_WIKI_URL";
}
