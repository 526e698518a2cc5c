package com.jalrivio.ruskin.server.rbrinstrument.logger2;
import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.logger2.AbstractL2Calibration;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryDescription;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.transports.ITransport;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.joda.time.LocalDateTime;

/**
 * This class talks to a connected logger through a transport and a command handler. Each command
 * and its read-back run while holding the handler's lock.
 */
public class PhysicalL2 implements IL2, IProtocol{

    private Logger debugLogger = Log4JLogger.getServerLogger();
    private Logger instrumentLogger = Log4JLogger.getInstrumentLogger();
    
	/**
	 * The transport used to communicate with the connected RBRlogger2
	 */
    protected ITransport transport;

	/**
	 * Handler used to write commands to and read responses from the logger
	 */
	private L2CommandHandler commandhandler;
	
	private L2Description description;	

	/**
	 * Whether each channel requires calibration.
	 */
	protected Boolean[] isCalibrationRequired;	
	protected ICalibration[] calibration;
	
	/**
	 * If true, a response from logger we expect to be 'ok' is expected, allowing
	 * immediate verification of the setting.
	 */
	protected Boolean expectResponseFromSetCommands = true;

	/**
	 * General receive expression to use, if specific receive expression is not specified
	 */
	protected String generalReceiveExpression = "(.*)\r\n";

	private L2DataDownloadThread downloadThread;

	/**
	 * This is the handler's general timeout, used when reading the minimum host version.
	 */
	private Integer timeout = L2CommandHandler.TIMEOUT_GENERAL;

	/**
	 * The value stays 0 until setTime succeeds with a reply expected.
	 */
	private Long lockKey = 0L;

    /***** PERMISSION ******/
    
	public Boolean setWavePermission(L2FactoryDescription descr) throws InstrCommException {
		
		// only attempt to set if the instrument supports waving
		if (descr.isCapableWave()) {

			// set the wave permission first, then the fastwave permission
			synchronized(commandhandler) {
				// The handler lock covers the wave write, the fastwave write and the read-back, so
				// no other command can interleave with them. If the wave write fails, fastwave is
				// not attempted.
				if (commandhandler.writeSingleValueToLogger(
						LoggerCommands.Command.WAVE, 
						LoggerCommands.Key.PERMISSION, 
						descr.isWaveAllowed() ?
								LoggerCommands.Permission.ALLOWED.toString().toLowerCase() :
								LoggerCommands.Permission.DENIED.toString().toLowerCase(), 
						expectResponseFromSetCommands) == true) {
					if (expectResponseFromSetCommands) {
						debugLogger.warn("Wave PERMISSION was set correctly");	
					}
					else {
						debugLogger.warn("No verification that wave PERMISSION was set correctly yet");
					}
				}
				else {
					debugLogger.warn("Wave PERMISSION was not set correctly");
					return false;
				}
				
				// Always set fastwave but only read back its permission
				// if it was successfully set.
				if (commandhandler.writeSingleValueToLogger(
						LoggerCommands.Command.FASTWAVE, 
						LoggerCommands.Key.PERMISSION, 
						descr.isFastWaveAllowed() ?
								LoggerCommands.Permission.ALLOWED.toString().toLowerCase() :
								LoggerCommands.Permission.DENIED.toString().toLowerCase(), 
						expectResponseFromSetCommands) == true) {
					
					// read back the wave and fastwave permissions so that
					// what is now active in the logger is known
					readWaveDetails();
					
					if (expectResponseFromSetCommands) {
						debugLogger.warn("FastWave PERMISSION was set correctly");
					}
					else {
						debugLogger.warn("No verification that fastWave PERMISSION was set correctly yet");
					}
				}
				else {
					debugLogger.warn("fastWave PERMISSION was not set correctly");
					return false;
				}
			}
		}

		// True is also returned when the instrument cannot wave and nothing was sent. When no
		// reply is expected, true means the write was not rejected, not that it was verified.
		return true;
	}
	
