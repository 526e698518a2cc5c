package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Stateless static helpers for RBR timestamp, hex, checksum and BCD conversions.
 */
public class RBRUtilities {

    /**
     * Joda formatters are immutable, so one static instance can be shared across threads.
     */
    final static DateTimeFormatter datetimeformatter = DateTimeFormat.forPattern("yyMMddHHmmss");

    /**
     * This method initializes a GregorianCalendar object by ripping individual
     * fields from a string representing an RBR timestamp (yyMMddHHmmss).
     * If the string is too short, or does not contain numeric digits,
     * an RBRIllegalArgumentException is thrown.
     *
     * @param s String to convert
     * @return Date initialized from the timestamp string
     * @throws RBRIllegalArgumentException Unable to convert String into complete and correct date
     */
    @SuppressWarnings("deprecation")
    public static Date convertRBRStringToDate(String s) throws RBRIllegalArgumentException {
        // The fields are read in the JVM default time zone, so the same string gives different
        // instants on hosts in different zones.
        GregorianCalendar gc = new GregorianCalendar();
        try {
            // Any characters past index 11 are ignored. Only NumberFormatException is caught
            // below, so this exception and a NullPointerException on null reach the caller
            // directly.
            if (s.length() < 12) {
                throw new RBRIllegalArgumentException("String too short: " + s);
            }
            // The two-digit year maps to 2000 to 2099. GregorianCalendar is lenient by default, so
            // out-of-range fields roll over instead of failing: month 13 becomes January of the
            // next year.
            gc.set(Calendar.YEAR, 2000 + Integer.valueOf(s.substring(0, 2)));
            gc.set(Calendar.MONTH, (Integer.valueOf(s.substring(2, 4)) - 1));
            gc.set(Calendar.DAY_OF_MONTH, Integer.valueOf(s.substring(4, 6)));
            gc.set(Calendar.HOUR_OF_DAY, Integer.valueOf(s.substring(6, 8)));
            gc.set(Calendar.MINUTE, Integer.valueOf(s.substring(8, 10)));
            gc.set(Calendar.SECOND, Integer.valueOf(s.substring(10, 12)));
            gc.set(Calendar.MILLISECOND, 0);
        } catch (NumberFormatException e) {
            RBRManager.getInstance().debugLogger
                    .error("[RBRUtilities.convertRBRStringToDate] String conversation error: " + e.toString());
            throw new RBRIllegalArgumentException();
        }


        return gc.getTime();
    }

    /**
     * This method initializes a GregorianCalendar object by ripping individual
     * fields from a string representing a HEM timestamp (yyyy/MM/dd HH:mm:ss).
     * If the string is too short, or does not contain numeric digits,
     * an RBRIllegalArgumentException is thrown.
     *
     * @param s String to convert
     * @return Date initialized from the timestamp string
     * @throws RBRIllegalArgumentException Unable to convert String into complete and correct date
     */
    @SuppressWarnings("deprecation")
    public static Date convertHEMStringToDate(String s) throws RBRIllegalArgumentException {
        GregorianCalendar gc = new GregorianCalendar();
        try {
            if (s.length() < 19) {
                throw new RBRIllegalArgumentException("String too short: " + s);
            }
            // Fixed positions expect "yyyy/MM/dd HH:mm:ss". The separator characters at index 4,
            // 7, 10, 13 and 16 are skipped, not checked.
            gc.set(Calendar.YEAR, Integer.valueOf(s.substring(0, 4)));
            gc.set(Calendar.MONTH, (Integer.valueOf(s.substring(5, 7)) - 1));
            gc.set(Calendar.DAY_OF_MONTH, Integer.valueOf(s.substring(8, 10)));
            gc.set(Calendar.HOUR_OF_DAY, Integer.valueOf(s.substring(11, 13)));
            gc.set(Calendar.MINUTE, Integer.valueOf(s.substring(14, 16)));
            gc.set(Calendar.SECOND, Integer.valueOf(s.substring(17, 19)));
            gc.set(Calendar.MILLISECOND, 0);
        } catch (NumberFormatException e) {
            RBRManager.getInstance().debugLogger
                    .error("[RBRUtilities.convertRBRStringToDate] String conversation error: " + e.toString());
            throw new RBRIllegalArgumentException();
        }


        return gc.getTime();
    }

