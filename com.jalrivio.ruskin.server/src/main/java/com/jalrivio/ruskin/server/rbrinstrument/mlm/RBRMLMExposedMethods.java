/*
 * Exposes instrument operations as public methods that each forward to a single ServerMLMModel
 * call and turn the model's checked communication, serial-port and argument exceptions into an
 * RBRXmlRpcException with ERROR severity and the original message. The model is handed in once
 * through init and is the only state besides the logger. Every other method dereferences it, so
 * init has to run first. General methods act on the HEM, and node methods take a gid string that
 * picks the SSM to act on. Discovery, polling and SSM detail reads are split into a start call
 * that returns 0 and an is...Finished check, with separate getters for polling results and
 * details.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.common.exceptions.RBRXmlRpcException;

import gnu.io.UnsupportedCommOperationException;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Every method except init is synchronized on this instance, so concurrent callers of the same
 * object reach the model one at a time. A model call that blocks keeps the lock and holds back
 * every other exposed call until it returns.
 */
public class RBRMLMExposedMethods
{
	/**
	 * Shared server logger, used here only for debug lines around reading and setting the HEM
	 * time.
	 */
	private Logger debugLogger = Log4JLogger.getServerLogger();
	/**
	 * Stays null until init runs. No method checks it before use, so a call made before init fails
	 * with a NullPointerException rather than an RBRXmlRpcException.
	 */
	private ServerMLMModel model;

	//////////////////////////
	// General MLM Commands //
	//////////////////////////

	public void init(ServerMLMModel model)
	{
		// Stores the model that every later call forwards to. Calling init again replaces it for
		// all calls made after that point.
		this.model = model;
	}

	public synchronized boolean isSimulated()
	{
		// This method declares no checked exception, so the model call it forwards to cannot throw
		// one either, and the flag passes through unchanged.
		return model.isSimulated();
	}

	public synchronized Object [] getSupportedChannels() throws RBRXmlRpcException
	{
		// There is no catch here, so an RBRXmlRpcException or unchecked exception from the model
		// reaches the caller as thrown.
		return model.getSupportedChannels();
	}
	
	public synchronized Integer startSSMDiscovery() throws RBRXmlRpcException
	{
		// Returns 0 as soon as the model call comes back and translates nothing. Progress is read
		// separately through isSSMDiscoveryFinished.
		model.startSSMDiscovery();
		return 0;
	}

	public synchronized Boolean isSSMDiscoveryFinished() throws RBRXmlRpcException
	{
		try{
			// Any InstrCommException, subclasses included, is rebuilt as an ERROR-severity
			// RBRXmlRpcException. Only its message text survives, not its type or stack trace.
			return model.isSSMDiscoveryFinished();
		}catch(InstrCommException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}
	}

	public synchronized Map<String, Object> getHEMDetails() throws RBRXmlRpcException
	{
		// The model's detail object is flattened with toMap into a string-keyed map. Nothing is
		// caught, so failures propagate as the model throws them.
		return model.getHEMDetails().toMap();
	}

	public synchronized Date getHEMTime() throws RBRXmlRpcException
	{
		// Declared outside the try so the value is still in scope for the log line and the return
		// once the catch block has been passed.
		Date t;
		try{
			t = model.getTime();
		}catch(InstrCommException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}
		// Reached only after a successful read, because any failure has already left the method
		// through the throw in the catch.
		debugLogger.debug("getTime: " + t);
		return t;
	}

	public synchronized Double getHEMBatteryVoltage() throws RBRXmlRpcException
	{
		try{
			// The voltage is returned boxed as a Double. A communication failure becomes an
			// RBRXmlRpcException instead of a value.
			return model.getHEMBatteryVoltage();
		}
		catch (InstrCommException e) {
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}
	}
	
