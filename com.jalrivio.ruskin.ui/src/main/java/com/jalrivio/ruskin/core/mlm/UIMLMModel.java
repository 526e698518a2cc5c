package com.jalrivio.ruskin.core.mlm;

import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.instruments.HEMDescription;

/**
 * The UIMLMModel has all the capabilities of the HWMLMModel, however
 * keeps track of information not available for hardware, such as sleep status. Additionally, 
 * once an item of information has been retrieved from hardware, it is
 * cached in the corresponding fields of this class.
 *
 */
public class UIMLMModel extends AbstractMLMModel {
	
	/**
	 * Sleep status lives only in this model and is never sent to the hardware. It stays null until
	 * it is set or first read.
	 */
	private SleepStatus instrumentSleepStatus;
	//connection to hardware
	private HWMLMModel hardwareModel=null;
		
	/** 
	 * Create a user interface (UI) proxy for the instrument model
	 * @param m the low level hardware model
	 */

	UIMLMModel(HWMLMModel m) {
		// Every getter with an empty cache goes to this model, so a null m only fails on the first
		// uncached read.
		hardwareModel=m;		
	}
			
	/**	
	 * Set the sleep status of a connected instrument
	 * 
	 * The status is not set in the hardware, it is only kept in this model.
	 * After setting the status to a value other than sleeping, an instrument change notification is fired.
	 *     
	 * @param s the new sleep status
	 */	
	public void setSleepStatus(SleepStatus s) {
		//set the status
		instrumentSleepStatus=s;
		//only notify if not sleeping
		if (!s.equals(SleepStatus.SLEEPING)) notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
	}
	
	/**
	 * Get the sleep status, as set by the user 
	 *
	 */
	public SleepStatus getSleepStatus()  {
		if (instrumentSleepStatus==null) {
			// An unset status reads as UNSURE. That value is stored, so later reads return it
			// until setSleepStatus replaces it.
			instrumentSleepStatus=SleepStatus.UNSURE;
		}
		return instrumentSleepStatus;
	}
	
	/**
	 * Returns an object representing the HEM details 
	 * @return the HEM details, encoded into an HEMDescription object
	 */
	@Override
	public HEMDescription getHEMDetails() throws RBRFatalException, RBRErrorException, RBRWarningException {
		//if we have not done this before
		if (mlmDescription==null) {
			//set the description
			mlmDescription=hardwareModel.getHEMDetails();
		}
		// Hardware is asked only while the cache is null. If it returns null, the next call asks
		// again.
		return mlmDescription;
	}
	
	@Override
	public Integer[] getSSMChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Not cached: each call goes to the hardware.
		return hardwareModel.getSSMChannels();
	}
	
	/**
	 * Get the firmware version of the HEM 
	 * @return  the firmware version
	 */
	@Override
	public Double getFirmwareVersion() throws RBRFatalException, RBRErrorException, RBRWarningException {
		//if we have not asked for the firmware version and have it stored
		if (firmwareVersion==null)  {
			// set the firmware version
			firmwareVersion=hardwareModel.getFirmwareVersion();
		}
		return firmwareVersion;
	}
	
	/**
	 * Get the model of the HEM 
	 * @return the model as a string
	 */
	@Override
	public String getModel() throws RBRFatalException, RBRErrorException, RBRWarningException {
		//if we have not asked for the model and have it stored
		if (model==null)  {
			// set the model
			model=hardwareModel.getModel();
		}
		return model;
	}
	
	/**
	 * Get the serial ID of the HEM 
	 * @return the HEM's serial ID
	 */
	@Override
	public String getSerialID() throws RBRFatalException, RBRErrorException, RBRWarningException {
		//if we have not done this before
		if (serialID==null)  {
			// set the serialID
			serialID=hardwareModel.getSerialID();
		}
		return serialID;
	}
	
	/**
	 * Is a physical device connected
	 * @return true if this model is connected to an instrument through a HW management layer
	 */
	@Override
	public boolean isHardwareConnected() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Not cached: each call asks the hardware layer.
		return hardwareModel.isHardwareConnected();
	}
	
	/**
	 * Returns whether the HEM is simulated
	 * @return true if the HEM is simulated
	 */
	@Override
	public boolean isSimulated() throws RBRFatalException, RBRErrorException, RBRWarningException {
		//if we have not done this before
		if (isSimulated==null)  {
			// set from hardware
			isSimulated=hardwareModel.isSimulated();
		}
		// The Boolean cache is unboxed here. It is filled once from hardware and kept for the life
		// of this model.
		return isSimulated;
	}
	
	/**
	 * Returns current HEM serial baud rate
	 * @return the HEMs baud rate
	 */
	@Override
	public Integer getHEMBaud() throws RBRFatalException, RBRErrorException, RBRWarningException {
		//if we have not done this before
		if (hemBaud==null)  {
			// If the hardware read throws, hemBaud stays null and the next call retries.
			hemBaud=hardwareModel.getHEMBaud();
		}
		return hemBaud;
	}
	
	/**
	 * Returns the channel timeout of the hardware fetching measurements 
	 * @return the channel timeout
	 */
	@Override
	public Double getHEMChannelTimeout() throws RBRFatalException, RBRErrorException, RBRWarningException {
		//if we have not done this before
		if (hemChannelTimeout==null)  hemChannelTimeout=hardwareModel.getHEMChannelTimeout();
		return hemChannelTimeout;
	}
	
	/**
	 * Returns the sleep timeout of the hardware at the MLM 
	 * @return the sleep timeout
	 */
	@Override
	public Double getHEMSleepTimeout() throws RBRFatalException, RBRErrorException, RBRWarningException {
		//if we have not done this before
		if (hemSleepTimeout==null) hemSleepTimeout=hardwareModel.getHEMSleepTimeout();
		return hemSleepTimeout;
	}
	
	/**
	 * Sets the cached channel timeout of the hardware fetching measurements 
	 */
	@Override
	public void setHEMChannelTimeout(Double timeout) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Only the cached value changes; nothing is written to the hardware. Passing null makes
		// the next getter read from hardware again.
		this.hemChannelTimeout=timeout;
	}
	
	/**
	 * Sets the cached sleep timeout of the hardware at the MLM 
	 */
	@Override
	public void setHEMSleepTimeout(Double timeout) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Same as the channel timeout: only the cache changes, and null forces a fresh hardware
		// read.
		this.hemSleepTimeout=timeout;
	}

}
