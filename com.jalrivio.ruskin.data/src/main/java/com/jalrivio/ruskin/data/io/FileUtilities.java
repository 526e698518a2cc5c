package com.jalrivio.ruskin.data.io;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.AbstractRBRFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.ExcelFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.HexFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.L2MatlabFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.MatlabFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.ODVFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.RTextBurstFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.RTextEngineeringFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.RTextRawFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.TideFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.WaveFileDataWriter;
import com.jalrivio.ruskin.data.l10n.Messages;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Utilities for handling common file functionality.
 *
 */
public final class FileUtilities {


   // Reference to the Eclipse main window for dialog boxes
   private static Shell shell;
   /**
    * Shared by all calls to saveDataset, which resets it to null before choosing a writer for each
    * save.
    */
   private static AbstractRBRFileDataWriter writer = null;
   /**
    * Entries carry a leading dot, unlike RBRFileTypeID.getExtension(), which has none.
    */
   private static String[] validDatasetFileExtensions = { ".hex", ".dat", ".rsk"};
   
   /**
    * Read when the class is initialised, so the plug-in Activator must already be available before
    * any method here is used.
    */
   private static final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
   
   /**
    * Returns the shared array itself, so a caller that changes an element changes it for every
    * later caller.
    */
   public static String[] getValidDatasetFileExtensions() {
       return validDatasetFileExtensions;
   }
   
   /**
    * Save the specified file using the standard save as dialog.
    * 
    * @param display SWT Display the dialog is to be attach to
    * @param fileTypeID type of file to be saved.  This corresponds to the
    *                   extension used.
    * @param fileName filename to start with for the save dialog
    * @param directory directory to start with for the save dialog
    * @return the filename choose or null of the user has aborted the save
    */
   public static String saveWithDialog(Display display, RBRFileTypeID fileTypeID,
         String fileName, String directory) {
      String fileNameWithExtension = null;
      shell = display.getActiveShell();

      FileDialog dialog = new FileDialog(shell, SWT.SAVE);
      dialog.setText("Save as " + fileTypeID.toString().toUpperCase());
      dialog.setFilterNames(new String[] { fileTypeID.getFilterLabel() });
      dialog.setFilterExtensions(new String[] { "*." + fileTypeID.getExtension() });
      // A null directory falls back to the folder remembered from the last successful choice in
      // this method.
      if (directory == null) {
         directory = store.getString("LAST_DIR_USED_KEY");
      }
      dialog.setFilterPath(directory);
      dialog.setFileName(fileName);
      boolean done = false;
      // The dialog reopens until the user cancels (null) or picks a name that is free or that they
      // agree to replace. Declining to replace makes doesFileExist return false, which shows the
      // dialog again.
      while (!done) {
         fileNameWithExtension = dialog.open();
         if (fileNameWithExtension == null) {
            done = true;
         } else if (isFileNameValid(fileNameWithExtension, fileTypeID)) {
            // Adds the type's extension when it is missing, before the existence check, so the
            // check runs on the name actually written (".txt" added for WAVE and TIDE).
            fileNameWithExtension = getFileNameWithExtension(fileNameWithExtension, fileTypeID);
            done = doesFileExist(fileTypeID.writtenFileName(fileNameWithExtension));
         }
      }
      if (fileNameWithExtension != null) {
         // Keeps everything before the last separator, e.g. "/data/run1.hex" gives "/data", which
         // becomes the start folder next time.
         String selectedDirectory = fileNameWithExtension.substring(0,
               fileNameWithExtension.lastIndexOf(System.getProperty("file.separator")));
         store.setValue("LAST_DIR_USED_KEY", selectedDirectory);         
      }
      return fileNameWithExtension;
   }

