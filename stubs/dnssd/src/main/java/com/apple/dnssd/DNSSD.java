/*
 * Stand-in for the DNS-SD Java binding (com.apple.dnssd), which no registry serves. Written from the
 * program's own calls; the work is handed on to JmDNS.
 */
package com.apple.dnssd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Registers, browses, resolves and queries DNS-SD services. Services registered in this process are
 * kept in a table that browse, resolve and query read first, so a process finds its own services
 * even where the interface carries no multicast (ifIndex -1 registers on this machine only). A
 * service registered on all interfaces (ifIndex 0) is also published by multicast DNS through JmDNS,
 * and browsing on all interfaces also reports the services other hosts publish that way.
 */
public abstract class DNSSD {

    /** Flag of a found or answered record that was added, not removed. */
    public static final int ADD = 2;
    /** Flag of a registration that must fail rather than take another name. */
    public static final int NO_AUTO_RENAME = 8;
    /** Error code of a name that is already registered. */
    public static final int NAME_CONFLICT = -65548;
    /** Error code of a name that could not be resolved. */
    public static final int NO_SUCH_NAME = -65538;

    private static final List<Registration> registrations = new ArrayList<Registration>();
    private static final List<Browser> browsers = new ArrayList<Browser>();
    private static JmDNS jmdns;

    /**
     * Flags are ignored here: a duplicate name always throws NAME_CONFLICT, even without
     * NO_AUTO_RENAME, where the DNS-SD binding would rename the service. The domain argument is
     * also ignored, so "local." is always used. serviceRegistered runs on the caller's thread
     * before register returns, whereas the binding calls back from its own thread.
     */
    public static DNSSDRegistration register(int flags, int ifIndex, String serviceName, String regType, String domain,
            String host, int port, TXTRecord txtRecord, RegisterListener listener) throws DNSSDException {
        Registration registration;
        List<Browser> toTell;
        synchronized (DNSSD.class) {
            for (Registration r : registrations) {
                if (r.name.equalsIgnoreCase(serviceName) && r.type.equals(regType)) {
                    throw new DNSSDException(NAME_CONFLICT, "Name already registered: " + serviceName + "." + regType);
                }
            }
            registration = new Registration(serviceName, regType, port, txtRecord == null ? new byte[0] : txtRecord.getRawBytes());
            if (ifIndex != -1) {
                registration.publish();
            }
            registrations.add(registration);
            toTell = new ArrayList<Browser>(browsers);
        }
        for (Browser b : toTell) {
            if (b.type.equals(regType)) {
                b.listener.serviceFound(b, ADD, 0, serviceName, regType, "local.");
            }
        }
        listener.serviceRegistered(registration, 0, serviceName, regType, "local.");
        return registration;
    }

    public static DNSSDService browse(int flags, int ifIndex, String regType, String domain, BrowseListener listener)
            throws DNSSDException {
        Browser browser = new Browser(regType, listener);
        List<Registration> known;
        synchronized (DNSSD.class) {
            browsers.add(browser);
            known = new ArrayList<Registration>(registrations);
        }
        for (Registration r : known) {
            if (r.type.equals(regType)) {
                listener.serviceFound(browser, ADD, 0, r.name, regType, "local.");
            }
        }
        if (ifIndex != -1) {
            browser.listenOnNetwork();
        }
        return browser;
    }

    /**
     * Here the domain is ignored. A service registered in this process resolves to host
     * "localhost" with no network lookup, and the binding's other hosts are reached only through
     * JmDNS.
     */
    public static DNSSDService resolve(int flags, int ifIndex, final String serviceName, final String regType, String domain,
            final ResolveListener listener) throws DNSSDException {
        final Operation op = new Operation();
        Thread t = new Thread("DNS-SD resolve " + serviceName) {
            @Override
            public void run() {
                Registration r = find(serviceName, regType);
                if (r != null) {
                    listener.serviceResolved(op, 0, 0, fullName(serviceName, regType), "localhost", r.port, new TXTRecord(r.txt));
                    return;
                }
                ServiceInfo info = jmdnsIfRunning() == null ? null : jmdns.getServiceInfo(regType + ".local.", serviceName, 3000);
                if (info == null || op.stopped) {
                    if (!op.stopped) {
                        listener.operationFailed(op, NO_SUCH_NAME);
                    }
                    return;
                }
                String host = info.getHostAddresses().length > 0 ? info.getHostAddresses()[0] : info.getServer();
                listener.serviceResolved(op, 0, 0, fullName(serviceName, regType), host, info.getPort(), new TXTRecord(info.getTextBytes()));
            }
        };
        t.setDaemon(true);
        t.start();
        return op;
    }

