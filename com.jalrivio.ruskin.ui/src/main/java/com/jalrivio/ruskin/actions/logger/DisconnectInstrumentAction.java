/*
 * Prompts for an instrument address as host:port, splits it into the host and port fields and logs
 * the result; a new dialog is created on each run and kept in a field.
 */
package com.jalrivio.ruskin.actions.logger;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.ui.Activator;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Action used to disconnect a new instrument to the ClientLoggerModel.
 *
 */
public class DisconnectInstrumentAction extends Action {
    private Logger debuglogger = Log4JLogger.getClientLogger();
    private final IWorkbenchWindow window;
    private int instanceNum = 0;
    private final String viewId;
    private InputDialog inputDialog;
    private String host;
    private int port;

    /**
     * Standard Action Class constructor
     *
     * @param window
     *            - A reference to the parent window or null if none
     * @param label
     *            - Action label
     */
    public DisconnectInstrumentAction(IWorkbenchWindow window, String label, String viewId) {
        super(label);
        this.window = window;
        this.viewId = viewId;
        setId("com.jalrivio.ruskin.command.disconnectInstrument");
        setActionDefinitionId("com.jalrivio.ruskin.command.disconnectInstrument");
        setImageDescriptor(Activator.getImageDescriptor("/icons/instrument_remove_icon.gif"));
    }

    public void run() {
        inputDialog = new InputDialog(window.getShell(), "Disconnect from ClientLoggerModel",
                "Please specify instrument host:port to disconnect from", "203.0.113.10:5735", null);
        inputDialog.open();
        // Only an OK result is parsed; cancelling skips the parsing.
        if (inputDialog.getReturnCode() == Window.OK) {
            String result = inputDialog.getValue();
            // The split is at the first colon, so "box:5735" gives host "box" and port 5735; text
            // without a colon makes indexOf return -1 and substring throw a
            // StringIndexOutOfBoundsException.
            host = result.substring(0, result.indexOf(":"));
            // A port that is not a decimal integer makes parseInt throw a NumberFormatException
            // before anything is logged.
            port = Integer.parseInt(result.substring(result.indexOf(":") + 1));

            debuglogger
                    .info(" host = " + host + " port = " + Integer.toString(port));
        }
        String newInstrName = inputDialog.getValue();

    }
}
