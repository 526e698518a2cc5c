package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.io.PrintfFormat;

import org.joda.time.LocalDateTime;

/** 
 * 
 * Methods for converting between the weird various data formats of 
 * the RBR Logger<sup>2</sup>: Text, Hex (String), byte arrays, Integer arrays.
 * 
 * Most methods are quite straight forward conversions using standard Java methods.
 *
 */
public class L2HexUtilities {

	/**
	 * Reads little-endian groups of 4 bytes, e.g. {01,02,03,04} gives 0x04030201. Masking with
	 * 0xff stops sign extension, and 1 to 3 trailing bytes are ignored.
	 */
	public static int[] bytearray2intarray(byte[] ba) {
        int[] result = new int[ba.length/4];

        for (int lix=0; lix < ba.length-3; lix+=4)
        {
        	int b3 = (((int)ba[lix+3]) & 0xff);
        	int b2 = (((int)ba[lix+2]) & 0xff);
        	int b1 = (((int)ba[lix+1]) & 0xff);
        	int b0 = (((int)ba[lix]) & 0xff);
            result[lix/4] = ( (b3 << 24) + ( b2 << 16) + ( b1 << 8) + ( b0) );
        }
        
        return result;
    }

	/**
	 * Needs at least 4 bytes and reads only the first four, little-endian.
	 */
	public static int bytearray2int(byte[] ba) {

        int b3 = (((int)ba[3]) & 0xff);
	b3 <<= 24;
        int b2 = (((int)ba[2]) & 0xff);
	b2 <<= 16;
        int b1 = (((int)ba[1]) & 0xff);
	b1 <<= 8;
        int b0 = (((int)ba[0]) & 0xff);

        return ( b3 + b2 + b1 + b0 );
    }

	/**
	 * Reinterprets the little-endian int bits as a float without any numeric conversion.
	 */
	public static float bytearray2float(byte[] ba) {
        return Float.intBitsToFloat( L2HexUtilities.bytearray2int( ba ) );
    }

	/**
	 * Seconds since 2000-01-01 00:00 local time, returned as epoch milliseconds in the default
	 * zone, e.g. 86400 gives 2000-01-02 00:00. A null epoch throws on unboxing.
	 */
	static public long rawIntTimeToLong(Integer epoch) {
		return new LocalDateTime(2000, 1, 1, 0, 0, 0).plusSeconds(epoch).toDateTime().getMillis();
	}

	/**
	 * Converts an integer array to a HEX String, with the bytes of each
	 * integer in reversed order.
	 * 
	 * @param intarray
	 * @return string of Hex representation
	 */
    public static String intarray2hexstring(int[] intarray) {

    	// Each int gives exactly 8 upper-case hex characters. reverseBytes puts the bytes in
    	// memory order, e.g. 0x04030201 gives "01020304".
    	StringBuffer sb = new StringBuffer(intarray.length * 8);
        for( int lix = 0; lix < intarray.length; lix++ ) {

            // use PrintfFormat to get zero-padded hex
            PrintfFormat doubleHexFormat = new PrintfFormat("%08x");
            sb.append(doubleHexFormat.sprintf(Integer.reverseBytes(intarray[lix] & 0xFFFFFFFF)).toUpperCase().toUpperCase());
        }

        return sb.toString();
    }
	
	/**
	 * Converts an integer array to a char array.
	 * No neat formatting. Illegible if read as string.
	 * 
	 * @param intarray
	 * @return char array
	 */
    public static char[] intarray2chararray(int[] intarray) {

        // Each char holds one byte, low byte first, so the result has 4 chars per int.
        char[] retval = new char[intarray.length * 4];
        for(int i=0; i<intarray.length;i++) {
        	Integer val = intarray[i];
        	for(int j=0; j<4; j++) {
        		char t = (char) ((val >> (8*j)) & 0xFF);
        		retval[i*4+j] = t;
        	}
        }

        return retval;
    }
    
    /**
     * Converts an integer array into a byte array.
     * 
     * @param intarray
     * @return byte array
     */
    public static byte[] intarray2bytearray(int[] intarray) {
        // Little-endian, 4 bytes per int, the same layout as intarray2chararray.
        byte[] retval = new byte[intarray.length * 4];
        for(int i=0; i<intarray.length;i++) {
        	Integer val = intarray[i];
        	for(int j=0; j<4; j++) {
        		byte t = (byte) ((val >> (8*j)) & 0xFF);
        		retval[i*4+j] = t;
        	}
        }
        
		return retval;
    }
    
