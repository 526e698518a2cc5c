package com.jalrivio.ruskin.MLM.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;

/**
 * Class that allows arrayList and iteration over elements in a thread safe way.
 * 
 * @param <E>
 *            the listener type
 */
public class ServerEventManager<E> {

    /**
     * The list that is manipulated.
     */
    private transient ListenerList listenerList = null;

    /**
     * Add a listener object.
     * 
     * @param lObj
     *            listener
     */
    public synchronized void addListenerObject(E lObj) {
        // The list exists only while at least one listener is registered. removeListenerObject
        // sets it back to null, so each add may have to recreate it.
        if (listenerList == null) {
            listenerList = new ListenerList(1);
        }
        listenerList.add(lObj);
    }

    /**
     * This keeps the list object, unlike removeListenerObject. The list can therefore be non-null
     * yet empty.
     */
    public synchronized void clearListeners() {
        if (listenerList != null) {
            listenerList.clear();
        }
    }

    /**
     * Getter for isListenerAttached.
     * 
     * @return true if yes
     */
    public boolean isListenerAttached() {
        // Both empty states count as no listener: a list never created or reset to null, and a
        // list emptied by clearListeners.
        ListenerList thisListenerList = listenerList;
        if ((thisListenerList == null) || (thisListenerList.size() <= 0)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Remove a listener object.
     * 
     * @param listener
     *            the listener
     */
    public synchronized void removeListenerObject(E listener) {
        if (listenerList != null) {
            listenerList.remove(listener);
            if (listenerList.isEmpty()) {
                listenerList = null;
            }
        }
    }

    /**
     * Returns the attached listeners as a list.
     * 
     * @return The listeners
     */
    @SuppressWarnings("unchecked")
    public List<E> getListeners() {
        // The field is read once so that a removal nulling it cannot happen between the check and
        // the use.
        ListenerList thisListenerList = listenerList;
        if ((thisListenerList == null) || (thisListenerList.getListeners().length == 0)) {
            return new ArrayList<E>();
        } else {
            // Arrays.asList returns a fixed-size list, so add or remove on the result throws.
            return Arrays.asList((E[]) thisListenerList.getListeners());
        }
    }
}
