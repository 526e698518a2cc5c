package com.jalrivio.ruskin.core.microsalinometer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.UiTestSupport;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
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
import java.util.ArrayList;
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
		// what Platform.getOS() answers from under OSGi (the TCP/IP port asks it)
		System.setProperty("osgi.os", System.getProperty("os.name").toLowerCase());
		boolean started = false;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			started |= t.getName().equals("TCPIPServer") && t.isAlive();
		}
		if (!started) {
			RBRManager.getInstance().configureAndStart(false, new ArrayList<String>(), new HashMap<String, Integer>());
		}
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
		UiTestSupport.dataStore.setValue(serial + "OUTGOING_SOCKET_DATA_STREAM", UiTestSupport.freePort());
		UiTestSupport.dataStore.setValue(serial + "INCOMING_SOCKET_PUMP_SOFTWARE_CONTROL", UiTestSupport.freePort());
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
			assertTrue(UiTestSupport.waitFor(() -> added.get() != null, 30000), "salinometer found");
			TCPIPTransport pump = new TCPIPTransport("localhost", ports[1]);
			pump.enable();
			((RBRPhysicalLogger) added.get().getInstrument()).ms310PumpCommandHandler = new RBRCommandHandler(pump.getPortIO());
			ClientLoggerModel instrument = new ClientLoggerModel(added.get(), properties.get());
			UiTestSupport.join(instrument, properties.get());
			assertTrue(UiTestSupport.waitFor(() -> finished.get() || !added.get().isInitialising(), 30000), "set up");
			instrument.setisInitialising(false);
			return instrument;
		} finally {
			com.jalrivio.ruskin.L1.events.ServerEvent.getListenerManager().removeListenerObject(listener);
		}
	}

	/** J-MS1: the salinometer is set to stream once a second at 6 Hz without storing, and logs. */
	@Test
	void aConnectedSalinometerIsSetUpAndStartedAtOnce() throws Exception {
		assertTrue(UiTestSupport.waitFor(() -> standIn.state() == 0x0200, 10000), "logging");
		int characteristics = standIn.startCharacteristics();
		assertEquals(1, characteristics >> 16 & 1, "inhibit storage");
		assertEquals(1, characteristics >> 30 & 1, "6 Hz profiling");
		assertEquals(0, characteristics >> 18 & 1, "engineering units");
		assertFalse(standIn.streamingRate().equals("00"));
		assertEquals(1, standIn.period());
		assertEquals(System.currentTimeMillis(), standIn.clock(), 2000);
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
}
