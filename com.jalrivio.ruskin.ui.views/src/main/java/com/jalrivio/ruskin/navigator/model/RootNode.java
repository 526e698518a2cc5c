/*
 * Input object of the navigator tree: the constructor creates the six group nodes once and makes
 * itself their parent, and getChildren hands them back in a fixed order. The typed getters return
 * those same instances, and each one is an IParent whose children can be added and removed.
 * Adapters come from the platform adapter manager.
 */
package com.jalrivio.ruskin.navigator.model;

import com.jalrivio.ruskin.navigator.model.interfaces.IGroupNode;
import com.jalrivio.ruskin.navigator.model.interfaces.IRootNode;
import com.jalrivio.ruskin.navigator.model.interfaces.ITreeNode;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * The input of the navigator tree. It builds one node per group; its children are those groups.
 */
public class RootNode extends AbstractTreeNode implements IRootNode
{
	private IGroupNode localInstrumentGroup;
	private IGroupNode remoteInstrumentGroup;
	private IGroupNode mlmGroup;
	private IGroupNode datasetGroup;
	private IGroupNode tcalGroup;
	private IGroupNode ccalGroup;

	public RootNode(TreeViewer viewer)
	{
		// The root wraps no object and has no parent.
		super(null, viewer);
		localInstrumentGroup = new LocalInstrumentGroupNode(viewer);
		remoteInstrumentGroup = new RemoteInstrumentGroupNode(viewer);
		mlmGroup = new MLMGroupNode(viewer);
		datasetGroup = new DatasetGroupNode(viewer);
		tcalGroup = new TCalGroupNode(viewer);
		ccalGroup = new CCalGroupNode(viewer);
		// Setting each group's parent to the root means that walking up from any group ends here;
		// getChildren runs inside this constructor, so all six fields must be assigned before this
		// loop.
		for (ITreeNode group : getChildren())
		{
			group.setParent(this);
		}
	}

	public ITreeNode[] getChildren()
	{
		// A new array is built on every call, always in this order.
		return new ITreeNode[] { localInstrumentGroup, remoteInstrumentGroup, mlmGroup, datasetGroup, tcalGroup, ccalGroup };
	}

	public IGroupNode getLocalInstrumentGroup()
	{
		return localInstrumentGroup;
	}

	public IGroupNode getRemoteInstrumentGroup()
	{
		return remoteInstrumentGroup;
	}

	public IGroupNode getMLMGroup()
	{
		return mlmGroup;
	}

	public IGroupNode getDatasetGroup()
	{
		return datasetGroup;
	}

	public IGroupNode getTCalGroup()
	{
		return tcalGroup;
	}

	public IGroupNode getCCalGroup()
	{
		return ccalGroup;
	}

	public String getToolTip(int columnIndex)
	{
		return null;
	}

	public Object getAdapter(Class adapter)
	{
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}
}
