/*
 * Discovers the temperature-calibration baths on one host and registers each working one with the
 * shared RBRManager. run() walks the parallel port and name arrays, and addTCal builds a TCalModel
 * for each bath/SPRT port pair. A pair whose sockets fail to open or whose checks fail comes back
 * as an exception, so that bath is skipped rather than registered.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.preferences.PreferenceConstants;
import com.jalrivio.ruskin.server.common.RBRManager;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

public class TcalServer implements Runnable
{
	//------------------------------------------------------------------------------
	// Private fields
	//------------------------------------------------------------------------------
	private Logger				debuglogger		= Log4JLogger.getServerLogger();
	/**
	 * Created eagerly when the class loads, so the field initialisers below, including the host
	 * lookup, run at that point.
	 */
	private static TcalServer	instance		= new TcalServer();
	//------------------------------------------------------------------------------
	// RBR manager
	//------------------------------------------------------------------------------
	RBRManager manager = RBRManager.getInstance();
	
	//------------------------------------------------------------------------------
	// temp controller port numbers - even numbers are for the bath socket, odd
	// numbers for the sprt probe socket.
	//------------------------------------------------------------------------------
		
	Integer[] bathPorts = {8000, 8002, 8004, 8006};
	/**
	 * Index-aligned with bathPorts and bathNames: index 1 pairs Bath2 with bath port 8002 and SPRT
	 * port 8003.
	 */
	Integer[] sprtPorts = {8001, 8003, 8005, 8007};
	String[] bathNames = {"Bath1", "Bath2", "Bath3", "Bath4"};
	
	/**
	 * Read once when the instance is built, so a later change to the preference needs a new
	 * instance to take effect.
	 */
	String host = com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().getString(PreferenceConstants.TCAL_BATH_HOST);

	
	Boolean running = false;
	//------------------------------------------------------------------------------
	// Constructor
	//------------------------------------------------------------------------------
	protected TcalServer(){ }
	//------------------------------------------------------------------------------
	// Getters
	//------------------------------------------------------------------------------
	public static TcalServer getInstance()
	{
		return instance;
	}
	 /**
		 * Connects to each bath and adds the good ones to the manager's list.
		 */
		public void run()
		{
		
			TCalModel tcal = null;
			for(int index = 0; index < bathPorts.length; index++)
			{
				try 
				{
					// Every bath found this way is treated as real hardware, since simulated is
					// passed as false.
					tcal = addTCal(bathNames[index],host,bathPorts[index],sprtPorts[index], false);
				}
				catch(NoSuchPortException e){
					// A failed pair is skipped without logging, so the loop still tries the
					// remaining baths.
					continue;
				}
				catch(PortInUseException e){
					continue;
				}
				
				catch(IOException e)
				{
					continue;
				}

				// add the the list
				debuglogger.info("Connected to " + tcal.getServiceName());
				// Reached only when addTCal returned normally, so tcal here is always this
				// iteration's model.
				manager.serverAddTCalToList(tcal);
			}
		}

		/**
		 * controls the state of the service thread.
		 * 
		 * @param b
		 */
		public void setAliveState(Boolean b)
		{
			running = b;
		}
		
		
		//------------------------------------------------------------------------------
		// Working methods
		//------------------------------------------------------------------------------
		/**
		 * Add a TCAL connection
		 */
		public TCalModel addTCal(String serviceName, String host, Integer bathPort, Integer sprtPort, Boolean simulated) throws NoSuchPortException,PortInUseException,IOException
		{

			// create the RBRsocket
			TCalModel tcal = new TCalModel(serviceName,host,bathPort,sprtPort, simulated);
			
			debuglogger.debug("Trying to add bath:" + serviceName + " - Ports: " + bathPort + "," + sprtPort);
			
			Socket bathSocket = tcal.getBathSocket();
			Socket sprtSocket = tcal.getSprtSocket();
			 
			
			
			// Both sockets must be open and both devices must pass their checks; otherwise the
			// pair is rejected.
			if(bathSocket == null || sprtSocket == null ||!tcal.isBathGood() || !tcal.isSPRTGood())
			{
				// Any of the four failures is reported as NoSuchPortException, which run() treats
				// as a skip.
				throw new NoSuchPortException();
			}
			return tcal;

		}

		
}
