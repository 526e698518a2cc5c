package com.jalrivio.ruskin.data.dataset;

import org.jfree.data.general.SeriesChangeListener;
import org.jfree.data.xy.XYDataItem;

/**
 * Interface definition for the R Channel classes
 */
public interface IRuskinChannel {

	/**
	 * Set the channel type.
	 * @param type IChannelType to set for the channel type.
	 */
	public void setType(IChannelType type);

	/**
	 * Assign a channel type to this instance
	 * @param typeKey
	 */
	public void setType(String typeKey);

	/**
	 * Obtain the channel type for this instance
	 * @return channel type
	 */
	public IChannelType getType();

	/**
	 * Obtain the channel's string representation containing 
	 * channel name and unit, in the format AAA (u) where:
	 * 		A = array of characters making up the channel name
	 * 		u = array of characters making up the channel unit
	 * @return channel type / units string
	 */
	public String getLabel();

	/**
	 * Obtain the channel's string representation with
	 * specified indent.
	 * @param indent Indent String
	 * @return indented string representation of the channel.
	 */
	public String toString(String indent);

	/**
	 * Sets the maximum number of items that will be retained in the series. If you
	 * add a new item to the series and the series contains the maximum number of
	 * items, the oldest item in the series is automatically removed.
	 * @param maximum The maximum item count for the series.
	 */
	public void setMaximumItemCount(int maximum);

	/**
	 * Get the total number of items in the series.
	 * If you have set the maximum item count, the return value of this method may
	 * not be the same as the number of items in the list of data items.
	 * @return The total number of items in the series.
	 */
	public int getItemCount();

	/**
	 * Returns an item's x-value.
	 * @param index The item's index (zero-based).
	 * @return The x-value.
	 */
	public Number getX(int index);

	/**
	 * Returns an item's y-value.
	 * @param index The item's index (zero-based).
	 * @return The y-value.
	 */
	public Number getY(int index);

	/**
	 * Overloaded add method to check whether to just add the new value - double
	 * @param index index of the item
	 * @param y newValue
	 * @param notify notify listeners?
	 */
	public void add(double index, Number y, boolean notify);

	/**
	 * Overloaded add method to check whether to just add the new value - double
	 * @param index index of the item
	 * @param y newValue
	 */
	public void add(double index, double y);

	/**
	 * Overloaded add method to check whether to just add the new value
	 * @param index index of the item
	 * @param y newValue
	 */
	public void add(Number index, Number y);

	/**
	 * Test the emptiness of this channel
	 * @return true, if the channel has no items
	 */
	public boolean isEmpty();

	/**
	 * Obtain a data item by index.
	 * @param i Index of the item
	 * @return the data item
	 */
	public XYDataItem getDataItem(int i);

	/**
	 * Add a data item to this channel.
	 * @param dataItem Item to add
	 */
	public void add(XYDataItem dataItem);

	/**
	 * @param listener Listener to remove
	 */
	public void removeChangeListener(SeriesChangeListener listener);

	/**
	 * Sets the key for the channel
	 * @param key New key
	 */
	public void setKey(Comparable key);

	/**
	 * Obtain the series name to be shown in the legend.
	 * @return the series name
	 */
	public Comparable getKey();

}
