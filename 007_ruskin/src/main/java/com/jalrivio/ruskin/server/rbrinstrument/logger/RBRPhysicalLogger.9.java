package com.jalrivio.ruskin.server.rbrinstrument.logger;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrSettingFailedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.l10n.Messages;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.detection.IRBRIntrumentDetection;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.InstrumentWriteResponses;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Startcharacteristic;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Thresholding;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.WaveConst;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Instrument-side logger holding capability bytes, model and firmware version, with wave and
 * thresholding settings collected in maps. Capability-gated methods index capabilities, so it must
 * be filled before they are called.
 */
public class RBRPhysicalLogger implements IRBRLogger, IProtocol
{
	/**
	 * Logger for debugging purposes.
	 */
	protected Logger debugLogger  = Log4JLogger.getServerLogger();

	protected final String CHECKING_FOR_TRANSFERS_IN_PROGRESS 	= Messages.RBRPhysicalLogger_CHECKING_FOR_TRANSFERS_IN_PROGRESS;
	protected final String RETRIEVING_TABLE 					= Messages.RBRPhysicalLogger_RETRIEVING_TABLE;

	/**
	 * Transport for logger serial/usb communications.
	 */
	protected ITransport transport;

	/**
	 * (generic) thresholding parameter.
	 */
	protected Map<Thresholding,Object> thresholdingParameter = new EnumMap<Thresholding,Object>(Thresholding.class);
	
	/**
	 * Waves parameter.
	 */
	protected Map<WaveConst,Object> wavesParameter = new EnumMap<WaveConst,Object>(WaveConst.class);

	/**
	 * Handler handling communication.
	 */
	public RBRCommandHandler commandhandler;

	/**
	 * The model.
	 */
	protected String model;

	/**
	 * The firmwareVersion.
	 */
	protected Double firmwareVersion;

	/**
	 * Array to keep known channels.
	 */
	protected String[] channels;
	
	/**
	 * Array to keep capabilities bytes read (CAPBYTES)
	 */
	protected Integer[] capabilities = null;
	
	protected boolean fullspeeddownload;  

	/**
	 * Receives instrumentFound, startup and instrumentLost from initialise.
	 */
	public IRBRIntrumentDetection serverLoggerModel;
	
	/**
	 * Whether the instrument is a micro salinometer; determined lazily from the model name.
	 */
	protected Boolean isMicroSalinometer = null;
	/**
	 * Variable to hold information if instrument is in factory mode, in that case extra functions
	 * are available
	 */
	protected Boolean isFactoryMode = false;

	protected IPortIO portIO;
	
	/**
	 * References to the most recently started workers; each start replaces the reference.
	 */
	protected RetrieveMetaTableThread retrieveMetaTableThread;
	protected ConfigureMetaTableThread configureMetaTableThread;
	/**
	 * This ArrayList keeps track of all the meta-sensor configuration & retrieval protocol messages.
	 */
	protected ArrayList<String> metaTableRetrievalStatusMessages;
	/**
	 * Simple boolean flag that determines when an action is complete.
	 * Used to stop polling when sending/retrieving sensors configuration
	 */
	protected Boolean metatableActionComplete = false;
	
