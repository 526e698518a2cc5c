/*
 * Checks the preference defaults and, for each page, that OK stores what the page showed.
 * okUnchanged writes chosen values into the store, builds the page on a throwaway SWT shell,
 * resets the keys to default, then calls performOk and compares the stored text with the chosen
 * values. Keys are reset again in finally so that no test leaves values in the shared store.
 */
package com.jalrivio.ruskin.data.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.DataTestSupport;

import java.lang.reflect.Field;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The defaults, and the preference pages: each shows the stored settings and stores them back on
 * OK under the keys it read them from. (The factory page asks the factory server about the
 * password as it opens, so it is left out.)
 */
class PreferencePagesTest {

	/**
	 * The data plugin's store, fetched anew before each test.
	 */
	private IPreferenceStore store;

	@BeforeEach
	void setUp() throws Exception {
		DataTestSupport.start();
		store = Activator.getDefault().getPreferenceStore();
	}

	@Test
	void defaults() {
		assertEquals(10.1325f, store.getDefaultFloat("ATMOSPHERIC_PRESSURE_KEY"));
		assertEquals(4, store.getDefaultInt("MIN_FIRMWARE_VERSION"));
		assertEquals(30, store.getDefaultInt(PreferenceConstants.MS310_AVG_TIME));
		// LOG_FILE_SIZE lives in the common plugin's store, not in the data one.
		assertEquals(1, com.jalrivio.ruskin.common.Activator.getDefault().getPreferenceStore().getDefaultInt("LOG_FILE_SIZE"));
	}

	private void okUnchanged(PreferencePage page, Map<String, Object> settings) {
		for (Map.Entry<String, Object> setting : settings.entrySet()) {
			// Pattern-matching instanceof selects the store setter overload for each value type.
			// Any other value is cast to String, so a value of another type would throw
			// ClassCastException.
			if (setting.getValue() instanceof Boolean b)
				store.setValue(setting.getKey(), b);
			else if (setting.getValue() instanceof Integer i)
				store.setValue(setting.getKey(), i);
			else if (setting.getValue() instanceof Float f)
				store.setValue(setting.getKey(), f);
			else if (setting.getValue() instanceof Double d)
				store.setValue(setting.getKey(), d);
			else
				store.setValue(setting.getKey(), (String) setting.getValue());
		}
		Shell shell = new Shell(Display.getDefault());
		try {
			page.createControl(shell);
			// what the page stored is what it was shown
			for (String key : settings.keySet())
				store.setToDefault(key);
			page.performOk();
			for (Map.Entry<String, Object> setting : settings.entrySet())
				assertEquals(setting.getValue().toString(), store.getString(setting.getKey()), setting.getKey());
		} finally {
			shell.dispose();
			for (String key : settings.keySet())
				store.setToDefault(key);
		}
	}

	@Test
	void derivedChannelsPage() {
		okUnchanged(new DerivedChannelsPreferencePage(), Map.of("ATMOSPHERIC_PRESSURE_KEY", 10.5f, "DENSITY_KEY", 1.02f,
				"LATITUDE_KEY", 45.5f, "ENABLE_SAL_KEY", false, "SOS_METHOD_KEY", 2, "DIS_O2_OXY_CONC_UNIT_KEY", 0,
				"SAL_NO_COND_SENSOR_KEY", 30.0f, "TEMP_NO_SENSOR_KEY", 4.0f, "HYDROSTATIC_PRESSURE_KEY", 2.0f));
	}

	@Test
	void developerPage() {
		okUnchanged(new DeveloperPreferencePage(), Map.of(PreferenceConstants.LIVE_PLOT_SAMPLECOUNT_LIMIT, 1000,
				PreferenceConstants.COEFFICIENT_FOR_RINKO_DO_W_RBR_TEMP, 0.5, PreferenceConstants.SIZE_OF_DATA_TO_LOAD, 500));
	}

	/** A file size that is not a whole number is refused: OK leaves the page open. */
	@Test
	void developerPageRefusesAFractionalFileSize() throws Exception {
		DeveloperPreferencePage page = new DeveloperPreferencePage();
		Shell shell = new Shell(Display.getDefault());
		try {
			page.createControl(shell);
			// filesize is a private field, so reflection is used to reach the text widget and type
			// a value into it.
			Field filesize = DeveloperPreferencePage.class.getDeclaredField("filesize");
			filesize.setAccessible(true);
			((Text) filesize.get(page)).setText("1.5");
			// performOk returns false when it refuses the input, which keeps the page open.
			assertFalse(page.performOk());
		} finally {
			shell.dispose();
		}
	}

	@Test
	void tcalPage() {
		okUnchanged(new TCalPreferencePage(), Map.of("TCAL_OPERATOR", "Ann", "TCAL_GRAPH_VERTICAL_RANGE", 0.004));
	}

	@Test
	void ms310Page() {
		okUnchanged(new MS310PreferencePage(), Map.of(PreferenceConstants.MS310_AVG_TIME, 20, PreferenceConstants.MS310_GRAPH_LIMIT, 3,
				PreferenceConstants.MS310_VALID_DATA_THRESHOLD, 0.001, PreferenceConstants.MS310_SAMPLE_STORE_AUTO, false,
				PreferenceConstants.MS310_SAMPLE_STORE_INTERVAL, 15));
	}
}
