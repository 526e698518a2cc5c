package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.L2.common.SubSecondPeriod;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryDescription;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.MLMBaudrates;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.LoggerCommands.Command;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.LoggerCommands.Key;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RS232Transport;

import gnu.io.UnsupportedCommOperationException;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;

public class PhysicalL2 implements IL2, IProtocol
{
	final IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();

	private Logger debugLogger = Log4JLogger.getServerLogger();

	protected ITransport transport;

	private L2CommandHandler commandhandler;

	private L2Description description;

	private L2FactoryDescription factoryDescription;

	protected String firmwareString;

	protected int timetillsleep;
	
	protected Boolean expectResponseFromSetCommands = true;
	
	protected Date lastNowDate;
	
	protected Boolean isErasingMemory = false;
	
	/**
	 * Matches one reply line up to its CR LF terminator.
	 */
	protected String generalReceiveExpression = "(.*)\r\n";

	private Boolean isInitialising;
	
	private L2State state;
	
	private Boolean failToInterrogate = false;
	
	/**
	 * Default reply timeout for reads. It is also the base unit of the wait after a baud change.
	 */
	private Integer timeout = L2CommandHandler.TIMEOUT_GENERAL;

	private Long lockKey = 0L;
	
	private Boolean startNow = false;

	/**
	 * Read sampling details from the instrument (annoyingly, everything related to sampling happens in the same sub-menu [well sort of...])
	 * @throws InstrCommException
	 */
	private void readSamplingDetails() throws InstrCommException {
		// All instrument I/O in this class is serialised on the command handler, so a command and
		// its reply are never interleaved with another caller's.
		synchronized (commandhandler) {
			try {

				String valueFromLogger = commandhandler.readValueFromLogger(Command.SAMPLING, generalReceiveExpression,timeout);

				HashMap<String, String> keypairs = commandhandler.parseKeyValuesFromResponse(Command.SAMPLING.toString(), valueFromLogger);

				keypairs.containsKey(Key.SCHEDULE.getLowerCaseText());//schedule is not used
				if(keypairs.containsKey(Key.MODE.getLowerCaseText())) {//only set if present
					description.setSamplingMode(L2SamplingMode.StringToMode(keypairs.get(Key.MODE.getLowerCaseText())));
					if(description.getSamplingMode().equals(L2SamplingMode.UNKNOWN)) {
						description.setSamplingMode(L2SamplingMode.CONTINUOUS);//default if mode unknown
					}
				}
				else {
					description.setSamplingMode(L2SamplingMode.CONTINUOUS);//default if mode not detected
				}

				if(keypairs.containsKey(Key.PERIOD.getLowerCaseText())) {//only set if present
					//Sanity check this
					String generalSamplingPeriod = keypairs.get(Key.PERIOD.getLowerCaseText());
					Integer intgeneralSamplingPeriod;
					// A plain integer is taken as milliseconds. Below 1000 it is kept only when
					// the current mode allows fast sampling and the value matches a
					// SubSecondPeriod. Otherwise it falls back to 1000.
					try {//first case is to test it the period field has already been upgraded for newer instruments => take the value as is in that case
						intgeneralSamplingPeriod = Integer.parseInt(generalSamplingPeriod);
						if(intgeneralSamplingPeriod < 1000) {
							Boolean fast = false;

							// This check reads the mode set just above, so the mode keys must be
							// parsed before the period.
							if( (description.getSamplingMode().equals(L2SamplingMode.AVERAGE) && description.hasFastAverage()) ||
								(description.getSamplingMode().equals(L2SamplingMode.TIDE) && description.hasFastTide()) ||
								(description.getSamplingMode().equals(L2SamplingMode.BURST) && description.hasFastBurst()) ||
								(description.getSamplingMode().equals(L2SamplingMode.WAVE) && description.hasFastWave()) ||
								(description.getSamplingMode().equals(L2SamplingMode.CONTINUOUS) && description.hasFastContinuous()))
							{
								for (SubSecondPeriod p : SubSecondPeriod.values()) {
									if(p.getPeriod().equals(intgeneralSamplingPeriod)) {
										fast = true;
										break;
									}
								}
							}

							if(!fast) {
								debugLogger.info("Sampling period seems bogus so we are setting it to 1000ms");
								intgeneralSamplingPeriod = 1000;
							}
						}
					}
					catch(NumberFormatException pe) {

						try {
							// A non-numeric period is converted as whole seconds times 1000 plus
							// the sub-second part in milliseconds, e.g. 2 and 500 give 2500.
							Integer del = L2Utilities.convertRBRLogger2SampleRateStringtoInteger( generalSamplingPeriod);
							intgeneralSamplingPeriod = del*1000 + L2Utilities.convertRBRLogger2SampleRateStringtoSubSeccondInteger(generalSamplingPeriod);
						}
						catch(RBRIllegalArgumentException e) {
							throw new InstrCommException("Garbled response from instrument: " + description.getLoggingSamplingPeriod());
						}
					}

					description.setLoggingSamplingPeriod(intgeneralSamplingPeriod);

				}

				if(keypairs.containsKey(Key.BURSTLENGTH.getLowerCaseText())) {//only set if present
					String burstingCount = keypairs.get(Key.BURSTLENGTH.getLowerCaseText());
					// A non-numeric burst length throws NumberFormatException, which is not caught
					// in this method.
					description.setBurstingCount(Integer.parseInt(burstingCount));
				}

				if(keypairs.containsKey(Key.BURSTINTERVAL.getLowerCaseText())) {//only set if present
					//Sanity check this
					Integer intburstinginterval = Integer.parseInt(keypairs.get(Key.BURSTINTERVAL.getLowerCaseText()));

					// A negative interval resets both the interval and the count, to 1000 ms and 2
					// samples.
					if(intburstinginterval < 0) {
						intburstinginterval = 1000;
						debugLogger.info("Burst interval seems bogus so we are setting it to 1000ms and count to 2");
						description.setBurstingCount(2);
					}
					else if(intburstinginterval < 1000) {//we may have fast burst

						Boolean fast = false;

						// Sub-second burst intervals are accepted only when fast continuous is
						// available, not fast burst.
						if(description.hasFastContinuous()) {
							for (SubSecondPeriod p : SubSecondPeriod.values()) {
								if(p.getPeriod().equals(intburstinginterval)) {
									fast = true;
									break;
								}
							}
						}

						if(!fast) {
							debugLogger.info("Burst interval seems bogus so we are setting it to 1000ms and count to 2");
							intburstinginterval = 1000;
							description.setBurstingCount(2);
						}

					}
					description.setBurstingInterval(intburstinginterval);
				}

			} catch (InstrCommCommandException e1) {
				// Code 9 marks the factory description as capable of fast continuous but not
				// allowed, and turns fast continuous off in the description.
				if(e1.getExceptionCode() == 9) {

					factoryDescription.setCapableFastContinuous(true);
					factoryDescription.allowFastContinuous(false);
					description.setHasFastConinuous(false);
				}
				else {
					this.getLoggingSamplingPeriod();
					// For firmware up to 10.22, tide and wave support is inferred from the channel
					// list. Bursting or averaging with at most two channels, one of them pressure,
					// enables waves or tides. A current BURST or AVERAGE mode is relabelled WAVE
					// or TIDE.
					if(description.getFirmwareVersion() <= 10.22) {

						//Tides/waves: only with at most 2 channels, one of them being pressure
						if(description.hasBursting() && description.getChannels().length <= 2) {
							//Do we have pressure?
							for(Object channel : description.getChannels()){
								// Channels are cast to String, so any non-String entry throws
								// ClassCastException here.
								if(((String) channel).equals(L2ChannelKeyEnum.PRESSURE.getKey())) {
									if(description.getSamplingMode().equals(L2SamplingMode.BURST)) {
										description.setSamplingMode(L2SamplingMode.WAVE);
									}
									description.setHasWaves(true);
									break;
								}
							}
						}

						if(description.hasAveraging() && description.getChannels().length <= 2) {
							for(Object channel : description.getChannels()){
								if(((String) channel).equals(L2ChannelKeyEnum.PRESSURE.getKey())) {
									if(description.getSamplingMode().equals(L2SamplingMode.AVERAGE)) {
										description.setSamplingMode(L2SamplingMode.TIDE);
									}
									description.setHasTides(true);
									break;
								}
							}
						}

					}
				}
			}
		}
	}

