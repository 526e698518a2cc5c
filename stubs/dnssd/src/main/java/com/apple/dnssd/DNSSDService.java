/*
 * Stand-in (stubs/dnssd) for the DNS-SD Java binding com.apple.dnssd, which no registry serves.
 * Written from the calls that 003 and 007 make; the work is done by JmDNS (org.jmdns:jmdns).
 */
package com.apple.dnssd;

/** A running operation (browse, resolve, query or registration). */
public interface DNSSDService {
	/** Ends the operation; its listener hears nothing more. */
	void stop();
}
