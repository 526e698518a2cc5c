package com.jalrivio.ruskin.server;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.server.common.RBRManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * What the program's start gives the server part before it runs: log files (as 006 Application
 * sets them), the data plug-in with its preference store and the OS name (as OSGi gives them).
 */
public final class ServerTestSupport {

    public static File dir;
    public static final PreferenceStore store = new PreferenceStore();

    public static synchronized void setUp() throws Exception {
        if (dir != null) {
            return;
        }
        dir = Files.createTempDirectory("p007test").toFile();
        Log4JLogger.setlogFileName(new File(dir, "ruskin.log").getPath());
        Log4JLogger.setlogFileForInstrument(new File(dir, "ruskin_instrument.log").getPath());
        Log4JLogger.setSerialPortLogFileNameAndTelnetPort(new File(dir, "ruskin_serial.log").getPath(), null);
        Log4JLogger.setFactoryLogFileName(new File(dir, "factory.log").getPath());
        Activator data = new Activator() {
            @Override
            public IPreferenceStore getPreferenceStore() {
                return store;
            }

            @Override
            public String getVersion() {
                return "1.0.0";
            }
        };
        Field plugin = Activator.class.getDeclaredField("plugin");
        plugin.setAccessible(true);
        plugin.set(null, data);
        // what Platform.getOS() answers from under OSGi (the TCP/IP port asks it)
        System.setProperty("osgi.os", System.getProperty("os.name").toLowerCase());
    }

    /**
     * Starts the manager's servers as the workbench does, once for the tests of this JVM: a shutdown
     * (ManagerTest) leaves the TCP/IP server's thread running, as in the program, and a second start
     * would run two of them over one host list.
     */
    public static synchronized void startManager() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("TCPIPServer") && t.isAlive()) {
                return;
            }
        }
        RBRManager.getInstance().configureAndStart(false, new ArrayList<String>(), new HashMap<String, Integer>());
    }

    /** Polls until the condition holds, for at most the given time. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Boolean ok = condition.call();
            if (ok != null && ok) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private ServerTestSupport() {
    }
}
