package com.jalrivio.ruskin.uitests.rcp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.navigator.model.interfaces.IInstrumentTreeNode;
import com.jalrivio.ruskin.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.uitests.UI;
import com.jalrivio.ruskin.uitests.views.Navigator;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Instruments menu. */
class InstrumentsMenuTest {

	/** serials of the instruments a test added */
	private final List<String> added = new ArrayList<>();

	@AfterEach
	void removeInstruments() throws Exception {
		Navigator.removeSimulated(added.toArray(new String[0]));
	}

	private static List<String> localSerials() throws Exception {
		return UI.sync(() -> {
			List<String> serials = new ArrayList<>();
			for (ITreeNode node : Navigator.view().getLocalInstrumentGroupNode().getChildren())
				serials.add(((IInstrumentTreeNode) node).getInstrument().getSerialID());
			return serials;
		});
	}

	/** Waits for an instrument that was not there before. */
	private static IInstrument newInstrument(List<String> before) throws Exception {
		return UI.waitFor("a new instrument in the navigator", () -> {
			for (ITreeNode node : Navigator.view().getLocalInstrumentGroupNode().getChildren())
				if (!before.contains(((IInstrumentTreeNode) node).getInstrument().getSerialID()))
					return ((IInstrumentTreeNode) node).getInstrument();
			return null;
		});
	}

	/** Instruments > Simulate instrument: OK on the dialog's first tab adds a simulated logger 2. */
	@Test
	void simulateInstrumentAddsTheChosenLogger() throws Exception {
		List<String> before = localSerials();
		Menus.choose("Instruments", "Simulate instrument");
		Menus.press(Menus.dialog("Configure simulated instrument"), "OK");
		IInstrument instrument = newInstrument(before);
		added.add(instrument.getSerialID());
		assertTrue(instrument instanceof ClientL2Model l2 && l2.isSimulated(), instrument.toString());
	}

	/**
	 * Instruments > Connect TCP/IP instrument reaches a logger on the network: here the physical-logger simulator
	 * that Developer > Simulate physical logger starts on a free port of this machine.
	 */
	@Test
	void connectTcpIpInstrumentReachesTheSimulatedPhysicalLogger() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Menus.choose("Developer", "Simulate physical logger");
		Shell simulator = Menus.dialog("Logger Simulator");
		try {
			UI.sync(() -> {
				UI.find(simulator, Text.class, t -> t.getText().equals("8000")).setText(String.valueOf(port));
				return null;
			});
			Menus.press(simulator, "Start");
			List<String> before = localSerials();
			Menus.choose("Instruments", "Connect to remote MicroSalinometer");
			Shell connect = Menus.dialog("Connect to instrument");
			UI.sync(() -> {
				UI.find(connect, Text.class, t -> true).setText("127.0.0.1:" + port);
				return null;
			});
			Menus.press(connect, "OK");
			IInstrument instrument = newInstrument(before);
			assertTrue(instrument instanceof ClientL2Model, instrument.toString());
			assertFalse(((ClientL2Model) instrument).isSimulated());
		} finally {
			// as disabling its port on the local server page does
			RBRManager.getInstance().disableTransportByName("127.0.0.1:" + port);
			Menus.press(simulator, "Stop");
			UI.sync(() -> {
				simulator.close();
				return null;
			});
		}
	}

	/** Instruments > Remove simulated instrument removes the simulated instrument selected in the navigator. */
	@Test
	void removeSimulatedInstrumentRemovesTheSelectedOne() throws Exception {
		Navigator.addSimulatedLogger(900301);
		IInstrumentTreeNode node = UI.waitFor("the logger in the navigator", () -> Navigator.localInstrument("900301"));
		added.add("900301");
		Menus.chooseAfter(() -> Navigator.selectInWindow(node), "Instruments", "Remove simulated instrument");
		UI.waitFor("the logger gone", () -> Navigator.localInstrument("900301") == null);
	}
}
