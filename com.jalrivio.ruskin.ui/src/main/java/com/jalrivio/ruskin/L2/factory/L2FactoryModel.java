package com.jalrivio.ruskin.L2.factory;

import com.jalrivio.ruskin.L2.L2Proxy;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.database.SFDescription;
import com.jalrivio.ruskin.data.database.SalesForceException;
import com.jalrivio.ruskin.data.logger2.IDescription;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.database.L2SalesforceManager;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryDescription;
import com.jalrivio.ruskin.data.logger2.factory.L2ParosFactoryDescription;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.instruments.InvalidDescriptionException;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class L2FactoryModel {

	private Logger debugLogger = Log4JLogger.getClientLogger();

	protected L2FactoryDescription hwDescription;
	protected L2FactoryDescription description;
	
	protected L2ParosFactoryDescription parosDescription;
	protected L2ParosFactoryDescription hwParosDescription;
	
	protected L2Proxy proxy = null;
	
	//promises a new Server Client Channel to be created
	private Boolean requireNewServerClientChannel = false;
	
	//Salesforce
	public volatile Boolean isObtainingSFInfo = true; 
	public volatile L2SalesforceManager sfManager;
	public volatile SFDescription sfDescription;

	private Boolean editPotSetting = false;

	/**
	 * Constructor
	 * 
	 */
	public L2FactoryModel(L2Proxy proxy){
		
		// Failures are only logged. Any field not yet assigned when the exception is thrown stays
		// null, e.g. description and both paros descriptions if reading the hardware description
		// fails.
		try{
			this.proxy = proxy;
			this.hwDescription	= getHardwareDescription();

			// Edits go to this copy, never to hwDescription, so isDirty can compare the two;
			// sharing one object would make isDirty always return false.
			this.description = new L2FactoryDescription(this.hwDescription.getMap()); //creates a copy
			
			// description must be assigned before the thread starts, because the thread reads its
			// serial ID. When the proxy is simulated, no thread runs, so isObtainingSFInfo stays
			// true and sfManager and sfDescription stay null.
			if (!proxy.isSimulated()){
				(new SFInitialisationThread()).start();
			}
			initParosFactoryDescription();
		}catch(InvalidDescriptionException e){
			debugLogger.error(e.getMessage());
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
	}
	
	/**
	 * Get the hardware description, but passes on possible fatal exceptions
	 * 
	 * @return hardware description
	 * @throws RBRFatalException
	 * @throws RBRErrorException
	 * @throws RBRWarningException
	 */
	private L2FactoryDescription getHardwareDescription() throws RBRFatalException, RBRErrorException, RBRWarningException{
		
		//throws Instrument Exceptions
		return proxy.getL2FactoryDescription();
		
	}
	
	/**
	 * 
	 * @return description to be written to logger
	 */
	public L2FactoryDescription getDescription(){
		return this.description;
	}
	
	/**
	 * 
	 * @return hardware description read from the instrument
	 */
	public L2FactoryDescription getHWDescription(){
		return this.hwDescription;
	}
	
	/**
	 * Does the description differ from the hardware description?
	 * 
	 * @return true if any field differs
	 */
	public Boolean isDirty(){
		//check if there is another description object is the same to this one.
		for (Object o : description.toMap().keySet()) { //iterate through "this" map
			if((description.toMap().get(o)==null && hwDescription.toMap().get(o)!=null)
					|| (description.toMap().get(o)!=null && hwDescription.toMap().get(o)==null)
					){
				return true;
			}
			if(description.toMap().get(o)==null && hwDescription.toMap().get(o)==null){
				continue;
			}
			// Arrays such as Integer[] and String[] use identity equals, so they are compared
			// element by element. Primitive arrays do not match Object[] and fall through to
			// equals.
			if(description.toMap().get(o) instanceof Object[]){
				if(!Arrays.equals((Object[]) description.toMap().get(o), (Object[]) hwDescription.toMap().get(o))){
					return true;
				}					
			}else{
				if(!(description.toMap().get(o).equals(hwDescription.toMap().get(o)))){
					return true;
				}					
			}
		}
		return false;
	}
	
	/**
	 * revert the settings to those from the instrument
	 */
	public void revertSettings() {
		try{
			//just recreate from hardwareDescription
			this.description = new L2FactoryDescription(this.hwDescription.getMap());
			// If this copy throws, description has already been reverted while parosDescription
			// has not.
			if(this.hwParosDescription != null){
				this.parosDescription = new L2ParosFactoryDescription(this.hwParosDescription.getMap());
			}
		}catch (InvalidDescriptionException e) {
			debugLogger.error(e.getMessage());
		}
	}

	/**
	 * Get the types of the channels that are part of the system
	 * 
	 * @return array of channel keys for the corresponding channels on the system
	 */
	public String[] getChannelTypes(){
		return description.getChannelTypes();
	}
	
	/**
	 * Set the channel types
	 * 
	 * @param String[] array of channel keys
	 */
	public void setChannelTypes(String[] String){
		this.description.setChannelTypes(String);
	}
		
	/**
	 * Get the system latency delay
	 * 
	 * @return system latency
	 */
	public Integer getSystemLatency(){
		return this.description.getSystemLatency();
	}
	
	/**
	 * Get the channel address
	 * 
	 * @return address
	 */
	public Integer[] getChannelAddresses(){
		return this.description.getChannelAddresses();
	}
	
	/**
	 * Set the channel addresses
	 * 
	 * @param Integer array of channel addresses
	 */
	public void setChannelAddresses(Integer[] Integer){
		this.description.setChannelAddresses(Integer);
	}
	
	/**
	 * Get the channel latencies delay
	 * 
	 * @return channel latencies
	 */
	public Integer[] getChannelLatencies(){
		return this.description.getChannelLatencies();
	}
	
	/**
	 * Set the channel latencies
	 * 
	 * @param Integer array of channel latencies
	 */
	public void setChannelLatencies(Integer[] Integer){
		this.description.setChannelLatencies(Integer);
	}
	
	/**
	 * Set the channel latency by index
	 * 
	 * @param Integer
	 * @param Integer 
	 */
	public void setChannelLatency(Integer channelIndex, Integer latency){
		// The array is written back so the change is kept whether or not the getter hands out a
		// copy. channelIndex must be from 0 to length-1.
		Integer[] latencies = this.description.getChannelLatencies();
		latencies[channelIndex] = latency;
		this.description.setChannelLatencies(latencies);
	}
	
	/**
	 * Get the channel reading times
	 * 
	 * @return Integer array
	 */
	public Integer[] getChannelReadTimes(){
		return this.description.getChannelReadTimes();
		
	}
	
	/**
	 * Set the channel read time by index
	 * 
	 * @param Integer
	 * @param Integer 
	 */
	public void setChannelReadTime(Integer channelIndex, Integer readTime){
		Integer[] readtimes = this.description.getChannelReadTimes();
		readtimes[channelIndex] = readTime;
		this.description.setChannelReadTimes(readtimes);
	}
	
	/**
	 * Set the channel read times
	 * 
	 * @param Integer []
	 */
	public void setChannelReadTimes(Integer[] Integer){
		this.description.setChannelReadTimes(Integer);
	}
	
		
	/**
	 * Set the system latency
	 * 
	 * @param Integer
	 */
	public void setSystemLatency(Integer Integer){
		this.description.setSystemLatency(Integer);
	}
	
	/**
	 * Get the system reading time
	 * 
	 * @return system reading time
	 */
	public Integer getSytemReadTime(){
		// Read time is held in the description as the system conversion delay, and
		// setSystemReadTime writes the same field.
		return this.description.getSystemConversionDelay();
	}
	
	/**
	 * Set the system reading time
	 * 
	 * @param system reading time
	 */
	public void setSystemReadTime(Integer Integer){
		this.description.setSystemConversionDelay(Integer);
	}
	
	/**
	 * Get the current serial connection speed
	 * 
	 * @return Integer
	 */
	public Integer getSerialConnectionSpeed(){
		return this.description.getSerialConnectionSpeed();
	}
	
	/**
	 * Set the serial connection speed
	 * 
	 * @param Integer
	 */
	public void setSerialConnectionSpeed(Integer Integer){
		this.description.setSerialConnectionSpeed(Integer);
	}
	
	/**
	 * 
	 * @return L2Description.usbStreaming
	 */
	public Boolean isCapableUSBStreaming(){
		return this.description.isCapableUSBStreaming();
	}
	/**
	 * 
	 * @return L2Description.serialStreaming
	 */
	public Boolean isCapableSerialStreaming(){
		return this.description.isCapableSerialStreaming();
	}
	
	/**
	 * 
	 * @return L2Description.averaging
	 */
	public Boolean isCapableAveraging() { 	return description.isCapableAveraging(); 	}

	/**
	 * 
	 * @return L2Description.bursting
	 */
	public Boolean isCapableBursting() { 	return description.isCapableBursting(); 	}
	
	/**
	 * 
	 * @return L2Description.usbStreaming
	 */
	public Boolean isUSBStreamingAllowed(){
		return this.description.isUSBStreamingAllowed();
	}
	
	/**
	 * Sets the allowed status of the USBStreaming
	 * 
	 * @param boolean
	 */
	public void allowUSBStreaming(Boolean Boolean){
		this.description.allowUSBStreaming(Boolean);
	}
	
	/**
	 *
	 * @return L2Description.usbStreaming
	 */
	public Boolean isUSBStreamingEnabled(){
		return this.description.isUSBStreamingEnabled();
	}
	
	/**
	 * Sets the enabled/disabled status of the USBStreaming
	 * 
	 */
	public void enableUSBStreaming(Boolean Boolean){
		this.description.enableUSBStreaming(Boolean);
	}
	
	/**
	 * 
	 * @return L2Description.serialStreaming
	 */
	public Boolean isSerialStreamingAllowed(){
		return this.description.isSerialStreamingAllowed();
	}
	
	/**
	 * Sets the allowed status of the SerialStreaming
	 * 
	 * @param boolean
	 */
	public void allowSerialStreaming(Boolean Boolean){
		this.description.allowSerialStreaming(Boolean);
	}
	
	/**
	 *	gets whether Serial Streaming is enabled or not
	 *
	 * @return boolean
	 */
	public Boolean isSerialStreamingEnabled(){
		return this.description.isSerialStreamingEnabled();
	}
	
	/**
	 * Sets the enabled/disabled status of the SerialStreaming
	 * 
	 */
	public void enableSerialStreaming(Boolean Boolean){
		this.description.enableSerialStreaming(Boolean);
	}
	
	/**
	 * 
	 * @return L2Description.averaging
	 */
	public Boolean isAveragingAllowed() { return description.isAveragingAllowed(); }

	/**
	 * Sets the allowed status of the Averaging
	 * 
	 * @param boolean
	 */
	public void allowAveraging(Boolean Boolean){
		this.description.allowAveraging(Boolean);
	}
	/**
	 * 
	 * @return L2Description.bursting
	 */
	public Boolean isBurstingAllowed() { return description.isBurstingAllowed(); }

	/**
	 * Sets the allowed status of the Bursting
	 * 
	 * @param boolean
	 */
	public void allowBursting(Boolean Boolean){
		this.description.allowBursting(Boolean);
	}

	/**
	 * 
	 * @return whether the instrument is capable of tide
	 */
	public Boolean isCapableTide() { 	return description.isCapableTide(); 	}
	
	/**
	 * 
	 * @return whether tide is allowed
	 */
	public Boolean isTideAllowed() { return description.isTideAllowed(); 	}
	
	/**
	 * Sets the allowed status of the Tide
	 * 
	 * @param boolean
	 */
	public void allowTide(Boolean Boolean){
		this.description.allowTide(Boolean);
	}
	
	/**
	 * 
	 * @return whether the instrument is capable of wave
	 */
	public Boolean isCapableWave() { 	return description.isCapableWave(); 	}
	
	/**
	 * 
	 * @return whether wave is allowed
	 */
	public Boolean isWaveAllowed() { return description.isWaveAllowed(); 	}
	
	/**
	 * Sets the allowed status of the Wave
	 * 
	 * @param boolean
	 */
	public void allowWave(Boolean Boolean){
		this.description.allowWave(Boolean);
	}
	
	/**
	 * The fast-sampling methods map to the fast-continuous fields of the description.
	 */
	public Boolean isCapableFastSampling() { 	return description.isCapableFastContinuous(); 	}
	
	public Boolean isFastSamplingAllowed() { 	return description.isFastContinuousAllowed(); 	}
	
	public void allowFastSampling(Boolean Boolean){
		this.description.allowFastContinuous(Boolean);
	}
	
	public Boolean isCapableFastBursting() { 	return description.isCapableFastBurst(); 	}
	
	public Boolean isFastBurstingAllowed() { return description.isFastBurstAllowed(); 	}
	
	public void allowFastBursting(Boolean Boolean){
		this.description.allowFastBurst(Boolean);
	}
	
	public Boolean isCapableFastAveraging() { 	return description.isCapableFastAverage(); 	}
	
	public Boolean isFastAveragingAllowed() {	return description.isFastAverageAllowed(); 	}
	
	public void allowFastAveraging(Boolean Boolean){
		this.description.allowFastAverage(Boolean);
	}
	
	public Boolean isCapableFastTide() { return description.isCapableFastTide(); 	}
	
	public Boolean isFastTideAllowed() {	return description.isFastTideAllowed(); 	}
	
	public void allowFastTide(Boolean Boolean){
		this.description.allowFastTide(Boolean);
	}
	
	public Boolean isCapableFastWave() {	return description.isCapableFastWave(); 	}
	
	public Boolean isFastWaveAllowed() { return description.isFastWaveAllowed(); 	}

	public void allowFastWave(Boolean Boolean){
		this.description.allowFastWave(Boolean);
	}
	
	/**
	 * Get the model
	 * 
	 * @return String model
	 */
	public String getModel(){
		return this.description.getModel();
	}
	
	/**
	 * Set the model
	 * 
	 * @param String model
	 */
	public void setModel(String String){
		this.description.setModel(String);
	}
	
	/**
	 * Get the serial id
	 * 
	 * @return String serial id
	 */
	public String getSerialID(){
		return this.description.getSerialID();
	}
	
	/**
	 * Set the Serial id
	 * 
	 * @param String serial id
	 */
	public void setSerialID(String String){
		this.description.setSerialID(String);
	}
	
	/**
	 * Writes the current description to the logger.
	 * 
	 * @return true if successful
	 * @throws RBRInstrumentException 
	 */
	public Boolean writeDescriptionToLogger() throws RBRInstrumentException{

		try{
			
			// After a successful write, hwDescription is re-read so isDirty compares against what
			// the instrument now holds. The boolean returned reflects only this main write. The
			// paros write's outcome shows only in the re-read hwParosDescription.
			if(proxy.writeFactoryDescriptionToLogger(this.description)){
				
				//set the new hwDescription
				this.hwDescription	= getHardwareDescription(); 
				
				//indicate to the controller that the Server Client Channel needs to be re-established 
				this.requireNewServerClientChannel = true;
				
				// hasParos checks the edited channel types, which are the ones just written, not
				// the ones read before the write.
				if(hasParos()){
					
					if(proxy.setParosFEConfiguration(this.parosDescription)){
						this.hwParosDescription = this.getHardwareParosFactoryDescription();
						return true;
					}else{
						
						this.hwParosDescription = this.getHardwareParosFactoryDescription();
					}
				}
				
				return true;
				
			}else{
				// A failed write may still have changed part of the instrument, so the hardware
				// copy is refreshed. The edited description is kept.
				this.hwDescription	= getHardwareDescription(); 
			}
			
		} catch(RBRInstrumentException e){
			//device lost writing to logger
			this.hwDescription	= getHardwareDescription(); 
			// Reached only if the re-read above succeeded. If that re-read throws, its exception
			// propagates instead of e.
			throw e;
		}
		
		return false;
	}
	
	/**
	 * Passing on to Proxy that client has decided to lose instrument.
	 * 
	 * @throws RBRFatalException
	 * @throws RBRErrorException
	 * @throws RBRWarningException
	 */
	public void instrumentLost() throws RBRFatalException, RBRErrorException, RBRWarningException  {

		 proxy.instrumentLost();

	}
			
	/**
	 * Was writeDescriptionToLogger() called successfully, requiring
	 * a new ServerClientChannel to be created
	 * 
	 * @return boolean
	 */
	public Boolean requiresNewServerClientChannel(){
		// Set only by a successful writeDescriptionToLogger and never cleared in this class.
		return this.requireNewServerClientChannel;
	}
	
	/**
	 * Get the memory type identifier
	 * 
	 * @return memory type
	 */
	public String getMemoryType(){
		return this.description.getMemoryType();
	}
	

	/**
	 * Get the paros fe settings
	 */
	public void initParosFactoryDescription(){
		// Exceptions are logged and the paros fields keep their previous values, which are null
		// when this is called from the constructor.
		try {
			this.hwParosDescription = this.proxy.getL2ParosFactoryDescription();
			// A null from the proxy is replaced by an empty description, so the copy below and
			// isDirty still have an object to work on.
			if(this.hwParosDescription == null){
				this.hwParosDescription = new L2ParosFactoryDescription();
			}
			this.parosDescription = new L2ParosFactoryDescription(this.hwParosDescription.getMap());
		} catch (InvalidDescriptionException e) {
			debugLogger.error(e.getMessage());
		} catch (RBRInstrumentException e) {
			//no instrument connected
			debugLogger.error(e.getMessage());
		}
	}
	
	/**
	 * Writes the paros description to the instrument and re-reads the settings
	 * 
	 * @return true if successful
	 */
	public Boolean storeParosFEConfiguration()  throws RBRFatalException, RBRWarningException, RBRErrorException {
		// The settings are re-read whatever status is, so parosDescription is replaced by a copy
		// of what the instrument holds. After a failed write, unsaved paros edits are discarded.
		Boolean status = proxy.setParosFEConfiguration(this.parosDescription);
	
		initParosFactoryDescription();//re-read the settings;
		
		return status;
	}
	
	/** 
	 * @return L2ParosFactoryDescription
	 */
	public L2ParosFactoryDescription getParosFactoryDescription() {
		return this.parosDescription;
	}

	/** 
	 * @return L2ParosFactoryDescription
	 */
	public L2ParosFactoryDescription getHWParosFactoryDescription() {
		return this.hwParosDescription;
	}
	
	/**
	 * Get the hardware paros description, but passes on possible fatal exceptions
	 * 
	 * @return hardware paros description
	 * @throws RBRFatalException
	 * @throws RBRErrorException
	 * @throws RBRWarningException
	 */
	private L2ParosFactoryDescription getHardwareParosFactoryDescription() throws RBRFatalException, RBRErrorException, RBRWarningException{
		
		//throws Instrument Exceptions
		return proxy.getL2ParosFactoryDescription();
		
	}

	/**
	 * @return editPotSetting
	 */
	public Boolean isPotSettingEditable() {
		return this.editPotSetting;
	}
	
	/**
	 * @param potSetting - editPotSetting
	 */
	public void setisPotSettingEditable(Boolean potSetting) {
		this.editPotSetting = potSetting;
	}
	
	/**
	 * @return is paros pressure channel installed
	 */
	public Boolean hasParos() {
			
		// Keys must equal the paros pressure key exactly, including case.
		for(String key: this.getChannelTypes()){
			if(key.equals(L2ChannelKeyEnum.PRESSURE_PARO.getKey())){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Is paros description dirty
	 * 
	 * @return true if the paros description differs from the hardware one
	 */
	public Boolean isParosDescriptionDirty() {
		
		if(isDirty(this.parosDescription,this.hwParosDescription)){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Recursively compares all elements of the descriptions for differences
	 * 
	 * @return true if found one different field
	 */
	private Boolean isDirty(IDescription desc, IDescription other){
		//check if there is another description object is the same to this one.
		for (Object o : desc.toMap().keySet()) { //iterate through "this" map
			if((desc.toMap().get(o)==null && other.toMap().get(o)!=null)
					|| (desc.toMap().get(o)!=null && other.toMap().get(o)==null)
					){
				return true;
			}
			if(desc.toMap().get(o)==null && other.toMap().get(o)==null){
				continue;
			}
			if(desc.toMap().get(o) instanceof Object[]){ // is Object[] ... arrays don't have equals methods.
				if(!Arrays.equals((Object[]) desc.toMap().get(o), (Object[]) other.toMap().get(o))){
					return true;
				}					
			}else if(desc.toMap().get(o) instanceof IDescription){
				if(isDirty((IDescription) desc.toMap().get(o), (IDescription) other.toMap().get(o))){
					return true;
				}
			}else{
				if(!(desc.toMap().get(o).equals(other.toMap().get(o)))){
					return true;
				}					
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @return boolean
	 */
	public boolean hasFEBaud() {
		return this.description.hasFEBaud();
	}
	
	/**
	 * 
	 * @return baud
	 */
	public Integer getFEBaud(){
		return this.description.getFEBaud();
	}
	
	/**
	 * 
	 * @param baud
	 */
	public void setFEBaud(int baud){
		this.description.setFEBaud(baud);
	}
	
	/**
	 * Sets the power capacity for L2 logger
	 * 
	 * @param capacity
	 */
	public void setPowerCapacity(L2Power.Capacity capacity){
		this.description.setPowerCapacity(capacity);
	}
	
	/**
	 * Gets the power capacity for L2 logger
	 * 
	 * @return capacity
	 */
	public L2Power.Capacity getPowerCapacity(){
		return this.description.getPowerCapacity();
	}
	
	/**
	 * 
	 * Obtain Salesforce info in separate thread
	 * 
	 *
	 */
	public class SFInitialisationThread extends Thread { 
		@Override
		public void run() {
			isObtainingSFInfo = true;
			try {
				
				sfManager = new L2SalesforceManager();
				
				sfManager.setupFactoryListOptions();

				// Uses the serial ID of the edited description as it stands when this line runs.
				sfDescription = sfManager.getSFDescription(description.getSerialID());
				
			} catch (SalesForceException e) {
				debugLogger.error(e.getMessage());
			} finally {
				// Also reached after a SalesForceException. In that case sfDescription, and possibly
				// sfManager, are left unset.
				isObtainingSFInfo = false;
			}
		}
	}

}
