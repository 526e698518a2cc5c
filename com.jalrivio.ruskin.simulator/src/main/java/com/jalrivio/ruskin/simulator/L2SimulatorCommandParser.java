/*
 * Simulates a data logger's text command interface: getLoggerResponse takes one command line,
 * turns " = " and ", " into spaces, dispatches on the first word to the legacy A command or to a
 * LoggerCommands.Command case, reads or changes the L2Description, the channel table and the
 * calibration history, and returns the reply with its line end and prompt. Static fields hold
 * lock, prompt, confirmation, the permit, the logger clock offset and the recorded memory, so
 * every instance and the logging thread share them. ENABLE creates a DataCollectionThread whose
 * constructor writes a 512-byte header into memory. The thread then waits for the start time and
 * each sampling period records one 32-bit value per channel, printing sample lines to out while
 * USB streaming is on, until STOP, the end time or its flag ends it. READ returns slices of that
 * memory with a CRC, and MEMCLEAR, accepted only right after "permit memclear", empties it so
 * ENABLE works again.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.common.DataSize;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.CRC16CCITT;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.LoggerCommands;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

/**
 * Implements ISimulator with one entry point for commands, getLoggerResponse, plus setOutputStream
 * for streamed samples and pause/resume for that stream. Per-instance state is the description and
 * the channel and calibration lists built from it; settings that look global to the logger are
 * static fields.
 */
public class L2SimulatorCommandParser implements ISimulator
{
	/**
	 * Separators used both to parse commands and to build replies. Parsing recognises them only
	 * with the exact spacing shown: "lock = off" becomes the tokens "lock" and "off" with
	 * assignment set, while "lock=off" stays a single token that matches no command name and gets
	 * the invalid-command error.
	 */
	private static final String commandSpacer = " ";
	private static final String keyValueSeperator = " = ";
	private static final String keyValuePairSeperator = ", ";
	private static final String listElementSeperator = ",";
	private static final String listIndexValueSeperator = ":";
	/**
	 * Ends every reply line; a normal reply is the response, this terminator and then
	 * promptDisplay when prompt is on.
	 */
	private static final String commandTerminator = "\r\n";
	private static final String promptDisplay = "Ready: ";
	
	/**
	 * Counter shared by fetchData and the logging thread; each call to changeTemperatureValue
	 * moves it by the step, between lowestTemperatureValue and highestTemperatureValue. It starts
	 * at 27 * 256 = 6912, and samples report it multiplied by 65536.
	 */
	private Integer fakeDataValueFetchTemperature = 27 * 256;
	/**
	 * A one-element array, so changeTemperatureValue can reverse the step in place and the
	 * reversed sign carries over to the next sample; the step is 0x60 = 96.
	 */
	private Integer[] increaseTemperatureValueFetch = {0x60};
	/**
	 * Upper bound 0x1B40 = 6976 and, on the next line, lower bound 0x1900 = 6400; a step that
	 * would leave this range is reversed.
	 */
	private Integer highestTemperatureValue = 0x1B40;
	private Integer lowestTemperatureValue = 0x1900;
	
	/**
	 * The thread of the latest ENABLE; STOP signals only the thread stored here.
	 */
	DataCollectionThread dataCollectionThread;
	/**
	 * Where the logging thread prints sample lines while USB streaming is enabled; it stays null
	 * until setOutputStream is called.
	 */
	PrintStream out;
	
	/**
	 * Error replies. Each constant's text is returned as the whole reply or, for the argument
	 * errors, followed by the offending token in single quotes, e.g. "E0108 invalid argument to
	 * command: 'x'".
	 */
	private enum Errors
	{
		UNKNOWN_ERROR ("E0000 unknown error"),
		COMMAND_PROCESSOR_ERRO ("E0100 unknown command processor error"),
		COMMAND_PARSER_BUSY ("E0101 command parser busy"),
		COMMAND_INVALID ("E0102 invalid command"),
		COMMAND_PROTECTED ("E0103 protected command, use 'permit %s’"),
		COMMAND_NOT_IMPLEMENTED ("E0104 command not yet implemented"),
		COMMAND_PROHIB_WHILE_LOGGING ("E0105 command prohibited while logging"),
		COMMAND_MODIFY ("E0106 use 'modify' command when changing parameters"),
		COMMAND_ARGUMENT_MISSING ("E0107 expected argument missing"),
		COMMAND_ARGUMENT_INVALID ("E0108 invalid argument to command: "),
		
		EEPROM_UNKNOWN ("E0200 unknown non-volatile memory error"),
		EEPROM_BLOCKED_PERSONALITY ("E0201 blocked, already updating personality"),
		EEPROM_BLOCKED_USER_SETTTINGS ("E0202 blocked, already updating user settings"),
		
		MEMORY_UNKNOWN ("E0300 unknown data memory error"),
		MEMORY_ERASE ("E0301 memory erase not completed"),
		
		OTHER_NOT_LOGGING ("E0406 not logging");
		
		String message;
		
		private Errors (String message)
		{
			this.message = message;
		}
		
		public String toString ()
		{
			return message;
		}
	}
	
	/**
	 * Identification word sent first in the legacy A reply and in the ID reply; "id header = x"
	 * changes it while lock is off.
	 */
	private static String header = "RBR";
	/**
	 * While lock is on, channel, channelorder, createchannel, deletechannel and ID changes are
	 * refused or answered read-only, and meminfo type reports the remaining memory instead; "lock
	 * = off" lifts this.
	 */
	private static Boolean lock = true;
	/**
	 * When off, replies omit promptDisplay; an empty command then yields only the terminator.
	 */
	private static Boolean prompt = true;
	/**
	 * When off, a successful assignment is answered with the prompt alone, or null if prompt is
	 * also off, instead of its echo.
	 */
	private static Boolean confirmation = true;
	/**
	 * Command name set by PERMIT. getLoggerResponse clears it when the next command word differs,
	 * compared case-insensitively, so it lasts for exactly one following command; MEMCLEAR checks
	 * it.
	 */
	private static String permittedCommand;
	/**
	 * Host time minus logger time in milliseconds, set by "now = ...". FETCH, NOW and the header
	 * subtract it from host time; setting the logger one hour behind the host stores 3600000.
	 */
	private static long loggerClockOffset = 0;
	/**
	 * Bytes the logger reports as used: 512 once a DataCollectionThread is built, plus 4 per
	 * channel per sample, and back to 0 on MEMCLEAR. ENABLE refuses to start while it is not 0.
	 */
	private static Integer memoryUsed = 0;
	/**
	 * What the logger has recorded: the 512-byte header written on enable, then one little-endian
	 * 32-bit value per channel per sample. It grows in step with memoryUsed and is what READ
	 * returns.
	 */
	private static ByteArrayOutputStream memory = new ByteArrayOutputStream();
	/**
	 * Unit word appended after every meminfo size.
	 */
	private static String memoryUnits = "bytes";
	/**
	 * Logging state. ENABLE sets PENDING or LOGGING, the thread moves PENDING to LOGGING at the
	 * start time and LOGGING to FINISHED after the end time, and STOP sets STOPPED. Both thread
	 * loops test it, so STOPPED also ends the thread at its next check.
	 */
	private static L2State status  = L2State.STOPPED;
	/**
	 * Fixed values reported by minimumhostversion and powerstatus; the voltages get a "V" suffix,
	 * e.g. "12.4V".
	 */
	private static Double minHostVersion = 1.6;
	private static Double internalVoltage = 12.4;
	private static Double externalVoltage = 0.0000;
	
	/**
	 * Set by pauseStreaming and cleared by resumeStreaming; the logging thread reads it once per
	 * sample.
	 */
	private boolean isStreamingPaused = false;
	
	/**
	 * Holds most logger settings. Many commands read and write it directly, and the logging thread
	 * reads the channels, start and end time and period from it.
	 */
	private L2Description description;
	/**
	 * One entry per channel, in reply order. The constructor gives addresses 1..n, channelorder
	 * reorders the entries, and createchannel and deletechannel resize the array. Every assignment
	 * in this class gives it an array, so it stays non-null, and it is empty when the description
	 * has no channels.
	 */
	private ChannelInfo[] channelinfo = new ChannelInfo[0];
	/**
	 * Calibration history in the order added: the constructor's entries first, then each
	 * calibration assignment. CALIBRATION shows the newest entry for a channel; CALIBRATIONHISTORY
	 * indexes the whole list from 1.
	 */
	private ArrayList<Calibration> calibrationList = new ArrayList<Calibration>();
	
	/**
	 * Reported by meminfo type while lock is off.
	 */
	private String memoryType = "MT29F1G01ZAC";
	
	
	/**
	 * Builds the channel table and calibration history from the description and gives the
	 * description a random serial.
	 */
	public L2SimulatorCommandParser (L2Description description)
	{
		this.description = description;

		// With no channels the constructor stops here: the serial keeps the description's value
		// and no calibrations are loaded.
		if (description.getChannels ().length == 0)
			return;
		
		// Random is seeded with the current time and nextInt(10000) yields 0..9999, so serials
		// fall in 900000..909999. These six-digit numbers are what writeHeader later parses as an
		// int.
		description.setSerialID(Integer.valueOf(900000 + new Random(new Date().getTime()).nextInt(10000)).toString());
		
	    Object[] channelTypes = description.getChannels();
	    channelinfo = new ChannelInfo[channelTypes.length];
		for (int i = 0; i < channelinfo.length; i++)
		{
    		// Addresses are 1-based positions at construction; later commands identify channels by
    		// these addresses, not by array position.
    		channelinfo[i] = new ChannelInfo (i+1);
    		for (L2ChannelKeyEnum chanEnum : L2ChannelKeyEnum.values())
    		{
    			// Channel names match L2ChannelKeyEnum keys case-insensitively. An unmatched name
    			// keeps the defaults "Unknown" and "n/a".
    			if (!chanEnum.getKey().toLowerCase().equals(((String)channelTypes[i]).toLowerCase()))
    				continue;
    			
    			channelinfo[i].setType(chanEnum.getKey());
    			channelinfo[i].setName(chanEnum.getCalibrationName());
    			channelinfo[i].setUnits(chanEnum.getUnit());
    			// Each channel copies the description's latency and reading time once, here. A
    			// later "channels latency = n" or "channels readtime = n" changes only the
    			// description, not these per-channel values.
    			channelinfo[i].setLatency(description.getLatency());
    			channelinfo[i].setConversionDelay(description.getReadingTime());
    			break;
    		}
		}
		
		// The calibrations the description carries are the logger's current ones.
		ICalibration[] calibrations = description.getCalibrations();
		// Calibration i belongs to channel i + 1. The loop stops at the shorter of the two arrays,
		// and null entries are skipped.
		for (int i = 0; calibrations != null && i < calibrations.length && i < channelinfo.length; i++)
		{
			if (calibrations[i] != null)
				calibrationList.add(new Calibration(i+1, channelinfo[i].getType(), calibrations[i].getCalibrationTime().toDate(), calibrations[i].getCoefficients()));
		}
	}
	

