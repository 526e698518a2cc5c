/*
 * Keeps the manager's set of RS232Transport objects in step with the serial ports the system
 * reports, as a singleton Runnable. On each pass updatePortsList compares the current ports with
 * previousPorts. A transport is created and registered for each new port, and the ones not on the
 * user blacklist are enabled and searched. Ports that became blacklisted are disabled, and closed
 * ones that are not blacklisted are opened again. In continuous mode a pass runs every 500 ms.
 * Otherwise a pass runs once each time refresh is set. setManager must be called before run, and
 * stop ends either loop.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.rbrinstrument.detection.RBRInstrumentSearchClass;

import gnu.io.CommPortIdentifier;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class SerialServer
implements Runnable {

	private Logger debugLogger = Log4JLogger.getServerLogger();

	private RBRManager manager;
	/**
	 * Created eagerly, and the private constructor means getInstance is the only way to reach it.
	 */
	private static SerialServer instance = new SerialServer();

	/**
	 * The on-demand loop reads this under this object's lock and polls it every second, so a
	 * writer does not need to call notify.
	 */
	public boolean refresh = false;

	// default to polling serial ports
	private boolean continuousTransportSearch = true;

	/**
	 * Handed to each new transport through setRepeatSearch. In continuous mode a new transport
	 * starts searching only when this is true.
	 */
	private boolean continuousInstrumentSearch;

	public void setContinuousInstrumentSearch(boolean continuousInstrumentSearch) {
		this.continuousInstrumentSearch = continuousInstrumentSearch;
	}

	private boolean isPublic = true;

	/**
	 * Holds port names, matched against CommPortIdentifier.getName.
	 */
	private ArrayList<String> serialPortBlackListUser = new ArrayList<String>();;

	private boolean stop = false;

	// Constructor
	private SerialServer() {}

	public static SerialServer getInstance() {
		return instance;
	}

	public void setManager(RBRManager manager) {
		this.manager = manager;
	}

	// Set the initial blacklist
	public void setportBlackListInitial(ArrayList<String> serialPortBlackListIn) {

		// The caller's list is used as given, so later calls to setportBlackList change that same
		// list.
		this.serialPortBlackListUser = serialPortBlackListIn;
	}

	// Add a port to or remove a port from the blacklist
	public void setportBlackList(String port, Boolean add) {
		// Adding a name already present, or removing one that is absent, changes nothing.
		if (add) {
			// add the port
			if (!serialPortBlackListUser.contains(port)) {
				serialPortBlackListUser.add(port);
			}
		} else {
			// remove the port
			if (serialPortBlackListUser.contains(port)) {
				serialPortBlackListUser.remove(serialPortBlackListUser.indexOf(port));
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		RS232Transport spCurrent;
		// Cleared at the start, so run can be started again after stop.
		stop = false;
		try {
			// True only during the first pass, so ports present at startup are set up without the
			// 1 s delay.
			boolean isPortScan = true;
			debugLogger.info("Server library path: " + System.getProperty("java.library.path"));

			HashSet<CommPortIdentifier> newPorts;
			// Carried across passes and updated in place by updatePortsList.
			HashSet<CommPortIdentifier> previousPorts = new HashSet<CommPortIdentifier>();

			if (continuousTransportSearch) {
				debugLogger.info("Starting continuous refresh mode");

				while (!stop) {

					HashSet<CommPortIdentifier> commportsAdded = new HashSet<CommPortIdentifier>();
					HashSet<CommPortIdentifier> commportsRemoved = new HashSet<CommPortIdentifier>();

					updatePortsList(previousPorts, commportsAdded,commportsRemoved);

					for (CommPortIdentifier port : commportsAdded) {
						debugLogger.info("**Adding transport: " + port.getName());

						if (!isPortScan) {
							debugLogger.info("Delaying here in case new USB port was plugged in...");
							Thread.sleep(1000);
						}
						// The user list is consulted only when a transport is created. After that,
						// the transport's own blacklist flag decides.
						Boolean blacklistport = serialPortBlackListUser.contains(port.getName());
						RS232Transport tsp = new RS232Transport(port);
						tsp.setRepeatSearch(continuousInstrumentSearch);
						tsp.setPublic(isPublic);
						tsp.setBlackListed(blacklistport);
						manager.addTransport(tsp);

						if (!tsp.isBlacklisted()) {
							tsp.enable();
							// The search class is set after enable and before startSearch, because
							// startSearch needs it. If enable failed, startSearch returns at once.
							tsp.setSearchClass(new RBRInstrumentSearchClass(tsp));
							if (tsp.isRepeatSearch()) tsp.startSearch();
						} else {
							debugLogger.warn("Transport is blacklisted - not enabling");
						}

					}

					//CHECK FOR ANY PORTS NOW BLACKLISTED OR IN USE

					for (CommPortIdentifier port : previousPorts) {
						// previousPorts already holds the ports added in this pass, so a new port
						// whose enable failed is retried here straight away, and removed ports are
						// already gone from it.
						spCurrent = (RS232Transport) manager.getTransportByName(port.getName());

						if (spCurrent.isBlacklisted()) {
							if (spCurrent.isEnabled()) {
								debugLogger.warn("Port blacklisted: " +
										spCurrent.getName() +
										" - interrupting");
								spCurrent.stopSearch();
								spCurrent.disable();
							}
							else {
								debugLogger.trace("Port already deactivated");
							}
						}
						else {
							// A port that is closed and not blacklisted, for example one that was
							// PORTINUSE, is reopened and searched whatever the repeat setting is.
							if (!spCurrent.isEnabled()) {
								debugLogger.trace("Attempting to re-open port previously in use: " + spCurrent.getName());
								spCurrent.enable();
								spCurrent.setSearchClass(new RBRInstrumentSearchClass(spCurrent));
								spCurrent.startSearch();
							}
						}
					}

					for (CommPortIdentifier port : commportsRemoved) {
						spCurrent = (RS232Transport) manager.getTransportByName(port.getName());
						debugLogger.error("toremove: " + spCurrent.getName());
						spCurrent.stopSearch();
						spCurrent.disable();
						manager.removeTransport(spCurrent);
					}



					// Sets the 500 ms rescan interval of continuous mode.
					Thread.sleep(500);

					debugLogger.trace("looking for more ports");
					isPortScan = false;
				}
			}
			else {
				//This runs the on-demand style search

				while (!stop) {

					// Checks once a second until refresh is set, then clears it, so each trigger
					// causes exactly one rescan. The wait lets go of the lock, so stop() can set its
					// flag, which ends the thread here.
					synchronized (this) {
						while (!refresh) {
							if (stop) return;
							wait(1000);
						}
						refresh = false;
					}
					debugLogger.info("Refresh of serial ports has been triggered");

					newPorts = new HashSet<CommPortIdentifier>();
					HashSet<CommPortIdentifier> portsRemoved = new HashSet<CommPortIdentifier>();
					updatePortsList(previousPorts, newPorts, portsRemoved);

					// New ports get a transport, registered even when blacklisted, as in the
					// continuous search; the loop below enables those not blacklisted.
					for (CommPortIdentifier port : newPorts) {
						RS232Transport tsp = new RS232Transport(port);
						tsp.setRepeatSearch(continuousInstrumentSearch);
						tsp.setPublic(isPublic);
						tsp.setBlackListed(serialPortBlackListUser.contains(port.getName()));
						manager.addTransport(tsp);
					}

						// As in the continuous loop, this includes the ports just added, so their
						// transports are enabled and searched here.
						for (CommPortIdentifier port : previousPorts) {
							spCurrent = (RS232Transport) manager.getTransportByName(port.getName());
							debugLogger.error("spcurrent: " + spCurrent.getName());

							if (!spCurrent.isBlacklisted()) {
								debugLogger.info("Adding port: " + spCurrent.getName());
								manager.addTransport(spCurrent);
								// A port already open keeps its port and running search, as in the
								// continuous search; only a closed one is opened and searched.
								if (!spCurrent.isEnabled()) {
									spCurrent.enable();
									spCurrent.setSearchClass(new RBRInstrumentSearchClass(spCurrent));
									spCurrent.startSearch();
								}
							}
							else {
								if (spCurrent.isEnabled()) {
									debugLogger.warn("Port blacklisted: " +
											spCurrent.getName() +
											" - interrupting");
									spCurrent.stopSearch();
									spCurrent.disable();
								}
								else {
									debugLogger.trace("Port already deactivated");
								}
								continue;
							}

						}

					// Empty on Linux, where updatePortsList never reports a port as removed.
					for (CommPortIdentifier port : portsRemoved) {
						spCurrent = (RS232Transport) manager.getTransportByName(port.getName());
						debugLogger.error("toremove: " + spCurrent.getName());
						debugLogger.info("Removing port: " + spCurrent.getName());

						spCurrent.stopSearch();
						spCurrent.disable();
						manager.removeTransport(spCurrent);
					}

					// Pauses 500 ms after each triggered rescan before waiting for the next
					// trigger.
					Thread.sleep(500);
				}
			}

		} catch (InterruptedException e) {
			// An interrupt during any sleep or wait ends run in either mode.
			debugLogger.error("SerialServer was interrupted");
		}
	}

	public void setContinuousTransportSearch(boolean continuousTransportSearch) {
		this.continuousTransportSearch = continuousTransportSearch;
	}

	public void setIsPublic(boolean ispublic) {
		this.isPublic = ispublic;
	}

	@SuppressWarnings("unchecked")
	 public void updatePortsList(Set<CommPortIdentifier> previous, Set<CommPortIdentifier> added,
			 	 Set<CommPortIdentifier> removed) {

		 // The platform port enumeration from the gnu.io library, read fresh on each call.
		 Enumeration<CommPortIdentifier> portIdentifiers = CommPortIdentifier.getPortIdentifiers();
		 Set<CommPortIdentifier> future = new HashSet<CommPortIdentifier>();


		 while (portIdentifiers.hasMoreElements()) {
			 CommPortIdentifier pid = portIdentifiers.nextElement();
			 String portname = pid.getName();

			 // Keeps a serial port only if its lower-cased name contains "tty" or "com" and does
			 // not contain "bluetooth". For example, "COM3" and "/dev/ttyUSB0" are kept, and
			 // "/dev/tty.Bluetooth-Incoming-Port" is dropped.
			 if (pid.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				 if (!portname.toLowerCase().contains("bluetooth") && (portname.toLowerCase().contains("tty") || portname.toLowerCase().contains("com"))) {
					 future.add(pid);
				 }
			 }
		 }

		// added is the current set minus previous, and removed is previous minus the current set.
		// With previous {A,B} and current {B,C}, added is {C}, removed is {A}, and previous ends
		// as {B,C}.
		added.addAll(future);
		added.removeAll(previous);

		removed.addAll(previous);
		removed.removeAll(future);
		 // Only an os.name of exactly "Linux" matches. There removed is emptied, so in the example
		 // above previous ends as {A,B,C} and a vanished port keeps its transport.
		 if (System.getProperties().get("os.name").equals("Linux")) {
			// On Linux no port is treated as removed
			removed.removeAll(previous);
		 }

		 // previous is updated in place, and that is how the caller's set carries the port list
		 // into the next pass.
		 previous.addAll(added);
		 previous.removeAll(removed);
	 }

	 public void stop() {
		 debugLogger.error("Stop called on SerialServer");
		 // Setting the flag under the lock works with the on-demand loop, whose wait(1000) gives
		 // the lock up, so that loop returns within about a second. The continuous loop checks the
		 // flag once per pass.
		 synchronized (this) {
			 stop = true;
		 }
	 }
}
