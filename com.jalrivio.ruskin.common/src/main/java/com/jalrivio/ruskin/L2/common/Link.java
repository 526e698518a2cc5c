/*
 * Names the connection types; StringToLink compares lower-cased text, so "usb" and "Usb" both give
 * USB, and any other text gives null.
 */
package com.jalrivio.ruskin.L2.common;

public enum Link {
    USB,
    SERIAL,
    TCPIP;

    public static Link StringToLink(String key) {
        for(Link current : Link.values()) {
            if (key.toLowerCase().equals(current.toString().toLowerCase()))
                return current;
        }

        return null;
    }

}
