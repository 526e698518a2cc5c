/*
 * Keeps one lazily created manager that starts serial and TCP/IP server threads, hands each server
 * itself and a port blacklist, and then holds the set of transports they report back through
 * addTransport. configureAndStart must run first, because both servers are given the blacklist and
 * settings it stores before their threads start. Transport lookups and enable or disable calls
 * match on transport name and push the resulting blacklist state to the serial server. TCals are
 * kept in a list that is created when the first one is added and is searched by port when one is
 * removed, which also closes its sockets. Several methods give fixed answers shaped like the
 * service-advertising getters.
 */
package com.jalrivio.ruskin.server.common;

import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.instruments.HEMDescription;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.TCalManager;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.TCalModel;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.TCalSerialCommandHandler;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RS232Transport;
import com.jalrivio.ruskin.server.transports.SerialServer;
import com.jalrivio.ruskin.server.transports.SimulatedMLMTransport;
import com.jalrivio.ruskin.server.transports.SimulatedTransport;
import com.jalrivio.ruskin.server.transports.TCPIPServer;
import com.jalrivio.ruskin.server.transports.TCPIPTransport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

/**
 * The RBRManager singleton, used by the RBR software to communicate with instruments or installed
 * TCals over TCP/IP or serial ports.
 * 
 */
public class RBRManager {

    /**
     * Public so other classes, such as the processor factory, can log through the shared manager
     * instance.
     */
    public Logger debugLogger = Log4JLogger
            .getServerLogger();

    /**
     * Singleton
     */
    private static RBRManager singleton = null;

    /**
     * The TCal manager.
     */
    @SuppressWarnings("unused")
    protected TCalManager tCalManager = null;

    /**
     * The serial server thread.
     */
    Thread serialserverthread = null;

    /**
     * The TCP/IP server thread.
     */
    Thread tcpipserverthread = null;

    /**
     * The simulated instrument server thread.
     */
    Thread simulatedserverthread;

    /**
     * The simulated instrument server flag.
     */
    static boolean simulatedserverstop = false;

    /**
     * The channel used to communicate with this class.
     */
    ServerClientChannel managerchannel;

    /**
     * List of connected TCals.
     */
    ArrayList<TCalModel> tCalList;

    /**
     * The serial server.
     */
    SerialServer serialserver;

    /**
     * The tcpip server.
     */
    TCPIPServer tcpipserver;

    /**
     * The model of the Manager.
     */
    String model;

    /**
     * A mapping of port names, e.g. COM1, to their RF-module latencies in milliseconds.
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, Integer> portLatencyMap = new HashMap();

    /**
     * Whether it should be advertised to the network, in addition to the local host machine.
     */
    @SuppressWarnings("unused")
    private Boolean ispublic = false;

    /**
     * Whether the manager has been started.
     */

    public boolean started = true;

    /**
     * Whether the manager is running.
     */

    public boolean running = false;

    /**
     * Null until configureAndStart runs; both servers are handed this list when enabled, so it
     * must be set before either enable method is called.
     */
    private ArrayList<String> transportInitialBlackList; // COM ports which the user has
                                                         // specifically marked to be
                                                         // ignored.

    private Set<ITransport> transports = new HashSet<ITransport>();

    /**
     * Builds the instance on the first call and returns that same one afterwards; the private
     * constructor makes this the only way to obtain a manager.
     */
    static public RBRManager getInstance() {
        if (singleton == null) {
            singleton = new RBRManager();
        }
        return singleton;
    }

    /**
     * Incremented before each simulated transport is built and shared by all three simulated
     * kinds, so the first simulated transport gets 1 and the second gets 2, whatever their kinds.
     */
    private Integer simulatedCount = 0;

    TCalSerialCommandHandler tCalSerialCommandHandler;

    /**
     * Constructor for RBRManager.
     */
    private RBRManager() {

    }

