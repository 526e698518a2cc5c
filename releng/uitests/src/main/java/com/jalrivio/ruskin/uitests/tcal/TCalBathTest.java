/*
 * Connects a TCalBath through the navigator's TCal dialog. The action opens the dialog, then the
 * test types a unique name and the bath's two ports into fields found by their default texts and
 * presses Connect. It polls until the registry holds the client model, its temperatures arrive and
 * a live plot named after the bath opens. It then presses the same button, now labelled
 * Disconnect, and waits for the model and the plot to go. The finally block closes the dialog and
 * stops the bath whatever happened.
 */
package com.jalrivio.ruskin.uitests.tcal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.jalrivio.ruskin.calibration.ClientTCalModel;
import com.jalrivio.ruskin.calibration.ITCalRegistry;
import com.jalrivio.ruskin.calibration.TCalInstrumentManager;
import com.jalrivio.ruskin.navigator.view.actions.AddTCalInstrumentAction;
import com.jalrivio.ruskin.stubs.instruments.TCalBath;
import com.jalrivio.ruskin.ui.views.liveplot.tcal.TCalLivePlotView;
import com.jalrivio.ruskin.uitests.UI;

import java.util.Arrays;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewReference;
import org.junit.jupiter.api.Test;

/**
 * A calibration bath with its SPRT (the stand-in, on ports of its own) connected from the navigator's TCal
 * dialog: the program serves it, its client reads it, the bath gets its live plot, and Disconnect lets it go.
 */
class TCalBathTest {

	/**
	 * The view's secondary id is the bath's name; null while the view is not open, so waitFor
	 * keeps polling.
	 */
	private static TCalLivePlotView livePlot(String name) {
		IViewReference ref = UI.window().getActivePage().findViewReference(TCalLivePlotView.ID, name);
		return ref == null ? null : (TCalLivePlotView) ref.getPart(false);
	}

	/** The text field of the dialog's first panel that shows the given text */
	private static Text field(Shell dialog, String text) {
		// Matches the current text, so it finds a field only while it still holds its default;
		// once setText has run, the same lookup fails.
		return UI.find(dialog, Text.class, t -> t.getText().equals(text));
	}

	@Test
	void connectedFromTheDialogGetsItsLivePlotAndDisconnects() throws Exception {
		TCalBath bath = new TCalBath(0, 0);
		// The timestamp keeps the name unique, so nothing left in the registry under another name
		// can satisfy the lookups.
		String name = "Bath " + System.currentTimeMillis();
		ITCalRegistry registry = TCalInstrumentManager.getSingleton().getRegistry();
		Shell dialog = UI.sync(() -> {
			new AddTCalInstrumentAction(UI.window()).run();
			// The dialog shell is picked by its title prefix; get() throws if no open shell
			// matches.
			return Arrays.stream(Display.getDefault().getShells()).filter(s -> s.getText().startsWith("Configure temperature")).findFirst().get();
		});
		try {
			Button connect = UI.sync(() -> {
				field(dialog, "Bath1").setText(name);
				field(dialog, "8000").setText(String.valueOf(bath.getBathPort()));
				field(dialog, "8001").setText(String.valueOf(bath.getSprtPort()));
				Button b = UI.find(dialog, Button.class, x -> x.getText().equals("Connect"));
				UI.select(b);
				return b;
			});
			// The registry holds the bath only after Connect has gone through, and the model is
			// cast to read its temperatures next.
			ClientTCalModel tcal = (ClientTCalModel) UI.waitFor("the bath in the TCal registry", () -> registry.getInstrument(name));
			UI.waitFor("its temperatures read through its service", () -> tcal.getCurrentTemperatures()[1] != null);
			TCalLivePlotView view = UI.waitFor("its live plot", () -> livePlot(name));
			UI.sync(() -> {
				assertNotNull(view.getChartPanel().getChart());
				assertEquals(3, view.getDataset().getAllEngineeringChannels().size());
				// Connecting relabels the Connect button, so the same button is pressed again to
				// disconnect.
				assertEquals("Disconnect", connect.getText());
				UI.select(connect);
				return null;
			});
			// Both waits are needed: the registry entry and the view are removed separately.
			UI.waitFor("the bath gone from the registry", () -> registry.getInstrument(name) == null);
			UI.waitFor("its live plot closed", () -> livePlot(name) == null);
		} finally {
			UI.sync(() -> {
				dialog.close();
				return null;
			});
			bath.stop();
		}
	}
}