	public Boolean setFastSamplingPermission(L2FactoryDescription descr) throws InstrCommException {
		
		// only attempt to set if the instrument supports fast continuous
		if (descr.isCapableFastContinuous()) {
			synchronized(commandhandler) {
				if (commandhandler.writeSingleValueToLogger(
						LoggerCommands.Command.FASTSAMPLING, 
						LoggerCommands.Key.PERMISSION, 
						descr.isFastContinuousAllowed() ?
								LoggerCommands.Permission.ALLOWED.toString().toLowerCase() :
								LoggerCommands.Permission.DENIED.toString().toLowerCase(), 
						expectResponseFromSetCommands) == true) {
					
					// read back the fast sampling details so that
					// what is now active in the logger is known
					readFastSamplingDetails();
					
					if (expectResponseFromSetCommands) {
						debugLogger.warn("Fast sampling PERMISSION was set correctly");
					}
					else {
						debugLogger.warn("No verification that fast sampling PERMISSION was set correctly yet");
					}
				}
				else {
					debugLogger.warn("Fast sampling PERMISSION was not set correctly");
					return false;
				}
			}
		}
		return true;
	}

	public Boolean setFastContinuousPermission(L2FactoryDescription descr) throws InstrCommException {
		
		// only attempt to set if the instrument supports fast continuous
		if (descr.isCapableFastContinuous()) {
			synchronized(commandhandler) {
				// This applies the same fast continuous capability and permission as fast
				// sampling, but sends the FASTCONTINUOUS command and then reads the continuous
				// details.
				if (commandhandler.writeSingleValueToLogger(
						LoggerCommands.Command.FASTCONTINUOUS, 
						LoggerCommands.Key.PERMISSION, 
						descr.isFastContinuousAllowed() ?
								LoggerCommands.Permission.ALLOWED.toString().toLowerCase() :
								LoggerCommands.Permission.DENIED.toString().toLowerCase(), 
						expectResponseFromSetCommands) == true) {
					
					// read back the continuous details so that
					// what is now active in the logger is known
					readContinuousDetails();
					
					if (expectResponseFromSetCommands) {
						debugLogger.warn("Fast continuous PERMISSION was set correctly");
					}
					else {
						debugLogger.warn("No verification that fast continuous PERMISSION was set correctly yet");
					}
				}
				else {
					debugLogger.warn("Fast continuous PERMISSION was not set correctly");
					return false;
				}
			}
		}
		return true;
	}
	
	/**** STREAMING *****/

	private Boolean setUSBStreamingEnabled(L2Description desc) throws InstrCommException {

		// only attempt to set if the instrument supports USB streaming
		if (desc.hasUSBStreaming()) {
			synchronized(commandhandler) {
				if (commandhandler.writeSingleValueToLogger(
						LoggerCommands.Command.STREAMUSB, 
						LoggerCommands.Key.STATE, 
						desc.isUSBStreamingEnabled() ?
								LoggerCommands.State.ON.toString().toLowerCase() :
								LoggerCommands.State.OFF.toString().toLowerCase(), 
						expectResponseFromSetCommands) == true) {

					// store the specified state in our member variable
					this.description.setIsUSBStreamingEnabled(desc.isUSBStreamingEnabled());

					if (expectResponseFromSetCommands) {
						debugLogger.warn("Streaming USB was set correctly");
					}
					else {
						debugLogger.warn("No verification that streaming USB was set correctly yet");
					}

				}
				else {
					debugLogger.warn("Streaming USB was not set correctly");
					return false;
				}
			}
		}
		return true;

	}

	/**
	 * The capability check uses this object's own description, unlike the private overload, which
	 * checks the description passed in.
	 */
	public Boolean setUSBStreamingEnabled(Boolean yesno) throws InstrCommException {

		// only attempt to set if the instrument supports USB streaming
		if (description.hasUSBStreaming()) {
			synchronized(commandhandler) {
				if (commandhandler.writeSingleValueToLogger(
						LoggerCommands.Command.STREAMUSB, 
						LoggerCommands.Key.STATE, 
						yesno ?
								LoggerCommands.State.ON.toString().toLowerCase() :
								LoggerCommands.State.OFF.toString().toLowerCase(), 
						expectResponseFromSetCommands) == true) {

					// store the specified state in our member variable
					description.setIsUSBStreamingEnabled(yesno);

					if (expectResponseFromSetCommands) {
						debugLogger.warn("Streaming USB was set correctly");
					}
					else {
						debugLogger.warn("No verification that streaming USB was set correctly yet");
					}

				}
				else {
					debugLogger.warn("Streaming USB was not set correctly");
					return false;
				}
			}
		}
		return true;

	}
	
