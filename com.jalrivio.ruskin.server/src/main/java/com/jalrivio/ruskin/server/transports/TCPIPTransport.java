package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.l10n.Messages;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.portio.TCPIPPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.detection.IRBRIntrumentDetection;

import java.io.IOException;
import java.util.Date;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Transport to host:port over TCP/IP. If enabling fails, it is marked UNABLETOCONNECT and
 * blacklisted, and TCPIPServer then treats it as already deactivated.
 */
public class TCPIPTransport extends AbstractTransport
{
	private org.apache.log4j.Logger debugLogger = Log4JLogger.getServerLogger();

	/** The following is the address of the physical machine we are talking to */
	private String host;

	/** This is the port number of the physical machine we are talking to
	 */
	private Integer port;

	/** Stores whether this is the first time we've gone through attempting to connect to the port
	 */
	private Boolean firstRunThrough = true;

	/** Search thread for this transport */
	private TCPIPSearchThread searchThread;

	private IRBRIntrumentDetection instrument;

	/** Reference to the port object */
	private IPortIO portIO;

	
	/** contructor - used by TCPIPServer */
	public TCPIPTransport(String address, Integer port)
	{
		this.host = address;
		this.port = port;
	}

	/**
	 *
	 * @see com.jalrivio.ruskin.server.transports.ITransport#enable()
	 */
	public void enable()
	{
		//opening the port throws an IOException if the connection fails
		try
		{
			// The transport counts as enabled and not blacklisted before the connection attempt.
			// The catch block undoes both.
			isenabled = true;
			setStatus(TransportEnum.ENABLED);

			//clear the blacklisting before trying to open a connection
			setBlackListed(false);

			// Any earlier port is closed first, so re-enabling never leaves two open connections.
			if(portIO != null)
			{
				portIO.close();
			}

			portIO = new TCPIPPortIO(this);

		   	isenabled = true;
		} catch (IOException e) {
			debugLogger.error(getStatus());
			setStatus(TransportEnum.UNABLETOCONNECT);
	        // The dialog appears at most once per transport and never for the port 1000 setup
	        // connection. asyncExec runs it on the SWT display thread.
	        if ((firstRunThrough) && (port != 1000))
	        {
	      	firstRunThrough = false;
	       	PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
			public void run() {
    	        	PlatformUI.getWorkbench().getDisplay();
	            	MessageDialog.openInformation(Display.getDefault().getActiveShell(),
					        Messages.TCPIPTransport_MS310_CONNECTION_FAILED_DIALOG_TITLE,
				        	Messages.TCPIPTransport_MS310_CONNECTION_FAILED_DIALOG_MESSAGE+" "+host);
		     	}
	       	});
		
		    }
		    // Blacklisting after a failed connect keeps TCPIPServer from retrying every second.
		    setBlackListed(true);
			isenabled = false;
		}
		 


	}

	/**
	 *
	 * @see com.jalrivio.ruskin.server.transports.ITransport#disable()
	 */
	public void disable()
	{

		debugLogger.error("Disabling transport");

		// Blacklisting here keeps TCPIPServer from reopening the transport on its next pass.
		setBlackListed(true);

		//ensure all off
		isenabled = false;
		if (instrument != null)
		{
		    //tell the instrument it is no longer connected
			instrument.instrumentLost();

			//empty the reference
			instrument = null;
		}

        //set the status to disconnected
		setStatus(TransportEnum.DISABLED);
		isconnected = false;

		//stop any thread that may be running
		stopSearch();

		//close the port - release all streams
		if(portIO != null)
		{
			// This runs after stopSearch has waited for the search thread to end.
			portIO.close();
		}
	}

	/**
	 * @see com.jalrivio.ruskin.server.transports.ITransport#getName()
	 */
	public String getName()
	{
		return host+":"+port;
	}

	/**
	 * @see com.jalrivio.ruskin.server.transports.ITransport#startSearch()
	 */
	public void startSearch()
	{
		//never start a search on a disabled transport
		if(!isenabled)
		{
			return;
		}
	    super.startSearch();
		searchThread = new TCPIPSearchThread(this, true);
		searchThread.start();
	}

	/**
	 * @see com.jalrivio.ruskin.server.transports.ITransport#stopSearch()
	 */
	public void stopSearch()
	{
		super.stopSearch();

		if (searchThread != null)
		{
			// interruptSearchThread only asks the thread to end. The loop below polls every 50 ms
			// until it has, and an InterruptedException is logged and the wait continues.
			searchThread.interruptSearchThread();
		}

		//this method waits for the thread to end before continuing
		while (searchThread != null && searchThread.isAlive())
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				debugLogger.error(e.getMessage());
			}
		}
	}

	/**
	 * @see com.jalrivio.ruskin.server.transports.ITransport#getLastHeardFrom()
	 */
	public Date getLastHeardFrom()
	{
		// portIO is null until enable() has succeeded once.
		return portIO.getLastHeardFrom();
	}

	/**
	 * @see com.jalrivio.ruskin.server.transports.ITransport#getLastSpokenTo()
	 */
	public Date getLastSpokenTo()
	{
		return portIO.getLastSpokenTo();
	}

	/**
	 * @see com.jalrivio.ruskin.server.transports.ITransport#getPortIO()
	 */
	public IPortIO getPortIO()
	{
		return portIO;
	}

	public String getHost()
	{
		return host;
	}

	public Integer getPort()
	{
		return port;
	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.server.transports.ITransport#supportsVariableBaud()
	 */
	public boolean supportsVariableBaud()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.server.transports.ITransport#removeFromBlacklist()
	 */
	public void removeFromBlacklist()
	{
		this.setBlackListed(false);
	}

	/**
	 * @see com.jalrivio.ruskin.server.transports.ITransport#setAttachedServer(com.jalrivio.ruskin.server.rbrinstrument.detection.IRBRIntrumentDetection)
	 */
	public void setAttachedServer(IRBRIntrumentDetection instrument)
	{
		this.instrument = instrument;
	}

	/**
	 * @see com.jalrivio.ruskin.server.transports.ITransport#isConnectedViaNetwork()
	 */
	public boolean isConnectedViaNetwork()
	{
		return true;
	}

	/**
	 * Like disable, but it leaves any attached instrument untouched and does not call
	 * instrumentLost.
	 */
	public void shutdown() {

		debugLogger.error("Shutting down transport");
	
		setBlackListed(true);

		//ensure all off
		isenabled = false;

		//set the status to disconnected
		setStatus(TransportEnum.DISABLED);

		isconnected = false;

		//stop any thread that may be running
		stopSearch();

		//close the port - release all streams
		if(portIO != null)
		{
			portIO.close();
		}
		
		}
}
