package com.jalrivio.ruskin.ui.editors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.instruments.ID_TR1050;
import com.jalrivio.ruskin.ui.InstrumentEditorInput;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PropertiesEditorTest {

	@BeforeAll
	static void setUp() throws Exception {
		EditorTestSupport.setUp();
	}

	@Test
	void simulatedLoggerGetsTheLoggerPages() throws Exception {
		IInstrument logger = EditorTestSupport.addSimulatedLogger(new ID_TR1050(false), "901001");
		PropertiesEditor editor = EditorTestSupport.openEditor(new InstrumentEditorInput(logger));
		Shell shell = editor.getSite().getShell();
		assertArrayEquals(new String[] { "Information", "Setup", "Download", "Calibration" }, EditorTestSupport.tabs(editor, shell));
	}
}
