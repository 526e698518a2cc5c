/*
 * Asks for DBC SSH connection details in a UsernamePasswordDialog and hands them to a new
 * DbcSshProxy stored on the application manager, where the reboot, start and stop actions read it.
 * The four connection fields keep the last values used and pre-fill the dialog on each run.
 */
package com.jalrivio.ruskin.actions.dbc;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.dbc.DbcSshProxy;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * 
 * Action class - used to start a connection to DBC
 *
 */
public class DBCConnectAction extends Action {

    private Logger debuglogger = Log4JLogger.getClientLogger();
    private final IWorkbenchWindow window;

    private String user;
    private String host;
    private String password;
    private Integer port;

    /**
     * Constructor for this action
     * 
     * @param window
     */
    public DBCConnectAction(IWorkbenchWindow window, String host, String user, String password, Integer port) {
        this.window = window;
        this.user = user;
        this.host = host;
        this.password = password;
        this.port = port;
        // The menu text is built once from the constructor's host, so a host changed later in the
        // dialog does not show here.
        this.setText("Connect to DBC (" + this.host + ")");
        this.setId("DBC-200");
    }

    public void run() {
        connectDBC();
    }

    public void connectDBC() {

        UsernamePasswordDialog dialog = new UsernamePasswordDialog(window.getShell(), "Connect to DBC", user, password,
                host, port);
        dialog.open();

        // Only an OK result copies the dialog's values back; on cancel the fields keep their
        // earlier values.
        if (dialog.getReturnCode() == InputDialog.OK) {

            user = dialog.username;
            password = dialog.password;
            host = dialog.host;
            port = dialog.port;

            debuglogger.info("user " + user + " host " + host + " port = "
                    + port);
        }

        // Reached on OK and on cancel alike, so every run replaces the manager's proxy, using the
        // unchanged values after a cancel.
        debuglogger.info("Making SSH connection to logger");
        RuskinApplicationManager.getApplicationManager().setDbcsshproxy(new DbcSshProxy(user, host, port, password));
    }

}
