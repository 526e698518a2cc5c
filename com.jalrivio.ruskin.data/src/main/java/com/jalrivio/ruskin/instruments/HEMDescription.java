/*
 * Extends the MLM description with five more settings and a required-key set that joins the
 * MLMDKey names with the HEMKey names. The map constructor runs the no-argument parent constructor
 * and then stores each entry itself. An InvalidKeyException from any entry aborts construction as
 * InvalidDescriptionException. The typed accessors read and write the HEM entries by their enum
 * constants.
 */
package com.jalrivio.ruskin.instruments;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class HEMDescription extends MLMDescription {

    /**
     * A separate static set filled once with every MLMDKey and HEMKey name. A name present in both
     * enums appears only once.
     */
    protected static Set<String> requiredKeys = new HashSet<String>();

    static {
        for (MLMDescription.MLMDKey key : MLMDescription.MLMDKey.values()) {
            requiredKeys.add(key.toString());
        }
        for (HEMKey key : HEMKey.values()) {
            requiredKeys.add(key.toString());

        }
    }

    public enum HEMKey {

        CHANNELTIMEOUT,
        HWFLOWCONTROL,
        POLLENABLE,
        POLLINTERVAL,
        POLLLATENCY
    }

    /**
     * Returns this class's joined set, so any check made through getRequiredKeys sees both MLM and
     * HEM names.
     */
    @Override
    public Set getRequiredKeys() {
        return requiredKeys;
    }

    public HEMDescription() {
        super();
    }

    /**
     * Entries are stored in the input map's iteration order, and the first rejected key stops
     * construction.
     */
    public HEMDescription(HashMap<String, Object> inputmap) throws InvalidDescriptionException {
        super();
        for (String key : inputmap.keySet()) {
            try {
                store(key, inputmap.get(key));
            } catch (InvalidKeyException ex) {
                throw new InvalidDescriptionException();
            }
        }
    }

    /**
     * Casts to Double, so a timeout supplied in an input map as an Integer, for example, throws
     * ClassCastException here.
     */
    public Double getChannelTimeout() {

        return (Double) read(HEMKey.CHANNELTIMEOUT);
    }

    public void setChannelTimeout(Double timeout) {
        store(HEMKey.CHANNELTIMEOUT, timeout);
    }

    public Boolean getHWFlowControl() {

        return (Boolean) read(HEMKey.HWFLOWCONTROL);
    }

    public void setHWFlowControl(Boolean hwFlowControl) {
        store(HEMKey.HWFLOWCONTROL, hwFlowControl);
    }

    public Boolean getPollEnable() {

        return (Boolean) read(HEMKey.POLLENABLE);
    }

    public void setPollEnable(Boolean pollEnable) {
        store(HEMKey.POLLENABLE, pollEnable);
    }

    public Integer getPollInterval() {

        return (Integer) read(HEMKey.POLLINTERVAL);
    }

    public void setPollInterval(Integer interval) {
        store(HEMKey.POLLINTERVAL, interval);
    }

    public Integer getPollLatency() {

        return (Integer) read(HEMKey.POLLLATENCY);
    }

    public void setPollLatency(Integer latency) {
        store(HEMKey.POLLLATENCY, latency);
    }
}
