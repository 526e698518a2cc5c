/*
 * Keeps one shared set of the platform's launch arguments, read on the first getSingleton call,
 * and tells whether a given flag appears among them.
 */
package com.jalrivio.ruskin.common;

import org.eclipse.core.runtime.Platform;

public class CommandLine {
	
	private static CommandLine singleton = null;
	private String[] arguments;
	public static String HEADLESS = "-headless";
	public static String DEVELOPER = "-developer";
	public static String TCAL = "-tcal";
	public static String TCALSERVER = "-tcalserver";
	public static String TCALFACTORY = "-tcalfactory";
	public static String MASTERMODE = "-factory";
	public static String CCAL = "-ccal";

	public static CommandLine getSingleton() {
		if( singleton == null){
			String[] arguments =  Platform.getCommandLineArgs();
			singleton = new CommandLine();
			singleton.setCurrentCommandLine(arguments);
		}
		return singleton;
	}
    
	private CommandLine(){		
	}
	
	public void setCurrentCommandLine(String [] args){
		arguments = args;	
	}
	
	/**
	 * Each argument is lowercased before an exact compare, so s must be lowercase: launching with
	 * -HEADLESS matches HEADLESS, but isSet("-Headless") never matches.
	 */
	public Boolean isSet(String s){
		for(int i = 0; i < arguments.length; i++){
			if( arguments[i].toLowerCase() .equals( s))
				return true;
		}
		return false;
	}
}
