/*
 * Tests the client-side L1 logger model against a simulated TR-1050 and, in one test, a
 * TCP-attached logger. The tests cover joining and the initialisation notice, the live data
 * socket, a schedule written and read back, downloads, stored and timed download schedules,
 * calibration and live samples. Each test connects a logger under its own serial number, and most
 * use the connect helper, which leaves the model out of initialisation before returning. The timed
 * export test shifts the Joda clock and restores system time in a finally block.
 */
package com.jalrivio.ruskin.core.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.UiTestSupport;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.core.mediator.IColleague;
import com.jalrivio.ruskin.core.mediator.IRequest;
import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.data.DataTestSupport;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.IDatasetRegistry;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.instruments.ID_TR1050;
import com.jalrivio.ruskin.preferences.DownloadIntervalPreference;
import com.jalrivio.ruskin.server.ServerTestSupport;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.stubs.l1logger.L1LoggerStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An L1 logger on a simulated transport, as the bridge joins it and the setup and download pages use it. */
class L1LoggerJobsTest {

	/**
	 * Runs once for the class, before any test adds a logger through UiTestSupport.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		UiTestSupport.setUp();
	}

	/**
	 * Adds a TR-1050 under the given serial and clears the initialising flag so the model can be
	 * used at once. The cast assumes addL1 hands back a ClientLoggerModel for an L1 description;
	 * otherwise it throws ClassCastException.
	 */
	private static ClientLoggerModel connect(int serial) throws Exception {
		ClientLoggerModel logger = (ClientLoggerModel) UiTestSupport.addL1(new ID_TR1050(false), serial);
		logger.setisInitialising(false);
		return logger;
	}

	@Test
	void connectReadsTheConfigurationAndTellsTheViews() throws Exception {
		// This test skips connect because its colleague must be registered before the initialising
		// flag is cleared.
		ClientLoggerModel logger = (ClientLoggerModel) UiTestSupport.addL1(new ID_TR1050(false), 901001);
		List<Object> finished = new ArrayList<Object>();
		// Keeps only INITIALISATIONFINISHED requests; any other request dispatched for this logger
		// is ignored.
		MediatorManager.getInstance().getMediator(logger).addColleague(new IColleague() {
			public void performRequest(IRequest request) {
				if (((Request) request).getType() == Request.RequestType.INITIALISATIONFINISHED) {
					finished.add(request);
				}
			}
		});
		// Clearing the flag is the step expected to raise the notice. Asserting exactly one
		// catches a missing notice and a repeated one.
		logger.setisInitialising(false);
		assertEquals(1, finished.size());
		assertEquals("TR-1050", logger.getModel());
		assertFalse(logger.isInitialising());
		// Identity, not equality: the registry must return this same model object for its service
		// name.
		assertTrue(logger == UiTestSupport.registry().getInstrumentByServiceName(logger.getServiceName()));
	}

	@Test
	void liveDataGoesOutOnTheLoggersDataSocket() throws Exception {
		ClientLoggerModel logger = connect(901002);
		// If the socket did not open, the failure message shows the model's socket error text.
		assertTrue(logger.isDataSocketOpen(), String.valueOf(logger.getOutgoingSocketErrorMessage()));
		// The data port is stored under the serial followed by a fixed key, so it is read back
		// with the same serial.
		int port = UiTestSupport.dataStore.getInt("901002OUTGOING_SOCKET_DATA_STREAM");
		try (Socket client = new Socket("localhost", port)) {
			// Each read gives up after 200 ms. With at most 25 sends the loop waits about 5 s in
			// all, and a sample that does not arrive is sent again instead of blocking.
			client.setSoTimeout(200);
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			String line = null;
			// Stops at the first line containing 12.5 or after 25 tries. line keeps the last value
			// read, which stays null while every read times out.
			for (int i = 0; i < 25 && (line == null || !line.contains("12.5")); i++) {
				logger.sendDataToTelnetPort("12.5, 3.25");
				try {
					line = in.readLine();
				} catch (java.net.SocketTimeoutException e) {
				}
			}
			assertTrue(line != null && line.contains("12.5, 3.25"), String.valueOf(line));
		} finally {
			// Closes the server side even when the assertion fails, so the closed-socket check
			// below always runs against a closed socket.
			logger.closeDataStreamSocket();
		}
		assertFalse(logger.isDataSocketOpen());
	}

