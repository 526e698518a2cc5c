/*
 * Holds an instrument's factory settings in a string-keyed map whose allowed keys are the names of
 * the FactoryDKey constants. The typed setters pass an enum constant, which selects the unchecked
 * store overload and files the value under the constant's name. The map constructor passes String
 * keys, which select the checking overload, so one unknown key rejects the whole input. Getters
 * read the same map and cast to their expected type, and isComplete reports whether every constant
 * name has an entry. toMap and getMapKeys hand out the live map rather than a copy.
 */
package com.jalrivio.ruskin.instruments;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FactoryDescription {

    /**
     * Key name to value. Values may be of any type, including null and arrays, and are only
     * checked when a getter casts them.
     */
    protected HashMap<String, Object> map;
    /**
     * Shared by every instance and filled once by the static block below. isComplete reads this
     * field directly, while the map constructor checks keys through the overridable
     * getRequiredKeys.
     */
    protected static Set<String> requiredkeys = new HashSet<String>();

    static {
        // Adds each constant's toString, which is its declared name because the enum overrides
        // nothing. For example, FactoryDKey.MODEL adds "MODEL". That gives 42 names in all.
        for (FactoryDKey key : FactoryDKey.values()) {
            requiredkeys.add(key.toString());
        }

    }

    public FactoryDescription() {
        map = new HashMap<String, Object>();
    }

    /**
     * Returns the shared static set itself, typed as a raw Set. Adding or removing through it
     * changes the accepted and required keys for every instance.
     */
    public Set getRequiredKeys() {
        return requiredkeys;
    }

    /**
     * A view of the live map's keys: removing a name here removes that entry, and later stores
     * show up in it.
     */
    public Set<String> getMapKeys() {
        return map.keySet();
    }

    /**
     * Each entry goes through store(String, Object) because the key's static type is String. Any
     * key that getRequiredKeys lacks, including a null key, ends construction with
     * InvalidDescriptionException. Values are not type-checked. An empty input gives an empty
     * description that isComplete rejects, and a null inputmap throws NullPointerException.
     */
    public FactoryDescription(HashMap<String, Object> inputmap) throws InvalidDescriptionException {
        map = new HashMap<String, Object>();

        for (String key : inputmap.keySet()) {
            try {
                store(key, inputmap.get(key));
            } catch (InvalidKeyException ex) {
                throw new InvalidDescriptionException();
            }
        }
    }

    /**
     * The unchecked overload, chosen whenever the key's static type is not String, such as the
     * FactoryDKey constants the setters pass. It stores under key.toString(), so a null key throws
     * NullPointerException and a repeated key replaces the earlier value.
     */
    protected void store(Object key, Object value) {
        String k = key.toString();

        map.put(k, value);
    }

    /**
     * Accepts a key only when getRequiredKeys() contains it. Because that call dispatches to any
     * override, a subclass decides the accepted set. A rejected key throws InvalidKeyException and
     * leaves the map unchanged.
     */
    protected void store(String key, Object value) throws InvalidKeyException {

        if (getRequiredKeys().contains(key)) {
            map.put(key, value);
        } else {
            throw new InvalidKeyException();
        }
    }

    /**
     * Gives the same result as map.get: null both for an absent key and for a key stored with
     * null, so the two cases cannot be told apart.
     */
    protected Object read(String key) {
        if (map.containsKey(key)) {
            return map.get(key);
        } else {
            return null;
        }
    }

    /**
     * Looks up key.toString(). Getters call it with FactoryDKey constants, so FactoryDKey.MODEL
     * reads the "MODEL" entry. A null key throws NullPointerException.
     */
    public Object read(Object key) {
        String k = key.toString();
        return map.get(k);

    }

    /**
     * Checks only that each key is present, using the static set rather than getRequiredKeys(). An
     * entry holding null counts, so calling all 42 setters, even with nulls, makes this true. An
     * empty map returns false at the first name tried, and extra keys make no difference.
     */
    public Boolean isComplete() {
        for (String requiredkey : requiredkeys) {
            if (!map.containsKey(requiredkey)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The live map, not a copy. Anything put through it bypasses the key check in store(String,
     * Object).
     */
    public Map toMap() {
        return map;
    }
    /* our getters and setters
     */

    public String getModel() {
        // Each getter casts whatever the map holds. A value of another type, which the map
        // constructor lets in, throws ClassCastException, and an absent key returns null.
        return (String) read(FactoryDKey.MODEL);
    }

    public void setModel(String model) {
        // Each setter stores under its constant's name through the unchecked overload and replaces
        // any earlier value. A null argument still creates an entry, which counts toward
        // isComplete.
        store(FactoryDKey.MODEL, model);
    }

    public String getSerialNumber() {
        return (String) read(FactoryDKey.SERIALNUMBER);
    }

    public void setSerialNumber(String serialnumber) {
        store(FactoryDKey.SERIALNUMBER, serialnumber);
    }

    public Double getFirmwareVersion() {
        return (Double) read(FactoryDKey.FIRMWAREVERSION);
    }

    public void setFirmwareVersion(Double firmwareversion) {
        store(FactoryDKey.FIRMWAREVERSION, firmwareversion);
    }

    public String getCPUType() {
        return (String) read(FactoryDKey.CPU);
    }

    public void setCPUType(String cpuType) {
        store(FactoryDKey.CPU, cpuType);
    }

    public Integer getMemorySize() {
        return (Integer) read(FactoryDKey.MEMORYSIZE);
    }

    public void setMemorySize(Integer memorySize) {
        store(FactoryDKey.MEMORYSIZE, memorySize);
    }

    public String getMemoryType() {
        return (String) read(FactoryDKey.MEMORYTYPE);
    }

    public void setMemoryType(String memoryType) {
        store(FactoryDKey.MEMORYTYPE, memoryType);
    }

    public Boolean hasProfiling() {
        // Boolean and Integer getters return null when unset, so unboxing the result straight
        // away, as in an if test, throws NullPointerException.
        return (Boolean) read(FactoryDKey.PROFILING);
    }

    public void setHasProfiling(Boolean profiling) {
        store(FactoryDKey.PROFILING, profiling);
    }

    public Boolean hasHysteresis() {
        return (Boolean) read(FactoryDKey.HYSTERESIS);
    }

    public void setHasHysteresis(Boolean hysteresis) {
        store(FactoryDKey.HYSTERESIS, hysteresis);
    }

    public Integer getAveragingLevel() {
        return (Integer) read(FactoryDKey.AVERAGING_LEVEL);
    }

    public void setAveragingLevel(Integer Level) {
        store(FactoryDKey.AVERAGING_LEVEL, Level);
    }

    public Integer getThresholdingLevel() {
        return (Integer) read(FactoryDKey.THRESHOLDING_LEVEL);
    }

    public void setThresholdingLevel(Integer Level) {
        store(FactoryDKey.THRESHOLDING_LEVEL, Level);
    }

    public Integer getRSCommLevel() {
        return (Integer) read(FactoryDKey.RSCOMM_LEVEL);
    }

    public void setRSCommLevel(Integer Level) {
        store(FactoryDKey.RSCOMM_LEVEL, Level);
    }

    public Boolean hasUVComm() {
        return (Boolean) read(FactoryDKey.UVCOMM);
    }

    public void setHasUVComm(Boolean uvcomm) {
        store(FactoryDKey.UVCOMM, uvcomm);
    }

    public Boolean hasFrontEndComms() {
        // Several accessor names differ from their keys. This pair uses FEOPEN, and the battery,
        // real-time, OEM, memory-test, advanced-comms, external-power and multi-drop pairs use
        // BATTERY, REALTIME, OEM, TEST, ADVANCED, EXTPOWER and MULTIDROP.
        return (Boolean) read(FactoryDKey.FEOPEN);
    }

    public void setHasFrontEndComms(Boolean feopen) {
        store(FactoryDKey.FEOPEN, feopen);
    }

    public Boolean hasBatteryReadout() {
        return (Boolean) read(FactoryDKey.BATTERY);
    }

    public void setHasBatteryReadout(Boolean reading) {
        store(FactoryDKey.BATTERY, reading);
    }

    public Boolean hasRealtimeOutput() {
        return (Boolean) read(FactoryDKey.REALTIME);
    }

    public void setHasRealtimeOutput(Boolean realtime) {
        store(FactoryDKey.REALTIME, realtime);
    }

    public Integer getTempBaudRates() {
        // Backed by the EXPRESS key, so this pair and an "EXPRESS" entry given to the map
        // constructor share one value.
        return (Integer) read(FactoryDKey.EXPRESS);
    }

    public void setTempBaudRates(Integer Level) {
        store(FactoryDKey.EXPRESS, Level);
    }

    public Double getMinWindowsVersion() {
        return (Double) read(FactoryDKey.WINDOWSMINVERSION);
    }

    public void setMinWindowsVersion(Double version) {
        store(FactoryDKey.WINDOWSMINVERSION, version);
    }

    public Boolean isOEMCommsEnabled() {
        return (Boolean) read(FactoryDKey.OEM);
    }

    public void setOEMCommsEnabled(Boolean OEMCommsEnabled) {
        store(FactoryDKey.OEM, OEMCommsEnabled);
    }

    public Boolean isWavesSupported() {
        return (Boolean) read(FactoryDKey.WAVES);
    }

    public void setWavesSupported(Boolean WavesSupported) {
        store(FactoryDKey.WAVES, WavesSupported);
    }

    public Boolean isHiRateSamplingSupported() {
        return (Boolean) read(FactoryDKey.HI_RATE);
    }

    public void setHiRateSamplingSupported(Boolean HiRateSamplingSupported) {
        store(FactoryDKey.HI_RATE, HiRateSamplingSupported);
    }

    public Boolean hasExternalPowerConnector() {
        return (Boolean) read(FactoryDKey.EXTPOWER);
    }

    public void setExternalPowerConnector(Boolean extPower) {
        store(FactoryDKey.EXTPOWER, extPower);
    }

    public Integer getEngUnitsLevel() {
        return (Integer) read(FactoryDKey.ENGUNITS_LEVEL);
    }

    public void setEngUnitsLevel(Integer engunitsLevel) {
        store(FactoryDKey.ENGUNITS_LEVEL, engunitsLevel);
    }

    public Boolean isEngUnitsEnabled() {
        return (Boolean) read(FactoryDKey.ENGUNITS_ENABLED);
    }

    public void setEngUnitsEnabled(Boolean EngUnitsEnabled) {
        store(FactoryDKey.ENGUNITS_ENABLED, EngUnitsEnabled);
    }

    public String getDataFormat() {
        return (String) read(FactoryDKey.DATA_FORMAT);
    }

    public void setDataFormat(String DataFormat) {
        store(FactoryDKey.DATA_FORMAT, DataFormat);
    }

    public Integer getModemLevel() {
        return (Integer) read(FactoryDKey.MODEM_LEVEL);
    }

    public void setModemLevel(Integer ModemLevel) {
        store(FactoryDKey.MODEM_LEVEL, ModemLevel);
    }

    public Integer getModemFrontPorch() {
        return (Integer) read(FactoryDKey.MODEMFPORCH);
    }

    public void setModemFrontPorch(Integer ModemFrontPorch) {
        store(FactoryDKey.MODEMFPORCH, ModemFrontPorch);
    }

    public Integer getModemBackPorch() {
        return (Integer) read(FactoryDKey.MODEMBPORCH);
    }

    public void setModemBackPorch(Integer ModemBackPorch) {
        store(FactoryDKey.MODEMBPORCH, ModemBackPorch);
    }

    public Integer getModemActiveLevel() {
        return (Integer) read(FactoryDKey.MODEMACTIVE);
    }

    public void setModemActiveLevel(Integer ModemActiveLevel) {
        store(FactoryDKey.MODEMACTIVE, ModemActiveLevel);
    }

    public Integer getModemInactiveLevel() {
        return (Integer) read(FactoryDKey.MODEMINACTIVE);
    }

    public void setModemInactiveLevel(Integer ModemInactiveLevel) {
        store(FactoryDKey.MODEMINACTIVE, ModemInactiveLevel);
    }

    public Boolean isMemoryTestSupported() {
        return (Boolean) read(FactoryDKey.TEST);
    }

    public void setMemoryTestSupported(Boolean MemoryTestSupported) {
        store(FactoryDKey.TEST, MemoryTestSupported);
    }

    public Integer getAdvancedCommsLevel() {
        return (Integer) read(FactoryDKey.ADVANCED);
    }

    public void setAdvancedCommsLevel(Integer AdvancedCommsLevel) {
        store(FactoryDKey.ADVANCED, AdvancedCommsLevel);
    }

    public Integer getStartCharLevel() {
        return (Integer) read(FactoryDKey.STARTCHAR_LEVEL);
    }

    public void setStartCharLevel(Integer StartCharLevel) {
        store(FactoryDKey.STARTCHAR_LEVEL, StartCharLevel);
    }

    public Integer getDefaultBaud() {
        return (Integer) read(FactoryDKey.DEFAULTBAUD);
    }

    public void setDefaultBaud(Integer defaultBaudRate) {
        store(FactoryDKey.DEFAULTBAUD, defaultBaudRate);
    }

    public Boolean isMBARIPuckSupported() {
        return (Boolean) read(FactoryDKey.MBARI_PUCK);
    }

    public void setMBARIPuckSupported(Boolean MBARIPuckSupported) {
        store(FactoryDKey.MBARI_PUCK, MBARIPuckSupported);
    }

    public String[] getChannels() {
        // Returns the very array the map holds, so changing an element changes the stored
        // description.
        return (String[]) read(FactoryDKey.CHANNELS);
    }

    public void setChannels(String[] channels) {
        // Stores the caller's array itself, so the caller's later edits to it show up here.
        store(FactoryDKey.CHANNELS, channels);
    }

    public Integer[] getChannelAddresses() {
        return (Integer[]) read(FactoryDKey.CHANNELADDRESSES);
    }

    public void setChannelAddresses(Integer[] channeladdresses) {
        store(FactoryDKey.CHANNELADDRESSES, channeladdresses);
    }

    public Integer getLatency() {
        return (Integer) read(FactoryDKey.LATENCY);
    }

    public void setLatency(Integer latency) {
        store(FactoryDKey.LATENCY, latency);
    }

    public Integer getReadingTime() {
        return (Integer) read(FactoryDKey.READINGTIME);
    }

    public void setReadingTime(Integer readingtime) {
        store(FactoryDKey.READINGTIME, readingtime);
    }

    public void setRangeChannelDetails(Object[] rangechanneldetails) {
        // Takes an Object[] with no element type enforced. The getter casts only the array, never
        // its contents.
        store(FactoryDKey.RANGESWITCHINGCHANNELDETAILS, rangechanneldetails);
    }

    public Object[] getRangeChannelDetails() {
        return (Object[]) read(FactoryDKey.RANGESWITCHINGCHANNELDETAILS);
    }

    public void setRuskinVersion(String ruskinVerison) {
        store(FactoryDKey.RUSKINVERSION, ruskinVerison);
    }

    public String getRuskinVersion() {
        return (String) read(FactoryDKey.RUSKINVERSION);
    }

    public void setMultiDrop485(Boolean value) {
        store(FactoryDKey.MULTIDROP, value);
    }

    public Boolean isMultiDrop485Supported() {
        return (Boolean) read(FactoryDKey.MULTIDROP);
    }

    public void setOperator(String value) {
        store(FactoryDKey.OPERATOR, value);
    }

    public String getOperator() {
        return (String) read(FactoryDKey.OPERATOR);
    }

    /**
     * The constant names are the map's key strings and make up the static required set. Renaming
     * or removing a constant changes which input maps the constructor accepts. Adding one leaves
     * every existing description incomplete until it is set.
     */
    public enum FactoryDKey {

        MODEL,
        SERIALNUMBER,
        FIRMWAREVERSION,
        DEFAULTBAUD,
        CPU,
        MEMORYSIZE,
        MEMORYTYPE,
        PROFILING,
        HYSTERESIS,
        AVERAGING_LEVEL,
        THRESHOLDING_LEVEL,
        RSCOMM_LEVEL,
        UVCOMM,
        FEOPEN,
        BATTERY,
        REALTIME,
        EXPRESS,
        WINDOWSMINVERSION,
        OEM,
        WAVES,
        HI_RATE,
        EXTPOWER,
        ENGUNITS_LEVEL,
        ENGUNITS_ENABLED,
        DATA_FORMAT,
        MODEM_LEVEL,
        MODEMFPORCH,
        MODEMBPORCH,
        MODEMACTIVE,
        MODEMINACTIVE,
        TEST,
        ADVANCED,
        STARTCHAR_LEVEL,
        MBARI_PUCK,
        CHANNELS,
        CHANNELADDRESSES,
        LATENCY,
        READINGTIME,
        RANGESWITCHINGCHANNELDETAILS,
        RUSKINVERSION,
        MULTIDROP,
        OPERATOR
    }
}