	/**
	 * Returns one reply string per command. In order, it handles the empty line, detects and
	 * strips the assignment separator, tokenises, expires a stale permit, tries the legacy word,
	 * then runs the command switch. Every case leaves its text in response and may set error;
	 * binaryReply marks a READ that carries data. The ending adds the terminator and prompt or,
	 * for quiet assignments, the prompt alone.
	 */
	@Override
	public String getLoggerResponse(String commandString)
	{
		String response = null;
		Boolean assignment = false;
		Boolean error = false;
		Boolean binaryReply = false;
		
		// An empty line is answered with a bare line end plus the prompt.
		if (commandString.length() == 0)
			return (prompt) ? commandTerminator + promptDisplay : commandTerminator;
		
		// Only " = " with a space on both sides marks an assignment. Every occurrence is replaced,
		// so a command with several key = value pairs still counts as one assignment.
		if (commandString.contains(keyValueSeperator))
		{
			assignment = true;
			commandString = commandString.replace(keyValueSeperator, commandSpacer);
		}
		
		// Once ", " also becomes a space, keys and values alternate in the token array: "channel 1
		// type = x, units = m" gives channel, 1, type, x, units, m. A doubled space yields an
		// empty token.
		String[] tokens = commandString.replace (keyValuePairSeperator, commandSpacer).split (commandSpacer);
		
		// split drops trailing empty strings, so a line of only spaces gives an empty array and
		// the reply is null.
		if (tokens.length <= 0)
			return null;
		
		// Read once, so every time-dependent step of this command uses the same instant.
		DateTime now = new DateTime ();

		//The 'permit' command is only valid for the command issued immediately after it.
		//Any other command issued after 'permit' clears the permission given by the 'permit' command.
		if (permittedCommand != null)
			if (!permittedCommand.toLowerCase().equals(tokens[0].toLowerCase()))
				permittedCommand = null;
		
		// Legacy.valueOf throws for any word that is not a legacy command name, which sends the
		// line on to the new command set.
		Boolean isLegacyCommand = true;
		try
		{
			switch (LoggerCommands.Legacy.valueOf(tokens[0].toUpperCase()))
			{
	            case A:
	            	
	            	// Developer firmware shows its version with every dot replaced by X, the same
	            	// rule the ID command uses.
	            	String firmwareVersion = description.getFirmwareVersion().toString();
					if (description.isDeveloperVersion())
						firmwareVersion = firmwareVersion.replace(".", "X");
	            	response = header + commandSpacer + description.getModel() + commandSpacer + firmwareVersion + commandSpacer + description.getSerialID();
	    
	            	break;
			}
		}
		catch (IllegalArgumentException e)
		{
			isLegacyCommand = false;
		}
		
		if (!isLegacyCommand)
		{
			try
			{
				// The word is uppercased and every "#" is removed, so "#lock" and "LOCK" select
				// the same command.
				String commandWord = tokens[0].toUpperCase();
				commandWord = commandWord.replace("#", "");
				
				// Unknown command words, unknown keys from Key.valueOf and the explicit throws in
				// later cases all end in the catch at the bottom with the invalid-command error.
				// So does a NumberFormatException from any parse not caught locally, since it
				// extends IllegalArgumentException.
				switch (LoggerCommands.Command.valueOf(commandWord))
				{
				// "calibration n" shows the newest calibration of channel n. "calibration n
				// datetime = ..., type = ..., c0 = ..., c1 = ..." appends a new entry and shows
				// it.
				case CALIBRATION:
					
		            if (tokens.length > 1)
		            {
		            	Integer chanIndex = null;
		            	try
		            	{
		            		chanIndex = Integer.parseInt(tokens[1]);
		            	}
		            	catch (NumberFormatException numException)
	            		{
		            		response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
	            			error = true;
	            			break;
	            		}
		            	
		            	// The range check uses the description's channel count, while the default
		            	// type further down comes from channelinfo.
		            	if (chanIndex > 0 && chanIndex <= description.getChannels().length)
		            	{
		            		Calibration foundCalibration = null;
		            		if (calibrationList.size() > 0)
		            		{
	                    		// Searching from the end finds the most recent entry for the
	                    		// channel. foundCalibration is reset on each miss, so it is null
	                    		// when nothing matches.
	                    		for (int i = calibrationList.size() - 1; i >= 0; i--)
	                    		{
	                    			foundCalibration = calibrationList.get(i);
	                    			if (!foundCalibration.getChannelIndex().equals(chanIndex))
	                    			{
	                    				foundCalibration = null;
	                    				continue;
	                    			}
	                    			
	                    			break;
	                    		}
	                    	}
		            		
		            		if (assignment)
		            		{
		            			String type = null;
		                    	Date calCreationTime = null;
		                    	ArrayList<Object[]> coeffArrayList = new ArrayList<Object[]>();
		                    	Double[] coeffArray = null;
		                    	
		            			if (tokens.length > 2)
		            			{
			                    	// Pairs start at index 2, after the command word and the
			                    	// channel number; i advances by two, so it points at each key
			                    	// with its value at i + 1.
			                    	for (int i = 2; i < tokens.length; i += 2)
				                    {
				                    	try
				                    	{
					                    	// Key names other than type and datetime fall to
					                    	// default. Words that are not Key names make valueOf
					                    	// throw, and the catch below handles them the same
					                    	// way.
					                    	switch (LoggerCommands.Key.valueOf(tokens[i].toUpperCase()))
					                    	{
				                    			case TYPE:
				                    				
				                    				type = tokens[i+1];
				                    				break;
				                    			case DATETIME:
				                    				
				                            		try
				                            		{
				                            			// A parse failure sets the error; the break leaves
				                            			// the switch, and the check after the try leaves the
				                            			// pair loop.
				                            			calCreationTime = convertL2StringToDate (tokens[i+1]);
				                            		}
				                            		catch (RBRIllegalArgumentException rbrException)
				                            		{
				                            			response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[i+1] + "'";
				                            			error = true;
				                            			break;
				                            		}
				                            		
				                            		break;
				                            		
				                    			default:
				                    				
				                    				// A two-character key is a coefficient: its second
				                    				// character is the index and the value is the
				                    				// coefficient, so "c3 = 0.5" stores 0.5 at index 3.
				                    				// Longer keys are rejected, which limits indices to
				                    				// one digit.
				                    				if (tokens[i].length() == 2)
				                    				{
				                                		try
				                                		{
				                                			coeffArrayList.add(new Object[]{Integer.parseInt(tokens[i].substring(1)), Double.parseDouble(tokens[i+1])});
				                                		}
				                                		catch (NumberFormatException numberException)
				                                		{
				                                			response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[i+1] + "'";
				                                			error = true;
				                                			break;
				                                		}
				                    				}
				                    				else
				                    				{
				                            			response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[i] + "'";
				                            			error = true;
				                            			break;
				                            		}
					                    	}
				                    	}
				                    	catch(IllegalArgumentException e)
				                    	{
				                    		// The same coefficient rule, for words that are not
				                    		// Key names, such as "c0".
				                    		if (tokens[i].length() == 2)
				                    		{
				                    			try
				                        		{
				                    				coeffArrayList.add(new Object[]{Integer.parseInt(tokens[i].substring(1)), Double.parseDouble(tokens[i+1])});
				                        		}
				                        		catch (NumberFormatException numberException)
				                        		{
				                        			response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[i+1] + "'";
				                        			error = true;
				                        			break;
				                        		}
				                    		}
				                    		else
				                    		{
				                    			response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[i] + "'";
				                        		error = true;
				                    		}
				                    	}
				                    	
				                    	if (error)
				                    		break;
				                    }
			            		}
			            		
		            			
		            			// A new calibration needs a datetime; the reply names the missing
		            			// key.
		            			if (calCreationTime == null)
		            			{
		            				response = Errors.COMMAND_ARGUMENT_MISSING.toString() + "'" +LoggerCommands.Key.DATETIME.toString() + "'";
		            				error = true;
	                            	break;
		            			}
		            			
		            			// Coefficients are placed by index, and the given indices must be
		            			// exactly 0..n-1 for n values. For c0 and c2 the array has two
		            			// slots, slot 1 finds nothing and the assignment fails. A repeated
		            			// index keeps the later value.
		            			if (coeffArrayList.size() > 0)
		            			{
		            				coeffArray = new Double[coeffArrayList.size()];
		            				for (int i = 0; i < coeffArray.length; i++)
		            				{
		            					for (int j = 0; j < coeffArrayList.size(); j++)
		            					{
		            						Object [] currentObject = coeffArrayList.get(j);
		            						if ((Integer)currentObject[0] == i)
		            						{
		            							coeffArray[i] = (Double)currentObject[1];
		            						}
		            					}
		            					
		            					if (coeffArray[i] == null)
		            					{
		            						response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[i+1] + "'";
		            						error = true;
		    	            				break;
		            					}
		            				}
		            			}
			            		
		            			if (error)
		            				break;
		            			
		                    	// Without a type, the channel's current type is used.
		                    	if (type == null)
		                    	{
		                    		type = channelinfo[chanIndex-1].getType();
		                    	}
		                    	// The new entry is appended, so it becomes the newest for its
		                    	// channel and the last history index.
		                    	foundCalibration = new Calibration(chanIndex, type, calCreationTime, coeffArray);
		                    	
		                    	if (foundCalibration != null)
		                    		calibrationList.add(foundCalibration);
		            		}
		                    
		                    // Reached on a query for a channel that has no calibration in the
		                    // history.
		                    if (foundCalibration == null)
		                    {
		                    	response = Errors.UNKNOWN_ERROR.toString();
		                    	error = true;
		                    	break;
		                    }
	                    	
	                    	Double[] coefficients = foundCalibration.getCoefficients();
	                    	// Reply: the command name and channel number, then channelindex, type,
	                    	// datetime as yyyyMMddHHmmss and c0, c1, ... in index order. A
	                    	// calibration without coefficients ends at datetime.
	                    	response = LoggerCommands.Command.CALIBRATION.toString() + commandSpacer
	                    			+ chanIndex.toString() + commandSpacer
	                    			+ LoggerCommands.Key.CHANNELINDEX.getLowerCaseText () + keyValueSeperator + foundCalibration.getChannelIndex() + keyValuePairSeperator
	                    			+ LoggerCommands.Key.TYPE.getLowerCaseText () + keyValueSeperator + foundCalibration.getType() + keyValuePairSeperator
	                    			+ LoggerCommands.Key.DATETIME.getLowerCaseText () + keyValueSeperator + convertLongtoL2TimeString(foundCalibration.getDate());
	                    	
	                    	for (int i = 0; coefficients != null && i < coefficients.length; i++)
	                    	{
	                    		response += keyValuePairSeperator + "c" + i + keyValueSeperator + coefficients[i].toString();
	                    	}
	                    	
			            	
		            	}
		            	else
		            	{
		            		response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
	                		error = true;
		            	}
		            }
		            else
		            {
		            	response = Errors.COMMAND_ARGUMENT_MISSING.toString();
	            		error = true;
		            }
		            
					break;
					
				case CALIBRATIONHISTORIES:
					
	            	// Counts every history entry across all channels, including the ones loaded
	            	// from the description.
	            	response = LoggerCommands.Command.CALIBRATIONHISTORIES.toString() + commandSpacer +
	            			LoggerCommands.Key.COUNT.getLowerCaseText () + keyValueSeperator + calibrationList.size();
					break;
					
				case CALIBRATIONHISTORY:
					
		            if (tokens.length > 1)
		            {
		            	Integer calIndex = null;
		            	try
		            	{
		            		calIndex = Integer.parseInt(tokens[1]);
		            	}
		            	catch (NumberFormatException numException)
	            		{
		            		response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
	            			error = true;
	            			break;
	            		}
		            	
		            	// The history index is 1-based over the whole list in insertion order,
		            	// whatever the channel.
		            	if (calIndex > 0 && calIndex <= calibrationList.size())
		            	{
		            		Calibration foundCalibration = calibrationList.get(calIndex-1);
		            		Double[] coefficients = foundCalibration.getCoefficients();
	                    	response = LoggerCommands.Command.CALIBRATIONHISTORY.toString() + commandSpacer
	                    			+ calIndex.toString() + commandSpacer
	                    			+ LoggerCommands.Key.CHANNELINDEX.getLowerCaseText () + keyValueSeperator + foundCalibration.getChannelIndex() + keyValuePairSeperator
	                    			+ LoggerCommands.Key.TYPE.getLowerCaseText () + keyValueSeperator + foundCalibration.getType() + keyValuePairSeperator
	                    			+ LoggerCommands.Key.DATETIME.getLowerCaseText () + keyValueSeperator + convertLongtoL2TimeString(foundCalibration.getDate());
	                    	
	                    	for (int i = 0; coefficients != null && i < coefficients.length; i++)
	                    	{
	                    		response += keyValuePairSeperator + "c" + i + keyValueSeperator + coefficients[i].toString();
	                    	}
		            	}
		            	else
		            	{
		            		response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
	                		error = true;
		            	}
		            }
		            else
		            {
		            	response = Errors.COMMAND_ARGUMENT_MISSING.toString();
	            		error = true;
		            }
		            
					break;
					
				// "channel n" shows a summary and "channel n key" shows one setting. With lock
				// off, "channel n key = value, ..." changes the settings in turn and then shows
				// the summary.
				case CHANNEL:
					
		        	if (tokens.length <= 1)
		        	{
		        		response = Errors.COMMAND_ARGUMENT_MISSING.toString();
		        		error = true;
		        		break;
		        	}
		        	
		        	Integer selectedChannelIndex = null;
		        	try
		        	{
		        		// Converts the 1-based channel number to an array index. A number of 0 or
		        		// below is rejected here, and one past the last channel by the length
		        		// check.
		        		selectedChannelIndex =  Integer.parseInt(tokens[1]) - 1;
		        		
		        		if (selectedChannelIndex < 0)
		        		{
		        			response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
			        		error = true;
			        		break;
		        		}
		        	}
		        	catch (NumberFormatException numException)
	        		{
		        		response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
	        			error = true;
	        			break;
	        		}
		        	
		        	
		        	if (channelinfo.length < selectedChannelIndex+1)
		        	{
		        		response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
	        			error = true;
	        			break;
		        	}
		        	if (tokens.length > 2)
		            {
		            	for (int i = 2; i < tokens.length; i += 2)
		            	{
			            	switch (LoggerCommands.Key.valueOf(tokens[i].toUpperCase()))
			            	{
			            		case TYPE:
			            			// While locked, or without " = ", a key is only read: the
			            			// reply names that one setting, and the checks after the
			            			// switch end the loop, so only the first key is answered.
			            			if (lock || !assignment)
			            			{
			            				response = LoggerCommands.Command.CHANNEL.toString() + commandSpacer +
			    		        				tokens[1] + commandSpacer +
			    		        				LoggerCommands.Key.TYPE.getLowerCaseText () 
			    		        				+ keyValueSeperator + channelinfo[selectedChannelIndex].getType();
			            				break;
			            			}
			            			
			            			channelinfo[selectedChannelIndex].setType(tokens[i+1]);
			            			break;
			            			
			            		case LATENCY:
			            			if (lock || !assignment)
			            			{
			            				response = LoggerCommands.Command.CHANNEL.toString() + commandSpacer +
		    		        				tokens[1] + commandSpacer +
		    		        				LoggerCommands.Key.LATENCY.getLowerCaseText () 
		    		        				+ keyValueSeperator + channelinfo[selectedChannelIndex].getLatency().toString() + " ms";
			            					
			            				break;
			            			}
			            			
			            			// A non-numeric value throws NumberFormatException, which
			            			// reaches the outer catch and gives the invalid-command error.
			            			channelinfo[selectedChannelIndex].setLatency(Integer.parseInt(tokens[i+1]));
			            			break;
			            			
			            		case READTIME:
			            			if (lock || !assignment)
			            			{
			            				response = LoggerCommands.Command.CHANNEL.toString() + commandSpacer +
		    		        				tokens[1] + commandSpacer +
		    		        				LoggerCommands.Key.READTIME.getLowerCaseText () 
		    		        				+ keyValueSeperator + channelinfo[selectedChannelIndex].getConversionDelay().toString() + " ms";
			            				break;
			            			}
			            			
			            			channelinfo[selectedChannelIndex].setConversionDelay(Integer.parseInt(tokens[i+1]));
			    	        		break;
			    	        		
			            		case NAME:
			            			if (lock || !assignment)
			            			{
			            				response = LoggerCommands.Command.CHANNEL.toString() + commandSpacer +
			    		        				tokens[1] + commandSpacer +
			    		        				LoggerCommands.Key.NAME.getLowerCaseText () 
			    		        				+ keyValueSeperator + channelinfo[selectedChannelIndex].getName();
			            				break;
			            			}
			            			
			            			// The name takes every word up to the next key. For "channel 1
			            			// name = Sea water, units = m", Sea and water are joined, then
			            			// units matches a key: i goes from 4 back to 3, and the for
			            			// loop's i += 2 lands on units at 5. A word equal to any Key
			            			// name, in any case, ends the name; with no words after name
			            			// it becomes null.
			            			String name = null;
			            			boolean foundKeyComp = false;
			            			//Capture all words up to the next key word, joined with a space.
			            			while (!foundKeyComp && i + 1 < tokens.length)
			            			{
			            				for (LoggerCommands.Key key : LoggerCommands.Key.values())
			        	            	{
			    							if (tokens[i+1].toLowerCase().equals(key.name().toLowerCase()))
			    								foundKeyComp = true;
			        	            	}
			            				
			            				if (foundKeyComp)
			            				{
			            					i--;
			            					break;
			            				}
			            				else if (name == null)
			            					name = tokens[i+1];
			            				else
			            					name += commandSpacer + tokens[i+1];
			            				
			            				i++;
			            			}
			            			
			            			channelinfo[selectedChannelIndex].setName(name);
			    	        		break;
			    	        		
			            		case UNITS:
			            			if (lock || !assignment)
			            			{
			            				response = LoggerCommands.Command.CHANNEL.toString() + commandSpacer +
			    		        				tokens[1] + commandSpacer +
			    		        				LoggerCommands.Key.UNITS.getLowerCaseText () 
			    		        				+ keyValueSeperator + channelinfo[selectedChannelIndex].getUnits();
			            				break;
			            			}
			            			
		            				channelinfo[selectedChannelIndex].setUnits(tokens[i+1]);
			    	        		break;
			            			
			            		// The module address is reported whatever the lock and assignment,
			            		// and it cannot be changed here. During an unlocked assignment
			            		// this reply also stops the summary below from being built.
			            		case MODULE:
			            			
			            			response = LoggerCommands.Command.CHANNEL.toString() + commandSpacer +
	    		        				tokens[1] + commandSpacer +
	    		        				LoggerCommands.Key.MODULE.getLowerCaseText () 
	    		        				+ keyValueSeperator + channelinfo[selectedChannelIndex].getAddress();
			            			break;
			            			
			            		// Key names this command does not handle are rejected as an
			            		// invalid argument; words that are not Key names already threw in
			            		// valueOf.
			            		default:
			            			
			            			response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[i] + "'";
	    		        			error = true;
			    	        		break;
			            	}
			            	
			            	if (error)
			            		break;
			            	
			            	// A read answers one key; only an unlocked assignment goes on to the
			            	// next pair.
			            	if (lock)
			            		break;
			            	
			            	if (!assignment)
			            		break;
		            	}
		            }
		            
		            // Response is still null after a bare "channel n" or after a run of accepted
		            // assignments, and both get the full summary.
		            if (response == null)
		            {
		            	response = LoggerCommands.Command.CHANNEL.toString() + commandSpacer +
		        				tokens[1] + commandSpacer +
		        				LoggerCommands.Key.TYPE.getLowerCaseText () 
		        				+ keyValueSeperator + channelinfo[selectedChannelIndex].getType() + keyValuePairSeperator +
		        				LoggerCommands.Key.NAME.getLowerCaseText () 
		        				+ keyValueSeperator + channelinfo[selectedChannelIndex].getName() + keyValuePairSeperator +
		        				LoggerCommands.Key.MODULE.getLowerCaseText () 
		        				+ keyValueSeperator + channelinfo[selectedChannelIndex].getAddress() + keyValuePairSeperator +
		        				LoggerCommands.Key.UNITS.getLowerCaseText () 
		        				+ keyValueSeperator + channelinfo[selectedChannelIndex].getUnits() + keyValuePairSeperator +
		        				LoggerCommands.Key.LATENCY.getLowerCaseText () 
		        				+ keyValueSeperator + channelinfo[selectedChannelIndex].getLatency().toString() + keyValuePairSeperator +
		        				LoggerCommands.Key.READTIME.getLowerCaseText () 
		        				+ keyValueSeperator + channelinfo[selectedChannelIndex].getConversionDelay().toString();
		            }
					break;
					
				// "channelorder a b c" lists every channel's module address, as hex after a
				// two-character prefix, in the wanted order. It needs lock off, and the count of
				// addresses must equal the channel count.
				case CHANNELORDER:
					
	            	if (lock || tokens.length <= 1)
	            	{
	            		error = true;
	            		response = Errors.COMMAND_INVALID.toString();
	            		break;
	            	}
	            	
	            	
	            	if (tokens.length-1 != channelinfo.length)
	            	{
	            		error = true;
	            		response = Errors.COMMAND_INVALID.toString();
            			break;
	            	}
	            	
	            	Integer[] channelAddresses = new Integer[tokens.length-1];
	            	Boolean foundModuleAddress = false;
	            	for (int i = 0; i < channelAddresses.length; i++)
	            	{
	            		try
	            		{
	            			// The first two characters are skipped and the rest is read as
	            			// hexadecimal, so "0x0A" gives 10. A token shorter than two characters
	            			// throws StringIndexOutOfBoundsException and a non-hex rest throws
	            			// NumberFormatException; both are answered as invalid argument.
	            			channelAddresses[i] = Integer.parseInt(tokens[i+1].substring(2), 16);
	            			foundModuleAddress = false;
	            			
	            			// Each given address must exist; the same address twice passes this
	            			// check.
	            			for (int j = 0; j < channelinfo.length; j++)
		            		{
		            			if (!channelAddresses[i].equals(channelinfo[j].getAddress()))
		            				continue;
		            			
		            			foundModuleAddress = true;
		            			break;
		            		}
	            			
	            			if (!foundModuleAddress)
	            			{
	            				error = true;
	        	        		response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[i+1] + "'";
	            				break;
	            			}
	            		}
	            		catch (NumberFormatException | StringIndexOutOfBoundsException numberException)
		        		{
		        			response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[i+1] + "'";
		        			error = true;
		        			break;
		        		}
	            	}
            		if (error)
            			break;
	            	
	            	// Each position i in turn receives its wanted channel by swapping with
	            	// wherever that channel is now. For addresses 1, 2, 3 and "0x3 0x1 0x2": i = 0
	            	// swaps positions 0 and 2 giving 3, 2, 1; i = 1 swaps 1 and 2 giving 3, 1, 2;
	            	// i = 2 needs nothing.
	            	for (int i = 0; i < channelAddresses.length; i++)
	            	{
	            		for (int j = 0; j < channelinfo.length; j++)
	            		{
	            			if (!channelAddresses[i].equals(channelinfo[j].getAddress()))
	            				continue;
	            			
	            			if (i != j)
		            		{
		            			ChannelInfo swapHolder = channelinfo[i];
		            			channelinfo[i] = channelinfo[j];
		            			channelinfo[j] = swapHolder;
		            		}
	            			
	            			break;
	            		}
	            	}
		            
	            	// The reply lists the addresses in decimal, separated by single spaces,
	            	// although they were given in hex.
	            	response = LoggerCommands.Command.CHANNELORDER.toString() + commandSpacer;
	            	for (int i = 0; i < channelinfo.length; i++)
	            	{
	            		response += channelinfo[i].getAddress();
	            		
	            		if (i+1 < channelinfo.length)
	            			response += commandSpacer;
	            	}
					break;
					
				// With a key, this answers or (lock off, assignment) sets the description's
				// latency or read time, or reports the channel count. Without a key it reports the
				// shared channel settings and the minimum period from the description.
				case CHANNELS:
					
		            if (tokens.length > 1)
		            {
		            	switch (LoggerCommands.Key.valueOf(tokens[1].toUpperCase()))
		            	{
		                	case LATENCY:
		                		
		                		// tokens[2] is the value; a non-numeric value ends in the outer
		                		// invalid-command catch.
		                		if (!lock && assignment)
		                			description.setLatency(Integer.parseInt(tokens[2]));
		                		
		                		// The reply uses the CHANNEL command name and echoes the key word
		                		// as typed.
		                		response = LoggerCommands.Command.CHANNEL.toString ()
		    							+ commandSpacer + tokens [1] + commandSpacer +
		    							LoggerCommands.Key.LATENCY.getLowerCaseText () +
		    							keyValueSeperator + description.getLatency() + " ms";
		                		break;
		                		
		                	case READTIME:
		                		
		                		if (!lock && assignment)
		                			description.setReadingTime(Integer.parseInt(tokens[2]));
		                		
		                		response = LoggerCommands.Command.CHANNEL.toString ()
		    							+ commandSpacer + tokens [1] + commandSpacer +
		    							LoggerCommands.Key.READTIME.getLowerCaseText () +
		    							keyValueSeperator + description.getReadingTime() + " ms";
		                		break;
		                		
		                	case COUNT:
		                		
		                		response = LoggerCommands.Command.CHANNEL.toString ()
		    							+ commandSpacer + LoggerCommands.Key.COUNT.getLowerCaseText ()
		    							+ keyValueSeperator + channelinfo.length;
		                		break;
		                		
		                	// This reply leaves error false, unlike most argument errors.
		                	default:
		                		
		                		response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
		                		break;
		            	}
		            }
		            else
		            {
		            	// The count here is channelinfo's length, which createchannel and
		            	// deletechannel change; the other values come from the description.
		            	response = LoggerCommands.Command.CHANNELS.toString ()
		            			+ commandSpacer + LoggerCommands.Key.COUNT.getLowerCaseText ()
		            			+ keyValueSeperator + channelinfo.length + keyValuePairSeperator +
		            			LoggerCommands.Key.READTIME.getLowerCaseText () +
            					keyValueSeperator + description.getReadingTime() + keyValuePairSeperator +
		            			LoggerCommands.Key.LATENCY.getLowerCaseText () +
            					keyValueSeperator + description.getLatency() + keyValuePairSeperator +
            					LoggerCommands.Key.MINPERIOD.getLowerCaseText () +
            					keyValueSeperator + description.getMinimumSamplingPeriod();
		            }
					break;
					
				case CONFIRMATION:
					
	            	// Only an assignment changes the setting. "on" and "off" match in any case and
	            	// anything else is rejected; a plain "confirmation" just reports.
	            	if (assignment && tokens.length > 1)
	            	{
	            		if (tokens[1].toLowerCase().equals("on"))
	            			confirmation = true;
	            		else if (tokens[1].toLowerCase().equals("off"))
	            			confirmation = false;
	            		else
	            		{
	            			response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
	        				error = true;
	        				break;
	            		}
	            	}
	            	// Built after the new value is set, so it shows the result. When confirmation
	            	// has just been turned off, the quiet-assignment rule at the end replaces this
	            	// reply with the prompt.
	            	response = LoggerCommands.Command.CONFIRMATION.toString() + commandSpacer + LoggerCommands.Key.STATE.getLowerCaseText () +
	        				keyValueSeperator + (confirmation ? "on" : "off");
					break;
					
					
				case CREATECHANNEL:
					
	            	// Only "createchannel module = 0xNN" with lock off is accepted; the address is
	            	// read as hex after two prefix characters, as in channelorder.
	            	if (lock || !assignment)
	            	{
	            		error = true;
	            		response = Errors.COMMAND_INVALID.toString();
	            		break;
	            	}
	            	
		            if (tokens.length > 1)
		            {
		            	switch (LoggerCommands.Key.valueOf(tokens[1].toUpperCase()))
		            	{
		                	case MODULE:
		            			Integer channelAddress = Integer.parseInt(tokens[2].substring(2), 16);
		            			
		                		for (int i = 0; i < channelinfo.length; i++)
		                		{
		                			// An address already in use is rejected.
		                			if (!channelinfo[i].getAddress().equals(channelAddress))
		                				continue;
		                			
		                			response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[2] + "'";
		                			error = true;
		                			break;
		                		}
		                		
		                		if (error)
		                			break;
		                		
		                		if (channelinfo != null)
		                		{
		                			// The array is rebuilt one longer with the new channel last,
		                			// using the ChannelInfo defaults for type, name, units and
		                			// timing. The description's channel list is not changed, so
		                			// fetchData, the logging thread and the calibration range
		                			// check still follow the old channels.
		                			ChannelInfo[] tempChannelInfo = new ChannelInfo[channelinfo.length+1];
		                			
		                			//populate temp array with values from real array
		                			for (int i = 0; i < channelinfo.length; i++)
		                				tempChannelInfo[i] = channelinfo[i];
		                			
		                			//create new channel settings in the last element of temp array
		                			tempChannelInfo[tempChannelInfo.length-1] = new ChannelInfo (channelAddress);
		                			
		                			//copy all elements of temp array to the real array which is one element larger now
		                			channelinfo = new ChannelInfo[tempChannelInfo.length];
		                			for (int i = 0; i < channelinfo.length; i++)
		                				channelinfo[i] = tempChannelInfo[i];
		                		}
		                		else
		                		{
		                			channelinfo = new ChannelInfo[1];
		                			channelinfo[0] = new ChannelInfo (channelAddress);
		                		}
		                		
		                		// The reply gives the new address in decimal.
		                		response = LoggerCommands.Command.CREATECHANNEL.toString ()
		    							+ commandSpacer + LoggerCommands.Key.MODULE.getLowerCaseText ()
		    							+ keyValueSeperator + channelinfo[channelinfo.length-1].getAddress();
		            			break;
		            			
		                	default:
		                		
		                		response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
		                		break;
		            	}
		            	
		            }
					break;
					
				// "deletechannel module = 0xNN" with lock off removes the channel with that
				// address.
				case DELETECHANNEL:
					
		            if (lock)
		            {
		                response = Errors.COMMAND_INVALID.toString();
		                error = true;
		                break;
		            }
		            
		            if (tokens.length > 1)
		            {
		            	switch (LoggerCommands.Key.valueOf(tokens[1].toUpperCase()))
		            	{
		                	case MODULE:
		                		
		                		// The error and its reply are preset and cleared only when a
		                		// channel with the address is found.
		                		error = true;
		                		response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[2] + "'";
		                		Integer channelAddress = Integer.parseInt(tokens[2].substring(2), 16);
		                		Integer channelIndex = 0;
		                		for (int i = 0; i < channelinfo.length; i++)
		                		{
		                			if (channelinfo[i].getAddress().equals(channelAddress))
		                			{
		                				channelIndex = i;
		                				error = false;
		                				break;
		                			}
		                		}
		                		
		                		if (error)
		            				break;
		                		
		                		// Entries after the removed one move down one place: for addresses
		                		// 1, 2, 3, deleting address 2 (index 1) leaves 1, 3.
		                		ChannelInfo[] tempInt = new ChannelInfo[channelinfo.length-1];
		            			for (int i = 0; i < tempInt.length; i++)
		            			{
		            				if (i >= channelIndex)
		            					tempInt[i] = channelinfo[i+1];
		            				else
		            					tempInt[i] = channelinfo[i];
		            			}
		            			
		            			channelinfo = new ChannelInfo[tempInt.length];
		            			for (int i = 0; i < channelinfo.length; i++)
		            			{
		            				channelinfo[i] = tempInt[i];
		            			}
		                		
		            			// The reply echoes the address token as typed.
		            			response = LoggerCommands.Command.DELETECHANNEL.toString ()
		    							+ commandSpacer + LoggerCommands.Key.MODULE.getLowerCaseText ()
		    							+ keyValueSeperator + tokens[2];
		            			break;
		            			
		                	default:
		                		
		                		response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
		                		break;
		            	}
		            	
		            }
					break;
			
				// Starts a logging run and answers with the state it entered.
				case ENABLE:
					
	            	// Memory already holds a run. MEMCLEAR must empty it before the next ENABLE;
	            	// until then the reply is the not-implemented text, without the error flag.
	            	if (memoryUsed != 0)
	            	{
	            		response = Errors.COMMAND_NOT_IMPLEMENTED.toString();
	            		break;
	            	}
	            	
	            	
	            	// The start time must be set. A future start gives PENDING and the thread
	            	// waits for it; otherwise logging begins at once.
	            	if (description.getLoggingStartTime().after(now.toDate()))
	            		status = L2State.PENDING;
	            	else
	            		status = L2State.LOGGING;
	            	
	            	
	                // The constructor runs here, on the command path: it writes the header and
	                // sets memoryUsed to 512 before run begins.
	                dataCollectionThread = new DataCollectionThread();
	                dataCollectionThread.start();

	            	response = LoggerCommands.Command.ENABLE.toString ()
	    							+ keyValueSeperator + status.getLoggerString ().toLowerCase ();
					break;
					
				case ENDTIME:
					
					// An unset end time defaults to now, so the query always has a time to show.
					if (description.getLoggingEndTime() == null)
						description.setLoggingEndTime (now.toDate ());
					
	            	// Only an assignment changes it; on a parse failure the old end time stays and
	            	// is still reported.
	            	if (assignment)
	            	{
	            		try
	                    {
	                    	description.setLoggingEndTime (convertL2StringToDate(tokens[1]));
	                    }
	                    catch (RBRIllegalArgumentException rbrException)
	                    {
	                    	response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
	                    	error = true;
	                    }
	            	}
	            	response = LoggerCommands.Command.ENDTIME.toString ()
	            			+ keyValueSeperator + convertLongtoL2TimeString(description.getLoggingEndTime());
					break;

					
				case FETCH:
					
					// Logger time is host time minus loggerClockOffset. FETCH needs no running
					// log: it samples on demand, records nothing, and advances the counter it
					// shares with the logging thread.
					DateTime loggerTime = new DateTime(now.getMillis() - loggerClockOffset);
					response = timeStamp(loggerTime.toDate()) + fetchData();
					break;
					
					
				case HELP:
					
					// Each command name is padded to the longest name plus 4 columns and ends with
					// a line break. If the longest name has 20 characters the width is 24, so "ID"
					// gets 22 spaces.
					response = "";
					
					Integer commandWidth = 0;
					for (LoggerCommands.Command command : LoggerCommands.Command.values())
	            	{
	            		if ((command.toString ().toUpperCase ().length () + 4) > commandWidth)
	            			commandWidth = command.toString ().toUpperCase ().length () + 4;
	            	}
	            	
	            	for (LoggerCommands.Command command : LoggerCommands.Command.values())
	            	{
	            		Integer whiteSpaceLength = commandWidth-command.toString ().toUpperCase ().length ();
	            		response += command.toString ().toUpperCase ();
	            		for (int i = 0; i < whiteSpaceLength; i++)
	            		{
	            			response += " ";
	            		}
	            		response += commandTerminator;
	            	}
					break;
					
					
				case ID:
					
					// Without a key, the reply is one line with header, model, version and serial.
					if (tokens.length <= 1)
	            	{
						String firmVer = description.getFirmwareVersion().toString();
						if (description.isDeveloperVersion())
							firmVer = firmVer.replace(".", "X");
						response = LoggerCommands.Command.ID.toString () +
								commandSpacer + LoggerCommands.Key.HEADER.getLowerCaseText () + keyValueSeperator + header + keyValuePairSeperator +
								LoggerCommands.Key.MODEL.getLowerCaseText () + keyValueSeperator + description.getModel() + keyValuePairSeperator +
								LoggerCommands.Key.VERSION.getLowerCaseText () + keyValueSeperator + firmVer + keyValuePairSeperator +
								LoggerCommands.Key.SERIAL.getLowerCaseText () + keyValueSeperator + description.getSerialID();
						break;
	            	}
	            	
	            	switch (LoggerCommands.Key.valueOf(tokens[1].toUpperCase()))
	            	{
	        			case HEADER:
	        				// Header, model and serial change only with an assignment, lock off
	        				// and a value; otherwise the key is just read.
	        				if (assignment && !lock && tokens.length >= 3)
	        					header = tokens[2];
	        				
	        				response = LoggerCommands.Command.ID.toString () + commandSpacer +
	        						LoggerCommands.Key.HEADER.getLowerCaseText () + 
	        						keyValueSeperator + header;
	        				break;
	        				
	        			case MODEL:
	        				if (assignment && !lock && tokens.length >= 3)
	        					description.setModel(tokens[2]);
	        				
	        				response = LoggerCommands.Command.ID.toString () + commandSpacer +
	        						LoggerCommands.Key.MODEL.getLowerCaseText () + 
	        						keyValueSeperator + description.getModel();
	        				break;

	                	case SERIAL:
	                		
	                		if (assignment && !lock && tokens.length >= 3)
	                		{
	                			try
		                		{
		                			// Parsed only to check that the value is an integer, so
		                			// non-digits and values beyond int range are rejected. The
		                			// stored serial is the text left-padded with zeros to six
		                			// characters, so "42" becomes "000042".
		                			Integer.parseInt (tokens[2]);
		                			String serial = tokens[2];
		                			while (serial.length () < 6)
		                			{
		                				serial = "0" + serial;
		                			}
		                			description.setSerialID (serial);
		                			
		                			while (serial.length () < 6)
		                			{
		                				serial = "0" + serial;
		                			}
		                		}
		                		catch (NumberFormatException e)
		                		{
		                			response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[2] + "'";
		                			error = true;
		                			break;
		                		}
	                		}
	                		
	                		response = LoggerCommands.Command.ID.toString () + commandSpacer +
	        						LoggerCommands.Key.SERIAL.getLowerCaseText () + 
	        						keyValueSeperator + description.getSerialID();
	                		break;
	                		
	                	case VERSION:
	                		
	        				// Same developer-version dot replacement as the legacy A reply.
	        				String firmVer = description.getFirmwareVersion().toString();
	        				if (description.isDeveloperVersion())
	        					firmVer = firmVer.replace(".", "X");
	        				response = LoggerCommands.Command.ID.toString () + commandSpacer +
	        						LoggerCommands.Key.VERSION.getLowerCaseText () + 
	        						keyValueSeperator + firmVer;
	                		break;
	                		
	                	// Any other Key name gives the invalid-command error; words that are not
	                	// Key names already threw.
	                	default:
	                		
	                		response = Errors.COMMAND_INVALID.toString();
	                		break;
	            	}
					break;
					
					
				case LINK:
					
	            	// Read-only; the value comes from the description.
	            	response = LoggerCommands.Command.LINK.toString () + keyValueSeperator + description.getLink();
					break;
					
				case LOCK:
					
	            	// Same on/off rule as confirmation; the reply shows the resulting state.
	            	if (assignment && tokens.length > 1)
	            	{
	            		if (tokens[1].toLowerCase().equals("on"))
	            			lock = true;
	            		else if (tokens[1].toLowerCase().equals("off"))
	            			lock = false;
	            		else
	            		{
	            			response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
	        				error = true;
	        				break;
	            		}
	            	}
	            	response = LoggerCommands.Command.LOCK.toString() +
	        				keyValueSeperator + (lock ? "on" : "off");
					break;
					
					
				case MEMINFO:
					
	            	// used, remaining (capacity minus used) and capacity are given in memoryUnits;
	            	// a capacity of 1000000 with 520 used gives remaining 999480. Without a key,
	            	// used and remaining are both shown.
	            	if (tokens.length > 1)
	            	{
	            		switch (LoggerCommands.Key.valueOf(tokens[1].toUpperCase()))
	            		{
		            		case USED:
		            			
		            			response = LoggerCommands.Command.MEMINFO.toString () + commandSpacer +
			            				LoggerCommands.Key.USED.getLowerCaseText () + keyValueSeperator + 
			            				memoryUsed + commandSpacer + memoryUnits;
	            				break;
	            				
		            		case REMAINING:
		            			
		            			response = LoggerCommands.Command.MEMINFO.toString () + commandSpacer +
			            				LoggerCommands.Key.REMAINING.getLowerCaseText () +
			            				keyValueSeperator + (description.getMemoryCapacity() - memoryUsed) + commandSpacer + memoryUnits;				            				
	            				break;
	            				
		            		case CAPACITY:
		            			
		            			response = LoggerCommands.Command.MEMINFO.toString () + commandSpacer +
			            				LoggerCommands.Key.CAPACITY.getLowerCaseText () +
			            				keyValueSeperator + description.getMemoryCapacity() + commandSpacer + memoryUnits;
	            				break;
	            				
		            		case TYPE:
		            			
		            			//While locked the memory type is not reported; the remaining memory is reported instead
		            			if (lock)
		            			{
		            				response = LoggerCommands.Command.MEMINFO.toString () + commandSpacer +
				            				LoggerCommands.Key.REMAINING.getLowerCaseText () +
				            				keyValueSeperator + (description.getMemoryCapacity() - memoryUsed) + commandSpacer + memoryUnits;
		            			    break;
		            			}
		            			
		            			response = LoggerCommands.Command.MEMINFO.toString () + commandSpacer +
			            				LoggerCommands.Key.TYPE.getLowerCaseText () +
			            				keyValueSeperator + memoryType;
	            				break;
	            				
		            		default:
		            			
		            			// Key names other than these four give the invalid-command error.
		            			response = Errors.COMMAND_INVALID.toString();
		            			error = true;
					     		break;
	            		}
	            	}
	            	else
	            	{
	        			response = LoggerCommands.Command.MEMINFO.toString () + commandSpacer +
		        				LoggerCommands.Key.USED.getLowerCaseText () + keyValueSeperator + 
		        				memoryUsed + commandSpacer + memoryUnits + keyValuePairSeperator +
		        				LoggerCommands.Key.REMAINING.getLowerCaseText () +
		        				keyValueSeperator + (description.getMemoryCapacity() - memoryUsed) + commandSpacer + memoryUnits;				            				
	            	}
					break;
					
					
	            case MEMCLEAR:
	            	
		    		// Accepted only when the previous command was "permit memclear"; otherwise the
		    		// reply is the not-implemented text, without the error flag.
		    		if (permittedCommand == null || !permittedCommand.equals(LoggerCommands.Command.MEMCLEAR.toString()))
		    		{
	            		response = Errors.COMMAND_NOT_IMPLEMENTED.toString();
	            		break;
		    		}
	        		
	        		// The count and the buffer are both cleared, the buffer under its lock because
	        		// a running logging thread may be appending. A running thread is not stopped
	        		// and keeps recording after the clear.
	        		memoryUsed = 0;
	        		synchronized (memory)
	        		{
	        			memory.reset();
	        		}
	        		response = LoggerCommands.Command.MEMCLEAR.toString();
					break;
					
					
				case MINIMUMHOSTVERSION:
					
					response = LoggerCommands.Command.MINIMUMHOSTVERSION.toString() +
							keyValueSeperator + minHostVersion.toString();
					break;
					
					
				case NOW:
					
	            	// Sets the logger clock by storing how far the given time lies behind host
	            	// time, as loggerClockOffset.
	            	if (assignment)
	            	{
	            		try
	                    {
	                    	Date commandTime = null;
	                    	commandTime = convertL2StringToDate(tokens[1]);
	                    	loggerClockOffset = now.getMillis() - commandTime.getTime();
	
	                    }
	                    catch (RBRIllegalArgumentException rbrException)
	                    {
	                    	response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
	                    	error = true;
	                    	break;
	                    }
	            	}
	            	
	            	// The reply shows the logger time from the offset just stored, or the existing
	            	// one for a query.
	            	loggerTime = new DateTime(now.getMillis() - loggerClockOffset);
	            	response = LoggerCommands.Command.NOW.toString ()
					+ keyValueSeperator + convertLongtoL2TimeString(loggerTime.toDate());
					break;
					
					
				case PERMIT:
					
	            	// The argument matches a command when its uppercased form equals that
	            	// command's string form; the reply echoes the name in lower case.
	            	for (LoggerCommands.Command command : LoggerCommands.Command.values())
	            	{
	            		if (tokens[1].toUpperCase().equals(command.toString()))
	            		{
	            			permittedCommand = command.toString();
	            			response = LoggerCommands.Command.PERMIT.toString () + 
			            			keyValueSeperator + permittedCommand.toLowerCase();
	            			break;
	            		}
	            	}
	            	
	            	// No command matched the argument.
	            	if (response == null)
	            	{
	            		response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
	            		error = true;
	            	}
	            	break;
					
					
				case POWERSTATUS:
					
	            	// source comes from the description; int and ext come from the fixed voltage
	            	// fields.
	            	if (tokens.length > 1)
	            	{
	            		switch (LoggerCommands.Key.valueOf(tokens[1].toUpperCase()))
	            		{
		            		case SOURCE:
		            			
		            			response = LoggerCommands.Command.POWERSTATUS.toString () + commandSpacer +
			        					LoggerCommands.Key.SOURCE.getLowerCaseText () +
		            					keyValueSeperator + description.getPowerSource();
	            				break;
	            				
		            		case INT:
		            			
		            			response = LoggerCommands.Command.POWERSTATUS.toString () + commandSpacer +
			            				LoggerCommands.Key.INT.getLowerCaseText () +
			            				keyValueSeperator + internalVoltage.toString() + "V";				            				
	            				break;
	            				
		            		case EXT:
		            			
		            			response = LoggerCommands.Command.POWERSTATUS.toString () + commandSpacer +
			            				LoggerCommands.Key.EXT.getLowerCaseText () +
			            				keyValueSeperator + externalVoltage.toString() + "V";
	            				break;
	            				
		            		default:
		            			
		            			response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
		            			error = true;
					     		break;
	            		}
	            	}
	            	else
	            	{
	            		response = LoggerCommands.Command.POWERSTATUS.toString () + commandSpacer +
			        					LoggerCommands.Key.SOURCE.getLowerCaseText () +
		            					keyValueSeperator + description.getPowerSource() + keyValuePairSeperator +
			            				LoggerCommands.Key.INT.getLowerCaseText () +
			            				keyValueSeperator + internalVoltage.toString() + "V" + keyValuePairSeperator +
			            				LoggerCommands.Key.EXT.getLowerCaseText () +
			            				keyValueSeperator + externalVoltage.toString() + "V";				            				
	            	}
					break;
					
					
				case PROMPT:
					
	            	// Same on/off rule. Turning the prompt off takes effect in this very reply,
	            	// which then ends with the terminator alone.
	            	if (assignment && tokens.length > 1)
	            	{
	            		if (tokens[1].toLowerCase().equals("on"))
	            			prompt = true;
	            		else if (tokens[1].toLowerCase().equals("off"))
	            			prompt = false;
	            		else
	            		{
	            			response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
	        				error = true;
	        				break;
	            		}
	            	}
	            	response = LoggerCommands.Command.PROMPT.toString() + commandSpacer + LoggerCommands.Key.STATE.getLowerCaseText () +
	        				keyValueSeperator + (prompt ? "on" : "off");
					break;
					
					
				case STARTTIME:
					
	            	// An unset start time defaults to the end time when that is set, or else to
	            	// now, so the query has a value.
	            	if (description.getLoggingStartTime() == null)
	            	{
	            		if (description.getLoggingEndTime() != null)
	            			description.setLoggingStartTime(description.getLoggingEndTime());
	            		else
	            			description.setLoggingStartTime(now.toDate ());
	            	}
	            	// Only an assignment changes it; a bad time leaves the old one and returns the
	            	// error.
	            	if(assignment)
	                {
	                    try
	                    {
	                    	description.setLoggingStartTime(convertL2StringToDate(tokens[1]));
	                    }
	                    catch (RBRIllegalArgumentException rbrException)
	                    {
	                    	response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
	                    	error = true;
	                    	break;
	                    }
	                }
	                response = LoggerCommands.Command.STARTTIME.toString ()
	            			+ keyValueSeperator + convertLongtoL2TimeString(description.getLoggingStartTime());
					break;
					
					
				case STATUS:
					
					response = LoggerCommands.Command.STATUS.toString ()
							+ keyValueSeperator + status.getLoggerString ().toLowerCase ();
					
					break;
					
					
				case STOP:
					
	                // Only a pending or running log can be stopped. The status changes first, then
	                // the thread's flag is set; the thread leaves its loop at its next check,
	                // after its current sleep.
	                if (status.equals(L2State.LOGGING) || status.equals(L2State.PENDING))
	                {
	                	status = L2State.STOPPED;
	                	
	                	if (dataCollectionThread != null && dataCollectionThread.isAlive())
	                		dataCollectionThread.interruptThread();
	                	
						response = LoggerCommands.Command.STOP.toString ()
								+ keyValueSeperator + status.getLoggerString ().toLowerCase ();
	                }
	                else
	                {
	                	// Otherwise the error line is followed by the current state, and the error
	                	// flag stays false.
	                	response = Errors.COMMAND_NOT_IMPLEMENTED.toString() + "\r\n" +
	                			LoggerCommands.Command.STOP.toString () + keyValueSeperator + 
	                			status.getLoggerString ().toLowerCase ();
	                }
	                
	                break;
	                
	                
	            case SVN:
	            	
	            	// Fixed text, the same on every call.
	            	response = LoggerCommands.Command.SVN.toString () + commandSpacer + "$Rev: 0 $";
	            	
					break;
					
					
				case VERIFY:
					
	                // Always reports the logging state string, whatever status holds.
	                response = LoggerCommands.Command.VERIFY.toString ()
	              			+ keyValueSeperator + L2State.LOGGING.getLoggerString ().toLowerCase ();
					
					break;
					
				
				case BAUDRATE:
					
	            	// A bad number sets the error, but the reply still reports the current,
	            	// unchanged speed.
	            	if(assignment && tokens.length > 1)
	                {
	                    try
	                    {
	                        description.setSerialConnectionSpeed(Integer.parseInt(tokens[1]));
	                    }
	                    catch (NumberFormatException e)
	                    {
	                    	response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
	                    	error = true;
	                    }
	                }
					response = LoggerCommands.Command.BAUDRATE.toString ()
	    					+ keyValueSeperator + description.getSerialConnectionSpeed();
					break;
					
				case PERIOD:
					
	            	// The period is given as HHMMSS.mmm and stored in milliseconds, and the reply
	            	// converts it back: "000001.500" is stored as 1500 and shown as "000001.500".
	            	if(assignment)
	                {
	                    try
	                    {
	                    	description.setLoggingSamplingPeriod(convertSampleRateStringtoLong(tokens[1]).intValue ());
	                    }
	                    catch(RBRIllegalArgumentException rbrException)
	                    {
	                    	response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + tokens[1] + "'";
	                    	error = true;
	                    	break;
	                    }
	                }
					response = LoggerCommands.Command.PERIOD.toString ()
	    					+ keyValueSeperator + convertLongtoL2SamplePeriodString(description.getLoggingSamplingPeriod().longValue());
					
					break;
					
					
				case SERIAL:
					
					// Only "serial baudrate = n" changes the speed; any other form just reports
					// it. A non-numeric n reaches the outer catch.
					if (assignment && tokens.length > 2 && LoggerCommands.Key.BAUDRATE.toString().equalsIgnoreCase(tokens[1]))
						description.setSerialConnectionSpeed(Integer.parseInt(tokens[2]));
					response = LoggerCommands.Command.SERIAL.toString() + commandSpacer + LoggerCommands.Key.BAUDRATE.getLowerCaseText()
							+ keyValueSeperator + description.getSerialConnectionSpeed();
					break;
					
				case SAMPLING:
					
					// Keys and values alternate from index 1: "sampling mode = continuous, period = 1000".
					for (int i = 1; assignment && i + 1 < tokens.length; i += 2)
					{
						// Unlike the period command, period here is plain milliseconds. An unknown
						// mode or key throws to the outer catch.
						switch (LoggerCommands.Key.valueOf(tokens[i].toUpperCase()))
						{
							case MODE:
								L2SamplingMode mode = L2SamplingMode.StringToMode(tokens[i+1]);
								if (mode == null)
									throw new IllegalArgumentException(tokens[i+1]);
								description.setSamplingMode(mode);
								break;
							case PERIOD:
								description.setLoggingSamplingPeriod(Integer.parseInt(tokens[i+1]));
								break;
							case BURSTLENGTH:
								description.setBurstingCount(Integer.parseInt(tokens[i+1]));
								break;
							case BURSTINTERVAL:
								description.setBurstingInterval(Integer.parseInt(tokens[i+1]));
								break;
							default:
								throw new IllegalArgumentException(tokens[i]);
						}
					}
					response = LoggerCommands.Command.SAMPLING.toString() + commandSpacer
							+ LoggerCommands.Key.MODE.getLowerCaseText() + keyValueSeperator + description.getSamplingMode().toString().toLowerCase() + keyValuePairSeperator
							+ LoggerCommands.Key.PERIOD.getLowerCaseText() + keyValueSeperator + description.getLoggingSamplingPeriod();
					// Burst length and interval are shown only for modes other than continuous.
					if (!description.getSamplingMode().equals(L2SamplingMode.CONTINUOUS))
						response += keyValuePairSeperator + LoggerCommands.Key.BURSTLENGTH.getLowerCaseText() + keyValueSeperator + description.getBurstingCount()
							+ keyValuePairSeperator + LoggerCommands.Key.BURSTINTERVAL.getLowerCaseText() + keyValueSeperator + description.getBurstingInterval();
					break;
					
				case STREAMUSB:
				case STREAMSERIAL:
					
					// The two commands share this code: usb picks which description fields are
					// used, and commandWord, uppercased and stripped of "#", starts the reply.
					boolean usb = LoggerCommands.Command.valueOf(commandWord).equals(LoggerCommands.Command.STREAMUSB);
					// With an assignment and a value, sets the state or permission of the chosen
					// stream and echoes it; the break after the inner switch leaves the command's
					// case.
					if (assignment && tokens.length > 2)
					{
						switch (LoggerCommands.Key.valueOf(tokens[1].toUpperCase()))
						{
							case STATE:
								// Any value other than "on", in any case, counts as off; likewise
								// below, any value other than "allowed" counts as denied.
								boolean on = tokens[2].equalsIgnoreCase(LoggerCommands.State.ON.toString());
								if (usb)
									description.setIsUSBStreamingEnabled(on);
								else
									description.setIsRS232StreamingEnabled(on);
								response = commandWord + commandSpacer + LoggerCommands.Key.STATE.getLowerCaseText() + keyValueSeperator
										+ (on ? LoggerCommands.State.ON : LoggerCommands.State.OFF).getLowerCaseText();
								break;
							case PERMISSION:
								boolean allowed = tokens[2].equalsIgnoreCase(LoggerCommands.Permission.ALLOWED.toString());
								if (usb)
									description.setHasUSBStreaming(allowed);
								else
									description.setHasRS232Streaming(allowed);
								response = commandWord + commandSpacer + LoggerCommands.Key.PERMISSION.getLowerCaseText() + keyValueSeperator
										+ (allowed ? LoggerCommands.Permission.ALLOWED : LoggerCommands.Permission.DENIED).getLowerCaseText();
								break;
							default:
								throw new IllegalArgumentException(tokens[1]);
						}
						break;
					}
					// A query reports both permission and state.
					boolean has = usb ? description.hasUSBStreaming() : description.hasRS232Streaming();
					boolean enabled = usb ? description.isUSBStreamingEnabled() : description.isRS232StreamingEnabled();
					response = commandWord + commandSpacer + LoggerCommands.Key.PERMISSION.getLowerCaseText() + keyValueSeperator
							+ (has ? LoggerCommands.Permission.ALLOWED : LoggerCommands.Permission.DENIED).getLowerCaseText()
							+ keyValuePairSeperator + LoggerCommands.Key.STATE.getLowerCaseText() + keyValueSeperator
							+ (enabled ? LoggerCommands.State.ON : LoggerCommands.State.OFF).getLowerCaseText();
					break;
					
				case AVERAGE:
				case FASTAVERAGE:
				case BURST:
				case FASTBURST:
				case TIDE:
				case FASTTIDE:
				case WAVE:
				case FASTWAVE:
				case FASTCONTINUOUS:
					
					// "average permission = allowed" tokenises as average, permission, allowed, so
					// tokens[2] is the value and the key word itself is not checked. A query
					// passes null, so the feature is only read.
					response = featurePermission(LoggerCommands.Command.valueOf(commandWord),
							(assignment && tokens.length > 2) ? tokens[2].equalsIgnoreCase(LoggerCommands.Permission.ALLOWED.toString()) : null);
					// featurePermission signals refusal only through its text, so the error flag
					// is found by comparing that text.
					error = response.equals(Errors.COMMAND_INVALID.toString());
					break;
					
				case OUTPUTFORMAT:
					
					response = LoggerCommands.Command.OUTPUTFORMAT.toString() + commandSpacer + LoggerCommands.Key.TYPE.getLowerCaseText()
							+ keyValueSeperator + description.getOutputFormat().toString().toLowerCase();
					break;
					
				case ALTITUDE:
					
					// Only loggers whose description has an altitude answer. The value is shown
					// with two decimals, e.g. 12.3456 as "12.35".
					if (!description.hasInstrumentAltitude())
					{
						response = Errors.COMMAND_INVALID.toString();
						error = true;
						break;
					}
					response = LoggerCommands.Command.ALTITUDE.toString() + keyValueSeperator + new DecimalFormat("0.00").format(description.getInstrumentAltitude());
					break;
					
				case READ:
					
					// "read data <bank> <bytes> <start>": the reply line names the bank, the number of
					// bytes that follow and where they start; the bytes come next, then their CRC,
					// high byte first.
					if (tokens.length < 5 || !tokens[1].equalsIgnoreCase(LoggerCommands.Command.DATA.toString()))
					{
						response = Errors.COMMAND_ARGUMENT_INVALID.toString() + "'" + (tokens.length > 1 ? tokens[1] : "") + "'";
						error = true;
						break;
					}
					int start = Integer.parseInt(tokens[4]);
					byte[] stored;
					// The copy is taken under the memory lock, so a concurrent record or
					// writeHeader cannot change it midway.
					synchronized (memory)
					{
						stored = memory.toByteArray();
					}
					// The count is clamped to the bytes stored after start and to at least 0. With
					// 520 bytes stored, "read data 0 100 500" returns 20 bytes, and a start at or
					// past the end returns none.
					char[] data = new char[Math.max(0, Math.min(Integer.parseInt(tokens[3]), stored.length - start))];
					// Each byte becomes a char from 0 to 255, so the String carries one char per
					// byte and the CRC sees the raw values.
					for (int i = 0; i < data.length; i++)
						data[i] = (char) (stored[start + i] & 0xFF);
					response = LoggerCommands.Command.DATA.toString() + commandSpacer + tokens[2] + commandSpacer + data.length + commandSpacer + start;
					// With no bytes, only the header line is sent, as a normal reply with
					// terminator and prompt.
					if (data.length > 0)
					{
						int crc = CRC16CCITT.calulate_CRC(data);
						// The CRC bytes follow the data directly with no line end, and binaryReply
						// makes the ending add only the prompt.
						response += commandTerminator + new String(data) + (char) ((crc >> 8) & 0xFF) + (char) (crc & 0xFF);
						binaryReply = true;
					}
					break;
					
				// Command words that have no case in this switch.
				default:
					
	                response = Errors.COMMAND_INVALID.toString();
	                error = true;
	                break;
				}
				
			}
			catch (IllegalArgumentException illegalArgumentException)
			{
				// Reached for the exceptions listed at the switch; the reply is the
				// invalid-command error, not the argument error.
				response = Errors.COMMAND_INVALID.toString();
				error = true;
			}
			
		}
		
		// Binary data is followed by the prompt alone.
		if (binaryReply)
			return (prompt) ? (response + promptDisplay) : response;
		
		// A successful assignment with confirmation off is answered by the prompt alone, or by
		// null when the prompt is off too.
		if (!confirmation && assignment && !error)
		{
			return (prompt) ? promptDisplay : null;
		}
		
		return (prompt) ? (response + commandTerminator + promptDisplay) : (response + commandTerminator);
	}
	
