package com.jalrivio.ruskin.L1.events;

import com.jalrivio.ruskin.server.rbrinstrument.logger.L1ServerModel;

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
     */
    public void instrumentFinishedInitialisation(String instrumentName);

    /**
     * Handle instrument added.
     * 
     * @param loggerModel
     *            the logger model
     * @param properties
     *            the logger properties
     */
    public void instrumentAdded(L1ServerModel loggerModel,
            HashMap properties);

    /**
     * Handle instrument removed.
     * 
     * @param instrumentName
     *            the instrument name
     */
    public void instrumentRemoved(String instrumentName);
}
