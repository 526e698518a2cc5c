/*
 * Mirrors a hardware logger's state into the fields inherited from AbstractLoggerModel by calling
 * the L1Proxy given at construction, and writes user edits back through the same proxy.
 * readFromProxy reads the common identity data first and, only when isSupported() holds, goes on
 * to channels and memory, schedule, configuration, calibration and then per-channel autoranging.
 * The autoranging step needs the channel array read earlier in that sequence. writeToProxy sends
 * the schedule, then the configuration, then autoranging when hasAutoranging() holds. The
 * remaining public methods pass calls straight to the proxy and keep no state here.
 */
package com.jalrivio.ruskin.core.logger;

import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;

public class HWLoggerModel extends AbstractLoggerModel {

   /**
    * Constructor
    */
   HWLoggerModel(L1Proxy proxy) {
      // The proxy is handed to the superclass, and every read and write below goes through that
      // inherited proxy field.
      super(proxy);
   }

   /**
    * Reads all of the information from the instrument
    * 
    * @see #readLoggerCommonInformation()
    * @see #readLoggerSpecialInformation()
    * @see #readLoggerSchedule()
    * @see #readLoggerConfiguration()
    * @see #readLoggerCalibration()
    * @see #readLoggerAutoRangingInformation()
    */
   public void readFromProxy() throws RBRFatalException, RBRErrorException,
         RBRWarningException {
      // this binds the remote instrument's interesting variables to our local
      // instrument object
      readLoggerCommonInformation();
      // readLoggerCommonInformation swallows its own failures, so this check alone decides whether
      // the rest is read; exceptions from the later steps do propagate and stop the sequence at
      // the first failing step.
      if (isSupported()) {
         readLoggerSpecialInformation();
         readLoggerSchedule();
         readLoggerConfiguration();
         readLoggerCalibration();
         // needs the instrument channels read above
         readLoggerAutoRangingInformation();
      }
   }

   /**
    * Writes the user changed information to the instrument
    * 
    * @throws RBRFatalException
    * @throws RBRErrorException
    * @throws RBRWarningException
    * @see #writeLoggerSchedule()
    * @see #writeLoggerConfiguration()
    * @see #writeLoggerAutoRangingInformation()
    */
   public void writeToProxy() throws RBRFatalException, RBRErrorException,
         RBRWarningException {
      debugLogger.warn("**WRITING TO INSTRUMENT");
      // Schedule goes first; an exception from any step stops the remaining writes, so the
      // instrument can be left with the schedule written but not the configuration.
      writeLoggerSchedule();
      writeLoggerConfiguration();
      // The autoranging loop is bounded by rawInstrumentChannels, so it depends on a readFromProxy
      // that reached readLoggerSpecialInformation.
      if (hasAutoranging()) {
         writeLoggerAutoRangingInformation();
      }
      debugLogger.warn("**DONE WRITING TO INSTRUMENT");
   }

   /**
    * Reads the logger configuration from the instrument
    * 
    * @throws RBRFatalException
    * @throws RBRErrorException
    * @throws RBRWarningException
    */
   private void readLoggerConfiguration() throws RBRFatalException,
         RBRErrorException, RBRWarningException {
      // AVERAGING
      hasaveraging = proxy.hasAveraging();
      // Averaging details are read only when averaging is supported; otherwise the enabled flag
      // and both durations keep whatever they held before.
      if (hasaveraging) {
         averagingenabled = proxy.isAveragingEnabled();
         averagingDurationInSeconds = proxy.getAveragingDurationInSeconds();
         averagingMaxDurationInSeconds = proxy
               .getAveragingMaxDurationInSeconds();

      }

      // The enabled flags for 6Hz profiling, engineering units, inhibit storage, LED and streaming
      // are read unconditionally, even when the matching has-flag is false.
      hassixhzprofiling = proxy.has6HzProfiling();
      sixhzprofilingenabled = proxy.is6HzProfilingEnabled();

      // ENGINEERING UNITS
      hasengineeringunitsoutput = proxy.hasEngineeringUnitsOutput();
      engineeringunitsoutputenabled = proxy.isEngineeringUnitsOutputEnabled();

      // INHIBIT DATA STORAGE
      hasinhibitdatastorage = proxy.hasInhibitDataStorage();
      inhibitdatastorageenabled = proxy.isInhibitDataStorageEnabled();

      // SAMPLING LED
      hassamplingled = proxy.hasSamplingLED();
      samplingledenabled = proxy.isSamplingLEDEnabled();

      // STREAMING
      hasstreaming = proxy.hasStreaming();
      streamingenabled = proxy.isStreamingEnabled();

      // THRESHOLDING
      hasthresholding = proxy.hasThresholding();
      // When thresholding is unsupported, the else branch clears only the three flags; channel
      // index, value, direction and hysteresis duration keep their earlier values.
      if (hasthresholding) {
         thresholdingenabled = proxy.isThresholdingEnabled();
         thresholdingChannelIndex = proxy.getThresholdingChannelIndex();
         thresholdingValue = proxy.getThresholdingValue();
         thresholdingGreaterThan = proxy.getThresholdingWhenGreaterThan();

         // HYSTERESIS
         hasthresholdinghysteresis = proxy.hasThresholdingHysteresis();
         thresholdinghysteresisenabled = proxy
               .isThresholdingHysteresisEnabled();
         // With hysteresis disabled, the duration is not read and keeps its earlier value.
         if (thresholdinghysteresisenabled) {
            thresholdingHysteresisDurationInSamples = proxy
                  .getThresholdingHysteresisDurationInSamples();
         }

      } else {
         // just set everything to be safe
         thresholdingenabled = false;
         hasthresholdinghysteresis = false;
         thresholdinghysteresisenabled = false;
      }

      // fixed list of sub-second sampling rates
      availableSubSecondSamplingRates = new Double[3];
      // The array is rebuilt on every read, replacing any earlier one, and does not come from the
      // proxy.
      availableSubSecondSamplingRates[0] = 2.0;
      availableSubSecondSamplingRates[1] = 4.0;
      availableSubSecondSamplingRates[2] = 6.0;

   }

