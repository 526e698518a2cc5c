package com.jalrivio.ruskin.server.common;

import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.server.transports.SerialServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starting and stopping the manager as the workbench does, with its per-port RF latencies. */
class ManagerTest {

    @BeforeAll
    static void setUp() throws Exception {
        Plugins.start();
    }

    @Test
    void managerStartsKeepsPortLatenciesAndStops() throws Exception {
        RBRManager manager = RBRManager.getInstance();
        HashMap<String, Integer> latencies = new HashMap<String, Integer>();
        latencies.put("/dev/ttyS9", 3);
        manager.configureAndStart(false, new ArrayList<String>(), latencies);
        assertTrue(manager.running);
        assertEquals(3, manager.getRFLatency("/dev/ttyS9"));
        assertEquals(0, manager.getRFLatency("/dev/ttyS8"));
        manager.setPortRFLatency("/dev/ttyS8", 2);
        assertEquals(2, manager.getRFLatency("/dev/ttyS8"));
        manager.shutdown();
        assertFalse(manager.running);
    }

    /** A serial server searching on demand (one of its own, not the manager's) stops while waiting for a refresh. */
    @Test
    void onDemandSerialServerStopsWhileWaitingForARefresh() throws Exception {
        Constructor<SerialServer> constructor = SerialServer.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        SerialServer server = constructor.newInstance();
        server.setContinuousTransportSearch(false);
        Thread thread = new Thread(server, "SerialServer on demand");
        thread.start();
        assertTrue(Plugins.waitFor(() -> thread.getState() == Thread.State.TIMED_WAITING, 5000), "waiting for a refresh");
        Thread stopper = new Thread(server::stop);
        stopper.start();
        stopper.join(5000);
        thread.join(5000);
        assertFalse(stopper.isAlive(), "stop() returned");
        assertFalse(thread.isAlive(), "server ended");
    }
}
