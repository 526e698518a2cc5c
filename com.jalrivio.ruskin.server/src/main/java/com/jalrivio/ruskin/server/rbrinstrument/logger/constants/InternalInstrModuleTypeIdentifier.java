/*
 * Maps the identifiers of the signal processing modules and of the memory module to a text
 * description and a channel key. Identifiers count down from 0xFFFFFD for T1 to 0xFFFFF3 for MM.
 * Each constructor fills two holder maps keyed by identifier, which indentToDef and indentToKey
 * read. Both throw RBRIllegalArgumentException for an unknown identifier.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import java.util.HashMap;
import java.util.Map;

public enum InternalInstrModuleTypeIdentifier 
{
	// Signal processing module definitions
	 T1       (0xFFFFFDL, "Single channel temperature"          ,ChannelKeyEnum.TEMPERATURE                  .getKey() ),
	 P1       (0xFFFFFCL, "Pressure"                            ,ChannelKeyEnum.PRESSURE                     .getKey() ),
	 C1       (0xFFFFFBL, "Conductivity, resistive electrodes"  ,ChannelKeyEnum.CONDUCTIVITY_ELECTRODE      .getKey() ),
	 V1       (0xFFFFFAL,           "Voltage"                      ,ChannelKeyEnum.VOLTAGE_BIPOLAR              .getKey() ),
	 
	 /**
	  * T8 shares the temperature channel key with T1, so a key does not pick out one module; only
	  * the identifier does.
	  */
	 T8       (0xFFFFF9L, "Eight channel temperature"            ,ChannelKeyEnum.TEMPERATURE                  .getKey() ),
	 S1       (0xFFFFF8L, "Conductivity, inductive"             ,ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE      .getKey() ),
	 PH       (0xFFFFF7L, "High impedance for pH etc."          ,ChannelKeyEnum.PH                           .getKey() ),
	 SD_P     (0xFFFFF6L, "Paroscientific pressure gauge"       ,ChannelKeyEnum.PAROSCIENTIFIC               .getKey() ),
	 SD_A     (0xFFFFF5L, "Anderaa Optode"                      ,ChannelKeyEnum.DISOLVED_O2_OPTODE_CON       .getKey() ), 
	 SD_G     (0xFFFFF4L, "Generic ASCII"                       ,ChannelKeyEnum.GENERIC                      .getKey() ),
	 
     // Module memory definitions
	 MM		  (0xFFFFF3L, "Memory Module for mass storage"     , null );
		
	/**
	 * The nested holders are needed because an enum constructor cannot write its own static
	 * fields. Each map is built on first use, before T1 registers.
	 */
	static final class cIndentToDef { static final Map<Long, String> map = new HashMap<Long, String>(); }
	static final class cIndentToKey { static final Map<Long, String> map = new HashMap<Long, String>(); }
	
	public long identifier;
	public String definition;
	public String key;
	
	InternalInstrModuleTypeIdentifier(final long identifier, final String definition, final String key)
	{
		cIndentToDef.map.put(identifier,definition);
		cIndentToKey.map.put(identifier, key);
		
		this.identifier = identifier;
		this.definition = definition;
		this.key = key;
	}
	
	/**
	 * Keys are boxed Long values, so the lookup matches by numeric value. A null value misses and
	 * throws.
	 */
	public static String indentToDef(final Long value) throws RBRIllegalArgumentException
	{
		String to = cIndentToDef.map.get(value);
		
		if (to == null)
		{
			throw new RBRIllegalArgumentException("Undefined definition constant for: "+value);
		}
		else return to;
	}
	public static String indentToKey(final Long value) throws RBRIllegalArgumentException
	{
		String to = cIndentToKey.map.get(value);
		
		if (to == null)
		{
			throw new RBRIllegalArgumentException("Undefined definition constant for: "+value);
		}
		else return to;
	}
}
