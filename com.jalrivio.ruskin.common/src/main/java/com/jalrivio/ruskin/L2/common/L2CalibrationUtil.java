package com.jalrivio.ruskin.L2.common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class L2CalibrationUtil
{
   /**
    * Matches any OS name containing "Windows"; a null os.name property would throw here.
    */
   public static boolean isWindows() { 
      if (System.getProperty("os.name").contains("Windows"))
         return true;
      
      return false;
   }

    /**
     * Windows gets a shorter table than other platforms; every non-Windows platform gets 190.
     */
    public static int getTableHeight() {
        return isWindows() ? 150 : 190;
    }

    public static int getTableWidth() {
        return isWindows() ? 860 : 860;
    }
    public static int getCalibrationTabHeight() {
        return isWindows() ? 220 : 280;
    }

    /**
     * Matches any OS name containing "Mac".
     */
    public static boolean isOSX() {
        if (System.getProperty("os.name").contains("Mac"))
            return true;
        
        return false;
    }

    /**
     * Returns a string containing the supplied calibration coefficient in
     * engineering format with 8 significant digits. e.g.
     *
     * 1.6068700E+00
     *
     * @param coeff
     *            Calibration coefficient.
     *
     * @param locale
     *            The Locale to use
     *
     * @return The formatted string.
     */
    //
    // The mantissa is truncated or zero padded to exactly 8 digits and the
    // exponent always carries a sign. Because engineering notation is used,
    // the mantissa may have one to three digits before the decimal point.
    //
    public static String getCalibrationCoefficentEngineeringFormat(Object coeff, Locale locale)
    {
        // The decimal separator is fixed to '.' whatever the locale. The code below searches
        // that text for '.', '-' and 'E', and also parses it back with Double.parseDouble.
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(locale);
        DecimalFormatSymbols dfSym = df.getDecimalFormatSymbols();
        dfSym.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfSym);
        final int numFraDig = 8;

        // With three integer positions ("##0") DecimalFormat keeps the exponent a multiple of
        // three. For example, 0.00160687 formats as "1.60687E-03".
        String newPattern = "##0.";
        // Engineering pattern: ##0.########E00
        for (int i = 0; i < numFraDig; i++) {
            newPattern += "#";
        }
        newPattern += "E00";
        df.applyPattern(newPattern);
        coeff = df.format(coeff);

        String textVal = (String) coeff;
        if (textVal.contains("E")) {
            int eLoc = textVal.indexOf("E");
            int numStart = 0;
            int negLocSh = 0;

            if (textVal.startsWith("-")) {
                numStart = 1;
                negLocSh = 1;
            }

            // Zero gets a fixed representation
            if (Double.parseDouble(textVal) == 0.0) {
                String outZer = "0.";
                for (int i = 0; i < numFraDig - 1; i++) {
                    outZer += "0";
                }
                textVal = outZer + "E00";
            }
            else {
                // The mantissa without its sign. Its digit count, not counting the point, is
                // compared against numFraDig.
                String testStr = textVal.substring(numStart, eLoc);
                int testLen = testStr.length();

                if (testStr.contains("."))
                    testLen--;
                // Too many digits: truncate the mantissa
                if (testLen > numFraDig) {
                    if (!testStr.contains(".")) {
                        // No point present, so the first numFraDig characters are kept.
                        textVal = textVal.replace(testStr, textVal.substring(numStart, numFraDig + negLocSh));
                    } else {
                        // One extra character is kept to make room for the point. For example,
                        // "1.234567891" becomes "1.2345678".
                        textVal = textVal.replace(testStr, textVal.substring(numStart, numFraDig + 1 + negLocSh));
                    }
                }
                // Too few digits: pad the mantissa with zeros
                else if (testLen < numFraDig) {
                    if (!testStr.contains(".")) {
                        String newStr = testStr + ".";
                        // Without a point, testStr.length() equals the digit count. For example,
                        // "5" becomes "5.0000000".
                        for (int i = 0; i < numFraDig - testStr.length(); i++) {
                            newStr += "0";
                        }
                        textVal = textVal.substring(0, numStart) + newStr + textVal.substring(eLoc);
                    } else {
                        String newStr = testStr;
                        // The point makes the length one more than the digit count, hence the +1.
                        // For example, "1.60687" gets two zeros: "1.6068700".
                        for (int i = 0; i < numFraDig - testStr.length() + 1; i++) {
                            newStr += "0";
                        }
                        textVal = textVal.replace(testStr, newStr);
                    }
                }
            }
            // Non-negative exponents get an explicit plus sign
            if (!textVal.contains("E-"))
                textVal = textVal.replace("E", "E+");
        }

        return textVal;
    }

}
