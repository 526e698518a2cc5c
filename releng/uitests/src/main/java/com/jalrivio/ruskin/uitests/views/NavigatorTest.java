/*
 * Exercises the navigator the way a user does: simulated loggers are added and a generated CTD
 * .dat file is opened, then context menu entries are chosen through the Navigator helpers. Widget
 * work runs inside UI.sync, and results that arrive later (a node appearing, a dataset going, a
 * plot closing) are polled with UI.waitFor. After each test the simulated instruments 900101 and
 * 900104 are removed, whether or not the test got as far as adding them.
 */
package com.jalrivio.ruskin.uitests.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.charting.views.StaticPlotView;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.navigator.model.AbstractTreeNode;
import com.jalrivio.ruskin.navigator.model.interfaces.IDatasetTreeNode;
import com.jalrivio.ruskin.navigator.model.interfaces.IInstrumentTreeNode;
import com.jalrivio.ruskin.navigator.view.actions.AddTCalInstrumentAction;
import com.jalrivio.ruskin.ui.views.l10n.Messages;
import com.jalrivio.ruskin.uitests.UI;
import com.jalrivio.ruskin.views.liveplot.LivePlotView;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IViewReference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The navigator: instruments and datasets appear in it, and its context menu acts on them. */
class NavigatorTest {

	@AfterEach
	void removeInstruments() throws Exception {
		// removeSimulated skips serials that have no node, so tests that add only one logger or
		// none pass through this cleanup unharmed.
		Navigator.removeSimulated("900101", "900104");
	}

	@Test
	void aSimulatedLoggerAppearsSelectedInTheNavigator() throws Exception {
		Navigator.addSimulatedLogger(900101);
		// localInstrument gives null until the node is in the tree, so waitFor polls until the
		// logger has been added.
		IInstrumentTreeNode node = UI.waitFor("the logger in the navigator", () -> Navigator.localInstrument("900101"));
		// the navigator selects the new node once the instrument is added
		UI.waitFor("the node selected", () -> Navigator.viewer().getStructuredSelection().getFirstElement() == node);
		assertEquals("simTR-1050 900101", UI.sync(() -> node.getColumnText(0) + " " + node.getColumnText(1)));
	}

	@Test
	void aDatasetIsLoadedPlottedAndRemovedThroughTheContextMenu(@TempDir Path dir) throws Exception {
		IDatasetTreeNode node = Navigator.open(Navigator.ctdDat(dir));
		IDataset dataset = node.getDataset();
		// getView(false) gives null for views not yet created, so the scan keeps polling until a
		// StaticPlotView holds this very dataset object.
		StaticPlotView plot = UI.waitFor("its plot", () -> {
			for (IViewReference ref : UI.window().getActivePage().getViewReferences())
				if (ref.getView(false) instanceof StaticPlotView view && view.getDataset() == dataset)
					return view;
			return null;
		});
		// Column 0 of the node shows the file name without its extension, while the plot's part
		// name keeps the whole name.
		assertEquals("ctd ctd.dat", UI.sync(() -> node.getColumnText(0) + " " + plot.getPartName()));

		// The node is selected in the same UI.sync before the menu is shown, so the entries
		// offered are those for this dataset.
		List<String> entries = UI.sync(() -> {
			Navigator.select(node);
			return Navigator.contextMenu(Messages.RemoveDatasetAction_0);
		});
		// The entries were collected before Remove dataset ran, so they show the menu as it stood
		// for the selected dataset.
		assertTrue(entries.stream().anyMatch(e -> e.contains("Save as")), entries.toString());
		UI.waitFor("the dataset gone", () -> Navigator.view().getDatasetGroupNode().getChildren().length == 0);
		// The secondary id is read from the plot's site and compared by closed(), which holds once
		// no view reference of that id is left.
		UI.waitFor("the plot closed", () -> Navigator.closed("StaticPlotView", plot.getViewSite().getSecondaryId()));
	}

	@Test
	void aDatasetSelectedWithAGroupIsRemovedThroughTheContextMenu(@TempDir Path dir) throws Exception {
		IDatasetTreeNode node = Navigator.open(Navigator.ctdDat(dir));
		UI.sync(() -> {
			// The dataset is selected together with the TCal group node, and Remove dataset must
			// still take the dataset out.
			Navigator.viewer().setSelection(new StructuredSelection(new Object[] { node, Navigator.view().getTCalGroupNode() }));
			return Navigator.contextMenu(Messages.RemoveDatasetAction_0);
		});
		UI.waitFor("the dataset gone", () -> Navigator.view().getDatasetGroupNode().getChildren().length == 0);
	}

	@Test
	void aSimulatedLoggerIsRemovedThroughTheContextMenu() throws Exception {
		Navigator.addSimulatedLogger(900104);
		IInstrumentTreeNode node = UI.waitFor("the logger in the navigator", () -> Navigator.localInstrument("900104"));
		// Waiting for the live plot first means the later check that it closed with the logger
		// tests something.
		Navigator.plot("LivePlotView", "900104", LivePlotView.class);
		List<String> entries = UI.sync(() -> {
			Navigator.select(node);
			return Navigator.contextMenu(com.jalrivio.ruskin.ui.l10n.Messages.RemoveSimulatedInstrumentAction_REMOVE_MENU_ITEM);
		});
		assertEquals("Download", entries.get(0));
		UI.waitFor("the logger gone", () -> Navigator.localInstrument("900104") == null);
		// Dropping out of the tree is not enough: the removed node itself must be disposed.
		UI.waitFor("its node disposed", ((AbstractTreeNode) node)::isDisposed);
		UI.waitFor("its live plot closed", () -> Navigator.closed("LivePlotView", "900104"));
	}

	@Test
	void autosearchIsSwitchedFromTheLocalInstrumentsMenu() throws Exception {
		// The starting state is read, not assumed; with it on, "Disable Autosearch" is chosen
		// first, and the second toggle restores it.
		boolean on = LocalInstrumentManager.getSingleton().isAutoSearch();
		UI.sync(() -> {
			Navigator.select(Navigator.view().getLocalInstrumentGroupNode());
			Navigator.contextMenu(on ? "Disable Autosearch" : "Enable Autosearch");
			return null;
		});
		assertEquals(!on, LocalInstrumentManager.getSingleton().isAutoSearch());
		// No new selection is made here: the local instruments group is still selected from the
		// first UI.sync.
		UI.sync(() -> Navigator.contextMenu(on ? "Enable Autosearch" : "Disable Autosearch"));
		assertEquals(on, LocalInstrumentManager.getSingleton().isAutoSearch());
	}

	/** The TCal dialog's rule: a bath and its SPRT on one address need two ports. */
	@Test
	void aTCalBathAndItsSprtNeedTwoPorts() throws Exception {
		AddTCalInstrumentAction action = UI.sync(() -> new AddTCalInstrumentAction(UI.window()));
		assertFalse(action.checkConnectionRules("bath", "127.0.0.1", 8000, 8000, null));
		assertTrue(action.checkConnectionRules("bath", "127.0.0.1", 8000, 8001, null));
	}
}
