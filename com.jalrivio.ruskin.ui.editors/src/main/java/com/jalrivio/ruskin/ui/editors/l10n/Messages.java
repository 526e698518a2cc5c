/*
 * Holds the editor plug-in's user-interface strings as public static String fields that Eclipse's
 * NLS loader fills with localized text. The first read of any field initializes the class. The
 * static block then passes the bundle base name and this class to NLS.initializeMessages. That
 * call reads the properties files for the current locale and assigns each value to the field whose
 * name equals its key. Callers read the fields directly, such as Messages.MLMSaveButton, and never
 * create an instance. Field names and property keys must match exactly, or the field ends up
 * holding NLS's missing-message text instead of the intended label.
 */
package com.jalrivio.ruskin.ui.editors.l10n;

import org.eclipse.osgi.util.NLS;

/**
 * NLS.initializeMessages finds its targets by reflection on the class it is given. Every message
 * must therefore be declared here as a public static, non-final String field, because the loader
 * assigns each value after the class is loaded.
 */
public class Messages extends NLS
{
	/**
	 * This is a base name, not a file path. NLS turns the dots into slashes, appends .properties
	 * and tries locale variants first. With a German default locale, for example, it looks for
	 * messages_de.properties in the l10n package before messages.properties.
	 */
	private static final String BUNDLE_NAME = "com.jalrivio.ruskin.ui.editors.l10n.messages";

	/**
	 * Private so that no instance is ever made; all text is reached through the static fields.
	 */
	private Messages()
	{
	}

	/**
	 * Runs once, during class initialization, so every field already holds its text before any
	 * caller can read it. Without this call every field below would stay null.
	 */
	static
	{
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}


	/**
	 * Fields are grouped by the screen or component named in their key prefix. The grouping only
	 * helps the reader, since NLS matches each field to its key by exact name and ignores
	 * declaration order. These numbered keys say nothing about their content, so check the value
	 * in the properties file before reusing one elsewhere.
	 */
	public static String LoggerEnableListener_3;
	public static String LoggerEnableListener_4;
	public static String LoggerEnableListener_5;
	public static String LoggerEnableListener_6;
	/**
	 * Matched to its key letter for letter, so this name must appear in the properties file
	 * exactly as written here.
	 */
	public static String LoggerEnableLister_EnableFailed;
	public static String ConductivityCorrection;
	/**
	 * One field per key for the generic serial card page. To add a button or message, add a field
	 * here and a key of the same name in the default properties file.
	 */
	public static String InstrumentGenericSerialCardPage_GENERIC_CARD_COMBO_LABEL;
	public static String InstrumentGenericSerialCardPage_NO_GENERIC_CARD;
	public static String InstrumentGenericSerialCardPage_GET_TABLE_BUTTON;
	public static String InstrumentGenericSerialCardPage_GET_TABLE_DISPLAY;
	public static String InstrumentGenericSerialCardPage_GET_TABLE_FAILED;
	public static String InstrumentGenericSerialCardPage_CONFIGURE_SENSOR_BUTTON;
	public static String InstrumentGenericSerialCardPage_CONFIGURE_SENSOR_DISPLAY;
	public static String InstrumentGenericSerialCardPage_CONFIGURE_SENSOR_FAILED;
	public static String InstrumentGenericSerialCardPage_FILE_OPEN_MENU;
	public static String InstrumentGenericSerialCardPage_FILE_OPEN_BUTTON;
	public static String InstrumentGenericSerialCardPage_SEND_TABLE_BUTTON;
	public static String InstrumentGenericSerialCardPage_SEND_TABLE_DISPLAY;
	public static String InstrumentGenericSerialCardPage_SEND_TABLE_FAILED;
	public static String InstrumentGenericSerialCardPage_FILE_SAVE_BUTTON;
	public static String InstrumentGenericSerialCardPage_CLEAR_EDITOR_BUTTON;
	public static String InstrumentGenericSerialCardPage_TEST_GROUP_LABEL;
	public static String InstrumentGenericSerialCardPage_SAMPLE_LOGGER_LABEL;
	public static String InstrumentGenericSerialCardPage_SAMPLE_ALL_CHANNEL_LABEL_NAME;
	public static String InstrumentGenericSerialCardPage_SAMPLE_LOGGER_FAILED;
	public static String InstrumentGenericSerialCardPage_META_TABLE_GROUP_LABEL;
	/**
	 * A lone key for the information page; it sits apart from the other page groups but loads the
	 * same way.
	 */
	public static String InstrumentInformationPage_INSTRUMENT_UNCALIBRATED;
	public static String MLMHemPageTitle;
	public static String MLMHemPageBaudRateLabel;
	public static String MLMHemPageChannelTimeoutLabel;
	public static String MLMHemPageSleepTimeoutLabel;
	public static String MLMSsmPageTitle;
	public static String MLMSsmPageSectionLabel;
	public static String MLMSsmPageSSMIDLabel;
	public static String MLMSsmPageBaudRateLabel;
	public static String MLMSsmPageSleepTimeoutLabel;
	public static String PropertiesEditorMLMLabel;
	
