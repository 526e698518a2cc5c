package com.jalrivio.ruskin.data.io;

import com.jalrivio.ruskin.data.filereaders.RBRFileException;

import java.util.GregorianCalendar;

/**
 * Stateless utility functions for working with hex data.
 *
 */
public final class HexUtils {

   /**
    * Suppress default constructor for preventing instantiation.
    */
   private HexUtils() {
   }

   /**
    * Converts a byte array (raw binary) into an int array.
    * @param input the source byte array
    * @return the int array
    */
   public static int[] bytearray2intarray(byte[] input) {
      // Trailing bytes beyond a multiple of 3 are dropped: 7 bytes give 2 ints.
      int[] output = new int[input.length / 3];

      // We are actually expecting the copy math to be exact
      // because the input should be a multiple of 3
      int rem = input.length % 3;
      // The bound keeps ibase + 2 inside the array when the length is not a multiple of 3.
      for (int ibase = 0; ibase < input.length - 2; ibase += 3) {
         int b0 = (char) input[ibase];
         int b1 = (char) input[ibase + 1];
         int b2 = (char) input[ibase + 2];
         // A negative byte cast to char becomes 0xFFxx; masking gives 0..255, e.g. -1 becomes
         // 0xFF.
         b0 = b0 & 0xFF;  // can't do this when casting to a char above
         b1 = b1 & 0xFF;  // can't do this when casting to a char above
         b2 = b2 & 0xFF;  // can't do this when casting to a char above
         // Big-endian 24-bit value: {0x01, 0x02, 0x03} gives 0x010203 = 66051.
         output[ibase/3] = (b0 << 16) + (b1 << 8) + b2;
      }
      return output;
   }

   /**
    * Converts a byte array (raw binary) into a single string form.
    * @param input the source byte array
    * @return the string representation
    */
  static public String bytearray2CharString(byte[] input) {
      StringBuffer sb = new StringBuffer(input.length * 6);

      // Loop forward until we see a 'T'
      int ibase = 0;
      // The input must contain a 'T'; otherwise the index runs past the end and throws
      // ArrayIndexOutOfBoundsException.
      while ((char) input[ibase] != 'T') {
         ibase++;
      }

      for (int i = ibase; i < input.length; i++) {
         char c = (char) input[i];
         // Drops control characters such as CR, LF and tab.
         if (c >= 0x20) {
            sb.append(c);
         }
      }

      return sb.toString();
  }

   /**
    * Converts the bottom 3 bytes of the specified int into a hex string.
    * @param input the int to convert
    * @return the int represented as a 6 digit hex string
    */
   public static String int2hexstring(int input) {
      PrintfFormat pf = new PrintfFormat("%06x");
      // Only the low 24 bits are kept, e.g. 0x1234567 gives "234567" and 255 gives "0000FF".
      return pf.sprintf(input & 0xFFFFFF).toUpperCase();
   }

   /**
    * Converts an int array to a hexstring, 3 bytes (6 digits) at a time.
    * 3 raw bytes are stored in the bottom 3 bytes of the int.
    *
    * @param input the int array containing raw binary data
    * @return the string representation of the binary
    */
   public static String intarray2hexstring(int[] input) {
      StringBuffer sb = new StringBuffer(input.length * 6);
      for (int ibase = 0; ibase < input.length; ibase++) {
         String s = int2hexstring(input[ibase]);
         sb.append(s.toUpperCase());
      }
      return sb.toString();
   }


   /**
    * Converts a string of hex characters to an int array.  3 bytes (6 digits)
    * at a time are moved into the int array.
    * @param input the hex string
    * @return the int array
    * @throws RBRFileException if the string length is not a multiple of 6
    */
   public static int[] hexstring2intarray(String input) throws RBRFileException {

      // Each int is encoded as exactly 6 hex digits
      if ((input.length() % 6) != 0) {
         // An empty string passes and yields an empty array.
         throw new RBRFileException("HEX string length should be a multiple of 6, but is " + input.length() + ".  This file is not valid.");
      }

      int[] output = new int[input.length() / 6];

      try {
         // Convert the input string to an int array
         for (int ibase = 0; ibase < input.length(); ibase += 6) {
            String byteString = input.substring(ibase, ibase + 6);
            // Six hex digits never exceed 0xFFFFFF, so this always fits in an int. A non-hex
            // character throws NumberFormatException, not RBRFileException.
            output[ibase / 6] = Integer.parseInt(byteString, 16);
         }
      } catch (NumberFormatException nfe) {
         throw nfe;
      }
      return output;
   }

   /**
    * Each pair of hex digits is read as a decimal number: 0x240315 and 0x134500 give 15 March
    * 2024, 13:45:00. The digits A-F throw NumberFormatException.
    */
   public static long int2long(int i1, int i2) throws Exception {

      String high = HexUtils.int2hexstring(i1);
      String low =  HexUtils.int2hexstring(i2);
      int year = Integer.parseInt(high.substring(0, 2));
      // Calendar months are zero-based.
      int month = Integer.parseInt(high.substring(2, 4)) - 1;
      int day = Integer.parseInt(high.substring(4, 6));
      int hour = Integer.parseInt(low.substring(0, 2));
      int minute = Integer.parseInt(low.substring(2, 4));
      int second = Integer.parseInt(low.substring(4, 6));

      if (month > 11 || day > 31 || hour > 23 || minute > 59 || second > 59) {
         throw new Exception("Invalid date contained in following 6 bytes");
      }

      // Create a date &time for the first record
      GregorianCalendar cal = new GregorianCalendar();
      // Clears every field, so the milliseconds are 0 and no part of the current time remains.
      cal.clear();
      int yearOffset = 2000;
      // Two-digit year pivot: 50-99 map to 1950-1999 and 00-49 map to 2000-2049.
      if (year >= 50) {
         yearOffset = 1900;
      }
      cal.set(yearOffset + year, month, day, hour, minute, second);
      // The fields are interpreted in the JVM's default time zone.
      return cal.getTimeInMillis() ;
   }

}
