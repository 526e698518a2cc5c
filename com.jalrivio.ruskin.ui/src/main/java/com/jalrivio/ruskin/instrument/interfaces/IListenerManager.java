package com.jalrivio.ruskin.instrument.interfaces;

import java.util.List;

/**
 * Describes a collection of listeners.
 */
public interface IListenerManager<E> {
	
	
	/**
	 * Adds a listener to the collection.
	 * 
	 * @param listener
	 *            the listener to be added.
	 */
	public void addListenerObject(E listener);

	/**
	 * Removes all listeners from the collection.
	 */
	public void clearListeners();

	/**
	 * Returns true only when there's at least one atttached listener
	 */
	public boolean isListenerAttached();

	/**
	 * Removes a listener from the collection.
	 * 
	 * @param listener
	 *            the old listener.
	 */
	public void removeListenerObject(E listener);

	/**
	 * Returns the list of listeners.
	 * 
	 * @return the listeners. Never null.
	 */
	public List<E> getListeners();

}
