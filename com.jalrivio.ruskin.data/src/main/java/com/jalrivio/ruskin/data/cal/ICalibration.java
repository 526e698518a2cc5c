package com.jalrivio.ruskin.data.cal;

import com.jalrivio.ruskin.data.dataset.IChannelType;

import org.joda.time.LocalDateTime;

/**
 * Common contract for calibrations. The number of coefficients depends on the implementation: four
 * for the generic ones, eight for Rinko.
 */
public interface ICalibration<T> {

	/**
	 * @return Array of Coefficients (in order)
	 */
	public Double[] getCoefficients();

	/**
	 * @param coef
	 * @return The Designated Coefficent
	 */
	public Double getCoef(int coef);

	/**
	 * Redeclaring Object's toString does not force implementers to override it.
	 */
	@Override
	public abstract String toString();

	/**
	 * The prefix is put at the start of every output line.
	 */
	public abstract String toString(String prefix);

	/**
	 * @param name Name to be given to this Calibration upon creation. 
	 */
	public void setName(String name);
	
	/**
	 * @return Name of this calibration
	 */
	public String getName();
	
	/**
	 * @param val Array of decimal values to be converted
	 * @return Array of decimal values converted
	 */
	public T computeValueFromInt(int[] val);
	
	/**
	 * @param type Sets the Channel type to be associated with this Calibration 
	 */
	public void setType(IChannelType type);
	
	/**
	 * @param pCalIndex
	 * @return The generated calibration data in string format for a hex file
	 */
	public abstract String formatToHexFile(final int pCalIndex); 
	
	/**
	 * @return Channel type associated with this Calibration
	 */
	public IChannelType getType();

	/**
	 * @return Time at which the calibration was made
	 */
	public LocalDateTime getCalibrationTime();

	public void setCalibrationTime(LocalDateTime time);

}