    /**
     * Stores the settings, marks the manager running, then starts the serial server and after it
     * the TCP/IP server. If the serial start throws, the TCP/IP server and TCal are never started
     * and the failure is only logged, so the caller gets no signal.
     */
    @SuppressWarnings("unchecked")
    public void configureAndStart(Boolean ispublic,
            ArrayList<String> transportInitialBlackList) {

        this.ispublic = ispublic; // Whether we should advertise to network (in addition to
        // local machine)

        this.transportInitialBlackList = transportInitialBlackList;

        // Written under the manager's own monitor, the same lock that shutdown and the enable
        // methods use when they change this flag.
        synchronized (this) {
            running = true;
        }

        try {
            boolean continuous = true;
            // The servers are always started with this local false, whatever ispublic was passed
            // in; ispublic is only reported back by isPublic().
            boolean isPublic = false;

            enableLocalSerialTransports(continuous, isPublic);

            // Reached only if the serial server started, since a failure there jumps straight to
            // the catch.
            enableTCPIPTransports(continuous, isPublic);

            // If we wish to run the TCal server...
            if (CommandLine.getSingleton().isSet(CommandLine.TCALSERVER)) {
                // The TCal manager starts only when the command-line TCal option is set.
                startTCal();
            }

        } catch (XmlRpcException e) {
            debugLogger.error(e.getMessage());
        }

    }

    @SuppressWarnings("unchecked")
    public void configureAndStart(Boolean isPublic,
            ArrayList<String> transportBlackList,
            HashMap<String, Integer> portLatencyMap) {
        // Replaces the whole latency map with the caller's map rather than merging; it must not be
        // null, because getRFLatency and setPortRFLatency call it directly.
        this.portLatencyMap = portLatencyMap;
        configureAndStart(isPublic, transportBlackList);
    }

    /**
     * Unknown ports give 0: with a map of {COM1=250}, "COM1" returns 250 and "COM2" returns 0.
     */
    public int getRFLatency(String portName) {
        Integer nullableInt = portLatencyMap.get(portName);
        if (nullableInt == null) {
            return 0;
        } else {
            return nullableInt.intValue();
        }
    }

    public Boolean isStreaming() {
        return false;
    }

    public String getDNSSDResource() {
        return "_rbrmanager._tcp";
    }

    /**
     * Gives "RBRManager " plus the host name, for example "RBRManager lab-pc". If the lookup
     * fails, the leading space is never added and just "RBRManager" is returned.
     */
    public String getServiceName() {
        String hostname = "";
        try {
            hostname = " " + InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            debugLogger.warn("Could not identify localhost");
        }
        return "RBRManager" + hostname;
    }

    /**
     * Enable local serial transports.
     */
    public void enableLocalSerialTransports(boolean isContinuousTransportSearch,
            boolean isPublic)
            throws XmlRpcException {

        // Any exception during setup resets running to false and is rethrown as XmlRpcException
        // code 1; the original message only goes to the log.
        try {

            debugLogger.info("Starting serial server");
            // The server is configured before its thread starts, so its run loop sees these
            // settings from its first pass.
            serialserver = SerialServer.getInstance();
            serialserver.setManager(this);
            serialserver.setContinuousTransportSearch(isContinuousTransportSearch);
            serialserver.setContinuousInstrumentSearch(isContinuousTransportSearch);
            serialserver.setIsPublic(isPublic);
            serialserver.setportBlackListInitial(transportInitialBlackList);
            serialserverthread = new Thread(serialserver, "SerialServer");
            serialserverthread.start();

        } catch (Exception e) {
            synchronized (this) {
                running = false;
            }
            debugLogger.error(e.getMessage());
            throw (new XmlRpcException(1, "Could not start serial server"));
        }
    }

    /**
     * Enable tcp ip transports.
     */
    public void enableTCPIPTransports(boolean isContinuousTransportSearch, boolean isPublic)
            throws XmlRpcException {
        // Follows the serial path step for step, except that a failure reports the TCP/IP server.
        try {
            debugLogger.info("Starting TCPIP server");
            tcpipserver = TCPIPServer.getInstance();
            tcpipserver.setManager(this);
            tcpipserver.setContinuousTransportSearch(isContinuousTransportSearch);
            tcpipserver.setContinuousInstrumentSearch(isContinuousTransportSearch);
            tcpipserver.setIsPublic(isPublic);
            tcpipserver.setportBlackListInitial(transportInitialBlackList);
            tcpipserverthread = new Thread(tcpipserver, "TCPIPServer");
            tcpipserverthread.start();

        } catch (Exception e) {
            synchronized (this) {
                running = false;
            }
            debugLogger.error(e.getMessage());
            throw (new XmlRpcException(1, "Could not start TCPIP server"));
        }

    }

