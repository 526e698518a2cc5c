/*
 * Builds a suggested file name from a seed, an underscore and the current local time, formatted by
 * Joda-Time to the minute with an underscore between the date and the time.
 */
package com.jalrivio.ruskin.data.dataset;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MiscUtils {
	private static final String DATE_FORMAT = "YYYYMMdd_HHmm";

	public static String getSuggestedFilename(String seed) {
		return seed + "_" + getCurrentTime();
	}

	private static String getCurrentTime() {
		DateTimeFormatter fmt = DateTimeFormat.forPattern(DATE_FORMAT);
		return new LocalDateTime().toString(fmt);
	}
}
