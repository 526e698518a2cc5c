/*
 * Base for navigator group nodes that show a fixed label in the first column and hold a changeable
 * list of child nodes. Children are kept in the order they were added. getChildren returns a new
 * array copy on each call, so changing that array does not change the group. Plot view selection
 * notices are received but only logged.
 */
package com.jalrivio.ruskin.navigator.model;

import com.jalrivio.ruskin.charting.views.IPlotViewSelectionListener;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.navigator.model.interfaces.IGroupNode;
import com.jalrivio.ruskin.navigator.model.interfaces.ITreeNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.IViewPart;

public abstract class AbstractGroupNode extends AbstractTreeNode implements IGroupNode, IPlotViewSelectionListener
{
	protected final Logger debugLogger = Log4JLogger.getClientLogger();
	private List<ITreeNode> childNodes;
	private String label;
	private AbstractGroupNode instance;
	
	public AbstractGroupNode(String label, StructuredViewer viewer)
	{
		// A group wraps no original object; only the viewer is passed on.
		super(null, viewer);
		this.label = label;
		this.instance = this;
	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.navigator.model.interfaces.ITreeNode#getColumnText(int)
	 */
	public String getColumnText(int index)
	{
		if (index == 0)
		{
			return label;
		}
		return EMPTY_STRING;
	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.navigator.model.interfaces.ITreeNode#getChildren()
	 */
	public ITreeNode[] getChildren()
	{
		return getChildNodes().toArray(new ITreeNode[getChildNodes().size()]);
	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.navigator.model.interfaces.IParent#addChild(com.jalrivio.ruskin.navigator.model.interfaces.ITreeNode)
	 */
	public void addChild(ITreeNode node)
	{
		// There is no duplicate check: adding the same node twice lists it twice, and removeChild
		// then drops only the first occurrence.
		getChildNodes().add(node);
	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.navigator.model.interfaces.IParent#removeChild(com.jalrivio.ruskin.navigator.model.interfaces.ITreeNode)
	 */
	public void removeChild(ITreeNode node)
	{
		getChildNodes().remove(node);
	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.navigator.model.interfaces.IParent#removeAllChildren()
	 */
	public void removeAllChildren()
	{
		getChildNodes().clear();
	}
	
	private List<ITreeNode> getChildNodes()
	{
		// The list is created on first access, so a group that never gains children allocates
		// none.
		if (childNodes == null)
		{
			childNodes = new ArrayList<ITreeNode>();
		}

		return childNodes;
	}
	
	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.charting.views.IPlotViewSelectionListener#plotViewSelected(org.eclipse.ui.IViewPart)
	 */
	public void plotViewSelected(IViewPart view)
	{
		// The notice is logged at error level even though nothing is done with it.
		debugLogger.error("GOT A PLOT VIEW SELECTION MESSAGE BUT IGNORING IT HERE");
	}
}
