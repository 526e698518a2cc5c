/*
 * Checked exception carrying only an error message string.
 */
package com.jalrivio.ruskin.core;

/**
 * Generic instrument exception.
 */
public class RBRRemoteInstrumentException extends Exception {

	public RBRRemoteInstrumentException(String errorString) {
		super(errorString);
	}
	
}