	/**
	 * Formats as yyyyMMddHHmmss in the default time zone, the form convertL2StringToDate reads. A
	 * new formatter is made per call, so the command path and the logging thread share no
	 * formatter.
	 */
	private String convertLongtoL2TimeString (Date date)
	{
		SimpleDateFormat dateFormatter = new SimpleDateFormat ("yyyyMMddHHmmss");
		
		return dateFormatter.format (date);
	}
	
	

	/**
	 * Reads a period written HHMMSS.mmm into milliseconds; the character at index 6 is skipped,
	 * not checked. Example: "010203.004" gives 3600000 + 120000 + 3000 + 4 = 3723004.
	 */
	public Long convertSampleRateStringtoLong (String sampleRateString)
			throws RBRIllegalArgumentException
	{
		Long valueMillis = null;
		Long hourMillis;
		Long minuteMillis;
		Long secondMillis;
		Long milliMillis;

		try
		{
			hourMillis = Long.valueOf(sampleRateString.substring (0, 2))
					* (60 * 60 * 1000);
			minuteMillis = Long.valueOf(sampleRateString.substring (2, 4))
					* (60 * 1000);
			secondMillis = Long.valueOf(sampleRateString.substring (4, 6))
					* 1000;
			milliMillis = Long.valueOf(sampleRateString.substring (7, 10))
					* 1;

			valueMillis = hourMillis + minuteMillis + secondMillis
					+ milliMillis;

			// The total may reach but not pass one day, so "240000.000" (86400000) is accepted and
			// "240000.001" is not; minutes or seconds above 59 are rejected.
			if (hourMillis > 24 * 60 * 60 * 1000 || valueMillis > 24 * 60 * 60 * 1000 || minuteMillis > 59 * 60 * 1000
					|| secondMillis > 59 * 1000)
			{
				throw new RBRIllegalArgumentException ();
			}
		}
		catch (Exception e)
		{
			// Any failure, whether a short string, non-digits or the range exception above, leaves
			// as a plain RBRIllegalArgumentException.
			throw new RBRIllegalArgumentException ();
		}

		return valueMillis;
	}
	