	private Boolean setRS232StreamingEnabled(L2Description desc) throws InstrCommException {
		
		// only attempt to set if the instrument supports RS232 streaming
		if (desc.hasRS232Streaming()) {
			synchronized(commandhandler) {
				if (commandhandler.writeSingleValueToLogger(
						LoggerCommands.Command.STREAMSERIAL,
						LoggerCommands.Key.STATE, 
						desc.isRS232StreamingEnabled() ?
								LoggerCommands.State.ON.toString().toLowerCase() :
								LoggerCommands.State.OFF.toString().toLowerCase(), 
						expectResponseFromSetCommands) == true) {

					// store the actual state in our member variable
					this.description.setIsRS232StreamingEnabled(desc.isRS232StreamingEnabled());
					
					if (expectResponseFromSetCommands) {
						debugLogger.warn("Streaming SERIAL was set correctly");
					}
					else {
						debugLogger.warn("No verification that streaming SERIAL was set correctly yet");
					}
		
				}
				else {
					debugLogger.warn("Streaming SERIAL was not set correctly");
					return false;
				}
			}
		}
		return true;
	}

	public Boolean setRS232StreamingEnabled(Boolean yesno) throws InstrCommException {

		// only attempt to set if the instrument supports RS232 streaming
		if (description.hasRS232Streaming()) {
			synchronized(commandhandler) {
				if (commandhandler.writeSingleValueToLogger(
						LoggerCommands.Command.STREAMSERIAL,
						LoggerCommands.Key.STATE, 
						yesno ?
								LoggerCommands.State.ON.toString().toLowerCase() :
								LoggerCommands.State.OFF.toString().toLowerCase(), 
						expectResponseFromSetCommands) == true) {

					// store the actual state in our member variable
					description.setIsRS232StreamingEnabled(yesno);
					
					if (expectResponseFromSetCommands) {
						debugLogger.warn("Streaming SERIAL was set correctly");
					}
					else {
						debugLogger.warn("No verification that streaming SERIAL was set correctly yet");
					}
		
				}
				else {
					debugLogger.warn("Streaming SERIAL was not set correctly");
					return false;
				}
			}
		}
		return true;
	}
	
	/***** CLOCK ****/
	
	/**
	 * Set the time on the RBR
	 * @param systemTime 
	 * @throws RBRIllegalArgumentException 
	 * @throws InstrCommException 
	 */
	public Boolean setTime(Date systemTime) throws RBRIllegalArgumentException, InstrCommException {
		
		// This value is used only for the log line below; the string sent to the logger is built
		// from systemTime.
		LocalDateTime rbrLocalTime = new LocalDateTime(systemTime);
		
		debugLogger.info("LocalDateTime: " + rbrLocalTime);
		
		synchronized(commandhandler) {
			if (commandhandler.writeSingleValueToLogger(
					LoggerCommands.Command.NOW, 
					L2Utilities.convertDatetoRBRLogger2String(systemTime), 
					expectResponseFromSetCommands) == false) {
				debugLogger.warn("currenttime was not set correctly");
				return false;
			}
			else {
				if (expectResponseFromSetCommands) {
					debugLogger.warn("currenttime was set correctly");
					
					// compute the lock key for the new time
					lockKey = computeKey(systemTime);
				}
				else {
					debugLogger.warn("No verification that currenttime was set correctly yet");
				}
			}
		}

		return true;
	}
	
	/***** SHUTDOWN ****/
	
	/**
	 * Shutdown the connected instrument
	 */
	public void shutdown() {
		debugLogger.warn("Instrument shutdown");
		// stop the download thread
		if (downloadThread != null) {
			// The download thread is stopped before the transport is disconnected. The check skips
			// it when no download thread exists.
			downloadThread.shutdown();
		}
		// disconnect from the sensor
		transport.disconnectInstrument();
	}	

