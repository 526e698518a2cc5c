/*
 * Tests how RBRManager starts and stops, and how it keeps per-port RF latencies, using the shared
 * singleton. It also tests a SerialServer in on-demand mode, where its thread waits until refresh
 * is set and then sets up the serial ports it finds. The on-demand tests use reflection to build a
 * separate manager and server wired to each other. socat supplies pseudo-terminals, and RXTX's
 * port-list system property is pointed at them. A check callback then runs while the server thread
 * does. The shared SerialServer's blacklist and that system property are the state these tests
 * share with the rest of the JVM.
 */
package com.jalrivio.ruskin.server.common;

import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.SerialServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;


import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starting and stopping the manager as the workbench does, with its per-port RF latencies. */
class ManagerTest {

    @BeforeAll
    static void setUp() throws Exception {
        // Starts the plugin side once for the class, before any test touches the manager.
        Plugins.start();
    }

    @Test
    void managerStartsKeepsPortLatenciesAndStops() throws Exception {
        RBRManager manager = RBRManager.getInstance();
        HashMap<String, Integer> latencies = new HashMap<String, Integer>();
        latencies.put("/dev/ttyS9", 3);
        // Only /dev/ttyS9 gets a latency at start; the next checks show that a port missing from
        // the map reads back as 0.
        manager.configureAndStart(false, new ArrayList<String>(), latencies);
        assertTrue(manager.running);
        assertEquals(3, manager.getRFLatency("/dev/ttyS9"));
        assertEquals(0, manager.getRFLatency("/dev/ttyS8"));
        // A latency can be added after start for a port that was not in the start map.
        manager.setPortRFLatency("/dev/ttyS8", 2);
        assertEquals(2, manager.getRFLatency("/dev/ttyS8"));
        manager.shutdown();
        assertFalse(manager.running);
    }

    /** A serial server searching on demand (one of its own, not the manager's) stops while waiting for a refresh. */
    @Test
    void onDemandSerialServerStopsWhileWaitingForARefresh() throws Exception {
        // The constructor is reached by reflection with setAccessible, so this server is separate
        // from the SerialServer singleton that the manager runs.
        Constructor<SerialServer> constructor = SerialServer.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        SerialServer server = constructor.newInstance();
        // With continuous search off, the thread idles until a refresh is requested, instead of
        // searching on its own.
        server.setContinuousTransportSearch(false);
        Thread thread = new Thread(server, "SerialServer on demand");
        thread.start();
        // TIMED_WAITING is taken as the sign that the thread has reached its wait for a refresh;
        // the wait gives up after 5000 ms.
        assertTrue(Plugins.waitFor(() -> thread.getState() == Thread.State.TIMED_WAITING, 5000), "waiting for a refresh");
        // stop() runs on its own thread, so a stop that blocks leaves stopper alive and fails the
        // assertion, rather than hanging the test.
        Thread stopper = new Thread(server::stop);
        stopper.start();
        stopper.join(5000);
        thread.join(5000);
        assertFalse(stopper.isAlive(), "stop() returned");
        assertFalse(thread.isAlive(), "server ended");
    }