	/**
	 * Inverse of convertSampleRateStringtoLong. 3723004 gives 3723 whole seconds, so 1 hour, 2
	 * minutes, 3 seconds and 4 ms, or "010203.004". A period of 100 hours or more gets three hour
	 * digits.
	 */
	public String convertLongtoL2SamplePeriodString (Long sampePeriodLong)
	{
		Integer totalSeconds = ((sampePeriodLong.intValue () / 1000));
		Integer hours = totalSeconds / 3600;
		Integer minutes = (totalSeconds - (hours * 3600)) / 60;
		Integer seconds = (totalSeconds - (hours * 3600) - (minutes * 60)) % 60;
		Integer milliseconds = sampePeriodLong.intValue () - (totalSeconds * 1000);
		
		DecimalFormat twoDigits = new DecimalFormat ("00");
		DecimalFormat threeDigits = new DecimalFormat ("000");

		return twoDigits.format (hours) + twoDigits.format (minutes)
				+ twoDigits.format (seconds) + "." + threeDigits.format (milliseconds);
	}

	/**
	 * Reads the first 14 characters as yyyyMMddHHmmss in the default time zone; any characters
	 * beyond them are ignored.
	 */
	public Date convertL2StringToDate(String timeString)
            throws RBRIllegalArgumentException
    {
    	// The calendar starts at the current time and the millisecond field is never set, so the
    	// result keeps the current millisecond.
    	Calendar calender = new GregorianCalendar ();
    	
    	try
    	{
	    	if (timeString.length () < 14)
	    		throw new RBRIllegalArgumentException ("String too short: " + timeString);
			// GregorianCalendar is lenient by default, so out-of-range fields roll over instead of
			// failing: a month of 13 becomes January of the next year.
			calender.set (Calendar.YEAR, Integer.valueOf(timeString.substring (0, 4)));
			calender.set (Calendar.MONTH, Integer.valueOf(timeString.substring (4, 6)) - 1);
			calender.set (Calendar.DAY_OF_MONTH, Integer.valueOf(timeString.substring (6, 8)));
			calender.set (Calendar.HOUR_OF_DAY, Integer.valueOf(timeString.substring (8, 10)));
			calender.set (Calendar.MINUTE, Integer.valueOf(timeString.substring (10, 12)));
			calender.set (Calendar.SECOND, Integer.valueOf(timeString.substring (12, 14)));
    	}
		catch (NumberFormatException numberException)
		{
			throw new RBRIllegalArgumentException ("Invalid time: " + timeString);
		}
		
    	return calender.getTime ();
    }

