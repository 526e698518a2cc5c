/*
 * Adds two simulated loggers and selects each in turn in the navigator. It checks that the second
 * selection returns the same FormEditor instance and that only one properties editor is open. The
 * after-each removal keeps both serials out of other tests.
 */
package com.jalrivio.ruskin.uitests.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.uitests.UI;
import com.jalrivio.ruskin.uitests.views.Navigator;

import org.eclipse.ui.forms.editor.FormEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The properties editor opens for the instrument selected in the navigator, one editor for all. */
class PropertiesEditorTest {

	@AfterEach
	void removeInstruments() throws Exception {
		Navigator.removeSimulated("900401", "900402");
	}

	@Test
	void opensForTheSelectedInstrumentAndIsReusedForTheNext() throws Exception {
		Navigator.addSimulatedLogger(900401);
		Navigator.addSimulatedLogger(900402);
		IInstrument first = UI.waitFor("the first logger", () -> Navigator.localInstrument("900401")).getInstrument();
		IInstrument second = UI.waitFor("the second logger", () -> Navigator.localInstrument("900402")).getInstrument();
		FormEditor editor = Properties.select(first, "Instrument");
		assertSame(editor, Properties.select(second, "Instrument"));
		// editors() must run on the UI thread, hence the sync call.
		assertEquals(1, UI.sync(() -> Properties.editors().length));
	}
}
