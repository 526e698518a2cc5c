/*
 * Stand-in (stubs/dnssd) for the DNS-SD Java binding com.apple.dnssd, which no registry serves.
 * Written from the calls that 003 and 007 make; the work is done by JmDNS (org.jmdns:jmdns).
 */
package com.apple.dnssd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.ServiceInfoImpl;

/**
 * Entry point of DNS-SD: browse, resolve, query and register services of a type.
 * <p>
 * Interface index -1 means this machine only (a JmDNS responder on the loopback address), 0 every
 * interface (JmDNS on its default address) and n the interface of that index. Listeners are called
 * on JmDNS or worker threads, as they would be on the binding's own thread. The host name handed to
 * a ResolveListener is the service's address, since this machine resolves no mDNS host names.
 */
public abstract class DNSSD {

	/** Flag of a query answer or browse result that adds a record or service. */
	public static final int ADD = 2;
	/** Register flag: fail with NAME_CONFLICT instead of publishing under a new name. */
	public static final int NO_AUTO_RENAME = 8;
	/** Error code: the name is taken by another service. */
	public static final int NAME_CONFLICT = -65548;
	/** Error code: no answer came in time. */
	public static final int TIMEOUT = -65568;
	/** Error code: the network could not be used. */
	public static final int SERVICE_NOT_RUNNING = -65563;

	/** How long a resolve or a registration waits for the network, in milliseconds. */
	static final long WAIT = 6000;

	private static final Map<Integer, JmDNS> responders = new HashMap<Integer, JmDNS>();

	/** The responder of an interface index, created on first use. */
	static synchronized JmDNS responder(int ifIndex) throws DNSSDException {
		Integer key = ifIndex < 0 ? -1 : ifIndex;
		JmDNS jmdns = responders.get(key);
		if (jmdns == null) {
			try {
				if (key == -1) {
					jmdns = JmDNS.create(InetAddress.getLoopbackAddress());
				} else if (key == 0) {
					jmdns = JmDNS.create();
				} else {
					jmdns = JmDNS.create(firstAddress(ifIndex));
				}
			} catch (IOException e) {
				throw new DNSSDException(SERVICE_NOT_RUNNING, e);
			}
			responders.put(key, jmdns);
		}
		return jmdns;
	}

	private static InetAddress firstAddress(int ifIndex) throws IOException {
		NetworkInterface ni = NetworkInterface.getByIndex(ifIndex);
		if (ni == null) {
			throw new SocketException("No interface of index " + ifIndex);
		}
		Enumeration<InetAddress> addresses = ni.getInetAddresses();
		if (!addresses.hasMoreElements()) {
			throw new SocketException("Interface " + ni.getName() + " has no address");
		}
		return addresses.nextElement();
	}

	/** The JmDNS type of a registration type and domain: "_x._tcp" and "local" give "_x._tcp.local.". */
	static String type(String regType, String domain) {
		String d = domain == null || domain.isEmpty() ? "local." : domain;
		return withDot(regType) + withDot(d);
	}

	private static String withDot(String s) {
		return s.endsWith(".") ? s : s + ".";
	}

	/** "_x._tcp." of a JmDNS type "_x._tcp.local.". */
	static String regTypeOf(String type) {
		String[] labels = type.split("\\.");
		return labels.length < 2 ? type : labels[0] + "." + labels[1] + ".";
	}

	/** "local." of a JmDNS type "_x._tcp.local.". */
	static String domainOf(String type) {
		String regType = regTypeOf(type);
		return type.length() > regType.length() ? type.substring(regType.length()) : "local.";
	}

