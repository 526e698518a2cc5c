/*
 * Warning with public title and message fields, defaulting to placeholder text.
 */
package com.jalrivio.ruskin.core;

public class InstrumentWarning {
	public String title = "title";
	public String message = "message";
}
