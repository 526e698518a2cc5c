package com.jalrivio.ruskin.core.microsalinometer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.UiTestSupport;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.server.ServerTestSupport;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.rbrinstrument.logger.L1ServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger.RBRPhysicalLogger;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.transports.TCPIPTransport;
import com.jalrivio.ruskin.stubs.l1logger.MicroSalinometerStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A micro-salinometer reached over TCP on this machine as the program reaches a networked one (the
 * Connect action's RBRManager.addTCPIPLogger, the server's detection, the bridge's join), with the
 * stand-in of stubs/l1-logger answering for it.
 */
class MicroSalinometerJobsTest {

	private static final String SERIAL = "310021";
	private static MicroSalinometerStandIn standIn;
	private static ClientLoggerModel instrument;
	private static ClientMSModel ms;

	@BeforeAll
	static void connect() throws Exception {
		UiTestSupport.setUp();
		ServerTestSupport.startManager();
		standIn = new MicroSalinometerStandIn(SERIAL, "MS-310");
		instrument = connect(standIn, SERIAL);
		ms = instrument.getMicroSalinometer();
	}

	/**
	 * Connects a stand-in by host and port and joins it as the bridge does, with the ports that the
	 * salinometer's model opens pointed at free ones. The server opens the pump channel beside a
	 * salinometer on port 23 (on port 1000); here it is the stand-in's second port.
	 */
	static ClientLoggerModel connect(MicroSalinometerStandIn standIn, String serial) throws Exception {
		int[] ports = standIn.listen(0, 0);
		UiTestSupport.dataStore.setValue(serial + "OUTGOING_SOCKET_DATA_STREAM", Plugins.freePort());
		UiTestSupport.dataStore.setValue(serial + "INCOMING_SOCKET_PUMP_SOFTWARE_CONTROL", Plugins.freePort());
		AtomicReference<L1ServerModel> added = new AtomicReference<L1ServerModel>();
		AtomicReference<HashMap> properties = new AtomicReference<HashMap>();
		AtomicBoolean finished = new AtomicBoolean();
		com.jalrivio.ruskin.L1.events.IServerBroadcastEventListener listener = new com.jalrivio.ruskin.L1.events.IServerBroadcastEventListener() {
			public void instrumentAdded(L1ServerModel model, HashMap map) {
				if (serial.equals(map.get("serialID"))) {
					properties.set(map);
					added.set(model);
				}
			}

			public void instrumentFinishedInitialisation(String instrumentName) {
				finished.set(true);
			}

			public void instrumentRemoved(String instrumentName) {
			}
		};
		com.jalrivio.ruskin.L1.events.ServerEvent.getListenerManager().addListenerObject(listener);
		RBRManager.getInstance().addTCPIPLogger("localhost", ports[0]);
		try {
			assertTrue(Plugins.waitFor(() -> added.get() != null, 30000), "salinometer found");
			TCPIPTransport pump = new TCPIPTransport("localhost", ports[1]);
			pump.enable();
			((RBRPhysicalLogger) added.get().getInstrument()).ms310PumpCommandHandler = new RBRCommandHandler(pump.getPortIO());
			ClientLoggerModel instrument = new ClientLoggerModel(added.get(), properties.get());
			UiTestSupport.join(instrument, properties.get());
			assertTrue(Plugins.waitFor(() -> finished.get() || !added.get().isInitialising(), 30000), "set up");
			instrument.setisInitialising(false);
			return instrument;
		} finally {
			com.jalrivio.ruskin.L1.events.ServerEvent.getListenerManager().removeListenerObject(listener);
		}
	}

	/** J-MS1: the salinometer is set to stream once a second at 6 Hz without storing, and logs. */
	@Test
	void aConnectedSalinometerIsSetUpAndStartedAtOnce() throws Exception {
		assertTrue(Plugins.waitFor(() -> standIn.state() == 0x0200, 10000), "logging");
		int characteristics = standIn.startCharacteristics();
		assertEquals(1, characteristics >> 16 & 1, "inhibit storage");
		assertEquals(1, characteristics >> 30 & 1, "6 Hz profiling");
		assertEquals(0, characteristics >> 18 & 1, "engineering units");
		assertFalse(standIn.streamingRate().equals("00"));
		assertEquals(1, standIn.period());
		assertEquals((double) System.currentTimeMillis(), standIn.clock(), 2000);
		// its standardisation, read from it
		assertEquals("P160", ms.getBottleNumber());
		assertEquals(0.99986, ms.getK15Value(), 1e-12);
		assertEquals(0.70, ms.getCurrentVStandard1(), 1e-12);
		assertEquals(0.03, ms.getCurrentVSample0(), 1e-12);
		assertEquals(0.02, ms.getCurrentVStandard0(), 1e-12);
		assertEquals(0.99986 * 0.68 / 0.72, ms.getAlpha(), 1e-12);
		// the pump under its switches until the software takes it
		assertTrue(standIn.pin("07"));
	}

	/**
	 * J-MS1 standardisation, in the steps of the standardisation page: the sample cell's zero, the
	 * batch's K15, then both cells full of standard seawater; restarting writes them to the
	 * salinometer, and the sample file records them.
	 */
	@Test
	void aStandardisationIsWrittenToTheSalinometer() throws Exception {
		MicroSalinometerStandIn other = new MicroSalinometerStandIn("310022", "MS-310");
		ClientMSModel model = connect(other, "310022").getMicroSalinometer();
		File file = new File(Plugins.logs(), "310022.sal");
		model.startSampleStore(file.getPath());
		model.setNewVSample0(0.031);
		model.setNewKvalue(0.9999);
		model.setNewVSample1(0.752);
		model.setNewVStandard1(0.701);
		model.setNewReferenceTemperature(24.1);
		assertTrue(model.isDirty());
		model.startMS310Logging();
		model.storeNewMS310Calibration();
		model.stopSampleStore();

		double alpha = Math.floor(0.9999 * (0.701 - 0.02) / (0.752 - 0.031) * 1e7) / 1e7;
		assertArrayEquals(new double[] { 0.701, 0.752, 0.9999 }, java.util.Arrays.copyOf(other.correction(), 3), 0);
		assertArrayEquals(new double[] { -alpha * 0.031, alpha, 0, 0 }, other.calibration(0), 1e-15);
		assertArrayEquals(new double[] { -0.02, 1, 24.1, 0 }, other.calibration(2), 1e-15);
		assertFalse(model.isDirty());
		assertEquals(alpha, model.getAlpha(), 0);
		assertEquals(0.031, model.getCurrentVSample0(), 1e-15);
		assertEquals("P160", model.getBottleNumber());
		assertTrue(Plugins.waitFor(() -> other.state() == 0x0200, 10000), "logging again");
		List<String> lines = Files.readAllLines(file.toPath());
		int at = lines.indexOf("Standard Seawater Batch=P160, K15=0.9999");
		assertTrue(at > 0 && lines.get(at - 1).startsWith("New Standardisation at: "), lines.toString());
		assertEquals("Vsample(1)   0.7520000", lines.get(at + 4));
		assertEquals(String.format(java.util.Locale.ENGLISH, "Alpha        %.7f", alpha), lines.get(at + 5));
	}

	/** The Information page's manual disconnect: the server stops the pump and hands it back to its switches. */
	@Test
	void aManualDisconnectHandsThePumpBackToItsSwitches() throws Exception {
		MicroSalinometerStandIn other = new MicroSalinometerStandIn("310023", "MS-310");
		ClientLoggerModel logger = connect(other, "310023");
		logger.getMicroSalinometer().enableSoftwarePumpControl(true);
		logger.getMicroSalinometer().startFillingChamber(true);
		assertTrue(other.pin("14") && !other.pin("07"));
		logger.manualDisconnect();
		assertTrue(Plugins.waitFor(() -> other.pin("07"), 10000), "switches");
		assertFalse(other.pin("14"));
	}

	/** J-MS1 pumps: under software control they fill and flush the cell that the valve selects. */
	@Test
	void thePumpsFillAndFlushTheSelectedCell() throws Exception {
		ms.enableSoftwarePumpControl(true);
		try {
			assertFalse(standIn.pin("07"));
			ms.startFlushingChamber(false);
			assertTrue(standIn.pin("14") && standIn.pin("10") && !standIn.pin("08") && standIn.pin("04"));
			assertTrue(ms.isPumpRunning());
			assertTrue(Plugins.waitFor(() -> standIn.cellLevels()[0] == 0, 15000), "sample cell empty");
			ms.startFillingChamber(false);
			assertTrue(standIn.pin("14") && standIn.pin("08") && !standIn.pin("10"));
			assertTrue(Plugins.waitFor(() -> standIn.cellLevels()[0] == 1, 15000), "sample cell full");
			ms.stopPump(false);
			assertFalse(standIn.pin("14"));
			assertFalse(ms.isPumpRunning());
			// a timed flush of the standard cell stops by itself
			ms.startPump(true, false, 1);
			assertTrue(Plugins.waitFor(() -> standIn.pin("14") && !standIn.pin("04"), 2000), "standard cell flushing");
			assertTrue(Plugins.waitFor(() -> !ms.isPumpRunning() && !standIn.pin("14"), 15000), "stopped");
			assertEquals(0.5, standIn.cellLevels()[1], 0.2);
		} finally {
			ms.stopPump(true);
			ms.enableSoftwarePumpControl(false);
		}
	}

	/**
	 * J-MS1 sample file: a header with the standardisation, comments and samples on demand, and
	 * with the MS310 preferences, samples every MS310_SAMPLE_STORE_INTERVAL seconds once the
	 * salinometer has restarted, only while MS310_SAMPLE_STORE_AUTO is set.
	 */
	@Test
	void theSampleFileTakesCommentsAndSamples() throws Exception {
		File file = new File(Plugins.logs(), "310021.sal");
		UiTestSupport.dataStore.setValue("MS310_SAMPLE_STORE_AUTO", false);
		UiTestSupport.dataStore.setValue("MS310_SAMPLE_STORE_INTERVAL", 1);
		// what the live plot found last
		ms.setTemperatureValue(24.0);
		ms.setSampleConductivity(0.68);
		ms.setStandardConductivity(0.68);
		ms.setSalinityValue(35.0);
		ms.setStandardDeviationOfSalinity(0.0001);
		ms.setAveragingTime(30);
		ms.setComment("Bottle 7");
		ms.startSampleStore(file.getPath());
		try {
			ms.storeCommentNow();
			ms.storeSampleNow();
			List<String> lines = Files.readAllLines(file.toPath());
			assertEquals("RBR MS-310  1.2 310021", lines.get(0));
			assertEquals("Bottle 7", lines.get(2));
			assertTrue(lines.get(4).startsWith("File opened at: "));
			assertEquals("Standard Seawater Batch=P160, K15=0.99986", lines.get(6));
			assertEquals("Vstandard(0) 0.0200000", lines.get(7));
			assertEquals(String.format(java.util.Locale.ENGLISH, "Alpha        %.7f", 0.99986 * 0.68 / 0.72), lines.get(11));
			assertTrue(lines.get(16).matches("\\d{8} \\d{6} Bottle 7"), lines.get(16));
			assertTrue(lines.get(18).matches("\\d{8} \\d{6}    24.0000    1.00000    35.0000    0.00010    30    "), lines.get(18));
			assertTrue(Plugins.waitFor(() -> !ms.isRestarting(), 30000), "restarted");
			Thread.sleep(1500);
			assertEquals(19, Files.readAllLines(file.toPath()).size(), "nothing stored while automatic storing is off");
			UiTestSupport.dataStore.setValue("MS310_SAMPLE_STORE_AUTO", true);
			assertTrue(Plugins.waitFor(() -> Files.readAllLines(file.toPath()).size() >= 21, 15000), "stored every second");
		} finally {
			ms.stopSampleStore();
			UiTestSupport.dataStore.setToDefault("MS310_SAMPLE_STORE_AUTO");
			UiTestSupport.dataStore.setToDefault("MS310_SAMPLE_STORE_INTERVAL");
		}
		int stored = Files.readAllLines(file.toPath()).size();
		Thread.sleep(1500);
		assertEquals(stored, Files.readAllLines(file.toPath()).size(), "stopped");
	}

	/** J-MS1: once a second the current sample goes out on the salinometer's data socket. */
	@Test
	void theCurrentSampleGoesOutOnTheDataSocket() throws Exception {
		ms.setTemperatureValue(24.0);
		ms.setSampleConductivity(0.68);
		ms.setStandardConductivity(0.68);
		ms.setSalinityValue(35.0);
		ms.setStandardDeviationOfSalinity(0.0001);
		ms.setAveragingTime(30);
		assertTrue(instrument.isDataSocketOpen());
		try (Socket client = new Socket("localhost", UiTestSupport.dataStore.getInt(SERIAL + "OUTGOING_SOCKET_DATA_STREAM"))) {
			client.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			assertTrue(in.readLine().startsWith("TelnetAppender"));
			String line = in.readLine();
			while (line.isEmpty())
				line = in.readLine();
			assertTrue(line.matches("\\d{8} \\d{6} 24.0000 1.00000 35.0000 0.00010 30 "), line);
		}
	}

	/**
	 * J-MS1 listener: the pump-control server on the salinometer's port takes the mode, reply, fill,
	 * flush, cycle, stop and help commands, one a line, also several sent at once.
	 */
	@Test
	void thePumpControlServerTakesCommands() throws Exception {
		assertTrue(ms.isPumpSocketServerOpen());
		try (Socket client = new Socket("localhost", UiTestSupport.dataStore.getInt(SERIAL + "INCOMING_SOCKET_PUMP_SOFTWARE_CONTROL"))) {
			client.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			PrintStream out = new PrintStream(client.getOutputStream(), true);
			out.print("REPLY on\r\nREPLY\r\n");
			assertEquals("ON", in.readLine());
			assertEquals("ON", in.readLine());
			out.print("MODE off\r\n");
			assertEquals("Software control disabled", in.readLine());
			out.print("FILL\r\n");
			assertEquals("Software control MODE is disabled.", in.readLine());
			out.print("MODE on\r\n");
			assertEquals("Software control enabled", in.readLine());
			assertFalse(standIn.pin("07"));
			out.print("FILL -s\r\n");
			assertEquals("Filling standard cell", in.readLine());
			assertTrue(standIn.pin("14") && standIn.pin("08") && !standIn.pin("04"));
			out.print("FLUSH\r\n");
			assertEquals("Pump is running. Pump must be stopped before sending commands", in.readLine());
			out.print("STOP\r\n");
			assertEquals("Pump stopped", in.readLine());
			assertFalse(standIn.pin("14"));
			out.print("FLUSH 0\r\n");
			assertEquals("Time must be greater than zero. Not starting pump", in.readLine());
			out.print("CYCLE 1 1\r\n");
			assertEquals("Cycle 1/1  Flushing sample cell  1s remaining", in.readLine());
			assertTrue(standIn.pin("10") && standIn.pin("04"));
			assertEquals("Cycle 1/1  Filling sample cell  1s remaining", in.readLine());
			assertEquals("Pump stopped", in.readLine());
			out.print("HELP\r\n");
			assertEquals("FILL    Enables the filling pump for a given cell for a given amount of time", in.readLine());
			for (int i = 0; i < 6; i++)
				in.readLine();
			out.print("SPIN\r\n");
			assertEquals("'SPIN' is an unknown command", in.readLine());
			out.print("MODE off\r\nREPLY off\r\nREPLY\r\n");
			assertEquals("Software control disabled", in.readLine());
			assertEquals("OFF", in.readLine());
			assertTrue(standIn.pin("07"));
		}
	}
}
