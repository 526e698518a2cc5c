package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.preferences.PreferenceConstants;
import com.jalrivio.ruskin.server.common.RBRManager;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Detects and adds/removes thermoBaths from the RBR.
 * A thread is used to poll for the presence of thermoBaths. If a bath is
 * no longer communicating it is removed from the list of available
 * bathModels.
 */

public class TCalManager {
	private Logger debuglogger;
	

	/**
	 * This is the single shared manager; the protected constructor keeps other classes from
	 * creating more.
	 */
	public static TCalManager INSTANCE = new TCalManager();

	protected RBRManager manager = RBRManager.getInstance();

	/**
	 * bathPorts, sprtPorts and bathNames are matched by index, so entry i gives one bath's port,
	 * its SPRT port and its name. Both threads loop over bathPorts.length and index the other two
	 * arrays with it, so those arrays must be at least as long.
	 */
	protected Integer[] bathPorts = new Integer[]{
			 8000
			,8002
			,8004
			,8006
	};
	protected Integer[] sprtPorts = new Integer[]{
			 8001
			,8003
			,8005
			,8007
	};
	
	protected String[] bathNames = new String[]{
			"Bath1"
		,	"Bath2"
		,	"Bath3"
		,	"Bath4"
	};
	protected String host = com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().getString(PreferenceConstants.TCAL_BATH_HOST);
	protected volatile Boolean running = false;

	protected UpdateAllBathsThread updateBathsThread = null;

	protected TCalManager() {
		debuglogger = Log4JLogger.getServerLogger();
	}

	/*
	 * Start the thermobath manager; the bath list is then refreshed
	 * every five minutes
	 */
	public void start() {
		// running must be true before the thread starts, or its while loop exits at once.
		setIsRunning(true);
		updateBathsThread = this.new UpdateAllBathsThread();
		updateBathsThread.start();
	}

	/*
	 * Stops the thermobath manager
	 */
	public void stop() {
		// This only clears the flag. The update thread sees it only after its current sleep ends,
		// which can take up to five minutes.
		setIsRunning(false);
	}

	/*
	 * Sets the running state of the TCal Manager
	 */

