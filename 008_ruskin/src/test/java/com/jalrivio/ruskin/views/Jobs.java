package com.jalrivio.ruskin.views;

import com.jalrivio.ruskin.charting.views.IPlotView;
import com.jalrivio.ruskin.charting.views.StaticPlotView;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.simulation.CreateGenericL2Instrument;
import com.jalrivio.ruskin.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.instruments.ID_TR1050;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.navigator.model.interfaces.IDatasetTreeNode;
import com.jalrivio.ruskin.navigator.model.interfaces.IInstrumentTreeNode;
import com.jalrivio.ruskin.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.navigator.view.NavigatorView;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.views.l10n.Messages;
import com.jalrivio.ruskin.views.L2.L2LivePlotView;
import com.jalrivio.ruskin.views.liveplot.LivePlotView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * The jobs of this part as the user starts them in the workbench that {@link Workbench} runs. Each
 * method is called from the test thread and returns what the user would see.
 */
public final class Jobs {

	/** Adds a simulated TR-1050 as the simulate-instruments dialog does; returns the label of its navigator node. */
	public static String simulatedLoggerAppearsInTheNavigator(Integer serial) throws Exception {
		addSimulatedLogger(serial);
		IInstrumentTreeNode node = waitFor(() -> localInstrument(serial));
		// the navigator selects the new node once the instrument is added
		waitFor(() -> ui(() -> selection().getFirstElement() == node ? node : null));
		return ui(() -> node.getColumnText(0) + " " + node.getColumnText(1));
	}

	/** Starts the live plot that opens for a simulated logger; returns the number of samples plotted after a while. */
	public static Integer livePlotShowsSamplesOfASimulatedLogger(Integer serial) throws Exception {
		addSimulatedLogger(serial);
		return samplesWhileLive(livePlot(serial));
	}

