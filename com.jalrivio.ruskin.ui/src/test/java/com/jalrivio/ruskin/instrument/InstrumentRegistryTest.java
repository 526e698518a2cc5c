/*
 * Registers a listener and adds a simulated logger, then waits until the listener is told of its
 * arrival. It then removes the logger and checks that the listener hears of it, that the registry
 * no longer finds it by service name, and that its data socket is closed. The listener is removed
 * in finally, so later tests sharing the registry are not notified.
 */
package com.jalrivio.ruskin.instrument;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.UiTestSupport;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistryListener;
import com.jalrivio.ruskin.instruments.ID_TR1050;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The local instrument registry as the bridge fills it and the navigator listens to it. */
class InstrumentRegistryTest {

	@BeforeAll
	static void setUp() throws Exception {
		UiTestSupport.setUp();
	}

	@Test
	void listenersHearOfArrivalsAndRemovalsAndARemovedLoggerIsShutDown() throws Exception {
		// Copy-on-write lists let the polling in waitFor read them while listener callbacks add to
		// them.
		List<IInstrument> added = new CopyOnWriteArrayList<IInstrument>();
		List<IInstrument> removed = new CopyOnWriteArrayList<IInstrument>();
		IInstrumentRegistryListener navigator = new IInstrumentRegistryListener() {
			public void instrumentAdded(IInstrument instrument) {
				added.add(instrument);
			}

			public void instrumentRemoved(IInstrument instrument) {
				removed.add(instrument);
			}
		};
		InstrumentRegistry registry = UiTestSupport.registry();
		registry.addRegistryListener(navigator);
		try {
			ClientLoggerModel logger = (ClientLoggerModel) UiTestSupport.addL1(new ID_TR1050(false), 901201);
			logger.setisInitialising(false);
			// Each wait gives up after 15000 and returns false, which fails the assertion, if the
			// listener has not been told by then.
			assertTrue(Plugins.waitFor(() -> added.contains(logger), 15000));
			assertTrue(logger.isDataSocketOpen());

			// Removal goes through the registry's own entry for the service name rather than the
			// local reference.
			registry.removeInstrument(registry.getInstrumentByServiceName(logger.getServiceName()));
			assertTrue(Plugins.waitFor(() -> removed.contains(logger), 15000));
			assertNull(registry.getInstrumentByServiceName(logger.getServiceName()));
			assertFalse(logger.isDataSocketOpen());
		} finally {
			registry.removeRegistryListener(navigator);
		}
	}
}
