/*
 * Opens the properties editor on datasets read from a bundled TR-1050 hex resource and checks the
 * overview page's comment saving and the parameters page's optode unit. Each test first copies the
 * resource into the logs directory under its own file name, so saves go to a copy and tests never
 * share a file. Page widgets are reached by reflection through EditorTestSupport.field, so
 * renaming a private field in a page breaks these tests. After each test, the editor's shell is
 * disposed.
 */
package com.jalrivio.ruskin.ui.editors;

import static com.jalrivio.ruskin.ui.editors.EditorTestSupport.click;
import static com.jalrivio.ruskin.ui.editors.EditorTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.DerivedChannel;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filereaders.HexFileDataReader;
import com.jalrivio.ruskin.ui.DataSetEditorInput;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.editor.IFormPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The dataset pages of the properties editor for a .hex file of a TR-1050 (as a download writes
 * it), opened as File > Open reads it.
 */
class DatasetPagesTest {

	/**
	 * JUnit makes a new instance for each test, so this stays null when a test fails before
	 * openEditor returns; the guard in close covers that case.
	 */
	private PropertiesEditor editor;

	@BeforeAll
	static void setUp() throws Exception {
		EditorTestSupport.setUp();
	}

	@AfterEach
	void close() {
		if (editor != null) {
			editor.getSite().getShell().dispose();
		}
	}

	/**
	 * Reads the whole file with a progress monitor that reports nothing and closes the reader
	 * before returning. It is used both to build the editor input and to read the file back after
	 * a save.
	 */
	static IDataset readHex(File file) throws Exception {
		HexFileDataReader reader = new HexFileDataReader(file);
		reader.run(new NullProgressMonitor());
		IDataset dataset = reader.getDataset();
		reader.close();
		return dataset;
	}

	/**
	 * REPLACE_EXISTING lets a later run overwrite a copy left by an earlier one instead of
	 * failing.
	 */
	private static File copyHex(String name) throws Exception {
		File hex = new File(Plugins.logs(), name);
		try (InputStream in = DatasetPagesTest.class.getResourceAsStream("/TR1050.hex")) {
			Files.copy(in, hex.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return hex;
	}

	@Test
	void overviewSavesTheCommentIntoTheHexFile() throws Exception {
		File hex = copyHex("comment.hex");
		IDataset dataset = readHex(hex);
		editor = EditorTestSupport.openEditor(new DataSetEditorInput(dataset));
		assertArrayEquals(new String[] { "Overview", "Parameters" }, EditorTestSupport.tabs(editor, editor.getSite().getShell()));
		IFormPage page = editor.findPage("DataSet");

		Text comment = field(page, "commentText");
		comment.setText("moored at the north buoy");
		click(field(page, "commentSaveButton"));

		List<String> lines = Files.readAllLines(hex.toPath());
		// The saved comment is expected on the line just before the first line starting with
		// "Memory type"; if there is no such line, get throws NoSuchElementException.
		int memoryLine = lines.indexOf(lines.stream().filter(l -> l.startsWith("Memory type")).findFirst().get());
		assertEquals("COMMENT: moored at the north buoy", lines.get(memoryLine - 1));
		// Reading the file again checks that the reader parses the written line back into the
		// dataset's comment.
		assertEquals("moored at the north buoy", readHex(hex).getComment());

		// a second comment replaces the first line rather than adding one
		comment.setText("recovered");
		click(field(page, "commentSaveButton"));
		lines = Files.readAllLines(hex.toPath());
		assertEquals(1, lines.stream().filter(l -> l.startsWith("COMMENT")).count());
		assertTrue(lines.contains("COMMENT: recovered"));
	}

	@Test
	void overviewSavesTheCommentIntoAnUpperCaseHexFile() throws Exception {
		// The upper-case extension checks that saving does not depend on the extension's case, and
		// the sample count check shows the rewrite kept the data.
		File hex = copyHex("upper.HEX");
		IDataset dataset = readHex(hex);
		editor = EditorTestSupport.openEditor(new DataSetEditorInput(dataset));
		IFormPage page = editor.findPage("DataSet");
		((Text) field(page, "commentText")).setText("moored");
		click(field(page, "commentSaveButton"));
		IDataset saved = readHex(hex);
		assertEquals("moored", saved.getComment());
		assertEquals(dataset.getNSamples(), saved.getNSamples());
	}

	@Test
	void parametersShowTheOptodeUnitOfTheOptodePreference() throws Exception {
		IDataset dataset = readHex(copyHex("optode.hex"));
		// The derived optode saturation channel is added before the editor opens, so the page is
		// built with it already in the dataset.
		dataset.addChannel(new DerivedChannel(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT_DERIVED.getKey()));
		editor = EditorTestSupport.openEditor(new DataSetEditorInput(dataset));
		editor.setActivePage("DatasetParameters");
		// Runs the work posted while the page was activated, so the field holds its final text
		// before it is read.
		EditorTestSupport.settle();
		// the optode unit preference's default, 1, is mL/L
		assertEquals("mL/L", ((Text) field(editor.findPage("DatasetParameters"), "optodeUnits")).getText());
	}
}
