package com.jalrivio.ruskin.server.rbrinstrument.logger;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrSettingFailedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.DefaultCalibrationCoefficients;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.joda.time.LocalDateTime;

/**
 * Driver for a connected RBR logger. It caches instrument details between calls, and most methods
 * synchronize on this object so one command exchange completes before another starts.
 */
public class RBRPhysicalLogger implements IRBRLogger, IProtocol {
	protected Logger debugLogger = Log4JLogger.getServerLogger();
    /**
     * The command handler is the main object that provide the command exchange between this driver and the hardware RBR unit. It is public 
     * so that other objects can access the command protocol if they want to.
     *
     */
	public RBRCommandHandler  commandhandler;
    
	protected String instrumentIDString;
    protected Integer  numberOfChannels;
    protected Integer instrSamplePeriod;
    protected Short  state;
    protected String[] channels;
    protected char[]   channelAddress;
    /**
     * Cached per-channel calibration, filled by getCalibrationCoefficients and reused unless
     * isFactoryMode is set.
     */
    protected ICalibration[] calibration;
    protected Date mostRecentCalDate;
    /**
     * Filled by getCalibrationHistoryNumberOfEpisodes in event ID order.
     */
    ArrayList<Object> CalHistoryTimeStamp = new ArrayList<Object>();
    protected  Boolean iscalibrated;
    protected  Boolean isFactoryMode     = false;
    /**
     * While true, state queries report 7F instead of the instrument's real status.
     */
    protected  Boolean enablingLogger    = false;
    /**
     * Set by getInstrumentStateValue once a non-7F status is seen while enabling.
     */
    protected  Boolean finishedErasingMemory = false;
    
    private ArrayList<InstrEquippedModuleInfo> modules = new ArrayList<InstrEquippedModuleInfo>();

    // =============================================================================
	// =             RTC TIME COMMANDS
	// =============================================================================
	/**
	 * @return The current time of the connected device
	 * @throws InstrCommException
	 */
    public final synchronized Date  getTime() throws InstrCommException {
        String timeString = null;
        Date rv = null;
        
        try {
        	timeString = commandhandler.command_B();
        } catch (InstrCommException e) {
        	debugLogger.warn(e.getMessage());
        	debugLogger.warn("This code might need to be maintained...");
        	debugLogger.error("INSTRUMENT LOST");
        	// The failure is logged and rethrown unchanged, so callers still get the original
        	// exception.
        	throw e;
        }
        try {
			rv = RBRUtilities.convertRBRStringToDate( timeString);
		} catch (RBRIllegalArgumentException e) {
			timeString = "Garbled response: "+timeString+ " "+e.getMessage();
			debugLogger.error(timeString);
			// Parse failures are rewrapped so callers only have to handle InstrCommException.
			throw new InstrCommException(timeString);
		}
        return rv;
    }
    
    public final synchronized Date  getLoggingStartTime() throws InstrCommException {
        String timeString = null;
        Date rv = null;
        
        try {
            timeString = commandhandler.command_D();
			rv = RBRUtilities.convertRBRStringToDate( timeString);
		} catch ( RBRIllegalArgumentException e) {
			throw new InstrCommException("Garbled response: "+timeString);
			
		}
        return rv;
    }

    public final synchronized  Date  getLoggingEndTime() throws InstrCommException{
        String timeString = null;
        Date rv = null;
        
        try {
            timeString = commandhandler.command_E();
    		rv = RBRUtilities.convertRBRStringToDate(timeString);

		} catch ( RBRIllegalArgumentException e) {
			throw new InstrCommException("Garbled response from instrument: "+timeString);
		}
        return rv;
    }

    public final synchronized Integer getLoggingSamplingPeriod() throws InstrCommException  {
        String rv = null;
        try {
            rv = commandhandler.command_C();
            // Updates the cached period as a side effect. On a garbled reply the previous cached
            // value is left unchanged.
            instrSamplePeriod =RBRUtilities.convertRBRSampleRateStringtoDate(rv);
		} catch ( RBRIllegalArgumentException e) {
			throw new InstrCommException("Garbled response from instrument: "+rv);
		}
		return instrSamplePeriod;
    }

