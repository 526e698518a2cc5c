/*
 * Checks that DebugPreferencePage.setDebugLevel copies the client and server level names from the
 * UI store onto the Log4J loggers. It also checks that DownloadIntervalPreference stores a
 * logger's schedule as a semicolon-separated string keyed by serial and reads it back. The level
 * test restores both defaults at its end, since the loggers and the store are shared with later
 * tests.
 */
package com.jalrivio.ruskin.preferences;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.UiTestSupport;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.DownloadScheduleThread.ScheduleOptions;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import org.apache.log4j.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The preference defaults, the debug levels they set, and the per-logger download schedule. */
class PreferencesTest {

	@BeforeAll
	static void setUp() throws Exception {
		UiTestSupport.setUp();
	}

	@Test
	void defaultLevelsAndTheDebugPageChoicesReachTheLoggers() {
		UiTestSupport.uiStore.setToDefault(PreferenceConstants.CLIENT_DEBUG_LEVEL);
		UiTestSupport.uiStore.setToDefault(PreferenceConstants.SERVER_DEBUG_LEVEL);
		// With both keys at their defaults, the assertions expect the client and debug loggers at
		// DEBUG and the server logger at INFO.
		DebugPreferencePage.setDebugLevel(UiTestSupport.uiStore);
		assertEquals(Level.DEBUG, Log4JLogger.getClientLogger().getLevel());
		assertEquals(Level.DEBUG, Log4JLogger.getDebugLogger().getLevel());
		assertEquals(Level.INFO, Log4JLogger.getServerLogger().getLevel());

		UiTestSupport.uiStore.setValue(PreferenceConstants.CLIENT_DEBUG_LEVEL, "ERROR");
		UiTestSupport.uiStore.setValue(PreferenceConstants.SERVER_DEBUG_LEVEL, "TRACE");
		DebugPreferencePage.setDebugLevel(UiTestSupport.uiStore);
		assertEquals(Level.ERROR, Log4JLogger.getClientLogger().getLevel());
		assertEquals(Level.TRACE, Log4JLogger.getServerLogger().getLevel());

		// a name that is not a level leaves the loggers as they are
		UiTestSupport.uiStore.setValue(PreferenceConstants.CLIENT_DEBUG_LEVEL, "LOUD");
		DebugPreferencePage.setDebugLevel(UiTestSupport.uiStore);
		assertEquals(Level.ERROR, Log4JLogger.getClientLogger().getLevel());

		UiTestSupport.uiStore.setToDefault(PreferenceConstants.CLIENT_DEBUG_LEVEL);
		UiTestSupport.uiStore.setToDefault(PreferenceConstants.SERVER_DEBUG_LEVEL);
		DebugPreferencePage.setDebugLevel(UiTestSupport.uiStore);
	}

	@Test
	void downloadScheduleIsReadBackFromItsTenFields() {
		// Of the ten fields, the schedule option comes first and the directory ninth, with
		// true/false flags between and after them; the assertions below fix what this exact string
		// must read back as.
		DownloadIntervalPreference.setDownloadIntervalPreference("S1", "WEEK;false;true;true;false;true;false;false;/data;false");
		DownloadIntervalPreference prefs = new DownloadIntervalPreference("S1");
		assertTrue(prefs.isAutomaticSchedule());
		assertEquals(ScheduleOptions.WEEK, prefs.getScheduleOption());
		assertArrayEquals(new RBRFileTypeID[] { RBRFileTypeID.MAT, RBRFileTypeID.RTEXT_EU, RBRFileTypeID.WAVE },
				prefs.getExportTypes());
		assertEquals("/data", prefs.getFileDirectory());
		assertFalse(prefs.isFullSpeed());

		// another logger has no schedule, and one field short is no schedule either
		assertFalse(new DownloadIntervalPreference("S2").isAutomaticSchedule());
		// Nine fields, one short of ten: the assertions expect no automatic schedule, yet
		// isFullSpeed still reads true.
		DownloadIntervalPreference.setDownloadIntervalPreference("S3", "DAY;true;true;true;true;true;true;true;/data");
		assertFalse(new DownloadIntervalPreference("S3").isAutomaticSchedule());
		assertTrue(new DownloadIntervalPreference("S3").isFullSpeed());

		// Once cleared, S1 reads as having no schedule, the same as a serial that was never
		// stored.
		DownloadIntervalPreference.clearDownloadIntervalPreference("S1");
		assertFalse(new DownloadIntervalPreference("S1").isAutomaticSchedule());
	}
}
