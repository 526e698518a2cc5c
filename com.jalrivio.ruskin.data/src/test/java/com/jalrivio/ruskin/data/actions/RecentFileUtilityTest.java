/*
 * Checks RecentFileUtility.updateRecentFiles through the user preference node of LoadFileAction's
 * package, reading entries back under the keys "1", "2" and onward.
 */
package com.jalrivio.ruskin.data.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/**
 * The recent-files list that the File menu shows: newest first, no repeats, nine at most.
 */
class RecentFileUtilityTest {

	private static List<String> recent() {
		Preferences node = Preferences.userNodeForPackage(LoadFileAction.class);
		List<String> files = new ArrayList<>();
		// Reading stops at the first missing key.
		for (int i = 1; node.get(i + "", null) != null; i++)
			files.add(node.get(i + "", null));
		return files;
	}

	@Test
	void newestFirstWithoutRepeatsUpToNine() throws Exception {
		// The node holds real user preferences that persist between runs, so it is emptied first.
		Preferences.userNodeForPackage(LoadFileAction.class).clear();
		for (int i = 1; i <= 11; i++)
			RecentFileUtility.updateRecentFiles("/data/" + i + ".rsk");
		RecentFileUtility.updateRecentFiles("/data/5.rsk");
		// Eleven adds leave 11 down to 3; adding 5 again moves it to the front instead of
		// repeating it, so 3 remains the ninth entry.
		assertEquals(List.of("/data/5.rsk", "/data/11.rsk", "/data/10.rsk", "/data/9.rsk", "/data/8.rsk", "/data/7.rsk",
				"/data/6.rsk", "/data/4.rsk", "/data/3.rsk"), recent());
	}
}
