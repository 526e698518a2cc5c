/*
 * Tests the in-process simulated L1, L2 and MLM instruments that RBRManager adds as transports.
 * Each helper registers a listener on that family's ServerEvent bus before the add, waits up to 10
 * s for the announcement, then removes the listener and returns the announced server model. The
 * tests then drive the models: logging on and off, an L2 download to an .rsk file checked directly
 * in SQLite, and L1 battery estimates. They also cover RPC-side models built over the same
 * instrument, MLM HEM settings, and the manager's status table. All tests share the RBRManager
 * singleton and the event buses, so each helper filters or removes its listener so it does not
 * catch another test's instrument.
 */
package com.jalrivio.ruskin.server.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.data.DataTestSupport;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.simulation.CreateGenericL2Instrument;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.instruments.ID_TR1050;
import com.jalrivio.ruskin.instruments.ID_TR1060;
import com.jalrivio.ruskin.instruments.ID_XR420;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.instruments.SimulateMLM;
import com.jalrivio.ruskin.server.rbrinstrument.logger.L1ServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger.ServerLoggerModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2ServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.MLMServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.ServerMLMModel;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The in-process simulated instruments, added through RBRManager as the simulate dialogs add them
 * and announced on the event bus that the client side listens to.
 */
class SimulatedInstrumentJobsTest {

    @BeforeAll
    static void setUp() throws Exception {
        Plugins.start();
    }

