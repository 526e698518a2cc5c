/*
 * Group node for the local-instruments branch of the navigator tree. It carries the localized
 * label, an icon in the first column only, and the same tooltip for every column, and it resolves
 * adapters only through the platform adapter manager.
 */
package com.jalrivio.ruskin.navigator.model;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.navigator.model.interfaces.IDatasetTreeNode;
import com.jalrivio.ruskin.ui.l10n.Messages;
import com.jalrivio.ruskin.views.Activator;

import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

/**
 * 
 * The local group tree node class in tree structure.
 *
 */
public class LocalInstrumentGroupNode extends AbstractGroupNode {

	public static String LOCAL_INSTRUMENTS_TOOL_TIP = Messages.LocalInstrumentGroupNode_LOCAL_INSTRUMENTS_TOOL_TIP;

	public static String LOCAL_INSTRUMENTS = Messages.LocalInstrumentGroupNode_LOCAL_INSTRUMENTS;

	private Map<IDataset, IDatasetTreeNode> nodes;

	/**
	 * Create a local group tree node instance.
	 * @param viewer the tree viewer to which this object belongs.
	 */
	public LocalInstrumentGroupNode(StructuredViewer viewer) {
		// The localized label is passed up as the node's shown value.
		super(LOCAL_INSTRUMENTS, viewer);
	}

	@Override
	public Image getColumnImage(int columnIndex) {
		// Only the first column shows the local-instrument icon; every other column gets null.
		if (columnIndex == 0) {
			return Activator.getDefault().getImageRegistry()
					.get("icons/navigator/localinstrument.png");
		} else {
			return null;
		}
	}

	@Override
	public Object getAdapter(Class adapter) {
		// Unlike instrument nodes, this group node never returns a wrapped object, so every
		// adapter comes from the platform's registered factories.
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	/**
	 * The column index is ignored.
	 */
	public String getToolTip(int columnIndex) {
		return LOCAL_INSTRUMENTS_TOOL_TIP;
	}

}
