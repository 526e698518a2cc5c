/*
 * Drives the calibration pages of the properties editor for simulated second-generation loggers
 * and checks that values the user enters reach the logger. Each test adds a logger with its own
 * serial through EditorTestSupport, which returns only once the bridge has registered and
 * initialised it. The test then opens the editor, activates a page by id and settles the event
 * loop before reading the page's private widgets by reflection. Each test disposes its editor
 * shell at its end.
 */
package com.jalrivio.ruskin.ui.editors;

import static com.jalrivio.ruskin.ui.editors.EditorTestSupport.click;
import static com.jalrivio.ruskin.ui.editors.EditorTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.ui.InstrumentEditorInput;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.editor.IFormPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The calibration page of this part in the editor of a simulated logger of the second generation.
 */
class L2CalibrationPageTest {

	@BeforeAll
	static void setUp() throws Exception {
		EditorTestSupport.setUp();
	}

	@Test
	void editedCoefficientIsStoredInTheLogger() throws Exception {
		// With two channels, table row 1 is the pressure channel and coefficient array index 1
		// belongs to it.
		ClientL2Model logger = EditorTestSupport.addSimulatedL2("902002", L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey());
		PropertiesEditor editor = EditorTestSupport.openEditor(new InstrumentEditorInput(logger));
		assertArrayEquals(new String[] { "Information", "Setup", "Download", "Calibration" }, EditorTestSupport.tabs(editor, editor.getSite().getShell()));
		editor.setActivePage("InstrumentCal");
		EditorTestSupport.settle();
		IFormPage page = editor.findPage("InstrumentCal");

		TableViewer viewer = field(page, "calibrationTableViewer");
		// The row's data is the element that editElement needs in order to open the cell editor on
		// that row.
		Object[] secondChannel = (Object[]) viewer.getTable().getItem(1).getData();
		// the user opens C1 of the second channel (table column 3), types the value and presses Enter
		viewer.editElement(secondChannel, 3);
		// The cell editor's Text is a child of the table; the last visible one is taken. If none
		// is visible, cell stays null and setText throws.
		Text cell = null;
		for (Control child : viewer.getTable().getChildren()) {
			if (child instanceof Text && child.isVisible()) {
				cell = (Text) child;
			}
		}
		cell.setText("0.5");
		// A DefaultSelection event is what Enter sends, and it applies the edited value to the
		// row.
		cell.notifyListeners(SWT.DefaultSelection, new Event());
		Button store = field(page, "storeCalibrationButton");
		assertTrue(store.isEnabled());
		click(store);
		// Index [1] is the second channel and coefficient [0] is C1, the column that was edited.
		assertEquals(0.5, logger.getCalibrationCoefficients()[1].getCoefficients()[0], 0.0);
		editor.getSite().getShell().dispose();
	}

	@Test
	void parosSensorFoundInTheCalibrationFileIsStoredInTheLogger() throws Exception {
		ClientL2Model logger = EditorTestSupport.addSimulatedL2("902003", L2ChannelKeyEnum.PRESSURE_PARO.getKey());
		PropertiesEditor editor = EditorTestSupport.openEditor(new InstrumentEditorInput(logger));
		editor.setActivePage("InstrumentParosCal");
		EditorTestSupport.settle();
		IFormPage page = editor.findPage("InstrumentParosCal");

		// the user types the sensor's serial number and searches the data plug-in's calibration file
		Text serial = field(page, "serialNumberText");
		// Selecting the existing text first makes the typed serial replace it instead of being
		// added to it.
		serial.selectAll();
		// The serial is typed as posted key events rather than set with setText, so the field's
		// verify listeners see each key.
		EditorTestSupport.type(serial, "99923");
		click(field(page, "searchCalButton"));
		// Checks that the search copied the found sensor's range into the logger's UI model before
		// anything is stored.
		assertEquals(60, logger.getUIModel().getParosRange()[1].intValue());
		click(field(page, "storeCalibrationButton"));
		assertEquals("Calibration store successful", ((org.eclipse.swt.widgets.Label) field(page, "warningLabel")).getText());
		assertEquals("99923", logger.getParosSerialNumber());
		editor.getSite().getShell().dispose();
	}
}
