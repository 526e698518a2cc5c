/*
 * Runs the program's own connect path against simulated L2 loggers. Plugins and the manager start
 * once for all tests. Each test serves an L2D_Duo from the simulator on a free port, adds it to
 * the manager as a TCP/IP logger, and waits for the announced model to finish initialising. The
 * returned L2ServerModel is then driven as the program drives it: read its description, write a
 * deployment, enable logging, stream, download to an RSK file or fetch one sample. Tests share the
 * manager and its listener registry until it is shut down after the last one.
 */
package com.jalrivio.ruskin.simulator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.L2.events.IServerBroadcastEventListener;
import com.jalrivio.ruskin.L2.events.ServerEvent;
import com.jalrivio.ruskin.data.DataTestSupport;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.simulation.L2D_Duo;
import com.jalrivio.ruskin.server.ServerTestSupport;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2ServerModel;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An L2 logger reached over TCP on this machine the way the program reaches a networked one
 * (RBRManager.addTCPIPLogger, detection, the physical L2 driver), with the TCP logger simulator's
 * server answering for it.
 */
class SimulatedL2OverTcpTest {

	/** What the program's start gives the server part, and the manager's servers. */
	@BeforeAll
	static void start() throws Exception {
		// Plugins start before the manager whose servers the tests use.
		Plugins.start();
		ServerTestSupport.startManager();
	}

	@AfterAll
	static void stop() {
		RBRManager.getInstance().shutdown();
	}

	/** Adds the simulated logger over TCP as the Connect TCP/IP action does and waits for its set-up. */
	private static L2ServerModel connect(L2Description simulated) throws Exception {
		// The simulator listens on a free port, and that port is what the manager connects to.
		LoggerTCPIPSimulator simulator = SimulatorLink.serve(simulated);
		// Set from the listener, which may run on another thread, and read by the wait below.
		AtomicReference<L2ServerModel> added = new AtomicReference<L2ServerModel>();
		IServerBroadcastEventListener listener = new IServerBroadcastEventListener() {
			// Keeps the model the manager announces; the other two events are ignored.
			public void instrumentAdded(L2ServerModel loggerModel, HashMap properties) {
				added.set(loggerModel);
			}

			public void instrumentFinishedInitialisation(String instrumentName, Boolean success) {
			}

			public void instrumentRemoved(String instrumentName) {
			}
		};
		// Registered before the logger is added, so its added event cannot be missed.
		ServerEvent.getListenerManager().addListenerObject(listener);
		RBRManager.getInstance().addTCPIPLogger("localhost", simulator.loggerListenerSocket.getLocalPort());
		try {
			// Allows up to 20 s for the model to appear and finish initialising.
			assertTrue(Plugins.waitFor(() -> added.get() != null && !added.get().isInitialising(), 20000), "L2 found and set up");
		} finally {
			// Removed even on timeout, so it cannot pick up a later test's logger.
			ServerEvent.getListenerManager().removeListenerObject(listener);
		}
		return added.get();
	}