   /**
    * Writes the logger configuration to the instrument
    */
   private void writeLoggerConfiguration() throws RBRFatalException,
         RBRErrorException, RBRWarningException {
      // ENGINEERING UNITS //
      if (hasEngineeringUnitsOutput()) {
         // Engineering units, inhibit storage, sampling LED and streaming are each written only
         // when their has-flag is set; connection speed below is written unconditionally.
         proxy.setEngineeringUnitsOutputEnabled(
               isEngineeringUnitsOutputEnabled());
      }

      // INHIBIT DATA STORAGE //
      if (hasInhibitDataStorage()) {
         proxy.setInhibitDataStorageEnabled(isInhibitDataStorageEnabled());
      }

      // SAMPLING LED //
      if (hasSamplingLED()) {
         proxy.setSamplingLEDEnabled(isSamplingLEDEnabled());
      }

      // CONNECTION SPEED //
      proxy.setConnectionSpeed(getConnectionSpeed());

      // STREAMING //
      if (hasStreaming()) {
         proxy.setStreamingEnabled(isStreamingEnabled());
      }

      // SIXHZPROFILING //
      if (has6HzProfiling()) {
         // If averaging exists and is meant to be off, the off state reaches the instrument before
         // the 6Hz flag is written; when averaging is meant to be on, it is only enabled in the
         // averaging block after 6Hz is set.
         if (hasAveraging() && !isAveragingEnabled()) {
            // disable averaging before setting 6Hz profiling
            proxy.setAveragingEnabled(isAveragingEnabled());
         }
         proxy.set6HzProfilingEnabled(is6HzProfilingEnabled());
      }

      // AVERAGING //
      if (hasAveraging()) {
         // The duration is sent before the enabled flag and only when enabling; when disabling,
         // only the flag goes out.
         if (isAveragingEnabled()) {
            proxy.setAveragingDurationInSeconds(getAveragingDurationInSeconds());
         }
         proxy.setAveragingEnabled(isAveragingEnabled());
      }

      // THRESHOLDING //
      if (hasThresholding()) {
         // All thresholding parameters precede the enable flag, and when thresholding is off only
         // the flag is written; hysteresis is written only when thresholding is on and supported,
         // and its duration is sent even when hysteresis is disabled.
         if (isThresholdingEnabled()) {
            proxy.setThresholdingSamplingPeriod(
                  getThresholdingSamplingPeriod());
            debugLogger.info("**TSP: " + thresholdingSamplingPeriod);
            proxy.setThresholdingChannelIndex(getThresholdingChannelIndex());
            proxy.setThresholdingValue(getThresholdingValue());
            proxy.setThresholdingWhenGreaterThan(getThresholdingWhenGreaterThan());
            // HYSTERESIS
            if (hasThresholdingHysteresis()) {
               proxy.setThresholdingHysteresisEnabled(
                     isThresholdingHysteresisEnabled());
               proxy.setThresholdingHysteresisDurationInSamples(
                     getThresholdingHysteresisDurationInSamples());
            }
         }
         proxy.setThresholdingEnabled(isThresholdingEnabled());
      }

      // Waves
      if (hasWaves()) {
         // Tide sampling frequency is written whenever waves exist; height, burst length and wave
         // sampling period are written only when waves are enabled; the enabled flag, taken from
         // the wavesEnabled field, goes last.
         proxy.setWavesTideWaveSamplingFrequency(
               getWavesTideWaveSamplingFrequency());
         if (isWavesEnabled()) {
            proxy.setWavesInstrumentHeight(getWavesInstrumentHeight());
            proxy.setWavesWaveBurstLength(getWavesWaveBurstLength());
            proxy.setWavesWaveSamplingPeriod(getWavesWaveSamplingPeriod());
         }
         proxy.setWavesEnabled(wavesEnabled);
      }

      debugLogger.error("** logger config written");
   }

