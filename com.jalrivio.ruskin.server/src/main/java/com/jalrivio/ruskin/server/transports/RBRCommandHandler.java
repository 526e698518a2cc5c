package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.common.ICommandHandler;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommChecksumFailureException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNoAnswerException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger.RBRUtilities;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.InternalBusCommandSet;

import java.io.IOException;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Base class for handling generic commands.
 * 
 */
public class RBRCommandHandler implements ICommandHandler {

	/**
	 * The TIMEOUT_* values define the default timeout value in ms for commands
	 * to the logger.
	 * <p>
	 * Timeout is the amount of time without receiving data before abandoning a
	 * command.
	 */
	protected static final Integer TIMEOUT_SHORT = 50;
	protected static final Integer TIMEOUT_MEDIUM = 1500;
	protected static final Integer TIMEOUT_LONG = 2000;

	/**
	 * These are Integer objects. Arithmetic such as 2 * TIMEOUT_MEDIUM unboxes them to int.
	 */
	protected static final Integer TIMEOUT_VERYLONG = 5000;

	/**
	 * Timeout used by the F00 fetch commands. It can only be raised through
	 * {@link #setFetchTimeout(Integer)}; lower values are ignored.
	 */
	protected static Integer TIMEMOUT_FETCH = 5000;

	protected Logger debugLogger = Log4JLogger.getServerLogger();
	/**
	 * ASCII ACK (6) and NAK (21) control characters, sent as one-character strings.
	 */
	public static final Character ACK_OK = (char) (6);
	public static final Character NACK = (char) (21);
	public static final Character CR = (char) (13);
	public static final Character LF = (char) (10);

	protected final Integer extraTimeout = 250;
	protected Integer msPerByte;
	protected Boolean wakeupfirst = false;

	/**
	 * Used as the per-attempt wait for "A" and as the per-byte wait when command_V drains the
	 * receiver.
	 */
	protected final Integer TIMEOUT_A = 200;

	/**
	 * The short front-end timeout used for "!3" and the internal bus request.
	 */
	protected final Integer TIMEOUT_FRONTEND = 100;

	protected IPortIO portIO;

	/**
	 * Constructor method.
	 * 
	 * @param portIO
	 *            {@link IPortIO} object to handle the low level I/O.
	 * @throws IOException
	 *             If a comms error occurs.
	 */
	public RBRCommandHandler(IPortIO portIO) throws IOException {
		this.portIO = portIO;
	}

	/**
	 * Command sendAndReceive variant that synchronizes with a regex.
	 * 
	 * @param command
	 *            The command to send.
	 * @param timeout
	 *            The timeout.
	 * @param regex
	 *            The regex to match.
	 * @param attempts
	 *            The number of times to retry this command within the timeout
	 *            period.
	 * @return The response of the logger.
	 * @throws InstrCommNullReturnException
	 *             if no response was returned
	 * @throws InstrCommUnknownCommandException
	 *             if the response to the command is 'unknown command'
	 * @throws InstrCommBusyException
	 *             if the response to the command is 'busy'
	 * 
	 */
	public String sendAndReceiveRegExpRBR(String command, Integer timeout,
			String regex, Integer attempts) throws InstrCommIOException,
			InstrCommNullReturnException, InstrCommNoAnswerException,
			InstrCommUnknownCommandException, InstrCommBusyException {
		String ret;

		// When wakeupfirst is set, every non-empty command except "A" is preceded by command_A(3)
		// and a 100 ms pause. The "A" exclusion is what stops command_A, which comes back through
		// this method, from recursing forever. A failed wakeup throws out of this method, so the
		// real command is then never sent.
		if (!command.equals("A") && command.length() > 0 && wakeupfirst) {
			try {
				this.debugLogger.warn("Trying to wakeup logger first!");
				this.command_A(3);
				Thread.sleep(100);
			} catch (InterruptedException e3) {
			}
		}
		// A wakeup "A" first purges the receiver so stale bytes, such as leftover stream data,
		// cannot satisfy the "RBR" regex.
		if (command.equals("A") && wakeupfirst) {
			this.portIO.purgeReceiver();
			this.debugLogger.warn("Clearing buffer");
		}
		ret = portIO.sendAndReceiveRegExp(command, timeout, regex, attempts);
		if (ret == null) {
			throw new InstrCommNullReturnException("Command " + command
					+ ": null return");
		}
		// Both checks lower-case with a fixed locale so the match does not depend on the platform
		// default. They look anywhere in the reply, so a payload that merely contains "busy" is
		// also reported as busy. The null check must come first because the later checks
		// dereference ret. The port's regular-expression read gives an unknown-command reply
		// as "unknown command".
		if (ret.toLowerCase(Locale.CANADA).contains("unknown command")) {
			throw new InstrCommUnknownCommandException("Command " + command
					+ ": Unknown command");
		}
		if (ret.toLowerCase(Locale.CANADA).contains("busy")) {
			throw new InstrCommBusyException("Command " + command
					+ ": Instrument busy");
		}
		return ret;
	}

