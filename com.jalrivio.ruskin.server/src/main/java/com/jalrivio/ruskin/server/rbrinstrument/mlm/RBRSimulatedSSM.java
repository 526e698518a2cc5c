package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.instruments.ID_DR1050;
import com.jalrivio.ruskin.instruments.ID_TDR2050;
import com.jalrivio.ruskin.instruments.ID_TGR1050HT;
import com.jalrivio.ruskin.instruments.ID_TGR2050;
import com.jalrivio.ruskin.instruments.ID_TR1050;
import com.jalrivio.ruskin.instruments.ID_TR1060;
import com.jalrivio.ruskin.instruments.ID_TWR2050;
import com.jalrivio.ruskin.instruments.ID_XR420;
import com.jalrivio.ruskin.instruments.ID_XR620;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.instruments.SSMDescription;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.RBRSimulatedLogger;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.MLMBaudrates;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Simulates an SSM that reports fixed or configured settings and, in passthru mode, attaches a
 * randomly chosen simulated logger to the transport.
 */
public class RBRSimulatedSSM {

	private Logger debugLogger = Log4JLogger.getServerLogger();

	private ITransport transport;
	/**
	 * Created on the first connectToLogger and kept afterwards, so later reconnects reuse the same
	 * logger model instead of drawing a new one.
	 */
	private RBRSimulatedLogger instrument;
	/**
	 * True only between connectToLogger and disconnectFromLogger; connectToLogger checks it so the
	 * instrument is not attached to the transport twice.
	 */
	private Boolean inPassThru = false;

	// some fields used to hold info about current connected and simulated
	// logger
	private LoggerDescription logger;

	// SSM parameters
	private Double firmwareVersion;
	private String model;
	private String serialID;

	private Integer baud;
	private String hardwareVersion;
	private Double sleepTimeout;
	private Double batteryVoltage;
	private String loggerID;

	// configuration options
	private Boolean loggerIDEnable;
	private Integer maxRetryCount;
	private Integer maxCharacters;

	private String sendCharHex;
	private Boolean sendChar;

	private Boolean sendCharAndEnable;
	private Double charTimeout;

	private Boolean charTimeoutEnable;

	private String escapeCharHex;
	private Integer escapeCharCount;

	private Boolean requestAckEnable;
	private Boolean displayAckEnable;
	private Boolean displayNAckEnable;

	/* The SSM stores up to 3 Group IDs */
	private Integer[] groupID = new Integer[] { 0, 0, 0 }; // default is 0, 0,
															// 0

	public RBRSimulatedSSM(ITransport simulatedTransport) {
		// Each Random below is seeded from the current time, so two SSMs built in the same
		// millisecond get the same serial and firmware values.
		this.transport = simulatedTransport;

		this.model = "SSM";
		// random six digit number between 900000 and 909999
		this.serialID = (new Integer(900000 + new Random(
				new Date().getTime()).nextInt(10000))).toString();
		// random firmware version with a major number between 0 and 5
		this.firmwareVersion = Double
				.parseDouble((new Integer(new Random(new Date().getTime())
						.nextInt(6))).toString()
						+ "."
						+ (new Integer(new Random(new Date().getTime())
						.nextInt(100))).toString());
		// No range check is done here or in setSleepTimeout; any Double, including null, is stored
		// as given.
		this.sleepTimeout = 4095.0D;
		// The default must be a rate MLMBaudrates knows, because setBaudRate only ever stores such
		// rates.
		this.baud = MLMBaudrates.BAUD_4800.getBaud();

		// battery voltage numerical value in volts
		this.batteryVoltage = 11.4D;
		// the ID of the attached Logger
		this.loggerID = "none";
		// is loggerID enable
		this.loggerIDEnable = false;
		// the retry count
		this.maxRetryCount = 1;
		// maximum number of characters
		this.maxCharacters = 1024;
		// char sent to trigger the SSM
		this.sendCharHex = "0D";
		// should we send a char on entry into passthru?
		this.sendChar = true;
		// should we send a character even when the serial command mode is
		// enable?
		this.sendCharAndEnable = false;
		// delay for reaching character timeout
		this.charTimeout = 1000.0d;
		this.charTimeoutEnable = false;

		// escape character and how many times it is repeated
		this.escapeCharHex = "01";
		this.escapeCharCount = 3;

		this.requestAckEnable = true;
		this.displayAckEnable = false;
		this.displayNAckEnable = false;

		// Hardware version and battery voltage have no setters, so getSSMDetails always reports
		// "B1" and 11.4.
		this.hardwareVersion = "B1";

	}