	//Getters
	/**
	 * get the instruments current logging start time
	 * @return the start time of the next logging
	 */
	public Date getLoggingStartTime() throws InstrCommException {

		String response = null;
		try{
			synchronized (commandhandler) {

				response = commandhandler.readValueFromLogger(Command.STARTTIME, generalReceiveExpression,timeout);

				response = commandhandler.parseValueFromResponse(Command.STARTTIME.toString(), response);
			}
			description.setLoggingStartTime(L2Utilities.convertRBRLogger2StringToDate(response));

		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException("Garbled response: " + response);
		}

		// The start-now flags are cleared only after a start time has been read and parsed. A
		// garbled reply throws first and leaves them as they were.
		description.setStartNow(false);
		startNow = false;
		return description.getLoggingStartTime();
	}
	/**
	 * get the instruments memory capacity used
	 * @return the memory capacity used in bytes
	 */

	public Integer getMemoryUsed() throws InstrCommException {

		Integer res = 0;
		String response;
		synchronized (commandhandler) {

			String keyvalres = commandhandler.readValueFromLogger(Command.MEMINFO,Key.USED,generalReceiveExpression);

			response = commandhandler.parseValueFromResponse(Command.MEMINFO.toString()  + " " + Key.USED.toString(), keyvalres);

		}
		// The " bytes" suffix is removed before parsing. A value above Integer.MAX_VALUE throws
		// NumberFormatException. Negative values are reported as 0.
		res = Integer.parseInt(response.replace(" bytes", ""));
		res = res >= 0 ? res : 0;//cannot use less than 0
		return res;
	}
	/**
	 * get the instruments memory capacity
	 * @return the instruments memory capacity
	 */

