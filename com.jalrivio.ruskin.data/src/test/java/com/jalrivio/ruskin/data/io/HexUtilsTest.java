/*
 * Checks hex conversion of memory words: legacy words are six hex digits, and logger 2 words are
 * eight digits with the low byte first.
 */
package com.jalrivio.ruskin.data.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.logger2.L2HexUtilities;

import org.junit.jupiter.api.Test;

/**
 * Memory images as hex: three bytes a word for the legacy loggers, four little-endian bytes for
 * logger 2.
 */
class HexUtilsTest {

	@Test
	void legacyWordsAreSixDigits() throws Exception {
		assertEquals("0000FF", HexUtils.int2hexstring(255));
		// Only the low 24 bits are kept, so 0x1234567 drops its leading 1 and prints as 234567.
		assertEquals("234567", HexUtils.int2hexstring(0x1234567));
		int[] words = { 0x140101, 0xFFFFFF, 0 };
		assertEquals("140101FFFFFF000000", HexUtils.intarray2hexstring(words));
		assertArrayEquals(words, HexUtils.hexstring2intarray("140101FFFFFF000000"));
		// Five digits are not a whole number of six-digit words, so parsing throws
		// RBRFileException.
		assertThrows(RBRFileException.class, () -> HexUtils.hexstring2intarray("14010"));
	}

	@Test
	void logger2WordsAreEightDigitsLowByteFirst() {
		// 0x12345678 is written as bytes 78 56 34 12 and 1 as 01 00 00 00. For -1, all four bytes
		// are FF.
		assertEquals("7856341201000000", L2HexUtilities.intarray2hexstring(new int[] { 0x12345678, 1 }));
		assertEquals("FFFFFFFF", L2HexUtilities.intarray2hexstring(new int[] { -1 }));
	}
}