	/**
	 *
	 * @return SSM model
	 */
	public String getModel() {
		return this.model;
	}

	/**
	 *
	 * @return SSM firmware version
	 */
	public Double getFirmwareVersion() {
		return this.firmwareVersion;

	}

	/**
	 *
	 * @return SSM serialID
	 */
	public String getSerialID() {
		return this.serialID;
	}

	/**
	 *
	 * @return SSM baudRate
	 */
	public Integer getBaudRate() {
		return this.baud;
	}

	/**
	 *
	 * @param baudRate
	 *            baudRate to set
	 */

	public void setBaudRate(Integer baudRate) {
		// Only rates that MLMBaudrates.baudToBaudrate accepts are stored. An unknown rate is
		// logged and the previous baud is kept, and no exception reaches the caller.
		try {
			this.baud = MLMBaudrates.baudToBaudrate(baudRate).getBaud();
		} catch (RBRIllegalArgumentException e) {
			debugLogger.error(e.getMessage());
		}
	}

	/**
	 *
	 * @param sleepTimeout
	 *            change the sleep time out
	 */

	public void setSleepTimeout(Double sleepTimeout) {
		this.sleepTimeout = sleepTimeout;
	}

	/**
	 *
	 * @return SSM Sleep timeout
	 */
	public Double getSleepTimeout() {
		return this.sleepTimeout;
	}

	/**
	 *
	 * @return SSM Battery Voltage
	 */

	public Double getBatteryVoltage() {
		return this.batteryVoltage;
	}

	/**
	 *
	 * @return logger ID
	 */
	public String getLoggerID() {
		return this.loggerID;
	}

	/**
	 *
	 * @return isLoggerIDEnable
	 */
	public Boolean getLoggerIDEnable() {
		return this.loggerIDEnable;
	}

	/**
	 *
	 * @param loggerIDEnable
	 *            enable/disable on connect sending ID
	 */
	public void setLoggerIDEnable(Boolean loggerIDEnable) {
		this.loggerIDEnable = loggerIDEnable;
	}

	/**
	 *
	 * @return max as a integer
	 */
	public Integer getMaxRetryCount() {
		return this.maxRetryCount;
	}

	/**
	 *
	 * @param maxRetryCount
	 *            as an integer
	 */
	public void setMaxRetryCount(Integer maxRetryCount) {
		this.maxRetryCount = maxRetryCount;
	}

	/**
	 *
	 * @return max characters
	 */
	public Integer getMaxCharacters() {
		return this.maxCharacters;
	}

	public void setMaxCharacters(Integer maxCharacters) {
		this.maxCharacters = maxCharacters;
	}

	/**
	 *
	 * @return sendCharHex
	 */
	public String getSendCharHex() {
		return this.sendCharHex;
	}

	public void setSendCharHex(String sendCharHex) {
		this.sendCharHex = sendCharHex;
	}

	/**
	 *
	 * @return isSendChar
	 */
	public Boolean getSendChar() {
		return this.sendChar;
	}

	public void setSendChar(Boolean sendChar) {
		this.sendChar = sendChar;
	}

	/**
	 *
	 * @return sendCharAndEnable
	 */
	public Boolean getSendCharAndEnable() {
		return this.sendCharAndEnable;
	}

	public void setSendCharAndEnable(Boolean sendCharAndEnable) {
		this.sendCharAndEnable = sendCharAndEnable;
	}

	/**
	 *
	 * @return charTimeout
	 */
	public Double getCharTimeout() {
		return this.charTimeout;
	}

