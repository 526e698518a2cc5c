/*
 * Registers a TCal client model directly, without the dialog, as a started run with one set point
 * of 20.5, and waits for the bath's live plot. It then checks that the plot's temperature axis
 * holds the set point and the first reading of channel 0, and spans less than 5. The finally block
 * stops the run, then removes the model from the client registry and the bath from the server's
 * manager before stopping the bath.
 */
package com.jalrivio.ruskin.uitests.tcal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.calibration.ClientTCalModel;
import com.jalrivio.ruskin.calibration.ITCalRegistry;
import com.jalrivio.ruskin.calibration.TCalInstrumentManager;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.stubs.instruments.TCalBath;
import com.jalrivio.ruskin.ui.views.liveplot.tcal.TCalLivePlotView;
import com.jalrivio.ruskin.uitests.UI;

import java.util.Collections;

import org.eclipse.ui.IViewReference;
import org.jfree.data.Range;
import org.junit.jupiter.api.Test;

/**
 * A bath (the stand-in) on a run: the server records its readings in the calibration database (releng/mariadb.sh),
 * its live plot reads them back and fits its temperature axis to them.
 */
class TCalLivePlotTest {

	@Test
	void temperatureAxisFitsTheReadings() throws Exception {
		TCalBath bath = new TCalBath(0, 0);
		String name = "Run " + System.currentTimeMillis();
		ITCalRegistry registry = TCalInstrumentManager.getSingleton().getRegistry();
		ClientTCalModel tcal = new ClientTCalModel();
		// addTCal must report 0 before anything else runs; the two ports address the bath and its
		// SPRT.
		assertEquals(0, tcal.addTCal(name, "localhost", bath.getBathPort(), bath.getSprtPort(), false).intValue());
		try {
			// the names the readings are recorded under (the stand-in's ports are none of the bath controller's)
			tcal.setBathID(name);
			tcal.setSPRTID("SPRT of " + name);
			// All twelve entries carry the same value, so whichever entry the run reads gives a
			// set point of 20.5 and a timeout of 600.
			tcal.setCachedSetPoints(Collections.nCopies(12, 20.5).toArray(new Double[0]));
			tcal.setTimeOuts(Collections.nCopies(12, 600L).toArray(new Long[0]));
			tcal.setNumberOfSetPoints(1);
			tcal.setSetPoint(20.5);
			// Marked started before it is added, so the registry receives a running calibration.
			tcal.setStarted(true);
			registry.addTCal(tcal);
			TCalLivePlotView view = UI.waitFor("its live plot", () -> {
				IViewReference ref = UI.window().getActivePage().findViewReference(TCalLivePlotView.ID, name);
				return ref == null ? null : (TCalLivePlotView) ref.getPart(false);
			});
			// More than one item on channel 2 shows readings still arriving; the axis is also
			// polled until it holds 20.5, since it may not have been fitted yet.
			UI.waitFor("its readings on the plot and the axis fitted", () -> view.getDataset().getEngineeringChannel(2).getItemCount() > 1
					&& view.getChartPanel().getChart().getXYPlot().getRangeAxis().getRange().contains(20.5));
			UI.sync(() -> {
				Range axis = view.getChartPanel().getChart().getXYPlot().getRangeAxis().getRange();
				assertTrue(axis.contains(view.getDataset().getEngineeringChannel(0).getY(0).doubleValue()), axis.toString());
				// A span under 5 around the readings shows the axis was fitted to them.
				assertTrue(axis.getLength() < 5, axis.toString());
				return null;
			});
		} finally {
			tcal.setStarted(false);
			registry.removeTCal(tcal);
			// The server keeps its own entry keyed by the bath port, which removing the client
			// model does not clear.
			RBRManager.getInstance().removeTCal(bath.getBathPort());
			bath.stop();
		}
	}
}