    /**
     * Disable tcp ip transports.
     */
    public void disableTCPIPTransports() {
        // Only TCP/IP transports are disabled, and they stay in the set, so they still appear in
        // getTransportsStatus.
        for (ITransport tr : transports) {
            if (tr instanceof TCPIPTransport) {
                tr.disable();
            }
        }

    }

    /**
     * Disable local serial transports.
     */
    public void disableLocalSerialTransports() {
        // Serial transports are disabled but not removed; shutdown does not call this.
        for (ITransport tr : transports) {
            if (tr instanceof RS232Transport) {
                tr.disable();
            }
        }

    }

    /**
     * Forces a refresh through the serial server, so searching for instruments is done again.
     */
    public synchronized void refreshSerialServer() {
        // Needs enableLocalSerialTransports to have run, or serialserver is null. The flag is set
        // before notifyAll so threads waiting on this manager see it when they wake, and the
        // method is synchronized because notifyAll needs the monitor.
        serialserver.refresh = true;
        notifyAll();
    }

    /**
     * Returns an array of object arrays describing the connected transports. Each object[] is an
     * array of the tranport name, the enabled state and status
     * 
     * @return Array of object arrays describing the connected transports.
     */
    public Object[] getTransportsStatus() {
        // One Object[3] of name, enabled state and status per transport, in HashSet iteration
        // order rather than the order the transports were added.
        Object[] nullO = null, result = nullO;
        result = new Object[transports.size()];
        int i = 0;
        for (ITransport tr : transports) {
            result[i] = new Object[] { tr.getName(), tr.isEnabled(), tr.getStatus() };
            i++;
        }
        return result;
    }

    public void addTransport(ITransport transport) {
        // Backed by a HashSet, so adding a transport equal to one already held keeps only one
        // entry.
        transports.add(transport);
    }

    /**
     * Each overload builds its transport from the description and the next counter value, then
     * registers it like any other transport.
     */
    public void addSimulatedTransport(LoggerDescription desc) {
        simulatedCount++;
        ITransport transport = new SimulatedTransport(desc, simulatedCount);
        addTransport(transport);
    }

    public void addSimulatedTransport(L2Description desc) {
        simulatedCount++;
        ITransport transport = new SimulatedTransport(desc, simulatedCount);
        addTransport(transport);
    }

    public void addSimulatedMLMTransport(HEMDescription desc) {
        simulatedCount++;
        ITransport transport = new SimulatedMLMTransport(desc, simulatedCount);
        addTransport(transport);
    }

    public void removeTransport(ITransport transport) {
        transports.remove(transport);
    }

    /**
     * A transport matches by exact name or by a status containing the name, and the first match in
     * set order wins. The break after each removal is required, because carrying on the for-each
     * loop after removing from the HashSet would throw ConcurrentModificationException.
     */
    public void removeTransportByName(String name) {
        for (ITransport tr : transports) {
            if (tr.getName().equals(name)) {
                tr.disable();
                removeTransport(tr);
                break;
            } else if (tr.getStatus().contains(name)) {
                // this might also remove the channel if the user enters an instruments name
                tr.disable();
                removeTransport(tr);
                break;
            }
        }
    }

    /**
     * Enables a transport by removing it from the blacklist.
     * 
     * @param name
     *            of the transport to be enabled
     */
    public void enableTransportByName(String name) {
        // Clears the transport's own blacklist flag, then tells the serial server the current
        // state; this goes to the serial server even when the name belongs to a TCP/IP transport.
        for (ITransport tr : transports) {
            if (tr.getName().equals(name)) {
                tr.removeFromBlacklist();
                serialserver.setportBlackList(tr.getName(), tr.isBlacklisted());
                break;
            }
        }
    }

