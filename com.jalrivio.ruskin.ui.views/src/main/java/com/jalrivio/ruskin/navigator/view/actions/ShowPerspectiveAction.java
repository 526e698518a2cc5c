/*
 * Disabled action whose label is picked from Messages according to the workbench's default
 * perspective. It also implements IPerspectiveListener with empty callbacks, and run returns at
 * once.
 */
package com.jalrivio.ruskin.navigator.view.actions;

import com.jalrivio.ruskin.ui.views.l10n.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class ShowPerspectiveAction extends Action implements
		IPerspectiveListener {
	IPerspectiveDescriptor perspectives[] = null;

	// Gets all the perspectives and set the correct name for the instrument
	// perspective
	protected ShowPerspectiveAction() {
		setEnabled(false);

		perspectives = PlatformUI.getWorkbench().getPerspectiveRegistry()
				.getPerspectives();
		// get the default perspective
		String defaultPerspective = PlatformUI.getWorkbench()
				.getPerspectiveRegistry().getDefaultPerspective();
		// find the default perspective among all perspectives
		for (int perspIndex = 0; perspIndex < perspectives.length; perspIndex++) {
			if (perspectives[perspIndex].getId().equals(defaultPerspective)) {
				if (perspectives[perspIndex].getId().contains("Instrument"))
					setText(Messages.ShowPerspectiveAction_MS310_LABEL);
				else
					setText(Messages.ShowPerspectiveAction_INSTRUMENT_LABEL);
				break;
			}
		}

	}

	public void run() {
		return;
	}

	public void perspectiveActivated(IWorkbenchPage page,
			IPerspectiveDescriptor perspective) {
	}

	public void perspectiveChanged(IWorkbenchPage page,
			IPerspectiveDescriptor perspective, String changeId) {

	}

	/**
	 * Boolean overload that unboxes its argument and forwards it to Action.setEnabled(boolean).
	 */
	public void setEnabled(Boolean enabled) {

		super.setEnabled(enabled);
	}
}
