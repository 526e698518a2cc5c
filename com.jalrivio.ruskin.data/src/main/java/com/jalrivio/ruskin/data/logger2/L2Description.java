/*
 * Holds an instrument description as a string-keyed map whose keys are limited to the names of the
 * L2DKey constants. Values enter through the typed setters, which call store(L2DKey, Object) and
 * need no check, or through the string store and the map constructor, which reject names outside
 * requiredkeys. The typed getters read the same map and cast to the expected type, so a value
 * stored with the wrong type only fails when it is read back. isComplete reports whether every
 * L2DKey name has an entry, and toMap and getMap hand out the backing map itself.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.instruments.InvalidKeyException;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Key/value description of a Logger^2 instrument. Only keys defined in L2DKey are accepted.
 */

public class L2Description {
	
	/**
	 * Backing store shared by every setter and getter; keys are L2DKey names and values may be
	 * null.
	 */
	protected HashMap<String, Object> map = new HashMap<String, Object>();
	/**
	 * Filled once from L2DKey.values() in the static block below, so it holds one entry per enum
	 * constant. It is both the whitelist for store(String, Object) and the checklist for
	 * isComplete.
	 */
	static Set<String> requiredkeys = new HashSet<String>();
	static{
		for (L2DKey k : L2DKey.values()){
			requiredkeys.add(k.toString());
		}
	}

	public L2Description(){
	}

	/**
	 * Copies each entry through the checked store, so one unknown key aborts construction with
	 * InvalidDescriptionException; the InvalidKeyException that caused it is not attached.
	 */
	public L2Description(HashMap<String, Object> map) throws InvalidDescriptionException{
		for (String key : map.keySet()){
			try{
				store(key, map.get(key));
			}catch(InvalidKeyException e){
				throw new InvalidDescriptionException();
			}
		}
	}

	/**
	 * Needs no whitelist check, because key.toString() yields the same string that the static
	 * block added to requiredkeys for that constant.
	 */
	public void store(L2DKey key, Object value){
		map.put(key.toString(),value);
	}
	
	/**
	 * Any name that does not match an L2DKey's toString, for example a misspelled key, raises
	 * InvalidKeyException and leaves the map unchanged.
	 */
	public void store(String key, Object value) throws InvalidKeyException{
		if (requiredkeys.contains(key)){
			map.put(key,value);
		}else{
			throw new InvalidKeyException();
		}
	}
	
	/**
	 * Returns null both for an absent key and for a key stored with a null value;
	 * toMap().containsKey tells the two apart.
	 */
	public Object read(String key){
		if(map.containsKey(key)){
			return map.get(key);
		}else{
			return null;
		}
	}
	
	/**
	 * Gives the same null for an absent key as read(String), but skips the separate containsKey
	 * lookup.
	 */
	public Object read(L2DKey key){
		return map.get(key.toString());
	}
	
