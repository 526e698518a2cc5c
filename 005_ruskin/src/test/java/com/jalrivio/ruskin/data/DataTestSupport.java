package com.jalrivio.ruskin.data;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.preferences.PreferencesInitializer;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * What the program's start gives the data plug-in before its code runs: log files (as 006
 * Application sets them), the common and data plug-ins with their preference stores (as OSGi starts them), filled by the data plug-in's initializer (so every outside host is this
 * machine).
 */
public final class DataTestSupport {

    public static final PreferenceStore store = new PreferenceStore();
    public static final PreferenceStore commonStore = new PreferenceStore();

    public static synchronized void setUp() throws Exception {
        if (Activator.getDefault() != null) {
            return;
        }
        File dir = Files.createTempDirectory("p005test").toFile();
        Log4JLogger.setlogFileName(new File(dir, "ruskin.log").getPath());
        Log4JLogger.setlogFileForInstrument(new File(dir, "ruskin_instrument.log").getPath());
        Log4JLogger.setSerialPortLogFileNameAndTelnetPort(new File(dir, "ruskin_serial.log").getPath(), null);
        Log4JLogger.setFactoryLogFileName(new File(dir, "factory.log").getPath());
        set(com.jalrivio.ruskin.common.Activator.class, new com.jalrivio.ruskin.common.Activator() {
            @Override
            public IPreferenceStore getPreferenceStore() {
                return commonStore;
            }
        });
        set(Activator.class, new Activator() {
            @Override
            public IPreferenceStore getPreferenceStore() {
                return store;
            }

            @Override
            public String getVersion() {
                return "1.0.0";
            }
        });
        new PreferencesInitializer().initializeDefaultPreferences();
    }

    /**
     * The writers retry a refused connection for ever: fail at once when the calibration
     * database (releng/mariadb.sh) is not running on this machine.
     */
    public static void requireDatabase(String hostKey, String db, String user, String pass) throws Exception {
        setUp();
        DriverManager.setLoginTimeout(5);
        try (Connection c = DriverManager.getConnection("jdbc:mysql://" + store.getString(hostKey) + "/" + db, user, pass)) {
            // reachable
        } catch (Exception e) {
            throw new AssertionError("no calibration database on this machine: run releng/mariadb.sh", e);
        }
    }

    private static void set(Class<?> activator, Object plugin) throws Exception {
        Field field = activator.getDeclaredField("plugin");
        field.setAccessible(true);
        field.set(null, plugin);
    }

    private DataTestSupport() {
    }
}