	@Test
	void scheduleIsWrittenAndLoggingStartsAndStops() throws Exception {
		ClientLoggerModel logger = connect(901003);
		// Sets the logger clock to now. The start is rounded to whole seconds so the value read
		// back can compare equal.
		logger.setTime(new LocalDateTime());
		LocalDateTime start = new LocalDateTime().plusMinutes(10).withMillisOfSecond(0);
		logger.setLoggingStartTime(start);
		logger.setLoggingEndTime(start.plusDays(1));
		logger.setLoggingSamplingPeriod(new Duration(5000));
		// The setters mark the model dirty, and writing the configuration clears the flag. The
		// read that follows checks the values against what the logger returns, for example 5000 ms
		// in and 5000 ms out.
		assertTrue(logger.isDirty());
		logger.writeLoggerConfiguration();
		assertFalse(logger.isDirty());
		logger.readLoggerConfiguration();
		assertEquals(5000, logger.getDeploymentModel().getLoggingSamplingPeriod().getMillis());
		assertEquals(start, logger.getDeploymentModel().getLoggingStartTime());
		logger.setLoggingEnabled(true);
		assertTrue(logger.isLoggingEnabled());
		logger.setLoggingEnabled(false);
		assertFalse(logger.isLoggingEnabled());
	}

	@Test
	void downloadWritesAHexFileAndOpensTheDataset() throws Exception {
		ClientLoggerModel logger = connect(901004);
		RuskinDataset dataset = new RuskinDataset();
		List<Object> ended = new ArrayList<Object>();
		// The monitor is added and the file name is set only after startDownload returns. The test
		// still expects one downloadEnded call and a non-empty hex file at that path, so the
		// download must still be running at this point.
		logger.startDownload(dataset, true, false, true);
		logger.addDownloadMonitor(new IDownloadMonitorListener() {
			public void downloadStarted() {
			}

			public void downloadEnded(Object instrument) {
				ended.add(instrument);
			}
		});
		File hex = new File(Plugins.logs(), "901004.hex");
		dataset.setFilename(hex.getPath());
		dataset.setFileFullPath(hex.getPath());
		// Polls for up to 20 s until the registry lists this very dataset object.
		assertTrue(Plugins.waitFor(() -> java.util.Arrays.asList(IDatasetRegistry.INSTANCE.getAllDatasets()).contains(dataset), 20000),
				"dataset opened");
		assertEquals(1, ended.size());
		assertTrue(hex.length() > 0);
		assertTrue(dataset.getEngineeringChannelCount() > 0);
	}

	@Test
	void aStoredDownloadScheduleStartsWhenTheLoggerConnects() throws Exception {
		// The preference is keyed by serial and stored before the logger is added, so it is there
		// when the logger connects. With these values the test expects XLS and ODV as the selected
		// exports.
		DownloadIntervalPreference.setDownloadIntervalPreference("901005",
				"DAY;true;false;false;false;false;false;true;" + Plugins.logs().getPath() + ";true");
		ClientLoggerModel logger = (ClientLoggerModel) UiTestSupport.addL1(new ID_TR1050(false), 901005);
		// the schedule runs only while the logger logs
		logger.setLoggingEnabled(true);
		// Leaving initialisation after logging is enabled is the point at which the stored
		// schedule is expected to start.
		logger.setisInitialising(false);
		try {
			assertTrue(Plugins.waitFor(() -> logger.isDownloadScheduleEnabled(), 10000));
			assertEquals(Arrays.asList(RBRFileTypeID.XLS, RBRFileTypeID.ODV), Arrays.asList(logger.getSelectedExportTypes()));
		} finally {
			// Stops the schedule and clears the preference even on failure, so a later run with
			// this serial does not start with a schedule.
			logger.stopDownloadSchedule();
			DownloadIntervalPreference.clearDownloadIntervalPreference("901005");
		}
		assertFalse(logger.isDownloadScheduleEnabled());
	}