	public void setCharTimeout(Double charTimeout) {
		this.charTimeout = charTimeout;
	}

	/**
	 *
	 * @return isCharTimeoutEnable
	 */
	public Boolean getCharTimeoutEnable() {
		return this.charTimeoutEnable;
	}

	public void setCharTimeoutEnable(Boolean charTimeoutEnable) {
		this.charTimeoutEnable = charTimeoutEnable;
	}

	/**
	 *
	 * @return escapeCharHex
	 */
	public String getEscapeCharHex() {
		return this.escapeCharHex;
	}

	public void setEscapeCharHex(String escapeCharHex) {

		this.escapeCharHex = escapeCharHex;
	}

	/**
	 *
	 * @return escapeCharCount
	 */
	public Integer getEscapeCharCount() {
		return this.escapeCharCount;
	}

	public void setEscapeCharCount(Integer escapeCharCount) {
		this.escapeCharCount = escapeCharCount;
	}

	/**
	 *
	 * @return requestAckEnable
	 */
	public Boolean getRequestAckEnable() {
		return this.requestAckEnable;
	}

	public void setRequestAckEnable(Boolean requestAckEnable) {
		this.requestAckEnable = requestAckEnable;
	}

	/**
	 *
	 * @return displayAckEnable
	 */
	public Boolean getDisplayAckEnable() {
		return this.displayAckEnable;
	}

	public void setDisplayAckEnable(Boolean displayAckEnable) {
		this.displayAckEnable = displayAckEnable;
	}

	/**
	 *
	 * @return displayNAckEnable
	 */
	public Boolean getDisplayNackEnable() {
		return this.displayNAckEnable;
	}

	public void setDisplayNackEnable(Boolean displayNAckEnable) {
		this.displayNAckEnable = displayNAckEnable;
	}

	/**
	 *
	 * @return connected to simulated logger
	 */
	public Boolean connectToLogger() {
		// A repeated call while already in passthru does nothing and returns true.
		if (!this.inPassThru) {
			if (this.instrument == null) {
				// connect to a random instrument
				this.logger = connectToRandomLogger();
				this.instrument = new RBRSimulatedLogger(this.logger,
						this.transport);
			}
			// connects to the transport
			this.transport.connectInstrument(this.instrument);
			// flag that we are in passthru mode
			this.inPassThru = true;
		}
		return this.inPassThru;
	}

	public Boolean isConnectedToLogger() {
		return this.inPassThru;
	}

	/**
	 *
	 * @return disconnect from logger
	 */
	public Boolean disconnectFromLogger() {

		// disconnect from simulated transport
		this.inPassThru = false;
		// instrument is only created by connectToLogger, so that method must have run at least
		// once before this call. The flag is cleared first, so it reads false even if one of these
		// calls throws.
		this.transport.disconnectInstrument();
		this.instrument.shutdown();
		return this.inPassThru;
	}