   /**
    * Gets logger common information from the instrument
    */
   private void readLoggerCommonInformation() {
      // Every exception, unchecked ones included, is logged and dropped, so fields set before the
      // failing call hold new values and the rest keep old ones; for example, a failure in
      // getFirmwareVersion leaves model and serialID updated but firmwareversion and issupported
      // unchanged.
      try {
         model = proxy.getModel();
         serialID = proxy.getSerialID();
         firmwareversion = proxy.getFirmwareVersion();
         issupported = proxy.isSupported();
      } catch (RBRFatalException e) {
         debugLogger.warn("Had a problem : " + e.getMessage());
      } catch (RBRErrorException e) {
         debugLogger.warn("Had a problem : " + e.getMessage());
      } catch (RBRWarningException e) {
         debugLogger.warn("Had a problem : " + e.getMessage());
      } catch (Exception e) {
         debugLogger.warn("Had a problem : " + e.getMessage());
      }

   }

   /**
    * Gets logger special information from the instrument: channels, memory,
    * calibration flag, time, kept-awake and simulation status.
    */
   private void readLoggerSpecialInformation() throws RBRFatalException,
         RBRErrorException, RBRWarningException {
      // A failure part way through is logged and rethrown, so readFromProxy stops
      // before the autoranging loops that depend on rawInstrumentChannels.
      try {
         // The length of this array is the loop bound for both autoranging methods, so the
         // per-channel autorange arrays must have at least that many slots.
         rawInstrumentChannels = proxy.getInstrumentChannels();
         memorycapacity = proxy.getMemoryCapacity();
         memorytype = proxy.getMemoryType();
         memoryheaderlength = proxy.getMemoryHeaderLength();
         iscalibrated = proxy.isCalibrated();
         recentloggertime = proxy.getTime();
         keptAwake = proxy.isKeptAwake();
         issimulated = proxy.isSimulated();
      } catch (Exception e) {
         debugLogger.warn("Had a problem : " + e.getMessage());
         throw e;
      }

   }

   /**
    * Reads the logger schedule from the instrument
    * 
    * @throws RBRFatalException
    * @throws RBRErrorException
    * @throws RBRWarningException
    */
   private void readLoggerSchedule() throws RBRFatalException,
         RBRErrorException, RBRWarningException {
      availableSubSecondSamplingPeriods = proxy
            .getAvailableSubSecondSamplingPeriods();
      loggingstarttime = proxy.getLoggingStartTime();
      loggingendtime = proxy.getLoggingEndTime();
      loggingsamplingperiod = proxy.getLoggingSamplingPeriod();
   }

   /**
    * Sets the logger schedule in the instrument
    * 
    * @throws RBRFatalException
    * @throws RBRErrorException
    * @throws RBRWarningException
    */
   private void writeLoggerSchedule() throws RBRFatalException,
         RBRErrorException, RBRWarningException {
      // perform the sets
      proxy.setLoggingStartTime(loggingstarttime);
      proxy.setLoggingEndTime(loggingendtime);
      proxy.setLoggingSamplingPeriod(loggingsamplingperiod);
      // After start, end and period are sent, logging is switched off on the instrument; this
      // method never enables it.
      proxy.setLoggingEnabled(false);
   }

