/*
 * Extends the map-backed description with three integer group settings, GID1 to GID3, by accepting
 * their names alongside every MLMDKey name. The overridden getRequiredKeys returns this class's
 * own union set, so the inherited checked store also admits the GID keys.
 */
package com.jalrivio.ruskin.instruments;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SSMDescription extends MLMDescription {

    protected static Set<String> requiredKeys;

    static {
        requiredKeys = new HashSet<String>();
        for (MLMDKey k : MLMDKey.values()) {
            requiredKeys.add(k.toString());
        }
        for (SSMKey k : SSMKey.values()) {
            requiredKeys.add(k.toString());
        }
    }

    @Override
    public Set getRequiredKeys() {
        return this.requiredKeys;
    }

    protected enum SSMKey {

        GID1, GID2, GID3
    }

    public SSMDescription() {
        super();
    }

    /**
     * super() leaves an empty map, and the loop here then validates each incoming key against the
     * widened set, so a map holding "GID2" is accepted.
     */
    public SSMDescription(HashMap<String, Object> incommingmap) throws InvalidDescriptionException {
        super();
        for (String d : incommingmap.keySet()) {
            try {
                this.store(d, incommingmap.get(d));
            } catch (InvalidKeyException ikex) {
                throw new InvalidDescriptionException();
            }
        }
    }

    public Integer getGID1() {
        return (Integer) this.read(SSMKey.GID1);
    }

    public void setGID1(Integer GID1) {
        store(SSMKey.GID1, GID1);
    }

    public Integer getGID2() {
        return (Integer) this.read(SSMKey.GID2);
    }

    public void setGID2(Integer GID2) {
        store(SSMKey.GID2, GID2);
    }

    public Integer getGID3() {
        return (Integer) this.read(SSMKey.GID3);
    }

    public void setGID3(Integer GID3) {
        store(SSMKey.GID3, GID3);
    }
}