	/**
	 * Tooltip text has its own key, separate from any label key, so label and tooltip can be
	 * translated independently.
	 */
	public static String InstrumentSchedulePage_ENABLE_INSTRUMENT_DISABLE_TOOLTIP;
	/**
	 * Keys for the calibration page. Each label, button and group title is its own field, so
	 * renaming one here means renaming the same key in every locale file.
	 */
	public static String MS310CalibrationPage_BOTTLE_LABEL;
	public static String MS310CalibrationPage_KVALUE_LABEL;
	public static String MS310CalibrationPage_CURRENTVALUES_LABEL;
	public static String MS310CalibrationPage_NEWVALUES_LABEL;
	public static String MS310CalibrationPage_VSTANDARD;
	public static String MS310CalibrationPage_CAPTURE_LABEL;
	public static String MS310CalibrationPage_VSAMPLE0;
	public static String MS310CalibrationPage_VSTANDARD1;
	public static String MS310CalibrationPage_VSAMPLE1;
	public static String MS310CalibrationPage_ALPHA;
	public static String MS310CalibrationPage_ACCEPT_LABEL;
	public static String MS310CalibrationPage_INFORMATION;
	public static String MS310CalibrationPage_SEAWATER;
	public static String MS310CalibrationPage_SAMPLE_CELL_BUTTON;
	public static String MS310CalibrationPage_STANDARD_CELL_BUTTON;
	public static String MS310CalibrationPage_CELL_GROUP_LABEL;
	public static String MS310CalibrationPage_INTERVAL_LABEL;
	public static String MS310CalibrationPage_TEMP_DRIFT_GROUP;
	public static String MS310CalibrationPage_CALIBRATION_TEMPERATURE;
	public static String MS310CalibrationPage_SLOPE_DRIFT_CONSTANT;
	public static String MS310CalibrationPage_ZERO_DRIFT_CONSTANT;
	public static String MS310CalibrationPage_TEMPERATURE_CALIBRATION_TITLE;

