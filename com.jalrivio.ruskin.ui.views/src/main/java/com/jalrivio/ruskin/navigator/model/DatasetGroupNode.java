/*
 * Keeps the navigator's dataset group in step with the dataset registry, which the constructor
 * subscribes it to. Each added dataset gets a DatasetTreeNode parented to this group, stored in a
 * map sorted by plain filename and announced through the dataset's mediator as an addition
 * request. Each removal drops the entry and announces a deletion request. getChildren and
 * findTreeNode read that map, not the inherited child list.
 */
package com.jalrivio.ruskin.navigator.model;

import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IDatasetRegistryListener;
import com.jalrivio.ruskin.navigator.controller.ApplicationManager;
import com.jalrivio.ruskin.navigator.model.interfaces.IDatasetTreeNode;
import com.jalrivio.ruskin.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.ui.l10n.Messages;
import com.jalrivio.ruskin.views.Activator;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

public class DatasetGroupNode extends AbstractGroupNode implements IDatasetRegistryListener
{
    private static String DATASETS = Messages.DatasetGroupNode_DATASETS;
    private static String DATASETS_TOOL_TIP = Messages.DatasetGroupNode_DATASETS_TOOL_TIP;
    private Map<IDataset, IDatasetTreeNode> nodes;
    
    public DatasetGroupNode(StructuredViewer viewer)
    {
        super(DATASETS, viewer);
        ApplicationManager.getSingleton().getDatasetRegistry().addRegistryListener(this);
    
    	// Null filenames sort first. Two datasets with equal plain filenames, or both null,
    	// compare as 0 and so share one map entry; for example, "a" against null gives 1 and null
    	// against null gives 0.
    	nodes = new TreeMap<IDataset, IDatasetTreeNode>(new Comparator<IDataset>()
        {
            public int compare(IDataset o1, IDataset o2)
            {
                String f1 = o1.getFilenamePlain();
                String f2 = o2.getFilenamePlain();
                if (f1 != null)
                {
                    return f2 == null ? 1 : f1.compareTo(f2);
                }
                return f2 == null ? 0 : -1;
            }
        });
    }

    public ITreeNode[] getChildren()
    {
        Collection<IDatasetTreeNode> children = nodes.values();
        return children.toArray(new ITreeNode[children.size()]);
    }

    @Override
    public Image getColumnImage(int columnIndex)
    {
        if (columnIndex == 0)
        {
            return Activator.getDefault().getImageRegistry().get("icons/navigator/datasets.png");
        }
        return null;
    }

    public void registryUpdated()
    {
    }

	public void datasetAdded(IDataset dataset)
	{
        IDatasetTreeNode node = new DatasetTreeNode(dataset, getViewer());
        
        node.setParent(this);

        // An existing entry is kept; the freshly built node is then not stored, and the
        // notification below carries the mapped node instead.
        if (!nodes.containsKey(dataset))
        {
        	nodes.put(dataset, node);
        }
        node = nodes.get(dataset);
        
        // The addition request names the tree node as its subject, whereas the removal request
        // below names the dataset.
        Request r = new Request(node, Request.RequestType.ADDITION, dataset);
        MediatorManager.getInstance().getMediator(dataset).notifyRequest(r);
	}

	public void datasetRemoved(IDataset dataset)
	{
		if (nodes.containsKey(dataset))
        {
        	nodes.remove(dataset);
        }
        // Deletion is announced even when no entry matched, with the dataset as subject because
        // its node may already be gone.
        Request r = new Request(dataset, Request.RequestType.DELETION, dataset);
        MediatorManager.getInstance().getMediator(dataset).notifyRequest(r);
	}

    public Object getAdapter(Class adapter)
    {
        return Platform.getAdapterManager().getAdapter(this, adapter);
    }

    public String getToolTip(int columnIndex)
    {
        return DATASETS_TOOL_TIP;
    }

	/**
	 * The lookup goes through the filename comparator, so element is expected to be an IDataset,
	 * and any dataset with the same plain filename finds the entry.
	 */
	public ITreeNode findTreeNode(Object element)
	{
		return nodes.get(element);
	}    
}
