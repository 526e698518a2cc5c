package com.jalrivio.ruskin.server.common;

import com.jalrivio.ruskin.data.Plugins;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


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
}
