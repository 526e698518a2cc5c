package com.jalrivio.ruskin.core;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.ui.Activator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.TimingOutCallback;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.eclipse.core.runtime.ListenerList;
import org.joda.time.LocalDateTime;

/**
 * 
 * This class is the main proxy class for the different connections and models supported by Ruskin. 
 * 
 * The base class sets up an xmlrpc client. The different methods for calling a server method and
 * returning a result are:
 * - clientSyncExec
 * - clientAsyncExec
 * 
 */
public abstract class AbstractProxy
{
	/**
	 * Shared zero-length parameter array for methods that take no arguments.
	 */
	protected static final Object[] empty = new Object[0];
	
	// Three attempts per call by default
	final static int FAILURE_THRESHOLD = 3;
	protected static final int RPC_TIMEOUT = 13000;
	public Boolean isShuttingDown = false;

	protected Logger debugLogger = Log4JLogger.getClientLogger();

	// The XMLRPC client and callback objects
	XmlRpcClient client;

	// An event-listener list that can be queried by instrument objects
	protected ListenerList listenerList = new ListenerList();
	
	// Time reference for the last good RPC exchange
	private LocalDateTime lastcommunication = new LocalDateTime();
	
	// Connection status
	protected Boolean isconnected = true;
	
	// Per-proxy lock for asynchronous calls
	private final Object asyncLock = new Object();
	
	TimingOutCallback timingoutcallback;
	
	// The host and port need to be passed to the client in the constructor
	public AbstractProxy(String host, int port) throws MalformedURLException
	{
		debugLogger.fatal("create instrument proxy to host = "+host+" port = "+port);
		
		// The preference is in seconds and is scaled to milliseconds for both limits, e.g. 13
		// gives 13000 ms.
		int timeout = Activator.getDefault().getPreferenceStore().getInt("XMLRPC_TIMEOUT_KEY");
		debugLogger.trace("xmlrpc timeout = "+timeout);

		// Sets the client communication parameters using XmlRpcClientConfigImpl class
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try
		{
			// The URL has no path, so requests go to the server root.
			config.setServerURL(new URL("http://"+host+":"+port));
			config.setReplyTimeout(timeout*1000);
			config.setConnectionTimeout(timeout*1000);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			// Rethrown after printing, so a bad host or port stops construction and no client is
			// created.
			throw(e);
		}
		
		config.setBasicUserName("user");
		config.setBasicPassword("password");
		// Create the setup client
		client = new XmlRpcClient();
		client.setConfig(config);
	}
		
	/**
	 * Synchronous (blocking) method invocation.  This method makes the call to the server side of XMLRPC.  It
	 * also handles re-try and exception handling.  Default re-try count is two.  The connection can 
	 * be broken afterwards (depending on the exception thrown).
	 *  
	 * Since XMLRPC method parameters and return values are transparently serialized deserialized in this code, 
	 * the type of params/return value is Object, so the user must know what type of values they are dealing 
	 * with and convert them appropriately
	 * @param methodname
	 * @param params
	 * @return
	 * @throws RBRFatalException -- when the failure is reported as fatal or the connection was refused
	 * @throws RBRErrorException -- when the failure is reported as an error
	 * @throws RBRWarningException -- when not connected, on a reported warning or any unknown failure
	 */
	// TODO: make this a little cleaner to read
	// TODO: discard connection after a bad failure and re-connect automatically
	protected Object clientSyncExec(String methodname, Object[] params) throws RBRFatalException, RBRErrorException, RBRWarningException
	{
		// Initialise the return value
		Object rpcresult = null;
		
		// In this class only a FATAL reply clears isconnected; after that every call fails at once
		// without contacting the server.
		if (isconnected)
		{
			int failureCount = 0;
			// Up to FAILURE_THRESHOLD (3) attempts. The third failure goes to
			// throwInstrumentException, which always throws, so the loop otherwise ends only by
			// returning or by shutdown. On shutdown the message matches no rule there and surfaces
			// as RBRWarningException "UNKNOWN ERROR: Shutting down instrument".
			while ((!isShuttingDown) && (failureCount < FAILURE_THRESHOLD))
			{
				try
				{
					rpcresult = client.execute(methodname,params);
					// The rpc call went through, call was reported successful
					isconnected = true;
					// A null result still counts as success.
					if(rpcresult == null)
						debugLogger.warn("returning null - probably not what you wanted");
					// Only a successful call refreshes the time reported by getLastGoodRPC.
					lastcommunication =  new LocalDateTime();
					return(rpcresult);
				}
				catch (XmlRpcException e)
				{
					debugLogger.fatal("Tried to execute:  "+methodname);
					++failureCount;
					if (failureCount >= FAILURE_THRESHOLD)
					{
						// The call failed, re-try count exceeded 
						throwInstrumentException(e.getMessage());
					}
					debugLogger.warn("Failed:  "+e.getMessage());
				}
			}
			// Outer loop loops until success, isShuttingDown has been set, or the failure threshold is reached.
			// So this Exception is only thrown when isShuttingDown == true
			if (isShuttingDown)
				throwInstrumentException("Shutting down instrument");
			return(rpcresult);
		}
		else
		{
			debugLogger.warn("Logger is not connected");
			throw new RBRWarningException("The connection to the logger has been lost");
		}

	}

