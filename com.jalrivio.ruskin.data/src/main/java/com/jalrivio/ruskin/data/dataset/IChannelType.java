package com.jalrivio.ruskin.data.dataset;

import java.util.Set;

/**
 * Interface definition for the channel type classes
 */
public interface IChannelType {

	/**
	 * Obtain the name of the calibration used for this channel.
	 * @return Name of the calibration that was used.
	 */
	public String getCalibrationName();

	/**
	 * Obtain the channel units in their plain text form, for
	 * real time display.
	 * @return Unit characters in plain text form (eg: (dB for deciBels)
	 */
	public String getUnitPlaintext();

	/**
	 * Obtain the channel units in their symbolic form
	 * @return Unit characters in symbol form (eg: °C)
	 */
	public String getUnit();

	/**
	 * Obtain the length of time between consecutive calibrations, in days, 
	 * as defined by the calibrating party.
	 * @return Calibration interval, in days (integer value)
	 */
	public Integer getCalibrationInterval();

	/**
	 * Obtain the model ID of the sensor used for this channel.
	 * @return Model ID of the sensor used to make the measurement.
	 */
	public String getSensorModel();

	/**
	 * Does this channel represent a derived (i.e. calculated) 
	 * variable? Otherwise, it represents a direct measurement.
	 * @return true, if this is a derived quantity, false otherwise.
	 */
	public boolean isDerived();

	/**
	 * Obtain the key used to identify this type
	 * @return key
	 */
	public String getKey();

	/**
	 * Set the units of this channel.
	 * @param unit Unit to set.
	 */
	public void setUnit(String unit);

	/**
	 * Implementation of equals method for this class
	 * @param other Instance of the other class
	 * @return true / false
	 */
	public boolean equals(Object other);

	/**
	 * Add a Parent to this Channel Type.
	 * @param parent the Parent to add to the Channel Type.
	 */
	public void addRParent(IChannelType parent);

	/**
	 * Add a C Parent to this Channel Type.
	 * @param parent the C Parent to add to the Channel Type.
	 */
	public void addCParent(IChannelType parent);

	/**
	 * Fetch the Parents of this Channel Type.
	 * @return the Parents of this Channel Type.
	 */
	public Set<IChannelType> getRParents();

	/**
	 * Fetch the C Parents of this Channel Type.
	 * @return the C Parents of this Channel Type.
	 */
	public Set<IChannelType> getCParents();

	/**
	 * Fetch all the C and R Parents of this Channel Type.
	 * @return the C and R Parents of this Channel Type.
	 */
	public Set<IChannelType> getParents();

	/**
	 * Obtain the clone of this channel type object
	 * @return The cloned channel type object
	 * @throws CloneNotSupportedException
	 */
	public IChannelType clone() throws CloneNotSupportedException;

	/**
	 * Obtain the abbreviated name shown to the user.
	 * @return the abbreviated name shown to the user.
	 */
	public String getShortName();

	/**
	 * Is this channel part of an auto-ranging measurement?
	 * @return true, if this is an auto-ranging channel
	 */
	public boolean isAutoRanging();

	/**
	 * Mark this type as derived or measured.
	 * @param b true, if this is a derived quantity
	 */
	public void setDerived(boolean b);

	/**
	 * Set the ranging of this channel type.
	 * @param ranging Ranging to set
	 */
	public void setRanging(ChannelType.Ranging ranging);

	/**
	 * Obtain the ranging of this channel type.
	 * @return the ranging
	 */
	public ChannelType.Ranging getRanging();

	/**
	 * Custom implementation of toString to allow for
	 * indenting 
	 * @param indent - String used as indent
	 * @return the channel type / units string
	 */
	public abstract String toString(String indent);

}