	/**
	 * Command sendAndReceive variant that blocks for an exact number of
	 * characters to be read.
	 * 
	 * @param command
	 *            The command to send.
	 * @param timeout
	 *            The timeout.
	 * @param exactReadLen
	 *            The number of characters to read.
	 * @param attempts
	 *            The number of times to retry this command within the timeout
	 *            period.
	 * @return The response of the logger.
	 * @throws InstrCommNullReturnException
	 *             if no response was returned
	 * @throws InstrCommUnknownCommandException
	 *             if the response to the command is 'unknown command'
	 * @throws InstrCommBusyException
	 *             if the response to the command is 'busy'
	 * 
	 */
	public String sendAndReceiveFixedLengthRBR(byte[] command, Integer timeout,
			Integer exactReadLen, Integer attempts)
			throws InstrCommIOException, InstrCommNullReturnException,
			InstrCommNoAnswerException, InstrCommUnknownCommandException,
			InstrCommBusyException {
		String ret;

		if (!command.equals("A") && command.length > 0 && wakeupfirst) {
			try {
				this.debugLogger.warn("Trying to wakeup logger first!");
				this.command_A(3);
				Thread.sleep(100);
			} catch (InterruptedException e2) {
			}
		}
		if (command.equals("A") && wakeupfirst) {
			this.portIO.purgeReceiver();
			this.debugLogger.warn("Clearing buffer");
		}

		ret = portIO.sendAndReceiveFixedLength(command, timeout, exactReadLen,
				attempts);
		if (ret == null) {
			throw new InstrCommNullReturnException("Command " + command
					+ ": null return");
		}
		if (ret.toLowerCase(Locale.CANADA).contains(" ? unknown command")) {
			throw new InstrCommUnknownCommandException("Command " + command
					+ ": Unknown command");
		}
		if (ret.toLowerCase(Locale.CANADA).contains("busy")) {
			throw new InstrCommBusyException("Command " + command
					+ ": Instrument busy");
		}
		return ret;
	}

	/**
	 * Command sendAndReceive variant that blocks for an exact number of
	 * characters to be read.
	 * 
	 * @param command
	 *            The command to send.
	 * @param timeout
	 *            The timeout.
	 * @param exactReadLen
	 *            The number of characters to read.
	 * @param attempts
	 *            The number of times to retry this command within the timeout
	 *            period.
	 * @return The response of the logger.
	 * @throws InstrCommNullReturnException
	 *             if no response was returned
	 * @throws InstrCommUnknownCommandException
	 *             if the response to the command is 'unknown command'
	 * @throws InstrCommBusyException
	 *             if the response to the command is 'busy'
	 * 
	 */
	public String sendAndReceiveFixedLengthRBR(String command, Integer timeout,
			Integer exactReadLen, Integer attempts)
			throws InstrCommIOException, InstrCommNullReturnException,
			InstrCommNoAnswerException, InstrCommUnknownCommandException,
			InstrCommBusyException {
		String ret;

		if (!command.equals("A") && command.length() > 0 && wakeupfirst) {
			try {
				this.debugLogger.warn("Trying to wakeup logger first!");
				this.command_A(3);
				Thread.sleep(100);
			} catch (InterruptedException arg2) {
			}
		}
		if (command.equals("A") && wakeupfirst) {
			this.portIO.purgeReceiver();
			this.debugLogger.warn("Clearing buffer");
		}

		ret = portIO.sendAndReceiveFixedLength(command, timeout, exactReadLen,
				attempts);
		if (ret == null) {
			throw new InstrCommNullReturnException("Command " + command
					+ ": null return");
		}
		if (ret.toLowerCase(Locale.CANADA).contains(" ? unknown command")) {
			throw new InstrCommUnknownCommandException("Command " + command
					+ ": Unknown command");
		}
		if (ret.toLowerCase(Locale.CANADA).contains("busy")) {
			throw new InstrCommBusyException("Command " + command
					+ ": Instrument busy");
		}
		return ret;
	}

	/**
	 * Set to true if you want to send a pre-wakeup 'A' command to logger
	 * before each command.
	 * 
	 * @param b
	 *            boolean
	 */
	public void setWakeupFirst(Boolean b) {
		this.wakeupfirst = b;
	}

	/**
	 * Get state of wakeupFirst
	 * 
	 * @return - True or False
	 */
	public Boolean getWakeupFirst() {
		return this.wakeupfirst;
	}

