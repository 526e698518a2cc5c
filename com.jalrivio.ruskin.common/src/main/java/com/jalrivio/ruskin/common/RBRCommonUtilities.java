package com.jalrivio.ruskin.common;

public class RBRCommonUtilities {

    /**
     * Calculate the RBR checksum value for the input string. The string is read as
     * hexadecimal digits, two per byte.
     *
     * The byte values are added together, and the low byte of the sum is subtracted
     * from 0xA5 to create the checksum byte.
     *
     * @param dataString the data as pairs of hexadecimal digits
     * @return an RBR checksum as a char value.
     * @throws Exception if the input is not made up of whole pairs of hexadecimal digits
     */
    public static char calculateCheckSum(final String dataString) throws Exception {
       return checkSumGenerator(dataString);
    }

    /**
     * Calculate the RBR checksum value for the input data. This method is
     * for raw data; the low byte of each char is used.
     *
     * @param dataString the raw data
     * @return an RBR checksum as a char value.
     * @throws Exception if the checksum cannot be calculated
     */
    public static char calculateCheckSum(char[] dataString) throws Exception {
        String rawData = "";
        String convertChar = "";
        for (int i = 0; i < dataString.length; i++) {
            // Only the low byte of each char counts, written as two hex digits: 0x0A gives "a",
            // padded to "0a".
            convertChar = Integer.toHexString(dataString[i] & 0x00ff);

            if (convertChar.length() < 2) {
                convertChar = "0" + convertChar;
            }

            rawData += convertChar;
        }

        return checkSumGenerator(rawData);
    }

    /**
     * @param dataString the data as pairs of hexadecimal digits
     * @return 0xA5 minus the low byte of the sum of all bytes
     */
    private static char checkSumGenerator(final String dataString){
        //Each pair of characters is read as a hex byte and added to the sum
        int sumInt = 0, z = 0;
        String temp = "";
        while (z < (dataString).length()){
            // An odd-length string throws StringIndexOutOfBoundsException on the last digit, and
            // non-hex text throws NumberFormatException.
            temp = dataString.substring(z, z + 2);
            sumInt += Integer.parseInt(temp, 16) & 0x00ff;
            z += 2;
        }  
        // This evaluates as (0xA5 - sum % 256) & 0xFF. Bytes 0x01 and 0x02 give 0xA2, a sum of
        // 0xB0 gives 0xF5, and empty input gives 0xA5.
        return (char) (0x00a5 - sumInt % 256 & 0x00ff);
    }

}
