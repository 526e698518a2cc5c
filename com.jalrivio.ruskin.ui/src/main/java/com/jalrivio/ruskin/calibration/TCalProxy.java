/*
 * Forwards TCal getters and setters as XML-RPC calls named "TCal.<name>" to the service at
 * host:port. The constructor sets up one XmlRpcClient, and each public method then goes through
 * clientSyncExec. That method calls the client synchronously, turns unreachable-service and server
 * faults into RBRErrorException, and returns null for replies the client cannot read. Getters that
 * return arrays or a time repeat the call until the reply is not null, then convert the Object[]
 * reply into typed values. Setters send their argument and drop the Integer reply.
 */
package com.jalrivio.ruskin.calibration;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.TimingOutCallback;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.joda.time.DateTime;

public class TCalProxy {

	private Logger debugLogger = Log4JLogger.getClientLogger();
	XmlRpcClient client;
	TimingOutCallback timingoutcallback;
	
	static final int FAILURE_THRESHOLD = 3;
	static final int RPC_TIMEOUT = 5000;
	/**
	 * One shared zero-length argument array, used by every call that takes no parameters.
	 */
	static final Object[] empty = new Object[0];
	
	public TCalProxy(String host, Integer port ) throws MalformedURLException {
		
		XmlRpcClientConfigImpl config = null;
	    try {
			// The two one-second sleeps make every new proxy block its caller for about two
			// seconds.
			Thread.sleep(1000);
			
				
		    config = new XmlRpcClientConfigImpl();
		
			Thread.sleep(1000);
			
		 	
		} catch (InterruptedException e) {
			
			e.printStackTrace();
			
		}
		
	    
		try {
			config.setServerURL(new URL("http://"+ host+":"+port));
			// The value is in milliseconds. This limit, not RPC_TIMEOUT, bounds how long each
			// synchronous call waits for a reply.
			config.setReplyTimeout(8000);

			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		}
		// The client holds this config, and every later call reuses this one client.
		client = new XmlRpcClient();
		client.setConfig(config);
		
		return;
		
	}
	
	/**
	 * Single-value getters return clientSyncExec's reply cast to the declared type. An unreadable
	 * reply comes back as null, and a reply of another type throws ClassCastException.
	 */
	public String getBathName()  throws RBRFatalException, RBRWarningException, RBRErrorException {
		return (String) clientSyncExec("TCal.getBathName", empty, RPC_TIMEOUT);

	}


	public String getSprtName()   throws RBRFatalException, RBRWarningException, RBRErrorException {
		return (String) clientSyncExec("TCal.getSprtName", empty, RPC_TIMEOUT);

	}


	public String getServiceName() throws  RBRFatalException, RBRWarningException, RBRErrorException {
		return (String) clientSyncExec("TCal.getServiceName", empty, RPC_TIMEOUT);

	}

	public String getHost() throws  RBRFatalException, RBRWarningException, RBRErrorException {
		return (String) clientSyncExec("TCal.getHost", empty, RPC_TIMEOUT);

	}


	public Integer getSprtPort() throws   RBRFatalException, RBRWarningException, RBRErrorException {
		return (Integer) clientSyncExec("TCal.getSprtPort", empty, RPC_TIMEOUT);

	}


	public String getComPort() throws   RBRFatalException, RBRWarningException, RBRErrorException {
		return (String) clientSyncExec("TCal.getComPort", empty, RPC_TIMEOUT);
	}

