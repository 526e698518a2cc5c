/*
 * Tests of a simulated L2 logger, each joined through UiTestSupport.addL2 under its own serial and
 * then driven as the L2 pages and the bridge drive it: connect, schedule setup and stop, burst
 * checks, download, live samples, factory writes and the factory channel table. Every logger lands
 * in the one local registry, and views hear of it through ViewMediator's global colleagues. Tests
 * that listen there add their colleague just before connecting and remove it in a finally block,
 * so later tests' requests never reach it. setUp must run before any connect, because addL2 relies
 * on the stores and workbench it installs.
 */
package com.jalrivio.ruskin.L2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.factory.L2FactoryModel;
import com.jalrivio.ruskin.L2.factory.L2VoltageChannels;
import com.jalrivio.ruskin.L2.pages.L2FactoryInstrumentChannelTable;
import com.jalrivio.ruskin.UiTestSupport;
import com.jalrivio.ruskin.core.logger.IDownloadMonitorListener;
import com.jalrivio.ruskin.core.mediator.IColleague;
import com.jalrivio.ruskin.core.mediator.IRequest;
import com.jalrivio.ruskin.core.mediator.ViewMediator;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.data.DataTestSupport;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.simulation.CreateGenericL2Instrument;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.events.SelectionEvent;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An L2 logger on a simulated transport, as the bridge joins it and the L2 pages use it. */
class L2LoggerJobsTest {

	@BeforeAll
	static void setUp() throws Exception {
		// UiTestSupport.setUp returns at once once dataStore is set, so each test class can call
		// it and the plug-ins and workbench are built only once.
		UiTestSupport.setUp();
	}