	/** The full name of a service in DNS presentation form: dots, backslashes and spaces escaped. */
	static String fullName(String name, String type) {
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			if (c == '.' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c == ' ') {
				sb.append("\\032");
			} else {
				sb.append(c);
			}
		}
		return sb.append('.').append(type).toString();
	}

	/** Splits a full name into the service name and the JmDNS type. */
	static String[] splitFullName(String fullName) {
		StringBuilder name = new StringBuilder();
		int i = 0;
		while (i < fullName.length() && fullName.charAt(i) != '.') {
			char c = fullName.charAt(i);
			if (c == '\\' && i + 3 < fullName.length() && Character.isDigit(fullName.charAt(i + 1))) {
				name.append((char) Integer.parseInt(fullName.substring(i + 1, i + 4)));
				i += 4;
			} else if (c == '\\' && i + 1 < fullName.length()) {
				name.append(fullName.charAt(i + 1));
				i += 2;
			} else {
				name.append(c);
				i++;
			}
		}
		String type = i < fullName.length() ? fullName.substring(i + 1) : "";
		return new String[] { name.toString(), withDot(type) };
	}

	/** The name of an interface index: "localhost" for -1, "any" for 0. */
	public static String getNameForIfIndex(int ifIndex) {
		if (ifIndex == -1) {
			return "localhost";
		}
		if (ifIndex == 0) {
			return "any";
		}
		try {
			NetworkInterface ni = NetworkInterface.getByIndex(ifIndex);
			return ni == null ? null : ni.getName();
		} catch (SocketException e) {
			return null;
		}
	}

	/** Reports the services of a type as they appear and disappear, until stopped. */
	public static DNSSDService browse(int flags, final int ifIndex, String regType, String domain,
			final BrowseListener listener) throws DNSSDException {
		final JmDNS jmdns = responder(ifIndex);
		final String type = type(regType, domain);
		class Browse implements DNSSDService, ServiceListener {
			@Override
			public void serviceAdded(ServiceEvent event) {
				listener.serviceFound(this, ADD, ifIndex, event.getName(), regTypeOf(event.getType()),
						domainOf(event.getType()));
			}

			@Override
			public void serviceRemoved(ServiceEvent event) {
				listener.serviceLost(this, 0, ifIndex, event.getName(), regTypeOf(event.getType()),
						domainOf(event.getType()));
			}

			@Override
			public void serviceResolved(ServiceEvent event) {
			}

			@Override
			public void stop() {
				jmdns.removeServiceListener(type, this);
			}
		}
		Browse browse = new Browse();
		jmdns.addServiceListener(type, browse);
		return browse;
	}

	/** Looks up the host, port and TXT record of one service and reports them once. */
	public static DNSSDService resolve(int flags, final int ifIndex, final String serviceName, String regType,
			String domain, final ResolveListener listener) throws DNSSDException {
		final JmDNS jmdns = responder(ifIndex);
		final String type = type(regType, domain);
		final Operation op = new Operation();
		op.start(new Runnable() {
			@Override
			public void run() {
				ServiceInfo info = jmdns.getServiceInfo(type, serviceName, true, WAIT);
				if (op.stopped) {
					return;
				}
				if (info == null) {
					listener.operationFailed(op, TIMEOUT);
					return;
				}
				String[] addresses = info.getHostAddresses();
				String host = addresses.length > 0 ? addresses[0] : info.getServer();
				listener.serviceResolved(op, 0, ifIndex, fullName(info.getName(), type), host, info.getPort(),
						new TXTRecord(info.getTextBytes()));
			}
		});
		return op;
	}

	/**
	 * Asks for the TXT record (type 16) of a service by its full name, and reports it and each change
	 * of it until stopped.
	 */
	public static DNSSDService queryRecord(int flags, final int ifIndex, final String fullName, final int rrtype,
			final int rrclass, final QueryListener listener) throws DNSSDException {
		final JmDNS jmdns = responder(ifIndex);
		final String[] nameAndType = splitFullName(fullName);
		class Query extends Operation implements ServiceListener {
			@Override
			public void serviceAdded(ServiceEvent event) {
			}

			@Override
			public void serviceRemoved(ServiceEvent event) {
			}

			@Override
			public void serviceResolved(ServiceEvent event) {
				if (event.getName().equalsIgnoreCase(nameAndType[0])) {
					answer(event.getInfo());
				}
			}

			synchronized void answer(ServiceInfo info) {
				if (!stopped && info != null) {
					listener.queryAnswered(this, ADD, ifIndex, fullName, rrtype, rrclass, info.getTextBytes(), 120);
				}
			}

			@Override
			public void stop() {
				super.stop();
				jmdns.removeServiceListener(nameAndType[1], this);
			}
		}
		final Query query = new Query();
		if (rrtype != 16) {
			throw new DNSSDException(TIMEOUT, "Only TXT records (type 16) are answered");
		}
		jmdns.addServiceListener(nameAndType[1], query);
		query.start(new Runnable() {
			@Override
			public void run() {
				query.answer(jmdns.getServiceInfo(nameAndType[1], nameAndType[0], true, WAIT));
			}
		});
		return query;
	}

	/**
	 * Publishes a service and tells the listener the name it got (or, with NO_AUTO_RENAME, that the
	 * name is taken).
	 */
	public static DNSSDRegistration register(final int flags, int ifIndex, final String serviceName,
			final String regType, final String domain, String host, int port, TXTRecord txtRecord,
			final RegisterListener listener) throws DNSSDException {
		final JmDNS jmdns = responder(ifIndex);
		final ServiceInfo info = ServiceInfo.create(type(regType, domain), serviceName, port, 0, 0,
				txtRecord == null ? new byte[0] : txtRecord.getRawBytes());
		try {
			jmdns.registerService(info);
		} catch (IOException e) {
			throw new DNSSDException(SERVICE_NOT_RUNNING, e);
		}
		class Registration extends Operation implements DNSSDRegistration, DNSRecord {
			@Override
			public DNSRecord getTXTRecord() {
				return this;
			}

			@Override
			public void update(int updateFlags, byte[] rData, int ttl) {
				info.setText(rData);
			}

			@Override
			public void stop() {
				super.stop();
				jmdns.unregisterService(info);
			}
		}
		final Registration registration = new Registration();
		registration.start(new Runnable() {
			@Override
			public void run() {
				if (info instanceof ServiceInfoImpl) {
					((ServiceInfoImpl) info).waitForAnnounced(WAIT);
				}
				if (registration.stopped) {
					return;
				}
				if ((flags & NO_AUTO_RENAME) != 0 && !info.getName().equals(serviceName)) {
					registration.stop();
					listener.operationFailed(registration, NAME_CONFLICT);
				} else {
					listener.serviceRegistered(registration, 0, info.getName(), regType, domain);
				}
			}
		});
		return registration;
	}

	/** An operation whose answer comes from a worker thread. */
	static class Operation implements DNSSDService {
		volatile boolean stopped = false;

		void start(Runnable work) {
			Thread t = new Thread(work, "DNSSD");
			t.setDaemon(true);
			t.start();
		}

		@Override
		public void stop() {
			stopped = true;
		}
	}
}
