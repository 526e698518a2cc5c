/*
 * Stand-in (stubs/dnssd) for the DNS-SD Java binding com.apple.dnssd, which no registry serves.
 * Written from the calls that 003 and 007 make; the work is done by JmDNS (org.jmdns:jmdns).
 */
package com.apple.dnssd;

/** Told the host, port and TXT record of a resolved service. */
public interface ResolveListener extends BaseListener {
	void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port,
			TXTRecord txtRecord);
}