   /**
    * Get the calibration information from the instrument
    * 
    * @throws RBRFatalException
    * @throws RBRErrorException
    * @throws RBRWarningException
    * @see L1Proxy#isCalibrated()
    * @see L1Proxy#getMostRecentCalibrationTime()
    * @see L1Proxy#getCalibrationCoefficients()
    */
   private void readLoggerCalibration() throws RBRFatalException,
         RBRErrorException, RBRWarningException {

      debugLogger.info("readLoggerCalibration()");

      // get the calibration details if the logger is calibrated
      if (proxy.isCalibrated()) {
         // Calibration is decided by a fresh proxy.isCalibrated() call rather than the
         // iscalibrated field read earlier. Cond-corr coefficients are fetched only when supported
         // and present; otherwise condCorrCoefficients, and hasCondCorr when unsupported, keep any
         // earlier value.
         calibrations = proxy.getCalibrationCoefficients();
         mostRecentCaltime = proxy.getMostRecentCalibrationTime();
         supportsCondCorr = proxy.supportsCondCorr();
         if (supportsCondCorr) {
            hasCondCorr = proxy.hasCondCorrCoefficients();
            if (hasCondCorr) {
               condCorrCoefficients = proxy.getCondCorrCoefficients();
            }
         }
      } else {
         debugLogger
               .warn("Instrument is not calibrated - unable to read coefficients");
      }

      debugLogger.info("readLoggerCalibration() - finished");
   }

   /**
    * Sets the calibration information in the instrument.
    */
   private void writeLoggerCalibration() {
      debugLogger.warn("writeLoggerCalibrationTION: NOT IMPLEMENTED");
      if (supportsCondCorr) {
         try {
            proxy.setCalibrationCoefficients(calibrations);
            proxy.setCondCorrCoefficients(condCorrCoefficients);
         } catch (RBRInstrumentException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * @throws RBRFatalException
    * @throws RBRErrorException
    * @throws RBRWarningException
    * @see L1Proxy#hasAutoranging()
    * @see L1Proxy#getAutoRangingGainSwitchingMode(int)
    * @see L1Proxy#getAutoRangingFixedGains(int)
    * @see L1Proxy#getAutoRangingSensorType(int)
    */
   private void readLoggerAutoRangingInformation() throws RBRFatalException,
         RBRErrorException, RBRWarningException {
      // There is one pass per channel index; with three channels, indices 0, 1 and 2 fill the
      // arrays. hasAutoranging is re-read on every pass and ends with the last answer; with zero
      // channels nothing is read and it keeps its earlier value.
      for (int i = 0; i < rawInstrumentChannels.length; i++) {
         hasAutoranging = proxy.hasAutoranging();
         autorange_gainswitchingmode[i] = proxy
               .getAutoRangingGainSwitchingMode(i);
         autorange_fixedgain[i] = proxy.getAutoRangingFixedGains(i);
         autorange_sensortype[i] = proxy.getAutoRangingSensorType(i);
      }
   }

   /**
    * @throws RBRFatalException
    * @throws RBRErrorException
    * @throws RBRWarningException
    * @see L1Proxy#setAutoRangingGainSwitchingMode
    * @see L1Proxy#setAutoRangingFixedGain
    * @see L1Proxy#setAutoRangingSensorType
    */
   private void writeLoggerAutoRangingInformation() throws RBRFatalException,
         RBRErrorException, RBRWarningException {
      // This uses the same channel bound as the read; for each channel, the mode, fixed gain and
      // sensor type are sent in that order.
      for (int i = 0; i < rawInstrumentChannels.length; i++) {
         proxy.setAutoRangingGainSwitchingMode(i, autorange_gainswitchingmode[i]);
         proxy.setAutoRangingFixedGain(i, autorange_fixedgain[i]);
         proxy.setAutoRangingSensorType(i, autorange_sensortype[i]);
      }
   }

   public void startMetaTableRetrieval(Integer metaTableId)
         throws RBRFatalException, RBRWarningException, RBRErrorException {
      // These pass-through methods add no state here; proxy exceptions reach the caller unchanged.
      proxy.startMetaTableRetrieval(metaTableId);
   }

   public boolean hasMetaTableActionCompleted() throws RBRFatalException,
         RBRWarningException, RBRErrorException {
      return proxy.hasMetaTableActionCompleted();
   }

   public String getMetaTableStatus() throws RBRFatalException,
         RBRWarningException, RBRErrorException {
      return proxy.getMetaTableStatus();
   }

   public void switchToFactoryMode() throws RBRFatalException,
         RBRWarningException, RBRErrorException {
      proxy.switchToFactoryMode();
   }

   public Boolean[] isCalibrationRequired() throws RBRFatalException,
         RBRErrorException, RBRWarningException {
      return proxy.isCalibrationRequired();
   }

   public void startCalibrationExpiryCheck() throws RBRFatalException,
         RBRErrorException, RBRWarningException {
      proxy.startCalibrationExpiryCheck();
   }

   public IOProgressEventType getCalibrationExpiryCheckProgress()
         throws RBRFatalException, RBRErrorException, RBRWarningException {
      return proxy.getCalibrationExpiryCheckProgress();
   }

   public void shutdownProxy() {
      // Unlike the other pass-throughs, this declares no checked exceptions.
      proxy.shutdown();
   }

}
