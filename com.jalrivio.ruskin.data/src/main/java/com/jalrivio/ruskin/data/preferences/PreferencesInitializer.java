/*
 * Sets the default value of every Ruskin preference the data plugin reads, so a lookup of a key
 * with no saved value returns a sensible value instead of the store's empty or zero fallback. The
 * Eclipse runtime calls initializeDefaultPreferences() when a store is first used. Almost all keys
 * go into the data plugin's store, the same store TCalPreferencePage edits, while the log file
 * size goes into the common plugin's store. setDefault only changes defaults, so a value the user
 * has already saved keeps precedence.
 */
package com.jalrivio.ruskin.data.preferences;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Implementation of AbstractPreferenceInitializer to set up
 * the default preference values for Ruskin
 *
 */
public class PreferencesInitializer extends
AbstractPreferenceInitializer {
	static Logger debugLogger = Logger.getLogger("ruskin.client");
	
    /*
     * (non-Javadoc)
     * 
     * @seeorg.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#
     * initializeDefaultPreferences()
     */
    public void initializeDefaultPreferences() {
        // Both stores are fetched from their plugin activators, so those plugins must be active
        // before this runs.
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        IPreferenceStore commonStore = com.jalrivio.ruskin.common.Activator
                .getDefault().getPreferenceStore();        

        // Defaults are held apart from user-set values: a later setValue overrides them, and the
        // preference pages read them back through getDefault* when the user asks for defaults.
        store.setDefault("FACTORY_PASSWORD", "");  
        store.setDefault("FACTORYAUTHENTICATION", false);
        store.setDefault("SF_INSTRUMENT_CREATION", true);
        
        // File Open options
        store.setDefault("LAST_DIR_USED_KEY", System.getProperty("user.home"));
        store.setDefault("HEX_FILES_DIR_KEY",  System.getProperty("user.home"));
        store.setDefault("FW_IMAGE_FILES_DIR",  System.getProperty("user.home"));
        // Stored as a string, the filter label of the HEX file type, not as the enum itself.
        store.setDefault("LAST_DATA_TYPE_OPEN",  RBRFileTypeID.HEX.getFilterLabel());
        
        store.setDefault("MIN_FIRMWARE_VERSION", 4);
                
        // Depth Calculation Options
        store.setDefault("ENABLE_DEPTH_KEY", true);
        // Depth defaults are floats; the store keeps each default as text, so readers may fetch
        // them with getFloat or getDouble.
        store.setDefault("ATMOSPHERIC_PRESSURE_KEY", 10.1325f);
        store.setDefault("HYDROSTATIC_PRESSURE_KEY", 0f);
        store.setDefault("DEPTH_SIMPLE_CALC_KEY", true);
        store.setDefault("DENSITY_KEY", 1.0281f);
        store.setDefault("LATITUDE_KEY", 0.0f);
        store.setDefault("LONGITUDE_KEY", 0.0f);

        // Derived Parameter Calculation Options
        store.setDefault("ENABLE_COR_COND_KEY", false);
        store.setDefault("ENABLE_DENS_ANOMALY_KEY", true);
        store.setDefault("ENABLE_SPEC_COND_KEY", true);
        store.setDefault("ENABLE_SAL_KEY", true);
        store.setDefault("ENABLE_SOS_KEY", true);
        // Method and unit choices are stored as integer indexes; what each index selects is up to
        // the code that reads it.
        store.setDefault("SOS_METHOD_KEY", 0);

        store.setDefault("ENABLE_DIS_O2_KEY", true);
        store.setDefault("DIS_O2_OXY_CONC_KEY", true);
        store.setDefault("DIS_O2_OXY_CONC_UNIT_KEY", 2);
        store.setDefault("DIS_O2_OPT_CONC_KEY", true);
        store.setDefault("DIS_O2_OPT_CONC_UNIT_KEY", 1);
        store.setDefault("DIS_O2_RINKO_CONC_KEY", true);
        store.setDefault("DIS_O2_RINKO_CONC_UNIT_KEY", 1);
        store.setDefault("DIS_O2_SATURATION_KEY", false);
        // These fixed values are the defaults used when the matching sensor is absent.
        store.setDefault("SAL_NO_COND_SENSOR_KEY", 35.0f);
        store.setDefault("PRES_NO_SENSOR_KEY", 0.0f);
        store.setDefault("TEMP_NO_SENSOR_KEY", 15f);
        
        
        //Live Plot preferences
        store.setDefault("LIVE_PLOT_SAMPLECOUNT_LIMIT", 86400);
        store.setDefault("COEFFICIENT_FOR_RINKO_DO_W_RBR_TEMP", 0.04);
        store.setDefault("LIVE_PLOT_STREAM_GRAPH_LIMIT", 0);
        
        //TCal Preferences
        store.setDefault("TCAL_OPERATOR", "");
        // Stored as a double; the TCal page reads it with getDouble and writes it back as a double
        // after parsing the text field.
        store.setDefault("TCAL_GRAPH_VERTICAL_RANGE", 0.002d);
        store.setDefault("TCAL_CALIBRATION_POINT_MAX_COUNT", 8);
        
        //MS310 Preferences
        store.setDefault("MS310_AVG_TIME", 30);
        store.setDefault("MS310_GRAPH_LIMIT", 2);
        store.setDefault("MS310_VALID_DATA_THRESHOLD", 0.0004d);
        store.setDefault("MS310_SAMPLE_STORE_INTERVAL", 10);
        store.setDefault("MS310_SAMPLE_STORE_AUTO", true);
        
        //Pump Preferences
        store.setDefault("PUMP_FILL_TIME", 80);
        store.setDefault("PUMP_FLUSH_TIME", 80);
        store.setDefault("PUMP_STANDARD_FILL_TIME", 80);
        store.setDefault("PUMP_STANDARD_FLUSH_TIME", 80);
        store.setDefault("PUMP_AUTO_CYCLE_COUNT", 2);
        // Evaluates to 600.
        store.setDefault("PUMP_CYCLE_INTERVAL", 10*60);
        
        //Check whether calibration coefficients have expired
        store.setDefault("CHECK_CALIBRATION_EXPIRY", true);
        
        //Log file size, kept in the common preference store
        commonStore.setDefault("LOG_FILE_SIZE", 1);
        
        //the number of sample lines to load at a time
        store.setDefault("SIZE_OF_DATA_TO_LOAD", 20000);
        
        //Outside hosts: the calibration databases, the bath controller, the CCal relay box and
        //controller, the factory sign-in and the web endpoints, all on this machine by default
        store.setDefault(PreferenceConstants.TCAL_DATABASE_HOST, "localhost");
        store.setDefault(PreferenceConstants.CALIBRATION_DATABASE_HOST, "localhost");
        //the bath dialogs read this as a dotted IPv4 address
        store.setDefault(PreferenceConstants.TCAL_BATH_HOST, "127.0.0.1");
        store.setDefault(PreferenceConstants.CCAL_RELAY_HOST, "localhost");
        store.setDefault(PreferenceConstants.CCAL_CONTROLLER_HOST, "localhost");
        // The URL defaults also point at the local machine; unlike the five host keys above, none
        // of them has a field on the TCal page.
        store.setDefault(PreferenceConstants.FACTORY_AUTHENTICATION_URL, "http://localhost:8088/factory/authenticate.php");
        store.setDefault(PreferenceConstants.PUBLIC_ADDRESS_URL, "http://localhost:8089/");
        store.setDefault(PreferenceConstants.USAGE_REPORT_URL, "http://localhost:8089/usage/insert.php");
        store.setDefault(PreferenceConstants.FEEDBACK_TRACKER_URL, "http://localhost:8080");
        store.setDefault(PreferenceConstants.FEEDBACK_WIKI_URL, "http://localhost:8081");
    }
}
