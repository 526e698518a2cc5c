package com.jalrivio.ruskin.server.rbrinstrument.logger;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrSettingFailedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Startcharacteristic;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Thresholding;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;
import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Physical RBR logger; most feature flags are bits in the start characteristics, and each setter
 * checks the firmware capability vector first, except where factory mode lets it through.
 * Thresholding settings are collected in thresholdingParameter and assembled into
 * thresholdConfigString.
 */
public class RBRPhysicalLogger implements IRBRLogger, IProtocol {
        /** Debug Logger **/  
            protected Logger debugLogger = Log4JLogger.getServerLogger();

	/** Baud rate used when streaming is enabled **/
    protected Baudrates streamingBaud=Baudrates.BAUD_DEFAULT;

    /** Cached state of the THRESHOLDING feature (null until read) **/
    protected Boolean thresholdEnabled = null;

    /** Thresholding configuration built by setThresholdingEnabled **/
    protected StringBuilder thresholdConfigString = new StringBuilder();

    /** Map for all dataparameter relevant to threshold config. **/
    protected Map<Thresholding, Object> thresholdingParameter = new EnumMap<Thresholding, Object>(Thresholding.class);

	/** THe class used to execute instrument commands **/
    public RBRCommandHandler commandhandler;

    /**
     * Buffers for streamed samples
     **/
    FixedLengthFIFO<Object[]> streamingBuffer,
            streamingBatteryVoltageBuffer,
            streamingWaveBurstBuffer;


	/**
		Minimum sampling period for logging
	**/
   protected Integer minimumIntegerSamplingPeriod;

    /**
     * Lower bound on the sampling period when the instrument power cycles between samples;
     * isPowerAlwaysOnRequired unboxes it, so it must be set before that call.
     */
    protected Integer minimumIntegerSamplingPeriodWithPowerCycling;

	/** Channel keys, indexed by channel number **/
    protected String[] channels;


    /**
     * List of instrument capabilities (this is a vector of integers that
     * reflect the device's firmware capabilities)
     **/
    protected Integer[] capabilities = null;

    /** List of calibrations **/
    protected ICalibration[] calibration;

    /** Report calibrated (if calibrated this is true) **/
    protected Boolean iscalibrated;

    /**
     * When true, some setters check the factory capability methods instead of the capability
     * vector.
     */
    protected Boolean isFactoryMode = false;

	/*********************************	CAPABILITY BASED FEATURES ****************************/

		/** 
			Check if the instrument supports streaming
		**/
		public final Boolean hasStreaming() {
			// Capabilities are indexed by Caps address, and any positive entry means supported;
			// the vector must be loaded before any capability check runs.
			if(capabilities[Caps.REALTIME.Address()].intValue()>0) return true;
			else return false;
		}	
		/** Check if the instrument has an external power connector **/
		public final Boolean hasExternalPowerConnector() {
			if(capabilities[Caps.EXTPOWER.Address()].intValue()>0) return true;
			else return false;
		}	
		
		/**Check if instrument is streaming or not
		@returns True if intrument is streaming
		@returns False if intrument is not
		@throws InstrCommException
		*/
		public final Boolean isStreaming() throws InstrCommException {
			if (!hasStreaming()) return false;

			// Asks the instrument every time rather than using the cached streamingBaud; any rate
			// other than BAUD_DISABLED counts as streaming.
			if(!getStreamingBaud_internal().equals(Baudrates.BAUD_DISABLED)) {
			    debugLogger.trace("PHYSICAL LOGGER IS STREAMING");
			    return true;
			}
			else {
			    debugLogger.trace("PHYSICAL LOGGER IS not STREAMING");
			    return false;
			}
		}
		
