package com.jalrivio.ruskin.actions.logger;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.ui.Activator;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Action used to connect a new instrument to the ClientLoggerModel.
 *
 */
public class ConnectInstrumentAction extends Action {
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
    public ConnectInstrumentAction(IWorkbenchWindow window, String label, String viewId) {
        super(label);
        this.window = window;
        this.viewId = viewId;
        setId("com.jalrivio.ruskin.command.connectInstrument");
        setActionDefinitionId("com.jalrivio.ruskin.command.connectInstrument");
        setImageDescriptor(com.jalrivio.ruskin.ui.Activator.getImageDescriptor("/icons/instrument_add_icon.gif"));
    }

    /**
     * Expects "host:port". Everything before the first colon is the host and everything after it
     * is the port. The dialog has no validator, so any text can reach the parsing below.
     */
    public void run() {
        inputDialog = new InputDialog(window.getShell(), "Connect to instrument",
                "Please specify instrument host:port to connect to", "192.168.2.99:5555", null);
        inputDialog.open();
        if (inputDialog.getReturnCode() == Window.OK) {
            //127.0.0.1:5555
            String result = inputDialog.getValue();
            // Text without a colon makes indexOf return -1; such input, or a non-numeric
            // port, is logged and ignored.
            int colon = result.indexOf(":");
            if (colon < 0) {
                debuglogger.warn("Invalid instrument address: " + result);
                return;
            }
            int parsedPort;
            try {
                parsedPort = Integer.parseInt(result.substring(colon + 1));
            } catch (NumberFormatException e) {
                debuglogger.warn("Invalid instrument port: " + result);
                return;
            }
            host = result.substring(0, colon);
            port = parsedPort;

            debuglogger
                    .info(" host = " + host + " port = " + Integer.toString(port));
        }
        String newInstrName = inputDialog.getValue();

    }
}
