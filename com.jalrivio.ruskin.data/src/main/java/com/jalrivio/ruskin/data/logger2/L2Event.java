/*
 * Maps event codes, full names and abbreviations to the event constants through three lookup
 * tables that the static block fills once from every constant. getForHex and getForInt resolve
 * codes and fall back to UNKNOWN, which has code 0. get(String) resolves text and returns null
 * when it finds no match.
 */
package com.jalrivio.ruskin.data.logger2;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents an event from the Logger2 device 
 */

public enum L2Event{
	
	UNKNOWN(0, "UNKNOWN ERROR", "UNKNOWN"),
	TIME(1, "TIMESTAMP","TIMESTAMP"),
	STOP(2, "USER STOP", "USER STOP"),
	RUNTIME(3, "RUNTIME ERROR", "ERROR 03"),
	RESTART(4, "RESTART","RESTART 04"),
	RECOVERY(5, "RESTART PARAMETER RECOVERY","RESTART 05"),
	FINISHED(12, "END TIME REACHED", "END TIME"),
	BST_START(13, "START OF BURST", "BURST"),
	WAVE_START(14, "START OF WAVE", "WAVE");
	
	
	
	private final static Map<Integer, L2Event> hexLookup   = new HashMap<Integer, L2Event>();
    private final static Map<String, L2Event> nameLookup   = new HashMap<String, L2Event>();
    private final static Map<String, L2Event> abbrvLookup  = new HashMap<String, L2Event>();

    static {
        for (L2Event event : EnumSet.allOf(L2Event.class)) {
            // When two constants share a value, the one put later would replace the earlier one in
            // that table. No code value is repeated among the constants here.
            hexLookup.put(event.getHexValue(), event);
            nameLookup.put(event.getName(), event);
            abbrvLookup.put(event.getAbbreviation(), event);
        }
    }
    
    public static L2Event getForHex(int hex) {
    	
    	// Takes the event code from bits 16 to 23 of the packed word. For example, 0x000C1234 >>
    	// 16 gives 0x0C, which is 12, so FINISHED is returned. An unlisted code such as 7 gives
    	// UNKNOWN.
    	L2Event retval = hexLookup.get(((hex >> 16) & 0x000000FF));
    	
    	if (retval == null) {
    		retval = hexLookup.get(0);
    	}
    	return retval;
    }
    
    public static L2Event getForInt(int val) {
    	
    	// Uses val as the code itself, with no shifting, so 12 gives FINISHED.
    	L2Event retval = hexLookup.get(val);
    	
    	if (retval == null) {
    		retval = hexLookup.get(0);
    	}
    	return retval;
    }
    
    public static L2Event get(String val) {
    	
    	L2Event retval;
    	
    	// Some constants, such as STOP, use the same text for name and abbreviation, so either
    	// lookup finds them. Input matching neither table returns null.
    	if (nameLookup.containsKey(val)) {
    		
    		// Look up the full name first
    		retval = nameLookup.get(val);
    	} else {
    		
    		// If not there, look up the abbreviation
    		retval = abbrvLookup.get(val);
    	}
    	
    	return retval;
    }
	
    private final String name;
    private final String abbrv;
    private final Integer hexvalue;
    
	private L2Event(Integer hexValue, String name, String abbrv){
		this.hexvalue = hexValue;
		this.name = name;
		this.abbrv = abbrv; 
	}
	
    public String getName() {
        return this.name;
    }
	
    public Integer getHexValue() {
    	return this.hexvalue;
    }
    
    public String getAbbreviation() {
    	return this.abbrv;
    }

}
