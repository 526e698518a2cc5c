/*
 * Exports the datasets chosen in the workbench to one file format, which is fixed for each action
 * instance. The action listens to the window's selection service. On each change, selectionChanged
 * rebuilds the shared datasets list and enables the action only when every collected dataset suits
 * the format. run reads that list: a lone dataset goes to FileUtilities.saveDataset, while several
 * trigger a folder prompt and are written one by one through saveDataset, which picks a
 * format-specific writer and runs it under a progress dialog. The constructor registers the
 * listener and dispose removes it, so dispose must be called once the action is no longer needed.
 */
package com.jalrivio.ruskin.data.actions;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.filewriters.AbstractRBRFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.ExcelFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.HexFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.L2MatlabFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.MatlabFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.RTextBurstFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.RTextEngineeringFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.RTextRawFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.TideFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.WaveFileDataWriter;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.tcal.L2TCalRuskinDataset;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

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

public class SelectedDatasetSaveAsFileAction extends Action implements ISelectionListener
{
	private Logger debugLogger = Log4JLogger.getClientLogger();
	
	private final IWorkbenchWindow window;
	/**
	 * Datasets from the latest selection change; selectionChanged clears and refills this list and
	 * run only reads it, so a run acts on whatever was collected at the last change.
	 */
	private Vector<IDataset> datasets = new Vector<IDataset>(0);
    /**
     * Fixed at construction; it sets the label, icon, id suffix, writer, extension and which
     * datasets are accepted.
     */
    private RBRFileTypeID filetype;

    public SelectedDatasetSaveAsFileAction(IWorkbenchWindow window, RBRFileTypeID filetype)
    {
        // Label and image both come from the file type, so each type's action shows its own text
        // and icon.
        super(filetype.getFilterLabel(), FileUtilities.getImageDescription(filetype));
        this.filetype = filetype;
        this.window = window;
        // The enum constant is appended, so each file type's action gets a distinct id, e.g. the
        // id ends in XLS for the XLS type.
        setId("SelectedDatasetSaveAsFileAction" + filetype);
        // Starts disabled; only selectionChanged can enable it, once a suitable dataset is
        // selected.
        setEnabled(false);
        // This registration is undone in dispose.
        window.getSelectionService().addSelectionListener(this);
    }

    public void run()
    {
        // The platform separator is used only when building paths for several datasets.
        String delimiter = System.getProperty("file.separator");
        // With nothing collected, run does nothing.
        if ( (datasets != null) && (datasets.size()) != 0 )
        {
        	// A single dataset goes through FileUtilities.saveDataset with its plain name minus
        	// the last four characters; the folder prompt and the local writer switch are used
        	// only for two or more datasets.
        	if (datasets.size() == 1)
            {
                IDataset dataset = datasets.firstElement();
                FileUtilities.saveDataset(PlatformUI.getWorkbench()
                                              .getDisplay(), filetype,
                                          this.getFilename(dataset), null,
                                          dataset);
            }
        	else
        	{
        		// A null or empty answer from the folder prompt ends the run without writing
        		// anything.
        		String dirPath = FileUtilities.getFolderNameDialogPrompt("LAST_DIR_USED_KEY");
        		String filePath;
    			if (dirPath == null || dirPath.length() == 0)
    			{
    				return;
    			}
    			else
    			{
                   
                    for (IDataset dataset : datasets)
                    {
                        String filename = this.getFilename(dataset);
                        // For folder /tmp, name cast and extension xls, with a slash separator
                        // this gives /tmp/cast, and the call below adds .xls.
                        filePath = dirPath + delimiter + filename;
                        // Datasets are written in list order; an IOException or a failed writer
                        // run shows an error for that dataset and the loop goes on to the next.
                        saveDataset(filePath + "." +
                                    filetype.getExtension(), dataset);
                    }
                    
    			}
        		return;
        	}  	
        }
    }