		/**Enable or disable the streaming feature for the RBR instrument.
		@throws InstrCapabilityUnsupportedException If streaming capability is not supported by this instrument
		@throws InstrCommException If a communications error occurs
		*/
		public final synchronized void setStreamingEnabled(boolean enabled) throws InstrCapabilityUnsupportedException, InstrCommException {
			if(capabilities[Caps.REALTIME.Address()].intValue()==0) {
				debugLogger.debug("The streaming feature is not supported by this instrument");
				throw new InstrCapabilityUnsupportedException(Caps.REALTIME.Alias());
			}
			if(enabled) {
				debugLogger.warn("ENABLING STREAMING");
				// Uses the stored rate, so setStreamingBaud must be called before this to stream
				// at a new rate.
				internalStreaming(streamingBaud);	//Start streaming at the current rate
			} else  {
				debugLogger.warn("DISABLING STREAMING");
				internalStreaming(Baudrates.BAUD_DISABLED);
			}
		}
		/**Get Instrument streaming baud rate directly from instrument (only).
		@return the streaming baud rate
		@throws InstrCommException
		*/
		protected final Baudrates getStreamingBaud_internal() throws InstrCommException {
			String response=null;
			// The first two characters of the IM response are the hex baud code; a parse failure
			// is reported as InstrCommException.
			response=commandhandler.command_IM().substring(0,2);
			try {
				return Baudrates.hexStringToBaudrate(response);
			} catch (RBRIllegalArgumentException e) {
				throw new InstrCommException(e.getMessage());
			}
		}
		/**Get the streaming baudrate used by the instrument.
		When first called it will get the baudrate directly from the instrument and then cache it.
		@return the streaming baud rate
		@throws InstrCommException
		*/
		public final synchronized Integer getStreamingBaud() throws InstrCommException {
			// The field starts at BAUD_DEFAULT, so the instrument is read here only after the
			// field has been set to null.
			if(streamingBaud==null) streamingBaud=getStreamingBaud_internal();
			return streamingBaud.getBaud();
		}
		/**Set the streaming baudrate for the instrument.
		@param baud
		@throws InstrCapabilityUnsupportedException
		@throws RBRIllegalArgumentException
		*/
		public final synchronized void setStreamingBaud(Integer baud) throws InstrCapabilityUnsupportedException, RBRIllegalArgumentException {
			if(!hasStreaming()) {
				debugLogger.debug("The streaming feature is not supported by this instrument");
				throw new InstrCapabilityUnsupportedException(Caps.REALTIME.Alias());
			}
			// Only stores the rate; nothing is sent until setStreamingEnabled(true).
			streamingBaud=Baudrates.baudToBaudrate(baud);
		}
		public final synchronized void setPowerAlwaysOn(boolean enabled) {
			setStartCharacteristicsBit(Startcharacteristic.POWER_ALWAYS_ON, enabled);
		}

		/**
		 * Instrument supports InhibitDataStorage if it has streaming, thats it
		 * 
		 * @return true if streaming and false if not
		 */
		public final Boolean hasInhibitDataStorage() {
			// Inhibiting data storage has no capability of its own and depends on the streaming
			// capability.
			return hasStreaming();
		}

		/**
		 * Check if the InhibitDataStorage features is enabled
		 * 
		 * @return True if enabled
		 * @return False if not
		 */
		public final Boolean isInhibitDataStorageEnabled() {
			if (!hasInhibitDataStorage())
				return false;
			return checkStartCharacteristicsBitSet(Startcharacteristic.INHIBIT_DATA_STORAGE);
		}

		/**
		 * Enable or disable the InhibitDataStorage feature for the RBR instrument.
		 * In factory mode a realtime capable instrument may always set it,
		 * otherwise the REALTIME capability is required.
		 * 
		 * @throws InstrCapabilityUnsupportedException
		 *             If streaming capability is not supported by this instrument
		 */
		public final synchronized void setInhibitDataStorageEnabled(boolean enabled) throws InstrCapabilityUnsupportedException {
			// In factory mode the capability vector is skipped when the factory check reports
			// realtime support.
			if(isFactoryMode() && factoryIsCapableRealtime()) {
				setStartCharacteristicsBit(Startcharacteristic.INHIBIT_DATA_STORAGE, enabled);
			}
			else {
				if(capabilities[Caps.REALTIME.Address()].intValue()==0) throw new InstrCapabilityUnsupportedException(Caps.REALTIME.Alias());
				setStartCharacteristicsBit(Startcharacteristic.INHIBIT_DATA_STORAGE, enabled);
			}
		}
		/**Enable or disable the Autorun feature for the RBR instrument
		*/
		public final synchronized void setAutoRun(boolean enabled) {
			setStartCharacteristicsBit(Startcharacteristic.AUTORUN,enabled);
		}
		/**Check if instrument supports engineering units output
		@returns True if capability available
		@returns False if capability not available
		*/		
		public final Boolean hasEngineeringUnitsOutput() {
		   if(capabilities[Caps.ENGUNITS.Address()].intValue()==0) return false;
		   else return true;
		}
		