    public static Integer convertRBRSampleRateStringtoDate(String s) throws RBRIllegalArgumentException {
        GregorianCalendar gc = new GregorianCalendar();
        int result;

        try {

            // Reads "HHMMSS" as seconds: "013005" gives 3600 + 1800 + 5 = 5405. A short, null or
            // non-numeric input becomes RBRIllegalArgumentException.
            result = Integer.valueOf(s.substring(0, 2)).intValue() * 3600 + Integer.valueOf(s.substring(2, 4)).intValue() * 60 + Integer.valueOf(s.substring(4, 6)).intValue() * 1;


        } catch (Exception e) {
            RBRManager.getInstance().debugLogger
                    .error("[RBRUtilities.convertRBRSampleRateStringtoDate] String conversation error: " + e.toString());
            throw new RBRIllegalArgumentException();
        }

        return new Integer(result);
    }

    /**
     * Formats a Date object into a String in accordance with the specifications within an RBR
     * instrument's documentation.
     *
     * @param d Date to convert.
     * @return Formatted String.
     * @throws RBRIllegalArgumentException Unable to convert date into String.
     */
    public static String convertDatetoRBRString(Date d) throws RBRIllegalArgumentException {
        // Created per call because SimpleDateFormat is not thread-safe, unlike the shared Joda
        // formatter above.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");

        try {
            return sdf.format(d).toString(); // returns string date in specified format
        } catch (Exception e) {
            throw new RBRIllegalArgumentException();
        }
    }