	/**
	 * Asynchronous method invocation with timeout.  This method makes the call to the server side of XMLRPC.  It
	 * also handles re-try, time-out and exception handling.  Default re-try count is two.  The connection can 
	 * be broken afterwards (depending on the exception thrown).
	 *  
	 * @param methodname
	 * @param params
	 * @param timeout - in milliseconds
	 * @return
	 * @throws RBRFatalException -- when the failure is reported as fatal or the connection was refused
	 * @throws RBRWarningException -- when not connected, on a reported warning or any unknown failure
	 * @throws RBRErrorException -- when the call timed out or the failure is reported as an error
	 */
	protected Object clientAsyncExec(String methodname, Object[] params, Integer timeout) throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		synchronized(asyncLock)
		{
			// Initialise the return value
			Object rpcresult = null;
			
			if (isconnected)
			{
				int failureCount = 0;
				while ((!isShuttingDown) && (failureCount < FAILURE_THRESHOLD))
				{
					// A fresh callback per attempt; timeout is in milliseconds.
					timingoutcallback = new TimingOutCallback(timeout);
					try
					{
						// The call is non-blocking
						client.executeAsync(methodname,params,timingoutcallback);
					}
					catch (XmlRpcException e)
					{
						debugLogger.fatal("Tried to execute:  "+methodname);
						++failureCount;
						if (failureCount >= FAILURE_THRESHOLD)
						{
							// The asynchronous call itself failed, the low-level communication 
							// behind the xmlrpc client failed, re-try count exceeded.  
							throwInstrumentException(e.getMessage());
						}
						else
						{
							debugLogger.warn("Failed:  "+e.getMessage());
							// Nothing was sent, so skip the wait and try again.
							continue;
						}
					}
					try
					{
						// The event listener is not used here since this is a blocking call
						rpcresult = timingoutcallback.waitForResponse();
						// The rpc call went through, call was reported successful
						isconnected = true;
						// Any method whose name contains "gettimetillsleep", in any case, leaves
						// the last-communication time unchanged, so polling it does not count as
						// activity.
						if(!methodname.toLowerCase().contains("gettimetillsleep"))
							lastcommunication = new LocalDateTime();
						// The shutdown check after the loop still applies, so a result obtained
						// while shutdown is set becomes an exception.
						break;
					}
					catch (java.lang.InterruptedException e)
					{
						debugLogger.warn("Interrupted!");
						// Not retried; the interrupt status is kept and the caller gets an error.
						Thread.currentThread().interrupt();
						throw new RBRErrorException("Interrupted ("+methodname+")");
					}
					catch (TimingOutCallback.TimeoutException e)
					{
						debugLogger.error("Call timed out ("+methodname+")");
						// A timeout is not retried and does not touch failureCount.
						throw new RBRErrorException("Timed out ("+methodname+")");
					}
					catch (Throwable e)
					{
						// failure reported by the xmlrpc callback code
						debugLogger.fatal("Tried to execute:  "+methodname);
						// Counts toward the same limit as failures of executeAsync itself.
						++failureCount;
						if (failureCount >= FAILURE_THRESHOLD)
						{
							// The call failed, re-try count exceeded 
							throwInstrumentException(e.getMessage());
						}
						else
						{
							debugLogger.warn("Failed:  "+e.getMessage());
						}
					}
				}
				// Outer loop loops until success, isShuttingDown has been set, or the failure threshold is reached.
				// So this Exception is only thrown when isShuttingDown == true
				if (isShuttingDown)
					throwInstrumentException("Shutting down instrument");
				return(rpcresult);
			}
			else
			{
				debugLogger.warn("Logger is not connected");
				throw new RBRWarningException("The connection to the logger has been lost");
			}
		}

	}
	
	/**
	 * Initialised when the proxy is created, so it is never null even before any call.
	 */
	public LocalDateTime getLastGoodRPC()
	{
		return(lastcommunication);
	}
	
	// Code to manage the different listeners
	private ListenerList getEventListeners() 
	{
		return(listenerList);
	}

	public void addInstrumentEventListener(InstrumentEventListener l) 
	{
		getEventListeners().add(l);
	}

	public void removeInstrumentEventListener(InstrumentEventListener l) 
	{
		getEventListeners().remove(l);
	}

	/**
	 * Process the exception thrown by XMLRPC's execute method.  The errors are parsed from the exception
	 * message which from XMLRPC is a long string. The regex pattern ".*<(.*)><(.*)><(.*)>" picks out three
	 * bracketed fields: the severity, a source and the message.  We then compare the severity to the options
	 * we expect - fatal, error or warning.  Each becomes a new exception object and is thrown back to the
	 * calling block for handling.
	 * 
	 * @param error message from the underlying RPC layer
	 * @throws RBRFatalException
	 * @throws RBRWarningException
	 * @throws RBRErrorException
	 */
	public void throwInstrumentException(String errormessage) throws RBRFatalException, RBRErrorException, RBRWarningException
	{
		// Greedy groups take the last three bracketed fields on a line, e.g. "x
		// <a><FATAL><Pump><Low battery>" gives FATAL, Pump and "Low battery". Dot does not cross
		// line breaks, so each line can match; the first line with a known severity decides.
		// Severity matching is case-sensitive, with "Warning" in mixed case.
		Pattern regex = Pattern.compile(".*<(.*)><(.*)><(.*)>");
		Matcher m = regex.matcher(errormessage);
		while (m.find())
		{
			if(m.group(1).equals("FATAL"))
			{
				debugLogger.error("XMLRPC FATAL: "+m.group(2)+":"+m.group(3));
				// Marks the proxy disconnected, so later calls through clientSyncExec and
				// clientAsyncExec fail with RBRWarningException without contacting the server.
				isconnected = false;
				throw new RBRFatalException(m.group(3));
			}
			else if(m.group(1).equals("ERROR"))
			{
				debugLogger.error("XMLRPC ERROR: "+m.group(2)+":"+m.group(3));
				throw new RBRErrorException(m.group(3));
			}
			else if(m.group(1).equals("Warning"))
			{
				debugLogger.warn("XMLRPC WARNING: "+m.group(2)+":"+m.group(3));
				throw new RBRWarningException(m.group(3));
			}
		}
		// Reached only when no line gave a known severity. Every path throws; this method never
		// returns normally. A refused connection is fatal but leaves isconnected unchanged.
		if(errormessage.contains("Connection refused"))
		{
			debugLogger.warn("XMLRPC could not make connection: "+errormessage);
			throw new RBRFatalException("Lost connection to instrument");
		}
		else
		{
			throw new RBRWarningException("UNKNOWN ERROR: "+errormessage);
		}
	}
	
	/**
	 * Discard the instrument object.  This is called in an attempt to shutdown the proxy.
	 * The re-try loops stop once isShuttingDown is set.
	 */
	public void shutdown()
	{
		// Does not interrupt a call in progress; the retry loops see the flag only before their
		// next attempt.
		isShuttingDown = true;
	}
}