		/**
		 * Check if the EngineeringUnits features is enabled
		 * @return True if enabled
		 * @return False if not
		 */
		public final Boolean isEngineeringUnitsOutputEnabled() {
			if(!hasEngineeringUnitsOutput()) return false;
			return checkStartCharacteristicsBitSet(Startcharacteristic.ENGINEERING_UNITS);
		}
		/**Enable or disable the EngineeringUnits feature for the RBR instrument.
		@throws InstrCapabilityUnsupportedException If FW capablitiiy not available or logging is enabled
		@throws InstrCommException If serial error
		*/
		public final synchronized void setEngineeringUnitsOutputEnabled(boolean enabled) throws InstrCapabilityUnsupportedException, InstrCommException {
			if(capabilities[Caps.ENGUNITS.Address()].intValue()==0) throw new InstrCapabilityUnsupportedException(Caps.ENGUNITS.Alias());
			try {
				// The output format can't change while logging is enabled; this check runs before
				// any bit is touched.
				if(isLoggingEnabled()) throw new InstrCapabilityUnsupportedException("Cannot change data output format while instrument is enabled. Please diable instrument first.");
				setStartCharacteristicsBit(Startcharacteristic.ENGINEERING_UNITS,enabled);
			} catch (InstrCommException e) {
				throw e;
			}
		}
		
		/**
		Check if the 6HzProfiling features is supported by the connected hardware/firmware
		@return True if supported, otherwise false
		*/
		public final synchronized Boolean has6HzProfiling(){
			if(capabilities[Caps.PROFILING.Address()].intValue()>0) return true;
			else return false;
		}
		
		/** Check if the 6HzProfiling features is enabled
		@return True if enabled, otherwise false
		*/
		public final Boolean is6HzProfilingEnabled(){
			if(!has6HzProfiling()) return false;
			else return checkStartCharacteristicsBitSet(Startcharacteristic.SIX_HERTZ_PROFILING);
		}
		
		/**
		 * Handle the case where sampling period is less that the minimum that we
		 * can put in the PP directive
		 * 
		 * @param samplingPeriod
		 * @param minimumPeriod not used, the instrument's own minimum is used
		 * @param endDate not used
		 * @return True if the sampling period is below the power cycling limit but not below the minimum
		 */
		public Boolean isPowerAlwaysOnRequired(Integer samplingPeriod, Integer minimumPeriod, Object[] endDate){
			//Check if sampling period is shorter than PowerCycling Limit
			if(samplingPeriod<minimumIntegerSamplingPeriodWithPowerCycling && samplingPeriod>=minimumIntegerSamplingPeriod) {
				return true;
			}
			return false;
		}
			
		/**
		 * Check if binary streaming is enabled
		 * @return True if binary streaming is enabled
		 * @return False otherwise
		 */
		public final Boolean isBinaryOutputStreamingEnabled(){
			if(!hasStreaming()) return false;
			// Binary output here means streaming capable with the engineering units bit clear; the
			// ENGUNITS capability isn't checked.
			return !checkStartCharacteristicsBitSet(Startcharacteristic.ENGINEERING_UNITS);
		}
		
		/**
		 * Check if BatteryVoltageDuringRealtime is enabled
		 * @return True if enabled
		 * @return False if not
		 */
		public final Boolean isBatteryVoltageDuringRealtimeEnabled(){
			if(!hasBatteryVoltageDuringRealtime()) return false;
			return checkStartCharacteristicsBitSet(Startcharacteristic.REALTIME_INC_BATTERY);
		}

