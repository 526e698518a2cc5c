/*
 * Maps each instrument capability to a numeric address, a display alias and a list of status
 * texts, and gives reverse lookups by alias or address. As the enum is built, each constant's
 * constructor registers itself in three holder-class maps, so the maps are full once any constant
 * is used. statusMessageOfAddress turns a capability address and its reported value into text.
 * MemoryType and MemoryCapacity read the memory code from a settings array indexed by capability
 * address.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

import java.util.HashMap;
import java.util.Map;

public enum Caps
{
    /**
     * Addresses run from 0 to 32 with no gaps, one per constant. valueOfAddress depends on each
     * address being unique, since a repeated address would replace the earlier map entry.
     */
    NULL                     (0  , ""                   , new String[] {""}),
    MEMORY                   (1  , "Memory"             , new String[] {"Intel 2MB (Zilog CPU)","AMD 4MB (Zilog CPU)","Atmel 8MB AT45DB642","Atmel 8MB AT45DB642D","Atmel 8MB AT45DB642_LP","Atmel 8MB AT45DB642D_LP"}),
    PROFILING                (2  , "6Hz-Profiling"      , new String[] {"n/a","available"}),
    HEADERBYTES              (3  , "Headerbytes"        , new String[] {""}),
    HYSTERESIS               (4  , "Hysteresis"         , new String[] {"n/a","available"}),
    WHILE_LOGGING            (5  , "Operations while logging", new String[] {"n/a","Download data","Read calibration","RTC date/time changes", "F00 live readings"}),
    BURST                    (6  , "Averaging"          , new String[] {"n/a","Scheduled samples only","Fetched averages"}),
    THRESHOLDING             (7  , "Thresholding"       , new String[] {"n/a","Scheduled samples only","Fetched averages"}),
    RSCOMM                   (8  , ""                   , new String[] {"", "", ""}),
    UVCOMM                   (9  , ""                   , new String[] {"", "", ""}),
    FEOPEN                   (10 , ""                   , new String[] {"", "", ""}),
    BATTERY                  (11 , ""                   , new String[] {"", "", ""}),
    REALTIME                 (12 , "External-Serial-Connector", new String[] {"", "", ""}),
    EXPRESS                  (13 , ""                   , new String[] {"", "", ""}),
    WINDOWS                  (14 , ""                   , new String[] {"", "", ""}),
    STARTCHAR                (15 , ""                   , new String[] {"", "", ""}),
    OEM                      (16 , ""                   , new String[] {"", "", ""}),
    WAVES                    (17 , "Waves"              , new String[] {"", "", ""}),
    HI_RATE                  (18 , "High-Rate-Sampling" , new String[] {"", "", ""}),
    EXTPOWER                 (19 , "External-Power-Connector", new String[] {"", "", ""}),
    ENGUNITS                 (20 , "Engineering units"  , new String[] {"", "", ""}),
    MODEM                    (21 , "Modem control"      , new String[] {"", "", ""}),
    TEST                     (22 , "Memory test"        , new String[] {"", "", ""}),
    ADVANCED                 (23 , "Advanced features"  , new String[] {"", "", "", ""}),
    MBARI_PUCK               (24 , "MBARI-PUCK"         , new String[] {"", "", ""}),
    MULTIDROP                (25 , "Multidrop RS-485"   , new String[] {"", "", ""}),
    UNUSED2                  (26 , "UNUSED2"            , new String[] {"", "", ""}),
    UNUSED3                  (27 , "UNUSED3"            , new String[] {"", "", ""}),
    UNUSED4                  (28 , "UNUSED4"            , new String[] {"", "", ""}),
    UNUSED5                  (29 , "UNUSED5"            , new String[] {"", "", ""}),
    UNUSED6                  (30 , "UNUSED6"            , new String[] {"", "", ""}),
    UNUSED7                  (31 , "UNUSED7"            , new String[] {"", "", ""}),
    UNUSED8                  (32 , "UNUSED8"            , new String[] {"", "", ""});

    /**
     * The holder classes let the constructor write into maps, because an enum constructor may not
     * touch the enum's own non-constant static fields. Each nested class is initialised on its
     * first use, which comes before its first put. AddressStatusMessages is visible to the
     * package, unlike the other two.
     */
    static final class AddressStatusMessages { static final Map<Integer,String[]> map = new HashMap<Integer,String[]>(MAPSIZE, LOADFACTOR); }
    private static final class Aliases { static final Map<String, Caps> map = new HashMap<String, Caps>(MAPSIZE, LOADFACTOR); }
    private static final class Addresses { static final Map<Integer,Caps> map = new HashMap<Integer,Caps>(MAPSIZE, LOADFACTOR); }

    /**
     * These are compile-time constants, so the holder maps can use them while the enum is still
     * being built. HashMap rounds 40 up to a table of 64, which at load factor 0.75 holds 48
     * entries, more than the 33 registered.
     */
    static final int MAPSIZE = 40;
    static final float LOADFACTOR = 0.75f;

    private Integer address;
    private String alias;

    Caps(Integer address, String alias, String[] statusMessages)
    {
        // Aliases are trimmed and lower-cased, so lookups ignore case and outer spaces. Several
        // constants share the empty alias, and each put replaces the one before, so an empty or
        // blank alias resolves to OEM, the last of them declared.
        Aliases.map.put(alias.trim().toLowerCase(), this);
        Addresses.map.put(address, this);
        // The status array is stored by reference, so readers of the map get the same array
        // instance that was passed in.
        AddressStatusMessages.map.put(address, statusMessages);

        this.address = address;
        this.alias = alias;
    }
	public static Caps valueOfAlias(String alias) throws IllegalArgumentException
	{
		// The alias is normalised the same way as on registration, so " memory " finds MEMORY. A
		// null alias fails with NullPointerException before the lookup.
		Caps to = Aliases.map.get(alias.trim().toLowerCase());
		if (to == null)
		{
			throw new IllegalArgumentException("Undefined capabilities constant for: "+alias);
		}
		else return to;
	}
	public static Caps valueOfAddress(Integer address) throws IllegalArgumentException
	{
		// HashMap compares keys with equals, so any Integer of the same value matches. A null
		// address misses and ends in the exception.
		Caps to = Addresses.map.get(address);
		if (to == null)
		{
			throw new IllegalArgumentException("Undefined capabilities constant for: "+address);
		}
		else return to;
	}
	/**
	 * Returns the text at position value in the list for that address, or at position value minus
	 * one for the memory capability, whose codes start at 1. A value outside the list
	 * throws ArrayIndexOutOfBoundsException, and a null value throws NullPointerException on
	 * unboxing.
	 */
	public static String statusMessageOfAddress(Integer address, Integer value) throws IllegalArgumentException
	{
		String[] ta = AddressStatusMessages.map.get(address);
		if (ta == null)
		{
			throw new IllegalArgumentException("Undefined capabilities constant for: "+address);
		}
		else return ta[address == MEMORY.Address() ? value - 1 : value];
	}
	public int Address()
	{
		return address;
	}
	public String Alias()
	{
		return alias;
	}
    public final static String MemoryType(final Integer[]settings) throws IllegalArgumentException
    {
        // The settings array is indexed by capability address, so the memory code sits at index 1.
        // A null there throws NullPointerException on unboxing. Code 999 is accepted here, though
        // the memory status texts hold only six entries.
        switch(settings[MEMORY.Address()])
        {
        	case 1:
        		return "1 Intel 2MB";
        	case 2:
        		return "2 AMD 4MB";
        	case 3:
        		return "3 AT45DB642";
        	case 4:
        		return "4 AT45DB642D";
        	case 5:
        		return "5 AT45DB642_LP";
        	case 6:
        		return "6 AT45DB642D_LP";
        	case 999:
        		return "999 Simulated memory";
        	default:
        		throw new IllegalArgumentException("Could not identify memory type");
        }
    }
    public final static Integer MemoryCapacity(final Integer[]settings) throws IllegalArgumentException
    {
    	// Uses the same code table as MemoryType. Code 1 gives 2095102, code 2 gives 4192254, and
    	// codes 3 to 6 and 999 all give 8380416.
    	switch(settings[MEMORY.Address()])
        {
        	case 1:
        		return 2095102;
        	case 2:
        		return 4192254;
        	case 3:
        		return 8380416;
        	case 4:
        		return 8380416;
        	case 5:
        		return 8380416;
        	case 6:
        		return 8380416;
        	case 999:
        		return 8380416;
        	default:
        		throw new IllegalArgumentException("Could not identify memory type");
        }
    }
    public final static Integer StartChar(final Integer[]settings)
    {
    	return null;
    }
}
