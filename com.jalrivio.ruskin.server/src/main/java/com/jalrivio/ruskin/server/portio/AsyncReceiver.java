package com.jalrivio.ruskin.server.portio;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Asynchronous receiver The reason for having this is to decouple the
 * receivers. This thread is only responsible for receiving chars from the port
 * and put it in the front of a queue (TX/RX)
 */
public class AsyncReceiver extends Thread {
	/** The Loop receive delay string. */
	private static final long STRING_LOOP_DELAY = 50;
	private Logger debugLogger = Log4JLogger.getServerLogger();
	private Logger serialLogger = Log4JLogger.getSerialLogger();
	private InputStream in;
	private LinkedBlockingQueue<Character> receiveQueue;
	
	/** The last time we heard from. */
	protected Date lastheardfrom = new Date();
	
	/**
	 * These replies from the instrument are checked before the caller's pattern in each
	 * regular-expression read. An unknown-command or busy reply therefore ends the read even when
	 * the requested text is also present.
	 */
	static Pattern unknownInstrCommandPattern = Pattern.compile((String)Misc.INSTR_UNKNOWN_COMMAND_STRING.value);
	static Integer unknownLength = ((String) Misc.INSTR_UNKNOWN_COMMAND_STRING.value).length();
	static Pattern instrumentBusyPattern = Pattern.compile((String)Misc.INSTR_BUSY_STRING.value);
	static Integer busyLength = ((String) Misc.INSTR_BUSY_STRING.value).length();	
	static Pattern unknownMLMCommandPattern = Pattern.compile((String)Misc.MLM_UNKNOWN_COMMAND_STRING.value);
	
	/**
	 * Holds text received but not consumed by one read, to be used by the next read. A null value
	 * means nothing is carried over.
	 */
	String leftoverString;
	
	/**
	 * start() runs last so run() never sees in or receiveQueue unassigned.
	 */
	AsyncReceiver(InputStream in, String name)
			throws UnsupportedEncodingException {
		super(name);
		this.in = in;
		receiveQueue = new LinkedBlockingQueue<Character>();
		start();
	}

