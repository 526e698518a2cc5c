/*
 * Navigator group for conductivity calibration that also serves as its own JFace tree content
 * provider and as a TCal registry listener. As content provider it answers structural questions by
 * delegating to the ITreeNode elements, so the tree shape comes from each node's getChildren and
 * getParent. inputChanged records the viewer and the root node and clears the instrument-to-node
 * map; dispose disposes every node in that map. The registry callbacks do nothing.
 */
package com.jalrivio.ruskin.navigator.model;

import com.jalrivio.ruskin.calibration.ITCalInstrument;
import com.jalrivio.ruskin.calibration.ITCalRegistryListener;
import com.jalrivio.ruskin.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.views.Activator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class CCalGroupNode extends AbstractGroupNode implements ITreeContentProvider, ITCalRegistryListener
{
    public static String CCAL_TOOL_TIP = "Conductivity calibration bath";
    public static String CCAL = "CCal";
    private static final Object[] EMPTY_ARRAY = new Object[0];
    /**
     * Keys are instruments and values are the tree nodes made for them; the map is cleared when
     * the viewer input changes.
     */
    private Map<ITCalInstrument, ITreeNode> ccalTreeNodeMap = new HashMap<ITCalInstrument, ITreeNode>();
    private int cCalTreeNodeCount = 0;
    private TreeViewer viewer;
    private RootNode rootNode;
    
    public CCalGroupNode(StructuredViewer viewer)
    {
        super(CCAL, viewer);
    }
    
    @Override
    public Image getColumnImage(int columnIndex)
    {
        if (columnIndex == 0)
        {
            return Activator.getDefault().getImageRegistry().get("icons/navigator/ccal.png");
        }
        return null;
    }

    public Object getAdapter(Class adapter)
    {
        return Platform.getAdapterManager().getAdapter(this, adapter);
    }

    public String getToolTip(int columnIndex)
    {
        return CCAL_TOOL_TIP;
    }

    public Object[] getChildren(Object parentElement)
    {
    	if (parentElement instanceof ITreeNode)
    	{
    		return ((ITreeNode) parentElement).getChildren();
    	}
        return EMPTY_ARRAY;
    }

    public Object getParent(Object element)
    {
    	if (element instanceof ITreeNode)
    	{
    		return ((ITreeNode) element).getParent();
    	}
        return null;
    }

    public boolean hasChildren(Object element)
    {
    	// A node counts as expandable only while its current child array is non-empty, so an empty
    	// group shows no expand arrow.
    	if (getChildren(element).length != 0)
        {
            return true;
        }
        
    	return false;
    }

    public Object[] getElements(Object inputElement)
    {
        // The viewer input is treated as a parent, so its children become the top-level rows.
        return getChildren(inputElement);
    }

    public void dispose()
    {
        // The nodes are disposed before the map is cleared, because clearing first would drop the
        // only references held here.
        Iterator<ITreeNode> it = ccalTreeNodeMap.values().iterator();
        
        while (it.hasNext())
        {
            it.next().dispose();
        }
        
        ccalTreeNodeMap.clear();
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
        if (viewer instanceof TreeViewer)
        {
            this.viewer = ((TreeViewer) viewer);
        }
        if (newInput instanceof RootNode)
        {
            this.rootNode = (RootNode)newInput;
        }
        // The map is cleared only when the input changes to a non-null one; setting the same input
        // again, or null, keeps it.
        if ((oldInput != newInput) && (newInput != null))
        {
            ccalTreeNodeMap.clear();
        }
    }

    public final void instrumentRemoved(ITCalInstrument instrument)
    {
    }

    public void instrumentAdded(ITCalInstrument instrument)
    {
    }
}