    public void disableTransportByName(String name) {
        for (ITransport tr : transports) {
            if (tr.getName().equals(name)) {
                tr.disable();
                // Transports whose name contains "simulated" in any case are dropped entirely,
                // while others stay and have their blacklist state sent to the serial server; the
                // break also guards the removal inside the loop.
                if (tr.getName().toLowerCase().contains("simulated")) {
                    removeTransport(tr);
                } else {
                    serialserver.setportBlackList(tr.getName(), tr.isBlacklisted());
                }
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void setPortRFLatency(String port, int latency) {
        // The latency is stored even when no transport has this name yet, so a transport that
        // appears later still gets it from getRFLatency.
        portLatencyMap.put(port, new Integer(latency));
        for (ITransport tr : transports) {
            if (tr.getName().equals(port)) {
                tr.getPortIO().setRFLatency(latency);
                break;
            }
        }
    }

    public ITransport getTransportByName(String name) {
        for (ITransport tr : transports) {
            // Null entries are skipped; the method returns null when no name matches.
            if (tr != null) {
                if (tr.getName().equals(name)) {
                    return tr;
                }
            }
        }
        return null;
    }

    /**
     * Shutdown the manager.
     */
    public void shutdown() {
        // Logged at error level. Only TCP/IP transports and TCal are stopped here; the serial
        // server thread is stopped separately through stopSerialServer.
        debugLogger.error("Shutdown called on RBRManager");
        synchronized (this) {
            running = false;
        }
        disableTCPIPTransports();
        stopTCal();
    }

    public Boolean isPublic() {
        // False until configureAndStart stores the caller's value.
        return ispublic;
    }

    public boolean isTCalRunning() {
        return tCalManager != null && tCalManager.isRunning();
    }

    public SleepStatus getInstrumentSleepStatus() {
        return SleepStatus.UNSURE;
    }

    /**
     * Returns 0 when added, 1 if neither socket opened, 2 if there is no bath socket, 3 if there
     * is no SPRT socket, 4 if neither is good, 5 if bath is not good, 6 if SPRT is not good, and 7
     * on any exception. The one socket that did open is closed before returning 2 or 3. For 4, 5
     * and 6 the TCalModel constructor has already closed both sockets.
     */
    public Integer addTCal(String serviceName, String comPort, Integer bathSocket, Integer sprtSocket, Boolean isSeriallyConnected) {
        try {
            TCalModel model = new TCalModel(serviceName, comPort, bathSocket, sprtSocket, isSeriallyConnected);

            // The constructor leaves a socket null when it could not open it, which is how the
            // cases below are told apart.
            Socket bathSock = model.getBathSocket();
            Socket sprtSock = model.getSprtSocket();

            if ((bathSock == null) || (sprtSock == null)) {
                debugLogger.info("Couldn't open all required sockets --- Not adding TCal");
                // send an appropriate error message when creating the model
                if ((bathSock == null) && (sprtSock == null)) {
                    debugLogger.info("Couldn't open ANY socket");
                    return 1;
                } else {
                    if (bathSock == null) {
                        if (sprtSock != null) {
                            // Closes the one socket that did open, so a rejected TCal leaves no
                            // connection behind.
                            sprtSock.close();
                        }
                        debugLogger.info("Couldn't open bath socket");
                        return 2;
                    } else {
                        if (bathSock != null) {
                            bathSock.close();
                        }
                        debugLogger.info("Couldn't open sprt socket");
                        return 3;
                    }
                }

            } else {
                // should be fine
                if (!model.isBathGood() && !model.isSPRTGood()) {
                    return 4;
                } else {
                    if (!model.isBathGood()) {
                        // this may never occur as it just means no or many bath levels
                        return 5;
                    } else {
                        if (!model.isSPRTGood()) {
                            // this may never occur as it just means
                            // no or many sprt levels
                            return 6;
                        } else {

                            // Created lazily and shared with serverAddTCalToList; it is added to
                            // only when both sockets opened and both checks pass.
                            if (tCalList == null) {
                                tCalList = new ArrayList<TCalModel>();
                            }
                            tCalList.add(model);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including an IOException from closing a socket above, gives 7.
            return 7;
        }
        return 0;
    }

    public void removeTCal(Integer port) {

        if (tCalList != null) {
            for (int i = 0; i < tCalList.size(); i++) {
                TCalModel model = tCalList.get(i);
                // Only the first entry with this port is handled. The channel is deactivated
                // before its sockets close, and if closing the bath socket throws, the SPRT socket
                // is not closed but the entry is still removed.
                if (model.getPort().compareTo(port) == 0) {
                    // deactivate the TCal
                    model.getChannel().deactivate();
                    try {
                        if (model.getBathSocket() != null) {
                            model.getBathSocket().close();
                        }

                        if (model.getSprtSocket() != null) {
                            model.getSprtSocket().close();
                        }
                    } catch (IOException e) {
                        debugLogger.info(e.getMessage());
                    }
                    tCalList.remove(i);
                    break;

                }
            }
        }
    }

    public Boolean areUWorking() {
        return true;
    }

    public Boolean isSupported() {
        return true;
    }

    public void startTCal() {

        // Once set, the manager is never cleared, so calling this again after stopTCal does not
        // restart it.
        if (tCalManager != null) {
            return;
        }

        tCalManager = TCalManager.INSTANCE;
        tCalManager.start();
    }

    public void refreshTCalBathList() {
        if (tCalManager != null && tCalManager.isRunning()) {
            tCalManager.refreshBathList();
        }
    }

    public void stopSerialServer() {
        if (serialserverthread != null) {
            // Interrupts the thread, tells the server to stop, then waits for the thread to end;
            // an interrupt during the wait is ignored.
            serialserverthread.interrupt();
            SerialServer.getInstance().stop();
            try {
                serialserverthread.join();
            } catch (InterruptedException ie) {
            }
        }
    }

    public void stopTCal() {
        // We need to kill the port and channel threads
        if (tCalList != null) {
            // Serially connected TCals have their channel deactivated and network ones have both
            // sockets closed; a close failure is logged and the loop goes on with the next model.
            // The list itself is not cleared.
            for (TCalModel model : tCalList) {
                if (model.isSeriallyConnected()) {
                    model.getChannel().deactivate();
                } else {
                    try {
                        model.getBathSocket().close();
                        model.getSprtSocket().close();
                    } catch (IOException e) {
                        debugLogger.error(e.getMessage());
                    }
                }
            }
        }
        if (tCalManager != null) {
            tCalManager.stop();
        }
    }

    /**
     * Unlike addTCal, no socket or bath checks are made; the result is false only if adding
     * throws.
     */
    public Boolean serverAddTCalToList(TCalModel model) {

        Boolean result = false;
        try {
            if (tCalList == null) {
                tCalList = new ArrayList<TCalModel>();
            }
            result = tCalList.add(model);
            if (result) {
                debugLogger.info("Added " + model.getServiceName() + " to manager list");
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public Boolean serverRemoveTCalFromList(Integer port) {
        if (tCalList != null) {
            for (int i = 0; i < tCalList.size(); i++) {
                TCalModel model = tCalList.get(i);
                if (model.getPort().compareTo(port) == 0) {
                    // Blocks the caller for five seconds after asking the model's threads to stop,
                    // before its channel and sockets are shut.
                    model.killThreads();
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    model.getChannel().deactivate();
                    try {
                        if (model.getBathSocket() != null) {
                            model.getBathSocket().close();
                        }

                        if (model.getSprtSocket() != null) {
                            model.getSprtSocket().close();
                        }
                    } catch (IOException e) {
                        debugLogger.info(e.getMessage());
                        // On a close failure the entry stays in the list; true is also returned
                        // when the list is null or no port matches.
                        return false;
                    }
                    tCalList.remove(i);
                    break;

                }
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<TCalModel> getListOfTCals() {
        // Returns a shallow copy, so callers can't change the manager's list; this is null, not
        // empty, when no TCal was ever added.
        return tCalList == null ? null : (ArrayList) tCalList.clone();
    }

    public Boolean advertiseOnlyOnLocalHost() {
        return true;
    }

    public String getName() {
        return "RBRManager";
    }

    public void addTCPIPLogger(String host, Integer port) {
        // Requires enableTCPIPTransports to have run, or tcpipserver is null.
        tcpipserver.addHost(host, port);
    }

    public void switchToFromFactory(String transportName) {
        // Disable then enable on the same name; for a simulated transport the disable removes it,
        // so the enable then finds nothing.
        disableTransportByName(transportName);
        enableTransportByName(transportName);
    }

    public Boolean isInitialising() {
        return false;
    }
}