	@Override
	public DateTime getLoggerTime ()
	{
		return null;
	}

	/**
	 * Produces one comma-separated value per channel, in the description's order. Temperature
	 * channels advance the shared counter. Others follow a sine moved into 0..L2_FULLSCALE whose cycle
	 * lengthens with position: at position 0 the argument grows by one every 400 ms, about 2.5 s
	 * per cycle.
	 */
	private String fetchData ()
	{
		String response = "";
	    Object[] tempChannels = description.getChannels();
	    int numberOfMeasurements = tempChannels.length;

	    for (int i = 0; i < numberOfMeasurements; i++)
	    {
	    	Integer value = null;
	        // Channel kinds come from the description and are compared case-insensitively with the
	        // temperature key. Each temperature channel advances the shared counter once per call.
	        if (((String)tempChannels[i]).equalsIgnoreCase(L2ChannelKeyEnum.TEMPERATURE.getKey()))
	        {
	        	
	        	fakeDataValueFetchTemperature = 
	        			changeTemperatureValue(fakeDataValueFetchTemperature, increaseTemperatureValueFetch);
	        	// Puts the counter in the upper 16 bits: 6912 * 65536 = 452984832, and the upper
	        	// bound 6976 gives 457179136, both within int range.
	        	value = fakeDataValueFetchTemperature * 65536;
	        }
	        else
	        {
	        	value = Double.valueOf((Math.sin(System.currentTimeMillis() / (400.0 * (i+1))) + 1) / 2
 				* DataSize.L2_FULLSCALE.intValue()).intValue();
	        }
	        
	        response += value.toString ();
	        
	        if (i + 1 < numberOfMeasurements)
	        	response += keyValuePairSeperator;
	    }
	        
	    return response;
	}
	
	
	/**
	 * Takes effect at the logging thread's next sample; until resumeStreaming, no lines reach
	 * streamingOutput or out.
	 */
	public void pauseStreaming ()
	{
		isStreamingPaused = true;
	}
	
