package com.jalrivio.ruskin.navigator.model.interfaces;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.graphics.Image;

/**
 * A node of the navigator tree: its children, its parent, and what it shows in each column.
 */
public interface ITreeNode extends IAdaptable
{
	public ITreeNode[] getChildren();

	public String getColumnText(int columnIndex);

	public Image getColumnImage(int columnIndex);

	/**
	 * The tool tip shown when the pointer rests over the given column; null for none.
	 */
	public String getToolTip(int columnIndex);

	public ITreeNode getParent();

	public void setParent(ITreeNode parent);

	public void dispose();
}
