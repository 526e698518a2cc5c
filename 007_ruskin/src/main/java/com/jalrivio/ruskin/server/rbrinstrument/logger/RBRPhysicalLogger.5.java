package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationFailedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.AutorangingChannelLatency;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.InstrumentWriteResponses;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Misc;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.transports.RS232Transport;

import gnu.io.UnsupportedCommOperationException;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;
import org.joda.time.LocalDateTime;

/**
    Class for Instruments that are a physical Instrument Base Type.
 */

public class RBRPhysicalLogger implements IRBRLogger, IProtocol {
	protected Logger debugLogger = Log4JLogger.getServerLogger();
	
	protected Baudrates streamingBaud = Baudrates.BAUD_DEFAULT;
	protected Integer averagingDurationInSeconds = null;
	protected Integer averagingDurationInSamples = null;
	
	/**
	 * The download thread receives this before the constructor body has run.
	 */
	protected SerialInstrumentDataDownloadThread downloadThread = new SerialInstrumentDataDownloadThread(this);
	
	protected ITransport transport;
	public boolean stopDownloading = false;
	
	
	public RBRCommandHandler commandhandler;
	
	
	protected AutoRangingInfo[] autoranginginfo=null;
	
	
	protected Integer numberOfChannels;
	
	protected String[] channels;
	

 	/** array containing the instrument capabilities */
	protected Integer[] capabilities = null;
	
	/** instrument memory buffer returned by transferDownload */
	byte memoryBuffer[];
	
	/** array of calibrations for the channels */
	protected ICalibration[] calibration;

	
	/** most recent calibration date */
	protected Date mostRecentCalDate;
	
	/** Slowest channel index (used for Auto-ranging).
	 * This property should be initialized during driver creation if the instrument has autoranging feature.<br>
	 * If it is not initialized, the default value "1" is used.
	 */
	protected Integer autoslowestchannelindex;
	
	protected Boolean iscalibrated ;
	
	/** Indicates whether or not an instance of RBRPhysicalLogger is in "factory mode".*/
	protected Boolean isFactoryMode = false;
	private Boolean[] isCalibrationRequired;
	
  



	@Override
	public final synchronized void stopDownload(){
		this.stopDownloading = true;
		// Dropping the buffer makes a later transferDownload return the one-byte placeholder.
		this.memoryBuffer = null;
	}

	
	/**
	 * Reports how far a download has progressed.
	 * @return the download progress
	 * @throws InstrCommException 
	 */
	@Override
	public final synchronized Double getDownloadProgress() throws InstrCommException {
		return this.downloadThread.getDownloadProgress().doubleValue();
	}
	
	
	@Override
	public final synchronized Integer getDownloadSecondsRemaining() throws InstrCommException {
		return this.downloadThread.reportDownloadSecondsRemaining();
			
	}

	

	
	@Override
	public final byte [] transferDownload(){
		if(this.memoryBuffer==null) {
			debugLogger.error("NOT YET IMPLEMENTED");
			return new byte[1];
		}
		// Progress is reset only when a real buffer is returned.
		this.downloadThread.resetDownloadProgress();
		return this.memoryBuffer;
	}
	

	@Override
	public final synchronized Baudrates getFactoryDefaultConnectionSpeed() throws InstrCommException {

		Baudrates r = null;
		char[] response = null;

	     try {
	    	 
	    	 response = commandhandler.command_R_CharArray("0300");
	    	 
	     }
	     catch(InstrCommException e) { throw(e); }
	     // Only the first character of the reply is used, as one hex digit; an unknown code is
	     // printed and null is returned.
	     try { r = Baudrates.hexStringToBaudrate(RBRUtilities.toHexStringLeadingZeros((int)response[0], 1)); } catch(RBRIllegalArgumentException e) {  e.printStackTrace(); }
	     
	     return r;

	}
	
