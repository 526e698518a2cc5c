package com.jalrivio.ruskin.server;

import com.jalrivio.ruskin.server.common.RBRManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The server part as the workbench starts it, for the tests of this module and of the modules above
 * (through its test jar); what the program's start gives before it is com.jalrivio.ruskin.data.Plugins.
 */
public final class ServerTestSupport {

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

    private ServerTestSupport() {
    }
}
