/*
 * Holds listener objects of type E in an Eclipse ListenerList that exists only while non-empty:
 * adding creates it, and the removal that empties it sets it back to null. Writers are
 * synchronized; readers copy the field instead of locking.
 */
package com.jalrivio.ruskin.instrument;

import com.jalrivio.ruskin.instrument.interfaces.IListenerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;

/**
 * Generic listener manager implementation
 */
public final class ListenerManager<E> implements IListenerManager<E> {

	private transient ListenerList listenerList = null;

	public synchronized void addListenerObject(E listenerObject) {
		if (listenerList == null) {
			// IDENTITY mode compares listeners with ==, not equals.
			listenerList = new ListenerList(ListenerList.IDENTITY);
		}
		listenerList.add(listenerObject);
	}

	public synchronized void clearListeners() {
		if (listenerList != null) {
			listenerList.clear();
		}
	}

	public boolean isListenerAttached() {
		// The local copy keeps the null check and size() on one list even if a concurrent removal
		// nulls the field.
		ListenerList localListenerList = listenerList;
		if (localListenerList != null && localListenerList.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public synchronized void removeListenerObject(E listener) {
		if (listenerList != null) {
			listenerList.remove(listener);
			if (listenerList.isEmpty()) {
				listenerList = null;
			}
		}
	}

	@SuppressWarnings("unchecked")
	public List<E> getListeners() {
		ListenerList localListenerList = listenerList;
		if (localListenerList != null && localListenerList.getListeners().length != 0) {
			return Arrays.asList((E[]) localListenerList.getListeners());
		} else {
			return new ArrayList<E>();
		}
	}
	


}
