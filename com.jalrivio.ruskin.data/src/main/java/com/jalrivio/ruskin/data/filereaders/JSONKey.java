/*
 * Names the JSON member keys that JSONFileDataReader reads. toString returns the raw key, so each
 * constant can be passed straight to JSONObject lookups.
 */
package com.jalrivio.ruskin.data.filereaders;

public enum JSONKey {
    FILEVERSION("fileVersion"),
    INSTRUMENTMODEL("instrumentModel"),
    FIRMWAREVERSION("instrumentFirmwareVersion"),
    SERIALNUMBER("instrumentSerialNumber"),
    COMMENT("comment"),
    DATAFORMAT("dataFormat"),
    DATA("data"),
    // channels
    CHANNELS("channels"),
    CHANNELKEY("key"),
    C1("c1"),
    C2("c2"),
    C3("c3"),
    C4("c4");

    String key;

    JSONKey(String k) {
        key = k;
    }

    public String toString() {
        return key;
    }
}
