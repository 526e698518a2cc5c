package com.jalrivio.ruskin.uitests.charting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.calibration.ClientTCalModel;
import com.jalrivio.ruskin.calibration.TCalInstrumentManager;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.instruments.ID_TR1050;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.navigator.model.interfaces.ITCalTreeNode;
import com.jalrivio.ruskin.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.navigator.view.NavigatorView;
import com.jalrivio.ruskin.navigator.view.actions.RemoveTCalInstrumentAction;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.stubs.instruments.TCalBath;
import com.jalrivio.ruskin.ui.views.liveplot.tcal.TCalLivePlotView;
import com.jalrivio.ruskin.uitests.UI;
import com.jalrivio.ruskin.views.liveplot.LivePlotView;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IViewReference;
import org.jfree.data.Range;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The live plots of simulated instruments and of a bath stand-in (charting panels in the views part's live plot
 * views): they show their first samples and close with their instrument, and the workbench logs no error meanwhile.
 */
class LivePlotTest {

	/**
	 * A copy-on-write list, so entries added by the listener on whichever thread logs them are
	 * safely read by the test thread's assertions.
	 */
	private final List<String> errors = new CopyOnWriteArrayList<>();
	/**
	 * Only ERROR severity is kept; warnings and infos pass. When a status has no exception, string
	 * concatenation appends "null".
	 */
	private final ILogListener log = (status, plugin) -> {
		if (status.getSeverity() == IStatus.ERROR)
			errors.add(status.getMessage() + ": " + status.getException());
	};

	@BeforeEach
	void listen() {
		// Registered per test so that only errors logged while this test runs count against it.
		Platform.addLogListener(log);
	}

	@AfterEach
	void stopListening() {
		// Without removal, the listener would stay registered and collect errors from later tests.
		Platform.removeLogListener(log);
	}

	@Test
	void l1LivePlotShowsItsFirstSamples() throws Exception {
		// A boxed Integer, so that serial.toString() gives the view's secondary id and
		// concatenation builds the preference key.
		Integer serial = 40123;
		// Port 0 lets the OS pick a free port. The socket is closed again right after the port is
		// stored, so the port is released before the program uses it.
		try (ServerSocket free = new ServerSocket(0)) {
			com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().setValue(serial + "OUTGOING_SOCKET_DATA_STREAM", free.getLocalPort());
		}
		ID_TR1050 description = new ID_TR1050(false);
		description.store(LDKey.SERIALNUMBER, serial);
		// The transport is built from the description carrying the serial, which ties the live
		// plot's secondary id to that serial.
		RBRManager.getInstance().addSimulatedTransport(description);
		// Returns null while the view or its dataset is missing, and returns the view only once
		// both exist.
		LivePlotView view = UI.waitFor("the live plot", () -> {
			IViewReference ref = UI.window().getActivePage().findViewReference(LivePlotView.ID, serial.toString());
			return ref != null && ref.getPart(false) instanceof LivePlotView v && v.getDataset() != null ? v : null;
		});
		try {
			UI.sync(() -> live(view));
			// Channel 0 is cast to RuskinChannel for getItemCount, which the wait below polls.
			RuskinChannel samples = (RuskinChannel) view.getDataset().getMeasuredChannel(0);
			UI.waitFor("two samples", () -> samples.getItemCount() >= 2);
			UI.sync(() -> {
				// A second press toggles the plot again before the visible x range is read and
				// checked against the first sample's time.
				live(view);
				Range shown = view.getChartPanel().getChart().getXYPlot().getDomainAxis().getRange();
				assertTrue(shown.contains(samples.getX(0).doubleValue()), shown + " shows the first sample");
				return null;
			});
			assertEquals(List.of(), errors);
		} finally {
			// Removed by service name in finally, so the simulated instrument goes even when an
			// assertion fails.
			RBRManager.getInstance().removeTransportByName(view.getInstrument().getServiceName());
		}
	}

	@Test
	void tcalLivePlotClosesWithItsBath() throws Exception {
		TCalBath bath = new TCalBath(0, 0), other = new TCalBath(0, 0);
		ClientTCalModel tcal = connect(bath), next = connect(other);
		try {
			// the first bath's plot is under the second's: its disconnection does not bring it back to the top
			disconnect(tcal);
			// Plot views of baths use the connection name as their secondary id, so finding none
			// under tcal's service name means its plot has closed.
			UI.waitFor("its live plot closed", () -> UI.window().getActivePage().findViewReference(TCalLivePlotView.ID, tcal.getServiceName()) == null);
			UI.waitFor("its navigator node gone", () -> tcalNode(tcal) == null);
			assertEquals(List.of(), errors);
		} finally {
			disconnect(next);
			bath.stop();
			other.stop();
		}
	}

	/** Connects a bath as the navigator's TCal dialog does; returns its client once its live plot and node are up. */
	private static ClientTCalModel connect(TCalBath bath) throws Exception {
		ClientTCalModel tcal = new ClientTCalModel();
		String name = "Live bath " + bath.getBathPort();
		UI.sync(() -> {
			// addTCal must return 0. The client is registered on the UI thread only after that
			// succeeds.
			assertEquals(0, tcal.addTCal(name, "127.0.0.1", bath.getBathPort(), bath.getSprtPort(), false));
			TCalInstrumentManager.getSingleton().getRegistry().addTCal(tcal);
			return null;
		});
		// The plot's secondary id is the name built above, for example "Live bath " followed by
		// the bath port.
		UI.waitFor("its live plot", () -> UI.window().getActivePage().findViewReference(TCalLivePlotView.ID, name));
		assertNotNull(UI.waitFor("its navigator node", () -> tcalNode(tcal)));
		return tcal;
	}

	/** Disconnects a bath as the navigator's TCal dialog does. */
	private static void disconnect(ClientTCalModel tcal) throws Exception {
		UI.sync(() -> {
			RemoveTCalInstrumentAction remove = new RemoveTCalInstrumentAction();
			// The action is run directly with its instrument set, rather than through the
			// navigator's menu.
			remove.setInstrument(tcal);
			remove.run();
			return null;
		});
	}

	/**
	 * A linear search by identity over the TCal group's children. It returns null when none holds
	 * tcal, which the disconnect test waits for. The cast assumes every child is an ITCalTreeNode.
	 */
	private static ITCalTreeNode tcalNode(ClientTCalModel tcal) {
		NavigatorView navigator = (NavigatorView) UI.window().getActivePage().findView(NavigatorView.ID);
		for (ITreeNode node : navigator.getTCalGroupNode().getChildren())
			if (((ITCalTreeNode) node).getInstrument() == tcal)
				return (ITCalTreeNode) node;
		return null;
	}

	/** Starts or suspends a live plot with its tool bar button. */
	private static Object live(LivePlotView view) {
		// Every toolbar action whose text is "live" is run. The method returns null so it can be
		// passed to UI.sync as a callable.
		for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems())
			if (item instanceof ActionContributionItem a && "live".equals(a.getAction().getText()))
				a.getAction().run();
		return null;
	}
}
