/*
 * Supplies the plug-in's user-visible text as public static String fields that Eclipse NLS fills
 * from the messages properties bundle the first time the class is initialized. Each field's name
 * is also its key. The static initializer passes BUNDLE_NAME and this class to
 * NLS.initializeMessages, which loads the bundle for the default locale and writes each value into
 * the field whose name matches exactly. Other UI classes read the fields directly, so they all
 * share one copy of each string per class loader. Loading happens once, so the text follows
 * whatever locale was in effect at that moment.
 */
package com.jalrivio.ruskin.ui.l10n;

import org.eclipse.osgi.util.NLS;

/**
 * Holds only static state: the constructor is private and there are no instance fields, so callers
 * always write Messages.SOME_KEY. NLS matches properties keys against this class's declared fields
 * by reflection and only assigns fields that are public, static and non-final. Every key field
 * must therefore keep exactly those modifiers, or it will never receive bundle text.
 */
public class Messages extends NLS {

	/**
	 * Base name of the bundle, resolved through the class loader as
	 * com/jalrivio/ruskin/ui/l10n/messages.properties plus locale variants. For a default locale
	 * of fr_CA, NLS looks for messages_fr_CA.properties, then messages_fr.properties, then
	 * messages.properties, and a key in the more specific file wins. The marker at the end of the
	 * line tells the Eclipse externalized-strings check not to flag this literal.
	 */
	private static final String BUNDLE_NAME = "com.jalrivio.ruskin.ui.l10n.messages"; //$NON-NLS-1$

