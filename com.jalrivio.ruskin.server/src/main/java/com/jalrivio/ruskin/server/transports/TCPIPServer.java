package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.detection.RBRInstrumentSearchClass;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Server thread which manages TCP/IP transports. Hosts added with addHost are
 * published as transports through RBRManager.
 * Every second TCPIPServer looks at the transports it manages and makes sure that:
 *   -blacklisted transports are disabled
 *   -transports that have become disabled are re-opened
 */
public class TCPIPServer implements Runnable
{
	/**
	 * Served transports are registered with RBRManager under their getName(), host:port, and run()
	 * looks them up by that name.
	 */
	private org.apache.log4j.Logger debugLogger = Log4JLogger.getServerLogger();

	/** Static reference to the unique instance of this class */
	private static TCPIPServer instance = new TCPIPServer();

	/** Boolean flag used to control whether the thread loop runs or not */
	private boolean stop = false;

	/** reference to RBRManager */
	private RBRManager manager;
	
	/** If true then TCPIPServer will continually look for changes in the transport list */
	private boolean continuousTransportSearch = true;

	/** If true then TCPIPServer will continually search for instruments on each transport */
	private boolean continuousInstrumentSearch = false;

	public boolean refresh = false;
	
	private boolean isPublic = true;
	
	private ArrayList<String> tcpipPortBlackListUser =  new ArrayList<String>(); //from preferences

	/**
	 * addHost only fills toadd. run() moves each entry to spcurrent once its transport exists.
	 */
	Set<URL> toadd = new HashSet<URL>(); //new additions to the list from the gui
	Set<URL> toremove = new HashSet<URL>(); //transports to be removed from the system
	/**
	 * Every URL here must have a transport registered in the manager under host:port, because
	 * run() casts and uses the lookup result directly.
	 */
	Set<URL> spcurrent = new HashSet<URL>(); //existing adresses currently being managed

	MS310SetupThread ms310SetupThread;
	TCPIPTransport ms310SetupTransport;

	private TCPIPServer()
	{
	}

	/**
	 * @return A reference to the static instance of this class
	 */
	public static TCPIPServer getInstance()
	{
		return instance;
	}

	/**
	 * @param manager A reference to the unique instance of RBRmanager
	 */
	public void setManager(RBRManager manager)
	{
		this.manager = manager;
	}

		/**
	* setup initial blacklist from preferences
	* @param tcpipPortBlackListUser
	*/
	public void setportBlackListInitial(ArrayList<String> tcpipPortBlackListUser)
	{
		this.tcpipPortBlackListUser = tcpipPortBlackListUser;	
	}
	