    private void saveDataset(String filepath, IDataset dataset)
    {
        debugLogger.info("Dataset contains " + dataset.getMeasuredChannelCount() + " measured channels");
        // create required writer
        AbstractRBRFileDataWriter writer = null;
        // The user root node is shared by every instance, so the last save path is one value for
        // all file types.
        Preferences prefs = Preferences.userRoot();
        // The file actually written: the given path, with ".txt" appended for WAVE and TIDE. In
        // the multi-dataset path that path already ends in the type extension, so the file gets
        // two suffixes.
        String target = filetype.writtenFileName(filepath);
        // Only the writer constructors throw IOException; if one does, writer stays null.
        try
        {
            switch (filetype)
            {
                // RML and DAT only log an error; writer stays null, so nothing is written and no
                // dialog is shown.
                case RML:
                    debugLogger.error("Unable to write RML files at this time...");
                    writer = null;
                    break;
                case HEX:
                    debugLogger.info("Writing HEX file");
                    writer = new HexFileDataWriter(target, dataset);
                    break;
                case DAT:
                    debugLogger.error("Unable to write DAT files at this time...");
                    writer = null;
                    break;
                case MAT:
                    debugLogger.info("Writing MAT file");
                    // L2 datasets get their own MAT writer and every other dataset uses the
                    // generic one.
                    if (dataset instanceof L2Dataset)
                    {
                        writer = new L2MatlabFileDataWriter(target, dataset);
                    }
                    else
                    {
                        writer = new MatlabFileDataWriter(target, dataset);
                    }
                    break;
                case XLS:
                    debugLogger.info("Writing XLS file");
                    writer = new ExcelFileDataWriter(target, dataset);
                    break;
                case RTEXT_RAW:
                    debugLogger.info("Writing RText RAW file");
                    writer = new RTextRawFileDataWriter(target, dataset);
                    break;
                case RTEXT_EU:
                    debugLogger.info("Writing RText EU file");
                    writer = new RTextEngineeringFileDataWriter(target, dataset);
                    break;
                case RTEXT_PBURST:
                    debugLogger.info("Writing RText pressure burst file");
                    writer = new RTextBurstFileDataWriter(target, dataset);
                    break;
                case WAVE:
                    debugLogger.info("Writing WAVE file");
                    writer = new WaveFileDataWriter(target, dataset);
                    break;
                case TIDE:
                    debugLogger.info("Writing TIDE file");
                    writer = new TideFileDataWriter(target, dataset);
                    break;
                // Any other type leaves writer null, so nothing is written.
                default:
                    break;
            }
        }
        catch (IOException e)
        {
            debugLogger.error("Unable to write dataset to file");
            MessageDialog.openError(window.getShell(), "Save failed", "Unable to write dataset to file\n" + target);
        }

        // Only a constructed writer records the path and is run; the stored value is filepath, not
        // target.
        if (writer != null)
        {
            // set a property which identifies the last saved file to restore
            // selection (applies to all filetypes)
            prefs.put("last save", filepath);


            // run the file writer in the progress widget
            ProgressMonitorDialog dialog =
                new ProgressMonitorDialog(Display.getDefault().getActiveShell());
            try
            {
                // Forking runs the writer off the UI thread, and false makes the dialog
                // non-cancelable. The writer is closed once run returns or throws.
                dialog.run(true, false, writer);
            }
            catch (InvocationTargetException e)
            {
                // A failure inside the writer's run arrives wrapped in InvocationTargetException
                // and is reported with the target path.
                this.debugLogger.error(e.getMessage());
                MessageDialog.openError(window.getShell(), "Save failed", "Unable to write dataset to file\n" + target);
            }
            catch (InterruptedException e)
            {
                // An interrupt is only logged, with no dialog.
                this.debugLogger.error(e.getMessage());
            }
            finally
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                    this.debugLogger.error(e.getMessage());
                }
            }
        }
    }


    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection)
    {
        // Clearing first means a selection that fails a check below leaves the list empty or
        // holding only the elements added before the failure, while the action is disabled.
        this.datasets.clear();

        RuskinDataset dataset = null;
        // Branch order matters: a structured selection of exactly one element comes first, then
        // any selection that adapts itself, then a structured selection of several elements, so a
        // multi-element selection that is also IAdaptable yields at most one dataset.
        if ( (selection instanceof IStructuredSelection)
                && ( ( (IStructuredSelection)selection).size() == 1) )
        {
            // Only one item is selected, make sure it is a dataset
            Object o = ( (IStructuredSelection)selection).getFirstElement();
            // An element that is not IAdaptable leaves dataset null and so disables the action.
            if (o instanceof IAdaptable)
                dataset = ( (IAdaptable)o).getAdapter(RuskinDataset.class);
            if (dataset == null)
            {
                // If we get here, the selected element(s) were not all
                // dataset items so turn this action off
                this.setEnabled(false);
                return;
            }
            this.datasets.add(dataset);
        }
        else if (selection instanceof IAdaptable)
        {
            dataset =
                    ( (IAdaptable)selection)
                        .getAdapter(RuskinDataset.class);
            if (dataset == null)
            {
                // If we get here, the selected element(s) were not all
                // dataset items so turn this action off
                this.setEnabled(false);
                return;
            }
            this.datasets.add(dataset);
        }
        else if ( (selection instanceof IStructuredSelection)
                && ( ( (IStructuredSelection)selection).size() > 1) )
        {
            // More than one item is selected
            List<?> objectList = ( (IStructuredSelection)selection).toList();
            // One element that does not adapt to RuskinDataset disables the action for the whole
            // selection, even if the others do adapt.
            for (Object o : objectList)
            {
                dataset = null;
                if (o instanceof IAdaptable)
                {
                    dataset =
                            ( (IAdaptable)o)
                                .getAdapter(RuskinDataset.class);
                }
                if (dataset == null)
                {
                    // If we get here, the selected element(s) were not
                    // all
                    // dataset items so turn this action off
                    this.setEnabled(false);
                    return;
                }
                this.datasets.add(dataset);
            }
        }

        // Ensure at least one dataset was selected
        if (this.datasets.size() == 0)
        {
            // This is reached, for example, by an empty structured selection or a selection of
            // some other kind.
            this.setEnabled(false);
            return;
        }
        
        

        // Enable this action only if every dataset is valid for the filetype
        boolean validFileType = true;
        // Any unsuitable dataset sets the flag to false and nothing sets it back, so all datasets
        // must pass.
        for (IDataset dataset2 : this.datasets)
        {
			// WAVE and TIDE export needs wave data from a non-L2 dataset
			if (this.filetype.equals(RBRFileTypeID.WAVE) || this.filetype.equals(RBRFileTypeID.TIDE))
			{
				if (dataset2.hasWaveData() == false || dataset2 instanceof L2Dataset)
				{
					validFileType = false;
				}
			}

			// Pressure burst text: L2TCalRuskinDataset is tested before the L2Dataset branch, so a
			// dataset of that type is refused outright; other L2 datasets pass only in WAVE or
			// BURST sampling mode, and non-L2 datasets need wave data.
			if (this.filetype.equals(RBRFileTypeID.RTEXT_PBURST))
			{
				if (dataset2 instanceof L2TCalRuskinDataset)
				{
					validFileType = false;
				}
				else if (dataset2 instanceof L2Dataset)
				{
					// The empty branch accepts the dataset by leaving the flag as it is.
					if (((L2Dataset) dataset2).getSamplingMode().equals(L2SamplingMode.WAVE)
							|| ((L2Dataset) dataset2).getSamplingMode().equals(L2SamplingMode.BURST))
					{
						
					}
					else
					{
						validFileType = false;
					}
				}
				else if (dataset2.hasWaveData() == false)
				{
					validFileType = false;
				}
			}
		}
        
        this.setEnabled(validFileType);
    }

    /**
     * Drops the last four characters of the plain name, e.g. data.abc becomes data; the name must
     * be at least four characters long, or substring throws.
     */
    private String getFilename(IDataset dataset)
    {
    	String filePlain = dataset.getFilenamePlain();
    	filePlain = filePlain.substring(0, filePlain.length()-4);
    	return filePlain; 
    }

    public void dispose()
    {
        // avoid a memory leak
        window.getSelectionService().removeSelectionListener(this);
    }


    /**
     * Returns the home directory when no last save path is stored; otherwise it returns the folder
     * part of the stored path, e.g. /data/out/cast gives /data/out.
     */
    private String getDefaultPath()
    {
        // get the last place a rbr file was saved
        String path = "";

        Preferences prefs = Preferences.userRoot();
        path = prefs.get("last save", System.getProperty("user.home"));
        // Comparing against the home directory tells the default apart from a stored file path,
        // and only a stored path is cut back at its last separator.
        if (!path.equals(System.getProperty("user.home")))
            path = path.substring(0, path.lastIndexOf(System.getProperty("file.separator")));

        return path;
    }
}
