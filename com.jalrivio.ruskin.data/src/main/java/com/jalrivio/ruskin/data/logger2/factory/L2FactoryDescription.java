/*
 * Holds a logger's factory description as values in one HashMap, keyed by the string form of each
 * L2FDKey constant. Values come in through two paths: the enum-typed store, which does no
 * checking, and the string-typed store and map constructor, which reject any key outside the
 * enum's set. Reads return null when a key is absent. The typed setters and getters are thin pairs
 * over store and read that box and cast values, so a getter receives whatever object the map holds
 * under its key. isComplete reports whether every enum key has an entry, and toMap and getMap hand
 * out the live map itself.
 */
package com.jalrivio.ruskin.data.logger2.factory;

import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.instruments.InvalidKeyException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/* L2 Factory Description stores values in an internal HashMap which can be
 * accessed directly using the L2FDKey enum. The enum also makes it easier
 * to find required fields. There are also some convenience methods for
 * getting common information.
 */

public class L2FactoryDescription {

	/**
	 * Backing store shared by every accessor; keys are L2FDKey strings and values may be null.
	 */
	protected HashMap<String, Object> map = new HashMap<String, Object>();

	/**
	 * Valid key strings, filled once at class load from every L2FDKey constant; the same set is
	 * the whitelist for store(String, Object) and the checklist for isComplete.
	 */
	static Set<String> requiredkeys = new HashSet<String>();

	static {
		for ( L2FDKey key : L2FDKey.values() ) {
			requiredkeys.add( key.toString() );
		}
	}

	public L2FactoryDescription() {

	}

	/**
	 * Each entry goes through the checked store, so one key outside requiredkeys ends construction
	 * with InvalidDescriptionException. Entries are visited in HashMap order, and absent keys are
	 * accepted, leaving isComplete to report them.
	 */
	public L2FactoryDescription( HashMap<String, Object> map )
			throws InvalidDescriptionException {
		for ( String s : map.keySet() ) {
			try {
				store( s, map.get( s ) );
			} catch ( InvalidKeyException e ) {
				throw new InvalidDescriptionException();
			}
		}
	}

	/**
	 * No check is needed here, because every enum constant's string is already in requiredkeys.
	 */
	public void store( L2FDKey key, Object o ) {
		map.put( key.toString(), o );
	}

	/**
	 * Rejects any key not named by an L2FDKey constant; accepted values are not type-checked, so a
	 * typed getter may later fail its cast.
	 */
	public void store( String s, Object o ) throws InvalidKeyException {
		if ( requiredkeys.contains( s ) ) {
			map.put( s, o );
		} else
			throw new InvalidKeyException();
	}

	/**
	 * Returns null both for an absent key and for a key stored with a null value.
	 */
	public Object read( String s ) {
		if ( map.containsKey( s ) )
			return map.get( s );
		else
			return null;
	}

	public Object read( L2FDKey key ) {
		return map.get( key.toString() );
	}

	/**
	 * Returns false at the first required key with no entry; a key stored with a null value still
	 * counts as present.
	 */
	public Boolean isComplete() {
		for ( String s : requiredkeys )
			if ( !map.containsKey( s ) )
				return false;
		return true;
	}

	/**
	 * Returns the internal map rather than a copy, so puts made through it skip the key check in
	 * store(String, Object).
	 */
	public Map toMap() {
		return map;
	}

	/**
	 * Builds one "key = value" line per entry in HashMap order; array values such as channel types
	 * print with Object.toString, not their elements.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		for ( String s : map.keySet() ) {
			buffer.append( s + " = " + map.get( s ) + "\n" );
		}
		return buffer.toString();
	}

	/**
	 * Returns the same live map as toMap, keeping its generic type.
	 */
	public HashMap<String, Object> getMap() {
		return map;
	}

	public void setRuskinVersion( String ver ) {
		store( L2FDKey.RUSKINVERSION, ver );
	}
	
	public String getRuskinVersion(){
		return (String) read( L2FDKey.RUSKINVERSION );
	}

