/*
 * Prompts for a TCP/IP instrument address, pre-filled with the last host saved in the data
 * plug-in's preference store, and registers it as a logger through RBRManager.addTCPIPLogger. The
 * input is either host or host:port, and only a successful parse saves the host and adds the
 * logger.
 */
package com.jalrivio.ruskin.actions.logger;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.server.common.RBRManager;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Action used to connect a new instrument to the ClientLoggerModel.
 *
 */
public class ConnectTCPIPInstrumentAction extends Action {
    private Logger debuglogger = Log4JLogger.getClientLogger();
    private IPreferenceStore store = Activator.getDefault().getPreferenceStore();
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
    public ConnectTCPIPInstrumentAction(IWorkbenchWindow window, String label, String viewId) {
        super(label);
        this.window = window;
        this.viewId = viewId;
        setId("com.jalrivio.ruskin.command.connectInstrument");
        setActionDefinitionId("com.jalrivio.ruskin.command.connectInstrument");
        setImageDescriptor(com.jalrivio.ruskin.ui.Activator.getImageDescriptor("/icons/instrument_add_icon.gif"));
    }

    public void run() {
        // Enter a last known good as the default.
        String lastKnownGood = store.getString("LAST_TCPIP_INSTRUMENT_IP");
        // A missing preference reads back as an empty string, so the first run falls back to the
        // default written below and saves it.
        if (lastKnownGood.equals("")) {
            lastKnownGood = "127.0.0.1";
            store.setValue("LAST_TCPIP_INSTRUMENT_IP", lastKnownGood);
        }

        inputDialog = new InputDialog(window.getShell(), "Connect to instrument",
                "Please specify instrument ip to connect to", lastKnownGood, null);
        inputDialog.open();
        if (inputDialog.getReturnCode() == Window.OK) {
            //127.0.0.1:5555
            String result = inputDialog.getValue();

            // The split is at the first colon: "box:4000" gives host "box" and port 4000.
            if (result.contains(":")) {
                host = result.substring(0, result.indexOf(":"));
                try {
                    port = Integer.parseInt(result.substring(result.indexOf(":") + 1));
                } catch (NumberFormatException e) {
                    // A bad port such as "box:x" returns here after host has already been
                    // overwritten, so neither the preference nor the logger list changes.
                    debuglogger.error("Invalid port in " + result, e);
                    return;
                }
            }
            else {
                host = result;
                // Without a colon the whole text is the host and port 23 is used, so "box" is
                // added as box on port 23.
                port = 23;
            }

            debuglogger
                    .info(" host = " + host + " port = " + Integer.toString(port));
            // Only the host is remembered; a port typed this time is not offered on the next run.
            store.setValue("LAST_TCPIP_INSTRUMENT_IP", host);

            RBRManager.getInstance().addTCPIPLogger(host, port);
        }

    }
}