	/**
	 * connect to random logger just for setting up some reasonable values
	 *
	 */
	private LoggerDescription connectToRandomLogger() {
		// create a logger
		LoggerDescription sl = null;
		// create a random number generator
		Random random = new Random(new Date().getTime());
		// get a random number between 0-8 inclusive
		Integer loggerType = random.nextInt(9);
		// based on the random number create a simulated logger
		switch (loggerType) {
		// nextInt(9) returns 0 to 8, so each case maps one value to one logger model.
		case 0:
			sl = new ID_TR1050(true);
			break;
		case 1:
			sl = new ID_DR1050(true);
			break;
		case 2:
			sl = new ID_TR1060(true);
			break;
		case 3:
			sl = new ID_TGR1050HT(true);
			break;
		case 4:
			sl = new ID_TDR2050(true);
			break;
		case 5:
			sl = new ID_TGR2050(true);
			break;
		case 6:
			sl = new ID_TWR2050(true);
			break;
		case 7:
			// The XR420 and XR620 models are built with three channels: inductive conductivity,
			// temperature and pressure. The oss list holds one false entry for each of them.
			ArrayList<String> sensorTypes = new ArrayList<String>();
			sensorTypes.add(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey());
			sensorTypes.add(ChannelKeyEnum.TEMPERATURE.getKey());
			sensorTypes.add(ChannelKeyEnum.PRESSURE.getKey());

			ArrayList<Boolean> oss = new ArrayList<Boolean>();
			oss.add(false);
			oss.add(false);
			oss.add(false);

			sl = new ID_XR420(sensorTypes
					.toArray(new String[sensorTypes.size()]), false, true, oss
					.toArray(new Boolean[oss.size()]));
			break;
		case 8:
			ArrayList<String> sensorTypes620 = new ArrayList<String>();
			sensorTypes620.add(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey());
			sensorTypes620.add(ChannelKeyEnum.TEMPERATURE.getKey());
			sensorTypes620.add(ChannelKeyEnum.PRESSURE.getKey());

			ArrayList<Boolean> oss620 = new ArrayList<Boolean>();
			oss620.add(false);
			oss620.add(false);
			oss620.add(false);

			sl = new ID_XR620(sensorTypes620.toArray(new String[sensorTypes620
					.size()]), false, true, oss620
					.toArray(new Boolean[oss620.size()]));
			break;
		// With the bound of 9 this branch is not reached. It only applies if the bound grows
		// beyond the listed cases.
		default:
			// default to a scalar logger
			sl = new ID_TR1050(true);
			debugLogger
					.error("Problem simulating MLM attached logger so defaulting to TR-1050");
		}
		// return the simulated logger
		return sl;

	}

	/**
	 *
	 * @param groupIndex
	 *            1-based index of the group ID to change
	 * @param groupValue
	 *            new group ID value
	 */
	public void setGID(Integer groupIndex, Integer groupValue) {
		// groupIndex is 1-based, so only 1 to 3 are valid. A value of 0 or 4 throws
		// ArrayIndexOutOfBoundsException, and a null index throws NullPointerException when
		// unboxed.
		this.groupID[groupIndex - 1] = groupValue;
	}

	/**
	 * Gets the SSM information and sets it in an SSMDescription object
	 *
	 * @return the SSM description
	 */
	public SSMDescription getSSMDetails() {

		// Create the instrument description
		SSMDescription ssm = new SSMDescription();

		// Set the SSM information
		ssm.setModel(this.model);
		ssm.setSerialNumber(this.serialID);
		ssm.setFirmwareVersion(this.firmwareVersion);
		// The simulated SSM always reports itself as a release build.
		ssm.setDeveloperVersion(false);
		ssm.setBaud(this.baud);
		ssm.setHWVersion(this.hardwareVersion);
		ssm.setSleepTimeout(this.sleepTimeout);
		ssm.setBatteryVoltage(this.batteryVoltage);
		ssm.setCharacterTimeout(this.charTimeout);
		ssm.setCharacterTimeoutEnable(this.charTimeoutEnable);
		ssm.setDisplayACKEnable(this.displayAckEnable);
		ssm.setDisplayNACKEnable(this.displayNAckEnable);
		ssm.setEscapeCharacterCount(this.escapeCharCount);
		ssm.setEscapeCharacter(this.escapeCharHex);
		ssm.setMaxCharacters(this.maxCharacters);
		ssm.setMaxRetryCount(this.maxRetryCount);
		ssm.setRequestACKEnable(this.requestAckEnable);
		ssm.setSendCharacterEnable(this.sendChar);
		ssm.setSendCharAndEnable(this.sendCharAndEnable);
		ssm.setSendCharacter(this.sendCharHex);
		// Array slots 0 to 2 become GID1 to GID3. Each stays 0 unless setGID changed it.
		ssm.setGID1(this.groupID[0]);
		ssm.setGID2(this.groupID[1]);
		ssm.setGID3(this.groupID[2]);
		

		return ssm;
	}

	/**
	 *
	 * @return battery voltage
	 */
	public Double getSSMBatteryVoltage() {
		// This returns the same field as getBatteryVoltage, which stays at 11.4.
		return this.batteryVoltage;
	}

}
