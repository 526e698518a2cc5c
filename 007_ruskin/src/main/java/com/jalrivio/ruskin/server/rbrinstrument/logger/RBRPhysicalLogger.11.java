package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;

import org.apache.log4j.Logger;

/**
 * RBRPhysicalLogger report the qualities and contents of the physical RBR instrument.
 * 
 * This class:
 * 1) Knows what an instrument is made of
 *    Examples:
 *          Number of channels 
 *          Capabilities
 *          Contents of configuration tables
 *          Contents of capabilities suppression masks
 *    
 * 2) Enforces the rules of how the physical instrument can be used
 *    Example:
 *          there are restrictions about matching a capability with a 
 *          command, Therefore, methods for all "capability governed commands
 *          are here in the Physical model"
 *    
 * 3) Details on communicating with the instrument are passed on to the
 *    commandhandler.
 * 
 */

public class RBRPhysicalLogger implements IRBRLogger, IProtocol {
    /**
     * log4j logger variable.
     */
    protected Logger debugLogger = Log4JLogger.getServerLogger();

    /**
     * The commandhandler takes responsability for lower level communication  
     * and protocol. A second command handler drives the pump
     * associated with this instrument.
     */
    public RBRCommandHandler  commandhandler;
    public RBRCommandHandler  ms310PumpCommandHandler;
    
    protected 	Integer   numberOfChannels;
    protected 	Integer   minimumIntegerSamplingPeriod;
 	
    protected   Integer minimumIntegerSamplingPeriodWithPowerCycling; 

    /** 
     * a String array with the abbreviation name of each channel in the order they 
     * will be reported to the client
     */
  	protected   String[] channels;

  	/** 
  	 * RBR firmware capabilities, indexed by Caps addresses.
  	 */
    protected 	Integer[] capabilities = null;
   
    protected RBRInstrCapabilitiesBitmask capabilitiesBitMask = null;
    
    /**
     * arrays of bytes used to read and write the table contents. For element position 
     * in table there is one to one relationship with documented contents.
     */
    protected char [] basic_configuration_table = null;
    protected char [] extended_per_channel_config_table = null;
    protected char [] suppression_mask_table = null;
    protected char [] modem_configuration_table = null;
    
    /**
     * List of objects created when presence of Front End Cards are
     * detected at instrument set up.
     */
    public Object[] frontEndCards;
    
    /**
     * Provide access to frontend details retrieved at construction time
     * through the known addresses.
     * @return reference to an object array with front end card details
     * @throws InstrCommNullReturnException
     */
    public Object[] retrieveFrontEndCardDetails() throws InstrCommNullReturnException{ 
    	// An absent card list is reported by throwing rather than by returning null.
    	if(frontEndCards == null) throw new InstrCommNullReturnException("No cards present at address");
    	return frontEndCards;
    }
    
    public void setMinimulIntegerSamplingPeriod(Integer value){
    	minimumIntegerSamplingPeriod = value;
    }
    
    public void setMinimulIntegerSamplingPeriodWithPowerCycling(Integer value){
    	minimumIntegerSamplingPeriodWithPowerCycling = value;
    	//adjust the fetch timeout to fit power cycling
    	commandhandler.setFetchTimeout((minimumIntegerSamplingPeriodWithPowerCycling + 2)*1000);
    }
    
	/**
	 * Enable/disable the pump motor.
	 * @param enable true to enable, false to disable
  	 * @throws InstrCommException
	 */
	public void enableMS310PumpMotor(boolean enable)throws InstrCommException{
		ms310PumpCommandHandler.ms310GPIOControl("14", enable);
	}
	
	/**
	 * Set/clear the ethernet pin.
	 * @throws InstrCommException
	 */
	public void enableEthernetMode(boolean enable)throws InstrCommException{
		ms310PumpCommandHandler.ms310GPIOControl("09", enable);
	}

