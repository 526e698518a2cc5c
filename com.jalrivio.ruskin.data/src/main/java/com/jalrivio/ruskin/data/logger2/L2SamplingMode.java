package com.jalrivio.ruskin.data.logger2;

/**
 * This class enumerate all possible L2 sampling mode
 * 
 * 
 */
public enum L2SamplingMode {
	CONTINUOUS, AVERAGE, BURST, TIDE, WAVE, UNKNOWN;

	/**
	 * Convert string to sampling mode.
	 * 
	 * @param string
	 *            sampling mode
	 * @return corresponding L2SamplingMode, null if non found
	 */
	static public L2SamplingMode StringToMode(String string) {
		for (L2SamplingMode mode : L2SamplingMode.values()) {
			// The match ignores case, so "burst" and "BURST" both give BURST. Unmatched text
			// returns null rather than UNKNOWN, and null input throws.
			if (string.equalsIgnoreCase(mode.toString().toLowerCase())) {
				return mode;
			}
		}
		return null;
	}
}
