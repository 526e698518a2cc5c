package com.jalrivio.ruskin.L2.events;

/**
 * Event manager for server broadcast listeners.
 * 
 */
public class ServerEvent {

    /**
     * The listener manager.
     */
    private static ServerEventManager<IServerBroadcastEventListener> listenerManager = null;

    /**
     * Static getter for manager.
     * 
     * @return ServerEventManager the manager
     */
    public static synchronized ServerEventManager<IServerBroadcastEventListener> getListenerManager() {
        // Created on the first call and reused afterwards, so every caller registers with the same
        // manager.
        if (listenerManager == null) {
            listenerManager = new ServerEventManager<IServerBroadcastEventListener>();
        }
        return listenerManager;
    }

}