	public Integer getPort() throws   RBRFatalException, RBRWarningException, RBRErrorException {
		return (Integer) clientSyncExec("TCal.getPort", empty, RPC_TIMEOUT);

	}
	public Double getSetPoint() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return (Double) clientSyncExec("TCal.getSetPoint", empty, RPC_TIMEOUT);
	}


	public Integer getDutyCycle()   throws RBRFatalException, RBRWarningException, RBRErrorException {
		return (Integer) clientSyncExec("TCal.getDutyCycle", empty, RPC_TIMEOUT);

	}

	public Double[] getTemperatures() throws RBRFatalException, RBRWarningException, RBRErrorException {
		Object[] temperatures = null;
		// A failed call throws from clientSyncExec; this loop repeats only while the reply is
		// null.
		while(temperatures==null) {
			temperatures = (Object[]) clientSyncExec("TCal.getTemperatures", empty, RPC_TIMEOUT);
		}
		// Only the first two elements are read, and each must be a Double. A reply shorter than
		// two elements throws ArrayIndexOutOfBoundsException.
		return new Double[] { (Double) temperatures[0], (Double) temperatures[1] };

	}	

	public Integer getAutoSamplingRate() throws RBRFatalException, RBRWarningException, RBRErrorException {
		
		return (Integer) clientSyncExec("TCal.getAutoSamplingRate", empty, RPC_TIMEOUT);

	}

	public Boolean isHeaterHigh()  throws RBRFatalException, RBRWarningException, RBRErrorException  {
		return (Boolean) clientSyncExec("TCal.isHeaterHigh", empty, RPC_TIMEOUT);

	}	

	/**
	 * Setters send their argument as the only parameter and cast the reply to Integer without
	 * using it. A null reply passes the cast.
	 */
	public void setSetPoint(Double setpoint) throws RBRFatalException, RBRWarningException, RBRErrorException {
		
		Integer i = (Integer) clientSyncExec("TCal.setSetPoint", new Object[] { setpoint }, RPC_TIMEOUT);
		

	}
	
	public void setAutoSamplingRate(Integer r) throws RBRFatalException, RBRWarningException, RBRErrorException {
		Integer i = (Integer) clientSyncExec("TCal.setAutoSamplingRate", new Object[] { r }, RPC_TIMEOUT);
	}



	
	Object clientAsyncExec(String method, Object[] params, Integer timeout) throws RBRFatalException, RBRWarningException, RBRErrorException {
		Object response = null;
		timingoutcallback = new TimingOutCallback((timeout).intValue());
		
		
		try {
			client.executeAsync(method, params, timingoutcallback);
		} catch (XmlRpcException e) {
			throw new RBRErrorException(method + ": " + e.getMessage());
		}
		
		try {
			response = timingoutcallback.waitForResponse();
		} catch (InterruptedException e) {
			debugLogger.warn("Interrupted!");
		} catch (TimingOutCallback.TimeoutException e) {
			
			debugLogger.warn("Call timed out ("+ method + ")");
			
			// A timeout is reported as such; other failures are reported below.
			throw new RBRErrorException("Timed out (" + method + ")");
		} catch (Throwable e) {
			e.printStackTrace();
			throw new RBRErrorException(method + ": " + e.getMessage());
		}
		
		return response;
		
	}

	/**
	 * A service that can't be reached (gone) or a remote fault fails the call. A reply this client
	 * cannot read, such as the service's extension nil for a value it does not have yet, gives
	 * null, which the looping getters ask again for.
	 */
	Object clientSyncExec(String method, Object[] params, Integer timeout) throws RBRFatalException, RBRWarningException, RBRErrorException {
		Object response = null;
		
		try {		
			
			// This blocks until the service replies or the config's 8000 ms reply timeout ends.
			response = client.execute(method, params);
			
		} catch (XmlRpcException e) {
			// The exception is rethrown when it is not a client-side exception, as with a server
			// fault, or when its cause is an IOException. Any other client-side exception is
			// dropped and null is returned. Only the message survives, e.g. "TCal.getPort:
			// <message>"; the original exception is not attached.
			if (!(e instanceof XmlRpcClientException) || e.getCause() instanceof java.io.IOException)
				throw new RBRErrorException(method + ": " + e.getMessage());
		}
		
		return response;
		
		
	}

	
	
	public Boolean getStarted() throws RBRFatalException, RBRWarningException, RBRErrorException {

		return(Boolean) clientSyncExec("TCal.getStarted", empty, RPC_TIMEOUT);

	}


	public Integer  getNumberOfSetPointsEnabled() throws RBRFatalException, RBRWarningException, RBRErrorException {
		
		return (Integer) clientSyncExec("TCal.getNumberOfSetPointsEnabled", empty, RPC_TIMEOUT);

	}

	public DateTime getSampledTime() throws RBRFatalException, RBRWarningException, RBRErrorException {
		Object[]  c_time=null;
		while(c_time==null){
			
			c_time =  (Object[]) clientSyncExec("TCal.getSampledTime", empty, RPC_TIMEOUT);
			
		}
		
		
		// Only the first element is used. Joda's DateTime(Object) converts it, so it must be a
		// type Joda accepts, such as a java.util.Date. An empty reply throws
		// ArrayIndexOutOfBoundsException.
		return new DateTime(c_time[0]);

	}
	
	public Double[] getallSetpoints() throws RBRFatalException, RBRWarningException, RBRErrorException{
		Object[] setpoints = null;
		Double[] outArray = null;
		while(setpoints==null) {
			setpoints = (Object[]) clientSyncExec("TCal.getallSetpoints", empty, RPC_TIMEOUT);
		}
		// The result is as long as the reply, so an empty reply gives an empty array. Every
		// element must be a Double.
		outArray = new Double[setpoints.length];
		for(int i=0; i<setpoints.length; i++) {
			outArray[i]=(Double)setpoints[i];
		}
		
		
		
		return outArray;
		
	}

	public Long[] getTimeOuts() throws RBRFatalException, RBRWarningException, RBRErrorException {
		Object[] timeouts=null;
		
		while(timeouts==null) {
			timeouts=(Object[]) clientSyncExec("TCal.getTimeOuts", empty, RPC_TIMEOUT);
		}
		
		Long[] longs = new Long[timeouts.length];

		for(int i=0; i<longs.length; i++) {
			// Timeouts travel as decimal strings, matching setTimeOuts: {"600", "1200"} gives
			// {600L, 1200L}. A non-numeric string throws NumberFormatException.
			longs[i]= Long.parseLong((String) timeouts[i]);
		}
		
		return longs;
		
		
	}


	public Long getCurrentTimeOut() throws RBRFatalException, RBRWarningException, RBRErrorException {
		
		// A null reply gives null here, and Long.parseLong then throws NumberFormatException
		// instead of returning null.
		return Long.parseLong((String) clientSyncExec("TCal.getCurrentTimeOut", empty, RPC_TIMEOUT));

	}
	

	public Integer getIteration() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return (Integer) clientSyncExec("TCal.getIteration", empty, RPC_TIMEOUT);

	}
	
	public Long getTimeRemaining() throws RBRFatalException, RBRWarningException, RBRErrorException {
		Long localLong = null;
		Integer remainingTime = (Integer) clientSyncExec("TCal.getTimeRemaining", empty, RPC_TIMEOUT);
		// The null check comes first so that a null reply returns null instead of throwing
		// NullPointerException in longValue().
		if(remainingTime == null) {
			return localLong;
		}
		else {
			return remainingTime.longValue();
		}

	}
	
	public void setIteration(Integer i) throws RBRFatalException, RBRWarningException, RBRErrorException {
		Integer control=(Integer)clientSyncExec("TCal.setIteration", new Object[] { i }, RPC_TIMEOUT);
	}
	
	public void setTimeOuts(Long[] longs) throws RBRFatalException, RBRWarningException, RBRErrorException {
		Object[] timeouts = new Object[longs.length];
		for(int i=0; i<longs.length; i++) {
			// A null element throws NullPointerException here, before anything is sent.
			timeouts[i] = longs[i].toString();
		}
		// The array is wrapped so the service gets one array argument, not one argument per
		// timeout.
		Integer control = (Integer) clientSyncExec("TCal.setTimeOuts", new Object[] {timeouts}, RPC_TIMEOUT);
		
		
	}
	public void setNumberOfSetPoints(Integer i) throws RBRFatalException, RBRWarningException, RBRErrorException {
		Integer control =(Integer)clientSyncExec("TCal.setNumberOfSetPoints", new Object[] { i }, RPC_TIMEOUT);
	}
	
	public void setCachedSetPoints(Double[] setpoints) throws RBRFatalException, RBRWarningException, RBRErrorException{
		Object[] outArray = new Object[setpoints.length];
		for(int i=0; i<setpoints.length; i++) {
			outArray[i]=(Object)setpoints[i];
		}
		
		// This is wrapped for the same reason as in setTimeOuts: the whole list goes as a single
		// argument.
		Integer control=(Integer)clientSyncExec("TCal.setCachedSetPoints", new Object[]{outArray}, RPC_TIMEOUT);
		
		
	}

	public void setStarted(Boolean status) throws RBRFatalException, RBRWarningException, RBRErrorException {
		Integer control = (Integer)clientSyncExec("TCal.setStarted", new Object[] {status}, RPC_TIMEOUT);
	}

	public void setBathName(String name) throws RBRFatalException, RBRWarningException, RBRErrorException {
		Integer control = (Integer)clientSyncExec("TCal.setBathName", new Object[]{name}, RPC_TIMEOUT);
	}
	
	public void setSprtName(String name) throws RBRFatalException, RBRWarningException, RBRErrorException {
		Integer control = (Integer)clientSyncExec("TCal.setSprtName", new Object[]{name}, RPC_TIMEOUT);
	}

	public Boolean isLooping() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return (Boolean) clientSyncExec("TCal.isLooping", empty, RPC_TIMEOUT);
	}	 

	public void setIsLooping(Boolean autoLoop) throws RBRFatalException, RBRWarningException, RBRErrorException {
		Integer control = (Integer) clientSyncExec("TCal.setIsLooping", new Object[]{autoLoop}, RPC_TIMEOUT);
	}
	
	public void setRestTemp(Double restTemp) throws RBRFatalException, RBRWarningException, RBRErrorException {
		// The value is sent as a string, e.g. 20.5 becomes "20.5". A null argument throws
		// NullPointerException.
		Integer control = (Integer) clientSyncExec("TCal.setRestTemp", new Object[]{restTemp.toString()}, RPC_TIMEOUT);
	}
	
	public Double getRestTemp() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Parses the string form that setRestTemp sends. A null reply throws NullPointerException,
		// and a non-numeric one throws NumberFormatException.
		return Double.parseDouble((String) clientSyncExec("TCal.getRestTemp", empty, RPC_TIMEOUT));
	}	

	public Boolean[] getAllBathParameters() throws RBRFatalException, RBRWarningException, RBRErrorException {
		Object[] paramsObject = null;
		while (paramsObject==null) {
			paramsObject = (Object[])clientSyncExec("TCal.getAllBathParameters",empty, RPC_TIMEOUT);
		}
		// Each element is cast to Boolean, in the order the service sends them. The reply's length
		// sets the result's length.
		Boolean[] params = new Boolean[paramsObject.length];
		for(int i=0; i<paramsObject.length; i++) {
			params[i] = (Boolean)paramsObject[i];
		}
		return params;
	}
}