	@Override
	public final synchronized void setInstrumentTempBaudRate(Integer baud) throws InstrCommException, RBRIllegalArgumentException {
		if (transport instanceof RS232Transport) {
			String baudhex = "00";
			
			if (((RS232Transport)transport).getBaud() == baud) {
				debugLogger.info("baud rate already set to " + baud);
				streamingBaud = Baudrates.baudToBaudrate(baud);
				return;
			}
			
			try {
				baudhex = Baudrates.baudToHexString(baud);
			} catch (RBRIllegalArgumentException e) {
				debugLogger.error("BaudRate not supported by Instrument");
				throw new RBRIllegalArgumentException("Unsupported baud");
			}
	
			// streamingBaud is updated before the instrument is told.
			streamingBaud = Baudrates.baudToBaudrate(baud);
			// set the Instrument's baud rate
			commandhandler.command_IE(baudhex);
			// set the Computer's baud rate
			try {
				((RS232Transport)transport).setBaud(baud);
			} catch (UnsupportedCommOperationException e) {
				// When the port cannot switch, the instrument is sent "00" and the method returns
				// normally.
				commandhandler.command_IE("00");
				debugLogger.error("Cannot set Serial Port Baud Rate to: "+baud.toString());
			}
		} else
		{
			// Non-RS232 transports only log; no exception is thrown.
			debugLogger.error("Cannot change baud of non-RS232 transport!");
		}
	}

