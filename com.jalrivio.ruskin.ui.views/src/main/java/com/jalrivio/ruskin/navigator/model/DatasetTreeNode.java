/*
 * Navigator leaf for one dataset that adapts to the dataset itself. It shows the dataset's plain
 * filename, without the extension when that extension is one of the recognised dataset extensions.
 * Computing the label also stores the stripped extension in a field, which getToolTip appends to
 * rebuild the full name.
 */
package com.jalrivio.ruskin.navigator.model;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.navigator.model.interfaces.IDatasetTreeNode;
import com.jalrivio.ruskin.navigator.view.NavigatorColumn;
import com.jalrivio.ruskin.views.Activator;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

public class DatasetTreeNode extends AbstractTreeNode implements IDatasetTreeNode
{
    private static String[] validFileExtensions = FileUtilities.getValidDatasetFileExtensions();
    /**
     * Set as a side effect of each label computation; it is null when the last filename had no
     * recognised extension.
     */
    private String fileExtension;

    public DatasetTreeNode(IDataset RBRDataset, StructuredViewer viewer)
    {
        super(RBRDataset, viewer);
    }
    
    public String getColumnText(int columnIndex)
    {
        if (columnIndex == NavigatorColumn.NODE.getIndex())
        {
            // The filename must not be null, since getDisplayFileName calls lastIndexOf on it.
            return getDisplayFileName(getDataset().getFilenamePlain());
        }

        return EMPTY_STRING;
    }

    @Override
    public Image getColumnImage(int columnIndex)
    {
        if (columnIndex == NavigatorColumn.NODE.getIndex())
        {
            return Activator.getDefault().getImageRegistry().get("icons/navigator/build_exec.gif");
        }
        return null;
    }

    public IDataset getDataset()
    {
        return (IDataset) getOriginalObject();
    }

    public Object getAdapter(Class adapter)
    {
    	// A request for a type the dataset already is gets the dataset; any other type goes to the
    	// platform adapter manager.
    	if(adapter.isInstance(getDataset())){
    		return getDataset();
    	}
        return Platform.getAdapterManager().getAdapter(this, adapter);
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof RuskinDataset)
        {
            RuskinDataset sFile = (RuskinDataset) obj;
            
            // A dataset counts as equal only if it is this very object, not another with the same
            // content.
            if (getDataset() == sFile)
            {
                return true;
            }
            return false;
        }
        return super.equals(obj);
    }

	public String getToolTip(int columnIndex)
	{
		// The field is read before getText recomputes it, so the tool tip uses the extension from
		// the previous label computation.
		if (fileExtension != null)
		{
			return (getText() + fileExtension);
		}
		else
		{
			return getText();
		}
	}

	private String getDisplayFileName(String filename)
	{
		// only a recognised extension is stripped from the label and kept for the tool tip
		fileExtension = null;
		// lastIndexOf takes only the final extension, and index > 0 leaves names that start with a
		// dot unchanged. For example, if ".rsk" is recognised, "run.2.RSK" gives the label "run.2"
		// and keeps ".RSK" in its original case.
		int index = filename.lastIndexOf(".");
		if (index  > 0)
		{
			String extension = filename.substring(index);
			for (int count=0; count < validFileExtensions.length; count++)
			{
				if (extension.equalsIgnoreCase(validFileExtensions[count]))
				{
					fileExtension = extension;
					return filename.substring(0, index);
				}
			}	
		}
		return filename;
	}
}
