/*
 * Holds the user-visible strings of the views plugin as public static fields, which NLS fills from
 * a properties bundle once, when the class is first used, so callers read them directly, as in
 * Messages.LivePlotView_CLEAR_CHART.
 */
package com.jalrivio.ruskin.ui.views.l10n;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	
	/**
	 * Base name of the bundle, without the .properties suffix; NLS looks for locale-specific
	 * variants of it, such as messages_fr, before the default file.
	 */
	private static final String BUNDLE_NAME = "com.jalrivio.ruskin.ui.views.l10n.messages"; //$NON-NLS-1$

	// Strings that are displayed via the workbench UI
	
	// Action labels
	public static String AddDatasetAction_LOAD_DATASET;
	/**
	 * NLS binds each field by its exact name, so renaming a field here means renaming its key in
	 * the properties file too.
	 */
	public static String RemoveDatasetAction_0;
	
	public static String ShowPerspectiveAction_INSTRUMENT_LABEL;
	public static String ShowPerspectiveAction_MS310_LABEL;
	
	//Tree node strings
	public static String MLMSerialNumber;
	public static String MLMHEMModel;
	public static String MLMGroupNode_label;
	public static String MLMGroupNode_tooltip;
	
	public static String LivePlotView_START_LIVE_PLOT;
	public static String LivePlotView_SUSPEND_LIVE_PLOT;
	public static String LivePlotView_RESUME_LIVE_PLOT;
	public static String LivePlotView_SAVE_LIVE_PLOT;
	public static String LivePlotView_LIVE_PLOT_MODE;
	public static String LivePlotView_RESUME_INSTRUCTIONS_LIVE_PLOT_MODE;
	public static String LivePlotView_CLEAR_CHART;
	public static String LivePlotView_CLEAR_LIVE_PLOT;
	public static String LivePlotView_ALL_DATA_WILL_BE_LOST_CONFIRMATION;
	public static String LivePlotView_LIVE_DATA;
	public static String LivePlotView_58;
	public static String LivePlotView_51;
	public static String LivePlotView_52;

	public static String NavigatorView_5;
	public static String NavigatorView_7;
	public static String NavigatorView_8;
	public static String NavigatorView_10;
	
	public static String InstrumentTreeNode_SERIAL_NUMBER_TOOL_TIP;
	public static String InstrumentTreeNode_LOGGER_MODEL_TOOL_TIP;
	public static String InstrumentTreeNode_VISIBILITY_TOOL_TIP;
	public static String InstrumentTreeNode_STREAMING_STATUS_TOOL_TIP;
	public static String InstrumentTreeNode_BATTERY_IN_USE_TOOL_TIP;
	public static String InstrumentTreeNode_AWAKE_SLEEP_TOOL_TIP;
	public static String InstrumentTreeNode_SLEEP_COUNTDOWN_TOOL_TIP;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is never instantiated; all access goes through the static fields.
	 */
	private Messages() {
	}
}
