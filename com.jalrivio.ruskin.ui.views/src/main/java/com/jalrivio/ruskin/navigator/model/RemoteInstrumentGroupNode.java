/*
 * Top-level navigator node that groups the instruments that are not local; it shows one icon in
 * the first column and the same localized tool tip in every column.
 */
package com.jalrivio.ruskin.navigator.model;

import com.jalrivio.ruskin.ui.l10n.Messages;
import com.jalrivio.ruskin.views.Activator;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

/**
 * The group of instruments that are not local.
 */
public class RemoteInstrumentGroupNode extends AbstractGroupNode {

	/**
	 * Public and not final, and read from Messages once when the class loads.
	 */
	public static String REMOTE_INSTRUMENTS_TOOL_TIP = Messages.RemoteInstrumentGroupNode_REMOTE_INSTRUMENTS_TOOL_TIP;

	public static String REMOTE_INSTRUMENTS = Messages.RemoteInstrumentGroupNode_REMOTE_INSTRUMENTS;

	public RemoteInstrumentGroupNode(StructuredViewer viewer) {
		super(REMOTE_INSTRUMENTS, viewer);
	}

	@Override
	public Image getColumnImage(int columnIndex) {
		if (columnIndex == 0) {
			// The image comes from the views plug-in's image registry, keyed by its path; every
			// other column has no image.
			return Activator.getDefault().getImageRegistry()
					.get("icons/navigator/remoteinstrument.png");
		}
		return null;
	}

	public Object getAdapter(Class adapter) {
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	public String getToolTip(int columnIndex) {
		return REMOTE_INSTRUMENTS_TOOL_TIP;
	}
}
