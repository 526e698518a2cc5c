package com.jalrivio.ruskin.actions.logger;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.IDownloadMonitorListener;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.MiscUtils;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * This is used to download a selected instrument.
 *
 */

public class DownloadInstrumentAction extends Action implements IDownloadMonitorListener {
    /**
     * Holds the instruments handled by the next run.
     */
    private IInstrument[] instruments;
    private TreeViewer treeViewer;
    /**
     * Instruments whose download has not yet been reported ended. downloadEnded removes the object
     * it receives, so the set empties only if that object equals the instrument added in run.
     */
    private Set instrumentsSet = Collections.synchronizedSet(new HashSet());
    private volatile boolean downloadFinished;
    private final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    private Logger debugLogger = Log4JLogger.getClientLogger();

    public DownloadInstrumentAction(TreeViewer treeViewer) {
        super("Download selected instrument(s)");
        this.treeViewer = treeViewer;
    }

    public void setInstrument(IInstrument instrument) {
        this.instruments = new IInstrument[1];
        this.instruments[0] = instrument;
        checkEnable();
    }

    public void setInstruments(IInstrument[] instruments) {
        this.instruments = instruments;
        checkEnable();
    }

    /**
     * Enabled only when every instrument reports it is supported. A throwing isSupported counts as
     * unsupported. An empty array leaves the action enabled, and a null array throws
     * NullPointerException.
     */
    private void checkEnable() {
        boolean disable = false;
        for (IInstrument instrument : instruments) {
            boolean supported;
            try {
                supported = instrument.isSupported();
            } catch (Exception e) {
                // The error is deliberately not logged
                debugLogger.equals(e.getMessage());
                supported = false;
            }
            if (!supported) {
                disable = true;
                break;
            }
        }
        if (disable) {
            setEnabled(false);
        }
        else {
            setEnabled(true);
        }
    }

    /**
     *
     * Runs the selected action.
     *
     */
    public void run() {
        // Instruments must have been set before run; a null array throws here. An empty array does
        // nothing.
        if (instruments.length <= 0) {
            return;
        }

        // Reset before the redraw thread starts, so a true left over from an earlier run does not
        // stop the new thread at once.
        downloadFinished = false;

        instrumentsSet.addAll(Arrays.asList(instruments));

        // Here we'll start up a thread to redraw the tree until the download has finished
        RedrawThread redrawThread = new RedrawThread("Redraw the tree");
        // Started before the downloads and the file prompts. It keeps redrawing until every
        // monitored download has ended or the tree is disposed.
        redrawThread.start();
        if (instruments.length > 1) {
            downloadMultipleInstruments();
        }
        else if (instruments.length == 1) {
            downloadInstrument();
        }
    }

    /**
     * All downloads start after the folder prompt. If starting one fails, the failure is logged
     * and the loop moves on, and that instrument gets no download monitor.
     */
    private void downloadMultipleInstruments() {
        RuskinDataset[] data = new RuskinDataset[instruments.length];

        // Ask for a folder and then use it plus the instrument serial to create names for the files
        String saveDirectory = FileUtilities.getFolderNameDialogPrompt("HEX_FILES_DIR_KEY");

        //If no folder was selected, then bail out
        if (saveDirectory == null || saveDirectory.length() == 0) {
            for (IInstrument instrument : instruments) downloadEnded(instrument);
            return;
        }

        //Give files their respectable names!
        for (int i = 0; i < instruments.length; i++) {
            data[i] = new RuskinDataset();
            // Make a suggested filename.
            String suggestedFilename = MiscUtils.getSuggestedFilename(instruments[i].getSerialID());

            // Strip off the path info to get the plain file name.
            String justTheName = suggestedFilename.substring(suggestedFilename.lastIndexOf(File.separator) + 1, suggestedFilename
                    .length());

            // Example: folder "out" and name "012345_x" give out, separator, "012345_x", a dot and
            // the HEX extension (RSK for an L2 logger). The file name and full path get the same value.
            RBRFileTypeID type = instruments[i] instanceof ClientL2Model ? RBRFileTypeID.RSK : RBRFileTypeID.HEX;
            String fileName = saveDirectory + File.separator + justTheName + "." + type.getExtension();
            data[i].setFilename(fileName);
            data[i].setFileFullPath(fileName);

        }

        // The downloads start once every file is named: an L2 logger writes its file from the start.
        for (int i = 0; i < instruments.length; i++) {
            try {
                // The monitor is registered only after startDownload returns without throwing.
                instruments[i].startDownload(data[i], true, false, true);
                instruments[i].addDownloadMonitor(this);
            } catch (RBRFatalException | RBRErrorException | RBRWarningException e) {
                debugLogger.warn("Could not stop download: " + e.getMessage());
                downloadEnded(instruments[i]);
            }
        }
    }

