package com.jalrivio.ruskin.data.io;

/**
 * Formats one value with a C-style format string such as "%06x".
 */
public class PrintfFormat {

	private final String format;

	public PrintfFormat(String format) {
		this.format = format;
	}

	public String sprintf(int value) {
		return String.format(format, value);
	}
}
