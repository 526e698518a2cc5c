package com.jalrivio.ruskin.uitests.microsalinometer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.uitests.UI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.junit.jupiter.api.Test;

/**
 * The Configuration page of a micro-salinometer (the stand-in): its outgoing data socket and its pump-control
 * socket server closed and opened again on ports typed in, and the averaging time and the periodic store that
 * the salinometer's model and sample file follow.
 */
class SalinometerConfigurationPageTest {

	/**
	 * Label texts that mark the rows of the two port fields; both typing and buttonAfter find
	 * their row by them.
	 */
	private static final String DATA = "Outgoing data socket port:", PUMP = "Incoming pump control socket port:";

	@Test
	void socketsAreReopenedOnTypedPortsAndSettingsKept() throws Exception {
		IPreferenceStore store = com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore();
		try (Salinometer salinometer = new Salinometer("310035")) {
			Composite page = salinometer.page("InstrumentConfig");
			UI.sync(() -> {
				Spinner averaging = UI.find(page, Spinner.class, s -> true);
				averaging.setSelection(5);
				// setSelection alone fires no SWT listener, so the page sees the new value only
				// through the select.
				UI.select(averaging);
				return null;
			});
			assertEquals(5, salinometer.ms.getAveragingTime());
			assertEquals(5, store.getInt("MS310_AVG_TIME"));

			int dataPort = Salinometer.freePort();
			UI.sync(() -> {
				UI.select(buttonAfter(page, DATA, "Close"));
				return null;
			});
			assertFalse(salinometer.instrument.isDataSocketOpen());
			Salinometer.type(page, DATA, 0, String.valueOf(dataPort));
			UI.sync(() -> {
				UI.select(buttonAfter(page, DATA, "Open"));
				return null;
			});
			assertEquals(dataPort, store.getInt("310035OUTGOING_SOCKET_DATA_STREAM"));
			try (Socket client = new Socket("localhost", dataPort)) {
				// The 30-second timeout makes a silent socket fail the read instead of hanging the
				// test.
				client.setSoTimeout(30000);
				assertTrue(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine().startsWith("TelnetAppender"));
			}

			int pumpPort = Salinometer.freePort();
			// Read before Close, so the wait below can probe the port being given up.
			int oldPort = store.getInt("310035INCOMING_SOCKET_PUMP_SOFTWARE_CONTROL");
			UI.sync(() -> {
				UI.select(buttonAfter(page, PUMP, "Close"));
				return null;
			});
			assertFalse(salinometer.ms.isPumpSocketServerOpen());
			// a process that the program starts meanwhile (the information page's netstat) holds the closed socket a moment
			UI.waitFor("the old port refusing", () -> {
				try {
					// A connection that succeeds means something still listens on the old port, so
					// the wait goes on; only a refusal ends it, and any other I/O error
					// propagates.
					new Socket("localhost", oldPort).close();
					return false;
				} catch (ConnectException e) {
					return true;
				}
			});
			Salinometer.type(page, PUMP, 0, String.valueOf(pumpPort));
			UI.sync(() -> {
				UI.select(buttonAfter(page, PUMP, "Open"));
				return null;
			});
			assertTrue(salinometer.ms.isPumpSocketServerOpen());
			assertEquals(pumpPort, store.getInt("310035INCOMING_SOCKET_PUMP_SOFTWARE_CONTROL"));
			try (Socket client = new Socket("localhost", pumpPort)) {
				client.setSoTimeout(5000);
				new PrintStream(client.getOutputStream(), true).print("REPLY\r\n");
				assertEquals("OFF", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
			}

			UI.sync(() -> {
				Salinometer.press(Salinometer.button(page, "Store samples periodically", null), false);
				return null;
			});
			assertFalse(store.getBoolean("MS310_SAMPLE_STORE_AUTO"));
		} finally {
			store.setToDefault("MS310_AVG_TIME");
			store.setToDefault("MS310_SAMPLE_STORE_AUTO");
		}
	}

	/** The button in the row of a label, with the given text. */
	private static Button buttonAfter(Composite page, String label, String text) {
		// Looks the label up by its exact text, then scans the controls after it in the same
		// parent.
		Label found = UI.find(page, Label.class, l -> label.equals(l.getText()));
		Control[] siblings = found.getParent().getChildren();
		// Only the first Button after the label counts: other controls are skipped, and a first
		// button with other text stops the scan. In a row of label, port field and Close, asking
		// for Close returns it, while asking for Open fails.
		for (int i = java.util.Arrays.asList(siblings).indexOf(found) + 1; i < siblings.length; i++)
			if (siblings[i] instanceof Button b)
				if (text.equals(b.getText()))
					return b;
				else
					break;
		throw new AssertionError("no button " + text + " after " + label);
	}
}
