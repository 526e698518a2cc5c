/*
 * Registers defaults in the plug-in preference store for ten keys. The store returns these values
 * until a user saves one of their own.
 */
package com.jalrivio.ruskin.preferences;

import com.jalrivio.ruskin.ui.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * PreferenceInitializer class.
 * Initialize default Preferences. 
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {
    @Override
    public void initializeDefaultPreferences() {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        store.setDefault(PreferenceConstants.CLIENT_DEBUG_LEVEL, "DEBUG"); //$NON-NLS-1$
        store.setDefault(PreferenceConstants.SERVER_DEBUG_LEVEL, "INFO"); //$NON-NLS-1$
        // The log-file directory defaults to the user's home folder as the JVM reports it.
        store.setDefault(PreferenceConstants.LOGFILE_DIRECTORY, System.getProperty("user.home")); //$NON-NLS-1$
        store.setDefault(PreferenceConstants.ALWAYS_DOWNLOAD_ENTIRE_MEMORY, false);
        store.setDefault(PreferenceConstants.SHARE_INSTRUMENTS, false);
        store.setDefault(PreferenceConstants.SHARE_MANAGER, true);
        store.setDefault(PreferenceConstants.XMLRPC_TIMEOUT, 1);
        store.setDefault(PreferenceConstants.LOCALSERVER_CONTINUOUSSEARCH, true);
        store.setDefault(PreferenceConstants.USERNAME, "");
        // No defaults are set here for the download-schedule or full-configuration switches or for
        // per-logger schedules, so they read as false or an empty string until saved.
        store.setDefault(PreferenceConstants.EMAILADDRESS, "");
    }
}
