package com.jalrivio.ruskin.server.rbrinstrument.tcal;

/**
 * This interface defines the commands that mimic the command language
 * of a thermo-calibration bath
 * 
 *
 */
public interface ITCal {
	/**
	 * Sets the setPoint of the bath
	 * @param setPoint to be set as a Double
	 * @return void
	 */
	public abstract void setSetPoint(Double setPoint);
	/**
	 * This function retrieves the current setPoint from the bath
	 * @return currentSetPoint as a Double
	 */
	public abstract Double getSetPoint();
	/**
	 * Sets the rate at which the bath's temperatures and duty cycle
	 * are sampled internally
	 * @param rate a positive Integer (0 will stop the internal sampling)
	 * @return void
	 */
	public abstract void setAutoSamplingRate(Integer rate);
	/**
	 * This value indicates the rate at which internal sampling is occurring
	 * within the bath automatically
	 * @return autoSamplingRate as a Integer
	 */
	public abstract Integer getAutoSamplingRate();
	/**
	 * This function will return an array of temperatures from the bath
	 * This array's size to be determined by the bath
	 * @return array of temperatures Double[]
	 */
	public abstract Double[] getTemperatures();
	/**
	 * This method retrieves the current bath temperature only
	 * @return current temperature as a Double
	 */
	public abstract Double getBathTemperature();	
	/**
	 * This method will set the heaters to be high=true, or low = false.
	 * @return void
	 */
	public abstract void setHeaterHigh(Boolean high);
	/**
	 * This method will return whether the heater is running at
	 * a high rate or not
	 * @return high= true, low=false as a Boolean
	 */
	public abstract Boolean isHeaterHigh();
	/**
	 * This method enables the Cooler for the bath if on=true
	 * off if on=false
	 * @param on
	 */
	public abstract void enableCooler(Boolean on);
	/**
	 * This method returns whether the bath's cooler is enabled or not
	 * @return enabled=true, disabled=false as a Boolean
	 */
	public abstract Boolean isCoolerEnabled();
	/**
	 * This method will set the expansion valve to open=true or close=false 
	 * @param open
	 */
	public abstract void setExpansionValveHigh(Boolean open);
	/**
	 * This method will return whether the bath's expansion valve is 
	 * open or closed 
	 * @return open = true, closed = false as a Boolean
	 */
	public abstract Boolean isExpansionValveOpen();
	/**
	 * This method will toggle the back pressure on the bath, either on -> true,
	 * or off -> false 
	 * @param on
	 */
	public abstract void enableBackPressure(Boolean on);
	/**
	 * This method returns whether the bath's backpressure is enabled or not
	 * @return enabled = true, disabled = false as a Boolean
	 */
	public abstract Boolean isBackPressureEnabled();
	/**
	 * This method will return the current dutyCycle of the bath.
	 * @return dutyCycle for bath at that point in time calculated by the bath
	 */
	public abstract Integer retrieveDutyCycleFromBath();
	/**
	 * This method will return true if connected, else it will return false
	 * @return Boolean value is connected to physical TCal
	 */
	public abstract boolean isConnected();
}