	/**
	 * Each pass adds the queued hosts, checks every managed transport, removes the queued ones,
	 * then sleeps. It returns at once when continuousTransportSearch is false.
	 */
	public void run()
	{
		stop = false;

		Boolean blackListed;

		try
		{
			if (continuousTransportSearch)
			{
				debugLogger.info("Starting continuous refresh mode");
				
				while (!stop)
				{
					///// add all new values
					Set<URL> pending;
					synchronized (toadd)
					{
						pending = new HashSet<URL>(toadd);
						toadd.clear();
					}
					for (URL url : pending)
					{
						debugLogger.debug("**Adding transport: "+url);
		
						// Determine whether port is on the black list from user
		  				blackListed = tcpipPortBlackListUser.contains(url.getHost()+":"+url.getPort());

						// added for MS310 setup shutdown
						if(url.getPort()==23)
						{
							ms310SetupTransport= new TCPIPTransport(url.getHost(), 1000);
							ms310SetupTransport.enable();
							ms310SetupThread = new MS310SetupThread(ms310SetupTransport);
							ms310SetupThread.start();
						}

						// Blacklisted transports are still registered with the manager, so the
						// checking loop below can find them by name.
						TCPIPTransport transport = new TCPIPTransport(url.getHost(), url.getPort());
						transport.setRepeatSearch(continuousInstrumentSearch);
		  				transport.setPublic(isPublic);

						transport.setBlackListed(blackListed);

						//add transport to MR list
						manager.addTransport(transport);

						if (!transport.isBlacklisted())
						{
		  					// enable() can fail and blacklist the transport. startSearch() then
		  					// returns without starting a thread.
		  					transport.enable();
		  					transport.setSearchClass(new RBRInstrumentSearchClass(transport));
		  					if (transport.isRepeatSearch())
		  					{
			  					transport.startSearch();
		  					}
		  				} else {
		  					debugLogger.debug("Transport is blacklisted - not enabling");
		  				}

						//add it to managed transports
						spcurrent.add(url);
					
					}

				////////all 'current' adresses in use
				for (URL url : spcurrent)
				{
					// get name of transport from spclient
					String crhost = url.getHost()+":"+url.getPort();
					
					// get transport from managerlist
					TCPIPTransport spt = (TCPIPTransport) manager.getTransportByName(crhost);

					if (spt.isBlacklisted()==true)
					{

						//just got blacklisted
						if (spt.isEnabled()==true)
						{
							debugLogger.debug("Port blacklisted: "+spt.getName()+" - interrupting");

							spt.stopSearch();
							spt.disable();
						}
						else
						{
							debugLogger.debug("Port already deactivated");
						}
					}
					//Either it is alive, or has gone from active to non-active for some reason
					else {

						//if we get here and it's gone non active
						if (spt.isEnabled()==false)
						{	
							debugLogger.debug("Attempting to re-open port previously in use: "+spt.getName());
				
							// added for MS310 setup shutdown
							if(url.getPort()==23)
							{


								ms310SetupTransport= new TCPIPTransport(url.getHost(), 1000);
								ms310SetupTransport.enable();
								ms310SetupThread = new MS310SetupThread(ms310SetupTransport);
								ms310SetupThread.start();
							}

							spt.enable();
		  					spt.setSearchClass(new RBRInstrumentSearchClass(spt));
		  					spt.startSearch();
						}
						
					}
				}
													
///////// remove all values if on 'remove' list
				for (URL url : toremove)
				{
					TCPIPTransport sp = (TCPIPTransport) manager.getTransportByName(url.getHost()+":"+url.getPort());
						debugLogger.debug("toremove: "+sp.getName());
						// stopSearch waits for the search thread to end before the port is closed.
						sp.stopSearch();
						sp.disable();
						manager.removeTransport(sp);
				}
					
					// An interrupt during this sleep ends the thread through the outer catch.
					Thread.sleep(1000);
					
				}


			}//end of if continuous
				
		} 
		catch (InterruptedException ie) {}
	}

	public void setContinuousTransportSearch(boolean continuousTransportSearch)
	{
		this.continuousTransportSearch = continuousTransportSearch;
	}

	public void setContinuousInstrumentSearch(boolean continuousInstrumentSearch)
	{
		this.continuousInstrumentSearch = continuousInstrumentSearch;
	}

	/**
	 * @param isPublic passed on to each transport created by this server
	 */
	public void setIsPublic(boolean isPublic)
	{
		this.isPublic = isPublic;
	}

	public void stop()
	{
		synchronized(this)
		{
			// run checks the flag once per pass, so it ends after the current pass and sleep, up
			// to about a second later.
			stop = true;
		}
	}
	
	//Method to manage new inclusion of entry in list
	public void addHost(String host, Integer Port) 
	{
	 	try {
             URL url = new URL("http",host,Port.intValue(),"");
			 url.getHost();
			 url.getPort();
			 synchronized (toadd)
			 {
				 toadd.add(url);
			 }
        } catch (MalformedURLException e) {
            debugLogger.error(e.getMessage());
        }
	}
	////////////////////////////////////////////////////////////////
	// Private inner classes
	////////////////////////////////////////////////////////////////
	/**
	 * Started for hosts on port 23: uses the setup connection on port 1000 to send the
	 * MS310 GPIO control command, then closes that connection again.
	 */
	private class MS310SetupThread extends Thread
	{
		private IPortIO portIO;
		private RBRCommandHandler commandhandler;


		ITransport transport;
		
     
		/**
		 * portIO is null when the setup connection failed to open, and run then does nothing.
		 */
		MS310SetupThread(ITransport transport) {
			portIO = transport.getPortIO();
			this.transport = transport;
			try {
				commandhandler = new RBRCommandHandler(portIO);
			} catch (IOException e) {
				debugLogger.error(e.getMessage());
			}
			
		}

		
		
		public void run()
		{
			try
			{
				//no connection to the MS310 was opened
				if (portIO == null)
				{
					return;
				}
				try
				{
					if (commandhandler != null)
					{
						commandhandler.ms310GPIOControl("09", true);
					}
				}
				finally
				{
					// After the command the port 1000 connection is closed and disabled, so only the
					// main port stays open.
					commandhandler = null;
					portIO.close();

					transport.disable();

					transport = null;
				}

			}
			catch (InstrCommException e)
			{
				debugLogger.error(e.getMessage());
			}
		}
	}

}
