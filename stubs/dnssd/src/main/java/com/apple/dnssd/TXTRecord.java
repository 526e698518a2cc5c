/*
 * Stand-in for the DNS-SD Java binding (com.apple.dnssd), which no registry serves. Written from the
 * program's own calls; the work is handed on to JmDNS.
 */
package com.apple.dnssd;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The key=value strings of a DNS TXT record, in its wire form: each string behind one length byte.
 */
public class TXTRecord {

    private final List<byte[]> entries = new ArrayList<byte[]>();

    public TXTRecord() {
    }

    public TXTRecord(byte[] rawBytes) {
        int i = 0;
        while (rawBytes != null && i < rawBytes.length) {
            int len = rawBytes[i] & 0xFF;
            if (len > 0 && i + 1 + len <= rawBytes.length) {
                byte[] entry = new byte[len];
                System.arraycopy(rawBytes, i + 1, entry, 0, len);
                entries.add(entry);
            }
            i += 1 + len;
        }
    }

    /** Sets a key, replacing the value it had. */
    public void set(String key, String value) {
        for (int i = 0; i < entries.size(); i++) {
            if (keyOf(entries.get(i)).equalsIgnoreCase(key)) {
                entries.remove(i);
                break;
            }
        }
        byte[] entry = (value == null ? key : key + "=" + value).getBytes(StandardCharsets.UTF_8);
        if (entry.length > 255) {
            throw new IllegalArgumentException("TXT entry longer than 255 bytes: " + key);
        }
        entries.add(entry);
    }

    public int size() {
        return entries.size();
    }

    public String getKey(int index) {
        return keyOf(entries.get(index));
    }

    /** The value of the index-th entry, or null when the entry has no '='. */
    public String getValueAsString(int index) {
        String s = new String(entries.get(index), StandardCharsets.UTF_8);
        int eq = s.indexOf('=');
        return eq < 0 ? null : s.substring(eq + 1);
    }

    public String getValueAsString(String key) {
        for (int i = 0; i < entries.size(); i++) {
            if (getKey(i).equalsIgnoreCase(key)) {
                return getValueAsString(i);
            }
        }
        return null;
    }

    public byte[] getRawBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] entry : entries) {
            out.write(entry.length);
            out.write(entry, 0, entry.length);
        }
        return out.toByteArray();
    }

    private static String keyOf(byte[] entry) {
        String s = new String(entry, StandardCharsets.UTF_8);
        int eq = s.indexOf('=');
        return eq < 0 ? s : s.substring(0, eq);
    }
}
