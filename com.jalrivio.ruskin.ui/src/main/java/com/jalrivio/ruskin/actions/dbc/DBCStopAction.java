/*
 * Menu action that powers the DBC VM down by calling setDBCEnabled(false) on the application
 * manager's SSH proxy, the counterpart of DBCStartAction.
 */
package com.jalrivio.ruskin.actions.dbc;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;

/**
 * 
 * Action class - used to stop the DBC VM (power down)
 *
 */
public class DBCStopAction extends Action {

    private Logger debuglogger = Log4JLogger.getClientLogger();

    /**
     * Constructor for this action
     */
    public DBCStopAction() {
        this.setText("Stop DBC");
        this.setId("abcdef");
    }

    public void run() {
        disableDBC();

    }

    public void disableDBC() {
        // A null proxy, as when DBCConnectAction has not stored one, is only logged and nothing
        // else happens.
        if (RuskinApplicationManager.getApplicationManager().getDbcsshproxy() != null) {
            debuglogger.info("Stopping DBC");

            RuskinApplicationManager.getApplicationManager().getDbcsshproxy().setDBCEnabled(false);
        }
        else {
            debuglogger.warn("DBC proxy is null");
        }
    }

    public class Action1 extends Action {
    }

}
