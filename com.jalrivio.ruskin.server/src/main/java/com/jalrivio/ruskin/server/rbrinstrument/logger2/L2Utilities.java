/*
 * Converts between the logger's fixed-width text fields and Java or Joda time values. It handles
 * 14-digit timestamps, a longer timestamp with milliseconds, and sampling periods written as
 * HHmmss.SSS. The parsers cut digits out by substring index and fill a GregorianCalendar in the
 * default time zone. Number errors are logged through RBRManager's debug logger and rethrown as
 * RBRIllegalArgumentException. A seconds-since-2000 counter and a power-of-two test round out the
 * helpers. Every method is static, and the only shared state is one Joda formatter.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class L2Utilities {

    /**
     * Shared across calls because Joda formatters are immutable; its pattern is the same one
     * convertDatetoRBRLogger2String builds per call, so both produce the same 14-digit text.
     */
    final static DateTimeFormatter datetimeformatter = DateTimeFormat.forPattern("yyyyMMddHHmmss");



    /**
     * Reads fixed positions from a yyyyMMddHHmmss string and ignores any characters after the
     * 14th, so 20150307123456 becomes 7 March 2015 12:34:56.000 in the default time zone.
     */
    public static Date convertRBRLogger2StringToDate(String datetime) throws RBRIllegalArgumentException {

        Calendar calendar = new GregorianCalendar();

        try {
            if (datetime.length() < 14) {
                // This exception is not a NumberFormatException, so it leaves the method with its
                // message instead of passing through the catch below.
                throw new RBRIllegalArgumentException("String too short: " + datetime);
            }
            int year = Integer.valueOf(datetime.substring(0, 4));
            int month = Integer.valueOf(datetime.substring(4, 6));
            int day = Integer.valueOf(datetime.substring(6, 8));
            int hours = Integer.valueOf(datetime.substring(8, 10));
            int minutes = Integer.valueOf(datetime.substring(10, 12));
            int seconds = Integer.valueOf(datetime.substring(12, 14));

            calendar.set(Calendar.YEAR, year);
            // Calendar months are zero-based, so the two-digit month 03 is stored as 2.
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.SECOND, seconds);
            // A new GregorianCalendar starts at the current instant, so the millisecond field must
            // be cleared or the result would carry the current millisecond.
            calendar.set(Calendar.MILLISECOND, 0);


        } catch (NumberFormatException e) {
            RBRManager.getInstance().debugLogger.error("[RBRUtilities.convertRBRStringToDate] String conversation error: " + e.toString());
            throw new RBRIllegalArgumentException();

        }
        return calendar.getTime();

    }



    /**
     * Expects at least 23 characters laid out like 2015-03-07 12:34:56.789; the characters at
     * indexes 4, 7, 10, 13, 16 and 19 are skipped and never checked.
     */
    public static Date convertRBRLogger2RAWTEXT01StringToDate(String datetime) throws RBRIllegalArgumentException {

        Calendar calendar = new GregorianCalendar();

        try {
            if (datetime.length() < 23) {
                throw new RBRIllegalArgumentException("String too short: " + datetime);
            }
            int year = Integer.valueOf(datetime.substring(0, 4));
            int month = Integer.valueOf(datetime.substring(5, 7));
            int day = Integer.valueOf(datetime.substring(8, 10));
            int hours = Integer.valueOf(datetime.substring(11, 13));
            int minutes = Integer.valueOf(datetime.substring(14, 16));
            int seconds = Integer.valueOf(datetime.substring(17, 19));
            int milliseconds = Integer.valueOf(datetime.substring(20, 23));

            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.SECOND, seconds);
            calendar.set(Calendar.MILLISECOND, milliseconds);


        } catch (NumberFormatException e) {
            RBRManager.getInstance().debugLogger.error("[RBRUtilities.convertRBRStringToDate] String conversation error: " + e.toString());
            throw new RBRIllegalArgumentException();

        }
        return calendar.getTime();

    }



    public static String convertLocalDateTimetoRBRLogger2String(LocalDateTime localdatetime) {

        return datetimeformatter.print(localdatetime);

    }

    public static String convertDatetoRBRLogger2String(Date datetime) throws RBRIllegalArgumentException {

        // SimpleDateFormat instances are not thread-safe, so a new one is made per call instead of
        // sharing a static one like datetimeformatter.
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyyMMddHHmmss");

        try {
            // Any exception from formatting is replaced by RBRIllegalArgumentException, and unlike
            // the parsers nothing is logged.
            return simpleDateformat.format(datetime).toString();
        } catch (Exception e) {
            throw new RBRIllegalArgumentException();
        }

    }

    public static String convertIntegertoRBRLogger2SampleRateString(Integer samplingPeriod) throws RBRIllegalArgumentException {

        // samplingPeriod in ms
        if (samplingPeriod > 86400999) {
            // The limit 86400999 ms is 24 hours plus 999 ms, and its largest output is 240000.999,
            // which still fits two hour digits.
            RBRManager.getInstance().debugLogger.error("samplingperiod more than 24 hours");
            throw new RBRIllegalArgumentException();
        }
        if (samplingPeriod <= 0) {
            RBRManager.getInstance().debugLogger.error("samplingperiod less or equal than zero");
            throw new RBRIllegalArgumentException();
        }

        // Splits milliseconds into fields; for 3723456 ms, seconds is 3723, hours 1, minutes
        // (3723-3600)/60 = 2, seconds2 is 3 and mS is 456, giving 010203.456.
        Integer samplingPeriodSeconds = (samplingPeriod / 1000);
        Integer samplingPeriodHours = (samplingPeriodSeconds / 3600);
        Integer samplingPeriodMinutes = (samplingPeriodSeconds - samplingPeriodHours*3600)/60;
        Integer samplingPeriodSeconds2 = (samplingPeriodSeconds-samplingPeriodHours*3600-samplingPeriodMinutes*60) % 60;
        Integer samplingPeriodmS = samplingPeriod - samplingPeriodSeconds*1000;
        DecimalFormat df = new DecimalFormat("00");
        DecimalFormat df2 = new DecimalFormat("000");
        return df.format(samplingPeriodHours) + df.format(samplingPeriodMinutes) + df.format(samplingPeriodSeconds2) + "." + df2.format(samplingPeriodmS);
    }


    /**
     * Returns whole seconds from the leading HHmmss digits and drops the fraction, so 010203.456
     * gives 3723; the unit is seconds, while convertIntegertoRBRLogger2SampleRateString takes
     * milliseconds. Strings shorter than six characters fail in substring and are caught like bad
     * digits.
     */
    public static Integer convertRBRLogger2SampleRateStringtoInteger(String samplingStringPeriod) throws RBRIllegalArgumentException {

        Integer retval = 0;

        try {

            retval = Integer.valueOf(samplingStringPeriod.substring(0, 2)) * 3600 + Integer.valueOf(samplingStringPeriod.substring(2, 4)) * 60 + Integer.valueOf(samplingStringPeriod.substring(4, 6)) * 1;
        } catch (Exception e) {
            RBRManager.getInstance().debugLogger.error("[RBRUtilities.convertRBRSampleRateStringtoDate] String conversation error: " + e.toString());
            throw new RBRIllegalArgumentException();

        }
        return new Integer(retval);

    }

    /**
     * Reads the three digits after the point at index 6 and returns the samples per second,
     * rounded: 000000.250 gives 1000/250 = 4 and 000000.300 gives 3.33, which rounds to 3.
     */
    public static Integer convertRBRLogger2SampleRateStringtoSubSeccondInteger(String SampleRateString) throws RBRIllegalArgumentException {

        Integer retval = 0;
        try {
            Integer samplingTime_ms = Integer.valueOf(SampleRateString.substring(7, 10));
            // A zero fraction returns 0 instead of rounding the infinite quotient of 1000 divided
            // by zero.
            if (samplingTime_ms == 0)
                retval = 0;
            else
                retval = Math.round(1000.0F / samplingTime_ms);

        } catch (Exception e) {
            RBRManager.getInstance().debugLogger.error("[RBRUtilities.convertRBRSampleRateStringtoDate] String conversation error: " + e.toString());
            throw new RBRIllegalArgumentException();

        }
        return retval;

    }

    /**
     * Counts seconds from 1 January 2000 00:00:00 in the default zone up to now. Both instants
     * become local wall-clock times read as UTC, so a daylight-saving change between them adds or
     * removes no hour. For example, now at 2000-01-01 00:01:30 local gives 90. Earlier dates give
     * negative counts, truncated toward zero.
     */
    public static Integer calculateSecondsSinceYear2000Epoc(Date now) throws RBRIllegalArgumentException {


        Calendar calendar = new GregorianCalendar();

        try {
            int year = 2000;
            int month = 1;
            int day = 1;
            int hours = 0;
            int minutes = 0;
            int seconds = 0;

            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.SECOND, seconds);
            calendar.set(Calendar.MILLISECOND, 0);


        } catch (NumberFormatException e) {
            RBRManager.getInstance().debugLogger.error("[RBRUtilities.convertRBRStringToDate] String conversation error: " + e.toString());
            throw new RBRIllegalArgumentException();

        }


        Date epc = calendar.getTime();

        LocalDateTime localNow = new LocalDateTime(now);

        long nowMillis = localNow.toDateTime(org.joda.time.DateTimeZone.UTC).getMillis();

        LocalDateTime localEPC = new LocalDateTime(epc);

        long epcMillis = localEPC.toDateTime(org.joda.time.DateTimeZone.UTC).getMillis();

        return Long.valueOf((nowMillis - epcMillis) / 1000).intValue();
    }

    /**
     * Halves even values until reaching 1 (true) or an odd value (false): 8, 4, 2, 1 gives true
     * and 12, 6, 3 gives false. Zero and every negative value give false.
     */
    public static Boolean isPowerOf2(Integer value) {

        if (value == 1)
            return true;
        else if (value == 0)
            return false;
        else if (value % 2 == 0)
            return isPowerOf2(value / 2);
        else
            return false;

    }
}