	/**
	 * Counts a key as present even when its stored value is null, because it tests containsKey and
	 * not the value. It returns false at the first missing name.
	 */
	public Boolean isComplete(){
		for (String s : requiredkeys){
			if (!map.containsKey(s)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the live backing map, so anything a caller puts into it skips the key check in
	 * store(String, Object) and shows up in every getter.
	 */
	public Map toMap(){
		return map;
	}
	
	@Override
	public String toString(){
		// Builds one "key = value" line per entry in HashMap iteration order, which is
		// unspecified. Array values such as channels or calibrations print in Object's default
		// form, not as their contents.
		StringBuffer buf = new StringBuffer();
		for (String s : map.keySet()){
			buf.append(s+" = "+map.get(s)+"\n");
		}
		return buf.toString();
	}
	
	//getters and setters are stored below. 
	public HashMap<String, Object> getMap(){
		// Returns the same live map as toMap, typed as HashMap.
		return map;
	}

	public void setModel(String model){
		store(L2DKey.MODEL,model);
	}
	public String getModel(){
		return (String)read(L2DKey.MODEL);
	}

	
	public void setSerialID(String serialID){
		store(L2DKey.SERIALNUMBER, serialID);
	}
	public String getSerialID(){
		return (String) read(L2DKey.SERIALNUMBER);
	}
	
	public void setFirmwareVersion(Double version){
		store(L2DKey.FIRMWAREVERION,version);
	}
	public Double getFirmwareVersion(){
		return (Double) read(L2DKey.FIRMWAREVERION);
	}

	public void setIsSimulated(Boolean simulated){
		store(L2DKey.ISSIMULATED,simulated);
	}
	/**
	 * Returns a Boolean that is null when the key was never stored, and unboxing that into a
	 * boolean throws NullPointerException. The same holds for every Boolean getter below.
	 */
	public Boolean isSimulated(){
		return (Boolean) read(L2DKey.ISSIMULATED);
	}
	
	public void setIsDeveloperVersion(Boolean developerVersion){
		store(L2DKey.ISDEVELOPERVERSION,developerVersion);
	}
	public Boolean isDeveloperVersion(){
		return (Boolean) read(L2DKey.ISDEVELOPERVERSION);
	}
	
	public void setChannels(Object[] channels){
		store(L2DKey.CHANNELS,channels);
	}
	public Object[] getChannels(){
		// Any reference array passes this cast, since Object[] is a supertype of every reference
		// array type. Its elements are not checked here.
		return (Object []) read(L2DKey.CHANNELS);
	}

	public void setLatency(Integer latency){
		store(L2DKey.LATENCY,latency);
	}
	public Integer getLatency(){
		return (Integer) read(L2DKey.LATENCY);
	}
	
	public void setReadingTime(Integer readingTime){
		store(L2DKey.READTIME,readingTime);
	}
	public Integer getReadingTime(){
		return (Integer) read(L2DKey.READTIME);
	}
	
	public void setMinimumSamplingPeriod(Integer period){
		store(L2DKey.MINSAMPLINGPERIOD,period);
	}
	public Integer getMinimumSamplingPeriod(){
		return (Integer) read(L2DKey.MINSAMPLINGPERIOD);
	}
	
	public void setLink(String link){
		store(L2DKey.LINK,link);
	}
	public String getLink(){
		return (String) read(L2DKey.LINK);
	}
	
	public void setSerialConnectionSpeed(Integer speed){
		store(L2DKey.SERIALCONNECTIONSPEED,speed);
	}
	public Integer getSerialConnectionSpeed(){
		return (Integer) read(L2DKey.SERIALCONNECTIONSPEED);
	}
	
	public void setPowerSource(L2Power.Source source){
		store(L2DKey.POWERSOURCE,source);
	}
	public L2Power.Source getPowerSource(){
		// Like the other getters, it throws ClassCastException if a value of a different type was
		// stored under this key through store(String, Object) or the live map.
		return (L2Power.Source) read(L2DKey.POWERSOURCE);
	}

	public void setMemoryCapacity(Integer capacity){
		store(L2DKey.MEMORYCAPACITY,capacity);
	}
	public Integer getMemoryCapacity(){
		return (Integer) read(L2DKey.MEMORYCAPACITY);
	}
	
	public Integer getMemoryHeaderLength(){
		return (Integer) read(L2DKey.MEMORYHEADERLENGTH);
	}
	public  void setMemoryHeaderLength(Integer length){
		store(L2DKey.MEMORYHEADERLENGTH,length);		
	}
	
	public void setisPublic(Boolean isPublic){
		store(L2DKey.ISPUBLIC,isPublic);
	}
	public Boolean isPublic(){
		return (Boolean) read(L2DKey.ISPUBLIC);
	}
	
	public void setisConnectedViaNetwork(Boolean connected){
		store(L2DKey.ISCONNECTEDVIANETWORK,connected);
	}
	public Boolean isConnectedViaNetwork(){
		return (Boolean) read(L2DKey.ISCONNECTEDVIANETWORK);
	}
	
	/**
	 * Stores the Date reference itself, so later changes to that Date object are visible through
	 * getLoggingStartTime; the same holds for the end time.
	 */
	public void setLoggingStartTime(Date startTime){
		store(L2DKey.LOGGINGSTARTTIME,startTime);
	}
	public Date getLoggingStartTime() {
		return (Date) read(L2DKey.LOGGINGSTARTTIME);
	}
	
	public void setLoggingEndTime(Date endTime){
		store(L2DKey.LOGGINGENDTIME, endTime);
	}
	public Date getLoggingEndTime(){
		return (Date) read(L2DKey.LOGGINGENDTIME);
	}
	
	public void setLoggingSamplingPeriod(Integer period){
		store(L2DKey.LOGGINGSAMPLINGPERIOD,period);
	}
	public Integer getLoggingSamplingPeriod(){
		return (Integer) read(L2DKey.LOGGINGSAMPLINGPERIOD);
	}
	
	public void setSamplingMode(L2SamplingMode mode){
		store(L2DKey.SAMPLINGMODE,mode);
	}
	public L2SamplingMode getSamplingMode(){
		return (L2SamplingMode) read(L2DKey.SAMPLINGMODE);
	}
	
	public void setIsCalibrated(Boolean calibrated){
		store(L2DKey.ISCALIBRATED,calibrated);
	}
	public Boolean isCalibrated(){
		return (Boolean) read(L2DKey.ISCALIBRATED);
	}

	public void setAreChannelsCalibrated(Boolean [] channelsCalibrated){
		store(L2DKey.ARECHANNELSCALIBRATED,channelsCalibrated);
	}
	public Boolean [] areChannelsCalibrated(){
		// Requires the key to have been stored, since values.length is read with no null check.
		Object[] values = (Object[]) read(L2DKey.ARECHANNELSCALIBRATED);
		Boolean [] channelsCalibrated = new Boolean[values.length];
		// Copies element by element so that a stored plain Object[] holding Booleans comes back as
		// a Boolean[]. Casting the array straight to Boolean[] would throw ClassCastException for
		// an Object[]. For example, Object[]{true, false} becomes Boolean[]{true, false}.
		for (int i =0;i<channelsCalibrated.length;i++){
			channelsCalibrated[i] = (Boolean) values[i];
		}
		return channelsCalibrated;
	}
	
	public void setIsUSBStreamingEnabled(Boolean enabled){
		store(L2DKey.ISSTREAMINGUSBENABLED,enabled);
	}
	public Boolean isUSBStreamingEnabled(){
		return (Boolean) read(L2DKey.ISSTREAMINGUSBENABLED);
	}
	
	public void setHasUSBStreaming(Boolean hasStreaming){
		store(L2DKey.HASUSBSTREAMING,hasStreaming);
	}
	public Boolean hasUSBStreaming(){
		return (Boolean) read(L2DKey.HASUSBSTREAMING);
	}
	
	public void setHasRS232Streaming(Boolean hasStreaming){
		store(L2DKey.HASRS232STREAMING,hasStreaming);
	}
	public Boolean hasRS232Streaming(){
		return (Boolean) read(L2DKey.HASRS232STREAMING);
	}
	
	public void setIsRS232StreamingEnabled(Boolean enabled){
		store(L2DKey.ISSTREAMINGRS232ENABLED,enabled);
	}
	public Boolean isRS232StreamingEnabled(){
		return (Boolean) read(L2DKey.ISSTREAMINGRS232ENABLED);
	}
	
	public void setOutputFormat(L2OutputFormat format){
		store(L2DKey.OUTPUTFORMAT,format);
	}
	public L2OutputFormat getOutputFormat(){
		return (L2OutputFormat) read(L2DKey.OUTPUTFORMAT);
	}
	
	public void setCalibrations(ICalibration[] calibrations){
		store(L2DKey.CALIBRATIONS,calibrations);
	}
	public ICalibration[] getCalibrations(){
		Object[] values = (Object[]) read(L2DKey.CALIBRATIONS);
		// Unlike areChannelsCalibrated, an absent key yields null here before values.length is
		// reached.
		if (values == null) return null;
		ICalibration[] calibrations = new ICalibration[values.length];
		// Does the same element-wise copy as areChannelsCalibrated, turning a stored Object[] of
		// calibrations into an ICalibration[].
		for (int i = 0;i<calibrations.length; i++){
			calibrations[i] = (ICalibration) values[i];
		}
		return calibrations;
	}
	
	public void setNumberOfHistoricalCalibrations(Integer count){
		store(L2DKey.NUMBEROFHISTORICALCALIBRATIONS,count);
	}
	public Integer getNumberOfHistoricalCalibrations(){
		return (Integer) read(L2DKey.NUMBEROFHISTORICALCALIBRATIONS);
	}
	
	public Integer getSVNVersion(){
		return (Integer) read(L2DKey.SVNVERSION);
	}
	public void setSVNVersion(Integer version){
		store(L2DKey.SVNVERSION,version);
	}
	
	public void setInternalPower(Double power){
		store(L2DKey.INTPOWER,power);
	}
	public Double getInternalPower() {
		return (Double) read(L2DKey.INTPOWER);
	}
	
	public void setExternalPower(Double power){
		store(L2DKey.EXTPOWER,power);
	}
	public Double getExternalPower(){
		return (Double) read(L2DKey.EXTPOWER);
	}
	
	public void setPowerCapacity(L2Power.Capacity capacity){
		store(L2DKey.POWERCAPACITY,capacity);
	}
	public L2Power.Capacity getPowerCapacity(){
		return (L2Power.Capacity) read(L2DKey.POWERCAPACITY);
	}
	
	public void setHasAveraging(Boolean hasAveraging){
		store(L2DKey.HASAVERAGING,hasAveraging);
	}
	public Boolean hasAveraging(){
		return (Boolean) read(L2DKey.HASAVERAGING);
	}
	
	public void setHasBursting(Boolean hasBursting){
		store(L2DKey.HASBURSTING,hasBursting);
	}
	public Boolean hasBursting(){
		return (Boolean) read(L2DKey.HASBURSTING);
	}
	
	public void setBurstingCount(Integer count){
		store(L2DKey.BURSTINGCOUNT,count);
	}
	public Integer getBurstingCount(){
		return (Integer) read(L2DKey.BURSTINGCOUNT);
	}
	
	public void setBurstingInterval(Integer interval){
		store(L2DKey.BURSTINGINTERVAL,interval);
	}
	public Integer getBurstingInterval(){
		return (Integer) read(L2DKey.BURSTINGINTERVAL);
	}
	
	public void setHasInstrumentAltitude(Boolean hasAltitude){
		store(L2DKey.HASINSTRUMENTALTITUDE,hasAltitude);
	}
	public Boolean hasInstrumentAltitude(){
		return (Boolean) read(L2DKey.HASINSTRUMENTALTITUDE);
	}
	
	public void setInstrumentAltitude(Double altitude){
		store(L2DKey.INSTRUMENTALTITUDE,altitude);
	}
	public Double getInstrumentAltitude(){
		return (Double) read(L2DKey.INSTRUMENTALTITUDE);
	}
	
	public void setHasTides(Boolean hasTides){
		store(L2DKey.HASTIDES,hasTides);
	}
	public Boolean hasTides(){
		return (Boolean) read(L2DKey.HASTIDES);
	}
	
	public void setHasWaves(Boolean hasWaves){
		store(L2DKey.HASWAVES,hasWaves);
	}
	public Boolean hasWaves(){
		return (Boolean) read(L2DKey.HASWAVES);
	}
	
	public void setHasParosChannel(Boolean hasParos){
		store(L2DKey.HASPAROS,hasParos);
	}
	public Boolean hasParosChannel(){
		return (Boolean) read(L2DKey.HASPAROS);
	}
	
	public void setHasFastConinuous(Boolean hasFastContinuous){
		store(L2DKey.HASFASTCONTINUOUS,hasFastContinuous);
	}
	public Boolean hasFastContinuous(){
		return (Boolean) read(L2DKey.HASFASTCONTINUOUS);
	}
	
	public void setHasFastAverage(Boolean hasFastAverage){
		store(L2DKey.HASFASTAVERAGE,hasFastAverage);
	}
	public Boolean hasFastAverage(){
		return (Boolean) read(L2DKey.HASFASTAVERAGE);
	}
	
	public void setHasFastBurst(Boolean hasFastBurst){
		store(L2DKey.HASFASTBURST,hasFastBurst);
	}
	public Boolean hasFastBurst(){
		return (Boolean) read(L2DKey.HASFASTBURST);
	}
	
	public void setHasFastTide(Boolean hasFastTide){
		store(L2DKey.HASFASTTIDE,hasFastTide);
	}
	public Boolean hasFastTide(){
		return (Boolean) read(L2DKey.HASFASTTIDE);
	}
	
	public void setHasFastWave(Boolean hasFastWave){
		store(L2DKey.HASFASTWAVE,hasFastWave);
	}
	public Boolean hasFastWave(){
		return (Boolean) read(L2DKey.HASFASTWAVE);
	}
	
	public void setStartNow(Boolean startNow){
		store(L2DKey.STARTNOW,startNow);
	}
	/**
	 * Follows the other Boolean getters despite its get prefix, returning null when STARTNOW was
	 * never stored.
	 */
	public Boolean getStartNow() {
		return (Boolean) read(L2DKey.STARTNOW);
	}

}
