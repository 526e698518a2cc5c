package com.jalrivio.ruskin.core.logger;

import com.jalrivio.ruskin.common.SleepStatus;

import java.util.HashMap;

/**
 * UI-side model copied from another model. It adds a locally held sleep status and initialising
 * state.
 */
public class UILoggerModel extends AbstractLoggerModel {

   private SleepStatus instrumentSleepStatus;
   private Boolean     isInitialising;

   /**
    * Constructor.
    */
   UILoggerModel(AbstractLoggerModel model) {
      super(model);
   }

   /**
    * Set the SleepStatus.
    * 
    * @param status
    * @see com.jalrivio.ruskin.common.SleepStatus
    */
   public void setSleepStatus(SleepStatus status) {

      instrumentSleepStatus = status;
      // notify listeners unless the logger is sleeping
      if (status.equals(SleepStatus.SLEEPING) == false) {

         notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
      }
   }

   /**
    * Get the SleepStatus.
    * 
    * @return the SleepStatus, UNSURE if none was set
    * @see com.jalrivio.ruskin.common.SleepStatus
    */
   public SleepStatus getSleepStatus() {

      // An unset status is replaced by UNSURE and kept.
      if (instrumentSleepStatus == null) {
         instrumentSleepStatus = SleepStatus.UNSURE;
      }
      return instrumentSleepStatus;
   }

   /**
    * Sets the initialising state. If a state was already set and the new state
    * is false, the instrument change listeners are notified.
    * 
    * @param initState
    */
   public void setIsInitialising(Boolean initState) {
      // The first call never notifies. After that, any false notifies, even if the state was
      // already false. A null initState throws a NullPointerException once a state exists.
      if ((isInitialising != null) && (initState == false)) {
         notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
      }
      isInitialising = initState;
   }

   /**
    * Answers if the Logger is in an initialising state.
    * 
    * @return the initialising state, true if none was set
    */
   public Boolean isInitialising() {

      // An unset state is treated as initialising and stored as true.
      if (isInitialising == null) {
         isInitialising = true;
      }
      return isInitialising;
   }

   public HashMap<Integer, Object[]> getRetrievedCalibrationEpisodes() {
      // Returns the inherited map itself, so caller changes and clearRetrievedCalibrationEpisodes
      // affect the same map.
      return retrievedCalibrationEpisodes;
   }

   public void clearRetrievedCalibrationEpisodes() {
      retrievedCalibrationEpisodes.clear();
   }

}
