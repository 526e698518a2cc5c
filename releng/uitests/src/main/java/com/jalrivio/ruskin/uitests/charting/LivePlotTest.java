package com.jalrivio.ruskin.uitests.charting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.instruments.ID_TR1050;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.server.common.RBRManager;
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
 * The live plots of simulated instruments (charting panels in the views part's live plot views): started from
 * their tool bar, they show their first samples, and the workbench logs no error meanwhile.
 */
class LivePlotTest {

	private final List<String> errors = new CopyOnWriteArrayList<>();
	private final ILogListener log = (status, plugin) -> {
		if (status.getSeverity() == IStatus.ERROR)
			errors.add(status.getMessage() + ": " + status.getException());
	};

	@BeforeEach
	void listen() {
		Platform.addLogListener(log);
	}

	@AfterEach
	void stopListening() {
		Platform.removeLogListener(log);
	}

	@Test
	void l1LivePlotShowsItsFirstSamples() throws Exception {
		Integer serial = 40123;
		try (ServerSocket free = new ServerSocket(0)) {
			com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().setValue(serial + "OUTGOING_SOCKET_DATA_STREAM", free.getLocalPort());
		}
		ID_TR1050 description = new ID_TR1050(false);
		description.store(LDKey.SERIALNUMBER, serial);
		RBRManager.getInstance().addSimulatedTransport(description);
		LivePlotView view = UI.waitFor("the live plot", () -> {
			IViewReference ref = UI.window().getActivePage().findViewReference(LivePlotView.ID, serial.toString());
			return ref != null && ref.getPart(false) instanceof LivePlotView v && v.getDataset() != null ? v : null;
		});
		try {
			UI.sync(() -> live(view));
			RuskinChannel samples = (RuskinChannel) view.getDataset().getMeasuredChannel(0);
			UI.waitFor("two samples", () -> samples.getItemCount() >= 2);
			UI.sync(() -> {
				live(view);
				Range shown = view.getChartPanel().getChart().getXYPlot().getDomainAxis().getRange();
				assertTrue(shown.contains(samples.getX(0).doubleValue()), shown + " shows the first sample");
				return null;
			});
			assertEquals(List.of(), errors);
		} finally {
			RBRManager.getInstance().removeTransportByName(view.getInstrument().getServiceName());
		}
	}

	/** Starts or suspends a live plot with its tool bar button. */
	private static Object live(LivePlotView view) {
		for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems())
			if (item instanceof ActionContributionItem a && "live".equals(a.getAction().getText()))
				a.getAction().run();
		return null;
	}
}
