package com.jalrivio.ruskin.data.actions;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Utility class for maintaining recently opened data files. The recent files
 * are stored in the user {@link Preferences} node of this package.
 */
public class RecentFileUtility {

	/** The Constant MAXFILECOUNT is the maximum number of recent file names that
	 * the utility should maintain in the preference store. */
	public static final int MAXFILECOUNT = 9;

	
	/**
	 * Updates the list of recently opened files. If already opened then the
	 * position in the list should be last updated. This makes sure that the
	 * recently opened files are at the top of the recent file list.
	 *
	 * @param absFileName
	 *            to add to the list of recently opened files
	 */
	public static void updateRecentFiles(final String absFileName) {
		// get existing list of recent files
		Preferences prefer = Preferences.userNodeForPackage(LoadFileAction.class);
		try {
			// Keys run "1".."n" with "1" the most recent. The new file always takes "1".
			String[] existingKeys = prefer.keys();
			// always add the new file to the list of recent files
			String[] recentFiles = new String[Math.min(MAXFILECOUNT,
					existingKeys.length + 1)];
			int recentFileCount = 0;
			recentFiles[recentFileCount++] = absFileName;
			// add additional recently opened files in the same order they were originally stored
			// later entries in the original list are omitted
			for (int i = 1; i <= existingKeys.length && recentFileCount < MAXFILECOUNT; i++) {
				String oldFile = prefer.get(i+"", "");
				prefer.remove(i+"");
				if (!oldFile.equals(absFileName)) // insure not an identical path
					recentFiles[recentFileCount++] = oldFile;
			}
			// clean out any remaining old preferences after we have read up to MAXFILECOUNT
			for (int i = recentFileCount; i < existingKeys.length; i++) {
				prefer.remove((i+1) + "");
			}
			// store up to MAXFILECOUNT recent files again with sequential keys so we can read back in the same order
			for (int i = 1; i <= recentFileCount; i++) {
				prefer.put(i + "", recentFiles[i-1]);
			}
		} catch (BackingStoreException e) {
			// just wipe out the node if there are any errors
			try {
				// On a backing-store failure the whole recent list is discarded.
				prefer.removeNode();
			} catch (BackingStoreException e1) {
				// ignored
			}
		}
	}
}