    public static String convertDatetoHEMString(Date d) throws RBRIllegalArgumentException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        try {
            return sdf.format(d).toString(); // returns string date in specified format
        } catch (Exception e) {
            throw new RBRIllegalArgumentException();
        }
    }

    public static String convertLocalDateTimetoRBRString(LocalDateTime ldt) {
        return datetimeformatter.print(ldt);
    }

    public static String convertIntegertoRBRSamplePeriodString(Integer sp) throws RBRIllegalArgumentException {
        Logger log = RBRManager.getInstance().debugLogger;

        // The valid range is 1 to 86400 seconds. A null sp fails with NullPointerException on
        // unboxing.
        if (sp > 86400) {
            log.error("samplingperiod more than 24 hours");
            throw new RBRIllegalArgumentException();
        }
        if (sp <= 0) {
            log.error("samplingperiod less or equal than zero");
            throw new RBRIllegalArgumentException();
        }

        // Inverse of convertRBRSampleRateStringtoDate: 5405 gives 01, 30 and 05, so "013005".
        // 86400 gives "240000".
        Integer hours = sp / 3600;
        Integer minutes = (sp - hours * 3600) / 60;
        Integer seconds = ((sp - hours * 3600) - minutes * 60) % 60;

        DecimalFormat df = new DecimalFormat("00");

        return String.valueOf(df.format(hours)) + df.format(minutes) + df.format(seconds);
    }

    /**
     * Converts a hex STATE: string to a short, which is
     * interpreted by the logger to determine which operation to perform
     *
     * @param state Character string containing the STATE:XXXXXX info
     * @return short holding the command byte and, for command 4, the register
     */
    public static Short StateStringToShortArgument(String state) throws RBRIllegalArgumentException {
        try {
            short result;
            // The command is the two hex digits at index 14 and 15. The register, read only for
            // command 4, is the single decimal digit at index 17.
            short arg = Short.decode("0x" + state.substring(14, 16));
            if (arg == 4) {
                // Get register and append it
                result = Short.valueOf(state.substring(17, 18));
            } else {
                // just return the command byte
                result = 0;
            }
            // The command byte goes in the high byte and the register in the low byte. Command 4
            // with register '3' gives 0x0403 = 1027. A command byte of 0x80 or above sets the sign
            // bit, so the short is negative.
            return (short) (arg << 8 | (result & 0xFF));
        } catch (Exception e) {
            RBRManager.getInstance().debugLogger.warn("Unable to parse state string: '" + state + "'");
            throw new RBRIllegalArgumentException();
        }
    }

    /**
     * Convert a x86 formatted HexString to an Integer If the size of the given
     * String is too short, an Exception is raised.
     *
     * @param s  String to convert into an integer.
     * @param id Identifier that is left out.
     * @return Converted Integer value.
     * @throws RBRIllegalArgumentException Unable to convert String into an integer
     *                                     number
     */
    public static Integer HexStringLSFirstToInteger(String s, String id) throws RBRIllegalArgumentException {
        try {
            int position;
            String hexString = new String();


            // traverse String from behind and attach one character after the other
            for (position = s.indexOf(id); position > 0; position -= 2) {
                // Copies two-character groups from the end of the prefix before id backwards. For
                // "3412X" with id "X" this builds "1234", which is 4660. An odd-length prefix
                // fails at substring(-1, 1).
                hexString = hexString + s.substring(0, s.indexOf(id)).substring(position - 2, position);

            }


            // hexToInt requires exactly indexOf(id) digits. If id is absent, the length is -1 and
            // hexToInt throws. Eight digits above 7FFFFFFF wrap on intValue(), so "FFFFFFFF" gives
            // -1.
            return Integer.valueOf(hexToInt(hexString, s.indexOf(id)).intValue());

        } catch (IndexOutOfBoundsException e) {
            throw new RBRIllegalArgumentException();
        } catch (NullPointerException e) {
            throw new RBRIllegalArgumentException();
        } catch (NumberFormatException e) {
            throw new RBRIllegalArgumentException();
        }
    }

    /**
     * Convert a x86 formatted HexString to a double, limited to 64 bits.
     * If the size of the given String is too short, an Exception is raised.
     *
     * @param s String to convert into a double.
     * @return Converted Double value.
     * @throws RBRIllegalArgumentException Unable to convert String into a double
     *                                     number.
     */
    public static Double HexStringLSFirstToDouble(String s) throws RBRIllegalArgumentException {
        String hexString;

        hexString = ""; // clear String


        // traverse String from behind and attach one character after the other
        for (int position = s.length(); position > 0; position -= 2) {
            hexString = hexString + s.substring(0, s.length()).substring(position - 2, position);

        }
        // The hex string must have exactly 16 digits: fewer fail in charAt and more fail the
        // length check. The bytes arrive least significant first, so "000000000000F03F" becomes
        // 0x3FF0000000000000, which is 1.0. These exceptions are unchecked and propagate
        // unchanged.
        return Double.valueOf(Double.longBitsToDouble(hexToInt(hexString, 16).longValue()));

    }

    /**
     * Convert a x86 formatted HexString to a double, limited to length hex digits.
     * If the size of the given String is too short, an Exception is raised.
     *
     * @param s String to convert into a double.
     * @return Converted Double value.
     * @throws RBRIllegalArgumentException Unable to convert String into a double
     *                                     number.
     */
    public static Double HexStringLSFirstToDouble(String s, int length) throws RBRIllegalArgumentException {
        String hexString;

        hexString = ""; // clear String


        // traverse String from behind and attach one character after the other
        for (int position = s.length(); position > 0; position -= 2) {
            hexString = hexString + s.substring(0, s.length()).substring(position - 2, position);

        }
        // s must have exactly length digits. Below 16 digits, the value fills only the low-order
        // bits of the 64-bit pattern passed to longBitsToDouble.
        return Double.valueOf(Double.longBitsToDouble(hexToInt(hexString, length).longValue()));

    }


    /**
     * Reverses the order of the two-character groups in a string.
     *
     * @param oldString String to revert
     * @return String with the two-character groups in reverse order
     */
    public static String revertCharASCIIString(String oldString) {
        String newString = new String();
        int Len = oldString.length();

        // Needs an even length; an odd length fails at substring(-1, 1). "A1B2C3" gives "C3B2A1",
        // and empty gives empty.
        while (Len > 0) {
            newString = newString + oldString.substring(0, oldString.length()).substring(Len - 2, Len);
            Len = Len - 2;
        }

        return newString;
    }

    public static String revertString(String oldString) {
        String newString = new String();
        int Len = oldString.length();

        while (Len > 0) {
            newString = newString + oldString.substring(0, oldString.length()).substring(Len - 1, Len);
            Len = Len - 1;
        }

        return newString;
    }

    /**
     * Converts an integer to an upper case hex string padded with zeros to the
     * given number of bytes, least significant byte first.
     */
    public static String toHexStringLSFirstLeadingZeros(Integer integerToConvert, int bytes)
            throws RBRIllegalArgumentException {
        StringBuilder stringBuilder = null;

        try {
            // A negative value always yields 8 digits in two's complement.
            stringBuilder = new StringBuilder(Integer.toHexString(integerToConvert).toUpperCase());
            String finalString = new String();
            // Pads to bytes * 2 digits and then swaps byte order: 0x1234 with 2 bytes gives
            // "3412". Wider values are not truncated. An odd digit count left after padding, such
            // as 0x123 with 1 byte, fails at substring.
            int number_of_zeros = (bytes * 2) - stringBuilder.length();

            while (number_of_zeros > 0) {
                stringBuilder.insert(0, "0");
                number_of_zeros--;
            }

            int position = stringBuilder.length();
            while (position > 0) {
                finalString = finalString + stringBuilder.substring(position - 2, position);
                position -= 2;
            }

            return finalString;

        } catch (IndexOutOfBoundsException e) {
            throw new RBRIllegalArgumentException("Unable to convert value");
        } catch (NullPointerException e) {
            throw new RBRIllegalArgumentException("Unable to convert value");
        } catch (NumberFormatException e) {
            throw new RBRIllegalArgumentException("Unable to convert value");
        }

    }

    /**
     * Converts a single integer to a formatted Hex String, padded with zeros
     * e.g. toHexStringLeadingZeros(6, 2) = "0006"
     *
     * @param integerToConvert Integer to convert to Hex String
     * @param bytes            Number of BYTES the original Integer should
     *                         represent, so that the new String is the same size
     * @return Padded Hex string of the form "ABCD".
     */
    public static String toHexStringLeadingZeros(Integer integerToConvert, Integer bytes)
            throws RBRIllegalArgumentException {
        StringBuilder stringBuilder = null;

        // bytes must be 1 to 3, and the value must fit in them. Java takes int shift counts modulo
        // 32, so 4 bytes shifts by 0 and leaves i at 1. A wider value loses its top digit: 0x12345
        // with 2 bytes gives "2345".
        try {
            // In order to get leading zeros out of Java, we have to bitwise OR the integer to convert
            // with a variable (i) that we shift left 1 enough positions to popuate the desired number
            // of bytes.  1 byte is 2 hex digits, which is 8 bits.
            int i = 1;
            // We shift left for each byte in "bytes".  However, this means that the number is now too large
            // once we convert it to a hex string, because the decimal number now has the byte
            // e.g. convert 6 to 2 bytes
            //      1 << 16 = 65536
            //      and convert that to hex = 10000
            i = i << (bytes * 8);
            // We now perform a BITWISE OR with the original value, which looks like this:
            //     10000
            //   | 00006
            // = 10006

            // Now this number is too large, so we skim off the very most significant digit (pad to the left)
            // So output  becomes:
            //      0006
            stringBuilder = new StringBuilder(Integer.toHexString(i | integerToConvert).substring(1).toUpperCase());
        } catch (Exception e) {
            throw new RBRIllegalArgumentException();
        }

        return stringBuilder.toString();

    }

    public static boolean checksum_check_A5(String command_String) {
        byte checksum = 0;
        String struct_string = command_String;
        byte[] string_bytes = struct_string.getBytes();
        for (int Index = 0; Index < struct_string.length(); Index++) {
            struct_string.charAt(Index);
            checksum += string_bytes[Index];
        }
        // The bytes come from getBytes() in the platform default charset. A character that encodes
        // to several bytes leaves the index out of step with the array.
        if (checksum != (byte) 0xA5) { // checksum incorrect?
            return false;
        }
        return true;
    }

    public static byte calculateChks(String command_String) throws RBRIllegalArgumentException {
        int checksum = 0;
        int tempint;
        byte[] string_bytes;

        try {
            string_bytes = command_String.getBytes(); // returns 1 Byte of ASCII SIGN
        } catch (Exception e) {
            throw new RBRIllegalArgumentException();
        }

        for (int Index = 0; Index < command_String.length(); Index++) {
            tempint = command_String.charAt(Index);
            checksum += tempint & 0xFF; // create integer out of BYTE
        }

        // Gives (0xA5 - sum) mod 256, so the byte sum of the string plus this checksum is 0xA5,
        // which checksum_check and checksum_check_A5 expect. For "AB": sum 131, 256 + 165 - 131 =
        // 290, cast to 0x22, and 0x83 + 0x22 = 0xA5.
        checksum = 256 + 165 - checksum % 256; // modulo 256 and add 256 for negative checksum
        return (byte) checksum;  // cut down to 1 BYTE

    }

    public static byte calculateChks_256(String command_String) throws RBRIllegalArgumentException {
        String stringbytes = "";
        for (int i = 0; i < command_String.length(); i++) {
            String tmp = Integer.toHexString(command_String.charAt(i) & 0xFF);
            if (tmp.length() < 2)
                tmp = "0" + tmp;
            stringbytes = stringbytes + tmp.toUpperCase() + " ";
        }

        int checksum = 0;
        int tempint;
        byte[] string_bytes;

        try {
            string_bytes = command_String.getBytes(); // returns 1 Byte of ASCII SIGN
        } catch (Exception e) {
            throw new RBRIllegalArgumentException();
        }

        for (int Index = 0; Index < command_String.length(); Index++) {
            tempint = command_String.charAt(Index);
            checksum += tempint & 0xFF; // create integer out of BYTE
        }

        // Gives (-sum) mod 256, so the total with the checksum is 0 mod 256. For "AB": 512 - 131 =
        // 381, cast to 0x7D, and 0x83 + 0x7D = 0x100.
        checksum = 256 + 256 - checksum % 256; // modulo 256 and add 256 for negative checksum
        return (byte) checksum;  // cut down to 1 BYTE

    }

    public static byte calculateChks_256_FromHexString(String command_String) throws RBRIllegalArgumentException {

        int checksum = 0;

        // Reads the string as byte pairs, so an odd length fails on the last pair. Non-hex digits
        // throw an unchecked NumberFormatException. "4142" gives the same 0x7D as "AB" does in
        // calculateChks_256.
        for (int i = 0; i < command_String.length(); i += 2) {
            checksum += (Integer.parseInt(command_String.substring(i, i + 2), 16) & 0xFF); // create integer out of BYTE
        }

        checksum = 256 + 256 - checksum % 256;
        return (byte) checksum;

    }


    public static byte calculateChks(byte[] command_array) throws RBRIllegalArgumentException {
        byte checksum = 0;

        for (int Index = 0; Index < command_array.length; Index++) {
            checksum += command_array[Index];
        }

        // byte addition wraps modulo 256. This matches calculateChks(String) for the same bytes.
        return (byte) (0xA5 - checksum);  // cut down to 1 BYTE

    }

    /**
     * Checks character array for underlying checksum. The checksum value is
     * calculated by adding all values of the current string expression (without
     * the checksum char). The checksum char must be equal to the sum of all
     * other characters.
     *
     * @param command_char Char array that contains command response and a trailing
     *                     checksum character.
     * @return boolean indicating success
     */
    public static boolean checksum_check_SingleByte(char[] command_char) {
        byte check = 0;
        for (int i = 0; i < command_char.length - 1; i++) {
            check += command_char[i];
        }
        // The sum keeps only the low 8 bits of each char. An empty array throws on index -1.
        if (check == (byte) command_char[command_char.length - 1]) {
            return true; // checksum correct
        } else {
            // A negative byte is sign-extended here, so 0x80 prints as FFFFFF80.
            RBRManager.getInstance().debugLogger
                    .error("Checksum mismatch: calculated = " + Integer.toHexString(check).toUpperCase() + ", read = " + Integer.toHexString(command_char[command_char.length - 1]).toUpperCase());
            return false;
        }
    }

    /**
     * Checks character array for underlying checksum. The checksum value is
     * calculated by adding all values of the current string expression (with the
     * checksum char). The checksum is correct, if 0xA5 is returned.
     *
     * @param command_char Char array that contains command respond and a trailing
     *                     checksum character.
     * @return boolean indicating success
     */
    public static boolean checksum_check(char[] command_char) {
        byte check = 0;
        for (int i = 0; i < command_char.length; i++) {
            check += command_char[i];
        }
        // The sum includes the trailing checksum char. An empty array sums to 0 and fails.
        if (check == (byte) 0xA5) {
            return true; // checksum correct
        } else {
            return false;
        }
    }

    /**
     * Converts the first length hex digits of a string into a long. If the string is
     * longer than length or if it contains non hex digits, an exception is thrown.
     */
    public static final Long hexToInt(String s, int length) throws NumberFormatException {

        long result;
        int i;

        // A string shorter than length fails in charAt with StringIndexOutOfBoundsException, not
        // NumberFormatException. hexToInt("1A", 2) is 26.
        if (s.length() > length) {
            throw new NumberFormatException();
        }

        result = 0;
        for (i = 0; i < length; i++) {
            result = result << 4;
            // Digits beyond 16 shift earlier digits out of the long.
            long k = Character.digit(s.charAt(i), 16);
            if (k < 0) {
                throw new NumberFormatException();
            }
            result = result | k;
        }
        return result;
    }

    /**
     * The offset is taken modulo 32 by Java's int shift rules.
     */
    public static int setBit(int x, int offset) {
        return x | (1 << offset);
    }

    public static int clearBit(int x, int offset) {
        return x & ~(1 << offset);
    }

    public static int toggleBit(int x, int offset) {
        return x ^ (1 << offset);
    }

    public static boolean testBit(int x, int offset) {
        // Comparing against the mask keeps bit 31 correct even though the mask is negative.
        int mask = 1 << offset;
        if ((x & mask) == mask) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Find with binary successive approximation the raw value that corresponds to a given result_value.
     * Looking from output to input.
     * Valid only for generic RBR sensor calibrarion coeffs.
     *
     * @param result_value Calibrated value to match.
     * @param coefs        Generic calibration coefficients.
     * @return Integer raw value.
     */
    public static Integer SuccApproxGenericRawValue(Double result_value, Double[] coefs) {
        Integer raw_value = 8388608; //2^23 //01000000 00000000 00000000;
        Integer d = 8388608;
        GenericCalibration gencal = new GenericCalibration(coefs[0], coefs[1], coefs[2], coefs[3]);
        // Binary search from the top bit of a 24-bit range. It steps down whenever the value is
        // above the target, so it assumes the calibration rises with the raw value. The result
        // lies in 0 to 16777215, and coefs needs at least four entries.
        while (d > 0) {
            if (Double.valueOf(gencal.computeValueFromInt(raw_value)) > result_value) {
                raw_value = raw_value - d;
            }
            d = d >> 1;
            raw_value = raw_value + d;
        }
        return raw_value;
    }

    // Same approximation using the Rinko temperature formula of the generic calibration
    public static Integer SuccApproxRinkoTempRawValue(Double result_value, Double[] coefs) {
        Integer raw_value = 8388608; //2^23 //01000000 00000000 00000000;
        Integer d = 8388608;
        GenericCalibration gencal = new GenericCalibration(coefs[0], coefs[1], coefs[2], coefs[3]);
        while (d > 0) {
            if (Double.valueOf(gencal.computeRinkoTempValueFromInt(raw_value)) > result_value) {
                raw_value = raw_value - d;
            }
            d = d >> 1;
            raw_value = raw_value + d;

        }
        return raw_value;
    }

    /**
     * Find with binary successive approximation the raw value that corresponds to a given result_value.
     * Looking from output to input.
     * Valid only for RBR sensor calibrarion coeffs.
     *
     * @param result_value Calibrated value to match.
     * @param coefs        Temperature calibration coefficients.
     * @return Integer raw value.
     */
    public static Integer SuccApproxTempRawValue(double result_value, Double[] coefs) {
        int raw_value = 8388608; //2^23 //01000000 00000000 00000000;
        int d = 8388608;
        TemperatureCalibration tempcal = new TemperatureCalibration(coefs[0], coefs[1], coefs[2], coefs[3]);
        while (d > 0) {
            // The comparison is reversed here, so the search assumes the temperature falls as the
            // raw value rises.
            if (tempcal.computeValueFromInt(raw_value) < result_value) {
                raw_value = raw_value - d;
            }
            d = d >> 1;
            raw_value = raw_value + d;
        }

        return raw_value;
    }


    // Dies sind Hilfsmethoden die zum arbeiten mit Arrays genutzt werden
    // ============================================================================================================
    // vor allem, um rawData Messp zu verarbeiten
    //get subByteArray
    public static byte[] getSubByteArray(byte[] array, int pos_start, int pos_end) {
        // pos_end is exclusive. pos_end below pos_start throws NegativeArraySizeException.
        int length = pos_end - pos_start;
        byte newarray[] = new byte[length];

        for (int i = 0; i < length; i++)
            newarray[i] = array[pos_start + i];

        return newarray;
    }

    //get subCharArray
    public static char[] getSubCharArray(char[] array, int pos_start, int pos_end) {
        int length = pos_end - pos_start;
        char newarray[] = new char[length];

        for (int i = 0; i < length; i++)
            newarray[i] = array[pos_start + i];

        return newarray;
    }

    // chars zu byte konvertieren
    public static byte[] charToByteArray(char[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            result[i] = (byte) data[i];

        return result;
    }

    // Bytearray um ein Byte erweitern
    public static byte[] addToByteArray(byte[] data, byte add) {
        // Always returns a new array one longer; data is left unchanged.
        int length = data.length;
        byte newArray[] = new byte[length + 1];

        for (int i = 0; i < length; i++)
            newArray[i] = data[i];
        newArray[length] = add;

        return newArray;
    }

    // 4 Byte Daten in long speziell fuer unsigned long bzw. unsigned int
    public static long unsignedIntToLong(byte[] data) {
        long tmp = 0;
        // Big-endian over the first four bytes. The 0xFF masks stop sign extension, so four 0xFF
        // bytes give 4294967295.
        tmp |= 0xFF & data[0];
        tmp = tmp << 8;
        tmp |= 0xFF & data[1];
        tmp = tmp << 8;
        tmp |= 0xFF & data[2];
        tmp = tmp << 8;
        tmp |= 0xFF & data[3];

        return tmp;
    }

    public static int BCDtoDEC(char bcd) {
        // Nibbles are not checked: 0x59 gives 59, but 0x5A gives 60.
        return ((int) bcd / 16) * 10 + ((int) bcd % 16);
    }

    public static int BCDtoDECValidated(char bcd) {
        // Returns -1 when either nibble is above 9, including chars above 0xFF.
        if ((int) bcd / 16 <= 9 && (int) bcd % 16 <= 9)
            return ((int) bcd / 16) * 10 + ((int) bcd % 16);
        return -1;
    }

    /**
     * Converts a string containting 6 chars representing a BCD time and date into a Java date
     *
     * @param s String of 6 BCD chars (year, month, day, hours, minutes, seconds)
     * @return Converted Date
     * @throws RBRIllegalArgumentException Unable to convert the string
     */
    @SuppressWarnings("deprecation")
    public static Date ConvertRBRBinarDateToDate(String s) throws RBRIllegalArgumentException {
        int year, month, day, hours, minutes, seconds;

        try {
            // Date counts years from 1900 and months from 0
            year = BCDtoDEC(s.charAt(0)) + 100;
            month = BCDtoDEC(s.charAt(1)) - 1;
            day = BCDtoDEC(s.charAt(2));
            hours = BCDtoDEC(s.charAt(3));
            minutes = BCDtoDEC(s.charAt(4));
            seconds = BCDtoDEC(s.charAt(5));
        } catch (NumberFormatException e) {
            RBRManager.getInstance().debugLogger
                    .error("[RBRUtilities.convertRBRStringToDate] String conversation error: " + e.toString());
            throw new RBRIllegalArgumentException();
        }

        // The Date constructor uses the local time zone and is lenient. BCD year nn maps to 20nn.
        // A string shorter than 6 chars throws StringIndexOutOfBoundsException uncaught.
        return new Date(year, month, day, hours, minutes, seconds);
    }

    /**
     * Converts a char array containting 6 chars representing a BCD time and date into a Java date
     *
     * @param s Array of 6 BCD chars (year, month, day, hours, minutes, seconds)
     * @return Converted Date
     * @throws RBRIllegalArgumentException Unable to convert the array
     */
    @SuppressWarnings("deprecation")
    public static Date ConvertRBRBinarDateToDate(char[] s) throws RBRIllegalArgumentException {
        int year, month, day, hours, minutes, seconds;

        try {
            year = BCDtoDEC(s[0]) + 100;
            month = BCDtoDEC(s[1]) - 1;
            day = BCDtoDEC(s[2]);
            hours = BCDtoDEC(s[3]);
            minutes = BCDtoDEC(s[4]);
            seconds = BCDtoDEC(s[5]);
        } catch (NumberFormatException e) {
            RBRManager.getInstance().debugLogger
                    .error("[RBRUtilities.convertRBRStringToDate] String conversation error: " + e.toString());
            throw new RBRIllegalArgumentException();
        }

        // Same mapping as the String overload. A shorter array throws
        // ArrayIndexOutOfBoundsException uncaught.
        return new Date(year, month, day, hours, minutes, seconds);
    }
}
