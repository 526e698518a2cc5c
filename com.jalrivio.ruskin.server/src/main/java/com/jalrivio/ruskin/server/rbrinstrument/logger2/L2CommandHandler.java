/*
 * Drives a line-based command protocol over an IPortIO link. Each public method builds a command
 * string. Methods that expect a reply mostly pass it to sendAndReceiveRegExpRBR, which sends it
 * with a trailing CR and reads a reply line matching a regular expression. parseForErrors turns
 * "Eggcc" error replies into typed exceptions, and for commands other than FETCH, unrelated
 * streamed lines are moved into rawStreamingBuffer until a line naming the command arrives. Every
 * port access locks on portIO, and the public methods also lock on the handler itself. The failed
 * flag is shared state: a null or error reply sets it, and the next call through sendCommand or
 * sendAndReceiveRegExpRBR purges the receiver first.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.common.ICommandHandler;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.LoggerCommands.Command;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.LoggerCommands.Key;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommConfigurationException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommMemoryException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommParameterException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommSystemException;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Implements {@link ICommandHandler} for RBR Loggers 2
 */
public class L2CommandHandler implements ICommandHandler {
	/**
	 * Default reply timeout in milliseconds; readBinaryFEReturnedLength uses four times this, 2000
	 * ms.
	 */
	protected static final Integer TIMEOUT_GENERAL	= 500;		//0.5sec
	/**
	 * Not final, so a change at run time applies to every instance.
	 */
	protected static Integer TIMEMOUT_FETCH			= 5000;		// 5sec
	private Logger debugLogger = Log4JLogger.getServerLogger();

	/** Acknowledgement character */
	public static final Character ACK_OK	= 0x06;
	/** Negative acknowledgement character */
	public static final Character NACK		= 0x15;
	/** Carriage return character */
	public static final Character CR		= (char)0x0D;
	/** Linefeed character */
	public static final Character LF		= (char)0x0A;

	// Prompt text that is stripped from responses.
	private String PROMPTTEXT = "Ready: ";

	// Text that will be used to verify response of each command.
	protected String generalReceiveExpression = "(.*)\r\n";

	// Streamed data lines received ahead of a command's response are stored here.
	protected FixedLengthFIFO<String> rawStreamingBuffer;

	/**
	 * Set by parseForErrors on a null or error reply. sendCommand and sendAndReceiveRegExpRBR
	 * purge the receiver and clear it before their next transmission, so leftover bytes from the
	 * failed exchange are not read as the next reply.
	 */
	private Boolean failed	= false;

	/**
	 * Every read and write in this class locks on this object, so it doubles as the port lock.
	 */
	protected IPortIO portIO;

	public L2CommandHandler(IPortIO portIO) {
		this.portIO = portIO;
		// Holds up to 3600 streamed lines that arrived while a command reply was awaited.
		rawStreamingBuffer = new FixedLengthFIFO<String>(3600);
	}

	/**
	 * Sends one command and returns its checked reply, retrying only on InstrCommCommandException;
	 * other typed exceptions propagate at once. maxAttempts bounds the loop here and is also
	 * passed to portIO as its own attempt count. With maxAttempts 2 and a first reply "E0101 ...",
	 * failed is set, the next pass purges and resends, and a second command error is rethrown. If
	 * the loop never runs or stripping times out, the result is null and
	 * InstrCommNullReturnException is thrown.
	 */
	public String sendAndReceiveRegExpRBR(String commandString, Command command, Integer timeoutMS, String receiveRegExp, Integer maxAttempts) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {

		String retVal = null;

			Integer attempts = 0;
			// Holding the port lock across send, error check and stream stripping keeps another
			// thread from taking lines of this exchange. Java monitors are reentrant, so nested
			// calls that lock portIO again do not block this thread.
			synchronized (this.portIO) {
				while (attempts < maxAttempts) {
					// A previous exchange failed; purging discards the rest of that reply before
					// resending.
					if (this.failed) {
						this.debugLogger.info("Purging RX");
						this.portIO.purgeReceiver();
						this.failed = false;
					}

					try {
						retVal = this.portIO.sendAndReceiveRegExp(commandString + CR, timeoutMS, receiveRegExp, maxAttempts);
						// Throws on a null reply or an "Eggcc" error line; only the command-error
						// group is caught below, so a null reply ends the call without a retry.
						this.parseForErrors(commandString, retVal);
						// FETCH replies are returned untouched, without scanning for the command
						// name.
						if (!command.equals(Command.FETCH)) {
							retVal = this.stripOffStreamDataFromResponse(retVal, command, timeoutMS);
						}
						break;
					} catch (InstrCommCommandException e) {
						// Command errors with code 9 or 5 are rethrown without a retry. Other
						// command errors are retried until attempts reach maxAttempts.
						if(e.getExceptionCode() == 9 ||  e.getExceptionCode() == 5){
							throw e;
						}

						if (++attempts >= maxAttempts) {
							throw e;
						}
					}
				}
			}

		if (retVal != null) {
			return retVal;
		} else {
			throw new InstrCommNullReturnException("Command " + commandString + ": null return");
		}
	}



