/*
 * Workbench action that converts an RSK file. run asks for one file in a dialog that opens in the
 * directory stored under the "HEX_FILES_DIR_KEY" preference. It reads the file with
 * ZipRSKFileDataReader, turns the dataset's int memory image into bytes and passes the bytes
 * together with the dataset to RSKWriter.writeData. Any exception thrown while reading or writing
 * is printed and shown in an error dialog.
 */
package com.jalrivio.ruskin.data.actions;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.L2HexUtilities;
import com.jalrivio.ruskin.data.logger2.RSKWriter;
import com.jalrivio.ruskin.data.logger2.ZipRSKFileDataReader;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Reads a selected RSK file and writes it out again through RSKWriter.
 */
public class ConvertZipToDBRskAction extends Action  {

	/**
	 * Joined with an extension to form a dialog filter such as "*.<ext>".
	 */
	private static final String ALL_FILES = "*.";
	private final IWorkbenchWindow window;

	/**
	 * Read at construction time, so the plugin must already be started or getDefault returns null
	 * here.
	 */
	private final IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	private static RBRFileTypeID FILETYPE =    RBRFileTypeID.RSK ;
	private L2Dataset dataset;

	public ConvertZipToDBRskAction(final IWorkbenchWindow window) {
		super("Convert...", null);
		this.window = window;
		setId("ConvertZipToDBRskAction");
		// Enabled from the start; the action does not depend on the workbench selection.
		setEnabled(true);
	}

	@Override
	public void run() {


		final FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.SINGLE);
		dialog.setText("Select file you want to convert");
		dialog.setFilterPath(store.getString("HEX_FILES_DIR_KEY"));
		dialog.setFilterNames(new String[] { RBRFileTypeID.RSK.getFilterLabel() });
		// The name and the extension filter both come from the RSK file type, so only files with
		// that extension are listed.
		dialog.setFilterExtensions(new String[] { ALL_FILES + RBRFileTypeID.RSK.getExtension() });


		final String upload = dialog.open();
		final String targetFilename = dialog.getFileName();
		// dialog was cancelled
		if (upload == null) {
			// A null path means no file was chosen, so the action stops without reading anything.
			return;
		}

		File uploadF = new File(upload);

		try {
			ZipRSKFileDataReader reader = new ZipRSKFileDataReader(uploadF);
			// readData must run before getDataset, because the dataset comes from this read.
			reader.readData();
			dataset = reader.getDataset();
			// The memory image is an int array; the writer takes bytes, so it is converted first.
			byte[] data = L2HexUtilities.intarray2bytearray(dataset.getMemoryImage());
			String rskFileFullPath = null;

			RSKWriter.writeData(data, dataset);
		} catch (Exception nx) {
			nx.printStackTrace();
			// The exception text is added to the message so the user can see the cause.
			MessageDialog.openError(getShell(), "Convert", "The file could not be converted: " + nx);
		}


	}



	private Shell getShell() {
		// Falls back to the display's active shell when no window was given; that call can return
		// null if no shell is active.
		if (window != null) {
			return this.window.getShell();
		}

		return PlatformUI.getWorkbench().getDisplay().getActiveShell();
	}
}
