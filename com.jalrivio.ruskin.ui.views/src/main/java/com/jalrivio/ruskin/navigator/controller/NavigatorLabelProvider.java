/*
 * Supplies column text and images to a JFace viewer by asking each ITreeNode element for its own
 * column values, so each node class decides what its row shows.
 */
package com.jalrivio.ruskin.navigator.controller;

import com.jalrivio.ruskin.navigator.model.interfaces.ITreeNode;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class NavigatorLabelProvider extends LabelProvider implements
        ITableLabelProvider
{
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$

	public Image getColumnImage(Object element, int index)
	{
		if (element instanceof ITreeNode)
		{
			return ((ITreeNode) element).getColumnImage(index);
		}
		// Elements that are not tree nodes get no image here and empty text below.
		return null;
	}

	public String getColumnText(Object element, int index)
	{
		if (element instanceof ITreeNode)
		{
			return ((ITreeNode) element).getColumnText(index);
		}
		return EMPTY_STRING;
	}
}