    /**
     * secondsLogged moves the logging start that many seconds into the past, so memory already
     * holds that many seconds of samples. The serial ID becomes 900000 + secondsLogged; for
     * example, 20 gives "900020".
     */
    private static L2ServerModel addL2(int secondsLogged) throws Exception {
        CreateGenericL2Instrument description = new CreateGenericL2Instrument();
        // Two channels fix the sample size at 2 × 4 bytes, which the memory and row checks below
        // rely on.
        description.setChannels(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey() });
        description.setSerialID(String.valueOf(900000 + secondsLogged));
        description.setLoggingStartTime(new Date(System.currentTimeMillis() - secondsLogged * 1000L));
        // The end is an hour ahead, so the instrument is still within its logging window during
        // the test.
        description.setLoggingEndTime(new Date(System.currentTimeMillis() + 3600 * 1000L));
        // An AtomicReference carries the model out of the listener, which may be called on another
        // thread.
        AtomicReference<L2ServerModel> added = new AtomicReference<L2ServerModel>();
        com.jalrivio.ruskin.L2.events.IServerBroadcastEventListener listener = new com.jalrivio.ruskin.L2.events.IServerBroadcastEventListener() {
            public void instrumentFinishedInitialisation(String instrumentName, Boolean success) {}
            public void instrumentAdded(L2ServerModel loggerModel, HashMap properties) {
                // Only the announcement with this helper's serial ID is kept, since other
                // simulated L2s can be announced on the same bus.
                if (loggerModel.getSerialID().equals(description.getSerialID())) {
                    added.set(loggerModel);
                }
            }
            public void instrumentRemoved(String instrumentName) {}
        };
        // The listener goes on before the add, so that an announcement made at once is not missed.
        com.jalrivio.ruskin.L2.events.ServerEvent.getListenerManager().addListenerObject(listener);
        RBRManager.getInstance().addSimulatedTransport(description);
        assertTrue(Plugins.waitFor(() -> added.get() != null, 10000), "L2 announced");
        // Removing the listener keeps later adds from being caught by this test's reference.
        com.jalrivio.ruskin.L2.events.ServerEvent.getListenerManager().removeListenerObject(listener);
        return added.get();
    }

    @Test
    void simulatedL2LogsAndDownloadsToADataset() throws Exception {
        L2ServerModel l2 = addL2(20);
        l2.setLoggingEnabled(true);
        assertEquals(L2State.LOGGING, l2.getState());
        l2.setLoggingEnabled(false);
        int used = l2.getMemoryUsed();
        // Expected usage is 512 + 20 s × 2 channels × 4 bytes = 672 bytes. The tolerance of 8
        // allows exactly one sample more or less.
        assertEquals(512 + 20 * 2 * 4, used, 8);

        File rsk = new File(Plugins.logs(), "download.rsk");
        l2.startDownload(false, rsk.getPath(), "burst", "deployment");
        // The download runs in the background; waiting for isDownloading to clear stops it from
        // racing the checks below.
        assertTrue(Plugins.waitFor(() -> !l2.isDownloading(), 10000));
        assertFalse(l2.wasDownloadCanceled());
        assertEquals(1.0, l2.getDownloadProgress(), 1e-9);
        // Rows equal the sample bytes divided by 8; for example, (672 − 512) / 8 = 20. The dataset
        // can be written after the download reports done, so this is polled.
        assertTrue(Plugins.waitFor(() -> DataTestSupport.dataRows(rsk) == (used - 512) / 8, 10000), "dataset written");
        // The .rsk file is opened as an SQLite database through JDBC and read directly.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + rsk.getPath());
                ResultSet rs = c.createStatement().executeQuery("select count(*), min(tstamp), max(tstamp) from data")) {
            assertTrue(rs.next());
            assertEquals((used - 512) / 8, rs.getInt(1));
            // Timestamps are in milliseconds at one sample per second, so 20 rows span 1000 × 19 =
            // 19000 ms.
            assertEquals(1000L * (rs.getInt(1) - 1), rs.getLong(3) - rs.getLong(2));
        }
    }

    @Test
    void simulatedL2WithEmptyMemoryRefusesToDownload() throws Exception {
        // With zero seconds logged, logging starts now and the memory holds nothing.
        L2ServerModel l2 = addL2(0);
        assertEquals(0, l2.getMemoryUsed());
        assertThrows(Exception.class, () -> l2.startDownload(false, new File(Plugins.logs(), "none.rsk").getPath(), "b", "d"));
    }

    @Test
    void simulatedL1IsAnnouncedAndStartsAndStopsLogging() throws Exception {
        L1ServerModel l1 = addL1(new ID_TR1050(false));
        assertNotNull(l1.getModel());
        l1.setLoggingEnabled(true);
        assertTrue(l1.getLoggingEnabled());
        l1.setLoggingEnabled(false);
        assertFalse(l1.getLoggingEnabled());
        // the same instrument under the RPC-side model: found, started up and its clock read
        ServerLoggerModel model = new ServerLoggerModel(l1.getInstrument());
        // The RPC channel is set before instrumentFound and startup, which this test runs in that
        // order.
        model.setRPCChannel(new ServerClientChannel(model));
        model.instrumentFound();
        model.startup();
        // The two clocks are read at different moments, so up to 2000 ms apart is accepted.
        assertEquals((double) l1.getInstrument().getTime().getTime(), model.getTime().getTime(), 2000);
    }

    @Test
    void keptAwakeModelOfASimulatedL1IsNotInFactoryMode() throws Exception {
        L1ServerModel l1 = addL1(new ID_TR1050(false));
        // A model built with the second argument true must not report factory mode.
        assertFalse(new ServerLoggerModel(l1.getInstrument(), true).isFactoryMode());
    }

    @Test
    void halvedTR1060BatteryEstimateIsTheSameEachTime() throws Exception {
        ID_TR1060 description = new ID_TR1060(false);
        L1ServerModel l1 = addL1(description);
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // The preference store is shared, so the finally block returns the key to its default for
        // later tests.
        store.setValue("HALF_TR1060_CURRENT_VALUES", true);
        try {
            Double first = l1.getEstimatedBatteryUsagePercent(description);
            // Both the estimate and the minimized period must be equal on a repeated call with
            // this preference set.
            assertEquals(first, l1.getEstimatedBatteryUsagePercent(description));
            assertEquals(l1.minimizeSamplingPeriodForBatteryUsage(description), l1.minimizeSamplingPeriodForBatteryUsage(description));
        } finally {
            store.setToDefault("HALF_TR1060_CURRENT_VALUES");
        }
    }

    /**
     * A Rinko oxygen logger sampling every 5 s, sooner than it can power down between samples, stays powered: the
     * longest deployment its battery allows is the one whose estimated usage is the whole battery.
     */
    @Test
    void poweredLoggerLastsAsLongAsItsEstimatedUsageAllows() throws Exception {
        // An XR420 with two channels, O and T.
        ID_XR420 description = new ID_XR420(new String[] { "O", "T" }, false, false, new Boolean[] { false, false });
        L1ServerModel l1 = addL1(description);
        ServerLoggerModel model = new ServerLoggerModel(l1.getInstrument(), true);
        // The result is not used; the model is asked once for this description before the period
        // is stored.
        model.getMinimumIntegerSamplingPeriod(description);
        description.store(LDKey.LOGGINGSAMPLINGPERIOD, 5);
        // A 5 s period is below the powered-down limit the test is built around, so the logger
        // must stay powered.
        assertTrue(model.isPowerAlwaysOnRequired(description));
        // The maximized end time is stored back into the description; the estimate it gives must
        // then be 100% within 0.01.
        description.store(LDKey.LOGGINGENDTIME, model.maximizeLoggingEndTimeForBatteryUsage(description));
        assertEquals(1.0, model.getEstimatedBatteryUsagePercent(description), 0.01);
        // The same holds through the L1 server model as through the RPC-side model.
        description.store(LDKey.LOGGINGENDTIME, l1.maximizeLoggingEndTimeForBatteryUsage(description));
        assertEquals(1.0, l1.getEstimatedBatteryUsagePercent(description), 0.01);
    }

    /**
     * Battery estimates count their channels apart: one running at once on another thread, or one that failed midway
     * on a description whose autoranging list lacks the fluorometer's entry, leaves an estimate as it was.
     */
    @Test
    void batteryEstimatesCountTheirChannelsApart() throws Exception {
        ID_XR420 description = new ID_XR420(new String[] { "C", "T", "P" }, false, false, new Boolean[] { false, false, false });
        L1ServerModel l1 = addL1(description);
        ServerLoggerModel model = new ServerLoggerModel(l1.getInstrument(), true);
        model.getMinimumIntegerSamplingPeriod(description);
        // Baselines for the three-channel description, against which each later estimate is
        // compared for exact equality.
        Double before = model.getEstimatedBatteryUsagePercent(description), l1Before = l1.getEstimatedBatteryUsagePercent(description);
        // A fourth channel, F, gives a description whose estimate differs and is counted over
        // different channels.
        ID_XR420 fluorometer = new ID_XR420(new String[] { "C", "T", "P", "F" }, false, false, new Boolean[] { false, false, false, false });
        Thread other = new Thread(() -> {
            // 5000 rounds on each model keep the other thread busy while the loop below compares
            // estimates.
            for (int i = 0; i < 5000; i++) {
                model.getEstimatedBatteryUsagePercent(fluorometer);
                l1.getEstimatedBatteryUsagePercent(fluorometer);
            }
        });
        other.start();
        // The loop runs for as long as the other thread does; each estimate must equal its
        // baseline exactly, not just approximately.
        while (other.isAlive()) {
            assertEquals(before, model.getEstimatedBatteryUsagePercent(description), "beside another");
            assertEquals(l1Before, l1.getEstimatedBatteryUsagePercent(description), "beside another");
        }
        // Cutting the autoranging list to its first 3 entries drops the fluorometer's, so an
        // estimate over four channels runs past the end.
        fluorometer.store(LDKey.AUTORANGINGINFO, Arrays.copyOf((Object[]) fluorometer.read(LDKey.AUTORANGINGINFO), 3));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> model.getEstimatedBatteryUsagePercent(fluorometer));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> l1.getEstimatedBatteryUsagePercent(fluorometer));
        // After the failed estimates, the original description must still give its baseline.
        assertEquals(before, model.getEstimatedBatteryUsagePercent(description), "after a failed one");
        assertEquals(l1Before, l1.getEstimatedBatteryUsagePercent(description), "after a failed one");
    }

    /**
     * Unlike addL2, this keeps whichever L1 is announced while the listener is on, without
     * matching a serial ID.
     */
    private static L1ServerModel addL1(LoggerDescription description) throws Exception {
        AtomicReference<L1ServerModel> added = new AtomicReference<L1ServerModel>();
        com.jalrivio.ruskin.L1.events.IServerBroadcastEventListener listener = new com.jalrivio.ruskin.L1.events.IServerBroadcastEventListener() {
            public void instrumentFinishedInitialisation(String instrumentName) {}
            public void instrumentAdded(L1ServerModel loggerModel, HashMap properties) {
                added.set(loggerModel);
            }
            public void instrumentRemoved(String instrumentName) {}
        };
        com.jalrivio.ruskin.L1.events.ServerEvent.getListenerManager().addListenerObject(listener);
        RBRManager.getInstance().addSimulatedTransport(description);
        assertTrue(Plugins.waitFor(() -> added.get() != null, 10000), "L1 announced");
        com.jalrivio.ruskin.L1.events.ServerEvent.getListenerManager().removeListenerObject(listener);
        return added.get();
    }

    @Test
    void simulatedMLMIsAnnouncedAndKeepsItsHEMSettings() throws Exception {
        AtomicReference<MLMServerModel> added = new AtomicReference<MLMServerModel>();
        com.jalrivio.ruskin.MLM.events.IServerBroadcastEventListener listener = new com.jalrivio.ruskin.MLM.events.IServerBroadcastEventListener() {
            public void instrumentAdded(MLMServerModel loggerModel, HashMap properties) {
                added.set(loggerModel);
            }
            public void instrumentRemoved(String instrumentName) {}
        };
        com.jalrivio.ruskin.MLM.events.ServerEvent.getListenerManager().addListenerObject(listener);
        // The MLM goes through its own add method and is announced on the MLM bus, not on the L1
        // or L2 one.
        RBRManager.getInstance().addSimulatedMLMTransport(SimulateMLM.simulateMLMD_MLM1000());
        assertTrue(Plugins.waitFor(() -> added.get() != null, 10000), "MLM announced");
        com.jalrivio.ruskin.MLM.events.ServerEvent.getListenerManager().removeListenerObject(listener);
        MLMServerModel mlm = added.get();
        assertNotNull(mlm.getHEMDetails());
        // The sleep timeout must read back as set, within 1e-9.
        mlm.setHEMSleepTimeout(12.5);
        assertEquals(12.5, mlm.getHEMSleepTimeout(), 1e-9);
        // the same instrument under the RPC-side model: found and its clock read
        ServerMLMModel model = new ServerMLMModel(mlm.getInstrument());
        model.instrumentFound();
        // The RPC-side model's time must be within 2000 ms of the simulated HEM clock.
        assertEquals((double) mlm.getInstrument().getHEMClock().getTime(), model.getTime().getTime(), 2000);
    }

    @Test
    void simulatedTransportsAreListedAndDisablingOneRemovesIt() throws Exception {
        // One second logged is enough to create a simulated transport, and its serial ID differs
        // from the other tests' instruments.
        addL2(1);
        RBRManager manager = RBRManager.getInstance();
        ITransportNames names = new ITransportNames(manager);
        String name = names.lastSimulated();
        assertNotNull(manager.getTransportByName(name));
        manager.disableTransportByName(name);
        // Disabling a simulated transport removes it from the manager, so the same name is no
        // longer found.
        assertNull(manager.getTransportByName(name));
    }

    /** Reads the status table as the local-server preference page does. */
    private static class ITransportNames {
        final RBRManager manager;

        ITransportNames(RBRManager manager) {
            this.manager = manager;
        }

        /**
         * Scans the status rows, each an Object[] whose first element is the transport name. For
         * names that start with "Simulated", the text after those 9 letters is parsed as a number;
         * for example, "Simulated12" gives 12. The highest number wins, and null is returned when
         * there is no simulated transport.
         */
        String lastSimulated() {
            String best = null;
            int bestIndex = -1;
            for (Object o : manager.getTransportsStatus()) {
                String name = (String) ((Object[]) o)[0];
                if (name.startsWith("Simulated") && Integer.parseInt(name.substring(9)) > bestIndex) {
                    bestIndex = Integer.parseInt(name.substring(9));
                    best = name;
                }
            }
            return best;
        }
    }
}
