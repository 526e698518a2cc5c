/*
 * Default base for navigator tree nodes. It stores the wrapped domain object, the viewer, the
 * parent link and a disposed flag, and behaves as a leaf with no image and empty text in every
 * column. Subclasses override the column methods, and getText and getImage read column 0 through
 * them, so an override also changes the single label.
 */
package com.jalrivio.ruskin.navigator.model;

import com.jalrivio.ruskin.navigator.model.interfaces.ITreeNode;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

public abstract class AbstractTreeNode implements ITreeNode
{
    /**
     * A shared zero-length array is returned by leaves, so no array is allocated per call.
     */
    public static final ITreeNode[] EMPTY_TREE_NODE_ARRAY = new ITreeNode[0];
    public static final String EMPTY_STRING = ""; //$NON-NLS-1$
    private StructuredViewer viewer;
    private Object originalObject;
    private ITreeNode parent;
    private boolean isDisposed;
    
    public AbstractTreeNode()
    {
        this(null, null);
    }

    public AbstractTreeNode(Object originalObject)
    {
    	this(originalObject, null);
    }
    
    public AbstractTreeNode(Object originalObject, StructuredViewer viewer)
    {
        this.viewer = viewer;
        this.originalObject = originalObject;
        // The parent stays null until setParent is called; no constructor sets it.
        this.isDisposed = false;
    }

    public ITreeNode[] getChildren()
    {
        return EMPTY_TREE_NODE_ARRAY;
    }
    
    public Image getColumnImage(int columnIndex)
    {
        return null;
    }
    
    public String getColumnText(int columnIndex)
    {
    	return EMPTY_STRING;
    }

    public StructuredViewer getViewer()
    {
        return viewer;
    }

    public void setViewer(StructuredViewer viewer)
    {
        this.viewer = viewer;
    }

    public Object getOriginalObject()
    {
        return originalObject;
    }

    public Image getImage()
    {
        return getColumnImage(0);
    }

    public String getText()
    {
        return getColumnText(0);
    }
    
	public void dispose()
	{
		// This only sets the flag; nothing is released here.
		isDisposed = true;
	}

	public boolean isDisposed()
	{
		return isDisposed;
	}

	public ITreeNode getParent()
	{
		return parent;
	}

	public void setParent(ITreeNode parent)
	{
		this.parent = parent;
	}
}
