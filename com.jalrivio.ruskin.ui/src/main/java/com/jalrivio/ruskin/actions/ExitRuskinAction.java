/*
 * Workbench action whose run calls shutdown on the RBRManager returned by getInstance, with no
 * dialog and no reported result.
 */
package com.jalrivio.ruskin.actions;

import com.jalrivio.ruskin.server.common.RBRManager;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;

public class ExitRuskinAction extends Action {
    private final IWorkbenchWindow window;

    public ExitRuskinAction(IWorkbenchWindow window) {
        this.window = window;
        setText("Stop Bonjour");
    }

    public void run() {
    	RBRManager.getInstance().shutdown();
    }
}
