/*
 * Holds a support case description as a string-keyed map whose allowed keys are the SFDKey
 * constant names. The typed setters and getters go through the enum-keyed store and read. The
 * string-keyed store rejects unknown keys, and the map constructor turns that rejection into
 * InvalidDescriptionException. isComplete checks that every SFDKey name has an entry.
 */
package com.jalrivio.ruskin.data.database;

import com.jalrivio.ruskin.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.instruments.InvalidKeyException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SFDescription {
	
	protected HashMap<String, Object> map = new HashMap<String, Object>();
	/**
	 * Filled once by the static block with each SFDKey name and shared by all instances, it vets
	 * string keys and defines completeness.
	 */
	static Set<String>requiredkeys = new HashSet<String>();
	
	static
	{
		for(SFDKey key : SFDKey.values())
			requiredkeys.add(key.toString());
	}
	
	
	public SFDescription() 
	{
	}
	
	/**
	 * Copies entries through the string-keyed store, so the first key not named in SFDKey aborts
	 * construction, and the InvalidKeyException is not attached as a cause.
	 */
	public SFDescription(HashMap<String, Object> mapData) throws InvalidDescriptionException
	{
		for (String key :mapData.keySet() )
		{
			try {
				store(key, mapData.get(key));
			} catch (InvalidKeyException e) {
				throw new InvalidDescriptionException();
			}
		}
	}
	
	public void store(SFDKey fields, Object obj) 
	{
		map.put(fields.toString(), obj);
	}
	
	public void store(String fields, Object obj) throws InvalidKeyException 
	{
		if ( requiredkeys.contains(fields) )
			map.put(fields, obj);
		else throw new InvalidKeyException();
	}
	
	public Object read(String fields) 
	{
		if (map.containsKey(fields))
			return map.get(fields);
		return null;
	}
	public Object read(SFDKey field) 
	{
		return map.get(field.toString());
	}
	/**
	 * A key stored with a null value still counts as present, since only containsKey is checked.
	 */
	public Boolean isComplete() 
	{
		for(String key: requiredkeys)
			if (!map.containsKey(key))
				return false;
		return true;
	}
	
	/**
	 * This and getMap return the instance's own map, not a copy, so edits through it change this
	 * description directly.
	 */
	public Map toMap()
	{
		return map;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (String key : map.keySet())
			sb.append(key + " = " + map.get(key) + "\n");
		return sb.toString();
	}
	
	public HashMap<String,Object> getMap()
	{
		return map;
	}
	
	/***   WHAT FOLLOWS IS THE PUBLIC API FOR STORING DATA ***/
	
	public void setBodyType(String bodyType)
	{
		 store(SFDKey.BODY_TYPE,bodyType);
	}
	
	public String getBodyType()
	{
		return (String)read(SFDKey.BODY_TYPE);
	}
 
	
	public void setCertificatePath(String certPath)
	{
		store(SFDKey.CERTIFICATE_PATH,certPath);
	}
	
	public String getCertificatePath()
	{
		return (String)read(SFDKey.CERTIFICATE_PATH);
	}
	
	public void setPressureRating(String pressureRating)
	{
		store(SFDKey.PRESSURE_RATING,pressureRating);
	}
	
	public String getPressureRating()
	{
		return (String)read(SFDKey.PRESSURE_RATING);
	}
	
	public void setThermistorType(String thermistorType)
	{
		store(SFDKey.THERMISTOR_TYPE,thermistorType);
	}
	
	public String getThermistorType()
	{
		return (String)read(SFDKey.THERMISTOR_TYPE);
	}

	public void setSubAssemlyInfo(Object[] subassemlyInfo)
	{
		store(SFDKey.SUBASSEMBLIES,subassemlyInfo);
	}
		
	public Object getSubAssemlyInfo()
	{
		return read(SFDKey.SUBASSEMBLIES);
	}
	
	public void setSensorInfo(Object[] sensorInfo)
	{
		store(SFDKey.SENSORS, sensorInfo);
	}
	
	public  Object getSensorInfo()
	{
		return read(SFDKey.SENSORS);
	}
	
	public void setComment(String comment )
	{
		store(SFDKey.COMMENT,comment);
	}
	
	public String getComment( )
	{
		return (String)read(SFDKey.COMMENT);
	}
	
}
