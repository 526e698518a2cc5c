package com.jalrivio.ruskin.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.UiTestSupport;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.preferences.PreferenceConstants;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.stubs.instruments.TCalBath;

import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * TCal baths against the bath and SPRT stand-in on this machine and the calibration database
 * (releng/mariadb.sh): found on the network as the TCal modes' listener finds them, and added,
 * controlled and removed as the add-TCal page and the navigator's connect dialog do it.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TCalJobsTest {

	@BeforeAll
	static void setUp() throws Exception {
		UiTestSupport.setUp();
		UiTestSupport.dataStore.setValue(PreferenceConstants.TCAL_DATABASE_HOST, "localhost");
	}

	/** First: the listener browses before any bath is published, as it does from the program's start. */
	@Test
	@Order(1)
	void publishedBathIsFoundAndLostWhenRemoved() throws Exception {
		TCalListener.getSingleton();
		ITCalRegistry registry = TCalInstrumentManager.getSingleton().getRegistry();
		TCalBath bath = new TCalBath(0, 0);
		String name = "Found " + System.currentTimeMillis();
		assertEquals(0, RBRManager.getInstance().addTCal(name, "localhost", bath.getBathPort(), bath.getSprtPort(), false).intValue());
		assertTrue(Plugins.waitFor(() -> registry.getInstrument(name) != null, 20000));
		ClientTCalModel found = (ClientTCalModel) registry.getInstrument(name);
		assertEquals(bath.getBathPort(), found.getBathPort().intValue());
		assertNotNull(found.getCurrentTemperatures()[1]);

		RBRManager.getInstance().removeTCal(bath.getBathPort());
		assertTrue(Plugins.waitFor(() -> registry.getInstrument(name) == null, 10000));
		bath.stop();
	}

	@Test
	@Order(2)
	void addedBathIsControlledAndItsRunRecordedInTheDatabase() throws Exception {
		DriverManager.setLoginTimeout(5);
		try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost/tcal", "tcal_user", "<DB_PASSWORD>")) {
			// the writer retries a refused connection for ever: fail here instead
		}
		TCalBath bath = new TCalBath(0, 0);
		long start = System.currentTimeMillis() - 1000;
		String name = "Bath " + start, sprt = "Sprt " + start;
		ClientTCalModel tcal = new ClientTCalModel();
		assertEquals(0, tcal.addTCal(name, "localhost", bath.getBathPort(), bath.getSprtPort(), false).intValue());
		try {
			// set up from its service as a found bath is: the service's rest temperature
			assertEquals(Double.valueOf(-5.0), tcal.getRestTemp());
			assertTrue(Plugins.waitFor(() -> tcal.getCurrentTemperatures()[1] != null, 20000));
			tcal.setBathID(name);
			tcal.setSPRTID(sprt);
			tcal.setCachedSetPoints(new Double[] { 20.5, 21.0 });
			tcal.setTimeOuts(new Long[] { 60L, 60L });
			tcal.setNumberOfSetPoints(2);
			tcal.setSetPoint(20.5);
			tcal.setStarted(true);
			assertTrue(Plugins.waitFor(() -> tcal.getCurrentSetPoint() == 20.5 && tcal.getTimeOuts()[1] == 60L, 10000));

			DatabaseWriter db = new DatabaseWriter();
			// a reading taken before the bath had the run's set point holds the bath's own: the latest holds the run's
			assertTrue(Plugins.waitFor(() -> {
				RuskinDataset readings = (RuskinDataset) db.retrieveBathData(start, System.currentTimeMillis(), name, sprt);
				return readings != null && readings.getMeasuredChannels().get(2).getY(readings.getMeasuredChannels().get(2).getItemCount() - 1).doubleValue() == 20.5;
			}, 30000));
		} finally {
			tcal.setStarted(false);
			tcal.killUpdates();
			RBRManager.getInstance().removeTCal(bath.getBathPort());
			bath.stop();
		}
	}

	/** Stop holds the bath at its present temperature: the set point shows as the bath does, offset once. */
	@Test
	@Order(5)
	void setPointTakenFromTheBathHoldsItWithAnOffset() throws Exception {
		TCalBath bath = new TCalBath(0, 0);
		ClientTCalModel tcal = new ClientTCalModel();
		assertEquals(0, tcal.addTCal("Offset " + System.currentTimeMillis(), "localhost", bath.getBathPort(), bath.getSprtPort(), false).intValue());
		try {
			assertTrue(Plugins.waitFor(() -> tcal.getCurrentTemperatures()[1] != null, 20000));
			tcal.setOffset(0.5);
			tcal.setSetPointToCurrentBathTemp();
			assertEquals(tcal.getCurrentBathTemperature(), tcal.getCurrentSetPoint());
		} finally {
			tcal.killUpdates();
			RBRManager.getInstance().removeTCal(bath.getBathPort());
			bath.stop();
		}
	}

	/** The connect dialog registers its client of a bath while the listener finds the service it publishes. */
	@Test
	@Order(3)
	void bathAddedWhileTheListenerRunsIsRegisteredOnce() throws Exception {
		ITCalRegistry registry = TCalInstrumentManager.getSingleton().getRegistry();
		TCalBath bath = new TCalBath(0, 0);
		String name = "Once " + System.currentTimeMillis();
		ClientTCalModel tcal = new ClientTCalModel();
		assertEquals(0, tcal.addTCal(name, "localhost", bath.getBathPort(), bath.getSprtPort(), false).intValue());
		registry.addTCal(tcal);
		try {
			// the listener has been building its client since the service was published
			synchronized (TCalListener.getSingleton()) {
				assertEquals(1, Arrays.stream(registry.getAllTCalInstances()).filter(i -> name.equals(i.getServiceName())).count());
			}
		} finally {
			RBRManager.getInstance().removeTCal(bath.getBathPort());
			registry.removeTCal(tcal);
			bath.stop();
		}
	}

	/** A service resolved just before it went: the listener gives up on it instead of holding its lock for ever. */
	@Test
	@Order(4)
	void listenerLetsGoOfAServiceThatIsGone() throws Exception {
		ITCalRegistry registry = TCalInstrumentManager.getSingleton().getRegistry();
		int before = registry.getAllTCalInstances().length;
		TCalListener listener = TCalListener.getSingleton();
		listener.port = Plugins.freePort();
		listener.hostaddress = "localhost";
		assertTimeoutPreemptively(Duration.ofSeconds(20), listener::connect);
		assertEquals(before, registry.getAllTCalInstances().length);
	}
}
