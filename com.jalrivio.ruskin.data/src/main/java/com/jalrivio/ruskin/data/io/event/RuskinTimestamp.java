/*
 * Lists the known timestamp kinds, each with a display name, an integer code and a three-letter
 * abbreviation. All three map back to the constant through lookup tables that are built once when
 * the enum loads.
 */
package com.jalrivio.ruskin.data.io.event;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum RuskinTimestamp
{

	TIM(0, "TIME STAMP", 5523789, "TIM"),
	WRM(1, "WARM STARTUP", 5722701, "WRM"),
	CHG(2, "CHANGE STARTUP", 4409415, "CHG"),
	LUK(3, "COOL STARTUP", 5002571, "LUK"),
	SEQ(4, "BURST SEQUENCE STAMP", 5457233, "SEQ"),
	SER(5, "SERIAL STAMP", 5457234, "SER"),
	GAN(6, "GAIN STAMP", 4670280, "GAN"),
	STP(7, "STOP STAMP", 5461072, "STP"),
	REC(8, "RECOVERY STAMP", 5391683, "REC"),
	CLD(9, "COLD STARTUP", 4410436, "CLD"),
	BST(10, "BURST STAMP", 4346708, "BST"),
	TTY(11, "COMMS STAMP", 5526617, "TTY"),
	RTC(12, "RTC STAMP", 5395523, "RTC");

	private static final Map<Integer, RuskinTimestamp> hexLookup = new HashMap<Integer, RuskinTimestamp>();
	private static final Map<String, RuskinTimestamp> nameLookup = new HashMap<String, RuskinTimestamp>();
	private static final Map<String, RuskinTimestamp> abbrvLookup = new HashMap<String, RuskinTimestamp>();
	static {
		// Runs once at class load, after all constants exist, so the lookups are ready before
		// either get method is called.
		for (RuskinTimestamp ts: EnumSet.allOf(RuskinTimestamp.class)) {
			hexLookup.put(ts.getHexValue(), ts); 
			nameLookup.put(ts.getName(), ts); 
			abbrvLookup.put(ts.getAbbreviation(), ts); 
		}
	}

	/**
	 * Returns null for a code that is not in the table.
	 */
	public static RuskinTimestamp get(int hex) {
		return hexLookup.get(hex);
	}

	/**
	 * Tries the display name first, then the abbreviation, so both "TIME STAMP" and "TIM" give
	 * TIM; anything else gives null.
	 */
	public static RuskinTimestamp get(String name) {
		if (nameLookup.containsKey(name))
			return nameLookup.get(name);
		return abbrvLookup.get(name);
	}

	private final String name;
	private final Integer hexvalue;
	private final String abbrv;

	RuskinTimestamp(Integer id, String name, Integer hexvalue, String abbrv)
	{
		this.name = name;
		this.hexvalue = hexvalue;
		this.abbrv = abbrv;
	}

	public String getName()
	{
		return name;
	}

	public Integer getHexValue()
	{
		return hexvalue;
	}

	public String getAbbreviation()
	{
		return abbrv;
	}

}