	protected void logLoggerInformation() {
		// Locking the instrument logger keeps this multi-line report together when other code also
		// locks on it while logging.
		synchronized(instrumentLogger) {

			try {

				// For an unsupported instrument, only model, serial and version are queried.
				// Clock, state, memory and channels are not requested.
				if (!isSupported()) {

					instrumentLogger.info("\r\n^^^^^^^^^^^^^^^  FOUND UNSUPPORTED INSTRUMENT: " + transport.getName() + "  ^^^^^^^^^^^^^^^");
					// Locale.ENGLISH forces a dot as the decimal separator. Three decimals are
					// always shown, so 1.1 becomes "1.100".
					String txtVer = String.format(Locale.ENGLISH, "%2.03f", getFirmwareVersion());
					instrumentLogger.info("LOGGER:\r\n"
							+ "     MODEL  : " + getModel() + "\r\n"
							+ "     SERIAL : " + getSerialID() + "\r\n"
							+ "     VERSION: " + txtVer + "\r\n");
					instrumentLogger.info("^^^^^^^^^^^^^^^  END OF LOGGER INFORMATION ^^^^^^^^^^^^^^^\r\n");
					return;
				}

				instrumentLogger.info("\r\n^^^^^^^^^^^^^^^  FOUND INSTRUMENT: " + transport.getName() + "  ^^^^^^^^^^^^^^^");
				String txtVer = String.format(Locale.ENGLISH, "%2.03f", getFirmwareVersion());

				L2State instrumentState = getInstrumentState();
				instrumentLogger.info("LOGGER:\r\n"
						+ "     MODEL  : " + getModel() + "\r\n"
						+ "     SERIAL : " + getSerialID() + "\r\n"
						+ "     VERSION: " + txtVer + "\r\n"
						+ "     CLOCK  : " + formatTime(getTime()) + "\r\n"
						+ "     STATE  : " + instrumentState.getEnglishMessage());

				// The schedule is printed only when the logger is enabled or logging.
				if (instrumentState.isEnabled() || instrumentState.isLogging()) {
					instrumentLogger.info("SCHEDULE:\r\n"
							+ "     START : " + formatTime(description.getLoggingStartTime()) + "\r\n"
							+ "     END   : " + formatTime(description.getLoggingEndTime()) + "\r\n"
							+ "     PERIOD: " + description.getLoggingSamplingPeriod());
				} 
				
				instrumentLogger.info("MEMORY:\r\n" +
						   "     USED: " + getMemoryUsed());
				
				instrumentLogger.info("POWER:\r\n" 
						+ "     INTERNAL: " + description.getInternalPower().toString() + "V" + "\r\n"
						+ "     EXTERNAL: " + description.getExternalPower().toString() + "V");

			  	instrumentLogger.info("LINK: \r\n"
			  			+ "     TYPE: " + description.getLink());
			  	// The baud rate applies only to serial links.
			  	if (Link.StringToLink(description.getLink()).equals(Link.SERIAL)) {
			  		instrumentLogger.info("     BAUD: " + description.getSerialConnectionSpeed());
				  }
				
				// gather and show channel information
				instrumentLogger.info("CHANNELS: ");
				
				Integer numberOfChannels = getInstrumentChannels().length;
				
				L2MeasuredChannel[] channels = new L2MeasuredChannel[numberOfChannels];

				for (int i = 0; i < numberOfChannels; i++) {

					String channelstr = (String)getInstrumentChannels()[i];
					
					// Channel names missing from the map are listed as UNKNOWN, so the report
					// still has one line per channel.
					if (L2ChannelMap.getInstance().containsKey(channelstr) == true) {
						channels[i] = new L2MeasuredChannel((String)getInstrumentChannels()[i]);
					}
					else {
						channels[i] = new L2MeasuredChannel(L2ChannelKeyEnum.UNKNOWN.getKey());
					}
					// The key is one-based with the calibration name appended, for example "1: "
					// followed by that name for the first channel.
					channels[i].setKey(Integer.toString(i + 1) + ": " + channels[i].getType().getCalibrationName());
				}	

				int numChannels = channels.length;
				if (numChannels > 0) {
					for (int i = 0; i < numChannels; i++) {
						IChannelType type = channels[i].getType();
						instrumentLogger.info("     CHANNEL " + (i + 1) + " " + type.getCalibrationName() + " (" + type.getKey() + ")");
					}
				}
			
				instrumentLogger.info("CALIBRATION: \r\n"
						+ "     CALIBRATED: " + isCalibrated());
				
				// log the calibration information
				
				if (isCalibrated() == true) {
					
					ICalibration[] calibrationCoefficients = getCalibrationCoefficients();
					
					for (int i = 0; i < calibrationCoefficients.length; i++) {
						
						int channelNumber = i + 1;
						String info = "DATE: ";
						// Every coefficient set must be an AbstractL2Calibration. Any other
						// ICalibration throws ClassCastException, which ends the report at the
						// catch below.
						info += L2Utilities.convertLocalDateTimetoRBRLogger2String((((AbstractL2Calibration)calibrationCoefficients[i])).getCalibrationTime());
						
						Double coefficients[] = ((AbstractL2Calibration)calibrationCoefficients[i]).getCoefficients();
						
						for (int j = 0; j < coefficients.length; j++) {
							// The coefficients are appended on one line, for example "    c0: 1.5
							// c1: 0.2".
							info += "    c" + j + ": " + coefficients[j];
						}
						
						instrumentLogger.info("     CHANNEL " + channelNumber + "   " + info);
					}
				}
					
				instrumentLogger.info("^^^^^^^^^^^^^^^  END OF LOGGER INFORMATION ^^^^^^^^^^^^^^^\r\n");
	
			}
			catch(Exception e) {
				debugLogger.error(e.getMessage());
			}
		}
	}

