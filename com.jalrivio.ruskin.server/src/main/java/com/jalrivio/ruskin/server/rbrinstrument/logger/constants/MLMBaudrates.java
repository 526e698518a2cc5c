/*
 * Lists the supported serial rates, each with a table index, the rate in baud, a two-digit hex
 * code with its numeric value, and a response-time multiplier, and converts between these forms.
 * Every lookup scans values() in declaration order and returns the first match, throwing
 * RBRIllegalArgumentException when nothing matches. BAUD_MAX and BAUD_DEFAULT are aliases that
 * copy all fields of an earlier constant. A scan therefore reaches the earlier constant first and
 * never returns an alias.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

public enum MLMBaudrates 
{
	/**
	 * The hex value is the hex string read as a number; for example, "1C" is 28 and "EE" is 238.
	 * The multiplier rises only for the slowest rates: 2 at 2400, 3 at 1200 and 5 at 300.
	 */
	BAUD_19200	(0, 19200,  "0D",  13, 1),
	BAUD_115200	(1, 115200, "01",  1,  1),
	BAUD_9600	(2, 9600,   "1C",  28, 1),
	BAUD_4800	(3, 4800,   "3A",  58, 1),
	BAUD_2400	(4, 2400,   "76",  118,2),
	BAUD_1200	(5, 1200,   "EE",  238,3),
	BAUD_57600  (6, 57600,  "03",  3,  1),
	/**
	 * BAUD_38400 and BAUD_300 share the code "FF" (255). Hex lookups of "FF" therefore always
	 * return 38400 and never BAUD_300.
	 */
	BAUD_38400  (7, 38400,  "FF",  255,1),
	BAUD_300    (8, 300,    "FF",  255,5),
	
	BAUD_MAX	(BAUD_115200), 
	BAUD_DEFAULT(BAUD_19200),
	
	/**
	 * Index 9 and baud 0 mark the disabled port; baudToBaudrate(0) and indexToBaudrate(9) return
	 * it.
	 */
	BAUD_DISABLED(9,0,"00",0,1);
	
	/**
	 * Counts the real rates at indices 0 to 8. BAUD_DISABLED and the two aliases are left out,
	 * while values() has 12 entries.
	 */
	public static final int numBauds = 9;

	
	private Integer baud;
	private Integer index;
	private String rbrHexString;
	private int rbrHexValue;
	private Integer responseTimeMultiplier;
	
	MLMBaudrates(final Integer index, final Integer baud, final String rbrHexString, final int rbrHexValue, final Integer responseTimeMultiplier) {
		this.baud = baud;
		this.index = index;
		this.rbrHexString = rbrHexString;
		this.rbrHexValue = rbrHexValue;
		this.responseTimeMultiplier = responseTimeMultiplier;
	}
	/**
	 * This copy constructor serves the aliases. It must name a constant declared earlier, whose
	 * fields are already set.
	 */
	MLMBaudrates(final MLMBaudrates e) {
		this.baud = e.baud;
		this.index = e.index;
		this.rbrHexString = e.rbrHexString;
		this.rbrHexValue = e.rbrHexValue;
		this.responseTimeMultiplier = e.responseTimeMultiplier;
	}
	
	public Integer getIndex(){
		return index;
	}
	public Integer getBaud(){
		return baud;
	}
	public String getHexString(){
		return rbrHexString;
	}
	public Integer getHexValue(){
		return rbrHexValue;
	}
	public Integer getResponseTimeMultiplier(){
		return responseTimeMultiplier;
	}
	public static MLMBaudrates indexToBaudrate(final int index) throws com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException
	{
		for(final MLMBaudrates mlmbd : MLMBaudrates.values()){
			// The Integer field is unboxed against the int argument, so this compares values, not
			// references.
			if(mlmbd.index == index){
				return mlmbd;
			}
		}
		throw new com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException("Invalid baud");
	}
	public static String baudToHexString(final int baud) throws com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException
	{
		for(final MLMBaudrates mlmbd : MLMBaudrates.values()){
			if(mlmbd.baud == baud){
				return mlmbd.rbrHexString;
			}
		}
		throw new com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException("Invalid baud");
	}
	public static Integer baudToHexValue(final int baud) throws com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException
	{
		for(final MLMBaudrates mlmbd : MLMBaudrates.values()){
			if(mlmbd.baud == baud){
				return mlmbd.rbrHexValue;
			}
		}
		throw new com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException("Invalid baud");
	}
	public static Integer indexToBaud(final int index) throws com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException
	{
		for(final MLMBaudrates mlmbd : MLMBaudrates.values()){
			if(mlmbd.index == index){
				return mlmbd.baud;
			}
		}
		throw new com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException("Invalid baud");
	}
	public static Integer hexStringToBaud(final String hexString) throws com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException
	{
		for(final MLMBaudrates mlmbd : MLMBaudrates.values()){
			// Matching is exact and case-sensitive, so "0d" finds nothing. A null hexString never
			// matches and ends in the throw.
			if(mlmbd.rbrHexString.equals(hexString)){
				return mlmbd.baud;
			}
		}
		throw new com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException("Invalid baud");
	}
	public static MLMBaudrates hexStringToBaudrate(final String hexString) throws com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException
	{
		for(final MLMBaudrates mlmbd : MLMBaudrates.values()){
			if(mlmbd.rbrHexString.equals(hexString)){
				return mlmbd;
			}
		}
		throw new com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException("Invalid baud");
	}
	public static MLMBaudrates baudToBaudrate(final Integer baud) throws com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException
	{
		for(final MLMBaudrates mlmbd : MLMBaudrates.values()){
			// equals is needed here because the argument is an Integer. A null baud matches
			// nothing and throws, while the int versions above unbox and compare by value.
			if(mlmbd.baud.equals(baud)){
				return mlmbd;
			}
		}
		throw new com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException("Invalid baud");
	}
}
