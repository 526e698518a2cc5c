/*
 * Stand-in for the DNS-SD Java binding (com.apple.dnssd), which no registry serves. Written from the
 * program's own calls; the work is handed on to JmDNS.
 */
package com.apple.dnssd;

/** Called when an operation cannot go on. */
public interface BaseListener {
    void operationFailed(DNSSDService service, int errorCode);
}
