/*
 * Exercises the L1 protocol against a scripted port instead of a live logger. ScriptedPort records
 * each command sent and hands back the next queued answer. The logger helper builds an
 * RBRPhysicalLogger with a fixed identity, channels and capabilities, and gives it a command
 * handler on that port. Tests queue answers in the order the commands will be issued, then check
 * both the decoded result and the exact list of commands sent. An added, dropped or reordered
 * command therefore fails an assertion. table builds checksummed payloads for the table-transfer
 * cases.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommChecksumFailureException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.detection.RBRInstrumentSearchClass;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.transports.TCPIPTransport;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The L1 protocol's rules and error paths: identity, table transfers, states, memory and samples. */
class L1ProtocolTest {

	@BeforeAll
	static void setUp() throws Exception {
		Plugins.start();
	}

	/** A port whose logger answers from a script, the next answer for each command sent. */
	static class ScriptedPort implements IPortIO {
		/**
		 * Answers are taken from the front; once the queue is empty poll gives null, which stands
		 * for a logger that says nothing.
		 */
		final ArrayDeque<String> answers = new ArrayDeque<String>();
		final List<String> sent = new ArrayList<String>();

		/**
		 * Each send-and-receive method goes through here, so sent keeps commands in issue order
		 * and each one uses up exactly one answer.
		 */
		String next(String command) {
			sent.add(command);
			return answers.poll();
		}

		public String sendAndReceiveRegExp(String s, Integer timeout, String regExp, Integer attempts) {
			String answer = next(s);
			// The answer is searched with regExp and capture group 1 is returned, so the pattern
			// needs a capturing group; a missing answer or no match gives null.
			Matcher m = answer == null ? null : Pattern.compile(regExp).matcher(answer);
			return m != null && m.find() ? m.group(1) : null;
		}

		public String sendAndReceiveFixedLength(String s, Integer timeout, Integer sz, Integer attempts) {
			return next(s);
		}

		public String sendAndReceiveFixedLength(byte[] s, Integer timeout, Integer sz, Integer attempts) {
			return next(new String(s));
		}

		/**
		 * Transmits are recorded without taking an answer, which is how the handler's acknowledges
		 * appear in sent without using up the script.
		 */
		public void transmit(String str) {
			sent.add(str);
		}

		public void transmit(byte[] bytes) {
			sent.add(new String(bytes));
		}

		public void transmit(char[] cbuf) {
			sent.add(new String(cbuf));
		}

		public void close() {
		}

		public void purgeReceiver() {
		}

		public void drainTransmitter() {
		}

		public Date getLastSpokenTo() {
			return new Date();
		}

		public Date getLastHeardFrom() {
			return new Date();
		}

		/**
		 * The read methods and the multi-match send answer null and take nothing from the queue.
		 */
		public String readFixedLength(int sz, int timeout, boolean isBinary) {
			return null;
		}

		public char[] readFixedLengthCharArray(int sz, int timeout, boolean isBinary) {
			return null;
		}

		public String[] readRegExps(String regExp, int timeout) {
			return null;
		}

		public String readRegExp(String regExp, int timeout) {
			return null;
		}

		public String[] sendAndReceiveRegExps(String s, Integer timeout, String regExp, Integer attempts) {
			return null;
		}

		public void setRFLatency(int rfLatency) {
		}
	}

	/** The bytes and the one that brings their sum to 0xA5, as a table ends. */
	private static String table(int length) {
		StringBuilder b = new StringBuilder();
		int sum = 0;
		// The bytes are 1, 8, 15, … (i * 7 + 1); for table(26) the 25 of them sum to 7 * 300 + 25
		// = 2125.
		for (int i = 0; i < length - 1; i++) {
			b.append((char) (i * 7 + 1));
			sum += i * 7 + 1;
		}
		// The last byte is (0xA5 - sum) & 0xFF: for 2125 that is 88, and 2125 + 88 = 2213, which
		// is 0xA5 modulo 256.
		return b.append((char) ((0xA5 - sum) & 0xFF)).toString();
	}

	@Test
	void identityLineRulesPickModelFirmwareAndSerial() {
		// The TCP transport is never opened here; readInstrumentNameDetails only parses the text
		// it is given.
		RBRInstrumentSearchClass detection = new RBRInstrumentSearchClass(new TCPIPTransport("localhost", 1));
		// Both space-separated and comma-separated lines are accepted; null, a model without the
		// dash, a five-digit or all-zero serial, non-numeric firmware and another maker prefix are
		// all refused.
		assertTrue(detection.readInstrumentNameDetails("RBR TDR-2050 6X71 012345"));
		assertTrue(detection.readInstrumentNameDetails("RBR TDR-2050, 10.2, 000001"));
		assertFalse(detection.readInstrumentNameDetails(null));
		assertFalse(detection.readInstrumentNameDetails("RBR TDR 2050 6.71 012345"));
		assertFalse(detection.readInstrumentNameDetails("RBR TDR-2050 6.71 12345"));
		assertFalse(detection.readInstrumentNameDetails("RBR TDR-2050 6.71 000000"));
		assertFalse(detection.readInstrumentNameDetails("RBR TDR-2050 6.7a 012345"));
		assertFalse(detection.readInstrumentNameDetails("XYZ TDR-2050 6.71 012345"));
	}

