/*
 * Lists the voltage-input sensor channels that can be picked on the factory page. Each constant
 * pairs a display name with a channel key from ChannelKeyEnum, a fixed flag for whether the sensor
 * can range, and a ranging flag that starts false and can be changed at run time. Because enum
 * constants are single shared instances, setting ranging on one affects every user of that
 * constant for the life of the program.
 */
package com.jalrivio.ruskin.ui.factory.model;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public enum VoltageChannels
{

	/**
	 * Arguments are display name, key, can-range, is-ranging; in this list only the Seapoint and
	 * Turner channels can range, and none starts ranging.
	 */
	CHANNEL_VOLTAGE_BIPOLAR("Voltage (Bipolar)", ChannelKeyEnum.VOLTAGE_BIPOLAR.getKey(), false, false),
	CHANNEL_VOLTAGE_UNIPOLAR("Voltage (Unipolar)", ChannelKeyEnum.VOLTAGE_UNIPOLAR.getKey(), false, false),
	CHANNEL_RINKO_DO("Rinko Dissolved oxygen", ChannelKeyEnum.RINKO_DISOLVED_O2.getKey(), false, false),
	CHANNEL_RINKO_TEMP("Rinko Temperature", ChannelKeyEnum.RINKO_TEMPERATURE.getKey(), false, false),
	CHANNEL_DISOLVED_O2_OXYGUARD("Dissolved oxygen", ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey(), false, false),
	CHANNEL_SEAPOINT_CHLOROPHYLL("Seapoint Chlorophyll", ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey(), true, false),
	CHANNEL_SEAPOINT_RHODAMINE("Seapoint Rhodamine", ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey(), true, false),
	CHANNEL_SEAPOINT_PHYCOERYTHRIN("Seapoint Phycoerythrin", ChannelKeyEnum.FLUOROMETRY_PHYCOERYTHRIN.getKey(), true, false),
	CHANNEL_SEAPOINT_UV("Seapoint UV", ChannelKeyEnum.FLUOROMETRY_UV.getKey(), true, false),
	CHANNEL_SEAPOINT_TURBIDITY("Seapoint Turbidity", ChannelKeyEnum.TURBIDITY.getKey(), true, false),
	CHANNEL_TRANSMITTANCE("Transmittance", ChannelKeyEnum.TRANSMITTANCE.getKey(), false, false),
	CHANNEL_PH("pH", ChannelKeyEnum.PH.getKey(), false, false),
	/**
	 * Both PAR channels share the same key, so a key alone does not tell them apart; use the
	 * constant or its name instead.
	 */
	CHANNEL_PAR_BIO("PAR - Biospherical", ChannelKeyEnum.PAR.getKey(), false, false),
	CHANNEL_PAR_LICOR("PAR - Licor", ChannelKeyEnum.PAR.getKey(), false, false),
	CHANNEL_TURNER_CHLOROPHYLL("Turner Chlorophyll", ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey(), true, false),
	CHANNEL_TURNER_CDOM("Turner CDOM", ChannelKeyEnum.TURNER_CDOM.getKey(), true, false),
	CHANNEL_TURNER_CRUDE_OIL("Turner Crude oil", ChannelKeyEnum.TURNER_CRUDE_OIL.getKey(), true, false),
	CHANNEL_TURNER_CYANOBACTERIA("Turner Cyanobacteria", ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey(), true, false),
	CHANNEL_TURNER_OPTICAL_BRIGHTENERS("Turner Optical brighteners", ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey(), true, false),
	CHANNEL_TURNER_FLUORESCEIN("Turner Fluorescein", ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey(), true, false),
	CHANNEL_TURNER_RHODAMINE("Turner Rhodamine", ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey(), true, false),
	CHANNEL_TURNER_TURBIDITY("Turner Turbidity", ChannelKeyEnum.TURNER_TURBIDITY.getKey(), true, false),
	CHANNEL_TURNER_REFINED_FUELS("Turner Refined Fuels", ChannelKeyEnum.TURNER_REFINED_FUELS.getKey(), true, false),
	CHANNEL_TURNER_BTEX("Turner BTEX", ChannelKeyEnum.TURNER_BTEX.getKey(), true, false),
	CHANNEL_TURNER_PHYCOCYANIN("Turner Phycocyanin", ChannelKeyEnum.TURNER_PHYCOCYANIN.getKey(), true, false),
	CHANNEL_TURNER_PHYCOERYTHRIN("Turner Phycoerythrin", ChannelKeyEnum.TURNER_PHYCOERYTHRIN.getKey(), true, false),
	CHANNEL_TURNER_GENERIC("Turner Generic", ChannelKeyEnum.TURNER_GENERIC.getKey(), true, false);

	private String name;
	private String key;
	/**
	 * Boxed Boolean, so a null passed to setRanging is stored and handed back by isRanging.
	 */
	private Boolean ranging;
	private Boolean hasRangingAbility;

	/**
	 * The third parameter sets hasRangingAbility and the fourth sets ranging, the reverse of the
	 * field order above.
	 */
	VoltageChannels(final String name, final String Key, final boolean hasRangingAbiity, final boolean ranging)
	{
		this.name = name;
		this.key = Key;
		this.ranging = ranging;
		this.hasRangingAbility = hasRangingAbiity;
	}

	public String getName()
	{
		return this.name;
	}

	public String getKey()
	{
		return this.key;
	}

	public Boolean hasRaningAbility()
	{
		return this.hasRangingAbility;
	}

	public Boolean isRanging()
	{
		return this.ranging;
	}

	/**
	 * Changes the ranging state without looking at hasRangingAbility, so any channel can be marked
	 * as ranging.
	 */
	public void setRanging(final Boolean ranging)
	{
		this.ranging = ranging;
	}
}
