/*
 * Declares what the server needs from one connected logging instrument, with no implementation of
 * its own. It covers connection and identity, clock and memory, calibration, the logging schedule,
 * download, realtime streaming, optional features and factory-mode configuration. Optional
 * features mostly come as a has/is/set group: has reports whether the feature exists, is reads its
 * state, and the setter can throw InstrCapabilityUnsupportedException. Many methods declare
 * InstrCommException or a narrower form of it, while capability queries declare nothing. Several
 * long actions are split into a start call plus separate polling or result calls.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationEpisodeDoesNoteExistException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationFailedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNoAnswerException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrSettingFailedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.util.Date;

public interface IRBRLogger 
{
    /**
     * Interface fields are implicitly public, static and final, so every implementer and caller
     * shares this one value of 10 and none can change it.
     */
    public static final int AWAKETIME = 10;
	/**
	 * This is the only method here that declares InterruptedException, so a caller may block in it
	 * and must handle or pass on interruption. Like most queries here it returns a boxed Boolean,
	 * and unboxing a null result in a condition throws NullPointerException.
	 */
	public Boolean isConnected() throws InterruptedException;
	public Date getLastSpokenTo();
	public Date getLastHeardFrom();
	
	/**
	 * Unlike most setters here, this takes a boxed Boolean, so null is a legal argument.
	 */
	public void setWakeupFirst( Boolean value );
	public Boolean getWakeupFirst( );

	public String getInstrumentName();
	
	public String getContainerKey();
	public String getModel();
	public String getSerialID();
	
	public Double getFirmwareVersion();
	public String getFirmwareString();
	
	/**
	 * Channels come back as untyped Object[], so callers must cast each element to whatever type
	 * the implementation stores.
	 */
	public Object[] getInstrumentChannels();
	public char[] getInstrumentChannelAddresses();
	
	/**
	 * Takes a candidate sampling period, latency and channel set as arguments rather than reading
	 * them from the instrument, so the answer can be had before those settings are written.
	 */
	public Boolean isPowerAlwaysOnRequired( Integer samplingPeriod, Integer sampleLatency, Object[] channels );
	
	/**
	 * The autoranging getters and setters are all per channel and declare
	 * InstrCapabilityUnsupportedException; hasAutoranging is the matching capability query.
	 */
	public Integer getAutoRangingFixedgain( int channelNumber ) throws InstrCapabilityUnsupportedException;
	public Integer getAutoRangingGainSwitchingMode( int channelNumber ) throws InstrCapabilityUnsupportedException;
	public Integer getAutoRangingSensorType( int channelNumber ) throws InstrCapabilityUnsupportedException;
	
	public void setAutoRangingGainSwitchingMode( int channelNumber, int mode ) throws InstrCapabilityUnsupportedException;
	public void setAutoRangingFixedgain( int channelNumber, int gain  ) throws InstrCapabilityUnsupportedException;
	public void setAutoRangingSensorType( int channelNumber, int type  ) throws InstrCapabilityUnsupportedException;
	
	public Boolean hasAutoranging();
	
	public String getMemoryType();
	public Integer getMinimumIntegerSamplingPeriod();
	public Double[] getAvailableSubSecondSamplingPeriods();
		
	/**
	 * The factory default speed comes back as a Baudrates constant and can need communication,
	 * while the current speed is read and written as a plain Integer.
	 */
	public Baudrates getFactoryDefaultConnectionSpeed() throws InstrCommException;
	public Integer getConnectionSpeed();	
	/**
	 * Keeps two failure kinds apart: RBRIllegalArgumentException for a speed that is rejected, and
	 * InstrSettingFailedException for a setting that does not take.
	 */
	public void setConnectionSpeed( Integer speed ) throws InstrCommException, RBRIllegalArgumentException, InstrSettingFailedException;

	public String getInstrumentIDString() throws InstrCommException;
	
	public Double getMinimumWinVersionRequired() throws InstrCapabilityUnsupportedException, InstrCommException;
	/**
	 * Capability query for getMinimumWinVersionRequired, which otherwise throws
	 * InstrCapabilityUnsupportedException.
	 */
	public Boolean hasMinimumWinVersionRequired();

	public void setPowerAlwaysOnEnabled( boolean value ) 	throws InstrCapabilityUnsupportedException;
	public Boolean isPowerAlwaysOnEnabled() 				throws InstrCapabilityUnsupportedException;
	
	public void setAutomaticPowerOnEnabled( boolean value ) throws InstrCapabilityUnsupportedException;
	public Boolean isAutoRunEnabled() 						throws InstrCapabilityUnsupportedException;
	
	public Integer getInstrumentSampleLatency();
	
	public void setAutoRun( boolean value );
	public Boolean hasExternalPowerConnector();

	public void setTime( Date time ) throws RBRIllegalArgumentException, InstrCommException;
	public Date getTime( ) throws InstrCommException;
	
	/**
	 * Capacity and header length declare no communication exception, while used, free and stored
	 * sample counts do.
	 */
	public Integer getMemoryCapacity();
	public Integer getMemoryUsed( ) throws InstrCommException;
	public Integer getMemoryFree( ) throws InstrCommException;
	
	public Integer getMemoryHeaderLength();
	public Integer getMemorySamplesStored( ) throws InstrCommException;
	
	public Boolean hasBatteryVoltage();
	public Integer getBatteryVoltage( ) throws InstrCommException, InstrCapabilityUnsupportedException;
	
	public Boolean isCalibrated( ) throws InstrCommException;
	/**
	 * Returns one Boolean per entry rather than a single answer, unlike isCalibrated.
	 */
	public Boolean[] isCalibrationRequired( ) throws InstrCommException;
	/**
	 * Start half of a start-and-poll pair: this returns nothing, and
	 * getCalibrationExpiryCheckProgress reports progress as an IOProgressEventType.
	 */
	public void startCalibrationExpiryCheck();
	public IOProgressEventType getCalibrationExpiryCheckProgress();
	public Date getMostRecentCalibrationTime();
	
	/**
	 * Declares InstrNotCalibratedException, so reading coefficients can fail on an instrument that
	 * holds none.
	 */
	public ICalibration[] getCalibrationCoefficients() throws InstrNotCalibratedException, InstrCommException;
	public void setCalibrationCoefficients( ICalibration[] coefficients ) 
									throws InstrCommException, InstrCalibrationFailedException;

	public Object[] getCalibrationAllEpisode() throws InstrCommException, InstrNotCalibratedException;
	
	public void eraseCalibrationMemory();
	public Double[] getDefaultCalibrationCoefficients( int channelNumber);
		
	/**
	 * Gives the episode count; getCalibrationEpisode below throws
	 * InstrCalibrationEpisodeDoesNoteExistException for an episode number it cannot find.
	 */
	public Integer getCalibrationHistoryNumberOfEpisodes() throws InstrCommException;
	public Object[] getCalibrationEpisode( Integer episodeNumber ) throws InstrCommException, InstrCalibrationEpisodeDoesNoteExistException;

	public void setLoggingEnabled( boolean value ) throws InstrCommException ;
	public Boolean isLoggingEnabled() throws InstrCommException ;
	
	public Object[] getSampleAllChannels( ) throws InstrCommException, InstrNotCalibratedException;
		
	/**
	 * Download is declared as a start call, polling queries for progress and seconds remaining,
	 * stopDownload, and transferDownload, which returns the collected bytes.
	 */
	public void startDownload( boolean fullspeeddownload ) throws InstrCommException, InstrMemoryEmptyException;
	/**
	 * Unlike startDownload, this declares no InstrCommException, only InstrMemoryEmptyException.
	 */
	public void startDownloadFullMemory( boolean fullspeeddownload ) throws  InstrMemoryEmptyException;
	
	public void stopDownload( );
	public Double getDownloadProgress( ) throws InstrCommException;
	public Integer getDownloadSecondsRemaining( ) throws InstrCommException;
	
	public byte[] transferDownload( ) ;
	public Boolean isPublic();
	public Boolean isConnectedViaNetwork();
	public Boolean isKeptAwake();
	public int getTimeTillSleep();
	
	/**
	 * The same instrument state is offered three ways: as text, as a raw Short and as an
	 * RBRInstrumentState value.
	 */
	public String getInstrumentStateString() throws InstrCommException; 
	public Short getInstrumentStateValue() throws InstrCommException; 
	public RBRInstrumentState getInstrumentState() throws InstrCommException;
	
	public void setLoggingStartTime( Date time  ) throws InstrCommException;
	public void setLoggingEndTime( Date time  ) throws InstrCommException;
	
	public Date getLoggingStartTime( ) throws InstrCommException;
	public Date getLoggingEndTime( ) throws InstrCommException;
	
	public Integer getLoggingSamplingPeriod() throws InstrCommException;
	/**
	 * A rejected period gives RBRIllegalArgumentException, while a setting that does not take
	 * gives InstrSettingFailedException.
	 */
	public void setLoggingSamplingPeriod( Integer samplingPeriodInSeconds ) throws InstrCommException , RBRIllegalArgumentException, InstrSettingFailedException;

	public Boolean hasStreaming();
	public Boolean isStreaming() throws InstrCommException;
	public void setStreamingEnabled( boolean enabled) throws InstrCapabilityUnsupportedException, InstrCommException;
	public void setStreamingBaud( Integer baud) throws InstrCapabilityUnsupportedException, RBRIllegalArgumentException;
	/**
	 * Lists five narrow communication exceptions instead of InstrCommException, so a caller can
	 * tell an IO failure, a null return, no answer, an unknown command and a busy instrument
	 * apart.
	 */
	public void readStreamingData() throws InstrCommIOException, InstrCommNullReturnException, InstrCommNoAnswerException, InstrCommUnknownCommandException, InstrCommBusyException;
	
	public Integer getStreamingBaud() throws InstrCommException;
	
	public Boolean isBinaryOutputStreamingEnabled();
	public Boolean isBatteryVoltageDuringRealtimeEnabled();
	public Boolean isSerialDuringRealtimeEnabled();
	
	public Boolean hasBatteryVoltageDuringRealtime();
	public Boolean hasSerialDuringRealtime();
	
	public void setSerialDuringRealtimeEnabled( boolean enabled) throws InstrCapabilityUnsupportedException;
	public void setBatteryVoltageDuringRealtimeEnabled( boolean enabled) throws InstrCapabilityUnsupportedException;
	/**
	 * Streaming data is read through the FixedLengthFIFO getters further down; this call empties
	 * the streaming buffer, and the declaration says nothing about the other two.
	 */
	public void clearStreamingBuffer();
	
	
	public Boolean hasAveraging();
	public Boolean isAveragingEnabled( ) throws InstrCommException;
	/**
	 * Declares the broader InstrCapabilityException, not only the unsupported form used by most
	 * feature setters.
	 */
	public void setAveragingEnabled( boolean enabled) throws InstrCommException, InstrCapabilityException;
	public void setAveragingDurationInSeconds( Integer duration) throws InstrCapabilityUnsupportedException, InstrCommException;
	public Integer getAveragingDurationInSeconds() throws InstrCommException;
	public Integer getAveragingMaxDurationInSeconds() throws InstrCommException;
	
	public Boolean hasSamplingLED();
	public Boolean isSamplingLEDEnabled();
	public void setSamplingLEDEnabled( boolean enabled) throws InstrCapabilityUnsupportedException;
	

	public Boolean has6HzProfiling();
	public Boolean is6HzProfilingEnabled();
	/**
	 * Like setAveragingEnabled, this can fail with InstrCapabilityException as well as
	 * InstrCapabilityUnsupportedException.
	 */
	public void set6HzProfilingEnabled( boolean enabled) throws InstrCapabilityUnsupportedException, InstrCapabilityException;
	
	public Boolean hasEngineeringUnitsOutput();
	public Boolean isEngineeringUnitsOutputEnabled();
	/**
	 * Unlike the other feature setters, this one declares InstrCommException, so enabling
	 * engineering-units output can fail on communication.
	 */
	public void setEngineeringUnitsOutputEnabled( boolean enabled) throws InstrCapabilityUnsupportedException, InstrCommException;
	
	public Boolean hasInhibitDataStorage();
	public Boolean isInhibitDataStorageEnabled();
	public void setInhibitDataStorageEnabled( boolean enabled) throws InstrCapabilityUnsupportedException;

	// Thresholding functions
	public Boolean hasThresholding();
	public Boolean isThresholdingEnabled() throws InstrCommException;
	/**
	 * Declares four exception types, more than any other thresholding setter, so enabling can fail
	 * on capability, argument or communication grounds.
	 */
	public void setThresholdingEnabled( boolean enabled) throws InstrCapabilityUnsupportedException, InstrCapabilityException, RBRIllegalArgumentException, InstrCommException;
	public void setThresholdingChannel( Integer channelNumber ) throws InstrCapabilityUnsupportedException;
	public Integer getThresholdingChannel( ) throws InstrCapabilityUnsupportedException;
	public Boolean getThresholdingWhenGreaterThan() throws InstrCapabilityUnsupportedException;
	public void setThresholdingWhenGreaterThan( Boolean greaterThan ) throws InstrCapabilityUnsupportedException, InstrCommException;
	/**
	 * Declares InstrNotCalibratedException, so setting a threshold value can fail on an
	 * uncalibrated instrument.
	 */
	public void setThresholdingValue( Double thresholdValue) throws InstrCapabilityUnsupportedException, InstrNotCalibratedException, InstrCommException;

	public Double getThresholdingValue() throws InstrCapabilityUnsupportedException;
	public Integer getThresholdingSamplingPeriod() throws InstrCapabilityUnsupportedException, InstrCommException;
	public void setThresholdingSamplingPeriod( Integer samplingPeriod) throws InstrCapabilityUnsupportedException, InstrSettingFailedException, InstrCommException, RBRIllegalArgumentException;

	public void setThresholdingHysteresisDurationInSamples( Integer duration ) throws InstrCapabilityUnsupportedException, InstrSettingFailedException, RBRIllegalArgumentException, InstrCommException;
	/**
	 * Declares RBRIllegalArgumentException even though it takes no argument.
	 */
	public Integer getThresholdingHysteresisDurationInSamples() throws InstrCommException, InstrCapabilityUnsupportedException, RBRIllegalArgumentException;

	/**
	 * Returns the allowed threshold range for one channel as a Double[].
	 */
	public Double[] getThresholdingValidRange( Integer channelNumber) throws InstrCapabilityUnsupportedException;
	
	public Boolean hasThresholdingHysteresis();
	public Boolean isThresholdingHysteresisEnabled() throws InstrCapabilityUnsupportedException, InstrCommException, RBRIllegalArgumentException;
	/**
	 * Declares no exceptions, unlike the other thresholding setters and its own query
	 * isThresholdingHysteresisEnabled.
	 */
	public void setThresholdingHysteresisEnabled( boolean enabled);

	// waves
	public Boolean hasWaves();
	public Boolean isWavesEnabled( ) throws InstrCommException;
	public void setWavesEnabled( boolean enabled) throws InstrCapabilityUnsupportedException, InstrSettingFailedException;
	public void setWavesInstrumentHeight( Double height) throws InstrCapabilityUnsupportedException, InstrSettingFailedException;
	public void setWavesWaveBurstLength( Integer length) throws InstrCapabilityUnsupportedException;
	public void setWavesWaveSamplingPeriod( Integer period) throws InstrCapabilityUnsupportedException, RBRIllegalArgumentException;
	/**
	 * Its getter is getWavesTideAndWaveSamplingFrequency, whose name differs from this setter's.
	 */
	public void setWavesTideWaveSamplingFrequency( Integer frequency) throws InstrCapabilityUnsupportedException;
	public Integer getWavesWaveSamplingPeriod( ) throws InstrCapabilityUnsupportedException;
	public Integer getWavesWaveBurstLength( ) throws InstrCapabilityUnsupportedException;
	public Double getWavesInstrumentHeight( ) throws InstrCapabilityUnsupportedException;
	public Integer getWavesTideAndWaveSamplingFrequency( ) throws InstrCapabilityUnsupportedException;
	
	// High Rate Sampling Frequency
	public Boolean hasHighRateSamplingFrequency();
	/**
	 * Declares argument, capability and communication failures; hasHighRateSamplingFrequency is
	 * the matching capability query.
	 */
	public void setHighRateSamplingFrequency( Integer frequency ) throws InstrCapabilityUnsupportedException, InstrCapabilityException, InstrCommException, RBRIllegalArgumentException;
	public Integer getHighRateSamplingFrequency() throws InstrCapabilityUnsupportedException, InstrCommException;

	// Wave frequency retrieval
	public Double[] getWavesEstimatedBandwidthFrequencies( LoggerDescription description ) throws RBRIllegalArgumentException;

	public String getChannelPolarity( Integer channelNumner );
	public Boolean hasChannelExtendedDataRange( Integer channelNumber );
	public Boolean hasChannelRangeSwitching( Integer channelNumber );
	
	// Conductivity Correction Coefficients
	public Double[] getCondCorrCoefficients() throws InstrCommException, InstrCapabilityUnsupportedException;
	/**
	 * Setter for the coefficients read by getCondCorrCoefficients; supportsCondCorr and
	 * hasCondCorrCoefficients are the matching capability and presence queries.
	 */
	public void setCondCorrCoefficients( Double[] coefficients ) throws RBRIllegalArgumentException, InstrCapabilityUnsupportedException, InstrCommException;
	
	// RBR module attached to instrument
	public Integer[] getInstrumentAttachedModules()	throws InstrCapabilityUnsupportedException, InstrCommIOException, RBRIllegalArgumentException, InstrCommException;
	
	// Instrument ID string configuration
	public void configInstrumentIDString( String IDString ) throws InstrCommException, RBRIllegalArgumentException;
	
	/**
	 * Factory capability flags come as set/is pairs of primitive booleans, so, unlike the boxed
	 * queries, they cannot return null.
	 */
	public void setFactoryDefaultConnectionSpeed( Integer speedAsInteger )	throws RBRIllegalArgumentException, InstrCommException;	
	public void factorySetCapableAveraging( boolean value );
	public boolean factoryIsCapableAveraging();
	public void factorySetCapableHysteresis( boolean value );
	public boolean factoryIsCapableHysteresis();
	public void factorySetCapableProfiling( boolean value );
	public boolean factoryIsCapableProfiling();
	public void factorySetCapableThresholding( boolean value );
	public boolean factoryIsCapableThresholding();
	public void factorySetCapableFrontEndComms( boolean value );
	public boolean factoryIsCapableFrontEndComms();
	public void factorySetCapableRealtime( boolean value );
	public boolean factoryIsCapableRealtime();
	public void factorySetCapableWaves( boolean value );
	public boolean factoryIsCapableWaves();
	public void factorySetCapableHFsampling( boolean value );
	public boolean factoryIsCapableHFsampling();
	public void factorySetCapableExtPower( boolean value );
	public boolean factoryIsCapableExtPower();
	public void factorySetCapableEngUnits( boolean value );
	public boolean factoryIsCapableEngUnits();
	public void factorySetCapableModemCtr( boolean value );
	public boolean factoryIsCapableModemCtr();
	public void factorySetCapableDiagnosticTests( boolean value );
	public boolean factoryIsCapableDiagnosticTests();
	public void factorySetCapablePuck( boolean value );
	public boolean factoryIsCapablePuck();	
	public void factorySetCapableMultiDropRS485( boolean value );
	public boolean factoryIsCapableMultiDropRS485();
	/**
	 * This flag has no matching factoryIs query in this interface.
	 */
	public void factorySetCapableExtendedDataRange( boolean value );
	public void resetStartCharacteristics();
	/**
	 * Declares InstrCommIOException, while resetStartCharacteristics declares nothing.
	 */
	public void setNewStartCharacteristics() throws InstrCommIOException;
	public void factorySetEngineeringUnitsOutputEnabled(boolean enabled) throws InstrCapabilityUnsupportedException, InstrCommException;
	public Integer getInstrumentSampleConversionDelay();
	public Integer getNumberOfInstrumentChannels();
	public void setInstrumentTempBaudRate( Integer baud ) throws InstrCommException, RBRIllegalArgumentException;
	
	/**
	 * Three bounded FIFOs of Object[] records, one each for general streaming, battery voltage and
	 * wave bursts.
	 */
	public FixedLengthFIFO< Object[] > getStreamingBuffer();
	public FixedLengthFIFO< Object[] > getStreamingBatteryVoltageBuffer();
	public FixedLengthFIFO< Object[] > getStreamingWaveBurstBuffer();
	
	public void shutdown();
	public Boolean isSupported();
	public Boolean isMicroSalinometer();
	
	/**
	 * The field-taking form reads a meta table in one call and can fail on communication;
	 * startMetaTableRetrieval with the same field starts it without waiting, and the status,
	 * completion and no-argument getters poll for it.
	 */
	public String getMetaTable( String field) throws InstrCommException;
	public void startMetaTableRetrieval( String field );
	public String getMetaTableStatus();
	public Boolean hasMetaTableActionCompleted();
	public String getMetaTable();
	
	// Measured conductivity correction 
	public Boolean supportsCondCorr();
	public Boolean hasCondCorrCoefficients() throws InstrCommException;
	
	/**
	 * Like startMetaTableRetrieval, this and startMetaTableSensorConfiguration return nothing and
	 * declare no exceptions.
	 */
	public void startMetaTableStore( String table, String channel );
	public void startMetaTableSensorConfiguration( String sensorName );
	public void setMinimulIntegerSamplingPeriod( Integer minSamplingPeriod);
	public void setMinimulIntegerSamplingPeriodWithPowerCycling( Integer samplingPeriod );
	public Boolean isDeveloperVersion();
	/**
	 * Each MS310 pump, valve, fill/flush, ethernet and pump-control call takes a boolean switch
	 * and can fail with InstrCommException.
	 */
	public void enableMS310PumpMotor( boolean enable ) throws InstrCommException;
	public void enableMS310StandardSampleValve( boolean enable ) throws InstrCommException;
	public void ms310FillFlush( boolean filling )  throws InstrCommException;
	public void enableEthernetMode( boolean enable )  throws InstrCommException;
	public void enableSoftwarePumpControl( boolean enable )  throws InstrCommException;	
	
	// FACTORY FUNCTIONS
	public Boolean isFactoryMode();
	
	public boolean factoryIsCapableBatteryReadout();
	public Boolean factoryHasHysteresis();
	/**
	 * Front-end card discovery is declared as open channel, start interrogation, poll
	 * isFinishedFrontEndInterrogation and the current address, then retrieve details;
	 * factoryStopInterrogationOfFrontEndCards cuts it short.
	 */
	public void factoryOpenFrontEndCommsChannel() throws InstrCommIOException;
	public String getFrontEndCard( int slotNumber ) throws InstrCommNullReturnException;
	public void factoryInterrogateFrontEndCards() ;
	public void factoryStopInterrogationOfFrontEndCards() ;
	
	public boolean isPingingEnabled();
	public Object[] retrieveFrontEndCardDetails() throws InstrCommNullReturnException;
	public boolean isFinishedFrontEndInterrogation();
	public Integer factoryGetCurrentPicInterrogationAddress();
	public void setFSMOKToPing(boolean mOKToPing);

	/**
	 * These factorySet calls declare no exceptions, while the factoryWrite methods below declare
	 * communication and argument failures.
	 */
	public void factorySetBasicConfigurationTable( char[] configTable);
	public void factorySetLoggerLatency( Integer latency);
	public void factorySetLoggerConversionTime( Integer conversionTime);
	public void factorySetHasGenericSerial( Boolean hasGenericSerial);
	public void factoryWriteConfigurationTable()
						throws InstrCommException, RBRIllegalArgumentException ;

	public void factoryWriteAdvancedFeatureConfigTable() throws InstrCommException, RBRIllegalArgumentException;
	public void factoryWriteSuppresstionMask() throws RBRIllegalArgumentException, InstrCommException ;
	public void factoryWriteExtendedConfigurationTable() throws InstrCommException, RBRIllegalArgumentException;
	public void writeAutorangingInformation();
	
	/**
	 * The porch and DTR-level setters declare no exceptions; factoryWriteFactoryModemCtrl is the
	 * call that can fail on argument or communication.
	 */
	public void factorySetLoggerModemFrontPorch( Integer frontPorch );
	public void factorySetLoggerModemBackPorch( Integer backPorch );
	public void factorySetModemDTRLevels( Integer activeLevel, Integer sleepLevel );
	public void factoryWriteFactoryModemCtrl( ) throws RBRIllegalArgumentException, InstrCommException;
	public Integer factoryGetAveragingLevel();
	public Integer factoryGetThresholdingLevel();
	public Boolean factoryHasUVComms();
	public Integer factoryGetAdvancedCommsLevel();
	public Integer factoryGetEngUnitsLevel();
	public Integer factoryGetModemCtrLevel();
	
	/**
	 * Only this read step declares InstrCommException; the three modem getters that follow declare
	 * nothing.
	 */
	public void readModemConfigurationTable() throws InstrCommException ;
	public Integer getModemFrontPorch();
	public Integer getModemBackPorch();
	public Integer getModemActiveLevel();
	
	public Boolean factoryGHasTestingCapability();
	public Integer factoryGetMaxDownloadBaud();
	public Integer factoryGetRSCommLevel();
	public Boolean factoryHasPuck();
	public Boolean factoryHasMultiDrop();
	public Integer factoryGetStartCharLevel();
	/**
	 * The reset request is passed as a String and can fail with InstrCalibrationFailedException as
	 * well as communication errors.
	 */
	public void factoryResetCalibrationCoefficients( String reset )  throws InstrCommException, InstrCalibrationFailedException;	

	/**
	 * Two separate setup stages, each able to fail with InstrCommException.
	 */
	public void doPrimarySetup() throws InstrCommException;
	public void doSecondarySetup() throws InstrCommException;
	public String getDNSSDResource();
}
