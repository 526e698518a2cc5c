/*
 * Registers the default layer of the plug-in's preference store; the Eclipse preference runtime
 * calls initializeDefaultPreferences, and values a user has set still take precedence over these
 * defaults. Channel colours are stored as text produced by StringConverter.
 */
package com.jalrivio.ruskin.common.preferences;

import com.jalrivio.ruskin.common.Activator;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.graphics.RGB;

/**
 * Initialize default preference values in the Preference Store.
 */
public class PreferencesInitializer extends AbstractPreferenceInitializer 
{

    static Logger debugLogger = Logger.getLogger("ruskin.client");
    
    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
     */
    public void initializeDefaultPreferences()
    {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        store.setDefault(PreferenceConstants.LOG_FILE_SIZE, 1);
        
        store.setDefault(PreferenceConstants.HIDE_MEASURED_CHANNELS, true);

        store.setDefault(PreferenceConstants.DEFAULT_SHOW_TIME_STAMPS, false);
        store.setDefault(PreferenceConstants.DEFAULT_SHOW_LOGGER_ERRORS, true);
        store.setDefault(PreferenceConstants.DEFAULT_THUMBNAIL_SHOW_TIME_STAMPS, true);
        store.setDefault(PreferenceConstants.DEFAULT_THUMBNAIL_SHOW_LOGGER_ERRORS, true);
        
        store.setDefault(PreferenceConstants.SAVE_LIVE_DATA_AUTOMATICALLY, false);

        //- set default channel colors
        for (int i=0; i < PreferenceConstants.CHANNELS_KEY.length; i++)
        {
            // Walks the eight keys of CHANNELS_KEY and pairs each with the colour at the same
            // index; for example, index 0 stores CHANNEL_1 with the default text "255,0,0" from
            // RGB(0xFF, 0x00, 0x00).
            RGB rgb = PreferenceConstants.CHANNELS_RGB_DEFAULTS[i];
            String text = PreferenceConstants.CHANNELS_KEY[i];
            store.setDefault(text, StringConverter.asString(rgb));
        }
    }

}