	public void setModel( String model ) {
		store( L2FDKey.MODEL, model );
	}

	public String getModel() {
		return (String) read( L2FDKey.MODEL );
	}

	public void setSerialID( String serial ) {
		store( L2FDKey.SERIALID, serial );
	}

	public String getSerialID() {
		return (String) read( L2FDKey.SERIALID );
	}

	public void setFirmwareVersion( String fw ) {
		store( L2FDKey.FIRMWARE, fw );
	}

	public String getFirmwareVersion() {
		return (String) read( L2FDKey.FIRMWARE );
	}

	public void setSerialConnectionSpeed( Integer baud ) {
		store( L2FDKey.SERIALCONNECTIONSPEED, baud );
	}

	public Integer getSerialConnectionSpeed() {
		return (Integer) read( L2FDKey.SERIALCONNECTIONSPEED );
	}

	public void setMemoryCapacity( Integer cap ) {
		store( L2FDKey.MEMORYCAPACITY, cap );
	}

	public Integer getMemoryCapacity() {
		return (Integer) read( L2FDKey.MEMORYCAPACITY );
	}

	public void setMemoryType( String mem ) {
		store( L2FDKey.MEMORYTYPE, mem );
	}

	public String getMemoryType() {
		return (String) read( L2FDKey.MEMORYTYPE );
	}

	public void setCapableAveraging( Boolean averaging ) {
		store( L2FDKey.CAPABLE_AVERAGING, averaging );
	}

	public Boolean isCapableAveraging() {
		return (Boolean) read( L2FDKey.CAPABLE_AVERAGING );
	}

	/**
	 * ALLOW_ keys are stored apart from CAPABLE_ keys, and nothing here stops allowing a mode that
	 * is not marked capable; the same holds for every allow method below.
	 */
	public void allowAveraging( Boolean averaging ) {
		store( L2FDKey.ALLOW_AVERAGING, averaging );
	}

	public Boolean isAveragingAllowed() {
		return (Boolean) read( L2FDKey.ALLOW_AVERAGING );
	}

	public void setCapableBursting( Boolean bursting ) {
		store( L2FDKey.CAPABLE_BURSTING, bursting );
	}

	public Boolean isCapableBursting() {
		return (Boolean) read( L2FDKey.CAPABLE_BURSTING );
	}

	public void allowBursting( Boolean bursting ) {
		store( L2FDKey.ALLOW_BURSTING, bursting );
	}

	public Boolean isBurstingAllowed() {
		return (Boolean) read( L2FDKey.ALLOW_BURSTING );
	}

	public void setCapableTide( Boolean tide ) {
		store( L2FDKey.CAPABLE_TIDE, tide );
	}

	public Boolean isCapableTide() {
		return (Boolean) read( L2FDKey.CAPABLE_TIDE );
	}

	public void allowTide( Boolean tide ) {
		store( L2FDKey.ALLOW_TIDE, tide );
	}

	public Boolean isTideAllowed() {
		return (Boolean) read( L2FDKey.ALLOW_TIDE );
	}

	public void setCapableWave( Boolean wave ) {
		store( L2FDKey.CAPABLE_WAVE, wave );
	}

	public Boolean isCapableWave() {
		return (Boolean) read( L2FDKey.CAPABLE_WAVE );
	}

	public void allowWave( Boolean wave ) {
		store( L2FDKey.ALLOW_WAVE, wave );
	}

	public Boolean isWaveAllowed() {
		return (Boolean) read( L2FDKey.ALLOW_WAVE );
	}

	public void setCapableFastContinuous( Boolean fc ) {
		store( L2FDKey.CAPABLE_FASTCONTINUOUS, fc );
	}

	public Boolean isCapableFastContinuous() {
		return (Boolean) read( L2FDKey.CAPABLE_FASTCONTINUOUS );
	}

	public void allowFastContinuous( Boolean fc ) {
		store( L2FDKey.ALLOW_FASTCONTINUOUS, fc );
	}

