package com.jalrivio.ruskin.uitests.views;

import com.jalrivio.ruskin.charting.views.IPlotView;
import com.jalrivio.ruskin.instruments.ID_TR1050;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.navigator.model.interfaces.IInstrumentTreeNode;
import com.jalrivio.ruskin.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.navigator.view.NavigatorView;
import com.jalrivio.ruskin.navigator.view.actions.RemoveSimulatedInstrumentAction;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.uitests.UI;

import java.net.ServerSocket;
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
