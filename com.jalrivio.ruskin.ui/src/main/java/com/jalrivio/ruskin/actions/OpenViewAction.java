/*
 * Opens another instance of a given workbench view each time it runs, showing an error dialog if
 * the view cannot be created.
 */
package com.jalrivio.ruskin.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

public class OpenViewAction extends Action {
    private final IWorkbenchWindow window;

    private final String viewId;

    /**
     * Incremented on each run and used as the secondary id, so every call opens a separate view
     * instance ("0", "1", ...) rather than reactivating one.
     */
    private int instanceNum = 0;

    public OpenViewAction(IWorkbenchWindow window, String label, String viewId) {
        this.window = window;
        this.viewId = viewId;
        setText(label);
        setId("com.jalrivio.ruskin.command.open");
        setActionDefinitionId("com.jalrivio.ruskin.command.open");
    }

    public void run() {
        // Without a window, run does nothing.
        if (window != null) {
            try {
                window.getActivePage().showView(viewId, Integer.toString(instanceNum++), IWorkbenchPage.VIEW_ACTIVATE);
            } catch (PartInitException e) {
                MessageDialog.openError(window.getShell(), "Error", "Error opening view:" + e.getMessage());
            }
        }
    }
}
