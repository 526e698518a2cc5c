/*
 * Drives the simulator's command parser through the L2 driver's command handler over a local TCP
 * link. Each test gets a fresh simulated two-channel logger, temperature then pressure, each with
 * a calibration; connect builds it, and the logger is stopped and closed afterwards. Replies are
 * checked against the same description object the simulator answers from, so settings written
 * through the handler show up in that object. Helpers read and parse a command's one-line reply,
 * and enable puts the logger into continuous logging. Tests that stream, download or check logging
 * state call enable first.
 */
package com.jalrivio.ruskin.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.L2.common.L2HeaderParser;
import com.jalrivio.ruskin.common.DataSize;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.logger2.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2TemperatureCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.simulation.L2D_Virtuoso;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.CRC16CCITT;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2CommandHandler;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.LoggerCommands.Command;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.LoggerCommands.Key;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The TCP logger simulator answers the commands of the L2 driver, sent over TCP and parsed by the
 * driver's command handler in the forms the physical L2 code uses.
 */
class L2SimulatorCommandParserTest {

	/**
	 * Captures one reply line without its CR LF as group 1. The link returns that group, or null
	 * when the line is empty, and drops everything up to the line's end from its buffer.
	 */
	private static final String LINE = "(.*)\r\n";

	private L2Description description;
	/**
	 * Holds the simulator server and the socket the handler talks through; it is rebuilt for every
	 * test.
	 */
	private SimulatorLink link;
	private L2CommandHandler logger;

	@BeforeAll
	static void logFiles() throws Exception {
		Plugins.logs();
	}

