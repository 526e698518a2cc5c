package com.jalrivio.ruskin.data;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The data plug-in started as the framework would (Plugins), with its default preferences (so every
 * outside host is this machine), and the calibration database that the database tests need.
 */
public final class DataTestSupport {

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            Plugins.start();
            new com.jalrivio.ruskin.data.preferences.PreferencesInitializer().initializeDefaultPreferences();
            started = true;
        }
    }

    public static IPreferenceStore store() throws Exception {
        start();
        return Activator.getDefault().getPreferenceStore();
    }

    /**
     * The writers retry a refused connection for ever: fail at once when the calibration
     * database (releng/mariadb.sh) is not running on this machine.
     */
    public static void requireDatabase(String hostKey, String db, String user, String pass) throws Exception {
        DriverManager.setLoginTimeout(5);
        try (Connection c = DriverManager.getConnection("jdbc:mysql://" + store().getString(hostKey) + "/" + db, user, pass)) {
            // reachable
        } catch (Exception e) {
            throw new AssertionError("no calibration database on this machine: run releng/mariadb.sh", e);
        }
    }

    /**
     * The samples in an RSK file's data table, or -1 while it can't be read: a download's
     * processing thread writes the dataset on after the last page has been read.
     */
    public static int dataRows(File rsk) {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + rsk.getPath());
                ResultSet rs = c.createStatement().executeQuery("select count(*) from data")) {
            return rs.next() ? rs.getInt(1) : -1;
        } catch (SQLException e) {
            return -1;
        }
    }

    private DataTestSupport() {
    }
}
