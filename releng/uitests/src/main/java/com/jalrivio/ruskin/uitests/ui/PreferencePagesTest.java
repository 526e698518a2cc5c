/*
 * Opens the Preferences dialog on one page at a time, sets its controls as a user would, and
 * presses OK. Each test then checks the result in the UI plugin's preference store, in the
 * install's config.ini, or in the client logger's level. Each restores what it changed in a
 * finally block: store keys go back to their defaults and config.ini is rewritten from the bytes
 * read before the test, so the tests do not depend on each other's order.
 */
package com.jalrivio.ruskin.uitests.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.preferences.DebugPreferencePage;
import com.jalrivio.ruskin.preferences.PreferenceConstants;
import com.jalrivio.ruskin.uitests.UI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.log4j.Level;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

/** The General, Instrument and Debug pages of the Preferences dialog store what the user sets. */
class PreferencePagesTest {

	/**
	 * The UI plugin's store, which the pages tested here write and the tests reset.
	 */
	private final IPreferenceStore store = com.jalrivio.ruskin.ui.Activator.getDefault().getPreferenceStore();

	/** Opens the Preferences dialog on a page, lets the user set its controls and presses OK. */
	private static void set(String page, Consumer<Composite> user) throws Exception {
		UI.sync(() -> {
			// The page id is the prefix plus the given suffix: "general" gives
			// com.jalrivio.ruskin.preferences.general.
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(UI.window().getShell(), "com.jalrivio.ruskin.preferences." + page, null, null);
			// Otherwise open() would block this UI-thread block until the dialog closed, and its
			// controls could not be set.
			dialog.setBlockOnOpen(false);
			dialog.open();
			user.accept((Composite) ((IDialogPage) dialog.getSelectedPage()).getControl());
			// JFace keeps a dialog button's id in its data, and OK_ID is 0, so this is the OK
			// button.
			UI.select(UI.find(dialog.getShell(), Button.class, b -> b.getData() instanceof Integer id && id == 0));
			return null;
		});
	}

	/** Ticks or unticks a check box or radio button as a click does */
	private static void click(Composite page, String text, boolean selected) {
		Button button = UI.find(page, Button.class, b -> b.getText().equals(text));
		// setSelection fires no event, so UI.select follows to let the page's listeners see the
		// change.
		button.setSelection(selected);
		UI.select(button);
	}

	@Test
	void generalPageStoresTheScheduleControlsAndTheLanguage() throws Exception {
		// config.ini in the install's configuration folder holds osgi.nl, the locale the program
		// starts in.
		Path config = Path.of(Platform.getInstallLocation().getURL().getPath(), "configuration", "config.ini");
		// Kept to be written back in finally, since choosing a language rewrites this file.
		byte[] before = Files.readAllBytes(config);
		try {
			set("general", page -> {
				click(page, "Enable the download schedule controls", true);
				// English is unticked before Francais is ticked, as switching radio buttons by
				// hand does.
				click(page, "English", false);
				click(page, "Francais", true);
			});
			assertTrue(store.getBoolean(PreferenceConstants.DOWNLOAD_SCHEDULE_ENABLED));
			Properties ini = new Properties();
			ini.load(Files.newInputStream(config));
			// The French choice is expected as the bare code fr.
			assertEquals("fr", ini.getProperty("osgi.nl"));
		} finally {
			store.setToDefault(PreferenceConstants.DOWNLOAD_SCHEDULE_ENABLED);
			Files.write(config, before);
		}
	}

	@Test
	void generalPageKeepsALanguageWithARegion() throws Exception {
		Path config = Path.of(Platform.getInstallLocation().getURL().getPath(), "configuration", "config.ini");
		byte[] before = Files.readAllBytes(config);
		try {
			// Appends the locale fr_FR, which has a region that none of the page's buttons
			// carries.
			Files.write(config, (new String(before) + "\nosgi.nl=fr_FR\n").getBytes());
			// the user opens the page and presses OK without touching the language
			set("general", page -> {});
			Properties ini = new Properties();
			ini.load(Files.newInputStream(config));
			// Pressing OK without a change must still leave French, as the bare code fr.
			assertEquals("fr", ini.getProperty("osgi.nl"));
		} finally {
			Files.write(config, before);
		}
	}

	@Test
	void instrumentPageStoresTheSearchAndTheTimeout() throws Exception {
		try {
			set("instrument", page -> {
				click(page, "Keep instruments awake (search continuously)", false);
				// The first text field found on the page takes the timeout, which must come back
				// from the store as the int 42.
				UI.find(page, Text.class, t -> true).setText("42");
			});
			assertFalse(store.getBoolean(PreferenceConstants.LOCALSERVER_CONTINUOUSSEARCH));
			assertEquals(42, store.getInt(PreferenceConstants.XMLRPC_TIMEOUT));
		} finally {
			store.setToDefault(PreferenceConstants.LOCALSERVER_CONTINUOUSSEARCH);
			store.setToDefault(PreferenceConstants.XMLRPC_TIMEOUT);
		}
	}

	@Test
	void debugPageStoresAndAppliesTheClientLevel() throws Exception {
		try {
			set("debug", page -> {
				// Searching inside the group keeps the match to the client level's buttons, even
				// if other groups have an Error button.
				Control group = UI.find(page, Group.class, g -> g.getText().equals("Client debug level"));
				click((Composite) group, "Error", true);
			});
			assertEquals("ERROR", store.getString(PreferenceConstants.CLIENT_DEBUG_LEVEL));
			// Checks that the level was applied to the client logger, not only stored.
			assertEquals(Level.ERROR, Log4JLogger.getClientLogger().getLevel());
		} finally {
			store.setToDefault(PreferenceConstants.CLIENT_DEBUG_LEVEL);
			// Resetting the key alone would leave the logger at ERROR; setDebugLevel applies the
			// restored default again.
			DebugPreferencePage.setDebugLevel(store);
		}
	}
}