	@Override
	public synchronized void setCalibrationCoefficients(ICalibration[] cal ) throws InstrCommException, InstrCalibrationFailedException{
		// check calibration file contains an array of calibrations and not just N copies of one sensor
		if (this.numberOfChannels != cal.length) throw new InstrCalibrationFailedException();
		// keep the previous calibration for comparison after writing
		ICalibration[] oldcal = new ICalibration[calibration.length];
		for (int i=0; i<calibration.length; i++) {
			oldcal[i]=this.calibration[i];
		}
		// store the cal - which may be read back later
		calibration = new ICalibration[cal.length];
		for (int i=0; i<cal.length; i++) {
			calibration[i]=cal[i];
		}
		
		
		//read instrument time and set it to host time if it differs
		Boolean todotimechange = false;
		// The instrument clock is set to host time for the write and later restored to the exact
		// value read here; millisecond equality means it is almost always changed.
		LocalDateTime oldDaggyTime = new LocalDateTime(this.getTime());
		LocalDateTime timeNow = new LocalDateTime();
		if (oldDaggyTime.toDateTime().getMillis()!=((timeNow).toDateTime().getMillis())) {
			todotimechange = true;
			try {
				this.setTime(((timeNow).toDateTime().toDate()));
			} catch (RBRIllegalArgumentException e) {
				debugLogger.error("Error while setting instrument to host time before written new calibration coefficients");
				throw new InstrCalibrationFailedException();
			}
		}
		
		
		int NBR_OF_COEFF = 4;
		Long binNumber;
		
		Double[][] cals = new Double[cal.length][];
		for (int i=0; i<cal.length; i++) {
			cals[i] = cal[i].getCoefficients();
		}
		
		
		// Each channel record is 34 bytes: bytes 0–31 hold the coefficients (8 floats × 4 bytes,
		// or 4 doubles × 8 bytes), byte 32 is zero and byte 33 is the checksum.
		byte[][] newCoefs = new byte[cals.length][34];
		for (int i=0; i<cals.length; i++) { // for each calibration
		
			// if the sensor in question is a rinko probe the coefficients are written as 8 floats
			if (this.channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
				byte chkSum = 0;

				for (int j=0;j<8;j++) { // for each cal coefficiant
					Integer floatBits; // bit string w/ byte order reversed (LSB 1st)
					
					// Rinko coefficients are written as 4 byte floats, LSB first
					floatBits = Float.floatToRawIntBits(new Float(cals[i][j]));   // convert to wrapper for bits and byte extraction
					byte[] b = new byte[4];     // NB: note signed/unsigned issues w/ bytes.
				    int[] b2 = new int[4];
					// convert loop
					for (int y=0; y<4; y++) {
						// byteValue keeps the low 8 bits and rotateRight brings the next byte
						// down, so bytes come out least significant first; 1.0f (bits 0x3F800000)
						// becomes 00 00 80 3F.
						b[y] = floatBits.byteValue();
						newCoefs[i][j*4 + y] = b[y];
						chkSum += floatBits.byteValue();
						floatBits = Integer.rotateRight(floatBits, 8);   // shift for next byte extraction
					}
					
				}
				// checksum = 165 minus the sum of all bytes, stored in byte 33 after a zero byte 32
				byte checkSum = (byte) ((byte)165 - chkSum);
				// The running byte sum wraps modulo 256, so with the zero byte and the checksum
				// added, all 34 bytes sum to 165 modulo 256.
				newCoefs[i][32] = 0;
				newCoefs[i][33] = checkSum;
			
			} // plain old R2R coeffs, written as 4 doubles, LSB first
			else 
			{
				byte chk = 0;
	
				for (int j=0;j<NBR_OF_COEFF;j++) { // for each cal coefficiant
	
					byte[] b = new byte[8];     // NB: note signed/unsigned issues w/ bytes.
		
					// 1.0 (bits 0x3FF0000000000000) is written as six 00 bytes, then F0, then 3F;
					// this branch needs at least 4 coefficients.
					binNumber = Double.doubleToRawLongBits(cals[i][j]);   // convert to wrapper for bits and byte extraction
		
					int[] b2 = new int[8];
					// convert loop
					for (int y=0; y<8; y++) {
						b[y] = binNumber.byteValue();
						newCoefs[i][j*8 + y] = b[y];
						chk += binNumber.byteValue();
						binNumber = Long.rotateRight(binNumber, 8);   // shift for next byte extraction
					}
				}
				// checksum = 165 minus the sum of all bytes, stored in byte 33 after a zero byte 32
				byte checkSum = (byte) ((byte)165 - chk);
				newCoefs[i][32] = 0;
				newCoefs[i][33] = checkSum;
			}
		}
		
		String response="";
		byte [] tempcals = null;
		
	
		// Open upload channel command
		response = commandhandler.command_U( "02", "0000", 1 );
		// An empty response makes charAt throw StringIndexOutOfBoundsException rather than
		// InstrCalibrationFailedException; the same holds for every charAt(0) check below.
		if (response.charAt(0) != RBRCommandHandler.ACK_OK)
			{
			debugLogger.error("ACK OK in response to U000002 failed");
			throw new InstrCalibrationFailedException();
			}
		
		// turn off inter package spacing
		try{commandhandler.sendAndReceiveRegExpRBR("Ad", 350, "(.*"+RBRCommandHandler.ACK_OK.toString()+")", 2);}
		catch(InstrCommNullReturnException e){throw new InstrCalibrationFailedException();}
		
		// for each channel	
		for (int i=0; i<newCoefs.length; i++) {
			// mark channel	for cal coefficient writing
			try	{response = commandhandler.command_U( "22", RBRUtilities.toHexStringLSFirstLeadingZeros(i+1, 2), 1);}
			catch(RBRIllegalArgumentException e){debugLogger.error("code fault");throw new InstrCommException(e.getMessage());}
				if (response.charAt(0) != RBRCommandHandler.ACK_OK)
				{
				debugLogger.error("ACK OK in response to U000002 failed");
				throw new InstrCalibrationFailedException();
				}
			// switch off wakeup for the following messages
			commandhandler.setWakeupFirst(false);
			// for each package
			for (int x=0; x<3; x++) {
					debugLogger.info("Write cal coeffs channel ["+(i+1)+"]" + " package [" + (x+1) + "]");
					if (x<2) { 
						// The first two packages send 16 bytes each, from offsets 0 and 16; the
						// third sends the two trailer bytes from offset 32.
						tempcals = RBRUtilities.getSubByteArray(newCoefs[i], 0+(x*16), 0+(x*16)+16);
						response = commandhandler.genericCommand(tempcals,1, 300, 1);
					} else {
						tempcals = RBRUtilities.getSubByteArray(newCoefs[i], 32, 34);
						response = commandhandler.genericCommand(tempcals,1, 100, 1);
					}
				if (response.charAt(0) != RBRCommandHandler.ACK_OK)
				{
					try{debugLogger.error("Error Write Cal Coeffs- Instrument return: "+InstrumentWriteResponses.hexToStringEquivalnet(Integer.valueOf((int)response.charAt(0))));}catch(RBRIllegalArgumentException e){debugLogger.error(e.toString());}
					throw new InstrCalibrationFailedException();
				}
					
			}
			tempcals = null;
			debugLogger.info("Write success!");
		} // end of channel loop
		debugLogger.info("Finishing cal writing!");
	// Close upload channel command
	response = commandhandler.command_U( "02", "0000", 1 );
	if (response.charAt(0) != RBRCommandHandler.ACK_OK){throw new InstrCalibrationFailedException();}		
	
	
	// update to NVMEM
	response = commandhandler.genericCommand(new StringBuilder("Z").append(Character.toString('K')).toString(), 1, 2050, "(.*"+RBRCommandHandler.ACK_OK.toString()+")");
    
	
	//format response
	int temp = 0;
	try{temp = (int) RBRUtilities.HexStringLSFirstToInteger(response,RBRCommandHandler.ACK_OK.toString());}
	catch(RBRIllegalArgumentException e){throw new InstrCalibrationFailedException();}
	
	// The NVMEM update reply must decode to 0; any other value, or an unparsable reply, fails the
	// calibration.
	if (temp != 0){throw new InstrCalibrationFailedException();}
		
		
		
		if (todotimechange) {
			try {
				this.setTime((oldDaggyTime.toDateTime().toDate()));
			}  catch (RBRIllegalArgumentException e) {
				debugLogger.error("Error while setting instrument to original time after written new calibration coefficients");
				throw new InstrCalibrationFailedException();
			}
		}
		
		// Set only after all packages, the NVMEM update and the time restore have succeeded.
		iscalibrated = true;
		
		
		// store the mostRecentCalDate
		mostRecentCalDate = new Date();
		if (isCalibrationRequired != null) {
			for (int i=0; i<isCalibrationRequired.length; i++) {
				// A channel's required flag is cleared only when its new coefficients differ from
				// the previous ones; rewriting identical values leaves it set.
				if (isCalibrationRequired[i]) if (!Arrays.equals(this.calibration[i].getCoefficients(),oldcal[i].getCoefficients())) isCalibrationRequired[i]=false;
			}
			
		}
	}


	
	@Override
	public final synchronized void setHighRateSamplingFrequency(Integer requestedHighRateSamplingFrequencyInHertz) throws InstrCapabilityException, InstrCommException, RBRIllegalArgumentException {
		
		// ensure instrument is capable of setting HR sampling
		if ( this.capabilities[Caps.WAVES.Address()]>0 && this.capabilities[Caps.HI_RATE.Address()]>0 ) {
			
			// Unboxing means a null frequency throws NullPointerException; only 1, 2 and 4 are
			// accepted, sent as one byte.
			if ( requestedHighRateSamplingFrequencyInHertz==1 || requestedHighRateSamplingFrequencyInHertz==2 || requestedHighRateSamplingFrequencyInHertz==4 ) {
				
				String hrsfStringInHex = RBRUtilities.toHexStringLSFirstLeadingZeros(requestedHighRateSamplingFrequencyInHertz, 1);
				
				commandhandler.command_I4( hrsfStringInHex );
				
				// Reads the frequency back from the instrument; the returned value is not used.
				this.getHighRateSamplingFrequency();
				debugLogger.debug("Set High Rate Sampling Frequency to "+requestedHighRateSamplingFrequencyInHertz+"Hz");
			}
			else throw new InstrCapabilityException("Only High Rate Sampling at 1,2 or 4Hz supported.");
		}
		else throw new InstrCapabilityUnsupportedException("High Rate Sampling Frequency not user selectable.");
		
		
	}
	
	
	
