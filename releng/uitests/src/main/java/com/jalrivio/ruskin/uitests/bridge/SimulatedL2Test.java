/*
 * Describes a generic L2 with temperature and pressure channels, whose logging began ten seconds
 * ago and ends in an hour, and adds it as a simulated transport. It then waits for the bridge to
 * mirror it into the client registry and finish its initialisation, and for a live plot view keyed
 * by its serial to open. Removing the transport must close that view. The listener and the
 * transport are removed in finally, so a failed wait leaves no instrument behind.
 */
package com.jalrivio.ruskin.uitests.bridge;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.simulation.CreateGenericL2Instrument;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistryListener;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.uitests.UI;
import com.jalrivio.ruskin.views.L2.L2LivePlotView;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.ui.IViewReference;
import org.junit.jupiter.api.Test;

/**
 * A simulated logger 2 added to the program's own instrument server: the bridge mirrors it into the client
 * registry while it initialises, finishes its initialisation once the server has read it, and the program opens
 * its live plot.
 */
class SimulatedL2Test {

	/**
	 * The view's secondary id is the serial, and getPart(false) does not create a missing part, so
	 * null means no plot is open yet.
	 */
	private static L2LivePlotView livePlot(String serial) {
		IViewReference ref = UI.window().getActivePage().findViewReference("L2LivePlotView", serial);
		return ref == null ? null : (L2LivePlotView) ref.getPart(false);
	}

	@Test
	void finishesInitialisationAndGetsItsLivePlot() throws Exception {
		CreateGenericL2Instrument description = new CreateGenericL2Instrument();
		description.setChannels(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey() });
		description.setSerialID("912346");
		description.setLoggingStartTime(new Date(System.currentTimeMillis() - 10000L));
		description.setLoggingEndTime(new Date(System.currentTimeMillis() + 3600 * 1000L));
		AtomicReference<ClientL2Model> added = new AtomicReference<>();
		IInstrumentRegistryListener listener = new IInstrumentRegistryListener() {
			public void instrumentAdded(IInstrument instrument) {
				// Only the L2 with this serial counts, since other instruments may arrive in the
				// same registry.
				if (instrument instanceof ClientL2Model m && "912346".equals(m.getSerialID()))
					added.set(m);
			}

			public void instrumentRemoved(IInstrument instrument) {
			}
		};
		// The listener is registered before the transport is added, so the arrival cannot be
		// missed.
		LocalInstrumentManager.getSingleton().getRegistry().addRegistryListener(listener);
		RBRManager.getInstance().addSimulatedTransport(description);
		try {
			ClientL2Model l2 = UI.waitFor("the L2 in the client registry", added::get);
			UI.waitFor("its initialisation finished", () -> !l2.isInitialising());
			L2LivePlotView view = UI.waitFor("its live plot", () -> livePlot("912346"));
			UI.sync(() -> {
				assertSame(l2, view.getAdapter(ClientL2Model.class));
				assertSame(view.getDataset(), l2.getDataset());
				return null;
			});
			RBRManager.getInstance().removeTransportByName(l2.getServiceName());
			UI.waitFor("the live plot closed with the instrument", () -> livePlot("912346") == null);
		} finally {
			LocalInstrumentManager.getSingleton().getRegistry().removeRegistryListener(listener);
			if (added.get() != null)
				RBRManager.getInstance().removeTransportByName(added.get().getServiceName());
		}
	}
}
