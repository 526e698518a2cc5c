/*
 * Action that saves the selected L2Dataset objects as HEX files. The constructor registers it as a
 * selection listener, and selectionChanged rebuilds the dataset list and enables the action only
 * when each selected element adapts to L2Dataset. run hands a single dataset to
 * FileUtilities.saveDataset. For several datasets it asks once for a folder and writes each file
 * itself through saveDataset, which runs L2HexFileDataWriter on a separate thread and polls it.
 * dispose removes the listener that the constructor added.
 */
package com.jalrivio.ruskin.data.actions;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.L2HexFileDataWriter;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;

import java.io.IOException;
import java.util.Vector;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class DatasetSaveAsHexAction extends Action implements
		ISelectionListener {
	private Logger debugLogger = Log4JLogger.getClientLogger();
	/**
	 * Supplies the icon, the extension and the file type passed to FileUtilities.
	 */
	private static RBRFileTypeID fileType = RBRFileTypeID.HEX;

	// This is the window that this action is used by. We need to be able to listen to the
	// window for selection changes
	private final IWorkbenchWindow window;
	/**
	 * Holds the datasets of the current selection; selectionChanged clears and refills it.
	 */
	private Vector<L2Dataset> datasets = new Vector<L2Dataset>(0);

	public DatasetSaveAsHexAction(final IWorkbenchWindow window) {
		super("Hex", FileUtilities
				.getImageDescription(fileType));

		this.window = window;
		setId("DatasetSaveAsHexAction");
		// Disabled until a selection supplies at least one dataset.
		setEnabled(false);
		window.getSelectionService().addSelectionListener(this);
	}

	@Override
	public void run() {
		final String separator = System.getProperty("file.separator");

		// With nothing selected there is nothing to write.
		if (datasets == null || datasets.size() == 0) {
			return;
		}
		if (datasets.size() == 1) {
			final RuskinDataset dataset = datasets.firstElement();
			FileUtilities.saveDataset(PlatformUI.getWorkbench().getDisplay(),
					fileType, getFilename(dataset), null, dataset);
		} else {
			// A null or empty folder ends the run with nothing written.
			String lastDirectory = FileUtilities
					.getFolderNameDialogPrompt("LAST_DIR_USED_KEY");
			if (lastDirectory == null || lastDirectory.length() == 0) {
				return;
			}
			for (final RuskinDataset dataset : datasets) {
				String filename = getFilename(dataset);
				// The path is built from the folder, the stripped name and the type's extension:
				// folder /data and plain name cast01.rsk give /data/cast01.<ext>.
				String actualFilename = lastDirectory + separator + filename;
				actualFilename = actualFilename + "." + fileType.getExtension();
				saveDataset(actualFilename, dataset);
			}
		}
	}

	private void saveDataset(final String filename,
							 final RuskinDataset dataset) {
		L2HexFileDataWriter fileDataWriter = null;
		// The user preference root, where the path of the last file saved is recorded.
		final Preferences pref = Preferences.userRoot();


		debugLogger.info("Writing HEX file");


		try {
			// If the writer cannot be created, an error is shown, fileDataWriter stays null and
			// the block below is skipped.
			fileDataWriter = new L2HexFileDataWriter(filename, dataset);
		} catch (final IOException e) {
			debugLogger.error("Unable to write dataset to file");
			MessageDialog.openError(window.getShell(), "Save as Hex",
					"Unable to write dataset to file: " + filename);
		}
		if (fileDataWriter != null) {
			// Recorded before the write thread starts, so it is stored even if the write later
			// fails.
			pref.put("last save", filename);

			final Thread thread = new Thread(fileDataWriter, "FileWriter");
			thread.start();
			// Polls every 100 ms while the thread is RUNNABLE. The loop ends on any other state,
			// such as BLOCKED, WAITING or TERMINATED, so it can return before writing finishes,
			// which is why the log says "possibly".
			while (thread.getState() == Thread.State.RUNNABLE) {
				try {
					Thread.sleep(100);
				} catch (final InterruptedException e) {
					// An interrupt is only logged, and polling goes on.
					debugLogger.error("Unable to write dataset to file");
				}
			}

			debugLogger.info("File (possibly) written as: " + filename);
		}
	}

	/**
	 * Returns the plain file name of the dataset without its four-character extension.
	 */
	private String getFilename(final RuskinDataset dataset) {
		final String fileName = dataset.getFilenamePlain();
		// Drops the last four characters: "cast01.rsk" becomes "cast01". A name shorter than four
		// characters throws StringIndexOutOfBoundsException.
		return fileName.substring(0, fileName.length() - 4);
	}

	public void dispose() {
		// Undoes the registration made in the constructor.
		window.getSelectionService().removeSelectionListener(this);
	}

	@Override
	public void selectionChanged(final IWorkbenchPart part,
								 final ISelection selection) {
		// Cleared first so that datasets from an earlier selection are not kept.
		this.datasets.clear();
		// Get the newly selected dataset
		L2Dataset dataset = null;

		// A structured selection with exactly one element counts only if that element adapts to
		// L2Dataset.
		if ((selection instanceof IStructuredSelection)
			&& (((IStructuredSelection) selection).size() == 1)) {
			final Object o = ((IStructuredSelection) selection)
					.getFirstElement();
			if (o instanceof IAdaptable) {
				dataset = ((IAdaptable) o).getAdapter(L2Dataset.class);
			}

			if (dataset == null) {
				setEnabled(false);
				return;
			}

			this.datasets.add(dataset);
		} else if (selection instanceof IAdaptable) {
			dataset = ((IAdaptable) selection).getAdapter(L2Dataset.class);

			if (dataset == null) {
				setEnabled(false);
				return;
			}

			this.datasets.add(dataset);
		} else if ((selection instanceof IStructuredSelection)
				   && (((IStructuredSelection) selection).size() > 1)) {
			// Every element must adapt. With three elements where the second does not adapt, the
			// list keeps one dataset and the action is disabled.
			for (final Object o : ((IStructuredSelection) selection).toList()) {
				dataset = null;
				if (o instanceof IAdaptable) {
					dataset = ((IAdaptable) o)
							.getAdapter(L2Dataset.class);
				}

				if (dataset == null) {
					setEnabled(false);
					return;
				}

				this.datasets.add(dataset);
			}
		}

		// An empty structured selection matches no branch above, so it ends up here and disables
		// the action.
		if (this.datasets.size() == 0) {
			setEnabled(false);
		} else {
			setEnabled(true);
		}
	}
}
