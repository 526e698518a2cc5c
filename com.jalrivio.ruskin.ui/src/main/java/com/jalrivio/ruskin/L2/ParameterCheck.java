package com.jalrivio.ruskin.L2;

/**
 * Result of a sanity check on a setting.
 * 
 */

public enum ParameterCheck {
	/**
	 * Declaration order fixes ordinal(), so reordering changes compareTo results.
	 */
	ERROR, // bad setting
	FORBIDDEN, // not allowed
	WARNING, // could be a problem
	OKAY, // this is good
	UNKNOWN // not yet defined
}