    // =============================================================================
	// =            RTC TIME COMMANDS
	// =============================================================================
	/**
	 * Sets the RTC time of the connected device to the indicated date. 
	 * @param date The time to set 
	 * @throws InstrCommException
	 * @throws RBRIllegalArgumentException
	 */
	
    public final synchronized void setTime(Date date) throws InstrCommException, RBRIllegalArgumentException {
        // Reads the current time first for the log, so a lost instrument fails before anything is
        // written.
        debugLogger.info("setTime:  current "+getTime()+ " new: "+date);
    	
        LocalDateTime localTime = new LocalDateTime(date);
        
        
        debugLogger.info("LocalDateTime: "+localTime);
        
    	this.commandhandler.command_J( RBRUtilities.convertDatetoRBRString(date));
    	
    	// Validation here...
    	@SuppressWarnings("unused")
		Date result = getTime();
    }
    
    public final synchronized  void setLoggingStartTime(Date date) throws InstrCommException  {
        // A null date throws NullPointerException here, before any command is sent.
        debugLogger.info("setLoggingStarTime: "+date.toString());
        LocalDateTime localTime = new LocalDateTime(date);
    	this.commandhandler.command_L( RBRUtilities.convertLocalDateTimetoRBRString(localTime));
    	//Need to validate here...
    	debugLogger.warn("No verification that starttime was set correctly yet");
	}
	
    public final synchronized   void setLoggingEndTime(Date date) throws InstrCommException  {
        debugLogger.info("Set End Time: "+date.toString());
		LocalDateTime localTime = new LocalDateTime(date);
        debugLogger.warn("No verification that endtime was set correctly yet");
		this.commandhandler.command_M( RBRUtilities.convertLocalDateTimetoRBRString(localTime));
	}
    
    
    public final synchronized void  setLoggingSamplingPeriod(Integer newSamplingPeriod) throws InstrCommException, RBRIllegalArgumentException, InstrSettingFailedException  {
        debugLogger.info("Set Sample period Time: "+newSamplingPeriod);
        this.commandhandler.command_K(RBRUtilities.convertIntegertoRBRSamplePeriodString(newSamplingPeriod));
        // Reads the period back to confirm it. This call also updates instrSamplePeriod, so the
        // cache holds the instrument's actual value even when the check fails.
        int newSamplePeriod = getLoggingSamplingPeriod();
        if(newSamplePeriod!=newSamplingPeriod.intValue()) {
            throw new InstrSettingFailedException("Could not set sample period");
        } else {
        	this.instrSamplePeriod = newSamplePeriod;
        }
	}

