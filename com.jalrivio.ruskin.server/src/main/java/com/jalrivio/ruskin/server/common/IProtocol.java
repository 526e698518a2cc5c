package com.jalrivio.ruskin.server.common;

/**
 * The Interface for the protocol.
 * 
 */
public interface IProtocol {

    /**
     * Getter for the name of the instrument.
     * 
     * @return String name of instrument
     */
    public String getInstrumentName();

    /**
     * initialises the protocol.
     */
    public void initialise();

    /**
     * Shutdown.
     */
    public void shutdown();

    /**
     * Checks if is connected.
     * 
     * @return true, if is connected
     */
    public Boolean isConnected();
}
