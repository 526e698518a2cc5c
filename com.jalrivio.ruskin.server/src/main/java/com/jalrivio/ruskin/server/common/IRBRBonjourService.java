package com.jalrivio.ruskin.server.common;

import com.jalrivio.ruskin.common.SleepStatus;

/**
 * An interface that can be implemented by any object (such as a logger, manager etc), that wants to
 * be advertised by the Java advertiser
 * 
 */
public interface IRBRBonjourService {
    /**
     * Get the service name. Used in Bonjour service advertising.
     * 
     * @return String The name of the service. Typically either "RBRManager" or "RBRxrSD1AD-1".
     */
    public String getServiceName();

    /**
     * Get the name of the instrument. This is purely for convenience when logging error messages.
     * 
     * @return String The name of the instrument. Used when capturing and logging errors.
     */
    public String getName();

    /**
     * Identifies the resource of the DNSSD advertised service (e.g. "rbrxr._tcp").
     * 
     * @return String the DNSSD resource to which the service is registered
     */
    public String getDNSSDResource();

    /**
     * Whether the service should be contactable to network clients (in addition to local machine
     * clients)
     * 
     * @return Boolean true if advertisable to local network, false otherwise.
     */
    public Boolean isPublic();

    /**
     * Checks if is streaming.
     * 
     * @return true, if is streaming
     */
    public Boolean isStreaming() throws Exception;

    /**
     * Gets the class containing the methods that the XMLRPC-server must expose for the objects that
     * use this interface.
     * 
     * @return The class of the methods to expose
     */
    public Class getExposedMethodsClass();

    /**
     * Whether it is possible to communicate with one or more instruments connected to and powered
     * from the underlying device (i.e. this is false if the device is a "plain" serial interface
     * that does not itself provide the power to the instruments).
     * 
     * @return Boolean true for a powered interface, false otherwise.
     */
    public Boolean isSupported();

    /**
     * Gets the sleep-status of the instrument. SleepStatus.UNSURE is returned when the state is
     * uncertain.
     */
    public SleepStatus getInstrumentSleepStatus();

    /**
     * Whether the service should only be advertised locally (and NOT on the network).
     * 
     * @return Boolean true if advertised locally, false if advertised to net if {@link #isPublic()}
     */
    public Boolean advertiseOnlyOnLocalHost();

    /**
     * Whether the object advertising this is still initialising, and thus not ready to respond to
     * external commands
     * 
     * @return Boolean
     */
    public Boolean isInitialising();
}
