package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.L2HexUtilities;
import com.jalrivio.ruskin.data.logger2.L2ParosDescription;
import com.jalrivio.ruskin.data.logger2.L2TemperatureCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryDescription;
import com.jalrivio.ruskin.data.logger2.factory.L2ParosFactoryDescription;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Implementation of IL2.
 */
public class PhysicalL2 implements IL2, IProtocol
{
	private Logger debugLogger = Log4JLogger.getServerLogger();

	private L2CommandHandler commandhandler;
	private L2ServerModel serverLoggerModel;

	/**
	 * the standard logger description
	 */
	private L2Description description;
	/**
	 * the standard factory description
	 */
	private L2FactoryDescription factoryDescription;
	
	private L2ParosDescription parosDescription;
	private L2ParosFactoryDescription parosFactoryDescription;
	
	protected Boolean expectResponseFromSetCommands = true;
	protected String generalReceiveExpression = "(.*)\r\n"; 
	private Integer timeout = L2CommandHandler.TIMEOUT_GENERAL;
	private Long lockKey = new Long(0);
	private Integer parosCalStructureSize = 68;
	private Integer parosConfigurationStructureSize = 8;

	/**
	 * get a specific historical calibration
	 * @param index index of the historical calibration
	 * @return the specified historical calibration, or null if its date is invalid
	 * @throws InstrCommException 
	 */
	public ICalibration getHistoricalCalibration(Integer index) throws InstrCommException {
		String channelKey = null;
		String calibrationName = null;
		LocalDateTime calDate = null;
		String channelIndex=null;
		String response;
		HashMap<String,String> keyMap;
		// Request and parse run under the handler lock so another thread's exchange cannot
		// interleave with this reply.
		synchronized (commandhandler)
		{
			response = commandhandler.readValueFromLogger(LoggerCommands.Command.CALIBRATIONHISTORY, index,		
					generalReceiveExpression);
			keyMap = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.CALIBRATIONHISTORY.toString()+" "+index, response);
		}
		if(keyMap.containsKey(LoggerCommands.Key.TYPE.getLowerCaseText()))
		{
			String typeValue = keyMap.get(LoggerCommands.Key.TYPE.getLowerCaseText());
			for(L2ChannelKeyEnum c : L2ChannelKeyEnum.values())
			{
				// Every enum value is checked without a break, so if several keys match, the last
				// one's name and key win.
				if(c.getKey().equals(typeValue))
				{
					calibrationName = c.getCalibrationName();
					channelKey = c.getKey();
				}
			}
		}