	/**
	 * Enable/disable software pump control.
	 * The pin is driven with the inverted value of enable.
	 * @throws InstrCommException
	 */
	public void enableSoftwarePumpControl(boolean enable)throws InstrCommException{
		// The pin level is the inverse of enable, so enabling software control drives the pin low.
		ms310PumpCommandHandler.ms310GPIOControl("07", !enable);		
	}
	
	/**
	 * Switch the pump valve between filling and flushing.
	 * The pump motor is turned off while the valve pins are changed
	 * and turned back on afterwards.
	 * @param fill true to fill, false to flush
  	 * @throws InstrCommException
	 */
	public void ms310FillFlush(boolean fill)throws InstrCommException{
		enableMS310PumpMotor(false);     // Turn the pump off
		// The fill and flush pins are always driven to opposite levels, so exactly one of them is
		// active.
		ms310PumpCommandHandler.ms310GPIOControl("08", fill);      //Fill
		ms310PumpCommandHandler.ms310GPIOControl("10", !fill);      //Flush
		enableMS310PumpMotor(true);      // Turn the pump back on
		if (fill) debugLogger.error("MicroSalinometer - Filling ");
		else debugLogger.error("MicroSalinometer - Flushing ");
	}

	/**
	 * Set the valve that selects between sample or standard chambers in the pump.
	 * @param sample true selects the sample chamber, false the standard chamber
  	 * @throws InstrCommException
	 */
	public void enableMS310StandardSampleValve(boolean sample)throws InstrCommException{
		ms310PumpCommandHandler.ms310GPIOControl("04", sample);
		if (sample) debugLogger.error("MicroSalinometer - Sample chamber ");
		else debugLogger.error("MicroSalinometer - Standard chamber ");
	}	
	

	/*
	 * here comes the majority of the methods for discovering what 
	 * functionality is supported by this RBR instrument and to issue
	 * commands that must be governed by a capability.
	 */

	public Integer factoryGetAveragingLevel(){
		// The averaging level is read from the BURST capability slot.
		return  this.capabilities[Caps.BURST.Address()];
	}
	
	public Integer factoryGetHysteresisLevel(){
		
		return  this.capabilities[Caps.HYSTERESIS.Address()];
	}
	
	public Integer factoryGetThresholdingLevel(){
		
		return  this.capabilities[Caps.THRESHOLDING.Address()];
	}

	/**
	 * @return the RSComm capability level reported by the firmware
	 */
	public Integer factoryGetRSCommLevel(){
		
		return  this.capabilities[Caps.RSCOMM.Address()];
	}
	
	public Integer factoryGetEngUnitsLevel(){
		
		return  this.capabilities[Caps.ENGUNITS.Address()];
	}
	
	
	public Integer factoryGetModemCtrLevel(){
		
		return  this.capabilities[Caps.MODEM.Address()];
	}
	
	
	/**
	 *
	 * This field signifies whether the firmware supports
	 *         hysteresis.<br>
	 *         0 --> HYSTERESIS not supported.<br>
	 *         n --> HYSTERESIS supported. (n > 0)
	 *
	 *
	 * @return true - has hysteresis; false - does not have hysteresis
	 */
	public Boolean factoryHasHysteresis(){
		// The capabilities array must be loaded before this is called. A null entry fails on
		// unboxing.
		if (this.capabilities[Caps.HYSTERESIS.Address()] > 0)
			return true;
		return false;
	}
	
	
	/**
	 *
	 * This field signifies whether the firmware supports UV "comm"
	 *         0 --> UV comm not supported.<br>
	 *         n --> UV comm supported. (n > 0)
	 *
	 *
	 * @return true - has UV_Comm; false - does not have UV_Comm
	 */
	public Boolean factoryHasUVComms(){
		
		if (this.capabilities[Caps.UVCOMM.Address()] > 0)
			return true;
		return false;
		
	}

	
	public Integer factoryGetAdvancedCommsLevel(){
		
		return  this.capabilities[Caps.ADVANCED.Address()];
	}
	
	
	public Integer factoryGetStartCharLevel(){
		
		return  this.capabilities[Caps.STARTCHAR.Address()];
	}
	
	
	
