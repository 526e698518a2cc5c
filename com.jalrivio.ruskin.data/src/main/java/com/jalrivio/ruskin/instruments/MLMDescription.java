/*
 * Holds an instrument's settings as a string-keyed map of values, where each key is the name of an
 * MLMDKey constant. Typed getters and setters wrap read and store, casting each value to the type
 * that setting uses. Building from a map checks every incoming key against getRequiredKeys and
 * rejects the whole map on the first unknown key. The typed setters store their enum key's name
 * without that check. Subclasses widen the accepted keys by overriding getRequiredKeys, which the
 * checked store consults on each call.
 */
package com.jalrivio.ruskin.instruments;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MLMDescription {

    protected HashMap< String, Object> map;
    /**
     * Names of every MLMDKey constant, built once when the class loads and shared by all
     * instances; this is the set the checked store accepts.
     */
    protected static Set<String> requiredkeys;

    static {
        requiredkeys = new HashSet<String>();
        for (MLMDKey key : MLMDKey.values()) {
            requiredkeys.add(key.toString());
        }
    }

    /**
     * Each constant's name, obtained through toString, is the exact string used as a map key, so
     * renaming a constant changes the key that the map constructor expects.
     */
    public enum MLMDKey {

        MODEL, SERIALNUMBER, HWVERSION, FIRMWAREVERSION, DEVELOPERVERSION,
        BATTERYVOLTAGE, BAUD, SLEEPTIMEOUT, MAXRETRYCOUNT,
        SENDCHARACTERENABLE, SENDCHARANDENABLE, SENDCHARACTER,
        CHARACTERTIMEOUT, CHARACTERTIMEOUTENABLE,
        REQUESTACKENABLE,
        DISPLAYACKENABLE, DISPLAYNACKENABLE,
        ESCAPECHARACTERCOUNT, ESCAPECHARACTER, MAXCHARACTERS
    }

    public MLMDescription() {
        map = new HashMap< String, Object>();
    }

    /**
     * Returns the shared static set itself, not a copy, so changes made through it alter key
     * validation for every instance.
     */
    public Set getRequiredKeys() {
        return this.requiredkeys;
    }

    public Set<String> getMapKeys() {
        return this.map.keySet();
    }

    /**
     * Hands out the live map; entries put through it skip the key check in store(String, Object).
     */
    public HashMap<String, Object> getMap() {
        return this.map;
    }

    /**
     * Because d is a String, store resolves to the checked overload. Keys are checked one at a
     * time, so entries stored before a bad key are lost with the object when the exception is
     * thrown, and the InvalidKeyException is not kept as a cause. An empty map yields an empty
     * description.
     */
    public MLMDescription(HashMap<String, Object> incommingmap) throws InvalidDescriptionException {
        map = new HashMap< String, Object>();
        for (String d : incommingmap.keySet()) {
            try {
                this.store(d, incommingmap.get(d));
            } catch (InvalidKeyException ikex) {
                throw new InvalidDescriptionException();
            }
        }
    }

    /**
     * Chosen whenever the key's static type is not String, as with the enum keys the typed setters
     * pass; it stores key.toString() with no membership check.
     */
    protected void store(Object key, Object value) {
        map.put(key.toString(), value);
    }

    /**
     * Accepts a key only if the current getRequiredKeys result contains it; for example "BAUD" is
     * stored, while "baud" throws InvalidKeyException because matching is case-sensitive.
     */
    protected void store(String key, Object value) throws InvalidKeyException {
        if (this.getRequiredKeys().contains(key)) {
            map.put(key, value);
        } else {
            throw new InvalidKeyException();
        }
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    protected Object read(String key) {
        if (map.containsKey(key)) {
            return map.get(key);
        } else {
            return null;
        }
    }

    /**
     * Typed getters land here because their enum argument is not a String; a missing key yields
     * null, which each getter's cast passes through unchanged.
     */
    public Object read(Object key) {
        return map.get(key.toString());
    }

    public Boolean isComplete() {
        return true;
    }

    public Map toMap() {
        return map;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Emits one "key = value" line per entry in HashMap iteration order, which need not match
        // the enum order.
        for (String key : map.keySet()) {
            sb.append(key + " = " + map.get(key) + "\n");
        }
        return sb.toString();
    }

    // specific getters / setters
    public String getModel() {
        // If this key was stored through the map constructor with a non-String value, this cast
        // throws ClassCastException; the same holds for every typed getter below.
        return (String) this.read(MLMDKey.MODEL);
    }

    public void setModel(String model) {
        store(MLMDKey.MODEL, model);
    }

    public String getSerialNumber() {
        return (String) this.read(MLMDKey.SERIALNUMBER);
    }

    public void setSerialNumber(String serialNumber) {
        store(MLMDKey.SERIALNUMBER, serialNumber);
    }

    public Double getFirmwareVersion() {
        return (Double) this.read(MLMDKey.FIRMWAREVERSION);
    }

    public void setFirmwareVersion(Double firmwareVersion) {
        store(MLMDKey.FIRMWAREVERSION, firmwareVersion);
    }

    public Boolean getDeveloperVersion() {
        return (Boolean) this.read(MLMDKey.DEVELOPERVERSION);
    }

    public void setDeveloperVersion(Boolean developerVersion) {
        store(MLMDKey.DEVELOPERVERSION, developerVersion);
    }

    public String getHWVersion() {
        return (String) this.read(MLMDKey.HWVERSION);
    }

    public void setHWVersion(String hWVersion) {
        store(MLMDKey.HWVERSION, hWVersion);
    }

    public Integer getBaud() {
        return (Integer) this.read(MLMDKey.BAUD);
    }

    /**
     * BAUD must hold an Integer, so an int argument such as 115200 autoboxes on the way in.
     */
    public void setBaud(Integer baud) {
        store(MLMDKey.BAUD, baud);
    }

    public Double getBatteryVoltage() {
        return (Double) this.read(MLMDKey.BATTERYVOLTAGE);
    }

    public void setBatteryVoltage(Double batteryVoltage) {
        store(MLMDKey.BATTERYVOLTAGE, batteryVoltage);
    }

    public Double getSleepTimeout() {
        return (Double) this.read(MLMDKey.SLEEPTIMEOUT);
    }

    public void setSleepTimeout(Double sleepTimeout) {
        store(MLMDKey.SLEEPTIMEOUT, sleepTimeout);
    }

    public Double getCharacterTimeout() {
        return (Double) this.read(MLMDKey.CHARACTERTIMEOUT);
    }

    public void setCharacterTimeout(Double characterTimeout) {
        store(MLMDKey.CHARACTERTIMEOUT, characterTimeout);
    }

    public Boolean getCharacterTimeoutEnable() {
        return (Boolean) this.read(MLMDKey.CHARACTERTIMEOUTENABLE);
    }

    public void setCharacterTimeoutEnable(Boolean characterTimeoutEnabled) {
        store(MLMDKey.CHARACTERTIMEOUTENABLE, characterTimeoutEnabled);
    }

    public Boolean getDisplayACKEnable() {
        return (Boolean) this.read(MLMDKey.DISPLAYACKENABLE);
    }

    public void setDisplayACKEnable(Boolean displayACKEnable) {
        store(MLMDKey.DISPLAYACKENABLE, displayACKEnable);
    }

    public Boolean getDisplayNACKEnable() {
        return (Boolean) this.read(MLMDKey.DISPLAYNACKENABLE);
    }

    public void setDisplayNACKEnable(Boolean displayNACKEnable) {
        store(MLMDKey.DISPLAYNACKENABLE, displayNACKEnable);
    }

    public Integer getEscapeCharacterCount() {
        return (Integer) this.read(MLMDKey.ESCAPECHARACTERCOUNT);
    }

    public void setEscapeCharacterCount(Integer escapeCharacterCount) {
        store(MLMDKey.ESCAPECHARACTERCOUNT, escapeCharacterCount);
    }

    public String getEscapeCharacter() {
        return (String) this.read(MLMDKey.ESCAPECHARACTER);
    }

    public void setEscapeCharacter(String escapeCharacter) {
        store(MLMDKey.ESCAPECHARACTER, escapeCharacter);
    }

    public Integer getMaxCharacters() {
        return (Integer) this.read(MLMDKey.MAXCHARACTERS);
    }

    public void setMaxCharacters(Integer maxCharacters) {
        store(MLMDKey.MAXCHARACTERS, maxCharacters);
    }

    public Integer getMaxRetryCount() {
        return (Integer) this.read(MLMDKey.MAXRETRYCOUNT);
    }

    public void setMaxRetryCount(Integer maxRetryCount) {
        store(MLMDKey.MAXRETRYCOUNT, maxRetryCount);
    }

    public Boolean getRequestACKEnable() {
        return (Boolean) this.read(MLMDKey.REQUESTACKENABLE);
    }

    public void setRequestACKEnable(Boolean requestACKEnable) {
        store(MLMDKey.REQUESTACKENABLE, requestACKEnable);
    }

    public Boolean getSendCharacterEnable() {
        return (Boolean) this.read(MLMDKey.SENDCHARACTERENABLE);
    }

    public void setSendCharacterEnable(Boolean sendCharacterEnable) {
        store(MLMDKey.SENDCHARACTERENABLE, sendCharacterEnable);
    }

    public Boolean getSendCharAndEnable() {
        return (Boolean) this.read(MLMDKey.SENDCHARANDENABLE);
    }

    public void setSendCharAndEnable(Boolean sendCharANDEnable) {
        store(MLMDKey.SENDCHARANDENABLE, sendCharANDEnable);
    }

    public String getSendCharacter() {
        return (String) this.read(MLMDKey.SENDCHARACTER);
    }

    public void setSendCharacter(String sendCharacter) {
        store(MLMDKey.SENDCHARACTER, sendCharacter);
    }
}
