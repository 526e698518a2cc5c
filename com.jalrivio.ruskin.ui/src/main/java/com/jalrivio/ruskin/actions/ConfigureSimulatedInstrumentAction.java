/*
 * Menu action that opens the simulated-instrument dialog on a temporary child shell of the
 * workbench window's shell.
 */
package com.jalrivio.ruskin.actions;

import com.jalrivio.ruskin.ui.l10n.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

public class ConfigureSimulatedInstrumentAction extends Action{
    
    private static String SIMULATE_INSTRUMENT_MENU_ITEM = Messages.ConfigureSimulatedInstrumentAction_SIMULATE_INSTRUMENT_MENU_ITEM;

    private final IWorkbenchWindow window;

    public ConfigureSimulatedInstrumentAction(IWorkbenchWindow window) {
        super(SIMULATE_INSTRUMENT_MENU_ITEM);
        this.window = window;
    }

    @Override
    public void run() {
        Shell shell = new Shell(window.getShell());
        try {
            new SimulateAllInstrumentDialog(shell).open();
        } finally {
            // In finally so the temporary parent shell is released once open returns, even if
            // opening the dialog throws.
            shell.dispose();
        }
        
    }

}