	/**
	 * whether the firmware supports Firmware Test capabilities.
	 *         0 --> Firmware Test not supported.
	 *         n --> Firmware Test supported. (n > 0)
	 *
	 * @return true - has testing capability; false otherwise
	 */
	public Boolean factoryGHasTestingCapability(){
		
		if (this.capabilities[Caps.TEST.Address()] > 0)
			return true;
		return false;
	}

	
	/**
	 *
	 *         This field signifies whether the firmware supports EXPRESS
	 *         downloading. The lower three bytes of this field also hold the
	 *         maximum baud rate that the firmware supports for express
	 *         downloading.
	 *
	 *  @return the EXPRESS capability level
	 */
	public Integer factoryGetExpressLevel(){
		
		return this.capabilities[Caps.EXPRESS.Address()];
	}
	
	
	public Integer factoryGetMaxDownloadBaud(){
		
		// Only the lower three bytes are kept, which hold the maximum express baud rate. For
		// example, 0x0101C200 gives 0x01C200 = 115200.
		return this.factoryGetExpressLevel() & 0x00FFFFFF;
		
	}	
	

	public Boolean factoryHasPuck(){
		
		if (this.capabilities[Caps.MBARI_PUCK.Address()] > 0)
			return true;
		return false;
	}


	/**
	 *         This field signifies whether the instrument supports multi-drop.
	 *         A 0 indicates multi-drop is not supported.
	 * @return true - multi drop is supported, false - multi drop is not supported
	 */
	public Boolean factoryHasMultiDrop(){

		if (this.capabilities[Caps.MULTIDROP.Address()] > 0)
        	return true;
		return false;
	}


	
	/*
	 * here comes the methods for handling the static configuration tables
	 */
	
    public void factoryWriteConfigurationTable() throws InstrCommException,RBRIllegalArgumentException{
        
        //first detect the instrument and check that we are communicating
        //and time out when not detected        
    	if(commandhandler.command_A(2) == null){
            // The table is not written at all when the instrument does not answer detection.
            throw new InstrCommException("Could not detect instrument");
        }
        
        // The checksum byte is cleared before the checksum is computed over the whole table, so
        // the stale checksum never feeds into the new one. Only the low 8 bits are kept.
        basic_configuration_table[basic_configuration_table.length - 1] = (char)0x00;
        basic_configuration_table[basic_configuration_table.length - 1] = (char) ((RBRUtilities.calculateChks(new String(basic_configuration_table)))  & 0xff);

        String byte_array_str = "";
        for(int i = 0; i < basic_configuration_table.length; i++){
        	// Each byte is zero-padded to two hex digits, so 0x0A is logged as "0A ".
        	if(Integer.toHexString((basic_configuration_table[i])).length() < 2)
        		byte_array_str = byte_array_str + "0";
        	byte_array_str = byte_array_str + Integer.toHexString((basic_configuration_table[i])).toUpperCase() +  " ";
		}
        
        debugLogger.error(byte_array_str);
        
        Integer table_length = basic_configuration_table.length;
        
        String table_length_str = Integer.toHexString(table_length);
        // The length is zero-padded to two hex digits, so 8 becomes "08".
        if(table_length_str.length() < 2){
        	table_length_str = "0" + table_length_str.toUpperCase();
        }
        
        String commandreturn = commandhandler.command_S("0100", table_length_str);
        Integer val = 0;
        // The table is sent in ceil(length / 16) blocks. For example, 37 bytes gives 2 + 1 = 3
        // blocks: 0-16, 16-32 and 32-37.
        if(table_length % 16 != 0)
			val = 1;
        
        Integer nextBlockStart = 0;
        Integer nextBlockEnd = 0;
        
        // send the table in blocks of 16 bytes
        for(int i = 0; i < (table_length / 16) + val; i++){
        	// A block is only sent after the previous reply starts with ACK_OK. After any other
        	// reply commandreturn no longer changes, so the remaining iterations send nothing and
        	// the method returns normally.
        	if(commandreturn.charAt(0) == RBRCommandHandler.ACK_OK.charValue())
        	{
        		nextBlockStart = i * 16;
        		// A full 16-byte block is taken while at least 16 bytes remain. Otherwise the
        		// block ends at the table length.
        		if(((table_length - nextBlockStart) / 16) >= 1){
        			nextBlockEnd = (i * 16) + 16;
        		}
        		else{
        			nextBlockEnd = table_length;
        		}
        		
        		// Each block is sent as raw bytes. Its reply decides whether the next block goes
        		// out.
        		commandreturn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(basic_configuration_table, nextBlockStart, nextBlockEnd), 1, 400, 1);
        	}
        }
        
