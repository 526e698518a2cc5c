/*
 * Wraps an MLMServerModel and forwards every call except isHardwareConnected to it. Through this
 * one object callers read HEM details, time, channels and battery voltages, run polling and SSM
 * discovery, and write HEM and per-SSM communication settings. Most methods are synchronized on
 * the proxy instance, so those calls reach the server one at a time from any number of threads.
 * Polling, SSM discovery and SSM detail lookup are each split into a call that starts the work and
 * separate calls that check for completion and read results. The proxy keeps no progress state of
 * its own, so the caller and the server decide the order. Only setHEMDisplayNAckEnable converts an
 * exception.
 */
package com.jalrivio.ruskin.core;

import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.instruments.HEMDescription;
import com.jalrivio.ruskin.instruments.SSMDescription;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.MLMServerModel;

import java.net.MalformedURLException;

import org.joda.time.LocalDateTime;

public class MLMProxy {
	
	/**
	 * The proxy's only state, shared by all methods and never null-checked. If it is null, every
	 * delegating call throws NullPointerException.
	 */
	private MLMServerModel server;
	
	/**
	 * Only stores the reference. MalformedURLException is declared, so callers must still catch or
	 * declare it.
	 */
	public MLMProxy(MLMServerModel server) throws MalformedURLException {
		this.server = server;
	}
	
