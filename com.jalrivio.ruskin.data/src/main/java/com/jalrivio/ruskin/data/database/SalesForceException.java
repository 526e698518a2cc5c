/*
 * Checked exception carrying only a message string, declared by support-case operations.
 */
package com.jalrivio.ruskin.data.database;

public class SalesForceException extends Exception {

	public SalesForceException(String s) {
		super(s);
	}

	private static final long serialVersionUID = 1L;

}
