package com.jalrivio.ruskin.server.rbrinstrument.logger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.L1.events.IServerBroadcastEventListener;
import com.jalrivio.ruskin.L1.events.ServerEvent;
import com.jalrivio.ruskin.common.RBRCommonUtilities;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.filereaders.HexFileDataReader;
import com.jalrivio.ruskin.data.filewriters.HexFileDataWriter;
import com.jalrivio.ruskin.data.io.HexUtils;
import com.jalrivio.ruskin.server.ServerTestSupport;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.common.ServerClientChannel;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationFailedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.stubs.l1logger.L1LoggerStandIn;

import java.io.File;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * An L1 logger reached over TCP on this machine the way the program reaches a networked one
 * (RBRManager.addTCPIPLogger, detection, RBRPhysicalLogger under L1ServerModel), with the L1 logger
 * stand-in of stubs/l1-logger answering for it. The tests follow one deployment in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PhysicalL1OverTcpTest {

	/**
	 * This is the logger with serial 904001 that tests 1, 2, 3 and 6 share; state written by one
	 * test is seen by the next.
	 */
	private static L1ServerModel l1;

	@BeforeAll
	static void connect() throws Exception {
		Plugins.start();
		ServerTestSupport.startManager();
		l1 = connect("904001");
	}

	private static L1ServerModel connect(String serial) throws Exception {
		return connect(new L1LoggerStandIn(serial), serial);
	}

	/** Adds a stand-in logger by host and port as the Connect TCP/IP action does; waits for its set-up. */
	private static L1ServerModel connect(L1LoggerStandIn logger, String serial) throws Exception {
		// Listening on port 0 takes a free port, and its number is what addTCPIPLogger is given.
		int port = logger.listen(0);
		AtomicReference<L1ServerModel> added = new AtomicReference<L1ServerModel>();
		IServerBroadcastEventListener listener = new IServerBroadcastEventListener() {
			public void instrumentAdded(L1ServerModel loggerModel, HashMap properties) {
				// Filtering on serialID keeps loggers connected by other tests from satisfying
				// this wait.
				if (serial.equals(properties.get("serialID")))
					added.set(loggerModel);
			}

			public void instrumentFinishedInitialisation(String instrumentName) {
			}

			public void instrumentRemoved(String instrumentName) {
			}
		};
		// The listener is registered before the logger is added, so the instrumentAdded event
		// cannot fire before anyone is listening.
		ServerEvent.getListenerManager().addListenerObject(listener);
		RBRManager.getInstance().addTCPIPLogger("localhost", port);
		try {
			// The wait needs both the event and the end of initialisation, for up to 30 s; the
			// listener is removed even when the wait fails.
			assertTrue(Plugins.waitFor(() -> added.get() != null && !added.get().isInitialising(), 30000), "found and set up");
		} finally {
			ServerEvent.getListenerManager().removeListenerObject(listener);
		}
		return added.get();
	}

	@Test
	@Order(1)
	void detectionReadsIdentityCapabilitiesCalibrationAndStatus() throws Exception {
		assertEquals("TDR-2050", l1.getModel());
		assertEquals(6.71, l1.getFirmwareVersion(), 1e-9);
		assertTrue(l1.isSupported());
		assertArrayEquals(new Object[] { "T", "P" }, l1.getInstrumentChannels());
		assertEquals(48, l1.getMemoryHeaderLength());
		// The capacity is the logger's 8380416 bytes less the 48-byte header.
		assertEquals(8380416 - 48, l1.getMemoryCapacity());
		assertEquals(0, l1.getMemoryUsed());
		assertEquals(500, l1.getInstrumentSampleLatency());
		assertTrue(l1.hasSamplingLED() && l1.hasEngineeringUnitsOutput() && !l1.hasStreaming() && !l1.hasAveraging());
		assertEquals(11603, l1.getBatteryVoltage(), 1);
		assertTrue(l1.isCalibrated());
		// These are the coefficients of the second channel, P.
		assertArrayEquals(new Double[] { 0.0, 100.0, 0.0, 0.0 }, l1.getCalibrationCoefficients()[1].getCoefficients());
		assertEquals(RBRInstrumentState.STATE_NOT_ENABLED.getHexValue(), l1.getInstrumentStateValue());
		assertFalse(l1.getLoggingEnabled());
		// a command this logger lacks is answered as unknown, and the next one is answered again
		RBRCommandHandler handler = ((RBRPhysicalLogger) l1.getInstrument()).commandhandler;
		// After an unknown-command answer the handler still gets a proper status reply to T, so
		// the exchange stays in step.
		assertThrows(InstrCommUnknownCommandException.class, () -> handler.command_IW());
		assertTrue(handler.command_T().startsWith("Logger status 00"));
	}

	@Test
	@Order(2)
	void clockAndScheduleAreWrittenToTheLogger() throws Exception {
		// The clock is the current time cut to whole seconds and moved back a day, so it cannot
		// match the host by chance; reads are allowed 2 s of drift.
		Date clock = new Date(System.currentTimeMillis() / 1000 * 1000 - 86400000L);
		l1.setTime(clock);
		assertEquals((double) clock.getTime(), l1.getInstrument().getTime().getTime(), 2000);
		assertEquals((double) clock.getTime(), l1.getTime().getTime(), 2000);
		// Logging starts 3 s after the logger's clock on a whole second, ends an hour later and
		// samples once a second.
		Date start = new Date(l1.getTime().getTime() / 1000 * 1000 + 3000);
		l1.setLoggingStartTime(start);
		l1.setLoggingEndTime(new Date(start.getTime() + 3600000));
		l1.setLoggingSamplingPeriod(1);
		l1.setSamplingLEDEnabled(true);
		assertEquals(start, l1.getInstrument().getLoggingStartTime());
		assertEquals(new Date(start.getTime() + 3600000), l1.getInstrument().getLoggingEndTime());
		assertEquals(1, l1.getInstrument().getLoggingSamplingPeriod());
	}

	@Test
	@Order(3)
	void enabledLoggerLogsIsSampledStoppedAndDownloadedToAHexFile() throws Exception {
		Date start = l1.getLoggingStartTime();
		l1.setLoggingEnabled(true);
		// 0x0200 is the logging state, the same value the status decoding gives for "Logger status
		// 02".
		assertTrue(Plugins.waitFor(() -> l1.getInstrumentStateValue() == 0x0200, 10000), "logging");
		assertTrue(l1.getLoggingEnabled());
		// the memory's time stamp takes the room of two samples
		assertTrue(Plugins.waitFor(() -> l1.getMemorySamplesStored() >= 2 + 3, 10000), "samples stored");
		// A live sample holds the time as a millisecond string and the two channel values.
		Object[] live = l1.getSampleAllChannels();
		assertEquals(3, live.length);
		assertEquals((double) l1.getTime().getTime(), Long.parseLong((String) live[0]), 2000);
		l1.setLoggingEnabled(false);
		assertEquals(RBRInstrumentState.STATE_LOGGING_STOPPED_STOP_COMMAND.getHexValue(), l1.getInstrumentStateValue());

		int used = l1.getMemoryUsed();
		l1.startDownload(false);
		assertTrue(Plugins.waitFor(() -> l1.getDownloadProgress() >= 1.0, 20000), "downloaded");
		byte[] image = l1.transferDownload();
		// The downloaded image is the 48-byte header followed by the memory in use.
		assertEquals(48 + used, image.length);
		char[] header = new char[47];
		for (int i = 0; i < header.length; i++)
			header[i] = (char) (image[i] & 0xFF);
		// Byte 47 of the header holds the checksum of the 47 bytes before it.
		assertEquals(image[47] & 0xFF, RBRCommonUtilities.calculateCheckSum(header));

		// The dataset as the download page builds it from the image, written to a .hex file and read back.
		RuskinDataset dataset = new RuskinDataset();
		dataset.setMemoryImage(HexUtils.bytearray2intarray(image));
		dataset.setLoggerModel(l1.getModel());
		dataset.setLoggerFirmware(l1.getFirmwareVersion());
		dataset.setLoggerSerial(Integer.parseInt(l1.getSerialID()));
		dataset.setLoggerMemoryType(l1.getMemoryType());
		dataset.setHostTime(new LocalDateTime());
		dataset.setLoggerTime(new LocalDateTime(l1.getTime()));
		dataset.setLoggingStart(new LocalDateTime(start));
		dataset.setLoggingEnd(new LocalDateTime(l1.getLoggingEndTime()));
		dataset.setSamplePeriod(new Duration(1000));
		dataset.setNBytesInMemoryHeader(l1.getMemoryHeaderLength());
		dataset.setMode(RBRInstrumentState.STATE_LOGGING.getEnglishMessage());
		ICalibration[] calibrations = l1.getCalibrationCoefficients();
		for (int i = 0; i < 2; i++) {
			MeasuredChannel channel = new MeasuredChannel((String) l1.getInstrumentChannels()[i]);
			channel.setKey((i + 1) + ": " + channel.getType().getCalibrationName());
			// Channel 0 (T) gets a temperature calibration, and the pressure channel gets a
			// generic one built from the same coefficients.
			channel.setCalibration(i == 0 ? new TemperatureCalibration(calibrations[i].getCoefficients())
					: new GenericCalibration(calibrations[i].getCoefficients()));
			dataset.addChannel(channel);
		}
		dataset.int2dataset();
		// Each sample takes 6 bytes, three for each of the two channels, after 12 bytes of time
		// stamp; for example, 30 bytes used gives 3 samples.
		int samples = (used - 12) / 6;
		assertTrue(samples >= 3, "samples " + samples);
		assertEquals(samples, dataset.getNSamples());
		File hex = new File(Plugins.logs(), "904001.hex");
		dataset.setFilename(hex.getPath());
		new HexFileDataWriter(hex.getPath(), dataset).writeData();

		HexFileDataReader reader = new HexFileDataReader(hex);
		reader.readData();
		RuskinDataset read = reader.getDataset();
		assertEquals(samples, read.getNSamples());
		// The time axis starts at the logging start and advances 1000 ms a sample, so the last x
		// is start + 1000 × (samples - 1).
		assertEquals(start.getTime(), read.getEngineeringChannel(0).getX(0).longValue());
		assertEquals(start.getTime() + 1000L * (samples - 1), read.getEngineeringChannel(0).getX(samples - 1).longValue());
		for (int s = 0; s < samples; s++) {
			double temperature = read.getEngineeringChannel(0).getY(s).doubleValue();
			// Each temperature read back from the file must match the one written within 1e-4 and
			// lie between 5 and 20.
			assertEquals(dataset.getEngineeringChannel(0).getY(s).doubleValue(), temperature, 1e-4);
			assertTrue(temperature > 5 && temperature < 20, "temperature " + temperature);
		}
	}

	/** The watchdog takes up the logger's state after the set-up; an enable made at once is kept. */
	@Test
	@Order(4)
	void anEnableRightAfterConnectingIsKept() throws Exception {
		L1ServerModel logger = connect("904002");
		logger.setLoggingEnabled(true);
		assertTrue(Plugins.waitFor(() -> logger.getInstrumentStateValue() == 0x0100, 10000), "waiting for its start");
		assertTrue(logger.getLoggingEnabled());
		// Logging is turned off and the logger disconnected, so it does not keep logging while
		// later tests run.
		logger.setLoggingEnabled(false);
		logger.manualDisconnect();
	}

	/**
	 * A logger without thresholding answers the threshold direction as unsupported, and its channel stays up; lost
	 * under the RPC-side model, this network logger (not a micro salinometer) has its transport shut down.
	 */
	@Test
	@Order(5)
	void thresholdDirectionKeepsTheChannelOfALoggerWithoutThresholdingAndItsLossShutsItDown() throws Exception {
		L1ServerModel logger = connect("904003");
		ServerLoggerModel model = new ServerLoggerModel(logger.getInstrument());
		model.setRPCChannel(new ServerClientChannel(model));
		// The unsupported answer is raised to the caller, and the RPC channel is still in place
		// afterwards.
		assertThrows(InstrCapabilityUnsupportedException.class, model::getThresholdingWhenGreaterThan);
		assertNotNull(model.getRPCChannel());
		model.instrumentLost();
		// instrumentLost on this network logger leaves its transport disabled.
		assertFalse(((RBRPhysicalLogger) logger.getInstrument()).getTransport().isEnabled());
	}

	/** A calibration the logger refuses, one that leaves out its second channel, leaves the RPC-side model's calibration as the logger's. */
	@Test
	@Order(6)
	void refusedCalibrationIsNotTakenAsTheLoggers() throws Exception {
		ServerLoggerModel model = new ServerLoggerModel(l1.getInstrument());
		ICalibration[] calibrations = model.getCalibrationCoefficients();
		// The array carries one calibration for a two-channel logger; the refusal leaves the
		// model's calibrations as they were read.
		assertThrows(InstrCalibrationFailedException.class, () -> model.setCalibrationCoefficients(new ICalibration[] { calibrations[0] }));
		assertArrayEquals(calibrations, model.getCalibrationCoefficients());
	}

	/**
	 * A conductivity logger (the stand-in given a conductivity channel and the spare storage area for the correction)
	 * read by the RPC-side model: a correction written through the model is the one it reads back, as the logger does.
	 */
	@Test
	@Order(7)
	@SuppressWarnings("unchecked")
	void writtenConductivityCorrectionIsReadBack() throws Exception {
		Constructor<L1LoggerStandIn> create = L1LoggerStandIn.class.getDeclaredConstructor(String.class, String.class, String.class,
				String[].class, double[][].class);
		Field capabilities = L1LoggerStandIn.class.getDeclaredField("capabilities"), tables = L1LoggerStandIn.class.getDeclaredField("tables");
		Method present = L1LoggerStandIn.class.getDeclaredMethod("present");
		AccessibleObject.setAccessible(new AccessibleObject[] { create, capabilities, tables, present }, true);
		L1LoggerStandIn standIn = create.newInstance("904004", "TDR-2050", "6.71", new String[] { "C", "T", "P" },
				new double[][] { { 0, 100, 0, 0 }, { 3.5e-3, -2.5e-4, 2.7e-6, 2.3e-8 }, { 0, 100, 0, 0 } });
		((Map<Integer, Integer>) capabilities.get(standIn)).put(8, 8);
		present.invoke(standIn);
		((Map<String, byte[]>) tables.get(standIn)).put("0600", new byte[33]);
		L1ServerModel logger = connect(standIn, "904004");
		ServerLoggerModel model = new ServerLoggerModel(logger.getInstrument());
		Double[] correction = { 1.0, 2.0, 3.0, 4.0 };
		// Before any write, the correction reads as four zeros from the zeroed table.
		assertArrayEquals(new Double[] { 0.0, 0.0, 0.0, 0.0 }, model.getCondCorrCoefficients());
		model.setCondCorrCoefficients(correction);
		// Both the logger and the model give back the written correction.
		assertArrayEquals(correction, logger.getInstrument().getCondCorrCoefficients(), "the logger's");
		assertArrayEquals(correction, model.getCondCorrCoefficients(), "the model's");
	}
}
