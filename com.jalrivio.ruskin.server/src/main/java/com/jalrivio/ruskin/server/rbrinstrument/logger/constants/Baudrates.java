package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

/**
 * These are the baudrate settings understood by an RBR.
 *
 */
public enum Baudrates {
	
	/**
	 * Fields are index, baud, hex string, hex value and response time multiplier. The hex value is
	 * the string read as hex, e.g. "0D" = 13 and "EE" = 238, so the two must stay in step.
	 */
	BAUD_19200 (0, 19200,"0D",13,1),
	BAUD_115200 (1, 115200,"01", 1,1),
	BAUD_9600 (2, 9600, "1C",28	,1),
	BAUD_4800 (3, 4800, "3A",58	,1),
	BAUD_2400 (4, 2400, "76",118,1),
	BAUD_1200 (5, 1200, "EE",238,2),
	/**
	 * Aliases copy all fields, so BAUD_MAX shares index 1 and baud 115200 but is a separate
	 * constant; == against BAUD_115200 is false.
	 */
	BAUD_MAX (BAUD_115200),
	BAUD_DEFAULT (BAUD_19200),
	/**
	 * Baud 0 and index 6 mark the disabled setting.
	 */
	BAUD_DISABLED(6,0,"00",0,1);

	/**
	 * Counts the real rates with indices 0–5; the aliases and BAUD_DISABLED are not included.
	 */
	final public static int numBauds=6;
	
	private Integer baud; 
	private Integer index; 
	private String rbrHexString; 
	private int rbrHexValue; 
	private Integer responseTimeMultiplier;
	
	Baudrates( Integer index, Integer baud, String rbrHexString, int rbrHexValue, Integer responseTimeMultiplier) {
		this.baud=baud;
		this.index=index;
		this.rbrHexString=rbrHexString;
		this.rbrHexValue=rbrHexValue;
		this.responseTimeMultiplier=responseTimeMultiplier;
	}//end of Constructor (full)
	
	Baudrates(Baudrates copy) {
		this.baud = copy.baud;
		this.index = copy.index;
		this.rbrHexString=copy.rbrHexString;
		this.rbrHexValue=copy.rbrHexValue;
		this.responseTimeMultiplier=copy.responseTimeMultiplier;
	}//end of Constructor (copy)
	
	public Integer getIndex() {
		return this.index;
	}
	
	public Integer getBaud() {
		return this.baud;
	}
	public String getHexString() {
		return this.rbrHexString;
	}
	public Integer getHexValue() {
		return this.rbrHexValue;
	}
	
	public Integer getResponseTimeMultiplier() {
		return this.responseTimeMultiplier;
	}
	 
	
	/**
	 * Returns the Baudrate for a Baud index
	 */
	public static Baudrates indexToBaudrate( int baudIndex ) throws RBRIllegalArgumentException {
		// Lookups scan in declaration order and return the first match, so they give BAUD_115200
		// or BAUD_19200, never the aliases. A miss throws.
		for(Baudrates rbrBaud : Baudrates.values())
			 if (rbrBaud.index.equals(baudIndex))
				 return rbrBaud;
		throw new RBRIllegalArgumentException("Invalid baud");
	}//end of indexToBaudrate
	
	
	/**
	 * Gets the Hex string Baud for an RBR baudrate
	 */
	public static String baudToHexString( int baud ) throws RBRIllegalArgumentException {
		for(Baudrates rbrBaud : Baudrates.values())
			 if (rbrBaud.baud.equals(baud))
				 return rbrBaud.rbrHexString;
		throw new RBRIllegalArgumentException("Invalid baud");
	}//end of baudToHexString
	
	
	/**
	 * Gets the Hex value of an RBR baudrate
	 */
	public static Integer baudToHexValue( int baud ) throws RBRIllegalArgumentException {
		for(Baudrates rbrBaud : Baudrates.values())
			 if (rbrBaud.baud.equals(baud))
				 return rbrBaud.rbrHexValue;
		throw new RBRIllegalArgumentException("Invalid baud");
	}//end of baudToHexValue
	
	
	/**
	 * Gets Baudrate for index.
	 */
	public static Integer indexToBaud( int index ) throws RBRIllegalArgumentException {
		for(Baudrates rbrBaud : Baudrates.values())
			 if (rbrBaud.index.equals(index))
				 return rbrBaud.baud;
		throw new RBRIllegalArgumentException("Invalid baud");
	}//end of indexToBaud
	
	
	/**
	 * Gets the Hex value for a Hex string
	 */
	public static Integer hexStringToBaud( String hexstring ) throws RBRIllegalArgumentException {
		// Returns the hex value for the string, not the baud rate.
		for(Baudrates rbrBaud : Baudrates.values())
			 if (rbrBaud.rbrHexString.equals(hexstring))
				 return rbrBaud.rbrHexValue;
		throw new RBRIllegalArgumentException("Invalid baud");
	}//end of hexStringToBaud
	
	/*
	 * Gets the Baudrate for a Hex string
	 */
	public static Baudrates hexStringToBaudrate( String hexstring ) throws RBRIllegalArgumentException {
		 for(Baudrates rbrBaud : Baudrates.values())
			 if (rbrBaud.rbrHexString.equals(hexstring))
				 return rbrBaud;	
		 throw new RBRIllegalArgumentException("Invalid baud");
	}//end of hexStringToBaudrate
	
	/**
	 * Returns baudrate specified by param
	 * @param baud the baud to return
	 * @return baudrate for specified baud
	 * @throws RBRIllegalArgumentException
	 */
	public static Baudrates baudToBaudrate(Integer baud) throws RBRIllegalArgumentException {		
		 // A null baud matches nothing and throws.
		 for(Baudrates rbrBaud : Baudrates.values())
			 if (rbrBaud.baud.equals(baud))
				 return rbrBaud;	
		 throw new RBRIllegalArgumentException("Invalid baud");
	}// end of baudToBaudrate
}//end of enum class Baudrates
