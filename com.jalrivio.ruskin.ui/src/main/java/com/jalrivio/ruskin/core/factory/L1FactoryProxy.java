/*
 * Exposes the instrument's factory-programming operations to the UI side by forwarding each call,
 * one to one, to the inherited server object from L1Proxy. The calls fall into a few groups:
 * capability queries, capability and setting setters, level and modem getters, table-write
 * commands that take no arguments, and a front-end card interrogation sequence. No method here
 * changes arguments or results, catches exceptions, or keeps state of its own. Every fatal, error
 * or warning exception the server raises passes straight to the caller. Any order these calls need
 * is not enforced at this layer.
 */
package com.jalrivio.ruskin.core.factory;

import com.jalrivio.ruskin.core.logger.L1Proxy;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.L1ServerModel;

import java.net.MalformedURLException;

/**
 * Encapsulates the classes that provide various L1 Ruskin factory programming functions
 *
 */
public class L1FactoryProxy extends L1Proxy {

    /**
     * The server model goes only to L1Proxy, and that constructor is where the declared
     * MalformedURLException can arise. This class adds no setup of its own, so the superclass's
     * handling of this argument decides which object receives every call made through the
     * inherited server field below.
     */
    public L1FactoryProxy( L1ServerModel server ) throws MalformedURLException {
        super( server );
    }

    /**
     * This query and the battery-readout and averaging queries return primitive boolean. From
     * profiling onward the capability queries return Boolean, so only those later ones can hand a
     * null back to a caller who unboxes the result.
     */
    public boolean factoryIsCapableFrontEndComms()
            throws RBRFatalException, RBRErrorException, RBRWarningException {
        return (server.factoryIsCapableFrontEndComms());
    }