    /** A refresh of the on-demand search sets up a port that has appeared: its transport is registered and opened, and searched. */
    @Test
    void onDemandRefreshSetsUpANewPort() throws Exception {
        // The symlink lives under the logs directory, and its path is both the transport name and
        // the search thread's suffix.
        File tty = new File(Plugins.logs(), "ttyOnDemand");
        onDemand(new ArrayList<String>(), (manager, server) -> {
            assertTrue(Plugins.waitFor(() -> manager.getTransportByName(tty.getPath()) != null
                    && manager.getTransportByName(tty.getPath()).isEnabled(), 5000), "port set up");
            // Each searched port gets a thread named "RS232SearchThread " plus its path, so the
            // thread's existence shows that the port was searched.
            assertTrue(Plugins.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("RS232SearchThread " + tty.getPath())), 5000), "searched");
        }, tty);
    }

    /** A refresh of the on-demand search opens the ports listed after a blacklisted one, whichever comes first. */
    @Test
    void onDemandRefreshGoesOnPastABlacklistedPort() throws Exception {
        // The blacklist holds A from the start, so the first refresh must still open B, which
        // comes after it.
        File a = new File(Plugins.logs(), "ttyOnDemandA");
        File b = new File(Plugins.logs(), "ttyOnDemandB");
        ArrayList<String> blacklist = new ArrayList<String>();
        blacklist.add(a.getPath());
        onDemand(blacklist, (manager, server) -> {
            assertTrue(Plugins.waitFor(() -> manager.getTransportByName(b.getPath()) != null
                    && manager.getTransportByName(b.getPath()).isEnabled(), 5000), "B opened while A is blacklisted");
            // the user swaps the two, as the local server page does
            manager.disableTransportByName(b.getPath());
            manager.enableTransportByName(a.getPath());
            // Setting refresh again asks the idle server for another pass, which must pick up A
            // now that it is enabled.
            server.refresh = true;
            assertTrue(Plugins.waitFor(() -> manager.getTransportByName(a.getPath()).isEnabled(), 5000), "A opened while B is blacklisted");
        }, a, b);
    }

    /** A second refresh leaves a port that is open and searched as it is, instead of reopening it under its search. */
    @Test
    void onDemandRefreshKeepsAnOpenPortOpen() throws Exception {
        File tty = new File(Plugins.logs(), "ttyOnDemandOpen");
        onDemand(new ArrayList<String>(), (manager, server) -> {
            assertTrue(Plugins.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("RS232SearchThread " + tty.getPath())), 5000), "searched");
            // The port object is kept so that the check after the refresh can compare identity,
            // not just a name.
            IPortIO port = manager.getTransportByName(tty.getPath()).getPortIO();
            server.refresh = true;
            // The server clears refresh when it has handled a pass, so this waits for one full
            // pass.
            assertTrue(Plugins.waitFor(() -> !server.refresh, 5000), "refreshed");
            // The extra second gives any reopen that follows the pass time to show before identity
            // is compared.
            Thread.sleep(1000);
            assertSame(port, manager.getTransportByName(tty.getPath()).getPortIO(), "the same port");
        }, tty);
    }

    /**
     * Lets each on-demand test run its checks against the private manager and server, with
     * exceptions passed up to the test.
     */
    interface OnDemandCheck {
        void check(RBRManager manager, SerialServer server) throws Exception;
    }

    /**
     * Runs an on-demand serial server of its own, with a manager of its own, over pseudo-terminals from socat, refreshed
     * once; the shared serial server, if running, is kept off them by its blacklist.
     */
    private static void onDemand(ArrayList<String> blacklist, OnDemandCheck check, File... ttys) throws Exception {
        // Without an executable socat the test is skipped, not failed.
        assumeTrue(new File("/usr/bin/socat").canExecute(), "socat");
        Constructor<RBRManager> managerConstructor = RBRManager.class.getDeclaredConstructor();
        managerConstructor.setAccessible(true);
        RBRManager manager = managerConstructor.newInstance();
        Constructor<SerialServer> constructor = SerialServer.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        SerialServer server = constructor.newInstance();
        server.setContinuousTransportSearch(false);
        // The server and manager are wired both ways, so transports the server sets up are
        // registered with this manager, not with the singleton.
        server.setManager(manager);
        server.setportBlackListInitial(blacklist);
        manager.serialserver = server;
        ArrayList<Process> socats = new ArrayList<Process>();
        StringBuilder ports = new StringBuilder();
        for (File tty : ttys) {
            // The shared SerialServer blacklists each pseudo-terminal, so that if it is running it
            // does not open the same port.
            SerialServer.getInstance().setportBlackList(tty.getPath(), true);
            // socat links a raw pseudo-terminal with echo off to cat, so bytes written to the port
            // come back as if from an instrument.
            socats.add(new ProcessBuilder("/usr/bin/socat", "pty,link=" + tty + ",raw,echo=0", "exec:cat").start());
            // The link can take up to 15 s to appear after socat starts.
            assertTrue(Plugins.waitFor(tty::exists, 15000), "pseudo-terminal");
            // Paths are joined with the platform's path separator; for example, two ports give
            // "…/ttyOnDemandA:…/ttyOnDemandB" on Unix.
            ports.append(ports.length() == 0 ? "" : File.pathSeparator).append(tty.getPath());
        }
        // RXTX reads this property as the list of serial ports to enumerate, which limits the
        // search to the pseudo-terminals.
        System.setProperty("gnu.io.rxtx.SerialPorts", ports.toString());
        Thread thread = new Thread(server, "SerialServer on demand");
        thread.start();
        try {
            // refresh is set only after the thread has started, so the first pass runs once the
            // server is waiting.
            server.refresh = true;
            check.check(manager, server);
        } finally {
            // The server is stopped first so it cannot reopen a port while its transports are
            // disabled and socat is killed.
            server.stop();
            thread.join(5000);
            for (File tty : ttys) {
                ITransport transport = manager.getTransportByName(tty.getPath());
                // A transport is null when the port was never set up, for example a blacklisted
                // one.
                if (transport != null)
                    transport.disable();
            }
            System.clearProperty("gnu.io.rxtx.SerialPorts");
            for (Process socat : socats)
                socat.destroy();
        }
    }
}
