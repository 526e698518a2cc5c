/*
 * Stand-in for the DNS-SD Java binding (com.apple.dnssd), which no registry serves. Written from the
 * program's own calls; the work is handed on to JmDNS.
 */
package com.apple.dnssd;

/** Handle of a running browse, resolve, query or registration. */
public interface DNSSDService {
    void stop();
}