	public Boolean isFastContinuousAllowed() {
		return (Boolean) read( L2FDKey.ALLOW_FASTCONTINUOUS );
	}
	
	public void setCapableFastAverage( Boolean fa ) {
		store( L2FDKey.CAPABLE_FASTAVERAGE, fa );
	}

	public Boolean isCapableFastAverage() {
		return (Boolean) read( L2FDKey.CAPABLE_FASTAVERAGE );
	}

	public void allowFastAverage( Boolean fa ) {
		store( L2FDKey.ALLOW_FASTAVERAGE, fa );
	}

	public Boolean isFastAverageAllowed() {
		return (Boolean) read( L2FDKey.ALLOW_FASTAVERAGE );
	}
	
	public void setCapableFastBurst( Boolean fb ) {
		store( L2FDKey.CAPABLE_FASTBURST, fb );
	}

	public Boolean isCapableFastBurst() {
		return (Boolean) read( L2FDKey.CAPABLE_FASTBURST );
	}

	public void allowFastBurst( Boolean fb ) {
		store( L2FDKey.ALLOW_FASTBURST, fb );
	}

	public Boolean isFastBurstAllowed() {
		return (Boolean) read( L2FDKey.ALLOW_FASTBURST );
	}
	
	public void setCapableFastTide( Boolean ft ) {
		store( L2FDKey.CAPABLE_FASTTIDE, ft );
	}

	public Boolean isCapableFastTide() {
		return (Boolean) read( L2FDKey.CAPABLE_FASTTIDE );
	}

	public void allowFastTide( Boolean ft ) {
		store( L2FDKey.ALLOW_FASTTIDE, ft );
	}

	public Boolean isFastTideAllowed() {
		return (Boolean) read( L2FDKey.ALLOW_FASTTIDE );
	}
	
	public void setCapableFastWave( Boolean fw ) {
		store( L2FDKey.CAPABLE_FASTWAVE, fw );
	}

	public Boolean isCapableFastWave() {
		return (Boolean) read( L2FDKey.CAPABLE_FASTWAVE );
	}

	public void allowFastWave( Boolean fw ) {
		store( L2FDKey.ALLOW_FASTWAVE, fw );
	}

	public Boolean isFastWaveAllowed() {
		return (Boolean) read( L2FDKey.ALLOW_FASTWAVE );
	}

	public void setCapableUSBStreaming( Boolean capable ) {
		store( L2FDKey.CAPABLE_STREAM_USB, capable );
	}

	public Boolean isCapableUSBStreaming() {
		return (Boolean) read( L2FDKey.CAPABLE_STREAM_USB );
	}

	public void allowUSBStreaming( Boolean allowed ) {
		store( L2FDKey.ALLOW_STREAM_USB, allowed );
	}

	public Boolean isUSBStreamingAllowed() {
		return (Boolean) read( L2FDKey.ALLOW_STREAM_USB );
	}

	/**
	 * ENABLE_STREAM_USB is a third key, independent of the CAPABLE_ and ALLOW_ ones; this returns
	 * null until enableUSBStreaming has been called.
	 */
	public Boolean isUSBStreamingEnabled() {
		return (Boolean) read( L2FDKey.ENABLE_STREAM_USB );
	}
	
	public void enableUSBStreaming( Boolean enabled ) {
		store( L2FDKey.ENABLE_STREAM_USB, enabled );
	}
	
	public void setCapableSerialStreaming( Boolean capable ) {
		store( L2FDKey.CAPABLE_STREAM_SERIAL, capable );
	}

	public Boolean isCapableSerialStreaming() {
		return (Boolean) read( L2FDKey.CAPABLE_STREAM_SERIAL );
	}

	public void allowSerialStreaming( Boolean allowed ) {
		store( L2FDKey.ALLOW_STREAM_SERIAL, allowed );
	}

	public Boolean isSerialStreamingAllowed() {
		return (Boolean) read( L2FDKey.ALLOW_STREAM_SERIAL );
	}

	public Boolean isSerialStreamingEnabled() {
		return (Boolean) read( L2FDKey.ENABLE_STREAM_SERIAL );
	}
	
