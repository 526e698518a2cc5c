package com.jalrivio.ruskin.charting;

import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;

/**
 * Wraps the file save dialog for chart export. The dialog is shown as soon as the object is built,
 * and open() only reports what the user chose.
 */
public class ExportPlotDialog {

	private String [] answers  = {"", ""};
	private Display display;
	private String suggestedGraphFileName;
	private String finalGraphFileName;
	private RBRFileTypeID fileTypeID;
	private final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	
	/**
	 * Create a new {@link ExportPlotDialog}. The {@link RBRFileTypeID} input parameter
	 * specifies the file type to save as. The last file name used is suggested.
	 */
	public ExportPlotDialog(Display display, RBRFileTypeID fileTypeID) {
		this.display = display;
		// Without a suggested name, the last file name saved through open() is offered again.
		this.suggestedGraphFileName = store.getString("LAST_NAME_USED_KEY");
		this.fileTypeID = fileTypeID;
		mainFunction();
	}
	
	/**
	 * Create a new {@link ExportPlotDialog}. The {@link RBRFileTypeID} input parameter
	 * specifies the file type to save as. The {@link String}
	 * input parameter specifies a suggested filename.
	 */
	public ExportPlotDialog(Display display, String suggestedGraphFileName, RBRFileTypeID fileTypeID) {
		this.display = display;
		// The name is trimmed here and again in mainFunction(). The second pass changes nothing,
		// because a trimmed name no longer ends in ".hex" or ".rsk".
		this.suggestedGraphFileName = getModifeidFileName(suggestedGraphFileName);
		this.fileTypeID = fileTypeID;
		mainFunction();
	}
	
	/**
	 * Shows the save dialog and stores the file name chosen by the user.
	 */
	public void mainFunction(){
		// Returns null when nothing was chosen, and open() relies on that to return null.
		finalGraphFileName = FileUtilities.saveWithDialog(this.display, this.fileTypeID, 
				this.getModifeidFileName(suggestedGraphFileName), this.store.getString("LAST_DIR_USED_KEY"));
	}
	
	/**
	 * Open the dialog.  
	 * 
	 * @return String array, or null if no file was chosen. It contains two values. The first one is the
	 * last image file type stored in the preferences. The second value is the absolute file name selected by the user.
	 */
	public String[] open() {
		// The preference updates happen only for a chosen file, so cancelling keeps the last
		// directory and name.
		if (finalGraphFileName != null){
			answers[0] = store.getString("LAST_IMAGETYPE_USED_KEY");
			answers[1] = finalGraphFileName;
			// Record the last save directory used so the next time "Export..." is selected, we can open the last location the user chose.
			String lastDirUsed = finalGraphFileName.substring(0, finalGraphFileName.lastIndexOf(System.getProperty("file.separator")));
			store.setValue("LAST_DIR_USED_KEY", lastDirUsed);
			String lastNameUsed = finalGraphFileName.substring(1+finalGraphFileName.lastIndexOf(System.getProperty("file.separator")));
			store.setValue("LAST_NAME_USED_KEY", lastNameUsed);					
			store.setValue("LAST_EXT_USED_KEY", answers[0]);			
		} else {
			// The same array is returned on every call, so once it is set to null here, later
			// calls return null too.
			answers = null;
		}
		return answers;
	}
	/**
	 * Edits the provided {@link String} containing a filename. If the text after
	 * its first '.' is 'hex' or 'rsk', the filename is cut off at that '.'.
	 * The unmodified filename is returned otherwise.
	 * 
	 * @param fileName
	 * @return modified {@link String} containing a filename. 
	 */
	private String getModifeidFileName(String fileName) {
		// Only the text after the first '.' is tested. "run.rsk" becomes "run", but "run.v2.rsk"
		// is returned as it is.
		if(fileName != null && fileName.contains(".")) {
			int index = fileName.indexOf(".");
			String ext = fileName.substring(index+1);
			if (ext.equalsIgnoreCase("hex") || ext.equalsIgnoreCase("rsk")) {
				fileName = fileName.substring(0, index);
			}
		} 
		return fileName;
	}

}