	/**
	 * Not synchronized, unlike most methods here, so it can run while another thread holds the
	 * proxy's lock.
	 */
	public boolean isSimulated() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return (server.isSimulated());
	}
	
	/**
	 * Returns false without consulting the server, whatever the server's state.
	 */
	public boolean isHardwareConnected() {
		return false;
	}

	public synchronized HEMDescription getHEMDetails() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return server.getHEMDetails();
	}

	/**
	 * Wraps the server's time value in a Joda LocalDateTime, which carries no time zone.
	 */
	public synchronized LocalDateTime getHEMTime() throws RBRFatalException, RBRErrorException, RBRWarningException  {
		return new LocalDateTime(server.getTime());
	}
	
	/**
	 * toDateTime() places the local time in the JVM default time zone before it is converted to a
	 * java.util.Date. A null time throws before the server is reached.
	 */
	public synchronized void setHEMTime(LocalDateTime time) throws RBRFatalException, RBRWarningException, RBRErrorException {
		server.setTime(time.toDateTime().toDate());
	}
	
	/**
	 * Returns the server's array as is. The element types are whatever the server produces.
	 */
	public synchronized Object[] getSupportedChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return server.getSupportedChannels();
	}

	public synchronized Double getHEMBatteryVoltage() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return server.getHEMBatteryVoltage(); 
	}

	/**
	 * Battery voltage of the SSM selected by ssmId, read through the same lock as the HEM reading.
	 */
	public synchronized Double getSSMBatteryVoltage(String ssmId) throws RBRFatalException, RBRWarningException, RBRErrorException {
		return server.getSSMBatteryVoltage(ssmId); 
	}

	/**
	 * Only starts polling. Completion is checked with isPollingFinished and data is read with
	 * getPollingResults.
	 */
	public synchronized void startPolling() throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.startPolling(); 
 	}

	/**
	 * The lock is held only for this one call. A thread that loops here lets other threads' calls
	 * interleave between checks.
	 */
	public synchronized Boolean isPollingFinished() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return server.isPollingFinished();
	}

	public synchronized Object[] getPollingResults() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return server.getPollingResults();
	}

	/**
	 * Begins discovery on the server. Use isSSMDiscoveryFinished to learn when it is done.
	 */
	public synchronized void startSSMDiscovery() throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.startSSMDiscovery(); 
	}

	public synchronized Boolean isSSMDiscoveryFinished() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return server.isSSMDiscoveryFinished(); 
	}

	/**
	 * Starts a detail fetch for one SSM. isGetSSMDetailsFinished and getSSMDetails take the same
	 * ssmId.
	 */
	public synchronized void startGettingSSMDetails(String ssmId) throws RBRFatalException, RBRWarningException, RBRErrorException {
		server.startGettingSSMDetails(ssmId); 
	}

	public synchronized Boolean isGetSSMDetailsFinished(String ssmId) throws RBRFatalException, RBRWarningException, RBRErrorException {
		return server.isGetSSMDetailsFinished(ssmId);
	}

	public synchronized SSMDescription getSSMDetails(String ssmId) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return server.getSSMDetails(ssmId);
	}

	public synchronized void setHEMBaud(Integer baud) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setHEMBaud(baud); 
	}

	public synchronized void setHEMChannelTimeout(Double timeout) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setHEMChannelTimeout(timeout); 
	}

	public synchronized void setHEMCharTimeout(Double timeout)throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setHEMCharTimeout(timeout); 
	}

	public synchronized void setHEMCharTimeoutEnable(Boolean enable)throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setHEMCharTimeoutEnable(enable); 
	}

	public synchronized void setHEMDisplayAckEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setHEMDisplayAckEnable(enable); 
	}

	public synchronized void setHEMDisplayNAckEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// This is the only method that catches InstrCommException. It rethrows it as
		// RBRErrorException carrying just the message, so the original cause and stack trace are
		// not kept.
		try {
			server.setHEMDisplayNAckEnable(enable);
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public synchronized void setHEMEscapeCharCount(Integer count) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setHEMEscapeCharCount(count); 
	}

	public synchronized void setHEMEscapeCharHex(String hex) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setHEMEscapeCharHex(hex);
	}

	public synchronized void setHEMHWFlowControlEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// The proxy name uses HW, but the call goes to the server's
		// setHEMHardwareFlowControlEnable.
		server.setHEMHardwareFlowControlEnable(enable); 
	}

	public synchronized void setHEMMaxCharacters(Integer max) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setHEMMaxCharacters(max); 
	}

	public synchronized void setHEMMaxRetryCount(Integer count) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setHEMMaxRetryCount(count); 
	}

	public synchronized void setHEMPollEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setHEMPollEnable(enable); 
	}

	public synchronized void setHEMPollIntervalTime(Integer time) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setHEMPollIntervalTime(time); 
	}

	public synchronized void setHEMPollLatency(Integer latency) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setHEMPollLatency(latency); 
	}

	public synchronized void setHEMRequestAckEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setHEMRequestAckEnable(enable); 
	}

	public synchronized void setHEMSendCharAndEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setHEMSendCharAndEnable(enable); 
	}

	public synchronized void setHEMSendCharEnable(Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setHEMSendCharEnable(enable); 
	}

	public synchronized void setHEMSendCharHex(String hex) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setHEMSendCharHex(hex); 
	}

	public synchronized void setHEMSleepTimeout(Double timeout) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setHEMSleepTimeout(timeout); 
	}

	/**
	 * Every SSM setter takes ssmId first and forwards it unchanged with the value.
	 */
	public synchronized void setSSMBaud(String ssmId, Integer baud) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setSSMBaud(ssmId, baud); 
	}

	public synchronized void setSSMCharTimeout(String ssmId, Double timeout) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setSSMCharTimeout(ssmId, timeout); 
	}
	
	public synchronized void setSSMCharTimeoutEnable(String ssmId, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setSSMCharTimeoutEnable(ssmId, enable); 
	}

	public synchronized void setSSMDisplayAckEnable(String ssmId, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setSSMDisplayAckEnable(ssmId, enable); 
	}

	public synchronized void setSSMDisplayNAckEnable(String ssmId, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setSSMDisplayNAckEnable(ssmId, enable); 
	}

	public synchronized void setSSMEscapeCharCount(String ssmId, Integer count) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setSSMEscapeCharCount(ssmId, count); 
	}

	public synchronized void setSSMEscapeCharHex(String ssmId, String hex) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setSSMEscapeCharHex(ssmId, hex); 
	}

	/**
	 * Both groupID and gid are forwarded in that order, so swapping the arguments changes which
	 * value the server receives in each position.
	 */
	public synchronized void setSSMGID(String ssmId, Integer groupID, Integer gid) throws RBRFatalException, RBRWarningException, RBRErrorException {
		server.setSSMGID(ssmId, groupID, gid); 
	}

	public synchronized void setSSMLoggerIDEnable(String ssmId, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setSSMLoggerIDEnable(ssmId, enable); 
	}

	public synchronized void setSSMMaxCharacters(String ssmId, Integer max) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setSSMMaxCharacters(ssmId, max); 
	}

	public synchronized void setSSMMaxRetryCount(String ssmId, Integer count) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setSSMMaxRetryCount(ssmId, count); 
	}

	public synchronized void setSSMRequestAckEnable(String ssmId, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setSSMRequestAckEnable(ssmId, enable); 
	}
	
	public synchronized void setSSMSendCharAndEnable(String ssmId, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setSSMSendCharAndEnable(ssmId, enable); 
	}

	public synchronized void setSSMSendCharEnable(String ssmId, Boolean enable) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setSSMSendCharEnable(ssmId, enable); 
	}

	public synchronized void setSSMSendCharHex(String ssmId, String hex) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setSSMSendCharHex(ssmId, hex); 
	}

	public synchronized void setSSMSleepTimeout(String ssmId, Double timeout) throws RBRFatalException, RBRErrorException, RBRWarningException {
		server.setSSMSleepTimeout(ssmId, timeout); 
	}
}