	/**
	 * Save the specified file using the standard save as dialog. 
	 * 
	 * @param display SWT Display the dialog is to be attach to
	 * @param fileTypeID type of file to be saved. This corresponds to the
	 *                                          extension used.
	 * @param fileName filename to start with for the save dialog
	 * @param preferencesKey preferencesKey within the preference store. 
	 * The value of this key should indicate default directory for this key/extension
	 * @return the filename choose or null of the user has aborted the save
	 */
	public static String saveAsDialog(Display display, RBRFileTypeID fileTypeID,
			String fileName, String preferencesKey) {

		String fileNameWithExtension = null;
		String lastDirUsed = store.getString(preferencesKey);
		
		shell = display.getActiveShell();

		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setText("Save as " + fileTypeID.toString().toUpperCase());
		dialog.setFilterNames(new String[] { fileTypeID.getFilterLabel() });
		dialog.setFilterExtensions(new String[] { "*." + fileTypeID.getExtension() });
		dialog.setFilterPath(lastDirUsed);
		dialog.setFileName(fileName);
		boolean done = false;
		// Same loop as saveWithDialog; only the preference key for the start folder differs.
		while (!done) {
			fileNameWithExtension = dialog.open();
			if (fileNameWithExtension == null) {
				done = true;
			} else if (isFileNameValid(fileNameWithExtension, fileTypeID)) {
				fileNameWithExtension = getFileNameWithExtension(fileNameWithExtension, fileTypeID);
				done = doesFileExist(fileNameWithExtension);
			}
		}
		if (fileNameWithExtension != null) {
			String selectedDirectory = fileNameWithExtension.substring(0,
					fileNameWithExtension.lastIndexOf(System.getProperty("file.separator")));
			// Stored under the caller's key, so each key remembers its own folder.
			store.setValue(preferencesKey, selectedDirectory);
		}
		return fileNameWithExtension;
	}

   /**
    * Save the given RBR data set using the specified fileType and the specified directory.
    * The given fileName is used as the default filename.  The user 
    * is prompted to select the target file.
    *       
    * Only one data set can be saved at a time.
    * @param display SWT display the dialogs are to be attached to
    * @param fileTypeID type of file to be saved, (e.g. RBRFileTypeID.MAT)
    * @param fileName filename to use as default for the save dialog
    * @param directory directory to use for the save dialog
    * @param dataset the RBRDataset used as source for the file write.
    */
   public static void saveDataset(Display display, RBRFileTypeID fileTypeID,
         String fileName, String directory, IDataset dataset) {

      // Initialize the log
      Logger logger = Log4JLogger.getClientLogger();

      // The dataset is used before the dialog opens, so it must be non-null even if the user later
      // cancels.
      logger.info("Dataset contains " + dataset.getMeasuredChannelCount() + " measured channels");

      // Get the file handle into which to save the results
      String selectedDataFileName = FileUtilities.saveWithDialog(display,
            fileTypeID, fileName, directory);

      // Return if no file was chosen
      if (selectedDataFileName == null) {
         // On cancel nothing is written and no preference changes.
         return;
      }

      // User preferences used to remember the last saved file
      Preferences pref = Preferences.userRoot();

      // Drop any writer left over from a previous save
      writer = null;

      // The file actually written: the chosen name, with ".txt" appended for WAVE and TIDE (so
      // "run1.wave" is written as "run1.wave.txt").
      String target = fileTypeID.writtenFileName(selectedDataFileName);

      // The dataset can be saved to a number of different file types.  Each file
      // type has an instance of an RBRFileWriter, which is used for the actual write.
      // Only the writer constructors throw IOException. If one throws, writer stays null; the
      // failure is logged and the user is shown an error message.
      try {
         switch (fileTypeID) {
            // RML and DAT leave writer null, so the write and the "last save" preference are both
            // skipped.
            case RML:
               logger.error("Unable to write RML files at this time...");
               writer = null;
               break;
            case HEX:
               logger.info("Writing HEX file");
               writer = new HexFileDataWriter(target, dataset);
               break;
            case DAT:
               logger.error("Unable to write DAT files at this time...");
               writer = null;
               break;
            case MAT:
               logger.info("Writing MAT file");
               // L2 datasets need their own MATLAB layout.
               if (dataset instanceof L2Dataset) {
                  writer = new L2MatlabFileDataWriter(target, dataset);
               } else {
                  writer = new MatlabFileDataWriter(target, dataset);
               }
               break;
            case XLS:
               logger.info("Writing XLS file");
               writer = new ExcelFileDataWriter(target, dataset);
               break;
            case RTEXT_RAW:
               logger.info("Writing RText RAW file");
               writer = new RTextRawFileDataWriter(target, dataset);
               break;
            case RTEXT_EU:
               logger.info("Writing RText EU file");
               writer = new RTextEngineeringFileDataWriter(target, dataset);
               break;
            case RTEXT_PBURST:
               logger.info("Writing RText pressure burst file");
               writer = new RTextBurstFileDataWriter(target, dataset);
               break;
            case WAVE:
               logger.info("Writing WAVE file");
               writer = new WaveFileDataWriter(target, dataset);
               break;
            case TIDE:
               logger.info("Writing TIDE file");
               writer = new TideFileDataWriter(target, dataset);
               break;
            case ODV:
               logger.info("Writing ODV spreadsheet file");
               writer = new ODVFileDataWriter(target, dataset);
               break;
            // PNG, PDF and the other non-dataset types reach here and write nothing.
            default:
               break;
         }
      } catch (IOException e) {
         logger.error("Unable to write dataset to file");
         MessageDialog.openError(shell, "Save failed", "Unable to write dataset to file\n" + target);
      }

      // If this wasn't an unknown file type (which has no registered file handler)
      // then kick off the write
      if (writer != null) {
         // Recorded as soon as a writer exists, before the write runs, so the entry is set even if
         // the write later fails.
         pref.put("last save", selectedDataFileName);
         ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
         try {
            // fork=true runs the writer on a worker thread while the dialog keeps the UI
            // responsive; cancelable=false means the user cannot stop it. The call blocks until
            // the writer finishes.
            progressDialog.run(true, false, writer);
         } catch (InvocationTargetException e) {
            logger.error(e.getMessage());
            MessageDialog.openError(shell, "Save failed", "Unable to write dataset to file\n" + target);
         } catch (InterruptedException e) {
            logger.error(e.getMessage());
         } finally {
            try {
               writer.close();
            } catch (IOException e) {
               logger.error(e.getMessage());
            }
         }
      }
   }

