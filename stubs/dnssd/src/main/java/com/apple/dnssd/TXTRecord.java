/*
 * Stand-in (stubs/dnssd) for the DNS-SD Java binding com.apple.dnssd, which no registry serves.
 * Written from the calls that 003 and 007 make; the work is done by JmDNS (org.jmdns:jmdns).
 */
package com.apple.dnssd;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The data of a DNS TXT record: length-prefixed "key=value" strings (RFC 6763 section 6).
 */
public class TXTRecord {
	private final List<byte[]> entries = new ArrayList<byte[]>();

	public TXTRecord() {
	}

	/** Parses the raw bytes of a TXT record. */
	public TXTRecord(byte[] initBytes) {
		int i = 0;
		while (initBytes != null && i < initBytes.length) {
			int len = initBytes[i] & 0xff;
			int end = Math.min(initBytes.length, i + 1 + len);
			byte[] entry = new byte[end - i - 1];
			System.arraycopy(initBytes, i + 1, entry, 0, entry.length);
			entries.add(entry);
			i = end;
		}
	}

	/** Sets a key to a value (null for a key without value), replacing an earlier value of the key. */
	public void set(String key, String value) {
		for (int i = 0; i < size(); i++) {
			if (getKey(i).equalsIgnoreCase(key)) {
				entries.remove(i);
				break;
			}
		}
		String entry = value == null ? key : key + "=" + value;
		byte[] bytes = entry.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > 255) {
			throw new IllegalArgumentException("TXT entry longer than 255 bytes: " + key);
		}
		entries.add(bytes);
	}

	/** The number of entries. */
	public int size() {
		return entries.size();
	}

	public String getKey(int index) {
		String entry = new String(entries.get(index), StandardCharsets.UTF_8);
		int eq = entry.indexOf('=');
		return eq < 0 ? entry : entry.substring(0, eq);
	}

	/** The value of an entry, or null when the entry has no '='. */
	public String getValueAsString(int index) {
		String entry = new String(entries.get(index), StandardCharsets.UTF_8);
		int eq = entry.indexOf('=');
		return eq < 0 ? null : entry.substring(eq + 1);
	}

	/** The record as sent on the wire. */
	public byte[] getRawBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] entry : entries) {
			out.write(entry.length);
			out.write(entry, 0, entry.length);
		}
		return out.toByteArray();
	}
}