	public void resumeStreaming ()
	{
		isStreamingPaused = false;
	}
	
	/**
	 * Per-channel settings keyed by address; channelorder, createchannel, deletechannel and the
	 * module key use the address to find a channel. Type, name and units keep "Unknown" or "n/a"
	 * until set, and latency and conversion delay start at 0.
	 */
	public class ChannelInfo
	{
		Integer address;
		String type = "Unknown";
		String name = "Unknown";
		String units = "n/a";
		Integer latency = 0;
		Integer conversionDelay = 0;
		
		public ChannelInfo (Integer address)
		{
			this.address = address;
		}
		
		public Integer getAddress ()
		{
			return address;
		}
		
		public void setType (String type)
		{
			this.type = type;
		}
		
		public String getType ()
		{
			return type;
		}
		
		public void setName (String name)
		{
			this.name = name;
		}
		
		public String getName ()
		{
			return name;
		}
		
		public void setUnits (String units)
		{
			this.units = units;
		}
		
		public String getUnits ()
		{
			return units;
		}
		
		public void setLatency (Integer latency)
		{
			this.latency = latency;
		}
		
		public Integer getLatency ()
		{
			return latency;
		}
		
		public void setConversionDelay (Integer conversionDelay)
		{
			this.conversionDelay = conversionDelay;
		}
		
