/*
 * Stand-in (stubs/dnssd) for the DNS-SD Java binding com.apple.dnssd, which no registry serves.
 * Written from the calls that 003 and 007 make; the work is done by JmDNS (org.jmdns:jmdns).
 */
package com.apple.dnssd;

/** A failed DNS-SD call, with its error code. */
public class DNSSDException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int errorCode;

	public DNSSDException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public DNSSDException(int errorCode, Throwable cause) {
		super(cause.getMessage(), cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