		/**
		 * Check if SerialDuringRealtime is enabled
		 * @return True if enabled
		 * @return False if not
		 */		
		public final Boolean isSerialDuringRealtimeEnabled(){
			if(!hasSerialDuringRealtime()) return false;
			return checkStartCharacteristicsBitSet(Startcharacteristic.REALTIME_INC_SERIAL);
		}
		
		/**
		Check if the battery voltage during streaming feature is supported by the connected hardware/firmware
		@return True if supported, otherwise false
		*/
		public final synchronized Boolean hasBatteryVoltageDuringRealtime(){
			// STARTCHAR is a level, not a bit set: 2 or more gives the sampling LED, 4 or more
			// battery voltage, 8 or more the serial number. A value of 8 passes all three checks.
			if(capabilities[Caps.STARTCHAR.Address()].intValue()>=4) return true;
			else return false;
		}
		public final synchronized Boolean hasSerialDuringRealtime(){
			if(capabilities[Caps.STARTCHAR.Address()].intValue()>=8) return true;
			else return false;
		}

		/**
		Check if the SAMPLING LED feature is supported by the connected hardware/firmware
		@return True if supported, otherwise false
		*/
		public final synchronized Boolean hasSamplingLED(){
			if(capabilities[Caps.STARTCHAR.Address()].intValue()>=2) return true;
			else return false;
		}
		/**
		Check if SAMPLING LED is enabled
		@return True if SAMPLING LED is enabled, otherwise false
		*/
		public final synchronized Boolean isSamplingLEDEnabled(){
			if(!hasSamplingLED()) return false;
			else return checkStartCharacteristicsBitSet(Startcharacteristic.SAMPLING_LED);
		}
		/**
		Set SAMPLING LED true or false
		@param boolean SAMPLING LED (true or false)
		@throws InstrCapabilityUnsupportedException If FW Startcharacteristics not supported
		*/
		public final synchronized void setSamplingLEDEnabled(boolean enabled) throws InstrCapabilityUnsupportedException{
			// Same threshold as hasSamplingLED.
			if(capabilities[Caps.STARTCHAR.Address()].intValue()<2) throw new InstrCapabilityUnsupportedException(Caps.STARTCHAR.Alias());
			setStartCharacteristicsBit(Startcharacteristic.SAMPLING_LED,enabled);
		}
		/**
		Enable or disable the 6HzProfiling feature for the RBR instrument.
		@param boolean (true or false)
		@throws InstrCapabilityUnsupportedException If FW capablitiiy not available
		@throws InstrCapabilityException If averaging is on (need to check first)
		*/
		public final synchronized void set6HzProfilingEnabled(boolean enabled) throws InstrCapabilityUnsupportedException, InstrCapabilityException {
			// The factory path also skips the averaging check below.
			if(isFactoryMode() && factoryIsCapableRealtime()) {
				setStartCharacteristicsBit(Startcharacteristic.SIX_HERTZ_PROFILING, enabled);
			}
			else {
				//Does capability - PROFILING exist 
				if(capabilities[Caps.PROFILING.Address()].intValue()==0) {
					throw new InstrCapabilityUnsupportedException(Caps.PROFILING.Alias());
				}
				try {
					// Averaging matters only when enabling; disabling is always allowed.
					if(enabled && isAveragingEnabled()) {//Cannot set 6Hz profiling on with averaging ON.
						throw new InstrCapabilityException("The instruments Averaging feature is enabled. To use 6Hz profiling disable averaging first.");
					}
				} catch (InstrCommException e1) {
					// If averaging can't be read, the bit is left unchanged.
					throw new InstrCapabilityException("Unable to verify Averaging settings.");
				}
				setStartCharacteristicsBit(Startcharacteristic.SIX_HERTZ_PROFILING, enabled);
			} 
		}
		
