/*
 * Stand-in for the DNS-SD Java binding (com.apple.dnssd), which no registry serves. Written from the
 * program's own calls; the work is handed on to JmDNS.
 */
package com.apple.dnssd;

public interface BrowseListener extends BaseListener {
    void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);
}
