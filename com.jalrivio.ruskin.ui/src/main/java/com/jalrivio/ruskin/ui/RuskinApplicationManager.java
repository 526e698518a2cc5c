/*
 * Holds application-wide shared objects in a lazily created singleton: the server manager, an SSH
 * proxy and a fixed English locale. Creating the singleton also fetches the TCal listener
 * singleton when any calibration flag is on the command line.
 */
package com.jalrivio.ruskin.ui;

import com.jalrivio.ruskin.calibration.TCalListener;
import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.core.dbc.DbcSshProxy;
import com.jalrivio.ruskin.server.common.RBRManager;

import java.util.Locale;

public class RuskinApplicationManager {
	private static RuskinApplicationManager instance;
	
	private DbcSshProxy dbcsshproxy;
	
	public RBRManager getManager() {
		return manager;
	}
	public void setManager(RBRManager manager) {
		this.manager = manager;
	}
	public final Locale locale = Locale.ENGLISH;
	
	public RBRManager manager = null;
	
	private TCalListener tcalListener=null;
	public DbcSshProxy getDbcsshproxy() {
		return dbcsshproxy;
	}
	public void setDbcsshproxy(DbcSshProxy dbcsshproxy) {
		this.dbcsshproxy = dbcsshproxy;
	}
	private RuskinApplicationManager() {
		// Any one of the TCAL, TCALSERVER or TCALFACTORY flags is enough to fetch the listener.
		if((CommandLine.getSingleton().isSet(CommandLine.TCAL)||CommandLine.getSingleton().isSet(CommandLine.TCALSERVER)||CommandLine.getSingleton().isSet(CommandLine.TCALFACTORY))
				&&tcalListener==null){
			tcalListener = TCalListener.getSingleton();
		}
	}
	
	public static RuskinApplicationManager getApplicationManager() {
		// Created on the first request; later calls return the same instance.
		if (instance == null) {
			instance = new RuskinApplicationManager();
		}
		
		return instance;
	}
	
	public Locale getLocale() {
		return locale;
	}
	

}
