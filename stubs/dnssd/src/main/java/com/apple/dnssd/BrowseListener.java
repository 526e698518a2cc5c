/*
 * Stand-in (stubs/dnssd) for the DNS-SD Java binding com.apple.dnssd, which no registry serves.
 * Written from the calls that 003 and 007 make; the work is done by JmDNS (org.jmdns:jmdns).
 */
package com.apple.dnssd;

/** Told of the services of a type appearing and disappearing. */
public interface BrowseListener extends BaseListener {
	void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

	void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);
}