		/**
		Enable or disable the BatteryVoltageDuringRealtime feature for the RBR instrument.
		@param boolean (true or false)
		@throws InstrCapabilityUnsupportedException If FW capablitiiy not available
		*/
		public final synchronized void setBatteryVoltageDuringRealtimeEnabled(boolean enabled) throws InstrCapabilityUnsupportedException {
			// This factory check is for battery readout, not realtime as in the other streaming
			// options.
			if(isFactoryMode() && factoryIsCapableBatteryReadout()) { //Instrument is in factory mode so let setting be switched.
				setStartCharacteristicsBit(Startcharacteristic.REALTIME_INC_BATTERY, enabled);
			}else { //Instrument is not in factory mode!
				if(!hasBatteryVoltageDuringRealtime()) throw new InstrCapabilityUnsupportedException("Instrument does not support battery voltage addition during streaming.");
				setStartCharacteristicsBit(Startcharacteristic.REALTIME_INC_BATTERY, enabled);
			}
		}
		
		public void clearStreamingBuffer() {
			streamingBuffer.clear();
			// The wave burst buffer may be null; the other two buffers must exist before this is
			// called.
			if(streamingWaveBurstBuffer != null) streamingWaveBurstBuffer.clear();
			streamingBatteryVoltageBuffer.clear();
		}
		/**
		Enable or disable the SerialDuringRealtime feature for the RBR instrument.
		@param boolean (true or false)
		@throws InstrCapabilityUnsupportedException If FW capablitiiy not available
		*/
		public final synchronized void setSerialDuringRealtimeEnabled(boolean enabled) throws InstrCapabilityUnsupportedException {
			
			if(isFactoryMode() && factoryIsCapableRealtime()) { //Instrument is in factory mode so let setting be switched.
				setStartCharacteristicsBit(Startcharacteristic.REALTIME_INC_SERIAL, enabled);
			} else {//Instrument is not in factory mode!
				if(!hasSerialDuringRealtime()) throw new InstrCapabilityUnsupportedException("Instrument does not support serial number addition durning streaming.");
				setStartCharacteristicsBit(Startcharacteristic.REALTIME_INC_SERIAL, enabled);
			}
		}
		
	/*********************************	THRESHOLDING FEATURES ****************************/
	
		/**
		 * Check if the thresholding features is supported by the connected
		 * 
		 * @return True if supported, otherwise false
		 */
		public final synchronized Boolean hasThresholding(){
			if(capabilities[Caps.THRESHOLDING.Address()].intValue()>0) return true;
			else return false;
		}
		/**
		 * Check if the thresholding features is enabled or not
		 * 
		 * @return True if enabled, otherwise false
		 */
		public final Boolean isThresholdingEnabled() throws InstrCommException{
            // null means not read yet; once filled, later calls don't contact the instrument.
            // Without the capability, false is cached with no instrument traffic.
            if(this.thresholdEnabled==null) {
                if(!hasThresholding()) {
                    thresholdEnabled=false;
                } else {
                    try {
                        // Calibration coefficients are read before the thresholding settings.
                        getCalibrationCoefficients();
                        readThresholdingSettings();
                    } catch (InstrCommException e) {
                        debugLogger.warn("Lost logger: " + e.getMessage());
                        // The cache stays null, so the next call tries again.
                        throw e;
                    }
                }
            }
            return thresholdEnabled;
        }
		
		/**
		 * Check if the thresholding Hysteresis is enabled or not
		 * 
		 * @return True if enabled, otherwise false
		 */
		public final Boolean isThresholdingHysteresisEnabled() throws InstrCapabilityUnsupportedException, InstrCommException, RBRIllegalArgumentException{
			if(hasThresholdingHysteresis()) {
				// Hysteresis counts as on only when the sample count on the instrument is
				// non-zero; this reads it every call.
				if(getThresholdingHysteresisDurationInSamples()==0) return false;
				else return true;
			}
			return false;
		}
		
