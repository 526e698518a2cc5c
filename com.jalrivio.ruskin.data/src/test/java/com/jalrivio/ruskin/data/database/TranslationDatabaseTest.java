/*
 * Stores a translation key and a French text through TranslationDatabaseWriter, after adding a
 * plug-in row and a page row with plain JDBC. The text is then read back by page, by language and
 * through the data writer's own user. The translation database is reached at the calibration host
 * preference. A second test points that preference at a free port and expects a null ID.
 */
package com.jalrivio.ruskin.data.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.DataTestSupport;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.preferences.PreferenceConstants;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The translation database on this machine (releng/mariadb.sh): keys and translations of one
 * plug-in page through TranslationDatabaseWriter, as TranslationSite keeps the properties files
 * in step with it.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class TranslationDatabaseTest {

    @Test
    void keysAndTranslationsOfAPageAreStoredAndReadBack() throws Exception {
        // Checked in this test rather than once for the class, since the other test needs no live
        // database.
        DataTestSupport.requireDatabase(PreferenceConstants.CALIBRATION_DATABASE_HOST, "ruskin_translation", "translate", "DB_PASSWORD");
        // the site's plug-ins and pages are entered by hand; the program only reads them
        String plugin = "plugin" + System.nanoTime(), page = "page" + System.nanoTime();
        // The plug-in and page names carry nanoTime, so rows left by earlier runs do not match.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://" + DataTestSupport.store().getString(PreferenceConstants.CALIBRATION_DATABASE_HOST) + "/ruskin_translation", "translate", "DB_PASSWORD");
                PreparedStatement p = c.prepareStatement("INSERT INTO plugin (name) VALUES (?)");
                PreparedStatement q = c.prepareStatement("INSERT INTO page (name) VALUES (?)")) {
            p.setString(1, plugin);
            p.executeUpdate();
            q.setString(1, page);
            q.executeUpdate();
        }
        TranslationDatabaseWriter db = TranslationDatabaseWriter.getWriter();
        Integer pluginID = db.getID("plugin", "name", plugin);
        Integer pageID = db.getID("page", "name", page);
        String key = "TestPage_TITLE_" + System.nanoTime();
        // A key not yet in the table gives a null ID.
        assertNull(db.getID("translation", "keyValue", key));

        db.insertKey(key, pluginID, pageID);
        db.updateTranslation("Bonjour", key, "fr");

        Object[] row = (Object[]) db.getTranslations("fr", plugin, page)[0];
        // The page query gives rows of key and text.
        assertArrayEquals(new Object[] { key, "Bonjour" }, row);
        // The per-language query gives key, page ID, plug-in ID and text.
        assertTrue(Arrays.stream(db.getTranslations("fr")).anyMatch(o -> Arrays.equals((Object[]) o, new Object[] { key, pageID, pluginID, "Bonjour" })));
        // A key without German text comes back with an empty string, not null.
        assertEquals("", ((Object[]) db.getTranslations("de", plugin, page)[0])[1]);
        assertTrue(Arrays.asList(db.getPageNames()).contains(page));
        // the data writer reads the same site with its own user
        assertTrue(Arrays.asList(new DatabaseWriter().getPluginNames()).contains(plugin));
    }

    @Test
    @Timeout(value = 30, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void anUnreachableDatabaseGivesNoId() throws Exception {
        // Nothing listens on a free port, so the connection fails; the default host is restored in
        // finally for the tests that follow.
        DataTestSupport.store().setValue(PreferenceConstants.CALIBRATION_DATABASE_HOST, "localhost:" + Plugins.freePort());
        try {
            assertNull(TranslationDatabaseWriter.getWriter().getID("plugin", "name", "data"));
        } finally {
            DataTestSupport.store().setToDefault(PreferenceConstants.CALIBRATION_DATABASE_HOST);
        }
    }
}