	/**
	 * The key for each field is its full name, prefix and underscores included, so this field is
	 * filled from the entry whose key is
	 * AbstractLoggerModel_CHECK_SCHEDULE_ALTITUDE_HIGHER_THAN_WATER in messages.properties or a
	 * locale variant. The spelling must match character for character in both places, and the
	 * match is case-sensitive.
	 */
	public static String AbstractLoggerModel_CHECK_SCHEDULE_ALTITUDE_HIGHER_THAN_WATER;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_AVAILABLE_BATTERY;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_AVAILABLE_MEMORY;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_AVERAGING_MAX;
	/**
	 * Declaration order has no effect on loading, because NLS matches by name only. New entries
	 * can go anywhere in this list, and the order of lines in the properties file is independent
	 * of the order here.
	 */
	public static String AbstractLoggerModel_CHECK_SCHEDULE_AVERAGING_MUST_BE_LESS_THAN_SAMPLING;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_AVERAGING_MUST_BE_GREATER_THAN_ZERO;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_CLOCKS_NOT_SYNCED;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_CURRENT_AFTER_END;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_INSTRUMENT_HEIGHT_LARGER_THAN_ZERO;
	/**
	 * Digits in a field name are just part of the key and mean nothing to NLS. The whole name must
	 * appear unchanged as the key on the left of the properties entry.
	 */
	public static String AbstractLoggerModel_CHECK_SCHEDULE_MAX_HYSTERESIS_65535_DUE_TO_SAMPING;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_MAX_HYSTERESIS_IS;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_MAX_HYSTERESIS_IS_65532_DUE_TO_6HZ;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_MIN_SAMPLING_PERIOD;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_MINIMUM_SAMPLIING_DUE_TO_BURST;
	/**
	 * Mixed case inside a name such as _Wave_ must be kept as is, because keys are case-sensitive.
	 * A properties key spelled WAVE in upper case would not reach this field, which would then
	 * hold NLS's missing-message text instead of a translation.
	 */
	public static String AbstractLoggerModel_CHECK_SCHEDULE_MINIMUM_Wave_SAMPLIING_DUE_TO_BURST;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_SAMPLING_PERIOD_TOO_LARGE;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_SELECT_VALID_BURST_LENGTH;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_START_AFTER_END;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_START_EQUALS_END;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_THRESHOLD_IN_RANGE;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_THRESHOLDING_INTERVAL_LARGER_THAN_ZERO;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_THRESHOLDING_VALUE_REQUIRED;
	/**
	 * The values are plain text as read from the bundle, and this class neither formats nor checks
	 * them. Any argument substitution into a message is left to the code that reads the field.
	 */
	public static String AbstractLoggerModel_CHECK_SCHEDULE_VALID;
	/**
	 * Each field starts as null and is assigned while the static block below runs. Outside code
	 * cannot observe that null, because reading any field first triggers class initialization,
	 * which finishes before the read returns.
	 */
	public static String AbstractLoggerModel_CHECK_SCHEDULE_VALID_NO_ESTIMATES;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_WAVE_SAMLPING_LARGER_THAN_ZERO;
	public static String AbstractLoggerModel_CHECK_SCHEDULE_WILL_REQUIRE;
	/**
	 * Fields prefixed ClientL2Model_ and ClienL2Model_ are unrelated keys as far as NLS is
	 * concerned, since prefixes group entries by convention only. A caller must use the exact
	 * prefix that is declared.
	 */
	public static String ClientL2Model_CHECK_SCHEDULE_MAX_SAMPLING_RATE;
	/**
	 * Renaming only one side, either the field or its properties key, breaks the pairing. The
	 * field then holds NLS's missing-message text, which names the field and the bundle, and the
	 * orphaned key in the file is simply not used.
	 */
	public static String ClienL2Model_TIDE_SAMPLING_SHORTER_THAN_AVG_DURATION;
	public static String ClienL2Model_TIDE_DURATION_LESS_THAN_AVG_PERIOD;
	public static String ClienL2Model_AVG_SAMPLING_SHORTER_THAN_AVG_DURATION;
	public static String ClienL2Model_AVG_DURATION_LESS_THAN_AVG_PERIOD;
	public static String ClienL2Model_PAROS_NOT_RECOGNIZED;
	public static String ClienL2Model_SAMPLING_SHORTER_THAN_BST_DURATION;
	public static String ClienL2Model_INTERVAL_SHORTER_THAN_BST_DURATION;
	public static String ClienL2Model_MAX_BST_COUNT;
	public static String ClienL2Model_MAX_AVG_DURATION;
	public static String ClienL2Model_BST_SHORTER_THAN_MIN_SAMPLING_DURATION;
	public static String ClienL2Model_TIDE_DURATION_MULTIPLE_OF_AVG_INTERVAL;
	public static String ClienL2Model_AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL;
	/**
	 * Sibling keys here differ only in their first word, and each is a separate field. A locale
	 * file may translate some of them and not others; the untranslated ones fall back to the base
	 * messages.properties entry rather than to missing-message text.
	 */
	public static String ClienL2Model_TIDAL_MEASUREMENT_SPEED_IS_ZERO;
	public static String ClienL2Model_WAVE_MEASUREMENT_SPEED_IS_ZERO;
	public static String ClienL2Model_BURST_MEASUREMENT_SPEED_IS_ZERO;
	public static String ClienL2Model_AVERAGE_MEASUREMENT_SPEED_IS_ZERO;
	/**
	 * The ConfigureSimulatedInstrumentAction_ entries are public and not final, so any class may
	 * read them. Code that assigns to one of these fields changes the text for every later reader
	 * in the same class loader, because nothing reloads the bundle to restore it.
	 */
	public static String ConfigureSimulatedInstrumentAction_CANCEL_BUTTON;
	public static String ConfigureSimulatedInstrumentAction_COND_INDUCTIVE;
	public static String ConfigureSimulatedInstrumentAction_CONFIGURE_INSTRUMENT_TITLE;
	/**
	 * A field whose prefix differs from its neighbours, like this one, is loaded the same way as
	 * the rest. Grouping in the source is for readers only, so moving this line elsewhere in the
	 * list changes nothing at run time.
	 */
	public static String SimulateInstrumentDialog_TITLE;
	public static String ConfigureSimulatedInstrumentAction_DATA_STORAGE;
	public static String ConfigureSimulatedInstrumentAction_DISOLVEDO2_OPTODE;
	public static String ConfigureSimulatedInstrumentAction_DISOLVEDO2_OXYGUARD;
	public static String ConfigureSimulatedInstrumentAction_DISOLVEDO2_RINKO;
	public static String ConfigureSimulatedInstrumentAction_ENG_UNITS;
	public static String ConfigureSimulatedInstrumentAction_EXTERNAL_POWER;
	public static String ConfigureSimulatedInstrumentAction_EXTERNAL_DATA;
	public static String ConfigureSimulatedInstrumentAction_FLUORO_CHLORO_AUTORANGING;
	public static String ConfigureSimulatedInstrumentAction_FLUORO_CHLOROPHYLL;
	public static String ConfigureSimulatedInstrumentAction_FLUORO_RHODA_AUTORANGING;
	public static String ConfigureSimulatedInstrumentAction_FLUORO_RHODAMINE;
	public static String ConfigureSimulatedInstrumentAction_FLUORO_UV;
	public static String ConfigureSimulatedInstrumentAction_FLUORO_UV_AUTORANGING;
	public static String ConfigureSimulatedInstrumentAction_KEEP_AWAKE;
	public static String ConfigureSimulatedInstrumentAction_LOGGER_CHANNELS;
	public static String ConfigureSimulatedInstrumentAction_LOGGER_TYPE;
	public static String ConfigureSimulatedInstrumentAction_OPTIONS;
	public static String ConfigureSimulatedInstrumentAction_PAR_BIOSPHERICAL;
	public static String ConfigureSimulatedInstrumentAction_PAR_LICOR;
	public static String ConfigureSimulatedInstrumentAction_PH;
	public static String ConfigureSimulatedInstrumentAction_PRESS_GENERIC;
	public static String ConfigureSimulatedInstrumentAction_PRESS_PARO;
	public static String ConfigureSimulatedInstrumentAction_SAMPLING_LED;
	public static String ConfigureSimulatedInstrumentAction_SELECT_ONE_CHANNEL_MSG;
	public static String SimulatedInstrumentDialog_MAX24;
	public static String ConfigureSimulatedInstrumentAction_SIMULATE_BUTTON;
	public static String ConfigureSimulatedInstrumentAction_SIMULATE_INSTRUMENT_MENU_ITEM;
	public static String ConfigureSimulatedInstrumentAction_STREAMING;
	public static String ConfigureSimulatedInstrumentAction_TEMP;
	public static String ConfigureSimulatedInstrumentAction_TRANSMISSOMETER;
	public static String ConfigureSimulatedInstrumentAction_TURB_AUTORANGING;
	public static String ConfigureSimulatedInstrumentAction_TURBIDITY;
	/**
	 * Paired label and tool-tip keys are independent. If a properties file has only one of the
	 * two, the other field still gets missing-message text, so both entries must be added
	 * together.
	 */
	public static String DatasetGroupNode_DATASETS;
	public static String DatasetGroupNode_DATASETS_TOOL_TIP;
	/**
	 * Adding a key takes two edits that must agree: a new public static String field here and a
	 * KEY=value line in messages.properties. Locale files may leave the key out, since lookup
	 * falls back along the locale chain to the base file.
	 */
	public static String DatasetOverviewPropertyPage_SAMPLING_RATE;
	public static String DatasetOverviewPropertyPage_CHANNELS_SECTION;
	public static String DatasetOverviewPropertyPage_END_TIME;
	public static String DatasetOverviewPropertyPage_FIRMWARE_VERSION;
	public static String DatasetOverviewPropertyPage_GENERAL_SECTION;
	public static String DatasetOverviewPropertyPage_INSTRUMENT;
	public static String DatasetOverviewPropertyPage_NUM_OF_SAMPLES;
	public static String DatasetOverviewPropertyPage_SAMPLING_PERIOD;
	public static String DatasetOverviewPropertyPage_SCHEDULE_SECTION;
	public static String DatasetOverviewPropertyPage_START_TIME;
	public static String DatasetOverviewPropertyPage_COMMENT;
	public static String DatasetOverviewPropertyPage_FILELOCATION;
	/**
	 * This name has no underscore between the prefix and the rest. NLS does not split names, so
	 * the key is simply the whole identifier, DatasetOverviewPropertyPageSAVE_COMMENT_BUTTON_TEXT.
	 */
	public static String DatasetOverviewPropertyPageSAVE_COMMENT_BUTTON_TEXT;
	public static String DatasetOverviewPropertyPageSAVE_COMMENT_USER_NOTIFICATION;
	/**
	 * Java rejects two fields with the same name, so each key binds to at most one field.
	 * Near-identical texts therefore need distinct names, as the RSKDatasetOverviewPage_ and
	 * DatasetOverviewPropertyPage_ prefixes show.
	 */
	public static String RSKDatasetOverviewPage_DATASET_GROUP_LABEL;
	public static String RSKDatasetOverviewPage_NUM_OF_EVENTS_LABEL;
	public static String RSKDatasetOverviewPage_NUM_OF_ERRORS_LABEL;
	public static String RSKDatasetOverviewPage_LOGGER_GROUP_LABEL;
	public static String RSKDatasetOverviewPage_MODEL_LABEL;
	public static String RSKDatasetOverviewPage_SERIAL_LABEL;
	public static String RSKDatasetOverviewPage_FIRMWARE_LABEL;
	public static String RSKDatasetOverviewPage_SCHEDULE_GROUP_LABEL;
	public static String RSKDatasetOverviewPage_CHUNK_SCHEDULE_GROUP_LABEL;
	public static String RSKDatasetOverviewPage_PERIOD_LABEL;
	public static String RSKDatasetOverviewPage_AVERAGING_GROUP_LABEL;
	public static String RSKDatasetOverviewPage_AVERAGING_DURATION_LABEL;
	public static String RSKDatasetOverviewPage_AVERAGING_INTERVAL_LABEL;
	public static String RSKDatasetOverviewPage_AVERAGING_RATE_LABEL;
	public static String RSKDatasetOverviewPage_BURSTING_GROUP_LABEL;
	public static String RSKDatasetOverviewPage_BURSTING_COUNT_LABEL;
	public static String RSKDatasetOverviewPage_BURSTING_INTERVAL_LABEL;
	public static String RSKDatasetOverviewPage_BURSTING_RATE_LABEL;
	/**
	 * This block mixes names with and without an underscore after the prefix. Both forms are valid
	 * keys, because NLS matches the whole identifier and places no rule on its shape.
	 */
	public static String DatasetParametersPropertyPageDEPTH_GROUP;
	public static String DatasetParametersPropertyPageATMOSPHERIC_PRESSURE;
	public static String DatasetParametersPropertyPageWATER_DENSITY;
	public static String DatasetParametersPropertyPageLATTITUDE;
	public static String DatasetParametersPropertyPageCONDUCTIVITY_GROUP;
	public static String DatasetParametersPropertyPageCOND_CORR_COEFFS;
	public static String DatasetParametersPropertyPageSOS_EQUATION;
	public static String DatasetParametersPropertyPage_DENSITY_ANOMOLY;
	public static String DatasetParametersPropertyPage_SPECIFIC_CONDUCTIVITY;
	public static String DatasetParametersPropertyPage_SALINITY;
	public static String DatasetParametersPropertyPage_DISOLVEDO2_GROUP;
	public static String DatasetParametersPropertyPage_DISOLVEDO2_OXYGURARDCALCULATION;
	public static String DatasetParametersPropertyPage_DISOLVEDO2_OXYGURARDUNITS;
	public static String DatasetParametersPropertyPage_DISOLVEDO2_OPTODECALCULATION;
	public static String DatasetParametersPropertyPage_DISOLVEDO2_OPTODEUNITS;
	public static String DatasetParametersPropertyPage_NOSENSOR_GROUP;
	public static String DatasetParametersPropertyPage_DEFAULT_SALINITY;
	public static String DatasetParametersPropertyPage_DEFAULT_HYDROSTATICPRESSURE;
	public static String DatasetParametersPropertyPage_DEFAULT_TEMPERATURE;
	public static String DatasetOverviewPropertyPage_WAVE_BURST_LENGTH;
	public static String DatasetOverviewPropertyPage_NUM_OF_BURSTS;
	public static String DatasetOverviewPropertyPage_WAVE_BURST_RATE;
	public static String DatasetOverviewPropertyPage_WAVE_BURST_SAMPLING_PERIOD;
	public static String DatasetOverviewPropertyPage_AVERAGING_PERIOD;
	public static String DatasetOverviewPropertyPage_WARNING_MESSAGE;
	/**
	 * The prefix on this line is spelled differently from the DebugPreferencePage_ lines after it.
	 * Each key is matched exactly, so references to this string must use the spelling declared
	 * here.
	 */
	public static String DebugPreferecePage_Title;
	public static String DebugPreferencePage_CLIENT_DEBUG_LEVEL_HEADING;
	public static String DebugPreferencePage_DEBUG;
	public static String DebugPreferencePage_DOWNLOAD_RETRIEVES_8MB;
	public static String DebugPreferencePage_ERROR;
	public static String DebugPreferencePage_FATAL;
	public static String DebugPreferencePage_INFO;
	public static String DebugPreferencePage_SERVER_DEBUG_LEVEL_HEADING;
	public static String DebugPreferencePage_TRACE;
	public static String DebugPreferencePage_WARN;
	/**
	 * DisplayDuoManulAction has no underscore at all and is still an ordinary key. NLS requires
	 * nothing of a name beyond matching the properties key.
	 */
	public static String DisplayPDFAction_PDF_DOCUMENTATION;
	public static String DisplayDuoManulAction;
	public static String MS310PDFAction_LABEL;
	/**
	 * These strings are fixed once the class has initialized, so a language choice made after that
	 * point does not change them during the current run. The bundle is read again only when a new
	 * class loader initializes the class.
	 */
	public static String GeneralPreferencePage_DATA_FILE_DIRECTORY;
	public static String GeneralPreferencePage_LOG_FILE_DIRECTORY;
	public static String GeneralPreferencePage_GROUP_File_Location;
	public static String GeneralPreferencePage_GROUP_Instrument;
	public static String GeneralPreferencePage_GROUP_LANGUAGE;
	public static String GeneralPreferencePage_ENGLISH;
	public static String GeneralPreferencePage_FRENCH;
	public static String GeneralPreferencePage_SPANISH;
	public static String GeneralPreferencePage_CHINESE;
	public static String GeneralPreferencePage_RESTART_REQUIRED;
	public static String GeneralPreferencePage_GROUP_DOWNLOAD;
	public static String GeneralPreferencePage_ENABLE_DOWNLOAD_SCHEDULE;
	public static String GeneralPreferencePage_ENABLE_FULL_CONFIGURATION_UI;
	public static String GeneralPreferencePage_GROUP_CONFIGURATION_UI;
	/**
	 * The JVM guards class initialization, so when several threads touch Messages at once, one
	 * runs the static initializer and the others wait. None of them can see these fields before
	 * NLS has assigned them.
	 */
	public static String InstrumentCalibrationPage_CAL_COEFFS_MUST_BE_NUMERIC;
	public static String InstrumentCalibrationPage_CALIBRATION;
	public static String InstrumentCalibrationPage_CALIBRATION_HISTORY_LABEL;
	public static String InstrumentCalibrationPage_CLIPBOARD_CONTENTS_NOT_VALID;
	public static String InstrumentCalibrationPage_CLIPBOARD_ROWS;
	public static String InstrumentCalibrationPage_COLUMN_NUMBER;
	public static String InstrumentCalibrationPage_COLUMNS;
	public static String InstrumentCalibrationPage_COPY_CAL_TABLE;
	public static String InstrumentCalibrationPage_COPY_FROM_SELECTED_ROW;
	public static String InstrumentCalibrationPage_NON_NUMERIC_INPUT;
	public static String InstrumentCalibrationPage_OF_ROW_NUMBER;
	public static String InstrumentCalibrationPage_OK_BUTTON;
	public static String InstrumentCalibrationPage_PASTE_CAL_TABLE;
	public static String InstrumentCalibrationPage_PASTE_COULD_NOT_COMPLETE;
	public static String InstrumentCalibrationPage_PASTE_TO_SELECTED_ROW;
	public static String InstrumentCalibrationPage_REQUIRES;
	public static String InstrumentCalibrationPage_REVERT_CALIBRATION;
	public static String InstrumentCalibrationPage_ROW_NUMBER;
	public static String InstrumentCalibrationPage_ROW_SELECTION;
	public static String InstrumentCalibrationPage_ROWS;
	public static String InstrumentCalibrationPage_STORE_CALIBRATION;
	public static String InstrumentCalibrationPage_UNABLE_TO_RETRIEVE_WHILE_DOWNLOADING;
	public static String InstrumentCalibrationPage_WAIT_FOR_RETRIEVAL_OF_CAL_HISTORY;
	public static String InstrumentCalibrationPage_CALIBRATION_COEFFICIENTS;
	public static String InstrumentCalibrationPage_CALIBRATION_COEFFICIENTS_DEFAULT;
	public static String InstrumentCalibrationPage_CALIBRATION_HISTORY;
	public static String InstrumentCalibrationPage_FAILED_TO_GET_CALIBRATION_HISTORY;
	public static String InstrumentCalibrationPage_UPDATE_CALIBRATION_HISTORY;
	public static String InstrumentCalibrationPage_RETRIEVE_ALL_CALIBRATION_ENTRY_LABEL;
	public static String InstrumentCalibrationPage_RETRIEVE_ALL_CALIBRATION_ENTRY_BUTTON;
	public static String InstrumentCalibrationPage_STORE_CALIBRATION_FEEDBACK;
	public static String InstrumentCalibrationPage_SENSOR_REQUIRES_CALIBRATION_WARNING;
	public static String InstrumentCalibrationPage_SENSOR_REQUIRES_CALIBRATION_WARNING_TOOLTIP;
	public static String InstrumentCalibrationPage_SENSOR_CALIBRATION_INFO_TOOLTIP;
	public static String InstrumentCalibrationPage_SENSOR_CALIBRATION_OK_TOOLTIP;
	public static String InstrumentCalibrationPage_REQUEST_FOR_QUOTE_LABEL;
	public static String InstrumentCalibrationPage_CURRENT_CALIBRATION_TAB_LABEL;
	public static String InstrumentCalibrationPage_HISTORICAL_CALIBRATION_TAB_LABEL;
	public static String InstrumentCalibrationPage_COPY_FROM_SELECTED_EPISODE;
	public static String InstrumentCalibrationPage_CHECK_CALIBRATION_EXPIRY_BUTTON_LABEL;