		/**
		 * Enable or disable the thresholding feature for the RBR instrument.
		 * 
		 * @param boolean (true or false)
		 * @throws InstrCapabilityException
		 *             If no thresholding mode has been chosen
		 * @throws InstrCapabilityUnsupportedException
		 *             If FW capability not available
		 */
		public final synchronized void setThresholdingEnabled(boolean enabled) throws InstrCapabilityException, RBRIllegalArgumentException, InstrCommException{
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			thresholdEnabled=enabled;//Set internal threshold value

			if(thresholdEnabled) {
				// Layout is mode code, channel field, polarity sense text, then the high limit
				// field, in that order. Only the high limit is encoded; LLIMIT stays in the map.
				thresholdConfigString = new StringBuilder(); //clear old entries
				//Thresholding mode

				String mode = ((Thresholding.MODES)thresholdingParameter.get(Thresholding.MODE)).hexMode;
				// Both the "00" code and UNDEFINED are rejected before anything is appended.
				if(mode.equals("00")) throw new InstrCapabilityException("No thresholding mode choosen. Please choose a threshold mode before enabling the threshold feature.");
				if(thresholdingParameter.get(Thresholding.MODE)== Thresholding.MODES.UNDEFINED) throw new InstrCapabilityException("Thresholding mode is undefined. Please choose a threshold mode before enabling the threshold feature.");
				thresholdConfigString.append(mode);
				
				//Threshold channel
				Integer channel = (Integer)thresholdingParameter.get(Thresholding.CHANNEL);
				mode = RBRUtilities.toHexStringLeadingZeros(channel, 1);
				thresholdConfigString.append(mode);

				//Threshold sense from the channel's polarity
			    String channelString = channels[channel];
				String sense = ChannelMap.getInstance().get(channelString).getPolarity().limitText;
				thresholdConfigString.append(sense);
				
				//High limit
				mode = RBRUtilities.toHexStringLeadingZeros((Integer)thresholdingParameter.get(Thresholding.HLIMIT), 3);
				thresholdConfigString.append(mode);
			}
		}
		/**
		 * Set the thresholding mode for the RBR instrument.
		 * 
		 * @param mode thresholding mode
		 * @throws InstrCapabilityUnsupportedException
		 *             If FW capability not available
		 */
		protected final synchronized void setThresholdingMode(Thresholding.MODES mode)  throws InstrCapabilityUnsupportedException {
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			thresholdingParameter.put(Thresholding.MODE, mode);
		}
		protected final synchronized String getThresholdingMode()  throws InstrCapabilityUnsupportedException {
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			return ((Thresholding.MODES)thresholdingParameter.get(Thresholding.MODE)).modeString;
		}
		/**
		 * Channel to use in thresholding feature for the RBR instrument.
		 * 
		 * @param channel
		 *            channel index
		 * @throws InstrCapabilityUnsupportedException
		 *             If FW capability not available
		 */
		public final synchronized void setThresholdingChannel(Integer channel)  throws InstrCapabilityUnsupportedException {
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			thresholdingParameter.put(Thresholding.CHANNEL, channel);
		}
		public final synchronized Integer getThresholdingChannel()  throws InstrCapabilityUnsupportedException {
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			return (Integer)thresholdingParameter.get(Thresholding.CHANNEL);
		}
		
		/**
		 * Thresholding value to use in thresholding feature for the RBR instrument.
		 * 
		 * @param threshold
		 *            threshold in engineering units
		 * @throws InstrCapabilityUnsupportedException
		 *             If FW capability not available
		 */
		public void setThresholdingValue(Double threshold) throws InstrCapabilityUnsupportedException, InstrNotCalibratedException, InstrCommException  {
			// A single threshold becomes the high limit, with the low limit fixed at 0.
			this.setThresholdingLimits(0d,threshold);
		}
		public Double getThresholdingValue() throws InstrCapabilityUnsupportedException {
			return this.getThresholdingLowLimit();
		}
		