    /**
     * Answers the TXT record (rrtype 16) of one service at once and again each time its
     * registration updates it, until stopped.
     */
    public static DNSSDService queryRecord(int flags, int ifIndex, String serviceName, int rrtype, int rrclass,
            QueryListener listener) throws DNSSDException {
        // rrtype and rrclass are ignored here: only a TXT record of a service registered in this
        // process is answered. Any other name throws NO_SUCH_NAME, where the binding would send
        // the query out over the network.
        Query query = new Query(serviceName, rrtype, rrclass, listener);
        Registration r;
        synchronized (DNSSD.class) {
            r = null;
            for (Registration reg : registrations) {
                if (fullName(reg.name, reg.type).equalsIgnoreCase(serviceName)) {
                    r = reg;
                }
            }
            if (r != null) {
                r.queries.add(query);
            }
        }
        if (r == null) {
            throw new DNSSDException(NO_SUCH_NAME, "No such service: " + serviceName);
        }
        query.answer(r.txt);
        return query;
    }

    public static String getNameForIfIndex(int ifIndex) {
        if (ifIndex == -1) {
            return "localhost";
        }
        try {
            NetworkInterface ni = NetworkInterface.getByIndex(ifIndex);
            return ni == null ? "any" : ni.getName();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The parts are only joined with dots here. Dots or backslashes in the service name are not
     * escaped, as the binding escapes them.
     */
    public static String constructFullName(String serviceName, String regType, String domain) throws DNSSDException {
        return serviceName + "." + regType + "." + domain;
    }

    static String fullName(String name, String type) {
        return name + "." + type + ".local.";
    }

    private static synchronized Registration find(String name, String type) {
        for (Registration r : registrations) {
            if (r.name.equalsIgnoreCase(name) && r.type.equals(type)) {
                return r;
            }
        }
        return null;
    }

    private static synchronized JmDNS network() throws IOException {
        if (jmdns == null) {
            jmdns = JmDNS.create(InetAddress.getLocalHost());
        }
        return jmdns;
    }

    private static synchronized JmDNS jmdnsIfRunning() {
        return jmdns;
    }

    private static class Operation implements DNSSDService {
        volatile boolean stopped;

        @Override
        public void stop() {
            stopped = true;
        }
    }

    private static class Registration extends Operation implements DNSSDRegistration, DNSSDRecord {
        final String name;
        final String type;
        final int port;
        byte[] txt;
        ServiceInfo published;
        final List<Query> queries = new ArrayList<Query>();

        Registration(String name, String type, int port, byte[] txt) {
            this.name = name;
            this.type = type;
            this.port = port;
            this.txt = txt;
        }

        void publish() {
            try {
                ServiceInfo info = ServiceInfo.create(type + ".local.", name, port, 0, 0, txt);
                network().registerService(info);
                published = info;
            } catch (IOException e) {
                // Multicast is not available here; the service stays known to this process only.
                published = null;
            }
        }

        @Override
        public DNSSDRecord getTXTRecord() {
            return this;
        }

        @Override
        public void update(int flags, byte[] rData, int ttl) {
            List<Query> toTell;
            synchronized (DNSSD.class) {
                txt = rData;
                toTell = new ArrayList<Query>(queries);
            }
            if (published != null) {
                published.setText(rData);
            }
            for (Query q : toTell) {
                q.answer(rData);
            }
        }

        @Override
        public void stop() {
            super.stop();
            List<Browser> toTell;
            synchronized (DNSSD.class) {
                if (!registrations.remove(this)) {
                    return;
                }
                toTell = new ArrayList<Browser>(browsers);
            }
            if (published != null && jmdnsIfRunning() != null) {
                jmdns.unregisterService(published);
            }
            for (Browser b : toTell) {
                if (b.type.equals(type)) {
                    b.listener.serviceLost(b, 0, 0, name, type, "local.");
                }
            }
        }
    }

    private static class Browser extends Operation implements ServiceListener {
        final String type;
        final BrowseListener listener;

        Browser(String type, BrowseListener listener) {
            this.type = type;
            this.listener = listener;
        }

        void listenOnNetwork() {
            try {
                network().addServiceListener(type + ".local.", this);
            } catch (IOException e) {
                // No multicast here: only this process's own services are found.
            }
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            if (!stopped && find(event.getName(), type) == null) {
                listener.serviceFound(this, ADD, 0, event.getName(), type, "local.");
            }
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            if (!stopped && find(event.getName(), type) == null) {
                listener.serviceLost(this, 0, 0, event.getName(), type, "local.");
            }
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
        }

        @Override
        public void stop() {
            super.stop();
            synchronized (DNSSD.class) {
                browsers.remove(this);
            }
            if (jmdnsIfRunning() != null) {
                jmdns.removeServiceListener(type + ".local.", this);
            }
        }
    }

    private static class Query extends Operation {
        final String fullName;
        final int rrtype;
        final int rrclass;
        final QueryListener listener;

        Query(String fullName, int rrtype, int rrclass, QueryListener listener) {
            this.fullName = fullName;
            this.rrtype = rrtype;
            this.rrclass = rrclass;
            this.listener = listener;
        }

        void answer(byte[] txt) {
            if (!stopped) {
                listener.queryAnswered(this, ADD, 0, fullName, rrtype, rrclass, txt, 120);
            }
        }

        @Override
        public void stop() {
            super.stop();
            synchronized (DNSSD.class) {
                for (Registration r : registrations) {
                    r.queries.remove(this);
                }
            }
        }
    }
}