	/**
	 * A scheduled download of a logger that answers at once (the stand-in of stubs/l1-logger over TCP):
	 * the exports are made from the downloaded data. The program's clock is put two seconds before the
	 * next half hour, so that the first cycle runs at once.
	 */
	@Test
	void aScheduledDownloadExportsTheDownloadedData() throws Exception {
		DataTestSupport.start(); // the export preferences' defaults
		// Starts the server-side manager, which the addTCPIPLogger call below goes through.
		ServerTestSupport.startManager();
		// listen(0) binds any free port and returns it; that port is the one handed to
		// addTCPIPLogger.
		int port = new L1LoggerStandIn("904008").listen(0);
		// This addL1 takes the serial, the action that adds the logger, and a condition on the
		// model, here that it has left initialisation.
		ClientLoggerModel logger = (ClientLoggerModel) UiTestSupport.addL1("904008",
				() -> RBRManager.getInstance().addTCPIPLogger("localhost", port), model -> !model.isInitialising());
		logger.setisInitialising(false);
		logger.setTime(new LocalDateTime());
		logger.setLoggingStartTime(new LocalDateTime().withMillisOfSecond(0));
		logger.setLoggingEndTime(new LocalDateTime().plusDays(1));
		logger.setLoggingSamplingPeriod(new Duration(1000));
		logger.writeLoggerConfiguration();
		logger.setLoggingEnabled(true);
		// Waits up to 15 s for the logger to report the logging state before the download schedule
		// starts.
		assertTrue(Plugins.waitFor(() -> logger.getInstrumentState() == RBRInstrumentState.STATE_LOGGING, 15000), "logging");
		File dir = new File(Plugins.logs(), "904008");
		dir.mkdirs();
		LocalDateTime now = new LocalDateTime();
		// Rounds down to the last half hour and adds 30 minutes. For example, at 14:47:20, 47 / 30
		// * 30 gives 30, so the result is 14:30:00 plus 30 minutes, which is 15:00:00.
		LocalDateTime halfHour = now.withTime(now.getHourOfDay(), now.getMinuteOfHour() / 30 * 30, 0, 0).plusMinutes(30);
		// The offset changes only Joda's clock. Continuing the example, 15:00:00 minus 14:47:20
		// minus 2 s is 12 min 38 s, so the program reads 14:59:58.
		DateTimeUtils.setCurrentMillisOffset(halfHour.toDateTime().getMillis() - now.toDateTime().getMillis() - 2000);
		try {
			// The directory must hold no earlier files, since the check below counts exactly six
			// entries.
			logger.startDownloadSchedule(DownloadScheduleThread.ScheduleOptions.THIRTY_MINUTE, new RBRFileTypeID[] {
					RBRFileTypeID.XLS, RBRFileTypeID.MAT, RBRFileTypeID.RTEXT_EU, RBRFileTypeID.RTEXT_RAW, RBRFileTypeID.ODV },
					true, dir.getPath());
			// the hex file and the five exports, each with the downloaded data
			assertTrue(Plugins.waitFor(() -> dir.list().length == 6
					&& Arrays.stream(dir.listFiles()).allMatch(f -> f.length() > 0), 20000), Arrays.toString(dir.list()));
		} finally {
			logger.stopDownloadSchedule();
			// Restores Joda's system clock so later tests see real time.
			DateTimeUtils.setCurrentMillisSystem();
		}
	}

	@Test
	void storedCalibrationReachesTheLoggerAndTheExpiryCheckAnswersPerChannel() throws Exception {
		ClientLoggerModel logger = connect(901006);
		// Stores one calibration with coefficients 1.5, 2.5, 0, 0. After the logger configuration
		// is read back, index 1 must still be 2.5.
		logger.setCalibrationCoefficients(new ICalibration[] { new GenericCalibration(1.5, 2.5, 0, 0) });
		logger.readLoggerConfiguration();
		assertEquals(2.5, logger.getDeploymentModel().getCalibrationCoefficients()[0].getCoefficients()[1], 1e-9);
		// The expiry check runs in the background, so its progress is polled for up to 10 s.
		logger.startCalibrationExpiryCheck();
		assertTrue(Plugins.waitFor(() -> logger.getCalibrationExpiryCheckProgress()
				.equals(IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS), 10000));
		assertEquals(1, logger.isCalibrationRequired().length);
	}

	@Test
	void liveSamplesComeFromTheLogger() throws Exception {
		ClientLoggerModel logger = connect(901007);
		// Asks the logger for one sample across its channels and expects at least one value back.
		Object[] sample = logger.getSampleAllChannels();
		assertTrue(sample.length >= 1);
	}
}
