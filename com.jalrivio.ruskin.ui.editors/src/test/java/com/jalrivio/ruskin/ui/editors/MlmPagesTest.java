/*
 * Drives the multiplexer pages of the properties editor for a network that
 * EditorTestSupport.addSimulatedMLM builds once before all tests. The tests check that a head-end
 * setting is saved to the modem and read back, and that a poll shows the SSMs' answers. Each test
 * opens a new editor on an ObjectEditorInput for the network. close disposes the editor's shell
 * without a null check, so each test has to open an editor.
 */
package com.jalrivio.ruskin.ui.editors;

import static com.jalrivio.ruskin.ui.editors.EditorTestSupport.click;
import static com.jalrivio.ruskin.ui.editors.EditorTestSupport.field;
import static com.jalrivio.ruskin.ui.editors.EditorTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.core.mlm.ClientMLMModel;
import com.jalrivio.ruskin.ui.ObjectEditorInput;

import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.editor.IFormPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The multiplexer pages of the properties editor for a simulated network (head-end modem and
 * SSMs), as the navigator opens them.
 */
class MlmPagesTest {

	private static ClientMLMModel network;
	private PropertiesEditor editor;

	@BeforeAll
	static void setUp() throws Exception {
		EditorTestSupport.setUp();
		network = EditorTestSupport.addSimulatedMLM();
	}

	@AfterEach
	void close() {
		editor.getSite().getShell().dispose();
	}

	@Test
	void hemSettingIsSavedToTheModemAndRevertReadsItBack() throws Exception {
		editor = EditorTestSupport.openEditor(new ObjectEditorInput(network));
		IFormPage page = editor.findPage("HEM");
		Spinner sleepTimeout = field(page, "sleepTimeoutSpinner");
		// Spinner.setSelection raises no event, so the value 125 reaches the modem only through
		// the Save click.
		sleepTimeout.setSelection(125);
		click(field(page, "saveButton"));
		ProgressBar progress = field(page, "progressBar");
		// The save runs while a progress bar is shown, and the bar's hiding within 10 s marks the
		// save as finished.
		assertTrue(waitFor(() -> !progress.isVisible(), 10000));

		// an edit that is not saved is dropped by Revert, which reads the modem again
		sleepTimeout.setSelection(300);
		// Revert must read 125 back from the modem into the spinner and clear the HEM dirty flag.
		click(field(page, "revertButton"));
		EditorTestSupport.settle();
		assertEquals(125, sleepTimeout.getSelection());
		assertFalse(network.getDirtyModel().isHEMDirty());
	}

	@Test
	void pollNowShowsWhatTheSSMsAnswer() throws Exception {
		editor = EditorTestSupport.openEditor(new ObjectEditorInput(network));
		// The Poll page is activated before lookup so its widgets exist.
		editor.setActivePage("Poll");
		IFormPage page = editor.findPage("Poll");
		click(field(page, "pollButton"));
		Text output = field(page, "pollContentText");
		// Polling is finished once the output shows text and the poll button is enabled again,
		// within 20 s.
		assertTrue(waitFor(() -> !output.getText().isEmpty() && ((org.eclipse.swt.widgets.Button) field(page, "pollButton")).isEnabled(), 20000));
	}
}
