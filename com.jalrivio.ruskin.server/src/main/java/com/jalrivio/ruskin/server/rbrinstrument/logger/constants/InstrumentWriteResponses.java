/*
 * Maps the byte codes the instrument sends back during configuration to text: 0x15 for timeout and
 * 0x06 for acknowledgement. Each constructor registers its code in the HexAliases holder, so
 * hexToStringEquivalnet can translate a received value.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import java.util.HashMap;
import java.util.Map;

public enum InstrumentWriteResponses
{
	INSTRUMENT_TIMOUT			  (0x15,"Instrument Timeout"),
	INSTRUMENT_ACK_OK			  (0x06,"Acknowledgement OK")
	;
	
	// Possible responses from the instrument in the configuration process.
		
	private static final class HexAliases { static final Map<Integer,String> map = new HashMap<Integer,String>(); }
	private Integer hexAlias;
	private String strEquivalent;
	
	InstrumentWriteResponses(Integer hexAlias, String strEquivalent)
	{
		HexAliases.map.put(hexAlias, strEquivalent);
		this.hexAlias=hexAlias;
		this.strEquivalent=strEquivalent;
	}
	
	public int HexAlias()
	{
		return hexAlias;
	}
	
	public String StrEquivalent()
	{
		return strEquivalent;
	}
	
	public static String hexToStringEquivalnet(Integer value) throws RBRIllegalArgumentException
	{
		// Any code other than 0x15 or 0x06 throws. A null value also reaches the throw, and then
		// fails with NullPointerException on value.toString().
		String to = HexAliases.map.get(value);
		if (to == null)
		{
			throw new RBRIllegalArgumentException("Undefined Instrument response constant for: "+value.toString());
		}
		else return to;
	}
}
