package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationEpisodeDoesNoteExistException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;
import java.math.BigDecimal;
import java.util.Date;

import org.apache.log4j.Logger;

public class RBRPhysicalLogger implements IRBRLogger,IProtocol{
	private Logger serialLogger = Log4JLogger.getSerialLogger();
	protected Logger debugLogger = Log4JLogger.getServerLogger();
	protected Integer averagingDurationInSeconds = null;
	protected SerialInstrumentDataDownloadThread downloadThread = new SerialInstrumentDataDownloadThread(this);
	
	protected ITransport transport;
	public boolean stopDownloading=false;
	public RBRCommandHandler commandhandler;
	FixedLengthFIFO<Object[]> streamingBuffer;
	FixedLengthFIFO<Object[]> streamingBatteryVoltageBuffer;
	protected Integer numberOfChannels;
	protected String[] channels;
	protected Integer[] capabilities = null;
	byte[] memoryBuffer;
	protected Date lastlivereadingtimestamp = new Date();
	protected Object[] lastlivereading;
	protected Boolean iscalibrated;
	protected boolean fullspeeddownload;
	
	protected boolean hasGenericCard = false;
	
	protected Boolean enablingLogger = false;
	protected Boolean finishedErasingMemory = false;
	
	
	public final synchronized ICalibration getCalibrationEpisode(Integer episode,Integer chan) 
		throws InstrCommException, InstrCalibrationEpisodeDoesNoteExistException
	{
		char[] chars = new char[16];
		int count = 1;
		Double[] caldata = null;

		int nbpackets = 0;
		String ret = null;
		try
		{
			// Sub-record "00" of an episode carries its time stamp (see
			// getCalibrationEpisodeTime), so channel indices are sent one higher.
			ret = commandhandler.command_V(RBRUtilities.toHexStringLSFirstLeadingZeros(episode,2),RBRUtilities.toHexStringLSFirstLeadingZeros(chan+1,1));
		}
		catch(RBRIllegalArgumentException e)
		{
			throw new InstrCommException(e.getMessage());
		}
		// Characters 7 and 8 of the reply hold a hex packet count, and one is subtracted from it.
		// A count of 1 or less means the episode has nothing for this channel.
		nbpackets = RBRUtilities.hexToInt(ret.substring(7, 9),2).intValue()-1;
		
		if (nbpackets <= 0) {
			// The empty reply is still acknowledged. This overload then returns null, where the
			// other two throw.
			commandhandler.send_ACK_OK_put();
			// void response, no such calibration episode 
			return null;
		}
		int varlength;
		if (channels[chan].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
			caldata = new Double[8];
			varlength=4;
		} else {
			caldata = new Double[4];
			varlength=8;
		}
		for (int i=0; i<2; i++) {
			String message;
			message = commandhandler.sendAndReceiveFixedLengthRBR(RBRCommandHandler.ACK_OK.toString(), 350, 16, 1);
			chars = message.toCharArray();
			if (channels[chan].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
				for (int x=0;x<16/varlength; x++) {
					int finalHView = 0;
					finalHView = (byte)chars[x*varlength];
					// Bytes are read from the highest offset down, so the last byte of each field
					// becomes the most significant (little-endian). After varlength shifts of 8
					// bits, the value set on the line above has been shifted out entirely. For
					// example, the 4-byte field 00 00 80 3F gives 0x3F800000, which is 1.0f.
					for (int h = varlength-1; h >= 0; h -= 1) {
						finalHView = (finalHView << 8 | (0xff & (byte)chars[x*varlength+h]));
					}
					Float f= Float.intBitsToFloat(finalHView);
					// Going through Float.toString keeps the shortest decimal form of the float,
					// so 0.1f becomes the double 0.1 rather than 0.10000000149011612.
					BigDecimal bigDecimalF=new BigDecimal (f.toString());
					// The index is (i*16)/varlength + x. Two 16-byte packets give 8 floats of 4
					// bytes for the Rinko channel, or 4 doubles of 8 bytes otherwise, matching the
					// size of caldata chosen above.
					caldata[i*16/varlength+x] = bigDecimalF.doubleValue();
				}
			} else {
				for (int x=0;x<16/varlength; x++) {
					long finalHView = 0;
					finalHView = (byte)chars[x*varlength];
					for (int h = varlength-1; h >= 0; h -= 1) {
						finalHView = (finalHView << 8 | (0xff & (byte)chars[x*varlength+h]));
					}
					caldata[i*16/varlength+x] = Double.longBitsToDouble(finalHView);
				}
			}
		}
		commandhandler.send_ACK_OK_singlecharacter();
		commandhandler.send_ACK_OK_put();
		
		//part where data is returned
		
		if (channels[chan].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey()))
			return new RinkoDisolvedOxygenCalibration(caldata);
		else
			return new GenericCalibration(caldata);
	}
	
	public final synchronized Date getCalibrationEpisodeTime(Integer episode) 
		throws InstrCommException, InstrCalibrationEpisodeDoesNoteExistException 
	{
		int nbpackets = 0;
		String ret = null;
		debugLogger.info("Reading episode time for episode: "+episode);
		try {
			ret = commandhandler.command_V(RBRUtilities.toHexStringLSFirstLeadingZeros(episode,2),"00");
			nbpackets = RBRUtilities.hexToInt(ret.substring(7, 9),2).intValue()-1;
		} catch (InstrCommException e) {
			debugLogger.error("YUCK - problem here "+e.getMessage());
			throw new InstrCommException("No idea...");
		} catch (RBRIllegalArgumentException e) {
			debugLogger.error("Code fault");
			throw new InstrCommException("Code fault");
		}
		catch (Exception e)
		{
			debugLogger.error(e.getMessage());
			throw new InstrCommException(e.getMessage());
		}
		if (nbpackets<=0)
		{
			commandhandler.send_ACK_OK_put();
			debugLogger.error("Calibration episode does not exist");
			throw new InstrCalibrationEpisodeDoesNoteExistException();
		}
		String myhr = commandhandler.send_ACK_OK_get();
		Date ts;
		try {
			// The exchange is closed with NACK before the time string is parsed, so it is closed
			// even when parsing fails.
			commandhandler.send_NACK_put();
			// Characters 3 to 14 of the reply hold the 12-character time string.
			ts = RBRUtilities.convertRBRStringToDate(myhr.substring(3, 15));
		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException(e.getMessage());
		}
		return ts;
	}
	
	public final synchronized Object[] getCalibrationEpisode(Integer episode) throws InstrCommException, InstrCalibrationEpisodeDoesNoteExistException
	{
		char[] chars = new char[16];
		int count = 1;
		Double[] caldata = null;
		// Slot 0 holds the episode time, and slot chan+1 holds the calibration for channel chan.
		Object[] convertedData = new Object[channels.length + 1];
		int nbpackets = 0;
		String ret = null;
		try
		{
			nbpackets=-1;
			ret = commandhandler.command_V(RBRUtilities.toHexStringLSFirstLeadingZeros(episode,2),"00");
			nbpackets = RBRUtilities.hexToInt(ret.substring(7,9),2).intValue()-1;
		}
		catch(InstrCommException e)
		{
			debugLogger.error("YUCK - problem here "+e.getMessage());
			throw new InstrCommException("No idea...");
		}
		catch(RBRIllegalArgumentException e)
		{
			debugLogger.error("Code fault");
			throw new InstrCommException("Code fault");
		}
		
		if(nbpackets <=0)
		{
			commandhandler.send_ACK_OK_put(); // void response, no such
												// calibration episode
			throw new InstrCalibrationEpisodeDoesNoteExistException();
		}
		
		String myhr = commandhandler.send_ACK_OK_get();
		try
		{
			Date ts = RBRUtilities.convertRBRStringToDate(myhr.substring(3, 15));
			convertedData[0] = ts;
		}
		catch (RBRIllegalArgumentException e)
		{
			throw new InstrCommException(e.getMessage());
		}
		
		commandhandler.send_ACK_OK_singlecharacter();
		commandhandler.send_ACK_OK_put();

		for (int chan = 0; chan < channels.length; chan++) {
			debugLogger.debug("	**Adding channel "+chan);
			try
			{
				ret = commandhandler.command_V(RBRUtilities.toHexStringLSFirstLeadingZeros(episode,2),RBRUtilities.toHexStringLSFirstLeadingZeros(chan+1,1));
			}
			catch(RBRIllegalArgumentException e)
			{
				throw new InstrCommException(e.getMessage());
			}
			nbpackets = RBRUtilities.hexToInt(ret.substring(7, 9),2).intValue() - 1;
			
			// The first channel without packets ends the loop, and the later slots stay null.
			if(nbpackets>0)
			{
				int varlength;
				if (channels[chan].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
					caldata = new Double[8];
					varlength=4;
				} else {
					caldata = new Double[4];
					varlength=8;
				}
				for (int i=0; i<2; i++) {
					String message;
					message = commandhandler.sendAndReceiveFixedLengthRBR(RBRCommandHandler.ACK_OK.toString(), 350, 16, 1);
					chars = message.toCharArray();
					if (channels[chan].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
						for (int x=0;x<16/varlength; x++) {
							int finalHView = 0;
							finalHView = (byte)chars[x*varlength];
							for (int h = varlength-1; h >= 0; h -= 1) {
								finalHView = (finalHView << 8 | (0xff & (byte)chars[x*varlength+h]));
							}
							Float f= Float.intBitsToFloat(finalHView);
							BigDecimal bigDecimalF=new BigDecimal (f.toString());
							caldata[i*16/varlength+x] = bigDecimalF.doubleValue();
						}
					} else {
						for (int x=0;x<16/varlength; x++) {
							long finalHView = 0;
							finalHView = (byte)chars[x*varlength];
							for (int h = varlength-1; h >= 0; h -= 1) {
								finalHView = (finalHView << 8 | (0xff & (byte)chars[x*varlength+h]));
							}
							caldata[i*16/varlength+x] = Double.longBitsToDouble(finalHView);
						}
					}
				}
				commandhandler.send_ACK_OK_singlecharacter();
				commandhandler.send_ACK_OK_put();
				if (channels[chan].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey()))
					convertedData[chan+1] = new RinkoDisolvedOxygenCalibration(caldata);
				else
					convertedData[chan+1] = new GenericCalibration(caldata);
			} else {
				// void response, finished reading data
				break;
			}
		}
		return convertedData;
	}
	
	public synchronized Object[] getSampleAllChannels() throws InstrCommException, InstrNotCalibratedException 
	{
		if (!iscalibrated)
			throw new InstrNotCalibratedException();

		Object[] convertedData = new Object[1 + channels.length];
		char[] data = null;
		
		if (!isEngineeringUnitsOutputEnabled()) 
		{
			data = commandhandler.command_F00_raw(numberOfChannels);
			// Each channel value is three bytes, most significant first, starting at byte 12.
			// Since char is unsigned, no sign extension occurs: 01 02 03 gives 66051.
			if (RBRUtilities.checksum_check_SingleByte(data)) 
			{
				try 
				{
					// The timestamp is stored as a string of epoch milliseconds, the same form as
					// in the engineering branch.
					convertedData[0] = Long.valueOf(RBRUtilities.ConvertRBRBinarDateToDate(RBRUtilities.getSubCharArray(data, 6, 12)).getTime()).toString();
				} 
				catch (RBRIllegalArgumentException e) 
				{
					debugLogger.warn("Had trouble parsing the date: "+e.getMessage());
					throw new InstrCommNullReturnException("Could not parse serial output");
				}
				// three bytes per channel after the 12 byte header
				for (int i=0; i<numberOfChannels; i++) 
					convertedData[i+1] = (data[12+i*3] << 16) + (data[13+i*3] << 8) + (data[14+i*3]);
			}
			else
				throw new InstrCommNullReturnException("Could not parse returned streaming binary data");
		} 
		else 
		{
			String engineeringdata = commandhandler.command_F00_engineering();
			// Fields are separated by single spaces. Field 1 is the time, and channel values start
			// at field 2.
			String[] elements = engineeringdata.split(" ");
			if (elements.length < 2)
				throw new InstrCommException("Tried to parse "+engineeringdata+" as a fetched sample");
			try
			{
				Date d = RBRUtilities.convertRBRStringToDate(elements[1]);
				convertedData[0] = Long.valueOf(d.getTime()).toString();
			}	
			catch(RBRIllegalArgumentException e)
			{
				throw new InstrCommException(e.getMessage());
			}
			// With a generic card, every field after the time is joined back, space separated,
			// into slot 1. Every other empty slot becomes a single space.
			if (hasGenericCard) {
				String combinewidthspace = "";
				for (int i=2; i<elements.length; i++) {
					if (elements[i] == null) {
						combinewidthspace += " ";
					} else {
						combinewidthspace += elements[i];
					}
					if (!((i + 1) < elements.length))
						;
					else
						combinewidthspace += " ";
				}
				convertedData[1] = combinewidthspace;
				for(int i=0;i<convertedData.length;i++)
				{
					if (convertedData[i] == null) {
						convertedData[i] = " "; //silly workaround!!
					}
				}
			} else {
				// Channel i-1 is read from field i+1. A reply with too few fields throws
				// ArrayIndexOutOfBoundsException, and a non-numeric field throws
				// NumberFormatException.
				for (int i=1; i<=channels.length; i++) 
					convertedData[i] = new Double(elements[i+1]);
			}
		}

		// Only a sample that parsed without error becomes the last live reading.
		lastlivereadingtimestamp = new Date();
		lastlivereading = convertedData;
		return convertedData;
		
	}
	


	
	/**
	 * Query the logger to get the memory used, excluding the header bytes.
	 */
	public final synchronized Integer getMemoryUsed() throws InstrCommException
	{
		int samples=0;
		StackTraceElement[] elements = new Exception().getStackTrace();
		String dat1;
		samples = 0;
		try {
			dat1 = commandhandler.command_G();
			// The G reply includes the header bytes, which are subtracted here. A negative result
			// is clamped to 0 below.
			samples = RBRUtilities.HexStringLSFirstToInteger(dat1,"CDP\r\n").intValue()-capabilities[Caps.HEADERBYTES.Address()].intValue();
		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException(e.getMessage());
		}
		if (samples<0) samples=0;
		return Integer.valueOf(samples);
	}
	
	/**
	 * Query the logger to get the number of samples stored in the memory
	 */
	public final synchronized Integer getMemorySamplesStored() throws InstrCommException
	{
		int samples = 0;
		StackTraceElement[] elements = new Exception().getStackTrace();
		serialLogger.debug("Called by: "+elements[1].getMethodName());
		String dat1;
		samples = 0;
		try {
			dat1 = commandhandler.command_G();
			// Each sample takes 3 bytes per channel, so 4 channels and 1200 bytes past the header
			// give 100 samples. An empty channel array divides by zero.
			samples = (RBRUtilities.HexStringLSFirstToInteger(dat1,"CDP\r\n").intValue()-capabilities[Caps.HEADERBYTES.Address()].intValue())/(channels.length*3);
		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException(e.getMessage());
		}
		debugLogger.debug("Number of samples in memory: "+samples);
		
		return Integer.valueOf(samples);
	}
	/**
	 * The duration is read only when averaging is supported. Otherwise it keeps its previous
	 * value, which starts as null.
	 */
	protected synchronized void readAveragingSettings()throws InstrCommException
	{
		if (hasAveraging()) {
			averagingDurationInSeconds = getAveragingDurationInSeconds();
		}
	}
	
	
	/**
	 * reads instrument capabilities
	 * @throws InstrCommException 
	 */
	protected synchronized void readInstrumentCapabilities() throws InstrCommException {
		// This leaves room for capability codes 0 to 32.
		capabilities = new Integer[33];

		Integer cap00 = 0;
		String answer = commandhandler.command_I0("00");

		try {
			cap00 = RBRUtilities.HexStringLSFirstToInteger(answer,"CAP00\r\n");
			capabilities[Caps.NULL.Address()] = cap00;
		} catch (RBRIllegalArgumentException e) {
			debugLogger.warn(transport.getName()+": Could not read instrument capabilities");
			// Reset to null so that a failed read leaves no partly filled table.
			capabilities = null;
			throw new InstrCommException("Unable to parse: " + answer);
		}
		
		debugLogger.trace("Number of host supported capabilities: "+Caps.values().length);
		
		// each bit of capability 0 tells whether the next capability is available
		int currentCap = cap00.intValue();
		// Bit n-1 of capability 0 flags capability n. The loop runs while flag bits remain or
		// while codes are below the number of known Caps. For example, cap00 = 5 (binary 101)
		// queries codes 1 and 3 and stores 0 for code 2.
		for (int capCode = 1; (currentCap != 0 || capCode < Caps.values().length); capCode++, currentCap >>= 1) {
			Integer value = 0;
			if ((currentCap & 0x1) == 1) {
				String hex = null;
				try {
					hex = RBRUtilities.toHexStringLSFirstLeadingZeros(capCode,1);
				} catch (RBRIllegalArgumentException e) {
					// this should not happen !
					debugLogger.error(e.getMessage());
				}

				String capa_reply = commandhandler.command_I0(hex);

				try {
					value = RBRUtilities.HexStringLSFirstToInteger(capa_reply, "CAP" + hex + "\r\n");
				} catch (RBRIllegalArgumentException e) {
					// A reply that cannot be parsed stores 0, the same as an absent capability.
					debugLogger.error(e.getMessage());
				}
				capabilities[capCode] = value;
			} else {
				capabilities[capCode] = value;
			}
			try {
				Caps c = Caps.valueOfAddress(capCode);
				debugLogger.info("[CAP #" + capCode + "] - " + c + " = " + value);
			}
			catch(IllegalArgumentException e)
			{
				debugLogger.warn("[CAP #" + capCode + "] - *** NB: unrecognized capability ");
			}	
		}
		debugLogger.trace("done capabilities");
	}
		
	
	/**
	 * @return number of channels in logger 
	 */
	public final Integer getNumberOfInstrumentChannels() {
		debugLogger.debug("Number of instrument channels: "+channels.length);
		return channels.length;
	}

	public synchronized Boolean isLoggingEnabled() throws InstrCommException {
		RBRInstrumentState rbrIstate=this.getInstrumentState();
		return rbrIstate.isLogging();
	}

	public final synchronized void setLoggingEnabled(boolean on) throws InstrCommException 
	{
		if (on) 
		{
			RBRInstrumentState rbrIstate=getInstrumentState();
			// Only these states start the background erase and start sequence. During a download
			// the request does nothing, while erasing it is refused, and any other state is an
			// error.
			switch(rbrIstate)
			{
			case STATE_READY:case STATE_RECORDING_SLOW:case STATE_RECORDING_FAST:case STATE_STARTING:case STATE_RECORDING_WAITING:case STATE_SLEEP:
				{
					debugLogger.info("Start instrument");
					// Streaming data buffered from the previous run is dropped before restarting.
					streamingBuffer.clear();
					streamingBatteryVoltageBuffer.clear();
					// erase the memory and start the instrument in the background
					Thread landru = new Thread("EraseMemory")
					{
						public void run()
						{
							try
							{
								commandhandler.command_N();
								enablingLogger = true;
								// Polls every 500 ms until the instrument leaves the erasing state
								// or finishedErasingMemory becomes true.
								while(!finishedErasingMemory && getInstrumentStateValue().equals(RBRInstrumentState.STATE_ERASING_MEMORY.getHexValue()))
								{	
									try { Thread.sleep(500); } catch(InterruptedException e) { }
									debugLogger.info("Status: Erasing memory...");
									
								}
								
								// Settings and start characteristics are sent only after erasing
								// is over, and then P is issued.
								setInstrumentAdvancedFeatures();
								setNewStartCharacteristics();
								commandhandler.command_P();
								
								try
								{
									// One sample is fetched in the current output format. A busy
									// reply here is only logged.
									if (isEngineeringUnitsOutputEnabled()) {
										commandhandler.command_F00_engineering();
									} else {
										commandhandler.command_F00_raw(numberOfChannels);
									} 
									
									
								}
								catch(InstrCommBusyException e)
								{
									debugLogger.info(e.getMessage());
									
								}
								catch(InstrNotCalibratedException e)
								{
									//this should not happen
									enablingLogger = false;
									finishedErasingMemory = false;
									debugLogger.error(e.getMessage());
								}
								// Both flags are cleared on every exit path, so a later start is
								// not blocked.
								enablingLogger = false;
								finishedErasingMemory = false;
								debugLogger.info("Memory cleared -> STARTING INSTRUMENT NOW");
							}
							catch(InstrCommException e)
							{
								enablingLogger = false;
								finishedErasingMemory = false;
								debugLogger.error("Unable to erase memory!!"+e.getMessage());
							}
				}};
				// The method returns once the thread is started, before erasing has finished.
				landru.start();
				break;
			}
				case STATE_ERASING_MEMORY:
			{
				throw new InstrCommBusyException("Erasing memory");
			}
				case STATE_DOWNLOADING_NOSTREAM:case STATE_STREAMING_DOWNLOADING :
					break;
				case STATE_UNKNOWN: default:
			{
					debugLogger.error("INSTRUMENT STATE UNKNOWN");
					throw new InstrCommException("CANNOT ENABLE INSTRUMENT: INSTRUMENT STATE UNKNOWN");
			}
			}
			
		} 
		else 
		{
			commandhandler.command_I9();
			debugLogger.info("Instrument stopped");
		}
	}
	
	/**
	 * Starts a thread to download the used part of the logger data.
	 * 
	 * @param fullspeeddownload
	 */
	public final synchronized void startDownload(boolean fullspeeddownload) throws InstrCommException, InstrMemoryEmptyException
	{		
		// The total to fetch includes the header. For example, 3000 used bytes plus a 24-byte
		// header gives 3024.
		int nos = getMemoryUsed().intValue()+capabilities[Caps.HEADERBYTES.Address()].intValue();
		if(transport.supportsVariableBaud())
		{
			this.fullspeeddownload = fullspeeddownload;
		}
		else
		{
			// Full-speed download is forced off when the transport cannot change baud rate.
			this.fullspeeddownload = false;
		}
		
		// A new thread is made each time, since a Java Thread cannot be started twice.
		downloadThread = new SerialInstrumentDataDownloadThread(this);
		
		if (nos<=capabilities[Caps.HEADERBYTES.Address()].intValue()) {
			throw new InstrMemoryEmptyException();
		}
		memoryBuffer = new byte[nos];
		downloadThread.setAmountOfDataToDownload(Integer.valueOf(nos));
		// Cleared before starting, so the new thread does not see a stop request left over from an
		// earlier download.
		stopDownloading = false;
		downloadThread.start();
	}
	
	public final synchronized void startDownloadFullMemory(boolean fullspeeddownload) throws InstrMemoryEmptyException
	{
		// Reads the whole capacity plus the header, regardless of how much memory is used.
		int nos = getMemoryCapacity().intValue()+capabilities[Caps.HEADERBYTES.Address()].intValue();
		if(transport.supportsVariableBaud())
		{
			this.fullspeeddownload = fullspeeddownload;
		}
		else
		{
			this.fullspeeddownload = false;
		}
		debugLogger.info("Memory size = "+nos);
		downloadThread = new SerialInstrumentDataDownloadThread(this);
		if (nos<=capabilities[Caps.HEADERBYTES.Address()].intValue()) 
		{ 
			throw new InstrMemoryEmptyException();
		}
		memoryBuffer = new byte[nos];
		downloadThread.setAmountOfDataToDownload(Integer.valueOf(nos));
		stopDownloading = false;
		downloadThread.start();
	}
	
	
	
}
