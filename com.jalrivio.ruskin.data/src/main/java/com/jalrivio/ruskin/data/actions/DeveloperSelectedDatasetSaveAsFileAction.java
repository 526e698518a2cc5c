/*
 * Selection-driven action that exports the selected L2Dataset objects in the file type fixed at
 * construction. Only the BINARY and RSK types write anything. selectionChanged enables the action
 * only when each selected element adapts to L2Dataset. run saves a single dataset to a path the
 * user picks in a dialog, or asks once for a folder for several datasets and builds each name from
 * the folder, the dataset's name and the extension. saveDataset then either copies download chunks
 * from the dataset's SQLite database through L2BinaryDataWriter, or runs RSKFileDataWriter under a
 * progress dialog.
 */
package com.jalrivio.ruskin.data.actions;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.filewriters.RSKFileDataWriter;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.L2BinaryDataWriter;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class DeveloperSelectedDatasetSaveAsFileAction extends Action implements ISelectionListener {

    private Logger debugLogger = Log4JLogger.getClientLogger();

    private Vector<L2Dataset> datasets = new Vector<L2Dataset>(0);

    /**
     * Fixed for each instance; it sets the label, the id suffix, the dialog filter, the extension
     * and the branch taken in saveDataset.
     */
    private RBRFileTypeID fileType;

    public DeveloperSelectedDatasetSaveAsFileAction(IWorkbenchWindow window, RBRFileTypeID fileType) {
        // The icon is always the TXT type's image, whatever fileType is.
        super(fileType.getFilterLabel(), FileUtilities.getImageDescription(RBRFileTypeID.TXT));

        this.fileType = fileType;
        // The fileType string is appended so that instances for different types get different ids.
        this.setId("DatasetSaveAsBinaryActionID" + this.fileType);
        // Disabled until a selection supplies at least one dataset.
        this.setEnabled(false);

        window.getSelectionService().addSelectionListener(this);
    }

    @Override
    public void run() {
        String filenameExt;
        L2Dataset dataset;
        String lastDirectory;
        String fileName;
        String actualFilename;
        final String separator = System.getProperty("file.separator");
        if (datasets == null || datasets.size() == 0) {
            return;
        }

        dataset = null;
        if (datasets.size() == 1) {
            dataset = datasets.firstElement();
            filenameExt = getFilename(dataset);

            // saveWithDialog returns the chosen path; null means nothing is saved.
            String s = FileUtilities.saveWithDialog(PlatformUI.getWorkbench().getDisplay(), fileType, filenameExt, null);
            if (s != null) saveDataset(s, dataset);
        } else {
            lastDirectory = FileUtilities.getFolderNameDialogPrompt("LAST_DIR_USED_KEY");
            // A null or empty folder ends the run with nothing written.
            if (lastDirectory == null || lastDirectory.length() == 0) {
                return;
            }
            for (final L2Dataset ds : datasets) {
                dataset = ds;
                fileName = getFilename(dataset);
                actualFilename = lastDirectory + separator + fileName;
                // For example, folder /data and plain name cast01.rsk give /data/cast01.<ext>.
                actualFilename = actualFilename + "." + fileType.getExtension();
                saveDataset(actualFilename, dataset);
            }
        }

    }

    private void saveDataset(final String filename, final L2Dataset dataset) {
        L2BinaryDataWriter fileBinaryWriter = null;
        RSKFileDataWriter fileRskWriter = null;
        SQLiteDatasetManager dsm = null;


        // Only the BINARY and RSK types write a file; every other type falls through to default
        // and does nothing.
        switch (fileType) {
            case BINARY:

                // Opens the dataset's existing SQLite database from its full path and plain file
                // name.
                dsm = SQLiteDatasetManager.openExistingDatabaseForDataset(dataset.getFileFullPath(), dataset.getFilenamePlain());
                debugLogger.info("Writing BINARY file");
                // Download chunks are numbered from 1, so the loop passes i+1: with a count of 3,
                // chunks 1, 2 and 3 are written.
                int l = dsm.countNumberOfDownloadParts();
                try {
                    // If the constructor throws, the finally block is never entered and the
                    // IOException goes straight to the catch below.
                    fileBinaryWriter = new L2BinaryDataWriter(filename);
                    try {
                        for (int i = 0; i < l; i++) {
                            fileBinaryWriter.writeData(dsm.selectDownloadDataChunk(i + 1));
                        }
                    } finally {
                        // Runs even when a chunk fails to write. An IOException is logged and shown.
                        fileBinaryWriter.finishWrite();
                    }
                } catch (final IOException e) {
                    debugLogger.error(e.getMessage());
                    // A failed write is both logged and shown to the user.
                    MessageDialog.openError(Display.getDefault().getActiveShell(), "Save failed", "Unable to write dataset to file\n" + filename);
                }

                break;
            case RSK:

                debugLogger.info("Writing RSK file");

                try {

                    // The constructor can throw IOException before any dialog appears; that is
                    // handled by the IOException catch.
                    fileRskWriter = new RSKFileDataWriter(filename, dataset);
                    // fork=true runs the writer on a separate thread while the modal dialog keeps
                    // the UI responsive. cancelable=false shows no cancel button. close runs
                    // however run ends.
                    try {
                        new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(true,
                                false, fileRskWriter);
                    } finally {
                        fileRskWriter.close();
                    }
                } catch (InvocationTargetException e) {
                    // InvocationTargetException wraps any exception thrown by the writer's run
                    // method; it is only logged, and the user sees no dialog.
                    debugLogger.error(e.getMessage());
                } catch (InterruptedException e) {
                    // An interrupted wait is logged only.
                    debugLogger.error(e.getMessage());
                } catch (IOException e) {
                    debugLogger.error(e.getMessage());
                    MessageDialog.openError(Display.getDefault().getActiveShell(), "Save failed", "Unable to write dataset to file\n" + filename);
                }

                break;
            default:
                break;
        }


    }

    /**
     * Returns the plain file name of the dataset without its four-character extension.
     *
     * @param dataset the dataset
     * @return the filename
     */
    private String getFilename(final RuskinDataset dataset) {
        final String fileName = dataset.getFilenamePlain();
        // Drops the last four characters: "cast01.rsk" becomes "cast01". A name shorter than four
        // characters throws StringIndexOutOfBoundsException.
        return fileName.substring(0, fileName.length() - 4);
    }

    /*
      * (non-Javadoc)
      *
      * @see org.eclipse.ui.ISelectionListener#selectionChanged(org.eclipse .ui.IWorkbenchPart,
      * org.eclipse.jface.viewers.ISelection)
      */
    @Override
    public void selectionChanged(final IWorkbenchPart part, final ISelection selection) {
        // Cleared first so that datasets from an earlier selection are not kept.
        this.datasets.clear();

        // Get the newly selected dataset
        L2Dataset dataset = null;

        // A structured selection with exactly one element counts only if that element adapts to
        // L2Dataset.
        if ((selection instanceof IStructuredSelection) && (((IStructuredSelection) selection).size() == 1)) {
            final Object o = ((IStructuredSelection) selection).getFirstElement();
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
        } else if ((selection instanceof IStructuredSelection) && (((IStructuredSelection) selection).size() > 1)) {
            // Each element must adapt; the first one that does not disables the action and stops
            // the scan, leaving only the datasets found before it.
            for (final Object o : ((IStructuredSelection) selection).toList()) {
                dataset = null;
                if (o instanceof IAdaptable) {
                    dataset = ((IAdaptable) o).getAdapter(L2Dataset.class);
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
