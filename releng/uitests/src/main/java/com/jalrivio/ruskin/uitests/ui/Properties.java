package com.jalrivio.ruskin.uitests.ui;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.simulation.CreateGenericL2Instrument;
import com.jalrivio.ruskin.navigator.model.interfaces.IInstrumentTreeNode;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.InstrumentEditorInput;
import com.jalrivio.ruskin.uitests.UI;
import com.jalrivio.ruskin.uitests.views.Navigator;

import java.util.Date;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;

/** The properties editor of the instruments selected in the navigator (test code). */
final class Properties {

	static final String EDITOR = "com.jalrivio.ruskin.ui.editors.editors.PropertiesEditor";

	/** The properties editors open in the window (UI thread) */
	static IEditorReference[] editors() {
		return UI.window().getActivePage().findEditors(null, EDITOR, org.eclipse.ui.IWorkbenchPage.MATCH_ID);
	}

	/** Selects an instrument in the navigator and waits until the properties editor shows it with the given page. */
	static FormEditor select(IInstrument instrument, String pageId) throws Exception {
		IInstrumentTreeNode node = UI.waitFor("the instrument in the navigator", () -> Navigator.localInstrument(instrument.getSerialID()));
		UI.sync(() -> {
			Navigator.select(node);
			return null;
		});
		InstrumentEditorInput input = new InstrumentEditorInput(instrument);
		return UI.waitFor("its properties", () -> {
			for (IEditorReference ref : editors())
				if (ref.getEditor(false) instanceof FormEditor editor && input.equals(editor.getEditorInput()) && editor.findPage(pageId) != null)
					return editor;
			return null;
		});
	}

	/** Shows a page of the editor; returns its controls (UI thread). */
	static Composite page(FormEditor editor, String pageId) {
		IFormPage page = editor.setActivePage(pageId);
		return (Composite) page.getPartControl();
	}

	/**
	 * Adds a simulated logger 2 (temperature and pressure) whose schedule started the given seconds ago, as the
	 * simulate dialog does; returns it once the program has initialised it.
	 */
	static ClientL2Model addL2(String serial, int secondsAgo) throws Exception {
		CreateGenericL2Instrument description = new CreateGenericL2Instrument();
		description.setChannels(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey() });
		description.setSerialID(serial);
		description.setLoggingStartTime(new Date(System.currentTimeMillis() - secondsAgo * 1000L));
		description.setLoggingEndTime(new Date(System.currentTimeMillis() + 3600 * 1000L));
		RBRManager.getInstance().addSimulatedTransport(description);
		IInstrumentTreeNode node = UI.waitFor("the logger in the navigator", () -> Navigator.localInstrument(serial));
		ClientL2Model l2 = (ClientL2Model) node.getInstrument();
		UI.waitFor("its initialisation finished", () -> !l2.isInitialising());
		return l2;
	}

	private Properties() {
	}
}
