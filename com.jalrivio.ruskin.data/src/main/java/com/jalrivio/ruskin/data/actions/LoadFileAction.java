/*
 * Workbench action that opens data files chosen by the user and registers each one as a dataset.
 * run shows a multi-select file dialog preset with the last folder and filter from the plugin
 * preferences, saves both back, then calls openFile for each selected file; each RBRFileException
 * becomes its own error dialog, so the remaining files still open. openFile chooses a reader by
 * file extension, runs it under a ProgressMonitorDialog and adds its dataset to IDatasetRegistry.
 * For RSK files it first reads preliminary data to decide whether to read the whole file or to let
 * the user pick a slice with L2RSKReadChunkDialog. Files that open are recorded through
 * RecentFileUtility when updateStore is true.
 */
package com.jalrivio.ruskin.data.actions;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.IDatasetRegistry;
import com.jalrivio.ruskin.data.filereaders.AbstractRBRFileDataReader;
import com.jalrivio.ruskin.data.filereaders.DatFileDataReader;
import com.jalrivio.ruskin.data.filereaders.HexFileDataReader;
import com.jalrivio.ruskin.data.filereaders.JSONFileDataReader;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.l10n.Messages;
import com.jalrivio.ruskin.data.logger2.AbstractFileDataReader;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.database.sqlite.DBVersion;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * The Class LoadFileAction implements the action for opening a data file. 
 */
public class LoadFileAction implements IWorkbenchWindowActionDelegate {

	/** The wildcard prefix for the file filter extensions */
	private static final String ALL_FILES = "*.";

	/** The filter names array shown to user when opening a data file. */
	private static String[] filterNames = new String[] { RBRFileTypeID.HEX.getFilterLabel(),
		RBRFileTypeID.DAT.getFilterLabel(),
		RBRFileTypeID.MLHEX.getFilterLabel(),
		RBRFileTypeID.RSK.getFilterLabel() };

	/** The filter extensions array used to filter for different kinds of data files. */
	private static String[] filterExtensions = new String[] { ALL_FILES + RBRFileTypeID.HEX.getExtension(),
		ALL_FILES + RBRFileTypeID.DAT.getExtension(),
		ALL_FILES + RBRFileTypeID.MLHEX.getExtension(),
		ALL_FILES + RBRFileTypeID.RSK.getExtension()};

	
	/** The debug logger */
	Logger debugLogger = Log4JLogger.getClientLogger();
	
	/** The parent window. */
	private IWorkbenchWindow window = null;

	/**
	 * Holds the last folder under "HEX_FILES_DIR_KEY" and the last filter label under
	 * "LAST_DATA_TYPE_OPEN" between runs.
	 */
	private final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	