	@Test
	void tablesComeInSixteenByteChunksAndAreCheckedAfterTheLastAcknowledge() throws Exception {
		ScriptedPort port = new ScriptedPort();
		RBRCommandHandler handler = new RBRCommandHandler(port);
		String ack = RBRCommandHandler.ACK_OK.toString();

		String t = table(26);
		// The first answer echoes R0100 followed by the length in hex, 1A = 26, matching
		// table(26); the 26 bytes then come as 16 and 10.
		port.answers.addAll(List.of("R01001A", t.substring(0, 16), t.substring(16)));
		assertArrayEquals(t.toCharArray(), handler.command_R_CharArray("0100"));
		// One acknowledge follows the header and one follows each chunk, so two chunks give three.
		assertEquals(List.of("R0100", ack, ack, ack), port.sent);

		port.sent.clear();
		t = table(32);
		port.answers.addAll(List.of("R050020", t.substring(0, 16), t.substring(16)));
		assertArrayEquals(t.toCharArray(), handler.command_R_CharArray("0500"));
		assertEquals(List.of("R0500", ack, ack, ack), port.sent);

		port.sent.clear();
		// Raising the last byte by one leaves the sum at 0xA6, and the failure is raised only
		// after all three acknowledges have gone out.
		String corrupted = t.substring(0, 31) + (char) (t.charAt(31) + 1);
		port.answers.addAll(List.of("R050020", corrupted.substring(0, 16), corrupted.substring(16)));
		assertThrows(InstrCommChecksumFailureException.class, () -> handler.command_R_CharArray("0500"));
		assertEquals(List.of("R0500", ack, ack, ack), port.sent);

		port.sent.clear();
		// A zero length gets one acknowledge and then a null-return exception, and no chunk is
		// asked for.
		port.answers.add("R060000");
		assertThrows(InstrCommNullReturnException.class, () -> handler.command_R_CharArray("0600"));
		assertEquals(List.of("R0600", ack), port.sent);

		port.sent.clear();
		// Thirty-one 'E' (69 each) and one 'J' (74) sum to 2213, which is 0xA5 modulo 256, so this
		// identity passes the same check and comes back as text.
		String id = "E".repeat(31) + "J";
		port.answers.addAll(List.of("R000020", id.substring(0, 16), id.substring(16)));
		assertEquals(id, handler.command_R("0000"));
		assertEquals(List.of("R0000", ack, ack, ack), port.sent);
	}

	@Test
	void statusLinesDecodeToStatesAndEnablingReportsErasingUntilTheEraseIsOver() throws Exception {
		// The two hex digits after "Logger status" become the high byte and an optional following
		// digit the low byte: "04 3" gives 0x0403. A line with no code is refused.
		assertEquals(0x0200, RBRUtilities.StateStringToShortArgument("Logger status 02\r\n").intValue());
		assertEquals(0x0403, RBRUtilities.StateStringToShortArgument("Logger status 04 3\r\n").intValue());
		assertEquals(0x7F00, RBRUtilities.StateStringToShortArgument("Logger status 7F\r\n").intValue());
		assertThrows(RBRIllegalArgumentException.class, () -> RBRUtilities.StateStringToShortArgument("Logger status\r\n"));

		ScriptedPort port = new ScriptedPort();
		RBRPhysicalLogger logger = logger(port);
		logger.enablingLogger = true;
		// While enablingLogger is set, status 7F is reported as 0x7F00 with the erase unfinished.
		// The next status, 00, is still reported as 0x7F00, but it marks the erase as over.
		port.answers.addAll(List.of("Logger status 7F\r\n", "Logger status 00\r\n"));
		assertEquals(0x7F00, logger.getInstrumentStateValue().intValue());
		assertFalse(logger.finishedErasingMemory);
		assertEquals(0x7F00, logger.getInstrumentStateValue().intValue());
		assertTrue(logger.finishedErasingMemory);
		logger.enablingLogger = false;
		// With enablingLogger cleared, status 04 2 is taken as logging not enabled.
		port.answers.add("Logger status 04 2\r\n");
		assertFalse(logger.isLoggingEnabled());
	}

