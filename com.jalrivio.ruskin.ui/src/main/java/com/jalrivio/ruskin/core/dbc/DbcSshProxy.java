package com.jalrivio.ruskin.core.dbc;

import com.jalrivio.ruskin.common.Log4JLogger;

import org.apache.log4j.Logger;

/**
 * SSH client proxy object to remotely turn-on/-off DBC
 *
 */
public class DbcSshProxy extends SshSession{

    private Logger debugLogger = Log4JLogger.getClientLogger();

    
    public DbcSshProxy(String username, String host, Integer port, String password){
        super(username, host, port, password);
    }

    public boolean isSshConnected(){
        return session.isConnected();
    }

    /**
     * Tells if DBC is running
     * @return dbc status, true- dbc is running
     */
    public boolean isDBCEnabled(){
        String out = execCmnd("pidof -s pvm");
        // no output at all means no matching process
        out = (out == null) ? "" : out.trim();
        debugLogger.info("exec response: " + out);                
        if(out.equalsIgnoreCase(""))
            return false;
        else    
            return true;
    }
    
    /**
     * Enables or disables DBC (starts- stops it)
     * @param isenabled new DBC status
     */
    public void setDBCEnabled(boolean isenabled){
        final String cmd;
        if(isenabled) {
            cmd = ". start_dbc.sh";
            debugLogger.info("Starting DBC...");
        }
        else{
            cmd = ". stop_dbc.sh";
            debugLogger.info("Stopping DBC...");
        }
        new Thread(){
            public void run() {
                execCmnd(cmd);
            }
        }.start();
    }

    /**
     * Reboot DBC
     */
    public void DBCReboot() { 
    	execCmnd("reboot");
    }

}