	/**
	 * Receive from the port matching a regular expression.
	 *
	 * @param regularExpression the regular expression
	 * @param timeout_ms the timeout ms
	 * @return the string
	 */
	public String readRegExp(String regularExpression, int timeout_ms) {
		// Create pattern object
		Pattern pattern = Pattern.compile(regularExpression);
		// Created the empty matcher
		Matcher matcher = null;
		// Returns group(1) of the first match, or "unknown command" or "Busy". Returns null on
		// timeout. A pattern without a capturing group makes group(1) throw: the error is logged,
		// nothing is consumed and null is returned.
		StringBuffer sb = new StringBuffer();
		StringBuffer foundString = new StringBuffer();
		ArrayList<Character> tempList = new ArrayList<Character>();
		boolean foundRegExp = false;
		long startTimeOfThisScript = System.currentTimeMillis();
		ArrayList<Character> receivedInThisOperation = null; 
		debugLogger.trace("\t\tRX: receiveRegExp: " + regularExpression.replaceAll("\n|\r", "?"));
		// Carried-over text goes first so a match can span two calls.
		if (leftoverString != null) {
			debugLogger.trace("Appending previous leftoverString| " + leftoverString.replaceAll("\n|\r", "?"));
			sb.append(leftoverString);
			String temp = sb.toString().replaceAll("\r","<CR>").replaceAll("\n","<LF>");
			debugLogger.trace("RX: " + temp);
		}
		while ((System.currentTimeMillis() - startTimeOfThisScript < timeout_ms) && !foundRegExp) {
			if (receiveQueue.size() > 0) {
				tempList.clear();
				receiveQueue.drainTo(tempList);
				char[] newChars = new char[tempList.size()];
				for (int i=0; i < tempList.size(); i++) {
					newChars[i] = tempList.get(i);
				}
				sb.append(newChars);
				String temp = sb.toString().replaceAll("\r","<CR>").replaceAll("\n","<LF>");
				debugLogger.trace("RX: " + temp);
			} 
			try { //Sleep just a wee bit each time
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
			// Check for unknown instrument command
			matcher = unknownInstrCommandPattern.matcher(sb);
			// Deleting up to the end of the marker keeps the next call from seeing the same reply
			// again.
			if (matcher.find()) { // UNKNOWN String from instrument
				foundRegExp = true;
				sb.delete(0, matcher.end());
				foundString.append("unknown command");
				break;
			}
			matcher = unknownMLMCommandPattern.matcher(sb);
			if (matcher.find()) { // UNKNOWN String from instrument
				foundRegExp = true;
				sb.delete(0, matcher.end());
				foundString.append("unknown command");
				break;
			}
			// Check for busy instrument
			matcher = instrumentBusyPattern.matcher(sb);
			if (matcher.find()) { // BUSY String from instrument
				foundRegExp = true;
				String temp = sb.toString().replaceAll("\r","<CR>").replaceAll("\n","<LF>");
				serialLogger.info("RX: " + temp);
				try {
					foundString.append("Busy");
					sb.delete(0, matcher.end());
					break;
				} catch (IndexOutOfBoundsException e) {
					debugLogger.error("\t\tRX: Coding fault: regexp pattern probably missing parentheses: " + instrumentBusyPattern);
				}
				break;
			}
			// Check for regex pattern
			matcher = pattern.matcher(sb);
			// Only text up to the end of the match is consumed. Anything after it stays in sb and
			// passes to the next call through leftoverString.
			if (matcher.find()) { // GOT THE STRING WE REQUESTED FROM THE SENSOR
				foundRegExp = true;
				String temp = sb.toString().replaceAll("\r","<CR>").replaceAll("\n","<LF>");
				serialLogger.info("RX: " + temp);
				debugLogger.trace("\t\tRX: pattern: " + regularExpression.replaceAll("\n|\r", "?") + " sb: " + sb.toString().replaceAll("\n|\r", "?") + " matcher: " + matcher.group().replaceAll("\n|\r", "?"));
				try { // matcher.group(1) means get the first parenthesis in the pattern
					foundString.append(matcher.group(1));
					sb.delete(0, matcher.end()); // Should not delete anything after the match!
				} catch (IndexOutOfBoundsException e) {
					debugLogger.error("\t\tRX: Coding fault: regexp pattern probably missing parentheses: " + regularExpression);
				}
			} else {
				foundRegExp = false;	
			}
		} // while Loop

		try { //Sleep just a wee bit  before leaving
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
		// Always set, possibly to "". On timeout the whole unmatched buffer carries over.
		leftoverString = sb.toString();
		long timeUsed = System.currentTimeMillis() - startTimeOfThisScript;
		boolean timedOutOnScript = (timeUsed >= timeout_ms);
		debugLogger.debug("\t\tRX: Time used:permitted = " + timeUsed + ":" + timeout_ms + (timedOutOnScript ? " TIMEOUT " : " OK"));
		if (receivedInThisOperation == null) {
			debugLogger.trace("\t\tRX: nothing left in queue");
			debugLogger.trace("\t\tRX: total characters read: " + sb.toString());
		}
		// A match whose group(1) is empty also leaves foundString empty, so it returns null just
		// like a timeout does.
		if (foundString.length() == 0 ) {
			String temp = sb.toString().replaceAll("\r","<CR>").replaceAll("\n","<LF>");
			serialLogger.info("RX: " + temp);
			return null;
		}
		debugLogger.trace("\t\tRX: foundString: " + foundString.toString());
		return foundString.toString();
	}	

	/**
	 * Receive from the port matching a regular expression.
	 *
	 * @param regularExpression the regular expression
	 * @param timeout_ms the timeout ms
	 * @return the string list found
	 */
	public String[] readRegExps(String regularExpression, int timeout_ms) {
		// Create pattern object
		Pattern pattern = Pattern.compile(regularExpression);
		// Created the empty matcher
		Matcher matcher = null;
		// The patterns are tested only after new characters arrive. Carried-over text alone does
		// not produce a match until more data comes in.
		StringBuffer sb = new StringBuffer();
		List<String> foundStrings = new ArrayList<String>();
		ArrayList<Character> tempList  = new ArrayList<Character>();
		boolean foundRegExp = false;
		long startTimeOfThisScript = System.currentTimeMillis();
		ArrayList<Character> receivedInThisReadOperation = null; 
		debugLogger.trace("\t\tRX: receiveRegExp: " + regularExpression.replaceAll("\n|\r", "?"));
		if (leftoverString != null) {
			debugLogger.trace("Appending previous leftoverString");
			sb.append(leftoverString);
		}
		while ((System.currentTimeMillis() - startTimeOfThisScript < timeout_ms) && !foundRegExp) {
			if (receiveQueue.size() > 0) {
				tempList.clear();
				receiveQueue.drainTo(tempList);
				char[] newChars = new char[tempList.size()];
				for (int i=0; i < tempList.size(); i++) {
					newChars[i] = tempList.get(i);
				}
				sb.append(newChars);
				// Check for unknown instrument command 
				matcher = unknownInstrCommandPattern.matcher(sb);
				// The marker is consumed and the read ends without adding an entry.
				if (matcher.find()) { // UNKNOWN String from instrument
					sb.delete(0, matcher.end());
					break;
				}
				// Check for busy instrument  
				matcher = instrumentBusyPattern.matcher(sb);
				if (matcher.find()) { // BUSY String from instrument
					foundRegExp = true;
					String temp = sb.toString().replaceAll("\r","<CR>").replaceAll("\n","<LF>");
					serialLogger.info("RX: " + temp);
					try {
						foundStrings.add("Busy");
						sb.delete(0, matcher.end());
						break;
					} catch (IndexOutOfBoundsException e) {
						debugLogger.error("\t\tRX: Coding fault: regexp pattern probably missing parentheses: " + instrumentBusyPattern);
						break;
					}
				}
				// Check for regex pattern
				matcher = pattern.matcher(sb);
				// Each match is consumed and the matcher rebuilt on the shortened buffer, so every
				// complete match already buffered is collected. With exactly "(.*)\r\n" the outer
				// loop never ends early, and lines are collected until timeout_ms.
				while (matcher.find()) { // GOT THE STRING WE REQUESTED FROM THE SENSOR
					String temp = sb.toString().replaceAll("\r","<CR>").replaceAll("\n","<LF>");
					serialLogger.info("RX: " + temp);
					if (!regularExpression.equals("(.*)\r\n")) {
					foundRegExp = true;
						// For this pattern, buffered lines before the first line equal to the
						// match are added first, each with CRLF put back.
						if (regularExpression.equals("(.*\r\n)")) {
							String[] bufferedLines = sb.toString().split("\r\n");
							Integer noCRLF = 0;
							// Check if we have CRLF at the end 
							if (!sb.toString().endsWith("\r\n")) {
								noCRLF = 1;
							}
							for (int i = 0; i< (bufferedLines.length - noCRLF); i++){
								if (bufferedLines[i].equals((matcher.group(1).replace("\r\n", "")))){
									break;
								}
								else {
									bufferedLines[i] = bufferedLines[i] + "\r\n";
									foundStrings.add(bufferedLines[i]);
								}
							}
						}	
					}
					try { // matcher.group(1) means get the first parenthesis in the pattern
						foundStrings.add(matcher.group(1));
						sb.delete(0, matcher.end());
						matcher = pattern.matcher(sb);
					} catch (IndexOutOfBoundsException e) {
						debugLogger.error("\t\tRX: Coding fault: regexp pattern probably missing parentheses: " + regularExpression);
					}
				}
			} else {
				// The loop sleeps only when the queue is empty.
				try { //Sleep just a wee bit each time
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
		} // while Loop		

		leftoverString = sb.toString();
		long timeUsed = System.currentTimeMillis() - startTimeOfThisScript;
		boolean timedOutOnScript = (timeUsed >= timeout_ms);
		debugLogger.debug("\t\tRX: Time used:permitted = " + timeUsed + ":" + timeout_ms + (timedOutOnScript ? " TIMEOUT " : " OK"));
		if (receivedInThisReadOperation == null) {
			debugLogger.trace("\t\tRX: nothing left in queue");
			debugLogger.trace("\t\tRX: total characters read: " + sb.toString());
		}
		// If found nothing return null
		if (foundStrings.size() == 0 ) {
			String temp = sb.toString().replaceAll("\r","<CR>").replaceAll("\n","<LF>");
			serialLogger.info("RX: " + temp);
			return null;
		}
		String[] stringArray = new String[foundStrings.size()];
		stringArray = foundStrings.toArray(stringArray);
		return stringArray;	
	}	
	
	/**
	 * Same as the three-argument form, with debug logging on.
	 */
	public char[] readFixedLengthCharArray(Integer byteRequested, int timeout_ms) {
		return readFixedLengthCharArray(byteRequested, timeout_ms, false);
	}

	/**
	 * Same as the three-argument form, with debug logging on.
	 */
	public String readFixedLength(Integer byteRequested, int timeout_ms) {
		return readFixedLength(byteRequested, timeout_ms, false);
	}

	/**
	 * Returns exactly byteRequested chars. Timeout is judged by elapsed time alone, so a read that
	 * completes at or after timeout_ms still returns null.
	 */
	public char[] readFixedLengthCharArray(Integer byteRequested, int timeout_ms, boolean isSuppressed) {
		// Grab the time received for RX timeout limit
		long startTimeOfThisScript = System.currentTimeMillis();
		int numberOfBytesReceived = 0;
		ArrayList<Character> chars = new ArrayList<Character>();
		char[] returnValue = new char[byteRequested];
		if (!isSuppressed) {
			debugLogger.debug("\t\tRX: readFixedLength");
		}
		try {
			if ((leftoverString != null) && (leftoverString.length() > 0)) { // We have leftovers from earlier
				// Strictly greater than the request. Carried-over text of exactly byteRequested
				// chars takes the else branch and is used up completely.
				if (leftoverString.length() > byteRequested) { // more than enough characters, but just get what we need this run
					for (int i = 0; i<returnValue.length; i++) {
						returnValue[i] = leftoverString.charAt(i);
					}
					leftoverString = leftoverString.substring(byteRequested); // Save leftover characters
					numberOfBytesReceived = byteRequested;
				} else { // not enough characters, add to end in a moment
					for (int i = 0; i < leftoverString.length(); i++) {
						returnValue[i] = leftoverString.charAt(i);	
						numberOfBytesReceived++;
					}
					leftoverString = null; // We used up all leftovers
				}
			}
			while ((System.currentTimeMillis() - startTimeOfThisScript < timeout_ms) && (numberOfBytesReceived < byteRequested)) {
				int queueSize = receiveQueue.size();
				if (queueSize > 0) {
					chars.clear();
					// The drain is capped at the shortfall, so extra characters stay queued for
					// the next read.
					int maxDrainElements = byteRequested - numberOfBytesReceived;
					receiveQueue.drainTo(chars, maxDrainElements);
					for (int i = 0; i < chars.size(); i ++) {
						returnValue[numberOfBytesReceived + i] = chars.get(i);
					}
					numberOfBytesReceived = numberOfBytesReceived + chars.size();
				} else { // sleep a little and check again
					Thread.sleep(15);
				}
			}
		} catch (InterruptedException e) {
		}
		// Unless the read completes in time, the chars received are put back ahead of any
		// carried-over text for the next read.
		boolean timedOutOnScript = (System.currentTimeMillis() - startTimeOfThisScript) >= timeout_ms;
		boolean incomplete = timedOutOnScript || numberOfBytesReceived < byteRequested;
		if (incomplete && numberOfBytesReceived > 0) {
			leftoverString = new String(returnValue, 0, numberOfBytesReceived) + (leftoverString != null ? leftoverString : "");
		} else if (incomplete) {
			leftoverString = null;
		}
		if (numberOfBytesReceived > 0) {
			serialLogger.info("RX: <" + numberOfBytesReceived + " bytes of data>");
		} else {
			serialLogger.info("RX: ");
        }
		if (incomplete) {
			returnValue = null;
		}
		return returnValue;
	}

	public String readFixedLength(Integer byteRequested, int timeout_ms, boolean isSuppressed) {
		// Grab the time received for RX timeout limit
		long startTimeOfThisScript = System.currentTimeMillis();
		StringBuffer sb = new StringBuffer();
		int numberOfBytesReceived = 0;
		boolean interrupted = false;
		ArrayList<Character> chars = new ArrayList<Character>();
		if (!isSuppressed) {
			debugLogger.debug("\t\tRX: readFixedLength");
		}
		try {
			if ((leftoverString != null) && (leftoverString.length() > 0)) { // We have leftovers from earlier
				if (leftoverString.length() > byteRequested) { // more than enough characters, but just get what we need this run
					sb.append(leftoverString.substring(0,byteRequested));
					leftoverString = leftoverString.substring(byteRequested); // Save leftover characters
					numberOfBytesReceived = sb.length();
				} else { // not enough characters AND the same amount, let's just copy all
					sb.append(leftoverString);
					leftoverString = null; // We used up all leftovers
					numberOfBytesReceived = sb.length();
				}
			}
			while ((System.currentTimeMillis() - startTimeOfThisScript < timeout_ms) && (numberOfBytesReceived < byteRequested)) {
				if (receiveQueue.size() > 0) {
					chars.clear();
					// The drain is capped so sb never exceeds byteRequested.
					int maxDrainElements = byteRequested - sb.length();
					receiveQueue.drainTo(chars, maxDrainElements);
					char[] newChars = new char[chars.size()];
					for (int i=0; i < chars.size(); i++) {
						newChars[i] = chars.get(i);
					}
					sb.append(newChars);
					// An unknown-command or busy reply ends the read early. The partial text is
					// returned unless time has run out.
					if (unknownInstrCommandPattern.matcher(sb).find()) {
						break;
					}
					if (instrumentBusyPattern.matcher(sb).find()) {
						break;
					}
					numberOfBytesReceived = numberOfBytesReceived + chars.size();
				} else { // sleep a little and check again
					Thread.sleep(10);
				}
			}
		} catch (InterruptedException e) {
			interrupted = true;
		}
		long timeUsed = System.currentTimeMillis() - startTimeOfThisScript;
		// An interrupted read counts as timed out, so its part is kept and null is returned.
		boolean timedOutOnScript = (timeUsed >= timeout_ms) || interrupted;
		if (!isSuppressed) {
			debugLogger.debug("\t\tRX: Time used:permitted = " + timeUsed + ":" + timeout_ms + (timedOutOnScript ? " TIMEOUT " : " OK"));
		}
		// On timeout the partial text is kept for the next read and null is returned.
		if (timedOutOnScript && sb.length() > 0) {
			if (!isSuppressed) {
				debugLogger.info("\t\tRX: Timed out: leftover data being stored: " + sb.toString());
			}
			leftoverString = sb.toString() + (leftoverString != null ? leftoverString : "");
		} else if (numberOfBytesReceived < byteRequested) {
			leftoverString = null;
		}

		if (sb.length() > 0) {
			// Each char is logged as at least two hex digits. For example "A\r" is logged as "41
			// 0D ". Char 6 is shown as <ACK>.
			if (sb.length() <= 100) {
				String toPrint = sb.toString();
				String hex = "";
				for (char c : toPrint.toCharArray()) {
					String s = Integer.toHexString(c).toUpperCase();
					if (s.length() < 2) {
						hex += '0';
					}
					hex += s;
					hex += ' ';
				}
				String temp = sb.toString().replaceAll("\r", "<CR>").replaceAll("\n", "<LF>").replaceAll(Character.toString((char) 6), "<ACK>");
				serialLogger.info("RX: " + temp + " [ " + hex + "]");
			} else {
				serialLogger.info("RX: <" + sb.length() + " bytes of data>");
			}
		}else {
			serialLogger.info("RX: ");
		}
			
		
		String returnVal;
		if (timedOutOnScript) {
			returnVal = null;
		} else {
			returnVal = sb.toString();
		}
		if (!isSuppressed) {
			debugLogger.debug("\t\tRX: Bytes received:requested = " + numberOfBytesReceived + ":" + byteRequested);
		}
		return returnVal;
	}


	/**
	 * Receive a string with a timeout.
	 * 
	 * @param timeout_ms Max time to wait for data
	 * @return the string received
	 */
	public String receiveString(long timeout_ms) {
		// Waits up to timeout_ms for the first char. After that it stops once STRING_LOOP_DELAY
		// (50 ms) passes with no new char, or once timeout_ms is reached. Text in leftoverString
		// is neither used nor cleared. Returns null on no data or on interrupt.
		Character c;
		StringBuffer sb = new StringBuffer();
		String tempString = null;
		try {
			debugLogger.debug("\t\tRX: receiveString");
			long startTimeOfThisScript = System.currentTimeMillis();
			if ((c = receiveQueue.poll(timeout_ms, TimeUnit.MILLISECONDS)) == null) {
				return null;
			} else {
				sb.append(c);
			}
			// Attempt to get the remainder of the string
			while ((System.currentTimeMillis() - startTimeOfThisScript < timeout_ms) && (c = receiveQueue.poll(STRING_LOOP_DELAY, TimeUnit.MILLISECONDS)) != null) {
				sb.append(c);
			}
			debugLogger.debug(String.format(Locale.ENGLISH, "\t\tRX: Took: %d of %dms", System.currentTimeMillis() - startTimeOfThisScript, timeout_ms));
			long timeUsed = System.currentTimeMillis() - startTimeOfThisScript;
			boolean timedOutOnScript = (timeUsed >= timeout_ms);
			debugLogger.debug("\t\tRX: Time used:permitted = " + timeUsed + ":" + timeout_ms + (timedOutOnScript ? " TIMEOUT " : " OK"));
			if (c == null) {
				debugLogger.debug("\t\tRX: nothing left in queue");
			}
		} catch (InterruptedException e) {
			debugLogger.error("\t\tRX: Interrupted!");
			return null;
		}
		tempString = sb.toString();
		debugLogger.debug("\t\tRX: " + tempString);
		return tempString;
	}

	/**
	 * Main Thread method
	 */
	@Override
	public void run() {
		Integer someChar;
		byte[] lineBuffer;
		int numberOfBytes;
		ArrayList<Character> chars = new ArrayList<Character>();
		// Each pass blocks for one byte, then takes whatever in.available() reports without
		// blocking.
		while (!Thread.interrupted()) { // not interrupted
			// in is null after close().
			if (in == null) {
				break;
			}
			try {
				if ((someChar = in.read()) != -1) {
					// Masking maps each byte to a char from 0 to 255, so byte 0xFF arrives as char
					// 255 and not as -1.
					chars.add((char)(someChar.intValue() & 0xFF));
					numberOfBytes = in.available();
					lineBuffer = new byte[numberOfBytes];
					numberOfBytes = in.read(lineBuffer);
					for (int i=0; i<numberOfBytes; i++) {
						chars.add((char)(lineBuffer[i] & 0xFF));
					}
					receiveQueue.addAll(chars);
					chars.clear();
					// Updated only when data arrives.
					lastheardfrom = new Date();
				}
				debugLogger.trace("receiverQueue size " + receiveQueue.size());
			} catch (IOException e) {
				debugLogger.error(String.format(Locale.ENGLISH, "\t\tRX: Receive error: %s", e.getMessage()));
				// After an I/O error nothing more is queued, so later reads only time out.
				break; // Unknown error, don't know why
			}
		}
		debugLogger.warn("\t\tRX: Receiver no longer running");
	}

	/**
	 * Attempts to close this port.
	 */
	public void close() {
		// join() waits for run() to return before the queue is cleared. This way no characters
		// land after the clear.
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
		}
		// Only the queue: unlike clear(), close keeps leftoverString.
		receiveQueue.clear();
		// Errors from close are ignored. Setting in to null makes a repeated close skip this step.
		if (in != null) {
			try {
				in.close();
			} catch (Throwable e) {
			}
			in = null;
		}
	}

	/**
	 * Clears the receiveQueue and drops leftoverString.
	 */
	public void clear() {
		receiveQueue.clear();
		leftoverString = null;
	}
}
