/*
 * Stand-in (stubs/dnssd) for the DNS-SD Java binding com.apple.dnssd, which no registry serves.
 * Written from the calls that 003 and 007 make; the work is done by JmDNS (org.jmdns:jmdns).
 */
package com.apple.dnssd;

/** Told when an operation cannot go on. */
public interface BaseListener {
	void operationFailed(DNSSDService service, int errorCode);
}
