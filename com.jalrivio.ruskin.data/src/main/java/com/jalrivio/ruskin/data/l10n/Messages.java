/*
 * Holds the user-facing strings as public static fields, which the Eclipse NLS mechanism fills
 * from a properties bundle when the class first loads. Code reads a message by referring to the
 * field directly, e.g. Messages.LoadFileAction_DIALOG_TEXT, so no lookup by key is needed at the
 * call site. Each field's name is its key in the bundle, and related fields share a common prefix.
 */
package com.jalrivio.ruskin.data.l10n;

import org.eclipse.osgi.util.NLS;

/**
 * Silences Eclipse warnings about string literals that are not externalized, such as the bundle
 * name below.
 */
@SuppressWarnings("nls")
public class Messages extends NLS {

	/**
	 * Base name of the properties bundle. NLS resolves it to messages.properties in this package,
	 * plus locale-specific variants such as messages_fr.properties when they are present.
	 */
	private static final String BUNDLE_NAME = "com.jalrivio.ruskin.data.l10n.messages";

	/**
	 * Each field must stay public, static and non-final so NLS can assign it by reflection. Its
	 * name must match a key in the bundle letter for letter; renaming a field without renaming its
	 * key leaves it without its text.
	 */
	public static String DerivedChannelsPreferencePage_ATMOSPHERIC_PRESSURE_LABEL;
	public static String DerivedChannelsPreferencePage_CALCULATE_DO_AND_DENSITY_GROUP_LABEL;
	public static String DerivedChannelsPreferencePage_CALCULATE_SALINITY_AND_COND_LABEL;
	public static String DerivedChannelsPreferencePage_CALCULATE_SOS_CHECK_BOX_LABEL;
    public static String DerivedChannelsPreferencePage_CONDUCTIVITY_CORRECTION_GROUP_NAME;
    public static String DerivedChannelsPreferencePage_CONDUCTIVITY_GROUP_NAME;
    public static String DerivedChannelsPreferencePage_CONDUCTIVITY_SALINITY_TAB;
	public static String DerivedChannelsPreferencePage_DEGREES_UNITS;
	public static String DerivedChannelsPreferencePage_DENSITY_ANOMALY_GROUP_NAME;
	public static String DerivedChannelsPreferencePage_DENSITY_ANOMOLY_HELP;
	public static String DerivedChannelsPreferencePage_DENSITY_ANOMOLY_LABEL_AND_UNITS;
	public static String DerivedChannelsPreferencePage_DENSITY_ANOMOLY_LOGGER_TYPE;
	public static String DerivedChannelsPreferencePage_DENSITY_LABEL;
	public static String DerivedChannelsPreferencePage_DEPTH_GROUP_NAME;
	public static String DerivedChannelsPreferencePage_DEPTH_TAB;
	public static String DerivedChannelsPreferencePage_DISOLVED_O2_CALCULATION_GROUP;
	public static String DerivedChannelsPreferencePage_DISOLVED_O2_CHECK_BOX_LABEL;
	public static String DerivedChannelsPreferencePage_DISSOLVED_O2_TAB;
	public static String DerivedChannelsPreferencePage_ENABLE_AND_CONFIGURE_TITLE;
    public static String DerivedChannelsPreferencePage_ENABLE_DEPTH_CHANNEL_CHECK_BOX;
	public static String DerivedChannelsPreferencePage_HYDROSTATIC_PRESSURE_LABEL;
	public static String DerivedChannelsPreferencePage_HYDROSTATIC_PRESSURE_TO_BE_USED_LABEL;
	public static String DerivedChannelsPreferencePage_LATTITUDE_LABEL;
	public static String DerivedChannelsPreferencePage_MINUTES_UNITS;
	public static String DerivedChannelsPreferencePage_NO_SENSOR_GROUP_LABEL;
    public static String DerivedChannelsPreferencePage_NO_SENSOR_TAB;
    public static String DerivedChannelsPreferencePage_OPTODE_CALCULATE_CONCENTRATION_CHECK_BOX;
    public static String DerivedChannelsPreferencePage_OPTODE_GARCIA_GORDON_CALCULATION_CHECK_BOX_LABEL;
	public static String DerivedChannelsPreferencePage_OPTODE_GROUP_NAME;
    public static String DerivedChannelsPreferencePage_OPTODE_UNITS_CHOICE_LABEL;
    public static String DerivedChannelsPreferencePage_OPTODE_UNITS_OPTION1;
    public static String DerivedChannelsPreferencePage_OPTODE_UNITS_OPTION2;
    public static String DerivedChannelsPreferencePage_OXYGUARD_GROUP_NAME;
	public static String DerivedChannelsPreferencePage_SALINITY_CHECK_BOX_LABEL;
    public static String DerivedChannelsPreferencePage_SALINITY_GROUP_NAME;
    public static String DerivedChannelsPreferencePage_SALINITY_LOGGER_TYPE;
    public static String DerivedChannelsPreferencePage_SALINITY_TO_BE_USED_LABEL;
	public static String DerivedChannelsPreferencePage_SEAWATTER_CALCULATION_RADIO_BUTTON;
	public static String DerivedChannelsPreferencePage_SIMPLIFIED_CALCULATION_RADIO_BUTTON;
	public static String DerivedChannelsPreferencePage_SPECIFIC_CONDUCTIVITY_CHECK_BOX_LABEL;
    public static String DerivedChannelsPreferencePage_SPECIFIC_CONDUCTIVITY_GROUP_NAME;
    public static String DerivedChannelsPreferencePage_SPECIFIC_CONDUCTIVITY_LOGGER_TYPE;
	public static String DerivedChannelsPreferencePage_SPEED_OF_SOUND_GROUP_NAME;
	public static String DerivedChannelsPreferencePage_SPEED_OF_SOUND_LOGGER_TYPE;
	public static String DerivedChannelsPreferencePage_SPEED_OF_SOUND_OPTION1;
	public static String DerivedChannelsPreferencePage_SPEED_OF_SOUND_OPTION2;
	public static String DerivedChannelsPreferencePage_SPEED_OF_SOUND_OPTION3;
	public static String DerivedChannelsPreferencePage_TEMPERATURE_TO_BE_USED_LABEL;
    public static String DerivedChannelsPreferencePage_USE_CONDUCTIVITY_CORRECTION_CHECK_BOX;
    public static String DerivedChannelsPreferencePage_USE_DEFAULT_BUTTON;
	public static String DerivedChannelsPreferencePage_WEISS_CALCULATION_CHECK_BOX_LABEL;
    public static String DerivedChannelsPreferencePage_WEISS_UNITS_CHOICE_LABEL;
    public static String DerivedChannelsPreferencePage_WEISS_UNITS_OPTION1;
    public static String DerivedChannelsPreferencePage_WEISS_UNITS_OPTION2;
    public static String DerivedChannelsPreferencePage_WEISS_UNITS_OPTION3;

