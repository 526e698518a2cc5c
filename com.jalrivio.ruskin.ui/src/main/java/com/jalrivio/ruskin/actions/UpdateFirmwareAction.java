/*
 * Workbench action with id "updateFirmware" that opens the firmware update dialog on a temporary
 * child shell of the window's shell.
 */
package com.jalrivio.ruskin.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

public class UpdateFirmwareAction extends Action {
	private final IWorkbenchWindow window;
	
	public UpdateFirmwareAction(IWorkbenchWindow window) {
		super("Update logger firmware...");
		this.window = window;
		setId("updateFirmware");
	}
	public void run() {
		Shell shell = new Shell(
    			window.getShell());
    	try {
    		UpdateFirmwareDialog dialog = new UpdateFirmwareDialog(shell);
    		dialog.open();
    	} finally {
    		// This runs even when creating or opening the dialog throws, so the temporary shell is
    		// disposed on every path.
    		shell.dispose();
    	}
	};
}
