/*
 * Holds the key strings under which the plug-in preference store keeps each setting, so callers
 * use these constants instead of literal keys.
 */
package com.jalrivio.ruskin.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {
    public static final String CLIENT_DEBUG_LEVEL = "CLIENT_DEBUG_LEVEL_KEY";
    public static final String SERVER_DEBUG_LEVEL = "SERVER_DEBUG_LEVEL_KEY";
    public static final String LOGFILE_DIRECTORY = "LOGFILE_DIRECTORY_KEY";
    public static final String ALWAYS_DOWNLOAD_ENTIRE_MEMORY = "ALWAYS_DOWNLOAD_ENTIRE_MEMORY_KEY";
    public static final String SHARE_INSTRUMENTS = "SHARE_INSTRUMENTS_KEY";
    public static final String SHARE_MANAGER = "SHARE_MANAGER_KEY";
    public static final String XMLRPC_TIMEOUT = "XMLRPC_TIMEOUT_KEY";
    public static final String LOCALSERVER_CONTINUOUSSEARCH = "LOCALSERVER_CONTINUOUSSEARCH_KEY";
    public static final String USERNAME = "USERNAME";
    public static final String EMAILADDRESS = "EMAILADDRESS";
    public static final String DOWNLOAD_SCHEDULE_ENABLED = "DOWNLOAD_SCHEDULE_ENABLED";
	/**
	 * This key is used as a suffix after a logger ID, giving each logger its own schedule entry.
	 */
	public static final String DOWNLOAD_SCHEDULE_INTERVAL ="DOWNLOAD_SCHEDULE_INTERVAL";
	public static final String ADVANCED_SAMPLING_CONTROLS_ENABLED = "ADVANCED_SAMPLING_CONTROLS_ENABLED";
}
