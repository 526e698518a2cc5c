/*
 * Holds this plug-in's localized strings as public static fields, which NLS fills from the
 * messages resource bundle when the class is first loaded. Each field gets the value of the bundle
 * key that exactly matches its name. Renaming a field therefore means renaming its key in every
 * properties file as well. Declaration order has no effect.
 */
package com.jalrivio.ruskin.rcp.l10n;

import org.eclipse.osgi.util.NLS;

/**
 * The localized messages for ruskin, loaded from the messages resource bundle.
 */
public class Messages extends NLS {

	/**
	 * Base name of the properties files in this package. messages.properties and its locale
	 * variants, such as messages_de.properties, are looked up for the default locale.
	 */
	private static final String BUNDLE_NAME = "com.jalrivio.ruskin.rcp.l10n.messages"; //$NON-NLS-1$

	/**
	 * Ensure that the class has no instances
	 */
	private Messages() {}

	//ruskin Controller action bar messages
	public static String ApplicationActionBarAdvisor_CONNECT_TO_DBC;
	public static String ApplicationActionBarAdvisor_DBC_MENU;
	public static String ApplicationActionBarAdvisor_DEBUG_CONSOLE;
	public static String ApplicationActionBarAdvisor_DEVELOPER_MENU;
	public static String ApplicationActionBarAdvisor_ERROR_WHILE_OPENING;
	public static String ApplicationActionBarAdvisor_EXIT_SEPERATOR;
	public static String ApplicationActionBarAdvisor_EXPORT_PLOT;
	public static String ApplicationActionBarAdvisor_EXPORT_DATASET;
	public static String ApplicationActionBarAdvisor_EXPORT_RTEXT;
	public static String ApplicationActionBarAdvisor_FILE;
	public static String ApplicationActionBarAdvisor_FILE_CANNOT_BE_READ;
	public static String ApplicationActionBarAdvisor_FILE_MENU;
	public static String ApplicationActionBarAdvisor_HELP_MENU;
	public static String ApplicationActionBarAdvisor_IMPORT_SEPERATOR;
	public static String ApplicationActionBarAdvisor_INSTRUMENTS_MENU;
	public static String ApplicationActionBarAdvisor_PERSPECTIVE;
	public static String ApplicationActionBarAdvisor_PESPECTIVE_MENU;
	public static String ApplicationActionBarAdvisor_REBOOT_RBC;
	public static String ApplicationActionBarAdvisor_RECENT_SEPERATOR;
	public static String ApplicationActionBarAdvisor_SAVE_DATA_AS_MENU;
	public static String ApplicationActionBarAdvisor_START_DBC;
	public static String ApplicationActionBarAdvisor_STOP_DBC;
	public static String ApplicationActionBarAdvisor_USE_NEW_MEM_PARSER;
	public static String ApplicationActionBarAdvisor_VIEW_MENU;
	public static String ApplicationActionBarAdvisor_PREFERENCES;
	public static String ApplicationActionBarAdvisor_ABOUT_RUSKIN;
	public static String ApplicationActionBarAdvisor_EXIT;
	public static String ApplicationActionBarAdvisor_REBOOT_RUSKIN;

	/**
	 * P2Util uses P2Util_0 as the title of its update dialogs and P2Util_2 as the progress task
	 * name. P2UtilNewVersion is the yes/no question asked when an update is found.
	 */
	public static String P2Util_2;
	public static String P2Util_0;
	public static String P2Util_1;
	public static String P2Util_3;
	public static String P2Util_4;
	public static String P2UtilNewVersion;
	/**
	 * Shown after a successful update, just before the workbench is closed.
	 */
	public static String P2UtilUpdateSuccessful;
	public static String P2UtilUpdateFailed;
	/**
	 * These four parts are appended one after another with no separator, following a blank line.
	 * So each part must carry its own spacing.
	 */
	public static String P2Util_UpdateNotification;
	public static String P2Util_UpdateNotification1;
	public static String P2Util_UpdateNotification2;
	public static String P2Util_UpdateNotification3;
	
	public static String ShowProgressViewAction_SHOW_PROGRESS_VIEW;
	
	/**
	 * UpdateRuskinAction_0 is both the label of UpdateRuskinAction and the title of the no-update
	 * dialog. UpdateRuskinAction_3 starts that dialog's text.
	 */
	public static String UpdateRuskinAction_0;
	public static String UpdateRuskinAction_3;
	
	public static String CheckBonjourOnStartup_RuskinStartupFailure;
	public static String CheckBonjourOnStartup_ErrorRuskinFixFailed;
	public static String CheckBonjourOnStartup_Error_RuskinRequiresBonjour;
	public static String CheckBonjourOnStartup_Error_FixOption1;
	public static String CheckBonjourOnStartup_Error_FixOption2_Description;
	public static String CheckBonjourOnStartup_Error_FixOption2;
	public static String CheckBonjourOnStartup_Error_FixOption2_copy;
	public static String CheckBonjourOnStartup_BonjourURL;
	public static String CheckBonjourOnStartup_UnableToCopyJar;
	public static String CheckBonjourOnStartup_UnableToLocateJar;
	public static String CheckBonjourOnStartup_JavaHomeDirMissingFile;
	public static String CheckBonjourOnStartup_Cause;	
	public static String CheckBonjourOnStartup_RuskinAction1;
	public static String CheckBonjourOnStartup_RuskinAction2;
	public static String CheckBonjourOnStartup_proceed;
	public static String CheckBonjourOnStartup_contactRBR;
	public static String CheckBonjourOnStartup_from;
	public static String CheckBonjourOnStartup_to;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
