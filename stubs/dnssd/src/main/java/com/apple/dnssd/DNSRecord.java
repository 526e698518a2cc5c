/*
 * Stand-in (stubs/dnssd) for the DNS-SD Java binding com.apple.dnssd, which no registry serves.
 * Written from the calls that 003 and 007 make; the work is done by JmDNS (org.jmdns:jmdns).
 */
package com.apple.dnssd;

/** One record of a published service. */
public interface DNSRecord {
	/** Replaces the record's data and announces the change. */
	void update(int flags, byte[] rData, int ttl) throws DNSSDException;
}
