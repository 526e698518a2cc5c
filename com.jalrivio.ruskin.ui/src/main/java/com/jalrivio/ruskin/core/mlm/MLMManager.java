/*
 * Holds one eagerly created MLMManager whose single MLMRegistry is shared by every getRegistry
 * caller.
 */
package com.jalrivio.ruskin.core.mlm;

public class MLMManager {
	private static final MLMManager singleton = new MLMManager();
	private final IMLMRegistry registry = new MLMRegistry();

	public static MLMManager getSingleton(){
		return singleton;
	}
	
	public IMLMRegistry getRegistry(){
		return registry;
	}
}
