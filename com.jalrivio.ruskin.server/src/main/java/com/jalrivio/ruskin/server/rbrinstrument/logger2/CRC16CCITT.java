/*
 * Computes a 16-bit CRC over byte values held in chars, with polynomial 0x1021, start value
 * 0xFFFF, bits taken most-significant first and no final XOR. Both methods run the same loop; one
 * returns the CRC as an int, the other as two bytes.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.common.Log4JLogger;

import org.apache.log4j.Logger;

public class CRC16CCITT 
{
	static int polynomial = 0x1021;
	
	public static Integer calulate_CRC(char[] block_of_bytes) 
	{
		Logger serverLogger = Log4JLogger.getServerLogger();
		
		// An empty array skips the loop, so the result is 0xFFFF.
		int crc = 0xFFFF;

		for (char b : block_of_bytes) 
		{
			// Only the low 8 bits of each char are used, so 0x1234 counts as byte 0x34.
			b = (char) (b & 0xFF);
			serverLogger.trace("Byte: " + Integer.toHexString((int) b).toUpperCase());
			
			for (int i = 0; i < 8; i++) {
				// If the incoming bit differs from the CRC's top bit before the shift, the
				// polynomial is XORed in after it.
				boolean bit = ((b >> (7 - i) & 1) == 1);
				boolean c15 = ((crc >> 15 & 1) == 1);
				// Bits pushed above bit 15 stay in the int; only bit 15 is ever read, and the
				// final mask drops the rest.
				crc <<= 1;
				if (c15 ^ bit) 
				{
					crc ^= polynomial;
				}

			}
		}
		crc &= 0xffff;
		
		serverLogger.debug("CALCULATED CRC: " + Integer.toHexString(crc).toUpperCase());
		return crc;
	}
	
	public static byte[] calulate_CRC_2byteReturn(char[] block_of_bytes) 
	{
		Logger serverLogger = Log4JLogger.getServerLogger();
		
		int crc = 0xFFFF;

		for (char b : block_of_bytes) 
		{
			b = (char) (b & 0xFF);
			serverLogger.trace("Byte: " + Integer.toHexString((int) b).toUpperCase());
			
			for (int i = 0; i < 8; i++) {
				boolean bit = ((b >> (7 - i) & 1) == 1);
				boolean c15 = ((crc >> 15 & 1) == 1);
				crc <<= 1;
				if (c15 ^ bit) 
				{
					crc ^= polynomial;
				}

			}
		}
		crc &= 0xffff;
		
		serverLogger.debug("CALCULATED CRC: " + Integer.toHexString(crc).toUpperCase());
		
		byte returnBytes[] = new byte[2];
		// Low byte first: a CRC of 0x29B1 gives {0xB1, 0x29}.
		returnBytes[0] = (byte) (crc & 0xFF);
		returnBytes[1] = (byte) ((crc>>8) & 0xFF);
		return returnBytes;
	}

}
