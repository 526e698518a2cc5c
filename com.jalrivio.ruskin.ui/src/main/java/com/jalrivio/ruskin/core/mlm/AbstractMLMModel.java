/*
 * Defines the shared state and listener plumbing for an instrument model. Subclasses supply HEM
 * and SSM reads through the abstract methods. This class holds the cached HEM properties, a table
 * of SSM entries keyed by Integer, and a list of IPropertyChangeListener objects. Setters and
 * updateFields change the cached fields and then broadcast an InstrumentOperation name to every
 * listener through notifyInstrumentChangeListeners. suppressNotifications blocks that broadcast
 * while it is true, unless a caller passes force.
 */
package com.jalrivio.ruskin.core.mlm;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.InstrumentWarning;
import com.jalrivio.ruskin.core.logger.InstrumentWarningHandler;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.instruments.HEMDescription;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public abstract class AbstractMLMModel {
	
	/**
	 * Each constant's toString() name becomes the property name of the PropertyChangeEvent sent to
	 * listeners, so listeners tell operations apart by that string, e.g. "USER_CHANGE".
	 */
	public enum InstrumentOperation {
		STATUS_CHANGE,
		USER_CHANGE,
		INSTRUMENT_CHANGE,
		START_STOP_CHANGE
	}

	//Logging
	public final Logger debugLogger = Log4JLogger.getClientLogger();
	/**
	 * Listeners are kept in registration order and duplicates are not filtered, so a listener
	 * added twice receives each event twice.
	 */
	private ArrayList<IPropertyChangeListener> changeListeners = new ArrayList<IPropertyChangeListener>();
	/**
	 * When true, unforced notifications are dropped rather than queued; nothing here replays them
	 * once the flag is cleared.
	 */
	private Boolean suppressNotifications;
	public InstrumentWarningHandler iwh;

	//HEM Properties
	protected HEMDescription mlmDescription;
	/**
	 * Boxed and left null by the constructor; getIsLocal unboxes it, so it must be set through
	 * setIsLocal or updateFields before it is read, or a NullPointerException results.
	 */
	protected Boolean isLocal;
	protected Boolean isSimulated;
	protected String instrumentName;
	protected String model;
	protected Double firmwareVersion;
	protected String serialID;
	protected Boolean keptAwake;
	protected Date modelLastModified;
	protected Integer hemBaud;
	protected Double hemChannelTimeout;
	protected Double hemSleepTimeout;
	
	//SSM Properties
	protected Hashtable<Integer, Object[]> ssmTable;
	
	//Preferences
	IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();

	//Constructor
	protected AbstractMLMModel() {
		suppressNotifications = false;
		// Only the SSM table is created here; every HEM property stays null until a subclass or
		// updateFields assigns it.
		ssmTable = new Hashtable<Integer, Object[]>();
	}

	//HEM Interface
	public abstract HEMDescription getHEMDetails() throws RBRFatalException, RBRErrorException, RBRWarningException;
	public abstract String getModel() throws RBRFatalException, RBRErrorException, RBRWarningException;
	public abstract Double getFirmwareVersion() throws RBRFatalException, RBRErrorException, RBRWarningException;
	public abstract String getSerialID() throws RBRFatalException, RBRErrorException, RBRWarningException;
	public abstract boolean isHardwareConnected() throws RBRFatalException, RBRWarningException, RBRErrorException;
	public abstract boolean isSimulated() throws RBRFatalException, RBRErrorException, RBRWarningException;
	public abstract Integer getHEMBaud() throws RBRFatalException, RBRErrorException, RBRWarningException;
	public abstract Double getHEMChannelTimeout() throws RBRFatalException, RBRErrorException, RBRWarningException;
	public abstract Double getHEMSleepTimeout() throws RBRFatalException, RBRErrorException, RBRWarningException;
	public abstract void setHEMChannelTimeout(Double newValue) throws RBRFatalException, RBRErrorException, RBRWarningException;
	public abstract void setHEMSleepTimeout(Double newValue) throws RBRFatalException, RBRErrorException, RBRWarningException;

	//SSM Interface
	public abstract Integer[] getSSMChannels() throws RBRFatalException, RBRErrorException, RBRWarningException;
	
	//Listener Interfaces
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		changeListeners.add(listener);
	}

	protected void notifyInstrumentChangeListeners(InstrumentOperation operation) {
		notifyInstrumentChangeListeners(operation, false);
	}

	/**
	 * A fresh event is built for each listener with old and new values both null, so listeners
	 * learn only the source model and the operation name. force bypasses suppression: with
	 * suppression on and force true, every listener is still called.
	 */
	protected void notifyInstrumentChangeListeners(InstrumentOperation operation, boolean force) {
		if (suppressNotifications == false || force == true) {
			Iterator<IPropertyChangeListener> changeIter = changeListeners.iterator();
			while (changeIter.hasNext()) {
				PropertyChangeEvent pce = new PropertyChangeEvent(this, operation.toString(), null, null);
				changeIter.next().propertyChange(pce);
			}
		}		
	}
	
	/**
	 * Passing null makes the next unforced notification unbox null in its comparison and throw
	 * NullPointerException.
	 */
	public void suppressNotifications(Boolean flag) {
		suppressNotifications = flag;
	}
	
	public void instrumentWarning(InstrumentWarning iw) {
	}

	//Getters/Setters
	public boolean getIsLocal() {
		return isLocal.booleanValue();
	}

	public void setIsLocal(boolean newLocal) {
		isLocal = newLocal;
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
	}
	
	/**
	 * Copies only the simulation, locality, model, firmware and serial fields from update; the HEM
	 * description, baud, timeouts, keep-awake state and ssmTable keep this model's values.
	 * Listeners get one USER_CHANGE after all five fields are set, unless notifications are
	 * suppressed.
	 */
	public void updateFields(AbstractMLMModel update) {
		debugLogger.trace("Updating field from other model");
		
		isSimulated = update.isSimulated;
		isLocal = update.isLocal;
		model = update.model;
		firmwareVersion = update.firmwareVersion;
		serialID = update.serialID;
		
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);		
	}
}
