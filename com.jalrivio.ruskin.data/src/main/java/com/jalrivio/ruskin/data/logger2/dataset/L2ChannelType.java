package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.dataset.IChannelType;

import java.util.HashSet;
import java.util.Set;

/**
 * The channel type for Logger2 instruments and their calculated channels
 */
public class L2ChannelType implements Cloneable, IChannelType
{
	private String key;
	private String unitplaintext;
	private String calibrationName;
	private Integer calibrationInterval;
	private String unit;
	private String sensorModel;
	private boolean isderived;
	private ChannelType.Ranging ranging;
	
	// The parents of calculations and raw channels
	private Set<IChannelType> rParents = null;
	/**
	 * Both parent sets stay null until the first add of that kind. getRParents and getCParents can
	 * therefore return null, while getParents never does.
	 */
	private Set<IChannelType> cParents = null;
			
	/**
  * Creates a new channel type using an L2ChannelKeyEnum
  * @param lcke The L2ChannelKeyEnum to use to define the channel type
  */
	public L2ChannelType(L2ChannelKeyEnum lcke)
	{
		setKey(lcke.getKey());
		setUnitPlaintext(lcke.getUnitPlainText());
		setCalibrationName(lcke.getCalibrationName());
		setUnit(lcke.getUnit());
		setDerived(lcke.isDerived());
		setSensorModel(lcke.getSensorModel());
		// Latency and read time from the enum are not copied into this type.
		setCalibrationInterval(lcke.getCalibrationInterval());
		setRanging(ChannelType.Ranging.NA);
	}
	
	/**
  * Creates a new channel type
  * @param key The channel code for the channel type
  * @param unitplaintext The plain text unit definition for this channel type
  * @param calibrationName The calibration name for this channel type
  * @param unit The unicode unit definition for this channel type
  * @param isderived If the channel type is derived
  * @param sensorModel The sensor model for this channel type
  */
	public L2ChannelType(String key, String unitplaintext, String calibrationName, 
			String unit, boolean isderived, String sensorModel)
	{
		// This constructor never sets calibrationInterval, so it stays null.
		setKey(key);
		setUnitPlaintext(unitplaintext);
		setCalibrationName(calibrationName);
		setUnit(unit);
		setDerived(isderived);
		setSensorModel(sensorModel);
		setRanging(ChannelType.Ranging.NA);
	}
	
	/**
  * Get the Logger2 channel code
  * @return Logger2 channel code
  */
	public String getKey()
	{
		return key;
	}
	
	/**
  * Set the Logger2 channel code
  * @param key Logger2 channel code
  */
	public void setKey(String key)
	{
		this.key = key;
	}
	
	/**
  * Get the plain text unit
  * @return The unit in plain text
  */
	public String getUnitPlaintext()
	{
		return unitplaintext;
	}
	
	/**
  * Set the plain text unit
  * @param unitplaintext The unit in plain text
  */
	public void setUnitPlaintext(String unitplaintext)
	{
		this.unitplaintext = unitplaintext;
	}
	
	/**
  * Get the name of the channel type's calibration
  * @return string containing the calibration name
  */
	public String getCalibrationName()
	{
		return calibrationName;
	}
	
	/**
  * Set the channel type's calibration name
  * @param calibrationName The calibration name as a string
  */
	public void setCalibrationName(String calibrationName)
	{
		this.calibrationName = calibrationName;
	}
	
	/**
  * Get the unit associated with this channel type
  * @return String containing the unit
  */
	public String getUnit()
	{
		return unit;
	}
	
	/**
  * Set the unit associated with the channel type
  * @param unit String containing the unit
  */
	public void setUnit(String unit)
	{
		this.unit = unit;
	}
	
	/**
  * Whether the channel type is derived
  * @return true if the channel type is derived, false if it is not
  */
	public boolean isDerived()
	{
		return isderived;
	}
	
