/*
 * Lists the voltage-input channels an L2 logger can carry. Each has a display name, a key taken
 * from L2ChannelKeyEnum, a fixed flag saying whether it can range, and a mutable ranging flag. The
 * static helpers scan values() in declaration order to map a key or a display name back to a
 * constant, or to list every display name. Enum constants are single shared instances, so a
 * setRanging call is seen by every later caller in the JVM.
 */
package com.jalrivio.ruskin.L2.factory;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

/**
 * Enum class describing what can be channels on L2 loggers of all types. Some of these channels can measure
 * in ranges, and whether ranging is on can be set per channel.
 */
public enum L2VoltageChannels {
	// Index of channels: channel name, key, hasRangingAbility, isRanging
	CHANNEL_VOLTAGE("Voltage (Bipolar)", L2ChannelKeyEnum.VOLTAGE.getKey(), false, false),
	CHANNEL_RINKO_DO("Rinko Dissolved oxygen", L2ChannelKeyEnum.DISSOLVED_O2_RINKO.getKey(), false, false),
	/**
	 * The third argument is hasRangingAbility and the fourth is ranging, the reverse of the field
	 * order below. Every constant here starts with ranging false.
	 */
	CHANNEL_SEAPOINT_CHLOROPHYLL("Seapoint Chlorophyll", L2ChannelKeyEnum.SEAPOINT_CHLOROPHYLL.getKey(), true, false),
	CHANNEL_SEAPOINT_RHODAMINE("Seapoint Rhodamine", L2ChannelKeyEnum.SEAPOINT_RHODAMINE.getKey(), true, false),
	CHANNEL_SEAPOINT_PHYCOERYTHRIN("Seapoint Phycoerythrin", L2ChannelKeyEnum.SEAPOINT_PHYCOERYTHRIN.getKey(), true, false),
        CHANNEL_SEAPOINT_UV("Seapoint UV", L2ChannelKeyEnum.SEAPOINT_UV.getKey(), true, false),
        CHANNEL_SEAPOINT_TURBIDITY("Seapoint Turbidity", L2ChannelKeyEnum.TURBIDITY_SEAPOINT.getKey(), true, false),
        
        CHANNEL_TRANSMITTANCE("Transmittance", L2ChannelKeyEnum.TRANSMITTANCE.getKey(), false, false),
	CHANNEL_PH("pH", L2ChannelKeyEnum.PH.getKey(), false, false),
	CHANNEL_PAR_BIO("PAR - Biospherical", L2ChannelKeyEnum.PAR_BIOSPHERICAL.getKey(), false, false),
	CHANNEL_PAR_LICOR("PAR - Licor", L2ChannelKeyEnum.PAR_LICOR.getKey(), false, false),
	CHANNEL_TURNER_CHLOROPHYLL("Turner Chlorophyll", L2ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey(), true, false),
	CHANNEL_TURNER_CDOM("Turner CDOM", L2ChannelKeyEnum.TURNER_CDOM.getKey(), true, false),
	CHANNEL_TURNER_CRUDE_OIL("Turner Crude oil", L2ChannelKeyEnum.TURNER_CRUDE_OIL.getKey(), true, false),
	CHANNEL_TURNER_CYANOBACTERIA("Turner Cyanobacteria", L2ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey(), true, false),
	CHANNEL_TURNER_OPTICAL_BRIGHTENERS("Turner Optical brighteners", L2ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey(), true, false),
	CHANNEL_TURNER_FLUORESCEIN("Turner Fluorescein", L2ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey(), true, false),
	CHANNEL_TURNER_RHODAMINE("Turner Rhodamine", L2ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey(), true, false),
        CHANNEL_TURNER_TURBIDITY("Turner Turbidity", L2ChannelKeyEnum.TURBIDITY_TURNER.getKey(), true, false),
	CHANNEL_TURNER_REFINED_FUELS("Turner Refined Fuels", L2ChannelKeyEnum.TURNER_REFINED_FUELS.getKey(), true, false),
	CHANNEL_TURNER_BTEX("Turner BTEX", L2ChannelKeyEnum.TURNER_BTEX.getKey(), true, false),
	CHANNEL_TURNER_PHYCOCYANIN("Turner Phycocyanin", L2ChannelKeyEnum.TURNER_PHYCOCYANIN.getKey(), true, false),
	CHANNEL_TURNER_PHYCOERYTHRIN("Turner Phycoerythrin", L2ChannelKeyEnum.TURNER_PHYCOERYTHRIN.getKey(), true, false),
        CHANNEL_TURNER_GENERIC("Turner Generic", L2ChannelKeyEnum.TURNER_GENERIC.getKey(), true, false);
	
	private String name;
	private String key;
	/**
	 * Both flags are boxed; the constructor autoboxes primitives, so they start non-null, but
	 * setRanging stores whatever Boolean it is given, null included.
	 */
	private Boolean ranging;
	private Boolean hasRangingAbility;
	
	L2VoltageChannels(String name, String key, boolean hasRangingAbility, boolean ranging){
		this.name = name;
		this.key = key;
		this.ranging = ranging;
		this.hasRangingAbility = hasRangingAbility;
	}
	
	public String getName(){
		return name;
	}
	
	public String getKey() {
		return key;
	}
	
	/**
	 * Returns the constructor's third argument unchanged; nothing in this enum changes it after
	 * construction.
	 */
	public Boolean hasRaningAbility() {
		return hasRangingAbility;
	}
	
	public Boolean isRanging() {
		return ranging;
	}
	
	/**
	 * No check against hasRaningAbility is made, so ranging can be set true on a channel whose
	 * ability flag is false.
	 */
	public void setRanging(Boolean ranging) {
		this.ranging = ranging;
	}
	
	/**
	 * Find Channel instance from key name.
	 * @param key channel key name
	 * @return channel corresponding to key, <code>null</code> if not found
	 */
	public static L2VoltageChannels getVoltageChannelFromKey(String key) {
		for (L2VoltageChannels channel : L2VoltageChannels.values()) {
			// Comparing from the constant's side means a null key matches nothing and the method
			// returns null. If two constants shared a key, the one declared first would win.
			if (channel.key.equals(key)) {
				return channel;
			}
		}
		return null;
	}
	
	/**
	 * Find Channel instance from name.
	 * @param name channel name
	 * @return channel corresponding to name, <code>null</code> if not found
	 */
	public static L2VoltageChannels getVoltageChannelFromName(String name) {
		for (L2VoltageChannels channel : L2VoltageChannels.values()) {
			// The match is exact and case-sensitive, so "ph" does not find CHANNEL_PH, whose name
			// is "pH".
			if (channel.name.equals(name)) {
				return channel;
			}
		}
		return null;
	}
	
	public static String[] getAllVoltageChannelNames(){
		L2VoltageChannels[] allChannels = L2VoltageChannels.values();
		// The array is filled in values() order, so names[i] belongs to the constant with ordinal
		// i. For example, names[0] is "Voltage (Bipolar)".
		String[] names = new String[allChannels.length];
		
		for (int i=0; i<names.length; i++){
			names[i] = allChannels[i].getName();
		}
		
		return names;
	}
	
	/**
	 * Uses the same test as getVoltageChannelFromKey, so it returns true exactly when that method
	 * would return non-null.
	 */
	public static Boolean containsChannel(String key) {
		for (L2VoltageChannels channel : L2VoltageChannels.values()) {
			if (channel.key.equals(key)) {
				return true;
			}
		}
		return false;
	}
}
