/*
 * Opens a CTD dataset in the navigator from a per-test temporary directory and drives two File
 * menu items. Export dataset as ODV spreadsheet must write rows that are checked by time and
 * temperature, and the recent-files list must reopen a closed dataset. Datasets are closed after
 * each test.
 */
package com.jalrivio.ruskin.uitests.rcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.jalrivio.ruskin.navigator.model.interfaces.IDatasetTreeNode;
import com.jalrivio.ruskin.uitests.UI;
import com.jalrivio.ruskin.uitests.views.Navigator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The File menu (Export plot: see charting StaticPlotTest). */
class FileMenuTest {

	@TempDir
	Path dir;

	@AfterEach
	void close() throws Exception {
		Navigator.closeDatasets();
	}

	/** File > Export dataset writes the dataset selected in the navigator in the chosen format. */
	@Test
	void exportDatasetWritesTheSelectedDataset() throws Exception {
		IDatasetTreeNode node = Navigator.open(Navigator.ctdDat(dir));
		File file = dir.resolve("exported.txt").toFile();
		Menus.chooseAfter(() -> Navigator.selectInWindow(node), "File", "Export dataset", "ODV spreadsheet");
		UI.answerFileDialog("Save as ODV", file.getPath());
		// Returns null, and so keeps waiting, until the export has written something.
		List<String> lines = UI.waitFor("the exported file", () -> file.length() > 0 ? Files.readAllLines(file.toPath()) : null);
		// a row a sample: its time and its temperature, after the header
		assertEquals(List.of("2014-01-01T00:00:10.000 15.0", "2014-01-01T00:00:20.000 14.0", "2014-01-01T00:00:30.000 13.0"),
				lines.stream().filter(l -> l.startsWith("C1\t")).map(l -> l.split("\t")).map(c -> c[3] + " " + Double.parseDouble(c[8])).toList(),
				lines.toString());
	}

	/** File > recent files reopens a dataset that File > Open opened before. */
	@Test
	void recentFilesReopenADataset() throws Exception {
		// Renamed so the recent-files entry has a known name to match.
		File file = Files.move(Navigator.ctdDat(dir).toPath(), dir.resolve("recent.dat")).toFile();
		Navigator.open(file);
		// Closed first, so the dataset can only appear again through the menu.
		Navigator.closeDatasets();
		UI.sync(() -> {
			Menu menu = Menus.menu("File").getMenu();
			// The Show event makes the menu fill its items, the recent files among them; Hide
			// closes that cycle before the assertion can fail.
			menu.notifyListeners(SWT.Show, new Event());
			// Entries are numbered, as in 1 recent.dat.
			MenuItem recent = Arrays.stream(menu.getItems()).filter(i -> i.getText().matches("\\d+ recent\\.dat")).findFirst().orElse(null);
			menu.notifyListeners(SWT.Hide, new Event());
			assertNotNull(recent, "recent.dat in the File menu");
			UI.select(recent);
			return null;
		});
		UI.waitFor("the dataset open again", () -> Arrays.stream(Navigator.view().getDatasetGroupNode().getChildren())
				.anyMatch(n -> ((IDatasetTreeNode) n).getDataset().getFilenamePlain().equals("recent.dat")));
	}
}
