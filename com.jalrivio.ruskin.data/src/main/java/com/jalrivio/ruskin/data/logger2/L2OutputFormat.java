package com.jalrivio.ruskin.data.logger2;

/**
 *  List of the valid output format strings sent to the logger.
 *
 */
public enum L2OutputFormat {
	/**
	 * The second value is the character overhead per sample: 21 for BETA, 26 for RAWTEXT01, none
	 * for the rest. Each pattern captures the line without its CRLF.
	 */
	BETA("TIM (.*)\r\n", 21),
	RAWTEXT01("(.*)\r\n", 26),
	CALTEXT01("(.*)\r\n", 0),
	RAWBINARY("(.*)\r\n", 0),
	CALBINARY("(.*)\r\n", 0);
	
	private String recieveExpression;
	private Integer characterOverhead;

	private L2OutputFormat(String recEx, Integer overhead) {
		recieveExpression = recEx;
		characterOverhead = overhead;
	}
	
	/**
	 * @return Regular expression for parsing this result.
	 */
	public String getReceiveExpression() {
		return recieveExpression;
	}
	
	/**
	 * @return Number of character overhead per sample.
	 */
	public Integer getCharacterOverhead() {
		return characterOverhead;
	}

	
	/**
	 * Matches the constant name ignoring case and returns null when nothing matches. A null desc
	 * throws.
	 */
	static public L2OutputFormat stringToL2OuputFormat(String desc) {
		for (L2OutputFormat l2of : values()) {
			if (desc.toLowerCase().equals(l2of.toString().toLowerCase())) {
				return l2of;
			}
		}
		return null;
	}
	
}
