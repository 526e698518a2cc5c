package com.jalrivio.ruskin.uitests.tcal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.calibration.ClientTCalModel;
import com.jalrivio.ruskin.calibration.TCalInstrumentManager;
import com.jalrivio.ruskin.navigator.view.actions.RemoveTCalInstrumentAction;
import com.jalrivio.ruskin.stubs.instruments.TCalBath;
import com.jalrivio.ruskin.ui.EditorManager;
import com.jalrivio.ruskin.ui.ObjectEditorInput;
import com.jalrivio.ruskin.uitests.UI;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.junit.jupiter.api.Test;

/**
 * The TCal page of a bath (the stand-in) chosen as soon as the navigator's dialog has connected it, in the
 * properties editor that is already open: it shows the bath from its first update on.
 */
class TCalNewBathPageTest {

	private static final String EDITOR = "com.jalrivio.ruskin.ui.editors.editors.PropertiesEditor";

	@Test
	void aJustConnectedBathShowsOnItsPage() throws Exception {
		List<String> errors = new CopyOnWriteArrayList<>();
		ILogListener log = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR)
				errors.add(status.getMessage() + ": " + status.getException());
		};
		TCalBath bath = new TCalBath(0, 0);
		ClientTCalModel tcal = new ClientTCalModel();
		IEditorPart editor = UI.sync(() -> EditorManager.getManager().openEditor(new ObjectEditorInput("TCal instruments"), EDITOR));
		Platform.addLogListener(log);
		try {
			Composite page = UI.sync(() -> {
				assertEquals(0, tcal.addTCal("New bath " + bath.getBathPort(), "127.0.0.1", bath.getBathPort(), bath.getSprtPort(), false));
				TCalInstrumentManager.getSingleton().getRegistry().addTCal(tcal);
				EditorManager.getManager().openEditor(new ObjectEditorInput(tcal), EDITOR);
				return ((FormPage) ((FormEditor) editor).findPage("TCal")).getManagedForm().getForm().getBody();
			});
			// the page's own update has shown a temperature, after its first two fillings from the model
			UI.waitFor("a temperature shown", () -> UI.find(page, Label.class, l -> l.getText().matches("-?\\d+\\.\\d+ \u00b0C")));
			assertEquals(List.of(), errors);
		} finally {
			Platform.removeLogListener(log);
			UI.sync(() -> {
				RemoveTCalInstrumentAction remove = new RemoveTCalInstrumentAction();
				remove.setInstrument(tcal);
				remove.run();
				return UI.window().getActivePage().closeEditor(editor, false);
			});
			bath.stop();
		}
	}
}
