package com.jalrivio.ruskin.navigator.model;

import com.jalrivio.ruskin.ui.views.l10n.Messages;
import com.jalrivio.ruskin.views.Activator;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

/**
 * 
 * The MLM group tree node class in tree structure.
 *
 */
public class MLMGroupNode extends AbstractGroupNode {
	public static String MLM = Messages.MLMGroupNode_label;
	public static String MLM_TOOLTIP = Messages.MLMGroupNode_tooltip;

	/**
	 * Create an MLM group tree node instance.
	 * @param viewer the tree viewer to which this object belongs.
	 */
	public MLMGroupNode(StructuredViewer viewer) {
		// The label is the localised MLM message.
		super(MLM,viewer);
	}


	@Override
	public String getToolTip(int columnIndex) {
		// The same tooltip is used in every column.
		return MLM_TOOLTIP;
	}

	@Override
	public Object getAdapter(Class adapter) {
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	@Override
	public Image getColumnImage(int columnIndex) {
		// Only the first column has an icon.
		if (columnIndex == 0) {
			return Activator.getDefault().getImageRegistry()
					.get("icons/navigator/mlm.png");
		} else {
			return null;
		}
	}

}