	private void readSVNVersion() throws InstrCommException {
		
		synchronized(commandhandler) {
			
			String response = commandhandler.readValueFromLogger("#", LoggerCommands.Command.SVN, "(SVN \\$Rev: .*) \\$\r\n");
			
			//"SVN $Rev: 6407 $"
			String[] result = response.split(" ");
			
			//TODO: Check to see if there are null or missing pieces and manage the impacts of those AND/OR handle that as a fault.
			//TODO: Check that the parse is correct and that it didn't fail otherwise
			
			debugLogger.info("    RESPONSE: " + response);
			// The captured reply is split on spaces, so "SVN $Rev: 6407" gives "6407" at index 2.
			// Fewer than three tokens or a non-numeric token throws an unchecked exception instead
			// of InstrCommException.
			description.setSVNVersion(Integer.parseInt(result[2]));
		}
	}
	
	/**
	 * This is a DNS-SD service type in the usual "_service._tcp" form.
	 */
	public final String getDNSSDResource() {
		return "_rbrinstrument._tcp";
	}
	
	public Double getMinimumHostVersionRequired() throws InstrCapabilityUnsupportedException, InstrCommException {
		
		String version = null;
	
		synchronized(commandhandler) {
			String response = commandhandler.readValueFromLogger(
					LoggerCommands.Command.MINIMUMHOSTVERSION, 
					generalReceiveExpression,
					timeout);
			version = commandhandler.parseValueFromResponse(LoggerCommands.Command.MINIMUMHOSTVERSION.toString(), response);
		}
		// Text that is not numeric throws NumberFormatException.
		return Double.parseDouble(version);
		
	}
	
	/**
	 * @return the length of memory header expressed in number of bytes
	 */
	public Integer getMemoryHeaderLength() {
		return description.getMemoryHeaderLength();
	}	
	
	/**
	 * Return whether logger is calibrated
	 */
	public final Boolean isCalibrated() throws InstrCommException {	
		return description.isCalibrated();
	}
	
	/**
	 * Return, for each channel, whether calibration is required; all channels require it by default
	 */
	public final Boolean[] isCalibrationRequired() throws InstrCommException {
		
		Object[] channels = description.getChannels();
		
		// The array is built once with one entry per channel known at that moment, and it defaults
		// to true. Later calls return the same array even if the channel count changes, and
		// callers that edit it change this object's state.
		if (isCalibrationRequired == null) {
			isCalibrationRequired = new Boolean[channels.length];
			
			for (int i = 0; i < channels.length; i++) {
				isCalibrationRequired[i] = true;
			}
		}
		
		return isCalibrationRequired;
	}

	public synchronized ICalibration[] getCalibrationCoefficients() throws InstrCommException {
		
		// The logger is read only while the cache is null; once calibration is set, later calls
		// return it without contacting the instrument. This locks on this object, not on the
		// command handler.
		if (calibration == null) {
			readCalibrationInformation();
		}

		return calibration;
	}
	
	public ITransport getTransport() {
		return transport;
	}

}
