/*
 * Holds the charting plugin's translated user-interface strings. Each public static String field
 * is filled in when the class is initialized, by Eclipse NLS, from a properties bundle whose keys
 * equal the field names. Callers read the fields directly; ShowHideChannelsAction, for example,
 * copies several of them into its own label constants. Because the static initializer runs on
 * first access to the class, any read of a field sees the loaded text. A field whose key is absent
 * from the bundle gets a placeholder text from NLS instead of its translation.
 */
package com.jalrivio.ruskin.ui.charting.l10n;

import org.eclipse.osgi.util.NLS;

/**
 * Extends NLS so that NLS can assign these fields by reflection. For that, each field must stay
 * public, static and non-final.
 */
public class Messages extends NLS {

	/**
	 * Base name of the bundle: NLS loads messages.properties from this package, plus any locale
	 * variant such as messages_fr.properties that fits the default locale.
	 */
	private static final String BUNDLE_NAME = "com.jalrivio.ruskin.ui.charting.l10n.messages"; //$NON-NLS-1$

	/**
	 * Preference page labels. Renaming a field without renaming its key in the bundle leaves that
	 * field with the placeholder text.
	 */
	public static String ChartingPreferencePage_DEFAULT_SETTINGS_HEADING;
	public static String ChartingPreferencePage_EXPORT_IMAGE_TYPE;
	public static String ChartingPreferencePage_HIDE_MEASURED_CHANNEL_USED_FOR_DERIVED;
	public static String ChartingPreferencePage_SHOW_ERRORS;
	public static String ChartingPreferencePage_SAVE_LIVE_DATA;
	public static String ChartingPreferencePage_SHOW_TIME_STAMPS;
	public static String ChartingPreferencePage_PREVIEW_COLOURS;

	/**
	 * Numbered field names are bundle keys as written. The numbers only have to match the keys in
	 * the properties file.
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
	public static String DataComposite_CALCULATEDCOEFICIENTS_TITLE;
	public static String DataComposite_CURRENT_COEFICIENTS_TITLE;

	/**
	 * Texts for the logger events action: display choices, detection notices, and the message
	 * shown when there are no events.
	 */
	public static String LoggerEventsAction_DISPLAY_ERROR;
	public static String LoggerEventsAction_DISPLAY_TIM;
	public static String LoggerEventsAction_DISPLAY_COMMENTS;
	public static String LoggerEventsAction_ERROR_AND_TIM_DETECTED;
	public static String LoggerEventsAction_ERRORS_DETECTED;
	public static String LoggerEventsAction_NO_EVENTS;
	public static String LoggerEventsAction_TIM_DETECTED;

	/**
	 * Toolbar labels and tool tips of the plot view, then rendering dialog texts such as the
	 * slow-system warning about symbols.
	 */
	public static String PlotView_SAVE_CHART_AS_IMAGE;
	public static String PlotView_HIDE_LEGEND;
	public static String PlotView_LOGGER_EVENTS;
	public static String PlotView_DEPTHPLOT_TOOL_TIP;
	public static String PlotView_TIMEPLOT_TOOL_TIP;
	public static String PlotView_SAVE_DATA_TO_HEX_FILE;
	public static String PlotView_SHOW_HIDE_CHANNELS;
	public static String PlotView_SHOW_HIDE_AXIS;
	public static String PlotView_SHOW_LEGEND;
	public static String PlotView_EXPORT_PLOT;
	public static String RenderAction_CANCEL_BUTTON;
	public static String RenderAction_DRAW_LINES;
	public static String RenderAction_DRAW_MARKERS;
	public static String RenderAction_OK_BUTTON;
	public static String RenderAction_SYMBOLS_SLOW_SYSTEM;
	public static String RenderAction_WARNING;

	public static String RendererMenu_HIDE_ALL;
	public static String RendererMenu_SHOW_ALL;

	/**
	 * Keys of the chart panel, referenced only by number.
	 */
	public static String RuskinChartPanel_0;
	public static String RuskinChartPanel_15;
	public static String RuskinChartPanel_16;
	public static String RuskinChartPanel_17;
	public static String RuskinChartPanel_18;
	public static String RuskinChartPanel_19;
	public static String RuskinChartPanel_2;
	public static String RuskinChartPanel_20;
	public static String RuskinChartPanel_21;
	public static String RuskinChartPanel_22;
	public static String RuskinChartPanel_23;
	public static String RuskinChartPanel_24;
	public static String RuskinChartPanel_25;

	public static String PlotView_DATA_VIEW;
	public static String PlotView_RENDERING_TOOL_TIP;
	public static String PlotView_EXPORT_PLOT_TOOL_TIP;


	/**
	 * Keys without a class prefix. ShowHideChannelsAction uses them as the labels of its Show and
	 * Hide submenus.
	 */
	public static String Show;
	public static String Hide;

	/**
	 * Read once into ShowHideChannelsAction's static constants. CHANNELS is the word added after
	 * each calibration name in the show-only submenu.
	 */
	public static String ShowHideChannelsAction_ALL_CHANNELS;
	public static String ShowHideChannelsAction_CHANNELS;
	public static String ShowHideChannelsAction_HIDE_ALL;
	public static String ShowHideChannelsAction_HIDE_ALL_DERIVED;
	public static String ShowHideChannelsAction_HIDE_ALL_MEASURED;
	public static String ShowHideChannelsAction_SHOW_ALL;
	public static String ShowHideChannelsAction_SHOW_ALL_DERIVED;
	public static String ShowHideChannelsAction_SHOW_ALL_MEASURED;
	public static String ShowHideChannelsAction_SHOW_ONLY;
	public static String ShowHideChannelsAction_TOGGLE_RAW;

	/**
	 * Labels of the matching axis menu; they use the same show, hide, measured, derived and
	 * show-only groups.
	 */
	public static String ShowHideAxisAction_ALL_AXIS;
	public static String ShowHideAxisAction_AXIS;
	public static String ShowHideAxisAction_AXIS_HIDE_ALL;
	public static String ShowHideAxisAction_AXIS_ALL_DERIVED;
	public static String ShowHideAxisAction_AXIS_ALL_MEASURED;
	public static String ShowHideAxisAction_AXIS_SHOW_ALL;
	public static String ShowHideAxisAction_AXIS_SHOW_ONLY;

	/**
	 * Static plot and wave burst texts. Blank lines between groups have no effect on loading.
	 */
	public static String StaticPlotView_DEPTH_PLOT;
	public static String StaticPlotView_WAVE_BURST;
	public static String WaveBurstComposite_0;
	public static String WaveBurstComposite_12;
	public static String WaveBurstComposite_3;
	public static String WaveBurstComposite_6;
	public static String WaveBurstComposite_7;
	public static String WaveBurstComposite_8;
	public static String WaveBurstComposite_9;
	
	public static String WaveBurstComposite_10;
	public static String WaveBurstComposite_13;

	public static String WaveBurstComposite_Samples;
	/**
	 * Tab titles, calibration prompts and labels of the data composite, followed by the save
	 * dialog and data panel texts.
	 */
	public static String DataComposite_CALIBRATION_TAB_TITLE;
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
	public static String SaveChartDatasetAction_DIALOG_TEXT;
	public static String SaveChartDatasetAction_ERRORDIALOG_TITLE;
	public static String SaveChartDatasetAction_ERRORDIALOG_MESSAGE;
	public static String PlotByChannelActionMenu_Label;
	public static String AbstractPlotViewHideDataPanel;
	public static String AbstractPlotViewShowDataPanel;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is never instantiated; it is used only through its static fields.
	 */
	private Messages() {
	}
}