		public Integer getConversionDelay ()
		{
			return conversionDelay;
		}
	}
	
	/**
	 * One calibration history entry. The coefficient array is kept as passed, not copied, and is
	 * null when an assignment gave no coefficients.
	 */
	public class Calibration
	{
		Integer chanIndex;
		String type;
		Date date;
		Double[] coefficients;
		
		public Calibration (Integer chanIndex, String type, Date date, Double[] coefficients)
		{
			this.chanIndex = chanIndex;
			this.type = type;
			this.date = date;
			this.coefficients = coefficients;
		}
		
		public Integer getChannelIndex ()
		{
			return chanIndex;
		}
		
		public String getType ()
		{
			return type;
		}
		
		public Date getDate ()
		{
			return date;
		}
		
		public Double[] getCoefficients ()
		{
			return coefficients;
		}
	}

	//Background thread that simulates the L2 collecting data
    public class DataCollectionThread extends Thread
    {
    	/**
    	 * Set by interruptThread and tested by both loops before each pass. interruptThread does
    	 * not wake a sleeping thread, so a stop takes effect only after the current sleep; in
    	 * PENDING that sleep lasts until the start time.
    	 */
    	Boolean interrupted = false;
    	/**
    	 * Formatted sample lines waiting for USB streaming.
    	 */
    	String streamingOutput = "";
    	/** The most characters of whole lines that wait in streamingOutput for streaming. */
    	static final int STREAMING_BACKLOG = 65536;