	/**
	 * Reads the next line matching the pattern without sending anything. A null read becomes
	 * InstrCommNullReturnException, and an error line is raised through parseForErrors, which also
	 * sets failed.
	 */
	private String receiveRegExp(String receiveRegExp, Integer timeoutMS) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException {
		String retVal = null;

			synchronized (this.portIO) {
				retVal = this.portIO.readRegExp(receiveRegExp, timeoutMS);

				if (retVal == null) {
					throw new InstrCommNullReturnException(" null return");
				} else {
					this.parseForErrors("*receiveRegExp*", retVal);
				}
			}

		return retVal;
	}



	/**
	 * Raw read with no error parsing and no effect on the failed flag; whatever portIO returns,
	 * null included, is passed back.
	 */
	private String receiveFixedLength(Integer charsToRead, Integer timeoutMS, Boolean returnNullIfBufferEmpty) {
		String retval = null;
		synchronized (this.portIO) {
			retval = this.portIO.readFixedLength(charsToRead, timeoutMS, returnNullIfBufferEmpty);
		}
		return retval;
	}

	private char[] receiveFixedLengthCharArray(Integer charsToRead, Integer timeoutMS, Boolean returnNullIfBufferEmpty) {
		char[] retval = (char[]) null;
		synchronized (this.portIO) {
			retval = this.portIO.readFixedLengthCharArray(charsToRead, timeoutMS, returnNullIfBufferEmpty);
		}
		return retval;
	}

	/**
	 * Transmits the text plus CR and returns without reading, so any reply stays in the receiver
	 * for a later read.
	 */
	private void sendCommand(String commandString) {
		synchronized (this.portIO) {
			if (this.failed) {
				this.debugLogger.info("Purging RX");
				this.portIO.purgeReceiver();
				this.failed = false;
			}

			this.portIO.transmit(commandString + CR);
		}
	}

	/**
	 * Sends "<ENABLE> <keyValue>" with two attempts and the default timeout. ENABLE is also the
	 * name stream stripping waits for.
	 */
	public synchronized String sendSpecialEnable(Integer keyValue, String receiveExpression) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		String returnedKeyValue = null;

		this.debugLogger.info(LoggerCommands.Command.ENABLE.toString() + " " + keyValue.toString());
		returnedKeyValue = this.sendAndReceiveRegExpRBR(LoggerCommands.Command.ENABLE.toString() + " " + keyValue.toString(), LoggerCommands.Command.ENABLE, TIMEOUT_GENERAL, receiveExpression, 2);