	/** Starts the live plot that opens for a simulated L2 instrument; returns the number of samples plotted after a while. */
	public static Integer l2LivePlotShowsSamplesOfASimulatedInstrument(String serial) throws Exception {
		CreateGenericL2Instrument description = new CreateGenericL2Instrument();
		description.setChannels(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey() });
		description.setSerialID(serial);
		RBRManager.getInstance().addSimulatedTransport(description);
		return samplesWhileLive(waitFor(() -> ui(() -> {
			IViewReference reference = page().findViewReference("L2LivePlotView", serial);
			IViewPart part = reference == null ? null : reference.getView(false);
			return part instanceof L2LivePlotView && ((L2LivePlotView) part).getDataset() != null ? (L2LivePlotView) part : null;
		})));
	}

	/**
	 * With live data saved automatically, starts the live plot of a simulated logger; returns the
	 * number of lines of the record file, first as started and then after more samples came.
	 */
	public static List<Integer> liveDataIsRecordedToAFile(Integer serial) throws Exception {
		File folder = Files.createTempDirectory(TestApplication.dir.toPath(), "live").toFile();
		com.jalrivio.ruskin.common.Activator.getDefault().getPreferenceStore().setValue("SAVE_LIVE_DATA_AUTOMATICALLY", true);
		com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().setValue("LAST_DIR_USED_KEY", folder.getPath());
		try {
			addSimulatedLogger(serial);
			LivePlotView view = livePlot(serial);
			uiDo(() -> toolbarAction(view, "live").run());
			File record = waitFor(() -> {
				File[] files = folder.listFiles((d, name) -> name.endsWith("_live.txt"));
				return files.length == 1 ? files[0] : null;
			});
			List<Integer> lines = new ArrayList<Integer>();
			lines.add(Files.readAllLines(record.toPath()).size());
			lines.add(waitFor(() -> {
				int n = Files.readAllLines(record.toPath()).size();
				return n >= lines.get(0) + 2 ? n : null;
			}));
			uiDo(() -> toolbarAction(view, "live").run());
			return lines;
		} finally {
			com.jalrivio.ruskin.common.Activator.getDefault().getPreferenceStore().setValue("SAVE_LIVE_DATA_AUTOMATICALLY", false);
		}
	}

	/**
	 * Loads a dataset file as the Load dataset dialog does once a file is chosen, then removes it
	 * through the navigator's menu; returns what the navigator and the plot views show after each.
	 */
	public static List<String> datasetIsLoadedAndRemoved(String content) throws Exception {
		File file = new File(TestApplication.dir, "ctd.dat");
		Files.writeString(file.toPath(), content);
		ui(() -> {
			LoadFileAction load = new LoadFileAction();
			load.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
			load.openFile(file.getPath(), false);
			return null;
		});
		IDatasetTreeNode node = waitFor(() -> {
			for (ITreeNode child : navigator().getDatasetGroupNode().getChildren()) {
				return (IDatasetTreeNode) child;
			}
			return null;
		});
		IDataset dataset = node.getDataset();
		StaticPlotView plot = waitFor(() -> ui(() -> {
			for (IViewReference reference : page().getViewReferences()) {
				IViewPart view = reference.getView(false);
				if (view instanceof StaticPlotView && ((StaticPlotView) view).getDataset() == dataset) {
					return (StaticPlotView) view;
				}
			}
			return null;
		}));
		List<String> seen = new ArrayList<String>();
		seen.add(ui(() -> node.getColumnText(0) + " " + plot.getPartName()));

		uiDo(() -> viewer().setSelection(new StructuredSelection(node), true));
		seen.add(ui(() -> contextMenu(Messages.RemoveDatasetAction_0)));
		waitFor(() -> navigator().getDatasetGroupNode().getChildren().length == 0 ? true : null);
		waitFor(() -> ui(() -> page().findViewReference("StaticPlotView", plot.getViewSite().getSecondaryId()) == null ? true : null));
		seen.add(navigator().getDatasetGroupNode().getChildren().length + " datasets, plot closed");
		return seen;
	}

	/** Removes a simulated logger through the navigator's menu; returns the menu's entries. */
	public static String simulatedLoggerIsRemovedThroughTheNavigator(Integer serial) throws Exception {
		simulatedLoggerAppearsInTheNavigator(serial);
		LivePlotView plot = livePlot(serial);
		ITreeNode node = localInstrument(serial);
		uiDo(() -> viewer().setSelection(new StructuredSelection(node), true));
		String entries = ui(() -> contextMenu(com.jalrivio.ruskin.ui.l10n.Messages.RemoveSimulatedInstrumentAction_REMOVE_MENU_ITEM));
		waitFor(() -> localInstrument(serial) == null ? true : null);
		waitFor(() -> ui(() -> page().findViewReference("LivePlotView", plot.getViewSite().getSecondaryId()) == null ? true : null));
		return entries;
	}

	/** Chooses the autosearch entry of the Local instruments menu twice; returns the setting before and after each. */
	public static List<Boolean> autosearchIsSwitchedFromTheNavigator() throws Exception {
		List<Boolean> states = new ArrayList<Boolean>();
		ITreeNode group = navigator().getLocalInstrumentGroupNode();
		uiDo(() -> viewer().setSelection(new StructuredSelection(group), true));
		for (int i = 0; i < 2; i++) {
			boolean on = LocalInstrumentManager.getSingleton().isAutoSearch();
			states.add(on);
			ui(() -> contextMenu(on ? "Disable Autosearch" : "Enable Autosearch"));
		}
		states.add(LocalInstrumentManager.getSingleton().isAutoSearch());
		return states;
	}

	// helpers ..................................................................................

	/**
	 * Adds a simulated TR-1050 as the simulate-instruments dialog does, with the setting of its
	 * outgoing data port pointed at a free port.
	 */
	private static void addSimulatedLogger(Integer serial) throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().setValue(serial + "OUTGOING_SOCKET_DATA_STREAM", free.getLocalPort());
		}
		ID_TR1050 description = new ID_TR1050(false);
		description.store(LDKey.SERIALNUMBER, serial);
		RBRManager.getInstance().addSimulatedTransport(description);
	}

	private static IInstrumentTreeNode localInstrument(Integer serial) throws Exception {
		for (ITreeNode child : navigator().getLocalInstrumentGroupNode().getChildren()) {
			if (((IInstrumentTreeNode) child).getInstrument().getSerialID().equals(serial.toString())) {
				return (IInstrumentTreeNode) child;
			}
		}
		return null;
	}

	private static LivePlotView livePlot(Integer serial) throws Exception {
		return waitFor(() -> ui(() -> {
			IViewReference reference = page().findViewReference("LivePlotView", serial.toString());
			IViewPart view = reference == null ? null : reference.getView(false);
			return view instanceof LivePlotView && ((LivePlotView) view).getDataset() != null ? (LivePlotView) view : null;
		}));
	}

	/** Starts a live plot with its tool bar button, waits for three samples and suspends it again; returns the samples plotted. */
	private static Integer samplesWhileLive(IViewPart view) throws Exception {
		uiDo(() -> toolbarAction(view, "live").run());
		Integer samples = waitFor(() -> {
			int n = ((IPlotView) view).getDataset().getMeasuredChannel(0).getItemCount();
			return n >= 3 ? n : null;
		});
		uiDo(() -> toolbarAction(view, "live").run());
		return samples;
	}

	private static IAction toolbarAction(IViewPart view, String text) {
		for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
			if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText())) {
				return ((ActionContributionItem) item).getAction();
			}
		}
		throw new AssertionError("no tool bar action " + text);
	}

	/** Opens the navigator's context menu and chooses an entry; returns the entries it showed. */
	private static String contextMenu(String entry) {
		Menu menu = viewer().getControl().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		List<String> entries = new ArrayList<String>();
		MenuItem chosen = null;
		for (MenuItem item : menu.getItems()) {
			entries.add(item.getText());
			if (entry.equals(item.getText())) {
				chosen = item;
			}
		}
		menu.notifyListeners(SWT.Hide, new Event());
		if (chosen == null) {
			throw new AssertionError("no menu entry " + entry + " in " + entries);
		}
		chosen.notifyListeners(SWT.Selection, new Event());
		return String.join(", ", entries);
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	private static NavigatorView navigator() throws Exception {
		return ui(() -> (NavigatorView) page().findView(NavigatorView.ID));
	}

	private static StructuredViewer viewer() {
		return (StructuredViewer) page().findView(NavigatorView.ID).getSite().getSelectionProvider();
	}

	private static IStructuredSelection selection() {
		return (IStructuredSelection) viewer().getSelection();
	}

	static <T> T ui(Callable<T> task) throws Exception {
		Object[] result = new Object[2];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = task.call();
			} catch (Throwable t) {
				result[1] = t;
			}
		});
		if (result[1] instanceof Exception) {
			throw (Exception) result[1];
		}
		if (result[1] != null) {
			throw (Error) result[1];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	static void uiDo(Runnable task) throws Exception {
		ui(() -> {
			task.run();
			return null;
		});
	}

	/** Polls until the task gives a value, for at most 30 s. */
	static <T> T waitFor(Callable<T> task) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			T value = task.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("gave up waiting");
	}

	private Jobs() {
	}
}
