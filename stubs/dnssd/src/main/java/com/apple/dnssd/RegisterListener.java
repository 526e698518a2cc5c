/*
 * Stand-in (stubs/dnssd) for the DNS-SD Java binding com.apple.dnssd, which no registry serves.
 * Written from the calls that 003 and 007 make; the work is done by JmDNS (org.jmdns:jmdns).
 */
package com.apple.dnssd;

/** Told when a registration is published, with the name it was published under. */
public interface RegisterListener extends BaseListener {
	void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain);
}
