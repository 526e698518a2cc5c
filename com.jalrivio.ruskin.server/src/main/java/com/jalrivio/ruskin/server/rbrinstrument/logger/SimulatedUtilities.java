/*
 * Fills one GregorianCalendar with random date fields, then random time fields, to give random
 * timestamps for simulated data.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

public class SimulatedUtilities {

	public static Date getRandomDateTime() {
		Calendar cal = new GregorianCalendar();
		getRandomDate(cal);
		getRandomTime(cal);
		return cal.getTime();
	}

	public static void getRandomDate(Calendar cal) {
		Random rand = new Random();

		cal.set(Calendar.YEAR, rand.nextInt(999));
		cal.set(Calendar.MONTH, rand.nextInt(12));
		// Yields day 0 to 29; a lenient calendar rolls day 0 back to the previous month's last
		// day.
		cal.set(Calendar.DAY_OF_MONTH, rand.nextInt(30));
	}

	public static void getRandomTime(Calendar cal) {
		Random rand = new Random();

		cal.set(Calendar.HOUR_OF_DAY, rand.nextInt(24));
		cal.set(Calendar.MINUTE, rand.nextInt(60));
		cal.set(Calendar.SECOND, rand.nextInt(60));
	}

}