	/**
	 * A single configuration-page key kept apart from the information-page group that follows.
	 */
	public static String MS310ConfigurationPage_SOCKET_OPEN_ERROR;
	public static String MS310InformationPage_INFORMATION;
	public static String MS310InformationPage_SIZING_LABEL;
	public static String MS310InformationPage_SALINITY_LABEL;
	public static String MS310InformationPage_SAMPLES_AVERAGE_LABEL;
	public static String MS310InformationPage_TEMP_LABEL;
	public static String MS310InformationPage_RATIO_LABEL;
	public static String MS310InformationPage_PERIODIC_STORE_LABEL;
	public static String MS310InformationPage_PERIODIC_STORE_INTERVAL_LABEL;
	public static String MS310InformationPage_SAVE_FILE_STOP_LABEL;
	public static String MS310InformationPage_SAVE_FILE_START_LABEL;
	public static String MS310InformationPage_COMMENT_LABEL;
	public static String MS310InformationPage_INITIALIZE_LABEL;
	public static String MS310InformationPage_STD_DEVIATION;
	public static String MS310InformationPage_SAVE_NOW;
	public static String MS310InformationPage_SIZING2_LABEL;
	public static String MS310InformationPage_MANUAL_STORE_BUTTON_LABEL;
	public static String MS310InformationPage_SAMPLE_PUMP_CONTROL_LABEL;
	public static String MS310InformationPage_SOFTWARE_CONTROL_CHECK_BOX;
	public static String MS310InformationPage_AUTOMATIC_PUMP_CONTROL_GROUP_LABEL;
	public static String MS310InformationPage_CYCLE_BUTTON_START;
	public static String MS310InformationPage_CYCLE_BUTTON_STOP;
	public static String MS310InformationPage_TIMED_GROUP_LABEL;
	public static String MS310InformationPage_FILL_BUTTON_LABEL;
	public static String MS310InformationPage_FLUSH_BUTTON_LABEL;
	public static String MS310InformationPage_STOP_BUTTON_LABEL;
	public static String MS310InformationPage_MANUAL_GROUP_LABEL;
	public static String MS310InformationPage_PUMP_CONTROL_LABEL;
	public static String MS310InformationPage_GRAPHLIMIT_LABEL;
	public static String MS310InformationPage_STD_THRESHOLD_LABEL;
	public static String MS310InformationPage_IN_SOCKET_LABEL;
	public static String MS310InformationPage_OPEN_LABEL;
	public static String MS310InformationPage_CLOSE_LABEL;
	public static String MS310InformationPage_OUT_SOCKET_LABEL;
	
	/**
	 * Tooltip keys for the pump and cycle controls named in the labels above. Nothing in the
	 * loader links a tooltip to its control; the pairing exists only by name.
	 */
	public static String MS310InformationPage_MANUAL_SOFTWARE_BUTTON_TOOLTIP;
	public static String MS310InformationPage_CYCLE_INTERVAL_BUTTON_TOOLTIP;
	public static String MS310InformationPage_INTERVAL_SELECTION_WIDGET_TOOLTIP;
	public static String MS310InformationPage_NUMBER_OF_CYCLES_SPINNER_TOOLTIP;
	public static String MS310InformationPage_CYCLE_START_STOP_TOOLTIP;
	public static String MS310InformationPage_AUTO_FILL_BUTTON_TOOLTIP;
	public static String MS310InformationPage_AUTO_FILL_TIME_SELECTION_TOOLTIP;
	public static String MS310InformationPage_AUTO_FLUSH_BUTTON_TOOLTIP;
	public static String MS310InformationPage_MANUAL_FILL_BUTTON_TOOLTIP;
	public static String MS310InformationPage_MANUAL_FLUSH_BUTTON_TOOLTIP;
	public static String MS310InformationPage_AUTO_FLUSH_TIME_SELECTION_TOOLTIP;
	
	/**
	 * If any of these values contain argument markers such as {0}, NLS stores them unformatted.
	 * The code that shows them must fill in the arguments with NLS.bind.
	 */
	public static String UnsupportedInstrumentPropertyPage_FIREMWARE_VERSION;
	public static String UnsupportedInstrumentPropertyPage_UNSUPPORTED_MS310;
	public static String UnsupportedInstrumentPropertyPage_HOST;
	public static String UnsupportedInstrumentPropertyPage_CONNECTIONSPEED_LABEL;
	public static String UnsupportedInstrumentPropertyPage_UNSUPPORTED_FW;
	public static String UnsupportedInstrumentPropertyPage_MIN_FW_SUPPORTED;
	
