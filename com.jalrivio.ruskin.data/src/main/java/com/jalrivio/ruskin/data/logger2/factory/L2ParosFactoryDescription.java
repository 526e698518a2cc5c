/*
 * Holds the Paros factory description as a HashMap keyed by the string form of each L2ParosFDKey
 * constant, following the same rules as L2FactoryDescription. The enum store is unchecked, while
 * the string store and map constructor reject unknown keys, and toMap and getMap expose the live
 * map. Typed Short and Character setters and getters sit on top of store and read.
 */
package com.jalrivio.ruskin.data.logger2.factory;

import com.jalrivio.ruskin.data.logger2.IDescription;
import com.jalrivio.ruskin.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.instruments.InvalidKeyException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class L2ParosFactoryDescription implements IDescription {

	protected HashMap<String, Object> map = new HashMap<String, Object>();

	static Set<String> requiredkeys = new HashSet<String>();

	static {
		for ( L2ParosFDKey key : L2ParosFDKey.values() ) {
			requiredkeys.add( key.toString() );
		}
	}

	public L2ParosFactoryDescription() {

	}

	/**
	 * Any key outside requiredkeys ends construction with InvalidDescriptionException. Values are
	 * not converted, so a getter fails its cast if, for example, the map held an Integer where a
	 * Short is read.
	 */
	public L2ParosFactoryDescription( HashMap<String, Object> map )
			throws InvalidDescriptionException {
		for ( String s : map.keySet() ) {
			try {
				store( s, map.get( s ) );
			} catch ( InvalidKeyException e ) {
				throw new InvalidDescriptionException();
			}
		}
	}

	public void store( L2ParosFDKey key, Object o ) {
		map.put( key.toString(), o );
	}

	public void store( String s, Object o ) throws InvalidKeyException {
		if ( requiredkeys.contains( s ) ) {
			map.put( s, o );
		} else
			throw new InvalidKeyException();
	}

	public Object read( String s ){
		if ( map.containsKey( s ) )
			return map.get( s );
		else
			return null;
	}

	public Object read( L2ParosFDKey key ){
		return map.get( key.toString() );
	}

	/**
	 * Returns false at the first L2ParosFDKey string with no entry; a null value counts as
	 * present.
	 */
	public Boolean isComplete() {
		for ( String s : requiredkeys )
			if ( !map.containsKey( s ) )
				return false;
		return true;
	}

	public Map toMap() {
		return map;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		for ( String s : map.keySet() ) {
			buffer.append( s + " = " + map.get( s ) + "\n" );
		}
		return buffer.toString();
	}

	public HashMap<String, Object> getMap() {
		return map;
	}

	public void setSensorSettlingTime( Short sst ) {
		store( L2ParosFDKey.SENSORSETTLINGTIME, sst );
	}

	public void setCrystalSettlingTime( Short cst ) {
		store( L2ParosFDKey.CRYSTALSETTLINGTIME, cst );
	}

	public void setMeasurementPeriod( Short period ) {
		store( L2ParosFDKey.MEASUREMENTPERIOD, period );
	}

	/**
	 * The char is autoboxed to Character, which matches the cast in getMeasurementAverage;
	 * setPotSetting works the same way.
	 */
	public void setMeasurementAverage( char mav ) {
		store( L2ParosFDKey.MEASUREMENTAVG, mav );
	}

	public void setPotSetting( char pot ) {
		store( L2ParosFDKey.POTSETTING, pot );
	}

	public Short getSensorSettlingTime() {
		return (Short) read( L2ParosFDKey.SENSORSETTLINGTIME );
	}

	public Short getCrystalSettlingTime() {
		return (Short) read( L2ParosFDKey.CRYSTALSETTLINGTIME );
	}

	public Short getMeasurementPeriod() {
		return (Short) read( L2ParosFDKey.MEASUREMENTPERIOD );
	}

	public Character getMeasurementAverage() {
		return (Character) read( L2ParosFDKey.MEASUREMENTAVG );
	}

	public Character getPotSetting() {
		return (Character) read( L2ParosFDKey.POTSETTING );
	}

}
