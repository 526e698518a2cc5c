package com.jalrivio.ruskin.uitests.views;

import com.jalrivio.ruskin.charting.views.IPlotView;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IDatasetRegistry;
import com.jalrivio.ruskin.instruments.ID_TR1050;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.navigator.model.interfaces.IDatasetTreeNode;
import com.jalrivio.ruskin.navigator.model.interfaces.IInstrumentTreeNode;
import com.jalrivio.ruskin.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.navigator.view.NavigatorView;
import com.jalrivio.ruskin.navigator.view.actions.RemoveSimulatedInstrumentAction;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.uitests.UI;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;

/** The navigator and the simulated instruments of the tests of the views part (test code). */
public final class Navigator {

	/** A legacy .dat export: one CTD logger, three samples ten seconds apart (15, 14 and 13 degrees) */
	public static File ctdDat(Path dir) throws Exception {
		return Files.writeString(dir.resolve("ctd.dat"), "RBR XR-620 6.40 012345 Test export\r\n" + "Host time     14/01/01 00:01:00\r\n"
				+ "Logger time   14/01/01 00:01:00\r\n" + "Logging start 14/01/01 00:00:00\r\n" + "Logging end   14/01/01 00:01:00\r\n"
				+ "Sample period          00:00:10\r\n" + "Number of channels =  1, number of samples =   3, mode: Logging complete\r\n"
				+ "E01%9.4f\r\n" + "Calibration  1: 0.000000000000000\r\n" + "                100.000000000000000\r\n"
				+ "                0.000000000000000\r\n" + "                0.000000000000000 Degrees_C\r\n" + "Memory type: Flash\r\n"
				+ "\r\n" + "                             Temp\r\n" + "14/01/01 00:00:10    15.0000\r\n" + "14/01/01 00:00:20    14.0000\r\n"
				+ "14/01/01 00:00:30    13.0000\r\n").toFile();
	}

	/** Opens a data file as File > Open does once the file is chosen; returns its node in the navigator. */
	public static IDatasetTreeNode open(File file) throws Exception {
		UI.sync(() -> {
			LoadFileAction load = new LoadFileAction();
			load.init(UI.window());
			load.openFile(file.getPath(), true);
			return null;
		});
		return UI.waitFor("the dataset in the navigator", () -> {
			for (ITreeNode child : view().getDatasetGroupNode().getChildren())
				if (((IDatasetTreeNode) child).getDataset().getFilenamePlain().equals(file.getName()))
					return (IDatasetTreeNode) child;
			return null;
		});
	}

	/** Closes every dataset as Remove dataset does. */
	public static void closeDatasets() throws Exception {
		UI.sync(() -> {
			for (IDataset dataset : IDatasetRegistry.INSTANCE.getAllDatasets())
				IDatasetRegistry.INSTANCE.removeDataset(dataset);
			return null;
		});
	}

	/** The navigator view of the window (UI thread). */
	public static NavigatorView view() {
		return (NavigatorView) UI.window().getActivePage().findView(NavigatorView.ID);
	}

	/** Its tree (UI thread). */
	public static StructuredViewer viewer() {
		return (StructuredViewer) view().getSite().getSelectionProvider();
	}

	/** Selects a node as a click on it does (UI thread). */
	public static void select(Object node) {
		viewer().setSelection(new StructuredSelection(node), true);
	}

	/**
	 * Makes a node the window's selection, as a click on it in the navigator does: the navigator becomes the active
	 * part and the node is selected afresh (UI thread). The properties editor that a selection opens may take the
	 * activation back: callers that need the window's selection repeat this until it holds.
	 */
	public static void selectInWindow(Object node) {
		UI.window().getActivePage().activate(view());
		select(view().getLocalInstrumentGroupNode());
		select(node);
	}

	/**
	 * Adds a simulated TR-1050 as the simulate-instruments dialog does, with the setting of its outgoing data port
	 * pointed at a free port.
	 */
	public static void addSimulatedLogger(int serial) throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().setValue(serial + "OUTGOING_SOCKET_DATA_STREAM", free.getLocalPort());
		}
		ID_TR1050 description = new ID_TR1050(false);
		description.store(LDKey.SERIALNUMBER, serial);
		RBRManager.getInstance().addSimulatedTransport(description);
	}

	/** The node of a local instrument, or null (UI thread). */
	public static IInstrumentTreeNode localInstrument(String serial) {
		for (ITreeNode child : view().getLocalInstrumentGroupNode().getChildren())
			if (((IInstrumentTreeNode) child).getInstrument().getSerialID().equals(serial))
				return (IInstrumentTreeNode) child;
		return null;
	}

	/** Removes the simulated instruments of the given serials that are still there, as Remove simulated instrument does. */
	public static void removeSimulated(String... serials) throws Exception {
		UI.sync(() -> {
			for (String serial : serials) {
				IInstrumentTreeNode node = localInstrument(serial);
				if (node != null) {
					RemoveSimulatedInstrumentAction remove = new RemoveSimulatedInstrumentAction();
					remove.setInstrument(node.getInstrument());
					remove.run();
				}
			}
			return null;
		});
	}

	/** The plot view of a type with the given secondary id once it shows its dataset. */
	public static <V extends IViewPart> V plot(String id, String secondaryId, Class<V> type) throws Exception {
		return UI.waitFor(id + " " + secondaryId, () -> {
			IViewReference ref = UI.window().getActivePage().findViewReference(id, secondaryId);
			IViewPart view = ref == null ? null : ref.getView(false);
			return type.isInstance(view) && ((IPlotView) view).getDataset() != null ? type.cast(view) : null;
		});
	}

	/** Whether the view of that id and secondary id is closed */
	public static boolean closed(String id, String secondaryId) {
		return UI.window().getActivePage().findViewReference(id, secondaryId) == null;
	}

	/** The tool bar action of a view with the given text (UI thread). */
	public static IAction toolbar(IViewPart view, String text) {
		for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems())
			if (item instanceof ActionContributionItem a && text.equals(a.getAction().getText()))
				return a.getAction();
		throw new AssertionError("no tool bar action " + text);
	}

	/** Opens the navigator's context menu and chooses an entry; returns the entries it showed (UI thread). */
	public static List<String> contextMenu(String entry) {
		Menu menu = viewer().getControl().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		List<String> entries = new ArrayList<>();
		MenuItem chosen = null;
		for (MenuItem item : menu.getItems()) {
			entries.add(item.getText());
			if (entry.equals(item.getText()))
				chosen = item;
		}
		menu.notifyListeners(SWT.Hide, new Event());
		if (chosen == null)
			throw new AssertionError("no menu entry " + entry + " in " + entries);
		UI.select(chosen);
		return entries;
	}

	private Navigator() {
	}
}
