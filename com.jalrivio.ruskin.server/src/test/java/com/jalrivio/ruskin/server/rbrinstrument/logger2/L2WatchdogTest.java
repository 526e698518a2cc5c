/*
 * Runs a simulated L2 logger's set-up on its own thread and waits through a broadcast listener for
 * the server to announce the logger's model. It then enables logging through that model while the
 * L2FSMModel thread's first state query is held open by two latches. That held query returns the
 * state read before the enable. The test passes when the model still ends up enabled and LOGGING,
 * so the late, older state has not undone the enable.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.events.IServerBroadcastEventListener;
import com.jalrivio.ruskin.L2.events.ServerEvent;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.simulation.CreateGenericL2Instrument;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The L2 model's watchdog and an enable made while it takes up the logger's state after the set-up. */
class L2WatchdogTest {

	@BeforeAll
	static void setUp() throws Exception {
		Plugins.start();
	}

	@Test
	void anEnableMadeWhileTheWatchdogTakesUpTheStateIsKept() throws Exception {
		// looking opens when the watchdog thread first asks for the state; enabledByUser releases
		// that thread once the test has made its enable.
		CountDownLatch looking = new CountDownLatch(1), enabledByUser = new CountDownLatch(1);
		CreateGenericL2Instrument description = new CreateGenericL2Instrument();
		description.setChannels(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey() });
		description.setSerialID("903001");
		description.setLoggingStartTime(new Date(System.currentTimeMillis() - 1000));
		description.setLoggingEndTime(new Date(System.currentTimeMillis() + 3600000));
		// A logger that, as a physical one, shows an enable only once it has erased its memory; the
		// watchdog's first look at it is answered as the logger stood and arrives after the user's enable.
		SimulatedL2 logger = new SimulatedL2(description, null) {
			// volatile because it is written by whichever thread enables logging and read on the
			// watchdog thread; its initial zero keeps ERASING out until the first enable.
			volatile long erasedAt;

			@Override
			public L2State getInstrumentState() throws InstrCommException {
				// The state is read before the wait, so the held reply describes the logger as it
				// stood when asked.
				L2State state = System.currentTimeMillis() < erasedAt ? L2State.ERASING : super.getInstrumentState();
				// Only the first query from an L2FSMModel thread is held; later queries and other
				// threads pass straight through.
				if (Thread.currentThread() instanceof L2FSMModel && looking.getCount() > 0) {
					looking.countDown();
					try {
						// The wait is bounded, so the watchdog thread is not stuck if the enable
						// never comes.
						enabledByUser.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
				return state;
			}

			@Override
			public void setLoggingEnabled(boolean enabled) throws InstrCommException {
				// Example: an enable at time t makes queries report ERASING until t + 1000 ms,
				// then whatever the simulator itself reports.
				erasedAt = System.currentTimeMillis() + 1000;
				super.setLoggingEnabled(enabled);
			}
		};
		AtomicReference<L2ServerModel> added = new AtomicReference<L2ServerModel>();
		IServerBroadcastEventListener listener = new IServerBroadcastEventListener() {
			public void instrumentFinishedInitialisation(String instrumentName, Boolean success) {
			}

			public void instrumentAdded(L2ServerModel loggerModel, HashMap properties) {
				// compareAndSet keeps the first model announced and ignores any later one.
				added.compareAndSet(null, loggerModel);
			}

			public void instrumentRemoved(String instrumentName) {
			}
		};
		ServerEvent.getListenerManager().addListenerObject(listener);
		try {
			// Set-up runs off the test thread so the test can wait on the latch while it proceeds.
			new Thread(logger::initialise).start();
			assertTrue(looking.await(10, TimeUnit.SECONDS), "watchdog looks after the set-up");
			assertTrue(Plugins.waitFor(() -> added.get() != null, 15000), "announced");
		} finally {
			// Removed in finally so the listener does not stay on the shared listener manager
			// after the test.
			ServerEvent.getListenerManager().removeListenerObject(listener);
		}
		L2ServerModel model = added.get();
		// The enable comes before the watchdog is released, so its held, pre-enable reply arrives
		// afterwards.
		model.setLoggingEnabled(true);
		enabledByUser.countDown();
		assertTrue(Plugins.waitFor(() -> model.isLoggingEnabled() && model.getState() == L2State.LOGGING, 15000));
		model.setLoggingEnabled(false);
	}
}