   /**
    * Check to see if the specified file exists.  If it does, then give the user
    * the choice to replace the file or just cancel.
    * @param fileName name of the file to be checked for existence
    * @return true if the file doesn't exist or the user has chose to overwrite the file
    */
   private static boolean doesFileExist(String fileName) {

      Logger logger = Log4JLogger.getClientLogger();

      File file = new File(fileName);
      if (file.exists()) {
         logger.info("A file with specified name already exist in the specified location ");

         String[] buttonLabels = new String[] { "&Replace existing file", "&Cancel" };

         // Uses the shell stored by the save dialog methods, so this must run after one of them
         // has set it.
         MessageDialog dialog = new MessageDialog(shell, "File exists", null,
               "The file with the specified name already exists in the specified location.\n" +
               "Do you want to replace existing file?", MessageDialog.WARNING, buttonLabels, 0);

         // Index 0 is the "&Replace existing file" label; "&Cancel" (1) and closing the dialog (-1)
         // both keep the file.
         if (dialog.open() != 0) {
            logger.info("The user has pressed cancel");
            return false;
         } else {
            logger.info("The user has decided to save the file anyways");
            // The old file is removed here, before any writer is created for the new one.
            file.delete();
         }
      }
      return true;
   }

   /**
    * Returns null for types with no icon listed here, e.g. HEX, DAT, RML. All text-based formats
    * share one icon.
    */
   public static ImageDescriptor getImageDescription(RBRFileTypeID fileFormat) {
      ImageDescriptor imageDescription = null;
      switch (fileFormat) {
         case MAT:
            imageDescription = Activator.getImageDescriptor("icons/ml_icon.gif");
            break;
         case XLS:
            imageDescription = Activator.getImageDescriptor("icons/excel_icon.jpg");
            break;
         case PNG:
            imageDescription = Activator.getImageDescriptor("icons/png_icon.jpg");
            break;
         case PDF:
            imageDescription = Activator.getImageDescriptor("icons/pdf_icon.gif");
            break;
        case RTEXT_RAW:
           imageDescription =  Activator.getImageDescriptor("icons/rtext_icon.jpg");
            break;
        case RTEXT_EU:
           imageDescription =  Activator.getImageDescriptor("icons/rtext_icon.jpg");
           break;
        case RTEXT_PBURST:
           imageDescription =  Activator.getImageDescriptor("icons/rtext_icon.jpg");
           break;
        case WAVE:
           imageDescription =  Activator.getImageDescriptor("icons/rtext_icon.jpg");
           break;
        case TIDE:
           imageDescription =  Activator.getImageDescriptor("icons/rtext_icon.jpg");
           break;
        case ODV:
           imageDescription =  Activator.getImageDescriptor("icons/odv.jpg");
           break;
        case TXT:
           //TODO change this if another icon need to be shown
           imageDescription =  Activator.getImageDescriptor("icons/rtext_icon.jpg");
           break;
        default:
           break;
      }
      return imageDescription;
   }

