package com.jalrivio.ruskin.MLM.events;

import com.jalrivio.ruskin.server.rbrinstrument.mlm.MLMServerModel;

import java.util.EventListener;
import java.util.HashMap;

/**
 * The listener interface for receiving server broadcast events.
 * 
 */
public interface IServerBroadcastEventListener extends EventListener {

    /**
     * Handle instrument added.
     * 
     * @param loggerModel
     *            the logger model
     * @param properties
     *            the logger properties
     */
    public void instrumentAdded(MLMServerModel loggerModel,
            HashMap properties);

    /**
     * Handle instrument removed.
     * 
     * @param instrumentName
     *            the instrument name
     */
    public void instrumentRemoved(String instrumentName);
}