	public synchronized Integer setHEMBaud(Integer baud) throws RBRXmlRpcException
	{
		try{
			// The baud value goes to the model unchanged, and the model may also reconfigure the
			// serial port. That is why the gnu.io UnsupportedCommOperationException is caught
			// alongside the communication and argument failures.
			model.setHEMBaud(baud);
		}
		catch(InstrCommNullReturnException e){
			// All five catch clauses build the same ERROR-severity exception from the caught
			// message. A caller can tell a null reply, an unknown command, a rejected port setting
			// and a bad argument apart only by the message text.
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(UnsupportedCommOperationException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		// Reached only when none of the caught exceptions occurred, so 0 means the model call
		// returned normally.
		return 0;
	}

	public synchronized Integer setHEMChannelTimeout(Double timeout) throws RBRXmlRpcException
	{
		try{
			// The Double timeout is passed as given, including null, because no check happens
			// here. An RBRIllegalArgumentException from the model is wrapped the same way as the
			// two communication failures.
			model.setHEMChannelTimeout(timeout);
		}
		catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setHEMCharTimeout(Double timeout) throws RBRXmlRpcException	{
		try{
			// Same pattern as setHEMChannelTimeout: the value goes straight to the model, and
			// null-return, unknown-command and argument failures collapse into one ERROR-severity
			// exception.
			model.setHEMCharTimeout(timeout);
		}
		catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setHEMCharTimeoutEnable(Boolean enable) throws RBRXmlRpcException {
		try{
			// The flag goes to the model unchanged. Only null-return and unknown-command failures
			// are translated here, so anything else the model throws propagates as is.
			model.setHEMCharTimeoutEnable(enable);
		}
		catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setHEMDisplayAckEnable(Boolean enable) throws RBRXmlRpcException
	{
		try{
			// Same two-exception translation as setHEMCharTimeoutEnable. The Boolean is forwarded
			// without a null check.
			model.setHEMDisplayAckEnable(enable);
		}
		catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setHEMDisplayNAckEnable(Boolean enable) throws RBRXmlRpcException
	{
		try{
			// Same handling as setHEMDisplayAckEnable, for the negative-acknowledge flag.
			model.setHEMDisplayNAckEnable(enable);
		}
		catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setHEMEscapeCharHex(String hex) throws RBRXmlRpcException
	{
		try{
			// The hex string is handed to the model undecoded. Any parsing or format checking
			// happens there, since nothing here inspects it.
			model.setHEMEscapeCharHex(hex);
		}
		catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setHEMEscapeCharCount(Integer count) throws RBRXmlRpcException
	{
		try{
			// The count is forwarded unchanged, and only null-return and unknown-command failures
			// are translated.
			model.setHEMEscapeCharCount(count);
		}
		catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setHEMMaxCharacters(Integer maxCharacters) throws RBRXmlRpcException
	{
		try{
			// Same two-exception translation as the other HEM flag and count setters. The limit
			// itself is not checked here.
			model.setHEMMaxCharacters(maxCharacters);
		}
		catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}
	
	public synchronized Integer setHEMPollLatency(Integer latency) throws RBRXmlRpcException
	{
		try{
			// Unlike the plain count setters, this one also catches RBRIllegalArgumentException,
			// so a latency the model refuses reaches the caller as an ERROR-severity
			// RBRXmlRpcException.
			model.setHEMPollLatency(latency);
		}
		catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setHEMPollEnable(Boolean enable) throws RBRXmlRpcException
	{
		try{
			// The flag is forwarded unchanged. Starting a poll is a separate call, startPolling.
			model.setHEMPollEnable(enable);
		}
		catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer startPolling() throws RBRXmlRpcException
	{
		// As with startSSMDiscovery, nothing is caught and 0 comes back once the model call
		// returns. Completion is checked with isPollingFinished and the data is read with
		// getPollingResults.
		model.startPolling();
		return 0;
	}

	public synchronized Boolean isPollingFinished() throws RBRXmlRpcException
	{
		try{
			// Any InstrCommException raised while checking is rebuilt as an ERROR-severity
			// RBRXmlRpcException carrying its message.
			return model.isPollingFinished();
		}catch(InstrCommException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}
	}

	public synchronized Object [] getPollingResults() throws RBRXmlRpcException
	{
		try{
			// Returns the model's result array unchanged. Communication failures while reading it
			// are wrapped like those in the other getters.
			return model.getPollingResults();
		}catch(InstrCommException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}
	}

	public synchronized Integer setHEMPollIntervalTime(Integer intervalTime) throws RBRXmlRpcException
	{
		try{
			// The interval is forwarded unchanged, and the model's argument exception is
			// translated along with the two communication failures.
			model.setHEMPollIntervalTime(intervalTime);
		}
		catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setHEMMaxRetryCount(Integer retryCount) throws RBRXmlRpcException
	{
		try{
			// Only null-return and unknown-command failures are translated. The retry count is not
			// range-checked here.
			model.setHEMMaxRetryCount(retryCount);
		}
		catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	
	
	public synchronized Integer setHEMRequestAckEnable(Boolean enable) throws RBRXmlRpcException
	{
		try{
			// Same two-exception translation as the other HEM enable setters.
			model.setHEMRequestAckEnable(enable);
		}
		catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setHEMSendCharEnable(Boolean enable) throws RBRXmlRpcException
	{
		try{
			// The flag is forwarded unchanged, and null-return and unknown-command failures become
			// ERROR-severity exceptions.
			model.setHEMSendCharEnable(enable);
		}
		catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setHEMSendCharAndEnable(Boolean enable) throws RBRXmlRpcException
	{
		try{
			// A single Boolean goes to the model. Any combined effect on the send character is the
			// model's doing, since this method only forwards the flag.
			model.setHEMSendCharAndEnable(enable);
		}
		catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setHEMSendCharHex(String hex) throws RBRXmlRpcException
	{
		try{
			// As with setHEMEscapeCharHex, the hex string is passed through undecoded.
			model.setHEMSendCharHex(hex);
		}
		catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setHEMSleepTimeout(Double timeout) throws RBRXmlRpcException
	{
		try{
			// The Double timeout is forwarded unchanged, and the model's argument exception is
			// translated along with the communication failures.
			model.setHEMSleepTimeout(timeout);
		}
		catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setHEMTime(Date time) throws RBRXmlRpcException
	{
		// Logged before the model call, so the requested time is recorded even when setting it
		// fails.
		debugLogger.debug("setTime(): " + time);
		try{
			// The Date goes to the model as given. An RBRIllegalArgumentException from the model
			// is wrapped the same way as the communication failures.
			model.setTime(time);
		}
		catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	////////////////////////////////
	// Node Specific MLM Commands //
	////////////////////////////////

	public synchronized Map<String, Object> getSSMDetails(String gid) throws RBRXmlRpcException
	{
		try{
			// The gid selects the node. The model's detail object is flattened with toMap, and any
			// InstrCommException is rebuilt as an ERROR-severity RBRXmlRpcException.
			return model.getSSMDetails(gid).toMap();
		}catch(InstrCommException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
	}
		
	public synchronized Boolean isGetSSMDetailsFinished(String gid) throws RBRXmlRpcException
	{
		try{
			// Answers for the node named by gid, so a caller should pass the same gid it gave to
			// startGettingSSMDetails.
			return model.isGetSSMDetailsFinished(gid);
		}catch(InstrCommException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
	}

	public synchronized Integer startGettingSSMDetails(String gid) throws RBRXmlRpcException
	{
		try{
			// Only an RBRIllegalArgumentException is translated here. On success 0 is returned,
			// and the result is later read with isGetSSMDetailsFinished and getSSMDetails using
			// the same gid.
			model.startGettingSSMDetails(gid);
		}catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}
	
	public synchronized Double getSSMBatteryVoltage(String gid) throws RBRXmlRpcException
	{
		try{
			// Returns the node's voltage boxed as a Double. Null-return, unknown-command and
			// argument failures all become ERROR-severity exceptions.
			return model.getSSMBatteryVoltage(gid);
		}catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
	}


	public synchronized Integer setSSMSleepTimeout(String gid, Double timeout) throws RBRXmlRpcException
	{
		try{
			// The node setters from here on share one shape: gid and value go to the model
			// untouched, null-return, unknown-command and argument exceptions are rewrapped with
			// their message, and 0 is returned on success.
			model.setSSMSleepTimeout(gid, timeout);
		}catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setSSMBaud(String gid, Integer baud) throws RBRXmlRpcException
	{
		try{
			// Like setHEMBaud, this one also catches InstrCommException and the gnu.io
			// UnsupportedCommOperationException, giving five catch clauses that all produce the
			// same ERROR-severity result.
			model.setSSMBaud(gid, baud);
		}catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(UnsupportedCommOperationException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setSSMLoggerIDEnable(String gid, Boolean enable) throws RBRXmlRpcException
	{
		try{
			// The node's flag is forwarded unchanged under the shared node-setter pattern.
			model.setSSMLoggerIDEnable(gid, enable);
		}catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setSSMMaxRetryCount(String gid, Integer retryCount) throws RBRXmlRpcException
	{
		try{
			// The retry count is forwarded with its gid. Range checks, if any, are left to the
			// model.
			model.setSSMMaxRetryCount(gid, retryCount);
		}catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setSSMMaxCharacters(String gid, Integer maxCharacters) throws RBRXmlRpcException
	{
		try{
			// The limit is passed to the model for the node named by gid.
			model.setSSMMaxCharacters(gid, maxCharacters);
		}catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setSSMSendCharHex(String gid, String hex) throws RBRXmlRpcException
	{
		try{
			// As with the HEM variant, the hex string reaches the model undecoded.
			model.setSSMSendCharHex(gid, hex);
		}catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setSSMSendCharEnable(String gid, Boolean enable) throws RBRXmlRpcException
	{
		try{
			// The node flag is forwarded unchanged. Null is not rejected here.
			model.setSSMSendCharEnable(gid, enable);
		}catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setSSMSendCharAndEnable(String gid, Boolean enable) throws RBRXmlRpcException
	{
		try{
			// A single Boolean is forwarded for the node, and any effect on the send character
			// itself comes from the model.
			model.setSSMSendCharAndEnable(gid, enable);
		}catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setSSMCharTimeout(String gid, Double timeout) throws RBRXmlRpcException
	{
		try{
			// The Double timeout goes to the model with its gid. An argument exception from the
			// model is wrapped like the communication failures.
			model.setSSMCharTimeout(gid, timeout);
		}catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setSSMCharTimeoutEnable(String gid, Boolean enable) throws RBRXmlRpcException
	{
		try{
			// The node's char-timeout flag is forwarded unchanged under the shared pattern.
			model.setSSMCharTimeoutEnable(gid, enable);
		}catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setSSMEscapeCharHex(String gid, String hex) throws RBRXmlRpcException
	{
		try{
			// The escape hex string is passed undecoded to the model for the node named by gid.
			model.setSSMEscapeCharHex(gid, hex);
		}catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setSSMEscapeCharCount(String gid, Integer count) throws RBRXmlRpcException
	{
		try{
			// The count is forwarded with its gid. It is not validated here.
			model.setSSMEscapeCharCount(gid, count);
		}catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setSSMRequestAckEnable(String gid, Boolean enable) throws RBRXmlRpcException
	{
		try{
			// The node flag is forwarded. Failures are translated like those of the other node
			// setters.
			model.setSSMRequestAckEnable(gid, enable);
		}catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setSSMDisplayAckEnable(String gid, Boolean enable) throws RBRXmlRpcException
	{
		try{
			// Same handling as setSSMRequestAckEnable, for the display-acknowledge flag.
			model.setSSMDisplayAckEnable(gid, enable);
		}catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	public synchronized Integer setSSMDisplayNAckEnable(String gid, Boolean enable) throws RBRXmlRpcException
	{
		try{
			// Same handling as setSSMDisplayAckEnable, for the negative-acknowledge flag.
			model.setSSMDisplayNAckEnable(gid, enable);
		}catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		return 0;
	}

	/**
	 * The node is addressed by the gid string, while groupID and newGID are integers. All three
	 * go to the model as given, and any range checks belong to the model.
	 */
	public synchronized Integer setSSMGID(String gid, Integer groupID, Integer newGID) throws RBRXmlRpcException
	{
		try{
			// Any of the three caught exceptions becomes an ERROR-severity RBRXmlRpcException
			// carrying only the message.
			model.setSSMGID(gid, groupID, newGID);
		}catch(InstrCommNullReturnException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(InstrCommUnknownCommandException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		catch(RBRIllegalArgumentException e){
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR, e.getMessage());
		}		
		// Reached only when the model call returned without one of the caught exceptions.
		return 0;
	}

}