	@Test
	void isSetUpStartedStreamedAndDownloadedToADataset() throws Exception {
		String[] channels = { L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey() };
		L2Description simulated = new L2D_Duo(channels);
		simulated.setHasUSBStreaming(true);
		L2ServerModel l2 = connect(simulated);
		assertTrue(l2.isSupported(), l2.getErrorMessage());
		assertEquals(simulated.getSerialID(), l2.getSerialID());
		assertEquals(Link.TCPIP, l2.getLink());
		assertArrayEquals(channels, l2.getL2Description().getChannels());
		assertTrue(l2.getL2Description().hasUSBStreaming());

		// A copy of the read description, changed for the deployment: continuous sampling once a
		// second, starting now and running an hour, with USB streaming.
		L2Description deployment = new L2Description(l2.getL2Description().getMap());
		deployment.setSamplingMode(L2SamplingMode.CONTINUOUS);
		deployment.setLoggingSamplingPeriod(1000);
		deployment.setLoggingStartTime(new Date());
		deployment.setLoggingEndTime(new Date(System.currentTimeMillis() + 3600000));
		deployment.setIsUSBStreamingEnabled(true);
		deployment.setStartNow(true);
		assertTrue(l2.writeDescriptionToLogger(deployment));
		// The description is written first, then logging is enabled and awaited as a state change.
		l2.setLoggingEnabled(true);
		assertTrue(Plugins.waitFor(() -> l2.getState().equals(L2State.LOGGING), 10000), "logging");
		// Samples streamed since time 0 show that streaming reaches the model.
		assertTrue(Plugins.waitFor(() -> l2.getStreamedData(0L).length > 0, 10000), "streamed samples");

		l2.setLoggingEnabled(false);
		// Read after logging stops; more than the 512-byte header means samples were recorded.
		int used = l2.getMemoryUsed();
		assertTrue(used > 512, "used " + used);
		File rsk = new File(Plugins.logs(), "download.rsk");
		l2.startDownload(false, rsk.getPath(), "burst", "deployment");
		assertTrue(Plugins.waitFor(() -> !l2.isDownloading(), 20000), "downloaded");
		assertFalse(l2.wasDownloadCanceled());
		// Each 8-byte record after the header becomes one row, so used 536 gives (536 - 512) / 8 =
		// 3 rows. The wait allows for rows appearing after isDownloading turns false.
		assertTrue(Plugins.waitFor(() -> DataTestSupport.dataRows(rsk) == (used - 512) / 8, 10000), "dataset written");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + rsk.getPath());
				ResultSet rs = c.createStatement().executeQuery("select count(*), min(tstamp), max(tstamp) from data")) {
			assertTrue(rs.next());
			assertEquals((used - 512) / 8, rs.getInt(1));
			// Timestamps are in ms at the 1000 ms period, so three rows span 2000.
			assertEquals(1000L * (rs.getInt(1) - 1), rs.getLong(3) - rs.getLong(2));
		}
	}

	/**
	 * With the external serial and USB connectors off the streaming states are still read (the Setup
	 * page's battery estimate is made) and neither streaming is offered.
	 */
	@Test
	void serialStreamingStateIsReadWhenDenied() throws Exception {
		// One channel, with both streaming connectors reported absent.
		L2Description simulated = new L2D_Duo(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey() });
		simulated.setHasRS232Streaming(false);
		simulated.setHasUSBStreaming(false);
		L2ServerModel l2 = connect(simulated);
		// The RS232 state is still read and comes back off, and neither streaming is offered.
		assertEquals(Boolean.FALSE, l2.getL2Description().isRS232StreamingEnabled());
		assertEquals(Boolean.FALSE, l2.getL2Description().hasRS232Streaming());
		assertEquals(Boolean.FALSE, l2.getL2Description().hasUSBStreaming());
		// The battery estimate is still made from the read description.
		assertTrue(l2.getEstimatedBatteryUsagePercent(l2.getL2Description()) >= 0);
	}

	/** A logger in the BETA output format ("TIM time values" lines): a fetched sample is read. */
	@Test
	void betaSampleIsFetched() throws Exception {
		String[] channels = { L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey() };
		L2Description simulated = new L2D_Duo(channels);
		simulated.setOutputFormat(L2OutputFormat.BETA);
		L2ServerModel l2 = connect(simulated);
		assertEquals(L2OutputFormat.BETA, l2.getL2Description().getOutputFormat());
		// The time comes first, then one value per channel, so two channels give three values.
		Object[] sample = l2.sampleAllChannels();
		assertEquals(3, sample.length);
		// The time is a string of milliseconds within 5 s of the logger's clock.
		assertTrue(Math.abs(Long.parseLong((String) sample[0]) - l2.getTime().getTime()) < 5000, String.valueOf(sample[0]));
		assertTrue(sample[1] instanceof Integer && sample[2] instanceof Integer);
	}
}