		/**
		 * Thresholding limits to use in thresholding feature for the RBR
		 * instrument.
		 * 
		 * @param High and Low limit
		 * @throws InstrCapabilityUnsupportedException
		 *             If FW capability not available
		 */
		protected final synchronized void setThresholdingLimits(Double lowLimitReal, Double highLimitReal)  throws InstrCapabilityUnsupportedException, InstrNotCalibratedException, InstrCommException {
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			
			Integer channel = (Integer)thresholdingParameter.get(Thresholding.CHANNEL);
			// The channel must be set first; calibration and channels share the same channel
			// index.
			Double[] calibrationCoefficients = calibration[channel].getCoefficients();
			Integer lowLimitRaw; 
			Integer highLimitRaw;
		
			// Engineering values are turned into raw counts by successive approximation, and the
			// method is chosen by channel key: temperature, Rinko temperature or generic.
			if(channels[(Integer)thresholdingParameter.get(Thresholding.CHANNEL)].equals(ChannelKeyEnum.TEMPERATURE.getKey())){
				lowLimitRaw = RBRUtilities.SuccApproxTempRawValue(lowLimitReal, calibrationCoefficients);
				highLimitRaw = RBRUtilities.SuccApproxTempRawValue(highLimitReal, calibrationCoefficients);
			} else if(channels[(Integer)thresholdingParameter.get(Thresholding.CHANNEL)].equals(ChannelKeyEnum.RINKO_TEMPERATURE.getKey())) {
				lowLimitRaw = RBRUtilities.SuccApproxRinkoTempRawValue(lowLimitReal, calibrationCoefficients);
				highLimitRaw = RBRUtilities.SuccApproxRinkoTempRawValue(highLimitReal, calibrationCoefficients);
			} else {
				lowLimitRaw = RBRUtilities.SuccApproxGenericRawValue(lowLimitReal, calibrationCoefficients);
				highLimitRaw = RBRUtilities.SuccApproxGenericRawValue(highLimitReal, calibrationCoefficients);	
			}
	
			//Limits are stored as raw values
			thresholdingParameter.put(Thresholding.HLIMIT, highLimitRaw);
			thresholdingParameter.put(Thresholding.LLIMIT, lowLimitRaw);
		}
		/**
		Get the valid thresholding range {min, max} of a channel, rounded up to two decimals
		*/
		public final synchronized Double[] getThresholdingValidRange(Integer channel) throws InstrCapabilityUnsupportedException {
			// Valid ranges come from calibration coefficients, so an uncalibrated instrument is
			// refused.
			if(!iscalibrated) throw new InstrCapabilityUnsupportedException("Instrument not calibrated, cannot calculate threshold limits.");
			Double[] validrange = null;
			Double[] calibrationCoefficients = calibration[channel].getCoefficients();
		
			Double maxReal;
			Double minReal;
			
			if(channels[channel].equals(ChannelKeyEnum.TEMPERATURE.getKey())){
				// For temperature the upper bound is fixed at 100.
				maxReal = 100.d;            

				// The lower bound evaluates the cubic in the log term at a fixed raw fraction near
				// full scale, then subtracts 273.15 to give Celsius.
				double logvalue = Math.log((1/0.9999998807907033d)-1);
				minReal = (1/(calibrationCoefficients[0]+calibrationCoefficients[1]*logvalue+calibrationCoefficients[2]*logvalue*logvalue+calibrationCoefficients[3]*logvalue*logvalue*logvalue))-273.15d;
			} else {
				String channelString = channels[channel];
				// Polarity limit as a fraction of the full raw range
				double rawvoltage = ((double)ChannelMap.getInstance().get(channelString).getPolarity().limit / 16777215d);
				
				if(channels[channel].equals(ChannelKeyEnum.RINKO_TEMPERATURE.getKey())){
					// Rinko temperature uses the fixed THRESHOLDINGLIMIT polarity, scaled by 5,
					// whatever the channel's own polarity.
					rawvoltage = ((double)ChannelType.Polarity.THRESHOLDINGLIMIT.limit / 16777215d)*5d;
				}
				// The minimum is the cubic at a raw value of 0, which leaves only coefficient 0;
				// the maximum is the cubic at the limit fraction.
				minReal = calibrationCoefficients[0];
				maxReal = calibrationCoefficients[0]+calibrationCoefficients[1]*rawvoltage + calibrationCoefficients[2] * rawvoltage*rawvoltage+ calibrationCoefficients[3] * rawvoltage*rawvoltage*rawvoltage;            
				
			}
			// Both ends round up to two decimals, so 20.001 becomes 20.01 and -1.234 becomes
			// -1.23. The result is ordered {min, max}.
			double valid0 = Math.ceil(maxReal.doubleValue() * 100d)/100d;
			double valid1 = Math.ceil(minReal.doubleValue() * 100d)/100d;
			validrange = new Double[] { Double.valueOf(valid1), Double.valueOf(valid0) };
			
			return validrange;
		}
		protected final synchronized Double getThresholdingHighLimit()  throws InstrCapabilityUnsupportedException {
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			debugLogger.error("MISSING CODE!!");
			return 0d;
		}
		protected final synchronized Double getThresholdingLowLimit() throws InstrCapabilityUnsupportedException {
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			return (Double)thresholdingParameter.get(Thresholding.LLIMIT);
		}
		public final synchronized void setThresholdingSamplingPeriod(Integer period)  throws InstrCapabilityUnsupportedException, InstrSettingFailedException, InstrCommException, RBRIllegalArgumentException {
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			debugLogger.error("THIS CODE IS BROKEN - IT DOESN'T DO ANYTHING IF THE ARGUMENT = 0");
			// Zero is rejected; any other period is stored in the map only and not sent to the
			// instrument.
			if(period!=0){
				thresholdingParameter.put(Thresholding.POWERSAVESAMPLEPERIOD, period);
			}
			else {
				throw new InstrSettingFailedException("Thresholding sampling period cannot be 0");
			}
		}
		public final synchronized Integer getThresholdingSamplingPeriod() throws InstrCapabilityUnsupportedException, InstrCommException  {
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			try {
				// The period comes from the IP response on the instrument, not from the value
				// stored by setThresholdingSamplingPeriod.
				return RBRUtilities.convertRBRSampleRateStringtoDate(commandhandler.command_IP());
			} catch (RBRIllegalArgumentException e) {
				throw new InstrCommException(e.getMessage());
			}
		}

