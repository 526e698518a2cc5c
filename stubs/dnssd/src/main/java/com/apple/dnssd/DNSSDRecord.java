/*
 * Stand-in for the DNS-SD Java binding (com.apple.dnssd), which no registry serves. Written from the
 * program's own calls; the work is handed on to JmDNS.
 */
package com.apple.dnssd;

/** One resource record of a registration. */
public interface DNSSDRecord {
    void update(int flags, byte[] rData, int ttl) throws DNSSDException;
}