        //now set instance variables by accessing the configuration table just sent
        //1) number of channels
        this.numberOfChannels = (int)this.basic_configuration_table[0];
        this.channels = new String[this.numberOfChannels];
        
        debugLogger.debug("instrument channels: ");
        for(int i = 0; i < this.numberOfChannels; i++){
        	channels[i] =  Character.toString(this.basic_configuration_table[5+(i*2)]); 
        }
        
    }
	
    /**
     * suppression mask must be generated based on settings in instrumentCapabilites (AVERAGING, ENG_UNITS, etc.)
     * 
     * @throws InstrCommException
     * @throws RBRIllegalArgumentException
     */
    public void factoryWriteSuppresstionMask() throws RBRIllegalArgumentException, InstrCommException{
        
        // The mask is stored little-endian in bytes 0-3. For example, 0x12345678 becomes
        // table[0]=0x78, [1]=0x56, [2]=0x34 and [3]=0x12.
        Integer suppression_mask = capabilitiesBitMask.getNewMask();   
        
        this.suppression_mask_table[3] = (char)((( suppression_mask >> 24  ) & 0xFF));
        this.suppression_mask_table[2] = (char)((( suppression_mask >> 16  ) & 0xFF));
        this.suppression_mask_table[1] = (char)((( suppression_mask >> 8  ) & 0xFF));
        this.suppression_mask_table[0] = (char)((( suppression_mask ) & 0xFF));
       
        // The checksum byte is zeroed first so the old checksum is not summed into the new one.
        this.suppression_mask_table[this.suppression_mask_table.length - 1] = (char)0x00;
        this.suppression_mask_table[this.suppression_mask_table.length - 1] = (char) ((RBRUtilities.calculateChks(new String(this.suppression_mask_table)))  & 0xff);
        
        String byte_array_str = "";
        for(int i = 0; i < suppression_mask_table.length; i++){
        	
        	if(Integer.toHexString((suppression_mask_table[i])).length() < 2)
        		byte_array_str = byte_array_str + "0";
        	
        	byte_array_str = byte_array_str + Integer.toHexString((suppression_mask_table[i])).toUpperCase() + " ";
		}
       
        debugLogger.error(byte_array_str);
        
        Integer table_length = suppression_mask_table.length;
        
        String table_length_str = Integer.toHexString(table_length);
        
        if(table_length_str.length() < 2){
        	table_length_str = "0" + table_length_str.toUpperCase();
        }
        
        String commandreturn = commandhandler.command_S("0200", table_length_str);
        Integer val = 0;
        
        if(table_length % 16 != 0)
			val = 1;
        
        Integer nextBlockStart = 0;
        Integer nextBlockEnd = 0;
        
        for(int i = 0; i < (table_length / 16) + val; i++){
        	if(commandreturn.charAt(0) == RBRCommandHandler.ACK_OK.charValue())
        	{
        		nextBlockStart = i * 16;
        		if(((table_length - nextBlockStart) / 16) >= 1){
        			nextBlockEnd = (i * 16) + 16;
        		}
        		else{
        			nextBlockEnd = table_length;
        		}
        		
        		// Same block loop as the basic table, with a different last-but-one argument
        		// passed to genericCommand.
        		commandreturn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(suppression_mask_table, nextBlockStart, nextBlockEnd), 1, 200, 1);
        	}
        }
        
    }

    /**
     * uses the number of channels to size the extended per channel
     * configuration table when it does not exist yet
     * 
     * @throws InstrCommException
     * @throws RBRIllegalArgumentException
     */
    public void factoryWriteExtendedConfigurationTable() throws InstrCommException, RBRIllegalArgumentException{
        
        //first detect the instrument and check that we are communicating        
    	if(commandhandler.command_A(2) == null){
            throw new InstrCommException("Could not detect instrument");
        }
        
        // The table is sized from numberOfChannels only when it does not exist yet, so
        // numberOfChannels must already be set. One extra byte is added for the checksum.
        if(this.extended_per_channel_config_table == null){
        	// A table left over from an earlier call is reused with its existing length, even if
        	// numberOfChannels has changed since.
        	this.extended_per_channel_config_table = new char [this.numberOfChannels + 1];
        }
        
    	// First byte for extended per channel configurations is the 'Override the number of channels' and it's value should be 0x01
        for(int i = 0; i < (this.extended_per_channel_config_table.length - 1); i++){
        	if(i == 0)
        		this.extended_per_channel_config_table[i] = 0x01;
        	else
        		this.extended_per_channel_config_table[i] = 0xE3;
    	}
        
        // i is the zero-based index into channels, while j is the one-based table position,
        // because byte 0 holds the override flag.
        int i = 0;
        
        for (int j = 1; j <=  (this.channels.length) ; j++){
        	
        	String rinko_temperature = ChannelKeyEnum.RINKO_TEMPERATURE.getKey();
        	String rinko_disolved = ChannelKeyEnum.RINKO_DISOLVED_O2.getKey();
        	String generic_temperature = ChannelKeyEnum.TEMPERATURE.getKey();
        	String currChannelName = String.valueOf(this.channels[i]);
        	
        	
        	// Both Rinko channels get the fixed byte 0xF2, with only the extended data range bit
        	// added to it.
        	if(currChannelName.equals(rinko_temperature) || currChannelName.equals(rinko_disolved)){
        		this.extended_per_channel_config_table[j] = (char) (0XF2 + this.capabilitiesBitMask.getExtendedDataRangeBit());
        	}    	
        	else if(!currChannelName.equals(generic_temperature)){    		
        		        		
        		                
                // Every channel name that is neither Rinko nor generic temperature must match a
                // ChannelKeyEnum key. Otherwise channelSettings stays null and the polarity checks
                // below throw NullPointerException.
                ChannelKeyEnum channelSettings = null;
                ChannelKeyEnum[] channelValues =  ChannelKeyEnum.values();
                for(ChannelKeyEnum channel : channelValues){
            		if(channel.getKey().equals(currChannelName)) {
            			channelSettings = channel;
            			break;
            		}
            	} 
               
                //gain bits start at 7, polarity is added below
                Integer tempRanges = (Integer.valueOf(7)) << 3; 
                
                // A polarity other than the three listed adds nothing, so it is encoded the same
                // as UNIPOLAR.
                if(channelSettings.getPolarity().equals(ChannelType.Polarity.UNIPOLAR))//EOD_GENERAL_POLARITY_0_100_PERCENT = 0
                	tempRanges += 0;
                else if(channelSettings.getPolarity().equals(ChannelType.Polarity.PERCENT875))//EOD_GENERAL_POLARITY_NEG87_POS_87_PERCENT = 1
                	tempRanges += 1;
                else if(channelSettings.getPolarity().equals(ChannelType.Polarity.PERCENT99))//EOD_GENERAL_POLARITY_NEG99_POS_99_PERCENT = 2
                	tempRanges += 2;
                
                Integer range = tempRanges << 1;
                        		
                // The mode is compared with equals against the FIXED_GAIN ordinal, so it only
                // matches when it comes back as an Integer holding that ordinal.
                if(this.getAutoRangingGainSwitchingMode(i).equals(AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal())) range += 1;
                
                // This packs one channel byte as bits 7-5 gain (always 7), bits 4-2 polarity, bit
                // 1 fixed gain and bit 0 extended data range. For example, PERCENT875 with fixed
                // gain and the bit set gives ((56 + 1) << 1 + 1) << 1 + 1 = 231 = 0xE7.
                range = (range << 1) + this.capabilitiesBitMask.getExtendedDataRangeBit();
        		
        		this.extended_per_channel_config_table[j] = (char)(range.intValue()); 
        	}
        	else{
        		// The generic temperature channel gets the fixed byte 0xEE, with only the extended
        		// data range bit added.
        		this.extended_per_channel_config_table[j] = (char) (0XEE +  this.capabilitiesBitMask.getExtendedDataRangeBit());
        	}
        	
        	i++;
        }
        
        // The checksum covers every byte with the last one zeroed. Writing it overwrites whatever
        // the channel loop stored in the last position.
        this.extended_per_channel_config_table[this.extended_per_channel_config_table.length - 1] = (char)0x00;
        this.extended_per_channel_config_table[this.extended_per_channel_config_table.length - 1] = (char) ((RBRUtilities.calculateChks(new String(this.extended_per_channel_config_table)))  & 0xff);
        
       
        String byte_array_str = "";
        for(int k = 0; k < extended_per_channel_config_table.length; k++){
        	
        	if(Integer.toHexString((extended_per_channel_config_table[k])).length() < 2)
        		byte_array_str = byte_array_str + "0";
        	
        	byte_array_str = byte_array_str + Integer.toHexString((extended_per_channel_config_table[k])).toUpperCase() + " ";
		}
        
        debugLogger.error(byte_array_str);
        
        Integer table_length = extended_per_channel_config_table.length;
        
        String table_length_str = Integer.toHexString(table_length);
        if(table_length_str.length() < 2){
        	table_length_str = "0" + table_length_str.toUpperCase();
        }
        
        String commandreturn = commandhandler.command_S("0400", table_length_str);
        Integer val = 0;
        
        if(table_length % 16 != 0)
			val = 1;
        
        Integer nextBlockStart = 0;
        Integer nextBlockEnd = 0;
        
        for(int k = 0; k < (table_length / 16) + val; k++){
        	if(commandreturn.charAt(0) == RBRCommandHandler.ACK_OK.charValue())
        	{
        		nextBlockStart = k * 16;
        		if(((table_length - nextBlockStart) / 16) >= 1){
        			nextBlockEnd = (k * 16) + 16;
        		}
        		else{
        			nextBlockEnd = table_length;
        		}
        		
        		commandreturn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(this.extended_per_channel_config_table, nextBlockStart, nextBlockEnd), 1, 200, 1);
        	}
        }
        
    }
    
    public void factoryWriteFactoryModemCtrl() throws RBRIllegalArgumentException, InstrCommException{
        
        // Unlike the other table writers, this one sends without first detecting the instrument
        // with command_A.
        this.modem_configuration_table[this.modem_configuration_table.length - 1] = (char)0x00;
        this.modem_configuration_table[this.modem_configuration_table.length - 1] = (char) ((RBRUtilities.calculateChks(new String(this.modem_configuration_table)))  & 0xff);
        
        String byte_array_str = "";
        for(int k = 0; k < modem_configuration_table.length; k++){
        	
        	if(Integer.toHexString((modem_configuration_table[k])).length() < 2)
        		byte_array_str = byte_array_str + "0";
        	
        	byte_array_str = byte_array_str + Integer.toHexString((modem_configuration_table[k])).toUpperCase() + " ";
		}
        
        Integer table_length = modem_configuration_table.length;
        
        String table_length_str = Integer.toHexString(table_length);
        if(table_length_str.length() < 2){
        	table_length_str = "0" + table_length_str.toUpperCase();
        }
        
        String commandreturn = commandhandler.command_S("0800", table_length_str);
        Integer val = 0;
        
        if(table_length % 16 != 0)
			val = 1;
        
        Integer nextBlockStart = 0;
        Integer nextBlockEnd = 0;
        
        for(int k = 0; k < (table_length / 16) + val; k++){
        	if(commandreturn.charAt(0) == RBRCommandHandler.ACK_OK.charValue())
        	{
        		nextBlockStart = k * 16;
        		if(((table_length - nextBlockStart) / 16) >= 1){
        			nextBlockEnd = (k * 16) + 16;
        		}
        		else{
        			nextBlockEnd = table_length;
        		}
        		
        		commandreturn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(this.modem_configuration_table, nextBlockStart, nextBlockEnd), 1, 200, 1);
        	}
        }
        
    }

    public boolean factoryIsCapableAveraging(){
        return capabilitiesBitMask.isCapableAveraging();
    }
    
    /**
	 * @return true if the instrument is capable of battery readout, else false
	 */
    public boolean factoryIsCapableBatteryReadout(){
    	return capabilitiesBitMask.isCapableBatteryReadout();
    }
    
    public boolean factoryIsCapableDiagnosticTests(){
        return capabilitiesBitMask.isCapableDiagnosticTests();
    }
    
    public boolean factoryIsCapableEngUnits(){
        return capabilitiesBitMask.isCapableEngUnits();
    }
       
    public boolean factoryIsCapableExtPower(){
        return capabilitiesBitMask.isCapableExtPower();
    }
    
    public boolean factoryIsCapableFrontEndComms(){
        return capabilitiesBitMask.isCapableFrontEndComms();
    }
    
    public boolean factoryIsCapableHFsampling(){
        return capabilitiesBitMask.isCapableHFsampling();
    }
    
    public boolean factoryIsCapableHysteresis(){
        return capabilitiesBitMask.isCapableHysteresis();
    }    
    
    public boolean factoryIsCapableModemCtr(){
        return capabilitiesBitMask.isCapableModemCtr();
    }
    
    public boolean factoryIsCapableProfiling(){
        return capabilitiesBitMask.isCapableProfiling();
    }
    
    public boolean factoryIsCapableRealtime(){
        return capabilitiesBitMask.isCapableRealtime();
    }
    
    public boolean factoryIsCapableThresholding(){
        return capabilitiesBitMask.isCapableThresholding();
    }
    
    public boolean factoryIsCapableAdvancedFeatures(){  
        return capabilitiesBitMask.isCapableAdvancedFeatures();
    }

    public boolean factoryIsCapableWaves(){
        return capabilitiesBitMask.isCapableWaves();
    }
    
    public boolean factoryIsCapablePuck(){  
        return capabilitiesBitMask.isCapablePuck();
    }
    
    public boolean factoryIsCapableMultiDropRS485(){
        return capabilitiesBitMask.isCapableMulti485();        
    }
    
  
    
    public void factorySetCapableAveraging(boolean enable){
        // The bit is changed only when the instrument reports the capability. Otherwise the
        // request is ignored silently, and the same holds for the other setters below.
        if (factoryIsCapableAveraging()){
            if (enable) capabilitiesBitMask.setAveragingBit();
            else capabilitiesBitMask.clearAveragingBit();
        }
    }

    public void factorySetCapableDiagnosticTests(boolean enable){
        if (factoryIsCapableDiagnosticTests()){
            if (enable) capabilitiesBitMask.setDiagnosticTestsBit();
            else capabilitiesBitMask.clearDiagnosticTestsBit();
        }
    }

    public void factorySetCapableEngUnits(boolean enable){
        if (factoryIsCapableEngUnits()){
            if (enable) capabilitiesBitMask.setEngUnitsBit();
            else capabilitiesBitMask.clearEngUnitsBit();
        }
    }

    
    public void factorySetCapableExtPower(boolean enable){
        if (factoryIsCapableExtPower()){
            if (enable) capabilitiesBitMask.setExtPowerBit();
            else capabilitiesBitMask.clearExtPowerBit();
        }
    }
    
    public void factorySetCapableFrontEndComms(boolean enable){
        if (factoryIsCapableFrontEndComms()){
            if (enable) capabilitiesBitMask.setFrontEndCommsBit();
            else capabilitiesBitMask.clearFrontEndCommsBit();
        }
    }
    
    public void factorySetCapableHFsampling(boolean enable){
        if (factoryIsCapableHFsampling()){
            if (enable) capabilitiesBitMask.setHFsamplingBit();
            else capabilitiesBitMask.clearHFsamplingBit();
        }
    }
    
    public void factorySetCapableHysteresis(boolean enable){
        if (factoryIsCapableHysteresis()){
            if (enable) capabilitiesBitMask.setHysteresisBit();
            else capabilitiesBitMask.clearHysteresisBit();
        }
    }
    
    public void factorySetCapableModemCtr(boolean enable){
        if (factoryIsCapableModemCtr()){
            if (enable) capabilitiesBitMask.setModemCtrBit();
            else capabilitiesBitMask.clearModemCtrBit();
        }
    }
    
    public void factorySetCapableProfiling(boolean enable){
        if (factoryIsCapableProfiling()){
            if (enable) capabilitiesBitMask.setProfilingBit();
            else capabilitiesBitMask.clearProfilingBit();
        }
    }    

    
    public void factorySetCapableRealtime(boolean enable){
        if (factoryIsCapableRealtime()){
            if (enable) capabilitiesBitMask.setRealtimeBit();
            else capabilitiesBitMask.clearRealtimeBit();
        }
    }
    
    public void factorySetCapableThresholding(boolean enable){
        if (factoryIsCapableThresholding()){
            if (enable) capabilitiesBitMask.setThresholdingBit();
            else capabilitiesBitMask.clearThresholdingBit();
        }
    }

    public void factorySetCapableWaves(boolean enable){
        if (factoryIsCapableWaves()){
            if (enable) capabilitiesBitMask.setWavesBit();
            else capabilitiesBitMask.clearWavesBit();
        }
    }
    
    public void factorySetCapablePuck(boolean enable){
        if (factoryIsCapablePuck()){
            if (enable) capabilitiesBitMask.setPuckBit();
            else capabilitiesBitMask.clearPuckBit();
        }
    }
        
    public void factorySetCapableMultiDropRS485(boolean enable){
        if (factoryIsCapableMultiDropRS485()){
            if (enable) capabilitiesBitMask.setMulti485Bit();
            else capabilitiesBitMask.clearMulti485Bit();
        }
    }
    
    /**
     * Unlike the other setters, this one changes the bit without checking any capability first.
     */
    public void factorySetCapableExtendedDataRange(boolean enable){
            if (enable) capabilitiesBitMask.setExtendedDataRangeBit();
            else capabilitiesBitMask.clearExtendedDataRangeBit();
    }
       
   /**
    * Use this method to create a channel keystring that will be created once
    * the instrument is set to configure mode.
    * @param index  Identifies the position for this channel in the the basic configuration table
    * @param keyString    The key word identifying the channel type
    */
   public void factorySetChannel(Integer index, String keyString){
	   
	   this.channels[index] = keyString;
	   // Only the first character of keyString is stored, at byte 5 + 2*index, so index 3 lands at
	   // byte 11. channels and the table must already be allocated.
	   this.basic_configuration_table[5 + (2 * index)] = keyString.charAt(0); //one byte keystring
   }

   public void factoryOpenFrontEndCommsChannel() throws InstrCommIOException{
       commandhandler.command_I3("00000");
   }

}