    // =============================================================================
	// =              INFORMATION COMMANDS
	// =============================================================================
    public final synchronized String  getInstrumentStateString() throws InstrCommException {
    	try {
    	if (isSupported()) {
   	
    		if(!enablingLogger){
    			String rv = commandhandler.command_T();
    			this.state = RBRUtilities.StateStringToShortArgument(rv);   
    		}
    		// Return a false state so that the enable routine stops
    		else{
    			// A fixed 7F status is reported without querying the instrument, which stops the
    			// enable routine.
    			state = RBRUtilities.StateStringToShortArgument("Logger status 7F\r\n");
    		}
    	} else {
    	    // Unsupported instruments always report 0x401.
    	    this.state = 0x401;
    	}

        return RBRInstrumentState.toRBRStateToString( this.state.shortValue());

    	} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException("Garbled response from instrument: "+state);
			
		}
    	
    }
    
    /**
     * While enablingLogger is set, any status other than 7F marks the memory erase as finished but
     * is still reported as 7F. Callers therefore see 7F for the whole enable process. command_T is
     * sent even when isSupported() is false.
     */
    public final synchronized Short  getInstrumentStateValue() throws InstrCommException{
    	String passState = null;
    	try {
    		Short rv;
    		passState = commandhandler.command_T();
    		if (isSupported()) {
    			if(enablingLogger){
    				if( !passState.equals("Logger status 7F\r\n")){
    					finishedErasingMemory = true;
    					passState = "Logger status 7F\r\n";
    					rv = RBRUtilities.StateStringToShortArgument(passState);  
    				}
    				else{
    					finishedErasingMemory = false;
    					rv = RBRUtilities.StateStringToShortArgument(passState);
    					}
        		}
    			else{
    				rv = RBRUtilities.StateStringToShortArgument(passState);  
				}
    		} else {
    			rv = 0x401;
			}
    		return rv;
        	} catch (RBRIllegalArgumentException e) {
    			throw new InstrCommException("Garbled response from instrument: "+passState);
    			
    		}catch (InstrCommException ece){
    			
    			throw ece;
    		}
    } 

    /**
     * Goes through getInstrumentStateValue, so the enablingLogger rules above apply here too.
     */
    public final synchronized RBRInstrumentState getInstrumentState() throws InstrCommException {
        return RBRInstrumentState.hexToState(getInstrumentStateValue().shortValue());
    }
    
    

    /**
     * Get the instrument ID of the device connected.
     * @return The instrument ID string
     * @throws InstrCommException
     */

    
    

    private final synchronized String readIDString() throws InstrCommException {
               try {
        	    instrumentIDString = commandhandler.command_R("0000");

        } catch (InstrCommException e) {
        	throw e;
			
        }
        return instrumentIDString;
    }

    
    public String getInstrumentIDString() throws InstrCommException {
        // The ID is read from the instrument only once and cached. A null reply is read again on
        // the next call.
        if(instrumentIDString==null){
            instrumentIDString = readIDString();
        }
    	return instrumentIDString; 
    }


    public  Date getMostRecentCalibrationTime() {
        return mostRecentCalDate;
    }
    
    /**
     * Reads the calibration coefficients of every channel from the instrument,
     * falling back to default coefficients for uncalibrated channels.
     * @return The calibration of each channel
     * @throws InstrCommException 
     */
    public synchronized  ICalibration[] getCalibrationCoefficients() throws InstrCommException {
        // The cached coefficients are returned unless factory mode is on. In factory mode they are
        // always re-read from the instrument.
        if((calibration!=null) && !isFactoryMode){
           return (calibration);
        } else {
    	   String hasCalHistHex = this.commandhandler.command_V("0000", "00");
    	   // Characters 7..8 of the reply are a hex length byte, and the response must be at least
    	   // 9 characters long. The length minus one is the entry size, so "01" gives 0, which
    	   // means no calibration history.
    	   String hasCalHistoryside = hasCalHistHex.substring(7, 9);
           Integer hasCalHisLen = RBRUtilities.hexToInt(hasCalHistoryside, 2) - 1;
           if(hasCalHisLen  != 0){
	           String calHist_timestamp = this.commandhandler.send_ACK_OK_get();
	           // The first record must begin with "CAL" to count as a calibration. Characters
	           // 3..14 hold the timestamp, and mostRecentCalDate is only set while it is still
	           // null.
	           if (calHist_timestamp.substring(0, 3).equalsIgnoreCase("CAL")){
	        	   if(mostRecentCalDate==null){
		        	   try {
		        		   mostRecentCalDate =RBRUtilities.convertRBRStringToDate( calHist_timestamp.substring(3,15));
		        	   } catch (RBRIllegalArgumentException e) {
		        		   debugLogger.error(e.getMessage());
		        	   }
	        	   }
		           this.commandhandler.send_ACK_OK_singlecharacter();
		           this.commandhandler.send_ACK_OK_put();
		           iscalibrated = true;
		           
		       } else {
		           this.commandhandler.send_ACK_OK_singlecharacter();
		           this.commandhandler.send_ACK_OK_put();
		           iscalibrated = false;
		       }
	   } else {
		   iscalibrated = false;
	   }
    
            Double[] calcoefs = null;
            // Requires numberOfChannels and channels to be set, with channels holding at least
            // numberOfChannels entries.
            this.calibration = new ICalibration[numberOfChannels];
    	    StringBuffer tempcoefs = new StringBuffer();
            for (int i = 0; i < numberOfChannels; i++) {
                int numfits;
                // numfits is the number of bytes per coefficient. A RINKO_DISOLVED_O2 channel
                // reads eight 4-byte floats; every other channel reads four 8-byte doubles. Both
                // fill 32 bytes over two 16-byte blocks.
                if(channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
                    calcoefs = new Double[8];
                    numfits = 4;
                } else {
                    calcoefs = new Double[4];
                    numfits = 8;
                }
                
                if (iscalibrated) {
                    String scalingInfo_hex;
                    try {
                    	scalingInfo_hex = this.commandhandler.command_V("0000", RBRUtilities.toHexStringLSFirstLeadingZeros(i+1, 1));
                	} catch (RBRIllegalArgumentException e) {
                		throw new InstrCommException(e.getMessage());
                	}
                    hasCalHistoryside = scalingInfo_hex.substring(7, 9);
                	Integer hassHasCalHisLen  = RBRUtilities.hexToInt(hasCalHistoryside, 2) -1;
                	if(hassHasCalHisLen>0){
                        for (int k = 0; k < 2; k++) {     
                            char[] chararray1 = null;
                            chararray1=commandhandler.sendAndReceiveFixedLengthRBR(RBRCommandHandler.ACK_OK.toString(), 1000, 16 , 1).toCharArray();
                            tempcoefs.append(chararray1);
                            debugLogger.info("Length of calcoefs: "+chararray1.length);
                            if(channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
                                // 4-byte little-endian floats
                                for (int j = 0; j < 16 / numfits; j++) {
                                    int value = 0;
                                    value = chararray1[j * numfits];
                                    // Assembles one value from bytes stored little-endian: the
                                    // loop starts at the last byte, so that byte ends up most
                                    // significant. For example, bytes 00 00 80 3F give 0x3F800000,
                                    // which is 1.0f. The earlier assignment is shifted out of the
                                    // int after four shifts, and "& 0xFF" keeps only the low 8
                                    // bits of each char.
                                    for (int l = numfits - 1; l >= 0; l--) {
                                        value = value << 8 | chararray1[j * numfits + l] & 0xFF;
                                    }
                                    Float a1 = Float.intBitsToFloat(value);
                                    // Converting through the float's string keeps its shortest
                                    // decimal form. For example, 0.1f becomes 0.1 rather than
                                    // 0.10000000149011612.
                                    BigDecimal b1 = new BigDecimal(a1.toString());
                                    // Index is k*(16/numfits)+j. For floats that is k*4+j,
                                    // covering 0..7; for doubles it is k*2+j, covering 0..3.
                                    calcoefs[k * 16 / numfits + j] = b1.doubleValue();
                                }
                            } else {
                                // 8-byte little-endian doubles
                                for (int j = 0; j < 16 / numfits; j++) {
                                    long value = 0L;
                                    value = chararray1[ j * numfits];

                                    // Same little-endian assembly over 8 bytes. The starting value
                                    // is shifted out of the long after eight shifts.
                                    for (int l = numfits - 1; l >= 0; l--) {
                                        value = value << 8 | chararray1[ j * numfits + l] & 0xFF;
                                    }

                                    calcoefs[k * 16 / numfits + j] = Double.longBitsToDouble(value);
                                }
  
                            }

                        }
                        this.commandhandler.send_ACK_OK_singlecharacter();
                        this.commandhandler.send_ACK_OK_put();
                        if(channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
                        	calibration[i] = new RinkoDisolvedOxygenCalibration(calcoefs);
                        }                        
                        else {   
                            //default
                            calibration[i] = new GenericCalibration(calcoefs);
                        }
                 } else {
                	    	debugLogger.warn("INSTRUMENT NOT CALIBRATED - Using default calibration coefficients");
                	    	if(channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
               	    			calibration[i] = new RinkoDisolvedOxygenCalibration(getDefaultCalibrationCoefficients(i));
               		       	} else {
               		       		calibration[i] = new GenericCalibration(getDefaultCalibrationCoefficients(i));
               		        }
                    this.commandhandler.send_ACK_OK_put();
                } 
                } else {
                	debugLogger.warn("INSTRUMENT NOT CALIBRATED - Using default calibration coefficients");
                	if(channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
                		calibration[i] = new RinkoDisolvedOxygenCalibration(getDefaultCalibrationCoefficients(i));
                	} else {
                		calibration[i] = new GenericCalibration(getDefaultCalibrationCoefficients(i));
                	}
                }

            } // for
        } // else
        return calibration;
	}

    /**
     * Returns the default calibration coefficients for the channel at the given index.
     * @param i The channel index
     * @return The default coefficients of that channel
     */
    public final synchronized Double[] getDefaultCalibrationCoefficients(int i){
    	try{
	    	String channel = channels[i];
	    	debugLogger.error(channel);
	    	// The firmware-dependent defaults apply only to optode channels, and only when module
	    	// info is present. The module is matched by comparing its address with the channel's
	    	// address char as an int.
	    	if((channel.equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT.getKey())||channel.equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey()))&&(modules.size()>0)){
	    		for(int a=0;a<modules.size();a++){
	    			InstrEquippedModuleInfo module = modules.get(a);
	    			
	    				Integer address = (int)channelAddress[i];
	    				if(module.address == address.intValue()){
	    					if(module.fw_version>=Version.OPTODE_DEFAULT_CALIBRATION_COEFFICIENT_VERSION_SWITCH){
	    						//newer optode firmware uses different default calibration coefficients
	    						return DefaultCalibrationCoefficients.coeffsOfSuffix(channel+Version.OPTODE_DEFAULT_CALIBRATION_COEFFICIENT_VERSION_SWITCH.toString());
	    					}else{
	    						return DefaultCalibrationCoefficients.coeffsOfSuffix(channel);
	    					}
	    				}
	    			
	    		}
	    	}else{
	    		return DefaultCalibrationCoefficients.coeffsOfSuffix(channel);
	    	}
    	}catch(Exception e){
    		// Any exception in the lookup, including an out-of-range index, falls back to the
    		// OTHERS coefficients.
    		return DefaultCalibrationCoefficients.OTHERS.Coefficients();
    	}
    	// Reached when an optode channel matches no module address.
    	return  DefaultCalibrationCoefficients.OTHERS.Coefficients();
    }

    public final synchronized Object[] getCalibrationAllEpisode () throws InstrCommException {

    	ArrayList<Object> allEvents = new ArrayList<Object>();
    	Double[] calcoefs = null;
    	char[] chararray1 = new char[16];
    	Object[] calTemp;
    	
    	String hexID;
    	String hasCalHistoryTbHex;
    	String hasCalHistoryElHex;
    	String calHist_timestamp;
    	String scalingCoeffs;
    	String scalingInfo_Hex;
    	
    	int eventLength = 1;
        int calID = 0;
        int elementLen = 0;
        
        while (true) {
        	try {
        		// The calibration event ID is sent as 2 bytes, least significant first, starting
        		// at 0. The loop ends at the first ID whose length byte gives zero or less.
        		hexID = RBRUtilities.toHexStringLSFirstLeadingZeros(calID, 2);
        		hasCalHistoryTbHex = this.commandhandler.command_V(hexID, "00");
        	} catch(InstrCommException e) {
        		debugLogger.error("YUCK - problem here "+e.getMessage());
				throw new InstrCommException("No idea...");
			} catch (RBRIllegalArgumentException e) {
				
				debugLogger.error("Code fault");
				throw new InstrCommException("Code fault");
			}
    		 String hasCalHisLen = hasCalHistoryTbHex.substring(7, 9);
             eventLength = RBRUtilities.hexToInt(hasCalHisLen,2) - 1;
             debugLogger.debug("Timelen: "+eventLength);
            if (eventLength <= 0)
                break;

        	

        	calcoefs = null;
            // Slot 0 holds the event timestamp, and slot i+1 holds the calibration of channel i.
            calTemp = new Object[channels.length + 1];
            calHist_timestamp = this.commandhandler.send_ACK_OK_get();
            
            try {
                calTemp[0] = RBRUtilities.convertRBRStringToDate( calHist_timestamp.substring(3,15));
			} catch (RBRIllegalArgumentException e) {
				throw new InstrCommException(e.getMessage());
				
			}

			scalingCoeffs = this.commandhandler.send_ACK_OK_get();
            this.commandhandler.send_ACK_OK_put();
            for (int i = 0; i < channels.length; i++) {
            	
            	debugLogger.debug("\t**Adding channel "+i);
            	
                int bytess;
                if(channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
                    calcoefs = new Double[8];
                    bytess = 4;
                } else {
                    calcoefs = new Double[4];
                    bytess = 8;
                }
                try {
					scalingInfo_Hex = this.commandhandler.command_V(RBRUtilities.toHexStringLSFirstLeadingZeros(calID, 2) , RBRUtilities.toHexStringLSFirstLeadingZeros(i+1, 1));
				} catch (RBRIllegalArgumentException e) {
					throw new InstrCommException(e.getMessage());
				}
                hasCalHistoryElHex = scalingInfo_Hex.substring(7, 9);
                elementLen  = RBRUtilities.hexToInt(hasCalHistoryElHex, 2) -1;
                // Stops reading channels for this event. The remaining calTemp slots stay null,
                // but the event is still added.
                if(elementLen<=0)
                    break;

	                for (int k = 0; k < 2; k++) {                	
	                	chararray1=commandhandler.sendAndReceiveFixedLengthRBR(RBRCommandHandler.ACK_OK.toString(), 350, 16 , 1).toCharArray();
	                    if(channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey()))
	                    {
	                        // 4-byte little-endian floats
	                        for(int j = 0; j < 16 / bytess; j++)
	                        {
	                            int l = 0;
	                            l = chararray1[j * bytess];
	                            for(int m = bytess - 1; m >= 0; m--)
	                                l = l << 8 | chararray1[j * bytess + m] & 0xff;
	
	                            Float.intBitsToFloat(l);                           
	                        	calcoefs[k * 16 / bytess + j] = Float.valueOf(Float.intBitsToFloat(l)).doubleValue();
	                        }
	
	                       
		                  } else{   
			                   // 8-byte little-endian doubles
			                   for(int j = 0; j < 16 / bytess; j++)
			                   {
			                      long l = 0L;
			                      l = chararray1[j * bytess];
			                      for(int m = bytess - 1; m >= 0; m--)
			                          l = l << 8 | chararray1[j * bytess + m] & 0xff;
			                      calcoefs[k * 16 / bytess + j] = Double.longBitsToDouble(l);
			                   }
		                  }  
	                    
	                }

                this.commandhandler.send_ACK_OK_get();
                this.commandhandler.send_ACK_OK_put();

                if(channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey()))
                    calTemp[i+1] = new RinkoDisolvedOxygenCalibration(calcoefs);
                else
                    calTemp[i+1] = new GenericCalibration(calcoefs);

        	} // end for(int i=0..) loop

            allEvents.add(calTemp);
            debugLogger.debug("\t**Added calibration event "+calID);
            calID++;
        } // while(true)
    	
    	// Final put closing the exchange. Any failure here is ignored so the collected events are
    	// still returned.
    	try {
    			this.commandhandler.send_ACK_OK_put();
    		} catch (Exception e) {
    		}
 		
    	return allEvents.toArray();

    }
    
    /**
     * Counts the calibration history entries stored on the instrument and
     * collects their timestamps.
     * @return The number of calibration history entries
     * @throws InstrCommException 
     */
    public final synchronized Integer getCalibrationHistoryNumberOfEpisodes() throws InstrCommException {
        String i = "00";
        int j = 0;
        
        boolean flag = false;
        do {
            if(flag) {
                break;
            }
            int hassHis=0;
            try {
				String calID = RBRUtilities.toHexStringLSFirstLeadingZeros(j, 2);
				String hassCalHistHex= commandhandler.command_V(calID, i);
				String elementlongSide= hassCalHistHex.substring(7, 9);
				 hassHis  = RBRUtilities.hexToInt(elementlongSide, 2) -1;
			} catch(InstrCommException e) {
				debugLogger.error("YUCK - problem here "+e.getMessage());
				throw new InstrCommException("No idea...");	
			} catch (RBRIllegalArgumentException e) {
				
				debugLogger.error("Code fault");
				throw new InstrCommException("Code fault");
			}
            
			if(hassHis>0) {
			    
                     String time = commandhandler.send_ACK_OK_get();
                try {
					// Timestamps are appended to CalHistoryTimeStamp, which is not cleared here,
					// so each call appends the full history again.
					CalHistoryTimeStamp.add(RBRUtilities.convertRBRStringToDate(time.substring(3,15)));
				} catch (RBRIllegalArgumentException e) {
					throw new InstrCommException(e.getMessage());
				}
                commandhandler.send_ACK_OK_get();
                commandhandler.send_ACK_OK_put();
                j++;
                // The ID is encoded in 2 bytes, so 0xFFFF is the last ID that can be requested.
                if(j>0xFFFF){
                	throw new InstrCommException("Max number of calibration history entries reached.");
                }
            } else {
                flag = true;
            }
     
        } while(true);

        debugLogger.debug("Found "+j+" history etries.");
        // Equals the number of events with a positive length byte, that is, the first ID that had
        // none.
        return j;

    }
    
}