	/**
	 * MLM tooltip keys. Each one is matched to its field by exact name, just like the label keys
	 * further down.
	 */
	public static String MLMTooltipDiscover;
	public static String MLMTooltipBaud;
	public static String MLMTooltipSleepTimeout;
	public static String MLMTooltipHWFlowControl;
	public static String MLMTooltipOpenChannelTO;
	public static String MLMTooltipTransmissionRetries;
	public static String MLMTooltipGID;
	public static String MLMTooltipTriggerChar;
	public static String MLMTooltipIncludeTrigger;
	public static String MLMTooltipCharTOEnable;
	public static String MLMTooltipCharTO;
	public static String MLMTooltipRequestACK;
	public static String MLMTooltipDisplayACK;
	public static String MLMTooltipDisplayNAK;
	public static String MLMTooltipEscapeChar;
	public static String MLMTooltipEscapeCharCount;
	public static String MLMTooltipMaxChars;
	
	/**
	 * Tooltips for the polling controls, declared apart from the tooltip block above but loaded
	 * the same way.
	 */
	public static String MLMTooltipPollEnable;
	public static String MLMTooltipPollInterval;
	public static String MLMTooltipLatency;
	public static String MLMTooltipTrigger;
	
	/**
	 * Label keys for the MLM pages. Any label key a locale file lacks falls back to the default
	 * messages.properties, because NLS loads the more specific files first and does not overwrite
	 * values already set.
	 */
	public static String MLMSerialNumberLabel;
	public static String MLMBatteryVoltageLabel;
	public static String MLMHWVersionLabel;
	public static String MLMFirwareVersionLabel;
	public static String MLMSSMSerialListLabel;
	public static String MLMDiscoverLabel;
	public static String MLMGeneralParameters;
	public static String MLMBaudRateLabel;
	public static String MLMSleepTimeoutLabel;
	public static String MLMHWFlowControlLabel;
	public static String MLMModemParameters;
	public static String MLMOpenChannelTOLabel;
	public static String MLMCurrentTimeLabel;
	public static String MLMSynchToPC;
	public static String MLMHEMPollingParameters;
	public static String MLMPollLabel;
	public static String MLMPollIntervalTimeLabel;
	public static String MLMPollLatencyLabel;
	public static String MLMTransparentParameters;
	public static String MLMTriggerCharacter;
	public static String MLMTriggerChar;
	public static String MLMIncludeTrigger;
	public static String MLMCharacterTimeout;
	public static String MLMCharTimeout;
	public static String MLMSeconds;
	public static String MLMRequestACKLabel;
	public static String MLMTransmissionRetryLabel;
	public static String MLMDisplayACKLabel;
	public static String MLMDisplayNAKLabel;
	public static String MLMEscapeCharLabel;
	public static String MLMEscapeCharCountLabel;
	public static String MLMMaxCharsLabel;
	public static String MLMSaveButton;
	public static String MLMRevertButton;
	/**
	 * These are three separate keys rather than one indexed key, because NLS maps one key to
	 * exactly one field and has no arrays. A fourth entry would need both a new field and a new
	 * key.
	 */
	public static String MLMSSMGID1Label;
	public static String MLMSSMGID2Label;
	public static String MLMSSMGID3Label;
	
	/**
	 * Polling and page-title keys; declaration order here has no effect on where the text appears.
	 */
	public static String MLMSSMPollingParameters;
	public static String MLMSSMConfigurePollLabel;
	public static String MLMPollPageTitle;
	public static String MLMPollingOutput;
	public static String MLMPollNow;
	public static String MLMSSMPageTitle;
	
	public static String MLMBatteryVoltageRefresh;
	public static String MLMWarningLabel;
	public static String MLMConfigureToPollToolTip;
	