	/**
	 * Blank lines in this list only group entries for readers, and NLS ignores layout. The same
	 * holds for blank lines and lines starting with # or ! in the properties file, which
	 * Properties.load skips.
	 */
	public static String InstrumentWavesTab_TAB_TITLE;
	public static String InstrumentAdvancedConfigurationTab_TAB_TITLE;
	public static String L2SamplingTab_TAB_TITLE;
	public static String InstrumentBasicConfigurationTab_TAB_TITLE;
	/**
	 * Names ending in TOOL_TIP and names ending in TOOLTIP both appear in this file and are
	 * distinct keys. A caller must use the exact form declared for the string it wants.
	 */
	public static String L2AdvancedConfigurationTab_BURSTING_INTERVAL;
	public static String L2AdvancedConfigurationTab_ENABLE_BURSTING;
	public static String L2AdvancedConfigurationTab_ENABLE_BURSTING_TOOL_TIP;
	public static String L2AdvancedConfigurationTab_BURSTING_COMP_TOOLTIP;
	public static String L2AdvancedConfigurationTab_AVERAGING_GROUP_LABEL;
	public static String L2AdvancedConfigurationTab_BURSTING_GROUP_LABEL;
	public static String L2AdvancedConfigurationTab_BURSTING_PERIOD_LABEL;
	public static String L2AdvancedConfigurationTab_BURSTING_RATE_LABEL;
	public static String L2AdvancedConfigurationTab_BURST_COUNT_LABEL;
	public static String L2AdvancedConfigurationTab_SUB_SECOND_RATE_TOOLTIP;
	public static String L2AdvancedConfigurationTab_MANLY_AVG_INTERVAL_TOOLTIP;
	/**
	 * The parallel TAB_LABEL and RADIO_LABEL keys are separate entries. Sharing one text between
	 * them means pointing both call sites at one field, because a properties file cannot alias one
	 * key to another.
	 */
	public static String L2ScheduleTab_INTERMITTENT_SAMPLING_TAB_LABEL;
	public static String L2ScheduleTab_AVERAGE_SAMPLING_TAB_LABEL;
	public static String L2ScheduleTab_BURST_SAMPLING_TAB_LABEL;
	public static String L2ScheduleTab_CONTINUOUS_SAMPLING_TAB_LABEL;
	public static String L2ScheduleTab_TIDE_SAMPLING_TAB_LABEL;
	public static String L2ScheduleTab_WAVE_SAMPLING_TAB_LABEL;
	public static String L2ScheduleTab_INTERMITTENT_SAMPLING_RADIO_LABEL;
	public static String L2ScheduleTab_CONTINUOUS_SAMPLING_RADIO_LABEL;
	public static String L2ScheduleTab_AVERAGE_SAMPLING_RADIO_LABEL;
	public static String L2ScheduleTab_BURST_SAMPLING_RADIO_LABEL;
	public static String L2ScheduleTab_TIDE_SAMPLING_RADIO_LABEL;
	public static String L2ScheduleTab_WAVE_SAMPLING_RADIO_LABEL;
	public static String L2ScheduleTab_MEASUREMENT_SPEED_TAB_LABEL;

