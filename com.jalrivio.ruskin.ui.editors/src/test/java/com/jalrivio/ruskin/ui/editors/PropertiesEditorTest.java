/*
 * Checks which pages the properties editor shows for what is selected in the navigator. The cases
 * are a simulated logger, the automatic search entry, a logger with old firmware, a logger still
 * initialising and the local instruments list. Tabs are read with EditorTestSupport.tabs on the
 * editor's shell. A later selection is given to the same editor through reloadPage instead of
 * opening a new one. Each test disposes the shell it opened at its end.
 */
package com.jalrivio.ruskin.ui.editors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.UiTestSupport;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.instruments.ID_TR1050;
import com.jalrivio.ruskin.ui.InstrumentEditorInput;

import com.jalrivio.ruskin.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.UIConstants;
import com.jalrivio.ruskin.ui.ObjectEditorInput;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PropertiesEditorTest {

	@BeforeAll
	static void setUp() throws Exception {
		EditorTestSupport.setUp();
	}

	@Test
	void pageSetFollowsTheSelectedObject() throws Exception {
		// Each test adds its logger under its own serial, here 901001.
		IInstrument logger = EditorTestSupport.addSimulatedLogger(new ID_TR1050(false), "901001");
		PropertiesEditor editor = EditorTestSupport.openEditor(new InstrumentEditorInput(logger));
		Shell shell = editor.getSite().getShell();
		assertArrayEquals(new String[] { "Information", "Setup", "Download", "Calibration" }, EditorTestSupport.tabs(editor, shell));
		// The editor's part name is the instrument's name.
		assertEquals(logger.getInstrumentName(), editor.getPartName());

		// a later selection reloads the same editor: nothing selected, with automatic search on
		LocalInstrumentManager.getSingleton().setAutoSearch(true);
		// With automatic search on, the AUTO_SEARCH input leaves a single tab with an empty title
		// and a form that asks the user to select an item.
		editor.reloadPage(new ObjectEditorInput(UIConstants.AUTO_SEARCH));
		assertArrayEquals(new String[] { "" }, EditorTestSupport.tabs(editor, shell));
		assertTrue(EditorTestSupport.find(shell, org.eclipse.ui.forms.widgets.Form.class).getText().contains("Select an item in the navigator"));

		// a logger whose firmware is older than the oldest supported one
		ID_TR1050 old = new ID_TR1050(false);
		// Storing firmware 5.0 in the instrument description makes the editor show only a
		// Properties page, whose labels must mention 6.20.
		old.store(LDKey.FIRMWAREVERION, 5.0);
		IInstrument unsupported = EditorTestSupport.addSimulatedLogger(old, "901003");
		editor.reloadPage(new InstrumentEditorInput(unsupported));
		assertArrayEquals(new String[] { "Properties" }, EditorTestSupport.tabs(editor, shell));
		EditorTestSupport.settle();
		assertTrue(text(shell).contains("6.20"), text(shell));
		shell.dispose();
	}

	@Test
	void connectingPageGivesWayToTheLoggerPagesWhenInitialisationFinishes() throws Exception {
		ClientLoggerModel logger = (ClientLoggerModel) EditorTestSupport.addSimulatedLogger(new ID_TR1050(false), "901004");
		// the logger is found again, as the listeners of the network discovery announce it
		logger.setisInitialising(true);
		// Because the logger is marked as initialising before the editor opens, only a Connecting
		// page shows. Clearing the flag must switch the same editor to the four logger pages
		// within 10 s without any reload by the test.
		PropertiesEditor editor = EditorTestSupport.openEditor(new InstrumentEditorInput(logger));
		Shell shell = editor.getSite().getShell();
		assertArrayEquals(new String[] { "Connecting" }, EditorTestSupport.tabs(editor, shell));
		logger.setisInitialising(false);
		assertTrue(EditorTestSupport.waitFor(() -> EditorTestSupport.tabs(editor, shell).length == 4, 10000));
		assertArrayEquals(new String[] { "Information", "Setup", "Download", "Calibration" }, EditorTestSupport.tabs(editor, shell));
		shell.dispose();
	}

	/** All label texts below the composite. */
	private static String text(org.eclipse.swt.widgets.Composite parent) {
		// Walks the control tree depth first, appending each Label's text followed by a newline
		// and recursing into every Composite; all other controls are skipped.
		StringBuilder all = new StringBuilder();
		for (org.eclipse.swt.widgets.Control child : parent.getChildren()) {
			if (child instanceof org.eclipse.swt.widgets.Label) {
				all.append(((org.eclipse.swt.widgets.Label) child).getText()).append('\n');
			} else if (child instanceof org.eclipse.swt.widgets.Composite) {
				all.append(text((org.eclipse.swt.widgets.Composite) child));
			}
		}
		return all.toString();
	}

	@Test
	void localInstrumentsPageRemovesTheSimulatedPortItUnchecks() throws Exception {
		// The transport names that exist before the logger is added are collected, so the new port
		// is the name missing from this set; if several are new, the last one found is kept.
		java.util.Set<String> before = new java.util.HashSet<String>();
		for (Object status : RBRManager.getInstance().getTransportsStatus()) {
			before.add((String) ((Object[]) status)[0]);
		}
		EditorTestSupport.addSimulatedLogger(new ID_TR1050(false), "901002");
		String port = null;
		for (Object status : RBRManager.getInstance().getTransportsStatus()) {
			if (!before.contains(((Object[]) status)[0])) {
				port = (String) ((Object[]) status)[0];
			}
		}
		// The Local instruments input shows a single Local server page with a table of transports.
		PropertiesEditor editor = EditorTestSupport.openEditor(new ObjectEditorInput("Local instruments"));
		Shell shell = editor.getSite().getShell();
		assertArrayEquals(new String[] { "Local server" }, EditorTestSupport.tabs(editor, shell));
		// the page rebuilds its table as the transports change, so it is looked up each time
		String name = port;
		// The new port's row must appear and be checked within 15 s.
		assertTrue(EditorTestSupport.waitFor(() -> row(shell, name) != null && row(shell, name).getChecked(), 15000));

		Table table = EditorTestSupport.find(shell, Table.class);
		TableItem row = row(shell, port);
		// setChecked raises no event, so a Selection event with detail CHECK and the row as its
		// item is sent to the table, as a click on the check box would send it.
		row.setChecked(false);
		Event event = new Event();
		event.detail = SWT.CHECK;
		event.item = row;
		table.notifyListeners(SWT.Selection, event);
		assertNull(RBRManager.getInstance().getTransportByName(port));
		// the unchecked port is remembered for the next start
		int ports = UiTestSupport.dataStore.getInt("NUMBER_OF_PORTS");
		assertEquals(port, UiTestSupport.dataStore.getString("port" + (ports - 1)));
		assertFalse(UiTestSupport.dataStore.getBoolean(port));
		shell.dispose();
	}

	/**
	 * Returns the first item whose first column equals the name, or null if there is none; the
	 * table is looked up again on every call.
	 */
	private static TableItem row(Shell shell, String name) {
		for (TableItem item : EditorTestSupport.find(shell, Table.class).getItems()) {
			if (item.getText(0).equals(name)) {
				return item;
			}
		}
		return null;
	}
}
