/*
 * Menu action that turns the DBC VM on by calling setDBCEnabled(true) on the application manager's
 * SSH proxy.
 */
package com.jalrivio.ruskin.actions.dbc;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;

/**
 * 
 * Action class - used to start the DBC VM
 *
 */
public class DBCStartAction extends Action {
    private Logger debuglogger = Log4JLogger.getClientLogger();

    /**
     * Constructor for this action
     */
    public DBCStartAction() {
        this.setText("Start DBC");
        this.setId("UserFeedbackAction");
    }

    public void run() {
        enableDBC();
    }

    public void enableDBC() {

        // The manager is asked for the proxy twice, and the first read guards the second; with no
        // proxy stored, the action only logs a warning.
        if (RuskinApplicationManager.getApplicationManager().getDbcsshproxy() != null) {
            debuglogger.info("Starting DBC VM");

            RuskinApplicationManager.getApplicationManager().getDbcsshproxy().setDBCEnabled(true);
        }
        else {
            debuglogger.warn("DBC proxy is null - unable to start");
        }

    }
}
