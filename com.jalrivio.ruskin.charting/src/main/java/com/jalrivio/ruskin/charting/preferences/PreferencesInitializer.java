/*
 * Registers defaults in the charting plugin's preference store for the chart export keys. These
 * apply whenever no value was saved: the user's home directory as the start folder, 0 for the
 * extension key and the PNG extension as image type.
 */
package com.jalrivio.ruskin.charting.preferences;

import com.jalrivio.ruskin.charting.Activator;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferencesInitializer extends AbstractPreferenceInitializer {
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();

		/** Various chart preferences **/
		store.setDefault(PreferenceConstants.LAST_CHART_DIR, System.getProperty("user.home")); //$NON-NLS-1$
		// An int default, so this key is read as an int from the store.
		store.setDefault(PreferenceConstants.LAST_CHART_EXT, 0);
		store.setDefault(PreferenceConstants.LAST_CHART_IMAGE_TYPE, RBRFileTypeID.PNG.getExtension());
	}
}
