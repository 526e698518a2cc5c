/*
 * Supplies cell text for a three-column table of L2RuskinChannel rows: the channel key, its
 * calibration name with unit in parentheses, and its sensor model; no cell has an image, other
 * elements give empty text.
 */
package com.jalrivio.ruskin.L2.tables;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Implements a label provider for a table showing {@link L2RuskinChannel}
 * objects on the logger Info Page
 */
public class InfoPageTableContentProvider extends LabelProvider implements
		ITableLabelProvider {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getColumnText(Object element, int columnIndex) {

		if (!(element instanceof L2RuskinChannel)) {
			return "";
		}

		L2RuskinChannel channel = (L2RuskinChannel) element;

		if (columnIndex == 0) {
			// Keeps only the text before the first colon, so a key printed as C1:x shows C1; a key
			// with no colon is shown whole.
			return channel.getKey().toString().split(":")[0];
		}
		
		if (columnIndex == 1) {
			return channel.getType().getCalibrationName() + " ("
					+ channel.getType().getUnit() + ")";
		}
		
		if (columnIndex == 2) {
			return channel.getType().getSensorModel();
		}

		return "n/a";
	}

}
