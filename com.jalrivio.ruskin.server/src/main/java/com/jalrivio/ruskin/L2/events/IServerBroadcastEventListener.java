package com.jalrivio.ruskin.L2.events;

import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2ServerModel;

import java.util.EventListener;
import java.util.HashMap;

/**
 * The listener interface for receiving server broadcast events.
 * 
 */
public interface IServerBroadcastEventListener extends EventListener {

    /**
     * Handle instrument finished initialisation.
     * 
     * @param instrumentName
     *            the instrument name
     * @param success
     *            the state of this finished initialisation
     */
    public void instrumentFinishedInitialisation(String instrumentName, Boolean success);

    /**
     * Handle instrument added.
     * 
     * @param loggerModel
     *            the logger model
     * @param properties
     *            the logger properties
     */
    public void instrumentAdded(L2ServerModel loggerModel,
            HashMap properties);

    /**
     * Handle instrument removed.
     * 
     * @param instrumentName
     *            the instrument name
     */
    public void instrumentRemoved(String instrumentName);
}
