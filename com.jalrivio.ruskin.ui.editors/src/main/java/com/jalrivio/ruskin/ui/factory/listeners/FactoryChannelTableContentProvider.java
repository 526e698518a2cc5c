/*
 * Serves a JFace table as both its content provider and its label provider. Input given as an
 * Object[][] is handed back as the rows, each row is an Object[] whose cells become text by
 * column, and no column has an image.
 */
package com.jalrivio.ruskin.ui.factory.listeners;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class FactoryChannelTableContentProvider extends LabelProvider implements ITableLabelProvider, IStructuredContentProvider
{
	protected static Logger debugLogger = Logger.getLogger("ruskin.client");

	@Override
	public Image getColumnImage(final Object element, final int columnIndex)
	{
		return null;
	}

	@Override
	public String getColumnText(final Object element, final int columnIndex)
	{
		String RetText = "";

		if (element instanceof Object[])
		{
			final Object[] elements = (Object[]) element;

			// Columns 1, 3 and 4 and any null cell show a single space. Of the rest, column 0 and
			// columns above 4 hold Integers and column 2 a String; e.g. row {7, x, "A", y, z, 12}
			// shows "7", " ", "A", " ", " ", "12".
			if ((elements[columnIndex] == null) || (columnIndex == 1) || (columnIndex == 3) || (columnIndex == 4))
			{
				RetText = " ";
			}
			else
			{
				if ((columnIndex > 3) || (columnIndex == 0))
				{
					final Integer it = (Integer) elements[columnIndex];

					RetText = it.toString();
				}
				else
				{
					RetText = (String) elements[columnIndex];
				}

			}
		}

		return RetText;
	}

	@Override
	public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput)
	{
		;
	}

	@Override
	public Object[] getElements(final Object channelData)
	{
		// Any input that is not an Object[][] gives null.
		Object[] RetArray = null;

		if (channelData instanceof Object[][])
		{
			RetArray = (Object[]) channelData;
		}

		return RetArray;
	}
}