   /**
    * Checks if the filename incl. the extension ends with the specified extension
    * string.  If not, it is added.
    *
    * @param filename the full path include the proposed filename
    * @param fileType used to extract the file extension from
    * @return the filename with the appended string as the extension
    */
   private static String getFileNameWithExtension(String filename, RBRFileTypeID fileType) {
      // Compares the ending with the dot and ignoring case: "runmat" becomes "runmat.mat", while
      // "a.MAT" is left as is.
      if (!filename.toLowerCase().endsWith("." + fileType.getExtension().toLowerCase())) {
         filename += ("." + fileType.getExtension());
      }
      return filename;
   }

   /**
    * Always returns true; a mismatched extension only shows a warning.
    */
   private static boolean isFileNameValid(String fileName, RBRFileTypeID fileType) {

      // Finds the last dot anywhere in the path, so "/my.dir/run" gives "dir/run" and triggers the
      // warning.
      int dotPos = fileName.lastIndexOf('.');

      if (dotPos != -1) {

         String extension = fileName.substring(dotPos + 1);

         if (!fileType.getExtension().equalsIgnoreCase(extension)) {

            String[] buttonLabels = new String[] { "Continue saving", "Cancel" };
            //TODO: Work out how to create MessageDialog with buttonLabels
            MessageBox dialog = new MessageBox(shell, SWT.ICON_WARNING);
            dialog.setText("Wrong file extension");
            dialog.setMessage("The filename entered does not have the correct extension.\n" +
                  "It will be saved using the name\n\n" + fileName + "." + fileType.getExtension());
            dialog.open();
         }
      }
      return true;
   }

   /**
    * Suppress default constructor for preventing instantiation.
    */
   private FileUtilities() {
   }
   
   /**
    * Asks user for a folder.
    * @param preferenceKey preference key holding the directory to start with
    * @return the chosen directory or null if the user has aborted
    */  
    
   public static String getFolderNameDialogPrompt(String preferenceKey) {
       String lastDirUsed = store.getString(preferenceKey);
       Display display = PlatformUI.getWorkbench().getDisplay();
       // This local shell shadows the static field and leaves it unchanged.
       Shell shell = display.getActiveShell();
       DirectoryDialog directoryDialog = new DirectoryDialog(shell);
       directoryDialog.setMessage(Messages.FileUtilities_DIRECTORY_DIALOG_MSG);
       directoryDialog.setFilterPath(lastDirUsed);
       String directory = directoryDialog.open();
       // A cancelled dialog keeps the stored folder.
       if (directory != null) {
           store.setValue(preferenceKey, directory);
       }
       return directory;
   }

}
