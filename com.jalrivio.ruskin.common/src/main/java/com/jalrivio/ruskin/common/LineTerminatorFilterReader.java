package com.jalrivio.ruskin.common;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * LineTerminatorFilterReader is a filter for reading.  It removes
 * any line-break or space characters
 */
public class LineTerminatorFilterReader extends FilterReader {
	
	/**
	 * Create a new line-break filter reader
	 * @param in the Reader to wrap of which to filter out a line-terminator
	 */
	public LineTerminatorFilterReader(Reader in) {
		// call the stream that we get passed
		super(in);
	}
	
	/**
	 * Reads into an array of characters, dropping '\r', '\n' and ' '.
	 * Keeps reading until at least one other character was found or the stream ends.
	 */
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int nonTerminatingChars = 0;

		// Kept characters are packed from off onward, so the result sits in cbuf[off] to
		// cbuf[off+n-1].
		int charToStart = off;
		
		// keep reading until we get some valid characters
		while (nonTerminatingChars == 0) {

			// read whatever was passed in from our stream
			int charactersRead =in.read(cbuf, off, len);

			// end of stream reached
			if( charactersRead == -1)
				return charactersRead;
			
			int charsFound = 0;
			
			// loop through the buffer and put unchanged data at the start of the buffer and remove any breaks
			for (int charPos=off; charPos< charactersRead+off; charPos++) {
				// Only CR, LF and space are dropped; tabs and other whitespace are kept.
				if (cbuf[charPos] != '\r' && cbuf[charPos] != '\n' && cbuf[charPos] != ' ') {
					cbuf[charToStart + (charsFound++)] = cbuf[charPos];
				}
			}
			// If a whole chunk was dropped, the loop reads again rather than returning 0.
			nonTerminatingChars = charsFound;
		}
		return nonTerminatingChars;
	}


	@Override
	public int read() throws IOException {
		// just return the first non \r, \n or space value
		char [] charArray = new char [1];		
		// Goes through the filtering read, so for input "\r\n A" this returns 'A'.
		if(read(charArray,0,1) == -1 )
			return -1;
		return charArray[0];
	}
	
}
