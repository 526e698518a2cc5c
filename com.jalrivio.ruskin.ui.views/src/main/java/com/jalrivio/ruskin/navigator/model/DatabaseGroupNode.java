/*
 * Navigator group labelled "Databases" that lists dataset nodes from its own filename-sorted map
 * rather than the inherited child list. As a result, addChild on this group does not change what
 * getChildren returns.
 */
package com.jalrivio.ruskin.navigator.model;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.navigator.model.interfaces.IDatasetTreeNode;
import com.jalrivio.ruskin.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.views.Activator;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

public class DatabaseGroupNode extends AbstractGroupNode
{
    /**
     * Entries are ordered by plain filename with String.compareTo, which is case-sensitive; for
     * example, "B.rsk" comes before "a.rsk" because upper case sorts first.
     */
    private Map<IDataset, IDatasetTreeNode> nodes = new TreeMap<IDataset, IDatasetTreeNode>(new Comparator<IDataset>()
    {
        public int compare(IDataset o1, IDataset o2)
        {
            if (o1.getFilenamePlain() != null)
            {
                return o1.getFilenamePlain().compareTo(o2.getFilenamePlain());
            }
            else
            {
                return -1;
            }
        }
    });
    
    public DatabaseGroupNode(StructuredViewer viewer)
    {
        super("Databases", viewer);
    }

    public ITreeNode[] getChildren()
    {
        Collection<IDatasetTreeNode> children = nodes.values();
        // Values come out in key order, so the children appear sorted by filename.
        return children.toArray(new ITreeNode[children.size()]);
    }

    @Override
    public Image getColumnImage(int columnIndex)
    {
        if (columnIndex == 0)
        {
            return Activator.getDefault().getImageRegistry().get("icons/navigator/databases.png");
        }
        return null;
    }
    
    public Object getAdapter(Class adapter)
    {
        return Platform.getAdapterManager().getAdapter(this, adapter);
    }

    /**
     * The tool tip is the column 0 label, "Databases".
     */
    public String getToolTip(int columnIndex)
    {
        return getText();
    }


}
