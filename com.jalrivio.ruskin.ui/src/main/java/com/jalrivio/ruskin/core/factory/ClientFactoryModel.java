/*
 * Models one instrument for factory configuration, and most instrument reads and writes pass
 * through an L1FactoryProxy built from the L1ServerModel given to the second constructor. Many
 * answers are cached in nullable wrapper fields: the first getter call fills them, and the
 * matching factorySet* or setter methods overwrite them, so later reads return the written value
 * without another proxy call. Each constructor starts a thread that builds a SalesforceManager and
 * fetches a description for the serial ID. initialise creates the proxy, reads the default
 * connection speed and, if front-end comms capability is reported, starts an interrogation thread.
 * That thread waits for isInitialising to turn false, polls progress, stores the channels it
 * finds, then runs a 12-second blanking countdown that ends with setFSMOKToPing(true). Several
 * IInstrument methods have empty bodies or return fixed values.
 */
package com.jalrivio.ruskin.core.factory;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.core.InstrumentWarning;
import com.jalrivio.ruskin.core.InstrumentWarningListener;
import com.jalrivio.ruskin.core.logger.IDownloadMonitorListener;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.core.logger.INStatContainer;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.database.SFDescription;
import com.jalrivio.ruskin.data.database.SalesForceException;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.L1ServerModel;