		return returnedKeyValue;
	}


	/**
	 * Joins key and command name with no space between them, unlike the other overloads.
	 */
	public synchronized String readValueFromLogger(String key, LoggerCommands.Command command,String receiveExpression) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		String returnedKeyValue = null;
		this.debugLogger.info(key + command.toString());
		returnedKeyValue = this.sendAndReceiveRegExpRBR(key + command.toString(), command, TIMEOUT_GENERAL, receiveExpression, 2);
		return returnedKeyValue;

	}

	/**
	 * Sends the bare command name with a caller-chosen timeout and two attempts.
	 */
	public synchronized String readValueFromLogger(LoggerCommands.Command command,String receiveExpression, Integer timeutMS) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		String returnedKeyValue = null;
		this.debugLogger.info(command.toString());
		returnedKeyValue = this.sendAndReceiveRegExpRBR(command.toString(), command, timeutMS, receiveExpression, 2);
		return returnedKeyValue;

	}

	/**
	 * This overload and the next two join their parts with single spaces and use the default
	 * timeout and two attempts. The result is the reply left after stream stripping.
	 */
	public synchronized String readValueFromLogger(LoggerCommands.Command command,Key key, String receiveExpression) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		String returnedKeyValue = null;
		this.debugLogger.info(command.toString() + " " + key.toString());
		returnedKeyValue = this.sendAndReceiveRegExpRBR(command.toString() + " " + key.toString(), command, TIMEOUT_GENERAL, receiveExpression, 2 );
		return returnedKeyValue;
	}

	public synchronized String readValueFromLogger(LoggerCommands.Command command,Integer index, String receiveExpression) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		String returnedKeyValue = null;
		this.debugLogger.info(command.toString() + " " + index.toString());
		returnedKeyValue = this.sendAndReceiveRegExpRBR(command.toString() + " " + index.toString(), command, TIMEOUT_GENERAL, receiveExpression, 2 );
		return returnedKeyValue;
	}

	public synchronized String readValueFromLogger(LoggerCommands.Command command,Integer index, Key key, String receiveExpression) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		String returnedKeyValue = null;
		this.debugLogger.info(command.toString() + " " + index.toString() + " " + key.toString());
		returnedKeyValue = this.sendAndReceiveRegExpRBR(command.toString() + " " + index.toString() + " " + key.toString(), command, TIMEOUT_GENERAL, receiveExpression, 2 );
		return returnedKeyValue;
	}


	// Try to read string from the last command's reply buffer.
	// May be needed when receive few lines after the end of command.
	public synchronized String readValueFromRXBuffer(String receiveExpression) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		// Sends nothing; reads whatever arrives next within the default 500 ms.
		return this.receiveRegExp(receiveExpression, TIMEOUT_GENERAL);
	}

	// Try to read string from the last command's reply buffer.
	// May be needed when receive few lines after the end of command.
	public synchronized String readValueFromRXBuffer(String receiveExpression, Integer timeoutMS) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException {
		return this.receiveRegExp(receiveExpression, timeoutMS);
	}

	public synchronized String readFixedLengthFromRXBuffer(Integer charsToRead, Integer timeoutMS, Boolean returnNullIfBufferEmpty) {
		return this.receiveFixedLength(charsToRead, timeoutMS, returnNullIfBufferEmpty);
	}

	public synchronized char[] readFixedLengthCharArrayFromRXBuffer(Integer charsToRead, Integer timeoutMS, Boolean returnNullIfBufferEmpty) {
		return this.receiveFixedLengthCharArray(charsToRead, timeoutMS, returnNullIfBufferEmpty);
	}

	/**
	 * Sends "<READ> data <address> <page> <length>", so page comes before length in the text
	 * although length is the second argument. Stripping stops at a line containing DATA, not READ.
	 */
	public synchronized String readBinaryDataReturnedLength(Integer address, Integer length, Integer page, String receiveExpression, Integer timeout) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		return this.sendAndReceiveRegExpRBR(LoggerCommands.Command.READ.toString() + " " + "data" + " " + address.toString() + " " + page.toString() + " " + length.toString(), LoggerCommands.Command.DATA, timeout, receiveExpression, 2);
	}

	// Reads the binary value of a sensor channel element and returns the reply.
	public synchronized String readBinaryFEReturnedLength(Integer IOStreamId, Integer FENumber, String receiveExpression) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		String readBinaryFEString = "";	//	binary file output.
		// Stripping for this read stops at a line containing the SENSORCHANNEL name rather than
		// READ.
		String commandText = LoggerCommands.Command.READ.toString() + " " + "s" + " " + IOStreamId.toString() + " " + FENumber.toString();
		this.debugLogger.info(commandText);
		readBinaryFEString = this.sendAndReceiveRegExpRBR(commandText, LoggerCommands.Command.SENSORCHANNEL, TIMEOUT_GENERAL*4, receiveExpression, 1);	// longer timeout, single attempt

		return readBinaryFEString;
	}

	/**
	 * Without verification the text is sent, no reply is read, and true is returned. With
	 * verification, the text after the first " = " in the reply must equal value exactly, case
	 * included. A sent value "12" checks against "12", but "12.0" or "12 s" gives false.
	 */
	public synchronized Boolean writeSingleValueToLogger(Command command, Key key, String value, Boolean requestVerification) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		this.debugLogger.info(command.toString() + " " + key.toString() + " = " + value);

		String returnedKeyValue 		= null
		,commandText				= command.toString() + " " + key.toString() + " = " + value;

		if(!requestVerification) {	// it is like there is no reply, so send and return true.
			this.sendCommand(commandText);
			return true;
		} else {	// timeout=TIMEOUT_GENERAL
			returnedKeyValue = this.sendAndReceiveRegExpRBR(commandText, command, TIMEOUT_GENERAL, this.generalReceiveExpression, 2);
			if(this.parseValueFromResponse(commandText, returnedKeyValue).equals(value)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Same as the keyed overload but compared case-insensitively, so a reply of "ON" verifies a
	 * sent "on".
	 */
	public synchronized Boolean writeSingleValueToLogger(Command command, String value, Boolean requestVerification) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		this.debugLogger.info(command.toString() + " = " + value);
		String	returnedKeyValue = null,
				commandText = command.toString() + " = " + value;

		if(!requestVerification) {	// it is like there is no reply, so send and return true.
			this.sendCommand(commandText);
			return true;
		} else { // timeout=TIMEOUT_GENERAL
			returnedKeyValue = this.sendAndReceiveRegExpRBR(commandText, command, TIMEOUT_GENERAL, this.generalReceiveExpression, 2);

			if((this.parseValueFromResponse(commandText, returnedKeyValue)).toLowerCase().equals(value.toString().toLowerCase())) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns the raw reply line instead of a comparison, or null when verification is off, since
	 * no reply is read then.
	 */
	public synchronized String writeSingleValueToLoggerWhileLogging(Command command, String value, Boolean requestVerification) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		this.debugLogger.info(command.toString() + " = " + value);
		String	returnedKeyValue = null,
				commandText		 = command.toString() + " = " + value;

		if(!requestVerification) {	// it is like there is no reply, so send and return null.
			this.sendCommand(commandText);
		} else { // timeout=TIMEOUT_GENERAL
			returnedKeyValue = this.sendAndReceiveRegExpRBR(commandText, command, TIMEOUT_GENERAL, this.generalReceiveExpression, 2);
		}
		return returnedKeyValue;
	}

	/**
	 * Sends "<LOCK> = OFF <PIN>" and returns the raw reply when verifying, otherwise null.
	 */
	public synchronized String unlockCommands(Long PIN, Boolean requestVerification) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		String returnedKeyValue	= null,
			   commandText		= LoggerCommands.Command.LOCK.toString()+ " = OFF " + PIN.toString();

		// the PIN is not written to the log
		this.debugLogger.info(LoggerCommands.Command.LOCK.toString() + " = OFF ****");

		if(!requestVerification) {	// it is like there is no reply, so send and return null.
			this.sendCommand(commandText);
		} else {
			returnedKeyValue = this.sendAndReceiveRegExpRBR(commandText, LoggerCommands.Command.LOCK, TIMEOUT_GENERAL, this.generalReceiveExpression, 2);
		}
		return returnedKeyValue;
	}

	/**
	 * Counterpart of unlockCommands that needs no PIN, with the same null-or-raw-reply result.
	 */
	public synchronized String lockCommands(Boolean requestVerification) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		String returnedKeyValue = null,
			   commandText		= LoggerCommands.Command.LOCK.toString() + " = ON";
		this.debugLogger.info(commandText);

		if(!requestVerification) {	// it is like there is no reply, so send and return null.
			this.sendCommand(commandText);
		} else {
			returnedKeyValue = this.sendAndReceiveRegExpRBR(commandText, LoggerCommands.Command.LOCK, TIMEOUT_GENERAL, this.generalReceiveExpression, 2);
		}
		return returnedKeyValue;
	}

	/**
	 * Sends ABORT and waits, using the caller's timeout, for a line matching "operation ...";
	 * OPERATION is the name stream stripping waits for. The reply is cut to start at that word
	 * only for logging. True is returned whenever no exception escapes.
	 */
	public synchronized Boolean abortCommand(Integer timeout) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		String returnedKeyValue	= null;
			String commandText		= LoggerCommands.Command.ABORT.toString();
			this.debugLogger.error(commandText);
			String expectedResponse = "(operation .*)\r\n";

			returnedKeyValue = this.sendAndReceiveRegExpRBR(commandText, LoggerCommands.Command.OPERATION, timeout, expectedResponse , 2);
			// If the reply lacks the lowercase word, indexOf gives -1 and substring throws
			// StringIndexOutOfBoundsException.
			returnedKeyValue = returnedKeyValue.substring(returnedKeyValue.indexOf(LoggerCommands.Command.OPERATION.toString().toLowerCase()));
			this.debugLogger.error("    RESPONSE: " + returnedKeyValue);
		return true;

	}
	/**
	 * Sends "<cmd> <state>". When verifying, it compares state case-insensitively with the words
	 * parseStateFromResponse extracts; a null extraction compares as false.
	 */
	public synchronized Boolean writeSingleStateToLogger(Command command, String state, Boolean requestVerification ) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		this.debugLogger.info(command.toString() + " " + state);
		String returnedKeyValue = null,
				commandText = command.toString() + " " + state;

		if(!requestVerification) {
			this.sendCommand(commandText);
			return true;
		} else {	// timeout=TIMEOUT_GENERAL

			returnedKeyValue = this.sendAndReceiveRegExpRBR(commandText, command, TIMEOUT_GENERAL, this.generalReceiveExpression, 2);

			if(state.toString().equalsIgnoreCase(this.parseStateFromResponse(commandText, returnedKeyValue))) {
				return true;
			} else {
				return false;
			}
		}
	}

	// Sends a raw command text without waiting for a reply.
	public synchronized Boolean writeSingleValueToLogger(String commandText) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException {

		this.debugLogger.info(commandText);
		this.sendCommand(commandText);
		return true;

	}

	/**
	 * Builds "<cmd> <index> k1 = v1, k2 = v2" from the map, with HashMap iteration deciding the
	 * key order sent. For CALIBRATION only the DATETIME entry is checked; for other commands every
	 * sent key must come back with a matching value.
	 */
	public synchronized Boolean writeMulipleValuesToLogger(Command command, Integer index,HashMap<String, String> valuesMap,Boolean requestVerification ) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		String	commandText = command.toString()
		,returnedKeyValue = null;

		commandText += " " + index.toString();
		for(String key : valuesMap.keySet()) {
			commandText += " " + key + " = " + valuesMap.get(key) + ",";
		}
		// Drops the trailing comma of the last pair. With an empty map it removes the last
		// character of the index instead, so the map is expected to hold at least one entry.
		commandText = commandText.substring(0,commandText.length()-1);
		this.debugLogger.info(commandText);

		if(!requestVerification) {	// it is like there is no reply, so send and return true.
			this.sendCommand(commandText);
			return true;
		} else {
			returnedKeyValue = this.sendAndReceiveRegExpRBR(commandText, command, TIMEOUT_GENERAL, this.generalReceiveExpression, 2);

			// Reply keys keep their case from the reply, so the lookups below lowercase the sent
			// key. A sent key absent from the reply yields null and a NullPointerException at the
			// comparison.
			HashMap<String, String>	returnedKeyValueMap = this.parseKeyValuesFromResponse(commandText, returnedKeyValue);

			if(!command.equals(Command.CALIBRATION)) {
				for(String key : valuesMap.keySet()) {
					String
					tmpReturned = returnedKeyValueMap.get(key.toLowerCase()),
					tmpSent = valuesMap.get(key);
					// A mismatch gets a second chance with the returned value cut at its first
					// space, so a reply "12 s" matches a sent "12". A mismatch on the NAME key is
					// ignored.
					if(tmpReturned.equals(tmpSent)) {
					} else {
						if(tmpReturned.contains(" ")) {
							tmpReturned = tmpReturned.substring(0, tmpReturned.indexOf(" "));
						}
						if(tmpReturned.equals(tmpSent)) {
						} else {
							if(key.equals(Key.NAME.toString())) {
							} else {
								return false;
							}
						}
					}
				}
				return true;
			} else {
				// Only DATETIME is compared, exactly and case-sensitively; no other calibration
				// value is checked.
				String
				tmpReturned = returnedKeyValueMap.get(Key.DATETIME.toString().toLowerCase()),
				tmpSent = valuesMap.get(Key.DATETIME.toString());
				if(tmpReturned.equals(tmpSent)) {
					return true;
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * Same text without an index and the same tolerances, except that both sides are lowercased
	 * before comparing and there is no CALIBRATION case.
	 */
	public synchronized Boolean writeMulipleValuesToLogger(Command command, HashMap<String, String> valuesMap, Boolean requestVerification) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		String	commandText = command.toString(),
				returnedKeyValue = null;

		for(String key : valuesMap.keySet()) {
			commandText = commandText + " " + key + " = " + valuesMap.get(key)+ ",";
		}
		// With an empty map this trim removes the last character of the command name.
		commandText = commandText.substring(0,commandText.length()-1);
		this.debugLogger.info(commandText);
		if(!requestVerification) {	// it is like there is no reply, so send and return true.
			this.sendCommand(commandText);
			return true;
		} else {
			returnedKeyValue = this.sendAndReceiveRegExpRBR(commandText, command, TIMEOUT_GENERAL, this.generalReceiveExpression, 2);

			HashMap<String, String>	returnedKeyValueMap = this.parseKeyValuesFromResponse(commandText, returnedKeyValue);
			for(String key : valuesMap.keySet()) {
				String
				tmpReturned = returnedKeyValueMap.get(key.toLowerCase()).toLowerCase(),
				tmpSent = valuesMap.get(key).toLowerCase();
				if(tmpReturned.equals(tmpSent)) {
				} else {
					if(tmpReturned.contains(" ")) {
						tmpReturned = tmpReturned.substring(0, tmpReturned.indexOf(" "));
					}
					if(tmpReturned.equals(tmpSent)) {
					} else {
						if(key.equals(Key.NAME.toString())) {
						} else {
							return false;
						}
					}
				}
			}
			return true;
		}
	}

	/**
	 * Sends the header "<WRITE> s <IOStreamId> <FENumber> <n>", where n is two less than the array
	 * length (10 chars announce 8). It then sends the raw chars with no CR and reads one reply
	 * line with the default timeout.
	 */
	public synchronized String writeBinaryFEValue(Integer IOStreamId, Integer FENumber, char[] binaryValues, String receiveExpression, Boolean requestVerification) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		String	writeBinaryFEString = "",
				commandText = LoggerCommands.Command.WRITE.toString() + " " + "s" + " " + IOStreamId.toString() + " " + FENumber.toString() + " " + Integer.toString(binaryValues.length - 2);
		this.debugLogger.info(commandText);

		this.sendCommand(commandText);

		// The handler's monitor is held across header, data and read, so other synchronized
		// handler methods cannot interleave. The port lock is taken separately for each step.
		synchronized (this.portIO) {
			this.portIO.transmit(binaryValues);
		}

		writeBinaryFEString = this.receiveRegExp(receiveExpression, TIMEOUT_GENERAL);

		return writeBinaryFEString;

	}

	/**
	 * When verifying, stripping waits for the permitted command's name, not PERMIT, and the text
	 * after " = " is returned. Otherwise the lowercased command name is returned without reading.
	 */
	public synchronized String permitCommand(LoggerCommands.Command command, Boolean requestVerification) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		this.debugLogger.info(LoggerCommands.Command.PERMIT.toString()+ " " + command.toString());

		String returnedKeyValue = null
					,commandText = LoggerCommands.Command.PERMIT.toString() + " " + command.toString();

		if(!requestVerification) {	// it is like there is no reply, so send and return the permitted command.
			this.sendCommand(commandText);
			return command.toString().toLowerCase();
		} else {	// timeout=TIMEOUT_GENERAL
			returnedKeyValue 	= this.sendAndReceiveRegExpRBR(commandText, command, TIMEOUT_GENERAL, this.generalReceiveExpression, 2);
			return this.parseValueFromResponse(commandText, returnedKeyValue);
		}
	}

	/**
	 * String form of permitCommand; here stream stripping waits for a line containing PERMIT.
	 */
	public synchronized String permitCommand(String command, Boolean requestVerification) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
		this.debugLogger.info(LoggerCommands.Command.PERMIT.toString() + " " + command);

		String returnedKeyValue = null
					, commandText = LoggerCommands.Command.PERMIT.toString() + " " + command;

		if(!requestVerification) {	// it is like there is no reply, so send and return the permitted command.
			this.sendCommand(commandText);
			return command.toString().toLowerCase();
		} else {	// timeout=TIMEOUT_GENERAL
			returnedKeyValue = this.sendAndReceiveRegExpRBR(commandText, LoggerCommands.Command.PERMIT, TIMEOUT_GENERAL, this.generalReceiveExpression, 2);
			return this.parseValueFromResponse(commandText, returnedKeyValue);
		}
	}

	/**
	 * Discards pending received data and logs at error level. It does not touch the failed flag;
	 * parseForErrors sets it after calling this.
	 */
	public synchronized void purgeRX() {
		this.debugLogger.error("Purging RX");

			synchronized (this.portIO) {
				this.portIO.purgeReceiver();
			}
	}

	/**
	 * Splits on ", " into pairs, then each pair on " = ", keeping as key only the last word before
	 * " = ". For "cmd 3 a = 1, b = 2 s" the map is {a=1, b=2 s}. A later duplicate key overwrites
	 * an earlier one, and a pair without " = " makes index [1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public HashMap<String, String> parseKeyValuesFromResponse(String command, String response) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException {
		this.debugLogger.info("    RESPONSE: " + response);
		HashMap<String, String> returnedValues = new HashMap<String, String>();

		String[] keyValueStringsArray	= response.split(", ");

		for(int i = 0; i<keyValueStringsArray.length; i++){
			String tmpStringsArray[]	= keyValueStringsArray[i].split(" = ");
			// keep only the last word before " = " as the key
			if(tmpStringsArray[0].contains(" ")) {
				String tmpStringsArray2[] = tmpStringsArray[0].split(" ");
				tmpStringsArray = new String[]{tmpStringsArray2[tmpStringsArray2.length-1], tmpStringsArray[1]};
			}
			returnedValues.put(tmpStringsArray[0], tmpStringsArray[1]);
		}
		return returnedValues;
	}

	/**
	 * Returns the text between the first and second " = ", or to the end of the line when there is
	 * only one. A response without " = " makes index [1] throw ArrayIndexOutOfBoundsException.
	 */
	public String parseValueFromResponse(String command, String response) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException {
		this.debugLogger.info("    RESPONSE: " + response);

		String	tmpSubstring		= null;

		// the value is the text after the first " = "
		tmpSubstring = response.split(" = ")[1];

		return tmpSubstring;
	}

	/**
	 * Takes the text from the first Command name found (in enum order) up to the earliest Key
	 * name, then drops the first word. For example, "<cmd> on <key> = 1" gives "on". Returns null
	 * if no command name is found or nothing follows the command word.
	 */
	public String parseStateFromResponse(String command, String response) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException {
		this.debugLogger.info("    RESPONSE: " + response);

		String[]	returnValArray;

		Integer commandStartIndex = null,
				endOfLineIndex = response.length();

		// find the index of the command
		for(Command tmpCommand : Command.values()) {
			if(response.contains(tmpCommand.toString())) {
				commandStartIndex = response.indexOf(tmpCommand.toString());
				break;
			} else {
				continue;
			}
		}
		// find the index of the first key
		for(Key tmpKey : Key.values()) {
			if(response.contains(tmpKey.toString())) {
				if((response.indexOf(tmpKey.toString())) < endOfLineIndex) {
					endOfLineIndex = response.indexOf(tmpKey.toString());
				}
			} else {
				continue;
			}
		}

		if(commandStartIndex == null) {
			return null;
		}
		returnValArray	= response.substring(commandStartIndex,endOfLineIndex).split(" ");

		String returnVal		= null;

		// Starts at 1 to drop the command word. For "<cmd> on <key> = 1" the substring "<cmd> on "
		// splits to ["<cmd>", "on"], because split drops the trailing empty part, giving "on".
		for(int i=1; i < returnValArray.length; i++) {

			if(returnVal == null) {
				returnVal = returnValArray[i];
			} else {
				returnVal = returnVal + " " + returnValArray[i];
			}
		}

		return returnVal;
	}

	/**
	 * Ordinary lines pass without effect. A null reply, or an "Eggcc" code in the first or second
	 * word, throws a typed exception and sets failed. The code is E plus four digits: the first
	 * two give the group and the last two the code, so "E0305 text" gives group 3, code 5, an
	 * InstrCommMemoryException.
	 */
	public void parseForErrors(String command, String response) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException {
		// Purges at once and also sets failed, so the next transmission purges again.
		if(response == null) {
			this.debugLogger.error("NULL RETURN");
			this.purgeRX();
			this.failed = true;
			throw new InstrCommNullReturnException(" null return");
		}
		Integer errorGroup			= null,
				errorCode 			= null;
		String errorDescription	= null;

		// Loggers can return errors in two forms:
		// 1. "Eggcc Description"
		// 2. "<command> Eggcc Description"
		// For case 2 we must remove the "<command>" text and continue

		String[] DescriptionInTheLine = response.split(" ",2);

		// Form 1 needs a space after the code, so a bare "E0102" line with no description is not
		// treated as an error.
		if(DescriptionInTheLine.length == 2 && DescriptionInTheLine[0].matches("E\\d{4}")) {
			// we've got case 1
			errorGroup = Integer.parseInt(DescriptionInTheLine[0].substring(1,3));
			errorCode  = Integer.parseInt(DescriptionInTheLine[0].substring(3,5));
			errorDescription	= DescriptionInTheLine[1];
		} else {
			// we've got case 2
			// need to remove the <command> which came in front of message
			if(DescriptionInTheLine.length == 2) { // whitespace separator was found
				// Drops the first word and tests the second, so "<cmd> E0102 Bad value" gives
				// group 1, code 2, description "Bad value". A code in the third word or later is
				// not seen.
				DescriptionInTheLine = DescriptionInTheLine[1].split(" ",2);
			}
			if(DescriptionInTheLine.length == 2 && DescriptionInTheLine[0].matches("E\\d{4}")) {
				errorGroup = Integer.parseInt(DescriptionInTheLine[0].substring(1,3));
				errorCode  = Integer.parseInt(DescriptionInTheLine[0].substring(3,5));
				errorDescription	= DescriptionInTheLine[1];
			}
		}

		if(errorGroup != null && errorDescription != null) {
			this.debugLogger.error("    RESPONSE: " + response);
			String	returnedExceptionText	= "Attempted: " + command + "\nError: " + errorDescription;
			// Set before throwing so that the next transmission purges the rest of the error
			// reply.
			this.failed = true;
			// Groups 2 and 4 both become InstrCommParameterException, and groups above 5 become
			// InstrCommSystemException. The two-digit code travels in each exception; for command
			// errors it is read by the retry check in sendAndReceiveRegExpRBR.
			switch(errorGroup) {
				case 0:	throw new InstrCommSystemException(errorCode, returnedExceptionText);
				case 1:	throw new InstrCommCommandException(errorCode, returnedExceptionText);
				case 2:	throw new InstrCommParameterException(errorCode, returnedExceptionText);
				case 3:	throw new InstrCommMemoryException(errorCode, returnedExceptionText);
				case 4:	throw new InstrCommParameterException(errorCode, returnedExceptionText);
				case 5:	throw new InstrCommConfigurationException(errorCode, returnedExceptionText);
				default:	throw new InstrCommSystemException(errorCode, returnedExceptionText);
			}
		}
	}

	// Moves streamed data lines into rawStreamingBuffer until the reply to the command arrives.
	private String stripOffStreamDataFromResponse(String response, LoggerCommands.Command command, Integer timeoutMS) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {

			// Start time of the first empty read. It is set once per call, so all waiting in this
			// call ends about timeoutMS after that first gap, however many lines arrive later.
			Long timeout = null;
			while(response != null) {
				// The prompt is removed anywhere in the line before matching, so "Ready: <cmd> x"
				// is returned as "<cmd> x".
				String response2 = response.replace(this.PROMPTTEXT,"");

				// Case-insensitive substring test: a streamed line that contains the command name
				// anywhere is taken as the reply.
				if(response2.toLowerCase().contains(command.toString().toLowerCase())) {
					response = response2;
					break;
				}
				this.debugLogger.debug("SD: " + response2);

				synchronized (this.rawStreamingBuffer) {
					// Lines that do not name the command are kept, without the prompt, in arrival
					// order.
					this.rawStreamingBuffer.offer(response2);
				}

				// Error lines read here raise their typed exception out of this method. Only a
				// null read is caught and turned into waiting.
				try {
					response = this.readValueFromRXBuffer(this.generalReceiveExpression);
				} catch (InstrCommNullReturnException e) {
					response = null;
				}

				if(response == null && timeout == null) {
					this.debugLogger.error("Haven't received anything. Going to wait up to " + timeoutMS + "ms");
					timeout = System.currentTimeMillis();
				}

				// Polls every 10 ms. An interrupt is logged, the interrupt flag is kept, and polling stops.
				while(response == null && System.currentTimeMillis()-timeout < timeoutMS) {
					// With timeoutMS 500 and a silent line, about 50 polls run before null is
					// returned, which sendAndReceiveRegExpRBR reports as
					// InstrCommNullReturnException.
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						this.debugLogger.error(e.getMessage());
						Thread.currentThread().interrupt();
						// Leaving the poll with response null also ends the outer loop, so an
						// interrupt makes this call return null.
						break;
					}
					try {
						response = this.readValueFromRXBuffer(this.generalReceiveExpression);
					} catch (InstrCommNullReturnException e) {
						response = null;
					}
				}
			}

		return response;
	}
}
