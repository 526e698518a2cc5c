/*
 * Drives the dataset pages of the properties editor on an .rsk file. A simulated second-generation
 * logger with temperature and pressure channels records and downloads it once before all tests.
 * Tests open an editor on a DataSetEditorInput and check what the overview, analysis and
 * parameters pages show. Saved values are read straight back from the file with SQLite over JDBC.
 * Several tests first give the dataset a chart view built as a dynamic proxy.
 */
package com.jalrivio.ruskin.ui.editors;

import static com.jalrivio.ruskin.ui.editors.EditorTestSupport.click;
import static com.jalrivio.ruskin.ui.editors.EditorTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.UiTestSupport;
import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.logger2.IStaticPlotView;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.ui.DataSetEditorInput;
import com.jalrivio.ruskin.ui.ObjectEditorInput;
import com.jalrivio.ruskin.ui.UIConstants;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Locale;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.editor.IFormPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The .rsk dataset pages of the properties editor, for a file that a simulated logger of the
 * second generation recorded and downloaded.
 */
class RskPagesTest {

	/**
	 * Created once in setUp and shared by the tests; several of them set a plot view on it before
	 * opening an editor.
	 */
	private static L2Dataset dataset;
	private static File rsk;
	private PropertiesEditor editor;

	@BeforeAll
	static void setUp() throws Exception {
		// The logger, serial 902001, records into recorded.rsk in the logs folder, and recordRsk
		// returns the dataset of that file.
		EditorTestSupport.setUp();
		ClientL2Model logger = EditorTestSupport.addSimulatedL2("902001", L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey());
		rsk = new File(Plugins.logs(), "recorded.rsk");
		dataset = EditorTestSupport.recordRsk(logger, rsk);
	}

	@AfterEach
	void close() {
		if (editor != null) {
			editor.getSite().getShell().dispose();
		}
	}

