/*
 * Exercises the three client proxy managers against simulated transports added through RBRManager,
 * then checks what appears in the client registries. The proxy managers are created once before
 * all tests. A helper registers a throwaway listener on the local instrument registry, adds the
 * transport, and polls for up to 15 seconds until the listener has seen an instrument. A second
 * helper removes the transport by service name and polls until a lookup returns null. Loggers and
 * L2 instruments are expected in the local registry; the MLM is expected only in the MLM registry.
 */
package com.jalrivio.ruskin.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.UiTestSupport;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.core.mlm.ClientMLMModel;
import com.jalrivio.ruskin.core.mlm.IMLMRegistryListener;
import com.jalrivio.ruskin.core.mlm.MLMManager;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.simulation.CreateGenericL2Instrument;
import com.jalrivio.ruskin.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistryListener;
import com.jalrivio.ruskin.instruments.ID_TR1050;
import com.jalrivio.ruskin.instruments.SimulateMLM;
import com.jalrivio.ruskin.server.common.RBRManager;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The three proxy managers as Application.start creates them, fed by the in-process simulated
 * transports of the server part: each instrument the server finds shows up in the client registry,
 * finishes initialising, and leaves the registry when its transport goes.
 */
class ProxyManagerTest {

	@BeforeAll
	static void startPlugins() throws Exception {
		// Runs before the managers are created; the getInstance results are discarded, so the
		// calls only make sure each manager exists before any test adds a transport.
		UiTestSupport.setUp();
		L2ProxyManager.getInstance();
		L1ProxyManager.getInstance();
		MLMProxyManager.getInstance();
	}

	/** Adds a simulated transport and returns the instrument the local registry receives from it. */
	private static IInstrument addToLocalRegistry(Runnable addTransport) throws Exception {
		InstrumentRegistry registry = (InstrumentRegistry) LocalInstrumentManager.getSingleton().getRegistry();
		// The listener may be called on another thread, and the lambdas need an effectively final
		// holder, so the instrument is passed back through an AtomicReference.
		AtomicReference<IInstrument> added = new AtomicReference<IInstrument>();
		IInstrumentRegistryListener listener = new IInstrumentRegistryListener() {
			public void instrumentAdded(IInstrument instrument) {
				added.set(instrument);
			}

			public void instrumentRemoved(IInstrument instrument) {
			}
		};
		// The listener is registered before the transport is added, so an instrument that arrives
		// at once is not missed.
		registry.addRegistryListener(listener);
		addTransport.run();
		// waitFor polls the condition for up to 15000 ms; a false result fails the test with the
		// message given.
		assertTrue(Plugins.waitFor(() -> added.get() != null, 15000), "instrument reached the client registry");
		registry.removeRegistryListener(listener);
		// If several instruments arrive while the listener is registered, the last one set is
		// returned.
		return added.get();
	}

	private static void removeAndWait(IInstrument instrument, Callable<IInstrument> lookup) throws Exception {
		RBRManager.getInstance().removeTransportByName(instrument.getServiceName());
		// The lookup is run again on each poll, so the test passes as soon as the registry no
		// longer returns the instrument.
		assertTrue(Plugins.waitFor(() -> lookup.call() == null, 15000), "instrument left the client registry");
	}

	@Test
	void simulatedLoggerIsMirroredAsALocalConnectedClientModel() throws Exception {
		IInstrument logger = addToLocalRegistry(() -> RBRManager.getInstance().addSimulatedTransport(new ID_TR1050(false)));
		InstrumentRegistry registry = (InstrumentRegistry) LocalInstrumentManager.getSingleton().getRegistry();

		assertTrue(logger instanceof ClientLoggerModel);
		assertTrue(logger.isLocal());
		// assertSame checks that the registry holds the very object the listener received.
		assertSame(logger, registry.getInstrumentByServiceName(logger.getServiceName()));
		// The logger has already finished initialising by the time the helper returns; the L2 test
		// below expects the opposite.
		assertFalse(logger.isInitialising());
	}

	@Test
	void simulatedL2IsMirroredWhileInitialisingAndRemovedWithItsTransport() throws Exception {
		CreateGenericL2Instrument description = new CreateGenericL2Instrument();
		description.setChannels(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey() });
		description.setSerialID("912345");
		// The logging window runs from 10 seconds before now to one hour after, so the current
		// time falls inside it.
		description.setLoggingStartTime(new Date(System.currentTimeMillis() - 10000L));
		description.setLoggingEndTime(new Date(System.currentTimeMillis() + 3600 * 1000L));
		IInstrument l2 = addToLocalRegistry(() -> RBRManager.getInstance().addSimulatedTransport(description));
		InstrumentRegistry registry = (InstrumentRegistry) LocalInstrumentManager.getSingleton().getRegistry();

		assertTrue(l2 instanceof ClientL2Model);
		assertEquals("912345", l2.getSerialID());
		assertTrue(l2.isLocal());
		// Unlike the logger, the L2 model is registered while it is still initialising.
		assertTrue(l2.isInitialising(), "still initialising when registered");

		removeAndWait(l2, () -> registry.getInstrumentByServiceName(l2.getServiceName()));
	}

	@Test
	void simulatedMLMGoesToTheMLMRegistryOnlyAndLeavesItWhenRemoved() throws Exception {
		AtomicReference<IInstrument> added = new AtomicReference<IInstrument>();
		MLMManager.getSingleton().getRegistry().addRegistryListener(new IMLMRegistryListener() {
			public void mlmAdded(IInstrument model) {
				added.set(model);
			}

			public void mlmRemoved(IInstrument model) {
			}
		});
		// Uses the MLM-specific method instead of addSimulatedTransport, and a listener on the MLM
		// registry instead of addToLocalRegistry.
		RBRManager.getInstance().addSimulatedMLMTransport(SimulateMLM.simulateMLMD_MLM1000());
		assertTrue(Plugins.waitFor(() -> added.get() != null, 15000), "MLM reached the MLM registry");
		IInstrument mlm = added.get();

		assertTrue(mlm instanceof ClientMLMModel);
		assertEquals("MLM-1000 900000", mlm.getServiceName());
		// The same service name must not be found in the local instrument registry.
		assertNull(((InstrumentRegistry) LocalInstrumentManager.getSingleton().getRegistry()).getInstrumentByServiceName(mlm.getServiceName()));

		// the server announces the loss of a networked MLM (never of a simulated one) like this
		MLMProxyManager.getInstance().instrumentRemoved(mlm.getServiceName());
		// Checked at once with no polling, so the removal must take effect within the
		// instrumentRemoved call.
		assertNull(MLMManager.getSingleton().getRegistry().getInstrumentByServiceName(mlm.getServiceName()));
	}
}
