/*
 * Stand-in for the DNS-SD Java binding (com.apple.dnssd), which no registry serves. Written from the
 * program's own calls; the work is handed on to JmDNS.
 */
package com.apple.dnssd;

/** A registered service; its TXT record can be replaced while it runs. */
public interface DNSSDRegistration extends DNSSDService {
    DNSSDRecord getTXTRecord() throws DNSSDException;
}
