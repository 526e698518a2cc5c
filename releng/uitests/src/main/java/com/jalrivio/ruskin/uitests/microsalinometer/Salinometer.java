package com.jalrivio.ruskin.uitests.microsalinometer;

import com.jalrivio.ruskin.L1.events.IServerBroadcastEventListener;
import com.jalrivio.ruskin.L1.events.ServerEvent;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.core.microsalinometer.ClientMSModel;
import com.jalrivio.ruskin.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.rbrinstrument.logger.L1ServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger.RBRPhysicalLogger;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.transports.TCPIPTransport;
import com.jalrivio.ruskin.stubs.l1logger.MicroSalinometerStandIn;
import com.jalrivio.ruskin.ui.EditorManager;
import com.jalrivio.ruskin.ui.InstrumentEditorInput;
import com.jalrivio.ruskin.ui.UIConstants;
import com.jalrivio.ruskin.uitests.UI;

import java.net.ServerSocket;
import java.util.HashMap;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;

/**
 * A micro-salinometer stand-in in the program (test code), connected by host and port as the Connect TCP/IP
 * action connects one, with the ports that its model opens pointed at free ones. The server opens the pump
 * channel beside a salinometer on port 23 (on port 1000); here it is the stand-in's second port, joined when the
 * server announces the salinometer.
 */
final class Salinometer implements AutoCloseable {

	final MicroSalinometerStandIn standIn;
	final ClientLoggerModel instrument;
	final ClientMSModel ms;
	private final int port;
	/** its editor, once a page of it is shown */
	FormEditor editor;

	Salinometer(String serial) throws Exception {
		standIn = new MicroSalinometerStandIn(serial, "MS-310");
		int[] ports = standIn.listen(0, 0);
		port = ports[0];
		IPreferenceStore store = com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore();
		store.setValue(serial + "OUTGOING_SOCKET_DATA_STREAM", freePort());
		store.setValue(serial + "INCOMING_SOCKET_PUMP_SOFTWARE_CONTROL", freePort());
		IServerBroadcastEventListener pump = new IServerBroadcastEventListener() {
			public void instrumentAdded(L1ServerModel model, HashMap map) {
				if (serial.equals(map.get("serialID"))) {
					TCPIPTransport transport = new TCPIPTransport("localhost", ports[1]);
					transport.enable();
					try {
						((RBRPhysicalLogger) model.getInstrument()).ms310PumpCommandHandler = new RBRCommandHandler(transport.getPortIO());
					} catch (java.io.IOException e) {
						throw new IllegalStateException(e);
					}
				}
			}

			public void instrumentFinishedInitialisation(String instrumentName) {
			}

			public void instrumentRemoved(String instrumentName) {
			}
		};
		ServerEvent.getListenerManager().addListenerObject(pump);
		try {
			RBRManager.getInstance().addTCPIPLogger("localhost", port);
			instrument = UI.waitFor("the salinometer set up", () -> {
				IInstrument i = ((InstrumentRegistry) LocalInstrumentManager.getSingleton().getRegistry()).getInstrumentByServiceName("MS-310 " + serial);
				return i instanceof ClientLoggerModel c && c.getMicroSalinometer() != null ? c : null;
			});
			ms = instrument.getMicroSalinometer();
			// the live plot that the program opens for it takes the focus once
			UI.waitFor("its live plot", () -> UI.window().getActivePage().findViewReference("LivePlotView", serial) != null);
		} finally {
			ServerEvent.getListenerManager().removeListenerObject(pump);
		}
	}

	/**
	 * Opens the salinometer's editor as choosing it in the navigator does, shows one of its pages and gives the
	 * page's body.
	 */
	Composite page(String id) throws Exception {
		return UI.sync(() -> {
			if (editor == null)
				editor = (FormEditor) EditorManager.getManager().openEditor(new InstrumentEditorInput(instrument),
						UIConstants.ID_PROPERTIES_EDITOR);
			UI.window().getActivePage().activate(editor);
			editor.setActivePage(id);
			return ((FormPage) editor.findPage(id)).getManagedForm().getForm().getBody();
		});
	}

	/** The button of a page with the given text (and tool tip, when one is given). */
	static Button button(Composite page, String text, String toolTip) {
		Button button = UI.find(page, Button.class,
				b -> text.equals(b.getText()) && (toolTip == null || toolTip.equals(b.getToolTipText())));
		if (button == null)
			throw new AssertionError("no button " + text);
		return button;
	}

	/** Presses a button (a check box: with its new state), as a click does. */
	static void press(Button button, boolean selected) {
		button.setSelection(selected);
		UI.select(button);
	}

	/** The n-th text box (0 the first) after the label with the given text, among the label's siblings. */
	static Text textAfter(Composite page, String label, int n) {
		Label found = UI.find(page, Label.class, l -> label.equals(l.getText()));
		if (found == null)
			throw new AssertionError("no label " + label);
		Control[] siblings = found.getParent().getChildren();
		int at = java.util.Arrays.asList(siblings).indexOf(found);
		for (int i = at + 1; i < siblings.length; i++)
			if (siblings[i] instanceof Text t && n-- == 0)
				return t;
		throw new AssertionError("no text box after " + label);
	}

	/**
	 * Replaces what the n-th text box after a label holds by typing, as the user does (the pages check each key).
	 */
	static void type(Composite page, String label, int n, String value) throws Exception {
		Text text = UI.sync(() -> textAfter(page, label, n));
		UI.sync(() -> {
			text.setFocus();
			text.selectAll();
			return null;
		});
		for (char c : value.toCharArray())
			for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
				Event key = new Event();
				key.type = type;
				key.character = c;
				key.keyCode = c;
				UI.sync(() -> text.getDisplay().post(key));
			}
		UI.waitFor("typed " + value, () -> value.equals(text.getText()));
	}

	static int freePort() throws java.io.IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Disconnects it as disabling its port does, and stops the stand-in. */
	@Override
	public void close() throws Exception {
		UI.sync(() -> editor == null || UI.window().getActivePage().closeEditor(editor, false));
		RBRManager.getInstance().disableTransportByName("localhost:" + port);
		standIn.close();
	}
}
