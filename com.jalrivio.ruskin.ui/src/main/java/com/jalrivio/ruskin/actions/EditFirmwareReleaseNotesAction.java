package com.jalrivio.ruskin.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Menu action that opens the firmware release-notes editor in a new child shell of the workbench
 * window.
 */
public class EditFirmwareReleaseNotesAction extends Action{
    
    /**
     * The application window.
     */
    private final IWorkbenchWindow window;

    /**
     * Constructor.
     * @param window the application window.
     */
    public EditFirmwareReleaseNotesAction(IWorkbenchWindow window) {
        // The label is a fixed English string, not a Messages entry.
        super("Edit firmware release notes...");
        this.window = window;
    }

    /**
     * Builds and shows the dialog to edit the firmware release notes.
     */
    @Override
	public void run() {
    	Shell shell;
  	
        // Parenting the shell to the window keeps the dialog tied to it.
        shell = new Shell(window.getShell());
        try {
            new EditFirmwareReleaseNotesDialog(shell).open();
        } finally {
            shell.dispose();
        }
    }

}