		/**
		* Set the thresholding hysteresis duration as a sample count.
		* User is left to calculate how many samples will occur in a specific time
		* @param samples Integer samples
		*/
		public final synchronized void setThresholdingHysteresisDurationInSamples(Integer samples) throws InstrCapabilityUnsupportedException, InstrSettingFailedException, RBRIllegalArgumentException, InstrCommException {
			if(!hasThresholding()) {
				debugLogger.error("This instrument does not support thresholding!");
				throw new InstrCapabilityUnsupportedException("thresholding");
			}
			
			//Read the sampling settings from the instrument
			getHighRateSamplingFrequency();
			getLoggingSamplingPeriod();
			// Counts up to 65536 are accepted; larger ones are rejected before the map or the
			// instrument is touched.
			if(samples.intValue()>65536) {
				debugLogger.error("Maximum Hysteresis Sample Count cannot exceed 65536.");
				throw new RBRIllegalArgumentException("Maximum Hysteresis Sample Count cannot exceed 65536.");
			}
			
			// The map is updated before IH is sent, so a failed send leaves the new count in the
			// map.
			thresholdingParameter.put(Thresholding.HYSCOUNT, samples);
			//IH,size  - size value is sent least significant byte first
			String count = RBRUtilities.toHexStringLSFirstLeadingZeros(samples, 2);
			commandhandler.command_IH(count);
		}
		// Get thresholding hysteresis duration in samples
		public final synchronized Integer getThresholdingHysteresisDurationInSamples() throws InstrCommException, InstrCapabilityUnsupportedException, RBRIllegalArgumentException {
			String response=null;
			if(!hasThresholding()) throw new InstrCapabilityUnsupportedException("thresholding");
			response = commandhandler.command_IO();
			try {
				// Parse errors propagate unchanged as RBRIllegalArgumentException.
				return RBRUtilities.HexStringLSFirstToInteger(response, "HYS\r\n");
			} catch (RBRIllegalArgumentException e) {
				throw e;
			}
		}
}
