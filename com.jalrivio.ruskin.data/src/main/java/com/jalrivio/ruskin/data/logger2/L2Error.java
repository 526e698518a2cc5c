package com.jalrivio.ruskin.data.logger2;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Error codes reported by the instrument, each with a numeric code, a full name and an
 * abbreviation.
 */
public enum L2Error {
	
	DATA_ERROR_CATCH_ALL(0,"UNKNOWN ERROR","ERROR 00"),
	DATA_ERROR_EOC(1,"EOC ERROR","ERROR 01"),				//end of conversion signal, check hardware
	DATA_ERROR_DMY(2, "DMY ERROR","ERROR 02"),				// dummy sample
	DATA_ERROR_MODULE_ADDR(3,"INVALID ADDRESS","ERROR 03"),		// MUX address selects a channel that doesn't exist
	DATA_ERROR_OVERFLOW(4,"TOO MUCH DATA FOR FE","ERROR 04"),		// too many readings at once for front end FIFO
	DATA_ERROR_BUS_BUSY(5,"INTERNAL BUS ACCESS","ERROR 05"),		// internal peripheral bus busy
	DATA_ERROR_TX_FAIL(6,"TX COMMAND TIMEOUT","ERROR 06"),		// timeout on TX transmission
	DATA_ERROR_RX_TIMEOUT(7,"RX COMMAND TIMEOUT","ERROR 07"),		// timeout on RX transmission
	DATA_ERROR_PARSING(8, "RESPONSE INTERPRETATION", "ERROR 08"),	// parsing sample command response failed 
	DATA_ERROR_NO_SAMPLE(9, "SAMPLE NOT STARTED", "ERROR 09"),		// sampling attempted before initiated
	DATA_ERROR_IN_PROGRESS(10, "AQUISITION IN PROCESS", "ERROR 10"),// sampling attempted while still acquiring results
	DATA_ERROR_FAILED(11, "SAMPLE FAILED", "ERROR 11"),			// sample failed for unspecified reason
	DATA_ERROR_AVERAGE(12, "AVG COMPUTATION ERROR", "ERROR 12");	// average computation failed
	
	/**
	 * The lookups are filled once at class load. Codes, names and abbreviations must each be
	 * unique, or a later constant silently replaces an earlier one.
	 */
	private final static Map<Integer, L2Error> hexLookup   = new HashMap<Integer, L2Error>();
    private final static Map<String, L2Error> nameLookup   = new HashMap<String, L2Error>();
    private final static Map<String, L2Error> abbrvLookup  = new HashMap<String, L2Error>();

    static {
        for (L2Error error : EnumSet.allOf(L2Error.class)) {
            hexLookup.put(error.getHexValue(), error);
            nameLookup.put(error.getName(), error);
            abbrvLookup.put(error.getAbbreviation(), error);
        }
    }
    
    public static L2Error getForHex(int hex) {
    	
    	// The code sits in bits 16 to 23 of the packed word. For example, 0x00040000 gives 4,
    	// which is DATA_ERROR_OVERFLOW.
    	L2Error retval = hexLookup.get(((hex >> 16) & 0x000000FF));
    	
    	if (retval == null) {
    		// Unrecognised codes fall back to DATA_ERROR_CATCH_ALL, so this never returns null.
    		retval = hexLookup.get(0);
    	}
    	return retval;
    }
    
      /**
       * Takes the bare code, for example 4 for DATA_ERROR_OVERFLOW. Unknown codes fall back to
       * code 0.
       */
      public static L2Error getForInt(int val) {
    	
    	L2Error retval = hexLookup.get(val);
    	
    	if (retval == null) {
    		retval = hexLookup.get(0);
    	}
    	return retval;
    }
    
    /**
     * The full name wins over the abbreviation. Unlike the numeric lookups, this returns null when
     * neither matches.
     */
    public static L2Error get(String val) {
    	
    	L2Error retval;
    	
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
    
	private L2Error(Integer hexValue, String name, String abbrv){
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