        /**
         * Runs on the command thread during ENABLE, before start.
         */
        public DataCollectionThread ()
        {
        	// 512 is the header size: 128 words of 4 bytes. The header's logger-clock word is host
        	// time minus loggerClockOffset, as in FETCH.
        	memoryUsed = 512;
        	// Logging starts at the start time, or now when that has passed.
        	Date now = new Date();
        	writeHeader(description.getLoggingStartTime().after(now) ? description.getLoggingStartTime() : now,
        			new Date(now.getTime() - loggerClockOffset));
        }

        @Override
        public void run ()
        {
            // The channels are read once, so the run keeps the channel count it started with.
            Object[] tempChannels = description.getChannels();
        	
    		// Waits in one sleep until the start time; an InterruptedException is printed and the
    		// loop re-checks the time. Once the start has passed, the state becomes LOGGING.
    		while(!interrupted && status.equals(L2State.PENDING))
    		{
    			DateTime now = new DateTime();
    			if(description.getLoggingStartTime().after(now.toDate()))
    			{
    				try
    				{
    					Thread.sleep(description.getLoggingStartTime().getTime() - now.getMillis());
    				}
    				catch (InterruptedException e)
    				{
    					e.printStackTrace();
    				}
    				
    			}
    			else
    			{
    				status = L2State.LOGGING;
    				break;
    			}
    		}
    		
    		while(!interrupted && status.equals(L2State.LOGGING))
    		{
    			DateTime now = new DateTime();
    			
    			if(status.equals(L2State.LOGGING))
    			{
        			// The end time is compared before each sample; once it has passed, the state
        			// becomes FINISHED and run returns.
        			if (description.getLoggingEndTime().before(now.toDate()))
        			{
        				status = L2State.FINISHED;
        				return;
        			}
        			
        			// Four bytes per channel, matching the record calls below.
        			memoryUsed += tempChannels.length * 4;
        			
        			Integer[] values = new Integer[tempChannels.length];
            		for (int i = 0; i < tempChannels.length; i++)
            		{
            			Integer value = null;
            	        if (((String)tempChannels[i]).equalsIgnoreCase(L2ChannelKeyEnum.TEMPERATURE.getKey()))
            	        {
            	        	fakeDataValueFetchTemperature = changeTemperatureValue(fakeDataValueFetchTemperature, increaseTemperatureValueFetch);
            	        	value = fakeDataValueFetchTemperature*65536 ;
            	        }
            	        else
            	        {
            	        	value = Double.valueOf((Math.sin(System.currentTimeMillis() / (400.0 * (i+1))) + 1) / 2
         	 				* DataSize.L2_FULLSCALE.intValue()).intValue();
            	        }
            	        values[i] = value;
            	        // Every value goes to memory, whatever the streaming state.
            	        record(value);
            		}
        			
        			// While paused no samples are formatted, but they are still recorded.
        			if (!isStreamingPaused)
        			{
                		// Line form: timestamp, values joined by ", ", terminator. The timestamp
                		// is host time, not the logger clock that FETCH uses.
                		streamingOutput += timeStamp(now.toDate ());
                		
                		for (int i = 0; i < tempChannels.length; i++)
                		{
                	        streamingOutput += values[i].toString ();
                	        
                	        if (i + 1 < tempChannels.length)
                	        	streamingOutput += keyValuePairSeperator;
                		}
                		
                		streamingOutput += commandTerminator;
                		
                		// Without USB streaming the lines accumulate in streamingOutput, the oldest
                		// dropped past STREAMING_BACKLOG, and are printed together once streaming is
                		// enabled. out must be set through setOutputStream before that.
                		if (description.isUSBStreamingEnabled())
                		{
                			out.print(streamingOutput);
                			streamingOutput = "";
                		}
                		else if (streamingOutput.length() > STREAMING_BACKLOG)
                			streamingOutput = streamingOutput.substring(streamingOutput.indexOf(commandTerminator) + commandTerminator.length());
        			}
    			}

    			try
				{
					// The period is re-read on each pass, so a period changed during logging
					// applies from the next sleep; the time spent on a sample adds to the gap
					// between samples.
					Thread.sleep(description.getLoggingSamplingPeriod().intValue());
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
    		}
        }
        
        /**
         * Only sets the flag described at interrupted.
         */
        public void interruptThread ()
        {
        	interrupted = true;
        }
    }
    
    
	/**
	 * Sets the stream the logging thread prints to; a new stream takes effect with the next
	 * streamed sample.
	 */
	public void setOutputStream (PrintStream streamWriter)
	{
		out = streamWriter;
	}
	
	/**
	 * Start of a sample line in the description's output format: "TIM yyyyMMddHHmmss " for BETA,
	 * "yyyy-MM-dd HH:mm:ss.SSS " for the text formats.
	 */
	private String timeStamp (Date date)
	{
		if (L2OutputFormat.BETA.equals(description.getOutputFormat()))
			return "TIM " + convertLongtoL2TimeString(date) + commandSpacer;
		return new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS").format (date) + commandSpacer;
	}
	
	/**
	 * Answers a feature's permission command from the description: "<command> permission =
	 * allowed" where the logger has the feature, an invalid-command error where it has not. A
	 * non-null allowed (the assignment "permission = allowed|denied") changes the feature first,
	 * and the new permission is echoed either way.
	 */
	private String featurePermission (LoggerCommands.Command command, Boolean allowed)
	{
		boolean has;
		switch (command)
		{
			case AVERAGE:			if (allowed != null) description.setHasAveraging(allowed);		has = description.hasAveraging();		break;
			case FASTAVERAGE:		if (allowed != null) description.setHasFastAverage(allowed);	has = description.hasFastAverage();		break;
			case BURST:				if (allowed != null) description.setHasBursting(allowed);		has = description.hasBursting();		break;
			case FASTBURST:			if (allowed != null) description.setHasFastBurst(allowed);		has = description.hasFastBurst();		break;
			case TIDE:				if (allowed != null) description.setHasTides(allowed);			has = description.hasTides();			break;
			case FASTTIDE:			if (allowed != null) description.setHasFastTide(allowed);		has = description.hasFastTide();		break;
			case WAVE:				if (allowed != null) description.setHasWaves(allowed);			has = description.hasWaves();			break;
			case FASTWAVE:			if (allowed != null) description.setHasFastWave(allowed);		has = description.hasFastWave();		break;
			case FASTCONTINUOUS:	if (allowed != null) description.setHasFastConinuous(allowed);	has = description.hasFastContinuous();	break;
			// Commands outside this group report no feature.
			default:				has = false;
		}
		if (!has && allowed == null)
			return Errors.COMMAND_INVALID.toString();
		return command.toString() + commandSpacer + LoggerCommands.Key.PERMISSION.getLowerCaseText() + keyValueSeperator
				+ (has ? LoggerCommands.Permission.ALLOWED : LoggerCommands.Permission.DENIED).getLowerCaseText();
	}
	
	/**
	 * Starts the memory with the 512-byte deployment header, in little-endian words: header
	 * length, firmware version in thousandths (negative for developer firmware), serial, logger
	 * clock, start and end time (seconds since 2000), sampling period in ms, baud rate and the
	 * feature flags (continuous sampling, prompt, confirmation, USB and serial streaming).
	 */
	private void writeHeader (Date start, Date loggerTime)
	{
		// 128 words of 4 bytes make the 512 bytes; words 7, 8 and 11 to 127 stay 0.
		int[] words = new int[128];
		words[0] = 512;
		// A version of 1.23 gives 1230, or -1230 for developer firmware.
		words[1] = (int) Math.round(description.getFirmwareVersion() * 1000) * (description.isDeveloperVersion() ? -1 : 1);
		// The serial must be numeric; the serial the constructor assigns is.
		words[2] = Integer.parseInt(description.getSerialID());
		words[3] = secondsSince2000(loggerTime);
		words[4] = secondsSince2000(start);
		words[5] = secondsSince2000(description.getLoggingEndTime());
		words[6] = description.getLoggingSamplingPeriod();
		words[9] = description.getSerialConnectionSpeed();
		// 0x0100 is always set. With prompt and confirmation on and both streams off, the word is
		// 0x0103.
		words[10] = 0x0100 | (prompt ? 0x0001 : 0) | (confirmation ? 0x0002 : 0)
				| (description.isUSBStreamingEnabled() ? 0x0004 : 0) | (description.isRS232StreamingEnabled() ? 0x0008 : 0);
		// The reset and the writes happen under one hold of the lock, which record re-enters, so
		// READ never sees a partly written header.
		synchronized (memory)
		{
			memory.reset();
			for (int word : words)
				record(word);
		}
	}
	
	/**
	 * Whole seconds between the two local times, so one day after the counting origin gives 86400;
	 * the int result covers about 68 years. The Date is turned into a local time in the default
	 * zone.
	 */
	private static int secondsSince2000 (Date date)
	{
		return Seconds.secondsBetween(new LocalDateTime(2000, 1, 1, 0, 0, 0), new LocalDateTime(date)).getSeconds();
	}
	
	/**
	 * Appends one value to the memory, low byte first.
	 */
	private static void record (int value)
	{
		synchronized (memory)
		{
			// ByteArrayOutputStream.write keeps only the low 8 bits of its argument, so 0x12345678
			// is stored as 78, 56, 34, 12.
			memory.write(value);
			memory.write(value >> 8);
			memory.write(value >> 16);
			memory.write(value >> 24);
		}
	}
	
	
	/**
	 * 
	 * @param value is the previous value
	 * @param increase holds the step; its sign is reversed when the value leaves the allowed range
	 * @return a new value different from the previous value
	 */
	private int changeTemperatureValue (int value, Integer increase[])
	{
		// Trace from the start value 6912 with step 96: 7008 exceeds 6976, so the step becomes -96
		// and 6912 comes back. Then come 6816, 6720, and so on down to 6432; 6336 is below 6400,
		// so the step flips and 6432 is returned again.
		value += increase[0];
		if(value > highestTemperatureValue || value < lowestTemperatureValue)
		{
			increase[0] = -increase[0];
			value += increase[0];
		}
		return value;
	}

}