    /**
     * Single-instrument form: a save-as dialog replaces the folder prompt. Any RBR exception from
     * starting is logged and the method returns.
     */
    private void downloadInstrument() {

        RuskinDataset dataset = new RuskinDataset();

        // Make a suggested filename.
        String suggestedFilename = MiscUtils.getSuggestedFilename(instruments[0].getSerialID());

        try {
            // Ask for a file name, suggesting the plain name derived from the instrument serial
            String fileName = getFullFileName(suggestedFilename.substring(suggestedFilename.lastIndexOf(File.separator) + 1,
                    suggestedFilename.length()));

            //If no file name was selected, then bail out
            if (fileName == null || fileName.length() == 0) {
                downloadEnded(instruments[0]);
                return;
            }
            else {
                dataset.setFilename(fileName);
                dataset.setFileFullPath(fileName);
            }
            // Started once the file is named: an L2 logger writes its file from the start.
            instruments[0].startDownload(dataset, true, false, true);
            instruments[0].addDownloadMonitor(this);
        } catch (RBRFatalException | RBRErrorException | RBRWarningException e) {
            debugLogger.warn("Could not stop download: " + e.getMessage());
            downloadEnded(instruments[0]);
        }

    }

    /**
     *
     * gets the filename with path in HEX format from a saveAs dialog
     *
     * @param defaultFilename
     *            the default file filename
     * @return String
     */
    private String getFullFileName(String defaultFilename) {
        RBRFileTypeID filetype_id = instruments[0] instanceof ClientL2Model ? RBRFileTypeID.RSK : RBRFileTypeID.HEX;
        String suggestedFilename;
        // Display.getCurrent() is null off the UI thread, so this must run on the UI thread. The
        // directory key matches the folder prompt above.
        suggestedFilename = FileUtilities.saveAsDialog(Display.getCurrent(), filetype_id, defaultFilename, "HEX_FILES_DIR_KEY");

        return suggestedFilename;
    }

    /* (non-Javadoc)
     * @see com.jalrivio.ruskin.core.logger.IDownloadMonitorListener#downloadStarted()
     */
    public void downloadStarted() {
    }

    /* (non-Javadoc)
     * @see com.jalrivio.ruskin.core.logger.IDownloadMonitorListener#downloadEnded(java.lang.Object)
     */
    public void downloadEnded(Object idObj) {
        this.instrumentsSet.remove(idObj);
        // Only the last ended download sets the flag that lets RedrawThread exit.
        if (instrumentsSet.isEmpty()) {
            this.downloadFinished = true;
        }
    }

    class RedrawThread extends Thread {

        RedrawThread(String name) {
            super(name);
        }

        /**
         * Queues a tree redraw about every 100 ms. asyncExec keeps widget work on the UI thread.
         * isDisposed is checked again inside because the tree can be disposed between queueing and
         * running.
         */
        public void run() {
            while (treeViewer != null && !treeViewer.getTree().isDisposed() && !downloadFinished) {
                try {
                    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            if (!treeViewer.getTree().isDisposed()) {
                                treeViewer.getTree().redraw();
                            }
                        }
                    });

                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

}
