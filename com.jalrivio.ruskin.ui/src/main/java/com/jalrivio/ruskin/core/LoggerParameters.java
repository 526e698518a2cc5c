/*
 * Keeps named logger parameters, each read when created by calling a no-argument getter on the
 * proxy, found by reflection. A LoggerValue holds the value read from the proxy and a current
 * value that can be changed, reverted or accepted. getParameter returns the current value, or null
 * for an unknown name.
 */
package com.jalrivio.ruskin.core;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.LoggerProxy;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class LoggerParameters {
	// Logger
	private final Logger debugLogger = Log4JLogger.getClientLogger();
	
	private HashMap<String,LoggerValue> parameters = new HashMap<String,LoggerValue>();
	private LoggerProxy proxy;
	
	class LoggerValue{
		
		Method getProxyMethod(){
			return proxyMethod;
		}
		void setProxyMethod(String proxyMethodName){
			// Scans only methods declared on the proxy's own class; among overloads the last one
			// in the returned order is kept, and no match leaves the method null.
			Method[] processed = proxy.getClass().getDeclaredMethods();
			Method proxyMethod = null;
			for (Method m : processed){
				if (m.getName().equals(proxyMethodName)){
					proxyMethod = m;
				}
			}
			
			this.proxyMethod = proxyMethod;
		}
		
		void readFromProxy() throws Exception {
			// Invoked with no arguments, so the named method must take none; the result becomes
			// both the original and the current value.
			originalValue = proxyMethod.invoke(proxy);
			revertValue();
		}
		boolean isChanged(){
			return changed;
		}
		
		void setValue(Object value) {
			this.currentValue = value;
			changed = true;
		}
		public String getParameter() {
			return parameter;
		}
		public Object getValue() {
			return currentValue;
		}
		
		private final String parameter;
		private Object originalValue;
		private Object currentValue;
		private Date timeset; 
		private Date expires;
		private boolean changed;
		
		void revertValue(){
			currentValue = originalValue;
			changed = false;
		}
		
		void acceptValue(){
			originalValue = currentValue;
			changed = false;
		}
		private Method proxyMethod;
		
		/**
		 * The proxy is read before the name is stored, and a failure there propagates to
		 * initialiseParameter.
		 */
		LoggerValue(String parameter, String methodName) throws Exception{
			setProxyMethod(methodName);
			readFromProxy();
			this.parameter = parameter;
			timeset = new Date();
		}
		
	}
	
	LoggerParameters(LoggerProxy proxy) {
		this.proxy = proxy;
	}
	
	/**
	 * A failure is logged and the parameter is left out of the map, so getParameter later returns
	 * null for it.
	 */
	final void initialiseParameter(String name, String proxyMethod){
		try {
			LoggerValue lv = new LoggerValue(name,proxyMethod);
			parameters.put(name, lv);
		} catch (Exception e){
			e.printStackTrace();
			debugLogger.error(e.getMessage());
		}
		
	}
	
	public Object getParameter(String name){
		LoggerValue lv = parameters.get(name);
		if (lv==null){
			debugLogger.warn("No parameter found: "+name);
			return null;
		}
		return lv.getValue();
	}

}