	/**
  * Set whether the channel type is derived
  * @param isderived True if set to derived, false if set to not derived
  */
	public void setDerived(boolean isderived)
	{
		this.isderived = isderived;
	}
	
	/**
  * Set the sensor model associated with the channel type
  * @param sensorModel String containing the sensor model
  */
	private void setSensorModel(String sensorModel){
	  this.sensorModel = sensorModel;
	}
	
	/**
  * Get the sensor model associated with the channel type
  * @return String containing the sensor model
  */
	public String getSensorModel(){
	  return this.sensorModel;
	}
	
	/**
     * Sets the time interval between successive calibrations.
     * @param calibrationInterval the calibrationInterval to set
     */
    public void setCalibrationInterval(Integer calibrationInterval)
    {
        this.calibrationInterval = calibrationInterval;
    }
    
    /**
     * Gets the time between successive calibrations
     * 
     * @return the calibration interval
     */
    public Integer getCalibrationInterval()
    {
        return this.calibrationInterval;
    }
    
    @Override
    public void addRParent(IChannelType parent)
	{
		if(rParents == null)
		{
			// The set is created lazily with a small capacity, because most channels have at most
			// a couple of parents.
			rParents = new HashSet<IChannelType>(1);
		}
		// equals is not overridden here, so HashSet compares L2ChannelType parents by identity.
		// Adding the same instance twice keeps one entry.
		rParents.add(parent);
	}
	
	@Override
    public void addCParent(IChannelType parent)
	{
		if(cParents == null)
		{
			cParents = new HashSet<IChannelType>(1);
		}
		cParents.add(parent);
	}
	
	@Override
    public Set<IChannelType> getRParents()
	{
		// This returns the live set, not a copy, so changes made by a caller change this type's
		// parents.
		return rParents;
	}
	
	@Override
    public Set<IChannelType> getCParents()
	{
		return cParents;
	}
	
	@Override
    public Set<IChannelType> getParents()
	{
		// A new set is built on every call, so changes to it do not reach this type. An instance
		// present in both parent sets appears once.
		Set<IChannelType> parents = new HashSet<IChannelType>();
		
		if(rParents!=null)
		{
			parents.addAll(rParents);
		}
		
		if(cParents!=null)
		{
			parents.addAll(cParents);
		}
		
		return parents;
	}
	

	/*
	 * Perform a shallow copy. Parents will remain the same.
	 */
	@Override
	public IChannelType clone() throws CloneNotSupportedException
	{
		// The clone shares its parent sets with the original once they exist. Adding a parent to
		// either object then shows in both. If a set was still null, the first add creates a
		// separate set for that object only.
		return (L2ChannelType)super.clone();
	}
	
	@Override
    public String getShortName()
	{
		// The short name is the key, so maps filled under both key and short name hold one entry
		// per type.
		return key;
	}

	@Override
    public boolean isAutoRanging()
	{
		return false;	// Logger 2 channels and calculations do not allow auto-ranging.
	}

	@Override
    public void setRanging(ChannelType.Ranging ranging)
	{
		this.ranging = ranging;
	}

	@Override
    public ChannelType.Ranging getRanging()
	{
		return ranging;
	}
	
	/**
  * Custom toString method for the channel type
  * @param indent String value with desired global indentation value
  * @return String representation of the object
  */
	public String toString(String indent)
	{
		// This overloads toString rather than overriding Object.toString. For TEMPERATURE with
		// indent "  ", the first line reads "  Channel type temp00". Sensor model, derived flag,
		// ranging and parents are not printed.
		String retval = indent + "Channel type " + key + "\n";
		
		retval = retval + indent + "\tCalibration name: " + getCalibrationName() + "\n";

		retval = retval + indent + "\tUnit (plaintext): " + getUnitPlaintext() + "\n";

		retval = retval + indent + "\tUnit (unicode): " + getUnit() + "\n";

	    return retval;
	}
}