	@BeforeEach
	void connect() throws Exception {
		// Channels are numbered from 1 in this order, so CHANNEL 1 reads back as temperature and
		// channel 2 as pressure.
		description = new L2D_Virtuoso(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey() });
		// The second calibration's time and its second coefficient, 800.0, are what CALIBRATION 2
		// reads back as datetime 20210102030405 and c1.
		description.setCalibrations(new ICalibration[] {
				new L2TemperatureCalibration(new Double[] { 3.5e-3, -2.5e-4, 2.5e-6, -7.5e-8 }, new LocalDateTime(2020, 5, 4, 3, 2, 1), 0),
				new L2GenericCalibration(new Double[] { -10.0, 800.0, 0.0, 0.0 }, new LocalDateTime(2021, 1, 2, 3, 4, 5), 1) });
		// Both are on, so the simulator reports tide and USB streaming as allowed.
		description.setHasTides(true);
		description.setHasUSBStreaming(true);
		link = new SimulatorLink(description);
		logger = new L2CommandHandler(link);
	}

	@AfterEach
	void stopLogging() throws Exception {
		// Sent straight to the simulator's parser, not over the socket, so any logging a test
		// began is stopped before the link closes.
		link.responder().getLoggerResponse("stop");
		link.close();
	}

	/**
	 * Sends the command and waits up to 500 ms for one line. The line is split into key-value
	 * pairs after the command's name.
	 */
	private HashMap<String, String> read(Command command) throws Exception {
		return logger.parseKeyValuesFromResponse(command.toString(), logger.readValueFromLogger(command, LINE, 500));
	}

	/**
	 * Like read, but for a reply carrying one value, such as ENABLE answering logging.
	 */
	private String value(Command command) throws Exception {
		return logger.parseValueFromResponse(command.toString(), logger.readValueFromLogger(command, LINE, 500));
	}

	/** Configures continuous sampling every period ms from a second ago, erases and enables. */
	private void enable(int period) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		// A start one second in the past has already come when ENABLE is sent; the end is one hour
		// on. Both are fourteen digits, seconds last.
		assertTrue(logger.writeSingleValueToLogger(Command.STARTTIME, format.format(new Date(System.currentTimeMillis() - 1000)), true));
		assertTrue(logger.writeSingleValueToLogger(Command.ENDTIME, format.format(new Date(System.currentTimeMillis() + 3600000)), true));
		HashMap<String, String> sampling = new HashMap<String, String>();
		sampling.put(Key.MODE.toString(), "continuous");
		sampling.put(Key.PERIOD.toString(), Integer.toString(period));
		// Mode and period go in one SAMPLING command, with the period in ms; for example, 250
		// reads back as getLoggingSamplingPeriod 250.
		assertTrue(logger.writeMulipleValuesToLogger(Command.SAMPLING, sampling, true));
		// The permission is asked for first and must be answered memclear before the clear itself
		// is sent.
		assertEquals("memclear", logger.permitCommand(Command.MEMCLEAR, true));
		// Allows 3 s for the clear's reply, so memory holds only samples from this run.
		logger.sendAndReceiveRegExpRBR(Command.MEMCLEAR.toString(), Command.MEMCLEAR, 3000, LINE, 1);
		// ENABLE answers with the logger's state, which must already be logging.
		assertEquals("logging", value(Command.ENABLE));
	}

	@Test
	void answersIdentificationAndSetUpFromTheDescription() throws Exception {
		// Detection sends A with a CR. The reply starts with RBR and splits on spaces into four
		// fields: RBR, the model, a number of at least 10, and a six-character field.
		String[] detection = link.sendAndReceiveRegExp("A\r", 500, "(RBR .*)\r\n", 1).split(" ");
		assertEquals(4, detection.length);
		assertEquals(description.getModel(), detection[1]);
		assertTrue(Double.parseDouble(detection[2]) >= 10);
		assertEquals(6, detection[3].length());

		HashMap<String, String> id = read(Command.ID);
		assertEquals(description.getSerialID(), id.get("serial"));
		// The firmware version is compared as a number, not as text.
		assertEquals(description.getFirmwareVersion(), Double.valueOf(id.get("version")));
		assertEquals("115200", read(Command.SERIAL).get("baudrate"));
		assertEquals("on", read(Command.CONFIRMATION).get("state"));

		// Unlocking with this key answers LOCK off. The tide, USB-streaming and output-format
		// reads come after it, and locking again answers on.
		assertEquals("off", logger.parseValueFromResponse("LOCK", logger.unlockCommands(123456L, true)));
		assertEquals("allowed", read(Command.TIDE).get("permission"));
		assertEquals("allowed", read(Command.STREAMUSB).get("permission"));
		assertEquals(L2OutputFormat.RAWTEXT01, L2OutputFormat.stringToL2OuputFormat(read(Command.OUTPUTFORMAT).get("type")));
		assertEquals("on", logger.parseValueFromResponse("LOCK", logger.lockCommands(true)));

		// Two channel keys give a count of 2.
		assertEquals("2", read(Command.CHANNELS).get("count"));
		HashMap<String, String> channel = logger.parseKeyValuesFromResponse("CHANNEL 1", logger.readValueFromLogger(Command.CHANNEL, 1, LINE));
		assertEquals(L2ChannelKeyEnum.TEMPERATURE.getKey(), channel.get("type"));
		assertEquals(1, Integer.parseInt(channel.get("module")));
		assertEquals(description.getLatency(), Integer.valueOf(channel.get("latency")));
		HashMap<String, String> calibration = logger.parseKeyValuesFromResponse("CALIBRATION 2", logger.readValueFromLogger(Command.CALIBRATION, 2, LINE));
		assertEquals(L2ChannelKeyEnum.PRESSURE.getKey(), calibration.get("type"));
		assertEquals("20210102030405", calibration.get("datetime"));
		assertEquals(800.0, Double.parseDouble(calibration.get("c1")));

		assertEquals(L2Power.Source.INT, L2Power.Source.stringToSource(read(Command.POWERSTATUS).get("source")));
		// Nothing set the sampling, so these are the simulator's defaults: continuous, every 1000
		// ms.
		HashMap<String, String> sampling = read(Command.SAMPLING);
		assertEquals("continuous", sampling.get("mode"));
		assertEquals("1000", sampling.get("period"));
		// The reply's closing $ lies outside the group, so only SVN $Rev: 0 is returned.
		assertEquals("SVN $Rev: 0", logger.readValueFromLogger("#", Command.SVN, "(SVN \\$Rev: .*) \\$\r\n"));
	}

	@Test
	void takesTheDeploymentAndStartsLogging() throws Exception {
		// USB streaming goes off and the serial speed to 9600 before logging starts; each write
		// must be confirmed.
		assertTrue(logger.writeSingleValueToLogger(Command.STREAMUSB, Key.STATE, "off", true));
		HashMap<String, String> baud = new HashMap<String, String>();
		baud.put(Key.BAUDRATE.toString(), "9600");
		assertTrue(logger.writeMulipleValuesToLogger(Command.SERIAL, baud, true));
		enable(250);

		// The simulator stored the written settings in the shared description.
		assertEquals(250, description.getLoggingSamplingPeriod().intValue());
		assertEquals(9600, description.getSerialConnectionSpeed().intValue());
		assertEquals("logging", value(Command.VERIFY));
		assertEquals("logging", value(Command.STATUS));
		assertEquals("stopped", value(Command.STOP));
	}

	@Test
	void downloadsTheRecordedMemoryWithItsHeaderAndCrc() throws Exception {
		// At a 20 ms period, 300 ms of logging gives about 15 samples, well above the three the
		// size check needs.
		enable(20);
		Thread.sleep(300);
		assertEquals("stopped", value(Command.STOP));

		// MEMINFO USED answers a count with a unit, like 536 bytes; the unit is stripped before
		// parsing.
		int used = Integer.parseInt(logger.parseValueFromResponse("MEMINFO USED",
				logger.readValueFromLogger(Command.MEMINFO, Key.USED, LINE)).replace(" bytes", ""));
		// Asks for the used bytes from offset 0 of memory 1. The reply line's third field echoes
		// the length and its fourth the offset, and the data follow it.
		String[] reply = logger.readBinaryDataReturnedLength(1, 0, used, LINE, 2000).split(" ");
		assertEquals(used, Integer.parseInt(reply[2]));
		assertEquals(0, Integer.parseInt(reply[3]));
		// The data come one char per byte, followed by two CRC bytes.
		char[] chars = logger.readFixedLengthCharArrayFromRXBuffer(used + 2, 2000, true);
		char[] data = new char[used];
		byte[] bytes = new byte[used];
		for (int i = 0; i < used; i++) {
			data[i] = chars[i];
			bytes[i] = (byte) chars[i];
		}
		// The CRC over the data is sent high byte first, so bytes 0x12 0x34 give 0x1234.
		assertEquals(CRC16CCITT.calulate_CRC(data).intValue(), ((chars[used] & 0xFF) << 8) + (chars[used + 1] & 0xFF));

		// The first 512 bytes are the header, holding the version, serial and sampling period.
		L2HeaderParser header = new L2HeaderParser(bytes);
		assertTrue(header.isValid());
		assertEquals(512, header.getHeaderLength().intValue());
		assertEquals(description.getFirmwareVersion(), header.getVersion());
		assertEquals(Integer.parseInt(description.getSerialID()), header.getSerial().intValue());
		assertEquals(20, header.getSamplingPeriod().intValue());
		// Whole 8-byte records follow the header, at least three of them; used 536 gives three.
		assertTrue(used >= 512 + 3 * 8 && (used - 512) % 8 == 0, "used " + used);
		for (int i = 512; i < used; i += 8) {
			// Each record holds two little-endian 32-bit counts, temperature then pressure in
			// channel order. Bytes 10 27 00 00 give 0x2710, which is 10000.
			int temperature = (bytes[i] & 0xFF) + ((bytes[i + 1] & 0xFF) << 8) + ((bytes[i + 2] & 0xFF) << 16) + ((bytes[i + 3] & 0xFF) << 24);
			int pressure = (bytes[i + 4] & 0xFF) + ((bytes[i + 5] & 0xFF) << 8) + ((bytes[i + 6] & 0xFF) << 16) + ((bytes[i + 7] & 0xFF) << 24);
			// Temperature must lie strictly inside the full scale, while pressure may reach either
			// end.
			assertTrue(temperature > 0 && temperature < DataSize.L2_FULLSCALE, Integer.toHexString(temperature));
			assertTrue(pressure >= 0 && pressure <= DataSize.L2_FULLSCALE, Integer.toHexString(pressure));
		}

		// A chunk past the end of the memory is empty: no bytes follow, the next reply comes next.
		assertEquals("0", logger.readBinaryDataReturnedLength(1, used, 100, LINE, 2000).split(" ")[2]);
		// The download left the logger stopped.
		assertEquals("stopped", value(Command.STATUS));
	}

	@Test
	void streamsSamplesInTheOutputFormatWhileLogging() throws Exception {
		// Streaming goes on before enabling, so samples arrive without being asked for.
		assertTrue(logger.writeSingleValueToLogger(Command.STREAMUSB, Key.STATE, "on", true));
		enable(50);

		// A sample line is a millisecond timestamp followed by the two channel counts, separated
		// by a comma.
		String format = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\d+, \\d+";
		// A Ready: prefix before the sample is dropped before matching.
		String streamed = logger.readValueFromRXBuffer(L2OutputFormat.RAWTEXT01.getReceiveExpression(), 1000).replaceFirst("Ready: ", "");
		assertTrue(streamed.matches(format), streamed);
		// While logging, FETCH answers one sample in the same form.
		String fetched = logger.readValueFromLogger(Command.FETCH, L2OutputFormat.RAWTEXT01.getReceiveExpression(), 1000);
		assertTrue(fetched.replaceFirst("Ready: ", "").matches(format), fetched);
	}

	@Test
	void streamsTheSamplesTakenWhileStreamingWasOffOneALine() throws Exception {
		assertTrue(logger.writeSingleValueToLogger(Command.STREAMUSB, Key.STATE, "off", true));
		enable(50);
		// Samples build up for 300 ms while streaming is off.
		Thread.sleep(300);
		assertTrue(logger.writeSingleValueToLogger(Command.STREAMUSB, Key.STATE, "on", true));

		// The first line streamed once streaming comes on must hold exactly one sample, in the
		// same form as a live one.
		String streamed = logger.readValueFromRXBuffer(L2OutputFormat.RAWTEXT01.getReceiveExpression(), 1000).replaceFirst("Ready: ", "");
		assertTrue(streamed.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\d+, \\d+"), streamed);
	}

	@Test
	void takesACalibrationWithoutCoefficientsAndRefusesATimeWithANonDigit() throws Exception {
		// Sent straight to the simulator's parser, a datetime given without coefficients is taken.
		// The reply reports channel index 1 and has no c0.
		String calibration = link.responder().getLoggerResponse("calibration 1 datetime = 20220304050607");
		assertTrue(calibration.startsWith("CALIBRATION 1 channelindex = 1") && !calibration.contains("c0"), calibration);

		// Kept so the check below can show the refused write changed nothing.
		String start = value(Command.STARTTIME);
		// A start time with a letter among its digits is refused with E0108.
		assertTrue(link.responder().getLoggerResponse("starttime = 2022030405x607").startsWith("E0108"));
		assertEquals(start, value(Command.STARTTIME));
	}

	@Test
	void commandsForWhatTheLoggerLacksAreInvalid() {
		// Each read ends in an InstrCommCommandException; for fast continuous sampling the
		// exception carries code 2.
		InstrCommCommandException fastSampling = assertThrows(InstrCommCommandException.class, () -> read(Command.FASTCONTINUOUS));
		assertEquals(2, fastSampling.getExceptionCode().intValue());
		assertThrows(InstrCommCommandException.class, () -> read(Command.FEBAUD));
		assertThrows(InstrCommCommandException.class, () -> read(Command.ALTITUDE));
	}
}