	@Test
	void memoryInUseLeavesOutTheHeader() throws Exception {
		ScriptedPort port = new ScriptedPort();
		RBRPhysicalLogger logger = logger(port);
		// "4E000000" reads as 78 bytes, less the 48-byte header, giving 30. "10000000" reads as
		// 16, which lies inside the header, and gives 0 rather than a negative count.
		port.answers.addAll(List.of("4E000000CDP\r\n", "10000000CDP\r\n"));
		assertEquals(78 - 48, logger.getMemoryUsed().intValue());
		assertEquals(0, logger.getMemoryUsed().intValue());
	}

	@Test
	void fetchedRawSampleDecodesTimeAndChannelsAndARecordWithABadSumIsRefused() throws Exception {
		ScriptedPort port = new ScriptedPort();
		RBRPhysicalLogger logger = logger(port);
		// After the leading bytes, the six time bytes read as two-digit BCD fields 24, 02, 29, 23,
		// 59, 58, which the assertions check as year 2024, day 29 and second 58. Two three-byte
		// channel values, 0x123456 and 0x00FF01, follow.
		String record = "\0\0\0TIM" + (char) 0x24 + (char) 0x02 + (char) 0x29 + (char) 0x23 + (char) 0x59 + (char) 0x58
				+ (char) 0x12 + (char) 0x34 + (char) 0x56 + (char) 0x00 + (char) 0xFF + (char) 0x01;
		int sum = 0;
		for (char c : record.toCharArray())
			sum += c;
		// The final byte is the low byte of the sum of all the bytes before it.
		port.answers.add(record + (char) (sum & 0xFF));
		Object[] sample = logger.getSampleAllChannels();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Long.parseLong((String) sample[0]));
		assertEquals(2024, c.get(Calendar.YEAR));
		assertEquals(29, c.get(Calendar.DAY_OF_MONTH));
		assertEquals(58, c.get(Calendar.SECOND));
		assertArrayEquals(new Object[] { 0x123456, 0x00FF01 }, new Object[] { sample[1], sample[2] });
		// The whole sample comes from a single F00 command.
		assertEquals(List.of("F00"), port.sent);

		// A sum that is one too high is refused as a null return, not as a checksum failure.
		port.answers.add(record + (char) ((sum + 1) & 0xFF));
		assertThrows(InstrCommNullReturnException.class, () -> logger.getSampleAllChannels());
		// A " Not calibrated" answer raises the not-calibrated exception directly from the
		// handler's F00 command.
		port.answers.add(" Not calibrated FET\r\n");
		assertThrows(InstrNotCalibratedException.class, () -> logger.commandhandler.command_F00_engineering());
		// With the logger marked uncalibrated, getSampleAllChannels raises the same exception
		// while no answer is queued.
		logger.iscalibrated = false;
		assertThrows(InstrNotCalibratedException.class, () -> logger.getSampleAllChannels());
	}

	@Test
	void batteryVoltagesStreamedSinceATimeStampStartAtTheFirstNewerOne() throws Exception {
		RBRPhysicalLogger logger = logger(new ScriptedPort());
		logger.streamingBatteryVoltageBuffer = new FixedLengthFIFO<Object[]>(10);
		// as the streaming parser stores them: the time stamp as text, then the voltage
		for (long t = 1000; t <= 3000; t += 1000)
			logger.streamingBatteryVoltageBuffer.offer(new Object[] { Long.toString(t), 11.5 });
		// Of the time stamps 1000, 2000 and 3000, only those after 1500 are returned, oldest
		// first.
		Object[] newer = logger.getStreamedBatteryVoltages(1500L);
		assertEquals(2, newer.length);
		assertEquals("2000", ((Object[]) newer[0])[0]);
	}

	/** A two-channel logger (T, P, 48 header bytes, raw output) whose commands go to the port. */
	private static RBRPhysicalLogger logger(IPortIO port) throws Exception {
		RBRPhysicalLogger logger = new RBRPhysicalLogger(false, new TCPIPTransport("localhost", 1));
		// Commands go through this handler on the given port, not through the TCP transport passed
		// to the constructor.
		logger.commandhandler = new RBRCommandHandler(port);
		logger.firmwareVersion = 6.71;
		logger.model = "TDR-2050";
		logger.channels = new String[] { "T", "P" };
		logger.numberOfChannels = 2;
		logger.capabilities = new Integer[33];
		Arrays.fill(logger.capabilities, 0);
		// Index 3 of capabilities holds the memory header length that getMemoryUsed subtracts.
		logger.capabilities[3] = 48;
		logger.iscalibrated = true;
		return logger;
	}
}