	private void setIsRunning(boolean isRunning) {
		running = isRunning;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Connection attempts run on their own thread, so the caller is not blocked while each port is
	 * tried.
	 */
	public void refreshBathList() {
		(new RefreshBathThread()).start();
	}

	/*
	 * A single use thread to refresh the list of baths
	 */

	private class RefreshBathThread extends Thread {

		public RefreshBathThread() {
			super("Refresh TCal Baths");
		}// Gives thread a descript name for debugging

		public void run() {
			// Every model is dropped first, so each port gets a fresh connection attempt, not just
			// the ports that were missing.
			removeAllBaths();

			for (int i = 0; i < bathPorts.length; i++) {

				TCalModel bath = getTCalModel(bathPorts[i]);
				// Model exists at this location, go to next
				if (bath != null)
					continue;

				TCalModel newBath;
				try {
					// Any of the three exceptions means no usable bath on this port. The port is
					// skipped without logging.
					newBath = addTCal(bathNames[i], host, bathPorts[i], sprtPorts[i], false);
				}
				catch (NoSuchPortException nspe) {
					// No port could be found so model shouldn't be added
					continue;
				} catch (PortInUseException e) {
					continue; // try next
				} catch (IOException e) {
					continue;// Try next baths
				}
				debuglogger.info("Connected to " + newBath.getServiceName());
				manager.serverAddTCalToList(newBath);
			}
		}

		private TCalModel addTCal(String name, String host, Integer bathPort,
				Integer sprtPort, Boolean debugOn) throws NoSuchPortException,
				PortInUseException, IOException {

			TCalModel tBath = new TCalModel(name, host, bathPort, sprtPort,
					debugOn);// attempts to connect
			debuglogger.debug("Trying to add bath:" + name + " - Ports: " +
					bathPort + "," + sprtPort);

			// If either socket isn't initialized and valid for communication
			// throw NoSuchPortException
			Socket bathSocket = tBath.getBathSocket();
			Socket sprtSocket = tBath.getSprtSocket();
			// A model whose constructor returned but whose sockets are missing or not good is
			// treated like an absent port, so it is never added to the list.
			if (bathSocket == null || sprtSocket == null ||
					tBath.isBathGood() == false  ||
					tBath.isSPRTGood() == false)
				throw new NoSuchPortException();
			return tBath;
		}

		/**
		 * This method takes the port number of the service for the model to be
		 * retrieved Returns a null if no port could be found
		 * 
		 * @param thePort
		 * @return tCalModel
		 */
		private TCalModel getTCalModel(Integer thePort) {
			// Models are matched on the bath port only, and the first match wins. A null list
			// means nothing is registered yet.
			ArrayList<TCalModel> tCals = manager.getListOfTCals();
			if (tCals == null)
				return null;// returns null if the list is not created yet

			Iterator<TCalModel> iterator = tCals.iterator();
			while (iterator.hasNext()) {
				TCalModel temp;
				temp = iterator.next();
				if (temp.getPort().compareTo(thePort) == 0) {
					return temp;
				}
			}

			return null;// if nothing is found return null as a null value
		}

		private void removeAllBaths() {
			ArrayList<TCalModel> tCals = manager.getListOfTCals();
			if (tCals == null)
				return;// nothing to remove if the list is not created yet
			
			Iterator<TCalModel> iterator = tCals.iterator();
			while (iterator.hasNext()) {
				TCalModel model = iterator.next();
				Integer port = model.getPort();
				manager.serverRemoveTCalFromList(port);
			}
		}

	}// End refresh Bath Thread

	/*
	 * A thread that will be used to run in the back ground and update the
	 * modelList by detecting every five minutes if a bath is connected and
	 * creating a bath Model for that bath if so
	 */

	private class UpdateAllBathsThread extends Thread {

		public UpdateAllBathsThread() {
			super("Update TCal Baths");
		}// Gives thread a descript name for debugging

		public void run() {
			while (running) {

				for (int i = 0; i < bathPorts.length; i++) {
					Integer thePort = bathPorts[i];
					TCalModel bath = getTCalModel(thePort);
					if (bath != null)// Model exists already
					{
						// A model that is still communicating is kept. Otherwise it is removed and
						// the same port is tried again right away in this pass.
						if (bath.isCommunicating() == true) // Still
							// communicating
							continue;
						manager.serverRemoveTCalFromList(thePort); // Remove if
						// model previously
						// existed but
						// disconnected
					}

					TCalModel newBath;
					try {
						newBath = addTCal(bathNames[i], host, thePort, sprtPorts[i], false);
					}
					catch (NoSuchPortException nspe) {
						// No port could be found so model shouldn't be added
						continue;
					} catch (PortInUseException e) {
						continue; // try next
					} catch (IOException e) {
						continue;// Try next baths
					}
					debuglogger.info("Connected to " + newBath.getServiceName());
					manager.serverAddTCalToList(newBath);
				}// End of for bathPorts.length

				// Sleep 5 minutes before checking again whether baths
				// have been disconnected/added in the meantime
				// 5min = 60X5 = 300seconds = 300000milliseconds
				try {
					// 5 min x 60 s x 1000 ms = 300000 ms.
					sleep(300000);
				}
				catch (InterruptedException e) {
					// An interrupt ends the thread even while running is still true.
					break;
				}
			}
		}

		/**
		 * This method takes the port number of the service for the model to be
		 * retrieved Returns a null if no port could be found
		 * 
		 * @param thePort
		 * @return tCalModel
		 */
		private TCalModel getTCalModel(Integer thePort) {
			ArrayList<TCalModel> tCals = manager.getListOfTCals();

			if (tCals == null)
				return null; // returns null if the list is not created yet

			Iterator<TCalModel> iterator = tCals.iterator();
			while (iterator.hasNext()) {
				TCalModel temp;
				temp = iterator.next();
				if (temp.getPort().compareTo(thePort) == 0) {
					return temp;
				}
			}
			return null;
		}

		private TCalModel addTCal(String name, String host, Integer bathPort,
				Integer sprtPort, Boolean debugOn) throws NoSuchPortException,
				PortInUseException, IOException {

			TCalModel tBath = new TCalModel(name, host, bathPort, sprtPort, 
					debugOn);
			// Attempts to connect
			debuglogger.debug("Trying to add bath:" + name + " - Ports: " +
					bathPort + "," + sprtPort);

			// If either socket isn't initialized and valid for communication
			// throw NoSuchPortException
			Socket bathSocket = tBath.getBathSocket();
			Socket sprtSocket = tBath.getSprtSocket();
			if (    bathSocket == null || 
					sprtSocket == null ||
					tBath.isBathGood() == false  ||
					tBath.isSPRTGood() == false)
				throw new NoSuchPortException();
			
			return tBath;
		}
	}
	// End update Bath Thread
}
// End Manager Class
