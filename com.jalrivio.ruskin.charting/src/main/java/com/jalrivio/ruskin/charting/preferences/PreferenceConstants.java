package com.jalrivio.ruskin.charting.preferences;

/**
 * Keys into the charting plugin's preference store. The string values, not the field names, are
 * what gets saved, so changing a value loses settings already stored under it.
 */
public class PreferenceConstants {	
    /** PREFERENCES **/
    
    /**
     * Key for storing the name of the last directory chosen
     */
    public static final String LAST_CHART_DIR = "LAST_DIR_USED_KEY";  //$NON-NLS-1$
    
    /**
     * Key for storing the name of the last chart name chosen
     */
	public static final String LAST_CHART_NAME = "LAST_NAME_USED_KEY";	//$NON-NLS-1$
            
	/**
	 * Key for storing whether or not user has changed extension of name
	 */
	public static final String LAST_CHART_EXT = "LAST_EXT_USED_KEY";	//$NON-NLS-1$
	
	/**
	 * Key for storing the last image type chosen
	 */
	public static final String LAST_CHART_IMAGE_TYPE = "LAST_IMAGETYPE_USED_KEY";		//$NON-NLS-1$
}
