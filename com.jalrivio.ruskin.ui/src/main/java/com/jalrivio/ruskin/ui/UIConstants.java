/*
 * Shared identifiers and labels for the UI: a view id, an editor id, navigator group names,
 * auto-search markers and the firmware version format.
 */
package com.jalrivio.ruskin.ui;

public class UIConstants {
	public static final String ID_VIEW_NAVIGATOR = "com.jalrivio.ruskin.navigator.view";
	public static final String ID_PROPERTIES_EDITOR = "com.jalrivio.ruskin.ui.editors.editors.PropertiesEditor";
	public static final String LOCAL_INSTRUMENT ="Local instruments";
	/**
	 * The search markers are typed Object even though they hold strings.
	 */
	public final static Object AUTO_SEARCH  = "Instrument Auto Search";
	public static final Object NOT_AUTO_SEARCH  = "Not Instrument Auto Search";
	public final static String TCAL_INSTRUMENT= "TCal instruments";
	public final static String CCAL_INSTRUMENT= "CCal instruments";
	private UIConstants() {	}
	
	/**
	 * Width 2 with two decimals, so 1.5 formats as "1.50".
	 */
	public static final String FORMAT_FIRMWARE_VERSION="%2.02f";
}