    /**
     * Each numbered PART is its own bundle entry, so a caller that shows the whole text must join
     * the parts itself.
     */
    public static String ExcelFileDataWriter_LIMITEXCEEDED_MSG_TITLE;
	public static String ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART1;
	public static String ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART2;
	public static String ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART3;
	public static String ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART4;

	/**
	 * Labels under the RBRFileTypeID prefix; as with every field here, the text comes only from
	 * the bundle, never from Java code.
	 */
	public static String RBRFileTypeID_EXCEL;
	public static String RBRFileTypeID_MATLAB;
	public static String RBRFileTypeID_RTEXT_RAW;
	public static String RBRFileTypeID_RTEXT_EU;
	public static String RBRFileTypeID_RTEXT_PBURST;
	public static String RBRFileTypeID_TWRWAVE;
	public static String RBRFileTypeID_TWRTIDE;
	public static String RBRFileTypeID_ODV;
	
	public static String MS310PreferencePage_DESCRIPTION;
	public static String MS310PreferencePage_AVERAGE_LABEL;
	public static String MS310PreferencePage_THRESHOLD_LABEL;
	public static String MS310PreferencePage_GRAPHLIMIT_LABEL;
	public static String MS310PreferencePage_SAMPLE_STORE_AUTO;
	public static String MS310PreferencePage_SAMPLE_STORE_AUTO_INTERVAL;

	public static String LoadFileAction_DIALOG_TEXT;
	public static String LoadFileAction_DIALOG_ERROR_TITLE;
	public static String LoadFileAction_DIALOG_ERROR_MSG;
	public static String LoadFileAction_OUT_OF_MEMORY_ERROR_MSG;
	public static String LoadFileAction_CLOSE_FILES_ERROR_MSG;
    public static String LoadFileAction_OSX_NETWORK_RSK_OPEN_ERROR_TITLE;
    public static String LoadFileAction_OSX_NETWORK_RSK_OPEN_ERROR;

    /**
     * Same split pattern as the PART fields above: three separate entries plus a title.
     */
    public static String RTextFileWriter_FW_VERSION_WARNING_PART1;
    public static String RTextFileWriter_FW_VERSION_WARNING_PART2;
    public static String RTextFileWriter_FW_VERSION_WARNING_PART3;
    public static String RTextFileWriter_WARNING_TITLE;

    /**
     * Belongs to the DerivedChannelsPreferencePage group even though it is declared apart from it;
     * field order has no effect on loading.
     */
    public static String DerivedChannelsPreferencePage_RINKO_GROUP_NAME;
    
    /**
     * Loaded like every other field, by its exact name as the bundle key.
     */
    public static String FileUtilities_DIRECTORY_DIALOG_MSG;

	static {
		// Runs when Messages is first initialized, so every field is filled before any code can
		// read it. Fields without a matching key are not left null; NLS sets them to placeholder
		// text.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private constructor, because the class only serves its static fields and is never
	 * instantiated.
	 */
	private Messages() {
	}
}