    /**
     * The value is returned boxed as Integer, with no default applied here. A caller that unboxes
     * it into an int should be ready for a null if the server yields one.
     */
    public Integer getInstrumentSampleConversionDelay()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.getInstrumentSampleConversionDelay());
    }

    public boolean factoryIsCapableBatteryReadout()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.factoryIsCapableBatteryReadout());
    }

    public boolean factoryIsCapableAveraging()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.factoryIsCapableAveraging());
    }

    /**
     * This query and the following capability queries up to external power share the same shape.
     * Each one returns the server's Boolean answer unchanged, with no caching, so repeated calls
     * reach the server every time.
     */
    public Boolean factoryIsCapableProfiling()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.factoryIsCapableProfiling());
    }

    public Boolean factoryIsCapableThresholding()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.factoryIsCapableThresholding());
    }

    public Boolean factoryIsCapableHysteresis()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.factoryIsCapableHysteresis());
    }

    public Boolean factoryIsCapableHFsampling()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.factoryIsCapableHFsampling());
    }

    public Boolean factoryIsCapableWaves()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.factoryIsCapableWaves());
    }

    public Boolean factoryIsCapableEngUnits()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.factoryIsCapableEngUnits());
    }

    public Boolean factoryIsCapableModemCtr()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.factoryIsCapableModemCtr());
    }

    public Boolean factoryIsCapablePuck()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.factoryIsCapablePuck());
    }

    public Boolean factoryIsCapableRealtime()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.factoryIsCapableRealtime());
    }

    public Boolean factoryIsCapableExtPower()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.factoryIsCapableExtPower());
    }

    /**
     * The array is returned exactly as the server gives it, and no copy is made in this method.
     * How the addresses are ordered or indexed is decided entirely by the server.
     */
    public Integer[] getInstrumentChannelAddresses()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return ( server.getInstrumentChannelAddresses() );
    }

    /**
     * This is a separate server call from factoryIsCapableHysteresis. The proxy does not derive
     * one answer from the other, so the two may be queried independently.
     */
    public boolean factoryHasHysteresis()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.factoryHasHysteresis());
    }

    /**
     * This only forwards the request to open the channel. Any check that the instrument supports
     * front-end comms, as reported by factoryIsCapableFrontEndComms, is left to the caller or the
     * server.
     */
    public void factoryOpenFrontEndCommsChannel()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factoryOpenFrontEndCommsChannel();
    }

    /**
     * slotIdx is passed through without a range check. An out-of-range slot is therefore handled,
     * or rejected, only on the server side.
     */
    public String getFrontEndCard( int slotIdx )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.getFrontEndCard(slotIdx));
    }

    /**
     * This starts interrogation but adds no waiting of its own. A caller that wants to know when
     * it is done can poll isFinishedFrontEndInterrogation and then call
     * retrieveFrontEndCardDetails. Stopping goes through factoryStopInterrogationOfFrontEndCards.
     */
    public void factoryInterrogateFrontEndCards()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factoryInterrogateFrontEndCards();
    }

    public void factoryStopInterrogationOfFrontEndCards()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factoryStopInterrogationOfFrontEndCards();
    }

    public boolean isFinishedFrontEndInterrogation()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.isFinishedFrontEndInterrogation());
    }

    /**
     * The details come back as an untyped Object array. The caller must know the element types,
     * since no casting or checking happens in this method.
     */
    public Object[] retrieveFrontEndCardDetails()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.retrieveFrontEndCardDetails());
    }

    /**
     * This returns the interrogation address the server currently reports. Its meaning while
     * interrogation is or is not running depends on the server.
     */
    public Integer factoryGetCurrentPicInterrogationAddress()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.factoryGetCurrentPicInterrogationAddress());
    }

    /**
     * The flag is forwarded as given. Nothing in this class reads it back.
     */
    public void setFSMOKToPing( boolean isOK )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.setFSMOKToPing(isOK);
    }

    /**
     * Each capability setter, starting here, forwards a single boolean to the matching server
     * method. Most of them pair with a factoryIsCapable query in this class that reads the
     * capability back.
     */
    public void factorySetCapableProfiling( boolean isCapable )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetCapableProfiling(isCapable);
    }

    public void factorySetCapableThresholding( boolean isCapable  )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetCapableThresholding(isCapable);
    }

    public void factorySetCapableAveraging( boolean isCapable  )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetCapableAveraging(isCapable);
    }

    public void factorySetCapableHysteresis( boolean isCapable  )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetCapableHysteresis(isCapable);
    }

    public void factorySetCapableHFsampling( boolean isCapable  )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetCapableHFsampling(isCapable);
    }

    public void factorySetCapableWaves( boolean isCapable  )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetCapableWaves(isCapable);
    }

    public void factorySetCapableEngUnits( boolean isCapable  )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetCapableEngUnits(isCapable);
    }

    /**
     * This setter has no matching capability query in this class, so its effect cannot be read
     * back through this proxy.
     */
    public void factorySetCapableExtendedDataRange( boolean isCapable  )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetCapableExtendedDataRange(isCapable);
    }

    public void factorySetCapableModemCtr( boolean isCapable  )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetCapableModemCtr(isCapable);
    }

    public void factorySetCapableRealtime( boolean isCapable  )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetCapableRealtime(isCapable);
    }

    public void factorySetCapablePuck( boolean isCapable  )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetCapablePuck(isCapable);
    }

    public void factorySetCapableMultiDropRS485( boolean isCapable  )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetCapableMultiDropRS485(isCapable);
    }

    public void factorySetCapableExtPower( boolean isCapable  )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetCapableExtPower(isCapable);
    }

    /**
     * This flag and the serial-during-realtime flag are separate server calls. Enabling one does
     * nothing to the other here.
     */
    public void setBatteryVoltageDuringRealtimeEnabled( boolean isEnabled )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.setBatteryVoltageDuringRealtimeEnabled(isEnabled);
    }

    public void setSerialDuringRealtimeEnabled( boolean isEnabled )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.setSerialDuringRealtimeEnabled(isEnabled);
    }

    public void factorySetEngineeringUnitsOutputEnabled( boolean enabled )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetEngineeringUnitsOutputEnabled(enabled);
    }

    /**
     * This takes no arguments. It and setNewStartCharacteristics act only on state held by the
     * server.
     */
    public void resetStartCharacteristics()
            throws RBRFatalException,
            RBRWarningException,
            RBRErrorException {
        server.resetStartCharacteristics();
        
    }

    public void setNewStartCharacteristics()
            throws RBRFatalException,
            RBRWarningException,
            RBRErrorException {
        server.setNewStartCharacteristics();
    }

    public String getInstrumentIDString() throws RBRFatalException, RBRWarningException, RBRErrorException {
        return (server.getInstrumentIDString());
    }

    /**
     * The name is forwarded without any null, length or character check. Those limits, if any, are
     * applied by the server.
     */
    public void configInstrumentIDString( String name )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.configInstrumentIDString(name);
    }

    /**
     * The table array is passed by reference and no copy is made here. A caller that changes it
     * after the call shares the same array with the server.
     */
    public void factorySetBasicConfigurationTable( char[] table )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetBasicConfigurationTable(table);
    }

    /**
     * The Integer is forwarded unboxed-free, so a null latency reaches the server unchanged.
     */
    public void factorySetLoggerLatency( Integer latency )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetLoggerLatency(latency);
    }

    /**
     * The argument is forwarded unchanged as the conversion time.
     */
    public void factorySetLoggerConversionTime( Integer conversionTime )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetLoggerConversionTime(conversionTime);
    }

    /**
     * None of the write commands here take arguments. The content written is whatever the server
     * already holds, for example from earlier setter calls made through this proxy.
     */
    public void factoryWriteConfigurationTable()
            throws RBRFatalException,
            RBRWarningException,
            RBRErrorException {
        server.factoryWriteConfigurationTable();
    }

    public void factoryWriteAdvancedFeatureConfigTable()
            throws RBRFatalException,
            RBRWarningException,
            RBRErrorException {
        server.factoryWriteAdvancedFeatureConfigTable();
    }

    /**
     * This is called under the spelling used by the server method.
     */
    public void factoryWriteSuppresstionMask()
            throws RBRFatalException,
            RBRWarningException,
            RBRErrorException {
        server.factoryWriteSuppresstionMask();
    }

    public void factoryWriteExtendedConfigurationTable()
            throws RBRFatalException,
            RBRWarningException,
            RBRErrorException {
        server.factoryWriteExtendedConfigurationTable();
    }

    /**
     * Like the table writes, this passes no data. What gets written depends entirely on
     * server-side state.
     */
    public void writeAutorangingInformation()
            throws RBRFatalException,
            RBRWarningException,
            RBRErrorException {
        server.writeAutorangingInformation();
    }

    /**
     * The rate is forwarded without checking that it is a supported speed.
     */
    public void setFactoryDefaultConnectionSpeed( Integer defaultCommRate )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.setFactoryDefaultConnectionSpeed(defaultCommRate);
    }

    /**
     * This is a boxed Boolean, so a null reaches the server as is rather than failing here.
     */
    public void factorySetHasGenericSerial( Boolean hasSerial )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetHasGenericSerial( hasSerial );
    }

    /**
     * The front and back porch values are set by separate calls. factoryWriteFactoryModemCtrl is
     * the separate command that takes no arguments for the modem control write.
     */
    public void factorySetLoggerModemFrontPorch( Integer frontPorch )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetLoggerModemFrontPorch( frontPorch );
    }

    public void factorySetLoggerModemBackPorch( Integer backPorch )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetLoggerModemBackPorch( backPorch );
    }

    /**
     * Both parameters are Integer and are passed in the same order. Swapping the arguments at a
     * call site would compile and silently swap their meaning.
     */
    public void factorySetModemDTRLevels( Integer assertLevel, Integer enabledLevel )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factorySetModemDTRLevels( assertLevel, enabledLevel );
    }

    public void factoryWriteFactoryModemCtrl()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factoryWriteFactoryModemCtrl();
    }

    /**
     * The coefficient string is handed over unparsed. Any format validation happens on the server.
     */
    public void factoryResetCalibrationCoefficients(String SBE43oxidationCoeff )
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.factoryResetCalibrationCoefficients( SBE43oxidationCoeff );
    }

    /**
     * The level getters from here on return boxed Integer values straight from the server, with no
     * mapping or default.
     */
    public Integer factoryGetAveragingLevel()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return( server.factoryGetAveragingLevel() );
    }

    public Integer factoryGetThresholdingLevel()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return( server.factoryGetThresholdingLevel() );
    }

    /**
     * This returns the server's UV comms answer as a Boolean, which can be null for an unboxing
     * caller.
     */
    public Boolean fatcoryHasUVComms()
            throws RBRFatalException,
            RBRWarningException,
            RBRErrorException {
        return( server.factoryHasUVComms() );
    }

    public Integer factoryGetAdvancedCommsLevel()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return( server.factoryGetAdvancedCommsLevel() );
    }

    public Integer factoryGetStartCharLevel()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return( server.factoryGetStartCharLevel() );
    }

    public Integer factoryGetEngUnitsLevel()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return( server.factoryGetEngUnitsLevel() );
    }

    public Integer factoryGetModemCtrLevel()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return( server.factoryGetModemCtrLevel() );
    }

    /**
     * The modem getters below take no arguments, and this proxy caches nothing. This call is the
     * one that asks the server to read the modem configuration table.
     */
    public void readModemConfigurationTable()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.readModemConfigurationTable();
    }

    /**
     * This returns the front porch the server currently reports. It may differ from a value
     * recently set with factorySetLoggerModemFrontPorch if that value has not been written and
     * read back.
     */
    public Integer getModemFrontPorch()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return( server.getModemFrontPorch() );
    }

    public Integer getModemBackPorch()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return( server.getModemBackPorch() );
    }

    public Integer getModemActiveLevel()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return( server.getModemActiveLevel() );
    }

    /**
     * This calls the server method of the same spelling and returns its Boolean directly.
     */
    public Boolean factoryGHasTestingCapability()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return( server.factoryGHasTestingCapability() );
    }

    /**
     * This returns the server's maximum download baud as an Integer, with no capping or fallback
     * applied here.
     */
    public Integer factoryGetMaxDownloadBaud()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return( server.factoryGetMaxDownloadBaud() );
    }

    public Integer factoryGetRSCommLevel()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return( server.factoryGetRSCommLevel() );
    }

    public Boolean factoryHasPuck()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return( server.factoryHasPuck() );
    }

    /**
     * This pairs with factorySetCapableMultiDropRS485 above. factoryHasMultiDrop is a separate
     * server query.
     */
    public Boolean factoryIsCapableMultiDropRS485()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return( server.factoryIsCapableMultiDropRS485() );
    }

    /**
     * This returns the firmware text exactly as the server supplies it, without parsing.
     */
    public String getFirmwareString()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return( server.getFirmwareString() );
    }

    public Boolean factoryHasMultiDrop()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        return( server.factoryHasMultiDrop() );
    }

    /**
     * This is forwarded directly. Nothing here tracks which mode the instrument is in before or
     * after the call.
     */
    public void switchToNormalMode()
            throws RBRFatalException, RBRWarningException, RBRErrorException {
        server.switchToNormalMode();
    }
    
}
