/*
 * Builds one shared string-to-ChannelType table and answers lookups against it, falling back to
 * the UNKNOWN type for keys it does not hold. The private constructor creates each ChannelType
 * from its ChannelKeyEnum entry and puts it under both its key and its short name. Derived types
 * receive parent links by looking up types already in this same map, so registration order is part
 * of the contract. The single instance is created on the first getInstance call, and the same map
 * is handed back to every caller afterwards.
 */
package com.jalrivio.ruskin.data.dataset;

import java.util.HashMap;

/**
 * Shared lookup from a channel key or short name to its ChannelType. Each type is stored twice,
 * under both strings, so both keys resolve to the same instance.
 */
public class ChannelMap extends HashMap<String, ChannelType> implements IChannelMap {

    /**
     * HashMap is Serializable, so this subclass pins its stream identity explicitly; changing the
     * number makes previously serialized maps fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 8361044603680554679L;
    /**
     * Stays null until the first getInstance call, then holds the only ChannelMap that getInstance
     * ever returns.
     */
    private static ChannelMap instance = null;

    public static final String EXTENDED_DATA_RANGE = "01EBEFE7E9E3E3E3E3E3E3E3E3E3E3E3E3E3E3E3E3E3E3E3E33E";

    /**
     * Parent links are taken from this same map while it is being built, so a type must be put
     * before any later type names it as a parent.
     */
    private ChannelMap() {
        // ChannelType(ChannelKeyEnum) copies every attribute from the enum entry, including
        // ranging and calibration interval, so each block below needs only the enum constant.
        ChannelType chtype = new ChannelType(ChannelKeyEnum.GENERIC);
        // Keys and short names share one namespace. HashMap.put replaces silently, so a short name
        // equal to another type's key or short name would overwrite that earlier entry.
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        // Each block builds a fresh instance and stores it twice, so a lookup by key and a lookup
        // by short name return the same object. If a type's short name equals its key, the second
        // put just replaces the entry with the same object, leaving one entry.
        chtype = new ChannelType(ChannelKeyEnum.RAW);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE); 
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.FLUOROMETRY_RHODAMINE);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.FLUOROMETRY_PHYCOERYTHRIN);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.PH);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.FLUOROMETRY_UV);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.PAROSCIENTIFIC);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.VOLTAGE_UNIPOLAR);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.TRANSMITTANCE);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.PRESSURE);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.PAR);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.TEMPERATURE);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.VOLTAGE_BIPOLAR);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.TURBIDITY);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.RINKO_TEMPERATURE);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.RINKO_DISOLVED_O2);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);
        chtype.addCParent(get(ChannelKeyEnum.RINKO_TEMPERATURE.getKey()));
        // Adding parents after the put still works, because the map stores this same instance and
        // not a copy.
        chtype.addCParent(get(ChannelKeyEnum.PRESSURE.getKey()));

        chtype = new ChannelType(ChannelKeyEnum.TURNER_CHLOROPHYLL_A);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.TURNER_CDOM);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.TURNER_CRUDE_OIL);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.TURNER_CYANOBACTERIA);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.TURNER_RHODAMINE_DYE);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.TURNER_TURBIDITY);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.TURNER_REFINED_FUELS);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.TURNER_BTEX);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.TURNER_PHYCOCYANIN);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.TURNER_PHYCOERYTHRIN);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.TURNER_GENERIC);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        // PRESSURE is already in the map, so DEPTH's R parent set ends up with exactly that one
        // object.
        chtype = new ChannelType(ChannelKeyEnum.DEPTH);
        // DEPTH is the only type here given an R parent; every other parent link in this map uses
        // addCParent.
        chtype.addRParent(get(ChannelKeyEnum.PRESSURE.getKey()));
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        // This block adds parents before putting; either order gives the same stored object. Both
        // conductivity types are listed, so either kind of conductivity channel can act as a
        // parent.
        chtype = new ChannelType(ChannelKeyEnum.SPECIFIC_CONDUCTIVITY);
        chtype.addCParent(get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()));
        chtype.addCParent(get(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
        chtype.addCParent(get(ChannelKeyEnum.TEMPERATURE.getKey()));
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        // getParents on this type returns a set of these four distinct objects. Equality is by
        // key, so adding any of them again would not add a duplicate.
        chtype = new ChannelType(ChannelKeyEnum.DENSITY_ANOMOLY);
        chtype.addCParent(get(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
        chtype.addCParent(get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()));
        chtype.addCParent(get(ChannelKeyEnum.TEMPERATURE.getKey()));
        chtype.addCParent(get(ChannelKeyEnum.PRESSURE.getKey()));
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        // SALINITY has to be registered before SALINITY_AVERAGED, which names it as a parent in
        // the next block.
        chtype = new ChannelType(ChannelKeyEnum.SALINITY);
        chtype.addCParent(get(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
        chtype.addCParent(get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()));
        chtype.addCParent(get(ChannelKeyEnum.TEMPERATURE.getKey()));
        chtype.addCParent(get(ChannelKeyEnum.PRESSURE.getKey()));
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        // The parent chain here is two levels deep. getParents reads only this type's own sets, so
        // it returns SALINITY alone, not SALINITY's conductivity, temperature and pressure
        // parents.
        chtype = new ChannelType(ChannelKeyEnum.SALINITY_AVERAGED);
        chtype.addCParent(get(ChannelKeyEnum.SALINITY.getKey()));
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        // TEMPERATURE_AVERAGED links only to TEMPERATURE, so its C parent set holds one element.
        chtype = new ChannelType(ChannelKeyEnum.TEMPERATURE_AVERAGED);
        chtype.addCParent(get(ChannelKeyEnum.TEMPERATURE.getKey()));
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        // The three speed-of-sound types name the same four parents, but each gets its own
        // HashSet, so adding a parent to one does not change the others.
        chtype = new ChannelType(ChannelKeyEnum.SPEED_OF_SOUND_UNESCO);
        chtype.addCParent(get(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
        chtype.addCParent(get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()));
        chtype.addCParent(get(ChannelKeyEnum.TEMPERATURE.getKey()));
        chtype.addCParent(get(ChannelKeyEnum.PRESSURE.getKey()));
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO);
        chtype.addCParent(get(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
        chtype.addCParent(get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()));
        chtype.addCParent(get(ChannelKeyEnum.TEMPERATURE.getKey()));
        chtype.addCParent(get(ChannelKeyEnum.PRESSURE.getKey()));
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.SPEED_OF_SOUND_WILSON);
        chtype.addCParent(get(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
        chtype.addCParent(get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()));
        chtype.addCParent(get(ChannelKeyEnum.TEMPERATURE.getKey()));
        chtype.addCParent(get(ChannelKeyEnum.PRESSURE.getKey()));
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);


        // The oxyguard derived type depends only on the saturation channel, because no oxyguard
        // concentration type is registered here.
        chtype = new ChannelType(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_CON_DERIVED);
        chtype.addCParent(get(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()));
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        // Both optode source channels were registered earlier in this constructor, so this derived
        // type gets two real parents.
        chtype = new ChannelType(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON_DERIVED);
        chtype.addCParent(get(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey()));
        chtype.addCParent(get(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT.getKey()));
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        // Compared with the block above, this one takes only the concentration channel as its
        // parent.
        chtype = new ChannelType(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT_DERIVED);
        chtype.addCParent(get(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey()));
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        // RINKO_DISOLVED_O2 already carries its own temperature and pressure parents, so this type
        // sits at the end of another two-level chain.
        chtype  = new ChannelType(ChannelKeyEnum.DISOLVED_02_RINKO_CON_DERIVED);
        chtype.addCParent(get(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey()));
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        // This type and the rest below it get no parents, so getCParents and getRParents return
        // null for them, while getParents returns an empty set.
        chtype = new ChannelType(ChannelKeyEnum.SIGNIFICANT_WAVE_HEIGHT);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.MAX_WAVE_HEIGHT);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.AVG_WAVE_HEIGHT);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.ONETENTH_WAVE_HEIGHT);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.WAVE_ENERGY);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.TIDAL_SLOPE);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        // The two correction types are registered as independent entries with no links to the
        // conductivity types above.
        chtype = new ChannelType(ChannelKeyEnum.CONDUCTIVITY_CORRECTION_C);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        chtype = new ChannelType(ChannelKeyEnum.CONDUCTIVITY_CORRECTION_S);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);

        // Keep UNKNOWN registered, because get(String) returns it for every unmapped key. Before
        // this line that fallback returns null.
        chtype = new ChannelType(ChannelKeyEnum.UNKNOWN);
        put(chtype.getKey(), chtype);
        put(chtype.getShortName(), chtype);
    }

    /** Falls back to the UNKNOWN channel type when the key is not mapped. */
    public ChannelType get(String key) {
        // This overloads HashMap.get(Object). Only calls whose argument has static type String
        // reach the fallback; any other argument type goes to the inherited lookup.
        ChannelType chType = super.get(key);
        // HashMap.get gives null both for an absent key and for a null key that was never stored,
        // so either case takes the fallback. For example, get("no-such-key") returns the UNKNOWN
        // type rather than null.
        if (null == chType) {
            // This can still give null if UNKNOWN's key is absent, which is the case while the
            // constructor runs or after a caller removes it through the inherited HashMap methods.
            chType = super.get(ChannelKeyEnum.UNKNOWN.getKey());
        }
        return chType;
    }

    /**
     * Builds the map on the first call and returns that same instance afterwards.
     */
    public static ChannelMap getInstance() {
        // The first call pays for building every entry; a second call skips this branch and
        // returns the same object. So getInstance() == getInstance() holds once the map exists.
        if (null == instance) {
            instance = new ChannelMap();
        }
        return instance;
    }

}