	@Override
	public final synchronized Integer getHighRateSamplingFrequency() throws InstrCapabilityUnsupportedException, InstrCommException {

		// Branch order matters: BURST is checked first, then the WAVES/HI_RATE pairs; a negative
		// WAVES with positive HI_RATE falls through to the error.
		if ( !hasAveraging() ) {
			debugLogger.debug("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
			throw new InstrCapabilityUnsupportedException(Caps.BURST.Alias());// method not supported
		}
		
		if ( this.capabilities[Caps.WAVES.Address()]==0 && this.capabilities[Caps.HI_RATE.Address()]>0 ) {
			debugLogger.debug("This is a TGR family instrument. Its High Rate Sampling Frequency for averaging is fixed to 4Hz");
			return 4; // fixed at 4 for TGR family
		}
		else if ( this.capabilities[Caps.WAVES.Address()]>0 && this.capabilities[Caps.HI_RATE.Address()]>0 ) {
			String response = null;
			Integer highRateSampling = null;
			try {
				debugLogger.error("** this will be slow...");
				response = commandhandler.command_I5();
				highRateSampling = RBRUtilities.HexStringLSFirstToInteger(response,  "RAT\r\n");
			} catch (RBRIllegalArgumentException e){throw new InstrCommException("Cannot identify instrument class");}
			
			debugLogger.debug("This is a TWR family instrument: HR = " + highRateSampling + " (msg = " + response + ")" );
			
			// A zero reading is replaced by 4, so callers dividing by this value get a non-zero
			// divisor from this path.
			if ( highRateSampling==0) { 
				debugLogger.error("HR was reported as ZERO ******** - returning 4 instead");
				highRateSampling = 4; 
			}
			
			return highRateSampling;
		}
		else if ( this.capabilities[Caps.HI_RATE.Address()]==0 ) {
			debugLogger.debug("This is a XR family instrument: HR = 6");
			return 6; // fixed at 6 for XR family
		}
		
		else {
			debugLogger.error("Cannot identify instrument class");
			throw new InstrCommException("Error: Cannot identify instrument class."); }

	}

	@Override
	public final synchronized Boolean hasHighRateSamplingFrequency(){
		if ( this.capabilities[Caps.HI_RATE.Address()]>0 ) return true;
		else return false;
	}
	
	@Override
	public final synchronized Boolean hasAveraging(){
		if ( this.capabilities[Caps.BURST.Address()]>0 ) return true;
		else return false;
	}
	
	@Override
	public final synchronized Boolean hasAutoranging(){
		if (isFactoryMode) return true;
		// Assumes autoranginginfo holds at least 24 non-null entries; factory mode always reports
		// autoranging.
		for (int i=0; i<24; i++) if (autoranginginfo[i].getSensorType() != AutoRangingInfo.SensorType.NON_SWITCHING) return true;
 		return false;
	}


	@Override
	public final synchronized Integer getAveragingDurationInSamples() throws InstrCommException {
		
		// check the instrument supports averaging
		if ( this.hasAveraging()==false ) return 0; // no averaging

		Integer averagingDurationInSamples = 1;
		String response = null;
		try {
			response = commandhandler.command_X();
			averagingDurationInSamples = RBRUtilities.HexStringLSFirstToInteger(response,  "BST\r\n");
			return averagingDurationInSamples;
		} catch (InstrCommException e) {
			debugLogger.error("Cannot identify Averaging Duration in Seconds:" +e.toString());
			throw new InstrCommException("Cannot identify Averaging Duration In Samples: "+ e.toString());
		} catch (RBRIllegalArgumentException e) {
				throw new InstrCommException("Garbled response from instrument: "+ response);
		}
	}

	
	
	@Override
	public final synchronized Integer getAveragingDurationInSeconds() throws InstrCommException{
		
		Integer averagingDurationInSeconds = null;
		Integer HRSF = null;
		// check the instrument supports averaging
		try{
			HRSF = getHighRateSamplingFrequency(); 
		}
		catch(InstrCapabilityUnsupportedException e){
			debugLogger.warn("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
			return 0;
		}  // averaging not supported
		
		// check the high rate sampling frequency is not zero (would cause divide by zero error)
		if ( HRSF!=0 ) {
			
			// Integer division truncates; 10 samples at 4 Hz give 2 s, and 3 samples give 0, which
			// is raised to 1.
			averagingDurationInSeconds = ( this.getAveragingDurationInSamples() / ( HRSF ) );
			if ( averagingDurationInSeconds == 0 ) averagingDurationInSeconds++; // special case
		}
		else { // error - this should always be non-zero
			debugLogger.error("getHighRateSampling() return ZERO ??");
			averagingDurationInSeconds = 0;
		}
		return averagingDurationInSeconds;
	}
	
	

/**
 * Returns a 1-based channel index; it defaults to 1 when none was stored.
 */
public final synchronized Integer getSlowestChannelIndex() throws RBRIllegalArgumentException {

	int slowestChannelIndex=1;

	if (this.autoslowestchannelindex==null) slowestChannelIndex = 1;
	else slowestChannelIndex = this.autoslowestchannelindex;
	
	// Non-autoranging instruments return here without querying the conversion delay.
	if ( !this.hasAutoranging() ) {

		// non-autoranging instruments keep the stored (or default) index
		return slowestChannelIndex; 
	}

	// Get InstrumentSampleConversionDelay  	
	int slowestChannelTime = getInstrumentSampleConversionDelay();

	// reset to the first channel if the stored channel is autoranging but not variable gain automatic
	if (autoranginginfo[slowestChannelIndex-1].getSensorType()!=AutoRangingInfo.SensorType.NON_SWITCHING) 
		if (autoranginginfo[slowestChannelIndex-1].getGainSwitchingMode()!=AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) slowestChannelIndex = 1;
	

	// A channel is chosen only when its gain delay plus 400 strictly exceeds the current slowest
	// time; with a conversion delay of 500, a gain delay of 150 gives 550 and wins, and ties keep
	// the earlier channel.
	for (int i=0; i<channels.length;i++){
		

		// Only for non NON_SWITCHING sensor the delay is check
		// NON_SWITCHING sensor 
		if (autoranginginfo[i].getSensorType()==AutoRangingInfo.SensorType.NON_SWITCHING) continue;

		// Only for VARIGABLE_GAIN_AUTOMATIC sensor the delay is check
		// FIX_GAIN_NORMAL and FIX_GAIN_INVERTED do not use these conversion delays.
		if (autoranginginfo[i].getGainSwitchingMode()!=AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) continue;
		
		String tempchannels = channels[i];
		
		String tempchannelsAbbr = tempchannels.toUpperCase();
		
		// retrieve autoranging channel specific Gain Change Delay
		int tempGainChageDelay;
		// Channel names are upper-cased before lookup; an unknown name aborts the whole search.
		try{tempGainChageDelay=AutorangingChannelLatency.getGainChangeDelaye(tempchannelsAbbr);}
		catch (RBRIllegalArgumentException e){throw new RBRIllegalArgumentException("Gain Change delay for autoraning channel "+tempchannels+" not defined.");}
		
		// add frequency ranging conversion delay
		tempGainChageDelay+= 400;
		
		// found slower channel
		if (slowestChannelTime < tempGainChageDelay) {
			slowestChannelIndex = i+1;
			slowestChannelTime = tempGainChageDelay;
		}
		
	}
	
	return slowestChannelIndex;
}
	
	@Override
	public  final synchronized void setAveragingDurationInSeconds(Integer requestedAvgngDurationInSec) throws InstrCapabilityUnsupportedException, InstrCommException{
		
		// check the instrument supports averaging
		if ( this.hasAveraging()==false ) {
			debugLogger.debug("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
			throw new InstrCapabilityUnsupportedException(Caps.BURST.Alias());// averaging not supported 
		}
		
		Integer HRSF    = this.getHighRateSamplingFrequency(); // averaging duration is samples is based on this
		// 10 s at 4 Hz needs 40 samples; the count must not exceed MAX_NUM_AVERAGE_SAMPLES and the
		// seconds must be below the logging period.
		Integer numOfSamples   = requestedAvgngDurationInSec * ( HRSF );	// number of samples to average
		Integer loggingSamplingPeriod = this.getLoggingSamplingPeriod();
		
		
		// These checks throw the unchecked IllegalArgumentException, and nothing is sent to the
		// instrument here.
		if (numOfSamples > ((Integer) Misc.MAX_NUM_AVERAGE_SAMPLES.value)) throw new IllegalArgumentException("Averaging period can not be bigger than " + (((Integer) Misc.MAX_NUM_AVERAGE_SAMPLES.value)/HRSF) + " sec");
		if (loggingSamplingPeriod <= requestedAvgngDurationInSec) throw new IllegalArgumentException("Averaging period can not be greater or equal than current sample period. Sampling Period: "+loggingSamplingPeriod+" secs - Averaging Period: "+requestedAvgngDurationInSec+" secs");
		
		this.averagingDurationInSeconds = requestedAvgngDurationInSec; // property updated here.
	}
	
	
	@Override
	public final synchronized void setAveragingEnabled(boolean b) throws InstrCommException, InstrCapabilityException {
		// check instrument supports averaging!
		if ( !this.hasAveraging() ) { 
			debugLogger.debug("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
			throw new InstrCapabilityUnsupportedException(Caps.BURST.Alias()); // method not supported
		}
		// check instrument not logging!
		if ( this.isLoggingEnabled() ) throw new InstrCapabilityException("The instrument is enabled for logging. Stop it first to change averaging parameter!");

		// Enabling only computes averagingDurationInSamples in memory; only the disable path sends
		// a command.
		if (b) { // Set Averaging ON
			
			// check 6Hz profiling not enabled
			if ( is6HzProfilingEnabled() ) throw new InstrCapabilityException("The instruments 6Hz profiling feature is enabled. In this mode the instrument cannot average. Disable 6Hz profiling in order to use averaging");
			
			// check the average duration has been set
			if (this.averagingDurationInSeconds==null || this.averagingDurationInSeconds==0) throw new InstrCapabilityException("Use setAveragingDurationInSeconds prior to enabling averaging");
				
			// get the HRSF to enable averaging
			Integer HRSF = this.getHighRateSamplingFrequency(); // averaging duration is samples is based on this
			
			this.averagingDurationInSamples = ( this.averagingDurationInSeconds * HRSF );	// number of samples to average
			
		} else { // Set Averaging OFF
			
			this.averagingDurationInSamples = 1; // revert to default of not averaging;
			
			try {
				// One sample is sent as two bytes, least significant first.
				commandhandler.command_W(RBRUtilities.toHexStringLSFirstLeadingZeros(this.averagingDurationInSamples, 2));
			} catch (RBRIllegalArgumentException e) {
				throw new InstrCommException(e.toString());
			}

			}				
	}



	
	@Override
	public final synchronized Boolean isAveragingEnabled() throws InstrCommException{
		
		if ( this.capabilities[Caps.BURST.Address()]==0 ) return false; // does not support averaging
		
		// Since durations under 2 s read back as 1, a one-second averaging duration reports as not
		// enabled.
		if (this.getAveragingDurationInSeconds()>1) {
			debugLogger.error("AveragingDurationInSeconds is: "+ this.getAveragingDurationInSeconds());
			return true;
		}
		else return false;
	}
	
	
	
	/**
	 * Returns 1 sample when averaging is unsupported, whereas the seconds variant returns 0.
	 */
	protected synchronized Integer getAveragingMaxDurationInSamples() {
 		// retrieve the max number of average samples available for this instrument
		if ( this.capabilities[Caps.BURST.Address()]==0 ) { // does not support averaging
			debugLogger.warn("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
			return 1;
		}
		else return (Integer) Misc.MAX_NUM_AVERAGE_SAMPLES.value;
	}
	
	
	@Override
	public final synchronized Integer getAveragingMaxDurationInSeconds() throws InstrCommException {

		// retrieve the max number of average samples available for this instrument
		if ( this.capabilities[Caps.BURST.Address()]==0 ) { // does not support averaging
			debugLogger.debug("The averaging feature is not supported by this instrument");
			return 0;
		}
		else {
			Integer highRateSampling;
			try {
				highRateSampling = this.getHighRateSamplingFrequency();
			} catch (InstrCapabilityUnsupportedException e) {
				return 0;
			}
		
			int secs;
			secs = ((Integer) Misc.MAX_NUM_AVERAGE_SAMPLES.value) / highRateSampling;
				
			// 10922 and 16383 are quotients this division can produce; they become 10800 s and
			// 16200 s, whole numbers of minutes.
			switch(secs) { // round the maximum down to a whole number of minutes
			    case 10922: secs = (2*60*60)+(60*60); // 3 hours
			            break;
			        case 16383: secs = (4*60*60)+(30*60); // 4.5 hours
			            break;
			        default:
			            break;
			}
			return secs;
		}
	}
}