		// Without a DATETIME key, calDate stays null and the calibration is built with a null
		// date.
		if(keyMap.containsKey(LoggerCommands.Key.DATETIME.getLowerCaseText()))
		{
			String dateValue = keyMap.get(LoggerCommands.Key.DATETIME.getLowerCaseText());
			try
			{
				calDate = new LocalDateTime(L2Utilities.convertRBRLogger2StringToDate(dateValue));
			}
			catch(RBRIllegalArgumentException e)
			{
				debugLogger.error("INVALID PARAMETER: "+dateValue);
				return null;
			}
		}
		if(keyMap.containsKey(LoggerCommands.Key.CHANNELINDEX.getLowerCaseText()))
		{
			channelIndex = keyMap.get(LoggerCommands.Key.CHANNELINDEX.getLowerCaseText());
		}
		int i = 0;
		ArrayList<Double> coeffList=new ArrayList<Double>();
		// Coefficients are read as c0, c1, ... until the first missing key. A gap ends the list,
		// and no coefficients give a zero-length array.
		while(keyMap.containsKey("c"+i))
		{
			coeffList.add(Double.parseDouble(keyMap.get("c"+i)));
			i++;
		}
		Double[] doubleArray = new Double[coeffList.size()];
		for(int j = 0; j < doubleArray.length; ++j)
		{
			doubleArray[j] = coeffList.get(j);
		}
		ICalibration historicCal;
		if(channelKey.equals(L2ChannelKeyEnum.TEMPERATURE.getKey()))
		{
			historicCal = new L2TemperatureCalibration(doubleArray, calDate, Integer.parseInt(channelIndex));
		}
		else
		{
			historicCal = new L2GenericCalibration(doubleArray, calDate, Integer.parseInt(channelIndex));
		}
		historicCal.setName(calibrationName);
		return historicCal;
	}  

	public Boolean enterBSLMode(Double firmwareVersion) throws InstrCommException
	{
		String serialResponse;
		synchronized (commandhandler) {
			// Logging is stopped before unlocking and entering the bootloader.
			if(this.isLoggingEnabled())
			{
				serialResponse = commandhandler.readValueFromLogger(LoggerCommands.Command.STOP, generalReceiveExpression, timeout);
				commandhandler.parseValueFromResponse(LoggerCommands.Command.STOP.toString(), serialResponse);
			}
			//Turn lock mode off
			if(!lockOff()) return false;
			// Firmware below 10.059 takes the BSL command directly. Newer firmware must first
			// accept it through permitCommand, whose echo must equal the lower-cased "#" command.
			if (firmwareVersion < 10.059)
			{
				//Write to the logger to prepare the logger for firmware upgrade
				commandhandler.writeSingleValueToLogger("#"+LoggerCommands.Command.BSL.toString());
			}
			else
			{
				if(commandhandler.permitCommand("#"+LoggerCommands.Command.BSL.toString(), this.expectResponseFromSetCommands)
						.equals(
								"#"+LoggerCommands.Command.BSL.toString().toLowerCase()))
				{
					//Write to the logger to prepare the logger for firmware upgrade
					commandhandler.writeSingleValueToLogger("#"+LoggerCommands.Command.BSL.toString());
				}
			}
		}
		return true;
	}

	//Turn logger lock mode off
	private Boolean lockOff() throws InstrCommException {
		String responseString=null;
		// A zero lockKey leads to a getTime call before the unlock command is sent.
		if (lockKey==0)
			getTime();
		responseString = commandhandler.unlockCommands(lockKey,this.expectResponseFromSetCommands);
		// With expectResponseFromSetCommands false, the reply is not parsed and true is returned
		// unconditionally.
		if (this.expectResponseFromSetCommands){
			String responseValue = commandhandler.parseValueFromResponse(
					LoggerCommands.Command.LOCK.toString(), responseString);
			return responseValue.equals(LoggerCommands.State.OFF.toString().toLowerCase());
		}
		return true;
	}

	//Turn logger lock mode on
	private Boolean lockOn() throws InstrCommException {
		String responseString=null;
		if (lockKey==0)
			getTime();
		responseString = commandhandler.lockCommands(this.expectResponseFromSetCommands);
		if (this.expectResponseFromSetCommands){
			String responseValue = commandhandler.parseValueFromResponse(
					LoggerCommands.Command.LOCK.toString(), responseString);
			return responseValue.equals(LoggerCommands.State.ON.toString().toLowerCase());
		}
		return true;
	}


	/**
	 * 
	 * Computes a lock command key from the given time
	 * @param time
	 * @return key, or null if the time is invalid
	 */
	private Long computeKey(Date time)
	{
		// The key stays null when the time conversion throws RBRIllegalArgumentException, and the
		// caller gets null.
		Long key=null;
		try{
			Integer secondsSinceYearTwoThousand = L2Utilities.calculateSecondsSinceYear2000Epoc(time);
			Integer serialId=Integer.parseInt(getSerialID());
			char[] serialIdCharArray=L2HexUtilities.intarray2chararray(new int[]{serialId});
			char[] secondCharArray=L2HexUtilities.intarray2chararray(new int[]{secondsSinceYearTwoThousand});
			Integer highResult = CRC16CCITT.calulate_CRC(serialIdCharArray);					
			Integer lowResult = CRC16CCITT.calulate_CRC(secondCharArray);
			// The key's high 16 bits are the serial's upper 16 bits XORed with the CRC of the
			// seconds, and its low 16 bits are the seconds' lower 16 bits XORed with the CRC of
			// the serial. For example, highValue 0x1234 and lowValue 0x5678 give key 0x12345678
			// (305419896). The result always lies in 0..0xFFFFFFFF.
			Integer highValue = (((serialId >> 16) & 0xFFFF) ^ lowResult) & 0xFFFF;
			Integer lowValue = ((secondsSinceYearTwoThousand & 0xFFFF) ^ highResult) & 0xFFFF;
			key = (highValue.longValue()<<16)+(long)lowValue;
		}catch(RBRIllegalArgumentException e)
		{
			debugLogger.error(e.getMessage());
		}
		return key;
	}
	/**
	 * @param time
	 * @return Y/M/D H:M:S
	 */
	private String formatTime(Date time)
	{
		// MMM produces an abbreviated month name in the default locale, not a month number.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MMM/dd HH:mm:ss");
		return(format.format(time));
	}

	/**
	 * @param parosDescription
	 * @return success
	 * @throws InstrCommException
	 * 
	 * Submit a pressure calibration to logger
	 */
	public Boolean setParosFECalibrationCoefficients(L2ParosDescription parosDescription) throws InstrCommException
	{
		Object[] channelArray = description.getChannels();
		Integer index = -1;
		for(int i=0;i<channelArray.length;i++)
		{
			String channel = (String)channelArray[i];
			if(channel.equals(L2ChannelKeyEnum.PRESSURE_PARO.getKey()))
			{
				// The front-end index is the 1-based position of the Paros channel. It stays -1
				// when the logger lists no such channel.
				index = i+1;
				break;
			}
		}
		// The 68 data bytes plus 2 CRC bytes make 70 chars. Serial, range, day count and both
		// coefficient arrays together must fit in the first 68, or a write throws
		// ArrayIndexOutOfBoundsException.
		char[] buffer = new char[this.parosCalStructureSize+2]; //structure requires 2 bytes for crc value, see below
		//Serial #		
		int pos = 0;
		byte[] byteArray = L2HexUtilities.int2bytearray(Integer.parseInt(parosDescription.getSerialID()));
		for(int i=0;i<byteArray.length;i++)
		{
			buffer[pos] = (char)byteArray[i];
			pos++;
		}
		//Nominal Range (always 96)
		byteArray = L2HexUtilities.float2bytearray(96);
		for(int i=0;i<byteArray.length;i++)
		{
			buffer[pos] = (char)byteArray[i];
			pos++;
		}
		//Calibration date (number of days since epoc (1/1/2000))
		Long millisCalibration = parosDescription.getCalibrationDate().toDateTimeAtStartOfDay().getMillis();
		Long millisEpocToday = new LocalDate(2000,1,1).toDateTimeAtCurrentTime().getMillis();

		//convert ms to days
		millisCalibration = millisCalibration/(1000*60*60*24);
		millisEpocToday = millisEpocToday/(1000*60*60*24);

		byteArray = L2HexUtilities.int2bytearray(((Long)(millisCalibration-millisEpocToday)).intValue());
		for(int i=0;i<byteArray.length;i++)
		{
			buffer[pos] = (char)byteArray[i];
			pos++;
		}
		byteArray = L2HexUtilities.floatarray2bytearray(parosDescription.getTemperatureCoefficients());
		for(int i=0;i<byteArray.length;i++)
		{
			buffer[pos] = (char)byteArray[i];
			pos++;
		}
		byteArray = L2HexUtilities.floatarray2bytearray(parosDescription.getPressureCoefficients());
		for(int i=0;i<byteArray.length;i++)
		{
			buffer[pos] = (char)byteArray[i];
			pos++;
		}

		//calculate checksum of entire array without the two crc bytes
		char[] buffer2 = new char[this.parosCalStructureSize];
		for(int i=0;i<this.parosCalStructureSize;i++)
		{
			buffer2[i] = buffer[i];
		}
		byte[] checksum = CRC16CCITT.calulate_CRC_2byteReturn(buffer2);

		//add CRC value to end of array, second CRC byte first
		buffer[this.parosCalStructureSize] = (char)checksum[1];
		buffer[this.parosCalStructureSize+1] = (char)checksum[0];

		synchronized (commandhandler)
		{
			//Send the calibration structure to the front end
			try 
			{
				if (this.expectResponseFromSetCommands)
					commandhandler.writeBinaryFEValue(index, 2, buffer, "(.*)\r\n", true);
				else
					commandhandler.writeBinaryFEValue(index, 2, buffer, "(.*)\r\n", false);
				debugLogger.info("    RESPONSE: no response");
			}
			catch(InstrCommNullReturnException e)
			{
				debugLogger.info("    RESPONSE: no response");
			}
		}
		// The cached description is updated only after the write returns or reports no reply. Any
		// other InstrCommException propagates and leaves the cache unchanged.
		this.parosDescription.setSerialID(parosDescription.getSerialID());
		this.parosDescription.setPressureCoefficients(parosDescription.getPressureCoefficients());
		this.parosDescription.setTemperatureCoefficients(parosDescription.getTemperatureCoefficients());
		this.parosDescription.setRange(parosDescription.getRange());
		this.parosDescription.setCalibrationDate(parosDescription.getCalibrationDate());
		this.parosDescription.setisRecognized(true);

		return true;
	}

	/**
	 * @param parosDescription
	 * @return success
	 * @throws InstrCommException
	 * 
	 * Submit a pressure configuration to logger
	 */
	public Boolean setParosFEConfiguration(L2ParosFactoryDescription parosDescription) throws InstrCommException
	{
		Object[] channelArray = description.getChannels();
		Integer index = -1;
		for(int i=0;i<channelArray.length;i++)
		{
			String channel = (String)channelArray[i];
			if(channel.equals(L2ChannelKeyEnum.PRESSURE_PARO.getKey()))
			{
				index = i+1;
				break;
			}
		}
		// Three shorts plus two single chars fill the 8-byte configuration structure, with the CRC
		// in the last two of the 10 slots.
		char[] buffer = new char[this.parosConfigurationStructureSize+2]; //structure requires 2 bytes for crc value, see below
		//Sensor Settling Time		
		int pos = 0;
		byte[] byteArray = L2HexUtilities.short2bytearray(parosDescription.getSensorSettlingTime());
		for(int i=0;i<byteArray.length;i++)
		{
			buffer[pos] = (char)byteArray[i];
			pos++;
		}
		//Crystal Settling Time
		byteArray = L2HexUtilities.short2bytearray(parosDescription.getCrystalSettlingTime());
		for(int i=0;i<byteArray.length;i++)
		{
			buffer[pos] = (char)byteArray[i];
			pos++;
		}
		//Measurement period
		byteArray = L2HexUtilities.short2bytearray(parosDescription.getMeasurementPeriod());
		for(int i=0;i<byteArray.length;i++)
		{
			buffer[pos] = (char)byteArray[i];
			pos++;
		}
		//Measurement average
		buffer[pos] = parosDescription.getMeasurementAverage();
		pos++;
		//Pot setting
		buffer[pos] = parosDescription.getPotSetting();
		pos++;

		//calculate checksum of entire array without the two crc bytes
		char[] buffer2 = new char[this.parosConfigurationStructureSize];
		for(int i=0;i<this.parosConfigurationStructureSize;i++)
		{
			buffer2[i] = buffer[i];
		}
		byte[] checksum = CRC16CCITT.calulate_CRC_2byteReturn(buffer2);

		//add CRC value to end of array, second CRC byte first
		buffer[this.parosConfigurationStructureSize] = (char)checksum[1];
		buffer[this.parosConfigurationStructureSize+1] = (char)checksum[0];
		synchronized (commandhandler)
		{
			//Send the configuration structure to the front end
			try 
			{
				if (this.expectResponseFromSetCommands)
					commandhandler.writeBinaryFEValue(index, 3, buffer, "(.*)\r\n", true);
				else
					commandhandler.writeBinaryFEValue(index, 3, buffer, "(.*)\r\n", false);
				debugLogger.info("    RESPONSE: no response");
			}
			catch(InstrCommNullReturnException e)
			{
				debugLogger.info("    RESPONSE: no response");
			}
		}
		this.parosFactoryDescription.setCrystalSettlingTime(parosDescription.getCrystalSettlingTime());
		this.parosFactoryDescription.setMeasurementAverage(parosDescription.getMeasurementAverage());
		this.parosFactoryDescription.setMeasurementPeriod(parosDescription.getMeasurementPeriod());
		this.parosFactoryDescription.setPotSetting(parosDescription.getPotSetting());
		this.parosFactoryDescription.setSensorSettlingTime(parosDescription.getSensorSettlingTime());
		return true;
	}

	/**
	 * Returns the Paros description; if it is missing the instrument is reported as lost
	 */
	public L2ParosDescription getL2ParosDescription() {
		// A missing description shuts the connection down and reports the instrument lost. Callers
		// must handle the null return.
		if (parosDescription==null){
			debugLogger.error("Logger description is null");
			this.shutdown();
			serverLoggerModel.instrumentLost();
			return null;
		}else
			return parosDescription;
	}

	/**
	 * Returns the Paros factory description; if it is missing the instrument is reported as lost
	 */
	public L2ParosFactoryDescription getL2ParosFactoryDescription() {
		if (parosFactoryDescription==null){
			debugLogger.error("Logger description is null");
			this.shutdown();
			serverLoggerModel.instrumentLost();
			return null;
		}else
			return parosFactoryDescription;
	}
	
	/**
	 * reads the FE baud rate from the logger
	 * @throws InstrCommException 
	 */
	private void readFEBaud() throws InstrCommException 
	{
		String valueString;
		synchronized (commandhandler)
		{
			try{
				//Read value from logger
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.FEBAUD, 
						generalReceiveExpression, timeout);
				valueString = commandhandler.parseValueFromResponse(LoggerCommands.Command.FEBAUD.toString(), response);
				factoryDescription.setFEBaud(Integer.parseInt(valueString));
				factoryDescription.setHasFEBaud(true);
			}
			catch(InstrCommCommandException e)
			{
				//Does not accept FEBAUD command - set boolean to false
				factoryDescription.setHasFEBaud(false);
				factoryDescription.setFEBaud(Integer.valueOf(0));
			}
		}
	}
	
	/**
	 * Set the FEBaud rate
	 * @param description
	 * @return false if the logger did not accept the rate
	 * @throws InstrCommException
	 */
	public Boolean setFEBaud(L2FactoryDescription description) throws InstrCommException
	{	
		//If field engineering baud is selectable
		if(description.hasFEBaud())
		{
			//Write the FEBaud string to the logger
			synchronized(commandhandler)
			{
				if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.FEBAUD, description.getFEBaud().toString(), this.expectResponseFromSetCommands))
				{
					// Without an expected reply, a true result from the write does not confirm
					// that the logger applied the rate.
					if(this.expectResponseFromSetCommands)
					{
						debugLogger.warn("FEBaud was set correctly");
					}
					else 
					{ 
					    debugLogger.warn("No verification that FEBaud was set correctly yet"); 
					}
					
				}
				else { 
				    debugLogger.warn("FEBaud was not set correctly");
					return false;
				}
			}
		}
		return true;
	}
	
}