import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class ClientFactoryModel implements IPropertyChangeListener, IInstrument,
        InstrumentWarningListener {

    /**
     * Errors caught by the lazy getters and the worker threads are written to this logger instead
     * of being rethrown.
     */
    private Logger debugLogger = Log4JLogger.getClientLogger();

    private String host;

    protected Boolean islocal;

    private Double firmware;

    private String model;

    // SalesForce Properties
    public Boolean isObtainingSFInfo = false;

    /**
     * Starts true, so the interrogation thread keeps waiting until a caller invokes
     * setisInitialising(false).
     */
    private Boolean isInitialising = true;

    /**
     * Filled by SFInitialisationThread. It stays null until that thread finishes, and it stays
     * null if the lookup throws SalesForceException. Other code reads it directly because it is
     * public.
     */
    public SFDescription sfDescription;

    /**
     * Created and set up by SFInitialisationThread, then used there to fetch sfDescription.
     */
    public SalesforceManager sfManager;

    /**
     * Cached serial ID, filled by getSerialID or by setSerialID, and also used as the key for the
     * description lookup.
     */
    String serialID;

    /**
     * null means the proxy has not been asked yet. The matching getter fills the field once, and a
     * non-null value is returned from then on without another proxy call unless a setter
     * overwrites it.
     */
    Boolean hasBatteryVoltage;

    Boolean hasSerialDuringRealTime;

    Boolean hasHysteresis;

    Boolean hasHighRateSamplingFrequency;

    Boolean hasAveraging;

    Boolean has6HzProfiling;

    Boolean hasThresholding;

    Boolean hasWaves;

    Boolean hasEngineeringUnitsOutput;

    Boolean hasExternalPowerConnector;

    // aka supports realtime
    Boolean hasStreaming;

    /**
     * Cached like the has* fields. Most factorySetCapable* setters write the has* field, not
     * these. For example, factorySetCapableAveraging writes hasAveraging, so
     * factoryIsCapableAveraging keeps returning whatever it cached earlier. The exceptions are
     * factorySetCapableModemCtr and factorySetCapablePuck, which write isCapableModemCtr and
     * isCapablePuck directly.
     */
    Boolean isCapableFrontEndComms;

    Boolean isCapableBatteryReadout;

    Boolean isCapableAveraging;

    Boolean isCapableProfiling;

    Boolean isCapableThresholding;

    Boolean isCapableHysteresis;

    Boolean isCapableHFsampling;

    Boolean isCapableWaves;

    Boolean isCapableEngUnits;

    Boolean isCapableModemCtr;

    Boolean isCapablePuck;

    Boolean isCapableRealtime;

    Boolean isCapableExtPower;

    /**
     * Modem timing values are cached here by their getters and overwritten by
     * factorySetLoggerModemFrontPorch, factorySetLoggerModemBackPorch and
     * factorySetModemDTRLevels.
     */
    Integer modemFrontPorch;

    Integer modemBackPorch;

    Integer modemActiveLevel;

    Integer modemInactiveLevel;

    /**
     * Cached timing values that factorySetLoggerConversionTime and factorySetLoggerLatency
     * overwrite before calling the proxy.
     */
    Integer instrumentSampleConversionDelay;

    Integer instrumentSampleLatency;

    String memoryType;

    /**
     * Primed during initialise through getFactoryDefaultConnectionSpeed, and overwritten by
     * setFactoryDefaultConnectionSpeed.
     */
    Integer connectionSpeed;

    /**
     * Arrays returned by the proxy are cached by reference, so each later call hands back the same
     * array instance.
     */
    Object[] channelsFoundInConfigTable;

    Integer[] channelAddressesFoundInConfigTable;

    /**
     * Filled only by FrontEndCommsInterrogation after a run completes, and null before that. It
     * runs parallel to the address array: entry i of each describes the same card.
     */
    String[] channelsFoundFromFrontEndCardInterrogation;

    Integer[] channelAddressesFoundFromFrontEndCardInterrogation;

    /**
     * The most recent countdown thread. factoryStopInterrogationOfFrontEndCards checks it so that
     * no second countdown starts while one is alive.
     */
    private FrontEndCommsBlankingPeriod frontEndCommsBlankingPeriod;

    /**
     * Set true when the interrogation thread starts. It goes back to false when the run completes,
     * when it is stopped, or when an RBRInstrumentException is caught.
     */
    Boolean isInterrogatingFrontEndCards = false;

    /**
     * Set together with interrogationErrorMessage in the interrogation thread's catch block, and
     * reset to false at the start of each run.
     */
    Boolean errorInterrogatingFrontEndCards = false;

    String interrogationErrorMessage;

    /**
     * Set by initialise. factoryStopInterrogationOfFrontEndCards clears it after asking a live
     * thread to stop.
     */
    FrontEndCommsInterrogation frontEndCommsInterrogation;

    /**
     * Last polled address as an upper-case hex string, null until a poll returns a non-null
     * address.
     */
    String currentInterrogationAddress;

    /**
     * Seconds left in the blanking countdown. It goes from 12 down to 0, and callers poll it
     * through getFrontEndCommsBlankingPeriodRemaining.
     */
    Integer frontEndCommsBlankingPeriodRemaining = 0;

    private HashMap initialMap;
    
    /**
     * Set only by the second constructor, and handed to L1FactoryProxy when initialise runs.
     */
    private L1ServerModel server;
    
    /**
     * Stays null until initialise runs, so every proxy-backed method depends on initialise having
     * been called first.
     */
    L1FactoryProxy proxy = null;
    
    /**
     * Kept for callers; this class only stores and returns it through setDirty and isDirty.
     */
    boolean dirty = false;
    
    public void setDirty(boolean dirty) {
    	this.dirty = dirty;
    }
    
    public boolean isDirty() {
    	return this.dirty;
    }
    
    /**
     * Records host and port for getHost and getRPCPort, then starts the description lookup at
     * once. This constructor sets no server.
     */
    public ClientFactoryModel(String host, int port) {
        super();
        this.host = host;
        this.port = port;
        // set up thread to retrieve SF info
        new SFInitialisationThread().start();
    }
        
    /**
     * The cast to L1ServerModel throws ClassCastException for any other non-null object. The
     * lookup thread starts here, before initialise has created the proxy.
     */
    public ClientFactoryModel(Object serverObject, HashMap initialMap) {
        super();
        this.initialMap = initialMap;        
        server = (L1ServerModel)serverObject;
        
        // set up thread to retrieve SF info
        new SFInitialisationThread().start();
    }

    /**
     * Download monitors and property listeners are accepted but ignored here, and the matching
     * remove methods are empty too.
     */
    public void addDownloadMonitor(IDownloadMonitorListener arg0) {

    }

    public void addPropertyChangeListener(IPropertyChangeListener arg0) {

    }

    public void cleanDownloadMonitor() {

    }

    /**
     * Always reports 0.0, whatever progress may have been made.
     */
    public Double getCachedDownloadProgress() {

        return 0.0;
    }

    /**
     * Pass-through with no caching, so each call reaches the proxy.
     */
    public String getContainerKey() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        return proxy.getContainerKey();
    }

    /**
     * Always returns null.
     */
    public Double getDownloadProgress() throws RBRFatalException,
            RBRErrorException, RBRWarningException {

        return null;
    }

    public String getServiceName() {

        return serviceName;
    }

    public SleepStatus getSleepStatus() {
        return null;
    }

    /**
     * Unboxes islocal, which only setLocal assigns.
     */
    public boolean isLocal() {

        return islocal;
    }

    public void setLocal(boolean bool) {
        this.islocal = bool;
    }

    /**
     * Always false for this model.
     */
    public boolean isSimulated() throws RBRFatalException, RBRErrorException,
            RBRWarningException {
        return false;
    }

    public boolean isSupported() throws RBRFatalException, RBRErrorException,
            RBRWarningException {
        return proxy.isSupported();
    }

    public void removeDownloadMonitor(IDownloadMonitorListener arg0) {

    }

    public void removePropertyChangeListener(IPropertyChangeListener arg0) {

    }

    public void setConnected(boolean arg0) {

    }

    public void setConnectionTime(Date arg0) {

    }

    /**
     * Ignores its argument: host is assigned only by the first constructor, and the RPC port only
     * by the same constructor.
     */
    public void setHost(String arg0) {

    }

    public void setRPCPort(int arg0) {

    }

    /**
     * Stores the name that getServiceName returns; nothing else in this class reads it.
     */
    public void setServiceName(String name) {

        this.serviceName = name;
    }

    public void setShared(boolean arg0) {

    }

    public void setSleepStatus(SleepStatus arg0) {

    }

    public void startDownload(IDataset arg0, boolean arg1, boolean arg2,
            boolean arg3) throws RBRFatalException, RBRErrorException,
            RBRWarningException {

    }

    /**
     * The proxy must exist before the next two calls, because both read through it.
     * getFactoryDefaultConnectionSpeed primes the connectionSpeed cache.
     * factoryIsCapableFrontEndComms caches the flag that factoryStopInterrogationOfFrontEndCards
     * later unboxes. The interrogation thread starts here but idles until isInitialising is false.
     */
    public void initialise() throws RBRFatalException, RBRErrorException,
            RBRWarningException, MalformedURLException {
        
        proxy = new L1FactoryProxy(server);
        
        getFactoryDefaultConnectionSpeed();

        if (factoryIsCapableFrontEndComms()) {
            frontEndCommsInterrogation = new FrontEndCommsInterrogation();
            frontEndCommsInterrogation.start();
        }
    }

    /**
     * Empty: all setup for this model happens in initialise.
     */
    public void startup() throws RBRFatalException, RBRErrorException,
            RBRWarningException, MalformedURLException {
       
    }

    public void stopDownload() throws RBRFatalException, RBRErrorException,
            RBRWarningException {

    }

    private String serviceName;

    private int port;

    public void instrumentWarning(InstrumentWarning arg0) {

    }

    public String getHost() {
        
        return host;
    }

    /**
     * String.valueOf and StringBuilder.append both turn null into "null". So model "M1" with
     * serial "100" gives "M1 100", and a missing serial gives "M1 null".
     */
    public String getInstrumentName() {

        return new StringBuilder(String.valueOf(getModel())).append(" ")
                .append(getSerialID()).toString();
    }

    public int getRPCPort() {

        return port;
    }

    /**
     * On RBRInstrumentException the error is logged and null is returned. Because the field stays
     * null, the next call tries the proxy again.
     */
    public Double getFirmwareVersion() {

        if (firmware == null) {
            try {
                firmware = proxy.getFirmwareVersion();
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
        }
        return firmware;
    }

    /**
     * Same retry-on-failure cache as getFirmwareVersion. setSerialID can also fill it, in which
     * case the proxy is never asked.
     */
    public String getSerialID() {

        if (serialID == null) {
            try {
                serialID = proxy.getSerialID();
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
        }
        return serialID;
    }

    /**
     * Same cache pattern as getSerialID, and setModel can pre-fill it.
     */
    public String getModel() {

        if (model == null) {
            try {
                model = proxy.getModel();
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
        }
        return model;
    }

    /**
     * Unlike the three getters above, exceptions propagate to the caller here and nothing is
     * cached, so a failed call is retried next time.
     */
    public Boolean factoryIsCapableFrontEndComms()
            throws RBRFatalException, RBRErrorException, RBRWarningException {

        if (isCapableFrontEndComms == null)
            isCapableFrontEndComms = proxy.factoryIsCapableFrontEndComms();
        return isCapableFrontEndComms;
    }

    /**
     * Returns a primitive, so the cached Boolean is unboxed on return.
     */
    public boolean factoryHasHysteresis() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        if (hasHysteresis == null)
            hasHysteresis = proxy.factoryHasHysteresis();
        return hasHysteresis;
    }

    public Boolean hasHighRateSamplingFrequency() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        if (hasHighRateSamplingFrequency == null)
            hasHighRateSamplingFrequency = proxy.hasHighRateSamplingFrequency();
        return hasHighRateSamplingFrequency;
    }

    public Boolean hasAveraging() throws RBRFatalException, RBRErrorException,
            RBRWarningException {

        if (hasAveraging == null)
            hasAveraging = proxy.hasAveraging();
        return hasAveraging;
    }

    public Boolean has6HzProfiling() throws RBRFatalException,
            RBRErrorException, RBRWarningException {

        if (has6HzProfiling == null)
            has6HzProfiling = proxy.has6HzProfiling();
        return has6HzProfiling;
    }

    public Boolean hasThresholding() throws RBRFatalException,
            RBRErrorException, RBRWarningException {

        if (hasThresholding == null)
            hasThresholding = proxy.hasThresholding();
        return hasThresholding;
    }

    public Boolean hasWaves() throws RBRFatalException, RBRWarningException,
            RBRErrorException {

        if (hasWaves == null)
            hasWaves = proxy.hasWaves();
        return hasWaves;
    }

    public Boolean hasEngineeringUnitsOutput() throws RBRFatalException,
            RBRErrorException, RBRWarningException {

        if (hasEngineeringUnitsOutput == null)
            hasEngineeringUnitsOutput = proxy.hasEngineeringUnitsOutput();
        return hasEngineeringUnitsOutput;
    }

    public Boolean hasExternalPowerConnector() throws RBRFatalException,
            RBRErrorException, RBRWarningException {

        if (hasExternalPowerConnector == null)
            hasExternalPowerConnector = proxy.hasExternalPowerConnector();
        return hasExternalPowerConnector;
    }

    public Boolean hasStreaming() throws RBRFatalException,
            RBRErrorException, RBRWarningException {

        if (hasStreaming == null)
            hasStreaming = proxy.hasStreaming();
        return hasStreaming;
    }

    /**
     * Cached until factorySetLoggerConversionTime overwrites it.
     */
    public Integer getInstrumentSampleConversionDelay()
            throws RBRFatalException, RBRWarningException, RBRErrorException {

        if (instrumentSampleConversionDelay == null)
            instrumentSampleConversionDelay = proxy
                    .getInstrumentSampleConversionDelay();
        return instrumentSampleConversionDelay;
    }

    public Integer getInstrumentSampleLatency() throws RBRFatalException,
            RBRErrorException, RBRWarningException {

        // Cached until factorySetLoggerLatency overwrites it.
        if (instrumentSampleLatency == null)
            instrumentSampleLatency = proxy.getInstrumentSampleLatency();
        return instrumentSampleLatency;
    }

    public String getMemoryType() throws RBRFatalException,
            RBRErrorException, RBRWarningException {

        if (memoryType == null)
            memoryType = proxy.getMemoryType();
        return memoryType;
    }

    public Boolean factoryIsCapableBatteryReadout()
            throws RBRFatalException, RBRWarningException, RBRErrorException {

        if (isCapableBatteryReadout == null)
            isCapableBatteryReadout = proxy.factoryIsCapableBatteryReadout();
        return isCapableBatteryReadout;
    }

    public Boolean factoryIsCapableAveraging() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        if (isCapableAveraging == null)
            isCapableAveraging = proxy.factoryIsCapableAveraging();
        return isCapableAveraging;
    }

    public Boolean factoryIsCapableProfiling() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        if (isCapableProfiling == null)
            isCapableProfiling = proxy.factoryIsCapableProfiling();
        return isCapableProfiling;
    }

    public Boolean factoryIsCapableThresholding() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        if (isCapableThresholding == null)
            isCapableThresholding = proxy.factoryIsCapableThresholding();
        return isCapableThresholding;
    }

    public Boolean factoryIsCapableHysteresis() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        if (isCapableHysteresis == null)
            isCapableHysteresis = proxy.factoryIsCapableHysteresis();
        return isCapableHysteresis;
    }

    public Boolean factoryIsCapableHFsampling() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        if (isCapableHFsampling == null)
            isCapableHFsampling = proxy.factoryIsCapableHFsampling();
        return isCapableHFsampling;
    }

    public Boolean factoryIsCapableWaves() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        if (isCapableWaves == null)
            isCapableWaves = proxy.factoryIsCapableWaves();
        return isCapableWaves;
    }

    public Boolean factoryIsCapableEngUnits() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        if (isCapableEngUnits == null)
            isCapableEngUnits = proxy.factoryIsCapableEngUnits();
        return isCapableEngUnits;
    }

    public Boolean factoryIsCapableModemCtr() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        if (isCapableModemCtr == null)
            isCapableModemCtr = proxy.factoryIsCapableModemCtr();
        return isCapableModemCtr;
    }

    public Boolean factoryIsCapablePuck() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        if (isCapablePuck == null)
            isCapablePuck = proxy.factoryIsCapablePuck();
        return isCapablePuck;
    }

    public Boolean factoryIsCapableRealtime() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        if (isCapableRealtime == null)
            isCapableRealtime = proxy.factoryIsCapableRealtime();
        return isCapableRealtime;
    }

    public Boolean factoryIsCapableExtPower() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        if (isCapableExtPower == null)
            isCapableExtPower = proxy.factoryIsCapableExtPower();
        return isCapableExtPower;
    }

    public Boolean hasBatteryVoltage() throws RBRFatalException,
            RBRErrorException, RBRWarningException {
        if (hasBatteryVoltage == null)
            hasBatteryVoltage = proxy.hasBatteryVoltage();
        return hasBatteryVoltage;
    }

    public Boolean hasSerialDuringRealtime() throws RBRFatalException,
            RBRErrorException, RBRWarningException {
        if (hasSerialDuringRealTime == null)
            hasSerialDuringRealTime = proxy.hasSerialDuringRealtime();
        return hasSerialDuringRealTime;
    }

    /**
     * Cached after the first successful proxy call, and later calls return the same array
     * reference.
     */
    public Object[] getInstrumentChannels() throws RBRFatalException,
            RBRErrorException, RBRWarningException {

        if (channelsFoundInConfigTable == null)
            channelsFoundInConfigTable = proxy.getInstrumentChannels();
        return channelsFoundInConfigTable;
    }

    public Integer[] getInstrumentChannelAddresses() throws RBRFatalException,
            RBRErrorException, RBRWarningException {

        if (channelAddressesFoundInConfigTable == null)
            channelAddressesFoundInConfigTable = proxy
                    .getInstrumentChannelAddresses();
        return channelAddressesFoundInConfigTable;
    }

    /**
     * Returns null until an interrogation run completes, and the same array afterwards until
     * another run replaces it.
     */
    public String[] getChannelsFoundFromFrontEndCardInterrogation() {

        return channelsFoundFromFrontEndCardInterrogation;

    }

    public Integer[] getChannelAddressesFoundFromFrontEndCardInterrogation() {

        return channelAddressesFoundFromFrontEndCardInterrogation;
    }

    /**
     * Not cached: every call asks the proxy for the given channel.
     */
    public Integer getAutoRangingGainSwitchingMode(int channelNumber)
            throws RBRFatalException, RBRErrorException, RBRWarningException {
        return proxy.getAutoRangingGainSwitchingMode(channelNumber);
    }

    public Integer getAutoRangingSensorType(int channelNumber)
            throws RBRFatalException, RBRErrorException, RBRWarningException {
        return proxy.getAutoRangingSensorType(channelNumber);
    }

    public void factoryOpenFrontEndCommsChannel() throws RBRFatalException,
            RBRErrorException, RBRWarningException {
        proxy.factoryOpenFrontEndCommsChannel();
    }

    /**
     * Private, called only from FrontEndCommsInterrogation, after factoryOpenFrontEndCommsChannel.
     */
    private void factoryInterrogateFrontEndCards() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        proxy.factoryInterrogateFrontEndCards();
    }

    /**
     * Asks the proxy to stop first. If the local thread is still alive, it raises that thread's
     * stop flag, drops the reference and starts a 12-second blanking countdown, unless a countdown
     * is already alive. If the thread has already finished, it started its own countdown, so
     * nothing more happens here.
     */
    public void factoryStopInterrogationOfFrontEndCards()
            throws RBRFatalException, RBRWarningException, RBRErrorException {

        if (isCapableFrontEndComms) {
            proxy.factoryStopInterrogationOfFrontEndCards();

            if (frontEndCommsInterrogation != null
                    && frontEndCommsInterrogation.isAlive()) {
                frontEndCommsInterrogation.stopInterrogation();
                frontEndCommsInterrogation = null;
                // see if the blanking has already been started
                if (frontEndCommsBlankingPeriod == null
                        || !frontEndCommsBlankingPeriod.isAlive()) {
                    // Setting 12 before start means a poll made just after this call reads 12, not
                    // a stale 0, before run resets it.
                    frontEndCommsBlankingPeriodRemaining = 12;
                    frontEndCommsBlankingPeriod = new FrontEndCommsBlankingPeriod();
                    frontEndCommsBlankingPeriod.start();
                }

            }

        }
    }

    /**
     * Private polling helpers, used only by the interrogation thread.
     */
    private boolean isFinishedFrontEndInterrogation() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        return proxy.isFinishedFrontEndInterrogation();
    }

    private Object[] retrieveFrontEndCardDetails() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        return proxy.retrieveFrontEndCardDetails();
    }

    public Integer factoryGetCurrentPicInterrogationAddress()
            throws RBRFatalException, RBRWarningException, RBRErrorException {

        return proxy.factoryGetCurrentPicInterrogationAddress();
    }

    /**
     * Called at the end of each blanking countdown with true.
     */
    private void setFSMOKToPing(boolean bool) throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        proxy.setFSMOKToPing(bool);
    }

    /**
     * The cache is written before the proxy call. If the proxy throws, hasAveraging already holds
     * the new value, and the same order applies to the other cached factorySet* setters.
     */
    public void factorySetCapableAveraging(boolean bool)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.hasAveraging = bool;
        proxy.factorySetCapableAveraging(bool);
    }

    public void factorySetCapableProfiling(boolean bool)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.has6HzProfiling = bool;
        proxy.factorySetCapableProfiling(bool);
    }

    public void factorySetCapableThresholding(boolean bool)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.hasThresholding = bool;
        proxy.factorySetCapableThresholding(bool);
    }

    public void factorySetCapableHysteresis(boolean bool)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.hasHysteresis = bool;
        proxy.factorySetCapableHysteresis(bool);

    }

    public void factorySetCapableHFsampling(boolean bool)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.hasHighRateSamplingFrequency = bool;
        proxy.factorySetCapableHFsampling(bool);
    }

    public void factorySetCapableWaves(boolean bool) throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        this.hasWaves = bool;
        proxy.factorySetCapableWaves(bool);
    }

    /**
     * Both this setter and factorySetEngineeringUnitsOutputEnabled write
     * hasEngineeringUnitsOutput, so whichever runs last decides what hasEngineeringUnitsOutput
     * returns.
     */
    public void factorySetCapableEngUnits(boolean bool) throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        this.hasEngineeringUnitsOutput = bool;
        proxy.factorySetCapableEngUnits(bool);
    }

    /**
     * No cache field is touched, so the change is visible only through the proxy.
     */
    public void factorySetCapableExtendedDataRange(boolean bool)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        proxy.factorySetCapableExtendedDataRange(bool);

    }

    public void factorySetCapableModemCtr(boolean bool)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.isCapableModemCtr = bool;
        proxy.factorySetCapableModemCtr(bool);
    }

    /**
     * Writes hasStreaming, which is what hasStreaming returns.
     */
    public void factorySetCapableRealtime(boolean bool)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.hasStreaming = bool;
        proxy.factorySetCapableRealtime(bool);
    }

    public void factorySetCapablePuck(boolean bool) throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        this.isCapablePuck = bool;
        proxy.factorySetCapablePuck(bool);
    }

    public void factorySetCapableMultiDropRS485(boolean bool)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        proxy.factorySetCapableMultiDropRS485(bool);
    }

    public void factorySetCapableExtPower(boolean bool)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.hasExternalPowerConnector = bool;
        proxy.factorySetCapableExtPower(bool);

    }

    /**
     * Not cached locally; isBatteryVoltageDuringRealtimeEnabled reads the value back from the
     * proxy.
     */
    public void setBatteryVoltageDuringRealtimeEnabled(boolean bool)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        proxy.setBatteryVoltageDuringRealtimeEnabled(bool);
    }

    public void setSerialDuringRealtimeEnabled(boolean bool)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        proxy.setSerialDuringRealtimeEnabled(bool);
    }

    public void factorySetEngineeringUnitsOutputEnabled(boolean bool)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.hasEngineeringUnitsOutput = bool;
        proxy.factorySetEngineeringUnitsOutputEnabled(bool);
    }

    public void setSamplingLEDEnabled(boolean bool) throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        proxy.setSamplingLEDEnabled(bool);
    }

    public void setAutoRun(boolean bool) throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        proxy.setAutoRun(bool);

    }

    public void resetStartCharacteristics() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        proxy.resetStartCharacteristics();

    }

    public String getCurrentInterrogationAddress() {
        return this.currentInterrogationAddress;
    }

    public Boolean isInterrogatingFrontEndCards() {
        return this.isInterrogatingFrontEndCards;
    }

    public Boolean didInterrogatingFrontEndCardsFail() {
        return errorInterrogatingFrontEndCards;
    }

    public String getInterrogatingFrontEndCardsErrorMessage() {
        return interrogationErrorMessage;
    }

    public Integer getFrontEndCommsBlankingPeriodRemaining() {
        return frontEndCommsBlankingPeriodRemaining;
    }

    public void setNewStartCharacteristics() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        proxy.setNewStartCharacteristics();

    }

    public String getInstrumentIDString() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        return proxy.getInstrumentIDString();
    }

    public void configInstrumentIDString(String iDString)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        proxy.configInstrumentIDString(iDString);
    }

    public void setAutoRangingFixedGain(int channel, int gain)
            throws RBRFatalException, RBRErrorException, RBRWarningException {
        proxy.setAutoRangingFixedGain(channel, gain);
    }

    public void setAutoRangingGainSwitchingMode(int channel, int mode)
            throws RBRFatalException, RBRErrorException, RBRWarningException {
        proxy.setAutoRangingGainSwitchingMode(channel, mode);

    }

    public void setAutoRangingSensorType(int channel, int sensorType)
            throws RBRFatalException, RBRErrorException, RBRWarningException {
        proxy.setAutoRangingSensorType(channel, sensorType);
    }

    public void factorySetBasicConfigurationTable(char[] basicConfigTable)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        proxy.factorySetBasicConfigurationTable(basicConfigTable);
    }

    /**
     * Later calls to getInstrumentSampleLatency return newLatency without asking the proxy.
     */
    public void factorySetLoggerLatency(Integer newLatency)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.instrumentSampleLatency = newLatency;
        proxy.factorySetLoggerLatency(newLatency);

    }

    public void factorySetLoggerConversionTime(Integer newConversionTime)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.instrumentSampleConversionDelay = newConversionTime;
        proxy.factorySetLoggerConversionTime(newConversionTime);

    }

    public void factoryWriteConfigurationTable() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        proxy.factoryWriteConfigurationTable();

    }

    public void factorySetHasGenericSerial(Boolean hasGenericSerial)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        proxy.factorySetHasGenericSerial(hasGenericSerial);

    }

    public void factoryWriteAdvancedFeatureConfigTable()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        proxy.factoryWriteAdvancedFeatureConfigTable();
    }

    public void factoryWriteSuppresstionMask() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        proxy.factoryWriteSuppresstionMask();
    }

    public void factoryWriteExtendedConfigurationTable()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        proxy.factoryWriteExtendedConfigurationTable();
    }

    public void writeAutorangingInformation() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        proxy.writeAutorangingInformation();
    }

    /**
     * Replaces the value primed by initialise, so getFactoryDefaultConnectionSpeed returns this
     * one from then on.
     */
    public void setFactoryDefaultConnectionSpeed(Integer connectionSpeed)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.connectionSpeed = connectionSpeed;
        proxy.setFactoryDefaultConnectionSpeed(connectionSpeed);

    }

    public void factorySetLoggerModemFrontPorch(Integer modemFrontPorch)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.modemFrontPorch = modemFrontPorch;
        proxy.factorySetLoggerModemFrontPorch(modemFrontPorch);
    }

    public void factorySetLoggerModemBackPorch(Integer modemBackPorch)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.modemBackPorch = modemBackPorch;
        proxy.factorySetLoggerModemBackPorch(modemBackPorch);
    }

    /**
     * Caches both levels before sending them together, and getModemActiveLevel then returns the
     * new active level.
     */
    public void factorySetModemDTRLevels(Integer modemActiveLevel,
            Integer modemInactiveLevel) throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        this.modemActiveLevel = modemActiveLevel;
        this.modemInactiveLevel = modemInactiveLevel;
        proxy.factorySetModemDTRLevels(modemActiveLevel, modemInactiveLevel);

    }

    public void factoryWriteFactoryModemCtrl() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        proxy.factoryWriteFactoryModemCtrl();

    }

    public void factoryResetCalibrationCoefficients(String filePath)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        proxy.factoryResetCalibrationCoefficients(filePath);
    }

    public boolean isCalibrated() throws RBRFatalException, RBRErrorException,
            RBRWarningException {
        return proxy.isCalibrated();
    }

    public ICalibration[] getCalibrationCoefficients() throws RBRFatalException,
            RBRErrorException, RBRWarningException {
        return proxy.getCalibrationCoefficients();
    }

    public ICalibration[] getDefaultCalibrationCoefficients()
            throws RBRFatalException, RBRErrorException, RBRWarningException {
        return proxy.getDefaultCalibrationCoefficients();
    }

    public void setCalibrationCoefficients(ICalibration[] calibrations)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        proxy.setCalibrationCoefficients(calibrations);
    }

    /**
     * Uncached pass-through reads: each call asks the proxy again.
     */
    public Integer factoryGetAveragingLevel() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        return proxy.factoryGetAveragingLevel();
    }

    public Integer factoryGetThresholdingLevel() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        return proxy.factoryGetThresholdingLevel();
    }

    public Boolean fatcoryHasUVComms() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        return proxy.fatcoryHasUVComms();
    }

    public Integer factoryGetAdvancedCommsLevel() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        return proxy.factoryGetAdvancedCommsLevel();
    }

    public Integer factoryGetStartCharLevel() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        return proxy.factoryGetStartCharLevel();
    }

    public Integer factoryGetEngUnitsLevel() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        return proxy.factoryGetEngUnitsLevel();
    }

    /**
     * These enabled-state reads are not cached, so they reflect the proxy at the time of the call.
     */
    public Boolean isEngineeringUnitsOutputEnabled() throws RBRFatalException,
            RBRErrorException, RBRWarningException {

        return proxy.isEngineeringUnitsOutputEnabled();
    }

    public Boolean isSerialDuringRealtimeEnabled() throws RBRFatalException,
            RBRErrorException, RBRWarningException {
        return proxy.isSerialDuringRealtimeEnabled();
    }

    public Boolean isBatteryVoltageDuringRealtimeEnabled()
            throws RBRFatalException, RBRErrorException, RBRWarningException {
        return proxy.isBatteryVoltageDuringRealtimeEnabled();
    }

    public Boolean isAutoRunEnabled() throws RBRFatalException,
            RBRErrorException, RBRWarningException {
        return proxy.isAutoRunEnabled();
    }

    public Boolean isPowerAlwaysOnEnabled() throws RBRFatalException,
            RBRErrorException, RBRWarningException {
        return proxy.isPowerAlwaysOnEnabled();
    }

    public Boolean isSamplingLEDEnabled() throws RBRFatalException,
            RBRErrorException, RBRWarningException {
        return proxy.isSamplingLEDEnabled();
    }

    public Integer factoryGetModemCtrLevel() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        return proxy.factoryGetModemCtrLevel();
    }

    public void readModemConfigurationTable() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        proxy.readModemConfigurationTable();
    }

    /**
     * Cached until factorySetLoggerModemFrontPorch overwrites it.
     */
    public Integer getModemFrontPorch() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        if (modemFrontPorch == null)
            modemFrontPorch = proxy.getModemFrontPorch();
        return modemFrontPorch;
    }

    public Integer getModemBackPorch() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        if (modemBackPorch == null)
            modemBackPorch = proxy.getModemBackPorch();
        return modemBackPorch;
    }

    public Integer getModemActiveLevel() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        if (modemActiveLevel == null)
            modemActiveLevel = proxy.getModemActiveLevel();
        return modemActiveLevel;
    }

    public Boolean factoryGHasTestingCapability() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        return proxy.factoryGHasTestingCapability();
    }

    public Double getMinimumWinVersionRequired() throws RBRFatalException,
            RBRErrorException, RBRWarningException {
        return proxy.getMinimumWinVersionRequired();
    }

    public Integer getMemoryCapacity() throws RBRFatalException,
            RBRErrorException, RBRWarningException {

        return proxy.getMemoryCapacity();
    }

    /**
     * Filled during initialise in the normal flow, so later calls usually return the cached value.
     */
    public Integer getFactoryDefaultConnectionSpeed() throws RBRFatalException,
            RBRWarningException, RBRErrorException {

        if (connectionSpeed == null)
            connectionSpeed = proxy.getFactoryDefaultConnectionSpeed();
        return connectionSpeed;
    }

    public Integer factoryGetMaxDownloadBaud() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        return proxy.factoryGetMaxDownloadBaud();
    }

    public Integer factoryGetRSCommLevel() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        return proxy.factoryGetRSCommLevel();
    }

    public Boolean factoryHasPuck() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        return proxy.factoryHasPuck();
    }

    public Boolean factoryHasMultiDrop() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        return proxy.factoryHasMultiDrop();
    }

    /**
     * Forwards to getAutoRangingFixedGains on the proxy, with no caching.
     */
    public Integer getAutoRangingFixedGain(Integer channelNumber)
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return proxy.getAutoRangingFixedGains(channelNumber);
    }

    public Boolean factoryIsCapableMultiDropRS485() throws RBRFatalException,
            RBRWarningException, RBRErrorException {
        return proxy.factoryIsCapableMultiDropRS485();
    }

    public void propertyChange(PropertyChangeEvent event) {

    }

    /**
     * Not cached. On RBRInstrumentException it logs "severity:message" and returns null.
     */
    public String getFirmwareString() {
        try {
            return proxy.getFirmwareString();
        } catch (RBRInstrumentException e) {
            debugLogger.error(new StringBuilder(String.valueOf(e.getSeverity()))
                    .append(":").append(e.getMessage()).toString());
        }

        return null;
    }

    public boolean hasSamplingLED() throws RBRFatalException,
            RBRErrorException, RBRWarningException {

        return proxy.hasSamplingLED();
    }

    public boolean hasInhibitDataStorage() throws RBRFatalException,
            RBRErrorException, RBRWarningException {
        return proxy.hasInhibitDataStorage();
    }

    public void setInhibitDataStorageEnabled(Boolean inhibitDataStorageEnabled)
            throws RBRFatalException, RBRErrorException, RBRWarningException {
        proxy.setInhibitDataStorageEnabled(inhibitDataStorageEnabled);
    }

    public void set6HzProfilingEnabled(Boolean profilingEnabled)
            throws RBRFatalException, RBRErrorException, RBRWarningException {
        proxy.set6HzProfilingEnabled(profilingEnabled);
    }

    /**
     * Empty: shutting down stops no thread started by this class.
     */
    public void shutdown() {
       
    }

    public void switchToNormalMode() throws RBRFatalException,
            RBRErrorException, RBRWarningException {
        proxy.switchToNormalMode();
    }

    /**
     * Always false for this model.
     */
    public boolean isMicroSalinometer() {
        return false;
    }

    /**
     * Passing false lets a waiting FrontEndCommsInterrogation move past its one-second wait loop.
     */
    public void setisInitialising(boolean initialising) {
        this.isInitialising = initialising;
    }

    public Boolean isInitialising() {
        return this.isInitialising;
    }

    public boolean isInhibitDataStorageEnabled() throws RBRFatalException,
            RBRErrorException, RBRWarningException {

        return proxy.isInhibitDataStorageEnabled();
    }

    public boolean is6HzProfilingEnabled() throws RBRFatalException,
            RBRErrorException, RBRWarningException {

        return proxy.is6HzProfilingEnabled();
    }

    /**
     * Counts down about 12 seconds in one-second steps, for example 12, 11, ..., 0 after twelve
     * sleeps. An interrupt is logged and the count still drops, so it shortens one step instead of
     * ending the countdown. After the count reaches 0, setFSMOKToPing(true) goes to the proxy.
     */
    public class FrontEndCommsBlankingPeriod extends Thread {

        public void run() {

            frontEndCommsBlankingPeriodRemaining = 12;
            while (frontEndCommsBlankingPeriodRemaining > 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    debugLogger.fatal(e.getMessage());
                }
                frontEndCommsBlankingPeriodRemaining--;
            }

            try {
                // Fatal-level logging only: a failure here is not reported through any flag that
                // callers poll.
                setFSMOKToPing(true);
            } catch (RBRInstrumentException e) {
                debugLogger.fatal(e.getMessage());
            }
        }

    }

    /**
     * Runs one interrogation of the front-end cards and reports its progress through the outer
     * class's fields, which callers poll.
     */
    private class FrontEndCommsInterrogation extends Thread {

        /**
         * Raised from another thread by stopInterrogation, and read only inside the polling loop.
         */
        Boolean stop = false;

        public void run() {

            try {
                // Resetting the error flag at the start makes each run report only its own
                // failure.
                isInterrogatingFrontEndCards = true;
                errorInterrogatingFrontEndCards = false;

                // Sleeps in one-second steps until setisInitialising(false) is called; interrupts
                // are logged and waiting continues.
                while (isInitialising()) {

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        debugLogger.error(e.getMessage());
                    }

                }
                debugLogger.info("Starting to interrogate front end cards");
                // The channel is opened before interrogation starts, and this order is kept here.
                factoryOpenFrontEndCommsChannel();
                factoryInterrogateFrontEndCards();

                while (!isFinishedFrontEndInterrogation()) {
                    // The stop flag is only checked in this polling loop, once every 200 ms. A
                    // stop requested during the initialising wait takes effect only after that
                    // wait ends. Returning here clears isInterrogatingFrontEndCards
                    // and starts no blanking period. factoryStopInterrogationOfFrontEndCards
                    // starts that period instead.
                    if (stop) {
                        isInterrogatingFrontEndCards = false;
                        return;
                    }
                    // A null address leaves the previous string in place. As examples, 5 becomes
                    // "5" then "05", 171 becomes "ab" then "AB", and 300 stays three characters as
                    // "12C".
                    Integer currentInterrogationAddress = factoryGetCurrentPicInterrogationAddress();
                    if (currentInterrogationAddress != null) {
                        // two-digit upper-case hex address
                        String currentAddress = Integer
                                .toHexString(currentInterrogationAddress);
                        if (currentAddress.length() < 2)
                            currentAddress = new StringBuilder("0").append(
                                    currentAddress).toString();

                        ClientFactoryModel.this.currentInterrogationAddress = currentAddress
                                .toUpperCase();
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        debugLogger.error(e.getMessage());
                    }
                }

                debugLogger.info("Front end card interrogation has completed");
                // Each element is expected to be an Object[] with the channel name String at index
                // 0 and the address Integer at index 1. An empty result yields two zero-length
                // arrays.
                Object[] frontEndDetails = retrieveFrontEndCardDetails();
                channelsFoundFromFrontEndCardInterrogation = new String[frontEndDetails.length];
                channelAddressesFoundFromFrontEndCardInterrogation = new Integer[frontEndDetails.length];
                for (int writePos = 0; writePos < channelsFoundFromFrontEndCardInterrogation.length; writePos++) {
                    Object[] cardDetail = (Object[]) frontEndDetails[writePos];

                    channelsFoundFromFrontEndCardInterrogation[writePos] = (String) cardDetail[0];
                    channelAddressesFoundFromFrontEndCardInterrogation[writePos] = (Integer) cardDetail[1];
                }

                // The countdown starts only on normal completion; the stop and error paths start
                // none here.
                frontEndCommsBlankingPeriod = new FrontEndCommsBlankingPeriod();
                frontEndCommsBlankingPeriod.start();

                debugLogger.error("Leaving FrontEndInterrogationThread");
                isInterrogatingFrontEndCards = false;
            } catch (RBRInstrumentException instrument) {
                interrogationErrorMessage = instrument.getMessage();
                errorInterrogatingFrontEndCards = true;
                isInterrogatingFrontEndCards = false;
                debugLogger.error(instrument.getMessage());

            }

        }

        /**
         * Only sets the flag; the thread notices it at its next poll.
         */
        public void stopInterrogation() {
            stop = true;
        }

    }

    /**
     * isObtainingSFInfo is true while the lookup runs, and the finally block clears it even when
     * SalesForceException is thrown. The factory list options are set up before the description is
     * fetched. getSerialID returns the cached ID, or asks the proxy when none is cached, so the
     * lookup key depends on what is known when the thread reaches that line.
     */
    public class SFInitialisationThread extends Thread {
        public void run() {
            isObtainingSFInfo = true;
            try {
                sfManager = new SalesforceManager();
                sfManager.setupFactoryListOptions();
                sfDescription = sfManager.getSFDescription(getSerialID());
            } catch (SalesForceException e) {
                debugLogger.error(e.getMessage());
            } finally {
                isObtainingSFInfo = false;
            }

        }
    }

    /**
     * Overwrites the cache, so getSerialID stops asking the proxy. If it runs before the lookup
     * thread reads the ID, that lookup uses this value.
     */
    public void setSerialID(String id) {
        this.serialID = id;
    }

    /**
     * Overwrites the cached model used by getModel and getInstrumentName.
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * No dataset is kept: setDataset ignores its argument and getDataset always returns null.
     */
    public void setDataset(IDataset dataset) {
    }

    public IDataset getDataset() {
        return null;
    }

    /**
     * Ignores its argument.
     */
    public void setINStatContainer(INStatContainer iNStatContainer) {

    }

}