	/**
	 * Returns a joined two-channel (temperature, pressure) logger whose schedule began
	 * secondsLogged ago and ends an hour from now. For example, 20 puts the start 20 000 ms in the
	 * past, so the logger already has data to download.
	 */
	private static ClientL2Model connect(String serial, int secondsLogged) throws Exception {
		CreateGenericL2Instrument description = new CreateGenericL2Instrument();
		description.setChannels(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey() });
		description.setSerialID(serial);
		description.setPowerCapacity(L2Power.Capacity.cap24WH);
		// The 1000L literal makes the product a long, so large second counts cannot overflow int.
		description.setLoggingStartTime(new Date(System.currentTimeMillis() - secondsLogged * 1000L));
		description.setLoggingEndTime(new Date(System.currentTimeMillis() + 3600 * 1000L));
		return UiTestSupport.addL2(description);
	}

	@Test
	void connectInitialisesTheModelsAndTellsTheViews() throws Exception {
		List<Object> finished = new ArrayList<Object>();
		IColleague views = new IColleague() {
			public void performRequest(IRequest request) {
				if (((Request) request).getType() == Request.RequestType.INITIALISATIONFINISHED) {
					finished.add(((Request) request).getSource());
				}
			}
		};
		ViewMediator.addGlobalColleague(views);
		ClientL2Model l2;
		try {
			l2 = connect("902001", 0);
		} finally {
			ViewMediator.removeGlobalColleague(views);
		}
		// addL2 returns only after the end of initialisation, so the views' notice, with the model
		// as its source, has already arrived.
		assertTrue(finished.contains(l2));
		assertTrue(l2.isSupported());
		assertFalse(l2.isInitialising());
		assertEquals("902001", l2.getSerialID());
		assertEquals(2, l2.getInstrumentChannels().length);
		// This is an identity check: the registry must hold the very model that addL2 returned.
		assertTrue(l2 == UiTestSupport.registry().getInstrumentByServiceName(l2.getServiceName()));
	}

	@Test
	void theViewsAreToldOfTheEndOfInitialisationWithTheFlagCleared() throws Exception {
		List<Boolean> initialising = new ArrayList<Boolean>();
		IColleague views = new IColleague() {
			public void performRequest(IRequest request) {
				if (((Request) request).getType() == Request.RequestType.INITIALISATIONFINISHED
						&& ((Request) request).getSource() instanceof ClientL2Model) {
					initialising.add(((ClientL2Model) ((Request) request).getSource()).isInitialising());
				}
			}
		};
		ViewMediator.addGlobalColleague(views);
		try {
			connect("902007", 0);
		} finally {
			ViewMediator.removeGlobalColleague(views);
		}
		// An empty list would make the next check pass without checking anything, so at least one
		// notice is required first.
		assertFalse(initialising.isEmpty());
		assertFalse(initialising.contains(true), "the Connecting page would stay");
	}

	@Test
	void setupWritesTheScheduleAndTheEnableButtonStopsARunningLogger() throws Exception {
		ClientL2Model l2 = connect("902002", 0);
		// The clock is set to now and the start placed 5 s earlier, with milliseconds zeroed. The
		// schedule is therefore already running when logging is enabled, which gives the LOGGING
		// state.
		l2.setTime(new LocalDateTime());
		LocalDateTime start = new LocalDateTime().minusSeconds(5).withMillisOfSecond(0);
		l2.setLoggingStartTime(start);
		l2.setLoggingEndTime(start.plusDays(2));
		l2.setLoggingSamplingPeriod(new Duration(2000));
		assertTrue(l2.writeDescriptionToLogger());
		l2.setLoggingEnabled(true);
		assertEquals(L2State.LOGGING, l2.getInstrumentState());
		// The 2000 ms period is read back from the hardware description, which shows that
		// writeDescriptionToLogger reached the logger.
		assertEquals(2000, l2.getHWModel().getDescription().getLoggingSamplingPeriod().intValue());

		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			Event event = new Event();
			event.widget = shell;
			// A throwaway shell acts as the event's widget. The shell is disposed in finally even
			// if the listener throws.
			new L2EnableListener(null, 0, shell, l2).widgetSelected(new SelectionEvent(event));
		} finally {
			shell.dispose();
		}
		assertFalse(l2.isLoggingEnabled());
	}

	/** 50 samples at 4 per second last 12.5 s, so a burst every 12.5 s leaves no gap between bursts. */
	@Test
	void aBurstIntervalNoLongerThanTheBurstIsRefused() throws Exception {
		CreateGenericL2Instrument description = new CreateGenericL2Instrument();
		description.setChannels(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey() });
		description.setSerialID("902008");
		description.setPowerCapacity(L2Power.Capacity.cap24WH);
		description.setHasBursting(true);
		ClientL2Model l2 = UiTestSupport.addL2(description);
		l2.setTime(new LocalDateTime());
		LocalDateTime start = new LocalDateTime().plusMinutes(1).withMillisOfSecond(0);
		l2.setLoggingStartTime(start);
		l2.setLoggingEndTime(start.plusDays(1));
		l2.setSamplingMode(L2SamplingMode.BURST);
		l2.setLoggingSamplingPeriod(new Duration(250));
		l2.setBurstingCount(50);
		l2.setBurstingInterval(12500);
		// verifyParameters fills the schedule check value and text, and the text becomes the
		// failure message.
		l2.verifyParameters();
		assertEquals(ParameterCheck.FORBIDDEN, l2.getScheduleCheckValue(), l2.getScheduleCheckText());
	}

	@Test
	void downloadWritesTheLoggersMemoryToAnRskFile() throws Exception {
		ClientL2Model l2 = connect("902003", 20);
		l2.setLoggingEnabled(true);
		l2.setLoggingEnabled(false);
		// With the start 20 s in the past, enabling and then disabling leaves more than 512 of
		// memory used, so the download has data to write.
		assertTrue(l2.getMemoryUsed() > 512);
		File rsk = new File(Plugins.logs(), "902003.rsk");
		L2Dataset dataset = new L2Dataset();
		dataset.setComment("deployment");
		dataset.setFileFullPath(rsk.getPath());
		dataset.setFilename(rsk.getName());
		List<Object> ended = new ArrayList<Object>();
		l2.addDownloadMonitor(new IDownloadMonitorListener() {
			public void downloadStarted() {
			}

			public void downloadEnded(Object instrument) {
				ended.add(instrument);
			}
		});
		l2.startDownload(dataset, true, false, true);
		// The download ends on another thread. The test first waits up to 20 s for the monitor's
		// end notice, then separately up to 10 s for rows in the file.
		assertTrue(Plugins.waitFor(() -> ended.contains(l2), 20000), "the download monitors hear of the end");
		assertFalse(l2.isDownloading());
		assertTrue(Plugins.waitFor(() -> DataTestSupport.dataRows(rsk) > 0, 10000), "dataset written");
	}

	@Test
	void liveSamplesAndCalibrationsComeFromTheLogger() throws Exception {
		ClientL2Model l2 = connect("902004", 0);
		Object[] sample = l2.sampleAllChannels();
		// The check allows the sample to hold more entries than the two channels.
		assertTrue(sample.length >= 2);
		assertEquals(2, l2.getCalibrationCoefficients().length);
		assertEquals(2, l2.areChannelsCalibrated().length);
	}

	@Test
	void factorySetupIsWrittenToTheLogger() throws Exception {
		ClientL2Model l2 = connect("902005", 0);
		L2FactoryModel factory = l2.getFactoryModel();
		factory.allowUSBStreaming(true);
		factory.setSerialID("902006");
		assertTrue(factory.isDirty());
		assertTrue(factory.writeDescriptionToLogger());
		// A successful write clears the dirty flag set by the two changes above.
		assertFalse(factory.isDirty());
		// read back from the logger
		assertEquals("902006", factory.getHWDescription().getSerialID());
		assertTrue(factory.getHWDescription().isUSBStreamingAllowed());
	}

	/** A voltage channel picked in the factory channel table's Name column is kept in the model. */
	@Test
	void theFactoryChannelTableStoresAPickedVoltageChannel() throws Exception {
		L2FactoryModel factory = connect("902009", 0).getFactoryModel();
		factory.setChannelTypes(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.VOLTAGE.getKey() });
		Shell shell = new Shell(Display.getDefault());
		try {
			L2FactoryInstrumentChannelTable table = new L2FactoryInstrumentChannelTable(shell, factory, null);
			// The table's viewer is a private field, so reflection is used to reach its cell
			// modifier.
			Field field = L2FactoryInstrumentChannelTable.class.getDeclaredField("channelTableViewer");
			field.setAccessible(true);
			TableViewer viewer = (TableViewer) field.get(table);
			// Row 1 holds the voltage channel. Choosing the pH name in the "Channel name" column
			// should store the PH key at index 1 of the model's channel types.
			viewer.getCellModifier().modify(viewer.getTable().getItem(1), "Channel name", L2VoltageChannels.CHANNEL_PH.getName());
		} finally {
			shell.dispose();
		}
		assertEquals(L2ChannelKeyEnum.PH.getKey(), factory.getChannelTypes()[1]);
	}
}