	// onlineCal
	public static String DataComposite_CALIBRATION_TAB_TITLE;
	/**
	 * Tab titles and messages for the data composite; the comment above groups them, and the
	 * loader treats them like every other field.
	 */
	public static String DataComposite_WAVES_TAB_TITLE;
	public static String DataComposite_MAIN_TAB_TITLE;
	public static String DataComposite_FILL_REAL_VALUES;
	public static String DataComposite_NEW_CALIBRATION_COMPUTED;
	public static String DataComposite_MIN_SAMPLES_FOR_CALIBRATION;
	public static String DataComposite_CALIBRATION_DROPDOWN_HELP;
	public static String DataComposite_ONE_POINT_CALIBRATION_BUTTON_LABEL;
	public static String DataComposite_RAW_CHANNEL_TOGGLE_BUTTON_LABEL;
	public static String DataComposite_NO_BURSTS_MESSAGE;
	public static String DataComposite_CURRENT_CAL_COEFS_TOOL_TIP;
	public static String DataComposite_COPY_BUTTON;
	public static String DataComposite_NO_CHANNELS_SUPPORT_ONLINE_CALIBRATION;
	public static String DataComposite_REAL_STD_LABEL;
	public static String DataComposite_REAL_AVG_LABEL;
	public static String DataComposite_RESIDUAL_LABEL;
	public static String DataComposite_CALCULATEDCOEFICIENTS_TITLE;
	public static String DataComposite_CURRENT_COEFICIENTS_TITLE;
	/**
	 * Numbered keys from DataComposite_0 to DataComposite_43 skip many numbers. The gaps cause no
	 * problem, because NLS fills only fields that are declared here. A property with no matching
	 * field is never loaded into anything.
	 */
	public static String DataComposite_0;
	public static String DataComposite_10;
	public static String DataComposite_14;
	public static String DataComposite_18;
	public static String DataComposite_19;
	public static String DataComposite_28;
	public static String DataComposite_32;
	public static String DataComposite_33;
	public static String DataComposite_34;
	public static String DataComposite_35;
	public static String DataComposite_36;
	public static String DataComposite_37;
	public static String DataComposite_38;
	public static String DataComposite_39;
	public static String DataComposite_4;
	public static String DataComposite_40;
	public static String DataComposite_41;
	public static String DataComposite_42;
	public static String DataComposite_43;
	public static String DataComposite_5;
	public static String DataComposite_6;
	public static String DataComposite_9;
	
	/**
	 * Each instruction step has its own key. A seventh step needs a new field here and a new key
	 * in at least the default properties file; locale files without that key fall back to the
	 * default text.
	 */
	public static String MicroSalinometerStandardisationPage_INSTRUCTION1;
	public static String MicroSalinometerStandardisationPage_INSTRUCTION2;
	public static String MicroSalinometerStandardisationPage_INSTRUCTION3;
	public static String MicroSalinometerStandardisationPage_INSTRUCTION4;
	public static String MicroSalinometerStandardisationPage_INSTRUCTION5;
	public static String MicroSalinometerStandardisationPage_INSTRUCTION6;
	public static String MicroSalinometerStandardisationPage_RESTART_BUTTON_LABEL;
	public static String MicroSalinometerStandardisationPage_ONE_POINT_STANDARDISATION_LABEL;
	public static String MicroSalinometerStandardisationPage_TWO_POINT_STANDARDISATION_LABEL;
	
	/**
	 * Keys for the data tab, including its copy actions and column headings.
	 */
	public static String L2DATATAB_SAMPLE;
	public static String L2DATATAB_STATISTICS_GROUP_HEADING;
	public static String L2DATATAB_AXIS_LABEL;
	public static String L2DATATAB_NUM_OF_SAMPLES_LABEL;
	public static String L2DATATAB_NUM_OF_SAMPLES_TOOLTIP;
	public static String L2DATATAB_COPY_ROWS;
	public static String L2DATATAB_COPY_ROW;
	public static String L2DATATAB_COPY_CELL;
	public static String L2DATATAB_COPY_SELECTION;
	public static String L2DATATAB_COPY_TABLE;
	public static String L2DATATAB_VALUE;
	public static String L2DATATAB_COPY_COLUMN;
	/**
	 * Column-heading keys; the order in which they are declared here does not decide column order.
	 */
	public static String L2DATATAB_AVG_COLUMN;
	public static String L2DATATAB_STD_COLUMN;
	public static String L2DATATAB_HEX_COLUMN;
	public static String L2DATATAB_UNIT_COLUMN;
	/**
	 * The last two keys. A new key can go here or in any group above, since loading depends only
	 * on the field name.
	 */
	public static String L2DATATAB_PRESSURE_DATA_SPOT_MSG;
	public static String L2DATATAB_PRESSURE_DATA_AVG_MSG;

}