	@Test
	void overviewSavesTheDeploymentCommentIntoTheRskFile() throws Exception {
		editor = EditorTestSupport.openEditor(new DataSetEditorInput(dataset));
		editor.setActivePage("DatasetOverviewPageID");
		IFormPage page = editor.findPage("DatasetOverviewPageID");
		// each channel's coefficients stand under C1, C2, ... from the fifth column on
		org.eclipse.swt.widgets.TableItem first = ((org.eclipse.jface.viewers.TableViewer) field(page, "channelTableViewer")).getTable().getItem(0);
		// Coefficient c of the first channel must show in table column 4 + c of row 0, for example
		// the second coefficient in column 5, within 1e-12.
		Double[] coefficients = ((com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel) dataset.getMeasuredChannel(0)).getCalibration().getCoefficients();
		for (int c = 0; c < coefficients.length; c++) {
			assertEquals(coefficients[c], Double.parseDouble(first.getText(4 + c)), 1e-12);
		}
		Text comment = field(page, "commentText");
		comment.setText("deployed off the pier");
		// After Save, the comment is read directly from the deployments table of the .rsk file, so
		// the check covers what was written to disk; only the first row is compared.
		click(field(page, "commentSaveButton"));
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + rsk.getPath());
				ResultSet rs = c.createStatement().executeQuery("select comment from deployments")) {
			assertTrue(rs.next());
			assertEquals("deployed off the pier", rs.getString(1));
		}
	}

	/**
	 * Selecting sample index 1 on the chart must fill the analysis data table with each
	 * engineering channel's value at that index.
	 */
	@Test
	void analysisShowsTheValuesOfTheSampleSelectedOnTheChart() throws Exception {
		// the chart view the program plots the dataset in; it reports no sample selected yet
		dataset.setPlotView((IStaticPlotView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IStaticPlotView.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? (Object) (-1) : method.getReturnType() == boolean.class ? (Object) false : null));
		editor = EditorTestSupport.openEditor(new DataSetEditorInput(dataset));
		EditorTestSupport.settle();
		// The CHARTSAMPELSELECTION request for sample 1 goes through the dataset's mediator, and
		// settle lets the page update before the table is read.
		MediatorManager.getInstance().getMediator(dataset).notifyRequest(new Request(this, Request.RequestType.CHARTSAMPELSELECTION, 1));
		EditorTestSupport.settle();
		IFormPage page = editor.findPage("Analysis");
		Table table = field(field(page, "dataTab"), "dataTable");
		for (int channel = 0; channel < dataset.getAllEngineeringChannels().size(); channel++) {
			// Each channel's value at index 1 is formatted with seven decimals in the English
			// locale, so 12.5 becomes 12.5000000, and must appear in column 1 of that channel's
			// row.
			String shown = String.format(Locale.ENGLISH, "%.7f", dataset.getAllEngineeringChannels().get(channel).getY(1));
			assertEquals(shown, table.getItem(channel).getText(1));
		}
	}

	@Test
	void closedEditorNoLongerTakesTheRequestsOfADatasetItShowedBefore() throws Exception {
		// Methods that return int answer -1, methods that return boolean answer false, and every
		// other method answers null; a method with any other primitive return type would throw on
		// unboxing that null.
		dataset.setPlotView((IStaticPlotView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IStaticPlotView.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? (Object) (-1) : method.getReturnType() == boolean.class ? (Object) false : null));
		editor = EditorTestSupport.openEditor(new DataSetEditorInput(dataset));
		// the user selects something else in the navigator, then closes the editor
		editor.reloadPage(new ObjectEditorInput(UIConstants.AUTO_SEARCH));
		editor.dispose();
		// a sample is then selected on the dataset's chart
		assertDoesNotThrow(() -> MediatorManager.getInstance().getMediator(dataset).notifyRequest(new Request(this, Request.RequestType.CHARTSAMPELSELECTION, 1)));
	}

	@Test
	void calibrationTabOpensForADatasetWithoutCalibratableChannels() throws Exception {
		dataset.setPlotView((IStaticPlotView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IStaticPlotView.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? (Object) (-1) : method.getReturnType() == boolean.class ? (Object) false : null));
		editor = EditorTestSupport.openEditor(new DataSetEditorInput(dataset));
		editor.setActivePage("Analysis");
		EditorTestSupport.settle();
		// temperature and pressure are not calibrated here: the user picks the Calibration tab
		org.eclipse.swt.widgets.TabFolder folder = field(editor.findPage("Analysis"), "folder");
		// setSelection on a TabFolder raises no event, so a Selection event is sent to make the
		// page handle the last tab as a user's pick.
		folder.setSelection(folder.getItemCount() - 1);
		folder.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
		// The last tab must be Calibration and must still be selected after the page has handled
		// the event.
		assertEquals("Calibration", folder.getSelection()[0].getText());
	}

	@Test
	void parametersShowTheDerivationSettingsOfTheDataset() throws Exception {
		editor = EditorTestSupport.openEditor(new DataSetEditorInput(dataset));
		editor.setActivePage("DatasetParameters");
		EditorTestSupport.settle();
		IFormPage page = editor.findPage("DatasetParameters");
		// a logger with a pressure channel: depth uses the dataset's atmospheric pressure, else the preference's
		Float atmospheric = dataset.getAtmPressure() != null ? dataset.getAtmPressure() : UiTestSupport.dataStore.getFloat("ATMOSPHERIC_PRESSURE_KEY");
		assertEquals(atmospheric.toString(), ((Text) field(page, "atmoPressText")).getText());
		// The latitude is shown with a degree sign appended.
		assertEquals(dataset.getLatitude() + "\u00B0", ((Text) field(page, "lattitudeText")).getText());
	}

	@Test
	void parametersShowTheOptodeUnitOfTheOptodePreference() throws Exception {
		// a logger with an optode, downloaded with the derived oxygen saturation turned on
		UiTestSupport.dataStore.setValue("DIS_O2_SATURATION_KEY", true);
		// DIS_O2_SATURATION_KEY is on only while this logger, serial 902004, records optode.rsk.
		// It is reset to its default before the editor opens.
		ClientL2Model logger = EditorTestSupport.addSimulatedL2("902004", L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON.getKey());
		L2Dataset optode = EditorTestSupport.recordRsk(logger, new File(Plugins.logs(), "optode.rsk"));
		UiTestSupport.dataStore.setToDefault("DIS_O2_SATURATION_KEY");
		optode.setPlotView((IStaticPlotView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IStaticPlotView.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? (Object) (-1) : method.getReturnType() == boolean.class ? (Object) false : null));
		editor = EditorTestSupport.openEditor(new DataSetEditorInput(optode));
		editor.setActivePage("DatasetParameters");
		EditorTestSupport.settle();
		// the optode unit preference's default, 1, is mL/L
		assertEquals("mL/L", ((Text) field(editor.findPage("DatasetParameters"), "optodeUnits")).getText());
	}
}