    /**
     * Converts the HEX String into an integer array.
     * All characters will be parsed as hexadecimal, no padding is needed. 
     * 
     * @param hexstring
     * @return integer array
     * @throws RBRFileException if HEX string length is not a multiple of 8.
     */
    public static int[] hexstring2intarray(String hexstring) throws RBRFileException {
        // Empty input gives an empty array. Each 8-character group is byte-reversed back, the
        // inverse of intarray2hexstring. Non-hex characters throw NumberFormatException.
        if( (hexstring.length() % 8) != 0 ) {
                throw new RBRFileException("HEX string length should be a multiple of 8, but is " + hexstring.length() + ".  This file is not valid.");
        }
        
        int[] retval = new int[hexstring.length() / 8];

        // not doing any ordinary 'mini' lexer (based on reg exp or so) - let's assume it is hex for now!

    	try {
    		int i=0;
    		while(i<hexstring.length() ) {
    			retval[i/8] = Integer.reverseBytes((int) Long.parseLong(hexstring.substring(i, i+8), 16));
    			i+=8;
    		}
    	} catch(NumberFormatException nfe) {
    		throw nfe;
    	}

    	return retval;

    }
    
    /**
     * Converts a character buffer into an integer array.
     * 
     * @param buffer
     * @return int array
     */
    public static int[] charString2intarray(String buffer) {
        // Only the low 8 bits of each char are used, and 1 to 3 trailing chars are ignored; this
        // is the inverse of intarray2chararray.
        int[] retval = new int[buffer.length()  / 4];

        for(int lix = 0; lix < buffer.length() - 3; lix += 4) {

        	int b3 = (((int)buffer.charAt(lix+3)) & 0xff);
        	int b2 = (((int)buffer.charAt(lix+2)) & 0xff);
        	int b1 = (((int)buffer.charAt(lix+1)) & 0xff);
        	int b0 = (((int)buffer.charAt(lix))   & 0xff);
            retval[lix/4] = ( (b3 << 24) + ( b2 << 16) + ( b1 << 8) + ( b0) );
        }

        return retval;
    }

    /**
     * Converts a HEX String into a byte array. 
     * Checks the string length first, like hexstring2intarray.
     * 
     * @param hexstring
     * @return byte array
     * @throws RBRFileException if HEX string length is not a multiple of 8.
     */
    public static byte[] hexstring2bytearray(String hexstring) throws RBRFileException {
        // Only pairs are needed here, but the length is still held to a multiple of 8. Bytes keep
        // string order without reversal, e.g. "FF" gives -1.
        if ((hexstring.length() % 8) != 0){
                throw new RBRFileException("HEX string length should be a multiple of 8, but is " + hexstring.length() + ".  This file is not valid.");
        }

        byte[] retval = new byte[hexstring.length() / 2];

    	try {
    		int i=0;
    		while(i<hexstring.length() ) {
    			retval[i/2] = (byte) Integer.parseInt(hexstring.substring(i, i+2), 16);
    			i+=2;
    		}
    	} catch(NumberFormatException nfe) {
    		throw nfe;
    	}

    	return retval;
    }
    
    /**
     * Converts an integer value into a byte array.
     * 
     * @param i
     * @return byte array
     */
    public static byte[] int2bytearray(int i) {
        // Little-endian: retval[0] holds the lowest byte.
        byte[] retval = new byte[4];
        for(int j=0; j<4; j++) {
                byte t = (byte) (i >> (8 * j));
                retval[j] = t;
        }
        return retval;
    }

    /**
     * Converts a float value into a byte array.
     * 
     * @param f
     * @return byte array
     */
    public static byte[] float2bytearray(float f) {
        int i = Float.floatToIntBits(f);
        return L2HexUtilities.int2bytearray(i);
    }

    /**
     * Converts float array into a byte array.
     * 
     * @param objects
     * @return byte array
     */
    public static byte[] floatarray2bytearray(Float[] objects) {

        byte[] retval = new byte[objects.length * 4];
        for(int i=0; i<objects.length;i++) {
                // A null element throws on unboxing.
                Integer val = Float.floatToIntBits(objects[i]);
                for(int j=0; j<4; j++) {
                        byte t = (byte) ((val >> (8*j)) & 0xFF);
                        retval[i*4+j] = t;
                }
        }
        return retval;
    }

    /**
     * Converts a byte array into a short value.
     * 
     * @param ba byte array
     * @return short
     */
    public static short bytearray2short(byte[] ba) {
            // Little-endian: ba[0] is the low byte, and at least 2 bytes are needed.
            return (short) ((((short)ba[1]) & 0xff) << 8 
                            | (((short)ba[0]) & 0xff));
    }

    /**
     * Converts a short into a byte array.
     * 
     * @param s short value
     * @return byte array
     */
    public static byte[] short2bytearray(short s) {
        byte[] retval = new byte[2];
        for(int j=0; j<2; j++) {
                byte t = (byte) (s >> (8 * j));
                retval[j] = t;
        }
        return retval;
    }
}