	public Integer getMemoryCapacity() throws InstrCommException {

		Integer res = 0;
		String response;
		synchronized (commandhandler) {
			String keyvalres = commandhandler.readValueFromLogger(Command.MEMINFO,Key.CAPACITY,generalReceiveExpression);

			response = commandhandler.parseValueFromResponse(Command.MEMINFO.toString() + " " + Key.CAPACITY.toString() , keyvalres);
		}
		res = Integer.parseInt(response.replace(" bytes", ""));
		res = res >= 0 ? res : 0;//cannot use less than 0
		return res;
	}
	/**
	 * get the instruments model name
	 * @return the instruments model name
	 */

	public String getModel() {
		return description.getModel();
	}
	/**
	 * get the instruments port name
	 * @return the instruments port name
	 */
	public String getPort() {
		return transport.getName();
	}
	/**
	 * get the instruments current number of channels i.e. the maximum channels to log for this logging "run"
	 * @return the number of channels
	 */
	public Integer getNumberOfInstrumentChannels() {
		return description.getChannels().length;
	}
	/**
	 * get the instruments serial ID
	 * @return the instruments serial ID
	 */
	public String getSerialID() {
		return description.getSerialID();
	}
	/**
	 * get the instruments current time
	 * @return the instruments current time
	 */
	public Date getTime() throws InstrCommException{

		String response;
		synchronized (commandhandler) {
			response = commandhandler.readValueFromLogger(Command.NOW, generalReceiveExpression,timeout);
			response = commandhandler.parseValueFromResponse(Command.NOW.toString(), response);
		}
		try {

			// lastNowDate and lockKey change only when the reply parses. A garbled reply leaves
			// both at their previous values.
			lastNowDate = L2Utilities.convertRBRLogger2StringToDate(response);

			lockKey = computeKey(lastNowDate);

			return lastNowDate;
		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException("Garbled response from instrument: " + response);
		}

	}
	public int getTimeTillSleep() {
		return timetillsleep;
	}
	//Probes
	/**
	 * test if the instruments is connected or not
	 * @return the connection status
	 */
	public Boolean isConnected() {

		String response;

		Boolean isConnected = false;

		HashMap<String, String> keypairs;

		try {
			synchronized (commandhandler) {

				response = commandhandler.readValueFromLogger(Command.ID, generalReceiveExpression,timeout);

				keypairs = commandhandler.parseKeyValuesFromResponse(Command.ID.toString(), response);
			}
		} catch (Exception IC) {
			return isConnected;
		}

		// Missing keys leave the previously known model, serial and version untouched.
		if(keypairs.containsKey(Key.MODEL.getLowerCaseText())) {
			description.setModel(keypairs.get(Key.MODEL.getLowerCaseText()));
		}
		if(keypairs.containsKey(Key.SERIAL.getLowerCaseText())) {
			description.setSerialID(keypairs.get(Key.SERIAL.getLowerCaseText()));
		}
		if(keypairs.containsKey(Key.VERSION.getLowerCaseText())) {
			firmwareString = keypairs.get(Key.VERSION.getLowerCaseText());
			// An X in the version string marks a developer build and is read as the decimal point
			// when parsing the number. Parse failures here are not caught.
			description.setIsDeveloperVersion(firmwareString.toUpperCase().contains("X"));
			description.setFirmwareVersion(Double.parseDouble(firmwareString.toUpperCase().replace("X", ".")));
			// The factory description gets the raw version string only when the
			// FACTORYAUTHENTICATION preference is set.
			if(dataStore.getBoolean("FACTORYAUTHENTICATION")) {
				factoryDescription.setFirmwareVersion(firmwareString);
			}
		}
		isConnected = true;
		return isConnected;
	}
	/**
	 * test if the instruments is connected via network or not
	 * @return the network connection status
	 */
	public Boolean isConnectedViaNetwork() {
		return description.isConnectedViaNetwork();
	}
	/**
	 * test if the instruments is developer logger version or not
	 * @return the developer version status
	 */
	public Boolean isDeveloperVersion() {
		return description.isDeveloperVersion();
	}
	/**
	 * test if the instruments is currently logging or not
	 * @return the logging status
	 */
	public Boolean isLoggingEnabled() throws InstrCommException{
		return this.getInstrumentState().isEnabled();
	}
	/**
	 * get the instruments current state; returns the cached state immediately while initialising this instrument
	 * @return the instrument state
	 */
	final public synchronized L2State getInstrumentState() throws InstrCommException{
		// While memory is being erased, ERASING is returned without querying the instrument.
		if(isErasingMemory) {
			debugLogger.fatal("ERASING");
			return L2State.ERASING;
		}
		else if(isInitialising && state != null)  {
			return state;
		}
		String response;
		synchronized (commandhandler) {
			response = commandhandler.readValueFromLogger(Command.STATUS, generalReceiveExpression,timeout);
			response = commandhandler.parseValueFromResponse(Command.STATUS.toString(), response);
		}
		state = L2State.StringToState(response);
		return state;
	}
	/**
	 * test if the instruments is supported or not
	 * @return the supported status
	 */
	public Boolean isSupported() {
	    // Supported only when the firmware is at least the minimum version and interrogation has
	    // not failed.
	    if(description.getFirmwareVersion() >= Version.MIN_L2_SUPPORTED_FIRMWARE_VERSION && !failToInterrogate) {
	      return true;
	    }
	    return false;
	}
	/**
	 * test if the instruments is virgin i.e. with uninitialised data, like fresh from the factory
	 * @return the virgin status
	 */
	public Boolean isVirgin() {
		// An instrument with no configured channels is treated as virgin.
		if(description.getChannels().length == 0) {
			return true;
		}
		return false;
	}
	//Setters
	/**
	 * pushes the instruments serial connection speed up to the logger
	 * @return success
	 */
	public Boolean setSerialConnectionSpeed(L2Description description) throws RBRIllegalArgumentException, InstrCommException {
		// Firmware below 10.508 uses the BAUDRATE command. Newer firmware uses the baudrate key of
		// the SERIAL command.
		if(description.getFirmwareVersion() < 10.508) {
			return this.setBaudRate(description.getSerialConnectionSpeed());
		}
		return this.setSerialConnectionSpeed(description.getSerialConnectionSpeed());
	}
	/**
	 * pushes the instruments serial connection speed up to the logger
	 * @return success
	 */
	public Boolean setSerialConnectionSpeed(Integer baudrate) throws RBRIllegalArgumentException, InstrCommException {

		HashMap<String,String> columns = new HashMap<String,String>();
		columns.put(Key.BAUDRATE.toString(), baudrate.toString());

		synchronized (commandhandler) {
			if(Link.StringToLink(description.getLink()).equals(Link.SERIAL)) {

				//key logic, if baud is already what you are trying to set it two, then do nothing:
				if(((RS232Transport)transport).getBaud() == baudrate) {
					debugLogger.info("baud rate already set to " + baudrate);
					return true;
				}

				// No reply is awaited, because the instrument switches speed and its answer may
				// not arrive at the old rate.
				commandhandler.writeMulipleValuesToLogger(Command.SERIAL,columns,false);

				// The sleep is computed from the port's current (old) baud, so it must happen
				// before setBaud. It gives the instrument time to act before the local port
				// changes.
				try {//wait a multiple of the timeout depending on the current baudrate before switching the port:
					Thread.sleep(MLMBaudrates.baudToBaudrate(((RS232Transport)transport).getBaud()).getResponseTimeMultiplier() * timeout);
				} catch (InterruptedException e) {
					debugLogger.error(e.getMessage());
				}

				try {
					((RS232Transport)transport).setBaud(baudrate);
				} catch (UnsupportedCommOperationException e) {
					debugLogger.error("Cannot set Serial Port Baud Rate to: " + baudrate.toString() );
				}
				// Bytes left over from the speed change are purged before the read-back query.
				commandhandler.purgeRX();
				//need to ask things again to check that baudrate has been set correctly:

				String keyvalres = commandhandler.readValueFromLogger(Command.SERIAL, generalReceiveExpression,timeout);
				HashMap<String, String> keypairs = commandhandler.parseKeyValuesFromResponse(Command.SERIAL.toString(), keyvalres);


				// A mismatched or missing read-back is only logged. The method still returns true,
				// and the description keeps its old speed.
				if(keypairs.containsKey(Key.BAUDRATE.getLowerCaseText())) {
					if(Integer.parseInt(keypairs.get(Key.BAUDRATE.getLowerCaseText())) == baudrate) {
						debugLogger.info(Command.SERIAL.toString() + " " + Key.BAUDRATE.toString() + " was set correctly");
						description.setSerialConnectionSpeed(baudrate);//remember this baudrate
						commandhandler.purgeRX();

					}
					else{
						debugLogger.info(Command.SERIAL.toString() + " " + Key.BAUDRATE.toString() + " was not set correctly");
						commandhandler.purgeRX();
					}
				}

			}
			else {
			//we wont verify this...
				if(!commandhandler.writeMulipleValuesToLogger(Command.SERIAL,columns,expectResponseFromSetCommands)) {
					debugLogger.info(Command.SERIAL.toString() + " " + Key.BAUDRATE.toString() + " was not set correctly");
					return false;
				}
				else {
					description.setSerialConnectionSpeed(baudrate);
					if(expectResponseFromSetCommands) {
						debugLogger.warn(Command.SERIAL.toString() + " " + Key.BAUDRATE.toString() + " was set correctly");
					}
					else {
						debugLogger.info(Command.SERIAL.toString() + " " + Key.BAUDRATE.toString() + " was set correctly");
					}
				}
			}
		}
		return true;
	}
	public Boolean setBaudRate(Integer baudrate) throws RBRIllegalArgumentException, InstrCommException {

		String response;
		synchronized (commandhandler) {
			if(Link.StringToLink(description.getLink()).equals(Link.SERIAL)) {
				//key logic, if baud is already what you are trying to set it two, then do nothing:
				if(((RS232Transport)transport).getBaud() == baudrate) {
					debugLogger.info("baud rate already set to " + baudrate);
					return true;
				}

				// No reply is awaited here, because the instrument changes speed right after this
				// command.
				commandhandler.writeSingleValueToLogger(Command.BAUDRATE, baudrate.toString(),false);

				// The wait uses the old baud's multiplier, so it must come before the port is
				// switched.
				try {//wait a multiple of the timeout depending on the current baudrate before switching the port:
					Thread.sleep(MLMBaudrates.baudToBaudrate(((RS232Transport)transport).getBaud()).getResponseTimeMultiplier() * timeout);
				} catch (InterruptedException e) {
					debugLogger.error(e.getMessage());
				}

				try {
					((RS232Transport)transport).setBaud(baudrate);
				} catch (UnsupportedCommOperationException e) {//for completeness;
					debugLogger.error("Cannot set Serial Port Baud Rate to: " + baudrate.toString() );
				}
				commandhandler.purgeRX();
				//need to ask things again to check that baudrate has been set correctly:

				response = commandhandler.readValueFromLogger(Command.BAUDRATE, generalReceiveExpression,timeout);

				response = commandhandler.parseValueFromResponse(Command.BAUDRATE.toString(), response);

				// A non-numeric read-back throws NumberFormatException. A different value is only
				// logged, and true is still returned.
				if(Integer.parseInt(response) == baudrate) {
					debugLogger.warn(Command.BAUDRATE.toString() + " was set correctly");
					description.setSerialConnectionSpeed(baudrate);//remember this baudrate
					commandhandler.purgeRX();

				}
				else{
					debugLogger.info(Command.BAUDRATE.toString() + " was not set correctly");
					commandhandler.purgeRX();
				}
			}
			else {
			//we wont verify this...
				if(!commandhandler.writeSingleValueToLogger(Command.BAUDRATE, baudrate.toString(),expectResponseFromSetCommands)) {
					debugLogger.warn(Command.BAUDRATE.toString() + " was NOT set correctly");
					return false;
				}
				else {
					description.setSerialConnectionSpeed(baudrate);
					if(expectResponseFromSetCommands) {
						debugLogger.info(Command.BAUDRATE.toString() + " was set correctly");
					}
					else {
						debugLogger.warn("No verification that " + Command.BAUDRATE.toString() + " was set correctly yet");
					}
				}
			}
		}
		return true;
	}
	/**
	 * pushes the passed in instruments serial connection speed up to the logger
	 * @return success
	 */
	public Boolean setSerialConnectionSpeed(L2FactoryDescription description) throws RBRIllegalArgumentException, InstrCommException {
		return this.setSerialConnectionSpeed(description.getSerialConnectionSpeed());
	}
	
	public Boolean isErasingMemory() {
		return isErasingMemory;
	}
}