	public void dispose() { }

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.
	 * IWorkbenchWindow)
	 */
	public void init(final IWorkbenchWindow window) {
		this.window = window;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(final IAction action) {
		FileDialog dialog = new FileDialog(this.getShell(), SWT.OPEN | SWT.MULTI);
		dialog.setText(Messages.LoadFileAction_DIALOG_TEXT);

		String filterPath = this.store.getString("HEX_FILES_DIR_KEY");
		String lastDataTypeOpen = this.store.getString("LAST_DATA_TYPE_OPEN");
		// Stays 0, the HEX filter, when the stored label is missing or no longer matches any entry
		// in filterNames.
		int filterIndex = 0;
		
		for(int ix = 0; ix < filterNames.length; ix++) {
			if (filterNames[ix].equals(lastDataTypeOpen)) {
				filterIndex = ix;
				break;
			}
		}
				
		dialog.setFilterPath(filterPath);
		dialog.setFilterNames(filterNames);
		dialog.setFilterExtensions(filterExtensions);
		dialog.setFilterIndex(filterIndex);
		String fileName = dialog.open();
		if (fileName != null) {
			this.store.setValue("HEX_FILES_DIR_KEY", dialog.getFilterPath());
			// The label is stored rather than the index, and the loop above looks it up again by
			// name.
			this.store.setValue("LAST_DATA_TYPE_OPEN", filterNames[dialog.getFilterIndex()]);
			// getFileNames returns bare names, so each one is joined to the chosen folder.
			String[] dataFiles = dialog.getFileNames();
			for (int i = 0; i < dataFiles.length; i++) {
				try {
					this.openFile(dialog.getFilterPath() + File.separator + dataFiles[i], true);
				} catch (RBRFileException rbrfe) {
					MessageDialog.openError(this.getShell(), Messages.LoadFileAction_DIALOG_ERROR_TITLE,
						Messages.LoadFileAction_DIALOG_ERROR_MSG 
						+ " " + rbrfe.getMessage());
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action
	 * .IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(final IAction action, final ISelection selection) { }

	/**
	 * Gets the active shell.
	 *
	 * @return the active shell
	 */
	private Shell getShell() {
		// Before init runs, window is null and the display's active shell is used, which may
		// itself be null.
		if (this.window != null) {
			return this.window.getShell();
		} else {
			return PlatformUI.getWorkbench().getDisplay().getActiveShell();
		}
	}

	/**
	 * Open file.
	 *
	 * @param absFileName
	 *            the absolute file name
	 * @param updateStore
	 *            if <code>true</code> preference store is updated for the
	 *            recent file, <code>false</code> otherwise
	 * @throws RBRFileException
	 *             if file operation failed or if file has invalid file
	 *             extension
	 */

	public void openFile(final String absFileName, boolean updateStore) throws RBRFileException {
		// Set only after a reader finishes or the chunk dialog closes; interrupted or failed reads
		// and the "/Volumes" return leave it false, so the recent-file list is not touched.
		boolean fileOpened = false;
		File file = new File(absFileName);

		ProgressMonitorDialog progDialog = new ProgressMonitorDialog(this.getShell());
		try {
			AbstractRBRFileDataReader reader = null;
			// Matching uses the lower-cased name, so only lower-case extension values match; MLHEX
			// is checked before HEX, which matters if one extension ends with the other.
			if (file.getName().toLowerCase().endsWith(RBRFileTypeID.DAT.getExtension())) {
				reader = new DatFileDataReader(file);
			} else if (file.getName().toLowerCase().endsWith(RBRFileTypeID.MLHEX.getExtension())) {
				reader = new JSONFileDataReader(file);
			} else if (file.getName().toLowerCase().endsWith(RBRFileTypeID.HEX.getExtension())) {
				reader = new HexFileDataReader(file);
			} else if (file.getName().toLowerCase().endsWith(RBRFileTypeID.RSK.getExtension())) {
				// check to see whether this is on OSX and a network drive
				//  if so, we can't open it
				if (absFileName.contains("/Volumes")) {
					MessageDialog dialog1 = new MessageDialog(Display.getDefault().getActiveShell(),
							Messages.LoadFileAction_OSX_NETWORK_RSK_OPEN_ERROR_TITLE, null,
							Messages.LoadFileAction_OSX_NETWORK_RSK_OPEN_ERROR,
							MessageDialog.WARNING,
							new String[] { "OK" }, 0);
					dialog1.open();
					return;
				}
				AbstractFileDataReader rskReader = new RSKDBReader(file);
				try {
				// This first, lighter read supplies the database version, sample count and channel
				// count used to decide how to read the file.
				L2Dataset ds = ((RSKDBReader) rskReader).readPreliminaryData();
				// Databases at version 1.6.2 or later are read in full with no size check.
				if (!ds.getDBVersion().isEarlierVersion(DBVersion.V_1_6_2)) {
					// don't warn about too many datapoints
					progDialog.run(true, true, rskReader);
					IDatasetRegistry.INSTANCE.addDataset(rskReader.getDataset());
				} else {
					// check if the file has too much data in it and thus will cause
					//  the application to run out of memory
					Integer maxSamples = 1048576 / (4 * ds.getMeasuredChannelCount());
					// The sample limit is 1048576 / (4 * channels); with 8 measured channels that
					// is 32768 samples. A channel count of zero throws ArithmeticException, which
					// the catch-all below turns into an RBRFileException.
					if (ds.getNSamples() > maxSamples) {
						debugLogger.error("File is too big to open all at once.....");
						// Rounds n/max + 0.5, e.g. 100000 / 32768 = 3.05 gives 4 chunks; an exact
						// multiple such as 65536 gives round(2.5) = 3. The dialog records the
						// chosen range and filename on ds.
						L2RSKReadChunkDialog chunkdiag = new L2RSKReadChunkDialog(getShell(), ds, Math.round((ds.getNSamples() * 1.0f) /(maxSamples * 1.0f) + 0.5f));
						// On Cancel nothing is read or registered, yet fileOpened is still set
						// below, so the file still enters the recent list.
						if (chunkdiag.open() == Window.OK) {
							// RSK reads run forked and cancelable; other readers below run in the
							// UI thread.
							progDialog.run(true, true, rskReader);
							IDatasetRegistry.INSTANCE.addDataset(rskReader.getDataset());
						}
					} else {
						// open the entire dataset
						progDialog.run(true, true, rskReader);
						IDatasetRegistry.INSTANCE.addDataset(rskReader.getDataset());
					}
				}
				} finally {
					// Closes the RSK reader whether it read, was cancelled or threw.
					rskReader.close();
				}
			} else {
				// The catch-all below rewraps this with the same message.
				throw new RBRFileException("File must end with .dat, .hex, .rsk, or .mlhex!");
			}
			// Null after the RSK branch, because that branch runs and registers its own reader.
			if (reader != null) {
				progDialog.run(false, true, reader);
				IDatasetRegistry.INSTANCE.addDataset(reader.getDataset());
			}
			fileOpened = true;
		} catch (IOException ioe) {
			debugLogger.error(ioe.getMessage());
			throw new RBRFileException(ioe.getMessage());
		} 
		catch (ClassNotFoundException e) {
			debugLogger.error(e.getMessage());
			throw new RBRFileException(e.getMessage());
		}
		catch (InvocationTargetException ite) {
					
			// progDialog.run wraps reader failures in this exception; running out of memory adds
			// advice to close files, and every other cause gets the plain message.
			if (ite.getCause() instanceof OutOfMemoryError) {
				MessageDialog.openError(this.getShell(), Messages.LoadFileAction_DIALOG_ERROR_TITLE,
						Messages.LoadFileAction_DIALOG_ERROR_MSG 
						+ " " + absFileName
						+ "\r\n\r\n"
						+ Messages.LoadFileAction_OUT_OF_MEMORY_ERROR_MSG
						+ "\r\n"
						+ Messages.LoadFileAction_CLOSE_FILES_ERROR_MSG);
				debugLogger.error("Error opening file: OutOfMemoryError - " + ite.getCause().getMessage());
			} else {
				MessageDialog.openError(this.getShell(), Messages.LoadFileAction_DIALOG_ERROR_TITLE,
						Messages.LoadFileAction_DIALOG_ERROR_MSG 
						+ " " + absFileName);
			}
			debugLogger.error("Error opening file: " + absFileName);
			debugLogger.error( ite.getCause().getMessage() + ite.getMessage() );
		}
		catch (InterruptedException e) {
			// Raised when the running operation is interrupted; it is reported here instead of
			// being thrown to run.
			ErrorDialog.openError(
				PlatformUI.getWorkbench().getDisplay().getActiveShell(), 
				Messages.LoadFileAction_DIALOG_ERROR_TITLE,
				Messages.LoadFileAction_DIALOG_ERROR_MSG 
				+ " " + absFileName,
				new Status(IStatus.ERROR, "org.eclipse.ui", e.getMessage(), e));
		}	
		catch (Exception e) {
			// Turns any other failure, including the bad-extension exception above, into an
			// RBRFileException that run shows to the user.
			debugLogger.error(e.getMessage());
			throw new RBRFileException(e.getMessage());
		}
		// update the store with the recently opened file
		if (updateStore && fileOpened)
			RecentFileUtility.updateRecentFiles(absFileName);
	}
}