	/**
	 * Static initializers and field initializers run in source order. A field declared after the
	 * static block with its own initializer would be reset by that initializer after NLS had
	 * loaded it, so new fields belong above the block, as all of these are.
	 */
	public static String InstrumentConfigurePage_AVERAGING_DURATION_LABEL;
	public static String InstrumentConfigurePage_AVERAGING_PERIOD_LABEL;
	public static String InstrumentConfigurePage_AVERAGING_RATE_LABEL;
	public static String InstrumentConfigurePage_BAUD_RATE_COMBO_TOOL_TIP;
	public static String InstrumentConfigurePage_BAUD_RATE_LABEL;
	public static String InstrumentConfigurePage_BAUD_RATE_LABEL_TOOL_TIP;
	public static String InstrumentConfigurePage_CONFIGURATION;
	public static String InstrumentConfigurePage_ENABLE_6HZ;
	public static String InstrumentConfigurePage_ENABLE_6HZ_TOOL_TIP;
	public static String InstrumentConfigurePage_ENABLE_AVERAGING;
	public static String InstrumentConfigurePage_ENABLE_AVERAGING_TOOL_TIP;
	public static String InstrumentConfigurePage_ENABLE_DATA_STORAGE;
	public static String InstrumentConfigurePage_ENABLE_DATA_STORAGE_TOOL_TIP;
	public static String InstrumentConfigurePage_ENABLE_ENG_UNITS;
	public static String InstrumentConfigurePage_ENABLE_ENG_UNITS_TOOL_TIP;
	public static String InstrumentConfigurePage_ENABLE_HYSTERESIS;
	public static String InstrumentConfigurePage_ENABLE_HYSTERESIS_TOOL_TIP;
	public static String InstrumentConfigurePage_ENABLE_LED;
	public static String InstrumentConfigurePage_ENABLE_LED_TOOL_TIP;
	public static String InstrumentConfigurePage_ENABLE_LOGONPOWERUP;
	public static String InstrumentConfigurePage_ENABLE_LOGONPOWERUP_TOOL_TIP;
	public static String InstrumentConfigurePage_ENABLE_STREAMING_DATA;
	public static String InstrumentConfigurePage_ENABLE_STREAMING_DATA_TOOL_TIP;
	public static String InstrumentConfigurePage_ENABLE_STREAMING_USB_DATA_TOOL_TIP;
	public static String InstrumentConfigurePage_ENABLE_THRESHOLDING;
	public static String InstrumentConfigurePage_ENABLE_THRESHOLDING_TOOL_TIP;
	public static String InstrumentConfigurePage_REVERT_BUTTON;
	public static String InstrumentConfigurePage_THRESHOLDING_CHECK_INTERVAL;
	public static String InstrumentConfigurePage_THRESHOLDING_COMP_TOOLTIP;
	public static String InstrumentConfigurePage_AVERAGING_COMP_TOOLTIP;
	public static String InstrumentConfigurePage_HYSTERESIS_COMP_TOOLTIP;
	public static String InstrumentConfigurePage_PROFILING_COMP_TOOLTIP;
	public static String InstrumentConfigurePage_AUTORANGING_COMP_TOOLTIP;
	/**
	 * If no file of the bundle can be found, no key matches. Every field then gets NLS's
	 * missing-message text naming the field and the bundle, not null.
	 */
	public static String InstrumentDownloadPage_CANCEL_DOWNLOAD;
	public static String InstrumentDownloadPage_COMMENT_LABEL;
	public static String InstrumentDownloadPage_DOWNLOAD;
	public static String InstrumentDownloadPage_DOWNLOAD_PROGRESS;
	public static String InstrumentDownloadPage_DOWNLOAD_TIME_REMAINING;
	public static String InstrumentDownloadPage_INSTRUMENT_NOT_CALIBRATED;
	public static String InstrumentDownloadPage_MEMORY_CAPACITY;
	public static String InstrumentDownloadPage_MEMORY_CONSUMED;
	public static String InstrumentDownloadPage_MEMORY_EMPTY;
	public static String InstrumentDownloadPage_PROFILING_PAUSED;
	public static String InstrumentDownloadPage_SLOW_CONNECTION;
	public static String InstrumentDownloadPage_WARNING;
	public static String InstrumentDownloadPage_APPROXIMATELY;
	public static String InstrumentDownloadPage_COMPLETING_TRANSFER;
	public static String InstrumentDownloadPage_DOWNLOAD_IN_PROGRESS;
	/**
	 * A properties value may span several physical lines when each line ends in a backslash.
	 * Properties.load joins them, so long messages can be wrapped in the file without changing
	 * what the field holds.
	 */
	public static String InstrumentDownloadPage_FILE_ALREADY_EXISTS;
	public static String InstrumentDownloadPage_PROCESSING_DATA;
	public static String InstrumentDownloadPage_READING2;
	public static String InstrumentDownloadPage_REMAINING;
	public static String InstrumentDownloadPage_COMMENT_TOOLTIP;
	public static String InstrumentDownloadPage_CSLOW_CONNECTION_TOOLTIP;
	/**
	 * Because the key is the field name, an IDE rename updates the Java call sites but not the
	 * properties files. Those files must be edited to match, or the renamed field loses its text.
	 */
	public static String InstrumentInformationPage_CONNECTION_SPEED;
	public static String InstrumentInformationPage_CHANNELS;
	public static String InstrumentInformationPage_FIRMWARE_VERSION;
	public static String InstrumentInfomrationPage_INSTRUMENT_HOST;
	public static String InstrumentInformationPage_LOGGER;
	public static String InstrumentInformationPage_LOGGER_NAME;
	public static String InstrumentInformationPage_MANUAL_DISCONNECT;
	public static String InstrumentInformationPage_MANUAL_DISCONNECT_TOOLTIP;
	public static String InstrumentInformationPage_FW_UNSUPPORTED;
	public static String InstrumentInformationPage_SOCKET_OPEN_ERROR_LABEL;
	public static String InstrumentInformationPage_SOCKET_LABEL;
	public static String InstrumentInitialisationPage_INITIALIZE_LABEL;
	public static String InstrumentPreferencePane_KEEP_INSTRUMENT_AWAKE;
	public static String InstrumentPreferencePane_TIMEOUT_LABEL;
	/**
	 * Schedule-page keys here are interleaved with L2ScheduleTab_ entries. NLS handles each field
	 * on its own, so mixing prefixes in one run of declarations has no effect on loading.
	 */
	public static String InstrumentSchedulePage_DISABLED_SCHEDULE_DUE_TO_THRESHOLDING;
	public static String InstrumentSchedulePage_END_OF_LOGGING;
	public static String InstrumentSchedulePage_START_OF_LOGGING;
	public static String L2ScheduleTab_SCHEDULE_TAB_TITLE;
	public static String L2ScheduleTab_SAMPLING_REGIME_LABEL;
	public static String InstrumentSchedulePage_LOGGER_CLOCK_LABEL;
	public static String InstrumentSchedulePage_LOGGER_STATUS_LABEL;
	public static String InstrumentSchedulePage_MAXIMISE_LOGGING_DURATION_BUTTON;
	public static String InstrumentSchedulePage_MAXIMISE_LOGGING_DURATION_TOOL_TIP;
	public static String InstrumentSchedulePage_MAXIMIZE_SAMPLING_SPEED_BUTTON;
	public static String InstrumentSchedulePage_MAXIMIZE_SAMPLING_SPEED_TOOL_TIP;
	public static String InstrumentSchedulePage_MEMORY_IN_USE;
	public static String InstrumentSchedulePage_BATTERY_VOLTAGE;
	public static String InstrumentSchedulePage_NO_DATA_STORAGE;
	public static String InstrumentSchedulePage_REQUIRED_BATTERY;
	public static String InstrumentSchedulePage_REQUIRED_MEMORY;
	public static String InstrumentSchedulePage_REVERT_SETTINGS;
	public static String InstrumentSchedulePage_RS485_CHECK_BOX;
	public static String InstrumentSchedulePage_RS485_TOOL_TIP;
	public static String InstrumentSchedulePage_SAMPLING_PERIOD_LABEL;
	public static String InstrumentSchedulePage_SAMPLING_RATE_LABEL;
	public static String InstrumentSchedulePage_SCHEDULE_TITLE;
	public static String InstrumentSchedulePage_START_IMMEDIATELY_CHECK_BOX;
	public static String InstrumentSchedulePage_START_IMMEDIATELY_TOOL_TIP;
	public static String InstrumentSchedulePage_START_LOGGING;
	/**
	 * An entry written as KEY= with nothing after the separator gives the field an empty string,
	 * not missing-message text, because the key is present in the file.
	 */
	public static String InstrumentSchedulePage_START_STREAMING_ONLY;
	public static String InstrumentSchedulePage_STOP_LOGGING;
	public static String InstrumentSchedulePage_SYNC_CLOCK_BUTTON;
	public static String InstrumentSchedulePage_SYNC_CLOCK_TOOL_TIP;
	public static String InstrumentSchedulePage_TIDE_SAMPLING_PERIOD_MSG;
	public static String InstrumentSchedulePage_UNABLE_TO_ESTIMATE_BATTERY_USAGE;
	public static String InstrumentSchedulePage_UNABLE_TO_ESTIMATE_MEMORY_USAGE;
	public static String InstrumentSchedulePage_UNABLE_TO_ESTIMATE_WHEN_THRESHOLDING;
	public static String InstrumentSchedulePage_UNKNOWN_SCHEDULING_FAULT;
	public static String InstrumentSchedulePage_RETRIEVE_DEPLOYMENT_SCHEDULE;
	public static String InstrumentSchedulePage_RETRIEVE_DEPLOYMENT_SCHEDULE_TOOL_TIP;
	public static String InstrumentSchedulePage_RETRIEVE_DEPLOYMENT_TIMES;
	public static String InstrumentSchedulePage_MEMORY_CANVAS_TOOLTIP;
	public static String InstrumentSchedulePage_BATTERY_CANVAS_TOOLTIP;
	public static String InstrumentSchedulePage_6HZ_PROFILING;
	public static String L2ScheduleTab_MEMORY_CAPACITY;
	public static String L2ScheduleTab_BATTERY_CAPACITY;
	/**
	 * The tool-tip key here comes before its label key. Pairing is by name only, so the order of
	 * the two lines does not matter.
	 */
	public static String LocalInstrumentGroupNode_LOCAL_INSTRUMENTS_TOOL_TIP;
	public static String LocalInstrumentGroupNode_LOCAL_INSTRUMENTS;
	public static String LocalServerPropertyPage_NO_PORTS_AVAILABLE;
	public static String LocalServerPropertyPage_PORT_HEADING;
	public static String LocalServerPropertyPage_SERIAL_PORTS_HEADING;
	public static String LocalServerPropertyPage_STATUS_HEADING;
	public static String LocalServerPropertyPage_RFLATENCY_HEADING;
	public static String LocalServerPropertyPage_RS485_HEADING;
	public static String RemoteInstrumentGroupNode_REMOTE_INSTRUMENTS;
	public static String RemoteInstrumentGroupNode_REMOTE_INSTRUMENTS_TOOL_TIP;
	/**
	 * Deleting a field that is still listed in a properties file is harmless to loading, since the
	 * extra key is not bound to anything. Deleting a key while its field stays leaves
	 * missing-message text wherever that field is shown.
	 */
	public static String PropertiesEditor_DATASET_OVERVIEW;
	public static String PropertiesEditor_DATASET_SOURCE;
	public static String PropertiesEditor_DATASET_PARAMETERS;
	public static String PropertiesEditor_DBC_PROPERTIES_TAB;
	public static String PropertiesEditor_INSTRUMENT_CALIBRATION_TAB;
	public static String PropertiesEditor_INSTRUMENT_STANDARDISATION_TAB;
	public static String PropertiesEditor_INSTRUMENT_CONFIGURATION_TAB;
	public static String PropertiesEditor_INSTRUMENT_DOWNLOAD_TAB;
	public static String PropertiesEditor_INSTRUMENT_INFORMATION_TAB;
	public static String PropertiesEditor_INSTRUMENT_PROPERTIES_TAB;
	public static String PropertiesEditor_INSTRUMENT_SCHEDULE_TAB;
	public static String PropertiesEditor_LOCAL_SERVER_PAGE_TAB;
	public static String PropertiesEditor_LOCAL_SERVER_TAB;
	public static String PropertiesEditor_SELECT_FROM_NAVIGATOR_OR_REFRESH;
	public static String PropertiesEditor_SELECT_SOMETHING_FROM_NAVIGATOR;
	public static String PropertiesEditor_TWR_CONFIGURATION_TAB;
	public static String PropertiesEditor_BURST_OVERVIEW;
	public static String RemoveSimulatedInstrumentAction_REMOVE_MENU_ITEM;
	public static String RequestForCalibrationQuoteDialog_REQUEST_FOR_QUOTE_DEFAULT_SUMMARY;
	public static String RequestForCalibrationQuoteDialog_SENSOR_LIST_LABEL;
	public static String RequestForCalibrationQuoteDialog_ADDITIONAL_INFORMATION_LABEL;
	public static String RequestForCalibrationQuoteDialog_REQUEST_PREVIEW_LABEL;
	public static String RequestForCalibrationQuoteDialog_PREVIEW_INSTRUMENT_INFORMATION;
	public static String RequestForCalibrationQuoteDialog_PREVIEW_MODEL_LABEL;
	public static String RequestForCalibrationQuoteDialog_PREVIEW_SERIAL_LABEL;
	public static String RequestForCalibrationQuoteDialog_PREVIEW_FIRMWARE_LABEL;
	public static String RequestForCalibrationQuoteDialog_PREVIEW_REQUESTED_SENSOR_LIST_LABEL;
	public static String RequestForCalibrationQuoteDialog_PREVIEW_CUSTOMER_INFORMATION_LABEL;
	public static String RequestForCalibrationQuoteDialog_PREVIEW_CUSTOMER_NAME_LABEL;
	public static String RequestForCalibrationQuoteDialog_PREVIEW_CUSTOMER_EMAIL_LABEL;
	public static String RequestForCalibrationQuoteDialog_ERROR_SELECT_MIN_NUM_OF_SENSORS;
	public static String RequestForCalibrationQuoteDialog_SUBMIT_ERROR;
	public static String RequestForCalibrationQuoteDialog_REFER_TO_ISSUE;
	public static String RequestForCalibrationQuoteDialog_REQUEST_RECORDED_AS;
	public static String RequestForCalibrationQuoteDialog_SIM_INSTRUMENTS_CANT_REQUEST_QUOTE;
	public static String SearchForInstrumentsAction_SEARCH_MENU_ITEM;
	public static String SearchForInstrumentsAction_SEARCH_TOOL_TIP;
	public static String ShowReleaseNotesAction_RELEASE_NOTES;
	public static String TWRConfigurationPage_BANDWIDTH_LABEL;
	public static String TWRConfigurationPage_BURST_LENGTH;
	public static String TWRConfigurationPage_BURST_RATE_LABEL;
	public static String TWRConfigurationPage_ENABLE_TIDE_AVERAGING;
	public static String TWRConfigurationPage_ENABLE_TIDE_AVERAGING_TOOL_TIP;
	public static String TWRConfigurationPage_ENABLE_WAVES;
	public static String TWRConfigurationPage_EXPECTED_WATER_DEPTH;
	public static String TWRConfigurationPage_EXPECTED_WATER_DEPTH_TOOL_TIP;
	public static String TWRConfigurationPage_INSTRUMENT_HEIGHT;
	public static String TWRConfigurationPage_INSTRUMENT_HEIGHT_TOOL_TIP;
	public static String TWRConfigurationPage_TIDE_AVERAGING_DURATION;
	public static String TWRConfigurationPage_TIDE_SAMPLING_PERIOD;
	public static String TWRConfigurationPage_WAVE_PERIODS_LABEL;
	public static String TWRConfigurationPage_WAVE_SAMPLING_PERIOD;
	/**
	 * The TWRConfigurePage_ prefix differs from the TWRConfigurationPage_ prefix above it. The two
	 * sets are matched independently, so callers must use the prefix each field was declared with.
	 */
	public static String TWRConfigurePage_MISSING_ALTITUDE_OR_MEANDEPTH;
	public static String TWRConfigurePage_ALTITUDE_LARGERTHAN_MEANDEPTH;
	/**
	 * Keys such as OK_BUTTON, OSX_OK_BUTTON and WINDOWS_OK_BUTTON are all loaded whatever the
	 * operating system. NLS varies text by locale only, so any choice among them is made by the
	 * code that reads them.
	 */
	public static String UserFeedbackAction_ATTACH_ADITIONAL_FILES;
	public static String UserFeedbackAction_ATTACH_BUTTON;
	public static String UserFeedbackAction_ATTACH_LOG_FILES_CHECK_BOX;
	public static String UserFeedbackAction_ATTACHING_FILES;
	public static String UserFeedbackAction_ATTAHCMENTS_LOCATION;
	public static String UserFeedbackAction_BUG_CREATED;
	public static String UserFeedbackAction_CANCEL_BUTTON;
	public static String UserFeedbackAction_COMMENT_ON_RUSKIN_TITLE;
	public static String UserFeedbackAction_COMPLETE;
	public static String UserFeedbackAction_CREATING_ATTACHMENT_PAGE;
	public static String UserFeedbackAction_DEFAULT_DESCRIPTION;
	public static String UserFeedbackAction_DESCRIPTION;
	public static String UserFeedbackAction_EMAIL;
	public static String UserFeedbackAction_EMPLOYEE;
	public static String UserFeedbackAction_FAILED_TO_READ_RESPONSE_FROM_SERVER;
	public static String UserFeedbackAction_FEEDBACK;
	public static String UserFeedbackAction_GENERAL_USER;
	public static String UserFeedbackAction_GENERATING_REPORT;
	public static String UserFeedbackAction_GETTING_ID_FOR_ISSUE;
	public static String UserFeedbackAction_INITIALIZATION_FOR_SERVER;
	public static String UserFeedbackAction_INVALID_USER_OR_PASS;
	public static String UserFeedbackAction_INVALID_PROJECT_OR_PERMS;
	public static String UserFeedbackAction_ISSUE_RECORDED_AS;
	public static String UserFeedbackAction_LOGGING;
	public static String UserFeedbackAction_LOGOUT_STARTING;
	public static String UserFeedbackAction_MANDITORY_EMPLOYEE_TEXT;
	public static String UserFeedbackAction_MANDITORY_SUMMARY;
	public static String UserFeedbackAction_MANDITORY_USER_TEXT;
	public static String UserFeedbackAction_NAME;
	public static String UserFeedbackAction_NO_FILE_ATTACHED;
	public static String UserFeedbackAction_NO_NETWORK_AVAILABLE;
	public static String UserFeedbackAction_OK_BUTTON;
	public static String UserFeedbackAction_OSX_OK_BUTTON;
	public static String UserFeedbackAction_PASSWORD;
	public static String UserFeedbackAction_REFER_TO_ISSUE;
	public static String UserFeedbackAction_REPORT_SUBMITTED;
	public static String UserFeedbackAction_RESPONSES_SENT_VIA_EMAIL;
	public static String UserFeedbackAction_SELECT_FILE;
	public static String UserFeedbackAction_STARTING;
	public static String UserFeedbackAction_STARTING_TO_ATTACH;
	public static String UserFeedbackAction_SUBMIT_BUTTON;
	public static String UserFeedbackAction_SUCCESSFUL;
	public static String UserFeedbackAction_SUMMARY;
	public static String UserFeedbackAction_UNSUCCESSFUL_SUBMIT;
	public static String UserFeedbackAction_USER_NAME;
	public static String UserFeedbackAction_VERIFYING_USER;
	public static String UserFeedbackAction_WINDOWS_OK_BUTTON;
	public static String UserFeedbackDialog_TITLE;
	public static String UserFeedbackDialog_TYPE_LABEL;
	public static String UserFeedbackDialog_SUPPORT_TEXT;
	public static String UserFeedbackDialog_RSKINTERNAL_TEXT;
	/**
	 * The DownloadPage_ names below contain the spelling SCHEDLUE. The properties entries must use
	 * that same spelling for these fields to receive text.
	 */
	public static String DownloadPage_START_LABEL;
	public static String DownloadPage_STOP_LABEL;
	public static String DownloadPage_DOWNLOAD_SCHEDLUE_GROUP_LABEL;
	public static String DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_GROUP_LABEL;
	public static String DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_12HOUR_LABEL;
	public static String DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_30MINUTE_LABEL;
	public static String DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_1HOUR_LABEL;
	public static String DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_DAY_LABEL;
	public static String DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_WEEK_LABEL;
	public static String DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_MONTH_LABEL;
	public static String DownloadPage_DOWNLOAD_SCHEDLUE_EXPORT_GROUP_LABEL;
	/**
	 * Two entries in this block spell the prefix as DatasetSampleCommmentsPage and
	 * DatasetSampleCommentspage. They are separate keys, and each reference must match the
	 * declared spelling.
	 */
	public static String DatasetSampleCommentsPage_TITLE;
	public static String DatasetSampleCommmentsPage_TITLE_LOAD;
	public static String DatasetSampleCommentsPage_SAMPLE_NUMBER_LABEL;
	public static String DatasetSampleCommentsPage_SAVE;
	public static String DatasetSampleCommentsPage_SAVE_TOOLTIP;
	public static String DatasetSampleCommentsPage_CANCEL;
	public static String DatasetSampleCommentsPage_CANCEL_TOOLTIP;
	public static String DatasetSampleCommentsPage_INDEX;
	public static String DatasetSampleCommentsPage_TIME;
	public static String DatasetSampleCommentsPage_COMMENT;
	public static String DatasetSampleCommentsPage_ADD;
	public static String DatasetSampleCommentsPage_ADD_TOOLTIP;
	public static String DatasetSampleCommentsPage_REMOVE;
	public static String DatasetSampleCommentspage_REMOVE_TOOLTIP;
	public static String DatasetSampleCommentsPage_SELECT_MENU;
	public static String DatasetSampleCommentsPage_SELECT1_MENUITEM;
	/**
	 * Singular and plural forms are stored as separate keys, EVENT_LEFT and EVENTS_LEFT. NLS has
	 * no plural rules, so picking one by count is left to the caller.
	 */
	public static String L2CalibrationPage_RETRIEVE_HISTORICAL_CALIBRATIONS_BUTTON;
	public static String L2CalibrationPage_CANCEL_RETRIEVE;
	public static String L2CalibrationPage_NO_EVENTS_LEFT_TO_RETRIEVE_LABEL;
	public static String L2CalibrationPage_EVENTS_LEFT_TO_RETRIEVE_LABEL;
	public static String L2CalibrationPage_EVENT_LEFT_TO_RETRIEVE_LABEL;
	public static String L2DownloadPage_MEMORY_CONSUMED;
	/**
	 * The MAC_ and WIN_ variants of the outdated-firmware text load together with the plain one.
	 * Which of them is shown is decided outside this class.
	 */
	public static String L2InformationPage_MODEL;
	public static String L2InformationPage_SERIAL;
	public static String L2InformationPage_FIRMWARE;
	public static String L2InformationPage_POWER;
	public static String L2InformationPage_INTERNAL;
	public static String L2InformationPage_EXTERNAL;
	public static String L2InformationPage_CONNECTION;
	public static String L2InformationPage_BAUD;
	public static String L2InformationPage_SVN;
	public static String L2InformationPage_DETAILS_GROUP;
	public static String L2InformationPage_POWER_GROUP;
	public static String L2InformationPage_STATUS_GROUP;
	public static String L2InformationPage_DEVELOPER_GROUP;
	public static String L2InformationPage_OUTDATED_FW;
	public static String L2InformationPage_MAC_OUTDATED_FW;
	public static String L2InformationPage_WIN_OUTDATED_FW;
	public static String L2InformationPage_INSTRUMENT_UNCALIBRATED;
	/**
	 * Entries for several composites are interleaved here, with the two BurstSamplingComposite_
	 * keys sitting between WaveSamplingComposite_ keys. Their placement has no effect on which
	 * text each field receives.
	 */
	public static String WaveSamplingComposite_WAVE_BANDWIDTH_LABEL;
	public static String WaveSamplingComposite_RATE_RADIO_LABEL;
	public static String WaveSamplingComposite_PERIOD_RADIO_LABEL;
	public static String WaveSamplingComposite_MEAN_DEPTH_LABEL;
	public static String WaveSamplingComposite_ALTITUDE_LABEL;
	public static String WaveSamplingComposite_WAVE_MEASUREMENT_PERIOD_LABEL;
	public static String WaveSamplingComposite_WAVE_BURST_LENGTH_LABEL;
	public static String WaveSamplingComposite_MEASUREMENT_SPEED_LABEL;
	public static String BurstSamplingComposite_BURST_LENGTH_LABEL;
	public static String BurstSamplingComposite_BURST_MEASUREMENT_PERIOD_LABEL;
	public static String WaveSamplingComposite_TIDE_ON_WAVE_MESSAGE;
	public static String TideSamplingComposite_MEASUREMENT_SPEED_GROUP_LABEL;
	public static String TideSamplingComposite_AVERAGING_DURATION_LABEL;
	public static String TideSamplingComposite_AVERAGING_MEASUREMENT_SPEED_LABEL;
	public static String TideSamplingComposite_PERIOD_RADIO_LABEL;
	public static String TideSamplingComposite_RATE_RADIO_LABEL;
	public static String TideSamplingComposite_PREFERENCE_LABEL;
	public static String IntermittentSamplingComposite_AVERAGING_DURATION_LABEL;
	public static String IntermittentSamplingComposite_AVERAGING_MEASUREMENT_SPEED_LABEL;
	public static String ContinuousSamplingComposite_SAMPLING_SPEED_GROUP_LABEL;
	public static String ContinuousSamplingComposite_PERIOD_RADIO_LABEL;
	public static String ContinuousSamplingComposite_RATE_RADIO_LABEL;
	/**
	 * The last block of keys ends just before the static initializer. Keeping new fields above
	 * that block means NLS assigns them after any field initializer has run.
	 */
	public static String UnsupportedL2PropertyPage_UNSUPPORTED_FW_UPDATE_RUSKIN;
	public static String UnsupportedL2PropertyPage_UNSUPPORTED_FW;
	public static String UnsupportedL2PropertyPage_MAC_UNSUPPORTED_FW;
	public static String UnsupportedL2PropertyPage_UPDATE_FW_BUTTON_TOOLTIP;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private and empty, so no instances are created. All access goes through the static fields,
	 * which are filled when the class initializes, not when an object is built.
	 */
	private Messages() {
	}
}