	public void enableSerialStreaming( Boolean enabled ) {
		store( L2FDKey.ENABLE_STREAM_SERIAL, enabled );
	}

	public void setSystemLatency( Integer latency ) {
		store( L2FDKey.SYSTEMLATENCY, latency );
	}

	public Integer getSystemLatency() {
		return (Integer) read( L2FDKey.SYSTEMLATENCY );
	}

	/**
	 * The conversion delay is kept under the SYSTEMREADTIME key, so any reader of that key sees
	 * this value.
	 */
	public void setSystemConversionDelay( Integer time ) {
		store( L2FDKey.SYSTEMREADTIME, time );
	}

	public Integer getSystemConversionDelay() {
		return (Integer) read( L2FDKey.SYSTEMREADTIME );
	}

	public void setChannelTypes( String[] sa ) {
		store( L2FDKey.CHANNELTYPE, sa );
	}

	/**
	 * Reads the value as Object[] so that arrays loaded through the map constructor also work,
	 * then casts each element into a new String[]. For example, stored {"a", "b"} gives back a
	 * fresh String[2] that callers can change without touching the map. The key must already be
	 * stored, because a null read makes oa.length throw NullPointerException.
	 */
	public String[] getChannelTypes() {
		Object[] oa = (Object[]) read( L2FDKey.CHANNELTYPE );
		String[] sa = new String[oa.length];
		for ( int i = 0; i < sa.length; i++ )
			sa[i] = (String) oa[i];
		return sa;
	}

	public void setChannelAddresses( Integer[] ia ) {
		store( L2FDKey.CHANNELADDRESS, ia );
	}

	/**
	 * Uses the same copy-and-cast approach as getChannelTypes, producing a new Integer[]; any
	 * element that is not an Integer throws ClassCastException.
	 */
	public Integer[] getChannelAddresses() {
		Object[] oa = (Object[]) read( L2FDKey.CHANNELADDRESS );
		Integer[] ia = new Integer[oa.length];
		for ( int i = 0; i < ia.length; i++ )
			ia[i] = (Integer) oa[i];
		return ia;
	}

	public void setChannelLatencies( Integer[] ia ) {
		store( L2FDKey.CHANNELLATENCY, ia );
	}

	public Integer[] getChannelLatencies() {
		Object[] oa = (Object[]) read( L2FDKey.CHANNELLATENCY );
		Integer[] ia = new Integer[oa.length];
		for ( int i = 0; i < ia.length; i++ )
			ia[i] = (Integer) oa[i];
		return ia;
	}

	public void setChannelReadTimes( Integer[] ia ) {
		store( L2FDKey.CHANNELREADTIME, ia );
	}

	public Integer[] getChannelReadTimes() {
		Object[] oa = (Object[]) read( L2FDKey.CHANNELREADTIME );
		Integer[] ia = new Integer[oa.length];
		for ( int i = 0; i < ia.length; i++ )
			ia[i] = (Integer) oa[i];
		return ia;
	}

	/**
	 * Takes a primitive boolean that is autoboxed on store, while hasFEBaud returns the boxed
	 * Boolean, which is null until this method is called.
	 */
	public void setHasFEBaud( boolean hasbaud ) {
		store( L2FDKey.HASFEBAUD, hasbaud );
	}
	
	public Boolean hasFEBaud(){
		return (Boolean) read( L2FDKey.HASFEBAUD );
	}

	public void setFEBaud( Integer febaud ) {
		store( L2FDKey.FEBAUD, febaud );
	}

	public Integer getFEBaud() {
		return (Integer) read( L2FDKey.FEBAUD );
	}

	/**
	 * Stores the L2Power.Capacity object as it is; getPowerCapacity casts it back.
	 */
	public void setPowerCapacity( L2Power.Capacity cap ) {
		store( L2FDKey.POWERCAPACITY, cap );
	}

	public L2Power.Capacity getPowerCapacity() {
		return (L2Power.Capacity) read( L2FDKey.POWERCAPACITY );
	}

}