	/**
	 * Get Last line from string.
	 */
	public final String getLastLine(String s) {
		// Splits on CR or LF separately. String.split drops trailing empty strings, so "x\r\nRBR
		// y\r\n" yields "RBR y\r\n". Input with no line break, including "", is returned unchanged
		// without CRLF appended.
		String[] lines = s.split("[\r\n]");
		if (lines.length > 1) {
			return lines[lines.length - 1] + ("\r\n");
		}
		return s;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// / Definitions of command helpers.
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Wake up command. The logger answers with a line starting with 'RBR '.
	 * 
	 * @return A string carrying the logger model
	 * @throws InstrCommIOException
	 *             if there was a general comms issue
	 * @throws InstrCommNullReturnException
	 *             if the return was null
	 * 
	 */
	public synchronized String command_A(Integer attempts)
			throws InstrCommIOException, InstrCommNullReturnException,
			InstrCommNoAnswerException, InstrCommUnknownCommandException,
			InstrCommBusyException {
		String ret = null;
		// The reply must be a CRLF-terminated line starting with "RBR ". TIMEOUT_A bounds each
		// attempt.
		ret = sendAndReceiveRegExpRBR("A", TIMEOUT_A, "(RBR .*)\r\n", attempts);
		return ret;
	}

	/**
	 * Wake up command variant for the MLM. A CR is sent first, followed by a
	 * wait and a purge of the receiver, before 'A' followed by CR is sent.
	 * 
	 */
	public synchronized String command_A_MLM(Integer attempts)
			throws InstrCommIOException, InstrCommNullReturnException,
			InstrCommNoAnswerException, InstrCommUnknownCommandException,
			InstrCommBusyException {
		String ret = null;
		// send a carriage return
		portIO.transmit(CR.toString());
		// wait the time for the wake up then purge any mess we created
		try {
			// Waits the wakeup time after the bare CR, then purges, so whatever the CR provoked is
			// not read as the reply to "A".
			Thread.sleep(TIMEOUT_A);
		} catch (InterruptedException e1) {
		}
		portIO.purgeReceiver();
		// add a tiny delay just to be sure
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
		// The command is "A" plus CR, which does not equal "A". With wakeupfirst set, command_A(3)
		// therefore still runs first.
		ret = sendAndReceiveRegExpRBR("A" + CR, TIMEOUT_A,
				"(RBR .*)\r\n", attempts);
		return ret;
	}

	/**
	 * Change operating mode to sleeping. In sleep mode only the UART and RTC
	 * are alive. Logger back to life using the command A.
	 * 
	 * @return String
	 * @throws InstrCommException
	 * 
	 * 
	 */
	public synchronized String command_B() throws InstrCommException {

		String ret = "";
		// Like the other getters, the regex requires a fixed-width field followed by a
		// three-letter tag and CRLF. A reply of any other width does not match.
		ret = sendAndReceiveRegExpRBR("B", TIMEOUT_LONG,
				"(.{12}CTD\r\n)", 2);
		return ret;
	}

	/**
	 * Start data streaming. Use the command A to escape from data mode,
	 * streaming stops.
	 * 
	 * @return String
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String command_C() throws InstrCommException {
		String ret = "";
		ret = sendAndReceiveRegExpRBR("C", TIMEOUT_MEDIUM,
				"(.{6}CSP\r\n)", 2);
		return ret;
	}

	/**
	 * Stream time in seconds for streaming data - response is CST x.xx where
	 * x.xx is programmable measurement time in seconds.
	 * 
	 * @return String
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String command_D() throws InstrCommException {
		String ret = "";
		ret = sendAndReceiveRegExpRBR("D", TIMEOUT_MEDIUM,
				"(.{12}CST\r\n)", 2);
		return ret;
	}

	/**
	 * Stop time in seconds for streaming data - response is CET x.xx where
	 * x.xx is programmable measurement time in seconds.
	 * 
	 * @return String
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String command_E() throws InstrCommException {
		String ret = "";
		ret = sendAndReceiveRegExpRBR("E", TIMEOUT_MEDIUM,
				"(.{12}CET\r\n)", 2);
		return ret;
	}

	/**
	 * Set the streaming data for echo or no echo.
	 * 
	 * @param onOff
	 *            - 1 = send Data, 0 = no echo
	 * @throws InstrCommException
	 * 
	 */
	public synchronized void command_IE(String onOff) throws InstrCommException {
		portIO.transmit("!E" + onOff);
	}

	/**
	 * Set Mode (Streaming/etc) after hard reset.
	 * 
	 * @param mode
	 *            <value 0> is standby, does not start current program and does
	 *            not allow programs to be downloaded. Used for instruments
	 *            whose vertical profiler function is not used.
	 * 
	 *            <value 1> is command mode and allows programs to be downloaded.
	 *            This is after a HARD RESET.
	 * 
	 *            <value 2> is free-running mode. This is the default mode on
	 *            exiting the manufacturing process, therefore, on power up if
	 *            the external mode pin is not pulled low during boot, the RBR
	 *            will automatically start free-running.
	 * 
	 *            <value 3> is sleep mode.
	 * 
	 *            <value 4> is switch on external pin.
	 * 
	 * 
	 * @throws InstrCommException
	 * 
	 */
	public synchronized void command_IH(String mode) throws InstrCommException {
		portIO.transmit("!H" + mode);
	}

	/**
	 * Get list of installed modules from logger (same as command 'TIM') after
	 * hard reset.
	 * 
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String command_IL() throws InstrCommException {
		String ret = "";
		ret = sendAndReceiveRegExpRBR("!L", TIMEOUT_MEDIUM,
				"(.{16}THR\r\n)", 2);
		return ret;
	}

	/**
	 * Set CRC data appending after hard reset.
	 * 
	 * @param crcMode
	 *            0 - CRC appended, <br>
	 *            1 - CRC appended in command mode only, or while streaming, or
	 *            2 - no data string checksum
	 * @throws InstrCommException
	 * 
	 */
	public synchronized void command_IK(String crcMode)
			throws InstrCommException {
		portIO.transmit("!K" + crcMode);
	}

	/**
	 * Fetch engineering units data in hex. The number of characters read is
	 * 13 plus 3 per unit of the argument.
	 * 
	 * @return char[]
	 * @throws InstrCommException
	 * 
	 */
	public synchronized char[] command_F00_raw(Integer attempts)
			throws InstrCommException {
		char[] ret = null;
		// The argument sets the reply length, not a retry count: 4 gives 13 + 3 * 4 = 25
		// characters. The send itself always uses one attempt.
		Integer len = 13 + (3 * attempts);
		ret = sendAndReceiveFixedLengthRBR("F00", TIMEMOUT_FETCH, len, 1)
				.toCharArray();
		return ret;
	}

	/**
	 * Fetch engineering units data.
	 * <p>
	 * Note this command uses a very long timeout.
	 * 
	 * @return String
	 * @throws InstrNotCalibratedException
	 * @throws InstrCommException
	 */
	public synchronized String command_F00_engineering()
			throws InstrCommException, InstrNotCalibratedException {
		String answer = this.sendAndReceiveRegExpRBR("F00",
				 TIMEMOUT_FETCH, "((?:TIM .*| Not calibrated) FET)\r\n", 2);

		// This is a whole-string comparison, ignoring case, against the not-calibrated reply.
		if (answer.equalsIgnoreCase(" Not calibrated FET"))
			throw new InstrNotCalibratedException();

		return answer;
	}

	/**
	 * Read program list, slot or channel
	 * 
	 * @param channel
	 *            channel to read
	 * @return the data read, or null if the checksum failed
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String command_R(String channel)
			throws InstrCommException {
		String ret = "";
		// get the length of the string in hex
		String hexlen = sendAndReceiveFixedLengthRBR("R" + channel,
				2 * TIMEOUT_MEDIUM, 7, 2).substring(5, 7);
		// convert this string from hex to a number
		int datalen = RBRUtilities.hexToInt(hexlen, hexlen.length()).intValue();

		int rem;
		// Data arrives in 16-character chunks, one per ACK. For example, datalen 31 gives chops 1:
		// one chunk of 16, then one of 15.
		int chops = datalen / 16;

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i * 16 < datalen; i++) {
			rem = i == chops ? datalen - (i * 16) : 16;
			sb.append(sendAndReceiveFixedLengthRBR(ACK_OK.toString(),
					2 * TIMEOUT_MEDIUM, rem, 2));
		}
		// Only the first datalen characters are checksummed. The logger is acknowledged only when
		// the checksum passes.
		if (!RBRUtilities.checksum_check_A5(sb.toString().substring(0, datalen))) {
			this.debugLogger.error("**CMD R Checksum failed " + channel);
			this.debugLogger.error("should handle this more gracefully");
			if (System.getProperty("os.name").equals("Linux")) {
				this.debugLogger
						.error("awful problem on linux, please dana fixme!");
				ret = sb.toString();
			} else {
				ret = null;
			}
		} else {
			this.send_ACK_OK_put();
			ret = sb.toString();
		}
		return ret;
	}

	/**
	 * Read program list, slot or channel and return char array.
	 * 
	 * @param channel
	 *            channel to read
	 * @return the data read
	 * @throws InstrCommNullReturnException
	 *             if the reported length is zero
	 * @throws InstrCommChecksumFailureException
	 *             if the checksum of the data fails
	 * @throws InstrCommException
	 * 
	 */
	public synchronized char[] command_R_CharArray(String channel)
			throws InstrCommException {
		String resp1 = sendAndReceiveFixedLengthRBR("R" + channel,
				2 * TIMEOUT_LONG, 7, 2);
		char[] resp1byte = null;

		if (resp1 == null) {
			throw new InstrCommException("R" + channel
					+ " returns NULL length.");
		}
		if (resp1 != null) {
			resp1byte = resp1.toCharArray();
			this.debugLogger.debug("R" + channel + " received: "
					+ String.valueOf(resp1byte));
		}
		if (resp1byte != null) {
			// get the length of the char array from substring of char array
			int datalen = (Character.getNumericValue(resp1byte[5]) << 4)
					| Character.getNumericValue(resp1byte[6]);
			if (datalen <= 0) {
				// The logger is acknowledged before throwing so it is not left waiting in the
				// middle of the exchange.
				this.send_ACK_OK_put();
				this.debugLogger.debug("R" + channel
						+ " returns NULL length. R" + channel
						+ " not supported?! RX:" + String.valueOf(resp1byte));
				throw new InstrCommNullReturnException("R" + channel
						+ " returns NULL length. R" + channel
						+ " not supported?! RX:" + String.valueOf(resp1byte));
			}
			// find the number of 16 fetch command to do to get all of the data
			// from the instrument.
			int rem;
			int chops = datalen / 16;
			// sized to the data length as the data is fetched in chunks in
			// the next steps
			resp1byte = new char[datalen];
			// fetch data from the instrument
			char[] tempchar;
			for (int i = 0; i <= chops; i++) {
				rem = datalen - (i * 16);
				// When datalen is an exact multiple of 16 the last pass has rem == 0 and is
				// skipped, so no empty ACK read is sent. For example, 32 gives two chunks, not
				// three.
				if (rem != 0) {
					// The new rem variable is the character size of the
					// remainder chunk of characters to fetch from the
					// instrument
					rem = i == chops ? datalen - (i * 16) : 16;
					tempchar = sendAndReceiveFixedLengthRBR(ACK_OK.toString(),
							2 * TIMEOUT_MEDIUM, rem, 2).toCharArray();
					// add the chunk of characters to our main character array
					for (int y = 0; y < tempchar.length; y++) {
						// Chunk i lands at offset i * 16, matching the 16-character chunk size the
						// logger sends per ACK.
						resp1byte[y + (i * 16)] = tempchar[y];
					}
				}
			}
			// The acknowledge goes out before the checksum is tested, so the logger is released
			// whether or not the data turns out valid.
			this.send_ACK_OK_put();
			// do checksum
			if (!RBRUtilities.checksum_check(resp1byte)) {
				throw new InstrCommChecksumFailureException(
						"Checksum Error during R command R" + channel);
			}
		}
		return resp1byte;
	}

	/**
	 * Set Mode (Streaming/etc)
	 * 
	 * @param channel
	 * @param mode
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String command_S(String channel, String mode)
			throws InstrCommException {
		String ret = "";
		// The reply is read as a single character.
		ret = this.sendAndReceiveFixedLengthRBR("S" + channel + mode,
				2 * TIMEOUT_MEDIUM, 1, 2);
		return ret;
	}

	/**
	 * Get gravity correction parameters.
	 * 
	 * @throws InstrCommException
	 */
	public synchronized String command_G() throws InstrCommException {

		String ret = "";
		ret = sendAndReceiveRegExpRBR("G", TIMEOUT_MEDIUM,
				"(.{8}CDP\r\n)", 2);
		return ret;
	}

	/**
	 * Get sN and bad memory block list (if any). Only valid after using command
	 * A to exit streaming mode
	 * 
	 * @param type
	 * @param c
	 * @param length
	 *            the number of characters to read
	 * @param responsetimeout
	 * @return the response as char array
	 * @throws InstrCommException
	 * 
	 */
	public synchronized char[] command_I(String type, String c, Integer length,
			Integer responsetimeout) throws InstrCommException {
		char[] ret = null;

		// Calls portIO directly, so wakeupfirst, busy and unknown-command checks do not apply to
		// this command.
		String tmp = portIO.sendAndReceiveFixedLength("I" + c + type,
				responsetimeout, length, 2);
		if (tmp == null) {
			throw new InstrCommNullReturnException("Command I" + c + type
					+ ": null return");
		}
		ret = tmp.toCharArray();
		return ret;
	}

	/**
	 * Set gravity correction parameters.
	 * 
	 * @param hex
	 *            string
	 * @throws InstrCommIOException
	 * 
	 */
	public synchronized void command_J(String hex) throws InstrCommIOException {
		portIO.transmit("J" + hex);
	}

	/**
	 * Set temperature offsets (hex).
	 * 
	 * @param hex
	 *            string
	 * @throws InstrCommIOException
	 * 
	 */
	public synchronized void command_K(String hex) throws InstrCommIOException {
		portIO.transmit("K" + hex);
	}

	/**
	 * Set housekeeping data string.
	 * 
	 * @param hex
	 *            value of housekeeping
	 * @throws InstrCommIOException
	 * 
	 */
	public synchronized void command_L(String hex) throws InstrCommIOException {
		portIO.transmit("L" + hex);
	}

	/**
	 * Set Program list, slot or channel using hex string.
	 * 
	 * @param hex
	 * @throws InstrCommIOException
	 * 
	 */
	public synchronized void command_M(String hex) throws InstrCommIOException {
		portIO.transmit("M" + hex);
	}

	/**
	 * Get Baudrate after hard reset.
	 * 
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String command_IM() throws InstrCommException {

		String ret = "";
		ret = sendAndReceiveRegExpRBR("!M", 2 * TIMEOUT_MEDIUM,
				"(.{2}BAU\r\n)", 2);
		return ret;
	}

	/**
	 * Retrieve configuration.
	 * 
	 * @return string of configuration
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String command_IO() throws InstrCommException {

		String ret = "";
		ret = sendAndReceiveRegExpRBR("!O", 3 * TIMEOUT_MEDIUM,
				"(.{4}HYS\r\n)", 2);
		return ret;
	}

	/**
	 * Retrieve pressure calibration offset after hard reset.
	 * 
	 * @return String
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String command_IP() throws InstrCommException {

		String ret = "";
		ret = sendAndReceiveRegExpRBR("!P", 3 * TIMEOUT_MEDIUM,
				"(.{6}PSP\r\n)", 2);
		return ret;
	}

	/**
	 * Reset back to factory configuration. Sends !U01N, waits for the
	 * transmitter to drain and then sends N.
	 * 
	 * @throws InstrCommIOException
	 * 
	 */
	public synchronized void command_N() throws InstrCommIOException {

		portIO.transmit("!U" + "01" + "N");
		// The transmitter is drained and the code waits 200 ms so "!U01N" is fully on the wire
		// before "N" follows.
		try {
			this.portIO.drainTransmitter();
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}
		portIO.transmit("N");

	}

	/**
	 * Start the logger in the current mode
	 * 
	 * @return the response of the logger
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String command_P() throws InstrCommException {

		String ret = "";
		ret = sendAndReceiveRegExpRBR("P", TIMEOUT_MEDIUM,
				"(Logger started in mode .*\r\n)", 2);
		return ret;
	}

	/**
	 * Retrieve current status.
	 * 
	 * @return Status
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String command_T() throws InstrCommException {

		String ret = "";
		ret = sendAndReceiveRegExpRBR("T", TIMEOUT_MEDIUM,
				"(Logger status .*\r\n)", 2);
		return ret;
	}

	/**
	 * Set Program list, slot or channel.
	 * 
	 * @param progchan
	 * @param data
	 * @param expectedbytes
	 *            the number of characters to read back
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommNoAnswerException
	 * @throws InstrCommUnknownCommandException
	 * @throws InstrCommBusyException
	 * @throws InstrCommIOException
	 */
	public synchronized String command_U(String progchan, String data,
			int expectedbytes) throws InstrCommIOException,
			InstrCommNullReturnException, InstrCommNoAnswerException,
			InstrCommUnknownCommandException, InstrCommBusyException {

		this.debugLogger.debug("command_U: U" + progchan + data);
		// Only one attempt, so a lost reply is not retried. expectedbytes must match the reply
		// length exactly.
		return sendAndReceiveFixedLengthRBR("U" + progchan + data,
				 TIMEOUT_MEDIUM, expectedbytes, 1);
	}

	/**
	 * Retrieve Bytes back from deployed or inactive mode for downloading.
	 * 
	 * @param address
	 *            start register
	 * @param bytecount
	 *            byte count
	 * @return data
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String command_V(String address, String bytecount)
			throws InstrCommException {
		// drain any pending bytes from the receiver before sending the command
		String bufferline = " ";
		// Drains stray bytes one at a time until a single-byte read times out. This costs at least
		// TIMEOUT_A (200 ms), and keeps looping for as long as bytes keep arriving.
		while (bufferline != null) {
			bufferline = this.portIO.readFixedLength(1, TIMEOUT_A, true);
			if (bufferline != null) {
				this.debugLogger.trace("Pulled out  ....   " + bufferline);
			} else {
				this.debugLogger.trace("buffer empty ");
			}
		}

		// The reply is read as exactly 9 characters.
		return sendAndReceiveFixedLengthRBR("V" + address + bytecount,  3 * TIMEOUT_MEDIUM, 9, 2);
	}

	/**
	 * Get Acknowledge data with length to fetch in next command R or V.
	 * 
	 * @return the response
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String send_ACK_OK_get() throws InstrCommException {
		String ret = "";
		// The 16-character read matches the chunk size used by command_R.
		ret = sendAndReceiveFixedLengthRBR(ACK_OK.toString(), 2 * TIMEOUT_MEDIUM,
				16, 1);
		return ret;
	}

	/**
	 * Send acknowledge.
	 * <p>
	 * Only use this function if you want to read a single character back in
	 * response.
	 * 
	 * @return String - the character read
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String send_ACK_OK_singlecharacter()
			throws InstrCommException {
		// The read stops after exactly one character, so longer replies stay in the receiver.
		String ret = sendAndReceiveFixedLengthRBR(ACK_OK.toString(),
				 2 * TIMEOUT_MEDIUM, 1, 1);
		return ret;
	}

	/**
	 * Send acknowledge.
	 * <p>
	 * Do not wait for a response
	 * 
	 * @throws InstrCommIOException
	 * 
	 */
	public synchronized void send_ACK_OK_put() throws InstrCommIOException {
		portIO.transmit(ACK_OK.toString());
	}

	/**
	 * Send NACK and do not wait for a response.
	 * @throws InstrCommIOException
	 * 
	 */
	public synchronized void send_NACK_put() throws InstrCommIOException {
		portIO.transmit(NACK.toString());
	}

	/**
	 * Get background subtraction.
	 * 
	 * @return String
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String command_X() throws InstrCommException {
		String ret = "";
		ret = sendAndReceiveRegExpRBR("X", TIMEOUT_MEDIUM,
				"(.{4}BST\r\n)", 2);
		return ret;
	}

	/**
	 * Set background subtraction.
	 * 
	 * @param val
	 *            background subtraction value
	 * @throws InstrCommIOException
	 * 
	 */
	public synchronized void command_W(String val) throws InstrCommIOException {
		portIO.transmit("W" + val);
	}

	/**
	 * Get window width.
	 * 
	 * @return String
	 * @throws InstrCommIOException
	 * @throws InstrCommBusyException
	 * @throws InstrCommUnknownCommandException
	 * @throws InstrCommNoAnswerException
	 * @throws InstrCommNullReturnException
	 */
	public synchronized String command_IW() throws InstrCommNullReturnException,
			InstrCommNoAnswerException, InstrCommUnknownCommandException,
			InstrCommBusyException, InstrCommIOException {

		String ret = "";
		ret = sendAndReceiveRegExpRBR("!W", 3 * TIMEOUT_MEDIUM,
				"(.{4}WIN\r\n)", 2);
		return ret;

	}

	/**
	 * Send the given command as is and return all response lines.
	 * 
	 * @param command
	 * @return the response lines
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String[] command_I0_ALL(String command)
			throws InstrCommException {
		// Returns every CRLF-terminated line in one attempt. No busy or unknown-command checks are
		// made on the lines.
		return portIO.sendAndReceiveRegExps(command, 2 * TIMEOUT_LONG,
				"(.*)\r\n", 1);
	}

	/**
	 * Exit current data streaming or programming mode and pass on as a
	 * multi-line output.
	 * <p>
	 * Command - 0 / Calibrate - 1 / Gravity - 2 / Housekeeping - 3 / Tidal - 4
	 * / g2field - 5 / Frequency - 6 / matrix - 7 / thermistor - 8
	 * <p>
	 * (0x0d,0x0a). The meaning of each character is as follows: <br>
	 * Byte1 (Nibble1) Corresponds to pressure tolerance level. A value of 0
	 * indicates cal data is valid. A non-zero value indicates the coefficients
	 * are P1, P2 or P3.<br>
	 * Byte1 (Nibble2) Corresponds to temperature tolerance level. A value of 0
	 * indicates cal data is valid. A non-zero value indicates the coefficients
	 * are T1, T2 or T3.<br>
	 * Byte2 To Byte12 are characters that indicate whether the parameters for
	 * the below known error codes get used or not. All 3 used (F) or none (0)<br>
	 * <br>
	 * Byte2 PA,PB,PTCA0x<br>
	 * Byte3 PTCA1x<br>
	 * Byte4 PTCA2x<br>
	 * Byte5 PTCSBx<br>
	 * Byte6 PTEMPx<br>
	 * Byte7 POFFSET<br>
	 * Byte8 TA<br>
	 * Byte9 TB<br>
	 * Byte10 TC<br>
	 * Byte11 TTAUx<br>
	 * <br>
	 * If a channel is not present 00 is returned in the checksum field.
	 * 
	 * @return String
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String command_I0(String mDat)
			throws InstrCommException {
		String ret = "";
		// The expected tag echoes the argument: mDat "3" requires eight characters then "CAP3" and
		// CRLF.
		ret = sendAndReceiveRegExpRBR("!0" + mDat, TIMEOUT_LONG,
				"(.{8}CAP" + mDat + "\r\n)", 2);

		return ret;
	}

	/**
	 * Pass a brem vector raw to instrument .
	 * <p>
	 * Command - 0 / Calibrate - 1 / Gravity - 2 / Housekeeping - 3 / Tidal - 4
	 * / g2field - 5 / Frequency - 6 / matrix - 7 / thermistor - 8
	 * 
	 * @throws InstrCommIOException
	 * 
	 */
	public synchronized void command_I1(String hex) throws InstrCommIOException {
		portIO.transmit("!1" + hex);
	}

	/**
	 * Get stream time in minutes used for color sensor over range.
	 * 
	 * @return String
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String command_I2() throws InstrCommException {

		String ret = "";
		ret = sendAndReceiveRegExpRBR("!2", 2 * TIMEOUT_MEDIUM,
				"(.{8}STC\r\n)", 2);
		return ret;
	}

	/**
	 * Frontend control. Determines operation interface for Front end card
	 * (Dependent on configuration of the logger)
	 * <p>
	 * 0x01 = Fault Detected<br>
	 * 0x02 = Fire Sniffer - Increase Pressure<br>
	 * 0x03 = Reset sniffer - Decrease Pressure<br>
	 * 0x04 = Set Sniffer -Period<br>
	 * 0x05 = Set Extended Pump Period<br>
	 * 0x06 = Open Optode Tube<br>
	 * 0x08 = Close Power Switch<br>
	 * 0x10 = Open Power Switch<br>
	 * 0x20 = Close Pump Pressure Supply Switch<br>
	 * 0x40 = Open Pump Pressure Supply Switch<br>
	 * 
	 * @param msg
	 * @throws InstrCommIOException
	 *             if the instrument answers 'Busy'
	 * 
	 */
	public synchronized void command_I3(String msg) throws InstrCommIOException {

		String retu = "";
		// Here a match on "Busy" within TIMEOUT_FRONTEND is the failure case. A null result,
		// meaning no "Busy" seen, counts as success. The RBR wrapper is bypassed, so no wakeup or
		// unknown-command check happens.
		retu = portIO.sendAndReceiveRegExp("!3" + msg, TIMEOUT_FRONTEND,
				"(Busy)", 1);
		if (retu != null) {
			throw new InstrCommIOException(
					"Unable to open Front end comms: Instrument busy");
		}
	}

	/**
	 * Set the number of burst cycles on the syringe board for no teeth.
	 * 
	 * @param attempts
	 *            number of cycles
	 * 
	 * @throws InstrCommException
	 * 
	 */
	public synchronized void command_I4(String attempts)
			throws InstrCommException {
		portIO.transmit("!4" + attempts);
	}

	/**
	 * Get sampling rate in Hz.
	 * 
	 * @return String
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String command_I5() throws InstrCommException {

		String ret = "";
		ret = sendAndReceiveRegExpRBR("!5", TIMEOUT_MEDIUM,
				"(.{2}RAT\r\n)", 2);
		return ret;
	}

	/**
	 * Set the syringe pump hard motor controller to 1/8th steps per A4988
	 * datasheet .
	 * 
	 * @param hexLengthName
	 * @param statusHexString
	 * 
	 * @throws InstrCommException
	 * 
	 */
	public synchronized void command_I6(String hexLengthName,
			String statusHexString) throws InstrCommException {
		portIO.transmit("!6" + hexLengthName + statusHexString);
	}

	/**
	 * Get wavelength.
	 * 
	 * @return String
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String command_I7() throws InstrCommException {
		String ret = "";
		ret = sendAndReceiveRegExpRBR("!7", TIMEOUT_MEDIUM,
				"(.{10}WAV\r\n)", 2);
		return ret;
	}

	/**
	 * Turn reservoir pump On.
	 * 
	 * @throws InstrCommIOException
	 * 
	 */
	public synchronized void command_I9() throws InstrCommIOException {
		portIO.transmit("!9");
	}

	/**
	 * Shutdown interface to the Front board
	 * 
	 * @throws InstrCommIOException
	 * 
	 */
	public synchronized void command_IS() throws InstrCommIOException {
		portIO.transmit("!S");
	}

	/**
	 * Set number of data acquisition cycles between samples, used in color
	 * sensor mode, power of 2 are valid
	 * 
	 * @param number
	 * @throws InstrCommException
	 * 
	 */
	public synchronized void command_IY(String number)
			throws InstrCommException {

		portIO.transmit("!Y" + number);

	}

	/**
	 * Get time since last hard reset.
	 * 
	 * @return String
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String command_IZ() throws InstrCommException {

		String ret;
		ret = sendAndReceiveRegExpRBR("!Z", TIMEOUT_LONG,
				"(.{16}LHT\r\n)", 2);
		return ret;
	}

	/**
	 * Command to cycle the bubble traps current on the mcu/hlm . IS NOT
	 * SUPPORTED BY MLM!
	 * 
	 */
	public synchronized void command_IR() throws InstrCommIOException {
		this.portIO.transmit("!R");
	}

	/**
	 * Set the temporary switch status so you can move the board (burst or drip)
	 * 
	 * @param msg
	 * @throws InstrCommIOException
	 * 
	 */
	public synchronized void command_IA(String msg) throws InstrCommIOException {
		portIO.transmit("!A" + msg);
	}

	/**
	 * Set carbon dioxide pump period.
	 * 
	 * @param mins
	 * @throws InstrCommIOException
	 * 
	 */
	public synchronized void command_IB(String mins) throws InstrCommIOException {
		portIO.transmit("!B" + mins);
	}

	/**
	 * Get battery status from front end board.
	 * 
	 * @throws InstrCommException
	 * 
	 * @return the battery status response
	 */
	public synchronized String command_ID() throws InstrCommException {
		String ret = "";
		ret = sendAndReceiveRegExpRBR("!D", 3 * TIMEOUT_MEDIUM,
				"(.{2}BAT\r\n)", 2);
		return ret;
	}

	public synchronized String genericCommand(String cmd, int attempts,
			int timeout, String regex) throws InstrCommException {

		// Goes straight to portIO with no wakeup and no null, busy or unknown-command checks, so
		// the caller must handle a null return.
		return portIO.sendAndReceiveRegExp(cmd, timeout, regex, attempts);
	}

	public synchronized String genericCommand(byte[] command, int attempts,
			int timeout, int exactReadLen)
			throws InstrCommException {

		// Passes through the RBR wrapper, so wakeup and reply checks apply, unlike the String
		// overload.
		return sendAndReceiveFixedLengthRBR(command, timeout,
				exactReadLen, attempts);
	}

	public synchronized String genericCommand(char[] cmd, int attempts,
			int timeout, int exactReadLen)
			throws InstrCommException {
		byte[] bytecmd = new byte[cmd.length];
		for (int i = 0; i < bytecmd.length; i++) {
			bytecmd[i] = (byte) cmd[i];
		}
		return sendAndReceiveFixedLengthRBR(bytecmd, timeout,
				exactReadLen, attempts);
	}

	/**
	 * Get firmware and serial number of a particular module.
	 * 
	 * @param moduleID
	 * @return String of bytes, or null on a comms error
	 * 
	 */
	public String internalBusCommand_SendModuleInfo(Integer moduleID) {
		String ret = null;
		// byteValue keeps only the low 8 bits of moduleID, so 300 is sent as 44.
		byte[] command = { InternalBusCommandSet.HEADER.byteVal, moduleID.byteValue(),
				InternalBusCommandSet.CMND_SEND_INFO.byteVal };

		try {
			// Expects exactly 18 characters in one attempt. Any InstrCommException is turned into
			// a null return.
			ret = sendAndReceiveFixedLengthRBR(command, TIMEOUT_FRONTEND,
					18, 1);

		} catch (InstrCommException e) {
			return null;
		}

		return ret;

	}

	/**
	 * Sends !X04 with the given argument and returns the response lines.
	 * @param arg
	 * @throws InstrCommException
	 * 
	 */
	public synchronized String[] command_IX04(String arg)
			throws InstrCommException {
		// Returns every CRLF-terminated line. Unlike the single-response commands, no busy or
		// unknown-command screening is done.
		String response[] = portIO.sendAndReceiveRegExps("!X04" + arg,
				TIMEOUT_MEDIUM, "(.*)\r\n", 1);
		return response;
	}

	/**
	 * Ensure a proper use of this command. !X03 is load calibration coefficients from eeprom to ram
	 * @param arg
	 * @throws InstrCommException
	 * 
	 */
	public synchronized void command_IX03(String arg)
			throws InstrCommException {
		String command = "!X03" + arg;
		portIO.transmit(command);
	}

	/**
	 * Sets the fetch timeout. Values lower than the current one are ignored.
	 * @param fetchTimeOut timeout in ms
	 * 
	 */
	public void setFetchTimeout(Integer fetchTimeOut) {
		// TIMEMOUT_FETCH is static, so this raises the fetch timeout for every handler in the
		// process, not just this one. The value only ever grows: at 5000, a request for 3000 is
		// ignored and 8000 is kept. A null argument throws NullPointerException on unboxing.
		if(fetchTimeOut > TIMEMOUT_FETCH){
			TIMEMOUT_FETCH = fetchTimeOut;
		}
	}
	
	
	/**
	 * Switches a GPIO pin on or off.
	 * 
	 * @param pinNumber
	 *            hex pin number, padded to 2 digits with a leading 0
	 * @param val
	 *            true for on, false for off
	 * @throws InstrCommException
	 * 
	 */
	public void ms310GPIOControl(String pinNumber, Boolean val) throws InstrCommException {
		// e.g. "P0F=1\r\n" enables power on the MS310 pump, "P0F=0" turns it off
		this.portIO.purgeReceiver();
		//add leading 0 if needed
		while (! (pinNumber.length()>1)) {
			// Pads to at least two characters: "F" becomes "0F" and "" becomes "00". Longer pin
			// numbers are left as they are.
			pinNumber = "0" + pinNumber;
		}
		// For example, pin "0F" with val true gives "P0F=1\r\n".
		final String command = "P"+pinNumber+"="+(val ? "1" : "0")+CR+LF;
		// Bypasses the RBR wrapper, so no wakeup is sent and busy replies are not detected. Any
		// single line counts as a reply.
		String response = this.portIO.sendAndReceiveRegExp(command, this.TIMEOUT_MEDIUM, "(.*)\r\n", 1);
		if (response == null) {
			throw new InstrCommException("No response from pump control");
		}
		if (response.contains("Syntax Error")) {
			throw new InstrCommUnknownCommandException("Command "+command+" is not formatted correctly");
		}
		return;
	}
}