	/**
	 * Class that configures the metatable in a separate thread
	 */
	public class ConfigureMetaTableThread extends Thread {
		RBRPhysicalLogger instrument;
		String channel;
		ConfigureMetaTableThread(RBRPhysicalLogger instrument,String channel) {
			this.instrument = instrument;
			this.channel = channel;
		}
		@Override
		public void run() {
			try {
				instrument.configureMetaTable(channel);
			} catch (InstrCommException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Class that retrieves the metatable in a separate thread
	 */
	public class RetrieveMetaTableThread extends Thread {
		RBRPhysicalLogger instrument;
		String channel;
		RetrieveMetaTableThread(RBRPhysicalLogger instrument,String channel) {
			this.instrument = instrument;
			this.channel = channel;
		}
		@Override
		public void run() {
			try {
				instrument.getMetaTable(channel);
			} catch (InstrCommException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * setter for the water height (distance of the sensor to the sea level)
	 * @param newHeight
	 * @throws InstrCapabilityUnsupportedException
	 * @throws InstrSettingFailedException
	 */
	public final void setWavesInstrumentHeight(Double newHeight) throws InstrCapabilityUnsupportedException, InstrSettingFailedException {
		if(!hasWaves()) {
			debugLogger.error("This instrument does not support waves sampling!");
			throw new InstrCapabilityUnsupportedException("waves");
		}
		
		// check validity of newHeight parameter 
		if(newHeight < 0.0) {
			debugLogger.error("The value for the height of logger is negative!");
			throw new InstrSettingFailedException("The value for the height of logger is negative.");
		}
		
		wavesParameter.put(WaveConst.LOGGER_HEIGHT, newHeight);
	}
	/**
	 * setter for the wave sampling period
	 * @param newPeriod
	 * @throws InstrCapabilityUnsupportedException
	 * @throws RBRIllegalArgumentException
	 */
	public final void setWavesWaveSamplingPeriod(Integer newPeriod) throws InstrCapabilityUnsupportedException, RBRIllegalArgumentException {
		if(!hasWaves()) {
			debugLogger.error("This instrument does not support waves sampling!");
			throw new InstrCapabilityUnsupportedException("waves");
		}
		
		//  check consistency of wave parameters
		if(checkWaveSettingsIntegrity((Integer) wavesParameter.get(WaveConst.WAVES_BURST_LENGTH),
				(Integer) wavesParameter.get(WaveConst.SAMPLE_FREQ_TIDE_WAVE),
				newPeriod) == false){
			throw new RBRIllegalArgumentException("Wave sampling period is too small for the specified Burst Length and Frequency.");
		}
		
		wavesParameter.put(WaveConst.SAMPLING_PERIOD_WAVE, newPeriod);
	}

	/**
	 * Set wave sampling frequency
	 * Value is validated and stored; it is not written to the instrument here.
	 * @param newFreq New sampling frequency. Must be 1, 2 or 4Hz
	 * @throws InstrCapabilityUnsupportedException
	 */
	public final void setWavesTideWaveSamplingFrequency(Integer newFreq) throws InstrCapabilityUnsupportedException {
		if(!hasWaves()) {
			debugLogger.error("This instrument does not support waves sampling!");
			throw new InstrCapabilityUnsupportedException("waves");
		}
		
		// check of valid frequency
		if(newFreq != 1 && newFreq != 2 && newFreq != 4) {
			debugLogger.error("This instrument only supports wave sampling at 1Hz, 2Hz and 4Hz");
			throw new InstrCapabilityUnsupportedException("Sampling frequency not supported. Instrument only supports 1Hz,2Hz and 4Hz sampling for waves");
		}
		
		
		wavesParameter.put(WaveConst.SAMPLE_FREQ_TIDE_WAVE, newFreq);
	}

	/**
	 * Check integrity of wave settings
	 * 
	 * <code>
	 * waveSamplingPeriod &gt;= WAVES_BURST_LENGTH / SAMPLE_FREQ_TIDE_WAVE
	 * </code>
	 * 
	 * @param burstLength - duration of one wave sampling burst
	 * @param freq  - wave sampling frequency
	 * @param period - wave sampling period
	 * @return true if parameters integrity is respected, false otherwise
	 */
	protected final boolean checkWaveSettingsIntegrity(int burstLength, int freq, int period) {
		// Integer division truncates: a burst length of 1024 at 4 Hz needs a period of at least
		// 256, and so does 1026 at 4 Hz. freq must be non-zero; the frequency setter only admits
		// 1, 2 or 4.
		if(period < (burstLength / freq)) {
			return false;
		} else {
			return true;
		}
	}
	
	
	/**
	 * setter for the parameter FullSpeedDownload
	 * @param fsddownload boolean
	 */

	public final void setFullSpeedDownload(boolean fsddownload) {

		this.fullspeeddownload = fsddownload;
	}

	public final boolean isFullSpeedDownload() {

		return this.fullspeeddownload;
	}
	
	public String getChannelPolarity(Integer channelIndex) {
		return null;
	}
	
	public Boolean hasChannelExtendedDataRange(Integer channelIndex) {
		return null;
	}
	
	public Boolean hasChannelRangeSwitching(Integer channelIndex) {
		return null;
	}
	
	/**
	 * Returns if automatic power on (CAP:0F) is enabled.
	 * 
	 * @return <code>true</code> if it is, <code>false</code> else.
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public Boolean isAutoRunEnabled() throws InstrCapabilityUnsupportedException
	{
		// capabilities must be read before any capability-gated method, and a value below 1 here
		// means start characteristics are not supported.
		if (capabilities[Caps.STARTCHAR.Address()] < 1)
			throw new InstrCapabilityUnsupportedException("Instrument does not support Auto-Power-On feature. CAP0F = " + capabilities[Caps.STARTCHAR.Address()]);
		
		return checkStartCharacteristicsBitSet(Startcharacteristic.AUTORUN);
	}
	
	/**
	 * Returns if power always on (CAP:0F) is enabled.
	 * @return <code>true</code> if it is, <code>false</code> else.
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public Boolean isPowerAlwaysOnEnabled() throws InstrCapabilityUnsupportedException
	{
		if (capabilities[Caps.STARTCHAR.Address()] < 1)
			throw new InstrCapabilityUnsupportedException("Instrument does not support Auto-Power-On feature. CAP0F = " + capabilities[Caps.STARTCHAR.Address()]);
		
		return checkStartCharacteristicsBitSet(Startcharacteristic.POWER_ALWAYS_ON);
	}
	
	/**
	 * 
	 * @param newAutoRunSetting
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public void setAutomaticPowerOnEnabled(boolean newAutoRunSetting) throws InstrCapabilityUnsupportedException {
		if (capabilities[Caps.STARTCHAR.Address()] < 1)
			throw new InstrCapabilityUnsupportedException("Instrument does not support Auto-Power-On feature. CAP0F = " + capabilities[Caps.STARTCHAR.Address()]);
		
		setStartCharacteristicsBit(Startcharacteristic.AUTORUN, newAutoRunSetting);
	}
	
	/**
	 * 
	 * @param newPowerOnSetting
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public void setPowerAlwaysOnEnabled(boolean newPowerOnSetting) throws InstrCapabilityUnsupportedException
	{
		if (capabilities[Caps.STARTCHAR.Address()] < 1)
			throw new InstrCapabilityUnsupportedException("Instrument does not support Auto-Power-On feature. CAP0F = " + capabilities[Caps.STARTCHAR.Address()]);
		
		setStartCharacteristicsBit(Startcharacteristic.POWER_ALWAYS_ON, newPowerOnSetting);

	}

	
	public Boolean supportsCondCorr()  
	{
		// A value of 8 or more in this capability marks the spare storage area that holds the
		// coefficients.
		if (capabilities[Caps.RSCOMM.Address()] < 8)
			return false;
		else return true;
	}

	/**
	 * Has coefficients set.
	 */
	public Boolean hasCondCorrCoefficients() throws InstrCommException
	{
		if (capabilities[Caps.RSCOMM.Address()] < 8)
			return false;
		
		try 
		{
			// The data is discarded; only a null return is taken to mean no coefficients are
			// stored.
			commandhandler.command_R_CharArray("0600");
		}catch (InstrCommNullReturnException e){
			return false;
		}catch(InstrCommException e){
			throw e;
		}
		return true;
	}
	
	    
	public Double[] getCondCorrCoefficients() throws InstrCommException, InstrCapabilityUnsupportedException 
	{

		if (capabilities[Caps.RSCOMM.Address()] < 8)
			throw new InstrCapabilityUnsupportedException("Instrument does not support a spare storage area for cond corr coeffs.");
		
		char[] retHex = (char[]) null;
		long bExtract = 0;
		long b1;
		Double[] coeff = new Double[4];
		try 
		{
			retHex = commandhandler.command_R_CharArray("0600");		
		}catch (InstrCommNullReturnException e){
			// Micro salinometers get four zeros instead of an error when no coefficients are
			// stored.
			if (isMicroSalinometer()){
				debugLogger.error("No cond cor coefficients found. Returning zeros..");
				return new Double[]{0.0, 0.0, 0.0, 0.0};
			}
			else
				throw new InstrCapabilityUnsupportedException("Instrument supports spare storage area, but cond corr coeffs are not found within.");
		}catch(InstrCommException e){
			throw e;
		}

		// Each coefficient is 8 bytes, least significant byte first, after the descriptor byte
		for (int a = 0; a < 4; a++)
		{
			bExtract = 0;
			
			// Only bytes a*8+1 to a*8+8 contribute, because this first value is shifted out by the
			// eight shifts below. Index 0 is the descriptor. For a = 1 the coefficient is built
			// from retHex[9] to retHex[16], with retHex[9] least significant, so retHex must hold
			// at least 33 chars.
			b1 = (byte)retHex[a * 8 + 1];
			
			for (int b = 7; b >= 0; b--)
			{
				b1 = b1 << 8;
				// The 0xff mask stops the byte cast's sign extension from overwriting the upper
				// bits already assembled.
				b1 = b1 | (((byte)retHex[a * 8 + b+1])&0xff);
			}
			
			bExtract = b1;
			coeff[a] = Double.longBitsToDouble(bExtract);
		}
		
		return coeff;
	}
	
	/**
	 * Writes the four conductivity correction coefficients to the spare storage area.
	 */
	public void setCondCorrCoefficients(Double[] newCoefficients) throws RBRIllegalArgumentException, InstrCapabilityUnsupportedException, InstrCommException
	{
		if (capabilities[Caps.RSCOMM.Address()] < 8)
			throw new InstrCapabilityUnsupportedException("Instrument does not support a spare storage area for cond corr coeffs.");
		
		String response = null;
		String reverse = null;
		
		if (newCoefficients.length != 4)  
			throw new RBRIllegalArgumentException("Number od correction coefficients needs to be 4.");
		
		int descriptor;
		// 34 bytes: one descriptor, four 8-byte doubles and one checksum, the same length as
		// correctionCoeffsData.
		int count = newCoefficients.length * 8 + 2;  
		String sCount = RBRUtilities.toHexStringLeadingZeros(count, 1);
		
		try 
		{
			response = commandhandler.command_S("0600", sCount);
		
			if (response.charAt(0) != RBRCommandHandler.ACK_OK) //Only if ACK OK then proceed
			{
				debugLogger.error("ACK OK in response to U000002 failed");
				throw new InstrCommException("Instrument response to S0600 failed. Should be 0x06, is: " + response.charAt(0));
			}
			
			byte[] correctionCoeffsData = new byte[34];
			
			// The descriptor byte is 1 for micro salinometers and 2 otherwise.
			if (isMicroSalinometer())
				descriptor = 1;
			else
				descriptor = 2;
			
			
			correctionCoeffsData[0] = (byte)descriptor;
			byte sum = correctionCoeffsData[0];

			for (int index = 0; index < 4; index++)
			{
				Long data = Double.doubleToRawLongBits(newCoefficients[index]);

				byte tmp_data[] = new byte[8];
				
				for (int a = 0; a < 8; a++) {
					tmp_data[a] = data.byteValue();
					
					correctionCoeffsData[index * 8 + 1 + a] = tmp_data[a];
					
					sum += data.byteValue();
					
					// Rotating rather than shifting brings the next byte into the low position,
					// and after eight rotations data holds its original value again.
					data = Long.rotateRight(data, 8);
				}


				
			}
			// Byte arithmetic wraps, so the descriptor, the 32 data bytes and this checksum sum to
			// 0xA5 modulo 256. The layout (descriptor at 0, little-endian doubles at 1 to 32) is
			// the one getCondCorrCoefficients decodes.
			byte checkSum  = (byte)(0xa5-sum);

			correctionCoeffsData[33] = checkSum;
			
			commandhandler.setWakeupFirst(false);
			
			// Three packets: bytes 0-15, bytes 16-31, then bytes 32-33 (the last data byte and the
			// checksum). Each packet must be acknowledged before the next is sent.
			for (int baPos = 0; baPos < 3; baPos++)
			{
				debugLogger.info("Write correction coeffs package [" + (baPos+1)+ "]");
	
				if (baPos < 2)
				{
					byte[] subArray = RBRUtilities.getSubByteArray(correctionCoeffsData, baPos * 16,  baPos * 16 + 16);
					reverse = commandhandler.genericCommand(subArray, 1, 300, 1);
				}
				else
				{
					byte[] subArray = RBRUtilities.getSubByteArray(correctionCoeffsData, 32, 34);
					reverse = commandhandler.genericCommand(subArray, 1, 150, 1);
				}
				
				if (reverse.charAt(0) != RBRCommandHandler.ACK_OK)
				{
					try {
						debugLogger.error("Error Write Conductivity Correction Coeffs- Instrument return: " + InstrumentWriteResponses.hexToStringEquivalnet((int)reverse.charAt(0)));
					} catch (RBRIllegalArgumentException e) {
						debugLogger.error(e.toString());
					}
					
					// If the lookup does not know the response code, this call throws
					// RBRIllegalArgumentException, which leaves the method instead of the
					// InstrCommException.
					throw new InstrCommException("Error Write Conductivity Correction Coeffs- Instrument return: " +	InstrumentWriteResponses.hexToStringEquivalnet((int)reverse.charAt(0)));

				}
			} 	
	        
		} catch (InstrCommException e) {
			// Every InstrCommException raised in the try block, including the ones thrown above,
			// is rewrapped with this prefix.
			throw new InstrCommException("Error Write Conductivity Correction Coeffs. Instrument response: "+ e.toString());
		}
		
		debugLogger.debug("Write correction coeffs package: Success!");
	}
	
	
	public void setFactoryDefaultConnectionSpeed(Integer newFactoryDefaultBaudForInstrument) throws RBRIllegalArgumentException, InstrCommException
	{
		debugLogger.info("Set new factory default baud rate: " + newFactoryDefaultBaudForInstrument);
		String reverse = null;
		int baudHex;

		try 
		{
			baudHex = Baudrates.baudToHexValue(newFactoryDefaultBaudForInstrument);  // get Baud in hex. Maybe throws an exception from this function baudtoHex.
		} 
		catch (RBRIllegalArgumentException e) {
			throw new RBRIllegalArgumentException("Cannot set required factory default Baud rate: " + e.toString());			
		}
		

		// The second byte makes the pair sum to 0xA5 modulo 256, the same check rule as the
		// coefficient block; for example, baudHex 0x05 sends 0x05, 0xA0.
		byte[] sendBaud  = {
				(byte) baudHex, 
				(byte) (0xA5 - baudHex)
		};
								
		try 
		{
			reverse = commandhandler.command_S("0300", "02");
		} catch (InstrCommException e) {
			throw new InstrCommException("Failed to set new factory default Baud rate." + e.toString());
		}
	
		if (reverse.charAt(0) != RBRCommandHandler.ACK_OK)  //Only if ACK OK then proceed
		{
			throw new InstrCommException("ACK OK in response to S0300XX (setting factory default Baud) failed.");
		}
		
		// The reply is not inspected here; success is judged by reading the default back below.
		commandhandler.genericCommand(sendBaud, 1, 200, 1);
		
		Baudrates newBaudrate = getFactoryDefaultConnectionSpeed();
		
		debugLogger.error("Baud: " + newFactoryDefaultBaudForInstrument + "  nBaud: " + newBaudrate);
		
		if (!(newBaudrate.equals(Baudrates.baudToBaudrate(newFactoryDefaultBaudForInstrument))))
		{
			throw new InstrCommException("Failed to set new factory default Baud rate. Verification check mismatch.");
		}
		
		debugLogger.info("New Factory Default Baud: " + newBaudrate);
	}
	

	
	
	/**
	 * Write new instrument ID string on instrument.
	 */
	public final void configInstrumentIDString(String new_instrumentID_str) throws InstrCommException, RBRIllegalArgumentException {
		Integer scount; // size of new instrument name including checksum
		String sCount = null;
		byte chks;
		
		// One extra byte is added for the checksum appended below. A 20-character name gives
		// scount 21: one 16-byte chunk, then a 5-byte chunk.
		scount = new_instrumentID_str.length() + 1;
		try {
			chks = RBRUtilities.calculateChks(new_instrumentID_str);
			sCount = RBRUtilities.toHexStringLeadingZeros(scount, 1);

		} catch (RBRIllegalArgumentException e) {
			throw new RBRIllegalArgumentException(	"Unable to set instrument ID string." + e.toString());
		}

		byte[] instrumentIDBuffer = RBRUtilities.addToByteArray(
				new_instrumentID_str.getBytes(),
				chks
		);
    
		String reverse = null;
		
		reverse = commandhandler.command_S("0000", sCount);
		
		if (reverse.charAt(0) != RBRCommandHandler.ACK_OK) {
			debugLogger.error("ACK OK in response to S0200XX failed");
			throw new InstrCommException("ACK OK in response to S0200XX failed");
		}
		
		// Data goes in 16-byte chunks, and the last iteration sends the remaining scount % 16
		// bytes. Each chunk needs an ACK before the next.
		for (int id = 0; id <= (scount / 16); id++) // Data Transfer
		{
			if (id<(scount/16))
			{
				byte[] instrumentIDsubBuffer = RBRUtilities.getSubByteArray(instrumentIDBuffer, id*16, (id*16)+16);
				reverse = commandhandler.genericCommand(instrumentIDsubBuffer,1,400, 1);
			}
			else
			{
				byte[] instrumentIDsubBuffer = RBRUtilities.getSubByteArray(instrumentIDBuffer, id*16, (id*16)+(scount%16));
				reverse = commandhandler.genericCommand(instrumentIDsubBuffer,1,400, 1);
			}
			if (reverse.charAt(0) != RBRCommandHandler.ACK_OK) {
				debugLogger.error("Failed to write new instrument ID string.");
				throw new InstrCommException("Failed to write new instrument ID string. No ACK.");
			}
		}
	}
		
	
	/**
	 * Not implemented: logs an error and returns <code>null</code>.
	 * @return null
	 * @throws RBRIllegalArgumentException
	 * @throws InstrCommException 
	 */
	public Integer[] getInstrumentAttachedModules() throws RBRIllegalArgumentException, InstrCommException 
	{
		debugLogger.error("BROKEN THIS CODE WHILE REFACTORING");
		return null;
	}
	
	/**
	 * Returns if the thresholding mode triggers when the value is outside the limits.
	 * 
	 * @return true for the "outside" modes, false otherwise
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public Boolean getThresholdingWhenGreaterThan() throws InstrCapabilityUnsupportedException {

		// Only the two "outside" modes return true, and disabled and undefined count as false.
		if (getThresholdingMode().equals(Thresholding.MODES.DISABLED.modeString)) {
			return false;
		}
		if (getThresholdingMode().equals(Thresholding.MODES.UNDEFINED.modeString)) {
			return false;
		}
		if (getThresholdingMode().equals(Thresholding.MODES.CON_OUTSIDE_LO_HI.modeString)) {
			return true;
		}
		if (getThresholdingMode().equals(Thresholding.MODES.CON_BETWEEN_LO_HI.modeString)) {
			return false;
		}
		if (getThresholdingMode().equals(Thresholding.MODES.PSAVE_OUTSIDE_LO_HI.modeString)) {
			return true;
		}
		if (getThresholdingMode().equals(Thresholding.MODES.PSAVE_BETWEEN_LO_HI.modeString)) {
			return false;
		} else {
			//throw some exception.
			debugLogger.error("Illegal mode value: " + getThresholdingMode());
			// Any other mode string ends here, with an empty message.
			throw new InstrCapabilityUnsupportedException("");
		}
	}
	
	/**
	 * Sets if boolean for withinLimit (calibration)
	 * 
	 * withinLimit == true represents "physical value > threshold"
	 * withinLimit == false represents "physical value < threshold"
	 * 
	 * The value is inverted for channels other than temperature.
	 * 
	 * @throws InstrCommException 
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public void setThresholdingWhenGreaterThan(Boolean withinLimit) throws InstrCapabilityUnsupportedException, InstrCommException {
		Integer channelIndex = null;
		channelIndex = (Integer) thresholdingParameter.get(Thresholding.CHANNEL);
		// Thresholding.CHANNEL must already be set and must be a valid index into channels.
		if (!channels[channelIndex].equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
			withinLimit = !withinLimit;
		}
		// A sampling period of 0 selects the continuous modes; any other period selects the
		// power-saving modes.
		if (getThresholdingSamplingPeriod() == 0) {
			if(withinLimit) {
				setThresholdingMode( Thresholding.MODES.CON_OUTSIDE_LO_HI);
			} else {
				setThresholdingMode( Thresholding.MODES.CON_BETWEEN_LO_HI);
			}
		} else { // there is a sampling period then must be a timed logger or
					// power saving mode
			if (withinLimit) {
				setThresholdingMode( Thresholding.MODES.PSAVE_OUTSIDE_LO_HI);
			} else {
				setThresholdingMode( Thresholding.MODES.PSAVE_BETWEEN_LO_HI);
			}
		}
	}
	/**
	 * @return the isSupported
	 */
	public Boolean isSupported() {
		// firmwareVersion must be set, because it is unboxed before the model test. A micro
		// salinometer only bypasses the version limit when a version is known.
		if ((firmwareVersion >= Version.MIN_SUPPORTED_FIRMWARE_VERSION) || isMicroSalinometer()) {
			return true;
		}
		return false;
	}

	public Boolean isMicroSalinometer() {
		// The result is cached after the first call, so model must be set before then, and later
		// model changes are not seen.
		if(isMicroSalinometer == null) {
			isMicroSalinometer = model.toLowerCase().startsWith("ms-");
		}
		return isMicroSalinometer;
	}
	
	
	public void initialise() {
		try {	
			if (isConnected() == false) {
				throw new InstrCommException("Instrument not connected");	
			}
			// In factory mode a failed setup is logged, and the instrument is still reported found
			// and started.
			if (isFactoryMode) {

				try {
					doPrimarySetup();
					serverLoggerModel.instrumentFound();
					serverLoggerModel.startup();

				} catch (InstrCommException e) {
					debugLogger.error(e.getMessage());
					serverLoggerModel.instrumentFound();
					serverLoggerModel.startup();
				}

			} else {
				// The instrument is reported found before the support check, so an unsupported one
				// gets no setup, no startup and no error.
				serverLoggerModel.instrumentFound();
				if (isSupported() == true) {

					doPrimarySetup();
					serverLoggerModel.startup();
					logLoggerInformation();

				}
			}
				
		}catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			// Factory mode keeps the connection open, but instrumentLost is sent in both modes.
			if(!isFactoryMode){
				shutdown();
			}
			serverLoggerModel.instrumentLost();
		}
		
	}

	
	public void setTransport(ITransport transport) {
		this.transport = transport;
	}
	
	public ITransport getTransport() {
		return this.transport;
	}
	

	public void startMetaTableSensorConfiguration(String sensor){ 
	    // The flag and message list are reset before the thread starts, so pollers never see the
	    // previous action's completion flag or messages.
	    metatableActionComplete = false;
	    metaTableRetrievalStatusMessages = new ArrayList<String>();
		configureMetaTableThread = new ConfigureMetaTableThread(this, sensor);
		configureMetaTableThread.start();
	   }
	
	protected void configureMetaTable(String sensor) throws InstrCommException {
		String results = null;
		metaTableRetrievalStatusMessages.add(CHECKING_FOR_TRANSFERS_IN_PROGRESS);
		
		// Poll until no transfer is in progress
		while(results == null || (!results.equals("0000") && !results.equals("00" + sensor))) {	
			// This repeats until the instrument reports no transfer ("0000") or one for this
			// sensor, with no retry limit.
			results = portIO.sendAndReceiveRegExp("!X0000", 1500, "(.*)MTS\r\n", 2);
			//dump messages
			metaTableRetrievalStatusMessages.add(parseX00Response("05",results));
			debugLogger.fatal("RESULTS: " + results );
		}

		//reset results variable to prepare for next receive()
		results = null;
		
		commandhandler.command_IX03(sensor);
		
		// Poll for status messages until the sensor configuration has finished
		while(results == null || (!results.equals("0000") &&!results.equals("00"+sensor))) {
				metaTableRetrievalStatusMessages.add( parseX00Response("03",results) );
				try {
					// Polls once per second; an interrupt is logged and polling continues.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					debugLogger.error(e.getMessage());
				}
				results = portIO.sendAndReceiveRegExp("!X0000",1500,"(.*)MTS\r\n",2);
		}
		//We reach end of this thread so the client can stop enquiring about the status of the action.
		metatableActionComplete = true;
		return; 
	}
	
	/**
	 * Retrieve the meta table of sensor. We decouple the thread's execution from SIESTA's 
	 * main execution so the user is informed when the action has finished
	 * @param sensor The sensor in question we want to enquire about
	 */
	public void startMetaTableRetrieval(String sensor) {
		metatableActionComplete = false;
		metaTableRetrievalStatusMessages = new ArrayList<String>();
		metaTableRetrievalStatusMessages.add(RETRIEVING_TABLE); 
		retrieveMetaTableThread = new RetrieveMetaTableThread(this,sensor);
		retrieveMetaTableThread.start();
	}
	
}
