package com.jalrivio.ruskin.charting.actions;

import com.jalrivio.ruskin.charting.views.RuskinChartPanel;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.actions.RecentFileUtility;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.HexFileDataWriter;
import com.jalrivio.ruskin.ui.charting.l10n.Messages;

import java.lang.reflect.InvocationTargetException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Saves the data in the current RuskinChartPanel
 */

public class SaveChartDatasetAction implements IWorkbenchWindowActionDelegate {

	private Logger debugLogger = Log4JLogger.getClientLogger();

	private IWorkbenchWindow window = null;

	@Override
	public void selectionChanged(IAction action, ISelection selection) { }

	@Override
	public void dispose() { }

	/**
	 * Stores the window and logs the plot view found in it.
	 */
	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
		IViewPart sessionExplorerView = window.getActivePage().findView(
				"StaticPlotView");
		debugLogger.info("init export action, window=" + window + ", view="
				+ sessionExplorerView);
	}

	@Override
	public void run(IAction action) {
		ISelection selection = null;
		
		// Check if window has been initialized
		if (window == null)
			return;

		// Nothing can be saved unless the active part (a static plot view) adapts to a chart panel.
		IAdaptable adaptableSelection = window.getPartService().getActivePart();
		if (adaptableSelection == null)
			return;
		RuskinChartPanel rcp = adaptableSelection
				.getAdapter(RuskinChartPanel.class);

		if (rcp == null) {
			debugLogger.info("Could not find RuskinChartPanel to export");
			return;
		}

		/*
		 * Get file name from user
		 */
		FileDialog saveDialog = new FileDialog(window.getShell(), SWT.SAVE);
		saveDialog.setText(Messages.SaveChartDatasetAction_DIALOG_TEXT);

		// The key "last saved" lives in the user root preference node and holds a full file path,
		// not a directory.
		Preferences saveFileLocation = Preferences.userRoot();
		String path = saveFileLocation.get("last saved",
				System.getProperty("user.home"));
		// The home default is already a directory. A stored file path is cut back to its folder,
		// for example "/data/run.hex" gives "/data".
		if (!path.equals(System.getProperty("user.home")))
			path = path.substring(0,
					path.lastIndexOf(System.getProperty("file.separator")));

		saveDialog.setFilterPath(path);

		String saveFileString = saveDialog.open();
		// The path is stored before the write, so it is kept even if writing fails.
		if (saveFileString != null)
			saveFileLocation.put("last saved", saveFileString);

		if (window != null && saveFileString != null) {
			/*
			 * Write to file selected by user
			 */
			boolean addToRecentList = true;

			// Saving always puts the file at the top of the recent file list.
			writeFile(saveFileString, rcp.getRuskinDataset(), addToRecentList);
		}

	}

	/**
	 * Writes the given dataset to a file with the given name, showing
	 * progress and reporting errors in a dialog.
	 * 
	 * @param fileName
	 *            File path + name for saving.
	 * @param data
	 *            Data to write to file.
	 * @param updateRecent
	 *            True to add filename to top of the recent file list.
	 */
	public void writeFile(String fileName, IDataset data, boolean updateRecent) {
		boolean success = false;

		ProgressMonitorDialog progress = new ProgressMonitorDialog(
				window.getShell());
		try {
			HexFileDataWriter runnable = new HexFileDataWriter(fileName, data);

			// fork=false runs the writer on the UI thread, and cancelable=true lets the user
			// cancel it from the progress dialog.
			progress.run(false, true, runnable);

			success = true;

		} catch (Exception e) {
			// The error dialog shows the fixed message, a space, then the exception text.
			MessageDialog
					.openError(
							window.getShell(),
							Messages.SaveChartDatasetAction_ERRORDIALOG_TITLE,
							Messages.SaveChartDatasetAction_ERRORDIALOG_MESSAGE
									+ " " + (e instanceof InvocationTargetException
											? ((InvocationTargetException) e).getTargetException().getMessage()
											: e.getMessage()));
			e.printStackTrace();
		}

		// The recent list changes only after a write that finished without an exception.
		if (success) {
			if (updateRecent) {
				RecentFileUtility.updateRecentFiles(fileName);
			}
		}
	}
}
