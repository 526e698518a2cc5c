/*
 * Stand-in (stubs/dnssd) for the DNS-SD Java binding com.apple.dnssd, which no registry serves.
 * Written from the calls that 003 and 007 make; the work is done by JmDNS (org.jmdns:jmdns).
 */
package com.apple.dnssd;

/** A published service. */
public interface DNSSDRegistration extends DNSSDService {
	/** The TXT record of the service, which can be updated while it is published. */
	DNSRecord getTXTRecord() throws DNSSDException;
}
