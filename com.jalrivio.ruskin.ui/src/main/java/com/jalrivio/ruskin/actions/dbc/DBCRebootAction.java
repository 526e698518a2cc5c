/*
 * Menu action that asks the DBC SSH proxy held by the application manager to reboot, or logs a
 * warning when no proxy has been stored.
 */
package com.jalrivio.ruskin.actions.dbc;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;

/**
 * 
 * Action class - used to trigger a DBC reboot
 *
 */
public class DBCRebootAction extends Action {

    private Logger debuglogger = Log4JLogger.getClientLogger();

    /**
     * Constructor for this action
     */
    public DBCRebootAction() {
        this.setText("Reboot DBC");
        this.setId("dbcReboot");
    }

    public void run() {
        rebootDBC();
    }

    public void rebootDBC() {

        // The proxy is stored by DBCConnectAction; without this check the reboot call on a null
        // proxy would throw a NullPointerException.
        if (RuskinApplicationManager.getApplicationManager().getDbcsshproxy() != null) {
            debuglogger.warn("rebooting DBC");

            RuskinApplicationManager.getApplicationManager().getDbcsshproxy().DBCReboot();
        }
        else {
            debuglogger.warn("DBC proxy is null - cannot reboot");
        }

    }

}
