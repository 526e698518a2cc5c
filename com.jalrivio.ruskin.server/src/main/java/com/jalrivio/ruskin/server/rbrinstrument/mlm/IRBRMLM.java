/*
 * Declares the operations on an instrument driver whose settings fall into two families: HEM
 * methods with no channel argument, and SSM methods whose first argument is a channel string, most
 * settings having a getter and a setter in each family. By signature, SSM details, SSM discovery
 * and polling are each started by a void method and checked by an is...Finished method returning
 * Boolean, with details and polling also offering a getter for the outcome. Connection state,
 * contact dates, wake-up and ping flags, and a timed connectToInstrument complete the set.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.instruments.HEMDescription;
import com.jalrivio.ruskin.instruments.SSMDescription;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import gnu.io.UnsupportedCommOperationException;

import java.util.Date;

public interface IRBRMLM {

	// Info methods
	public Boolean isConnected() throws InterruptedException;

	public Date getLastSpokenTo();

	public Date getLastHeardFrom();

	// Control
	public void setWakeupFirst(Boolean wakeupfirst);

	// Info
	public Boolean getWakeupFirst();

	public String getInstrumentName(); 

	public Boolean isPublic();

	/**
	 * Declares no checked exceptions, so callers need no handling around it.
	 */
	public void shutdown();

	// HEM details
	public HEMDescription getHEMDetails();

	// SSM details
	public Boolean isGetSSMDetailsFinished(String Channel)
			throws InstrCommException;

	/**
	 * Returns void and declares only RBRIllegalArgumentException, so checked communication errors
	 * reach the caller through isGetSSMDetailsFinished or getSSMDetails, which both declare
	 * InstrCommException.
	 */
	public void startGettingSSMDetails(String Channel) throws RBRIllegalArgumentException;

	public SSMDescription getSSMDetails(String Channel)
			throws InstrCommException;

	// SSM Commands

	public void setSSMLoggerIDEnable(String Channel, Boolean loggeridenable)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	/**
	 * Like setSSMLoggerIDEnable above, this and every later per-channel setter declares
	 * InstrCommNullReturnException, InstrCommUnknownCommandException and
	 * RBRIllegalArgumentException as separate types, so a caller can handle each case apart;
	 * setSSMBaud alone declares more.
	 */
	public void setSSMMaxRetryCount(String Channel, Integer maxretries)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public void setSSMMaxCharacters(String Channel, Integer maxchars)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public void setSSMSendCharHex(String Channel, String sendcharhex)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public void setSSMSendCharAndEnable(String Channel,
			Boolean sendcharandenable) throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public void setSSMCharTimeout(String Channel, Double chartimeout)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public void setSSMSendCharEnable(String Channel, Boolean sendcharenable)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public void setSSMCharTimeoutEnable(String Channel,
			Boolean chartimeoutenable) throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public void setSSMEscapeCharHex(String Channel, String eschex)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public void setSSMEscapeCharCount(String Channel, Integer escchars)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public void setSSMRequestAckEnable(String Channel, Boolean requestack)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public void setSSMDisplayAckEnable(String Channel, Boolean displayack)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public void setSSMDisplayNAckEnable(String Channel, Boolean displaynack)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	/**
	 * Takes two integers, groupID and gid, while the matching getter getSSMGroupID takes a single
	 * index.
	 */
	public void setSSMGID(String Channel, Integer groupID, Integer gid)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public void setSSMSleepTimeout(String Channel, Double sleeptimeout)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	/**
	 * Adds InstrCommException and the gnu.io UnsupportedCommOperationException, the serial
	 * library's exception for a port setting the port cannot apply, so a baud change can also fail
	 * at the local port.
	 */
	public void setSSMBaud(String Channel, Integer baudrate)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, InstrCommException,
			UnsupportedCommOperationException, RBRIllegalArgumentException;

	/**
	 * Every per-channel getter declares the same three exceptions as the setters, so reading a
	 * value can fail in the same ways as writing one.
	 */
	public Integer getSSMBaud(String Channel) throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public Double getSSMBatteryVoltage(String Channel)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public Integer getSSMMaxCharacters(String Channel)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public String getSSMSendCharHex(String Channel)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public Boolean getSSMSendChar(String Channel)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public Boolean getSSMSendCharAndEnable(String Channel)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public Double getSSMCharTimeout(String Channel)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public Boolean getSSMCharTimeoutEnable(String Channel)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public String getSSMEscapeCharHex(String Channel)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public Integer getSSMEscapeCharCount(String Channel)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public Boolean getSSMRequestAckEnable(String Channel)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public Boolean getSSMDisplayAckEnable(String Channel)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public Boolean getSSMDisplayNAckEnable(String Channel)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public Integer getSSMGroupID(String Channel, Integer index)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public Integer getSSMMaxRetryCount(String Channel)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public Boolean getSSMLoggerIDEnable(String Channel)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public String getSSMLoggerID(String Channel)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public Double getSSMBHardwareVersion(String Channel)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	// HEM Commands

	public void setHEMPollEnable(Boolean poll) throws InstrCommNullReturnException,
			InstrCommUnknownCommandException;

	/**
	 * Unlike setHEMPollEnable, this setter declares RBRIllegalArgumentException; among the HEM
	 * setters only those for the poll interval, char timeout, baud, clock, poll latency, sleep
	 * timeout and channel timeout declare it.
	 */
	public void setHEMPollIntervalTime(Integer itime)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	/**
	 * Takes no channel, unlike setSSMMaxRetryCount, and declares no RBRIllegalArgumentException,
	 * so a rejected count cannot surface as that checked type.
	 */
	public void setHEMMaxRetryCount(Integer maxretries)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException;

	public void setHEMMaxCharacters(Integer maxcharacters)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException;

	public void setHEMSendCharHex(String chex) throws InstrCommNullReturnException,
			InstrCommUnknownCommandException;

	public void setHEMSendCharEnable(Boolean charenable)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException;

	public void setHEMSendCharAndEnable(Boolean charenable)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException;

	public void setHEMCharTimeout(Double timeoutchars)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public void setHEMCharTimeoutEnable(Boolean chartimeout)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException;

	public void setHEMEscapeCharHex(String cescape)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException;

	public void setHEMEscapeCharCount(Integer cescapecount)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException;

	public void setHEMRequestAckEnable(Boolean requestack)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException;

	public void setHEMDisplayAckEnable(Boolean displayack)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException;

	public void setHEMDisplayNAckEnable(Boolean displaynack)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException;

	/**
	 * Declares the broad InstrCommException and the gnu.io UnsupportedCommOperationException but
	 * not the null-return and unknown-command pair that the other HEM setters list.
	 */
	public void setHEMBaud(Integer baudrate) throws InstrCommException,
			UnsupportedCommOperationException, RBRIllegalArgumentException;

	/**
	 * Takes a java.util.Date and declares RBRIllegalArgumentException alongside the two
	 * communication exceptions.
	 */
	public void setHEMClock(Date d) throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public void setHEMHardwareFlowControlEnable(Boolean hwfc)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException;

	public void setHEMPollLatency(Integer latency)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public void setHEMSleepTimeout(Double stimeout)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	public void setHEMChannelTimeout(Double ctimeout)
			throws InstrCommNullReturnException,
			InstrCommUnknownCommandException, RBRIllegalArgumentException;

	// HEM Responses
	public String getHEMModel();

	/**
	 * getHEMModel, getHEMSerialID, getHEMFirmwareVersion and getHEMBaud declare no checked
	 * exceptions, unlike the HEM getters that follow, so a communication failure cannot reach the
	 * caller from them as InstrCommException.
	 */
	public String getHEMSerialID();

	public Double getHEMFirmwareVersion();

	public Integer getHEMBaud();

	/**
	 * getHEMChannelTimeout and getHEMSleepTimeout declare the null-return and unknown-command
	 * exceptions, while getHEMClock and getHEMBatteryVoltage below declare only the broad
	 * InstrCommException.
	 */
	public Double getHEMChannelTimeout() throws InstrCommNullReturnException,
			InstrCommUnknownCommandException;

	public Double getHEMSleepTimeout() throws InstrCommNullReturnException,
			InstrCommUnknownCommandException;

	public Date getHEMClock() throws InstrCommException;

	public Double getHEMBatteryVoltage() throws InstrCommException;

	/**
	 * Returns void and declares nothing; checked communication errors can reach the caller only
	 * through isSSMDiscoveryFinished.
	 */
	public void startSSMDiscovery();

	public Boolean isSSMDiscoveryFinished() throws InstrCommException;

	public String[] getSupportedChannels();
	   /**
	    * Polling follows the same start, check, fetch shape by signature: startPolling declares
	    * nothing, while isPollingFinished and getPollingResults declare InstrCommException and the
	    * results come back as an untyped Object array.
	    */
	   public void startPolling();
	    public Boolean isPollingFinished() throws InstrCommException;
	    public Object[] getPollingResults()  throws InstrCommException;
		public Boolean isConnectedViaNetwork();
	
		/**
		 * Returns primitive boolean, unlike most queries here that return Boolean, so it can never
		 * yield null.
		 */
		public boolean isPingingEnabled();
		
		
		/**
		 * Sets whether it is OK to ping the instrument
		 * @param _okToPing
		 */
		public void setFSMOKToPing(boolean _okToPing);
		



		/**
		 * Returns a Boolean and takes the timeout as the primitive int timeoutMS; unlike the other
		 * communication methods it declares no checked exception.
		 */
		public Boolean connectToInstrument(String channel, int timeoutMS);

}
